/*
 * Holds one user's order-entry preferences for a futures arbitrage trade panel and applies them to
 * the attached view. init sets built-in defaults, and reload or doSet then replace them with the
 * CtpTradeSettings record stored under funcPanelType and menuId. reload runs on every
 * settings-refresh event. initControls pushes the values onto the view: it sets the spinner step
 * sizes, binds the four quick-quantity labels and sets their click handlers and tooltips.
 * getDefPrice turns the chosen price gear and offset into a default order price rounded to the
 * instrument's tick. Call setType and setPart first, or loading is skipped and view updates are
 * skipped.
 */
package futures.arbitrage.models;

import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.entity.web.settings.CtpTradeSettings;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.web.service.IUserSettingsService;

import futures.arbitrage.views.FutureArbitrageTradePart;

import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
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
 * CTP个人用户设置数据控制。
 */
@Creatable
public class UserPreCtrlFuturesArbitrageMarket {
	/**
	 * Used to subscribe settingsHandler when the bean is built and to unsubscribe it in close.
	 */
	@Inject
	protected MEventService es;
	/**
	 * Supplies the stored settings record for a panel type and menu id pair.
	 */
	@Inject
	private IUserSettingsService usMng;

	/**
	 * Together with menuId this keys the stored settings; while either is null, reload and doSet
	 * only refresh the controls.
	 */
	private String funcPanelType;
	private String menuId;
	/**
	 * The view these settings drive; while null, initControls and setPriceSpinner return without
	 * touching any control.
	 */
	private FutureArbitrageTradePart part;
	private static final int DEF_NUM = 4;

	private static int scale = 3;

	private boolean clearAfterOrder = true;

	private boolean popBeforeOrder = true;

	private boolean popBeforeCancel = true;

	/**
	 * Passed to TextFieldUtils.selectTwoOrNoPriceDecimal to decide how much of the price editor
	 * text is selected.
	 */
	private int priceChoose;

	/**
	 * Parsed to an int in getDefPrice: 100 is the upper limit price, -100 the lower limit, 0 the
	 * latest price, a positive n the nth buy level and a negative n the nth sell level.
	 */
	private String priceGear = "-1";

	/**
	 * Offset added to the gear price. It is a plain price amount unless priceUnit is "2", when it
	 * is a percentage of that price.
	 */
	private double priceFloat = 0;

	// 默认以最小价位为单位
	private String priceUnit = "1";

	/**
	 * Step sizes for the price spinner's arrow keys; setPriceSpinner raises each to at least the
	 * instrument's price unit.
	 */
	private DoubleProperty upDownPriceFloat = new SimpleDoubleProperty(0);
	private DoubleProperty leftRightPriceFloat = new SimpleDoubleProperty(0);

	/**
	 * Count filled into the view when the selected instrument changes and has a valid reference.
	 */
	private long defQuantity;

	/**
	 * initSet creates all four properties; initControls reads indices 0 to 3, so it needs them in
	 * place.
	 */
	private IntegerProperty[] commonQuantity = new SimpleIntegerProperty[DEF_NUM];

	private String keyStyle = "";

	private String close;

	private static final Logger logger = LogManager.getLogger(UserPreCtrlFuturesArbitrageMarket.class);

	/**
	 * Re-reads the stored settings each time MxDict.SETTINGS_REFRESH is published.
	 */
	private MEventHandler settingsHandler = event -> {
		reload();
	};

	@PostConstruct
	public void init() {
		es.subscribe(MxDict.SETTINGS_REFRESH, settingsHandler);
		// Defaults fill every field and create the quick-quantity properties, so getters and
		// initControls work before any stored settings load.
		initSet();
	}

	@PreDestroy
	private void close() {
		es.unSubscribe(MxDict.SETTINGS_REFRESH, settingsHandler);
	}

	private void reload() {
		if (funcPanelType == null || menuId == null) {
			initControls();
			return;
		}

		// A load failure is only logged and the current values stay. A record that is not a
		// CtpTradeSettings leaves values and controls unchanged.
		try {
			BaseSettings settings = usMng.getSettingsDetail(funcPanelType, menuId);
			if (settings instanceof CtpTradeSettings) {
				getUserSetting(CtpTradeSettings.class.cast(settings));
				initControls();
			}
		} catch (MException e) {
			logger.error("加载用户设置数据失败", e);
		}
	}

	public void doSet() throws MException {
		if (funcPanelType == null || menuId == null) {
			initControls();
			return;
		}
		// Unlike reload, this passes the MException to the caller. The finally block still
		// refreshes the controls on success, on failure or on another settings type.
		try {
			BaseSettings settings = usMng.getSettingsDetail(funcPanelType, menuId);
			if (settings instanceof CtpTradeSettings) {
				getUserSetting(CtpTradeSettings.class.cast(settings));
			}
		} catch (MException e) {
			throw e;
		} finally {
			initControls();
		}
	}

	/**
	 * 对价格调整步长及常用手数控件进行设置
	 */
	public void initControls() {
		setPriceSpinner();

		if (part == null) {
			return;
		}

		SpinnerUtils.addDoubleArrowKeyHandler(part.getPriceSpn(), upDownPriceFloatProperty(),
				leftRightPriceFloatProperty());

		// Queued on the FX thread behind the quantity update that getUserSetting queues, so the
		// bindings and tooltips see the loaded quantities. The tooltip text is a snapshot and only
		// changes when initControls runs again.
		Platform.runLater(() -> {
			TradeBindings.bindBigNumToInt(part.getLbCountOne().textProperty(), getCommonQuantity()[0]);
			TradeBindings.bindBigNumToInt(part.getLbCountTwo().textProperty(), getCommonQuantity()[1]);
			TradeBindings.bindBigNumToInt(part.getLbCountThree().textProperty(), getCommonQuantity()[2]);
			TradeBindings.bindBigNumToInt(part.getLbCountFour().textProperty(), getCommonQuantity()[3]);
			// 点击常用手数时填入对应手数
			part.getLbCountOne().setOnMouseClicked((MouseEvent e) -> part.setCount(getCommonQuantity()[0].longValue()));
			part.getLbCountTwo().setOnMouseClicked((MouseEvent e) -> part.setCount(getCommonQuantity()[1].longValue()));
			part.getLbCountThree().setOnMouseClicked((MouseEvent e) -> part.setCount(getCommonQuantity()[2].longValue()));
			part.getLbCountFour().setOnMouseClicked((MouseEvent e) -> part.setCount(getCommonQuantity()[3].longValue()));

			Font font = new Font("Arial", 14);
			Tooltip countTip1 = new Tooltip(Integer.toString(getCommonQuantity()[0].getValue()));
			countTip1.setFont(font);
			part.getLbCountOne().setTooltip(countTip1);

			Tooltip countTip2 = new Tooltip(Integer.toString(getCommonQuantity()[1].getValue()));
			countTip2.setFont(font);
			part.getLbCountTwo().setTooltip(countTip2);

			Tooltip countTip3 = new Tooltip(Integer.toString(getCommonQuantity()[2].getValue()));
			countTip3.setFont(font);
			part.getLbCountThree().setTooltip(countTip3);

			Tooltip countTip4 = new Tooltip(Integer.toString(getCommonQuantity()[3].getValue()));
			countTip4.setFont(font);
			part.getLbCountFour().setTooltip(countTip4);
		});
	}

	/**
	 * 按用户设置选中价格输入框的小数部分
	 */
	public void selectTwoOrAllPriceDecimal() {
		// Requires part to be set.
		TextFieldUtils.selectTwoOrNoPriceDecimal(getPriceChoose(), part.getPriceSpn().getEditor());
	}

	/**
	 * 标的变化时更新界面控件<br>
	 * 1）更新当前选定标的默认手数<br>
	 * 2）更新当前选定标的价格加减幅度
	 */
	public void onSecurityChange() {
		// 默认手数
		setUserPreCount();

		// 价格调足幅度
		setPriceSpinner();
	}

	// 调整价格加、减时的浮动步长
	private void setPriceSpinner() {

		if (part == null) {
			return;
		}
		RefItem refItem = part.getValidRef();
		if (refItem != null) {
			// Example: with a price unit of 0.2, a step of 0.1 is raised to 0.2, while a step of
			// 1.0 is kept.
			if (getUpDownPriceFloat() < refItem.getPriceUnit()) {
				setUpDownPriceFloat(refItem.getPriceUnit());
			}

			if (getLeftRightPriceFloat() < refItem.getPriceUnit()) {
				setLeftRightPriceFloat(refItem.getPriceUnit());
			}
		}
	}

	/**
	 * 设置用户默认手数
	 */
	private void setUserPreCount() {
		// With no valid instrument the count is cleared to 0 instead of using the user default.
		if (part.getValidRef() == null) {
			part.setCount(0L);
		} else {
			part.setCount(getDefQuantity());
		}
	}

	/**
	 * 返回当前用户设置的默认价格
	 * 
	 * @return 当前用户默认价格
	 */
	public double getDefPrice() {
		double value = 0;
		int gear = 0;
		double adjust = 0;

		// 默认价位
		if (getPriceGear() == null) {
			// A null gear falls back to the first sell level.
			gear = -1;
		} else {
			gear = Integer.parseInt(getPriceGear());
		}

		double price = getPrice(gear);
		// With no usable price, 0 is returned and the offset is never applied.
		if (price <= 0) {
			return value;
		}

		// 设置跳数
		if (getPriceFloat() == null) {
			adjust = 0;
		} else {
			adjust = getPriceFloat();
		}

		double priceTick = ((CtpRefItem) part.getValidRef()).getPriceTick();
		if (getPriceUnit().equals("2")) // 按照百分比
		{
			// Example: price 3500 with an offset of 0.1 percent gives an amount of 3.5.
			adjust = price * (adjust / 100);
		}

		// Built from Double.toString so the decimal digits are kept exactly rather than the binary
		// expansion of the double.
		BigDecimal b1 = new BigDecimal(Double.toString(adjust));
		BigDecimal b2 = new BigDecimal(Double.toString(priceTick));
		BigDecimal b4 = new BigDecimal(Double.toString(priceTick / 2.0));
		BigDecimal b3 = new BigDecimal(0);

		// b3是余数
		if (priceTick != 0) {
			// A zero tick leaves the remainder at 0, so the offset is used unrounded.
			b3 = b1.divideAndRemainder(b2)[1];
		}

		// 如果余数大于priceTick的一半则需要加上priceTick
		if (b3.doubleValue() - b4.doubleValue() > 0) {
			adjust = adjust - b3.doubleValue() + priceTick;
		} else {
			adjust = adjust - b3.doubleValue();
		}

		value = price + adjust;

		// Rounds the sum to the instrument's decimal places by formatting it and parsing it back.
		return Double.valueOf(String.format("%1$." + part.getValidRef().getScale() + "f", value));
	}

	/**
	 * 获取实际的下单价格，的有效买1价，卖1价 数量 价格, 买1卖1没有以最后成交价为准
	 * 
	 * @param gear
	 *            档位
	 * @return 对应档位的价格
	 */
	public double getPrice(int gear) {
		double price = 0;
		// 涨停100
		// 跌停-100
		// 最新价0
		switch (gear) {
		case 100:
			price = part.getMarketItem().getUpLimitPrice();
			break;
		case -100:
			price = part.getMarketItem().getDownLimitPrice();
			break;
		case 0:
			price = part.getMarketItem().getNowPrice();
			break;

		default:
			if (part != null) {
				// Any gear other than 100, -100 and 0 is looked up in the order book depth.
				price = getFitablePrice(gear);
			}
			break;
		}
		return price;
	}

	// 获取各种档位对应的价格，1档 2档 3档 -1档 -2档 -3档
	private double getFitablePrice(int raw) {
		// For gear n it tries level n, then n-1, and so on down to level 1 until it finds a
		// positive price. A gear above 10 is not looked up at all. If none is found it uses the
		// latest price, or the close price when the latest is 0. Example: gear 3 with level 3
		// empty and level 2 at 3500 gives 3500.
		double price = 0;
		if (raw > 0) {
			while (price <= 0) {
				if (raw <= 0 || raw > 10) {
					break;
				}
				price = part.getMarketItem().getBuyPrice(raw - 1);
				raw--;
			}
		}

		if (raw < 0) {
			raw = Math.abs(raw);
			while (price <= 0) {
				if (raw <= 0 || raw > 10) {
					break;
				}
				price = part.getMarketItem().getSellPrice(raw - 1);
				raw--;
			}
		}
		if (price <= 0) {
			price = part.getMarketItem().getNowPrice() == 0 ? part.getMarketItem().getClosePrice()
					: part.getMarketItem().getNowPrice();
		}
		return price;
	}

	/**
	 * 系统默认设置
	 */
	private void initSet() {
		// Built-in defaults: first buy level, percentage offset of zero, no default quantity, and
		// quick quantities 10, 5, 2 and 1.
		setClearAfterOrder(true);
		setPopBeforeOrder(true);
		setPopBeforeCancel(true);
		setPriceChooseAll(1);
		setUpDownPriceFloat(2.0);
		setLeftRightPriceFloat(1.0);
		setPriceGear(Integer.toString(1));
		setPriceFloat(0.0);
		setPriceUnit("2");
		setDefQuantity(0L);
		setKeyStyle("2");
		setClose("2");

		for (int i = 0; i < DEF_NUM; i++) {
			commonQuantity[i] = new SimpleIntegerProperty();
		}
		commonQuantity[0].set(10);
		commonQuantity[1].set(5);
		commonQuantity[2].set(2);
		commonQuantity[3].set(1);
	}

	/**
	 * 根据用户个人设置中获取用户相关的设置数据
	 */
	private void getUserSetting(CtpTradeSettings settings) {
		// Only the string "1" turns a flag on; any other value turns it off.
		setClearAfterOrder(settings.getClearAfterOrder().equals("1"));
		setPopBeforeOrder(settings.getPopBeforeOrder().equals("1"));
		setPopBeforeCancel(settings.getPopBeforeCancel().equals("1"));
		setPriceChooseAll(settings.getPriceChoose());
		setPriceGear(settings.getPriceGear());
		setPriceFloat(settings.getPriceFloat());
		setPriceUnit(settings.getPriceUnit());
		setDefQuantity(settings.getQuantity());
		setKeyStyle(settings.getKeyStyle());
		setClose(settings.getClosePositionPriority());
		// Set on the FX thread because the quick-quantity labels are bound to these properties.
		// The list is expected to hold at least four entries.
		Platform.runLater(() -> {
			for (int i = 0; i < DEF_NUM; i++) {
				commonQuantity[i].set(settings.getCommonQuantity().get(i));
			}
		});

	}

	/**
	 * Must be called with both values non-null before stored settings can load.
	 */
	public void setType(String funcPanelType, String menuId) {
		this.funcPanelType = funcPanelType;
		this.menuId = menuId;
	}

	public void setPart(FutureArbitrageTradePart part) {
		this.part = part;
	}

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

	public String getPriceGear() {
		return priceGear;
	}

	public void setPriceGear(String priceGear) {
		this.priceGear = priceGear;
	}

	/**
	 * Returned boxed, although the backing field is a primitive.
	 */
	public Double getPriceFloat() {
		return priceFloat;
	}

	public void setPriceFloat(Double priceFloat) {
		this.priceFloat = priceFloat;
	}

	public String getPriceUnit() {
		return priceUnit;
	}

	public void setPriceUnit(String priceUnit) {
		this.priceUnit = priceUnit;
	}

	public Long getDefQuantity() {
		return defQuantity;
	}

	public void setDefQuantity(Long defQuantity) {
		this.defQuantity = defQuantity;
	}

	public IntegerProperty[] getCommonQuantity() {
		return commonQuantity;
	}

	public void setCommonQuantity(IntegerProperty[] commonQuantity) {
		this.commonQuantity = commonQuantity;
	}

	public String getFuncPanelType() {
		return funcPanelType;
	}

	public void setFuncPanelType(String funcPanelType) {
		this.funcPanelType = funcPanelType;
	}

	public int getPriceChoose() {
		return priceChoose;
	}

	public void setPriceChooseAll(int priceChoose) {
		this.priceChoose = priceChoose;
	}

	public String getKeyStyle() {
		return keyStyle;
	}

	public void setKeyStyle(String keyStyle) {
		this.keyStyle = keyStyle;
	}

	public boolean isClearAfterOrder() {
		return clearAfterOrder;
	}

	public void setClearAfterOrder(boolean clearAfterOrder) {
		this.clearAfterOrder = clearAfterOrder;
	}

	public String getClose() {
		return close;
	}

	public void setClose(String close) {
		this.close = close;
	}

}
