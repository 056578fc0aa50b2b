/*
 * Keeps the singleton list of OTC orders, loaded by paged queries and then patched by pushed
 * OrdEvent messages. query() replaces the whole list, keeping today's orders plus older ones that
 * are still new or pending cancel. onPush updates single orders, but it drops any push whose
 * status rank from getStatusNo is lower than the rank last stored for that order id in statusMap.
 * The isUnfinishedOrder flag limits both paths to cancelable orders. Every change ends in
 * changed(), which runs the base notification through the sdPushChange scheduler.
 */
package cms.tmx.query.otc.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxTopic;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.strategy.api.OrderServiceNewApi;
import cms.tmx.http.api.strategy.dto.GetOrdersReq;
import cms.tmx.http.api.strategy.dto.GetOrdersResp;
import cms.tmx.http.api.strategy.dto.OrdEvent;
import cms.tmx.http.api.strategy.dto.OrdStatus;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.data.dto.Fragment;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IUserService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.OtcPortfolioAccountModel;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.DateTimeUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class OtcFundOrderModel extends MxModel {
	@Inject
	protected MScheduler sdPushChange;

	@Inject
	protected HttpBaseApi baseApi;

	@Inject
	protected MEventService es;

	@Inject
	protected IUserService userService;

	@Inject
	private OtcPortfolioAccountModel model;

	@Inject
	protected CcsAccountMap accntMap;

	@Inject
	protected ScheduledExecutorService ses;

	protected MxList<Order> list = new MxList<>();

	protected static final int FULL_PUSH_CHANGE_INTERVAL = 1 * 1000;

	/**
	 * Kept in a field so destory() can unsubscribe the same handler object that init subscribed.
	 */
	protected MEventHandler handler = (event) -> {
		onPush(event);
	};

	protected Gson gson = new Gson();

	/**
	 * When true, query asks only for cancelable orders (flag 1) and onPush removes orders that are
	 * no longer cancelable. When false, query sends flag 0 and onPush keeps every pushed order.
	 */
	protected boolean isUnfinishedOrder = false;
	/**
	 * query fills this with each kept order under its order id.
	 */
	protected Map<String, Order> map = new HashMap<>();

	/**
	 * Holds the highest status rank seen for each order id. Stored values only rise, and a push
	 * with a lower rank is discarded.
	 */
	protected ConcurrentHashMap<String, Integer> statusMap = new ConcurrentHashMap<>();

	@Inject
	private OrderServiceNewApi newApi;

	/**
	 * Notifications are not fired directly. Each one is handed to sdPushChange, which init sets to
	 * a one-second interval, and the scheduler then calls the base changed().
	 */
	@Override
	public void changed() {
		sdPushChange.schedule(e -> super.changed());
	}

	/**
	 * Ranks an order so that later states compare higher. A non-cancelable order gets 99999999,
	 * above every other rank, so once one arrives no cancelable push for that id is accepted. A
	 * missing or unlisted status gets -1, and the three fixed codes rank 0, 1 and 2. Code "49"
	 * ranks 1000 plus the cumulative quantity, so fills compare by size: cumQty 300 gives 1300,
	 * and a later push with cumQty 200 (rank 1200) is dropped.
	 */
	protected Integer getStatusNo(SingleOrder order) {
		if (order.getCanCancelFlag() != 1) {
			return 99999999;
		}

		if (order.getOrdStatus() == null) {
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
			return (int) (1000.0 + order.getCumQty());
		}

		return -1;
	}

	protected void onPush(MEvent event) {
		JsonObject obj = (JsonObject) event.getObj();
		OrdEvent ordEvent = gson.fromJson(obj, OrdEvent.class);
		for (SingleOrder order : ordEvent.getOrder()) {
			// An order is kept if its market group is OTC or its market is XOTC. Only orders that
			// fail both tests are skipped.
			if (!"OTC".equals(order.getInstrument().getMarketGroup())
					&& !"XOTC".equals(order.getInstrument().getMarket())) {
				continue;
			}
			order.setExtraFields();
			order.setUnit(QueryUtils.getUnit(order.getInstrument().getSecurityType(), order.getInstrument().getMarket()));
			order.setUserName(userService.getUserName(order.getUserId()).get());
			order.setPortfolioName(model.getPortfolioNameById(order.getPortfolioId()));

			// Redeem orders keep their quantity and have the amount zeroed. Every other side keeps
			// its amount and has the quantity zeroed.
			if (Side.SIDE_REDEEM != order.getSide()) {
				order.setOrderQty(0);
			} else {
				order.setOrderAmount(0);
			}

			// A push whose rank is lower than the one already seen for that order id is logged and
			// skipped; later orders in the same event are still applied.
			synchronized (statusMap) {
				String sysOrderId = order.getOrderId();
				Integer statusOld = statusMap.get(sysOrderId);
				Integer statusNow = getStatusNo(order);
				if (statusOld == null) {
					statusMap.put(sysOrderId, statusNow);
				} else {
					if (statusNow < statusOld) {
						logger.error((isUnfinishedOrder ? "未完成推送" : "委托推送")
								+ ", 丢弃本次推送:" + " hashCode:" + System.identityHashCode(this) + "_" + order.getOrderId());
						continue;
					} else {
						statusMap.put(sysOrderId, statusNow);
					}
				}

				// In unfinished mode, a cancelable order is merged into the list and a
				// non-cancelable one is removed if present. Otherwise every order is merged with
				// updatePart.
				if (isUnfinishedOrder) {
					if (order.getCanCancelFlag() == 1) {
						list.updatePart(order.convert());
					} else {
						if (list.getListMap().get(order.convert()) != null) {
							list.remove(order.convert());
						}
					}
				} else {
					list.updatePart(order.convert());
				}
			}

		}

		changed();
	}

	@PostConstruct
	protected void init() {
		sdPushChange.setInterval(FULL_PUSH_CHANGE_INTERVAL);
		es.subscribe("uap.push.OrdEvent", handler);
		// A re-query request does not query at once. It schedules query on ses thirty seconds
		// later, and errors from that run are only logged.
		es.subscribe(MxTopic.REQUERY_DATA, event -> {
			ses.schedule(() -> {
				try {
					query();
				} catch (IOException | MException e1) {
					logger.error(e1, e1);
				}
			}, 30, TimeUnit.SECONDS);
		});
		// The first query runs during construction only when the list is still empty.
		if (list.getList().size() == 0) {
			try {
				query();
			} catch (Exception | MException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	@PreDestroy
	private void destory() {
		es.unSubscribe("uap.push.OrdEvent", handler);
	}

	DecimalFormat df = new DecimalFormat(".##");

	/**
	 * Requests OTC orders for every fund account's cash account id in pages of 200 and replaces
	 * the list's contents. For a total of 450, ceil(2.25) = 3 pages, so the loop below makes two
	 * more requests at offsets 201 and 401. A total from 0 up to 200 makes no further request.
	 * Only rows whose market is XOTC are kept from each page.
	 */
	public void query() throws IOException, MException {
		GetOrdersReq req = new GetOrdersReq();
		req.setOpUser(baseApi.getHttpOpUser());
		req.setMarketGroup("OTC");
		req.setCanCancelFlag(isUnfinishedOrder ? 1 : 0);

		req.setExtCashAccntId(
				model.getFundAccounts().stream().map(item -> item.getNewCashAccntId()).collect(Collectors.toList()));

		Fragment fragment = getFragment(req);

		GetOrdersResp resp = newApi.getOrders(req);

		// The list is cleared only after the first page arrives, so an exception from that first
		// request leaves the old rows in place.
		list.clear();
		list.addAll(resp.getData().stream().filter((item) -> "XOTC".equals(item.getInstrument().getMarket()))
				.collect(Collectors.toList()));

		int queryTimes = (int) Math.ceil(resp.getTotal() * 1.0 / fragment.getSize());
		while (--queryTimes > 0) {
			fragment.setOffset(fragment.getSize() + fragment.getOffset());
			req.setFragment(fragment);
			GetOrdersResp res = newApi.getOrders(req);
			list.addAll(res.getData().stream().filter(item -> "XOTC".equals(item.getInstrument().getMarket()))
					.collect(Collectors.toList()));
		}

		// today comes from DateTimeUtils.getDate and is compared with ordDate by string equality.
		String today = DateTimeUtils.getDate();
		Iterator<Order> it = list.getList().iterator();
		while (it.hasNext()) {
			Order order = it.next();
			if (today.equals(order.getOrdDate())) {// 今日的留着
			} else// 今天之前的，只要处于"未成交"和"待撤单"就留着，其他状态的统统删除
				if (OrdStatus.ORD_STATUS_NEW == order.getOrdStatus()
						|| OrdStatus.ORD_STATUS_PENDING_CANCEL == order.getOrdStatus()) {// 留着
				} else {
					it.remove();
					continue;
				}
			order.setPrice(order.getPrice());
			order.setOrderQty((order.getOrderQty()));
			order.setExtraFields();
			order.setUnit(QueryUtils.getUnit(order.getInstrument().getSecurityType(), order.getInstrument().getMarket()));
			order.setUserName(userService.getUserName(order.getUserId()).get());

			// Unlike onPush, this also treats transfer-out orders like redeem orders: they keep
			// their quantity and have the amount zeroed.
			if (Side.SIDE_REDEEM != order.getSide() && Side.SIDE_TRANSFER_OUT != order.getSide()) {
				order.setOrderQty(0);
			} else {
				order.setOrderAmount(0);
			}

			map.put(order.getOrderId(), order);
		}
		changed();
	}

	/**
	 * Paging starts at offset 1 with 200 rows per page. The same Fragment is set on the request
	 * and advanced in place by query.
	 */
	private Fragment getFragment(GetOrdersReq req) {
		Fragment fragment = new Fragment();
		fragment.setOffset(1);
		fragment.setSize(200);
		req.setFragment(fragment);
		return fragment;
	}

	public List<Order> getList() {
		return list.getList();
	}
}
