/*
 * Describes an over-the-counter order: its type string, accntLevel, underlying and traded
 * Instrument, side, price, trade and contract-expiry dates, Party and counterparty name, an
 * attachment, the AccntSecInfo list, and the order amount and quantity. It only holds values.
 * Nothing here checks that amount, quantity and price agree, and none of them is computed from the
 * others.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.Party;
import cms.tmx.http.base.AccntLevel;
import java.util.ArrayList;
import java.util.List;

public class OtcOrderDetail {
	private String type;
	private AccntLevel accntLevel;
	private Instrument underlying;
	private Instrument instrument;
	/**
	 * Side is a plain string here, unlike SimpleDetail and TaskArgument, which use the Side type,
	 * so its value isn't checked against that enum.
	 */
	private String side;
	private double price;
	/**
	 * Both dates are plain strings in whatever format the caller supplies.
	 */
	private String tradeDate;
	private String contractExpireDate;
	private Party party;
	private String attachment;
	private String counterPartyName;
	/**
	 * Starts as an empty list, so callers can add entries without a null check. setAccntSecInfo
	 * replaces the list object, so passing null there makes the field null again.
	 */
	private List<AccntSecInfo> accntSecInfo = new ArrayList<>();
	private double orderAmount;
	private double orderQty;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public AccntLevel getAccntLevel() {
		return accntLevel;
	}

	public void setAccntLevel(AccntLevel accntLevel) {
		this.accntLevel = accntLevel;
	}

	public Instrument getUnderlying() {
		return underlying;
	}

	public void setUnderlying(Instrument underlying) {
		this.underlying = underlying;
	}

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public String getSide() {
		return side;
	}

	public void setSide(String side) {
		this.side = side;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getTradeDate() {
		return tradeDate;
	}

	public void setTradeDate(String tradeDate) {
		this.tradeDate = tradeDate;
	}

	public String getContractExpireDate() {
		return contractExpireDate;
	}

	public void setContractExpireDate(String contractExpireDate) {
		this.contractExpireDate = contractExpireDate;
	}

	public Party getParty() {
		return party;
	}

	public void setParty(Party party) {
		this.party = party;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public String getCounterPartyName() {
		return counterPartyName;
	}

	public void setCounterPartyName(String counterPartyName) {
		this.counterPartyName = counterPartyName;
	}

	public List<AccntSecInfo> getAccntSecInfo() {
		return accntSecInfo;
	}

	public void setAccntSecInfo(List<AccntSecInfo> accntSecInfo) {
		this.accntSecInfo = accntSecInfo;
	}

	public double getOrderAmount() {
		return orderAmount;
	}

	public void setOrderAmount(double orderAmount) {
		this.orderAmount = orderAmount;
	}

	public double getOrderQty() {
		return orderQty;
	}

	public void setOrderQty(double orderQty) {
		this.orderQty = orderQty;
	}
}
