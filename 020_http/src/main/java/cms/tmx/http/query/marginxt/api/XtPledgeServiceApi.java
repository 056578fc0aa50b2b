/*
 * Queries the securities that can stand as margin collateral. init sets url to the
 * pledge-securities path under margin.url, and getPledgeList posts the serialised request with the
 * query action and parses the reply.
 */
package cms.tmx.http.query.marginxt.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.query.marginxt.XtGetPledgeSecuritysReq;
import cms.tmx.http.query.marginxt.XtGetPledgeSecuritysResp;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 迅投可充抵保证金查询服务-资金账号
 */
@Creatable
public class XtPledgeServiceApi extends HttpService {
	@Override
    @PostConstruct
    protected void init() {
		super.init();
        url = cs.getValue("margin.url", "") + "/trade/credit/pledgeSecurities/actions/";
	}

	/**
	 * 迅投可充抵保证金查询
	 * @param req
	 * @return XtGetPledgeSecuritysResp
	 * @throws MException
	 */
	public XtGetPledgeSecuritysResp getPledgeList(XtGetPledgeSecuritysReq req) throws MException {
		String json = gson.toJson(req);
		logger.info("讯投担保品请求getPledgeList" + json);
		// Only the request is logged; the reply body goes straight to parsing with no log line.
		String respBody = doPostXt("query", json);
		// Gson returns null for a null or empty body.
		return gson.fromJson(respBody, XtGetPledgeSecuritysResp.class);
	}
	
}
