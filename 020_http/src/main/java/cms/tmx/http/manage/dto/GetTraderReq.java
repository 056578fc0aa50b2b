/*
 * Request for traders, carrying opUser, a Page and the userId list to look up. userId starts
 * empty, so ids can be added directly, and setUserId replaces the whole list.
 */
package cms.tmx.http.manage.dto;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;
import java.util.ArrayList;
import java.util.List;

public class GetTraderReq {
	private OpUser opUser;
	private Page page;
	private List<String> userId = new ArrayList<>();

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public List<String> getUserId() {
		return userId;
	}

	public void setUserId(List<String> userId) {
		this.userId = userId;
	}
}
