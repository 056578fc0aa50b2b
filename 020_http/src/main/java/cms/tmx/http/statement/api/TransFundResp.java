/*
 * Carries the outcome of a fund transfer: an OpStatus plus a separate code and reason, the
 * account, investor and platform it applied to, and a serial number; nothing here ties the status
 * to the code.
 */
package cms.tmx.http.statement.api;

import cms.tmx.http.api.OpStatus;

public class TransFundResp {

	/**
	 * Private like serialNo, unlike the package-private fields between them, so only the accessors
	 * reach it.
	 */
	private OpStatus opStatus;
	int code;
	String reason;
	String accntId;
	String investorId;
	String tradePlatformId;
	private String serialNo;
	
	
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
	public OpStatus getOpStatus() {
		return opStatus;
	}
	public void setOpStatus(OpStatus opStatus) {
		this.opStatus = opStatus;
	}

	
	
}
