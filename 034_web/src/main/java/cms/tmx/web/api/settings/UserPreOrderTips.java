/*
 * Keeps the user's new-order and cancel-order popup switches, both on by default, in step with the
 * user settings service. init subscribes to SETTINGS_REFRESH and also queues one load on the
 * injected executor, so it returns without waiting for the remote call. Each load reads the
 * settings for menu id "000001" and copies both switches.
 */
package cms.tmx.web.api.settings;

import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.web.settings.OrderTipsSettings;
import cms.tmx.web.service.IUserSettingsService;

import java.util.concurrent.ExecutorService;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 订单提示
 *
 */
@Singleton
@Creatable
public class UserPreOrderTips {
    private static final Logger logger = LogManager.getLogger(UserPreOrderTips.class);

    @Inject
    private IUserSettingsService usService;

    @Inject
    private MEventService es;

    private Boolean orderTips = true; // 新订单弹窗开关
    private Boolean cancelOrderTips = true; // 用户撤单弹窗开关
    
    @Inject
    private ExecutorService exe;

    public boolean getOrderTips() {
        return orderTips;
    }

    public boolean getCancelOrderTips() {
        return cancelOrderTips;
    }

    @PostConstruct
    private void init() {
        es.subscribe(MxDict.SETTINGS_REFRESH, event -> reset());
        // Because this runs on another thread, the getters can still return the true defaults
        // right after creation.
        exe.execute(() -> reset());
    }

    @PreDestroy
    private void close() {
        es.unSubscribe(MxDict.SETTINGS_REFRESH, event -> reset());
    }

    private void reset() {
        try {
            // Menu id "000001" is the one UserSettingsApiImpl maps to OrderTipsSettings, and this
            // cast depends on that mapping.
            OrderTipsSettings setting = (OrderTipsSettings)usService.getSettingsDetail("0", "000001");
            orderTips = setting.getOrderTips();
            cancelOrderTips = setting.getCancelOrderTips();
        } catch (MException e) {
            logger.error("获取设置信息失败", e);
        }
    }
}
