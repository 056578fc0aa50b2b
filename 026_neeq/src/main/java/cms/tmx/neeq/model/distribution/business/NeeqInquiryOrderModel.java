/*
 * Keeps the subscription (bid) orders for NEEQ common-issue instruments in sync: query loads
 * today's orders page by page, and onPush merges pushed order events. Both paths fill the
 * inherited list and map, set the share unit and user name on each order, then call changed().
 * Each push is checked against statusMap while holding its lock, so an order's status number never
 * moves backwards. The inherited isUnfinishedOrder flag decides whether pushes keep only
 * cancellable orders or update every order. getOrdersById and hasEffectiveOrder then read the
 * loaded list by issue id.
 */
package cms.tmx.neeq.model.distribution.business;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.dto.GetSingleOrdersReq;
import cms.tmx.http.api.strategy.dto.GetSingleOrdersResp;
import cms.tmx.http.api.strategy.dto.OrdEvent;
import cms.tmx.http.api.strategy.dto.OrdStatus;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.neeq.model.NeeqOrderModel;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 申购委托, 查询, 推送, 数据
 */
@Singleton
@Creatable
public class NeeqInquiryOrderModel extends NeeqOrderModel {
	/**
	 * The same market indicator filters pushed orders and is the instrument filter of the query
	 * request, so both paths cover the same set of orders.
	 */
	private static final String COMMON_ISSUE = "COMMON_ISSUE";

	@Override
	protected void onPush(MEvent event) {
		JsonObject obj = (JsonObject) event.getObj();

		OrdEvent ordEvent = gson.fromJson(obj, OrdEvent.class);

		for (SingleOrder order : ordEvent.getOrder()) {
			// 只处理新三板市场
			if (!"NEEQ".equals(order.getInstrument().getMarket())) {
				// Only this order is skipped; the remaining orders in the event still run.
				continue;
			}

			// 存量发行股票
			if (!COMMON_ISSUE.equals(order.getInstrument().getMarketIndicator())) {
				continue;
			}

			// 买
			if (!Side.SIDE_BID.equals(order.getSide())) {
				continue;
			}

			// Enrichment happens only after all three filters pass, so orders from other markets,
			// indicators or sides never reach statusMap or list.
			order.setExtraFields();

			// 设置单位
			order.setUnit("股");
			order.setUserName(userService.getUserName(order.getUserId()).get());
			logger.error((isUnfinishedOrder ? "未完成+++" : "委托+++") //
			        + " (" //
			        + "sysOrderId:" + order.getOrderId() //
			        + ", orderId:" + order.getOrderId() //
			        + ", price:" + order.getPrice() //
			        + ", status:" + order.getOrdStatus() //
			        + ", qty:" + order.getOrderQty() //
			        + ", dealQty:" + order.getCumQty() //
			        + ")" //
			        + " hashCode:" //
			        + System.identityHashCode(this) //
			        + "_" //
			        + order.getOrderId() //
			);

			// The read, compare and write of statusMap happen under one lock, so two concurrent
			// pushes for the same order cannot both pass the check with a stale stored status.
			synchronized (statusMap) {
				String sysOrderId = order.getOrderId();
				Integer statusOld = statusMap.get(sysOrderId);
				Integer statusNow = getStatusNo(order);

				logger.error(//
				        (isUnfinishedOrder ? "未完成---" : "委托---") //
				                + ", " //
				                + "sysOrderId:" //
				                + sysOrderId //
				                + ", " //
				                + "statusOld:" //
				                + statusOld //
				                + ", " //
				                + "statusNow:" //
				                + statusNow //
				                + " hashCode:" //
				                + System.identityHashCode(this) //
				                + "_" //
				                + order.getOrderId() //
				);

				// The first push for an order id always stores its status; after that, equal or
				// higher numbers replace it. Example: with 3 stored, a push at 2 is dropped, while
				// a push at 3 or 4 is applied.
				if (statusOld == null) {
					statusMap.put(sysOrderId, statusNow);
				}
				else {
					// 是否丢弃本次推送
					if (statusNow < statusOld) {
						logger.error((isUnfinishedOrder ? "未完成推送" : "委托推送") //
						        + ", 丢弃本次推送:" //
						        + " hashCode:" //
						        + System.identityHashCode(this) //
						        + "_" //
						        + order.getOrderId() //
						);
						continue;
					}

					statusMap.put(sysOrderId, statusNow);
				}

				// In the unfinished view an order stays only while getCanCancelFlag() is 1; any
				// other value removes it, if the list holds it.
				if (isUnfinishedOrder) {
					if (order.getCanCancelFlag() == 1) {
						list.updatePart(order);
					}
					else {
						if (list.getListMap().get(order) != null) {
							list.remove(order);
						}
					}
				}
				else {
					list.updatePart(order);
				}
			}
		}

		// Runs once per event, even when every order in the event was skipped.
		changed();
	}

	@Override
	public void query() throws  IOException, MException  {
		GetSingleOrdersReq req = new GetSingleOrdersReq();

		// 设置公共字段
		req.setOpUser(baseApi.getHttpOpUser());

		// MarketGrp
		req.setMarketGrp("CCS");

		// ApplId
		req.setApplId("800");

		// 买
		req.setSide(Side.SIDE_BID);

		// 品种
		Instrument instrument = new Instrument();
		instrument.setMarketIndicator(COMMON_ISSUE);
		req.setInstrument(instrument);

		// 日期
		DateFormat format = new SimpleDateFormat("yyyyMMdd");
		String today = format.format(new Date());
		req.setBeginDate(today);
		req.setEndDate(today);

		// 帐号
		LinkedList<String> ids = new LinkedList<>();
		List<FundAccount> fundAccountList = fundApi.getNeeqFundAccountList();
		for (FundAccount fundAccount : fundAccountList) {
			ids.add(fundAccount.getNewCashAccntId());
		}
		req.setExtCashAccntId(ids);

		// 每页记录条数
		Page pageReq = baseApi.getHttpDefPage();
		req.setPage(pageReq);

		GetSingleOrdersResp resp = api.getOrders(req);
		// The list is cleared only after the first response arrives, so a first request that
		// throws leaves the previous list in place.
		list.clear();

		Page pageResp = resp.getPage();
		list.addAll(resp.getOrder());

		/**
		 * 翻页
		 */
		int queryTimes = (int) Math.ceil((pageResp.getTotalRow() * 1.0) / pageReq.getPageSize());

		// queryTimes is the page count. For example, 45 rows at page size 20 gives ceil(2.25) = 3.
		// The first page is already loaded, so the pre-decrement runs the loop twice. With 0 or 1
		// pages the body never runs.
		while (--queryTimes > 0) {
			// The same Page object is moved forward in place by one page size per pass, then set
			// on the request again.
			pageReq.setStartRow(pageReq.getPageSize() + pageReq.getStartRow());
			req.setPage(pageReq);
			GetSingleOrdersResp res = api.getOrders(req);
			list.addAll(res.getOrder());
		}

		// Enrichment runs once over every loaded page after paging finishes, and each order is
		// also stored in map under its order id.
		for (SingleOrder order : list.getList()) {
			order.setExtraFields();

			// 设置单位
			order.setUnit("股");
			order.setUserName(userService.getUserName(order.getUserId()).get());

			map.put(order.getOrderId(), order);
		}

		changed();
	}

	public List<SingleOrder> getOrdersById(String id) {
		List<SingleOrder> datas=new LinkedList<SingleOrder>();
		// Keeps the orders whose issue id equals id. equals is called on id, so id must not be
		// null.
		datas=list.getList().stream().filter(item -> id.equals(item.getIssueId())).collect(Collectors.toList());
		return datas;
	}

	public boolean hasEffectiveOrder(String id){
		for(SingleOrder order:list.getList()){
			// Returns at the first order of this issue whose status is new, filled or done for
			// day; any other status does not count.
			if(order.getIssueId().equals(id) && (order.getOrdStatus()==OrdStatus.ORD_STATUS_NEW ||
													order.getOrdStatus()==OrdStatus.ORD_STATUS_FILLED ||
													order.getOrdStatus()==OrdStatus.ORD_STATUS_DONE_FOR_DAY)){
				return true;
			}
		}
		return false;
	}

}
