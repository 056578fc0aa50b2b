/*
 * Page of single orders with its Page cursor and an OpStatus, the same shape as GetExecutionsResp;
 * the status is not checked here, and order is null when no list was set.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;
import java.util.List;

public class GetSingleOrdersResp {
	private Page page;
	private List<SingleOrder> order;
	private OpStatus status;

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public List<SingleOrder> getOrder() {
		return order;
	}

	public void setOrder(List<SingleOrder> order) {
		this.order = order;
	}

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}
}
