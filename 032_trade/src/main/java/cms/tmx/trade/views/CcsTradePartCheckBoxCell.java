/*
 * Renders the selection column of the part's account-distribution tree. Each non-empty update
 * unbinds the previous check box and makes a new one, bound both ways to the row item's selected
 * property. A leaf pushes a selection up to its parent and asks the part to recheck that parent's
 * children. A parent pushes its value down to every child and refreshes the tree. The row
 * pseudo-classes LEAF, NOT_LEAF and pcMxSelected track each state, and the part's shared listeners
 * are attached to each tree item only once.
 */
package cms.tmx.trade.views;

import cms.tmx.entity.trade.CcsAccountDistribution;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;

/**
 * Check-box cell for the distribution tree; it also sets the row's leaf, non-leaf and selected
 * pseudo-classes that drive styling.
 */
class CcsTradePartCheckBoxCell extends TreeTableCell<CcsAccountDistribution, Boolean> {
    /**
     * Gives the cell access to the part's listeners, tree table, disable flag and
     * doCheckChildrenSelected.
     */
    final CcsTradePart part;

    /**
     * The check box and item from the last update, kept so that binding can be undone before the
     * cell shows another item.
     */
    private CheckBox boundCheckBox;
    private CcsAccountDistribution boundItem;

    CcsTradePartCheckBoxCell(CcsTradePart part) {
        this.part = part;
    }

    @Override
    public void updateItem(Boolean item, boolean empty) {
        super.updateItem(item, empty);
        // Without this, a reused cell's old check box would keep its two-way link to the previous
        // item.
        if (boundCheckBox != null) {
            boundCheckBox.selectedProperty().unbindBidirectional(boundItem.selectedProperty());
            boundCheckBox = null;
            boundItem = null;
        }
        // Cells are reused, so an empty cell must clear every pseudo-class it may have set before,
        // or the styling stays on the reused row.
        if (empty) {
            this.setText(null);
            this.setGraphic(null);
            this.setText(null);
            this.getTreeTableRow().pseudoClassStateChanged(CcsTradePart.NOT_LEAF, false);
            this.getTreeTableRow().pseudoClassStateChanged(CcsTradePart.LEAF, false);
            this.getTreeTableRow().pseudoClassStateChanged(CcsTradePart.pcMxSelected, false);
        } else {
            this.setText(null);
            // A row with no item gets neither a check box nor any pseudo-class change in this
            // pass.
            if (this.getTreeTableRow().getItem() != null) {
                // A fresh check box per update means the listeners added below never accumulate on
                // one box.
                CheckBox checkBox = new CheckBox();
                // The check box is bound both ways to the row item's selected property, so
                // checking the box and setting the model stay in step.
                checkBox.selectedProperty().bindBidirectional((Property)this.getTreeTableRow().getItem().selectedProperty());
                boundCheckBox = checkBox;
                boundItem = this.getTreeTableRow().getItem();
                // Read at each update, so the enabled state follows the part whenever rows are
                // redrawn.
                checkBox.setDisable(this.part.getCheckBoxDisable());
                TreeItem<CcsAccountDistribution> treeItem = this.getTreeTableRow().getTreeItem();
                // A row whose item has no tree item gets no graphic at all.
                if (treeItem == null) {
                    return;
                }
                // The listener is removed before it is added again, so a tree item's children
                // hold it once however often the cell updates.
                treeItem.getChildren().removeListener(this.part.lst);
                treeItem.getChildren().addListener(this.part.lst);
                if (treeItem.isLeaf()) {
                    checkBox.selectedProperty().addListener((ChangeListener<Boolean>)(ob, oldV, newV) -> {
                        // Selecting a leaf also selects its parent. The row is only marked
                        // selected while the parent is expanded. Unselecting a leaf leaves the
                        // parent as it is.
                        if (newV && treeItem.getParent() != null && treeItem.getParent().getValue() != null) {
                            treeItem.getParent().getValue().setSelected(newV);
                            this.getTreeTableRow().pseudoClassStateChanged(CcsTradePart.pcMxSelected, newV && treeItem.getParent().isExpanded());
                        } else {
                            this.getTreeTableRow().pseudoClassStateChanged(CcsTradePart.pcMxSelected, false);
                        }
                    });
                    // Runs only on user clicks. setOnAction replaces any earlier handler, so each
                    // box has exactly one.
                    checkBox.setOnAction(event -> this.part.doCheckChildrenSelected(treeItem));
                    // Runs on every update, not only on clicks, so the parent's state is checked
                    // again whenever the leaf is redrawn.
                    this.part.doCheckChildrenSelected(treeItem);
                    // Unlike the listener above, this reads the parent with no null check, so a
                    // leaf shown here must have a parent.
                    this.getTreeTableRow().pseudoClassStateChanged(CcsTradePart.pcMxSelected, treeItem.getValue().isSelected() && treeItem.getParent().isExpanded());
                    this.getTreeTableRow().pseudoClassStateChanged(CcsTradePart.LEAF, true);
                    this.getTreeTableRow().pseudoClassStateChanged(CcsTradePart.NOT_LEAF, false);
                } else {
                    // Unselecting a parent clears its row mark but does not refresh the tree.
                    checkBox.selectedProperty().addListener((ChangeListener<Boolean>)(ob, oldV, newV) -> {
                        this.getTreeTableRow().pseudoClassStateChanged(CcsTradePart.pcMxSelected, newV);
                        if (newV.booleanValue()) {
                            // Refresh so the child rows redraw with the newly selected state.
                            this.part.acctTreeTable.refresh();
                        }
                    });
                    // Expanding or collapsing a parent changes whether its leaves are marked
                    // selected, so every row is redrawn.
                    treeItem.expandedProperty().removeListener(this.part.expandLst);
                    treeItem.expandedProperty().addListener(this.part.expandLst);
                    // A click sets every child to the parent's selected value, which the two-way
                    // binding has already updated.
                    checkBox.setOnAction(event -> treeItem.getChildren().forEach(child -> child.getValue().setSelected(treeItem.getValue().isSelected())));
                    // The initial marks come from the item's current state, because the listener
                    // only reacts to later changes.
                    this.getTreeTableRow().pseudoClassStateChanged(CcsTradePart.pcMxSelected, treeItem.getValue().isSelected());
                    this.getTreeTableRow().pseudoClassStateChanged(CcsTradePart.NOT_LEAF, true);
                    this.getTreeTableRow().pseudoClassStateChanged(CcsTradePart.LEAF, false);
                }
                this.setGraphic(checkBox);
            }
        }
    }
}
