/*
 * A mutable holder for an executions query, with defaults that let a caller set only the fields it
 * needs.
 */
package cms.tmx.api.news;

/**
 * The filter of an executions query: a 1-based page number and its size, the date range and the
 * security code.
 */
public class ExecutionsQueryParam {
	/**
	 * Pages count from 1, so a caller that never sets the page asks for the first one.
	 */
	private int pageNum = 1;
	/**
	 * Stays 0 until setPageSize is called.
	 */
	private int pageSize;
	/**
	 * The three strings start as "" rather than null, so their getters do not return null unless a
	 * setter passed null.
	 */
	private String startTime = "";
	private String endTime = "";
	private String code = "";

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

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
