/*
 * Table skin that exposes fitting a column's width to its content. It finds the header node
 * belonging to the given column and invokes that header's non-public resizeColumnToFitContent(int)
 * by reflection.
 */
package cms.tmx.control.table;

import java.lang.reflect.Method;

import javafx.scene.Node;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.control.skin.TableViewSkin;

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

    public void resizeColumnToFitContent(TableColumn<T, ?> tc, int maxRows) {
        // Since Java 9 the fit method sits on the column's header rather than on the skin.
        for (Node node : getTableHeaderRow().lookupAll(".column-header")) {
            // Headers are matched to the column by identity, so only the header for this exact
            // TableColumn is resized.
            if (node instanceof TableColumnHeader && ((TableColumnHeader) node).getTableColumn() == tc) {
                try {
                    Method fit = TableColumnHeader.class.getDeclaredMethod("resizeColumnToFitContent", int.class);
                    fit.setAccessible(true);
                    fit.invoke(node, maxRows);
                } catch (ReflectiveOperationException e) {
                    // Reflection failures are rethrown unchecked rather than ignored.
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
