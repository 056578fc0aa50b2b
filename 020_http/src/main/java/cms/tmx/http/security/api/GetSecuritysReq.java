/*
 * Paging request for securities: the offset is a boxed Integer that can stay null, while the limit
 * is an int that defaults to 0.
 */
package cms.tmx.http.security.api;

public class GetSecuritysReq {
	private Integer offset;
	private int limit;

	public Integer getOffset() {
		return offset;
	}

	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
