/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium;

/** Asked before a file the page cannot show is fetched; false skips it. */
public interface DownloadHandler {
	boolean allowDownload(DownloadItem item);
}
