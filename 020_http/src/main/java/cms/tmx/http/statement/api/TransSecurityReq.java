/*
 * Holds the inputs of a security position transfer, the counterpart of TransFundReq: the same
 * operator and account identifiers plus a market and security code naming the holding, a quantity
 * and a direction, all through plain getters and setters.
 */
package cms.tmx.http.statement.api;

import cms.tmx.http.api.OpUser;

public class TransSecurityReq {

	OpUser opUser;
	String accntId;
	String cashAccntId;
	String secAccntId;
	String tradePlatformId;
	String market;
	String secCode;
	/**
	 * An int, unlike the double amount in TransFundReq, so only whole quantities can be carried.
	 */
	int transAmt;
	
	
	//持仓流动方向
	int direct;
	
	
	public OpUser getOpUser() {
		return opUser;
	}
	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	public String getAccntId() {
		return accntId;
	}
	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}
	public String getCashAccntId() {
		return cashAccntId;
	}
	public void setCashAccntId(String cashAccntId) {
		this.cashAccntId = cashAccntId;
	}
	public String getSecAccntId() {
		return secAccntId;
	}
	public void setSecAccntId(String secAccntId) {
		this.secAccntId = secAccntId;
	}
	public String getTradePlatformId() {
		return tradePlatformId;
	}
	public void setTradePlatformId(String tradePlatformId) {
		this.tradePlatformId = tradePlatformId;
	}
	
	public String getMarket() {
		return market;
	}
	public void setMarket(String market) {
		this.market = market;
	}
	public String getSecCode() {
		return secCode;
	}
	public void setSecCode(String secCode) {
		this.secCode = secCode;
	}
	public int getTransAmt() {
		return transAmt;
	}
	public void setTransAmt(int transAmt) {
		this.transAmt = transAmt;
	}
	
	public int getDirect() {
		return direct;
	}
	/**
	 * No range check; like the other fields it defaults to 0 if never set.
	 */
	public void setDirect(int direct) {
		this.direct = direct;
	}
	
	
	
}
