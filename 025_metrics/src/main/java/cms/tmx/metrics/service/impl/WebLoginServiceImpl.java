/*
 * Builds user-session JSON and drives login and logout calls through the shared HttpClientService.
 * login and loginWithUserInfoReturn both call loginAndSetToken. The first posts TOKEN_DONE and
 * returns the flag; the second returns the session as JSON, or null. getUserSession assembles the
 * session from the base API, the active user, the core event and the user config. logout posts the
 * MAC, user id and logout time to /user/clientLogout.
 */
package cms.tmx.metrics.service.impl;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.IUserApi;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.jxb.WebLoginInterface;
import cms.tmx.metrics.service.IWebLoginService;
import cms.tmx.utils.CommUtils;
import cms.tmx.web.api.core.HttpClientService;

import com.alibaba.druid.util.StringUtils;
import com.google.gson.Gson;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 登录接口实现类
 */
@Creatable
@Singleton
public class WebLoginServiceImpl implements IWebLoginService, WebLoginInterface {
    private static final Logger logger = LogManager.getLogger(WebLoginServiceImpl.class);
    @Inject
    private IBaseApi baseApi;
    @Inject
    private IUserApi userApi;
    @Inject
    private HttpClientService httpClient;
    @Inject
    @Named(MxDict.CORE_EVENT)
    private MEvent eCore;
    @Inject
    private MEventService es;
    @Inject
    private MConfService cs;
    private Gson gson = new Gson();

    /**
     * 客户端登出
     */
    @Override
    public void logout() {
        // Only the logout time, MAC and user id are set; the other UserSession fields are left
        // unset.
        UserSession userSession = new UserSession();
        userSession.setLogoutTime(System.currentTimeMillis());
        userSession.setMac(CommUtils.getMAC());
        userSession.setUserId(baseApi.getUserId());
        try {
            this.httpClient.doPostJson("/user/clientLogout", gson.toJson(userSession), false);
        } catch (MException e) {
            logger.error("调用用户登出接口失败  clientLogout " + this.baseApi.getUserId() + " " + CommUtils.getMAC(), e);
        }
    }

    /**
     * 登陆
     */

    @Override
    public String loginWithUserInfoReturn() {
        boolean flag = this.httpClient.loginAndSetToken();
        // When the token call fails, callers get null rather than a JSON string.
        if (flag) {
            UserSession userSession = this.getUserSession();
            logger.info("======== 设置 token 成功 loginWithUserInfoReturn ======== ");
            // The session is serialized once, for the return value.
            return gson.toJson(userSession);
        } else {
            logger.error("======== login 设置 token fail !!!! ======== ");
            return null;
        }
    }

    private UserSession getUserSession() {
        UserSession s = new UserSession();
        s.setUserId(this.baseApi.getUserId());
        String userName = "";
        try {
            // If the active user cannot be read, the error is logged and userName stays an empty
            // string.
            userName = this.userApi.getActiveUser().getUserName();
        } catch (MException e) {
            logger.error("======== 获取用户名失败 !!!! ======== ");
        }
        s.setUserName(userName);
        s.setPostId(this.baseApi.getPostId());
        s.setPartyId(this.baseApi.getPartyId());
        s.setMac(CommUtils.getMAC());
        s.setIp(CommUtils.getIP());
        s.setOldToken(this.baseApi.getToken());
        s.setAccessToken(this.baseApi.getAccessToken());
        s.setRefreshToken(this.baseApi.getRefreshToken());
        s.setCmstmxToken(this.baseApi.getCmstmxToken());
        s.setVersion(this.baseApi.getVersion());
        //先从 core_event 获取主题,没有再按用户配置的主题(默认 blue-theme)选择 blue 或 white
        String theme = eCore.getStr("web-theme");
        if (!StringUtils.isEmpty(theme)) {
            s.setTheme(theme);
        } else {
            // Any app_theme other than "blue-theme" maps to "white". For example, "dark-theme"
            // gives "white", and a missing property falls back to "blue-theme" and gives "blue".
            s.setTheme("blue-theme".equals(cs.getUserProps().get("app_theme", "blue-theme")) ? "blue" : "white");
        }
        return s;
    }

    /**
     * 登陆
     */

    @Override
    public boolean login() {
        boolean flag = this.httpClient.loginAndSetToken();
        logger.info("======== login 设置 token result ======== " + flag);
        // TOKEN_DONE is posted with no event data, whether the token call succeeded or failed, so
        // listeners cannot read success from it.
        this.es.postEvent(MxTopic.TOKEN_DONE, null);
        return flag;
    }
}
