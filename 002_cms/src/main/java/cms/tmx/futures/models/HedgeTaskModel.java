/*
 * Keeps one shared list of hedge tasks and sends the operator's hedge commands to the server. The
 * list is filled two ways: query fetches every task and replaces the whole list, and onPush,
 * subscribed in init, patches one task each time the server pushes a hedge report. Both paths map
 * each task's fund and security account IDs through queryModel before storing it, so queried and
 * pushed tasks look the same. Start, stop, update and finish only send requests and never touch
 * the list, so their effects show up through a later push or query.
 */
package cms.tmx.futures.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.imp.HedgeTaskApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.strategy.PHedge;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.notice.HedgeTaskReport;
import cms.tmx.entity.notice.MxNotice;
import cms.tmx.entity.trade.HedgeTask;
import cms.tmx.http.utils.GsonFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.utils.QueryModel;
import cms.tmx.trade.message.SoundControl;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Singleton, so the push subscription made in init and every caller of query and getList use the
 * same instance and the same task list.
 */
@Creatable
@Singleton
public class HedgeTaskModel extends MxModel {

    @Inject
    private HedgeTaskApi api;
	
	@Inject
    protected IBaseApi iba;
	
	@Inject
	private QueryModel queryModel;
	
	@Inject
	private ScheduledExecutorService ses ;
	
	@Inject
	private MEventService es;
	
	@Inject
	private SoundControl soundMng;
	
	      
    private static final Logger logger = LogManager.getLogger(FutureMarketMakingModel.class);

	
	/**
	 * Holds the displayed tasks: updateData replaces all of them, while onPush merges a single
	 * task through updatePart.
	 */
	private MxList<HedgeTask> mlist = new MxList<>();
	
	protected Gson gson = GsonFactory.getInstance();
	
	private MEventHandler handler = event->onPush(event);
	
	@PostConstruct
	public void init(){
		//订阅服务端推送
		es.subscribe(MxTopic.TOPIC_SERVER_SUB, handler);
	}
	
	/**
	 * Runs for every notice on the server topic, builds a fresh HedgeTask from the pushed report
	 * and merges it into the list, then notifies listeners through changed.
	 */
	protected void onPush(MEvent event) {
		MxNotice obj = event.getObj(MxNotice.class);
        // Other notice types on the same topic are ignored.
        if (obj instanceof HedgeTaskReport) {
        	
        	HedgeTaskReport report = HedgeTaskReport.class.cast(obj);
			PHedge.HedgeTaskInfo info = report.getReport();
			HedgeTask task = new HedgeTask();
			task.update(info);
			//替换投资账号和股东账号
        	task.setExtFundAccntId(queryModel.getCtpInvestId(task.getExtFundAccntId()));
            task.setExtSecAccntId(queryModel.getCtpInverstorSecId(task.getExtSecAccntId()));
            
            // The alert sounds only when the task stopped for a reason other than the manual-stop
            // text, so a stop the user asked for stays silent.
            if(info.getHedgeStatus().equals(PHedge.HedgeStatus.HEDGE_STATUS_STOPPED)&& !info.getText().equals("手工停止")){
            	//是停止状态，而且不是手动暂停
            	soundMng.notifyTaskStopped(SoundControl.Audio.TASK_STOP);
            }
            mlist.updatePart(task);
            changed();
        }
		
	}
	
	/**
	 * 查询委托
	 * 
	 * @throws MException
	 */
	public void query() throws MException {
		PHedge.GetHedgeTasksReq.Builder  builder = PHedge.GetHedgeTasksReq.newBuilder();
	
		builder.setOpUser(iba.getOpUser());
		
		// Asks the server for the operator's tasks; the reply becomes the full list in updateData.
		List<PHedge.HedgeTaskInfo> tasks = api.getTasks(builder);

		updateData(tasks);
	}
	/**
	 * 更新数据
	 * @param listInfo
	 */
	private void updateData(List<PHedge.HedgeTaskInfo>  listInfo) {

		List<HedgeTask> listTmp = new ArrayList<>();
		// An empty reply still reaches mlist.update below, with an empty list.
		for (PHedge.HedgeTaskInfo info : listInfo) {
			HedgeTask strategy = new HedgeTask();
			strategy.update(info);
			//替换投资账号和股东账号
			strategy.setExtFundAccntId(queryModel.getCtpInvestId(strategy.getExtFundAccntId()));
	        strategy.setExtSecAccntId(queryModel.getCtpInverstorSecId(strategy.getExtSecAccntId()));
	        listTmp.add(strategy);
		}
		// Replaces the list contents in one call, so listeners see a single change, which changed
		// then signals.
		mlist.update(listTmp);
		changed();
	}
	
	/**
	 * 启动策略
	 * @param list
	 * @throws MException
	 */
	public Map<String, String> start(List<String> list) throws MException {
		PHedge.StartHedgeTasksReq.Builder req = PHedge.StartHedgeTasksReq.newBuilder();
		
		req.setOpUser(iba.getOpUser());
		req.addAllTaskId(list);
		
		// The map returned by the API is passed back unchanged; the task list is not touched here.
		Map<String, String> map = api.startStrategy(req.build());
		
		return map;
	}

	/**
	 * 停止策略
	 * @param list
	 * @throws MException
	 */
	public Map<String, String> stop(List<String> list ) throws MException {
		PHedge.StopHedgeTasksReq.Builder req = PHedge.StopHedgeTasksReq.newBuilder();
		
		req.setOpUser(iba.getOpUser());
		req.addAllTaskId(list);
		
		// Like start, only the server state changes here; the list follows through a push or the
		// next query.
		return api.stopStrategy(req.build());

	}
	
	/**
	 * 更新策略
	 * @param task
	 * @throws MException
	 */
	public void update(HedgeTask task) throws MException {
		// Sends only the editable fields plus the task ID and status, not the whole task.
		PHedge.UpdateHedgeTaskReq.Builder req = PHedge.UpdateHedgeTaskReq.newBuilder();
		PHedge.HedgeTaskInfo.Builder info = PHedge.HedgeTaskInfo.newBuilder();
		info.setTaskId(task.getTaskId());
		info.setHedgePriceCustom(task.getHedgePriceCustom());
		info.setLeavesQty(task.getLeavesQty());
		info.setStoplossFill(task.getStoplossFill());
		info.setTimeoutFill(task.getTimeoutFill());
		// The status is sent as the integer parsed from the task's raw status text, so raw must
		// hold a number or Integer.valueOf throws NumberFormatException.
		info.setHedgeStatusValue(Integer.valueOf(task.getHedgeStatus().getRaw()));
		req.setOpUser(iba.getOpUser());
		req.setTaskInfo(info.build());
		api.updateStrategy(req.build());
	}
	
	/**
	 * 完成策略
	 * @param task
	 * @throws MException
	 */
	public void finish(HedgeTask task) throws MException {
		PHedge.UpdateHedgeTaskReq.Builder req = PHedge.UpdateHedgeTaskReq.newBuilder();
		PHedge.HedgeTaskInfo.Builder info = PHedge.HedgeTaskInfo.newBuilder();
		info.setTaskId(task.getTaskId());
		info.setHedgePriceCustom(task.getHedgePriceCustom());
		info.setLeavesQty(task.getLeavesQty());
		info.setStoplossFill(task.getStoplossFill());
		info.setTimeoutFill(task.getTimeoutFill());
		// Same request as update, except the status is forced to FINISHED whatever the task
		// currently holds.
		info.setHedgeStatus(PHedge.HedgeStatus.HEDGE_STATUS_FINISHED);
		req.setOpUser(iba.getOpUser());
		req.setTaskInfo(info.build());
		api.updateStrategy(req.build());
	}
	
	/**
	 * 获取列表
	 */
	public List<HedgeTask> getList(){
		// Returns whatever mlist hands out, so callers see the result of the latest query or push.
		return mlist.getList();
	}
}
