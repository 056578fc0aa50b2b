/*
 * Keeps an observable record of one deal, filled from a Deal through update(Object) and compared
 * by execution date, execution id and system order id. Most values are JavaFX properties, so views
 * bound to them refresh when update copies new values in. A few, such as instrument, sysOrderId,
 * execModeType, exSide and exMarket, are plain fields that fire no events. equals and hashCode use
 * only the three keys, while hashCodeObj exposes the inherited hash for callers that want it
 * instead. transferType turns execModeType into a type label and reads that field, so the mode
 * must be set before it runs.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.POrderService;
import cms.tmx.javafx.obj.MxChgObj;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Lets the Eclipse e4 injector create instances on demand. Such an instance starts with every
 * field at the default given below.
 */
@Creatable
public class ObDeal extends MxChgObj {
    /**
     * Plain field with no initial value, so getInstrument returns null until update or
     * setInstrument runs, and replacing it fires no change event.
     */
    private Instrument instrument;// 成交合约产品ID
    private StringProperty side = new SimpleStringProperty("");// 买卖内容
    private StringProperty sideRaw = new SimpleStringProperty("");// 买卖内容(Raw)
    private DoubleProperty lastQty = new SimpleDoubleProperty();// 成交数量
    private StringProperty unit = new SimpleStringProperty("");// 单位

    private DoubleProperty lastPx = new SimpleDoubleProperty();// 成交价
    private DoubleProperty lastAmount = new SimpleDoubleProperty();// 成交金额
    /**
     * Plain string and one of the three keys of equals and hashCode. It starts empty, not null.
     */
    private String sysOrderId = "";

    private StringProperty orderId = new SimpleStringProperty("");// 产生成交的单据id

    private StringProperty execId = new SimpleStringProperty("");// 成交合同id(成交编号)

    private StringProperty execDate = new SimpleStringProperty("");// 成交日期

    private StringProperty execTime = new SimpleStringProperty("");// 成交时间

    private StringProperty execDateTime = new SimpleStringProperty("");// 成交日期时间

    private StringProperty ordDateTime = new SimpleStringProperty("");// 委托日期时间

    /**
     * update copies execFee and the separate fee properties further down one by one. Nothing in
     * this class sums them, so any total arrives as given by the Deal.
     */
    private DoubleProperty execFee = new SimpleDoubleProperty();// 成交总费用

    private DoubleProperty nowPrice = new SimpleDoubleProperty();// 当前报价

    private StringProperty extAccntId = new SimpleStringProperty("");// 交易帐号id

    private StringProperty extSecAccntId = new SimpleStringProperty("");// 股东帐号id

    private StringProperty investorId = new SimpleStringProperty("");// 投资者ID

    private StringProperty investorName = new SimpleStringProperty("");

    private StringProperty inverstorSecId = new SimpleStringProperty("");// 股东代码

    private StringProperty market = new SimpleStringProperty("");

    /**
     * Starts at 1 rather than 0. update replaces it with the Deal's count.
     */
    private LongProperty dealCount = new SimpleLongProperty(1L);

    private DoubleProperty tradeAmt = new SimpleDoubleProperty(0D);
    // 交易金额

    private String marketGrp = "";
    // 市场分组

    private double useMargin;
    // 已用保证金

    private DoubleProperty realFee = new SimpleDoubleProperty(0D);
    // 实际费用

    private DoubleProperty commision = new SimpleDoubleProperty(0D);
    // 佣金
    private DoubleProperty chgOwnerFee = new SimpleDoubleProperty(0D);
    // 过户费
    private DoubleProperty stampTax = new SimpleDoubleProperty(0D);
    // 印花税
    private DoubleProperty handleFee = new SimpleDoubleProperty(0D);
    // 经手费
    private DoubleProperty secAdminFee = new SimpleDoubleProperty(0D);
    // 证管费
    private DoubleProperty otherFee = new SimpleDoubleProperty(0D);
    // 其他费用
    private StringProperty baseId = new SimpleStringProperty("");
    /**
     * Plain int, 0 until set. transferType maps it to a type label, and any value not listed there
     * gives the ordinary label.
     */
    private int execModeType;

    private StringProperty reference = new SimpleStringProperty("");

    private StringProperty secId = new SimpleStringProperty("");
    private StringProperty secName = new SimpleStringProperty("");

    /**
     * Unlike the string properties, these two start null until update copies them from the Deal.
     */
    private String exSide;
    private String exMarket;

    private StringProperty parentId = new SimpleStringProperty("");

    /**
     * Filled from the Deal by update. type can also be overwritten by transferType.
     */
    private StringProperty source = new SimpleStringProperty("");
    private StringProperty type = new SimpleStringProperty("");

    // 操作柜员名
    private StringProperty userId = new SimpleStringProperty("");
    private StringProperty userName = new SimpleStringProperty("");
    // 汇率
    private DoubleProperty rate = new SimpleDoubleProperty(0D);

    /**
     * Hashes the same three keys that equals compares, using 31 as the multiplier and 0 for a null
     * key, so equal deals always hash alike. With all three keys null the result is 31*31*31 =
     * 29791. The keys are mutable, so changing execDate, execId or sysOrderId, including through
     * update, while the deal sits in a hash set or serves as a map key leaves it in the wrong
     * bucket.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((execDate.get() == null) ? 0 : execDate.get().hashCode());
        result = prime * result + ((execId.get() == null) ? 0 : execId.get().hashCode());
        result = prime * result + ((sysOrderId == null) ? 0 : sysOrderId.hashCode());
        return result;
    }

    /**
     * Returns MxChgObj's hashCode and skips the key-based one above, for callers that want the
     * inherited hash rather than one derived from the deal keys.
     */
    public int hashCodeObj() {
        return super.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        // The same object returns true before any key is read.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so an instance of a subclass never equals an ObDeal even
        // with identical keys, which keeps equals symmetric.
        if (getClass() != obj.getClass())
            return false;
        ObDeal other = (ObDeal) obj;
        // A null key matches only a null key. The properties start as empty strings, so null
        // appears only when a setter was given null.
        if (execDate.get() == null) {
            if (other.execDate.get() != null)
                return false;
        } else if (!execDate.get().equals(other.execDate.get()))
            return false;
        if (execId.get() == null) {
            if (other.execId.get() != null)
                return false;
        } else if (!execId.get().equals(other.execId.get()))
            return false;
        if (sysOrderId == null) {
            if (other.sysOrderId != null)
                return false;
        } else if (!sysOrderId.equals(other.sysOrderId))
            return false;
        return true;
    }

    /**
     * Anything other than a Deal, null included, is ignored and leaves every field as it was.
     * Unlike ObCtpOrder, no superclass update is called here.
     */
    public void update(Object obj) {
        if (obj instanceof Deal) {
            update(Deal.class.cast(obj));
        }
    }

    /**
     * Copies every value the Deal offers except nowPrice, marketGrp and useMargin, which keep
     * whatever they held. getSide() and getMarket() are dereferenced, so a Deal with no side or
     * market throws NullPointerException here, before any later field is set.
     */
    private void update(Deal deal) {
        setInstrument(deal.getInstrument());
        // The raw side code is set before the display value, so a listener on side already sees
        // the matching sideRaw.
        setSideRaw(deal.getSide().getRaw());
        setSide(deal.getSide().getValue());
        setLastQty(deal.getLastQty());
        setLastAmount(deal.getLastAmount());
        setLastPx(deal.getLastPx());
        setExecFee(deal.getExecFee());
        setExecTime(deal.getExecTime());
        // execDate, execId and sysOrderId are all rewritten in this method, so one call can change
        // the results of equals and hashCode.
        setExecDate(deal.getExecDate());
        setExecDateTime(deal.getExecDateTime());
        setOrdDateTime(deal.getOrdDateTime());
        setMarket(deal.getMarket().getValue());
        setOrderId(deal.getOrderId());
        setExecId(deal.getExecId());
        setExtAccntId(deal.getExtAccntId());
        setExtSecAccntId(deal.getExtSecAccntId());
        setInvestorId(deal.getInvestorId());
        setInvestorName(deal.getInvestorName());
        setInverstorSecId(deal.getInverstorSecId());
        setDealCount(deal.getDealCount());
        setBaseId(deal.getBaseId());
        // Only stores the mode. The type label is taken from the Deal's own type further down, not
        // computed by transferType.
        setExecModeType(deal.getExecModeType());
        setUnit(deal.getUnit());
        setTradeAmt(deal.getTradeAmt());
        setReference(deal.getReference());
        setType(deal.getType());
        setSecId(deal.getSecId());
        setSecName(deal.getSecName());
        setExSide(deal.getExSide());
        setExMarket(deal.getExMarket());
        setParentId(deal.getParentId());
        setSource(deal.getSource());
        setRealFee(deal.getRealFee());
        setCommision(deal.getCommision());
        setChgOwnerFee(deal.getChgOwnerFee());
        setStampTax(deal.getStampTax());
        setHandleFee(deal.getHandleFee());
        setSecAdminFee(deal.getSecAdminFee());
        setOtherFee(deal.getOtherFee());
        setSysOrderId(deal.getSysOrderId());
        setUserId(deal.getUserId());
        setUserName(deal.getUserName());
        setRate(deal.getRate());

    }

    /**
     * Picks a type label from execModeType, which must already be set, for example by update.
     * Modes 1, 7, 8, 9, 10, 21 and 22 each map to a fixed label. Mode 6 sets 做市单 only when the
     * execution's clOrdId contains its parentId, for example clOrdId P1-2 with parentId P1, and
     * otherwise leaves type unchanged. Every other mode, 0 included, gives 普通单.
     */
    private void transferType(POrderService.Execution deal) {
        if (getExecModeType() == 6) {
            // String.contains throws on a null argument, so an execution seen in mode 6 needs a
            // non-null parent id.
            if (deal.getClOrdId().contains(deal.getParentId())) {
                setType("做市单");
            }
        } else if (getExecModeType() == 7) {
            setType("对冲单");
        } else if (getExecModeType() == 1) {
            setType("做市单");
        } else if (getExecModeType() == 8) {
            setType("标债远期套利策略");
        } else if (getExecModeType() == 9) {
            setType("套利单");
        } else if (getExecModeType() == 10) {
            setType("手工对冲单");
        } else if (getExecModeType() == 21) {
            setType("算法单");
        } else if (getExecModeType() == 22) {
            setType("算法对冲单");
        } else {
            setType("普通单");
        }
    }

    /**
     * May return null until update or setInstrument has run.
     */
    public final Instrument getInstrument() {
        return instrument;
    }

    public final void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    /**
     * Property accessors such as this return the live property, so a binding made on it follows
     * every later setter call, including those made by update.
     */
    public final DoubleProperty lastQtyProperty() {
        return lastQty;
    }

    public final double getLastQty() {
        return this.lastQtyProperty().get();
    }

    public final void setLastQty(double lastQty) {
        this.lastQtyProperty().set(lastQty);
    }

    public final DoubleProperty lastPxProperty() {
        return lastPx;
    }

    public final double getLastPx() {
        return this.lastPxProperty().get();
    }

    public final void setLastPx(double lastPx) {
        this.lastPxProperty().set(lastPx);
    }

    public final DoubleProperty lastAmountProperty() {
        return lastAmount;
    }

    public final double getLastAmount() {
        return this.lastAmountProperty().get();
    }

    public final void setLastAmount(double lastAmount) {
        this.lastAmountProperty().set(lastAmount);
    }

    public final StringProperty orderIdProperty() {
        return orderId;
    }

    public final String getOrderId() {
        return this.orderIdProperty().get();
    }

    public final void setOrderId(String orderId) {
        this.orderIdProperty().set(orderId);
    }

    public final StringProperty execIdProperty() {
        return execId;
    }

    public final String getExecId() {
        return this.execIdProperty().get();
    }

    public final void setExecId(String execId) {
        this.execIdProperty().set(execId);
    }

    public final StringProperty execDateProperty() {
        return execDate;
    }

    public final String getExecDate() {
        return this.execDateProperty().get();
    }

    public final void setExecDate(String execDate) {
        this.execDateProperty().set(execDate);
    }

    public final StringProperty execTimeProperty() {
        return execTime;
    }

    public final String getExecTime() {
        return this.execTimeProperty().get();
    }

    public final void setExecTime(String execTime) {
        this.execTimeProperty().set(execTime);
    }

    public final DoubleProperty nowPriceProperty() {
        return nowPrice;
    }

    public final double getNowPrice() {
        return this.nowPriceProperty().get();
    }

    public final void setNowPrice(double nowPrice) {
        this.nowPriceProperty().set(nowPrice);
    }

    public final StringProperty extAccntIdProperty() {
        return extAccntId;
    }

    public final String getExtAccntId() {
        return this.extAccntIdProperty().get();
    }

    public final void setExtAccntId(String extAccntId) {
        this.extAccntIdProperty().set(extAccntId);
    }

    public final StringProperty extSecAccntIdProperty() {
        return extSecAccntId;
    }

    public final String getExtSecAccntId() {
        return this.extSecAccntIdProperty().get();
    }

    public final void setExtSecAccntId(String extSecAccntId) {
        this.extSecAccntIdProperty().set(extSecAccntId);
    }

    /**
     * A long property, unlike the double quantities, so the count stays a whole number.
     */
    public final LongProperty dealCountProperty() {
        return dealCount;
    }

    public final long getDealCount() {
        return this.dealCountProperty().get();
    }

    public final void setDealCount(long dealCount) {
        this.dealCountProperty().set(dealCount);
    }

    /**
     * Backed by a plain int rather than a property, so changing it notifies no listener.
     */
    public final int getExecModeType() {
        return execModeType;
    }

    public final void setExecModeType(int execModeType) {
        this.execModeType = execModeType;
    }

    public final StringProperty unitProperty() {
        return unit;
    }

    public final String getUnit() {
        return unitProperty().get();
    }

    public final void setUnit(String unit) {
        unitProperty().set(unit);
    }

    public final StringProperty investorIdProperty() {
        return investorId;
    }

    public final String getInvestorId() {
        return investorIdProperty().get();
    }

    public final void setInvestorId(String investorId) {
        this.investorIdProperty().set(investorId);
    }

    public final StringProperty inverstorSecIdProperty() {
        return inverstorSecId;
    }

    public final String getInverstorSecId() {
        return inverstorSecIdProperty().get();
    }

    public final void setInverstorSecId(String inverstorSecId) {
        this.inverstorSecIdProperty().set(inverstorSecId);
    }

    public String getExSide() {
        return exSide;
    }

    public void setExSide(String exSide) {
        this.exSide = exSide;
    }

    public String getExMarket() {
        return exMarket;
    }

    public void setExMarket(String exMarket) {
        this.exMarket = exMarket;
    }

    public DoubleProperty tradeAmtProperty() {
        return tradeAmt;
    }

    public double getTradeAmt() {
        return this.tradeAmtProperty().get();
    }

    public void setTradeAmt(double tradeAmt) {
        this.tradeAmtProperty().set(tradeAmt);
    }

    public DoubleProperty realFeeProperty() {
        return realFee;
    }

    public double getRealFee() {
        return realFeeProperty().get();
    }

    public void setRealFee(double realFee) {
        realFeeProperty().set(realFee);
    }

    public DoubleProperty commisionProperty() {
        return commision;
    }

    public double getCommision() {
        return commisionProperty().get();
    }

    public void setCommision(double commision) {
        commisionProperty().set(commision);
    }

    public DoubleProperty chgOwnerFeeProperty() {
        return chgOwnerFee;
    }

    public double getChgOwnerFee() {
        return chgOwnerFeeProperty().get();
    }

    public void setChgOwnerFee(double chgOwnerFee) {
        chgOwnerFeeProperty().set(chgOwnerFee);
    }

    public DoubleProperty stampTaxProperty() {
        return stampTax;
    }

    public double getStampTax() {
        return stampTaxProperty().get();
    }

    public void setStampTax(double stampTax) {
        stampTaxProperty().set(stampTax);
    }

    public DoubleProperty handleFeeProperty() {
        return handleFee;
    }

    public double getHandleFee() {
        return handleFeeProperty().get();
    }

    public void setHandleFee(double handleFee) {
        handleFeeProperty().set(handleFee);
    }

    public DoubleProperty secAdminFeeProperty() {
        return secAdminFee;
    }

    public double getSecAdminFee() {
        return secAdminFeeProperty().get();
    }

    public void setSecAdminFee(double secAdminFee) {
        secAdminFeeProperty().set(secAdminFee);
    }

    public DoubleProperty otherFeeProperty() {
        return otherFee;
    }

    public double getOtherFee() {
        return otherFeeProperty().get();
    }

    public void setOtherFee(double otherFee) {
        otherFeeProperty().set(otherFee);
    }

    public final StringProperty referenceProperty() {
        return reference;
    }

    public final String getReference() {
        return referenceProperty().get();
    }

    public final void setReference(String reference) {
        referenceProperty().set(reference);
    }

    /**
     * sysOrderId feeds hashCode, so changing it while the deal is a hash key moves its hash.
     */
    public String getSysOrderId() {
        return sysOrderId;
    }

    public void setSysOrderId(String sysOrderId) {
        this.sysOrderId = sysOrderId;
    }

    public final DoubleProperty execFeeProperty() {
        return execFee;
    }

    public final double getExecFee() {
        return execFeeProperty().get();
    }

    public final void setExecFee(double execFee) {
        execFeeProperty().set(execFee);
    }

    public final StringProperty baseIdProperty() {
        return baseId;
    }

    public final String getBaseId() {
        return baseIdProperty().get();
    }

    public final void setBaseId(String baseId) {
        this.baseIdProperty().set(baseId);
    }

    public StringProperty parentIdProperty() {
        return parentId;
    }

    public String getParentId() {
        return parentIdProperty().get();
    }

    public void setParentId(String parentId) {
        this.parentIdProperty().set(parentId);
    }

    public StringProperty sourceProperty() {
        return source;
    }

    public String getSource() {
        return sourceProperty().get();
    }

    public void setSource(String source) {
        this.sourceProperty().set(source);
    }

    /**
     * Written both by update from the Deal and by transferType, and whichever runs last decides
     * the label.
     */
    public StringProperty typeProperty() {
        return type;
    }

    public String getType() {
        return typeProperty().get();
    }

    public void setType(String type) {
        this.typeProperty().set(type);
    }

    public StringProperty sideProperty() {
        return side;
    }

    public String getSide() {
        return sideProperty().get();
    }

    public void setSide(String side) {
        this.sideProperty().set(side);
    }

    public StringProperty marketProperty() {
        return market;
    }

    public String getMarket() {
        return marketProperty().get();
    }

    public void setMarket(String market) {
        this.marketProperty().set(market);
    }

    /**
     * Holds the raw code from the Deal's side object, kept next to the display value stored in
     * side.
     */
    public StringProperty sideRawProperty() {
        return sideRaw;
    }

    public String getSideRaw() {
        return sideRawProperty().get();
    }

    public void setSideRaw(String sideRaw) {
        this.sideRawProperty().set(sideRaw);
    }

    public StringProperty secIdProperty() {
        return secId;
    }

    public String getSecId() {
        return secIdProperty().get();
    }

    public void setSecId(String secId) {
        this.secIdProperty().set(secId);
    }

    public StringProperty secNameProperty() {
        return secName;
    }

    public String getSecName() {
        return secNameProperty().get();
    }

    public void setSecName(String secName) {
        this.secNameProperty().set(secName);
    }

    public final StringProperty userIdProperty() {
        return userId;
    }

    public final String getUserId() {
        return userIdProperty().get();
    }

    public final void setUserId(String userId) {
        this.userIdProperty().set(userId);
    }

    public final StringProperty userNameProperty() {
        return userName;
    }

    public final String getUserName() {
        return userNameProperty().get();
    }

    public final void setUserName(String userName) {
        this.userNameProperty().set(userName);
    }

    public final StringProperty investorNameProperty() {
        return investorName;
    }

    public final String getInvestorName() {
        return investorNameProperty().get();
    }

    public final void setInvestorName(String investorName) {
        this.investorNameProperty().set(investorName);
    }

    /**
     * Starts at 0 and is copied from the Deal by update. Nothing in this class applies it to
     * prices or amounts.
     */
    public final DoubleProperty rateProperty() {
        return rate;
    }

    public final double getRate() {
        return rateProperty().get();
    }

    public final void setRate(double rate) {
        this.rateProperty().set(rate);
    }

    /**
     * Copied as given from the Deal, not built from execDate and execTime, so it need not agree
     * with them.
     */
    public final StringProperty execDateTimeProperty() {
        return execDateTime;
    }

    public final String getExecDateTime() {
        return execDateTimeProperty().get();
    }

    public final void setExecDateTime(String execDateTime) {
        this.execDateTimeProperty().set(execDateTime);
    }

    /**
     * Order-time counterpart of execDateTime, which update also copies unchanged.
     */
    public final StringProperty ordDateTimeProperty() {
        return ordDateTime;
    }

    public final String getOrdDateTime() {
        return ordDateTimeProperty().get();
    }

    public final void setOrdDateTime(String ordDateTime) {
        this.ordDateTimeProperty().set(ordDateTime);
    }

}
