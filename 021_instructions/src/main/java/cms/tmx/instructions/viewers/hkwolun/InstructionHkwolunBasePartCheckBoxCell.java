/*
 * Renders the check box column of an account distribution tree table. Each non-empty row gets a
 * fresh CheckBox bound two-way to its item's selected property, and the row is tagged with the
 * LEAF, NOT_LEAF and pcMxSelected pseudo classes of InstructionHkwolunBasePart. Every updateItem
 * first unbinds the box of the previous update, so a reused cell never writes into an item it no
 * longer shows. A leaf pushes its selection up to its parent and calls
 * basePart.doCheckChildrenSelected; a group copies its flag to its direct children and refreshes
 * basePart.acctTreeTable.
 */
package cms.tmx.instructions.viewers.hkwolun;

import cms.tmx.entity.trade.CcsAccountDistribution;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;

/**
 * Check box cell of the account distribution tree; keeps parent and child selections in sync
 * and marks leaf / non-leaf / selected rows with pseudo classes.
 */
class InstructionHkwolunBasePartCheckBoxCell extends TreeTableCell<CcsAccountDistribution, Boolean> {

    /**
     * The owning part supplies the shared listeners (lst, expandLst), the model that decides
     * whether boxes are enabled, and the table to refresh.
     */
    final InstructionHkwolunBasePart basePart;

    /**
     * The check box and item bound at the last update, kept so that exact binding can be undone
     * before the cell shows another row; both are null while nothing is bound.
     */
    private CheckBox boundCheckBox;
    private CcsAccountDistribution boundItem;

    InstructionHkwolunBasePartCheckBoxCell(InstructionHkwolunBasePart part) {
        this.basePart = part;
    }

    @Override
    public void updateItem(Boolean item, boolean empty) {
        super.updateItem(item, empty);
        // Undo the previous binding before anything else: otherwise the old check box would keep
        // mirroring the old item, and its listeners would still restyle this row.
        if (boundCheckBox != null) {
            boundCheckBox.selectedProperty().unbindBidirectional(boundItem.selectedProperty());
            boundCheckBox = null;
            boundItem = null;
        }
        if (empty) {
            setText(null);
            setGraphic(null);
            setText(null);
            getTreeTableRow().pseudoClassStateChanged(InstructionHkwolunBasePart.NOT_LEAF, false);
            getTreeTableRow().pseudoClassStateChanged(InstructionHkwolunBasePart.LEAF, false);
            getTreeTableRow().pseudoClassStateChanged(InstructionHkwolunBasePart.pcMxSelected, false);
        } else {
            setText(null);
            if (getTreeTableRow().getItem() != null) {
                CheckBox checkBox = new CheckBox();
                // Two-way binding keeps the row's selected flag and the check box in step; a fresh
                // check box is made each time, and the previous one is unbound at the next update.
                checkBox.selectedProperty().bindBidirectional(getTreeTableRow().getItem().selectedProperty());
                boundCheckBox = checkBox;
                boundItem = getTreeTableRow().getItem();
                // Selection is editable only while the account distribution model is active.
                checkBox.setDisable(!basePart.ccsModel.getAccDisModel().isActive());

                TreeItem<CcsAccountDistribution> treeItem = getTreeTableRow().getTreeItem();
                if (treeItem == null) {
                    return;
                }

                // Listens to child changes so the table can react when accounts are added to or
                // removed from this node.
                treeItem.getChildren().removeListener(basePart.lst);
                // Added right after removing the same listener instance, so each tree item keeps
                // exactly one registration although updateItem runs for it many times.
                treeItem.getChildren().addListener(basePart.lst);

                if (treeItem.isLeaf()) {
                    // The listener is added after the binding, so the value copied in at bind time
                    // does not fire it; only later changes do. Example: checking a leaf under a
                    // collapsed parent selects the parent but sets the highlight to true && false,
                    // which is false.
                    checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
                        // Selecting a leaf also selects its parent; clearing a leaf leaves the
                        // parent selected and only drops the row highlight.
                        if (newValue && treeItem.getParent() != null && treeItem.getParent().getValue() != null) {
                            treeItem.getParent().getValue().setSelected(newValue);
                            // The highlight shows only while the parent is expanded, so collapsed
                            // groups show no highlighted children.
                            getTreeTableRow().pseudoClassStateChanged(InstructionHkwolunBasePart.pcMxSelected, newValue && treeItem.getParent().isExpanded());
                        } else {
                            getTreeTableRow().pseudoClassStateChanged(InstructionHkwolunBasePart.pcMxSelected, false);
                        }
                    });
                    // A CheckBox action event comes only from the box being fired by the user, not
                    // from setSelected calls, so this runs on clicks alone.
                    checkBox.setOnAction(event -> basePart.doCheckChildrenSelected(treeItem));
                    // Runs once on render so the parent state matches the children before any
                    // click.
                    basePart.doCheckChildrenSelected(treeItem);
                    // Assumes a leaf always has a parent here; a root leaf would fail on
                    // getParent().
                    getTreeTableRow().pseudoClassStateChanged(InstructionHkwolunBasePart.pcMxSelected, treeItem.getValue().isSelected() && treeItem.getParent().isExpanded());
                    getTreeTableRow().pseudoClassStateChanged(InstructionHkwolunBasePart.LEAF, true);
                    getTreeTableRow().pseudoClassStateChanged(InstructionHkwolunBasePart.NOT_LEAF, false);
                } else {
                    // For a group the highlight follows its new flag directly, with no expansion
                    // check.
                    checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
                        getTreeTableRow().pseudoClassStateChanged(InstructionHkwolunBasePart.pcMxSelected, newValue);
                        // Refreshing the table redraws the child rows so their highlight follows
                        // the new group state.
                        if (newValue)
                            basePart.acctTreeTable.refresh();
                    });
                    // The same remove-then-add as for the children list, keeping one expansion
                    // listener per tree item.
                    treeItem.expandedProperty().removeListener(basePart.expandLst);
                    treeItem.expandedProperty().addListener(basePart.expandLst);
                    // Clicking a group copies its own selected flag to every direct child; deeper
                    // levels are not touched.
                    checkBox.setOnAction(event -> treeItem.getChildren().forEach(each -> each.getValue().setSelected(treeItem.getValue().isSelected())));
                    getTreeTableRow().pseudoClassStateChanged(InstructionHkwolunBasePart.pcMxSelected, treeItem.getValue().isSelected());
                    getTreeTableRow().pseudoClassStateChanged(InstructionHkwolunBasePart.NOT_LEAF, true);
                    getTreeTableRow().pseudoClassStateChanged(InstructionHkwolunBasePart.LEAF, false);
                }

                // The graphic is set only once all listeners are in place; a missing tree item
                // returns earlier, and the cell then shows no box.
                setGraphic(checkBox);
            }
        }
    }

}
