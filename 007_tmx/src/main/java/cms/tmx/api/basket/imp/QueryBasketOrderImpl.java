/*
 * Fetches basket orders and their legs from the query service. Each request is a GetListOrdersReq
 * sent under service code "268" and carries the operator user from baseApi and market group "CCS".
 * The three public order queries start from baseApi's default page and call queryOrdersByPage.
 * That method sends one request, appends the returned orders to a list shared across calls, and
 * recurses with a later start row while the reported total exceeds what has been fetched. Legs are
 * fetched in two ways. One is driven by a caller's IPageInTurn, whose start row, page size, result
 * list and total it updates. The other walks pages from the default page and collects the legs of
 * the first returned order.
 */
package cms.tmx.api.basket.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.basket.IQueryBasketOrderApi;
import cms.tmx.api.mng.imp.BaseApiImpl;
import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.PBase;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class QueryBasketOrderImpl extends CallApi implements IQueryBasketOrderApi {

	@Inject
	private BaseApiImpl baseApi;
	
	@Inject
	private TradeServiceDefines.QueryServiceDefine queryService;

	@Override
	public POrderService.ListOrder queryOrder(String listId) throws MException {
		List<POrderService.ListOrder> listOrderList = new LinkedList<POrderService.ListOrder>();
		// Iteration counter for queryOrdersByPage. It starts at 0 and is pre-incremented there, so
		// the first page counts as 1.
		int i = 0;
		PBase.Page defPage = baseApi.getDefPage();
		queryOrdersByPage(listOrderList, listId, null, null, null, defPage, i);
		// If the service returns no order, get(0) on the empty LinkedList throws
		// IndexOutOfBoundsException instead of returning null. If several orders come back, only
		// the first is returned.
		return listOrderList.get(0);
	}

	@Override
	public List<POrderService.ListOrder> queryOrderByResource(List<String> resourceIds) throws MException {
		List<POrderService.ListOrder> listOrderList = new LinkedList<POrderService.ListOrder>();
		int i = 0;
		PBase.Page defPage = baseApi.getDefPage();
		queryOrdersByPage(listOrderList, null, null, null, resourceIds, defPage, i);
		return listOrderList;
	}

	@Override
	public List<POrderService.ListOrder> queryOrders(List<String> extAccntIds, List<String> subAccntIds) throws MException {
		List<POrderService.ListOrder> listOrderList = new LinkedList<POrderService.ListOrder>();
		// With no account filter at all, the method returns an empty list and sends no request.
		if ((extAccntIds == null || extAccntIds.isEmpty()) && (subAccntIds == null || subAccntIds.isEmpty())) {
			return listOrderList;
		}
		int i = 0;
		PBase.Page defPage = baseApi.getDefPage();
		queryOrdersByPage(listOrderList, null, extAccntIds, subAccntIds, null, defPage, i);
		return listOrderList;
	}

	/**
	 * 通过page的方式，依次获得多页的ListOrder
	 * 而且，要递归...
	 * 
	 * @param listOrderList 存储返回值的列表
	 * @param listId        篮子指令编号
	 * @param extAccntIds   外部账户
	 * @param subAccntIds   子账户
	 * @param resourceIds   来源指令号
	 * @param defPage       默认的page
	 * @param recursive     迭代标记,当前迭代次数
	 * @throws MException
	 */
	private void queryOrdersByPage(List<POrderService.ListOrder> listOrderList //
			, String listId//
			, List<String> extAccntIds //
			, List<String> subAccntIds//
			, List<String> resourceIds//
			, PBase.Page defPage//
			, int recursive) throws MException {
		MEvent event = new MEvent();
		POrderService.GetListOrdersReq.Builder builder = POrderService.GetListOrdersReq.newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		builder.setMarketGrp("CCS");
		// Null filters leave the request fields unset. A non-null empty list adds no ids.
		if (listId != null)
			builder.setListId(listId);
		if (extAccntIds != null)
			builder.addAllExtAccntId(extAccntIds);
		if (subAccntIds != null)
			builder.addAllSubAccntId(subAccntIds);
		if (resourceIds != null)
			builder.addAllResourceId(resourceIds);
		builder.setPage(defPage);

		event.setObj(builder.build());
		// action replaces the event's object with the response, which is then read back from the
		// same event.
		action(queryService, "268", event);
		POrderService.GetListOrdersResp resp = event.getObj(POrderService.GetListOrdersResp.class);
		checkStatus(resp.getStatus());
		// Pages append to the one list passed down the recursion, so results keep server order
		// across pages.
		listOrderList.addAll(resp.getOrdersList());
		// 递归条件: 返回的总数 totalRow > 单页返回的数量 * 迭代次数。
		if (resp.getPage().getTotalRow() > defPage.getPageSize() * (++recursive)) {
			// 克隆正常的defPage，更新starRow使正常递归
			PBase.Page.Builder pageBuilder = defPage.toBuilder();
			// Start rows are 1-based. With page size 100 and totalRow 250, the first call raises
			// the counter to 1 and moves on to row 101 because 250 > 100. The second raises it to
			// 2 and moves on to row 201 because 250 > 200. The third stops because 250 > 300
			// fails. toBuilder keeps the page size, so every step uses the same size.
			pageBuilder.setStartRow(defPage.getPageSize() * recursive + 1);
			queryOrdersByPage(listOrderList, listId, extAccntIds, subAccntIds, resourceIds, pageBuilder.build(),
					recursive);
		}
	}

	@Override
	public void queryListOrderLegsByPage(IPageInTurn<Object, String, POrderService.ListOrderLeg> page) throws MException {
		List<POrderService.ListOrderLeg> listOrderLegsList = null;
		// The caller's list is reused so that repeated and recursive calls accumulate into it. A
		// CopyOnWriteArrayList is created only when the caller supplied none.
		if (page.getResList() == null) {// if resList is null,new a empty list;
			listOrderLegsList = new CopyOnWriteArrayList<POrderService.ListOrderLeg>();
		} else {
			listOrderLegsList = page.getResList();
		}

		MEvent event = new MEvent();
		POrderService.GetListOrdersReq.Builder builder = POrderService.GetListOrdersReq.newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		builder.setMarketGrp("CCS");
		// The page's param is sent as the list id.
		builder.setListId(page.getParam());
		PBase.Page.Builder pageBuilder = PBase.Page.newBuilder();
		pageBuilder.setPageSize(page.getPageSize());
		pageBuilder.setStartRow(page.getStartRow());
		builder.setPage(pageBuilder.build());
		event.setObj(builder.build());
		action(queryService, "268", event);
		POrderService.GetListOrdersResp resp = event.getObj(POrderService.GetListOrdersResp.class);
		checkStatus(resp.getStatus());
		if (resp.getOrdersList().size() > 0) {
			// Only the legs of the first returned order are collected.
			listOrderLegsList.addAll(resp.getOrdersList().get(0).getLegsList());
		}
		page.setResList(listOrderLegsList);
		// totalRow is overwritten with each response's value, so after recursion the page holds
		// the last one.
		page.setTotalRow(resp.getPage().getTotalRow());
		int resSize = resp.getOrdersList().size() > 0 ? resp.getOrdersList().get(0).getLegsList().size() : 0;
		if (resSize == 0)
			return;
		// A short page triggers a refill: the start row moves past what arrived and the page size
		// shrinks by the same count. For example, with size 50 from row 1, 30 legs give a new
		// start of 31 and size 20. Recursion stops once a response fills the remaining size or
		// returns no legs. The caller's page ends with the advanced values.
		if (resSize < page.getPageSize()) {
			page.setStartRow(page.getStartRow() + resSize);
			page.setPageSize(page.getPageSize() - resSize);
			queryListOrderLegsByPage(page);
		}
	}
	
	@Override
	public List<POrderService.ListOrderLeg> queryListOrderLegs(String listId, Set<String> legIdList) throws MException {
		List<POrderService.ListOrderLeg> listOrderLegsList = new LinkedList<POrderService.ListOrderLeg>();
		int i = 0;
		PBase.Page defPage = baseApi.getDefPage();
		// Walks pages from baseApi's default page, with the counter starting at 0.
		queryListOrderLegsByPage(listOrderLegsList, defPage, i, listId, legIdList);
		return listOrderLegsList;
	}

	/**
	 * 通过page的方式，依次获得多页的ListOrderLeg
	 * 而且，要递归...
	 * 
	 * @param listOrderLegsList 存储返回值的列表
	 * @param defPage           默认的page
	 * @param recursive         迭代标记
	 * @param listId            篮子指令编号
	 * @param legIdList         腿编号
	 * @throws MException
	 */
	private void queryListOrderLegsByPage(List<POrderService.ListOrderLeg> listOrderLegsList //
			, PBase.Page defPage//
			, int recursive //
			, String listId//
			, Set<String> legIdList) throws MException {
		MEvent event = new MEvent();
		POrderService.GetListOrdersReq.Builder builder = POrderService.GetListOrdersReq.newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		builder.setMarketGrp("CCS");
		builder.setListId(listId);
		builder.setPage(defPage);
		// The leg filter is sent only when it has at least one id.
		if (legIdList != null && !legIdList.isEmpty()) {
			builder.addAllLegId(legIdList);
		}

		event.setObj(builder.build());
		action(queryService, "268", event);
		POrderService.GetListOrdersResp resp = event.getObj(POrderService.GetListOrdersResp.class);
		checkStatus(resp.getStatus());
		int respSize = 0;
		// An empty response, or a first order without legs, ends the walk.
		if (resp.getOrdersList().size() > 0 && resp.getOrdersList().get(0).getLegsList().size() > 0) {
			respSize = resp.getOrdersList().get(0).getLegsList().size();
			listOrderLegsList.addAll(resp.getOrdersList().get(0).getLegsList());
			// 递归条件: 返回的总数 totalRow > 当前页数据的终点序号 startRow - 1 + 单页返回的数量
			if (resp.getPage().getTotalRow() > defPage.getStartRow() + respSize - 1) {
				// 克隆正常的defPage，更新starRow使正常递归
				PBase.Page.Builder pageBuilder = defPage.toBuilder();
				// The next start is the current start plus the legs received. With totalRow 230
				// and 100 legs per page, rows 1, 101 and 201 are requested, and the walk ends when
				// 230 > 230 fails. The counter passes through unchanged and plays no part in the
				// stop rule.
				pageBuilder.setStartRow(defPage.getStartRow() + respSize);
				queryListOrderLegsByPage(listOrderLegsList, pageBuilder.build(), recursive, listId, legIdList);
			}
		} else {
			return;
		}
	}
}
