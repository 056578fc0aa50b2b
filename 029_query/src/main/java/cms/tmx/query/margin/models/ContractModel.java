/*
 * Maintains an observable list of CCS margin contract order records, plus maps keyed by "cash
 * account,security id" for building security pool data. Records come from a periodic full query
 * over all margin fund accounts and from three push topics. Contract pushes are merged straight
 * into the list and maps. Execution and transfer reports only register a pending exact query on
 * the account's ContractMng and schedule a spec query. ContractMng instances are created lazily by
 * getQuery. Pushes can only trigger a spec query once a full or spec query has created the manager
 * for that account.
 */
package cms.tmx.query.margin.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.strategy.dto.ContractEvent;
import cms.tmx.http.api.strategy.dto.ExecutionReport;
import cms.tmx.http.api.strategy.dto.TransPosReport;
import cms.tmx.http.query.OrderExtra;
import cms.tmx.http.query.OrderRecord;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.query.current.models.MarginAccountMap;
import cms.tmx.query.margin.mng.ContractMng;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * ccs 合约信息（包含推送、查询）
 * 
 *
 */
@Singleton
@Creatable
public class ContractModel extends MxModel {
	private static final Logger logger = LogManager.getLogger(ContractModel.class);
	private String marketGroup;
	/**
	 * One ContractMng per fund account, created on first request by getQuery; FundAccount's
	 * equals/hashCode decide the reuse.
	 */
	private Map<FundAccount, ContractMng> mapQuery = new ConcurrentHashMap<>();
	/**
	 * Key is "extCashAccntId,securityId", e.g. "A1,600000"; value is all contract records for that
	 * pair.
	 */
	private Map<String, List<OrderRecord>> mapList = new ConcurrentHashMap<>();
	private Map<String, Double> mapAmount = new ConcurrentHashMap<>();
	/**
	 * Per key, the sum of stkRemain over the records held in mapList under the same key.
	 */
	private Map<String, Integer> mapQty = new ConcurrentHashMap<>();

	@Inject
	private IFundAccountService faccService;
	@Inject
	private FundAccountMngServiceImpl fundMng;
	@Inject
	private MarginAccountMap accountMap;
	@Inject
	private MObjFactory of;
	/**
	 * Observable list shown to views; update merges records into it through updatePart.
	 */
	private MxList<OrderRecord> list = new MxList<>();
	@Inject
	private MEventService es;
	@Inject
	private MScheduler sdFullQuery;
	@Inject
	private MScheduler sdSpecQuery;

	private static final int FULL_QUERY_INTERVAL = 3000; // 全量查询间隔
	private static final int SPEC_QUERY_INTERVAL = 1000; // 精准查询间隔

	private Gson gson = new Gson();

	@PostConstruct
	public void init() {
		// getQuery compares fund accounts against this group, so only CCS accounts get a query
		// manager.
		marketGroup = "CCS"; // 只显示ccs合约
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
		// 执行回报推送
		es.subscribe("uap.push.ExecutionReport", e -> onPush(e));
		// 推送中转仓转库
		es.subscribe("uap.push.TransPosReport", e -> onTransPosPush(e));
		// 融资融券合约信息
		es.subscribe("uap.push.ContractEvent", e -> onContractPush(e));
	}

	private void onContractPush(MEvent event) { // ccs合约信息推送
		// The contract payload arrives as a JSON string wrapped in a JsonPrimitive; any other
		// payload type is ignored.
		if (!(event.getObj() instanceof JsonPrimitive)) {
			return;
		}
		JsonPrimitive ob = (JsonPrimitive) event.getObj();
		ContractEvent contract = gson.fromJson(ob.getAsString(), ContractEvent.class);
		List<OrderRecord> listO = new LinkedList<>();
		for (OrderRecord order : contract.getOrderRecords()) {
			if ("750".equals(order.getInstrument().getApplId()) && "CCS".equals(order.getInstrument().getMarketGroup())) {
				OrderExtra obj = order.getObject();
				obj.setExtraFee(obj);
				order.setInvestorId(fundMng.getCcsInvestorId(order.getExtCashAccntId()));
				order.setInverstorSecId(accountMap.getMarginInvestorSec(order.getExtSecAccntId()));
				order.setExtraFields();
				// Same key format as updateMap, so pushed records land in the same mapList/mapQty
				// entries as queried ones.
				String key = String.join(",", order.getExtCashAccntId(), order.getInstrument().getSecurityId());
				if (mapList.containsKey(key)) {
					List<OrderRecord> newList = new ArrayList<>();
					newList.addAll(mapList.get(key));
					// Matching uses OrderRecord.equals, so a pushed record replaces the stored one
					// it equals, or else is appended.
					if (newList.contains(order)) { // 更新已有的单子
						newList.set(newList.indexOf(order), order);
					} else { // 新增单子
						newList.add(order);
					}
					// The whole list for the key is passed because updateMap replaces the key's
					// entry and recomputes its quantity sum; passing only the new order would drop
					// the other records and their quantities.
					updateMap(newList);
				} else {
					updateMap(Arrays.asList(order));
				}
				listO.add(order);
			}
		}
		// Only the records that passed the application-id and CCS filter are merged into the
		// observable list.
		update(listO);
	}

	private void onTransPosPush(MEvent event) { // 中转仓转库推送
		if (event.getObj() instanceof JsonElement) {
			JsonElement json = JsonElement.class.cast(event.getObj());
			TransPosReport report = gson.fromJson(json.toString(), TransPosReport.class);
			String type = report.getExecType().getValue();
			// Only report types accepted by careReport trigger an exact query for the source cash
			// account.
			if (!careReport(type)){
				return;
			}
			updateRecord(report.getInstrument().getSecurityId(), report.getInstrument().getMarket(),
					report.getSrc().getExtCashAccntId(),report.getInstrument().getMarketGroup());
		}
	}

	private void onPush(MEvent event) { // 执行回报推送
		if (event.getObj() instanceof JsonElement) {
			JsonElement json = JsonElement.class.cast(event.getObj());
			ExecutionReport report = gson.fromJson(json.toString(), ExecutionReport.class);
			if (!"750".equals(report.getInstrument().getApplId()) || !"CCS".equals(report.getInstrument().getMarketGroup())) {
				return;
			}
			// The null check must come before careReport, which calls equals on the type value.
			if(report.getExecType() == null) {
				return;
			}
			String type = report.getExecType().getValue();
			if (!careReport(type)){
				return;
			}
			updateRecord(report.getInstrument().getSecurityId(), report.getInstrument().getMarket(),
					report.getExtCashAccntId(),report.getInstrument().getMarketGroup());
		}
	}

	private void updateRecord(String securityId, String market, String extCashId,String marketGrp) {
		// The record carries only the identifying fields; it serves as the request for the exact
		// query on the matching ContractMng.
		OrderRecord order = new OrderRecord();
		order.setSecId(securityId);
		order.setMarket(market);
		order.setExtCashAccntId(extCashId);
		order.setMarketGrp(marketGrp);
		updateOrderRecord(order);
	}

	/**
	 * 有些回报不需要查询合约信息
	 */
	private boolean careReport(String type) {
		// Only the exec types "48", "52" and "70" pass; every other value is ignored.
		if (!type.equals("48") && !type.equals("52") && !type.equals("70")) {
			return false;
		}
		return true;
	}

	/**
	 * 根据资金账户获取查询类
	 * 
	 */
	public synchronized ContractMng getQuery(FundAccount fund) {
		// Returns null for a null account or one outside the model's market group; synchronized so
		// that concurrent callers never create two managers for the same account.
		if (fund == null) {
			return null;
		}
		if (!fund.getMarketGrp().equals(getMarketGrp())) {
			return null;
		} // 此界面暂时只显示CCS合约，故不需要查其他市场组的合约
		if (mapQuery.containsKey(fund)) {
			return mapQuery.get(fund);
		}
		ContractMng query = of.create(ContractMng.class);
		query.setFund(fund);
		mapQuery.put(fund, query);
		return query;
	}

	public void query() {
		// Exceptions are logged inside the task so that they never escape into the scheduler.
		sdFullQuery.schedule(event -> {
			try {
				fullQuery();
			} catch (Exception | MException e) {
				logger.error("rate query failed", e);
			}
		});
	}

	/**
	 * 全量查询合约信息
	 */
	private void fullQuery() throws MException {
		// Every cache is cleared before the rebuild, so readers can briefly see an empty list and
		// empty maps.
		synchronized (getList()) {
			list.clear();
		}
		mapList.clear();
		mapAmount.clear();
		mapQty.clear();
		List<FundAccount> fundList = faccService.getMarginFundAccountList();
		List<OrderRecord> listQuery = new ArrayList<>();
		for (FundAccount fund : fundList) {
			ContractMng mng = getQuery(fund);
			if (mng == null) {
				continue;
			}
			Set<OrderRecord> setQuery = null;
			try {
				// A failing account is logged and skipped; the remaining accounts are still
				// queried.
				setQuery = mng.query();
			} catch (MException e) {
				logger.error("query fund account contract failed: ", e);
			}
			if ((setQuery == null) || (setQuery.size() == 0)) {
				continue;
			}
			listQuery.addAll(setQuery);
		}
		// The maps are rebuilt before the list is updated and listeners are notified.
		updateMap(listQuery); // 更新map
		update(listQuery); // 更新list
	}

	/**
	 * 更新map （用于生成券池信息）
	 * 
	 * @param listQuery
	 */
	private synchronized void updateMap(List<OrderRecord> listQuery) {
		// Records are grouped and summed in local maps first, then written over the shared maps
		// key by key. For example, two records for "A1,600000" with stkRemain 100 and 200 give a
		// two-record list and a quantity of 300. Keys absent from the input keep their old
		// entries.
		Map<String, Integer> mapQt = new ConcurrentHashMap<>();
		Map<String, List<OrderRecord>> mapOrders = new ConcurrentHashMap<>();
		for (OrderRecord order : listQuery) {
			String keyQty = String.join(",", order.getExtCashAccntId(), order.getInstrument().getSecurityId());
			order.getExtCashAccntId();
			if (mapOrders.containsKey(keyQty)) {
				// Arrays.asList returns a fixed-size list, so a new ArrayList is built before
				// appending.
				List<OrderRecord> newList = new ArrayList<>();
				newList.addAll(mapOrders.get(keyQty));
				newList.add(order);
				mapOrders.replace(keyQty, newList);
			} else {
				mapOrders.put(keyQty, Arrays.asList(order));
			}
			if (mapQt.containsKey(keyQty)) {
				mapQt.replace(keyQty, mapQt.get(keyQty) + order.getObject().getStkRemain());
			} else {
				mapQt.put(keyQty, order.getObject().getStkRemain());
			}
		}
		for (String key : mapOrders.keySet()) {
			mapList.put(key, mapOrders.get(key));
		}
		for (String key : mapQt.keySet()) {
			mapQty.put(key, mapQt.get(key));
		}
	}

	private synchronized void update(List<OrderRecord> listQuery) {
		// synchronized so that list merges and the changed() notification from different threads
		// never interleave.
		list.updatePart(listQuery);
		changed();
	}

	/**
	 * 为对应资金账户登记待查合约并安排精准查询
	 * 
	 * @param order
	 */
	private void updateOrderRecord(OrderRecord order) {
		// The account is looked up by external cash account and market group. Nothing happens when
		// the account is unknown or when getQuery has not yet created its manager.
		FundAccount fundAcc = faccService.getFundAccountNew(order.getExtCashAccntId(), order.getMarketGrp());
		ContractMng query = null;
		if (fundAcc != null) {
			query = mapQuery.get(fundAcc);
		}
		if (query != null) {
			query.addQuery(order);
			scheduleSpecQuery();
		}
	}

	/**
	 * 精准查询合约信息
	 */
	private void scheduleSpecQuery() {
		sdSpecQuery.schedule(event -> {
			try {
				specQuery();
			} catch (Exception | MException e) {
				logger.error("spec query position failed", e);
			}
		});
	}

	/**
	 * Collects the records for pending queries (queryDirty) from every CCS account's manager and
	 * merges them into the maps and the list.
	 */
	private void specQuery() throws MException {
		List<OrderRecord> listSrc = new LinkedList<>();
		List<FundAccount> fundList = faccService.getMarginFundAccountList();
		for (FundAccount fund : fundList) {
			ContractMng query = getQuery(fund);
			if (query == null) {
				continue;
			}
			listSrc.addAll(query.queryDirty());
		}
		updateMap(listSrc); // 更新map
		update(listSrc);
	}

	public List<OrderRecord> getList() {
		return list.getList();
	}

	/**
	 * Returns the live concurrent map, not a copy.
	 */
	public Map<String, List<OrderRecord>> getMapList() {
		return this.mapList;
	}

	public Map<String, Double> getMapAmount() {
		return this.mapAmount;
	}

	public Map<String, Integer> getMapQty() {
		return this.mapQty;
	}

	public String getMarketGrp() {
		return this.marketGroup;
	}

	public void setMarketGrp(String marketGrp) {
		this.marketGroup = marketGrp;
	}
}
