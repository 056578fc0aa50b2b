/*
 * Client for the remote workflow service: it fetches templates and current tasks, completes and
 * cancels tasks, uploads attachments and records task logs. Each method serializes its input with
 * the shared Gson, sends it through HttpClientService and reads the reply as a ResponseData
 * envelope. On success a method returns nothing, returns the envelope, or re-binds its res payload
 * to a concrete type. A null or unsuccessful reply is logged and raised as MException with code
 * 999994.
 */
package cms.tmx.web.api.workflow.impl;

import cms.tmx.core.MConfService;
import cms.tmx.core.MException;
import cms.tmx.entity.web.resp.ResponseData;
import cms.tmx.entity.web.workflow.CancelWorkflowReq;
import cms.tmx.entity.web.workflow.ComplateTaskReq;
import cms.tmx.entity.web.workflow.GetWorkflowCurrentTaskResp;
import cms.tmx.entity.web.workflow.GetWorkflowTemplateReq;
import cms.tmx.entity.web.workflow.GetWorkflowTemplateResp;
import cms.tmx.entity.web.workflow.TaskLog;
import cms.tmx.entity.web.workflow.WorkflowAttachment;
import cms.tmx.entity.web.workflow.WorkflowTaskList;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.core.HttpClientService;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;

import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 基金指令流接口
 */
@Creatable
@Singleton
public class WorkflowTemplateApiImpl implements WorkflowTemplateApi {
	private static final Logger logger = LogManager.getLogger(WorkflowTemplateApiImpl.class);
	@Inject
	private HttpClientService httpClient;
	@Inject
	private HttpBaseApi baseApi;
	@Inject
	private HttpClientService httpService;
	
	private Gson gson = new Gson();
	@Inject
	private MConfService ms;
	
	@Override
	public GetWorkflowTemplateResp getWorkflowTemplate(GetWorkflowTemplateReq req) throws MException {
		String resp = httpClient.doPostJson("/workflow/instance/model", gson.toJson(req), true);
		ResponseData<GetWorkflowTemplateResp> respData = gson.fromJson(resp, ResponseData.class);
		if (respData != null && respData.reqSuccess()) {
			return gson.fromJson(gson.toJson(respData.getRes()), GetWorkflowTemplateResp.class);
		} else {
			String msg = (respData == null ? "" : respData.getMessage());
			logger.error("查询指令流模板失败：" + msg);
			throw new MException(999994, "查询指令流模板失败" + msg);
		}
	}

	@Override
	public Map<String, WorkflowTaskList> getWorkflowCurrentTasks(List<String> workflowIds) throws MException {
		Map<String, WorkflowTaskList> resMap = new HashMap<>();
		for (String flowId : workflowIds) {
			if (StringUtils.isEmpty(flowId)) {
				continue;
			}
			HashMap<String, String> param = new HashMap<>();
			param.put("workflowIds", flowId);
			param.put("userId", baseApi.getHttpOpUser().getUserId());
			param.put("position", baseApi.getHttpOpUser().getPostId());
			String resp = httpClient.doGet("/workflow/inner/currenttasks", param, true);
			ResponseData<GetWorkflowCurrentTaskResp> respData = gson.fromJson(resp, ResponseData.class);
			if (respData == null || !respData.reqSuccess()) {
				String msg = (respData == null ? "" : respData.getMessage());
				logger.error("查询指令流模板失败：" + msg);
				throw new MException(999994, "查询指令流模板失败" + msg);
			}
			GetWorkflowCurrentTaskResp tasksResp = gson.fromJson(gson.toJson(respData.getRes()), GetWorkflowCurrentTaskResp.class);
			for (WorkflowTaskList tasks : tasksResp.getList()) {
				// Null entries in the returned list are skipped so they never reach the map.
				if (tasks == null) {
					continue;
				}
				resMap.put(tasks.getWorkflowId(), tasks);
			}
			
		}
		return resMap;
	}

	@Override
	public ResponseData<?>  complateTask(ComplateTaskReq req) throws MException {
		// Stamps the current operator onto the caller's request object before it is serialized,
		// which modifies the caller's req.
		req.setOpUser(baseApi.getHttpOpUser());
		String resp = httpClient.doPostJson("/workflow/inner/completetask", gson.toJson(req), true);
		ResponseData<?> respData = gson.fromJson(resp, ResponseData.class);
		if (respData != null && respData.reqSuccess()) {
			// Returns the whole envelope, not just res, so the caller reads the payload itself.
			return respData;
		} else {
			String msg = (respData == null ? "" : respData.getMessage());
			logger.error("指令任务执行失败" + msg);
			throw new MException(999994, "指令任务执行失败" + msg);
		}
		
	}

	@Override
	public void cancelWorkflow(CancelWorkflowReq req) throws MException {
		// As in complateTask, the operator is set on the request in place before sending.
		req.setOpUser(baseApi.getHttpOpUser());
		String resp = httpClient.doPostJson("/workflow/inner/cancel", gson.toJson(req), true);
		ResponseData<?> respData = gson.fromJson(resp, ResponseData.class);
		if (respData != null && respData.reqSuccess()) {
			return;
		} else {
			String msg = (respData == null ? "" : respData.getMessage());
			logger.error("指令撤销失败" + msg);
			throw new MException(999994, "指令撤销失败" + msg);
		}
	}

	@Override
	public WorkflowAttachment uploadAttachment(File file) throws MException {
		// Unlike the other calls, this one builds an absolute URL: the web.domain configuration
		// value with the upload path appended directly, with no separator added. It then passes
		// the file under the name "file" through the second HttpClientService field.
		String url = new StringBuilder(String.valueOf(ms.getValue("web.domain")))
				.append("api/workflow/file/upload")
				.toString();
		String resp = httpService.doPostJson(url, "file", file);
		ResponseData<WorkflowAttachment> respData = gson.fromJson(resp, ResponseData.class);
		if (respData != null && respData.reqSuccess()) {
			return gson.fromJson(gson.toJson(respData.getRes()), WorkflowAttachment.class);
		} else {
			String msg = (respData == null ? "" : respData.getMessage());
			logger.error("文件上传失败  " + msg);
			throw new MException(999994, "文件上传失败  " + msg);
		}
		
	}

	@Override
	public void recordTaskLog(TaskLog req) throws MException {
		// Success returns nothing, and a failed reply raises MException like the other calls.
		String resp = httpClient.doPostJson("/workflow/inner/tasklog", gson.toJson(req), true);
		ResponseData<WorkflowAttachment> respData = gson.fromJson(resp, ResponseData.class);
		if (respData != null && respData.reqSuccess()) {
			return;
		} else {
			String msg = (respData == null ? "" : respData.getMessage());
			logger.error("文件上传失败  " + msg);
			throw new MException(999994, "记录新框架指令执行日志失败  " + msg);
		}
	}

}
