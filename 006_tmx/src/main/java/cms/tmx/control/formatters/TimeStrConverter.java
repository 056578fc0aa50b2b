/*
 * Converts between LocalTime and text with one pattern used both to show and to read times.
 */
package cms.tmx.control.formatters;

import java.time.format.DateTimeFormatter;

import javafx.util.converter.LocalTimeStringConverter;

/** 时间输入: shows and parses times in the given pattern, e.g. "HH:mm:ss"; empty text is null. */
public class TimeStrConverter extends LocalTimeStringConverter {

	public TimeStrConverter(String pattern) {
		// With a null parser, LocalTimeStringConverter parses with the same formatter it prints
		// with, so typed text must match the pattern.
		super(DateTimeFormatter.ofPattern(pattern), null);
	}
}
