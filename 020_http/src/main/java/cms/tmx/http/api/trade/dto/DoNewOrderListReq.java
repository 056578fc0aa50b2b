/*
 * Request to submit a new order list: the operator, market group, the legs wrapped in Orders, a
 * list id, and the trading platform and application ids. It has the same shape as the cancel
 * request, except that it names the list by clListId instead of origListId and carries no
 * attachment.
 */
package cms.tmx.http.api.trade.dto;

import cms.tmx.http.api.OpUser;

public class DoNewOrderListReq {
	private OpUser opUser;
	private String marketGrp;
	private Orders orders;
	private String clListId;
	private String tradePlatformId;
	private String applId;

	public String getApplId() {
		return applId;
	}

	public void setApplId(String applId) {
		this.applId = applId;
	}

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

	public Orders getOrders() {
		return orders;
	}

	public void setOrders(Orders orders) {
		this.orders = orders;
	}

	public String getClListId() {
		return clListId;
	}

	public void setClListId(String clListId) {
		this.clListId = clListId;
	}

	public String getTradePlatformId() {
		return tradePlatformId;
	}

	public void setTradePlatformId(String tradePlatformId) {
		this.tradePlatformId = tradePlatformId;
	}

}
