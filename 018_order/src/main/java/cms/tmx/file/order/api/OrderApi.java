/*
 * Collects single orders for a file request by paging through the backend query service and
 * returns them as a list. The account scope depends on portfolio_id: when it is empty, the fund
 * account's external id is used; otherwise a matching sub-account in the portfolio model supplies
 * the external and sub-account ids. An optional securities account, looked up by holder and
 * market, narrows the query further. Permission failures return an empty list with a description
 * on the incoming event. Otherwise each page's status code and reason are copied to that event.
 */
package cms.tmx.file.order.api;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.file.order.utils.ConvertUtils;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.utils.StringUtils;

import com.google.protobuf.Any;
import com.google.protobuf.Message;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class OrderApi extends CallApi {
	@Inject
	private IBaseApi baseApi;
	@Inject
	private CcsAccountMap map;
	@Inject
	private PortfolioAccountModel portfolioModel;
	@Inject
	private MEventService es;
	@Inject
	private TradeServiceDefines.QueryServiceDefine queryService;
	
	private static final Logger logger = LogManager.getLogger(OrderApi.class);
	
	public List<POrderService.SingleOrder> queryOrders(MEvent e) {
		List<POrderService.SingleOrder> orderList = new LinkedList<>();
		try {
			MEvent event = new MEvent();
			e.getStr("file.manipulate.record.uuid");
			String investorId = e.getStr("fund_acct");
			String market = ConvertUtils.getMarket(e.getStr("market_code"));
			String investorSecId = e.getStr("holder_acc_no");
			// The page size is query_count capped at 150, and zero becomes 150; for example, 200
			// gives 150, 0 gives 150 and 40 stays 40.
			int pageSize = e.getInt("query_count") > 150 ? 150 : e.getInt("query_count");
			pageSize = pageSize == 0 ? 150 : pageSize;
			int withdrawFlag = e.getInt("withdraw_flag");
			String portfolioId = e.getStr("portfolio_id");
			
			POrderService.GetSingleOrdersReq.Builder builder = POrderService.GetSingleOrdersReq.newBuilder();
			builder.setOpUser(this.baseApi.getOpUser());
			builder.setMarketGrp("CCS");
			// withdraw_flag is passed on unchanged as the end order status filter.
			builder.setEndOrdStatus(withdrawFlag);
			PCcsExtra.CcsSingleOrdersReq.Builder extra = PCcsExtra.CcsSingleOrdersReq.newBuilder();
			if(StringUtils.isEmpty(portfolioId)) {
				CcsFundAccount fundAcc = this.map.getFundAcc(investorId);
				if (fundAcc == null) {
					MEvent event1 = new MEvent();
					event1.setDesc("客户号:" + investorId + " 无权限");
					es.postEvent(MxTopic.MESSAGE_LOG, event1);

					e.setDesc("客户号:" + investorId + " 无权限");
					return orderList;
				}
				extra.setExtAccntId(fundAcc.getExtAccntId());
			} else {
				CcsSubFundAccount subAccount = null;
				if(portfolioModel.getMap(portfolioId) != null) {
					Set<CcsFundAccount> keySet = portfolioModel.getMap(portfolioId).keySet();
					// Every key in the portfolio map is cast to CcsSubFundAccount, and the first
					// one whose investId and portfolioId both match is used.
					for (Iterator iterator = keySet.iterator(); iterator.hasNext();) {
						CcsFundAccount sub = (CcsFundAccount) iterator.next();
						CcsSubFundAccount subFund = (CcsSubFundAccount)sub;
						if(investorId.equals(subFund.getInvestId())
								&& portfolioId.equals(subFund.getPortfolioId())) {
							subAccount = subFund;
							break;
						}
					}
				}
				if(subAccount==null) {
					MEvent event1 = new MEvent();
					event1.setDesc("投组代码：" + portfolioId + "与账号：" + investorId + "无权限");
					es.postEvent(MxTopic.MESSAGE_LOG, event1);

					e.setDesc("投组代码：" + portfolioId + "与账号：" + investorId + "无权限");
					return orderList;
				}
				extra.setExtAccntId(subAccount.getExtAccntId());
				extra.setSubAccntId(subAccount.getSubAccntId());
			}
			
			
			SecAccount secAcc = this.map.getSecAcc(investorSecId, market);
			// An empty holder number with no matching account lets the query run without a
			// securities filter; a non-empty holder that is not found ends the method with an
			// empty list.
			if (secAcc != null) {
				builder.setExtSecAccntId(secAcc.getExtSecAccntId());
			} else if (secAcc == null && !StringUtils.isEmpty(investorSecId)) {
				MEvent event1 = new MEvent();
				event1.setDesc("股东号:" + investorSecId + " 无权限");
				es.postEvent(MxTopic.MESSAGE_LOG, event1);

				e.setDesc("股东号:" + investorSecId + " 无权限");
				return orderList;
			}
			
			Message message = extra.build();
			builder.setObject(Any.pack(message));
			
			PBase.Page.Builder pageBuilder = this.baseApi.getDefPage().toBuilder();
			pageBuilder.setPageSize(pageSize);
			boolean flag = false;
			do {
				builder.setPage(pageBuilder.build());
				event.setObj(builder.build());
				// The same event object is reused for every page: the request is set on it, and
				// the response is then read back from it.
				action(queryService, "265", event);
				POrderService.GetSingleOrdersResp resp = event
						.getObj(POrderService.GetSingleOrdersResp.class);
				checkStatus(resp.getStatus());
				if (resp.getOrderList().isEmpty()) {
					e.setCode(resp.getStatus().getStatus());
					e.setDesc(resp.getStatus().getReason());
					return orderList;
				}
				orderList.addAll(resp.getOrderList());
				// Paging continues while the total row count is greater than the last row of this
				// page. For example, starting at row 1 with 150 rows per page and 320 rows in
				// total, the start moves to 151 and then 301, and the loop stops after the third
				// page.
				flag = resp.getPage().getTotalRow() > pageBuilder.getStartRow() + resp.getPage().getPageSize() - 1;
				if (flag) {
					pageBuilder.setStartRow(pageBuilder.getStartRow() + resp.getPage().getPageSize());
				}
				e.setCode(resp.getStatus().getStatus());
				e.setDesc(resp.getStatus().getReason());
			} while (flag);
		} catch (MException e1) {
			// An MException, whether from action or checkStatus, stops paging; any orders already
			// collected are still returned, together with the exception's code and description.
			logger.error("630005委托查询失败：", e1);
			e.setCode(e1.getEvent().getCode());
			e.setDesc(e1.getDesc());
		}
		return orderList;
	}
}
