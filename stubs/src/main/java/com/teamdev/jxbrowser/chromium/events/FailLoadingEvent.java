/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium.events;

import com.teamdev.jxbrowser.chromium.Browser;

public class FailLoadingEvent extends FrameLoadEvent {
	private final NetError errorCode;

	public FailLoadingEvent(Browser browser, String url, NetError errorCode) {
		super(browser, url);
		this.errorCode = errorCode;
	}

	public NetError getErrorCode() {
		return errorCode;
	}
}
