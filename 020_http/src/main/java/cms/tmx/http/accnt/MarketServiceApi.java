/*
 * Client for account sessions: it queries session state, logs an account in and logs it out. Each
 * action comes in two forms: a standard one posted with doPost to the market service path set in
 * init, and an OTC one posted with doPostWithUrl to a fixed router path built from baseUrl. Every
 * method serializes its request with Gson. If no body arrives, the method returns a status of 10
 * without calling checkStatus; otherwise it parses the body and passes the status to checkStatus
 * before returning. The session queries fill the operator from the injected HttpBaseApi, while
 * login and logout send the caller's request unchanged.
 */
package cms.tmx.http.accnt;

import cms.tmx.core.MException;
import cms.tmx.http.accnt.dto.GetAccntSessionReq;
import cms.tmx.http.accnt.dto.GetAccntSessionResp;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;

import com.google.gson.Gson;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class MarketServiceApi extends HttpService{
	@Inject
	private HttpBaseApi baseApi;
	
	private Gson gson = new Gson();
	@Override
	@PostConstruct
	protected void init(){
		super.init();
		// The OTC methods below build their URL from baseUrl, not from this suffixed url.
		url += "/proto/market/MarketService";
	}
	public GetAccntSessionResp getAccountLoginStatus(List<String> accountIds) throws MException{
		GetAccntSessionReq req = new GetAccntSessionReq();
		req.setOpUser(baseApi.getHttpOpUser());
		req.setAccntId(accountIds);

		String json = gson.toJson(req);
		String respBody = this.doPost("GetAccntSession", json);
		// A fresh response is built first so that the no-body branch has an object to carry status
		// 10; on the parsed path Gson's result replaces it.
		GetAccntSessionResp resp= new GetAccntSessionResp();
		if(respBody == null){
			OpStatus status = new OpStatus();
			status.setStatus(10);
			resp.setOpStatus(status);
			return resp;
		}
		resp = gson.fromJson(respBody, GetAccntSessionResp.class);
		this.checkStatus(resp.getOpStatus());
		return resp;
	}
	/**
	 * The reply body is parsed as a bare OpStatus, not wrapped in a response object.
	 */
	public OpStatus loginAccnt(AccntLoginReq req) throws MException{
		String json = gson.toJson(req);
		String respBody = this.doPost("AccntLogin", json);
		if(respBody == null){
			OpStatus status = new OpStatus();
			status.setStatus(10);
			return status;
		}
		OpStatus status = gson.fromJson(respBody, OpStatus.class);
		this.checkStatus(status);
		return status;
	}	
	
	public OpStatus logoutAccnt(AccntLogoutReq req) throws MException{
		String json = gson.toJson(req);
		String respBody = this.doPost("AccntLogout", json);
		if(respBody == null){
			OpStatus status = new OpStatus();
			status.setStatus(10);
			return status;
		}
		OpStatus status = gson.fromJson(respBody, OpStatus.class);
		this.checkStatus(status);
		return status;
	}
	public GetAccntSessionResp getOtcAccountLoginStatus(List<String> accountIds) throws MException{
		GetAccntSessionReq req = new GetAccntSessionReq();
		req.setOpUser(baseApi.getHttpOpUser());
		req.setAccntId(accountIds);

		String json = gson.toJson(req);
		// Sends the same request body as getAccountLoginStatus, but to the OTC router session
		// path.
		String respBody = this.doPostWithUrl("getOtcAccountLoginStatus", json, this.baseUrl+"/router/xotc/accnt_session");
		GetAccntSessionResp resp= new GetAccntSessionResp();
		if(respBody == null){
			OpStatus status = new OpStatus();
			status.setStatus(10);
			resp.setOpStatus(status);
			return resp;
		}
		resp = gson.fromJson(respBody, GetAccntSessionResp.class);
		this.checkStatus(resp.getOpStatus());
		return resp;
	}
	public OpStatus otcLoginAccnt(AccntLoginReq req) throws MException{
		String json = gson.toJson(req);
		String respBody = this.doPostWithUrl("AccntLogin", json, this.baseUrl+"/router/xotc/accnt_login");
		if(respBody == null){
			OpStatus status = new OpStatus();
			status.setStatus(10);
			return status;
		}
		OpStatus status = gson.fromJson(respBody, OpStatus.class);
		this.checkStatus(status);
		return status;
	}	
	
	public OpStatus otcLogoutAccnt(AccntLogoutReq req) throws MException{
		String json = gson.toJson(req);
		String respBody = this.doPostWithUrl("AccntLogout", json, this.baseUrl+"/router/xotc/accnt_logout");
		if(respBody == null){
			OpStatus status = new OpStatus();
			status.setStatus(10);
			return status;
		}
		OpStatus status = gson.fromJson(respBody, OpStatus.class);
		this.checkStatus(status);
		return status;
	}
}
