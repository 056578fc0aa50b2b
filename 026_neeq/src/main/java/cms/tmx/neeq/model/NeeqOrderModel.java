/*
 * Keeps the list of NEEQ common-stock orders for the current user's NEEQ fund accounts. A paged
 * query for today's orders fills the list, and pushed order events keep it current. Each pushed
 * order is filtered, given its unit, user name and investor name, and then ranked by getStatusNo.
 * If a push ranks below the rank already stored in statusMap for the same order id, it is dropped,
 * so a late push cannot roll a row back. isUnfinishedOrder switches both the query (cancellable
 * orders only) and push handling (orders that are no longer cancellable are removed). Redraw
 * notifications are routed through sdPushChange.
 */
package cms.tmx.neeq.model;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.api.OrderServiceApi;
import cms.tmx.http.api.strategy.dto.GetSingleOrdersReq;
import cms.tmx.http.api.strategy.dto.GetSingleOrdersResp;
import cms.tmx.http.api.strategy.dto.OrdEvent;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IUserService;
import cms.tmx.query.current.models.CcsAccountMap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 
 * 此类表示新三板委托和未完成共用Model. Filename: NeeqOrderModel.java
 * 
 */
@Singleton
@Creatable
public class NeeqOrderModel extends MxModel {

    /**
     * 普通股票
     */
    private static final String COMMON_STOCK = "COMMON_STOCK";

	@Inject
	protected OrderServiceApi api;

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

	/**
	 * 委托单
	 */
	protected MxList<SingleOrder> list = new MxList<>();

	/**
	 * 重绘间隔时间
	 */
	protected static final int FULL_PUSH_CHANGE_INTERVAL = 1000;

	/**
	 * 事件订阅handler
	 */
	protected MEventHandler handler = (event -> {
		// The handler is held in a field so that destory can unsubscribe the same instance that
		// init subscribed.
		onPush(event);
	});

	protected Gson gson = new Gson();

	/**
	 * true：未完查询 false:委托查询
	 */
	protected boolean isUnfinishedOrder = false;

	protected Map<String, SingleOrder> map = new HashMap<>();

	/**
	 * 保存父单状态的Map
	 */
	protected ConcurrentHashMap<String, Integer> statusMap = new ConcurrentHashMap<>();

	/**
	 * 投资者ID到资金账户的映射
	 */
	Map<String, FundAccount> accMap = new HashMap<String, FundAccount>();

	/**
	 * 新三板资金账户账户 ID 列表
	 */
	LinkedList<String> ids = new LinkedList<String>();

	/**
	 * 委托单解析并缓存,触发重绘
	 * 
	 * @param event
	 */
	protected void onPush(MEvent event) {
		JsonObject obj = (JsonObject) event.getObj();
		// One event carries a batch of orders, so every order below is handled before a single
		// redraw is requested.
		OrdEvent ordEvent = gson.fromJson(obj, OrdEvent.class);
		for (SingleOrder order : ordEvent.getOrder()) {

            // 排除非新三板订单
            if (!"NEEQ".equals(order.getInstrument().getMarket())) {
                // A skipped order does not touch statusMap or the list.
                continue;
            }
            // 排除非普通股票订单
            if (!COMMON_STOCK.equals(order.getInstrument().getMarketIndicator())) {
                continue;
            }

			order.setExtraFields();
			order.setUnit("股");
			order.setUserName(userService.getUserName(order.getUserId()).get());

			// 记录推送的委托信息
			logger.error(((isUnfinishedOrder) ? "未完成+++" : "委托+++") + " (sysOrderId:" + order.getOrderId()
					+ ", orderId:" + order.getOrderId() + ", price:" + order.getPrice() + ", status:"
					+ order.getOrdStatus() + ", qty:" + order.getOrderQty() + ", dealQty:" + order.getCumQty() + ")"
					+ " hashCode:" + System.identityHashCode(this) + "_" + order.getOrderId());

			// The lock covers the read, compare and write of the rank together with the list
			// update, so two pushes for the same order cannot interleave between them.
			synchronized (statusMap) {
				/**
				 * 审计编号相同的显示同一单子
				 */
				String sysOrderId = order.getOrderId();
				/**
				 * 获取旧数据
				 */
				Integer statusOld = statusMap.get(sysOrderId);
				/**
				 * 获取当前处理的权重值,取决于单子状态和成交的数量
				 */
				Integer statusNow = getStatusNo(order);
				logger.error(((isUnfinishedOrder) ? "未完成---" : "委托---") + ", sysOrderId:" + sysOrderId
						+ ", statusOld:" + statusOld + ", statusNow:" + statusNow + " hashCode:"
						+ System.identityHashCode(this) + "_" + order.getOrderId());
				/**
				 * 若sysOrderId不同,关联不同的数据
				 */
				if (null == statusOld) {
					// The first push for an order id is always accepted.
					statusMap.put(sysOrderId, statusNow);
				} else {
					/**
					 * 权重值比已保存的小,说明是旧推送,直接丢弃
					 */
					if (statusNow < statusOld) {
						logger.error(((isUnfinishedOrder) ? "未完成推送" : "委托推送") + ", 丢弃本次推送:" + " hashCode:"
								+ System.identityHashCode(this) + "_" + order.getOrderId());
						// Equal ranks are accepted, so a repeated push still refreshes the row.
						// Example: with 1005 stored (cumulative qty 5), a push with cumulative qty
						// 3 ranks 1003 and is dropped here.
						continue;
					} else {
						statusMap.put(sysOrderId, statusNow);
					}
				}
                // accMap is filled by init and query; an investor outside the NEEQ account list
                // keeps its investor name unset.
                if (accMap.get(order.getInvestorId()) != null) {
                    order.setInvestorName(accMap.get(order.getInvestorId()).getAccountName());
                }
				// In unfinished mode a row stays only while the order is cancellable; once it is
				// not, the row is removed, but only if the list already holds it.
				if (isUnfinishedOrder == true) {
					if (order.getCanCancelFlag() == 1) {
						list.updatePart(order);
					} else {
						if (list.getListMap().get(order) != null) {
							list.remove(order);
						}
					}
				} else {
					list.updatePart(order);
				}
			}
		}

		changed();
	}

	@Override
	public void changed() {
		// Rather than notifying listeners at once, the notification is handed to sdPushChange,
		// whose interval init sets to FULL_PUSH_CHANGE_INTERVAL.
		sdPushChange.schedule(e -> super.changed());
	}

	protected Integer getStatusNo(SingleOrder order) {
		// A non-cancellable order gets the highest rank, so no later push for that order id can
		// replace it.
		if (order.getCanCancelFlag() != 1) {
			return 99999999;
		} else {
			if (order.getOrdStatus() == null) {
				return -1;
			} else if (order.getOrdStatus().getValue().equals("87")) {
				return 0;
			} else if (order.getOrdStatus().getValue().equals("65")) {
				return 1;
			} else if (order.getOrdStatus().getValue().equals("48")) {
				return 2;
			} else if (order.getOrdStatus().getValue().equals("49")) {
				// Among cancellable orders, a null or unrecognised status ranks -1 and the three
				// listed statuses rank 0 to 2. The last status ranks 1000 plus the cumulative
				// quantity, so more fills rank higher; for example, cumQty 200 gives 1200.
				return (int) (1000 + order.getCumQty());
			}
			return -1;
		}
	}

	/**
	 * Sets the redraw interval, subscribes to pushes and requery requests, and loads the NEEQ
	 * accounts. The first query runs only when the list is still empty.
	 */
	@PostConstruct
	protected void init() {
		// 重绘间隔时间
	      sdPushChange.setInterval(FULL_PUSH_CHANGE_INTERVAL);

		// 订阅事件
		es.subscribe("uap.push.OrdEvent", handler);

		// 订阅拉取数据事件
		es.subscribe(MxTopic.REQUERY_DATA, event -> {
			// A requery runs 30 seconds later on ses; its errors are logged and not rethrown.
			ses.schedule(() -> {
				try {
					query();
				} catch (IOException | MException e1) {
					logger.error(e1, e1);
				}
			}, 30, TimeUnit.SECONDS);
		});

		List<FundAccount> fundAccountList = fundApi.getNeeqFundAccountList();
		for (FundAccount fundAccount : fundAccountList) {
			ids.add(fundAccount.getNewCashAccntId());
			accMap.put(fundAccount.getInvestId(), fundAccount);
		}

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
		// 退订事件
		es.unSubscribe("uap.push.OrdEvent", handler);
	}

	/**
	 * 查询,根据是未成交请求还是委托
	 * 
	 * @throws MException
	 */
	public void query() throws IOException, MException {
		// Each call rebuilds ids from the account service, so account changes are picked up on the
		// next query.
		GetSingleOrdersReq req = new GetSingleOrdersReq();
		// 当前用户
		req.setOpUser(baseApi.getHttpOpUser());
		// 市场组：CCS
		req.setMarketGrp("CCS");
		// 新三板委托单的渠道ID：800
		req.setApplId("800");

		// 设置普通股票市场指标
		Instrument instrument = new Instrument();
		instrument.setMarketIndicator(COMMON_STOCK);

		// 设置当前查询条件为查询普通股票市场委托单
		req.setInstrument(instrument);

		// 设置查询条件
		if (isUnfinishedOrder == true) {
			// 设置当前查询条件为可取消标识(是否为可以被撤单的订单0：否1：是)
			req.setCanCancelFlag(1);
		}

		// 查询起止日期均为当天
		DateFormat format = new SimpleDateFormat("yyyyMMdd");
		// Both date bounds are today's date in the local time zone, formatted as yyyyMMdd.
		String today = format.format(new Date());
		req.setBeginDate(today);
		req.setEndDate(today);

		// 查询当前用户管理的资金账号的新三板
		List<FundAccount> fundAccountList = fundApi.getNeeqFundAccountList();
		// accMap is only added to, so entries from earlier queries remain.
		ids.clear();
		for (FundAccount fundAccount : fundAccountList) {
			ids.add(fundAccount.getNewCashAccntId());
			accMap.put(fundAccount.getInvestId(), fundAccount);
		}
		if (ids.isEmpty()) {
			// With no NEEQ account, the existing list is kept and no redraw is requested.
			return;
		}
		req.setExtCashAccntId(ids);

		// 设置默认分页参数
		Page pageReq = baseApi.getHttpDefPage();
		req.setPage(pageReq);

		// 根据以上参数进行查询委托单
		GetSingleOrdersResp resp = api.getOrders(req);
		// 清空旧数据
		list.clear();

		// 获取分页信息
		Page pageResp = resp.getPage();
		// The first page has already been fetched with the default page; the loop below fetches
		// the rest.
		list.addAll(resp.getOrder());
		// 获取result的循环查询次数
		int queryTimes = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / pageReq.getPageSize());
		// Page count is ceil(totalRow / pageSize), and the first page is already loaded. Example:
		// 45 rows with page size 20 give 3 pages; startRow then moves by 20 twice, from 0 to 20
		// and 40. With 0 rows the loop never runs.
		while (--queryTimes > 0) {
			// 分页查询
			pageReq.setStartRow(pageReq.getPageSize() + pageReq.getStartRow());
			req.setPage(pageReq);
			GetSingleOrdersResp res = api.getOrders(req);
			list.addAll(res.getOrder());
		}

		// The query does not reset statusMap, so ranks recorded from earlier pushes still apply to
		// later pushes.
		for (SingleOrder order : list.getList()) {
			order.setExtraFields();
			order.setUnit("股");
			FundAccount account = accMap.get(order.getInvestorId());
			if (account != null) {
				order.setInvestorName(account.getAccountName());
			}
			order.setUserName(userService.getUserName(order.getUserId()).get());
			map.put(order.getOrderId(), order);
		}
		changed();
	}

	/**
	 * 展示数据
	 * 
	 * @return
	 */
	public List<SingleOrder> getList() {
		return list.getList();
	}
}
