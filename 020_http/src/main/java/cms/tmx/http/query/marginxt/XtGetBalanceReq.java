/*
 * Request body for a paged balance query over a list of cash account ids, with page number, page
 * size and account level held as plain fields.
 */
package cms.tmx.http.query.marginxt;

import java.util.List;

public class XtGetBalanceReq {
	/**
	 * Null until set; unlike some other requests in this package, no empty list is created here.
	 */
	private List<String> cashAccntId;
	private int pageNum;
	private int pageSize;
	private int accntLevel;

	public List<String> getCashAccntId() {
		return cashAccntId;
	}

	public void setCashAccntId(List<String> cashAccntId) {
		this.cashAccntId = cashAccntId;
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
