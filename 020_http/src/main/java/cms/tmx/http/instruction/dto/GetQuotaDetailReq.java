/*
 * Request for one quota's detail: the operating user and a quota id.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.OpUser;

public class GetQuotaDetailReq {
	private OpUser opUser;
	/**
	 * Package-private rather than private; an unset id reads 0.
	 */
	int quotaId;
	public OpUser getOpUser() {
		return opUser;
	}
	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	public int getQuotaId() {
		return quotaId;
	}
	public void setQuotaId(int quotaId) {
		this.quotaId = quotaId;
	}
}
