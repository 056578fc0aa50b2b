/*
 * Fetches order records from remote query services and collects them into lists. Each query builds
 * a protobuf request, sets it on a new MEvent, and sends it through action() with a service define
 * and a numeric code. It then reads the typed response back off the same event, and most methods
 * pass its status to checkStatus. Single orders use code "265" with an Any-packed extra chosen by
 * market group. Cross orders use "264", and hedge strategy orders go to the strategy service with
 * "010". Multi-page reads recurse, appending each page to a list the caller owns.
 */
package cms.tmx.api.trade.imp;

import cms.tmx.api.CallApi;
import cms.tmx.api.TradeServiceDefines;
import cms.tmx.api.mng.imp.BaseApiImpl;
import cms.tmx.api.trade.IQueryOrderApi;
import cms.tmx.api.trade.info.IPageInTurn;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PCcsExtra;
import cms.tmx.datatype.message.PCtpExtra;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.datatype.proto.strategy.PStrategy;

import com.google.protobuf.Any;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**   
* @Description:查询委托接口相关
* 
*/
@Creatable
public class QueryOrderApiImpl extends CallApi implements IQueryOrderApi {

	/**
	 * Written to only in queryOneFutureCrossOrderByPage, where it records how long the interface
	 * call took.
	 */
	private static final Logger logger = LogManager.getLogger(QueryOrderApiImpl.class);

	/**
	 * Gives the operating user stamped on every request, and the default page that the non-InTurn
	 * queries start from.
	 */
	@Inject
	private BaseApiImpl baseApi;
	
	/**
	 * Target of action() with code "265" for single orders and "264" for cross orders.
	 */
	@Inject
	private TradeServiceDefines.QueryServiceDefine queryService;
	
	/**
	 * Target of action() only for the hedge order query, with code "010".
	 */
	@Inject
	private TradeServiceDefines.FutureStrategyServiceDefine futureService;
	
	/**
	 * Starts the recursive page walk from the default page with an empty list, so the result holds
	 * every page's orders in arrival order; an MException on any page aborts the call and the
	 * partial list is lost.
	 */
	@Override
	public List<POrderService.SingleOrder> queryOrders(String marketGrp, String extAccntId, String subAccId, String resourceId,
			String reference)
			throws MException {

		// 定义成员
		List<POrderService.SingleOrder> singleOrderList = new LinkedList<POrderService.SingleOrder>();
		// 分页
		PBase.Page defPage = baseApi.getDefPage();
		// 按分页查询
		queryOrdersByPage(marketGrp, extAccntId, subAccId, resourceId, reference, singleOrderList, defPage, 0);

		// 返回
		return singleOrderList;
	}

	/**
	 * 按分页查询委托列表
	 * @param marketGrp
	 * @param extAccntId
	 * @param resourceId 
	 * @param reference 
	 * @param singleOrderList
	 * @param defPage
	 * @param pageIndex
	 * @throws MException 
	 */
	private void queryOrdersByPage(String marketGrp, String extAccntId,  String subAccId, String resourceId,
			String reference, List<POrderService.SingleOrder> singleOrderList,
			PBase.Page defPage, int pageIndex) throws MException {
		
		// 定义查询请求事件
		MEvent event = new MEvent();

		// 定义请求
		POrderService.GetSingleOrdersReq.Builder builder = POrderService.GetSingleOrdersReq.newBuilder();
		// These fields stay the same on every page; only the page changes between recursive calls.
		builder.setOpUser(baseApi.getOpUser());
		builder.setMarketGrp(marketGrp);
		builder.setPage(defPage); // 分页
		builder.setResourceId(resourceId);
		builder.setReference(reference);

		// 附加对象
		Message o = null;
		// FUTURES sends an extra carrying only the external account, while CCS also carries the
		// sub-account.
		if ("FUTURES".equals(marketGrp)) {
			// CTP
			PCtpExtra.CTPSingleOrdersReq.Builder extra = PCtpExtra.CTPSingleOrdersReq.newBuilder();
			extra.setExtAccntId(extAccntId);
			o = extra.build();
		} else if ("CCS".equals(marketGrp)) {
			// CMS
			PCcsExtra.CcsSingleOrdersReq.Builder extra = PCcsExtra.CcsSingleOrdersReq.newBuilder();
			extra.setExtAccntId(extAccntId);
			extra.setSubAccntId(subAccId);
			o = extra.build();
		}
		// Paging after the call uses the page size the server returned, not the one requested:
		// with start 1, returned size 100 and total 250, requests go to start 101, then 201, then
		// stop because 250 is not above 300; a returned size of 0 stops at once.
		builder.setObject(Any.pack(o));

		// 设置被调用方法参数
		event.setObj(builder.build());

		// 调用服务方法
		action(queryService, "265", event);

		// 解析返回
		POrderService.GetSingleOrdersResp resp = event.getObj(POrderService.GetSingleOrdersResp.class);

		// 非成功判断
		checkStatus(resp.getStatus());

		// 添加
		singleOrderList.addAll(resp.getOrderList());

		// 本次查询的记录条数
		if (resp.getPage().getPageSize() == 0) {

			// 查询不到更多新增的记录
			return;
		}

		// 按分页查询
		if (resp.getPage().getTotalRow() > (defPage.getStartRow() + resp.getPage().getPageSize()) - 1) {

			// 分页
			PBase.Page.Builder pageBuilder = defPage.toBuilder();
			// 下一页行号
			pageBuilder.setStartRow(defPage.getStartRow() + resp.getPage().getPageSize());

			// 继续查询
			queryOrdersByPage(marketGrp, extAccntId, subAccId, resourceId, reference, singleOrderList, pageBuilder.build(),
					pageIndex);
		}
	}
	
	/**
	 * Reads CCS cross orders for one account; unless isSubscribe is true only the first page is
	 * read. The next start is pageSize*pageIndex+1 from the requested size: with size 50 and total
	 * 120, starts go 51, 101, then stop since 120 is not above 150.
	 */
	private void queryEtfOrdersByPage(List<POrderService.CrossOrder> list,
			PBase.Page defPage, 
			int pageIndex, 
			boolean isSubscribe, 
			String extAccntId) throws MException {
		
		// 定义查询请求事件
		MEvent event = new MEvent();

		// 定义请求
		POrderService.GetCrossOrdersReq.Builder hBuilder = POrderService.GetCrossOrdersReq.newBuilder();
		hBuilder.setOpUser(baseApi.getOpUser());
		// The market group is fixed here, so callers cannot choose it.
		hBuilder.setMarketGrp("CCS");
		hBuilder.setExtAccntId(extAccntId);
		hBuilder.setPage(defPage);

		// 设置被调用方法参数
		event.setObj(hBuilder.build());

		// 调用服务方法
		action(queryService, "264", event);

		// 解析返回
		POrderService.GetCrossOrdersResp resp = event.getObj(POrderService.GetCrossOrdersResp.class);
		
		// 非成功判断
		checkStatus(resp.getStatus());
		
		// 添加
		list.addAll(resp.getCrossOrderList());
		
		// 不需要订阅
		if (!isSubscribe) {
			// Without the flag, the rest of totalRow is ignored and the list holds one page at
			// most.
			return;
		}
	
		//　本次查询的页开始
		if (resp.getPage().getTotalRow() > (defPage.getPageSize() * (++pageIndex))) {

			// 分页
			PBase.Page.Builder pageBuilder = defPage.toBuilder();
			// 下一页行号
			pageBuilder.setStartRow(defPage.getPageSize() * pageIndex + 1);

			// 继续查询
			queryEtfOrdersByPage(list, pageBuilder.build(), pageIndex, isSubscribe, extAccntId);
		}
	}
	
	/**
	 * Same paging as queryEtfOrdersByPage, but for FUTURES, and it also filters on the external
	 * secondary account.
	 */
	private void queryFutureCrossOrderByPage(List<POrderService.CrossOrder> list,
			PBase.Page defPage, 
			int pageIndex, 
			String extAccntId,
			String extSecAccntId,
			boolean isSubscribe) throws MException {
		
		// 定义查询请求事件
		MEvent event = new MEvent();

		// 定义请求
		POrderService.GetCrossOrdersReq.Builder hBuilder = POrderService.GetCrossOrdersReq.newBuilder();
		hBuilder.setOpUser(baseApi.getOpUser());
		hBuilder.setMarketGrp("FUTURES");
		hBuilder.setExtAccntId(extAccntId);
		hBuilder.setExtSecAccntId(extSecAccntId);
		hBuilder.setPage(defPage);

		// 设置被调用方法参数
		event.setObj(hBuilder.build());

		// 调用服务方法
		action(queryService, "264", event);

		// 解析返回
		POrderService.GetCrossOrdersResp resp = event.getObj(POrderService.GetCrossOrdersResp.class);
		
		// 非成功判断
		checkStatus(resp.getStatus());
		
		// 添加
		list.addAll(resp.getCrossOrderList());
		
		// 不需要订阅
		if (!isSubscribe) {
			return;
		}
	
		//　本次查询的页开始
		if (resp.getPage().getTotalRow() > (defPage.getPageSize() * (++pageIndex))) {

			// 分页
			PBase.Page.Builder pageBuilder = defPage.toBuilder();
			// 下一页行号
			pageBuilder.setStartRow(defPage.getPageSize() * pageIndex + 1);

			// 继续查询
			queryFutureCrossOrderByPage(list, pageBuilder.build(), pageIndex, extAccntId, extSecAccntId, isSubscribe);
		}
	}
	
	/**
	 * 根据OrderId列表批量查询委托
	 * @param marketGrp
	 * @param extAccntId
	 * @param listOrderIds
	 * @return
	 * @throws MException
	 */ 
	@Override
	public List<POrderService.SingleOrder> queryOrders(String marketGrp, String extAccntId, List<String> listOrderIds) throws MException{
		// Orders are sent in batches of 150 ids. For 320 ids, m=2 and n=20, so the loop runs three
		// times: [0,150), [150,300), then the tail [300,320). For 300 ids it runs twice, and an
		// empty list makes no call and returns an empty list.
		List<POrderService.SingleOrder> liste = new ArrayList<>();
		List<String> list = new LinkedList<>();
		int m = listOrderIds.size() / 150;
		int n = listOrderIds.size() % 150;
		// The loop runs m + 1 times only when there is a partial last batch (n > 0), so no pass
		// sends an empty id list.
		for(int i = 0; i < (n > 0 ? m+1 : m); i++) {
			
			if(i == m) {
				// Only the last pass takes the partial tail; subList gives views of the caller's
				// list, so that list must not change in size during the call.
				list = listOrderIds.subList(m*150, m*150 + n);
			}else {
				list = listOrderIds.subList(i*150, (i+1)*150);
			}
			// Results are appended in batch order; an exception in any batch discards the batches
			// already read.
			liste.addAll(queryTwoHundredOrders(marketGrp, extAccntId, list));
		}
		return liste;
	}
	/**
	 *  每次查询发送150条
	 * @param marketGrp
	 * @param extAccntId
	 * @param listOrderIds
	 * @return
	 * @throws MException
	 */
	private List<POrderService.SingleOrder> queryTwoHundredOrders(String marketGrp, String extAccntId, List<String> listOrderIds) throws MException{

		// Sends one request with the given ids and the default page, and returns that response's
		// orders; no further pages are requested.
		MEvent event = new MEvent();//默认构造函数调用
		PBase.Page defPage = baseApi.getDefPage();

		POrderService.GetSingleOrdersReq.Builder builder = POrderService.GetSingleOrdersReq.newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		builder.setMarketGrp(marketGrp);
		builder.addAllOrderId(listOrderIds);
		builder.setPage(defPage);

		// 附加对象
		Message o = null;
		if ("FUTURES".equals(marketGrp)) {
			// CTP
			PCtpExtra.CTPSingleOrdersReq.Builder extra = PCtpExtra.CTPSingleOrdersReq.newBuilder();
			extra.setExtAccntId(extAccntId);
			o = extra.build();
		} else if ("CCS".equals(marketGrp)) {
			// CMS
			PCcsExtra.CcsSingleOrdersReq.Builder extra = PCcsExtra.CcsSingleOrdersReq.newBuilder();
			// Unlike the other single-order requests, the CCS extra here has no sub-account.
			extra.setExtAccntId(extAccntId);
			o = extra.build();
		}
		builder.setObject(Any.pack(o));

		event.setObj(builder.build());
		// Prints each id batch to standard error before the call.
		System.err.println(listOrderIds);
		action(queryService, "265", event);

		POrderService.GetSingleOrdersResp resp = event.getObj(POrderService.GetSingleOrdersResp.class);
		checkStatus(resp.getStatus());

		return resp.getOrderList();
	}
	

	/**
	 * Starts at the default page with index 0; isSubscribe decides whether pages after the first
	 * are read.
	 */
	@Override
	public List<POrderService.CrossOrder> queryEtfOrders(boolean isSubscribe, String extAccntId) throws MException {
		
		// 定义成员
		List<POrderService.CrossOrder> list = new LinkedList<>();
		// 分页
		PBase.Page defPage = baseApi.getDefPage();
		// 第一页
		int pageIndex = 0;
		// 按分页查询
		queryEtfOrdersByPage(list, defPage, pageIndex, isSubscribe, extAccntId);
		
		// 返回
		return list;
	}
	
	/**
	 * Futures form of queryEtfOrders, filtered also by the external secondary account.
	 */
	@Override
	public List<POrderService.CrossOrder> queryFutureCrossOrder(String extAccntId, String extSecAccntId, boolean isSubscribe) throws MException {
		// 定义成员
		List<POrderService.CrossOrder> list = new LinkedList<>();
		// 分页
		PBase.Page defPage = baseApi.getDefPage();
		// 第一页
		int pageIndex = 0;
		// 按分页查询
		queryFutureCrossOrderByPage(list, defPage, pageIndex, extAccntId, extSecAccntId, isSubscribe);
		
		// 返回
		return list;
	}
	
	/**
	 * Limits the futures cross-order query to the given cross ids; it pages like the other
	 * cross-order queries.
	 */
	@Override
	public List<POrderService.CrossOrder> queryOneFutureCrossOrder(List<String> crossId, boolean isSubscribe, String extAccntId, String extSecAccntId) throws MException {
		
		// 定义成员
		List<POrderService.CrossOrder> list = new LinkedList<>();
		// 分页
		PBase.Page defPage = baseApi.getDefPage();
		// 第一页
		int pageIndex = 0;
		// 按分页查询
		queryOneFutureCrossOrderByPage(crossId, list, defPage, pageIndex, isSubscribe, extAccntId, extSecAccntId);
		
		// 返回
		return list;
	}
	
	/**
	 * Looks up one CCS cross order by id and returns the first match.
	 */
	@Override
	public POrderService.CrossOrder queryOneEtfOrder(String crossId, boolean isSubscribe, String extAccntId) throws MException {

		// 定义成员
		List<POrderService.CrossOrder> list = new LinkedList<>();
		// 分页
		PBase.Page defPage = baseApi.getDefPage();
		// 第一页
		int pageIndex = 0;
		// 按分页查询
		queryOneEtfOrderByPage(crossId, list, defPage, pageIndex, isSubscribe, extAccntId);
		
		// Returns null when nothing matched, so callers must check for null.
		if (list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	private void queryOneEtfOrderByPage(String crossId,
			List<POrderService.CrossOrder> list, 
			PBase.Page defPage, 
			int pageIndex, 
			boolean isSubscribe,
			String extAccntId) throws MException {
		
		// 定义查询请求事件
		MEvent event = new MEvent();

		// 定义请求
		POrderService.GetCrossOrdersReq.Builder hBuilder = POrderService.GetCrossOrdersReq.newBuilder();
		hBuilder.setOpUser(baseApi.getOpUser());
		hBuilder.setMarketGrp("CCS");
		hBuilder.setPage(defPage);

		// Only the single given id is added as a filter.
		hBuilder.addCrossId(crossId);
		hBuilder.setExtAccntId(extAccntId);
		
		// 设置被调用方法参数
		event.setObj(hBuilder.build());

		// 调用服务方法
		action(queryService, "264", event);

		// 解析返回
		POrderService.GetCrossOrdersResp resp = event.getObj(POrderService.GetCrossOrdersResp.class);

		// 非成功判断
		checkStatus(resp.getStatus());

		// 添加
		list.addAll(resp.getCrossOrderList());

		// 不需要订阅
		if (!isSubscribe) {
			return;
		}

		//本次查询的页开始
		if (resp.getPage().getTotalRow() > (defPage.getPageSize() * (++pageIndex))) {

			// 分页
			PBase.Page.Builder pageBuilder = defPage.toBuilder();
			// 下一页行号
			pageBuilder.setStartRow(defPage.getPageSize() * pageIndex + 1);

			// 继续查询
			queryOneEtfOrderByPage(crossId, list, pageBuilder.build(), pageIndex, isSubscribe, extAccntId);
		}
	}
	
	/**
	 * Like queryOneEtfOrderByPage, but for FUTURES, with a list of cross ids and the secondary
	 * account.
	 */
	private void queryOneFutureCrossOrderByPage(List<String> crossIds,
			List<POrderService.CrossOrder> list, 
			PBase.Page defPage, 
			int pageIndex, 
			boolean isSubscribe,
			String extAccntId,
			String extSecAccntId) throws MException {
		
		// 定义查询请求事件
		MEvent event = new MEvent();

		// 定义请求
		POrderService.GetCrossOrdersReq.Builder hBuilder = POrderService.GetCrossOrdersReq.newBuilder();
		hBuilder.setOpUser(baseApi.getOpUser());
		hBuilder.setMarketGrp("FUTURES");
		hBuilder.setPage(defPage);

		hBuilder.addAllCrossId(crossIds);
		hBuilder.setExtAccntId(extAccntId);
		hBuilder.setExtSecAccntId(extSecAccntId);
		
		// 设置被调用方法参数
		event.setObj(hBuilder.build());
		// The time taken covers only the action() call; it is logged with the id list before the
		// response is read.
		long startTime = System.currentTimeMillis();
		// 调用服务方法
		action(queryService, "264", event);
		
		logger.error("做市单推送查询，纯接口：" + (System.currentTimeMillis() - startTime) + 
				", crossIdList: " + crossIds);

		// 解析返回
		POrderService.GetCrossOrdersResp resp = event.getObj(POrderService.GetCrossOrdersResp.class);

		// 非成功判断
		checkStatus(resp.getStatus());

		// 添加
		list.addAll(resp.getCrossOrderList());

		// 不需要订阅
		if (!isSubscribe) {
			return;
		}

		//本次查询的页开始
		if (resp.getPage().getTotalRow() > (defPage.getPageSize() * (++pageIndex))) {

			// 分页
			PBase.Page.Builder pageBuilder = defPage.toBuilder();
			// 下一页行号
			pageBuilder.setStartRow(defPage.getPageSize() * pageIndex + 1);

			// 继续查询
			queryOneFutureCrossOrderByPage(crossIds, list, pageBuilder.build(), pageIndex, isSubscribe, extAccntId, extSecAccntId);
		}
	}

	/**
	 * Keeps all paging state in the page object: the result list, startRow, pageSize and totalRow
	 * are read and written there, so a caller can step through pages across calls. Within one call
	 * it recurses only to fill a page the server returned in part. Unlike queryOrdersByPage, it
	 * does not pass the status to checkStatus.
	 */
	@Override
	public void queryOrdersInTurn(IPageInTurn<String,String,POrderService.SingleOrder> page, 
			String marketGrp, 
			String extAccntId,
			String subAccId,
			String resourceId, 
			String reference, 
			boolean isUnfinishedOrder
			) throws MException {

		// Created lazily, so rows from earlier turns on the same page object are kept and grow.
		if (page.getResList() == null) {
			page.setResList(new LinkedList<>());
		}
		
		// 定义查询请求事件
		MEvent event = new MEvent();

		// 定义请求
		POrderService.GetSingleOrdersReq.Builder builder = POrderService.GetSingleOrdersReq.newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		builder.setMarketGrp(marketGrp);
		// The request page comes from buildPage on the page object's current state, which the
		// recursion below changes.
		builder.setPage(buildPage(page)); // 分页
		builder.setResourceId(resourceId);
		builder.setReference(reference);
		if (isUnfinishedOrder) {
			// Added only when unfinished orders are asked for; otherwise the field is left unset.
			builder.setEndOrdStatus(2);
		}

		// 附加对象
		Message o = null;
		if ("FUTURES".equals(marketGrp)) {
			// CTP
			PCtpExtra.CTPSingleOrdersReq.Builder extra = PCtpExtra.CTPSingleOrdersReq.newBuilder();
			extra.setExtAccntId(extAccntId);
			o = extra.build();
		} else if ("CCS".equals(marketGrp)) {
			// CMS
			PCcsExtra.CcsSingleOrdersReq.Builder extra = PCcsExtra.CcsSingleOrdersReq.newBuilder();
			extra.setExtAccntId(extAccntId);
			extra.setSubAccntId(subAccId);
			o = extra.build();
		}
		builder.setObject(Any.pack(o));

		// 设置被调用方法参数
		event.setObj(builder.build());

		// 调用服务方法
		action(queryService, "265", event);

		// 解析返回
		POrderService.GetSingleOrdersResp resp = event.getObj(POrderService.GetSingleOrdersResp.class);

		// 添加
		int querySize = resp.getOrderList().size();
		page.getResList().addAll(resp.getOrderList());
		page.setTotalRow(resp.getPage().getTotalRow());
		// The size is checked against the list built up over all turns, so it stops once the whole
		// total is held, or at once when the server returns nothing.
		if (querySize == 0 || page.getResList().size() == resp.getPage().getTotalRow()) {			// 空, 最后一页
			return;
		}
		// A full page ends this turn; moving on to the next page is up to the caller.
		if (querySize >= page.getPageSize()) {	// 返回的个数等于每页的个数
			return;
		}
		
		// 有可能请求的pagesize太大，返回的个数少于每页的个数
		page.setStartRow(page.getStartRow() + querySize);
		// Example: a start of 1 and size 500 return 200 of 1000 rows, so the next request is start
		// 201 and size 300. If it returns 300, the rule above stops; the page object keeps start
		// 201 and size 300.
		page.setPageSize(page.getPageSize() - querySize);
		
		// 下一页
		queryOrdersInTurn(page, marketGrp, extAccntId, subAccId, resourceId, reference, isUnfinishedOrder);
	}
	
	/**
	 * hedgefund委托分页查询
	 * @param page
	 * @param extSecAcct
	 * @param selectFlag
	 * @throws MException
	 */
	@Override
	public void queryHedgeOrdersInTurn(
			IPageInTurn<String, String, PStrategy.SingleOrder> page, List<String> extSecAcct,
			int selectFlag) throws MException{

		// Same turn-based paging as queryOrdersInTurn, but against the strategy service. Its
		// requests filter on the secondary accounts and the select flag, which pass through
		// unchanged. Like queryOrdersInTurn, it does not pass the status to checkStatus.
		if (page.getResList() == null) {
			page.setResList(new LinkedList<>());
		}
		
		// 定义查询请求事件
		MEvent event = new MEvent();

		PStrategy.GetSingleOrdersReq.Builder builder = PStrategy.GetSingleOrdersReq.newBuilder();
		builder.setOpUser(baseApi.getOpUser());
		builder.setPage(buildPage(page)); // 分页
		builder.addAllExtSecAccntId(extSecAcct);
		builder.setSelectOrderFlag(selectFlag);
		
		// 设置被调用方法参数
		event.setObj(builder.build());
		
		// 调用服务方法
		action(futureService, "010", event);

		// 解析返回
		PStrategy.GetSingleOrdersResp resp = event.getObj(PStrategy.GetSingleOrdersResp.class);

		// 添加
		int querySize = resp.getSingleOrderList().size();
		page.getResList().addAll(resp.getSingleOrderList());
		page.setTotalRow(resp.getPage().getTotalRow());
		// Stops on an empty reply, or once the accumulated list matches the reported total.
		if (querySize == 0 || page.getResList().size() == resp.getPage().getTotalRow()) {			// 空, 最后一页
			return;
		}
		if (querySize >= page.getPageSize()) {	// 返回的个数等于每页的个数
			return;
		}

		// 有可能请求的pagesize太大，返回的个数少于每页的个数
		page.setStartRow(page.getStartRow() + querySize);
		// Narrows the request to the rows still missing from this page before recursing.
		page.setPageSize(page.getPageSize() - querySize);

		// 下一页
		queryHedgeOrdersInTurn(page, extSecAcct, selectFlag);
	}
}
