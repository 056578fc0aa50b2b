/*
 * Client for the workflow service. Its methods serialise a request with gson and post it to a path
 * under the workflow api url. Task queries go out one workflow id at a time and are merged into a
 * map keyed by workflow id. Cancelling throws when no body comes back. Completing returns the raw
 * reply, and task logging discards the reply.
 */
package cms.tmx.http.workflow.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.workflow.dto.CompleteTaskNewReq;
import cms.tmx.http.workflow.dto.GetWorkflowTasksReq;
import cms.tmx.http.workflow.dto.TaskLog;
import cms.tmx.http.workflow.dto.WorkflowTaskListNew;
import cms.tmx.utils.StringUtils;

import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class WorkflowServiceApi extends HttpService {

	@PostConstruct
	@Override
	protected void init() {
		super.init();
		// Runs after super.init(), so the workflow path is appended to url.
		url = url + "/workflow/api";
	}
	
	// 查询用户最新的待办任务
	public Map<String, WorkflowTaskListNew> getWorkflowCurrentTasksNew(List<String> workflowIds)
			throws MException {
		Map<String, WorkflowTaskListNew> resMap = new HashMap<>();
		String resp;
		
		// 每个流程单独查询
		for (String flowId : workflowIds) {
			// Empty ids are skipped, so no request is sent for them.
			if (StringUtils.isEmpty(flowId)) {
				continue;
			}
			
			GetWorkflowTasksReq req = new GetWorkflowTasksReq();
			req.setUserId(httpBaseApi.getHttpOpUser().getUserId());
			req.setPostId(httpBaseApi.getHttpOpUser().getPostId());
			// Each request carries exactly one id. For example, the ids a, "" and b give two
			// posts.
			req.setWorkflowIds(Arrays.asList(flowId));
		 
			resp = doPostWithUrl("/workflows/tasks/actions/query", gson.toJson(req), url + "/workflows/tasks/actions/query");
			List<WorkflowTaskListNew> tasksResp = gson.fromJson(resp, new TypeToken<List<WorkflowTaskListNew>>(){}.getType());
			// A null parse stops the loop and returns what has been gathered so far, so the later
			// ids are never queried.
			if (tasksResp == null) {
				return resMap;
			}
			for (WorkflowTaskListNew tasks : tasksResp) {
				if (tasks == null) {
					continue;
				}
				// Keyed by the workflowId in the reply rather than by flowId, so when two tasks
				// share a workflowId the later one replaces the earlier.
				resMap.put(tasks.getWorkflowId(), tasks);
			}
		}
		return resMap;
	}

	// 撤销
	public void cancelWorkflowNew(List<CompleteTaskNewReq> req) throws MException {
		String resp = doPostWithUrl("/workflows/finishTasks", gson.toJson(req), url + "/workflows/finishTasks");
		if (resp == null) {
			logger.error("指令撤销失败");
			throw new MException(999994, "指令撤销失败");
		}
	}

	// 审批
	public  String complateTaskNew(List<CompleteTaskNewReq> req) throws MException {
		// Returns the body as received, which may be null. The caller must interpret it.
		return doPostWithUrl("/workflows/completeTasks", gson.toJson(req), url + "/workflows/completeTasks");
	}

	// 记录日志
	public void recordTaskLog(TaskLog req) throws MException {
		doPostWithUrl("/workflows/tasks/logs", gson.toJson(req), url + "/workflows/tasks/logs");
	}
}
