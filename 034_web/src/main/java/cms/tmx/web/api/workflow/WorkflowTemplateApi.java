package cms.tmx.web.api.workflow;

import cms.tmx.core.MException;
import cms.tmx.entity.web.resp.ResponseData;
import cms.tmx.entity.web.workflow.CancelWorkflowReq;
import cms.tmx.entity.web.workflow.ComplateTaskReq;
import cms.tmx.entity.web.workflow.GetWorkflowTemplateReq;
import cms.tmx.entity.web.workflow.GetWorkflowTemplateResp;
import cms.tmx.entity.web.workflow.TaskLog;
import cms.tmx.entity.web.workflow.WorkflowAttachment;
import cms.tmx.entity.web.workflow.WorkflowTaskList;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 基金指令流接口
 */
public interface WorkflowTemplateApi {
	
	
	/**
	 * 查询指令流模板
	 * @param req
	 * @return
	 * @throws MException
	 */
	GetWorkflowTemplateResp getWorkflowTemplate(GetWorkflowTemplateReq req) throws MException;
	
	
	/**
	 * 查询多个指令当前任务
	 * @param workflowId
	 * @return
	 * @throws MException
	 */
	Map<String, WorkflowTaskList> getWorkflowCurrentTasks(List<String> workflowId) throws MException;
	
	/**
	 * 完成任务
	 * @param taskResult 任务结果
	 * @return
	 * @throws MException
	 */
	ResponseData<?> complateTask(ComplateTaskReq taskResult) throws MException;
	
	
	/**
	 * 文件上传到指令流服务器
	 * @param file
	 * @return
	 * @throws MException
	 */
	WorkflowAttachment uploadAttachment(File file) throws MException;
	
	/**
	 * 撤销指令
	 * @param data
	 * @throws MException 
	 */
	void cancelWorkflow(CancelWorkflowReq data) throws MException;
	
	/**
	 * 记录框架自动执行任务的日志
	 * @param data
	 * @throws MException 
	 */
	void recordTaskLog(TaskLog data) throws MException;

	
}
