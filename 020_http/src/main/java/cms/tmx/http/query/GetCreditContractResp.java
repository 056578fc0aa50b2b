/*
 * Response to a credit contract query: the OpStatus, the OrderRecord entries and the Page that
 * goes with them. Both the list and the page stay null until set.
 */
package cms.tmx.http.query;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;
import java.util.List;

public class GetCreditContractResp {
	private OpStatus status;
	private List<OrderRecord> orderRecords;
	private Page page;

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public List<OrderRecord> getOrderRecords() {
		return orderRecords;
	}

	public void setOrderRecords(List<OrderRecord> orderRecords) {
		this.orderRecords = orderRecords;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}
}
