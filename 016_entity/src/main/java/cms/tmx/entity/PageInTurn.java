/*
 * Carries one page of a row-offset query: its start row, page size (150 unless set), total row
 * count, a parameter, a key and the page's results. next() advances to the following page and
 * leaves its results null for the caller to fill. hasNext() compares the total with the end of the
 * current page.
 */
package cms.tmx.entity;

import cms.tmx.api.trade.info.IPageInTurn;

import java.util.List;

public class PageInTurn<K, P, S> implements IPageInTurn<K, P, S> {

	private int startRow;
	private int pageSize = 150;
	private int totalRow;
	private P param;
	private K key;
	private List<S> resList;

	public int getStartRow() {
		return startRow;
	}

	public void setStartRow(int startRow) {
		this.startRow = startRow;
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

	public P getParam() {
		return param;
	}

	public void setParam(P param) {
		this.param = param;
	}

	public K getKey() {
		return key;
	}

	public void setKey(K key) {
		this.key = key;
	}

	public List<S> getResList() {
		return resList;
	}

	public void setResList(List<S> resList) {
		this.resList = resList;
	}

	public PageInTurn<K, P, S> next() {
		PageInTurn<K, P, S> page = new PageInTurn<>();
		page.setStartRow(getStartRow() + getPageSize());
		page.setKey(getKey());
		// The new page's size is always 150, whatever this page's size was, though its start
		// advanced by this page's size.
		page.setPageSize(150);
		page.setParam(getParam());
		page.setTotalRow(getTotalRow());
		page.setResList(null);
		return page;
	}

	public boolean hasNext() {
		// True while the total is at least the current page's end, e.g. with a total of 300, start
		// 0 and start 150 give true and start 300 gives false.
		if (getTotalRow() >= getStartRow() + pageSize)
			return true;
		return false;
	}

}
