/*
 * Holds one user's order-entry presets and applies them to an order-entry panel (the part).
 * Defaults come from initSet once injection is done. doSet, or the SETTINGS_REFRESH handler, then
 * loads a CcsTradeSettings record for the funcPanelType/menuId pair given to setType and copies it
 * in through getUserSetting. initControls then pushes arrow-key step sizes, the four-slot preset
 * labels, click handlers, slicing and algo defaults onto the part. On buy/sell or count-strategy
 * changes the panel calls onBsChange or onCountStgChange, which reselect preset accounts, fill in
 * quantity or money, and compute a default price. setPart must be called before any control wiring
 * happens.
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
import cms.tmx.instructions.viewers.abroad.InstAbroadFutBasePart;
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
import javafx.scene.text.Font;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 用户通用预设类
 *
 */
@Creatable
public class UserPreCtrlAbroad {
    /**
     * Event bus: init subscribes the reload handler for SETTINGS_REFRESH on it, and close removes
     * that same handler instance.
     */
    @Inject
    protected MEventService es;

    /**
     * 用户设置服务
     */
    @Inject
    private IUserSettingsService usMng;
    /**
     * 界面类型
     */
    private String funcPanelType;

    /**
     * 界面ID
     */
    private String menuId;
    /**
     * 相关的区间选择器部件
     */
    private InstAbroadFutBasePart part;

    /**
     * Size of every preset array. initControls and getUserSetting address slots 0 to 3 directly,
     * so the label wiring depends on there being exactly four.
     */
    private static final int DEF_NUM = 4;

    /**
     * 小数点位数
     */
    private static int scale = 3;

    /**
     * 下单后是否清空所有输入项
     */
    private boolean clearAfterOrder = true;

    /**
     * 委托确认
     */
    private boolean popBeforeOrder = true;

    /**
     * 撤单确认
     */
    private boolean popBeforeCancel = true;

    /**
     * 是否追加打开未完成窗口
     */
    private boolean unfinishedAfterOrder = false;

    /**
     * 默认选择两位小数1、默认选择全部小数2
     */
    private int priceChoose;

    /**
     * 买入价格档位，档位如下：
     * 1 买1
     * 2 买2
     * ......
     * 10 买10
     * -1 卖1
     * -2 卖2
     * ......
     * -10 卖10
     */
    private String buyPriceGear  = "-1";

    /**
     * 买入价格浮动
     */
    private Double buyPriceFloat = 0.0;

    /**
     * 买入价格单位
     * 1 跳档
     * 2 比例
     */
    private String buyPriceUnit = "1";

    /**
     * 卖出价格档位，档位如下：
     * 1 买1
     * 2 买2
     * ......
     * 10 买10
     * -1 卖1
     * -2 卖2
     * ......
     * -10 卖10
     */
    private String sellPriceGear;

    /**
     * 卖出价格浮动
     */
    private Double sellPriceFloat;

    /**
     * 卖出价格单位
     * 1 跳档
     * 2 比例
     */
    private String sellPriceUnit;

    /**
     * 是否启用拆单设置中的配置项
     */
    private boolean algoEnable = false;

    /**
     * 拆单默认开始时间
     */
    private String algoBeginTime = "";

    /**
     * 拆单默认结束时间
     */
    private String algoEndTime = "";

    /**
     * Two step sizes handed to SpinnerUtils.addDoubleArrowKeyHandler for the price spinner.
     * setPriceSpinner raises both to at least the reference contract's price unit.
     */
    private DoubleProperty upDownPriceFloat = new SimpleDoubleProperty(0);
    private DoubleProperty leftRightPriceFloat = new SimpleDoubleProperty(0);

    /**
     * 用户买入数量
     */
    private Long buyQuantity;

    /**
     * 用户卖出数量
     */
    private Long sellQuantity;

    /**
     * Quantity spinner step sizes (1000 and 5000 after initSet), handed to
     * SpinnerUtils.addIntArrowKeyHandler.
     */
    private LongProperty upDownQuantityFloat = new SimpleLongProperty(0);
    private LongProperty leftRightQuantityFloat = new SimpleLongProperty(0);

    /**
     * 是否自动拆单
     */
    private boolean autoSlice = false;
    /**
     * 自动拆单子委托数
     */
    private Long sliceCountMax;

    /**
     * 用户买入金额
     */
    private Double buyMoney;

    /**
     * 用户卖出金额
     */
    private Double sellMoney;
    /**
     * Money spinner step sizes (10000 and 50000 after initSet), handed to the double arrow-key
     * handler for the money spinner.
     */
    private DoubleProperty upDownMoneyFloat = new SimpleDoubleProperty(0);
    private DoubleProperty leftRightMoneyFloat = new SimpleDoubleProperty(0);

    /**
     * 默认委托数量
     */
    private IntegerProperty commonQuantity[] = new SimpleIntegerProperty[DEF_NUM];

    /**
     * 默认委托金额
     */
    private DoubleProperty commonAmount[] = new SimpleDoubleProperty[DEF_NUM];

    /**
     * 单笔委托买入金额占账户总资产百分比Grouping of Rate of buy amount of single order in total assets of the account
     */
    private DoubleProperty totalAssetRate[] = new SimpleDoubleProperty[DEF_NUM];

    /**
     * 单笔委托买入金额占委托账户最大可买入金额百分比
     */
    private DoubleProperty canbuyRate[] = new SimpleDoubleProperty[DEF_NUM];

    /**
     * 单笔委托卖出数量占委托账户最大可卖出数量百分比
     */
    private DoubleProperty cansellRate[] = new SimpleDoubleProperty[DEF_NUM];

    /**
     * 币种
     */
    private String unit;

    /**
     * Preset account id to market map. getUserSetting rebuilds it only for one specific menuId;
     * while it is null, selectSecAccntMap only clears the selection.
     */
    private Map<String, String> secAccntMap;
    /**
     * Together with secAccnt, holds the values of the last node parsed in getUserSetting's account
     * loop before it is put into secAccntMap.
     */
    private String market;
    private String secAccnt;
    /**
     * Logger for this class
     */
    private static final Logger logger = LogManager.getLogger(UserPreCtrlAbroad.class);

    public boolean isClearAfterOrder() {
        return clearAfterOrder;
    }

    public void setClearAfterOrder(boolean clearAfterOrder) {
        this.clearAfterOrder = clearAfterOrder;
    }

    /**
     * 初始化
     *
     */
    @PostConstruct
    public void init() {
        // Subscribing happens before defaults are set, but reload returns at once while part is
        // null, so refresh events before setPart change nothing.
        es.subscribe(MxDict.SETTINGS_REFRESH, reload);
        // 设置默认数据
        initSet();
    }

    /**
     * reload is a single field instance, so the handler removed here is the same object that init
     * subscribed.
     */
    @PreDestroy
    private void close() {
        es.unSubscribe(MxDict.SETTINGS_REFRESH, reload);
    }

    /**
     * set setting
     *
     * @throws MException
     */
    public void doSet() throws MException {
        // Settings can only be looked up when both keys are set. Otherwise the controls are wired
        // with whatever values are already in the fields, which are the initSet defaults unless
        // changed.
        if (funcPanelType != null && menuId != null) {
            try {
                // A result that is not a CcsTradeSettings is ignored, so the current values stay.
                BaseSettings baseSettings = usMng.getSettingsDetail(funcPanelType, menuId);
                if (baseSettings instanceof CcsTradeSettings) {
                    // cast settings
                    getUserSetting(CcsTradeSettings.class.cast(baseSettings));
                }
            } catch (MException ex) {
                // The failure goes back to the caller, but the finally block still runs
                // initControls first. The panel is therefore wired with the defaults, or with
                // whatever getUserSetting copied before it failed.
                throw ex;
            } finally {
                initControls();
            }
        } else {
            initControls();
        }
    }

    /**
     * initialize contronl
     */
    public void initControls() {
        // Every step below dereferences the part, so without setPart this method does nothing.
        if (part == null) {
            return;
        }
        // Raises the price step sizes to the contract's price unit before the arrow-key handlers
        // are attached to the price spinner.
        setPriceSpinner();
        // 价格调节
        SpinnerUtils.addDoubleArrowKeyHandler(getPart().getPriceSpn(), upDownPriceFloatProperty(), leftRightPriceFloatProperty());

        // 数量调节
        SpinnerUtils.addIntArrowKeyHandler(getPart().getQuantitySpn(), upDownQuantityFloatProperty(), leftRightQuantityFloatProperty());

        // 金额调节
        SpinnerUtils.addDoubleArrowKeyHandler(getPart().getMoneySpn(), upDownMoneyFloatProperty(), leftRightMoneyFloatProperty());

        // Label work is queued on the FX thread. getUserSetting queues its preset updates earlier
        // in the same doSet or reload call, and runLater tasks run in submission order, so the
        // bindings and tooltips below see the loaded values.
        Platform.runLater(() -> {
            // 默认数量 1
            TradeBindings.bindBigNumToInt(getPart().getLbCountOne().textProperty(), getCommonQuantity()[0]);
            TradeBindings.bindBigNumToInt(getPart().getLbCountTwo().textProperty(), getCommonQuantity()[1]);
            TradeBindings.bindBigNumToInt(getPart().getLbCountThree().textProperty(), getCommonQuantity()[2]);
            TradeBindings.bindBigNumToInt(getPart().getLbCountFour().textProperty(), getCommonQuantity()[3]);

            // Clicking a quantity preset label writes that preset into the part's count and moves
            // focus to the quantity spinner.
            getPart().getLbCountOne().setOnMouseClicked(e -> {
                getPart().setCount(getCommonQuantity()[0].longValue());
                getPart().getQuantitySpn().requestFocus();
            });
            getPart().getLbCountTwo().setOnMouseClicked(e -> {
                getPart().setCount(getCommonQuantity()[1].longValue());
                getPart().getQuantitySpn().requestFocus();
            });
            getPart().getLbCountThree().setOnMouseClicked(e -> {
                getPart().setCount(getCommonQuantity()[2].longValue());
                getPart().getQuantitySpn().requestFocus();
            });
            getPart().getLbCountFour().setOnMouseClicked(e -> {
                getPart().setCount(getCommonQuantity()[3].longValue());
                getPart().getQuantitySpn().requestFocus();
            });

            // Tooltip text is a snapshot taken now, not a binding. If a preset changes without
            // initControls running again, the label text updates but the tooltip keeps the old
            // number.
            Tooltip tip1 = new Tooltip(Integer.toString(getCommonQuantity()[0].getValue()));
            tip1.setFont(new Font("Arial", 14));
            getPart().getLbCountOne().setTooltip(tip1);
            Tooltip tip2 = new Tooltip(Integer.toString(getCommonQuantity()[1].getValue()));
            tip2.setFont(new Font("Arial", 14));
            getPart().getLbCountTwo().setTooltip(tip2);
            Tooltip tip3 = new Tooltip(Integer.toString(getCommonQuantity()[2].getValue()));
            tip3.setFont(new Font("Arial", 14));
            getPart().getLbCountThree().setTooltip(tip3);
            Tooltip tip4 = new Tooltip(Integer.toString(getCommonQuantity()[3].getValue()));
            tip4.setFont(new Font("Arial", 14));
            getPart().getLbCountFour().setTooltip(tip4);

            // 默认金额 2
            TradeBindings.bindBigNumToDouble(getPart().getLbAmountOne().textProperty(), getCommonAmount()[0]);
            TradeBindings.bindBigNumToDouble(getPart().getLbAmountTwo().textProperty(), getCommonAmount()[1]);
            TradeBindings.bindBigNumToDouble(getPart().getLbAmountThree().textProperty(), getCommonAmount()[2]);
            TradeBindings.bindBigNumToDouble(getPart().getLbAmountFour().textProperty(), getCommonAmount()[3]);
            // Money preset clicks only set the part's money; unlike the quantity labels, they do
            // not move focus.
            getPart().getLbAmountOne().setOnMouseClicked(e -> {
                getPart().setMoney(getCommonAmount()[0].getValue());
            });
            getPart().getLbAmountTwo().setOnMouseClicked(e -> {
                getPart().setMoney(getCommonAmount()[1].getValue());
            });
            getPart().getLbAmountThree().setOnMouseClicked(e -> {
                getPart().setMoney(getCommonAmount()[2].getValue());
            });
            getPart().getLbAmountFour().setOnMouseClicked(e -> {
                getPart().setMoney(getCommonAmount()[3].getValue());
            });

            // new BigDecimal(double) takes the exact binary value, which is then rounded half-up
            // to two places for display. For example, 100000.0 shows as "100000.00" and 12345.678
            // shows as "12345.68".
            BigDecimal bd = new BigDecimal(getCommonAmount()[0].getValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
            Tooltip tip5 = new Tooltip(bd.toString());
            tip5.setFont(new Font("Arial", 14));
            getPart().getLbAmountOne().setTooltip(tip5);
            BigDecimal bd2 = new BigDecimal(getCommonAmount()[1].getValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
            Tooltip tip6 = new Tooltip(bd2.toString());
            tip6.setFont(new Font("Arial", 14));
            getPart().getLbAmountTwo().setTooltip(tip6);
            BigDecimal bd3 = new BigDecimal(getCommonAmount()[2].getValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
            Tooltip tip7 = new Tooltip(bd3.toString());
            tip7.setFont(new Font("Arial", 14));
            getPart().getLbAmountThree().setTooltip(tip7);
            BigDecimal bd4 = new BigDecimal(getCommonAmount()[3].getValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
            Tooltip tip8 = new Tooltip(bd4.toString());
            tip8.setFont(new Font("Arial", 14));
            getPart().getLbAmountFour().setTooltip(tip8);

            // 单笔委托买入金额占账户总资产百分比
            TradeBindings.bindToMoney(getPart().getLbTotalOne().textProperty(), getTotalAssetRate()[0]);
            TradeBindings.bindToMoney(getPart().getLbTotalTwo().textProperty(), getTotalAssetRate()[1]);
            TradeBindings.bindToMoney(getPart().getLbTotalThree().textProperty(), getTotalAssetRate()[2]);
            TradeBindings.bindToMoney(getPart().getLbTotalFour().textProperty(), getTotalAssetRate()[3]);
            getPart().getLbTotalOne().setOnMouseClicked(e -> {
                getPart().setCountPer(getTotalAssetRate()[0].getValue());
            });
            getPart().getLbTotalTwo().setOnMouseClicked(e -> {
                getPart().setCountPer(getTotalAssetRate()[1].getValue());
            });
            getPart().getLbTotalThree().setOnMouseClicked(e -> {
                getPart().setCountPer(getTotalAssetRate()[2].getValue());
            });
            getPart().getLbTotalFour().setOnMouseClicked(e -> {
                getPart().setCountPer(getTotalAssetRate()[3].getValue());
            });

            // 单笔委托买入金额占委托账户最大可买入金额百分比
            TradeBindings.bindToMoney(getPart().getLbCanbuyOne().textProperty(), getCanbuyRate()[0]);
            TradeBindings.bindToMoney(getPart().getLbCanbuyTwo().textProperty(), getCanbuyRate()[1]);
            TradeBindings.bindToMoney(getPart().getLbCanbuyThree().textProperty(), getCanbuyRate()[2]);
            TradeBindings.bindToMoney(getPart().getLbCanbuyFour().textProperty(), getCanbuyRate()[3]);
            getPart().getLbCanbuyOne().setOnMouseClicked(e -> {
                getPart().setCountPer(getCanbuyRate()[0].getValue());
            });
            getPart().getLbCanbuyTwo().setOnMouseClicked(e -> {
                getPart().setCountPer(getCanbuyRate()[1].getValue());
            });
            getPart().getLbCanbuyThree().setOnMouseClicked(e -> {
                getPart().setCountPer(getCanbuyRate()[2].getValue());
            });
            getPart().getLbCanbuyFour().setOnMouseClicked(e -> {
                getPart().setCountPer(getCanbuyRate()[3].getValue());
            });

            // 单笔委托卖出数量占委托账户最大可卖出数量百分比
            TradeBindings.bindToMoney(getPart().getLbCansellOne().textProperty(), getCansellRate()[0]);
            TradeBindings.bindToMoney(getPart().getLbCansellTwo().textProperty(), getCansellRate()[1]);
            TradeBindings.bindToMoney(getPart().getLbCansellThree().textProperty(), getCansellRate()[2]);
            TradeBindings.bindToMoney(getPart().getLbCansellFour().textProperty(), getCansellRate()[3]);
            getPart().getLbCansellOne().setOnMouseClicked(e -> {
                getPart().setCountPer(getCansellRate()[0].getValue());
            });
            getPart().getLbCansellTwo().setOnMouseClicked(e -> {
                getPart().setCountPer(getCansellRate()[1].getValue());
            });
            getPart().getLbCansellThree().setOnMouseClicked(e -> {
                getPart().setCountPer(getCansellRate()[2].getValue());
            });
            getPart().getLbCansellFour().setOnMouseClicked(e -> {
                getPart().setCountPer(getCansellRate()[3].getValue());
            });
        });
        // 自动拆单预设
        getPart().setAutoSlice(isAutoSlice(), getSliceCountMax());
        // 拆单设置
        if (isAlgoEnable()) {
            // Default algo times are pushed to the part only when the setting is enabled;
            // otherwise the part keeps its own times.
            getPart().algoNode.setDefTime(getAlgoBeginTime(), getAlgoEndTime());
        }

        // secAccntMap 特殊处理一下
        selectSecAccntMap();
    }

    /**
     * Always clears the account selection first. Presets are then applied only on the buy side, so
     * on the sell side the selection stays empty. Each map entry passes an account id and its
     * market to setPresetPstAcct.
     */
    public void selectSecAccntMap() {
        getPart().getInstructionCcsBaseModel().getAccDisModel().clearSelect();
        // 默认证券账户
        if (secAccntMap != null && getPart().getInstructionCcsBaseModel().isBuy()) {
            for (String key : secAccntMap.keySet()) {
                getPart().getInstructionCcsBaseModel().setPresetPstAcct(key, secAccntMap.get(key));
            }
        }
    }

    /**
     * select two or all decimal
     */
    public void selectTwoOrAllPriceDecimal() {
        // priceChoose (1 after initSet, else from settings) is passed to TextFieldUtils to choose
        // how much of the price editor's text is selected. This method uses part without a null
        // check.
        TextFieldUtils.selectTwoOrNoPriceDecimal(priceChoose, part.getPriceSpn().getEditor());
    }

    /**
     * select two or all decimal for protected price
     */
    public void selectTwoOrAllProtectedPriceDecimal() {
    }


    /**
     * 买卖变化事件
     *
     * @param buy 是否买入
     */
    public void onBsChange(boolean buy) {
        // 证券账户
        selectSecAccntMap();
        // 设置下单量金额
        setUserPreCount(buy);
        // Account and quantity/money presets are refreshed on every side change, but the default
        // price is written only while the part reports itself active.
        if (getPart().getActiveFlag()) {
            getPart().setPrice(getDefPrice(buy));
        }
    }

    /**
     * 变化事件
     *
     * @param buy 是否买入
     */
    public void onCountStgChange(boolean buy) {
        // 设置下单量金额
        setUserPreCount(buy);
        // A strategy change can come with a different reference contract, so the price step sizes
        // are checked again against its price unit.
        setPriceSpinner();
    }

    /**
     * set price step
     */
    private void setPriceSpinner() {
        if (part == null) {
            return;
        }
        // The steps are only ever raised, never lowered. With a price unit of 0.2, the defaults
        // 0.01 and 0.05 both become 0.2; a step already at 0.5 stays at 0.5.
        RefItem refItem = getPart().getValidRef();
        if (refItem != null && getUpDownPriceFloat() < refItem.getPriceUnit()) {
            setUpDownPriceFloat(refItem.getPriceUnit());
        }
        if (refItem != null && getLeftRightPriceFloat() < refItem.getPriceUnit()) {
            setLeftRightPriceFloat(refItem.getPriceUnit());
        }
    }


    /**
     * setUserPreCount
     *
     * @param buy 是否买入
     */
    private void setUserPreCount(boolean buy) {
        // 设置下单量金额
        if (getPart().getCountStg() == null) {
            // With no count strategy chosen, quantity and money are left as they are.
            return;
        }
        // 参考合约
        if (getPart().getValidRef() == null) {
            // Without a valid reference contract the count is reset to 0 and money is left
            // unchanged.
            getPart().setCount(0L);
            return;
        }
        String stg = getPart().getCountStg().getRaw();
        // Strategy "1" fills the count from the buy or sell quantity and "5" fills money from the
        // buy or sell money. Any other raw value leaves both untouched.
        if (stg.equals("1")) {
            if (buy) {
                getPart().setCount(getBuyQuantity());
            } else {
                getPart().setCount(getSellQuantity());
            }
        } else if (stg.equals("5")) {
            if (buy) {
                getPart().setMoney(getBuyMoney());
            } else {
                getPart().setMoney(getSellMoney());
            }
        }
    }

    /**
     * getDefPrice
     *
     * @param buy
     * @return
     */
    public double getDefPrice(boolean buy) {
        // Picks a book level from the gear (buy falls back to -1 when null, sell to 1) and rounds
        // that price half-up to the contract scale. It then applies the float, either as a
        // percentage (unit "2") or as an absolute amount. Finally buy is rounded down and sell is
        // rounded up. Example with scale 2: price 10.005 becomes 10.01; a 1.5 percent float gives
        // 10.16015, so buy 10.16 and sell 10.17.
        double myprice = 0;
        int levelNumber = 0;
        double myfloatPrice = 0D;
        if (getPart().getMarketItem().getRefItem() != null) {
            // scale is static, so the value set here is shared by every instance. Without a
            // reference item the previous value stays, starting at 3.
            this.scale = getPart().getMarketItem().getRefItem().getScale();
        }
        if (buy) {
            if (getBuyPriceGear() == null) {
                levelNumber = -1;
            } else {
                // The gear string must be an integer, or parseInt throws NumberFormatException.
                levelNumber = Integer.parseInt(getBuyPriceGear());
            }
            myprice = getPrice(levelNumber);
            // With no usable price the buy side returns 0, while the sell side returns the
            // non-positive price itself.
            if (myprice <= 0) {
                return 0;
            }
            // Going through String.valueOf gives the decimal the double prints as, rather than its
            // full binary expansion, so 10.005 stays 10.005.
            BigDecimal bg = new BigDecimal(String.valueOf(myprice));
            myprice = bg.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
            if (getBuyPriceFloat() == null) {
                myfloatPrice = 0D;
            } else {
                myfloatPrice = getBuyPriceFloat();
            }
            // Percentage float: price times (1 + float/100). For example, 10.01 with a float of 2
            // gives 10.01 × 1.02 = 10.2102 before the final rounding.
            if ("2".equals(getBuyPriceUnit())) { // 按比例
                bg = new BigDecimal(String.valueOf(myprice))
                        .multiply(BigDecimal.ONE.add(new BigDecimal(String.valueOf(myfloatPrice)).movePointLeft(2)));
            } else {
                // Absolute float: added directly. For example, 10.01 with a float of 0.03 gives
                // 10.04.
                bg = bg.add(new BigDecimal(String.valueOf(myfloatPrice)));
            }
            // ROUND_DOWN truncates toward zero, so the buy price never ends above the computed
            // value: 10.16015 at scale 2 becomes 10.16.
            myprice = bg.setScale(scale, BigDecimal.ROUND_DOWN).doubleValue();
        } else {
            if (getSellPriceGear() == null) {
                levelNumber = 1;
            } else {
                levelNumber = Integer.parseInt(getSellPriceGear());
            }
            myprice = getPrice(levelNumber);
            if (myprice <= 0) {
                return myprice;
            }
            BigDecimal bg = new BigDecimal(String.valueOf(myprice));
            myprice = bg.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
            if (getSellPriceFloat() == null) {
                myfloatPrice = 0D;
            } else {
                myfloatPrice = getSellPriceFloat();
            }
            if ("2".equals(getSellPriceUnit())) { // 按比例
                bg = new BigDecimal(String.valueOf(myprice))
                        .multiply(BigDecimal.ONE.add(new BigDecimal(String.valueOf(myfloatPrice)).movePointLeft(2)));
            } else {
                bg = bg.add(new BigDecimal(String.valueOf(myfloatPrice)));
            }
            // ROUND_UP rounds away from zero, so the sell price never ends below the computed
            // value: 10.16015 at scale 2 becomes 10.17.
            myprice = bg.setScale(scale, BigDecimal.ROUND_UP).doubleValue();
        }
        return myprice;
    }

    /**
     * get price
     *
     * @param level
     * @return
     */
    public double getPrice(int level) {
        // Special codes: -100 is the down-limit price, 0 the latest price and 100 the up-limit
        // price. Every other value is resolved through the order book. Only the default branch
        // checks that part exists.
        switch (level) {
            case -100: // -100 跌停价
                return getPart().getMarketItem().getDownLimitPrice();
            case 0: // 最新价
                return getPart().getMarketItem().getNowPrice();
            case 100: // 100 涨停价
                return getPart().getMarketItem().getUpLimitPrice();
            default:
                if (getPart() != null) {
                    // 获取有效合适的价格
                    return getFitablePrice(level);
                } else {
                    return 0D;
                }
        }
    }

    /**
     * get fitable price
     *
     * @param raw
     * @return
     */
    private double getFitablePrice(int raw) {
        // A positive raw searches buy levels and a negative raw searches sell levels, starting at
        // that level and moving toward level 1 until a positive price is found. For example, raw 3
        // with buy3 = 0, buy2 = 0 and buy1 = 9.5 reads indexes 2, 1, 0 and returns 9.5. Values
        // outside -10..10 skip both loops.
        double result = 0;
        // 买
        if (raw > 0) {
            while (result <= 0 && raw > 0 && raw <= 10) {
                result = getPart().getMarketItem().getBuyPrice(raw - 1);
                raw--;
            }
        }
        // 卖
        if (raw < 0) {
            // Reached only for negative input, because the buy loop stops at raw 0 or keeps a raw
            // above 10, never going below zero.
            raw = Math.abs(raw);
            while (result <= 0 && raw > 0 && raw <= 10) {
                result = getPart().getMarketItem().getSellPrice(raw - 1);
                raw--;
            }
        }
        // When no book level has a price, the latest price is used, or the close price if the
        // latest price is exactly 0.
        if (result <= 0) {
            // 最新价
            result = (getPart().getMarketItem().getNowPrice() == 0) ? getPart().getMarketItem().getClosePrice() :
                    getPart().getMarketItem().getNowPrice();
        }
        return result;
    }

    /**
     * init setting
     */
    private void initSet() {
        // Defaults. Both price units are set to "2" (percentage), replacing the field
        // initializers, and both gears point at the opposite first level: buy at -1, sell at 1.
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
        // Every preset slot must be created here, because initControls and getUserSetting
        // dereference all four slots without null checks.
        for (int i = 0; i < DEF_NUM; i++) {
            // 默认数量 1
            commonQuantity[i] = new SimpleIntegerProperty();

            // 默认金额 2
            commonAmount[i] = new SimpleDoubleProperty();

            // 单笔委托买入金额占账户总资产百分比
            totalAssetRate[i] = new SimpleDoubleProperty();

            // 单笔委托买入金额占委托账户最大可买入金额百分比
            canbuyRate[i] = new SimpleDoubleProperty();

            // 单笔委托卖出数量占委托账户最大可卖出数量百分比
            cansellRate[i] = new SimpleDoubleProperty();

        }
        // Quantity presets in descending order; they also serve as the fallback label values until
        // settings load.
        commonQuantity[0].set(100000);
        commonQuantity[1].set(50000);
        commonQuantity[2].set(20000);
        commonQuantity[3].set(10000);

        commonAmount[0].set(100000.0);
        commonAmount[1].set(50000.0);
        commonAmount[2].set(20000.0);
        commonAmount[3].set(10000.0);

        // Percent presets 100, 50, 33.33 and 25 are 1/1, 1/2, 1/3 and 1/4 expressed as
        // percentages. The can-buy and can-sell groups below repeat them.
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

        // Algo time defaults, kept whenever the loaded settings give an empty time.
        setAlgoBeginTime("09:30:00");
        setAlgoEndTime("14:59:00");

    }

    /**
     * get user setting
     *
     * @param settings
     */
    private void getUserSetting(CcsTradeSettings settings) {
        // Flag fields use "1" for true; any other value means false. Each flag getter must return
        // non-null here, or equals throws NullPointerException.
        setClearAfterOrder(settings.getClearAfterOrder().equals("1") ? true : false);
        setPopBeforeOrder(settings.getPopBeforeOrder().equals("1") ? true : false);
        setPopBeforeCancel(settings.getPopBeforeCancel().equals("1") ? true : false);
        setUnfinishedAfterOrder(settings.getUnfinishedAfterOrder().equals("1") ? true : false);

        // Values are copied as given, including null boxed values. getDefPrice treats a null gear
        // or float as its default.
        setPriceChoose(settings.getPriceChoose());
        setUpDownPriceFloat(settings.getUpDownPriceFloat());
        setLeftRightPriceFloat(settings.getLeftRightPriceFloat());
        setUpDownQuantityFloat(settings.getUpDownQuantityFloat());
        setLeftRightQuantityFloat(settings.getLeftRightQuantityFloat());
        setUpDownMoneyFloat(settings.getUpDownMoneyFloat());
        setLeftRightMoneyFloat(settings.getLeftRightMoneyFloat());

        setBuyPriceGear(settings.getBuyPriceGear());
        setBuyPriceFloat(settings.getBuyPriceFloat());
        setBuyPriceUnit(settings.getBuyPriceUnit());
        setSellPriceGear(settings.getSellPriceGear());
        setSellPriceFloat(settings.getSellPriceFloat());
        setSellPriceUnit(settings.getSellPriceUnit());

        setBuyQuantity(settings.getBuyQuantity());
        setSellQuantity(settings.getSellQuantity());

        setAutoSlice(settings.getAutoSlice().equals("1") ? true : false);
        setSliceCountMax(settings.getSliceCountMax());

        setBuyMoney(settings.getBuyMoney());
        setSellMoney(settings.getSellMoney());

        // Accounts are parsed only for one fixed menuId. The JSON is an array of objects, each
        // holding a "subNodes" array of objects with "id" and "market". A repeated id keeps the
        // last market read.
        JsonArray json = settings.getDefaultAccounts();
        if ("200058".equals(menuId) && json != null) {
            secAccntMap = new HashMap<String, String>();
            for (int i = 0; i < json.size(); i++) {
                JsonArray nodes = json.get(i).getAsJsonObject().get("subNodes").getAsJsonArray();
                for (int j = 0; j < nodes.size(); j++) {
                    secAccnt = nodes.get(j).getAsJsonObject().get("id").getAsString();
                    market = nodes.get(j).getAsJsonObject().get("market").getAsString();
                    secAccntMap.put(secAccnt, market);
                }
            }
        }
        // Empty begin or end times keep the current value, so the 09:30:00 and 14:59:00 defaults
        // survive an unset field.
        if (!StringUtils.isEmpty(settings.getArithDefBeginTime())) {
            setAlgoBeginTime(settings.getArithDefBeginTime());
        }
        if (!StringUtils.isEmpty(settings.getArithDefEndTime())) {
            setAlgoEndTime(settings.getArithDefEndTime());
        }
        // This flag decides whether initControls pushes the algo times to the part.
        setAlgoEnable(settings.isEnabled());

        // The preset properties are bound to FX labels, so they are updated on the FX thread. Each
        // settings list needs at least four entries, or get(i) throws inside the queued task.
        Platform.runLater(() -> {
            for (int i = 0; i < DEF_NUM; i++) {
                // 默认数量 1
                commonQuantity[i].set(settings.getCommonQuantity().get(i));

                // 默认金额 2
                commonAmount[i].set(settings.getCommonAmount().get(i));

                // 单笔委托买入金额占账户总资产百分比
                totalAssetRate[i].set(settings.getTotalAssetRate().get(i));

                // 单笔委托买入金额占委托账户最大可买入金额百分比
                canbuyRate[i].set(settings.getCanbuyRate().get(i));

                // 单笔委托卖出数量占委托账户最大可卖出数量百分比
                cansellRate[i].set(settings.getCansellRate().get(i));



            }
        });

    }

    /**
     * Both values must be set before doSet or a refresh can load anything; otherwise only defaults
     * are applied.
     */
    public void setType(String funcPanelType, String menuId) {
        this.funcPanelType = funcPanelType;
        this.menuId = menuId;
    }

    /**
     * reload
     */
    private MEventHandler reload = (event) -> {
        // Refresh events are ignored until setPart has been called.
        if (getPart() == null) {
            return;
        }
        if (funcPanelType != null && menuId != null) {
            // Unlike doSet, a failed load is only logged and the controls are not rewired. A
            // result that is not a CcsTradeSettings causes neither a copy nor a rewire.
            try {
                BaseSettings baseSettings = usMng.getSettingsDetail(funcPanelType, menuId);
                if(baseSettings instanceof CcsTradeSettings) {
                    // cast settings
                    getUserSetting(CcsTradeSettings.class.cast(baseSettings));
                    initControls();
                }

            } catch (MException e) {
                UserPreCtrlAbroad.logger.error("加载用户设置数据失败");
            }
        } else {
            // Without lookup keys a refresh still rewires the controls from the current field
            // values.
            initControls();
        }

    };

    /**
     * Must be called before initControls, selectSecAccntMap or any price method; most of them
     * dereference the part directly.
     */
    public void setPart(InstAbroadFutBasePart instrucitonCcsBasePart) {
        this.part = instrucitonCcsBasePart;
    }

    private InstAbroadFutBasePart getPart() {
        return part;
    }

    public boolean isAlgoEnable() {
        return algoEnable;
    }

    public void setAlgoEnable(boolean algoEnable) {
        this.algoEnable = algoEnable;
    }

    /**
     * @return the upDownPriceFloat
     */
    public final DoubleProperty upDownPriceFloatProperty() {
        return this.upDownPriceFloat;
    }

    /**
     * @return the upDownPriceFloat
     */
    public final double getUpDownPriceFloat() {
        // Reads through the property, so this getter, setPriceSpinner and the spinner key handler
        // all share one value.
        return this.upDownPriceFloatProperty().get();
    }

    /**
     * @param upDownPriceFloat the upDownPriceFloat to set
     */
    public final void setUpDownPriceFloat(final double upDownPriceFloat) {
        // Writing through the property updates the spinner key handler that received this property
        // in initControls.
        this.upDownPriceFloatProperty().set(upDownPriceFloat);
    }

    /**
     * @return the leftRightPriceFloat
     */
    public final DoubleProperty leftRightPriceFloatProperty() {
        return this.leftRightPriceFloat;
    }

    /**
     * @return the leftRightPriceFloat
     */
    public final double getLeftRightPriceFloat() {
        return this.leftRightPriceFloatProperty().get();
    }

    /**
     * @param leftRightPriceFloat the leftRightPriceFloat to set
     */
    public final void setLeftRightPriceFloat(final double leftRightPriceFloat) {
        this.leftRightPriceFloatProperty().set(leftRightPriceFloat);
    }

    /**
     * @return the upDownQuantityFloat
     */
    public final LongProperty upDownQuantityFloatProperty() {
        return this.upDownQuantityFloat;
    }

    /**
     * @return the upDownQuantityFloat
     */
    public final long getUpDownQuantityFloat() {
        return this.upDownQuantityFloatProperty().get();
    }

    /**
     * @param upDownQuantityFloat the upDownQuantityFloat to set
     */
    public final void setUpDownQuantityFloat(final long upDownQuantityFloat) {
        this.upDownQuantityFloatProperty().set(upDownQuantityFloat);
    }

    /**
     * @return the leftRightQuantityFloat
     */
    public final LongProperty leftRightQuantityFloatProperty() {
        return this.leftRightQuantityFloat;
    }

    /**
     * @return the leftRightQuantityFloat
     */
    public final long getLeftRightQuantityFloat() {
        return this.leftRightQuantityFloatProperty().get();
    }

    /**
     * @param leftRightQuantityFloat the leftRightQuantityFloat to set
     */
    public final void setLeftRightQuantityFloat(final long leftRightQuantityFloat) {
        this.leftRightQuantityFloatProperty().set(leftRightQuantityFloat);
    }

    /**
     * @return the upDownMoneyFloat
     */
    public final DoubleProperty upDownMoneyFloatProperty() {
        return this.upDownMoneyFloat;
    }

    /**
     * @return the upDownMoneyFloat
     */
    public final double getUpDownMoneyFloat() {
        return this.upDownMoneyFloatProperty().get();
    }

    /**
     * @param upDownMoneyFloat the upDownMoneyFloat to set
     */
    public final void setUpDownMoneyFloat(final double upDownMoneyFloat) {
        this.upDownMoneyFloatProperty().set(upDownMoneyFloat);
    }

    /**
     * @return the leftRightMoneyFloat
     */
    public final DoubleProperty leftRightMoneyFloatProperty() {
        return this.leftRightMoneyFloat;
    }

    /**
     * @return the leftRightMoneyFloat
     */
    public final double getLeftRightMoneyFloat() {
        return this.leftRightMoneyFloatProperty().get();
    }

    /**
     * @param leftRightMoneyFloat the leftRightMoneyFloat to set
     */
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
     * Stored as text and parsed by getDefPrice. It holds a book level from -10 to 10 or a special
     * code of -100, 0 or 100.
     */
    public String getBuyPriceGear() {
        return buyPriceGear;
    }

    public void setBuyPriceGear(String buyPriceGear) {
        this.buyPriceGear = buyPriceGear;
    }

    /**
     * Amount (unit "1") or percentage (unit "2") added to the buy reference price; null counts as
     * 0.
     */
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
     * Used by setUserPreCount for strategy "1" on the buy side.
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
     * Passed with isAutoSlice to part.setAutoSlice; initSet defaults it to 1000000.
     */
    public Long getSliceCountMax() {
        return sliceCountMax;
    }

    public void setSliceCountMax(Long sliceCountMax) {
        this.sliceCountMax = sliceCountMax;
    }

    /**
     * Used by setUserPreCount for strategy "5" on the buy side.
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
     * Returns the live array, so setting an element's value updates its bound label. Replacing the
     * array through the setter after initControls leaves the labels bound to the old properties.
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
     * 1 after initSet; passed to TextFieldUtils by selectTwoOrAllPriceDecimal.
     */
    public int getPriceChoose() {
        return priceChoose;
    }

    public void setPriceChoose(int priceChoose) {
        this.priceChoose = priceChoose;
    }

    /**
     * Set to "1" by initSet; nothing else in this class reads or changes it.
     */
    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Read by initControls only when algoEnable is true.
     */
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
