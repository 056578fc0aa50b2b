/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium.javafx;

import com.teamdev.jxbrowser.chromium.Browser;

import javafx.scene.layout.StackPane;

/** The node that shows a browser's page. */
public class BrowserView extends StackPane {
	private final Browser browser;

	public BrowserView(Browser browser) {
		this.browser = browser;
		browser.withView(v -> getChildren().setAll(v));
	}

	public Browser getBrowser() {
		return browser;
	}
}
