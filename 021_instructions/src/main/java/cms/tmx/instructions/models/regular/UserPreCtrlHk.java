/*
 * Holds one order-entry panel's user presets: default price, quantity, amount and arrow-key steps,
 * the eight quick-quantity buttons, the algo default times and the linked secondary accounts. It
 * pushes them into the attached InstructionHkBasePart. initSet loads built-in defaults at
 * construction. setType and setPart must come before doSet or a SETTINGS_REFRESH event can do any
 * work. Each of those reads the stored CcsTradeSettings into the fields through getUserSetting,
 * then rebuilds the panel through initControls. Later buy/sell or count-mode switches call
 * onBsChange or onCountStgChange. These recompute the default price from live quotes in
 * getDefPrice and the default count or money from the presets.
 */
package cms.tmx.instructions.models.regular;

import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.entity.web.settings.CcsTradeSettings;
import cms.tmx.instructions.viewers.hk.InstructionHkBasePart;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.service.IUserSettingsService;

import com.google.gson.JsonArray;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Font;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class UserPreCtrlHk {

	/**
	 * Receives SETTINGS_REFRESH events; init subscribes the reload handler here and close removes
	 * the same handler instance.
	 */
	@Inject
	protected MEventService es;
	/** 用户设定服务 */
	@Inject
	private IUserSettingsService usMng;
	/** 功能面板类型 */
	private String funcPanelType;
	/**
	 * Paired with funcPanelType to look up the stored settings; both must be non-null or doSet and
	 * reload skip loading and only refresh controls.
	 */
	private String menuId;
	/**
	 * Target panel; while null, reload, initControls and setPriceSpinner return without work.
	 */
	private InstructionHkBasePart part;

	/**
	 * Four slots for the amount and rate arrays; the quick-quantity array holds twice as many, one
	 * per count label.
	 */
	private static final int DEF_NUM = 4;
	/**
	 * Static, so every instance shares it; getDefPrice overwrites it from the quote's reference
	 * item, and when that item is absent the last value written by any instance (3 at start) is
	 * used for rounding.
	 */
	private static int scale = 3;
	/** 下单后默认 */
	private boolean clearAfterOrder = true;
	/** 下单前提示特定设置 */
	private boolean popBeforeOrder = true;
	/** 撤单前提示 */
	private boolean popBeforeCancel = true;
	/** 下单后默认查看未完成 */
	private boolean unfinishedAfterOrder = false;
	/** 报单价选择 */
	private int priceChoose;

	/**
	 * Price gear codes as read by getPrice: -100 down limit, 0 last price, 100 up limit, 1 to 10
	 * bid levels, -1 to -10 ask levels; stored as text and parsed with Integer.parseInt, so
	 * non-numeric text throws.
	 */
	private String buyPriceGear = "-1";
	/**
	 * Float added to the gear price; its unit field decides whether it is absolute or a
	 * percentage.
	 */
	private Double buyPriceFloat = 0.0;
	/**
	 * "2" makes the float a percentage in getDefPrice; any other value adds it as an absolute
	 * amount.
	 */
	private String buyPriceUnit = "1";
	/**
	 * Starts null until initSet sets gear 1; a null here also makes getDefPrice use gear 1.
	 */
	private String sellPriceGear;
	private Double sellPriceFloat;
	private String sellPriceUnit;

	private boolean algoEnable = false;
	private String algoBeginTime = "";
	private String algoEndTime = "";

	/**
	 * Price spinner step for up/down arrow keys; the property object itself goes to SpinnerUtils,
	 * and setPriceSpinner raises it to at least the instrument's price unit.
	 */
	private DoubleProperty upDownPriceFloat = new SimpleDoubleProperty(0);
	/**
	 * Price spinner step for left/right arrow keys, raised the same way.
	 */
	private DoubleProperty leftRightPriceFloat = new SimpleDoubleProperty(0);

	// 按份
	private Long buyQuantity;
	private Long sellQuantity;

	/**
	 * Quantity spinner arrow-key steps, defaulting to 1000 and 5000 in initSet.
	 */
	private LongProperty upDownQuantityFloat = new SimpleLongProperty(0);
	private LongProperty leftRightQuantityFloat = new SimpleLongProperty(0);

	// 自动拆分最大拆分单数
	private boolean autoSlice;
	/**
	 * Passed with autoSlice to the panel in initControls; 1000000 by default.
	 */
	private Long sliceCountMax;

	// 按金额
	private Double buyMoney;
	private Double sellMoney;

	/**
	 * Money spinner arrow-key steps, defaulting to 10000 and 50000.
	 */
	private DoubleProperty upDownMoneyFloat = new SimpleDoubleProperty(0);
	private DoubleProperty leftRightMoneyFloat = new SimpleDoubleProperty(0);

	/**
	 * Eight quick-quantity values, one per count label; all arrays are filled with fresh
	 * properties in initSet, so they must not be read before init runs.
	 */
	private IntegerProperty[] commonQuantity = new SimpleIntegerProperty[DEF_NUM * 2];
	private DoubleProperty[] commonAmount = new SimpleDoubleProperty[DEF_NUM];
	private DoubleProperty[] totalAssetRate = new SimpleDoubleProperty[DEF_NUM];
	private DoubleProperty[] canbuyRate = new SimpleDoubleProperty[DEF_NUM];
	private DoubleProperty[] cansellRate = new SimpleDoubleProperty[DEF_NUM];

	/** 绑定单位 */
	private String unit;
	// 设置联动
	private Map<String, String> secAccntMap;
	/**
	 * Left holding the id and market of the last node parsed into secAccntMap; the map itself
	 * drives the presets.
	 */
	private String market;
	private String secAccnt;

	/**
	 * When true, getUserSetting leaves the quick quantities untouched so values set elsewhere
	 * survive a settings reload; it is read inside the FX-thread task, so its value when that task
	 * runs counts.
	 */
	public Boolean self = false;

	private static final Logger logger = LogManager.getLogger(UserPreCtrlHk.class);

	/**
	 * 一般账户刷新用户设定数据变化
	 */
	private MEventHandler reload = event -> {
		// Without a panel there is nothing to refresh, so stored settings are not even loaded.
		if (getPart() == null) {
			return;
		}
		if (funcPanelType != null && menuId != null) {
			try {
				// Loads settings only when both keys are set; any other settings type is ignored
				// and the controls are left as they were.
				BaseSettings settings = usMng.getSettingsDetail(funcPanelType, menuId);
				if (settings instanceof CcsTradeSettings) {
					getUserSetting(CcsTradeSettings.class.cast(settings));
					initControls();
				}
			} catch (MException e1) {
				// A load failure is logged and the controls are not refreshed, unlike doSet, which
				// rethrows but still refreshes.
				logger.error("加载用户设置数据失败");
			}
		} else {
			// Without keys the current presets, initially the initSet defaults, are pushed to the
			// panel.
			initControls();
		}
	};

	public boolean isClearAfterOrder() {
		return clearAfterOrder;
	}

	public void setClearAfterOrder(boolean check) {
		this.clearAfterOrder = check;
	}

	@PostConstruct
	public void init() {
		// Subscribes the handler field rather than a new lambda, so close can unsubscribe the
		// identical instance.
		es.subscribe(MxDict.SETTINGS_REFRESH, reload);
		// Builds the property arrays and defaults; getUserSetting and initControls index these
		// arrays and need them filled.
		initSet();
	}

	/**
	 * 卸载
	 */
	@PreDestroy
	private void close() {
		es.unSubscribe(MxDict.SETTINGS_REFRESH, reload);
	}

	/**
	 * Loads stored settings and refreshes the panel; an MException is rethrown, but the finally
	 * block still runs initControls so the panel shows whatever presets are current.
	 */
	public void doSet() throws MException {
		if (funcPanelType != null && menuId != null) {
			try {
				BaseSettings settings = usMng.getSettingsDetail(funcPanelType, menuId);
				// getUserSetting later reads list indexes 0 to 7; appending four zeros means a
				// stored list of four entries yields zeros for the last four quick-quantity slots
				// instead of failing.
				if (settings instanceof CcsTradeSettings) {
					((CcsTradeSettings) settings).getCommonQuantity().add(0);
					((CcsTradeSettings) settings).getCommonQuantity().add(0);
					((CcsTradeSettings) settings).getCommonQuantity().add(0);
					((CcsTradeSettings) settings).getCommonQuantity().add(0);
					getUserSetting(CcsTradeSettings.class.cast(settings));
				}
			} catch (MException e1) {
				throw e1;
			} finally {
				initControls();
			}
		} else {
			initControls();
		}
	}

	/**
	 * 初始化订单录入用户数据
	 */
	public void initControls() {

		// Called from reload and doSet even when no panel is attached yet.
		if (part == null) {
			return;
		}

		// Runs before the handlers are wired so the price steps already respect the instrument's
		// minimum price unit.
		setPriceSpinner();

		// 设置价格、数量、金额输入框的方向键调整步长
		SpinnerUtils.addDoubleArrowKeyHandler(getPart().getPriceSpn(), upDownPriceFloatProperty(),
				leftRightPriceFloatProperty());
		// The property objects, not their current values, are handed over, so later setter calls
		// reuse the same objects.
		SpinnerUtils.addIntArrowKeyHandler(getPart().getQuantitySpn(), upDownQuantityFloatProperty(),
				leftRightQuantityFloatProperty());
		SpinnerUtils.addDoubleArrowKeyHandler(getPart().getMoneySpn(), upDownMoneyFloatProperty(),
				leftRightMoneyFloatProperty());

		/* 设置常用数量 */
		Platform.runLater(() -> {
			TradeBindings.bindBigNumToInt(getPart().getLbCountOne().textProperty(), getCommonQuantity()[0]);
			TradeBindings.bindBigNumToInt(getPart().getLbCountTwo().textProperty(), getCommonQuantity()[1]);
			TradeBindings.bindBigNumToInt(getPart().getLbCountThree().textProperty(), getCommonQuantity()[2]);
			TradeBindings.bindBigNumToInt(getPart().getLbCountFour().textProperty(), getCommonQuantity()[3]);
			TradeBindings.bindBigNumToInt(getPart().getLbCountFive().textProperty(), getCommonQuantity()[4]);
			TradeBindings.bindBigNumToInt(getPart().getLbCountSix().textProperty(), getCommonQuantity()[5]);
			TradeBindings.bindBigNumToInt(getPart().getLbCountSeven().textProperty(), getCommonQuantity()[6]);
			TradeBindings.bindBigNumToInt(getPart().getLbCountEight().textProperty(), getCommonQuantity()[7]);

			// Each click copies the slot value into the count field and moves focus to the
			// quantity spinner so arrow keys adjust it at once.
			getPart().getLbCountOne().setOnMouseClicked((MouseEvent event) -> {
				getPart().setCount(getCommonQuantity()[0].longValue());
				getPart().getQuantitySpn().requestFocus();
			});
			getPart().getLbCountTwo().setOnMouseClicked((MouseEvent event) -> {
				getPart().setCount(getCommonQuantity()[1].longValue());
				getPart().getQuantitySpn().requestFocus();
			});
			getPart().getLbCountThree().setOnMouseClicked((MouseEvent event) -> {
				getPart().setCount(getCommonQuantity()[2].longValue());
				getPart().getQuantitySpn().requestFocus();
			});
			getPart().getLbCountFour().setOnMouseClicked((MouseEvent event) -> {
				getPart().setCount(getCommonQuantity()[3].longValue());
				getPart().getQuantitySpn().requestFocus();
			});
			getPart().getLbCountFive().setOnMouseClicked((MouseEvent event) -> {
				getPart().setCount(getCommonQuantity()[4].longValue());
				getPart().getQuantitySpn().requestFocus();
			});
			getPart().getLbCountSix().setOnMouseClicked((MouseEvent event) -> {
				getPart().setCount(getCommonQuantity()[5].longValue());
				getPart().getQuantitySpn().requestFocus();
			});
			getPart().getLbCountSeven().setOnMouseClicked((MouseEvent event) -> {
				getPart().setCount(getCommonQuantity()[6].longValue());
				getPart().getQuantitySpn().requestFocus();
			});
			getPart().getLbCountEight().setOnMouseClicked((MouseEvent event) -> {
				getPart().setCount(getCommonQuantity()[7].longValue());
				getPart().getQuantitySpn().requestFocus();
			});

			// Tooltip text is a snapshot taken when this task runs; later changes to the slot do
			// not update it until initControls runs again.
			Tooltip countTip1 = new Tooltip(Integer.toString(getCommonQuantity()[0].getValue()));
			countTip1.setFont(new Font("Arial", 14));
			getPart().getLbCountOne().setTooltip(countTip1);
			Tooltip countTip2 = new Tooltip(Integer.toString(getCommonQuantity()[1].getValue()));
			countTip2.setFont(new Font("Arial", 14));
			getPart().getLbCountTwo().setTooltip(countTip2);
			Tooltip countTip3 = new Tooltip(Integer.toString(getCommonQuantity()[2].getValue()));
			countTip3.setFont(new Font("Arial", 14));
			getPart().getLbCountThree().setTooltip(countTip3);
			Tooltip countTip4 = new Tooltip(Integer.toString(getCommonQuantity()[3].getValue()));
			countTip4.setFont(new Font("Arial", 14));
			getPart().getLbCountFour().setTooltip(countTip4);
			Tooltip countTip5 = new Tooltip(Integer.toString(getCommonQuantity()[4].getValue()));
			countTip5.setFont(new Font("Arial", 14));
			getPart().getLbCountFive().setTooltip(countTip5);
			Tooltip countTip6 = new Tooltip(Integer.toString(getCommonQuantity()[5].getValue()));
			countTip6.setFont(new Font("Arial", 14));
			getPart().getLbCountSix().setTooltip(countTip6);
			Tooltip countTip7 = new Tooltip(Integer.toString(getCommonQuantity()[6].getValue()));
			countTip7.setFont(new Font("Arial", 14));
			getPart().getLbCountSeven().setTooltip(countTip7);
			Tooltip countTip8 = new Tooltip(Integer.toString(getCommonQuantity()[7].getValue()));
			countTip8.setFont(new Font("Arial", 14));
			getPart().getLbCountEight().setTooltip(countTip8);
		});

		// Always pushed, so turning auto-slice off in settings also reaches the panel.
		getPart().setAutoSlice(isAutoSlice(), getSliceCountMax());
		// Default algo times are pushed only when algo is enabled; otherwise the panel keeps its
		// own times.
		if (isAlgoEnable()) {
			getPart().algoNode.setDefTime(getAlgoBeginTime(), getAlgoEndTime());
		}

		// Account presets come last and need a non-null panel, which the guard at the top ensures.
		selectSecAccntMap();
	}

	//选择联动辅账户
	public void selectSecAccntMap() {
		// Clears earlier selections first so presets from a previous load or direction do not
		// linger.
		getPart().getInstructionCcsBaseModel().getAccDisModel().clearSelect();
		// Presets apply only when the panel's buy flag equals the char '1'; each map entry passes
		// account id and its market.
		if (secAccntMap != null && getPart().getInstructionCcsBaseModel().getBuy() == '1') {
			for (String secAccnt : secAccntMap.keySet()) {
				getPart().getInstructionCcsBaseModel().setPresetPstAcct(secAccnt, secAccntMap.get(secAccnt));
			}
		}
	}

	/**
	 * 界面上任何操作时，选择报单价小数点位数
	 */
	public void selectTwoOrAllPriceDecimal() {
		// Delegates to TextFieldUtils with the stored priceChoose and the price editor; needs part
		// to be set.
		TextFieldUtils.selectTwoOrNoPriceDecimal(priceChoose, part.getPriceSpn().getEditor());
	}

	/**
	 * 界面上任何操作时，选择保护性价格小数位
	 */
	public void selectTwoOrAllProtectedPriceDecimal() {
	}

	/**
	 * Direction switch: re-applies account presets, then the count or money for the new side.
	 */
	public void onBsChange(boolean buy) {
		selectSecAccntMap();
		setUserPreCount(buy);

		// The default price is written only while the panel reports itself active.
		if (getPart().getActiveFlag()) {
			getPart().setPrice(getDefPrice(buy));
		}
	}

	/**
	 * Count-mode switch reloads the side's preset count or money and re-checks the price steps
	 * against the current instrument.
	 */
	public void onCountStgChange(boolean buy) {
		// 根据常用数量按钮（按量）更新录入面板数
		setUserPreCount(buy);
		setPriceSpinner();
	}

	/**
	 * 价格调整步长不小于最小价位
	 */
	private void setPriceSpinner() {
		// No panel, nothing to adjust; with no valid reference item the steps stay as they are.
		if (part == null) {
			return;
		}
		RefItem refItem = getPart().getValidRef();
		// Only raises, never lowers: with price unit 0.05 and steps 0.01 and 0.05, the up/down
		// step becomes 0.05 and left/right stays 0.05.
		if (refItem != null && getUpDownPriceFloat() < refItem.getPriceUnit()) {
			setUpDownPriceFloat(refItem.getPriceUnit());
		}
		if (refItem != null && getLeftRightPriceFloat() < refItem.getPriceUnit()) {
			setLeftRightPriceFloat(refItem.getPriceUnit());
		}
	}

	/**
	 * 解析订单录入的常用数量
	 */
	private void setUserPreCount(boolean buy) {
		// With no count mode selected nothing is changed.
		if (getPart().getCountStg() == null) {
			return;
		}
		// Without a valid instrument reference the count is reset to 0 and money is left alone.
		if (getPart().getValidRef() == null) {
			getPart().setCount(0L);
			return;
		}

		// Only raw modes "1" and "5" are handled; any other mode leaves the count and money fields
		// untouched.
		String stg = getPart().getCountStg().getRaw();
		// 按量
		if (stg.equals("1")) {
			if (buy) {
				getPart().setCount(getBuyQuantity());
			} else {
				getPart().setCount(getSellQuantity());
			}
		// 按金额
		} else if (stg.equals("5")) {
			if (buy) {
				getPart().setMoney(getBuyMoney());
			} else {
				getPart().setMoney(getSellMoney());
			}
		}
	}

	/**
	 * 从用户设定分档设定默认价格
	 * 
	 * @param buy
	 *            买入/卖出方向标志
	 * @return 默认价格
	 */
	public double getDefPrice(boolean buy) {

		// Builds the default price. It reads the side's gear price, rounds it half-up to the
		// instrument scale and applies the side's float. The result is then rounded down for buys
		// and up for sells. Buy with gear -1, ask 10.123, scale 3, float 1.5 percent: 10.123 ×
		// 1.015 = 10.274845, rounded down to 10.274.
		double price = 0.0;
		int gear = 0;
		double adjust = 0.0;
		// The scale is refreshed only when the quote has a reference item; otherwise the shared
		// static value is used.
		if (getPart().getMarketItem().getRefItem() != null) {
			scale = getPart().getMarketItem().getRefItem().getScale();
		}
		if (buy) {
			if (getBuyPriceGear() == null) {
				// A null buy gear falls back to -1, the first ask level.
				gear = -1;
			} else {
				gear = Integer.parseInt(getBuyPriceGear());
			}
			price = getPrice(gear);
			if (price <= 0.0) {
				// A missing or non-positive gear price yields 0.0, so no float is applied.
				return 0.0;
			}

			// Built from the decimal text of the double, so a price such as 10.1 stays exactly
			// 10.1 instead of its binary expansion.
			BigDecimal bg = new BigDecimal(String.valueOf(price));
			// 原始价格四舍五入
			price = bg.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
			// 添加浮动价格
			if (getBuyPriceFloat() == null) {
				adjust = 0.0;
			} else {
				adjust = getBuyPriceFloat();
			}
			// 浮动价格类型
			if ("2".equals(getBuyPriceUnit())) {
				// Percentage mode: movePointLeft(2) divides the float by 100, so the price is
				// multiplied by 1 + float/100.
				bg = new BigDecimal(String.valueOf(price))
						.multiply(BigDecimal.ONE.add(new BigDecimal(String.valueOf(adjust)).movePointLeft(2)));
			} else {
				// Absolute mode adds to bg, which was built before the half-up rounding, while the
				// percentage branch starts from the rounded price.
				bg = bg.add(new BigDecimal(String.valueOf(adjust)));
			}
			// 设置价格结果
			price = bg.setScale(scale, BigDecimal.ROUND_DOWN).doubleValue();
		} else {
			if (getSellPriceGear() == null) {
				// A null sell gear falls back to 1, the first bid level.
				gear = 1;
			} else {
				gear = Integer.parseInt(getSellPriceGear());
			}
			price = getPrice(gear);
			if (price <= 0.0) {
				// A non-positive sell gear price is returned as is, without float or rounding.
				return price;
			}

			BigDecimal bg = new BigDecimal(String.valueOf(price));
			price = bg.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
			if (getSellPriceFloat() == null) {
				adjust = 0.0;
			} else {
				adjust = getSellPriceFloat();
			}
			// 浮动价格类型
			if ("2".equals(getSellPriceUnit())) {
				bg = new BigDecimal(String.valueOf(price))
						.multiply(BigDecimal.ONE.add(new BigDecimal(String.valueOf(adjust)).movePointLeft(2)));
			} else {
				bg = bg.add(new BigDecimal(String.valueOf(adjust)));
			}

			// Sell example: bid 10.123 with float -1 percent gives 10.123 × 0.99 = 10.02177,
			// rounded up to 10.022.
			price = bg.setScale(scale, BigDecimal.ROUND_UP).doubleValue();
		}
		return price;
	}

	/**
	 * 获取价格档位的价格
	 * 
	 * @param gear
	 *            价格档位
	 * @return 档位价格
	 */
	public double getPrice(int gear) {
		// Three fixed codes map to limit and last prices; every other code goes through the depth
		// search.
		switch (gear) {
		case -100:
			return getPart().getMarketItem().getDownLimitPrice();
		case 0:
			return getPart().getMarketItem().getNowPrice();
		case 100:
			return getPart().getMarketItem().getUpLimitPrice();
		default:
			// Codes other than the three fixed ones return 0.0 when no panel is attached.
			return (getPart() != null) ? getFitablePrice(gear) : 0.0;
		}
	}

	/**
	 * 获取合适价格，由于不一定有五档行情，找不到就自动向下递减. 筛选合理价格
	 * 
	 * @param raw
	 *            价格档位
	 * @return 合适价格
	 */
	private double getFitablePrice(int raw) {
		// Searches depth from the requested level toward the top. Gear 5 with only three bid
		// levels reads bid index 4, then 3, both zero, then index 2 and stops on its positive
		// price. Codes beyond ±10 skip the search.
		double price = 0.0;
		// Positive codes walk the bid side; the loop leaves raw at zero or above, so the ask block
		// below is skipped.
		if (raw > 0) {
			while (price <= 0.0 && raw > 0 && raw <= 10) {
				price = getPart().getMarketItem().getBuyPrice(raw - 1);
				raw--;
			}
		}
		if (raw < 0) {
			raw = Math.abs(raw);
			while (price <= 0.0 && raw > 0 && raw <= 10) {
				price = getPart().getMarketItem().getSellPrice(raw - 1);
				raw--;
			}
		}

		// With no positive depth price, the last price is used, or the close price when the last
		// price is 0.0.
		if (price <= 0.0) {
			price = (getPart().getMarketItem().getNowPrice() == 0.0) ? getPart().getMarketItem().getClosePrice()
					: getPart().getMarketItem().getNowPrice();
		}
		return price;
	}

	/**
	 * 初始化默认数据
	 */
	private void initSet() {
		// Built-in presets used until stored settings are read; both price units start as "2", so
		// floats are percentages.
		setClearAfterOrder(true);
		setPopBeforeOrder(true);
		setPopBeforeCancel(true);
		setPriceChoose(1);
		setUpDownPriceFloat(0.01);
		setLeftRightPriceFloat(0.05);
		setUpDownQuantityFloat(1000);
		setLeftRightQuantityFloat(5000);
		setUpDownMoneyFloat(10000.00);
		setLeftRightMoneyFloat(50000.00);
		setBuyPriceGear(Integer.toString(-1));
		setBuyPriceFloat(0.0);
		setBuyPriceUnit("2");
		setSellPriceGear(Integer.toString(1));
		setSellPriceFloat(0.0);
		setSellPriceUnit("2");
		setBuyQuantity(0L);
		setSellQuantity(0L);
		setAutoSlice(false);
		setSliceCountMax(1000000L);
		setBuyMoney(0.0);
		setSellMoney(0.0);
		setUnit("1");
		
		// Fresh property objects are created here only; later loads set values on these same
		// objects, so existing label bindings stay valid.
		for (int i = 0; i < DEF_NUM * 2; i++) {
			commonQuantity[i] = new SimpleIntegerProperty();
		}
		for (int i = 0; i < DEF_NUM; i++) {
			commonAmount[i] = new SimpleDoubleProperty();
			totalAssetRate[i] = new SimpleDoubleProperty();
			canbuyRate[i] = new SimpleDoubleProperty();
			cansellRate[i] = new SimpleDoubleProperty();
		}

		// The first four quick quantities descend from 100000 to 10000; the last four all start at
		// 10000.
		commonQuantity[0].set(100000);
		commonQuantity[1].set(50000);
		commonQuantity[2].set(20000);
		commonQuantity[3].set(10000);

		commonQuantity[4].set(10000);
		commonQuantity[5].set(10000);
		commonQuantity[6].set(10000);
		commonQuantity[7].set(10000);

		commonAmount[0].set(100000.00);
		commonAmount[1].set(50000.00);
		commonAmount[2].set(20000.00);
		commonAmount[3].set(10000.00);

		// Rate rows hold 100, 50, 33.33 and 25 for slots one to four.
		totalAssetRate[0].set(100.00);
		totalAssetRate[1].set(50.00);
		totalAssetRate[2].set(33.33);
		totalAssetRate[3].set(25.00);

		canbuyRate[0].set(100.00);
		canbuyRate[1].set(50.00);
		canbuyRate[2].set(33.33);
		canbuyRate[3].set(25.00);

		cansellRate[0].set(100.00);
		cansellRate[1].set(50.00);
		cansellRate[2].set(33.33);
		cansellRate[3].set(25.00);
		
		// Algo default window used when stored settings give empty times.
		setAlgoBeginTime("09:30:00");
		setAlgoEndTime("14:59:00");
	}

	/**
	 * 解析用户配置，获取用户对录入面板的预设定
	 * 
	 * @param setting
	 *            用户设定数据
	 */
	private void getUserSetting(CcsTradeSettings setting) {
		// Flags are stored as text and only "1" counts as true; a null flag string makes equals
		// throw.
		setClearAfterOrder(setting.getClearAfterOrder().equals("1"));
		setPopBeforeOrder(setting.getPopBeforeOrder().equals("1"));
		setPopBeforeCancel(setting.getPopBeforeCancel().equals("1"));
		setUnfinishedAfterOrder(setting.getUnfinishedAfterOrder().equals("1"));
		setPriceChoose(setting.getPriceChoose());
		setUpDownPriceFloat(setting.getUpDownPriceFloat());
		setLeftRightPriceFloat(setting.getLeftRightPriceFloat());
		setUpDownQuantityFloat(setting.getUpDownQuantityFloat());
		setLeftRightQuantityFloat(setting.getLeftRightQuantityFloat());

		setUpDownMoneyFloat(setting.getUpDownMoneyFloat());
		setLeftRightMoneyFloat(setting.getLeftRightMoneyFloat());

		setBuyPriceGear(setting.getBuyPriceGear());
		setBuyPriceFloat(setting.getBuyPriceFloat());
		setBuyPriceUnit(setting.getBuyPriceUnit());
		setSellPriceGear(setting.getSellPriceGear());
		setSellPriceFloat(setting.getSellPriceFloat());
		setSellPriceUnit(setting.getSellPriceUnit());

		// 按量，按金额
		setBuyQuantity(setting.getBuyQuantity());
		setSellQuantity(setting.getSellQuantity());
		// 自动拆分最大拆分单数
		setAutoSlice(setting.getAutoSlice().equals("1"));
		setSliceCountMax(setting.getSliceCountMax());
		
		setBuyMoney(setting.getBuyMoney());
		setSellMoney(setting.getSellMoney());
		
		// 联动辅账户
		JsonArray json = setting.getDefaultAccounts();
		// Linked secondary accounts are parsed only for menu id 200058 with a non-null account
		// array; otherwise secAccntMap keeps its earlier value.
		if("200058".equals(menuId) && json != null) {
			secAccntMap = new HashMap<String, String>();
			for(int i = 0; i < json.size(); i++) {
				// Each element must be an object with a "subNodes" array of objects carrying "id"
				// and "market"; a missing key yields null from Gson and the chained call throws.
				JsonArray nodes = json.get(i).getAsJsonObject().get("subNodes").getAsJsonArray();
				for(int j = 0; j < nodes.size(); j++) {
					secAccnt = nodes.get(j).getAsJsonObject().get("id").getAsString();
					market = nodes.get(j).getAsJsonObject().get("market").getAsString();
					// Map key is the account id; a repeated id keeps the market of its last node.
					secAccntMap.put(secAccnt, market);
				}
			}
		}

		// Empty stored times keep the previous values, at first the initSet defaults.
		if (!StringUtils.isEmpty(setting.getArithDefBeginTime())) {
			setAlgoBeginTime(setting.getArithDefBeginTime());
		}

		if (!StringUtils.isEmpty(setting.getArithDefEndTime())) {
			setAlgoEndTime(setting.getArithDefEndTime());
		}
		setAlgoEnable(setting.isEnabled());
		
		// Array values are set on the FX thread, before the label task initControls posts in the
		// same chain. An index beyond a stored list's size throws inside this task.
		Platform.runLater(() -> {
			for (int i = 0; i < DEF_NUM * 2; i++) {
				if(!self) {
					commonQuantity[i].set(setting.getCommonQuantity().get(i));
				}
			}
			for (int i = 0; i < DEF_NUM; i++) {
				commonAmount[i].set(setting.getCommonAmount().get(i));
				totalAssetRate[i].set(setting.getTotalAssetRate().get(i));
				canbuyRate[i].set(setting.getCanbuyRate().get(i));
				cansellRate[i].set(setting.getCansellRate().get(i));
			}

		});
	}

	/**
	 * 设置录入面板类型
	 * 
	 * @param funcPanelType
	 *            录入面板类型
	 * @param menuId
	 *            录入面板唯一标识ID
	 */
	public void setType(String funcPanelType, String menuId) {
		// Both values must be set before doSet or a refresh event will load stored settings.
		this.funcPanelType = funcPanelType;
		this.menuId = menuId;
	}

	/**
	 * setter 录入面板
	 * 
	 * @param instrucitonCcsBasePart
	 *            录入面板
	 */
	public void setPart(InstructionHkBasePart instrucitonCcsBasePart) {
		// Attaching a panel enables refreshes; setting null turns initControls and reload back
		// into no-ops.
		this.part = instrucitonCcsBasePart;
	}

	/**
	 * getter录入面板
	 * 
	 * @return 录入面板
	 */
	private InstructionHkBasePart getPart() {
		return this.part;
	}

	/**
	 * Read by initControls to decide whether the default algo times reach the panel.
	 */
	public boolean isAlgoEnable() {
		return algoEnable;
	}

	public void setAlgoEnable(boolean algoEnable) {
		this.algoEnable = algoEnable;
	}

	/**
	 * Returns the same instance handed to SpinnerUtils, so setting it changes the step the arrow
	 * keys use.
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

	/**
	 * Parsed by getDefPrice; see the gear codes on the field.
	 */
	public String getBuyPriceGear() {
		return buyPriceGear;
	}

	public void setBuyPriceGear(String buyPriceGear) {
		this.buyPriceGear = buyPriceGear;
	}

	public Double getBuyPriceFloat() {
		return buyPriceFloat;
	}

	public void setBuyPriceFloat(Double buyPriceFloat) {
		this.buyPriceFloat = buyPriceFloat;
	}

	/**
	 * "2" selects percentage mode in getDefPrice.
	 */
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

	/**
	 * Pushed into the count field by setUserPreCount when the count mode raw value is "1" and the
	 * side is buy.
	 */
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

	public Long getSliceCountMax() {
		return sliceCountMax;
	}

	public void setSliceCountMax(Long sliceCountMax) {
		this.sliceCountMax = sliceCountMax;
	}

	/**
	 * Pushed into the money field when the count mode raw value is "5" and the side is buy.
	 */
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
	 * Returns the live array; labels are bound to its property objects, so changing their values
	 * updates the labels.
	 */
	public IntegerProperty[] getCommonQuantity() {
		return commonQuantity;
	}

	/**
	 * Replacing the array does not move existing label bindings; initControls binds the new
	 * objects on its next run.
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

	public void setFuncPanelType(String funcPanelType) {
		this.funcPanelType = funcPanelType;
	}

	/* 含小数点n-m位价格 */
	public int getPriceChoose() {
		// Passed with the price editor to TextFieldUtils when choosing price decimals.
		return priceChoose;
	}

	public void setPriceChoose(int priceChoose) {
		this.priceChoose = priceChoose;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public String getAlgoBeginTime() {
		return algoBeginTime;
	}

	public void setAlgoBeginTime(String algoBeginTime) {
		this.algoBeginTime = algoBeginTime;
	}

	public String getAlgoEndTime() {
		return algoEndTime;
	}

	public void setAlgoEndTime(String algoEndTime) {
		this.algoEndTime = algoEndTime;
	}

	/**
	 * Set from the stored "1" flag in getUserSetting; initSet does not change it.
	 */
	public boolean isUnfinishedAfterOrder() {
		return unfinishedAfterOrder;
	}

	public void setUnfinishedAfterOrder(boolean unfinishedAfterOrder) {
		this.unfinishedAfterOrder = unfinishedAfterOrder;
	}
}
