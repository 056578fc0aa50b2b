/*
 * Request to cancel an earlier order list, naming it by origListId. It also carries the operator,
 * market group, the orders, a free-form attachment, and the trading platform and application ids.
 * Each field starts as null and has only a plain getter and setter, so nothing here checks which
 * fields are filled.
 */
package cms.tmx.http.api.trade.dto;

import cms.tmx.http.api.OpUser;

public class DoListCancelReq {
	private OpUser opUser;
	private String marketGrp;
	private String origListId;
	private String attachment;
	/**
	 * Holds the legs through an Orders wrapper; the setter keeps the given object, not a copy.
	 */
	private Orders orders;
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

	public String getOrigListId() {
		return origListId;
	}

	public void setOrigListId(String origListId) {
		this.origListId = origListId;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public Orders getOrders() {
		return orders;
	}

	public void setOrders(Orders orders) {
		this.orders = orders;
	}

	public String getTradePlatformId() {
		return tradePlatformId;
	}

	public void setTradePlatformId(String tradePlatformId) {
		this.tradePlatformId = tradePlatformId;
	}
}
