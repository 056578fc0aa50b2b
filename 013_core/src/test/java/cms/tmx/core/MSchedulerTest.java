/*
 * Checks that MScheduler throttles its handlers. It runs a first handler, and of several handlers
 * scheduled during the interval it runs only the last one, and only once the interval since the
 * previous run has passed. The scheduler gets its single-thread executor from an Eclipse context
 * through injection.
 */
package cms.tmx.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.Test;

class MSchedulerTest {

	@Test
	void burstWithinTheIntervalRunsOnlyTheLatestHandlerOnceTheIntervalHasPassed() throws Exception {
		IEclipseContext ctxt = EclipseContextFactory.create();
		ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
		ctxt.set(ScheduledExecutorService.class, ses);
		MScheduler sd = ContextInjectionFactory.make(MScheduler.class, ctxt);
		// The interval is 500 ms, and the second and third calls fall well inside it, so only the
		// third should run.
		sd.setInterval(500);
		List<String> runs = new CopyOnWriteArrayList<>();
		CountDownLatch first = new CountDownLatch(1);
		sd.schedule(e -> {
			runs.add("first");
			first.countDown();
		});
		assertTrue(first.await(5, TimeUnit.SECONDS));
		long firstRun = System.currentTimeMillis();

		CountDownLatch last = new CountDownLatch(1);
		long[] lastRun = new long[1];
		sd.schedule(e -> runs.add("second"));
		sd.schedule(e -> {
			lastRun[0] = System.currentTimeMillis();
			runs.add("third");
			last.countDown();
		});
		assertTrue(last.await(5, TimeUnit.SECONDS));
		// The extra wait gives a late run of the second handler time to reach the list before the
		// check.
		Thread.sleep(200);
		assertEquals(List.of("first", "third"), runs);
		// The check uses 400 ms rather than 500 because firstRun is read after the latch is
		// released, a little after the first run began, which makes the measured gap a little
		// short.
		assertTrue(lastRun[0] - firstRun >= 400);
		ses.shutdownNow();
	}
}
