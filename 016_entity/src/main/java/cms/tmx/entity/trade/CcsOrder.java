/*
 * Holds one order with extra account, withdrawal and basket fields on top of Order, and refreshes
 * them from either a protobuf SingleOrder or another CcsOrder. update(Object) lets the base class
 * copy its own part first and then copies the extra part. From a protobuf message it unpacks the
 * packed CcsSingleOrderExtra, rebuilds the error text and routes the parent id by leg mode. From
 * another CcsOrder it copies field by field. The constructor gives each order its own Instrument
 * and its side, status and leg-mode nodes, and the leg-mode routing depends on that node.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.StringUtils;

import com.google.protobuf.InvalidProtocolBufferException;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 订单
 */
public class CcsOrder extends Order {
    /**
     * 子账户
     */
    private String subAccntId = "";
    /**
     * 币种
     */
    private String currencyId = "";
    /**
     * 交易员
     */
    private String brokerId = "";
    /**
     * 前一订单状态
     */
    private int preOrdStatus;
    /**
     * 成交均价
     */
    private double filledAvgPrice;
    /**
     * Average price is kept as a JavaFX property so views bound through avgPxProperty() see each
     * setAvgPx. getAvgPx and setAvgPx read and write through it, so no separate field has to be
     * kept in step.
     */
    private DoubleProperty avgPx = new SimpleDoubleProperty(.0d);
    /**
     * 账户名称
     */
    String accName = "";

    String counterName = "";

    /**
     * 冻结数量
     */
    private long frozenQty;
    /**
     * 撤单数量
     */
    private long wthQty;

    /**
     * 撤单金额
     */
    private long wthAmt;

    /**
     * 父订单ID
     */
    private String parentId = "";

    /**
     * 篮子ID
     */
    private String basketId = "";
    /**
     * 是否为篮子的leg
     */
    private MxNode legMode;
    /**
     * 操作状态
     */
    private PBase.OpStatus opStatus;

    /**
     * 成交均价*成交量
     */
    private double productOfAvgAndQty = .0d;

    private static final Logger logger = LogManager.getLogger(CcsOrder.class);

    public CcsOrder() {
        Instrument ins = new Instrument();
        this.setInstrument(ins);

        this.setSide(MxNodeFactory.create("side", ""));
        this.setOrdStatus(MxNodeFactory.create("ord_status", ""));
        // The leg-mode node must exist before an extra message arrives, because applying the extra
        // calls setRaw on it without a null check.
        this.setLegMode(MxNodeFactory.create("leg_mode", ""));
    }

    /**
     * In both branches the base fields are updated before the extra ones, and an argument of any
     * other type is ignored. If the packed payload is not a CcsSingleOrderExtra, unpack throws
     * InvalidProtocolBufferException. That exception is only logged, and the base fields stay
     * updated.
     */
    @Override
    public void update(Object obj) {
        try {
            if (obj instanceof POrderService.SingleOrder) {
                super.update(obj);
                POrderService.SingleOrder _position = POrderService.SingleOrder.class.cast(obj);

                if (_position.getObject() != null) {
                    PCcsExtra.CcsSingleOrderExtra ccs = _position.getObject()
                            .unpack(PCcsExtra.CcsSingleOrderExtra.class);
                    this.update(ccs);
                }

            } else if (obj instanceof CcsOrder) {
                super.update(obj);
                CcsOrder _position = CcsOrder.class.cast(obj);
                this.update(_position);
            }

        } catch (InvalidProtocolBufferException e2) {
            logger.error(e2.getMessage(), e2);
        }
    }

    /**
     * The leg-mode node is taken by reference, not copied. Both orders then share one node, so a
     * later setRaw on either shows in both.
     */
    private void update(CcsOrder en) {
        setExtAccntId(en.getExtAccntId());
        setSubAccntId(en.getSubAccntId());
        setPortfolioId(en.getPortfolioId());
        setCurrencyId(en.getCurrencyId());
        setInvestorId(en.getInvestorId());
        setBrokerId(en.getBrokerId());
        setFrozenQty(en.getFrozenQty());
        setAvgPx(en.getAvgPx());
        setAccName(en.getAccName());
        setTotalValue(en.getTotalValue());
        setWthQty(en.getWthQty());
        setWthAmt(en.getWthAmt());

        setWthErrCode(en.getWthErrCode());
        setWthErrInfo(en.getWthErrInfo());
        setErrCode(en.getErrCode());
        setErrInfo(en.getErrInfo());

        setParentId(en.getParentId());
        setBasketId(en.getBasketId());
        setLegMode(en.getLegMode());

        // A zero now-price in the source counts as no price, so it never overwrites a price this
        // order already holds.
        if (en.getNowPrice() != .0d) {
            setNowPrice(en.getNowPrice());
        }
        setBasketName(en.getBasketName());
        setExecExpectQty(en.getExecExpectQty());
        setExecExpectAmt(en.getExecExpectAmt());

        setCounterName(en.getCounterName());
    }

    /**
     * The error text is rebuilt by transferErrInfo rather than copied. The leg mode is stored as
     * the decimal string of its enum number.
     */
    private void update(PCcsExtra.CcsSingleOrderExtra en) {
        setExtAccntId(en.getExtAccntId());
        setSubAccntId(en.getSubAccntId());
        setPortfolioId(en.getPortfolioId());
        setCurrencyId(en.getCurrencyId());
        setInvestorId(en.getInvestorId());
        setBrokerId(en.getBrokerId());
        setFrozenQty(en.getFrozenQty());
        setWthQty(en.getWthQty());
        setWthErrCode(en.getWthErrCode());
        setWthErrInfo(en.getWthErrInfo());
        setErrCode(en.getErrCode());
        setErrInfo(transferErrInfo(en));

        this.getLegMode().setRaw(Integer.toString(en.getLegModeValue()));

        // leg mode "2": the parent id is the basket id
        if ("2".equals(this.getLegMode().getRaw())) {
            // For example, leg-mode value 2 puts the incoming parent id into basketId and leaves
            // parentId as it was. Any other value, 0 included, does the reverse.
            this.setBasketId(en.getParentId());
        } else {
            this.setParentId(en.getParentId());

        }
    }

    /**
     * The order error is wrapped as 下单错误（…） only when its code is not 1 and its text is non-empty;
     * otherwise the raw text plus a space is kept. A withdrawal error whose code is not 1 and the
     * risk detail currently held are appended in the same way. Example: errCode 3, errInfo "E",
     * wthErrCode 1 and an empty risk detail give 下单错误（E）.
     */
    private String transferErrInfo(PCcsExtra.CcsSingleOrderExtra en) {
        StringBuilder errorInfo = new StringBuilder();
        if (1 != en.getErrCode() && !StringUtils.isEmpty(en.getErrInfo())) {
            errorInfo.append("下单错误（").append(en.getErrInfo()).append("）");
        } else {
            errorInfo.append(en.getErrInfo()).append(" ");
        }
        if (1 != en.getWthErrCode() && !StringUtils.isEmpty(en.getWthErrInfo())) {
            errorInfo.append("撤单错误（").append(en.getWthErrInfo()).append("）");
        }
        if (!StringUtils.isEmpty(getRiskDetail())) {
            errorInfo.append("风控详情（").append(getRiskDetail()).append("）");
        }

        return errorInfo.toString();
    }

    /**
     * <pre>
     * 根据市场和证券类型等计算订单金额
     * 计算公式：
     * （1）债券块：价格*数量*小单位数【上交所为10；深交所为1即价格*数量】
     * （2）标准债券：数量*面值【上交所为1000；深交所为100】
     * （3）其他交易品种：价格*数量
     * </pre>
     * @param market 市场
     * @param secType 证券类型
     * @param qty 订单数量
     * @param price 订单价格
     * @return 订单成交金额
     */
    public static double calAmountByMarketAndSecType(final String market, final String secType,
            final double qty, final double price) {
        // secType must not be null, because a switch on a null String throws NullPointerException.
        // Examples: BOND on XSHG, qty 100 at price 101.5, gives 101500. STD_BOND ignores the
        // price, so qty 10 gives 10000 on XSHG and 1000 elsewhere.
        double amount = 0d;
        switch (secType) {
        case "BOND":// 债券块
            amount = qty * price * ("XSHG".equals(market) ? 10 : 1);
            break;
        case "STD_BOND":// 标准债券
            amount = qty * ("XSHG".equals(market) ? 1000 : 100);
            break;
        default:
            amount = qty * price;
        }
        return amount;
    }

    public PBase.OpStatus getOpStatus() {
        return opStatus;
    }

    public void setOpStatus(PBase.OpStatus opStatus) {
        this.opStatus = opStatus;
    }

    public String getSubAccntId() {
        return subAccntId;
    }

    public void setSubAccntId(String subAccntId) {
        this.subAccntId = subAccntId;
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    @Override
    public String getBrokerId() {
        return brokerId;
    }

    @Override
    public void setBrokerId(String brokerId) {
        this.brokerId = brokerId;
    }

    public long getFrozenQty() {
        return frozenQty;
    }

    public void setFrozenQty(long frozenQty) {
        this.frozenQty = frozenQty;
    }

    public long getWthQty() {
        return wthQty;
    }

    public void setWthQty(long wthQty) {
        this.wthQty = wthQty;
    }

    public int getPreOrdStatus() {
        return preOrdStatus;
    }

    public void setPreOrdStatus(int preOrdStatus) {
        this.preOrdStatus = preOrdStatus;
    }

    public double getFilledAvgPrice() {
        return filledAvgPrice;
    }

    public void setFilledAvgPrice(double filledAvgPrice) {
        this.filledAvgPrice = filledAvgPrice;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public MxNode getLegMode() {
        return legMode;
    }

    public void setLegMode(MxNode legMode) {
        this.legMode = legMode;
    }

    public String getBasketId() {
        return basketId;
    }

    public void setBasketId(String basketId) {
        this.basketId = basketId;
    }

    public double getProductOfAvgAndQty() {
        return productOfAvgAndQty;
    }

    public void setProductOfAvgAndQty(double productOfAvgAndQty) {
        this.productOfAvgAndQty = productOfAvgAndQty;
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
    @Override
    public final double getAvgPx() {
        return this.avgPxProperty().get();
    }

    /**
     * @param avgPx
     *            the avgPx to set
     */
    @Override
    public final void setAvgPx(final double avgPx) {
        this.avgPxProperty().set(avgPx);
    }

    private int val = 0;

    public int getVal() {
        return val;
    }

    public void setVal(int val) {
        this.val = val;
    }

    public String getAccName() {
        return accName;
    }

    public void setAccName(String accName) {
        this.accName = accName;
    }

    /**
     * The amount is computed on each call from wthQty and the order price through
     * calAmountByMarketAndSecType, using the instrument's market code and security type, then
     * truncated to a long. For example, STD_BOND on XSHG with wthQty 5 gives 5000. Without a
     * market or an instrument it falls back to wthQty*price.
     */
    public long getWthAmt() {

        if (this.getMarket() != null && this.getInstrument() != null) {
            return (long) calAmountByMarketAndSecType(this.getInstrument().getMarket().getRaw(),
                    this.getInstrument().getSecType(), wthQty, this.getPrice());
        }
        return (long) (wthQty * this.getPrice());
    }

    public void setWthAmt(long wthAmt) {
        this.wthAmt = wthAmt;
    }

    public String getCounterName() {
        return counterName;
    }

    public void setCounterName(String counterName) {
        this.counterName = counterName;
    }

}
