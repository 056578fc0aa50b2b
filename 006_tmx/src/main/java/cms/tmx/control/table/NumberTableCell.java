/*
 * Shows a Number through StringUtils.toThousands with no decimals, e.g. 1234567 as "1,234,567",
 * and shows no text for empty cells.
 */
package cms.tmx.control.table;

import cms.tmx.utils.StringUtils;

import javafx.scene.control.TableCell;

/**
 * 数量格式化显示: thousands separators and no decimals, like NumberTreeTableCell.
 * @param <S> --类型
 */
public class NumberTableCell<S> extends TableCell<S, Number> {
    /**
     * Stays 0; no constructor or setter here changes it.
     */
    private int scale = 0;

    public NumberTableCell() {
    }

    @Override
    public void updateItem(Number item, boolean empty) {
        // Runs first so the cell's empty state and item are current before the text is set.
        super.updateItem(item, empty);

        // A null item on a non-empty cell clears the text.
        if (!empty) {
            if (item != null)
                setText(StringUtils.toThousands(String.valueOf(item), scale));
            else
                setText(null);
        } else {
            setText(null);
        }
    }
}
