/*
 * Sorts a TableView's items in place with the table's comparator and runs afterSort when the call
 * ends.
 */
package cms.tmx.javafx;

import java.util.Comparator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.TableView;
import javafx.util.Callback;

/**
 * 表格排序规则
 */
public abstract class SortPolicy<T> implements Callback<TableView<T>, Boolean> {

	public abstract void afterSort();

	@Override
	public Boolean call(TableView<T> table) {
		try {
			final ObservableList<T> itemsList = table.getItems();
			// A SortedList is not sorted here; the call succeeds only when its comparator is bound
			// to the table's.
			if (itemsList instanceof SortedList) {
				final SortedList<T> sortedList = (SortedList<T>) itemsList;
				final boolean comparatorsBound = sortedList.comparatorProperty().isEqualTo(table.comparatorProperty()).get();
				return comparatorsBound;
			} else if (itemsList == null || itemsList.isEmpty()) {
				return true;
			} else {
				final Comparator<T> comparator = table.getComparator();
				if (comparator == null) {
					return true;
				} else {
					FXCollections.sort(itemsList, comparator);
					return true;
				}
			}
		} catch (final UnsupportedOperationException exc) {
			return false;
		}finally {
			// afterSort runs on every return, including an unsupported sort that returns false.
			afterSort();
		}
	}
}
