/*
 * Order entry request: who sends it, which instrument and accounts, order type, side, quantity,
 * time in force and price, plus optional fields for matching, stop price, platform, underlying,
 * amount, list, settlement, clearing, expiry, pre-market bond indicator, yield data, a client
 * order id and parties. It only holds values; no field is checked, defaulted or derived from
 * another, so a caller builds a complete order by setting each field it needs. Unset objects stay
 * null, numbers 0 and party an empty list.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpUser;
import cms.tmx.http.api.marketdata.dto.YieldData;
import cms.tmx.http.query.TimeInForce;
import java.util.ArrayList;
import java.util.List;

public class NewOrderSingle {
	private OpUser opUser;
	private Instrument instrument;
	private String account;
	private String extCashAccntId;
	private String extSecAccntId;
	private OrdType ordType;
	private Side side;
	/**
	 * orderQty, price and orderAmount are independent doubles; nothing keeps orderAmount equal to
	 * orderQty times price, e.g. 100 at 9.8 does not set 980.
	 */
	private double orderQty;
	/**
	 * tif uses TimeInForce from the query package.
	 */
	private TimeInForce tif;
	private double price;
	private String positionEffect;
	/**
	 * purpose and maxPriceLevels are ints whose 0 default cannot be told apart from a deliberate
	 * 0.
	 */
	private int purpose;
	private String investorId;
	private String investorSecId;
	private MatchType matchType;
	private int maxPriceLevels;
	/**
	 * stopPx defaults to 0.0 like price; there is no separate marker for absence.
	 */
	private double stopPx;
	private String tradePlatformId;
	/**
	 * underlying is a second Instrument, kept apart from instrument.
	 */
	private Instrument underlying;
	private double orderAmount;
	private String attachment;
	private String listId;
	private SettlType settlType;
	private String cfetsUserId;
	/**
	 * settlType and clearingMethod are enums; clearingMethod takes one of the two ClearingMethod
	 * constants or stays null.
	 */
	private ClearingMethod clearingMethod;
	/**
	 * expireTime is a plain string, neither parsed nor compared with anything here.
	 */
	private String expireTime;
	/**
	 * preMarketBondIndicator is a free string; no fixed set of codes is enforced.
	 */
	private String preMarketBondIndicator;
	private YieldData yieldData;
	/**
	 * clOrdId is not generated here; it stays null unless the caller sets it.
	 */
	private String clOrdId;
	/**
	 * Starts as an empty list so parties can be added through getParty without a null check;
	 * setParty swaps in the caller's list, which later additions then modify.
	 */
	private List<Party> party = new ArrayList<>();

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

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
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

	public OrdType getOrdType() {
		return ordType;
	}

	public void setOrdType(OrdType ordType) {
		this.ordType = ordType;
	}

	public Side getSide() {
		return side;
	}

	public void setSide(Side side) {
		this.side = side;
	}

	public double getOrderQty() {
		return orderQty;
	}

	public void setOrderQty(double orderQty) {
		this.orderQty = orderQty;
	}

	public TimeInForce getTif() {
		return tif;
	}

	public void setTif(TimeInForce tif) {
		this.tif = tif;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getPositionEffect() {
		return positionEffect;
	}

	public void setPositionEffect(String positionEffect) {
		this.positionEffect = positionEffect;
	}

	public int getPurpose() {
		return purpose;
	}

	public void setPurpose(int purpose) {
		this.purpose = purpose;
	}

	public String getInvestorId() {
		return investorId;
	}

	public void setInvestorId(String investorId) {
		this.investorId = investorId;
	}

	public String getInvestorSecId() {
		return investorSecId;
	}

	public void setInvestorSecId(String investorSecId) {
		this.investorSecId = investorSecId;
	}

	public MatchType getMatchType() {
		return matchType;
	}

	public void setMatchType(MatchType matchType) {
		this.matchType = matchType;
	}

	public int getMaxPriceLevels() {
		return maxPriceLevels;
	}

	public void setMaxPriceLevels(int maxPriceLevels) {
		this.maxPriceLevels = maxPriceLevels;
	}

	public double getStopPx() {
		return stopPx;
	}

	public void setStopPx(double stopPx) {
		this.stopPx = stopPx;
	}

	public String getTradePlatformId() {
		return tradePlatformId;
	}

	public void setTradePlatformId(String tradePlatformId) {
		this.tradePlatformId = tradePlatformId;
	}

	public Instrument getUnderlying() {
		return underlying;
	}

	public void setUnderlying(Instrument underlying) {
		this.underlying = underlying;
	}

	public double getOrderAmount() {
		return orderAmount;
	}

	public void setOrderAmount(double orderAmount) {
		this.orderAmount = orderAmount;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public String getListId() {
		return listId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}

	public SettlType getSettlType() {
		return settlType;
	}

	public void setSettlType(SettlType settlType) {
		this.settlType = settlType;
	}

	public String getCfetsUserId() {
		return cfetsUserId;
	}

	public void setCfetsUserId(String cfetsUserId) {
		this.cfetsUserId = cfetsUserId;
	}

	public ClearingMethod getClearingMethod() {
		return clearingMethod;
	}

	public void setClearingMethod(ClearingMethod clearingMethod) {
		this.clearingMethod = clearingMethod;
	}

	public String getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}

	public String getPreMarketBondIndicator() {
		return preMarketBondIndicator;
	}

	public void setPreMarketBondIndicator(String preMarketBondIndicator) {
		this.preMarketBondIndicator = preMarketBondIndicator;
	}

	public YieldData getYieldData() {
		return yieldData;
	}

	public void setYieldData(YieldData yieldData) {
		this.yieldData = yieldData;
	}

	public String getClOrdId() {
		return clOrdId;
	}

	public void setClOrdId(String clOrdId) {
		this.clOrdId = clOrdId;
	}

	public List<Party> getParty() {
		return party;
	}

	public void setParty(List<Party> party) {
		this.party = party;
	}
}
