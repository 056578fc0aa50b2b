/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium.events;

/** Receives what page scripts write to their console. */
public interface ConsoleListener {
	void onMessage(ConsoleEvent event);
}
