/*
 * Each method builds one request and then loops. In each round it wraps the request in a fresh
 * MEvent, sends it to the query service through CallApi.action and reads the typed reply. It then
 * passes the reply's status to checkStatus and appends the rows to a LinkedList, returning all
 * rounds merged. The two paged queries move the caller's page info as they go, through initParam,
 * updatePage, setStart, setMod and hasNext, so one info must not serve two calls at once.
 * queryAlgoDeals keeps its own page instead.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IDealHisQueryApi;
import cms.tmx.api.trade.info.IHisQueryPageInfo;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PAssetService;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.PBase;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Execution history on the query service (351 executions, 353 their sums), paged the way
 * OrderHisQueryApiImpl pages the order history.
 */
@Creatable
public class DealHisQueryApiImpl<T> extends CallApi implements IDealHisQueryApi<T> {
	/**
	 * Supplies the operator user stamped on every request.
	 */
	@Inject
	private IBaseApi baseApi;

	/**
	 * The service define every call here is sent to.
	 */
	@Inject
	private TradeServiceDefines.QueryServiceDefine qs;

	@Override
	public List<POrderService.Execution> queryHisDeals(IHisQueryPageInfo<T> queryPage, Integer multiAcnt) throws MException {
		POrderService.GetExecutionsHisReq.Builder req = POrderService.GetExecutionsHisReq.newBuilder();
		req.setOpUser(baseApi.getOpUser());
		req.setMarketGrp(queryPage.getMarketGrp());
		req.setBeginDate(queryPage.getBeginDate());
		req.setEndDate(queryPage.getEndDate());
		req.setSecurityId(queryPage.getSecurityId());
		String dimension = queryPage.getDimension();
		// dimension must be non-null, since equals is called on it, and numeric, since parseInt
		// follows. "1" sends external accounts, "2" sub accounts, "6" account groups and "7"
		// portfolio groups taken from getAssetsGrpIdList. Any other number sends no ids but is
		// still set as the query dimension.
		if (dimension.equals("1")) {
			req.addAllExtAccntId(queryPage.getExtAccntIdList());
		} else if (dimension.equals("2")) {
			req.addAllSubAccntId(queryPage.getSubAccntIdList());
		} else if (dimension.equals("6")) {
			req.addAllAccntGroupId(queryPage.getAssetGrpIdList());
		} else if (dimension.equals("7")) {
			req.addAllPortfolioGroupId(queryPage.getAssetsGrpIdList());
		}
		req.setQueryDimensionsValue(Integer.parseInt(dimension));

		List<POrderService.Execution> list = new LinkedList<>();
		PBase.Page.Builder page = PBase.Page.newBuilder();
		POrderService.GetExecutionsHisResp resp;
		// Called once before the first round. After that, updatePage fills the page builder from
		// the info in each round.
		queryPage.initParam();
		do {
			queryPage.updatePage(page);
			req.setPage(page.build());
			MEvent evt = new MEvent();
			evt.setObj(req.build());
			action(qs, TradeServiceDefines.QueryServiceDefine.GET_EXECUTIONS_HIS_REQ, evt);
			resp = evt.getObj(POrderService.GetExecutionsHisResp.class);
			// The reply's rows are kept only after checkStatus has returned for it.
			checkStatus(resp.getStatus());
			list.addAll(resp.getExecutionList());
			// The info is corrected by the gap between rows asked for and rows returned. Asked for
			// 100 and got 80: mod grows by 20 and start falls by 20. A full page changes neither.
			queryPage.setMod(queryPage.getMod() + page.getPageSize() - resp.getPage().getPageSize());
			queryPage.setStart(queryPage.getStart() - page.getPageSize() + resp.getPage().getPageSize());
		} while (queryPage.hasNext(resp.getPage().getTotalRow()));
		return list;
	}

	@Override
	public List<PAssetService.ExecutionsCollect> queryHisDealsSum(IHisQueryPageInfo<T> queryPage, Integer multiAcnt) throws MException {
		PAssetService.GetExecutionsCollectReq.Builder req = PAssetService.GetExecutionsCollectReq.newBuilder();
		req.setOpUser(baseApi.getOpUser());
		req.setMarketGrp(queryPage.getMarketGrp());
		req.setBeginDate(queryPage.getBeginDate());
		req.setEndDate(queryPage.getEndDate());
		req.setSecurityId(queryPage.getSecurityId());
		// Always filters by external accounts whatever the info's dimension, and sets no query
		// dimension.
		req.addAllExtAccntId(queryPage.getExtAccntIdList());

		List<PAssetService.ExecutionsCollect> list = new LinkedList<>();
		PBase.Page.Builder page = PBase.Page.newBuilder();
		PAssetService.GetExecutionsCollectResp resp;
		queryPage.initParam();
		do {
			queryPage.updatePage(page);
			req.setPage(page.build());
			MEvent evt = new MEvent();
			evt.setObj(req.build());
			action(qs, TradeServiceDefines.QueryServiceDefine.GET_EXECUTIONS_COLLECT_REQ, evt);
			resp = evt.getObj(PAssetService.GetExecutionsCollectResp.class);
			checkStatus(resp.getStatus());
			list.addAll(resp.getExecutionsCollectList());
			queryPage.setMod(queryPage.getMod() + page.getPageSize() - resp.getPage().getPageSize());
			// The same shortfall correction as in queryHisDeals.
			queryPage.setStart(queryPage.getStart() - page.getPageSize() + resp.getPage().getPageSize());
		} while (queryPage.hasNext(resp.getPage().getTotalRow()));
		return list;
	}

	/** Executions of the algorithm named by info.getId(), in fixed 150-row pages. */
	@Override
	public List<POrderService.Execution> queryAlgoDeals(IHisQueryPageInfo<T> info) throws MException {
		POrderService.GetExecutionsHisReq.Builder req = POrderService.GetExecutionsHisReq.newBuilder();
		req.setOpUser(baseApi.getOpUser());
		req.setMarketGrp(info.getMarketGrp());
		req.setBeginDate(info.getBeginDate());
		req.setEndDate(info.getEndDate());
		PComponent.ExecMode.Builder mode = PComponent.ExecMode.newBuilder();
		mode.setEmType(PField.ExecModeType.EXEC_MODE_TYPE_ALGORITHM);
		mode.setEmName(info.getId());
		req.setExecMode(mode);
		// Dimension 4 is sent together with the algorithm exec mode named by info.getId(). No
		// account lists are sent.
		req.setQueryDimensionsValue(4);

		// Start rows are 1-based. The info's paging is neither reset nor read here.
		PBase.Page.Builder page = PBase.Page.newBuilder().setPageSize(150).setStartRow(1);
		List<POrderService.Execution> list = new LinkedList<>();
		POrderService.GetExecutionsHisResp resp;
		do {
			req.setPage(page);
			MEvent evt = new MEvent();
			evt.setObj(req.build());
			action(qs, TradeServiceDefines.QueryServiceDefine.GET_EXECUTIONS_HIS_REQ, evt);
			resp = evt.getObj(POrderService.GetExecutionsHisResp.class);
			checkStatus(resp.getStatus());
			list.addAll(resp.getExecutionList());
			// The next start comes from the reply's own start and size. With a total of 320,
			// starts 1, 151 and 301 return 150, 150 and 20 rows. The next start would be 321,
			// which is past 320, so the loop ends after three requests.
			page.setStartRow(resp.getPage().getStartRow() + resp.getPage().getPageSize());
		} while (resp.getPage().getPageSize() > 0 && resp.getPage().getTotalRow() >= page.getStartRow());
		return list;
	}
}
