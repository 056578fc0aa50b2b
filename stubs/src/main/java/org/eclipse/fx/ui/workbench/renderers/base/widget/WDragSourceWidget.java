/*
 * Stand-in for e(fx)clipse's workbench type WDragSourceWidget (its workbench renderers are not
 * served). Written from the project's callers.
 */
package org.eclipse.fx.ui.workbench.renderers.base.widget;

import org.eclipse.e4.ui.model.application.ui.MUIElement;

/**
 * A widget from which model elements are dragged.
 */
public interface WDragSourceWidget {

	/** What is dragged: the element and the container it leaves. */
	class DragData {
		public final MUIElement container;
		public final MUIElement item;

		public DragData(MUIElement container, MUIElement item) {
			this.container = container;
			this.item = item;
		}
	}

	void setDragStartCallback(WCallback<DragData, Boolean> dragStackCallback);
}
