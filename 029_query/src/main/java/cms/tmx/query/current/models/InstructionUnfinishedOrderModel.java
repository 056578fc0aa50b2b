/*
 * Keeps the list of cancellable orders for an instruction and prepares cancel-and-replace requests
 * for them. Orders come from the injected InstructionOrderModel: each change there rebuilds the
 * local list from its cancellable CcsOrder entries and fires changed(), while query and initQuery
 * schedule repeated full queries. getNewPrice derives a replacement price from the depth level
 * chosen by a price type plus a float, then clamps it to the limit prices and rounds it by side.
 * checkInstructionPrice and checkSATPrice then adjust or block each CcsCancelEntrust against its
 * instruction's price rules or against the original order price. cancel and cancelAndOrder publish
 * the chosen orders as events, and setType must run before doSet can load the pop-before-cancel
 * setting.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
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
import cms.tmx.javafx.MxModel;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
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

@Creatable
public class InstructionUnfinishedOrderModel extends MxModel {

	private ObjectProperty<MxNode> priceType = new SimpleObjectProperty<>();
	
	/**
	 * Float applied to the replacement price; it starts at "0", and an empty string is read as 0
	 * by getNewPrice.
	 */
	private StringProperty priceFloat = new SimpleStringProperty("0");
	/**
	 * Unit of priceFloat; getNewPrice applies the float only for "元" (added as an absolute amount)
	 * or "%" (applied as a percentage), and starts as null.
	 */
	private StringProperty floatUnit = new SimpleStringProperty();
	/**
	 * Starts true and is overwritten by doSet whenever the user's trade settings are loaded.
	 */
	private boolean popBeforeCancel = true;
	//MxNode实例，封装行情档位数值
	private MxNode nodeHandicap;
	@Inject
	private MEventService es;
	
	@Inject
	private ExecutorService exe;
	@Inject//下单

	private InstructionOrderModel orderModel;
	//指令
	private Instruction instruction;
	@Inject
	private IRefDataMng refMng;
	@Inject
	private IMarketDataMng marketMng;
	protected Map<FundAccount, OrderMng> mapQuery = new ConcurrentHashMap<>();
	@Inject
	private IDictMap dictMap;
	@Inject
	protected MObjFactory of;
	@Inject
	protected MScheduler sdFullQuery;
	
	@Inject
	private InstructionMng instructionMng;
	
	@Inject
	protected CcsAccountMap accntMap;
	@Inject
	private IUserSettingsService usMng;
	private String funcPanelType;
	private String menuId;
	
	private static final Logger logger = LogManager.getLogger(InstructionUnfinishedOrderModel.class);
	
	//列表数据
	private List<CcsOrder> list = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Rebuilds list from scratch on every invalidation of the order model, keeping only orders
	 * that are CcsOrder and report isCanCancel. It iterates while holding the order model's list
	 * lock so that list is not changed mid-loop. The lambda is kept in a field because init
	 * registers it through a WeakInvalidationListener, and this strong reference is what keeps it
	 * alive for as long as this model exists.
	 */
	private InvalidationListener lstnModel = ob -> {
		list.clear();
		synchronized (orderModel.getList()) {
			for (Order order : orderModel.getList()) {
				if(order.isCanCancel()&&order instanceof CcsOrder){
					CcsOrder ccs = CcsOrder.class.cast(order);
					list.add(ccs);
				}
			}
		}
		changed();
	};
	@Inject
	protected IFundAccountService faccService;
	@Inject
	private InstructionModel insModel;
	/**
	 * Held in a field so that close can unsubscribe the same handler instance that init
	 * subscribed.
	 */
	private MEventHandler settingsHandler = event -> doSet();
	
	@PostConstruct
	public void init() {
		// Flags the shared order model so that its queries return only unfinished orders.
		orderModel.setUnfinishedOrder(true);
		nodeHandicap = MxNodeFactory.createNew("handicap", "0");
		// Builds the price-type choices before the node is published as the selected priceType.
		initPriceType(nodeHandicap);
		setPriceType(nodeHandicap);
		// Registered after nodeHandicap is ready, so lstnModel never runs against an uninitialised
		// price type.
		orderModel.changedProperty().addListener(new WeakInvalidationListener(lstnModel));
		es.subscribe(MxDict.SETTINGS_REFRESH, settingsHandler);
		// Sets the repeat interval of 3000 used by the schedules that query and initQuery create.
		sdFullQuery.setInterval(3000);
	}
	
	@PreDestroy
	private void close(){
		es.unSubscribe(MxDict.SETTINGS_REFRESH, settingsHandler);
	}
	/**
	 * 强制查询委托
	 * @throws MException
	 */
	protected void fullQuery() throws MException {
		orderModel.query();
		changed();
	}
	
	/**
	 * Combines the repeating full-query schedule with one immediate query on the executor, so the
	 * list fills without waiting for the first scheduled run. Scheduled failures are logged and
	 * never reach the caller.
	 */
	public void initQuery() {
		sdFullQuery.schedule(event -> {
			try {
				fullQuery();
			} catch (MException e) {
				logger.error("未完成委托刷新失败", e);
			}
		});
		exe.execute(() -> {
			orderModel.query();
		});
	}
	/**
	 * 查询待成交委托
	 */
	public void query() {
		sdFullQuery.schedule(event -> {
			try {
				fullQuery();
			} catch (MException e) {
				logger.error("未完成委托刷新失败", e);
			}
		});
	}
	public void setType(String funcPanelType,String menuId){
		this.funcPanelType = funcPanelType;
		this.menuId = menuId;
	}
	/**
	 * Does nothing until setType has supplied both keys, and it also runs on every
	 * SETTINGS_REFRESH event. Only a CcsTradeSettings result changes popBeforeCancel, which
	 * becomes true only when the stored value equals "1". A load failure is logged and leaves the
	 * previous value in place.
	 */
	public void doSet(){
		try {
			if(funcPanelType==null||menuId==null){
				return;
			}
			BaseSettings settings= usMng.getSettingsDetail(funcPanelType, menuId);
			if(settings instanceof CcsTradeSettings){
				setPopBeforeCancel(CcsTradeSettings.class.cast(settings).getPopBeforeCancel().equals("1"));
			}
		} catch (MException e) {
			logger.error("加载用户设置数据失败", e);
		}
	}
	/**
	 * 初始化价格类型
	 * @param node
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
	 * 删除其他的node
	 * @param mxNode
	 * @param raw
	 */
	public void removeOthers(MxNode mxNode, String raw) {
		// Uses the iterator's own remove so that children can be deleted while the loop walks
		// them.
		Iterator<MxNode> it = mxNode.getNodes().iterator();
		while (it.hasNext()) {
			MxNode node = it.next();
			if (!node.getRaw().equals(raw)) {
				it.remove();
			}
		}
	}
	public List<CcsOrder> getList() {
		return list;
	}

	/**
	 * Wraps the orders in an MEvent, publishes it under CCS_CANCEL_ORDER and returns that same
	 * event to the caller. The synchronized modifier means only one cancel or cancelAndOrder call
	 * on this model runs at a time.
	 */
	public synchronized MEvent cancel(List<CcsOrder> list) {
		MEvent event = new MEvent();
		event.setObj(list);
		es.sendEvent(MxDict.CCS_CANCEL_ORDER, event);
		return event;
	}
	/**
	 * Same pattern as cancel, but the event goes out under CCS_REPLACE_ORDER for
	 * cancel-and-replace.
	 */
	public synchronized MEvent cancelAndOrder(List<CcsOrder> list) {
		MEvent event = new MEvent();
		event.setObj(list);
		es.sendEvent(MxDict.CCS_REPLACE_ORDER, event);
		return event;
	}
	
	/**
	 * Instruments missing from the reference data are skipped. The market query asks for ten buy
	 * and ten sell depth levels, so getPrice can reach levels 1 to 10, and no query is sent when
	 * no instrument resolves.
	 */
	public void queryMarketItem(List<CcsOrder> list){
		List<RefItem> listItem = new LinkedList<>();
		for (CcsOrder order : list) {
			//从静态数据中获取
			RefItem refItem = refMng.getItem(order.getInstrument().getSecType(), order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
			if(refItem!=null){
				listItem.add(refItem);
			}
		}
		Gears gears = new Gears();
		gears.setBuy(new int[] { 1,2,3,4,5,6,7,8,9,10 });
		gears.setSell(new int[] { 1,2,3,4,5,6,7,8,9,10 });
		if(!listItem.isEmpty()){
			marketMng.query(listItem, gears);
		}
	}
	
	/**
	 * Returns null when the instrument is unknown to the reference data; otherwise returns the
	 * market snapshot cached for it.
	 */
	private MarketItem getMktItemByOrder(Order order) {
		RefItem refItem = refMng.getItem(order.getInstrument().getSecType(), order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
		if (refItem == null)
			return null;
		return marketMng.getInfo(refItem);
	}
	
	/**
	 * Returns 0 when there is no market data. Callers passing "" for floatUnit skip the float step
	 * entirely. Worked example with scale 2: a base price of 10.00 with "%" and "2" becomes 10.00
	 * × 1.02 = 10.20. A result of 10.2345 becomes 10.23 for side 49 and 10.24 for side 50, and any
	 * other side keeps the clamped value unrounded to scale.
	 */
	public double getNewPrice(Order order, int priceType, String floatUnit, String priceFloat){
		double price = 0;
		
		MarketItem mktItem = getMktItemByOrder(order);
		if(mktItem==null){
			return 0;
		}
		
		price = getPrice(priceType, mktItem);
		
		int scale = mktItem.getRefItem().getScale();
		BigDecimal bg = new BigDecimal(String.valueOf(price));
		// Rounds the raw book price half-up to the instrument's scale before the float is applied.
		price = bg.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
		
		if(floatUnit.equals("元")){
			price += Double.parseDouble("".equals(priceFloat) ? "0" : priceFloat);
		}else if(floatUnit.equals("%")){
			BigDecimal floatP = new BigDecimal(1).add(new BigDecimal(Double.parseDouble("".equals(priceFloat) ? "0" : priceFloat)).multiply(new BigDecimal(0.01)));
			price = new BigDecimal(price).multiply(floatP).doubleValue();
		}
		
		// Clamps to the positive up or down limit price, except for BOND, REPO and PLEDGE
		// instruments, which are never clamped here.
		if (!"BOND".equals(order.getInstrument().getSecType()) && !"REPO".equals(order.getInstrument().getSecType()) && !"PLEDGE".equals(order.getInstrument().getSecType()) && mktItem.getUpLimitPrice() > 0
				&& price > mktItem.getUpLimitPrice()) {
			price = mktItem.getUpLimitPrice();
		} else if (!"BOND".equals(order.getInstrument().getSecType()) && !"REPO".equals(order.getInstrument().getSecType()) && !"PLEDGE".equals(order.getInstrument().getSecType()) && mktItem.getDownLimitPrice() > 0
				&& price < mktItem.getDownLimitPrice())
			price = mktItem.getDownLimitPrice();
		
		// First rounds to four decimals, and then the side decides the final direction: side 49
		// rounds down and side 50 rounds up.
		bg = new BigDecimal(String.valueOf(Math.round(price * 10000) / 10000.00));
		if ("49".equals(order.getSide().getRaw())) {
			price = bg.setScale(scale, BigDecimal.ROUND_DOWN).doubleValue();
		} else if ("50".equals(order.getSide().getRaw())) {
			price = bg.setScale(scale, BigDecimal.ROUND_UP).doubleValue();
		}
		return price;
		
	}
	
	/**
	 * Picks the base price by type. 0 takes the last price, falling back to close; 100 and -100
	 * take the up or down limit, falling back to close, and are forced to 0 for bonds. Positive
	 * values read the buy book and negative values read the sell book.
	 */
	private double getPrice(int i,MarketItem mktItem){
		double price = 0;
		
		if (i == 0) {
			if (mktItem.getNowPrice() > 0)
				price = mktItem.getNowPrice();
			else
				price = mktItem.getClosePrice();
		} else if (i == 100) {
			if (mktItem.getUpLimitPrice() > 0)
				price = mktItem.getUpLimitPrice();
			else
				price = mktItem.getClosePrice();
			if (mktItem.getRefItem() != null && "BOND".equals(mktItem.getRefItem().getType()))
				price = 0;
		} else if (i == -100) {
			if (mktItem.getDownLimitPrice() > 0)
				price = mktItem.getDownLimitPrice();
			else
				price = mktItem.getClosePrice();
			if (mktItem.getRefItem() != null && "BOND".equals(mktItem.getRefItem().getType()))
				price = 0;
		} else if (i > 0) {
			// Starts at level i and walks toward level 1 until a positive price is found. Example:
			// i=3 with level 3 empty and level 2 at 10.05 gives 10.05. A level past the end of the
			// book counts as 0.
			do {
				price = 0;
				if ((i > 0) && mktItem.getListBuyHandicap().size() > i - 1) {
					price = mktItem.getListBuyHandicap().get(i - 1).getPrice();
				}
				i--;
			} while (price <= 0L && i > 0);

			// Falls back to the last or close price only when the walk reached i==0.
			if (price <= 0L && i == 0) {
				if (mktItem.getNowPrice() > 0L)
					price = mktItem.getNowPrice();
				else
					price = mktItem.getClosePrice();
			}

		} else if (i < 0) {
			// Mirrors the buy-side walk on the sell book using the absolute level. Example: -2
			// with sell level 2 empty falls to sell level 1, and then to last or close price if
			// that is empty too.
			i = Math.abs(i);
			do {
				price = 0;
				if ((i > 0) && mktItem.getListSellHandicap().size() > i - 1) {
					price = mktItem.getListSellHandicap().get(i - 1).getPrice();
				}
				i--;

			} while (price <= 0 && i > 0);

			if (price <= 0 && i == 0) {
				if (mktItem.getNowPrice() > 0)
					price = mktItem.getNowPrice();
				else
					price = mktItem.getClosePrice();
			}

		}
		return price;
	}

	/**
	 * Loads the instructions by reference id and applies the price rules to each entrust whose
	 * reference matches one of them, changing the entrust and order in place. Entrusts with no
	 * matching instruction are left untouched. Collectors.toMap throws IllegalStateException if
	 * two returned instructions share an id.
	 */
	public void checkInstructionPrice(Map<CcsCancelEntrust,CcsOrder> enOrMap,List<String> referenceIds) throws MException{
		List<Instruction> instructions = instructionMng.query(referenceIds);
		Map<String, Instruction> insMap = instructions.stream().collect(Collectors.toMap(Instruction::getId, t->t));
		for (CcsCancelEntrust entrust : enOrMap.keySet()) {
			Instruction instruction = insMap.get(entrust.getReference());
			if(instruction!=null){
                checkPriceByType(entrust, enOrMap.get(entrust), instruction);
			}
		}
	}

	/**
	 * Dispatches on the instruction type's raw value; types not listed here leave the entrust
	 * unchanged. For basket types, a failure to load the basket items is only logged, and the
	 * check then runs on whatever items the instruction already holds.
	 */
	private void checkPriceByType(CcsCancelEntrust entrust, CcsOrder ccsOrder, Instruction ins) {
		switch (ins.getType().getRaw()) {
		case "2":
		case "3":
			resetCommonInsPrice(entrust, ccsOrder, ins);
			break;
		case "8":
		case "9":
			resetAlgoInsPrice(entrust, ccsOrder, ins);
			break;
		case "4":
		case "5":
		case "12":
		case "13":
			try {
				insModel.queryBasketItemsWithoutResource(ins);
			} catch (Exception | MException e) {
				logger.error("查询指令篮子成分股信息失败", e);
			}
			resetBasketInsPrice(entrust, ccsOrder, ins);
			break;
		
		default:
			break;
		}
	}

	/**
	 * 重置【普通指令】价格
	 * @param entrust
	 * @param ccsOrder
	 * @param ins
	 */
	private void resetCommonInsPrice(CcsCancelEntrust entrust,CcsOrder ccsOrder, Instruction ins) {
		// Order type 0 derives a bid-ask limit with no float. For buy or borrow it caps a higher
		// new price, skipping the check when the limit is 0 because market data is missing. For
		// sell or lend it raises a lower price up to the limit. Each adjustment puts its tip in
		// front of any existing tip.
		switch (ins.getOrderAdvice().getOrdType()) {
		case 0:	//按指令盘口价限制
			double limitPice = getNewPrice(ccsOrder, ins.getOrderAdvice().getPriceTypeBidAsk(), "", "");
			
			if (ins.getOrderAdvice().getSide()==BsDict.BUY || ins.getOrderAdvice().getSide()==BsDict.SIDE_BORROW) {	//买
				if (0 != limitPice && ccsOrder.getNewPrice() > limitPice) {
					resetOrderPriceByInsLimit(entrust, ccsOrder, limitPice);
					entrust.setTip(new StringBuilder("撤下价格大于指令盘口价限制，已经调整。").append(entrust.getTip()).toString());
				}
			} else if (ins.getOrderAdvice().getSide()==BsDict.SELL || ins.getOrderAdvice().getSide()==BsDict.SIDE_LEND) {	//卖
				if (ccsOrder.getNewPrice() < limitPice) {
					resetOrderPriceByInsLimit(entrust, ccsOrder, limitPice);
					entrust.setTip(new StringBuilder("撤下价格小于指令盘口价限制，已经调整。").append(entrust.getTip()).toString());
				}
			}
			break;
		case 49:	//市价
			resetCommonMarketPrice(entrust, ccsOrder, ins);
			break;
		case 50:	//固定价
			resetCommonFixedPrice(entrust, ccsOrder, ins.getOrderAdvice().getPriceLimit(), ins.getOrderAdvice().getPrice());
			break;
		case 99: //盘后固定价
			entrust.setOrderTypeStr("盘后固定价");
			// An after-hours fixed-price order must keep its original price, so any edited new
			// price is reset to it.
			if (ccsOrder.getNewPrice() != ccsOrder.getPrice()) {
				ccsOrder.setNewPrice(ccsOrder.getPrice());
				entrust.setTip(new StringBuilder("盘后固定价只能以固定价格委托，已经调整。").append(entrust.getTip()).toString());
			}
			entrust.setPrice(ccsOrder.getPrice());
			entrust.setIsModified(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Moves both the order's new price and the entrust to the limit, then recomputes the amount.
	 * Example for a Shanghai bond: 100 × 99.5 × 10 = 99500.
	 */
	private void resetOrderPriceByInsLimit(CcsCancelEntrust entrust, CcsOrder ccsOrder, double limitPice) {
		ccsOrder.setNewPrice(limitPice);
		entrust.setPrice(limitPice);
		//上海交易所债券，金额按数量×价格×10计算
		if("XSHG".equals(ccsOrder.getInstrument().getMarket().getRaw()) && "BOND".equals(ccsOrder.getInstrument().getSecType())){
			entrust.setAmt(entrust.getQuantity() * entrust.getPrice() * 10);
		}else{
			entrust.setAmt(entrust.getQuantity() * entrust.getPrice());
		}
		entrust.setIsModified(true);
	}

	private void resetCommonMarketPrice(CcsCancelEntrust entrust, CcsOrder ccsOrder, Instruction ins) {
		// Instruments whose id starts with "688" keep their original price. Every other instrument
		// gets a price of 0, and its amount is estimated from the up limit for buy and borrow or
		// from the down limit for sell and lend. The amount is 0 without market data.
		if(ccsOrder.getSecId().startsWith("688")){
			ccsOrder.setNewPrice(ccsOrder.getPrice());
			entrust.setPrice(ccsOrder.getPrice());
		}else{
			ccsOrder.setNewPrice(0);
			entrust.setPrice(0);
			MarketItem mktItemByOrder = getMktItemByOrder(ccsOrder);
			if (mktItemByOrder == null) {
				entrust.setAmt(0);
			} else if (ins.getOrderAdvice().getSide()==BsDict.BUY || ins.getOrderAdvice().getSide()==BsDict.SIDE_BORROW) {	//买
				entrust.setAmt(entrust.getQuantity() * mktItemByOrder.getUpLimitPrice());
			} else if (ins.getOrderAdvice().getSide()==BsDict.SELL || ins.getOrderAdvice().getSide()==BsDict.SIDE_LEND) {	//卖
				entrust.setAmt(entrust.getQuantity() * mktItemByOrder.getDownLimitPrice());
			}
		}
		ccsOrder.setOrdType(49);
		ccsOrder.setTif(ins.getOrderAdvice().getTif());
		ccsOrder.setMaxLevels(ins.getOrderAdvice().getMaxLevels());
		// Labels the entrust "市价-" followed by the dictionary text for the instruction's market
		// price limit code.
		String marketPriceLimit = dictMap.get(MxDict.CSTR_PRICE_TYPE_MKT, ins.getOrderAdvice().getMarketPriceLimit());
		entrust.setOrderTypeStr(new StringBuilder("市价-").append(marketPriceLimit).toString());
	}

	/**
	 * limitType 1 caps the new price at the instruction price and 4 raises it up to that price.
	 * Type 2 zeroes the entrust and blocks replacement, and any other value leaves the entrust as
	 * it is.
	 */
	private void resetCommonFixedPrice(CcsCancelEntrust entrust, CcsOrder ccsOrder, int limitType, double price) {
		if (Integer.valueOf("1") == limitType) {	//指令上限
			if (ccsOrder.getNewPrice() > price) {
				resetOrderPriceByInsLimit(entrust, ccsOrder, price);
				entrust.setTip(new StringBuilder("超出指令上限，价格调整为上限值。").append(entrust.getTip()).toString());
			}
		} else if (Integer.valueOf("2") == limitType) {	//指令指定价
			resetZero(entrust, ccsOrder);
			entrust.setTip(new StringBuilder("指令指定价委托，不会触发撤下。").append(entrust.getTip()).toString());
		} else if (Integer.valueOf("4") == limitType) {	//指定下限
			if (ccsOrder.getNewPrice() < price) {
				resetOrderPriceByInsLimit(entrust, ccsOrder, price);
				entrust.setTip(new StringBuilder("超出指令下限，价格调整为下限值。").append(entrust.getTip()).toString());
			}
		}
	}

	/**
	 * Algorithm instructions are never replaced here: the entrust is always zeroed and tagged with
	 * a tip.
	 */
	private void resetAlgoInsPrice(CcsCancelEntrust entrust, CcsOrder ccsOrder, Instruction ins) {
		resetZero(entrust, ccsOrder);
		entrust.setTip(new StringBuilder("算法指令，不会触发撤下。").append(entrust.getTip()).toString());
	}

	/**
	 * Fixed-price limit 2 blocks replacement and 3 leaves the entrust unchanged. For 1, 4 and 5
	 * the first basket item matching the order's account, securities account, security id, type
	 * and market supplies the bounds. If no item matches, nothing changes.
	 */
	private void resetBasketInsPrice(CcsCancelEntrust entrust, CcsOrder ccsOrder, Instruction ins) {
		switch (String.valueOf(ins.getBasketOrderAdvice().getFixedPriceLimit())) {	//指令指定价
		case "2":
			resetZero(entrust, ccsOrder);
			entrust.setTip(new StringBuilder("指令指定价委托，不会触发撤下。").append(entrust.getTip()).toString());
			break;
		case "3":
			break;
		case "1":
		case "4":
		case "5":
			BasketSecurityInst bsInst = null;
			for (BasketSecurityInst bsIn : ins.getBasketOrderAdvice().getItemList()) {
				if (bsIn.getExtAccntId().equals(ccsOrder.getExtAccntId()) && bsIn.getExtSecAccntId().equals(ccsOrder.getExtSecAccntId()) 
						&& bsIn.getSecurityId().equals(ccsOrder.getInstrument().getSecId()) && bsIn.getSecurityType().equals(ccsOrder.getInstrument().getSecType())
						&& bsIn.getMarket().equals(ccsOrder.getInstrument().getMarket().getRaw()))
				{
					bsInst = bsIn;
					break;
				}
			}
			if (bsInst == null)
				return;
			//买
			if (Integer.valueOf(ccsOrder.getSide().getRaw()) == 49) {
				// Only a positive upper bound from the basket item is enforced on buy side 49;
				// zero or negative means no cap.
				double limitPice = bsInst.getLimitPriceUp();
				if (limitPice > 0 && ccsOrder.getNewPrice() > limitPice) {
					resetOrderPriceByInsLimit(entrust, ccsOrder, limitPice);
					entrust.setTip(new StringBuilder("撤下价格大于指令盘口价限制，已经调整。").append(entrust.getTip()).toString());
				}
				//卖
			} else if (Integer.valueOf(ccsOrder.getSide().getRaw()) == 50) {
				double limitPice = bsInst.getLimitPriceLow();
				if (limitPice > 0 && ccsOrder.getNewPrice() < limitPice) {
					resetOrderPriceByInsLimit(entrust, ccsOrder, limitPice);
					entrust.setTip(new StringBuilder("撤下价格小于指令盘口价限制，已经调整。").append(entrust.getTip()).toString());
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Zeroes price, quantity and amount and clears the order's cancel-replace flag, which marks
	 * the entrust as one that will not be replaced.
	 */
	private void resetZero(CcsCancelEntrust entrust,CcsOrder ccsOrder){
		entrust.setPrice(0);
		entrust.setQuantity(0);
		entrust.setAmt(0);
		ccsOrder.setCanCancelReplace(false);
		entrust.setIsModified(true);
		
	}
	/**
	 * 检查保护价
	 * @param enOrMap
	 */
	public void checkSATPrice(Map<CcsCancelEntrust,CcsOrder> enOrMap){
		for (Map.Entry<CcsCancelEntrust, CcsOrder> entry : enOrMap.entrySet()) {
			CcsCancelEntrust entrust = entry.getKey();
			CcsOrder ccsOrder = entry.getValue();
			if(!StringUtils.isEmpty(ccsOrder.getReference())){
				continue;
			}
			if (Integer.valueOf(ccsOrder.getSide().getRaw()) == 49 ){	//买
				if (entrust.getPrice() > ccsOrder.getPrice()) {
					ccsOrder.setCanCancelReplace(false);
					entrust.setIsModified(true);
					entrust.setTip(new StringBuilder("撤下价格大于保护价，不允许撤单重下。").append(entrust.getTip()).toString());
				}
			} else if (Integer.valueOf(ccsOrder.getSide().getRaw())==50) {	//卖
				if (entrust.getPrice() < ccsOrder.getPrice()) {
					ccsOrder.setCanCancelReplace(false);
					entrust.setIsModified(true);
					entrust.setTip(new StringBuilder("撤下价格小于保护价，不允许撤单重下。").append(entrust.getTip()).toString());
				}
			}
		}
	}
	

	public Set<String> getInvestorSecIds() {
		return accntMap.getInvestorSecIds();
	}



	/**
	 * 获取价格类型
	 * @return
	 */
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
	 * @return the mOrder
	 */
	public InstructionOrderModel getmOrder() {
		return orderModel;
	}

	/**
	 * @param instruction the instruction to set
	 */
	public void setInstruction(Instruction instruction) {
		this.instruction = instruction;
		orderModel.setInstruction(instruction,1,instruction.getMarketGrp());
	}

}
