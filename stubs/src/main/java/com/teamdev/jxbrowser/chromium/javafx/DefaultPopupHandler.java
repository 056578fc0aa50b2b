/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium.javafx;

import com.teamdev.jxbrowser.chromium.PopupContainer;
import com.teamdev.jxbrowser.chromium.PopupHandler;
import com.teamdev.jxbrowser.chromium.PopupParams;

import javafx.scene.Scene;
import javafx.stage.Stage;

/** Opens each new window of a page in a window of its own; closing it disposes its browser. */
public class DefaultPopupHandler implements PopupHandler {

	@Override
	public PopupContainer handlePopup(PopupParams params) {
		return browser -> {
			Stage stage = new Stage();
			stage.setTitle(params.getURL());
			stage.setScene(new Scene(new BrowserView(browser), 800, 600));
			stage.setOnHidden(e -> browser.dispose());
			stage.show();
		};
	}
}
