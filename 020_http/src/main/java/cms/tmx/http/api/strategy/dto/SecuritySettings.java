/*
 * Collects per-security strategy settings: the traded and hedge instruments with their settlement
 * types, bid and offer reference and hedge price formulas, quantities, fill caps, price limits,
 * slips, side and position effect, a time window and fill statistics. Every field except
 * fullFilledCancel is a reference type, so an unset value reads as null rather than zero. Price
 * formulas and the per-side limits are kept as strings, while upLimit and floorLimit are Doubles,
 * so callers must know which form each field uses. The class only stores values; no method checks
 * ranges or links one field to another.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.query.PositionEffect;

import java.util.List;

public class SecuritySettings {
	Instrument instrument;
	/**
	 * Has no initialiser, so getStrategyCondition() returns null until a list is set.
	 */
	List<StrategyCondition> strategyCondition;
	/**
	 * Reference-price formulas are held as raw text; nothing here parses or evaluates them.
	 */
	String bidRefPriceFormula;
	String offerRefPriceFormula;
	/**
	 * Single quantity stored independently of bidQty, offerQty and the Double totalQty below; none
	 * is derived from the others.
	 */
	Integer qty;
	SettlType settlType;
	/**
	 * Hedge leg: its own instrument, bid and offer price formulas and settlement type, set
	 * independently of the main instrument's.
	 */
	Instrument hedgeInstrument;
	String bidHedgePriceFormula;
	String offerHedgePriceFormula;
	SettlType hedgeSettlType;
	/**
	 * Fill caps are boxed Integers while filledQty below is a Long, so a comparison needs unboxing
	 * and widening, and a null cap throws NullPointerException if unboxed.
	 */
	Integer maxAllowFilledQty;
	String cfetsTraderId;
	Integer maxHaveFilledQty;
	/**
	 * The only primitive field, so it reads false when never set rather than null.
	 */
	private boolean fullFilledCancel;
	/**
	 * Per-side price bounds kept as strings, unlike the Double upLimit and floorLimit further
	 * down.
	 */
	private String bidUpLimit;
	private String bidFloorLimit;
	private String offerUpLimit;
	private String offerFloorLimit;
	Integer bidQty;
	Integer offerQty;
	ActiveBenchmarkPricingSettings pricSetting;
	/**
	 * Per-side slips as boxed Doubles; auto-unboxing a null slip throws NullPointerException.
	 */
	Double bidPriceSlip;
	Double offerPriceSlip;
	PositionEffect positionEffect;// 开平标识
	Side side;
	Double upLimit;
	Double floorLimit;
	Double totalQty;
	/**
	 * Start and end of the time window are plain strings; nothing here parses or orders them.
	 */
	String startTime;
	String endTime;
	/**
	 * Fill statistics: filled quantity as a Long, average price and fill percentage as Doubles;
	 * this class does not compute filledPercent from filledQty and totalQty.
	 */
	Long filledQty;
	Double avgPx;
	Double filledPercent;

	
	public Instrument getInstrument() {
		return instrument;
	}
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}
	public List<StrategyCondition> getStrategyCondition() {
		return strategyCondition;
	}
	public void setStrategyCondition(List<StrategyCondition> strategyCondition) {
		this.strategyCondition = strategyCondition;
	}
	public String getBidRefPriceFormula() {
		return bidRefPriceFormula;
	}
	public void setBidRefPriceFormula(String bidRefPriceFormula) {
		this.bidRefPriceFormula = bidRefPriceFormula;
	}
	public String getOfferRefPriceFormula() {
		return offerRefPriceFormula;
	}
	public void setOfferRefPriceFormula(String offerRefPriceFormula) {
		this.offerRefPriceFormula = offerRefPriceFormula;
	}
	public Integer getQty() {
		return qty;
	}
	public void setQty(Integer qty) {
		this.qty = qty;
	}
	public SettlType getSettlType() {
		return settlType;
	}
	public void setSettlType(SettlType settlType) {
		this.settlType = settlType;
	}
	public Instrument getHedgeInstrument() {
		return hedgeInstrument;
	}
	public void setHedgeInstrument(Instrument hedgeInstrument) {
		this.hedgeInstrument = hedgeInstrument;
	}
	public String getBidHedgePriceFormula() {
		return bidHedgePriceFormula;
	}
	public void setBidHedgePriceFormula(String bidHedgePriceFormula) {
		this.bidHedgePriceFormula = bidHedgePriceFormula;
	}
	public String getOfferHedgePriceFormula() {
		return offerHedgePriceFormula;
	}
	public void setOfferHedgePriceFormula(String offerHedgePriceFormula) {
		this.offerHedgePriceFormula = offerHedgePriceFormula;
	}
	public SettlType getHedgeSettlType() {
		return hedgeSettlType;
	}
	public void setHedgeSettlType(SettlType hedgeSettlType) {
		this.hedgeSettlType = hedgeSettlType;
	}
	public Integer getMaxAllowFilledQty() {
		return maxAllowFilledQty;
	}
	public void setMaxAllowFilledQty(Integer maxAllowFilledQty) {
		this.maxAllowFilledQty = maxAllowFilledQty;
	}
	public String getCfetsTraderId() {
		return cfetsTraderId;
	}
	public void setCfetsTraderId(String cfetsTraderId) {
		this.cfetsTraderId = cfetsTraderId;
	}
	public Integer getMaxHaveFilledQty() {
		return maxHaveFilledQty;
	}
	public void setMaxHaveFilledQty(Integer maxHaveFilledQty) {
		this.maxHaveFilledQty = maxHaveFilledQty;
	}
	public boolean isFullFilledCancel() {
		return fullFilledCancel;
	}
	public void setFullFilledCancel(boolean fullFilledCancel) {
		this.fullFilledCancel = fullFilledCancel;
	}
	public String getBidUpLimit() {
		return bidUpLimit;
	}
	public void setBidUpLimit(String bidUpLimit) {
		this.bidUpLimit = bidUpLimit;
	}
	public String getBidFloorLimit() {
		return bidFloorLimit;
	}
	public void setBidFloorLimit(String bidFloorLimit) {
		this.bidFloorLimit = bidFloorLimit;
	}
	public String getOfferUpLimit() {
		return offerUpLimit;
	}
	public void setOfferUpLimit(String offerUpLimit) {
		this.offerUpLimit = offerUpLimit;
	}
	public String getOfferFloorLimit() {
		return offerFloorLimit;
	}
	public void setOfferFloorLimit(String offerFloorLimit) {
		this.offerFloorLimit = offerFloorLimit;
	}
	public Integer getBidQty() {
		return bidQty;
	}
	public void setBidQty(Integer bidQty) {
		this.bidQty = bidQty;
	}
	public Integer getOfferQty() {
		return offerQty;
	}
	public void setOfferQty(Integer offerQty) {
		this.offerQty = offerQty;
	}
	public ActiveBenchmarkPricingSettings getPricSetting() {
		return pricSetting;
	}
	public void setPricSetting(ActiveBenchmarkPricingSettings pricSetting) {
		this.pricSetting = pricSetting;
	}
	public Double getBidPriceSlip() {
		return bidPriceSlip;
	}
	public void setBidPriceSlip(Double bidPriceSlip) {
		this.bidPriceSlip = bidPriceSlip;
	}
	public Double getOfferPriceSlip() {
		return offerPriceSlip;
	}
	public void setOfferPriceSlip(Double offerPriceSlip) {
		this.offerPriceSlip = offerPriceSlip;
	}
	public PositionEffect getPositionEffect() {
		return positionEffect;
	}
	public void setPositionEffect(PositionEffect positionEffect) {
		this.positionEffect = positionEffect;
	}
	public Side getSide() {
		return side;
	}
	public void setSide(Side side) {
		this.side = side;
	}
	public Double getUpLimit() {
		return upLimit;
	}
	public void setUpLimit(Double upLimit) {
		this.upLimit = upLimit;
	}
	public Double getFloorLimit() {
		return floorLimit;
	}
	public void setFloorLimit(Double floorLimit) {
		this.floorLimit = floorLimit;
	}
	public Double getTotalQty() {
		return totalQty;
	}
	public void setTotalQty(Double totalQty) {
		this.totalQty = totalQty;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public Long getFilledQty() {
		return filledQty;
	}
	public void setFilledQty(Long filledQty) {
		this.filledQty = filledQty;
	}
	public Double getAvgPx() {
		return avgPx;
	}
	public void setAvgPx(Double avgPx) {
		this.avgPx = avgPx;
	}
	public Double getFilledPercent() {
		return filledPercent;
	}
	public void setFilledPercent(Double filledPercent) {
		this.filledPercent = filledPercent;
	}
	
}
