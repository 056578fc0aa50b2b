/*
 * Reads and writes per-user settings over HTTP through HttpClientService. Gson parses each reply
 * into a ResponseData envelope, and a null or failed envelope becomes an MException with code
 * 999994. Settings are first parsed as raw maps, then turned back into JSON and parsed again as
 * the BaseSettings subclass that getSettingsClass picks for the menu id. getAllSettings does this
 * for every menu id in the reply and skips entries that fail to convert.
 */
package cms.tmx.web.api.settings.impl;

import cms.tmx.core.MException;
import cms.tmx.entity.web.resp.ResponseData;
import cms.tmx.entity.web.settings.AutoExportFLowsSettings;
import cms.tmx.entity.web.settings.AutoExportSettings;
import cms.tmx.entity.web.settings.BaseSettings;
import cms.tmx.entity.web.settings.BasketTradeSettings;
import cms.tmx.entity.web.settings.BasketUISettings;
import cms.tmx.entity.web.settings.BondUISettings;
import cms.tmx.entity.web.settings.CcsTradeSettings;
import cms.tmx.entity.web.settings.CtpTradeSettings;
import cms.tmx.entity.web.settings.DisklessSettings;
import cms.tmx.entity.web.settings.ETFUISettings;
import cms.tmx.entity.web.settings.EtfTradeSettings;
import cms.tmx.entity.web.settings.FastTradeSettings;
import cms.tmx.entity.web.settings.FutureMktMakingSettings;
import cms.tmx.entity.web.settings.LockSettings;
import cms.tmx.entity.web.settings.NoticeTipsSettings;
import cms.tmx.entity.web.settings.OrderTipsSettings;
import cms.tmx.entity.web.settings.PortfBasketTradeSettings;
import cms.tmx.entity.web.settings.StockUISettings;
import cms.tmx.web.api.core.HttpClientService;
import cms.tmx.web.api.settings.UserSettingsApi;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 用户设置接口
 */
@Creatable
@Singleton
public class UserSettingsApiImpl implements UserSettingsApi {

    private static final Logger logger = LogManager.getLogger(UserSettingsApiImpl.class);

    @Inject
    private HttpClientService httpClient;

    /**
     * Gson instances are thread-safe, so this single instance serves all calls.
     */
    private Gson gson = new Gson();

    /**
     * 根据菜单功能页id和面板类型查询用户设置详情
     */
    @Override
    public BaseSettings getSettingsDetail(String funcPanelType, String menuId) throws MException {

        // Both values go into the query map as given; menuId also picks the result class below.
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("funcPanelType", funcPanelType);
        paramMap.put("menuId", menuId);
        String resp = httpClient.doGet("/settings/detail", paramMap, true);
        // Parsing against the raw ResponseData class gives no type for res, so Gson fills it with
        // a LinkedTreeMap.
        ResponseData<LinkedTreeMap<String, String>> respData =
            gson.fromJson(resp, ResponseData.class);

        if (respData == null || !respData.reqSuccess()) {
            throw new MException(999994,
                "根据funcPanelType和menuId查询用户设置详情失败,funcPanelType=" + funcPanelType
                    + ",menuId=" + menuId + (respData == null ? null : respData.getMessage()));
        } else {
            // Turning the map back into JSON lets it be parsed as the class for menuId; for
            // example "000002" yields LockSettings and an unlisted id yields a plain BaseSettings.
            String detail = gson.toJson(respData.getRes());
            return (BaseSettings)gson.fromJson(detail, getSettingsClass(menuId));
        }
    }

    // 根据菜单id确定设置详情的类型，未知菜单id使用BaseSettings
    private Class getSettingsClass(String menuId) {
        // A null menuId makes this switch throw NullPointerException. Several ids can share one
        // class, as the five ids that map to CcsTradeSettings do.
        switch (menuId) {
        case "200006":
            return EtfTradeSettings.class;
        case "000001": // 订单设置
            return OrderTipsSettings.class;
        case "000002": // 锁屏设置
            return LockSettings.class;
        case "000003": // 自动导出界面参数设置
            return AutoExportSettings.class;
        case "000004": // 消息通知设置
            return NoticeTipsSettings.class;
        case "000005":
            return AutoExportFLowsSettings.class;
        case "200001":
        case "200002":
        case "200003":
        case "200052":
        case "200058":
            return CcsTradeSettings.class;
        case "200050":
            return FastTradeSettings.class;
        case "200089":
            return FutureMktMakingSettings.class;
        case "200001001":
        case "200002001":
        case "200052001":
            return StockUISettings.class;
        case "200005001":
        case "200003001":
            return BondUISettings.class;
        case "200005002":
            return CtpTradeSettings.class;
        case "200007001":
            return ETFUISettings.class;
        case "200015001":
            return BasketUISettings.class;
        case "200065001":
            return PortfBasketTradeSettings.class;
        case "200065002":
            return BasketTradeSettings.class;
        case "400001":
            return DisklessSettings.class;
        // When parsed as BaseSettings, JSON fields that BaseSettings does not declare are dropped.
        default:
            return BaseSettings.class;

        }
    }

    /**
     * 更新用户设置详情
     */
    @Override
    public void updateSettingsDetail(BaseSettings newSettings) throws MException {
        // The whole settings object is posted as JSON; on success nothing is returned, and only
        // the envelope's success flag is checked.
        String resp = httpClient.doPostJson("/settings/updating", gson.toJson(newSettings), true);
        ResponseData<LinkedTreeMap<String, String>> respData =
            gson.fromJson(resp, ResponseData.class);

        if (respData == null || !respData.reqSuccess()) {
            throw new MException(999994,
                "修改用户设置详情失败,funcPanelType=" + newSettings.getFuncPanelType() + ",menuId="
                    + newSettings.getMenuId() + (respData == null ? null : respData.getMessage()));
        }
    }

    /**
     * 查询用户所有设置详情信息
     */
    @Override
    public Map<String, BaseSettings> getAllSettings() throws MException {
        // Created on each call and returned even if every entry is skipped, so a reply whose
        // entries all fail to convert gives an empty map, not an exception.
        Map<String, BaseSettings> resultMap = new HashMap<>();
        String resp = httpClient.doGet("/settings/all-detail", null, true);
        ResponseData<Map<String, LinkedTreeMap<String, String>>> respData =
            gson.fromJson(resp, ResponseData.class);

        if (respData == null || !respData.reqSuccess()) {
            throw new MException(999994,
                "缓存全量用户设置详情失败" + (respData == null ? null : respData.getMessage()));
        } else {
            // Each key of res is a menu id, used both as the result key and to pick the class for
            // its value.
            for (String menuId : respData.getRes().keySet()) {
                try {
                    resultMap.put(menuId, (BaseSettings)gson.fromJson(
                        gson.toJson(respData.getRes().get(menuId)), getSettingsClass(menuId)));
                } catch (Exception e) {
                    logger.error("menuId :" + menuId + "转换出错");
                    logger.error("menuId :" + menuId + ", json :"
                        + gson.toJson(respData.getRes().get(menuId)));
                    continue;
                }
                // Entries that convert are logged with their JSON too.
                logger.info("menuId :" + menuId + ", json :"
                    + gson.toJson(respData.getRes().get(menuId)));
            }
        }
        return resultMap;
    }
}
