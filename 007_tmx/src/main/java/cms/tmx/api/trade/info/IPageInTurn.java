/*
 * Paging holder: start row, page size, total row count, a type-P request parameter and a type-S
 * result list.
 */
package cms.tmx.api.trade.info;

import java.util.List;

public interface IPageInTurn<K, P, S> {

    public int getStartRow();

    public void setStartRow(int start);

    public int getPageSize();

    public void setPageSize(int pageSize);

    public void setTotalRow(int total);

    public P getParam();

    public void setResList(List<S> resList);

    public List<S> getResList();


}
