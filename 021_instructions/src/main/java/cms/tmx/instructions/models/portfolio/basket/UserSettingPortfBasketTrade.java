/*
 * Holds basket-trade settings loaded from the user settings service for one function panel type
 * and menu id: algorithm begin and end time, the algorithm enable flag, and the
 * unfinished-after-order flag. init subscribes to settings-refresh events and loads once, and
 * every refresh event reloads. PreDestroy unsubscribes the same handler instance. setType only
 * changes which settings are read; the values change only when doSet runs next.
 */
package cms.tmx.instructions.models.portfolio.basket;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.entity.web.settings.PortfBasketTradeSettings;
import cms.tmx.web.service.IUserSettingsService;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 抽取 组合篮子交易的一些设置
 */
@Creatable
public class UserSettingPortfBasketTrade {

    @Inject
    protected MEventService es;

    @Inject
    private IUserSettingsService usMng;

    /**
     * These two keys are used by the load in init unless setType is called before it.
     */
    private String funcPanelType = "6"; // default
    private String menuId = "200065001"; // default
    private String algoBeginTime;   //算法开始时间
    private String algoEndTime;     //算法结束时间
    private boolean algoEnable;    // 算法是否开启
    private boolean unfinishedAfterOrder = false; // 委托后不完成

    private static final Logger logger = LogManager.getLogger(UserSettingPortfBasketTrade.class);

    /**
     * Subscribes before the first load, so a refresh event arriving after this point triggers a
     * reload.
     */
    @PostConstruct
    public void init() {
        es.subscribe(MxDict.SETTINGS_REFRESH, reload);
        doSet();
    }

    @PreDestroy
    private void close() {
        es.unSubscribe(MxDict.SETTINGS_REFRESH, reload);
    }

    /**
     * Does not reload by itself; call doSet afterwards to read the settings for the new keys.
     */
    public void setType(String funcPanelType, String menuId) {
        this.funcPanelType = funcPanelType;
        this.menuId = menuId;
    }

    /**
     * Kept in a field so that unSubscribe receives the same handler instance that subscribe
     * registered. The field is initialized at construction, before init runs.
     */
    private MEventHandler reload =  event -> {
        doSet();
    };

    public void doSet() {
        try {
            BaseSettings settings = usMng.getSettingsDetail(funcPanelType, menuId);
            // Settings of any other type, or null (instanceof is false for null), leave all four
            // values unchanged.
            if (settings instanceof PortfBasketTradeSettings) {
                PortfBasketTradeSettings basket = PortfBasketTradeSettings.class.cast(settings);
                setAlgoBeginTime(basket.getArithDefBeginTime());
                setAlgoEndTime(basket.getArithDefEndTime());
                setAlgoEnable(basket.isEnabled());
                // Only the exact string "1" gives true; null or any other value gives false.
                setUnfinishedAfterOrder("1".equals(basket.getUnfinishedAfterOrder()));
            }
        } catch (MException e) {
            // On failure the previous values are kept and only a log entry is written.
            logger.error("加载用户设置数据失败", e);
        }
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
