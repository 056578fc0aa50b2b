/*
 * Request to sign an OTC fund agreement. RouterServiceApi overwrites signType, marketCode and
 * opUser before sending, so callers supply only investorId and the security code.
 */
package cms.tmx.http.statement.api;

import cms.tmx.http.api.OpUser;

public class OtcSignProductReq {

	private OpUser opUser;
	
	private String	investorId;
	
	private String signType;
	
	private String secuCode;
	
	private String	marketCode;
	

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public String getSignType() {
		return signType;
	}

	public void setSignType(String signType) {
		this.signType = signType;
	}

	public String getMarketCode() {
		return marketCode;
	}

	public void setMarketCode(String marketCode) {
		this.marketCode = marketCode;
	}

	/**
	 * The accessors are named secCode but the field is secuCode, and gson serializes the field
	 * name, so the JSON key is secuCode.
	 */
	public String getSecCode() {
		return secuCode;
	}

	public void setSecCode(String secCode) {
		this.secuCode = secCode;
	}

	public String getInvestorId() {
		return investorId;
	}

	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}
	
	
}
