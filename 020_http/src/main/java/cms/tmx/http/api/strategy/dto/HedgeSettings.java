/*
 * Mutable bean for hedge configuration: the hedge instrument, bid and offer price formulas (a main
 * pair plus pairs numbered 1 and 2), quantity-scale percentages, a fill delay in milliseconds, a
 * stop-loss amount, the settlement type and nested benchmark pricing settings. Accessors copy
 * references straight through, with no checks.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;

public class HedgeSettings
{
	private Instrument hedgeInstrument;						// 对冲标的
	private String bidHedgePriceFormula;					// 买入报价公式
	private String offerHedgePriceFormula;					// 卖出报价公式
	/**
	 * Stored as Integer, but the getter returns int, so getAlgoContractQtyScale and
	 * getHedgeContractQtyScale may only be called after their setters; with the field unset, the
	 * call unboxes null and throws NullPointerException.
	 */
	private Integer algoContractQtyScale;						// 原策略合同局部成交量比例(百分比)
	private Integer hedgeContractQtyScale;					// 对冲策略生成合同局部成交量比例（百分比）
	private Integer timeoutFill;								// 延期成交(单位毫秒)
	private Double stoplossFill;								// 止损注水(单位元)
	private SettlType hedgeSettlType;						// 交割方式
	/**
	 * pricSetting and the numbered formula fields are package-private, unlike the private fields
	 * above.
	 */
	HedgeBenchmarkPricingSettings pricSetting;
	/**
	 * The numbered formulas are independent strings; nothing here links them to the unnumbered bid
	 * and offer pair.
	 */
	String bid1HedgePriceFormula;
	String offer1HedgePriceFormula;
	String bid2HedgePriceFormula;
	String offer2HedgePriceFormula;

	public Instrument getHedgeInstrument()
	{
		return hedgeInstrument;
	}

	public void setHedgeInstrument(Instrument hedgeInstrument)
	{
		this.hedgeInstrument = hedgeInstrument;
	}

	public String getBidHedgePriceFormula()
	{
		return bidHedgePriceFormula;
	}

	public void setBidHedgePriceFormula(String bidHedgePriceFormula)
	{
		this.bidHedgePriceFormula = bidHedgePriceFormula;
	}

	public String getOfferHedgePriceFormula()
	{
		return offerHedgePriceFormula;
	}

	public void setOfferHedgePriceFormula(String offerHedgePriceFormula)
	{
		this.offerHedgePriceFormula = offerHedgePriceFormula;
	}

	/**
	 * Unboxes the Integer field; a null value throws here.
	 */
	public int getAlgoContractQtyScale()
	{
		return algoContractQtyScale;
	}



	/**
	 * Takes int and autoboxes it, so these setters can never put the field back to null.
	 */
	public void setAlgoContractQtyScale(int algoContractQtyScale)
	{
		this.algoContractQtyScale = algoContractQtyScale;
	}

	public int getHedgeContractQtyScale()
	{
		return hedgeContractQtyScale;
	}

	public void setHedgeContractQtyScale(int hedgeContractQtyScale)
	{
		this.hedgeContractQtyScale = hedgeContractQtyScale;
	}

	/**
	 * Returns the boxed value, which is null until setTimeoutFill is called; the setter itself
	 * accepts only a primitive int.
	 */
	public Integer getTimeoutFill()
	{
		return timeoutFill;
	}

	public void setTimeoutFill(int timeoutFill)
	{
		this.timeoutFill = timeoutFill;
	}

	public Double getStoplossFill()
	{
		return stoplossFill;
	}

	/**
	 * Takes a primitive double; getStoplossFill returns the boxed Double, which is null until this
	 * is called.
	 */
	public void setStoplossFill(double stoplossFill)
	{
		this.stoplossFill = stoplossFill;
	}

	public SettlType getHedgeSettlType()
	{
		return hedgeSettlType;
	}

	public void setHedgeSettlType(SettlType hedgeSettlType)
	{
		this.hedgeSettlType = hedgeSettlType;
	}

	public HedgeBenchmarkPricingSettings getPricSetting() {
		return pricSetting;
	}

	public void setPricSetting(HedgeBenchmarkPricingSettings pricSetting) {
		this.pricSetting = pricSetting;
	}

	public String getBid1HedgePriceFormula() {
		return bid1HedgePriceFormula;
	}

	public void setBid1HedgePriceFormula(String bid1HedgePriceFormula) {
		this.bid1HedgePriceFormula = bid1HedgePriceFormula;
	}

	public String getOffer1HedgePriceFormula() {
		return offer1HedgePriceFormula;
	}

	public void setOffer1HedgePriceFormula(String offer1HedgePriceFormula) {
		this.offer1HedgePriceFormula = offer1HedgePriceFormula;
	}

	public String getBid2HedgePriceFormula() {
		return bid2HedgePriceFormula;
	}

	public void setBid2HedgePriceFormula(String bid2HedgePriceFormula) {
		this.bid2HedgePriceFormula = bid2HedgePriceFormula;
	}

	public String getOffer2HedgePriceFormula() {
		return offer2HedgePriceFormula;
	}

	public void setOffer2HedgePriceFormula(String offer2HedgePriceFormula) {
		this.offer2HedgePriceFormula = offer2HedgePriceFormula;
	}
	
	
}
