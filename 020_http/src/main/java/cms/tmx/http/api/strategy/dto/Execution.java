/*
 * Holds one trade execution, with fields mostly filled from JSON, and adds display fields derived
 * from it. After the object is filled, setExtraFields or setExtraFieldsMargin reads the nested
 * instrument, parties, exec mode and account JSON and writes the transient display fields. Along
 * the way setExtraFields rescales lastQty and shortens execTime in place. equals and hashCode
 * treat two executions as the same when orderId, execId and execDate match. update copies most
 * fields, including those three keys, from another execution so that a held object can be
 * refreshed in place.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.core.SecSubType;
import cms.tmx.http.query.PositionEffect;
import cms.tmx.http.utils.GsonFactory;
import cms.tmx.http.workflow.dto.WorkflowAttachment;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.utils.MarketUtils;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Transient fields are skipped by Java serialization and by Gson under its default settings. They
 * therefore start at their initial values, mostly empty strings, and are filled by setExtraFields,
 * setExtraFieldsMargin or update.
 */
public class Execution extends MxObject {

    /**
     * Source of the security, market and subtype fields that setExtraFields and
     * setExtraFieldsMargin derive. When it is null those steps are skipped and the derived fields
     * keep their previous values.
     */
    Instrument instrument;
    Side side;
    /**
     * Quantity of this fill. setExtraFields divides it in place by a unit chosen from the
     * instrument subtype, so its scale depends on whether that method has already run.
     */
    double lastQty;
    double lastPx;
    double lastAmount;
    String sysOrderId;
    /**
     * orderId, execId and execDate are the only fields that equals and hashCode compare. Changing
     * any of them on an object already held in a hash-based collection leaves it in the wrong
     * bucket.
     */
    String orderId;
    String extOrderId;
    String execId;
    String execDate;
    /**
     * setExtraFields cuts this down to its first eight characters.
     */
    String execTime;
    double execFee;
    /**
     * Kept as a raw JSON element because it may arrive in more than one shape. setExtraFields
     * reads it only when it is a JSON object: it parses it into AccntId and copies the cash
     * account id into extCashAccntId.
     */
    JsonElement extAccntId;
    String extCashAccntId;
    String extSecAccntId;
    /**
     * setExtraFields and setExtraFieldsMargin overwrite this with the name that MarketUtils
     * returns for the instrument's market id.
     */
    String market;
    String marketGrp;
    double useMargin;
    String instructionId;
    cms.tmx.http.api.pricingit.ExecMode execMode;
    double ytm;
    double interest;
    SettlType settlType;
    String termToMaturity;
    MatchType matchType;
    /**
     * setExtraFields and update read only selfParty. selfparty is a separate field with its own
     * accessors, and neither method touches it.
     */
    Party selfParty;
    Party selfparty;
    Party counterParty;
    TradeMethod tradeMethod;
    JsonElement subAccntId;
    String parentId;//母委托单号
    String clOrdId;
    String portfolioId;
    String attachment;

    String portfolioName;
    /**
     * Starts as an empty list, so getAttachments returns a list rather than null until
     * setAttachments replaces it.
     */
    private transient List<WorkflowAttachment> attachments = new ArrayList<>();
    SecSubType secSubType;
    OrdType ordType;
    /**
     * Display fields filled by setExtraFields, setExtraFieldsMargin or update. Because they
     * default to empty strings, their getters return "" rather than null until a value is set.
     */
    private transient String securityId = "";
    private transient String securityName = "";
    private transient String securityGroup = "";
    private transient String securitySubType = "";
    private transient String chName = "";
    private transient String counterTraderId = "";

    private transient String source = "";
    private transient String sourceId = "";
    /**
     * Keeps this default label unless setExtraFields finds an exec mode; in that case the label
     * comes from the xbond_ord_type node for the mode's type.
     */
    private transient String ordCategory = "普通单";
    private transient String unit = "";
    /**
     * Primitive, so it reads 0 until set. update copies it from the other execution.
     */
    private transient int dealCount;

    private transient String marketIndicator = "";
    private String investorId;
    private String accountName;
    private String investorSecId;
    private String userId;
    private String userName;
    private String traderId;
    String subCashAccntId;
    String subSecAccntId;
    String brokerId;
    String productId;
    String tradeDate;
    transient String symbol = "";
    private PositionEffect positionEffect;
    /**
     * Boxed, so these can be null when no total or count was set. update copies a null across
     * unchanged.
     */
    transient Double lastAmountSum;
    transient Integer dealTimes;


    /**
     * Derives the display fields from the nested objects. Each part runs only when its source is
     * present: the instrument, execTime, the exec mode, the self party, or an object-shaped
     * extAccntId. lastQty and execTime are changed in place, and a second call divides lastQty
     * again, so the method should run once per object.
     */
    public void setExtraFields() {
        if (getInstrument() != null) {
            this.setSecurityId(getInstrument().getSecurityId());
            this.setSecurityName(getInstrument().getSymbol());
            this.setMarket(MarketUtils.getMarketNameById(getInstrument().getMarket()));
            this.setSecurityGroup(getInstrument().getSecurityGroup());
            this.setSecuritySubType(getInstrument().getSecuritySubType());

            // Counterparty fields are copied only when an instrument is also present.
            // counterTraderId receives the counterparty's trader name.
            if (getCounterParty() != null) {
                this.setChName(getCounterParty().getChName());
                this.setCounterTraderId(getCounterParty().getTraderName());
            }

            // Scale for lastQty. For XcfeXBond a raw 5,000,000 becomes 500, and for XcfeXRepo
            // 200,000,000 becomes 2. Any other subtype, or a null one, keeps the divisor 1. The
            // equals calls are made on the literals, so a null subtype does not throw.
            double unit = 1;
            if ("XcfeXBond".equals(getInstrument().getSecuritySubType())) { //现券
                unit = 10000;
            } else if ("XcfeXRepo".equals(getInstrument().getSecuritySubType())) { //回购
                unit = 100000000;
            }
            setLastQty(getLastQty() / unit);
        }

        if (getExecTime() != null) {
            // Keeps the first eight characters, so "09:30:15.123" becomes "09:30:15". A value
            // shorter than eight characters throws StringIndexOutOfBoundsException; an
            // eight-character value is left unchanged by a later call.
            this.setExecTime(getExecTime().substring(0, 8));
        }

        if (getExecMode() != null) {
            this.setSource(getExecMode().getEmName());
            this.setSourceId(String.valueOf(getExecMode().getEmId()));
            // sourceId holds the numeric mode id as text. The order category label is looked up
            // from the xbond_ord_type node, keyed by the string value of the mode's type.
            MxNode node = MxNodeFactory.create("xbond_ord_type", getExecMode().getEmType().strValue());
            this.setOrdCategory(node.getValue());
        }

        if (getSelfParty() != null) {
            this.setTraderId(getSelfParty().getTraderId());
        }

        // A JSON string, number or null element is skipped, leaving extCashAccntId as it was.
        if (extAccntId != null && extAccntId.isJsonObject()) {
            AccntId accnt = GsonFactory.getInstance().fromJson(extAccntId, AccntId.class);
            this.setExtCashAccntId(accnt.getCashAccntId());
        }
    }

    /**
     * Fills the same security and market fields as setExtraFields except securitySubType, and adds
     * the description MarketIndicator gives for the instrument's indicator. It leaves lastQty,
     * execTime, parties, exec mode and accounts untouched, and does nothing when the instrument is
     * null.
     */
    public void setExtraFieldsMargin() {
        if (getInstrument() != null) {
            this.setSecurityId(getInstrument().getSecurityId());
            this.setSecurityName(getInstrument().getSymbol());
            this.setMarket(MarketUtils.getMarketNameById(getInstrument().getMarket()));
            this.setSecurityGroup(getInstrument().getSecurityGroup());
            this.setMarketIndicator(MarketIndicator.getDesc(getInstrument().getMarketIndicator()));
        }

    }


    @Override
    public int hashCode() {
        // Combines only the three key fields, matching equals, and a null field contributes 0.
        // With all three null the result goes 1, 31, 961, 29791.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((orderId == null) ? 0 : orderId.hashCode());
        result = prime * result + ((execId == null) ? 0 : execId.hashCode());
        result = prime * result + ((execDate == null) ? 0 : execDate.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so an Execution never equals an instance of a subclass,
        // in either direction.
        if (getClass() != obj.getClass())
            return false;
        Execution other = (Execution) obj;
        // Each key field is compared null-safely: two nulls match, while one null against a value
        // does not.
        if (orderId == null) {
            if (other.orderId != null)
                return false;
        } else if (!orderId.equals(other.orderId))
            return false;
        if (execId == null) {
            if (other.execId != null)
                return false;
        } else if (!execId.equals(other.execId))
            return false;
        if (execDate == null) {
            if (other.execDate != null)
                return false;
        } else if (!execDate.equals(other.execDate))
            return false;
        return true;
    }

    /**
     * Ignores anything that is not an Execution, including null, because instanceof is false for
     * null.
     */
    public void update(final Object obj) {
        if (obj instanceof Execution) {
            final Execution execution = Execution.class.cast(obj);
            update(execution);
        }
    }

    /**
     * Copies most fields from exec, including the three identity keys, so afterwards this object
     * equals exec. Objects such as the instrument and self party are shared by reference, not
     * duplicated. Fields not copied, such as counterParty, execMode, chName, counterTraderId,
     * ordCategory, securitySubType and clOrdId, keep their old values.
     */
    private void update(final Execution exec) {
        setInstrument(exec.getInstrument());
        setSecurityId(exec.getSecurityId());
        setSecurityName(exec.getSecurityName());
        setSymbol(exec.getSymbol());
        setSecurityGroup(exec.getSecurityGroup());
        setMarket(exec.getMarket());
        setMarketIndicator(exec.getMarketIndicator());
        setAccountName(exec.getAccountName());
        setPortfolioName(exec.getPortfolioName());
        setExtCashAccntId(exec.getExtCashAccntId());
        setOrderId(exec.getOrderId());
        setSide(exec.getSide());
        setExecId(exec.getExecId());
        setLastAmount(exec.getLastAmount());
        setYtm(exec.getYtm());
        setLastPx(exec.getLastPx());
        // lastQty is copied as is: if exec was already rescaled by setExtraFields, this object now
        // holds the rescaled quantity. Calling setExtraFields on it afterwards would divide it
        // again.
        setLastQty(exec.getLastQty());
        setSource(exec.getSource());
        setSourceId(exec.getSourceId());
        setTraderId(exec.getTraderId());
        setInvestorId(exec.getInvestorId());
        setSysOrderId(exec.getSysOrderId());
        setExtOrderId(exec.getExtOrderId());
        setInvestorSecId(exec.getInvestorSecId());
        setExecTime(exec.getExecTime());
        setExecDate(exec.getExecDate());
        setUserId(exec.getUserId());
        setSubCashAccntId(exec.getSubCashAccntId());
        setSubSecAccntId(exec.getSubSecAccntId());
        setBrokerId(exec.getBrokerId());
        setProductId(exec.getProductId());
        setTradeDate(exec.getTradeDate());
        setSettlType(exec.getSettlType());
        setDealCount(exec.getDealCount());
        setPositionEffect(exec.getPositionEffect());
        setSelfParty(exec.getSelfParty());
        setUnit(exec.getUnit());
        setLastAmountSum(exec.getLastAmountSum());
        setDealTimes(exec.getDealTimes());
        setExecFee(exec.getExecFee());
        setMatchType(exec.getMatchType());
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCounterTraderId() {
        return counterTraderId;
    }

    public void setCounterTraderId(String counterTraderId) {
        this.counterTraderId = counterTraderId;
    }

    public String getSecurityId() {
        return securityId;
    }

    public void setSecurityId(String securityId) {
        this.securityId = securityId;
    }

    public String getSecurityName() {
        return securityName;
    }

    public void setSecurityName(String securityName) {
        this.securityName = securityName;
    }

    public String getChName() {
        return chName;
    }

    public void setChName(String chName) {
        this.chName = chName;
    }

    public TradeMethod getTradeMethod() {
        return tradeMethod;
    }

    public void setTradeMethod(TradeMethod tradeMethod) {
        this.tradeMethod = tradeMethod;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    public cms.tmx.http.api.pricingit.ExecMode getExecMode() {
        return execMode;
    }

    public void setExecMode(cms.tmx.http.api.pricingit.ExecMode execMode) {
        this.execMode = execMode;
    }

    public Side getSide() {
        return side;
    }

    public void setSide(Side side) {
        this.side = side;
    }

    public double getLastQty() {
        return lastQty;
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

    public double getLastAmount() {
        return lastAmount;
    }

    public void setLastAmount(double lastAmount) {
        this.lastAmount = lastAmount;
    }

    public String getSysOrderId() {
        return sysOrderId;
    }

    public void setSysOrderId(String sysOrderId) {
        this.sysOrderId = sysOrderId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getExtCashAccntId() {
        return extCashAccntId;
    }

    public void setExtCashAccntId(String extCashAccntId) {
        this.extCashAccntId = extCashAccntId;
    }

    public String getExecId() {
        return execId;
    }

    public void setExecId(String execId) {
        this.execId = execId;
    }

    public String getExecDate() {
        return execDate;
    }

    public void setExecDate(String execDate) {
        this.execDate = execDate;
    }

    public String getExecTime() {
        return execTime;
    }

    public void setExecTime(String execTime) {
        this.execTime = execTime;
    }

    public double getExecFee() {
        return execFee;
    }

    public void setExecFee(double execFee) {
        this.execFee = execFee;
    }

    public JsonElement getExtAccntId() {
        return extAccntId;
    }

    public void setExtAccntId(JsonElement extAccntId) {
        this.extAccntId = extAccntId;
    }

    public String getExtSecAccntId() {
        return extSecAccntId;
    }

    public void setExtSecAccntId(String extSecAccntId) {
        this.extSecAccntId = extSecAccntId;
    }

    /**
     * Holds the market as received until setExtraFields or setExtraFieldsMargin replaces it with a
     * market name.
     */
    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public String getMarketGrp() {
        return marketGrp;
    }

    public void setMarketGrp(String marketGrp) {
        this.marketGrp = marketGrp;
    }

    public double getUseMargin() {
        return useMargin;
    }

    public void setUseMargin(double useMargin) {
        this.useMargin = useMargin;
    }

    public String getInstructionId() {
        return instructionId;
    }

    public void setInstructionId(String instructionId) {
        this.instructionId = instructionId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getClOrdId() {
        return clOrdId;
    }

    public void setClOrdId(String clOrdId) {
        this.clOrdId = clOrdId;
    }

    public double getYtm() {
        return ytm;
    }

    public void setYtm(double ytm) {
        this.ytm = ytm;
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

    public Party getSelfParty() {
        return selfParty;
    }

    public void setSelfParty(Party selfParty) {
        this.selfParty = selfParty;
    }

    public Party getCounterParty() {
        return counterParty;
    }

    public void setCounterParty(Party counterParty) {
        this.counterParty = counterParty;
    }

    public String getExtOrderId() {
        return extOrderId;
    }

    public void setExtOrderId(String extOrderId) {
        this.extOrderId = extOrderId;
    }

    public JsonElement getSubAccntId() {
        return subAccntId;
    }

    public void setSubAccntId(JsonElement subAccntId) {
        this.subAccntId = subAccntId;
    }

    public String getPortfolioId() {
        return portfolioId;
    }

    public void setPortfolioId(String portfolioId) {
        this.portfolioId = portfolioId;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public SecSubType getSecSubType() {
        return secSubType;
    }

    public void setSecSubType(SecSubType secSubType) {
        this.secSubType = secSubType;
    }

    /**
     * Returns the field itself, so a caller who adds to the list changes this execution's
     * attachments.
     */
    public List<WorkflowAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<WorkflowAttachment> attachments) {
        this.attachments = attachments;
    }

    public String getPortfolioName() {
        return portfolioName;
    }

    public void setPortfolioName(String portfolioName) {
        this.portfolioName = portfolioName;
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

    public String getInvestorSecId() {
        return investorSecId;
    }

    public void setInvestorSecId(String investorSecId) {
        this.investorSecId = investorSecId;
    }

    public String getSecurityGroup() {
        return securityGroup;
    }

    public void setSecurityGroup(String securityGroup) {
        this.securityGroup = securityGroup;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSubCashAccntId() {
        return subCashAccntId;
    }

    public void setSubCashAccntId(String subCashAccntId) {
        this.subCashAccntId = subCashAccntId;
    }

    public String getSubSecAccntId() {
        return subSecAccntId;
    }

    public void setSubSecAccntId(String subSecAccntId) {
        this.subSecAccntId = subSecAccntId;
    }

    public String getBrokerId() {
        return brokerId;
    }

    public void setBrokerId(String brokerId) {
        this.brokerId = brokerId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getTradeDate() {
        return tradeDate;
    }

    public void setTradeDate(String tradeDate) {
        this.tradeDate = tradeDate;
    }

    public String getMarketIndicator() {
        return marketIndicator;
    }

    public void setMarketIndicator(String marketIndicator) {
        this.marketIndicator = marketIndicator;
    }

    public String getSecuritySubType() {
        return securitySubType;
    }

    public void setSecuritySubType(String securitySubType) {
        this.securitySubType = securitySubType;
    }

    public int getDealCount() {
        return dealCount;
    }

    public void setDealCount(int dealCount) {
        this.dealCount = dealCount;
    }

    public Party getSelfparty() {
        return selfparty;
    }

    public void setSelfparty(Party selfparty) {
        this.selfparty = selfparty;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    /**
     * May return null, and unboxing it into a double without a check throws NullPointerException.
     */
    public Double getLastAmountSum() {
        return lastAmountSum;
    }

    public void setLastAmountSum(Double lastAmountSum) {
        this.lastAmountSum = lastAmountSum;
    }

    public Integer getDealTimes() {
        return dealTimes;
    }

    public void setDealTimes(Integer dealTimes) {
        this.dealTimes = dealTimes;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getTraderId() {
        return traderId;
    }

    public void setTraderId(String traderId) {
        this.traderId = traderId;
    }

    public PositionEffect getPositionEffect() {
        return positionEffect;
    }

    public void setPositionEffect(PositionEffect positionEffect) {
        this.positionEffect = positionEffect;
    }

    public double getInterest() {
        return interest;
    }

    public void setInterest(double interest) {
        this.interest = interest;
    }

    public OrdType getOrdType() {
        return ordType;
    }

    public void setOrdType(OrdType ordType) {
        this.ordType = ordType;
    }

    /**
     * Returns the default label unless setExtraFields found an exec mode. update does not copy
     * this field.
     */
    public String getOrdCategory() {
        return ordCategory;
    }

    public void setOrdCategory(String ordCategory) {
        this.ordCategory = ordCategory;
    }
}
