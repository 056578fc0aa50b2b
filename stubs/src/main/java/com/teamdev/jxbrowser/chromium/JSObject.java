/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium;

/** A script object; setting a property hands a Java value (or object, callable from JS through JavaBridge) to it. */
public class JSObject {
	private final Browser browser;
	private final String script;

	JSObject(Browser browser, String script) {
		this.browser = browser;
		this.script = script;
	}

	/**
	 * Non-primitive values reach the page as a script object of method wrappers, not as the Java
	 * object that JxBrowser would inject.
	 */
	public void setProperty(String name, Object value) {
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
			if ("window".equals(script)) {
				browser.keepMember(name, value);
			}
			browser.withEngine(e -> ((netscape.javascript.JSObject) e.executeScript(script)).setMember(name, value));
			return;
		}
		// a Java object: the page calls it through a bridge (see JavaBridge), kept at window.__java_<name>
		JavaBridge bridge = new JavaBridge(value);
		String key = "__java_" + name;
		browser.keepMember(key, bridge);
		browser.withEngine(e -> {
			((netscape.javascript.JSObject) e.executeScript("window")).setMember(key, bridge);
			e.executeScript(bridge.wrapper(script, name, key));
		});
	}
}
