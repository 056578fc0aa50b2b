/*
 * Copies a CcsPosition's account, code, name, volumes, cost and profit into public fields in the
 * shape the web pages take. Only the account and code have getters.
 */
package cms.tmx.metrics.topic.handler.impl;

import cms.tmx.entity.trade.CcsPosition;

/**
 * Web form of a position: the query (securities account and code) and the volumes and cost found.
 */
class WebPosition {
	/**
	 * The "" defaults last only until the constructor, which overwrites every field with whatever
	 * the position's getters return, null included.
	 */
	public String extSecAccntId = "";
	public String code = "";
	public String name = "";
	public long totalVol;
	public long canVol;
	/**
	 * The frozen volume is kept as a double, while the total and available volumes are longs,
	 * matching the types the getters return.
	 */
	public double frozenVol;
	public double cost;
	public double profit;

	public WebPosition(CcsPosition pos) {
		this.extSecAccntId = pos.getExtSecAccId();
		this.code = pos.getSecId();
		this.name = pos.getSecName();
		this.totalVol = pos.getTotalVol();
		this.canVol = pos.getCanVol();
		this.frozenVol = pos.getFrozenVol();
		this.cost = pos.getCost();
		this.profit = pos.getProfit();
	}

	public String getExtSecAccntId() {
		return extSecAccntId;
	}

	public String getCode() {
		return code;
	}
}
