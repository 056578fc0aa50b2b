/*
 * Each updateItem creates a new check box, binds it both ways to the row item's selected property,
 * and unbinds it at the start of the next update. It then wires the box according to whether the
 * tree item is a leaf or a parent, and sets LEAF, NOT_LEAF and pcMxSelected on the row. The cell
 * shares basePart.model, basePart.lst, basePart.expandLst and basePart.acctTreeTable with the rest
 * of the part. Parent selections and expand changes refresh the whole table so every leaf row
 * re-reads its parent's state.
 */
package cms.tmx.instructions.viewers.hk;

import cms.tmx.entity.trade.CcsAccountDistribution;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;

/**
 * Checkbox cell for the account distribution tree. Selecting a leaf also selects its parent, and
 * clicking a parent copies its state to all of its children.
 */
class InstructionHkBasePartCheckBoxCell extends TreeTableCell<CcsAccountDistribution, Boolean> {

    final InstructionHkBasePart basePart;

    /**
     * These are the box and item of the current binding, kept so the next updateItem can unbind
     * them; both are null when nothing is bound.
     */
    private CheckBox boundCheckBox;
    private CcsAccountDistribution boundItem;

    InstructionHkBasePartCheckBoxCell(InstructionHkBasePart part) {
        basePart = part;
    }

    @Override
    public void updateItem(Boolean item, boolean empty) {
        super.updateItem(item, empty);
        // This unbind must come first: otherwise the old box stays bound to its previous item, and
        // its listeners would still set pseudo-classes on this reused row.
        if (boundCheckBox != null) {
            boundCheckBox.selectedProperty().unbindBidirectional(boundItem.selectedProperty());
            boundCheckBox = null;
            boundItem = null;
        }
        if (empty) {
            setText(null);
            setGraphic(null);
            setText(null);
            // Row pseudo-classes are reset for empty cells, because rows are reused by other
            // items.
            getTreeTableRow().pseudoClassStateChanged(InstructionHkBasePart.NOT_LEAF, false);
            getTreeTableRow().pseudoClassStateChanged(InstructionHkBasePart.LEAF, false);
            getTreeTableRow().pseudoClassStateChanged(InstructionHkBasePart.pcMxSelected, false);
        } else {
            setText(null);
            // A non-empty cell whose row has no item gets no new graphic and keeps its earlier
            // pseudo-classes.
            if (getTreeTableRow().getItem() != null) {
                CheckBox checkBox = new CheckBox();
                checkBox.selectedProperty().bindBidirectional(getTreeTableRow().getItem().selectedProperty());
                // These are recorded before the early return below, so even a box that is never
                // shown is unbound on the next update.
                boundCheckBox = checkBox;
                boundItem = getTreeTableRow().getItem();
                // Checkboxes are locked while the account model is inactive.
                checkBox.setDisable(!basePart.model.getAccDisModel().isActive());

                TreeItem<CcsAccountDistribution> treeItem = getTreeTableRow().getTreeItem();
                // Returning here skips setGraphic, so the cell keeps whatever graphic it had
                // before.
                if (treeItem == null) {
                    return;
                }

                // The listener is removed before it is added, so it is registered once on one
                // tree item however often the cell updates.
                treeItem.getChildren().removeListener(basePart.lst);
                treeItem.getChildren().addListener(basePart.lst);

                if (treeItem.isLeaf()) {
                    // The listener belongs to this new box only and is discarded with it when the
                    // cell updates again.
                    checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
                        // Only selecting a leaf selects its parent; unselecting a leaf leaves the
                        // parent selected.
                        if (newValue && treeItem.getParent() != null && treeItem.getParent().getValue() != null) {
                            treeItem.getParent().getValue().setSelected(newValue);
                            getTreeTableRow().pseudoClassStateChanged(InstructionHkBasePart.pcMxSelected, newValue && treeItem.getParent().isExpanded());
                        } else {
                            getTreeTableRow().pseudoClassStateChanged(InstructionHkBasePart.pcMxSelected, false);
                        }
                    });
                    checkBox.setOnAction(event -> basePart.doCheckChildrenSelected(treeItem));
                    // This also runs on every update, not only on user clicks.
                    basePart.doCheckChildrenSelected(treeItem);

                    // Leaf highlighting requires the parent to be expanded. The parent is assumed
                    // to be non-null here.
                    getTreeTableRow().pseudoClassStateChanged(InstructionHkBasePart.pcMxSelected, treeItem.getValue().isSelected() && treeItem.getParent().isExpanded());
                    getTreeTableRow().pseudoClassStateChanged(InstructionHkBasePart.LEAF, true);
                    getTreeTableRow().pseudoClassStateChanged(InstructionHkBasePart.NOT_LEAF, false);
                } else {
                    // Selecting a parent refreshes the table so its leaf rows recompute their
                    // highlight; unselecting only clears this row's highlight.
                    checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
                        getTreeTableRow().pseudoClassStateChanged(InstructionHkBasePart.pcMxSelected, newValue);
                        if (newValue) {
                            basePart.acctTreeTable.refresh();
                        }
                    });
                    // Expanding or collapsing a node refreshes the table, so the leaf highlights
                    // are recomputed.
                    treeItem.expandedProperty().removeListener(basePart.expandLst);
                    treeItem.expandedProperty().addListener(basePart.expandLst);

                    // The action fires after the box toggles, so through the binding treeItem
                    // already holds the new value. For example, unchecking a checked parent with
                    // two checked children leaves all three unchecked.
                    checkBox.setOnAction(event -> {
                        treeItem.getChildren().forEach(each -> each.getValue().setSelected(treeItem.getValue().isSelected()));
                    });
                    getTreeTableRow().pseudoClassStateChanged(InstructionHkBasePart.pcMxSelected, treeItem.getValue().isSelected());
                    getTreeTableRow().pseudoClassStateChanged(InstructionHkBasePart.NOT_LEAF, true);
                    getTreeTableRow().pseudoClassStateChanged(InstructionHkBasePart.LEAF, false);
                }
                // The graphic is set last, so it is shown only after all listeners and
                // pseudo-classes are in place.
                setGraphic(checkBox);
            }
        }
    }
}
