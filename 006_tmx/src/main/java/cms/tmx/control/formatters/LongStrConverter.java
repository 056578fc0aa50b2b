/*
 * Long converter that shows null and zero as empty text, groups other values with
 * StringUtils.toThousands, and parses with StringUtils.parseLong.
 */
package cms.tmx.control.formatters;

import cms.tmx.utils.StringUtils;

import javafx.util.converter.LongStringConverter;

/** 整数输入 */
public class LongStrConverter extends LongStringConverter {
	@Override
	public String toString(Long longV) {
		if (longV == null || longV == 0) {
			return "";
		}
		return StringUtils.toThousands(String.valueOf(longV));
	}

	@Override
	public Long fromString(String string) {
		return StringUtils.parseLong(string);
	}
}
