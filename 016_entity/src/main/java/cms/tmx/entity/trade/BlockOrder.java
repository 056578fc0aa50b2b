/*
 * Holds one block trade order as JavaFX properties and plain fields so the order can be bound to
 * the UI and kept up to date. It can be filled in two ways: update(TradeCaptureReport) maps a
 * post-trade capture report onto the fields, and update(BlockOrder) copies another order into this
 * one. The side, status and type values are MxNode objects created in the constructor; both update
 * paths then set their raw codes, and the plain secId/secName/market/exSide/exOrdStatus fields are
 * copied from the instrument and those nodes. The cancel flag is worked out from the raw status
 * code each time the status changes, and two orders count as equal when their date and sysOrderId
 * match.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PPostTrade;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class BlockOrder extends MxSelObj {
    /**
     * Raw status codes for which setCanCancel gives false. The check is a string membership test,
     * so any code not in the list, including the empty string, makes the order cancellable.
     */
    private static List<String> BLOCK_CANNOT_CANCEL_STATUS = Arrays.asList(new String[] { "3", "5", "6", "7" });

    /**
     * Set from the report's ExtAccntId. update(BlockOrder) does not copy it, and neither does it
     * copy subAccntId, secAccntId or subSecAccntId.
     */
    private String              extAccntId         = "";
    private String              subAccntId         = "";         // 投资者资金账号SubAccountId
    private String              secAccntId         = "";         // 证券资金账号ExtSecAccntId
    private String              subSecAccntId      = "";         // 投资者证券资金账号SubSecAccntId

    private StringProperty      investorId         = new SimpleStringProperty("");
    private StringProperty      investorName       = new SimpleStringProperty("");
    private StringProperty      inverstorSecId     = new SimpleStringProperty("");

    private StringProperty      orderId            = new SimpleStringProperty("");
    private StringProperty      sysOrderId         = new SimpleStringProperty("");
    private Instrument          instrument         = new Instrument();
    private ObjectProperty<MxNode> side               = new SimpleObjectProperty<MxNode>();
    private DoubleProperty      price              = new SimpleDoubleProperty(0);
    private LongProperty        orderQty           = new SimpleLongProperty(0);
    private StringProperty      unit               = new SimpleStringProperty("");
    private LongProperty        dealQty            = new SimpleLongProperty(0);
    private ObjectProperty<MxNode> status             = new SimpleObjectProperty<MxNode>();
    private ObjectProperty<MxNode> type               = new SimpleObjectProperty<MxNode>();

    private StringProperty      date               = new SimpleStringProperty("");
    private StringProperty      time               = new SimpleStringProperty("");
    private StringProperty      sysTrader          = new SimpleStringProperty("");
    private StringProperty      contractNo         = new SimpleStringProperty("");
    private StringProperty      oppositeTradingUnit = new SimpleStringProperty("");
    private StringProperty      oppositeTrader     = new SimpleStringProperty("");
    private StringProperty      contact            = new SimpleStringProperty("");
    private StringProperty      remark             = new SimpleStringProperty("");
    private StringProperty      reference          = new SimpleStringProperty("");
    private boolean             canCancel          = false;

    /**
     * Plain-string copies of instrument, side and status values. Both update paths fill them last,
     * after the instrument and nodes are set, so they match what those objects hold at that
     * moment.
     */
    private String              secId              = "";
    private String              secName            = "";
    private String              market             = "";
    private String              exSide             = "";
    private String              exOrdStatus        = "";

    // 初始化方向、状态和类型节点
    public BlockOrder() {
        // The three nodes must exist before update(TradeCaptureReport) runs, because that method
        // calls setRaw on the nodes already in place instead of creating new ones.
        MxNode node;
        node = MxNodeFactory.create("side");
        setSide(node);
        node = MxNodeFactory.create("rpt_status", "");
        setStatus(node);
        node = MxNodeFactory.create("block_fixed_ord_type", "");
        setType(node);
    }

    /*
     * 按对象类型分派更新
     */
    @Override
    public void update(Object obj) {
        // Any other argument type is ignored and leaves the order unchanged.
        if (obj instanceof PPostTrade.TradeCaptureReport) {
            update(PPostTrade.TradeCaptureReport.class.cast(obj));
        } else if (obj instanceof BlockOrder) {
            update(BlockOrder.class.cast(obj));
        }
    }

    /**
     * 根据成交确认回报更新
     * 
     * @param report
     */
    public void update(PPostTrade.TradeCaptureReport report) {
        // A new Instrument object replaces the old reference on every report, while
        // update(BlockOrder) updates the existing Instrument in place instead.
        PComponent.Instrument inst = report.getInstrument();
        Instrument in = new Instrument();
        in.update(inst);
        setInstrument(in);
        // 账户信息
        setExtAccntId(report.getExtAccntId());
        setSecAccntId(report.getExtSecAccntId());
        // 委托信息
        String side = String.valueOf(report.getSides().getSide(0).getSideValue());
        getSide().setRaw(side);
        String type = String.valueOf(report.getApplType());
        getType().setRaw(type);
        // Rounds the last price half-up to four decimals before it is stored as a double, e.g.
        // 100.123456 becomes 100.1235 and 9.99995 becomes 10.0000.
        setPrice(BigDecimal.valueOf(report.getLastPx()).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue());
        // The report's last quantity becomes the order quantity and its cumulative quantity the
        // dealt quantity, each cast to long.
        setOrderQty((long) report.getLastQty());
        setDealQty((long) report.getCumQty());
        // The report status enum's number, as a string, is both the node's raw code and the input
        // to the cancel check, so the two always agree after a report.
        String status = String.valueOf(report.getTradeRptStatus().getNumber());
        getStatus().setRaw(status);
        setCanCancel(status);

        setOrderId(report.getTradeId());
        setSysOrderId(report.getTradeReportId());
        setDate(report.getOrigTradeDate());
        setTime(report.getOrigTradeTime());
        setContractNo(report.getConfirmId());
        setOppositeTradingUnit(report.getSides().getSide(0).getPartyIds().getPartyId(0).getPartyId());
        setSysTrader(report.getOpUser().getUserId());
        setOppositeTrader(report.getTrader().getTraderId());
        setContact(report.getTrader().getContactNo());
        // The remark is rebuilt from the report's error, reject, withdraw and risk fields on each
        // update, so any earlier remark is replaced rather than added to.
        setRemark(parseRemark(report));
        setReference(report.getReference());

        // These reads must stay after setInstrument and the setRaw calls above, since they take
        // their values from the new instrument and from the nodes' getValue.
        setSecId(getInstrument().getSecId());
        setSecName(getInstrument().getSymbol());
        setMarket(getInstrument().getMarket().getValue());
        setExSide(getSide().getValue());
        setExOrdStatus(getStatus().getValue());
    }

    /**
     * Builds the remark text from up to three parts, in this order: order error, withdraw error,
     * risk details. An error code of 1 counts as no error. For the order part, a non-1 code with
     * non-empty info gives "下单错误（info）"; failing that, a non-empty reject text is labelled the
     * same way; otherwise errInfo is added bare, which may be empty. Example: errCode 2, errInfo
     * "X", wthCode 1, riskInfo "R" gives "下单错误（X）风控详情（R）".
     */
    private String parseRemark(PPostTrade.TradeCaptureReport report) {
        int errCode = report.getErrCode();
        String errInfo = report.getErrInfo();
        String rejInfo = report.getRejectText();
        int wthCode = report.getWthErrCode();
        String wthInfo = report.getWthErrInfo();
        String riskInfo = report.getRiskCheckInfo();

        StringBuilder remark = new StringBuilder();
        if (1 != errCode && !errInfo.isEmpty()) {
            append(remark, "下单错误", errInfo);
        } else if (!rejInfo.isEmpty()) {
            append(remark, "下单错误", rejInfo);
        } else {
            remark.append(errInfo);
        }
        if (1 != wthCode && !wthInfo.isEmpty()) {
            append(remark, "撤单错误", wthInfo);
        }
        if (!riskInfo.isEmpty()) {
            append(remark, "风控详情", riskInfo);
        }

        return remark.toString();
    }

    /**
     * Adds a labelled part as "label（info）" using full-width parentheses with no separator between
     * parts; the returned builder is not used by its callers.
     */
    private StringBuilder append(StringBuilder remark, String type, String info) {
        return remark.append(type).append("（").append(info).append("）");
    }

    /*
     * 从另一个委托复制
     */
    public void update(BlockOrder order) {
        // 委托信息
        setOrderId(order.getOrderId());
        // Copies most fields from the given order. investorName, reference and the four account id
        // fields are not copied and keep this order's values.
        setSysOrderId(order.getSysOrderId());
        setInvestorId(order.getInvestorId());
        setInverstorSecId(order.getInverstorSecId());
        // The side, status and type nodes are taken by reference, not copied, so afterwards both
        // orders hold the same MxNode objects and a setRaw on one is seen by the other.
        setSide(order.getSide());
        setOrderQty(order.getOrderQty());
        setUnit(order.getUnit());
        setPrice(order.getPrice());

        setDate(order.getDate());
        setStatus(order.getStatus());
        // Recomputes the cancel flag from the status node just copied, so it follows the other
        // order's status rather than its stored flag.
        setCanCancel(getStatus().getRaw());
        // 证券信息
        getInstrument().update(order.getInstrument());

        setType(order.getType());
        setDealQty(order.getDealQty());

        setTime(order.getTime());
        setSysTrader(order.getSysTrader());
        setContractNo(order.getContractNo());
        setOppositeTradingUnit(order.getOppositeTradingUnit());
        setOppositeTrader(order.getOppositeTrader());
        setContact(order.getContact());
        setRemark(order.getRemark());

        setSecId(order.getSecId());
        setSecName(order.getSecName());
        setMarket(order.getMarket());
        setExSide(order.getExSide());
        setExOrdStatus(order.getExOrdStatus());
    }

    /**
     * Uses only date and sysOrderId, the same fields that equals compares, so equal orders always
     * hash alike. Null values count as 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((date.get() == null) ? 0 : date.get().hashCode());
        result = prime * result + ((sysOrderId.get() == null) ? 0 : sysOrderId.get().hashCode());
        return result;
    }

    /**
     * Two orders are equal when both date and sysOrderId match, treating two nulls as equal,
     * whatever their other fields hold. For example, two reports with the same trade report id on
     * the same date count as the same order.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so an instance of a subclass is never equal to a plain
        // BlockOrder.
        if (getClass() != obj.getClass()) {
            return false;
        }
        BlockOrder other = (BlockOrder) obj;
        if (date.get() == null) {
            if (other.date.get() != null) {
                return false;
            }
        } else if (!date.get().equals(other.date.get())) {
            return false;
        }
        if (sysOrderId.get() == null) {
            if (other.sysOrderId.get() != null) {
                return false;
            }
        } else if (!sysOrderId.get().equals(other.sysOrderId.get())) {
            return false;
        }
        return true;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    /**
     * Replaces the reference only; secId, secName and market are not refreshed here.
     */
    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    public final StringProperty inverstorSecIdProperty() {
        return this.inverstorSecId;
    }

    public final java.lang.String getInverstorSecId() {
        return this.inverstorSecIdProperty().get();
    }

    public final void setInverstorSecId(final java.lang.String inverstorSecId) {
        this.inverstorSecIdProperty().set(inverstorSecId);
    }

    public final ObjectProperty<MxNode> sideProperty() {
        return this.side;
    }
    

    public final cms.tmx.javafx.MxNode getSide() {
        return this.sideProperty().get();
    }
    

    public final void setSide(final cms.tmx.javafx.MxNode side) {
        this.sideProperty().set(side);
    }
    

    public final LongProperty orderQtyProperty() {
        return this.orderQty;
    }
    

    public final long getOrderQty() {
        return this.orderQtyProperty().get();
    }
    

    public final void setOrderQty(final long orderQty) {
        this.orderQtyProperty().set(orderQty);
    }
    

    public final StringProperty unitProperty() {
        return this.unit;
    }
    

    public final java.lang.String getUnit() {
        return this.unitProperty().get();
    }
    

    public final void setUnit(final java.lang.String unit) {
        this.unitProperty().set(unit);
    }
    

    public final DoubleProperty priceProperty() {
        return this.price;
    }
    

    public final double getPrice() {
        return this.priceProperty().get();
    }
    

    public final void setPrice(final double price) {
        this.priceProperty().set(price);
    }
    

    public final StringProperty dateProperty() {
        return this.date;
    }
    

    public final java.lang.String getDate() {
        return this.dateProperty().get();
    }
    

    public final void setDate(final java.lang.String date) {
        this.dateProperty().set(date);
    }
    

    public final ObjectProperty<MxNode> statusProperty() {
        return this.status;
    }

    public final MxNode getStatus() {
        return this.statusProperty().get();
    }

    public final void setStatus(final MxNode status) {
        this.statusProperty().set(status);
    }

    public final StringProperty investorIdProperty() {
        return this.investorId;
    }

    public final java.lang.String getInvestorId() {
        return this.investorIdProperty().get();
    }

    public final void setInvestorId(final java.lang.String investorId) {
        this.investorIdProperty().set(investorId);
    }

    public final StringProperty sysTraderProperty() {
        return this.sysTrader;
    }

    public final java.lang.String getSysTrader() {
        return this.sysTraderProperty().get();
    }

    public final void setSysTrader(final java.lang.String sysTrader) {
        this.sysTraderProperty().set(sysTrader);
    }

    public final StringProperty contractNoProperty() {
        return this.contractNo;
    }

    public final java.lang.String getContractNo() {
        return this.contractNoProperty().get();
    }

    public final void setContractNo(final java.lang.String contractNo) {
        this.contractNoProperty().set(contractNo);
    }

    public final StringProperty oppositeTradingUnitProperty() {
        return this.oppositeTradingUnit;
    }

    public final java.lang.String getOppositeTradingUnit() {
        return this.oppositeTradingUnitProperty().get();
    }

    public final void setOppositeTradingUnit(final java.lang.String oppositeTradingUnit) {
        this.oppositeTradingUnitProperty().set(oppositeTradingUnit);
    }

    public final StringProperty oppositeTraderProperty() {
        return this.oppositeTrader;
    }

    public final java.lang.String getOppositeTrader() {
        return this.oppositeTraderProperty().get();
    }

    public final void setOppositeTrader(final java.lang.String oppositeTrader) {
        this.oppositeTraderProperty().set(oppositeTrader);
    }

    public final StringProperty contactProperty() {
        return this.contact;
    }

    public final java.lang.String getContact() {
        return this.contactProperty().get();
    }

    public final void setContact(final java.lang.String contact) {
        this.contactProperty().set(contact);
    }

    public final StringProperty timeProperty() {
        return this.time;
    }

    public final java.lang.String getTime() {
        return this.timeProperty().get();
    }

    public final void setTime(final java.lang.String time) {
        this.timeProperty().set(time);
    }

    public final ObjectProperty<MxNode> typeProperty() {
        return this.type;
    }

    public final MxNode getType() {
        return this.typeProperty().get();
    }

    public final void setType(final MxNode type) {
        this.typeProperty().set(type);
    }

    public String getSubAccntId() {
        return subAccntId;
    }

    public void setSubAccntId(String subAccntId) {
        this.subAccntId = subAccntId;
    }

    public String getSecAccntId() {
        return secAccntId;
    }

    public void setSecAccntId(String secAccntId) {
        this.secAccntId = secAccntId;
    }

    public String getSubSecAccntId() {
        return subSecAccntId;
    }

    public void setSubSecAccntId(String subSecAccntId) {
        this.subSecAccntId = subSecAccntId;
    }

    public String getExtAccntId() {
        return extAccntId;
    }

    public void setExtAccntId(String extAccntId) {
        this.extAccntId = extAccntId;
    }

    public final StringProperty orderIdProperty() {
        return this.orderId;
    }

    public final java.lang.String getOrderId() {
        return this.orderIdProperty().get();
    }

    public final void setOrderId(final java.lang.String orderId) {
        this.orderIdProperty().set(orderId);
    }

    public final LongProperty dealQtyProperty() {
        return this.dealQty;
    }

    public final long getDealQty() {
        return this.dealQtyProperty().get();
    }

    public final void setDealQty(final long dealQty) {
        this.dealQtyProperty().set(dealQty);
    }

    public final StringProperty remarkProperty() {
        return this.remark;
    }

    public final java.lang.String getRemark() {
        return this.remarkProperty().get();
    }

    public final void setRemark(final java.lang.String remark) {
        this.remarkProperty().set(remark);
    }

    public final StringProperty referenceProperty() {
        return this.reference;
    }

    public final java.lang.String getReference() {
        return this.referenceProperty().get();
    }

    public final void setReference(final java.lang.String reference) {
        this.referenceProperty().set(reference);
    }

    /**
     * Holds the value last worked out by setCanCancel; it is false until a status has been given.
     */
    public boolean isCanCancel() {
        return canCancel;
    }

    /**
     * Takes a raw status code rather than a boolean and stores whether that code is outside the
     * no-cancel list, e.g. "3" gives false and "2" gives true.
     */
    public void setCanCancel(String status) {
        this.canCancel = !BLOCK_CANNOT_CANCEL_STATUS.contains(status);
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

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public String getExSide() {
        return exSide;
    }

    public void setExSide(String exSide) {
        this.exSide = exSide;
    }

    public String getExOrdStatus() {
        return exOrdStatus;
    }

    public void setExOrdStatus(String exOrdStatus) {
        this.exOrdStatus = exOrdStatus;
    }

    public final StringProperty sysOrderIdProperty() {
        return this.sysOrderId;
    }

    public final java.lang.String getSysOrderId() {
        return this.sysOrderIdProperty().get();
    }

    public final void setSysOrderId(final java.lang.String sysOrderId) {
        this.sysOrderIdProperty().set(sysOrderId);
    }

    public final StringProperty investorNameProperty() {
        return this.investorName;
    }

    public final java.lang.String getInvestorName() {
        return this.investorNameProperty().get();
    }

    public final void setInvestorName(final java.lang.String investorName) {
        this.investorNameProperty().set(investorName);
    }

}
