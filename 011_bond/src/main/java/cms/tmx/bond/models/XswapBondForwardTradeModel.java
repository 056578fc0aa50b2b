/*
 * Backs a single bond forward order ticket. JavaFX properties hold the security, side, price,
 * count, expiry time and the chosen position-effect and price-type nodes, and submit turns them
 * into a NewOrdersSingle sent through the trade service. init must run first: it creates the
 * market item, fills both option nodes, and adds a listener so that each later change of price
 * type resets the price from getHandicapPrice. Callers must set refItem before submit or
 * getEntrustList; both use the first CFETS fund account and that account's first securities
 * account. isSame and updateHandicapInfo compare or copy the first five order-book rows.
 */
package cms.tmx.bond.models;

import cms.tmx.core.MConfService;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.entity.CfetsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.data.StdBondForward;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.api.TradeServiceApi;
import cms.tmx.http.api.strategy.dto.NewOrdersSingle;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.manage.models.TraderModel;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.utils.FundAccName;
import cms.tmx.trade.entrust.CcsEntrustFactory;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.utils.MarketUtils;

import cmx.tmx.data.IMarketDataMng;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Created by dependency injection; the injected services are only usable once init has run.
 */
@Creatable
public class XswapBondForwardTradeModel {

    private static final Logger logger = LogManager.getLogger(XswapBondForwardTradeModel.class);

    private StringProperty security = new SimpleStringProperty("");// 代码
    private StringProperty name = new SimpleStringProperty(""); // 简称
    /**
     * Holds only the time part of the expiry; submit puts today's date in yyyyMMdd form and a
     * hyphen in front of it.
     */
    private StringProperty time = new SimpleStringProperty(""); // 委托过期时间
    public BooleanProperty buy = new SimpleBooleanProperty(true); // 买卖
    private DoubleProperty price = new SimpleDoubleProperty(); // 价格
    private IntegerProperty count = new SimpleIntegerProperty(); // 交易量
    /**
     * The raw value of the selected node picks the position effect in submit. init fills it with
     * children 70, 79 and 67 and selects raw 70.
     */
    private ObjectProperty<MxNode> ocFlag = new SimpleObjectProperty<>(); // 开平仓
    /**
     * The raw value of the selected node is sent as the order type. init selects raw 50, and every
     * later change reprices the ticket through onPriceStgChange.
     */
    private ObjectProperty<MxNode> orderType = new SimpleObjectProperty<>(); // 价格类型
    private ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<>(); // 价格规则
    private ObjectProperty<MxNode> countStg = new SimpleObjectProperty<>(); // 数量规则

    private SimpleStringProperty ocFlagString = new SimpleStringProperty("");// 开平仓
    private SimpleStringProperty orderTypeString = new SimpleStringProperty("");// 价格类型

    /**
     * Supplies code, market and name for both submit and getEntrustList. It stays null until a
     * caller assigns it.
     */
    public StdBondForward refItem = null;
    /**
     * Read by getHandicapPrice and by the two reference checks.
     */
    private MarketItem mktItem;

    @Inject
    private IMarketDataMng mktMng;
    @Inject
    private TradeServiceApi api;
    @Inject
    private MConfService cs;
    @Inject
    private MEventService es;
    @Inject
    private HttpBaseApi baseApi;
    @Inject
    private CcsAccountMap accntMng;

    /**
     * Refilled from accntMng on every submit and getEntrustList call; only element 0 is ever used
     * to place an order.
     */
    private ObservableList<CfetsFundAccount> accList = FxUtils.newList();
    @Inject
    private ISecAccountService secAccService;
    @Inject
    private FundAccName fundName;
    @Inject
    protected CcsEntrustFactory ef;

    @PostConstruct
    public void init() throws MException {
        // Created once here, so the order-book prices are read from the same item for the model's
        // whole life.
        mktItem = mktMng.createItem(5);
        // Builds the position-effect node with its three children and makes it the current
        // selection.
        MxNode node = MxNodeFactory.createNew("position_effect", "70");
        ocFlag(node);// 开平仓
        setOcFlag(node);

        node = MxNodeFactory.createNew("price_type", "50");
        initPriceType(node);// 价格类型
        setOrderType(node);
        // The listener is added after the first setOrderType, so the initial selection does not
        // trigger a reprice.
        orderType.addListener(ob -> onPriceStgChange());
    }

    /**
     * Builds and sends one order. It throws MException when no CFETS account is available, before
     * anything is sent.
     */
    public void submit() throws MException {
        NewOrdersSingle order = new NewOrdersSingle();
        order.setOpUser(baseApi.getHttpOpUser());

        Instrument security = new Instrument();
        // With no refItem, the instrument is sent with none of its fields set. The security type,
        // indicator and subtype are fixed values for this swap product.
        if (refItem != null) {
            security.setSecurityId(refItem.getCode());
            security.setMarket(refItem.getMarket());
            security.setSymbol(refItem.getName());
            security.setMarketGroup(MarketUtils.getMarketGroup(refItem.getMarket()));
            security.setSecurityType("FORWARD");
            security.setMarketIndicator("SBFWD");
            security.setSecuritySubType("XcfeXSwap");
        }
        order.setInstrument(security);
        // Needs a selected order-type node, which init guarantees.
        order.setOrdType(getOrderType().getRaw());

        accList.setAll(accntMng.getCfetsAccountMap().values());
        if (accList.isEmpty()) {
            throw new MException(999, "资金账号查询失败");
        }
        // 拿第一个证券账户用于下单
        Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getAllSecAccountMap();
        List<SecAccount> list = mapAccount.get(accList.get(0));
        // The first fund account must map to a list with at least one securities account; its
        // external ID goes on the order.
        order.setExtSecAccntId(list.get(0).getExtSecAccntId());
        order.setExtCashAccntId(accList.get(0).getNewCashAccntId());

        order.setSide(isBuy() ? Side.SIDE_BID.getValue() : Side.SIDE_OFFER.getValue());
        order.setPrice(getPrice());
        // count is in units of 10,000,000 face value, e.g. count 3 sends 30,000,000. The product
        // is taken as a long, so a count above 214 does not overflow.
        order.setOrderQty(getCount() * 10000000L);
        order.setCfetsUserId(TraderModel.traderId);
        // Raw 70 maps to FIFO, 79 to open and 67 to close. Any other raw leaves the position
        // effect unset on the order.
        switch (getOcFlag().getRaw()) {
            case "70":
                order.setPositionEffect("PE_FIFO");
                break;
            case "79":
                order.setPositionEffect("PE_OPEN");
                break;
            case "67":
                order.setPositionEffect("PE_CLOSE");
                break;
            default:
                break;
        }
        // The expiry combines the date the order is placed with the stored time text, exactly as
        // typed.
        String time = new SimpleDateFormat("yyyyMMdd-").format(new Date()) + getTime();
        order.setExpireTime(time);
        api.newOrdersSingle(order);
    }

    /**
     * Returns true only when the first five rows have exactly equal prices. The first mismatch is
     * logged and stops the scan, and both lists need at least five entries.
     */
    public boolean isSame(List<HandicapInfo> listHandicap, List<HandicapInfo> listInfo) {
        for (int i = 0; i < 5; i++) {
            if (listHandicap.get(i).getPrice() != listInfo.get(i).getPrice()) {
                logger.error(
                        new StringBuilder("old: ").append(listHandicap.get(i).getPrice()).append("new: ").append(listInfo.get(i).getPrice()).toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a one-element entrust list from the ticket, using the same first-account choice as
     * submit. refItem must be set, because its market, code and name are read without a null
     * check.
     */
    public List<CcsSingleEntrust> getEntrustList() throws MException {
        List<CcsSingleEntrust> enList = new LinkedList<>();

        // 获取持仓账户
        accList.setAll(accntMng.getCfetsAccountMap().values());
        if (accList.isEmpty()) {
            throw new MException(999, "资金账号查询为空");
        }
        // The entrust is keyed by the first account's external account ID and cash account ID.
        CcsSingleEntrust en = ef.createCcsSingle(accList.get(0).getExtAccntId(), accList.get(0).getNewCashAccntId());

        en.setInvestorId(accList.get(0).toString());

        Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getAllSecAccountMap();
        List<SecAccount> list = mapAccount.get(accList.get(0));
        en.setInvestorSecId(list.get(0).getInverstorSecId());

        // A buy maps to 49 and a sell to 50.
        en.setSide(buy.get() ? 49 : 50);
        // Quantity uses the same 10,000,000 face-value scaling as submit.
        en.setQuantity(getCount() * 10000000L);
        en.setMarket(refItem.getMarket());
        en.setSecType("FORWARD");
        en.setPrice(getPrice());
        en.setOrderType(50);

        // Divides by 100 whatever amount the entrust reports once quantity and price are set. For
        // example, 1,234,500 becomes 12,345.
        double value = en.getAmt() / 100.0;
        en.setAmt(value);

        en.setSec(refItem.getCode());
        en.setSecName(refItem.getName());
        en.setAppID("010");
        enList.add(en);
        return enList;
    }

    /**
     * Refreshes five order-book rows in place, so listHandicap must hold at least five rows. Rows
     * with no matching incoming entry are cleared. For example, three incoming rows update rows 0
     * to 2 and clear rows 3 and 4.
     */
    public void updateHandicapInfo(List<HandicapInfo> listHandicap, List<HandicapInfo> listInfo) {
        for (int i = 0; i < 5; i++) {
            if (listInfo.size() <= i) {
                listHandicap.get(i).clear();
            } else {
                listHandicap.get(i).update(listInfo.get(i));
            }
        }
    }

    public final StringProperty securityProperty() {
        return this.security;
    }

    public final String getSecurity() {
        return this.securityProperty().get();
    }

    public final void setSecurity(final String security) {
        this.securityProperty().set(security);
    }

    public final StringProperty nameProperty() {
        return this.name;
    }

    public final String getName() {
        return this.nameProperty().get();
    }

    public final void setName(final String name) {
        this.nameProperty().set(name);
    }

    public final BooleanProperty buyProperty() {
        return this.buy;
    }

    public final boolean isBuy() {
        return this.buyProperty().get();
    }

    public final void setBuy(final boolean buy) {
        this.buyProperty().set(buy);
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

    public final StringProperty timeProperty() {
        return this.time;
    }

    public final String getTime() {
        return this.timeProperty().get();
    }

    public final void setTime(final String time) {
        this.timeProperty().set(time);
    }

    public final ObjectProperty<MxNode> ocFlagProperty() {
        return this.ocFlag;
    }

    public final MxNode getOcFlag() {
        return this.ocFlagProperty().get();
    }

    public final void setOcFlag(final MxNode ocFlag) {
        this.ocFlagProperty().set(ocFlag);
    }

    public final ObjectProperty<MxNode> orderTypeProperty() {
        return this.orderType;
    }

    public final MxNode getOrderType() {
        return this.orderTypeProperty().get();
    }

    public final void setOrderType(final MxNode orderType) {
        this.orderTypeProperty().set(orderType);
    }


    /**
     * Strips every existing child whose raw is not 50, then adds children 50 and 98.
     */
    private void initPriceType(MxNode node) {

        removeOthers(node, "50");
        node.addNode("50");
        node.addNode("98");
    }

    /**
     * Removes, through the iterator, each child node whose raw value differs from raw, so the list
     * can change while it is being walked.
     */
    public void removeOthers(MxNode rowNode, String raw) {
        Iterator<MxNode> it = rowNode.getNodes().iterator();
        while (it.hasNext()) {
            MxNode node = it.next();
            if (!node.getRaw().equals(raw)) {
                it.remove();
            }
        }
    }

    /**
     * Adds the three position-effect choices that submit's switch maps: 70, 79 and 67.
     */
    private void ocFlag(MxNode node) {
        node.addNode("70");
        node.addNode("79");
        node.addNode("67");
    }

    /**
     * Runs on each order-type change and overwrites any price the user typed.
     */
    private void onPriceStgChange() {
        setPrice(getHandicapPrice());
    }

    /***
     * 获取盘口上最优价格
     * 
     * @return 最优价格
     */
    public double getHandicapPrice() {
        // Only an order type with raw "0" gets a book price. Every other type returns 0, which
        // onPriceStgChange then writes into the price.
        if (!isBidAskPrice()) {
            return 0;
        }
        // raw is the depth to start from. A positive value walks bid levels raw down to 1 until
        // one is positive, and a negative value walks ask levels the same way. Because it is 0
        // here, neither loop runs.
        int raw = 0;
        double price = 0;

        if (raw > 0) {
            while (price <= 0 && raw > 0 && raw <= 5) {
                price = mktItem.getBuyPrice(raw - 1);
                --raw;
            }
        }
        if (raw < 0) {
            raw = Math.abs(raw);
            while (price <= 0 && raw > 0 && raw <= 5) {
                price = mktItem.getSellPrice(raw - 1);
                --raw;
            }
        }
        // If no book level gave a positive price, the last price is used, or the close price when
        // the last price is 0.
        if (price <= 0) {
            price = mktItem.getNowPrice() == 0 ? mktItem.getClosePrice() : mktItem.getNowPrice();
        }
        return price;
    }

    public boolean isBidAskPrice() {
        return getOrderType().is("0");
    }

    /**
     * True when the market item's reference item exists and has type FUT.
     */
    public boolean isValidRef() {
        if (mktItem.getRefItem() == null) {
            return false;
        }
        if (!mktItem.getRefItem().getType().equals("FUT")) {
            return false;
        }
        return true;
    }

    /**
     * Like isValidRef, but it also requires a CtpRefItem and returns it cast. Otherwise it returns
     * null.
     */
    public CtpRefItem getValidRef() {
        RefItem item = mktItem.getRefItem();
        if (item != null && item instanceof CtpRefItem && item.getType().equals("FUT")) {
            return CtpRefItem.class.cast(item);
        }
        return null;
    }

    public ObjectProperty<MxNode> countStgProperty() {
        return this.countStg;
    }

    public MxNode getCountStg() {
        return this.countStgProperty().get();
    }

    public void setCountStg(final MxNode countStg) {
        this.countStgProperty().set(countStg);
    }

    public final IntegerProperty countProperty() {
        return this.count;
    }

    public final int getCount() {
        return this.countProperty().get();
    }

    public final void setCount(final int count) {
        this.countProperty().set(count);
    }

    public final SimpleStringProperty ocFlagStringProperty() {
        return this.ocFlagString;
    }

    public final String getOcFlagString() {
        return this.ocFlagStringProperty().get();
    }

    public final void setOcFlagString(final String ocFlagString) {
        this.ocFlagStringProperty().set(ocFlagString);
    }

    public final SimpleStringProperty orderTypeStringProperty() {
        return this.orderTypeString;
    }

    public final String getOrderTypeString() {
        return this.orderTypeStringProperty().get();
    }

    public final void setOrderTypeString(final String orderTypeString) {
        this.orderTypeStringProperty().set(orderTypeString);
    }
}
