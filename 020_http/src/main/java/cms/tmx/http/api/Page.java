/*
 * All counters are ints that default to 0 and last defaults to false, so an instance never filled
 * in reads as zero rows on a page that is not the last. Nothing here derives pageNum from startRow
 * or checks totalRow against pageSize.
 */
package cms.tmx.http.api;

/**
 * Paging of a query: the request sets startRow (from 1) or pageNum, and pageSize; the reply adds
 * totalRow and whether this is the last page.
 */
public class Page {
	private int startRow;
	private int pageNum;
	private int pageSize;
	private int totalRow;
	private boolean last;

	public int getStartRow() {
		return startRow;
	}

	public void setStartRow(int startRow) {
		this.startRow = startRow;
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

	public int getTotalRow() {
		return totalRow;
	}

	public void setTotalRow(int totalRow) {
		this.totalRow = totalRow;
	}

	public boolean isLast() {
		return last;
	}

	public void setLast(boolean last) {
		this.last = last;
	}
}
