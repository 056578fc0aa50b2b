/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium;

import java.io.File;

/** Browsers made with one context share its data folder (WebEngine's user data directory). */
public class BrowserContext {
	private final File directory;

	public BrowserContext(BrowserContextParams params) {
		this.directory = new File(params.getStorageDirectory());
		directory.mkdirs();
	}

	File getDirectory() {
		return directory;
	}
}
