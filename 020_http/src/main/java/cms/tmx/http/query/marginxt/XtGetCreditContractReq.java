/*
 * Request body for a paged credit contract query, filtered by cash and security account id lists
 * and an optional market and security id.
 */
package cms.tmx.http.query.marginxt;

import java.util.List;

public class XtGetCreditContractReq {
	/**
	 * Both id lists stay null until set; nothing in this class creates an empty list.
	 */
	private List<String> cashAccntId;
	private List<String> secAccntId;
	private String market;
	private String securityId;
	/**
	 * The int paging and level fields are 0 when never set, because Java zero-initialises them.
	 */
	private int pageNum;
	private int pageSize;
	private int accntLevel;

	public List<String> getCashAccntId() {
		return cashAccntId;
	}

	public void setCashAccntId(List<String> cashAccntId) {
		this.cashAccntId = cashAccntId;
	}

	public List<String> getSecAccntId() {
		return secAccntId;
	}

	public void setSecAccntId(List<String> secAccntId) {
		this.secAccntId = secAccntId;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getSecurityId() {
		return securityId;
	}

	public void setSecurityId(String securityId) {
		this.securityId = securityId;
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
