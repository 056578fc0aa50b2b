/*
 * Polls algorithm strategy orders for every fund account and sub-account. It keeps the basket
 * position-adjustment strategies in an observable list for views, and every raw response event in
 * a separate list. A refresh runs queryOnce, triggered by the algo refresh topic when any listed
 * part is visible, by the query part's own topic, or by the scheduler that query() starts.
 * queryBaseOrder runs one task per account on a fixed pool, waits for all of them, then rebuilds
 * the running-strategy map that isRunningStatus and the cancel handler read.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.entity.trade.basket.AdjPositonParam;
import cms.tmx.entity.trade.basket.AlgoStrategyDetails;
import cms.tmx.entity.trade.basket.BasketAlgoStrategy;
import cms.tmx.entity.trade.instruction.AdjustPosAdvice;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.mng.AlgoMiseMng;
import cms.tmx.query.current.views.AlgoStrategyQueryPart;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

@Singleton
@Creatable
public class AlgoStrategyQueryModel extends MxModel {

	private static final Logger logger = LogManager.getLogger(AlgoStrategyQueryModel.class);

	@Inject
	private ScheduledExecutorService ses;

	@Inject
	private CcsAccountMap accMng;

	@Inject
	private PortfolioAccountModel portfMng;

	@Inject
	private AlgoMiseMng miseMng;

	/**
	 * Strategies shown to views; replaced all at once under its own monitor after each full query.
	 */
	private ObservableList<BasketAlgoStrategy> listBase = FxUtils.newList();

	/**
	 * Raw response events of the latest query, each tagged with investorId; copy-on-write because
	 * pool tasks add to it concurrently while getListEvent callers may read it.
	 */
	private List<MEvent> listEvent = new CopyOnWriteArrayList<>();

	/**
	 * Strategies counted as running, keyed by business account; the whole map is swapped rather
	 * than edited, so readers see either the old or the new set.
	 */
	private Map<String, BasketAlgoStrategy> mapValid = new HashMap<>();

	@Inject
	protected MScheduler sdFullQuery;

	private static final int FULL_QUERY_INTERVAL = 3 * 1000;

	@Inject
	@Named(MxDict.FIXED_MISE_POOL)
	protected ExecutorService exe;

	@Inject
	private MEventService es;
	
	@Inject 
	private EPartService eps;
	
	/**
	 * Part ids checked on each algo refresh event; a query runs only if at least one of them is
	 * found and visible, so hidden views cause no polling.
	 */
	private static final List<String> parts = Arrays.asList(
			"cms.tmx.instructions.part.portfolio.algo.query",
			"cms.tmx.instructions.part.regular.algo.query",
			"cms.tmx.instructions.part.portfolio.basket.algorithm.query",
			"cms.tmx.instructions.part.basket.algo.query",
			"cms.tmx.instructions.part.ccs.adj.query",
			"cms.tmx.instructions.part.port.adj.query", 
			"cms.tmx.instructions.part.portfolio.repo.algo.query",
			"cms.tmx.instructions.part.regular.instruct.query",
			"cms.tmx.instructions.part.portfolio.instruct.query",
			"cms.tmx.instructions.cp.portfolio.basket",
			"cms.tmx.instructions.part.basket.instruction.query",
			"cms.tmx.instructions.part.ccs.adj.instruction.query",
			"cms.tmx.instructions.part.port.adj.instruction.query",
			"cms.tmx.instructions.part.shortcut.instruct.query",
			"cms.tmx.instructions.part.hkwolun.instruction.query",
			"cms.tmx.instructions.part.portfolio.hkwolun.instruction.query",
			"cms.tmx.instructions.part.hkwolun.algo.query",
			"cms.tmx.instructions.part.portfolio.hkwolun.algo.query"
			);

	@PostConstruct
	public void init() {
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		es.subscribe(MxTopic.ALGO_REFRESH, (event) -> {
			try {
				boolean isVisible = false;
				for (String partId : parts) {
					MPart findPart = eps.findPart(partId);
					if(findPart != null && eps.isPartVisible(findPart)) {
						isVisible = true;
						break;
					}
				}
				if(isVisible) {
					queryOnce();
				}
			} catch (Exception e) {
				logger.error("算法轮询失败", e);
			}
		});
		es.subscribe(AlgoStrategyQueryPart.class.getName(), (event) -> {
			queryOnce();
		});
		es.subscribe(MxDict.ADJUST_CANCEL_ORDER, cancelOrder);
	}

	private void queryOnce() {
		try {
			queryBaseOrder();
		} catch (MException e) {
			logger.error(e, e);
		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	public void query() {
		sdFullQuery.schedule((event) -> {
			queryOnce();
		});
	}

	/**
	 * Synchronized so overlapping triggers cannot interleave clearing listEvent with building the
	 * list. The latch count equals the number of accounts and each task counts down in its finally
	 * block, so await returns once every task ends, failed or not; the semaphore lets at most 5
	 * tasks query at once. Example: 3 fund accounts and 4 sub-accounts give a latch of 7.
	 */
	private synchronized void queryBaseOrder() throws MException {
		Set<CcsFundAccount> funds = accMng.getAccountMap().keySet();
		List<CcsSubFundAccount> subs = portfMng.getFundAccounts();
		/*查询资金账户和子账户*/
		int size = funds.size() + subs.size();
		CountDownLatch latch = new CountDownLatch(size);
		Semaphore semaphore = new Semaphore(5);
		listEvent.clear();
		// Synchronized because pool tasks add to it from several threads.
		List<BasketAlgoStrategy> list = Collections.synchronizedList(new LinkedList<>());
		for (CcsFundAccount item : funds) {
			query(item.getInvestId(), latch, semaphore, list, item.getInvestId());
		}
		for (CcsSubFundAccount item : subs) {
			// Sub-accounts are queried by their own id, but their events are tagged with the
			// parent investor id.
			query(item.getSubAccntId(), latch, semaphore, list, item.getInvestId());
		}
		try {
			// If interrupted, the method logs and goes on to publish whatever the tasks have added
			// so far.
			latch.await();
		} catch (InterruptedException e) {
			logger.error(e, e);
		}
		synchronized (listBase) {
			checkRunningStatus(list);
			listBase.setAll(list);
			changed();
		}
	}

	/**
	 * Runs one account query on the pool; only events with algo_type BasketPosAdj become
	 * strategies, but every event is tagged with investorId and appended to listEvent.
	 */
	public void query(String inverstId, CountDownLatch latch, Semaphore sema, List<BasketAlgoStrategy> list, String investorId) {
		exe.execute(() -> {
			long begin = System.currentTimeMillis();
			try {
				sema.acquire();
				List<MEvent> resp = miseMng.queryAlgoMevent(inverstId, "", "");
				for (MEvent event : resp) {
					BasketAlgoStrategy b = new BasketAlgoStrategy();
					if ("BasketPosAdj".equals(event.getStr("algo_type"))){
						b.update(event);
						list.add(b);
					}
					event.put("investorId", investorId);
				}
				listEvent.addAll(resp);
			} catch (Exception | MException e) {
				logger.error(e, e);
			} finally {
				sema.release();
				latch.countDown();
			}
			logger.debug(new StringBuilder("====== query take : ").append(System.currentTimeMillis() - begin).toString());
		});
	}

	/**
	 * Builds the running map and an event of running strategies keyed by instruction id, then
	 * publishes that event on the adjust-algo refresh topic. Strategies flagged by isDerict and
	 * those with raw status 2, 3, 4 or 5 are left out; if two running strategies share a business
	 * account, the later one in the list wins.
	 */
	private void checkRunningStatus(List<BasketAlgoStrategy> list) {
		Map<String, BasketAlgoStrategy> map = new HashMap<>();
		MEvent event = new MEvent();
		for (BasketAlgoStrategy strategy : list) {
			if (strategy.isDerict()) {
				continue;
			}
			MxNode status = strategy.getStatus();
			// 以下状态不计入运行中
			switch (status.getRaw()) {
				case "2":
				case "3":
				case "4":
				case "5":
					continue;
				default:
					break;
			}
			map.put(strategy.getBizAcct(), strategy);
			// Strategies without an instruction id stay in the map but are not put in the
			// published event.
			if(!strategy.getInstructionId().isEmpty()) {
				event.put(strategy.getInstructionId(), strategy);
			}
		}
		this.mapValid = map;
		es.sendEvent(MxTopic.ADJ_ALGO_REFRESH, event);
	}

	public boolean isRunningStatus(String accntId) {
		if (this.mapValid.get(accntId) != null) {
			return true;
		}
		return false;
	}
	
	public List<AlgoStrategyDetails> queryAlgoDetail(String accntId, String startTime, String endTime, String algoOrderId) throws MException {
		return miseMng.queryAlgoDetail(accntId, startTime, endTime, algoOrderId);
	}

	public void miseCancelOrder(BasketAlgoStrategy bsk) throws MException {
		miseMng.miseCancelOrder(bsk.getBizAcct(), bsk.getId());
		String accountId = bsk.getBizAcct();
		if (accountId.contains("SF")) {
			accountId = portfMng.getFundAccount(accountId, "CCS").getInvestId();
		}
	}

	/**
	 * Handles adjust-cancel events: reads the investor id from the instruction's adjust-position
	 * advice and cancels only when a running strategy is mapped to it. A cancel failure is stored
	 * back on the event with setObj rather than thrown.
	 */
	private MEventHandler cancelOrder = (event) -> {
		Instruction inst = event.getObj(Instruction.class);
		AdjustPosAdvice advice = inst.getAdjustPosAdvice();
		String investorId = advice.getInvestorId();
		BasketAlgoStrategy strategy = this.mapValid.get(investorId);
		if (this.isRunningStatus(investorId)) {
			try {
				miseCancelOrder(strategy);
			} catch (MException e) {
				event.setObj(e);
			}
		}
	};

	/**
	 * 查询篮子参数
	 * 
	 */
	public AdjPositonParam queryMiseParam(String accntId, String startTime, String endTime, String algoOrderId) throws MException {
		return miseMng.queryMiseParam(accntId, startTime, endTime, algoOrderId);
	}

	public ObservableList<BasketAlgoStrategy> getList() {
		// The lock covers only handing out the reference, not the caller's later use of the list.
		synchronized (listBase) {
			return this.listBase;
		}
	}

	public List<MEvent> getListEvent() {
		return listEvent;
	}

	public void afterUpdate(AlgoBaseOrder baseOrder) {
		miseMng.afterUpdate(baseOrder);
	}

}
