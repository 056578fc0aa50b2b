/*
 * Keeps the client-side cache of fund accounts for the current post and keeps their balances
 * current. fullQuery loads every account of the post and fetches its fund accounts. It sorts them
 * into active, all, external-asset and new-framework observable lists, then starts
 * deep-supervision registration on the executor. The push handlers subscribed in init either
 * update a cached account in place or add it to a pending set, which a scheduler later drains by
 * re-querying each account. Every change ends in changed(), which flips a BooleanProperty on a
 * scheduler so listeners can refresh. The lazy getters run the first full query on demand.
 */
package cms.tmx.manage.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.mng.IFundAccountApi;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.core.utils.DesEncrypt;
import cms.tmx.datatype.message.PAccount;
import cms.tmx.datatype.message.PAssetService;
import cms.tmx.datatype.message.PFundAccntService;
import cms.tmx.datatype.message.PMainTenance;
import cms.tmx.datatype.message.PPostTrade;
import cms.tmx.deepsupervise.IDeepSuperviseApi;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.Account;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.PersonalAccount;
import cms.tmx.entity.factory.FundAccountFactory;
import cms.tmx.entity.notice.AssetReport;
import cms.tmx.entity.notice.CashPushReport;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.notice.TradeCaptureReport;
import cms.tmx.entity.notice.UserAuthenticateReport;
import cms.tmx.entity.trade.DeepSuperviseInfo;
import cms.tmx.entity.trade.PreFrozenFundAccnt;
import cms.tmx.http.accnt.AccountServiceApi;
import cms.tmx.http.accnt.GetExtCashAccntsReq;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.position.dto.Assets;
import cms.tmx.http.api.position.dto.GetAccntAssetReq;
import cms.tmx.http.api.position.dto.GetAccntAssetResp;
import cms.tmx.http.api.strategy.api.PositionServiceApi;
import cms.tmx.http.api.strategy.dto.AccntType;
import cms.tmx.http.api.strategy.dto.PosEvent;
import cms.tmx.http.api.strategy.dto.PosStatistic;
import cms.tmx.http.api.strategy.dto.Position;
import cms.tmx.http.api.strategy.dto.Positions;
import cms.tmx.http.api.strategy.dto.SOFPEvent;
import cms.tmx.http.api.strategy.dto.TradeType;
import cms.tmx.http.base.AccntLevel;
import cms.tmx.http.base.AccountId;
import cms.tmx.http.fundaccnt.dto.CashAccnt;
import cms.tmx.http.instruction.dto.AccntSecInfo;
import cms.tmx.http.instruction.dto.Instruction;
import cms.tmx.http.instruction.dto.SimpleDetail;
import cms.tmx.http.query.Sofp;
import cms.tmx.http.query.marginxt.CreditAccountEvent;
import cms.tmx.http.query.marginxt.XtGetBalanceReq;
import cms.tmx.http.query.marginxt.XtGetBalanceResp;
import cms.tmx.http.query.marginxt.XtSofp;
import cms.tmx.http.query.marginxt.api.XtRateServiceApi;
import cms.tmx.http.statement.api.StatementServiceApi;
import cms.tmx.http.workflow.dto.HttpInsPushMessage;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.jni.DeepSuperviseUserApi;
import cms.tmx.jni.struct.DeepSuperviseResp;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.utils.CounterNameUtils;
import cms.tmx.utils.LoggerUtils;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.LinkedTreeMap;
import com.google.protobuf.InvalidProtocolBufferException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class FundAccountMngServiceImpl implements IFundAccountService {
	/**
	 * Set to true only after a full query started from one of the lazy getters succeeds; a failed
	 * query leaves it false, so the next getter call retries. The scheduled queryFundAccountList
	 * never sets it.
	 */
	private volatile boolean bInit = false;
	@Inject
	private AccountMngServiceImpl accService;
	@Inject
	private AccountServiceApi newAccntApi;
	@Inject
	private IFundAccountApi fundApi;
	@Inject 
	private IDeepSuperviseApi deepApi;
	/**
	 * Investor id to account name, filled by fullQuery for every account it visits; fullQuery
	 * overwrites entries but never clears the map.
	 */
	public Map<String,String> accNameMap = new HashMap<>();
	/**
	 * Investor id to the counter name that CounterNameUtils derives from the investor id and trade
	 * platform id.
	 */
	public Map<String,String> investorIdCounterMap = new HashMap<>();
	/**
	 * Fund accounts that are not external-asset, whose account status raw value is "1", and whose
	 * trade platform is not one of the ids fullQuery singles out.
	 */
	private ObservableList<FundAccount> listActiveDetail = FxUtils.newList();
	/**
	 * Every non-external-asset fund account whose trade platform is not one of the singled-out
	 * ids, whatever its status.
	 */
	private ObservableList<FundAccount> listAllDetail = FxUtils.newList();
	//加上外部资产账户的list
	private ObservableList<FundAccount> listContainsExtAsset = FxUtils.newList();
	//加上新订单流账户list
	private ObservableList<FundAccount> listNewAccnt = FxUtils.newList();
	/**
	 * These three margin lookup maps are built lazily from listNewAccnt and cleared at the end of
	 * fullQuery, so the next lookup rebuilds them from the reloaded list.
	 */
	private Map<String,CcsFundAccount> investorMap = new HashMap<>();
	private Map<String,CcsFundAccount> cashAccntIdMap = new HashMap<>();
	private Map<String,CcsFundAccount> accntIdMap = new HashMap<>();
	private Map<String,Account> accountMap = new HashMap<>();
	/**
	 * Caches lookups by new-framework cash account id. It is keyed by that id alone, and fullQuery
	 * clears it.
	 */
	private Map<String,FundAccount> allCashAccntIdMap = new HashMap<>();
	/**
	 * Product id of each account visited by fullQuery, appended in visiting order.
	 */
	private List<String> productIds = new ArrayList<>();

	private static final Logger logger = LogManager.getLogger(FuncMngServiceImpl.class);
	@Inject
	protected MEventService es;
	@Inject
	protected MConfService cs;
	@Inject
	private MScheduler sdRefresh;
	@Inject
	private MScheduler sdQuery;
	@Inject
	private MScheduler sdChange;
	@Inject
	private ExecutorService exe ;
	@Inject
	private HttpBaseApi baseApi;
	@Inject
	private IBaseApi iBaseApi;
	@Inject
	private StatementServiceApi balanceApi;
	@Inject
	private XtRateServiceApi rateApi;
	@Inject
	private PositionServiceApi positionServiceApi;
	@Inject
	private cms.tmx.http.datahub.api.PositionServiceApi dataHubPositionService;

	/**
	 * Interval given to sdRefresh, the scheduler that drains the pending re-query set; the
	 * full-query interval below is used by both sdQuery and sdChange.
	 */
	private static final int ACCOUNT_QUERY_INTERVAL = 500;
	private static final int ACCOUNT_FULL_QUERY_INTERVAL = 1000;
	@Inject
	private FundAccountFactory fAcc;

	/**
	 * Guards replacing the observable lists in updateList and updateNewList, and the linear scans
	 * in the getFundAccount lookups.
	 */
	private ReentrantLock lockList = new ReentrantLock();

	/**
	 * Accounts waiting for a single re-query. Being a set, it collapses repeated pushes for the
	 * same account until queryToBeQuery drains it.
	 */
	private Set<FundAccount> setAccToBeQuery = new HashSet<>();
	private ReentrantLock lockToBeQuery = new ReentrantLock();

	/**
	 * femaDeepSupervise holds this lock while registering one account and waits on condition;
	 * femaPushHandle takes the same lock and signals condition once the matching certification
	 * push has been handled.
	 */
	private ReentrantLock lockDeepSupervise = new ReentrantLock();
	private Condition condition = lockDeepSupervise.newCondition();
	/**
	 * External account id currently being registered; femaPushHandle ignores certification pushes
	 * for any other id, and the empty string means no registration is in progress.
	 */
	private String registingAccount = "";

	@PostConstruct
	public void init() {
		sdRefresh.setInterval(ACCOUNT_QUERY_INTERVAL);
		sdQuery.setInterval(ACCOUNT_FULL_QUERY_INTERVAL);
		sdChange.setInterval(ACCOUNT_FULL_QUERY_INTERVAL);

		es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> onPush(event));
		es.subscribe("uap.push.ExecutionReport",e->onPush(e));
		es.subscribe("uap.push.SOFPEvent",e->onSofpPush(e));
		es.subscribe("uap.push.CreditAccountEvent",e->onCreditAccountEventPush(e));
		es.subscribe("uap.push.PosEvent",e->onPositionPush(e));
		es.subscribe("uap.push.InsEvent",insHandler);
		es.subscribe(MxTopic.PRE_FROZEN_FUND,event -> updatePreFrzFund(event));

		initBrokerMap();
	}
	/**
	 * Handler for instruction pushes, kept in a field and subscribed in init.
	 */
	private MEventHandler insHandler = event -> onInsPush(event);
	/**
	 * 新框架返回指令推送，更新可用余额
	 */
	private void onInsPush(MEvent event){
		try {
			JsonObject pushMsg = event.getObj(JsonObject.class);
			HttpInsPushMessage insPushMsg = gson.fromJson(pushMsg.toString(), HttpInsPushMessage.class);
			if(insPushMsg == null || insPushMsg.getInstruction() == null ||
					!"SimpleDetail".equals(insPushMsg.getInstruction().getType())){
				return;
			}
			// The null check above makes this orElseThrow a guard for a missing detail only.
			Object detail = Optional.ofNullable(insPushMsg).map(HttpInsPushMessage::getInstruction)
					.map(Instruction::getDetail).orElseThrow(() -> new Exception("新框架指令推送更新可用资金出错"));
			//detail如果是postTrade节点数据类型为gson的默认数据类型LinkedTreeMap,直接强转报错，需反序列化
			if(!(detail instanceof LinkedTreeMap)){
				return;
			}
			// Converts the map back to JSON text and parses it again, which gives a typed
			// SimpleDetail.
			SimpleDetail otcDetail = gson.fromJson(gson.toJson(detail), SimpleDetail.class);
			if(AccntLevel.ACCNT_LEVEL_EXT != otcDetail.getAccntLevel()){
				return;
			}
			String extAccntId = Optional.ofNullable(otcDetail)
					.map(detail1 ->otcDetail.getAccntSecInfo().get(0))
					.map(AccntSecInfo::getAccountId)
					.map(AccountId::getCashAccntId)
					.orElseThrow(()->new Exception("新框架指令推送更新可用资金出错"));
			// The drain is scheduled even when no account matched, so accounts queued earlier by
			// other pushes are still queried.
			if(!StringUtils.isEmpty(extAccntId)){
				FundAccount fundAccount = getFundAccountByNewCashAccntId(extAccntId, insPushMsg.getMarketGroup());
				if(fundAccount != null){
					addToBeQuery(fundAccount);
				}
				runQuerySpec(false);
			}
		}catch (Exception e){
			logger.error(e, e);
		}
	}

	/**
	 * 加载深度监管配置中的所有期货公司
	 */
	private void initBrokerMap() {
		String brokersStr = cs.getValue("ctp.broker");
		if (brokersStr == null) return;
		String[] brokers = brokersStr.split(";");
		for (String broker : brokers) {
			DeepSuperviseInfo deepInfo = new DeepSuperviseInfo(broker);
			deepSuperviseMap.put(deepInfo.getBrokerId(), deepInfo);
		}
	}
	//刷新本地PreFrozenFundAccnt中的账号列表
	private void updatePreFrzFund(MEvent event){
		Object obj = event.getObj();
		if(!(obj instanceof PreFrozenFundAccnt)) return;
		PreFrozenFundAccnt fundAccnts = PreFrozenFundAccnt.class.cast(obj);
		Set<FundAccount> fundAccntsToUpdate = fundAccnts.getFundAccntsToUpdate();
		for (FundAccount fundAccount : fundAccntsToUpdate) {
			addToBeQuery(fundAccount);
		}
		runQuerySpec(false);
	}
	
	@Override
	public void queryFundAccountList() {
		// scheduler
		sdQuery.schedule(event -> {
			try {
				fullQuery();
			} catch (MException e) {
				logger.error("fund account full query failed",e);
			}
		});
	}

	/**
	 * Synchronized so a scheduled full query and a lazy getter never rebuild the lists at the same
	 * time. It throws MException with code 1 when there is no post id. Errors from a single
	 * account are logged and that account is skipped, so one bad account does not stop the reload.
	 */
	private synchronized void fullQuery() throws MException {
		logger.info("全量查询资金账号");
		LoggerUtils.logStackTrace();

		if (StringUtils.isEmpty(iBaseApi.getPostId())) {
			throw new MException(1, "职位id为空");
		}
		List<FundAccount> listActice = new LinkedList<>();
		List<FundAccount> listAll = new LinkedList<>();
		List<FundAccount> listNew = new LinkedList<>();
		List<FundAccount> listExternalAsset = new LinkedList<>();

		// Pending single-account re-queries are discarded because every account is about to be
		// reloaded.
		clearToBeQuery();
		List<Account> accountList = getAllAccountList();
		for(Account account:accountList) {
			accountMap.put(account.getInvestorId(), account);
			productIds.add(account.getProductId());
			// Accounts on these trade platform ids reach only the external-asset list and
			// listNewAccnt, never the active or all lists. For example, a non-external account on
			// another platform with status "1" and NEEQ enabled lands in listExternalAsset,
			// listActice, listNew and listAll.
			if(!"99999-02-01".equals(account.getTradePlatformId()) && !"99999-02-02".equals(account.getTradePlatformId())
			&& !"99988-01-01".equals(account.getTradePlatformId()) && !"99988-01-02".equals(account.getTradePlatformId())
			&& !"55555-04-01".equals(account.getTradePlatformId()) && !"66668-01-01".equals(account.getTradePlatformId())
			&& !"99999-02-03".equals(account.getTradePlatformId())) {
				try {
					List<FundAccount> list = queryFundAccountList(account.getId(), account.getSecExc());
					accNameMap.put(account.getInvestorId(), account.getName());
					investorIdCounterMap.put(account.getInvestorId(), CounterNameUtils.getCounterName(account.getInvestorId(), account.getTradePlatformId()));
					list.forEach(fundAccount -> {
						fundAccount.setAccountName(account.getName());
						fundAccount.setNeeqEnable(account.isNeeqEnable());
						fundAccount.setOtcEnable(account.isOtcEnable());
						fundAccount.setExternalAsset(account.isExternalAsset());
						fundAccount.setFileOrderManualConfirm(account.isFileOrderManualConfirmation());
					});
					listExternalAsset.addAll(list);
					// External-asset accounts are kept only in listContainsExtAsset; the continue
					// skips the other lists for them.
					if(account.isExternalAsset()) continue;
					if (account.getStatus().getRaw().equals("1")) {
						listActice.addAll(list);
					}
					if (account.isNeeqEnable()) {
						listNew.addAll(list);
					}
					listAll.addAll(list);
				} catch (MException e) {
					logger.error("query fund account list failed",e);
				}
			}else {
				try {
					List<FundAccount> list = queryFundAccountList(account.getId(), account.getSecExc());
					accNameMap.put(account.getInvestorId(), account.getName());
					investorIdCounterMap.put(account.getInvestorId(), CounterNameUtils.getCounterName(account.getInvestorId(), account.getTradePlatformId()));
					list.forEach(fundAccount -> {
						fundAccount.setAccountName(account.getName());
						fundAccount.setExternalAsset(account.isExternalAsset());
						fundAccount.setNeeqEnable(account.isNeeqEnable());
						fundAccount.setOtcEnable(account.isOtcEnable());
						fundAccount.setFileOrderManualConfirm(account.isFileOrderManualConfirmation());
					});
					listExternalAsset.addAll(list);
					if(account.isExternalAsset()) continue;
					listNew.addAll(list);
				} catch (MException e) {
					logger.error("query fund account list failed",e);
				}
			}
		}

		// The lists are replaced first and the lookup caches are cleared afterwards, so the lazily
		// built maps are rebuilt from the reloaded lists.
		updateList(listContainsExtAsset, listExternalAsset);
		updateNewList(listNewAccnt,listNew);
		updateList(listActiveDetail, listActice);
		updateList(listAllDetail, listAll);
		allCashAccntIdMap.clear();
		investorMap.clear();
		cashAccntIdMap.clear();
		accntIdMap.clear();
		accntIds.clear();
		neeqAccntsMap.clear();
		// Deep-supervision registration can block for several seconds per account, so it runs on
		// the executor and reads listAllDetail after the replacement above.
		exe.execute(() -> deepSupervise());
	}
	@Override
	public Map<String, Account> getAccountMap() {
		return accountMap;
	}

	@Override
	public synchronized ObservableList<FundAccount> getFundAccountList() {
		if (!bInit) {
			try {
				fullQuery();
				bInit = true;
			} catch (MException e) {
				logger.error("query fund account list failed",e);
			}
		}
		return listActiveDetail;
	}

	/**
	 * Builds a fresh list on each call. It takes the CCS CcsFundAccount entries of the all list
	 * whose counter id does not contain "99999", then adds margin accounts whose counter is
	 * "99999-02-02" or "99999-02-03", but not "99999-02-01".
	 */
	public synchronized ObservableList<FundAccount> getCcsFundAccountList() {
		getFundAccountList();
		ObservableList<FundAccount> listCcs = FxUtils.newList();
		listAllDetail.forEach(fundaccount -> {
			if (fundaccount.getMarketGrp().equals("CCS") && fundaccount instanceof CcsFundAccount && !fundaccount.getCounterId().contains("99999")) {
				listCcs.add(fundaccount);
			}
		});
		if(!getMarginFundAccountList().isEmpty()){
			getMarginFundAccountList().forEach(marginFund -> {
				if ("99999-02-02".equals(marginFund.getCounterId()) || "99999-02-03".equals(marginFund.getCounterId())){
					listCcs.add(marginFund);
				}
			});
		}
		return listCcs;
	}

	/**
	 * 划款账号下拉选数据
	 */
	public synchronized ObservableList<FundAccount> getCcsTransferFundAccountList() {
		getFundAccountList();
		ObservableList<FundAccount> listCcs = FxUtils.newList();
		listAllDetail.forEach(fundaccount -> {
			if (fundaccount.getMarketGrp().equals("CCS") && fundaccount instanceof CcsFundAccount && !fundaccount.getCounterId().contains("99999")) {
				listCcs.add(fundaccount);
			}
		});
		return listCcs;
	}

	/**
	 * The complement of the CCS filter: CcsFundAccount entries of the all list whose counter id
	 * contains "99999", whatever their market group.
	 */
	public synchronized ObservableList<FundAccount> getCcsFocusAccountList() {
		getFundAccountList();
		ObservableList<FundAccount> listCcs = FxUtils.newList();
		listAllDetail.forEach(fundaccount -> {
			if (fundaccount instanceof CcsFundAccount && fundaccount.getCounterId().contains("99999")) {
				listCcs.add(fundaccount);
			}
		});
		return listCcs;
	}


	@Override
	public synchronized ObservableList<FundAccount> getAllFundAccountList() {
		if (!bInit) {
			try {
				fullQuery();
				bInit = true;
			} catch (MException e) {
				logger.error("query all fund account list failed",e);
			}
		}
		return listAllDetail;
	}

	@Override
	public synchronized ObservableList<FundAccount> getExtAssetFundAccs() {
		if (!bInit) {
			try {
				fullQuery();
				bInit = true;
			} catch (MException e) {
				logger.error("query all fund account list failed",e);
			}
		}
		return listContainsExtAsset;
	}
	@Override
	public synchronized List<FundAccount> getMarginFundAccountList() {
		if (!bInit) {
			try {
				fullQuery();
				bInit = true;
			} catch (MException e) {
				logger.error("query all fund account list failed",e);
			}
		}
		return listNewAccnt.stream().filter(item -> "99999-02-01".equals(item.getCounterId()) || "99999-02-02".equals(item.getCounterId())||"99999-02-03".equals(item.getCounterId())).collect(Collectors.toList());
	}

	@Override
	public synchronized List<FundAccount> getNeeqFundAccountList() {
		if (!bInit) {
			try {
				fullQuery();
				bInit = true;
			} catch (MException e) {
				logger.error("query all fund account list failed",e);
			}
		}
		return listActiveDetail.stream().filter(item -> item.isNeeqEnable()).collect(Collectors.toList());
	}

	@Override
	public List<FundAccount> getFundAccountList(String type) {
		ArrayList<FundAccount> accnts = new ArrayList<>(getFundAccountList());
		return accnts.stream().filter(each -> type.equals(each.getMarketGrp())).collect(Collectors.toList());
	}

	/**
	 * Only execution report types "48", "52", "56" and "70" lead to a balance refresh; every other
	 * type is ignored by both report paths in onPush.
	 */
	private boolean careReport(String type) {
		if (!type.equals("48") && !type.equals("52") && !type.equals("56") && !type.equals("70"))
			return false;
		return true;
	}

	/**
	 * Sums STOCK, BOND, FUND and OTHERS amounts into position capital, takes CASH as available
	 * (the last CASH entry wins), and ignores other types. Accrued interest is then subtracted.
	 * For example, STOCK 100, BOND 50, CASH 30 and interest 5 give posiCapital 145 and available
	 * 30.
	 */
	private void onAssetPush(AssetReport report) {
		double available = 0;
		double posiCapital = 0;
		for (PAssetService.AssetField each : report.getReport().getAssetList()) {
			switch (each.getSecType()) {
			case "STOCK":
				posiCapital += each.getAssetAmount();
				break;
			case "BOND":
				posiCapital += each.getAssetAmount();
				break;
			case "FUND":
				posiCapital += each.getAssetAmount();
				break;
			case "OTHERS":
				posiCapital += each.getAssetAmount();
				break;
			case "CASH":
				available = each.getAssetAmount();
				break;
			}
		}
		posiCapital -= report.getReport().getAccruedInterest();
		udpateAsset(report, available, posiCapital);
	}

	/**
	 * Adds under lockToBeQuery because pushes arrive on other threads while queryToBeQuery swaps
	 * the set out.
	 */
	private void addToBeQuery(FundAccount acc) {
		lockToBeQuery.lock();
		try {
			setAccToBeQuery.add(acc);
		} finally {
			lockToBeQuery.unlock();
		}
	}
	private void clearToBeQuery() {
		lockToBeQuery.lock();
		try {
			setAccToBeQuery.clear();
		} finally {
			lockToBeQuery.unlock();
		}
	}
	/**
	 * The payload is a JSON string wrapped in a JsonPrimitive. Each sofp updates every
	 * new-framework account that has the same cash account id and market group. Every account in
	 * listNewAccnt must have a non-null new cash id, because it is the receiver of equals.
	 */
	private void onSofpPush(MEvent event){
		if(!(event.getObj() instanceof JsonPrimitive)) return;
		JsonPrimitive obj = (JsonPrimitive) event.getObj();
		SOFPEvent sofps = gson.fromJson(obj.getAsString(), SOFPEvent.class);
		for (Sofp sofp : sofps.getSofps()) {
			for (FundAccount f : listNewAccnt) {
				if (f.getNewCashAccntId().equals(sofp.getCashAccntId())&&f.getMarketGrp().equals(sofps.getMarketGrp())) {
					f.update(sofp);
				}
			}
			changed();
		}
	}
	/**
	 * Matches new-framework accounts by cash account id only, with no market-group check, and logs
	 * the available amount before and after each update. One change notification is sent for the
	 * whole event.
	 */
	private void onCreditAccountEventPush(MEvent event){
		if(!(event.getObj() instanceof JsonPrimitive)) return;
		JsonPrimitive obj = (JsonPrimitive) event.getObj();
		CreditAccountEvent sofps = gson.fromJson(obj.getAsString(), CreditAccountEvent.class);
		for (XtSofp sofp : sofps.getCreditAccounts()) {
			for (FundAccount f : listNewAccnt) {
				if (f.getNewCashAccntId().equals(sofp.getCashAccntId())) {
					logger.info("收到迅投可用资金推送,可用资金:{}   账号:{}   更新前的可用资金为:{}",StringUtils.toStr(sofp.getFundAvail(), 3),sofp.getCashAccntId(),StringUtils.toStr(f.getAvailableNewXt(),3));
					f.update(sofp);
					logger.info("收到迅投可用资金推送,可用资金:{}   账号:{}   更新后的可用资金为:{}",StringUtils.toStr(sofp.getFundAvail(), 3),sofp.getCashAccntId(),StringUtils.toStr(f.getAvailableNewXt(),3));
				}
			}
		}
		changed();
	}
	/**
	 * 收到持仓的推送
	 */
	private void onPositionPush(MEvent event) {
		JsonObject obj = (JsonObject)event.getObj();
		PosEvent posEvent = gson.fromJson(obj, PosEvent.class);
		if(posEvent.getTradeType() == null) return;
		//reset类型才需要处理
		if(!TradeType.kTradeTypeReset.getValue().equals(posEvent.getTradeType().getValue())) return;
		for (Positions position:posEvent.getPosition()) {
			if(!AccntType.ACCNT_TYPE_CASH.getValue().equals(position.getAccntType().getValue())) continue;
			Position realPosition =new Position();
			realPosition.setPosStatistic(new PosStatistic());
			realPosition.update(position);
			realPosition.transformQty();
			for (FundAccount acc : listActiveDetail) {
				if(!acc.isNeeqEnable()&& acc.getNewCashAccntId().equals(position.getPosAccnt().getCashAccntId())) {
					logger.info(new StringBuilder("收到推送里面的可用资金：Available").append(StringUtils.toStr(realPosition.getCashAvail(),3))
							.append("账号:").append(acc.getInvestId()).append("更新前的可用资金为:")
							.append(StringUtils.toStr(acc.getAvailable(),3)).toString());
					acc.update(position);
					logger.info(new StringBuilder("账号:").append(acc.getInvestId()).append("更新后的可用资金为:").append(StringUtils.toStr(acc.getAvailable(),3)).toString());
					break;
				}
			}
			changed();
		}
	}
	
	/**
	 * Dispatches on the payload type. Asset reports return at once; the other branches test
	 * distinct types, so at most one of them runs. Protobuf execution and trade reports refresh by
	 * external account id, a cash push is merged straight into the cache, and a JSON execution
	 * report is matched by new cash id.
	 */
	private void onPush(MEvent event) {
		if (event.getObj() instanceof AssetReport) {
			onAssetPush(AssetReport.class.cast(event.getObj()));
			return;
		}
		if (event.getObj() instanceof ExecutionReport) {
			ExecutionReport report =  ExecutionReport.class.cast(event.getObj());
			String type = Integer.toString(report.getType());
			if (!careReport(type))
				return;
			String fundAccId = report.getReport().getExtAccntId();
			String marketGroup = MarketUtils.getMarketGroup(report.getReport().getInstrument().getMarket());
			updateFundAccount(fundAccId, marketGroup,false);
		}
		if (event.getObj() instanceof TradeCaptureReport) {
			TradeCaptureReport report =  TradeCaptureReport.class.cast(event.getObj());
			PPostTrade.TradeCaptureReport pReport = report.getReport();
			String marketGroup = MarketUtils.getMarketGroup(pReport.getInstrument().getMarket());
			String fundAccId = pReport.getExtAccntId();
			updateFundAccount(fundAccId, marketGroup,false);
		}
		if(event.getObj() instanceof CashPushReport) {
			CashPushReport report = CashPushReport.class.cast(event.getObj());
			PMainTenance.CashPush pReport = report.getReport();
			PAccount.ExtFundAccnt extFundAccnt = pReport.getExtFundAccnt();
			// Builds a temporary account of the pushed market group to carry the pushed cash
			// fields into udpateCash.
			FundAccount fundAcc = fAcc.createFundAccount(extFundAccnt.getMarketGrp());
			if (fundAcc != null) {
				fundAcc.update(extFundAccnt);
			}
			udpateCash(fundAcc);
		}
		if (event.getObj() instanceof UserAuthenticateReport) {
			femaPushHandle(event);
		}
		if(event.getObj() instanceof JsonElement) {
			JsonElement cast = JsonElement.class.cast(event.getObj());
			cms.tmx.http.api.strategy.dto.ExecutionReport report = gson.fromJson(cast.toString(), cms.tmx.http.api.strategy.dto.ExecutionReport.class);
			if(report.getExecType() ==  null) {
				return;
			}
			String type = report.getExecType().getValue();
			if (!careReport(type))
				return;
			FundAccount fundAccount  = getFundAccountByNewCashAccntId(report.getExtCashAccntId(), report.getInstrument().getMarketGroup());
			if (fundAccount  != null) {
				addToBeQuery(fundAccount);
			}
			runQuerySpec(false);
		}
	}
	/**
	 * isNewFrameWork picks the lookup: new-framework ids are searched by new cash id in the list
	 * that includes external-asset accounts, and old ids by external account id in the active
	 * list. The flag is also passed on to the drain.
	 */
	public void updateFundAccount(String fundAccId,String marketGroup,boolean isNewFrameWork){
		FundAccount fundAcc =null;
		if(isNewFrameWork){ //新框架
			fundAcc=getFundAccountNew(fundAccId,marketGroup);
		}else{//原框架
			fundAcc=getFundAccount(fundAccId,marketGroup);
		}
		if (fundAcc != null) {
			addToBeQuery(fundAcc);
		}
		runQuerySpec(isNewFrameWork);
	}

	/**
	 * The set is drained only when the scheduled task runs, so accounts queued by several pushes
	 * before then are queried once, in one batch.
	 */
	private void runQuerySpec(boolean isNewFrameWork) {
		// scheduler
		sdRefresh.schedule(event -> {
			try {
				queryToBeQuery(isNewFrameWork);
			} catch (MException e) {
				logger.error("query spec fund account failed",e);
			}
		});
	}

	/**
	 * Takes a snapshot and clears the set under the lock, then queries outside it, so pushes that
	 * arrive during the network calls are queued for the next run. The flag applies to the whole
	 * batch, including accounts queued by the other path.
	 */
	private void queryToBeQuery(boolean isNewFrameWork) throws MException {
		lockToBeQuery.lock();
		List<FundAccount> listAcc = new LinkedList<>();
		try {
			listAcc.addAll(setAccToBeQuery);
			setAccToBeQuery.clear();
		} finally {
			lockToBeQuery.unlock();
		}
		if(isNewFrameWork){//新框架
			for (FundAccount acc : listAcc) {
				updateFundAccountNew(acc);
			}
		}else {//原框架
			for (FundAccount acc : listAcc) {
				updateFundAcc(acc);
			}
		}

	}

	/**
	 * 新框架更新可用余额
	 */
	private void updateFundAccountNew(FundAccount acc){
		if ("99999-02-01".equals(acc.getCounterId()) || "99999-02-02".equals(acc.getCounterId())||"99999-02-03".equals(acc.getCounterId())){//融资融券账号
			Sofp sofp = balanceApi.GetBalanceSheetReq(acc.getNewCashAccntId(), "CCS");
			if (sofp != null) {
				acc.update(sofp);
			}
			try {
				XtGetBalanceReq req = new XtGetBalanceReq();
				Page httpDefPage = baseApi.getHttpDefPage();
				req.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT.getValue());
				req.setCashAccntId(Arrays.asList(new String[]{acc.getNewCashAccntId()}));
				req.setPageSize(httpDefPage.getPageSize());
				req.setPageNum(1);
				XtGetBalanceResp resp = rateApi.getBalanceSheetReq(req);
				if (!resp.getSofps().isEmpty()) {
					acc.update(resp.getSofps().get(0));
				}
			} catch (Exception | MException e) {
				logger.error("查询迅投账号资金失败",e);
			}
		}else if (acc.isNeeqEnable()) {
			//查询cash持仓数据
			try {
				List<Position> extAccntCash = positionServiceApi.getExtAccntCash(acc.getExtAccntId());
				if (!extAccntCash.isEmpty()) {
					acc.update(extAccntCash.get(0));
				}
			} catch (Exception | MException e) {
				logger.error(e,e);
			}
		}
		changed();
	}

	/**
	 * Snapshots the asset and P&L values, the account name, the flags and the new cash id. It then
	 * updates the account from the freshly queried record and writes the snapshot back, so values
	 * that come from asset pushes and from fullQuery survive the update.
	 */
	private void updateFundAcc(FundAccount fundAcc) throws MException {
		double assetAmt = fundAcc.getAssetAmt();
		String accName = fundAcc.getAccountName();
		double capitalization = fundAcc.getCapitalization();
		double buyCostAmt = fundAcc.getBuyCostAmt();
		double realPl = fundAcc.getRealPl();
		double floatPl = fundAcc.getFloatPl();
		boolean extAsset = fundAcc.isExternalAsset();
		double totalPl = fundAcc.getTotalPl();
		boolean neeqEnable = fundAcc.isNeeqEnable();
		boolean otcEnable = fundAcc.isOtcEnable();
		boolean fileOrderManualConfirm = fundAcc.isFileOrderManualConfirm();
		String newCashAccntId = fundAcc.getNewCashAccntId();
		fundAcc.update(queryFundAccount(fundAcc));
		fundAcc.setAssetAmt(assetAmt);
		fundAcc.setAccountName(accName);
		fundAcc.setExternalAsset(extAsset);
		fundAcc.setCapitalization(capitalization);
		fundAcc.setBuyCostAmt(buyCostAmt);
		fundAcc.setRealPl(realPl);
		fundAcc.setFloatPl(floatPl);
		fundAcc.setTotalPl(totalPl);
		fundAcc.setNeeqEnable(neeqEnable);
		fundAcc.setFileOrderManualConfirm(fileOrderManualConfirm);
		fundAcc.setOtcEnable(otcEnable);
		fundAcc.setNewCashAccntId(newCashAccntId);
		changed();
	}

	/**
	 * new BigDecimal(double) keeps the exact binary value before rounding half-up, so 1.005,
	 * stored as 1.00499..., rounds to 1.0 at scale 2.
	 */
	private double formatScale(double d,int scale) {
		return new BigDecimal(d).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	/**
	 * Only active accounts found by external id and market group are updated. Float P&L is
	 * computed from the unrounded inputs: posiCapital 145 and buy cost 120 give 25, and with
	 * realized 10 the total is 35.
	 */
	private void udpateAsset(AssetReport report, double available, double posiCapital) {
		String id = report.getReport().getExtAccntId();
		String marketGrp = report.getReport().getMarketGrp();
		FundAccount acc = getFundAccount(id, marketGrp);
		if (acc == null) {
			return;
		}
		double assetAmt = report.getReport().getTotalAmount();
		double buyCostAmt = report.getReport().getBuyCostAmt();
		double realPl = report.getReport().getRealizedPl();
		acc.setAssetAmt(formatScale(assetAmt,2));
		acc.setAvailable(formatScale(available,2));
		acc.setCapitalization(formatScale(posiCapital,2));
		acc.setBuyCostAmt(formatScale(buyCostAmt,2));
		acc.setRealPl(formatScale(realPl,2));
		acc.setFloatPl(posiCapital - buyCostAmt);
		acc.setTotalPl(acc.getFloatPl()+realPl);
		changed();
	}

	/**
	 * FUTURES pushes are copied into the cached CtpFundAccount. CCS pushes set available, HK
	 * available and withdraw quota on the JavaFX thread and announce the change from there, then
	 * return so changed() is not called twice. Pushes for an account that is not cached are
	 * dropped.
	 */
	private void udpateCash(FundAccount fundAcc) {
		if ("FUTURES".equals(fundAcc.getMarketGrp())) {
			CtpFundAccount acc = (CtpFundAccount) getFundAccount(fundAcc.getExtAccntId(), fundAcc.getMarketGrp());
			if (acc == null) {
				return;
			}
			acc.update((CtpFundAccount) fundAcc);
		} else if("CCS".equals(fundAcc.getMarketGrp())) {
			CcsFundAccount acc = (CcsFundAccount) getFundAccount(fundAcc.getExtAccntId(), fundAcc.getMarketGrp());
			if (acc == null) {
				return;
			}
			Platform.runLater(() -> {
				acc.setAvailable(fundAcc.getAvailable());
				acc.setHkAvailable(fundAcc.getHkAvailable());
				acc.setWithdrawQuota(fundAcc.getWithdrawQuota());
				// told once the new amounts are set: the listeners (批量划转's rows) copy them
				changed();
			});
			return;
		}
		changed();
	}
	
	/**
	 * For each account it fills in the new cash id, applies the balance sheet, and then applies
	 * the rate service balance. These network calls run while lockList is held, so getFundAccount
	 * lookups wait until the list is replaced. Rate service errors are logged per account.
	 */
	private void updateNewList(ObservableList<FundAccount> listIsActive,List<FundAccount> list) {
		lockList.lock();
		try {
			list.forEach(item-> {
				replaceExtAccntId(item);
				Sofp sofp = balanceApi.GetBalanceSheetReq(item.getNewCashAccntId(), "CCS");
				if (sofp != null) {
					item.update(sofp);
				}
				try {
					XtGetBalanceReq req = new XtGetBalanceReq();
					Page httpDefPage = baseApi.getHttpDefPage();
					req.setAccntLevel(AccntLevel.ACCNT_LEVEL_EXT.getValue());
					req.setCashAccntId(Arrays.asList(new String[]{item.getNewCashAccntId()}));
					req.setPageSize(httpDefPage.getPageSize());
					req.setPageNum(1);
					XtGetBalanceResp resp = rateApi.getBalanceSheetReq(req);
					if (!resp.getSofps().isEmpty()) {
						item.update(resp.getSofps().get(0));
					}
				} catch (Exception | MException e) {
					logger.error("查询迅投账号资金失败", e);
				}
			});
			listIsActive.setAll(list);
		} finally {
			lockList.unlock();
		}
		changed();
	}
	/**
	 * Carries the asset and P&L values from the previous entries with the same investor id onto
	 * the reloaded entries, since the fund account records from a reload do not include them. For
	 * example, an account that had asset 500 keeps 500 until the next asset push.
	 */
	private void updateList(ObservableList<FundAccount> listIsActive,List<FundAccount> list) {
		lockList.lock();
		try {
			list.forEach(item-> replaceExtAccntId(item));
			Map<String, FundAccount> assetMap = new HashMap<String, FundAccount>();
			listIsActive.stream().forEach(each -> assetMap.put(each.getInvestId(), each));
			listIsActive.setAll(list);
			listIsActive.stream().forEach(each -> {
				if (assetMap.get(each.getInvestId())!=null) {
					FundAccount old = assetMap.get(each.getInvestId());
					if (old!=null) {
						each.setAssetAmt(old.getAssetAmt());
						each.setCapitalization(old.getCapitalization());
						each.setBuyCostAmt(old.getBuyCostAmt());
						each.setRealPl(old.getRealPl());
						each.setFloatPl(old.getFloatPl());
						each.setTotalPl(old.getTotalPl());
					}
				}
			});
		} finally {
			lockList.unlock();
		}
		changed();
	}

	/**
	 * Fills in a new-framework cash account id only when none is set and the group is not FUTURES.
	 * It uses the first external cash account under the parent id. If the lookup fails or finds
	 * nothing, the account is left unchanged.
	 */
	private void replaceExtAccntId(FundAccount item) {
		if(!StringUtils.isEmpty(item.getNewCashAccntId())) return;
		if("FUTURES".equals(item.getMarketGrp())) return;
		GetExtCashAccntsReq getCashAccReq = new GetExtCashAccntsReq();
		getCashAccReq.setAccntId(item.getParentId());
		getCashAccReq.setMarketGroup(item.getMarketGrp());
		List<CashAccnt> extCashAccnts = null;
		try {
			extCashAccnts = newAccntApi.getExtCashAccnts(getCashAccReq);
		} catch (MException e) {
			logger.error("查询新框架资金账号失败",e);
		}
		if(extCashAccnts==null || extCashAccnts.isEmpty()) return;
		item.update(extCashAccnts.get(0));//更新资金账号
	}

	/**
	 * Returns the first new-framework cash account id under the parent and market group, or ""
	 * when none is found or the lookup fails.
	 */
	public String getNewFrameExtAccntId(String parentId,String marketGrp){
		GetExtCashAccntsReq getCashAccReq = new GetExtCashAccntsReq();
		getCashAccReq.setAccntId(parentId);
		getCashAccReq.setMarketGroup(marketGrp);
		List<CashAccnt> extCashAccnts = null;
		try {
			extCashAccnts = newAccntApi.getExtCashAccnts(getCashAccReq);
		} catch (MException e) {
			logger.error("查询新框架资金账号失败",e);
		}
		if(extCashAccnts==null || extCashAccnts.isEmpty()) return "";
		return extCashAccnts.get(0).getCashAccntId(); //返回新框架资金账号
	}
	/**
	 * 所有账户
	 */
	private ObservableList<Account> getAllAccountList() throws MException {
		return accService.getAccountListByPost(baseApi.getBaseApi().getPostId());
	}

	/**
	 * Looks up the back-end record by external account id and market group; returns null when the
	 * back end returns none or the factory has no type for the group.
	 */
	private FundAccount queryFundAccount(FundAccount fundAcc) throws MException {
		PAccount.ExtFundAccnt.Builder builderFundAcc = PAccount.ExtFundAccnt.newBuilder();
		builderFundAcc.setExtAccntId(fundAcc.getExtAccntId());
		builderFundAcc.setMarketGrp(fundAcc.getMarketGrp());
		PAccount.ExtFundAccnt fund = fundApi.getFundAccount(builderFundAcc.build());
		if (fund != null) {
			return createFundAccount(fundAcc.getMarketGrp(), fund);
		}
		return null;
	}

	/**
	 * The factory can return null for a market group it does not support; callers skip null
	 * results.
	 */
	private FundAccount createFundAccount(String marketGroup, PAccount.ExtFundAccnt extFundAcc) {
		FundAccount fundAcc = fAcc.createFundAccount(marketGroup);
		if (fundAcc != null) {
			fundAcc.update(extFundAcc);
		}
		return fundAcc;
	}

	/**
	 * The market group comes only from the first market in the list, so the list must be
	 * non-empty, and accounts that span several groups are queried under the first one only.
	 */
	public List<FundAccount> queryFundAccountList(String id, List<String> markets) throws MException {
			String marketGroup = MarketUtils.getMarketGroup(markets.get(0));

			List<PAccount.ExtFundAccnt> fundList = new ArrayList<PAccount.ExtFundAccnt>();
			fundList = fundApi.getFundAccountList(id, marketGroup);
			List<FundAccount> list = new LinkedList<>();
			fundList.forEach(item -> {
				FundAccount fundAcc = createFundAccount(marketGroup, item);
				if (fundAcc != null) {
					list.add(fundAcc);
				}
			});
		return list;
	}

	/**
	 * For example, investor "123" with currency "CNY" gives "123_CNY" for OTC, CCS and IB. FUTURES
	 * inserts the broker id, giving "123_9_CNY" for broker "9". GOLD and unlisted groups give "".
	 */
	private String genExtAccntId(String marketGroup, Account account) {
		String extId = "";
		switch (marketGroup) {
		case "OTC":
			extId = account.getInvestorId() + "_" + account.getCurCode();
			break;
		case "CCS":
			extId = account.getInvestorId() + "_" + account.getCurCode();
			break;
		case "IB":
			extId = account.getInvestorId() + "_" + account.getCurCode();
			break;
		case "FUTURES":
			extId = account.getInvestorId() + "_" + account.getBrokerId() + "_" + account.getCurCode();
			break;
		case "GOLD":
			extId = "";
			break;
		}
		return extId;
	}

	@Override
	public void addFundAccount(Account account) throws MException {
		PAccount.ExtFundAccnt.Builder builderFundAcc = PAccount.ExtFundAccnt.newBuilder();
		builderFundAcc.setParentAccntId(account.getId());
		String type = MarketUtils.getMarketGroup(account.getSecExc().get(0));
		builderFundAcc.setExtAccntId(genExtAccntId(type, account));
		builderFundAcc.setBrokerId(account.getBrokerId());
		builderFundAcc.setInvestorId(account.getInvestorId());
		
		String excStr = account.getSecExc().toString();
		// 去掉首尾[]
		excStr = excStr.substring(1, excStr.length() - 1);
		builderFundAcc.setInvestableMarkets(excStr);
		builderFundAcc.setCurrencyId(account.getCurCode());
		String decrypt = "";
		try {
			decrypt = DesEncrypt.encrypt(account.getPwd(), "CHANGEME");
		} catch (Exception e) {
			logger.error("密码加密失败", e);
			throw new MException(-1, "密码加密失败");
		}
		builderFundAcc.setPassword(decrypt);

		PAccount.ExtFundAccnt fundAcc = builderFundAcc.build();
		fundApi.addFundAccount(fundAcc, type);
	}

	@Override
	public void updateFundAccount(Account account) throws MException {
		PAccount.ExtFundAccnt.Builder builderFundAcc = PAccount.ExtFundAccnt.newBuilder();
		builderFundAcc.setParentAccntId(account.getId());
		String type = MarketUtils.getMarketGroup(account.getSecExc().get(0));
		builderFundAcc.setExtAccntId(genExtAccntId(type, account));
		builderFundAcc.setBrokerId(account.getBrokerId());
		builderFundAcc.setInvestorId(account.getInvestorId());
		String excStr = account.getSecExc().toString();
		// 去掉首尾[]
		excStr = excStr.substring(1, excStr.length() - 1);
		builderFundAcc.setInvestableMarkets(excStr);
		builderFundAcc.setCurrencyId(account.getCurCode());
		if (!StringUtils.isEmpty(account.getPwd())) {
			String decrypt = "";
			try {
				decrypt = DesEncrypt.encrypt(account.getPwd(), "CHANGEME");
			} catch (Exception e) {
				logger.error("密码加密失败", e);
				throw new MException(-1, "密码加密失败");
			}
			builderFundAcc.setPassword(decrypt);
		}
		builderFundAcc.setStatus(Integer.parseInt(account.getStatus().getRaw()));

		PAccount.ExtFundAccnt fundAcc = builderFundAcc.build();
		fundApi.updateFundAccount(fundAcc, type);
	}
	
	@Override
	public void updateFundAccountProduct(List<Account> accountList) {
		if(accountList.isEmpty()) return;
		ArrayList<PFundAccntService.AccntToProduct> accToPros = new ArrayList<>(16);
		for (Account accnt : accountList) {
			PFundAccntService.AccntToProduct.Builder accBuilder = PFundAccntService.AccntToProduct.newBuilder();
			accBuilder.setExtAccntId(accnt.getId());
			accBuilder.setProductId(accnt.getProductId());
			accBuilder.setProductName(accnt.getProductName());
			accToPros.add(accBuilder.build());
		}
		String type = MarketUtils.getMarketGroup(accountList.get(0).getSecExc().get(0));
		try {
			fundApi.updateFundAccount(accToPros, type);
		} catch (MException e) {
			logger.error("资金账号产品关联关系改变时，触发后台刷新失败", e);
		}
	}
	/**
	 * A cached hit is returned whatever marketGrp is passed, because the cache is keyed by cash id
	 * alone. A miss scans the all list for the given group and caches the first match.
	 */
	public FundAccount getFundAccountByCashAccntId(String cashAccId, String marketGrp){
		if(StringUtils.isEmpty(cashAccId)) return null;
		if(allCashAccntIdMap.get(cashAccId)!=null) {
			return allCashAccntIdMap.get(cashAccId);
		}
		for (FundAccount acc : listAllDetail) {
			if(acc.getMarketGrp().equals(marketGrp)) {
				if(cashAccId.equals(acc.getNewCashAccntId())) {
					allCashAccntIdMap.put(cashAccId, acc);
					return acc;
				}
			}
		}
		return null;
	}

	@Override
	public FundAccount getFundAccount(String id, String mktGrp) {
		FundAccount acc = null;
		lockList.lock();
		try {
			for (FundAccount f : listActiveDetail) {
				if(mktGrp.equals(f.getMarketGrp())) {
					if(id.equals(f.getExtAccntId())) {
						acc = f;
						break;
					}
				}
			}
		} finally {
			lockList.unlock();
		}
		return acc;
	}
	/**
	 * The same scan as getFundAccount, but by new-framework cash id; each cached account's id is
	 * the receiver of equals, so a null id passed in simply finds nothing.
	 */
	public FundAccount getFundAccountByNewCashAccntId(String id, String mktGrp) {
		FundAccount acc = null;
		lockList.lock();
		try {
			for (FundAccount f : listActiveDetail) {
				if(f.getMarketGrp().equals(mktGrp)) {
					if(f.getNewCashAccntId().equals(id)) {
						acc = f;
						break;
					}
				}
			}
		} finally {
			lockList.unlock();
		}
		return acc;
	}
	@Override
	public FundAccount getFundAccountNew(String id, String mktGrp) {
		if(StringUtils.isEmpty(id)){return null;}
		FundAccount acc = null;
		lockList.lock();
		try {
			for (FundAccount f : listContainsExtAsset) {
				if(f.getMarketGrp().equals(mktGrp)) {
					if(f.getNewCashAccntId().equals(id)) {
						acc = f;
						break;
					}
				}
			}
		} finally {
			lockList.unlock();
		}
		return acc;
	}
	/**
	 * Its value means nothing by itself; it is toggled on every change so that listeners fire.
	 */
	private BooleanProperty changed = new SimpleBooleanProperty(false);

	/**
	 * Scheduled on sdChange instead of being set directly, so the toggle runs on the scheduler and
	 * not on the caller's thread.
	 */
	private void changed() {
		sdChange.schedule(event -> changed.set(!changed.get()));
	}

	@Override
	public BooleanProperty changedProperty() {
		return changed;
	}

	@Override
	public boolean isFundAccountLogin(String id, String mktGrp) {
		FundAccount fundAccount = null;
		try {
			fundAccount = getFundAccount(id, mktGrp);
			if (fundAccount == null) {
				PAccount.ExtFundAccnt extfund = getExtFundAccnt(id, mktGrp);
				fundAccount = fAcc.createFundAccount(mktGrp);
				if (fundAccount != null) {
					fundAccount.update(extfund);
				}
			}
			logger.info(new StringBuilder("账户id：").append(fundAccount.getInvestId()).append("========账户状态").append(fundAccount.getFlags()).toString());
			if (!"1".equals(Integer.toString(fundAccount.getFlags()))) {
				return false;
			}
			return true;
		} catch (MException e) {
			logger.error("get account login status failed",e);
			return false;
		}
	}

	private PAccount.ExtFundAccnt getExtFundAccnt(String id, String mktGrp) throws MException {
		PAccount.ExtFundAccnt.Builder builder = PAccount.ExtFundAccnt.newBuilder();
		builder.setMarketGrp(mktGrp);
		builder.setExtAccntId(id);
		PAccount.ExtFundAccnt extfund = fundApi.getFundAccount(builder.build());
		return extfund;
	}

	@Override
	public void addFundAccount(PersonalAccount white) throws MException {
		for (String curr : white.getCurrency()) {
			PAccount.ExtFundAccnt.Builder builderFundAcc = PAccount.ExtFundAccnt.newBuilder();
			builderFundAcc.setParentAccntId(white.getId());
			builderFundAcc.setAccountType(1);
			String type = MarketUtils.getMarketGroup(white.getSecExc().get(0));
			builderFundAcc.setExtAccntId(genExtAccntId(type, white, curr));
			builderFundAcc.setBrokerId(white.getBrokerId());
			builderFundAcc.setInvestorId(white.getInvestorId());
			String excStr = white.getSecExc().toString();
			// 去掉首尾[]
			excStr = excStr.substring(1, excStr.length() - 1);
			builderFundAcc.setInvestableMarkets(excStr);
			builderFundAcc.setCurrencyId(curr);
			builderFundAcc.setStatus(Integer.parseInt(white.getStatus().getRaw()));
			
			PAccount.ExtFundAccnt fundAcc = builderFundAcc.build();
			fundApi.addFundAccount(fundAcc, type);
		}
	}
	/**
	 * Unlike the Account overload, there is no OTC case here, so OTC personal accounts get an
	 * empty external id.
	 */
	private String genExtAccntId(String marketGroup, PersonalAccount white,String curr) {
		String extId = "";
		switch (marketGroup) {
		case "CCS":
			extId = white.getInvestorId() + "_" + curr;
			break;
		case "IB":
			extId = white.getInvestorId() + "_" + curr;
			break;
		case "FUTURES":
			extId = white.getInvestorId() + "_" + white.getBrokerId() + "_" + curr;
			break;
		case "GOLD":
			extId = "";
			break;
		}
		return extId;
	}

	private HashMap<String, DeepSuperviseInfo> deepSuperviseMap = new HashMap<>();
	
	/**
	 * Shared parser for all JSON pushes.
	 */
	private Gson gson = new Gson();
	/**
	 * Uses a filtered view of the all list restricted to FUTURES accounts; the non-femas brokers
	 * are submitted first, then the femas brokers are registered one by one.
	 */
	private void deepSupervise() {
		FilteredList<FundAccount> ctpAccounts = listAllDetail.filtered(each -> each.getMarketGrp().equals("FUTURES"));
		ctpDeepSupervise(ctpAccounts);
		femaDeepSupervise(ctpAccounts);
	}
	
	/**
	 * For auth type 1, it unpacks the certification and acts only if it matches the account now
	 * registering. It registers the certificate and reads local machine information, allowing five
	 * seconds, then wakes the waiting registration loop whatever the result. On success it submits
	 * the machine information with auth type 2. Auth type 2 pushes are only logged.
	 */
	private void femaPushHandle(MEvent event) {
		UserAuthenticateReport report =  UserAuthenticateReport.class.cast(event.getObj());
		PMainTenance.UserAuthenticateReport uReport = report.getReport();
		if(uReport.getAuthTypeValue() == 1) {//如果是适配认证信息请求
			if(!uReport.getObject().is(PMainTenance.UserCertification.class)) return;
			lockDeepSupervise.lock();
			try {
				PMainTenance.UserCertification certification = uReport.getObject().unpack(PMainTenance.UserCertification.class);
				logger.info(uReport.getExtAccntId() + " " + uReport.getAuthType() + " regist");
				if(!uReport.getExtAccntId().equals(registingAccount))return;
				String certOutInformation = certification.getCertOutInformation();
				DeepSuperviseResp resp = new DeepSuperviseResp();
				Integer getSysInfoRes = 0;
				FutureTask<Integer> getSysInfo = new FutureTask<>(() -> {
					int result = DeepSuperviseUserApi.registerRspUserCertificate(certOutInformation.toCharArray());
					if(result!=0) {
						logger.error(uReport.getExtAccntId()+"穿透式监管注册信息失败"+result);
						return result;
					}
					logger.error(uReport.getExtAccntId()+"穿透式监管注册信息成功"+result);
					int getInfoRes = DeepSuperviseUserApi.getUserLocalSystemInfo(resp);
					if(getInfoRes!=0) {
						logger.error(uReport.getExtAccntId()+"穿透式监管获取机器信息失败"+result);
						return getInfoRes;
					}
					return 0;
				});
				exe.execute(getSysInfo);
				try {
					getSysInfoRes = getSysInfo.get(5,TimeUnit.SECONDS);
				} catch(Exception e) {
					logger.error("穿透式监管获取机器信息超时：",e);
				}
				// signalAll needs lockDeepSupervise to be held, which it is here; it lets
				// femaDeepSupervise move on before its eight-second wait runs out.
				condition.signalAll();
				String cert = new String(resp.getChars(),0,resp.getUsedLength());
				if(StringUtils.isEmpty(cert) || getSysInfoRes != 0) {
					logger.error("穿透式监管未获取到机器信息,resultCode="+getSysInfoRes);
					return;
				}
				logger.info(uReport.getExtAccntId()+"femas获取机器信息成功");
				DeepSuperviseInfo deepSuperviseInfo = deepSuperviseMap.get(uReport.getBrokerId());
				if(deepSuperviseInfo == null) {
					logger.error(uReport.getBrokerId()+" 没有配置认证信息");
					return;
				}
				deepApi.userAuthenticateRequest(uReport.getBrokerId(), uReport.getExtAccntId(), uReport.getInvestorId(), 2,
						cert.getBytes(), deepSuperviseInfo.getAppId(), deepSuperviseInfo.getToken());
			} catch (InvalidProtocolBufferException e) {
				logger.error(uReport.getExtAccntId()+"穿透式监管认证推送解包失败",e);
				return;
			} catch (MException e) {
				logger.error(uReport.getExtAccntId()+"穿透式监管提交信息到后台失败",e);
				return;
			} finally {
				lockDeepSupervise.unlock();
			}
		}else if(uReport.getAuthTypeValue() == 2) {
			logger.info(uReport.getExtAccntId()+" "+uReport.getAuthType()+" submit,status:"+uReport.getStatus());
		}
	}

	/**
	 * For each femas-configured CtpFundAccount, it prepares a certificate within five seconds and
	 * submits it with auth type 1, then waits up to eight seconds for femaPushHandle. await
	 * releases lockDeepSupervise, which lets the push handler take it. A continue inside the try
	 * still runs the finally, which clears registingAccount and unlocks.
	 */
	private void femaDeepSupervise(FilteredList<FundAccount> ctpAccounts){
		for (FundAccount fundAccount : ctpAccounts) {
			if(fundAccount instanceof CtpFundAccount) {
				try {
					CtpFundAccount ctpAccnt = CtpFundAccount.class.cast(fundAccount);
					DeepSuperviseInfo deepSuperviseInfo = deepSuperviseMap.get(ctpAccnt.getBrokerId());
					if(deepSuperviseInfo == null)continue;
					if(!"femas".equals(deepSuperviseInfo.getType()))continue;
					DeepSuperviseResp resp = new DeepSuperviseResp();
					String appid = deepSuperviseInfo.getAppId();
					String pwd = deepSuperviseInfo.getToken();
					lockDeepSupervise.lock();
					logger.info(ctpAccnt.getExtAccntId() + "注册开始");
					registingAccount = ctpAccnt.getExtAccntId();
					try {
						FutureTask<Integer> getSysInfo = new FutureTask<>(() -> {
							int result = DeepSuperviseUserApi.prepareUserCertificate(appid, pwd, resp);
							return result;
						});
						exe.execute(getSysInfo);
						try {
							int getSysInfoRes = getSysInfo.get(5,TimeUnit.SECONDS);
							if(getSysInfoRes != 0) {
								logger.error(ctpAccnt.getExtAccntId()+"本地获取穿透式监管获取证书"+getSysInfoRes);
								continue;
							}
						} catch(Exception e) {
							logger.error("穿透式监管获取机器信息超时：",e);
							continue;
						}
						String cert = new String(resp.getChars(),0,resp.getUsedLength());
						deepApi.userAuthenticateRequest(ctpAccnt.getBrokerId(), ctpAccnt.getExtAccntId(), ctpAccnt.getInvestId(), 1,
								cert.getBytes(), deepSuperviseInfo.getAppId(), deepSuperviseInfo.getToken());
						//最多等待8秒再提交下一条
						condition.await(8000, TimeUnit.MILLISECONDS);
					} finally {
						registingAccount = "";
						lockDeepSupervise.unlock();
					}
					logger.info(ctpAccnt.getExtAccntId() + "注册结束");
				} catch(MException | Exception e) {
					logger.error(fundAccount.getExtAccntId()+"穿透式监管获取证书失败",e);
				}
			}
		}

	}

	/**
	 * Handles every configured broker that is not femas. It reads machine information natively and
	 * submits it with auth type 2. A non-zero native result is logged, but the copied bytes are
	 * still submitted.
	 */
	private void ctpDeepSupervise(FilteredList<FundAccount> ctpAccounts){
		for (FundAccount fundAccount : ctpAccounts) {
			if(fundAccount instanceof CtpFundAccount) {
				try {
					CtpFundAccount ctpAccnt = CtpFundAccount.class.cast(fundAccount);
					DeepSuperviseInfo deepSuperviseInfo = deepSuperviseMap.get(ctpAccnt.getBrokerId());
					if(deepSuperviseInfo == null)continue;
					if("femas".equals(deepSuperviseInfo.getType()))continue;
					DeepSuperviseResp resp = new DeepSuperviseResp();
					int result = DeepSuperviseUserApi.ctpGetSystemInfo(resp);
					if(result != 0) {
						logger.error("ctp获取用户信息失败，result:"+result);
					}
					byte[] res = Arrays.copyOf(resp.getBytes(), resp.getUsedLength());
					logger.info(ctpAccnt.getExtAccntId()+"ctp获取机器信息成功");
					try {
						deepApi.userAuthenticateRequest(ctpAccnt.getBrokerId(), ctpAccnt.getExtAccntId(), ctpAccnt.getInvestId(),
								2, res, deepSuperviseInfo.getAppId(), deepSuperviseInfo.getToken());
					} catch (MException e) {
						logger.error("ctp提交用户信息失败");
					}
				} catch(Exception e) {
					logger.error(fundAccount.getExtAccntId()+"穿透式监管获取证书失败",e);
				}
			}
		}
	}
	@Override
	public ObservableList<FundAccount> getListNewAccnt() {
		return listNewAccnt;
	}

	/**
	 * Replaces the list reference; listeners attached to the previous list are not moved over.
	 */
	public void setListNewAccnt(ObservableList<FundAccount> listNewAccnt) {
		this.listNewAccnt = listNewAccnt;
	}
	/**
	 * 添加融资融券账号集合
	 */
	public Map<String,CcsFundAccount> getMarginInvestorMap() {
		if (investorMap.isEmpty()){
			for (FundAccount fund:listNewAccnt) {
				if (fund instanceof CcsFundAccount) {
					CcsFundAccount marginFund = CcsFundAccount.class.cast(fund);
					investorMap.put(marginFund.getInvestId(),marginFund);
				}
			}
		}
		return investorMap;
	}

	/**
	 * 获取融资融券账号资金账号
	 */
	public String getNewCashAccntId(String InverstorId) {
		CcsFundAccount account = getMarginInvestorMap().get(InverstorId);
		if(account==null||account.getNewCashAccntId().isEmpty()){return "";}
		return account.getNewCashAccntId();
	}

	/**
	 * 获取融资融券ccs资金账号
	 */
	public String getCcsAccntId(String InverstorId) {
		CcsFundAccount account = getMarginInvestorMap().get(InverstorId);
		if(account==null||account.getParentId().isEmpty()){
			return "";
		}

		return account.getParentId();
	}


	/**
	 * 获取融资融券资金账号和实体
	 */
	public Map<String, CcsFundAccount> getMarginCashAccntIdMap() {
		if (cashAccntIdMap.isEmpty()){
			for (FundAccount fund:listNewAccnt) {
				if (fund instanceof CcsFundAccount) {
					CcsFundAccount marginFund = CcsFundAccount.class.cast(fund);
					cashAccntIdMap.put(marginFund.getNewCashAccntId(),marginFund);
				}
			}
		}
		return cashAccntIdMap;
	}
	/**
	 * 获取融资融券账号和实体
	 */
	public Map<String, CcsFundAccount> getMarginAccntIdMap() {
		if (accntIdMap.isEmpty()){
			for (FundAccount fund:listNewAccnt) {
				if (fund instanceof CcsFundAccount) {
					CcsFundAccount marginFund = CcsFundAccount.class.cast(fund);
					accntIdMap.put(marginFund.getParentId(),marginFund);
				}
			}
		}
		return accntIdMap;
	}
	/**
	 * 新框架资金账号转换成投资者账号
	 */
	public String getCcsInvestorId(String extAccntId) {
		CcsFundAccount account = getMarginCashAccntIdMap().get(extAccntId);
		if(account==null||account.getInvestId().isEmpty()){
			logger.error(extAccntId+"融资融券资金账号转换失败,"+listNewAccnt.toString());
			return extAccntId;
		}
		return account.getInvestId();
	}
	/**
	 * Both branches return the map value, so the result is null when the id is unknown.
	 */
	public CcsFundAccount getCcsFundAccount(String extAccntId) {
		CcsFundAccount account = getMarginCashAccntIdMap().get(extAccntId);
		if(account==null||account.getInvestId().isEmpty()){
			return account;
		}
		return account;
	}
	/**
	 * 根据ccs账号找到投资者账号
	 */
	public String getCcsAccntIdToInvestorId(String accntId){
		CcsFundAccount account = getMarginAccntIdMap().get(accntId);
		if(account==null||account.getInvestId().isEmpty()){
			return  accntId;
		}
		return account.getInvestId();
	}

	@Override
	public synchronized String getCcsInvesId(String acctId){
		getFundAccountList();
		String investId = "";
		for(FundAccount f :listContainsExtAsset){
			if(acctId.equals(f.getParentId())){
				investId = f.getInvestId();
				return investId;
			}
		}
		return  acctId;
	}

	public static void main(String[] args){
	}

	/**
	 * Parent ids and accounts of the NEEQ-enabled active accounts, built by queryAccntAsset on
	 * first use and cleared by fullQuery.
	 */
	private List<String> accntIds = new ArrayList<>();
	private Map<String, FundAccount> neeqAccntsMap = new HashMap<>();

	/**
	 * Sends one CCS asset request for every NEEQ parent id and sets each returned total asset on
	 * the account with the same parent id. A failed call, a null response or null assets returns
	 * without announcing a change.
	 */
	public synchronized void queryAccntAsset() {
		if (accntIds.isEmpty()) {
			ObservableList<FundAccount> fundAccounts = getFundAccountList();
			for (FundAccount fundAccount : fundAccounts) {
				if (fundAccount.isNeeqEnable()) {
					accntIds.add(fundAccount.getParentId());
					neeqAccntsMap.put(fundAccount.getParentId(), fundAccount);
				}
			}
			if (accntIds.isEmpty()) return;
		}
		logger.info(new StringBuilder("new frame assets query").append(accntIds.size()).toString());
		GetAccntAssetReq req = new GetAccntAssetReq();
		GetAccntAssetResp resp = null;
		req.setAccntIds(accntIds);
		req.setMarketGroup("CCS");
		try {
			resp = dataHubPositionService.getAccntAsset(req);
		} catch (Exception | MException e) {
			logger.error("新框架查询总资产报错", e);
		}

		if (resp == null) return;
		List<Assets> assets = resp.getAssets();
		if (assets == null) {
			logger.error("新框架查询总资产数据为空");
			return;
		}
		for (Assets asset : assets) {
			FundAccount accnt = neeqAccntsMap.get(asset.getAccntId());
			if (accnt != null) {
				accnt.setNewAssetAmt(asset.getTotalAsset());
			}
		}
		changed();
	}

	/**
	 * Returns the live list that fullQuery appends to.
	 */
	public List<String> getProductIds() {
		return productIds;
	}

	public void setProductIds(List<String> productIds) {
		this.productIds = productIds;
	}
}
