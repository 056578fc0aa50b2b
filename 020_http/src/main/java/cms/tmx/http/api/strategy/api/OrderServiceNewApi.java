/*
 * Client for order and execution queries and precious-metal cancels on REST-style paths. Each call
 * builds a full url from the base left by init, posts gson JSON through doPostWithUrl with an
 * action name, and parses the reply. Only the cancel passes its reply to checkStatus. The two
 * queries return the parsed reply unchecked, so callers must inspect it.
 */
package cms.tmx.http.api.strategy.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.strategy.dto.GetOrdersReq;
import cms.tmx.http.api.strategy.dto.GetOrdersResp;
import cms.tmx.http.api.strategy.dto.OrderCancelRequest;
import cms.tmx.http.data.GetExecutionsReq;
import cms.tmx.http.data.GetExecutionsResp;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 新框架委托/成交查询接口: POST to url/v1/trade/&lt;resource&gt;/actions/&lt;action&gt;.
 */
@Creatable
@Singleton
public class OrderServiceNewApi extends HttpService {

	@PostConstruct
	@Override
	protected void init() {
		super.init();
		// The trailing slash matters, because the methods append paths such as
		// orders/actions/query directly to it.
		url += "/v1/trade/";
	}

	/**
	 * 查询委托
	 */
	public GetOrdersResp getOrders(GetOrdersReq req) throws MException {
		String resp = doPostWithUrl("query", gson.toJson(req), url + "orders/actions/query");
		return gson.fromJson(resp, GetOrdersResp.class);
	}

	/**
	 * 查询成交
	 */
	public GetExecutionsResp getNewDeals(GetExecutionsReq req) throws MException {
		String resp = doPostWithUrl("query", gson.toJson(req), url + "executions/actions/query");
		return gson.fromJson(resp, GetExecutionsResp.class);
	}

	/**
	 * 贵金属撤单
	 */
	public OpStatus sgeOrderCancel(OrderCancelRequest req) throws MException {
		// Unlike the queries, this reply is passed to checkStatus before it is returned.
		OpStatus status = gson.fromJson(doPostWithUrl("cancel", gson.toJson(req), url + "sge/orders/actions/cancel"), OpStatus.class);
		checkStatus(status);
		return status;
	}
}
