/*
 * Maintains an observable list of fund asset records for CCS margin accounts, with Sofp wrapped as
 * ObSofp, and a map of Sofp by new cash account id. Data comes from periodic full queries, from
 * SOFP pushes, and from exact queries triggered by transfer reports. RateMng instances are created
 * lazily per account by getQuery. updateFundAccount only reaches managers that already exist, so a
 * transfer push leads to an exact query only after a full or spec query has run for that account.
 */
package cms.tmx.query.margin.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.FundAccount;
import cms.tmx.http.api.strategy.dto.SOFPEvent;
import cms.tmx.http.api.strategy.dto.TransPosReport;
import cms.tmx.http.query.ObSofp;
import cms.tmx.http.query.Sofp;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.query.margin.mng.RateMng;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 账户信息（包括可取等）
 *
 */
@Singleton
@Creatable
public class MarginAccountModel extends MxModel {
	private static final Logger logger = LogManager.getLogger(MarginAccountModel.class);
	private String marketGroup;
	/**
	 * One RateMng per fund account, created on first request by getQuery.
	 */
	private Map<FundAccount, RateMng> mapQuery = new ConcurrentHashMap<>();
	/**
	 * Keyed by the account's new cash account id; filled only by full and spec queries, not by
	 * SOFP pushes.
	 */
	private Map<String, Sofp> mapSofp = new ConcurrentHashMap<>();

	@Inject
	private FundAccountMngServiceImpl fundMng;
	@Inject
	private MObjFactory of;
	private MxList<ObSofp> list = new MxList<>();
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
		marketGroup = "CCS";
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
		// 资金资产信息推送
		es.subscribe("uap.push.SOFPEvent", e -> onSofpPush(e));
		// 推送中转仓转库
		es.subscribe("uap.push.TransPosReport", e -> onTransPosPush(e));
	}

	private void onSofpPush(MEvent event) { // 资金账户推送
		if (!(event.getObj() instanceof JsonPrimitive)) {
			return;
		}
		JsonPrimitive obj = (JsonPrimitive) event.getObj();
		// The SOFP payload arrives as a JSON string inside a JsonPrimitive.
		SOFPEvent sofps = gson.fromJson(obj.getAsString(), SOFPEvent.class);
		List<ObSofp> listOb = new LinkedList<>();
		for (Sofp each : sofps.getSofps()) {
			ObSofp o = new ObSofp();
			// The investor id is resolved from the cash account before the record is wrapped for
			// display.
			each.setInvestorId(fundMng.getCcsInvestorId(each.getCashAccntId()));
			o.update(each);
			listOb.add(o);
		}
		update(listOb);
	}

	private void onTransPosPush(MEvent event) {
		JsonElement json = JsonElement.class.cast(event.getObj());
		// The element is re-serialized to text and parsed as a TransPosReport; the market group
		// passed on is always "CCS".
		TransPosReport report = gson.fromJson(json.toString(), TransPosReport.class);
		String type = report.getExecType().getValue();
		if (!careReport(type)){
			return;
		}
		updateFundAccount(report.getSrc().getExtCashAccntId(), "CCS");
	}
	
	/**
	 * 有些回报不需要查询资金账户信息
	 */
	private boolean careReport(String type) {
		// Accepts four exec types, "48", "52", "56" and "70", which is one more than ContractModel
		// accepts for contracts.
		if (!type.equals("48") && !type.equals("52") && !type.equals("56") && !type.equals("70")) {
			return false;
		}
		return true;
	}

	/**
	 * 更新FundAccount
	 * 
	 * @param extAccntId
	 * @param marketGrp
	 */
	private void updateFundAccount(String extAccntId, String marketGrp) {
		// Only an account that already has a RateMng gets the pending query and a scheduled spec
		// query.
		FundAccount fundAcc = fundMng.getFundAccountNew(extAccntId, marketGrp);
		RateMng query = null;
		if (fundAcc != null) {
			query = mapQuery.get(fundAcc);
		}
		if (query != null) {
			query.addQuery(extAccntId);
			scheduleSpecQuery();
		}
	}

	/**
	 * 精准查询可取
	 */
	private void scheduleSpecQuery() {
		sdSpecQuery.schedule(event -> {
			try {
				specQuery();
			} catch (Exception | MException e) {
				logger.error("spec query sofp failed", e);
			}
		});
	}

	private void specQuery() throws MException {
		List<Sofp> listSrc = new LinkedList<>();
		List<ObSofp> listOb = new LinkedList<>();
		List<FundAccount> fundList = fundMng.getMarginFundAccountList();
		for (FundAccount fund : fundList) {
			RateMng query = getQuery(fund);
			if (query == null) {
				continue;
			}
			// A null result means the account has nothing pending, so it is skipped and its
			// mapSofp entry is left as it was.
			Sofp sofp = query.queryDirty();
			if (sofp != null) {
				listSrc.add(sofp);
				mapSofp.put(fund.getNewCashAccntId(), sofp);
			}
		}
		for (Sofp each : listSrc) {
			ObSofp o = new ObSofp();
			o.update(each);
			listOb.add(o);
		}
		update(listOb);
	}

	/**
	 * 根据资金账户获取查询类
	 */
	public synchronized RateMng getQuery(FundAccount fund) {
		// Returns null for a null account or for another market group; synchronized so that each
		// account gets only one RateMng.
		if (fund == null) {
			return null;
		}
		if (!fund.getMarketGrp().equals(getMarketGrp())) { // 待优化:目前只显示CCS合约
			return null;
		}
		if (mapQuery.containsKey(fund)) {
			return mapQuery.get(fund);
		}
		RateMng query = of.create(RateMng.class);
		query.setFund(fund);
		mapQuery.put(fund, query);
		return query;
	}

	/* ------------------------------------------- query ---------------------------------------- */

	public void query() {
		sdFullQuery.schedule(event -> {
			try {
				fullQuery();
			} catch (Exception | MException e) {
				logger.error("account query failed", e);
			}
		});
	}

	/**
	 * Unlike ContractModel, nothing is cleared first, so an account whose query fails keeps its
	 * previous mapSofp value.
	 */
	private void fullQuery() throws MException {
		List<FundAccount> fundList = fundMng.getMarginFundAccountList();
		List<Sofp> listQuery = new ArrayList<>();
		List<ObSofp> listOb = new ArrayList<>();
		for (FundAccount fund : fundList) {
			RateMng rateMng = getQuery(fund);
			if (rateMng == null) {
				continue;
			}
			Sofp sofp = null;
			try {
				sofp = rateMng.query();
			} catch (MException e) { // 查询资金账户信息报错
				logger.error("query fund account failed: ", e);
			}
			if (sofp == null) {
				continue;
			}
			mapSofp.put(fund.getNewCashAccntId(), sofp);
			listQuery.add(sofp);
		}
		for (Sofp each : listQuery) {
			ObSofp o = new ObSofp();
			o.update(each);
			listOb.add(o);
		}
		update(listOb);
	}

	/**
	 * synchronized so that merges from pushes, full queries and spec queries are applied one at a
	 * time before changed() fires.
	 */
	private synchronized void update(List<ObSofp> listQuery) {
		list.updatePart(listQuery);
		changed();
	}	

	public ObservableList<ObSofp> getList() {
		return list.getList();
	}
	
	/**
	 * Returns the live concurrent map, not a copy.
	 */
	public Map<String, Sofp> getMapSofp() {
		return this.mapSofp;
	}

	public String getMarketGrp() {
		return this.marketGroup;
	}

	public void setMarketGrp(String marketGrp) {
		this.marketGroup = marketGrp;
	}
}
