/*
 * Holds one order's data for display: a raw part filled from the server, plus display fields
 * derived from it. After the raw fields are set, setExtraFields scales quantities, trims the order
 * time, and resolves labels through MxNodeFactory and MarketUtils. It then fills the transient
 * display fields, such as security, market, status and completion percentage. The update methods
 * instead copy display-ready values from another SingleOrder or an EntrustInfo onto this instance,
 * and both paths share translateOrdType. Equality rests only on orderId plus ordDate, and convert
 * maps the object back into an Order.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.define.BsDict;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.marketdata.dto.YieldData;
import cms.tmx.http.query.CcsOrder;
import cms.tmx.http.query.LegMode;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Extends MxSelObj, whose selection state convert carries over to the Order it builds.
 */
public class SingleOrder extends MxSelObj {

    /**
     * Order status values for which setExtraFields marks the order cancellable; they are matched
     * by exact string equality against getOrdStatus().getValue().
     */
    public static final List<String> CAN_CANCEL_STATUS = Arrays.asList("90",
            "87", "65", "48", "49", "54", "73");

    private String userId = ""; // 用户
    private String userName = ""; // 用户名称

    private String orderId = ""; // 订单编号
    private String extOrderId = ""; // 外部订单ID
    private Instrument instrument;

    private Side side; // 交易方向
    /**
     * Text form of the side, set only by update from the source order's side value.
     */
    private String sideString = "";
    private OrdType ordType;
    /**
     * Display label built by translateOrdType; it stays empty when the order type matches none of
     * the codes that method handles.
     */
    private String ordTypeDesc = "";
    /**
     * Source of the yield value; update and setExtraFields copy its yield into the yield field
     * only when this object is present.
     */
    YieldData yieldData;

    /**
     * Divided in place by setExtraFields for some security subtypes, so a second call to
     * setExtraFields would divide it again.
     */
    private double orderQty = 0.00; // 报入数量
    private double price; // 价格 委托价

    private double newPrice;

    private String execId = ""; // 成交编号
    private String execTime = ""; // 成交时间

    private OrdStatus ordStatus;

    /**
     * Description text of ordStatus, refreshed by update and setExtraFields from the status
     * object.
     */
    private String status = "";

    private double lastQty; // 成交量
    private double lastPx; // 成交价
    private double cumQty = 0.00; // 累计成交数量
    private double leavesQty; // 剩余数量
    private double avgPx; // 成交均价
    private double avgYield; // 成交平均收益率
    private double totalValue; // 成功成交的交易总金额

    private double frozenMargin = 0.00; // 冻结保证金金额
    private double frozenCommission; // 冻结手续费金额
    private double margenTaken; // 占用保证金金额

    private String ordDate = ""; // 订单日期
    private String ordTime = ""; // 订单时间
    /**
     * ordDate immediately followed by ordTime with no separator, built at the end of
     * setExtraFields.
     */
    private String ordDateTime = ""; // 订单日期时间

    private double orderAmount = 0.00; // 订单金额

    private MatchType matchType;
    private SettlType settlType;
    private String termToMaturity = ""; // 期限
    private Party selfParty;
    private String traderId = ""; // 自营交易员
    cms.tmx.http.api.pricingit.ExecMode execMode;
    private String resourceId = "";
    private String reference = "";// 报价指令编号
    private String riskDetail = "";
    private String wthUserId = "";
    private String wthTime = "";
    private double realFee = 0.00; // 费用总额
    private double commision = 0.00; // 经纪商佣金
    private double chgOwnerFee = 0.00; // 过户费
    private double stampTax = 0.00; // 印花税
    private double handleFee = 0.00; // 经手费
    private double secAdminFee = 0.00; // 证管费
    private double otherFee = 0.00; // 其他费用
    private double tradeAmount; // 成交金额
    private int tif;
    private int maxPriceLevels;
    private String errInfo = "";
    /**
     * Combined labelled error text produced by the private transferErrInfo; transient, so default
     * Java serialization skips it.
     */
    private transient String neeqErrInfo;

    private String wthErrInfo;
    private String clOrdId = "";

    private String extSecAccntId;
    private String subSecAccntId;

    // for COMMON_ISSUE orders, the underlying holds the actual security
    private Instrument underlying;
    private String extCashAccntId; // 资金账号
    private String subCashAccntId; // 资金账号

    private String portfolioId = ""; // 组合编号
    private transient String portfolioName = ""; // 组合名称

    // 外部投资者ID
    private String investorId = "";
    private String investorName = "";

    private String brokerId;
    private OrdStatus preOrdStatus;
    private double filledAvgPrice;
    private int frozenQty;
    private int wthQty;
    private int wthErrCode;
    private int errCode;
    private String attachment;
    /**
     * Passed unchanged to the Order in convert; unrelated to canCancel, which setExtraFields
     * derives from the status list.
     */
    private int canCancelFlag;
    private String extAccntId;
    private String subAccntId;
    private boolean inactive;
    private LegMode legMode;
    private CcsOrder object;
    private String parentId = "";
    private boolean canCancel = false;

    private String investorSecId = "";

    /**
     * From here down, the transient fields are display values that default Java serialization
     * skips; update or setExtraFields fill them from the instrument, underlying, exec mode and
     * status.
     */
    private transient String securityId = "";
    private transient String securityName = "";
    private transient String securitySubType = "";
    private transient String securityGroup = "";
    private transient String source = "";

    private transient String sourceId = "";
    /**
     * Default category label, replaced in setExtraFields only when an exec mode is present.
     */
    private transient String ordCategory = "普通单";

    private transient String unit = "";

    private transient String tradeName = "";
    private transient String market = "";

    /**
     * Filled share of the order as a percentage, computed in setExtraFields or copied by update.
     */
    private transient double donePercent = 0.0;

    private transient double yield;

    /**
     * Holds a description from MarketIndicator.getDesc after setExtraFields, but the raw side
     * value after update(EntrustInfo).
     */
    private transient String marketIndicator;

    private transient String issueId = "";

    private transient String issueName = "";

    /**
     * Instrument market indicator value that moves the instrument into the issue fields and takes
     * the security fields from the underlying.
     */
    private final static String COMMON_ISSUE = "COMMON_ISSUE";

    /**
     * Defaults to true and is changed only through its setter.
     */
    private transient boolean canCancelReplace = true;

    private String positionEffect = "";
    private String algoId = "";

    /**
     * Hashes the same two fields that equals compares, orderId and then ordDate, so equal orders
     * share a hash; a null field contributes 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((orderId == null) ? 0 : orderId.hashCode());
        result = prime * result + ((ordDate == null) ? 0 : ordDate.hashCode());
        return result;
    }

    /**
     * Orders are equal when they have exactly the same class and match on orderId and ordDate,
     * where null matches only null; status, quantities and every other field are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SingleOrder other = (SingleOrder) obj;
        if (orderId == null) {
            if (other.orderId != null) {
                return false;
            }
        } else if (!orderId.equals(other.orderId)) {
            return false;
        }
        if (ordDate == null) {
            if (other.ordDate != null) {
                return false;
            }
        } else if (!ordDate.equals(other.ordDate)) {
            return false;
        }
        return true;
    }

    /**
     * Dispatches to the overload that matches the runtime type; any other object, including null,
     * leaves this order unchanged.
     */
    public void update(Object obj) {
        if (obj instanceof SingleOrder) {
            SingleOrder s = SingleOrder.class.cast(obj);
            this.update(s);
        } else if (obj instanceof EntrustInfo) {
            EntrustInfo s = EntrustInfo.class.cast(obj);
            this.update(s);
        }
    }

    /**
     * Copies an entrust record's values onto this order's display fields; fields that EntrustInfo
     * does not supply keep their current values.
     */
    private void update(EntrustInfo o) {
        this.setSecurityId(o.getSecurity());
        this.setSecurityName(o.getSymbol());
        this.setMarket(o.getMarket());
        // The market indicator takes the entrust's side value here, while setExtraFields stores a
        // description instead.
        this.setMarketIndicator(o.getSide());

        this.setPrice(o.getPrice());
        this.setOrderQty(o.getQty());
        this.setOrderAmount(o.getOrdAmt());

        this.setCumQty(o.getTradeQty());// 成交数量
        this.setDonePercent(o.getPercent());// 完成百分比
        this.setAvgPx(o.getAvgPrice());
        this.setOrdTime(o.getEntrustTime());
        this.setExtOrderId(o.getEntrustNo());
        this.setInvestorId(o.getFundAccnt());
        this.setInvestorSecId(o.getSecAccntId());
        this.setReference(o.getAlgoOrderId());
        this.setErrInfo(o.getRemark());
    }

    /**
     * Copies another order's raw and already-derived fields onto this one, so an existing row can
     * be refreshed in place. Display fields such as market, unit, group and done percentage are
     * copied as o holds them, not recomputed from the instrument.
     */
    private void update(SingleOrder o) {
        this.setUserId(o.getUserId());
        this.setOrderId(o.getOrderId());
        this.setExtOrderId(o.getExtOrderId());
        this.setInstrument(o.getInstrument());
        this.setUnderlying(o.getUnderlying());
        this.setSecurityGroup(o.getSecurityGroup());
        this.setSide(o.getSide());
        // Dereferences o's side, so a source order without a side throws NullPointerException
        // here.
        this.setSideString(o.getSide().getValue());
        this.setOrdType(o.getOrdType());
        this.setOrderQty(o.getOrderQty());
        this.setPrice(o.getPrice());
        this.setExecId(o.getExecId());
        this.setExecTime(o.getExecTime());
        this.setOrdStatus(o.getOrdStatus());
        // Dereferences o's status in the same way, so o must carry a non-null ordStatus.
        this.setStatus(o.getOrdStatus().getDes());
        this.setLastQty(o.getLastQty());
        this.setLastPx(o.getLastPx());
        this.setCumQty(o.getCumQty());
        this.setLeavesQty(o.getLeavesQty());
        this.setTotalValue(o.getTotalValue());
        this.setErrInfo(o.getErrInfo());

        this.setOrdDate(o.getOrdDate());
        this.setOrdTime(o.getOrdTime());
        this.setOrderAmount(o.getOrderAmount());
        this.setExecMode(o.getExecMode());
        this.setMatchType(o.getMatchType());
        this.setTraderId(o.getTraderId());
        this.setSelfParty(o.getSelfParty());
        // Overrides the trader copied a few lines above: the trader comes from the self party, or
        // is empty when there is none.
        this.setTraderId(
                o.getSelfParty() == null ? "" : o.getSelfParty().getTraderId());
        this.setWthErrInfo(o.getWthErrInfo());
        this.setReference(o.getReference());
        this.setUserName(o.getUserName());
        this.setSource(o.getSource());
        this.setSourceId(o.getSourceId());
        this.setOrdCategory(o.getOrdCategory());
        this.setAlgoId(o.getAlgoId());
        this.setExtCashAccntId(o.getExtCashAccntId());

        this.setAvgPx(o.getAvgPx());
        this.setAvgYield(o.getAvgYield());

        this.setObject(o.getObject());
        this.setClOrdId(o.getClOrdId());
        this.setParentId(o.getParentId());
        this.setCanCancel(o.isCanCancel());

        this.setInvestorId(o.getInvestorId());

        this.setInvestorSecId(o.getInvestorSecId());

        this.setWthQty(o.getWthQty());
        this.setWthTime(o.getWthTime());
        this.setRiskDetail(o.getRiskDetail());

        // The yield changes only when o has yield data; otherwise the previous yield stays.
        if (o.getYieldData() != null) {
            this.setYield(o.getYieldData().getYield());
        }
        this.setTif(o.getTif());
        this.setMaxPriceLevels(o.getMaxPriceLevels());
        // Must follow the ordType, instrument, price, tif and maxPriceLevels setters above,
        // because translateOrdType reads these from this object, not from o.
        this.setOrdTypeDesc(translateOrdType(this));
        this.setFrozenMargin(o.getFrozenMargin());
        this.setNeeqErrInfo(o.getNeeqErrInfo());
        this.setOrdDateTime(o.getOrdDateTime());
        // A COMMON_ISSUE instrument puts its id and symbol into the issue fields and takes the
        // security id and name from the underlying; without an underlying, the security fields
        // keep their old values. Without an instrument, neither set changes.
        if (o.getInstrument() != null) {
            if (COMMON_ISSUE.equals(o.getInstrument().getMarketIndicator())) {
                this.setIssueId(o.getInstrument().getSecurityId());
                this.setIssueName(o.getInstrument().getSymbol());
                if (o.getUnderlying() != null) {
                    this.setSecurityId(o.getUnderlying().getSecurityId());
                    this.setSecurityName(o.getUnderlying().getSymbol());
                }
            } else {
                this.setSecurityId(o.getInstrument().getSecurityId());
                this.setSecurityName(o.getInstrument().getSymbol());
            }
        }
        this.setPositionEffect(o.getPositionEffect());

        this.setDonePercent(o.getDonePercent());
        this.setMarket(o.getMarket());
        this.setMarketIndicator(o.getMarketIndicator());
        this.setUnit(o.getUnit());
        this.setInvestorName(o.getInvestorName());
    }

    /**
     * Builds the order-type label from the ordType value, the instrument's market, tif and
     * maxPriceLevels. Type 50 gives the limit label, types 99 and 80 the after-hours fixed-price
     * label, and type 49 a market-order label extended by a suffix chosen by market and tif. A
     * null type or any other type yields an empty string.
     */
    private String translateOrdType(SingleOrder order) {
        if (order.getOrdType() == null) {
            return "";
        }
        if ("50".equals(order.getOrdType().getValue()))
            return "限价";
        else if ("99".equals(order.getOrdType().getValue()) || "80".equals(order.getOrdType().getValue()))
                return "盘后固定价";
        else if ("49".equals(order.getOrdType().getValue())) {
            StringBuilder sb = new StringBuilder("市价");
            if ("XSHE".equals(order.getInstrument().getMarket())) {
                // For XSHE, tif 48 with maxPriceLevels 0 or 1 picks the own-side or counterparty
                // best suffix, tif 52 always adds its suffix, and tif 51 with levels 0 or 5 picks
                // its suffix. Any other level count adds nothing.
                switch (order.getTif()) {
                case 48: {
                    if (order.getMaxPriceLevels() == 0) {
                        sb.append("-本方最优价");
                    } else if (order.getMaxPriceLevels() == 1) {
                        sb.append("-对方最优价");
                    }
                    break;
                }
                case 52: {
                    sb.append("-全额成交或撤销");
                    break;
                }
                case 51: {
                    if (order.getMaxPriceLevels() == 0) {
                        sb.append("-即时成交剩余撤销");
                    } else if (order.getMaxPriceLevels() == 5) {
                        sb.append("-五档即成剩撤");
                    }
                    break;
                }
                default:
                    break;
                }
            } else if ("XSHG".equals(order.getInstrument().getMarket())) {
                switch (order.getTif()) {
                case 48: {
                    // Security ids starting with 688 get a protection-price suffix, written
                    // without the leading dash used elsewhere, and it ends with the order price.
                    if (order.getInstrument().getSecurityId().startsWith("688")) {
                        if (order.getMaxPriceLevels() == 0) {
                            sb.append("本方最优价-").append("保护价格").append("-");
                        } else if (order.getMaxPriceLevels() == 1) {
                            sb.append("对手方最优价-").append("保护价格").append("-");
                        } else if (order.getMaxPriceLevels() == 5) {
                            sb.append("五档即成转限价-").append("保护价格").append("-");
                        }
                        // Rounds the price to two decimals: a price of 10.456 gives round(1045.6)
                        // = 1046, and dividing by the double 100d gives 10.46; integer division
                        // would drop the cents.
                        sb.append(Math.round(order.getPrice() * 100) / 100d);
                    } else {
                        if (order.getMaxPriceLevels() == 0) {
                            sb.append("-本方最优价");
                        } else if (order.getMaxPriceLevels() == 1) {
                            sb.append("-对方最优价");
                        } else if (order.getMaxPriceLevels() == 5) {
                            sb.append("-五档即成转限价");
                        }
                    }
                    break;
                }
                case 51: {
                    // Tif 51 on a 688 security always appends the protection price, whatever
                    // maxPriceLevels holds.
                    if (order.getInstrument().getSecurityId().startsWith("688")) {
                        sb.append("五档即成剩撤-").append("保护价格").append("-");
                        sb.append(Math.round(order.getPrice() * 100) / 100d);
                    } else {
                        sb.append("五档即成剩撤");
                    }
                    break;
                }
                default:
                    break;
                }
            } else if ("NEEQ".equals(order.getInstrument().getMarket())) {
                // NEEQ handles tif 66 in addition to the codes handled for XSHE, and its tif 51
                // suffix does not depend on maxPriceLevels.
                switch (order.getTif()) {
                case 48: {
                    if (order.getMaxPriceLevels() == 0) {
                        sb.append("-本方最优");
                    } else if (order.getMaxPriceLevels() == 1) {
                        sb.append("-对手方最优");
                    }
                    break;
                }
                case 52: {
                    sb.append("-全额成交或撤销");
                    break;
                }
                case 51: {
                    sb.append("-最优五档即时成交剩余撤销");
                    break;
                }
                case 66: {
                    sb.append("-最优五档即时成交剩余转限价申报");
                    break;
                }
                default:
                    break;
                }
            }
            return sb.toString();
        }

        return "";
    }

    /**
     * Derives display fields from the raw order data and is meant to run once per freshly received
     * order, since it divides quantities in place. The trader is taken from the self party first,
     * and ordDateTime is built last from the already trimmed ordTime.
     */
    public void setExtraFields() {
        if (this.getSelfParty() != null) {
            this.setTraderId(this.getSelfParty().getTraderId());
        }
        // Quantity divisor by security subtype: XcfeXBond divides by 10000, so 5,000,000 becomes
        // 500; XcfeXRepo divides by 100000000, so 200,000,000 becomes 2; every other case divides
        // by 1.
        double unit = 1;
        if (this.getInstrument() != null && "XcfeXBond".equals(this.getInstrument().getSecuritySubType())) {
            unit = 10000;
        } else if (this.getInstrument() != null && "XcfeXRepo".equals(this.getInstrument().getSecuritySubType())) {
            unit = 100000000;
        }
        this.setOrderQty(this.getOrderQty() / unit);
        this.setLeavesQty(this.getLeavesQty() / unit);
        this.setCumQty(this.getCumQty() / unit);
        // Keeps only the first 8 characters of ordTime, so 09:30:15.250 becomes 09:30:15, except
        // for markets in BsDict.HKUSA_MARKET and SGEX. An order without an instrument is trimmed
        // too. In the trimmed cases ordTime must be non-null and at least 8 characters long, or
        // substring throws.
        if (getInstrument() == null
                || (!BsDict.HKUSA_MARKET.contains(getInstrument().getMarket())
                && !"SGEX".equals(getInstrument().getMarket())))
            this.setOrdTime(this.getOrdTime().substring(0, 8));
        // Source, source id and category come from the exec mode; without one, they keep their
        // current values, including the default category.
        if (this.getExecMode() != null) {
            String source = this.getExecMode().getEmName();
            // For XHKG, the label is looked up under hk_algo_name with the key made of the ordType
            // value, a # and the current source field, read before this block overwrites it. If no
            // node is found, the exec mode name stays.
            if (getInstrument() != null && "XHKG".equals(getInstrument().getMarket())) {// 为港股显示交易类型
                StringBuffer type = new StringBuffer(this.getOrdType()
                        .getValue());
                type.append("#").append(this.getSource());
                MxNode node = MxNodeFactory.create("hk_algo_name",
                        type.toString());
                if (node != null) {
                    source = node.getValue();
                }
            }
            this.setSource(source);
            this.setSourceId(String.valueOf(this.getExecMode().getEmId()));
            // The category label is looked up under xbond_ord_type by the string value of the exec
            // mode type.
            MxNode node = MxNodeFactory.create("xbond_ord_type",
                    this.getExecMode().getEmType().strValue());
            this.setOrdCategory(node.getValue());

        }
        // Completion percentage: cumQty 300 of orderQty 1200 gives 300 * 100 / 1200 = 25.0. Both
        // quantities were divided by the same unit, so the ratio is unchanged, and a zero or
        // negative quantity leaves 0 without dividing.
        double per = 0d;
        if (this.getCumQty() > 0d && this.getOrderQty() > 0d) {
            per = this.getCumQty() * 100 / this.getOrderQty();
        }
        this.setDonePercent(per);
        // Status text and the cancel flag change only when a status value exists; canCancel is
        // then true exactly when that value is in CAN_CANCEL_STATUS.
        if (this.getOrdStatus() != null && this.getOrdStatus().getValue() != null) {
            this.setStatus(this.getOrdStatus().getDes());
            this.setCanCancel(CAN_CANCEL_STATUS.contains(this.getOrdStatus().getValue()));
        }
        // Recomputed here after the quantity scaling; it reads only the type, instrument, tif,
        // levels and price, none of which are scaled.
        this.setOrdTypeDesc(translateOrdType(this));

        // The yield is copied only when both the data and its yield are non-null, so a missing
        // yield never reaches the double setter as null.
        if ((this.getYieldData() != null) && (this.getYieldData().getYield() != null))
            this.setYield(this.getYieldData().getYield());

        // Same issue/underlying split as in update, but here the market name, security group and
        // subtype are also taken from the instrument. Only orders that are not COMMON_ISSUE get a
        // market indicator description.
        if (this.getInstrument() != null) {
            if (COMMON_ISSUE.equals(this.getInstrument().getMarketIndicator())) {
                this.setIssueId(this.getInstrument().getSecurityId());
                this.setIssueName(this.getInstrument().getSymbol());
                this.setMarket(MarketUtils.getMarketNameById(this.getInstrument().getMarket()));
                this.setSecurityGroup(this.getInstrument().getSecurityGroup());
                this.setSecuritySubType(this.getInstrument().getSecuritySubType());

                if (this.getUnderlying() != null) {
                    this.setSecurityId(this.getUnderlying().getSecurityId());
                    this.setSecurityName(this.getUnderlying().getSymbol());
                }
            } else {
                this.setSecurityId(this.getInstrument().getSecurityId());
                this.setSecurityName(this.getInstrument().getSymbol());
                this.setMarket(MarketUtils.getMarketNameById(this.getInstrument().getMarket()));
                this.setSecurityGroup(this.getInstrument().getSecurityGroup());
                this.setSecuritySubType(this.getInstrument().getSecuritySubType());
                this.setMarketIndicator(MarketIndicator.getDesc(this.getInstrument().getMarketIndicator()));
            }
        }
        this.setNeeqErrInfo(transferErrInfo(this));

        // Joins ordDate and the trimmed ordTime with no separator; a null value on either side
        // appears as the text null.
        this.setOrdDateTime(new StringBuilder(String.valueOf(this.getOrdDate())).append(this.getOrdTime()).toString());
    }

    /**
     * Concatenates the labelled order error, cancel error and risk detail texts in that order,
     * skipping any that StringUtils.isEmpty reports as empty; if all are empty, the result is an
     * empty string.
     */
    private String transferErrInfo(SingleOrder en) {
        String errorInfo = "";
        if (!StringUtils.isEmpty(en.getErrInfo())) {
            errorInfo += "下单错误（" + en.getErrInfo() + "）";
        }

        if (!StringUtils.isEmpty(en.getWthErrInfo())) {
            errorInfo += "撤单错误（" + en.getWthErrInfo() + "）";
        }

        if (!StringUtils.isEmpty(en.getRiskDetail())) {
            errorInfo += "风控详情（" + en.getRiskDetail() + "）";
        }
        return errorInfo;
    }

    public double getYield() {
        return yield;
    }

    public void setYield(double yield) {
        this.yield = yield;
    }

    public YieldData getYieldData() {
        return yieldData;
    }

    public void setYieldData(YieldData yieldData) {
        this.yieldData = yieldData;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getWthErrInfo() {
        return wthErrInfo;
    }

    public void setWthErrInfo(String wthErrInfo) {
        this.wthErrInfo = wthErrInfo;
    }

    public String getSecurityName() {
        return securityName;
    }

    public void setSecurityName(String securityName) {
        this.securityName = securityName;
    }

    public Party getSelfParty() {
        return selfParty;
    }

    public void setSelfParty(Party selfParty) {
        this.selfParty = selfParty;
    }

    public String getSecurityId() {
        return securityId;
    }

    public void setSecurityId(String securityId) {
        this.securityId = securityId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getExtOrderId() {
        return extOrderId;
    }

    public void setExtOrderId(String extOrderId) {
        this.extOrderId = extOrderId;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getExecId() {
        return execId;
    }

    public void setExecId(String execId) {
        this.execId = execId;
    }

    public String getExecTime() {
        return execTime;
    }

    public void setExecTime(String execTime) {
        this.execTime = execTime;
    }

    public double getLastQty() {
        return lastQty;
    }

    public OrdType getOrdType() {
        return ordType;
    }

    public void setOrdType(OrdType ordType) {
        this.ordType = ordType;
    }

    public OrdStatus getOrdStatus() {
        return ordStatus;
    }

    public void setOrdStatus(OrdStatus ordStatus) {
        this.ordStatus = ordStatus;
    }

    public void setLastQty(double lastQty) {
        this.lastQty = lastQty;
    }

    public double getLastPx() {
        return lastPx;
    }

    public void setLastPx(double lastPx) {
        this.lastPx = lastPx;
    }

    public double getLeavesQty() {
        return leavesQty;
    }

    public void setLeavesQty(double leavesQty) {
        this.leavesQty = leavesQty;
    }

    public double getAvgPx() {
        return avgPx;
    }

    public void setAvgPx(double avgPx) {
        this.avgPx = avgPx;
    }

    public double getTotalValue() {
        return totalValue;
    }

    public void setTotalValue(double totalValue) {
        this.totalValue = totalValue;
    }

    public double getFrozenCommission() {
        return frozenCommission;
    }

    public void setFrozenCommission(double frozenCommission) {
        this.frozenCommission = frozenCommission;
    }

    public double getMargenTaken() {
        return margenTaken;
    }

    public void setMargenTaken(double margenTaken) {
        this.margenTaken = margenTaken;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getRiskDetail() {
        return riskDetail;
    }

    public void setRiskDetail(String riskDetail) {
        this.riskDetail = riskDetail;
    }

    public String getWthUserId() {
        return wthUserId;
    }

    public void setWthUserId(String wthUserId) {
        this.wthUserId = wthUserId;
    }

    public String getWthTime() {
        return wthTime;
    }

    public void setWthTime(String wthTime) {
        this.wthTime = wthTime;
    }

    public int getTif() {
        return tif;
    }

    public void setTif(int tif) {
        this.tif = tif;
    }

    public int getMaxPriceLevels() {
        return maxPriceLevels;
    }

    public void setMaxPriceLevels(int maxPriceLevels) {
        this.maxPriceLevels = maxPriceLevels;
    }

    public Side getSide() {
        return side;
    }

    public void setSide(Side side) {
        this.side = side;
    }

    public cms.tmx.http.api.pricingit.ExecMode getExecMode() {
        return execMode;
    }

    public void setExecMode(cms.tmx.http.api.pricingit.ExecMode execMode) {
        this.execMode = execMode;
    }

    public double getTradeAmount() {
        return tradeAmount;
    }

    public void setTradeAmount(double tradeAmount) {
        this.tradeAmount = tradeAmount;
    }

    public SettlType getSettlType() {
        return settlType;
    }

    public void setSettlType(SettlType settlType) {
        this.settlType = settlType;
    }

    public String getTermToMaturity() {
        return termToMaturity;
    }

    public void setTermToMaturity(String termToMaturity) {
        this.termToMaturity = termToMaturity;
    }

    public MatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(MatchType matchType) {
        this.matchType = matchType;
    }

    public String getTraderId() {
        return traderId;
    }

    public void setTraderId(String traderId) {
        this.traderId = traderId;
    }

    public String getClOrdId() {
        return clOrdId;
    }

    public void setClOrdId(String clOrdId) {
        this.clOrdId = clOrdId;
    }

    public String getExtSecAccntId() {
        return extSecAccntId;
    }

    public void setExtSecAccntId(String extSecAccntId) {
        this.extSecAccntId = extSecAccntId;
    }

    public String getSubSecAccntId() {
        return subSecAccntId;
    }

    public void setSubSecAccntId(String subSecAccntId) {
        this.subSecAccntId = subSecAccntId;
    }

    public Instrument getUnderlying() {
        return underlying;
    }

    public void setUnderlying(Instrument underlying) {
        this.underlying = underlying;
    }

    public String getExtCashAccntId() {
        return extCashAccntId;
    }

    public void setExtCashAccntId(String extCashAccntId) {
        this.extCashAccntId = extCashAccntId;
    }

    public String getSubCashAccntId() {
        return subCashAccntId;
    }

    public void setSubCashAccntId(String subCashAccntId) {
        this.subCashAccntId = subCashAccntId;
    }

    public String getBrokerId() {
        return brokerId;
    }

    public void setBrokerId(String brokerId) {
        this.brokerId = brokerId;
    }

    public OrdStatus getPreOrdStatus() {
        return preOrdStatus;
    }

    public void setPreOrdStatus(OrdStatus preOrdStatus) {
        this.preOrdStatus = preOrdStatus;
    }

    public double getFilledAvgPrice() {
        return filledAvgPrice;
    }

    public void setFilledAvgPrice(double filledAvgPrice) {
        this.filledAvgPrice = filledAvgPrice;
    }

    public int getFrozenQty() {
        return frozenQty;
    }

    public void setFrozenQty(int frozenQty) {
        this.frozenQty = frozenQty;
    }

    public int getWthQty() {
        return wthQty;
    }

    public void setWthQty(int wthQty) {
        this.wthQty = wthQty;
    }

    public int getWthErrCode() {
        return wthErrCode;
    }

    public void setWthErrCode(int wthErrCode) {
        this.wthErrCode = wthErrCode;
    }

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public CcsOrder getObject() {
        return object;
    }

    public void setObject(CcsOrder object) {
        this.object = object;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public boolean isCanCancel() {
        return canCancel;
    }

    public void setCanCancel(boolean canCancel) {
        this.canCancel = canCancel;
    }

    public double getNewPrice() {
        return newPrice;
    }

    public void setNewPrice(double newPrice) {
        this.newPrice = newPrice;
    }

    /**
     * Returns only the order and cancel error texts, each in full-width parentheses without
     * labels: errInfo A and wthErrInfo B give （A）（B）. Risk detail is left out, unlike the private
     * overload that fills neeqErrInfo.
     */
    public String transferErrInfo() {
        StringBuilder errorInfo = new StringBuilder();
        if (!StringUtils.isEmpty(getErrInfo()))
            errorInfo.append("（").append(getErrInfo()).append("）");
        if (!StringUtils.isEmpty(getWthErrInfo()))
            errorInfo.append("（").append(getWthErrInfo()).append("）");
        return errorInfo.toString();
    }

    public String getTradeName() {
        return tradeName;
    }

    public void setTradeName(String tradeName) {
        this.tradeName = tradeName;
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public int getCanCancelFlag() {
        return canCancelFlag;
    }

    public void setCanCancelFlag(int canCancelFlag) {
        this.canCancelFlag = canCancelFlag;
    }

    public String getSecurityGroup() {
        return securityGroup;
    }

    public void setSecurityGroup(String securityGroup) {
        this.securityGroup = securityGroup;
    }

    public String getSecuritySubType() {
        return securitySubType;
    }

    public void setSecuritySubType(String securitySubType) {
        this.securitySubType = securitySubType;
    }

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public String getIssueName() {
        return issueName;
    }

    public void setIssueName(String issueName) {
        this.issueName = issueName;
    }

    /**
     * Labelled combined error text set by setExtraFields or copied by update.
     */
    public String getNeeqErrInfo() {
        return neeqErrInfo;
    }

    public void setNeeqErrInfo(String neeqErrInfo) {
        this.neeqErrInfo = neeqErrInfo;
    }

    public String getOrdDateTime() {
        return ordDateTime;
    }

    public void setOrdDateTime(String ordDateTime) {
        this.ordDateTime = ordDateTime;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * Side value text copied by update; setExtraFields does not set it.
     */
    public String getSideString() {
        return sideString;
    }

    public void setSideString(String sideString) {
        this.sideString = sideString;
    }

    public String getOrdTypeDesc() {
        return ordTypeDesc;
    }

    public void setOrdTypeDesc(String ordTypeDesc) {
        this.ordTypeDesc = ordTypeDesc;
    }

    public double getOrderQty() {
        return orderQty;
    }

    public void setOrderQty(double orderQty) {
        this.orderQty = orderQty;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public double getCumQty() {
        return cumQty;
    }

    public void setCumQty(double cumQty) {
        this.cumQty = cumQty;
    }

    public double getFrozenMargin() {
        return frozenMargin;
    }

    public void setFrozenMargin(double frozenMargin) {
        this.frozenMargin = frozenMargin;
    }

    public String getOrdDate() {
        return ordDate;
    }

    public void setOrdDate(String ordDate) {
        this.ordDate = ordDate;
    }

    public String getOrdTime() {
        return ordTime;
    }

    public void setOrdTime(String ordTime) {
        this.ordTime = ordTime;
    }

    public double getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(double orderAmount) {
        this.orderAmount = orderAmount;
    }

    public String getReference() {
        return reference;
    }

    /**
     * Filled by update either from an EntrustInfo's algo order id or from another order's
     * reference.
     */
    public void setReference(String reference) {
        this.reference = reference;
    }

    public double getRealFee() {
        return realFee;
    }

    public void setRealFee(double realFee) {
        this.realFee = realFee;
    }

    public double getCommision() {
        return commision;
    }

    public void setCommision(double commision) {
        this.commision = commision;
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

    public String getErrInfo() {
        return errInfo;
    }

    public void setErrInfo(String errInfo) {
        this.errInfo = errInfo;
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

    public String getInvestorSecId() {
        return investorSecId;
    }

    public void setInvestorSecId(String investorSecId) {
        this.investorSecId = investorSecId;
    }

    /**
     * Display unit text, separate from the numeric divisor that setExtraFields applies to
     * quantities.
     */
    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public double getDonePercent() {
        return donePercent;
    }

    public void setDonePercent(double donePercent) {
        this.donePercent = donePercent;
    }

    public double getChgOwnerFee() {
        return chgOwnerFee;
    }

    public void setChgOwnerFee(double chgOwnerFee) {
        this.chgOwnerFee = chgOwnerFee;
    }

    public String getPositionEffect() {
        return positionEffect;
    }

    public void setPositionEffect(String positionEffect) {
        this.positionEffect = positionEffect;
    }

    public String getExtAccntId() {
        return extAccntId;
    }

    public void setExtAccntId(String extAccntId) {
        this.extAccntId = extAccntId;
    }

    public String getSubAccntId() {
        return subAccntId;
    }

    public void setSubAccntId(String subAccntId) {
        this.subAccntId = subAccntId;
    }

    public LegMode getLegMode() {
        return legMode;
    }

    public void setLegMode(LegMode legMode) {
        this.legMode = legMode;
    }

    public boolean isInactive() {
        return inactive;
    }

    public void setInactive(boolean inactive) {
        this.inactive = inactive;
    }

    /**
     * Creates a new Order and copies identifiers, accounts, trading fields, fills, fees and
     * display values into it. Instrument, underlying, leg mode, exec mode, yield data and self
     * party are set only when non-null, so the Order keeps its own value otherwise. Quantities go
     * across as this object holds them, already scaled if setExtraFields has run.
     */
    public Order convert() {
        Order order = new Order();
        order.setOrderId(this.getOrderId());
        order.setClOrdId(this.getClOrdId());
        order.setExtOrderId(this.getExtOrderId());
        order.setParentId(this.getParentId());
        order.setResourceId(this.getResourceId());
        order.setReference(this.getReference());
        if (this.getInstrument() != null) {
            order.setInstrument(this.getInstrument());
        }
        if (this.getUnderlying() != null) {
            order.setUnderlying(this.getUnderlying());
        }
        // Writes into the external account object that the new Order supplies; the sub-account is
        // filled only when the Order provides one.
        order.getExtAccntId().setCashAccntId(this.getExtCashAccntId());
        order.getExtAccntId().setSecAccntId(this.getExtSecAccntId());
        order.getExtAccntId().setAccntId(this.getExtAccntId());

        if (order.getSubAccntId() != null) {
            order.getSubAccntId().setAccntId(this.getSubAccntId());
            order.getSubAccntId().setCashAccntId(this.getSubCashAccntId());
            order.getSubAccntId().setSecAccntId(this.getSubSecAccntId());
        }

        order.setPortfolioId(this.getPortfolioId());
        order.setBrokerId(this.getBrokerId());
        order.setInvestorId(this.getInvestorId());
        order.setInvestorSecId(this.getInvestorSecId());
        order.setSide(this.getSide());
        order.setOrdType(this.getOrdType());
        if (this.getLegMode() != null)
            order.setLegMode(this.getLegMode());
        if (this.getExecMode() != null)
            order.setExecMode(this.getExecMode());
        order.setMatchType(this.getMatchType());
        // Reads the field directly, giving the same value as isInactive().
        order.setInactive(inactive);

        order.setOrdStatus(this.getOrdStatus());
        order.setPreOrdStatus(this.getPreOrdStatus());
        order.setOrderQty(this.getOrderQty());
        order.setPrice(this.getPrice());
        order.setTif(this.getTif());

        // fields from SingleOrder
        order.setUserId(this.getUserId());
        order.setUserName(this.getUserName());
        order.setOrdDate(this.getOrdDate());
        order.setOrdTime(this.getOrdTime());
        order.setTradeAmount(this.getTradeAmount());
        order.setOrderAmount(this.getOrderAmount());
        order.setMaxPriceLevels(this.getMaxPriceLevels());
        order.setPortfolioName(this.getPortfolioName());
        // The wth quantity, time, user, error code and error text of this object map to the
        // Order's cxl setters.
        order.setCxlQty(this.getWthQty());
        order.setCxlTime(this.getWthTime());
        order.setCxlUserId(this.getWthUserId());
        order.setCanCancelFlag(this.getCanCancelFlag());
        order.setFrozenQty(this.getFrozenQty());
        order.setFrozenMargin(this.getFrozenMargin());
        order.setFrozenCommission(this.getFrozenCommission());
        order.setMargenTaken(this.getMargenTaken());
        order.setRiskDetail(this.getRiskDetail());
        order.setExecId(this.getExecId());
        order.setLastQty(this.getLastQty());
        order.setLastPx(this.getLastPx());
        order.setCumQty(this.getCumQty());
        order.setLeavesQty(this.getLeavesQty());
        order.setAvgPx(this.getAvgPx());
        order.setTotalValue(this.getTotalValue());
        order.setErrCode(this.getErrCode());
        order.setErrInfo(this.getErrInfo());
        order.setCxlErrCode(this.getWthErrCode());
        order.setCxlErrInfo(this.getWthErrInfo());

        order.setRealFee(this.getRealFee());
        // The field spelled commision here is passed to the Order's setCommission.
        order.setCommission(this.getCommision());
        order.setChgOwnerFee(this.getChgOwnerFee());
        order.setStampTax(this.getStampTax());
        order.setHandleFee(this.getHandleFee());
        order.setOtherFee(this.getOtherFee());
        order.setSettlType(this.getSettlType());

        if (this.getYieldData() != null) {
            order.setYieldData(this.getYieldData());
        }

        order.setTermToMaturity(this.getTermToMaturity());

        if (this.getSelfParty() != null) {
            order.setSelfparty(this.getSelfParty());
        }
        order.setAttachment(this.getAttachment());
        order.setUnit(this.getUnit());
        order.setOrdTypeDesc(this.getOrdTypeDesc());

        // Carries over the selection state inherited from MxSelObj.
        order.setSelected(this.isSelected());
        order.setMarket(this.getMarket());

        order.setPositionEffect(this.getPositionEffect());

        return order;
    }

    public String getMarketIndicator() {
        return marketIndicator;
    }

    public void setMarketIndicator(String marketIndicator) {
        this.marketIndicator = marketIndicator;
    }

    public String getPortfolioName() {
        return portfolioName;
    }

    public void setPortfolioName(String portfolioName) {
        this.portfolioName = portfolioName;
    }

    public boolean isCanCancelReplace() {
        return canCancelReplace;
    }

    public void setCanCancelReplace(boolean canCancelReplace) {
        this.canCancelReplace = canCancelReplace;
    }

    public double getAvgYield() {
        return avgYield;
    }

    public void setAvgYield(double avgYield) {
        this.avgYield = avgYield;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getAlgoId() {
        return algoId;
    }

    public void setAlgoId(String algoId) {
        this.algoId = algoId;
    }

    public String getInvestorName() {
        return investorName;
    }

    public void setInvestorName(String investorName) {
        this.investorName = investorName;
    }

    /**
     * Holds the default ordinary-order label, the xbond_ord_type lookup from setExtraFields, or
     * the value copied by update.
     */
    public String getOrdCategory() {
        return ordCategory;
    }

    public void setOrdCategory(String ordCategory) {
        this.ordCategory = ordCategory;
    }

}
