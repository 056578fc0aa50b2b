/*
 * A single method, so a lambda serves; MScheduler calls it with a fresh empty event.
 */
package cms.tmx.core;

/**
 * A subscriber of an event bus topic.
 */
@FunctionalInterface
public interface MEventHandler {
	void onEvent(MEvent event);
}
