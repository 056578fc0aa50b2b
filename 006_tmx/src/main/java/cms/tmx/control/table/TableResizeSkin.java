package cms.tmx.control.table;

import com.sun.javafx.scene.control.skin.TableViewSkin;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * 公开列自动宽度方法
 * @param <T> --行类型
 */
public class TableResizeSkin<T> extends TableViewSkin<T> {

    public TableResizeSkin(TableView<T> tableView) {
        super(tableView);
    }

    /**
     * Overridden only to make the protected column fit method callable from outside the skin.
     */
    @Override
    public void resizeColumnToFitContent(TableColumn<T, ?> tc, int maxRows) {
        super.resizeColumnToFitContent(tc, maxRows);
    }
}
