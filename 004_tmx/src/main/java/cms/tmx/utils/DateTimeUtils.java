/*
 * Formats the current moment, in the default time zone, as text in three patterns: a date, a
 * display timestamp and a timestamp for file names.
 */
package cms.tmx.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtils {

	/** 当天日期，如20240131 */
	public static String getDate() {
		// A new formatter is built on each call, so callers on different threads never share
		// formatter state.
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	/** 当前时间，如2024-01-31 09:30:00 */
	public static String getTimeStamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** 可作文件名的当前时间，如20240131093000 */
	public static String getTimeStampFileName() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
