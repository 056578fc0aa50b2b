/*
 * Each updateItem builds a new check box and binds it both ways to the row item's selected
 * property, then unbinds it on the next update. Leaf rows push a selection up to their parent and
 * call panel.doCheckChildrenSelected. Parent rows push their state down to the children on a
 * click. Leaf highlights depend on the parent's expanded state, so expand changes and parent
 * selections refresh panel.acctTreeTable to redraw every row.
 */
package cms.tmx.instructions.viewers.abroad;

import cms.tmx.entity.trade.CcsAccountDistribution;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;

/**
 * Tree-table cell that shows a check box bound to the row's selected flag and marks the row with
 * LEAF, NOT_LEAF and pcMxSelected pseudo-classes.
 */
class InstAbroadFutBasePartCheckBoxCell extends TreeTableCell<CcsAccountDistribution, Boolean> {

	/**
	 * There is one listener instance per cell, so the same object can later be removed from a tree
	 * item's expanded property.
	 */
	InstAbroadFutBasePartCheckBoxCell(InstAbroadFutBasePart panel) {
		this.panel = panel;
		expandedListener = (ob, old, newV) -> panel.acctTreeTable.refresh();
	}

	@Override
	public void updateItem(Boolean item, boolean empty) {
		super.updateItem(item, empty);
		// Without this unbind, the discarded box stays bound to the previous item, and its
		// listeners keep setting pseudo-classes on this row whenever that item's selection
		// changes.
		if (boundCheckBox != null) {
			boundCheckBox.selectedProperty().unbindBidirectional(boundItem.selectedProperty());
			boundCheckBox = null;
			boundItem = null;
		}

		// Cells are reused, so an empty cell must clear the row's pseudo-classes or a stale
		// highlight stays on the reused row.
		if (empty) {
			setText(null);
			setGraphic(null);
			setText(null);
			getTreeTableRow().pseudoClassStateChanged(InstAbroadFutBasePart.NOT_LEAF, false);
			getTreeTableRow().pseudoClassStateChanged(InstAbroadFutBasePart.LEAF, false);
			getTreeTableRow().pseudoClassStateChanged(InstAbroadFutBasePart.pcMxSelected, false);
		} else {
			setText(null);

			// A non-empty cell whose row has no item gets no new graphic, and its pseudo-classes
			// stay as they were.
			if (getTreeTableRow().getItem() != null) {
				CheckBox checkBox = new CheckBox();

				checkBox.selectedProperty()
						.bindBidirectional(getTreeTableRow().getItem().selectedProperty());
				// These are stored before the early return below, so a box that is bound but never
				// shown is still unbound on the next update.
				boundCheckBox = checkBox;
				boundItem = getTreeTableRow().getItem();
				// The check box is editable only while the account distribution model is active.
				checkBox.setDisable(!panel.model.getAccDisModel().isActive());

				final TreeItem<CcsAccountDistribution> treeItem = getTreeTableRow().getTreeItem();
				// Returns before setGraphic, so the cell keeps whatever graphic it had before.
				if (treeItem == null)
					return;

				// panel.lst is removed before it is added, so it is registered once on these
				// children however often the cell updates.
				treeItem.getChildren().removeListener(panel.lst);
				treeItem.getChildren().addListener(panel.lst);
				if (treeItem.isLeaf()) {
					// This is a raw ChangeListener, hence the Boolean casts. It lives on this new
					// box only and is dropped along with it.
					checkBox.selectedProperty().addListener((ChangeListener) (ob, old, newV) -> {
						// Selecting a leaf also selects its parent; unselecting never clears the
						// parent.
						if ((Boolean) newV && treeItem.getParent() != null && treeItem.getParent().getValue() != null) {
							treeItem.getParent().getValue().setSelected((Boolean) newV);
							getTreeTableRow().pseudoClassStateChanged(InstAbroadFutBasePart.pcMxSelected,
									((Boolean) newV) && treeItem.getParent().isExpanded());
						}else {
							getTreeTableRow().pseudoClassStateChanged(InstAbroadFutBasePart.pcMxSelected, false);
						}
					});
					checkBox.setOnAction(event -> panel.doCheckChildrenSelected(treeItem));

					// This runs on every update as well as on each click, so its effect is
					// reapplied whenever the row is redrawn.
					panel.doCheckChildrenSelected(treeItem);
					// A leaf is highlighted only when it is selected and its parent is expanded;
					// this assumes the leaf has a parent.
					getTreeTableRow().pseudoClassStateChanged(InstAbroadFutBasePart.pcMxSelected,
							treeItem.getValue().isSelected()
									&& treeItem.getParent().isExpanded());
					getTreeTableRow().pseudoClassStateChanged(InstAbroadFutBasePart.LEAF, true);
					getTreeTableRow().pseudoClassStateChanged(InstAbroadFutBasePart.NOT_LEAF, false);
				} else {
					checkBox.selectedProperty().addListener((ChangeListener) (ob, old, newV) -> {
						getTreeTableRow().pseudoClassStateChanged(InstAbroadFutBasePart.pcMxSelected, (Boolean) newV);
						if ((Boolean) newV)
							panel.acctTreeTable.refresh();
					});
					// Expanding or collapsing refreshes the table so leaf highlights follow the
					// parent's expanded state.
					if (expandedItem != treeItem) {
						// The cell holds at most one expanded registration; moving to a different
						// parent first removes the listener from the old one.
						if (expandedItem != null)
							expandedItem.expandedProperty().removeListener(expandedListener);
						expandedItem = treeItem;
						treeItem.expandedProperty().addListener(expandedListener);
					}
					// Clicking a parent copies its selected state to every child.
					checkBox.setOnAction(event -> treeItem.getChildren().forEach(
							each -> each.getValue().setSelected(treeItem
									.getValue().isSelected())));

					// The click action above runs after the box has toggled, so through the
					// binding the parent already holds the new state. For example, clicking an
					// unchecked parent with two checked children leaves all three checked.
					getTreeTableRow().pseudoClassStateChanged(InstAbroadFutBasePart.pcMxSelected,
							treeItem.getValue().isSelected());
					getTreeTableRow().pseudoClassStateChanged(InstAbroadFutBasePart.NOT_LEAF, true);
					getTreeTableRow().pseudoClassStateChanged(InstAbroadFutBasePart.LEAF, false);
				}
				setGraphic(checkBox);
			}
		}
	}

	final InstAbroadFutBasePart panel;

	private final ChangeListener<Boolean> expandedListener;

	/**
	 * This is the parent whose expanded property currently holds expandedListener; it stays null
	 * until the cell first shows a parent.
	 */
	private TreeItem<CcsAccountDistribution> expandedItem;

	/**
	 * The box and item from the last binding are kept so the next update can unbind them; both are
	 * null when nothing is bound.
	 */
	private CheckBox boundCheckBox;

	private CcsAccountDistribution boundItem;
}
