/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium;

/** A script's value, evaluated again on the FX thread each time it is used. */
public class JSValue {
	private final Browser browser;
	private final String script;

	JSValue(Browser browser, String script) {
		this.browser = browser;
		this.script = script;
	}

	public JSObject asObject() {
		return new JSObject(browser, script);
	}
}
