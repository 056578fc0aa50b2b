/*
 * Response to a trader request: the OpStatus and the UserTrader list, which stays null until set.
 */
package cms.tmx.http.manage.dto;

import cms.tmx.http.api.OpStatus;
import java.util.List;

public class GetTraderResp {
	private OpStatus status;
	private List<UserTrader> userTrader;

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public List<UserTrader> getUserTrader() {
		return userTrader;
	}

	public void setUserTrader(List<UserTrader> userTrader) {
		this.userTrader = userTrader;
	}
}
