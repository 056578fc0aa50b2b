/*
 * Keeps one trading panel's per-user presets (order confirmations, default price gear and offset,
 * default quantity, four quick quantities, key style) and applies them to an attached
 * PreciousMetalsTradeBasePart. Values start as the initSet defaults at construction. They are
 * replaced from the user settings service by doSet or by a SETTINGS_REFRESH event once setType has
 * supplied the panel type and menu id, and initControls then pushes them to the panel. getDefPrice
 * combines the market price of the chosen gear with an offset rounded to the price tick. The four
 * quick quantities are JavaFX properties that are updated and bound on the FX thread.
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
import cms.tmx.futures.views.PreciousMetalsTradeBasePart;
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
 * Built by the Eclipse 4 injector, which fills es and usMng before calling init and calls close
 * when the object is disposed.
 */
@Creatable
public class UserPreCtrlPreMetals {

    @Inject
    protected MEventService es;

    /** 用户设置管理服务类 **/
    @Inject
    private IUserSettingsService usMng;

    /**
     * Together with menuId this keys the settings request; while either is null, reload and doSet
     * skip the service and only refresh controls.
     */
    private String funcPanelType; // 功能面板类型
    private String menuId;  // 品种id
    private PreciousMetalsTradeBasePart part; // 交易面板

    /**
     * Number of quick-quantity slots; initControls addresses indexes 0 to 3 directly, one per
     * count label.
     */
    private static final int DEF_NUM = 4;

    private static int scale = 3;

    private boolean clearAfterOrder = true;
    private boolean popBeforeOrder = true;
    private boolean popBeforeCancel = true;
    private boolean unfinishedAfterOrder = false;
    /**
     * Passed to TextFieldUtils to decide how the price editor's decimals are selected.
     */
    private int priceChoose;
    /**
     * Parsed as an int by getDefPrice; initSet replaces this with "1" during init.
     */
    private String priceGear = "-1";
    private double priceFloat = 0;
    /**
     * "2" makes getDefPrice treat priceFloat as a percentage of the gear price; any other value
     * treats it as an absolute amount.
     */
    private String priceUnit = "1";
    /**
     * Step sizes for the price spinner's arrow keys; setPriceSpinner raises them to at least the
     * instrument's price unit.
     */
    private DoubleProperty upDownPriceFloat = new SimpleDoubleProperty(0);
    private DoubleProperty leftRightPriceFloat = new SimpleDoubleProperty(0);
    private long defQuantity;
    private IntegerProperty[] commonQuantity = new SimpleIntegerProperty[DEF_NUM];
    private String keyStyle = "";
    private String close;
    /**
     * Kept in a field so close can unsubscribe the same handler instance that init subscribed.
     */
    private MEventHandler refreshHandler = event -> reload(); // 设置刷新事件处理器

    private static final Logger logger = LogManager.getLogger(UserPreCtrlPreMetals.class);

    // ========================================================================================================================
    // 构造及加载完成初始方法
    // ========================================================================================================================

    @PostConstruct
    public void init() {
        // A refresh that arrives before setType only re-applies controls, because reload checks
        // the type and id first.
        this.es.subscribe(MxDict.SETTINGS_REFRESH, refreshHandler);

        initSet();
    }

    @PreDestroy
    private void close() {
        this.es.unSubscribe(MxDict.SETTINGS_REFRESH, refreshHandler);
    }

    /**
     * 重新加载用户个性设置数据
     */
    private void reload() {
        // 未设置功能面板类型或品种id，仅刷新控件
        if (this.funcPanelType == null || this.menuId == null) {
            // Without a key there is nothing to fetch, so the current values are redrawn as they
            // are.
            initControls();
            return;
        }
        // 从服务器获取用户设置数据
        try {
            // Only a CtpTradeSettings result is applied; null or any other subtype leaves values
            // and controls unchanged.
            final BaseSettings settings = this.usMng.getSettingsDetail(this.funcPanelType, this.menuId);

            // 个性设置数据转换
            if (settings instanceof CtpTradeSettings) {
                getUserSetting((CtpTradeSettings) settings);

                // 刷新个性设置控件
                initControls();
            }
        } catch (MException e) {
            // Failures are logged and swallowed, so the previous values stay in effect.
            logger.error("加载用户设置数据失败", e);
        }
    }

    /**
     * 个性设置按钮点击方法
     * 1.获取服务器用户设置数据，无论成功与否均刷新界面控件
     * 2.无法获取功能面板类型及品种id，仅刷新界面控件
     *
     * @throws MException 获取服务器用户设置数据异常
     */
    public void doSet() throws MException {
        // 未设置功能面板类型或品种id，仅刷新控件
        if (this.funcPanelType == null || this.menuId == null) {
            initControls();
            return;
        }
        // 从服务器获取用户设置数据
        try {
            // Unlike reload, controls are refreshed even when the result is not a CtpTradeSettings
            // or the request fails.
            final BaseSettings settings = this.usMng.getSettingsDetail(this.funcPanelType, this.menuId);

            // 个性设置数据转换
            if (settings instanceof CtpTradeSettings) {
                getUserSetting((CtpTradeSettings) settings);
            }
        }
        // 个性设置数据请求失败，向上抛出
        catch (MException e) {
            // Rethrown after the finally block has refreshed the controls, so callers still see
            // the failure.
            throw e;
        }
        // 根据设置请求结果，刷新数据
        finally {
            initControls();
        }
    }

    /**
     * 刷新个性设置控件
     */
    public void initControls() {
        // 设置价格浮动的最小值
        setPriceSpinner();

        // setPriceSpinner has already returned on a null panel, so without a panel nothing is
        // done.
        if (part == null)
            return;

        // 绑定价格框上下、左右方向键调整功能
         SpinnerUtils.addDoubleArrowKeyHandler(part.getPriceSpn(), upDownPriceFloatProperty(), leftRightPriceFloatProperty());

        // 初始化个性快捷键数量控件
        Platform.runLater(
                () -> {
                    // Queued with runLater after the quantity updates that getUserSetting queues,
                    // so the labels bind to values that are already loaded.
                    TradeBindings.bindBigNumToInt(part.getLbCountOne().textProperty(), getCommonQuantity()[0]);
                    TradeBindings.bindBigNumToInt(part.getLbCountTwo().textProperty(), getCommonQuantity()[1]);
                    TradeBindings.bindBigNumToInt(part.getLbCountThree().textProperty(), getCommonQuantity()[2]);
                    TradeBindings.bindBigNumToInt(part.getLbCountFour().textProperty(), getCommonQuantity()[3]);

                    // The handler reads the property at click time, so later quantity changes
                    // apply without re-registering.
                    part.getLbCountOne().setOnMouseClicked(event -> part.setCount(getCommonQuantity()[0].longValue()) );
                    part.getLbCountTwo().setOnMouseClicked(event -> part.setCount(getCommonQuantity()[1].longValue()) );
                    part.getLbCountThree().setOnMouseClicked(event -> part.setCount(getCommonQuantity()[2].longValue()) );
                    part.getLbCountFour().setOnMouseClicked(event -> part.setCount(getCommonQuantity()[3].longValue()) );

                    // 快捷键数量tooltip设置
                    final Font font = new Font("Arial", 14);
                    // Tooltip text is a snapshot of the current value, not a binding; it is only
                    // rebuilt when initControls runs again.
                    final Tooltip countTip1 = new Tooltip(Integer.toString(getCommonQuantity()[0].getValue()));
                    countTip1.setFont(font);
                    part.getLbCountOne().setTooltip(countTip1);

                    final Tooltip countTip2 = new Tooltip(Integer.toString(getCommonQuantity()[1].getValue()));
                    countTip2.setFont(font);
                    part.getLbCountTwo().setTooltip(countTip2);

                    final Tooltip countTip3 = new Tooltip(Integer.toString(getCommonQuantity()[2].getValue()));
                    countTip3.setFont(font);
                    part.getLbCountThree().setTooltip(countTip3);

                    final Tooltip countTip4 = new Tooltip(Integer.toString(getCommonQuantity()[3].getValue()));
                    countTip4.setFont(font);
                    part.getLbCountFour().setTooltip(countTip4);
                });

        // 个性快捷键样式切换
        if (part.isApprove()) {
            // An approved panel always shows pane1 whatever the key style; otherwise key style "1"
            // shows pane2 and any other value shows pane4.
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
     * 根据用户设置的价格选择方式，处理价格框小数位的选中
     */
    public void selectTwoOrAllPriceDecimal() {
        // Uses part without a null check, so setPart must have been called first.
        TextFieldUtils.selectTwoOrNoPriceDecimal(
                getPriceChoose(),
                part.getPriceSpn().getEditor());
    }

    // ========================================================================================================================
    // 数据源改变触发方法
    // ========================================================================================================================

    /**
     * 数据源品种改变触发方法，执行如下方法：
     * 1.刷新品种数量
     * 2.设置价格范围
     */
    public void onSecurityChange() {
        // 刷新品种数量
        setUserPreCount();

        // 设置价格范围
        setPriceSpinner();
    }

    // ========================================================================================================================
    // 数据处理方法
    // ========================================================================================================================

    /**
     * 根据品种价格范围，设置镜像价格上下、左右数量控件的最小变动值：
     * 1.取镜像价格模块的市场最小变动和用户上下浮动数量的较大值
     * 2.取镜像价格模块的市场最小变动和用户左右浮动数量的较大值
     */
    private void setPriceSpinner() {
        if (part == null)
            return;

        final RefItem refItem = part.getValidRef();

        // Steps are only ever raised. With a price unit of 0.05, an up/down step of 0.01 becomes
        // 0.05 and a left/right step of 1 is kept.
        if (refItem != null && getUpDownPriceFloat() < refItem.getPriceUnit()) {
            setUpDownPriceFloat(refItem.getPriceUnit());
        }

        if (refItem != null && getLeftRightPriceFloat() < refItem.getPriceUnit()) {
            setLeftRightPriceFloat(refItem.getPriceUnit());
        }
    }

    /**
     * 设置用户默认交易数量，品种无效时数量为0
     */
    private void setUserPreCount() {

        // 价格Ref为空是不初始化默认下单数量
        if (part.getValidRef() == null) {
            // An invalid instrument resets the count to zero instead of keeping the previous one.
            part.setCount(0l);
            return;
        }

        // Unboxes the Long returned by getDefQuantity.
        part.setCount(getDefQuantity());
    }

    /**
     * 默认价格计算：
     * 1.价格 = 对应档位价格 + 浮动调整值
     * 2.浮动调整值按最小变动价位取整，并按品种小数位格式化
     */
    public double getDefPrice() {

        double value = 0;
        int gear = 0;
        double adjust = 0;

        // A null gear falls back to -1, the first sell level; a non-numeric string makes parseInt
        // throw NumberFormatException.
        if (getPriceGear() == null) {
            gear = -1;
        } else {
            gear = Integer.parseInt(getPriceGear());
        }
        // A price of zero or less means no usable market price, and 0 is returned as "no default
        // price".
        double price = getPrice(gear);

        // 需确定默认档位的价格
        if (price <= 0)
            return value;

        // 默认价格需要加减上下浮动数量
        if (getPriceFloat() == null)
            adjust = 0;
        else
            adjust = getPriceFloat();


        // Casts the valid reference to CtpRefItem to read its tick size.
        double priceTick = ((CtpRefItem)part.getValidRef()).getPriceTick();

        // 按百分比调整价格
        if (getPriceUnit().equals("2")) {
            // Percentage mode: with price 400 and priceFloat 0.5, adjust becomes 400 * 0.005 =
            // 2.0.
            adjust = price * (adjust / 100);
        }

        // Going through Double.toString keeps short decimal forms such as 0.05 instead of their
        // full binary expansion.
        BigDecimal b1 = new BigDecimal(Double.toString(adjust));
        BigDecimal b2 = new BigDecimal(Double.toString(priceTick));

        BigDecimal b4 = new BigDecimal(Double.toString(priceTick/2d));
        /* 调整值%最小值*/
        BigDecimal b3  = new BigDecimal(0);
        // With a zero tick the remainder stays 0 and adjust is used unrounded.
        if(priceTick != 0) {
            // The remainder takes the sign of adjust, so a negative adjust gives a negative
            // remainder.
            BigDecimal b[] = b1.divideAndRemainder(b2);
            b3 = b[1];
        }

        // Remainders above half a tick round up to the next tick, the rest round down. With tick
        // 0.05, 2.07 gives 2.05 and 2.08 gives 2.10. A negative adjust such as -2.08 always takes
        // the else branch and becomes -2.05.
        if((b3.doubleValue() - b4.doubleValue()) > 0){
            adjust = adjust - b3.doubleValue()+priceTick;
        }else {
            adjust = adjust - b3.doubleValue();
        }
        value = price + adjust;

        // Formats to the instrument's scale and parses the result back. For example, 402.0500001
        // at scale 2 gives 402.05.
        return Double.valueOf(String.format(new StringBuilder("%1$.").append(part.getValidRef().getScale()).append("f").toString(), value));
    }

    /**
     * 取买价、卖价集合中的有效价格：
     * 1.正数档位取买价集合的第一个有效价格
     * 2.负数档位取卖价集合的第一个有效价格
     * 3.-100、0、100分别表示跌停价、现价、涨停价
     *
     * @return 有效价格
     */
    public double getPrice(int gear) {
        // -100, 0 and 100 read fixed market prices; any other gear goes to the depth-level lookup.
        switch (gear) {
            case -100:
                // 获取跌停价
                return part.getMarketItem().getDownLimitPrice();
            case 0:
                // 获取现价
                return part.getMarketItem().getNowPrice();
            case 100:
                // 获取涨停价
                return part.getMarketItem().getUpLimitPrice();

            default:
                // Only this branch checks part; the fixed cases above use it directly.
                if (part != null)
                    return getFitablePrice(gear);

                return 0;
        }
    }

    /**
     * 取有效市场价格：
     * 1.依次取对应档位的买价或卖价
     * 2.无有效档位价格时取现价，现价为0取收盘价
     *
     * @return 市场价格
     */
    private double getFitablePrice(int raw) {
        double price = 0;

        // A positive gear walks the buy levels down toward level 1 until one is positive. Gear 3
        // tries getBuyPrice(2), then (1), then (0). Gears above 10 skip the loop.
        if (raw > 0) {
            // 依次取买价
            while (price <= 0 && raw > 0 && raw <= 10) {
                price = part.getMarketItem().getBuyPrice(raw - 1);
                raw--;
            }
        }

        // After the buy loop raw can only be 0 or above, so this branch runs only for negative
        // input.
        if(raw < 0) {
            raw = Math.abs(raw);
            // 依次取卖价
            while (price <= 0 && raw > 0 && raw <= 10) {
                price = part.getMarketItem().getSellPrice(raw - 1);
                raw--;
            }
        }

        // 无有效档位价格时取现价，现价为0取收盘价
        if (price <= 0) {
            // Falls back to the last price, or to the close price when the last price is exactly
            // 0.
            price = part.getMarketItem().getNowPrice() == 0 ? part.getMarketItem().getClosePrice() : part.getMarketItem().getNowPrice();
        }

        return price;
    }

    /**
     * 初始默认个性设置
     */
    private void initSet() {
        // These defaults apply until server settings are loaded.
        setClearAfterOrder(true);
        setPopBeforeOrder(true);
        setPopBeforeCancel(true);
        setPriceChoose(1);
        setUpDownPriceFloat(2);
        setLeftRightPriceFloat(1);
        setPriceGear(Integer.toString(1));
        setPriceFloat(0d);
        setPriceUnit("2");
        setDefQuantity(0l);
        setKeyStyle("2");
        setClose("2");

        // The property objects are created once here; getUserSetting later only sets their values,
        // so existing bindings stay attached.
        for (int i = 0; i < DEF_NUM; i++)
            commonQuantity[i] = new SimpleIntegerProperty();

        commonQuantity[0].set(10);
        commonQuantity[1].set(5);
        commonQuantity[2].set(2);
        commonQuantity[3].set(1);

    }

    /**
     * 读取用户个性设置内容，设置到本地属性上面
     *
     * @param settings 个性设置内容
     */
    private void getUserSetting(CtpTradeSettings settings) {
        // Only the string "1" counts as enabled; any other value turns the flag off.
        setClearAfterOrder(settings.getClearAfterOrder().equals("1"));
        setPopBeforeOrder(settings.getPopBeforeOrder().equals("1"));
        setPopBeforeCancel(settings.getPopBeforeCancel().equals("1"));
        setUnfinishedAfterOrder(settings.getUnfinishedAfterOrder().equals("1"));
        setPriceChoose(settings.getPriceChoose());
        setPriceGear(settings.getPriceGear());
        setPriceFloat(settings.getPriceFloat());
        setPriceUnit(settings.getPriceUnit());
        setDefQuantity(settings.getQuantity());
        setKeyStyle(settings.getKeyStyle());
        setClose(settings.getClosePositionPriority());

        // The quantities are bound to labels, so they are changed on the FX thread. The settings
        // list must hold at least DEF_NUM entries.
        Platform.runLater(
                () -> {
                    for (int i = 0; i < DEF_NUM; i++) {
                        commonQuantity[i].set(settings.getCommonQuantity().get(i));
                    }
                });
    }

    // ========================================================================================================================
    // get & set方法
    // ========================================================================================================================

    /**
     * 设置主要设置元素，以便在回调方法中动态刷新
     *
     * @param funcPanelType
     * @param menuId
     */
    public void setType(String funcPanelType, String menuId) {
        // Only stores the key; loading happens on the next doSet or refresh event.
        this.funcPanelType = funcPanelType;
        this.menuId = menuId;
    }

    /**
     * 设置交易面板
     */
    public void setPart(PreciousMetalsTradeBasePart part) {
        // Most methods here read the panel, and several use it without a null check.
        this.part = part;
    }
    
    public final DoubleProperty upDownPriceFloatProperty() {
        return this.upDownPriceFloat;
    }
    
    public final double getUpDownPriceFloat() {
        return this.upDownPriceFloatProperty().get();
    }
    
    public final void setUpDownPriceFloat(final double value) {
        this.upDownPriceFloatProperty().set(value);
    }

    public final DoubleProperty leftRightPriceFloatProperty() {
        return this.leftRightPriceFloat;
    }

    public final double getLeftRightPriceFloat() {
        return this.leftRightPriceFloatProperty().get();
    }

    public final void setLeftRightPriceFloat(final double value) {
        this.leftRightPriceFloatProperty().set(value);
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
     * Returns the primitive field boxed, so the null check in getDefPrice never succeeds.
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

    /**
     * Boxes the primitive field; setDefQuantity unboxes its argument, so passing null throws.
     */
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
     * Replacing the array leaves the labels bound to the old properties until initControls runs
     * again.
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

    /**
     * Holds the close-position priority code from the settings; initSet sets "2".
     */
    public String getClose() {
        return close;
    }

    public void setClose(String close) {
        this.close = close;
    }

    public boolean isUnfinishedAfterOrder() {
        return unfinishedAfterOrder;
    }

    public void setUnfinishedAfterOrder(boolean unfinishedAfterOrder) {
        this.unfinishedAfterOrder = unfinishedAfterOrder;
    }
}
