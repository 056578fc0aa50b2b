/*
 * Watches the running client from the background. Every 30 seconds it logs the state of the post
 * thread pool and runtime memory. Once the workbench reports startup complete, it starts a
 * watchdog thread, announces APPLICATION_START and installs a shutdown hook that halts the JVM.
 * The watchdog checks every five seconds whether the main window or a login window is still
 * showing. If none is, it kills its own process tree.
 */
package cms.tmx.manage;

import cms.tmx.core.MAddon;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;

import cn.hutool.system.SystemUtil;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.stage.Stage;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.EventTopic;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.osgi.service.event.Event;

@Creatable
@Singleton
public class MonitorAddon extends MAddon {
	private Logger logger = LogManager.getLogger(MonitorAddon.class);
	
	@Inject
	private EModelService ms;
	
	@Inject
	private MApplication app;
	
	@Inject
	private MEventService es;
	
	@Inject
	private ScheduledExecutorService schedule;
	
	@Inject
    @Named(MxDict.FIXED_POST_POOL)
    protected ExecutorService postPool;

	/*
	 * 定时输出post线程池状态
	 */
	@PostConstruct
	public void init() {
		super.loadDone();
		// Initial delay 0 and a fixed delay of 30 * 1000 = 30000 ms. Each run starts 30 seconds
		// after the previous one ends.
		schedule.scheduleWithFixedDelay(() -> postThreadPoolLog(), 0, 30 * 1000, TimeUnit.MILLISECONDS);
	}

	/**
	 * The cast assumes the injected post pool is a ThreadPoolExecutor. The total task count is
	 * approximate, because the executor reports it while tasks are still changing state.
	 */
	private void postThreadPoolLog() {
		if(postPool == null || !(postPool instanceof ExecutorService)) {
			return;
		}
		logger.info("====== > post cached pool info < ======");
		ThreadPoolExecutor postCache = ThreadPoolExecutor.class.cast(postPool);
		
		int queueSize = postCache.getQueue().size();
		logger.info("=== > queued tasks : " + queueSize);
		
		int activeCount = postCache.getActiveCount();
		logger.info("=== > active threads : " + activeCount);
		
		long completedTaskCount = postCache.getCompletedTaskCount();
		logger.info("=== > completed tasks : " + completedTaskCount);
		
		long taskCount = postCache.getTaskCount();
		logger.info("=== > total tasks : " + taskCount);
		
		logger.info("运行期内存状态" + SystemUtil.getRuntimeInfo());
	}

	private void logStackTrace(Thread thread) {
		if(thread == null) {
			return;
		}
		StackTraceElement[] stackElements = thread.getStackTrace();
		if (stackElements != null) {
			for (int i = 0; i < stackElements.length; i++) {
				System.err.println(stackElements[i].getClassName() + "/t");
				System.err.println(stackElements[i].getFileName() + "/t");
				System.err.println(stackElements[i].getLineNumber() + "/t");
				System.err.println(stackElements[i].getMethodName());
				System.err.println("-----------------------------------");
				
			}
		}
	}
	
	/**
	 * Marked Optional so that injection does not fail when the startup event has not been sent.
	 * The hook waits one second to give logging and other hooks a moment, then halt(0) ends the
	 * JVM without waiting for anything still running.
	 */
	@Inject
	@Optional
	public void applicationStarted(@EventTopic("org/eclipse/e4/ui/LifeCycle/appStartupComplete") Event event) {
		startMonitor();
		es.sendEvent(MxTopic.APPLICATION_START, null);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			logger.info("shutdown hook start");
			try {
				Thread.sleep(1000l);
			} catch (InterruptedException e) {
				logger.error("shut down hook thread exception", e);
			}
			logger.info("halt start");
			Runtime.getRuntime().halt(0);
		}));
    }

	@Inject
	@Optional
	public void applicationStopping(@EventTopic("org/eclipse/e4/ui/LifeCycle/appShutdownStarted") Event event) {
		logger.info("app shutdown start");
    }
	
	/**
	 * As a daemon thread, the watchdog never keeps the JVM alive by itself.
	 */
	private void startMonitor() {
		Thread t = new Thread(() -> monitor());
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Loops for the life of the process. The extra one-second sleep re-checks nothing; it only
	 * delays the kill after the first failed check. An interrupt is logged and the loop goes on.
	 */
	private void monitor() {
		while (true) {
			try {
				Thread.sleep(5000l);
				if(!checkAlive()) {
					Thread.sleep(1000l);
					logger.error("force kill start");
					killProc();
					logger.error("force kill end");
				}
			} catch (InterruptedException e) {
				logger.error("monitor thread exception", e);
			}
		}
	}

	/**
	 * Main and login windows are taken as the first match of their IDs. The professional login
	 * window may be missing, and then counts as not alive. The result is false only when the main
	 * window and both login windows are all down.
	 */
	private boolean checkAlive() {
		MWindow winMain = ms.findElements(app, MxConf.MAIN_WINDOW_ID, MWindow.class, null).get(0);
		MWindow winLogin = ms.findElements(app, MxConf.LOGIN_WINDOW_ID, MWindow.class, null).get(0);
		List<MWindow> windows = ms.findElements(app, MxConf.PROFESSIONAL_LOGIN_WINDOW_ID, MWindow.class, null);
		final MWindow professionalWinLogin;
		if(windows != null && !windows.isEmpty()) {
			professionalWinLogin = windows.get(0);
		} else {
			professionalWinLogin = null;
		}
		boolean mainAlive = isWindowAlive(winMain);
		boolean loginAlive = isWindowAlive(winLogin) || isWindowAlive(professionalWinLogin);
		if(!mainAlive && !loginAlive) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * A window counts as alive only when it is to be rendered, has a context, and the Stage in
	 * that context is showing. A window that is hidden but not disposed therefore counts as dead.
	 */
	private boolean isWindowAlive(MWindow win) {
		if(win == null || win.getContext() == null) {
			return false;
		}
		
		Stage stage = win.getContext().get(Stage.class);
		if(win.isToBeRendered() && stage != null && stage.isShowing()) {
			return true;
		}
		return false;
	}

	/**
	 * The runtime bean name has the form "pid@host", so "1234@host" gives pid "1234". The command
	 * runs taskkill through cmd /C with -t for the process tree and -f to force it.
	 */
	private void killProc() {
		String[] cmd = new String[]{"cmd", "/C", ""};
	    String id = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
	    cmd[2] = "taskkill /pid " + id + " -t -f ";
		try {
			logger.error("start kill process: " + cmd[2]);
			Runtime.getRuntime().exec(cmd);
			logger.error("kill process complete");
		} catch (IOException e) {
			logger.error("kill process fail", e);
		}
	}


}
