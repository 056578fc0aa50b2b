/*
 * Client for a conditional-order trade service over HTTP. Each public call stamps the request with
 * the operator from HttpBaseApi, turns it into JSON with the inherited gson, posts it under a
 * named method through doPost, logs the raw reply and passes the decoded status to checkStatus
 * before returning. init fixes the endpoint once, so every call on this singleton posts to it.
 */
package cms.tmx.http.condition.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.condition.dto.CondOrderWithAccnt;
import cms.tmx.http.condition.dto.ConditionalCancelRequest;
import cms.tmx.http.condition.dto.GetConditionalOrderResponse;
import cms.tmx.http.condition.dto.GetCondtionalOrderRequest;
import cms.tmx.http.condition.dto.NewOrderConditional;

import java.io.IOException;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class ComplexServiceApi extends HttpService {
	@Inject
	private HttpBaseApi baseApi;
	private static final Logger logger = LogManager.getLogger(ComplexServiceApi.class);

	@Override
	@PostConstruct
	protected void init() {
		// super.init runs first, and url is then replaced outright rather than appended to, so
		// whatever super.init left in url is discarded here.
		super.init();
		this.url = "http://203.0.113.10:18083";
		this.url += "/proto/complex/TradeService";
	}
	
	public String newOrderConditional(NewOrderConditional newOrder) throws IOException, MException {
		// The operator set here overrides any opUser the caller placed on the request.
		newOrder.setOpUser(baseApi.getHttpOpUser());
		String param = gson.toJson(newOrder);
		String resp = doPost("DoNewOrderConditional", param);
		logger.info("新框架条件单委托:" + resp);
		
		// The reply is decoded as a bare OpStatus, and the returned string is its data field, read
		// only after checkStatus has been given the status.
		OpStatus status = gson.fromJson(resp, OpStatus.class);
		checkStatus(status);
		
		return status.getData();
	}
	
	
	public List<CondOrderWithAccnt> getCondtionalOrder(GetCondtionalOrderRequest request) throws MException {
		request.setOpUser(baseApi.getHttpOpUser());
		String param = gson.toJson(request);
		String resp = doPost("GetConditionalOrders", param);
		logger.info("查询新框架条件单:" + resp);
		
		GetConditionalOrderResponse response = gson.fromJson(resp, GetConditionalOrderResponse.class);
		// A reply without a body or without opStatus hands null to checkStatus.
		checkStatus(response == null ? null : response.getOpStatus());
		
		return response.getAccntOrder();
	}
	
	
	public void cancelCondtion(ConditionalCancelRequest request) throws MException {
		request.setOpUser(baseApi.getHttpOpUser());
		String param = gson.toJson(request);
		String resp = doPost("DoConditionalOrderCancelRequest", param);
		logger.info("查询新框架条件单:" + resp);
		
		OpStatus status = gson.fromJson(resp, OpStatus.class);
		checkStatus(status);
	}
}
