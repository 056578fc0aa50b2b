/*
 * Keeps the user's settings in an in-memory map keyed by menu id. The map is filled in bulk by
 * cacheAllSettings and one entry at a time when a lookup misses. Closing the settings dialog
 * triggers a bulk reload on the injected executor, after which SETTINGS_REFRESH is posted so
 * listeners can reread.
 */
package cms.tmx.web.service.impl;

import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.web.api.settings.impl.UserSettingsApiImpl;
import cms.tmx.web.service.IUserSettingsService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class UserSettingsServiceImpl implements IUserSettingsService {
	private static final Logger logger = LogManager.getLogger(UserSettingsServiceImpl.class);
	@Inject
	private UserSettingsApiImpl usApi;
	/**
	 * Keyed by menu id alone; funcPanelType is not part of the key.
	 */
	private Map<String, BaseSettings> settingsMap = new HashMap<String, BaseSettings>();
	@Inject
	private MEventService es;
	@Inject
	private ExecutorService exe;	
	
	@PostConstruct
	private void init() {
		es.subscribe(MxDict.SETTINGS_DIALOG_CLOSE, event -> {
			refreshSettingsCache();
		});
	}
	
	private void refreshSettingsCache() {
		// Runs off the event thread; a failure is only logged, so the previous map stays in use.
		exe.execute(() -> {
			try {
				cacheAllSettings();
			} catch (Exception | MException e) {
				logger.error("刷新用户设置缓存失败", e);
			}
		});
	}

	@Override
	public void cacheAllSettings() throws MException {
		// Replaces the whole map, dropping any entries added lazily by getSettingsDetail.
		this.settingsMap = usApi.getAllSettings();
		es.postEvent(MxDict.SETTINGS_REFRESH, null);
	}

	@Override
	public BaseSettings getSettingsDetail(String funcPanelType, String menuId) throws MException {
	    if (funcPanelType == null || menuId == null) {
	        logger.error("错误的调用");
	        throw new MException(1, "查询用户设置参数错误：" + funcPanelType + "|" + menuId);
	    }
	    BaseSettings detail = settingsMap.get(menuId);
	    if (detail == null) {
	    	// On a miss the settings are fetched and stored. A null result is stored too, and
	    	// because get returns null for it, the next call fetches again.
	    	detail = usApi.getSettingsDetail(funcPanelType, menuId);
	    	settingsMap.put(menuId, detail);
	    }
		return detail;
	}

    @Override
    public void updateSettingsDetail(BaseSettings settings) throws MException {
        if (settings == null) {
            logger.error("错误的调用");
            throw new MException(1, "修改用户设置参数错误：" + settings);
        }
        // The cache is not touched here; the new values appear after the next bulk reload.
        usApi.updateSettingsDetail(settings);
    }

    @Override
    public BaseSettings getTipsSettings(String funcPanelType, String menuId) throws MException {
    	if (funcPanelType == null || menuId == null) {
	        logger.error("错误的调用");
	        throw new MException(1, "查询用户设置参数错误：" + funcPanelType + "|" + menuId);
	    }
    	// Reads the cache only and returns null if that menu has not been loaded yet.
    	BaseSettings detail = settingsMap.get(menuId);
    	
    	return detail;
    }

}
