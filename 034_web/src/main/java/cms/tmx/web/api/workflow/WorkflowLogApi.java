package cms.tmx.web.api.workflow;

import cms.tmx.core.MException;
import cms.tmx.entity.web.workflow.GetWorkflowLogReq;
import cms.tmx.entity.web.workflow.GetWorkflowLogResp;

/**
 * 查询场外基金指令流日志
 */
public interface WorkflowLogApi {
	
	/**
	 * 查询场外基金指令流日志
	 * @param req
	 * @return
	 * @throws MException
	 */
	GetWorkflowLogResp getWorkflowLog(GetWorkflowLogReq req) throws MException;

}
