package cms.tmx.web.service;

import cms.tmx.core.MException;
import cms.tmx.entity.web.settings.BaseSettings;

/**
 * User settings are cached by menu id. The cache is filled in bulk and topped up on demand.
 */
public interface IUserSettingsService {
    
	/**
	 * 缓存用户的基本设置
	 * @throws MException
	 */
	void cacheAllSettings() throws MException;
	
    /**
     * 根据面板类型和id查询相应的设置参数
     * @param funcPanelType
     * @param menuId
     * @return
     * @throws MException 
     */
    BaseSettings getSettingsDetail(String funcPanelType, String menuId) throws MException;

    /**
     * 更新相应的settings
     * @param settings
     * @throws MException 
     */
    void updateSettingsDetail(BaseSettings settings) throws MException;
    
    /**
	 * 获取tips的设置项
	 */
    BaseSettings getTipsSettings(String funcPanelType, String menuId) throws MException;
}
