/*
 * Draws a check box in each row of an account distribution tree, bound both ways to the row item's
 * selected property. It styles the row through the owner's leaf, non-leaf and selected
 * pseudo-classes. Leaf and parent rows get different listeners that call back into the owning
 * part, which keeps the two levels of selection consistent. The box is disabled while the
 * distribution model is inactive, or when the account's new-stock authorisation denies it. Because
 * cells are reused, each update first undoes the binding of the item shown before.
 */
package cms.tmx.stock.views;

import cms.tmx.entity.trade.CcsAccountDistribution;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableRow;

class InstructionNewStockBasePartCheckBoxCell extends TreeTableCell<CcsAccountDistribution, Boolean> {
	/**
	 * The owning part supplies the distribution model, the tree table, the shared expand listener
	 * and the two selection callbacks.
	 */
	final InstructionNewStockBasePart owner;
	/**
	 * The box and item bound by the last update. They are kept so that the binding can be removed
	 * when the cell shows another item; without that, the previous item would stay linked to a
	 * discarded box.
	 */
	private CheckBox boundCheckBox;
	private CcsAccountDistribution boundItem;
	InstructionNewStockBasePartCheckBoxCell(InstructionNewStockBasePart owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void updateItem(Boolean item, boolean empty) {
		super.updateItem(item, empty);
		if (boundCheckBox != null) {
			// This runs before both branches, so an empty cell also drops its old binding.
			boundCheckBox.selectedProperty().unbindBidirectional(boundItem.selectedProperty());
			boundCheckBox = null;
			boundItem = null;
		}

		// The row is captured once so the leaf listener, which runs later, styles this row.
		final TreeTableRow<CcsAccountDistribution> row = getTreeTableRow();

		if (empty) {
			setText(null);
			setGraphic(null);
			setText(null);
			// Clear both leaf states and the selected state so a reused empty row keeps no styling
			// from its previous item.
			getTreeTableRow().pseudoClassStateChanged(InstructionNewStockBasePart.NOT_LEAF, false);
			getTreeTableRow().pseudoClassStateChanged(InstructionNewStockBasePart.LEAF, false);
			getTreeTableRow().pseudoClassStateChanged(InstructionNewStockBasePart.pcMxSelected, false);
		} else {
			// A non-empty cell can still have no row item during layout; no graphic is set then.
			if (getTreeTableRow().getItem() == null) {
				return;
			}
			
			// A new box on every update means the listeners added below go away with the old box
			// and do not pile up.
			final CheckBox checkBox = new CheckBox();
			checkBox.selectedProperty().bindBidirectional(getTreeTableRow().getItem().selectedProperty());
			boundCheckBox = checkBox;
			boundItem = getTreeTableRow().getItem();

			final TreeItem<CcsAccountDistribution> treeItem = getTreeTableRow().getTreeItem();

			// 处理自己信，没有买股票的权限，则disable 
			if (!owner.model.getAccDisModel().isActive()) {
				checkBox.setDisable(true);
			} else {
				// When authorisation data is missing, the box keeps its default enabled state.
				if (treeItem != null && treeItem.getValue() != null && treeItem.getValue().getNewStockAuth() != null) {
					checkBox.setDisable(!treeItem.getValue().getNewStockAuth().isAuth());
				}
			}
			
			// With no tree item, the box stays bound but is never set as the graphic.
			if (treeItem == null) {
				return;
			} 
			
			// Among leaves under one parent, at most one stays selected: checking one clears its
			// siblings.
			if (treeItem.isLeaf()) {
				checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, oldValue, now) -> {
					final TreeItem<CcsAccountDistribution> parent = treeItem.getParent();
					if (now) {
						parent.getChildren().forEach(each -> {	
							if (!each.equals(treeItem)) {
								each.getValue().setSelected(false);
							}
						});	
					}

					// The owner is told after siblings are cleared, so it sees the final selection
					// of the group.
					owner.doCheckChildrenSelected(treeItem);		
					// The highlight shows only while the parent is expanded, so hidden children do
					// not style rows.
					row.pseudoClassStateChanged(InstructionNewStockBasePart.pcMxSelected, now && parent.isExpanded());
				});

				// init the default state on list refreshed
				getTreeTableRow().pseudoClassStateChanged(InstructionNewStockBasePart.pcMxSelected, treeItem.getValue().isSelected() && treeItem.getParent().isExpanded());
				// The leaf and non-leaf classes are always set as a pair, so a reused row never
				// carries both.
				getTreeTableRow().pseudoClassStateChanged(InstructionNewStockBasePart.LEAF, true);
				getTreeTableRow().pseudoClassStateChanged(InstructionNewStockBasePart.NOT_LEAF, false);
			} else {
				// Checking a parent runs the parent-selection check and refreshes the table;
				// unchecking it clears all of its children.
				checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, oldValue, newV) -> {
					// A parent's highlight follows its own selection only, not whether it is
					// expanded.
					getTreeTableRow().pseudoClassStateChanged(InstructionNewStockBasePart.pcMxSelected, newV);
					if (newV) {
						owner.doCheckParentSelected(treeItem);
						owner.acctTreeTable.refresh();	
					} else {	
						treeItem.getChildren().forEach(each -> each.getValue().setSelected(false));
					}
				});
				
				// Expanding or collapsing refreshes the table so child rows recompute the
				// highlight that depends on parent expansion.
				treeItem.expandedProperty().removeListener(owner.expandLst);
				// Removing before adding keeps the shared listener registered only once per tree
				// item, however often the row is updated.
				treeItem.expandedProperty().addListener(owner.expandLst);
				// The initial highlight comes from the item's data, so a refreshed table shows the
				// stored selection.
				getTreeTableRow().pseudoClassStateChanged(InstructionNewStockBasePart.pcMxSelected, treeItem.getValue().isSelected());
				getTreeTableRow().pseudoClassStateChanged(InstructionNewStockBasePart.NOT_LEAF, true);
				getTreeTableRow().pseudoClassStateChanged(InstructionNewStockBasePart.LEAF, false);
			}
			
			// The graphic is set only after all wiring, so every shown box already has its
			// listeners.
			setGraphic(checkBox);
		}
	}
	
}
