/*
 * Shows a selection box in each row of the rationed-subscription account tree, bound both ways to
 * the row item's selected property. It marks the row with the base part's leaf, non-leaf and
 * selected pseudo-classes. Leaf rows and account rows get separate listeners that call back into
 * the base part, which keeps the two selection levels consistent. The box is disabled while the
 * account distribution model is inactive. Each update first removes the previous binding, because
 * the cell is reused for other items.
 */
package cms.tmx.stock.views.rationed;

import cms.tmx.entity.trade.CcsAccountDistribution;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableRow;

/**
 * 选择单元格
 * 
 *
 */
class InstructionRationedStockBasePartCheckBoxCell extends TreeTableCell<CcsAccountDistribution, Boolean> {
	/**
	 * The base part provides the model, the tree table, the shared expand listener and the
	 * selection callbacks.
	 */
	final InstructionRationedStockBasePart basePart;

	/**
	 * Remembered only to undo the two-way binding on the next update; otherwise the old item would
	 * keep following a box that is no longer shown.
	 */
	private CheckBox boundCheckBox;
	private CcsAccountDistribution boundItem;

	InstructionRationedStockBasePartCheckBoxCell(InstructionRationedStockBasePart part) {
		super();
		basePart = part;
	}

	@Override
	public void updateItem(Boolean item, boolean empty) {
		// Cells are reused, so every branch must reset the row pseudo-classes and graphic left
		// over from the previous item.
		super.updateItem(item, empty);
		if (boundCheckBox != null) {
			// This runs before the empty check, so both branches start with no binding left over.
			boundCheckBox.selectedProperty().unbindBidirectional(boundItem.selectedProperty());
			boundCheckBox = null;
			boundItem = null;
		}
		// The row is captured once so the leaf listener, which fires later, styles this row.
		TreeTableRow<CcsAccountDistribution> row = getTreeTableRow();
		if (empty) {
			setText(null);
			setGraphic(null);
			setText(null);
			getTreeTableRow().pseudoClassStateChanged(InstructionRationedStockBasePart.NOT_LEAF, false);
			getTreeTableRow().pseudoClassStateChanged(InstructionRationedStockBasePart.LEAF, false);
			getTreeTableRow().pseudoClassStateChanged(InstructionRationedStockBasePart.pcMxSelected, false);
		} else {
			// A non-empty cell can still lack a row item during layout; it then gets no graphic.
			if (this.getTreeTableRow().getItem() != null) {
				// A new box on each update means listeners from earlier updates go away with the
				// old box.
				final CheckBox checkBox = new CheckBox();
				checkBox.selectedProperty()
						.bindBidirectional(getTreeTableRow().getItem().selectedProperty());
				boundCheckBox = checkBox;
				boundItem = getTreeTableRow().getItem();
				// The box is disabled whenever the account distribution model is inactive, so
				// selection cannot change then.
				checkBox.setDisable(!basePart.model.getAccDisModel().isActive());
				final TreeItem<CcsAccountDistribution> treeItem = getTreeTableRow().getTreeItem();
				// No tree item means there is nothing to wire, so the cell keeps no graphic.
				if (treeItem == null) {
					return;
				} else if (treeItem.isLeaf()) { // 单笔
					// Selecting a leaf clears its siblings, so at most one child per parent stays
					// selected.
					checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
						// The parent is read when the change happens, from the tree item captured
						// for this update.
						TreeItem<CcsAccountDistribution> parent = treeItem.getParent();
						if (newValue) {
							parent.getChildren().forEach(each -> {
								if (!each.equals(treeItem)) {
									each.getValue().setSelected(false);
								}
							});
						}
						// The base part is told after siblings are cleared, so it sees the group's
						// final selection.
						basePart.doCheckChildrenSelected(treeItem);
						// The highlight shows only while the parent is expanded, so collapsed rows
						// never appear selected.
						row.pseudoClassStateChanged(InstructionRationedStockBasePart.pcMxSelected,
								newValue && parent.isExpanded());
					});

					// The initial highlight comes from the stored selection, gated by expansion
					// like the listener.
					getTreeTableRow().pseudoClassStateChanged(InstructionRationedStockBasePart.pcMxSelected,
							treeItem.getValue().isSelected() && treeItem.getParent().isExpanded());

					// Leaf and non-leaf classes are set as a pair, so a reused row never keeps
					// both.
					getTreeTableRow().pseudoClassStateChanged(InstructionRationedStockBasePart.LEAF, true);
					getTreeTableRow().pseudoClassStateChanged(InstructionRationedStockBasePart.NOT_LEAF, false);
				} else { // 分账户
					checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
						// An account row's highlight follows its own selection only, whatever its
						// expansion.
						getTreeTableRow().pseudoClassStateChanged(InstructionRationedStockBasePart.pcMxSelected, newValue);
						if (newValue) {
							// Selecting an account row lets the base part check its children, then
							// refreshes so the child rows redraw.
							basePart.doCheckParentSelected(treeItem);
							basePart.acctTreeTable.refresh();
						} else {
							// Deselecting an account row also deselects all of its children.
							treeItem.getChildren().forEach(each -> each.getValue().setSelected(false));
						}
					});
					// Expanding or collapsing refreshes the table so the leaf highlight follows
					// the parent's expanded state.
					treeItem.expandedProperty().removeListener(basePart.expandLst);
					// Removing first keeps the shared listener attached only once per tree item
					// across repeated updates.
					treeItem.expandedProperty().addListener(basePart.expandLst);
					// The initial highlight comes from the item's data, so a refreshed table shows
					// the stored selection.
					getTreeTableRow().pseudoClassStateChanged(InstructionRationedStockBasePart.pcMxSelected,
							treeItem.getValue().isSelected());

					// The classes are swapped from the leaf case, so a row reused from a leaf
					// loses its leaf styling.
					getTreeTableRow().pseudoClassStateChanged(InstructionRationedStockBasePart.NOT_LEAF, true);
					getTreeTableRow().pseudoClassStateChanged(InstructionRationedStockBasePart.LEAF, false);
				}
				setGraphic(checkBox);// 设置单元格的图形显示
			}
		}
	}
}
