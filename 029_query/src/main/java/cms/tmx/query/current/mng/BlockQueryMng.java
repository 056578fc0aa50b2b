/*
 * Fetches block-trade capture reports through IBlockQueryApi and turns them into BlockOrder or
 * BlockDeal entities. Every method builds a GetTradeCaptureReportsReq that carries the operator
 * from IBaseApi. It then pages by moving startRow forward by the number of rows received and
 * rebuilding the request. Paging stops once the reply's page is marked last or startRow passes
 * totalRow. Each report goes through update and then QueryModel.afterUpdate before it is returned.
 * Current-day methods use the fixed market group "CCS" and 200-row pages, while history methods
 * take market group, dates, security and paging from an IHisQueryPageInfo and report the total
 * count back to it.
 */
package cms.tmx.query.current.mng;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IBlockQueryApi;
import cms.tmx.api.trade.info.IHisQueryPageInfo;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.PMarketService;
import cms.tmx.datatype.message.PPostTrade;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.trade.BlockDeal;
import cms.tmx.entity.trade.BlockOrder;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.query.utils.QueryModel;

import java.time.LocalDate;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class BlockQueryMng {
	@Inject
	private IBlockQueryApi queryApi;

	@Inject
	private IBaseApi baseApi;

	@Inject
	private QueryModel queryMd;

	/**
	 * All reports for the accounts, through queryAll with QUERY_TYPE_ALL.
	 */
	public List<BlockOrder> queryOrder(List<FundAccount> listAccnt, Instruction ins) throws MException {
		return queryAll(listAccnt, PMarketService.GetTradeCaptureReportsReq.QUERY_TYPE.QUERY_TYPE_ALL, ins);
	}

	/**
	 * Only unfinished reports, through queryAll with QUERY_TYPE_UNFINISH.
	 */
	public List<BlockOrder> queryUnfinished(List<FundAccount> listAccnt, Instruction ins) throws MException {
		return queryAll(listAccnt, PMarketService.GetTradeCaptureReportsReq.QUERY_TYPE.QUERY_TYPE_UNFINISH, ins);
	}

	/** Query block deals **/
	public List<BlockDeal> queryDeal(List<FundAccount> listAccnt, Instruction ins) throws MException {
		// Deals are the reports with status MATCHED; no query type or date range is set, unlike
		// queryAll.
		PMarketService.GetTradeCaptureReportsReq.Builder builder = PMarketService.GetTradeCaptureReportsReq.newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		builder.setMarketGrp("CCS");
		// An instruction narrows the query only when it has a trade capture report advice; its
		// resource id and own id then become filters.
		if (ins != null && ins.getTrdCtrRptAdvice() != null) {
			builder.setResourceId(ins.getResource().getId());
			builder.setReference(ins.getId());
		}
		builder.setOrdStatus(PField.TradeRptStatus.TRADE_RPT_STATUS_MATCHED);
		listAccnt.forEach(accnt -> builder.addExtAccntId(accnt.getExtAccntId()));
		PBase.Page.Builder page = PBase.Page.newBuilder();
		page.setStartRow(1);
		page.setPageSize(200);
		builder.setPage(page.build());
		List<PPostTrade.TradeCaptureReport> listResp = new LinkedList<>();
		PMarketService.GetTradeCaptureReportsResp resp = null;
		// The request is rebuilt each round, so the advanced startRow in page is picked up. The
		// loop repeats until getIsLast() is true or the rows up to getTotalRow() are read.
		do {
			resp = queryApi.queryOrders(builder.build());
			List<PPostTrade.TradeCaptureReport> listOne = resp.getTrdCptRptList();
			listResp.addAll(listOne);
			// Example: starting at row 1, a 200-row reply moves startRow to 201; with totalRow
			// 350, the next 150 rows move it to 351, which passes totalRow and ends the loop.
			page.setStartRow(page.getStartRow() + listOne.size());
			builder.setPage(page.build());
		} while (!resp.getPage().getIsLast() && page.getStartRow() <= resp.getPage().getTotalRow());

		List<BlockDeal> list = new LinkedList<>();
		for (PPostTrade.TradeCaptureReport report : listResp) {
			BlockDeal order = new BlockDeal();
			order.update(report);
			queryMd.afterUpdate(order);
			list.add(order);
		}
		return list;
	}

	/**
	 * Dimension "1" limits the query to the page's external account ids. Dimension "2" returns an
	 * empty list without calling the API. Any other value sends no account filter.
	 */
	public List<BlockDeal> queryHisDeals(IHisQueryPageInfo<BlockDeal> page) throws MException {
		List<BlockDeal> list = new LinkedList<>();
		PMarketService.GetTradeCaptureReportsReq.Builder builder = PMarketService.GetTradeCaptureReportsReq.newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		builder.setMarketGrp(page.getMarketGrp());
		builder.setBeginDatetime(page.getBeginDate());
		builder.setEndDatetime(page.getEndDate());
		
		PComponent.Instrument.Builder instrument = PComponent.Instrument.newBuilder();
		instrument.setSecurityId(page.getSecurityId());
		builder.setInstrument(instrument.build());

		String dimension = page.getDimension();
		if (dimension.equals("1")) {
			builder.addAllExtAccntId(page.getExtAccntIdList());
		} else if (dimension.equals("2")) {
			return list;
		}
		// 查询条件
		builder.setOrdStatus(PField.TradeRptStatus.TRADE_RPT_STATUS_MATCHED);

		PBase.Page.Builder pageBuilder = PBase.Page.newBuilder();
		// initParam runs before updatePage, so the start row and page size come from the page info
		// rather than fixed values.
		page.initParam();
		page.updatePage(pageBuilder);
		builder.setPage(pageBuilder.build());

		List<PPostTrade.TradeCaptureReport> listResp = new LinkedList<>();
		PMarketService.GetTradeCaptureReportsResp resp = null;
		do {
			resp = queryApi.queryOrders(builder.build());
			List<PPostTrade.TradeCaptureReport> listOne = resp.getTrdCptRptList();
			listResp.addAll(listOne);
			pageBuilder.setStartRow(pageBuilder.getStartRow() + listOne.size());
			builder.setPage(pageBuilder.build());
			// The page info's total count is overwritten on each round with the latest reply's
			// totalRow.
			page.setTotalCount(resp.getPage().getTotalRow());
		} while (!resp.getPage().getIsLast() && pageBuilder.getStartRow() <= resp.getPage().getTotalRow());
		for (PPostTrade.TradeCaptureReport report : listResp) {
			BlockDeal deal = new BlockDeal();
			deal.update(report);
			queryMd.afterUpdate(deal);
			list.add(deal);
		}
		return list;
	}

	/**
	 * Same flow as queryHisDeals, but with QUERY_TYPE_ALL and no status filter, building
	 * BlockOrder entities.
	 */
	public List<BlockOrder> queryHisOrders(IHisQueryPageInfo<BlockOrder> page) throws MException {
		List<BlockOrder> list = new LinkedList<>();
		PMarketService.GetTradeCaptureReportsReq.Builder builder = PMarketService.GetTradeCaptureReportsReq.newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		builder.setMarketGrp(page.getMarketGrp());
		builder.setBeginDatetime(page.getBeginDate());
		builder.setEndDatetime(page.getEndDate());
		
		PComponent.Instrument.Builder instrument = PComponent.Instrument.newBuilder();
		instrument.setSecurityId(page.getSecurityId());
		builder.setInstrument(instrument.build());
		
		// 查询条件
		builder.setQueryType(PMarketService.GetTradeCaptureReportsReq.QUERY_TYPE.QUERY_TYPE_ALL);
		
		String dimension = page.getDimension();
		if (dimension.equals("1")) {
			builder.addAllExtAccntId(page.getExtAccntIdList());
		} else if (dimension.equals("2")) {
			return list;
		}
		
		PBase.Page.Builder pageBuilder = PBase.Page.newBuilder();
		page.initParam();
		page.updatePage(pageBuilder);
		builder.setPage(pageBuilder.build());
		
		List<PPostTrade.TradeCaptureReport> listResp = new LinkedList<>();
		PMarketService.GetTradeCaptureReportsResp resp = null;
		do {
			resp = queryApi.queryOrders(builder.build());
			List<PPostTrade.TradeCaptureReport> listOne = resp.getTrdCptRptList();
			listResp.addAll(listOne);
			pageBuilder.setStartRow(pageBuilder.getStartRow() + listOne.size());
			builder.setPage(pageBuilder.build());
			page.setTotalCount(resp.getPage().getTotalRow());
		} while (!resp.getPage().getIsLast() && pageBuilder.getStartRow() <= resp.getPage().getTotalRow());
		for (PPostTrade.TradeCaptureReport report : listResp) {
			BlockOrder order = new BlockOrder();
			order.update(report);
			queryMd.afterUpdate(order);
			list.add(order);
		}
		return list;
	}

	/**
	 * Shared by queryOrder and queryUnfinished; queryType picks which reports the server returns.
	 */
	public List<BlockOrder> queryAll(List<FundAccount> listAccnt,
			PMarketService.GetTradeCaptureReportsReq.QUERY_TYPE queryType, Instruction ins) throws MException {
		PMarketService.GetTradeCaptureReportsReq.Builder builder = PMarketService.GetTradeCaptureReportsReq.newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		builder.setMarketGrp("CCS");
		if (ins != null && ins.getTrdCtrRptAdvice() != null) {
			builder.setResourceId(ins.getResource().getId());
			builder.setReference(ins.getId());
			// With an advised instruction, the begin and end times must have at least eight
			// characters, since only the first eight are sent. An empty end time sends today's
			// date with its hyphens removed, which is also eight digits.
			String begin = ins.getBeginTime().substring(0, 8);
			String end = ins.getEndTime().isEmpty() ? LocalDate.now().toString().replace("-", "") :
				ins.getEndTime().substring(0, 8);
			builder.setBeginDatetime(begin);
			builder.setEndDatetime(end);
		}
		builder.setQueryType(queryType);
		// Each account adds its external id; an empty account list adds no account filter.
		listAccnt.forEach(accnt -> builder.addExtAccntId(accnt.getExtAccntId()));
		PBase.Page.Builder page = PBase.Page.newBuilder();
		page.setStartRow(1);
		page.setPageSize(200);
		builder.setPage(page.build());
		List<PPostTrade.TradeCaptureReport> listResp = new LinkedList<>();
		PMarketService.GetTradeCaptureReportsResp resp = null;
		do {
			resp = queryApi.queryOrders(builder.build());
			List<PPostTrade.TradeCaptureReport> listOne = resp.getTrdCptRptList();
			listResp.addAll(listOne);
			page.setStartRow(page.getStartRow() + listOne.size());
			builder.setPage(page.build());
		} while (!resp.getPage().getIsLast() && page.getStartRow() <= resp.getPage().getTotalRow());

		List<BlockOrder> list = new LinkedList<>();
		for (PPostTrade.TradeCaptureReport report : listResp) {
			BlockOrder order = new BlockOrder();
			order.update(report);
			queryMd.afterUpdate(order);
			list.add(order);
		}
		return list;
	}

}
