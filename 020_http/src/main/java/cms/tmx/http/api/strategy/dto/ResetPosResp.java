/*
 * Wraps the OpStatus returned for a position-reset request, with one getter and setter.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.OpStatus;

public class ResetPosResp {

	OpStatus status;

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}
	
	
}
