/*
 * Backs a view of unfinished orders. It sends cancel and cancel-and-replace requests as events,
 * asks for ten-level quotes for the listed orders, and works out replacement prices from those
 * quotes. getNewPrice picks a base price from a bid or ask level, the last price, the close price
 * or a limit price. It then rounds to the instrument's scale, applies a yuan or percent float,
 * clamps to the limit-up/down prices and rounds by side. checkInstructionPrice loads the
 * instructions named by each entrust's reference and, by instruction type, caps, floors or zeroes
 * the entrust's price, quantity and amount, prepending a tip. A settings-refresh subscription,
 * added in init and dropped in close, updates popBeforeCancel once setType has supplied the panel
 * type and menu id.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.data.utils.Gears;
import cms.tmx.define.BsDict;
import cms.tmx.define.IDictMap;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.Order;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.entity.web.settings.CcsTradeSettings;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.mng.InstructionMng;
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
import java.util.stream.Collectors;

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
public class HkwolunUnfinishedOrderModel extends HkwolunOrderModel {
	// 委托价格定价模式
	private ObjectProperty<MxNode> priceType = new SimpleObjectProperty<MxNode>();
	private StringProperty priceFloat = new SimpleStringProperty("0");// 浮动价格
	private StringProperty floatUnit = new SimpleStringProperty(); // 浮动单位

	// 撤单前是否弹窗确认
	private boolean popBeforeCancel = true;

	/**
	 * Root of the price-level choices; init fills its children and also makes it the initial
	 * priceType value.
	 */
	private MxNode nodeHandicap;

	@Inject
	private MEventService es;
	@Inject
	private IRefDataMng refMng;
	@Inject
	private IMarketDataMng marketMng;
	@Inject
	private IDictMap dictMap;
	@Inject
	private InstructionMng instructionMng;
	@Inject
	protected CcsAccountMap accntMap;

	@Inject
	private IUserSettingsService usMng;

	private String funcPanelType;
	private String menuId;

	private static final Logger logger = LogManager.getLogger(HkwolunUnfinishedOrderModel.class);

	/**
	 * Kept in a field so close unsubscribes the very handler instance that init subscribed.
	 */
	private MEventHandler settingsHandler = event -> doSet();

	@Override
	@PostConstruct
	public void init() {
		// Assigned before super.init runs, so anything the parent's init reads from this flag
		// already sees true.
		this.isUnfinishedOrder = true;
		super.init();

		// initPriceType then rebuilds this node's children as levels -10 to 10, matching the level
		// codes getPrice understands.
		nodeHandicap = MxNodeFactory.createNew("handicap", "0");
		initPriceType(nodeHandicap);
		setPriceType(nodeHandicap);

		// Each later settings refresh re-runs doSet, which does nothing until setType has been
		// called.
		es.subscribe(MxDict.SETTINGS_REFRESH, settingsHandler);
	}

	@PreDestroy
	private void close() {
		es.unSubscribe(MxDict.SETTINGS_REFRESH, settingsHandler);
	}

	/**
	 * Both values must be non-null before doSet loads anything; until then popBeforeCancel keeps
	 * its current value.
	 */
	public void setType(String funcPanelType, String menuId) {
		this.funcPanelType = funcPanelType;
		this.menuId = menuId;
	}

	/**
	 * popBeforeCancel becomes true only when the stored flag equals "1". Settings that are not
	 * CcsTradeSettings leave it unchanged, and a failed load is logged instead of thrown.
	 */
	public void doSet() {
		try {
			if (funcPanelType == null || menuId == null) {
				return;
			}
			BaseSettings settings = usMng.getSettingsDetail(funcPanelType, menuId);
			if (settings instanceof CcsTradeSettings) {
				setPopBeforeCancel(CcsTradeSettings.class.cast(settings).getPopBeforeCancel().equals("1"));
			}
		} catch (MException e) {
			logger.error("加载用户设置数据失败", e);
		}
	}

	/**
	 * If the node already had a "-10" child, the result is 21 children from -10 to 10 in ascending
	 * order. Without one, removeOthers drops every child and only -9 to 10 are added.
	 */
	private void initPriceType(MxNode node) {
		// 仅保留-10档，再依次添加-9至10档
		removeOthers(node, "-10");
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
	}

	/**
	 * Every child whose raw differs from the given raw is removed through the iterator while
	 * walking; several children sharing that raw all stay.
	 */
	public void removeOthers(MxNode mxNode, String raw) {
		Iterator<MxNode> it = mxNode.getNodes().iterator();
		while (it.hasNext()) {
			MxNode node = it.next();
			if (!node.getRaw().equals(raw))
				it.remove();
		}
	}

	/**
	 * 撤单
	 * 
	 * @param list
	 * @return
	 */
	public synchronized MEvent cancel(List<CcsOrder> list) {
		// Synchronized, so concurrent calls on this model send one at a time; the event object
		// handed to sendEvent is returned to the caller.
		MEvent event = new MEvent();
		event.setObj(list);
		es.sendEvent(MxDict.CCS_CANCEL_ORDER, event);
		return event;
	}

	/**
	 * 改单
	 * 
	 * @param list
	 * @return
	 */
	public synchronized MEvent cancelAndOrder(List<CcsOrder> list) {
		// Same pattern as cancel, but publishes CCS_REPLACE_ORDER for the cancel-and-replace flow.
		MEvent event = new MEvent();
		event.setObj(list);
		es.sendEvent(MxDict.CCS_REPLACE_ORDER, event);
		return event;
	}

	/**
	 * 发送行情查询
	 * 
	 * @param list
	 */
	public void queryMarketItem(List<CcsOrder> list) {
		// The reference lookup key is the security type followed directly by the market's raw
		// code. Orders with no reference item are skipped, and when none is found no query is
		// sent.
		List<RefItem> listItem = new LinkedList<RefItem>();
		for (CcsOrder order : list) {
			RefItem refItem = refMng.getItem(order.getInstrument().getSecType() + order.getInstrument().getMarket().getRaw(), order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
			if (refItem != null)
				listItem.add(refItem);
		}
		Gears gears = new Gears();
		// Levels 1 to 10 on both sides cover the deepest level that getPrice can read for price
		// types -10 to 10.
		gears.setBuy(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });
		gears.setSell(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });
		if (!listItem.isEmpty())
			marketMng.query(listItem, gears);
	}

	/**
	 * Uses the same key as queryMarketItem; returns null when no reference item exists, otherwise
	 * the quote held by the market data manager.
	 */
	private MarketItem getMktItemByOrder(Order order) {
		RefItem refItem = refMng.getItem(order.getInstrument().getSecType() + order.getInstrument().getMarket().getRaw(), order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
		if (refItem == null) {
			return null;
		}
		return marketMng.getInfo(refItem);
	}

	/**
	 * 根据价格模式、浮动价格计算委托价格
	 * 
	 * @param order
	 * @param priceType
	 * @param floatUnit
	 * @param priceFloat
	 * @return
	 */
	public double getNewPrice(Order order, int priceType, String floatUnit, String priceFloat) {
		// Example: base price 10.005 at scale 2 rounds half-up to 10.01. With unit "%" and float
		// "1" it becomes 10.01 × 1.01 = 10.1101, which stays below a limit-up of 11. A buy (side
		// "49") then rounds down to 10.11, and a sell (side "50") rounds up to 10.12.
		double price = 0;
		MarketItem mktItem = getMktItemByOrder(order);
		// A missing quote yields 0; the buy-side checks in the callers skip adjusting when the
		// limit is 0.
		if (mktItem == null) {
			return 0;
		}
		price = getPrice(priceType, mktItem);
		int scale = mktItem.getRefItem().getScale();
		BigDecimal bg = new BigDecimal(String.valueOf(price));
		// 精度
		price = bg.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();

		// An empty float string counts as 0. Any other unit, including the empty string that
		// resetCommonInsPrice passes, applies no float.
		if (floatUnit.equals("元")) {
			price = price + Double.parseDouble("".equals(priceFloat) ? "0" : priceFloat);
		} else if (floatUnit.equals("%")) {
			BigDecimal floatP = new BigDecimal(1).add(new BigDecimal(Double.parseDouble("".equals(priceFloat) ? "0" : priceFloat)).multiply(new BigDecimal(0.01)));
			price = new BigDecimal(price).multiply(floatP).doubleValue();
		}

		// 超出涨跌停，取涨跌停价
		if (!("BOND".equals(order.getInstrument().getSecType()) || "REPO".equals(order.getInstrument().getSecType()) || "PLEDGE".equals(order.getInstrument().getSecType())) && mktItem.getUpLimitPrice() > 0 && price > mktItem.getUpLimitPrice()) {// 债券和回购不做处理
			price = mktItem.getUpLimitPrice();
		} else if (!("BOND".equals(order.getInstrument().getSecType()) || "REPO".equals(order.getInstrument().getSecType()) || "PLEDGE".equals(order.getInstrument().getSecType()))
				&& mktItem.getDownLimitPrice() > 0 && price < mktItem.getDownLimitPrice()) {
			price = mktItem.getDownLimitPrice();
		}

		// Rounding to four decimals first removes small binary residue before the side-specific
		// rounding. Sides other than "49" and "50" return the price from the clamp step without
		// this rounding.
		bg = new BigDecimal(String.valueOf(Math.round(price * 10000) / 10000.0));
		if ("49".equals(order.getSide().getRaw())) {
			price = bg.setScale(scale, BigDecimal.ROUND_DOWN).doubleValue(); // 买
		} else if ("50".equals(order.getSide().getRaw())) {
			price = bg.setScale(scale, BigDecimal.ROUND_UP).doubleValue();// 卖
		}
		return price;
	}

	/**
	 * 根据价格模式获取价格
	 * 
	 * @param i
	 * @param mktItem
	 * @return
	 */
	private double getPrice(int i, MarketItem mktItem) {
		double price = 0;
		// 现价
		if (i == 0) {
			if (mktItem.getNowPrice() > 0) { // 存在最新价则取最新价
				price = mktItem.getNowPrice();
			} else {// 无最新价，取昨收价
				price = mktItem.getClosePrice();
			}
			// 涨停价
		} else if (i == 100) {
			if (mktItem.getUpLimitPrice() > 0) {
				price = mktItem.getUpLimitPrice();
			} else {
				price = mktItem.getClosePrice();
			}
			if (("BOND").equals(mktItem.getRefItem() == null ? "" : mktItem.getRefItem().getType())) {
				price = 0;
			}
			// 跌停 债券未定义跌停价
		} else if (i == -100) {
			if (mktItem.getDownLimitPrice() > 0) {
				price = mktItem.getDownLimitPrice();
			} else {
				price = mktItem.getClosePrice();
			}
			if (("BOND").equals(mktItem.getRefItem() == null ? "" : mktItem.getRefItem().getType())) {
				price = 0;
			}
		} else if (i > 0) { // 委买
			// Walks from level i toward level 1 and stops at the first positive price. For
			// example, with i = 5 and only three bid levels, levels 5 and 4 do not exist and are
			// stepped past, so level 3 is tried next.
			do {
				price = 0;
				if (i > 0 && mktItem.getListBuyHandicap().size() > i - 1) {
					price = mktItem.getListBuyHandicap().get(i - 1).getPrice();
				}
				i--;
			} while (!(price > 0) && i > 0);

			// If every level from i down to 1 is missing or non-positive, the loop ends with i at
			// 0 and the last or close price is used instead.
			if (!(price > 0) && i == 0) {
				if (mktItem.getNowPrice() > 0) { // 存在最新价则取最新价
					price = mktItem.getNowPrice();
				} else {// 无最新价，取昨收价
					price = mktItem.getClosePrice();
				}
			}
		} else if (i < 0) {// 委卖
			// Turns an ask code such as -3 into level 3, then runs the same walk as the bid side
			// over the ask levels.
			i = Math.abs(i);
			do {
				price = 0;
				if (i > 0 && mktItem.getListSellHandicap().size() > i - 1) {
					price = mktItem.getListSellHandicap().get(i - 1).getPrice();
				}
				i--;
			} while (!(price > 0) && i > 0);

			if (!(price > 0) && i == 0) {
				if (mktItem.getNowPrice() > 0) { // 存在最新价则取最新价
					price = mktItem.getNowPrice();
				} else {// 无最新价，取昨收价
					price = mktItem.getClosePrice();
				}
			}
		}
		return price;
	}

	/**
	 * 检查委托价格及数量合理性
	 * 
	 * @param enOrMap
	 * @param referenceIds
	 * @throws MException
	 */
	public void checkInstructionPrice(Map<CcsCancelEntrust, CcsOrder> enOrMap, List<String> referenceIds) throws MException {
		// Collectors.toMap throws IllegalStateException if two returned instructions share an id.
		// Entrusts whose reference matches no instruction are left unchanged.
		List<Instruction> instructions = instructionMng.query(referenceIds);
		Map<String, Instruction> insMap = instructions.stream().collect(Collectors.toMap(Instruction::getId, t -> t));

		for (CcsCancelEntrust entrust : enOrMap.keySet()) {
			Instruction instruction = insMap.get(entrust.getReference());
			if (instruction != null)
				checkPriceByType(entrust, enOrMap.get(entrust), instruction);
		}
	}

	/**
	 * Types 4/5 go to the basket rules, 8/9 to the algorithm rules and 2/3 to the common rules;
	 * any other type changes nothing.
	 */
	private void checkPriceByType(CcsCancelEntrust entrust, CcsOrder ccsOrder, Instruction ins) {
		switch (ins.getType().getRaw()) {
		case "4":
		case "5":// 篮子指令
			resetBasketInsPrice(entrust, ccsOrder, ins);
			break;
		case "8":
		case "9":// 算法指令
			resetAlgoInsPrice(entrust, ccsOrder, ins);
			break;
		case "2":
		case "3":// 普通指令
			resetCommonInsPrice(entrust, ccsOrder, ins);
			break;
		default:
			break;
		}
	}

	/**
	 * 检查普通指令委托价格是否在指令盘口价格范围内
	 * 
	 * @param ccsOrder
	 * @param ins
	 */
	private void resetCommonInsPrice(CcsCancelEntrust entrust, CcsOrder ccsOrder, Instruction ins) {
		// For the bid/ask-price advice, the limit comes from getNewPrice with no float. Buy and
		// borrow prices above the limit are lowered to it, and sell and lend prices below it are
		// raised to it.
		double limitPice = 0;
		switch (ins.getOrderAdvice().getOrdType()) {
		case 0: // 盘口价
			limitPice = getNewPrice(ccsOrder, ins.getOrderAdvice().getPriceTypeBidAsk(), "", "");
			if (ins.getOrderAdvice().getSide() == BsDict.BUY || ins.getOrderAdvice().getSide() == BsDict.SIDE_BORROW) {
				if (0 != limitPice && ccsOrder.getNewPrice() > limitPice) {
					resetOrderPriceByInsLimit(entrust, ccsOrder, limitPice);
					// Each new tip is placed in front of the entrust's existing tip, so messages
					// from earlier checks remain after it.
					entrust.setTip("撤下价格大于指令盘口价限制，已经调整。" + entrust.getTip());
				}
			} else if (ins.getOrderAdvice().getSide() == BsDict.SELL || ins.getOrderAdvice().getSide() == BsDict.SIDE_LEND) {
				// No zero test is needed here: with a limit of 0, a non-negative new price is
				// never below it.
				if (ccsOrder.getNewPrice() < limitPice) {
					resetOrderPriceByInsLimit(entrust, ccsOrder, limitPice);
					entrust.setTip("撤下价格小于指令盘口价限制，已经调整。" + entrust.getTip());
				}
			}
			break;
		case 49: // 市价单
			resetCommonMarketPrice(entrust, ccsOrder, ins);
			break;
		case 50: // 指定价
			resetCommonFixedPrice(entrust, ccsOrder, ins.getOrderAdvice().getPriceLimit(), ins.getOrderAdvice().getPrice());
			break;
		case 99:// "盘后固定价"
			entrust.setOrderTypeStr("盘后固定价");
			// After-hours fixed price forces the new price back to the order's original price and
			// always marks the entrust modified.
			if (ccsOrder.getNewPrice() != ccsOrder.getPrice()) {
				ccsOrder.setNewPrice(ccsOrder.getPrice());
				entrust.setTip("盘后固定价只能以固定价格委托，已经调整。" + entrust.getTip());
			}
			entrust.setPrice(ccsOrder.getPrice());
			entrust.setIsModified(true);
			break;
		default:
			break;
		}
	}

	/**
	 * 重置委托主数据
	 * 
	 * @param entrust
	 * @param ccsOrder
	 * @param limitPice
	 */
	private void resetOrderPriceByInsLimit(CcsCancelEntrust entrust, CcsOrder ccsOrder, double limitPice) {
		// Example: quantity 100 at price 101.5 gives an amount of 10150, or 101500 for a Shanghai
		// (XSHG) bond because of the ×10 factor.
		ccsOrder.setNewPrice(limitPice);
		entrust.setPrice(limitPice);
		// 上海债券委托金额需乘以10
		if ("XSHG".equals(ccsOrder.getInstrument().getMarket().getRaw()) && ("BOND").equals(ccsOrder.getInstrument().getSecType())) {
			entrust.setAmt(entrust.getQuantity() * entrust.getPrice() * 10);
		} else {
			entrust.setAmt(entrust.getQuantity() * entrust.getPrice());
		}
		entrust.setIsModified(true);
	}

	/**
	 * 重置委托主数据
	 * 
	 * @param entrust
	 * @param ccsOrder
	 * @param ins
	 */
	private void resetCommonMarketPrice(CcsCancelEntrust entrust, CcsOrder ccsOrder, Instruction ins) {
		// Security ids starting with "688" keep the original price and their amount. Others get
		// price 0, and the amount is estimated at the limit-up price for buys and the limit-down
		// price for sells. Either way the order becomes type 49 with the instruction's tif and
		// maxLevels.
		if (ccsOrder.getSecId().startsWith("688")) {
			ccsOrder.setNewPrice(ccsOrder.getPrice());
			entrust.setPrice(ccsOrder.getPrice());
		} else {
			ccsOrder.setNewPrice(0);
			entrust.setPrice(0);

			MarketItem mktItemByOrder = getMktItemByOrder(ccsOrder);

			if (mktItemByOrder == null) {// 取不到行情时金额置0
				entrust.setAmt(0);
			} else {
				if (ins.getOrderAdvice().getSide() == BsDict.BUY || ins.getOrderAdvice().getSide() == BsDict.SIDE_BORROW) {
					entrust.setAmt(entrust.getQuantity() * mktItemByOrder.getUpLimitPrice());// 撤单上的下单金额更新
				} else if (ins.getOrderAdvice().getSide() == BsDict.SELL || ins.getOrderAdvice().getSide() == BsDict.SIDE_LEND) {
					entrust.setAmt(entrust.getQuantity() * mktItemByOrder.getDownLimitPrice());
				}
			}
		}
		ccsOrder.setOrdType(49);
		ccsOrder.setTif(ins.getOrderAdvice().getTif());
		ccsOrder.setMaxLevels(ins.getOrderAdvice().getMaxLevels());
		String marketPriceLimit = dictMap.get(MxDict.CSTR_PRICE_TYPE_MKT, ins.getOrderAdvice().getMarketPriceLimit());
		entrust.setOrderTypeStr("市价-" + marketPriceLimit);
	}

	/**
	 * 重置委托主数据
	 * 
	 * @param entrust
	 * @param ccsOrder
	 * @param limitType
	 * @param price
	 */
	private void resetCommonFixedPrice(CcsCancelEntrust entrust, CcsOrder ccsOrder, int limitType, double price) {
		// Integer.valueOf unboxes for the int comparison. Limit type 1 caps the price, 2 zeroes
		// the entrust and 4 floors the price; any other limit type leaves it unchanged.
		if (Integer.valueOf("1") == limitType) {// cstr_priceLimitType 1指定价格上限
			if (ccsOrder.getNewPrice() > price) {
				resetOrderPriceByInsLimit(entrust, ccsOrder, price);
				entrust.setTip("超出指令上限，价格调整为上限值。" + entrust.getTip());
			}
		} else if (Integer.valueOf("2") == limitType) {// 2指定价格
			resetZero(entrust, ccsOrder);
			entrust.setTip("指令指定价委托，不会触发撤下。" + entrust.getTip());
		} else if (Integer.valueOf("4") == limitType) { // 4指定价格下限
			if (ccsOrder.getNewPrice() < price) {
				resetOrderPriceByInsLimit(entrust, ccsOrder, price);
				entrust.setTip("超出指令下限，价格调整为下限值。" + entrust.getTip());
			}
		}
	}

	/**
	 * 算法指令委托清零
	 * 
	 * @param ccsOrder
	 * @param ins
	 */
	private void resetAlgoInsPrice(CcsCancelEntrust entrust, CcsOrder ccsOrder, Instruction ins) {
		// 全部清零处理
		resetZero(entrust, ccsOrder);
		// Algorithm instructions are always zeroed, whatever their advice says.
		entrust.setTip("算法指令，不会触发撤下。" + entrust.getTip());
	}

	/**
	 * 重置委托主数据
	 * 
	 * @param entrust
	 * @param ccsOrder
	 */
	private void resetZero(CcsCancelEntrust entrust, CcsOrder ccsOrder) {
		// 价格为0
		entrust.setPrice(0);
		// 数量为0
		entrust.setQuantity(0);
		// Clearing canCancelReplace means this order is not replaced, alongside the zeroed price,
		// quantity and amount.
		entrust.setAmt(0);
		ccsOrder.setCanCancelReplace(false);
		entrust.setIsModified(true);
	}

	/**
	 * Price type 11 zeroes the entrust and 12 leaves it untouched; other types compute a limit
	 * with the basket's float. The side comes from the order's raw code ("49" buy, "50" sell), not
	 * from the instruction advice.
	 */
	private void resetBasketInsPrice(CcsCancelEntrust entrust, CcsOrder ccsOrder, Instruction ins) {
		// 指定价格
		if ("11".equals(String.valueOf(ins.getBasketOrderAdvice().getPriceType()))) {
			resetZero(entrust, ccsOrder);
			entrust.setTip("指令指定价委托，不会触发撤下。" + entrust.getTip());
		} else if ("12".equals(String.valueOf(ins.getBasketOrderAdvice().getPriceType()))) { // 不处理
		} else { // 其他指令价格
			String floatUnit = "";
			String priceFloat = "";
			// A non-zero percent float wins; otherwise the yuan float is used, even when that is
			// also 0.
			if (ins.getBasketOrderAdvice().getFloatPercent() != 0) {
				floatUnit = "%";
				priceFloat = String.valueOf(ins.getBasketOrderAdvice().getFloatPercent());
			} else {
				floatUnit = "元";
				priceFloat = String.valueOf(ins.getBasketOrderAdvice().getFloatPrice());
			}
			double limitPice = getNewPrice(ccsOrder, ins.getBasketOrderAdvice().getPriceType(), floatUnit, priceFloat);

			if (Integer.valueOf(ccsOrder.getSide().getRaw()) == 49) {
				if (0 != limitPice && ccsOrder.getNewPrice() > limitPice) {
					resetOrderPriceByInsLimit(entrust, ccsOrder, limitPice);
					entrust.setTip("撤下价格大于指令盘口价限制，已经调整。" + entrust.getTip());
				}
			} else if (Integer.valueOf(ccsOrder.getSide().getRaw()) == 50) {
				if (ccsOrder.getNewPrice() < limitPice) {
					resetOrderPriceByInsLimit(entrust, ccsOrder, limitPice);
					entrust.setTip("撤下价格小于指令盘口价限制，已经调整。" + entrust.getTip());
				}
			}
		}
	}

	/**
	 * 保护价检查
	 */
	public void checkSATPrice(Map<CcsCancelEntrust, CcsOrder> enOrMap) {
		// Only orders with an empty reference are checked. Example: a buy with original price
		// 10.00 and entrust price 10.05 has replacement blocked, while a sell is blocked when its
		// entrust price falls below the original.
		CcsCancelEntrust entrust;
		CcsOrder ccsOrder;
		for (Map.Entry<CcsCancelEntrust, CcsOrder> entry : enOrMap.entrySet()) {
			entrust = entry.getKey();
			ccsOrder = entry.getValue();
			// 不为保护价不处理
			if (!StringUtils.isEmpty(ccsOrder.getReference())) {
				continue;
			}
			if (Integer.valueOf(ccsOrder.getSide().getRaw()) == 49) {
				if (entrust.getPrice() > ccsOrder.getPrice()) {
					ccsOrder.setCanCancelReplace(false);
					entrust.setIsModified(true);
					entrust.setTip("撤下价格大于保护价，不允许撤单重下。" + entrust.getTip());
				}
			} else if (Integer.valueOf(ccsOrder.getSide().getRaw()) == 50) {
				if (entrust.getPrice() < ccsOrder.getPrice()) {
					ccsOrder.setCanCancelReplace(false);
					entrust.setIsModified(true);
					entrust.setTip("撤下价格小于保护价，不允许撤单重下。" + entrust.getTip());
				}
			}
		}
	}

	/**
	 * 获取账单对应投资者账户
	 * 
	 * @return
	 */
	public Set<String> getInvestorSecIds() {
		// Delegates to the injected account map.
		return accntMap.getInvestorSecIds();
	}

	/**
	 * The getters and setters below go through these JavaFX properties, so any bound control sees
	 * each change.
	 */
	public ObjectProperty<MxNode> priceTypeProperty() {
		return priceType;
	}

	public MxNode getPriceType() {
		return priceTypeProperty().get();
	}

	public void setPriceType(MxNode priceType) {
		this.priceTypeProperty().set(priceType);
	}

	public StringProperty priceFloatProperty() {
		return priceFloat;
	}

	public String getPriceFloat() {
		return priceFloatProperty().get();
	}

	public void setPriceFloat(String priceFloat) {
		this.priceFloatProperty().set(priceFloat);
	}

	public StringProperty floatUnitProperty() {
		return floatUnit;
	}

	public String getFloatUnit() {
		return floatUnitProperty().get();
	}

	public void setFloatUnit(String floatUnit) {
		this.floatUnitProperty().set(floatUnit);
	}

	/**
	 * Starts true and changes only through setPopBeforeCancel, which doSet calls on each settings
	 * refresh.
	 */
	public boolean isPopBeforeCancel() {
		return popBeforeCancel;
	}

	public void setPopBeforeCancel(boolean popBeforeCancel) {
		this.popBeforeCancel = popBeforeCancel;
	}

}
