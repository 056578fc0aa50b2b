/*
 * Sends single new-order and cancel-order requests for overseas futures to two actions under the
 * trades path. Each method serializes its request and posts it to url plus an action suffix, with
 * a label for the call. It then parses the reply into an OpStatus, passes it to checkStatus and
 * returns it.
 */
package cms.tmx.http.api.strategy.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.strategy.dto.NewOrderCancelRequest;
import cms.tmx.http.api.strategy.dto.NewOrdersSingle;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class AbroadFutServiceApi extends HttpService{
	@PostConstruct
	@Override
	protected void init() {
		super.init();
		url += "/v1/trades/actions";
		
	}


	/**
	 * NewOrdersSingle
	 * @return
	 * @throws MException
	 */
	public OpStatus newOrdersSingle(NewOrdersSingle newReq) throws MException {
		String json = gson.toJson(newReq);
		String respBody = doPostWithUrl("AbroadFut  newOrdersSingle", json,url+"/newOrder");
		// A null body is handed back to the caller as status 10 without going through checkStatus,
		// so callers must inspect the returned status themselves.
		if (respBody == null) {
			OpStatus status = new OpStatus();
			status.setStatus(10);
			return status;
		}
		OpStatus status = gson.fromJson(respBody, OpStatus.class);
		checkStatus(status);
		return status;
	}

	/**
	 * newCancelOrder
	 * @return
	 * @throws MException
	 */
	public OpStatus newCancelOrder(NewOrderCancelRequest newReq) throws MException {
		String json = gson.toJson(newReq);
		// Posts to the cancelOrder action. The null-body handling below matches newOrdersSingle.
		String respBody = doPostWithUrl("AbroadFut  newCancelOrder", json,url+"/cancelOrder");
		if (respBody == null) {
			OpStatus status = new OpStatus();
			status.setStatus(10);
			return status;
		}
		OpStatus status = gson.fromJson(respBody, OpStatus.class);

		checkStatus(status);
		return status;
	}
}
