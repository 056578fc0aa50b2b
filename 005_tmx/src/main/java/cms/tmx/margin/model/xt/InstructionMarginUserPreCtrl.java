/*
 * Holds the order-entry presets for a margin instruction panel and applies them to an
 * InstructionMarginBasePart. The presets cover spinner step sizes, a default price gear and offset
 * for each side, four quick-pick values per shortcut row, and auto-slice settings. After
 * injection, init fills the presets through initSet. A caller then hands over the part with
 * setPart and calls initControls, directly or through doSet, to bind labels, tooltips, click
 * handlers and arrow-key stepping to these values. getDefPrice turns the buy or sell preset into a
 * concrete price by reading the part's market item through getPrice and getFitablePrice, and it
 * rewrites the static scale field that every instance shares.
 */
package cms.tmx.margin.model.xt;

import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.entity.data.RefItem;
import cms.tmx.margin.view.xt.InstructionMarginBasePart;
import cms.tmx.trade.utils.TradeBindings;

import java.math.BigDecimal;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.scene.control.Tooltip;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InstructionMarginUserPreCtrl {
	@Inject
	protected MEventService es;

	private String funcPanelType;
	private String menuId;

	private InstructionMarginBasePart part;
	/**
	 * Number of quick-pick slots in each shortcut row. initControls wires indexes 0 to 3
	 * explicitly, so every array here needs at least this many filled entries.
	 */
	private static final int DEF_NUM = 4;

	/**
	 * Decimal places used when rounding default prices, starting at 3. Because it is static, a
	 * scale read from one panel's reference item is seen by every instance until the next
	 * getDefPrice call that finds a reference item overwrites it.
	 */
	private static int scale = 3;

	private boolean clearAfterOrder = true;

	private boolean popBeforeOrder = true;
	private boolean popBeforeCancel = true;

	/**
	 * Passed unchanged to TextFieldUtils.selectTwoOrNoPriceDecimal by both selection methods;
	 * initSet sets it to 1.
	 */
	private int priceChoose;

	/**
	 * Gears are kept as strings and parsed with Integer.parseInt only in getDefPrice, so a
	 * non-numeric gear throws NumberFormatException there, while a null gear falls back to -1 for
	 * buy and 1 for sell.
	 */
	private String buyPriceGear = "-1";
	private Double buyPriceFloat = 0.000;
	/**
	 * In getDefPrice the unit "2" makes the float a percentage of the quote; any other value,
	 * including this field's initial "1", adds the float as an absolute price difference.
	 */
	private String buyPriceUnit = "1";

	/**
	 * The sell presets stay null until initSet assigns gear 1, float 0 and unit "2"; getDefPrice
	 * tolerates a null gear and a null float.
	 */
	private String sellPriceGear;
	private Double sellPriceFloat;
	private String sellPriceUnit;

	/**
	 * These property objects themselves are handed to SpinnerUtils in initControls, so a later set
	 * call changes the price step without rebinding. setPriceSpinner raises both to at least the
	 * reference item's price unit.
	 */
	private DoubleProperty upDownPriceFloat = new SimpleDoubleProperty(0.000);
	private DoubleProperty leftRightPriceFloat = new SimpleDoubleProperty(0.000);

	private Long buyQuantity;
	private Long sellQuantity;

	/**
	 * Same pattern for the quantity spinner, wired through the integer arrow-key handler with
	 * long-valued properties.
	 */
	private LongProperty upDownQuantityFloat = new SimpleLongProperty(0);
	private LongProperty leftRightQuantityFloat = new SimpleLongProperty(0);

	/**
	 * Pushed to the part only at the end of initControls, so changing these later reaches the part
	 * only when initControls runs again.
	 */
	private boolean autoSlice;
	private Long sliceCountMax;

	private Double buyMoney;
	private Double sellMoney;

	private DoubleProperty upDownMoneyFloat = new SimpleDoubleProperty(0);
	private DoubleProperty leftRightMoneyFloat = new SimpleDoubleProperty(0);

	/**
	 * Each array starts with null slots; initSet creates the property objects. initControls binds
	 * labels to those exact objects, so replacing an array through its setter afterwards leaves
	 * the labels on the old objects, while click handlers, which re-read the getter on every
	 * click, use the new ones.
	 */
	private IntegerProperty[] commonQuantity = new SimpleIntegerProperty[DEF_NUM];
	private DoubleProperty[] commonAmount = new SimpleDoubleProperty[DEF_NUM];
	private DoubleProperty[] totalAssetRate = new SimpleDoubleProperty[DEF_NUM];
	private DoubleProperty[] canbuyRate = new SimpleDoubleProperty[DEF_NUM];
	private DoubleProperty[] cansellRate = new SimpleDoubleProperty[DEF_NUM];
	private DoubleProperty[] liabilittesRate = new SimpleDoubleProperty[DEF_NUM];
	private DoubleProperty[] avlRate = new SimpleDoubleProperty[DEF_NUM];
	private DoubleProperty[] canMeltableERate = new SimpleDoubleProperty[DEF_NUM];
	private DoubleProperty[] marginCanSellRate = new SimpleDoubleProperty[DEF_NUM];

	/**
	 * Runs after injection, so every preset and array slot exists before a caller can reach
	 * initControls.
	 */
	@PostConstruct
	public void init() {
		initSet();
	}

	@PreDestroy
	private void close() {

	}

	/**
	 * Binds the controls only while setType has not supplied both a panel type and a menu id; once
	 * both are non-null this method does nothing.
	 */
	public void doSet() throws MException {
		if (funcPanelType == null || menuId == null) {
			initControls();
		}
	}

	/**
	 * Wires every shortcut row of the part to the preset arrays and must run after initSet has
	 * filled them; with no part set it returns before touching anything. Running it again replaces
	 * the click handlers and tooltips.
	 */
	public void initControls() {
		if (part == null) {
			return;
		}
		// 默认的价格微调项
		setPriceSpinner();
		// setPriceSpinner has already run at this point, so the step properties respect the price
		// unit when they are handed over. The handlers receive the property objects, not their
		// current values.
		SpinnerUtils.addDoubleArrowKeyHandler(getPart().getPriceSpn(), upDownPriceFloatProperty(),
				leftRightPriceFloatProperty());
		SpinnerUtils.addIntArrowKeyHandler(getPart().getQuantitySpn(), upDownQuantityFloatProperty(),
				leftRightQuantityFloatProperty());
		SpinnerUtils.addDoubleArrowKeyHandler(getPart().getMoneySpn(), upDownMoneyFloatProperty(),
				leftRightMoneyFloatProperty());
		// 常用快捷股数
		TradeBindings.bindBigNumToInt(getPart().getLbCountOne().textProperty(), getCommonQuantity()[0]);
		TradeBindings.bindBigNumToInt(getPart().getLbCountTwo().textProperty(), getCommonQuantity()[1]);
		TradeBindings.bindBigNumToInt(getPart().getLbCountThree().textProperty(), getCommonQuantity()[2]);
		TradeBindings.bindBigNumToInt(getPart().getLbCountFour().textProperty(), getCommonQuantity()[3]);
		// Each handler reads its slot at click time, so a value set after this method ran is the
		// one applied; setCount receives the slot converted to a long.
		getPart().getLbCountOne().setOnMouseClicked(event -> getPart().setCount(getCommonQuantity()[0].longValue()));
		getPart().getLbCountTwo().setOnMouseClicked(event -> getPart().setCount(getCommonQuantity()[1].longValue()));
		getPart().getLbCountThree().setOnMouseClicked(event -> getPart().setCount(getCommonQuantity()[2].longValue()));
		getPart().getLbCountFour().setOnMouseClicked(event -> getPart().setCount(getCommonQuantity()[3].longValue()));

		// Tooltip text is a snapshot of the slot's value at this moment and is not bound, so a
		// later change to the slot is not reflected in the tooltip until initControls runs again.
		Tooltip countTip1 = new Tooltip(Integer.toString(getCommonQuantity()[0].getValue()));
		countTip1.setFont(new javafx.scene.text.Font("Arial", 14));
		getPart().getLbCountOne().setTooltip(countTip1);
		Tooltip countTip2 = new Tooltip(Integer.toString(getCommonQuantity()[1].getValue()));
		countTip2.setFont(new javafx.scene.text.Font("Arial", 14));
		getPart().getLbCountTwo().setTooltip(countTip2);
		Tooltip countTip3 = new Tooltip(Integer.toString(getCommonQuantity()[2].getValue()));
		countTip3.setFont(new javafx.scene.text.Font("Arial", 14));
		getPart().getLbCountThree().setTooltip(countTip3);
		Tooltip countTip4 = new Tooltip(Integer.toString(getCommonQuantity()[3].getValue()));
		countTip4.setFont(new javafx.scene.text.Font("Arial", 14));
		getPart().getLbCountFour().setTooltip(countTip4);
		// 快捷金额
		TradeBindings.bindBigNumToDouble(getPart().getLbAmountOne().textProperty(), getCommonAmount()[0]);
		TradeBindings.bindBigNumToDouble(getPart().getLbAmountTwo().textProperty(), getCommonAmount()[1]);
		TradeBindings.bindBigNumToDouble(getPart().getLbAmountThree().textProperty(), getCommonAmount()[2]);
		TradeBindings.bindBigNumToDouble(getPart().getLbAmountFour().textProperty(), getCommonAmount()[3]);
		getPart().getLbAmountOne().setOnMouseClicked(event -> getPart().setMoney(getCommonAmount()[0].getValue()));
		getPart().getLbAmountTwo().setOnMouseClicked(event -> getPart().setMoney(getCommonAmount()[1].getValue()));
		getPart().getLbAmountThree().setOnMouseClicked(event -> getPart().setMoney(getCommonAmount()[2].getValue()));
		getPart().getLbAmountFour().setOnMouseClicked(event -> getPart().setMoney(getCommonAmount()[3].getValue()));
		// new BigDecimal(double) keeps the exact binary value of the double, so it is rounded
		// half-up to two places before display; the default 100000.0 shows as 100000.00.
		BigDecimal bd1 = new BigDecimal(getCommonAmount()[0].getValue());
		bd1 = bd1.setScale(2, BigDecimal.ROUND_HALF_UP);
		Tooltip amountTip1 = new Tooltip(bd1.toString());
		amountTip1.setFont(new javafx.scene.text.Font("Arial", 14));
		getPart().getLbAmountOne().setTooltip(amountTip1);
		BigDecimal bd2 = new BigDecimal(getCommonAmount()[1].getValue());
		bd2 = bd2.setScale(2, BigDecimal.ROUND_HALF_UP);
		Tooltip amountTip2 = new Tooltip(bd2.toString());
		amountTip2.setFont(new javafx.scene.text.Font("Arial", 14));
		getPart().getLbAmountTwo().setTooltip(amountTip2);
		BigDecimal bd3 = new BigDecimal(getCommonAmount()[2].getValue());
		bd3 = bd3.setScale(2, BigDecimal.ROUND_HALF_UP);
		Tooltip amountTip3 = new Tooltip(bd3.toString());
		amountTip3.setFont(new javafx.scene.text.Font("Arial", 14));
		getPart().getLbAmountThree().setTooltip(amountTip3);
		BigDecimal bd = new BigDecimal(getCommonAmount()[3].getValue());
		bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
		Tooltip amountTip4 = new Tooltip(bd.toString());
		amountTip4.setFont(new javafx.scene.text.Font("Arial", 14));
		getPart().getLbAmountFour().setTooltip(amountTip4);
		// 快捷总资产占比
		TradeBindings.bindToMoney(getPart().getLbTotalOne().textProperty(), getTotalAssetRate()[0]);
		TradeBindings.bindToMoney(getPart().getLbTotalTwo().textProperty(), getTotalAssetRate()[1]);
		TradeBindings.bindToMoney(getPart().getLbTotalThree().textProperty(), getTotalAssetRate()[2]);
		TradeBindings.bindToMoney(getPart().getLbTotalFour().textProperty(), getTotalAssetRate()[3]);
		// Every percentage row passes its raw double to setCountPer, for example 33.33 from the
		// third slot, while the label is bound through TradeBindings.bindToMoney.
		getPart().getLbTotalOne().setOnMouseClicked(event -> getPart().setCountPer(getTotalAssetRate()[0].getValue()));
		getPart().getLbTotalTwo().setOnMouseClicked(event -> getPart().setCountPer(getTotalAssetRate()[1].getValue()));
		getPart().getLbTotalThree().setOnMouseClicked(event -> getPart().setCountPer(getTotalAssetRate()[2].getValue()));
		getPart().getLbTotalFour().setOnMouseClicked(event -> getPart().setCountPer(getTotalAssetRate()[3].getValue()));
		// 快捷可买占比
		TradeBindings.bindToMoney(getPart().getLbCanbuyOne().textProperty(), getCanbuyRate()[0]);
		TradeBindings.bindToMoney(getPart().getLbCanbuyTwo().textProperty(), getCanbuyRate()[1]);
		TradeBindings.bindToMoney(getPart().getLbCanbuyThree().textProperty(), getCanbuyRate()[2]);
		TradeBindings.bindToMoney(getPart().getLbCanbuyFour().textProperty(), getCanbuyRate()[3]);
		getPart().getLbCanbuyOne().setOnMouseClicked(event -> getPart().setCountPer(getCanbuyRate()[0].getValue()));
		getPart().getLbCanbuyTwo().setOnMouseClicked(event -> getPart().setCountPer(getCanbuyRate()[1].getValue()));
		getPart().getLbCanbuyThree().setOnMouseClicked(event -> getPart().setCountPer(getCanbuyRate()[2].getValue()));
		getPart().getLbCanbuyFour().setOnMouseClicked(event -> getPart().setCountPer(getCanbuyRate()[3].getValue()));
		// 快捷可卖占比
		TradeBindings.bindToMoney(getPart().getLbCansellOne().textProperty(), getCansellRate()[0]);
		TradeBindings.bindToMoney(getPart().getLbCansellTwo().textProperty(), getCansellRate()[1]);
		TradeBindings.bindToMoney(getPart().getLbCansellThree().textProperty(), getCansellRate()[2]);
		TradeBindings.bindToMoney(getPart().getLbCansellFour().textProperty(), getCansellRate()[3]);
		getPart().getLbCansellOne().setOnMouseClicked(event -> getPart().setCountPer(getCansellRate()[0].getValue()));
		getPart().getLbCansellTwo().setOnMouseClicked(event -> getPart().setCountPer(getCansellRate()[1].getValue()));
		getPart().getLbCansellThree().setOnMouseClicked(event -> getPart().setCountPer(getCansellRate()[2].getValue()));
		getPart().getLbCansellFour().setOnMouseClicked(event -> getPart().setCountPer(getCansellRate()[3].getValue()));
		// 快捷负债占比
		TradeBindings.bindToMoney(getPart().getLbLiabilitiesOne().textProperty(), getLiabilittesRate()[0]);
		TradeBindings.bindToMoney(getPart().getLbLiabilitiesTwo().textProperty(), getLiabilittesRate()[1]);
		TradeBindings.bindToMoney(getPart().getLbLiabilitiesThree().textProperty(), getLiabilittesRate()[2]);
		TradeBindings.bindToMoney(getPart().getLbLiabilitiesFour().textProperty(), getLiabilittesRate()[3]);
		getPart().getLbLiabilitiesOne()
				.setOnMouseClicked(event -> getPart().setCountPer(getLiabilittesRate()[0].getValue()));
		getPart().getLbLiabilitiesTwo()
				.setOnMouseClicked(event -> getPart().setCountPer(getLiabilittesRate()[1].getValue()));
		getPart().getLbLiabilitiesThree()
				.setOnMouseClicked(event -> getPart().setCountPer(getLiabilittesRate()[2].getValue()));
		getPart().getLbLiabilitiesFour()
				.setOnMouseClicked(event -> getPart().setCountPer(getLiabilittesRate()[3].getValue()));
		// 快捷可用占比
		TradeBindings.bindToMoney(getPart().getLbAvlRateOne().textProperty(), getAvlRate()[0]);
		TradeBindings.bindToMoney(getPart().getLbAvlRateTwo().textProperty(), getAvlRate()[1]);
		TradeBindings.bindToMoney(getPart().getLbAvlRateThree().textProperty(), getAvlRate()[2]);
		TradeBindings.bindToMoney(getPart().getLbAvlRateFour().textProperty(), getAvlRate()[3]);
		getPart().getLbAvlRateOne().setOnMouseClicked(event -> getPart().setCountPer(getAvlRate()[0].getValue()));
		getPart().getLbAvlRateTwo().setOnMouseClicked(event -> getPart().setCountPer(getAvlRate()[1].getValue()));
		getPart().getLbAvlRateThree().setOnMouseClicked(event -> getPart().setCountPer(getAvlRate()[2].getValue()));
		getPart().getLbAvlRateFour().setOnMouseClicked(event -> getPart().setCountPer(getAvlRate()[3].getValue()));
		// 可融资占比
		TradeBindings.bindToMoney(getPart().getLbMeltableOne().textProperty(), getCanMeltableERate()[0]);
		TradeBindings.bindToMoney(getPart().getLbMeltableTwo().textProperty(), getCanMeltableERate()[1]);
		TradeBindings.bindToMoney(getPart().getLbMeltableThree().textProperty(), getCanMeltableERate()[2]);
		TradeBindings.bindToMoney(getPart().getLbMeltableFour().textProperty(), getCanMeltableERate()[3]);
		getPart().getLbMeltableOne().setOnMouseClicked(event -> getPart().setCountPer(getCanMeltableERate()[0].getValue()));
		getPart().getLbMeltableTwo().setOnMouseClicked(event -> getPart().setCountPer(getCanMeltableERate()[1].getValue()));
		getPart().getLbMeltableThree().setOnMouseClicked(event -> getPart().setCountPer(getCanMeltableERate()[2].getValue()));
		getPart().getLbMeltableFour().setOnMouseClicked(event -> getPart().setCountPer(getCanMeltableERate()[3].getValue()));
		// 信用可卖占比
		TradeBindings.bindToMoney(getPart().getLbMarginCansellOne().textProperty(), getMarginCanSellRate()[0]);
		TradeBindings.bindToMoney(getPart().getLbMarginCansellTwo().textProperty(), getMarginCanSellRate()[1]);
		TradeBindings.bindToMoney(getPart().getLbMarginCansellThree().textProperty(), getMarginCanSellRate()[2]);
		TradeBindings.bindToMoney(getPart().getLbMarginCansellFour().textProperty(), getMarginCanSellRate()[3]);
		getPart().getLbMarginCansellOne().setOnMouseClicked(event -> getPart().setCountPer(getMarginCanSellRate()[0].getValue()));
		getPart().getLbMarginCansellTwo().setOnMouseClicked(event -> getPart().setCountPer(getMarginCanSellRate()[1].getValue()));
		getPart().getLbMarginCansellThree().setOnMouseClicked(event -> getPart().setCountPer(getMarginCanSellRate()[2].getValue()));
		getPart().getLbMarginCansellFour().setOnMouseClicked(event -> getPart().setCountPer(getMarginCanSellRate()[3].getValue()));
		// 自动拆单设置
		getPart().setAutoSlice(isAutoSlice(), getSliceCountMax());
	}

	/**
	 * Needs setPart to have run. priceChoose and the price spinner's editor go to TextFieldUtils,
	 * which does the selecting.
	 */
	public void selectTwoOrAllPriceDecimal() {
		TextFieldUtils.selectTwoOrNoPriceDecimal(priceChoose, part.getPriceSpn().getEditor());
	}

	/**
	 * Same selection, applied to the protected-price spinner's editor.
	 */
	public void selectTwoOrAllProtectedPriceDecimal() {
		TextFieldUtils.selectTwoOrNoPriceDecimal(priceChoose, part.getProtectedPriceSpn().getEditor());
	}

	public void onBsChange(boolean buy) {
	}

	public void onCountStgChange(boolean buy) {
	}

	/**
	 * Only raises the two price steps, never lowers them. With the defaults 0.01 and 0.05 and a
	 * price unit of 0.1, both become 0.1; a unit of 0.01 leaves both unchanged. Without a valid
	 * reference item nothing changes.
	 */
	private void setPriceSpinner() {
		if (part == null) {
			return;
		}
		RefItem refItem = getPart().getValidRef();
		if (refItem != null && getUpDownPriceFloat() < refItem.getPriceUnit()) {
			// 最小升降幅度
			setUpDownPriceFloat(refItem.getPriceUnit());
		}
		if (refItem != null && getLeftRightPriceFloat() < refItem.getPriceUnit()) {
			// 最小左右调价幅度
			setLeftRightPriceFloat(refItem.getPriceUnit());
		}
	}

	/**
	 * 获取默认价格
	 */
	public double getDefPrice(boolean buy) {
		// The scale is refreshed first, so rounding uses this item's decimals; with no reference
		// item it keeps whatever scale any instance last stored.
		if (getPart().getMarketItem().getRefItem() != null) {
			scale = getPart().getMarketItem().getRefItem().getScale();
		}

		double price;
		BigDecimal bg;
		if (buy) {
			// Gear -1, also used when the gear is null, reaches getFitablePrice as a sell gear and
			// so starts at getSellPrice(0), the first sell level.
			int gear = getBuyPriceGear() == null ? -1 : Integer.parseInt(getBuyPriceGear());
			price = getPrice(gear);
			if (price > 0) {
				// The quote is rounded half-up to the scale before the offset. The absolute branch
				// below adds the offset to bg, which still holds the quote as it was before that
				// rounding.
				bg = new BigDecimal(String.valueOf(price));
				price = bg.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
				double adjust = getBuyPriceFloat() == null ? 0.000 : getBuyPriceFloat();
				// movePointLeft(2) turns a float of 1 into 0.01, so with unit "2" a quote of 9.87
				// becomes 9.87 × 1.01 = 9.9687.
				if ("2".equals(getBuyPriceUnit())) {
					bg = new BigDecimal(String.valueOf(price))
							.multiply(BigDecimal.ONE.add(new BigDecimal(String.valueOf(adjust)).movePointLeft(2)));
				} else {
					bg = bg.add(new BigDecimal(String.valueOf(adjust)));
				}
				// Buy prices are truncated toward zero; at scale 2 the 9.9687 above becomes 9.96,
				// so the final rounding never lifts the buy price.
				price = bg.setScale(scale, BigDecimal.ROUND_DOWN).doubleValue();
			} else {
				// With no positive quote the buy side returns 0 rather than an offset price.
				price = 0;
			}
		} else {
			// Gear 1, also used when the gear is null, reads getBuyPrice(0), the first buy level.
			int gear = getSellPriceGear() == null ? 1 : Integer.parseInt(getSellPriceGear());
			price = getPrice(gear);
			if (price > 0) {
				bg = new BigDecimal(String.valueOf(price));
				price = bg.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
				double adjust = getSellPriceFloat() == null ? 0.000 : getSellPriceFloat();
				if ("2".equals(getSellPriceUnit())) {
					bg = new BigDecimal(String.valueOf(price))
							.multiply(BigDecimal.ONE.add(new BigDecimal(String.valueOf(adjust)).movePointLeft(2)));
				} else {
					bg = bg.add(new BigDecimal(String.valueOf(adjust)));
				}
				// Sell prices round away from zero, so the same 9.9687 becomes 9.97 at scale 2.
				price = bg.setScale(scale, BigDecimal.ROUND_UP).doubleValue();
			}
		}
		// On the sell side a quote that is zero or negative is returned as looked up, with no
		// offset and no rounding.
		return price;
	}

	/**
	 * 根据价格档位获取价格
	 */
	public double getPrice(int gear) {
		// Only -100, 0 and 100 are fixed gears, and they need a part to be set. Every other value
		// goes to getFitablePrice, including a value such as 50 that is out of book range, or
		// gives 0 when no part is set.
		switch (gear) {
		case -100:
			// 跌停价
			return getPart().getMarketItem().getDownLimitPrice();
		case 0:
			// 最新价
			return getPart().getMarketItem().getNowPrice();
		case 100:
			// 涨停价
			return getPart().getMarketItem().getUpLimitPrice();
		default:
			if (getPart() != null) {
				return getFitablePrice(gear);
			} else {
				return 0;
			}
		}
	}

	/**
	 * Positive gears search buy levels and negative gears search sell levels, stepping from level
	 * |raw| toward level 1 until a positive price turns up. For example, gear 3 with buy prices 0,
	 * 0, 9.8 at indexes 2, 1, 0 tries index 2, then 1, and returns 9.8 from index 0. A gear beyond
	 * 10 in magnitude skips the search and goes straight to the fallback.
	 */
	private double getFitablePrice(int raw) {
		double price = 0;
		if (raw > 0) {
			// 买盘：从指定档位逐档向买一查找有效价格
			while (price <= 0 && raw > 0 && raw <= 10) {
				price = getPart().getMarketItem().getBuyPrice(raw - 1);
				raw--;
			}
		}

		// After a buy search raw is 0 or still above 10, never negative, so this block runs only
		// for sell gears and the two searches never both run.
		if (raw < 0) {
			// 卖盘：从指定档位逐档向卖一查找有效价格
			raw = Math.abs(raw);
			while (price <= 0 && raw > 0 && raw <= 10) {
				price = getPart().getMarketItem().getSellPrice(raw - 1);
				raw--;
			}
		}

		// The close price is used without a check, so 0 comes back when both prices are 0;
		// getDefPrice then treats it as no quote on the buy side.
		if (price <= 0) {
			// 无有效盘口价格时取最新价，最新价为0则取收盘价
			price = (getPart().getMarketItem().getNowPrice() == 0) ? getPart().getMarketItem().getClosePrice()
					: getPart().getMarketItem().getNowPrice();
		}

		return price;
	}

	/**
	 * 初始化预设
	 */
	private void initSet() {
		setClearAfterOrder(true);
		setPopBeforeOrder(true);
		setPopBeforeCancel(true);
		setPriceChoose(1);
		setUpDownPriceFloat(0.01);
		setLeftRightPriceFloat(0.05);
		setUpDownQuantityFloat(1000);
		setLeftRightQuantityFloat(5000);
		setUpDownMoneyFloat(10000);
		setLeftRightMoneyFloat(50000);
		// Gear -1 for buy and gear 1 for sell point at the first sell level and the first buy
		// level. Both units are "2", so the zero floats are percentage offsets.
		setBuyPriceGear(Integer.toString(-1));
		setBuyPriceFloat(0.000);
		setBuyPriceUnit("2");
		setSellPriceGear(Integer.toString(1));
		setSellPriceFloat(0.000);
		setSellPriceUnit("2");
		setBuyQuantity(0L);
		setSellQuantity(0L);
		setAutoSlice(false);
		setSliceCountMax(1000000L);
		setBuyMoney(0D);
		setSellMoney(0D);
		// Each slot gets its own property object, because initControls binds one label and one
		// click handler to each slot.
		for (int i = 0; i < DEF_NUM; i++) {
			commonQuantity[i] = new SimpleIntegerProperty();
			commonAmount[i] = new SimpleDoubleProperty();
			totalAssetRate[i] = new SimpleDoubleProperty();
			canbuyRate[i] = new SimpleDoubleProperty();
			cansellRate[i] = new SimpleDoubleProperty();
			liabilittesRate[i] = new SimpleDoubleProperty();
			avlRate[i] = new SimpleDoubleProperty();
			canMeltableERate[i] = new SimpleDoubleProperty();
			marginCanSellRate[i] = new SimpleDoubleProperty();
		}
		//默认显示数字，可设置
		commonQuantity[0].set(100000);
		commonQuantity[1].set(50000);
		commonQuantity[2].set(20000);
		commonQuantity[3].set(10000);
		commonAmount[0].set(100000D);
		commonAmount[1].set(50000D);
		commonAmount[2].set(20000D);
		commonAmount[3].set(10000D);
		// Each percentage row defaults to 100, 50, 33.33 and 25: the whole, a half, a third cut to
		// two places, and a quarter.
		totalAssetRate[0].set(100D);
		totalAssetRate[1].set(50D);
		totalAssetRate[2].set(33.33D);
		totalAssetRate[3].set(25D);
		canbuyRate[0].set(100D);
		canbuyRate[1].set(50D);
		canbuyRate[2].set(33.33D);
		canbuyRate[3].set(25D);
		cansellRate[0].set(100D);
		cansellRate[1].set(50D);
		cansellRate[2].set(33.33D);
		cansellRate[3].set(25D);
		liabilittesRate[0].set(100D);
		liabilittesRate[1].set(50D);
		liabilittesRate[2].set(33.33D);
		liabilittesRate[3].set(25D);
		avlRate[0].set(100D);
		avlRate[1].set(50D);
		avlRate[2].set(33.33D);
		avlRate[3].set(25D);
		canMeltableERate[0].set(100D);
		canMeltableERate[1].set(50D);
		canMeltableERate[2].set(33.33D);
		canMeltableERate[3].set(25D);
		marginCanSellRate[0].set(100D);
		marginCanSellRate[1].set(50D);
		marginCanSellRate[2].set(33.33D);
		marginCanSellRate[3].set(25D);
	}

	/**
	 * Once both values are non-null, doSet stops calling initControls.
	 */
	public void setType(String funcPanelType, String menuId) {
		this.funcPanelType = funcPanelType;
		this.menuId = menuId;
	}

	public InstructionMarginBasePart getPart() {
		return part;
	}

	public void setPart(InstructionMarginBasePart part) {
		this.part = part;
	}

	/**
	 * These accessors are final, so get and set always act on the same property object that
	 * initControls hands to SpinnerUtils.
	 */
	public final DoubleProperty upDownPriceFloatProperty() {
		return this.upDownPriceFloat;
	}

	public final double getUpDownPriceFloat() {
		return this.upDownPriceFloatProperty().get();
	}

	public final void setUpDownPriceFloat(final double upDownPriceFloat) {
		this.upDownPriceFloatProperty().set(upDownPriceFloat);
	}

	public final DoubleProperty leftRightPriceFloatProperty() {
		return this.leftRightPriceFloat;
	}

	public final double getLeftRightPriceFloat() {
		return this.leftRightPriceFloatProperty().get();
	}

	public final void setLeftRightPriceFloat(final double leftRightPriceFloat) {
		this.leftRightPriceFloatProperty().set(leftRightPriceFloat);
	}

	public final LongProperty upDownQuantityFloatProperty() {
		return this.upDownQuantityFloat;
	}

	public final long getUpDownQuantityFloat() {
		return this.upDownQuantityFloatProperty().get();
	}

	public final void setUpDownQuantityFloat(final long upDownQuantityFloat) {
		this.upDownQuantityFloatProperty().set(upDownQuantityFloat);
	}

	public final LongProperty leftRightQuantityFloatProperty() {
		return this.leftRightQuantityFloat;
	}

	public final long getLeftRightQuantityFloat() {
		return this.leftRightQuantityFloatProperty().get();
	}

	public final void setLeftRightQuantityFloat(final long leftRightQuantityFloat) {
		this.leftRightQuantityFloatProperty().set(leftRightQuantityFloat);
	}

	public final DoubleProperty upDownMoneyFloatProperty() {
		return this.upDownMoneyFloat;
	}

	public final double getUpDownMoneyFloat() {
		return this.upDownMoneyFloatProperty().get();
	}

	public final void setUpDownMoneyFloat(final double upDownMoneyFloat) {
		this.upDownMoneyFloatProperty().set(upDownMoneyFloat);
	}

	public final DoubleProperty leftRightMoneyFloatProperty() {
		return this.leftRightMoneyFloat;
	}

	public final double getLeftRightMoneyFloat() {
		return this.leftRightMoneyFloatProperty().get();
	}

	public final void setLeftRightMoneyFloat(final double leftRightMoneyFloat) {
		this.leftRightMoneyFloatProperty().set(leftRightMoneyFloat);
	}

	public boolean isPopBeforeOrder() {
		return popBeforeOrder;
	}

	public void setPopBeforeOrder(boolean popBeforeOrder) {
		this.popBeforeOrder = popBeforeOrder;
	}

	public boolean isPopBeforeCancel() {
		return popBeforeCancel;
	}

	public void setPopBeforeCancel(boolean popBeforeCancel) {
		this.popBeforeCancel = popBeforeCancel;
	}

	public String getBuyPriceGear() {
		return buyPriceGear;
	}

	/**
	 * The value is not checked here; it is parsed only when getDefPrice runs.
	 */
	public void setBuyPriceGear(String buyPriceGear) {
		this.buyPriceGear = buyPriceGear;
	}

	public Double getBuyPriceFloat() {
		return buyPriceFloat;
	}

	public void setBuyPriceFloat(Double buyPriceFloat) {
		this.buyPriceFloat = buyPriceFloat;
	}

	public String getBuyPriceUnit() {
		return buyPriceUnit;
	}

	public void setBuyPriceUnit(String buyPriceUnit) {
		this.buyPriceUnit = buyPriceUnit;
	}

	public String getSellPriceGear() {
		return sellPriceGear;
	}

	public void setSellPriceGear(String sellPriceGear) {
		this.sellPriceGear = sellPriceGear;
	}

	public Double getSellPriceFloat() {
		return sellPriceFloat;
	}

	public void setSellPriceFloat(Double sellPriceFloat) {
		this.sellPriceFloat = sellPriceFloat;
	}

	public String getSellPriceUnit() {
		return sellPriceUnit;
	}

	public void setSellPriceUnit(String sellPriceUnit) {
		this.sellPriceUnit = sellPriceUnit;
	}

	public Long getBuyQuantity() {
		return buyQuantity;
	}

	public void setBuyQuantity(Long buyQuantity) {
		this.buyQuantity = buyQuantity;
	}

	public Long getSellQuantity() {
		return sellQuantity;
	}

	public void setSellQuantity(Long sellQuantity) {
		this.sellQuantity = sellQuantity;
	}

	public boolean isAutoSlice() {
		return autoSlice;
	}

	public void setAutoSlice(boolean autoSlice) {
		this.autoSlice = autoSlice;
	}

	/**
	 * Boxed Long, handed to the part together with autoSlice at the end of initControls.
	 */
	public Long getSliceCountMax() {
		return sliceCountMax;
	}

	public void setSliceCountMax(Long sliceCountMax) {
		this.sliceCountMax = sliceCountMax;
	}

	public Double getBuyMoney() {
		return buyMoney;
	}

	public void setBuyMoney(Double buyMoney) {
		this.buyMoney = buyMoney;
	}

	public Double getSellMoney() {
		return sellMoney;
	}

	public void setSellMoney(Double sellMoney) {
		this.sellMoney = sellMoney;
	}

	/**
	 * Returns the array itself, so setting a slot's value changes what the matching label's click
	 * applies.
	 */
	public IntegerProperty[] getCommonQuantity() {
		return commonQuantity;
	}

	/**
	 * initControls indexes slots 0 to 3 and calls methods on each slot, so a shorter array or a
	 * null slot makes it throw an exception.
	 */
	public void setCommonQuantity(IntegerProperty[] commonQuantity) {
		this.commonQuantity = commonQuantity;
	}

	public DoubleProperty[] getCommonAmount() {
		return commonAmount;
	}

	public void setCommonAmount(DoubleProperty[] commonAmount) {
		this.commonAmount = commonAmount;
	}

	public DoubleProperty[] getTotalAssetRate() {
		return totalAssetRate;
	}

	public void setTotalAssetRate(DoubleProperty[] totalAssetRate) {
		this.totalAssetRate = totalAssetRate;
	}

	public DoubleProperty[] getCanbuyRate() {
		return canbuyRate;
	}

	public void setCanbuyRate(DoubleProperty[] canbuyRate) {
		this.canbuyRate = canbuyRate;
	}

	public DoubleProperty[] getCansellRate() {
		return cansellRate;
	}

	public void setCansellRate(DoubleProperty[] cansellRate) {
		this.cansellRate = cansellRate;
	}

	public String getFuncPanelType() {
		return funcPanelType;
	}

	/**
	 * Sets only the panel type; doSet also needs menuId, and in this class only setType assigns
	 * menuId.
	 */
	public void setFuncPanelType(String funcPanelType) {
		this.funcPanelType = funcPanelType;
	}

	public int getPriceChoose() {
		return priceChoose;
	}

	public void setPriceChoose(int priceChoose) {
		this.priceChoose = priceChoose;
	}

	public boolean isClearAfterOrder() {
		return clearAfterOrder;
	}

	public void setClearAfterOrder(boolean clearAfterOrder) {
		this.clearAfterOrder = clearAfterOrder;
	}

	public DoubleProperty[] getLiabilittesRate() {
		return liabilittesRate;
	}

	public void setLiabilittesRate(DoubleProperty[] liabilittesRate) {
		this.liabilittesRate = liabilittesRate;
	}

	public DoubleProperty[] getAvlRate() {
		return avlRate;
	}

	public void setAvlRate(DoubleProperty[] avlRate) {
		this.avlRate = avlRate;
	}

	public DoubleProperty[] getCanMeltableERate() {
		return canMeltableERate;
	}

	public void setCanMeltableERate(DoubleProperty[] canMeltableERate) {
		this.canMeltableERate = canMeltableERate;
	}

	public DoubleProperty[] getMarginCanSellRate() {
		return marginCanSellRate;
	}

	public void setMarginCanSellRate(DoubleProperty[] marginCanSellRate) {
		this.marginCanSellRate = marginCanSellRate;
	}

}
