/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium.events;

public class ScriptContextAdapter implements ScriptContextListener {
	@Override
	public void onScriptContextCreated(ScriptContextEvent event) {
	}

	@Override
	public void onScriptContextDestroyed(ScriptContextEvent event) {
	}
}
