/*
 * Topics are plain strings, such as "uap.push.ComplexEvent" in the condition test; getAppId and
 * setLogger concern the bus itself.
 */
package cms.tmx.core;

import org.apache.logging.log4j.Logger;

/**
 * The program's event bus: handlers subscribe to topics; sendEvent runs them before it returns,
 * postEvent runs them later on a pool thread.
 */
public interface MEventService {

	boolean subscribe(String topic, MEventHandler handler);

	void unSubscribe(String topic, MEventHandler handler);

	void sendEvent(String topic, MEvent event);

	void sendEvent(String topic, MEvent event, MEventHandler handler);

	void postEvent(String topic, MEvent event);

	String getAppId();

	void setLogger(Logger logger);
}
