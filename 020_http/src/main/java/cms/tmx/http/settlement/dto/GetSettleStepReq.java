/*
 * Request body for the settlement step query, carrying only the operator.
 */
package cms.tmx.http.settlement.dto;

import cms.tmx.http.api.OpUser;

public class GetSettleStepReq {
	
	OpUser opUser;

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	
	
}
