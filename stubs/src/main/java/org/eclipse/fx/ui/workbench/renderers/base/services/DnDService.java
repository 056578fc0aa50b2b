/*
 * Stand-in for e(fx)clipse's workbench service DnDService (its workbench renderers are not
 * served). Written from the project's callers (009_app MStackRenderer, through DnDSupport).
 */
package org.eclipse.fx.ui.workbench.renderers.base.services;

import org.eclipse.e4.ui.model.application.ui.MUIElement;

/**
 * Decides whether an element may be dragged out of its container.
 */
public interface DnDService {

	boolean dragStart(MUIElement container, MUIElement item);
}
