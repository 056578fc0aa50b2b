/*
 * Request body for an account logout; MarketServiceApi.logoutAccnt and otcLogoutAccnt turn it into
 * JSON with Gson, which leaves null fields out. It carries the same identifying fields as
 * AccntLoginReq but no password.
 */
package cms.tmx.http.accnt;

import cms.tmx.http.api.OpUser;

public class AccntLogoutReq {
	private OpUser opUser;
	private String accntId;
	private String investorId;
	private String tradePlatformId;
	
	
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
	public String getInvestorId() {
		return investorId;
	}
	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}
	public String getTradePlatformId() {
		return tradePlatformId;
	}
	public void setTradePlatformId(String tradePlatformId) {
		this.tradePlatformId = tradePlatformId;
	}
}
