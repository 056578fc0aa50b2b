/*
 * Client for the router endpoints that sign and query OTC fund agreements. init appends /router to
 * the inherited url. Each call stamps the HttpBaseApi operator and fixed codes onto the caller's
 * request object in place, then posts it, logs both sides and checks the reply's status.
 */
package cms.tmx.http.statement.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;

import com.google.gson.Gson;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class RouterServiceApi extends HttpService {

	private Gson gson = new Gson();

	@Inject
	private HttpBaseApi httpBase;

	@PostConstruct
	@Override
	protected void init() {
		super.init();
		url += "/router";
	}

	
	/**
	 * Overwrites signType with "O" and market code with "8" whatever the caller set. Posts to
	 * /sign_product and returns the sign id once checkStatus passes.
	 */
	public String signProduct(OtcSignProductReq req) throws Exception, MException {
		req.setSignType("O");
		req.setMarketCode("8");
		req.setOpUser(httpBase.getHttpOpUser());
		String json = gson.toJson(req);
		logger.info("场外基金签署协议请求" + json);
		String resp = doPostWithUrl("signProduct", json, url + "/sign_product");
		logger.info("场外基金签署协议响应" + resp);
		OtcSignProductResp rsp = gson.fromJson(resp, OtcSignProductResp.class);
		checkStatus(rsp.getOpStatus());
		return rsp.getSignId();

	}

	/**
	 * Overwrites the market with "8", posts to /query_product and returns the reply's needSign
	 * flag once checkStatus passes.
	 */
	public boolean queryProduct(OtcQueryProductReq req) throws Exception, MException {
		req.setMarket("8");
		req.setOpUser(httpBase.getHttpOpUser());
		String json = gson.toJson(req);
		logger.info("场外基金查询协议请求" + json);
		String resp = doPostWithUrl("queryProduct", json, url + "/query_product");
		logger.info("场外基金查询协议响应" + resp);
		OtcQueryProductResp rsp = gson.fromJson(resp, OtcQueryProductResp.class);
		checkStatus(rsp.getOpStatus());
		return rsp.isNeedSign();

	}

}
