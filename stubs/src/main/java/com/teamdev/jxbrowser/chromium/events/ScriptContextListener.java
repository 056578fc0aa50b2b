/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium.events;

/** A page's script context: created once its document has loaded, destroyed when the next load starts. */
public interface ScriptContextListener {
	void onScriptContextCreated(ScriptContextEvent event);

	void onScriptContextDestroyed(ScriptContextEvent event);
}
