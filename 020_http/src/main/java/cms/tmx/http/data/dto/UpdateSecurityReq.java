/*
 * Request to update one security, named by market, security id and security type, on behalf of an
 * operating user. A FundInfo is attached under fund. All fields are null until set.
 */
package cms.tmx.http.data.dto;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.data.FundInfo;

public class UpdateSecurityReq {
	private OpUser opUser;
	private String market;
	private String securityId;
	private String securityType;
	/**
	 * fund uses the same FundInfo type that GetFundsResp returns in its fund list, so one such row
	 * can be passed straight in.
	 */
	private FundInfo fund;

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

	public String getSecurityId() {
		return securityId;
	}

	public void setSecurityId(String securityId) {
		this.securityId = securityId;
	}

	public String getSecurityType() {
		return securityType;
	}

	public void setSecurityType(String securityType) {
		this.securityType = securityType;
	}

	public FundInfo getFund() {
		return fund;
	}

	public void setFund(FundInfo fund) {
		this.fund = fund;
	}
}
