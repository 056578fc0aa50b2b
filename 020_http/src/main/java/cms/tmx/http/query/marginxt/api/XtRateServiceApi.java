/*
 * Queries balance-sheet data from the margin service over HTTP. init builds the endpoint by
 * appending a fixed debt-info action path to the configured margin.url. getBalanceSheetReq
 * serializes the request to JSON, posts it under the query action, logs both the request and the
 * reply, and parses the reply into a response object.
 */
package cms.tmx.http.query.marginxt.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.query.marginxt.XtGetBalanceReq;
import cms.tmx.http.query.marginxt.XtGetBalanceResp;

import com.google.gson.Gson;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 利率服务
 */
@Creatable
public class XtRateServiceApi extends HttpService {

	private Gson gson = new Gson();

	@Inject
	private HttpBaseApi httpBase;

	private static final Logger logger = LogManager.getLogger(XtRateServiceApi.class);

	@PostConstruct
	protected void init() {
		super.init();
		// If margin.url is not configured, the empty-string default leaves url as just the
		// relative path.
		url = new StringBuilder(String.valueOf(cs.getValue("margin.url", ""))).append("/trade/credit/debtInfos/actions/").toString();
	}

	public XtGetBalanceResp getBalanceSheetReq(XtGetBalanceReq req) throws MException {
		String json = gson.toJson(req);
		logger.info(new StringBuilder("讯投资金查询请求getBalanceSheetReq").append(json).toString());
		// The reply JSON replaces the request JSON in the same variable, so the second log line
		// records what came back.
		json = doPostXt("query", json);
		logger.info(new StringBuilder("讯投资金查询结果getBalanceSheetReq").append(json).toString());
		return gson.fromJson(json, XtGetBalanceResp.class);
	}

}
