/*
 * Supports the unfinished-order view: it sends cancel and cancel-and-replace requests as events,
 * subscribes ten-level market depth for orders, and works out replacement prices from a chosen
 * depth level, a float and the limit-up/limit-down prices. init() builds the price-type node tree
 * and subscribes to settings refreshes. doSet() reads the cancel-popup flag only after setType()
 * has supplied a panel type and menu id. checkInstructionPrice() and checkSATPrice() change the
 * CcsCancelEntrust/CcsOrder pairs of the map passed in, in place: new price, amount, tip text,
 * modified flag and whether cancel-replace is allowed.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.data.utils.Gears;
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
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.mng.InstructionMng;
import cms.tmx.query.current.mng.OrderMng;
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
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 未完成委托模型：撤单、撤单重下及重下价格校验
 */
@Singleton
@Creatable
public class CcsUnfinishedOrderModel extends CcsOrderModel {

    // 价格类型
    private ObjectProperty<MxNode>      priceType = new SimpleObjectProperty<>();

    // 浮动价格
    private StringProperty              priceFloat = new SimpleStringProperty("0");

    // 浮动单位
    private StringProperty              floatUnit = new SimpleStringProperty();

    /**
     * Starts true and is replaced by doSet() whenever the loaded user settings are
     * CcsTradeSettings.
     */
    private boolean                     popBeforeCancel = true;

    // 盘口结构
    private MxNode                      nodeHandicap;

    @Inject
    private MEventService               es;

    @Inject
    private ExecutorService             exe;

    @Inject
    private CcsOrderModel               mOrder;

    @Inject
    private IRefDataMng                 refMng;

    @Inject
    private IMarketDataMng              marketMng;

    protected Map<FundAccount,OrderMng>                     mapQuery = new ConcurrentHashMap<>();

    @Inject
    private IDictMap                    dictMap;

    @Inject
    protected MObjFactory               of;

    /**
     * Drives query(); init() gives it an interval of 3000.
     */
    @Inject
    protected MScheduler                sdFullQuery;

    @Inject
    	private InstructionMng				instructionMng;	//指令数据管理
	
	@Inject
	protected CcsAccountMap             accntMap;

    /** 用户设置管理 */
    @Inject
    private IUserSettingsService         usMng;

    /** 功能面板类型 */
    private String funcPanelType;

    /** 用户设置菜单id */
    private String menuId;

    private static final Logger logger = LogManager.getLogger(CcsUnfinishedOrderModel.class);

    @Inject
    protected IFundAccountService     faccService;

    @Inject
    private InstructionModel instructionModel;

    /**
     * Held in a field so that close() unsubscribes the same handler instance that init()
     * subscribed.
     */
    private MEventHandler settingsHandler = event -> doSet();

    /**
     * Order matters here: the flag is set before super.init(), so the base initialisation already
     * sees this model as the unfinished-order one. The price-type tree is then built and published
     * before settings events can arrive.
     */
    @Override @PostConstruct
    public void init() {
        isUnfinishedOrder = true;
        super.init();
        nodeHandicap = MxNodeFactory.createNew("handicap", "0");
        initPriceType(nodeHandicap);
        this.setPriceType(nodeHandicap);
        // Every SETTINGS_REFRESH event re-runs doSet(), so a changed popup preference applies
        // without re-creating the model.
        es.subscribe(MxDict.SETTINGS_REFRESH, settingsHandler);
        sdFullQuery.setInterval(3000);
    }

    /**
     * Undoes the subscription made in init(); it relies on settingsHandler being the same object.
     */
    @PreDestroy
    private void close() {
        es.unSubscribe(MxDict.SETTINGS_REFRESH, settingsHandler);
    }

    /**
     * Hands fullQuery() to the scheduler instead of running it on the caller's thread. A failed
     * refresh is only logged, never rethrown to the scheduler.
     */
    @Override
    public void query() {
        sdFullQuery.schedule(event -> {
            try {
                this.fullQuery();
            } catch (MException e) {
                logger.error("未完成委托刷新失败", e);
            }
        });
    }

    /**
     * Must be called before doSet() has any effect, because doSet() returns at once while either
     * value is null.
     */
    public void setType(String funcPanelType, String menuId) {
        this.funcPanelType = funcPanelType;
        this.menuId = menuId;
    }

    /**
     * Popup-before-cancel is enabled only when the stored value is exactly "1"; any other string
     * disables it. Settings of another type leave the current flag unchanged.
     */
    public void doSet() {
        try {
            if (null == funcPanelType || null == menuId) {
                return;
            }
            BaseSettings settings = usMng.getSettingsDetail(funcPanelType, menuId);
            if (settings instanceof CcsTradeSettings) {
                this.setPopBeforeCancel(CcsTradeSettings.class.cast(settings).getPopBeforeCancel().equals("1"));
            }
        } catch (MException e) {
            logger.error("加载用户设置数据失败", e);
        }
    }

    /**
     * removeOthers() keeps at most an existing "100" child, and the loop-free adds then append
     * -10..-1, 0, 1..10 and -100 in that order. These raw values are the codes getPrice()
     * understands: 0 is the last price, 1..10 are buy levels, -1..-10 are sell levels, 100 is the
     * limit-up price and -100 is the limit-down price.
     */
    private void initPriceType(MxNode node){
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
     * Deletes every child whose raw value differs from raw; removal goes through the iterator so
     * the list can be changed while it is walked. If no child matches, the node ends up empty.
     */
    public void removeOthers(MxNode mxNode,String raw){
        Iterator<MxNode> it = mxNode.getNodes().iterator();
        while (it.hasNext()) {
            MxNode node =  it.next();
            if (!node.getRaw().equals(raw)) {
                it.remove();
            }
        }
    }

    /**
     * Wraps the whole list in one event and publishes it as CCS_CANCEL_ORDER. The same event
     * object is returned to the caller. synchronized keeps concurrent cancel and replace sends
     * from interleaving through this model.
     */
    public synchronized MEvent cancel(List<CcsOrder> list){
        MEvent event = new MEvent();
        event.setObj(list);
        es.sendEvent(MxDict.CCS_CANCEL_ORDER, event);
        return event;
    }

    /**
     * Same as cancel() but published as CCS_REPLACE_ORDER for cancel-and-replace.
     */
    public synchronized MEvent cancelAndOrder(List<CcsOrder> list){
        MEvent event = new MEvent();
        event.setObj(list);
        es.sendEvent(MxDict.CCS_REPLACE_ORDER, event);
        return event;
    }

    /**
     * 订阅行情信息
     *
     * @param list  订单列表
     */
    public void queryMarketItem(List<CcsOrder> list) {
        // Orders whose instrument has no reference item are skipped silently, and duplicate
        // instruments are not removed. Both sides request levels 1 to 10, which matches the ten
        // depth codes in the price-type tree. No request is sent when nothing resolved.
        List<RefItem> listItem = new LinkedList<>();
        for (CcsOrder order : list) {
            RefItem refItem = refMng.getItem(order.getInstrument().getSecType(),order
                    .getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
            if (null != refItem) {
                listItem.add(refItem);
            }
        }
        Gears gears = new Gears();
        gears.setBuy(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });
        gears.setSell(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });
        if (!listItem.isEmpty()) {
            marketMng.query(listItem, gears);
        }
    }

    /**
     * Returns null when the instrument is unknown to the reference data; otherwise it returns
     * whatever the market data manager holds for it.
     */
    private MarketItem getMktItemByOrder(Order order) {
        RefItem refItem = refMng
                .getItem(order.getInstrument().getSecType(), order.getInstrument().getMarket().getRaw(),
                        order.getInstrument().getSecId());
        if (null == refItem) {
            return null;
        }
        return marketMng.getInfo(refItem);
    }

    /**
     * 单次操作的新价格计算：1、依据价格类型取盘口价格 2、依据价格单位-%或元，计算浮动后的委托价格
     * 3、依据涨跌停，修改委托价格 4、按精度和买卖方向处理小数位
     *
     * @param order         委托
     * @param priceType     价格类型
     * @param floatUnit     价格浮动单位
     * @param priceFloat    价格浮动值
     * @return              返回新的委托价格
     */
    public double getNewPrice(Order order, int priceType, String floatUnit, String priceFloat){

        // Worked case with priceType 1, buy level 1 at 10.005 and scale 2: rounding half up gives
        // 10.01. A "%" float of "1" gives 10.01×1.01 = 10.1101, which is below a limit-up of 11.
        // Rounding to four places leaves 10.1101. A buy ("49") then rounds down to 10.10; a sell
        // ("50") rounds up to 10.11. Returns 0.0 when no market data is available.
        double price = 0.0;

        // 盘口数据
        MarketItem mktItem = getMktItemByOrder(order);
        if (null == mktItem) {
            return 0.0;
        }

        price = getPrice(priceType,mktItem);
        int scale = mktItem.getRefItem().getScale();
        BigDecimal bg = BigDecimal.valueOf(price);
        price = bg.setScale(scale,BigDecimal.ROUND_HALF_UP).doubleValue();

        // 价格浮动
        if(floatUnit.equals("元")){
            price+=Double.parseDouble("".equals(priceFloat)?"0":priceFloat);
        }else if(floatUnit.equals("%")){
            BigDecimal floatP = BigDecimal.valueOf(1).add((new BigDecimal("".equals(priceFloat)?"0":priceFloat)).multiply(BigDecimal.valueOf(0.01)));
            price = (BigDecimal.valueOf(price).multiply(floatP)).doubleValue();
        }
        // 上下限处理
		if (!"BOND".equals(order.getInstrument().getSecType()) && !"REPO".equals(order.getInstrument().getSecType()) && !"PLEDGE".equals(order.getInstrument().getSecType())
				&& mktItem.getUpLimitPrice()>0 && price>mktItem.getUpLimitPrice()){
			price = mktItem.getUpLimitPrice();
		}else if (!"BOND".equals(order.getInstrument().getSecType()) && !"REPO".equals(order.getInstrument().getSecType()) && !"PLEDGE".equals(order.getInstrument().getSecType())
				&& mktItem.getDownLimitPrice()>0 && price<mktItem.getDownLimitPrice()){
			price = mktItem.getDownLimitPrice();
		}
        // 精度处理
        bg = new BigDecimal(String.valueOf(Math.round(price*10000)/10000.0));
        if ("49".equals(order.getSide().getRaw())) {//买入 向下取整
            price = bg.setScale(scale,BigDecimal.ROUND_DOWN).doubleValue();
        }else if ("50".equals(order.getSide().getRaw())) {//卖出 向上取整
            price = bg.setScale(scale,BigDecimal.ROUND_UP).doubleValue();
        }

        return price;

    }

    /**
     * Maps a price-type code to a price, falling back to the close price whenever the preferred
     * value is not positive.
     */
    private double getPrice(int i,MarketItem mktItem) {
        // 盘口数据
        double price = 0.0;
        if(i == 0){
            if(mktItem.getNowPrice() >0)
                price = mktItem.getNowPrice();
            else
                price = mktItem.getClosePrice();
        }else if(i == 100){
            if(mktItem.getUpLimitPrice() >0)
                price = mktItem.getUpLimitPrice();
            else
                price = mktItem.getClosePrice();

        if(mktItem.getRefItem() != null && "BOND".equals(mktItem.getRefItem().getType()))
            price = 0;
        }else if(i == -100){
            if(mktItem.getDownLimitPrice() >0)
                price = mktItem.getDownLimitPrice();
            else
                price = mktItem.getClosePrice();

            if(mktItem.getRefItem() != null && "BOND".equals(mktItem.getRefItem().getType()))
                price = 0;
        }else{
            // Walks from level i toward level 1 until a positive price turns up. For example, with
            // i = 3, level 3 at 0 and level 2 at 9.98, the result is 9.98. The size check skips
            // levels that were not received. If levels 1..i all give nothing, i reaches 0 and the
            // last price or close price is used.
            if(i>0){
                do{
                    price = 0;
                    if(i>0 && mktItem.getListBuyHandicap().size()>i-1){
                        price = mktItem.getListBuyHandicap().get(i-1).getPrice();
                    }
                    i-=1;

                }while(price<=0 && i>0);
                if(price<=0 && i==0){
                    if(mktItem.getNowPrice() >0)
                        price = mktItem.getNowPrice();
                    else
                        price = mktItem.getClosePrice();
                }
            }else if(i<0){
                // Same walk on the sell side, using the absolute value of the code as the level.
                i=Math.abs(i);
                do{
                    price = 0;
                    if(i>0 && mktItem.getListSellHandicap().size()>i-1){
                        price = mktItem.getListSellHandicap().get(i-1).getPrice();
                    }
                    i-=1;

                }while(price<=0 && i>0);
                if(price<=0 && i==0){
                    if(mktItem.getNowPrice() >0)
                        price = mktItem.getNowPrice();
                    else
                        price = mktItem.getClosePrice();
                }
            }
        }
        return price;
    }



    /*
        撤单按指令id查询指令，再根据指令类型校验撤单重下的价格
    */
    public void checkInstructionPrice(Map<CcsCancelEntrust,CcsOrder> enOrMap,List<String> referenceIds) throws MException {
        // Collectors.toMap throws IllegalStateException if the query returns two instructions with
        // the same id. Entrusts whose reference matches no returned instruction are left
        // untouched.
        List<Instruction> instructions = instructionMng.query(referenceIds);
        Map<String,Instruction> insMap =
                instructions.stream().collect(Collectors.toMap(Instruction::getId, t -> t));
        for (CcsCancelEntrust entrust : enOrMap.keySet()) {
            Instruction instruction = insMap.get(entrust.getReference());
            if (null != instruction) {
                checkPriceByType(entrust, enOrMap.get(entrust), instruction);
            }
        }
    }

    /**
     * Basket types load their component items first; a failure there is only logged, and the check
     * goes on with whatever basket data the instruction already has. Type codes not listed leave
     * the pair unchanged.
     */
    private void checkPriceByType(CcsCancelEntrust entrust,CcsOrder ccsOrder,Instruction ins) {
        switch (ins.getType().getRaw()) {
            case "5" :
            case "4" :
            case "12" :
            case "13" :
                // 篮子类指令
                try {
                    instructionModel.queryBasketItemsWithoutResource(ins);
                } catch (Exception | MException e) {
                    logger.error("查询指令篮子成分股信息失败", e);
                }
                resetBasketInsPrice(entrust, ccsOrder, ins);
                return;
            case "3" :
            case "2" :
                resetCommonInsPrice(entrust, ccsOrder, ins);
                return;
            case "8" ://算法指令
            case "9" :
                resetAlgoInsPrice(entrust, ccsOrder, ins);
                return;
            default:
                return;
        }
    }

    /**
     * The action depends on the instruction's advised order type. Depth price (0) caps or floors
     * the new price at a depth-derived limit, market (49) and limit (50) delegate, and post-close
     * fixed price (99) pins the new price to the original one. Tips are prepended to any existing
     * tip.
     */
    private void resetCommonInsPrice(CcsCancelEntrust entrust,CcsOrder ccsOrder, Instruction ins) {
        int ordType = ins.getOrderAdvice().getOrdType();
        switch (ordType) {
            case 0 : {//盘口价
                // The limit is taken with no float, so it is the rounded, clamped depth price for
                // the instruction's bid/ask type.
                double limitPice = getNewPrice(ccsOrder, ins.getOrderAdvice().getPriceTypeBidAsk(), "", "");
                if (ins.getOrderAdvice().getSide() == '1' || ins.getOrderAdvice().getSide() == 'G') {
                    // For side codes '1' and 'G' a zero limit, meaning no market data, skips the
                    // cap.
                    if (0 != limitPice && ccsOrder.getNewPrice() > limitPice) {
                        resetOrderPriceByInsLimit(entrust,ccsOrder,limitPice);
                        entrust.setTip(new StringBuilder("撤下价格大于指令盘口价限制，已经调整。")
                                .append(entrust.getTip()).toString());
                    }
                } else if (ins.getOrderAdvice().getSide() == '2' || ins.getOrderAdvice().getSide() == 'F') {
                    if (ccsOrder.getNewPrice() < limitPice) {
                        resetOrderPriceByInsLimit(entrust,ccsOrder,limitPice);
                        entrust.setTip(new StringBuilder("撤下价格小于指令盘口价限制，已经调整。")
                                .append(entrust.getTip()).toString());
                    }
                }
                return;
            }
            case 49 ://市价单
                resetCommonMarketPrice(entrust,ccsOrder,ins);
                return;
            case 50 ://限价单
                resetCommonFixedPrice(entrust,ccsOrder,ins.getOrderAdvice().getPriceLimit(),ins.getOrderAdvice().getPrice());
                return ;
            case 99 ://盘后固定价格单
                entrust.setOrderTypeStr("盘后固定价");
                // 更新价格
                if (ccsOrder.getNewPrice() != ccsOrder.getPrice()) {
                    ccsOrder.setNewPrice(ccsOrder.getPrice());
                    entrust.setTip(new StringBuilder("盘后固定价只能以固定价格委托，已经调整。")
                            .append(entrust.getTip()).toString());
                }
                entrust.setPrice(ccsOrder.getPrice());
                entrust.setIsModified(true);
                return ;
            default: return;
        }
    }

    /**
     * Writes the limit into both the order's new price and the entrust, then recomputes the
     * amount. Example with 100 units at 101.5: XSHG BOND gives 101500, anything else gives 10150.
     */
    private void resetOrderPriceByInsLimit(CcsCancelEntrust entrust,CcsOrder ccsOrder,double limitPice) {
        ccsOrder.setNewPrice(limitPice);
        entrust.setPrice(limitPice);
        if (("XSHG".equals(ccsOrder.getInstrument().getMarket().getRaw())) && ("BOND".equals(ccsOrder.getInstrument().getSecType()))) {
            entrust.setAmt(entrust.getQuantity() * entrust.getPrice()* 10);
        } else {
            entrust.setAmt(entrust.getQuantity() * entrust.getPrice());
        }
        entrust.setIsModified(true);
    }

    /**
     * Securities whose id starts with "688" keep the original price. Others become price-0 market
     * orders whose amount is estimated from the limit-up price (side '1'/'G') or the limit-down
     * price (side '2'/'F'). Any other side code leaves the amount as it was. Order type,
     * time-in-force, max levels and the display string always come from the instruction.
     */
    private void resetCommonMarketPrice(CcsCancelEntrust entrust,CcsOrder ccsOrder,Instruction ins) {
        if (ccsOrder.getSecId().startsWith("688")) {
            //688开头的证券沿用原委托价
            ccsOrder.setNewPrice(ccsOrder.getPrice());
            entrust.setPrice(ccsOrder.getPrice());
        } else {
            //其他证券类型默认市价单
            ccsOrder.setNewPrice(0.0);
            entrust.setPrice(0.0);
            //按涨跌停价估算委托金额
            MarketItem mktItemByOrder = getMktItemByOrder(ccsOrder);
            if (null == mktItemByOrder) {
                entrust.setAmt(0.0);;
            } else if (ins.getOrderAdvice().getSide() == '1' || ins.getOrderAdvice().getSide() == 'G') {
                entrust.setAmt(entrust.getQuantity() * mktItemByOrder.getUpLimitPrice());
            } else if (ins.getOrderAdvice().getSide() == '2' || ins.getOrderAdvice().getSide() == 'F') {
                entrust.setAmt(entrust.getQuantity() * mktItemByOrder.getDownLimitPrice());
            }
        }
        ccsOrder.setOrdType(49);
        //时间限制类型取自源指令
        ccsOrder.setTif(ins.getOrderAdvice().getTif());
        ccsOrder.setMaxLevels(ins.getOrderAdvice().getMaxLevels());
        String marketPriceLimit = dictMap.get(MxDict.CSTR_PRICE_TYPE_MKT, ins.getOrderAdvice().getMarketPriceLimit());
        entrust.setOrderTypeStr(new StringBuilder("市价-").append(marketPriceLimit).toString());
    }

    /**
     * Limit type 1 caps the new price at price, 4 floors it, and 2 (fixed price) zeroes the
     * entrust and blocks replacement. Any other type changes nothing.
     */
    private void resetCommonFixedPrice(CcsCancelEntrust entrust,CcsOrder ccsOrder,int limitType,double price) {
        if ((Integer.valueOf("1")) == limitType) {
            //限制类型为上限
            if (ccsOrder.getNewPrice() > price) {
                resetOrderPriceByInsLimit(entrust,ccsOrder,price);
                entrust.setTip(new StringBuilder("超出指令上限，价格调整为上限值。")
                        .append(entrust.getTip()).toString());
            }
        } else if ((Integer.valueOf("2") == limitType)) {
            //限制类型为固定价
            resetZero(entrust,ccsOrder);
            entrust.setTip(new StringBuilder("指令指定价委托，不会触发撤下。")
                    .append(entrust.getTip()).toString());
        } else if ((Integer.valueOf("4") == limitType)) {
            //限制类型为下限
            if (ccsOrder.getNewPrice() < price) {
                resetOrderPriceByInsLimit(entrust,ccsOrder,price);
                entrust.setTip(new StringBuilder("超出指令下限，价格调整为下限值。")
                        .append(entrust.getTip()).toString());
            }
        }
    }

    // 算法指令不支持撤单重下
    private void resetAlgoInsPrice(CcsCancelEntrust entrust,CcsOrder ccsOrder,Instruction ins) {
        resetZero(entrust,ccsOrder);
        entrust.setTip(new StringBuilder("算法指令，不会触发撤下。")
                .append(entrust.getTip()).toString());
    }

    /**
     * Fixed-price-limit 3 skips any check, and 2 zeroes the entrust. 1, 4 and 5 look up the first
     * basket component that matches account, security account, security id, type and market. Buys
     * are then capped at its upper limit and sells floored at its lower limit. A limit of 0 means
     * no limit. Without a matching component the pair is unchanged.
     */
    private void resetBasketInsPrice(CcsCancelEntrust entrust,CcsOrder ccsOrder,Instruction ins) {
        //委托定价逻辑，查找指令电子篮子，然后比较
        switch (String.valueOf(ins.getBasketOrderAdvice().getFixedPriceLimit())) {
            case "3" :
                return;
            case "2" :
                //限制类型为固定价
                resetZero(entrust,ccsOrder);
                entrust.setTip(new StringBuilder("指令指定价委托，不会触发撤下。")
                        .append(entrust.getTip()).toString());
                return;
            case "1" :
            case "4" :
            case "5" :
                //按篮子成分的上下限价格校验
                BasketSecurityInst bsInst = null;
                for (BasketSecurityInst bsIn : ins.getBasketOrderAdvice().getItemList()) {
                    if (bsIn.getExtAccntId().equals(ccsOrder.getExtAccntId()) &&
                            bsIn.getExtSecAccntId().equals(ccsOrder.getExtSecAccntId()) &&
                            bsIn.getSecurityId().equals(ccsOrder.getInstrument().getSecId()) &&
                            bsIn.getSecurityType().equals(ccsOrder.getInstrument().getSecType()) &&
                            bsIn.getMarket().equals(ccsOrder.getInstrument().getMarket().getRaw())) {
                        bsInst = bsIn;
                        break;
                    }
                }
                if (null == bsInst) return;
                if ((Integer.valueOf(ccsOrder.getSide().getRaw()) == 49)) {
                    double limitPice =bsInst.getLimitPriceUp();
                    //买入委托 限制价格为0时，表示没有价格限制
                    if (limitPice > 0 && ccsOrder.getNewPrice() > limitPice) {
                        resetOrderPriceByInsLimit(entrust,ccsOrder,limitPice);
                        entrust.setTip(new StringBuilder("撤下价格大于指令盘口价限制，已经调整。")
                                .append(entrust.getTip()).toString());

                    }
                } else if ((Integer.valueOf(ccsOrder.getSide().getRaw()) == 50)) {
                    //卖出委托 限制价格为0时，表示没有价格限制
                    double limitPice = bsInst.getLimitPriceLow();
                    if (limitPice > 0 && ccsOrder.getNewPrice() < limitPice) {
                        resetOrderPriceByInsLimit(entrust,ccsOrder,limitPice);
                        entrust.setTip(new StringBuilder("撤下价格小于指令盘口价限制，已经调整。")
                                .append(entrust.getTip()).toString());
                    }
                }
        }
    }

    /**
     * Marks the entrust as a zero replacement: price, quantity and amount all become 0, and the
     * order can no longer be cancelled and replaced.
     */
    private void resetZero(CcsCancelEntrust entrust,CcsOrder ccsOrder) {
        entrust.setPrice(0);
        entrust.setQuantity(0l);
        entrust.setAmt(0);
        ccsOrder.setCanCancelReplace(false);
        entrust.setIsModified(true);
    }

    /*
        无指令的委托按原委托价（保护价）校验能否撤单重下
     */
    public void checkSATPrice(Map<CcsCancelEntrust,CcsOrder> enOrMap) {
        Iterator<Map.Entry<CcsCancelEntrust,CcsOrder>> it = enOrMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<CcsCancelEntrust,CcsOrder> entry = it.next();
            CcsCancelEntrust entrust = entry.getKey();
            CcsOrder ccsOrder = entry.getValue();
            if(StringUtils.isEmpty(ccsOrder.getReference())) {
                if (Integer.valueOf(ccsOrder.getSide().getRaw()) == 49) {
                    if (entrust.getPrice() > ccsOrder.getPrice()) {
                        ccsOrder.setCanCancelReplace(false); //不支持撤单重下
                        entrust.setIsModified(true);
                        entrust.setTip(new StringBuilder("撤下价格大于保护价，不允许撤单重下。")
                                .append(entrust.getTip()).toString());
                    }
                } else if (Integer.valueOf(ccsOrder.getSide().getRaw()) == 50) {
                    if (entrust.getPrice() < ccsOrder.getPrice()) {
                        ccsOrder.setCanCancelReplace(false); //不支持撤单重下
                        entrust.setIsModified(true);
                        entrust.setTip(new StringBuilder("撤下价格小于保护价，不允许撤单重下。")
                                .append(entrust.getTip()).toString());
                    }
                }
            }
        }
    }

	/**
	 * 获取用户加载的股东号列表
	 * 
	 * @return 股东号列表
	 */
	public Set<String> getInvestorSecIds() {
		
		// Delegates directly to the shared account map.
		return accntMap.getInvestorSecIds();
	}
    
     
    // 核心委托属性 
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
     * Read by callers to decide whether to confirm before cancelling; doSet() keeps it in line
     * with user settings.
     */
    public boolean isPopBeforeCancel() {
		return popBeforeCancel;
	}
    public void setPopBeforeCancel(boolean popBeforeCancel) {
		this.popBeforeCancel = popBeforeCancel;
	}
}
