/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

/** WebView reports its main frame only, so each frame event is a main-frame event. */
public class FrameLoadEvent extends LoadEvent {
	private final String url;

	public FrameLoadEvent(Browser browser, String url) {
		super(browser);
		this.url = url;
	}

	public boolean isMainFrame() {
		return true;
	}

	public String getValidatedURL() {
		return url;
	}
}
