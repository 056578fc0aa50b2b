/*
 * Queries current and historical positions on the newer path. Both calls send the same
 * GetPositionsReq type and differ only in the action appended to url, query or queryHis. Replies
 * are parsed into GetExtPositionsResp and returned without a status check, so the caller must read
 * the status.
 */
package cms.tmx.http.api.strategy.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.strategy.dto.GetExtPositionsResp;
import cms.tmx.http.api.strategy.dto.GetPositionsReq;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 新框架持仓查询接口
 */
@Creatable
@Singleton
public class PositionNewServiceApi extends HttpService {

	@PostConstruct
	@Override
	protected void init() {
		super.init();
		// The trailing slash lets the methods append the action directly, giving a url ending in
		// positions/actions/query.
		url += "/v1/trade/positions/actions/";
	}

	/**
	 * 查询当日持仓
	 */
	public GetExtPositionsResp getPositions(GetPositionsReq req) throws IOException, MException {
		return gson.fromJson(doPostWithUrl("query", gson.toJson(req), url + "query"), GetExtPositionsResp.class);
	}

	/**
	 * 查询历史持仓 (startDate..endDate)
	 */
	public GetExtPositionsResp getHisPositions(GetPositionsReq req) throws MException {
		return gson.fromJson(doPostWithUrl("queryHis", gson.toJson(req), url + "queryHis"), GetExtPositionsResp.class);
	}
}
