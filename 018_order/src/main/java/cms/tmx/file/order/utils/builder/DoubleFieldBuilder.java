/*
 * Delegates to StringUtils.parseDouble with the scale fixed at construction. Blank or malformed
 * text gets whatever that call returns for it.
 */
package cms.tmx.file.order.utils.builder;

import cms.tmx.utils.StringUtils;

/**
 * Parses the field as a double kept to the given number of decimals.
 */
public class DoubleFieldBuilder extends FieldBuilder {
	private final int scale;

	public DoubleFieldBuilder(String key, int scale) {
		super(key);
		this.scale = scale;
	}

	@Override
	public Object build(String value) {
		return StringUtils.parseDouble(value, scale);
	}
}
