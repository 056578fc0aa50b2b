/*
 * Carries a balance-sheet query result: an OpStatus, a Page, the market group and one Sofp object
 * that holds the sheet. All fields are plain references, so each one reads as null until its
 * setter is called.
 */
package cms.tmx.http.query;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;

/**
 * 查询资产负债表
 */
public class GetBalanceSheetResp {
	/**
	 * 操作状态
	 */
	private OpStatus status;
	
	/**
	 * 分页信息
	 */
	private Page page;
	
	/**
	 * 市场组
	 */
	private String marketGrp;
	
	/**
	 * 资产负债表
	 */
	private Sofp sofp;

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public String getMarketGrp() {
		return marketGrp;
	}

	public void setMarketGrp(String marketGrp) {
		this.marketGrp = marketGrp;
	}

	/**
	 * Returns null if setSofp was never called, for example on a reply that only reports a status.
	 */
	public Sofp getSofp() {
		return sofp;
	}

	public void setSofp(Sofp sofp) {
		this.sofp = sofp;
	}
	
}
