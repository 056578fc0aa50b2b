/*
 * Fetches the instruction-flow log for one workflow over HTTP and binds the JSON reply to
 * GetWorkflowLogResp; a missing or unsuccessful reply is logged and raised as MException.
 */
package cms.tmx.web.api.workflow.impl;

import cms.tmx.core.MException;
import cms.tmx.entity.web.resp.ResponseData;
import cms.tmx.entity.web.workflow.GetWorkflowLogReq;
import cms.tmx.entity.web.workflow.GetWorkflowLogResp;
import cms.tmx.web.api.core.HttpClientService;
import cms.tmx.web.api.workflow.WorkflowLogApi;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class WorkflowLogApiImpl implements WorkflowLogApi {
	private static final Logger logger = LogManager.getLogger(WorkflowLogApiImpl.class);
	@Inject
	private HttpClientService httpClient;
	
	/**
	 * Gson keeps no per-call state, so this singleton shares one instance across all calls.
	 */
	private Gson gson = new Gson();
	
	@Override
	public GetWorkflowLogResp getWorkflowLog(GetWorkflowLogReq req) throws MException {
		Map<String, String> map = new HashMap<>();
		map.put("workflowId", req.getWorkflowId());
		String resp = httpClient.doGet("/workflow/inner/workflowlog", map, true);
		ResponseData<GetWorkflowLogResp> respData = gson.fromJson(resp, ResponseData.class);
		if (respData != null && respData.reqSuccess()) {
			return gson.fromJson(gson.toJson(respData.getRes()), GetWorkflowLogResp.class);
		} else {
			// A null reply gives an empty message, so the exception text is only the fixed prefix.
			String msg = (respData == null ? "" : respData.getMessage());
			logger.error("查询场外基金指令流日志：" + msg);
			throw new MException(999994, "查询场外基金指令流日志" + msg);
		}
	}

}
