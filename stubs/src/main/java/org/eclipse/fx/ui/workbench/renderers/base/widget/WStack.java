/*
 * Stand-in for e(fx)clipse's workbench type WStack (its workbench renderers are not served).
 * Written from the project's callers (009_app MStackRenderer): only the members it implements and
 * calls.
 */
package org.eclipse.fx.ui.workbench.renderers.base.widget;

import java.util.List;

import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;

/**
 * The widget of a part stack: a list of items, one per rendered child.
 *
 * @param <N>  the native widget type
 * @param <I>  the native item type
 * @param <IC> the item content type
 */
public interface WStack<N, I, IC> extends WWidget<MPartStack>, WMinMaxableWidget, WDragSourceWidget {

	/** One item of the stack, showing one child element. */
	interface WStackItem<I, IC> {
		void setDomElement(MStackElement domElement);

		MStackElement getDomElement();

		/** Called once, when the item is first shown, to build its content. */
		void setInitCallback(WCallback<WStackItem<I, IC>, IC> callback);

		/** Called when the item is closed; true keeps it open. */
		void setOnCloseCallback(WCallback<WStackItem<I, IC>, Boolean> callback);

		I getNativeItem();
	}

	Class<? extends WStackItem<I, IC>> getStackItemClass();

	void setMouseSelectedItemCallback(WCallback<WStackItem<I, IC>, Void> callback);

	void setKeySelectedItemCallback(WCallback<WStackItem<I, IC>, Void> callback);

	int indexOf(WStackItem<I, IC> item);

	int getItemCount();

	void addItem(WStackItem<I, IC> item);

	void addItems(List<WStackItem<I, IC>> items);

	void addItems(int index, List<WStackItem<I, IC>> items);

	void selectItem(int idx);

	List<WStackItem<I, IC>> getItems();

	void removeItems(List<WStackItem<I, IC>> items);

	/** The node put in the scene for the stack. */
	javafx.scene.Node getWidgetNode();
}
