/*
 * Holds a futures contract's parameters: date and delivery values as Strings, a list of
 * underlyings, the ctd and exchangeCtds instruments, numeric price and order values, and unit
 * Strings. Fields are independent and set only through setters, except marginRate, which is
 * package-private and starts at 6 instead of zero.
 */
package cms.tmx.http.security.dto;

import cms.tmx.http.api.Instrument;

import java.util.List;

public class FutureParams {
	private String contractMonth;
	private String deliveryYear;
	private String deliveryMonth;
	private String firstDeliveryDate;
	private String lastDeliveryDate;
	/**
	 * Starts at 6 rather than 0, so a contract whose margin rate is never set still reports 6;
	 * setMarginRate overrides it, including with 0.
	 */
	double marginRate = 6;
	private String payDate;
	/**
	 * Null until set; the getter returns this list reference itself, so callers that modify it
	 * change this object's state.
	 */
	private List<Underlying> underlying;
	private Instrument ctd;
	/**
	 * Also stored and returned by reference, and separate from the single ctd field; nothing here
	 * checks that ctd appears in this list.
	 */
	private List<Instrument> exchangeCtds;
	/**
	 * An int rather than a boolean, so values other than 0 and 1 are accepted without checks.
	 */
	private int isDeferred;
	private double priceTick;
	private String currency;
	private String deliveryVarity;
	/**
	 * maxOrderAmt and minOrderAmt both default to 0.0 and are never compared, so a minimum above
	 * the maximum is stored as given.
	 */
	private double maxOrderAmt;
	private double minOrderAmt;
	private String quoteUnit;
	private String tradeUnit;

	public String getContractMonth() {
		return contractMonth;
	}

	public void setContractMonth(String contractMonth) {
		this.contractMonth = contractMonth;
	}

	public String getDeliveryYear() {
		return deliveryYear;
	}

	public void setDeliveryYear(String deliveryYear) {
		this.deliveryYear = deliveryYear;
	}

	public String getDeliveryMonth() {
		return deliveryMonth;
	}

	public void setDeliveryMonth(String deliveryMonth) {
		this.deliveryMonth = deliveryMonth;
	}

	public String getFirstDeliveryDate() {
		return firstDeliveryDate;
	}

	public void setFirstDeliveryDate(String firstDeliveryDate) {
		this.firstDeliveryDate = firstDeliveryDate;
	}

	public String getLastDeliveryDate() {
		return lastDeliveryDate;
	}

	public void setLastDeliveryDate(String lastDeliveryDate) {
		this.lastDeliveryDate = lastDeliveryDate;
	}

	public double getMarginRate() {
		return marginRate;
	}

	public void setMarginRate(double marginRate) {
		this.marginRate = marginRate;
	}

	public String getPayDate() {
		return payDate;
	}

	public void setPayDate(String payDate) {
		this.payDate = payDate;
	}

	public List<Underlying> getUnderlying() {
		return underlying;
	}

	public void setUnderlying(List<Underlying> underlying) {
		this.underlying = underlying;
	}

	public Instrument getCtd() {
		return ctd;
	}

	public void setCtd(Instrument ctd) {
		this.ctd = ctd;
	}

	public List<Instrument> getExchangeCtds() {
		return exchangeCtds;
	}

	public void setExchangeCtds(List<Instrument> exchangeCtds) {
		this.exchangeCtds = exchangeCtds;
	}

	public double getPriceTick() {
		return priceTick;
	}

	public void setPriceTick(double priceTick) {
		this.priceTick = priceTick;
	}

	public int getIsDeferred() {
		return isDeferred;
	}

	public void setIsDeferred(int isDeferred) {
		this.isDeferred = isDeferred;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getDeliveryVarity() {
		return deliveryVarity;
	}

	public void setDeliveryVarity(String deliveryVarity) {
		this.deliveryVarity = deliveryVarity;
	}

	public double getMaxOrderAmt() {
		return maxOrderAmt;
	}

	public void setMaxOrderAmt(double maxOrderAmt) {
		this.maxOrderAmt = maxOrderAmt;
	}

	public double getMinOrderAmt() {
		return minOrderAmt;
	}

	public void setMinOrderAmt(double minOrderAmt) {
		this.minOrderAmt = minOrderAmt;
	}

	public String getQuoteUnit() {
		return quoteUnit;
	}

	public void setQuoteUnit(String quoteUnit) {
		this.quoteUnit = quoteUnit;
	}

	public String getTradeUnit() {
		return tradeUnit;
	}

	public void setTradeUnit(String tradeUnit) {
		this.tradeUnit = tradeUnit;
	}
}
