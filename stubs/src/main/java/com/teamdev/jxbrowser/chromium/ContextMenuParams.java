/*
 * STAND-IN: the licensed Chromium browser engine that this API belongs to is not served. This file
 * is a small replacement written from the project's callers only; the work is handed on to
 * JavaFX's WebView/WebEngine.
 */
package com.teamdev.jxbrowser.chromium;

import java.awt.Point;

/** Where the right click happened, in the view's coordinates. */
public class ContextMenuParams {
	private final Point location;

	public ContextMenuParams(Point location) {
		this.location = location;
	}

	public Point getLocation() {
		return location;
	}
}
