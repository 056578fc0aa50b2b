/*
 * Holds a public static flag and an emptiness check. Only null and "" count as empty; a whitespace
 * string such as " " does not.
 */
package com.elrotro.wtrade.quoteadapt.system.tool;

public class TextUtils {

	public static boolean IsPerformanceText = false;

	/**
	 * Returns true if the string is null or 0-length.
	 * 
	 * @param str
	 *            the string to be examined
	 * @return true if str is null or zero length
	 */
	public static boolean isEmpty(String str) {
		if (str == null || str.length() == 0)
			return true;
		else
			return false;
	}

}
