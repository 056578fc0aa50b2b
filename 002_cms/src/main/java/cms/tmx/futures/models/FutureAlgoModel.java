/*
 * Keeps two observable lists of futures market-making algo strategies in step with the server and
 * sends edits and start or stop commands back to it; the two lists hold running strategies and
 * library templates. Running strategies are loaded by query at startup and then every 120 seconds
 * unless isEditting is set. Strategy report pushes to onPush also patch both lists between loads.
 * Each strategy's direction and spread-protection results come from a shared cache of formula
 * results; on a cache miss a subscription is posted and the value arrives later through onPushMD.
 * Views watch boolean properties that are flipped rather than set, so each notification fires a
 * change event.
 */
package cms.tmx.futures.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.api.trade.IFutureMarketMakingApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.PField;
import cms.tmx.datatype.proto.strategy.PAlgo;
import cms.tmx.datatype.proto.strategy.PStrategy;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.CtpSecAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.notice.FutureStrategyReport;
import cms.tmx.entity.trade.FutureAlgo;
import cms.tmx.futures.views.FormulaUtils;
import cms.tmx.http.api.marketdata.dto.CalcResult;
import cms.tmx.http.api.marketdata.dto.Message;
import cms.tmx.http.api.marketdata.dto.SubscribeReq;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.query.current.models.CtpAccountMap;
import cms.tmx.query.utils.QueryModel;
import cms.tmx.utils.MarketUtils;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
 * Singleton, so the pushes, the periodic refresh and all views share one pair of lists and one
 * formula cache.
 */
@Singleton
@Creatable
public class FutureAlgoModel extends MxModel {

	private static final Logger logger = LogManager.getLogger(FutureAlgoModel.class);
	
	/**
	 * Running strategies; getListMap finds the stored entry for an incoming strategy so it is
	 * updated in place instead of added twice.
	 */
	private MxList<FutureAlgo> mlist = new MxList<>();
	
	/**
	 * Library templates, filled by query(STRATEGY_LIB) and by pushes for strategies not in
	 * execution.
	 */
	private MxList<FutureAlgo> mlistStrategyLib = new MxList<>();
	
	/**
	 * Type keys for query and updateData; any other string still builds a running-status request
	 * but updates neither list.
	 */
	public static final String STRATEGY_LIB = "strategy.lib";
	public static final String STRATEGY_EXE = "strategy.exe";
	
	/**
	 * Flipped only when a pushed status change hits a selected strategy, while statusChanged is
	 * flipped through schedulerStatus for any pushed status change.
	 */
	public BooleanProperty statusChangedAndSelected = new SimpleBooleanProperty();
	public BooleanProperty statusChanged = new SimpleBooleanProperty();
	
	@Inject
	private IFutureMarketMakingApi api;
	@Inject
	private QueryModel queryModel;
	
	@Inject
	private ScheduledExecutorService ses;
	
	/**
	 * Handle of the periodic refresh, cancelled in close.
	 */
	private Future<?> future;

	@Inject
	protected IBaseApi iba;

	@Inject
    protected MObjFactory of;
	
	@Inject
    private MEventService es;
	
	/**
	 * Static so an editing view can set it; while it is true the periodic task skips its query.
	 */
	public static BooleanProperty isEditting = new SimpleBooleanProperty(false);
	
	/**
	 * Last refresh time text, written on the FX thread after each successful periodic query.
	 */
	public static StringProperty refreshTime = new SimpleStringProperty("");
	
	private FutureAlgo copyStrategy;
	
	@Inject private MScheduler scheduler;
	/**
	 * scheduler defers list-change notifications and schedulerStatus defers status toggles, with
	 * the intervals set in init.
	 */
	@Inject protected MScheduler schedulerStatus;
	@PostConstruct
    public void init() {
		scheduler.setInterval(800);
		schedulerStatus.setInterval(1000);
		
		// Strategy reports go to onPush and formula result pushes to onPushMD; both are subscribed
		// before the first load.
		es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> onPush(event));
		es.subscribe("uap.push.ficc.mdcalc.formula", event -> onPushMD(event));
		
			// First load of running strategies runs synchronously; a failure is only logged and
			// startup continues.
			try {
				this.query(STRATEGY_EXE);
			} catch (InvalidProtocolBufferException | MException e1) {
				
				logger.error(e1.getMessage(),e1);
			}
		logger.debug("执行FutureMarketMakingModel的init");
        try {
        	// Fixed-rate refresh every 120 seconds starting with no delay, so a second load
        	// follows right after the one above. Exceptions are caught inside the task because one
        	// escaping scheduleAtFixedRate would stop all later runs.
        	this.future = this.ses.scheduleAtFixedRate(() -> {
            	logger.debug("准备刷新期货自动做市策略");
        		long start = System.currentTimeMillis();
        		
            	if(!FutureAlgoModel.isEditting.get()) {
                	try {
                		FutureAlgoModel.this.query(STRATEGY_EXE);
                 		// Set through Platform.runLater because this task runs on an executor
                 		// thread, not the FX application thread.
                 		Platform.runLater(()->{
                			FutureAlgoModel.refreshTime.set("刷新时间：" +
                					new SimpleDateFormat("HH:mm:ss:SSS").format(new Date()));
                		});
            		} catch (MException | Exception e) {
            			e.printStackTrace();
                		logger.error("FutureMarketMakingModel刷新失败："+Thread.currentThread(), e);
            		}
                 }else {
                	 logger.debug("正在编辑, 跳过刷新");
                 }
         		logger.debug("国债期货查询一次所用时间："+ (System.currentTimeMillis() - start)+"毫秒");
        	}, 0, 120, TimeUnit.SECONDS);
        } catch (Exception e) {
        		e.printStackTrace();
        		logger.error("FutureMarketMakingModel线程池异常："+Thread.currentThread(), e);
        }
    }
	
	/**
	 * Merges a pushed library strategy into the library list, adding it if absent, then flips
	 * changedLib.
	 */
	private void onPushStrategyLib(FutureAlgo strategy) {
		FutureAlgo old = mlistStrategyLib.getListMap().get(strategy);
		if (old == null) mlistStrategyLib.add(strategy); else old.update(strategy);
		changedLib();
	}
	
	private void onPush(MEvent event) {
		// Only push type "154" is handled; other pushes, and reports of any other exec mode, are
		// dropped.
		if (!event.get(MxDict.PUSH_TYPE).equals("154")) return;
		if (event.getObj() instanceof FutureStrategyReport) {
			FutureStrategyReport contextSettings = (FutureStrategyReport) event.getObj();
			if (!contextSettings.getReport().getExecModeType().equals(PField.ExecModeType.EXEC_MODE_TYPE_FUTURE_ALGO)) return;
			FutureAlgo strategy = new FutureAlgo();
			// Formula results and investor ids are filled before the strategy is added or merged
			// into a list.
			strategy.update(contextSettings.getReport());
			updateFunctionResult(strategy);
			logger.info("策略推送(id:" + strategy.getContextId() +
					(strategy.isInExe() ? " 执行面板" : " 策略库") +
					" status:" + strategy.getStatus().getValue() +
					" errorMsg:" + strategy.getErrorMsg());
			strategy.setInvestorId(queryModel.getCtpInvestId(strategy.getExtFundAccntId()));
			strategy.setInvestorSecId(queryModel.getCtpInverstorSecId(strategy.getExtSecAccntId()));
			FutureAlgo old = mlist.getListMap().get(strategy);
			// A strategy not in execution belongs to the library: it is merged there and, if the
			// running list held it, removed from that list with a change notice.
			if (!strategy.isInExe()) {
				onPushStrategyLib(strategy);
				if (old != null) { mlist.remove(old); changed(); }
				return;
			}
			boolean inExeChanged = false;
			if (old == null) {
				mlist.add(strategy); changed();
			} else {
				// strategy.isInExe() is true here, so inExeChanged is true only when the stored
				// entry was not in execution.
				inExeChanged = old.isInExe() ^ strategy.isInExe();
				// Compared before old.update, which overwrites the stored status.
				boolean statusChanged = !old.getStatus().getRaw().equals(strategy.getStatus().getRaw());
				old.update(strategy);
				if (inExeChanged) { changed(); }
				if (statusChanged) { 
					// The status toggle is deferred through schedulerStatus; a status value of
					// "停止" also posts STRATEGY_STOPPED_ALGO with no payload.
					schedulerStatus.schedule(e -> statusChanged());
					// 策略停止时告知报价界面
					if(strategy.getStatus().getValue().equals("停止"))
					es.postEvent(MxTopic.STRATEGY_STOPPED_ALGO,null);
				}
				if(statusChanged && old.isSelected()) {
						statusChangedAndSelected();
				}
			}
		}
	}

	@Override
	public void changed() {
		// Hands the MxModel change notification to scheduler instead of firing it on the calling
		// thread; updateData and onPush call this.
		scheduler.schedule(e -> super.changed());
	}
	
	// 作为全局变量，保存自动做市策略函数计算结果和表达式。key是表达式，value是计算结果
	private Map<String, Double> map = new HashMap<>();
	
	/**
	 * Account lookup used for parent fund account ids and by getExtSecAcc.
	 */
	@Inject
    public CtpAccountMap accMng;
	 
	/**
	 * Synchronized on this model like query, so cache writes and list walks here never overlap a
	 * full reload.
	 */
	private synchronized void onPushMD(MEvent event) {
		if (event.getObj() instanceof CalcResult) { // 是函数计算结果推送
			CalcResult result = (CalcResult) event.getObj();
			double res = Double.valueOf(result.getText());
			String expr = result.getExpr(); // 推送数据的表达式
			// Results for ids starting expr1_ to expr3_ are clamped to [-1, 1], e.g. 1.7 becomes
			// 1, -3 becomes -1 and 0.4 stays; expr4_ results are not clamped.
			if ((result.getId().startsWith("expr1_")) || (result.getId().startsWith("expr2_")) || (result.getId().startsWith("expr3_"))) { // expr1~expr3的结果限制在[-1， 1]范围内
				if (res >= 1) res = 1;
				if (res <= -1) res = -1;
			}
			// Cached under the pushed expression, which is the key updateFunctionResult looks up
			// by a strategy's function text.
			map.put(expr, res); // 保存函数计算结果
			for (FutureAlgo algo : mlist.getList()) { // 遍历所有策略
				// Direction is checked first and continue skips the protection check, so a
				// strategy using one expression for both gets only the direction update.
				if (algo.getDirectionFunction().equals(expr)) { // 推送路线是该策略方向函数的，更新策略和界面
					algo.setDirectionResult(res); // 更新界面上的函数结果
					// The final value is the result times the strategy's max effect, passed to
					// FormulaUtils.round with 0.005.
					double directionFinal = FormulaUtils.round(res * algo.getDirectionMaxEffect(), 0.005);
					algo.setDirectionFinal(directionFinal); // 更新界面上的函数系数后保留的结果
					continue;
				}
				if (algo.getSpreadProtectionFunction().equals(expr)) { // 推送路线是该策略点差保护函数的，更新策略和界面
					algo.setProtectionResult(res); // 更新界面上的函数结果
					double protectionFinal = FormulaUtils.round(res * algo.getBoundEffect(), 0.005);
					algo.setProtectionFinal(protectionFinal); // 更新界面上的函数系数后保留的结果
					continue;
				}
			}
			return;
		}
	}

	// 用缓存的计算结果更新策略，没有缓存时订阅计算函数，交给服务器去推送
	private void updateFunctionResult(FutureAlgo algo) {
		// 1、方向函数
		Double direction = map.get(algo.getDirectionFunction());
		if (direction != null) {
			algo.setDirectionResult(direction);
			// Same scaling as in onPushMD, so cached and pushed results give the same final value.
			double directionFinal = FormulaUtils.round(direction * algo.getDirectionMaxEffect(), 0.005);
			algo.setDirectionFinal(directionFinal);
		}
		else { // 查不到缓存中的计算结果，将表达式替换成通配符CODE后去服务器订阅
			// The security code becomes CODE and commas become semicolons, e.g. for security ABC,
			// LOG(([ABC].BID_QTY_1/[ABC].ASK_QTY_1),3) becomes expr1's text and subscribe gives it
			// id expr1_ABC.
			String function = algo.getDirectionFunction().replace(algo.getSecurity(), "CODE").replace(",", ";");
			subscribe(function, algo.getSecurity());
		}
		// 2、点差保护函数
		Double protect = map.get(algo.getSpreadProtectionFunction());
		if (protect != null) {
			algo.setProtectionResult(protect);
			double protectionFinal = FormulaUtils.round(protect * algo.getBoundEffect(), 0.005);
			algo.setProtectionFinal(protectionFinal);
		}
		else { // 查不到缓存中的计算结果，将表达式替换成通配符CODE后去服务器订阅
			String function = algo.getSpreadProtectionFunction().replace(algo.getSecurity(), "CODE").replace(",", ";");
			subscribe(function, algo.getSecurity());
		}
	}
	
	/**
	 * 订阅计算函数，交给服务器去推送
	 * @param function 通用函数
	 * @param securityId 证券id
	 */
	public void subscribe(String function, String securityId) {
		// Only the four formula texts below get an id, prefixed expr1_ to expr4_ plus the
		// security; any other text leaves id empty and nothing is posted.
		String id = "";
		switch (function) {
		case "LOG(([CODE].BID_QTY_1/[CODE].ASK_QTY_1);3)":
			id = "expr1_" + securityId;
			break;
		case "LOG(([CODE].BID_QTY_1+[CODE].BID_QTY_2)/([CODE].ASK_QTY_1+[CODE].ASK_QTY_2);3)":
			id = "expr2_" + securityId;
			break;
		case "((([CODE].BID_1+[CODE].ASK_1)-[CODE].LAST*2)/0.005)/2":
			id = "expr3_" + securityId;
			break;
		case "MAX((([CODE].ASK_1-[CODE].BID_1)/0.005-2);0)":
			id = "expr4_" + securityId;
			break;
		}

		if (!id.isEmpty()) {
			// 订阅计算结果，交给server去实时推送
			Message message = new Message();
			SubscribeReq req = new SubscribeReq();
			req.setId(id);
			message.setTopic("ficc.mdcalc.formula");
			message.setKey("CalcResult");
			message.setData(req);

			MEvent event = new MEvent();
			event.setObj(message);
			es.postEvent(MxTopic.SUB_MARKET_DATA_CALC, event);
		}
	}
	
	/**
	 * Formula texts matched by subscribe after CODE substitution.
	 */
	private static final String expr1 = "LOG(([CODE].BID_QTY_1/[CODE].ASK_QTY_1);3)";
	
	private static final String expr2 = "LOG(([CODE].BID_QTY_1+[CODE].BID_QTY_2)/([CODE].ASK_QTY_1+[CODE].ASK_QTY_2);3)";
	
	private static final String expr3 = "((([CODE].BID_1+[CODE].ASK_1)-[CODE].LAST*2)/0.005)/2";
	
	private static final String expr4 = "MAX((([CODE].ASK_1-[CODE].BID_1)/0.005-2);0)";
	
	@PreDestroy
	public void close(){
		// cancel(true) also interrupts a refresh that is running when the model is disposed.
		if(future != null){
			future.cancel(true);
		}
	}

	/**
	 * Returns the first security account under the fund account whose hedge flag, as a string, and
	 * exchange raw value both match; hedgeFlag must be non-null and each listed account must be a
	 * CtpSecAccount for the cast. Throws when no account matches.
	 */
	public SecAccount getExtSecAcc(String fundAcct, String hedgeFlag, String market) throws Exception, MException {

		SecAccount secAcct = null;
		CtpFundAccount fund = accMng.getFundAcc(fundAcct);
		List<SecAccount> listSec = accMng.getAccountMap().get(fund);
		for (SecAccount sec : listSec) {
			CtpSecAccount acc = (CtpSecAccount) sec;
			if (hedgeFlag.equals(String.valueOf(acc.getHedgeFlag())) && acc.getExchange().getRaw().equals(market)) {
				secAcct = acc;
				break;
			}
		}

		if (secAcct == null) {
			throw new Exception("根据资金账号和投保标识未能找到证券账号");
		}
		return secAcct;
	}

	/**
	 * Synchronized, so the startup load, the periodic refresh and onPushMD never run at once on
	 * this model. After replacing the list for the given type, it refreshes formula results of
	 * every running strategy, even after a library load.
	 */
	public synchronized void query(String type) throws MException, InvalidProtocolBufferException{

		long start = System.currentTimeMillis();
		PStrategy.GetCtxSettingsReq.Builder builder = PStrategy.GetCtxSettingsReq.newBuilder();
		builder.setOpUser(iba.getOpUser());
		// Exec mode value 21 is set on every request this class builds.
		builder.setExecModeTypeValue(21);
		builder.setMarketGroup("FUTURES");
		// Library loads ask for template settings; every other type asks for running ones.
		if (STRATEGY_LIB.equals(type)) builder.setCtxSettingStatus(PStrategy.CtxSettingStatus.CTX_SETTING_STATUS_TEMPLATE);
		else builder.setCtxSettingStatus(PStrategy.CtxSettingStatus.CTX_SETTING_STATUS_RUNNING);
		
		logger.debug("构建builder所用时间："+ (System.currentTimeMillis() - start));
		start = System.currentTimeMillis();

		List<PStrategy.ContextSettings> list = this.api.getStrategy(builder);
		
		logger.debug("api.getStrategy所用时间："+ (System.currentTimeMillis() - start));
		start = System.currentTimeMillis();

		updateData(list, type);
	    for(FutureAlgo algo :mlist.getList()) {
	    	updateFunctionResult(algo);
	    }
	    logger.debug("策略数据更新所用时间："+ (System.currentTimeMillis() - start));
	}

	private void updateData(List<PStrategy.ContextSettings> listInfo, String type)
			throws InvalidProtocolBufferException {

		// Each server record becomes a FutureAlgo with investor ids resolved; the whole batch then
		// goes to MxList.update for the chosen list.
		List<FutureAlgo> listTmp = new ArrayList<>();
		for (PStrategy.ContextSettings info : listInfo) {
			FutureAlgo strategy = new FutureAlgo();
			strategy.update(info);
			strategy.setInvestorId(queryModel.getCtpInvestId(strategy.getExtFundAccntId()));
			strategy.setInvestorSecId(queryModel.getCtpInverstorSecId(strategy.getExtSecAccntId()));
			strategy.isInExe();
			listTmp.add(strategy);
		}
		
		switch (type) {
		case STRATEGY_LIB:
			mlistStrategyLib.update(listTmp);
			changedLib();
			break;
		case STRATEGY_EXE:
			mlist.update(listTmp);
			changed();
			break;
		}
	}
	
	/**
	 * Builds the full server message for a strategy: account, instrument, security,
	 * adjust-function, hedge and position settings are packed into AlgoContextSettings, wrapped as
	 * Any inside ContextSettings.
	 */
	public PStrategy.ContextSettings getSettingsByStrategy(FutureAlgo strategy) {
		
		//accountSettings
		PAlgo.AccountSettings.Builder builderAcct = PAlgo.AccountSettings.newBuilder();
		builderAcct.setExtFundAccntId(strategy.getExtFundAccntId());
		builderAcct.setExtSecAccntId(strategy.getExtSecAccntId());
		// 资金账号存在时设置其父资金账号
		if (accMng.getCtpAccountMap().get(strategy.getExtFundAccntId()) != null) {
			builderAcct.setParentExtAccntId((accMng.getCtpAccountMap().get(strategy.getExtFundAccntId())).getParentId());
		}
		
		// instrument
		PComponent.Instrument.Builder builderInst = PComponent.Instrument.newBuilder();
		builderInst.setSecurityId(strategy.getSecurity());
		builderInst.setSecurityType(strategy.getSecurityType());
		builderInst.setMarket(strategy.getMarket());
		builderInst.setMarketGroup(MarketUtils.getMarketGroup(strategy.getMarket()));
		builderInst.setApplId("010");
	
		//SecuritySettings
		PAlgo.SecuritySettings.Builder builderSec = PAlgo.SecuritySettings.newBuilder();
		builderSec.setInstrument(builderInst);
		// 买卖价格滑点固定为0.005
        builderSec.setBidPriceSlip(0.005); 
		builderSec.setOfferPriceSlip(0.005);
		builderSec.setBidRefPriceCustom(strategy.getBidRefPriceCustom());
		builderSec.setOfferRefPriceCustom(strategy.getOfferRefPriceCustom());
		builderSec.setBidRefQty(strategy.getBidRefQtyStr());
		builderSec.setAskRefQty(strategy.getAskRefQtyStr());
		// shFlag and ocFlag must be numeric strings, or Integer.valueOf throws
		// NumberFormatException before the enum lookup.
		builderSec.setShFlag(PField.SHFlag.forNumber(Integer.valueOf(strategy.getShFlag())));
		builderSec.setPositionEffect(PField.PositionEffect.forNumber(Integer.valueOf(strategy.getOcFlag())));
		builderSec.setMaxAllowFilledQty(strategy.getMaxAllowFilledQty());
		builderSec.setMaxHaveFilledQty(strategy.getMaxHaveFilledQty());
		builderSec.setMaxAllowExposure(strategy.getMaxAllowExposure());
		builderSec.setCurrentExposure(strategy.getCurrentExposure());
		builderSec.setDelay(strategy.isDelay());
		// Boolean.valueOf gives true only for the raw text true, ignoring case; any other raw
		// value sends false.
		builderSec.setFullFilledCancel(Boolean.valueOf(strategy.getCancelType().getRaw()));
		builderSec.setExposureEnable(Boolean.valueOf(strategy.getExposureEnable().getRaw()));
		
		// adjustFunctionSettings
		PAlgo.AdjustFunctionSettings.Builder adjust = PAlgo.AdjustFunctionSettings.newBuilder();
		adjust.setDirectionFunction(strategy.getDirectionFunction());
		adjust.setDirectionMaxEffect(strategy.getDirectionMaxEffect());
		if(strategy.getAdjustLimit()!=null) {
			adjust.setBidAdjustLimit(strategy.getAdjustLimit());
			// The offer limit mirrors the bid limit: text containing BID has BID swapped for ASK,
			// otherwise ASK for BID, e.g. BID_1 gives ASK_1.
			if(strategy.getAdjustLimit().contains("BID")) {
				adjust.setOfferAdjustLimit(strategy.getAdjustLimit().replace("BID","ASK"));
			}else {
				adjust.setOfferAdjustLimit(strategy.getAdjustLimit().replace("ASK", "BID"));
			}
		}
		adjust.setSpreadProtectionFunction(strategy.getSpreadProtectionFunction());
		adjust.setBoundEffect(strategy.getBoundEffect());
		adjust.setFuseLimit(strategy.getFuseLimit());
		
		// hedgeSettings
		PAlgo.HedgeSettings.Builder hedge = PAlgo.HedgeSettings.newBuilder();
		// 实时对冲
			if(strategy.getPositonAdjustMode().toString().equals("实时对冲")) {
				// Hedge fields are filled only in mode 实时对冲; in other modes an empty hedge builder
				// is still attached below.
				hedge.setHedgeContract(strategy.getHedgeContract());
				hedge.setLongHedgePriceCustom(strategy.getLongHedgePriceCustom());
				hedge.setShortHedgePriceCustom(strategy.getShortHedgePriceCustom());
				hedge.setAlgoContractQtyScale(strategy.getAlgoContractQtyScale());
				hedge.setHedgeContractQtyScale(strategy.getHedgeContractQtyScale());
				hedge.setTimeoutFill(strategy.getTimeoutFill());
				hedge.setStoplossFill(strategy.getStoplossFill());
			}
			
        // positionAdjustSettings
			PAlgo.PositionAdjustSettings.Builder position = PAlgo.PositionAdjustSettings.newBuilder();
			// Position-adjust fields are filled only in mode 动态调仓, with an empty builder attached
			// otherwise.
			if(strategy.getPositonAdjustMode().toString().equals("动态调仓")) {
			position.setTriggerPositon(strategy.getTriggerPositon());
			position.setBidAdjust(strategy.getBidAdjust());
			position.setAskAdjust(strategy.getAskAdjust());
			}		
			
		// algoContextSettings
		PAlgo.AlgoContextSettings.Builder builderCtx = PAlgo.AlgoContextSettings.newBuilder();
		builderCtx.setAccount(builderAcct);
		builderCtx.setSecurity(builderSec);
		builderCtx.setAdjustFunctionSetting(adjust);
		// The mode's raw value must be numeric for Integer.valueOf.
		builderCtx.setPositonAdjustMode(Integer.valueOf(strategy.getPositonAdjustMode().getRaw()));
		builderCtx.setHedge(hedge);
		builderCtx.setPositionAdjust(position);
		
		// context
		PStrategy.ContextSettings.Builder builderCt = PStrategy.ContextSettings.newBuilder();
		// Name bytes use the platform default charset.
		builderCt.setName(ByteString.copyFrom(strategy.getName().getBytes()));
		// Context id is left unset when the strategy has none.
		if (strategy.getContextId() != null) builderCt.setContextId(strategy.getContextId());
		
		builderCt.setUserId(iba.getUserId());
		builderCt.setPartyId(iba.getPartyId());
		builderCt.setPostId(iba.getPostId());
		// Settings are always sent in stopped state; the setting status follows isInExe, running
		// for execution and template for the library.
		builderCt.setCtxState(PStrategy.CtxState.CTX_STATE_STOPPED);
		
		builderCt.setErrorMsg(strategy.getErrorMsg());

		builderCt.setDetails(Any.pack(builderCtx.build()));
		builderCt.setStrategyTypeValue(Integer.valueOf(strategy.getTacticsType().getRaw()));
		builderCt.setCtxSettingStatus(strategy.isInExe() ? PStrategy.CtxSettingStatus.CTX_SETTING_STATUS_RUNNING :
			PStrategy.CtxSettingStatus.CTX_SETTING_STATUS_TEMPLATE);
		builderCt.setExecModeTypeValue(21);
		
		return builderCt.build();
	}

	public void addStrategy(FutureAlgo strategy) throws MException {
		
		// Sends the built settings as a new strategy; neither this nor updateStrategy touches the
		// local lists.
		PStrategy.ContextSettings settings = getSettingsByStrategy(strategy);
		
		PStrategy.NewCtxSettingsReq.Builder builder = PStrategy.NewCtxSettingsReq.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.setSettings(settings);
		builder.setExecModeTypeValue(21);
		
		api.addStrategy(builder.build());
	}
	
	public void updateStrategy(FutureAlgo strategy) throws MException {
		
		PStrategy.ContextSettings settings = getSettingsByStrategy(strategy);
		
		PStrategy.UpdateCtxSettingsReq.Builder builder = PStrategy.UpdateCtxSettingsReq.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.setSettings(settings);
		builder.setExecModeTypeValue(21);
		
		api.updateStrategy(builder.build());
	}

	/**
	 * Deletes by context id alone, without building settings.
	 */
	public void delStrategy(String contextId) throws MException {

		PStrategy.DeleteCtxSettingsReq.Builder builder = PStrategy.DeleteCtxSettingsReq.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.setContextId(contextId);
		builder.setExecModeTypeValue(21);

		api.delStrategy(builder.build());
	}
	
	/**
	 * Start, stop and resume each send a batch of context ids in one request and return the API's
	 * map as is.
	 */
	public Map<String, String> startStrategy(List<String> listId) throws MException {

		PStrategy.StartContextReq.Builder builder = PStrategy.StartContextReq.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.addAllContextId(listId);
		builder.setExecModeTypeValue(21);

		return api.startStrategy(builder.build());
	}

	public Map<String, String> stopStrategy(List<String> listId) throws MException {

		PStrategy.StopContextReq.Builder builder = PStrategy.StopContextReq.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.addAllContextId(listId);
		builder.setExecModeTypeValue(21);

		return api.stopStrategy(builder.build());
	}

	public Map<String, String> resumeStrategy(List<String> listId) throws MException {

		PStrategy.ResumeContextReq.Builder builder = PStrategy.ResumeContextReq.newBuilder();
		builder.setOpUser(iba.getOpUser());
		builder.addAllContextId(listId);
		builder.setExecModeTypeValue(21);

		return api.resumeStrategy(builder.build());
	}

	public ObservableList<FutureAlgo> getMlistStrategyLib() { return mlistStrategyLib.getList(); }

	public ObservableList<FutureAlgo> getList() { return mlist.getList(); }

	/**
	 * Searches running strategies only; returns null when no context id matches.
	 */
	public FutureAlgo getFutureStrategy(String contextId) {

		for (FutureAlgo strategy : mlist.getList())
			if (strategy.getContextId().equals(contextId)) return strategy;

		return null;
	}

	public final BooleanProperty statusChangedAndSelectedProperty() { return this.statusChangedAndSelected; }
	/**
	 * Flips rather than sets, so every call changes the value and fires listeners; the same holds
	 * for the other toggles below.
	 */
	public void statusChangedAndSelected() { this.statusChangedAndSelected.set(!this.statusChangedAndSelected.get()); }
	
	public final BooleanProperty statusChangedProperty() { return this.statusChanged; }
	public void statusChanged() { this.statusChanged.set(!this.statusChanged.get()); }

	/**
	 * Stored for callers; this class only keeps and returns it.
	 */
	public FutureAlgo getCopyStrategy() { return copyStrategy; }
	public void setCopyStrategy(FutureAlgo copyStrategy) { this.copyStrategy = copyStrategy; }

	/**
	 * Flipped after each library list update by updateData and onPushStrategyLib.
	 */
	public BooleanProperty changedLib = new SimpleBooleanProperty();
	public BooleanProperty changedLibProperty() { return changedLib; }
	public void changedLib() { changedLib.set(!changedLib.get()); }
	public BooleanProperty changedSub = new SimpleBooleanProperty();
	public BooleanProperty changedSubProperty() { return changedSub; }
	public void changedSub() { changedSub.set(!changedSub.get()); }
}
