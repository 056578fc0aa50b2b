package cms.tmx.web.api.settings;

import cms.tmx.core.MException;
import cms.tmx.entity.web.settings.BaseSettings;

import java.util.Map;

/**
 * 用户设置接口
 */
public interface UserSettingsApi {

    /**
     * 根据菜单功能页id和面板类型查询用户设置详情
     * @return 用户设置详情
     * @throws MException
     */
    BaseSettings getSettingsDetail(String funcPanelType, String menuId) throws MException;
    
    /**
     * 查询用户所有设置详情信息
     * @return
     * @throws MException
     */
    Map<String, BaseSettings> getAllSettings() throws MException;
    
    /**
     * 更新用户设置详情
     * @param newSettings BaseSettings
     * @throws MException
     */
    void updateSettingsDetail(BaseSettings newSettings) throws MException;
}
