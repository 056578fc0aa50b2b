/*
 * Holds the state and rules behind a portfolio view of unfinished orders. It builds a tree of
 * price-type choices, sends cancel and cancel-and-replace requests as events, and reloads whether
 * to ask before cancelling whenever a settings-refresh event arrives. getNewPrice turns an order,
 * a price type and an optional float into a replacement price by reading cached market data. The
 * check methods then change each pending replacement in place: they clamp, reset or block its
 * price according to the instruction linked to the order or, when no instruction is linked, the
 * order's own price.
 */
package cms.tmx.query.current.models.portfolio;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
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
import cms.tmx.query.current.models.CcsCancelEntrust;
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
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Injected through the container. The nodeHandicap tree and the priceType property exist only once
 * init has run.
 */
@Creatable
public class HkwolunPortfUnfinOrderModel extends HkwolunPortfOrderModel {

	/**
	 * Selected price-type node. init sets it to the handicap tree, whose child raws are the level
	 * codes getPrice understands.
	 */
	private ObjectProperty<MxNode> priceType = new SimpleObjectProperty<MxNode>();
	/**
	 * Float text added to the base price in getNewPrice. Its meaning depends on floatUnit, and an
	 * empty string counts as 0.
	 */
	private StringProperty priceFloat = new SimpleStringProperty("0");
	/**
	 * Either "元" (absolute amount) or "%" (percentage of the base price). Any other value,
	 * including null, gives no float.
	 */
	private StringProperty floatUnit = new SimpleStringProperty();
	/** 买卖盘 */
	private MxNode nodeHandicap;

	@Inject
	private MObjFactory of;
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

	private String funcPanelType;
	private String menuId;

	/** 撤单前弹框:false-不弹框，true-弹框 */
	private boolean popBeforeCancel = true;

	private static final Logger logger = LogManager.getLogger(HkwolunPortfUnfinOrderModel.class);

	@PostConstruct
	@Override
	public void init() {
		// Set before super.init() runs, so the flag is already true while the parent initialises.
		isUnfinishedOrder = true;
		super.init();

		// The tree is created and filled with levels before it is published through setPriceType,
		// so listeners only ever see a complete tree.
		nodeHandicap = MxNodeFactory.createNew("handicap", "0");
		initPriceType(nodeHandicap);

		setPriceType(nodeHandicap);
		// reload is a field initialiser, so it is already non-null when this @PostConstruct method
		// subscribes it.
		es.subscribe(MxDict.SETTINGS_REFRESH, reload);
	}

	/**
	 * Runs doSet on every settings refresh. A failed load is logged and swallowed, so
	 * popBeforeCancel keeps its previous value.
	 */
	private MEventHandler reload = (event) -> {
		try {
			doSet();
		} catch (MException e) {
			logger.error("加载用户设置数据失败");
		}
	};

	/**
	 * 接收参数
	 *
	 * @param funcPanelType 功能面板类型
	 * @param menuId        菜单ID
	 */
	public void setType(String funcPanelType, String menuId) {
		// These two values pick the settings record in doSet, so call this before the first doSet
		// or refresh.
		this.funcPanelType = funcPanelType;
		this.menuId = menuId;
	}

	/**
	 * Only a CcsTradeSettings result changes the flag: "1" turns the pop-up on and anything else
	 * turns it off. Other settings types leave the flag untouched.
	 */
	public void doSet() throws MException {
		BaseSettings settings = this.usMng.getSettingsDetail(funcPanelType, menuId);

		if (settings instanceof CcsTradeSettings) {
			setPopBeforeCancel(CcsTradeSettings.class.cast(settings).getPopBeforeCancel().equals("1"));
		}
	}

	/**
	 * 功能描述:单条或多选撤单 <br/>
	 */
	public synchronized MEvent cancel(List<CcsOrder> list) {
		// The event is returned so callers can inspect whatever the handlers put on it after the
		// synchronous send. The method is synchronized on this model, so two cancel sends never
		// overlap.
		MEvent event = new MEvent();
		event.setObj(list);
		es.sendEvent(MxDict.CCS_CANCEL_ORDER, event);
		return event;
	}

	/**
	 * 撤单重下
	 */
	public synchronized MEvent cancelAndOrder(List<CcsOrder> list) {
		MEvent event = new MEvent();
		event.setObj(list);
		es.sendEvent(MxDict.CCS_REPLACE_ORDER, event);
		return event;
	}

	/**
	 * 查询买卖十档数据：委托列表的所有股票数据只调一次行情接口，避免不必要的重复访问
	 */
	public void queryMarketItem(List<CcsOrder> list) {
		List<RefItem> listItem = new LinkedList<>();
		for (CcsOrder order : list) {
			RefItem item = this.refMng.getItem(
					order.getInstrument().getSecType() + order.getInstrument().getMarket().getRaw(),
					order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
			if (item != null) {
				listItem.add(item);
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
	 * Resolves the order's instrument through the reference data, using its security type joined
	 * with its raw market code as the category. It returns null when no reference item exists, so
	 * callers must treat null as "no market data".
	 */
	private MarketItem getMktItemByOrder(Order order) {
		RefItem item = this.refMng.getItem(
				order.getInstrument().getSecType() + order.getInstrument().getMarket().getRaw(),
				order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
		if (item == null) {
			return null;
		}
		return this.marketMng.getInfo(item);
	}

	/**
	 * 功能描述:重新计算委托的价格<br/>
	 */
	public double getNewPrice(Order order, int priceType, String floatUnit, String priceFloat) {
		double price = 0.0;
		MarketItem mktItem = getMktItemByOrder(order);
		if (mktItem == null) {
			return 0;
		}
		price = getPrice(priceType, mktItem);
		int scale = mktItem.getRefItem().getScale();
		double priceUnit = mktItem.getRefItem().getPriceUnit();
		BigDecimal priceBd = new BigDecimal(String.valueOf(price));
		price = priceBd.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
		double changePrice = 0.0;
		// An empty priceFloat is read as "0", so an empty unit or empty float leaves the base
		// price unchanged.
		if (floatUnit.equals("元")) {
			changePrice = Double.parseDouble("".equals(priceFloat) ? "0" : priceFloat);
		} else if (floatUnit.equals("%")) {
			BigDecimal floatP = new BigDecimal(Double.parseDouble("".equals(priceFloat) ? "0" : priceFloat))
					.multiply(new BigDecimal(0.01));
			changePrice = new BigDecimal(price).multiply(floatP).doubleValue();
		}
		// 补齐最小变动单位的价差
		BigDecimal changeBd = new BigDecimal(Double.toString(changePrice));
		BigDecimal unitBd = new BigDecimal(Double.toString(priceUnit));
		BigDecimal remainderBd = new BigDecimal(0);
		// A zero tick size skips the division, which would otherwise throw, and leaves the
		// remainder at zero.
		if (priceUnit != 0) {
			remainderBd = changeBd.divideAndRemainder(unitBd)[1];
		}
		// Example with tick 0.01 and a float of "0.015" 元: the remainder is 0.005, so a buy moves
		// by 0.01 and a sell by 0.02. From a base of 10.00, the buy ends at 10.01 and the sell at
		// 10.02.
		if (order.getSide().getRaw().equals("49")) { // 买
			changePrice = remainderBd.doubleValue() > 0 ? changePrice - remainderBd.doubleValue() : changePrice;
		} else if (order.getSide().getRaw().equals("50")) { // 卖
			changePrice = remainderBd.doubleValue() > 0 ? changePrice - remainderBd.doubleValue() + priceUnit
					: changePrice;
		}
		price = BigDecimal.valueOf(price + changePrice).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
		// A limit of 0 means no limit is known, so the price is only clamped when that limit is
		// positive.
		if (!"BOND".equals(order.getInstrument().getSecType()) && !"REPO".equals(order.getInstrument().getSecType())
				&& !"PLEDGE".equals(order.getInstrument().getSecType())
				&& mktItem.getUpLimitPrice() > 0
				&& price > mktItem.getUpLimitPrice()) {
			price = mktItem.getUpLimitPrice();
		} else if (!"BOND".equals(order.getInstrument().getSecType()) && !"REPO".equals(order.getInstrument().getSecType())
				&& !"PLEDGE".equals(order.getInstrument().getSecType())
				&& mktItem.getDownLimitPrice() > 0
				&& price < mktItem.getDownLimitPrice()) {
			price = mktItem.getDownLimitPrice();
		}
		// 先四舍五入到四位小数，再按买卖方向取到价格精度
		priceBd = new BigDecimal(String.valueOf((double) Math.round(price * 10000) / 10000));
		if ("49".equals(order.getSide().getRaw())) {
			price = priceBd.setScale(scale, BigDecimal.ROUND_DOWN).doubleValue();
		} else if ("50".equals(order.getSide().getRaw())) {
			price = priceBd.setScale(scale, BigDecimal.ROUND_UP).doubleValue();
		}
		return price;
	}

	/**
	 * Level codes: 0 is the latest price, 100 and -100 are the limit prices, 1..n are buy levels
	 * and -1..-n are sell levels. Other values return 0. Missing prices fall back to the close
	 * price.
	 */
	private double getPrice(int type, MarketItem mktItem) {
		double result = 0.00;
		if (type == 0) { // 最新价
			if (mktItem.getNowPrice() > 0) {
				result = mktItem.getNowPrice();
			} else {
				result = mktItem.getClosePrice();
			}
		} else if (type == 100) { // 涨停
			if (mktItem.getUpLimitPrice() > 0) {
				result = mktItem.getUpLimitPrice();
			} else {
				result = mktItem.getClosePrice();
			}
			// 债券不取涨停价
			if (mktItem.getRefItem() != null && "BOND".equals(mktItem.getRefItem().getType())) {
				result = 0;
			}
		} else if (type == -100) { // 跌停
			if (mktItem.getDownLimitPrice() > 0) {
				result = mktItem.getDownLimitPrice();
			} else {
				result = mktItem.getClosePrice();
			}
			// 债券不取跌停价
			if (mktItem.getRefItem() != null && "BOND".equals(mktItem.getRefItem().getType())) {
				result = 0;
			}
		} else if (type > 0) { // 买
			// The loop steps from the requested level toward level 1 until it finds a positive
			// price. For example, for type 3 with level 3 at 0, it tries level 2 next. A level past
			// the end of the book counts as 0.
			do {
				result = 0;
				if (type > 0 && mktItem.getListBuyHandicap().size() > type - 1) {
					result = mktItem.getListBuyHandicap().get(type - 1).getPrice();
				}
				type--;
			} while (result <= 0 && type > 0);

			// When the loop finds no positive level, type has counted down to 0, so this fallback
			// runs. For example, type 2 with an empty buy book falls back to the latest price, or
			// to the close price if that is 0.
			if (result <= 0 && type == 0) {
				if (mktItem.getNowPrice() > 0) {
					result = mktItem.getNowPrice();
				} else {
					result = mktItem.getClosePrice();
				}
			}
		} else if (type < 0) { // 卖
			// Sell codes are negated to a level index, so -3 reads the third sell level and then
			// walks back toward level 1 exactly as the buy branch does.
			type = Math.abs(type);
			do {
				result = 0;
				if (type > 0 && mktItem.getListSellHandicap().size() > type - 1) {
					result = mktItem.getListSellHandicap().get(type - 1).getPrice();
				}
				type--;
			} while (result <= 0 && type > 0);

			if (result <= 0 && type == 0) {
				if (mktItem.getNowPrice() > 0) {
					result = mktItem.getNowPrice();
				} else {
					result = mktItem.getClosePrice();
				}
			}
		}
		return result;
	}

	public final ObjectProperty<MxNode> priceTypeProperty() {
		return this.priceType;
	}

	public final MxNode getPriceType() {
		return this.priceTypeProperty().get();
	}

	public final void setPriceType(MxNode priceType) {
		this.priceTypeProperty().set(priceType);
	}

	public final StringProperty priceFloatProperty() {
		return this.priceFloat;
	}

	public final String getPriceFloat() {
		return this.priceFloatProperty().get();
	}

	public final void setPriceFloat(String priceFloat) {
		this.priceFloatProperty().set(priceFloat);
	}

	public final StringProperty floatUnitProperty() {
		return this.floatUnit;
	}

	public final String getFloatUnit() {
		return this.floatUnitProperty().get();
	}

	public final void setFloatUnit(String floatUnit) {
		this.floatUnitProperty().set(floatUnit);
	}

	public boolean isPopBeforeCancel() {
		return popBeforeCancel;
	}

	public void setPopBeforeCancel(boolean popBeforeCancel) {
		this.popBeforeCancel = popBeforeCancel;
	}

	/**
	 * removeOthers first strips every child except those with raw "-10". Then -9 through 10 are
	 * appended in ascending order, so the choices run in book order from the deepest sell level up
	 * to the deepest buy level.
	 */
	private void initPriceType(MxNode node) {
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
	 * Keeps every child whose raw equals raw, duplicates included. Removal goes through the
	 * iterator so the loop does not hit a ConcurrentModificationException.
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
	 * Loads the instructions in one call and indexes them by id. Collectors.toMap throws
	 * IllegalStateException if two instructions share an id. Entrusts whose reference matches no
	 * loaded instruction are left unchanged.
	 */
	public void checkInstructionPrice(Map<CcsCancelEntrust, CcsOrder> enOrMap, List<String> referenceIds) throws MException {
		List<Instruction> instructions = this.instructionMng.query(referenceIds);
		Map<String, Instruction> insMap = instructions.stream().collect(Collectors.toMap(Instruction::getId, t -> t));
		for (CcsCancelEntrust entrust : enOrMap.keySet()) {
			Instruction instruction = insMap.get(entrust.getReference());
			if (instruction != null) {
				checkPriceByType(entrust, enOrMap.get(entrust), instruction);
			}
		}
	}

	private void checkPriceByType(CcsCancelEntrust entrust, CcsOrder ccsOrder, Instruction ins) {
		// 按指令类型校验价格
		switch (ins.getType().getRaw()) {
			case "2":
			case "3":
				resetCommonInsPrice(entrust, ccsOrder, ins);
				break;
			case "4":
				resetBasketInsPrice(entrust, ccsOrder, ins);
				break;
			case "5":
				resetBasketInsPrice(entrust, ccsOrder, ins);
				break;
			case "8":
				resetAlgoInsPrice(entrust, ccsOrder, ins);
				break;
			case "9":
				resetAlgoInsPrice(entrust, ccsOrder, ins);
				break;
			default:
		}
	}

	private void resetCommonInsPrice(CcsCancelEntrust entrust, CcsOrder ccsOrder, Instruction ins) {
		switch (ins.getOrderAdvice().getOrdType()) {
			case 0: {
				// 盘口价
				double limitPice = getNewPrice(ccsOrder, ins.getOrderAdvice().getPriceTypeBidAsk(), "", "");
				if (ins.getOrderAdvice().getSide() == BsDict.BUY || ins.getOrderAdvice().getSide() == BsDict.SIDE_BORROW) {
					// A limit of 0 means there was no market data, so buys are only capped when a
					// real limit exists. The sell branch has no such guard, but a 0 limit cannot
					// raise a positive price.
					if (0 != limitPice && ccsOrder.getNewPrice() > limitPice) {
						ccsOrder.setNewPrice(limitPice);
						entrust.setPrice(limitPice);
						entrust.setIsModified(true);
						entrust.setTip("撤下价格大于指令盘口价限制，已经调整。" + entrust.getTip());
					}
				} else if (ins.getOrderAdvice().getSide() == BsDict.SELL || ins.getOrderAdvice().getSide() == BsDict.SIDE_LEND) {
					if (ccsOrder.getNewPrice() < limitPice) {
						ccsOrder.setNewPrice(limitPice);
						entrust.setPrice(limitPice);
						entrust.setIsModified(true);
						entrust.setTip("撤下价格小于指令盘口价限制，已经调整。" + entrust.getTip());
					}
				}
				break;
			}
			case 49:
				// 市价
				resetCommonMarketPrice(entrust, ccsOrder, ins);
				break;
			case 50:
				// 限价
				// 指定价判断上限，下限，指定价格，不超上限，不低于下限，低了不能撤单，需要修改
				resetCommonFixedPrice(entrust, ccsOrder,
						ins.getOrderAdvice().getPriceLimit(),
						ins.getOrderAdvice().getPrice());
				break;
			case 99:
				// 盘后定价
				// 盘后定价只能以原委托价格委托
				entrust.setOrderTypeStr("盘后固定价");
				// The new price is forced back to the original order price. The entrust is marked
				// modified even when nothing changed, so its price is always refreshed.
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

	private void resetCommonMarketPrice(CcsCancelEntrust entrust, CcsOrder ccsOrder, Instruction ins) {
		// 市价委托：金额按涨跌停价估算
		ccsOrder.setNewPrice(0);
		entrust.setPrice(0);
		MarketItem mktItemByOrder = getMktItemByOrder(ccsOrder);
		if (mktItemByOrder == null) {
			entrust.setAmt(0);
		} else if (ins.getOrderAdvice().getSide() == BsDict.BUY
				|| ins.getOrderAdvice().getSide() == BsDict.SIDE_BORROW) {
			entrust.setAmt(entrust.getQuantity() * mktItemByOrder.getUpLimitPrice());
		} else if (ins.getOrderAdvice().getSide() == BsDict.SELL
				|| ins.getOrderAdvice().getSide() == BsDict.SIDE_LEND) {
			entrust.setAmt(entrust.getQuantity() * mktItemByOrder.getDownLimitPrice());
		}
		// The order is switched to ordType 49, the market case in resetCommonInsPrice, and takes
		// its time-in-force and level count from the instruction. This keeps the replacement in
		// line with the advice.
		ccsOrder.setOrdType(49);
		ccsOrder.setTif(ins.getOrderAdvice().getTif());
		ccsOrder.setMaxLevels(ins.getOrderAdvice().getMaxLevels());
		String marketPriceLimit = dictMap.get(MxDict.CSTR_PRICE_TYPE_MKT,
				ins.getOrderAdvice().getMarketPriceLimit());
		entrust.setOrderTypeStr("市价-" + marketPriceLimit);
	}

	private void resetCommonFixedPrice(CcsCancelEntrust entrust, CcsOrder ccsOrder, int limitType, double price) {
		// 限制类型（1-最高价，2-固定价格，4-最低价）
		if (Integer.valueOf("1") == limitType) {
			if (ccsOrder.getNewPrice() > price) {
				// 不能高于指定价格
				entrust.setPrice(price);
				ccsOrder.setNewPrice(price);
				entrust.setIsModified(true);
				entrust.setTip("超出指令上限，价格调整为上限值。" + entrust.getTip());
			}
		} else if (Integer.valueOf("2") == limitType) {
			resetZero(entrust, ccsOrder);
			entrust.setTip("指令指定价委托，不会触发撤下。" + entrust.getTip());
		} else if (Integer.valueOf("4") == limitType) { // 4 是比较低的值
			if (ccsOrder.getNewPrice() < price) {
				entrust.setPrice(price);
				ccsOrder.setNewPrice(price);
				entrust.setIsModified(true);
				entrust.setTip("超出指令下限，价格调整为下限值。" + entrust.getTip());
			}
		}
	}

	private void resetAlgoInsPrice(CcsCancelEntrust entrust, CcsOrder ccsOrder, Instruction ins) {
		// 算法指令，价格初始化为0
		resetZero(entrust, ccsOrder);
		entrust.setTip("算法指令，不会触发撤下。" + entrust.getTip());
	}

	private void resetBasketInsPrice(CcsCancelEntrust entrust, CcsOrder ccsOrder, Instruction ins) {
		// Type 11 blocks the replacement and type 12 skips all checks. Any other type is a level
		// code for getNewPrice.
		switch (String.valueOf(ins.getBasketOrderAdvice().getPriceType())) {
			case "11":
				// 指定价
				resetZero(entrust, ccsOrder);
				entrust.setTip("指令指定价委托，不会触发撤下。" + entrust.getTip());
				return;
			case "12":
				// 不做检查
				return;
			default:
				break;
		}
		// 按盘口价加浮动计算限价
		String floatUnit = "";
		String priceFloat = "";
		// A non-zero percentage takes precedence over the fixed float. For example, a percentage
		// of 0 with a float price of 0.02 becomes unit "元" and float "0.02".
		if (ins.getBasketOrderAdvice().getFloatPercent() != 0) {
			floatUnit = "%";
			priceFloat = String.valueOf(ins.getBasketOrderAdvice().getFloatPercent());
		} else {
			floatUnit = "元";
			priceFloat = String.valueOf(ins.getBasketOrderAdvice().getFloatPrice());
		}
		double limitPice = getNewPrice(ccsOrder,
				ins.getBasketOrderAdvice().getPriceType(), floatUnit, priceFloat);
		// Unlike resetCommonInsPrice, the direction here comes from the order's own side raw, not
		// the instruction advice. A non-numeric raw would throw NumberFormatException.
		if (Integer.valueOf(ccsOrder.getSide().getRaw()) == 49) {
			// 不能大于指定具体指令中的价格
			if (0 != limitPice && ccsOrder.getNewPrice() > limitPice) {
				ccsOrder.setNewPrice(limitPice);
				entrust.setPrice(limitPice);
				entrust.setIsModified(true);
				entrust.setTip("撤下价格大于指令盘口价限制，已经调整。" + entrust.getTip());
			}
		} else if (Integer.valueOf(ccsOrder.getSide().getRaw()) == 50) {
			// 不能小于指定具体指令中的价格，低了不准撤下
			if (ccsOrder.getNewPrice() < limitPice) {
				ccsOrder.setNewPrice(limitPice);
				entrust.setPrice(limitPice);
				entrust.setIsModified(true);
				entrust.setTip("撤下价格小于指令盘口价限制，已经调整。" + entrust.getTip());
			}
		}
	}

	/**
	 * Zeros the price, quantity and amount, disables cancel-and-replace on the order and marks the
	 * entrust as modified, so the row shows the blocked state.
	 */
	private void resetZero(CcsCancelEntrust entrust, CcsOrder ccsOrder) {
		entrust.setPrice(0);
		entrust.setQuantity(0);
		entrust.setAmt(0);
		ccsOrder.setCanCancelReplace(false);
		entrust.setIsModified(true);
	}

	/**
	 * Orders with a reference are skipped because checkInstructionPrice covers them. For the rest,
	 * the original order price acts as a protection price. A buy priced above it, or a sell priced
	 * below it, is blocked from replacement rather than adjusted.
	 */
	public void checkSATPrice(Map<CcsCancelEntrust, CcsOrder> enOrMap) {
		for (Map.Entry<CcsCancelEntrust, CcsOrder> entry : enOrMap.entrySet()) {
			CcsCancelEntrust entrust = entry.getKey();
			CcsOrder ccsOrder = entry.getValue();
			if (!StringUtils.isEmpty(ccsOrder.getReference())) {
				continue;
			}
			if (Integer.valueOf(ccsOrder.getSide().getRaw()) == 49) {
				// 不能大于保护价
				if (entrust.getPrice() > ccsOrder.getPrice()) {
					ccsOrder.setCanCancelReplace(false);
					entrust.setIsModified(true);
					entrust.setTip("撤下价格大于保护价，不允许撤单重下。" + entrust.getTip());
				}
			} else if (Integer.valueOf(ccsOrder.getSide().getRaw()) == 50) {
				// 不能小于保护价
				if (entrust.getPrice() < ccsOrder.getPrice()) {
					ccsOrder.setCanCancelReplace(false);
					entrust.setIsModified(true);
					entrust.setTip("撤下价格小于保护价，不允许撤单重下。" + entrust.getTip());
				}
			}
		}
	}

	public Set<String> getInvestorSecIds() {
		// Delegates to the account model inherited from the parent.
		return portfAccntModel.getInvestorSecIds();
	}
}
