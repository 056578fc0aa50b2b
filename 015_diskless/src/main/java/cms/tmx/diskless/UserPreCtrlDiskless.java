/*
 * Holds the diskless-mode order slicing preferences: whether auto-slice is on, the slice count
 * limit and the quantity in one lot. The values are read from the user settings service once after
 * injection and again on every SETTINGS_REFRESH event. The same handler is unsubscribed on
 * destroy. Until a load succeeds with diskless settings, the field defaults stay in force.
 */
package cms.tmx.diskless;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.entity.web.settings.DisklessSettings;
import cms.tmx.web.service.IUserSettingsService;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class UserPreCtrlDiskless {
    @Inject
    protected MEventService es;
    @Inject
    private IUserSettingsService usMng;
    private String funcPanelType = "5";
    private String menuId = "400001";
    // 自动拆单开关
    private boolean autoSlice = false;
    // 拆单份数上限
    private long maxSliceQty = 99999999;
    //一手合约包含的数量
    private long commonQuantity = 0;

    private static final Logger logger = LogManager.getLogger(UserPreCtrlDiskless.class);

    @PostConstruct
    public void init() {
        es.subscribe(MxDict.SETTINGS_REFRESH, reload);
        doSet();
    }

    @PreDestroy
    private void close() {
        es.unSubscribe(MxDict.SETTINGS_REFRESH, reload);
    }

    private MEventHandler reload = event -> {
        doSet();
    };

    private void doSet() {
        try {
            BaseSettings settings = usMng.getSettingsDetail(funcPanelType, menuId);
            // Any other settings type, or null, leaves all three values unchanged. A failed load
            // is only logged, and the old values are kept.
            if (settings instanceof DisklessSettings) {
                DisklessSettings disklessSettings = DisklessSettings.class.cast(settings);
                setAutoSlice(disklessSettings.isAutoSlice());
                setMaxSliceQty(disklessSettings.getSliceCountMax());
                setCommonQuantity(disklessSettings.getCommonQty());
            }

        } catch (MException e) {
            logger.error("加载用户设置数据失败", e);
        }
    }

    public boolean isAutoSlice() {
        return autoSlice;
    }

    public void setAutoSlice(boolean autoSlice) {
        this.autoSlice = autoSlice;
    }

    public long getMaxSliceQty() {
        return maxSliceQty;
    }

    public void setMaxSliceQty(long maxSliceQty) {
        this.maxSliceQty = maxSliceQty;
    }

    public long getCommonQty() {
        return commonQuantity;
    }

    public void setCommonQuantity(long commonQty) {
        this.commonQuantity = commonQty;
    }
}
