/*
 * Holds a list of XtSingleOrder and a Page; the list starts empty, while the page stays null until
 * set.
 */
package cms.tmx.http.query.marginxt;

import cms.tmx.http.api.Page;

import java.util.ArrayList;
import java.util.List;

public class XtGetOrdersResp {

    private List<XtSingleOrder> orders = new ArrayList<XtSingleOrder>();
    private Page page;

    /**
     * Named getOrder while the field is orders, so bean-style tools see the property as order.
     */
    public List<XtSingleOrder> getOrder()
    {
        return orders;
    }

    public void setOrder(List<XtSingleOrder> order)
    {
        this.orders = order;
    }

    public Page getPage()
    {
        return page;
    }

    public void setPage(Page page)
    {
        this.page = page;
    }
}
