/*
 * Caches the enabled portfolios for the current post, their enabled sub fund accounts and each
 * account's enabled XOTC sub securities accounts, and keeps balances current from pushed events.
 * The first read through getPortfolios, getMap, getFundAccounts or getFundAccount runs
 * queryPortfolios. That loads portfolioList, then query builds portfolioAccntMap and subFundList,
 * and buildAccntSecMap derives lookup indexes and posts parent account ids on OTC_ACCNT_SUB. Asset
 * reports overwrite balances in place. Pre-frozen fund and instruction pushes queue sub fund
 * accounts in a locked set, and a scheduled task drains it and reloads each account from the fund
 * account service.
 */
package cms.tmx.query.current.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.IFundAccountApi;
import cms.tmx.api.mng.IPortfolioApi;
import cms.tmx.api.mng.ISecAccountApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PAssetService;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.Account;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.notice.AssetReport;
import cms.tmx.entity.trade.PreFrozenFundAccnt;
import cms.tmx.http.accnt.AccountServiceApi;
import cms.tmx.http.accnt.GetExtCashAccntsReq;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.http.fundaccnt.dto.CashAccnt;
import cms.tmx.http.instruction.dto.OtcOrderDetail;
import cms.tmx.http.workflow.dto.HttpInsPushMessage;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.IPortfolioService;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.internal.LinkedTreeMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javafx.beans.property.BooleanProperty;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class OtcPortfolioAccountModel extends MxModel {
	/**
	 * Status codes compared against service fields. Several constants share the same code string,
	 * such as "1", because each applies to a different field, so a code alone does not identify a
	 * constant.
	 */
	public static enum PortfolioStatus {
		ASSIGNSTATUS_ENABLED("1","正常关联"),
	    ASSIGNSTATUS_DISABLED("2", "取消关联"),
		SUBFUNDACCNT_ENABLED("1", "启用"),
		SUBFUNDACCNT_DISABLED("0", "停用"),
	    SUBSECACCNT_ENABLED("1", "启用"),
	    SUBSECACCNT_DISABLED("0", "停用"),
	    
		PORTFOLIO_ENABLED("1", "启用"),
		PORTFOLIO_DISABLED("3", "停用");
		
		public String status;
		public String desc;
		private PortfolioStatus(String status, String desc) {
			this.status  =  status;
			this.desc  =  desc;
		}
	}
	
	private final static Logger logger = LogManager.getLogger(OtcPortfolioAccountModel.class);
	/**
	 * Portfolio id to (sub fund account to its enabled XOTC sub securities accounts). query adds a
	 * portfolio only when at least one of its sub fund accounts has such a securities account; the
	 * portfolio's other sub fund accounts are still keys, with empty lists.
	 */
	private Map<String, Map<CcsFundAccount, List<SecAccount>>> portfolioAccntMap = new HashMap<String, Map<CcsFundAccount, List<SecAccount>>>(20);
	
	@Inject
	private IBaseApi bmi;
	@Inject
	private IPortfolioApi portfolioApi;
	@Inject
	private IPortfolioService portfolioService;
	@Inject
	private IFundAccountApi fundAccountApi;
	@Inject
	private ISecAccountApi secAccountApi;
	@Inject
	private MObjFactory of;
	@Inject
	private MScheduler sdRefresh;
	@Inject
	protected MEventService es;
	@Inject
	private IAccountService ias;
	
	// 当前投组ID->投组
	private Map<String, PPortfolio.Portfolio> portFolioMap = new HashMap<String, PPortfolio.Portfolio>();
	
	/**
	 * Union of all inner maps of portfolioAccntMap, replaced and refilled by buildAccntSecMap.
	 */
	private Map<CcsFundAccount, List<SecAccount>> subFundSecMap = new HashMap<CcsFundAccount, List<SecAccount>>();
	private Map<String, CcsSubFundAccount> idAccMap = new HashMap<String, CcsSubFundAccount>();
	/**
	 * Keyed by parent id, so when several sub fund accounts share a parent, the last one visited
	 * wins.
	 */
	private Map<String, CcsSubFundAccount> idParentMap = new HashMap<String, CcsSubFundAccount>();
	/**
	 * Key is the sub securities account id followed by the exchange's raw value, with no
	 * separator.
	 */
	private Map<String, CcsSubSecAccount> idMarketSecMap = new HashMap<String, CcsSubSecAccount>();
	/**
	 * Key is the external account id followed by the portfolio id; ext id "A1" and portfolio "P2"
	 * give "A1P2", and a null ext id gives "nullP2".
	 */
	private Map<String, CcsFundAccount> idAccPortMap = new HashMap<String, CcsFundAccount>();
	private Map<String, CcsSubSecAccount> idMarketSecPortMap = new HashMap<String, CcsSubSecAccount>();
	
	/**
	 * Enabled portfolios, cleared and refilled by queryPortfolios; getPortfolios hands out this
	 * same list.
	 */
	private List<Portfolio> portfolioList = new LinkedList<Portfolio>();
	/**
	 * Every enabled sub fund account from the last query, including those of portfolios left out
	 * of portfolioAccntMap; asset pushes and getFundAccount search it.
	 */
	private MxList<CcsSubFundAccount> subFundList = new MxList<CcsSubFundAccount>();
 	/**
 	 * True until the first lazy load; it is cleared before loading, so a failed load is not
 	 * retried by later reads.
 	 */
 	private AtomicBoolean firstQueryFlag = new AtomicBoolean(true);
 	
 	/**
 	 * Accounts waiting for a refresh, guarded by lockToBeQuery; being a set, an account queued
 	 * twice before the drain is refreshed once if its equals and hashCode treat the two as equal.
 	 */
 	private Set<CcsSubFundAccount> setAccToBeQuery = new HashSet<CcsSubFundAccount>();
 	private ReentrantLock lockToBeQuery = new ReentrantLock();
	
	/**
	 * Handlers are kept in fields so close can unsubscribe with the same objects that init
	 * subscribed.
	 */
	private MEventHandler handler = event -> {
		this.onPush(event);
	};
	private MEventHandler insHandler = event -> {
		this.onInsPush(event);
	};
	
	private MEventHandler handlerFrozen = (event) -> {
		updatePreFrzFund(event);
	};
	
	/**
	 * Finds external cash accounts for the parent id. Counter id "99999-01-01" selects group CCS,
	 * and "99999-04-01" or "55555-04-01" selects OTC; any other counter sets no group. The item is
	 * updated from the first result only.
	 */
	private void replaceExtAccntId(FundAccount item) {
		GetExtCashAccntsReq getCashAccReq = new GetExtCashAccntsReq();
		getCashAccReq.setAccntId(item.getParentId());
		if("99999-01-01".equals(item.getCounterId())) {
			getCashAccReq.setMarketGroup("CCS");
		}else if("99999-04-01".equals(item.getCounterId()) || "55555-04-01".equals(item.getCounterId())) {
			getCashAccReq.setMarketGroup("OTC");
		}
		List<CashAccnt> extCashAccnts = null;
		try {
			extCashAccnts = newAccntApi.getExtCashAccnts(getCashAccReq);
		} catch (MException e) {
			logger.error("查询新框架资金账号失败", e);
		}
		// A service error is logged and then handled like an empty result, leaving the item
		// unchanged.
		if(extCashAccnts ==null || extCashAccnts.isEmpty()) {
			return;
		}
		item.update(extCashAccnts.get(0));
	}

	@PostConstruct
	private void init() {
		es.subscribe(MxTopic.TOPIC_SERVER_SUB, handler);
		es.subscribe(MxTopic.PRE_FROZEN_FUND, handlerFrozen);
		es.subscribe("uap.push.InsEvent", insHandler);
	}

	@PreDestroy
	private void close() {
		es.unSubscribe(MxTopic.TOPIC_SERVER_SUB, handler);
		es.unSubscribe(MxTopic.PRE_FROZEN_FUND, handlerFrozen);
		es.unSubscribe("uap.push.InsEvent", insHandler);
	}

	/**
	 * Queues every sub fund account the pre-frozen event lists, then schedules one drain; other
	 * payload types are ignored.
	 */
	private void updatePreFrzFund(MEvent event) {
		Object obj = event.getObj();
		if (!(obj instanceof PreFrozenFundAccnt)) {
			return;
		}
		PreFrozenFundAccnt fundAccnts = PreFrozenFundAccnt.class.cast(obj);
		
		Set<CcsSubFundAccount> subAccnts = fundAccnts.getSubFundAccntsToUpdate();
		for(CcsSubFundAccount subFund : subAccnts) {
			addToBeQuery(subFund);
		}
		this.runQuerySpec();
	}
	private Gson gson = new Gson();

	@Inject
	private AccountServiceApi newAccntApi;
	
	/**
	 * Handles instruction pushes of type FundDetail only. The detail arrives from Gson as a
	 * generic LinkedTreeMap, so it is re-serialized and parsed as OtcOrderDetail. For sub-level
	 * accounts, the first cash account id is looked up in the message's market group and queued
	 * for refresh. Every exception is logged by the final catch.
	 */
	private void onInsPush(MEvent event) {
    	try {
			JsonObject pushMsg = event.getObj(JsonObject.class);
			HttpInsPushMessage insPushMsg = gson.fromJson(pushMsg.toString(), HttpInsPushMessage.class);
			if(insPushMsg == null || insPushMsg.getInstruction() == null) {
				return;
			} else if(!"FundDetail".equals(insPushMsg.getInstruction().getType())) {
				return;
			}
			// By this point the message and instruction are known to be non-null, so this throws
			// only for a null detail.
			Object detail = Optional.ofNullable(insPushMsg)
					.map(item->item.getInstruction())
					.map(item -> item.getDetail())
					.orElseThrow(()->new Exception("指令推送更新场外基金投组可用资金出错"));
			if(!(detail instanceof LinkedTreeMap)) {
				return ;
			}
			OtcOrderDetail otcDetail =gson.fromJson(gson.toJson(detail), OtcOrderDetail.class);
			if(AccntLevel.ACCNT_LEVEL_SUB != otcDetail.getAccntLevel() ) {
				return;
			}
			// An empty or missing accntSecInfo list throws from get(0), and the catch below logs
			// it.
			String subFundAccId = Optional.ofNullable(otcDetail)
					.map(item->item.getAccntSecInfo().get(0))
					.map(item ->item.getAccountId())
					.map(item->item.getCashAccntId())
					.orElseThrow(()-> new Exception("指令推送更新场外基金投组可用资金出错"));
			if(StringUtils.isEmpty(subFundAccId)) {
				return;
			}
			// getFundAccount runs checkQuery, so a push arriving before any read triggers the full
			// load on this thread.
			CcsSubFundAccount subFundAcc = this.getFundAccount(subFundAccId, insPushMsg.getMarketGroup());
			if(null!=subFundAcc) {
				addToBeQuery(subFundAcc);
			}
			// Scheduled even when nothing was queued; the drain then finds an empty set.
			runQuerySpec();
    	}catch (Exception e) {
    		logger.error(e,e);
		}
    }

	private void onPush(MEvent event) {
		if(event.getObj() instanceof AssetReport) {
			onAssetPush(AssetReport.class.cast(event.getObj()));
		}else {
			return;
		}
	}

	private void addToBeQuery(CcsSubFundAccount acc) {
		lockToBeQuery.lock();
		try {
			setAccToBeQuery.add(acc);
		}finally {
			lockToBeQuery.unlock();
		}
	}

	/**
	 * Hands the drain to sdRefresh. Several pushes before it runs can be served by one drain,
	 * since the first drain takes everything queued so far.
	 */
	private void runQuerySpec() {
		sdRefresh.schedule(event -> {
			try {
				queryToBeQuery();
			} catch (MException e) {
				logger.error("query spec fund account failed", e);
			}
		});
	}

	/**
	 * Copies and clears the set under the lock, then calls the service outside it, so pushes
	 * arriving meanwhile are not blocked and wait for the next drain. If one account throws, the
	 * rest of this batch is skipped and stays out of the set until queued again.
	 */
	private void queryToBeQuery() throws MException {
		lockToBeQuery.lock();
		List<CcsSubFundAccount> listAcc = new LinkedList<CcsSubFundAccount>();
		try {
			listAcc.addAll(setAccToBeQuery);
			setAccToBeQuery.clear();
		}finally {
			lockToBeQuery.unlock();
		}
		for(CcsSubFundAccount acc : listAcc) {
			this.updateFundAcc(acc);
		}
	}

	/**
	 * Reloads the account from the service, sets its portfolio name, recomputes the portfolio's
	 * available amount and then notifies observers.
	 */
	private void updateFundAcc(CcsSubFundAccount subFundAcc) throws MException {
		subFundAcc.update(querySubFundAccount(subFundAcc));
		String portfolioName = this.getPortfolioNameById(subFundAcc.getPortfolioId());
		subFundAcc.setMarketGrp(subFundAcc.getMarketGrp());
		subFundAcc.setPortfolioName(portfolioName);
		this.updatePortfolioAvailable(subFundAcc);
		this.changed();
	}
	
	/**
	 * When the portfolio is in portfolioAccntMap, sums the available amount of its fund account
	 * keys; otherwise sums subFundList entries with the same portfolio id. Two accounts holding
	 * 100 and 250 give 350.
	 */
	private void updatePortfolioAvailable(CcsSubFundAccount subFundAcc) {
		Portfolio portfolio = getPortfolio(subFundAcc.getPortfolioId(), subFundAcc.getMarketGrp());
		double available = 0;
		Map<CcsFundAccount, List<SecAccount>> accMap = this.getMap(portfolio);
		if(accMap == null) {
			for(CcsSubFundAccount acc : subFundList.getList()) {
				if(portfolio.getId().equals(acc.getPortfolioId())) {
					available += acc.getAvailable();
				}
			}
		} else {
			for(CcsFundAccount ccsFundAccount : accMap.keySet()) {
				available += ccsFundAccount.getAvailable();
			}
		}
		portfolio.setAvailable(available );
	}

	/**
	 * Queries by sub account id within the account's market group and takes the first result.
	 */
	private PAccount.SubFundAccnt querySubFundAccount(CcsSubFundAccount subFundAcc) throws MException {
		PAccount.SubFundAccnt.Builder newBuilder = PAccount.SubFundAccnt.newBuilder();
		newBuilder.setSubAccntId(subFundAcc.getSubAccntId());
		List<PAccount.SubFundAccnt> subFundAccountList = fundAccountApi.getSubFundAccountList(subFundAcc.getMarketGrp(),newBuilder.build());
		return subFundAccountList.get(0);
	}

	/**
	 * Reports without a portfolio id are ignored. A report without a sub account id updates the
	 * portfolio totals; otherwise it updates the matching sub fund accounts.
	 */
	private void onAssetPush(AssetReport report) {
		if(StringUtils.isEmpty(report.getReport().getPortfolioId())) {
			return;
		}
		if("P0000287".equals(report.getReport().getPortfolioId())) {
			System.err.println();
		}
		double available = 0;
		// Takes the first CASH entry only: [STOCK 500, CASH 120, CASH 30] gives 120, and no CASH
		// entry leaves 0.
		for(PAssetService.AssetField each : report.getReport().getAssetList()) {
			if(each.getSecType().equals("CASH")) {
				available =  each.getAssetAmount();
				break;
			}
		}
		final double money = available;
		if(StringUtils.isEmpty(report.getReport().getSubAccntId())) {
			udpatePortfolioAsset(report.getReport().getPortfolioId(), report.getReport().getMarketGrp(), report.getReport().getTotalAmount(), money);
		}else {
			udpateSubFundAsset(report.getReport().getPortfolioId(), report.getReport().getSubAccntId(), report.getReport().getMarketGrp(), report.getReport().getTotalAmount(), money);
		}
	}

	@Override
	public BooleanProperty changedProperty() {
		return super.changedProperty();
	}

	/**
	 * Runs the lazy load first, then updates every sub fund account matching both sub account id
	 * and market group. Portfolio totals are not recomputed here, and observers are notified even
	 * when nothing matched.
	 */
	private void udpateSubFundAsset(String portfolioId, String subAccntId, String marketGrp, double assetAmt, double available) {
		this.checkQuery();
		for(CcsSubFundAccount acc : subFundList.getList()) {
			if(acc.getSubAccntId().equals(subAccntId) && acc.getMarketGrp().equals(marketGrp)) {
				acc.setAssetAmt(assetAmt);
				acc.setAvailable(available);
			}
		}
		this.changed();
	}

	/**
	 * Overwrites the portfolio's totals with the report's values. It does not trigger the lazy
	 * load, so before the first load no portfolio matches and the report is dropped.
	 */
	private void udpatePortfolioAsset(String portfolioId, String marketGrp, double assetAmt, double available) {
		Portfolio portfolio = getPortfolio(portfolioId, marketGrp);
		if(portfolio == null) {
			return;
		}
		portfolio.setAssetAmt(assetAmt);
		portfolio.setAvailable(available);
		this.changed();
	}

	/**
	 * Linear search that matches on portfolio id alone and returns null when none matches;
	 * portfolioId must be non-null.
	 */
	public Portfolio getPortfolio(String portfolioId, String marketGrp) {
		for(Portfolio portfolio : portfolioList) {
			if(portfolioId.equals(portfolio.getId())) {
				return portfolio;
			}
			
		}
		return null;
	}

	/**
	 * Rebuilds portfolioAccntMap and subFundList for every portfolio in portfolioList. Assignments
	 * with the disabled status, and parents missing from the account cache, are skipped. The
	 * parent's trade platform picks the market group used to load sub fund accounts. Each
	 * portfolio's available amount is the sum over its enabled sub fund accounts, whether or not
	 * it enters the map.
	 */
	public synchronized void query() throws MException {
		portfolioAccntMap.clear();
		subFundList.clear();
		
		cachePortfolioName();
		for (Portfolio portfolio : portfolioList) {
			Map<CcsFundAccount, List<SecAccount>> map = new HashMap<CcsFundAccount, List<SecAccount>>(20);
			double available = 0;
			boolean flags = false;
			List<PPortfolio.PortAccntAssignDetails> assignDetails = portfolioApi.getAccntsByPortfolioIds(portfolio.getId());
			for (PPortfolio.PortAccntAssignDetails assignDetail : assignDetails) {
				// The enum code is parsed to an int so it can be compared with the numeric
				// assignment status.
				if (assignDetail.getAssignStatus() == Integer.valueOf(PortfolioStatus.ASSIGNSTATUS_DISABLED.status)) {
					continue;
				}
				Account accountFromCache = ias.getAccountFromCache(assignDetail.getParentId());
				if(accountFromCache == null) {
					continue;
				}
				PAccount.SubFundAccnt.Builder newBuilder = PAccount.SubFundAccnt.newBuilder();
				newBuilder.setPortfolioId(portfolio.getId());
				newBuilder.setParentExtAccntId(assignDetail.getParentId());
				newBuilder.setParentSubAccntId(assignDetail.getAccountId());
				String portfolioName = this.getPortfolioNameById(portfolio.getId());
				
				List<PAccount.SubFundAccnt> subFundAccountList = new LinkedList<PAccount.SubFundAccnt>();
				// A trade platform id other than these three leaves the list empty, so that
				// assignment contributes nothing.
				if("99999-01-01".equals(accountFromCache.getTradePlatformId())) {
					subFundAccountList = fundAccountApi.getSubFundAccountList("CCS", newBuilder.build());
				}else if("99999-04-01".equals(accountFromCache.getTradePlatformId()) || "55555-04-01".equals(accountFromCache.getTradePlatformId())) {
					subFundAccountList = fundAccountApi.getSubFundAccountList("OTC", newBuilder.build());
				}
				for (PAccount.SubFundAccnt subFundAccnt : subFundAccountList) {
					if(subFundAccnt.getStatus() == Integer.valueOf(PortfolioStatus.SUBFUNDACCNT_DISABLED.status) ) {
						continue;
					}
					CcsSubFundAccount subFundAccount = of.create(CcsSubFundAccount.class);
					subFundAccount.update(subFundAccnt);
					subFundAccount.setPortfolioName(portfolioName);
					replaceExtAccntId(subFundAccount);
					subFundList.add(subFundAccount);
					
					PAccount.SubSecAccnt.Builder newBuilder2 = PAccount.SubSecAccnt.newBuilder();
					newBuilder2.setSubAccntId(subFundAccnt.getSubAccntId());
					List<PAccount.SubSecAccnt> subSecAccounts = new LinkedList<PAccount.SubSecAccnt>();
					// The market group set here is the key that getFundAccount and asset pushes
					// match on. When neither branch matches, the group keeps the value from update
					// and no securities accounts are loaded.
					if("99999-04-01".equals(subFundAccnt.getTradePlatformId()) || "55555-04-01".equals(accountFromCache.getTradePlatformId())) {
						subFundAccount.setMarketGrp("OTC");
						subSecAccounts = secAccountApi.getSubSecAccounts("OTC", newBuilder2.build());
					}else if("99999-01-01".equals(subFundAccnt.getTradePlatformId())) {
						subFundAccount.setMarketGrp("CCS");
						subSecAccounts = secAccountApi.getSubSecAccounts("CCS", newBuilder2.build());
					}
					List<CcsSubSecAccount> subSecAccountList = new LinkedList<CcsSubSecAccount>();
					for (PAccount.SubSecAccnt secItem : subSecAccounts) {
						if(secItem.getStatus() == Integer.valueOf(PortfolioStatus.SUBSECACCNT_ENABLED.status) && "XOTC".equals(secItem.getMarket())) {
							// Set once any sub fund account of this portfolio has an enabled XOTC
							// securities account; it decides whether the portfolio enters
							// portfolioAccntMap.
							flags = true;
							CcsSubSecAccount subSecAccount = of.create(CcsSubSecAccount.class);
							subSecAccount.update(secItem);
							subSecAccount.setPortfolioName(portfolioName);
							subSecAccountList.add(subSecAccount);
						}
					}
					available += subFundAccount.getAvailable();
					subSecAccountList.stream().sorted((e1, e2) -> {
						return 1;
					});
					// Uses CcsSubSecAccount's natural order; the sorted list is then copied into a
					// list typed as SecAccount.
					Collections.sort(subSecAccountList);
					map.put(subFundAccount, new LinkedList<SecAccount>(subSecAccountList));
				}
			}
			portfolio.setAvailable(available);
			if(flags) {
				portfolioAccntMap.put(portfolio.getId(), map);
			}
		}
		logger.info(new StringBuilder("portfolio query success, portfolio size : ").append(portfolioList.size()).toString());
		changed();
		buildAccntSecMap();
	}

	/**
	 * Clears all lookup indexes and refills them from the union map. Afterwards it posts the
	 * parent ids, one per sub fund account with duplicates kept, under the OTC_ACCNT key.
	 */
	private void buildAccntSecMap() {
		idAccMap.clear();
		idParentMap.clear();
		idMarketSecMap.clear();
		idAccPortMap.clear();
		idMarketSecPortMap.clear();
		
		LinkedList<String> list = new LinkedList<String>();
		
		// A fresh subFundSecMap is filled from the current portfolioAccntMap on every rebuild, so
		// a reader iterating the previous map is not disturbed.
		subFundSecMap = new HashMap<CcsFundAccount, List<SecAccount>>();
		// The map was just replaced with an empty one, so this call refills it from
		// portfolioAccntMap; the returned value is not needed.
		this.getSubFundSecMap();
		for (CcsFundAccount ccsFundAccount : subFundSecMap.keySet()) {
			if (ccsFundAccount instanceof CcsSubFundAccount) {
				CcsSubFundAccount subFundAccnt = CcsSubFundAccount.class.cast(ccsFundAccount);
				idAccMap.put(subFundAccnt.getSubAccntId(), subFundAccnt);
				idParentMap.put(subFundAccnt.getParentId(), subFundAccnt);
				idAccPortMap.put(new StringBuilder(String.valueOf(subFundAccnt.getExtAccntId())).append(subFundAccnt.getPortfolioId()).toString(), subFundAccnt);
				for (SecAccount secAccount : subFundSecMap.get(ccsFundAccount)) {
					if (secAccount instanceof CcsSubSecAccount) {
						CcsSubSecAccount subSecAccnt = CcsSubSecAccount.class.cast(secAccount);
						idMarketSecMap.put(new StringBuilder(String.valueOf(subSecAccnt.getSubSecAccntId())).append(subSecAccnt.getExchange().getRaw()).toString(), subSecAccnt);
						idMarketSecPortMap.put(new StringBuilder(String.valueOf(subSecAccnt.getExtSecAccntId())).append(subSecAccnt.getExchange().getRaw()).append(subSecAccnt.getPortfolioId()).toString(), subSecAccnt);
					}
				}
				list.add(subFundAccnt.getParentId());
			}
		}
		MEvent event = new MEvent();
    	event.put("OTC_ACCNT", list);
    	es.postEvent(MxTopic.OTC_ACCNT_SUB, event);
	}

	/**
	 * Caches each portfolio of the current post by id for display names. Entries are never
	 * removed. On failure, names fall back to per-id lookups in getPortfolioNameById.
	 */
	private void cachePortfolioName() {
		try {
			List<String> portfolioIds = portfolioApi.getPortfolioIdsByPost(bmi.getPostId());
			portfolioApi.getPortfoliosByIds(portfolioIds).forEach(portfolio -> portFolioMap.put(portfolio.getPortfolio().getPortfolioId(), portfolio.getPortfolio()));
		} catch (MException e) {
			logger.error(new StringBuilder("缓存投组信息(展示中文名称用)失败").append(e.getMessage()).toString());
		}
	}

	/**
	 * Triggers the lazy load; returns null for portfolios without an enabled XOTC securities
	 * account.
	 */
	public Map<CcsFundAccount, List<SecAccount>> getMap(Portfolio portfolio) {
		checkQuery();
		return portfolioAccntMap.get(portfolio.getId());
	}

	/**
	 * Shares the object monitor with getPortfolios, so a second caller waits for the first load. A
	 * failed load is only logged and is not retried.
	 */
	synchronized private void checkQuery() {
		if (firstQueryFlag.get()) {
			try {
				firstQueryFlag.set(false);
				queryPortfolios();
			} catch (MException e) {
				logger.error("查询全量投组信息失败：", e);
			}
		}
	}

	public Map<CcsFundAccount, List<SecAccount>> getMap(String portfolioId) {
		checkQuery();
		return portfolioAccntMap.get(portfolioId);
	}

	/**
	 * Returns the backing list of subFundList, not a copy, so it reflects later queries.
	 */
	public List<CcsSubFundAccount> getFundAccounts() {
		checkQuery();
		return subFundList.getList();
	}

	/**
	 * Returns the first entry matching both sub account id and market group, or null.
	 */
	public CcsSubFundAccount getFundAccount(String subFundAccntId, String marketGrp) {
		checkQuery();
		for (CcsSubFundAccount subFundAccount : subFundList.getList()) {
			if (subFundAccount.getSubAccntId().equals(subFundAccntId) && subFundAccount.getMarketGrp().equals(marketGrp)) {
				return subFundAccount;
			}
		}
		return null;
	}

	/**
	 * Asks the service on every call; the result is not cached.
	 */
	public List<String> getPortfolioIds() throws MException {
		return portfolioApi.getPortfolioIdsByPost(bmi.getPostId());
	}

	/**
	 * Same lazy load as checkQuery, but unchecked exceptions are also caught and logged. The live
	 * portfolioList is returned either way.
	 */
	synchronized public List<Portfolio> getPortfolios() {
		try {
			if (firstQueryFlag.get()) {
				firstQueryFlag.set(false);
				queryPortfolios();
			}
		} catch (MException e) {
			logger.error("portfolio query failed ", e);
		} catch (Exception ee) {
			logger.error(new StringBuilder("portfolio query failed ").append(ee.getMessage()).toString());
		}
		return portfolioList;
	}

	/**
	 * Keeps only non-null portfolios with a non-empty id whose raw status equals the enabled code,
	 * then runs query. Both methods are synchronized on this object, and the lock is reentrant.
	 */
	synchronized private void queryPortfolios() throws MException {
		portfolioList.clear();
		List<String> portfolioIds = getPortfolioIds();
		for (String portfolioId : portfolioIds) {
			Portfolio portfolio = portfolioService.getPortfolioById(portfolioId);
			if (portfolio != null && !StringUtils.isEmpty(portfolio.getId())&& portfolio.getStatus().getRaw().equals(PortfolioStatus.PORTFOLIO_ENABLED.status)) {
				portfolioList.add(portfolio);
			}
		}
		this.query();
	}
	
	/**
	 * On a cache miss, fetches that one portfolio and caches it. Returns an empty string when the
	 * id is still unknown.
	 */
	public String getPortfolioNameById(String portfolioId) {
		if(!portFolioMap.containsKey(portfolioId)) {
			try {
				portfolioApi.getPortfoliosByIds(Arrays.asList(portfolioId)).forEach(item -> portFolioMap.put(item.getPortfolio().getPortfolioId(), item.getPortfolio()));
			} catch (MException e) {
				logger.error(new StringBuilder("根据投组id查询投组信息失败").append(e.getMessage()).toString());
			}
		}
		return portFolioMap.containsKey(portfolioId) ? portFolioMap.get(portfolioId).getPortfolioName():"";
	}
	
	/**
	 * Filled from portfolioAccntMap into the map that is rebuilt after each query; duplicate fund
	 * account keys keep the value from the last portfolio visited.
	 */
	synchronized public Map<CcsFundAccount, List<SecAccount>> getSubFundSecMap() {
		// Returns the filled map without recomputing, so buildAccntSecMap must replace it for a
		// new query to show. When portfolioAccntMap is empty, the map stays empty and the loop
		// runs again on every call.
		if (!subFundSecMap.isEmpty()) {
			return subFundSecMap;
		}
		for (String portfolioId : portfolioAccntMap.keySet()) {
			subFundSecMap.putAll(portfolioAccntMap.get(portfolioId));
		}
		return subFundSecMap;
	}
	
	/**
	 * This and the lookups below read the indexes built by buildAccntSecMap. They do not trigger
	 * the lazy load, so they return null before the first load.
	 */
	public CcsSubFundAccount getSubFundAccountById(String subAccntId) {
		return idAccMap.get(subAccntId);
	}
	
	public CcsSubFundAccount getSubFundAccountByParentId(String parentId) {
		return idParentMap.get(parentId);
	}
	
	public CcsSubSecAccount getSubSecAccountByIdAndMarket(String subSecId, String market) {
		return idMarketSecMap.get(new StringBuilder(String.valueOf(subSecId)).append(market).toString());
	}
	
	public CcsFundAccount getSubFundAccountByExtIdAndPortId(String extAccntId, String portfolioId) {
		return idAccPortMap.get(new StringBuilder(String.valueOf(extAccntId)).append(portfolioId).toString());
	}
	/**
	 * The key concatenates its three parts with no separators: "E1", "M" and "P2" give "E1MP2".
	 */
	public CcsSubSecAccount getSubSecAccountByExtIdAndMarketAndPortId(String extSecId, String market, String portfolioId) {
		return idMarketSecPortMap.get(new StringBuilder(String.valueOf(extSecId)).append(market).append(portfolioId).toString());
	}
}
