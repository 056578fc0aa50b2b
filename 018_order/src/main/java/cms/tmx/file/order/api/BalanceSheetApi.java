/*
 * Fetches a CCS balance sheet for an investor over HTTP, sending Gson-encoded JSON to the
 * statement service and returning the decoded result or null. It first resolves the investor's
 * cash account through the fund-account manager and stops early, with a message on the event, when
 * none is found. The service status is copied onto the caller's event, and MException failures are
 * caught there too.
 */
package cms.tmx.file.order.api;

import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.query.GetBalanceSheetReq;
import cms.tmx.http.query.GetBalanceSheetResp;
import cms.tmx.http.query.Sofp;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class BalanceSheetApi extends HttpService {
	@Inject
	private MConfService cs;

	private Gson gson = new Gson();

	@Inject
	private HttpBaseApi httpBase;

	@Inject
	private FundAccountMngServiceImpl fundMng;

	@Inject
	private MEventService es;
	
	
	private static final Logger logger = LogManager.getLogger(BalanceSheetApi.class);

	@PostConstruct
	@Override
	protected void init() {
		super.init();
		// The service path is appended only after the parent init has set the base url, so the
		// order of these two lines matters.
		url += "/proto/statement/StatementService";
	}

	public Sofp GetBalanceSheetReq(MEvent event) {
		Sofp sofp = null;
		try {
			String investorId = event.getStr("fund_acct");

			GetBalanceSheetReq req = new GetBalanceSheetReq();

			req.setOpUser(httpBase.getHttpOpUser());
			req.setMarketGrp("CCS");
			// An empty cash account id means no access: a message is posted to the MESSAGE_LOG
			// topic, the description is set on the event, and null is returned with the code left
			// as it was.
			String extAccntId = fundMng.getNewCashAccntId(investorId);
			if (StringUtils.isEmpty(extAccntId)) {
				MEvent event1 = new MEvent();
				event1.setDesc("客户号:" + investorId + " 无权限");
				es.postEvent(MxTopic.MESSAGE_LOG, event1);
				event.setDesc("客户号:" + investorId + " 无权限");
				return sofp;
			}
			req.setCashAccntId(extAccntId);

			String json = gson.toJson(req);

			logger.info("融资融券年利率查询请求：", json);

			String respBody = doPost("GetBalanceSheet", json);

			logger.info("融资融券年利率查询响应：", respBody);

			GetBalanceSheetResp resp = new GetBalanceSheetResp();
			// A null response body returns null with only the description set.
			if (respBody == null) {
				event.setDesc("没有数据");
				return sofp;
			}
			resp = gson.fromJson(respBody, GetBalanceSheetResp.class);

			checkStatus(resp.getStatus());

			// A status that passes the check but has no balance sheet still returns null, with the
			// status code and a no-data description.
			if (resp.getSofp() == null) {
				event.setCode(resp.getStatus().getStatus());
				event.setDesc("没有数据");
				return sofp;
			}

			sofp = resp.getSofp();
			event.setCode(resp.getStatus().getStatus());
			event.setDesc(resp.getStatus().getReason());
		} catch (MException e) {
			logger.error("640002融资融券资金查询失败：", e);
			event.setCode(e.getCode());
			event.setDesc(e.getDesc());
		}
		return sofp;
	}
}
