/*
 * Reply that holds only an OpStatus; it carries no contract data.
 */
package cms.tmx.http.futures.dto;

import cms.tmx.http.api.OpStatus;

public class GetArbitrageContractsResp {
	private OpStatus status;

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}
}
