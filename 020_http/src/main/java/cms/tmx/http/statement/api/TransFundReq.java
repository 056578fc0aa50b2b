/*
 * Holds the inputs of a fund transfer as a mutable bean: an operator, account identifiers, an
 * amount and a direction, each with a plain getter and setter and no checks.
 */
package cms.tmx.http.statement.api;

import cms.tmx.http.api.OpUser;

public class TransFundReq {

	OpUser opUser;
	String accntId;
	String cashAccntId;
	String secAccntId;
	String tradePlatformId;
	/**
	 * A double, so the amount is binary floating point and may not equal a decimal value exactly.
	 */
	double fundAmt;
	
	//资金流动方向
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
	public double getFundAmt() {
		return fundAmt;
	}
	public void setFundAmt(double fundAmt) {
		this.fundAmt = fundAmt;
	}	
	public int getDirect() {
		return direct;
	}
	/**
	 * Any int is accepted; a direction that is never set reads as 0.
	 */
	public void setDirect(int direct) {
		this.direct = direct;
	}
	
	
	
	
	
}
