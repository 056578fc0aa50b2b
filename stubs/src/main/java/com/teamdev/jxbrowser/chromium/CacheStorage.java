/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium;

/** WebView keeps no disk cache of its own that could be emptied, so there is nothing to clear. */
public class CacheStorage {

	/**
	 * Returns at once, whereas JxBrowser empties the HTTP cache.
	 */
	public void clearCache() {
		// nothing cached on disk by WebView
	}
}
