/*
 * Returns the text unchanged, empty strings included.
 */
package cms.tmx.file.order.utils.builder;

/**
 * Keeps the field as text.
 */
public class StringFieldBuilder extends FieldBuilder {

	public StringFieldBuilder(String key) {
		super(key);
	}

	@Override
	public Object build(String value) {
		return value;
	}
}
