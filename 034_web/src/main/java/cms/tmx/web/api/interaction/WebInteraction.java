/*
 * Passes REFRESH_WEB_CACHE events on to the web server. The singleton subscribes in init, and for
 * each event it sends the event's type and id strings as parameters in a GET to the auth
 * refresh-cache endpoint.
 */
package cms.tmx.web.api.interaction;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.web.api.core.HttpClientService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class WebInteraction {

    private static final Logger logger = LogManager.getLogger(WebInteraction.class);

    // 角色id
    private static final String ROLE_ID_KEY = "roleId";

    @Inject
    private MEventService es;

    @Inject
    private HttpClientService httpClient;

    @PostConstruct
    private void init() {
        // The listener exists only after this singleton has been created through injection.
        es.subscribe(MxDict.REFRESH_WEB_CACHE, event -> refreshWebCache(event));
    }

    /**
     * web刷新缓存接口
     * @param event
     */
    private Object refreshWebCache(MEvent event) {
        // 1 调用web接口
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("type", event.getStr("type"));
        paramMap.put("id", event.getStr("id"));
        // An MException from the call is logged with the parameters and not rethrown, so the
        // handler still returns null.
        try {
            httpClient.doGet("/auth/refresh-cache", paramMap, true);
        } catch (MException e) {
            logger.error("调用刷缓存接口失败 /auth/refresh-cache " + paramMap, e);
        }
        return null;
    }
}
