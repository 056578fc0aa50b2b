/*
 * Holds the state for working with unfinished futures orders (a selectable price basis, a float
 * amount and unit, and a flag for confirming before a cancel) and publishes cancel and
 * cancel-and-replace requests as events. getNewPrice derives a replacement price from market data,
 * shifted by a float aligned to the price tick and clamped to the limit prices, and getAmt turns a
 * price and quantity into a margin amount. checkInstructionPrice looks up the instructions behind
 * a set of entrusts and, for type "64" instructions, rewrites entrust price, quantity and amount
 * to respect the instruction's price rules. The mktItem field is written by getNewPrice and read
 * by both getPrice overloads, so those overloads see the quote of the instrument last priced. User
 * settings are reloaded on each SETTINGS_REFRESH event once setType has supplied the panel and
 * menu keys.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.data.utils.Gears;
import cms.tmx.define.BsDict;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.CtpContract;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.Order;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.entity.web.settings.CtpTradeSettings;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.mng.InstructionMng;
import cms.tmx.utils.MathUtils;
import cms.tmx.web.service.IUserSettingsService;

import cmx.tmx.data.IContractService;
import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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

@Singleton
@Creatable
public class CtpUnfinishedOrderModel extends CtpOrderModel {

	private static final Logger logger = LogManager.getLogger(CtpUnfinishedOrderModel.class);

	// 价格类型
	private ObjectProperty<MxNode> priceType = new SimpleObjectProperty<>();
	// 浮动额
	private StringProperty priceFloat = new SimpleStringProperty("0");

	// 浮动单位
	private StringProperty floatUnit = new SimpleStringProperty();

	private MxNode nodePriceType;
	@Inject
	private MEventService es;

	@Inject
	private IUserSettingsService usMng;

	private String funcPanelType;
	private String menuId;

	// 撤单前弹窗
	private boolean popBeforeCancel = true;

	@Inject
	private IRefDataMng refMng;

	@Inject
	private IMarketDataMng marketMng;
	/**
	 * Quote of the instrument last priced by getNewPrice; it is null until then, and the getPrice
	 * overloads read it without a null check.
	 */
	private MarketItem mktItem;

	@Inject
	private InstructionMng instructionMng;

	@Inject
	private IContractService contractService;

	/**
	 * Kept in a field so close() unsubscribes the same handler instance that init() subscribed.
	 */
	private MEventHandler settingsHandler = event -> doSet();

	@PostConstruct
	public void init() {
		// Set before super.init() so the flag is already true while the parent initialises.
		isUnfinishedOrder = true;

		super.init();
		// The factory node is pruned to children whose raw is sell1 and then gets newp, buy1 and
		// opp appended; the root node itself becomes the initial selection, and getPrice(Order)
		// treats any raw other than opp, newp or buy1 as sell1.
		nodePriceType = MxNodeFactory.create("futures_order_price_type", "sell1");
		initPriceType(nodePriceType);
		setPriceType(nodePriceType);
		es.subscribe(MxDict.SETTINGS_REFRESH, settingsHandler);
	}

	@PreDestroy
	private void close() {
		es.unSubscribe(MxDict.SETTINGS_REFRESH, settingsHandler);
	}

	/**
	 * Refreshes popBeforeCancel from the stored trade settings. It does nothing until setType has
	 * set both keys, leaves the flag unchanged when the settings are not CtpTradeSettings, and
	 * logs a load failure instead of rethrowing it.
	 */
	public void doSet() {
		try {
			if (null == funcPanelType || null == menuId)
				return;
			BaseSettings settings = this.usMng.getSettingsDetail(funcPanelType, menuId);
			if (settings instanceof CtpTradeSettings) {
				CtpTradeSettings as = CtpTradeSettings.class.cast(settings);
				// Only the exact string "1" turns the confirmation on; any other value turns it
				// off.
				this.setPopBeforeCancel(as.getPopBeforeCancel().equals("1"));
			}
		} catch (MException e) {
			logger.error("加载用户设置数据失败", e);
		}
	}

	private void initPriceType(MxNode node) {
		removeOthers(node, "sell1");
		node.addNode("newp");
		node.addNode("buy1");
		node.addNode("opp");
	}

	/**
	 * Keeps only children whose raw equals raw; removing through the iterator avoids a
	 * ConcurrentModificationException while the list is being walked.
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
	 * Wraps the list in a new event, publishes it under CTP_CANCEL_ORDER and returns the event
	 * object passed to sendEvent. Because of synchronized, calls to this method and cancelAndOrder
	 * on this instance publish one at a time.
	 */
	public synchronized MEvent cancel(List<CtpOrder> list) {
		MEvent event = new MEvent();
		event.setObj(list);
		es.sendEvent(MxDict.CTP_CANCEL_ORDER, event);
		return event;
	}

	/**
	 * Works like cancel but publishes under CTP_REPLACE_ORDER, holding the same instance lock.
	 */
	public synchronized MEvent cancelAndOrder(List<CtpOrder> list) {
		MEvent event = new MEvent();
		event.setObj(list);
		es.sendEvent(MxDict.CTP_REPLACE_ORDER, event);
		return event;
	}

	/**
	 * Requests market data for the orders' instruments, skipping any whose reference item is not
	 * found; no query is sent when none are found.
	 */
	public void queryMarketItem(List<CtpOrder> list) {
		List<RefItem> listItem = new LinkedList<>();
		for (CtpOrder order : list) {
			RefItem refItem = refMng.getItem(order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
			if (null != refItem) {
				listItem.add(refItem);
			}
		}
		Gears gears = new Gears();
		gears.setBuy(new int[] { 1 });
		gears.setSell(new int[] { 1 });
		if (!listItem.isEmpty()) {
			marketMng.query(listItem, gears);
		}
	}

	/**
	 * Builds a replacement price: a base market price plus a float aligned to the price tick,
	 * rounded to the item's scale and clamped to the limit prices. It returns 0 when the reference
	 * item or quote is missing. A non-null priceType picks the base through getPrice(int); null
	 * uses the model's selected price type through getPrice(Order).
	 */
	public double getNewPrice(Order order, Integer priceType, String floatUnit, String priceFloat) {

		double price = 0;
		double mkPrice = 0;
		CtpRefItem refItem = (CtpRefItem) refMng.getItem(order.getInstrument().getMarket().getRaw(),
				order.getInstrument().getSecId());
		if (null == refItem)
			return 0;
		int scale = refItem.getScale();
		// Stored in the field because the getPrice overloads called next read this quote.
		mktItem = marketMng.getInfo(refItem);
		if (null == mktItem)
			return 0;
		if (priceType != null) {
			mkPrice = getPrice(priceType);
		} else {
			mkPrice = getPrice(order);
		}

		double priceTick = refItem.getPriceTick();

		double changePrice = 0.0;

		// A float in "元" is used as it is, and a float in "%" is a percentage of the base price
		// (base 4000 with "1" gives 40). Any other unit, or an empty float, gives no change.
		// floatUnit must not be null.
		if (floatUnit.equals("元")) {
			changePrice = Double.parseDouble("".equals(priceFloat) ? "0" : priceFloat);
		} else if (floatUnit.equals("%")) {
			changePrice = mkPrice * Double.parseDouble("".equals(priceFloat) ? "0" : priceFloat) * 0.01;
		}

		double listInsageRef = changePrice;
		// Decimal strings keep values such as 0.2 exact for the remainder. With tick 0.2 and float
		// 0.5 the remainder is 0.1, so side "49" gets 0.4 and side "50" gets 0.6, moving the float
		// down or up to a whole tick. A negative float has a negative remainder and stays
		// unchanged, as does any float when the tick is 0.
		BigDecimal b1 = new BigDecimal(Double.toString(listInsageRef));
		BigDecimal b2 = new BigDecimal(Double.toString(priceTick));
		BigDecimal b3 = new BigDecimal(0);
		if (priceTick != 0)
			b3 = b1.divideAndRemainder(b2)[1];

		if (order.getSide().getRaw().equals("49")) {// 买
			listInsageRef = b3.doubleValue() > 0 ? listInsageRef - b3.doubleValue() : listInsageRef;
		} else if (order.getSide().getRaw().equals("50")) {// 卖
			listInsageRef = b3.doubleValue() > 0 ? listInsageRef - b3.doubleValue() + priceTick : listInsageRef;
		}

		// Rounded half up to the item's scale before clamping; a limit price of 0 or less counts
		// as absent.
		price = BigDecimal.valueOf(mkPrice + listInsageRef).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();

		if (mktItem.getUpLimitPrice() > 0 && price > mktItem.getUpLimitPrice())
			price = mktItem.getUpLimitPrice();
		else if (mktItem.getDownLimitPrice() > 0 && price < mktItem.getDownLimitPrice())
			price = mktItem.getDownLimitPrice();

		price = MathUtils.roundPrice(price, scale);
		return price;
	}

	/**
	 * Picks a base price from mktItem for the selected type. opp takes the first sell level for
	 * side "49" and the first buy level otherwise; newp takes the now price, buy1 the first buy
	 * level, and anything else the first sell level. A level price of 0 or less falls back to the
	 * now price, and a non-positive now price falls back to the close price. The first entry of
	 * each level list must exist.
	 */
	public double getPrice(Order order) {
		double dRet = 0;
		if (this.getPriceType().getRaw().equals("opp")) {// 对手价
			if (order.getSide().getRaw().equals("49")) {// 买单 卖一价
				if (mktItem.getListSellHandicap().get(0).getPrice() > 0) {
					dRet = mktItem.getListSellHandicap().get(0).getPrice();
				} else {
					if (mktItem.getNowPrice() > 0) {
						dRet = mktItem.getNowPrice();
					} else {
						dRet = mktItem.getClosePrice();
					}
				}
			} else {
				if (mktItem.getListBuyHandicap().get(0).getPrice() > 0) {// 卖单 买一价
					dRet = mktItem.getListBuyHandicap().get(0).getPrice();
				} else {
					if (mktItem.getNowPrice() > 0) {
						dRet = mktItem.getNowPrice();
					} else {
						dRet = mktItem.getClosePrice();
					}
				}
			}
		} else if (this.getPriceType().getRaw().equals("newp")) {// 最新价
			if (mktItem.getNowPrice() > 0) {
				dRet = mktItem.getNowPrice();
			} else {
				dRet = mktItem.getClosePrice();
			}
		} else if (this.getPriceType().getRaw().equals("buy1")) {// 买一价
			if (mktItem.getListBuyHandicap().get(0).getPrice() > 0) {
				dRet = mktItem.getListBuyHandicap().get(0).getPrice();
			} else {
				if (mktItem.getNowPrice() > 0) {
					dRet = mktItem.getNowPrice();
				} else {
					dRet = mktItem.getClosePrice();
				}
			}
		} else { // 卖一价
			if (mktItem.getListSellHandicap().get(0).getPrice() > 0) {
				dRet = mktItem.getListSellHandicap().get(0).getPrice();
			} else {
				if (mktItem.getNowPrice() > 0) {
					dRet = mktItem.getNowPrice();
				} else {
					dRet = mktItem.getClosePrice();
				}
			}
		}
		return dRet;
	}

	/**
	 * Index 0 gives the now price, and 100 and -100 give the up and down limit prices; each falls
	 * back to the close price when not positive. A positive n walks buy levels from n down to 1,
	 * and a negative n walks sell levels, stopping at the first positive price. For example, n = 3
	 * with two buy levels skips the missing third level, tries the second, then the first, and
	 * uses the now or close price if all are 0.
	 */
	private double getPrice(int index) {
		double price = 0.0;
		if (0 == index) {
			if (mktItem.getNowPrice() > 0)
				price = mktItem.getNowPrice();
			else
				price = mktItem.getClosePrice();
		} else if (100 == index) {
			if (mktItem.getUpLimitPrice() > 0)
				price = mktItem.getUpLimitPrice();
			else
				price = mktItem.getClosePrice();
		} else if (-100 == index) {
			if (mktItem.getDownLimitPrice() > 0)
				price = mktItem.getDownLimitPrice();
			else
				price = mktItem.getClosePrice();
		} else if (index > 0) {
			do {
				price = 0;
				if (index > 0 && mktItem.getListBuyHandicap().size() > index - 1) {
					price = mktItem.getListBuyHandicap().get(index - 1).getPrice();
				}
				index--;
			} while (price <= 0 && index > 0);
			// index reaches 0 only after level 1 has been tried, and a positive price found there
			// fails this test and is kept.
			if (price <= 0 && index == 0) {
				if (mktItem.getNowPrice() > 0) {
					price = mktItem.getNowPrice();
				} else {
					price = mktItem.getClosePrice();
				}
			}
		} else if (index < 0) {
			index = Math.abs(index);
			do {
				price = 0;
				if (index > 0 && mktItem.getListSellHandicap().size() > index - 1) {
					price = mktItem.getListSellHandicap().get(index - 1).getPrice();
				}
				index--;
			} while (price <= 0 && index > 0);
			if (price <= 0 && index == 0) {
				if (mktItem.getNowPrice() > 0) {
					price = mktItem.getNowPrice();
				} else {
					price = mktItem.getClosePrice();
				}
			}
		}
		return price;
	}

	/**
	 * Returns 0 when there is no contract or the offset flag is not one of "79", "67" or "84". The
	 * amount is price × quantity × underlying multiple × margin ratio × volume multiple. For
	 * example, 4000 × 2 × 1 × 0.1 × 10 gives 8000, rounded to the item's scale. Flag "79" uses the
	 * long ratio for a buy and the short ratio for a sell, and the others use the short ratio.
	 */
	public double getAmt(Order order, String offsetFlag, double price, long quantity) {

		CtpRefItem refItem = (CtpRefItem) refMng.getItem(order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());

		CtpContract con = contractService.getContract("FUTURES", order.getInstrument().getMarket().getRaw(),
				order.getInstrument().getSecId(), order.getBrokerId(), order.getInvestorId());
		if (con == null || refItem == null)
			return 0;

		if ("79".equals(offsetFlag)) {
			BigDecimal amt = BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(quantity)).multiply(
					BigDecimal.valueOf(con.getUnderlyingMultiple().doubleValue())).multiply(
					BigDecimal.valueOf("2".equals(order.getSide().getRaw()) ? con.getShortMarginRatio() : con.getLongMarginRatio())).multiply(BigDecimal.valueOf(con.getVolumeMultiple().doubleValue()))
					.setScale(refItem.getScale(), RoundingMode.HALF_UP);
			return amt.doubleValue();

		} else if ("67".equals(offsetFlag) || "84".equals(offsetFlag)) {
			BigDecimal amt = BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(quantity)).multiply(
					BigDecimal.valueOf(con.getUnderlyingMultiple().doubleValue())).multiply(
					BigDecimal.valueOf(con.getShortMarginRatio())).multiply(BigDecimal.valueOf(con.getVolumeMultiple().doubleValue()))
					.setScale(refItem.getScale(), RoundingMode.HALF_UP);
			return amt.doubleValue();
		}
		return 0;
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
	 * Sets the keys doSet needs. popBeforeCancel keeps its default of true until doSet runs, on a
	 * SETTINGS_REFRESH event or by a direct call.
	 */
	public void setType(String funcPanelType, String menuId) {
		this.funcPanelType = funcPanelType;
		this.menuId = menuId;
	}

	public boolean isPopBeforeCancel() {
		return popBeforeCancel;
	}

	public void setPopBeforeCancel(boolean popBeforeCancel) {
		this.popBeforeCancel = popBeforeCancel;
	}

	/**
	 * Adjusts only entrusts whose reference matches a queried instruction id; the others are left
	 * as they are. Collectors.toMap throws IllegalStateException if two instructions share an id.
	 */
	public void checkInstructionPrice(Map<FutureCancelEntrust, CtpOrder> enOrMap, List<String> referenceIds) throws MException {
		List<Instruction> list = instructionMng.query(referenceIds);

		Map<String, Instruction> map = list.stream().collect(Collectors.toMap(Instruction::getId, t -> t));

		for (FutureCancelEntrust entrust : enOrMap.keySet()) {
			// 指令型委托
			Instruction ins = map.get(entrust.getReference());
			if (null != ins) {
				// 检查价格限制
				checkPriceByType(entrust, enOrMap.get(entrust), ins);
			}
		}
	}

	/**
	 * Only instruction type "64" is checked; every other type passes through unchanged.
	 */
	private void checkPriceByType(FutureCancelEntrust entrust, CtpOrder ctpOrder, Instruction ins) {
		switch (ins.getType().getRaw()) {
		// 普通指令
		case "64":
			resetCommonInsPrice(entrust, ctpOrder, ins);
			break;

		default:
			break;
		}

	}

	private void resetCommonInsPrice(FutureCancelEntrust entrust, CtpOrder ctpOrder, Instruction ins) {
		// Order type 50 applies the instruction's fixed price rule, order type 0 compares against
		// a live market price, and other types are left alone.
		switch (ins.getOrderAdvice().getOrdType()) {
		case 50:
			resetCommonFixedPrice(entrust, ctpOrder, ins.getOrderAdvice().getPriceLimit(), ins.getOrderAdvice().getPrice());
			break;

		case 0:
			// Empty unit and float make the change zero, so this is the market price chosen by
			// getPriceTypeBidAsk through getPrice(int), clamped to the limits, or 0 when no quote
			// is found.
			double limitPice = getNewPrice(ctpOrder, ins.getOrderAdvice().getPriceTypeBidAsk(), "", "");

			// A buy is lowered to the market price when it is above it, unless that price is 0; a
			// sell is raised when it is below it. Each tip is prepended to any tip already on the
			// entrust.
			if (ins.getOrderAdvice().getSide() == BsDict.BUY) {
				// 如果是买单
				if (0 != limitPice && ctpOrder.getNewPrice() > limitPice) {
					resetOrderPriceByInsLimit(entrust, ctpOrder, limitPice);
					entrust.setTip("撤下价格大于指令盘口价限制，已经调整。" + entrust.getTip());
				}
			} else if (ins.getOrderAdvice().getSide() == BsDict.SELL) {
				if (ctpOrder.getNewPrice() < limitPice) {
					resetOrderPriceByInsLimit(entrust, ctpOrder, limitPice);
					entrust.setTip("撤下价格小于指令盘口价限制，已经调整。" + entrust.getTip());
				}
			}
			break;

		default:
			break;
		}

	}

	/**
	 * limitType 1 caps the order at price, 2 zeroes the entrust and blocks cancel-replace, and 4
	 * raises the order to price; any other value changes nothing.
	 */
	private void resetCommonFixedPrice(FutureCancelEntrust entrust, CtpOrder ctpOrder, int limitType, double price) {

		if (Integer.valueOf("1").intValue() == limitType) {
			// 限制为上限
			if (ctpOrder.getNewPrice() > price) {
				// 价格大于上限，调整为上限重新委托
				resetOrderPriceByInsLimit(entrust, ctpOrder, price);
				entrust.setTip("超出指令上限，价格调整为上限值。" + entrust.getTip());
			}
		} else if (Integer.valueOf("2").intValue() == limitType) {
			// 指定价
			// 不触发撤下
			resetZero(entrust, ctpOrder);
			entrust.setTip("指令指定价委托，不会触发撤下。" + entrust.getTip());

		} else if (Integer.valueOf("4").intValue() == limitType) {
			// 限制为下限
			if (ctpOrder.getNewPrice() < price) {
				resetOrderPriceByInsLimit(entrust, ctpOrder, price);
				entrust.setTip("超出指令下限，价格调整为下限值。" + entrust.getTip());
			}
		}
	}

	/**
	 * Writes the new price to both the order and the entrust, then recomputes the amount from the
	 * raw value of getOcFlag so the amount matches the adjusted price.
	 */
	private void resetOrderPriceByInsLimit(FutureCancelEntrust entrust, CtpOrder ctpOrder, double limitPice) {
		ctpOrder.setNewPrice(limitPice);
		entrust.setPrice(limitPice);
		entrust.setAmt(getAmt(ctpOrder, ctpOrder.getOcFlag().getRaw(), entrust.getPrice(), entrust.getQuantity()));
		entrust.setIsModified(true);
	}

	/**
	 * Used for a fixed-price instruction (limitType 2): it zeroes price, quantity and amount,
	 * stops the order from being cancelled and replaced, and marks the entrust modified.
	 */
	private void resetZero(FutureCancelEntrust entrust, CtpOrder ctpOrder) {
		entrust.setPrice(0.0);
		entrust.setQuantity(0L);
		entrust.setAmt(0.0);
		ctpOrder.setCanCancelReplace(false);
		entrust.setIsModified(true);
	}

}
