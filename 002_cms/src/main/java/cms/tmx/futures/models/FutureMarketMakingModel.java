/*
 * Keeps three observable lists of futures market-making strategies (execution panel, strategy
 * library and sub-strategies) in step with the server, through an initial query, a 120-second
 * periodic refresh and pushed strategy reports. Each execution-panel strategy gets a base price
 * from its reference-price formula, with LFP expanded to the security's last fill price. The
 * strategySecurities and securityStrategies maps index formulas by contract code, so market-data
 * listeners recompute only the affected strategies. Strategies are also turned into protobuf
 * ContextSettings for add and update requests, and delete, start and stop requests are sent
 * through the same API. Views are notified by toggling boolean properties; init must run first to
 * subscribe, build the index and schedule the refresh, and close cancels the refresh.
 */
package cms.tmx.futures.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IFutureMarketMakingApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.datatype.message.PComponent.Instrument;
import cms.tmx.datatype.message.PField.ExecModeType;
import cms.tmx.datatype.message.PField.PositionEffect;
import cms.tmx.datatype.message.PField.SHFlag;
import cms.tmx.datatype.proto.strategy.PMarketMaking.AccountSettings;
import cms.tmx.datatype.proto.strategy.PMarketMaking.MarketMakingContextSettings;
import cms.tmx.datatype.proto.strategy.PMarketMaking.SecuritySettings;
import cms.tmx.datatype.proto.strategy.PStrategy.ContextSettings;
import cms.tmx.datatype.proto.strategy.PStrategy.CtxSettingStatus;
import cms.tmx.datatype.proto.strategy.PStrategy.CtxState;
import cms.tmx.datatype.proto.strategy.PStrategy.DeleteCtxSettingsReq;
import cms.tmx.datatype.proto.strategy.PStrategy.GetCtxSettingsReq;
import cms.tmx.datatype.proto.strategy.PStrategy.NewCtxSettingsReq;
import cms.tmx.datatype.proto.strategy.PStrategy.StartContextReq;
import cms.tmx.datatype.proto.strategy.PStrategy.StopContextReq;
import cms.tmx.datatype.proto.strategy.PStrategy.UpdateCtxSettingsReq;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.CtpSecAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.notice.FutureStrategyReport;
import cms.tmx.entity.trade.FutureMarket;
import cms.tmx.entity.trade.FutureStrategy;
import cms.tmx.entity.trade.FutureStrategySerialize;
import cms.tmx.futures.views.FormulaUtils;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.current.models.CtpAccountMap;
import cms.tmx.query.utils.QueryModel;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import com.elrotro.ficc.aggregation.ExpressionCalculator;
import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 期货自动做市
 */
@Singleton
@Creatable
public class FutureMarketMakingModel extends MxModel {

	private static final Logger logger = LogManager.getLogger(FutureMarketMakingModel.class);

	/**
	 * Pushes look up entries through getListMap by equality with a freshly built strategy, then
	 * update the found instance in place so bound views and the index maps keep pointing at the
	 * same object.
	 */
	private MxList<FutureStrategy> mlist = new MxList<>();// 策略执行面板列表
	private MxList<FutureStrategy> mlistStrategyLib = new MxList<>();// 策略库列表
	private MxList<FutureStrategy> mlistSubStrategy = new MxList<>();// 子策略列表

	/**
	 * These three keys are passed to query and updateData; they choose the CtxSettingStatus
	 * requested and which list gets replaced by the result.
	 */
	public static final String STRATEGY_LIB = "strategy.lib";
	public static final String STRATEGY_EXE = "strategy.exe";
	public static final String STRATEGY_SUB = "strategy.sub";

	/**
	 * Both properties are flipped, not set, on each notification, so listeners fire every time;
	 * the boolean value itself carries no meaning.
	 */
	public BooleanProperty statusChangedAndSelected = new SimpleBooleanProperty();
	public BooleanProperty statusChanged = new SimpleBooleanProperty();

	@Inject
	private IFutureMarketMakingApi api;
	@Inject
	private QueryModel queryModel;
	@Inject
	private ScheduledExecutorService ses;
	@Inject
	private ExecutorService exe;
	/**
	 * Handle of the periodic refresh started in init; close cancels it.
	 */
	private Future<?> future;

	@Inject
	protected IBaseApi iba;
	@Inject
	protected MObjFactory of;

	@Inject
	private MEventService es;

	// 正在编辑窗口时，定时刷新跳过
	public static BooleanProperty isEditting = new SimpleBooleanProperty(false);
	/** 刷新时间 */
	public static StringProperty refreshTime = new SimpleStringProperty("");

	@Inject
	private FormulaUtils formula;

	// 复制的策略
	private FutureStrategy copyStrategy;

	/**
	 * Maps each execution-panel strategy to the contract codes in its expanded reference formula;
	 * rebuilt from scratch by resetStrategySecurities.
	 */
	public Map<FutureStrategy, List<String>> strategySecurities = new HashMap<>();
	/**
	 * Inverse of strategySecurities: a contract code maps to every execution strategy whose
	 * formula uses it, and market listeners in init read this map.
	 */
	public Map<String, List<FutureStrategy>> securityStrategies = new HashMap<>();

	// 表格刷新通知调度
	@Inject
	private MScheduler scheduler;

	// 状态变更通知调度
	@Inject
	protected MScheduler schedulerStatus;
	/**
	 * Validates the expanded formulas and extracts the contract codes they reference.
	 */
	@Inject
	private ExpressionCalculator exp;

	/**
	 * The market items in this model get change listeners in init that drive base-price
	 * recomputation.
	 */
	@Inject
	private FutureMarketListModel marketListModel;
	
	/**
	 * Resolves fund account ids to their security accounts and parent account ids.
	 */
	@Inject
	public CtpAccountMap accMng;

	@SuppressWarnings("deprecation")
	private void onPushStrategyLib(FutureStrategy strategy) {
		// An unknown strategy is appended to the library, while a known one is merged into the
		// existing instance; either way the library table is told to refresh immediately.
		FutureStrategy old = mlistStrategyLib.getListMap().get(strategy);
		if (old == null) {
			mlistStrategyLib.add(strategy);
		} else {
			old.update(strategy);
		}
		changedLib();
	}

	/**
	 * 接收实时推送
	 * 
	 * @param event 实时推送消息
	 */
	@SuppressWarnings("deprecation")
	private void onPush(MEvent event) {
		// Only server pushes of this push type are handled; all others are ignored.
		if (!event.get(MxDict.PUSH_TYPE).equals("154")) {
			return;
		}
		if (event.getObj() instanceof FutureStrategyReport) {
			FutureStrategyReport strategyReport = (FutureStrategyReport) event.getObj();
			ExecModeType execModeType = strategyReport.getReport().getExecModeType();
			// 判断 策略是否是自动做市或套利类型
			if (!execModeType.equals(ExecModeType.EXEC_MODE_TYPE_MARKETMAKING)
					&& !execModeType.equals(ExecModeType.EXEC_MODE_TYPE_TBF_ARBITRAGE)) {
				return;
			}
			// The report is turned into a throwaway strategy that serves as the lookup key in
			// mlist and as the source of the merge.
			FutureStrategy strategy = new FutureStrategy();
			strategy.update(strategyReport.getReport());
			logger.info("策略推送(id:" + strategy.getContextId() + (strategy.isInExe() ? " 执行面板" : " 策略库") + " status:"
					+ strategy.getStatus().getValue() + " errorMsg:" + strategy.getErrorMsg());
			// Investor ids are filled from queryModel using the external fund and security account
			// ids.
			strategy.setInvestorId(queryModel.getCtpInvestId(strategy.getExtFundAccntId()));
			strategy.setInvestorSecId(queryModel.getCtpInverstorSecId(strategy.getExtSecAccntId()));
			FutureStrategy old = mlist.getListMap().get(strategy);
			// A report for a strategy that is not in the execution panel goes to the library, and
			// any copy still in the execution list is removed, so moving a strategy back to the
			// library takes it off the panel.
			if (!strategy.isInExe()) {
				onPushStrategyLib(strategy);
				if (old != null) {
					mlist.remove(old);
					changed();
				}
				return;
			}
			// 判断是否已经在列表里了
			boolean inExeChanged = false;
			if (old == null) {
				if (strategy.isInExe()) {// 放入执行列表
					// Example: security T2409 with formula LFP+0.01 is evaluated as
					// [T2409].LAST_FILL_PRICE+0.01.
					double price = formula.getPriceByFormula(strategy.getRefPriceCustom()
							.replaceAll("LFP", "[" + strategy.getSecurity() + "].LAST_FILL_PRICE"));
					strategy.setBasePrice(price);
				}
				mlist.add(strategy);
				// The index is rebuilt so later market data for this strategy's contracts updates
				// its base price.
				resetStrategySecurities();
				changed();
			} else {
				// The incoming strategy is in execution here, so this XOR is true exactly when the
				// existing entry was still marked as library.
				inExeChanged = old.isInExe() ^ strategy.isInExe();
				// Status changes are detected by comparing raw values, not display text.
				boolean statusChanged = !old.getStatus().getRaw().equals(strategy.getStatus().getRaw());
                // && binds tighter than ||, so the price is recomputed only for an execution
                // strategy whose formula text changed or which just moved from the library; the
                // index is rebuilt because the contracts may differ.
                if(strategy.isInExe() && !strategy.getRefPriceCustom().equals(old.getRefPriceCustom())
                		|| strategy.isInExe() && !old.isInExe()) {
                	//参考价格发生变化重新计算basePrice, 库到执行面板重新获取价格
                	double price = formula.getPriceByFormula(strategy.getRefPriceCustom().replaceAll("LFP",
                			"[" + strategy.getSecurity() + "].LAST_FILL_PRICE"));
                	strategy.setBasePrice(price);
                	inExeChanged = !old.isInExe();
                	old.update(strategy);
                    resetStrategySecurities();
                } else {
                	//参考价格未变化，保留原basePrice
                	double basePrice = old.getBasePrice();
                    old.update(strategy);
                    old.setBasePrice(basePrice);
                }
				
				// Only a move into the execution panel schedules a table refresh here; other field
				// changes reach views through the merged instance.
				if (inExeChanged) {
					changed();
				}
				if (statusChanged) {
					// Status toggles go through the status scheduler, so bursts of pushes raise
					// fewer notifications.
					schedulerStatus.schedule(e -> statusChanged());
					// When the displayed status becomes the stop label, STRATEGY_STOPPED_AUTO is
					// posted with no payload.
					if (strategy.getStatus().getValue().equals("停止")) {// 策略停止
						es.postEvent(MxTopic.STRATEGY_STOPPED_AUTO, null);
					}
				}
				// For the selected strategy the selection-specific flag is flipped at once,
				// bypassing the scheduler.
				if (statusChanged && old.isSelected()) {
					statusChangedAndSelected();
				}
			}
		}
	}

	/**
	 * 通知表格，经调度器合并后刷新
	 */
	public void changed() {
		// Each call only schedules super.changed on the table scheduler, whose interval init sets,
		// so many calls in quick succession lead to fewer table refreshes.
		scheduler.schedule(e -> super.changed());
	}

	/**
	 * Holds the model's lock and then the list's monitor while it clears and refills both maps.
	 * Library strategies and formulas that fail validation get no entry, so market data never
	 * refreshes their base price. If getContracts returns [A, B], the strategy maps to both codes
	 * and is appended to the lists for A and for B.
	 */
	public synchronized void resetStrategySecurities() {
		strategySecurities.clear();
		securityStrategies.clear();
		synchronized (mlist.getList()) {
			for (FutureStrategy strategy : mlist.getList()) {
				if (!strategy.isInExe()) {
					continue;
				}
				String formula = strategy.getRefPriceCustom().replaceAll("LFP",
						"[" + strategy.getSecurity() + "].LAST_FILL_PRICE");
				if (!this.exp.validateExpression(formula).getResult()) {
					continue;
				}
				List<String> codes = this.exp.getContracts(formula);
				strategySecurities.put(strategy, codes);
				for (String code : codes) {
					// A code that appears twice in one formula's contract list adds the strategy
					// twice to that code's list.
					if (securityStrategies.get(code) == null) {
						securityStrategies.put(code, new ArrayList<>());
					}
					securityStrategies.get(code).add(strategy);
				}
			}
			logger.debug("strategySecurities列表：" + strategySecurities);
			logger.debug("securityStrategies 列表" + securityStrategies);
		}
	}

	/**
	 * 初始化
	 */
	@PostConstruct
	public void init() {
		// Intervals for the table and status notification schedulers.
		scheduler.setInterval(800);
		schedulerStatus.setInterval(1000);
		// Pushes are subscribed before the first query, and any push that arrives meanwhile is
		// merged by onPush.
		es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> onPush(event));
		try {
			// 获取执行面板的列表
			query(STRATEGY_EXE);
		} catch (InvalidProtocolBufferException e) {
			// A failed initial load is only printed; init continues with an empty execution list.
			e.printStackTrace();
		} catch (MException e) {
			e.printStackTrace();
		}
		// The index is built after the initial load so the market listeners below have codes to
		// match.
		resetStrategySecurities();
		// Listeners are attached to the markets present in marketListModel at this moment.
		for (FutureMarket market : this.marketListModel.getList()) {
			market.getMarketItem().changedProperty().addListener((observable, oldValue, newValue) -> {
				// Formula evaluation is handed to the executor so the thread that fires the
				// property change is not held up.
				exe.execute(() -> {
				// Changes on a cleared market item are ignored.
				if (market.getMarketItem().isClear()) {
					return;
				}
				String code = market.getMarketItem().getRefItem().getCode();
				logger.debug(code + "行情变动");
				// Codes used by no execution strategy end here.
				if (securityStrategies.get(code) == null) {
					return;
				}
				logger.debug("行情变动 涉及策略：" + securityStrategies.get(code));
				for (FutureStrategy strategy : securityStrategies.get(code)) {
					double price = formula.getPriceByFormula(strategy.getRefPriceCustom().replaceAll("LFP",
							"[" + strategy.getSecurity() + "].LAST_FILL_PRICE"));
					logger.debug(strategy.getContextId() + "： 修改前：" + strategy.getBasePrice() + " ,修改后：" + price + "公式："
							+ strategy.getRefPriceCustom());
					// The strategy instance shared with mlist gets the new base price.
					strategy.setBasePrice(price);
				}
			});// executor的结束符
			});// method的结束符
		}
		
		// 定时刷新执行面板策略
		logger.debug("执行FutureMarketMakingModel的init");
		try {
			// Runs at once and then every 120 seconds, and skips the query while isEditting is
			// true so an open edit is not overwritten. All exceptions are caught inside the task
			// because a ScheduledExecutorService cancels later runs after a task throws.
			future = ses.scheduleAtFixedRate(() -> {
				logger.debug("准备刷新期货自动做市策略");
				long start = System.currentTimeMillis();
				if (!isEditting.get()) {
					try {
						query(STRATEGY_EXE, null);
						// refreshTime is changed on the JavaFX application thread, where UI-bound
						// properties must be updated.
						Platform.runLater(
								() -> refreshTime.set("刷新时间：" + new SimpleDateFormat("HH:mm:ss:SSS").format(new Date())));
					} catch (MException | Exception e1) {
						e1.printStackTrace();
						logger.error("FutureMarketMakingModel刷新失败：" + Thread.currentThread(), e1);
					}
				} else {
					logger.debug("正在编辑, 跳过刷新");
				}
				logger.debug("国债期货查询一次所用时间：" + (System.currentTimeMillis() - start) + "毫秒");
			}, 0, 120, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("FutureMarketMakingModel线程池异常：" + Thread.currentThread(), e);
		}
	}

	/**
	 * Appending at index 4 on a four-element list is allowed because the index equals size; any
	 * larger index would throw IndexOutOfBoundsException.
	 */
	public static void main(String[] args) {
		List<String> list = new ArrayList<>();
		list.add("0");
		list.add("1");
		list.add("2");
		list.add("3");
		System.err.println(list);
		list.add(4, "a");// 下标不能超过size
		System.err.println(list);
		System.err.println(list.get(list.size() - 1));
	}

	@PreDestroy
	public void close() {
		if (future != null) {
			// cancel(true) also interrupts a refresh that is running at that moment.
			future.cancel(true);
		}
	}

	/**
	 * 获取证券账户
	 * @param fundAcct
	 * @param hedgeFlag
	 * @param market
	 * @return
	 * @throws MException
	 */
	public SecAccount getExtSecAcc(String fundAcct, String hedgeFlag, String market) throws Exception, MException {
		// Returns the first security account under the fund whose hedge flag, turned into a
		// string, equals hedgeFlag and whose exchange raw value equals market. For example
		// hedgeFlag "1" matches an account whose getHedgeFlag() is 1. Every entry is cast to
		// CtpSecAccount, and if none matches an Exception is thrown.
		SecAccount secAcct = null;
		CtpFundAccount fund = accMng.getFundAcc(fundAcct);
		List<SecAccount> listSec = accMng.getAccountMap().get(fund);
		for(SecAccount sec : listSec) {
			CtpSecAccount acc = (CtpSecAccount) sec;
			if(hedgeFlag.equals(String.valueOf(acc.getHedgeFlag()))
					&& acc.getExchange().getRaw().equals(market)) {
				secAcct = acc;
				break;
			}
		}
		if(secAcct==null) throw new Exception("根据资金账号和投保标识未能找到证券账号");
		return secAcct;
	}

	/**
	 * Synchronized so the periodic refresh and UI-triggered queries cannot interleave list
	 * replacements. The sub type asks for template contexts under parentContextId, the library
	 * type asks for templates, and any other type asks for running contexts; the result then goes
	 * to updateData.
	 */
	private synchronized void query(String type, String parentContextId) throws MException, InvalidProtocolBufferException {
		long start = System.currentTimeMillis();

		GetCtxSettingsReq.Builder builder = GetCtxSettingsReq.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.setExecModeTypeValue(6);
		builder.setMarketGroup("FUTURES");
		if (type.equals(STRATEGY_SUB)) {
			builder.setParentContextId(parentContextId);
			builder.setCtxSettingStatus(CtxSettingStatus.CTX_SETTING_STATUS_TEMPLATE);
		} else {
			builder.setCtxSettingStatus(STRATEGY_LIB.equals(type) ? CtxSettingStatus.CTX_SETTING_STATUS_TEMPLATE : CtxSettingStatus.CTX_SETTING_STATUS_RUNNING);
		}
		logger.debug("构建builder所用时间：" + (System.currentTimeMillis() - start));
		start = System.currentTimeMillis();

		// Blocking server call; its duration is logged separately from the build and merge steps.
		List<ContextSettings> list = api.getStrategy(builder);
		logger.debug("api.getStrategy所用时间：" + (System.currentTimeMillis() - start));
		start = System.currentTimeMillis();

		updateData(list, type);
		logger.debug("策略数据更新所用时间：" + (System.currentTimeMillis() - start));
	}

	/**
	 * 按类型查询策略列表
	 * 
	 * @throws MException
	 * @throws InvalidProtocolBufferException
	 */
	public synchronized void query(String type) throws InvalidProtocolBufferException, MException {
		query(type, null);
	}

	/*
	 * 查询子策略列表
	 */
	public synchronized void querySubStrategy(String parentContextId) throws InvalidProtocolBufferException, MException {
		// Sub-strategies are fetched as template contexts filtered by their parent context id.
		query(STRATEGY_SUB, parentContextId);
	}

	/**
	 * Builds fresh strategies and replaces the chosen list in one update call. Execution-state
	 * strategies get a computed base price, except in the sub list. Library and sub tables are
	 * notified at once and the execution table through the scheduler; an unknown type builds the
	 * list but stores nothing.
	 */
	private void updateData(List<ContextSettings> listInfo, String type) throws InvalidProtocolBufferException {
		List<FutureStrategy> listTmp = new ArrayList<>();
		for (ContextSettings info : listInfo) {
			FutureStrategy strategy = new FutureStrategy();
			strategy.update(info);
			strategy.setInvestorId(queryModel.getCtpInvestId(strategy.getExtFundAccntId()));
			strategy.setInvestorSecId(queryModel.getCtpInverstorSecId(strategy.getExtSecAccntId()));
			if(strategy.isInExe() && !type.equals(STRATEGY_SUB)) {//计算开仓价
				double price = formula.getPriceByFormula(strategy.getRefPriceCustom().replaceAll("LFP",
						"[" + strategy.getSecurity() + "].LAST_FILL_PRICE"));
				strategy.setBasePrice(price);
			}
			listTmp.add(strategy);
		}
		String typeCopy = type;
		switch (typeCopy) {
		case STRATEGY_LIB:
			mlistStrategyLib.update(listTmp);
			changedLib();
			break;
		case STRATEGY_SUB:
			mlistSubStrategy.update(listTmp);
			changedSub();
			break;
		case STRATEGY_EXE:
			mlist.update(listTmp);
			changed();
			break;
		}
	}

	/**
	 * Nests account and instrument settings into SecuritySettings, packs them as
	 * MarketMakingContextSettings into the details Any, and wraps that in ContextSettings. The
	 * context state is always STOPPED, and the setting status follows isInExe: RUNNING or
	 * TEMPLATE.
	 */
	public ContextSettings getSettingsByStrategy(FutureStrategy strategy) {
		AccountSettings.Builder builderAcct = AccountSettings.newBuilder();
		builderAcct.setExtFundAccntId(strategy.getExtFundAccntId());
		builderAcct.setExtSecAccntId(strategy.getExtSecAccntId());
		// The parent account id is set only when accMng knows the fund id.
		if(this.accMng.getCtpAccountMap().get(strategy.getExtFundAccntId()) != null) {
			builderAcct.setParentExtAccntId(this.accMng.getCtpAccountMap().get(strategy.getExtFundAccntId()).getParentId());
		}

		Instrument.Builder builderInst = Instrument.newBuilder();
		builderInst.setSecurityId(strategy.getSecurity());
		builderInst.setSecurityType(strategy.getSecurityType());
		builderInst.setMarket(strategy.getMarket());
		builderInst.setMarketGroup(MarketUtils.getMarketGroup(strategy.getMarket()));
		builderInst.setApplId("010");

		SecuritySettings.Builder builderSec = SecuritySettings.newBuilder();
		builderSec.setInstrument(builderInst);
		builderSec.setRefPriceCustom(strategy.getRefPriceCustom());
		builderSec.setPriceSlip(strategy.getPriceSlip());
		builderSec.setBidSpread(strategy.getBidSpread());
		builderSec.setAskSpread(strategy.getAskSpread());
		builderSec.setBidQty(strategy.getBidQty());
		builderSec.setAskQty(strategy.getAskQty());
		builderSec.setMaxAllowFilledQty(strategy.getDealLimit());
		builderSec.setHedgeContract(strategy.getHedgeContract());
		builderSec.setLongHedgePriceCustom(strategy.getHedgePriceCustomSell());
		builderSec.setShortHedgePriceCustom(strategy.getHedgePriceCustomBuy());
		// The hedge formulas are sent with LFP already expanded, while refPriceCustom is sent as
		// entered.
		if (strategy.getHedgePriceCustomSell().contains("LFP")) {
			String custom = strategy.getHedgePriceCustomSell().replace("LFP",
					"[" + strategy.getSecurity() + "].LAST_FILL_PRICE");
			builderSec.setLongHedgePriceCustom(custom);
		}
		if (strategy.getHedgePriceCustomBuy().contains("LFP")) {
			String custom = strategy.getHedgePriceCustomBuy().replace("LFP",
					"[" + strategy.getSecurity() + "].LAST_FILL_PRICE");
			builderSec.setShortHedgePriceCustom(custom);
		}
		builderSec.setHedgeContractQtyScale(strategy.getHedgeCount());
		builderSec.setMmContractQtyScale(strategy.getMarketMakingCount());
		// Flag strings are parsed as integers; a non-numeric value throws NumberFormatException,
		// and a number with no enum constant makes forNumber return null, which the protobuf
		// setter rejects.
		builderSec.setShFlag(SHFlag.forNumber(Integer.valueOf(strategy.getShFlag())));
		builderSec.setPositionEffect(PositionEffect.forNumber(Integer.valueOf(strategy.getOcFlag())));
		builderSec.setTimeoutFill(strategy.getTimeoutFill());
		builderSec.setStoplossFill(strategy.getStoplossFill());
		builderSec.setTotalQty(strategy.getTotalQty());

		MarketMakingContextSettings.Builder builderCtx = MarketMakingContextSettings.newBuilder();
		builderCtx.setAccount(builderAcct);
		builderCtx.setSecurity(builderSec);

		ContextSettings.Builder builderCt = ContextSettings.newBuilder();
		// The name is encoded with the platform default charset.
		builderCt.setName(ByteString.copyFrom(strategy.getName().getBytes()));
		// Left unset when null, because protobuf setters reject null.
		if (strategy.getContextId() != null) {
			builderCt.setContextId(strategy.getContextId());
		}
		builderCt.setUserId(iba.getUserId());
		builderCt.setPartyId(iba.getPartyId());
		builderCt.setPostId(iba.getPostId());
		builderCt.setCtxState(CtxState.CTX_STATE_STOPPED);
		builderCt.setCreateTime(strategy.getCreateTime());
		builderCt.setErrorMsg(strategy.getErrorMsg());
		builderCt.setDetails(Any.pack(builderCtx.build()));
		// Tactics type 9 is split by direction: buy sends 9 and sell sends 10; any other type is
		// sent as its parsed integer.
		if (strategy.getTacticsType().getRaw().equals("9")) {
			if (strategy.isBuy()) {
				builderCt.setStrategyTypeValue(9);
			} else {
				builderCt.setStrategyTypeValue(10);
			}
		} else {
			builderCt.setStrategyTypeValue(
					Integer.valueOf(strategy.getTacticsType().getRaw()));
		}
		builderCt.setCtxSettingStatus(strategy.isInExe() ? CtxSettingStatus.CTX_SETTING_STATUS_RUNNING : CtxSettingStatus.CTX_SETTING_STATUS_TEMPLATE);
		builderCt.setExecModeTypeValue(getExecModeType(strategy.getTacticsType().getRaw()));
		return builderCt.build();
	}

	public void addStrategy(FutureStrategy strategy) throws MException {
		// Builds the same ContextSettings as for an update and sends it as a new-context request.
		ContextSettings settings = getSettingsByStrategy(strategy);

		NewCtxSettingsReq.Builder builder = NewCtxSettingsReq.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.setSettings(settings);
		builder.setExecModeTypeValue(getExecModeType(strategy.getTacticsType().getRaw()));
		api.addStrategy(builder.build());
	}
	
	/**
	 * Builds the same settings as getSettingsByStrategy from the serializable form, where
	 * tacticsType is a plain string. Here the parent account lookup is required to succeed, and
	 * neither the context id nor the context state is set.
	 */
	public void addStrategy(FutureStrategySerialize strategy) throws MException {
		AccountSettings.Builder builderAcct = AccountSettings.newBuilder();
		builderAcct.setExtFundAccntId(strategy.getExtFundAccntId());
		builderAcct.setExtSecAccntId(strategy.getExtSecAccntId());
		builderAcct.setParentExtAccntId(this.accMng.getCtpAccountMap().get(strategy.getExtFundAccntId()).getParentId());

		Instrument.Builder builderInst = Instrument.newBuilder();
		builderInst.setSecurityId(strategy.getSecurity());
		builderInst.setSecurityType(strategy.getSecurityType());
		builderInst.setMarket(strategy.getMarket());
		builderInst.setMarketGroup(MarketUtils.getMarketGroup(strategy.getMarket()));
		builderInst.setApplId("010");

		SecuritySettings.Builder builderSec = SecuritySettings.newBuilder();
		builderSec.setInstrument(builderInst);
		builderSec.setRefPriceCustom(strategy.getRefPriceCustom());
		builderSec.setPriceSlip(strategy.getPriceSlip());
		builderSec.setBidSpread(strategy.getBidSpread());
		builderSec.setAskSpread(strategy.getAskSpread());
		builderSec.setBidQty(strategy.getBidQty());
		builderSec.setAskQty(strategy.getAskQty());
		builderSec.setMaxAllowFilledQty(strategy.getDealLimit());
		builderSec.setHedgeContract(strategy.getHedgeContract());
		builderSec.setLongHedgePriceCustom(strategy.getHedgePriceCustomSell());
		builderSec.setShortHedgePriceCustom(strategy.getHedgePriceCustomBuy());
		if (strategy.getHedgePriceCustomSell().contains("LFP")) {
			String custom = strategy.getHedgePriceCustomSell().replace("LFP",
					"[" + strategy.getSecurity() + "].LAST_FILL_PRICE");
			builderSec.setLongHedgePriceCustom(custom);
		}
		if (strategy.getHedgePriceCustomBuy().contains("LFP")) {
			String custom = strategy.getHedgePriceCustomBuy().replace("LFP",
					"[" + strategy.getSecurity() + "].LAST_FILL_PRICE");
			builderSec.setShortHedgePriceCustom(custom);
		}
		builderSec.setHedgeContractQtyScale(strategy.getHedgeCount());
		builderSec.setMmContractQtyScale(strategy.getMarketMakingCount());
		builderSec.setShFlag(SHFlag.forNumber(Integer.valueOf(strategy.getShFlag())));
		builderSec.setPositionEffect(PositionEffect.forNumber(Integer.valueOf(strategy.getOcFlag())));
		builderSec.setTimeoutFill(strategy.getTimeoutFill());
		builderSec.setStoplossFill(strategy.getStoplossFill());
		builderSec.setTotalQty(strategy.getTotalQty());

		MarketMakingContextSettings.Builder builderCtx = MarketMakingContextSettings.newBuilder();
		builderCtx.setAccount(builderAcct);
		builderCtx.setSecurity(builderSec);

		ContextSettings.Builder builderCt = ContextSettings.newBuilder();
		builderCt.setName(ByteString.copyFrom(strategy.getName().getBytes()));
		builderCt.setUserId(iba.getUserId());
		builderCt.setPartyId(iba.getPartyId());
		builderCt.setPostId(iba.getPostId());
		builderCt.setCreateTime(strategy.getCreateTime());
		builderCt.setErrorMsg(strategy.getErrorMsg());
		builderCt.setDetails(Any.pack(builderCtx.build()));
		if (strategy.getTacticsType().equals("9")) {
			if (strategy.isBuy()) {
				builderCt.setStrategyTypeValue(9);
			} else {
				builderCt.setStrategyTypeValue(10);
			}
		} else {
			builderCt.setStrategyTypeValue(
					Integer.valueOf(strategy.getTacticsType()));
		}
		builderCt.setCtxSettingStatus(strategy.isInExe() ? CtxSettingStatus.CTX_SETTING_STATUS_RUNNING : CtxSettingStatus.CTX_SETTING_STATUS_TEMPLATE);
		builderCt.setExecModeTypeValue(getExecModeType(strategy.getTacticsType()));

		NewCtxSettingsReq.Builder builder = NewCtxSettingsReq.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.setSettings(builderCt);
		builder.setExecModeTypeValue(getExecModeType(strategy.getTacticsType()));
		api.addStrategy(builder.build());
	}

	/**
	 * Example: tactics types 7, 8 and 9 give 9; any other value, such as 1, gives 6.
	 */
	private int getExecModeType(String type) {
		int execModeType = 0;
		if(StringUtils.belongto(type, new String[] {"7", "8", "9"})) {
			execModeType = 9;
		} else {
			execModeType = 6;
		}
		return execModeType;
	}

	public void updateStrategy(FutureStrategy strategy) throws MException {
		ContextSettings settings = getSettingsByStrategy(strategy);

		UpdateCtxSettingsReq.Builder builder = UpdateCtxSettingsReq.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.setSettings(settings);
		builder.setExecModeTypeValue(getExecModeType(strategy.getTacticsType().getRaw()));
		api.updateStrategy(builder.build());
	}

	/**
	 * The exec mode value is fixed at 6 whatever the strategy's tactics type.
	 */
	public void delStrategy(String contextId) throws MException {
		DeleteCtxSettingsReq.Builder builder = DeleteCtxSettingsReq.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.setContextId(contextId);
		builder.setExecModeTypeValue(6);
		api.delStrategy(builder.build());
	}

	/**
	 * Returns the API's result map for the given ids; unlike stop, no exec mode value is set.
	 */
	public Map<String, String> startStrategy(List<String> listId) throws MException {
		StartContextReq.Builder builder = StartContextReq.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.addAllContextId(listId);
		return api.startStrategy(builder.build());
	}

	public Map<String, String> stopStrategy(List<String> listId) throws MException {
		StopContextReq.Builder builder = StopContextReq.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.addAllContextId(listId);
		builder.setExecModeTypeValue(6);
		return api.stopStrategy(builder.build());
	}

	public ObservableList<FutureStrategy> getMlistStrategyLib() {
		return mlistStrategyLib.getList();
	}

	public ObservableList<FutureStrategy> getList() {
		return mlist.getList();
	}

	/**
	 * Linear search of the execution list; returns null when no strategy has this id.
	 */
	public FutureStrategy getFutureStrategy(String contextId) {
		for (FutureStrategy strategy : this.mlist.getList()) {
			if (strategy.getContextId().equals(contextId)) {
				return strategy;
			}
		}
		return null;
	}

	public final BooleanProperty statusChangedAndSelectedProperty() {
		return this.statusChangedAndSelected;
	}

	public void statusChangedAndSelected() {
		this.statusChangedAndSelected.set(!statusChangedAndSelected.get());
	}

	public final BooleanProperty statusChangedProperty() {
		return this.statusChanged;
	}

	public void statusChanged() {
		this.statusChanged.set(!statusChanged.get());
	}

	public FutureStrategy getCopyStrategy() {
		return copyStrategy;
	}

	/**
	 * Holds a strategy for a later paste; nothing here copies or validates it.
	 */
	public void setCopyStrategy(FutureStrategy copyStrategy) {
		this.copyStrategy = copyStrategy;
	}

	/**
	 * Returns the MxList itself, while the other getters return only the observable list.
	 */
	public MxList<FutureStrategy> getMlistSubStrategy() {
		return mlistSubStrategy;
	}

	/**
	 * Replacing the list redirects later sub-strategy queries into the new instance.
	 */
	public void setMlistSubStrategy(MxList<FutureStrategy> mlistSubStrategy) {
		this.mlistSubStrategy = mlistSubStrategy;
	}

	// 策略库通知表格更新
	public BooleanProperty changedLib = new SimpleBooleanProperty();

	public BooleanProperty changedLibProperty() {
		return this.changedLib;
	}

	/**
	 * Flipped immediately rather than through a scheduler, so every library update notifies right
	 * away.
	 */
	public void changedLib() {
		this.changedLib.set(!changedLib.get());
	}

	// 子策略通知表格更新
	public BooleanProperty changedSub = new SimpleBooleanProperty();

	public BooleanProperty changedSubProperty() {
		return this.changedSub;
	}

	/**
	 * Flipped immediately after each sub-strategy query so the sub-strategy table reloads.
	 */
	public void changedSub() {
		this.changedSub.set(!changedSub.get());
	}

}
