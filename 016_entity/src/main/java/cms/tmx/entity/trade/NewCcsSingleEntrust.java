/*
 * Builds single-order requests from JavaFX properties that a form binds to, and submits them to
 * the trade service. Callers first fill the properties: accounts, security, market, side, price,
 * quantity, order type, match type and fund account. They then call one of three methods.
 * newOrderSingle sends an ordinary order, newApplyForThePurchase sends a subscription that also
 * carries an underlying instrument, and newTransPos sends a direct credit repayment. Each submit
 * method reads the current property values once, copies them into a fresh NewOrderSingle and
 * Instrument, and hands the request to TradeServiceApi. None of these methods writes anything back
 * to the properties.
 */
package cms.tmx.entity.trade;

import cms.tmx.core.MException;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.api.TradeServiceApi;
import cms.tmx.http.api.strategy.api.TransferServiceApi;
import cms.tmx.http.api.strategy.dto.MarketIndicator;
import cms.tmx.http.api.strategy.dto.MatchType;
import cms.tmx.http.api.strategy.dto.NewOrderSingle;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.query.TimeInForce;
import cms.tmx.javafx.MxModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The e4 injector can create this class and fills the three injected service fields. An instance
 * built with plain new keeps api and apiBase null, so any submit call on it fails with
 * NullPointerException.
 */
@Creatable
public class NewCcsSingleEntrust extends MxModel {

    /**
     * Receives every request built here; each submit method ends with exactly one newOrderSingle
     * call on it.
     */
    @Inject
    protected TradeServiceApi api;

    @Inject
    protected TransferServiceApi transApi;

    /**
     * Supplies the operator user that every request built here carries.
     */
    @Inject
    protected HttpBaseApi apiBase;

    /**
     * Used only by newApplyForThePurchase, where it is the security id of the traded instrument
     * while sec becomes the underlying.
     */
    protected StringProperty secInstrument = new SimpleStringProperty("");
    /**
     * Security id of the instrument in newOrderSingle and voucher payoff, and of the underlying in
     * a subscription.
     */
    protected StringProperty sec = new SimpleStringProperty("");
    /**
     * Passed as text to Side.get to choose the side of ordinary and subscription orders.
     */
    protected StringProperty side = new SimpleStringProperty("");
    protected StringProperty secName = new SimpleStringProperty("");
    protected StringProperty market = new SimpleStringProperty("");
    /**
     * Starts null, unlike most string fields here, which start empty; it is copied into the
     * instrument's security type unchanged.
     */
    protected StringProperty secType = new SimpleStringProperty();
    protected StringProperty secSubType = new SimpleStringProperty();
    protected StringProperty acc = new SimpleStringProperty("");
    protected StringProperty secAcc = new SimpleStringProperty("");
    /**
     * Serves several roles. It is the order price in both order paths and the stop price for
     * market orders in newOrderSingle. In voucher payoff it is the price, and in cash payoff it is
     * the repayment amount.
     */
    protected DoubleProperty price = new SimpleDoubleProperty();
    /**
     * Numeric code. newOrderSingle treats 50 and 0 as limit and 49 as market; every order path
     * also turns it into decimal text for OrdType.get.
     */
    protected IntegerProperty orderType = new SimpleIntegerProperty();
    /**
     * Starts null. newTransPos switches on it, and a switch on a null String throws
     * NullPointerException, so it must be set before that call.
     */
    protected StringProperty marketIndicate = new SimpleStringProperty();
    protected StringProperty marketIndicateShow = new SimpleStringProperty();
    /**
     * Sent as orderQty by both order paths and voucher payoff; cash payoff does not send a
     * quantity.
     */
    protected LongProperty quantity = new SimpleLongProperty();
    protected StringProperty returnCode = new SimpleStringProperty();
    /**
     * Converted through TimeInForce.getValue, but only for market orders (type 49).
     */
    protected IntegerProperty tif = new SimpleIntegerProperty();
    protected StringProperty investorId = new SimpleStringProperty("");
    protected StringProperty investorSecId = new SimpleStringProperty("");

    protected BooleanProperty insufficient = new SimpleBooleanProperty(false);

    protected StringProperty tip = new SimpleStringProperty();

    /**
     * Each order-building method reads this: both order paths take the trade platform id from it,
     * and both payoff paths take the cash account id. A null value throws NullPointerException
     * before anything is sent.
     */
    protected ObjectProperty<FundAccount> fundAccount = new SimpleObjectProperty<>();

    /**
     * Read only by voucher payoff, which takes the external security account id from here rather
     * than from secAcc.
     */
    protected ObjectProperty<SecAccount> secAccount = new SimpleObjectProperty<>();

    protected StringProperty portfolioName = new SimpleStringProperty("");
    /**
     * Sent as the instrument's security group in both order paths; the securityGroup property is
     * not what these requests carry.
     */
    protected StringProperty levelInfo = new SimpleStringProperty("");
    /**
     * Must hold one of three ref keys before newOrderSingle: continuous, centralized or
     * market-maker matching. Any other value, including the initial empty string, makes that call
     * throw.
     */
    protected StringProperty matchType = new SimpleStringProperty("");
    private StringProperty unit = new SimpleStringProperty("");

    private StringProperty tradeStatus = new SimpleStringProperty("");
    private StringProperty issueId = new SimpleStringProperty("");
    private StringProperty securityGroup = new SimpleStringProperty("");
    private StringProperty effectivePrice = new SimpleStringProperty("");

    private StringProperty qtyRange = new SimpleStringProperty("");
    private DoubleProperty outstandingShare = new SimpleDoubleProperty(0);
    private StringProperty startEndDate = new SimpleStringProperty("");
    /**
     * Sent as max price levels, and only for market orders in newOrderSingle.
     */
    private IntegerProperty maxLevels = new SimpleIntegerProperty();

    protected LongProperty canBuy = new SimpleLongProperty();
    protected LongProperty canSell = new SimpleLongProperty();
    protected LongProperty canReturnCount = new SimpleLongProperty();
    protected DoubleProperty canReturnMoney = new SimpleDoubleProperty();

    /**
     * Plain strings rather than properties, so bindings cannot observe them. Both order paths copy
     * them into the instrument and the underlying, while the payoff paths use fixed values
     * instead.
     */
    private String applId = "";
    private String marketGroup = "";

    private int plateLevels;

    protected String transferSecAccountId = "";
    /**
     * Separate from marketGroup; only marketGroup is copied into instruments by the submit
     * methods.
     */
    protected String marketGrp = "";
    protected String brokerId = "";
    private StringProperty algoName = new SimpleStringProperty("");

    /**
     * Operation keys compared against marketIndicate. newTransPos acts only on VOUCHER_PAYOFF and
     * CASH_PAYOFF; every other key makes it return without sending anything.
     */
    public static final String MARGIN_PLEDGE_BUY_STR = "PLEDGE_BUY";
    public static final String MARGIN_PLEDGE_SELL_STR = "PLEDGE_SELL";
    public static final String MARGIN_CASH_BUY_STR = "CASH_BUY";
    public static final String MARGIN_POS_SELL_STR = "POS_SELL";
    public static final String MARGIN_CASH_SELL_PAYOFF_STR = "CASH_SELL_PAYOFF";
    public static final String MARGIN_POS_BUY_PAYOFF_STR = "POS_BUY_PAYOFF";
    /** 直接还券 */
    public static final String MARGIN_VOUCHER_PAYOFF_STR = "VOUCHER_PAYOFF";
    /** 直接还款 */
    public static final String MARGIN_CASH_PAYOFF_STR = "CASH_PAYOFF";
    public static final String MARGIN_PLEDGE_IN_STR = "PLEDGE_IN";
    public static final String MARGIN_PLEDGE_OUT_STR = "PLEDGE_OUT";

    /**
     * The match type is checked after the instrument is built but before anything is sent. An
     * unsupported type therefore throws MException with code 1 and nothing reaches api.
     */
    public void newOrderSingle() throws MException {
        NewOrderSingle req = new NewOrderSingle();
        req.setOpUser(apiBase.getHttpOpUser());
        req.setExtCashAccntId(getAcc());
        req.setExtSecAccntId(getSecAcc());
        req.setInvestorId(getInvestorId());
        req.setInvestorSecId(getInvestorSecId());

        // This is the only path that sets the security sub type on the instrument.
        Instrument inst = new Instrument();
        inst.setSecurityId(getSec());
        inst.setMarket(getMarket());
        inst.setMarketIndicator(getMarketIndicate());
        inst.setSymbol(getSecName());
        inst.setSecurityType(getSecType());
        inst.setApplId(getApplId());
        inst.setMarketGroup(getMarketGroup());
        inst.setSecurityGroup(getLevelInfo());
        inst.setSecuritySubType(getSecSubType());

        // Each comparison calls equals on the enum's ref key rather than on the property value. A
        // null matchType therefore fails all three tests and throws MException, not
        // NullPointerException.
        if (!MatchType.CONTINUOUS_MATCHING.getRefKey().equals(getMatchType()) &&
                !MatchType.CENTRALIZED_MATCHING.getRefKey().equals(getMatchType()) &&
                !MatchType.MARKET_MAKER_MATCHING.getRefKey().equals(getMatchType())) {
            throw new MException(1, "不支持的转让类型");
        }
        // Converted to the enum only after the check, so getMatchTypeByRefKey only ever sees one
        // of the three accepted keys.
        req.setMatchType(MatchType.getMatchTypeByRefKey(getMatchType()));
        req.setInstrument(inst);
        req.setOrderQty(getQuantity());
        // The price is set for every order type, so a market order carries it as its price as well
        // as its stop price.
        req.setPrice(getPrice());
        // Example: orderType 50 or 0 takes the limit branch. 49 takes the market branch, which
        // adds max price levels from maxLevels, time in force from tif, and the price as stop
        // price. Any other code adds none of these fields.
        if (50 == getOrderType() || getOrderType() == 0) {
            req.setPrice(getPrice());
            req.setOrdType(OrdType.ORD_TYPE_LIMIT);
        } else if (49 == getOrderType()) {
            req.setOrdType(OrdType.ORD_TYPE_MARKET);
            req.setMaxPriceLevels(getMaxLevels());
            req.setTif(TimeInForce.getValue(getTif()));
            req.setStopPx(getPrice());
        }
        req.setSide(Side.get(getSide()));
        // The request ends up with the ord type that OrdType.get returns for the decimal text of
        // orderType, for example "49". This replaces the value the branch above set.
        req.setOrdType(OrdType.get(String.valueOf(getOrderType())));
        // Throws NullPointerException when no fund account is selected, so the request is never
        // sent.
        req.setTradePlatformId(getFundAccount().getCounterId());
        api.newOrderSingle(req);
    }

    /**
     * 申购
     * 
     * @throws MException
     */
    public void newApplyForThePurchase() throws MException {
        // Builds two instruments from the same market fields: the traded one keyed by
        // secInstrument and the underlying keyed by sec. There is no match type check and no limit
        // or market specific field on this path.
        NewOrderSingle req = new NewOrderSingle();
        req.setOpUser(apiBase.getHttpOpUser());
        req.setExtCashAccntId(getAcc());
        req.setExtSecAccntId(getSecAcc());
        req.setInvestorId(getInvestorId());
        req.setInvestorSecId(getInvestorSecId());

        Instrument inst = new Instrument();
        inst.setSecurityId(getSecInstrument());
        inst.setMarket(getMarket());
        inst.setMarketIndicator(getMarketIndicate());
        inst.setSymbol(getSecName());
        inst.setSecurityType(getSecType());
        inst.setApplId(getApplId());
        inst.setMarketGroup(getMarketGroup());
        inst.setSecurityGroup(getLevelInfo());

        // 申购时需要多传一个标的证券的信息
        Instrument underlying = new Instrument();
        // Neither instrument on this path gets a security sub type.
        underlying.setSecurityId(getSec());
        underlying.setMarket(getMarket());
        underlying.setMarketIndicator(getMarketIndicate());
        underlying.setSymbol(getSecName());
        underlying.setSecurityType(getSecType());
        underlying.setApplId(getApplId());
        underlying.setMarketGroup(getMarketGroup());
        underlying.setSecurityGroup(getLevelInfo());

        req.setInstrument(inst);
        req.setUnderlying(underlying);

        req.setOrderQty(getQuantity());
        req.setPrice(getPrice());
        req.setSide(Side.get(getSide()));
        // The order type goes straight through OrdType.get, with no limit or market branching.
        req.setOrdType(OrdType.get(String.valueOf(getOrderType())));
        req.setTradePlatformId(getFundAccount().getCounterId());
        api.newOrderSingle(req);
    }

    /**
     * 转仓
     * 
     * @throws MException
     */
    public void newTransPos() throws MException {
        // Dispatches on marketIndicate. Values other than the two payoff keys fall to default and
        // send nothing, and no error is raised.
        switch (getMarketIndicate()) {
        case MARGIN_VOUCHER_PAYOFF_STR:
            MarginVoucherPayOff();
            break;
        case MARGIN_CASH_PAYOFF_STR:
            MarginCashPayOff();
            break;
        default:
            break;
        }
    }

    /**
     * 信用直接还券
     * 
     * @throws MException
     */
    private void MarginVoucherPayOff() throws MException {
        // The market indicator, application id and market group are fixed here instead of coming
        // from the properties. The request therefore carries the same values whatever the form
        // selected.
        Instrument inst = new Instrument();
        inst.setSecurityId(getSec());
        inst.setMarket(getMarket());
        inst.setMarketIndicator(MarketIndicator.KCREDIT_VOUCHER_PAYOFF.getValue());
        inst.setSymbol(getSecName());
        inst.setSecurityType(getSecType());
        inst.setApplId("750");
        inst.setMarketGroup("CCS");

        NewOrderSingle req = new NewOrderSingle();
        req.setOpUser(apiBase.getHttpOpUser());
        req.setInstrument(inst);
        req.setOrderQty(getQuantity());
        req.setPrice(getPrice());
        // Accounts come from the selected fund and security account objects rather than from acc
        // and secAcc, so both objects must be set.
        req.setExtCashAccntId(getFundAccount().getNewCashAccntId());
        req.setExtSecAccntId(getSecAccount().getExtSecAccntId());
        api.newOrderSingle(req);
    }

    /**
     * 信用直接还款
     * 
     * @throws MException
     */
    private void MarginCashPayOff() throws MException {
        // The cash repayment carries no security: its instrument holds only the indicator,
        // application id and market group.
        NewOrderSingle req = new NewOrderSingle();
        req.setOpUser(apiBase.getHttpOpUser());
        Instrument inst = new Instrument();
        inst.setMarketIndicator(MarketIndicator.KCREDIT_CASH_PAYOFF.getValue());
        inst.setApplId("750");
        inst.setMarketGroup("CCS");
        req.setInstrument(inst);
        // The price property holds the amount to repay. For example, price 1000.0 is sent as
        // orderAmount 1000.0, with no quantity or price field.
        req.setOrderAmount(getPrice());
        req.setExtCashAccntId(getFundAccount().getNewCashAccntId());
        req.setTradePlatformId(getFundAccount().getCounterId());
        api.newOrderSingle(req);
    }

    public final StringProperty secProperty() {
        return this.sec;
    }

    public final String getSec() {
        return this.secProperty().get();
    }

    public final void setSec(final String sec) {
        this.secProperty().set(sec);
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

    public final StringProperty marketProperty() {
        return this.market;
    }

    public final String getMarket() {
        return this.marketProperty().get();
    }

    public final void setMarket(final String market) {
        this.marketProperty().set(market);
    }

    public final StringProperty secTypeProperty() {
        return this.secType;
    }

    public final String getSecType() {
        return this.secTypeProperty().get();
    }

    public final void setSecType(final String secType) {
        this.secTypeProperty().set(secType);
    }

    public final StringProperty accProperty() {
        return this.acc;
    }

    public final String getAcc() {
        return this.accProperty().get();
    }

    public final void setAcc(final String acc) {
        this.accProperty().set(acc);
    }

    public final StringProperty secAccProperty() {
        return this.secAcc;
    }

    public final String getSecAcc() {
        return this.secAccProperty().get();
    }

    public final void setSecAcc(final String secAcc) {
        this.secAccProperty().set(secAcc);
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

    public final IntegerProperty orderTypeProperty() {
        return this.orderType;
    }

    public final int getOrderType() {
        return this.orderTypeProperty().get();
    }

    public final void setOrderType(final int orderType) {
        this.orderTypeProperty().set(orderType);
    }

    public final LongProperty quantityProperty() {
        return this.quantity;
    }

    public final long getQuantity() {
        return this.quantityProperty().get();
    }

    public final void setQuantity(final long quantity) {
        this.quantityProperty().set(quantity);
    }

    public final StringProperty returnCodeProperty() {
        return this.returnCode;
    }

    public final String getReturnCode() {
        return this.returnCodeProperty().get();
    }

    public final void setReturnCode(final String returnCode) {
        this.returnCodeProperty().set(returnCode);
    }

    public final IntegerProperty tifProperty() {
        return this.tif;
    }

    public final int getTif() {
        return this.tifProperty().get();
    }

    public final void setTif(final int tif) {
        this.tifProperty().set(tif);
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

    public final StringProperty investorSecIdProperty() {
        return this.investorSecId;
    }

    public final String getInvestorSecId() {
        return this.investorSecIdProperty().get();
    }

    public final void setInvestorSecId(final String investorSecId) {
        this.investorSecIdProperty().set(investorSecId);
    }

    public final BooleanProperty insufficientProperty() {
        return this.insufficient;
    }

    public final boolean isInsufficient() {
        return this.insufficientProperty().get();
    }

    public final void setInsufficient(final boolean insufficient) {
        this.insufficientProperty().set(insufficient);
    }

    public final StringProperty tipProperty() {
        return this.tip;
    }

    public final String getTip() {
        return this.tipProperty().get();
    }

    public final void setTip(final String tip) {
        this.tipProperty().set(tip);
    }

    public final ObjectProperty<FundAccount> fundAccountProperty() {
        return this.fundAccount;
    }

    public final FundAccount getFundAccount() {
        return this.fundAccountProperty().get();
    }

    public final void setFundAccount(final FundAccount fundAccount) {
        this.fundAccountProperty().set(fundAccount);
    }

    public final ObjectProperty<SecAccount> secAccountProperty() {
        return this.secAccount;
    }

    public final SecAccount getSecAccount() {
        return this.secAccountProperty().get();
    }

    public final void setSecAccount(final SecAccount secAccount) {
        this.secAccountProperty().set(secAccount);
    }

    public final StringProperty portfolioNameProperty() {
        return this.portfolioName;
    }

    public final String getPortfolioName() {
        return this.portfolioNameProperty().get();
    }

    public final void setPortfolioName(final String portfolioName) {
        this.portfolioNameProperty().set(portfolioName);
    }

    public final LongProperty canBuyProperty() {
        return this.canBuy;
    }

    public final long getCanBuy() {
        return this.canBuyProperty().get();
    }

    public final void setCanBuy(final long canBuy) {
        this.canBuyProperty().set(canBuy);
    }

    public final LongProperty canSellProperty() {
        return this.canSell;
    }

    public final long getCanSell() {
        return this.canSellProperty().get();
    }

    public final void setCanSell(final long canSell) {
        this.canSellProperty().set(canSell);
    }

    public String getMarketGrp() {
        return marketGrp;
    }

    public void setMarketGrp(String marketGrp) {
        this.marketGrp = marketGrp;
    }

    public final IntegerProperty maxLevelsProperty() {
        return this.maxLevels;
    }

    public final int getMaxLevels() {
        return this.maxLevelsProperty().get();
    }

    public final void setMaxLevels(final int maxLevels) {
        this.maxLevelsProperty().set(maxLevels);
    }

    public final StringProperty unitProperty() {
        return this.unit;
    }

    public final String getUnit() {
        return this.unitProperty().get();
    }

    public final void setUnit(final String unit) {
        this.unitProperty().set(unit);
    }

    /**
     * Besides choosing the newTransPos branch, this value goes into the instrument's market
     * indicator in both order paths.
     */
    public final StringProperty marketIndicateProperty() {
        return this.marketIndicate;
    }

    public final String getMarketIndicate() {
        return this.marketIndicateProperty().get();
    }

    public final void setMarketIndicate(final String marketIndicate) {
        this.marketIndicateProperty().set(marketIndicate);
    }

    public final StringProperty marketIndicateShowProperty() {
        return this.marketIndicateShow;
    }

    public final String getMarketIndicateShow() {
        return this.marketIndicateShowProperty().get();
    }

    public final void setMarketIndicateShow(final String marketIndicateShow) {
        this.marketIndicateShowProperty().set(marketIndicateShow);
    }

    public final LongProperty canReturnCountProperty() {
        return this.canReturnCount;
    }

    public final long getCanReturnCount() {
        return this.canReturnCountProperty().get();
    }

    public final void setCanReturnCount(final long canReturnCount) {
        this.canReturnCountProperty().set(canReturnCount);
    }

    public final DoubleProperty canReturnMoneyProperty() {
        return this.canReturnMoney;
    }

    public final double getCanReturnMoney() {
        return this.canReturnMoneyProperty().get();
    }

    public final void setCanReturnMoney(final double canReturnMoney) {
        this.canReturnMoneyProperty().set(canReturnMoney);
    }

    /**
     * Defaults to an empty string. Both order paths copy it as is, so a caller that never sets it
     * sends an empty application id.
     */
    public String getApplId() {
        return applId;
    }

    public String getMarketGroup() {
        return marketGroup;
    }

    public void setApplId(String applId) {
        this.applId = applId;
    }

    public void setMarketGroup(String marketGroup) {
        this.marketGroup = marketGroup;
    }

    /**
     * Not final, unlike most accessors here. A subclass can override getSide and change what
     * Side.get receives in both order paths.
     */
    public StringProperty sideProperty() {
        return this.side;
    }

    public String getSide() {
        return this.sideProperty().get();
    }

    public void setSide(String side) {
        this.sideProperty().set(side);
    }

    public final StringProperty levelInfoProperty() {
        return this.levelInfo;
    }

    public final String getLevelInfo() {
        return this.levelInfoProperty().get();
    }

    public final void setLevelInfo(final String levelInfo) {
        this.levelInfoProperty().set(levelInfo);
    }

    public final StringProperty matchTypeProperty() {
        return this.matchType;
    }

    public final String getMatchType() {
        return this.matchTypeProperty().get();
    }

    public final void setMatchType(final String matchType) {
        this.matchTypeProperty().set(matchType);
    }

    public final StringProperty secSubTypeProperty() {
        return this.secSubType;
    }

    public final String getSecSubType() {
        return this.secSubTypeProperty().get();
    }

    public final void setSecSubType(final String secSubType) {
        this.secSubTypeProperty().set(secSubType);
    }

    public final StringProperty secInstrumentProperty() {
        return this.secInstrument;
    }

    public final String getSecInstrument() {
        return this.secInstrumentProperty().get();
    }

    public final void setSecInstrument(final String secInstrument) {
        this.secInstrumentProperty().set(secInstrument);
    }

    public final StringProperty tradeStatusProperty() {
        return this.tradeStatus;
    }

    public final String getTradeStatus() {
        return this.tradeStatusProperty().get();
    }

    public final void setTradeStatus(final String tradeStatus) {
        this.tradeStatusProperty().set(tradeStatus);
    }

    public final StringProperty issueIdProperty() {
        return this.issueId;
    }

    public final String getIssueId() {
        return this.issueIdProperty().get();
    }

    public final void setIssueId(final String issueId) {
        this.issueIdProperty().set(issueId);
    }

    public final StringProperty securityGroupProperty() {
        return this.securityGroup;
    }

    public final String getSecurityGroup() {
        return this.securityGroupProperty().get();
    }

    public final void setSecurityGroup(final String securityGroup) {
        this.securityGroupProperty().set(securityGroup);
    }

    public final StringProperty effectivePriceProperty() {
        return this.effectivePrice;
    }

    public final String getEffectivePrice() {
        return this.effectivePriceProperty().get();
    }

    public final void setEffectivePrice(final String effectivePrice) {
        this.effectivePriceProperty().set(effectivePrice);
    }

    public final StringProperty qtyRangeProperty() {
        return this.qtyRange;
    }

    public final String getQtyRange() {
        return this.qtyRangeProperty().get();
    }

    public final void setQtyRange(final String qtyRange) {
        this.qtyRangeProperty().set(qtyRange);
    }

    public final DoubleProperty outstandingShareProperty() {
        return this.outstandingShare;
    }

    public final double getOutstandingShare() {
        return this.outstandingShareProperty().get();
    }

    public final void setOutstandingShare(final double outstandingShare) {
        this.outstandingShareProperty().set(outstandingShare);
    }

    public final StringProperty startEndDateProperty() {
        return this.startEndDate;
    }

    public final String getStartEndDate() {
        return this.startEndDateProperty().get();
    }

    public final void setStartEndDate(final String startEndDate) {
        this.startEndDateProperty().set(startEndDate);
    }

    /**
     * A plain int rather than a property; the max price levels sent on market orders come from
     * maxLevels, not from this field.
     */
    public int getPlateLevels() {
        return plateLevels;
    }

    public void setPlateLevels(int plateLevels) {
        this.plateLevels = plateLevels;
    }

    public String getTransferSecAccountId() {
        return transferSecAccountId;
    }

    public void setTransferSecAccountId(String transferSecAccountId) {
        this.transferSecAccountId = transferSecAccountId;
    }

    public String getBrokerId() {
        return brokerId;
    }

    public void setBrokerId(String brokerId) {
        this.brokerId = brokerId;
    }

    public final StringProperty algoNameProperty() {
        return this.algoName;
    }

    public final String getAlgoName() {
        return this.algoNameProperty().get();
    }

    public final void setAlgoName(final String algoName) {
        this.algoNameProperty().set(algoName);
    }
}
