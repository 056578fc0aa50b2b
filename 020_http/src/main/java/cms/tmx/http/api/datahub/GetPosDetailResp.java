/*
 * Reply to a position-detail query: an OpStatus to check, the PosDetailItem rows, and the Page
 * that gives the total rows and whether this is the last page. Each field is null until set.
 */
package cms.tmx.http.api.datahub;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.core.PosDetailItem;
import java.util.List;

public class GetPosDetailResp {
	private OpStatus status;
	private List<PosDetailItem> details;
	private Page page;

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public List<PosDetailItem> getDetails() {
		return details;
	}

	public void setDetails(List<PosDetailItem> details) {
		this.details = details;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}
}
