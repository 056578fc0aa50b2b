/*
 * Client for the remote valuation operations. Each method puts the operator from httpBaseApi on
 * the request, serialises it with gson, posts it to a named operation under the evaluation service
 * path and passes the reply's status to checkStatus. If there is no reply body, a local status of
 * 10 is built so that checkStatus still gets a status.
 */
package cms.tmx.http.valuation.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.data.Valuation;
import cms.tmx.http.valuation.dto.GetValuationReq;
import cms.tmx.http.valuation.dto.GetValuationResp;
import cms.tmx.http.valuation.dto.PutValuationReq;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class EvaluationServiceApi extends HttpService {

	@PostConstruct
	@Override
	protected void init() {
		super.init();
		// Runs after super.init(), so the evaluation path is appended to whatever url holds once
		// the parent's init has finished.
		url = url + "/proto/evaluation/EvaluationService";
	}
	
	public List<Valuation> getValuation(GetValuationReq req) throws MException {
		req.setOpUser(httpBaseApi.getHttpOpUser());
		// Any page the caller set is replaced with the default page.
		req.setPage(httpBaseApi.getHttpDefPage());
		String json = gson.toJson(req);
		String respBody = doPost("GetValuation", json);
		OpStatus status = null;
		if (respBody == null) {
			status = new OpStatus();
			status.setStatus(10);
		}
		// gson.fromJson returns null for a null body, so in that case resp stays null and the
		// status of 10 is kept.
		GetValuationResp resp = gson.fromJson(respBody, GetValuationResp.class);
		if (resp != null) {
			status = resp.getStatus();
		}
		checkStatus(status);
		return resp == null ? null : resp.getValuation();
	}
	
	public void updateValuation(PutValuationReq req) throws MException {
		req.setOpUser(httpBaseApi.getHttpOpUser());
		String json = gson.toJson(req);
		String respBody = doPost("PutValuation", json);
		OpStatus status = null;
		if (respBody == null) {
			status = new OpStatus();
			status.setStatus(10);
		}
		// The PutValuation reply is parsed as a GetValuationResp, and only its status is read.
		GetValuationResp resp = gson.fromJson(respBody, GetValuationResp.class);
		if (resp != null) {
			status = resp.getStatus();
		}
		checkStatus(status);
	}
	
}
