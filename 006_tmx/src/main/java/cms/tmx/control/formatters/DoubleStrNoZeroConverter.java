/*
 * Does the same conversion as DoubleStrConverter, except that zero is shown as empty text, so the
 * field looks blank for a zero value.
 */
package cms.tmx.control.formatters;

import cms.tmx.utils.StringUtils;

import javafx.util.converter.DoubleStringConverter;

/** 金额类输入控件 */
public class DoubleStrNoZeroConverter extends DoubleStringConverter {
	private int scale = 2;

	public DoubleStrNoZeroConverter() {
		super();
	}

	public DoubleStrNoZeroConverter(int scale) {
		super();
		this.scale = scale;
	}

	@Override
	public String toString(Double doubleV) {
		if (doubleV == null) {
			return "";
		}
		if (doubleV == 0.0) {
			// Reading that blank text back through fromString gives null, not 0.0, because
			// DoubleStringConverter returns null for empty text.
			return "";
		}
		return StringUtils.toThousands(String.valueOf(doubleV), scale);
	}

	@Override
	public Double fromString(String value) {
		return super.fromString(value == null ? null : value.replace(",", ""));
	}

	/**
	 * Separate from fromString.
	 */
	public Double fromString_2(String string) {
		if (string == null) {
			return null;
		} else {
			return StringUtils.parseDouble(string);
		}
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}
}
