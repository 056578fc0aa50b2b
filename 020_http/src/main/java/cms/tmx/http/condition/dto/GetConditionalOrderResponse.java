/*
 * Reply to a conditional-order query: an OpStatus, paging info and the list of orders with their
 * accounts.
 */
package cms.tmx.http.condition.dto;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;

import java.util.List;

public class GetConditionalOrderResponse {

	/**
	 * ComplexServiceApi and CondOrderServiceApi pass this to checkStatus; it is null when the
	 * reply lacks an opStatus key.
	 */
	private OpStatus opStatus;
	private Page page;
	private List<CondOrderWithAccnt> accntOrder;

	public void update(GetConditionalOrderResponse item) {
		setOpStatus(item.getOpStatus());
		setPage(item.getPage());
		setAccntOrder(item.getAccntOrder());
	}

	public OpStatus getOpStatus() {
		return opStatus;
	}

	public void setOpStatus(OpStatus opStatus) {
		this.opStatus = opStatus;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public List<CondOrderWithAccnt> getAccntOrder() {
		return accntOrder;
	}

	public void setAccntOrder(List<CondOrderWithAccnt> accntOrder) {
		this.accntOrder = accntOrder;
	}

}
