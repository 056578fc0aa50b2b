/*
 * Delegates the text to StringUtils.parseInt; blank or bad input gets whatever that call returns.
 */
package cms.tmx.file.order.utils.builder;

import cms.tmx.utils.StringUtils;

/**
 * Parses the field as an int.
 */
public class IntegerFieldBuilder extends FieldBuilder {

	public IntegerFieldBuilder(String key) {
		super(key);
	}

	@Override
	public Object build(String value) {
		return StringUtils.parseInt(value);
	}
}
