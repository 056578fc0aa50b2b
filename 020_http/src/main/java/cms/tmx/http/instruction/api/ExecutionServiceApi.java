/*
 * Sends an instruction confirmation to the ExecutionService path. init appends that path to the
 * inherited base url. confirmExecution then stamps the operator, serializes the request with gson,
 * sends it with doPost and turns the reply into a status for checkStatus.
 */
package cms.tmx.http.instruction.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.instruction.dto.ConfirmExecutionReq;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 指令确认执行
 *
 */
@Creatable
@Singleton
public class ExecutionServiceApi extends HttpService {
	@Inject
	private HttpBaseApi  baseApi;
	
	@PostConstruct
	@Override
	protected void init() {
		super.init();
		// This runs after super.init so the inherited base url is already set; running init again
		// would append the path a second time.
		url += "/proto/trade/ExecutionService";
	}
	/**
	 * 确认执行指令
	 * 
	 * @param req
	 * @throws MException
	 */
	public void confirmExecution(ConfirmExecutionReq req) throws MException {
		req.setOpUser(baseApi.getHttpOpUser());
		String body = gson.toJson(req);
		String s = doPost("ConfirmExecution", body);
		OpStatus status = null;
		// A null reply is replaced by a synthetic status 10, so checkStatus still receives a
		// status object.
		if (s == null) {
			status = new OpStatus();
			status.setStatus(10);
		} else {
			status = gson.fromJson(s, OpStatus.class);
		}
		checkStatus(status);
	}

}
