/*
 * Cancels, or cancels and re-submits, credit orders over HTTP. Both methods follow the same path:
 * serialise the request with this class's own Gson, post it to the orders path with the cancel or
 * redo action, and turn the reply into an OpStatus. A null body is answered with status 10 without
 * parsing. Otherwise a reply code of "1" is mapped to status 1 before checkStatus sees the result.
 */
package cms.tmx.http.query.marginxt.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.strategy.dto.OrderCancelReplaceRequest;
import cms.tmx.http.api.strategy.dto.OrderCancelRequest;

import com.google.gson.Gson;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class XtOrderCancelServiceApi extends HttpService {
	/**
	 * Hides the gson inherited from HttpService, so requests and replies here go through this
	 * instance.
	 */
	private Gson gson = new Gson();
	@Override
    @PostConstruct
    protected void init() {
		super.init();
        url = cs.getValue("margin.url", "") + "/trade/credit/orders/actions/";
	}
	
	/**
	 * 迅投委托撤销
	 * @param req
	 * @return OpStatus
	 * @throws MException
	 */
	public OpStatus orderCancel(OrderCancelRequest req) throws MException {
		String json = gson.toJson(req);
  		logger.info("讯投撤单" + json);
  		String respBody = doPostXt("cancel", json);
  		logger.info("讯投撤单结果" + respBody);
  		// A null reply skips both parsing and checkStatus and returns a fresh OpStatus with only
  		// its status set, to 10.
  		if (respBody == null) {
  			OpStatus status = new OpStatus();
    		status.setStatus(10);
    		return status;
  		}
  		OpStatus status= gson.fromJson(respBody, OpStatus.class);
        // Only the code string "1" is translated into status 1; any other code leaves the parsed
        // status as it came.
        if("1".equals(status.getCode())) {
        	status.setStatus(1);
        }
        // Runs only for parsed replies, after the code mapping, so a reply with code "1" reaches
        // it already carrying status 1.
        checkStatus(status);
        return status;
	}
	
	/**
	 * 迅投撤单重下
	 * @param req
	 * @return OpStatus
	 * @throws MException
	 */
	public OpStatus orderCancelReplace(OrderCancelReplaceRequest req) throws MException {
		// Handled exactly like orderCancel, except that it posts an OrderCancelReplaceRequest with
		// the redo action.
		String json = gson.toJson(req);
  		logger.info("讯投撤单重下" + json);
  		String respBody = doPostXt("redo", json);
  		logger.info("讯投撤单重下结果" + respBody);
  		if (respBody == null) {
  			OpStatus status = new OpStatus();
    		status.setStatus(10);
    		return status;
  		}
  		OpStatus status= gson.fromJson(respBody, OpStatus.class);
        if("1".equals(status.getCode())) {
        	status.setStatus(1);
        }
        checkStatus(status);
        return status;
	}
}
