/*
 * data is typed Object, so code reading it must cast it to the payload type it expects. No type
 * tag is kept beyond topic and key.
 */
package cms.tmx.http.api.marketdata.dto;

/**
 * Envelope of a websocket message: the topic, an optional key and the payload.
 */
public class Message {
	private String topic;
	private String key;
	private Object data;

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
