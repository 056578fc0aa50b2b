/*
 * Runs a precious-metal cash query: the request object is turned into JSON, logged, and passed
 * with the action name "query" to the inherited doPostXt. The returned text is logged and parsed
 * by Gson into a GetSgeCashResp.
 */
package cms.tmx.http.query.sge.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.query.sge.GetSgeCashReq;
import cms.tmx.http.query.sge.GetSgeCashResp;

import com.google.gson.Gson;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class SgeCashServiceApi extends HttpService {

	private Gson gson = new Gson();
	private static final Logger logger = LogManager.getLogger(SgeCashServiceApi.class);

	@Override
	@PostConstruct
	protected void init() {
		super.init();
		// Runs after super.init(), so the path is appended to whatever url the base class leaves;
		// a second init call would append it again.
		url += "/v1/trade/sge/cash/actions/";
	}

	public GetSgeCashResp getSgeCashReq(GetSgeCashReq req) throws MException {
		String json = gson.toJson(req);
		logger.info("贵金属资金查询请求GetSgeCashReq" + json);

		String resp = doPostXt("query", json);
		logger.info("贵金属资金查询结果GetSgeCashReq" + resp);

		// Gson returns null for a null or empty reply, so callers can receive null here rather
		// than an exception.
		GetSgeCashResp rs = gson.fromJson(resp, GetSgeCashResp.class);

		return rs;
	}
}
