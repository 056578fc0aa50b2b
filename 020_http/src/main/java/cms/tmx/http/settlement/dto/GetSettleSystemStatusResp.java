/*
 * Reply of the settlement system status query: the status checked by ClearingNewServiceApi and the
 * SettleSystemStatus body that is handed back to the caller.
 */
package cms.tmx.http.settlement.dto;

import cms.tmx.http.api.OpStatus;

public class GetSettleSystemStatusResp {
	
	OpStatus status;
	
	SettleSystemStatus systemStatus;

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public SettleSystemStatus getSystemStatus() {
		return systemStatus;
	}

	public void setSystemStatus(SettleSystemStatus systemStatus) {
		this.systemStatus = systemStatus;
	}

	
	
	
}
