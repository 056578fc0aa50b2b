/*
 * Asks the margin trading service for the login status of a list of investor ids. init builds url
 * from the margin.url setting plus the account-status path, and getAccLoginStatus wraps the ids in
 * a request, posts its JSON with the query action and parses the reply.
 */
package cms.tmx.http.query.marginxt.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.query.marginxt.XtAccLoginReq;
import cms.tmx.http.query.marginxt.XtAccLoginResp;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 迅投账户登录状态查询-资金账号
 */
@Creatable
@Singleton
public class XtAccLoginServiceApi extends HttpService {
	@Override
    @PostConstruct
    protected void init() {
		super.init();
        // If margin.url is not configured, the base falls back to an empty string and only the
        // relative path remains.
        url = cs.getValue("margin.url", "") + "/trade/credit/accountstatus/actions/";
	}
	
	/**
	 * 账户登录状态查询
	 * @param investorIds
	 * @return
	 * @throws MException
	 */
	public XtAccLoginResp getAccLoginStatus(List<String> investorIds) throws MException {
  		XtAccLoginReq req = new XtAccLoginReq();
  		req.setInvestorIds(investorIds);
  		String json = gson.toJson(req);
  		logger.info("讯投普通资金账号查询登录状态Req" + json);
  		String respBody = doPostXt("query", json);
  		logger.info("讯投普通资金账号查询登录状态Resp" + respBody);
  		// Gson returns null for a null or empty body, so callers can receive null here.
  		return gson.fromJson(respBody, XtAccLoginResp.class);
	}

}
