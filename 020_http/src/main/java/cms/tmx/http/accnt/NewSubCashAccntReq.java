/*
 * Request to create a sub cash account in a market and market group. It has the same fields as
 * NewExtCashAccntReq, plus an update method for copying one request into another.
 */
package cms.tmx.http.accnt;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.fundaccnt.dto.CashAccnt;

public class NewSubCashAccntReq {
	private OpUser opUser;
	private String market;
	private String marketGroup;
	private CashAccnt cashAccnt;
	
	/**
	 * Shallow copy: afterwards this request and item share the same OpUser and CashAccnt objects,
	 * so editing one request's cash account changes the other's too.
	 */
	public void update(NewSubCashAccntReq item){
		this.setOpUser(item.getOpUser());
		this.setMarket(item.getMarket());
		this.setMarketGroup(item.getMarketGroup());
		this.setCashAccnt(item.getCashAccnt());
	}
	
	public OpUser getOpUser() {
		return opUser;
	}
	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	public String getMarket() {
		return market;
	}
	public void setMarket(String market) {
		this.market = market;
	}
	public String getMarketGroup() {
		return marketGroup;
	}
	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}
	public CashAccnt getCashAccnt() {
		return cashAccnt;
	}
	public void setCashAccnt(CashAccnt cashAccnt) {
		this.cashAccnt = cashAccnt;
	}

	
	
	
	
}
