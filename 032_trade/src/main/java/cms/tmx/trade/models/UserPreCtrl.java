/*
 * Holds a trade panel's user preferences and applies them to an IUserPrePart. setType and setPart
 * are called first. doSet then loads CcsTradeSettings through IUserSettingsService, copies them
 * into fields and properties, and binds the part's spinners and quick-entry labels. A
 * SETTINGS_REFRESH event repeats doSet whenever a part is set. The panel calls onBsChange,
 * onCountStgChange and getDefPrice, which read the loaded fields to fill in quantity, money and
 * the default price.
 */
package cms.tmx.trade.models;

import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.entity.web.settings.CcsTradeSettings;
import cms.tmx.trade.api.IUserPrePart;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.web.service.IUserSettingsService;

import java.math.BigDecimal;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.scene.control.Label;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 委托面板用户个性化设置控制类（普通交易面板）.
 * Defaults apply until setType names the panel type and menu id whose saved settings doSet loads.
 */
@Creatable
public class UserPreCtrl {

	private static final Logger logger = LogManager.getLogger(UserPreCtrl.class);

	/**
	 * Number of quick-entry labels per group. Each props array holds four entries, and
	 * initControls indexes both the arrays and the labels with it.
	 */
	private static final int DEF_NUM = 4;

	@Inject
	protected MEventService es;

	@Inject
	private IUserSettingsService usMng;

	private String funcPanelType;
	private String menuId;
	private IUserPrePart part;

	private boolean clearAfterOrder = true;
	private boolean popBeforeOrder = true;
	private boolean unfinishedAfterOrder = false;
	/**
	 * Passed to TextFieldUtils.selectTwoOrNoPriceDecimal to decide how much of the price text gets
	 * selected.
	 */
	private int priceChoose = 1;

	/** 价格档位：-100 跌停价，0 最新价，100 涨停价，1到10 买一到买十，-1到-10 卖一到卖十 */
	private String buyPriceGear = "-1";
	private Double buyPriceFloat = 0d;
	/** 浮动单位："2" 百分比，其他为绝对值 */
	private String buyPriceUnit = "2";
	private String sellPriceGear = "1";
	private Double sellPriceFloat = 0d;
	private String sellPriceUnit = "2";

	/**
	 * Presets read by setUserPreCount: the quantities for strategy "1" and the money amounts for
	 * strategy "5".
	 */
	private Long buyQuantity = 0L;
	private Long sellQuantity = 0L;
	private Double buyMoney = 0d;
	private Double sellMoney = 0d;
	private boolean autoSlice = false;
	/**
	 * Passed to the part together with autoSlice at the end of initControls. A saved null keeps
	 * this value.
	 */
	private Long sliceCountMax = 1000000L;

	/**
	 * The arrow-key steps are kept as properties, so the same objects handed to SpinnerUtils can
	 * later be changed in place by setIfPresent and setPriceSpinner.
	 */
	private DoubleProperty upDownPriceFloat = new SimpleDoubleProperty(0.01d);
	private DoubleProperty leftRightPriceFloat = new SimpleDoubleProperty(0.05d);
	private LongProperty upDownQuantityFloat = new SimpleLongProperty(1000L);
	private LongProperty leftRightQuantityFloat = new SimpleLongProperty(5000L);
	private DoubleProperty upDownMoneyFloat = new SimpleDoubleProperty(10000d);
	private DoubleProperty leftRightMoneyFloat = new SimpleDoubleProperty(50000d);

	/**
	 * Values behind the four clickable labels of each group. The click handlers read the property
	 * at the moment of the click.
	 */
	private DoubleProperty[] commonQuantity = props(100000d, 50000d, 20000d, 10000d);
	private DoubleProperty[] commonAmount = props(100000d, 50000d, 20000d, 10000d);
	private DoubleProperty[] totalAssetRate = props(100d, 50d, 33.33d, 25d);
	private DoubleProperty[] canbuyRate = props(100d, 50d, 33.33d, 25d);
	private DoubleProperty[] cansellRate = props(100d, 50d, 33.33d, 25d);

	/** 价格小数位数 */
	private int scale = 3;

	/** 重新加载交易相关设置 */
	private MEventHandler reload = event -> {
		if (part == null) {
			return;
		}
		try {
			doSet();
		} catch (MException e) {
			logger.error("加载用户设置数据失败");
		}
	};

	@PostConstruct
	public void init() {
		// Paired with the unsubscribe in close, so a disposed controller stops reloading.
		es.subscribe(MxDict.SETTINGS_REFRESH, reload);
	}

	@PreDestroy
	private void close() {
		es.unSubscribe(MxDict.SETTINGS_REFRESH, reload);
	}

	/**
	 * doSet fetches saved settings only when both values are non-null; otherwise it applies the
	 * defaults alone.
	 */
	public void setType(String funcPanelType, String menuId) {
		this.funcPanelType = funcPanelType;
		this.menuId = menuId;
	}

	public void setPart(IUserPrePart part) {
		this.part = part;
	}

	/**
	 * 获取用户设置并初始化控件. A failed load is rethrown after the controls are set up with the
	 * values held so far.
	 */
	public void doSet() throws MException {
		try {
			if (funcPanelType != null && menuId != null) {
				BaseSettings s = usMng.getSettingsDetail(funcPanelType, menuId);
				// Any other settings type, or null, leaves every field as it was.
				if (s instanceof CcsTradeSettings) {
					getUserSetting((CcsTradeSettings) s);
				}
			}
		} finally {
			initControls();
		}
	}

	/** Flag strings count as true only when they equal "1". */
	private void getUserSetting(CcsTradeSettings settings) {
		clearAfterOrder = "1".equals(settings.getClearAfterOrder());
		popBeforeOrder = "1".equals(settings.getPopBeforeOrder());
		unfinishedAfterOrder = "1".equals(settings.getUnfinishedAfterOrder());
		priceChoose = settings.getPriceChoose();
		setIfPresent(upDownPriceFloat, settings.getUpDownPriceFloat());
		setIfPresent(leftRightPriceFloat, settings.getLeftRightPriceFloat());
		setIfPresent(upDownQuantityFloat, settings.getUpDownQuantityFloat());
		setIfPresent(leftRightQuantityFloat, settings.getLeftRightQuantityFloat());
		setIfPresent(upDownMoneyFloat, settings.getUpDownMoneyFloat());
		setIfPresent(leftRightMoneyFloat, settings.getLeftRightMoneyFloat());
		// These are copied even when null. For a null gear or float, getDefPrice falls back to
		// gear -1 for a buy or 1 for a sell, and to a float of 0.
		buyPriceGear = settings.getBuyPriceGear();
		buyPriceFloat = settings.getBuyPriceFloat();
		buyPriceUnit = settings.getBuyPriceUnit();
		sellPriceGear = settings.getSellPriceGear();
		sellPriceFloat = settings.getSellPriceFloat();
		sellPriceUnit = settings.getSellPriceUnit();
		buyQuantity = settings.getBuyQuantity();
		sellQuantity = settings.getSellQuantity();
		buyMoney = settings.getBuyMoney();
		sellMoney = settings.getSellMoney();
		autoSlice = "1".equals(settings.getAutoSlice());
		if (settings.getSliceCountMax() != null) {
			sliceCountMax = settings.getSliceCountMax();
		}
		// These updates are queued to the FX thread, so they land after initControls has bound the
		// labels, and the bindings then display them.
		setAll(commonQuantity, settings.getCommonQuantity());
		setAll(commonAmount, settings.getCommonAmount());
		setAll(totalAssetRate, settings.getTotalAssetRate());
		setAll(canbuyRate, settings.getCanbuyRate());
		setAll(cansellRate, settings.getCansellRate());
	}

	/**
	 * Binds the arrow-key steps and the four quick-entry labels of each group to the part. Does
	 * nothing until a part is set.
	 */
	private void initControls() {
		if (part == null) {
			return;
		}
		// Runs first so the price steps are at least the price unit before they reach the
		// arrow-key handler.
		setPriceSpinner();
		SpinnerUtils.addDoubleArrowKeyHandler(part.getPriceSpn(), upDownPriceFloat, leftRightPriceFloat);
		SpinnerUtils.addIntArrowKeyHandler(part.getQuantitySpn(), upDownQuantityFloat, leftRightQuantityFloat);
		SpinnerUtils.addDoubleArrowKeyHandler(part.getMoneySpn(), upDownMoneyFloat, leftRightMoneyFloat);

		Label[] counts = { part.getLbCountOne(), part.getLbCountTwo(), part.getLbCountThree(), part.getLbCountFour() };
		Label[] amounts = { part.getLbAmountOne(), part.getLbAmountTwo(), part.getLbAmountThree(), part.getLbAmountFour() };
		Label[] totals = { part.getLbTotalOne(), part.getLbTotalTwo(), part.getLbTotalThree(), part.getLbTotalFour() };
		Label[] canbuys = { part.getLbCanbuyOne(), part.getLbCanbuyTwo(), part.getLbCanbuyThree(), part.getLbCanbuyFour() };
		Label[] cansells = { part.getLbCansellOne(), part.getLbCansellTwo(), part.getLbCansellThree(), part.getLbCansellFour() };
		for (int i = 0; i < DEF_NUM; i++) {
			// Copied into a local so each click handler reads its own group entry rather than the
			// loop index.
			DoubleProperty quantity = commonQuantity[i];
			TradeBindings.bindBigNumToInt(counts[i].textProperty(), quantity);
			counts[i].setOnMouseClicked(e -> {
				// longValue drops the fraction, so a saved 33.7 fills in 33.
				part.setCount(quantity.longValue());
				part.getQuantitySpn().requestFocus();
			});
			DoubleProperty amount = commonAmount[i];
			TradeBindings.bindBigNumToDouble(amounts[i].textProperty(), amount);
			amounts[i].setOnMouseClicked(e -> part.setMoney(amount.get()));
			bindRate(totals[i], totalAssetRate[i]);
			bindRate(canbuys[i], canbuyRate[i]);
			bindRate(cansells[i], cansellRate[i]);
		}
		part.setAutoSlice(autoSlice, sliceCountMax);
	}

	private void bindRate(Label label, DoubleProperty rate) {
		TradeBindings.bindToMoney(label.textProperty(), rate);
		label.setOnMouseClicked(e -> part.setCountPer(rate.get()));
	}

	/** 按用户设置选中委托价格输入框的小数部分 */
	public void selectTwoOrAllPriceDecimal() {
		// Needs a part to be set. The same holds for onBsChange and onCountStgChange, which
		// dereference it without a check.
		TextFieldUtils.selectTwoOrNoPriceDecimal(priceChoose, part.getPriceSpn().getEditor());
	}

	/** 买卖方向改变时，设置数量，默认委托价同时变化. */
	public void onBsChange(boolean buy) {
		// The quantity is filled first. The price is replaced only when the part has a valid
		// security.
		setUserPreCount(buy);
		if (part.getValidRef() != null) {
			part.setPrice(getDefPrice(buy));
		}
	}

	/** 仓位策略改变时，设置数量. */
	public void onCountStgChange(boolean buy) {
		setUserPreCount(buy);
		// Repeated here because the security, and with it the price unit, may have changed.
		setPriceSpinner();
	}

	/** Raises both price steps to at least the security's price unit. */
	private void setPriceSpinner() {
		RefItem refItem = part.getValidRef();
		// Only ever raises the steps. With the defaults 0.01 and 0.05 and a price unit of 0.1,
		// both become 0.1; with a unit of 0.01, neither changes.
		if (refItem != null && upDownPriceFloat.get() < refItem.getPriceUnit()) {
			upDownPriceFloat.set(refItem.getPriceUnit());
		}
		if (refItem != null && leftRightPriceFloat.get() < refItem.getPriceUnit()) {
			leftRightPriceFloat.set(refItem.getPriceUnit());
		}
	}

	/**
	 * With no valid security the quantity is reset to 0. Strategy "1" fills in the preset quantity
	 * and "5" the preset money; other strategies leave the inputs unchanged.
	 */
	private void setUserPreCount(boolean buy) {
		if (part.getCountStg() == null) {
			return;
		}
		if (part.getValidRef() == null) {
			part.setCount(0L);
			return;
		}
		String stg = part.getCountStg().getRaw();
		if ("1".equals(stg)) {
			part.setCount(buy ? buyQuantity : sellQuantity);
		} else if ("5".equals(stg)) {
			part.setMoney(buy ? buyMoney : sellMoney);
		}
	}

	/**
	 * 默认委托价: the quote at the side's gear, rounded half-up to the price scale, then moved by
	 * the float (percent for unit "2", else absolute) and rounded down for a buy, up for a sell.
	 * A buy without a positive quote gives 0; a sell gives the quote itself.
	 */
	public double getDefPrice(boolean buy) {
		// The part must return a market item; only its ref item may be null.
		MarketItem mi = part.getMarketItem();
		if (mi.getRefItem() != null) {
			scale = mi.getRefItem().getScale();
		}
		String gearRaw = buy ? buyPriceGear : sellPriceGear;
		// A gear that is not an integer string makes Integer.parseInt throw NumberFormatException.
		int gear = gearRaw == null ? (buy ? -1 : 1) : Integer.parseInt(gearRaw);
		double price = getPrice(mi, gear);
		if (price <= 0d) {
			return buy ? 0d : price;
		}
		// Built from the decimal string form so rounding works on the digits as shown, not on the
		// binary double.
		BigDecimal bg = new BigDecimal(String.valueOf(price));
		price = bg.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
		Double floatValue = buy ? buyPriceFloat : sellPriceFloat;
		double adjust = floatValue == null ? 0d : floatValue;
		// Percent example: for a buy with quote 10.2345, scale 3 and float 1, the quote rounds to
		// 10.235, and 10.235 × 1.01 = 10.33735 rounds down to 10.337. A sell with float -1 gives
		// 10.235 × 0.99 = 10.13265, which rounds up to 10.133.
		if ("2".equals(buy ? buyPriceUnit : sellPriceUnit)) {
			bg = new BigDecimal(String.valueOf(price)).multiply(BigDecimal.ONE.add(new BigDecimal(String.valueOf(adjust)).movePointLeft(2)));
		} else {
			// The absolute float is added to bg as built from the quote before the half-up
			// rounding. A buy quote of 10.2345 with float 0.01 gives 10.2445, which rounds down to
			// 10.244.
			bg = bg.add(new BigDecimal(String.valueOf(adjust)));
		}
		// For positive prices, a buy result never rounds above the computed price and a sell
		// result never rounds below it.
		return bg.setScale(scale, buy ? BigDecimal.ROUND_DOWN : BigDecimal.ROUND_UP).doubleValue();
	}

	private double getPrice(MarketItem mi, int gear) {
		// Gears -100, 0 and 100 each read a single field. Every other value, including
		// out-of-range ones, goes to the order-book walk.
		switch (gear) {
			case -100:
				return mi.getDownLimitPrice();
			case 0:
				return mi.getNowPrice();
			case 100:
				return mi.getUpLimitPrice();
			default:
				return getFitablePrice(mi, gear);
		}
	}

	/**
	 * Walks from the requested level toward level 1 until a positive price turns up (positive:
	 * bids, negative: asks). Falls back to the latest price, or the close price when that is 0.
	 */
	private double getFitablePrice(MarketItem mi, int raw) {
		double price = 0d;
		// Example: gear -3 reads ask indexes 2, 1 and 0 and stops at the first positive price. A
		// gear above 10 in magnitude, such as 11, skips the loop and goes straight to the
		// fallback.
		for (int i = Math.abs(raw); price <= 0d && i > 0 && i <= 10; i--) {
			price = raw > 0 ? mi.getBuyPrice(i - 1) : mi.getSellPrice(i - 1);
		}
		if (price <= 0d) {
			// The comparison with 0 is exact, so any other latest price, even a negative one, is
			// used as is.
			price = mi.getNowPrice() == 0.00 ? mi.getClosePrice() : mi.getNowPrice();
		}
		return price;
	}

	public boolean isClearAfterOrder() {
		return clearAfterOrder;
	}

	public boolean isPopBeforeOrder() {
		return popBeforeOrder;
	}

	public boolean isUnfinishedAfterOrder() {
		return unfinishedAfterOrder;
	}

	private static DoubleProperty[] props(double... values) {
		DoubleProperty[] ps = new DoubleProperty[values.length];
		for (int i = 0; i < values.length; i++) {
			ps[i] = new SimpleDoubleProperty(values[i]);
		}
		return ps;
	}

	/** Saved lists are written on the FX thread, since labels are bound to the properties. */
	private static void setAll(DoubleProperty[] ps, List<? extends Number> values) {
		// A null list keeps the current values. A shorter list updates only the leading entries,
		// and extra entries are ignored.
		if (values == null) {
			return;
		}
		Platform.runLater(() -> {
			for (int i = 0; i < ps.length && i < values.size(); i++) {
				ps[i].set(values.get(i).doubleValue());
			}
		});
	}

	/**
	 * Null leaves the property's current value, whether the default or one loaded earlier.
	 */
	private static void setIfPresent(Property<Number> p, Number value) {
		if (value != null) {
			p.setValue(value);
		}
	}
}
