/*
 * Locks the application after a period with no input, or on request. After the login event, start
 * counts idle ticks on a scheduled thread; mouse input (except enter and exit), key input and
 * window activation reset the count. Each change to the count runs checkLock, which posts lock to
 * the FX thread once auto-lock is on and the count reaches the configured lock time. lock hides
 * every window and blocks behind an unlock dialog until it is confirmed, and any other result
 * exits the application.
 */
package cms.tmx.manage.models;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.manage.parts.TradeUnlockedDialog;
import cms.tmx.web.api.settings.UserPreLockSettings;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.ButtonType;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class LockModel {

	/** 系统锁定检查间隔时间，毫秒 **/
	private static final int CHECK_INTERVAL = 1000;

	@Inject
	private MObjFactory of;
	@Inject
	private DialogFactory df;
	@Inject
	private MEventService es;

	/**
	 * Idle counter in ticks of CHECK_INTERVAL ms, so with 1000 ms each tick is one second; a lock
	 * time of 300 locks after about 300 seconds with no input.
	 */
	private IntegerProperty time = new SimpleIntegerProperty(0);
	@Inject
	private ScheduledExecutorService ses;
	private BooleanProperty isLocked = new SimpleBooleanProperty(false);

	private Stage stage;
	private String user;
	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;

	@Inject
	protected UserPreferServiceImpl us;
	@Inject
	private UserPreLockSettings lockSet;


	@PostConstruct
	public void init() {
		// Idle tracking starts only after login, because start needs the logged-in user and the
		// main Stage.
		es.subscribe(MxTopic.STAGE_AFTER_LOGIN, event -> {
			start();
		});
		es.subscribe(MxTopic.WINDOW_ACTIVE, event -> {
			 time.set(0);
		});
		es.subscribe(MxTopic.MANUAL_LOCK_SYSTEM, event -> {
			// A manual lock is posted to the FX thread, because lock works on windows and opens a
			// dialog.
			Platform.runLater(() -> lock());
		});
	}

	@PreDestroy
	public void close() {
		
	}

	public void start() {
		user = eCore.getStr("user_login");
		stage = of.getContext().get(Stage.class);
		stage.addEventFilter(MouseEvent.ANY, event -> {
			// Enter and exit events come from pointer movement across nodes, so they do not reset
			// the counter; every other mouse event does.
			if (event.getEventType().equals(MouseEvent.MOUSE_ENTERED)
					|| event.getEventType().equals(MouseEvent.MOUSE_EXITED)
					|| event.getEventType().equals(MouseEvent.MOUSE_ENTERED_TARGET)
					|| event.getEventType().equals(MouseEvent.MOUSE_EXITED_TARGET))
				return;
			time.set(0);
		});
		stage.addEventFilter(KeyEvent.ANY, event -> { time.set(0); });
		// Runs on whichever thread changed the counter, usually the scheduler thread, so checkLock
		// only reads state and hands the lock itself to the FX thread.
		time.addListener((InvalidationListener) observable -> {
			checkLock();
		});
		// The first increment comes one interval after start, then once per interval for the rest
		// of the application's life.
		ses.scheduleAtFixedRate(() -> {
			time.set(time.get() + 1);
		}, CHECK_INTERVAL, CHECK_INTERVAL, TimeUnit.MILLISECONDS);
	}

	private void checkLock() {
		// No new lock is queued while the dialog is already up.
		if (isLocked.get())
			return;
		if (!lockSet.getAutoLock())
			return;
		// Locks when the count reaches the configured value, so a lock time of 0 locks at the
		// first check once auto-lock is on.
		if (time.get() < lockSet.getLockTime())
			return;
		Platform.runLater(() -> lock());
	}

	private synchronized void lock() {
		// Several queued lock calls can arrive, and the synchronized check lets only the first one
		// open the dialog.
		if (isLocked.get())
			return;
		isLocked.set(true);
		if (stage.isIconified()) {
			stage.setIconified(false);
		}
		// Windows are made transparent, not closed, so their state is kept and comes back with the
		// opacity when unlocking.
		Stage.getWindows().forEach(window -> {
			window.setOpacity(0D);
		});
		TradeUnlockedDialog dlg = of.create(TradeUnlockedDialog.class);
		dlg.setUserId(user);
		dlg.setPasswd(eCore.getStr("password"));
		MxDialog dialog = df.create(dlg, "系统解锁");
		// Removes the dialog controller's KEY_PRESSED handler from the custom pane before the
		// dialog is shown.
		dialog.getCtrl().getCustomPane().removeEventHandler(KeyEvent.KEY_PRESSED, dialog.getCtrl().getHandler());
		dialog.setBtnText(ButtonType.OK, "解锁");
		dialog.getDialogPane().setVisible(true);
		dialog.getDialogPane().setOpacity(1D);
		// Only OK restores the windows; any other result exits the application.
		ButtonType type = dialog.launch();
		if (type == ButtonType.OK) {
			Stage.getWindows().forEach(window -> {
				window.setOpacity(1D);
			});
		} else
			Platform.exit();
		// The counter and flag are reset only after the dialog closes, so idle time during the
		// lock does not trigger another lock at once.
		time.set(0);
		isLocked.set(false);
	}

	public final BooleanProperty isLockedProperty() {
		return isLocked;
	}

	public final boolean isIsLocked() {
		return isLockedProperty().get();
	}

	public final void setIsLocked(boolean isLocked) {
		isLockedProperty().set(isLocked);
	}

}
