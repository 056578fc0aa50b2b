/*
 * Keeps an in-memory list of XBOND market-making hedge tasks in step with the strategy service and
 * exposes commands on them. init sets both scheduler intervals and subscribes to a push topic and
 * a requery topic. query schedules a full fetch on sdQuery that replaces the list, while onPush
 * applies single add, update or delete events. Both paths convert fund and securities account ids
 * through QueryModel before storing a task. Each list change ends in changed, which defers
 * listener notification to sdPush. update, finish, start and stop send requests tagged with the
 * current operator and the same service type.
 */
package cms.tmx.bond.models;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.HedgeTask;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.strategy.api.StrategyServiceApi;
import cms.tmx.http.api.strategy.dto.EventType;
import cms.tmx.http.api.strategy.dto.GetHedgeTasksReq;
import cms.tmx.http.api.strategy.dto.GetHedgeTasksResp;
import cms.tmx.http.api.strategy.dto.HedgeStatus;
import cms.tmx.http.api.strategy.dto.HedgeTaskInfo;
import cms.tmx.http.api.strategy.dto.HedgeTaskInfoDetails;
import cms.tmx.http.api.strategy.dto.StartHedgeTasksReq;
import cms.tmx.http.api.strategy.dto.StopHedgeTasksReq;
import cms.tmx.http.api.strategy.dto.StrategyEvent;
import cms.tmx.http.api.strategy.dto.UpdateHedgeTaskReq;
import cms.tmx.http.utils.GsonFactory;
import cms.tmx.http.utils.RespResult;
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

@Singleton
@Creatable
public class HedgeTaskModel extends MxModel {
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
	private static final int QUERY_INTERVAL = 1000;
	private static final int PUSH_INTERVAL = 1000;
	
	/**
	 * Shared by the full query and the push path; getList exposes its contents to the UI.
	 */
	private MxList<HedgeTask> mlist = new MxList<>();
	
	protected Gson gson = GsonFactory.getInstance();
	
	/**
	 * Kept in a field so the same handler instance is the one registered with the event service.
	 */
	private MEventHandler handler = event -> onPush(event);
	
	@PostConstruct
	public void init() {
		sdQuery.setInterval(QUERY_INTERVAL);
		sdPush.setInterval(PUSH_INTERVAL);
		es.subscribe("uap.push.HedgeTaskEvent", handler);
		// A requery event only schedules a new full query; it does not fetch synchronously.
		es.subscribe(MxTopic.REQUERY_DATA, event -> query());
	}

	/**
	 * 轮询
	 */
	public void query() {
		sdQuery.schedule(event -> {
			try {
				fullQuery();
			} catch (MException e) {
				logger.error("xbond hedge task query faild", e);
				// The alert is passed to Platform.runLater so it is shown on the JavaFX
				// application thread rather than on the scheduler's thread.
				Platform.runLater(()->alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			}
		});
	}
	
	/**
	 * 全量查询
	 * @throws MException 查询异常
	 */
	private void fullQuery() throws MException {
		GetHedgeTasksReq builder = new GetHedgeTasksReq();
		builder.setOpUser(httpBaseApi.getHttpOpUser());
		builder.setPage(httpBaseApi.getHttpDefPage());
		builder.setServiceType("XBOND_MARKET_MAKING");
		GetHedgeTasksResp tasks = api.getHedgeTasks(builder);
		// The fetched list goes through updateData, which converts account ids and replaces the
		// list contents.
		updateData(tasks.getTaskInfo());
	}
	
	/**
	 * 推送回调：刷新界面数据
	 * @param event 订阅信息
	 */
	protected void onPush(MEvent event){
		// The payload is a JSON object whose details field is parsed a second time into a
		// HedgeTaskInfo.
		JsonObject obj = (JsonObject) event.getObj();
		StrategyEvent strategyEvent = gson.fromJson(obj, StrategyEvent.class);
		HedgeTaskInfo taskInfo = gson.fromJson(strategyEvent.getDetails(), HedgeTaskInfo.class);
		// Only tasks whose security type contains BOND are applied; other events return before any
		// list change or notification.
		if (!taskInfo.getInstrument().getSecurityType().contains("BOND")) {
			return;
		}
		HedgeTask task = new HedgeTask();
		// Tasks from push events get the same account conversion that updateData applies.
		task.update(taskInfo);
		task.setExtFundAccntId(queryModel.getCtpInvestId(task.getExtFundAccntId()));
		task.setExtSecAccntId(queryModel.getCtpInverstorSecId(task.getExtSecAccntId()));
		
		if(strategyEvent.getType().equals(EventType.ADD)){
			mlist.add(task);
		} else if(strategyEvent.getType().equals(EventType.UPDATE)){
			// For an UPDATE, get(task) returns null when the task is not in the list yet, and
			// the task is then added.
			HedgeTask old = mlist.get(task);
			if (old == null) {
				mlist.add(task);
			} else {
				old.update(task);
			}
		} else if(strategyEvent.getType().equals(EventType.DELETE)){
			mlist.remove(task);
		}
		// Also reached for an event type other than ADD, UPDATE or DELETE, in which case listeners
		// are notified without a list change.
		changed();
	}
	
	/**
	 * 更新界面数据：账号转换
	 * @param list 任务列表
	 */
	private void updateData(List<HedgeTaskInfo> list) {
		List<HedgeTask> listTmp = new ArrayList<>();
		// A null list from the service is treated as empty.
		if (list != null) {
			for (HedgeTaskInfo info : list) {
				HedgeTask strategy = new HedgeTask();
				strategy.update(info);
				// 账号转换
				strategy.setExtFundAccntId(queryModel.getCtpInvestId(strategy.getExtFundAccntId()));
				strategy.setExtSecAccntId(queryModel.getCtpInverstorSecId(strategy.getExtSecAccntId()));
				listTmp.add(strategy);
			}
		}
		mlist.update(listTmp);
		changed();
	}
	
	/**
	 * 修改任务
	 * @param task 任务
	 * @throws MException 接口调用异常
	 */
	public void update(HedgeTask task) throws MException {
		UpdateHedgeTaskReq builder = new UpdateHedgeTaskReq();
		builder.setOpUser(httpBaseApi.getHttpOpUser());
		builder.setServiceType("XBOND_MARKET_MAKING");
		
		HedgeTaskInfoDetails details = new HedgeTaskInfoDetails();
		details.setHedgePriceCustom(task.getHedgePriceCustom());
		details.setLeavesQty(task.getLeavesQty());
		// Timeout is multiplied by 1000 and stop-loss divided by 100, e.g. 5 becomes 5000 and 30
		// becomes 0.3.
		details.setTimeoutFill(task.getTimeoutFill() * 1000);
		details.setStoplossFill(task.getStoplossFill()/100.0);
		HedgeTaskInfo info = new HedgeTaskInfo();
		info.setDetails(details);
		info.setTaskId(task.getTaskId());
		// The status's raw string is parsed as an integer, so a non-numeric raw value throws
		// NumberFormatException before any request is sent.
		info.setHedgeStatus(HedgeStatus.getHedgeStatus(Integer.valueOf(task.getHedgeStatus().getRaw())));
		
		builder.setTaskInfo(info);
		api.updateStrategy(builder);
	}
	
	
	/**
	 * 开始任务
	 * @param list 任务列表
	 * @return RespResult
	 * @throws MException 接口调用异常
	 */
	public RespResult start(List<String> list) throws MException {
		// Starts the given task ids in one request and returns the service's result to the caller.
		StartHedgeTasksReq builder = new StartHedgeTasksReq();
		builder.setTaskId(list);
		builder.setOpUser(httpBaseApi.getHttpOpUser());
		builder.setServiceType("XBOND_MARKET_MAKING");
		return api.startHedgeTasks(builder);
	}
	
	/**
	 * 停止任务
	 * @param list 任务列表
	 * @return RespResult
	 * @throws MException 接口调用异常
	 */
	public RespResult stop(List<String> list) throws MException {
		StopHedgeTasksReq builder = new StopHedgeTasksReq();
		builder.setTaskId(list);
		builder.setOpUser(httpBaseApi.getHttpOpUser());
		builder.setServiceType("XBOND_MARKET_MAKING");
		return api.stopHedgeTasks(builder);
	}
	
	/**
	 * 结束任务
	 * @param task 任务
	 * @throws MException 接口调用异常
	 */
	public void finish(HedgeTask task) throws MException {
		// Sends the same payload as update, with the same unit conversions, but forces the status
		// to finished instead of taking it from the task.
		UpdateHedgeTaskReq builder = new UpdateHedgeTaskReq();
		builder.setOpUser(httpBaseApi.getHttpOpUser());
		builder.setServiceType("XBOND_MARKET_MAKING");
		
		HedgeTaskInfoDetails details = new HedgeTaskInfoDetails();
		details.setHedgePriceCustom(task.getHedgePriceCustom());
		details.setLeavesQty(task.getLeavesQty());
		details.setTimeoutFill(task.getTimeoutFill() * 1000);
		details.setStoplossFill(task.getStoplossFill()/100.0);
		HedgeTaskInfo info = new HedgeTaskInfo();
		info.setDetails(details);
		info.setTaskId(task.getTaskId());
		info.setHedgeStatus(HedgeStatus.HEDGE_STATUS_FINISHED);
		
		builder.setTaskInfo(info);
		api.updateStrategy(builder);
	}
	
	/**
	 * 通知界面刷新
	 */
	@Override
	public void changed() {
		// The inherited notification runs as a task on sdPush rather than on the caller's thread.
		sdPush.schedule(e -> super.changed());
	}
	
	public List<HedgeTask> getList() {
		return mlist.getList();
	}

}
