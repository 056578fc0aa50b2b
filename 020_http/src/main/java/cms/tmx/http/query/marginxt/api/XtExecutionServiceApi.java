/*
 * Queries executed deals for a credit account. init sets url to the executions path under
 * margin.url. getDeals serialises the request with the inherited gson, posts it with the query
 * action, logs both sides and parses the body into a response.
 */
package cms.tmx.http.query.marginxt.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.query.marginxt.XtGetExecutionsReq;
import cms.tmx.http.query.marginxt.XtGetExecutionsResp;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 迅投成交查询服务-资金账号
 */
@Creatable
public class XtExecutionServiceApi extends HttpService {
	@Override
    @PostConstruct
    protected void init() {
		super.init();
        url = cs.getValue("margin.url", "") + "/trade/credit/executions/actions/";
	}
	
	/**
	 * 迅投成交查询
	 * @param request
	 * @return XtGetExecutionsResp
	 * @throws MException
	 */
	public XtGetExecutionsResp getDeals(XtGetExecutionsReq request) throws MException {
		String json = gson.toJson(request);
  		logger.info("讯投成交查询请求getDeals" + json);
  		String respBody = doPostXt("query", json);
  		logger.info("讯投成交查询结果getDeals" + respBody);
  		// Gson yields null when the body is null or empty, so callers must allow for a null
  		// response.
  		return gson.fromJson(respBody, XtGetExecutionsResp.class);
	}

}
