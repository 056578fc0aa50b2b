/*
 * Groups the account identifiers that XtNewOrderSingle carries into each trade or transfer request
 * body sent by the API classes. The string fields start null and accntLevel starts at 0 until they
 * are set.
 */
package cms.tmx.http.xt;

public class XtAccount {
	private String cashAccntId; //资金账户
	private String secAccntId; //证券账户
	private String investorId; //投资者
	private String investorSecId;
	private String accntId; //资产id
	private String brokerId;
	/**
	 * Being a primitive int, an unset level is 0 and looks the same as an explicit 0 in the
	 * request body.
	 */
	private int accntLevel; //授权级别
	public String getBrokerId() {
		return brokerId;
	}

	public void setBrokerId(String brokerId) {
		this.brokerId = brokerId;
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
	public String getInvestorId() {
		return investorId;
	}
	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}
	public String getInvestorSecId() {
		return investorSecId;
	}
	public void setInvestorSecId(String investorSecId) {
		this.investorSecId = investorSecId;
	}
	public String getAccntId() {
		return accntId;
	}
	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}
	public int getAccntLevel() {
		return accntLevel;
	}
	public void setAccntLevel(int accntLevel) {
		this.accntLevel = accntLevel;
	}
}
