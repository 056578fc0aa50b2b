/*
 * Backs the pending-order view for margin trading. It keeps the user's repricing choices (a
 * price-type node, a float amount and its unit), computes a new price for an order from live
 * market data, and submits batch cancel or cancel-and-replace requests through the trade API. init
 * builds the price-type menu once and subscribes to settings refreshes. setType must be called
 * before those refreshes can load the cancel-confirmation flag, and close unsubscribes the same
 * handler. queryMarketItem requests ten depth levels on each side, which getNewPrice and getPrice
 * then read to pick a base price, apply the float, clamp it to the daily limits and round it by
 * order side.
 */
package cms.tmx.query.margin.models;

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
import cms.tmx.http.api.strategy.api.TradeServiceApi;
import cms.tmx.http.api.strategy.dto.ObSingleOrderMargin;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.OrderCancelReplaceRequest;
import cms.tmx.http.api.strategy.dto.OrderCancelRequest;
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

/*
 * 待成交订单数据源model
 */
@Creatable
public class MarginUnfinishedOrderModel extends MarginOrderModel {
    /**
     * Selected price-declaration node; init sets it to the menu root held in nodeHandicap.
     */
    private ObjectProperty<MxNode> priceType = new SimpleObjectProperty<>();
    private StringProperty priceFloat = new SimpleStringProperty("0");// 浮动价格
    private StringProperty floatUnit = new SimpleStringProperty();// 浮动单位：%或元
    /**
     * Overwritten by doSet from the user's trade settings; stays true while no settings have been
     * loaded.
     */
    private boolean popBeforeCancel = true;// 撤单是否需要弹出窗口

    // 价格申报类型下拉菜单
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

    private String funcPanelType;
    private String menuId;

    private static final Logger logger = LogManager.getLogger(MarginUnfinishedOrderModel.class);

    @Inject
    private TradeServiceApi orderApi;

    /**
     * Held in a field so close() can unsubscribe the very same handler instance that init()
     * subscribed.
     */
    private MEventHandler settingsHandler = event -> doSet();

    @PostConstruct
    @Override
    public void init() {
        // Set before super.init() so the inherited flag is already true while the parent
        // initialises.
        isUnfinishedOrder = true;
        super.init();
        // 添加菜单：价格申报类型
        nodeHandicap = MxNodeFactory.createNew("handicap", "0");

        // 使用买卖盘档位信息
        initPriceType(nodeHandicap);

        setPriceType(nodeHandicap);
        es.subscribe(MxDict.SETTINGS_REFRESH, settingsHandler);

    }

    @PreDestroy
    private void close() {
        es.unSubscribe(MxDict.SETTINGS_REFRESH, settingsHandler);
    }

    // 打开页面时，设置功能面板类型和功能面板id
    public void setType(String funcPanelType, String menuId) {
        this.funcPanelType = funcPanelType;
        this.menuId = menuId;
    }

    /**
     * Reloads the cancel-confirmation flag for the panel recorded by setType, and runs on every
     * settings refresh event. Until setType has supplied both values it does nothing. When loading
     * fails, the error is logged and the flag keeps its previous value.
     */
    public void doSet() {
        try {
            if (funcPanelType == null || menuId == null) {
                return;
            }
            BaseSettings settings = usMng.getSettingsDetail(funcPanelType, menuId);
            if (settings instanceof CcsTradeSettings) {

                // The flag becomes true only when the stored setting is exactly "1"; any other
                // value sets it to false.
                setPopBeforeCancel(CcsTradeSettings.class.cast(settings).getPopBeforeCancel()
                        .equals("1"));
            }
        } catch (MException e) {
            logger.error("加载用户设置数据失败", e);
        }
    }

    /**
     * Keeps only existing children whose raw value is "100", then appends -10 through 10 and -100
     * in that order, giving 23 entries when "100" was present and 22 otherwise. getPrice reads 0
     * as the last or close price, 1..10 as buy levels, -1..-10 as sell levels and ±100 as the
     * limit prices.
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

    public void removeOthers(MxNode mxNode, String raw) {
        // Removes, in place, every child whose raw value differs from raw; removing through the
        // iterator avoids a ConcurrentModificationException while looping over the same list.
        for (Iterator<MxNode> it = mxNode.getNodes().iterator(); it.hasNext();) {
            if (!it.next().getRaw().equals(raw)) {
                it.remove();
            }
        }
    }

    /**
     * 撤单 批量
     *
     * @param list
     */
    public synchronized int cancel(List<ObSingleOrderMargin> list) {
        // Sends one cancel request per order and returns how many were submitted without an
        // MException. A failed order is logged and the loop moves on to the next. Being
        // synchronized, two batches on the same model never interleave.
        int countSuc = 0;
        for (ObSingleOrderMargin order : list) {
            try {
                OrderCancelRequest req = new OrderCancelRequest();
                req.setOpUser(httpBase.getHttpOpUser());
                Instrument inst = new Instrument();
                // Every request targets the same fixed application id and market group; only the
                // order id, cash account and platform id vary per order.
                inst.setApplId("750");
                inst.setMarketGroup("CCS");
                req.setInstrument(inst);
                req.setOrderId(order.getOrderId());
                req.setExtCashAccntId(order.getExtCashAccntId());
                FundAccount fundAcc = marginAccMap.getFundAcc(order.getInvestorId());
                // When no fund account is mapped to the order's investor, the platform id is sent
                // as an empty string rather than null.
                String counterId = "";
                if (fundAcc != null) {
                    counterId = fundAcc.getCounterId();
                }
                req.setTradePlatformId(counterId);
                orderApi.orderCancel(req);
                countSuc++;
            } catch (MException e) {
                logger.error("撤单提交失败" + order.getOrderId() + e);
            }
        }
        return countSuc;
    }

    /**
     * 撤单重下
     *
     * @param list
     */
    public synchronized int cancelAndOrder(List<ObSingleOrderMargin> list) {
        // Same flow as cancel, but each request also carries a price and an order type; orders
        // skipped by the filter below are not counted in the result.
        int countSuc = 0;
        for (ObSingleOrderMargin order : list) {
            // 过滤现券还券和直接还款
            if ("现券还券".equals(order.getInstrument().getMarketIndicator())
                    || "直接还款".equals(order.getInstrument().getMarketIndicator())) {
                continue;
            }
            try {
                OrderCancelReplaceRequest req = new OrderCancelReplaceRequest();
                req.setOpUser(httpBase.getHttpOpUser());
                Instrument inst = new Instrument();
                inst.setApplId("750");
                inst.setMarketGroup("CCS");
                req.setInstrument(inst);
                req.setOrderId(order.getOrderId());
                req.setExtCashAccntId(order.getExtCashAccntId());
                // The price is whatever the order object currently holds as its new price; this
                // method does not compute it.
                req.setPrice(order.getNewPrice());
                FundAccount fundAcc = marginAccMap.getFundAcc(order.getInvestorId());
                String counterId = "";
                if (fundAcc != null) {
                    counterId = fundAcc.getCounterId();
                }
                req.setTradePlatformId(counterId);

                // Order type value "80" is resubmitted as pegged; every other value becomes a
                // limit order.
                if ("80".equals(order.getOrdType().getValue())) {
                    req.setOrdType(OrdType.ORD_TYPE_PEGGED);
                } else {
                    req.setOrdType(OrdType.ORD_TYPE_LIMIT);
                }

                orderApi.orderCancelReplace(req);
                countSuc++;
            } catch (MException e) {
                logger.error("撤单重下提交失败" + order.getOrderId() + e);
            }
        }
        return countSuc;
    }

    /**
     * 加载行情信息
     *
     * @param list
     */
    public void queryMarketItem(List<ObSingleOrderMargin> list) {
        // Looks up reference data for each order, dropping orders whose instrument is unknown.
        // Duplicates are kept, so two orders on one security add its item twice.
        List<RefItem> listItem = new LinkedList<>();
        for (ObSingleOrderMargin order : list) {
            RefItem refItem = refMng.getItem(order.getInstrument().getSecurityType(),
                    order.getInstrument().getMarket(), order.getInstrument().getSecurityId());
            if (refItem != null) {
                listItem.add(refItem);
            }
        }

        // Ten buy and ten sell levels are requested, matching the deepest price types, 10 and -10,
        // that getPrice can read.
        Gears gears = new Gears();
        gears.setBuy(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });
        gears.setSell(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });

        // The market manager is not called at all when no order resolved to a reference item.
        if (!listItem.isEmpty()) {
            marketMng.query(listItem, gears);
        }
    }

    /**
     * Returns null when the instrument is unknown to reference data; otherwise returns what the
     * market manager gives for that item.
     */
    private MarketItem getMktItemByOrder(ObSingleOrderMargin order) {
        RefItem refItem = refMng.getItem(order.getInstrument().getSecurityType(), order.getInstrument().getMarket(),
                order.getInstrument().getSecurityId());
        if (refItem == null) {
            return null;
        }

        return marketMng.getInfo(refItem);
    }

    /**
     * 实时计算新价格
     *
     * @param order
     * @param priceType
     * @param priceFloat
     * @param floatUnit
     * @return
     */
    public double getNewPrice(ObSingleOrderMargin order, int priceType, String floatUnit, String priceFloat) {
        // Returns 0 when no market item exists. Example with scale 2, unit "%", float "5" and a
        // base price of 10.00: the float gives 10.00 × 1.05 = 10.50, which is then clamped to the
        // limit prices and rounded by side.
        double price = 0;
        MarketItem mktItem = getMktItemByOrder(order);
        if (mktItem == null) {
            return 0;
        }

        // 判断价格申报类型
        price = getPrice(priceType, mktItem);

        // The base price is first rounded half-up to the instrument's scale, so the float is
        // applied to a price at the instrument's precision.
        int scale = mktItem.getRefItem().getScale();
        BigDecimal bg = new BigDecimal(String.valueOf(price));
        price = bg.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();

        // 计算浮动值
        if (floatUnit.equals("元")) {
            price = price + Double.parseDouble("".equals(priceFloat) ? "0" : priceFloat);
        } else if (floatUnit.equals("%")) {
            BigDecimal floatP = new BigDecimal(1)
                    .add(new BigDecimal(Double.parseDouble("".equals(priceFloat) ? "0" : priceFloat))
                            .multiply(new BigDecimal(0.01)));
            price = new BigDecimal(price).multiply(floatP).doubleValue();
        }

        // 判断是否在范围内
        if (!"BOND".equals(order.getInstrument().getSecurityType())
                && !"REPO".equals(order.getInstrument().getSecurityType())
                && !"PLEDGE".equals(order.getInstrument().getSecurityType()) && mktItem.getUpLimitPrice() > 0
                && price > mktItem.getUpLimitPrice()) {
            price = mktItem.getUpLimitPrice(); // 上限
        } else if (!"BOND".equals(order.getInstrument().getSecurityType())
                && !"REPO".equals(order.getInstrument().getSecurityType())
                && !"PLEDGE".equals(order.getInstrument().getSecurityType()) && mktItem.getDownLimitPrice() > 0
                && price < mktItem.getDownLimitPrice()) {
            price = mktItem.getDownLimitPrice(); // 下限
        }

        // 修改精度
        bg = new BigDecimal(String.valueOf((double) Math.round(price * 10000) / 10000));
        if ("49".equals(order.getSide().getValue())) {
            price = bg.setScale(scale, BigDecimal.ROUND_DOWN).doubleValue();
        } else if ("50".equals(order.getSide().getValue())) {
            price = bg.setScale(scale, BigDecimal.ROUND_UP).doubleValue();
        }

        return price;
    }

    /**
     * Maps a price type to a base price. 0 takes the last price, falling back to the close price
     * when the last is not positive. 100 and -100 take the up or down limit with the same
     * fallback, but give 0 for bond reference items. Other positive and negative values read buy
     * or sell depth levels.
     */
    private double getPrice(int i, MarketItem mktItem) {
        double price = 0;
        if (i == 0) {
            if (mktItem.getNowPrice() > 0) {
                price = mktItem.getNowPrice();
            } else {
                price = mktItem.getClosePrice();
            }
        } else if (i == 100) {
            if (mktItem.getUpLimitPrice() > 0) {
                price = mktItem.getUpLimitPrice();
            } else {
                price = mktItem.getClosePrice();
            }
            // 价格是上限价格，债券默认填0
            if (mktItem.getRefItem() != null && "BOND".equals(mktItem.getRefItem().getType())) {
                price = 0;
            }
        } else if (i == -100) {
            if (mktItem.getDownLimitPrice() > 0) {
                price = mktItem.getDownLimitPrice();
            } else {
                price = mktItem.getClosePrice();
            }
            // 价格是下限价格，债券默认填0
            if (mktItem.getRefItem() != null && "BOND".equals(mktItem.getRefItem().getType())) {
                price = 0;
            }
        } else {
            if (i > 0) {
                // 档位无价格或档位不足时逐级向前取价
                while (true) {
                    price = 0;
                    if (i > 0 && mktItem.getListBuyHandicap().size() > i - 1) {
                        price = mktItem.getListBuyHandicap().get(i - 1).getPrice();
                    }
                    i = i - 1;
                    if (price > 0 || i == 0)
                        break;
                }
                if (price <= 0 && i == 0) {
                    if (mktItem.getNowPrice() > 0) {
                        price = mktItem.getNowPrice();
                    } else {
                        price = mktItem.getClosePrice();
                    }
                }
            } else if (i < 0) {
                // Same walk over the sell levels, using the absolute value, so -3 starts at sell
                // level 3.
                i = Math.abs(i);
                while (true) {
                    price = 0;
                    if (i > 0 && mktItem.getListSellHandicap().size() > i - 1) {
                        price = mktItem.getListSellHandicap().get(i - 1).getPrice();
                    }
                    i = i - 1;
                    if (price > 0 || i == 0)
                        break;
                }
                if (price <= 0 && i == 0) {
                    if (mktItem.getNowPrice() > 0) {
                        price = mktItem.getNowPrice();
                    } else {
                        price = mktItem.getClosePrice();
                    }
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

    public boolean isPopBeforeCancel() {
        return popBeforeCancel;
    }

    public void setPopBeforeCancel(boolean popBeforeCancel) {
        this.popBeforeCancel = popBeforeCancel;
    }

    /**
     * Returns the observable view of the inherited order list.
     */
    @Override
    public List<ObSingleOrderMargin> getObList() {
        return obList.getList();
    }

}
