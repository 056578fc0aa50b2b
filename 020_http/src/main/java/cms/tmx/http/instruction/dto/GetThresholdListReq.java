/*
 * Paged request for thresholds of several quotas: the operating user, a list of quota ids and
 * paging conditions.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;

import java.util.List;

public class GetThresholdListReq {

	private OpUser opUser;
	/**
	 * Package-private, unlike the other fields, and of boxed Integer, so the list may hold null
	 * entries; it is null until setQuotaIds runs.
	 */
	List<Integer>  quotaIds;
	private Page page;
	
	public OpUser getOpUser() {
		return opUser;
	}
	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	
	public List<Integer> getQuotaIds() {
		return quotaIds;
	}
	public void setQuotaIds(List<Integer> quotaIds) {
		this.quotaIds = quotaIds;
	}
	public Page getPage() {
		return page;
	}
	public void setPage(Page page) {
		this.page = page;
	}
	
	
}
