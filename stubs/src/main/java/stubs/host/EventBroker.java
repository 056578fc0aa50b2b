/*
 * Part of the e(fx)clipse host stand-in (stubs.host): the e4 event broker. The served one needs
 * OSGi's EventAdmin; this one delivers in the process.
 */
package stubs.host;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Topics are "/"-separated; a subscription ending in "*" takes every topic under its prefix. send
 * delivers before it returns, post on the JavaFX thread.
 */
public class EventBroker implements IEventBroker {

	private final List<Object[]> subs = new CopyOnWriteArrayList<>();

	private static Event event(String topic, Object data) {
		Map<String, Object> p = new HashMap<>();
		if (data instanceof Map) {
			((Map<?, ?>) data).forEach((k, v) -> p.put(String.valueOf(k), v));
		}
		p.put(DATA, data);
		return new Event(topic, p);
	}

	private static boolean matches(String filter, String topic) {
		return filter.endsWith("*") ? topic.startsWith(filter.substring(0, filter.length() - 1))
				: filter.equals(topic);
	}

	@Override
	public boolean send(String topic, Object data) {
		Event e = event(topic, data);
		for (Object[] s : subs) {
			if (matches((String) s[0], topic)) {
				((EventHandler) s[1]).handleEvent(e);
			}
		}
		return true;
	}

	@Override
	public boolean post(String topic, Object data) {
		// post queues delivery on the JavaFX thread here, while e4's broker posts the event
		// asynchronously through OSGi EventAdmin.
		Platform.runLater(() -> send(topic, data));
		return true;
	}

	@Override
	public boolean subscribe(String topic, EventHandler eventHandler) {
		subs.add(new Object[] { topic, eventHandler });
		return true;
	}

	@Override
	public boolean subscribe(String topic, String filter, EventHandler eventHandler, boolean headless) {
		// The filter and headless arguments are dropped here, while e4's broker applies the filter
		// and calls a handler that is not headless on the UI thread.
		return subscribe(topic, eventHandler);
	}

	@Override
	public boolean unsubscribe(EventHandler eventHandler) {
		return subs.removeIf(s -> s[1] == eventHandler);
	}
}
