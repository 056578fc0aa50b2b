/*
 * Holds one user's trading-panel preferences and applies them to an order-entry view part.
 * Construction runs init, which subscribes the reload handler and loads fixed defaults through
 * initSet. doSet, or a SETTINGS_REFRESH event, then replaces those defaults with the settings
 * saved under the funcPanelType/menuId pair. It then calls initControls, which sets the spinner
 * arrow steps, binds the four quick-pick labels per group, and applies auto-slice, algo times and
 * preset accounts. setType and setPart must come first: without a part nothing is applied, and
 * without the type pair only the defaults reach the controls. getDefPrice, onBsChange and
 * onCountStgChange recompute the default price, count or money from these values when the trade
 * direction or count strategy changes.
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
import cms.tmx.instructions.viewers.hkwolun.InstructionHkwolunBasePart;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.service.IUserSettingsService;

import com.google.gson.JsonArray;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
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
 * Created through the injection container rather than with new, so the injected fields are filled
 * before the PostConstruct method runs.
 */
@Creatable
public class UserPreCtrlHkwolun {

    /**
     * Event bus that the reload handler is subscribed to in init and unsubscribed from in close.
     */
    @Inject protected MEventService es;

    /**
     * Looks up the saved settings for a funcPanelType/menuId pair; reload and doSet are its only
     * callers here.
     */
    @Inject private IUserSettingsService usMng;

    /** 功能面板的类型 */
    private String funcPanelType;

    /** 菜单的id */
    private String menuId;

    /** 对应的view的part */
    private InstructionHkwolunBasePart part;

    /** 格值默认值 */
    private final static int DEF_NUM = 4;
    
    /**默认保留几位小数**/
    private static  int scale = 3;

    /** 委托后数据清空 */
    private boolean clearAfterOrder = true;


    /** 弹出委托对话框 */
    private boolean popBeforeOrder = true;
    /** 弹出撤单对话框 */
    private boolean popBeforeCancel = true;

    /** 委托后自动执行未成交查询 */
    private boolean unfinishedAfterOrder = false;

    /** 价格精度选择 */
    private int priceChoose;

    /** 买价格档位 */
    private String buyPriceGear = "-1";
    /** 买价格浮动 */
    private Double buyPriceFloat = 0.0;
    /** 买价格单位 */
    private String buyPriceUnit = "1";



    /** 卖价格档位 */
    private String sellPriceGear;
    /** 卖价格浮动 */
    private Double sellPriceFloat;
    /** 卖价格单位 */
    private String sellPriceUnit;

    /** 是否开启极速算法功能 */
    private boolean algoEnable = false;

    /** 算法功能开始提前时间 */
    private String algoBeginTime = "";
    /** 算法功能结束推后时间 */
    private String algoEndTime = "";

    /** 价格控件上下箭头浮动 */
    private DoubleProperty upDownPriceFloat = new SimpleDoubleProperty(0.00);

    /**
     * Set to true by initSet and overwritten by getUserSetting with whether the saved flag equals
     * "1".
     */
    public boolean isClearAfterOrder() {
        return clearAfterOrder;
    }

    public void setClearAfterOrder(final boolean clearAfterOrder) {
        this.clearAfterOrder = clearAfterOrder;
    }

    /** 价格控件左右箭头浮动 */
    private DoubleProperty leftRightPriceFloat = new SimpleDoubleProperty(0.00);

    /** 数量控件上下浮动 */
    private LongProperty upDownQuantityFloat = new SimpleLongProperty(0);
    /** 数量控件左右浮动 */
    private LongProperty leftRightQuantityFloat = new SimpleLongProperty(0);

    /** 委托数量买默认值 */
    private Long buyQuantity;

    /** 委托数量卖默认值 */
    private Long sellQuantity;

    /** 是否开启自动拆单 */
    private boolean autoSlice;

    /**
     * Threshold passed to the part alongside autoSlice in initControls; initSet gives it 1000000
     * until saved settings replace it.
     */
    private Long sliceCountMax;
    /** 金额控件上下箭头浮动 */
    private DoubleProperty upDownMoneyFloat = new SimpleDoubleProperty(0.00);

    /** 金额控件左右箭头浮动 */
    private DoubleProperty leftRightMoneyFloat = new SimpleDoubleProperty(0.00);

    /** 委托金额买默认值 */
    private Double buyMoney ;

    /** 委托金额卖默认值 */
    private Double sellMoney;

    /** 固定数量 */
    private IntegerProperty[] commonQuantity = new SimpleIntegerProperty[DEF_NUM];


    /** 固定金额 */
    private DoubleProperty[] commonAmount = new SimpleDoubleProperty[DEF_NUM];

    /** 占总资产比例 */
    private DoubleProperty[] totalAssetRate = new SimpleDoubleProperty[DEF_NUM];

    /** 占可买资金比例  */
    private DoubleProperty[] canbuyRate = new SimpleDoubleProperty[DEF_NUM];

    /** 占可卖证券比例 */
    private DoubleProperty[] cansellRate = new SimpleDoubleProperty[DEF_NUM];
    
    /** 委托数量的单位 */
    private String unit ;
    
    /**
     * Maps a preset account id to its market, filled by getUserSetting and replayed by
     * selectSecAccntMap. It stays null until a matching setting is loaded, and it is not cleared
     * when a later load does not match.
     */
    private Map<String ,String > secAccntMap;
    /**
     * Holds the market of the last account entry parsed in getUserSetting; the map carries the
     * values that are actually used.
     */
    private String market;
    /**
     * Holds the id of the last account entry parsed in getUserSetting; selectSecAccntMap uses its
     * own local variable of the same name instead.
     */
    private String secAccnt;

    /**
     * Used only by the reload handler, which logs a failed settings load instead of rethrowing it.
     */
    private static final Logger logger = LogManager.getLogger(UserPreCtrlHkwolun.class);

    /**
     * Field initialisers and the PostConstruct init do all the setup, so the constructor is empty.
     */
    public UserPreCtrlHkwolun() {}



    /**
     * Runs on SETTINGS_REFRESH and does nothing while no part is attached. Without the type pair
     * it falls back to initControls with the current values. Unlike doSet, it refreshes the
     * controls only when the service returns a CcsTradeSettings, and it logs an MException instead
     * of propagating it.
     */
    private MEventHandler reload = event -> {
        if (getPart() == null) {
            return;
        }

        if (funcPanelType == null || menuId == null) {
            initControls();
            return;
        }

        try {
            BaseSettings settings = usMng.getSettingsDetail(funcPanelType, menuId);
            // 如果从后台获取的数据不为null, 说明用户存过自己的设置数据
            if (settings instanceof CcsTradeSettings) {
                getUserSetting(CcsTradeSettings.class.cast(settings));
                /** 初始化界面 */
                initControls();
            }
        } catch (MException e) {
            logger.error("加载用户设置数据失败");
        }

    };

    /**
     * Subscribes before initSet fills the defaults, so every field and the four-slot property
     * arrays hold values by the time anything reads them.
     */
    @PostConstruct
    public void init() {
        es.subscribe(MxDict.SETTINGS_REFRESH, reload);
        initSet();
    }

    /**
     * Removes the subscription made in init, using the same handler instance so that the
     * unsubscribe matches it.
     */
    @PreDestroy
    private void close() {
        es.unSubscribe(MxDict.SETTINGS_REFRESH, reload);
    }

    /*****************************************************************************
     * 个人偏好设置
     *****************************************************************************/
    public void doSet() throws MException {
        // Without the key pair there is nothing to look up, so the controls are built from the
        // current values, which are the initSet defaults unless something else changed them.
        if (funcPanelType == null || menuId == null) {
            initControls();
            return;
        }

        // The finally block runs initControls whether the lookup succeeds, returns something other
        // than CcsTradeSettings, or throws. The caller still receives the MException, but the
        // controls have already been refreshed.
        try {
            BaseSettings settings = usMng.getSettingsDetail(funcPanelType, menuId);
            // 如果从后台获取的数据不为null, 说明用户存过自己的设置数据
            if (settings instanceof CcsTradeSettings) {
                getUserSetting(CcsTradeSettings.class.cast(settings));
            }

        } catch (MException e) {
            throw e;
        } finally {
            /** 初始化界面 */
            initControls();
        }
    }

    /**
     * Returns early without a part. The spinner handlers and the auto-slice, algo and account
     * settings are applied at once. The label bindings, click handlers and tooltips are queued
     * with Platform.runLater.
     */
    public void initControls() {
        if (part == null) {
            return;
        }
        // Runs before the arrow handlers are attached, so the price steps have already been raised
        // to at least the instrument's tick when they are handed over.
        setPriceSpinner();
        /*****************************************************************************
         * 初始化买入窗口界面
         *****************************************************************************/
        // 设置委托价格上下箭头浮动
        SpinnerUtils.addDoubleArrowKeyHandler(getPart().getPriceSpn(), upDownPriceFloatProperty(), leftRightPriceFloatProperty());
        // 设置委托数量上下箭头、左右浮动
        SpinnerUtils.addIntArrowKeyHandler(getPart().getQuantitySpn(), upDownQuantityFloatProperty(), leftRightQuantityFloatProperty());
        // 设置委托金额上下箭头、左右浮动
        SpinnerUtils.addDoubleArrowKeyHandler(getPart().getMoneySpn(), upDownMoneyFloatProperty(), leftRightMoneyFloatProperty());

        // JavaFX runs Platform.runLater tasks in the order they are posted. When getUserSetting
        // has just queued its array update, that update therefore finishes before this block reads
        // the arrays to build the tooltips.
        Platform.runLater(() -> {
            // 数量设置
            TradeBindings.bindBigNumToInt(getPart().getLbCountOne().textProperty(), getCommonQuantity()[0]);
            // The four count labels map to array indexes 0 to 3. DEF_NUM and these hard-coded
            // label/index pairs must stay in step.
            TradeBindings.bindBigNumToInt(getPart().getLbCountTwo().textProperty(), getCommonQuantity()[1]);
            TradeBindings.bindBigNumToInt(getPart().getLbCountThree().textProperty(), getCommonQuantity()[2]);
            TradeBindings.bindBigNumToInt(getPart().getLbCountFour().textProperty(), getCommonQuantity()[3]);
            getPart().getLbCountOne().setOnMouseClicked(event -> {
                // Clicking a count label copies that preset into the part's count and moves focus
                // to the quantity spinner; the amount and ratio labels below do not move focus.
                getPart().setCount(getCommonQuantity()[0].longValue());
                getPart().getQuantitySpn().requestFocus();
            });
            getPart().getLbCountTwo().setOnMouseClicked(event -> {
                getPart().setCount(getCommonQuantity()[1].longValue());
                getPart().getQuantitySpn().requestFocus();
            });
            getPart().getLbCountThree().setOnMouseClicked(event -> {
                getPart().setCount(getCommonQuantity()[2].longValue());
                getPart().getQuantitySpn().requestFocus();
            });
            getPart().getLbCountFour().setOnMouseClicked(event -> {
                getPart().setCount(getCommonQuantity()[3].longValue());
                getPart().getQuantitySpn().requestFocus();
            });
            // 数量tips设置
            Tooltip countTip1 = new Tooltip(Integer.toString(getCommonQuantity()[0].getValue().intValue()));
            countTip1.setFont(new Font("Arial", 14));
            getPart().getLbCountOne().setTooltip(countTip1);
            Tooltip countTip2 = new Tooltip(Integer.toString(getCommonQuantity()[1].getValue().intValue()));
            countTip2.setFont(new Font("Arial", 14));
            getPart().getLbCountTwo().setTooltip(countTip2);
            Tooltip countTip3 = new Tooltip(Integer.toString(getCommonQuantity()[2].getValue().intValue()));
            countTip3.setFont(new Font("Arial", 14));
            getPart().getLbCountThree().setTooltip(countTip3);
            Tooltip countTip4 = new Tooltip(Integer.toString(getCommonQuantity()[3].getValue().intValue()));
            countTip4.setFont(new Font("Arial", 14));
            getPart().getLbCountFour().setTooltip(countTip4);

            // 金额设置
            TradeBindings.bindBigNumToDouble(getPart().getLbAmountOne().textProperty(), getCommonAmount()[0]);
            TradeBindings.bindBigNumToDouble(getPart().getLbAmountTwo().textProperty(), getCommonAmount()[1]);
            TradeBindings.bindBigNumToDouble(getPart().getLbAmountThree().textProperty(), getCommonAmount()[2]);
            TradeBindings.bindBigNumToDouble(getPart().getLbAmountFour().textProperty(), getCommonAmount()[3]);
            getPart().getLbAmountOne().setOnMouseClicked(event -> {
                getPart().setMoney(getCommonAmount()[0].getValue());
            });
            getPart().getLbAmountTwo().setOnMouseClicked(event -> {
                getPart().setMoney(getCommonAmount()[1].getValue());
            });
            getPart().getLbAmountThree().setOnMouseClicked(event -> {
                getPart().setMoney(getCommonAmount()[2].getValue());
            });
            getPart().getLbAmountFour().setOnMouseClicked(event -> {
                getPart().setMoney(getCommonAmount()[3].getValue());
            });
            // 金额tips设置
            BigDecimal bd1 = new BigDecimal(getCommonAmount()[0].getValue().doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
            Tooltip amountTip1 = new Tooltip(bd1.toString());
            amountTip1.setFont(new Font("Arial", 14));
            getPart().getLbAmountOne().setTooltip(amountTip1);
            BigDecimal bd2 = new BigDecimal(getCommonAmount()[1].getValue().doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
            Tooltip amountTip2 = new Tooltip(bd2.toString());
            amountTip2.setFont(new Font("Arial", 14));
            getPart().getLbAmountTwo().setTooltip(amountTip2);
            BigDecimal bd3 = new BigDecimal(getCommonAmount()[2].getValue().doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
            Tooltip amountTip3 = new Tooltip(bd3.toString());
            amountTip3.setFont(new Font("Arial", 14));
            getPart().getLbAmountThree().setTooltip(amountTip3);
            BigDecimal bd = new BigDecimal(getCommonAmount()[3].getValue().doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
            Tooltip amountTip4 = new Tooltip(bd.toString());
            amountTip4.setFont(new Font("Arial", 14));
            getPart().getLbAmountFour().setTooltip(amountTip4);

            // 总资产比例设置
            TradeBindings.bindToMoney(getPart().getLbTotalOne().textProperty(), getTotalAssetRate()[0]);
            TradeBindings.bindToMoney(getPart().getLbTotalTwo().textProperty(), getTotalAssetRate()[1]);
            TradeBindings.bindToMoney(getPart().getLbTotalThree().textProperty(), getTotalAssetRate()[2]);
            TradeBindings.bindToMoney(getPart().getLbTotalFour().textProperty(), getTotalAssetRate()[3]);
            getPart().getLbTotalOne().setOnMouseClicked(event -> {
                getPart().setCountPer(getTotalAssetRate()[0].getValue());
            });
            getPart().getLbTotalTwo().setOnMouseClicked(event -> {
                getPart().setCountPer(getTotalAssetRate()[1].getValue());
            });
            getPart().getLbTotalThree().setOnMouseClicked(event -> {
                getPart().setCountPer(getTotalAssetRate()[2].getValue());
            });
            getPart().getLbTotalFour().setOnMouseClicked(event -> {
                getPart().setCountPer(getTotalAssetRate()[3].getValue());
            });
            // 可买资金比例设置
            TradeBindings.bindToMoney(getPart().getLbCanbuyOne().textProperty(), getCanbuyRate()[0]);
            TradeBindings.bindToMoney(getPart().getLbCanbuyTwo().textProperty(), getCanbuyRate()[1]);
            TradeBindings.bindToMoney(getPart().getLbCanbuyThree().textProperty(), getCanbuyRate()[2]);
            TradeBindings.bindToMoney(getPart().getLbCanbuyFour().textProperty(), getCanbuyRate()[3]);
            getPart().getLbCanbuyOne().setOnMouseClicked(event -> {
                getPart().setCountPer(getCanbuyRate()[0].getValue());
            });
            getPart().getLbCanbuyTwo().setOnMouseClicked(event -> {
                getPart().setCountPer(getCanbuyRate()[1].getValue());
            });
            getPart().getLbCanbuyThree().setOnMouseClicked(event -> {
                getPart().setCountPer(getCanbuyRate()[2].getValue());
            });
            getPart().getLbCanbuyFour().setOnMouseClicked(event -> {
                getPart().setCountPer(getCanbuyRate()[3].getValue());
            });
            // 可卖证券比例设置
            TradeBindings.bindToMoney(getPart().getLbCansellOne().textProperty(), getCansellRate()[0]);
            TradeBindings.bindToMoney(getPart().getLbCansellTwo().textProperty(), getCansellRate()[1]);
            TradeBindings.bindToMoney(getPart().getLbCansellThree().textProperty(), getCansellRate()[2]);
            TradeBindings.bindToMoney(getPart().getLbCansellFour().textProperty(), getCansellRate()[3]);
            getPart().getLbCansellOne().setOnMouseClicked(event -> {
                getPart().setCountPer(getCansellRate()[0].getValue());
            });
            getPart().getLbCansellTwo().setOnMouseClicked(event -> {
                getPart().setCountPer(getCansellRate()[1].getValue());
            });
            getPart().getLbCansellThree().setOnMouseClicked(event -> {
                getPart().setCountPer(getCansellRate()[2].getValue());
            });
            getPart().getLbCansellFour().setOnMouseClicked(event -> {
                getPart().setCountPer(getCansellRate()[3].getValue());
            });
        });


        // Applied on every initControls call, so a refreshed autoSlice flag or threshold reaches
        // the part without any further step.
        getPart().setAutoSlice(isAutoSlice(), getSliceCountMax());

        // Default algo times reach the part's algo node only when the speed-algo switch is on;
        // otherwise the node keeps whatever it already had.
        if (isAlgoEnable()) {
            getPart().algoNode.setDefTime(getAlgoBeginTime(), getAlgoEndTime());
        }
        // Runs last, after the part has received the other settings.
        selectSecAccntMap();
    }
    
    /**
     * Always clears the current account selection first, and re-applies the presets only on the
     * buy side. Switching to sell therefore leaves no preset account selected, and a null map also
     * leaves the selection empty.
     */
    public void selectSecAccntMap(){
    	//先清除已选择的股东账户
    	getPart().getInstructionCcsBaseModel().getAccDisModel().clearSelect();
    	if (secAccntMap != null) {
    		if(getPart().getInstructionCcsBaseModel().isBuy()){
                Iterator<String> iterator = secAccntMap.keySet().iterator();
                while(iterator.hasNext()){
                	String secAccnt = iterator.next();
                	 // Each map entry is passed as an (account id, market) pair; with a HashMap,
                	 // the presets are applied in no fixed order.
                	 getPart().getInstructionCcsBaseModel().setPresetPstAcct(secAccnt, secAccntMap.get(secAccnt));
                }
    		}
		}
    }
    
    /**
     * Reapplies the decimal selection to the price spinner's editor after its content changes,
     * based on the priceChoose setting.
     */
    public void selectTwoOrAllPriceDecimal() {
    	
    	//内容变化后重新选择小数位数
    	 TextFieldUtils.selectTwoOrNoPriceDecimal(priceChoose, part.getPriceSpn().getEditor()); 
    }
    
    /**
     * Does the same as the method above, but for the protected-price spinner's editor.
     */
    public void selectTwoOrAllProtectedPriceDecimal() {
    	
    	//内容变化后重新选择小数位数
    	 TextFieldUtils.selectTwoOrNoPriceDecimal(priceChoose, part.getProtectedPriceSpn().getEditor()); 
    }
    
    /**
     * The accounts are re-selected first, then the direction-specific count or money is set. The
     * price is reset from getDefPrice only while the part reports itself active.
     */
    public void onBsChange(boolean buy) {
    	selectSecAccntMap();
        // 当买卖方向发生变化时
        setUserPreCount(buy);
        if (getPart().getActiveFlag()) {
            // 会影响买入或卖出价格
            getPart().setPrice(getDefPrice(buy));
        }
    }

    /**
     * A change of count strategy reloads the matching default (count or money) and raises the
     * price steps to at least the current tick.
     */
    public void onCountStgChange(boolean buy) {
        setUserPreCount(buy);
        setPriceSpinner();
    }

    /**
     * Only raises the steps and never lowers them. For example, with a tick of 0.01, an up/down
     * step of 0.005 becomes 0.01 while a left/right step of 0.05 stays as it is.
     */
    private void setPriceSpinner() {
        if (part == null) {
            return;
        }
        // 设置控件上下左右浮动最小值
        RefItem refItem = getPart().getValidRef();
        // Without a valid reference item the steps are left exactly as configured.
        if (refItem != null && getUpDownPriceFloat() < refItem.getPriceUnit()) {
            setUpDownPriceFloat(refItem.getPriceUnit());
        }
        if (refItem != null && getLeftRightPriceFloat() < refItem.getPriceUnit()) {
            setLeftRightPriceFloat(refItem.getPriceUnit());
        }
    }

    /**
     * Without a count strategy nothing changes, and without a valid reference item the count is
     * forced to 0.
     */
    private void setUserPreCount(boolean buy) {
        // 根据countStg的字段不同，设置不同的格值
        if (getPart().getCountStg() == null) { return; }
        if (getPart().getValidRef() == null) {
            getPart().setCount(0L);
            return;
        }

        // Strategy "1" fills the direction's default quantity and "5" fills its default money; any
        // other strategy leaves both untouched.
        String stg = getPart().getCountStg().getRaw();
        // 当因为买卖方向改变的时候，重置方向相关信息
        if (stg.equals("1")) {// 按数量
            if (buy) { // 买
                getPart().setCount(getBuyQuantity());
            } else {// 卖
                getPart().setCount(getSellQuantity());
            }
        } else if (stg.equals("5")) {// 按金额
            if (buy) { // 买
                getPart().setMoney(getBuyMoney());
            } else { // 卖
                getPart().setMoney(getSellMoney());
            }
        }
    }

    /**
     * Builds the default order price for a direction. A gear picks a base price through getPrice,
     * which is rounded HALF_UP to scale, then shifted by the direction's float. Unit "2" treats
     * the float as a percent; any other unit adds it directly. Finally buy prices are rounded down
     * and sell prices away from zero.
     */
    public double getDefPrice(boolean buy) {

        double price = 0;
        int gear = 0;
        double adjust = 0;
        // scale is static, so the decimal count taken from the current reference item applies to
        // every instance. It keeps its last value when a later item has no reference.
        if(getPart().getMarketItem().getRefItem() != null){
        	scale = getPart().getMarketItem().getRefItem().getScale();
        }
        
        if (buy) {
            // A null buy gear falls back to -1, which getFitablePrice resolves through
            // getSellPrice, starting at level 1.
            if (getBuyPriceGear() == null) {
                gear = -1;
            } else {
                gear = Integer.parseInt(getBuyPriceGear());
            }
            price = getPrice(gear);
            // A buy with no usable price returns 0; the sell branch returns the non-positive price
            // itself.
            if (price <= 0) {
                return 0;
            }
            // bg keeps the unrounded quote. The additive branch adds to that, while the percentage
            // branch rebuilds from the rounded price, and the final setScale rounds both.
            BigDecimal bg = new BigDecimal(String.valueOf(price));
            // 四舍五入
            price = bg.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();

            if (getBuyPriceFloat() == null) {
                adjust = 0;
            } else {
                adjust = getBuyPriceFloat();
            }

            // Unit "2" multiplies by 1 plus the float divided by 100. For example, 10.000 with a
            // float of 1.5 gives 10 × 1.015 = 10.15, kept as 10.150 at scale 3. Another unit adds
            // the float instead: 10 + 1.5 = 11.5.
            if ("2".equals(getBuyPriceUnit())) {
                bg = new BigDecimal(String.valueOf(price))
                        .multiply(BigDecimal.ONE.add(new BigDecimal(String.valueOf(adjust)).movePointLeft(2)));
            } else {
                bg = bg.add(new BigDecimal(String.valueOf(adjust)));
            }

            // 向下取值
            price = bg.setScale(scale, BigDecimal.ROUND_DOWN).doubleValue();
        } else {
            // A null sell gear falls back to 1, which getFitablePrice resolves through
            // getBuyPrice, starting at level 1.
            if (getSellPriceGear() == null) {
                gear = 1;
            } else {
                gear = Integer.parseInt(getSellPriceGear());
            }
            price = getPrice(gear);
            if (price <= 0) {
                return price;
            }
            BigDecimal bg = new BigDecimal(String.valueOf(price));
            // 四舍五入
            price = bg.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();

            if (getSellPriceFloat() == null) {
                adjust = 0;
            } else {
                adjust = getSellPriceFloat();
            }

            // The sell side uses the same percent-or-add rule. Its final ROUND_UP means that
            // 10.1231 at scale 3 becomes 10.124, whereas the buy side's ROUND_DOWN would give
            // 10.123.
            if ("2".equals(getSellPriceUnit())) {
                bg = new BigDecimal(String.valueOf(price))
                        .multiply(BigDecimal.ONE.add(new BigDecimal(String.valueOf(adjust)).movePointLeft(2)));
            } else {
                bg = bg.add(new BigDecimal(String.valueOf(adjust)));
            }

            // 向上取值
            price = bg.setScale(scale, BigDecimal.ROUND_UP).doubleValue();
        }
        // Callers such as onBsChange pass this straight to the part's price, so a 0 or negative
        // value also reaches the part.
        return price;

    }

    /**
     * Gear -100 gives the down-limit price, 100 the up-limit price and 0 the current price. Any
     * other value goes to getFitablePrice, with 0 returned when no part is attached.
     */
    public double getPrice(int gear) {
        switch (gear) {
        case -100:
            return getPart().getMarketItem().getDownLimitPrice();
        case 100:
            return getPart().getMarketItem().getUpLimitPrice();
        case 0:
            return getPart().getMarketItem().getNowPrice();
        default:
            if (getPart() != null) {
                return getFitablePrice(gear);
            } else {
                return 0;
            }
        }
    }

    /**
     * Positive raw values walk the getBuyPrice levels and negative ones walk the getSellPrice
     * levels. If every level tried is 0 or below, the current price is used, or the close price
     * when the current price is 0.
     */
    private double getFitablePrice(int raw) {
        double price = 0;
        if (raw > 0) {
            // Starts at level raw and steps toward level 1 until a price is positive. For example,
            // raw 3 tries getBuyPrice(2), then (1), then (0). A raw value above 10 skips the loop
            // entirely.
            while (price <= 0 && raw > 0 && raw <= 10) {
                price = getPart().getMarketItem().getBuyPrice(raw - 1);
                raw--;
            }
        }

        // This block runs only for negative input, because the positive loop always finishes with
        // raw at 0 or above. For example, -2 tries getSellPrice(1) and then getSellPrice(0).
        if (raw < 0) {
            raw = Math.abs(raw);
            while (price <= 0 && raw > 0 && raw <= 10) {
                price = getPart().getMarketItem().getSellPrice(raw - 1);
                raw--;
            }
        }
        // This fallback also covers raw values whose magnitude is above 10, since those never
        // enter either loop.
        if (price <= 0) {
            price = (getPart().getMarketItem().getNowPrice() == 0 ? getPart().getMarketItem().getClosePrice()
                                                       : getPart().getMarketItem().getNowPrice());
        }
        return price;
    }

    /**
     * Sets the defaults that apply until saved settings are loaded. Some of them replace field
     * initialisers: for example, both price units become "2" with a float of 0.0, so the default
     * price equals the chosen quote level.
     */
    private void initSet() {
        // 委托后清空
        setClearAfterOrder(true);
        // 委托是否弹框
        setPopBeforeOrder(true);
        // 撤单是否弹框
        setPopBeforeCancel(true);

        /** 价格精度选择 */
        setPriceChoose(1);

        /** 价格上下左右浮动 */
        setUpDownPriceFloat(0.01);
        setLeftRightPriceFloat(0.05);

        /** 数量上下左右浮动 */
        setUpDownQuantityFloat(1000);
        setLeftRightQuantityFloat(5000);

        /** 金额上下左右浮动 */
        setUpDownMoneyFloat(10000);
        setLeftRightMoneyFloat(50000);

        /** 买入的价格设置 */
        setBuyPriceGear(Integer.toString(-1));
        // With unit "2" and a float of 0.0, getDefPrice multiplies by exactly 1, so only rounding
        // changes the quote.
        setBuyPriceFloat(0.0);
        setBuyPriceUnit("2");

        /** 卖出的价格设置 */
        setSellPriceGear(Integer.toString(1));
        setSellPriceFloat(0.0);
        setSellPriceUnit("2");

        /** 委托数量买默认值 */
        setBuyQuantity(0L);
        /** 委托数量卖默认值 */
        setSellQuantity(0L);

        /** 是否开启自动拆单 */
        setAutoSlice(false);

        /** 自动拆单的阈值 */
        setSliceCountMax(1000000L);

        /** 委托金额买默认值 */
        setBuyMoney(0.0);

        /** 委托金额卖默认值 */
        setSellMoney( 0.0);

        // The quantity unit is stored here; getUserSetting does not overwrite it.
        setUnit("1");
        /** 初始化常用数量、金额和比例属性 */
        for (int i = 0; i < DEF_NUM; i++) {
            // Creates fresh property objects in every slot. Any binding made in initControls
            // before this point would still point at the old objects.
            commonQuantity[i] = new SimpleIntegerProperty();
            commonAmount[i] = new SimpleDoubleProperty();
            totalAssetRate[i] = new SimpleDoubleProperty();
            canbuyRate[i] = new SimpleDoubleProperty();
            cansellRate[i] = new SimpleDoubleProperty();
        }

        // The default quick-pick quantities and amounts are 100000, 50000, 20000 and 10000, in
        // label order from one to four.
        commonQuantity[0].set(100000);
        commonQuantity[1].set(50000);
        commonQuantity[2].set(20000);
        commonQuantity[3].set(10000);
        commonAmount[0].set(100000.0);
        commonAmount[1].set(50000.0);
        commonAmount[2].set(20000.0);
        commonAmount[3].set(10000.0);
        
        // Each default ratio row holds the percentages 100, 50, 33.33 and 25, in slot order.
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

        /** 极速算法默认开始时间 */
        setAlgoBeginTime("09:30:00");
        /** 极速算法默认结束时间 */
        setAlgoEndTime("14:59:00");
    }

    /**
     * Copies a saved CcsTradeSettings into the fields. Flag strings count as true only when they
     * equal "1". The five preset lists are copied later, on the FX thread.
     */
    private void getUserSetting(CcsTradeSettings settings) {

        // 委托后是否清空
        setClearAfterOrder(settings.getClearAfterOrder().equals("1"));
        // 弹出委托对话框
        setPopBeforeOrder(settings.getPopBeforeOrder().equals("1"));
        // 弹出撤单对话框
        setPopBeforeCancel(settings.getPopBeforeCancel().equals("1"));
        // 委托后自动执行未成交查询
        setUnfinishedAfterOrder(settings.getUnfinishedAfterOrder().equals("1"));

        // 价格精度选择
        setPriceChoose(settings.getPriceChoose());

        // 价格控件上下箭头浮动
        setUpDownPriceFloat(settings.getUpDownPriceFloat());
        // 价格控件左右箭头浮动
        setLeftRightPriceFloat(settings.getLeftRightPriceFloat());

        // 数量控件上下箭头浮动
        setUpDownQuantityFloat(settings.getUpDownQuantityFloat());
        // 数量控件左右箭头浮动
        setLeftRightQuantityFloat(settings.getLeftRightQuantityFloat());

        // 金额控件上下箭头浮动
        setUpDownMoneyFloat(settings.getUpDownMoneyFloat());
        // 金额控件左右箭头浮动
        setLeftRightMoneyFloat(settings.getLeftRightMoneyFloat());

        // 委托价格买默认值
        setBuyPriceGear(settings.getBuyPriceGear());
        setBuyPriceFloat(settings.getBuyPriceFloat());
        // 买价格的单位
        setBuyPriceUnit(settings.getBuyPriceUnit());

        // 委托价格卖默认值
        setSellPriceGear(settings.getSellPriceGear());
        setSellPriceFloat(settings.getSellPriceFloat());
        // 卖价格的单位
        setSellPriceUnit(settings.getSellPriceUnit());

        // 委托数量买默认值
        setBuyQuantity(settings.getBuyQuantity());
        // 委托数量卖默认值
        setSellQuantity(settings.getSellQuantity());

        // 是否开启自动拆单
        setAutoSlice(settings.getAutoSlice().equals("1"));
        // 自动拆单的阈值
        setSliceCountMax(settings.getSliceCountMax());

        // 委托金额买默认值
        setBuyMoney(settings.getBuyMoney());
        // 委托金额卖默认值
        setSellMoney(settings.getSellMoney());
        
        // Only menu "200058" with a non-null array rebuilds the account map. For other menus, or a
        // null array, the map keeps its previous contents.
        JsonArray json = settings.getDefaultAccounts();
		if ("200058".equals(menuId) && json != null) {
			// The map is created anew, so accounts from an earlier load do not survive a reload
			// for this menu.
			secAccntMap = new HashMap<>();
			for(int i = 0 ; i < json.size() ; i++){
				// Each top-level element must be an object whose "subNodes" array holds objects
				// with "id" and "market" strings.
				JsonArray nodes = json.get(i).getAsJsonObject().get("subNodes").getAsJsonArray();
				for(int j = 0 ; j < nodes.size(); j++){
					secAccnt = nodes.get(j).getAsJsonObject().get("id").getAsString();
					market = nodes.get(j).getAsJsonObject().get("market").getAsString();
					// If an id appears twice, the later entry's market replaces the earlier one.
					secAccntMap.put(secAccnt, market);
				}
			}
        	
        }
        
        /** 设置算法开始时间 */
        if (!StringUtils.isEmpty(settings.getArithDefBeginTime())) {
            // An empty saved time keeps the current value, which is the initSet default unless an
            // earlier load replaced it.
            setAlgoBeginTime(settings.getArithDefBeginTime());
        }
        /** 设置算法结束时间 */
        if (!StringUtils.isEmpty(settings.getArithDefEndTime())) {
            setAlgoEndTime(settings.getArithDefEndTime());
        }
        /** 设置极速算法开关 */
        setAlgoEnable(settings.isEnabled());
        // 委托数量和金额比例
        Platform.runLater(() -> {
            // Writes to the same property objects that initControls binds the labels to, so the
            // bound label text follows the update. Each saved list needs at least DEF_NUM entries.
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
     * 类型加载
     * 
     * @param funcPanelType
     * @param menuId
     */
    public void setType(String funcPanelType, String menuId) {
        // Sets the key pair used for the settings lookup in doSet and reload. If either is null,
        // both fall back to building the controls from the current values.
        this.funcPanelType = funcPanelType;
        this.menuId = menuId;
    }

    /**
     * The part is the only link to the UI controls and market data. Until it is set, reload,
     * initControls and setPriceSpinner return early.
     */
    public void setPart(InstructionHkwolunBasePart instrucitonCcsBasePart) {
        this.part = instrucitonCcsBasePart;

    }

    private InstructionHkwolunBasePart getPart() {
        return part;
    }

    public boolean isAlgoEnable() {
        return algoEnable;
    }

    public void setAlgoEnable(boolean algoEnable) {
        this.algoEnable = algoEnable;
    }

    /**
     * The property object itself is handed to SpinnerUtils in initControls, not a copy of its
     * current value.
     */
    public final DoubleProperty upDownPriceFloatProperty() {
        return this.upDownPriceFloat;
    }

    public final double getUpDownPriceFloat() {
        return this.upDownPriceFloatProperty().get();
    }

    /**
     * Both initSet and getUserSetting write through this setter. setPriceSpinner can raise the
     * value afterwards to match the tick.
     */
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
     * priceChoose is passed to TextFieldUtils by the two decimal-selection methods; initSet gives
     * it 1.
     */
    public int getPriceChoose() {
        return priceChoose;
    }

    /**
     * getUserSetting overwrites this with the saved value, which the two decimal-selection methods
     * then use.
     */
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

    public boolean isUnfinishedAfterOrder() {
        return unfinishedAfterOrder;
    }

    public void setUnfinishedAfterOrder(boolean unfinishedAfterOrder) {
        this.unfinishedAfterOrder = unfinishedAfterOrder;
    }

}
