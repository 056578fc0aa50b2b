/*
 * Reply of an execution query: one page of XtExecution rows and the Page that tells where that
 * slice sits.
 */
package cms.tmx.http.query.marginxt;

import cms.tmx.http.api.Page;
import java.util.List;

public class XtGetExecutionsResp {
	private Page page;
	private List<XtExecution> execution;

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public List<XtExecution> getExecution() {
		return execution;
	}

	public void setExecution(List<XtExecution> execution) {
		this.execution = execution;
	}
}
