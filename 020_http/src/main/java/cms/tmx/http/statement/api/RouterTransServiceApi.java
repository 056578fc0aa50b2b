/*
 * Moves credit funds and credit securities by posting to account paths under the inherited url.
 * These replies carry code and reason at top level, so each method copies them into a new OpStatus
 * before calling checkStatus and then returns the full reply. init only delegates to HttpService,
 * so the base url is used as is.
 */
package cms.tmx.http.statement.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;

import com.google.gson.Gson;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class RouterTransServiceApi extends HttpService {

	private Gson gson = new Gson();

	@Inject
	private HttpBaseApi httpBase;

	@PostConstruct
	@Override
	protected void init() {
		super.init();

	}

	/**
	 * Stamps the operator onto the request, then posts to url/accounts/0012345678/CreditFund. The
	 * account segment is a fixed literal, not taken from the request.
	 */
	public TransFundResp doTransFund(TransFundReq req) throws Exception, MException {
		req.setOpUser(httpBase.getHttpOpUser());

		StringBuilder strb = new StringBuilder();
		strb.append(url).append("/").append("accounts").append("/").append("0012345678").append("/")
				.append("CreditFund");
		String reqUrl = strb.toString();
		String json = gson.toJson(req);
		String resp = doPostWithUrl("DoTransCreditFund", json, reqUrl);
		logger.info("资金划转结果:" + resp);
		TransFundResp rsp = gson.fromJson(resp, TransFundResp.class);
		// Copies code and reason into the OpStatus shape that checkStatus takes; if checkStatus
		// throws, the reply is not returned.
		OpStatus status = new OpStatus();
		status.setStatus(rsp.getCode());
		status.setReason(rsp.getReason());
		checkStatus(status);

		return rsp;

	}

	/**
	 * Same flow as doTransFund for securities, posting to CreditSecurities under the same fixed
	 * account segment.
	 */
	public TransSecurityResp doTransPosi(TransSecurityReq req) throws Exception, MException {
		req.setOpUser(httpBase.getHttpOpUser());

		StringBuilder strb = new StringBuilder();
		strb.append(url).append("/").append("accounts").append("/").append("0012345678").append("/")
				.append("CreditSecurities");
		String reqUrl = strb.toString();
		String json = gson.toJson(req);
		String resp = doPostWithUrl("DoTransCreditSecurities", json, reqUrl);
		logger.info("证券划转结果:" + resp);
		TransSecurityResp rsp = gson.fromJson(resp, TransSecurityResp.class);
		OpStatus status = new OpStatus();
		status.setStatus(rsp.getCode());
		status.setReason(rsp.getReason());
		checkStatus(status);

		return rsp;

	}

}
