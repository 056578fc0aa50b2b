/*
 * Holds a page's log level and message; the class has only getters.
 */
package cms.tmx.metrics.models;

/**
 * A log entry sent by a web page: level 1 to 4 (debug, info, warn, error) and its message.
 */
public class WebLog {

	private int level;
	private String message;

	public int getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}
}
