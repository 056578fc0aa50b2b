package cms.tmx.entity.trade.basket;

import cms.tmx.datatype.message.POrderService;
import cms.tmx.entity.trade.Instrument;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;
import cms.tmx.utils.StringUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 *
 * <ul>
 * <li>Title: BasketCcsOrder</li>
 * <li>Description: 自由篮下单信息</li>
 * </ul>
 *
 */
public class BasketCcsOrder extends MxSelObj {

    /** 可撤单的委托状态 */
    private static final List<String> CAN_CANCEL_STATUS = Arrays
            .asList(new String[]{"48", "49"});

    /** 篮名称 for table */
    private StringProperty basketName = new SimpleStringProperty("");

    /** 篮ID for query */
    private String listId = "";

    /**
     * Part of equals and hashCode. Set to listId by both message updates.
     */
    private StringProperty batchId = new SimpleStringProperty("");

    /** 订单ID，在列表订单中才会有的值，为空的为列表订单 */
    private String legId = "";

    /** 外部账户 for CcsOrder */
    private String extAccntId = "";

    /** 外部二板账户 for CcsOrder */
    private String extSecAccntId = "";

    /** 投资号 for table */
    private StringProperty investorId = new SimpleStringProperty("");

    /** 二板号 for table */
    private StringProperty inverstorSecId = new SimpleStringProperty("");

    /** 子账户 for table */
    private String subAccntId = "";

    /** 子二板号 for table */
    private String subSecAccntId = "";

    /**
     * Starts as null. update(ListOrderLeg) writes into it, so it must be set first.
     */
    private Instrument instrument;

    /** BasketOrderSide*/
    private ObjectProperty<MxNode> side = new SimpleObjectProperty<MxNode>();

    /** 委托类型 */
    private int ordType;

    /** 委托状态 */
    private ObjectProperty<MxNode> ordStatus = new SimpleObjectProperty<MxNode>();

    /**批次状态 */
    private ObjectProperty<MxNode> batchStatus = new SimpleObjectProperty<MxNode>();

    /**
     * Display text of the batch status for list rows, or of the order status for leg rows. It is
     * set only by update(BasketCcsOrder).
     */
    private StringProperty batchStringStatus = new SimpleStringProperty("");

    /** 委托数量LongProperty */
    private LongProperty orderQty = new SimpleLongProperty(0);

    /** 委托价格 */
    private DoubleProperty price = new SimpleDoubleProperty(0.0);

    /** 成交金额 */
    private DoubleProperty tradeAmount = new SimpleDoubleProperty(0.0);

    /** 委托金额 */
    private DoubleProperty orderAmount = new SimpleDoubleProperty(0.0);

    /** 撤单金额 */
    private DoubleProperty cxlAmount = new SimpleDoubleProperty(0.0);

    /** 最新成交数量 */
    private double lastQty;

    /** 最新成交价格 */
    private double lastPx;

    /** 成交数量Property */
    private LongProperty cumQty = new SimpleLongProperty(0);

    /** 成交价格 */
    private DoubleProperty avgPx = new SimpleDoubleProperty(0.0);

    /** 委托日期 */
    private StringProperty ordDate = new SimpleStringProperty("");

    /** 委托时间 */
    private StringProperty ordTime = new SimpleStringProperty("");

    /** 用户ID */
    private StringProperty userId = new SimpleStringProperty("");

    /** 成交进度 */
    private DoubleProperty donePercent = new SimpleDoubleProperty(0.0);

    /** 是否为列表单 */
    private boolean batch = false;

    /** 委托错误码 */
    private int errorCode = 0;

    private StringProperty errorInfo = new SimpleStringProperty("");

    /** 风控错误码 */
    private int wthErrCode;

    private String wthErrInfo = "";

    private String riskDetail = "";

    /**
     * Derived from the raw order or batch status, and recomputed every time either raw setter
     * runs.
     */
    private BooleanProperty canCancel = new SimpleBooleanProperty(false);

    /**列表单是否展开 */
    private boolean isShow = true;

    /** 修改价格 */
    private double newPrice;

    private String portfolioId = "";

    private StringProperty portfolioName = new SimpleStringProperty("");

    /** 委托编号，柜台编号 */
    private String sysOrderId = "";

    /** 委托编号，报盘编号 */
    private StringProperty extOrderId = new SimpleStringProperty("");

    private String resourceId = "";

    private String reference = "";
    private boolean canCancelReplace = true;

    /** 列表状态值 */
    private String exBatchStatus;

    /** 业务委托编号*/
    private String clOrderId = "";

    /** 业务委托列表编号*/
    private String clListId = "";

    /**
     * Dispatches on the runtime type, because overload choice is fixed at compile time and callers
     * only hold an Object here.
     */
    public void update(final Object obj) {
        if (obj instanceof POrderService.ListOrderLeg) {
            // Input of any other type leaves this object unchanged.
            final POrderService.ListOrderLeg order = POrderService.ListOrderLeg.class.cast(obj);
            // Passing the leg-typed reference picks the private leg overload; an Object argument
            // would call this method again and never return.
            update(order);

        } else if (obj instanceof BasketCcsOrder) {
            final BasketCcsOrder order = BasketCcsOrder.class.cast(obj);
            update(order);

        } else if (obj instanceof POrderService.ListOrder) {
            final POrderService.ListOrder order = POrderService.ListOrder.class.cast(obj);
            update(order);
        }
    }

    /**
     * Returns a hash code value for the object. This method is supported for the benefit of hash tables such as those
     * provided by {@link java.util.HashMap}.
     * <p>
     * The general contract of {@code hashCode} is:
     * <ul>
     * <li>Whenever it is invoked on the same object more than once during an execution of a Java application, the
     * {@code hashCode} method must consistently return the same integer, provided no information used in {@code equals}
     * comparisons on the object is modified. This integer need not remain consistent from one execution of an
     * application to another execution of the same application.
     * <li>If two objects are equal according to the {@link #equals(Object) equals} method, then calling the
     * {@code hashCode} method on each of the two objects must produce the same integer result.
     * <li>It is <em>not</em> required that if two objects are unequal according to the {@link #equals(Object) equals}
     * method, then calling the {@code hashCode} method on each of the two objects must produce distinct integer
     * results. However, the programmer should be aware that producing distinct integer results for unequal objects may
     * improve the performance of hash tables.
     * </ul>
     * <p>
     * As much as is reasonably practical, the hashCode method defined by class {@code Object} does return distinct
     * integers for distinct objects. (This is typically implemented by converting the internal address of the object
     * into an integer, but this implementation technique is not required by the Java<font size="-2"><sup>TM</sup></font>
     * programming language.)
     *
     * @return a hash code value for this object.
     * @see java.lang.Object#equals(java.lang.Object)
     * @see java.lang.System#identityHashCode
     */
    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal orders always get the same hash. Changing
        // ordDate, batchId, listId or legId while the object is in a hash-based set or map key
        // makes it unreachable there.
        final int prime = 31;
        int result = 1;
        result = prime * result + (ordDate.get() == null ? 0 : ordDate.get().hashCode());
        result = prime * result + (batchId.get() == null ? 0 : batchId.get().hashCode());
        result = prime * result + (listId == null ? 0 : listId.hashCode());
        result = prime * result + (legId == null ? 0 : legId.hashCode());
        return result;
    }


    /**
     * Indicates whether some other object is "equal to" this one.
     * <p>
     * The {@code equals} method implements an equivalence relation on non-null object references:
     * <ul>
     * <li>It is <i>reflexive</i>: for any non-null reference value {@code x}, {@code x.equals(x)} should return
     * {@code true}.
     * <li>It is <i>symmetric</i>: for any non-null reference values {@code x} and {@code y}, {@code x.equals(y)} should
     * return {@code true} if and only if {@code y.equals(x)} returns {@code true}.
     * <li>It is <i>transitive</i>: for any non-null reference values {@code x}, {@code y}, and {@code z}, if
     * {@code x.equals(y)} returns {@code true} and {@code y.equals(z)} returns {@code true}, then {@code x.equals(z)}
     * should return {@code true}.
     * <li>It is <i>consistent</i>: for any non-null reference values {@code x} and {@code y}, multiple invocations of
     * {@code x.equals(y)} consistently return {@code true} or consistently return {@code false}, provided no
     * information used in {@code equals} comparisons on the objects is modified.
     * <li>For any non-null reference value {@code x}, {@code x.equals(null)} should return {@code false}.
     * </ul>
     * <p>
     * An equivalence relation partitions the elements it operates on into <i>equivalence classes</i>; all the members
     * of an equivalence class are equal to each other. Members of an equivalence class are substitutable for each other,
     * at least for some purposes.
     *
     * @param obj
     *            the reference object with which to compare.
     * @return {@code true} if this object is the same as the obj argument; {@code false} otherwise.
     * @see #hashCode()
     * @see java.util.HashMap
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (null == obj) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Identity is ordDate, batchId, listId and legId only. Status, quantities and prices are
        // ignored, so an updated copy of the same order still compares equal.
        final BasketCcsOrder other = (BasketCcsOrder) obj;
        // Two nulls count as equal here, and the same holds for the other three identity fields.
        if (batchId.get() == null) {
            if (other.batchId.get() != null) {
                return false;
            }
        } else if (!batchId.get().equals(other.batchId.get())) {
            return false;
        }
        if (ordDate.get() == null) {
            if (other.ordDate.get() != null) {
                return false;
            }
        } else if (!ordDate.get().equals(other.ordDate.get())) {
            return false;
        }
        if (listId == null) {
            if (other.listId != null) {
                return false;
            }
        } else if (!listId.equals(other.listId)) {
            return false;
        }
        if (legId == null) {
            if (other.legId != null) {
                return false;
            }
        } else if (!legId.equals(other.legId)) {
            return false;
        }
        return true;
    }

    /**
     * Copies the row state from another instance. The source must have non-null batch and order
     * status nodes, and this object must have a non-null side node.
     */
    private void update(final BasketCcsOrder order) {
        setAvgPx(order.getAvgPx());
        setBasketName(order.getBasketName());
        setBatchId(order.getBatchId());
        setOrdTime(order.getOrdTime());

        setCumQty((order.getCumQty()));
        setDonePercent(order.getDonePercent());
        setExtAccntId(order.getExtAccntId());
        setExtSecAccntId(order.getExtSecAccntId());

        setInvestorId(order.getInvestorId());
        setInverstorSecId(order.getInverstorSecId());
        // Stores the source's Instrument reference, so both rows then share one Instrument
        // instance.
        setInstrument(order.getInstrument());
        setLastPx(order.getLastPx());
        setLastQty(order.getLastQty());
        // legId must be copied before the empty check below, because that check reads this
        // object's legId, not the source's.
        setLegId(order.getLegId());
        setListId(order.getListId());
        setOrdDate(order.getOrdDate());

        setOrdStatus(order.getOrdStatus());
        setBatchStatus(order.getBatchStatus());
        // An empty legId marks a list-level row, so cancel permission follows the batch status. A
        // leg row follows its own order status instead. Both the raw setters also recompute
        // canCancel.
        if (StringUtils.isEmpty(getLegId())) {
            setBatchStatusRaw(order.getBatchStatus().getRaw());
        } else {
            setOrdStatusRaw(order.getOrdStatus().getRaw());
        }

        setOrdType(order.getOrdType());
        setPrice(order.getPrice());
        // Writes into the existing side node rather than replacing it, so listeners bound to
        // sideProperty see the change without a rebind.
        getSide().setRaw(order.getSide().getRaw());

        setSubAccntId(order.getSubAccntId());
        setSubSecAccntId(order.getSubSecAccntId());
        setUserId(order.getUserId());

        setErrorCode(order.getErrorCode());
        setErrorInfo(order.getErrorInfo());
        setWthErrCode(order.getWthErrCode());
        setWthErrInfo(order.getWthErrInfo());
        setRiskDetail(order.getRiskDetail());

        setPortfolioId(order.getPortfolioId());

        setPortfolioName(order.getPortfolioName());
        setTradeAmount(order.getTradeAmount());
        setCxlAmount(order.getCxlAmount());
        setOrderAmount(order.getOrderAmount());
        setUserId(order.getUserId());

        setSysOrderId(order.getSysOrderId());
        setExtOrderId(order.getExtOrderId());

        setOrderQty(order.getOrderQty());

        setResourceId(order.getResourceId());

        setReference(order.getReference());

        setCanCancelReplace(order.isCanCancelReplace());
        setExBatchStatus(order.getExBatchStatus());
        setClOrderId(order.getClOrderId());

        // The display status text follows the same rule as the cancel flag: batch status for list
        // rows, order status for leg rows.
        if (StringUtils.isEmpty(getLegId())) {
            setBatchStringStatus(order.getBatchStatus().getValue());
        } else {
            setBatchStringStatus(order.getOrdStatus().getValue());
        }
    }

    /**
     * Refreshes this row from a single leg message. The instrument and the side and status nodes
     * must already exist, because they are filled in place.
     */
    private void update(final POrderService.ListOrderLeg order) {
        double per = 0;
        // With a zero or negative order quantity the fill ratio stays 0 rather than dividing by
        // zero.
        if (order.getOrderQty() > 0) {
            // Rounding mode 4 is HALF_UP at 4 decimals, so the ratio is kept to 0.01 percent. For
            // example, 300 filled of 1000 gives 0.3000 * 100 = 30.0, and 1 of 3 gives 0.3333 *
            // 100, about 33.33.
            per = new BigDecimal(order.getCumQty()).divide(new BigDecimal(order.getOrderQty()), 4, 4).doubleValue()
                    * 100;
        }
        // The price is rounded HALF_UP to 3 decimals. For example, 10.1235 becomes 10.124.
        setPrice(BigDecimal.valueOf(order.getPrice()).setScale(3, 4).doubleValue());
        setDonePercent(per);
        // Quantities are narrowed to long by casting, so any fractional part is dropped.
        setCumQty(order.getCumQty());
        setOrderQty(order.getOrderQty());

        setLegId(order.getLegId());
        setListId(order.getListId());
        // A leg carries no batch ID of its own, so it takes its list ID. This makes batchId, and
        // with it equals and hashCode, match other rows of the same list.
        setBatchId(order.getListId());

        // Fields are copied onto the existing Instrument, so getInstrument() must be non-null
        // before this call.
        getInstrument().setSymbol(order.getInstrument().getSymbol());
        getInstrument().setSecId(order.getInstrument().getSecurityId());
        getInstrument().getMarket().setRaw(order.getInstrument().getMarket());
        getInstrument().setSecType(order.getInstrument().getSecurityType());

        this.setOrdTime(order.getOrdTime());
        this.setOrdDate(order.getOrdDate());

        // The numeric status is turned into its decimal string so it can be matched against
        // CAN_CANCEL_STATUS. This also sets canCancel.
        setOrdStatusRaw(Integer.toString(order.getOrdStatusValue()));
        getSide().setRaw(Integer.toString(order.getSide().getNumber()));
        setExtAccntId(order.getExtAccntId());
        setExtSecAccntId(order.getExtSecAccntId());

        setErrorCode(order.getErrCode());
        setErrorInfo(order.getErrInfo());
        setWthErrCode(order.getWthErrCode());
        setWthErrInfo(order.getWthErrInfo());
        setRiskDetail(order.getRiskDetail());

        setTradeAmount(order.getTradeAmount());
        setCxlAmount(order.getCxlAmount());
        setOrderAmount(order.getOrderAmount());

        setSysOrderId(order.getSysOrderId());

        setExtOrderId(order.getExtOrderId());

        setUserId(order.getUserId());

        setAvgPx(order.getAvgPx());
        setSubAccntId(order.getSubAccntId());
        setSubSecAccntId(order.getSubSecAccntId());

        // Takes the text of this row's current batch status node, which this method never changes,
        // so the leg message itself does not affect exBatchStatus.
        setExBatchStatus(getBatchStatus().getValue());
        setClOrderId(order.getClOrdId());
    }

    /**
     * @param raw
     *            the raw order status
     */
    private void setOrdStatusRaw(final String raw) {
        getOrdStatus().setRaw(raw);
        if (CAN_CANCEL_STATUS.contains(raw)) {
            setCanCancel(true);
        } else {
            setCanCancel(false);
        }
    }

    /**
     * Sets the raw batch status. Only the exact string "1" allows cancelling; any other value,
     * including null, clears canCancel.
     */
    public void setBatchStatusRaw(final String raw) {
        getBatchStatus().setRaw(raw);
        if ("1".equals(raw)) {
            setCanCancel(true);
        } else {
            setCanCancel(false);
        }
    }

    /**
     * Refreshes this row from a list-level message and marks it as a batch row. legId is left as
     * is, so a row built only from list messages keeps its empty legId.
     */
    public void update(final POrderService.ListOrder order) {
        double per = 0;
        // With a zero or negative total quantity the progress stays 0. Otherwise the total filled
        // over the total ordered is rounded HALF_UP to 4 places, times 100. For example, 2500 of
        // 10000 gives 25.0.
        if (order.getTotalOrderQty() > 0) {
            per = new BigDecimal(order.getTotalCumQty())
                    .divide(new BigDecimal(order.getTotalOrderQty()), 4, 4)
                    .doubleValue()
                    * 100;
        }
        setDonePercent(per);
        setBatch(true);
        setExtAccntId(order.getExtAccntId());
        setOrderQty(order.getTotalOrderQty());

        // For list rows, batchId and listId hold the same value, just as they do for legs.
        setBatchId(order.getListId());
        setListId(order.getListId());
        this.setBasketName(order.getBasketName());
        this.setOrdTime(order.getOrdTime());

        getBatchStatus().setRaw(Integer.toString(order.getOrdStatus().getNumber()));
        // setBatchStatusRaw writes the same raw value again and also recomputes canCancel. The
        // line above does not touch the flag.
        setBatchStatusRaw(Integer.toString(order.getOrdStatus().getNumber()));
        setPortfolioId(order.getPortfolioId());
        this.setOrdDate(order.getOrdDate());

        setTradeAmount(order.getTradeAmount());
        setCxlAmount(order.getCxlAmount());
        setOrderAmount(order.getOrderAmount());
        setUserId(order.getUserId());
        setReference(order.getReference());
        setResourceId(order.getResourceId());

        this.setSubAccntId(order.getSubAccntId());
        // Must run after the batch status is set above, so it picks up the text of the new status.
        setExBatchStatus(getBatchStatus().getValue());
    }

    public final StringProperty batchIdProperty() {
        return this.batchId;
    }


    public final String getBatchId() {
        return this.batchIdProperty().get();
    }


    public final void setBatchId(final String batchId) {
        this.batchIdProperty().set(batchId);
    }


    /**
     * @return the canCancel
     */
    public final BooleanProperty canCancelProperty() {
        return this.canCancel;
    }


    /**
     * @return the canCancel
     */
    public final boolean canCancel() {
        return this.canCancelProperty().get();
    }


    /**
     * @param canCancel
     *            the canCancel to set
     */
    public final void setCanCancel(final boolean canCancel) {
        this.canCancelProperty().set(canCancel);
    }


    /**
     * @return the basketName
     */
    public final StringProperty basketNameProperty() {
        return this.basketName;
    }


    /**
     * @return the basketName
     */
    public final String getBasketName() {
        return this.basketNameProperty().get();
    }


    /**
     * @param basketName
     *            the basketName to set
     */
    public final void setBasketName(final String basketName) {
        this.basketNameProperty().set(basketName);
    }


    /**
     * @return the side
     */
    public final ObjectProperty<MxNode> sideProperty() {
        return this.side;
    }


    /**
     * @return the side
     */
    public final MxNode getSide() {
        return this.sideProperty().get();
    }


    /**
     * @param side
     *            the side to set
     */
    public final void setSide(final MxNode side) {
        this.sideProperty().set(side);
    }


    /**
     * @return the ordStatus
     */
    public final ObjectProperty<MxNode> ordStatusProperty() {
        return this.ordStatus;
    }


    /**
     * @return the ordStatus
     */
    public final MxNode getOrdStatus() {
        return this.ordStatusProperty().get();
    }


    /**
     * @param ordStatus
     *            the ordStatus to set
     */
    public final void setOrdStatus(final MxNode ordStatus) {
        this.ordStatusProperty().set(ordStatus);
    }


    public final ObjectProperty<MxNode> batchStatusProperty() {
        return this.batchStatus;
    }


    public final MxNode getBatchStatus() {
        return this.batchStatusProperty().get();
    }


    public final void setBatchStatus(final MxNode batchStatus) {
        this.batchStatusProperty().set(batchStatus);
    }


    /**
     * @return the orderQty
     */
    public final LongProperty orderQtyProperty() {
        return this.orderQty;
    }


    /**
     * @return the orderQty
     */
    public final long getOrderQty() {
        return this.orderQtyProperty().get();
    }


    /**
     * @param orderQty
     *            the orderQty to set
     */
    public final void setOrderQty(final long orderQty) {
        this.orderQtyProperty().set(orderQty);
    }


    /**
     * @return the price
     */
    public final DoubleProperty priceProperty() {
        return this.price;
    }


    /**
     * @return the price
     */
    public final double getPrice() {
        return this.priceProperty().get();
    }


    /**
     * @param price
     *            the price to set
     */
    public final void setPrice(final double price) {
        this.priceProperty().set(price);
    }


    /**
     * @return the cumQty
     */
    public final LongProperty cumQtyProperty() {
        return this.cumQty;
    }


    /**
     * @return the cumQty
     */
    public final long getCumQty() {
        return this.cumQtyProperty().get();
    }


    /**
     * @param cumQty
     *            the cumQty to set
     */
    public final void setCumQty(final long cumQty) {
        this.cumQtyProperty().set(cumQty);
    }


    /**
     * @return the avgPx
     */
    public final DoubleProperty avgPxProperty() {
        return this.avgPx;
    }


    /**
     * @return the avgPx
     */
    public final double getAvgPx() {
        return this.avgPxProperty().get();
    }


    /**
     * @param avgPx
     *            the avgPx to set
     */
    public final void setAvgPx(final double avgPx) {
        this.avgPxProperty().set(avgPx);
    }


    /**
     * @return the ordDate
     */
    public final StringProperty ordDateProperty() {
        return this.ordDate;
    }


    /**
     * @return the ordDate
     */
    public final String getOrdDate() {
        return this.ordDateProperty().get();
    }


    /**
     * @param ordDate
     *            the ordDate to set
     */
    public final void setOrdDate(final String ordDate) {
        this.ordDateProperty().set(ordDate);
    }


    /**
     * @return the errorInfo
     */
    public final StringProperty errorInfoProperty() {
        return this.errorInfo;
    }


    /**
     * @return the errorInfo
     */
    public final String getErrorInfo() {
        return this.errorInfoProperty().get();
    }


    /**
     * @param errorInfo
     *            the errorInfo to set
     */
    public final void setErrorInfo(final String errorInfo) {
        this.errorInfoProperty().set(errorInfo);
    }


    /**
     * @return the ordTime
     */
    public final StringProperty ordTimeProperty() {
        return this.ordTime;
    }


    /**
     * @return the ordTime
     */
    public final String getOrdTime() {
        return this.ordTimeProperty().get();
    }


    /**
     * @param ordTime
     *            the ordTime to set
     */
    public final void setOrdTime(final String ordTime) {
        this.ordTimeProperty().set(ordTime);
    }


    /**
     * @return the userId
     */
    public final StringProperty userIdProperty() {
        return this.userId;
    }


    /**
     * @return the userId
     */
    public final String getUserId() {
        return this.userIdProperty().get();
    }


    /**
     * @param userId
     *            the userId to set
     */
    public final void setUserId(final String userId) {
        this.userIdProperty().set(userId);
    }


    /**
     * @return the donePercent
     */
    public final DoubleProperty donePercentProperty() {
        return this.donePercent;
    }


    /**
     * @return the donePercent
     */
    public final double getDonePercent() {
        return this.donePercentProperty().get();
    }


    /**
     * @param donePercent
     *            the donePercent to set
     */
    public final void setDonePercent(final double donePercent) {
        this.donePercentProperty().set(donePercent);
    }


    /**
     * @return the portfolioName
     */
    public StringProperty portfolioNameProperty() {
        return this.portfolioName;
    }


    /**
     * @return the portfolioName
     */
    public String getPortfolioName() {
        return this.portfolioNameProperty().get();
    }


    /**
     * @param portfolioName
     *            the portfolioName to set
     */
    public void setPortfolioName(final String portfolioName) {
        this.portfolioNameProperty().set(portfolioName);
    }


    /**
     * @return the tradeAmount
     */
    public DoubleProperty tradeAmountProperty() {
        return this.tradeAmount;
    }


    /**
     * @return the tradeAmount
     */
    public double getTradeAmount() {
        return this.tradeAmountProperty().get();
    }


    /**
     * @param tradeAmount
     *            the tradeAmount to set
     */
    public void setTradeAmount(final double tradeAmount) {
        this.tradeAmountProperty().set(tradeAmount);
    }


    /**
     * @return the orderAmount
     */
    public DoubleProperty orderAmountProperty() {
        return this.orderAmount;
    }


    /**
     * @return the orderAmount
     */
    public double getOrderAmount() {
        return this.orderAmountProperty().get();
    }


    /**
     * @param orderAmount
     *            the orderAmount to set
     */
    public void setOrderAmount(final double orderAmount) {
        this.orderAmountProperty().set(orderAmount);
    }


    /**
     * @return the cxlAmount
     */
    public DoubleProperty cxlAmountProperty() {
        return this.cxlAmount;
    }


    /**
     * @return the cxlAmount
     */
    public double getCxlAmount() {
        return this.cxlAmountProperty().get();
    }


    /**
     * @param cxlAmount
     *            the cxlAmount to set
     */
    public void setCxlAmount(final double cxlAmount) {
        this.cxlAmountProperty().set(cxlAmount);
    }

    public final StringProperty investorIdProperty() {
        return this.investorId;
    }


    public final String getInvestorId() {
        return this.investorIdProperty().get();
    }


    public final void setInvestorId(final String investorId) {
        this.investorIdProperty().set(investorId);
    }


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
     * @return the extOrderId
     */
    public StringProperty extOrderIdProperty() {
        return this.extOrderId;
    }


    public String getExtOrderId() {
        return this.extOrderIdProperty().get();
    }


    /**
     * @param extOrderId
     *            the extOrderId to set
     */
    public void setExtOrderId(final String extOrderId) {
        this.extOrderIdProperty().set(extOrderId);
    }


    /**
     * Held only on this object and never touched by the update methods.
     */
    public double getNewPrice() {
        return newPrice;
    }


    public void setNewPrice(final double newPrice) {
        this.newPrice = newPrice;
    }


    /**
     * @return the resourceId
     */
    public String getResourceId() {
        return resourceId;
    }


    /**
     * @param resourceId
     *            the resourceId to set
     */
    public void setResourceId(final String resourceId) {
        this.resourceId = resourceId;
    }


    /**
     * @return the reference
     */
    public String getReference() {
        return reference;
    }


    /**
     * @param reference
     *            the reference to set
     */
    public void setReference(final String reference) {
        this.reference = reference;
    }


    /**
     * @return the canCancelReplace
     */
    public boolean isCanCancelReplace() {
        return canCancelReplace;
    }


    /**
     * @param canCancelReplace
     *            the canCancelReplace to set
     */
    public void setCanCancelReplace(final boolean canCancelReplace) {
        this.canCancelReplace = canCancelReplace;
    }


    public String getExtAccntId() {
        return extAccntId;
    }


    public void setExtAccntId(final String extAccntId) {
        this.extAccntId = extAccntId;
    }


    public String getExtSecAccntId() {
        return extSecAccntId;
    }


    public void setExtSecAccntId(final String extSecAccntId) {
        this.extSecAccntId = extSecAccntId;
    }


    public String getSubAccntId() {
        return subAccntId;
    }


    public void setSubAccntId(final String subAccntId) {
        this.subAccntId = subAccntId;
    }


    public String getSubSecAccntId() {
        return subSecAccntId;
    }


    public void setSubSecAccntId(final String subSecAccntId) {
        this.subSecAccntId = subSecAccntId;
    }


    public Instrument getInstrument() {
        return instrument;
    }


    /**
     * Keeps the given reference, so later in-place updates also change the caller's Instrument.
     */
    public void setInstrument(final Instrument instrument) {
        this.instrument = instrument;
    }


    public int getOrdType() {
        return ordType;
    }


    public void setOrdType(final int ordType) {
        this.ordType = ordType;
    }


    public double getLastQty() {
        return lastQty;
    }


    public void setLastQty(final double lastQty) {
        this.lastQty = lastQty;
    }


    public double getLastPx() {
        return lastPx;
    }


    public void setLastPx(final double lastPx) {
        this.lastPx = lastPx;
    }


    public int getWthErrCode() {
        return wthErrCode;
    }


    public void setWthErrCode(final int wthErrCode) {
        this.wthErrCode = wthErrCode;
    }


    public String getWthErrInfo() {
        return wthErrInfo;
    }


    public void setWthErrInfo(final String wthErrInfo) {
        this.wthErrInfo = wthErrInfo;
    }


    public boolean isShow() {
        return isShow;
    }


    public void setShow(final boolean isShow) {
        this.isShow = isShow;
    }


    public String getPortfolioId() {
        return portfolioId;
    }


    public void setPortfolioId(final String portfolioId) {
        this.portfolioId = portfolioId;
    }


    public String getSysOrderId() {
        return sysOrderId;
    }


    public void setSysOrderId(final String sysOrderId) {
        this.sysOrderId = sysOrderId;
    }


    public boolean isBatch() {
        return batch;
    }


    /**
     * Set to true by update(ListOrder). Other updates never clear it.
     */
    public void setBatch(final boolean batch) {
        this.batch = batch;
    }


    public int getErrorCode() {
        return errorCode;
    }


    public void setErrorCode(final int errorCode) {
        this.errorCode = errorCode;
    }


    public String getLegId() {
        return legId;
    }


    public void setLegId(final String legId) {
        this.legId = legId;
    }


    public String getListId() {
        return listId;
    }


    public void setListId(final String listId) {
        this.listId = listId;
    }


    public String getExBatchStatus() {
        return exBatchStatus;
    }


    public void setExBatchStatus(final String exBatchStatus) {
        this.exBatchStatus = exBatchStatus;
    }


    public String getClOrderId() {
        return clOrderId;
    }


    public void setClOrderId(final String clOrderId) {
        this.clOrderId = clOrderId;
    }


    public String getClListId() {
        return clListId;
    }


    public void setClListId(final String clListId) {
        this.clListId = clListId;
    }


    public String getRiskDetail() {
        return riskDetail;
    }


    public void setRiskDetail(final String riskDetail) {
        this.riskDetail = riskDetail;
    }


    public final StringProperty batchStringStatusProperty() {
        return this.batchStringStatus;
    }


    public final void setBatchStringStatus(final String batchStringStatus) {
        this.batchStringStatusProperty().set(batchStringStatus);
    }


}
