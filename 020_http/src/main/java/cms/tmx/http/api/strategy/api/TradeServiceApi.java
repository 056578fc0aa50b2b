/*
 * Client for order entry and cancels. Most calls go through the private post helper, which
 * serializes with gson, posts under an action name to the url built in init, parses an OpStatus
 * and passes it to checkStatus. newSgeOrderSingle instead builds a channel-specific path from
 * baseUrl and skips the service path appended to url.
 */
package cms.tmx.http.api.strategy.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.strategy.dto.NewOrderSingle;
import cms.tmx.http.api.strategy.dto.NewOrdersSingle;
import cms.tmx.http.api.strategy.dto.OrderCancelReplaceRequest;
import cms.tmx.http.api.strategy.dto.OrderCancelRequest;
import cms.tmx.http.api.trade.dto.DoListCancelReq;
import cms.tmx.http.api.trade.dto.DoNewOrderListReq;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 交易服务接口: orders, cancels and lists. Each call returns the reply status, whose data is the
 * id the server gives (order id, list id).
 */
@Creatable
@Singleton
public class TradeServiceApi extends HttpService {

	@PostConstruct
	@Override
	protected void init() {
		super.init();
		// Appended to the url left by super.init(). newSgeOrderSingle does not use this path.
		url += "/proto/trade/TradeService";
	}

	/**
	 * 单笔委托
	 */
	public OpStatus newOrderSingle(NewOrderSingle req) throws MException {
		return post("NewOrderSingle", req);
	}

	/**
	 * 委托 of the new order format
	 */
	public OpStatus newOrdersSingle(NewOrdersSingle req) throws MException {
		return post("NewOrdersSingle", req);
	}

	/**
	 * 单笔委托 to a channel of its own (e.g. "sge"): url/v1/trade/&lt;channel&gt;/orders/actions/new.
	 */
	public OpStatus newSgeOrderSingle(NewOrderSingle req, String channel) throws MException {
		// Built from baseUrl, not url, so the /proto/trade/TradeService suffix is left out. For
		// example, channel "sge" gives baseUrl/v1/trade/sge/orders/actions/new.
		String resp = doPostWithUrl("new", gson.toJson(req), baseUrl + "/v1/trade/" + channel + "/orders/actions/new");
		OpStatus status = gson.fromJson(resp, OpStatus.class);
		// This is the same check that post applies, run after parsing the channel reply.
		checkStatus(status);
		return status;
	}

	/**
	 * 撤单
	 */
	public OpStatus orderCancel(OrderCancelRequest req) throws MException {
		return post("OrderCancelRequest", req);
	}

	/**
	 * 改单
	 */
	public OpStatus orderCancelReplace(OrderCancelReplaceRequest req) throws MException {
		return post("OrderCancelReplaceRequest", req);
	}

	/**
	 * 批量委托
	 */
	public OpStatus newOrderList(DoNewOrderListReq req) throws MException {
		return post("DoNewOrderList", req);
	}

	/**
	 * 批量撤单
	 */
	public OpStatus orderListCancel(DoListCancelReq req) throws MException {
		return post("DoListCancel", req);
	}

	/**
	 * Every proto call shares this helper. The action string must match the server method name,
	 * for example OrderCancelRequest for orderCancel and DoListCancel for orderListCancel.
	 */
	private OpStatus post(String action, Object req) throws MException {
		OpStatus status = gson.fromJson(doPost(action, gson.toJson(req)), OpStatus.class);
		checkStatus(status);
		return status;
	}
}
