/*
 * Request body for a paged position query, narrowed by account type and level, a market group, a
 * list of account ids and a date range, with a switch for zero positions.
 */
package cms.tmx.http.query.marginxt;

import java.util.ArrayList;
import java.util.List;

public class XtGetPositionsReq {
	private int accntType;
	private String marketGroup;
	/**
	 * Starts as an empty ArrayList, so ids can be added through the getter; the setter swaps in
	 * the caller's list, which may be null.
	 */
	private List<String> accntId = new ArrayList<>();
	private String endDate;
	private String beginDate;
	/**
	 * False when never set; its getter is named getIncludeZero rather than isIncludeZero.
	 */
	private boolean includeZero;
	private int pageNum;
	private int pageSize;
	/**
	 * Like the paging fields, 0 when never set.
	 */
	private int accntLevel;

	public int getAccntType() {
		return accntType;
	}

	public void setAccntType(int accntType) {
		this.accntType = accntType;
	}

	public String getMarketGroup() {
		return marketGroup;
	}

	public void setMarketGroup(String marketGroup) {
		this.marketGroup = marketGroup;
	}

	public List<String> getAccntId() {
		return accntId;
	}

	public void setAccntId(List<String> accntId) {
		this.accntId = accntId;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public boolean getIncludeZero() {
		return includeZero;
	}

	public void setIncludeZero(boolean includeZero) {
		this.includeZero = includeZero;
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

	public int getAccntLevel() {
		return accntLevel;
	}

	public void setAccntLevel(int accntLevel) {
		this.accntLevel = accntLevel;
	}
}
