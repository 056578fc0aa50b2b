/*
 * Response listing the account sessions for one trade platform, together with an overall status.
 * update copies the status, platform id and session list from another response by reference, so
 * both objects then share the same list and OpStatus.
 */
package cms.tmx.http.accnt.dto;

import cms.tmx.http.api.OpStatus;

import java.util.List;

public class GetAccntSessionResp {

	private OpStatus opStatus;
	private String tradePlatformId;
	private List<AccntSession> accntSession;
	
	public void update(GetAccntSessionResp item) {
		setOpStatus(item.getOpStatus());
		setTradePlatformId(item.getTradePlatformId());
		setAccntSession(item.getAccntSession());
	}

	public OpStatus getOpStatus() {
		return opStatus;
	}

	public void setOpStatus(OpStatus opStatus) {
		this.opStatus = opStatus;
	}

	public String getTradePlatformId() {
		return tradePlatformId;
	}

	public void setTradePlatformId(String tradePlatformId) {
		this.tradePlatformId = tradePlatformId;
	}

	public List<AccntSession> getAccntSession() {
		return accntSession;
	}

	public void setAccntSession(List<AccntSession> accntSession) {
		this.accntSession = accntSession;
	}

}
