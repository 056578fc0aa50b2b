/*
 * trim() drops every character up to U+0020, so only those count as blank.
 */
package com.elrotro.wtrade.util.helper;

public class StringUtil {

	/**
	 * null、空串或只含空白字符时返回 true
	 * @param str
	 * @return
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}
}
