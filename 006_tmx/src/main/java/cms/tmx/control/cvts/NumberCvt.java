/*
 * Formats any Number through a printf-style pattern, which by default shows no decimals, and
 * parses text back to a double. Empty text, or text that StringUtils.isMinusDouble rejects, yields
 * 0 instead of an error.
 */
package cms.tmx.control.cvts;

import cms.tmx.utils.StringUtils;

import javafx.util.StringConverter;

public class NumberCvt extends StringConverter<Number> {
	private String format = "%.0f";
	
	public NumberCvt() {
		super ();
	}
	
	public NumberCvt(String format) {
		super();
		this.format = format;
	}
	
	public void setFormat(String format) {
		this.format = format;
	}

	@Override
	public String toString(Number num) {
		// The value goes through doubleValue, so 2.6 with "%.0f" shows "3".
		return String.format(format, num.doubleValue());
	}

	@Override
	public Number fromString(String string) {
		if(string == null || string.isEmpty()) {
			return 0;
		}
		if(StringUtils.isMinusDouble(string) == false) {
			return 0;
		}
		return StringUtils.parseDouble(string);
	}
}
