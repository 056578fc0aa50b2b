/*
 * Response carrying an OpStatus, a Page and a list of XtUnderlyingSecurity entries. The list
 * starts as an empty ArrayList, so it is never null unless a setter passes null, while status and
 * page are null until set.
 */
package cms.tmx.http.query.marginxt;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;

import java.util.ArrayList;
import java.util.List;

public class XtGetUnderlyingSecuritysResp {
    private OpStatus status;

    private List<XtUnderlyingSecurity> underlyings = new ArrayList<XtUnderlyingSecurity>();

    private Page page;

    public OpStatus getStatus() {
        return status;
    }

    public void setStatus(OpStatus status) {
        this.status = status;
    }

    public List<XtUnderlyingSecurity> getUnderlyings() {
        return underlyings;
    }

    public void setUnderlyings(List<XtUnderlyingSecurity> underlyings) {
        this.underlyings = underlyings;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }
}
