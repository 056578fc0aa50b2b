/*
 * Queries a customer's credit transfer positions. It posts the request to a per-customer path
 * under the base url and returns the reply once its status passes checkStatus.
 */
package cms.tmx.http.statement.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;

import com.google.gson.Gson;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class MarginPositionServiceApi extends HttpService{
	
	/**
	 * A local Gson instance that hides the inherited gson, so this class serializes with its own.
	 */
	private Gson gson = new Gson();
	
	@PostConstruct
	@Override
	protected void init() {
		super.init();
	}
	
	/**
	 * Builds url/accounts/{investorId}/CreditTransferPos; for example, base B and id 42 give
	 * B/accounts/42/CreditTransferPos. The id is also sent in the JSON body.
	 */
	public GetTransferPosResp getMarginTransferPosition(GetTransferPosReq req) throws MException{
		String url = this.url;
		StringBuilder builer = new StringBuilder();
	    builer.append(url).append("/");
	    builer.append("accounts").append("/");
	    builer.append(req.getInvestorId()).append("/").append("CreditTransferPos");
	    url = builer.toString();
		
		String json = gson.toJson(req);
		
		String resp = doPostWithUrl("GetTransferPosReq", json, url);
		
		GetTransferPosResp rsp = gson.fromJson(resp, GetTransferPosResp.class);
		
		checkStatus(rsp.getStatus());
		return rsp;
	}
	
}
