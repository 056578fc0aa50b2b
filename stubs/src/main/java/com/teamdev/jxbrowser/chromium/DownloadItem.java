/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium;

import com.teamdev.jxbrowser.chromium.events.DownloadListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** One file being fetched to its destination. */
public class DownloadItem {
	private final String url;
	private final File destinationFile;
	private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean completed;
	private volatile boolean canceled;

	DownloadItem(String url, File destinationFile) {
		this.url = url;
		this.destinationFile = destinationFile;
	}

	public String getURL() {
		return url;
	}

	public File getDestinationFile() {
		return destinationFile;
	}

	public void addDownloadListener(DownloadListener listener) {
		listeners.add(listener);
	}

	List<DownloadListener> getListeners() {
		return listeners;
	}

	public boolean isCompleted() {
		return completed;
	}

	public boolean isCanceled() {
		return canceled;
	}

	void complete() {
		completed = true;
	}

	/**
	 * Only a flag, set after a failed copy, whereas JxBrowser's public cancel stops the download.
	 */
	void cancel() {
		canceled = true;
	}
}
