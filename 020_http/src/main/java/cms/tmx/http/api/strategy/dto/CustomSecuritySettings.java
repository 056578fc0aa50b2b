/*
 * Holds one instrument's market-making settings: reference-price formulas, quantities, price
 * limits, price slips, settlement type, fill and exposure caps, and behaviour flags. Each field is
 * read and written only through a plain getter or setter, with no validation and no link between
 * fields, so any rules on these values must be enforced by the code that fills or reads the
 * object. Until a setter runs, ints and doubles read 0, booleans false and references null.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;

/**
 * 单券MM高级配置，增加大小单控制
 */
public class CustomSecuritySettings {
    private Instrument instrument; //产品
    private String bidRefPriceFormula; //买入参考价公式
    private String offerRefPriceFormula; //卖出参考价公式
    /**
     * Quantities are plain ints with no range check, so zero or negative values are stored as
     * given.
     */
    private int bidQty; //买入数量
    private int offerQty; //卖出数量
    /**
     * The four limits are kept as unparsed strings, and this class does not convert them or
     * compare a floor with its upper limit.
     */
    private String bidUpLimit; //买入上限
    private String bidFloorLimit; //买入下限
    private String offerUpLimit; //卖出上限
    private String offerFloorLimit; //卖出下限
    /**
     * Unlike the other fields, the two slip fields have package access, so any class in
     * cms.tmx.http.api.strategy.dto can read or write them directly without going through the
     * accessors.
     */
    double bidPriceSlip; //买入对价价格偏移量
    double offerPriceSlip; //卖出对价价格偏移量
    private SettlType settlType; //交割日期
    private boolean fullFilledCancel; //部分成交后是否取消未成交部分
    /**
     * maxAllowFilledQty and maxHaveFilledQty are independent ints, and nothing here counts fills
     * or compares a total against either cap.
     */
    private int maxAllowFilledQty; //限制每日最大成交次数
    private String cfetsTraderId; //trader18
    private int maxHaveFilledQty; //限制每日最大成交量
    /**
     * The class never compares currentExposure with maxAllowExposure and never reads
     * exposureEnable, so a current exposure above the maximum is stored as set.
     */
    private int maxAllowExposure; //最大敞口
    private int currentExposure; //当前敞口
    private boolean exposureEnable; //敞口开关
    private boolean delay; //是否自动调整对手方报价
    public Instrument getInstrument() {
        return instrument;
    }
    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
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
    public int getBidQty() {
        return bidQty;
    }
    public void setBidQty(int bidQty) {
        this.bidQty = bidQty;
    }
    public int getOfferQty() {
        return offerQty;
    }
    public void setOfferQty(int offerQty) {
        this.offerQty = offerQty;
    }
    public double getBidPriceSlip() {
        return bidPriceSlip;
    }
    public void setBidPriceSlip(double bidPriceSlip) {
        this.bidPriceSlip = bidPriceSlip;
    }
    public double getOfferPriceSlip() {
        return offerPriceSlip;
    }
    public void setOfferPriceSlip(double offerPriceSlip) {
        this.offerPriceSlip = offerPriceSlip;
    }
    public SettlType getSettlType() {
        return settlType;
    }
    public void setSettlType(SettlType settlType) {
        this.settlType = settlType;
    }
    public int getMaxAllowFilledQty() {
        return maxAllowFilledQty;
    }
    public void setMaxAllowFilledQty(int maxAllowFilledQty) {
        this.maxAllowFilledQty = maxAllowFilledQty;
    }
    public String getCfetsTraderId() {
        return cfetsTraderId;
    }
    public void setCfetsTraderId(String cfetsTraderId) {
        this.cfetsTraderId = cfetsTraderId;
    }
    public int getMaxHaveFilledQty() {
        return maxHaveFilledQty;
    }
    public void setMaxHaveFilledQty(int maxHaveFilledQty) {
        this.maxHaveFilledQty = maxHaveFilledQty;
    }
    public int getMaxAllowExposure() {
        return maxAllowExposure;
    }
    public void setMaxAllowExposure(int maxAllowExposure) {
        this.maxAllowExposure = maxAllowExposure;
    }
    public int getCurrentExposure() {
        return currentExposure;
    }
    public void setCurrentExposure(int currentExposure) {
        this.currentExposure = currentExposure;
    }

    /**
     * Boolean fields use the is prefix for their getters, while the other types use get.
     */
    public boolean isExposureEnable() {
        return exposureEnable;
    }
    public void setExposureEnable(boolean exposureEnable) {
        this.exposureEnable = exposureEnable;
    }
    public boolean isDelay() {
        return delay;
    }
    public void setDelay(boolean delay) {
        this.delay = delay;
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

}
