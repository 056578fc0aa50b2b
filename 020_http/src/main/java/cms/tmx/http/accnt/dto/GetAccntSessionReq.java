/*
 * Request for the account sessions on one trade platform, naming the operating user and a list of
 * account ids. update copies all three fields from another request by reference, so both requests
 * then share the same list.
 */
package cms.tmx.http.accnt.dto;

import cms.tmx.http.api.OpUser;

import java.util.List;

public class GetAccntSessionReq {
	
	private OpUser opUser;
	private String tradePlatformId;
	private List<String> accntId;
	
	public void update(GetAccntSessionReq item) {
		setOpUser(item.getOpUser());
		setTradePlatformId(item.getTradePlatformId());
		setAccntId(item.getAccntId());
	}

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public String getTradePlatformId() {
		return tradePlatformId;
	}

	public void setTradePlatformId(String tradePlatformId) {
		this.tradePlatformId = tradePlatformId;
	}

	public List<String> getAccntId() {
		return accntId;
	}

	public void setAccntId(List<String> accntId) {
		this.accntId = accntId;
	}

}
