/*
 * Request for the rights issues of one or more accounts. The accntId list starts empty, so callers
 * can add ids straight to it. Offset and limit page the result and both default to zero.
 */
package cms.tmx.http.accnt;

import java.util.ArrayList;
import java.util.List;

public class RightsIssuesReq {
	private List<String> accntId = new ArrayList<>();
	private int offset;
	private int limit;

	public List<String> getAccntId() {
		return accntId;
	}

	public void setAccntId(List<String> accntId) {
		this.accntId = accntId;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
