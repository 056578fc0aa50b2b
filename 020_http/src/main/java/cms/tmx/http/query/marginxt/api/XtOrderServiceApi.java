/*
 * Queries credit-account orders. It uses the same orders path under margin.url as the cancel
 * service, but posts with the query action. The request is serialised with the inherited gson,
 * both request and reply are logged, and the body is parsed into a response.
 */
package cms.tmx.http.query.marginxt.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.query.marginxt.XtGetOrdersReq;
import cms.tmx.http.query.marginxt.XtGetOrdersResp;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 迅投委托查询服务-资金账号
 */
@Creatable
public class XtOrderServiceApi extends HttpService {
	@Override
    @PostConstruct
    protected void init() {
		super.init();
        url = cs.getValue("margin.url", "") + "/trade/credit/orders/actions/";
	}
	
	/**
	 * 迅投委托查询
	 * @param req
	 * @return XtGetOrdersResp
	 * @throws MException
	 */
	public XtGetOrdersResp getOrderList(XtGetOrdersReq req) throws MException {
		String json = gson.toJson(req);
		logger.info("讯投委托查询请求getOrderList" + json);
		String respBody = doPostXt("query", json);
		logger.info("讯投委托查询结果getOrderList" + respBody);
		// A null or empty body makes Gson return null rather than an empty response.
		return gson.fromJson(respBody, XtGetOrdersResp.class);
	}
	
}
