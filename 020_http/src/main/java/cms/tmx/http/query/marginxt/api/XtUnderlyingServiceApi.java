/*
 * Fetches the list of underlying securities from the margin service. init points url at the
 * underlyings action path under the configured margin.url. getXtUnderlyingList posts the request
 * as JSON under the query action and parses the reply; unlike the balance query, only the request
 * is logged.
 */
package cms.tmx.http.query.marginxt.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.query.marginxt.XtGetUnderlyingSecuritysReq;
import cms.tmx.http.query.marginxt.XtGetUnderlyingSecuritysResp;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class XtUnderlyingServiceApi extends HttpService {

	@PostConstruct
	protected void init() {
		super.init();
		url = new StringBuilder(String.valueOf(cs.getValue("margin.url", ""))).append("/trade/credit/underlyings/actions/").toString();
	}

	public XtGetUnderlyingSecuritysResp getXtUnderlyingList(XtGetUnderlyingSecuritysReq req) throws MException {
		String json = gson.toJson(req);
		logger.info(new StringBuilder("讯投标的券查询请求getXtUnderlyingList").append(json).toString());
		json = doPostXt("query", json);
		return gson.fromJson(json, XtGetUnderlyingSecuritysResp.class);
	}

}
