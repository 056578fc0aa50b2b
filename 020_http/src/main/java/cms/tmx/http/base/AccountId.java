/*
 * Holds the trading, custody and cash account ids of one account as strings.
 */
package cms.tmx.http.base;

public class AccountId {
	/**
	 * 交易账户ID
	 */
	private String accntId = "";
	/**
	 * 托管账户ID
	 */
	private String secAccntId = "";
	/**
	 * 资金账户ID
	 */
	private String cashAccntId = "";

	public String getAccntId() {
		return accntId;
	}

	public String getSecAccntId() {
		return secAccntId;
	}

	public String getCashAccntId() {
		return cashAccntId;
	}

	public void setAccntId(String accntId) {
		this.accntId = accntId;
	}

	public void setSecAccntId(String secAccntId) {
		this.secAccntId = secAccntId;
	}

	public void setCashAccntId(String cashAccntId) {
		this.cashAccntId = cashAccntId;
	}
}
