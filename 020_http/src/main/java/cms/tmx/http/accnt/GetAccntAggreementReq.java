/*
 * Request holder that identifies an account by several ids at once: account, investor, trade
 * platform, cash account, security account, market group and applId, plus the operator. The five
 * fields without an access modifier are package-private, so other classes in cms.tmx.http.accnt
 * can read and write them directly without the setters. Gson ignores access level, so all eight
 * fields would be written if the object were serialized.
 */
package cms.tmx.http.accnt;

import cms.tmx.http.api.OpUser;

public class GetAccntAggreementReq {
	private String accntId;
	private OpUser opUser;
	

	String investorId;

	String tradePlatformId;

	String cashAccntId;

	String secAccntId;

	String marketGroup;

	String applId;
	



	public String getAccntId() {
		return accntId;
	}

	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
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

	public String getMarketGroup() {
		return marketGroup;
	}

	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}

	public String getApplId() {
		return applId;
	}

	public void setApplId(String applId) {
		this.applId = applId;
	}
	
}
