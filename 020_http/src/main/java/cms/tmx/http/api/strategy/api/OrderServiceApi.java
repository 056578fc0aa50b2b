/*
 * Client for order and execution queries. Each method serializes its request with gson, posts it
 * through doPost under an action name to the url built in init, parses the reply into the matching
 * response type, and passes that reply's status to checkStatus before returning it. init must run
 * before any call.
 */
package cms.tmx.http.api.strategy.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.strategy.dto.GetExecutionsReq;
import cms.tmx.http.api.strategy.dto.GetExecutionsResp;
import cms.tmx.http.api.strategy.dto.GetSingleOrdersReq;
import cms.tmx.http.api.strategy.dto.GetSingleOrdersResp;
import cms.tmx.http.query.GetOrdersReq;
import cms.tmx.http.query.GetOrdersResp;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 委托/成交查询接口
 */
@Creatable
@Singleton
public class OrderServiceApi extends HttpService {

	@PostConstruct
	@Override
	protected void init() {
		super.init();
		// Appending depends on super.init() having run first. Running init twice would add the
		// path twice.
		url += "/proto/order/OrderService";
	}

	/**
	 * 查询委托
	 */
	public GetSingleOrdersResp getOrders(GetSingleOrdersReq req) throws MException {
		GetSingleOrdersResp resp = gson.fromJson(doPost("GetSingleOrders", gson.toJson(req)), GetSingleOrdersResp.class);
		// A null parse result, such as from an empty reply body, still goes to checkStatus, as
		// null, and is not skipped.
		checkStatus(resp == null ? null : resp.getStatus());
		return resp;
	}

	/**
	 * 查询成交
	 */
	public GetExecutionsResp getDeals(GetExecutionsReq req) throws IOException, MException {
		GetExecutionsResp resp = gson.fromJson(doPost("GetExecutions", gson.toJson(req)), GetExecutionsResp.class);
		checkStatus(resp == null ? null : resp.getStatus());
		return resp;
	}

	/**
	 * 查询信用委托
	 */
	public GetOrdersResp getOrderList(GetOrdersReq req) throws MException {
		GetOrdersResp resp = gson.fromJson(doPost("GetOrders", gson.toJson(req)), GetOrdersResp.class);
		checkStatus(resp == null ? null : resp.getStatus());
		return resp;
	}
}
