/*
 * Response to an order query: the OpStatus, the SingleOrder records in order, and their Page. It
 * shares its simple name with neeq.GetOrdersResp, which holds only a code and reason, so the
 * import decides which one is meant.
 */
package cms.tmx.http.query;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import java.util.List;

public class GetOrdersResp {
	private OpStatus status;
	private List<SingleOrder> order;
	private Page page;

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public List<SingleOrder> getOrder() {
		return order;
	}

	public void setOrder(List<SingleOrder> order) {
		this.order = order;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}
}
