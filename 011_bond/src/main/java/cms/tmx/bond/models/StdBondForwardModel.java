/*
 * Keeps the client-side list of standard bond forward arbitrage strategy templates, split into an
 * automatic and a manual group, and sends add, update, delete, start and stop requests for them to
 * the strategy service. get() reloads both groups from the server. A background task started in
 * init refreshes their live quote fields every five seconds from quote snapshots, matching each
 * snapshot to strategies by pricing job id. getContextSettings turns a StdBondForward into the
 * payload that add and update both send. get, getRoot and the quote refresh all read the group
 * header items built in init, so init must run first.
 */
package cms.tmx.bond.models;

import cms.tmx.core.MConfService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.strategy.StdBondForward;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.pricingit.FeederServiceApi;
import cms.tmx.http.api.pricingit.ListQuoteSnapshotsReq;
import cms.tmx.http.api.pricingit.ListQuoteSnapshotsResp;
import cms.tmx.http.api.pricingit.Quote;
import cms.tmx.http.api.pricingit.QuoteSnapshot;
import cms.tmx.http.api.strategy.api.StrategyServiceApi;
import cms.tmx.http.api.strategy.dto.AccountSettings;
import cms.tmx.http.api.strategy.dto.ContextSettings;
import cms.tmx.http.api.strategy.dto.DeleteCtxSettingsReq;
import cms.tmx.http.api.strategy.dto.ExecMode;
import cms.tmx.http.api.strategy.dto.ExecModeType;
import cms.tmx.http.api.strategy.dto.GetCtxSettingsReq;
import cms.tmx.http.api.strategy.dto.GetCtxSettingsResp;
import cms.tmx.http.api.strategy.dto.LegParams;
import cms.tmx.http.api.strategy.dto.NewCtxSettingsReq;
import cms.tmx.http.api.strategy.dto.Party;
import cms.tmx.http.api.strategy.dto.PartySub;
import cms.tmx.http.api.strategy.dto.SdfArbitrageContextSetting;
import cms.tmx.http.api.strategy.dto.StartContextReq;
import cms.tmx.http.api.strategy.dto.StartContextResp;
import cms.tmx.http.api.strategy.dto.StopContextReq;
import cms.tmx.http.api.strategy.dto.StopContextResp;
import cms.tmx.http.api.strategy.dto.UpdateCtxSettingsReq;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.models.TraderModel;
import cms.tmx.utils.MarketUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class StdBondForwardModel extends MxModel {
  /**
   * While true, the scheduled poll in init skips both the quote refresh and its changed() call;
   * being static, one setting pauses the poll of every instance.
   */
  public static boolean isEditting = false;
  
  private static final Logger logger = LogManager.getLogger(BondForwardPricingModel.class);
  
  @Inject
  private StrategyServiceApi api;
  
  @Inject
  private FeederServiceApi feederService;
  
  private ObservableList<TreeItem<StdBondForward>> list = FxUtils.newList();
  
  public ObservableList<TreeItem<StdBondForward>> getList() {
    return list;
  }
  
  @Inject protected HttpBaseApi iba;
  
  @Inject
  private ScheduledExecutorService ses;
  
  @Inject private MObjFactory of;
  
  @Inject private MConfService cs;
  
  @PostConstruct
  private void init(){
    // The two group headers are built before the poll is scheduled, as its first run starts at
    // once and refreshStrategy reads autoItem and manualItem.
    auto = of.create(StdBondForward.class);
    autoItem = new TreeItem<StdBondForward>(auto);
    
    manual = of.create(StdBondForward.class);
    manualItem = new TreeItem<StdBondForward>(manual);
    
    // Polls quotes every 5 seconds starting at once; skipped while isEditting is set so refreshed
    // values don't overwrite fields being edited. An MException or a runtime exception only skips
    // this round's quote refresh, changed() still fires.
    ses.scheduleAtFixedRate(() -> {
      if(!isEditting) {
        try {
          queryQuotes();
        } catch (MException | RuntimeException e) {
          e.printStackTrace();
        }
        changed();
      }
    }, 0, 5, TimeUnit.SECONDS);
  }
  
  public void get() throws MException, IOException {
    // Asks only for template settings of the SDF arbitrage exec mode type in market XCFE and
    // market group IB, on behalf of the current operator user.
    GetCtxSettingsReq builder = new GetCtxSettingsReq();
    
    builder.setOpUser(iba.getHttpOpUser());
    builder.setMarket("XCFE");
    builder.setMarketGroup("IB");
    
    // exec mode type
    builder.setExecModeType(ExecModeType.EXEC_MODE_TYPE_SDF_ARBITRAGE.getValue());
    builder.setTemplate(true);
    
    GetCtxSettingsResp resp = api.getStrategy(builder);
    
    List<ContextSettings> jobs = resp.getSettings();
    
    // Both groups are emptied and listeners notified, and the quote query is skipped since no
    // strategy is left to update.
    if(jobs == null) {
      // no settings found
      autoItem.getChildren().clear();
      manualItem.getChildren().clear();
      changed();
      return;
    }
    
    autoItem.getChildren().clear();
    manualItem.getChildren().clear();
    
    StdBondForward strategy;
    // Each setting becomes a fresh StdBondForward, and one whose exec mode is neither automatic
    // nor manual is left out of both groups.
    for (ContextSettings job : jobs) {
      strategy = of.create(StdBondForward.class);
      strategy.update(job);
      if(strategy.getExecMode() == ExecMode.kAutoMaticExecMode) {
        autoItem.getChildren().add(new TreeItem<StdBondForward>(strategy));
      } else if(strategy.getExecMode() == ExecMode.kManualExecMode) {
        manualItem.getChildren().add(new TreeItem<StdBondForward>(strategy));
      }

    }
    
    // Orders each group by contextId descending as strings, so ids 9, 2 and 10 come out as 9, 2,
    // 10, because the comparison is lexicographic, not numeric; a null contextId throws
    // NullPointerException here.
    autoItem.getChildren().sort((o1, o2) -> {
      return o2.getValue().getContextId().compareTo(o1.getValue().getContextId());
    });
    
    manualItem.getChildren().sort((o1, o2) -> {
      return o2.getValue().getContextId().compareTo(o1.getValue().getContextId());
    });
    
    // Fills the live price fields of the strategy objects just created before listeners see them;
    // an MException here propagates out of get() after the groups have already been rebuilt.
    queryQuotes();
    
    changed();
  }
  
  /**
   * Builds the payload without calling the server: account ids and party id come from
   * configuration, the trader sub-party from the static TraderModel.traderId, and each
   * instrument's market group is derived from its market via MarketUtils.
   */
  public ContextSettings getContextSettings(StdBondForward params) {
    
    Instrument security = new Instrument();
    security.setSecurityId(params.getInstSecId());
    security.setMarket(params.getMarket());
    security.setMarketGroup(MarketUtils.getMarketGroup(params.getMarket()));
    
    SdfArbitrageContextSetting bondForward = new SdfArbitrageContextSetting();
    bondForward.setPricingJobId(params.getPricingJobId());
    AccountSettings account = new AccountSettings();
    account.setExtFundAccntId(cs.getValue("extFundAccntId"));
    account.setExtSecAccntId(cs.getValue("extSecAccntId"));
    bondForward.setAccount(account);
    Party party = new Party();
    party.setPartyId(cs.getValue("partyId"));
    party.setPartyRole("EXECUTING_FIRM");
    PartySub sub = new PartySub();
    sub.setPartySubId(TraderModel.traderId);
    sub.setPartySubIdType("PERSON");
    party.getPartySub().add(sub);
    bondForward.getParty().add(party);
    bondForward.setInstrument(security);
    bondForward.setBidPrice(params.getCleanBid());
    bondForward.setOfferPrice(params.getCleanOfr());
    // One irr value feeds both bid and offer IRR, and slip and spread below follow the same
    // pattern, while prices and quantities keep separate bid and offer values.
    bondForward.setBidIrr(params.getIrr());
    bondForward.setOfferIrr(params.getIrr());
    bondForward.setBidSlip(params.getSlip());
    bondForward.setOfferSlip(params.getSlip());
    bondForward.setBidQty(params.getQtyBid());
    bondForward.setOfferQty(params.getQtyOfr());
    bondForward.setBidMaxAllowFilledQty(params.getQtyBidMax());
    bondForward.setOfferMaxAllowFilledQty(params.getQtyOfrMax());
    bondForward.setBidSpread(params.getSpread());
    bondForward.setOfferSpread(params.getSpread());
    // Any exec mode other than automatic, null included, is sent as manual.
    if(ExecMode.kAutoMaticExecMode == params.getExecMode()) {
      bondForward.setExecMode(ExecMode.kAutoMaticExecMode);
    } else {
      bondForward.setExecMode(ExecMode.kManualExecMode);
    }
    
    // The active leg is added to the leg list before the inactive one further down, so it sits at
    // index 0 and the inactive leg at index 1.
    LegParams legActive = new LegParams();
    Instrument securityAct = new Instrument();
    securityAct.setSecurityId(params.getActiveSecId());
    securityAct.setMarket(params.getActiveMarket());
    securityAct.setMarketGroup(MarketUtils.getMarketGroup(params.getActiveMarket()));
    
    legActive.setInstrument(securityAct);
    securityAct.setSecurityId(params.getActiveSecId());
    legActive.setBidYtm(params.getActiveBidYield());
    legActive.setOfferYtm(params.getActiveOfferYield());
    legActive.setBidSource(params.getActiveBidSource());
    legActive.setOfferSource(params.getActiveOfferSource());
    
    LegParams legInactive = new LegParams();
    Instrument securityInact = new Instrument();
    securityInact.setSecurityId(params.getInactiveSecId());
    securityInact.setMarket(params.getInactiveMarket());
    securityInact.setMarketGroup(MarketUtils.getMarketGroup(params.getInactiveMarket()));
    
    legInactive.setInstrument(securityInact);
    legInactive.setBidYtm(params.getInactiveBidYield());
    legInactive.setOfferYtm(params.getInactiveOfferYield());
    legInactive.setBidSource(params.getInactiveBidSource());
    legInactive.setOfferSource(params.getInactiveOfferSource());
    
    bondForward.getLeg().add(legActive);
    bondForward.getLeg().add(legInactive);
    
    // Marks the settings as a template of the SDF arbitrage exec mode type, the same values get()
    // filters on.
    ContextSettings builderCt = new ContextSettings();
    builderCt.setDetails(bondForward);
    
    builderCt.setOpUser(iba.getHttpOpUser());
    builderCt.setTemplate(true);
    builderCt.setExecModeType(ExecModeType.EXEC_MODE_TYPE_SDF_ARBITRAGE.getValue());
    
    return builderCt;
  }
  
  /**
   * No contextId is set for a new strategy. The local tree is not touched here; new items only
   * appear after a later get().
   */
  public OpStatus add(StdBondForward params) throws MException {
    
    ContextSettings builderCt = getContextSettings(params);
    
    NewCtxSettingsReq req = new NewCtxSettingsReq();
    req.setOpUser(iba.getHttpOpUser());
    req.setSettings(builderCt);
    req.setMarketGroup(MarketUtils.getMarketGroup(params.getMarket()));
    
    return api.addStrategy(req);
  }
  
  public OpStatus update(StdBondForward params) throws MException {
    ContextSettings builderCt = getContextSettings(params);
    
    // The contextId goes in as algoId to name the existing context; the rest of the payload is
    // built exactly as for add.
    builderCt.setAlgoId(params.getContextId());
    UpdateCtxSettingsReq req = new UpdateCtxSettingsReq();
    req.setOpUser(iba.getHttpOpUser());
    req.setSettings(builderCt);
    req.setMarketGroup(MarketUtils.getMarketGroup(params.getMarket()));
    
    return api.updateStrategy(req);
  }
  
  public OpStatus delete(StdBondForward params) throws MException {
    // Only the contextId and the market group are sent to identify the strategy to remove.
    DeleteCtxSettingsReq req = new DeleteCtxSettingsReq();
    req.setOpUser(iba.getHttpOpUser());
    req.setAlgoId(params.getContextId());
    req.setMarketGroup(MarketUtils.getMarketGroup(params.getMarket()));
    
    return api.deleteStrategy(req);
  }
  
  public StartContextResp start(String market, List<String> ids) throws MException {
    // An empty market returns null without sending anything, so callers must handle a null
    // response; a null market throws NullPointerException here. The ids go in as algoIds, the
    // field update and delete fill from contextId, all under one market group.
    if (market.isEmpty()) {
      return null;
    }
    StartContextReq req = new StartContextReq();
    req.setOpUser(iba.getHttpOpUser());
    req.setAlgoId(ids);
    req.setMarketGroup(MarketUtils.getMarketGroup(market));
    
    return api.startStrategy(req);
  }
  
  public StopContextResp stop(String market, List<String> ids) throws MException {
    // Same guard as start: an empty market gives null and no request.
    if (market.isEmpty()) {
      return null;
    }
    StopContextReq req = new StopContextReq();
    req.setOpUser(iba.getHttpOpUser());
    req.setAlgoId(ids);
    req.setMarketGroup(MarketUtils.getMarketGroup(market));
    return api.stopStrategy(req);
  }
  
  /**
   * Placeholder strategies serving only as values of the two group header items; getRoot writes
   * their labels into instSecId.
   */
  StdBondForward auto;
  TreeItem<StdBondForward> autoItem;
  
  StdBondForward manual;
  TreeItem<StdBondForward> manualItem;
  
  // add the non-empty auto and manual nodes to a root node
  public TreeItem<StdBondForward> getRoot() {
    // A new root is built on each call while the two group nodes are reused, so with no strategies
    // at all the root has no children.
    TreeItem<StdBondForward> root = new TreeItem<StdBondForward>();
    auto.setInstSecId("-自动");
    manual.setInstSecId("-手动");
    
    if (autoItem.getChildren().size() > 0) {
      root.getChildren().add(autoItem);
    }
    if (manualItem.getChildren().size() > 0) {
      root.getChildren().add(manualItem);
    }
    return root;
  }
  
  private void queryQuotes() throws MException {
    
    // Sends a request with no fields set and applies every returned snapshot to the strategies; a
    // null snapshot list throws NullPointerException in the loop.
    ListQuoteSnapshotsReq request = new ListQuoteSnapshotsReq();

    ListQuoteSnapshotsResp response = null;

    response = feederService.listQuoteSnapshots(request);

    List<QuoteSnapshot> quotes = response.getSnapshots();
    for (QuoteSnapshot quote : quotes) {
      refreshStrategy(quote);
    }
  }

  /**
   * Copies one snapshot's prices into every strategy in either group whose pricingJobId equals the
   * quote id, so strategies sharing a job id are all updated.
   */
  private void refreshStrategy(QuoteSnapshot snapshot) {

    Quote quote = snapshot.getQuote();

    if (quote.getInstrument() == null) {
      return;
    }

    // Works on a copy of both groups' children, so changes to the tree during the loop don't
    // disturb it; this local list shadows the field of the same name.
    List<TreeItem<StdBondForward>> list = new ArrayList<TreeItem<StdBondForward>>();
    list.addAll(autoItem.getChildren());
    list.addAll(manualItem.getChildren());
    for (TreeItem<StdBondForward> item : list) {
      StdBondForward strategy = item.getValue();
      if (!strategy.getPricingJobId().equals(quote.getQuoteId())) {
        continue;
      }

      // Each value is rounded to four decimals by formatting and parsing back, for example
      // 101.234567 becomes 101.2346.
      strategy.setRefBidPx(Double.valueOf(String.format("%.4f", quote.getBidCleanPx())));
      strategy.setRefOfferPx(Double.valueOf(String.format("%.4f", quote.getOfferCleanPx())));

      // A：A买B卖，B：B买A卖
      if (quote.getQuoteType().equals("A")) {
        strategy.setProjectBid("A");
        strategy.setProjectOffer("B");
      }
      // A quote type other than A or B leaves projectBid and projectOffer as they were.
      if (quote.getQuoteType().equals("B")) {
        strategy.setProjectBid("B");
        strategy.setProjectOffer("A");
      }

      List<Quote> underlyings = snapshot.getUnderlyings();

      // Underlying 0 feeds the active leg; yields are scaled by 100, so 0.02845 is stored as
      // 2.845.
      if (underlyings.size() > 0) {
        strategy.setActiveBidYieldCalc(Double.valueOf(String
            .format("%.4f", underlyings.get(0).getBidYield() * 100.0)));
        strategy.setActiveOfferYieldCalc(Double.valueOf(String
            .format("%.4f", underlyings.get(0).getOfferYield() * 100.0)));
        strategy.setActiveBidCleanPx(Double.valueOf(String
            .format("%.4f", underlyings.get(0).getBidCleanPx())));
        strategy.setActiveBidDirtyPx(Double.valueOf(String
            .format("%.4f", underlyings.get(0).getBidDirtyPx())));

        strategy.setActiveOfferCleanPx(Double.valueOf(String
            .format("%.4f", underlyings.get(0).getOfferCleanPx())));
        strategy.setActiveOfferDirtyPx(Double.valueOf(String
            .format("%.4f", underlyings.get(0).getOfferDirtyPx())));
        strategy.setActiveInterest(Double.valueOf(String
            .format("%.4f", underlyings.get(0).getAccruedAmt())));
      }

      // Underlying 1 feeds the inactive leg's yields, interest and its A set of prices.
      if (underlyings.size() > 1) {
        strategy.setInactiveBidYieldCalc(Double.valueOf(String
            .format("%.4f", underlyings.get(1).getBidYield() * 100.0)));
        strategy.setInactiveOfferYieldCalc(Double.valueOf(String
            .format("%.4f", underlyings.get(1).getOfferYield() * 100.0)));
        strategy.setInactiveBidCleanPxA(Double.valueOf(String
            .format("%.4f", underlyings.get(1).getBidCleanPx())));
        strategy.setInactiveBidDirtyPxA(Double.valueOf(String
            .format("%.4f", underlyings.get(1).getBidDirtyPx())));
        strategy.setInactiveOfferCleanPxA(Double.valueOf(String.format(
            "%.4f", underlyings.get(1).getOfferCleanPx())));
        strategy.setInactiveOfferDirtyPxA(Double.valueOf(String.format(
            "%.4f", underlyings.get(1).getOfferDirtyPx())));
        strategy.setInactiveInterest(Double.valueOf(String
            .format("%.4f", underlyings.get(1).getAccruedAmt())));
      }

      // Underlying 2 only supplies the inactive leg's B prices. When fewer underlyings arrive, the
      // fields for the missing ones keep the values of earlier rounds.
      if (underlyings.size() > 2) {
        strategy.setInactiveBidCleanPxB(Double.valueOf(String
            .format("%.4f", underlyings.get(2).getBidCleanPx())));
        strategy.setInactiveBidDirtyPxB(Double.valueOf(String
            .format("%.4f", underlyings.get(2).getBidDirtyPx())));
        strategy.setInactiveOfferCleanPxB(Double.valueOf(String.format(
            "%.4f", underlyings.get(2).getOfferCleanPx())));
        strategy.setInactiveOfferDirtyPxB(Double.valueOf(String.format(
            "%.4f", underlyings.get(2).getOfferDirtyPx())));
      }
    }
  }
}
