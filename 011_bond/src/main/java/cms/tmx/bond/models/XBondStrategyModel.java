/*
 * Keeps the client-side list of XBOND market-making strategy contexts in step with the strategy
 * service, and turns edited strategies into service requests. Scheduled queries go through
 * fullQuery and updateData, which rebuild the list and call subYields. Server pushes come in on
 * the event service: strategy add, update and delete events reach onPush, and pricing snapshots
 * reach onYieldPush. subYields fills the shared map from context id to strategy, and
 * updateMarketItems reads that map on the FX thread to write bid and offer yields.
 * getSettingsByStrategy and its two pack methods build the ContextSettings sent by addStrategy and
 * updateStrategy, while start, stop, delete and stopAll send only ids or user data.
 */
package cms.tmx.bond.models;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.define.IErrorMsg;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.XBondStrategy;
import cms.tmx.entity.trade.XBondStrategySerialize;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.marketdata.api.MarketDataApi;
import cms.tmx.http.api.marketdata.dto.InstrmtMDReq;
import cms.tmx.http.api.marketdata.dto.MDEntry;
import cms.tmx.http.api.marketdata.dto.MarketDataRequest;
import cms.tmx.http.api.marketdata.dto.MarketDataResponse;
import cms.tmx.http.api.marketdata.dto.MarketDataSnapshot;
import cms.tmx.http.api.marketdata.dto.Message;
import cms.tmx.http.api.strategy.api.StrategyServiceApi;
import cms.tmx.http.api.strategy.api.TradeServiceNewApi;
import cms.tmx.http.api.strategy.dto.AccountSettings;
import cms.tmx.http.api.strategy.dto.ContextSettings;
import cms.tmx.http.api.strategy.dto.CtxResp;
import cms.tmx.http.api.strategy.dto.CustomContextSettings;
import cms.tmx.http.api.strategy.dto.CustomSecuritySettings;
import cms.tmx.http.api.strategy.dto.DeleteCtxSettingsReq;
import cms.tmx.http.api.strategy.dto.EventType;
import cms.tmx.http.api.strategy.dto.GetCtxSettingsReq;
import cms.tmx.http.api.strategy.dto.GetCtxSettingsResp;
import cms.tmx.http.api.strategy.dto.HedgeSettings;
import cms.tmx.http.api.strategy.dto.NewCtxSettingsReq;
import cms.tmx.http.api.strategy.dto.OrderMassCancelRequest;
import cms.tmx.http.api.strategy.dto.SecuritySettings;
import cms.tmx.http.api.strategy.dto.SettlType;
import cms.tmx.http.api.strategy.dto.StartContextReq;
import cms.tmx.http.api.strategy.dto.StartContextResp;
import cms.tmx.http.api.strategy.dto.StopContextReq;
import cms.tmx.http.api.strategy.dto.StopContextResp;
import cms.tmx.http.api.strategy.dto.StrategyCondition;
import cms.tmx.http.api.strategy.dto.StrategyEvent;
import cms.tmx.http.api.strategy.dto.UpdateCtxSettingsReq;
import cms.tmx.http.api.strategy.dto.XbondContextSettings;
import cms.tmx.http.utils.GsonFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.models.TraderModel;
import cms.tmx.trade.message.MessagePromptMng;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class XBondStrategyModel extends MxModel {
	@Inject
	private StrategyServiceApi api;
	@Inject
	private HttpBaseApi httpBaseApi;
	@Inject
	private TradeServiceNewApi tradeApi;
	/**
	 * Flipped by statusChanged(), so each call changes the value and fires listeners; the value
	 * itself carries no meaning.
	 */
	public BooleanProperty statusChanged = new SimpleBooleanProperty();
	@Inject
	protected IBaseApi iba;
	@Inject
	protected MObjFactory of;
	@Inject
	private MEventService es;
	/**
	 * Four schedulers, one for each kind of deferred work: full query, query without templates,
	 * yield signal and list change signal. init gives each one an interval of 1000.
	 */
	@Inject
	protected MScheduler sdFullQuery;
	@Inject
	protected MScheduler sdSpecQuery;
	@Inject
	protected MScheduler sdYield;
	@Inject
	protected MScheduler sdPush;
	@Inject
	private MxAlert alert;
	@Inject
	private MessagePromptMng msgMng;
	@Inject
	private IFundAccountService fundService;
	@Inject
	private MarketDataApi mktApi;
	private final static int FULL_QUERY_INTERVAL = 1000;
	private final static int SPEC_QUERY_INTERVAL = 1000;
	private final static int PUSH_INTERVAL = 1000;
	private final static int YIELD_INTERVAL = 1000;
	public static StringProperty refreshTime = new SimpleStringProperty("");
	/**
	 * Maps context id to strategy. subYields fills it, and updateMarketItems reads it to route
	 * pricing snapshots. Entries are removed on DELETE pushes, and the map is cleared when a query
	 * returns no settings.
	 */
	public Map<String, XBondStrategy> map = new HashMap<>();
	/**
	 * Toggled by changedYield() as a signal in the same way as statusChanged.
	 */
	public BooleanProperty changedYield = new SimpleBooleanProperty();
	/**
	 * Backing list exposed through getList; updateData replaces its content and onPush edits it.
	 */
	private MxList<XBondStrategy> list = new MxList<XBondStrategy>();
	/**
	 * Holds a strategy chosen for copying; only the getter and setter touch it here.
	 */
	private XBondStrategy copyStrategy;
	protected Gson gson = GsonFactory.getInstance();

	/**
	 * Kept as a field so the same handler instance subscribed in init routes strategy pushes to
	 * onPush.
	 */
	private MEventHandler handler = e -> {
		onPush(e);
	};
	
	@Inject
	private IErrorMsg msg;
	
	@PostConstruct
	public void init() {
		sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
		sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
		sdYield.setInterval(YIELD_INTERVAL);
		sdPush.setInterval(PUSH_INTERVAL);
		// Strategy context pushes go to onPush and pricing pushes go to onYieldPush. A requery
		// request triggers a full query with templates. After a web socket reconnect, every listed
		// strategy is subscribed for pricing again.
		es.subscribe("uap.push.StrategyEvent", handler);
		es.subscribe("uap.push.ficc.marketdata", e -> onYieldPush(e));
		es.subscribe(MxTopic.REQUERY_DATA, e -> query(true));
		es.subscribe(MxTopic.WEB_SOCKET_CONNECTED, e -> {
			subYields(list.getList());
		});
	}

	public void query(boolean all) {
		// Full queries (templates too) and those without templates use separate schedulers, so
		// one kind of query does not replace the other.
		MScheduler sdQuery = all ? sdFullQuery : sdSpecQuery;
		// Errors are logged, and the alert is posted with Platform.runLater so it is shown on the
		// FX thread.
		sdQuery.schedule(event -> {
			try {
				fullQuery(all);
			} catch (IOException | MException e) {
				logger.error("xbond strategy query faild",e);
				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			}
		});
	}

	/**
	 * Synchronized so fullQuery calls from the two schedulers never overlap while rebuilding the
	 * list. It asks for the default page of XBOND_MARKET_MAKING contexts of the current user, with
	 * templates included when all is true, then rebuilds the list and signals a change.
	 */
	public synchronized void fullQuery(boolean all) throws IOException, MException {
		GetCtxSettingsReq req = new GetCtxSettingsReq();
		req.setOpUser(httpBaseApi.getHttpOpUser());
		req.setServiceType("XBOND_MARKET_MAKING");
		req.setTemplate(all);
		req.setPage(this.httpBaseApi.getHttpDefPage());
		GetCtxSettingsResp resp = api.getStrategy(req);
		updateData(resp.getSettings());
		changed();
	}

	protected void onPush(MEvent event) {
		// The push body is JSON parsed into a StrategyEvent, and its details string is parsed
		// again into ContextSettings. NOTICE events return before the details are parsed.
		JsonElement obj = (JsonElement) event.getObj();
		StrategyEvent strategyEvent = gson.fromJson(String.valueOf(obj), StrategyEvent.class);
		if (strategyEvent.getType().equals(EventType.NOTICE)) {
			return;
		}
		ContextSettings context = gson.fromJson(strategyEvent.getDetails(), ContextSettings.class);
		// 忽略执行模式为 200、201、202、300 的推送
		if ("200,201,202,300".contains(String.valueOf(context.getExecModeType()))) {
			return;
		}
		// A context that fails to convert is logged and still applied in its partly filled state.
		XBondStrategy strategy = new XBondStrategy();
		try {
			strategy.update(context);
		} catch (Exception e) {
			logger.error("xbond strategy push parse faild",e);
		}
		// ADD appends the strategy and subscribes pricing for the new strategy only.
		if (strategyEvent.getType().equals(EventType.ADD)) {
			list.add(strategy);
			subYields(Arrays.asList(strategy));
		} else if (strategyEvent.getType().equals(EventType.UPDATE)) {
			// The existing entry matching the pushed strategy is updated in place. Its saved bid
			// and offer yields are put back after the copy, so the values written by
			// updateMarketItems survive a context update whatever the pushed object holds.
			XBondStrategy old = list.get(strategy);
			String yieldBid = old.getYieldBid();
			String yieldOffer = old.getYieldOffer();
			old.update(strategy);
			old.setYieldBid(yieldBid);
			old.setYieldOffer(yieldOffer);
			// The limit check runs on the pushed object, which carries the new error message.
			triggerLimitCheck(strategy);
		} else if (strategyEvent.getType().equals(EventType.DELETE)) {
			// DELETE also drops the map entry, so later pricing snapshots for that id are ignored.
			list.remove(strategy);
			map.remove(strategy.getContextId());
		}
		changed();
	}

	private void onYieldPush(MEvent event) {
		if (event.getObj() instanceof MarketDataSnapshot) {
			updateMarketItems(MarketDataSnapshot.class.cast(event.getObj()));
		}
	}

	private void updateMarketItems(MarketDataSnapshot snap) {
		// Runs on the FX thread so that changes to the shared map and the strategy fields happen
		// on the UI thread. A strategy not in the map is skipped; subYields puts strategies into it.
		Platform.runLater(()->{
			// Only xbond_pricing snapshots are handled. The snapshot's security id is the strategy
			// context id, as set in subYields.
			if (!"xbond_pricing".equals(snap.getMdType())) {
				return;
			}
			String strategyId = snap.getInstrument().getSecurityId();
			XBondStrategy strategy = map.get(strategyId);
			if (strategy == null) {
				return;
			}
			// All four fields are cleared first, so a side missing from the snapshot shows empty
			// instead of a stale value. A snapshot with no entries leaves all four empty.
			strategy.setYieldBid("");
			strategy.setPriceBid("");
			strategy.setYieldOffer("");
			strategy.setPriceOffer("");
			if (snap.getEntry() == null) {
				return;
			}
			for (MDEntry entry : snap.getEntry()) {
				// Each yield is formatted to 4 decimals, or empty when absent. Level 1 goes to the
				// yield field and any other level to the price field, both filled from the yield
				// value; for example, a level 2 offer entry writes its yield into priceOffer.
				Double yieldVal = entry.getYieldData().getYield();
				String yield = yieldVal == null ? "" : StringUtils.toStr(yieldVal, 4);
				// 0 为买方
				if (entry.getMdEntryType() == 0) {
					if (entry.getMdPriceLevel() == 1) {
						strategy.setYieldBid(yield);
					} else {
						strategy.setPriceBid(yield);
					}
				} else {
					if (entry.getMdPriceLevel() == 1) {
						strategy.setYieldOffer(yield);
					} else {
						strategy.setPriceOffer(yield);
					}
				}
			}
			// The yield signal is deferred to sdYield instead of flipping changedYield directly
			// for each snapshot.
			sdYield.schedule(e->{changedYield();});
		});
	}

	/**
	 * Registers each strategy in map, then runs a one-off market data query so current pricing
	 * appears at once. Finally it posts SUB_MARKET_DATA with a message on topic ficc.marketdata
	 * that carries the same request.
	 */
	public void subYields(List<XBondStrategy> list) {
		List<InstrmtMDReq> listMdReq = new ArrayList<>();
		for (XBondStrategy strategy : list) {
			// The context id serves both as the map key and as the security id in the request,
			// which is how updateMarketItems finds the strategy again.
			map.put(strategy.getContextId(), strategy);
			Instrument inst = new Instrument();
			inst.setMarket(strategy.getMarket());
			inst.setSecurityId(strategy.getContextId());
			InstrmtMDReq mdReq = new InstrmtMDReq();
			mdReq.setInstrument(inst);
			mdReq.setMdType("xbond_pricing");
			listMdReq.add(mdReq);
		}
		MarketDataRequest req = new MarketDataRequest();
		req.setInstrmtMdReq(listMdReq);
		Message message = new Message();
		message.setTopic("ficc.marketdata");
		message.setData(req);
		MEvent event = new MEvent();
		event.setObj(message);
		// Snapshots from the query pass through updateMarketItems, which applies them on the FX
		// thread. A failed query is only logged, and the subscription event is still posted.
		try {
			MarketDataResponse resp = mktApi.queryMarketData(req);
			if (resp.getSnapshot() != null) {
				for (MarketDataSnapshot snap : resp.getSnapshot()) {
					updateMarketItems(snap);
				}
			}
		} catch (MException e) {
			logger.error("xbond strategy yield query",e);
		}
		req.setType(new MarketDataRequest().getType());
		es.postEvent(MxTopic.SUB_MARKET_DATA, event);
	}

	private void triggerLimitCheck(XBondStrategy strategy) {
		// Only error messages that name a triggered BID or OFR upper or lower limit are forwarded.
		// They go to the message log under the investment id mapped from the parent account.
		String msg = strategy.getErrorMsg();
		if (msg.contains("触发BID上限") || msg.contains("触发BID下限") 
				|| msg.contains("触发OFR上限") || msg.contains("触发OFR下限")) {
			String invesId = fundService.getCcsInvesId(strategy.getParentExtAccntId());
			msgMng.logger(invesId,"策略异常 ", strategy.getErrorMsg());
		}
	}

	/**
	 * A null settings list means there are no contexts, so both the list and the map are emptied.
	 * Otherwise fresh strategy objects are built, each kept even if conversion throws. The list is
	 * then updated from them and pricing is subscribed for every strategy in it.
	 */
	private void updateData(List<ContextSettings> listInfo) throws InvalidProtocolBufferException {
		if (listInfo == null) {
			list.clear();
			map.clear();
			return;
		}
		List<XBondStrategy> listTmp = new ArrayList<>();
		for (ContextSettings info : listInfo) {
			XBondStrategy strategy = new XBondStrategy();
			try {
				strategy.update(info);
			} catch (Exception e) {
				logger.error("xbond strategy query parse faild",e);
			}
			listTmp.add(strategy);
		}
		list.update(listTmp);
		subYields(list.getList());
	}

	/**
	 * Builds the account and instrument parts, then picks the details by raw type. Types 11, 12
	 * and 13 use packXbondDetails with the type as exec mode. Types 161718, 16, 17 and 18 use
	 * packCustomDetails with the exec mode parsed from customBs, which throws
	 * NumberFormatException if customBs is not numeric. Any other type leaves details and exec
	 * mode unset. The context id is sent as the algo id.
	 */
	public ContextSettings getSettingsByStrategy(XBondStrategy strategy) throws MException {
		AccountSettings builderAcct = new AccountSettings();
		builderAcct.setParentExtAccntId(strategy.getParentExtAccntId());
		builderAcct.setExtFundAccntId(strategy.getExtFundAccntId());
		builderAcct.setExtSecAccntId(strategy.getExtSecAccntId());
		
		Instrument builderInst = new Instrument();
		builderInst.setSecurityId(strategy.getSecurityId());
		builderInst.setSymbol(strategy.getSecurityName());
		builderInst.setSecurityType(strategy.getSecurityType());
		builderInst.setMarket(strategy.getMarket());
		builderInst.setMarketGroup(MarketUtils.getMarketGroup(strategy.getMarket()));
		builderInst.setApplId("010");
		
		ContextSettings builderCt = new ContextSettings();
		builderCt.setName(strategy.getName());
		builderCt.setAlgoId(strategy.getContextId());
		builderCt.setOpUser(httpBaseApi.getHttpOpUser());
		switch (strategy.getType().getRaw()) {
		case "11":
		case "12":
		case "13":
			builderCt.setDetails(packXbondDetails(builderAcct, strategy, builderInst));
			builderCt.setExecModeType(Integer.parseInt(strategy.getType().getRaw()));
			break;
		case "161718":
		case "16":
		case "17":
		case "18":
			builderCt.setExecModeType(Integer.parseInt(strategy.getCustomBs()));
			builderCt.setDetails(packCustomDetails(builderAcct, strategy, builderInst));
		}
		builderCt.setTemplate(strategy.isTemplate());
		return builderCt;
	}

	private XbondContextSettings packXbondDetails(final AccountSettings builderAcct, XBondStrategy strategy, final Instrument builderInst) {
		SecuritySettings builderSec = new SecuritySettings();
		builderSec.setInstrument(builderInst);
		// Quantities are multiplied by this base before sending; for example, an askQty1 of 3
		// becomes 30000000.
		int base = 10000000;
		String code = strategy.getSecurityId();
		List<StrategyCondition> conds = new LinkedList<>();
		// Types other than 13 send four conditions: ask minus bid at levels 1 and 2, and the level
		// 1 ask and bid quantities, for example [X].ASK_1-[X].BID_1 for code X. Type 13 sends a
		// single quantity condition: the ask side when askQty1 is above zero, otherwise the bid
		// side. The same test later blanks the other side's formulas.
		if (!strategy.getType().getRaw().equals("13")) {
			String ask1MinusBid1 = new StringBuilder("[").append(code).append("].").append("ASK_1-")
					.append("[").append(code).append("].").append("BID_1").toString();
			conds.add(new StrategyCondition(ask1MinusBid1, strategy.getAsk1MinusBid1()));
			String ask2MinusBid2 = new StringBuilder("[").append(code).append("].").append("ASK_2-")
					.append("[").append(code).append("].").append("BID_2").toString();
			conds.add(new StrategyCondition(ask2MinusBid2, strategy.getAsk2MinusBid2()));

			String askQty1 = new StringBuilder("[").append(code).append("].").append("ASK_QTY_1").toString();
			conds.add(new StrategyCondition(askQty1, strategy.getAskQty1() * base));
			String bidQty1 = new StringBuilder("[").append(code).append("].").append("BID_QTY_1").toString();
			conds.add(new StrategyCondition(bidQty1, strategy.getBidQty1() * base));
		} else {
			if (strategy.getAskQty1() > 0) {
				String askQty1 = new StringBuilder("[").append(code).append("].").append("ASK_QTY_1").toString();
				conds.add(new StrategyCondition(askQty1, strategy.getAskQty1() * base));
			} else {
				String bidQty1 = new StringBuilder("[").append(code).append("].").append("BID_QTY_1").toString();
				conds.add(new StrategyCondition(bidQty1, strategy.getBidQty1() * base));
			}
		}

		builderSec.setStrategyCondition(conds);
		// Type 12 adds conditions on the summed level 1 and 2 quantities of each side.
		if (strategy.getType().getRaw().equals("12")) {
			String askQty1PlusAskQty2 = new StringBuilder("[").append(code).append("].").append("ASK_QTY_1+")
					.append("[").append(code).append("].").append("ASK_QTY_2").toString();
			conds.add(new StrategyCondition(askQty1PlusAskQty2, strategy.getAskQty1PlusAskQty2() * base));
			String bidQty1PlusBidQty2 = new StringBuilder("[").append(code).append("].").append("BID_QTY_1+")
					.append("[").append(code).append("].").append("BID_QTY_2").toString();
			conds.add(new StrategyCondition(bidQty1PlusBidQty2, strategy.getAskQty1PlusAskQty2() * base));
		}

		// The bid reference formula is the base price field plus the spread rounded to 4 decimals,
		// and the offer formula mirrors it by swapping BID and ASK and turning + into -. With code
		// X, base raw BID_1 and spread 0.05: round(500)/10000 gives 0.05, the bid formula is
		// [X].BID_1+0.0500 and the offer formula is [X].ASK_1-0.0500. A zero spread leaves just
		// the field.
		String formula = new StringBuilder("[").append(code).append("].").append(strategy.getBasePrice().getRaw()).toString();
		if (strategy.getSpread()!= 0.0) {
			BigDecimal bigDecimal = new BigDecimal((double)Math.round(strategy.getSpread() * 10000) / 10000);
			formula = new StringBuilder(formula).append("+").append(String.format("%.4f", bigDecimal)).toString();
		}
		builderSec.setBidRefPriceFormula(formula);
		if (formula.contains("BID")){
			builderSec.setOfferRefPriceFormula(formula.replace("BID", "ASK").replace("+", "-"));
		} else {
			builderSec.setOfferRefPriceFormula(formula.replace("ASK", "BID").replace("+", "-"));
		}
		
		builderSec.setQty(strategy.getQty() * base);
		// The double product is narrowed to int, so a deal limit above about 214.7 saturates at
		// Integer.MAX_VALUE.
		builderSec.setMaxAllowFilledQty((int) (strategy.getDealLimit() * base));
		builderSec.setSettlType(SettlType.NEXT_DAY_OR_TOM_OR_T_PLUS_1);
		builderSec.setHedgeSettlType(SettlType.NEXT_DAY_OR_TOM_OR_T_PLUS_1);
		
		// Only types 11 and 13 get hedge formulas and a hedge instrument, which is the same
		// instrument as the quoted one. Here the offer hedge formula is built first and the bid
		// formula is mirrored from it, the reverse of the reference formulas.
		if (StringUtils.belongto(strategy .getType().getRaw(), "11", "13")) {
			formula = new StringBuilder("[").append(code).append("].").append(strategy.getBasePriceHedge().getRaw()).toString();
			if (strategy.getSpreadHedge() != 0.0) {
				BigDecimal bigDecimal = new BigDecimal((double)Math.round(strategy.getSpreadHedge() * 10000) / 10000);
				formula = new StringBuilder(formula).append("+").append(String.format("%.4f", bigDecimal)).toString();
			}
			builderSec.setOfferHedgePriceFormula(formula);
			if (formula.contains("BID")){
				builderSec.setBidHedgePriceFormula(formula.replace("BID", "ASK").replace("+", "-"));
			} else {
				builderSec.setBidHedgePriceFormula(formula.replace("ASK", "BID").replace("+", "-"));
			}
			builderSec.setHedgeInstrument(builderInst);
		}

		// Type 13 quotes one side, so the formulas of the side without a quantity condition are
		// blanked.
		if (strategy.getType().getRaw().equals("13")) {
			if (strategy.getAskQty1() > 0) {
				builderSec.setBidRefPriceFormula("");
				builderSec.setBidHedgePriceFormula("");
			} else {
				builderSec.setOfferRefPriceFormula("");
				builderSec.setOfferHedgePriceFormula("");
			}
		}
		// The trader id is read from TraderModel's static field at the time of packing.
		builderSec.setCfetsTraderId(TraderModel.traderId);
		
		XbondContextSettings builderCtx = new XbondContextSettings();
		builderCtx.setAccount(builderAcct);
		builderCtx.setSecurity(builderSec);
		
		return builderCtx;
	}

	private CustomContextSettings packCustomDetails(final AccountSettings builderAcct, XBondStrategy strategy, final Instrument builderInst) {
		CustomSecuritySettings builderSec = new CustomSecuritySettings();
		builderSec.setInstrument(builderInst);
		// customBs 17 leaves the bid side unset and 16 leaves the offer side unset; any other
		// value fills both sides.
		if (!"17".equals(strategy.getCustomBs())) {
			String bifRefPriceFormula = strategy.getBidRefPriceFormula();
			// Spreads are divided by 100 and sent at scale 4, rounded half up: a bid spread of 1.5
			// gives 0.0150. An attacking bid subtracts the spread and an attacking offer adds it,
			// so with reference formula F and no attack, the bid formula is F+0.0150.
			BigDecimal bidSpdBig = new BigDecimal(strategy.getBidSpread() / 100.0).setScale(4, BigDecimal.ROUND_HALF_UP);
			String bidSpread = bidSpdBig.toString();
			String opBid = strategy.isAttackBuy() ? "-" : "+";
			builderSec.setBidRefPriceFormula(bifRefPriceFormula + opBid + bidSpread);
			builderSec.setBidUpLimit(strategy.getBidUpLimit());
			builderSec.setBidFloorLimit(strategy.getBidFloorLimit());
		}
		if (!"16".equals(strategy.getCustomBs())) {
			String offerRefPriceFormula = strategy.getOfferRefPriceFormula();
			BigDecimal askSpdBig = new BigDecimal(strategy.getAskSpread() / 100.0).setScale(4, BigDecimal.ROUND_HALF_UP);
			String askSpread = askSpdBig.toString();
			String opOffer = strategy.isAttackSell() ? "+" : "-";
			builderSec.setOfferRefPriceFormula(offerRefPriceFormula + opOffer + askSpread);
			builderSec.setOfferUpLimit(strategy.getOfferUpLimit());
			builderSec.setOfferFloorLimit(strategy.getOfferFloorLimit());
		}
		
		// The raw cancel type is parsed with Boolean.valueOf, so only the text true, in any case,
		// enables full-filled cancel.
		builderSec.setFullFilledCancel(Boolean.valueOf(strategy.getCancelType().getRaw()));
		builderSec.setBidPriceSlip(strategy.getBidPriceSlip() / 100.0);
		builderSec.setOfferPriceSlip(strategy.getBidPriceSlip() / 100.0);
		// Quantities are scaled by 1000 times 10000 and narrowed to int: a bid quantity of 2
		// becomes 20000000, and values above about 214.7 saturate at Integer.MAX_VALUE.
		builderSec.setBidQty((int) (strategy.getBidQty() * 1000.0 * 10000.0));
		builderSec.setOfferQty((int) (strategy.getAskQty() * 1000.0 * 10000.0));
		builderSec.setMaxAllowFilledQty((int) (strategy.getMaxDeal() * 1000.0 * 10000.0));
		builderSec.setSettlType(SettlType.NEXT_DAY_OR_TOM_OR_T_PLUS_1);
		builderSec.setCfetsTraderId(TraderModel.traderId);
		builderSec.setExposureEnable(false);
		builderSec.setDelay(true);
		
		// The hedge instrument is always taken from the hedge contract. Formulas, scales, timeout
		// and stop loss are set only when at least one hedge formula is non-empty; timeoutFill is
		// multiplied by 1000 (3 becomes 3000) and stoplossFill is divided by 100.
		HedgeSettings builderHedge = new HedgeSettings();
		Instrument HedgeInst = new Instrument();
		HedgeInst.setSecurityId(strategy.getHedgeContract().getCode());
		HedgeInst.setSymbol(strategy.getHedgeContract().getName());
		HedgeInst.setSecurityType(strategy.getHedgeContract().getType());
		HedgeInst.setMarket(strategy.getHedgeContract().getMarket());
		HedgeInst.setMarketGroup(MarketUtils.getMarketGroup(strategy.getHedgeContract().getMarket()));
		HedgeInst.setApplId("010");
		builderHedge.setHedgeInstrument(HedgeInst);
		if (!strategy.getBidHedgePriceFormula().isEmpty() || !strategy.getOfferHedgePriceFormula().isEmpty()) {
			builderHedge.setBidHedgePriceFormula(strategy.getBidHedgePriceFormula());
			builderHedge.setOfferHedgePriceFormula(strategy.getOfferHedgePriceFormula());
			builderHedge.setAlgoContractQtyScale(strategy.getMarketMakingCount());
			builderHedge.setHedgeContractQtyScale(strategy.getHedgeCount());
			builderHedge.setTimeoutFill(strategy.getTimeoutFill() * 1000);
			builderHedge.setStoplossFill(strategy.getStoplossFill() / 100.0);
			builderHedge.setHedgeSettlType(SettlType.NEXT_DAY_OR_TOM_OR_T_PLUS_1);
		}
		CustomContextSettings builderCtx = new CustomContextSettings();
		builderCtx.setAccount(builderAcct);
		builderCtx.setSecurity(builderSec);
		builderCtx.setHedge(builderHedge);
		return builderCtx;
	}

	/**
	 * Both add overloads send a NewCtxSettingsReq built by getSettingsByStrategy; the serialized
	 * form is first copied into a fresh XBondStrategy.
	 */
	public void addStrategy(XBondStrategy strategy) throws MException {
		NewCtxSettingsReq builder = new NewCtxSettingsReq();
		builder.setOpUser(httpBaseApi.getHttpOpUser());
		builder.setSettings(getSettingsByStrategy(strategy));
		builder.setServiceType("XBOND_MARKET_MAKING");
		api.addStrategy(builder);
	}

	public void addStrategy(XBondStrategySerialize strategySlize) throws MException {
		NewCtxSettingsReq builder = new NewCtxSettingsReq();
		builder.setOpUser(httpBaseApi.getHttpOpUser());
		XBondStrategy strategy = new XBondStrategy();
		strategy.update(strategySlize);
		builder.setSettings(getSettingsByStrategy(strategy));
		builder.setServiceType("XBOND_MARKET_MAKING");
		api.addStrategy(builder);
	}

	/**
	 * Sends the full settings rebuilt from the strategy, not only the changed fields.
	 */
	public void updateStrategy(XBondStrategy strategy) throws MException {
		UpdateCtxSettingsReq builder = new UpdateCtxSettingsReq();
		builder.setOpUser(httpBaseApi.getHttpOpUser());
		builder.setSettings(getSettingsByStrategy(strategy));
		builder.setServiceType("XBOND_MARKET_MAKING");
		api.updateStrategy(builder);
	}

	/**
	 * Deletes by algo id, which is the strategy context id.
	 */
	public void delStrategy(String market, String contextId) throws MException {
		DeleteCtxSettingsReq req = new DeleteCtxSettingsReq();
		req.setOpUser(httpBaseApi.getHttpOpUser());
		req.setAlgoId(contextId);
		req.setServiceType("XBOND_MARKET_MAKING");
		api.deleteStrategy(req);
	}

	/**
	 * Returns a map from algo id to error text for each context whose status is not 1; an empty
	 * map means no failures were reported. Error text comes from IErrorMsg, falling back to the
	 * error code label plus the number when it has none.
	 */
	public Map<String, String> startStrategy(List<String> listId) throws MException {
		StartContextReq req = new StartContextReq();
		req.setOpUser(httpBaseApi.getHttpOpUser());
		req.setServiceType("XBOND_MARKET_MAKING");
		req.getAlgoId().addAll(listId);
		StartContextResp resp = api.startStrategy(req);
		Map<String, String> map = new HashMap<>();
		if (resp.getCtxResp() == null) {
			return map;
		}
		for (CtxResp ctx : resp.getCtxResp()) {
			// 1 表示成功
			if (ctx.getStatus() != 1) {
				String errorInfo = msg.getMsg(ctx.getStatus());
				if (errorInfo.isEmpty()) {
					errorInfo = "错误码: " + ctx.getStatus();
				}
				map.put(ctx.getAlgoId(), errorInfo);
			}
		}
		return map;
	}

	/**
	 * Returns null without calling the service when market is empty; otherwise returns the same
	 * failure map as startStrategy.
	 */
	public Map<String, String> stopStrategy(String market, List<String> listId) throws MException {
		if (market.isEmpty()) {
			return null;
		}
		StopContextReq req = new StopContextReq();
		req.setOpUser(httpBaseApi.getHttpOpUser());
		req.setServiceType("XBOND_MARKET_MAKING");
		req.setAlgoId(listId);
		StopContextResp resp = api.stopStrategy(req);
		Map<String, String> map = new HashMap<>();
		if (resp.getCtxResp() == null) {
			return map;
		}
		for (CtxResp ctx : resp.getCtxResp()) {
			// 1 表示成功
			if (ctx.getStatus() != 1) {
				String errorInfo = msg.getMsg(ctx.getStatus());
				if (errorInfo.isEmpty()) {
					errorInfo = "错误码: " + ctx.getStatus();
				}
				map.put(ctx.getAlgoId(), errorInfo);
			}
		}
		return map;
	}

	public void stopAll() throws MException {
		// Sends one order mass cancel for the CBT market indicator, scoped to the current user,
		// trader and party, instead of stopping contexts one by one.
		OrderMassCancelRequest req = new OrderMassCancelRequest();
		req.setOpUser(httpBaseApi.getHttpOpUser());
		Instrument instrument = new Instrument();
		instrument.setMarketIndicator("CBT");
		req.setInstrument(instrument);
		req.setUserId(httpBaseApi.getHttpOpUser().getUserId());
		req.setTraderId(TraderModel.traderId);
		req.setPartyId(httpBaseApi.getHttpOpUser().getPartyId());
		tradeApi.orderMassCancel(req);
	}
	/**
	 * Linear scan of the list by context id that returns null when nothing matches. It does not
	 * use the map, so it also finds strategies not yet subscribed.
	 */
	public XBondStrategy getXBondStrategy(String contextId) {
		for (XBondStrategy strategy : list.getList()) {
			if (strategy.getContextId().equals(contextId)) {
				return strategy;
			}
		}
		return null;
	}

	/**
	 * Defers the base change notification to sdPush, so callers never notify listeners directly.
	 */
	@Override
	public void changed() {
		sdPush.schedule(e -> super.changed());
	}

	public ObservableList<XBondStrategy> getList() {
		return this.list.getList();
	}

	public final BooleanProperty statusChangedProperty() {
		return this.statusChanged;
	}

	public void statusChanged() {
		this.statusChanged.set(!this.statusChanged.get());
	}

	public XBondStrategy getCopyStrategy() {
		return copyStrategy;
	}

	public void setCopyStrategy(XBondStrategy copyStrategy) {
		this.copyStrategy = copyStrategy;
	}

	public BooleanProperty changedYieldProperty() {
		return this.changedYield;
	}

	public void changedYield() {
		this.changedYield.set(!this.changedYield.get());
	}
}
