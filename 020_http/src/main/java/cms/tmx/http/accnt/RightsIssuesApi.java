/*
 * HTTP client for rights-issue data. getRightsIssues turns a request object into JSON and POSTs it
 * to the query endpoint. getOneRigetsIssues GETs one record addressed by account, securities
 * account, market and security. Both parse the reply into RightsIssuesResp with Gson.
 */
package cms.tmx.http.accnt;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;

import com.google.gson.Gson;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class RightsIssuesApi extends HttpService {
	@Inject
	private IBaseApi baseApi;
	private Gson gson = new Gson();	
	/**
	 * Holds the last URL built by getOneRigetsIssues and is overwritten on each call.
	 */
	String path = "";
	@PostConstruct
	@Override
	protected void init() {
		super.init();	
		url = url;
	}	
	public RightsIssuesResp getRightsIssues(RightsIssuesReq request) throws MException {
		String body = gson.toJson(request);
		// The raw reply is logged before Gson parses it, so it appears in the log even when
		// parsing fails.
		String respBody = doPostWithUrl("getRightsIssues", body,url+"/accounts/rightissues/actions/query");
		logger.info("查询新框架外部资产委托:"+respBody);
		RightsIssuesResp resp = gson.fromJson(respBody, RightsIssuesResp.class);
		OpStatus status = new OpStatus();
		status.setReason(respBody);
		return resp;
	}
	public RightsIssuesResp getOneRigetsIssues(String accntId, String secAccntId,
			String market, String securityId) throws MException{
		path = url+"/accounts/"+accntId+"/"+secAccntId+"/rightissues/"+market+"/"+securityId;
		String respBody = doGet(path);
		return gson.fromJson(respBody, RightsIssuesResp.class);
	}
}
