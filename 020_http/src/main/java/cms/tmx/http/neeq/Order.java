/*
 * Holds one order's state as a plain mutable record. It covers identifiers, the instrument and
 * underlying, side and type, status and the status before it, quantities and prices, cancel
 * details, frozen amounts, execution figures, error codes, fees, settlement, yield data and both
 * parties. Callers fill it field by field through the setters and read it back through the
 * getters. No method validates, converts or derives anything, so every value is exactly what was
 * last written. Fields are package-private, so classes in the same package can also read and write
 * them directly, bypassing the accessors.
 */
package cms.tmx.http.neeq;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.marketdata.dto.YieldData;
import cms.tmx.http.api.strategy.dto.ExecMode;
import cms.tmx.http.api.strategy.dto.MatchType;
import cms.tmx.http.api.strategy.dto.OrdStatus;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Party;
import cms.tmx.http.api.strategy.dto.SettlType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.query.LegMode;
import cms.tmx.javafx.obj.MxObject;

/**
 * Defines no equals, hashCode or constructor of its own. Whatever the MxObject base supplies is
 * inherited unchanged, and no method here overrides it.
 */
public class Order extends MxObject
{
    /**
     * There is no constructor or initializer. Until set, every String and object field is null,
     * every number is zero and inactive is false, so a freshly made order has no id and zero
     * quantity.
     */
    String orderId;
    String clOrdId;
    String extOrderId;
    String parentId;
    String resourceId;
    String reference;
    Instrument instrument;
    Instrument underlying;
    String productId;
    String portfolioId;
    String brokerId;
    String investorId;
    String investorSecId;
    /**
     * Side, type, leg mode, exec mode and match type are held by reference. Null means not yet
     * set, and nothing here supplies a default.
     */
    Side side;
    OrdType ordType;
    LegMode legMode;
    ExecMode execMode;
    MatchType matchType;
    boolean inactive;
    /**
     * ordStatus and preOrdStatus are independent, because setOrdStatus does not copy the old
     * status into preOrdStatus. Code that tracks the previous status must call setPreOrdStatus
     * itself before overwriting ordStatus, or the earlier value is lost.
     */
    OrdStatus ordStatus;
    OrdStatus preOrdStatus;
    /**
     * Quantities and prices are doubles, so fractional amounts are accepted and values built from
     * many additions can carry binary rounding error. Compare them with a tolerance rather than
     * ==.
     */
    double orderQty;
    double price;
    int tif;
    String userId;
    /**
     * Dates and times are kept as Strings with no parsing or format check, so any format the
     * producer uses passes straight through. Ordering them as text is only correct if every
     * producer uses the same fixed-width layout.
     */
    String ordDate;
    String ordTime;
    /**
     * These amounts are stored, not computed. Nothing here multiplies quantity by price, so they
     * stay zero unless a caller sets them.
     */
    double tradeAmount;
    double orderAmount;
    int maxPriceLevels;
    /**
     * The cancel quantity, date, time and user are set only by their own setters. Cancelling is
     * not modelled here, so none of them changes ordStatus, leavesQty or any other field.
     */
    double cxlQty;
    String cxlDate;
    String cxlTime;
    String cxlUserId;
    /**
     * Stored as a plain int with no boolean view. Its meaning comes entirely from whoever sets it,
     * and this class never checks or changes it.
     */
    int canCancelFlag;
    /**
     * Frozen amounts and margenTaken default to zero and are never adjusted by any other setter,
     * for example when quantities or status change.
     */
    double frozenQty;
    double frozenMargin;
    double frozenCommission;
    double margenTaken;
    String riskDetail;
    /**
     * The execution block, from execId to execTime, is updated only through its own setters. No
     * setter recomputes another, so setting lastQty does not touch cumQty or leavesQty, and avgPx
     * is not re-averaged. Callers must write each related value themselves.
     */
    String execId;
    double lastQty;
    double lastPx;
    double cumQty;
    double leavesQty;
    double avgPx;
    double totalValue;
    String execDate;
    String execTime;
    /**
     * Order errors and cancel errors are kept as two separate code-and-text pairs. Setting one
     * pair leaves the other as it was, and both codes start at zero.
     */
    int errCode;
    String errInfo;
    int cxlErrCode;
    String cxlErrInfo;
    /**
     * Each fee is its own field and none is summed into another. realFee is not derived from the
     * rest, so any total must be set explicitly or computed by the reader.
     */
    double realFee;
    double commision;
    double chgOwnerFee;
    double stampTax;
    double handleFee;
    double secAdminFee;
    double otherFee;
    /**
     * Settlement type, yield data and term to maturity are null until set. termToMaturity is free
     * text with no format check.
     */
    SettlType settlType;
    YieldData yieldData;
    String termToMaturity;
    /**
     * Both parties are held by reference. Null means no party has been assigned.
     */
    Party selfparty;
    Party counterparty;
    String attachment;

    public String getOrderId()
    {
        return orderId;
    }

    public void setOrderId(String orderId)
    {
        this.orderId = orderId;
    }

    public String getClOrdId()
    {
        return clOrdId;
    }

    public void setClOrdId(String clOrdId)
    {
        this.clOrdId = clOrdId;
    }

    public String getExtOrderId()
    {
        return extOrderId;
    }

    public void setExtOrderId(String extOrderId)
    {
        this.extOrderId = extOrderId;
    }

    public String getParentId()
    {
        return parentId;
    }

    public void setParentId(String parentId)
    {
        this.parentId = parentId;
    }

    public String getResourceId()
    {
        return resourceId;
    }

    public void setResourceId(String resourceId)
    {
        this.resourceId = resourceId;
    }

    public String getReference()
    {
        return reference;
    }

    public void setReference(String reference)
    {
        this.reference = reference;
    }

    public Instrument getInstrument()
    {
        return instrument;
    }

    public void setInstrument(Instrument instrument)
    {
        this.instrument = instrument;
    }

    public Instrument getUnderlying()
    {
        return underlying;
    }

    public void setUnderlying(Instrument underlying)
    {
        this.underlying = underlying;
    }

    public String getProductId()
    {
        return productId;
    }

    public void setProductId(String productId)
    {
        this.productId = productId;
    }

    public String getPortfolioId()
    {
        return portfolioId;
    }

    public void setPortfolioId(String portfolioId)
    {
        this.portfolioId = portfolioId;
    }

    public String getBrokerId()
    {
        return brokerId;
    }

    public void setBrokerId(String brokerId)
    {
        this.brokerId = brokerId;
    }

    public String getInvestorId()
    {
        return investorId;
    }

    public void setInvestorId(String investorId)
    {
        this.investorId = investorId;
    }

    public String getInvestorSecId()
    {
        return investorSecId;
    }

    public void setInvestorSecId(String investorSecId)
    {
        this.investorSecId = investorSecId;
    }

    public Side getSide()
    {
        return side;
    }

    public void setSide(Side side)
    {
        this.side = side;
    }

    public OrdType getOrdType()
    {
        return ordType;
    }

    public void setOrdType(OrdType ordType)
    {
        this.ordType = ordType;
    }

    public LegMode getLegMode() {
        return legMode;
    }

    public void setLegMode(LegMode legMode) {
        this.legMode = legMode;
    }

    public ExecMode getExecMode()
    {
        return execMode;
    }

    public void setExecMode(ExecMode execMode)
    {
        this.execMode = execMode;
    }

    public MatchType getMatchType()
    {
        return matchType;
    }

    public void setMatchType(MatchType matchType)
    {
        this.matchType = matchType;
    }

    /**
     * Uses the is- prefix that bean-style property lookup expects for a boolean. Renaming it to a
     * get- form would change how such lookups find the inactive property.
     */
    public boolean isInactive()
    {
        return inactive;
    }

    public void setInactive(boolean inactive)
    {
        this.inactive = inactive;
    }

    public OrdStatus getOrdStatus()
    {
        return ordStatus;
    }

    public void setOrdStatus(OrdStatus ordStatus)
    {
        // Replaces only the current status and leaves preOrdStatus and every quantity field
        // untouched.
        this.ordStatus = ordStatus;
    }

    public OrdStatus getPreOrdStatus()
    {
        return preOrdStatus;
    }

    public void setPreOrdStatus(OrdStatus preOrdStatus)
    {
        this.preOrdStatus = preOrdStatus;
    }

    public double getOrderQty()
    {
        return orderQty;
    }

    public void setOrderQty(double orderQty)
    {
        this.orderQty = orderQty;
    }

    public double getPrice()
    {
        return price;
    }

    public void setPrice(double price)
    {
        this.price = price;
    }

    public int getTif()
    {
        return tif;
    }

    public void setTif(int tif)
    {
        this.tif = tif;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public String getOrdDate()
    {
        return ordDate;
    }

    public void setOrdDate(String ordDate)
    {
        this.ordDate = ordDate;
    }

    public String getOrdTime()
    {
        return ordTime;
    }

    public void setOrdTime(String ordTime)
    {
        this.ordTime = ordTime;
    }

    public double getTradeAmount()
    {
        return tradeAmount;
    }

    public void setTradeAmount(double tradeAmount)
    {
        this.tradeAmount = tradeAmount;
    }

    public double getOrderAmount()
    {
        return orderAmount;
    }

    public void setOrderAmount(double orderAmount)
    {
        this.orderAmount = orderAmount;
    }

    public int getMaxPriceLevels() {
        return maxPriceLevels;
    }

    public void setMaxPriceLevels(int maxPriceLevels) {
        this.maxPriceLevels = maxPriceLevels;
    }

    public double getCxlQty()
    {
        return cxlQty;
    }

    public void setCxlQty(double cxlQty)
    {
        this.cxlQty = cxlQty;
    }

    public String getCxlDate()
    {
        return cxlDate;
    }

    public void setCxlDate(String cxlDate)
    {
        this.cxlDate = cxlDate;
    }

    public String getCxlTime()
    {
        return cxlTime;
    }

    public void setCxlTime(String cxlTime)
    {
        this.cxlTime = cxlTime;
    }

    public String getCxlUserId() {
        return cxlUserId;
    }

    public void setCxlUserId(String cxlUserId) {
        this.cxlUserId = cxlUserId;
    }

    public int getCanCancelFlag()
    {
        return canCancelFlag;
    }

    public void setCanCancelFlag(int canCancelFlag)
    {
        this.canCancelFlag = canCancelFlag;
    }

    public double getFrozenQty()
    {
        return frozenQty;
    }

    public void setFrozenQty(double frozenQty)
    {
        this.frozenQty = frozenQty;
    }

    public double getFrozenMargin()
    {
        return frozenMargin;
    }

    public void setFrozenMargin(double frozenMargin)
    {
        this.frozenMargin = frozenMargin;
    }

    public double getFrozenCommission()
    {
        return frozenCommission;
    }

    public void setFrozenCommission(double frozenCommission)
    {
        this.frozenCommission = frozenCommission;
    }

    /**
     * The accessor names follow the field spelling, as getCommision does too. Anything that maps
     * properties by accessor name uses these exact spellings, so renaming changes the property
     * name it sees.
     */
    public double getMargenTaken()
    {
        return margenTaken;
    }

    public void setMargenTaken(double margenTaken)
    {
        this.margenTaken = margenTaken;
    }

    public String getRiskDetail()
    {
        return riskDetail;
    }

    public void setRiskDetail(String riskDetail)
    {
        this.riskDetail = riskDetail;
    }

    public String getExecId()
    {
        return execId;
    }

    public void setExecId(String execId)
    {
        this.execId = execId;
    }

    public double getLastQty()
    {
        return lastQty;
    }

    public void setLastQty(double lastQty)
    {
        this.lastQty = lastQty;
    }

    public double getLastPx()
    {
        return lastPx;
    }

    public void setLastPx(double lastPx)
    {
        this.lastPx = lastPx;
    }

    public double getCumQty()
    {
        return cumQty;
    }

    public void setCumQty(double cumQty)
    {
        this.cumQty = cumQty;
    }

    public double getLeavesQty()
    {
        return leavesQty;
    }

    public void setLeavesQty(double leavesQty)
    {
        this.leavesQty = leavesQty;
    }

    public double getAvgPx()
    {
        return avgPx;
    }

    public void setAvgPx(double avgPx)
    {
        this.avgPx = avgPx;
    }

    public double getTotalValue()
    {
        return totalValue;
    }

    public void setTotalValue(double totalValue)
    {
        this.totalValue = totalValue;
    }

    public String getExecDate()
    {
        return execDate;
    }

    public void setExecDate(String execDate)
    {
        this.execDate = execDate;
    }

    public String getExecTime()
    {
        return execTime;
    }

    public void setExecTime(String execTime)
    {
        this.execTime = execTime;
    }

    public int getErrCode()
    {
        return errCode;
    }

    public void setErrCode(int errCode)
    {
        this.errCode = errCode;
    }

    public String getErrInfo()
    {
        return errInfo;
    }

    public void setErrInfo(String errInfo)
    {
        this.errInfo = errInfo;
    }

    public int getCxlErrCode()
    {
        return cxlErrCode;
    }

    public void setCxlErrCode(int cxlErrCode)
    {
        this.cxlErrCode = cxlErrCode;
    }

    public String getCxlErrInfo()
    {
        return cxlErrInfo;
    }

    public void setCxlErrInfo(String cxlErrInfo)
    {
        this.cxlErrInfo = cxlErrInfo;
    }

    public double getRealFee()
    {
        return realFee;
    }

    public void setRealFee(double realFee)
    {
        this.realFee = realFee;
    }

    public double getCommision()
    {
        return commision;
    }

    public void setCommision(double commision)
    {
        this.commision = commision;
    }

    public double getChgOwnerFee()
    {
        return chgOwnerFee;
    }

    public void setChgOwnerFee(double chgOwnerFee)
    {
        this.chgOwnerFee = chgOwnerFee;
    }

    public double getStampTax()
    {
        return stampTax;
    }

    public void setStampTax(double stampTax)
    {
        this.stampTax = stampTax;
    }

    public double getHandleFee()
    {
        return handleFee;
    }

    public void setHandleFee(double handleFee)
    {
        this.handleFee = handleFee;
    }

    public double getSecAdminFee() {
        return secAdminFee;
    }

    public void setSecAdminFee(double secAdminFee) {
        this.secAdminFee = secAdminFee;
    }

    public double getOtherFee()
    {
        return otherFee;
    }

    public void setOtherFee(double otherFee)
    {
        this.otherFee = otherFee;
    }

    public SettlType getSettlType() {
        return settlType;
    }

    public void setSettlType(SettlType settlType) {
        this.settlType = settlType;
    }

    public YieldData getYieldData() {
        return yieldData;
    }

    public void setYieldData(YieldData yieldData) {
        this.yieldData = yieldData;
    }

    public String getTermToMaturity() {
        return termToMaturity;
    }

    public void setTermToMaturity(String termToMaturity) {
        this.termToMaturity = termToMaturity;
    }

    public Party getSelfparty() {
        return selfparty;
    }

    public void setSelfparty(Party selfparty) {
        this.selfparty = selfparty;
    }

    public Party getCounterparty() {
        return counterparty;
    }

    public void setCounterparty(Party counterparty) {
        this.counterparty = counterparty;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }
}
