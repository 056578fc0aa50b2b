/*
 * Collects all CCS credit contract records for an investor by posting paged JSON requests to the
 * statement service until the reported total row count is covered. It resolves the investor's cash
 * account first and returns an empty list, with a message, when none exists. Each page's status is
 * copied onto the caller's event, and early exits or failures return whatever records were already
 * gathered.
 */
package cms.tmx.file.order.api;

import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.HttpService;
import cms.tmx.http.api.Page;
import cms.tmx.http.query.GetCreditContractReq;
import cms.tmx.http.query.GetCreditContractResp;
import cms.tmx.http.query.OrderRecord;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.utils.StringUtils;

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
public class ContractApi extends HttpService {
	@Inject
	private MConfService cs;

	private Gson gson = new Gson();

	@Inject
	private HttpBaseApi httpBase;

	@Inject
	private FundAccountMngServiceImpl fundMng;

	@Inject
	private MEventService es;
	private static final Logger logger = LogManager.getLogger(ContractApi.class);

	@PostConstruct
	@Override
	protected void init() {
		super.init();
		url += "/proto/statement/StatementService";
	}

	public List<OrderRecord> getContractList(MEvent event) {
		List<OrderRecord> list = new LinkedList<OrderRecord>();
		try {
			// The page size is capped at 150, and zero means 150: query_count 500 gives 150, 0
			// gives 150, and 40 gives 40.
			int pageSize = event.getInt("query_count") > 150 ? 150 : event.getInt("query_count");
			pageSize = pageSize == 0 ? 150 : pageSize;
			String investorId = event.getStr("fund_acct");

			GetCreditContractReq req = new GetCreditContractReq();
			// The page object from httpBase has its size and start row changed here and in the
			// loop, and the request is reset to it before each post.
			Page httpDefPage = httpBase.getHttpDefPage();
			httpDefPage.setPageSize(pageSize);
			req.setOpUser(httpBase.getHttpOpUser());
			req.setMarketGrp("CCS");
			String extAccntId = fundMng.getNewCashAccntId(investorId);
			if (StringUtils.isEmpty(extAccntId)) {
				MEvent event1 = new MEvent();
				event1.setDesc("客户号:" + investorId + " 无权限");
				es.postEvent(MxTopic.MESSAGE_LOG, event1);
				event.setDesc("客户号:" + investorId + " 无权限");
				return list;
			}
			req.setExtCashAccntId(extAccntId);

			boolean flag = false;
			do {
				req.setPage(httpDefPage);
				String json = gson.toJson(req);

				logger.info("融资融券文件单合约查询请求：", json);

				String respBody = doPost("GetCreditContract", json);

				logger.info("融资融券文件单合约查询响应：", respBody);

				GetCreditContractResp resp = new GetCreditContractResp();
				// A null body ends paging and returns the records gathered so far, setting only
				// the description.
				if (respBody == null) {
					event.setDesc("没有数据");
					return list;
				}
				resp = gson.fromJson(respBody, GetCreditContractResp.class);

				checkStatus(resp.getStatus());

				// A page without records also returns the list gathered so far, with the status
				// code and a no-data description.
				if (resp.getOrderRecords() == null) {
					event.setCode(resp.getStatus().getStatus());
					event.setDesc("没有数据");
					return list;
				}

				list.addAll(resp.getOrderRecords());
				event.setCode(resp.getStatus().getStatus());
				event.setDesc(resp.getStatus().getReason());
				// Paging continues while the total exceeds the last row of the returned page; e.g.
				// page size 150 starting at 1 with 320 total rows gives 320>150, then start row
				// 151, 320>300, then 301, and then 320>450 is false, so it stops.
				flag = resp.getPage().getTotalRow() > (resp.getPage().getStartRow() + resp.getPage().getPageSize() - 1);
				if (flag)
					httpDefPage.setStartRow(httpDefPage.getPageSize() + httpDefPage.getStartRow());
			} while (flag);
		} catch (MException e) {
			logger.error("640009合约查询失败：", e);
			event.setCode(e.getCode());
			event.setDesc(e.getDesc());
		}
		return list;
	}

}
