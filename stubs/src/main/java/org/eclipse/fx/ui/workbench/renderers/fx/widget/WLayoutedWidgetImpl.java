/*
 * Stand-in for e(fx)clipse's workbench class WLayoutedWidgetImpl (its workbench renderers are not
 * served). Written from the project's callers (013_core UIServiceImpl, 009_app MStackRenderer):
 * only the members they call, doing the plain work.
 */
package org.eclipse.fx.ui.workbench.renderers.fx.widget;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * A widget of a model element: the native widget (made once by createWidget) and the node that
 * lays it out in the scene (by default the static pane holding the widget).
 *
 * @param <N>  the native widget type
 * @param <NN> the type of the node that is put in the scene
 * @param <M>  the model element type
 */
public abstract class WLayoutedWidgetImpl<N, NN extends N, M> {

	/** Whether a stack relayouts its content when a tab is selected. */
	public static boolean OPTIMIZED_STACK_LAYOUT = false;

	/** What is dropped: the element, the container it is dropped on and the element it lands at. */
	public static class DropData {
		public final Object container;
		public final Object item;
		public final Object reference;

		public DropData(Object container, Object item, Object reference) {
			this.container = container;
			this.item = item;
			this.reference = reference;
		}
	}

	private N widget;

	private Pane staticPane;

	protected abstract N createWidget();

	protected Pane createStaticPane() {
		return new Pane();
	}

	public N getWidget() {
		if (widget == null) {
			widget = createWidget();
		}
		return widget;
	}

	@SuppressWarnings("unchecked")
	public NN getWidgetNode() {
		if (staticPane == null) {
			staticPane = createStaticPane();
			staticPane.getChildren().add((Node) getWidget());
		}
		return (NN) staticPane;
	}

	/**
	 * The callback that handles a drop on this widget; the host stand-in sets none, so the drag
	 * support moves the dropped element itself.
	 */
	public org.eclipse.fx.ui.workbench.renderers.base.widget.WCallback<DropData, Void> getDropDroppedCallback() {
		// Fixed at null in this stub, which has no way to set it; e(fx)clipse's widget returns the
		// drop callback that its renderer registered.
		return null;
	}
}
