/*
 * Carries a balance-sheet query with the operating user, a market group and a cash account id, and
 * each setter stores its value unchanged. Unlike GetOrdersReq, it has no Page field.
 */
package cms.tmx.http.query;

import cms.tmx.http.api.OpUser;

/**
 * 查询资产负债表
 */
public class GetBalanceSheetReq {
	/**
	 * 操作用户
	 */
	private OpUser opUser;
	
	/**
	 * 市场组
	 */
	private String marketGrp;
	
	/**
	 *  子账号ID
	 */
	private String cashAccntId; 

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public String getMarketGrp() {
		return marketGrp;
	}

	public void setMarketGrp(String marketGrp) {
		this.marketGrp = marketGrp;
	}

	public String getCashAccntId() {
		return cashAccntId;
	}

	public void setCashAccntId(String cashAccntId) {
		this.cashAccntId = cashAccntId;
	}	
	
}
