/*
 * Holds the default trading values for a portfolio order panel and applies them to that panel's
 * controls. initSet loads built-in defaults at construction. getUserSetting then overwrites them
 * with the settings record fetched for the panel type and menu given to setType, either on doSet
 * or when a settings-refresh event arrives. initControls pushes the values into the part:
 * arrow-key steps for the price, quantity and money spinners, four quick-pick labels in each of
 * five rows, auto-slice limits, preset accounts and algo times. When the order side or count
 * strategy changes, the part calls back here to refill the default quantity or amount and to
 * compute a default price from an order-book level plus a fixed or percentage offset.
 */
package cms.tmx.instructions.models.portfolio;

import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.entity.web.settings.CcsTradeSettings;
import cms.tmx.instructions.viewers.portfolio.hkwolun.InstructionPortfHkBasePart;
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

/**
 * 组合交易用户预设数据
 */
@Creatable
public class UserPrePortfolioCtrlHkwolun {
	/**
	 * Event bus that delivers settings-refresh events to the reload handler; close unsubscribes
	 * the same handler instance.
	 */
	@Inject protected MEventService es;
	/**
	 * Supplies the stored settings record, looked up by funcPanelType and menuId, which are both
	 * set through setType.
	 */
	@Inject private IUserSettingsService usMng;

	/**
	 * 面板类型
	 */
	private String	funcPanelType;
	/**
	 * 交易菜单
	 */
	private String	menuId;

	/**
	 * 组合交易Part面板
	 */
	private InstructionPortfHkBasePart part;

	/**
	 * 常用模板数量和金额默认个数
	 */
	private static final int DEF_NUM = 4;
	/**
	 * 四舍五入小数
	 */
	private static int scale = 3;

	/**
	 * 委托申报后,清空所有数据
	 */
	private boolean clearAfterOrder = true;
	/**
	 * 下单前是否需要弹框确认
	 */
	private boolean popBeforeOrder = true;
	/**
	 * 撤单前是否需要弹框确认
	 */
	private boolean popBeforeCancel = true;

	/**
	 * 价格输入框小数选择方式
	 */
	private int priceChoose;

	/**
	 * Only a settings record sets this, through getUserSetting, and it is only exposed through its
	 * getter; initSet leaves it at false.
	 */
	private boolean unfinishedAfterOrder = false;

	// 默认买入价挡位
	private String buyPriceGear = "-1";
	/**
	 * Offset applied to the base buy price in getDefPrice. It is a percentage when buyPriceUnit is
	 * "2" and an absolute price amount otherwise; null counts as 0.
	 */
	private Double buyPriceFloat = 0.0;
	/**
	 * In getDefPrice, "2" selects percentage mode and any other value, null included, selects
	 * absolute mode. initSet replaces this initial value with "2".
	 */
	private String buyPriceUnit = "1";

	// 默认卖出价挡位
	private String sellPriceGear;
	/**
	 * Sell-side counterpart of buyPriceFloat; it stays null until initSet sets it to 0.0, and
	 * getDefPrice treats null as 0.
	 */
	private Double sellPriceFloat;
	private String sellPriceUnit;

	/**
	 * 是否支持算法交易(默认为false)
	 */
	private boolean algoEnable = false;
	/**
	 * 算法交易开始时间
	 */
	private String algoBeginTime = "";
	/**
	 * 算法交易结束时间
	 */
	private String algoEndTime = "";
	/**
	 * 上下键调整步长(价)
	 */
	private DoubleProperty upDownPriceFloat = new SimpleDoubleProperty(0D);
	/**
	 * 左右键调整步长(价)
	 */
	private DoubleProperty leftRightPriceFloat = new SimpleDoubleProperty(0D);

	// 默认买入数量
	private Long buyQuantity;
	// 默认卖出数量
	private Long sellQuantity;
	/**
	 * 上下键调整步数(量)
	 */
	private LongProperty upDownQuantityFloat = new SimpleLongProperty(0L);
	/**
	 * 左右键调整步数(量)
	 */
	private LongProperty leftRightQuantityFloat = new SimpleLongProperty(0L);

	/**
	 * initControls passes both of these to the part each time it runs; initSet defaults them to
	 * false and 1000000.
	 */
	private boolean autoSlice;
	private Long sliceCountMax;

	// 默认买入金额
	private Double buyMoney;
	// 默认卖出金额
	private Double sellMoney;
	/**
	 * 上下键调整步数(额)
	 */
	private DoubleProperty upDownMoneyFloat = new SimpleDoubleProperty(0D);
	/**
	 * 左右键调整步数(额)
	 */
	private DoubleProperty leftRightMoneyFloat = new SimpleDoubleProperty(0D);

	// 常用数量设置
	private IntegerProperty commonQuantity[] = new SimpleIntegerProperty[DEF_NUM];
	// 常用金额设置
	private DoubleProperty commonAmount[] = new SimpleDoubleProperty[DEF_NUM];
	// 占总资产比设置
	private DoubleProperty totalAssetRate[] = new SimpleDoubleProperty[DEF_NUM];
	// 占可买比设置
	private DoubleProperty canbuyRate[] = new SimpleDoubleProperty[DEF_NUM];
	// 占可卖比设置
	private DoubleProperty cansellRate[] = new SimpleDoubleProperty[DEF_NUM];
	// 数量单位
	private String unit;

	// 产品/账户/席位信息
	private Map<String, Map<String, Map<String, String>>> portfolioMap;
	/**
	 * Working fields written while getUserSetting parses the default-account JSON. After parsing
	 * they hold the last portfolio, account, sub-account and market seen; only portfolioMap is
	 * read afterwards.
	 */
	private Map<String, Map<String, String>> accntMap;
	private Map<String, String> secAccntMap;
	private String portfolio;
	private String accnt;
	private String secAccnt;
	/**
	 * 市场id
	 */
	private String market;

	private static final Logger logger = LogManager.getLogger(UserPrePortfolioCtrlHkwolun.class);

	public boolean isClearAfterOrder() {
		return clearAfterOrder;
	}

	public void setClearAfterOrder(boolean clearAfterOrder) {
		this.clearAfterOrder = clearAfterOrder;
	}

	/**
	 * Runs after injection, so es is available. It subscribes the refresh handler first and then
	 * loads the built-in defaults, which stay in force until doSet or a refresh event applies
	 * stored settings.
	 */
	@PostConstruct
	public void init() {
		es.subscribe(MxDict.SETTINGS_REFRESH, reload);
		initSet();
	}

	/**
	 * Removes the handler instance that init registered, so refresh events stop reaching this
	 * object once it is disposed.
	 */
	@PreDestroy
	private void close() {
		es.unSubscribe(MxDict.SETTINGS_REFRESH, reload);
	}

	/**
	 * Re-reads the stored settings and re-applies them. It does nothing until setType has supplied
	 * both keys. Controls are rebuilt only when the record is a CcsTradeSettings. A load failure
	 * is logged and swallowed, and the current values stay as they are.
	 */
	private MEventHandler reload = event -> {
		if (funcPanelType == null || menuId == null) {
			return;
		}
		try {
			BaseSettings settings = usMng.getSettingsDetail(funcPanelType, menuId);
			if (settings instanceof CcsTradeSettings) {
				getUserSetting(CcsTradeSettings.class.cast(settings));
				initControls();
			}
		} catch (MException e) {
			logger.error("加载用户设置数据失败");
		}

	};

	/**
	 * Without both keys, only the current (default) values are applied. initControls is in
	 * finally, so the controls are set up even when loading fails, and the MException still
	 * reaches the caller. setPart must have been called first, because initControls works through
	 * the part.
	 */
	public void doSet() throws MException {
		if (funcPanelType == null || menuId == null) {
			initControls();
			return;
		}

		try {
			BaseSettings settings = usMng.getSettingsDetail(funcPanelType, menuId);
			if (settings instanceof CcsTradeSettings) {
				getUserSetting(CcsTradeSettings.class.cast(settings));
			}
		} catch (MException e) {
			throw e;
		} finally {
			initControls();
		}
	}

	/**
	 * 初始化控件设置
	 */
	public void initControls() {

		// Raises the price arrow-key steps to at least the instrument's price unit before they are
		// handed to the spinner key handlers below.
		setPriceSpinner();

		// Each spinner receives its own up/down and left/right step pair: double steps for price
		// and money, long steps for quantity.
		SpinnerUtils.addDoubleArrowKeyHandler(getPart().getPriceSpn(), upDownPriceFloatProperty(),
				leftRightPriceFloatProperty());
		SpinnerUtils.addIntArrowKeyHandler(getPart().getQuantitySpn(), upDownQuantityFloatProperty(),
				leftRightQuantityFloatProperty());

		SpinnerUtils.addDoubleArrowKeyHandler(getPart().getMoneySpn(), upDownMoneyFloatProperty(),
				leftRightMoneyFloatProperty());
		// Label work is queued on the JavaFX thread. runLater executes runnables in the order they
		// are posted. In reload, getUserSetting queues its quick-pick update just before this one,
		// so those values are already in place when the labels and tooltips here read them.
		Platform.runLater(() -> {
			// 常用数量按钮
			TradeBindings.bindBigNumToInt(getPart().getLbCountOne().textProperty(), getCommonQuantity()[0]);
			TradeBindings.bindBigNumToInt(getPart().getLbCountTwo().textProperty(), getCommonQuantity()[1]);
			TradeBindings.bindBigNumToInt(getPart().getLbCountThree().textProperty(), getCommonQuantity()[2]);
			TradeBindings.bindBigNumToInt(getPart().getLbCountFour().textProperty(), getCommonQuantity()[3]);

			// Each quantity label writes its value into the quantity field and moves focus to the
			// quantity spinner. The value is read at click time, so it follows later changes to
			// the property.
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

			// Tooltip int值
			Tooltip countTip1 = new Tooltip(Integer.toString(getCommonQuantity()[0].getValue()));
			// A tooltip captures the value as it is now, unlike the bound label text, so it
			// changes only when initControls runs again.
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

			// 常用金额按钮
			TradeBindings.bindBigNumToDouble(getPart().getLbAmountOne().textProperty(), getCommonAmount()[0]);
			TradeBindings.bindBigNumToDouble(getPart().getLbAmountTwo().textProperty(), getCommonAmount()[1]);
			TradeBindings.bindBigNumToDouble(getPart().getLbAmountThree().textProperty(), getCommonAmount()[2]);
			TradeBindings.bindBigNumToDouble(getPart().getLbAmountFour().textProperty(), getCommonAmount()[3]);

			// Amount labels fill the money field instead, and unlike the quantity labels they do
			// not move focus.
			getPart().getLbAmountOne().setOnMouseClicked((MouseEvent event) -> {
				getPart().setMoney(getCommonAmount()[0].getValue());
			});
			getPart().getLbAmountTwo().setOnMouseClicked((MouseEvent event) -> {
				getPart().setMoney(getCommonAmount()[1].getValue());
			});
			getPart().getLbAmountThree().setOnMouseClicked((MouseEvent event) -> {
				getPart().setMoney(getCommonAmount()[2].getValue());
			});
			getPart().getLbAmountFour().setOnMouseClicked((MouseEvent event) -> {
				getPart().setMoney(getCommonAmount()[3].getValue());
			});

			// Tooltip 金额值(两位小数)
			BigDecimal		bd1				= new BigDecimal(getCommonAmount()[0].getValue())
					.setScale(2, BigDecimal.ROUND_HALF_UP);
			// The tooltip shows the amount with two decimals, rounded half up: 12345.678 gives
			// "12345.68" and 100000.0 gives "100000.00".
			Tooltip			amountTip1		= new Tooltip(bd1.toString());
			amountTip1.setFont(new Font("Arial", 14));
			getPart().getLbAmountOne().setTooltip(amountTip1);
			BigDecimal		bd2				= new BigDecimal(getCommonAmount()[1].getValue())
					.setScale(2, BigDecimal.ROUND_HALF_UP);;
			Tooltip			amountTip2		= new Tooltip(bd2.toString());
			amountTip2.setFont(new Font("Arial", 14));
			getPart().getLbAmountTwo().setTooltip(amountTip2);
			BigDecimal		bd3				= new BigDecimal(getCommonAmount()[2].getValue())
					.setScale(2, BigDecimal.ROUND_HALF_UP);;
			Tooltip			amountTip3		= new Tooltip(bd3.toString());
			amountTip3.setFont(new Font("Arial", 14));
			getPart().getLbAmountThree().setTooltip(amountTip3);
			BigDecimal		bd				= new BigDecimal(getCommonAmount()[3].getValue())
					.setScale(2, BigDecimal.ROUND_HALF_UP);;
			Tooltip			amountTip4		= new Tooltip(bd.toString());
			amountTip4.setFont(new Font("Arial", 14));
			getPart().getLbAmountFour().setTooltip(amountTip4);

			// 占总资产比按钮
			TradeBindings.bindToMoney(getPart().getLbTotalOne().textProperty(), getTotalAssetRate()[0]);
			TradeBindings.bindToMoney(getPart().getLbTotalTwo().textProperty(), getTotalAssetRate()[1]);
			TradeBindings.bindToMoney(getPart().getLbTotalThree().textProperty(), getTotalAssetRate()[2]);
			TradeBindings.bindToMoney(getPart().getLbTotalFour().textProperty(), getTotalAssetRate()[3]);

			// The total-asset, can-buy and can-sell rows all pass their value to the same
			// setCountPer call, so the part handles all three percentage rows the same way; the
			// default 33.33 is passed unchanged.
			getPart().getLbTotalOne().setOnMouseClicked((MouseEvent event) -> {
				getPart().setCountPer(getTotalAssetRate()[0].getValue());

			});
			getPart().getLbTotalTwo().setOnMouseClicked((MouseEvent event) -> {
				getPart().setCountPer(getTotalAssetRate()[1].getValue());

			});
			getPart().getLbTotalThree().setOnMouseClicked((MouseEvent event) -> {
				getPart().setCountPer(getTotalAssetRate()[2].getValue());

			});
			getPart().getLbTotalFour().setOnMouseClicked((MouseEvent event) -> {
				getPart().setCountPer(getTotalAssetRate()[3].getValue());

			});

			// canbuy
			TradeBindings.bindToMoney(getPart().getLbCanbuyOne().textProperty(), getCanbuyRate()[0]);
			TradeBindings.bindToMoney(getPart().getLbCanbuyTwo().textProperty(), getCanbuyRate()[1]);
			TradeBindings.bindToMoney(getPart().getLbCanbuyThree().textProperty(), getCanbuyRate()[2]);
			TradeBindings.bindToMoney(getPart().getLbCanbuyFour().textProperty(), getCanbuyRate()[3]);

			getPart().getLbCanbuyOne().setOnMouseClicked((MouseEvent event) -> {
				getPart().setCountPer(getCanbuyRate()[0].getValue());

			});
			getPart().getLbCanbuyTwo().setOnMouseClicked((MouseEvent event) -> {
				getPart().setCountPer(getCanbuyRate()[1].getValue());

			});
			getPart().getLbCanbuyThree().setOnMouseClicked((MouseEvent event) -> {
				getPart().setCountPer(getCanbuyRate()[2].getValue());

			});
			getPart().getLbCanbuyFour().setOnMouseClicked((MouseEvent event) -> {
				getPart().setCountPer(getCanbuyRate()[3].getValue());

			});

			// cansell
			TradeBindings.bindToMoney(getPart().getLbCansellOne().textProperty(), getCansellRate()[0]);
			TradeBindings.bindToMoney(getPart().getLbCansellTwo().textProperty(), getCansellRate()[1]);
			TradeBindings.bindToMoney(getPart().getLbCansellThree().textProperty(), getCansellRate()[2]);
			TradeBindings.bindToMoney(getPart().getLbCansellFour().textProperty(), getCansellRate()[3]);

			getPart().getLbCansellOne().setOnMouseClicked((MouseEvent event) -> {
				getPart().setCountPer(getCansellRate()[0].getValue());

			});
			getPart().getLbCansellTwo().setOnMouseClicked((MouseEvent event) -> {
				getPart().setCountPer(getCansellRate()[1].getValue());

			});
			getPart().getLbCansellThree().setOnMouseClicked((MouseEvent event) -> {
				getPart().setCountPer(getCansellRate()[2].getValue());

			});
			getPart().getLbCansellFour().setOnMouseClicked((MouseEvent event) -> {
				getPart().setCountPer(getCansellRate()[3].getValue());

			});
		});

		// These last steps run on the calling thread rather than in runLater.
		getPart().setAutoSlice(isAutoSlice(), getSliceCountMax());

		selectPortfolioMap();

		// The default algo times reach algoNode only when the settings record enabled algo
		// trading; otherwise algoNode keeps whatever it already holds.
		if (isAlgoEnable()) {
			getPart().algoNode.setDefTime(getAlgoBeginTime(), getAlgoEndTime());
		}
	}

	/**
	 * 根据产品配置账户显示账户信息
	 */
	public void selectPortfolioMap() {
		// Existing account selections are cleared first, so on the sell side, or when there is no
		// preset map, nothing remains selected.
		getPart().getInstructionPortfolioBaseModel().getAccDisModel().clearSelect();
		if (portfolioMap == null || !getPart().getInstructionPortfolioBaseModel().isBuy()) {
			return;
		}
		// Walks the portfolio → account → sub-account → market tree built by getUserSetting and
		// presets every leaf, which means one setPresetPstAcct call per sub-account.
		for (String portfolio : portfolioMap.keySet()) {
			for (String accnt : portfolioMap.get(portfolio).keySet()) {
				for (String secAccnt : portfolioMap.get(portfolio).get(accnt).keySet()) {
					String market = portfolioMap.get(portfolio).get(accnt).get(secAccnt);
					getPart().getInstructionPortfolioBaseModel().setPresetPstAcct(portfolio, accnt, secAccnt, market);
				}
			}
		}
	}

	/**
	 * 根据任务属性中priceChoose设置小数点数<br>
	 *
	 */
	public void selectTwoOrAllPriceDecimal() {
		// Reads part directly, so setPart must come first; how priceChoose is interpreted is left
		// to TextFieldUtils.
		TextFieldUtils.selectTwoOrNoPriceDecimal(priceChoose, part.getPriceSpn().getEditor());
	}

	/**
	 * Runs when the order side flips. It applies the account presets, then the default quantity or
	 * amount, and then, only while the part's active flag is set, a freshly computed default price
	 * for the new side.
	 */
	public void onBsChange(boolean buy) {
		selectPortfolioMap();

		// 设置买卖框数量
		setUserPreCount(buy);

		// 设置买卖框价格
		if (getPart().getActiveFlag()) {
			// 获取当前买入/卖出挡位
			getPart().setPrice(getDefPrice(buy));
		}
	}

	/**
	 * Runs when the count strategy changes. It refills the default quantity or amount and
	 * re-checks the price steps against the current instrument.
	 */
	public void onCountStgChange(boolean buy) {
		// 设置买卖框数量
		setUserPreCount(buy);

		setPriceSpinner();
	}

	/**
	 * 设置最小变动单位
	 */
	private void setPriceSpinner() {
		// The steps are only raised, never lowered. With a price unit of 0.01, a step of 0.001
		// becomes 0.01 while a step of 0.05 stays. If there is no valid instrument, nothing
		// changes.
		RefItem refItem = getPart().getValidRef();
		if (refItem != null && getUpDownPriceFloat() < refItem.getPriceUnit()) {
			setUpDownPriceFloat(refItem.getPriceUnit());
		}
		if (refItem != null && getLeftRightPriceFloat() < refItem.getPriceUnit()) {
			setLeftRightPriceFloat(refItem.getPriceUnit());
		}
	}

	/**
	 * 设置委托面板默认委托数量或金额
	 * @param buy true:买入,false:卖出
	 */
	private void setUserPreCount(boolean buy) {
		// With no strategy selected there is nothing to fill.
		if (getPart().getCountStg() == null) {
			return;
		}
		if (getPart().getValidRef() == null) {
			// 选中代码无效时，数量置0
			getPart().setCount((long) 0);
			return;
		}

		// Strategy "1" fills the quantity field and "5" fills the money field, each from the buy
		// or sell default. Any other strategy value leaves both fields untouched.
		String stg = getPart().getCountStg().getRaw();
		if (stg.equals("1")) {
			if (buy) {
				// 默认买入数量
				getPart().setCount(getBuyQuantity());
			} else {
				// 默认卖出数量
				getPart().setCount(getSellQuantity());
			}
		} else if (stg.equals("5")) {
			if (buy) {
				// 默认买入金额
				getPart().setMoney(getBuyMoney());
			} else {
				// 默认卖出金额
				getPart().setMoney(getSellMoney());
			}
		}
	}

	/**
	 * 获取默认的委托价格
	 * @param buy true:买入价格,false:卖出价格
	 */
	public double getDefPrice(boolean buy) {
		// Returns 0.0 when the base price for the chosen gear is not positive. Otherwise it
		// returns the base price rounded half up, offset, and then rounded again at the instrument
		// scale.
		double price = 0.0;
		int gear = 0;
		double adjust = 0.0;
		// scale is static, so the scale stored here carries over to later calls on every instance.
		// Without a ref item, the last stored value is used, starting at 3.
		if (getPart().getMarketItem().getRefItem() != null) {
			scale = getPart().getMarketItem().getRefItem().getScale();
		}

		// A missing buy gear falls back to -1, which getFitablePrice reads as the first sell
		// level.
		if (buy) {
			if (getBuyPriceGear() == null) {
				gear = -1;
			} else {
				gear = Integer.parseInt(getBuyPriceGear());
			}

			price = getPrice(gear);
			if (price <= 0) {
				return 0.0D;
			}

			// bg still holds the unrounded price; only the percentage branch below starts from the
			// rounded value.
			BigDecimal bg = new BigDecimal(String.valueOf(price));
			price = bg.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();

			if (getBuyPriceFloat() == null) {
				adjust = 0D;
			} else {
				adjust = getBuyPriceFloat();
			}

			// Percentage mode computes price × (1 + adjust/100): base 10.123 with adjust 1.5 gives
			// 10.123 × 1.015 = 10.274845. Absolute mode adds adjust directly, so 10.123 + 0.01
			// gives 10.133.
			if ("2".equals(getBuyPriceUnit())) {
				bg = new BigDecimal(String.valueOf(price))
						.multiply(BigDecimal.ONE.add(new BigDecimal(String.valueOf(adjust)).movePointLeft(2)));
			} else {
				bg = bg.add(new BigDecimal(String.valueOf(adjust)));
			}

			// Buy prices are truncated at the instrument scale, so with scale 3, 10.274845 becomes
			// 10.274 and the final rounding never raises a buy price.
			price = bg.setScale(scale, BigDecimal.ROUND_DOWN).doubleValue();

		} else {
			// A missing sell gear falls back to 1, which getFitablePrice reads as the first buy
			// level.
			if (getSellPriceGear() == null) {
				gear = 1;
			} else {
				gear = Integer.parseInt(getSellPriceGear());
			}

			price = getPrice(gear);
			if (price <= 0) {
				return 0.0D;
			}

			BigDecimal bg = new BigDecimal(String.valueOf(price));
			price = bg.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();

			if (getSellPriceFloat() == null) {
				adjust = 0D;
			} else {
				adjust = getSellPriceFloat();
			}

			if ("2".equals(getSellPriceUnit())) {
				bg = new BigDecimal(String.valueOf(price))
						.multiply(BigDecimal.ONE.add(new BigDecimal(String.valueOf(adjust)).movePointLeft(2)));
			} else {
				bg = bg.add(new BigDecimal(String.valueOf(adjust)));
			}

			// Sell prices are rounded away from zero, so with scale 3, 10.274845 becomes 10.275
			// and the final rounding never lowers a sell price.
			price = bg.setScale(scale, BigDecimal.ROUND_UP).doubleValue();
		}

		return price;
	}

	/**
	 * Gear -100 gives the lower limit price, 0 the latest price and 100 the upper limit price; any
	 * other gear goes through the order-book lookup. The 0.0 return is reached only when the part
	 * is absent.
	 */
	public double getPrice(int gear) {
		switch (gear) {
			case -100:
				return getPart().getMarketItem().getDownLimitPrice();
			case 0:
				return getPart().getMarketItem().getNowPrice();
			case 100:
				return getPart().getMarketItem().getUpLimitPrice();
			default:
				if (getPart() != null) {
					return getFitablePrice(gear);
				}
		}
		return 0.0D;
	}

	/**
	 * 依赖买卖盘价格，获取合适的价格<br>
	 * 为了防止价格为空，逐档向前查找有效价格，<br>
	 * 均无效时取最新价，最新价为0时取收盘价<br>
	 */
	private double getFitablePrice(int raw) {
		// A positive raw n walks the buy levels from n-1 down to 0 and stops at the first positive
		// price: raw 3 tries getBuyPrice(2), then 1, then 0. Values above 10 skip the walk.
		double price = 0D;
		if (raw > 0) {
			while (price <= 0 && raw > 0 && raw <= 10) {
				price = getPart().getMarketItem().getBuyPrice(raw - 1);
				raw = raw - 1;
			}
		}

		// Only negative input gets here, because a positive raw leaves the loop above at 0 or
		// more. raw -2 tries getSellPrice(1) and then getSellPrice(0); values below -10 skip the
		// walk.
		if (raw < 0) {
			raw = Math.abs(raw);
			while (price <= 0 && raw > 0 && raw <= 10) {
				price = getPart().getMarketItem().getSellPrice(raw - 1);
				raw = raw - 1;
			}
		}

		// The last fallback is the latest price, or the close price when the latest price is
		// exactly 0.
		if (price <= 0) {
			price = getPart().getMarketItem().getNowPrice() == 0
					? getPart().getMarketItem().getClosePrice()
					: getPart().getMarketItem().getNowPrice();
		}

		return price;
	}

	/**
	 * 初始化设置
	 */
	private void initSet() {
		// Sets the built-in defaults and creates the elements of the five quick-pick arrays.
		// initControls and getUserSetting expect those elements to exist, and init runs this
		// method before either of them.
		setClearAfterOrder(true);

		setPopBeforeOrder(true);

		setPopBeforeCancel(true);

		setPriceChoose(1);

		setUpDownPriceFloat(0.01);

		setLeftRightPriceFloat(0.05);

		setUpDownQuantityFloat(1000L);

		setLeftRightQuantityFloat(5000L);

		setUpDownMoneyFloat(10000D);

		setLeftRightMoneyFloat(50000D);

		// Default gears: buy at the first sell level, sell at the first buy level.
		setBuyPriceGear(Integer.toString(-1));

		setBuyPriceFloat(0.0D);

		// Unit "2" makes both offsets percentages; since both offsets are 0, the default price is
		// simply the rounded base level.
		setBuyPriceUnit("2");

		setSellPriceGear(Integer.toString(1));

		setSellPriceFloat(0.0D);

		setSellPriceUnit("2");

		setBuyQuantity(0L);

		setSellQuantity(0L);

		setAutoSlice(false);

		setSliceCountMax(1000000L);

		setBuyMoney(0D);

		setSellMoney(0D);

		setUnit("1");
		// Labels bind to these property objects, and getUserSetting later calls set on the same
		// objects, so the bindings stay attached.
		for (int i = 0; i < DEF_NUM; i++) {

			commonQuantity[i] = new SimpleIntegerProperty();
			commonAmount[i] = new SimpleDoubleProperty();
			totalAssetRate[i] = new SimpleDoubleProperty();
			canbuyRate[i] = new SimpleDoubleProperty();
			cansellRate[i] = new SimpleDoubleProperty();

		}

		commonQuantity[0].set(100000);
		commonQuantity[1].set(50000);
		commonQuantity[2].set(20000);
		commonQuantity[3].set(10000);

		commonAmount[0].set(100000.00);
		commonAmount[1].set(50000.00);
		commonAmount[2].set(20000.00);
		commonAmount[3].set(10000.00);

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

		// Default algo window; getUserSetting replaces each end only when the stored value is
		// non-empty.
		setAlgoBeginTime("09:30:00");
		setAlgoEndTime("14:59:00");
	}

	/**
	 * 获取用户设置
	 */
	private void getUserSetting(CcsTradeSettings settings) {
		// The settings record stores flags as strings, and only "1" maps to true.
		setClearAfterOrder("1".equals(settings.getClearAfterOrder()));

		setPopBeforeOrder("1".equals(settings.getPopBeforeOrder()));

		setPopBeforeCancel(settings.getPopBeforeCancel().equals("1") == true);

		setUnfinishedAfterOrder(("1".equals(settings.getUnfinishedAfterOrder())));

		setPriceChoose(settings.getPriceChoose());

		setUpDownPriceFloat(settings.getUpDownPriceFloat());

		setLeftRightPriceFloat(settings.getLeftRightPriceFloat());

		setUpDownQuantityFloat(settings.getUpDownQuantityFloat());

		setLeftRightQuantityFloat(settings.getLeftRightQuantityFloat());

		setUpDownMoneyFloat(settings.getUpDownMoneyFloat());

		setLeftRightMoneyFloat(settings.getLeftRightMoneyFloat());

		// Gear, offset and unit strings are copied as stored. getDefPrice later parses the gear
		// with Integer.parseInt and treats a null offset as 0.
		setBuyPriceGear(settings.getBuyPriceGear());

		setBuyPriceFloat(settings.getBuyPriceFloat());

		setBuyPriceUnit(settings.getBuyPriceUnit());

		setSellPriceGear(settings.getSellPriceGear());

		setSellPriceFloat(settings.getSellPriceFloat());

		setSellPriceUnit(settings.getSellPriceUnit());

		setBuyQuantity(settings.getBuyQuantity());

		setSellQuantity(settings.getSellQuantity());

		setAutoSlice(settings.getAutoSlice().equals("1"));

		setSliceCountMax(settings.getSliceCountMax());

		setBuyMoney(settings.getBuyMoney());

		setSellMoney(settings.getSellMoney());

		// 产品设置
		JsonArray json = settings.getDefaultAccounts();
		// Default accounts are parsed only for this one menu id and only when present; otherwise
		// portfolioMap keeps its earlier value, which starts as null. Expected shape: an array of
		// objects with "id" and "subNodes", whose sub-nodes have "id" and "subNodes", whose
		// sub-nodes have "id" and "market".
		if ("200052".equals(menuId) && json != null) {
			portfolioMap = new HashMap<>();

			for (int i = 0; i < json.size(); i++) {
				portfolio = json.get(i).getAsJsonObject().get("id").getAsString();
				JsonArray accntNodes = json.get(i).getAsJsonObject().get("subNodes").getAsJsonArray();

				accntMap = new HashMap<>();

				for (int j = 0; j < accntNodes.size(); j++) {
					accnt = accntNodes.get(j).getAsJsonObject().get("id").getAsString();
					JsonArray secAccntNodes = accntNodes.get(j).getAsJsonObject().get("subNodes").getAsJsonArray();
					secAccntMap = new HashMap<>();

					// The maps are filled inside the innermost loop, so a portfolio or account
					// with no sub-accounts gets no entry. A repeated id replaces the earlier entry
					// for that key.
					for (int k = 0; k < secAccntNodes.size(); k++) {
						secAccnt = secAccntNodes.get(k).getAsJsonObject().get("id").getAsString();
						market = secAccntNodes.get(k).getAsJsonObject().get("market").getAsString();
						secAccntMap.put(secAccnt, market);
						accntMap.put(accnt, secAccntMap);
						portfolioMap.put(portfolio, accntMap);
					}
				}
			}
		}

		if (!StringUtils.isEmpty(settings.getArithDefBeginTime())) {
			setAlgoBeginTime(settings.getArithDefBeginTime());
		}
		if (!StringUtils.isEmpty(settings.getArithDefEndTime())) {
			setAlgoEndTime(settings.getArithDefEndTime());
		}

		// initControls checks this flag to decide whether to push the algo times.
		setAlgoEnable(settings.isEnabled());
		// Quick-pick values are set on the JavaFX thread because labels are bound to them. Each
		// stored list must hold at least DEF_NUM entries, since indexes 0 to 3 are read.
		Platform.runLater(() -> {
			for (int i = 0; i < DEF_NUM; i++) {
				commonQuantity[i].set(settings.getCommonQuantity().get(i));
				commonAmount[i].set(settings.getCommonAmount().get(i));
				totalAssetRate[i].set(settings.getTotalAssetRate().get(i));
				canbuyRate[i].set(settings.getCanbuyRate().get(i));
				cansellRate[i].set(settings.getCansellRate().get(i));
			}
		});

	}

	/**
	 * doSet and the refresh handler load stored settings only once both keys are set.
	 */
	public void setType(String funcPanelType, String menuId) {
		this.funcPanelType = funcPanelType;
		this.menuId = menuId;
	}

	/**
	 * Every control update goes through this part, so it has to be set before doSet, a refresh
	 * event or a side change reaches this object.
	 */
	public void setPart(InstructionPortfHkBasePart part) {
		this.part = part;
	}

	private InstructionPortfHkBasePart getPart() {
		return part;
	}

	/**
	 * The step values are exposed as properties so initControls can hand them to the spinner key
	 * handlers; the plain getter and setter read and write the same property object.
	 */
	public final DoubleProperty upDownPriceFloatProperty() {
		return this.upDownPriceFloat;
	}

	public final double getUpDownPriceFloat() {
		return this.upDownPriceFloatProperty().get();
	}

	public final void setUpDownPriceFloat(double upDownPriceFloat) {
		this.upDownPriceFloatProperty().set(upDownPriceFloat);
	}

	public final DoubleProperty leftRightPriceFloatProperty() {
		return this.leftRightPriceFloat;
	}

	public final double getLeftRightPriceFloat() {
		return this.leftRightPriceFloatProperty().get();
	}

	public final void setLeftRightPriceFloat(double leftRightPriceFloat) {
		this.leftRightPriceFloatProperty().set(leftRightPriceFloat);
	}

	public final LongProperty upDownQuantityFloatProperty() {
		return this.upDownQuantityFloat;
	}

	public final long getUpDownQuantityFloat() {
		return this.upDownQuantityFloatProperty().get();
	}

	public final void setUpDownQuantityFloat(long upDownQuantityFloat) {
		this.upDownQuantityFloatProperty().set(upDownQuantityFloat);
	}

	public final LongProperty leftRightQuantityFloatProperty() {
		return this.leftRightQuantityFloat;
	}

	public final long getLeftRightQuantityFloat() {
		return this.leftRightQuantityFloatProperty().get();
	}

	public final void setLeftRightQuantityFloat(long leftRightQuantityFloat) {
		this.leftRightQuantityFloatProperty().set(leftRightQuantityFloat);
	}

	public final DoubleProperty upDownMoneyFloatProperty() {
		return this.upDownMoneyFloat;
	}

	public final double getUpDownMoneyFloat() {
		return this.upDownMoneyFloatProperty().get();
	}

	public final void setUpDownMoneyFloat(double upDownMoneyFloat) {
		this.upDownMoneyFloatProperty().set(upDownMoneyFloat);
	}

	public final DoubleProperty leftRightMoneyFloatProperty() {
		return this.leftRightMoneyFloat;
	}

	public final double getLeftRightMoneyFloat() {
		return this.leftRightMoneyFloatProperty().get();
	}

	public final void setLeftRightMoneyFloat(double leftRightMoneyFloat) {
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
	 * A gear string must parse as an integer in getDefPrice; null selects the side's default gear.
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
	 * May be null once settings are applied; setUserPreCount passes it to the part unchanged.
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

	/**
	 * initControls passes this to the part together with isAutoSlice.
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
	 * Returns the live array whose elements initControls binds to label text. Replacing the array
	 * through the setter does not move bindings already made to the old elements.
	 */
	public IntegerProperty[] getCommonQuantity() {
		return commonQuantity;
	}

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

	/**
	 * Read by selectTwoOrAllPriceDecimal; initSet sets it to 1.
	 */
	public int getPriceChoose() {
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
	 * Set only from the settings record's isEnabled; it is false until a record is applied.
	 */
	public boolean isAlgoEnable() {
		return algoEnable;
	}

	public void setAlgoEnable(boolean algoEnable) {
		this.algoEnable = algoEnable;
	}

	/**
	 * Only getUserSetting writes this, from the stored "1" flag.
	 */
	public boolean isUnfinishedAfterOrder() {
		return unfinishedAfterOrder;
	}

	public void setUnfinishedAfterOrder(boolean unfinishedAfterOrder) {
		this.unfinishedAfterOrder = unfinishedAfterOrder;
	}

}
