/*
 * Runs a credit-contract query against the margin trading service. init points url at the
 * contracts path under margin.url. getContractList serialises the request, posts it with the query
 * action through doPostXt, logs both request and reply, and deserialises the body.
 */
package cms.tmx.http.query.marginxt.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.query.marginxt.XtGetCreditContractReq;
import cms.tmx.http.query.marginxt.XtGetCreditContractResp;

import com.google.gson.Gson;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class XtContractServiceApi extends HttpService {
	/**
	 * This Gson and the static logger below hide the gson and logger that the sibling services use
	 * from HttpService. This class therefore serialises and logs through its own instances, and
	 * its log lines carry this class's name.
	 */
	private Gson gson = new Gson();
	@Inject
	private HttpBaseApi httpBase;
	private static final Logger logger = LogManager.getLogger(XtContractServiceApi.class);
	
	@Override
    @PostConstruct
    protected void init() {
		super.init();
		url = cs.getValue("margin.url", "") + "/trade/credit/contracts/actions/";
	}
	
	/**
	 * 迅投合约查询
	 * @param req
	 * @return XtGetCreditContractResp
	 * @throws MException
	 */
	public XtGetCreditContractResp getContractList(XtGetCreditContractReq req) throws MException {
		String json = gson.toJson(req);
		logger.info("讯投合约查询请求getContractList" + json);
		String respBody = doPostXt("query", json);
		logger.info("讯投合约查询结果getContractList" + respBody);
		// A null or empty reply body makes Gson return null instead of a response object.
		return gson.fromJson(respBody, XtGetCreditContractResp.class);
	}
	
}
