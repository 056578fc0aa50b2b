/*
 * Holds the order-entry preferences for a NEEQ purchase panel. initSet sets defaults at
 * construction, and the user's stored CcsTradeSettings overwrite them when doSet runs or a
 * SETTINGS_REFRESH event arrives. initControls then applies them to the panel's price and quantity
 * spinners and its slicing option. Settings are fetched only once setType has supplied both the
 * panel type and the menu id, and controls are touched only once setPart has supplied the panel;
 * until then the defaults stand. Most fields are plain values read by the panel, while the
 * arrow-step values and the four-entry preset arrays are JavaFX properties.
 */
package cms.tmx.neeq.model.distribution.business;

import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.entity.web.settings.CcsTradeSettings;
import cms.tmx.neeq.view.distribution.business.NeeqApplicationPurchaseBasePart;
import cms.tmx.web.service.IUserSettingsService;

import com.google.gson.JsonArray;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class UserPreCtrlPurchase {

	// 事件服务
	@Inject
	protected MEventService es;
	
	@Inject
	private IUserSettingsService usMng;
	
	private String funcPanelType;
	private String menuId;
	private NeeqApplicationPurchaseBasePart part;
	/**
	 * This is the length of each preset array. getUserSetting copies exactly this many entries
	 * from each settings list, so those lists need at least four entries.
	 */
	private static final int DEF_NUM = 4;

	
	private boolean clearAfterOrder = true;  //委托后自动清除委托信息
	private boolean popBeforeOrder = true;  //委托前弹出确认框
	private boolean popBeforeCancel = true;  //撤单前弹出确认框
	/**
	 * initSet does not touch this flag, so it stays false until stored settings are loaded.
	 */
	private boolean unfinishedAfterOrder=false;

	private int priceChoose;   //价格选择
	
	/**
	 * initSet overwrites these initial values during init; for example, buyPriceUnit ends up "2",
	 * not "1".
	 */
	private String buyPriceGear = "-1"; // 档位
	private Double buyPriceFloat = 0d; // 浮动价位
	private String buyPriceUnit = "1"; // 浮动单位
	/**
	 * These stay null until initSet runs, which sets gear "1", float 0 and unit "2".
	 */
	private String sellPriceGear;
	private Double sellPriceFloat;
	private String sellPriceUnit;
	/**
	 * These are the step sizes handed to SpinnerUtils in initControls for the arrow keys on the
	 * price and quantity spinners. The money pair is stored but not wired there.
	 */
	private DoubleProperty upDownPriceFloat = new SimpleDoubleProperty(0);
	private DoubleProperty leftRightPriceFloat = new SimpleDoubleProperty(0);

	private Long buyQuantity; // 买入数量
	private Long sellQuantity;
	private LongProperty upDownQuantityFloat = new SimpleLongProperty(0);
	private LongProperty leftRightQuantityFloat = new SimpleLongProperty(0);

	private boolean autoSlice;
	private Long sliceCountMax; // 切单次数
	private Double buyMoney; // 买入金额
	private Double sellMoney;
	private DoubleProperty upDownMoneyFloat = new SimpleDoubleProperty(0);
	private DoubleProperty leftRightMoneyFloat = new SimpleDoubleProperty(0);
	
	/**
	 * The slots start null. initSet fills each one with a new property, and later loads set values
	 * on those same objects rather than replacing them.
	 */
	private IntegerProperty[] commonQuantity = new SimpleIntegerProperty[DEF_NUM];
	private DoubleProperty[] commonAmount = new SimpleDoubleProperty[DEF_NUM];
	private DoubleProperty[] totalAssetRate = new SimpleDoubleProperty[DEF_NUM];
	private DoubleProperty[] canbuyRate = new SimpleDoubleProperty[DEF_NUM];
	private DoubleProperty[] cansellRate = new SimpleDoubleProperty[DEF_NUM];
	private String unit; // 单位
	
	/**
	 * The map is built only for menu id "200058" when the stored settings carry default accounts,
	 * and it maps each account id to its market. market and secAccnt keep the last pair read.
	 */
	private Map<String, String> secAccntMap;
	private String market;
	private String secAccnt;
	
	public boolean isClearAfterOrder() {
		return clearAfterOrder;
	}

	public void setClearAfterOrder(boolean clearAfterOrder) {
		this.clearAfterOrder = clearAfterOrder;
	}
	private static final Logger logger = LogManager.getLogger(UserPreCtrlPurchase.class);
	
	/**
	 * Subscribing before initSet works because reload returns early while no part is set.
	 */
	@PostConstruct
	public void init() {
		es.subscribe(MxDict.SETTINGS_REFRESH, reload);
		initSet();
	}
	
	@PreDestroy
	private void close() {
		// Removes the same handler instance that init subscribed.
		es.unSubscribe(MxDict.SETTINGS_REFRESH, reload);
	}
	
	/**
	 * This field is initialized during construction, so it already exists when init subscribes it,
	 * even though it appears later in the class.
	 */
	private MEventHandler reload = mEvent -> {
		if (getPart() == null) {
			return;
		}

		// Without a panel type and menu id there is nothing to fetch, so the current values are
		// simply reapplied to the controls.
		if (funcPanelType == null || menuId == null) {
			initControls();
			return;
		}

		try {
			BaseSettings rs = usMng.getSettingsDetail(funcPanelType, menuId);
			// Any other settings type is ignored, and the controls are left as they were.
			if (rs instanceof CcsTradeSettings) {
				getUserSetting((CcsTradeSettings) rs);
				initControls();
			}
		} catch (MException e2) {
			// On failure the previous values stay in place; only a message is logged, without the
			// exception.
			logger.error("加载用户设置数据失败");
		}
	};

	
	/**
	 * Performs the same load as reload but can be called directly. It does not check for a panel
	 * (initControls does that), passes a settings failure on to the caller, and through finally
	 * reapplies the controls whether or not the load worked.
	 */
	public void doSet() throws MException {
		if (funcPanelType == null || menuId == null) {
			initControls();
			return;
		}

		try {
			BaseSettings rs = usMng.getSettingsDetail(funcPanelType, menuId);
			if (rs instanceof CcsTradeSettings) {
				getUserSetting((CcsTradeSettings) rs);
			}
		} catch (MException e2) {
			throw e2;
		} finally {
			initControls();
		}
	}
	
	/**
	 * Returns without effect until setPart is called, and needs the part's price and quantity
	 * spinners to exist.
	 */
	public void initControls() {

		if (part == null) {
			return;
		}
		// Resets both price steps to 0.01, so a stored price step such as 0.05 is replaced
		// whenever the controls are applied.
		setPriceSpinner();
		SpinnerUtils.addDoubleArrowKeyHandler(getPart().getPriceSpn(), upDownPriceFloatProperty(),
				leftRightPriceFloatProperty());
		SpinnerUtils.addIntArrowKeyHandler(getPart().getQuantitySpn(), upDownQuantityFloatProperty(),
				leftRightQuantityFloatProperty());
		Platform.runLater(() -> {
		});

		// Passes the slicing flag and its maximum count to the panel.
		getPart().setAutoSlice(isAutoSlice(), getSliceCountMax());
	}
	
	public void selectTwoOrAllPriceDecimal() {
		// Requires setPart first, since the part is used here without a null check.
		TextFieldUtils.selectTwoOrNoPriceDecimal(priceChoose, part.getPriceSpn().getEditor());
	}

	/**
	 * When the count strategy changes, the count is cleared if the panel has no valid reference,
	 * and then the price steps are reset.
	 */
	public void onCountStgChange(boolean buy) {
		setUserPreCount(buy);
		setPriceSpinner();
	}
	
	private void setPriceSpinner() {

		if (part == null) {
			return;
		}
		setUpDownPriceFloat(0.01);
		setLeftRightPriceFloat(0.01);
	}
	
	private void setUserPreCount(boolean buy) {
		
		// With no valid reference the count becomes 0; otherwise the count is left as it is.
		// Requires setPart first.
		if (getPart().getValidRef() == null) {
			getPart().setCount(0L);
			return;
		}
		
	}
	
	public double getDefPrice(boolean buy) {
		return 0;
	}
	
	public double getPrice(int gear) {
		return 0;
	}

	/**
	 * Defaults are applied once from init. The preset rates are 100 divided by 1 to 4 (100, 50,
	 * 33.33, 25), and the common quantities and amounts run 100000, 50000, 20000, 10000.
	 */
	private void initSet() {
		
		setClearAfterOrder(true);
		setPopBeforeOrder(true);
		setPopBeforeCancel(true);
		
		setPriceChoose(1);
		setUpDownPriceFloat(0.01D);
		setLeftRightPriceFloat(0.05D);
		setUpDownQuantityFloat(1000L);
		setLeftRightQuantityFloat(5000L);
		setUpDownMoneyFloat(10000D);
		setLeftRightMoneyFloat(50000D);

		setBuyPriceGear(Integer.toString(-1));
		setBuyPriceFloat(0d);
		setBuyPriceUnit("2");
		
		
		setSellPriceGear(Integer.toString(1));
		setSellPriceFloat(0d);
		setSellPriceUnit("2");

		setBuyQuantity(0L);
		setSellQuantity(0L);
		setAutoSlice(false);
		setSliceCountMax(1000000L);

		setBuyMoney(0d);
		setSellMoney(0d);
		setUnit("1");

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
		commonAmount[0].set(100000D);
		commonAmount[1].set(50000D);
		commonAmount[2].set(20000D);
		commonAmount[3].set(10000D);
		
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
	}

	private void getUserSetting(CcsTradeSettings rs) {
		
		// Each flag is on for "1" and off for anything else. The stored strings must be non-null,
		// since equals is called on them.
		setClearAfterOrder(rs.getClearAfterOrder().equals("1"));
		setPopBeforeOrder(rs.getPopBeforeOrder().equals("1"));
		setPopBeforeCancel(rs.getPopBeforeCancel().equals("1"));
		
		setUnfinishedAfterOrder(rs.getUnfinishedAfterOrder().equals("1"));
		setPriceChoose(rs.getPriceChoose());
		setUpDownPriceFloat(rs.getUpDownPriceFloat());
		setLeftRightPriceFloat(rs.getLeftRightPriceFloat());
		setUpDownQuantityFloat(rs.getUpDownQuantityFloat());
		setLeftRightQuantityFloat(rs.getLeftRightQuantityFloat());
		setUpDownMoneyFloat(rs.getUpDownMoneyFloat());
		setLeftRightMoneyFloat(rs.getLeftRightMoneyFloat());

		setBuyPriceGear(rs.getBuyPriceGear());
		setBuyPriceFloat(rs.getBuyPriceFloat());
		setBuyPriceUnit(rs.getBuyPriceUnit());
		
		setSellPriceGear(rs.getSellPriceGear());
		setSellPriceFloat(rs.getSellPriceFloat());
		setSellPriceUnit(rs.getSellPriceUnit());

		setBuyQuantity(rs.getBuyQuantity());
		setSellQuantity(rs.getSellQuantity());
		setAutoSlice(rs.getAutoSlice().equals("1"));
		setSliceCountMax(rs.getSliceCountMax());

		setBuyMoney(rs.getBuyMoney());
		setSellMoney(rs.getSellMoney());
		
		JsonArray json = rs.getDefaultAccounts();
		// Each load for this menu replaces the map with a new one; if defaultAccounts is missing,
		// the previous map stays.
		if ("200058".equals(menuId) && json != null) {
			secAccntMap = new HashMap<>();
			for (int i = 0; i < json.size(); i++) {
				// Expects an array of objects, each with a subNodes array whose entries carry id
				// and market. A repeated id keeps the market read last.
				JsonArray nodes = json.get(i).getAsJsonObject().get("subNodes").getAsJsonArray();
				for (int j = 0; j < nodes.size(); j++) {
					secAccnt = nodes.get(j).getAsJsonObject().get("id").getAsString();
					market = nodes.get(j).getAsJsonObject().get("market").getAsString();
					secAccntMap.put(secAccnt, market);
				}
			}
		}
		
		// The presets are written on the JavaFX application thread, so they change after the other
		// fields and after this method returns. rs is read there, so its lists must hold DEF_NUM
		// entries by then.
		Platform.runLater(() -> {
			for (int i = 0; i < DEF_NUM; i++) {
				commonQuantity[i].set(rs.getCommonQuantity().get(i));
				commonAmount[i].set(rs.getCommonAmount().get(i));
				totalAssetRate[i].set(rs.getTotalAssetRate().get(i));
				canbuyRate[i].set(rs.getCanbuyRate().get(i));
				cansellRate[i].set(rs.getCansellRate().get(i));
			}
		});
	}
	
	/**
	 * Both values must be non-null for a load to query the settings service.
	 */
	public void setType(String funcPanelType, String menuId) {
		this.funcPanelType = funcPanelType;
		this.menuId = menuId;
	}

	/**
	 * Until this is called, reload ignores events and initControls does nothing.
	 */
	public void setPart(NeeqApplicationPurchaseBasePart part) {

		this.part = part;
	}

	private NeeqApplicationPurchaseBasePart getPart() {

		return part;
	}
	
	/**
	 * Returns the property object itself, which initControls hands to SpinnerUtils.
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

	public IntegerProperty[] getCommonQuantity() {
		return commonQuantity;
	}

	/**
	 * A replacement array must have DEF_NUM non-null entries, since getUserSetting sets values on
	 * each slot.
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

	public boolean isUnfinishedAfterOrder() {
		return unfinishedAfterOrder;
	}

	public void setUnfinishedAfterOrder(boolean unfinishedAfterOrder) {
		this.unfinishedAfterOrder = unfinishedAfterOrder;
	}

}
