/*
 * Request body for a paged query of underlying securities over a list of account ids.
 */
package cms.tmx.http.query.marginxt;

import java.util.ArrayList;
import java.util.List;

public class XtGetUnderlyingSecuritysReq {
	/**
	 * Starts empty, so ids can be added through the getter without a setter call.
	 */
	private List<String> accntId = new ArrayList<>();
	private int pageNum;
	private int pageSize;

	public List<String> getAccntId() {
		return accntId;
	}

	public void setAccntId(List<String> accntId) {
		this.accntId = accntId;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
