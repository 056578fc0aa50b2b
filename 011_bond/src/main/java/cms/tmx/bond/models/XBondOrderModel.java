/*
 * Keeps today's interbank CBT orders for one screen: all orders, or only cancellable ones when
 * isUnfinishedOrder is set. query runs fullQuery on the sdQuery scheduler, which pages through the
 * order service and rebuilds list (and mapUnfinish for the unfinished view). onPush then merges
 * pushed order events into the same list. Both paths pass each order through afterUpdate and end
 * with changed, which defers the UI notification to sdPush. statusMap, shared across pushes and
 * guarded by its own monitor, holds a rank per order id so an older push cannot overwrite a newer
 * state. orderCancelReplace sends an amend request and does not touch this state.
 */
package cms.tmx.bond.models;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CfetsFundAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.marketdata.dto.YieldData;
import cms.tmx.http.api.strategy.api.OrderServiceApi;
import cms.tmx.http.api.strategy.api.TradeServiceApi;
import cms.tmx.http.api.strategy.dto.GetSingleOrdersReq;
import cms.tmx.http.api.strategy.dto.GetSingleOrdersResp;
import cms.tmx.http.api.strategy.dto.OrdEvent;
import cms.tmx.http.api.strategy.dto.OrdStatus;
import cms.tmx.http.api.strategy.dto.OrderCancelReplaceRequest;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.utils.GsonFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IUserService;
import cms.tmx.manage.models.TraderModel;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.utils.MarketUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class XBondOrderModel extends MxModel {
	
	@Inject
	private OrderServiceApi api;
	
	@Inject
	private TradeServiceApi tradeApi;
	
	@Inject
	protected MScheduler sdQuery;

	@Inject
	protected MScheduler sdPush;

	@Inject
	private HttpBaseApi baseApi;
	
	@Inject
	private CcsAccountMap accntMng;
		
	@Inject
	private MEventService es;
	
	@Inject
	protected IUserService userService;
	
	@Inject
	private MxAlert alert;
	
	/** 查询间隔 ms */
	private static final int QUERY_INTERVAL = 1000;

	/** 推送数据处理间隔 ms */
	private static final int PUSH_INTERVAL = 1000;
	
	/** 保存order对象引用到MxList里面，好处：数据更新时只更新单个 */
	protected MxList<SingleOrder> list= new MxList<>();
	
	/**
	 * Maps source id to order. It is filled only by fullQuery and only in the unfinished view, and
	 * it is cleared and rebuilt on each full query.
	 */
	protected Map<String, SingleOrder> mapUnfinish = new HashMap<String, SingleOrder>();
	
	/**
	 * Holds the last accepted rank from getStatusNo for each order id, or -1 once an inactive push
	 * was seen. It is never cleared, so it outlives full queries.
	 */
	private ConcurrentHashMap<String, Integer> statusMap = new ConcurrentHashMap<>();
	
	protected Gson gson = GsonFactory.getInstance();
	
	/** 是否为未完成列表，true-未完成，false-委托 */
	protected boolean isUnfinishedOrder = false;
	
	/**
	 * Kept in a field so that the same handler instance is the one subscribed in init.
	 */
	private MEventHandler handler = (event) -> {
		onPush(event);
	};

	@PostConstruct
	protected void init() {
		sdQuery.setInterval(QUERY_INTERVAL);
		sdPush.setInterval(PUSH_INTERVAL);
		// Pushed order events go to onPush, and a re-query request reruns the full query.
		es.subscribe("uap.push.OrdEvent", handler);
		es.subscribe(MxTopic.REQUERY_DATA, (e) -> query());
	}

	/**
	 * HTTP查询委托单
	 */
	public void query() {		
		// Runs on sdQuery, off the FX thread. Failures are logged and shown as an error alert,
		// which has to be raised on the FX thread, hence runLater.
		sdQuery.schedule((event) -> {
			try {
				fullQuery();
			} catch (IOException | MException e) {
				String type = isUnfinishedOrder ? "未完成" : "委托";
				logger.error("xbond " + type + " query faild", e);
				Platform.runLater(()->{
					alert.alert(Alert.AlertType.ERROR, e.getMessage());
				});
			}
		});		
	}

	/**
	 * 全量查询
	 * 
	 * @throws IOException
	 * @throws MException
	 */
	public void fullQuery() throws IOException, MException {
		GetSingleOrdersReq req = new GetSingleOrdersReq();
		req.setOpUser(baseApi.getHttpOpUser());
		req.setMarketGrp("IB");
		Instrument security = new Instrument();
		security.setMarketIndicator("CBT");
		req.setInstrument(security);

		List<String> extCashAccntIdList = new ArrayList<>();
		Map<String, CfetsFundAccount> cfetsAccountMap = accntMng.getCfetsAccountMap();
		for (CfetsFundAccount account : cfetsAccountMap.values()) {
			extCashAccntIdList.add(account.getNewCashAccntId());
		}
		// With no fund accounts nothing is requested, and the current list is left as it was.
		if (extCashAccntIdList.isEmpty()) {
			return;
		}
		req.setExtCashAccntId(extCashAccntIdList);
		
		// 未完成订单查询，设置canCancelFlag=1
		if (isUnfinishedOrder) {
			req.setCanCancelFlag(1);
		}
		// Begin and end are both today by the local clock, so only orders from the current day are
		// fetched.
		DateFormat format = new SimpleDateFormat("yyyyMMdd");
		String today = format.format(new Date());
		req.setBeginDate(today);
		req.setEndDate(today);

		Page pageReq = baseApi.getHttpDefPage();
		req.setPage(pageReq);
		GetSingleOrdersResp resp = api.getOrders(req);
		// Clearing happens only after the first page has come back, so if that call throws, the
		// previous rows stay shown.
		list.clear();
		mapUnfinish.clear();
		Page pageResp = resp.getPage();
		list.addAll(resp.getOrder());

		// Counts the pages still to fetch after the first. For 250 rows at page size 100,
		// ceil(2.5) = 3, so the loop runs twice and moves startRow forward by 100 each time. For
		// up to 100 rows it fetches nothing more.
		int queryTimes = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / pageReq.getPageSize());
		while (--queryTimes > 0) {
			pageReq.setStartRow(pageReq.getPageSize() + pageReq.getStartRow());
			req.setPage(pageReq);
			GetSingleOrdersResp res = api.getOrders(req);
			list.addAll(res.getOrder());
		}
		
		for (SingleOrder order : list.getList()) {
			order.setExtraFields();
            order.setUserName(userService.getUserName(order.getUserId()).get());
            afterUpdate(order);
    		// Orders with an empty source id are kept in the list but not indexed in mapUnfinish.
    		if (isUnfinishedOrder && !order.getSourceId().isEmpty()) {
    			mapUnfinish.put(order.getSourceId(), order);
    		}
		}
		
		changed();
	}

	protected void onPush(MEvent event) {
		JsonObject obj = (JsonObject) event.getObj();
		OrdEvent ordEvent = gson.fromJson(obj, OrdEvent.class);
		
		// Only XCFE orders with market indicator CBT are applied, which matches the instrument the
		// full query asks for.
		for (SingleOrder order : ordEvent.getOrder()) {
			if (!order.getInstrument().getMarket().equals("XCFE")) {
				continue;
			}
			if (!order.getInstrument().getMarketIndicator().equals("CBT")) {
				continue;
			}
        	order.setExtraFields();
        	order.setUserName(userService.getUserName(order.getUserId()).get());
        	
        	StringBuilder info = new StringBuilder(isUnfinishedOrder ? "未完成+++" : "委托+++");
        	info.append(" (");
			info.append("sysOrderId:").append(order.getOrderId()).append(", ");
			info.append("orderId:").append(order.getOrderId()).append(", ");
			info.append("price:").append(order.getPrice()).append(", ");
			info.append("status:").append(order.getOrdStatus()).append(", ");
			info.append("qty:").append(order.getOrderQty()).append(", ");
			info.append("dealQty:").append(order.getCumQty()).append(") ");
			info.append("hashCode:").append(System.identityHashCode(this));
			info.append("_").append(order.getOrderId());
			logger.info(info.toString());

			// 必须先获取锁，否则推送会出现乱序
        	synchronized (statusMap) {
    			String sysOrderId = order.getOrderId();
    			Integer statusOld = statusMap.get(sysOrderId);
    			Integer statusNow = getStatusNo(order);
                
    			info = new StringBuilder(isUnfinishedOrder ? "未完成---" : "委托---");
    			info.append(", ");
    			info.append("sysOrderId:").append(sysOrderId).append(", ");
    			info.append("statusOld:").append(statusOld).append(", ");
    			info.append("statusNow:").append(statusNow).append(", ");
    			info.append("hashCode:").append(System.identityHashCode(this));
    			info.append("_").append(order.getOrderId());
    			logger.info(info.toString());
    			
				// The first push for an id is accepted whatever its rank. An inactive order is
				// stored as -1, so the next push for that id is compared against -1 rather than
				// its earlier rank.
				if (statusOld == null) {
					statusMap.put(sysOrderId, statusNow);
				} else if (order.isInactive()) {
					statusMap.put(sysOrderId, -1);
				} else {
					// A rank lower than the one already stored is a stale push. It is dropped, and
					// handling moves on to the next order in this event.
					if (statusNow < statusOld) {
						info = new StringBuilder(isUnfinishedOrder ? "未完成推送" : "委托推送");
						info.append(", 丢弃本次推送:");
		    			info.append("hashCode:").append(System.identityHashCode(this));
		    			info.append("_").append(order.getOrderId());
						logger.info(info.toString());
						continue;
					}
					statusMap.put(sysOrderId, statusNow);
				}
    			
    			// In the unfinished view, a cancellable order is inserted or updated, and one that
    			// can no longer be cancelled is taken out of the list. The full view updates every
    			// order.
    			if (isUnfinishedOrder) {
    				if (order.isCanCancel()) {
                		afterUpdate(order);
    					list.updatePart(order);
    				} else {
    					if (list.getListMap().get(order) != null) {
            				list.remove(order);
            			}
    				}
            	} else {
                	afterUpdate(order);
            		list.updatePart(order);
            	}
        	}
		}

		// Called once per event, after all its orders, even when every order was skipped.
		changed();
	}
	
	/**
	 * 更新后::非活动订单的状态"48"/"49"统一设为失效
	 * @param order
	 */
	protected void afterUpdate(SingleOrder order) {
		// Rewrites the status in place, so inactive orders show the inactive status instead of
		// "48" or "49". It runs on both the query path and the push path.
		if (order.isInactive() && 
			("48".equals(order.getOrdStatus().getValue()) ||
			"49".equals(order.getOrdStatus().getValue()))) {
			order.setOrdStatus(OrdStatus.ORD_STATUS_INACTIVE);
		}
	}

	@Override
	public void changed() {
		// The base notification is not fired here but scheduled on sdPush, whose interval init
		// sets to PUSH_INTERVAL.
		sdPush.schedule((e) -> {
			super.changed();
		});
	}
	
	/**
	 * 按订单状态计算顺序编号，编号比上次小的推送会被丢弃
	 * 
	 * @param order
	 * @return
	 */
	private Integer getStatusNo(SingleOrder order) {
		// Non-cancellable orders rank 99999999, above all others. Cancellable ones rank 0, 1 or 2
		// for "87", "65" and "48", and 1000 plus the filled quantity for "49", so each further
		// fill ranks higher. Any other status ranks -1.
		if (!order.isCanCancel()) {
			return 99999999;
		}
		if (order.getOrdStatus().getValue().equals("87")) {
			return 0;
		}
		if (order.getOrdStatus().getValue().equals("65")) {
			return 1;
		}
		if (order.getOrdStatus().getValue().equals("48")) {
			return 2;
		}
		if (order.getOrdStatus().getValue().equals("49")) {
			// Example: an XBond bond with cumQty 5,000,000 gives 5,000,000 / 1000 = 5000 and rank
			// 6000. Other instruments use cumQty as it is. The int cast drops any fraction.
			int qty = (int) order.getCumQty();
			if (order.getInstrument().getSecurityType().equals("BOND") &&
				"XcfeXBond".equals(order.getInstrument().getSecuritySubType())) {
				qty = qty / 1000;
			}
			return 1000 + qty;
		}

		return -1;
	}
	
    /**
     * 改单	收益率改单，价格改单+收益率访问，收益率改单+收益率访问
     * 
     * @param order	修改订单
     * @param price	价格
     * @param yield	收益率
     * @throws MException
     */
	public void orderCancelReplace(SingleOrder order, double price, double yield) throws MException {
		OrderCancelReplaceRequest req = new OrderCancelReplaceRequest();
		req.setOpUser(baseApi.getHttpOpUser());
		Instrument instrument = order.getInstrument();
		// The market group is derived from the instrument's market and set on the instrument taken
		// from the order before it is sent.
		instrument.setMarketGroup(MarketUtils.getMarketGroup(instrument.getMarket()));
		req.setInstrument(instrument);
		req.setOrderId(order.getOrderId());
		req.setExtCashAccntId(order.getExtCashAccntId());
		// Price and yield are both sent on every amend, along with the order's own type and
		// account and the current trader id.
		req.setPrice(price);
		req.setOrdType(order.getOrdType());
        req.setTraderId(TraderModel.traderId);
        YieldData yieldData = new YieldData(1, yield);
        req.setYieldData(yieldData);

        tradeApi.orderCancelReplace(req);
	}
	
	public List<SingleOrder> getList() {
		return list.getList();
	}
	
	public Map<String, SingleOrder> getMapUnfinish() {
		return mapUnfinish;
	}
}
