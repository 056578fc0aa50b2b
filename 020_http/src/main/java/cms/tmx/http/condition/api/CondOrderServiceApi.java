/*
 * Client for a conditional-order service over HTTP, exposing the same three calls as
 * ComplexServiceApi: submit, query and cancel. Each call stamps the request with the operator from
 * HttpBaseApi, posts its JSON through doPost under a fixed method name, logs the raw reply and
 * hands the decoded status to checkStatus. Unlike ComplexServiceApi, init keeps the base address
 * from super.init and only appends a service path.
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

import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class CondOrderServiceApi extends HttpService {
	
	@Inject
	private HttpBaseApi baseApi;
	
	private static final Logger logger = LogManager.getLogger(CondOrderServiceApi.class);

	@Override
	@PostConstruct
	protected void init() {
		// url is appended to, so super.init must run first to set the base address that this path
		// extends.
		super.init();
		this.url += "/proto/complex/CondOrderService";
	}
	
	/**
	 * 条件单委托新增
	 */
	public String newOrderConditional(NewOrderConditional newOrder) throws MException {
		newOrder.setOpUser(baseApi.getHttpOpUser());
		String param = gson.toJson(newOrder);
		String resp = doPost("DoNewOrderConditional", param);
		logger.info("新框架条件单委托:" + resp);
		
		// Decoded as a bare OpStatus; its data string is the value returned, read only after
		// checkStatus.
		OpStatus status = gson.fromJson(resp, OpStatus.class);
		checkStatus(status);
		
		return status.getData();
	}
	
	/**
	 * 查询条件单
	 */
	public List<CondOrderWithAccnt> getCondtionalOrder(GetCondtionalOrderRequest request) throws MException {
		request.setOpUser(baseApi.getHttpOpUser());
		String param = gson.toJson(request);
		String resp = doPost("GetConditionalOrders", param);
		logger.info("查询新框架条件单:" + resp);
		
		// Here the status sits inside the response's opStatus field, and the account-tagged orders
		// are taken from accntOrder.
		GetConditionalOrderResponse response = gson.fromJson(resp, GetConditionalOrderResponse.class);
		checkStatus(response == null ? null : response.getOpStatus());
		
		return response.getAccntOrder();
	}
	/**
	 * 撤销条件单
	 */
	public void cancelCondtion(ConditionalCancelRequest request) throws MException {
		request.setOpUser(baseApi.getHttpOpUser());
		String param = gson.toJson(request);
		String resp = doPost("DoConditionalOrderCancelRequest", param);
		logger.info("查询新框架条件单:" + resp);
		
		OpStatus status = gson.fromJson(resp, OpStatus.class);
		checkStatus(status);
	}
}
