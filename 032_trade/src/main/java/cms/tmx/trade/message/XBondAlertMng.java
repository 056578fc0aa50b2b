/*
 * Pops up warning dialogs about X-Bond strategy failures while at least one part is registered.
 * Execution reports, and strategy events arriving on uap.push.StrategyEvent, are each filtered and
 * throttled by their own timestamp, so each source shows at most one dialog every five seconds.
 */
package cms.tmx.trade.message;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.entity.trade.XBondStrategy;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.pricingit.ExecMode;
import cms.tmx.http.api.strategy.dto.ContextSettings;
import cms.tmx.http.api.strategy.dto.ExecutionReport;
import cms.tmx.http.api.strategy.dto.StrategyEvent;
import cms.tmx.http.utils.GsonFactory;
import cms.tmx.javafx.MxPart;

import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class XBondAlertMng {

	@Inject
	private MEventService es;
	
	@Inject
	private MxAlert alert;

	// 重复提醒时间间隔
	private static final int INTERVAL = 5_000;

	/**
	 * Separate last-shown times, so the two alert sources throttle independently.
	 */
	private AtomicLong timeStrategy = new AtomicLong(0);
	private AtomicLong time = new AtomicLong(0);
	
	protected Gson gson = GsonFactory.getInstance();
	/**
	 * Registered parts; both alert paths return at once while this list is empty.
	 */
	private LinkedList<MxPart> list = new LinkedList<>();

	@PostConstruct
	public void init() {
		es.subscribe("uap.push.StrategyEvent", event -> alert(event));
	}
	
	public void addPart(MxPart part) {
		this.list.add(part);
	}

	public void removePart(MxPart part) {
		this.list.remove(part);
	}

	public void alert(ExecutionReport report, MessagePrompt message) {
		if (list.isEmpty()) {
			return;
		}
		
		Instrument inst = report.getInstrument();
		if (!inst.getMarket().equals("XCFE")) {
			return;
		}

		ExecMode execMode = report.getExecMode();
		// Reports that carry an execution mode name are skipped; only reports without one go on.
		if (execMode.getEmName() != null) {
			return;
		}

		Long now = System.currentTimeMillis();
		if (now - time.get() < INTERVAL) {
			return;
		}

		// The throttle time moves only when a dialog is shown, so non-exception messages never
		// delay the next dialog.
		if (message.getType().contains("异常")) {
			time.set(now);
			String info = message.getCont();
			// JavaFX dialogs must be opened on the FX application thread, hence runLater.
			Platform.runLater(() -> this.alert.alert(Alert.AlertType.WARNING, info));
		}
	}
	
	/**
	 * 策略异常提示
	 */
	public void alert(MEvent event) {
		if (list.isEmpty()) {
			return;
		}
		
		// The event object is JSON for a StrategyEvent whose details field is itself JSON for the
		// strategy's context settings.
		StrategyEvent strategyEvent = gson.fromJson(String.valueOf(event.getObj()), StrategyEvent.class);
		XBondStrategy strategy = new XBondStrategy();
		ContextSettings context = gson.fromJson(strategyEvent.getDetails(), ContextSettings.class);
		
		// 这些执行模式不提示
		if ("200,201,202,300".contains(String.valueOf(context.getExecModeType()))) {
			// The check above is a substring test on the listed codes, so a mode type such as 200,
			// or 20, returns here.
			return;
		}
		strategy.update(context);

		Long now = System.currentTimeMillis();
		if (now - timeStrategy.get() < INTERVAL) {
			return;
		}
          
		// Only error messages containing the abnormal-stop text raise a dialog, which shows the
		// strategy name and that message.
		if (strategy.getErrorMsg().contains("异常停止")) {
			timeStrategy.set(now);
			String info = new StringBuilder().append("策略[").append(strategy.getName()).append("] ").append(strategy.getErrorMsg()).toString();
            Platform.runLater(() -> this.alert.alert(Alert.AlertType.WARNING, info));
    	}
    }
}
