/*
 * Carries the outcome of a security transfer with the same fields as TransFundResp except the
 * OpStatus, so the result is read only from code and reason.
 */
package cms.tmx.http.statement.api;

public class TransSecurityResp {

	int code;
	String reason;
	String accntId;
	String investorId;
	String tradePlatformId;
	/**
	 * Package-private here, while TransFundResp keeps its serialNo private, so code in this
	 * package can set it directly.
	 */
	String serialNo;
	
	
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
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
	public String getSerialNo() {
		return serialNo;
	}
	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}
	
	
}
