/*
 * Holds the user's auto-lock switch and lock time, reloaded from the user settings service on each
 * SETTINGS_REFRESH event. Until a reload succeeds the getters return the defaults, auto-lock off
 * and 900.
 */
package cms.tmx.web.api.settings;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.web.settings.LockSettings;
import cms.tmx.web.service.IUserSettingsService;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class UserPreLockSettings {

    private static final Logger logger = LogManager.getLogger(UserPreLockSettings.class);

    @Inject
    private IUserSettingsService usService;
    
    @Inject
    private MEventService es; 
    
    /**
     * Replaced on each successful reload; the two fields below copy its values and are what the
     * getters read.
     */
    private LockSettings lockSet = new LockSettings();
    private Boolean autoLock = false; // 锁屏设置
    private int lockTime = 900; // 自动锁屏时间
    
    public boolean getAutoLock() {
        
        return autoLock;
    }
    
    public int getLockTime() {
        return lockTime;
    }
    @PostConstruct
    private void init() {
        es.subscribe(MxDict.SETTINGS_REFRESH, event -> reset(event));   
    }
    
    private void reset(MEvent event){
        try {
            // Menu id "000002" is the one UserSettingsApiImpl maps to LockSettings, and this cast
            // depends on that mapping.
            lockSet = (LockSettings) usService.getSettingsDetail("0", "000002"); 
            autoLock = lockSet.getAutoLock(); 
            lockTime = lockSet.getLockTime();
            logger.error("自动锁屏开关为：" + autoLock);
        } catch (MException e) {
            logger.error(e, e);
        } 
    }
}
