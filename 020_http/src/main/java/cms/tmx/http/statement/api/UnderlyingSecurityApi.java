/*
 * Fetches pledged securities page by page from an HTTP collateral service. init appends the
 * service path to the inherited url after injection; getUnderlyingSecurityList posts each page
 * request as JSON, parses the reply with Gson, and keeps advancing the start row until the reply
 * shows no more rows.
 */
package cms.tmx.http.statement.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.Page;
import cms.tmx.http.query.GetUnderlyingSecuritysReq;
import cms.tmx.http.query.margin.GetUnderlyingSecuritysResp;
import cms.tmx.http.query.margin.UnderlyingSecurityQuery;

import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 查询质押券
 */
@Creatable
@Singleton
public class UnderlyingSecurityApi extends HttpService {

	@Inject private HttpBaseApi httpBase;
	private Gson gson = new Gson();

	@PostConstruct
	@Override
	protected void init() {
		super.init();
		this.url += "/proto/collateral/CollateralService";
	}

	/**
	 * 查询质押券
	 * @param market 市场
	 */
	public List<UnderlyingSecurityQuery> getUnderlyingSecurityList(String market) throws MException {
		boolean hasNext = false;
		List<UnderlyingSecurityQuery> list = new LinkedList<>();

		GetUnderlyingSecuritysReq req = new GetUnderlyingSecuritysReq();
		Page httpDefPage = httpBase.getHttpDefPage();
	
		req.setOpUser(httpBase.getHttpOpUser());

		// market must not be null; an empty string leaves the market unset on the request.
		if (!market.isEmpty())
			req.setMarket(market);

		do {
			req.setPage(httpDefPage);
			String json = gson.toJson(req);
			String respBody = this.doPost("GetUnderlyingSecurity", json);
			GetUnderlyingSecuritysResp resp = new GetUnderlyingSecuritysResp();
			// A null body ends paging and returns the items gathered so far.
			if (respBody == null) {
				break;
			} else {
				resp = gson.fromJson(respBody, GetUnderlyingSecuritysResp.class);
			}
			checkStatus(resp.getStatus());

			if (resp.getUnderlyingSecurity() == null) {
				break;
			}
			list.addAll(resp.getUnderlyingSecurity());

			// With startRow 1, pageSize 50 and totalRow 120: 120 > 50, so start moves to 51; 120 >
			// 100 moves it to 101; 120 > 150 is false and paging stops.
			hasNext = (resp.getPage().getTotalRow() > ((resp.getPage().getStartRow() + resp.getPage().getPageSize()) - 1));
			if (hasNext) 
				httpDefPage.setStartRow(httpDefPage.getPageSize() + httpDefPage.getStartRow());
		} while (hasNext);
		
		if (!list.isEmpty()) {
			list.forEach(v -> {
				v.setExtraFields();
			});
		}
		return list;
	}	



}
