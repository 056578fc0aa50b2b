/*
 * Runs a precious-metal storage query: the request becomes JSON through Gson, is logged, and goes
 * to the inherited doPostXt under the action "query". The reply is logged and converted into a
 * GetSgeStorageResp for the caller.
 */
package cms.tmx.http.query.sge.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.query.sge.GetSgeStorageReq;
import cms.tmx.http.query.sge.GetSgeStorageResp;

import com.google.gson.Gson;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class SgeStorageServiceApi extends HttpService {

	private Gson gson = new Gson();
	private static final Logger logger = LogManager.getLogger(SgeStorageServiceApi.class);

	@Override
	@PostConstruct
	protected void init() {
		super.init();
		// Order matters: super.init() sets up url first, and this path is then appended; a
		// repeated init call would append it a second time.
		url += "/v1/trade/sge/storage/actions/";
	}

	public GetSgeStorageResp getSgeStorageReq(GetSgeStorageReq req) throws MException {
		String json = gson.toJson(req);
		logger.info("贵金属库存查询请求GetSgeStorageReq" + json);

		String resp = doPostXt("query", json);
		logger.info("贵金属库存查询结果GetSgeStorageReq" + resp);

		// If the reply is null or empty, Gson yields null here instead of throwing.
		GetSgeStorageResp rs = gson.fromJson(resp, GetSgeStorageResp.class);

		return rs;
	}
}
