/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium;

/** Called on a right click in the page instead of WebView's own menu. */
public interface ContextMenuHandler {
	void showContextMenu(ContextMenuParams params);
}
