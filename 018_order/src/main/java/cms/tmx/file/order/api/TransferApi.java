/*
 * Returns the cash or position transfer records of one portfolio between begin_date and end_date
 * as TransRecord objects. The portfolio is looked up under market group "CCS". If it is unknown, a
 * MESSAGE_LOG event is posted, a no-permission description is set and an empty list is returned.
 * Otherwise one of two helpers requests pages in a loop, cash through request "027" and positions
 * through request "023". Each helper appends every page's records and writes the status onto the
 * caller's event. queryTransfer then wraps each protobuf record in a TransRecord created by the
 * object factory.
 */
package cms.tmx.file.order.api;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.trade.PCashService;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.trade.TransRecord;
import cms.tmx.query.current.models.PortfolioAccountModel;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 划转记录
 * 
 *
 */
@Creatable
@Singleton
public class TransferApi extends CallApi{
	
	@Inject
	private IBaseApi bmi;
	@Inject
	private PortfolioAccountModel portfolioModel; // 组合模型
	@Inject
	private TradeServiceDefines.TransCashServiceDefine tcs;
	@Inject
	private TradeServiceDefines.TransPosiServiceDefine tps;

	@Inject
	private MObjFactory of;
	
	private static final Logger logger = LogManager.getLogger(TransferApi.class); // 日志组件
	

	/**
	 * 查询投组划转记录(资金或持仓)
	 * 
	 * @param e
	 * @return
	 * @throws MException
	 */
	public List<TransRecord> queryTransfer(MEvent e) throws MException {
		
		List<TransRecord> list = new LinkedList<>();
		
		// 参数解析
		String portfolioId = e.getStr("portfolio_id");
		String beginDate = e.getStr("begin_date");
		String endDate = e.getStr("end_date");
		// Only the exact string "1" selects cash; any other value, including null, selects
		// position transfers.
		boolean isCash = "1".equals(e.getStr("transfer_type"));
		
        Portfolio portfolio = portfolioModel.getPortfolio(portfolioId, "CCS");
        	
		if(portfolio == null){
			MEvent event = new MEvent();
			event.setDesc("投组代码：" + portfolioId + "无权限");
			es.postEvent(MxTopic.MESSAGE_LOG, event);
			e.setDesc("投组代码：" + portfolioId + "无权限");
			return list;
		}
		
		
		if(isCash){
			List<PCashService.CashTransRecord> listRecord = this.getCashTransfer(beginDate, endDate, portfolio.getId(), e);
			for(PCashService.CashTransRecord cash : listRecord){
				// A new TransRecord is created for each record and filled from it by update.
				TransRecord record = of.create(TransRecord.class);
				record.update(cash);
				list.add(record);
			}
		}else{
			List<PCashService.PosTransRecord> listRecord = this.getPosTransfer(beginDate, endDate, portfolio.getId(), e);
			for(PCashService.PosTransRecord cash : listRecord){
				TransRecord record = of.create(TransRecord.class);
				record.update(cash);
				list.add(record);
			}
		}
		
		return list;
	}
	
	/**
	 * Cash records are requested 200 per page starting at row 1. Pages are fetched until one comes
	 * back empty or the next start row passes the reported total. An MException from the service
	 * is recorded on e, and the list gathered so far is returned.
	 */
	private List<PCashService.CashTransRecord> getCashTransfer(String start, String end, String portfolioId, MEvent e){
		List<PCashService.CashTransRecord> list = new LinkedList<>();
		try {
			
			PCashService.GetCashTransRecordsReq.Builder builder = PCashService.GetCashTransRecordsReq.newBuilder();
			builder.setOpUser(bmi.getOpUser());
			builder.setBeginTime(start);
			builder.setEndTime(end);
			// The service takes a list of portfolio ids; only this one is sent.
			builder.addAllPortfolioIdArray(Arrays.asList(portfolioId));
			PBase.Page.Builder page = PBase.Page.newBuilder();
			page.setStartRow(1);
			page.setPageSize(200);

			PCashService.GetCashTransRecordsResp resp = null;
			do {
				// Passing the page builder stores a built copy of it, so moving the start row
				// afterwards only affects the next request.
				builder.setPage(page);
				MEvent event = new MEvent();
				event.setObj(builder.build());
				action(tcs, "027", event);
				resp = event.takeObj(PCashService.GetCashTransRecordsResp.class);
				// A failing status throws MException and ends paging through the catch, keeping
				// the records already gathered.
				checkStatus(resp.getStatus());
				
				// An empty page ends the loop but still copies the status onto e.
				if(resp.getRecordList().isEmpty()){
					e.setCode(resp.getStatus().getStatus());
					e.setDesc(resp.getStatus().getReason());
					break;
				}
				list.addAll(resp.getRecordList());
				
				int startRow = page.getStartRow();
				int pageSize = page.getPageSize();
				// Example with a total of 450 rows and a page size of 200: start rows 1, 201 and
				// 401 are requested, and 601 then exceeds 450 and stops the loop.
				page.setStartRow(startRow + pageSize);
				
				e.setCode(resp.getStatus().getStatus());
				e.setDesc(resp.getStatus().getReason());
			}while(page.getStartRow() <= resp.getPage().getTotalRow());
		} catch (MException e1) {
			logger.error("630007投组划转查询失败：", e1);
			e.setCode(e1.getEvent().getCode());
			e.setDesc(e1.getDesc());
		}
		
		return list;
	}
	/**
	 * 
	 * @param start
	 * @param end
	 * @param portfolioId
	 * @param e
	 * @return
	 */
	private List<PCashService.PosTransRecord> getPosTransfer(String start, String end, String portfolioId, MEvent e){
		
		List<PCashService.PosTransRecord> list = new LinkedList<>();
		try {
			
			PCashService.GetPosTransRecordsReq.Builder builder = PCashService.GetPosTransRecordsReq.newBuilder();
			builder.setOpUser(bmi.getOpUser());
			builder.setBeginTime(start);
			builder.setEndTime(end);
			builder.addAllPortfolioIdArray(Arrays.asList(portfolioId));
			PBase.Page.Builder page = PBase.Page.newBuilder();
			page.setStartRow(1);
			// Position records use a page size of 10: with 25 rows, start rows 1, 11 and 21 are
			// requested, and 31 ends the loop.
			page.setPageSize(10);

			PCashService.GetPosTransRecordsResp resp = null;
			do {
				builder.setPage(page);
				MEvent event = new MEvent();
				event.setObj(builder.build());
				action(tps, "023", event);
				resp = event.takeObj(PCashService.GetPosTransRecordsResp.class);
				checkStatus(resp.getStatus());
				
				if(resp.getRecordList().isEmpty()){
					e.setCode(resp.getStatus().getStatus());
					e.setDesc(resp.getStatus().getReason());
					break;
				}
				list.addAll(resp.getRecordList());
				
				int startRow = page.getStartRow();
				int pageSize = page.getPageSize();
				page.setStartRow(startRow + pageSize);
				
				e.setCode(resp.getStatus().getStatus());
				e.setDesc(resp.getStatus().getReason());
			}while(page.getStartRow() <= resp.getPage().getTotalRow());
		} catch (MException e1) {
			logger.error("630007投组划转查询失败：", e1);
			e.setCode(e1.getEvent().getCode());
			e.setDesc(e1.getDesc());
		}
		
		return list;
		
	}
	
	
}
