/*
 * Pairs a list of items with a row count; the factories take the count from the list size, from an
 * explicit total, or from a cap.
 */
package cms.tmx.entity.web.resp;

import java.util.ArrayList;
import java.util.List;

public class BaseListResult<E> {

    private List<E> list = new ArrayList<>();
    private int totalRow = 0;

    public BaseListResult() {

    }

    public static <F> BaseListResult<F> empty() {
        return new BaseListResult<>();
    }

    public static <F> BaseListResult<F> result(List<F> list) {
        // A null list gives a count of 0 and is stored as null, replacing the default empty list.
        return new BaseListResult<F>(list, list == null ? 0 : list.size());
    }

    /**
     * totalRow is taken as given, so it can exceed the list size, for example a page of 20 items
     * out of 500 rows.
     */
    public static <F> BaseListResult<F> result(List<F> list, int totalRow) {
        return new BaseListResult<F>(list, totalRow);
    }

    /**
     * With maxSize 10 and 25 items, the result holds subList(0, 10), a view backed by the caller's
     * list, and totalRow 10; with 7 items it holds all 7 and totalRow 7.
     */
    public static <F> BaseListResult<F> resultWithMaxCount(List<F> list, int maxSize) {
        if (list != null && list.size() > maxSize) {
            return new BaseListResult<F>(list.subList(0, maxSize), maxSize);
        }
        return new BaseListResult<F>(list, list == null ? 0 : list.size());
    }

    public BaseListResult(List<E> list, int totalRow) {
        setList(list);
        setTotalRow(totalRow);
    }

    public List<E> getList() {
        return list;
    }

    public void setList(List<E> list) {
        this.list = list;
    }

    public int getTotalRow() {
        return totalRow;
    }

    public void setTotalRow(int totalRow) {
        this.totalRow = totalRow;
    }
}
