/*
 * Test helper that starts the JavaFX toolkit, builds one shared injection context with event and
 * config services and a Stage, and runs code on the FX thread. context() calls start() before
 * making the Stage, so the toolkit is up first. onFx and await are how tests touch nodes, waiting
 * for the FX thread's result.
 */
package cms.tmx.control;

import cms.tmx.core.MConfService;
import cms.tmx.core.MEventService;
import cms.tmx.core.imps.MConfServiceImp;
import cms.tmx.core.imps.MEventServiceImp;

import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

/** Starts the JavaFX toolkit once per JVM and runs code on its thread. */
public final class FxTest {
	private static IEclipseContext context;

	private FxTest() {
	}

	public static void start() {
		try {
			// Platform.startup throws IllegalStateException once the toolkit runs, so any number
			// of tests may call start.
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the toolkit runs already
		}
		// Without this the toolkit would exit when the last window closes, and later runLater
		// tasks would never run.
		Platform.setImplicitExit(false);
	}

	/**
	 * The services as the program puts them in its context, made once per JVM (they are
	 * singletons); their folders go to a temporary user.dir, and the window is a plain stage.
	 */
	public static synchronized IEclipseContext context() throws Exception {
		if (context == null) {
			start();
			System.setProperty("user.dir", Files.createTempDirectory("cms-home").toString());
			IEclipseContext ctxt = EclipseContextFactory.create();
			ctxt.set(MEventService.class, ContextInjectionFactory.make(MEventServiceImp.class, ctxt));
			ctxt.set(MConfService.class, ContextInjectionFactory.make(MConfServiceImp.class, ctxt));
			// A Stage may only be created on the FX thread, hence onFx.
			ctxt.set(Stage.class, onFx(() -> {
				Stage stage = new Stage();
				stage.setScene(new Scene(new StackPane()));
				return stage;
			}));
			context = ctxt;
		}
		return context;
	}

	/**
	 * Must not be called on the FX thread: the queued task could not run while that thread waits,
	 * and get would time out after 30 seconds. An exception thrown by call comes back wrapped in
	 * ExecutionException.
	 */
	public static <T> T onFx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	/** Polls the condition on the FX thread until it holds or the time is up. */
	public static boolean await(Callable<Boolean> condition, long millis) throws Exception {
		// Checks every 50 ms; millis 5000 allows about 100 checks before returning false.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (onFx(condition)) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
