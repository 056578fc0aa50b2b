/*
 * Client for strategy contexts and hedge tasks. Every method serializes its request with gson,
 * posts it through doPost under an action name to the url set in init, and passes the reply status
 * to checkStatus. Calls whose reply is only a status use the private post helper. Queries and
 * context start and stop return the full parsed reply. Hedge-task start and stop reduce the
 * per-task statuses to a RespResult through count. NewStrategyServiceApi reuses all of these calls
 * with its own url.
 */
package cms.tmx.http.api.strategy.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.strategy.dto.DeleteCtxSettingsReq;
import cms.tmx.http.api.strategy.dto.GetCtxSettingsReq;
import cms.tmx.http.api.strategy.dto.GetCtxSettingsResp;
import cms.tmx.http.api.strategy.dto.GetHedgeTasksReq;
import cms.tmx.http.api.strategy.dto.GetHedgeTasksResp;
import cms.tmx.http.api.strategy.dto.NewCtxSettingsReq;
import cms.tmx.http.api.strategy.dto.StartContextReq;
import cms.tmx.http.api.strategy.dto.StartContextResp;
import cms.tmx.http.api.strategy.dto.StartHedgeTasksReq;
import cms.tmx.http.api.strategy.dto.StartHedgeTasksResp;
import cms.tmx.http.api.strategy.dto.StopContextReq;
import cms.tmx.http.api.strategy.dto.StopContextResp;
import cms.tmx.http.api.strategy.dto.StopHedgeTasksReq;
import cms.tmx.http.api.strategy.dto.StopHedgeTasksResp;
import cms.tmx.http.api.strategy.dto.TaskStatus;
import cms.tmx.http.api.strategy.dto.UpdateCtxSettingsReq;
import cms.tmx.http.api.strategy.dto.UpdateHedgeTaskReq;
import cms.tmx.http.utils.RespResult;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 策略服务接口: strategy contexts (settings, start, stop) and hedge tasks.
 */
@Creatable
@Singleton
public class StrategyServiceApi extends HttpService {

	@PostConstruct
	@Override
	protected void init() {
		super.init();
		// Appended rather than assigned, so it depends on super.init() having set the base.
		// NewStrategyServiceApi overwrites the result afterwards.
		url += "/proto/strategy/StrategyService";
	}

	/**
	 * 查询策略
	 */
	public GetCtxSettingsResp getStrategy(GetCtxSettingsReq req) throws MException {
		GetCtxSettingsResp resp = gson.fromJson(doPost("GetCtxSettings", gson.toJson(req)), GetCtxSettingsResp.class);
		// A null parse result is passed to checkStatus as null instead of being dereferenced here.
		checkStatus(resp == null ? null : resp.getStatus());
		return resp;
	}

	/**
	 * 新增策略
	 */
	public OpStatus addStrategy(NewCtxSettingsReq req) throws MException {
		return post("NewCtxSettings", req);
	}

	/**
	 * 修改策略
	 */
	public OpStatus updateStrategy(UpdateCtxSettingsReq req) throws MException {
		return post("UpdateCtxSettings", req);
	}

	/**
	 * 删除策略
	 */
	public OpStatus deleteStrategy(DeleteCtxSettingsReq req) throws MException {
		return post("DeleteCtxSettings", req);
	}

	/**
	 * 启动策略; the per-context results are in the response.
	 */
	public StartContextResp startStrategy(StartContextReq req) throws MException {
		// checkStatus sees only the overall status. The per-context results inside the reply are
		// not examined here.
		StartContextResp resp = gson.fromJson(doPost("StartContext", gson.toJson(req)), StartContextResp.class);
		checkStatus(resp == null ? null : resp.getStatus());
		return resp;
	}

	/**
	 * 停止策略; the per-context results are in the response.
	 */
	public StopContextResp stopStrategy(StopContextReq req) throws MException {
		StopContextResp resp = gson.fromJson(doPost("StopContext", gson.toJson(req)), StopContextResp.class);
		checkStatus(resp == null ? null : resp.getStatus());
		return resp;
	}

	/**
	 * 查询对冲任务
	 */
	public GetHedgeTasksResp getHedgeTasks(GetHedgeTasksReq req) throws MException {
		GetHedgeTasksResp resp = gson.fromJson(doPost("GetHedgeTasks", gson.toJson(req)), GetHedgeTasksResp.class);
		checkStatus(resp == null ? null : resp.getStatus());
		return resp;
	}

	/**
	 * 修改对冲任务
	 */
	public OpStatus updateStrategy(UpdateHedgeTaskReq req) throws MException {
		// Shares the name updateStrategy with the context update. Only the argument type decides
		// which overload runs, and this one sends UpdateHedgeTask.
		return post("UpdateHedgeTask", req);
	}

	/**
	 * 启动对冲任务: counts the tasks that started (status 1) and those that did not.
	 */
	public RespResult startHedgeTasks(StartHedgeTasksReq req) throws MException {
		StartHedgeTasksResp resp = gson.fromJson(doPost("StartHedgeTasks", gson.toJson(req)), StartHedgeTasksResp.class);
		checkStatus(resp == null ? null : resp.getStatus());
		// count runs only if checkStatus returns normally, so per-task tallies are built only for
		// a reply that passed the overall check.
		return count(resp.getTaskStatus());
	}

	/**
	 * 停止对冲任务: counts the tasks that stopped (status 1) and those that did not.
	 */
	public RespResult stopHedgeTasks(StopHedgeTasksReq req) throws MException {
		StopHedgeTasksResp resp = gson.fromJson(doPost("StopHedgeTasks", gson.toJson(req)), StopHedgeTasksResp.class);
		checkStatus(resp == null ? null : resp.getStatus());
		return count(resp.getTaskStatus());
	}

	/**
	 * Tallies one success for each task whose status is exactly 1 and one failure for any other
	 * status. A null list gives an empty result. For example, tasks t1, t2 and t3 with statuses 1,
	 * 1 and 3, and a null reason on t3, give two successes and one failure text "t3 错误码：3".
	 */
	private RespResult count(List<TaskStatus> list) {
		RespResult result = new RespResult();
		if (list != null) {
			for (TaskStatus ts : list) {
				if (ts.getStatus() == 1) {
					result.incrementSuccessed();
				} else {
					// The failure text is the task id, a space, and then the reason. When the
					// server gave no reason, it uses 错误码： followed by the numeric status.
					result.incrementFailed(ts.getTaskId() + " " + (ts.getReason() == null ? "错误码：" + ts.getStatus() : ts.getReason()));
				}
			}
		}
		return result;
	}

	/**
	 * Shared by every call whose reply body is just an OpStatus. Returning the status lets callers
	 * read its data or reason after the check.
	 */
	private OpStatus post(String action, Object req) throws MException {
		OpStatus status = gson.fromJson(doPost(action, gson.toJson(req)), OpStatus.class);
		checkStatus(status);
		return status;
	}
}
