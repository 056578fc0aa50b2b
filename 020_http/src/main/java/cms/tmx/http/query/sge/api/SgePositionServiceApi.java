/*
 * Runs a precious-metal position query: the request is serialized to JSON with Gson, logged, and
 * sent through the inherited doPostXt with the action "query". The reply string is logged and
 * mapped into a GetSgePositionsResp, which goes straight back to the caller.
 */
package cms.tmx.http.query.sge.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.query.sge.GetSgePositionsReq;
import cms.tmx.http.query.sge.GetSgePositionsResp;

import com.google.gson.Gson;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class SgePositionServiceApi extends HttpService {

	private Gson gson = new Gson();
	private static final Logger logger = LogManager.getLogger(SgePositionServiceApi.class);

	@Override
	@PostConstruct
	protected void init() {
		super.init();
		// The base init must run first, because this line extends the url it prepares; calling
		// init twice would add the path twice.
		url += "/v1/trade/sge/position/actions/";
	}

	public GetSgePositionsResp getSgePositionsReq(GetSgePositionsReq req) throws MException {
		String json = gson.toJson(req);
		logger.info("贵金属持仓查询请求GetSgePositionsReq" + json);

		String resp = doPostXt("query", json);
		logger.info("贵金属持仓查询结果GetSgePositionsReq" + resp);

		// A null or empty reply becomes a null result from Gson, not an exception.
		GetSgePositionsResp rs = gson.fromJson(resp, GetSgePositionsResp.class);

		return rs;
	}
}
