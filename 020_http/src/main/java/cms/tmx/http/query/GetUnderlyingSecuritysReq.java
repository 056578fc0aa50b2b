/*
 * Carries a query for margin-trading securities with the same three fields as
 * GetPledgeSecuritysReq: operating user, paging and a market string, and each setter stores its
 * value unchanged.
 */
package cms.tmx.http.query;

import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.Page;

/**
 * 获取融资融券证券信息请求
 */
public class GetUnderlyingSecuritysReq {
	/**
	 * 操作用户
	 */
	private OpUser opUser;
	
	/**
	 * 分页信息
	 */
	private Page page;
	
	/**
	 * 市场
	 */
	private String market;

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

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}
	
	
}
