/*
 * Holds the list of maximum price-difference settings for the futures market-making panel, loaded
 * from the user settings service under a panel type and menu id. init subscribes to
 * SETTINGS_REFRESH and loads once, each refresh event loads again, and close unsubscribes. setType
 * only changes the key that later loads use; it does not reload by itself.
 */
package cms.tmx.futures.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.entity.web.settings.FutureMktMakingSettings;
import cms.tmx.entity.web.settings.FuturePriceMaxDiff;
import cms.tmx.web.service.IUserSettingsService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 *  国债期货做市  设置model 
 */
@Creatable
public class FutureMktMakingSettingsModel{

    // ============== Variables ===============
	private List<FuturePriceMaxDiff> maxDifPriceSettingList = new ArrayList<>();
	
    @Inject
    protected MEventService es;

    @Inject
    private IUserSettingsService usMng;

    /**
     * Default panel type and menu id, used for every load until setType replaces them.
     */
    private String funcPanelType = "4";
    private String menuId = "200089";
    private static final Logger logger = LogManager.getLogger(FutureMktMakingSettingsModel.class);
    // ============== Methods =================
    @PostConstruct
    public void init() {
        es.subscribe(MxDict.SETTINGS_REFRESH, reload);
        doSet();
    }

    @PreDestroy
    private void close() {
        es.unSubscribe(MxDict.SETTINGS_REFRESH, reload);
    }

    public void setType(String funcPanelType, String menuId) {
        this.funcPanelType = funcPanelType;
        this.menuId = menuId;
    }

    /**
     * Handler for settings-refresh events. The event content is ignored and the current key is
     * simply reloaded.
     */
    private MEventHandler reload = (MEvent event) -> { doSet(); };

    /**
     * The list is replaced only when the service returns a FutureMktMakingSettings. Any other
     * result keeps the previous list, and so does an MException, which is only logged.
     */
    public void doSet() {
        try {
            BaseSettings settings = usMng.getSettingsDetail(funcPanelType, menuId);
            if (settings instanceof FutureMktMakingSettings) {
                FutureMktMakingSettings basket = FutureMktMakingSettings.class.cast(settings);
                setMaxDifPriceSettingList(basket.getMaxDifPriceSettingList());
            }
            
        } catch (MException e) {
        	logger.error("加载用户设置数据失败",e);
        }
    }

	public List<FuturePriceMaxDiff> getMaxDifPriceSettingList() {
		return maxDifPriceSettingList;
	}

	/**
	 * Stores the given reference as is, so a null from the settings object leaves this field null.
	 */
	public void setMaxDifPriceSettingList(List<FuturePriceMaxDiff> maxDifPriceSettingList) {
		this.maxDifPriceSettingList = maxDifPriceSettingList;
	}
}
