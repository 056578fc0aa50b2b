/*
 * Fetches the positions held under one fund account from a remote query service, page by page, and
 * turns the protobuf rows into Position entities. queryPositions gives a per-page callback to a
 * QueryByPage helper. For each page, the callback first fills the page with a request built from
 * the account's CCS fund mapping, then converts that page's rows into one shared result set. The
 * set is synchronized, so adds from the callback are serialized. An account with no mapping is
 * only logged, and no request is sent for it.
 */
package cms.tmx.file.dbf.api;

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
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.factory.PositionFactory;
import cms.tmx.entity.trade.Position;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.utils.QueryByPage;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class PositionApi extends CallApi{
	
	@Inject
	private IBaseApi baseApi;
	
	@Inject
	private CcsAccountMap map;
	
	@Inject
	private MEventService es;
	
	@Inject
	protected MObjFactory of;
	
	@Inject
	protected PositionFactory fPosition;
	
	@Inject
	private PortfolioAccountModel portfolioModel;

	@Inject
	private TradeServiceDefines.QueryServiceDefine queryService;
	private static final Logger logger = LogManager.getLogger(PositionApi.class);

	/**
	 * The fund's investor id is used both to look up the external account and to stamp each
	 * resulting position. Rows collapse in the returned set according to Position's own equality.
	 */
	public Set<Position> queryPositions(FundAccount fund) throws MException{
		Set<Position> setPosition = Collections.synchronizedSet(new HashSet<>());
		QueryByPage<String, String, PPositionService.ExtPosition> query = of.create(QueryByPage.class);
		query.queryByPage(page -> {
			queryPositionsInTurn(page, fund.getInvestId());
			transferPosition(setPosition, page, fund.getInvestId());
		});
		return setPosition;
	}

	/**
	 * 分页查询持仓信息
	 */
	private void queryPositionsInTurn(IPageInTurn<String, String, PPositionService.ExtPosition> page, String investorId) throws MException{
		// The result list is created only when absent. An existing list is appended to, not
		// replaced.
		if(page.getResList() == null){
			page.setResList(new LinkedList<>());
		}
		try{
			MEvent event = new MEvent();
			int pageSize = 150;
			pageSize = 150;
			PPositionService.GetExtPositionsReq.Builder builder = PPositionService.GetExtPositionsReq.newBuilder();// extpositon
			builder.setOpUser(baseApi.getOpUser());
			builder.setMarketGrp("CCS");
			PField.PositionSettingType set = PField.PositionSettingType.forNumber(1);
			builder.setSettingType(set);
			// Positions are queried by the external account id mapped from the investor id.
			// Without a mapping, the method returns after an error log, so the page gets no new
			// rows and no total row count.
			CcsFundAccount fundAcc = map.getFundAcc(investorId);
			if(fundAcc != null){
				builder.setExtAccntId(fundAcc.getExtAccntId());
			}else{
				logger.error("dbf持仓导出，客户号:" + investorId + " 无权限或无股东代码");
				return;
			}
			// The request's page window comes from the helper's page object: its fixed size and
			// the start row the helper has reached.
			page.setPageSize(pageSize);
			PBase.Page.Builder pageBuilder = PBase.Page.newBuilder();
			pageBuilder.setPageSize(page.getPageSize());
			pageBuilder.setStartRow(page.getStartRow());
			builder.setPage(pageBuilder.build());
			event.setObj(builder.build());
			// The request is placed on the event, and after action the response is read back from
			// the same event.
			action(queryService,"256",event);
			PPositionService.GetExtPositionsResp resp = event.getObj(PPositionService.GetExtPositionsResp.class);
			checkStatus((resp.getStatus()));
			page.getResList().addAll(resp.getPositionList());
			// The total row count from the response is stored on the page for the paging helper.
			page.setTotalRow(resp.getPage().getTotalRow());

		}catch(MException e1){
			logger.error("630004持仓查询失败：",e1);
			throw e1;
		}
	}
	
	/**
	 * Converts each row of the page's result list through the position factory. Rows the factory
	 * maps to null are dropped.
	 */
	private void transferPosition(Set<Position> setPosition, IPageInTurn<String, String, PPositionService.ExtPosition> page, String investorId){
		for(PPositionService.ExtPosition pPosition : page.getResList()){
			Position position = fPosition.create(pPosition);
			if(position != null){
				position.setInvestorId(investorId);
				// Only the part before the first underscore of the external security account id is
				// kept. For example, "A123_1" becomes "A123", and an id without an underscore
				// stays whole.
				position.setInverstorSecId(position.getExtSecAccId().split("_")[0]);//去掉后缀
				setPosition.add(position);
			}
		}
	}



}
