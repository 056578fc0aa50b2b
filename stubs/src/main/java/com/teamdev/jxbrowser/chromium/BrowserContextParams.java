/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium;

/** The folder where a context keeps its pages' data. */
public class BrowserContextParams {
	private final String storageDirectory;

	public BrowserContextParams(String storageDirectory) {
		this.storageDirectory = storageDirectory;
	}

	public String getStorageDirectory() {
		return storageDirectory;
	}
}
