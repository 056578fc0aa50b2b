/*
 * Stand-in for e(fx)clipse's DndTabPaneFactory. The served org.eclipse.fx.ui.controls 2.2.0 has
 * only a one-argument createDndTabPane, and its tab pane skin extends a JavaFX 8 internal class
 * that JavaFX 21 no longer has; this class, on the project's own classpath, takes its place.
 * Written from the project's callers (009_app MStackRenderer, stubs DnDSupport).
 */
package org.eclipse.fx.ui.controls.tabpane;

import java.util.function.Consumer;
import java.util.function.Function;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * Makes tab panes whose tabs can be dragged.
 */
public final class DndTabPaneFactory {

	private DndTabPaneFactory() {
	}

	/** Where a dragged tab would land. */
	public static class FeedbackData {
		public final Tab draggedTab;
		public final Tab targetTab;

		public FeedbackData(Tab draggedTab, Tab targetTab) {
			this.draggedTab = draggedTab;
			this.targetTab = targetTab;
		}
	}

	/** A dragged tab dropped on a tab (or on an empty pane: target null). */
	public static class DroppedData {
		public final Tab draggedTab;
		public final Tab targetTab;

		public DroppedData(Tab draggedTab, Tab targetTab) {
			this.draggedTab = draggedTab;
			this.targetTab = targetTab;
		}
	}

	/** The handlers of a pane's drags. */
	public interface DragSetup {
		void setStartFunction(Function<Tab, Boolean> startFunction);

		void setDragFinishedConsumer(Consumer<Tab> dragFinishedConsumer);

		void setFeedbackConsumer(Consumer<FeedbackData> feedbackConsumer);

		void setDropConsumer(Consumer<DroppedData> dropConsumer);

		void setClipboardDataFunction(Function<Tab, String> clipboardDataFunction);
	}

	/**
	 * A tab pane whose tabs are reordered by dragging (JavaFX's own reordering). Dragging a tab out
	 * to another pane or window is not offered by this stand-in, so the handlers the setup receives
	 * are kept but no drag calls them.
	 */
	public static TabPane createDndTabPane(Consumer<DragSetup> setup, boolean allowDetach) {
		TabPane pane = new TabPane();
		pane.setTabDragPolicy(TabPane.TabDragPolicy.REORDER);
		// Every setter drops its handler and allowDetach is never read, so tabs here only reorder
		// inside the pane; e(fx)clipse's pane calls these handlers during tab drags and, with
		// allowDetach, lets a tab be torn off into its own window.
		setup.accept(new DragSetup() {
			public void setStartFunction(Function<Tab, Boolean> f) {
			}

			public void setDragFinishedConsumer(Consumer<Tab> c) {
			}

			public void setFeedbackConsumer(Consumer<FeedbackData> c) {
			}

			public void setDropConsumer(Consumer<DroppedData> c) {
			}

			public void setClipboardDataFunction(Function<Tab, String> f) {
			}
		});
		return pane;
	}
}
