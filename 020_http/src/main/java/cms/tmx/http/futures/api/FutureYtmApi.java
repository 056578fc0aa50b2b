/*
 * Reads and saves future YTM calculation settings. init adds no path, so each method builds its
 * own endpoint by appending a path to the inherited url. Each then stamps the request with the
 * current HTTP operator and posts it through doPostWithUrl.
 */
package cms.tmx.http.futures.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.futures.dto.DoFutureYtmCalcSettingReq;
import cms.tmx.http.futures.dto.GetFutureYtmCalcSettingReq;
import cms.tmx.http.futures.dto.GetFutureYtmCalcSettingResp;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class FutureYtmApi extends HttpService {

	@Override
	@PostConstruct
	protected void init() {
		super.init();
	}

	
	public void setFutureYmts(DoFutureYtmCalcSettingReq req) throws IOException, MException {
		req.setOpUser(this.httpBaseApi.getHttpOpUser());
		String strReq = gson.toJson(req);
		// This local variable shadows the url field, so repeated calls never extend the shared
		// base url.
		String url = this.url + "/mdcalc/futureytm/set";
		String strResp = doPostWithUrl("setFutureYmts",strReq, url);
		// Saving returns only a status, so the reply is parsed straight into OpStatus and checked,
		// and nothing is returned.
		OpStatus resp = gson.fromJson(strResp, OpStatus.class);
		checkStatus(resp);
	}


	public GetFutureYtmCalcSettingResp getFutureYmts(GetFutureYtmCalcSettingReq req) throws IOException, MException {
		req.setOpUser(this.httpBaseApi.getHttpOpUser());
		String strReq = gson.toJson(req);
		String url = this.url + "/mdcalc/futureytm/query";
		String strResp = doPostWithUrl("getFutureYmts",strReq, url);
		GetFutureYtmCalcSettingResp resp = gson.fromJson(strResp, GetFutureYtmCalcSettingResp.class);
		checkStatus(resp.getStatus());
		return resp;
	}
}
