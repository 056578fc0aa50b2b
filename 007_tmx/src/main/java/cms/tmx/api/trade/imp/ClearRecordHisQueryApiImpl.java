/*
 * Reads and writes clearing records. Two history queries page through clear records (code "270")
 * and sub clear records (code "274") on the transfer-position define, driven by the caller's page
 * info. Two update methods send records in an OutClearRecordReq with code "501" through the clear
 * record define. Each query loop stops early on an empty page. It also shifts the page info's mod
 * and start by the gap between the requested and reported page sizes.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IClearRecordHisQueryApi;
import cms.tmx.api.trade.info.IHisQueryPageInfo;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.trade.PCashService;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class ClearRecordHisQueryApiImpl<T> extends CallApi implements IClearRecordHisQueryApi<T> {
	@Inject
	private IBaseApi baseApi;
	@Inject
	private TradeServiceDefines.TransPosiServiceDefine qs;
	@Inject
	private TradeServiceDefines.ClearRecordDefine cr;

	@Override
	public List<PCashService.ClearRecord> queryHisRecords(IHisQueryPageInfo<T> pageInfo, Integer processType) throws MException {
		MEvent me = new MEvent();
		PBase.OpUser ou = baseApi.getOpUser();
		PCashService.GetClearRecordsReq.Builder req = PCashService.GetClearRecordsReq.newBuilder();
		req.setOpUser(ou);
		req.setMarketGrp(pageInfo.getMarketGrp());
		req.setBeginDate(pageInfo.getBeginDate());
		req.setEndDate(pageInfo.getEndDate());
		req.setSecurityId(pageInfo.getSecurityId());
		// The product list must not be null. An empty list adds no product filter, so records for
		// all products come back.
		if (pageInfo.getProductIdList().size() > 0) {
			req.addAllProductId(pageInfo.getProductIdList());
		}
		PBase.Page.Builder pbp = PBase.Page.newBuilder();
		PCashService.GetClearRecordsResp resp = null;
		List<PCashService.ClearRecord> rto = new LinkedList<PCashService.ClearRecord>();
		pageInfo.initParam();
		do {
			pageInfo.updatePage(pbp);
			req.setPage(pbp.build());
			me.setObj(req.build());
			action(qs, "270", me);
			resp = me.getObj(PCashService.GetClearRecordsResp.class);
			checkStatus(resp.getStatus());
			// On an empty page, the server's total row count is stored in the page info and the
			// rows gathered so far are returned. On the first round that is an empty list.
			if(resp.getClearRecordList().isEmpty()) {
				pageInfo.setTotalCount(resp.getPage().getTotalRow());
				return rto;
			}
			rto.addAll(resp.getClearRecordList());
			// With 100 rows requested and a page size of 80 reported, mod rises by 20 and start
			// falls by 20. Equal sizes leave both unchanged.
			pageInfo.setMod(pageInfo.getMod() + pbp.getPageSize() - resp.getPage().getPageSize());
			pageInfo.setStart(pageInfo.getStart() - pbp.getPageSize() + resp.getPage().getPageSize());
		} while (pageInfo.hasNext(resp.getPage().getTotalRow()));
		return rto;
	}

	@Override
	public List<PCashService.SubClearRecord> querySubHisRecords(IHisQueryPageInfo<T> pageInfo, Integer processType) throws MException {
		MEvent me = new MEvent();
		PBase.OpUser ou = baseApi.getOpUser();
		PCashService.GetSubClearRecordsReq.Builder req = PCashService.GetSubClearRecordsReq.newBuilder();
		req.setOpUser(ou);
		req.setMarketGrp(pageInfo.getMarketGrp());
		req.setBeginDate(pageInfo.getBeginDate());
		req.setEndDate(pageInfo.getEndDate());
		req.setSecurityId(pageInfo.getSecurityId());
		// The portfolio list must not be null. An empty list sends no portfolio filter.
		if (pageInfo.getPortfolioIdList().size() > 0) {
			req.addAllPortfolioId(pageInfo.getPortfolioIdList());
		}
		PBase.Page.Builder pbp = PBase.Page.newBuilder();
		PCashService.GetSubClearRecordsResp resp = null;
		List<PCashService.SubClearRecord> rto = new LinkedList<PCashService.SubClearRecord>();
		pageInfo.initParam();
		do {
			pageInfo.updatePage(pbp);
			req.setPage(pbp.build());
			me.setObj(req.build());
			action(qs, "274", me);
			resp = me.getObj(PCashService.GetSubClearRecordsResp.class);
			checkStatus(resp.getStatus());
			// Same early exit as the clear record query: record the total row count and return
			// what has been collected.
			if(resp.getSubClearRecordList().isEmpty()) {
				pageInfo.setTotalCount(resp.getPage().getTotalRow());
				return rto;
			}
			rto.addAll(resp.getSubClearRecordList());
			// Same page-size correction as in queryHisRecords, based on the requested and reported
			// page sizes.
			pageInfo.setMod(pageInfo.getMod() + pbp.getPageSize() - resp.getPage().getPageSize());
			pageInfo.setStart(pageInfo.getStart() - pbp.getPageSize() + resp.getPage().getPageSize());
		} while (pageInfo.hasNext(resp.getPage().getTotalRow()));
		return rto;
	}

	@Override
	public void updateClearRecord(List<PCashService.ClearRecord> clearRecordList) throws MException {
		PCashService.OutClearRecordResp resp=null;
		PCashService.OutClearRecordReq.Builder req=PCashService.OutClearRecordReq.newBuilder();
		req.setOpUser(baseApi.getOpUser());
		// The whole list goes out in one request, with no batching.
		req.addAllClearRecord(clearRecordList);
		MEvent me=new MEvent();
		me.setObj(req.build());
		action(cr, "501", me);
		resp=me.getObj(PCashService.OutClearRecordResp.class);
		checkStatus(resp.getStatus());
	}

	@Override
	public void updateSubClearRecord(List<PCashService.SubClearRecord> subClearRecordList) throws MException {
		PCashService.OutClearRecordResp resp=null;
		PCashService.OutClearRecordReq.Builder req=PCashService.OutClearRecordReq.newBuilder();
		req.setOpUser(baseApi.getOpUser());
		// Uses the same code "501" and response type as updateClearRecord, but fills the sub clear
		// record field instead.
		req.addAllSubClearRecord(subClearRecordList);
		MEvent me=new MEvent();
		me.setObj(req.build());
		action(cr, "501", me);
		resp=me.getObj(PCashService.OutClearRecordResp.class);
		checkStatus(resp.getStatus());
	}

}
