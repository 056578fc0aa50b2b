/*
 * Holds the arguments of one task: accntLevel, AccountId, Instrument, Side, price, orderQty, a
 * type string and matchType. Price and quantity are primitive doubles that read as 0 when unset,
 * while every other field defaults to null.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.http.base.AccountId;

public class TaskArgument {
	private AccntLevel accntLevel;
	private String type;
	private AccountId accountId;
	private Instrument instrument;
	private double orderQty;
	private double price;
	private Side side;
	/**
	 * matchType is a free string; nothing in this class limits its values.
	 */
	private String matchType;

	public AccntLevel getAccntLevel() {
		return accntLevel;
	}

	public void setAccntLevel(AccntLevel accntLevel) {
		this.accntLevel = accntLevel;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public AccountId getAccountId() {
		return accountId;
	}

	public void setAccountId(AccountId accountId) {
		this.accountId = accountId;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public double getOrderQty() {
		return orderQty;
	}

	public void setOrderQty(double orderQty) {
		this.orderQty = orderQty;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Side getSide() {
		return side;
	}

	public void setSide(Side side) {
		this.side = side;
	}

	public String getMatchType() {
		return matchType;
	}

	public void setMatchType(String matchType) {
		this.matchType = matchType;
	}
}
