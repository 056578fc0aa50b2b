/*
 * Extends OrderModel to list the orders that belong to one instruction. fullQuery reads account
 * ids from whichever advice the instruction's type code selects. queryOrder then asks a cached
 * per-account OrderMng when the instruction began today, or the history service for earlier start
 * dates. Matching execution-report pushes are queued on the account's OrderMng, and specQuery
 * later drains every cached manager and merges the results through updateDirty. fundAccount is
 * scratch state that setAccount or setSubAccount sets just before getQuery reads it, and the
 * market group passed to setInstruction decides which accounts qualify.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.data.utils.Gears;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.Order;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.query.current.mng.OrderMng;
import cms.tmx.query.history.ICcsOrderHisService;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 指令单查询
 */
@Creatable
public class InstructionOrderModel extends OrderModel<Order> {

	/**
	 * Set right before each getQuery call. It is null when the lookup misses, and getQuery then
	 * returns null.
	 */
	private FundAccount fundAccount;
	private Instruction instruction;
	private int type;

	@Inject
	private PortfolioAccountModel portAccModel;

	@Inject
	private ICcsOrderHisService ccsOrderHisService;

	/**
	 * One OrderMng per instruction id and external account, joined as "id,accntId", with the
	 * sub-account id appended for a sub-account. Entries are
	 * never removed, so a cached query outlives a change of instruction.
	 */
	private Map<String, OrderMng> instQuery = new HashMap<String, OrderMng>();

	protected static final Logger logger = LogManager.getLogger(InstructionOrderModel.class);

	private static final String DELIMITER = ",";

	@Inject
	private CcsAccountMap accMng;

	@Inject
	private IRefDataMng refMng;

	@Inject
	protected IMarketDataMng marketMng;

	
	private static final String FORMAT_HOUR = "yyyyMMdd HH:mm:ss";
	@PostConstruct
	@Override
	public void init() {
		super.init();
	}

	@Override
	public void fullQuery() throws MException {
		List<Order> listOrder = new LinkedList<>();
		Set<String> accntIdSet = new HashSet<>();
		// With no instruction, the method returns and the current list is left untouched.
		if (instruction == null) {
			return;
		}
		// Unlisted type codes leave the set empty, so queryOrder returns nothing and update
		// empties the list.
		String typeCode = instruction.getType().getRaw();
		switch (typeCode) {
		/**
		 * 下单指令
		 */
		case "2":
		case "3":
		case "64":
			if (instruction.getOrderAdvice() != null) {
				instruction.getOrderAdvice().getAccSecInfoList().forEach(item -> accntIdSet.add(item.getAccntId()));
			}
			break;
		/**
		 * 篮子交易指令
		 */
		case "4":
		case "5":
		case "12":
		case "13":
			// With a portfolio id set, sub-account ids are collected. Otherwise, with a product id
			// set, external account ids are collected. With neither, nothing is added.
			if (instruction.getBasketOrderAdvice() != null) {
				if (!StringUtils.isEmpty(instruction.getPortfolioId())) {
					instruction.getBasketOrderAdvice().getItemList()
							.forEach(item -> accntIdSet.add(item.getSubAccntId()));
				} else if (!StringUtils.isEmpty(instruction.getProductId())) {
					instruction.getBasketOrderAdvice().getItemList()
							.forEach(item -> accntIdSet.add(item.getExtAccntId()));
				}
			}
			break;

		/**
		 * 算法下单指令
		 */
		case "8":
		case "9":
			if (instruction.getAlgoParam() != null) {
				instruction.getAlgoParam().getAccSecInfoList().forEach(item -> accntIdSet.add(item.getAccntId()));
			}
			break;
			
		case "32":
			if (instruction.getTrdCtrRptAdvice() != null) {
				instruction.getTrdCtrRptAdvice().getAccSecInfoList().forEach(item -> accntIdSet.add(item.getAccntId()));
			}
			break;
			
		/**
		 * 持仓订单查询
		 */
		case "16":
			// Type 16 resolves the investor id to a fund account and uses its external account id.
			// Type 17 treats the investor id as a CCS sub-fund account id.
			String investorId = instruction.getAdjustPosAdvice().getInvestorId();
			String accntId = accMng.getFundAcc(investorId).getExtAccntId();
			accntIdSet.add(accntId);
			break;
		case "17":
			String subFundAccntId = instruction.getAdjustPosAdvice().getInvestorId();
			CcsSubFundAccount subFund = portAccModel.getFundAccount(subFundAccntId, "CCS");
			accntIdSet.add(subFund.getSubAccntId());
			
			break;
		default:
			break;
		}	
		listOrder = queryOrder(accntIdSet);
		update(listOrder);
	}

	private DateTimeFormatter formatHour = DateTimeFormatter.ofPattern(FORMAT_HOUR);
	/**
	 * Only the date part of the begin time (pattern "yyyyMMdd HH:mm:ss") is kept. That date
	 * decides between the live managers and history.
	 */
	private List<Order> queryOrder(Set<String> accntIdSet) throws MException {
		String beginDate;
		String endDate;
		List<Order> listOrder = new LinkedList<>();
		if (accntIdSet.isEmpty()) {
			return listOrder;
		}
		Set<Order> setQuery = null;
		LocalDate now = LocalDate.now();
		LocalDate begin = LocalDate.parse(instruction.getBeginTime(), formatHour);
		if(begin.isEqual(now)) { //当天查询
			for (String accId : accntIdSet) {
				// A portfolio id means the ids are sub-account ids; otherwise they are looked up
				// as plain accounts.
				if (!StringUtils.isEmpty(instruction.getPortfolioId())) {
					setSubAccount(accId);
				} else {
					setAccount(accId);
				}
				OrderMng orderMng = getQuery(fundAccount);
				// Ids whose account lookup misses, or whose market group differs from the model's,
				// are skipped.
				if(orderMng == null) {
					continue;
				}
				setQuery = orderMng.queryInstrustion(isUnfinishedOrder);
				listOrder.addAll(setQuery);
			}
		}else {	//历史及当天查询
			// LocalDate prints as yyyy-MM-dd, so removing the dashes gives the yyyyMMdd form. The
			// range runs from the begin date through today.
			beginDate = begin.toString().replaceAll("-", "");
			endDate = now.toString().replaceAll("-", "");
			if (StringUtils.isEmpty(instruction.getPortfolioId())) {
				// Passes "1" when there is no portfolio id and "2" when there is one, matching the
				// account kinds collected in fullQuery.
				setQuery = ccsOrderHisService.queryInstuctionOrder(
						new ArrayList<>(accntIdSet),"1",instruction, beginDate, endDate);			
			} else {
				setQuery = ccsOrderHisService.queryInstuctionOrder(
						new ArrayList<>(accntIdSet),"2",instruction, beginDate, endDate);
			}
			listOrder.addAll(setQuery);
		}
		
		
		return listOrder;
	}

	/**
	 * Returns null unless the account, the instruction and its resource are present and the
	 * account's market group equals the model's. The key is "instructionId,extAccntId", with
	 * ",subAccntId" added for a sub-account. A new manager is set up with the fund, the
	 * sub-account id (or "" for a plain account), the resource id and the instruction id as its
	 * reference. The method is synchronized, so its lookup and insert happen as one step.
	 */
	@Override
	public synchronized OrderMng getQuery(FundAccount fundAccount) {

		if (fundAccount != null && instruction != null && instruction.getResource() != null
				&& fundAccount.getMarketGrp().equals(this.getMarketGrp())) {
			String key = String.join(DELIMITER, instruction.getId(), fundAccount.getExtAccntId());
			if (fundAccount instanceof CcsSubFundAccount) {
				key = String.join(DELIMITER, key, ((CcsSubFundAccount) fundAccount).getSubAccntId());
			}
			if (instQuery.containsKey(key)) {
				return instQuery.get(key);
			}
			OrderMng query = of.create(OrderMng.class);
			query.setFund(fundAccount);
			if (fundAccount instanceof CcsSubFundAccount) {
				query.setSubAccId(((CcsSubFundAccount) fundAccount).getSubAccntId());
			} else {
				query.setSubAccId("");
			}
			query.setResourceId(instruction.getResource().getId());
			query.setReference(instruction.getId());
			instQuery.put(key, query);
			return query;
		}
		return null;
	}

	@Override
	protected void onPush(MEvent event) {
		if (!(event.getObj() instanceof ExecutionReport)) {
			return;
		}
		ExecutionReport report = ExecutionReport.class.cast(event.getObj());

		String market = report.getReport().getInstrument().getMarket();
		String marketGroup = MarketUtils.getMarketGroup(market);
		String type = Integer.toString(report.getType());
		String id = report.getReport().getOrderId();
		String date = report.getReport().getTradeDate();

		Order order = fOrder.create(marketGroup);
		order.setSysOrderId(id);
		order.setOrdDate(date);

		// 只处理关注的回报
		if (!this.careReport(marketGroup, type)) {
			return;
		}

		// 指令推送过来的回报信息
		if (StringUtils.isEmpty(report.getReport().getReference())
				|| instruction == null
				|| !instruction.getId().equals(report.getReport().getReference())) {
			return;
		}

		// 判断是单CCS资金账户还是组合资金账户
		if (!StringUtils.isEmpty(report.getReport().getSubAccntId())) {
			setSubAccount(report.getReport().getSubAccntId());
		} else {
			setAccount(report.getReport().getExtAccntId());
		}
		// 获取资金账户的查询器，并更新间隔内的特殊查询对象
		OrderMng query = getQuery(fundAccount);
		if (query != null) {
			// The report is queued for the next specQuery, and runSpecQuery is called even when no
			// manager matched.
			query.addToBeQuery(report);
		}
		runSpecQuery();
		return;

	}

	@Override
	protected void specQuery() throws MException {
		List<Order> listOrder = new LinkedList<>();
		for (OrderMng orderMng : instQuery.values()) {
			List<Order> listQuery = null;
			try {
				listQuery = orderMng.queryToBeQuery(false);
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

	@Override
	public ObservableList<Order> getList() {
		return list.getList();
	}

	@Override
	protected synchronized void update(List<Order> listOrder) {
		list.setAll(updateOrder(listOrder));
		changed();
	}

	/**
	 * Only CcsOrder and CtpOrder rows are kept, and other order types are dropped. Each kept row
	 * gets its price and afterUpdate from queryModel.
	 */
	private List<Order> updateOrder(List<Order> listOrder) {
		List<Order> listInstructionOrder = new LinkedList<>();
		for (Order order : listOrder) {
			if (order instanceof CcsOrder) {
				CcsOrder ccs = CcsOrder.class.cast(order);
				queryModel.getOrderPrice(ccs);
				queryModel.afterUpdate(ccs);
				listInstructionOrder.add(ccs);
				continue;
			}
			if (order instanceof CtpOrder) {
				CtpOrder ctp = CtpOrder.class.cast(order);
				queryModel.getOrderPrice(order);
				queryModel.afterUpdate(ctp);
				listInstructionOrder.add(ctp);
			}

		}
		return listInstructionOrder;
	}

	@Override
	protected synchronized void updateDirty(List<Order> listOrder) {
		list.updatePart(updateOrder(listOrder));
		changed();
	}

	public FundAccount getFundAccount() {
		return fundAccount;
	}

	private void setSubAccount(String subAccntId) {
		fundAccount = portAccModel.getSubFundAccountById(subAccntId);
	}

	/**
	 * Any market group other than "CCS" or "FUTURES" leaves fundAccount holding its previous
	 * value.
	 */
	public void setAccount(String accntId) {
		if ("CCS".equals(this.getMarketGrp())) {
			fundAccount = ccsAccSecMap.getCcsAccountMap().get(accntId);
		} else if ("FUTURES".equals(this.getMarketGrp())) {
			fundAccount = ctpAccSecMap.getCtpAccountMap().get(accntId);
		}
	}

	public Instruction getInstruction() {
		return instruction;
	}

	public void setInstruction(Instruction instruction) {
		this.instruction = instruction;
	}

	/**
	 * The market group set here is the one getQuery and setAccount compare against.
	 */
	public void setInstruction(Instruction instruction, int type, String marketGrp) {
		this.instruction = instruction;
		this.type = type;
		this.setMarketGrp(marketGrp);
	}

	public int getType() {
		return type;
	}

	/**
	 * Logs any exception so a failed price refresh does not reach the caller.
	 */
	public void queryNewPrice() {
		try {
			queryAndGetNewPrice();
		} catch (Exception e) {
			logger.error("持仓轮询最新价失败", e);
		}
	}

	/**
	 * Runs under the list's lock. It collects a reference item for each order, requests prices
	 * once for all of them, then writes each order's now price. When the now price is 0, the close
	 * price is shown instead.
	 */
	public void queryAndGetNewPrice() {
		List<Order> neworderList = list.getList();
		synchronized (neworderList) {
			List<RefItem> listItem = new LinkedList<RefItem>();
			for (Order order : neworderList) {
				RefItem item = refMng.getItem(order.getMarket(), order.getSecId());

				if (item == null) {
					continue;
				}
				if (item != null) {
					listItem.add(item);
				}
			}
			Gears gears = new Gears();
			gears.setBuy(new int[] { 0 });
			/** 持仓轮询 */
			if (!listItem.isEmpty()) {
				// The price request is skipped when no order has a reference item.
				marketMng.queryNewPriceIn5Seconds(listItem, gears);
			}
			for (Order ord : list.getList()) {
				RefItem item = refMng.getItem(ord.getInstrument().getMarket().getRaw(), ord.getSecId());
				if (item == null) {
					continue;
				}
				MarketItem marketItem = marketMng.getInfo(item);

				if (marketItem != null) {
					// 当现价为0时，显示昨收价
					if (marketItem.getNowPrice() == 0) {
						ord.setNowPrice(marketItem.getClosePrice());
					} else {
						ord.setNowPrice(marketItem.getNowPrice());
					}
				}

			}
		}
	}

}
