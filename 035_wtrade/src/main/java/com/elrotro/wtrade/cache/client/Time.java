/*
 * Turns a duration such as "10min" into seconds for cache expiry: a trailing unit picks the
 * multiplier and the rest must parse as an int, so "10min" gives 10 × 60 = 600.
 */
package com.elrotro.wtrade.cache.client;

/**
 * 缓存有效期的解析
 */
public class Time {
	/**
	 * 默认有效期：30 天
	 */
	private static final int DEFAULT_SECONDS = 60 * 60 * 24 * 30;

	/**
	 * 把 "3d"、"2h"、"10mn"、"10min"、"30s" 或纯数字（秒）解析为秒数；null 时用默认有效期
	 * @param duration
	 * @return 秒数
	 */
	public static int parseDuration(String duration) {
		if (duration == null) {
			return DEFAULT_SECONDS;
		}
		String d = duration.trim().toLowerCase();
		int unit = 1;
		if (d.endsWith("d")) {
			unit = 60 * 60 * 24;
			d = d.substring(0, d.length() - 1);
		} else if (d.endsWith("h")) {
			unit = 60 * 60;
			d = d.substring(0, d.length() - 1);
		} else if (d.endsWith("min")) {
			unit = 60;
			d = d.substring(0, d.length() - 3);
		} else if (d.endsWith("mn")) {
			unit = 60;
			d = d.substring(0, d.length() - 2);
		} else if (d.endsWith("s")) {
			d = d.substring(0, d.length() - 1);
		}
		try {
			// The product is int arithmetic, so from 24856 days on it wraps past
			// Integer.MAX_VALUE. A bare unit such as "h" leaves nothing to parse and ends in the
			// IllegalArgumentException below.
			return Integer.parseInt(d.trim()) * unit;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid duration pattern : " + duration);
		}
	}
}
