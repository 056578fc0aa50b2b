/*
 * Tree-table cell showing a Number with thousands grouping to scale decimals, scale being 0 by
 * default; empty cells and null items show no text.
 */
package cms.tmx.control.table;

import cms.tmx.utils.StringUtils;

import javafx.scene.control.TreeTableCell;

/**
 * @param <S> --无用类型
 */
public class NumberTreeTableCell<S> extends TreeTableCell<S, Number> {
    private int scale = 0;

    public NumberTreeTableCell() {
    }

    public NumberTreeTableCell(int scale) {
        this.scale = scale;
    }

    @Override
    public void updateItem(Number item, boolean empty) {
        super.updateItem(item, empty);

        // A null item on a non-empty cell clears the text.
        if (!empty && item != null) {
            if (item != null)
                setText(StringUtils.toThousands(String.valueOf(item), scale));
        } else {
            setText(null);
        }
    }
}
