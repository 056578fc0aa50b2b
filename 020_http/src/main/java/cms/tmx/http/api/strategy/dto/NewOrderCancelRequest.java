/*
 * The request to cancel an order. It names the order by several ids, gives the account, cash,
 * securities and investor details along with the platform, and can carry a list of parties. Every
 * field is plain data with a getter and setter, and nothing checks that the ids match one another
 * or that any of them is filled in.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpUser;

import java.util.List;

public class NewOrderCancelRequest {
	OpUser opUser;
	Instrument instrument;
	/**
	 * Three separate order ids are carried side by side. None is derived from another, so the
	 * caller must fill in whichever ones the receiver expects.
	 */
	String origClOrdId;
	String orderId;
	String clOrdId;
	String secondaryClOrdId;
	String account;
	/**
	 * A primitive int, so it reads as 0 when never set.
	 */
	int orderQty;

	String extCashAccntId;
	String extSecAccntId;
	String reference;

	String tradePlatformId;
	String investorId;

	/**
	 * May be null when unset. The getter returns this same list object, so changes to it show up
	 * in the request.
	 */
	List<Party> party;

	public String getInvestorId() {
		return investorId;
	}

	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}

	public OpUser getOpUser() {
		return opUser;
	}

	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public String getOrigClOrdId() {
		return origClOrdId;
	}

	public void setOrigClOrdId(String origClOrdId) {
		this.origClOrdId = origClOrdId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getClOrdId() {
		return clOrdId;
	}

	public void setClOrdId(String clOrdId) {
		this.clOrdId = clOrdId;
	}

	public String getSecondaryClOrdId() {
		return secondaryClOrdId;
	}

	public void setSecondaryClOrdId(String secondaryClOrdId) {
		this.secondaryClOrdId = secondaryClOrdId;
	}

	public List<Party> getParty() {
		return party;
	}

	/**
	 * Stores the caller's list itself without copying it, so later changes the caller makes show
	 * up in this request.
	 */
	public void setParty(List<Party> party) {
		this.party = party;
	}

	public String getExtCashAccntId() {
		return extCashAccntId;
	}

	public void setExtCashAccntId(String extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}

	public String getExtSecAccntId() {
		return extSecAccntId;
	}

	public void setExtSecAccntId(String extSecAccntId) {
		this.extSecAccntId = extSecAccntId;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getTradePlatformId() {
		return tradePlatformId;
	}

	public void setTradePlatformId(String tradePlatformId) {
		this.tradePlatformId = tradePlatformId;
	}

	public int getOrderQty() {
		return orderQty;
	}

	public void setOrderQty(int orderQty) {
		this.orderQty = orderQty;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

}
