/*
 * Reply to GetExtAccnts as Gson parses it in getAccountList. Its status goes to checkStatus, and
 * when no body arrives getAccountList returns an instance whose only field set is a status of 10.
 */
package cms.tmx.http.accnt;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;

import java.util.List;

public class GetExtAccntsResp{
	private OpStatus status;
	private List<Accnt> extAccnt;
	private Page page;
	
	
	public OpStatus getStatus() {
		return status;
	}
	public void setStatus(OpStatus status) {
		this.status = status;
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
