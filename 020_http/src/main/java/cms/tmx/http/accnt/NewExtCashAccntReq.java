/*
 * Request to create an external cash account for a market and market group, carrying the CashAccnt
 * and the operator.
 */
package cms.tmx.http.accnt;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.fundaccnt.dto.CashAccnt;

public class NewExtCashAccntReq {
	private OpUser opUser;
	private String market;
	private String marketGroup;
	private CashAccnt cashAccnt;
	
	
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
	/**
	 * Accepts a party id but stores nothing, so calling it leaves the object unchanged.
	 */
	public void setOwnedPartyId(String partyId) {
	}
	
}
