/*
 * Response for an underlying-security listing, pairing an OpStatus with a page of
 * UnderlyingSecurityQuery rows and its Page. The rows are the same type that ObUnderlyingSecurity
 * copies from. Every field stays null until its setter runs.
 */
package cms.tmx.http.query.margin;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;

import java.util.List;

/**
 * 标的证券列表
 *
 */
public class GetUnderlyingSecuritysResp {
    private OpStatus  status;
    private List<UnderlyingSecurityQuery> underlyingSecurity;
    private Page      page;

    public OpStatus getStatus() {
        return status;
    }
    public void setStatus(OpStatus status) {
        this.status = status;
    }
    public List<UnderlyingSecurityQuery> getUnderlyingSecurity() {
        return underlyingSecurity;
    }
    public void setUnderlyingSecurity(List<UnderlyingSecurityQuery> underlyingSecurity) {
        this.underlyingSecurity = underlyingSecurity;
    }
    public Page getPage() {
        return page;
    }
    public void setPage(Page page) {
        this.page = page;
    }
}
