/*
 * Sends pledge trade and transfer requests as JSON over HTTP and returns the id from each reply.
 * init builds the base url from the margin.url setting after the parent setup has run. Each method
 * serializes the XtNewOrderSingle with Gson, logs the request and reply bodies, posts with an
 * action name, and reads the id from the reply parsed as an XtResponse.
 */
package cms.tmx.http.xt.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.xt.XtNewOrderSingle;
import cms.tmx.http.xt.XtResponse;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class XtPledgeServiceApi extends HttpService{

	@Override
	@PostConstruct
	protected void init() {
		super.init();
		// With no margin.url configured, the url is only the relative path.
		url = String.valueOf(cs.getValue("margin.url", "")) + "/trade/credit/pledge/actions/";
	}
	
	public String newOrderSingle(XtNewOrderSingle newReq) throws MException
	{
		String req = gson.toJson(newReq);
		logger.info("迅投担保品下单请求/trade/credit/pledge/actions/trade 请求体: {}", req);
		String json = doPostXt("trade", req);
		logger.info("迅投担保品下单请求/trade/credit/pledge/actions/trade 响应体: {}", json);
		// A null or empty reply makes fromJson return null, and getId then throws a
		// NullPointerException.
		return gson.fromJson(json, XtResponse.class).getId();	
	}
	
	public String newTrans(XtNewOrderSingle newReq) throws MException
	{
		String req = gson.toJson(newReq);
		logger.info("迅投担保品划转请求/trade/credit/pledge/actions/transfer 请求体: {}", req);
		String json = doPostXt("transfer", req);
		logger.info("迅投担保品划转请求/trade/credit/pledge/actions/transfer 响应体: {}", json);
		return gson.fromJson(json, XtResponse.class).getId();	
	}
}
