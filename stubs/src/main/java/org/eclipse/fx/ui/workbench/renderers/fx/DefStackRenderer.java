/*
 * Stand-in for e(fx)clipse's workbench class DefStackRenderer (its workbench renderers are not
 * served). Written from the project's callers (009_app MStackRenderer).
 */
package org.eclipse.fx.ui.workbench.renderers.fx;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.fx.ui.workbench.renderers.base.BaseStackRenderer;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WCallback;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WStack;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WStack.WStackItem;
import org.eclipse.fx.ui.workbench.renderers.fx.widget.WLayoutedWidgetImpl;

/**
 * Renders a part stack as a plain tab pane.
 */
public class DefStackRenderer extends BaseStackRenderer<Node, Object, Node> {

	@Override
	protected Class<? extends WStack<Node, Object, Node>> getWidgetClass(MPartStack stack) {
		return PlainStack.class;
	}

	/** A tab pane whose tabs carry their items as user data. */
	public static class PlainStack extends WLayoutedWidgetImpl<Node, Node, MPartStack>
			implements WStack<Node, Object, Node> {
		private WCallback<WStackItem<Object, Node>, Void> selected;

		@Override
		protected TabPane createWidget() {
			TabPane p = new TabPane();
			p.getSelectionModel().selectedItemProperty().addListener((o, a, t) -> {
				if (t != null && t.getUserData() instanceof PlainItem) {
					PlainItem i = (PlainItem) t.getUserData();
					if (i.init != null) {
						t.setContent(i.init.call(i));
						i.init = null;
					}
					// In this stub, every selection change goes to the mouse callback, whether it
					// comes from the mouse, a key or code; e(fx)clipse's stack reports mouse and
					// key selections through separate callbacks.
					if (selected != null) {
						selected.call(i);
					}
				}
			});
			return p;
		}

		@Override
		public TabPane getWidget() {
			return (TabPane) super.getWidget();
		}

		@Override
		public Class<? extends WStackItem<Object, Node>> getStackItemClass() {
			return PlainItem.class;
		}

		@Override
		public void setMouseSelectedItemCallback(WCallback<WStackItem<Object, Node>, Void> callback) {
			selected = callback;
		}

		@Override
		public void setKeySelectedItemCallback(WCallback<WStackItem<Object, Node>, Void> callback) {
		}

		/**
		 * Ignored in this stub, so the tab pane offers no minimize or maximize control, unlike
		 * e(fx)clipse's stack.
		 */
		@Override
		public void setMinMaxCallback(WCallback<WMinMaxState, Void> minMaxCallback) {
		}

		@Override
		public void setMinMaxState(WMinMaxState state) {
		}

		/**
		 * Ignored here, so no drag ever starts from these tabs, unlike e(fx)clipse's stack, whose
		 * tabs can be dragged.
		 */
		@Override
		public void setDragStartCallback(WCallback<DragData, Boolean> dragStackCallback) {
		}

		@Override
		public int indexOf(WStackItem<Object, Node> item) {
			return getWidget().getTabs().indexOf(item.getNativeItem());
		}

		@Override
		public int getItemCount() {
			return getWidget().getTabs().size();
		}

		@Override
		public void addItem(WStackItem<Object, Node> item) {
			getWidget().getTabs().add((Tab) item.getNativeItem());
		}

		@Override
		public void addItems(List<WStackItem<Object, Node>> items) {
			items.forEach(this::addItem);
		}

		@Override
		public void addItems(int index, List<WStackItem<Object, Node>> items) {
			for (WStackItem<Object, Node> i : items) {
				getWidget().getTabs().add(Math.min(index++, getItemCount()), (Tab) i.getNativeItem());
			}
		}

		@Override
		public void selectItem(int idx) {
			getWidget().getSelectionModel().select(idx);
		}

		@Override
		public List<WStackItem<Object, Node>> getItems() {
			List<WStackItem<Object, Node>> l = new ArrayList<>();
			getWidget().getTabs().forEach(t -> l.add((PlainItem) t.getUserData()));
			return l;
		}

		@Override
		public void removeItems(List<WStackItem<Object, Node>> items) {
			items.forEach(i -> getWidget().getTabs().remove(i.getNativeItem()));
		}
	}

	/** A tab showing one element. */
	public static class PlainItem implements WStack.WStackItem<Object, Node> {
		private final Tab tab = new Tab();
		private MStackElement dom;
		WCallback<WStackItem<Object, Node>, Node> init;

		public PlainItem() {
			tab.setUserData(this);
		}

		@Inject
		public void setLabel(@Named("localizedLabel") @Optional String label) {
			tab.setText(label);
		}

		@Inject
		public void setCloseable(@Named("closeable") @Optional boolean closeable) {
			tab.setClosable(closeable);
		}

		@Override
		public void setDomElement(MStackElement domElement) {
			dom = domElement;
		}

		@Override
		public MStackElement getDomElement() {
			return dom;
		}

		@Override
		public void setInitCallback(WCallback<WStackItem<Object, Node>, Node> callback) {
			init = callback;
		}

		@Override
		public void setOnCloseCallback(WCallback<WStackItem<Object, Node>, Boolean> callback) {
			tab.setOnCloseRequest(e -> {
				if (callback.call(this)) {
					e.consume();
				}
			});
		}

		@Override
		public Tab getNativeItem() {
			return tab;
		}
	}
}
