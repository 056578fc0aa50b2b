/*
 * Maintains the list of bond forward hedge tasks from two sources. One is a full query through
 * StrategyServiceApi, run on the sdQuery scheduler; the other is incremental task events pushed on
 * the HedgeTaskEvent topic. A full query replaces the list contents. A push adds, updates or
 * removes one task after instruments that are not forwards are filtered out. Every change goes
 * through the overridden changed(), which hands the real notification to the sdPush scheduler
 * instead of firing at once.
 */
package cms.tmx.bond.models;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.trade.XswapHedgeTask;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.strategy.api.StrategyServiceApi;
import cms.tmx.http.api.strategy.dto.EventType;
import cms.tmx.http.api.strategy.dto.GetHedgeTasksReq;
import cms.tmx.http.api.strategy.dto.GetHedgeTasksResp;
import cms.tmx.http.api.strategy.dto.HedgeTaskInfo;
import cms.tmx.http.api.strategy.dto.StrategyEvent;
import cms.tmx.http.utils.GsonFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.utils.QueryModel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/***
 * 获取策略列表model
 *
 */
@Singleton
@Creatable
public class XswapHedgeTaskModel extends MxModel {
    @Inject
    private StrategyServiceApi api;
    @Inject
    private HttpBaseApi httpBaseApi;
    @Inject
    private QueryModel queryModel;
    @Inject
    private MEventService es;
    @Inject
    protected MScheduler sdQuery;
    @Inject
    protected MScheduler sdPush;
    @Inject
    private MxAlert alert;

    private static final int QUERY_INTERVAL = 1000;// 查询间隔
    private static final int PUSH_INTERVAL = 1000;// 推送间隔

    private MxList<XswapHedgeTask> mlist = new MxList<>(); // 策略列表
    protected Gson gson = GsonFactory.getInstance();
    /**
     * Kept in a field so that the same handler instance is the one registered on the topic.
     */
    private MEventHandler handler = event -> onPush(event);

    @PostConstruct
    public void init() {
        sdQuery.setInterval(QUERY_INTERVAL);
        sdPush.setInterval(PUSH_INTERVAL);
        es.subscribe("uap.push.HedgeTaskEvent", handler);
    }

    // 查询策略任务
    public void query() {
        // Runs the query on the scheduler rather than the caller's thread. A failure is logged and
        // shown as an error alert, posted to the JavaFX thread through Platform.runLater.
        sdQuery.schedule(event -> {
            try {
                fullQuery();
            } catch (MException e) {
                logger.error("xbond hedge task query faild", e);
                Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
            }
        });
    }

    private void fullQuery() throws MException {
        GetHedgeTasksReq builder = new GetHedgeTasksReq();
        builder.setOpUser(httpBaseApi.getHttpOpUser());
        builder.setPage(httpBaseApi.getHttpDefPage());
        // Limits the query to tasks of the SBF_MARKET_MAKING service type, using the default page.
        builder.setServiceType("SBF_MARKET_MAKING");
        GetHedgeTasksResp tasks = api.getHedgeTasks(builder);
        updateData(tasks.getTaskInfo());
    }

    // 处理对冲任务推送，仅处理远期类任务
    protected void onPush(MEvent event) {
        // The event payload must be a JsonObject whose details field holds a HedgeTaskInfo in
        // JSON.
        JsonObject obj = (JsonObject) event.getObj();
        StrategyEvent strategyEvent = gson.fromJson(obj, StrategyEvent.class);
        HedgeTaskInfo taskInfo = gson.fromJson(strategyEvent.getDetails(), HedgeTaskInfo.class);

        String secType = taskInfo.getInstrument().getSecurityType();
        // Keeps a task only when its security type contains SBFWD or FORWARD.
        if (!secType.contains("SBFWD") && !secType.contains("FORWARD")) {
            return;
        }

        XswapHedgeTask task = new XswapHedgeTask();
        task.update(taskInfo);

        if (strategyEvent.getType().equals(EventType.ADD)) {
            mlist.add(task);
        } else if (strategyEvent.getType().equals(EventType.UPDATE)) {
            // An UPDATE for a task that is not in the list adds it.
            XswapHedgeTask old = mlist.get(task);
            if (old == null) {
                mlist.add(task);
            } else {
                old.update(task);
            }
        } else if (strategyEvent.getType().equals(EventType.DELETE)) {
            // Removal uses a freshly built task, so it depends on the list matching tasks by key
            // rather than by identity.
            mlist.remove(task);
        }
        changed();
    }

    private void updateData(List<HedgeTaskInfo> list) {
        List<XswapHedgeTask> listTmp = new ArrayList<>();
        // A null task list from the service is treated as empty, which clears the list.
        if (list != null) {
            for (HedgeTaskInfo info : list) {
                XswapHedgeTask strategy = new XswapHedgeTask();
                strategy.update(info);
                listTmp.add(strategy);
            }
        }
        mlist.update(listTmp);
        changed();
    }

    @Override
    public void changed() {
        // Defers the base notification to sdPush, whose interval is set to 1000 in init, so bursts
        // of pushes are handed to the scheduler instead of notifying at once.
        sdPush.schedule(e -> super.changed());
    }

    public List<XswapHedgeTask> getList() {
        return mlist.getList();
    }
}
