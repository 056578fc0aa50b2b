/*
 * Each instance keeps one pending handler and the time of its last merged run. schedule posts a
 * delayed task on the injected pool only when nothing is pending; later calls just replace the
 * handler, and run takes and clears it. The each variant bypasses this state.
 */
package cms.tmx.core;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Merges bursts of requests: schedule keeps only the latest handler, and runs it on the shared
 * scheduled pool at most once per interval (in ms). Each injection gets its own scheduler.
 */
@Creatable
public class MScheduler {
	private static final Logger logger = LogManager.getLogger(MScheduler.class);

	@Inject
	private ScheduledExecutorService ses;

	private long interval = 1000;
	private MEventHandler pending;
	private long lastRun;

	public synchronized void setInterval(long interval) {
		this.interval = interval;
	}

	/**
	 * Runs the handler after the interval since the last run has passed; a handler given while one
	 * is waiting replaces it.
	 */
	public synchronized void schedule(MEventHandler handler) {
		boolean waiting = pending != null;
		pending = handler;
		if (waiting) {
			return;
		}
		// With interval 1000 and the last run at t=0, a call at t=300 waits 700 ms, and a call at
		// t=500 only swaps the handler.
		long delay = Math.max(0, lastRun + interval - System.currentTimeMillis());
		ses.schedule(() -> run(null), delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * With each set, every call runs its handler once after the interval, none merged; otherwise
	 * as schedule(handler).
	 */
	public void schedule(MEventHandler handler, boolean each) {
		if (!each) {
			schedule(handler);
			return;
		}
		long delay;
		synchronized (this) {
			delay = interval;
		}
		ses.schedule(() -> run(handler), delay, TimeUnit.MILLISECONDS);
	}

	private void run(MEventHandler given) {
		MEventHandler handler = given;
		if (handler == null) {
			synchronized (this) {
				handler = pending;
				pending = null;
				// Stamped when the merged run starts, so the next delay counts from the handler's
				// start, not its end.
				lastRun = System.currentTimeMillis();
			}
		}
		try {
			handler.onEvent(new MEvent());
		} catch (Exception e) {
			// Exceptions are logged, so the pool thread carries on.
			logger.error("scheduled task failed", e);
		}
	}
}
