/*
 * Instrument list request for an operating user, narrowed by a market and a security type given as
 * strings. Either filter left unset stays null.
 */
package cms.tmx.http.data;

import cms.tmx.http.api.OpUser;

public class GetInstrumentsReq {
	private OpUser opUser;
	private String market;
	private String securityType;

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

	public String getSecurityType() {
		return securityType;
	}

	public void setSecurityType(String securityType) {
		this.securityType = securityType;
	}
}
