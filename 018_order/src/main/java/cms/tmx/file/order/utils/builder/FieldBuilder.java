/*
 * Each subclass supplies build. The key is set once and only read back, so one instance can serve
 * every line of a file.
 */
package cms.tmx.file.order.utils.builder;

/**
 * Turns the text of one field of an order file line into the value stored under its key.
 */
public abstract class FieldBuilder {
	private final String key;

	protected FieldBuilder(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public abstract Object build(String value);
}
