/*
 * Response carrying an OpStatus, a Page and a list of XtPledgeSecurity entries. The list starts
 * empty, so reading it is safe from null, while status and page stay null until their setters run.
 */
package cms.tmx.http.query.marginxt;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;

import java.util.ArrayList;
import java.util.List;

public class XtGetPledgeSecuritysResp {
    private OpStatus status;

    private List<XtPledgeSecurity> pledgeSecurities = new ArrayList<XtPledgeSecurity>();

    private Page page;

    public OpStatus getStatus() {
        return status;
    }

    public void setStatus(OpStatus status) {
        this.status = status;
    }

    public List<XtPledgeSecurity> getPledgeSecurities() {
        return pledgeSecurities;
    }

    public void setPledgeSecurities(List<XtPledgeSecurity> pledgeSecurities) {
        this.pledgeSecurities = pledgeSecurities;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }
}
