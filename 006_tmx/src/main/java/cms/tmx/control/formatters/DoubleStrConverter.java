/*
 * Converts between Double values and grouped text with a set number of decimals. Null shows as
 * empty text, zero as "0", and any other value goes through StringUtils.toThousands with the
 * scale. Parsing strips commas and hands the rest to DoubleStringConverter.
 */
package cms.tmx.control.formatters;

import cms.tmx.utils.StringUtils;

import javafx.util.converter.DoubleStringConverter;

/** 金额类输入控件 */
public class DoubleStrConverter extends DoubleStringConverter {
	/**
	 * Decimal places passed to toThousands; defaults to 2.
	 */
	private int scale = 2;

	public DoubleStrConverter() {
		super();
	}

	public DoubleStrConverter(int scale) {
		super();
		this.scale = scale;
	}

	@Override
	public String toString(Double doubleV) {
		if (doubleV == null) {
			return "";
		}
		if (doubleV == 0.0) {
			return "0";
		}
		return StringUtils.toThousands(String.valueOf(doubleV), scale);
	}

	/** Reads the text as toString writes it, thousands separators and all ("10,000.00"); empty text is no value. */
	@Override
	public Double fromString(String string) {
		return super.fromString(string == null ? null : string.replace(",", ""));
	}

	/**
	 * Alternative parser using StringUtils.parseDouble; null stays null, and commas are not
	 * stripped here.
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
