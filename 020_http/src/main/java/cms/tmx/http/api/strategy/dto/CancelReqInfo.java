/*
 * Identity details sent inside a cancel request: account, algorithm name, user id and business
 * account. All are optional strings with no checks.
 */
package cms.tmx.http.api.strategy.dto;

public class CancelReqInfo {
	String account;
	String algoName;
	String userId;
	String bizAcct;
	
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getAlgoName() {
		return algoName;
	}
	public void setAlgoName(String algoName) {
		this.algoName = algoName;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getBizAcct() {
		return bizAcct;
	}
	public void setBizAcct(String bizAcct) {
		this.bizAcct = bizAcct;
	}
	
	
}
