/*
 * Holds the state behind an unfinished-order view of margin orders and turns user actions into
 * cancel and cancel-replace requests sent through XtOrderCancelServiceApi. On start it builds the
 * price type choices and subscribes to settings refreshes. After setType has named the panel and
 * menu, each refresh re-reads whether a prompt is shown before cancelling. For cancel-and-replace,
 * queryMarketItem requests ten depth levels per side for the orders' instruments. getNewPrice then
 * picks a reference price by price type, applies the user's float in 元 or %, clamps it to the up
 * and down limit prices and rounds it by side.
 */
package cms.tmx.query.margin.models.xt;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.data.utils.Gears;
import cms.tmx.define.MxDict;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.entity.web.settings.CcsTradeSettings;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.dto.ObSingleOrderMargin;
import cms.tmx.http.api.strategy.dto.OrderCancelReplaceRequest;
import cms.tmx.http.api.strategy.dto.OrderCancelRequest;
import cms.tmx.http.query.marginxt.api.XtOrderCancelServiceApi;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.MarginAccountMap;
import cms.tmx.web.service.IUserSettingsService;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 未完成委托model
 */
@Creatable
public class MarginUnfinishedOrderModel extends MarginOrderModel {

    /** 价格类型 */
    private ObjectProperty<MxNode> priceType = new SimpleObjectProperty();

    /** 浮动大小 */
    private StringProperty priceFloat = new SimpleStringProperty("0");

    /** 浮动单位 */
    private StringProperty floatUnit = new SimpleStringProperty();

    /** 撤单提示 */
    private boolean popBeforeCancel = true;

    /** 价格类型节点 */
    private MxNode nodeHandicap;

    @Inject
    private MEventService es;

    @Inject
    private IRefDataMng refMng;

    @Inject
    private IMarketDataMng marketMng;

    @Inject
    private HttpBaseApi httpBase;

    @Inject
    private MarginAccountMap marginAccMap;

    @Inject
    private IUserSettingsService usMng;

    /**
     * Null until setType is called; doSet does nothing while either this or menuId is null.
     */
    private String funcPanelType;

    private String menuId;

    private static final Logger logger = LogManager.getLogger(MarginUnfinishedOrderModel.class);

    @Inject
    private XtOrderCancelServiceApi orderApi;

    /**
     * Kept in a field so close can unsubscribe the very same handler instance that init
     * subscribed.
     */
    private MEventHandler settingsHandler = event -> doSet();

    @Override
    @PostConstruct
    public void init() {
        // Set before super.init(), so any use of the flag during the parent's initialisation
        // already sees true.
        isUnfinishedOrder = true;
        super.init();
        // The handicap node is built fresh, filled with the price type choices and made the
        // default selection, so priceType holds a node once init has run.
        nodeHandicap = MxNodeFactory.createNew("handicap", "0");
        initPriceType(nodeHandicap);
        setPriceType(nodeHandicap);
        // Subscribing last means no refresh event can reach doSet before the rest of init has run.
        es.subscribe(MxDict.SETTINGS_REFRESH, settingsHandler);
    }

    @PreDestroy
    private void close() {
        es.unSubscribe(MxDict.SETTINGS_REFRESH, settingsHandler);
    }

    public void setType(String funcPanelType, String menuId) {
        this.funcPanelType = funcPanelType;
        this.menuId = menuId;
    }

    /**
     * Reads the settings for the panel and menu given to setType. popBeforeCancel becomes true
     * only when the stored value is exactly "1"; any other value turns it off, and settings of
     * another type leave it unchanged. A load failure is logged and the previous value is kept.
     */
    public void doSet() {
        try {
            if (funcPanelType == null || menuId == null) {
                return;
            }
            BaseSettings settings = usMng.getSettingsDetail(funcPanelType, menuId);
            if (settings instanceof CcsTradeSettings) {
                setPopBeforeCancel(CcsTradeSettings.class.cast(settings).getPopBeforeCancel().equals("1") ? true : false);
            }
        }
        catch (MException e) {
            logger.error("加载用户设置数据失败", e);
        }
    }

    /**
     * removeOthers keeps only children whose raw value is "100", then -10 to 10 and finally -100
     * are appended in that order. These raw values line up with the codes getPrice handles: 0 for
     * the latest price, positive for buy levels, negative for sell levels, and 100 and -100 for
     * the up and down limit prices.
     */
    private void initPriceType(MxNode node) {
        removeOthers(node, "100");
        node.addNode("-10");
        node.addNode("-9");
        node.addNode("-8");
        node.addNode("-7");
        node.addNode("-6");
        node.addNode("-5");
        node.addNode("-4");
        node.addNode("-3");
        node.addNode("-2");
        node.addNode("-1");
        node.addNode("0");
        node.addNode("1");
        node.addNode("2");
        node.addNode("3");
        node.addNode("4");
        node.addNode("5");
        node.addNode("6");
        node.addNode("7");
        node.addNode("8");
        node.addNode("9");
        node.addNode("10");
        node.addNode("-100");
    }

    /**
     * Removes through the iterator so children can be dropped while the list is walked, which
     * requires the collection from getNodes to support removal; a child whose raw value is null
     * would throw on equals.
     */
    public void removeOthers(MxNode mxNode, String raw) {
        Iterator<MxNode> it = mxNode.getNodes().iterator();
        while (it.hasNext()) {
            MxNode node = it.next();
            if (!node.getRaw().equals(raw)) {
                it.remove();
            }
        }
    }

    /**
     * 批量撤单
     */
    public synchronized int cancel(List<ObSingleOrderMargin> list) {
        // Each order becomes its own request, and an order counts as a success as soon as
        // orderCancel returns, so the result is the number submitted, not confirmed. An MException
        // is logged with the order id and the loop goes on, e.g. three orders with the second
        // failing return 2; an empty list returns 0. Being synchronized like cancelAndOrder, two
        // batches never interleave on this model.
        int countSuc = 0;
        for (ObSingleOrderMargin order : list) {
            try {
                OrderCancelRequest req = new OrderCancelRequest();
                Instrument inst = new Instrument();
                // Fixed application id and market group are used for every request; market,
                // security id and symbol come from the order.
                inst.setApplId("760");
                inst.setMarketGroup("CCS");
                inst.setMarket(order.getInstrument().getMarket());
                inst.setSecurityId(order.getSecurityId());
                inst.setSymbol(order.getSecurityName());
                req.setInstrument(inst);
                req.setOrderId(order.getOrderId());
                req.setCashAccntId(order.getExtCashAccntId());
                req.setParty(null);
                // The platform id is the counter id of the investor's fund account, or an empty
                // string when the margin account map has none for that investor.
                FundAccount fundAcc = marginAccMap.getFundAcc(order.getInvestorId());
                String counterId = "";
                if (fundAcc != null) {
                    counterId = fundAcc.getCounterId();
                }
                req.setPlatformId(counterId);
                this.orderApi.orderCancel(req);
                countSuc++;
            }
            catch (MException e) {
                logger.error(new StringBuilder().append("讯投撤单提交失败").append(order.getOrderId()).append(e).toString());
            }
        }
        return countSuc;
    }

    /**
     * 批量撤单重下
     */
    public synchronized int cancelAndOrder(List<ObSingleOrderMargin> list) {
        // Works like cancel but sends cancel-replace requests carrying the price already stored on
        // the order as its new price. Orders whose market indicator is 现券还券 or 直接还款 are skipped
        // and not counted, so the count can be below the list size even when no request fails.
        int countSuc = 0;
        for (ObSingleOrderMargin order : list) {
            if ("现券还券".equals(order.getInstrument().getMarketIndicator()) || "直接还款".equals(order.getInstrument().getMarketIndicator())) {
                continue;
            }
            try {
                OrderCancelReplaceRequest req = new OrderCancelReplaceRequest();
                Instrument inst = new Instrument();
                inst.setApplId("760");
                inst.setMarketGroup("CCS");
                inst.setMarket(order.getInstrument().getMarket());
                inst.setSecurityId(order.getSecurityId());
                inst.setSymbol(order.getSecurityName());
                req.setInstrument(inst);
                req.setOrderId(order.getOrderId());
                req.setCashAccntId(order.getExtCashAccntId());
                req.setPrice(order.getNewPrice());
                FundAccount fundAcc = marginAccMap.getFundAcc(order.getInvestorId());
                String counterId = "";
                if (fundAcc != null) {
                    counterId = fundAcc.getCounterId();
                }
                req.setPlatformId(counterId);
                // Order type "80" is passed through; every other order type is sent as "50".
                if ("80".equals(order.getOrdType().getValue())) {
                    req.setOrderType("80");
                }
                else {
                    req.setOrderType("50");
                }
                this.orderApi.orderCancelReplace(req);
                countSuc++;
            }
            catch (MException e) {
                logger.error(new StringBuilder().append("讯投撤单重下提交失败").append(order.getOrderId()).append(e).toString());
            }
        }
        return countSuc;
    }

    /**
     * 组装行情
     */
    public void queryMarketItem(List<ObSingleOrderMargin> list) {
        // Collects reference items for the orders' instruments, dropping any the reference data
        // manager returns null for; duplicates are not removed, so orders on the same security add
        // it more than once.
        List<RefItem> listItem = new LinkedList<>();
        for (ObSingleOrderMargin order : list) {
            RefItem refItem = refMng.getItem(order.getInstrument().getSecurityType(), order.getInstrument().getMarket(), order.getInstrument().getSecurityId());
            if (refItem != null) {
                listItem.add(refItem);
            }
        }
        // Ten buy and ten sell levels match the deepest price types, 10 and -10, that getPrice can
        // index.
        Gears gears = new Gears();
        gears.setBuy(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });
        gears.setSell(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });
        // The market data manager is not called when no instrument was found, including for an
        // empty order list.
        if (!listItem.isEmpty()) {
            marketMng.query(listItem, gears);  
        }
    }
    
    /**
     * Null when the instrument has no reference item; otherwise the market data manager's info for
     * it, which getNewPrice also checks for null.
     */
    private MarketItem getMktItemByOrder(ObSingleOrderMargin order) {
        RefItem refItem = refMng.getItem(order.getInstrument().getSecurityType(), order.getInstrument().getMarket(), order.getInstrument().getSecurityId());
        if (refItem == null) {
            return null;
        }
        return marketMng.getInfo(refItem);
    }

    /**
     * 计算改单新价格
     * 
     * @param order
     * @param priceType
     * @param floatUnit
     * @param priceFloat
     */
    public double getNewPrice(ObSingleOrderMargin order, int priceType, String floatUnit, String priceFloat) {
        // Returns 0 when no market info is found. Otherwise the base price is rounded, floated,
        // clamped and rounded again by side. Example with scale 2, base 10.123, unit % and float
        // "1": 10.12 after the first rounding and 10.2212 after the float. That then gives 10.22
        // for side "49" (rounded down) or 10.23 for side "50" (rounded up).
        double price = 0.0;
        MarketItem mktItem = getMktItemByOrder(order);
        if (mktItem == null) {
            return 0;
        }
        price = getPrice(priceType, mktItem);
        int scale = mktItem.getRefItem().getScale();
        BigDecimal bg = new BigDecimal(String.valueOf(price));
        // Rounding mode 4 is BigDecimal.ROUND_HALF_UP; going through String.valueOf keeps the
        // double's short decimal form rather than its exact binary value.
        price = bg.setScale(scale, 4).doubleValue();
        // With 元 the float is added as an amount; with % the price is scaled by 1 + float/100; any
        // other unit leaves it unchanged. An empty float counts as 0, a non-numeric one throws
        // NumberFormatException, and a null unit throws on equals.
        if (floatUnit.equals("元")) {
            price = price + Double.parseDouble("".equals(priceFloat) ? "0" : priceFloat);
        }
        else if (floatUnit.equals("%")) {
            BigDecimal floatP = new BigDecimal(1).add(new BigDecimal(Double.parseDouble("".equals(priceFloat) ? "0" : priceFloat)).multiply(new BigDecimal(0.01)));
            price = new BigDecimal(price).multiply(floatP).doubleValue();
        }
        // Only instruments other than BOND, REPO and PLEDGE are clamped, and a limit of 0 or less
        // is ignored; the up limit is tested first, so at most one bound applies.
        if (!"BOND".equals(order.getInstrument().getSecurityType()) && !"REPO".equals(order.getInstrument().getSecurityType()) && !"PLEDGE".equals(order.getInstrument().getSecurityType()) && mktItem.getUpLimitPrice() > 0
                && price > mktItem.getUpLimitPrice()) {
            price = mktItem.getUpLimitPrice();
        }
        else if (!"BOND".equals(order.getInstrument().getSecurityType()) && !"REPO".equals(order.getInstrument().getSecurityType()) && !"PLEDGE".equals(order.getInstrument().getSecurityType()) && mktItem.getDownLimitPrice() > 0
                && price < mktItem.getDownLimitPrice()) {
            price = mktItem.getDownLimitPrice();
        }
        // Rounding to four decimals first keeps binary noise from deciding the final step, e.g.
        // 10.2199999999 becomes 10.22 and stays 10.22 when rounded down, instead of dropping to
        // 10.21.
        bg = new BigDecimal(String.valueOf(Math.round(price * 10000) / 10000.0));
        // Side "49" rounds down and side "50" rounds up to the instrument's scale; for any other
        // side value the clamped price is returned without this final rounding.
        if ("49".equals(order.getSide().getValue())) {
            price = bg.setScale(scale, BigDecimal.ROUND_DOWN).doubleValue();
        }
        else if ("50".equals(order.getSide().getValue())) {
            price = bg.setScale(scale, BigDecimal.ROUND_UP).doubleValue();
        }
        return price;
    }

    /**
     * Code 0 gives the latest price, or the close price when the latest is not positive. Codes 100
     * and -100 give the up or down limit with the same close fallback, but 0 when the reference
     * item's type is BOND.
     */
    private double getPrice(int i, MarketItem mktItem) {
        double price = 0.0;
        if (i == 0) {
            if (mktItem.getNowPrice() > 0) {
                price = mktItem.getNowPrice();
            }
            else {
                price = mktItem.getClosePrice();
            }
        }
        else if (i == 100) {
            if (mktItem.getUpLimitPrice() > 0) {
                price = mktItem.getUpLimitPrice();
            }
            else {
                price = mktItem.getClosePrice();
            }
            if ((mktItem.getRefItem() != null) && "BOND".equals(mktItem.getRefItem().getType())) {
                price = 0.0;
            }
        }
        else if (i == -100) {
            if (mktItem.getDownLimitPrice() > 0) {
                price = mktItem.getDownLimitPrice();
            }
            else {
                price = mktItem.getClosePrice();
            }
            if ((mktItem.getRefItem() != null) && "BOND".equals(mktItem.getRefItem().getType())) {
                price = 0.0;
            }
        }
        else if (i > 0) {
            // Starts at the requested buy level and steps toward level 1 until a positive price is
            // found. Example: i = 3 with two buy levels finds nothing at level 3 and takes level
            // 2. If levels 2 and 1 are not positive either, the loop ends with i at 0 and the
            // latest or close price is used.
            do {
                price = 0.0;
                if (i > 0 && mktItem.getListBuyHandicap().size() > i - 1) {
                    price = mktItem.getListBuyHandicap().get(i - 1).getPrice();
                }
                i--;
            } while (price <= 0 && i > 0);
            if (price <= 0 && i == 0) {
                if (mktItem.getNowPrice() > 0) {
                    price = mktItem.getNowPrice();
                }
                else {
                    price = mktItem.getClosePrice();
                }
            }
        }
        else if (i < 0) {
            i = Math.abs(i); // 负数表示卖盘档位，取绝对值作为档位序号
            // Same walk over the sell levels, e.g. -5 tries sell level 5, then 4, down to 1, then
            // falls back to the latest or close price.
            do {
                price = 0.0;
                if (i > 0 && mktItem.getListSellHandicap().size() > i - 1) {
                    price = mktItem.getListSellHandicap().get(i - 1).getPrice();
                }
                i--;
            } while (price <= 0 && i > 0);
            if (price <= 0 && i == 0) {
                if (mktItem.getNowPrice() > 0) {
                    price = mktItem.getNowPrice();
                }
                else {
                    price = mktItem.getClosePrice();
                }
            }
        }
        return price;
    }

    public ObjectProperty<MxNode> priceTypeProperty() {
        return priceType;
    }

    public MxNode getPriceType() {
        return priceTypeProperty().get();
    }

    public void setPriceType(MxNode priceType) {
        priceTypeProperty().set(priceType);
    }

    public StringProperty priceFloatProperty() {
        return priceFloat;
    }

    public String getPriceFloat() {
        return priceFloatProperty().get();
    }

    public void setPriceFloat(String priceFloat) {
        priceFloatProperty().set(priceFloat);
    }

    public StringProperty floatUnitProperty() {
        return floatUnit;
    }

    public String getFloatUnit() {
        return floatUnitProperty().get();
    }

    public void setFloatUnit(String floatUnit) {
        floatUnitProperty().set(floatUnit);
    }

    /**
     * @return Returns the popBeforeCancel.
     */
    public boolean isPopBeforeCancel() {
        return popBeforeCancel;
    }

    /**
     * @param popBeforeCancel The popBeforeCancel to set.
     */
    public void setPopBeforeCancel(boolean popBeforeCancel) {
        this.popBeforeCancel = popBeforeCancel;
    }

    @Override
    public List<ObSingleOrderMargin> getObList() {
        // Exposes the contents of the parent's obList.
        return obList.getList();
    }
}
