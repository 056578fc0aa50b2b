/*
 * Paging window made of three ints, offset, size and total, each reading 0 when unset.
 * GetIssuesReq and GetIssuesResp both carry one.
 */
package cms.tmx.http.data.dto;

public class Fragment {
	private int offset;
	private int size;
	private int total;

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
