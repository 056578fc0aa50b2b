/*
 * Request naming an external security account by market and extSecAccntId, with a market group, an
 * int status and a close reason. Gson writes package-private fields just like private ones, so
 * close_reason would appear under that underscore name.
 */
package cms.tmx.http.accnt;

import cms.tmx.http.api.OpUser;

public class DeleteExtSecAccntReq {
	private OpUser opUser;
	private String market;
	private String extSecAccntId;
	
	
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
	public String getExtSecAccntId() {
		return extSecAccntId;
	}
	public void setExtSecAccntId(String extSecAccntId) {
		this.extSecAccntId = extSecAccntId;
	}
	
	
	String marketGroup;
	public String getMarketGroup() {
		return marketGroup;
	}
	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}
	/**
	 * A primitive int, so an unset status is 0 rather than absent.
	 */
	int status;
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	String close_reason;
	public String getClose_reason() {
		return close_reason;
	}
	public void setClose_reason(String close_reason) {
		this.close_reason = close_reason;
	}
	
}
