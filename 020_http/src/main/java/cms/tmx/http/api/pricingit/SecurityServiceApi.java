/*
 * Wraps the security service's JSON-over-HTTP actions for stocks, funds, bonds, base securities
 * and futures. Each method writes the operator from httpBaseApi onto the request, serializes it
 * with the inherited gson and posts it to an action name. It then parses the body into a response
 * type. A null body becomes an OpStatus of 10 and goes through checkStatus, and the reply's own
 * status is checked before or after its list is copied out. Only getStocks pages through results;
 * the other list methods make a single request each.
 */
package cms.tmx.http.api.pricingit;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.Page;
import cms.tmx.http.data.FundInfo;
import cms.tmx.http.data.GetFundsReq;
import cms.tmx.http.data.GetFundsResp;
import cms.tmx.http.data.GetInstrumentsReq;
import cms.tmx.http.data.GetInstrumentsResp;
import cms.tmx.http.data.GetIssuesReq;
import cms.tmx.http.data.GetIssuesResp;
import cms.tmx.http.data.GetStocksReq;
import cms.tmx.http.data.SecItem;
import cms.tmx.http.data.dto.Fragment;
import cms.tmx.http.security.dto.FutureInfo;
import cms.tmx.http.security.dto.GetFuturesReq;
import cms.tmx.http.security.dto.GetFuturesResp;
import cms.tmx.http.security.dto.Security;
import cms.tmx.http.security.dto.StockInfo;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class SecurityServiceApi extends HttpService {

	@PostConstruct
	@Override
	protected void init() {
		super.init();
		// Appends the service path to the base URL that HttpService.init sets, so the super call
		// has to come first.
		url += "/proto/security/SecurityService";
	}

	/**
	 * Pages through GetStocks 100 rows at a time and gathers every page's stock list into one
	 * result.
	 */
	public List<StockInfo> getStocks(GetStocksReq newReq) throws MException {
		// The operator is written onto the caller's request object, so the argument is changed as
		// a side effect.
		newReq.setOpUser(httpBaseApi.getHttpOpUser());

		Page page = new Page();
		page.setStartRow(1);
		page.setPageSize(100);
		List<StockInfo> list = new LinkedList<>();
		GetFundsResp resp = null;
		do {
			// The same Page object is reused, and each pass serializes the request again with the
			// start row that the previous reply returned.
			newReq.setPage(page);
			String json = gson.toJson(newReq);
			String respBody = doPost("GetStocks", json);
			if (respBody == null) {
				OpStatus status = new OpStatus();
				status.setStatus(10);
				checkStatus(status);
			}

			// Stock replies are parsed into GetFundsResp, which carries a stock list next to its
			// fund list.
			resp = gson.fromJson(respBody, GetFundsResp.class);
			// The next start row is taken from the server's page reply and is not computed here.
			// The loop ends once a reply marks its page as the last one.
			page.setStartRow(resp.getPage().getStartRow());
			list.addAll(resp.getStock());
		} while (resp != null && !resp.getPage().isLast());
		// Only the status of the last page is checked, and only after every page has been merged
		// into the list.
		checkStatus(resp.getStatus());
		return list;
	}

	public GetIssuesResp getIssues(GetIssuesReq request) throws MException {
		String body = gson.toJson(request);
		String respBody = doPost("GetIssues", body);
		logger.info("查询新三板询价申报业务静态行情:" + respBody);
		GetIssuesResp resp = gson.fromJson(respBody, GetIssuesResp.class);
		checkStatus(resp.getStatus());
		return resp;
	}

	/**
	 * 基金查询
	 * 
	 * @param newReq
	 * @return
	 * @throws MException
	 */
	public List<FundInfo> getFundsReq(GetFundsReq newReq) throws MException {
		newReq.setOpUser(httpBaseApi.getHttpOpUser());
		List<FundInfo> list = new LinkedList<>();
		GetFundsResp resp = null;
			// Makes one request: whatever paging the caller put on newReq is sent as it is, and no
			// further pages are fetched.
			String json = gson.toJson(newReq);
			String respBody = doPost("GetFunds", json);
			if (respBody == null) {
				OpStatus status = new OpStatus();
				status.setStatus(10);
				checkStatus(status);
			}

			resp = gson.fromJson(respBody, GetFundsResp.class);
			list.addAll(resp.getFund());
		checkStatus(resp.getStatus());
		return list;
	}

	/**
	 * 股票查询
	 * 
	 * @param newReq
	 * @return
	 * @throws MException
	 */
	public List<StockInfo> getStocksReq(GetStocksReq newReq) throws MException {
		newReq.setOpUser(httpBaseApi.getHttpOpUser());
		List<StockInfo> list = new LinkedList<>();
		GetFundsResp resp = null;
			String json = gson.toJson(newReq);
			String respBody = doPost("GetStocks", json);
			if (respBody == null) {
				OpStatus status = new OpStatus();
				status.setStatus(10);
				checkStatus(status);
			}

			// Parsed into GetFundsResp as in getStocks. A reply without a stock list yields an
			// empty result.
			resp = gson.fromJson(respBody, GetFundsResp.class);
			if (resp.getStock() != null) {
				list.addAll(resp.getStock());
			}
		checkStatus(resp.getStatus());
		return list;
	}

	/**
	 * 利率债/可转债（无权证）查询
	 * 
	 * @param newReq
	 * @return
	 * @throws MException
	 */
	public List<SecItem> getInstruments(GetInstrumentsReq newReq) throws MException {
		newReq.setOpUser(httpBaseApi.getHttpOpUser());
		List<SecItem> list = new LinkedList<>();

		String json = gson.toJson(newReq);
		String respBody = doPost("GetInstruments", json);
		if (respBody == null) {
			OpStatus status = new OpStatus();
			status.setStatus(10);
			checkStatus(status);
		}

		GetInstrumentsResp resp = gson.fromJson(respBody, GetInstrumentsResp.class);

		// Here the status is checked before the items are copied, and a missing item list gives an
		// empty list.
		checkStatus(resp.getStatus());
		if (resp.getItem() != null) {
			list.addAll(resp.getItem());
		}
		return list;
	}
	
	/**
	 * 基础品种查询
	 * @param newReq
	 * @return
	 * @throws MException
	 */
	public List<Security> getSecurityList(GetSecurityListReq newReq) throws MException {
		newReq.setOpUser(httpBaseApi.getHttpOpUser());
		List<Security> list = new LinkedList<>();

		String json = gson.toJson(newReq);
		String respBody = doPost("GetSecurityList", json);
		if (respBody == null) {
			OpStatus status = new OpStatus();
			status.setStatus(10);
			checkStatus(status);
		}

		GetSecurityListResp resp = gson.fromJson(respBody, GetSecurityListResp.class);

		// Follows the same pattern as getInstruments: the status is checked first, then the
		// security list is copied only when it is present.
		checkStatus(resp.getStatus());
		if (resp.getSecurity()!= null) {
			list.addAll(resp.getSecurity());
		}
		return list;
	}

	public List<FutureInfo> getFutures(GetFuturesReq req) throws MException {
		req.setOpUser(httpBaseApi.getHttpOpUser());
		// The market is forced to FUTURES, overwriting any value the caller set.
		req.setMarket("FUTURES");
		List<FutureInfo> list = new LinkedList<>();
		// Asks for one fragment of 150 rows starting at offset 1. Only that fragment is returned,
		// with no follow-up requests.
		Fragment fragment = new Fragment();
		fragment.setSize(150);
		fragment.setOffset(1);
		req.setFragment(fragment);
		String json = gson.toJson(req);
		String respBody = doPost("GetFutures", json);
		if (respBody == null) {
			OpStatus status = new OpStatus();
			status.setStatus(10);
			checkStatus(status);
		}
		GetFuturesResp resp = gson.fromJson(respBody, GetFuturesResp.class);
		checkStatus(resp.getStatus());
		if (resp.getFuture() != null) {
			list.addAll(resp.getFuture());
		}
		return list;
	}

}
