/*
 * Holder for one executed leg: its ids, the related trade, a contract number, leg and order
 * statuses and a cumulative quantity. It has only getters and setters and no update method, so
 * copying one leg onto another means calling each setter.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.strategy.dto.OrdStatus;
import cms.tmx.http.api.trade.dto.LegStatus;
import cms.tmx.http.api.trade.dto.Trade;

public class LightingInsExecLeg {

	private String id;

	private String listId;

	private String orderId;
	
	/**
	 * Held by reference; getTrade returns the same object, so edits through it change this leg's
	 * trade.
	 */
	private Trade trade;

	private String contractNo;
	private LegStatus status;
	
	private OrdStatus ordStatus;
	/**
	 * Primitive, so it reads 0.0 until set and cannot be told apart from a stored zero.
	 */
	private double cumQty;


	public String getId() {
		return id;
	}

	public String getListId() {
		return listId;
	}

	public String getOrderId() {
		return orderId;
	}

	public Trade getTrade() {
		return trade;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setTrade(Trade trade) {
		this.trade = trade;
	}

	public String getContractNo() {
		return contractNo;
	}

	public LegStatus getStatus() {
		return status;
	}

	public OrdStatus getOrdStatus() {
		return ordStatus;
	}

	public double getCumQty() {
		return cumQty;
	}

	public void setContractNo(String contractNo) {
		this.contractNo = contractNo;
	}

	public void setStatus(LegStatus status) {
		this.status = status;
	}

	public void setOrdStatus(OrdStatus ordStatus) {
		this.ordStatus = ordStatus;
	}

	public void setCumQty(double cumQty) {
		this.cumQty = cumQty;
	}
}
