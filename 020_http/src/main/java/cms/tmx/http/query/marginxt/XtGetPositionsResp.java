/*
 * Holds two lists of XtPosition, one named posData and one named cashData, and a Page; both lists
 * start empty, while the page stays null until set.
 */
package cms.tmx.http.query.marginxt;

import cms.tmx.http.api.Page;

import java.util.ArrayList;
import java.util.List;

public class XtGetPositionsResp {

    List<XtPosition> posData = new ArrayList<XtPosition>();
    List<XtPosition> cashData = new ArrayList<XtPosition>();

    private Page page;

    public List<XtPosition> getPosData() {
        return posData;
    }

    /**
     * Swaps in the caller's list reference; there is no copy and no null check.
     */
    public void setPosData(List<XtPosition> posData)
    {
        this.posData = posData;
    }

    public List<XtPosition> getCashData()
    {
        return cashData;
    }

    public void setCashData(List<XtPosition> cashData)
    {
        this.cashData = cashData;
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
