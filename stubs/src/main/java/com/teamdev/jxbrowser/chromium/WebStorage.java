/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium;

/** The page's localStorage. */
public class WebStorage {
	private final Browser browser;

	WebStorage(Browser browser) {
		this.browser = browser;
	}

	public void setItem(String key, String value) {
		browser.withEngine(e -> ((netscape.javascript.JSObject) e.executeScript("window.localStorage")).call("setItem", key, value));
	}
}
