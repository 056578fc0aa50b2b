/*
 * Holds one futures trading panel's order preferences and applies them to a
 * FuturesTradeMarketPart. The preferences are confirmation flags, the base price gear, the price
 * adjustment, the default quantity and four common quantities. Defaults are filled in at
 * construction, then replaced from the user settings service when doSet runs or a SETTINGS_REFRESH
 * event arrives, and initControls pushes them into the part's spinner and quantity labels.
 * getDefPrice picks a base price from the part's market item by gear, shifts it by the adjustment
 * rounded to whole price ticks, and rounds it to the contract's scale. setType and setPart must be
 * called first; until then settings are not loaded and controls are not touched.
 */
package cms.tmx.futures.instructions.models;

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
import cms.tmx.futures.instructions.viewers.FuturesTradeMarketPart;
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

/**
 * Built by the E4 injector, so es and usMng are filled before init runs.
 */
@Creatable
public class UserPreCtrlFuturesMarket {
	@Inject
	protected MEventService es;
	@Inject
	private IUserSettingsService usMng;
	private String funcPanelType;
	private String menuId;
	private FuturesTradeMarketPart part;

	// 常用数量个数
	private static final int DEF_NUM = 4;
	private static int scale = 3;
	private boolean clearAfterOrder = true;
	private boolean popBeforeOrder = true;
	private boolean popBeforeCancel = true;
	private int priceChoose;
	/**
	 * Parsed as an int by getDefPrice: -100 is the down limit, 0 the latest price, 100 the up
	 * limit, a positive n the n-th buy level and a negative n the n-th sell level.
	 */
	private String priceGear = "-1"; // 选择哪个档次的价格作为基准价格
	/**
	 * Amount added to the base price; it is read as a percentage when priceUnit is "2".
	 */
	private double priceFloat = 0;
	private String priceUnit = "1";
	/**
	 * Step sizes handed to the price spinner's arrow-key handler; setPriceSpinner raises them to
	 * at least the contract's price unit.
	 */
	private DoubleProperty upDownPriceFloat = new SimpleDoubleProperty(0);
	private DoubleProperty leftRightPriceFloat = new SimpleDoubleProperty(0);
	private long defQuantity; // 默认下单数量
	// 常用数量
	private IntegerProperty[] commonQuantity = new SimpleIntegerProperty[DEF_NUM];
	private String keyStyle ="";
	private String close ;
	private final static Logger logger = LogManager.getLogger(UserPreCtrlFuturesMarket.class);
	/**
	 * Kept in a field so close can unsubscribe the same handler instance that init subscribed.
	 */
	private MEventHandler settingsHandler = event -> reload();

	/**
	 * initSet creates the commonQuantity properties that getUserSetting and initControls later
	 * write to and bind.
	 */
	@PostConstruct
	public void init() {
		es.subscribe(MxDict.SETTINGS_REFRESH, settingsHandler);
		initSet();
	}

	@PreDestroy
	private void close() {
		es.unSubscribe(MxDict.SETTINGS_REFRESH, settingsHandler);
	}

	/**
	 * Event-driven twin of doSet: a load failure is only logged, and controls are refreshed only
	 * when the service returns CtpTradeSettings.
	 */
	private void reload() {
		// 获取用户设置
		if (funcPanelType == null || menuId == null) {
			initControls();
			return;
		}
		try {
			BaseSettings settings = usMng.getSettingsDetail(funcPanelType,menuId);
			if (settings instanceof CtpTradeSettings) {
				getUserSetting(CtpTradeSettings.class.cast(settings));
				initControls();
			}
		} catch (MException e) {
			logger.error("加载用户设置数据失败", e);
		}
	}

	/**
	 * The finally block refreshes controls from whatever values are present, even when the service
	 * throws and the exception is passed on.
	 */
	public void doSet() throws MException {
		// 获取用户设置
		if (funcPanelType == null || menuId == null) {
			initControls();
			return;
		}
		try {
			BaseSettings settings = usMng.getSettingsDetail(funcPanelType,menuId);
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
	 * Runs the label work through Platform.runLater, so it is queued after the commonQuantity
	 * update posted by getUserSetting, and the tooltips show the new values.
	 */
	public void initControls() {
		setPriceSpinner();
		if (part == null) {
			return;
		}
		// 注册价格控件快捷键
		SpinnerUtils.addDoubleArrowKeyHandler(part.getPriceSpn(), upDownPriceFloatProperty(),
				leftRightPriceFloatProperty());

		Platform.runLater(() -> {
			TradeBindings.bindBigNumToInt(part.getLbCountOne().textProperty(), commonQuantity[0]);
			TradeBindings.bindBigNumToInt(part.getLbCountTwo().textProperty(), commonQuantity[1]);
			TradeBindings.bindBigNumToInt(part.getLbCountThree().textProperty(), commonQuantity[2]);
			TradeBindings.bindBigNumToInt(part.getLbCountFour().textProperty(), commonQuantity[3]);
			part.getLbCountOne().setOnMouseClicked(e -> part.setCount(commonQuantity[0].longValue()));
			part.getLbCountTwo().setOnMouseClicked(e -> part.setCount(commonQuantity[1].longValue()));
			part.getLbCountThree().setOnMouseClicked(e -> part.setCount(commonQuantity[2].longValue()));
			part.getLbCountFour().setOnMouseClicked(e -> part.setCount(commonQuantity[3].longValue()));

			// 设置字体
			Font font = new Font("Arial", 14.0);
			// Each tooltip copies the quantity at this moment; unlike the label text, it does not
			// follow later changes.
			Tooltip countTip1 = new Tooltip(Integer.toString(commonQuantity[0].getValue()));
			countTip1.setFont(font);
			part.getLbCountOne().setTooltip(countTip1);
			Tooltip countTip2 = new Tooltip(Integer.toString(commonQuantity[1].getValue()));
			countTip2.setFont(font);
			part.getLbCountTwo().setTooltip(countTip2);
			Tooltip countTip3 = new Tooltip(Integer.toString(commonQuantity[2].getValue()));
			countTip3.setFont(font);
			part.getLbCountThree().setTooltip(countTip3);
			Tooltip countTip4 = new Tooltip(Integer.toString(commonQuantity[3].getValue()));
			countTip4.setFont(font);
			part.getLbCountFour().setTooltip(countTip4);
		});
	}

	/**
	 * Needs part to be set; priceChoose decides how much of the price editor text is selected.
	 */
	public void selectTwoOrAllPriceDecimal() {
		TextFieldUtils.selectTwoOrNoPriceDecimal(getPriceChoose(), part.getPriceSpn().getEditor());
	}

	/**
	 * Called when the contract changes, so the quantity and the spinner steps follow the new
	 * reference item.
	 */
	public void onSecurityChange() {
		// 更新界面缺省的数量和价格幅度
		setUserPreCount(); // 更新数量
		setPriceSpinner(); // 更新spinner价格幅度
	}

	/**
	 * Only raises steps and never lowers them: with defaults 2 and 1 and a price unit of 5, both
	 * become 5; with a unit of 0.2 they stay 2 and 1.
	 */
	private void setPriceSpinner() {
		if (part == null) {
			return;
		}
		RefItem refItem = part.getValidRef();

		// 更新spinner价格幅度
		if (refItem != null && getUpDownPriceFloat() < refItem.getPriceUnit()) {
			setUpDownPriceFloat(refItem.getPriceUnit());
		}
		if (refItem != null && getLeftRightPriceFloat() < refItem.getPriceUnit()) {
			setLeftRightPriceFloat(refItem.getPriceUnit());
		}
	}

	/**
	 * Needs a non-null part; there is no null check here as there is in setPriceSpinner.
	 */
	private void setUserPreCount() {
		// 没有参考点，则设置默认数量为0
		if (part.getValidRef() == null) {
			part.setCount(0L);
			return;
		}
		part.setCount(getDefQuantity());
	}

	// 根据用户设置计算得来的默认价格
	public double getDefPrice() {
		double value = 0;
		int gear = 0;
		double adjust = 0;
		// 买入价或卖出价偏移系数
		if (getPriceGear() == null) {
			gear = -1;
		} else {
			gear = Integer.parseInt(getPriceGear());
		}
		// A zero or negative price means nothing usable was found, and the method returns 0.
		double price = getPrice(gear);

		// 计算交易价
		if (price <= 0) {
			return value;
		}
		// 价格调整
		if (getPriceFloat() == null) {
			adjust = 0;
		} else {
			adjust = getPriceFloat();
		}
		// Assumes the valid reference item is a CtpRefItem.
		double priceTick = ((CtpRefItem) part.getValidRef()).getPriceTick();
		// Example: price 3500, float 1 and unit "2" give adjust 35.
		if (getPriceUnit().equals("2")) {
			// 按百分比
			adjust = price * (adjust / 100);
		}
		// BigDecimal is built from Double.toString so the remainder is taken on the decimal text,
		// such as 0.2, and not on the binary value.
		BigDecimal adjustDec = new BigDecimal(Double.toString(adjust));
		BigDecimal tickDec = new BigDecimal(Double.toString(priceTick));
		BigDecimal halfTickDec = new BigDecimal(Double.toString(priceTick / 2));
		BigDecimal remDec = new BigDecimal(0);
		// With a zero tick the remainder and half tick are both 0, so adjust is left unchanged.
		if (priceTick != 0) {
			remDec = adjustDec.divideAndRemainder(tickDec)[1];
		}
		// 调整价格为跳价的整数倍,如果不足半跳则丢弃
		adjust = (remDec.doubleValue() - halfTickDec.doubleValue()) > 0 ? adjust - remDec.doubleValue() + priceTick
				: adjust - remDec.doubleValue();
		value = price + adjust;
		// Rounds to the contract's scale by formatting and parsing again; 3534 at scale 1 gives
		// 3534.0.
		return Double
				.valueOf(String.format(new StringBuilder("%1$.").append(part.getValidRef().getScale()).append("f").toString(),value));
	}

	// 根据方向和偏移类型计算指定value
	public double getPrice(int gear) {
		// Gears other than -100, 0 and 100 go to getFitablePrice; if part is null they yield 0.
		switch (gear) {
		case -100: // 跌停板
			return part.getMarketItem().getDownLimitPrice();
		case 0: // 最新价格
			return part.getMarketItem().getNowPrice();
		case 100: // 涨停板
			return part.getMarketItem().getUpLimitPrice();
		default: // 买入委托或卖出委托
			if (part != null) { 
				return getFitablePrice(gear);
			}
		}
		return 0;
	}

	// 如果买入委托为空则递减比较直至委托价格1
	private double getFitablePrice(int raw) {
		// Example: gear 3 with buy levels 0, 1 and 2 holding 5000, 0 and 0 tries indexes 2, then
		// 1, then 0, and returns 5000. A gear beyond 10 reads no level at all.
		double price = 0;
		if (raw > 0) {
			while (price <= 0 && raw > 0 && raw <= 10) {
				price = part.getMarketItem().getBuyPrice(raw - 1);
				raw--;
			}
		}
		if (raw < 0) {
			raw = Math.abs(raw);
			while (price <= 0 && raw > 0 && raw <= 10) {
				price = part.getMarketItem().getSellPrice(raw - 1);
				raw--;
			}
		}
		if (price <= 0) {
			// Last fallback: the latest price, or the close price when the latest is exactly 0.
			price = part.getMarketItem().getNowPrice() == 0 ? part.getMarketItem().getClosePrice() : part.getMarketItem().getNowPrice();
		}
		return price;
	}

	/**
	 * Defaults: gear 1 (best buy level), a 0 percent adjustment and common quantities 10, 5, 2 and
	 * 1.
	 */
	private void initSet() {
		setClearAfterOrder(true);
		setPopBeforeOrder(true);
		setPopBeforeCancel(true);
		setPriceChooseAll(1);
		setUpDownPriceFloat(2);
		setLeftRightPriceFloat(1);
		setPriceGear(Integer.toString(1));
		setPriceFloat(0d);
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

	private void getUserSetting(CtpTradeSettings settings) {
		// Only the string "1" turns a flag on; any other value turns it off.
		setClearAfterOrder(settings.getClearAfterOrder().equals("1") ? true : false);
		setPopBeforeOrder(settings.getPopBeforeOrder().equals("1") ? true : false);
		setPopBeforeCancel(settings.getPopBeforeCancel().equals("1") ? true : false);
		setPriceChooseAll(settings.getPriceChoose());
		setPriceGear(settings.getPriceGear());
		setPriceFloat(settings.getPriceFloat());
		setPriceUnit(settings.getPriceUnit());
		setDefQuantity(settings.getQuantity());
		setKeyStyle(settings.getKeyStyle());
		setClose(settings.getClosePositionPriority());

		// The quantities are set on the FX thread because label text is bound to them. The
		// settings list must hold at least four entries.
		Platform.runLater(() -> {
			for (int i = 0; i < DEF_NUM; i++) {
				commonQuantity[i].set(settings.getCommonQuantity().get(i));
			}
		});
	}
	
	/**
	 * Both values are needed; while either is null, reload and doSet skip the service.
	 */
	public void setType(String funcPanelType, String menuId) {
		this.funcPanelType = funcPanelType;
		this.menuId = menuId;
	}

	public void setPart(FuturesTradeMarketPart part) {
		this.part = part;
	}

	public final DoubleProperty upDownPriceFloatProperty() {
		return upDownPriceFloat;
	}

	public final double getUpDownPriceFloat() {
		return upDownPriceFloatProperty().get();
	}

	public final void setUpDownPriceFloat(double upDownPriceFloat) {
		upDownPriceFloatProperty().set(upDownPriceFloat);
	}

	public final DoubleProperty leftRightPriceFloatProperty() {
		return leftRightPriceFloat;
	}

	public final double getLeftRightPriceFloat() {
		return leftRightPriceFloatProperty().get();
	}

	public final void setLeftRightPriceFloat(double leftRightPriceFloat) {
		leftRightPriceFloatProperty().set(leftRightPriceFloat);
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

	/**
	 * Bindings made earlier by initControls still point at the properties in the old array.
	 */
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

	/**
	 * Holds the closePositionPriority setting, which is "2" by default.
	 */
	public String getClose() {
		return close;
	}

	public void setClose(String close) {
		this.close = close;
	}

}
