/*
 * Request for a product query of RouterServiceApi, by market, security code, investor id and
 * operating user; in the test the query answers true until signProduct is called for the same
 * investor and code.
 */
package cms.tmx.http.statement.api;

import cms.tmx.http.api.OpUser;

public class OtcQueryProductReq {
	private String market;
	private OpUser opUser;
	private String secuCode;
	private String investorId;

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public String getSecuCode() {
		return secuCode;
	}

	public void setSecuCode(String secuCode) {
		this.secuCode = secuCode;
	}

	public String getInvestorId() {
		return investorId;
	}

	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}
}
