/*
 * Request body carrying the operating user and one account id; both fields stay null until their
 * setters are called, and neither is checked here.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.OpUser;

public class AccntLoginReq{	
	private  OpUser    					opUser;		// 操作用户信息 required
	private String							accountId;	// 	账户id
	public OpUser getOpUser() {
		return opUser;
	}
	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	
}
