/*
 * Keeps an in-memory list of today's NEEQ common-issue subscription orders in step with the
 * server. query() rebuilds the list page by page from the orders API, and onPush() merges pushed
 * order events into it. Both add the same display fields (unit, investor security id, user name)
 * before storing an order. onPush() checks each order against statusMap under a lock so that a
 * push whose status number is lower than one already seen is dropped. The lookup methods read the
 * list and filter by issue id, and for some methods by effective status and investor.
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
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/** 
 * @ClassName NeeqApplicationOrderModel
 * @Description 申购Model
 */
@Creatable
@Singleton
public class NeeqApplicationOrderModel extends NeeqOrderModel {

	/**
	 * Market indicator for common issues; query() uses it to build its request and onPush() uses
	 * it to filter orders.
	 */
	private static final String COMMON_ISSUE = "COMMON_ISSUE";

	@Override
	protected void onPush(MEvent event){
		// The event payload is a JSON object carrying a batch of orders, and each order is
		// filtered and merged on its own.
		JsonObject obj = (JsonObject)event.getObj();
		OrdEvent ordEvent = gson.fromJson(obj, OrdEvent.class);
		for (SingleOrder order : ordEvent.getOrder()) {
			if(!"NEEQ".equals(order.getInstrument().getMarket())) {
				// A non-matching order is skipped; the remaining orders are still handled.
				continue;//只解析NEEQ的推送
			}
			if(!COMMON_ISSUE.equals(order.getInstrument().getMarketIndicator())) {
				continue;//只解析普通申购
			}
			if(!Side.SIDE_STOCK_ISSUE.equals(order.getSide())) {
				continue;//只解析申购
			}

			// This enrichment matches what query() does, so pushed and queried orders carry the
			// same display fields.
			order.setExtraFields();
			order.setUnit("股");
			order.setInvestorSecId(accntMap.getAllCcsInverstorSecId(order.getExtSecAccntId()));
			order.setUserName(userService.getUserName(order.getUserId()).get());
			logger.error((isUnfinishedOrder? "未完成+++":"委托+++") + " (sysOrderId:"+order.getOrderId()+", orderId:"+order.getOrderId()+", price:"+order.getPrice()+", status:"
					+order.getOrdStatus()+", qty:"+order.getOrderQty()+", dealQty:"+order.getCumQty()+")"+" hashCode:" + System.identityHashCode(this) + "_" + order.getOrderId());

			/*
			 * 按订单状态顺序过滤推送，丢弃状态倒退的推送
			 */
			synchronized (statusMap) {
				// The order id is the key for status tracking, so the check and the update below
				// happen together while holding the statusMap lock.
				String sysOrderId = order.getOrderId();
				Integer statusOld = statusMap.get(sysOrderId);
				Integer statusNow = getStatusNo(order);
				logger.error((isUnfinishedOrder? "未完成---":"委托---") + ", sysOrderId:"+sysOrderId+", statusOld:"+statusOld+", statusNow:"+statusNow + " hashCode:" + System.identityHashCode(this)
				+ "_" + order.getOrderId());
				// The first push for an order is always accepted. An equal status is also
				// accepted, so only a strictly lower status is dropped. For example, with stored
				// 3, a push at 3 is applied and a push at 2 is skipped.
				if(statusOld == null) {
					statusMap.put(sysOrderId, statusNow);
				}else if(statusNow < statusOld) {
					logger.error((isUnfinishedOrder? "未完成推送":"委托推送") + ", " + "丢弃本次推送:" + " hashCode:" + System.identityHashCode(this) + "_" + order.getOrderId());
					// Skips only this order; later orders in the same push are still applied
					// and listeners are notified.
					continue;
				}else {
					statusMap.put(sysOrderId, statusNow);
				}
				//维护list
				if(isUnfinishedOrder){
					// In the unfinished-order view, an order stays listed only while it can still
					// be cancelled; otherwise it is removed if present.
					if(order.getCanCancelFlag()==1){
						list.updatePart(order);
					}else if(list.getListMap().get(order)!=null){
						list.remove(order);
					}
				}else{
					list.updatePart(order);
				}
			}
		}
		// Called once per event, after the whole batch, even when every order in it was skipped.
		this.changed();
	}

	@Override
	public void query() throws IOException, MException {
		GetSingleOrdersReq req = new GetSingleOrdersReq();
		req.setOpUser(baseApi.getHttpOpUser());
		req.setMarketGrp("CCS");
		req.setApplId("800");
		req.setSide(Side.SIDE_STOCK_ISSUE);//申购
		Instrument instrument = new Instrument();
		instrument.setMarketIndicator(COMMON_ISSUE);
		req.setInstrument(instrument);
		// Begin and end dates are both today in yyyyMMdd form, so only the current day's orders
		// are requested.
		DateFormat format = new SimpleDateFormat("yyyyMMdd");
		String today=format.format(new Date());
		req.setBeginDate(today);
		req.setEndDate(today);
		LinkedList<String> ids = new LinkedList<String>();
		// The request covers the new cash account id of each NEEQ fund account.
		List<FundAccount> fundAccountList = fundApi.getNeeqFundAccountList();
		for (FundAccount fundAccount : fundAccountList) {
			ids.add(fundAccount.getNewCashAccntId());
		}
		req.setExtCashAccntId(ids);
		Page pageReq = baseApi.getHttpDefPage();
		req.setPage(pageReq);
		GetSingleOrdersResp resp = api.getOrders(req);
		// The list is cleared only after the first page has been returned, so a failing call
		// leaves the old contents in place.
		list.clear();
		Page pageResp = resp.getPage();
		list.addAll(resp.getOrder());
		// Total pages; the first is already loaded. For example, 45 rows with a page size of 20
		// gives ceil(2.25) = 3, and the loop then fetches two more pages at start rows +20 and
		// +40. Zero rows gives 0, and the loop does not run.
		int queryTimes = (int) Math.ceil(pageResp.getTotalRow()*1.0/pageReq.getPageSize());
		while (--queryTimes > 0) {
			// The shared page object is moved forward by one page size before each request.
			pageReq.setStartRow(pageReq.getPageSize() + pageReq.getStartRow());;
			req.setPage(pageReq);
			resp = api.getOrders(req);
			list.addAll(resp.getOrder());
		}
		for (SingleOrder order : list.getList()) {
			order.setExtraFields();
			order.setUnit("股");
			order.setInvestorSecId(accntMap.getAllCcsInverstorSecId(order.getExtSecAccntId()));
			order.setUserName(userService.getUserName(order.getUserId()).get());
			map.put(order.getOrderId(), order);
		}
		this.changed();
	}

	/**
	 * 根据公告编号返回申请列表
	 * @param id 公告编号
	 */
	public List<SingleOrder> getOrdersById(String id){
		List<SingleOrder> datas = new LinkedList<SingleOrder>();
		// Returns every order for the issue whatever its status; the empty list created above is
		// replaced by the collected result.
		datas = list.getList().stream().filter(item -> (id.equals(item.getIssueId()))).collect(Collectors.toList());
		return datas;
	}

	/**
	 *	根据公告编号获取有效申购列表
	 */
	public List<SingleOrder> getSuccessOrdersById(String id){
		List<SingleOrder> datas = new LinkedList<SingleOrder>();
		// New, filled, partially filled and done-for-day count as effective subscriptions.
		datas = list.getList().stream().filter(item -> (id.equals(item.getIssueId()) && (item.getOrdStatus() == OrdStatus.ORD_STATUS_NEW
				|| item.getOrdStatus() == OrdStatus.ORD_STATUS_FILLED
				|| item.getOrdStatus() == OrdStatus.ORD_STATUS_PARTIALLY_FILLED
				|| item.getOrdStatus() == OrdStatus.ORD_STATUS_DONE_FOR_DAY)))
				.collect(Collectors.toList());
		return datas;
	}

	/**
	 * Returns true at the first order with this issue id and an effective status, using the same
	 * statuses as getSuccessOrdersById.
	 */
	public boolean hasEffectiveOrder(String id){
		for(SingleOrder item : list.getList()){
			if(item.getIssueId().equals(id) && (item.getOrdStatus() == OrdStatus.ORD_STATUS_NEW
				|| item.getOrdStatus() == OrdStatus.ORD_STATUS_FILLED
				|| item.getOrdStatus() == OrdStatus.ORD_STATUS_PARTIALLY_FILLED
				|| item.getOrdStatus() == OrdStatus.ORD_STATUS_DONE_FOR_DAY))
			return true;
		}
		return false;
	}
	
	/**
	 * Same check as the one-argument overload, but the order must also match the investor id and
	 * investor security id.
	 */
	public boolean hasEffectiveOrder(String id,String investorId,String investorSecId){
		for(SingleOrder item : list.getList()){
			if(item.getIssueId().equals(id)&&
					(item.getOrdStatus() == OrdStatus.ORD_STATUS_NEW
				|| item.getOrdStatus() == OrdStatus.ORD_STATUS_FILLED
				|| item.getOrdStatus() == OrdStatus.ORD_STATUS_PARTIALLY_FILLED
				|| item.getOrdStatus() == OrdStatus.ORD_STATUS_DONE_FOR_DAY)&&
					investorId.equals(item.getInvestorId())&&
					investorSecId.equals(item.getInvestorSecId()))
			return true;
		}
		return false;
	}
}
