/*
 * Keeps a local list of Hong Kong and US orders for one view. query() fills it with today's orders
 * from the order service, and onPush() then keeps it current from pushed order events. Both paths
 * fill in investor ids, units and user names from the account map and user service, and every
 * change ends in changed(). getStatusNo and statusMap rank each pushed state so that a stale push
 * never overwrites a newer one. isUnfinishedOrder limits both paths to cancellable orders, and
 * cancelOrder builds a cancel request from a displayed row.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.ObSingleOrderNeeq;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.api.OrderServiceNewApi;
import cms.tmx.http.api.strategy.api.TradeServiceNewApi;
import cms.tmx.http.api.strategy.dto.GetOrdersReq;
import cms.tmx.http.api.strategy.dto.GetOrdersResp;
import cms.tmx.http.api.strategy.dto.NewOrderCancelRequest;
import cms.tmx.http.api.strategy.dto.OrdEvent;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.data.dto.Fragment;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IUserService;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.MarketUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * hk-本地模型
 */
@Creatable
public class HKOrderModel extends MxModel {

	@Inject
	protected MScheduler sdPushChange;
	@Inject
	protected HttpBaseApi baseApi;
	@Inject
	private TradeServiceNewApi api;
	@Inject
	protected MEventService es;
	@Inject
	protected IUserService userService;
	@Inject
	protected CcsAccountMap accntMap;
	@Inject
	protected ScheduledExecutorService ses;

	/**
	 * Rows shown by the view; query() replaces its contents, and onPush() updates or removes
	 * single orders in place.
	 */
	protected MxList<Order> list = new MxList<>();
	// 全量推送间隔
	protected static final int FULL_PUSH_CHANGE_INTERVAL = 1000;

	protected MEventHandler handler = event -> onPush(event);

	protected Gson gson = new Gson();

	/**
	 * Set through setUnfinishedOrder before querying; it picks the cancel flag sent in query() and
	 * whether pushes can remove rows.
	 */
	protected boolean isUnfinishedOrder = false;

	/**
	 * Filled by query() and keyed by order id; pushes do not write to it.
	 */
	protected Map<String, Order> map = new HashMap<>();

	/**
	 * Keeps the highest rank seen for each order id, taken from getStatusNo; it is read and
	 * written only inside synchronized (statusMap) in onPush.
	 */
	protected ConcurrentHashMap<String, Integer> statusMap = new ConcurrentHashMap<>();

	/**
	 * Exchange codes kept from pushes and tried when mapping a market name back to a code in
	 * cancelOrder.
	 */
	private static ArrayList<String> markets = new ArrayList<String>(
			Arrays.asList("XHKG", "XNAS", "XNYS"));
	@Inject
	private OrderServiceNewApi newApi;

	@Override
	public void changed() {
		// Passes super.changed() to the scheduler instead of firing it at once; init sets the
		// scheduler's interval to FULL_PUSH_CHANGE_INTERVAL.
		sdPushChange.schedule(e -> super.changed());
	}

	/**
	 * Ranks an order state so that later states get larger numbers: a non-cancellable order ranks
	 * highest (99999), and partly filled orders rank 1000 plus the filled quantity, so each
	 * further fill raises the rank. A missing or unknown status ranks -1.
	 */
	protected Integer getStatusNo(SingleOrder order) {
		// This check comes before the status check, so a non-cancellable order ranks 99999 even
		// when its status is null.
		if (order.getCanCancelFlag() != 1) {
			return 99999;
		}

		if (order.getOrdStatus() == null) {
			return -1;
		}

		if (order.getOrdStatus().getValue().equals("87")) {
			return 0;
		} else if (order.getOrdStatus().getValue().equals("65")) {
			return 1;
		} else if (order.getOrdStatus().getValue().equals("48")) {
			return 2;
		} else if (order.getOrdStatus().getValue().equals("49")) {
			return (int) (1000 + order.getCumQty());
		} else {
			return -1;
		}
	}

	protected void onPush(MEvent event) {

		JsonObject obj = (JsonObject) event.getObj();
		OrdEvent ordEvent = gson.fromJson(obj, OrdEvent.class);

		for (SingleOrder order : ordEvent.getOrder()) {

			// 只保留港股、美股
			if (!markets.contains(order.getInstrument().getMarket())) {
				continue;
			}

			order.setExtraFields();
			order.setUnit(QueryUtils.getUnit(
					order.getInstrument().getSecurityType(), order
							.getInstrument().getMarket()));
			order.setUserName(userService.getUserName(order.getUserId()).get());
			afterUpdate(order);

			synchronized (statusMap) {
				String sysOrderId = order.getOrderId();
				Integer statusOld = statusMap.get(sysOrderId);
				Integer statusNow = getStatusNo(order);
				if (statusOld == null) {
					statusMap.put(sysOrderId, statusNow);
				} else {

					// A lower rank means the push is older than what is already applied. For
					// example, stored rank 1300 (1000 + 300 filled) and a push with 200 filled
					// (rank 1200) is logged and skipped.
					if (statusNow < statusOld) {
						logger.error((isUnfinishedOrder ? "未完成推送" : "委托推送")
								+ ", 丢弃本次推送:" + " hashCode:"
								+ System.identityHashCode(this) + "_"
								+ order.getOrderId());
						continue;
					} else {
						statusMap.put(sysOrderId, statusNow);
					}
				}

				// In unfinished mode a push that is no longer cancellable removes the row, if it
				// is present. Otherwise every push is added or updated.
				if (isUnfinishedOrder) {
					if (order.getCanCancelFlag() == 1) {
						list.updatePart(order.convert());
					} else if(list.getListMap().get(order.convert()) != null){
						list.remove(order.convert());
					}
				} else {
					list.updatePart(order.convert());
				}
			}
		}

		// Called once per event, after all of its orders are merged.
		changed();
	}

	/**
	 * Fills in investor and securities-account ids on a pushed order by matching its external cash
	 * and securities account ids against the Hong Kong account map. Keys with an empty new cash id
	 * are skipped. Only XHKG is renamed here, while query() renames all three codes.
	 */
	private void afterUpdate(SingleOrder o) {
		if ("XHKG".equals(o.getMarket()))
			o.setMarket("港交所");

		try {
			for (CcsFundAccount acc : accntMap.getHkAccountMap().keySet()) {
				if (!"".equals(acc.getNewCashAccntId())) {
					if (o.getExtCashAccntId() != null) {
						if (o.getExtCashAccntId().equals(
								acc.getNewCashAccntId())) {
							o.setInvestorId(acc.getInvestId());
							List<SecAccount> listAcc = accntMap
									.getHkAccountMap().get(acc);
							for (SecAccount sec : listAcc) {
								if (o.getExtSecAccntId() != null && o.getExtSecAccntId().equals(
										sec.getExtSecAccntId())) {
									o.setInvestorSecId(sec.getInverstorSecId());
								}
							}
						} else {
							continue;
						}
					} else {
						continue;
					}
				} else {
					continue;
				}
			}

		} catch (MException e) {
			// The order is still merged, just without the investor ids.
			logger.error("港股委托查询-资金账号转换异常" + e);
		}

	}

	@PostConstruct
	protected void init() {
		sdPushChange.setInterval(FULL_PUSH_CHANGE_INTERVAL);
		es.subscribe("uap.push.OrdEvent", handler);
		// A re-query request starts query() 30 seconds later on the executor, and its errors are
		// only logged.
		es.subscribe(MxTopic.REQUERY_DATA, event -> {
			ses.schedule(() -> {
				try {
					query();
				} catch (IOException | MException e) {
					logger.error(e, e);
				}
			}, 30, TimeUnit.SECONDS);
		});
	}

	@PreDestroy
	@SuppressWarnings("unused")
	private void destory() {
		es.unSubscribe("uap.push.OrdEvent", handler);
	}

	public void query() throws IOException, MException {
		GetOrdersReq req = new GetOrdersReq();
		req.setOpUser(baseApi.getHttpOpUser());
		req.setMarketGroup("OTC");
		// 1 asks for cancellable orders only, and 0 for all of them.
		req.setCanCancelFlag(isUnfinishedOrder ? 1 : 0);

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String time = formatter.format(new Date());
		req.setBeginDate(time);
		req.setEndDate(time);

		List<String> extAcc = new ArrayList<String>();
		for (CcsFundAccount acc : accntMap.getHkAccountMap().keySet()) {
			if (!"".equals(acc.getNewCashAccntId()))
				extAcc.add(acc.getNewCashAccntId());
		}

		req.setExtCashAccntId(extAcc);

		Fragment fragment = getFragment(req);
		// Without any Hong Kong cash account no request is sent and the list is not cleared, but
		// the rows already in it are still enriched below.
		if (!extAcc.isEmpty()) {

			GetOrdersResp resp = newApi.getOrders(req);

			list.clear();
			list.addAll(resp.getData());

			// The number of pages is the total divided by the page size, rounded up, and the first
			// page is already loaded. With 450 orders that gives 3 pages, so the loop fetches two
			// more at offsets 201 and 401; with 0 or up to 200 orders it fetches none.
			int queryTimes = (int) Math
					.ceil((double) resp.getTotal() / (fragment.getSize()));
			while (--queryTimes > 0) {
				// The same Fragment object is advanced and set again on the request before each
				// call.
				fragment.setOffset(fragment.getSize() + fragment.getOffset());

				req.setFragment(fragment);

				GetOrdersResp res = newApi.getOrders(req);
				list.addAll(res.getData());
			}
		}

		Iterator<Order> it = list.getList().iterator();
		while (it.hasNext()) {
			Order order = it.next();
			order.setWthQty((int) order.getCxlQty());
			// Remaining quantity is the ordered quantity minus the filled and cancelled
			// quantities: 1000 ordered, 300 filled and 200 cancelled leaves 500.
			order.setAvalQty(order.getOrderQty() - order.getCumQty()
					- order.getCxlQty());

			// The last matching account wins, and accounts with an empty new cash id never match.
			for (CcsFundAccount acc : accntMap.getHkAccountMap().keySet()) {
				if (!"".equals(acc.getNewCashAccntId())) {
					if (order.getExtAccntId().getCashAccntId()
							.equals(acc.getNewCashAccntId())) {
						order.setInvestorId(acc.getInvestId());
						List<SecAccount> listAcc = accntMap.getHkAccountMap()
								.get(acc);
						for (SecAccount sec : listAcc) {
							if (order.getExtAccntId().getSecAccntId()
									.equals(sec.getExtSecAccntId())) {
								order.setInvestorSecId(sec.getInverstorSecId());
							}
						}
					} else {
						continue;
					}
				} else {
					continue;
				}
			}

			order.setExtraFields();
			order.setUnit(QueryUtils.getUnit(order.getInstrument()
					.getSecurityType(), order.getInstrument().getMarket()));
			order.setUserName(userService.getUserName(order.getUserId()).get());

			if ("XHKG".equals(order.getMarket()))
				order.setMarket("港交所");
			if ("XNYS".equals(order.getMarket()))
				order.setMarket("纽约证券交易所");
			if ("XNAS".equals(order.getMarket()))
				order.setMarket("纳斯达克交易所");

			map.put(order.getOrderId(), order);
		}
		changed();
	}

	private Fragment getFragment(GetOrdersReq req) {
		Fragment fragment = new Fragment();
		// Offsets start at 1, and each page holds 200 orders.
		fragment.setOffset(1);
		fragment.setSize(200);

		req.setFragment(fragment);
		return fragment;
	}

	public List<Order> getList() {
		return list.getList();
	}

	public void setUnfinishedOrder(boolean isUnfinishedOrder) {
		this.isUnfinishedOrder = isUnfinishedOrder;
	}

	public void cancelOrder(ObSingleOrderNeeq item) throws MException {
		NewOrderCancelRequest order = new NewOrderCancelRequest();
		order.setOpUser(baseApi.getHttpOpUser());

		Instrument security = new Instrument();
		security.setSecurityId(item.getSecurityId());
		// The market string holds the exchange name the query put in place of the code, so the
		// code is looked up from it; an unknown one stays Hong Kong.
		String market = "XHKG";
		// Rows carry either the exchange code or the name that query() put in its place. Any row
		// that matches neither keeps XHKG.
		for (String code : markets) {
			if (code.equals(item.getMarketString()) || MarketUtils.getMarketNameById(code).equals(item.getMarketString())) {
				market = code;
			}
		}
		security.setMarket(market);
		security.setSecurityType("STOCK");

		CcsFundAccount account = new CcsFundAccount();
		// If no account matches, a new empty CcsFundAccount supplies the parent and counter ids.
		for (CcsFundAccount acc : accntMap.getHkAccountMap().keySet()) {
			if (acc.getNewCashAccntId().equals(item.getExtCashAccntId())) {
				account = acc;
			}
		}
		order.setAccount(account.getParentId());
		order.setInstrument(security);
		order.setOrderId(item.getOrderId());
		order.setOrderQty((int) item.getOrderQty());
		order.setTradePlatformId(account.getCounterId());
		order.setInvestorId(item.getInvestorId());

		api.newCancelOrder(order);
	}

}
