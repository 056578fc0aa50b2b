/*
 * Queries credit-account positions. init sets url to the positions path under margin.url.
 * getXtPositionList serialises the request with the inherited gson, posts it with the query
 * action, logs both sides and parses the reply.
 */
package cms.tmx.http.query.marginxt.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.query.marginxt.XtGetPositionsReq;
import cms.tmx.http.query.marginxt.XtGetPositionsResp;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 迅投持仓查询服务-资金账号
 */
@Creatable
public class XtPositionServiceApi extends HttpService {
	/**
	 * Hides the inherited logger, so this service's log lines are written under a logger named
	 * after this class.
	 */
	private static final Logger logger = LogManager.getLogger(XtPositionServiceApi.class);
	@Override
    @PostConstruct
    protected void init() {
		super.init();
        url = cs.getValue("margin.url", "") + "/trade/credit/positions/actions/";
	}
	
	/**
	 * 迅投持仓查询
	 * @param req
	 * @return XtGetPositionsResp
	 * @throws MException
	 */
	public XtGetPositionsResp getXtPositionList(XtGetPositionsReq req) throws MException {
		String json = gson.toJson(req);
		logger.info("讯投持仓查询请求getXtPositionList" + json);
		String respBody = doPostXt("query", json);
		logger.info("讯投持仓查询结果getXtPositionList" + respBody);
		// If the body is null or empty, Gson returns null, so callers may receive null.
		return gson.fromJson(respBody, XtGetPositionsResp.class);
	}
	
}
