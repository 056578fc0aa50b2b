/*
 * Keeps today's algorithmic base orders and a second list of orders built from the strategy
 * model's events, and fills each order's deal count, amount, average price and execution
 * percentage from the four deal models' lists before firing changed(). query groups the current
 * deal lists by base id into mapNormal and mapPortf and then calls queryBaseOrder, which asks the
 * API for base orders of the external and fund accounts and rebuilds baseOrderList.
 * summarizingDeals reads those two maps, so orders whose map has not been built yet are left
 * without totals. The remaining methods look up base orders belonging to an instruction, fill
 * totals from the history deal service, cancel orders and load order parameters on demand.
 */
package cms.tmx.query.current.models.portfolio;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IAlgorithmTradeApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.proto.quant.PAlgorithmTrade;
import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.entity.trade.AlgoParam;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.Deal;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.instruction.BasketSecurityInst;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.mng.AlgoMiseMng;
import cms.tmx.query.current.models.AlgoStrategyQueryModel;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.CcsDealModel;
import cms.tmx.query.current.models.HkwolunDealModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.current.views.portfolio.AlgoQueryPart;
import cms.tmx.query.history.ICcsDealHisService;
import cms.tmx.query.utils.QueryModel;
import cms.tmx.utils.StringUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class AlgoQueryModel extends MxModel {

	/**
	 * Replaced in a single setAll by updateBase on each queryBaseOrder, so views holding the list
	 * from getOrderList see one change per refresh.
	 */
	private ObservableList<AlgoBaseOrder> baseOrderList = FxUtils.newList();
	/**
	 * Copy-on-write so summarizingDealsInst can copy it while the strategy model listener clears
	 * and refills it without a ConcurrentModificationException.
	 */
	private List<AlgoBaseOrder> miseList = new CopyOnWriteArrayList<>();

	private static final Logger logger = LogManager.getLogger(AlgoQueryModel.class);
	@Inject
	private IAlgorithmTradeApi api;
	@Inject
	private IBaseApi iba;
	@Inject
	private PortfolioAccountModel subAccMng;
	@Inject
	private MEventService es;
	@Inject
	private ScheduledExecutorService ses;
	@Inject
	private ExecutorService exe;
	@Inject
	public AlgoStrategyQueryModel miseModel;
	/**
	 * SimpleDateFormat keeps internal state; it is only used inside the synchronized
	 * queryBaseOrder, which yields today as an eight-digit year-month-day string.
	 */
	private DateFormat format = new SimpleDateFormat("yyyyMMdd");
	@Inject
	private CcsAccountMap accountMap;
	@Inject
	protected CcsDealModel model;
	@Inject
	protected CcsPortfDealModel pmodel;
	@Inject
	protected HkwolunDealModel modelHk;
	@Inject
	protected HkwolunPortfDealModel pmodelHk;
	@Inject
	private AlgoFuncControl algoFunc;
	@Inject
	private QueryModel queryModel;

	@PostConstruct
	public void init() {
		// Each deal model is queried only if its list is still empty. Each Hk query is gated on
		// its own list's size.
		if (model.getList().size() == 0) {
			model.query();
		}
		if (pmodel.getList().size() == 0) {
			pmodel.query();
		}
		if (modelHk.getList().size() == 0) {
			modelHk.query();
		}
		if (pmodelHk.getList().size() == 0) {
			pmodelHk.query();
		}
		// 语义：如果型号没有初始化，那么我们就自己初始化一下，如果不是，就可以什么都不做

		es.subscribe(AlgoQueryPart.class.getName(), event -> query());
		// Rebuilds miseList from the strategy model's events; an event whose update throws is
		// logged and still kept, and only orders whose raw type stays empty are dropped. Totals
		// use whatever maps the last query built.
		miseModel.changedProperty().addListener((InvalidationListener) ob -> {
			List<AlgoBaseOrder> tempList = new ArrayList<AlgoBaseOrder>();
			for (MEvent event : miseModel.getListEvent()) {
				AlgoBaseOrder baseOrder = new AlgoBaseOrder();
				try {
					baseOrder.update(event);
				} catch (Exception e) {
					logger.error(e, e);
				}
				if (!baseOrder.getType().getRaw().isEmpty()) {
					tempList.add(baseOrder);
				}
			}
			// The new entries are collected first, so miseList is cleared only after all events
			// are converted.
			miseList.clear();
			miseList.addAll(tempList);
			summarizingDeals(miseList);
			changed();
		});
		es.subscribe(MxTopic.REQUERY_DATA, event -> {
			// Each REQUERY_DATA event schedules its own query 300 seconds later instead of
			// querying at once.
			ses.schedule(() -> {
				query();
			}, 5 * 60, TimeUnit.SECONDS);
		});
	}

	/**
	 * Static, so the APAMA_ALGO_REFRESH subscription in startQuery is made once even if several
	 * instances exist.
	 */
	public static boolean isStart = false;
	/**
	 * Deals of model and modelHk grouped by base id; stays null until a query sees at least one
	 * deal, and keeps the previous grouping when later lists are empty.
	 */
	Map<String, List<CcsDeal>> mapNormal;
	Map<String, List<CcsDeal>> mapPortf;
	@Inject
	private ICcsDealHisService hisDealService;
	@Inject
	private AlgoMiseMng mise;

	public void startQuery() {
		if (!isStart) {
			isStart = true;
			es.subscribe(MxTopic.APAMA_ALGO_REFRESH, event -> query());
		}
	}

	public void query() {
		List<CcsDeal> deals = new ArrayList<>();
		List<CcsDeal> dealsPortf = new ArrayList<>();
		deals.addAll(model.getList());
		dealsPortf.addAll(pmodel.getList());
		deals.addAll(modelHk.getList());
		dealsPortf.addAll(pmodelHk.getList());
		// Deals with an empty base id cannot be matched to an order and are left out of the
		// grouping.
		if (deals.size() > 0)
			mapNormal = deals.stream().filter(t -> !t.getBaseId().isEmpty())
					.collect(Collectors.groupingBy(Deal::getBaseId));
		if (dealsPortf.size() > 0)
			mapPortf = dealsPortf.stream().filter(t -> !t.getBaseId().isEmpty())
					.collect(Collectors.groupingBy(Deal::getBaseId));
		try {
			queryBaseOrder();
		} catch (MException e) {
			logger.error(e, e);
		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	/**
	 * Orders are changed in place. Example: two deals with quantities 100 and 200 and amounts 1000
	 * and 2100 give dealCount 300, dealAmt 3100 and average "10.3333"; for an XSHG bond the
	 * divisor becomes 3000 and the average "1.0333"; for REPO the sum of quantity times price
	 * replaces the amount.
	 */
	private void summarizingDeals(List<AlgoBaseOrder> list) {
		for (AlgoBaseOrder baseOrder : list) {
			if (baseOrder != null) {
				// Orders without a portfolio name are matched against mapNormal, the others
				// against mapPortf; if that map is still null the order is skipped.
				if (baseOrder.getPortfolioName().isEmpty() && mapNormal == null
						|| !baseOrder.getPortfolioName().isEmpty() && mapPortf == null) {
					continue;

				} else if (AlgoMiseMng.isMise(baseOrder.getType().getRaw()) && !baseOrder.isMiseSingleSecuirty()) {
					continue;

				} else {
					int dealCount = 0;
					double dealAmt = 0;
					double repoAmt = 0;
					if (baseOrder.getBaseId() != null) {
						String baseId = baseOrder.getBaseId();
						if (StringUtils.isApama(baseOrder.getType().getRaw())) {
							baseId = baseOrder.getBaseId();
						} else if (baseOrder.getType().getRaw().equals("18")) {
							baseId = baseOrder.getId();
						}
						if (baseOrder.getPortfolioName().isEmpty()) {
							if (mapNormal.get(baseId) != null) {
								List<CcsDeal> listDeal = mapNormal.get(baseId);
								// Quantities are summed as doubles and truncated to int, so
								// fractional totals lose their fraction.
								dealCount = listDeal.stream().collect(Collectors.summingDouble(CcsDeal::getLastQty))
										.intValue();
								dealAmt = listDeal.stream().collect(Collectors.summingDouble(CcsDeal::getLastAmount));
								for (CcsDeal deal : listDeal) {
									repoAmt += deal.getLastQty() * deal.getLastPx();
								}
							}

						} else {
							if (mapPortf.get(baseId) != null) {
								List<CcsDeal> listDeal = mapPortf.get(baseId);
								dealCount = listDeal.stream().collect(Collectors.summingDouble(CcsDeal::getLastQty))
										.intValue();
								dealAmt = listDeal.stream().collect(Collectors.summingDouble(CcsDeal::getLastAmount));
								for (CcsDeal deal : listDeal) {
									repoAmt += deal.getLastQty() * deal.getLastPx();
								}
							}
						}
					}
					baseOrder.setDealCount(dealCount);
					baseOrder.setDealAmount(dealAmt);
					// 成交均价单独计算
					if (dealCount > 0) {
						int realDealCount = dealCount;
						if ("XSHG".equals(baseOrder.getMarket()) && "BOND".equals(baseOrder.getSecType())) {
							realDealCount *= 10;
						} else if ("REPO".equals(baseOrder.getSecType())) {
							dealAmt = repoAmt;
						}
						baseOrder.setAvgPrice(String.format("%.4f", dealAmt / realDealCount));
					}
					// With an order count of 600 and dealCount 300, exe is 50.0 before rounding to
					// two places.
					double exe = 100.0 * dealCount / baseOrder.getCount();
					baseOrder.setExe(formatScale(exe, 2));
				}
			}
		}
	}

	/**
	 * new BigDecimal(double) takes the exact binary value, so a number like 2.675, stored slightly
	 * below, rounds to 2.67 while 0.125 rounds to 0.13.
	 */
	private double formatScale(double d, int scale) {
		// 保留scale位小数，四舍五入
		return new BigDecimal(d).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Orders dated today copy their data from the current query results (baseOrderList plus
	 * miseList) matched by id; unmatched and older orders fall back to the history service one at
	 * a time, and a failing order is logged without stopping the rest.
	 */
	public void summarizingDealsInst(List<AlgoBaseOrder> list) {
		// 需要按历史查询的订单
		String now = LocalDate.now().toString().replace("-", "");
		List<AlgoBaseOrder> listHis = new LinkedList<>();
		List<AlgoBaseOrder> listNow = new LinkedList<>(baseOrderList);
		listNow.addAll(miseList);
		for (AlgoBaseOrder algo : list) {
			// 今天的订单优先使用当前查询结果
			if (now.equals(algo.getOrderDate())) {
				boolean flag = false;
				for (AlgoBaseOrder algoNow : listNow) {
					if (algoNow.getId().equals(algo.getId())) {
						// 将当前查询的订单数据更新到该订单上
						algo.update(algoNow);
						flag = true;
						break;
					}
				}
				// 当前列表中没有的，按历史查询
				if (!flag)
					listHis.add(algo);

			} else
				listHis.add(algo);

		}
		for (AlgoBaseOrder algo : listHis) {
			try {
				queryDealsSummarizing(algo);
			} catch (MException e) {
				logger.error(e, e);
			}
		}
	}

	/**
	 * Fills totals for a single day, using the order date as both begin and end. Mise orders that
	 * are not single-security return unchanged; unlike summarizingDeals, REPO amounts are not
	 * replaced by quantity times price here.
	 */
	public void queryDealsSummarizing(AlgoBaseOrder baseOrder) throws MException {
		HisQueryPage<CcsDeal> page = new HisQueryPage<>();
		page.setMarketGrp("CCS");
		page.setDimension("1");
		page.setBeginDate(baseOrder.getOrderDate());
		page.setEndDate(baseOrder.getOrderDate());
		String id = null;
		if (AlgoMiseMng.isMise(baseOrder.getType().getRaw())) {
			if (!baseOrder.isMiseSingleSecuirty()) {
				return;
			} else
				id = baseOrder.getBaseId();

		} else {
			// Non-mise history deals are looked up under base id and order id joined by an
			// underscore.
			id = baseOrder.getBaseId() + "_" + baseOrder.getId();
		}
		page.setId(id);
		hisDealService.queryAlgoDeal(page);
		List<CcsDeal> list = page.getDataList();
		int dealCount = 0;
		double dealAmt = 0;
		dealCount = list.stream().collect(Collectors.summingDouble(CcsDeal::getLastQty)).intValue();
		dealAmt = list.stream().collect(Collectors.summingDouble(CcsDeal::getLastAmount));
		baseOrder.setDealCount(dealCount);
		baseOrder.setDealAmount(dealAmt);
		// 成交均价单独计算
		if (dealCount > 0) {
			int realDealCount = dealCount;
			if ("XSHG".equals(baseOrder.getMarket()) && "BOND".equals(baseOrder.getSecType())) {
				realDealCount *= 10;
			}
			baseOrder.setAvgPrice(String.format("%.4f", dealAmt / realDealCount));
		}
		baseOrder.setExe(100 * dealCount / baseOrder.getCount());
	}

	/**
	 * Type 18 is cancelled through a strategy request with the algo-order exec mode, other types
	 * through an algo cancel carrying the numeric type; a non-numeric raw type makes parseInt
	 * throw before any request. query runs afterwards to refresh the lists.
	 */
	public void cancelOrder(AlgoBaseOrder order) throws MException {
		if (Integer.parseInt(order.getType().getRaw()) == 18) {
			PStrategy.BaseOrderCancelReq.Builder builder = PStrategy.BaseOrderCancelReq.newBuilder();
			builder.setSysOrderId(order.getId());
			builder.setOpUser(iba.getOpUser());
			builder.setExecModeType(PField.ExecModeType.EXEC_MODE_TYPE_ALGOORDER);
			api.cancel(builder.build());
		} else {
			PAlgorithmTrade.AlgoBaseOrderCancel.Builder builder = PAlgorithmTrade.AlgoBaseOrderCancel.newBuilder();
			builder.setAlgoTypeValue(Integer.parseInt(order.getType().getRaw()));
			builder.setAlgoSysOrderId(order.getId());
			builder.setOpUser(iba.getOpUser());
			api.cancel(builder.build());
		}
		query();
	}

	/**
	 * Never returns null: an unknown type gets a new Algorithm with a placeholder name.
	 */
	public Algorithm getAlgorithm(Integer type) {
		Algorithm algo = algoFunc.getAlgorithm(type);
		return algo != null ? algo : new Algorithm(type, "未找到算法名称");
	}

	/**
	 * Two requests for today: external accounts from accountMap with the portfolio flag false, and
	 * portfolio fund sub-accounts with it true; both results are merged before rebuilding
	 * baseOrderList. Synchronized so event-driven and cancel-driven queries do not interleave.
	 */
	public synchronized void queryBaseOrder() throws MException {
		String today = format.format(new Date());
		List<String> listFund = accountMap.getExtAccList();
		List<PAlgorithmTrade.BaseOrderInfomation> list = api.getBaseOrderList(today, today, listFund, false);
		List<String> listF = new ArrayList<>();
		subAccMng.getFundAccounts().forEach(fund -> listF.add(fund.getSubAccntId()));
		List<PAlgorithmTrade.BaseOrderInfomation> listInfo = api.getBaseOrderList(today, today, listF, true);
		list.addAll(listInfo);
		updateBase(list, baseOrderList);
		summarizingDeals(baseOrderList);
		changed();
	}

	/**
	 * Picks sources by instruction type: 2/3 get mise orders with apama orders appended, 4/5 mise
	 * only, but both only when modifiable; 16/17 and 12/13 always mise; 8/9 mise or apama by the
	 * algo param type. Any other type, or a non-modifiable 2-5, returns an empty list.
	 */
	public synchronized List<AlgoBaseOrder> queryBaseOrder(Instruction instruction) throws MException {
		ObservableList<AlgoBaseOrder> orderList = FxUtils.newList();
		AlgoParam param = instruction.getAlgoParam();
		switch (instruction.getType().getRaw()) {
		case "2":
		case "3":
			if (instruction.isCanModify()) {
				// 查询环宇的基础单
				orderList.setAll(queryMiseByInst(instruction));
				// 查询apama的基础单
				orderList.addAll(queryApamaByInst(instruction, false));
			}
			break;
		case "4":
		case "5":
			if (instruction.isCanModify()) {
				// 查询环宇的基础单
				orderList.setAll(queryMiseByInst(instruction));
			}
			break;
		// 调仓
		case "16":
		case "17":
			orderList.setAll(queryMiseByInst(instruction));
			break;

		case "8":
		case "9":
			if (param != null && AlgoMiseMng.isMise(String.valueOf(param.getAlgoType())))
				// 查询环宇的基础单
				orderList.setAll(queryMiseByInst(instruction));
			else
				// 查询apama的基础单
				orderList.setAll(queryApamaByInst(instruction, true));
			break;
		case "12":
		case "13":
			orderList.setAll(queryMiseByInst(instruction));
			break;
		default:
			break;
		}
		return orderList;
	}

	private ObservableList<AlgoBaseOrder> queryApamaByInst(Instruction instruction, boolean isAlgo) throws MException {
		ObservableList<AlgoBaseOrder> list = FxUtils.newList();
		List<String> listFund = new ArrayList<>();
		boolean isPortf = !instruction.getPortfolioId().isEmpty();
		// The first eight characters of the times are the date; an empty end time means up to
		// today.
		String begin = instruction.getBeginTime().substring(0, 8);
		String end = instruction.getEndTime().isEmpty() ? LocalDate.now().toString().replace("-", "")
				: instruction.getEndTime().substring(0, 8);
		// Algo instructions take their accounts from the algo param, others from the order advice;
		// either may be absent, leaving the account list empty.
		if (isAlgo) {
			if (instruction.getAlgoParam() != null)
				instruction.getAlgoParam().getAccSecInfoList().forEach(data -> listFund.add(data.getAccntId()));
		} else {
			if (instruction.getOrderAdvice() != null)
				instruction.getOrderAdvice().getAccSecInfoList()
						.forEach(data -> listFund.add(data.getAccntId()));
		}
		List<PAlgorithmTrade.BaseOrderInfomation> listResp = api.getBaseOrderList(begin, end, listFund, isPortf);
		updateBase(listResp, list);
		return list;
	}

	/**
	 * Collects account ids by type and portfolio flag, queries each account in parallel on exe,
	 * waits for all, then converts every returned event into a base order.
	 */
	private ObservableList<AlgoBaseOrder> queryMiseByInst(Instruction instruction) throws MException {
		boolean isPortf = !instruction.getPortfolioId().isEmpty();
		ObservableList<AlgoBaseOrder> list = FxUtils.newList();
		List<String> listFund = new ArrayList<>();
		String instType = instruction.getType().getRaw();
		if (isPortf) {
			// Portfolio baskets use sub-account ids, deduplicated through toMap keys, so each
			// sub-account is queried once.
			if ("13".equals(instType) || "5".equals(instType)) {
				List<BasketSecurityInst> listAdvice = instruction.getBasketOrderAdvice().getItemList();
				listFund.addAll(listAdvice.stream()
						.collect(Collectors.toMap(BasketSecurityInst::getSubAccntId, BasketSecurityInst::getSubAccntId,
								(key1, key2) -> key2))
						.keySet());

			} else if ("17".equals(instType)) {
				listFund.add(instruction.getAdjustPosAdvice().getInvestorId());

			} else {
				if (instruction.getAlgoParam() != null)
					instruction.getAlgoParam().getAccSecInfoList().forEach(data -> {
						listFund.add(data.getAccntId());
					});
				if (instruction.getOrderAdvice() != null)
					instruction.getOrderAdvice().getAccSecInfoList().forEach(data -> {
						listFund.add(data.getAccntId());
					});
			}

		} else if ("12".equals(instType) || "4".equals(instType)) {
			listFund.add(instruction.getBasketOrderAdvice().getInvestorId());

		} else if ("16".equals(instType)) {
			listFund.add(instruction.getAdjustPosAdvice().getInvestorId());

		} else {
			if (instruction.getAlgoParam() != null)
				instruction.getAlgoParam().getAccSecInfoList().forEach(data -> {
					listFund.add(data.getInvestorId());
				});
			if (instruction.getOrderAdvice() != null)
				instruction.getOrderAdvice().getAccSecInfoList().forEach(data -> {
					listFund.add(data.getInvestorId());
				});
		}
		String begin = instruction.getBeginTime().substring(0, 8);
		String end = instruction.getEndTime().isEmpty() ? LocalDate.now().toString().replace("-", "")
				: instruction.getEndTime().substring(0, 8);
		List<MEvent> listEvent = new CopyOnWriteArrayList<>();
		// One count per account; each task counts down in finally, so await returns even when a
		// query fails, and an empty account list returns at once with no orders.
		CountDownLatch latch = new CountDownLatch(listFund.size());
		for (String item : listFund) {
			exe.execute(() -> {
				try {
					listEvent.addAll(mise.queryAlgoMevent(item, begin, end));
				} catch (MException e1) {
					logger.error(e1, e1);
				} finally {
					latch.countDown();
				}
			});
		}
		try {
			// 等待所有账户查询完成
			latch.await();
		} catch (InterruptedException e) {
			logger.error(e, e);
		}
		for (MEvent event : listEvent) {
			AlgoBaseOrder baseOrder = new AlgoBaseOrder();
			baseOrder.update(event);
			list.add(baseOrder);
		}
		return list;
	}

	/**
	 * Parameters are loaded once per order and marked with setParam; the mise branch returns
	 * before setAlgorithm, so only apama orders get their algorithm reset here.
	 */
	public void getOrderDetails(AlgoBaseOrder abo) throws MException {
		// 参数信息已经请求过，则不做重复请求
		if (abo.isParam()) {
			return;
		}

		// 环宇的算法交易
		if (AlgoMiseMng.isMise(abo.getType().getRaw())) {
			AlgoParam param = mise.queryMiseParamBasket(abo.getSubAcct(), "", "", abo.getBaseId());
			abo.getAlgoParam().update(param);
			abo.setParam(true);
			return;
		}

		// Apama
		int type = Integer.parseInt(abo.getType().getRaw());

		// Type 18 details come from the follow-up order API, other types from the algo order API.
		if (type == 18) {
			PStrategy.BaseOrderInfo detail = api.getFollowUpOrderDetails(type, abo.getId());
			abo.getAlgoParam().update(detail.getObject());

		} else {
			PAlgorithmTrade.BaseOrderInfomation detail = api.getOrderDetails(type, abo.getId());
			abo.getAlgoParam().update(detail.getObject());
		}
		abo.setAlgorithm(this.getAlgorithm(Integer.valueOf(abo.getType().getRaw())));
		abo.setParam(true);
	}

	/**
	 * A conversion or afterUpdate failure is logged and the partly filled order is still added;
	 * the target list is then replaced in a single setAll.
	 */
	private void updateBase(List<PAlgorithmTrade.BaseOrderInfomation> listInfo, ObservableList<AlgoBaseOrder> list) {
		List<AlgoBaseOrder> data = new LinkedList<>();
		for (PAlgorithmTrade.BaseOrderInfomation info : listInfo) {
			AlgoBaseOrder abo = new AlgoBaseOrder();
			try {
				abo.update(info);
				queryModel.afterUpdate(abo);
			} catch (Exception e) {
				logger.error(e, e);
			}
			abo.setAlgorithm(this.getAlgorithm(Integer.valueOf(abo.getType().getRaw())));
			data.add(abo);
		}
		list.setAll(data);
	}

	/**
	 * Unlike updateBase, appends to the target list instead of replacing it.
	 */
	private void updateFollowUp(List<PStrategy.BaseOrderInfo> listInfo, ObservableList<AlgoBaseOrder> list) {
		List<AlgoBaseOrder> data = new LinkedList<>();
		for (PStrategy.BaseOrderInfo info : listInfo) {
			AlgoBaseOrder abo = new AlgoBaseOrder();
			abo.update(info);
			abo.setAlgorithm(this.getAlgorithm(Integer.valueOf(abo.getType().getRaw())));
			data.add(abo);
		}
		list.addAll(data);
	}

	public ObservableList<AlgoBaseOrder> getOrderList() {
		return baseOrderList;
	}

	public List<AlgoBaseOrder> getMiseList() {
		return miseList;
	}

}
