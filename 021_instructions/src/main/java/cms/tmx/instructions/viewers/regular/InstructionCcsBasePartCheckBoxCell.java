/*
 * Shows an editable check box in each row of the account distribution tree table, bound two-way to
 * the row item's selected flag, and tags the row with InstructionCcsBasePart's LEAF, NOT_LEAF and
 * pcMxSelected pseudo classes. Each update unbinds the box of the previous update, builds a new
 * one and registers owner's shared listeners once per tree item. Leaf and group rows are wired
 * apart: leaves report to owner.doCheckChildrenSelected on render and on click. Groups copy their
 * flag to their direct children and refresh owner.acctTreeTable when checked.
 */
package cms.tmx.instructions.viewers.regular;

import cms.tmx.entity.trade.CcsAccountDistribution;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;

/**
 * 选择框单元格
 */
class InstructionCcsBasePartCheckBoxCell extends TreeTableCell<CcsAccountDistribution, Boolean> {
  /**
   * Supplies the model that gates edits, the shared lst and expandLst listeners and the tree table
   * to refresh.
   */
  final InstructionCcsBasePart owner;

  /**
   * Remembered so the next updateItem can unbind exactly this pair; null while no box is bound.
   */
  private CheckBox boundCheckBox;
  private CcsAccountDistribution boundItem;

  InstructionCcsBasePartCheckBoxCell(InstructionCcsBasePart owner) {
    this.owner = owner;
  }

  @Override
  public void updateItem(Boolean items, boolean empty) {
    super.updateItem(items, empty);
    // Unbinding comes first because cells are reused: a still-bound old box would go on writing
    // the old item's flag.
    if (boundCheckBox != null) {
      boundCheckBox.selectedProperty().unbindBidirectional(boundItem.selectedProperty());
      boundCheckBox = null;
      boundItem = null;
    }
    // Cells are reused, so an empty cell must clear all three row pseudo-classes or a reused row
    // keeps the previous item's styling.
    if (empty) {
      setText(null);
      setGraphic(null);
      setText(null);
      getTreeTableRow().pseudoClassStateChanged(InstructionCcsBasePart.NOT_LEAF, false);
      getTreeTableRow().pseudoClassStateChanged(InstructionCcsBasePart.LEAF, false);
      getTreeTableRow().pseudoClassStateChanged(InstructionCcsBasePart.pcMxSelected, false);
    } else {
      this.setText(null);
      if (getTreeTableRow().getItem() != null) {
        CheckBox checkBox = new CheckBox();
        // The binding is two-way, so toggling the box writes the item's selected flag and a
        // programmatic change to the item redraws the box.
        checkBox.selectedProperty().bindBidirectional(getTreeTableRow().getItem().selectedProperty());
        boundCheckBox = checkBox;
        boundItem = getTreeTableRow().getItem();
        // The box is enabled only while the distribution model is active.
        checkBox.setDisable(!owner.ccsModel.getAccDisModel().isActive());
        TreeItem<CcsAccountDistribution> treeItem = getTreeTableRow().getTreeItem();
        // With no tree item there is no leaf or parent information, so the cell is left without a
        // graphic.
        if (treeItem == null)
          return;
        // Removing the same listener instance before adding it leaves one registration, however
        // often the row is redrawn.
        treeItem.getChildren().removeListener(owner.lst);
        treeItem.getChildren().addListener(owner.lst);
        if (treeItem.isLeaf()) {
          // Added after the binding, so only later changes reach it. Example: ticking a leaf whose
          // parent is collapsed still selects the parent, yet the row highlight is false because
          // isExpanded() is false.
          checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> {
	          // Checking a leaf also checks its parent; the row is highlighted only while that
	          // parent is expanded. Unchecking never clears the parent.
	          if (newV == true && treeItem.getParent() != null && treeItem.getParent().getValue() != null) {
	            treeItem.getParent().getValue().setSelected(newV);
	            getTreeTableRow().pseudoClassStateChanged(InstructionCcsBasePart.pcMxSelected, newV && treeItem.getParent().isExpanded());
	          } else
	            getTreeTableRow().pseudoClassStateChanged(InstructionCcsBasePart.pcMxSelected, false);
          });
          // The action event fires on user clicks only, so selection changes made in code
          // elsewhere do not run this check.
          checkBox.setOnAction((event) -> {
            owner.doCheckChildrenSelected(treeItem);
          });
          // Run once on every render so the parent state matches the children before any click.
          owner.doCheckChildrenSelected(treeItem);
          // This assumes a leaf always has a parent; a leaf without a parent would throw here.
          getTreeTableRow().pseudoClassStateChanged(InstructionCcsBasePart.pcMxSelected, treeItem.getValue().isSelected() && treeItem.getParent().isExpanded());
          getTreeTableRow().pseudoClassStateChanged(InstructionCcsBasePart.LEAF, true);
          getTreeTableRow().pseudoClassStateChanged(InstructionCcsBasePart.NOT_LEAF, false);
        } else {
          // A group's highlight tracks its own flag without looking at expansion; unchecking does
          // not refresh the table.
          checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> {
            getTreeTableRow().pseudoClassStateChanged(InstructionCcsBasePart.pcMxSelected, newV);
            if (newV)
              owner.acctTreeTable.refresh();
          });
          // Expanding or collapsing a parent refreshes the table so the leaf rows recompute their
          // highlight from isExpanded().
          treeItem.expandedProperty().removeListener(owner.expandLst);
          treeItem.expandedProperty().addListener(owner.expandLst);
          // 父节点勾选状态同步到所有子节点
          checkBox.setOnAction((event) -> {
            // Runs on a user toggle, after the bidirectional binding has already stored the new
            // value, so each child copies the parent's updated flag.
            treeItem.getChildren().forEach(each -> {
              each.getValue().setSelected(treeItem.getValue().isSelected());
            });
          });
          // Initial group highlight from the item's current flag, since the listener above fires
          // only on later changes.
          getTreeTableRow().pseudoClassStateChanged(InstructionCcsBasePart.pcMxSelected, treeItem.getValue().isSelected());
          getTreeTableRow().pseudoClassStateChanged(InstructionCcsBasePart.NOT_LEAF, true);
          getTreeTableRow().pseudoClassStateChanged(InstructionCcsBasePart.LEAF, false);
        }
        setGraphic(checkBox);
      }
    }
  }
}
