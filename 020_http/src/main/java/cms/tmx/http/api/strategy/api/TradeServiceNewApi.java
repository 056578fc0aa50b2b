/*
 * Turns each trading request into a JSON POST through the shared post helper, parses the reply
 * body into an OpStatus and runs checkStatus on it before handing it back, so callers only see a
 * status that passed that check or an MException. The three public methods differ only in the
 * action name they pass.
 */
package cms.tmx.http.api.strategy.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.strategy.dto.NewOrderCancelRequest;
import cms.tmx.http.api.strategy.dto.NewOrdersSingle;
import cms.tmx.http.api.strategy.dto.OrderMassCancelRequest;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 新框架交易接口: POST to url/v1/trade/orders/actions/&lt;action&gt;.
 */
@Creatable
@Singleton
public class TradeServiceNewApi extends HttpService {

	@PostConstruct
	@Override
	protected void init() {
		super.init();
		// Appended after super.init() and ending in a slash, so post can add the bare action name,
		// e.g. "cancel" to reach .../actions/cancel.
		url += "/v1/trade/orders/actions/";
	}

	/**
	 * 委托
	 */
	public OpStatus newOrdersSingle(NewOrdersSingle req) throws MException {
		return post("new", req);
	}

	/**
	 * 撤单
	 */
	public OpStatus newCancelOrder(NewOrderCancelRequest req) throws MException {
		return post("cancel", req);
	}

	/**
	 * 全部撤单 (all orders of the instrument and trader)
	 */
	public OpStatus orderMassCancel(OrderMassCancelRequest req) throws MException {
		return post("massCancel", req);
	}

	private OpStatus post(String action, Object req) throws MException {
		OpStatus status = gson.fromJson(doPostWithUrl(action, gson.toJson(req), url + action), OpStatus.class);
		checkStatus(status);
		return status;
	}
}
