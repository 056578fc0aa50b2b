/*
 * Makes a new SimpleDateFormat on every call, so no formatter instance is shared between threads;
 * the default time zone and locale apply.
 */
package cms.tmx.file.order.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

	/**
	 * Formats epoch milliseconds with the given pattern, e.g. "yyyy-MM-dd HH:mm:ss:SSS".
	 */
	public static String format(long millis, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}
}
