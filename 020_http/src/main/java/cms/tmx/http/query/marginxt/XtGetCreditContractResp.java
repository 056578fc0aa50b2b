/*
 * Response holding an OpStatus, a Page, a market group string and a list of XtOrderRecord. Only
 * the list has a starting value, an empty ArrayList; status, page and market group stay null until
 * set, so readers must check them before use.
 */
package cms.tmx.http.query.marginxt;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;

import java.util.ArrayList;
import java.util.List;

public class XtGetCreditContractResp {

    private OpStatus status;
    private Page page;
    private String marketGrp;
    private List<XtOrderRecord> creditContracts = new ArrayList<XtOrderRecord>();

    public OpStatus getStatus()
    {
        return status;
    }

    public void setStatus(OpStatus status)
    {
        this.status = status;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public String getMarketGrp()
    {
        return marketGrp;
    }

    public void setMarketGrp(String marketGrp)
    {
        this.marketGrp = marketGrp;
    }

    public List<XtOrderRecord> getCreditContracts() {
        return creditContracts;
    }
    /**
     * Replaces the whole list with the caller's reference and makes no copy.
     */
    public void setCreditContracts(List<XtOrderRecord> creditContracts) {
        this.creditContracts = creditContracts;
    }
}
