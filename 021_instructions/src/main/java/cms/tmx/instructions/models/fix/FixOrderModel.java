/*
 * Keeps today's CCS orders on the XSHE and XSHG markets in an MxList, loaded by a paged query and
 * merged from pushed order events. Each push is ranked by getStatusNo and dropped when its rank
 * falls below the last one recorded for that order id, so a stale update cannot roll a row back.
 * With isUnfinishedOrder set, query asks for cancel flag 1 and pushes keep only cancelable orders.
 * Change notifications go through a scheduler, and a requery event runs a fresh query 30 seconds
 * later.
 */
package cms.tmx.instructions.models.fix;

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
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.data.dto.Fragment;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IUserService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.DateTimeUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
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

/**
 * 委托Model
 */
@Creatable
@Singleton
public class FixOrderModel extends MxModel {

	@Inject
	protected MScheduler sdPushChange;

	@Inject
	protected HttpBaseApi baseApi;

	@Inject
	protected MEventService es;

	@Inject
	protected IUserService userService;

	@Inject
	protected IFundAccountService fundApi;

	@Inject
	protected CcsAccountMap accntMap;

	@Inject
	protected ScheduledExecutorService ses;

	protected MxList<Order> list = new MxList<>();

	/**
	 * 全量推送间隔
	 */
	protected static final int FULL_PUSH_CHANGE_INTERVAL = 1000;
	protected MEventHandler handler = event -> onPush(event);
	protected Gson gson = new Gson();

	/**
	 * Switches query and push handling to cancelable orders only.
	 */
	protected boolean isUnfinishedOrder = false;

	/**
	 * Order id to order, filled only by query.
	 */
	protected Map<String, Order> map = new HashMap<>();

	/**
	 * Last accepted rank for each order id, as computed by getStatusNo.
	 */
	protected ConcurrentHashMap<String, Integer> statusMap = new ConcurrentHashMap<>();

	@Inject
	private OrderServiceNewApi newApi;

	@Override
	public void changed() {
		// The notification is handed to sdPushChange rather than fired at once. Its interval is
		// set from FULL_PUSH_CHANGE_INTERVAL in init.
		sdPushChange.schedule(e -> {
			super.changed();
		});
	}

	/**
	 * Ranks: a non-cancelable order gets 99999999, above everything else. Raw status "49" gives
	 * 1000 plus the cumulative quantity, so the rank rises with each fill. "48", "65" and "87"
	 * give 2, 1 and 0, and a null or any other status gives -1. Example: with 1005 recorded, a
	 * "49" push with cumQty 3 ranks 1003 and is dropped.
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
		} else if (order.getOrdStatus().getValue().equals("65")) {
			return 1;
		} else if (order.getOrdStatus().getValue().equals("48")) {
			return 2;
		} else if (order.getOrdStatus().getValue().equals("49")) {
			return (int) (1000 + order.getCumQty());
		}
		return -1;
	}

	protected void onPush(MEvent e) {
		JsonObject obj = (JsonObject) e.getObj();
		OrdEvent ordEvent = gson.fromJson(obj, OrdEvent.class);
		for (SingleOrder order : ordEvent.getOrder()) {
			// Orders off the XSHE or XSHG markets are skipped.
			if (!"XSHE".equals(order.getInstrument().getMarket()) && !"XSHG".equals(order.getInstrument().getMarket())) {
				continue;
			}
			order.setExtraFields();
			order.setUnit(QueryUtils.getUnit(order.getInstrument().getSecurityType(), order.getInstrument().getMarket()));
			order.setUserName(userService.getUserName(order.getUserId()).get());
			// The rank check and the list update happen together under this lock, so two pushes
			// for one order cannot interleave between reading and writing the rank.
			synchronized (statusMap) {
				String sysOrderId = order.getOrderId();
				Integer statusOld = statusMap.get(sysOrderId);
				Integer statusNow = getStatusNo(order);
				// The first push for an order id is always accepted, and an equal rank is accepted
				// too.
				if (statusOld == null) {
					statusMap.put(sysOrderId, statusNow);
				} else if (statusNow < statusOld) {
					logger.error(new StringBuilder(isUnfinishedOrder ? "未完成推送" : "委托推送").append(", 丢弃本次推送:").append(" hashCode:")
							.append(System.identityHashCode(this)).append("_").append(order.getOrderId()).toString());
					continue;
				} else {
					statusMap.put(sysOrderId, statusNow);
				}

				// In unfinished mode a cancelable order is merged, and one that is no longer
				// cancelable is removed only if it is already in the list.
				if (isUnfinishedOrder) {
					if (order.getCanCancelFlag() == 1) {
						list.updatePart(order.convert());
					} else if (list.getListMap().get(order.convert()) != null) {
						list.remove(order.convert());
					}
				} else {
					list.updatePart(order.convert());
				}
			}
		}
		// Called once per event, even when every order was skipped.
		changed();
	}

	@PostConstruct
	protected void init() {
		sdPushChange.setInterval(FULL_PUSH_CHANGE_INTERVAL);
		es.subscribe("uap.push.OrdEvent", handler);

		es.subscribe(MxTopic.REQUERY_DATA, e -> {
			// Runs 30 seconds later on the injected executor, and a failure is only logged.
			ses.schedule(() -> {
				try {
					query();
				} catch (IOException | MException e1) {
					logger.error(e1, e1);
				}
			}, 30, TimeUnit.SECONDS);
		});

		// The first load runs only when the list is empty. A failing query is logged, and init
		// still ends with both subscriptions in place.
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

	/**
	 * 查询
	 * 
	 * @throws IOException
	 * @throws MException
	 */
	public void query() throws IOException, MException {
		GetOrdersReq req = new GetOrdersReq();
		req.setOpUser(baseApi.getHttpOpUser());
		req.setMarketGroup("CCS");
		req.setCanCancelFlag(isUnfinishedOrder ? 1 : 0);
		req.setBeginDate(DateTimeUtils.getDate());
		req.setEndDate(DateTimeUtils.getDate());

		req.setExtCashAccntId(fundApi.getFundAccountList().stream().map(item -> item.getNewCashAccntId()).collect(Collectors.toList()));

		Fragment fragment = new Fragment();
		fragment.setOffset(1);
		fragment.setSize(200);
		req.setFragment(fragment);

		GetOrdersResp resp = newApi.getOrders(req);
		// The list is cleared only after the first page arrives, so a failing first request leaves
		// the old rows.
		list.clear();
		list.addAll(resp.getData().stream().filter(item -> "XSHE".equals(item.getInstrument().getMarket())
				|| "XSHG".equals(item.getInstrument().getMarket())).collect(Collectors.toList()));

		// The page count comes from the total: a total of 450 at size 200 gives ceil(2.25) = 3,
		// and the pre-decrement loop then fetches two more pages at offsets 201 and 401. A total
		// of 200 or less fetches nothing more.
		int queryTimes = (int) Math.ceil(resp.getTotal() * 1.0 / fragment.getSize());

		while (--queryTimes > 0) {
			fragment.setOffset(fragment.getSize() + fragment.getOffset());
			req.setFragment(fragment);

			GetOrdersResp res = newApi.getOrders(req);
			list.addAll(res.getData().stream().filter(item -> "XSHE".equals(item.getInstrument().getMarket())
					|| "XSHG".equals(item.getInstrument().getMarket())).collect(Collectors.toList()));
		}

		// statusMap is not reset here, so ranks recorded from earlier pushes still apply to later
		// pushes.
		for (Order order : list.getList()) {
			order.setExtraFields();
			order.setUnit(QueryUtils.getUnit(order.getInstrument().getSecurityType(), order.getInstrument().getMarket()));
			order.setUserName(userService.getUserName(order.getUserId()).get());
			map.put(order.getOrderId(), order);
		}
		changed();
	}

	/**
	 * 当前委托列表
	 * 
	 * @return 委托列表
	 */
	public List<Order> getList() {
		// Returns the list behind the MxList, which query clears and refills.
		return list.getList();
	}
}
