/*
 * Keeps an observable list of credit contract records for one market group, plus two indexes keyed
 * by "cash account,security": the records for each key and their summed remaining stock quantity.
 * Records come in three ways: a full rebuild scheduled by query(), contract pushes on the
 * "uap.push.CreditContractEvent" topic, and a refresh of dirty records scheduled by
 * scheduleSpecQuery. getQuery caches one ContractMng per fund account in mapQuery, and both the
 * full and the dirty refresh reuse it. Each path writes the indexes through updateMap before
 * update hands the records to the list and calls changed().
 */
package cms.tmx.query.margin.models.xt;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.http.api.strategy.dto.ExecutionReport;
import cms.tmx.http.api.strategy.dto.TransPosReport;
import cms.tmx.http.query.CreditDirect;
import cms.tmx.http.query.LifeStatus;
import cms.tmx.http.query.marginxt.CreditContractEvent;
import cms.tmx.http.query.marginxt.XtOrderRecord;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.query.current.models.MarginAccountMap;
import cms.tmx.query.margin.mng.xt.ContractMng;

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

@Creatable
@Singleton
public class ContractModel extends MxModel {

	private static final Logger logger = LogManager.getLogger(ContractModel.class);

	private String marketGroup;

	/**
	 * One manager per fund account. Entries are only ever added, so the secondary account ids
	 * captured when a manager is first built stay in use for that fund.
	 */
	private Map<FundAccount, ContractMng> mapQuery = new ConcurrentHashMap<FundAccount, ContractMng>();

	/**
	 * The key is the external cash account id and the security id joined by a comma. For example,
	 * account C1 and security S1 give "C1,S1". mapQty uses the same key.
	 */
	private Map<String, List<XtOrderRecord>> mapList = new ConcurrentHashMap<String, List<XtOrderRecord>>();
	private Map<String, Double> mapAmount = new ConcurrentHashMap<String, Double>();
	/**
	 * For each key, the sum of stockRemainQty over its records, with each record truncated to int
	 * before it is added.
	 */
	private Map<String, Integer> mapQty = new ConcurrentHashMap<String, Integer>();

	@Inject
	private IFundAccountService faccService;

	@Inject
	private ISecAccountService secService;

	@Inject
	private FundAccountMngServiceImpl fundMng;

	@Inject
	private MarginAccountMap accountMap;

	@Inject
	private MObjFactory of;

	private MxList<XtOrderRecord> list = new MxList<XtOrderRecord>();

	@Inject
	private MEventService es;

	@Inject
	private MScheduler sdFullQuery;

	@Inject
	private MScheduler sdSpecQuery;

	private static final int FULL_QUERY_INTERVAL = 3000;
	private static final int SPEC_QUERY_INTERVAL = 1000;

	private Gson gson = new Gson();

	@PostConstruct
	public void init() {
		// Defaults to "CCS", so getQuery builds managers only for CCS funds until setMarketGrp
		// changes the group.
		marketGroup = "CCS";
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
		es.subscribe("uap.push.CreditContractEvent", e -> {
			onContractPush(e);
		});
	}

	private void onContractPush(MEvent event) {
		// Only a JSON string primitive is handled; the string's content is itself parsed as a
		// CreditContractEvent.
		if (!(event.getObj() instanceof JsonPrimitive)) {
			return;
		}
		JsonPrimitive ob = (JsonPrimitive) event.getObj();
		CreditContractEvent contract = gson.fromJson(ob.getAsString(), CreditContractEvent.class);

		List<XtOrderRecord> listO = new LinkedList<XtOrderRecord>();
		for (XtOrderRecord or : contract.getCreditContracts()) {
			if (!"760".equals(or.getInstrument().getApplId())) {
				continue;
			}
			if (!"CCS".equals(or.getInstrument().getMarketGroup())) {
				continue;
			}

			// Clears the fields that do not apply to the record's direction. Stock-direction
			// records lose their fund amounts and cash-direction records lose their stock
			// quantities, so the quantity sum in updateMap counts only stock contracts.
			if (CreditDirect.CREDIT_DIRECT_STK.getCode().equals(or.getCreditDirect())) {
				or.setFundRepayAmount(0.0);
				or.setFundRemainAmount(0.0);
			} else if (CreditDirect.CREDIT_DIRECT_CASH.getCode().equals(or.getCreditDirect())) {
				or.setStockRepayQty(0.0);
				or.setStockRemainQty(0.0);
			}
			// Replaces the direction and status codes with their descriptions. This must come
			// after the direction checks above, because those compare against the codes.
			or.setCreditDirect(CreditDirect.getDesc(or.getCreditDirect()));
			or.setLifeStatus(LifeStatus.getDesc(or.getLifeStatus()));
			or.setExtraFields();
			String key = String.join(",", or.getExtCashAccntId(), or.getInstrument().getSecurityId());

			// Merges the pushed record into the key's current list: a record equal to it is
			// replaced in place, otherwise it is appended. updateMap then replaces the key's whole
			// entry in mapList and mapQty with this merged list.
			if (mapList.containsKey(key)) {
				List<XtOrderRecord> newList = new ArrayList<XtOrderRecord>();
				newList.addAll(mapList.get(key));
				if (newList.contains(or)) {
					newList.set(newList.indexOf(or), or);
				} else {
					newList.add(or);
				}
				updateMap(newList);
			} else {
				updateMap(Arrays.asList(or));
			}

			listO.add(or);
		}

		// Notifies once for the whole push; the indexes were already updated record by record
		// inside the loop.
		update(listO);

	}

	private void onTransPosPush(MEvent event) {
		if (event.getObj() instanceof JsonElement) {
			JsonElement json = JsonElement.class.cast(event.getObj());
			TransPosReport report = gson.fromJson(json.toString(), TransPosReport.class);

			String type = report.getExecType().getValue();
			if (!careReport(type)) {
				return;
			}
			updateRecord(report.getInstrument().getSecurityId(), report.getInstrument().getMarket(),
					report.getSrc().getExtCashAccntId(), report.getInstrument().getMarketGroup());
		}
	}

	private void onPush(MEvent event) {
		if (event.getObj() instanceof JsonElement) {
			JsonElement json = JsonElement.class.cast(event.getObj());
			ExecutionReport report = gson.fromJson(json.toString(), ExecutionReport.class);

			if ((!"750".equals(report.getInstrument().getApplId()))
					|| (!"CCS".equals(report.getInstrument().getMarketGroup()))) {
				return;
			}

			if (report.getExecType() == null) {
				return;
			}

			String type = report.getExecType().getValue();
			if (!careReport(type)) {
				return;
			}

			if ("70".equals(type)) {
				query();
			} else {
				updateRecord(report.getInstrument().getSecurityId(), report.getInstrument().getMarket(),
						report.getExtCashAccntId(), report.getInstrument().getMarketGroup());
			}
		}
	}

	private void updateRecord(String securityId, String market, String extCashId, String marketGrp) {
		XtOrderRecord order = new XtOrderRecord();
		order.setSecId(securityId);
		order.setMarket(market);
		order.setExtCashAccntId(extCashId);
		order.setMarketGrp(marketGrp);

		updateOrderRecord(order);
	}

	private boolean careReport(String type) {
		if (!type.equals("48") && !type.equals("52") && !type.equals("70")) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null for a null fund or for a fund from another market group. Otherwise it returns
	 * the cached manager, or builds one with the fund and the extSecAccntId of each secondary
	 * account. It is synchronized so that concurrent full and dirty queries cannot build two
	 * managers for the same fund.
	 */
	public synchronized ContractMng getQuery(FundAccount fund, List<SecAccount> list) {

		if (fund == null) {
			return null;
		}

		// 判断合约列表界面是否是当前市场组？
		if (!fund.getMarketGrp().equals(getMarketGrp())) {
			return null;
		}

		if (mapQuery.containsKey(fund)) {
			return mapQuery.get(fund);
		}

		ContractMng query = of.create(ContractMng.class);
		query.setFund(fund);
		List<String> sec = new ArrayList<>();
		list.forEach(each -> sec.add(each.getExtSecAccntId()));
		query.setSecList(sec);
		mapQuery.put(fund, query);

		return query;
	}

	public void query() {
		// Runs on the full-query scheduler. Failures are logged inside the task and not rethrown.
		sdFullQuery.schedule(event -> {
			try {
				fullQuery();
			} catch (Exception | MException e) {
				logger.error("contract query failed", e);
			}
		});
	}

	private void fullQuery() throws MException {
		// Clears the list while holding the lock of the backing list that getList() returns. The
		// index maps are then cleared, so readers see them empty until the rebuild below finishes.
		synchronized (getList()) {
			list.clear();
		}
		mapList.clear();
		mapAmount.clear();
		mapQty.clear();

		Map<FundAccount, List<SecAccount>> map = secService.getMarginSecAccountMap();

		List<XtOrderRecord> listQuery = new ArrayList<XtOrderRecord>();

		for (FundAccount fund : map.keySet()) {
			ContractMng mng = getQuery(fund, map.get(fund));
			if (mng == null) {
				continue;
			}
			Set<XtOrderRecord> setQuery = null;
			// If one fund fails, the error is logged and that fund is skipped; the other funds are
			// still queried.
			try {
				setQuery = mng.query();
			} catch (MException e) {
				logger.error("讯投融资融券合约查询失败： " + fund + map.get(fund), e);
			}
			if ((setQuery == null) || (setQuery.size() == 0)) {
				continue;
			}
			listQuery.addAll(setQuery);
		}

		// All maps were cleared above, so this call rebuilds every key from the combined results.
		updateMap(listQuery);
		update(listQuery);
	}

	/**
	 * Groups the given records by key into fresh maps, then puts each group into mapList and
	 * mapQty. Keys present in the input lose their whole previous entry; keys absent from the
	 * input are left as they were. For example, records for "C1,S1" with remaining quantities
	 * 100.7 and 50 give mapQty 100 + 50 = 150.
	 */
	private synchronized void updateMap(List<XtOrderRecord> listQuery) {
		Map<String, Integer> mapQt = new ConcurrentHashMap<String, Integer>();
		Map<String, List<XtOrderRecord>> mapOrders = new ConcurrentHashMap<String, List<XtOrderRecord>>();
		for (XtOrderRecord or : listQuery) {
			String keyQty = String.join(",", or.getExtCashAccntId(), or.getInstrument().getSecurityId());
			or.getExtCashAccntId();
			if (mapOrders.containsKey(keyQty)) {
				List<XtOrderRecord> newList = new ArrayList<XtOrderRecord>();
				newList.addAll(mapOrders.get(keyQty));
				newList.add(or);
				mapOrders.replace(keyQty, newList);
			} else {
				// Arrays.asList returns a fixed-size list, so later records for the same key are
				// added to a copied ArrayList instead of this one.
				mapOrders.put(keyQty, Arrays.asList(or));
			}
			if (mapQt.containsKey(keyQty)) {
				mapQt.replace(keyQty, mapQt.get(keyQty) + (int) or.getStockRemainQty());
			} else {
				int qty = (int) or.getStockRemainQty();
				mapQt.put(keyQty, qty);
			}
		}

		for (String key : mapOrders.keySet()) {
			mapList.put(key, mapOrders.get(key));
		}

		for (String key : mapQt.keySet()) {
			mapQty.put(key, mapQt.get(key));
		}
	}

	private synchronized void update(List<XtOrderRecord> listQuery) {
		list.updatePart(listQuery);
		changed();
	}

	/**
	 * Works only when the fund account resolves and getQuery has already cached a manager for it.
	 * In that case the order is queued on the manager and a dirty refresh is scheduled; otherwise
	 * the report is ignored.
	 */
	private void updateOrderRecord(XtOrderRecord order) {

		// 查找资金账号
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

	private void scheduleSpecQuery() {
		sdSpecQuery.schedule(event -> {
			try {
				specQuery();
			} catch (Exception | MException e) {
				logger.error("spec query contract failed", e);
			}
		});
	}

	/**
	 * Collects only the records each manager reports as dirty, for the funds of the current market
	 * group, then refreshes just those keys and list entries.
	 */
	private void specQuery() throws MException {
		List<XtOrderRecord> listSrc = new LinkedList<XtOrderRecord>();

		Map<FundAccount, List<SecAccount>> map = secService.getMarginSecAccountMap();
		for (FundAccount fund : map.keySet()) {
			ContractMng mng = getQuery(fund, map.get(fund));
			if (mng == null) {
				continue;
			}
			listSrc.addAll(mng.queryDirty());
		}

		updateMap(listSrc);
		update(listSrc);
	}

	public List<XtOrderRecord> getList() {
		return this.list.getList();
	}

	/**
	 * Returns the live map, not a copy; the same applies to the two getters below.
	 */
	public Map<String, List<XtOrderRecord>> getMapList() {
		return mapList;
	}

	public Map<String, Double> getMapAmount() {
		return mapAmount;
	}

	public Map<String, Integer> getMapQty() {
		return mapQty;
	}

	public String getMarketGrp() {
		return marketGroup;
	}

	/**
	 * A new group affects only later getQuery calls. Managers cached for other groups stay in
	 * mapQuery, but getQuery returns null for their funds.
	 */
	public void setMarketGrp(String marketGrp) {
		this.marketGroup = marketGrp;
	}

}
