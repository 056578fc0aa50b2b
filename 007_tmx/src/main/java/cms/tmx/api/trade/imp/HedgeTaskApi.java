/*
 * Forwards options hedge task requests to a remote hedge task service through call, which sends
 * the request over the injected HedgeTaskServiceDefine and leaves the reply in the same event.
 * Every typed reply is status-checked before its contents are read, and update passes its bare
 * reply to checkStatus. The service itself reports the tasks that failed to start or stop, as a
 * map that is returned unchanged.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.strategy.PHedge;

import com.google.protobuf.Message;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * The options hedge tasks on HedgeTaskServiceDefine: the list, an update, and starting or stopping
 * tasks (answered with the tasks that failed, by task id, with the reason).
 */
@Creatable
@Singleton
public class HedgeTaskApi extends CallApi {
	@Inject
	private TradeServiceDefines.HedgeTaskServiceDefine sd;

	private MEvent call(String method, Message req) throws MException {
		MEvent event = new MEvent();
		event.setObj(req);
		action(sd, method, event);
		return event;
	}

	public List<PHedge.HedgeTaskInfo> getTasks(PHedge.GetHedgeTasksReq.Builder req) throws MException {
		// The builder is built when sent, and the task list is read only once the status has
		// passed.
		PHedge.GetHedgeTasksResp resp = call(TradeServiceDefines.HedgeTaskServiceDefine.GET_HEDGE_TASKS, req.build())
				.getObj(PHedge.GetHedgeTasksResp.class);
		checkStatus(resp.getStatus());
		return resp.getTaskInfoList();
	}

	public void updateStrategy(PHedge.UpdateHedgeTaskReq req) throws MException {
		checkStatus(call(TradeServiceDefines.HedgeTaskServiceDefine.UPDATE_HEDGE_TASK, req).getObj());
	}

	public Map<String, String> startStrategy(PHedge.StartHedgeTasksReq req) throws MException {
		PHedge.StartHedgeTasksResp resp = call(TradeServiceDefines.HedgeTaskServiceDefine.START_HEDGE_TASKS, req)
				.getObj(PHedge.StartHedgeTasksResp.class);
		checkStatus(resp.getStatus());
		// A passed status can still carry failures: the map holds each task id that did not start,
		// with its reason, and is empty when all of them started.
		return resp.getFailedMap();
	}

	public Map<String, String> stopStrategy(PHedge.StopHedgeTasksReq req) throws MException {
		PHedge.StopHedgeTasksResp resp = call(TradeServiceDefines.HedgeTaskServiceDefine.STOP_HEDGE_TASKS, req)
				.getObj(PHedge.StopHedgeTasksResp.class);
		checkStatus(resp.getStatus());
		return resp.getFailedMap();
	}
}
