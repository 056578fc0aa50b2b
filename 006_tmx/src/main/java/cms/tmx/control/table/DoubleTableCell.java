package cms.tmx.control.table;

import cms.tmx.utils.StringUtils;

import javafx.scene.control.TableCell;

/**
 * 数字格式化显示
 * @param <S> --类型
 */
public class DoubleTableCell<S> extends TableCell<S, Number> {
    /**
     * Two decimal places unless the constructor gives another scale.
     */
    private int scale = 2;

    public DoubleTableCell() {
    }

    public DoubleTableCell(int scale) {
        this.scale = scale;
    }

    /*
     * (non-Javadoc)
     * @see javafx.scene.control.Cell#updateItem(java.lang.Object, boolean)
     */
    @Override
    public void updateItem(Number item, boolean empty) {
        super.updateItem(item, empty);

        // A non-empty cell with a null item shows no text.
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
