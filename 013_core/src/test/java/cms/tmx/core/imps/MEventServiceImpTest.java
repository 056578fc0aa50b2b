/*
 * Tests the delivery rules of one shared MEventServiceImp. sendEvent calls subscribers before it
 * returns, and postEvent calls them later on another thread. A handler that throws does not stop
 * the handlers after it. Empty topics and null handlers are refused. A handler subscribed twice is
 * called once and is no longer called after unSubscribe.
 */
package cms.tmx.core.imps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.jupiter.api.Test;

class MEventServiceImpTest {

	/** The service is a singleton, so one instance serves every test. */
	private static final IEclipseContext ctxt = EclipseContextFactory.create();
	private static final MEventService es = ContextInjectionFactory.make(MEventServiceImp.class, ctxt);

	@Test
	void sendRunsSubscribersBeforeReturningAndPostRunsThemLater() throws Exception {
		List<String> got = new ArrayList<>();
		// Each test uses its own topic names because the instance is shared, so no test's
		// subscribers see another test's events.
		es.subscribe("t.send", e -> got.add(e.getStr("k")));
		MEvent event = new MEvent();
		event.put("k", "v");
		es.sendEvent("t.send", event);
		assertEquals(List.of("v"), got);

		CountDownLatch latch = new CountDownLatch(1);
		Thread caller = Thread.currentThread();
		List<Thread> ranOn = new ArrayList<>();
		es.subscribe("t.post", e -> {
			ranOn.add(Thread.currentThread());
			e.put("seen", true);
			latch.countDown();
		});
		MEvent posted = new MEvent();
		es.postEvent("t.post", posted);
		assertTrue(latch.await(5, TimeUnit.SECONDS));
		// The flag the handler put into the event is visible on the caller's posted object.
		assertTrue(posted.getBool("seen"));
		assertTrue(ranOn.get(0) != caller);
	}

	@Test
	void failingHandlerDoesNotStopTheOthersAndBadSubscriptionsAreRefused() {
		List<String> got = new ArrayList<>();
		es.subscribe("t.err", e -> {
			throw new IllegalStateException("boom");
		});
		es.subscribe("t.err", e -> got.add("second"));
		// The first handler throws, yet the second still runs and sendEvent returns normally, so
		// each handler's failure is contained.
		es.sendEvent("t.err", new MEvent());
		assertEquals(List.of("second"), got);

		assertFalse(es.subscribe("", e -> got.add("x")));
		assertFalse(es.subscribe("t.err", null));
		// Sending to a topic with no subscribers must simply return without throwing.
		es.sendEvent("no.subscriber", new MEvent());
	}

	@Test
	void unsubscribedHandlerIsNoLongerCalledAndDuplicateSubscribeCountsOnce() {
		List<String> got = new ArrayList<>();
		cms.tmx.core.MEventHandler h = e -> got.add("h");
		es.subscribe("t.un", h);
		es.subscribe("t.un", h);
		// The handler was subscribed twice but this send records it only once.
		es.sendEvent("t.un", new MEvent());
		es.unSubscribe("t.un", h);
		es.sendEvent("t.un", new MEvent());
		assertEquals(List.of("h"), got);
	}
}
