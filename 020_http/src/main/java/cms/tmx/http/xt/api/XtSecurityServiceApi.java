/*
 * Sends margin securities trade requests, single orders and baskets, as JSON under the securities
 * path. init and the single-order flow match the pledge API. The basket call logs nothing and
 * returns the whole parsed reply rather than an id.
 */
package cms.tmx.http.xt.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.xt.XtNewOrderBatch;
import cms.tmx.http.xt.XtNewOrderBatchResp;
import cms.tmx.http.xt.XtNewOrderSingle;
import cms.tmx.http.xt.XtResponse;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class XtSecurityServiceApi extends HttpService {
	@Override
	@PostConstruct
	protected void init() {
		super.init();
		// super.init() runs first, and then this path becomes the url for every call on this
		// singleton.
		url = String.valueOf(cs.getValue("margin.url", "")) + "/trade/credit/securities/actions/";
	}

	public String newOrderSingle(XtNewOrderSingle newReq) throws MException
	{
		String req = gson.toJson(newReq);
		logger.info("迅投下单请求/trade/credit/securities/actions/trade 请求体:{}", req);
		String json = doPostXt("trade", req);
		logger.info("迅投下单请求/trade/credit/securities/actions/trade 响应体: {}", json);
		return gson.fromJson(json, XtResponse.class).getId();	
	}
	
	public XtNewOrderBatchResp newBatEntrust(XtNewOrderBatch newReq) throws MException
	{
		String req = gson.toJson(newReq);
		String json = doPostXt("baskettrades", req);
		// XtNewOrderBatchResp has a no-arg constructor, so Gson leaves basketID as "" when the
		// reply lacks it. A null or empty reply returns null.
		return gson.fromJson(json, XtNewOrderBatchResp.class);		
	}
}
