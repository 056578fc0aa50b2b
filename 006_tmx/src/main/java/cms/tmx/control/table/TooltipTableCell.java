/*
 * Base cell whose tooltip text each subclass computes in tooltip(), which can read the current row
 * object through getValue(). On every update the text and tooltip start as null, so a reused cell
 * keeps nothing from its previous row.
 */
package cms.tmx.control.table;

import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;

public abstract class TooltipTableCell<S, T> extends TableCell<S, T> {
    private boolean sync = true;

    public TooltipTableCell() {
    }

    /**
     * @param sync true: 单元格显示提示内容，false: 单元格显示原值
     */

    public TooltipTableCell(boolean sync) {
        this.sync = sync;
    }

    /**
     * A tooltip, wrapped within 400 pixels, is attached only when the cell is non-empty, the item
     * is not "" and tooltip() returns non-empty text. The cell then shows the tooltip text when
     * sync is true (the default), otherwise the item. Without a tooltip, a non-null item is shown
     * only when sync is false.
     */
    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        String txt = null;
        Tooltip tooltip = null;
        if (empty == false) {
            String info = tooltip();
            if (!"".equals(item) && info != null && !info.isEmpty()) {
                tooltip = new Tooltip();
                tooltip.setText(info);
                tooltip.setMaxWidth(400.0);
                tooltip.setWrapText(true);
                if (sync) {
                    txt = info;
                } else {
                    txt = String.valueOf(item);
                }
            } else if (!sync && item != null) {
                txt = String.valueOf(item);
            }

        }
        setText(txt);
        setTooltip(tooltip);
    }

    public abstract String tooltip();

    @SuppressWarnings("unchecked")
    public S getValue() {
        return getTableRow().getItem();
    }
}
