/*
 * A tree-table cell that shows a checkbox bound both ways to the row item's selected property, and
 * marks the row with StdBondForwardPart's LEAF or NOT_LEAF pseudo-class. On a leaf row, ticking
 * the box also ticks the parent's value. On a parent row, a click copies the parent's state to
 * every child.
 */
package cms.tmx.bond.views;

import cms.tmx.entity.strategy.StdBondForward;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;

//自定义列 - 勾选框单元格
class StdBondForwardPartCheckBoxCell extends TreeTableCell<StdBondForward, Boolean> {

	final StdBondForwardPart owner;

	StdBondForwardPartCheckBoxCell(StdBondForwardPart part) {
		this.owner = part;
	}

	@Override
	public void updateItem(Boolean item, boolean empty) {
		// Cells are reused across rows, so every branch resets both LEAF and NOT_LEAF
		// pseudo-classes to avoid stale row styling.
		super.updateItem(item, empty);
		if (empty) {
			setText(null);
			setGraphic(null);
			getTreeTableRow().pseudoClassStateChanged(StdBondForwardPart.NOT_LEAF, false);
			getTreeTableRow().pseudoClassStateChanged(StdBondForwardPart.LEAF, false);
		} else {
			setText(null);
			if (getTreeTableRow().getItem() != null) {
				// Each update builds a fresh checkbox, so the listener or action attached below
				// serves only the item this row shows now.
				CheckBox checkBox = new CheckBox();
				// A new checkbox is bound to the row item's selected property on each update.
				checkBox.selectedProperty().bindBidirectional(getTreeTableRow().getItem().selectedProperty());
				getTreeTableRow().pseudoClassStateChanged(StdBondForwardPart.NOT_LEAF, checkBox.disableProperty().get());

				// Captured so the listener and the action below refer to this row's tree item when
				// they run later.
				TreeItem<StdBondForward> treeItem = getTreeTableRow().getTreeItem();
				if (getTreeTableRow().getTreeItem().isLeaf()) {
					getTreeTableRow().pseudoClassStateChanged(StdBondForwardPart.LEAF, true);
					getTreeTableRow().pseudoClassStateChanged(StdBondForwardPart.NOT_LEAF, false);

					// Checking a child also checks its parent; unchecking a child leaves the
					// parent unchanged.
					checkBox.selectedProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
						// 勾选子节点时同时勾选父节点
						if ((Boolean) newValue) {
							// Guards top-level rows, whose parent may be a root that holds no
							// value; in that case nothing is set.
							if (treeItem.getParent() != null && treeItem.getParent().getValue() != null) {
								treeItem.getParent().getValue().setSelected((Boolean) newValue);
							}
						}
					});
				} else {
					// A click on a parent copies the parent's resulting selected state to all its
					// children.
					checkBox.setOnAction(event -> {
						// 全选子
						treeItem.getChildren().forEach(each -> {
							// Each child takes the parent's state after the click, so one click
							// ticks or clears them all. setOnAction fires on a click or fire() and
							// not when a child's listener changes the selected property.
							each.getValue().setSelected(treeItem.getValue().isSelected());
						});
					});
					getTreeTableRow().pseudoClassStateChanged(StdBondForwardPart.NOT_LEAF, true);
					getTreeTableRow().pseudoClassStateChanged(StdBondForwardPart.LEAF, false);
				}
				setGraphic(checkBox);
			} else {
				// A row with no item gets both pseudo-classes cleared, as an empty cell does.
				getTreeTableRow().pseudoClassStateChanged(StdBondForwardPart.NOT_LEAF, false);
				getTreeTableRow().pseudoClassStateChanged(StdBondForwardPart.LEAF, false);
			}
		}
	}
}
