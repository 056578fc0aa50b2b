/*
 * Holds one futures order panel's trading preferences, such as confirmation pop-ups, price gear
 * and float, default and common quantities, and key style, and applies them to an attached
 * InstructionFuturesBasePart. On creation it subscribes to the settings-refresh event and fills in
 * defaults; setType supplies the lookup keys that reload and doSet pass to the user settings
 * service. Loaded values are copied into fields by getUserSetting and pushed onto the panel by
 * initControls. The panel then calls onSecurityChange, and getDefPrice or getPrice, to get a
 * default quantity and price from its current reference item and market data.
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
import cms.tmx.futures.instructions.viewers.InstructionFuturesBasePart;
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
public class UserPreCtrlFutures {

    private static final Logger logger = LogManager.getLogger(UserPreCtrlFutures.class);

    /**
     * Used only to subscribe and unsubscribe settingsHandler for the settings-refresh event.
     */
    @Inject
    protected MEventService es;// 事件服务

    /**
     * Looks up saved settings by panel type and menu id in reload and doSet.
     */
    @Inject
    private IUserSettingsService usMng;

    /**
     * 用户填单界面种类
     */
    private String funcPanelType;

    /**
     * 用户填单界面菜单Id
     */
    private String menuId;

    /**
     * 交易视图区
     */
    private InstructionFuturesBasePart part;

    /**
     * 常用数量个数
     */
    private static final int DEF_NUM = 4;

    /**
     * 小数位数
     */
    private static int scale = 3;

    // 操作 //
    /**
     * 委托后清空：TRUE：使用，FALSE：不使用
     */
    private boolean clearAfterOrder = true;

    /**
     * 委托前弹窗：TRUE：使用，FALSE：不使用
     */
    private boolean popBeforeOrder = true;

    /**
     * 撤单前提示：指撤单前给出弹窗提示：TRUE：使用，FALSE：不使用
     */
    private boolean popBeforeCancel = true;

    /**
     * 委托后显示未成交：true:默认勾选 ，false:默认不勾选
     */
    private boolean unfinishedAfterOrder = false;

    /**
     * 下单方式：1：键盘模式，2：按钮模式
     */
    private int priceChoose;

    /**
     * 价格档位：1~10：买一至买十，-1~-10：卖一至卖十，0：现价，100：涨停价，-100：跌停价
     */
    private String priceGear = "-1";

    /**
     * 价格浮动：浮点形式，如0.001
     */
    private double priceFloat = 0;

    /**
     * 浮动单位：0：跳，1：绝对值，2：百分比
     */
    private String priceUnit = "1";

    /**
     * 上下键浮动价格单位：
     */
    private DoubleProperty upDownPriceFloat = new SimpleDoubleProperty(0L);

    public final DoubleProperty upDownPriceFloatProperty() {
        return this.upDownPriceFloat;
    }

    public final double getUpDownPriceFloat() {
        return this.upDownPriceFloatProperty().get();
    }

    public final void setUpDownPriceFloat(final double upDownPriceFloat) {
        this.upDownPriceFloatProperty().set(upDownPriceFloat);
    }

    /**
     * 左右键浮动价格单位：
     */
    private DoubleProperty leftRightPriceFloat = new SimpleDoubleProperty(0L);

    public final DoubleProperty leftRightPriceFloatProperty() {
        return this.leftRightPriceFloat;
    }

    public final double getLeftRightPriceFloat() {
        return this.leftRightPriceFloatProperty().get();
    }

    public final void setLeftRightPriceFloat(final double leftRightPriceFloat) {
        this.leftRightPriceFloatProperty().set(leftRightPriceFloat);
    }

    /**
     * 数量设置：当前合约默认下单数量
     */
    private long defQuantity;

    /**
     * 常用数量设置：1-4次使用4个数量
     */
    private IntegerProperty[] commonQuantity = new SimpleIntegerProperty[DEF_NUM];

    /**
     * 快捷键器风格：1:按钮键盘结合风格, 2: 单独按钮风格
     */
    private String keyStyle = "";

    /**
     * 平仓优先原则：1：先开先平，2：先平昨仓
     */
    private String close;

    /**
     Member: Start -------计算滑点数据---------
     */
    private Boolean enablePriceCage;
    /**
     * Filled from the loaded settings together with enablePriceCage and only exposed through its
     * getter here.
     */
    private double qualifiedValue;
    /**
     Member: End -------计算滑点数据---------
     */

    /**
     * Default Constructor
     */
    public UserPreCtrlFutures() {
    }

    /**
     * Kept in a field so that close can unsubscribe the same handler instance that init
     * subscribed. Every refresh event runs a full reload.
     */
    private MEventHandler settingsHandler = event -> {// 订阅用户设置变更
        reload();
    };

    /**
     * Subscribes first and then sets defaults. initSet also creates the four commonQuantity
     * properties, which getUserSetting and initControls dereference, so it must run before any
     * settings are applied.
     */
    @PostConstruct
    public void init() {
        es.subscribe(MxDict.SETTINGS_REFRESH, settingsHandler);
        initSet();// 设定默认值
    }

    /**
     * Unsubscribing stops later refresh events from calling reload on a disposed object.
     */
    @PreDestroy
    private void close() {
        es.unSubscribe(MxDict.SETTINGS_REFRESH, settingsHandler);
    }

    /**
     * 重新读取用户设置，加载到UI上
     */
    private void reload() {

        // Without both keys from setType there is nothing to look up, so the panel is refreshed
        // with the values already held.
        if (funcPanelType == null || menuId == null) {
            initControls();
            return;
        }

        try {
            // 用户设置文件存放于服务端，加载设置数据
            BaseSettings baseSettings = usMng.getSettingsDetail(funcPanelType, menuId);

            // Any other settings type is ignored. In that case the fields stay unchanged and,
            // unlike doSet, the controls are not refreshed.
            if (baseSettings instanceof CtpTradeSettings) {

                CtpTradeSettings tradeSet = CtpTradeSettings.class.cast(baseSettings);
                getUserSetting(tradeSet);
                initControls();// 设置用户界面组件
            }
        } catch (MException e) {
            // On failure the previous values are kept and the panel is not refreshed. The error is
            // only logged because this path runs from an event handler with no caller to report
            // to.
            logger.error("加载用户设置数据失败", e);
        }
    }

    /**
     * execute user settings to UI:相关参数设置模式,setting时调用
     *
     * @throws MException
     */
    public void doSet() throws MException {

        // Same early exit as reload: with no lookup keys the current values are applied to the
        // panel as they stand.
        if (funcPanelType == null || menuId == null) {
            initControls();
            return;
        }

        try {
            // 用户设置文件存放于服务端，加载设置数据
            BaseSettings baseSettings = usMng.getSettingsDetail(funcPanelType, menuId);

            if (baseSettings instanceof CtpTradeSettings) {

                CtpTradeSettings tradeSet = CtpTradeSettings.class.cast(baseSettings);
                getUserSetting(tradeSet);
            }
        } catch (MException e) {
            // Rethrown so the settings caller can report the failure. The finally block still
            // refreshes the controls with whatever values the fields hold.
            throw e;// 将异常信息传递到setting return状态中
        } finally {
            // Runs whether loading succeeded, failed, or returned a non-CTP settings type, so the
            // panel always reflects the current fields after doSet.
            initControls();// 设置用户界面组件
        }
    }

    /**
     * 设置用户界面组件
     */
    public void initControls() {

        // 设置价格Spinner上下键键盘帮助功能
        setPriceSpinner();

        // setPriceSpinner does its own null check, so the float steps are adjusted even before a
        // panel is attached. Everything below needs the panel.
        if (part == null) {
            return;
        }
        // Passes the two float properties so that the up/down and left/right arrow keys on the
        // price spinner step by those amounts.
        SpinnerUtils.addDoubleArrowKeyHandler(part.getPriceSpn(), upDownPriceFloatProperty(), leftRightPriceFloatProperty());

        // 设定常用数量选择按钮
        Platform.runLater(() -> {
            // Platform.runLater runs runnables in the order they are posted. Because
            // getUserSetting queues its quantity update before this block is queued, the bindings
            // and tooltips here see the loaded quantities.
            TradeBindings.bindBigNumToInt(part.getLbCountOne().textProperty(), getCommonQuantity()[0]);
            TradeBindings.bindBigNumToInt(part.getLbCountTwo().textProperty(), getCommonQuantity()[1]);
            TradeBindings.bindBigNumToInt(part.getLbCountThree().textProperty(), getCommonQuantity()[2]);
            TradeBindings.bindBigNumToInt(part.getLbCountFour().textProperty(), getCommonQuantity()[3]);

            // 常用数量选择事件1-4
            part.getLbCountOne().setOnMouseClicked(event -> {
                // Each label click copies the current value of its property into the order count,
                // so later setting changes apply without rebinding.
                part.setCount(getCommonQuantity()[0].longValue());
            });
            part.getLbCountTwo().setOnMouseClicked(event -> {
                part.setCount(getCommonQuantity()[1].longValue());
            });
            part.getLbCountThree().setOnMouseClicked(event -> {
                part.setCount(getCommonQuantity()[2].longValue());
            });
            part.getLbCountFour().setOnMouseClicked(event -> {
                part.setCount(getCommonQuantity()[3].longValue());
            });

            // 订单界面数量提示框
            Font font = new Font("Arial", 14);
            // The tooltip text is a snapshot taken when this runnable runs and does not follow
            // later changes to the property the way the bound label text does.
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

        // An approval panel shows only pane 1. Otherwise key style "1" shows pane 2, and any other
        // value, including the initial empty string, shows pane 4.
        if (part.isApprove()) {
            part.getPane1sty().setVisible(true);
            part.getPane2sty().setVisible(false);
            part.getPane4sty().setVisible(false);

        } else {
            if ("1".equals(getKeyStyle())) {
                part.getPane2sty().setVisible(true);
                part.getPane4sty().setVisible(false);
            } else {
                part.getPane2sty().setVisible(false);
                part.getPane4sty().setVisible(true);
            }
            part.getPane1sty().setVisible(false);
        }
    }

    /**
     * 当价格小数点位数改变时注意选中部分的改变
     */
    public void selectTwoOrAllPriceDecimal() {
        // Selects part of the price editor's text according to the order mode in priceChoose. This
        // requires a panel to be attached, because part is used without a null check.
        TextFieldUtils.selectTwoOrNoPriceDecimal(getPriceChoose(), part.getPriceSpn().getEditor());
    }

    /**
     * 当交易窗口感兴趣产品变更时：交易视图区调用，以设定默认数量
     */
    public void onSecurityChange() {

        // 设定默认数量
        setUserPreCount();

        // 设定价格增减小数位数
        setPriceSpinner();
    }

    /**
     * 设置价格增减小数位：可用根据实际最小变动单位设定
     */
    private void setPriceSpinner() {

        // Called from initControls before the panel null check there, so it has to tolerate a
        // missing panel itself.
        if (this.part == null) {
            return;
        }

        // 取得有效品种基础信息
        RefItem item;
        item = part.getValidRef();

        // 如果浮动价格单位小于商品最小价格单位，则重新设定为商品最小价格单位
        if (item != null) {
            // The step is only raised, never lowered. For example, with a price unit of 5 the
            // defaults of 2 and 1 both become 5, while with a price unit of 0.2 they stay at 2 and
            // 1.
            if (getUpDownPriceFloat() < item.getPriceUnit()) {
                setUpDownPriceFloat(item.getPriceUnit());
            }

            if (getLeftRightPriceFloat() < item.getPriceUnit()) {
                setLeftRightPriceFloat(item.getPriceUnit());
            }
        }
    }

    /**
     * 设定交易界面默认数量
     */
    private void setUserPreCount() {

        // Without a valid reference item the count is reset to 0 instead of taking the configured
        // default.
        if (part.getValidRef() == null) {
            part.setCount(0L);
        } else {
            // 从用户设置中读取默认数量
            part.setCount(getDefQuantity());
        }
    }

    /**
     * 根据价格档位取得基准价格，再按价格浮动设置（绝对值或百分比）加价。
     * <p>
     * 加价按最小变动单位priceTick取整：余数超过半个tick则进一个tick，否则舍去余数。
     * <p>
     * 结果按品种小数位数格式化。
     */
    public double getDefPrice() {

        double price = 0.0F;   // 最终返回值

        int priceChoose = 0;
        double defPrice = 0.0;

        // 当前档次
        if (getPriceGear() == null) {
            // A missing gear falls back to -1, which getFitablePrice treats as sell one.
            priceChoose = -1;
        } else {
            priceChoose = Integer.parseInt(this.getPriceGear());
        }

        // 哪一个档次价格
        defPrice = getPrice(priceChoose);

        // Returns 0 when no usable price exists for the gear, so no float or rounding is applied
        // to an empty quote.
        if (defPrice <= 0) {
            return price;// 默认为0
        }

        // 取得加减价格位数情况
        double upDownPriceSpread;

        // The getter returns a boxed value of the primitive field, so the null branch only guards
        // callers of the getter.
        if (getPriceFloat() == null) {

            upDownPriceSpread = 0.0;
        } else {

            upDownPriceSpread = getPriceFloat();
        }

        // 最小变动单位
        double priceTick = ((CtpRefItem) part.getValidRef()).getPriceTick();

        // 浮动单位为2时按百分比加价
        if (this.getPriceUnit().equals("2")) {

            // Only unit "2" is converted, as a percentage of the base price: a base of 3500 with a
            // float of 0.1 gives 3.5. Any other unit leaves the float as a raw price amount.
            upDownPriceSpread = defPrice * (upDownPriceSpread / 100.0);
        }

        // Building from Double.toString keeps short decimal forms such as 0.35 exact, so the
        // remainder below is not skewed by binary fractions.
        BigDecimal tmpPrice = new BigDecimal(Double.toString(upDownPriceSpread));
        BigDecimal tmpPriceTick = new BigDecimal(Double.toString(priceTick));
        BigDecimal tmpPriceTickHalf = new BigDecimal(Double.toString(priceTick / 2.0));

        BigDecimal tmpPriceRemainder = new BigDecimal(0);
        BigDecimal[] tmpPriceRemainders;

        // With a zero tick the remainder stays 0. The check below is then 0 minus 0, which is not
        // above 0, so the spread passes through unrounded.
        if (priceTick != 0.0) {

            tmpPriceRemainders = tmpPrice.divideAndRemainder(tmpPriceTick);//对tmpPriceTick取余
            tmpPriceRemainder = tmpPriceRemainders[1];//余数
        }

        // The spread is rounded to a tick multiple, with exactly half a tick rounded down. For
        // example, spread 0.35 with tick 0.2 gives remainder 0.15; 0.15 minus 0.1 is above 0, so
        // the spread becomes 0.35 − 0.15 + 0.2 = 0.4. Spread 3.5 with tick 1 leaves remainder 0.5,
        // which is not above 0.5, so the spread becomes 3.0.
        double priceRemainderHalf = (tmpPriceRemainder.doubleValue() - tmpPriceTickHalf.doubleValue());//余数超过0.5个tick

        if (priceRemainderHalf > 0) {

            // 余数超过半个tick，进一个tick
            upDownPriceSpread = upDownPriceSpread - tmpPriceRemainder.doubleValue() + priceTick;

        } else {

            upDownPriceSpread = upDownPriceSpread - tmpPriceRemainder.doubleValue();
        }

        // 提交加减滑点
        price = defPrice + upDownPriceSpread;
        // Rounds the sum to the instrument's decimal places by formatting it, for example "%1$.2f"
        // for scale 2, and parsing the text back into a double.
        String formatPrice = "%1$." + part.getValidRef().getScale() + "f";
        return Double.valueOf(String.format(formatPrice, price));
    }

    /**
     * 按档位取得价格
     * <P>
     * 1~10/-1~-10：取十档行情的买卖价格，0：现价，100：涨停价，-100：跌停价
     */
    public double getPrice(int priceChoose) {

        // Gears 100, -100 and 0 read the market item directly. Only the default branch checks for
        // a missing panel and returns 0 in that case.
        double price = 0;

        switch (priceChoose) {
            case 100:// 涨停价
                price = part.getMarketItem().getUpLimitPrice();
                break;
            case -100:// 跌停价
                price = part.getMarketItem().getDownLimitPrice();
                break;

            case 0:// 现价
                price = part.getMarketItem().getNowPrice();
                break;

            default:
                if (part != null) {
                    price = getFitablePrice(priceChoose);
                }
        }

        return price;
    }

    /**
     * @param priceChoose “1-10：买一买十”，“-1 --> -10：卖一 卖10”的档次获得有效的价格 <br>
     *                    <p>
     *                    如果该档不存在有效价格，则依次取离买一或卖一更近的档位价格
     *                    <p>
     *                    如果没有有效的价格，则先取最新价，如果无，则再取昨收盘价格
     */
    private double getFitablePrice(int priceChoose) {

        double price = 0.0D;

        // 买一至买十价格，以向下替代的方式获取有效价格
        if (priceChoose > 0) {
            // Falls back one level toward buy one until a positive price is found. For example,
            // gear 3 with empty buy three and buy two reads indexes 2, 1 and 0. A gear above 10
            // skips the loop. Because the loop ends with priceChoose at 0 or above, the sell
            // branch below is never entered after a buy gear.
            for (; price <= 0 && priceChoose > 0 && priceChoose <= 10; priceChoose--) {
                price = part.getMarketItem().getBuyPrice(priceChoose - 1);
            }
        }

        // 卖一至卖十价格，以向下替代的方式获取有效价格
        if (priceChoose < 0) {
            // Sell gears are made positive so the same countdown loop can index sell prices from
            // the gear down to sell one.
            priceChoose = Math.abs(priceChoose);
            for (; price <= 0 && priceChoose > 0 && priceChoose <= 10; priceChoose--) {
                price = part.getMarketItem().getSellPrice(priceChoose - 1);
            }
        }

        // 最新价
        if (price <= 0) {
            // If no quoted level is positive, the last price is used. If the last price is exactly
            // 0, the close price is used instead.
            price = part.getMarketItem().getNowPrice() == 0.0D ? part.getMarketItem().getClosePrice() : part.getMarketItem().getNowPrice();
        }

        return price;
    }

    /**
     * 设置变量初期值，在读取设置文件之前
     */
    private void initSet() {

        // 操作
        setClearAfterOrder(true);	// 委托后清空：TRUE：使用，FALSE：不使用
        // The unfinished-after-order flag is not reset here and keeps its field value of false.
        // enablePriceCage stays null until settings are loaded.
        setPopBeforeOrder(true);	// 委托前弹窗：TRUE：使用，FALSE：不使用
        setPopBeforeCancel(true);	// 撤单前提示：指撤单前给出弹窗提示：TRUE：使用，FALSE：不使用

        // 下单方式：1：键盘模式，2：按钮模式
        setPriceChoose(1);

        // 上下键浮动价格单位和左右键浮动价格单位设置
        setUpDownPriceFloat(2);
        // The arrow-key steps start at 2 and 1 and are raised to the instrument's price unit by
        // setPriceSpinner when they are smaller.
        setLeftRightPriceFloat(1);

        // 价格档位
        setPriceGear(Integer.toString(1));

        // 价格浮动：浮点形式，如0.001
        setPriceFloat(0.0);

        // 浮动单位：0：跳，1：绝对值，2：百分比
        setPriceUnit("2");

        // 数量设置：当前合约默认下单数量
        setDefQuantity(0L);

        // 快捷键器风格1:按钮键盘结合风格, 2: 单独按钮风格
        setKeyStyle("2");
        // 平仓优先原则：1：先开先平，2：先平昨仓
        setClose("2");

        // 初始化常用数量
        for (int i = 0; i < DEF_NUM; i++) {
            // New property objects are created here. Anything bound to the old elements, such as
            // label text from a previous initControls, would no longer follow the new values.
            commonQuantity[i] = new SimpleIntegerProperty();
        }

        // These four fixed defaults feed the four quick-quantity labels in order until saved
        // settings replace them.
        commonQuantity[0].set(10);
        commonQuantity[1].set(5);
        commonQuantity[2].set(2);
        commonQuantity[3].set(1);

    }


    /**
     * 读取用户设置数据
     */
    private void getUserSetting(CtpTradeSettings btnSet) {

        // Setting：操作：
        setClearAfterOrder(btnSet.getClearAfterOrder().equals("1"));// 委托后清空：TRUE：使用，FALSE：不使用
        // The string flags count as true only when exactly "1". Any other value means false, and a
        // null value would fail on the equals call.
        setPopBeforeOrder(btnSet.getPopBeforeOrder().equals("1"));// 委托前弹窗：TRUE：使用，FALSE：不使用
        setPopBeforeCancel(btnSet.getPopBeforeCancel().equals("1"));// 撤单前提示：指撤单前给出弹窗提示：TRUE：使用，FALSE：不使用
        setUnfinishedAfterOrder(btnSet.getUnfinishedAfterOrder().equals("1"));

        setPriceChoose(btnSet.getPriceChoose());// 下单方式：1：键盘模式，2：按钮模式

        // 价格档位
        setPriceGear(btnSet.getPriceGear());

        // 价格浮动：浮点形式，如0.001
        setPriceFloat(btnSet.getPriceFloat());

        // 浮动单位：0：跳，1：绝对值，2：百分比
        setPriceUnit(btnSet.getPriceUnit());

        // 数量设置：当前合约默认下单数量
        setDefQuantity(btnSet.getQuantity());

        // 快捷键器风格1:按钮键盘结合风格, 2: 单独按钮风格
        setKeyStyle(btnSet.getKeyStyle());
        // 平仓优先原则：1：先开先平，2：先平昨仓
        setClose(btnSet.getClosePositionPriority());

        // Unlike the string flags, the price cage switch arrives as a number and is enabled only
        // when it equals 1.
        setEnablePriceCage(btnSet.getEnablePriceCage() == 1);
        setQualifiedValue(btnSet.getQualifiedValue());

        // 常用数量设置：1-4次使用4个数量
        Platform.runLater(() -> {
            for (int i = 0; i < DEF_NUM; i++) {
                // Written on the FX thread because these properties drive label text bindings. The
                // saved list needs at least DEF_NUM entries, or indexing fails inside the
                // runnable.
                commonQuantity[i].set(btnSet.getCommonQuantity().get(i));
            }
        });
    }

    /////////////////////////////////////////////////////////////////////
    ///////////////////////// getter setters    //////////////////////////
    /////////////////////////////////////////////////////////////////////
    public void setType(String funcPanelType, String menuId) {
        // Both keys must be set before reload or doSet can fetch saved settings. Until then, both
        // methods only re-apply the current fields.
        this.funcPanelType = funcPanelType;
        this.menuId = menuId;
    }

    public void setPart(InstructionFuturesBasePart part) {
        // Most UI work in initControls, onSecurityChange and the price methods depends on this
        // panel, and most of it returns early or does nothing while it is null.
        this.part = part;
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
        // The value is unboxed into a primitive field, so passing null fails here.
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
        // Unboxed into a long field, so passing null fails here.
        this.defQuantity = defQuantity;
    }

    public IntegerProperty[] getCommonQuantity() {
        return commonQuantity;
    }

    public void setCommonQuantity(IntegerProperty[] commonQuantity) {
        // initControls reads the array again through getCommonQuantity each time it runs, so a
        // replaced array is only bound after the next initControls call.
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

    public void setPriceChoose(int priceChoose) {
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

    public void setClose(String type) {
        this.close = type;
    }

    public boolean isUnfinishedAfterOrder() {
        return unfinishedAfterOrder;
    }

    public void setUnfinishedAfterOrder(boolean unfinishedAfterOrder) {
        this.unfinishedAfterOrder = unfinishedAfterOrder;
    }

    public Boolean isEnablePriceCage() {
        // Returns null until getUserSetting has run, because initSet gives this flag no default.
        return enablePriceCage;
    }

    public void setEnablePriceCage(Boolean enablePriceCage) {
        this.enablePriceCage = enablePriceCage;
    }

    public double getQualifiedValue() {
        return qualifiedValue;
    }

    public void setQualifiedValue(double qualifiedValue) {
        this.qualifiedValue = qualifiedValue;
    }

}
