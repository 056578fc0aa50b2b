/*
 * Client for the settlement service. Each public method turns its request into JSON with the
 * inherited gson, posts it to a path under the inherited url, logs the request and the reply, and
 * passes the reply's OpStatus to checkStatus before returning. init only delegates to
 * HttpService.init, so url, gson and logger all come from the base class. clearRunStep builds its
 * own status object, so that a missing reason can be filled from a local table of codes before the
 * check.
 */
package cms.tmx.http.settlement.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.settlement.dto.ExecuteSettleReq;
import cms.tmx.http.settlement.dto.GetSettleStepReq;
import cms.tmx.http.settlement.dto.GetSettleStepResp;
import cms.tmx.http.settlement.dto.GetSettleSystemStatusReq;
import cms.tmx.http.settlement.dto.GetSettleSystemStatusResp;
import cms.tmx.utils.StringUtils;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class ClearingNewServiceApi extends HttpService {

	@PostConstruct
	@Override
	protected void init() {
		super.init();
	}
	
	/**
	 * Posts to /execute and returns the reason of a new OpStatus copied from the reply. A
	 * non-empty server reason is kept. Otherwise codes 0, 1, 11, 12 and 13 get fixed texts, and
	 * any other code leaves the reason unset. Example: a reply with status 12 and no reason yields
	 * "curr step still running".
	 */
	public String clearRunStep(ExecuteSettleReq req) throws MException {
		String json = gson.toJson(req);
		
		String execurl = url + "/execute";
		
		logger.info("执行清算请求" + json);
		
		String resp = doPostWithUrl("ExecuteSettleReq", json, execurl);
		logger.info("执行清算结果" + resp);
		OpStatus opStatus = gson.fromJson(resp, OpStatus.class);
		OpStatus status = new OpStatus();
	    status.setStatus(opStatus.getStatus());
		if (!StringUtils.isEmpty(opStatus.getReason())) {
			status.setReason(opStatus.getReason());
		}else{
			switch(opStatus.getStatus()){
			case 0 : status.setReason("kUndefined"); break;
			case 1 : status.setReason("kCodeSucc"); break;
			case 11 : status.setReason("last step not finish"); break;
			case 12 : status.setReason("curr step still running"); break;
			case 13 : status.setReason("curr step is disabled"); break;
			}
			logger.info("执行清算结果经过客户端清算步骤错误码解析" + resp+status.getMessage());
		}
		
		checkStatus(status);
		
		return status.getReason();
	}
	
	/**
	 * Posts to /settleSteps and returns the whole parsed reply once its embedded status passes
	 * checkStatus; reading the step list is left to the caller.
	 */
	public GetSettleStepResp clearQueryStepInfo(GetSettleStepReq req) throws MException {
		String json = gson.toJson(req);
		
		String execurl = url + "/settleSteps";
		
		logger.info("清算步骤请求" + json);
		
		String resp = doPostWithUrl("GetSettleStepReq", json, execurl);
		
		logger.info("清算步骤结果" + resp);
		
		GetSettleStepResp rsp = gson.fromJson(resp, GetSettleStepResp.class);
		
		OpStatus status = rsp.getStatus();
			
		checkStatus(status);
		
		return rsp;
		
	}
	
	/**
	 * Follows the same flow as clearQuerySysStatus's sibling methods, posting to /settleStatus and
	 * returning the reply with its SettleSystemStatus body.
	 */
	public GetSettleSystemStatusResp clearQuerySysStatus(GetSettleSystemStatusReq req) throws MException {
		String json = gson.toJson(req);
		
		String execurl = url + "/settleStatus";
		
		logger.info("清算系统状态请求" + json);
		
		String resp = doPostWithUrl("GetSettleSystemStatusReq ", json, execurl);
		
		logger.info("清算系统状态结果" + resp);
		
		GetSettleSystemStatusResp rsp = gson.fromJson(resp, GetSettleSystemStatusResp.class);
		
		OpStatus status = rsp.getStatus();
			
		checkStatus(status);
		
		return rsp;
		
	}
}
