/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

public class ConsoleEvent {
	private final Browser browser;
	private final String level;
	private final String message;

	public ConsoleEvent(Browser browser, String level, String message) {
		this.browser = browser;
		this.level = level;
		this.message = message;
	}

	public Browser getBrowser() {
		return browser;
	}

	/** The console method used: log, info, warn, error or debug. */
	public String getLevel() {
		// Returned as a plain string in this stub, whereas JxBrowser returns its
		// ConsoleEvent.Level enum.
		return level;
	}

	public String getMessage() {
		return message;
	}
}
