/*
 * Keeps the client-side list of market-making strategies for the SBF_MARKET_MAKING service in step
 * with the server, and turns an edited strategy back into request settings. Full loads run on one
 * of two schedulers and replace the list through updateData. Pushed StrategyEvent messages add,
 * update or remove single entries. Both paths end in changed(), which hands the change
 * notification to a third scheduler. Add, update, start, stop and delete go straight to the
 * strategy service, while stopAll sends a mass order cancel through the trade service.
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
import cms.tmx.entity.trade.XSwapStrategy;
import cms.tmx.entity.trade.XSwapStrategySerialize;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.api.StrategyServiceApi;
import cms.tmx.http.api.strategy.api.TradeServiceNewApi;
import cms.tmx.http.api.strategy.dto.AccountSettings;
import cms.tmx.http.api.strategy.dto.ContextSettings;
import cms.tmx.http.api.strategy.dto.CtxResp;
import cms.tmx.http.api.strategy.dto.DeleteCtxSettingsReq;
import cms.tmx.http.api.strategy.dto.EventType;
import cms.tmx.http.api.strategy.dto.GetCtxSettingsReq;
import cms.tmx.http.api.strategy.dto.GetCtxSettingsResp;
import cms.tmx.http.api.strategy.dto.HedgeSettings;
import cms.tmx.http.api.strategy.dto.NewCtxSettingsReq;
import cms.tmx.http.api.strategy.dto.OrderMassCancelRequest;
import cms.tmx.http.api.strategy.dto.SecuritySettings;
import cms.tmx.http.api.strategy.dto.StartContextReq;
import cms.tmx.http.api.strategy.dto.StartContextResp;
import cms.tmx.http.api.strategy.dto.StopContextReq;
import cms.tmx.http.api.strategy.dto.StopContextResp;
import cms.tmx.http.api.strategy.dto.StrategyEvent;
import cms.tmx.http.api.strategy.dto.UpdateCtxSettingsReq;
import cms.tmx.http.api.strategy.dto.XSwapContextSettings;
import cms.tmx.http.query.PositionEffect;
import cms.tmx.http.utils.GsonFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.models.TraderModel;
import cms.tmx.utils.MarketUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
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

/**
 * As a singleton, every requester gets the same instance, so the strategy list and copyStrategy
 * are shared by all views that inject this model.
 */
@Singleton
@Creatable
public class XSwapStrategyModel extends MxModel {
  @Inject
  private StrategyServiceApi api;
  @Inject
  private HttpBaseApi httpBaseApi;
  @Inject
  private TradeServiceNewApi tradeApi;

  public BooleanProperty statusChanged = new SimpleBooleanProperty();

  @Inject
  protected IBaseApi iba;

  @Inject
  protected MObjFactory of;

  @Inject
  private MEventService es;
  @Inject
  protected MScheduler sdFullQuery;
  @Inject
  protected MScheduler sdSpecQuery;
  @Inject
  protected MScheduler sdPush;
  @Inject
  private MxAlert alert;

  private static final int FULL_QUERY_INTERVAL = 1000;
  private static final int SPEC_QUERY_INTERVAL = 1000;

  private static final int PUSH_INTERVAL = 1000;

  public Map<XSwapStrategy, List<String>> strategySecurities = new HashMap<>();

  public Map<String, List<XSwapStrategy>> securityStrategies = new HashMap<>();
  public static StringProperty refreshTime = new SimpleStringProperty("");
  private MxList<XSwapStrategy> list = new MxList<>();

  private XSwapStrategy copyStrategy;

  protected Gson gson = GsonFactory.getInstance();

  /**
   * Kept in a field so that init subscribes one fixed handler object, which forwards each event to
   * onPush.
   */
  private MEventHandler handler = (event) -> onPush(event);

  @Inject
  private IErrorMsg msg;

  /**
   * Runs after injection, so the scheduler intervals and the push subscription are set up before
   * the model is used.
   */
  @PostConstruct
  public void init() {
    sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
    sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
    sdPush.setInterval(PUSH_INTERVAL);
    // Events on this topic reach onPush through handler.
    es.subscribe("uap.push.StrategyEvent", handler);
  }

  /**
   * The full query (the library's, templates too) and the execution pane's (no templates) go
   * through separate schedulers, so the two kinds run independently of each other.
   */
  public void query(boolean all) {
    // true picks the full-query scheduler and false the spec one; both then run fullQuery with the
    // same flag.
    MScheduler sdQuery = all ? sdFullQuery : sdSpecQuery;
    sdQuery.schedule(event -> {
      try {
        fullQuery(all);
      } catch (IOException | MException e) {
        logger.error("xbond strategy query faild", e);
        // The alert goes through Platform.runLater so the dialog is shown on the JavaFX
        // application thread.
        Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
      }
    });
  }

  /**
   * 查询 strategy
   * @throws IOException
   * @throws MException
   */
  public synchronized void fullQuery(boolean all) throws IOException, MException {
    // The method is synchronized on the model, so a full query and a spec query that run at once
    // take turns and never interleave their writes to the list.
    GetCtxSettingsReq req = new GetCtxSettingsReq();
    req.setOpUser(httpBaseApi.getHttpOpUser());
    req.setServiceType("SBF_MARKET_MAKING");
    // Template flag follows "all": true asks for the template settings too, false for none.
    req.setTemplate(all);
    req.setPage(httpBaseApi.getHttpDefPage());
    GetCtxSettingsResp resp = api.getStrategy(req);
    // The server result replaces the whole list, and a null settings list empties it.
    updateData(resp.getSettings());
    changed();
  }

  /**
   * push策略更新
   * @param event
   */
  protected void onPush(MEvent event) {
    // The payload is turned back into text with String.valueOf and parsed as a StrategyEvent. Its
    // details string is then parsed a second time as ContextSettings.
    JsonElement obj = (JsonElement) event.getObj();
    StrategyEvent strategyEvent = gson.fromJson(String.valueOf(obj), StrategyEvent.class);
    if (strategyEvent.getType().equals(EventType.NOTICE)) {
      return; // 无关信息
    }
    ContextSettings context = gson.fromJson(strategyEvent.getDetails(), ContextSettings.class);
    // Only events whose exec mode type, as text, is found inside the string "200,201,202" go on.
    // For example, 201 passes and 100 is dropped.
    if(!"200,201,202".contains(String.valueOf(context.getExecModeType()))) {
      return;
    }
    // The new object serves as the lookup key for list.get and list.remove. On UPDATE its fields
    // are copied into the existing entry, so the same entry object stays in the list.
    XSwapStrategy strategy = new XSwapStrategy();
    strategy.update(context);
    if (strategyEvent.getType().equals(EventType.ADD)) {
      list.add(strategy);
    } else if (strategyEvent.getType().equals(EventType.UPDATE)) {
      XSwapStrategy old = list.get(strategy);
      old.update(strategy);
    } else if (strategyEvent.getType().equals(EventType.DELETE)) {
      list.remove(strategy);
    }
    changed();
  }

  /**
   * XSwap策略查询数据解析
   * @param listInfo
   * @throws InvalidProtocolBufferException 
   */
  private void updateData(List<ContextSettings> listInfo) throws InvalidProtocolBufferException {
    // A null input clears the list here; fullQuery still calls changed() afterwards.
    if (listInfo == null) {
      list.clear();
      return;
    }
    List<XSwapStrategy> listTmp = new ArrayList<>();
    for (ContextSettings info : listInfo) {
      XSwapStrategy strategy = new XSwapStrategy();
      try {
        strategy.update(info);
      } catch (Exception e) {
        logger.error("xswap strategy parse faild", e);
      }
      listTmp.add(strategy);
    }
    list.update(listTmp);
  }


  /**
   * Builds the settings for both add and update. Account ids and an instrument fixed as
   * FORWARD/XcfeXSwap with appl id 010 go into the details through packDetails.
   */
  public ContextSettings getSettingsByStrategy(XSwapStrategy strategy) throws MException {
    AccountSettings builderAcct = new AccountSettings();
    builderAcct.setParentExtAccntId(strategy.getParentExtAccntId());
    builderAcct.setExtFundAccntId(strategy.getExtFundAccntId());
    builderAcct.setExtSecAccntId(strategy.getExtSecAccntId());

    Instrument builderInst = new Instrument();
    builderInst.setSecurityId(strategy.getSecurityId());
    builderInst.setSymbol(strategy.getSecurityName());
    builderInst.setSecurityType("FORWARD");
    builderInst.setSecuritySubType("XcfeXSwap");

    builderInst.setMarket(strategy.getMarket());
    builderInst.setMarketGroup(MarketUtils.getMarketGroup(strategy.getMarket()));
    builderInst.setApplId("010");

    ContextSettings builderCt = new ContextSettings();
    builderCt.setName(strategy.getName());
    builderCt.setAlgoId(strategy.getContextId());
    builderCt.setOpUser(httpBaseApi.getHttpOpUser());
    // The four known type codes all act the same way: exec mode type is customBs parsed as an int
    // (for example, "202" gives 202), and details come from packDetails. Any other code leaves
    // both unset. A non-numeric customBs makes parseInt throw NumberFormatException.
    switch (strategy.getType().getRaw()) {
    case "200":
      builderCt.setExecModeType(Integer.parseInt(strategy.getCustomBs()));
      builderCt.setDetails(packDetails(builderAcct, strategy, builderInst));
      break;
    case "201":
      builderCt.setExecModeType(Integer.parseInt(strategy.getCustomBs()));
      builderCt.setDetails(packDetails(builderAcct, strategy, builderInst));
      break;
    case "202":
      builderCt.setExecModeType(Integer.parseInt(strategy.getCustomBs()));
      builderCt.setDetails(packDetails(builderAcct, strategy, builderInst));
      break;
    case "200201202":
      builderCt.setExecModeType(Integer.parseInt(strategy.getCustomBs()));
      builderCt.setDetails(packDetails(builderAcct, strategy, builderInst));
      break;
    }
    // The template flag is copied whatever the type code is.
    builderCt.setTemplate(strategy.isTemplate());
    return builderCt;
  }

  /**
   * customBs picks which sides are filled: "200" fills only the bid fields, "201" only the offer
   * fields, and any other value fills both.
   */
  private XSwapContextSettings packDetails(AccountSettings builderAcct, XSwapStrategy strategy,
      Instrument builderInst) {
    SecuritySettings builderSec = new SecuritySettings();
    builderSec.setPositionEffect(PositionEffect.deserialize(strategy.getPositionEffect().getRaw()));
    builderSec.setInstrument(builderInst);
    // The instrument is written into the benchmark returned by the strategy before that benchmark
    // is attached, so the strategy's benchmark is changed as a side effect.
    strategy.getActiveBenchmark().setInstrument(builderInst);
    builderSec.setPricSetting(strategy.getActiveBenchmark());
    if (!"201".equals(strategy.getCustomBs())) {
      String bifRefPriceFormula = strategy.getBidRefPriceFormula();
      // The spread is rounded half-up to four places and appended with a sign to the reference
      // formula. For example, formula F with spread 0.12345 and attackBuy false gives "F-0.1235".
      BigDecimal bidSpdBig = new BigDecimal(strategy.getBidSpread()).setScale(4, BigDecimal.ROUND_HALF_UP);
      String bidSpread = bidSpdBig.toString();
      // On the bid side, attackBuy adds the spread and otherwise it is subtracted.
      String opBid = strategy.isAttackBuy() ? "+" : "-";
      builderSec.setBidRefPriceFormula(bifRefPriceFormula + opBid + bidSpread);
      builderSec.setBidUpLimit(strategy.getBidUpLimit()); // 买向价格上限
      builderSec.setBidFloorLimit(strategy.getBidFloorLimit()); // 买向价格下限
      // The quantity is scaled by 1000 × 10000 = 1e7 and truncated to int, so 0.5 gives 5000000.
      // Under Java's narrowing rules, values above about 214.7 clamp to Integer.MAX_VALUE.
      builderSec.setBidQty(
          (int) (strategy.getBidQty() * 1000.0 * 10000.0)); // 买向数量
    }
    if (!"200".equals(strategy.getCustomBs())) {
      String offerRefPriceFormula = strategy.getOfferRefPriceFormula();
      BigDecimal askSpdBig = new BigDecimal(strategy.getAskSpread()).setScale(4, BigDecimal.ROUND_HALF_UP);
      String askSpread = askSpdBig.toString();
      // The offer side signs the other way from the bid side: attackSell subtracts the spread and
      // otherwise it is added.
      String opOffer = strategy.isAttackSell() ? "-" : "+";
      builderSec.setOfferRefPriceFormula(offerRefPriceFormula + opOffer + askSpread);
      builderSec.setOfferUpLimit(strategy.getOfferUpLimit());
      builderSec.setOfferFloorLimit(strategy.getOfferFloorLimit());
      builderSec.setOfferQty(
          (int) (strategy.getOfferQty() * 1000.0 * 10000.0));
    }
    // Boolean.valueOf is true only for "true" in any letter case; any other raw value gives false.
    builderSec.setFullFilledCancel(Boolean.valueOf(strategy.getCancelType().getRaw()));

    builderSec.setBidPriceSlip(strategy.getBidPriceSlip());
    builderSec.setOfferPriceSlip(strategy.getBidPriceSlip());
    // The maximum deal uses the same 1e7 scaling and int truncation as the bid and offer
    // quantities.
    builderSec.setMaxAllowFilledQty(
        (int) (strategy.getMaxDeal() * 1000.0 * 10000.0));
    // The trader id is read from the static TraderModel field at the moment the settings are
    // built.
    builderSec.setCfetsTraderId(TraderModel.traderId);
    HedgeSettings builderHedge = new HedgeSettings();
    strategy.getHedgeBenchmark().setInstrument(builderInst);
    builderHedge.setPricSetting(strategy.getHedgeBenchmark());
    builderHedge.setBid1HedgePriceFormula(strategy.getBid1HedgePriceFormula());
    builderHedge.setBid2HedgePriceFormula(strategy.getBid2HedgePriceFormula());
    builderHedge.setOffer1HedgePriceFormula(strategy.getOffer1HedgePriceFormula());
    builderHedge.setOffer2HedgePriceFormula(strategy.getOffer2HedgePriceFormula());
    XSwapContextSettings builderCtx = new XSwapContextSettings();
    builderCtx.setAccount(builderAcct);
    builderCtx.setSecurity(builderSec);
    builderCtx.setHedge(builderHedge);
    return builderCtx;
  }

  /**
   * add strategy
   * @param strategy
   * @throws MException
   */
  public void addStrategy(XSwapStrategy strategy) throws MException {
    NewCtxSettingsReq builder = new NewCtxSettingsReq();
    builder.setOpUser(httpBaseApi.getHttpOpUser());
    builder.setSettings(getSettingsByStrategy(strategy));
    builder.setServiceType("SBF_MARKET_MAKING");
    api.addStrategy(builder);
  }

  public void addStrategy(XSwapStrategySerialize strategySlize) throws MException {
    NewCtxSettingsReq builder = new NewCtxSettingsReq();
    builder.setOpUser(httpBaseApi.getHttpOpUser());
    XSwapStrategy strategy = new XSwapStrategy();
    // The serialised form is first copied into a fresh XSwapStrategy so that it goes through the
    // same settings builder as the other overload.
    strategy.update(strategySlize);
    builder.setSettings(getSettingsByStrategy(strategy));
    builder.setServiceType("SBF_MARKET_MAKING");
    api.addStrategy(builder);
  }

  /**
   * update strategy
   * @param strategy
   * @throws MException
   */
  public void updateStrategy(XSwapStrategy strategy) throws MException {
    UpdateCtxSettingsReq builder = new UpdateCtxSettingsReq();
    builder.setOpUser(httpBaseApi.getHttpOpUser());
    builder.setSettings(getSettingsByStrategy(strategy));
    builder.setServiceType("SBF_MARKET_MAKING");
    api.updateStrategy(builder);
  }

  /**
   * delete strategy
   * @param market
   * @throws MException
   */
  public void delStrategy(String market, String contextId) throws MException {
    DeleteCtxSettingsReq req = new DeleteCtxSettingsReq();
    req.setOpUser(httpBaseApi.getHttpOpUser());
    req.setAlgoId(contextId);
    req.setServiceType("SBF_MARKET_MAKING");
    api.deleteStrategy(req);
  }

  /**
   * 批量启动
   * @param listId
   * @throws MException
   */
  public Map<String, String> startStrategy(List<String> listId) throws MException {
    // Status 1 counts as success. Every other status adds a contextId → message entry, falling
    // back to the raw code when IErrorMsg has no text. An empty map therefore means no failure was
    // reported, which also covers a response with no ctx list.
    StartContextReq req = new StartContextReq();
    req.setOpUser(httpBaseApi.getHttpOpUser());
    req.setServiceType("SBF_MARKET_MAKING");
    req.getAlgoId().addAll(listId);
    StartContextResp resp = api.startStrategy(req);
    Map<String, String> map = new HashMap<>();
    if (resp.getCtxResp() == null) {
      return map;
    }
    for (CtxResp ctx : resp.getCtxResp()) {
      if (ctx.getStatus() != 1) {// 非成功状态
        String errorInfo = msg.getMsg(ctx.getStatus());
        if (errorInfo.isEmpty()) {
          errorInfo = "错误码: " + ctx.getStatus();
        }
        map.put(ctx.getContextId(), errorInfo);
      }
    }
    return map;
  }

  /**
   * 批量暂停
   * @param market
   * @param listId
   * @throws MException
   */
  public Map<String, String> stopStrategy(String market, List<String> listId) throws MException {
    // An empty market sends no request and returns null, while every other path returns a map, so
    // callers must handle both.
    if (market.isEmpty()) {
      return null;
    }
    StopContextReq req = new StopContextReq();
    req.setOpUser(httpBaseApi.getHttpOpUser());
    req.setServiceType("SBF_MARKET_MAKING");
    req.setAlgoId(listId);
    StopContextResp resp = api.stopStrategy(req);
    Map<String, String> map = new HashMap<>();
    if (resp.getCtxResp() == null) {
      return map;
    }
    for (CtxResp ctx : resp.getCtxResp()) {
      // Failed contexts are collected the same way as in startStrategy.
      if (ctx.getStatus() != 1) { // 非成功状态
        String errorInfo = msg.getMsg(ctx.getStatus());
        if (errorInfo.isEmpty()) {
          errorInfo = "错误码: " + ctx.getStatus();
        }
        map.put(ctx.getContextId(), errorInfo);
      }
    }
    return map;
  }

  // 全部暂停
  public void stopAll() throws MException {
    // Cancels orders for the SBFWD market indicator on behalf of the current user, trader and
    // party, rather than stopping strategies one by one.
    OrderMassCancelRequest req = new OrderMassCancelRequest();
    req.setOpUser(httpBaseApi.getHttpOpUser());
    Instrument instrument = new Instrument();
    instrument.setMarketIndicator("SBFWD");
    req.setInstrument(instrument);
    req.setUserId(httpBaseApi.getHttpOpUser().getUserId());
    req.setTraderId(TraderModel.traderId);
    req.setPartyId(httpBaseApi.getHttpOpUser().getPartyId());
    tradeApi.orderMassCancel(req);
  }

  /**
   * 根据id获取策略
   * @param contextId
   * @return
   */
  public XSwapStrategy getXSwapStrategy(String contextId) {
    // This is a linear scan that returns the first entry with a matching context id, or null if
    // none matches.
    for (XSwapStrategy strategy : list.getList()) {
      if (strategy.getContextId().equals(contextId)) {
        return strategy;
      }
    }
    return null;
  }

  @Override
  public void changed() {
    // The notification is handed to the push scheduler instead of being fired directly, for both
    // full queries and pushes.
    sdPush.schedule(e -> super.changed());
  }

  // 获取数据列表
  public ObservableList<XSwapStrategy> getList() {
    return list.getList();
  }

  public final BooleanProperty statusChangedProperty() {
    return statusChanged;
  }

  public void statusChanged() {
    // The flag is flipped on every call, so listeners see a change each time while the value
    // itself carries no meaning.
    statusChanged.set(!statusChanged.get());
  }

  public XSwapStrategy getCopyStrategy() {
    return copyStrategy;
  }

  public void setCopyStrategy(XSwapStrategy copyStrategy) {
    this.copyStrategy = copyStrategy;
  }
}
