/*
 * Looks up fund accounts for an order event through the fund-account service, choosing between two
 * paths by whether the event carries a portfolio id. Without one, it asks for the CCS external
 * account derived from the investor id and returns at most one entry. With one, it first checks
 * the investor against the portfolio's entries in the injected portfolio model, then pages through
 * the sub-accounts under each enabled assignment and keeps the active ones for that investor. Both
 * paths write the service status code and reason back onto the caller's event and return a list
 * instead of throwing.
 */
package cms.tmx.file.order.api;

import cms.tmx.api.CallApi;
import cms.tmx.api.MngServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.IPortfolioApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PFundAccntService;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.factory.FundAccountFactory;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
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
public class AccountApi extends CallApi {
	
	@Inject
	private IBaseApi baseApi;
	
	@Inject
	private MngServiceDefines.FundAccntServiceDefine fundService;
	
	@Inject
	private FundAccountFactory fAcc;
	
	private final static Logger logger = LogManager.getLogger(AccountApi.class);
	
	@Inject
	private IPortfolioApi portfolioApi;
	
	@Inject
	private PortfolioAccountModel portfolioModel;
	
	@Inject
	private MngServiceDefines.FundAccntServiceDefine fundApi;
	
	@Inject
    private MObjFactory of;
	
	/**
	 * 查询资金子账户。
	 *  1、当portfolioId为空时根据资金账号查询对应的ccs资金账号
	 *  2、当portfolioId不为空时根据资金账号查询该投资组合下的子资金账号
	 *     如果没有在该投资组合下查询到该资金账号则返回空的list，并记日志
	 * @param e 查询事件
	 * @return 返回ccs的资金账号
	 */
	public List<FundAccount> queryAccounts(MEvent e) {
		
		// The empty list is always replaced by one of the two branch results, neither of which is
		// null.
		List<FundAccount> fundList = new LinkedList<FundAccount>();

		String portfolioId = e.getStr("portfolio_id");
		
		// An empty or missing portfolio_id selects the CCS external-account lookup; any other
		// value selects the portfolio sub-account path.
		if (StringUtils.isEmpty(portfolioId)) {
			fundList = queryExtFundAccnts(e);
		} else {
			fundList = querySubFundAccnts(e);
		}
		
		return fundList;
	}
	
	/**
	 * 查询ccs的资金账号。
	 * @param e 查询事件
	 * @return 返回ccs的资金账号
	 */
	private List<FundAccount> queryExtFundAccnts(MEvent e) {
		
		List<FundAccount> fundList = new LinkedList<FundAccount>();
		
		try {
			MEvent event = new MEvent();
			String investorId = e.getStr("fund_acct");
			PBase.Page defPage = baseApi.getDefPage();
			
			// 设置参数
			PFundAccntService.GetExtFundAccntsReq.Builder hBuilder = PFundAccntService.GetExtFundAccntsReq.newBuilder();
			hBuilder.setOpUser(baseApi.getOpUser());
			// The external id is the investor id plus a currency suffix, e.g. fund_acct "1001"
			// requests "1001_CNY".
			hBuilder.setExtAccntId(investorId + "_" + "CNY");
			hBuilder.setMarketGrp("CCS");
			hBuilder.setPage(defPage);
			event.setObj(hBuilder.build());
			// action sends the built request and leaves the response object on the same event,
			// which is read back on the next line.
			action(fundService, "239", event);
			
			PFundAccntService.GetExtFundAccntsResp resp = event.getObj(PFundAccntService.GetExtFundAccntsResp.class);
			checkStatus(resp.getStatus());

			// Only the first returned account is used; an empty result leaves the list empty while
			// still copying the status onto e.
			if (resp.getExtFundAccntList().size() > 0) {
				PAccount.ExtFundAccnt fund = resp.getExtFundAccntList().get(0);
				if (fund != null) {
					fundList.add(createFundAccount("CCS", fund));
				}
			}

			e.setCode(resp.getStatus().getStatus());
			e.setDesc(resp.getStatus().getReason());
		} catch (MException e1) {
			logger.error("630002查询资金账号失败：", e1);
			e.setCode(e1.getEvent().getCode());
			e.setDesc(e1.getDesc());
		}
		
		return fundList;
	}
	
	private FundAccount createFundAccount(String marketGroup, PAccount.ExtFundAccnt extFundAcc) {

		// The factory may return null for a market group, in which case null is returned without
		// applying the service data.
		FundAccount fundAcc = this.fAcc.createFundAccount(marketGroup);
		
		if (fundAcc != null) {
			fundAcc.update(extFundAcc);		
		}
		return fundAcc;
		
	}
	
	/**
	 * 查询子资金账号。
	 * @param e 查询事件，含投资者编码与投组代码
	 * @return 返回子资金账号
	 */
	private List<FundAccount> querySubFundAccnts(MEvent e) {
		List<FundAccount> fundList = new LinkedList<FundAccount>();
		
		try {
			String investorId = e.getStr("fund_acct");
			String portfolioId = e.getStr("portfolio_id");
			
			/**
			 * 判断该fundAccount-portfolio是否有权限
			 */
			CcsSubFundAccount subAccount = null;
			// The model's keys are cast to CcsSubFundAccount, and the first one matching both
			// investor id and portfolio id grants access.
			if (portfolioModel.getMap(portfolioId) != null) {
				Set<CcsFundAccount> keySet = portfolioModel.getMap(portfolioId).keySet();
				for (CcsFundAccount sub : keySet) {
					CcsSubFundAccount subFund = (CcsSubFundAccount) sub;
					if (investorId.equals(subFund.getInvestId())  &&
						portfolioId.equals(subFund.getPortfolioId())) {
						subAccount = subFund;
						break;
					}
				}
			}
			// With no matching entry, a message is posted to the MESSAGE_LOG topic and e's
			// description is set, but e's code is left as it was, and an empty list is returned.
			if (subAccount == null) {
				MEvent event2 = new MEvent();
				event2.setDesc("投组代码：" + portfolioId + "与账号：" + investorId + "无权限");
				es.postEvent(MxTopic.MESSAGE_LOG, event2);
				e.setDesc("投组代码：" + portfolioId + "与账号：" + investorId + "无权限");
				return fundList;
			}
			
			/**
			 * 获取投组下分配的账户
			 */
			List<PPortfolio.PortAccntAssignDetails> assignDetails =
				portfolioApi.getAccntsByPortfolioIds(portfolioId);
			// Each assignment is queried separately, and assignments whose status equals the
			// disabled assignment status are skipped.
			for (PPortfolio.PortAccntAssignDetails assignDetail : assignDetails) {
				if (assignDetail.getAssignStatus() == Integer.valueOf(PortfolioAccountModel.PortfolioStatus.ASSIGNSTATUS_DISABLED.status)) {
					continue;
				}
				PAccount.SubFundAccnt.Builder newBuilder = PAccount.SubFundAccnt.newBuilder();
				newBuilder.setPortfolioId(portfolioId);
				newBuilder.setParentExtAccntId(assignDetail.getParentId());
				newBuilder.setParentSubAccntId(assignDetail.getAccountId());

				List<PAccount.SubFundAccnt> subFundAccntListResult = new ArrayList<PAccount.SubFundAccnt>();
				
				MEvent event = new MEvent();
				PFundAccntService.GetSubFundAccntsReq.Builder hBuilder = PFundAccntService.GetSubFundAccntsReq.newBuilder();
				hBuilder.setOpUser(baseApi.getOpUser());
				hBuilder.setMarketGrp("CCS");
				hBuilder.setSubFundAccnt(newBuilder.build());
				// A fresh builder from the default page is made per assignment, so paging always
				// restarts at the default start row.
				PBase.Page.Builder pageBuilder = baseApi.getDefPage().toBuilder();
				boolean flag = false;
				int i = 0;

				do {
					hBuilder.setPage(pageBuilder.build());
					event.setObj(hBuilder.build());
					action(fundApi, "249", event);
					
					PFundAccntService.GetSubFundAccntsResp resp = event.getObj(PFundAccntService.GetSubFundAccntsResp.class);
					checkStatus(resp.getStatus());

					// An empty page ends paging for this assignment and still records the status
					// on e.
					if (resp.getSubFundAccntList().isEmpty()) {
						e.setCode(resp.getStatus().getStatus());
						e.setDesc(resp.getStatus().getReason());
						break;
					} else {
						subFundAccntListResult.addAll(resp.getSubFundAccntList());
						// i counts pages fetched; e.g. with page size 100 and 250 total rows:
						// after page 1, 250>100, so start row 101; after page 2, 250>200, so 201;
						// after page 3, 250>300 is false and the loop stops.
						flag = resp.getPage().getTotalRow() > (pageBuilder.getPageSize() * ++i);
						if (flag) {
							pageBuilder.setStartRow(pageBuilder.getPageSize() * i + 1);
						}
						e.setCode(resp.getStatus().getStatus());
						e.setDesc(resp.getStatus().getReason());
					}
				} while (flag);
				
				// Only rows for the same investor whose status is not the disabled sub-account
				// status become CcsSubFundAccount objects.
				for (PAccount.SubFundAccnt subFundAccnt : subFundAccntListResult) {
					if (investorId.equals(subFundAccnt.getInvestorId()) &&
						subFundAccnt.getStatus() != Integer.valueOf(PortfolioAccountModel.PortfolioStatus.SUBFUNDACCNT_DISABLED.status)) {
						CcsSubFundAccount subFundAccount = of.create(CcsSubFundAccount.class);
						subFundAccount.update(subFundAccnt);
						fundList.add(subFundAccount);
					}
				}
			}			
		} catch (MException e1) {
			logger.error("630002查询资金账号失败：", e1);
			e.setCode(e1.getEvent().getCode());
			e.setDesc(e1.getDesc());
		}
		return fundList;
	}
	
}
