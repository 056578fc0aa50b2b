/*
 * Reply to GetExtCashAccnts. getExtCashAccnts reads status for checkStatus and then returns only
 * the cashAccnt list, so the page is never passed back to its caller.
 */
package cms.tmx.http.accnt;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;
import cms.tmx.http.fundaccnt.dto.CashAccnt;

import java.util.List;

public class GetExtCashAccntsResp {
	private OpStatus status;
	
	private Page page;
	private List<CashAccnt> cashAccnt;
	
	
	/**
	 * Shallow copy of all three fields from item: the status, page and list objects are shared,
	 * not duplicated.
	 */
	public void update(GetExtCashAccntsResp item){
		this.setStatus(item.getStatus());
		this.setPage(item.getPage());
		this.setCashAccnt(item.getCashAccnt());
	}
	
	public OpStatus getStatus() {
		return status;
	}
	public void setStatus(OpStatus status) {
		this.status = status;
	}
	public Page getPage() {
		return page;
	}
	public void setPage(Page page) {
		this.page = page;
	}
	public List<CashAccnt> getCashAccnt() {
		return cashAccnt;
	}
	public void setCashAccnt(List<CashAccnt> cashAccnt) {
		this.cashAccnt = cashAccnt;
	}
}
