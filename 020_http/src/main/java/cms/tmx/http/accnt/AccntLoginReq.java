/*
 * Request body for an account login; MarketServiceApi.loginAccnt and otcLoginAccnt serialize it
 * with Gson, so each field name below becomes a JSON key unchanged. Neither method fills opUser,
 * so the caller must set the operator, account, investor, password and trade platform before
 * posting.
 */
package cms.tmx.http.accnt;

import cms.tmx.http.api.OpUser;

public class AccntLoginReq {
	private OpUser opUser;
	private String accntId;
	private String investorId;
	private String password;
	private String tradePlatformId;
	
	
	public String getTradePlatformId() {
		return tradePlatformId;
	}
	public void setTradePlatformId(String tradePlatformId) {
		this.tradePlatformId = tradePlatformId;
	}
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
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
}
