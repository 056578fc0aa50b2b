/*
 * Holds one order panel's user preferences and applies them to the attached panel view. The
 * container injects the services and calls init, which subscribes to the settings-refresh event
 * and loads built-in defaults. A caller then gives the settings keys through setType and the view
 * through setPart, and calls doSet; the refresh handler later repeats the same load. initControls
 * applies the stored values to the view: spinner steps, quick-pick labels, slicing, algorithm
 * times and preset accounts. The panel calls onBsChange and onCountStgChange to refill quantity,
 * money and the default price, which getDefPrice derives from market depth plus a configured
 * offset.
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
import cms.tmx.instructions.viewers.regular.InstructionCcsBasePart;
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
 * 委托面板用户个性化设置控制类.
 */

@Creatable
public class UserPreCtrl {
	
	/**
	 * Event bus used to subscribe the reload handler in init and to remove it in close.
	 */
	@Inject
	protected MEventService es;
	/**
	 * Source of the stored settings, looked up by panel type and menu id.
	 */
	@Inject
	private IUserSettingsService usMng;
	
	/**
	 * Together with menuId, this is the lookup key for the stored settings; while either is null
	 * only the current values are applied.
	 */
	private String funcPanelType;
	private String menuId;
	
	/**
	 * 用户设置是否委托后清空选项.
	 */
	private boolean clearAfterOrder = true;

	/**
	 * 用户设置委托前是否确认.
	 */
	private boolean popBeforeOrder = true;

	/**
	 * 用户设置撤单前是否确认.
	 */
	private boolean popBeforeCancel = true;

	/**
	 * 用户设置委托后，委托未成交前自动切换到委托管理.
	 */
	private boolean unfinishedAfterOrder = false;

	/**
	 * 用户设置价格输入框的小数选中方式.
	 */
	private int priceChoose;

	/**
	 * 用户设置买方委托价格档位.<br/>
	 * -100，跌停价<br/>
	 * 0，最新价<br/>
	 * 100，涨停价<br/>
	 * 1到10，买一到买十<br/>
	 * -1到-10，卖一到卖十<br/>
	 */
	private String buyPriceGear = "-1";

	/**
	 * 用户设置买方委托价格浮动值.<br/>
	 */
	private Double buyPriceFloat = 0.0d;

	/**
	 * 用户设置买方委托价格浮动单位.<br/>
	 * 2：百分比<br/>
	 * 其他：浮动值直接加到价格上<br/>
	 */
	private String buyPriceUnit = "1";

	/**
	 * 用户设置卖方委托价格档位.<br/>
	 * -100，跌停价<br/>
	 * 0，最新价<br/>
	 * 100，涨停价<br/>
	 * 1到10，买一到买十<br/>
	 * -1到-10，卖一到卖十<br/>
	 */
	private String sellPriceGear;

	/**
	 * 用户设置卖方委托价格浮动值.<br/>
	 */
	private Double sellPriceFloat;

	/**
	 * 用户设置卖方委托价格浮动单位.<br/>
	 * 2：百分比<br/>
	 * 其他：浮动值直接加到价格上<br/>
	 */
	private String sellPriceUnit;

	/**
	 * 算法委托开关.<br/>
	 */
	private boolean algoEnable = false;

	
	/**
	 * Number of quick-pick slots in each preset row; each of the five arrays below holds this many
	 * properties.
	 */
	private static final int DEF_NUM = 4;
	
	/**
	 * The arrays start with null slots; initSet fills every slot with a property before anything
	 * binds to them.
	 */
	private IntegerProperty[] commonQuantity = new SimpleIntegerProperty[DEF_NUM];
	private DoubleProperty[] commonAmount = new SimpleDoubleProperty[DEF_NUM];
	private DoubleProperty[] totalAssetRate = new SimpleDoubleProperty[DEF_NUM];
	private DoubleProperty[] canbuyRate = new SimpleDoubleProperty[DEF_NUM];
	private DoubleProperty[] cansellRate = new SimpleDoubleProperty[DEF_NUM];
	
	private String algoBeginTime = "";
	
	private String algoEndTime = "";
	
	/**
	 * This step pair and the quantity and money pairs below are passed as live properties to the
	 * spinner arrow-key handlers, so setting a value changes the step the handlers use next.
	 */
	private DoubleProperty upDownPriceFloat = new SimpleDoubleProperty( 0.00d );
	private DoubleProperty leftRightPriceFloat = new SimpleDoubleProperty( 0.00d );
	/**
	 * Boxed values stay null until initSet runs, which happens at construction through init.
	 */
	private Long buyQuantity;
	private Long sellQuantity;
	private LongProperty upDownQuantityFloat = new SimpleLongProperty( 0 );
	private LongProperty leftRightQuantityFloat = new SimpleLongProperty( 0 );
	/**
	 * Passed to the view together with sliceCountMax in initControls.
	 */
	private boolean autoSlice;
	private Long sliceCountMax;
	private Double buyMoney;
	private Double sellMoney;
	private DoubleProperty upDownMoneyFloat = new SimpleDoubleProperty( 0.00d );
	private DoubleProperty leftRightMoneyFloat = new SimpleDoubleProperty( 0.00d );
	
	/**
	 * Set to "1" by initSet; no other use in this class reads it.
	 */
	private String unit;
	
	/**
	 * 日志对象
	 */
	private static final Logger logger = LogManager.getLogger( UserPreCtrl.class );
	
	/**
	 * The view these preferences are applied to; every UI method here returns early or needs it
	 * set through setPart first.
	 */
	private InstructionCcsBasePart part;
	
	/**
	 * Maps security account id to market; built from the stored default accounts and preset on the
	 * view only for the buy side.
	 */
	private Map<String,String> secAccntMap;
	/**
	 * Holds the market of the last account entry parsed in getUserSetting.
	 */
	private String market;
	private String secAccnt;
	
	
	public boolean isClearAfterOrder() {
		return clearAfterOrder;
	}
	public void setClearAfterOrder(boolean clearAfterOrder) {
		this.clearAfterOrder = clearAfterOrder;
	}
	
	/**
	 * 重新加载交易相关设置（包含算法委托时间默认值设置）
	 */
	private MEventHandler reload = event -> {
		// A refresh before setPart is ignored, because there is no view to update yet.
		if (getPart()==null){
			return;
		}
		if ( funcPanelType != null && menuId != null ) {
			try {
				// Unlike doSet, a failed lookup is only logged here and the controls are not
				// reapplied, so the view keeps its earlier values.
				BaseSettings s = usMng.getSettingsDetail( funcPanelType, menuId ); 
				if (s instanceof CcsTradeSettings) {
					// Any other settings type is ignored and the controls are left as they were.
					getUserSetting( CcsTradeSettings.class.cast( s ) );
					initControls();
				}
			} catch (MException e) {
				logger.error("加载用户设置数据失败");
			} 
		} else {
			// With no lookup key, the view is refreshed from the values already held.
			initControls();
		}
	};
	
	@PostConstruct
	public void init() {
		// The handler has to be subscribed here and removed in close, or refresh events would keep
		// reaching an instance whose view has been disposed.
		es.subscribe( MxDict.SETTINGS_REFRESH, reload );
		// Loads the built-in defaults so every field and preset slot has a value before any stored
		// settings arrive.
		initSet();
	}
	
	@PreDestroy
	private void close() {
		es.unSubscribe( MxDict.SETTINGS_REFRESH, reload );
	}
	
	/**
	 * 获取用户设置并初始化控件.
	 */
	public void doSet() throws MException {
		// Requires setType to have been called first; otherwise only the defaults from initSet are
		// applied.
		if ( funcPanelType != null && menuId != null ) {
			try {
				BaseSettings s = usMng.getSettingsDetail( funcPanelType, menuId ); 
				if (s instanceof CcsTradeSettings) {
					getUserSetting( CcsTradeSettings.class.cast( s ) );
				}
			} catch ( MException e ) {
				// The failure is passed on to the caller, but the finally block still applies the
				// controls, so the view shows the defaults or partly loaded values.
				throw e;
			} finally {
				// Runs on success, on failure, and when the service returns something other than
				// CcsTradeSettings.
				initControls();
			}
		} else {
			initControls();
		}
	}
	
	public void initControls(){
		// Without a view there is nothing to bind to, so the method returns before touching any
		// control.
		if (part==null){
			return;
		}
		// The steps are raised to the tick size first, so the price arrow-key handler never starts
		// with a step smaller than one tick.
		setPriceSpinner();
		// Each call registers the arrow-key handlers again for the price, quantity and money
		// spinners.
		SpinnerUtils.addDoubleArrowKeyHandler(getPart().getPriceSpn(), upDownPriceFloatProperty(), leftRightPriceFloatProperty());
		SpinnerUtils.addIntArrowKeyHandler(getPart().getQuantitySpn(), upDownQuantityFloatProperty(), leftRightQuantityFloatProperty());
		SpinnerUtils.addDoubleArrowKeyHandler(getPart().getMoneySpn(), upDownMoneyFloatProperty(), leftRightMoneyFloatProperty());
		// The bindings, click handlers and tooltips are built on the FX thread. JavaFX runs queued
		// tasks in the order they were posted, so the preset values queued by getUserSetting are
		// already set when these tooltips read them.
		Platform.runLater( () -> {
			//绑定快捷委托公用数量
			TradeBindings.bindBigNumToInt( getPart().getLbCountOne().textProperty(), getCommonQuantity()[0] );
			TradeBindings.bindBigNumToInt( getPart().getLbCountTwo().textProperty(), getCommonQuantity()[1] );
			TradeBindings.bindBigNumToInt( getPart().getLbCountThree().textProperty(), getCommonQuantity()[2] );
			TradeBindings.bindBigNumToInt( getPart().getLbCountFour().textProperty(), getCommonQuantity()[3] );
			
			// A click copies that slot's preset quantity into the order and moves focus to the
			// quantity spinner so it can be edited right away.
			getPart().getLbCountOne().setOnMouseClicked( (event) -> {
				getPart().setCount( getCommonQuantity()[0].longValue() );
				getPart().getQuantitySpn().requestFocus();
			} );
			getPart().getLbCountTwo().setOnMouseClicked( (event) -> {
				getPart().setCount( getCommonQuantity()[1].longValue() );
				getPart().getQuantitySpn().requestFocus();
			} );
			getPart().getLbCountThree().setOnMouseClicked( (event) -> {
				getPart().setCount( getCommonQuantity()[2].longValue() );
				getPart().getQuantitySpn().requestFocus();
			} );
			getPart().getLbCountFour().setOnMouseClicked( (event) -> {
				getPart().setCount( getCommonQuantity()[3].longValue() );
				getPart().getQuantitySpn().requestFocus();
			});

			// A tooltip takes the text of the value at this moment; unlike the bound label text,
			// it changes only when initControls runs again.
			Tooltip countTip1 = new Tooltip( Integer.toString( getCommonQuantity()[0].getValue() ) );
			countTip1.setFont( new Font("Arial", 14) );
			getPart().getLbCountOne().setTooltip( countTip1 );
			Tooltip countTip2 = new Tooltip( Integer.toString( getCommonQuantity()[1].getValue() ) );
			countTip2.setFont( new Font("Arial", 14) );
			getPart().getLbCountTwo().setTooltip( countTip2 );
			Tooltip countTip3 = new Tooltip( Integer.toString( getCommonQuantity()[2].getValue() ) );
			countTip3.setFont( new Font("Arial", 14) );
			getPart().getLbCountThree().setTooltip( countTip3 );
			Tooltip countTip4 = new Tooltip( Integer.toString( getCommonQuantity()[3].getValue() ) );
			countTip4.setFont( new Font("Arial", 14) );
			getPart().getLbCountFour().setTooltip( countTip4 );
			//绑定快捷委托公用金额
			TradeBindings.bindBigNumToDouble( getPart().getLbAmountOne().textProperty(), getCommonAmount()[0] );
			TradeBindings.bindBigNumToDouble( getPart().getLbAmountTwo().textProperty(), getCommonAmount()[1] );
			TradeBindings.bindBigNumToDouble( getPart().getLbAmountThree().textProperty(), getCommonAmount()[2] );
			TradeBindings.bindBigNumToDouble( getPart().getLbAmountFour().textProperty(), getCommonAmount()[3] );
			
			// A click puts that slot's preset amount into the money field.
			getPart().getLbAmountOne().setOnMouseClicked( (event) -> {
				getPart().setMoney( getCommonAmount()[0].getValue() );
			});
			getPart().getLbAmountTwo().setOnMouseClicked( (event) -> {
				getPart().setMoney( getCommonAmount()[1].getValue() );
			});
			getPart().getLbAmountThree().setOnMouseClicked( (event) -> {
				getPart().setMoney( getCommonAmount()[2].getValue() );
			});
			getPart().getLbAmountFour().setOnMouseClicked( (event) -> {
				getPart().setMoney( getCommonAmount()[3].getValue() );
			});
			
			// The amount is rounded half-up to two decimals for the tooltip; for example 12345.678
			// is shown as 12345.68.
			BigDecimal bd1 = new BigDecimal( getCommonAmount()[0].getValue() );
			bd1 = bd1.setScale(2, BigDecimal.ROUND_HALF_UP);
			Tooltip amountTip1 = new Tooltip( bd1.toString() );
			amountTip1.setFont( new Font("Arial", 14) );
			getPart().getLbAmountOne().setTooltip( amountTip1 );
			
			BigDecimal bd2 = new BigDecimal( getCommonAmount()[1].getValue() );
			bd2 = bd2.setScale(2, BigDecimal.ROUND_HALF_UP);
			Tooltip amountTip2 = new Tooltip( bd2.toString() );
			amountTip2.setFont( new Font("Arial", 14) );
			getPart().getLbAmountTwo().setTooltip( amountTip2 );
			
			BigDecimal bd3 = new BigDecimal( getCommonAmount()[2].getValue() );
			bd3 = bd3.setScale(2, BigDecimal.ROUND_HALF_UP);
			Tooltip amountTip3 = new Tooltip( bd3.toString() );
			amountTip3.setFont( new Font("Arial", 14) );
			getPart().getLbAmountThree().setTooltip( amountTip3 );
			
			BigDecimal bd = new BigDecimal( getCommonAmount()[3].getValue() );
			bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
			Tooltip amountTip4 = new Tooltip( bd.toString() );
			amountTip4.setFont( new Font("Arial", 14) );
			getPart().getLbAmountFour().setTooltip( amountTip4 );
			//绑定快捷委托占总资产比例
			TradeBindings.bindToMoney( getPart().getLbTotalOne().textProperty(), getTotalAssetRate()[0] );
			TradeBindings.bindToMoney( getPart().getLbTotalTwo().textProperty(), getTotalAssetRate()[1] );
			TradeBindings.bindToMoney( getPart().getLbTotalThree().textProperty(), getTotalAssetRate()[2] );
			TradeBindings.bindToMoney( getPart().getLbTotalFour().textProperty(), getTotalAssetRate()[3] );
			
			// The three rate rows all call setCountPer with the slot's percentage, so the
			// total-asset, can-buy and can-sell rows share one quantity-by-percent entry.
			getPart().getLbTotalOne().setOnMouseClicked( (event) -> {
				getPart().setCountPer( getTotalAssetRate()[0].getValue() );
			});
			getPart().getLbTotalTwo().setOnMouseClicked( (event) -> {
				getPart().setCountPer( getTotalAssetRate()[1].getValue() );
			});
			getPart().getLbTotalThree().setOnMouseClicked( (event) -> {
				getPart().setCountPer( getTotalAssetRate()[2].getValue() );
			});
			getPart().getLbTotalFour().setOnMouseClicked( (event) -> {
				getPart().setCountPer( getTotalAssetRate()[3].getValue() );
			});
			//绑定快捷委托可买市值比例
			TradeBindings.bindToMoney( getPart().getLbCanbuyOne().textProperty(), getCanbuyRate()[0] );
			TradeBindings.bindToMoney( getPart().getLbCanbuyTwo().textProperty(), getCanbuyRate()[1] );
			TradeBindings.bindToMoney( getPart().getLbCanbuyThree().textProperty(), getCanbuyRate()[2] );
			TradeBindings.bindToMoney( getPart().getLbCanbuyFour().textProperty(), getCanbuyRate()[3] );
			
			getPart().getLbCanbuyOne().setOnMouseClicked( (event) -> {
				getPart().setCountPer( getCanbuyRate()[0].getValue() );
			});
			getPart().getLbCanbuyTwo().setOnMouseClicked( (event) -> {
				getPart().setCountPer( getCanbuyRate()[1].getValue() );
			});
			getPart().getLbCanbuyThree().setOnMouseClicked( (event) -> {
				getPart().setCountPer( getCanbuyRate()[2].getValue() );
			});
			getPart().getLbCanbuyFour().setOnMouseClicked( (event) -> {
				getPart().setCountPer( getCanbuyRate()[3].getValue() );
			});
			//绑定快捷委托可卖市值比例
			TradeBindings.bindToMoney( getPart().getLbCansellOne().textProperty(), getCansellRate()[0] );
			TradeBindings.bindToMoney( getPart().getLbCansellTwo().textProperty(), getCansellRate()[1] );
			TradeBindings.bindToMoney( getPart().getLbCansellThree().textProperty(), getCansellRate()[2] );
			TradeBindings.bindToMoney( getPart().getLbCansellFour().textProperty(), getCansellRate()[3] );
			
			getPart().getLbCansellOne().setOnMouseClicked( (event) -> {
				getPart().setCountPer( getCansellRate()[0].getValue() );
			});
			getPart().getLbCansellTwo().setOnMouseClicked( (event) -> {
				getPart().setCountPer( getCansellRate()[1].getValue() );
			});
			getPart().getLbCansellThree().setOnMouseClicked( (event) -> {
				getPart().setCountPer( getCansellRate()[2].getValue() );
			});
			getPart().getLbCansellFour().setOnMouseClicked( (event) -> {
				getPart().setCountPer( getCansellRate()[3].getValue() );
			});
		} );
		
		// Applied on every call, so a change to the slicing setting reaches the view through a
		// reload.
		getPart().setAutoSlice( isAutoSlice(), getSliceCountMax() );
		
		// The algorithm default times are pushed to the view only while the algorithm switch is
		// on; otherwise its times are left unchanged.
		if (isAlgoEnable()){
			getPart().algoNode.setDefTime( getAlgoBeginTime(), getAlgoEndTime() );
		}
		// Account presets go last, after the other controls have been set up for the current
		// direction.
		selectSecAccntMap();
	}
	
	/**
	 * 选中默认预设证券账户
	 */
	public void selectSecAccntMap(){
		// 清空已选证券账户
		getPart().getInstructionCcsBaseModel().getAccDisModel().clearSelect();
		// The selection is always cleared, but accounts are preset again only on the buy side and
		// only when a map was built; on the sell side the selection stays empty.
		if ( secAccntMap != null && getPart().getInstructionCcsBaseModel().isBuy() ) {
			for ( String secAccnt : secAccntMap.keySet() ) {
				// Each account id is preset with its market; getUserSetting keeps one entry per
				// id, so a repeated id keeps the last market read.
				getPart().getInstructionCcsBaseModel().setPresetPstAcct( secAccnt, secAccntMap.get( secAccnt ) );
			}
		}
	}
	
	/**
	 * 按用户设置选中委托价格输入框的小数部分
	 */
	public void selectTwoOrAllPriceDecimal() {
		// Requires setPart first, since the view is read without a null check; priceChoose picks
		// how much of the decimal part gets selected.
		TextFieldUtils.selectTwoOrNoPriceDecimal( priceChoose, part.getPriceSpn().getEditor() );
	}

	/**
	 * 按用户设置选中保护限价输入框的小数部分
	 */
	public void selectTwoOrAllProtectedPriceDecimal() {
		// Uses the same selection mode as the order price field, applied to the protected-price
		// editor.
		TextFieldUtils.selectTwoOrNoPriceDecimal( priceChoose, part.getProtectedPriceSpn().getEditor() );
	}

	/**
	 * 买卖方向改变时，设置数量，默认委托价同时变化.
	 * @param buy
	 */
	public void onBsChange( boolean buy ) {
		// Account presets depend on direction, so they are reapplied before the quantity and
		// price.
		selectSecAccntMap();
		setUserPreCount( buy );
		// The default price is written only while the view reports itself active; the quantity or
		// money is still refilled either way.
		if ( getPart().getActiveFlag()) {
			getPart().setPrice( getDefPrice( buy ) );
		}
	}
	
	/**
	 * 仓位策略改变时，设置数量.
	 * @param buy
	 */
	public void onCountStgChange( boolean buy ) {
		// The tick size can differ after a strategy change, so the price steps are checked against
		// it again.
		setUserPreCount( buy );
		setPriceSpinner();
	}
	
	private void setPriceSpinner(){
		if (part==null){
			return;
		}
		// Raises each step to the tick size when it is smaller; for example, with a tick of 0.01 a
		// step of 0.001 becomes 0.01, while a step of 0.05 is kept.
		RefItem refItem = getPart().getValidRef();
		if ( refItem != null && getUpDownPriceFloat() < refItem.getPriceUnit() ) {
			setUpDownPriceFloat( refItem.getPriceUnit() );
		}
		if ( refItem != null && getLeftRightPriceFloat() < refItem.getPriceUnit() ) {
			setLeftRightPriceFloat( refItem.getPriceUnit() );
		}
	}
	
	private void setUserPreCount( boolean buy ) {
		// With no strategy chosen the current quantity is left alone.
		if ( getPart().getCountStg() == null ) {
			return;
		}
		// With no valid reference item the quantity is reset to zero instead of the preset.
		if ( getPart().getValidRef() == null ) {
			getPart().setCount( 0L );
			return;
		}
		String stg = getPart().getCountStg().getRaw();
		// Strategy "1" fills a fixed quantity and "5" fills a fixed money amount, each taken from
		// the buy or sell preset. Any other strategy leaves the fields unchanged.
		if ( stg.equals( "1" ) ) {
			if ( buy ) {
				getPart().setCount( getBuyQuantity() );
			} else {
				getPart().setCount( getSellQuantity() );
			}
		} else if ( stg.equals( "5" ) ) {
			if ( buy ) {
				getPart().setMoney( getBuyMoney() );
			} else {
				getPart().setMoney( getSellMoney() );
			}
		}
	}
	
	/**
	 * Builds the default order price: pick a base price by gear, round it half-up to scale, add
	 * the offset as a percentage when the unit is "2" or as an absolute amount otherwise, then
	 * round again. Buy rounds down and sell rounds up. For example, at scale 2 a buy base of
	 * 10.123 becomes 10.12, and a 1.5 percent offset gives 10.2718, rounded down to 10.27.
	 */
	public double getDefPrice( boolean buy ) {
		double price = 0d;
		int gear = 0;
		double adjust = 0d;
		if(getPart().getMarketItem().getRefItem() != null){
			// scale is static, so the value written here is shared by every instance and stays
			// until another reference item replaces it; with no reference item the last value,
			// first 3, is used.
			scale = getPart().getMarketItem().getRefItem().getScale();
		}
		if ( buy ) {
			if ( getBuyPriceGear() == null ) {
				// A missing buy gear falls back to -1, which getPrice resolves to the first sell
				// level.
				gear = -1;
			} else {
				gear = Integer.parseInt( getBuyPriceGear() );
			}
			price = getPrice( gear );
			// The buy side returns 0 when no positive base price is found, so the offset is never
			// applied to an empty quote.
			if ( price <= 0d ) {
				return 0d;
			}
			BigDecimal bg = new BigDecimal( String.valueOf( price ) );
			price = bg.setScale( scale, BigDecimal.ROUND_HALF_UP ).doubleValue();
			
			if ( getBuyPriceFloat() == null ) {
				adjust = 0d;
			} else {
				adjust = getBuyPriceFloat();
			}
			if ( "2".equals( getBuyPriceUnit() ) ) {
				// 百分比
				bg = new BigDecimal( String.valueOf( price ) )
						.multiply( BigDecimal.ONE.add( new BigDecimal( String.valueOf( adjust ) ).movePointLeft( 2 ) ) );
			} else {
				// For an absolute offset the already-rounded base is used; an offset of 0.05 on
				// 10.12 gives 10.17.
				bg = bg.add( new BigDecimal( String.valueOf( adjust ) ) );
			}
			price = bg.setScale( scale, BigDecimal.ROUND_DOWN ).doubleValue();
		} else {
			if ( getSellPriceGear() == null ) {
				// A missing sell gear falls back to 1, which resolves to the first buy level.
				gear = 1;
			} else {
				gear = Integer.parseInt( getSellPriceGear() );
			}
			price = getPrice( gear );
			if ( price <= 0d ) {
				// The sell side returns the non-positive price itself, which can be negative,
				// rather than 0.
				return price;
			}
			BigDecimal bg = new BigDecimal( String.valueOf( price ) );
			price = bg.setScale( scale, BigDecimal.ROUND_HALF_UP ).doubleValue();
			
			if ( getSellPriceFloat() == null ) {
				adjust = 0d;
			} else {
				adjust = getSellPriceFloat();
			}
			if ( "2".equals( getSellPriceUnit() ) ) {
				// 百分比
				bg = new BigDecimal( String.valueOf( price ) )
						.multiply( BigDecimal.ONE.add( new BigDecimal( String.valueOf( adjust ) ).movePointLeft( 2 ) ) );
			} else {
				bg = bg.add( new BigDecimal( String.valueOf( adjust ) ) );
			}
			// Rounding up on the sell side means a negative 1.5 percent offset on 10.12, which
			// gives 9.9682, ends at 9.97.
			price = bg.setScale( scale, BigDecimal.ROUND_UP ).doubleValue();
		}
		return price;
	}
	public double getPrice( int gear ) {
		// Gears -100, 0 and 100 read the down limit, the latest price and the up limit directly.
		// Every other gear is resolved from the order book, and only in that path is a missing
		// view answered with 0.
		switch ( gear ) {
			case -100: // 跌停价
				return getPart().getMarketItem().getDownLimitPrice();
			case 0:
				return getPart().getMarketItem().getNowPrice();
			case 100: // 涨停价
				return getPart().getMarketItem().getUpLimitPrice();
			default:
				if ( getPart() != null ) {
					return getFitablePrice( gear );
				}
				return 0d;
		}
	}                                                                      
	/**
	 * 获取有效申买卖价格
	 * @param raw
	 * @return
	 */
	private double getFitablePrice( int raw ) {
		double price = 0d;
		// 买价
		if ( raw > 0 ) {
			// Walks from the requested buy level toward level one until a positive price turns up;
			// for gear 3 it tries index 2, then 1, then 0. The loop always leaves raw at zero or
			// above, so the sell branch is skipped afterwards.
			while ( price <= 0d && raw > 0 && raw <= 10 ) {
				price = getPart().getMarketItem().getBuyPrice( raw - 1 );
				raw -= 1;
			}
		}
		// 卖价
		if ( raw < 0 ) {
			// A negative gear walks the sell levels the same way; for gear -2 it tries index 1,
			// then index 0.
			raw = Math.abs( raw );
			while ( price <= 0d && raw > 0 && raw <= 10 ) {
				price = getPart().getMarketItem().getSellPrice( raw - 1 );
				raw -= 1;
			}
		}
		// Also reached for gears outside 1 to 10 in either direction, since the loops never run
		// for them.
		if ( price <= 0 ) {
			price = ( getPart().getMarketItem().getNowPrice() == 0.00 ? getPart().getMarketItem().getClosePrice() : getPart().getMarketItem().getNowPrice() ); // 没有有效申报价格时取最新价，最新价为0时取收盘价
		}
		return price;
	}
	
	// 价格小数位数
	private static int scale = 3;

	/**
	 * 给用户默认设置赋值.
	 */
	private void initSet() {
		// Values here replace some field initializers; for example the price unit fields start as
		// "1" but become "2", the percentage mode.
		setClearAfterOrder( true );
		setPopBeforeOrder( true );
		setPopBeforeCancel( true );
		setPriceChoose( 1 );
		setUpDownPriceFloat( 0.01d );
		setLeftRightPriceFloat( 0.05d );
		setUpDownQuantityFloat( 1000l );
		setLeftRightQuantityFloat( 5000l );
		setUpDownMoneyFloat( 10000d );
		setLeftRightMoneyFloat( 50000d );
		setBuyPriceGear( Integer.toString( -1 ) );
		setBuyPriceFloat( 0.00d );
		setBuyPriceUnit( "2" );
		setSellPriceGear( Integer.toString( 1 ) );
		setSellPriceFloat( 0.00d );
		setSellPriceUnit( "2" );
		setBuyQuantity( 0l );
		setSellQuantity( 0l );
		setAutoSlice( false );
		setSliceCountMax( 1000000l );
		setBuyMoney( 0d );
		setSellMoney( 0d );
		setUnit( "1" );
		// Fresh property objects are created for every slot, so initSet has to run before
		// initControls binds labels to them.
		for ( int i = 0 ; i < DEF_NUM ; i++ ) {
			commonQuantity[i] = new SimpleIntegerProperty();
			commonAmount[i] = new SimpleDoubleProperty();
			totalAssetRate[i] = new SimpleDoubleProperty();
			canbuyRate[i] = new SimpleDoubleProperty();
			cansellRate[i] = new SimpleDoubleProperty();
		}
		commonQuantity[0].set( 100000 );
		commonQuantity[1].set( 50000 );
		commonQuantity[2].set( 20000 );
		commonQuantity[3].set( 10000 );
		
		commonAmount[0].set( 100000d );
		commonAmount[1].set( 50000d );
		commonAmount[2].set( 20000d );
		commonAmount[3].set( 10000d );
		
		// The rate presets are 100, one half, one third (rounded to 33.33) and one quarter of 100.
		totalAssetRate[0].set( 100.00 );
		totalAssetRate[1].set( 50.00  );
		totalAssetRate[2].set( 33.33 );
		totalAssetRate[3].set( 25.00  );
		
		canbuyRate[0].set( 100.00 );
		canbuyRate[1].set( 50.00  );
		canbuyRate[2].set( 33.33 );
		canbuyRate[3].set( 25.00  );
		
		cansellRate[0].set( 100.00 );
		cansellRate[1].set( 50.00  );
		cansellRate[2].set( 33.33 );
		cansellRate[3].set( 25.00  );
		
		// Used only while the stored algorithm times are empty, since getUserSetting overwrites
		// them only with non-empty values.
		setAlgoBeginTime("09:30:00");
		setAlgoEndTime("14:59:00");
	}

	private void getUserSetting( CcsTradeSettings settings ) {
		// A flag string equal to "1" becomes true and any other string false; a null flag string
		// would throw a NullPointerException here.
		setClearAfterOrder( settings.getClearAfterOrder().equals( "1" ) );
		setPopBeforeOrder( settings.getPopBeforeOrder().equals( "1" ) );
		setPopBeforeCancel( settings.getPopBeforeCancel().equals( "1" ) );
		setUnfinishedAfterOrder( settings.getUnfinishedAfterOrder().equals( "1" ) );
		setPriceChoose( settings.getPriceChoose() );
		setUpDownPriceFloat( settings.getUpDownPriceFloat() );
		setLeftRightPriceFloat( settings.getLeftRightPriceFloat() );
		setUpDownQuantityFloat( settings.getUpDownQuantityFloat() );
		setLeftRightQuantityFloat( settings.getLeftRightQuantityFloat() );
		setUpDownMoneyFloat( settings.getUpDownMoneyFloat() );
		setLeftRightMoneyFloat( settings.getLeftRightMoneyFloat() );
		setBuyPriceGear( settings.getBuyPriceGear() );
		setBuyPriceFloat( settings.getBuyPriceFloat() );
		setBuyPriceUnit( settings.getBuyPriceUnit() );
		setSellPriceGear( settings.getSellPriceGear() );
		setSellPriceFloat( settings.getSellPriceFloat() );
		setSellPriceUnit( settings.getSellPriceUnit() );
		setBuyQuantity( settings.getBuyQuantity() );
		setSellQuantity( settings.getSellQuantity() );
		setAutoSlice( settings.getAutoSlice().equals( "1" ) );
		setSliceCountMax( settings.getSliceCountMax() );
		setBuyMoney( settings.getBuyMoney() );
		setSellMoney( settings.getSellMoney() );
		JsonArray json = settings.getDefaultAccounts();
		// The default-account map is rebuilt only for this one menu id and only when the settings
		// carry accounts; otherwise any earlier map stays in place.
		if ("200058".equals(menuId) && json != null){
			secAccntMap = new HashMap<String,String>();
			for ( int i=0; i< json.size(); i++){
				// Expects an array of objects, each with a "subNodes" array whose entries carry
				// "id" and "market" strings.
				JsonArray nodes = json.get( i ).getAsJsonObject().get( "subNodes" ).getAsJsonArray(); 
				for ( int j = 0; j < nodes.size(); j++ ) {
					secAccnt = nodes.get( j ).getAsJsonObject().get( "id" ).getAsString();
					market = nodes.get( j ).getAsJsonObject().get( "market" ).getAsString();
					secAccntMap.put( secAccnt, market );
				}
			}
		}
		if ( !StringUtils.isEmpty( settings.getArithDefBeginTime() ) ) {
			setAlgoBeginTime( settings.getArithDefBeginTime() );
		}
		if ( !StringUtils.isEmpty( settings.getArithDefEndTime() ) ) {
			setAlgoEndTime( settings.getArithDefEndTime() );
		}
		
		// The algorithm switch is always taken from the settings, even when the time strings were
		// left at their earlier values.
		setAlgoEnable( settings.isEnabled() );
		
		// The presets are set on the FX thread because view labels are bound to these properties.
		// Each preset list needs at least four entries, or get throws inside the queued task.
		Platform.runLater( () -> {
			for ( int i = 0 ; i < DEF_NUM ; i++ ) {
				commonQuantity[i].set( settings.getCommonQuantity().get( i ) );
				commonAmount[i].set( settings.getCommonAmount().get( i ) );
				totalAssetRate[i].set( settings.getTotalAssetRate().get( i ) );
				canbuyRate[i].set( settings.getCanbuyRate().get( i ) );
				cansellRate[i].set( settings.getCansellRate().get( i ) );
			}
		});
	}
	
	/**
	 * Must be called before doSet or a reload, or both take the branch that applies values without
	 * loading stored settings.
	 */
	public void setType( String funcPanelType, String menuId ) {
		this.funcPanelType = funcPanelType;
		this.menuId = menuId;
	}
	
	/**
	 * Without this, initControls, the reload handler and setPriceSpinner all return without doing
	 * anything.
	 */
	public void setPart( InstructionCcsBasePart instrucitonCcsBasePart ) {
		this.part = instrucitonCcsBasePart;
	}
	
	private InstructionCcsBasePart getPart() {
		return part;
	}
	
	public boolean isAlgoEnable() {
		return algoEnable;
	}

	public void setAlgoEnable( boolean algoEnable ) {
		this.algoEnable = algoEnable;
	}
	
	/**
	 * Returns the same property object the arrow-key handlers hold, so changes made through the
	 * setter reach those handlers without registering them again.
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

	public void setPopBeforeOrder( boolean popBeforeOrder ) {
		this.popBeforeOrder = popBeforeOrder;
	}

	public boolean isPopBeforeCancel() {
		return popBeforeCancel;
	}

	public void setPopBeforeCancel( boolean popBeforeCancel ) {
		this.popBeforeCancel = popBeforeCancel;
	}

	public String getBuyPriceGear() {
		return buyPriceGear;
	}

	public void setBuyPriceGear( String buyPriceGear ) {
		this.buyPriceGear = buyPriceGear;
	}

	public Double getBuyPriceFloat() {
		return buyPriceFloat;
	}

	public void setBuyPriceFloat( Double buyPriceFloat ) {
		this.buyPriceFloat = buyPriceFloat;
	}

	public String getBuyPriceUnit() {
		return buyPriceUnit;
	}

	public void setBuyPriceUnit( String buyPriceUnit ) {
		this.buyPriceUnit = buyPriceUnit;
	}

	public String getSellPriceGear() {
		return sellPriceGear;
	}

	public void setSellPriceGear( String sellPriceGear ) {
		this.sellPriceGear = sellPriceGear;
	}

	public Double getSellPriceFloat() {
		return sellPriceFloat;
	}

	public void setSellPriceFloat( Double sellPriceFloat ) {
		this.sellPriceFloat = sellPriceFloat;
	}

	public String getSellPriceUnit() {
		return sellPriceUnit;
	}

	public void setSellPriceUnit( String sellPriceUnit ) {
		this.sellPriceUnit = sellPriceUnit;
	}
	
	public Long getBuyQuantity() {
		return buyQuantity;
	}

	public void setBuyQuantity( Long buyQuantity ) {
		this.buyQuantity = buyQuantity;
	}

	public Long getSellQuantity() {
		return sellQuantity;
	}

	public void setSellQuantity( Long sellQuantity ) {
		this.sellQuantity = sellQuantity;
	}

	public boolean isAutoSlice() {
		return autoSlice;
	}

	public void setAutoSlice( boolean autoSlice ) {
		this.autoSlice = autoSlice;
	}

	public Long getSliceCountMax() {
		return sliceCountMax;
	}

	public void setSliceCountMax( Long sliceCountMax ) {
		this.sliceCountMax = sliceCountMax;
	}

	public Double getBuyMoney() {
		return buyMoney;
	}

	public void setBuyMoney( Double buyMoney ) {
		this.buyMoney = buyMoney;
	}

	public Double getSellMoney() {
		return sellMoney;
	}

	public void setSellMoney( Double sellMoney ) {
		this.sellMoney = sellMoney;
	}

	public IntegerProperty[] getCommonQuantity() {
		return commonQuantity;
	}

	/**
	 * Replacing an array after initControls leaves the labels bound to the old properties until
	 * initControls runs again; the same holds for the four array setters below.
	 */
	public void setCommonQuantity( IntegerProperty[] commonQuantity ) {
		this.commonQuantity = commonQuantity;
	}

	public DoubleProperty[] getCommonAmount() {
		return commonAmount;
	}

	public void setCommonAmount( DoubleProperty[] commonAmount ) {
		this.commonAmount = commonAmount;
	}
	
	public DoubleProperty[] getTotalAssetRate() {
		return totalAssetRate;
	}

	public void setTotalAssetRate( DoubleProperty[] totalAssetRate ) {
		this.totalAssetRate = totalAssetRate;
	}
	
	public DoubleProperty[] getCanbuyRate() {
		return canbuyRate;
	}

	public void setCanbuyRate( DoubleProperty[] canbuyRate ) {
		this.canbuyRate = canbuyRate;
	}
	
	public DoubleProperty[] getCansellRate() {
		return cansellRate;
	}

	public void setCansellRate( DoubleProperty[] cansellRate ) {
		this.cansellRate = cansellRate;
	}

	public String getFuncPanelType() {
		return funcPanelType;
	}

	/**
	 * Changes only half of the lookup key; menuId keeps its value from setType.
	 */
	public void setFuncPanelType( String funcPanelType ) {
		this.funcPanelType = funcPanelType;
	}
	
	public int getPriceChoose() {
		return priceChoose;
	}
	
	public void setPriceChoose( int priceChoose ) {
		this.priceChoose = priceChoose;
	}
	
	public String getUnit() {
		return unit;
	}
	
	public void setUnit( String unit ) {
		this.unit = unit;
	}

	public String getAlgoBeginTime() {
		return algoBeginTime;
	}

	public void setAlgoBeginTime( String algoBeginTime ) {
		this.algoBeginTime = algoBeginTime;
	}

	public String getAlgoEndTime() {
		return algoEndTime;
	}

	public void setAlgoEndTime( String algoEndTime ) {
		this.algoEndTime = algoEndTime;
	}

	public boolean isUnfinishedAfterOrder() {
		return unfinishedAfterOrder;
	}

	public void setUnfinishedAfterOrder( boolean unfinishedAfterOrder ) {
		this.unfinishedAfterOrder = unfinishedAfterOrder;
	}

}
