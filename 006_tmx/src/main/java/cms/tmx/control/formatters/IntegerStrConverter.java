/*
 * Integer converter that shows null and zero as empty text and other values grouped by
 * StringUtils.toThousands. fromString routes through fromString_2, which parses with
 * StringUtils.parseInt.
 */
package cms.tmx.control.formatters;

import cms.tmx.utils.StringUtils;

import javafx.util.converter.IntegerStringConverter;

/** 整数输入 */
public class IntegerStrConverter extends IntegerStringConverter {
	@Override
	public String toString(Integer intV) {
		if (intV == null || intV == 0) {
			return "";
		}
		return StringUtils.toThousands(String.valueOf(intV));
	}

	@Override
	public Integer fromString(String string) {
		return fromString_2(string);
	}

	/**
	 * Parser used by fromString.
	 */
	public Integer fromString_2(String string) {
		return StringUtils.parseInt(string);
	}
}
