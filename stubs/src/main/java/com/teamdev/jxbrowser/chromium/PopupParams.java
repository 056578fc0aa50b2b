/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium;

/** The address a new window opens. */
public class PopupParams {
	private final String url;

	public PopupParams(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}
}
