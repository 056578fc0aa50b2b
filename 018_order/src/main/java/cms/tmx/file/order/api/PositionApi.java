/*
 * Collects positions for one fund account into a set, querying either the whole account or one
 * portfolio under it. With no portfolio_id, the fund account's external account is queried with
 * request "256". With a portfolio_id, the matching sub account is found in the portfolio model and
 * queried with request "257". Each lambda handed to QueryByPage fetches a page into the page's
 * result list, then converts those entries through PositionFactory into the shared set. A missing
 * account or portfolio match posts a MESSAGE_LOG event and sets a no-permission description.
 * Service failures are written to the caller's event instead of being thrown.
 */
package cms.tmx.file.order.api;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.PPositionService;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.factory.PositionFactory;
import cms.tmx.entity.trade.CcsPortfPosition;
import cms.tmx.entity.trade.Position;
import cms.tmx.file.order.utils.ConvertUtils;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.utils.QueryByPage;
import cms.tmx.utils.StringUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 持仓查询Api(持仓与持仓组合合并为同一个服务)
 * 
 *
 */
@Creatable
@Singleton
public class PositionApi extends CallApi {
	@Inject
	private IBaseApi baseApi; // 前置基础数据服务
	@Inject
	private CcsAccountMap map;
    @Inject
    private MEventService es;
	@Inject
	protected MObjFactory of;
    @Inject
    protected PositionFactory fPosition; // 持仓转换器
    @Inject
    private PortfolioAccountModel portfolioModel; // 组合模型
    @Inject
    private TradeServiceDefines.QueryServiceDefine queryService;
    
	private static final Logger logger = LogManager.getLogger(PositionApi.class); // 日志组件

	public Set<Position> queryPositions(MEvent e) throws MException {
		// Both branches add into this one set, and the synchronized wrapper guards adds from the
		// paging callbacks. Equal positions are stored once.
		Set<Position> setPosition = Collections.synchronizedSet(new HashSet<Position>());

		String portfolioId = e.getStr("portfolio_id"); // 投资组合代码（即portfolioId）
		// A null or empty portfolio_id selects the whole-account branch; any other value selects
		// the portfolio branch.
		if (StringUtils.isEmpty(portfolioId)) {
			QueryByPage<String, String, PPositionService.ExtPosition> query = of.create(QueryByPage.class);
			query.queryByPage(page -> {
				// 分页循环查询
				queryPositionsInTurn(page, e);
				//封装持仓
				transferPosition(setPosition, page);
			});
		} else {
			QueryByPage<String, String, PPositionService.SubPosition> query = of.create(QueryByPage.class);
			query.queryByPage(page -> {
				// 分页循环查询
				querySubPositionsInTurn(page, e);
				//封装持仓
				transferSubPosition(setPosition, page);
			});
		}

		return setPosition;
	}

	/**
	 * 分支--未包含组合代码
	 * 
	 * @param page
	 * @param e
	 */
	private void queryPositionsInTurn(IPageInTurn<String, String, PPositionService.ExtPosition> page, MEvent e) {
		// The result list is created once, and later calls append to it rather than replace it.
		if (page.getResList() == null) {
			page.setResList(new LinkedList<PPositionService.ExtPosition>());
		}
		try {
			MEvent event = new MEvent();
			String uuid = e.getStr("file.manipulate.record.uuid");
			String investorId = e.getStr("fund_acct"); // 资金账号

			String market = ConvertUtils.getMarket(e.getStr("market_code"));
			String holderAccNo = e.getStr("holder_acc_no"); // 股东代码

			int querySize = e.getInt("query_count") > 150 ? 150 : e.getInt("query_count");
			querySize = 150;

			PPositionService.GetExtPositionsReq.Builder builder = PPositionService.GetExtPositionsReq.newBuilder();
			builder.setOpUser(baseApi.getOpUser());
			builder.setMarketGrp("CCS");
			PField.PositionSettingType set = PField.PositionSettingType.forNumber(1);
			builder.setSettingType(set);

			// The request is only sent when the fund account is known. Otherwise the page gets no
			// total row and no results, and the event only carries the no-permission description.
			CcsFundAccount fundAcc = map.getFundAcc(investorId);
			if (fundAcc != null) {
				builder.setExtAccntId(fundAcc.getExtAccntId());

				// 按外部账户分页查询持仓
				page.setPageSize(querySize);
				// The request window is copied from the paging object, so the server returns rows
				// starting at its current start row.
				PBase.Page.Builder pageBuilder = PBase.Page.newBuilder();
				pageBuilder.setPageSize(page.getPageSize());
				pageBuilder.setStartRow(page.getStartRow());
				
				builder.setPage(pageBuilder.build());
				
				event.setObj(builder.build());
				// action sends the request stored on event, and the response is read back from the
				// same event on the next line.
				action(queryService, "256", event);
				
				PPositionService.GetExtPositionsResp resp = event.getObj(PPositionService.GetExtPositionsResp.class);
				
				// A failing status throws MException before any rows are added, and the catch
				// below records it on e.
				checkStatus(resp.getStatus());
				page.getResList().addAll(resp.getPositionList());
				page.setTotalRow(resp.getPage().getTotalRow());

				e.setCode(resp.getStatus().getStatus());
				e.setDesc(resp.getStatus().getReason());
			} else {
				MEvent event1 = new MEvent();
				event1.setDesc("客户号:" + investorId + " 无权限");
				es.postEvent(MxTopic.MESSAGE_LOG, event1);
				e.setDesc("客户号:" + investorId + " 无权限");
			}

		} catch (MException e1) {
			// The error code is taken from the exception's own event and written onto the caller's
			// event, and the exception is not rethrown.
			logger.error("630004持仓查询失败：", e1);
			e.setCode(e1.getEvent().getCode());
			e.setDesc(e1.getDesc());
		}
	}
	
	/**
	 * 封装持仓
	 * 
	 * @param setPosition
	 * @param page
	 */
	private void transferPosition(Set<Position> setPosition, IPageInTurn<String, String, PPositionService.ExtPosition> page) {
		// Entries the factory turns into null are skipped, so the set holds only converted
		// positions.
		for (PPositionService.ExtPosition pPosition : page.getResList()) {
			Position position = fPosition.create(pPosition);
			if (position != null) {
				setPosition.add(position);
			}
		}
	}


	/**
	 * 分支--包含组合代码
	 * 
	 * @param page
	 * @param e
	 * @throws MException
	 */
	public void querySubPositionsInTurn(IPageInTurn<String, String, PPositionService.SubPosition> page, MEvent e) throws MException {

		if (page.getResList() == null) {
			page.setResList(new LinkedList<PPositionService.SubPosition>());
		}
		try {
			MEvent event = new MEvent();
			
			String portfolioId = e.getStr("portfolio_id"); // 投资组合代码（即portfolioId）
			String investorId = e.getStr("fund_acct"); // 资金账号

			int querySize = e.getInt("query_count") > 150 ? 150 : e.getInt("query_count");
			querySize = 150;

			//判断权限
			CcsSubFundAccount subAccount = null;
			// Access is granted only when the portfolio model holds a fund account for this
			// portfolio whose investId equals fund_acct and whose portfolioId equals portfolio_id.
			// The first such match is used.
			if(portfolioModel.getMap(portfolioId) == null){
				
			}else{
				Set<CcsFundAccount> fundAccountSet = portfolioModel.getMap(portfolioId).keySet();
				for(CcsFundAccount fundAccount : fundAccountSet){
					CcsSubFundAccount subFundAccount = (CcsSubFundAccount) fundAccount;
					if(investorId.equals(subFundAccount.getInvestId())){
						if(portfolioId.equals(subFundAccount.getPortfolioId())){
							subAccount = subFundAccount;
							break;
						}
					}
				}
			}
			// Without a match, no request is sent: a MESSAGE_LOG event is posted, the description
			// is set, and the page is left empty.
			if(subAccount == null){
				MEvent event2 = new MEvent();
				event2.setDesc("投组代码：" + portfolioId + "与账号：" + investorId + "无权限");
				es.postEvent(MxTopic.MESSAGE_LOG, event2);
				e.setDesc("投组代码：" + portfolioId + "与账号：" + investorId + "无权限");
				return;
			}

			PPositionService.GetSubPositionsReq.Builder builder = PPositionService.GetSubPositionsReq.newBuilder();
			builder.setSubAccntId(subAccount.getSubAccntId());
			builder.setOpUser(baseApi.getOpUser());
			builder.setMarketGrp("CCS");
			page.setPageSize(querySize);
			builder.setPage(buildPage(page));
			
			PField.PositionSettingType set = PField.PositionSettingType.forNumber(1);
			builder.setSettingType(set);
			
			event.setObj(builder.build());
			action(queryService, "257", event);
			
			PPositionService.GetSubPositionsResp resp = event.getObj(PPositionService.GetSubPositionsResp.class);
			
			// The total row set here is what tells the paging caller whether further pages exist.
			page.setTotalRow(resp.getPage().getTotalRow());
			page.getResList().addAll(resp.getPositionList());

			e.setCode(resp.getStatus().getStatus());
			e.setDesc(resp.getStatus().getReason());

		} catch (MException e1) {
			logger.error("630004持仓持仓查询失败：", e1);
			e.setCode(e1.getEvent().getCode());
			e.setDesc(e1.getDesc());
		}

	}

	/**
	 * 封装组合持仓
	 * 
	 * @param setPosition
	 * @param page
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void transferSubPosition(Set<Position> setPosition, IPageInTurn<String, String, PPositionService.SubPosition> page) {
		// Each converted CcsPortfPosition goes into the set through a raw Set, because the set's
		// declared element type is Position.
		for (PPositionService.SubPosition pSubPosition : page.getResList()) {
			CcsPortfPosition position = fPosition.create(pSubPosition);
			if (position != null) {
				((Set) setPosition).add(position);
			}
		}
	}

}
