/*
 * Fetches historical basket list orders and their legs from a query service. Each round builds a
 * GetListOrdersHisReq, sends it through action with code "356" and checks the returned status
 * before collecting results. queryHisListOrders lets the caller's page info drive paging:
 * initParam once, then updatePage before each request and hasNext against the server's total row
 * count. queryHisLegOrders starts from the default page and recurses, moving the start row forward
 * by one page size until the total row count is covered.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IBasketHisQueryApi;
import cms.tmx.api.trade.info.IHisQueryPageInfo;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.PBase;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class BasketHisQueryApiImpl<T> extends CallApi implements IBasketHisQueryApi<T> {
	@Inject
	private IBaseApi baseApi;
	@Inject
	private TradeServiceDefines.QueryServiceDefine qs;

	@Override
	public List<POrderService.ListOrder> queryHisListOrders(IHisQueryPageInfo<T> pageInfo, Integer processType)
			throws MException {
		MEvent me = new MEvent();
		PBase.OpUser ou = baseApi.getOpUser();
		POrderService.GetListOrdersHisReq.Builder GetListOrReqBuilder = POrderService.GetListOrdersHisReq.newBuilder();
		GetListOrReqBuilder.setOpUser(ou);
		GetListOrReqBuilder.setMarketGrp(pageInfo.getMarketGrp());
		GetListOrReqBuilder.setBeginDate(pageInfo.getBeginDate());
		GetListOrReqBuilder.setEndDate(pageInfo.getEndDate());
		
		String dimension = pageInfo.getDimension();
		// dimension must not be null, since equals is called on it. "1" filters by external
		// account ids and "2" by sub-account ids. Any other value adds neither list, so only
		// market group and date range restrict the query.
		if(dimension.equals("1")) {
			GetListOrReqBuilder.addAllExtAccntId(pageInfo.getExtAccntIdList());
		}else if(dimension.equals("2")) {
			GetListOrReqBuilder.addAllSubAccntId(pageInfo.getSubAccntIdList());
		}
		
		PBase.Page.Builder pbp = PBase.Page.newBuilder();
		POrderService.GetListOrdersHisResp resp = null;
		List<POrderService.ListOrder> rto = new LinkedList<POrderService.ListOrder>();
		// initParam runs once before the loop. The same request builder and MEvent are reused:
		// each round overwrites the page and replaces the event payload with a freshly built
		// request.
		pageInfo.initParam();
		do {
			pageInfo.updatePage(pbp);
			GetListOrReqBuilder.setPage(pbp.build());
			me.setObj(GetListOrReqBuilder.build());
			action(qs, "356", me);
			resp = me.getObj(POrderService.GetListOrdersHisResp.class);
			// The status is checked before the orders are added, so a page is collected only after
			// its status passes checkStatus.
			checkStatus(resp.getStatus());
			rto.addAll(resp.getOrdersList());
		} while (pageInfo.hasNext(resp.getPage().getTotalRow()));
		return rto;
	}
	

	@Override
	public List<POrderService.ListOrderLeg> queryHisLegOrders(String listId, String orderDate, Set<String> legIdList)
			throws MException {
		List<POrderService.ListOrderLeg> legList = new LinkedList<>();
		int index = 0;
		PBase.Page defaultPage = baseApi.getDefPage();
		queryHisLegOrdersByPage(legList, defaultPage, index, listId, orderDate, legIdList);
		return legList;
	}

	
	private void queryHisLegOrdersByPage(List<POrderService.ListOrderLeg> legList, PBase.Page queryPage,
			int index, String listId, String orderDate, Set<String> legidList) throws MException {
		MEvent me = new MEvent();
		POrderService.GetListOrdersHisReq.Builder GetListOrHisReqBuilder = POrderService.GetListOrdersHisReq.newBuilder();
		GetListOrHisReqBuilder.setOpUser(baseApi.getOpUser());
		// The leg query always uses market group "CCS", whatever market the caller works in.
		GetListOrHisReqBuilder.setMarketGrp("CCS");
		GetListOrHisReqBuilder.setListId(listId);
		GetListOrHisReqBuilder.setPage(queryPage);
		GetListOrHisReqBuilder.setOrdDate(orderDate);
		//add legid to query,if Empty,query all legs
		if (legidList != null && !legidList.isEmpty()) {
			GetListOrHisReqBuilder.addAllLegId(legidList);
		}
		me.setObj(GetListOrHisReqBuilder.build());
		action(qs, "356", me);
		POrderService.GetListOrdersHisResp resp = me.getObj(POrderService.GetListOrdersHisResp.class);
		checkStatus(resp.getStatus());
		// Only the first returned order's legs are collected, and a page with no orders adds
		// nothing.
		if (resp.getOrdersList().size() > 0) {
			legList.addAll(resp.getOrdersList().get(0).getLegsList());
		}
		// index counts the pages already fetched. With page size 50 and 120 rows: 120 > 50 gives
		// start row 51, 120 > 100 gives start row 101, and 120 > 150 stops. The recursion depth
		// equals the number of pages.
		if (resp.getPage().getTotalRow() > queryPage.getPageSize() * (++index)) {
			PBase.Page.Builder page = queryPage.toBuilder();
			page.setStartRow(queryPage.getPageSize() * index + 1);
			queryHisLegOrdersByPage(legList, page.build(), index, listId, orderDate, legidList);
		}
	}
}
