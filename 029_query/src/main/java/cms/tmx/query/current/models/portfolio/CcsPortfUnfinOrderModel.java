/*
 * Backs the unfinished-order view of a portfolio: a periodic full query refreshes the orders, and
 * user settings decide whether a prompt appears before cancelling. Cancel and cancel-and-replace
 * requests go out as events that carry the chosen orders. Before a replace, each cancel record and
 * its order are checked against the instruction that produced the order. The new price is rebuilt
 * from the market depth, clamped to limit prices, capped by instruction bounds, or zeroed so the
 * order is left out. The market depth must first be requested with queryMarketItem, because
 * getNewPrice only reads market data that the market manager already holds.
 */
package cms.tmx.query.current.models.portfolio;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.data.utils.Gears;
import cms.tmx.define.BsDict;
import cms.tmx.define.IDictMap;
import cms.tmx.define.MxDict;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.Order;
import cms.tmx.entity.trade.instruction.BasketSecurityInst;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.entity.web.settings.CcsTradeSettings;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.mng.InstructionMng;
import cms.tmx.query.current.mng.OrderMng;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.service.IUserSettingsService;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Created by the dependency-injection container as one shared instance, so the price settings,
 * cancel prompt flag and scheduler below are shared by every view that injects it.
 */
@Creatable
@Singleton
public class CcsPortfUnfinOrderModel extends CcsPortfOrderModel {

    /**
     * Starts as the root handicap node itself; its children carry the price-level codes that
     * getPrice understands.
     */
    private ObjectProperty<MxNode> priceType = new SimpleObjectProperty<>();// 报价方式
    /**
     * Float amount kept as text, default "0"; getNewPrice treats an empty string as 0.
     */
    private StringProperty priceFloat = new SimpleStringProperty("0");
    private StringProperty floatUnit = new SimpleStringProperty();// 报价浮动单位
    /**
     * Root of the price-level choices; init fills its children with the codes -10..10 and -100.
     */
    private MxNode nodeHandicap;

    @Inject
    protected PortfolioAccountModel portfAccntModel;

    @Inject
    private IRefDataMng refMng;

    @Inject
    private IMarketDataMng marketMng;

    @Inject
    private IDictMap dictMap;

    @Inject
    private InstructionMng instructionMng;

    @Inject
    private MEventService es;

    @Inject
    private IUserSettingsService usMng;

    /**
     * Drives the repeated full query registered by initQuery; init sets its interval to 3000.
     */
    @Inject
    protected MScheduler sdFullQuery;

    /**
     * Together with menuId, the key used to look up user settings; setType must run before doSet
     * or the lookup receives nulls.
     */
    private String funcPanelType;
    private String menuId;

    // 撤单前提示
    private boolean popBeforeCancel = true;

    private static final Logger logger = LogManager.getLogger(CcsPortfUnfinOrderModel.class);

    /**
     * Concurrent map from fund account to its order manager, so access from scheduler and UI
     * threads needs no extra locking.
     */
    protected Map<FundAccount, OrderMng> mapQuery = new ConcurrentHashMap<>();

    /**
     * Registers a repeating task on the scheduler; a failed fullQuery is only logged, so the
     * exception does not escape the scheduled handler.
     */
    public void initQuery() {
        sdFullQuery.schedule((event) -> {
            try {
                fullQuery();
            } catch (MException e) {
                logger.error("未完成委托刷新失败", e);
            }
        });
    }

    @Override
    @PostConstruct
    public void init() {
        // Set before super.init(), so the flag is already true while the inherited initialization
        // runs.
        isUnfinishedOrder = true;
        super.init();
        nodeHandicap = MxNodeFactory.create("handicap", "0");

        // Fills the child list first, then selects the root node itself as the current price type.
        initPriceType(nodeHandicap);
        setPriceType(nodeHandicap);

        // Whenever settings are refreshed, reload re-reads the cancel-prompt option.
        es.subscribe(MxDict.SETTINGS_REFRESH, reload);
        // 未完成委托设定默认查詢间隔
        sdFullQuery.setInterval(3000);
    }

    /**
     * Handler for settings refresh; a failed reload is logged and the previous popBeforeCancel
     * value stays in force.
     */
    private MEventHandler reload = (event) -> {
        try {
            doSet();
        } catch (MException e) {
            logger.error("加载用户设置数据失败");
        }
    };

    @Inject
    private InstructionModel insModel;

    public void setType(String funcPanelType, String menuId) {
        this.funcPanelType = funcPanelType;
        this.menuId = menuId;
    }

    /**
     * Only a CcsTradeSettings result changes the flag: "1" turns the prompt on and any other value
     * turns it off. Other settings types leave the flag as it was.
     */
    public void doSet() throws MException {
        BaseSettings settings = usMng.getSettingsDetail(funcPanelType, menuId);
        if (settings instanceof CcsTradeSettings) {
            setPopBeforeCancel((CcsTradeSettings.class.cast(settings).getPopBeforeCancel()).equals("1"));
        }
    }

    /**
     * Puts the list on a new event, publishes it as a cancel request and returns that same event
     * to the caller. The method is synchronized on this model, so a cancel and a replace send one
     * at a time.
     */
    public synchronized MEvent cancel(List<CcsOrder> list) {
        MEvent event = new MEvent();
        event.setObj(list);
        es.sendEvent(MxDict.CCS_CANCEL_ORDER, event);
        return event;
    }

    /**
     * Same as cancel but publishes a replace request, meaning cancel then re-order, for the listed
     * orders.
     */
    public synchronized MEvent cancelAndOrder(List<CcsOrder> list) {
        MEvent event = new MEvent();
        event.setObj(list);
        es.sendEvent(MxDict.CCS_REPLACE_ORDER, event);
        return event;
    }

    /**
     * 查询委托对应的盘口行情信息(用于浮动指令撤单重下)
     * 
     * @param list
     *            委托列表
     */
    public void queryMarketItem(List<CcsOrder> list) {
        // Resolves each order to its reference item; orders unknown to reference data are skipped
        // instead of failing the whole batch.
        List<RefItem> listItem = new LinkedList<RefItem>();
        for (CcsOrder order : list) {
            RefItem refItem = refMng.getItem(order.getInstrument().getSecType(), order.getInstrument().getMarket().getRaw(),
                                             order.getInstrument().getSecId());
            if (refItem != null) {
                listItem.add(refItem);
            }
        }
        // Requests ten buy levels and ten sell levels, matching the -10..10 level codes that
        // getPrice reads.
        Gears gears = new Gears();
        gears.setBuy(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        gears.setSell(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        // Nothing is sent when no order resolved to a reference item.
        if (!listItem.isEmpty()) {
            marketMng.query(listItem, gears);
        }
    }

    /**
     * Returns null when the security is missing from reference data; otherwise returns whatever
     * market data the market manager holds for it, which may also be absent.
     */
    private MarketItem getMktItemByOrder(Order order) {
        RefItem refItem = refMng.getItem(order.getInstrument().getSecType(), order.getInstrument().getMarket().getRaw(),
                                         order.getInstrument().getSecId());
        if (refItem == null) {
            return null;
        }
        return marketMng.getInfo(refItem);
    }

    /**
     * 获得向交易节点下单的最新价格(用于浮动指令撤单重下)
     * 
     * @param order
     *            委托
     * @param priceType
     *            报价方式
     * @param floatUnit
     *            报价浮动单位
     * @param priceFloat
     *            报价浮动
     * @return 新价格，无行情时为0
     */
    public double getNewPrice(Order order, int priceType, String floatUnit, String priceFloat) {
        // Result is 0 when there is no market data. Otherwise the price is picked by level code,
        // rounded to the security's scale, floated, clamped to the limit prices and finally
        // rounded by side.
        double price = 0;
        // 行情
        MarketItem mktItem = getMktItemByOrder(order);
        if (mktItem == null) {
            return 0;
        }
        // 最新成交价 最高 最低 卖一 卖二 卖三 卖四 卖五 卖十 买一 买二 买三 买四 买五 买十
        price = getPrice(priceType, mktItem);

        // 使用证券所在的市场定义的精度进行小数位调整
        int scale = mktItem.getRefItem().getScale();
        // String.valueOf passes the double's shortest decimal text to BigDecimal, so HALF_UP
        // rounds the digits as shown. For example 10.005 at scale 2 becomes 10.01.
        BigDecimal bg = new BigDecimal(String.valueOf(price));
        price = bg.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();

        // 考虑浮动
        if (floatUnit.equals("元")) {
            price += Double.parseDouble("".equals(priceFloat) ? "0" : priceFloat);
        } else if (floatUnit.equals("%")) {
            BigDecimal floatP = new BigDecimal(1).add(new BigDecimal(Double.parseDouble("".equals(priceFloat) ? "0" : priceFloat))
                                .multiply(new BigDecimal(0.01)));
            price = new BigDecimal(price).multiply(floatP).doubleValue();
        }
        // 不考虑债券、回购和质押回购，不考虑 涨跌停价为0的情况
        if (!"BOND".equals(order.getInstrument().getSecType()) && !"REPO".equals(order.getInstrument().getSecType())
            && !"PLEDGE".equals(order.getInstrument().getSecType()) && mktItem.getUpLimitPrice() > 0 && price > mktItem.getUpLimitPrice()) {// 价格超过了涨停价
            price = mktItem.getUpLimitPrice();
        } else if (!"BOND".equals(order.getInstrument().getSecType()) && !"REPO".equals(order.getInstrument().getSecType())
                   && !"PLEDGE".equals(order.getInstrument().getSecType()) && mktItem.getDownLimitPrice() > 0
                   && price < mktItem.getDownLimitPrice()) {// 价格低于了跌停价
            price = mktItem.getDownLimitPrice();
        }
        // 使用四舍五入得到最小价格单位
        bg = new BigDecimal(String.valueOf((double) Math.round(price * 10000) / 10000));
        // 买入：向下取整
        if ("49".equals(order.getSide().getRaw())) {
            price = bg.setScale(scale, BigDecimal.ROUND_DOWN).doubleValue();
        } else if ("50".equals(order.getSide().getRaw())) { // 卖出：向上取整
            price = bg.setScale(scale, BigDecimal.ROUND_UP).doubleValue();
        }
        return price;
    }

    /**
     * 根据价格等级，获取盘口委托价格，如果该盘口委托价格为0，则采用最新价或前收盘价
     * 
     * @param i
     *            价格等级
     * @param mktItem
     *            行情
     * @return 价格
     */
    private double getPrice(int i, MarketItem mktItem) {
        double dRet = 0.0;
        // 最新价
        if (i == 0) {
            // 如果最新价为0，则使用前收盘
            if (mktItem.getNowPrice() > 0) {
                dRet = mktItem.getNowPrice();
            } else {
                dRet = mktItem.getClosePrice();
            }

        } else if (i == 100) {
            // 涨停：债券没有涨停
            if (mktItem.getUpLimitPrice() > 0) {
                dRet = mktItem.getUpLimitPrice();
            } else {
                dRet = mktItem.getClosePrice();
            }
            if (mktItem.getRefItem() != null && "BOND".equals(mktItem.getRefItem().getType())) {
                dRet = 0.0;
            }

        } else if (i == -100) {
            // 跌停：债券没有跌停
            if (mktItem.getDownLimitPrice() > 0) {
                dRet = mktItem.getDownLimitPrice();
            } else {
                dRet = mktItem.getClosePrice();
            }
            if (mktItem.getRefItem() != null && "BOND".equals(mktItem.getRefItem().getType())) {
                dRet = 0.0;
            }

        } else if (i > 0) {
            // Walks down from level i toward level 1 until a positive price is found; a level past
            // the end of the book counts as 0.
            do {
                // Example: i=3 with only two buy levels, where level 2 is 0 and level 1 is 9.98.
                // Level 3 is out of range, level 2 gives 0, and level 1 gives 9.98, so the result
                // is 9.98 with i=0.
                dRet = 0.0;
                // 买盘第 i 档
                if (i > 0 && mktItem.getListBuyHandicap().size() > (i - 1)) {
                    dRet = mktItem.getListBuyHandicap().get(i - 1).getPrice();
                }
                i--;
            } while (dRet <= 0 && i > 0);

            // 如果盘口价为0，则使用最新价代替
            if (dRet <= 0 && i == 0) {
                if (mktItem.getNowPrice() > 0) {
                    dRet = mktItem.getNowPrice();
                } else {
                    dRet = mktItem.getClosePrice();
                }
            }
        } else if (i < 0) {
            // Mirror of the buy branch, walking the sell side from level |i| toward level 1.
            i = Math.abs(i);
            do {
                dRet = 0.0;
                // 卖盘第 i 档
                if (i > 0 && mktItem.getListSellHandicap().size() > (i - 1)) {
                    dRet = mktItem.getListSellHandicap().get(i - 1).getPrice();
                }
                i--;
            } while (dRet <= 0 && i > 0);
            // 如果盘口价为0，则使用最新价代替
            if (dRet <= 0 && i == 0) {
                if (mktItem.getNowPrice() > 0) {
                    dRet = mktItem.getNowPrice();
                } else {
                    dRet = mktItem.getClosePrice();
                }
            }
        }
        return dRet;
    }

    public final ObjectProperty<MxNode> priceTypeProperty() {
        return this.priceType;
    }

    public final MxNode getPriceType() {
        return this.priceTypeProperty().get();
    }

    public final void setPriceType(final MxNode priceType) {
        this.priceTypeProperty().set(priceType);
    }

    public final StringProperty priceFloatProperty() {
        return this.priceFloat;
    }

    public final String getPriceFloat() {
        return this.priceFloatProperty().get();
    }

    public final void setPriceFloat(final String priceFloat) {
        this.priceFloatProperty().set(priceFloat);
    }

    public final StringProperty floatUnitProperty() {
        return this.floatUnit;
    }

    public final String getFloatUnit() {
        return this.floatUnitProperty().get();
    }

    public final void setFloatUnit(final String floatUnit) {
        this.floatUnitProperty().set(floatUnit);
    }

    /**
     * Starts true and is overwritten by each doSet that reads CcsTradeSettings.
     */
    public boolean isPopBeforeCancel() {
        return popBeforeCancel;
    }

    public void setPopBeforeCancel(boolean popBeforeCancel) {
        this.popBeforeCancel = popBeforeCancel;
    }

    /**
     * Keeps only an existing child whose raw value is "100" (limit up) and then appends the codes
     * in display order: -10..-1, 0, 1..10 and -100.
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
        // 最新价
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
        // 跌停价
        node.addNode("-100");
    }

    /**
     * Removes through the iterator so that deleting while walking the child list does not break
     * the iteration; children whose raw value equals raw remain.
     */
    public void removeOthers(MxNode mxNode, String raw) {
        for (Iterator<MxNode> it = mxNode.getNodes().iterator(); it.hasNext();) {
            MxNode node = it.next();
            if (!node.getRaw().equals(raw)) {
                it.remove();
            }
        }
    }

    /**
     * 前端检查指令或者管理节点违规
     * 
     * @param enOrMap
     *            撤单记录与委托的对应关系
     * @param referenceIds
     *            指令编号
     */
    public void checkInstructionPrice(Map<CcsCancelEntrust, CcsOrder> enOrMap, List<String> referenceIds) throws MException {

        // Collectors.toMap throws IllegalStateException if two returned instructions share an id.
        // Entrusts whose reference matches no instruction are left untouched.
        List<Instruction> instructions = instructionMng.query(referenceIds);
        Map<String, Instruction> insMap = instructions.stream().collect(Collectors.toMap(Instruction::getId, t -> t));

        for (CcsCancelEntrust entrust : enOrMap.keySet()) {
            Instruction instruction = insMap.get(entrust.getReference());
            if (instruction != null) {
                // Adjusts the entrust and its order in place; the caller sees the changes through
                // the same objects.
                checkPriceByType(entrust, enOrMap.get(entrust), instruction);
            }
        }
    }

    private void checkPriceByType(CcsCancelEntrust entrust, CcsOrder ccsOrder, Instruction ins) {
        // Instruction type routes to three rule sets: 4, 5, 12 and 13 to basket rules, 8 and 9 to
        // algorithm rules, 2 and 3 to common rules. Any other type changes nothing.
        String type = ins.getType().getRaw();
        switch (type) {
        case "4":
        case "5":
        case "12":
        case "13":
            try {
                // Loads the basket components that resetBasketInsPrice matches against. If loading
                // fails, the error is logged and matching still runs on whatever item list the
                // instruction holds.
                insModel.queryBasketItemsWithoutResource(ins);
            } catch (Exception | MException e) {
                logger.error("查询指令篮子成分股信息失败", e);
            }
            resetBasketInsPrice(entrust, ccsOrder, ins);
            break;
        case "8":
        case "9":
            resetAlgoInsPrice(entrust, ccsOrder, ins);
            break;

        case "2":
        case "3":
            resetCommonInsPrice(entrust, ccsOrder, ins);
            break;
        default:
            break;
        }
    }

    private void resetCommonInsPrice(CcsCancelEntrust entrust, CcsOrder ccsOrder, Instruction ins) {
        // Order type decides the rule: 49 is market, 0 is quote-level limit, 50 is fixed or
        // bounded price and 99 is after-hours fixed price; other types are left as they are.
        switch (ins.getOrderAdvice().getOrdType()) {
        case 49:// 市价
            resetCommonMarketPrice(entrust, ccsOrder, ins);
            break;
        case 0:// 限价,根据浮动指令属性设定的报价方式进行价格重读
            // 计算新价格
            double limitPice = getNewPrice(ccsOrder, ins.getOrderAdvice().getPriceTypeBidAsk(), "", "");
            if (ins.getOrderAdvice().getSide() == BsDict.BUY || ins.getOrderAdvice().getSide() == BsDict.SIDE_BORROW) {
                // 委托买入价格大于指令设定的价格，更改委托的报价方式
                if (0 != limitPice && ccsOrder.getNewPrice() > limitPice) {
                    ccsOrder.setNewPrice(limitPice);
                    entrust.setPrice(limitPice);
                    entrust.setIsModified(true);// 更新标识
                    entrust.setTip("撤下价格大于指令盘口价限制，已经调整。" + entrust.getTip());
                }
            } else if (ins.getOrderAdvice().getSide() == BsDict.SELL || ins.getOrderAdvice().getSide() == BsDict.SIDE_LEND) {
                // 委托卖出价格小于指令设定的价格，更改委托的报价方式
                if (ccsOrder.getNewPrice() < limitPice) {
                    ccsOrder.setNewPrice(limitPice);
                    entrust.setPrice(limitPice);
                    entrust.setIsModified(true);// 更新标识
                    entrust.setTip("撤下价格小于指令盘口价限制，已经调整。" + entrust.getTip());
                }
            }
            break;
        case 50:// 限价
            // 指定价：价格超出上下限指定值，按照指定界限进行撤下，否则价格按照原委托价格
            resetCommonFixedPrice(entrust, ccsOrder, ins.getOrderAdvice().getPriceLimit(), ins.getOrderAdvice().getPrice());
            break;
        case 99:// 盘后固定价格
            // 保持原有委托方式，价格调整为委托原价，数量保持不变
            entrust.setOrderTypeStr("盘后固定价");
            // The new price is forced back to the original order price. The entrust is always
            // marked modified so the after-hours label and the price are shown.
            if (ccsOrder.getNewPrice() != ccsOrder.getPrice()) {
                ccsOrder.setNewPrice(ccsOrder.getPrice());// 调整为委托原本的价格
                entrust.setTip("盘后固定价只能以固定价格委托，已经调整。" + entrust.getTip());
            }
            entrust.setPrice(ccsOrder.getPrice());
            entrust.setIsModified(true);// 更新标识
            break;
        default:
            break;
        }
    }

    /**
     * 市价类型指令：价格置为0，按涨跌停价估算金额，撤下后数量不变
     */
    private void resetCommonMarketPrice(CcsCancelEntrust entrust, CcsOrder ccsOrder, Instruction ins) {
        // Price 0 marks a market order. The amount is estimated as quantity × limit-up price for
        // buy or borrow and quantity × limit-down price for sell or lend. Example: 1000 × 11.00 =
        // 11000.
        ccsOrder.setNewPrice(0.0);
        entrust.setPrice(0.0);// 市价设置为0
        // 查询行情
        MarketItem mktItem = getMktItemByOrder(ccsOrder);
        if (mktItem == null) {
            // Without market data the estimate is 0. Sides other than the four checked keep their
            // previous amount.
            entrust.setAmt(0.0);
        } else if (ins.getOrderAdvice().getSide() == BsDict.BUY || ins.getOrderAdvice().getSide() == BsDict.SIDE_BORROW) {
            // 委托涨停价
            entrust.setAmt(entrust.getQuantity() * mktItem.getUpLimitPrice());
        } else if (ins.getOrderAdvice().getSide() == BsDict.SELL || ins.getOrderAdvice().getSide() == BsDict.SIDE_LEND) {
            // 委托跌停价
            entrust.setAmt(entrust.getQuantity() * mktItem.getDownLimitPrice());
        }
        ccsOrder.setOrdType(49);// 设置为市价委托

        ccsOrder.setTif(ins.getOrderAdvice().getTif());
        ccsOrder.setMaxLevels(ins.getOrderAdvice().getMaxLevels());

        // 添加注释以表明市价的类型
        String marketPriceLimit = dictMap.get(MxDict.CSTR_PRICE_TYPE_MKT, ins.getOrderAdvice().getMarketPriceLimit());
        entrust.setOrderTypeStr("市价-" + marketPriceLimit);
    }

    private void resetCommonFixedPrice(CcsCancelEntrust entrust, CcsOrder ccsOrder, int limitType, double price) {
        // limitType 1 caps the price, 2 excludes the order from replacing and 4 floors the price;
        // other values change nothing. Example for 1: a cap of 10.50 and a new price of 10.80 give
        // 10.50.
        if (Integer.valueOf("1").intValue() == limitType) {
            // 1-上限
            // 委托价格大于指令设定的价格，更改委托的报价方式
            if (ccsOrder.getNewPrice() > price) {
                entrust.setPrice(price);
                ccsOrder.setNewPrice(price);
                entrust.setIsModified(true);
                entrust.setTip("超出指令上限，价格调整为上限值。" + entrust.getTip());
            }
        } else if (Integer.valueOf("2").intValue() == limitType) {
            // 2-指定价
            resetZero(entrust, ccsOrder);
            entrust.setTip("指令指定价委托，不会触发撤下。" + entrust.getTip());
        } else if (Integer.valueOf("4").intValue() == limitType) {
            // 4-下限
            // 委托价格小于指令设定的价格，更改委托的报价方式
            if (ccsOrder.getNewPrice() < price) {
                entrust.setPrice(price);
                ccsOrder.setNewPrice(price);
                entrust.setIsModified(true);
                entrust.setTip("超出指令下限，价格调整为下限值。" + entrust.getTip());
            }
        }
    }

    private void resetAlgoInsPrice(CcsCancelEntrust entrust, CcsOrder ccsOrder, Instruction ins) {
        // Algorithm-instruction orders are always excluded from cancel-and-replace, whatever their
        // price.
        resetZero(entrust, ccsOrder);
        entrust.setTip("算法指令，不会触发撤下。" + entrust.getTip());
    }

    private void resetBasketInsPrice(CcsCancelEntrust entrust, CcsOrder ccsOrder, Instruction ins) {
        // Fixed-price limit 3 changes nothing, 2 excludes the order, and 1, 4 and 5 apply the
        // matching component's per-side price bound.
        switch (String.valueOf(ins.getBasketOrderAdvice().getFixedPriceLimit())) {
        case "3":
            break;
        case "1":
        case "4":
        case "5":
            BasketSecurityInst bsInst = null;

            for (BasketSecurityInst bsIn : ins.getBasketOrderAdvice().getItemList()) {
                if (bsIn.getExtAccntId().equals(ccsOrder.getExtAccntId()) && bsIn.getExtSecAccntId().equals(ccsOrder.getExtSecAccntId())
                    && bsIn.getSecurityId().equals(ccsOrder.getInstrument().getSecId())
                    && bsIn.getSecurityType().equals(ccsOrder.getInstrument().getSecType())
                    && bsIn.getMarket().equals(ccsOrder.getInstrument().getMarket().getRaw())) {
                    // 根据证券帐户、外部证券账号、证券代码、证券类型
                    // 、市场，唯一定位一个指令篮子成分股
                    bsInst = bsIn;
                    break;
                }
            }
            // When no component matches all five fields, the order is left unchanged.
            if (bsInst == null) {
                return;
            }

            if (Integer.valueOf(ccsOrder.getSide().getRaw()).intValue() == 49) {
                // 买入
                double limitPice = bsInst.getLimitPriceUp();
                // A bound that is not positive means the component sets no limit, so the check is
                // skipped.
                if (limitPice > 0) {
                    if (ccsOrder.getNewPrice() > limitPice) {
                        resetOrderPriceByInsLimit(entrust, ccsOrder, limitPice);
                        entrust.setTip("撤下价格大于指令盘口价限制，已经调整。" + entrust.getTip());
                    }
                }
            } else if (Integer.valueOf(ccsOrder.getSide().getRaw()).intValue() == 50) {
                // 卖出
                double limitPice = bsInst.getLimitPriceLow();

                if (limitPice > 0) {
                    if (ccsOrder.getNewPrice() < limitPice) {
                        // 委托卖出价格小于指令设定的价格，更改委托的报价方式
                        resetOrderPriceByInsLimit(entrust, ccsOrder, limitPice);
                        entrust.setTip("撤下价格小于指令盘口价限制，已经调整。" + entrust.getTip());
                    }
                }
            }

            break;
        case "2":
            resetZero(entrust, ccsOrder);
            entrust.setTip("指令指定价委托，不会触发撤下。" + entrust.getTip());
            break;

        default:
            break;
        }
    }

    private void resetOrderPriceByInsLimit(CcsCancelEntrust entrust, CcsOrder ccsOrder, double limitPice) {
        // 委托价格调整为盘口价限制
        ccsOrder.setNewPrice(limitPice);
        entrust.setPrice(limitPice);

        // Shanghai-market bonds have their amount multiplied by 10. Example: quantity 100 at 101.5
        // gives 101500, while other securities give 10150.
        if ("XSHG".equals(ccsOrder.getInstrument().getMarket().getRaw())
            && "BOND".equals(ccsOrder.getInstrument().getSecType())) {
            entrust.setAmt(entrust.getQuantity() * entrust.getPrice() * 10);
        } else {
            entrust.setAmt(entrust.getQuantity() * entrust.getPrice());
        }

        entrust.setIsModified(true);
    }

    private void resetZero(CcsCancelEntrust entrust, CcsOrder ccsOrder) {
        // Zeroing price, quantity and amount, together with clearing canCancelReplace, keeps the
        // order out of the replace batch and its totals.
        entrust.setPrice(0.0);// 清零处理，不参与撤单重下
        entrust.setQuantity(0L);// 清零数量
        entrust.setAmt(0.0);
        ccsOrder.setCanCancelReplace(false);
        entrust.setIsModified(true);
    }

    /**
     * SAT交易乙类户查询价格类型，并进行前端校验
     * 
     * @param enOrMap
     *            撤单记录与委托的对应关系
     */
    public void checkSATPrice(Map<CcsCancelEntrust, CcsOrder> enOrMap) {
        for (Map.Entry<CcsCancelEntrust, CcsOrder> entry : enOrMap.entrySet()) {
            CcsCancelEntrust entrust = entry.getKey();
            CcsOrder ccsOrder = entry.getValue();

            if (!StringUtils.isEmpty(ccsOrder.getReference())) {
                continue;
            }

            if (Integer.valueOf(ccsOrder.getSide().getRaw()).intValue() == 49) {
                // 买入，撤下价格不得高于保护价（原委托价格）
                if (entrust.getPrice() > ccsOrder.getPrice()) {
                    // Only blocks the replace and notes why; the entrust price itself is not
                    // changed.
                    ccsOrder.setCanCancelReplace(false);
                    entrust.setIsModified(true);
                    entrust.setTip("撤下价格大于保护价，不允许撤单重下。" + entrust.getTip());
                }
            } else if (Integer.valueOf(ccsOrder.getSide().getRaw()).intValue() == 50) {
                // 卖出，撤下价格不得低于保护价（原委托价格）
                if (entrust.getPrice() < ccsOrder.getPrice()) {
                    ccsOrder.setCanCancelReplace(false);
                    entrust.setIsModified(true);
                    entrust.setTip("撤下价格小于保护价，不允许撤单重下。" + entrust.getTip());
                }
            }
        }
    }

    public Set<String> getInvestorSecIds() {
        // Delegates to the injected portfolio account model.
        return portfAccntModel.getInvestorSecIds();
    }
}
