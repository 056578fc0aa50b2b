/*
 * Listens for application events and reports usage to the server as HTTP JSON posts. init
 * subscribes handlers for module begin and end, the pre-login stage, heartbeat success and
 * failure, and exit. Module and login handlers run their work on the injected executor, while
 * logout runs on the thread that delivers the exit event. Module events are reported only for
 * module ids found under the node created from "func_module_map". Login and logout are delegated
 * to WebLoginServiceImpl, and reconnecting after a failed heartbeat posts a login-count update.
 */
package cms.tmx.metrics.service.impl;

import cms.tmx.core.MAddon;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.metrics.service.IOperatingService;
import cms.tmx.utils.CommUtils;
import cms.tmx.web.api.core.HttpClientService;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class OperatingServiceImpl extends MAddon implements IOperatingService {

    private static final Logger logger = LogManager.getLogger(OperatingServiceImpl.class);
    @Inject
    private MEventService es;
    @Inject
    private HttpClientService httpClient;
    private Gson gson = new Gson();
    @Inject
    private MObjFactory of;

    private MxNode funModuleNode;
    @Inject
    private ExecutorService exe;

    @Inject
    private WebLoginServiceImpl webLoginService;

    @PostConstruct
    private void init() {
        // Lookup table for module names: saveModuleBegin and saveModuleEnd take the child node
        // keyed by moduleId and send its value as moduleName.
        funModuleNode = MxNodeFactory.create("func_module_map", "");
        es.subscribe(MxDict.MODULE_BEGIN, (event) -> this.saveModuleBegin(event));
        es.subscribe(MxDict.MODULE_END, (event) -> this.saveModuleEnd(event));
        es.subscribe(MxTopic.STAGE_PRE_LOGIN, (event) -> this.saveLogin(event));
        es.subscribe(MxTopic.SERVER_HB_FAIL, (event) -> this.saveConnectStatusChange(false));
        es.subscribe(MxTopic.SERVER_HB_OK, (event) -> this.saveConnectStatusChange(true));
        es.subscribe(MxTopic.ON_EXIT, (event) -> this.saveLogout(event));
        // loadDone is signalled only after all six subscriptions above are in place.
        super.loadDone();
    }

    private void saveModuleEnd(MEvent event) {
        exe.execute(() -> {
            MxNode node = this.funModuleNode.getNode(event.getStr("moduleId"));
            // Modules without an entry in funModuleNode are not reported at all.
            if (node == null) {
                return;
            }
            String moduleId = event.getStr("moduleId");
            String beginTime = event.getStr("beginTime");
            String endTime = event.getStr("endTime");
            this.saveModuleUseTime(moduleId, node.getValue(), beginTime, endTime);
        });
    }

    private void saveModuleBegin(MEvent event) {
        exe.execute(() -> {
            MxNode node = this.funModuleNode.getNode(event.getStr("moduleId"));
            if (node == null) {
                return;
            }
            String moduleId = event.getStr("moduleId");
            String beginTime = event.getStr("beginTime");
            // A begin event is sent with endTime "0", which saveModuleUseTime turns into duration
            // "0"; an end event sends the real span.
            this.saveModuleUseTime(moduleId, node.getValue(), beginTime, "0");
        });
    }

    private void saveModuleUseTime(String moduleId, String moduleName, String beginTime, String endTime) {
        try {
            HashMap<String, String> param = new HashMap<>();
            param.put("moduleId", moduleId);
            param.put("moduleName", moduleName);
            param.put("beginTime", beginTime);
            param.put("endTime", endTime);
            // Times are numeric strings: for begin 1000 and end 4500, duration becomes "3500". The
            // date field below reuses endTime, so begin events send date "0".
            if ("0".equalsIgnoreCase(endTime)) {
                param.put("duration", "0");
            } else {
                param.put("duration", String.valueOf(Long.valueOf(endTime) - Long.valueOf(beginTime)));
            }
            param.put("mac", CommUtils.getMAC());
            param.put("date", endTime);
            param.put("ip", CommUtils.getIP());
            this.httpClient.doPostJson("/operating/saveModuleUseInfo", gson.toJson(param), false);
        } catch (MException e) {
            logger.error("记录模块使用次数出错" + e);
        }
    }

    public void menuSelected(MEvent event) {
    }

    public void saveLogin(MEvent event) {
        exe.execute(() -> {
            this.webLoginService.login();
        });
    }

    /**
     * Last known server connection state; it stays null until the first heartbeat event arrives.
     */
    AtomicBoolean connected = null;

    public void saveConnectStatusChange(boolean isConnected) {
        // The first heartbeat only records the state, so no count update is sent at start-up.
        if (connected == null) {
            connected = new AtomicBoolean(isConnected);
        } else if (connected.get() != isConnected) {
            // compareAndSet lets a single caller win each flip, and only a flip to true posts
            // updateLoginCount. For example, the sequence OK, FAIL, OK gives the states true,
            // false, true and posts once, on the third event.
            if (connected.compareAndSet(!isConnected, isConnected)) {
                if (connected.get()) {
                    logger.info(" 监听状态 to reConnected and saveLoginInfo " + isConnected);
                    exe.execute(() -> {
                        HashMap<String, Long> param = new HashMap<>();
                        param.put("loginTime", System.currentTimeMillis());
                        try {
                            this.httpClient.doPostJson("/operating/updateLoginCount", gson.toJson(param), false);
                        } catch (MException e) {
                            logger.error("调用用户登陆次数接口失败 updateLoginCount " + param, e);
                        }
                    });

                }
            }
        }
    }

    /**
     * The logout post runs on the thread that delivers ON_EXIT, not on the executor.
     */
    public void saveLogout(MEvent event) {
        logger.info("=====OperatingServiceImpl exit start ==========");
        this.webLoginService.logout();
        logger.info("=====OperatingServiceImpl exit end ==========");
    }
}
