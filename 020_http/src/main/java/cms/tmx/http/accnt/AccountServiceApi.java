/*
 * Client for the account service: each public method serializes a request with Gson, posts it
 * through the inherited doPost under an operation name, parses the reply into the matching
 * response type and passes its OpStatus to checkStatus. The e4 container creates one shared
 * instance and runs init first, which points every doPost here at the account service path. Three
 * methods fill the operator from httpBaseApi before sending; getAccountList and GetExtSecAccnts
 * send the request exactly as the caller built it.
 */
package cms.tmx.http.accnt;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;
import cms.tmx.http.fundaccnt.dto.CashAccnt;
import cms.tmx.http.secaccnt.dto.GetExtSecAccntsReq;
import cms.tmx.http.secaccnt.dto.GetExtSecAccntsResp;
import cms.tmx.http.secaccnt.dto.GetSubSecAccntsReq;
import cms.tmx.http.secaccnt.dto.GetSubSecAccntsResp;
import cms.tmx.http.secaccnt.dto.SecAccnt;

import com.google.gson.Gson;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class AccountServiceApi extends HttpService {
	private static final Logger logger = LogManager.getLogger(AccountServiceApi.class);
	private Gson gson = new Gson();
	@Override
	@PostConstruct
	protected void init(){
		super.init();
		// Appending rather than assigning keeps the base URL that super.init set up; running init
		// a second time would append the suffix again.
		url += "/proto/account/AccountService";
	}
	public GetExtAccntsResp getAccountList(GetExtAccntsReq getExtAccntsReq) throws MException{
		String json = gson.toJson(getExtAccntsReq);
		String respBody = this.doPost("GetExtAccnts", json);
		// With no body, a response holding only a status of 10 is built and returned directly,
		// without going through checkStatus.
		if(respBody == null){
			GetExtAccntsResp resp = new GetExtAccntsResp();
			OpStatus status = new OpStatus();
			status.setStatus(10);
			resp.setStatus(status);
			return resp;
		}
		GetExtAccntsResp resp = gson.fromJson(respBody, GetExtAccntsResp.class);
		
		this.checkStatus(resp.getStatus());
		return resp;
	}
	
	public List<CashAccnt> getExtCashAccnts(GetExtCashAccntsReq req) throws MException{
		req.setOpUser(httpBaseApi.getHttpOpUser());
		String json = gson.toJson(req);
		String respBody = this.doPost("GetExtCashAccnts", json);
		// status starts null, becomes a local status of 10 when no body arrived, and is replaced
		// by the parsed status whenever Gson yields a response.
		OpStatus status = null;
		if(respBody == null){
			status = new OpStatus();
			status.setStatus(10);
		}
		GetExtCashAccntsResp resp = gson.fromJson(respBody, GetExtCashAccntsResp.class);
		if(resp != null){
			status = resp.getStatus();
		}
		this.checkStatus(status);
		return resp.getCashAccnt();
	}
	
	public List<SecAccnt> getExtSecAccnts(GetExtSecAccntsReq req) throws MException{
		req.setOpUser(httpBaseApi.getHttpOpUser());
		// Paging is fixed to start row 1 and 200 rows, overwriting any page the caller set.
		Page page = new Page();
		page.setStartRow(1);
		page.setPageSize(200);
		req.setPage(page);
		String json = gson.toJson(req);
		logger.info(json);
		String respBody = this.doPost("GetExtSecAccnts", json);
		logger.info(respBody);
		OpStatus status = null;
		if(respBody == null){
			status = new OpStatus();
			status.setStatus(10);
		}
		GetExtSecAccntsResp resp = gson.fromJson(respBody, GetExtSecAccntsResp.class);
		if(resp != null){
			status = resp.getStatus();
		}
		this.checkStatus(status);
		return resp.getSecAccnt();
	}
	
	/**
	 * Same operation as getExtSecAccnts, but the request goes out untouched: no operator or page
	 * is filled in and nothing is logged.
	 */
	public List<SecAccnt> GetExtSecAccnts(GetExtSecAccntsReq req) throws MException{
		String json = gson.toJson(req);
		String respBody = this.doPost("GetExtSecAccnts", json);
		OpStatus status = null;
		if(respBody == null){
			status = new OpStatus();
			status.setStatus(10);
		}
		GetExtSecAccntsResp resp = gson.fromJson(respBody, GetExtSecAccntsResp.class);
		if(resp != null){
			status = resp.getStatus();
		}
		this.checkStatus(status);
		return resp.getSecAccnt();
	}
	
	public List<SecAccnt> getSubSecAccnts(GetSubSecAccntsReq req) throws MException{
		req.setOpUser(httpBaseApi.getHttpOpUser());
		// Both the operator and the default page come from httpBaseApi, replacing whatever the
		// caller put there.
		req.setPage(httpBaseApi.getHttpDefPage());
		String json = gson.toJson(req);
		String respBody = this.doPost("GetSubSecAccnts", json);
		OpStatus status = null;
		if(respBody == null){
			status = new OpStatus();
			status.setStatus(10);
		}
		GetSubSecAccntsResp resp = gson.fromJson(respBody, GetSubSecAccntsResp.class);
		if(resp != null){
			status = resp.getStatus();
		}
		this.checkStatus(status);
		return resp.getSecAccnt();
	}
}
