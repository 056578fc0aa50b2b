/*
 * Response for a pledge-security listing: an OpStatus, one page of PledgeSecurityQuery rows, and
 * the Page describing that page. No field is initialised, so all three stay null until set, and
 * readers must cope with a missing list or page.
 */
package cms.tmx.http.query.margin;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;

import java.util.List;

/**
 * 担保证券列表
 *
 */


public class GetPledgeSecuritysQueryResp {
    private OpStatus  status;
    private List<PledgeSecurityQuery> pledgeSecurity;
    private Page      page;

    public OpStatus getStatus() {
        return status;
    }
    public void setStatus(OpStatus status) {
        this.status = status;
    }
    public List<PledgeSecurityQuery> getPledgeSecurity() {
        return pledgeSecurity;
    }
    public void setPledgeSecurity(List<PledgeSecurityQuery> pledgeSecurity) {
        this.pledgeSecurity = pledgeSecurity;
    }
    public Page getPage() {
        return page;
    }
    public void setPage(Page page) {
        this.page = page;
    }
}
