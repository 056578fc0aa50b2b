/*
 * Keeps the order list for one market group, with one OrderMng per fund account cached in
 * mapQuery. A full query clears the list, asks faccService for the group's fund accounts and
 * queries each through its manager. Execution and cancel-reject pushes are queued on the owning
 * account's manager, and runSpecQuery then gathers the queued orders. The querying flag is raised
 * while a full or synchronous query runs and is passed to queryToBeQuery. A REQUERY_DATA event
 * starts a full query after a 120-second delay.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.factory.OrderFactory;
import cms.tmx.entity.notice.CancelRejectReport;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.notice.ListExecuteReport;
import cms.tmx.entity.trade.Order;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.mng.OrderMng;
import cms.tmx.query.utils.QueryModel;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.MarketUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class OrderModel<T extends Order> extends MxModel {
	private static final Logger logger = LogManager.getLogger(OrderModel.class);

	private String marketGroup;
	/**
	 * Concurrent map because pushes and scheduled queries read it from different threads.
	 */
	protected Map<FundAccount, OrderMng> mapQuery = new ConcurrentHashMap<FundAccount, OrderMng>();
	@Inject protected IFundAccountService faccService;
	@Inject protected CcsAccountMap ccsAccSecMap;
	@Inject protected CtpAccountMap ctpAccSecMap;
	@Inject protected MObjFactory of;
	
	protected MxList<T> list = new MxList<>();
	@Inject protected MEventService es;
	@Inject protected MScheduler sdFullQuery;
	@Inject protected MScheduler sdSpecQuery;
	
	@Inject protected OrderFactory fOrder;
	protected CopyOnWriteArraySet<Order> dirtySet = new CopyOnWriteArraySet<>();
	protected ReentrantLock dirtyLock = new ReentrantLock();
	
	@Inject protected QueryModel queryModel;
	@Inject protected ScheduledExecutorService ses;
	

	private static final int FULL_QUERY_INTERVAL = 3 * 1000;
	protected static final int SPEC_QUERY_INTERVAL = 1 * 1000;
	/**
	 * Volatile so threads other than the one running a full or synchronous query see the flag as
	 * soon as it changes.
	 */
	protected volatile boolean querying = false;

	/**
	 * Passed to each manager's query call to choose which orders it returns.
	 */
	protected boolean isUnfinishedOrder = false;

	@PostConstruct
	public void init() {
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);

		es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> onPush(event));
		es.subscribe(MxTopic.REQUERY_DATA, event -> ses.schedule(() -> {
			query();
		}, 120, TimeUnit.SECONDS));
	}

	/**
	 * Synchronized so two threads cannot create two managers for the same fund. Returns null for a
	 * null fund or a fund from another market group, which is how pushes for other groups are
	 * dropped.
	 */
	public synchronized OrderMng getQuery(FundAccount fund) {
		System.out.println("OrderModel    |  " + Thread.currentThread().getName());
		if (fund == null) {
			return null;
		}
		if (!fund.getMarketGrp().equals(getMarketGrp())) {
			return null;
		}
		if (mapQuery.containsKey(fund)) {
			return mapQuery.get(fund);
		}
		OrderMng query = of.create(OrderMng.class);
		query.setFund(fund);
		mapQuery.put(fund, query);
		return query;
	}
	
	public void query() {
		sdFullQuery.schedule(event -> {
			try {
				fullQuery();
			} catch (MException|Exception e) {
				logger.error("order query failed", e);
			}
		});
	}
	
	protected void runSpecQuery() {
		sdSpecQuery.schedule(event -> {
			try {
				specQuery();
			} catch (MException|Exception e) {
				logger.error("order query failed", e);
			}
		});
	}
	
	/**
	 * 收到liststatus回报感情用这个查询
	 * @param extAccountID
	 */
	private void runSynQuery(String extAccountID) {
		// The flag is cleared in finally so a failure cannot leave it raised; the spec query then
		// picks up reports queued meanwhile.
		querying = true;
		try {
			List<Order> listOrder = new LinkedList<>();
			for (OrderMng orderMng : mapQuery.values()) {
				// Sub-fund accounts and accounts with another external id are skipped; one
				// account's failure is logged and the rest still run.
				if (orderMng.getFund() instanceof CcsSubFundAccount) {
					continue;
				}
				if (!orderMng.getFund().getExtAccntId().equals(extAccountID)) {
					continue;
				}
				try {
					List<Order> listQuery = new LinkedList<>(orderMng.query(isUnfinishedOrder));
					listOrder.addAll(listQuery);
				} catch (MException e) {
					logger.error("query fund account order failed: ", e);
				}
			}
			updateDirty(listOrder);
		} finally {
			querying = false;
		}
		runSpecQuery();
	}
	
	protected void specQuery() throws MException {
		logger.info("推送触发了一级账号委托查询");
		List<Order> listOrder = new LinkedList<>();
		for (OrderMng orderMng : mapQuery.values()) {
			List<Order> listQuery = null;
			try {
				// Managers that fail or return null are skipped, so one account cannot block the
				// others.
				listQuery = orderMng.queryToBeQuery(querying);
			} catch (MException e) {
				logger.error("query fund account order failed: ", e);
			}
			if (listQuery == null) {
				continue;
			}
			listOrder.addAll(listQuery);
		}
		updateDirty(listOrder);
	}
	
	protected void fullQuery() throws MException {
		querying = true;
		try {
			// The list is cleared while holding its lock so readers synchronized on the same list
			// never see a half-cleared list.
			synchronized (getList()) {
				System.out.println("OrderModel    |  " + Thread.currentThread().getName());
				list.clear();
			}
			List<FundAccount> fundList = faccService.getFundAccountList(marketGroup);
			for (FundAccount fund : fundList) {
				OrderMng orderMng = getQuery(fund);
				List<Order> listQuery = new ArrayList<>();
				Set<Order> setQuery = null;
				try {
					setQuery = orderMng.query(isUnfinishedOrder);
				} catch (MException e) {
					logger.error("query fund account order failed: ", e);
				}
				// An account whose query failed is skipped; each successful account is passed to
				// update on its own.
				if (setQuery == null) {
					continue;
				}
				listQuery.addAll(setQuery);
				update(listQuery);
			}
		} finally {
			querying = false;
		}
		runSpecQuery();
	}
	
	protected boolean careReport(String marketGroup, String type) {
		// Only reports for this model's market group and one of the six listed type codes are
		// handled.
		if (!marketGroup.equals(this.marketGroup)) {
			return false;
		}
		if (!"48".equals(type)
				&& !"52".equals(type)
				&& !"56".equals(type)
				&& !"70".equals(type)
				&& !"65".equals(type)
				&& !"73".equals(type)) {
			return false;
		}
		return true;
	}	
	
	/**
	 * Handles only list-status pushes of type 124 carrying a ListExecuteReport, and schedules a
	 * synchronous query for that report's external account.
	 */
	private void onListReport(MEvent event) {
		String type = event.getStr(MxDict.PUSH_TYPE);
		if (!type.equals("124")) {
			return;
		}
		if (!(event.getObj() instanceof ListExecuteReport)) {
			return;			
		}
		ListExecuteReport report = ListExecuteReport.class.cast(event.getObj());
		sdFullQuery.schedule(e -> runSynQuery(report.getReport().getExtAccntId()));
	}
	
	protected void onPush(MEvent event) {
		if (event.getObj() instanceof ExecutionReport) {
			onExecutionReport(event);
		} else if (event.getObj() instanceof CancelRejectReport) {
			onOrderCancelPush(event);
		}
	}
	
	private void onExecutionReport(MEvent event) {
		ExecutionReport report = ExecutionReport.class.cast(event.getObj());
		String market = report.getReport().getInstrument().getMarket();
		String marketGroup = MarketUtils.getMarketGroup(market);
		String type =  Integer.toString(report.getType());
		if (!careReport(marketGroup, type)) {
			return;
		}
		
		// getQuery returns null when no fund account matches or it belongs to another group, so
		// nothing is queued then, but the spec query still runs.
		FundAccount acc = faccService.getFundAccount(report.getReport().getExtAccntId(), marketGroup);
		OrderMng query = getQuery(acc);
		if (query != null) {
			query.addToBeQuery(report);
		}
		runSpecQuery();
	}
	
	private void onOrderCancelPush(MEvent event) {
		// Unlike execution reports there is no type filter here; the market group check inside
		// getQuery is the only one.
		CancelRejectReport orderCancelReject = CancelRejectReport.class.cast(event.getObj());
		String market = orderCancelReject.getReport().getInstrument().getMarket();
		String marketGroup = MarketUtils.getMarketGroup(market);
		FundAccount acc = faccService.getFundAccount(orderCancelReject.getReport().getExtAccntId(), marketGroup);
		OrderMng query = getQuery(acc);
		if (query != null) {
			query.addToBeQuery(orderCancelReject);
		}
		runSpecQuery();
	}

	/**
	 * Synchronized so notifications from full and pushed queries do not interleave.
	 */
	protected synchronized void update(List<Order> listOrder) {
		System.out.println("OrderModel    |  " + Thread.currentThread().getName());

		changed();
	}
	
	protected synchronized void updateDirty(List<Order> listOrder) {
		System.out.println("OrderModel    |  " + Thread.currentThread().getName());
		
		changed();
	}

	public ObservableList<T> getList() {
		return list.getList();
	}
	
	public String getMarketGrp() {
		return marketGroup;
	}
	
	public void setMarketGrp(String marketGrp) {
		this.marketGroup = marketGrp;
	}

	protected String getUnit(String secType, String market) {
		return QueryUtils.getUnit(secType, market);
	}

	public boolean isQuerying() {
		return querying;
	}

	public boolean isUnfinishedOrder() {
		return isUnfinishedOrder;
	}

	public void setUnfinishedOrder(boolean isUnfinishedOrder) {
		this.isUnfinishedOrder = isUnfinishedOrder;
	}
}
