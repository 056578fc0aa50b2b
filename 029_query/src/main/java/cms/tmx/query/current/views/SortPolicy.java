/*
 * Acts as a TableView sort policy. A SortedList can't be reordered, so for one it only reports
 * whether its comparator is bound to the table's. Any other list is sorted in place with the
 * table's comparator. afterSort runs in finally on every path, including failures.
 */
package cms.tmx.query.current.views;

import java.util.Comparator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public abstract class SortPolicy<T> implements Callback<TableView<T>, Boolean> {

    public Boolean  call(TableView<T>  table) {
        try {
            final ObservableList<T> itemsList = table.getItems();
            if (itemsList instanceof SortedList) {
                final SortedList<T> sortedList = (SortedList<T>) itemsList;
                final boolean comparatorsBound = sortedList.comparatorProperty().isEqualTo(table.comparatorProperty()).get();
                return comparatorsBound;
            }
            if (itemsList == null || itemsList.isEmpty()) {
                return true;
            }
            final Comparator<T> comparator = table.getComparator();
            if (comparator == null) {
                return true;
            }
            FXCollections.sort(itemsList,  comparator);
            return true;
        } catch (UnsupportedOperationException e) {
            return false;
        } finally {
            afterSort();
        }
    }
    
    public abstract void afterSort();
}
