/*
 * Per-account figures for an order: the account, a quantity and an amount, plus an available
 * quantity that lives only in memory.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.base.AccountId;

public class AccntSecInfo {
	/**
	 * 账户号
	 */
	private AccountId  accountId;
	/**
	 * 母单申报数量
	 */
	private double   			orderQty;
	/**
	 * 母单申报金额
	 */
	private double      orderAmount;
	/**
	 * Marked transient, so Java serialization skips it and a deserialized copy reads 0.0 here
	 * until setAvailableQty is called again.
	 */
	private transient double availableQty;
	public AccountId getAccountId() {
		return accountId;
	}
	public double getOrderQty() {
		return orderQty;
	}
	public double getOrderAmount() {
		return orderAmount;
	}
	public void setAccountId(AccountId accountId) {
		this.accountId = accountId;
	}
	public void setOrderQty(double orderQty) {
		this.orderQty = orderQty;
	}
	public void setOrderAmount(double orderAmount) {
		this.orderAmount = orderAmount;
	}
	public double getAvailableQty() {
		return availableQty;
	}
	public void setAvailableQty(double availableQty) {
		this.availableQty = availableQty;
	}
}
