/*
 * Queries account-scoped resources over HTTP POST. Each method builds its URL from the base url,
 * the request's cash account id and a resource segment, then posts the request as JSON. The reply
 * carries a top-level code and reason, which are copied into a new OpStatus so the inherited
 * checkStatus can reject failures before the parsed response is returned.
 */
package cms.tmx.http.neeq;

import cms.tmx.core.MException;
import cms.tmx.http.accnt.GetAccntAggreementReq;
import cms.tmx.http.accnt.GetAccntAggreementResp;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;

import com.google.gson.Gson;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class CreationServiceApi extends HttpService {
	/**
	 * A default Gson created per instance; inside this class it hides the gson field inherited
	 * from HttpService.
	 */
	private Gson gson = new Gson();

	@Override
	@PostConstruct
	protected void init() {
		// Only delegates to super.init(), so url stays the base address and each method adds its
		// own path.
		super.init();
	}

	public GetCreationsResp getCreations(GetCreationsReq request) throws Exception, MException {
		String accntId = request.getCashAccntId();
		// The id is concatenated unencoded; a null id puts the text "null" into the path.
		String requestUrl = url+"/accounts/"+accntId+"/creations";
		String body = gson.toJson(request);
		String respBody = doPostWithUrl("GetCreations", body,requestUrl);
		// Logs the raw response body before it is parsed.
		logger.info("查询申购结果:"+respBody);
		GetCreationsResp resp = gson.fromJson(respBody, GetCreationsResp.class);
		// The response has no OpStatus of its own, so one is assembled from code and reason for
		// checkStatus.
		OpStatus status = new OpStatus();
		status.setStatus(resp.getCode());
		status.setReason(resp.getReason());
		checkStatus(status);
		return resp;
	}
	
	/**
	 * Same flow against the aggreements path, without logging the response, and declaring only
	 * MException.
	 */
	public GetAccntAggreementResp getAccntAggreementReq(GetAccntAggreementReq request) throws MException {
		String accntId = request.getCashAccntId();
		String requestUrl = url+"/accounts/"+accntId+"/aggreements";
		String json = gson.toJson(request);
		String respBody = doPostWithUrl("GetAccntAggreement",json,requestUrl);
		GetAccntAggreementResp resp = gson.fromJson(respBody, GetAccntAggreementResp.class);
		OpStatus status = new OpStatus();
		status.setStatus(resp.getCode());
		status.setReason(resp.getReason());
		checkStatus(status);
		return resp;
	}
	
	/**
	 * Same flow against the RFQResults path; the raw response is logged.
	 */
	public GetRfqResultsResp getRfqResults(GetRfqResultsReq request) throws Exception, MException {
		String accntId = request.getCashAccntId();
		String requestUrl = url+"/accounts/"+accntId+"/RFQResults";
		String body = gson.toJson(request);
		String respBody = doPostWithUrl("GetRFQResultsns", body,requestUrl);
		logger.info("查询询价结果:"+respBody);
		GetRfqResultsResp resp = gson.fromJson(respBody, GetRfqResultsResp.class);
		OpStatus status = new OpStatus();
		status.setStatus(resp.getCode());
		status.setReason(resp.getReason());
		checkStatus(status);
		return resp;
	}
	
	/**
	 * Same flow against the orders path; the raw response is logged.
	 */
	public GetOrdersResp getOrders(GetOrdersReq request) throws Exception, MException {
		String accntId = request.getCashAccntId();
		String requestUrl = url+"/accounts/"+accntId+"/orders";
		String body = gson.toJson(request);
		String respBody = doPostWithUrl("GetOrders", body,requestUrl);
		logger.info("查询发行信息:"+respBody);
		GetOrdersResp resp = gson.fromJson(respBody, GetOrdersResp.class);
		OpStatus status = new OpStatus();
		status.setStatus(resp.getCode());
		status.setReason(resp.getReason());
		checkStatus(status);
		return resp;
	}

}
