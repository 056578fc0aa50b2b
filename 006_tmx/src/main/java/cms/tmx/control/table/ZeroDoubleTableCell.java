/*
 * Number cell that formats values with grouping separators and a fixed count of decimals, three by
 * default, and leaves zero, null and empty cells blank. Example: under an English default locale,
 * new ZeroDoubleTableCell<>(2) shows 1234.5 as "1,234.50" and 0.0 as nothing.
 */
package cms.tmx.control.table;

import javafx.scene.control.TableCell;

public class ZeroDoubleTableCell<S> extends TableCell<S, Number> {
    /**
     * 小数位格式
     */
    private String sDFPrice = "%1$,.3f";

    /**
     * 默认三位小数
     */
    public ZeroDoubleTableCell() {
    }

    /**
     * @param scale 保留几位小数
     */
    public ZeroDoubleTableCell(int scale) {
        sDFPrice = "%1$,." + scale + "f";
    }

    @Override
    public void updateItem(Number item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty) {
            if (item != null) {
                if (item.doubleValue() == 0d) {
                    setText(null); // 零值不显示
                } else {
                    setText(String.format(sDFPrice, item));
                }
            } else {
                setText(null);
            }
        } else {
            setText(null);
        }
    }
}
