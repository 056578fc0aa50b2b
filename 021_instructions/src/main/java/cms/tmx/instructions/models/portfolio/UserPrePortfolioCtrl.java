/*
 * Holds one trading panel's user preferences for portfolio instructions and applies them to an
 * InstructionPortfolioBasePart. After injection, init subscribes to the settings-refresh event and
 * fills built-in defaults. A caller then supplies the panel with setPart and the panel type and
 * menu id with setType, and doSet loads the saved CcsTradeSettings into the fields before calling
 * initControls. initControls sets the arrow-key steps, binds the four-slot shortcut label rows to
 * the property arrays, routes label clicks back into the part, and presets portfolio accounts and
 * algorithm times. Buy/sell and count-strategy switches call back in to reset count, money,
 * account selection and a default price built from quote levels plus the configured offset.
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
import cms.tmx.instructions.viewers.portfolio.InstructionPortfolioBasePart;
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
 * 投资组合的用户个人设置
 */
@Creatable
public class UserPrePortfolioCtrl {
    /**
     * Event bus. init subscribes the reload handler to SETTINGS_REFRESH on it, and close removes
     * the same handler.
     */
    @Inject
    protected MEventService es;
    /**
     * Source of the saved settings, looked up by panel type and menu id in both doSet and the
     * reload handler.
     */
    @Inject
    private IUserSettingsService usMng;
    /**
     * Null until setType or setFuncPanelType is called. While this or menuId is null, neither
     * doSet nor reload loads anything and only the defaults from initSet apply.
     */
    private String funcPanelType;
    private String menuId;
    /**
     * The view that nearly every method reads and writes through getPart. It must be set before
     * initControls, onBsChange, onCountStgChange or getDefPrice run, or those calls dereference
     * null.
     */
    private InstructionPortfolioBasePart part;
    /**
     * Slots per shortcut row. initControls wires indexes 0 to 3 by hand, so the arrays, the labels
     * and this count have to stay in step.
     */
    private static final int DEF_NUM = 4;
    /**
     * Static, so one value is shared by every instance. getDefPrice overwrites it from the quote's
     * ref item and keeps the last value (3 before any quote) when no ref item is present.
     */
    private static int scale = 3;
    // 以下为各项配置项
    // 委托成功后清除输入框
    private boolean clearAfterOrder = true;
    // 委托前弹出弹窗
    private boolean popBeforeOrder = true;
    // 撤单前弹出弹窗
    private boolean popBeforeCancel = true;
    // 委托成功后弹框填写未成交数量，1为开
    private boolean unfinishedAfterOrder = false;
    // 价格小数位选择
    private int priceChoose;
    // 价格微调- 档位
    private String buyPriceGear = "-1";
    // 价格微调 浮动值
    private Double buyPriceFloat = 0.0;
    // 浮动值单位 2百分比，其他为金额
    private String buyPriceUnit = "1";
    /**
     * No initializers here, so these stay null until initSet, called from init, sets gear "1",
     * float 0.0 and unit "2". initSet likewise replaces the buy unit "1" above with "2", so
     * percent mode is the effective default on both sides.
     */
    private String sellPriceGear;
    private Double sellPriceFloat;
    private String sellPriceUnit;
    // 是否开启算法优选
    private boolean algoEnable = false;
    // 默认优选时间
    private String algoBeginTime = "";
    /**
     * Passed with algoBeginTime to the part's algoNode only when algoEnable is true.
     */
    private String algoEndTime = "";
    // 上箭头 下箭头 * 价格
    private DoubleProperty upDownPriceFloat = new SimpleDoubleProperty(0.0);
    // 左箭头 右箭头 * 价格
    private DoubleProperty leftRightPriceFloat = new SimpleDoubleProperty(0.0);
    // 默认买入数量
    private Long buyQuantity;
    /**
     * Used by setUserPreCount when the count strategy is "1" and the direction is sell.
     */
    private Long sellQuantity;
    // 上减 下加 * 数量
    private LongProperty upDownQuantityFloat = new SimpleLongProperty(0);
    // 左减 右加 * 数量
    private LongProperty leftRightQuantityFloat = new SimpleLongProperty(0);
    
    /**
     * autoSlice and sliceCountMax travel together into part.setAutoSlice during initControls.
     * Defaults are off with a maximum of 1000000.
     */
    private boolean autoSlice;
    private Long sliceCountMax;
    // 默认买入金额
    private Double buyMoney;
    /**
     * Used by setUserPreCount when the count strategy is "5" and the direction is sell.
     */
    private Double sellMoney;
    // 上减 下加 * 额度
    private DoubleProperty upDownMoneyFloat = new SimpleDoubleProperty(0.0);
    // 左减 右加 * 额度
    private DoubleProperty leftRightMoneyFloat = new SimpleDoubleProperty(0.0);

    // 常用数量
    private IntegerProperty[] commonQuantity = new SimpleIntegerProperty[DEF_NUM];
    // 常用额度
    private DoubleProperty[] commonAmount = new SimpleDoubleProperty[DEF_NUM];
    // 总资产比例
    private DoubleProperty[] totalAssetRate = new SimpleDoubleProperty[DEF_NUM];
    // 可买额比例
    private DoubleProperty[] canbuyRate = new SimpleDoubleProperty[DEF_NUM];
    // 可卖数比例
    private DoubleProperty[] cansellRate = new SimpleDoubleProperty[DEF_NUM];
    // 数量或金额
    private String unit;

    /**
     * Preset accounts as portfolio id to account id to securities-account id to market. It stays
     * null until a matching settings load builds it, and selectPortfolioMap does nothing while it
     * is null.
     */
    private Map<String, Map<String, Map<String, String>>> portfolioMap;
    /**
     * Working maps filled while getUserSetting parses the account tree. Afterwards they hold the
     * last inner maps built, and those same map objects also sit inside portfolioMap.
     */
    private Map<String, Map<String, String>> accntMap;
    private Map<String, String> secAccntMap;
    /**
     * Last ids parsed by getUserSetting. selectPortfolioMap declares locals with the same names
     * that shadow these fields.
     */
    private String portfolio;
    private String accnt;
    private String secAccnt;
    private String market;

    private static final Logger logger = LogManager.getLogger(UserPrePortfolioCtrl.class);

    /**
     * Runs the same load as doSet on each SETTINGS_REFRESH event, but only logs an MException.
     * Unlike doSet, it reapplies controls only when the service returns a CcsTradeSettings.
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

    public boolean isClearAfterOrder() {
        return clearAfterOrder;
    }

    public void setClearAfterOrder(boolean clearAfterOrder) {
        this.clearAfterOrder = clearAfterOrder;
    }

    /**
     * initSet creates the property arrays here, so they are non-null before any later initControls
     * or getUserSetting touches them.
     */
    @PostConstruct
    public void init() {
        es.subscribe(MxDict.SETTINGS_REFRESH, reload);
        initSet();
    }

    /**
     * Removal works because the same handler object held in reload was subscribed. Reassigning
     * that field would leave the subscription in place.
     */
    @PreDestroy
    private void close() {
        es.unSubscribe(MxDict.SETTINGS_REFRESH, reload);
    }

    /**
     * Loads and applies saved settings. The finally block wires the controls even when the service
     * throws, using whatever values are in the fields at that point, and the MException still
     * propagates to the caller. Without a type or menu id, the controls are wired with the current
     * values only.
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
     * setPriceSpinner runs first so that the price step properties are at least one tick before
     * they are handed to the arrow-key handlers.
     */
    public void initControls() {
        setPriceSpinner();
        SpinnerUtils.addDoubleArrowKeyHandler(getPart().getPriceSpn(), upDownPriceFloatProperty(),
                leftRightPriceFloatProperty());
        SpinnerUtils.addIntArrowKeyHandler(getPart().getQuantitySpn(), upDownQuantityFloatProperty(),
                leftRightQuantityFloatProperty());
        SpinnerUtils.addDoubleArrowKeyHandler(getPart().getMoneySpn(), upDownMoneyFloatProperty(),
                leftRightMoneyFloatProperty());

        // 绑定控件
        // 数量微调
        Platform.runLater(() -> {
            TradeBindings.bindBigNumToInt(getPart().getLbCountOne().textProperty(), getCommonQuantity()[0]);
            TradeBindings.bindBigNumToInt(getPart().getLbCountTwo().textProperty(), getCommonQuantity()[1]);
            TradeBindings.bindBigNumToInt(getPart().getLbCountThree().textProperty(), getCommonQuantity()[2]);
            TradeBindings.bindBigNumToInt(getPart().getLbCountFour().textProperty(), getCommonQuantity()[3]);
            // Each click reads the slot property at click time, so values changed later by a
            // settings reload take effect without rewiring the handler.
            getPart().getLbCountOne().setOnMouseClicked((e) -> {
                getPart().setCount(getCommonQuantity()[0].longValue());
                getPart().getQuantitySpn().requestFocus();
            });
            getPart().getLbCountTwo().setOnMouseClicked((e) -> {
                getPart().setCount(getCommonQuantity()[1].longValue());
                getPart().getQuantitySpn().requestFocus();
            });
            getPart().getLbCountThree().setOnMouseClicked((e) -> {
                getPart().setCount(getCommonQuantity()[2].longValue());
                getPart().getQuantitySpn().requestFocus();
            });
            getPart().getLbCountFour().setOnMouseClicked((e) -> {
                getPart().setCount(getCommonQuantity()[3].longValue());
                getPart().getQuantitySpn().requestFocus();
            });
            // 增加一下tooltip
                Tooltip countTip1 = new Tooltip(Integer.toString(getCommonQuantity()[0].getValue()));
                countTip1.setFont(new Font("Arial",14));
                getPart().getLbCountOne().setTooltip(countTip1);
                Tooltip countTip2 = new Tooltip(Integer.toString(getCommonQuantity()[1].getValue()));
                countTip2.setFont(new Font("Arial",14));
                getPart().getLbCountTwo().setTooltip(countTip2);
                Tooltip countTip3 = new Tooltip(Integer.toString(getCommonQuantity()[2].getValue()));
                countTip3.setFont(new Font("Arial",14));
                getPart().getLbCountThree().setTooltip(countTip3);
                Tooltip countTip4 = new Tooltip(Integer.toString(getCommonQuantity()[3].getValue()));
                countTip4.setFont(new Font("Arial",14));
                getPart().getLbCountFour().setTooltip(countTip4);

            // 金额微调
            TradeBindings.bindBigNumToDouble(getPart().getLbAmountOne().textProperty(), getCommonAmount()[0]);
            TradeBindings.bindBigNumToDouble(getPart().getLbAmountTwo().textProperty(), getCommonAmount()[1]);
            TradeBindings.bindBigNumToDouble(getPart().getLbAmountThree().textProperty(), getCommonAmount()[2]);
            TradeBindings.bindBigNumToDouble(getPart().getLbAmountFour().textProperty(), getCommonAmount()[3]);
            getPart().getLbAmountOne().setOnMouseClicked((e) -> {
                getPart().setMoney(getCommonAmount()[0].getValue());
            });
            getPart().getLbAmountTwo().setOnMouseClicked((e) -> {
                getPart().setMoney(getCommonAmount()[1].getValue());
            });
            getPart().getLbAmountThree().setOnMouseClicked((e) -> {
                getPart().setMoney(getCommonAmount()[2].getValue());
            });
            getPart().getLbAmountFour().setOnMouseClicked((e) -> {
                getPart().setMoney(getCommonAmount()[3].getValue());
            });
            // 增加一下tooltip
                BigDecimal bd1 = new BigDecimal(
                        getCommonAmount()[0].getValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
                Tooltip amountTip1 = new Tooltip(bd1.toString());
                amountTip1.setFont(new Font("Arial",14));
                getPart().getLbAmountOne().setTooltip(amountTip1);
                BigDecimal bd2 = new BigDecimal(
                        getCommonAmount()[1].getValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
                Tooltip amountTip2 = new Tooltip(bd2.toString());
                amountTip2.setFont(new Font("Arial",14));
                getPart().getLbAmountTwo().setTooltip(amountTip2);
                BigDecimal bd3 = new BigDecimal(
                        getCommonAmount()[2].getValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
                Tooltip amountTip3 = new Tooltip(bd3.toString());
                amountTip3.setFont(new Font("Arial",14));
                getPart().getLbAmountThree().setTooltip(amountTip3);
                BigDecimal bd = new BigDecimal(
                        getCommonAmount()[3].getValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
                Tooltip amountTip4 = new Tooltip(bd.toString());
                amountTip4.setFont(new Font("Arial",14));
                getPart().getLbAmountFour().setTooltip(amountTip4);

            // 比例数
            TradeBindings.bindToMoney(getPart().getLbTotalOne().textProperty(), getTotalAssetRate()[0]);
            TradeBindings.bindToMoney(getPart().getLbTotalTwo().textProperty(), getTotalAssetRate()[1]);
            TradeBindings.bindToMoney(getPart().getLbTotalThree().textProperty(), getTotalAssetRate()[2]);
            TradeBindings.bindToMoney(getPart().getLbTotalFour().textProperty(), getTotalAssetRate()[3]);
            getPart().getLbTotalOne().setOnMouseClicked((e) -> {
                getPart().setCountPer(getTotalAssetRate()[0].getValue());
            });
            getPart().getLbTotalTwo().setOnMouseClicked((e) -> {
                getPart().setCountPer(getTotalAssetRate()[1].getValue());
            });
            getPart().getLbTotalThree().setOnMouseClicked((e) -> {
                getPart().setCountPer(getTotalAssetRate()[2].getValue());
            });
            getPart().getLbTotalFour().setOnMouseClicked((e) -> {
                getPart().setCountPer(getTotalAssetRate()[3].getValue());
            });
          
            // 比例数
            TradeBindings.bindToMoney(getPart().getLbCanbuyOne().textProperty(), getCanbuyRate()[0]);
            TradeBindings.bindToMoney(getPart().getLbCanbuyTwo().textProperty(), getCanbuyRate()[1]);
            TradeBindings.bindToMoney(getPart().getLbCanbuyThree().textProperty(), getCanbuyRate()[2]);
            TradeBindings.bindToMoney(getPart().getLbCanbuyFour().textProperty(), getCanbuyRate()[3]);
            getPart().getLbCanbuyOne().setOnMouseClicked((e) -> {
                getPart().setCountPer(getCanbuyRate()[0].getValue());
            });
            getPart().getLbCanbuyTwo().setOnMouseClicked((e) -> {
                getPart().setCountPer(getCanbuyRate()[1].getValue());
            });
            getPart().getLbCanbuyThree().setOnMouseClicked((e) -> {
                getPart().setCountPer(getCanbuyRate()[2].getValue());
            });
            getPart().getLbCanbuyFour().setOnMouseClicked((e) -> {
                getPart().setCountPer(getCanbuyRate()[3].getValue());
            });

            // 比例数
            TradeBindings.bindToMoney(getPart().getLbCansellOne().textProperty(), getCansellRate()[0]);
            TradeBindings.bindToMoney(getPart().getLbCansellTwo().textProperty(), getCansellRate()[1]);
            TradeBindings.bindToMoney(getPart().getLbCansellThree().textProperty(), getCansellRate()[2]);
            TradeBindings.bindToMoney(getPart().getLbCansellFour().textProperty(), getCansellRate()[3]);
            getPart().getLbCansellOne().setOnMouseClicked((e) -> {
                getPart().setCountPer(getCansellRate()[0].getValue());
            });
            getPart().getLbCansellTwo().setOnMouseClicked((e) -> {
                getPart().setCountPer(getCansellRate()[1].getValue());
            });
            getPart().getLbCansellThree().setOnMouseClicked((e) -> {
                getPart().setCountPer(getCansellRate()[2].getValue());
            });
            getPart().getLbCansellFour().setOnMouseClicked((e) -> {
                getPart().setCountPer(getCansellRate()[3].getValue());
            });

        });

        // Reapplied on every call, so a reload that changes the slicing settings reaches the part.
        getPart().setAutoSlice(isAutoSlice(), getSliceCountMax());
        
        // Runs outside runLater, directly on the calling thread, after the FX work above has been
        // queued.
        selectPortfolioMap();

        // 当启用算法优选时，设置其定时时间
        if (isAlgoEnable()) {
         getPart().algoNode.setDefTime(getAlgoBeginTime(), getAlgoEndTime());
        }

    }
    
    /**
     * The selection is cleared before the early return, so on the sell side, or with no loaded
     * map, the result is no preselected accounts. On the buy side, each leaf of the three-level
     * map is passed to setPresetPstAcct with its market.
     */
    public  void selectPortfolioMap() {
        // 先清除已选项
        getPart().getInstructionPortfolioBaseModel().getAccDisModel().clearSelect();
        if (portfolioMap == null || !getPart().getInstructionPortfolioBaseModel().isBuy()) {
            return;
        }
        // 遍历key选中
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
     * 小数设置
     */
    public void selectTwoOrAllPriceDecimal() {
        // Applies the priceChoose setting (1 by default) to the price spinner's editor text. It
        // reads the part field directly rather than through getPart.
        TextFieldUtils.selectTwoOrNoPriceDecimal(priceChoose, part.getPriceSpn().getEditor());
    }

    /**
     * Order matters here: account presets first, then the default count or money for the new
     * direction, and only for the active panel a new default price.
     */
    public void onBsChange(boolean buy) {
        
        selectPortfolioMap();
        
        setUserPreCount(buy);
        if ( getPart().getActiveFlag()) {
            // 切换买卖方向时按方向设置默认价格
            getPart().setPrice(getDefPrice(buy));
        }
    }

    /**
     * A strategy switch reloads the preset count or money for the current direction and raises the
     * price steps to the instrument's tick size again.
     */
    public void onCountStgChange(boolean buy) {
        setUserPreCount(buy);

        setPriceSpinner();

    }

    /**
     * Only raises the steps, never lowers them. With a tick of 0.01, an up/down step of 0.001
     * becomes 0.01, while a left/right step of 0.05 stays at 0.05. With no valid ref item, nothing
     * changes.
     */
    private void setPriceSpinner() {
        RefItem refItem = getPart().getValidRef();
        if (refItem != null) {
            // 浮动值不小于最小价格单位
            if (getUpDownPriceFloat() < refItem.getPriceUnit()) {
                setUpDownPriceFloat(refItem.getPriceUnit());
            }
        }
        if (refItem != null) {
            if (getLeftRightPriceFloat() < refItem.getPriceUnit()) {
                setLeftRightPriceFloat(refItem.getPriceUnit());
            }
        }
    }

    // 设置数量
    private void setUserPreCount(boolean buy) {
        // With no count strategy nothing is touched. With no valid instrument the count is forced
        // to 0, so a stale quantity cannot remain.
        if (getPart().getCountStg() == null) {
            return;
        }
        if (getPart().getValidRef() == null) {
            getPart().setCount(0L);
            return;
        }
        // 1 为数量
        String stg = getPart().getCountStg().getRaw();
        if (stg.equals("1")) {
            if (buy) {
                getPart().setCount(getBuyQuantity());
            } else {
                getPart().setCount(getSellQuantity());
            }
        }
        // 5 为金额
        else if (stg.equals("5")) {
            if (buy) {
                getPart().setMoney(getBuyMoney());
            } else {
                getPart().setMoney(getSellMoney());
            }
        }
    }

    // 获取默认报价
    public double getDefPrice(boolean buy) {
        double price = 0.0;
        // 档位
        int gear = 0;
        // 浮动值
        double adjust = 0.0;
        // When the market item has no ref item, the scale from the previous call (or 3 initially)
        // is used.
        if (getPart().getMarketItem().getRefItem() != null) {
            scale = getPart().getMarketItem().getRefItem().getScale();
        }
        if (buy) {
            // A missing buy gear means -1, which getFitablePrice resolves to the first sell level.
            // A non-numeric gear string makes Integer.parseInt throw NumberFormatException out of
            // this method.
            if (getBuyPriceGear() == null) {
                gear = -1;
            } else {
                gear = Integer.parseInt(getBuyPriceGear());
            }
            price = getPrice(gear);
            // Returning 0.0 when no usable quote exists means the caller receives 0 instead of an
            // offset from zero.
            if (price <= 0) {
                return 0.0;
            }
            // The BigDecimal is built from the string form so that the decimal digits match the
            // printed double.
            BigDecimal bg = new BigDecimal(String.valueOf(price));
            price = bg.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
            if (getBuyPriceFloat() == null) {
                adjust = 0.0;
            } else {
                adjust = getBuyPriceFloat();
            }
            // Percent example: quote 10.005 at scale 2 rounds to 10.01; a float of 1.5 gives 10.01
            // × 1.015 = 10.16015, which rounds down to 10.16.
            if ("2".equals(getBuyPriceUnit())) {
                // The percentage is applied in BigDecimal, so no binary error of a double
                // multiplication reaches the final rounding.
                bg = new BigDecimal(String.valueOf(price))
                        .multiply(BigDecimal.ONE.add(new BigDecimal(String.valueOf(adjust)).movePointLeft(2)));
            } else {
                // Amount mode adds to bg, which still holds the quote as first read. Example:
                // quote 10.005 plus 0.02 gives 10.025, and the final rounding down makes it 10.02.
                bg = bg.add(new BigDecimal(String.valueOf(adjust)));
            }
            // ROUND_DOWN moves toward zero, so a buy price never gains a tick from rounding.
            price = bg.setScale(scale, BigDecimal.ROUND_DOWN).doubleValue();
        } else {
            if (getSellPriceGear() == null) {
                // A missing sell gear means 1, which resolves to the first buy level.
                gear = 1;
            } else {
                gear = Integer.parseInt(getSellPriceGear());
            }
            price = getPrice(gear);
            if (price <= 0) {
                return 0.0;
            }
            BigDecimal bg = new BigDecimal(String.valueOf(price));
            price = bg.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
            if (getSellPriceFloat() == null) {
                adjust = 0.0;
            } else {
                adjust = getSellPriceFloat();
            }
            if ("2".equals(getSellPriceUnit())) {
                bg = new BigDecimal(String.valueOf(price))
                        .multiply(BigDecimal.ONE.add(new BigDecimal(String.valueOf(adjust)).movePointLeft(2)));
            } else {
                bg = bg.add(new BigDecimal(String.valueOf(adjust)));
            }
            // ROUND_UP moves away from zero. Example: quote 10.03 with a percent float of -1 gives
            // 9.9297, which becomes 9.93 at scale 2.
            price = bg.setScale(scale, BigDecimal.ROUND_UP).doubleValue();
        }
        return price;
    }
    
    
    /**
     * 根据档位来返回价格
     * @param gear
     * @return
     */
    public double getPrice(int gear) {
        // Gear codes -100, 0 and 100 map to the down-limit, latest and up-limit prices. Every
        // other value goes through getFitablePrice.
        switch (gear) {
        case -100:
             return  getPart().getMarketItem().getDownLimitPrice();
        case 0:
             return getPart().getMarketItem().getNowPrice();
        case 100:
            return  getPart().getMarketItem().getUpLimitPrice();
        default:
            if (getPart() != null) {
                return getFitablePrice(gear);
            } else {
                return 0.0;
            }
        }
    }
    
    /**
     * 获取一个合适的价格，档位价格都取不到时用最新价，最新价为0时用收盘价
     * 
     * @return
     */
    private double getFitablePrice(int raw) {
        // Positive gears read buy levels and negative gears read sell levels, stepping toward
        // level one until a positive price appears. For gear 3, it tries getBuyPrice(2), then 1,
        // then 0.
        double price = 0.0;
        // 正数档位取买价，逐档往前找
        if (raw > 0) {
            // Gears beyond ±10 skip the loop entirely and fall through to the latest or close
            // price.
            while (price <= 0 && raw > 0 && raw <= 10) {
                price = getPart().getMarketItem().getBuyPrice(raw-1);
                raw--;
            }
        }
        // 负数档位取卖价，逐档往前找
        if (raw < 0) {
            raw = Math.abs(raw);
            while (price <= 0 && raw > 0 && raw <= 10) {
                price = getPart().getMarketItem().getSellPrice(raw-1);
                raw--;
            }
        }
        // 看最新价是否为0
        if (price <= 0) {
            price = getPart().getMarketItem().getNowPrice() == 0 ? 
                    getPart().getMarketItem().getClosePrice()
                    : getPart().getMarketItem().getNowPrice();
        }
        return price;
    }

    /**
     * Built-in defaults, applied once from init before any saved settings are read. They also
     * remain for any field a later load does not overwrite.
     */
    private void initSet() {
        setClearAfterOrder(true);
        setPopBeforeOrder(true);
        setPopBeforeCancel(true);
        setPriceChoose(1);
        setUpDownPriceFloat(0.01);
        setLeftRightPriceFloat(0.05);
        setUpDownQuantityFloat(1000L);
        setLeftRightQuantityFloat(5000L);
        setUpDownMoneyFloat(10000);
        setLeftRightMoneyFloat(50000);
        setBuyPriceGear(Integer.toString(-1));
        setBuyPriceFloat(0.00);
        setBuyPriceUnit("2");
        setSellPriceGear(Integer.toString(1));
        setSellPriceFloat(0.00);
        setSellPriceUnit("2");
        setBuyQuantity(0L);
        setSellQuantity(0L);
        setAutoSlice(false);
        setSliceCountMax(1000000L);
        setBuyMoney(0.00);
        setSellMoney(0.00);
        setUnit("1");
        // The arrays get their property objects only here. initControls binds them and
        // getUserSetting sets them, and both rely on these objects being present.
        for (int i = 0; i < DEF_NUM; i++) {
            commonQuantity[i] = new SimpleIntegerProperty();
            commonAmount[i] = new SimpleDoubleProperty();
            totalAssetRate[i] = new SimpleDoubleProperty();
            canbuyRate[i] = new SimpleDoubleProperty();
            cansellRate[i] = new SimpleDoubleProperty();
        }
        // 默认值
        commonQuantity[0].set(100000);
        commonQuantity[1].set(50000);
        commonQuantity[2].set(20000);
        commonQuantity[3].set(10000);

        commonAmount[0].set(100000.0);
        commonAmount[1].set(50000.0);
        commonAmount[2].set(20000.0);
        commonAmount[3].set(10000.0);

        // The defaults are the whole, half, third and quarter of 100.
        totalAssetRate[0].set(100.0);
        totalAssetRate[1].set(50.0);
        totalAssetRate[2].set(33.33);
        totalAssetRate[3].set(25.0);

        canbuyRate[0].set(100.0);
        canbuyRate[1].set(50.0);
        canbuyRate[2].set(33.33);
        canbuyRate[3].set(25.0);

        cansellRate[0].set(100.0);
        cansellRate[1].set(50.0);
        cansellRate[2].set(33.33);
        cansellRate[3].set(25.0);
        // These times survive a settings load unless the saved begin or end time is non-empty.
        setAlgoBeginTime("09:30:00");
        setAlgoEndTime("14:59:00");
    }

    /**
     * 加载用户设置
     * 
     * @param settings
     */
    private void getUserSetting(CcsTradeSettings settings) {
        // A flag is on only for the exact string "1". Any other value, including null, turns it
        // off.
        setClearAfterOrder("1".equals(settings.getClearAfterOrder()));
        setPopBeforeOrder("1".equals(settings.getPopBeforeOrder()));
        setPopBeforeCancel("1".equals(settings.getPopBeforeCancel()));
        setUnfinishedAfterOrder("1".equals(settings.getUnfinishedAfterOrder()));
        setPriceChoose(settings.getPriceChoose());
        setUpDownPriceFloat(settings.getUpDownPriceFloat());
        setLeftRightPriceFloat(settings.getLeftRightPriceFloat());
        setUpDownQuantityFloat(settings.getUpDownQuantityFloat());
        setLeftRightQuantityFloat(settings.getLeftRightQuantityFloat());
        setUpDownMoneyFloat(settings.getUpDownMoneyFloat());
        setLeftRightMoneyFloat(settings.getLeftRightMoneyFloat());
        // Gear strings are stored unparsed. getDefPrice parses them each time a default price is
        // requested.
        setBuyPriceGear(settings.getBuyPriceGear());
        setBuyPriceFloat(settings.getBuyPriceFloat());
        setBuyPriceUnit(settings.getBuyPriceUnit());
        setSellPriceGear(settings.getSellPriceGear());
        setSellPriceFloat(settings.getSellPriceFloat());
        setSellPriceUnit(settings.getSellPriceUnit());
        setBuyQuantity(settings.getBuyQuantity());
        setSellQuantity(settings.getSellQuantity());
        // 是否自动分笔
        setAutoSlice("1".equals(settings.getAutoSlice()));
        setSliceCountMax(settings.getSliceCountMax());
        setBuyMoney(settings.getBuyMoney());
        setSellMoney(settings.getSellMoney());
        // 投资组合默认值
        JsonArray json = settings.getDefaultAccounts();
         // The account tree is read only for this one menu id and only when present. Otherwise
         // portfolioMap keeps its previous contents. Each node needs an "id", portfolio and
         // account nodes need "subNodes", and leaf nodes need "market".
         if ("200052".equals(menuId) && json != null) {
                portfolioMap = new HashMap<String, Map<String, Map<String, String>>>();
                for (int i = 0; i < json.size(); i++) {
                    portfolio = json.get(i).getAsJsonObject().get("id").getAsString();
                    JsonArray accntNodes = json.get(i).getAsJsonObject().get("subNodes").getAsJsonArray();
                    accntMap = new HashMap<String, Map<String, String>>();
                    for (int j = 0; j < accntNodes.size(); j++) {
                        accnt = accntNodes.get(j).getAsJsonObject().get("id").getAsString();
                        JsonArray secAccntNodes = accntNodes.get(j).getAsJsonObject().get("subNodes").getAsJsonArray();
                        secAccntMap = new HashMap<String, String>();
                        for (int k = 0; k < secAccntNodes.size(); k++) {
                            secAccnt = secAccntNodes.get(k).getAsJsonObject().get("id").getAsString();
                            market = secAccntNodes.get(k).getAsJsonObject().get("market").getAsString();
                            secAccntMap.put(secAccnt, market);
                            // These puts sit inside the innermost loop, so a portfolio or account
                            // whose subNodes array is empty never enters portfolioMap.
                            accntMap.put(accnt, secAccntMap);
                            portfolioMap.put(portfolio, accntMap);
                        }
                    }
                }
           }
        
        // StringUtils.isEmpty guards each time, so a blank saved value keeps the current time.
        if(!StringUtils.isEmpty(settings.getArithDefBeginTime())){
            setAlgoBeginTime(settings.getArithDefBeginTime());
        }
        if(!StringUtils.isEmpty(settings.getArithDefEndTime())){
            setAlgoEndTime(settings.getArithDefEndTime());
        }
        // Read on every load, unlike the times, so the flag always follows the saved settings.
        setAlgoEnable(settings.isEnabled());

        // Slot values go to the FX thread because labels are bound to them. The loop reads the
        // first four entries of each saved list and casts them to the property type.
        Platform.runLater(() -> {
            for (int i = 0; i < DEF_NUM; i++) {
                commonQuantity[i].set((int) settings.getCommonQuantity().get(i));
                commonAmount[i].set((double) settings.getCommonAmount().get(i));
                totalAssetRate[i].set((double) settings.getTotalAssetRate().get(i));
                canbuyRate[i].set((double) settings.getCanbuyRate().get(i));
                cansellRate[i].set((double) settings.getCansellRate().get(i));
            }
        });

    }

    /**
     * Both values are needed before doSet or a refresh event will load anything. menuId also
     * decides whether the account tree is parsed.
     */
    public void setType(String funcPanelType, String menuId) {
        this.funcPanelType = funcPanelType;
        this.menuId = menuId;
    }

    /**
     * Must precede any call that reaches getPart, including the initControls run by doSet.
     */
    public void setPart(InstructionPortfolioBasePart part) {
        this.part = part;
    }

    private InstructionPortfolioBasePart getPart() {
        return part;
    }

    /**
     * The property object itself, not its value, is handed to the arrow-key handler in
     * initControls, so later setter calls change the object that handler holds.
     */
    public final DoubleProperty upDownPriceFloatProperty() {
        return upDownPriceFloat;
    }

    public final double getUpDownPriceFloat() {
        return upDownPriceFloatProperty().get();
    }

    public final void setUpDownPriceFloat(final double upDownPriceFloat) {
        upDownPriceFloatProperty().set(upDownPriceFloat);
    }

    public final DoubleProperty leftRightPriceFloatProperty() {
        return leftRightPriceFloat;
    }

    public final double getLeftRightPriceFloat() {
        return leftRightPriceFloatProperty().get();
    }

    public final void setLeftRightPriceFloat(final double leftRightPriceFloat) {
        leftRightPriceFloatProperty().set(leftRightPriceFloat);
    }

    public final LongProperty upDownQuantityFloatProperty() {
        return upDownQuantityFloat;
    }

    public final long getUpDownQuantityFloat() {
        return upDownQuantityFloatProperty().get();
    }

    public final void setUpDownQuantityFloat(final long upDownQuantityFloat) {
        upDownQuantityFloatProperty().set(upDownQuantityFloat);
    }

    public final LongProperty leftRightQuantityFloatProperty() {
        return leftRightQuantityFloat;
    }

    public final long getLeftRightQuantityFloat() {
        return leftRightQuantityFloatProperty().get();
    }

    public final void setLeftRightQuantityFloat(final long leftRightQuantityFloat) {
        leftRightQuantityFloatProperty().set(leftRightQuantityFloat);
    }

    public final DoubleProperty upDownMoneyFloatProperty() {
        return upDownMoneyFloat;
    }

    public final double getUpDownMoneyFloat() {
        return upDownMoneyFloatProperty().get();
    }

    public final void setUpDownMoneyFloat(final double upDownMoneyFloat) {
        upDownMoneyFloatProperty().set(upDownMoneyFloat);
    }

    public final DoubleProperty leftRightMoneyFloatProperty() {
        return leftRightMoneyFloat;
    }

    public final double getLeftRightMoneyFloat() {
        return leftRightMoneyFloatProperty().get();
    }

    public final void setLeftRightMoneyFloat(final double leftRightMoneyFloat) {
        leftRightMoneyFloatProperty().set(leftRightMoneyFloat);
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

    public boolean isAlgoEnable() {
        return algoEnable;
    }

    public void setAlgoEnable(boolean algoEnable) {
        this.algoEnable = algoEnable;
    }

    public boolean isUnfinishedAfterOrder() {
        return unfinishedAfterOrder;
    }

    public void setUnfinishedAfterOrder(boolean unfinishedAfterOrder) {
        this.unfinishedAfterOrder = unfinishedAfterOrder;
    }
    
    

}
