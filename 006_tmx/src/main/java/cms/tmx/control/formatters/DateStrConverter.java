/*
 * Converts between LocalDate and text with one pattern used both to show and to read dates.
 */
package cms.tmx.control.formatters;

import java.time.format.DateTimeFormatter;

import javafx.util.converter.LocalDateStringConverter;

/** 日期输入: shows and parses dates in the given pattern, e.g. "yyyyMMdd"; empty text is null. */
public class DateStrConverter extends LocalDateStringConverter {

	public DateStrConverter(String pattern) {
		// With a null parser, LocalDateStringConverter parses with the same formatter it prints
		// with, so typed text must match the pattern.
		super(DateTimeFormatter.ofPattern(pattern), null);
	}
}
