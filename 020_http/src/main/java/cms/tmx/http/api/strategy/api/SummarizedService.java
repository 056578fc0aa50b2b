/*
 * Queries order summaries on the newer REST path. It posts the gson request to url plus query and
 * parses the reply into GetOrderSummariesResp. No status check happens here, so callers read the
 * reply as it is.
 */
package cms.tmx.http.api.strategy.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.strategy.dto.GetOrderSummariesReq;
import cms.tmx.http.api.strategy.dto.GetOrderSummariesResp;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 新框架成交汇总查询接口
 */
@Creatable
@Singleton
public class SummarizedService extends HttpService {

	@PostConstruct
	@Override
	protected void init() {
		super.init();
		url += "/v1/trade/summaries/actions/";
	}

	/**
	 * Shares the name getNewDeals with OrderServiceNewApi, but this one returns order summaries.
	 */
	public GetOrderSummariesResp getNewDeals(GetOrderSummariesReq req) throws MException {
		return gson.fromJson(doPostWithUrl("query", gson.toJson(req), url + "query"), GetOrderSummariesResp.class);
	}
}
