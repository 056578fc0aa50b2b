/*
 * Reply of the paged balance query: the XtSofp rows of one slice and the Page that tells where
 * that slice sits.
 */
package cms.tmx.http.query.marginxt;

import cms.tmx.http.api.Page;
import java.util.List;

public class XtGetBalanceResp {
	private List<XtSofp> sofps;
	private Page page;

	public List<XtSofp> getSofps() {
		return sofps;
	}

	public void setSofps(List<XtSofp> sofps) {
		this.sofps = sofps;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}
}
