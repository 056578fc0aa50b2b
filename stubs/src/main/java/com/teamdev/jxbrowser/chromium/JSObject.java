/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium;

/** A script object; setting a property hands a Java value (or object, callable from JS) to it. */
public class JSObject {
	private final Browser browser;
	private final String script;

	JSObject(Browser browser, String script) {
		this.browser = browser;
		this.script = script;
	}

	public void setProperty(String name, Object value) {
		if ("window".equals(script)) {
			browser.keepMember(name, value);
		}
		browser.withEngine(e -> ((netscape.javascript.JSObject) e.executeScript(script)).setMember(name, value));
	}
}
