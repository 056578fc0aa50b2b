/*
 * Stand-in for e(fx)clipse's workbench class KeyBindingDispatcher (its workbench is not served).
 * Written from the project's caller (009_app MWindowImp hands it to the window widget).
 */
package org.eclipse.fx.ui.workbench.fx.key;

import javafx.scene.Scene;

/**
 * Dispatches a window's key strokes to the key bindings; the host stand-in has none, so a window
 * gets no dispatcher and installing one adds no handler.
 */
public class KeyBindingDispatcher {

	public void install(Scene scene) {
		// no key bindings in the host stand-in
	}
}
