/*
 * Each updateItem builds a new check box, binds it both ways to the row item's selected flag, and
 * unbinds it on the next update. Leaf rows push a selection up to their parent and call
 * part.doCheckChildrenSelected. Parent rows copy their state to all children on a click. Selecting
 * a parent refreshes part.acctTreeTable, so leaf highlights, which also depend on the parent being
 * expanded, are recomputed.
 */
package cms.tmx.instructions.viewers.fix;

import cms.tmx.entity.trade.CcsAccountDistribution;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;

/**
 * Checkbox cell for the account distribution tree; it keeps the row's checkbox and pseudo-classes
 * in step with the item's selection.
 */
class FixTradeBasePartCheckBoxCell extends TreeTableCell<CcsAccountDistribution, Boolean> {

	final FixTradeBasePart part;

	/**
	 * These hold the last bound box and item so the next update can unbind them; both are null
	 * when nothing is bound.
	 */
	private CheckBox boundCheckBox;
	private CcsAccountDistribution boundItem;

	FixTradeBasePartCheckBoxCell(FixTradeBasePart part) {
		this.part = part;
	}

	@Override
	public void updateItem(Boolean item, boolean empty) {
		// Cells are reused, so an empty cell must clear every pseudo-class it may have set before.
		super.updateItem(item, empty);
		// Without this, the discarded box stays bound to the old item, and its listeners keep
		// changing this row's pseudo-classes.
		if (boundCheckBox != null) {
			boundCheckBox.selectedProperty().unbindBidirectional(boundItem.selectedProperty());
			boundCheckBox = null;
			boundItem = null;
		}
		if (empty) {
			setText(null);
			setGraphic(null);
			setText(null);
			getTreeTableRow().pseudoClassStateChanged(FixTradeBasePart.NOT_LEAF, false);
			getTreeTableRow().pseudoClassStateChanged(FixTradeBasePart.LEAF, false);
			getTreeTableRow().pseudoClassStateChanged(FixTradeBasePart.pcMxSelected, false);
		} else {
			setText(null);

			// 勾选状态与样式
			if (this.getTreeTableRow().getItem() != null) {
				CheckBox checkBox = new CheckBox();
				// The binding goes both ways, so a click updates the item and a model change
				// updates the box.
				checkBox.selectedProperty()
						.bindBidirectional(getTreeTableRow().getItem().selectedProperty());
				// These are stored before the early return below, so a box that is bound but never
				// shown is still unbound later.
				boundCheckBox = checkBox;
				boundItem = getTreeTableRow().getItem();
				checkBox.setDisable(!part.ccsModel.getAccDisModel().isActive());
				TreeItem<CcsAccountDistribution> treeItem = getTreeTableRow().getTreeItem();
				if (treeItem == null) {
					// Returning here skips setGraphic, so the cell keeps its previous graphic.
					return;
				}
				// The part's listener is removed and added again each time the cell is updated.
				treeItem.getChildren().removeListener(part.lst);
				treeItem.getChildren().addListener(part.lst);

				if (treeItem.isLeaf()) {
					// This listener is attached only to the new box, so it goes away together with
					// the box on the next update.
					checkBox.selectedProperty().addListener((ob, old, newV) -> {
						// Checking a leaf also checks its parent; unchecking never clears the
						// parent.
						if (newV && treeItem.getParent() != null && treeItem.getParent().getValue() != null) {
							treeItem.getParent().getValue().setSelected(newV);
							getTreeTableRow().pseudoClassStateChanged(FixTradeBasePart.pcMxSelected, newV && treeItem.getParent().isExpanded());
						} else {
							getTreeTableRow().pseudoClassStateChanged(FixTradeBasePart.pcMxSelected, false);
						}
					});
					checkBox.setOnAction(event -> {
						part.doCheckChildrenSelected(treeItem);
					});
					// This runs on every update as well as on each click.
					part.doCheckChildrenSelected(treeItem);
					// The leaf row is highlighted only while its parent is expanded.
					getTreeTableRow().pseudoClassStateChanged(FixTradeBasePart.pcMxSelected, treeItem.getValue().isSelected() && treeItem.getParent().isExpanded());
					getTreeTableRow().pseudoClassStateChanged(FixTradeBasePart.LEAF, true);
					getTreeTableRow().pseudoClassStateChanged(FixTradeBasePart.NOT_LEAF, false);
				} else {
					checkBox.selectedProperty().addListener((ob, old, newV) -> {
						getTreeTableRow().pseudoClassStateChanged(FixTradeBasePart.pcMxSelected, newV);
						if (newV) {
							part.acctTreeTable.refresh();
						}
					});
					// Expanding or collapsing calls refresh so leaf rows work out their
					// highlight again.
					treeItem.expandedProperty().removeListener(part.expandLst);
					treeItem.expandedProperty().addListener(part.expandLst);
					// The action fires after the box toggles, so through the binding treeItem
					// already holds the new state. For example, clicking an unchecked parent with
					// three checked children leaves all four checked.
					checkBox.setOnAction(event -> {
						treeItem.getChildren().forEach(e -> {
							// A click on a parent copies its state to every child.
							e.getValue().setSelected(treeItem.getValue().isSelected());
						});
					});
					getTreeTableRow().pseudoClassStateChanged(FixTradeBasePart.pcMxSelected, treeItem.getValue().isSelected());
					getTreeTableRow().pseudoClassStateChanged(FixTradeBasePart.NOT_LEAF, true);
					getTreeTableRow().pseudoClassStateChanged(FixTradeBasePart.LEAF, false);
				}
				setGraphic(checkBox);
			}
		}
	}
}
