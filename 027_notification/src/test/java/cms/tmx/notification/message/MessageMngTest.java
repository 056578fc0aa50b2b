/*
 * Checks MessageMng through a fresh context for each session. session builds its own MEvent,
 * executor and event service, sets the user and post ids, creates the manager and fires
 * STAGE_PRE_LOGIN, which loads the day's log. The test records a message, waits for it in the list
 * and for its file under the temporary user.dir, then fires the sign-in again and expects the
 * read-back copy as a second entry. Finally it narrows the valid types and expects the list to
 * empty. user.dir is swapped around every test so that logs land in the temporary directory.
 */
package cms.tmx.notification.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.imps.MEventServiceImp;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.notification.IMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A recorded notification is in the message list at once and in the user's log of the day, which
 * the next sign-in reads back; the list shows only the checked types.
 */
class MessageMngTest {
	/**
	 * JUnit gives each test a new empty directory, so no earlier log is read back.
	 */
	@TempDir
	Path dir;
	private String oldUserDir;
	private MEventService es;

	@BeforeAll
	static void fx() {
		try {
			// Platform.startup throws IllegalStateException when the toolkit is already running in
			// this JVM, which is why that case is ignored.
			Platform.startup(() -> {
			});
		} catch (IllegalStateException running) {
			// started by another test
		}
		// Keeps the FX toolkit alive when no window is open; otherwise it could exit between
		// tests.
		Platform.setImplicitExit(false);
	}

	@BeforeEach
	void setUp() {
		// Saved here and restored in tearDown, so later tests see the original working directory.
		oldUserDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.toString());
	}

	@AfterEach
	void tearDown() {
		System.setProperty("user.dir", oldUserDir);
	}

	/** A signed-in session: its event bus and the message list, loaded at sign-in. */
	private MessageMng session() {
		IEclipseContext ctxt = EclipseContextFactory.create();
		// the event service is a singleton: another test may have made it in its own context
		ctxt.set(MxDict.CORE_EVENT, new MEvent());
		ctxt.set(ScheduledExecutorService.class, Executors.newSingleThreadScheduledExecutor());
		MEventServiceImp es = ContextInjectionFactory.make(MEventServiceImp.class, ctxt);
		ctxt.set(MEventService.class, es);
		MEvent eCore = (MEvent) ctxt.get(MxDict.CORE_EVENT);
		// The user and post ids form the log path message/10000000001/POST0001/ that the test
		// checks later.
		eCore.put(MxDict.USER_ID, "10000000001");
		eCore.put("post_id", "POST0001");
		MessageMng mng = ContextInjectionFactory.make(MessageMng.class, ctxt);
		// Fires the sign-in, which loads the day's log into the list.
		es.sendEvent(MxTopic.STAGE_PRE_LOGIN, new MEvent());
		this.es = es;
		return mng;
	}

	/**
	 * Runs the call on the FX thread and waits up to 10 seconds. A timeout throws
	 * TimeoutException, and an exception from the call comes out wrapped in ExecutionException.
	 */
	private static <T> T onFx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Evaluates the condition on the FX thread up to 100 times, 50 ms apart, so for about 5
	 * seconds. It returns false instead of throwing, so assertTrue reports the failure.
	 */
	private static boolean await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (onFx(condition)) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	void recordedMessageIsListedLoggedAndReadBack() throws Exception {
		MessageMng mng = session();
		// Tasks passed to runLater run in submission order, so this no-op returns only after the
		// work queued before it.
		onFx(() -> null); // the sign-in's loading of the log is done
		Message msg = new Message();
		msg.update(new IMessage() {
			public String getType() {
				return TRUST_EXC;
			}

			public String getCont() {
				return "委托被拒绝";
			}

			public String getAccount() {
				return "A0001";
			}
		});
		mng.record(msg);
		assertTrue(await(() -> mng.getList().size() == 1));

		// written to the user's log of the day, which the next sign-in reads back
		Path log = dir.resolve("message/10000000001/POST0001/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".msg");
		// Waits up to about 5 seconds for the write to reach the file before signing in again.
		for (int i = 0; i < 100 && Files.size(log) == 0; i++) {
			Thread.sleep(50);
		}
		es.sendEvent(MxTopic.STAGE_PRE_LOGIN, new MEvent());
		// The read-back copy joins the recorded one, so the list holds 2 and index 1 is the copy
		// read from the file.
		assertTrue(await(() -> mng.getList().size() == 2));
		Message read = onFx(() -> mng.getList().get(1));
		assertEquals("委托被拒绝", read.getCont());
		assertEquals("A0001", read.getAccount());
		assertEquals(IMessage.TRUST_EXC, read.getType());

		onFx(() -> {
			// Only SYSTEM_EXC stays valid, so both TRUST_EXC entries are filtered out of the list.
			mng.setValidTypes(Collections.singletonList(IMessage.SYSTEM_EXC));
			return null;
		});
		assertTrue(await(() -> mng.getList().isEmpty()));
	}
}
