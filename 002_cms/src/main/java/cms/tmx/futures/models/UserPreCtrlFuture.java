/*
 * Holds one trade panel's user preferences for the futures trade part and applies them to that
 * part's controls. Init subscribes to settings refresh events and loads built-in defaults through
 * initSet; doSet, or reload on a refresh event, then replaces them with the server's
 * CtpTradeSettings for the panel type and menu given to setType. setPart must come before any
 * method that uses the part, since initControls, the price lookups and onSecurityChange all
 * dereference it. Besides storing settings, getDefPrice turns the price gear, float and unit into
 * a default order price rounded to the instrument's tick.
 */
package cms.tmx.futures.models;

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
import cms.tmx.futures.views.FutureTradePart;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.web.service.IUserSettingsService;

import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Font;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class UserPreCtrlFuture {

	@Inject
	protected MEventService es;

	@Inject
	private IUserSettingsService usMng;

	private String funcPanelType;
	private String menuId;

	private FutureTradePart part;

	// 默认数量个数
	private static final int DEF_NUM = 4;

	private static int scale = 3;

	// 下单后清空停靠数据
	private boolean clearAfterOrder = true;

	// 下单前停靠
	private boolean popBeforeOrder = true;

	// 撤单前停靠
	private boolean popBeforeCancel = true;

	// 选中全部价格小数点
	private boolean priceChooseAll;

	// 价格按钮
	private String priceGear = "-1";

	// 价格浮动
	private double priceFloat = 0;

	// 价格浮动单位(金额/参考价百分比)1元 2%
	private String priceUnit = "1";

	// 上下箭头键的精度
	private DoubleProperty upDownPriceFloat = new SimpleDoubleProperty(0);

	// 左右箭头键的精度
	private DoubleProperty leftRightPriceFloat = new SimpleDoubleProperty(0);

	// 默认购买数量
	private long defQuantity;

	/**
	 * The array length is DEF_NUM, but initControls and getUserSetting index positions 0 to 3 and
	 * loop to a literal 4, so the size has to stay 4. The elements are created in initSet.
	 */
	private IntegerProperty[] commonQuantity = new SimpleIntegerProperty[DEF_NUM];

	// 快捷键显示风格
	private String keyStyle = "";

	private String close;

	private static final Logger logger = LogManager.getLogger(UserPreCtrlFuture.class);

	// 设置刷新事件处理，订阅与取消订阅使用同一实例
	private MEventHandler settingsHandler = event -> reload();

	// 初始化
	@PostConstruct
	public void init() {

		// Subscribed before initSet, so a refresh arriving right after this line calls reload;
		// with no type set, reload then only calls initControls.
		es.subscribe(MxDict.SETTINGS_REFRESH, settingsHandler);

		initSet();

	}

	@PreDestroy
	private void close() {

		es.unSubscribe(MxDict.SETTINGS_REFRESH, settingsHandler);

	}

	// 重新加载用户Ctp交易设置
	private void reload() {
		// Runs as the event handler, so a failed settings load is logged rather than thrown.
		try {

			// Without a panel type and menu no settings can be fetched, so the current values are
			// pushed to the controls as they are.
			if (funcPanelType == null || menuId == null) {
				initControls();
				return;
			}

			BaseSettings settings = usMng.getSettingsDetail(funcPanelType, menuId);

			// Settings of any other type are ignored, and the controls are then left untouched.
			if (settings instanceof CtpTradeSettings) {

				getUserSetting(CtpTradeSettings.class.cast(settings));

				initControls();
			}

		} catch (MException e) {
			logger.error("加载用户设置数据失败", e);
		}

	}

	// 选择设置
	public void doSet() throws MException {
		// The catch only rethrows; the finally block is what matters, calling initControls on
		// success, on failure and on the early return below.
		try {

			if (funcPanelType == null || menuId == null) {
				return;
			}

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

	// 交易控件初始化设置
	public void initControls() {

		// 价格Spinner
		setPriceSpinner();

		// 价格箭头键调整
		SpinnerUtils.addDoubleArrowKeyHandler(part.getPriceSpn(), upDownPriceFloatProperty(), leftRightPriceFloatProperty());

		// The quantity labels and their tooltips are UI nodes, so they are changed on the JavaFX
		// thread. Tooltips show the four values as they are when this task runs.
		Platform.runLater(() -> {

			// 初始化快捷数量控件
			TradeBindings.bindBigNumToInt(part.getLbCountOne().textProperty(), getCommonQuantity()[0]);
			TradeBindings.bindBigNumToInt(part.getLbCountTwo().textProperty(), getCommonQuantity()[1]);
			TradeBindings.bindBigNumToInt(part.getLbCountThree().textProperty(), getCommonQuantity()[2]);
			TradeBindings.bindBigNumToInt(part.getLbCountFour().textProperty(), getCommonQuantity()[3]);

			// 快速输入 自定义常用的购买数量
			part.getLbCountOne().setOnMouseClicked(event -> part.setCount(getCommonQuantity()[0].longValue()));
			part.getLbCountTwo().setOnMouseClicked(event -> part.setCount(getCommonQuantity()[1].longValue()));
			part.getLbCountThree().setOnMouseClicked(event -> part.setCount(getCommonQuantity()[2].longValue()));
			part.getLbCountFour().setOnMouseClicked(event -> part.setCount(getCommonQuantity()[3].longValue()));

			// 显示常用快捷输入数量选项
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
		// 控制快捷键显示风格
		if ("1".equals(getKeyStyle())) {
			part.getPane2sty().setVisible(true);
			part.getPane4sty().setVisible(false);
		} else {
			part.getPane2sty().setVisible(false);
			part.getPane4sty().setVisible(true);
		}
	}

	// 指定价文字框只能输入2位、全部小数位(包括小数点)和validate属性数据
	public void selectTwoOrAllPriceDecimal() {
		TextFieldUtils.selectTwoOrAllPriceDecimal(isPriceChooseAll(), part.getPriceSpn().getEditor());
	}

	// 证券代码改变时的事件
	public void onSecurityChange() {

		// 快捷数量设置
		setUserPreCount();

		// 更新价格精度
		setPriceSpinner();

	}

	// 价格Spinner
	private void setPriceSpinner() {
		RefItem refItem = part.getValidRef();
		// 更新价格的精度
		if (refItem != null && getUpDownPriceFloat() < refItem.getPriceUnit()) {
			setUpDownPriceFloat(refItem.getPriceUnit());
		}
		if (refItem != null && getLeftRightPriceFloat() < refItem.getPriceUnit()) {
			setLeftRightPriceFloat(refItem.getPriceUnit());
		}
	}

	// 快捷数量设置
	private void setUserPreCount() {

		// With no valid reference item the count drops to 0 instead of the default quantity.
		if (part.getValidRef() == null) {
			part.setCount(0L);
			return;
		}

		part.setCount(getDefQuantity());
	}

	/**
	 * 根据价格档位、价格和价格单位计算价格
	 * 
	 * @return 价格
	 */
	public double getDefPrice() {

		double value = 0;

		int gear = 0;

		double adjust = 0;

		// A missing gear counts as -1, which getPrice sends to getFitablePrice and so to the first
		// sell level.
		if (getPriceGear() == null) {
			gear = -1;
		} else {
			gear = Integer.parseInt(getPriceGear());
		}

		// 根据档位获取参考价
		double price = getPrice(gear);
		// A reference price of zero or less makes the whole result 0.
		if (price <= 0) {
			return value; // 没有参考价跳过
		}

		if (getPriceFloat() == null) {
			adjust = 0;
		} else {
			adjust = getPriceFloat();
		}

		// 参考的最小报价
		double priceTick = ((CtpRefItem) part.getValidRef()).getPriceTick();

		// 价格单位,1-元、2-百分比%
		if (getPriceUnit().equals("2")) {

			// With unit "2" the float is a percentage of the reference price: a price of 100 and a
			// float of 0.5 give an adjustment of 0.5.
			adjust = price * (adjust / 100);
		}

		BigDecimal b1 = new BigDecimal(Double.toString(adjust));

		BigDecimal b2 = new BigDecimal(Double.toString(priceTick));

		BigDecimal b4 = new BigDecimal(Double.toString(priceTick / 2));

		// BigDecimal built from the decimal strings keeps the remainder exact where double
		// arithmetic would not. The remainder takes the sign of the adjustment.
		BigDecimal b3 = b1.divideAndRemainder(b2)[1];

		// Rounds the adjustment to a whole number of ticks. With tick 0.2: 0.35 leaves 0.15, which
		// is more than 0.1, so the result is 0.4; 0.5 leaves exactly 0.1, so it rounds down to
		// 0.4. A negative adjustment such as -0.35 leaves -0.15 and becomes -0.2, toward zero.
		adjust = b3.doubleValue() - b4.doubleValue() > 0 ? (adjust - b3.doubleValue() + priceTick) : (adjust - b3.doubleValue());

		value = price + adjust;

		// The sum is cut to the instrument's number of decimals through String.format and parsed
		// back, so 100.4000000001 at scale 1 becomes 100.4.
		return Double.valueOf(String.format("%1$." + part.getValidRef().getScale() + "f", value));

	}

	/**
	 * 根据档位获取相应的价格
	 * 
	 * @return
	 */
	public double getPrice(int gear) {
		// 获取参考项目行情
		switch (gear) {
		// Gears -100, 0 and 100 are fixed codes for the down limit, the latest price and the up
		// limit. Any other value is a depth level: positive means buy side, negative means sell
		// side.
		case -100:
			// 跌停价
			return part.getMarketItem().getDownLimitPrice();
		case 0:
			// 最新价
			return part.getMarketItem().getNowPrice();
		case 100:
			// 涨停价
			return part.getMarketItem().getUpLimitPrice();
		default:
			// 买卖档位价
			if (part != null) {
				return getFitablePrice(gear);
			}
		}

		return 0;
	}

	/**
	 * 搜索有效的档位价格
	 * 
	 * @param raw
	 * @return
	 */
	private double getFitablePrice(int raw) {
		double price = 0;

		// Gear n starts at buy level n-1 and steps toward the top of the book until a positive
		// price turns up; gear 3 tries buy levels 2, 1 and 0.
		if (raw > 0) {
			while (price <= 0 && raw > 0 && raw <= 10) {
				price = part.getMarketItem().getBuyPrice(raw - 1);
				raw--;
			}
		}

		// Negative gears walk the sell side the same way: gear -2 tries sell levels 1 and 0. Gears
		// beyond ±10 skip both loops and go straight to the fallback.
		if (raw < 0) {

			raw = Math.abs(raw);

			while (price <= 0 && raw > 0 && raw <= 10) {
				price = part.getMarketItem().getSellPrice(raw - 1);
				raw--;
			}

		}
		// 前面的档位价格都无效，取最新价，最新价为0时取收盘价
		if (price <= 0) {
			// When no level had a positive price, the latest price is used, or the close price if
			// the latest is 0.
			price = (part.getMarketItem().getNowPrice() == 0 ? part.getMarketItem().getClosePrice() : part.getMarketItem().getNowPrice());

		}
		return price;
	}

	// 初始化设置
	private void initSet() {

		// 下单后清空停靠数据
		setClearAfterOrder(true);

		// 下单前停靠
		setPopBeforeOrder(true);

		// 撤单前停靠
		setPopBeforeCancel(true);

		// 选中全部价格小数点
		setPriceChooseAll(true);

		// 上下箭头键的精度
		setUpDownPriceFloat(2);

		// 左右箭头键的精度
		setLeftRightPriceFloat(1);

		// 价格按钮
		setPriceGear(Integer.toString(1));

		// 价格浮动
		setPriceFloat(0d);

		// 价格浮动单位
		setPriceUnit("2");

		// 默认购买数量
		setDefQuantity(0l);

		// 快捷键显示风格
		setKeyStyle("2");

		setClose("2");

		// Elements are created only here; getUserSetting and initControls set and bind these same
		// objects, so init must run before either.
		for (int i = 0; i < 4; i++) {
			commonQuantity[i] = new SimpleIntegerProperty();
		}

		// Default shortcut quantities are 10, 5, 2 and 1.
		commonQuantity[0].set(10);
		commonQuantity[1].set(5);
		commonQuantity[2].set(2);
		commonQuantity[3].set(1);
	}

	// 获取用户设置
	private void getUserSetting(CtpTradeSettings settings) {

		// 下单后清空停靠数据
		setClearAfterOrder(settings.getClearAfterOrder().equals("1"));

		// 下单前停靠
		setPopBeforeOrder(settings.getPopBeforeOrder().equals("1"));

		// 撤单前停靠
		setPopBeforeCancel(settings.getPopBeforeCancel().equals("1"));

		// 选中全部价格小数点,1选中 2不选
		setPriceChooseAll(settings.getPriceChoose() == 1);

		// 价格按钮
		setPriceGear(settings.getPriceGear());

		// 价格浮动
		setPriceFloat(settings.getPriceFloat());

		// 价格浮动单位
		setPriceUnit(settings.getPriceUnit());

		// 默认购买数量
		setDefQuantity(settings.getQuantity());

		// 快捷键显示风格
		setKeyStyle(settings.getKeyStyle());

		setClose(settings.getClosePositionPriority());

		// The quantities are bound to label text, so they are set on the JavaFX thread. The
		// settings list must hold at least four entries.
		Platform.runLater(() -> {
			for (int i = 0; i < 4; i++) {
				commonQuantity[i].set(settings.getCommonQuantity().get(i));
			}
		});

	}

	/**
	 * Must be called before doSet or reload can fetch anything; until then both only refresh the
	 * controls.
	 */
	public void setType(String funcPanelType, String menuId) {
		this.funcPanelType = funcPanelType;
		this.menuId = menuId;
	}

	public void setPart(FutureTradePart part) {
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

	public boolean isPriceChooseAll() {
		return priceChooseAll;
	}

	public void setPriceChooseAll(boolean priceChooseAll) {
		this.priceChooseAll = priceChooseAll;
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
