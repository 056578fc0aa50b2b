/*
 * Queries quota usage. init appends the query action path to the inherited url. getQuotaValue
 * stamps the operator, sends the request as JSON with doPost, checks the reply status and returns
 * the quota values from the response.
 */
package cms.tmx.http.instruction.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.instruction.dto.GetQuotaValueReq;
import cms.tmx.http.instruction.dto.GetQuotaValueResp;
import cms.tmx.http.instruction.dto.QuotaValue;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 额度使用情况查询
 *
 */
@Creatable
@Singleton
public class QuotaServiceApi extends HttpService {

	@Inject
	private HttpBaseApi  baseApi;
	
	@PostConstruct
	@Override
	protected void init() {
		super.init();
		url += "/risk/quota/value/actions/query";
	}
	
	/**
	 * 额度使用情况查询
	 * 
	 * @param req
	 * @return
	 * @throws MException
	 */
	public List<QuotaValue> getQuotaValue(GetQuotaValueReq req) throws MException {
		req.setOpUser(baseApi.getHttpOpUser());
		String body = gson.toJson(req);
		String s = doPost("GetQuotaValue", body);
		OpStatus status = null;
		if (s == null) {
			status = new OpStatus();
			status.setStatus(10);
		}
		// Gson yields null for a null reply, so the synthetic status 10 built above is checked
		// only then; otherwise the response carries its own status.
		GetQuotaValueResp resp = gson.fromJson(s, GetQuotaValueResp.class);
		checkStatus(resp == null ? status : resp.getStatus());

		return resp.getQuotaValue();
	}

}
