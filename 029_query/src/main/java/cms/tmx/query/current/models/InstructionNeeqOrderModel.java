/*
 * Keeps the order list for one NEEQ instruction. The list is filled by query (today's single
 * orders, fetched page by page) or by queryHis (orders over the instruction's date range, fetched
 * in fragments), and push events subscribed in init keep it current. Pushes pass through
 * statusMap, which drops any push whose status rank is lower than the last one accepted for that
 * order id. Every path ends in changed(), which hands the notification to sdPushChange. Push
 * filtering relies on setInstruction having been called, because the query methods take the
 * instruction as an argument and never store it.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.trade.ObSingleOrderNeeq;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.api.OrderServiceApi;
import cms.tmx.http.api.strategy.api.OrderServiceNewApi;
import cms.tmx.http.api.strategy.dto.GetOrdersReq;
import cms.tmx.http.api.strategy.dto.GetOrdersResp;
import cms.tmx.http.api.strategy.dto.GetSingleOrdersReq;
import cms.tmx.http.api.strategy.dto.GetSingleOrdersResp;
import cms.tmx.http.api.strategy.dto.OrdEvent;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.data.dto.Fragment;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IUserService;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class InstructionNeeqOrderModel extends MxModel {
	
	@Inject
	private OrderServiceApi api;
	
	@Inject
	private OrderServiceNewApi newApi;

	@Inject
	protected MScheduler sdPushChange;
		
	@Inject
	private HttpBaseApi baseApi;
		
	@Inject
	private MEventService es;
	
	@Inject
	protected IUserService userService;
	
	@Inject
	private IFundAccountService fundApi;
	
	@Inject
	private CcsAccountMap accntMap;
	
	@Inject
	protected ScheduledExecutorService ses;
	
	
	/**
	 * Shared by both paths: the query methods clear and rebuild it, while pushes merge single rows
	 * into it with updatePart.
	 */
	protected MxList<ObSingleOrderNeeq> list = new MxList<>();
	
	private static final int FULL_PUSH_CHANGE_INTERVAL = 1000;
	
	/**
	 * Held in a field so that destory unsubscribes the same handler reference that init
	 * subscribed.
	 */
	private MEventHandler handler = event -> { onPush(event);};
	
	/**
	 * The payload is cast to JsonObject and parsed as an OrdEvent, and each order in the batch is
	 * filtered on its own.
	 */
	protected void onPush(MEvent event) {
		JsonObject obj =  (JsonObject) event.getObj();
		OrdEvent ordEvent = gson.fromJson(obj, OrdEvent.class);
		for (SingleOrder order : ordEvent.getOrder()) {
			// A non-NEEQ order is skipped; the rest of the batch is still processed.
			if( !"NEEQ".equals( order.getInstrument().getMarket()) ) {
				continue;
			}
			
			// Pushes for any other instruction are skipped the same way. With no instruction set,
			// every push is ignored.
			if(instruction ==null || StringUtils.isEmpty(instruction.getId()) || !instruction.getId().equals(order.getReference())) {
				continue;
			}
			order.setExtraFields();
			order.setUnit("股");
			order.setUserName(userService.getUserName(order.getUserId()).get());
			
			logger.error(new StringBuilder("委托+++ (").
					 append("sysOrderId:").append(order.getOrderId()).
					 append(", orderId:").append(order.getOrderId()).
	                 append(", price:").append(order.getPrice()).
	                 append(", status:").append(order.getOrdStatus()).
	                 append(", qty:").append(order.getOrderQty()).
	                 append(", dealQty:").append(order.getCumQty()).
	                 append(")").
	                 append(" hashCode:").append(System.identityHashCode(this)).append("_").append(order.getOrderId()).toString());
			
			// 保证委托状态是一直向前推进
			synchronized (statusMap) {
				// Check, store and list update all run under statusMap's lock, so two pushes for
				// one order cannot interleave. For example, if rank 1300 is stored (status "49",
				// cumQty 300), a later push ranked 1200 is dropped.
				String sysOrderId = order.getOrderId();
				Integer statusOld = statusMap.get(sysOrderId);
				Integer statusNow = getStatusNo(order);
				logger.error(new StringBuilder("委托---, sysOrderId:").append(sysOrderId).append(", statusOld:").append(statusOld).append(", statusNow:").append(statusNow).append(" hashCode:").append(System.identityHashCode(this)).append("_").append(order.getOrderId()).toString());
				// The first push for an order id is always accepted. An equal rank is not lower,
				// so a repeat push at the same stage still refreshes the row.
				if (statusOld==null) {
					statusMap.put(sysOrderId, statusNow);
				} else if (statusNow < statusOld) {
					logger.error(new StringBuilder("委托推送, 丢弃本次推送: hashCode:").append(System.identityHashCode(this)).append("_").append(order.getOrderId()).toString());
					continue;
				} else {
					statusMap.put(sysOrderId, statusNow);
				}
				// Only accepted pushes reach the list.
				ObSingleOrderNeeq neeq =new ObSingleOrderNeeq();
				neeq.update(order);
				this.list.updatePart(neeq);
			}
		}
		// Called once per event, even when every order in it was skipped.
		changed();
	}
	
	@Override
	public void changed() {
			// The parent's notification is scheduled on sdPushChange rather than fired at once;
			// init sets its interval.
			sdPushChange.schedule(e->super.changed());
	
	}
	
	/**
	 * Keyed by order id, with no entry ever removed. Rows loaded by query and queryHis are never
	 * recorded here.
	 */
	private ConcurrentHashMap<String, Integer> statusMap = new ConcurrentHashMap<>();
	
	// 状态序号越大表示委托进展越靠后
	private Integer getStatusNo(SingleOrder order) {
		if (order.getCanCancelFlag()!=1) {
			return 99999999;
		}
		if (order.getOrdStatus()==null) {
			return -1;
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
			return (int) (1000+order.getCumQty());
		}
		return -1;
	}
	
	@PostConstruct
	protected void init() {		
		// The interval is set before subscribing, so it is already in place when the first push
		// calls changed().
		sdPushChange.setInterval(FULL_PUSH_CHANGE_INTERVAL);
		es.subscribe("uap.push.OrdEvent", handler );
		
	}
	
	@PreDestroy
	private void destory() {
		es.unSubscribe("uap.push.OrdEvent", handler);
	}
	
	
	private ObSimpleInstruction instruction;
	
	
	protected Gson gson =new Gson();
	/**
	 * Asks for the instruction's single orders dated today. The market group is "CCS" unless the
	 * raw market is "XHKG", in which case it is "OTC".
	 */
	public void query(ObSimpleInstruction instr) throws  IOException, MException {
			// XHKG-->OTC
			// XSHG-->CCS
			// XSHE-->CCS			
			
			GetSingleOrdersReq req = new GetSingleOrdersReq();
			req.setOpUser(baseApi.getHttpOpUser());
			req.setMarketGrp("CCS");
			if( instr.getMarket().getRaw().equals("XHKG")) {
				req.setMarketGrp("OTC");
			}
			req.setApplId("800"); // 新三板
			req.setReference(instr.getId());
			
			//加入开始时间与结束时间，默认为当天
			DateFormat format=new SimpleDateFormat("yyyyMMdd");
			String today = format.format(new Date());
			req.setBeginDate(today);
			req.setEndDate(today);
			
			// 分页
			Page pageReq = baseApi.getHttpDefPage();
			req.setPage(pageReq);
			GetSingleOrdersResp resp = api.getOrders(req);
			// The list is cleared only after the first request returns, so if that request throws,
			// the previous rows stay.
			list.clear();
			List<SingleOrder> listOrder = new ArrayList<>();
	        Page pageResp = resp.getPage();
	        listOrder.addAll(resp.getOrder());
	        // Counts the pages, the first of which is already fetched. For totalRow 45 and
	        // pageSize 20, ceil(2.25) = 3, and the loop fetches 2 more pages. With totalRow 0 the
	        // count is 0 and the loop never runs.
	        int queryTimes = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / pageReq.getPageSize());
	        while (--queryTimes > 0) {
	            pageReq.setStartRow(pageReq.getPageSize() + pageReq.getStartRow());
	            req.setPage(pageReq);
	            GetSingleOrdersResp res = api.getOrders(req);
	            listOrder.addAll(res.getOrder());
	        }
	        for (SingleOrder order : listOrder) {
	            order.setExtraFields();
	            // The unit here comes from QueryUtils by security type and market, whereas pushes
	            // and queryHis set a fixed unit.
	            order.setUnit(QueryUtils.getUnit(order.getInstrument().getSecurityType(), 
	            		order.getInstrument().getMarket()));
	            order.setUserName(userService.getUserName(order.getUserId()).get());
	            ObSingleOrderNeeq neeq =new ObSingleOrderNeeq();
	            neeq.update(order);
	            this.list.add(neeq);
	        }
	        changed();  
		
	}
	
	/**
	 * Picks applId from the raw market: "NEEQ" gives 800, "XOTC" 810, and "XSHG"/"XSHE" 010. Any
	 * other market leaves it unset.
	 */
	public void queryHis(ObSimpleInstruction instr) throws  IOException, MException{
		GetOrdersReq req = new GetOrdersReq();
		req.setOpUser(baseApi.getHttpOpUser());
		req.setMarketGroup(instr.getMarketGrp());
		//根据市场匹配不同的ApplId
		if("NEEQ".equals(instr.getMarket().getRaw())) {
			req.setApplId("800");
		}else if("XOTC".equals(instr.getMarket().getRaw())) {
			req.setApplId("810");
		}else if("XSHG".equals(instr.getMarket().getRaw())||"XSHE".equals(instr.getMarket().getRaw())) {
			req.setApplId("010");
		}
		
		req.setInstructionId(instr.getId());
		
			//加入开始时间与结束时间，默认为当天
			DateFormat format=new SimpleDateFormat("yyyyMMdd");
			String today = format.format(new Date());
			req.setBeginDate(instr.getBeginDate());
			req.setEndDate(instr.getExpireDate());
			if(StringUtils.isEmpty(instr.getBeginDate())) {
				req.setBeginDate(today);
			}
			// A blank expiry date, or "0", also falls back to today.
			if(StringUtils.isEmpty(instr.getExpireDate())||"0".equals(instr.getExpireDate())) {
				req.setEndDate(today);
			}
			// The fragment is attached to req before the first call. Later pages reuse the same
			// object with its offset advanced.
			Fragment fragment =getFragment(req);
			GetOrdersResp resp = newApi.getOrders(req);
			list.clear();
			List<Order> listOrder = new ArrayList<>();
			
			listOrder.addAll(resp.getData());
			// For total 450 and size 200, ceil(2.25) = 3, so 3 requests are made in all.
			int queryTimes = (int) Math.ceil(resp.getTotal() * 1.0/fragment.getSize());
			while (--queryTimes > 0) {
				fragment.setOffset(fragment.getSize()+fragment.getOffset());
				req.setFragment(fragment);
				GetOrdersResp res = newApi.getOrders(req);
				listOrder.addAll(res.getData());
			}
			for (Order order : listOrder) {
				order.setExtraFields();
				order.setUnit("股");
				order.setUserName(userService.getUserName(order.getUserId()).get());
				 ObSingleOrderNeeq neeq =new ObSingleOrderNeeq();
				 neeq.update(order);
				 this.list.add(neeq);
			}
			changed();  
	}
	
	  public List<ObSingleOrderNeeq> getList(){
		return list.getList();
	}
	 public ObSimpleInstruction getInstruction() {
		return instruction;
	}

	public void setInstruction(ObSimpleInstruction instruction) {
		this.instruction = instruction;
	}

	 /**
	  * Starts at offset 1 with 200 rows per fragment.
	  */
	 private Fragment getFragment(GetOrdersReq req) {
	    		Fragment fragment = new Fragment();
	    		fragment.setOffset(1);
	    		fragment.setSize(200);
	    		req.setFragment(fragment);
	    		return fragment;
	    	}

}
