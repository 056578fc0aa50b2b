/*
 * Collects trade push messages for several account groups over one websocket and republishes each
 * message as an internal event. After TOKEN_DONE it connects, starts the consumer thread, and
 * registers handlers that store each group's account ids and subscribe them. onConnected sends the
 * fixed instruction, reference-data, user and counterparty subscriptions, then replays every
 * stored account group. onPush only queues raw text; threadPush drains the queue on its own
 * thread, parses each message and posts it under UAP_PUSH plus the message key. A heartbeat
 * subscription goes out every 20 seconds while the socket is open.
 */
package cms.tmx.http.api;

import cms.tmx.core.MEvent;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.http.api.marketdata.dto.Message;
import cms.tmx.http.api.trade.dto.Meta;
import cms.tmx.http.api.trade.dto.Operator;
import cms.tmx.http.api.trade.dto.SubscribeReq;
import cms.tmx.http.api.trade.dto.Type;
import cms.tmx.utils.StringUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 新架构推送收集管理者, 所有新架构多accnt统一使用此类处理
 *
 */
@Singleton
@Creatable
public class HttpPushManager extends WebSocketService {

    private static final Logger logger = LogManager.getLogger(HttpPushManager.class);

    /**
     * Supplies the op user put into every subscribe request built in this class.
     */
    @Inject
    private HttpBaseApi httpBaseApi;

    /**
     * 推送链接状态
     */
    private WsStatus status;

    /**
     * margin分账户id列表
     */
    private List<String> list;

    /**
     * OTC ids are kept as a set, so a duplicate id in the incoming list is subscribed only once.
     */
    private Set<String> setOtc;

    /**
     * cfets分账户id列表
     */
    private List<String> listCfets;

    /**
     * NEEQ account ids, kept so that onConnected can subscribe them again after a reconnect.
     */
    private List<String> listNeeq;

    /**
     * HK account ids from HK_ACCNT_GET, kept for resubscription in onConnected.
     */
    private List<String> listHK;

    /**
     * SGE account ids from SGE_ACCNT_GET, kept for resubscription in onConnected.
     */
    private List<String> listSge;

    private Set<String> setHkOtc;

    @Inject
    private MScheduler scheduler;

    @PostConstruct
    private void init() {
        scheduler.setInterval(10000);

        // The account handlers are registered only inside this TOKEN_DONE handler, so account
        // events posted before the token is ready are not seen here; connect is called first so
        // the socket exists before any subscription.
        es.subscribe(MxTopic.TOKEN_DONE, e -> {
            connect();

            // With an empty postId the consumer thread starts only at STAGE_AFTER_LOGIN; otherwise
            // it starts at once.
            if (StringUtils.isEmpty(baseApi.getPostId())) {
                es.subscribe(MxTopic.STAGE_AFTER_LOGIN, edata -> {
                    future = exe.submit(() -> {
                        logger.info("新框架推送处理线程启动");
                        threadPush();
                    });
                });
            } else {
                future = exe.submit(() -> {
                    logger.info("新框架推送处理线程启动");
                    threadPush();
                });
            }

            /**
             * 保证金账户
             */
            es.subscribe(MxTopic.MARGIN_ACCNT_SUB, edata -> {
                // Each event replaces the stored list rather than merging into it, and the stored
                // list is what onConnected replays.
                list = (List<String>) edata.get("MARGIN_ACCNT");
                for (String id : list) {
                    // 订阅保证金账户事件
                    subByAccntId(id);
                }
            });
            /**
             * OTC账户
             */
            es.subscribe(MxTopic.OTC_ACCNT_SUB, edata -> {
                setOtc = new HashSet<>((List<String>) edata.get("OTC_ACCNT"));

                for (String id : setOtc) {
                    // 订阅OTC账户事件
                    subByAccntId(id);
                }
            });
            /**
             * cfets账户
             */
            es.subscribe(MxTopic.CFETS_ACCNT_SUB, edata -> {
                listCfets = (List<String>) edata.get("CFETS_ACCNT");
                logger.error("cfets账号加载完成, listCfets: " + listCfets + ", socket：" + socket);
                for (String id : listCfets) {
                    // Ids that arrive while the socket is missing or closed are skipped here but
                    // remain in listCfets, so onConnected subscribes them once the connection
                    // opens.
                    if (socket == null || !socket.isOpen()) {
                        continue;
                    }
                   subByAccntId(id);
                }
            });

            /**
             * neeq账户
             */
            es.subscribe(MxTopic.NEEQ_ACCNT_SUB, edata -> {
                listNeeq = (List<String>) edata.get("NEEQ_ACCNT");
                logger.error("neeq账号加载完成, listNeeq: " + listNeeq + ", socket：" + socket);
                for (String id : listNeeq) {
                    if (socket == null || !socket.isOpen()) {
                        continue;
                    }

                    subByAccntId(id);
                }
            });

            /**
             * 登录阶段之后
             */
            es.subscribe(MxTopic.STAGE_AFTER_LOGIN, edata -> {
                // The HK ids are read back from the same event object once sendEvent returns.
                MEvent event = new MEvent();
                es.sendEvent(MxTopic.HK_ACCNT_GET, event);
                @SuppressWarnings("unchecked")
                List<String> hkFundIds = event.getObj(List.class);
                listHK = hkFundIds;
                logger.error("HK账号加载完成1, hkFundIds: " + hkFundIds + ", socket：" + socket);
                for (String id : hkFundIds) {
                    if (socket == null || !socket.isOpen()) {
                        continue;
                    }

                    subByAccntId(id);
                }
            });


            /**
             * 登录阶段之后
             */
            es.subscribe(MxTopic.STAGE_AFTER_LOGIN, edata -> {
                // Same pattern as the HK handler: the SGE ids are read back from the event passed
                // to SGE_ACCNT_GET.
                MEvent event = new MEvent();
                es.sendEvent(MxTopic.SGE_ACCNT_GET, event);
                @SuppressWarnings("unchecked")
                List<String> sgeFundIds = event.getObj(List.class);
                listSge = sgeFundIds;
                logger.error("Sge账号加载完成1, sgeFundIds: " + sgeFundIds + ", socket：" + socket);
                for (String id : sgeFundIds) {
                    if (socket == null || !socket.isOpen()) {
                        continue;
                    }

                    subByAccntId(id);
                }
            });
        });

        // Runs immediately and then every 20 seconds; it sends a default-type request with no meta
        // and does nothing while there is no open socket.
        ses.scheduleAtFixedRate(() -> {
            if (socket == null || !socket.isOpen()) {
                return;
            }
            sub("heartbeat");
        }, 0, 20, TimeUnit.SECONDS);
    }

    /**
     * 订阅指令/合约
     */
    private void subInstruction() {
        // 按岗位
        Meta insMeta = new Meta();
        // insMeta is reused. Each sub call serializes it at once, so the first request carries
        // only the postId and the second carries the postId plus the userId. Separate try blocks
        // keep one failure from blocking the next subscription.
        insMeta.setKey("InsEvent");
        try {
            insMeta.setPostId(baseApi.getPostId());
            sub("ficc.instruction", Type.POST, insMeta);
        } catch (Exception e) {
            logger.error("新框架按职位订阅出错", e);
        }

        // 按用户
        try {
            insMeta.setUserId(baseApi.getUserId());
            sub("ficc.instruction", Type.USER, insMeta);
        } catch (Exception e) {
            logger.error("新框架按用户订阅出错", e);
        }

        // 闪电交易指令按用户
        Meta lightingInsMeta = new Meta();
        try {
            lightingInsMeta.setUserId(baseApi.getUserId());
            sub("ficc.turbojet", Type.USER, lightingInsMeta);
        } catch (Exception e) {
            logger.error("极速指令2.0按用户订阅出错", e);
        }
    }

    /**
     * 交易对手
     */
    private void subCounterParty() {
        // 公有交易对手

        Meta cMeta = new Meta();
        cMeta.setKey("CounterPartyEvent");
        try {
            // One request uses the party id "all" for public counterparties, and a second request
            // uses the user's own party id.
            cMeta.setPartyId("all");
            sub("ficc.counterparty", Type.PARTY, cMeta);
        } catch (Exception e) {
            logger.error("新框架公有交易对手订阅出错", e);
        }

        // 私有交易对手
        Meta cMeta2 = new Meta();
        cMeta2.setKey("CounterPartyEvent");
        try {
            cMeta2.setPartyId(baseApi.getPartyId());
            sub("ficc.counterparty", Type.PARTY, cMeta2);
        } catch (Exception e) {
            logger.error("新框架私有机构交易对手订阅出错", e);
        }
    }

    /**
     * 参考数据
     */
    private void subRefDataEvent() {
        Meta insMeta = new Meta();
        insMeta.setKey("SecurityEvent");
        // Reference data is subscribed with userId "all" under the USER type.
        insMeta.setUserId("all");

        try {
            sub("ficc.security", Type.USER, insMeta);
        } catch (Exception e) {
            logger.error("新框架按职位订阅出错", e);
        }
    }

    /**
     * 按主题发送订阅请求
     */
    private void sub(String topic, Type type, Meta... metas) {
        // Builds one frame: the topic, plus a SubscribeReq with the op user, OP_SUBSCRIBE, the
        // given type and the metas in argument order. It is serialized with gson and sent as a
        // single socket message. With no metas the meta list stays empty, as in the heartbeat.
        Message message = new Message();
        message.setTopic(topic);
        SubscribeReq req = new SubscribeReq();
        req.setOpUser(httpBaseApi.getHttpOpUser());
        req.setOpType(Operator.OP_SUBSCRIBE);
        req.setType(type);

        for (Meta meta : metas) {
            req.getMeta().add(meta);
        }
        message.setData(req);

        String json = gson.toJson(message);
        // An empty topic selects the heartbeat log prefix; every other topic is logged as a trade
        // subscription.
        logger.error((topic.isEmpty() ? "业务心跳" : "交易订阅：") + json);
        socket.send(json);
    }

    /**
     * 按主题发送默认类型的订阅请求
     */
    private void sub(String topic, Meta... metas) {
        sub(topic, Type.DEFAULT, metas);
    }

    private void subByUserId() {
        // Sends four requests; the arbitrage topic is subscribed twice, with a different key each
        // time.
        subByUserId("ficc.strategy", "StrategyEvent");
        subByUserId("ficc.notice", "BondWarning");
        subByUserId("ficc.arbitrage.tbfevt", "ArbitrageEvent");
        subByUserId("ficc.arbitrage.tbfevt", "DeleteArbitrageEvent");
    }

    /**
     * Unlike sub, the meta userId comes from httpBaseApi's op user, and the type is always USER
     * with exactly one meta.
     */
    private void subByUserId(String topic, String key) {
        Message message = new Message();
        message.setTopic(topic);
        SubscribeReq req = new SubscribeReq();
        req.setOpUser(httpBaseApi.getHttpOpUser());
        req.setOpType(Operator.OP_SUBSCRIBE);
        req.setType(Type.USER);
        Meta meta = new Meta();
        meta.setUserId(httpBaseApi.getHttpOpUser().getUserId());
        meta.setKey(key);
        req.getMeta().add(meta);

        message.setData(req);

        String json = gson.toJson(message);
        logger.error((topic.isEmpty() ? "业务心跳" : "交易订阅：") + json);
        socket.send(json);
    }

    private void subByAccntId(String accntId) {
        // Each account id produces 11 requests: one orderhub request carrying three metas, then
        // ten single-meta requests.
        sub("ficc.orderhub", new Meta("OrdEvent", accntId),
                new Meta("ExecEvent", accntId),
                new Meta("TransEvent", accntId));
        sub("ficc.trade", new Meta("TradeReport", accntId));
        sub("ficc.position", new Meta("PosEvent", accntId));
        sub("ficc.risk", new Meta("RiskEvent", accntId));
        sub("ficc.statement", new Meta("SOFPEvent", accntId));
        sub("ficc.statement", new Meta("ContractEvent", accntId));
        sub("ficc.complex", new Meta("ComplexEvent", accntId));

        // 信用交易
        sub("ficc.statement", new Meta("CreditAccountEvent", accntId));
        sub("ficc.statement", new Meta("CreditContractEvent", accntId));
        sub("ficc.position", new Meta("PositionEvent", accntId));
        sub("ficc.settlement", new Meta("SettlementReport", accntId));
    }

    @Override
    protected void onConnected() {
        logger.error("trade web socket connected ");
        // 指令
        subInstruction();

        // 参考数据
        subRefDataEvent();

        // 用户事件
        subByUserId();

        // 订阅交易对手
        subCounterParty();

        logger.error("web socket连接, listCfets: " + listCfets + ", socket：" + socket);
        // 连接前已加载的账户重新订阅
        for (Collection<String> ids : Arrays.asList(listCfets, list, listNeeq, setOtc, listHK, listSge)) {
            if (ids != null) {
                ids.forEach(this::subByAccntId);
            }
        }
    }

    @Override
    protected void onDisConnected(int code, String reason) {
        // Only logs the event; this method does not reconnect or clear any stored account lists.
        logger.error("trade web socket disconnected " + code + "  " + reason);
    }


    @Override
    public void onPush(String message) {
        try {
            // If the put is interrupted, the message is dropped after logging and never reaches
            // threadPush.
            queue.put(message);
        } catch (InterruptedException e) {
            logger.error("push manager enqueue failed: queue size " + queue.size() + Thread.currentThread(), e);
        }
    }

    private void threadPush() {
        // Each message must be a JSON object with "key" and "data". For example,
        // {"key":"OrdEvent","data":{...}} is posted to UAP_PUSH + "OrdEvent" with PUSH_TYPE set to
        // "OrdEvent". If data is JSON null, no object is set on the event. A message missing key
        // or data, or one that fails to parse, is caught by the Throwable branch, logged, and the
        // loop continues.
        while (true) {
            String ePush = null;
            try {
                ePush = queue.take();
                JsonElement je = new JsonParser().parse(ePush);
                JsonElement key = je.getAsJsonObject().get("key");
                JsonElement data = je.getAsJsonObject().get("data");

                MEvent event = new MEvent();
                if (data.isJsonObject()) {
                    event.setObj(data.getAsJsonObject());
                } else if (data.isJsonArray()) {
                    event.setObj(data.getAsJsonArray());
                } else if (data.isJsonPrimitive()) {
                    event.setObj(data.getAsJsonPrimitive());
                }
                event.put(MxDict.PUSH_TYPE, key.getAsString());
                es.postEvent(MxTopic.UAP_PUSH + key.getAsString(), event);
            } catch (InterruptedException e) {
                logger.error("[push manager] dequeue failed: " + Thread.currentThread(), e);
                Thread.currentThread().interrupt();
                throw new RuntimeException();
            } catch (Throwable e) {
                logger.error("single push failed: " + Thread.currentThread() + ePush, e);
            }
        }
    }

    public WsStatus getStatus() {
        return status;
    }

    public void setStatus(WsStatus status) {
        this.status = status;
    }

    @Override
    protected String getUrl() {
        // Joins the configured bond.forward.url (empty by default) with the event path and the
        // session token. A fixed literal is sent as the token when baseApi returns an empty token.
        return cs.getValue("bond.forward.url", "") + "/ws/event?token=" + ("".equals(baseApi.getToken()) ? "12345" : baseApi.getToken());
    }
}
