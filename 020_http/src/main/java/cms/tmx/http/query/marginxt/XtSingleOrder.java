/*
 * Holds one margin order as an MxSelObj subclass and turns the raw order data into the text and
 * numbers a display needs. update copies a fixed set of fields from another XtSingleOrder or from
 * an api SingleOrder. setExtraFields then derives the display values: scaled quantities, done
 * percentage, status text, the cancel flag, market indicator text, order type text, security names
 * and the joined date-time. setExtraFields reads tradeType, which setOrdEvent fills from the
 * instrument, so setOrdEvent must run first if the indicator text is wanted. Two rows are equal,
 * and hash alike, when their orderId and ordDate match.
 */
package cms.tmx.http.query.marginxt;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.MarketIndicator;
import cms.tmx.http.api.strategy.dto.OrdStatus;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.obj.MxSelObj;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import java.util.Arrays;
import java.util.List;

public class XtSingleOrder extends MxSelObj {

    /**
     * Order status values for which setExtraFields sets canCancel to true; contains compares by
     * String.equals, so the match is on the exact value text.
     */
    public static final List<String> CAN_CANCEL_STATUS = Arrays.asList("90", "87", "65", "48", "49", "54");

    private String userId = "";

    private String userName = "";

    /**
     * Together with ordDate this forms the row identity used by equals and hashCode.
     */
    private String orderId = "";

    private String extOrderId = "";

    /**
     * 标的证券
     */
    private Instrument instrument;

    private Side side;
    
    /**
     * 买卖方向描述
     */
    private String sideString = "";

    private OrdType ordType;
    
    private String ordTypeDesc = "";

    /**
     * Filled by setOrdEvent and read by setExtraFields, which calls isEmpty on it, so it must not
     * be null when setExtraFields runs.
     */
    private String tradeType = "";

    /**
     * Held as a double so setExtraFields can divide it by 10000 for XcfeXBond bonds without
     * truncation.
     */
    private double orderQty = 0;

    private double price;

    private double newPrice;

    private OrdStatus ordStatus;

    private String status = "";

    private double cumQty = 0;

    private double avgPx;

    private double frozenMargin = 0;

    private String ordDate = "";

    private String ordTime = "";
    
    private String ordDateTime = "";
    
    private double orderAmount = 0;

    private String reference = "";
    
    private String riskDetail = "";

    private String wthUserId = "";

    private String wthTime = "";

    /**
     * Numeric code read only by translateOrdType, together with maxPriceLevels and the market, to
     * pick the market-order subtype text.
     */
    private int tif;

    private int maxPriceLevels;

    private String errInfo = "";

    private String wthErrInfo;

    private String subSecAccntId;

    private String subCashAccntId;

    private String portfolioId = "";
    
    /**
     * Transient fields are left out of Java serialization; they hold values derived on the client
     * side, mostly in setExtraFields and update.
     */
    private transient String portfolioName = "";
    
    private String investorId = "";

    private String brokerId;

    private int frozenQty;

    private int wthQty;

    private int wthErrCode;

    private int errCode;

    private int canCancelFlag;

    private String extAccntId;

    private String subAccntId;

    /**
     * Set from CAN_CANCEL_STATUS in setExtraFields, or copied as is in update.
     */
    private boolean canCancel = false;

    private String investorSecId;
    
    private transient String securityId = "";
    
    private transient String securityName = "";

    private transient String securitySubType = "";
    
    private transient String securityGroup = "";

    private transient String unit = "";

    private transient String market = "";
    
    /**
     * Filled by setExtraFields as cumQty * 100 / orderQty, so 100 means fully filled.
     */
    private transient double donePercent = 0.0;
    
    private transient String marketIndicator = "";
    
    /**
     * Starts true and is changed only through its setter; neither update overload copies it.
     */
    private transient boolean canCancelReplace = true;
    
    private String extCashAccntId;
    
    private String extSecAccntId;
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((orderId == null) ? 0 : orderId.hashCode());
        result = prime * result + ((ordDate == null) ? 0 : ordDate.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        XtSingleOrder other = (XtSingleOrder) obj;
        if (this.orderId == null) {
            if (other.orderId != null)
                return false;
        } else if (!orderId.equals(other.orderId))
            return false;
        if (this.ordDate == null) {
            if (other.ordDate != null)
                return false;
        } else if (!ordDate.equals(other.ordDate))
            return false;
        return true;
    }

    /**
     * Dispatches on the runtime type; any other type, including null, is ignored and leaves the
     * row unchanged.
     */
    public void update(Object obj) {
        if (obj instanceof XtSingleOrder) {
            XtSingleOrder s = XtSingleOrder.class.cast(obj);
            update(s);
        }else if (obj instanceof SingleOrder) {
            SingleOrder s = SingleOrder.class.cast(obj);
            update(s);
        }
    }

    /**
     * Copies field by field; fields not listed here, such as portfolioId, brokerId, tradeType,
     * sideString, newPrice and the error codes, keep their current values.
     */
    private void update(XtSingleOrder o) {
        setUserId(o.getUserId());
        setOrderId(o.getOrderId());
        setExtOrderId(o.getExtOrderId());
        setInstrument(o.getInstrument());
        setSecurityGroup(o.getSecurityGroup());
        setSide(o.getSide());
        setOrdType(o.getOrdType());
        setOrderQty(o.getOrderQty());
        setPrice(o.getPrice());
        setOrdStatus(o.getOrdStatus());
        // status is replaced only when the source has an ordStatus, so a source without one leaves
        // the old status text.
        if (o.getOrdStatus() != null) {
            setStatus(o.getOrdStatus().getDes());
        }
        setCumQty(o.getCumQty());
        setErrInfo(o.getErrInfo());
        setOrdDate(o.getOrdDate());
        setOrdTime(o.getOrdTime());
        setOrderAmount(o.getOrderAmount());
        setWthErrInfo(o.getWthErrInfo());
        setReference(o.getReference());
        setUserName(o.getUserName());
        setExtCashAccntId(o.getExtCashAccntId());
        setAvgPx(o.getAvgPx());
        setCanCancel(o.isCanCancel());
        setInvestorId(o.getInvestorId());
        setInvestorSecId(o.getInvestorSecId());
        setWthQty(o.getWthQty());
        setWthTime(o.getWthTime());
        setRiskDetail(o.getRiskDetail());
        setTif(o.getTif());
        setMaxPriceLevels(o.getMaxPriceLevels());
        // Runs after instrument, ordType, price, tif and maxPriceLevels are copied, because
        // translateOrdType reads those from this row; moving it earlier would describe stale
        // values. For ordType 49 the instrument must be non-null.
        setOrdTypeDesc(translateOrdType(this));
        setFrozenMargin(o.getFrozenMargin());
        setOrdDateTime(o.getOrdDateTime());
        // With no instrument in the source, securityId and securityName keep their previous
        // values.
        if(o.getInstrument() != null) {
            setSecurityId(o.getInstrument().getSecurityId());
            setSecurityName(o.getInstrument().getSymbol());
        }
        setDonePercent(o.getDonePercent());
        setMarket(o.getMarket());
        setMarketIndicator(o.getMarketIndicator());
        setUnit(o.getUnit());
    }

    /**
     * Copies the same fields as the row overload, from an order the api returns.
     */
    private void update(SingleOrder o) {
        setUserId(o.getUserId());
        setOrderId(o.getOrderId());
        setExtOrderId(o.getExtOrderId());
        setInstrument(o.getInstrument());
        setSecurityGroup(o.getSecurityGroup());
        setSide(o.getSide());
        setOrdType(o.getOrdType());
        setOrderQty(o.getOrderQty());
        setPrice(o.getPrice());
        setOrdStatus(o.getOrdStatus());
        // Same rule as the row overload: status text changes only when the api order carries a
        // status.
        if (o.getOrdStatus() != null) {
            setStatus(o.getOrdStatus().getDes());
        }
        setCumQty(o.getCumQty());
        setErrInfo(o.getErrInfo());
        setOrdDate(o.getOrdDate());
        setOrdTime(o.getOrdTime());
        setOrderAmount(o.getOrderAmount());
        setWthErrInfo(o.getWthErrInfo());
        setReference(o.getReference());
        setUserName(o.getUserName());
        setExtCashAccntId(o.getExtCashAccntId());
        setAvgPx(o.getAvgPx());
        setCanCancel(o.isCanCancel());
        setInvestorId(o.getInvestorId());
        setInvestorSecId(o.getInvestorSecId());
        setWthQty(o.getWthQty());
        setWthTime(o.getWthTime());
        setRiskDetail(o.getRiskDetail());
        setTif(o.getTif());
        setMaxPriceLevels(o.getMaxPriceLevels());
        setOrdTypeDesc(translateOrdType(this));
        setFrozenMargin(o.getFrozenMargin());
        setOrdDateTime(o.getOrdDateTime());
        // The instrument fields are refreshed only when the api order has an instrument.
        if(o.getInstrument() != null) {
            setSecurityId(o.getInstrument().getSecurityId());
            setSecurityName(o.getInstrument().getSymbol());
        }
        setDonePercent(o.getDonePercent());
        setMarket(o.getMarket());
        setMarketIndicator(o.getMarketIndicator());
        setUnit(o.getUnit());
    }

    /**
     * Copies the instrument's market indicator into tradeType; the instrument must be set, and
     * this should run before setExtraFields.
     */
    public void setOrdEvent() {
       this.setTradeType(this.getInstrument().getMarketIndicator());
    }
    
    /**
     * Returns empty text for a null or unknown ordType, fixed text for values 50, 99 and 80, and
     * for 49 builds the market-order text from the instrument market, tif and maxPriceLevels.
     * Trace: ordType 49, market XSHE, tif 51, maxPriceLevels 5 gives "市价-五档即成剩撤".
     */
    private String translateOrdType(XtSingleOrder order) {
        if (order.getOrdType() == null) {
            return "";
        }
        if ("50".equals(order.getOrdType().getValue())) {
            return "限价";
        } else if ("99".equals(order.getOrdType().getValue())
                || "80".equals(order.getOrdType().getValue())) {
            return "盘后固定价";
        } else if("49".equals(order.getOrdType().getValue())) {
            StringBuilder sb = new StringBuilder("市价");
            // 按市场、Tif 和价格档位拼接市价委托的具体类型
            if ("XSHE".equals(order.getInstrument().getMarket())) {
                switch (order.getTif()) {
                    case 48:
                        if(order.getMaxPriceLevels() == 0) {
                            sb.append("-").append("本方最优价");
                        } else if(order.getMaxPriceLevels() == 1) {
                            sb.append("-").append("对方最优价");
                        }
                        break;
                    case 51:
                        if(order.getMaxPriceLevels() == 0) {
                            sb.append("-").append("即时成交剩余撤销");
                        } else if(order.getMaxPriceLevels() == 5) {
                            sb.append("-").append("五档即成剩撤");
                        }
                        break;
                    // Has no break and falls into default, which only breaks, so the result is the
                    // same as breaking here.
                    case 52:
                        sb.append("-").append("全额成交或撤销");
                    default:
                        break;
                }
            } else if ("XSHG".equals(order.getInstrument().getMarket())) {
                switch (order.getTif()) {
                    case  48:
                        // XSHG securities whose id starts with 688 get a protective price suffix
                        // and no hyphen after "市价"; securityId must be non-null here. Any other
                        // level value appends only the price.
                        if(order.getInstrument().getSecurityId().startsWith("688")){
                            if(order.getMaxPriceLevels() == 0) {
                                sb.append("本方最优价-保护价格-");
                            } else if(order.getMaxPriceLevels() == 1) {
                                sb.append("对手方最优价-保护价格-");
                            } else if(order.getMaxPriceLevels() == 5) {
                                sb.append("五档即成转限价-保护价格-");
                            }
                            // Rounds the price to two decimals: 10.456 becomes Math.round(1045.6)
                            // = 1046, then 10.46, so level 0 gives "市价本方最优价-保护价格-10.46"; a whole
                            // price prints as 10.0.
                            sb.append((Math.round(order.getPrice() * 100) / 100.0));
                            break;
                        }
                        if(order.getMaxPriceLevels() == 0) {
                            sb.append("-").append("本方最优价");
                        } else if(order.getMaxPriceLevels() == 1) {
                            sb.append("-").append("对方最优价");
                        } else if(order.getMaxPriceLevels() == 5) {
                            sb.append("-").append("五档即成转限价");
                        }
                        break;
                    case 51:
                        if(order.getInstrument().getSecurityId().startsWith("688")){
                            sb.append("五档即成剩撤-保护价格-");
                            sb.append((Math.round(order.getPrice() * 100) / 100.0));
                            break;
                        }
                        // Non-688 XSHG orders with tif 51 give "市价五档即成剩撤", again without a hyphen.
                        sb.append("五档即成剩撤");
                        break;
                    default:
                         break;
                }
                }
            return sb.toString();
        }
        return "";
    }
    
    /**
     * Changes quantities in place, so it should run once per loaded order; a second call divides
     * XcfeXBond quantities by 10000 again.
     */
    public void setExtraFields() {
        if (this.getInstrument() != null
                && "BOND".equals(this.getInstrument().getSecurityType())
                && "XcfeXBond".equals(this.getInstrument().getSecuritySubType())) {
            // Example: an order quantity of 5000000 becomes 500 and a filled quantity of 2000000
            // becomes 200.
            this.setOrderQty(this.getOrderQty() / 10000);
            this.setCumQty(this.getCumQty() / 10000);
        }
        // Stays 0 unless both quantities are positive, which also keeps a zero orderQty out of the
        // division. Example: cumQty 300 and orderQty 1000 give 30.0.
        double per = 0d;
        if(this.getCumQty() > 0d && this.getOrderQty() > 0d) {
            per = (this.getCumQty() * 100) / this.getOrderQty();
        }
        this.setDonePercent(per);
        
        // With no status or an empty status value, status text and canCancel keep whatever they
        // held before.
        if (this.getOrdStatus() != null && !StringUtils.isEmpty(this.getOrdStatus().getValue())) {
            this.setStatus(this.getOrdStatus().getDes());
            this.setCanCancel(CAN_CANCEL_STATUS.contains(this.getOrdStatus().getValue()));
        }

        // Orders with this trade type show zero price and amount; this happens before
        // translateOrdType below, so a 688 protective price text for such an order shows 0.0.
        if (MarketIndicator.KCREDIT_VOUCHER_PAYOFF.getValue().equals(this.getTradeType())) {
            this.setPrice(0);
            this.setOrderAmount(0);
        }
        
        // An empty tradeType, the default when setOrdEvent has not run, leaves marketIndicator
        // unchanged.
        if (!this.getTradeType().isEmpty()) {
            this.setMarketIndicator(MarketIndicator.getDesc(this.getTradeType()));
        } 
        
        this.setOrdTypeDesc(translateOrdType(this));
        if(this.getInstrument() != null) {
            this.setSecurityId(this.getInstrument().getSecurityId());
            this.setSecurityName(this.getInstrument().getSymbol());
            // Replaces the market code with a name from MarketUtils; translateOrdType reads the
            // instrument's market, not this field, so it is not affected.
            this.setMarket(MarketUtils.getMarketNameById(this.getInstrument().getMarket()));
            this.setSecurityGroup(this.getInstrument().getSecurityGroup());
            this.setSecuritySubType(this.getInstrument().getSecuritySubType());
        }
        // Plain string concatenation with no separator; a null part becomes the text "null".
        this.setOrdDateTime(getOrdDate() + getOrdTime());
    }

    /**
     * Wraps each non-empty message in full-width parentheses, order error first and withdraw error
     * second. Example: errInfo "X" and an empty wthErrInfo give "（X）"; both empty give an empty
     * string.
     */
    public String transferErrInfo() {
        StringBuilder errorInfo = new StringBuilder();
        if (!StringUtils.isEmpty(this.getErrInfo())) {
            errorInfo.append("（").append(this.getErrInfo()).append("）");
        }
        if (!StringUtils.isEmpty(this.getWthErrInfo())) {
            errorInfo.append("（").append(this.getWthErrInfo()).append("）");
        }
        return errorInfo.toString();
    }
    
    /**
     * Like the public version but adds a label before each part and also includes riskDetail when
     * it is not empty.
     */
    private String transferErrInfo(XtSingleOrder en) {
        String errorInfo = "";
        if (!StringUtils.isEmpty(en.getErrInfo())) {
            errorInfo += "下单错误（" + en.getErrInfo() + "）";
        }

        if (!StringUtils.isEmpty(en.getWthErrInfo())) {
            errorInfo += "撤单错误（" + en.getWthErrInfo() + "）";
        }
        
        if(!StringUtils.isEmpty(en.getRiskDetail())){
            errorInfo +="风控详情（"+en.getRiskDetail()+"）";
        }
        return errorInfo;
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

    /**
     * Setting the price does not refresh ordTypeDesc; the protective price text changes only at
     * the next update or setExtraFields.
     */
    public void setPrice(double price) {
        this.price = price;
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

    public double getAvgPx() {
        return avgPx;
    }

    public void setAvgPx(double avgPx) {
        this.avgPx = avgPx;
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

    public Side getSide() {
        return side;
    }

    public void setSide(Side side) {
        this.side = side;
    }

    public String getSubSecAccntId() {
        return subSecAccntId;
    }

    public void setSubSecAccntId(String subSecAccntId) {
        this.subSecAccntId = subSecAccntId;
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

    public boolean isCanCancel() {
        return canCancel;
    }

    /**
     * Normally derived from CAN_CANCEL_STATUS in setExtraFields, which overwrites a value set here
     * whenever the order has a non-empty status.
     */
    public void setCanCancel(boolean canCancel) {
        this.canCancel = canCancel;
    }

    public double getNewPrice() {
        return newPrice;
    }

    public void setNewPrice(double newPrice) {
        this.newPrice = newPrice;
    }

    public String getMarket() {
        return market;
    }

    /**
     * setExtraFields overwrites this with a market name whenever an instrument is present.
     */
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

    /**
     * Filled by setExtraFields from ordDate and ordTime, or copied as is by update.
     */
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

    /**
     * For XcfeXBond bonds setExtraFields later divides whatever is set here by 10000.
     */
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

    public void setReference(String reference) {
        this.reference = reference;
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

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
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

    public String getTradeType() {
        return tradeType;
    }

    /**
     * Must stay non-null for setExtraFields; an empty value skips the market indicator step.
     */
    public void setTradeType(String tradeType) {
        this.tradeType = tradeType;
    }

    public String getInvestorSecId() {
        return investorSecId;
    }

    public void setInvestorSecId(String investorSecId) {
        this.investorSecId = investorSecId;
    }

    public int getTif() {
        return tif;
    }

    /**
     * ordTypeDesc is not recomputed here; the new value takes effect in the text only at the next
     * update or setExtraFields.
     */
    public void setTif(int tif) {
        this.tif = tif;
    }

    public int getMaxPriceLevels() {
        return maxPriceLevels;
    }

    /**
     * Read with tif in translateOrdType; the texts cover only levels 0, 1 and 5, and any other
     * level adds no subtype text.
     */
    public void setMaxPriceLevels(int maxPriceLevels) {
        this.maxPriceLevels = maxPriceLevels;
    }

    public double getDonePercent() {
        return donePercent;
    }

    public void setDonePercent(double donePercent) {
        this.donePercent = donePercent;
    }

    public String getRiskDetail() {
        return riskDetail;
    }

    public void setRiskDetail(String riskDetail) {
        this.riskDetail = riskDetail;
    }

    public String getExtSecAccntId() {
        return extSecAccntId;
    }

    public void setExtSecAccntId(String extSecAccntId) {
        this.extSecAccntId = extSecAccntId;
    }

    public String getExtCashAccntId() {
        return extCashAccntId;
    }

    public void setExtCashAccntId(String extCashAccntId) {
        this.extCashAccntId = extCashAccntId;
    }

}
