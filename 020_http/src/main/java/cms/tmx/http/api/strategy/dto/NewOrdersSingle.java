/*
 * Holds one new single order as a mutable bean: who places it (OpUser), what is traded
 * (Instrument), price, quantity, side, time in force, account ids, an execution mode and an
 * attachment. Every field starts null or zero and is filled only through its setter, so a caller
 * builds the order field by field before passing it on. Nothing here checks that required fields
 * are filled or that values are in range. Side can be set either as text or as an int code, and
 * both overloads write the same field.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpUser;

public class NewOrdersSingle {
	private OpUser opUser;
	private Instrument instrument;
	private String ordType;
	private String extSecAccntId;
	private String extCashAccntId;
	/**
	 * price is a double, so it carries no fixed decimal scale, and it reads 0.0 when never set.
	 */
	private double price;
	/**
	 * orderQty is a primitive long, so an unset quantity reads 0 and can't be told apart from an
	 * explicit zero.
	 */
	private long orderQty;
	private String cfetsUserId;
	private String positionEffect;
	private String expireTime;
	private String investorId;
	private String account;
	/**
	 * tif is a boxed Integer, so unlike price and orderQty it stays null when unset, which lets a
	 * reader tell "not given" from 0.
	 */
	private Integer tif;
	private String tradePlatformId;
	private NewExecMode execMode;
	private String side;
	private String attachment;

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

	public String getOrdType() {
		return ordType;
	}

	public void setOrdType(String ordType) {
		this.ordType = ordType;
	}

	public String getExtSecAccntId() {
		return extSecAccntId;
	}

	public void setExtSecAccntId(String extSecAccntId) {
		this.extSecAccntId = extSecAccntId;
	}

	public String getExtCashAccntId() {
		return extCashAccntId;
	}

	public void setExtCashAccntId(String extCashAccntId) {
		this.extCashAccntId = extCashAccntId;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public long getOrderQty() {
		return orderQty;
	}

	public void setOrderQty(long orderQty) {
		this.orderQty = orderQty;
	}

	public String getCfetsUserId() {
		return cfetsUserId;
	}

	public void setCfetsUserId(String cfetsUserId) {
		this.cfetsUserId = cfetsUserId;
	}

	public String getPositionEffect() {
		return positionEffect;
	}

	public void setPositionEffect(String positionEffect) {
		this.positionEffect = positionEffect;
	}

	public String getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}

	public String getInvestorId() {
		return investorId;
	}

	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public Integer getTif() {
		return tif;
	}

	public void setTif(Integer tif) {
		this.tif = tif;
	}

	public String getTradePlatformId() {
		return tradePlatformId;
	}

	public void setTradePlatformId(String tradePlatformId) {
		this.tradePlatformId = tradePlatformId;
	}

	public NewExecMode getExecMode() {
		return execMode;
	}

	public void setExecMode(NewExecMode execMode) {
		this.execMode = execMode;
	}

	public String getSide() {
		return side;
	}

	public void setSide(String side) {
		this.side = side;
	}

	/**
	 * Side by its code (e.g. 49 buy, 50 sell), sent as text.
	 */
	public void setSide(int side) {
		// String.valueOf turns 49 into "49". This overload and setSide(String) write the same
		// field, so whichever is called last wins.
		this.side = String.valueOf(side);
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}
}
