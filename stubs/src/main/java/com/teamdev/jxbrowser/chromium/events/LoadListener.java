/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium.events;

/** Load progress of a page, called on the FX thread. */
public interface LoadListener {
	void onStartLoadingFrame(StartLoadingEvent event);

	void onProvisionalLoadingFrame(ProvisionalLoadingEvent event);

	void onFinishLoadingFrame(FinishLoadingEvent event);

	void onFailLoadingFrame(FailLoadingEvent event);

	void onDocumentLoadedInFrame(FrameLoadEvent event);

	void onDocumentLoadedInMainFrame(LoadEvent event);
}
