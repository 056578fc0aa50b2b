/*
 * Request for threshold detail: the operating user plus a quota id, which is a primitive int and
 * so reads 0 when never set.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.OpUser;

public class GetThresholdDetailReq {

	private OpUser opUser;
	private int quotaId;
	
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
