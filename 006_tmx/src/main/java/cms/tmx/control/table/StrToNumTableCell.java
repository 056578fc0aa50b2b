/*
 * Formats a numeric string through StringUtils.toThousands with a chosen number of decimals, and
 * shows no text for empty cells or null items.
 */
package cms.tmx.control.table;

import cms.tmx.utils.StringUtils;

import javafx.scene.control.TableCell;

/**
 * Shows a number held as a string with thousands separators and the given decimals; text that is
 * not a number is shown as it is.
 * @param <S> --类型
 */
public class StrToNumTableCell<S> extends TableCell<S, String> {
    /**
     * Two decimals unless the scale constructor is used.
     */
    private int scale = 2;

    public StrToNumTableCell() {
    }

    public StrToNumTableCell(int scale) {
        this.scale = scale;
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // Both cases clear the text, so a reused cell never keeps its previous value.
        if (empty || item == null) {
            setText(null);
        } else {
            setText(StringUtils.toThousands(item, scale));
        }
    }
}
