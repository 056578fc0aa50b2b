/*
 * Carries a contract query: operating user, paging, market group, an external cash account id, a
 * market and a security id. It is a mutable bean whose setters store their arguments as given.
 * Fields that are never set stay null, and nothing here marks any filter as required.
 */
package cms.tmx.http.query;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;

/**
 * 合约查询请求
 */
public class GetCreditContractReq {
	/**
	 * 操作用户
	 */
	private OpUser opUser;
	
	/**
	 * 分页信息
	 */
	private Page page;

	/**
	 * 市场组
	 */
	private String marketGrp;
	
	/**
	 * 子账号ID
	 */
	private String extCashAccntId;
	
	/**
	 * 市场
	 */
	private String market;
	
	/**
	 * 证券ID
	 */
	private String securityId;

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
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
	 * Market and security id are stored as separate strings, and nothing here checks that the
	 * security belongs to the market.
	 */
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

	public String getExtCashAccntId() {
		return extCashAccntId;
	}

	public void setExtCashAccntId(String extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}		
	
}
