/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The user agent applies to browsers made after it is set. Chromium switches have no WebView
 * counterpart: they are kept and can be read back, nothing more.
 */
public class BrowserPreferences {
	private static volatile String userAgent;
	private static volatile List<String> chromiumSwitches = Collections.emptyList();
	private boolean transparentBackground;

	public static void setChromiumSwitches(String... switches) {
		chromiumSwitches = Collections.unmodifiableList(Arrays.asList(switches));
	}

	public static List<String> getChromiumSwitches() {
		return chromiumSwitches;
	}

	public static void setUserAgent(String agent) {
		userAgent = agent;
	}

	public static String getUserAgent() {
		return userAgent;
	}

	public void setTransparentBackground(boolean transparentBackground) {
		this.transparentBackground = transparentBackground;
	}

	public boolean isTransparentBackground() {
		return transparentBackground;
	}
}
