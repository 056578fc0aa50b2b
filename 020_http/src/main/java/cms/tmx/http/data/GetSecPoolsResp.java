/*
 * Securities pool reply: a Page, an OpStatus and a list of SecPool entries, each of which nests
 * its instruments under secList. All fields start null.
 */
package cms.tmx.http.data;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;
import java.util.List;

public class GetSecPoolsResp {
	private Page page;
	private List<SecPool> pool;
	private OpStatus status;

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public List<SecPool> getPool() {
		return pool;
	}

	public void setPool(List<SecPool> pool) {
		this.pool = pool;
	}

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}
}
