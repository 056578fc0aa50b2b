/*
 * Renders a check box in each row of the account tree table, bound both ways to the row item's
 * selected property. Each updateItem call first undoes the previous binding held in boundCheckBox
 * and boundItem, then binds a new box and attaches listeners that depend on whether the row is a
 * leaf. A leaf's selection marks its parent and asks the part to recheck the children. A click on
 * a parent row copies its state to every child. The part supplies the shared listeners, the table
 * and the recheck, which all cells of that part use.
 */
package cms.tmx.neeq.view;

import cms.tmx.entity.trade.CcsAccountDistribution;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;

/**
 * Check-box cell for the account tree table that keeps the row pseudo-classes LEAF, NOT_LEAF and
 * pcMxSelected in step with the item's selection.
 */
class NeeqTradeBasePartCheckBoxCell extends TreeTableCell<CcsAccountDistribution, Boolean> {

	/**
	 * Owner of the shared listeners lst and expandLst, the table acctTreeTable and
	 * doCheckChildrenSelected, which every cell of that part reuses.
	 */
	final NeeqTradeBasePart part;

	/**
	 * The box bound in the last update, kept so that the next update can unbind it; it is set and
	 * cleared together with boundItem.
	 */
	private CheckBox boundCheckBox;
	private CcsAccountDistribution boundItem;

	/**
	 * <h1> 构造方法 </h1>
	 * @param part
	 */
	NeeqTradeBasePartCheckBoxCell(NeeqTradeBasePart part) {
		this.part = part;
	}

	/**
	 * <h1> 更新Cell </h1>
	 * @param item
	 * @param empty
	 */
	@Override
	public void updateItem(Boolean item, boolean empty) {
		super.updateItem(item, empty);
		// Cells are recycled for other rows, so the old box must be released first; otherwise it
		// would keep driving the previous item's selected property.
		if (boundCheckBox != null) {
			boundCheckBox.selectedProperty().unbindBidirectional(boundItem.selectedProperty());
			boundCheckBox = null;
			boundItem = null;
		}
		// Empty cells are reused, so all three pseudo-classes are reset here, or a recycled row
		// would keep old styling.
		if (empty) {
			this.setText(null);
			this.setGraphic(null);
			this.setText(null);
			getTreeTableRow().pseudoClassStateChanged(NeeqTradeBasePart.NOT_LEAF, false);
			getTreeTableRow().pseudoClassStateChanged(NeeqTradeBasePart.LEAF, false);
			getTreeTableRow().pseudoClassStateChanged(NeeqTradeBasePart.pcMxSelected, false);
		} else {
			this.setText(null);
			if (null != getTreeTableRow().getItem()) {
				CheckBox checkBox = new CheckBox();
				// Bidirectional binding: ticking the box changes the item's selected property and
				// the reverse.
				checkBox.selectedProperty().bindBidirectional(getTreeTableRow().getItem().selectedProperty());
				boundCheckBox = checkBox;
				boundItem = getTreeTableRow().getItem();
				TreeItem<CcsAccountDistribution> treeItem = this.getTreeTableRow().getTreeItem();
				// This return comes before setGraphic, so such a row shows no box, while the
				// recorded binding is still undone by the next update.
				if (treeItem == null) { return; }
				// Removes the part's listener before registering it, so the list holds it once
				// however often cells are refreshed.
				treeItem.getChildren().removeListener(this.part.lst);
				treeItem.getChildren().addListener(this.part.lst);
				// Leaf rows push a selection up to the parent; parent rows push a click down to
				// all children.
				if (treeItem.isLeaf()) {
					// 叶子
					checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> {
						// 选中时，改变父节点
						if (newV && treeItem.getParent() != null && treeItem.getParent().getValue() != null) {
							treeItem.getParent().getValue().setSelected(newV);
							// Highlight needs both the leaf selected and its parent expanded, so
							// children of a collapsed parent are not highlighted.
							getTreeTableRow().pseudoClassStateChanged(NeeqTradeBasePart.pcMxSelected, newV && treeItem.getParent().isExpanded());
						} else {
							getTreeTableRow().pseudoClassStateChanged(NeeqTradeBasePart.pcMxSelected, false);
						}
					});
					// Recheck runs on user toggles only, not on programmatic selection changes.
					checkBox.setOnAction(event -> this.part.doCheckChildrenSelected(treeItem));
	
					// Runs the part's check once at render time, so the state is right before any
					// click.
					this.part.doCheckChildrenSelected(treeItem);
					// Example: a selected leaf under a collapsed parent gets false here and shows
					// no highlight.
					getTreeTableRow().pseudoClassStateChanged(NeeqTradeBasePart.pcMxSelected,
							treeItem.getValue().isSelected() && treeItem.getParent().isExpanded());
					getTreeTableRow().pseudoClassStateChanged(NeeqTradeBasePart.LEAF, true);
					getTreeTableRow().pseudoClassStateChanged(NeeqTradeBasePart.NOT_LEAF, false);
				} else {
					// 非叶子
					checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> {
						getTreeTableRow().pseudoClassStateChanged(NeeqTradeBasePart.pcMxSelected, newV);
						if (newV) {
							// Refreshing the table redraws the children so their highlight follows
							// the parent's selected and expanded state.
							this.part.acctTreeTable.refresh();
						}
					});
					// Remove-then-add keeps a single copy of the expand listener per tree item, as
					// is done for lst.
					treeItem.expandedProperty().removeListener(this.part.expandLst);
					treeItem.expandedProperty().addListener(this.part.expandLst);
					// CheckBox toggles selected before firing its action, so isSelected already
					// holds the new state that is copied to each child.
					checkBox.setOnAction(
							event -> treeItem.getChildren().forEach(each -> each.getValue().setSelected(treeItem.getValue().isSelected())));
					getTreeTableRow().pseudoClassStateChanged(NeeqTradeBasePart.pcMxSelected,
							treeItem.getValue().isSelected());
					getTreeTableRow().pseudoClassStateChanged(NeeqTradeBasePart.NOT_LEAF, true);
					getTreeTableRow().pseudoClassStateChanged(NeeqTradeBasePart.LEAF, false);
				}
				// The graphic is set only once the binding and listeners are in place.
				this.setGraphic(checkBox);
			}
		}
	}
}
