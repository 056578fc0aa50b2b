/*
 * Request body for a paged order query over capital account ids within a date range, which can be
 * narrowed to one instruction id and to cancellable orders.
 */
package cms.tmx.http.query.marginxt;

import java.util.List;

public class XtGetOrdersReq {
	/**
	 * Both dates are plain strings; nothing here checks their format or that the begin date comes
	 * first.
	 */
	private String beginDate;
	private String endDate;
	private List<String> capitalAccountIds;
	private String instructionId;
	private int pageNum;
	/**
	 * An int flag rather than a boolean, so a request that never sets it carries 0, the Java
	 * default.
	 */
	private int canCancelFlag;
	private int pageSize;

	public String getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public List<String> getCapitalAccountIds() {
		return capitalAccountIds;
	}

	public void setCapitalAccountIds(List<String> capitalAccountIds) {
		this.capitalAccountIds = capitalAccountIds;
	}

	public String getInstructionId() {
		return instructionId;
	}

	public void setInstructionId(String instructionId) {
		this.instructionId = instructionId;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public int getCanCancelFlag() {
		return canCancelFlag;
	}

	public void setCanCancelFlag(int canCancelFlag) {
		this.canCancelFlag = canCancelFlag;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
