/*
 * Caches the enabled portfolios of the current post, each with its enabled sub fund accounts and
 * their enabled sub securities accounts. The cache loads lazily on first access: checkQuery or
 * getPortfolios calls queryPortfolios, which calls query, which calls buildAccntSecMap to rebuild
 * the string-keyed lookup indexes. Pushed events update cached amounts directly or queue sub fund
 * accounts for a scheduled re-query from the server; either path ends in changed() to notify
 * listeners. updateSubFundAccnt refreshes the cache incrementally instead of rebuilding it. A
 * separate cache maps workflow ids to post ids and is filled once by two parallel tasks.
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
import cms.tmx.data.impl.HkwolunDataMng;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PAssetService;
import cms.tmx.datatype.proto.portfolio.PPortfolio;
import cms.tmx.define.BsDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.notice.AssetReport;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.trade.PreFrozenFundAccnt;
import cms.tmx.entity.web.asset.GetPortfolioAssetReq;
import cms.tmx.entity.web.asset.PortfolioAsset;
import cms.tmx.entity.web.asset.PortfolioAssets;
import cms.tmx.http.accnt.AccountServiceApi;
import cms.tmx.http.accnt.GetExtCashAccntsReq;
import cms.tmx.http.fundaccnt.dto.CashAccnt;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IPortfolioService;
import cms.tmx.manage.IWorkFlowService;
import cms.tmx.utils.CounterNameUtils;
import cms.tmx.utils.DateTimeUtils;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.asset.AssetApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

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
public class PortfolioAccountModel extends MxModel {

	private static final Logger logger = LogManager.getLogger(PortfolioAccountModel.class);

	/**
	 * Status codes compared against server fields. Several constants share the code "1", so only
	 * the constant name tells which field (assignment, sub fund, sub securities, portfolio) a
	 * value is checked against.
	 */
	public static enum PortfolioStatus {
		ASSIGNSTATUS_ENABLED("1", "正常关联"),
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
			this.status = status;
			this.desc = desc;
		}
	}

	// 投组-二级资金列表
	// Portfolio <--> List<SubFundAccnt>
	private Map<String, Map<CcsFundAccount, List<SecAccount>>> portfolioAccntMap = new HashMap<>(20);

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
	private CcsAccountMap ccsAccountMap;
	@Inject
	private CtpAccountMap ctpAccountMap;

	@Inject
	private AssetApi assetApi;

	private MxList<CcsSubFundAccount> subFundList = new MxList<>(); // 所有二级资金账号（不分投组）
	/**
	 * Cache of getPortfolioById results by id, disabled and null results included; filled by
	 * queryPortfolios and getPortfolioNameById and not cleared between queries.
	 */
	private Map<String, Portfolio> portFolioMap = new HashMap<>();
	/**
	 * Merged view of all portfolios' account maps; buildAccntSecMap swaps in a new instance and
	 * getSubFundSecMap fills it.
	 */
	private Map<CcsFundAccount, List<SecAccount>> subFundSecMap = new HashMap<>();
	/**
	 * Index by sub account id, rebuilt by buildAccntSecMap.
	 */
	private Map<String, CcsSubFundAccount> idAccMap = new HashMap<>();
	/**
	 * Index by parent account id; when several sub accounts share a parent, the last one put wins.
	 */
	private Map<String, CcsSubFundAccount> idnewAccMap = new HashMap<>();
	/**
	 * Index keyed by sub securities account id followed directly by the exchange's raw code, e.g.
	 * "S01" and "X" give "S01X".
	 */
	private Map<String, CcsSubSecAccount> idMarketSecMap = new HashMap<>();

	private Map<String, CcsFundAccount> idAccPortMap = new HashMap<>(); // 外部资金账号和投组ID对当前投组下的二级资金账号
	/**
	 * Investor id maps to the counter name built by CounterNameUtils, rebuilt with the other
	 * indexes.
	 */
	private Map<String, String> investorIdCounterMap = new HashMap<>();

	private Map<String, CcsSubSecAccount> idMarketSecPortMap = new HashMap<>(); // 外部证券账号和市场和投组ID对当前投组下二级证券账号对应关系

	/**
	 * Enabled portfolios, external-asset ones included; getPortfolios filters those out and
	 * getPortfoliosAll returns this list itself.
	 */
	private List<Portfolio> portfolioList = new LinkedList<Portfolio>();

	/**
	 * Reused buffer; each getExternalPortfolios call clears and refills this same instance.
	 */
	private List<Portfolio> externalAssetPortfolioList = new LinkedList<>();

	@Inject
	private MObjFactory of;
	@Inject
	private MScheduler sdRefresh;
	@Inject
	protected MEventService es;

	@Inject
	private ExecutorService exe;

	@Inject
	private HkwolunDataMng hkRetaMng;

	/**
	 * True until the first lazy load. It is set to false before loading, so a failed load is
	 * logged and not retried automatically.
	 */
	private AtomicBoolean firstQueryFlag = new AtomicBoolean(true);

	/**
	 * Sub fund accounts waiting for a re-query. The set collapses repeated events for one account
	 * between scheduled runs; access is guarded by lockToBeQuery.
	 */
	private Set<CcsSubFundAccount> setAccToBeQuery = new HashSet<CcsSubFundAccount>();

	private ReentrantLock lockToBeQuery = new ReentrantLock();

	/**
	 * Kept in a field so the instance given to unsubscribe matches the one subscribed in init.
	 */
	private MEventHandler handler = e -> onPush(e);
	private MEventHandler handlerFrozen = e -> updatePreFrzFund(e);

	@Inject
	private AccountServiceApi newAccntApi;

	/**
	 * Subscribes to server pushes (execution and asset reports) and to pre-frozen fund changes
	 * once injection is done.
	 */
	@PostConstruct
	private void init() {
		// 资产接口 资产变化主动推送资金占用金额
		es.subscribe(MxTopic.TOPIC_SERVER_SUB, handler);
		// 挂起/解挂时,更新挂起信息
		es.subscribe(MxTopic.PRE_FROZEN_FUND, e -> updatePreFrzFund(e));
	}

	@PreDestroy
	private void close() {
		// Uses the handler field so the same instance passed to subscribe is removed.
		es.unSubscribe(MxTopic.TOPIC_SERVER_SUB, handler);
		es.unSubscribe(MxTopic.PRE_FROZEN_FUND, handlerFrozen);
	}

	/**
	 * Ignores any payload that is not a PreFrozenFundAccnt. It queues every listed sub account,
	 * then schedules a single refresh for the whole batch.
	 */
	private void updatePreFrzFund(MEvent event) {
		Object obj = event.getObj();
		if (!(obj instanceof PreFrozenFundAccnt)) {
			return;
		}
		PreFrozenFundAccnt fundAccnts = PreFrozenFundAccnt.class.cast(obj);
		Set<CcsSubFundAccount> subAccnts = fundAccnts.getSubFundAccntsToUpdate();
		for (CcsSubFundAccount subFund : subAccnts) {
			addToBeQuery(subFund);
		}
		runQuerySpec();
	}

	/**
	 * Asset reports are applied straight from their payload. Execution reports of the types
	 * accepted by careReport only queue the matching cached account for a server re-query.
	 */
	private void onPush(MEvent event) {
		if (event.getObj() instanceof AssetReport) {
			onAssetPush(AssetReport.class.cast(event.getObj()));
			return;
		} else if (!(event.getObj() instanceof ExecutionReport)) {
			return;
		}
		ExecutionReport report = ExecutionReport.class.cast(event.getObj());
		String type = Integer.toString(report.getType());

		if (!careReport(type)) {
			return;
		}

		String subFundAccId = report.getReport().getSubAccntId();
		if (StringUtils.isEmpty(subFundAccId)) {
			return;
		}

		// The account is matched by sub account id and this derived market group; query stores
		// "CCS" as the group, so only reports whose group is "CCS" find an account.
		String marketGroup = MarketUtils.getMarketGroup(report.getReport().getInstrument().getMarket());

		CcsSubFundAccount subFundAcc = getFundAccount(subFundAccId, marketGroup);
		if (subFundAcc != null) {
			addToBeQuery(subFundAcc);
		}

		// Scheduled even when no account matched; the run then finds nothing new to query.
		runQuerySpec();
	}

	/**
	 * Compares the decimal string of the report type with four fixed codes; any other type is
	 * ignored.
	 */
	private boolean careReport(String type) {
		return type.equals("48")
				|| type.equals("52")
				|| type.equals("56")
				|| type.equals("70")
						? true : false;
	}

	/**
	 * Locked because event threads add entries while the scheduled task drains the set.
	 */
	private void addToBeQuery(CcsSubFundAccount acc) {
		lockToBeQuery.lock();
		try {
			setAccToBeQuery.add(acc);
		} finally {
			lockToBeQuery.unlock();
		}
	}

	/**
	 * Each call schedules its own task; a task that finds the set already drained does no work.
	 * MException is logged, not rethrown, so a failed run does not affect later schedules.
	 */
	private void runQuerySpec() {
		sdRefresh.schedule(e -> {
			try {
				queryToBeQuery();
			} catch (MException e1) {
				logger.error("query spec fund account failed", e1);
			}
		});
	}

	// 查询有报文更新的二级资金账号
	private void queryToBeQuery() throws MException {
		// Snapshot and clear under the lock so the slow server calls below run without holding it.
		// Accounts queued during those calls wait for the next run.
		lockToBeQuery.lock();
		List<CcsSubFundAccount> listAcc = new LinkedList<CcsSubFundAccount>();
		try {
			// 查询前先拷贝，然后清空
			listAcc.addAll(setAccToBeQuery);
			setAccToBeQuery.clear();
		}

		finally {
			lockToBeQuery.unlock();
		}

		for (CcsSubFundAccount acc : listAcc) {
			updateFundAcc(acc);
		}
	}

	/**
	 * Refreshes the cached object in place from the server. Since the same instance is a key in
	 * portfolioAccntMap, portfolio totals computed from that map pick up the new amounts.
	 */
	private void updateFundAcc(CcsSubFundAccount subFundAcc) throws MException {
		subFundAcc.update(querySubFundAccount(subFundAcc));
		String portfolioName = getPortfolioNameById(subFundAcc.getPortfolioId());
		subFundAcc.setMarketGrp(subFundAcc.getMarketGrp());
		subFundAcc.setPortfolioName(portfolioName);

		updatePortfolioAvailable(subFundAcc);

		changed();
	}

	// 更新投资组合可用金额
	private void updatePortfolioAvailable(CcsSubFundAccount subFundAcc) {
		// Recomputes the portfolio totals as sums over all its sub fund accounts, e.g. accounts
		// with 100 and 250 available give 350. getPortfolio matches only when the market group is
		// "CCS".
		Portfolio portfolio = getPortfolio(subFundAcc.getPortfolioId(), subFundAcc.getMarketGrp());
		double available = 0;
		double hkAvailable = 0;
		for (CcsFundAccount ccsFundAccount : getMap(portfolio).keySet()) {
			available += ccsFundAccount.getAvailable();
			hkAvailable += ccsFundAccount.getHkAvailable();
		}
		portfolio.setAvailable(available);
		portfolio.setHkAvailable(hkAvailable);
	}

	/**
	 * Queries by sub account id alone within the account's market group and takes the first
	 * result. An empty result list makes get(0) throw IndexOutOfBoundsException.
	 */
	private PAccount.SubFundAccnt querySubFundAccount(CcsSubFundAccount subFundAcc) throws MException {
		PAccount.SubFundAccnt.Builder newBuilder = PAccount.SubFundAccnt.newBuilder();
		newBuilder.setSubAccntId(subFundAcc.getSubAccntId());
		List<PAccount.SubFundAccnt> subFundAccountList = fundAccountApi.getSubFundAccountList(
				subFundAcc.getMarketGrp(), newBuilder.build());
		return subFundAccountList.get(0);
	}

	/**
	 * Reports without a portfolio id are dropped. Available cash is the amount of the first asset
	 * entry whose sec type is "CASH", or 0 if there is none.
	 */
	private void onAssetPush(AssetReport report) {
		if (StringUtils.isEmpty(report.getReport().getPortfolioId())) {
			return;
		}
		double available = 0.0D;
		for (PAssetService.AssetField each : report.getReport().getAssetList()) {
			if (each.getSecType().equals("CASH")) {
				available = each.getAssetAmount();
				break;
			}

		}
		double money = available;

		// 投组更新
		if (StringUtils.isEmpty(report.getReport().getSubAccntId())) {
			udpatePortfolioAsset(report.getReport().getPortfolioId(), report.getReport().getMarketGrp(),
					report.getReport().getTotalAmount(), money);
		} else {
			udpateSubFundAsset(report.getReport().getPortfolioId(), report.getReport().getSubAccntId(),
					report.getReport().getMarketGrp(), report.getReport().getTotalAmount(), money);
		}
	}

	@Override
	public BooleanProperty changedProperty() {
		return super.changedProperty();
	}

	// 更新二级资金账号资产金额
	private void udpateSubFundAsset(String portfolioId, String subAccntId, String marketGrp, double assetAmt,
			double available) {
		// Triggers the lazy load first so the push lands on cached accounts. Every cached account
		// matching both id and market group is updated.
		checkQuery();
		for (CcsSubFundAccount acc : subFundList.getList()) {
			if (acc.getSubAccntId().equals(subAccntId) && acc.getMarketGrp().equals(marketGrp)) {
				acc.setAssetAmt(assetAmt);
				acc.setAvailable(available);
			}
		}
		changed();
	}

	// 更新投组资产金额
	private void udpatePortfolioAsset(String portfolioId, String marketGrp, double assetAmt, double available) {
		// Ignored when the portfolio is not found, which includes any market group other than
		// "CCS".
		Portfolio portfolio = getPortfolio(portfolioId, marketGrp);
		if (portfolio == null) {
			return;
		}
		portfolio.setAssetAmt(assetAmt);
		portfolio.setAvailable(available);
		changed();
	}

	/**
	 * Linear search over enabled portfolios. For any market group other than "CCS" it returns null
	 * whatever the id.
	 */
	public Portfolio getPortfolio(String portfolioId, String marketGrp) {
		for (Portfolio portfolio : portfolioList) {
			if (portfolioId.equals(portfolio.getId()) && "CCS".equals(marketGrp)) {
				return portfolio;
			}
		}

		return null;
	}

	/**
	 * Full rebuild, synchronized on the model as are queryPortfolios and getPortfolios. For each
	 * portfolio it reads the account assignments. For each enabled assignment it fetches that
	 * assignment's "CCS" sub fund accounts, keeps the enabled ones, and fetches their enabled sub
	 * securities accounts. It also sums the portfolio's available amounts.
	 */
	public synchronized void query() throws MException {
		portfolioAccntMap.clear();
		subFundList.clear();
		for (Portfolio portfolio : portfolioList) {
			Map<CcsFundAccount, List<SecAccount>> map = new HashMap<>(20);

			double available = 0;
			double hkAvailable = 0;

			// 查询投组下的资金分配与证券分配关系
			List<PPortfolio.PortAccntAssignDetails> assignDetails = portfolioApi.getAccntsByPortfolioIds(portfolio
					.getId());
			for (PPortfolio.PortAccntAssignDetails assignDetail : assignDetails) {
				// 跳过未启用的分配关系
				if (assignDetail.getAssignStatus() != Integer.valueOf(PortfolioStatus.ASSIGNSTATUS_ENABLED.status)) {
					continue;
				}
				// 根据分配关系查询二级资金账号，再据此查询二级证券账号
				PAccount.SubFundAccnt.Builder newBuilder = PAccount.SubFundAccnt.newBuilder();
				newBuilder.setPortfolioId(portfolio.getId());
				newBuilder.setParentExtAccntId(assignDetail.getParentId());
				newBuilder.setParentSubAccntId(assignDetail.getAccountId());
				String portfolioName = getPortfolioNameById(portfolio.getId());

				// 获取接口返回的二级资金账号
				List<PAccount.SubFundAccnt> subFundAccountList = fundAccountApi.getSubFundAccountList(
						"CCS", newBuilder.build());
				for (PAccount.SubFundAccnt subFundAccnt : subFundAccountList) {
					// 跳过未启用的二级资金账号
					if (subFundAccnt.getStatus() != Integer.valueOf(PortfolioStatus.SUBFUNDACCNT_ENABLED.status)) {
						continue;
					}
					CcsSubFundAccount subFundAccount = of.create(CcsSubFundAccount.class);
					subFundAccount.update(subFundAccnt);
					subFundAccount.setMarketGrp("CCS");
					subFundAccount.setPortfolioName(portfolioName);
					// 进行新旧账号转换
					replaceExtAccntId(subFundAccount);
					subFundList.add(subFundAccount);

					// 根据查询到的二级资金账号 查询对应二级证券账号
					PAccount.SubSecAccnt.Builder newBuilder2 = PAccount.SubSecAccnt.newBuilder();
					newBuilder2.setSubAccntId(subFundAccnt.getSubAccntId());
					List<PAccount.SubSecAccnt> subSecAccounts = secAccountApi.getSubSecAccounts("CCS",
							newBuilder2.build());
					List<CcsSubSecAccount> subSecAccountList = new LinkedList<>();
					subSecAccounts.forEach(secItem -> {
						if (secItem.getStatus() == Integer.valueOf(PortfolioStatus.SUBSECACCNT_ENABLED.status)) {
							CcsSubSecAccount subSecAccount = of.create(CcsSubSecAccount.class);
							subSecAccount.update(secItem);
							subSecAccount.setPortfolioName(portfolioName);
							subSecAccount.setInverstorId(subFundAccount.getInvestId());
							subSecAccountList.add(subSecAccount);
						}
					});
					subSecAccountList.stream().sorted((e1, e2) -> 1);
					// Orders the securities accounts by CcsSubSecAccount's natural ordering.
					Collections.sort(subSecAccountList);
					map.put(subFundAccount, new LinkedList<SecAccount>(subSecAccountList));

					// Totals use the account's fields after update and id conversion. For example,
					// 100 plus 300 gives available 400.
					available = available + subFundAccount.getAvailable();
					hkAvailable = hkAvailable + subFundAccount.getHkAvailable();
				}
			}
			portfolio.setAvailable(available);
			portfolio.setHkAvailable(hkAvailable);
			portfolioAccntMap.put(portfolio.getId(), map);
		}
		logger.info("portfolio query success, portfolio size : " + portfolioList.size());
		changed();
		// Indexes are rebuilt from the new portfolioAccntMap after listeners are notified.
		buildAccntSecMap();
	}

	// 将二级资金账号id由旧框架id转为新框架id
	private void replaceExtAccntId(FundAccount item) {
		GetExtCashAccntsReq getCashAccReq = new GetExtCashAccntsReq();
		getCashAccReq.setAccntId(item.getParentId());
		getCashAccReq.setMarketGroup(item.getMarketGrp());
		List<CashAccnt> extCashAccnts = null;
		try {
			extCashAccnts = newAccntApi.getExtCashAccnts(getCashAccReq);
		} catch (MException e) {
			logger.error("查询新框架资金账号失败", e);
		}

		if (extCashAccnts != null && !extCashAccnts.isEmpty()) {
			item.update(extCashAccnts.get(0));
		}
	}

	/**
	 * All lookup maps are cleared together so they never mix entries from two queries.
	 * subFundSecMap is replaced by a fresh map, which getSubFundSecMap fills from the current
	 * accounts, so a reader iterating the previous map is not disturbed.
	 */
	private void buildAccntSecMap() {
		subFundSecMap = new HashMap<>();
		idAccMap.clear();
		idnewAccMap.clear();
		idMarketSecMap.clear();
		idAccPortMap.clear();
		investorIdCounterMap.clear();
		idMarketSecPortMap.clear();

		getSubFundSecMap();
		// 设置map 资金账号对应的证券账号
		subFundSecMap.forEach((ccsFundAccount, secAccounts) -> {
			if (ccsFundAccount instanceof CcsSubFundAccount) {
				CcsSubFundAccount subFundAccnt = CcsSubFundAccount.class.cast(ccsFundAccount);
				idAccMap.put(subFundAccnt.getSubAccntId(), subFundAccnt);
				idnewAccMap.put(subFundAccnt.getParentId(), subFundAccnt);
				// 外部账号id 和投组id
				idAccPortMap.put(subFundAccnt.getExtAccntId() + subFundAccnt.getPortfolioId(), subFundAccnt);

				// 根据当前资金账号的counter 生成counterName
				investorIdCounterMap.put(subFundAccnt.getInvestId(),
						CounterNameUtils.getCounterName(subFundAccnt.getInvestId(), subFundAccnt.getCounterId()));
				for (SecAccount secAccount : secAccounts) {
					if (secAccount instanceof CcsSubSecAccount) {
						CcsSubSecAccount subSecAccnt = CcsSubSecAccount.class.cast(secAccount);
						// Key matches getSubSecAccountByIdAndMarket's subSecId + market; later
						// accounts with the same key overwrite earlier ones.
						idMarketSecMap.put(subSecAccnt.getSubSecAccntId() + subSecAccnt.getExchange().getRaw(),
								subSecAccnt);
						// 外部证券账号 交易所和投组id
						idMarketSecPortMap.put(
								subSecAccnt.getExtSecAccntId() + subSecAccnt.getExchange().getRaw()
										+ subSecAccnt.getPortfolioId(), subSecAccnt);
					}
				}
			}
		});
	}

	/**
	 * Incremental refresh. It skips assignments whose status equals the disabled code and accounts
	 * whose status equals the disabled code, so statuses other than these pass, while query keeps
	 * only the enabled codes. New accounts get their securities lists and are added. Accounts no
	 * longer returned are removed from portfolioAccntMap. MException is only logged.
	 */
	public void updateSubFundAccnt() {
		try {
			List<CcsSubFundAccount> listSrc = new LinkedList<CcsSubFundAccount>();
			for (Portfolio portfolio : getPortfolios()) {
				double available = 0;
				double hkAvailable = 0;
				List<PPortfolio.PortAccntAssignDetails> assignDetails = portfolioApi.getAccntsByPortfolioIds(portfolio
						.getId());
				for (PPortfolio.PortAccntAssignDetails assignDetail : assignDetails) {
					if (assignDetail.getAssignStatus() == Integer
							.valueOf(PortfolioStatus.ASSIGNSTATUS_DISABLED.status)) {
						continue;
					}
					PAccount.SubFundAccnt.Builder newBuilder = PAccount.SubFundAccnt.newBuilder();
					newBuilder.setPortfolioId(portfolio.getId());
					newBuilder.setParentExtAccntId(assignDetail.getParentId());
					newBuilder.setParentSubAccntId(assignDetail.getAccountId());
					String portfolioName = getPortfolioNameById(portfolio.getId());
					List<PAccount.SubFundAccnt> subFundAccountList = fundAccountApi.getSubFundAccountList(
							"CCS", newBuilder.build());
					for (PAccount.SubFundAccnt subFundAccnt : subFundAccountList) {
						if (subFundAccnt.getStatus() == Integer.valueOf(PortfolioStatus.SUBFUNDACCNT_DISABLED.status)) {
							continue;
						}
						CcsSubFundAccount subFundAccount = of.create(CcsSubFundAccount.class);
						subFundAccount.update(subFundAccnt);
						subFundAccount.setMarketGrp("CCS");
						subFundAccount.setPortfolioName(portfolioName);
						// 进行新旧账号转换
						replaceExtAccntId(subFundAccount);

						available = available + subFundAccount.getAvailable();
						hkAvailable = hkAvailable + subFundAccount.getHkAvailable();
						listSrc.add(subFundAccount);

						// Uses CcsSubFundAccount.equals; accounts already cached keep their
						// existing securities lists.
						if (!subFundList.getList().contains(subFundAccount)) {
							PAccount.SubSecAccnt.Builder newBuilder2 = PAccount.SubSecAccnt.newBuilder();
							newBuilder2.setSubAccntId(subFundAccnt.getSubAccntId());
							List<PAccount.SubSecAccnt> subSecAccounts = secAccountApi.getSubSecAccounts(
									"CCS", newBuilder2.build());
							List<SecAccount> subSecAccountList = new LinkedList<>();
							subSecAccounts.forEach(secItem -> {
								if (secItem.getStatus() == Integer.valueOf(PortfolioStatus.SUBSECACCNT_ENABLED.status)) {
									CcsSubSecAccount subSecAccount = of.create(CcsSubSecAccount.class);
									subSecAccount.update(secItem);
									subSecAccount.setPortfolioName(portfolioName);
									subSecAccount.setInverstorId(subFundAccount.getInvestId());
									subSecAccountList.add(subSecAccount);
								}
							});
							subFundList.add(subFundAccount);
							// Requires the portfolio entry that query created. A portfolio added
							// since the last query has none, so get returns null here.
							portfolioAccntMap.get(portfolio.getId()).put(subFundAccount, subSecAccountList);
						}
					}
				}
				portfolio.setAvailable(available);
				portfolio.setHkAvailable(hkAvailable);
			}
			// 删除无效资金账号
			ArrayList<CcsSubFundAccount> oldList = new ArrayList<>();
			oldList.addAll(subFundList.getList());
			oldList.removeAll(listSrc);
			for (CcsSubFundAccount ccsSubFundAccount : oldList) {
				portfolioAccntMap.get(ccsSubFundAccount.getPortfolioId()).remove(ccsSubFundAccount);
			}
			// 记录资金账号资产信息
			recordAssetAmountAndUpdate(listSrc);

			changed();
			buildAccntSecMap();
		} catch (MException e) {
			logger.error("刷新篮子二级资金账号信息失败");
		}
	}

	/**
	 * Asset amounts come from pushes, not from the account query. They are saved by sub account id
	 * before the list update and restored after it. For example, "S1" holding 5000 from a push
	 * keeps 5000 after a refresh.
	 */
	private void recordAssetAmountAndUpdate(List<CcsSubFundAccount> listSrc) {
		Map<String, Double> assetMap = new HashMap<>();
		subFundList.getList().forEach(each -> {
			assetMap.put(each.getSubAccntId(), each.getAssetAmt());
		});
		subFundList.update(listSrc);
		subFundList.getList().forEach(each -> {
			if (null != assetMap.get(each.getSubAccntId())) {
				each.setAssetAmt(assetMap.get(each.getSubAccntId()));
			}
			Map<CcsFundAccount, List<SecAccount>> accMap = portfolioAccntMap.get(each.getPortfolioId());
			if (accMap != null) {
				// Removing then putting re-keys the entry with the refreshed instance. A plain put
				// on an equal key would keep the old key object in the HashMap.
				List<SecAccount> secs = accMap.remove(each);
				if (secs != null) {
					accMap.put(each, secs);
				}
			}
		});
	}

	// 投组-资金账号列表
	public Map<CcsFundAccount, List<SecAccount>> getMap(Portfolio portfolio) {
		checkQuery();
		return portfolioAccntMap.get(portfolio.getId());
	}

	/**
	 * Synchronized on the model, the same monitor as query and getPortfolios, so concurrent first
	 * callers wait for one load.
	 */
	private synchronized void checkQuery() {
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

	// 投组关联的所有二级资金账号
	public List<CcsSubFundAccount> getFundAccounts() {
		checkQuery();
		return subFundList.getList();
	}

	/**
	 * Linear search returning the first match on id and market group, or null.
	 */
	public CcsSubFundAccount getFundAccount(String subFundAccntId, String marketGrp) {
		checkQuery();
		for (CcsSubFundAccount subFundAccount : subFundList.getList()) {
			if (subFundAccount.getSubAccntId().equals(subFundAccntId)
					&& subFundAccount.getMarketGrp().equals(marketGrp)) {
				return subFundAccount;
			}
		}
		return null;
	}

	// 查询当前岗位的所有投组ID
	public List<String> getPortfolioIds() throws MException {
		// Portfolio ids assigned to the post that IBaseApi reports.
		return portfolioApi.getPortfolioIdsByPost(bmi.getPostId());
	}

	/**
	 * Triggers the lazy load on the first call, logging any failure. Returns a new list without
	 * the external-asset portfolios.
	 */
	public synchronized List<Portfolio> getPortfolios() {

		try {
			if (firstQueryFlag.get()) {
				firstQueryFlag.set(false);
				queryPortfolios();
			}

		} catch (MException e) {
			logger.error("portfolio query failed ", e);

		} catch (Exception ee) {
			logger.error("portfolio query failed " + ee.getMessage());
		}
		List<Portfolio> portfs = portfolioList.stream().filter(item -> {
			return !item.isExternalAsset();
		}).collect(Collectors.toList());
		return portfs;
	}

	/** 获取外部资产可用资金 **/
	public void refreshExtAvailable() {

		// Loads the reference rate on the calling thread when it is 0, before the asynchronous
		// part reads it.
		if (RefItem.getMediumRate() == 0) {
			hkRetaMng.loadRefRate();
		}

		// Runs on the executor. It requests today's assets for the external-asset portfolios and
		// stores each matching portfolio's money total and a rate-converted value.
		exe.execute(() -> {
			GetPortfolioAssetReq req = new GetPortfolioAssetReq();
			req.setBeginDate(DateTimeUtils.getDate());
			req.setEndDate(DateTimeUtils.getDate());
			req.setPostId(bmi.getPostId());
			req.setType("1");
			// 过滤外部资产
			List<Portfolio> portfolios = getPortfoliosAll().stream().filter(item -> {
				return item.isExternalAsset();
			}).collect(Collectors.toList());
			List<String> portfIds = new ArrayList<>();
			for (Portfolio portfolio : portfolios) {
				portfIds.add(portfolio.getId());
			}
			req.setPortfolioId(portfIds);
			try {
				PortfolioAssets portfolioAssets = assetApi.getPortfolioAssets(req);
				for (PortfolioAsset asset : portfolioAssets.getList()) {
					for (Portfolio portfolio : portfolios) {
						if (portfolio.getId().equals(asset.getPortfolioId())) {
							portfolio.setExtAvailable(asset.getMoneyTotal());
							// 折算港币
							portfolio.setHkExtAvailable(asset.getMoneyTotal()
									/ (RefItem.getMediumRate() == 0 ? 1 : RefItem.getMediumRate()));
						}
					}
				}
				portfolioAssets.getList();
			} catch (MException e) {
				logger.error("查询投组外部资产资金信息失败", e);
			}
		});
	}

	// 获取所有投组，包括外部资产
	public synchronized List<Portfolio> getPortfoliosAll() {
		// Called for its lazy-load side effect; the returned list is the internal one, so changes
		// by callers reach the cache.
		getPortfolios();
		return portfolioList;
	}

	// 外部资产投组
	public synchronized List<Portfolio> getExternalPortfolios() {
		// Each call clears and refills the shared buffer, so a list obtained earlier changes too.
		getPortfolios();
		externalAssetPortfolioList.clear();
		for (Portfolio po : portfolioList) {
			if (po.isExternalAsset()) {
				externalAssetPortfolioList.add(po);
			}
		}
		return externalAssetPortfolioList;
	}

	/**
	 * Workflow attribute id as text maps to post ids. It is a ConcurrentHashMap because both init
	 * tasks write to it concurrently.
	 */
	private Map<String, HashSet<String>> workflowPostMap = new ConcurrentHashMap<>();

	// 初始化指令流与岗位的绑定关系，然后缓存起来
	private AtomicBoolean initWorkflowTraderMap = new AtomicBoolean(false);

	@Inject
	private IWorkFlowService wfService;
	/**
	 * Serializes the first initialization so only one caller starts the two tasks.
	 */
	private ReentrantLock lock = new ReentrantLock();

	/**
	 * The first call starts both fill tasks and waits up to 30 seconds. The flag is set in
	 * finally, so the fill is attempted once; a timed-out task may still add entries later.
	 * Returns null for an unknown id or when waiting throws.
	 */
	public Set<String> getTradersByWorkflowId(String workflowAttrId) {
		lock.lock();
		try {
			if (!initWorkflowTraderMap.get()) {
				CountDownLatch cdl = new CountDownLatch(2);

				exe.execute(() -> initPortfolioValue(cdl));
				exe.execute(() -> initFundValue(cdl));

				cdl.await(30, TimeUnit.SECONDS);
			}
			return workflowPostMap.get(workflowAttrId);
		} catch (Exception e) {
			logger.error("初始化指令流交易员缓存失败", e);
		} finally {
			initWorkflowTraderMap.set(true);
			lock.unlock();
		}

		return null;
	}

	/**
	 * Collects CCS and CTP fund accounts and looks up each one's workflow by parent id. Only
	 * workflow id 4 is used, taking the post ids of step 3, and the last matching step wins. A
	 * failure on one account is logged and the loop goes on.
	 */
	private void initFundValue(CountDownLatch cdl) {
		Map<CcsFundAccount, List<SecAccount>> accountMap = null;
		Map<CtpFundAccount, List<SecAccount>> ctpAccMap = null;
		try {
			accountMap = ccsAccountMap.getAccountMap();
			ctpAccMap = ctpAccountMap.getAccountMap();
			List<FundAccount> fundAccs = new ArrayList<FundAccount>();
			if (accountMap != null) {
				fundAccs.addAll(accountMap.keySet());
			}
			if (ctpAccMap != null) {
				fundAccs.addAll(ctpAccMap.keySet());
			}
			for (FundAccount ccsFundAccount : fundAccs) {
				try {
					WorkFlowDescriptor wf = wfService.getFlowAssignInfoViaAccntId(ccsFundAccount.getParentId(),
							BsDict.INSTRUCT_OBJ_TYPE_ACCOUNT);
					if (wf != null && wf.getId() == 4) {
						List<String> stepPostIds = new ArrayList<>();
						List<AccntStepAttribute> stepList = wf.getSteps();
						for (AccntStepAttribute step : stepList) {
							if (step.getStepId() == 3) {
								stepPostIds = step.getObjIds();
							}
						}
						workflowPostMap.put(String.valueOf(wf.getWorkflowAttrId()), new HashSet<>(stepPostIds));
					}
				} catch (MException e) {
					logger.error("查询工作流失败", e);
				}
			}

		} catch (Exception | MException e) {
			logger.error("获取资金账号失败", e);
		} finally {
			// Counted down in finally so the waiting caller is released even when fetching the
			// accounts fails.
			cdl.countDown();
		}

	}

	/**
	 * For each non-external portfolio it takes the post ids of step 4 under workflow 7 or step 3
	 * under workflow 4. A failed lookup is logged and the portfolio skipped; countDown runs in
	 * finally.
	 */
	private void initPortfolioValue(CountDownLatch cdl) {
		try {
			List<Portfolio> portfolios = getPortfolios();
			for (Portfolio portfo : portfolios) {
				try {
					WorkFlowDescriptor wf = wfService.getFlowAssignInfoViaAccntId(portfo.getId(),
							BsDict.INSTRUCT_OBJ_TYPE_PORTFOLIO);
					if (wf != null && (wf.getId() == 7 || wf.getId() == 4)) {
						List<String> stepPostIds = new ArrayList<>();
						List<AccntStepAttribute> stepList = wf.getSteps();
						for (AccntStepAttribute step : stepList) {
							if ((step.getStepId() == 4 && wf.getId() == 7)
									|| (step.getStepId() == 3 && wf.getId() == 4)) {
								stepPostIds = step.getObjIds();
							}
						}
						workflowPostMap.put(String.valueOf(wf.getWorkflowAttrId()), new HashSet<>(stepPostIds));
					}
				} catch (MException e) {
					logger.error("查询工作流失败", e);
				}
			}
		} finally {
			cdl.countDown();
		}
	}

	/**
	 * Clears the list, then fetches each id assigned to the post. Every result, including null, is
	 * cached in portFolioMap, but only portfolios whose raw status equals the PORTFOLIO_ENABLED
	 * code are listed before query runs. An MException midway leaves the list partly filled.
	 */
	private synchronized void queryPortfolios() throws MException {
		portfolioList.clear();
		List<String> portfolioIds = getPortfolioIds();
		for (String portfolioId : portfolioIds) {
			Portfolio portfolio = portfolioService.getPortfolioById(portfolioId);
			portFolioMap.put(portfolioId, portfolio);
			// 只查询启用的投组
			if (portfolio != null
					&& portfolio.getStatus().getRaw().equals(PortfolioStatus.PORTFOLIO_ENABLED.status)) {
				portfolioList.add(portfolio);
			}
		}
		query();
	}

	// 根据投组ID查询投组名称
	public String getPortfolioNameById(String portfolioId) {
		if (!portFolioMap.containsKey(portfolioId)) {
			try {
				Portfolio portfolio = portfolioService.getPortfolioById(portfolioId);
				portFolioMap.put(portfolioId, portfolio);
			} catch (MException e) {
				logger.error("根据投组id查询投组信息失败" + e.getMessage());
			}
		}
		return portFolioMap.get(portfolioId) != null ? portFolioMap.get(portfolioId).getName() : "";
	}

	/**
	 * The merged map is rebuilt after each query and refresh (buildAccntSecMap); it is filled
	 * here only while it is empty.
	 */
	public synchronized Map<CcsFundAccount, List<SecAccount>> getSubFundSecMap() {
		if (!subFundSecMap.isEmpty()) {
			return subFundSecMap;
		}
		// Later portfolios overwrite entries whose keys are equal.
		portfolioAccntMap.forEach((portfolioId, ccsFundAccountMap) -> {
			subFundSecMap.putAll(ccsFundAccountMap);
		});
		return subFundSecMap;
	}

	// 所有投组下的证券账号对应的投资者证券账号
	public Set<String> getInvestorSecIds() {
		// Reads the index without checkQuery, so before any load it returns an empty set.
		Collection<CcsSubSecAccount> secAccs = idMarketSecMap.values();
		Set<String> ids = new HashSet<>();
		for (SecAccount sec : secAccs) {
			ids.add(sec.getInverstorSecId());
		}
		return ids;
	}

	// 查询二级账号
	public CcsSubFundAccount getSubFundAccountById(String subAccntId) {
		// Lookup by sub account id in the index built after the last query or refresh.
		checkQuery();
		return idAccMap.get(subAccntId);
	}

	// 根据旧模式资金账号查询新模式
	public String getNewSubFundAccountById(String subAccntId) {
		// Returns the investor id of the account indexed under this parent id, or "" when none.
		checkQuery();
		if (idnewAccMap.get(subAccntId) != null) {
			return idnewAccMap.get(subAccntId).getInvestId();
		}
		return "";
	}

	// 查询二级证券账号
	public CcsSubSecAccount getSubSecAccountByIdAndMarket(String subSecId, String market) {
		// Key is the id followed directly by the market code, as built in buildAccntSecMap.
		checkQuery();
		return idMarketSecMap.get(subSecId + market);
	}

	public CcsFundAccount getSubFundAccountByExtIdAndPortId(String extAccntId, String portfolioId) {
		checkQuery();
		// Key is the external id followed directly by the portfolio id.
		return idAccPortMap.get(extAccntId + portfolioId);
	}

	public Map<String, String> getInvestorIdCounterMap() {
		checkQuery();
		// Returns the map instance itself. It is cleared and refilled in place on rebuild, so
		// holders see later contents.
		return investorIdCounterMap;
	}

	public CcsSubSecAccount getSubSecAccountByExtIdAndMarketAndPortId(String extSecId, String market, String portfolioId) {
		checkQuery();
		// Key is the external securities id, then the market code, then the portfolio id, joined
		// with no separator.
		return idMarketSecPortMap.get(extSecId + market + portfolioId);
	}
}
