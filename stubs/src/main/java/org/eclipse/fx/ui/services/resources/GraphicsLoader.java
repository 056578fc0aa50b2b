/*
 * Stand-in for e(fx)clipse's service GraphicsLoader (its workbench services are not served).
 * Written from the project's callers (009_app MStackRenderer).
 */
package org.eclipse.fx.ui.services.resources;

import javafx.scene.Node;

import org.eclipse.fx.core.URI;

/**
 * Loads the graphic (an icon) that an URI names.
 */
public interface GraphicsLoader {

	Node getGraphicsNode(URI uri);
}
