/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium.events;

/** Ignores every load event; subclasses override the ones they need. */
public class LoadAdapter implements LoadListener {
	@Override
	public void onStartLoadingFrame(StartLoadingEvent event) {
	}

	@Override
	public void onProvisionalLoadingFrame(ProvisionalLoadingEvent event) {
	}

	@Override
	public void onFinishLoadingFrame(FinishLoadingEvent event) {
	}

	@Override
	public void onFailLoadingFrame(FailLoadingEvent event) {
	}

	@Override
	public void onDocumentLoadedInFrame(FrameLoadEvent event) {
	}

	@Override
	public void onDocumentLoadedInMainFrame(LoadEvent event) {
	}
}
