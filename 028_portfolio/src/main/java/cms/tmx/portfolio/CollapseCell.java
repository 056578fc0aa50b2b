/*
 * Shows a portfolio value as text in a tree-table cell, and a click on a non-empty cell toggles
 * whether that cell's tree row is expanded.
 */
package cms.tmx.portfolio;

import cms.tmx.entity.Portfolio;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;

/**
 * 作用如展开，收起.
 * @param <S> the generic type
 */
public class CollapseCell<S> extends TreeTableCell<S, Portfolio> {

    @Override
    public void updateItem(Portfolio item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty) {
            setOnMouseClicked(event -> {
                // The row is looked up from the cell's index when the click happens, so a reused
                // cell toggles the row it shows at that moment; a null item is ignored.
                TreeItem<S> treeItem = getTreeTableView().getTreeItem(getIndex());
                if (treeItem != null) {
                    if (treeItem.isExpanded()) {
                        treeItem.setExpanded(false);
                    } else {
                        treeItem.setExpanded(true);
                    }
                }
            });
            // String.valueOf turns a null item into the text "null" instead of throwing.
            setText(String.valueOf(item));
        } else {
            setText("");
        }
    }

}
