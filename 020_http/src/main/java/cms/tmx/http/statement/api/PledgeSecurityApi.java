/*
 * Fetches every pledgeable security for a market by paging through the collateral service until
 * the reported total is covered, collecting the pages into one list. init appends the collateral
 * service path to the inherited url, and doPost calls go under that path. An MException is logged,
 * and the rows gathered so far are returned.
 */
package cms.tmx.http.statement.api;

import cms.tmx.core.MException;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.Page;
import cms.tmx.http.query.GetPledgeSecuritysReq;
import cms.tmx.http.query.margin.GetPledgeSecuritysQueryResp;
import cms.tmx.http.query.margin.PledgeSecurityQuery;

import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class PledgeSecurityApi extends HttpService {

	/**
	 * Hides the inherited gson with a local instance.
	 */
	private Gson gson = new Gson();

	@Inject
	private HttpBaseApi httpBase;

	/**
	 * Hides the inherited logger, so these log lines carry this class's name.
	 */
	private static final Logger logger = LogManager.getLogger(PledgeSecurityApi.class);

	@PostConstruct
	@Override
	protected void init() {
		super.init();
		url += "/proto/collateral/CollateralService";
	}

	public List<PledgeSecurityQuery> getPledgeList(String market) {
		List<PledgeSecurityQuery> list = new LinkedList<PledgeSecurityQuery>();
		try {
			GetPledgeSecuritysReq req = new GetPledgeSecuritysReq();
			Page httpDefPage = httpBase.getHttpDefPage();
			req.setOpUser(httpBase.getHttpOpUser());
			req.setMarket(market);
			boolean flag = false;
			do {
				req.setPage(httpDefPage);
				String json = gson.toJson(req);
				String resp = doPost("GetPledgeSecurity", json);
				GetPledgeSecuritysQueryResp rsp = new GetPledgeSecuritysQueryResp();
				// A null reply, or a null security list at the next check, ends paging early with
				// the rows collected so far.
				if (resp == null) {
					return list;
				}
				rsp = gson.fromJson(resp, GetPledgeSecuritysQueryResp.class);
				checkStatus(rsp.getStatus());
				if (rsp.getPledgeSecurity() == null)
					return list;
				list.addAll(rsp.getPledgeSecurity());
				// Paging continues while totalRow > startRow + pageSize - 1. With totalRow 25 and
				// pageSize 10: startRow 1 gives 10, then 11 gives 20, and 21 gives 30, which ends
				// the loop. The start row is advanced on the Page object from getHttpDefPage
				// itself.
				flag = rsp.getPage().getTotalRow() > (rsp.getPage().getStartRow() + rsp.getPage().getPageSize() - 1);
				if (flag) {
					httpDefPage.setStartRow(httpDefPage.getPageSize() + httpDefPage.getStartRow());
				}
			} while (flag == true);
		} catch (MException e) {
			logger.error("担保证券查询失败：", e);
		}
		return list;
	}

}
