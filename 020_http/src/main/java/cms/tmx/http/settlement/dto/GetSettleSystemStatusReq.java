/*
 * Request for the settlement system status; it carries only the operating user.
 */
package cms.tmx.http.settlement.dto;

import cms.tmx.http.api.OpUser;

public class GetSettleSystemStatusReq {
	private OpUser opUser;

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
}
