/*
 * Request bean for the Xbond sub-contract query, holding the requesting user and a flag that
 * chooses user-only or all records.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpUser;

public class GetXbondSubContractsReq {
	
	OpUser opUser;		//*请求用户
	/**
	 * Defaults to true, so a request built without setOnlyUser asks only for user-related records.
	 */
	boolean onlyUser = true;	//*查询类型 true-仅查询用户相关的记录 false-查询全部记录(管理员可用)
	
	
	public OpUser getOpUser() {
		return opUser;
	}
	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	public boolean isOnlyUser() {
		return onlyUser;
	}
	public void setOnlyUser(boolean onlyUser) {
		this.onlyUser = onlyUser;
	}

	
	
}
