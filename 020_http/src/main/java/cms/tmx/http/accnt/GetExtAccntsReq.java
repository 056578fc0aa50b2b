/*
 * Query body for GetExtAccnts: the operator, a list of Accnt entries and a Page.
 * AccountServiceApi.getAccountList sends it as given, so the caller must fill opUser and page
 * itself.
 */
package cms.tmx.http.accnt;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;

import java.util.List;

public class GetExtAccntsReq {
	private OpUser opUser;
	private List<Accnt> extAccnt;
	private Page page;
	
	
	public OpUser getOpUser() {
		return opUser;
	}
	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	public List<Accnt> getExtAccnt() {
		return extAccnt;
	}
	public void setExtAccnt(List<Accnt> extAccnt) {
		this.extAccnt = extAccnt;
	}
	public Page getPage() {
		return page;
	}
	public void setPage(Page page) {
		this.page = page;
	}
}
