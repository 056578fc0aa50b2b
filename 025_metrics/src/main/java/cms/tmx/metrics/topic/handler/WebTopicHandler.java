/*
 * Contract for topic handlers: a topic and JSON go in, a string reply comes out.
 */
package cms.tmx.metrics.topic.handler;

public interface WebTopicHandler {
    String handle(String topic, String json);
}
