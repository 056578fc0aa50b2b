/*
 * Holds one row of order and liability-contract data as JavaFX properties, so listeners on the
 * property objects see every value a setter changes. Equality and hashing use only investorId,
 * orderId, extCashAccntId and businessDate, so two rows with the same keys are equal whatever
 * their amounts. update(Object) merges a fresh row into an existing one and accepts three source
 * shapes. Numbers from the two foreign shapes are rounded before they are stored, while a copy
 * from another ObOrderRecord is taken exactly. orderId and extCashAccntId are plain Strings and
 * not properties, so changing them notifies no listener.
 */
package cms.tmx.http.query;

import cms.tmx.http.query.marginxt.XtOrderRecord;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Every property starts at 0 or an empty string, so getters return a value before any update. A
 * setter can still store null, because update passes on whatever the source returns.
 */
public class ObOrderRecord extends MxObject
{
    // 委托订单数
    private LongProperty orderQty = new SimpleLongProperty(0);

    // 有效日期
    private StringProperty businessDate = new SimpleStringProperty("");

    // 最新成交数
    private LongProperty lastQty = new SimpleLongProperty(0);

    // 委托金额
    private DoubleProperty orderAmount = new SimpleDoubleProperty(0);

    // 成交金额
    private DoubleProperty tradeAmount = new SimpleDoubleProperty(0);

    // 交易费用
    private DoubleProperty exFee = new SimpleDoubleProperty(0);

    // 证券账号
    private StringProperty secId = new SimpleStringProperty("");

    // 证券名称
    private StringProperty secName = new SimpleStringProperty("");

    // 市场
    private StringProperty market = new SimpleStringProperty("");

    // 负债类型
    private StringProperty creditDirect = new SimpleStringProperty("");

    // 状态描述
    private StringProperty lifeStatus = new SimpleStringProperty("");

    // 到期日
    private StringProperty endDate = new SimpleStringProperty("");

    // 资金归还
    private DoubleProperty repayAmount = new SimpleDoubleProperty(0);

    // 未结清资金
    private DoubleProperty fundRemain = new SimpleDoubleProperty(0);

    // 股份归还
    private IntegerProperty repayQty = new SimpleIntegerProperty(0);

    // 未结清股份
    private IntegerProperty stkRemain = new SimpleIntegerProperty(0);

    // 应付罚息
    private DoubleProperty overdueFee = new SimpleDoubleProperty(0);

    // 利息归还
    private DoubleProperty feeRepay = new SimpleDoubleProperty(0);

    // 罚息归还
    private DoubleProperty puniFeeRepay = new SimpleDoubleProperty(0);

    // 正负债合约
    private StringProperty sno = new SimpleStringProperty("");

    // 终止日
    private StringProperty closeDate = new SimpleStringProperty("");

    // 未清偿利息
    private DoubleProperty feeSum = new SimpleDoubleProperty(0);

    // 年化费率
    private DoubleProperty annualInterestRate = new SimpleDoubleProperty(0);

    // 履约保证比例
    private DoubleProperty marginRate = new SimpleDoubleProperty(0);

    // 资金账号
    private StringProperty investorId = new SimpleStringProperty("");

    /**
     * Unlike the other properties, this one is not written by update(XtOrderRecord), so after such
     * an update it keeps its earlier value.
     */
    private StringProperty inverstorSecId = new SimpleStringProperty("");

    // 委托编号
    private String orderId;

    // 资金账号
    private String extCashAccntId;

    /**
     * Combines the same four keys that equals compares, which keeps equal records at equal hash
     * codes. investorId and businessDate are mutable properties, so their current values are read
     * on every call.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        // Example: with all four keys null, the result goes 1 → 31 → 961 → 29791 → 923521.
        int result = 1;
        // A null key adds 0 instead of throwing, matching the null handling in equals.
        result = prime * result + ((investorId.get() == null) ? 0 : investorId.get().hashCode());
        result = prime * result + ((orderId == null) ? 0 : orderId.hashCode());
        result = prime * result + ((extCashAccntId == null) ? 0 : extCashAccntId.hashCode());
        result = prime * result + ((businessDate.get() == null) ? 0 : businessDate.get().hashCode());
        return result;
    }

    /**
     * Compares only the four key fields; amounts, quantities, dates and status are ignored.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires exactly the same runtime class, so an instance of a subclass never equals a
        // plain ObOrderRecord.
        if (getClass() != obj.getClass())
            return false;
        ObOrderRecord other = (ObOrderRecord) obj;

        // Each key is compared null-safely: both null counts as a match, and only one null counts
        // as a difference.
        if (this.investorId.get() == null)
        {
            if (other.investorId.get() != null)
                return false;
        }
        else if (!this.investorId.get().equals(other.investorId.get()))
            return false;

        if (this.orderId == null)
        {
            if (other.orderId != null)
                return false;
        }
        else if (!this.orderId.equals(other.orderId))
            return false;

        if (this.extCashAccntId == null)
        {
            if (other.extCashAccntId != null)
                return false;
        }
        else if (!this.extCashAccntId.equals(other.extCashAccntId))
            return false;

        if (this.businessDate.get() == null)
        {
            if (other.businessDate.get() != null)
                return false;
        }
        else if (!this.businessDate.get().equals(other.businessDate.get()))
            return false;

        return true;
    }

    /**
     * Chooses the private overload by runtime type. Each cast gives the argument a static type
     * that selects the matching overload. An object of any other type, including null, leaves this
     * record unchanged.
     */
    public void update(Object obj)
    {
        if (obj instanceof ObOrderRecord)
        {
            ObOrderRecord src = ObOrderRecord.class.cast(obj);
            update(src);
        }
        else if (obj instanceof OrderRecord)
        {
            OrderRecord src = OrderRecord.class.cast(obj);
            update(src);
        }
        else if (obj instanceof XtOrderRecord)
        {
            XtOrderRecord src = XtOrderRecord.class.cast(obj);
            update(src);
        }
    }

    /**
     * Copies every field exactly, without rounding, including all four key fields. After this call
     * the record equals the source. If the keys differed, its hash code also changes, so a record
     * stored in a hashed collection should only be updated from a source with equal keys.
     */
    private void update(ObOrderRecord obj)
    {
        setOrderQty(obj.getOrderQty());
        setLastQty(obj.getLastQty());
        setOrderAmount(obj.getOrderAmount());
        setTradeAmount(obj.getTradeAmount());
        setExFee(obj.getExFee());

        setInvestorId(obj.getInvestorId());
        setInverstorSecId(obj.getInverstorSecId());
        setBusinessDate(obj.getBusinessDate());
        setOrderId(obj.getOrderId());
        setExtCashAccntId(obj.getExtCashAccntId());
        setBusinessDate(obj.getBusinessDate());
        setSecId(obj.getSecId());
        setSecName(obj.getSecName());
        setMarket(obj.getMarket());
        setCreditDirect(obj.getCreditDirect());
        setLifeStatus(obj.getLifeStatus());
        setEndDate(obj.getEndDate());

        setRepayAmount(obj.getRepayAmount());
        setFundRemain(obj.getFundRemain());
        setRepayQty(obj.getRepayQty());
        setStkRemain(obj.getStkRemain());
        setOverdueFee(obj.getOverdueFee());
        setFeeRepay(obj.getFeeRepay());
        setPuniFeeRepay(obj.getPuniFeeRepay());
        setSno(obj.getSno());
        setCloseDate(obj.getCloseDate());
        setFeeSum(obj.getFeeSum());

        setAnnualInterestRate(obj.getAnnualInterestRate());
        setMarginRate(obj.getMarginRate());
    }

    /**
     * Takes the same fields as the ObOrderRecord copy, with the same names. Quantities go through
     * a cast to long. Each money amount is rounded to three decimals with Math.round(x * 1000.0) /
     * 1000.0. For example, 12.34567 becomes 12345.67, then 12346, then 12.346. Math.round rounds a
     * half toward positive infinity, so it is exact only as far as the double product allows.
     */
    private void update(OrderRecord obj)
    {
        setOrderQty((long) obj.getOrderQty());
        setLastQty((long) obj.getLastQty());
        setOrderAmount(Math.round(obj.getOrderAmount() * 1000.0) / 1000.0);
        setTradeAmount(Math.round(obj.getTradeAmount() * 1000.0) / 1000.0);
        setExFee(Math.round(obj.getExFee() * 1000.0) / 1000.0);

        setInvestorId(obj.getInvestorId());
        setInverstorSecId(obj.getInverstorSecId());
        // businessDate and orderId are keys, so after these lines the record matches the source on
        // all four keys.
        setBusinessDate(obj.getBusinessDate());
        setOrderId(obj.getOrderId());

        setExtCashAccntId(obj.getExtCashAccntId());
        setBusinessDate(obj.getBusinessDate());
        setSecId(obj.getSecId());
        setSecName(obj.getSecName());
        setMarket(obj.getMarket());
        setCreditDirect(obj.getCreditDirect());
        setLifeStatus(obj.getLifeStatus());
        setEndDate(obj.getEndDate());

        setRepayAmount(Math.round(obj.getRepayAmount() * 1000.0) / 1000.0);
        setFundRemain(Math.round(obj.getFundRemain() * 1000.0) / 1000.0);
        // The repaid and outstanding share counts pass through without rounding or a cast.
        setRepayQty(obj.getRepayQty());
        setStkRemain(obj.getStkRemain());
        setOverdueFee(Math.round(obj.getOverdueFee() * 1000.0) / 1000.0);
        setFeeRepay(Math.round(obj.getFeeRepay() * 1000.0) / 1000.0);
        setPuniFeeRepay(Math.round(obj.getPuniFeeRepay() * 1000.0) / 1000.0);
        setSno(obj.getSno());
        setCloseDate(obj.getCloseDate());
        setFeeSum(Math.round(obj.getFeeSum() * 1000.0) / 1000.0);

        // The annual rate keeps four decimals, e.g. 0.086549 → 865.49 → 865 → 0.0865. The margin
        // rate keeps two, e.g. 1.456 → 145.6 → 146 → 1.46.
        setAnnualInterestRate(Math.round(obj.getAnnualInterestRate() * 10000.0) / 10000.0);
        setMarginRate(Math.round(obj.getMarginRate() * 100.0) / 100.0);
    }

    /**
     * Maps fields whose source names differ. lastQty comes from the cumulative quantity,
     * businessDate from the trade date and exFee from fee. The penalty-fee remainder fills
     * overdueFee, the fee remainder fills feeSum and the contract id fills sno. The money values
     * and rates are rounded as in the OrderRecord overload.
     */
    private void update(XtOrderRecord obj)
    {
        setOrderQty((long) obj.getOrderQty());
        setLastQty((long) obj.getCumQty());
        setOrderAmount(Math.round(obj.getOrderAmount() * 1000.0) / 1000.0);
        setTradeAmount(Math.round(obj.getTradeAmount() * 1000.0) / 1000.0);
        setExFee(Math.round(obj.getFee() * 1000.0) / 1000.0);
        setInvestorId(obj.getInvestorId());
        // businessDate is a key, so a different trade date in the source changes both equality and
        // the hash code of this record.
        setBusinessDate(obj.getTradeDate());
        setOrderId(obj.getOrderId());
        setExtCashAccntId(obj.getExtCashAccntId());
        setSecId(obj.getSecId());
        setSecName(obj.getSecName());
        setMarket(obj.getMarket());
        setCreditDirect(obj.getCreditDirect());
        setLifeStatus(obj.getLifeStatus());
        setEndDate(obj.getEndDate());
        setCloseDate(obj.getCloseDate());

        setAnnualInterestRate(Math.round(obj.getAnnualInterestRate() * 10000.0) / 10000.0);
        setMarginRate(Math.round(obj.getMarginRate() * 100.0) / 100.0);

        setRepayAmount(Math.round(obj.getFundRepayAmount() * 1000.0) / 1000.0);
        setFundRemain(Math.round(obj.getFundRemainAmount() * 1000.0) / 1000.0);
        // The narrowing casts to int mean a source quantity outside the int range, or with a
        // fraction, is not stored as given.
        setRepayQty((int) obj.getStockRepayQty());
        setStkRemain((int) obj.getStockRemainQty());
        setPuniFeeRepay(Math.round(obj.getPenaltyFeeRepayAmount() * 1000.0) / 1000.0);
        // The penalty amounts are taken crosswise: the repaid penalty fills puniFeeRepay and the
        // remaining penalty fills overdueFee.
        setOverdueFee(Math.round(obj.getPenaltyFeeRemainAmount() * 1000.0) / 1000.0);
        setFeeRepay(Math.round(obj.getFeeRepayAmount() * 1000.0) / 1000.0);

        setFeeSum(Math.round(obj.getFeeRemainAmount() * 1000.0) / 1000.0);
        setSno(obj.getContractId());
    }

    /**
     * Each accessor returns the single property instance created at construction, so a binding
     * made once stays attached through later updates. The final getters and setters route through
     * these accessors.
     */
    public final LongProperty orderQtyProperty() {
        return this.orderQty;
    }

    public final long getOrderQty() {
        return this.orderQtyProperty().get();
    }

    /**
     * Stores the value as given; only update rounds or casts, so a direct call here keeps full
     * precision.
     */
    public final void setOrderQty(final long orderQty) {
        this.orderQtyProperty().set(orderQty);
    }

    public final LongProperty lastQtyProperty() {
        return this.lastQty;
    }

    public final long getLastQty() {
        return this.lastQtyProperty().get();
    }

    public final void setLastQty(final long lastQty) {
        this.lastQtyProperty().set(lastQty);
    }

    public final DoubleProperty orderAmountProperty() {
        return this.orderAmount;
    }

    public final double getOrderAmount() {
        return this.orderAmountProperty().get();
    }

    public final void setOrderAmount(final double orderAmount) {
        this.orderAmountProperty().set(orderAmount);
    }

    public final DoubleProperty tradeAmountProperty() {
        return this.tradeAmount;
    }

    public final double getTradeAmount() {
        return this.tradeAmountProperty().get();
    }

    public final void setTradeAmount(final double tradeAmount) {
        this.tradeAmountProperty().set(tradeAmount);
    }

    /**
     * investorId is one of the four equality keys. Setting it changes equals and hashCode for this
     * record.
     */
    public final StringProperty investorIdProperty() {
        return this.investorId;
    }

    public final String getInvestorId() {
        return this.investorIdProperty().get();
    }

    public final void setInvestorId(final String investorId) {
        this.investorIdProperty().set(investorId);
    }

    /**
     * Read and written only by the accessors here and by two of the update overloads; it plays no
     * part in equality.
     */
    public final StringProperty inverstorSecIdProperty() {
        return this.inverstorSecId;
    }

    public final String getInverstorSecId() {
        return this.inverstorSecIdProperty().get();
    }

    public final void setInverstorSecId(final String inverstorSecId) {
        this.inverstorSecIdProperty().set(inverstorSecId);
    }

    /**
     * @return orderId
     */
    public String getOrderId() {
        // orderId is a plain field with no property, so a change made through setOrderId is not
        // observable. It is still one of the four equality keys.
        return orderId;
    }

    /**
     * @param orderId
     *            要设置的orderId
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * businessDate is both an observable property and an equality key. It is set from the source's
     * business date or, for XtOrderRecord, its trade date.
     */
    public final StringProperty businessDateProperty() {
        return this.businessDate;
    }

    public final String getBusinessDate() {
        return this.businessDateProperty().get();
    }

    public final void setBusinessDate(final String businessDate) {
        this.businessDateProperty().set(businessDate);
    }

    public final StringProperty secIdProperty() {
        return this.secId;
    }

    public final String getSecId() {
        return this.secIdProperty().get();
    }

    public final void setSecId(final String secId) {
        this.secIdProperty().set(secId);
    }

    public final StringProperty secNameProperty() {
        return this.secName;
    }

    public final String getSecName() {
        return this.secNameProperty().get();
    }

    public final void setSecName(final String secName) {
        this.secNameProperty().set(secName);
    }

    public final StringProperty creditDirectProperty() {
        return this.creditDirect;
    }

    public final String getCreditDirect() {
        return this.creditDirectProperty().get();
    }

    public final void setCreditDirect(final String creditDirect) {
        this.creditDirectProperty().set(creditDirect);
    }

    public final StringProperty lifeStatusProperty() {
        return this.lifeStatus;
    }

    public final String getLifeStatus() {
        return this.lifeStatusProperty().get();
    }

    public final void setLifeStatus(final String lifeStatus) {
        this.lifeStatusProperty().set(lifeStatus);
    }

    public final StringProperty endDateProperty() {
        return this.endDate;
    }

    public final String getEndDate() {
        return this.endDateProperty().get();
    }

    public final void setEndDate(final String endDate) {
        this.endDateProperty().set(endDate);
    }

    public final DoubleProperty repayAmountProperty() {
        return this.repayAmount;
    }

    public final double getRepayAmount() {
        return this.repayAmountProperty().get();
    }

    public final void setRepayAmount(final double repayAmount) {
        this.repayAmountProperty().set(repayAmount);
    }

    public final DoubleProperty fundRemainProperty() {
        return this.fundRemain;
    }

    public final double getFundRemain() {
        return this.fundRemainProperty().get();
    }

    public final void setFundRemain(final double fundRemain) {
        this.fundRemainProperty().set(fundRemain);
    }

    /**
     * The share counts use IntegerProperty, while orderQty and lastQty use LongProperty. Callers
     * therefore pass int here but long to the order quantity setters.
     */
    public final IntegerProperty repayQtyProperty() {
        return this.repayQty;
    }

    public final int getRepayQty() {
        return this.repayQtyProperty().get();
    }

    public final void setRepayQty(final int repayQty) {
        this.repayQtyProperty().set(repayQty);
    }

    public final IntegerProperty stkRemainProperty() {
        return this.stkRemain;
    }

    public final int getStkRemain() {
        return this.stkRemainProperty().get();
    }

    public final void setStkRemain(final int stkRemain) {
        this.stkRemainProperty().set(stkRemain);
    }

    public final DoubleProperty overdueFeeProperty() {
        return this.overdueFee;
    }

    public final double getOverdueFee() {
        return this.overdueFeeProperty().get();
    }

    public final void setOverdueFee(final double overdueFee) {
        this.overdueFeeProperty().set(overdueFee);
    }

    public final DoubleProperty feeRepayProperty() {
        return this.feeRepay;
    }

    public final double getFeeRepay() {
        return this.feeRepayProperty().get();
    }

    public final void setFeeRepay(final double feeRepay) {
        this.feeRepayProperty().set(feeRepay);
    }

    public final DoubleProperty puniFeeRepayProperty() {
        return this.puniFeeRepay;
    }

    public final double getPuniFeeRepay() {
        return this.puniFeeRepayProperty().get();
    }

    public final void setPuniFeeRepay(final double puniFeeRepay) {
        this.puniFeeRepayProperty().set(puniFeeRepay);
    }

    public final StringProperty snoProperty() {
        return this.sno;
    }

    public final String getSno() {
        return this.snoProperty().get();
    }

    public final void setSno(final String sno) {
        this.snoProperty().set(sno);
    }

    public final StringProperty closeDateProperty() {
        return this.closeDate;
    }

    public final String getCloseDate() {
        return this.closeDateProperty().get();
    }

    public final void setCloseDate(final String closeDate) {
        this.closeDateProperty().set(closeDate);
    }

    /**
     * feeSum receives the unpaid interest; for XtOrderRecord it comes from the fee remainder
     * amount.
     */
    public final DoubleProperty feeSumProperty() {
        return this.feeSum;
    }

    public final double getFeeSum() {
        return this.feeSumProperty().get();
    }

    public final void setFeeSum(final double feeSum) {
        this.feeSumProperty().set(feeSum);
    }

    /**
     * The setter stores any precision; the four-decimal form appears only after update from
     * OrderRecord or XtOrderRecord.
     */
    public final DoubleProperty annualInterestRateProperty() {
        return this.annualInterestRate;
    }

    public final double getAnnualInterestRate() {
        return this.annualInterestRateProperty().get();
    }

    public final void setAnnualInterestRate(final double annualInterestRate) {
        this.annualInterestRateProperty().set(annualInterestRate);
    }

    /**
     * The two-decimal form of the margin rate likewise comes only from update; a direct set keeps
     * full precision.
     */
    public final DoubleProperty marginRateProperty() {
        return this.marginRate;
    }

    public final double getMarginRate() {
        return this.marginRateProperty().get();
    }

    public final void setMarginRate(final double marginRate) {
        this.marginRateProperty().set(marginRate);
    }

    public final StringProperty marketProperty() {
        return this.market;
    }

    public final String getMarket() {
        return this.marketProperty().get();
    }

    public final void setMarket(final String market) {
        this.marketProperty().set(market);
    }

    /**
     * For XtOrderRecord sources exFee is filled from the source's fee value, rounded to three
     * decimals.
     */
    public final DoubleProperty exFeeProperty() {
        return this.exFee;
    }

    public final double getExFee() {
        return this.exFeeProperty().get();
    }

    public final void setExFee(final double exFee) {
        this.exFeeProperty().set(exFee);
    }

    /**
     * @return extCashAccntId
     */
    public String getExtCashAccntId() {
        // extCashAccntId, like orderId, is an unobservable equality key, so two records that
        // differ only here are unequal.
        return extCashAccntId;
    }

    /**
     * @param extCashAccntId
     *            要设置的extCashAccntId
     */
    public void setExtCashAccntId(String extCashAccntId) {
        // Changing this key after the record has been hashed changes its hash code.
        this.extCashAccntId = extCashAccntId;
    }

}
