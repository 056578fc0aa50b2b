/*
 * Stand-in for e(fx)clipse's workbench class DnDSupport (its workbench renderers are not served).
 * Written from the project's caller (009_app MStackRenderer): the drag and drop of a stack's tabs.
 */
package org.eclipse.fx.ui.workbench.renderers.fx.internal;

import java.util.function.Function;

import javafx.scene.control.Tab;

import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.fx.ui.controls.tabpane.DndTabPaneFactory;
import org.eclipse.fx.ui.workbench.renderers.base.services.DnDFeedbackService;
import org.eclipse.fx.ui.workbench.renderers.base.services.DnDService;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WCallback;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WDragSourceWidget.DragData;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WStack.WStackItem;
import org.eclipse.fx.ui.workbench.renderers.fx.widget.WLayoutedWidgetImpl.DropData;
import org.eclipse.fx.ui.workbench.services.ModelService;

/**
 * Moves a stack's elements when their tabs are dragged: a tab dropped on a stack's tab moves its
 * element into that stack at that place.
 */
public class DnDSupport {

	/** Whether tabs may be dragged out of their window (set by the model processor). */
	public static final boolean DETACHABLE_DRAG = Boolean.getBoolean("detachdrag.enabled");

	private final Function<Object, WCallback<DragData, Boolean>> dragStart;
	private final Function<Object, WCallback<DropData, Void>> drop;
	private final DnDFeedbackService feedback;
	private final MPartStack stack;
	private final DnDService dndService;

	public DnDSupport(Function<Object, WCallback<DragData, Boolean>> dragStart,
			Function<Object, WCallback<DropData, Void>> drop, DnDFeedbackService feedback, MPartStack stack,
			DnDService dndService, ModelService modelService) {
		this.dragStart = dragStart;
		this.drop = drop;
		this.feedback = feedback;
		this.stack = stack;
		this.dndService = dndService;
	}

	private static MStackElement element(Tab tab) {
		return tab != null && tab.getUserData() instanceof WStackItem
				? ((WStackItem<?, ?>) tab.getUserData()).getDomElement() : null;
	}

	public Boolean handleDragStart(Tab tab) {
		MStackElement e = element(tab);
		if (e == null || (dndService != null && !dndService.dragStart(stack, e))) {
			return Boolean.FALSE;
		}
		WCallback<DragData, Boolean> cb = dragStart.apply(null);
		return cb == null || cb.call(new DragData(stack, e));
	}

	public void handleDropped(DndTabPaneFactory.DroppedData data) {
		MStackElement e = element(data.draggedTab);
		if (e == null) {
			return;
		}
		WCallback<DropData, Void> cb = drop.apply(null);
		if (cb != null) {
			cb.call(new DropData(stack, e, element(data.targetTab)));
			return;
		}
		// With no drop callback, this stub moves the element itself. It goes before the target
		// tab's element, or to the end when there is no target or the target is not in this stack.
		// A drop never splits a stack or detaches the element, as e(fx)clipse's drag support can.
		int idx = data.targetTab == null ? stack.getChildren().size()
				: stack.getChildren().indexOf(element(data.targetTab));
		@SuppressWarnings("unchecked")
		java.util.List<MUIElement> from = (java.util.List<MUIElement>) (java.util.List<?>) e.getParent().getChildren();
		from.remove(e);
		stack.getChildren().add(idx < 0 ? stack.getChildren().size() : Math.min(idx, stack.getChildren().size()), e);
		stack.setSelectedElement(e);
	}

	public void handleFeedback(DndTabPaneFactory.FeedbackData data) {
		feedback.update(data);
	}

	public void handleFinished(Tab tab) {
		feedback.clear();
	}

	public String clipboardDataFunction(Tab tab) {
		MStackElement e = element(tab);
		return e == null ? "" : e.getElementId();
	}
}
