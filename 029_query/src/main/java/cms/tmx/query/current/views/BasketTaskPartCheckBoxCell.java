/*
 * Renders the selection check box of a basket order tree table. Each row that holds an order gets
 * a check box bound two ways to that order's selected flag, and the cell is disabled unless the
 * order can be cancelled. Leaf rows push a check up to their parent order, and parent rows push a
 * toggle down to their cancellable children. The row also gets the LEAF or NOT_LEAF pseudo-class
 * from BasketTaskPart, so its look matches its place in the tree.
 */
package cms.tmx.query.current.views;

import cms.tmx.entity.trade.basket.BasketCcsOrder;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;

class BasketTaskPartCheckBoxCell extends TreeTableCell<BasketCcsOrder, Boolean> {
    final BasketTaskPart owner;

    BasketTaskPartCheckBoxCell(BasketTaskPart basketTaskPart) {
        this.owner = basketTaskPart;
    }

    @Override
    public void updateItem(Boolean selected, boolean empty) {
        // super.updateItem runs first so the cell's item and empty state are current before the
        // row is styled.
        super.updateItem(selected, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
            // Clears both row styles, since a reused row may have kept them from an earlier item.
            getTreeTableRow().pseudoClassStateChanged(BasketTaskPart.NOT_LEAF, false);
            getTreeTableRow().pseudoClassStateChanged(BasketTaskPart.LEAF, false);
            return;
        }
        setText(null);
        // A non-empty cell can still sit in a row with no order; such a row gets no check box and
        // both styles cleared.
        if (getTreeTableRow().getItem() == null) {
            getTreeTableRow().pseudoClassStateChanged(BasketTaskPart.NOT_LEAF, false);
            getTreeTableRow().pseudoClassStateChanged(BasketTaskPart.LEAF, false);
            return;
        }
        // A new check box is made on each update and bound two ways to the order, so the order's
        // selected flag is the single source of state.
        CheckBox cb = new CheckBox();
        cb.selectedProperty().bindBidirectional(this.getTreeTableRow().getItem().selectedProperty());
        // Orders that cannot be cancelled are not selectable; the cell is disabled while canCancel
        // is false.
        this.disableProperty().bind(this.getTreeTableRow().getItem().canCancelProperty().not());
        cb.disableProperty().addListener((ob, old, newV) -> cb.pseudoClassStateChanged(BasketTaskPart.pcMxSelected, (boolean)newV));
        // Marks the row from the check box's own disabled state; the leaf and non-leaf branches
        // below then set both styles explicitly.
        this.getTreeTableRow().pseudoClassStateChanged(BasketTaskPart.NOT_LEAF, cb.disableProperty().get());
        // ti is captured for the listeners below, which run later when the user clicks.
        TreeItem<BasketCcsOrder> ti = this.getTreeTableRow().getTreeItem();
        if (this.getTreeTableRow().getTreeItem().isLeaf()) {
            this.getTreeTableRow().pseudoClassStateChanged(BasketTaskPart.LEAF, true);
            this.getTreeTableRow().pseudoClassStateChanged(BasketTaskPart.NOT_LEAF, false);
            // selecting a leaf also selects its parent
            cb.selectedProperty().addListener((ob, old, newV) -> {
                // Only a true value is passed up, so unchecking a leaf never unchecks its parent.
                if ((boolean)newV && ti.getParent() != null && ti.getParent().getValue() != null) {
                    // Setting the parent order's flag also checks the parent row's own box through
                    // that row's two-way binding; e.g. checking leaf A checks its parent, while
                    // unchecking A leaves the parent as it was.
                    ti.getParent().getValue().setSelected((boolean)newV);
                }
            });
        } else {
            // toggling a parent (mouse or keyboard) copies its selection to every cancellable child
            cb.setOnAction(event -> ti.getChildren().forEach(child -> {
                // Children that cannot be cancelled keep their selection when the parent is
                // toggled.
                if (child.getValue().canCancel()) {
                    // Reads the parent order's flag rather than the event: CheckBox toggles its
                    // selected state before firing the action, and the two-way binding has already
                    // copied it into the parent order. E.g. checking a parent with cancellable
                    // child A and non-cancellable child B selects A and leaves B as it was.
                    child.getValue().setSelected(ti.getValue().isSelected());
                }
            }));
            this.getTreeTableRow().pseudoClassStateChanged(BasketTaskPart.NOT_LEAF, true);
            this.getTreeTableRow().pseudoClassStateChanged(BasketTaskPart.LEAF, false);
        }
        this.setGraphic(cb);
    }
}
