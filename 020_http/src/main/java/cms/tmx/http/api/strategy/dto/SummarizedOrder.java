/*
 * Order summary row that extends MxObject. It copies display fields out of its Instrument, bases
 * its identity on six fields, and can overwrite itself from another row. setExtraFields fills
 * secId, secName, market, securityGroup, secType and secSubType from the instrument; secId, market
 * and secSubType then feed hashCode and equals, together with orderDate, extCashAccntId and
 * portfolioId. update copies the instrument but, of those six derived fields, sets only
 * securityGroup, so setExtraFields has to run again for them to follow a new instrument.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.javafx.obj.MxObject;

public class SummarizedOrder extends MxObject {
    /**
     * These six fields are transient, so Java serialization skips them. They start as empty
     * strings, which hash to 0 just as null does, and setExtraFields fills them from the
     * instrument.
     */
    private transient String secId = "";
    private transient String secName = "";
    private transient String secType = "";
    private transient String secSubType = "";
    private transient String market = "";
    private transient String securityGroup = "";
    Instrument instrument;
    Side side; // buy or sell
    String orderDate;
    double orderQty;
    double orderAmount;
    double avgPx;
    double cumQty; // trade qty
    double leavesQty; // unfilled qty
    double frozenQty;
    double frozenAmount;
    double tradeAmount;
    private double settlCurrAmt = 0d;
    double cxlQty;
    String extCashAccntId;
    String portfolioId;
    String portfolioName;
    String investorId;
    String assetGroupName;
    double realFee;
    double commission;
    double chgOwnerFee;
    double stampTax;
    double handleFee;
    double secAdminFee;
    double otherFee;

    /**
     * Does nothing when instrument is null, leaving the previous derived values (initially empty
     * strings) in place. Otherwise it overwrites all six, and secName takes the instrument's
     * symbol.
     */
    public void setExtraFields() {
        if (getInstrument() != null) {
            setSecId(getInstrument().getSecurityId());
            setSecName(getInstrument().getSymbol());
            setMarket(getInstrument().getMarket());
            setSecurityGroup(getInstrument().getSecurityGroup());
            setSecType(getInstrument().getSecurityType());
            setSecSubType(getInstrument().getSecuritySubType());
        }
    }

    /**
     * Mixes the same six fields that equals compares, though in a different order, so equal
     * objects hash equally; null fields and empty strings both contribute 0. With all six empty or
     * null, each step multiplies by 31 and adds 0, giving 31^6 = 887503681. Changing any of these
     * fields while the object is in a HashSet or is a HashMap key leaves it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((orderDate == null) ? 0 : orderDate.hashCode());
        result = prime * result + ((secId == null) ? 0 : secId.hashCode());
        result = prime * result + ((market == null) ? 0 : market.hashCode());
        result = prime * result + ((extCashAccntId == null) ? 0 : extCashAccntId.hashCode());
        result = prime * result + ((portfolioId == null) ? 0 : portfolioId.hashCode());
        result = prime * result + ((secSubType == null) ? 0 : secSubType.hashCode());       
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing getClass() means a subclass instance never equals a plain SummarizedOrder,
        // even with matching fields.
        if (getClass() != obj.getClass())
            return false;
        SummarizedOrder other = (SummarizedOrder) obj;
        // Each block treats two nulls as equal and a null against a non-null as unequal, so null
        // and "" differ here even though both hash to 0; the first mismatch returns false.
        if (extCashAccntId == null) {
            if (other.extCashAccntId != null)
                return false;
        } else if (!extCashAccntId.equals(other.extCashAccntId))
            return false;
        if (orderDate == null) {
            if (other.orderDate != null)
                return false;
        } else if (!orderDate.equals(other.orderDate))
            return false;
        if (secId == null) {
            if (other.secId != null)
                return false;
        } else if (!secId.equals(other.secId))
            return false;
        if (market == null) {
            if (other.market != null)
                return false;
        } else if (!market.equals(other.market))
            return false;
        if (portfolioId == null) {
            if (other.portfolioId != null)
                return false;
        } else if (!portfolioId.equals(other.portfolioId))
            return false;
        if (secSubType == null) {
            if (other.secSubType != null)
                return false;
        } else if (!secSubType.equals(other.secSubType))
            return false;
        return true;
    }

    /**
     * Ignores null and any object that is not a SummarizedOrder, because instanceof is false for
     * both and guards the cast.
     */
    public void update(Object obj) {
        if (obj instanceof SummarizedOrder) {
            SummarizedOrder s = SummarizedOrder.class.cast(obj);
            // s has static type SummarizedOrder, so this call binds to the private overload below
            // instead of recursing into this method.
            update(s);
        }
    }

    /**
     * Copies values one field at a time from s, including the Instrument reference itself, but not
     * secId, secName, secType, secSubType, market or assetGroupName. It does overwrite orderDate,
     * extCashAccntId and portfolioId, which can change equals and hashCode for this object.
     */
    private void update(SummarizedOrder s) {
        this.setExtCashAccntId(s.getExtCashAccntId());
        this.setSide(s.getSide());
        this.setInstrument(s.getInstrument());
        this.setInvestorId(s.getInvestorId());
        this.setSecurityGroup(s.getSecurityGroup());
        this.setPortfolioId(s.getPortfolioId());
        this.setAvgPx(s.getAvgPx());
        this.setOrderDate(s.getOrderDate());
        this.setOrderQty(s.getOrderQty());
        this.setOrderAmount(s.getOrderAmount());
        this.setCumQty(s.getCumQty());
        this.setLeavesQty(s.getLeavesQty());
        this.setFrozenQty(s.getFrozenQty());
        this.setFrozenAmount(s.getFrozenAmount());
        this.setTradeAmount(s.getTradeAmount());
        this.setSettlCurrAmt(s.getSettlCurrAmt());
        this.setCxlQty(s.getCxlQty());
        this.setPortfolioName(s.getPortfolioName());
        this.setRealFee(s.getRealFee());
        this.setCommission(s.getCommission());
        this.setChgOwnerFee(s.getChgOwnerFee());
        this.setStampTax(s.getStampTax());
        this.setHandleFee(s.getHandleFee());
        this.setSecAdminFee(s.getSecAdminFee());
        this.setOtherFee(s.getOtherFee());
    }

    public String getSecId() {
        return secId;
    }

    public void setSecId(String secId) {
        this.secId = secId;
    }

    public String getSecName() {
        return secName;
    }

    public void setSecName(String secName) {
        this.secName = secName;
    }

    public String getSecType() {
        return secType;
    }

    public void setSecType(String secType) {
        this.secType = secType;
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public String getSecurityGroup() {
        return securityGroup;
    }

    public void setSecurityGroup(String securityGroup) {
        this.securityGroup = securityGroup;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    public Side getSide() {
        return side;
    }

    public void setSide(Side side) {
        this.side = side;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public double getOrderQty() {
        return orderQty;
    }

    public void setOrderQty(double orderQty) {
        this.orderQty = orderQty;
    }

    public double getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(double orderAmount) {
        this.orderAmount = orderAmount;
    }

    public double getAvgPx() {
        return avgPx;
    }

    public void setAvgPx(double avgPx) {
        this.avgPx = avgPx;
    }

    public double getCumQty() {
        return cumQty;
    }

    public void setCumQty(double cumQty) {
        this.cumQty = cumQty;
    }

    public double getLeavesQty() {
        return leavesQty;
    }

    public void setLeavesQty(double leavesQty) {
        this.leavesQty = leavesQty;
    }

    public double getFrozenQty() {
        return frozenQty;
    }

    public void setFrozenQty(double frozenQty) {
        this.frozenQty = frozenQty;
    }

    public double getFrozenAmount() {
        return frozenAmount;
    }

    public void setFrozenAmount(double frozenAmount) {
        this.frozenAmount = frozenAmount;
    }

    public double getTradeAmount() {
        return tradeAmount;
    }

    public void setTradeAmount(double tradeAmount) {
        this.tradeAmount = tradeAmount;
    }

    public double getCxlQty() {
        return cxlQty;
    }

    public void setCxlQty(double cxlQty) {
        this.cxlQty = cxlQty;
    }

    public String getExtCashAccntId() {
        return extCashAccntId;
    }

    public void setExtCashAccntId(String extCashAccntId) {
        this.extCashAccntId = extCashAccntId;
    }

    public String getPortfolioId() {
        return portfolioId;
    }

    public void setPortfolioId(String portfolioId) {
        this.portfolioId = portfolioId;
    }

    public String getInvestorId() {
        return investorId;
    }

    public void setInvestorId(String investorId) {
        this.investorId = investorId;
    }

    public double getRealFee() {
        return realFee;
    }

    public void setRealFee(double realFee) {
        this.realFee = realFee;
    }

    public double getCommission() {
        return commission;
    }

    public void setCommission(double commission) {
        this.commission = commission;
    }

    public double getChgOwnerFee() {
        return chgOwnerFee;
    }

    public void setChgOwnerFee(double chgOwnerFee) {
        this.chgOwnerFee = chgOwnerFee;
    }

    public double getStampTax() {
        return stampTax;
    }

    public void setStampTax(double stampTax) {
        this.stampTax = stampTax;
    }

    public double getHandleFee() {
        return handleFee;
    }

    public void setHandleFee(double handleFee) {
        this.handleFee = handleFee;
    }

    public double getSecAdminFee() {
        return secAdminFee;
    }

    public void setSecAdminFee(double secAdminFee) {
        this.secAdminFee = secAdminFee;
    }

    public double getOtherFee() {
        return otherFee;
    }

    public void setOtherFee(double otherFee) {
        this.otherFee = otherFee;
    }

    public String getPortfolioName() {
        return portfolioName;
    }

    public void setPortfolioName(String portfolioName) {
        this.portfolioName = portfolioName;
    }

    public double getSettlCurrAmt() {
        return settlCurrAmt;
    }

    public void setSettlCurrAmt(double settlCurrAmt) {
        this.settlCurrAmt = settlCurrAmt;
    }

    public String getAssetGroupName() {
        return assetGroupName;
    }

    public void setAssetGroupName(String assetGroupName) {
        this.assetGroupName = assetGroupName;
    }

    public String getSecSubType() {
        return secSubType;
    }

    public void setSecSubType(String secSubType) {
        this.secSubType = secSubType;
    }
    
    
}
