/*
 * Keeps a JavaFX list of margin positions for one market group and fills it in two ways: position
 * events pushed on an event topic, and a scheduled full query over every margin fund account. Both
 * paths turn each XtPosition into an ObPositionMargin. They set its unit, price it from reference
 * and market data, and record the raw position and its transfer amount in two maps under a
 * comma-joined key. getQuery caches one MarginPositionMng per fund for the full query. init must
 * run before query() so the scheduler intervals and the push subscription are in place.
 */
package cms.tmx.query.margin.models.xt;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.data.utils.Gears;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.http.api.strategy.dto.ObPositionMargin;
import cms.tmx.http.query.marginxt.PositionEvent;
import cms.tmx.http.query.marginxt.XtPosition;
import cms.tmx.javafx.MxListDirty;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.query.current.models.MarginAccountMap;
import cms.tmx.query.margin.mng.xt.MarginPositionMng;
import cms.tmx.query.utils.QueryUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Created by the DI container as a singleton, so the push handler and the scheduled query share
 * one list and one set of maps.
 */
@Creatable
@Singleton
public class MarginPositionModel extends MxModel {

  private static final Logger logger = LogManager.getLogger(MarginPositionModel.class);
  /**
   * Set to "CCS" in init; getQuery returns null for any fund whose market group differs from this
   * value.
   */
  private String marketGroup;
  /**
   * Filled only by getQuery and never cleared here, so each fund keeps the MarginPositionMng and
   * security list it got on first use.
   */
  private Map<FundAccount, MarginPositionMng> mapQuery = new ConcurrentHashMap<>();
  /**
   * Keyed by "investorSecId,securityId,market,securityType", e.g. "inv1,sec1,mkt1,type1"; pushes
   * and full queries overwrite entries, and nothing here removes them.
   */
  private Map<String, XtPosition> mapList = new ConcurrentHashMap<>();
  /**
   * Same key as mapList, holding the secTransfer value of the converted ObPositionMargin.
   */
  private Map<String, Double> mapTransferList = new ConcurrentHashMap<>();
  @Inject
  private ISecAccountService secService;

  @Inject
  private MObjFactory of;

  /**
   * Looked up by the ObPositionMargin object itself, so the equality of ObPositionMargin decides
   * whether a push adds a new row or updates an existing one.
   */
  private MxListDirty<ObPositionMargin> list = new MxListDirty<>();

  @Inject
  private MEventService es;

  /**
   * Drives query(); its interval is FULL_QUERY_INTERVAL, set in init.
   */
  @Inject
  private MScheduler sdFullQuery;
  @Inject
  private MScheduler sdSpecQuery;
  @Inject
  private FundAccountMngServiceImpl fundMng;

  @Inject
  private MarginAccountMap accountMap;

  @Inject
  protected IRefDataMng refMng;

  @Inject
  protected IMarketDataMng marketMng;

  private static final int FULL_QUERY_INTERVAL = 3000;

  private static final int SPEC_QUERY_INTERVAL = 1000;

  private Gson gson = new Gson();

  /**
   * Fixes the market group and subscribes onPush to "uap.push.PositionEvent"; every event on that
   * topic goes through onPush.
   */
  @PostConstruct
  public void init() {
    marketGroup = "CCS";
    sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
    sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
    this.es.subscribe("uap.push.PositionEvent", e -> {
      onPush(e);
    });
  }

  /**
   * The event payload is cast to JsonObject and read with Gson; only positions with appl id "760"
   * and market group "CCS" are handled, and the rest are ignored.
   */
  private void onPush(MEvent event) {
    JsonObject obj = (JsonObject) event.getObj();
    PositionEvent posEvent = gson.fromJson(obj, PositionEvent.class);
    for (XtPosition po : posEvent.getPosItem()) {
      if ("760".equals(po.getInstrument().getApplId())
          && "CCS".equals(po.getInstrument().getMarketGroup())) {
        // Copies avail and investorSecId into the fields the query path fills, so
        // ObPositionMargin.update and the map key read the same data on both paths.
        po.setAvailable(po.getAvail());
        po.setInvestorSecurityId(po.getInvestorSecId());
        String key = String.join(",", po.getInvestorSecId(), po.getInstrument().getSecurityId(),
            po.getInstrument().getMarket(), po.getInstrument().getSecurityType());

        ObPositionMargin o = new ObPositionMargin();
        o.update(po);

        String type = o.getInstrument().getSecType();
        String market = o.getInstrument().getMarket().getRaw();
        String unit = QueryUtils.getUnit(type, market);
        o.setUnit(unit);
        RefItem refItem = refMng.getItem(type, market, o.getInstrument().getSecId());
        double nowPrice = 0.0;
        if (refItem != null && nowPrice != 0.0) {
          double marketValue = QueryUtils.calAmountByMarketAndSecType(market, type,
              (long) o.getSecBalance(), nowPrice);
          o.setMarketValue((Math.round(marketValue * 100.0) / 100.0));
        }
        if (refItem == null) {
          // Without reference data, only STD_BOND positions get a market value; any other type
          // keeps no market value.
          logger.error(new StringBuilder().append(o.getInstrument().getSecId())
              .append("\u8baf\u6295\u63a8\u9001\u878d\u8d44\u878d\u5238\u6301\u4ed3\u6ca1\u6709\u83b7\u53d6\u5230\u9759\u6001\u884c\u60c5").toString());

          // 如果类型为STD_BOND，则确定默认价格为100
          if ("STD_BOND".equals(type)) {
            nowPrice = 100.0;
            double marketValue = QueryUtils.calAmountByMarketAndSecType(market, type,
                (long) o.getSecBalance(), nowPrice);
            // Rounds to two decimals, e.g. 1234.567 → round(123456.7) = 123457 → 1234.57.
            o.setMarketValue((Math.round(marketValue * 100.0) / 100.0));
          }
        } else {
          // 获取动态行情
          List<RefItem> listItem = new LinkedList<>();
          listItem.add(refItem);
          Gears gears = new Gears();
          if (!listItem.isEmpty()) {
            // The market data for this one item is queried before getInfo reads it back, unlike
            // the full query, which batches all items first.
            marketMng.query(listItem, gears);
          }
          MarketItem marketItem = marketMng.getInfo(refItem);
          if (marketItem != null) {
            // 先获取收盘价，再获取最新价（此项互斥）
            nowPrice = marketItem.getClosePrice();
            // A nonzero latest price wins over the close price, e.g. close 10.5 and latest 0 gives
            // 10.5, while latest 10.8 gives 10.8.
            if (marketItem.getNowPrice() != 0) {
              nowPrice = marketItem.getNowPrice();
            }
          } else {
            logger.error(new StringBuilder().append(o.getInstrument().getSecId())
                .append("\u8baf\u6295\u63a8\u9001\u878d\u8d44\u878d\u5238\u6301\u4ed3\u6ca1\u6709\u83b7\u53d6\u5230\u52a8\u6001\u884c\u60c5").toString());
          }
        }
        // 如果获取到行情（静态、动态），则计算证券市值
        if (refItem != null && nowPrice != 0.0) {
          // Skipped when refItem is null, so the STD_BOND value above is not computed twice; a
          // zero price leaves the market value unset. The balance is cast to long before pricing.
          double marketValue = QueryUtils.calAmountByMarketAndSecType(market, type,
              (long) o.getSecBalance(), nowPrice);
          o.setMarketValue((Math.round(marketValue * 100.0) / 100.0));
        }

        // 放到列表里，并设置修改状态true
        if (list.getListMap().get(o) == null) {
          // A known position is updated in place rather than replaced, so the row object the UI
          // already holds is kept.
          list.add(o);
        } else {
          list.getListMap().get(o).update(o);
        }
        mapList.put(key, po);
        mapTransferList.put(key, o.getSecTransfer());
        // Called once for each accepted position, after the list and both maps are updated.
        changed();
      }
    }
  }

  /**
   * Synchronized so two callers can't create two MarginPositionMng instances for one fund. The
   * security list is read only when the instance is created; later calls return the cached
   * instance and ignore the list passed in.
   */
  public synchronized MarginPositionMng getQuery(FundAccount fund, List<SecAccount> list) {
    if (fund == null) {
      return null;
    }
    if (!fund.getMarketGrp().equals(this.getMarketGrp())) {
      return null;
    }
    if (mapQuery.containsKey(fund)) {
      return mapQuery.get(fund);
    }
    MarginPositionMng query = of.create(MarginPositionMng.class);
    query.setFund(fund);
    List<String> sec = new ArrayList<>();
    list.forEach(each -> sec.add(each.getExtSecAccntId()));
    query.setSecList(sec);
    mapQuery.put(fund, query);
    return query;
  }

  /**
   * Errors inside fullQuery are logged here so they don't escape the scheduler callback.
   */
  public void query() {
    sdFullQuery.schedule(event -> {
      try {
        fullQuery();
      } catch (MException | Exception e) {
        logger.error("position query failed", e);
      }
    });
  }

  /**
   * When one fund's query throws, the error is logged and the loop goes on, so the other funds
   * still add their positions.
   */
  private void fullQuery() throws MException {
    Map<FundAccount, List<SecAccount>> map = secService.getMarginSecAccountMap();
    List<XtPosition> listQuery = new ArrayList<>();
    // 构建ob持仓对象
    List<ObPositionMargin> listOb = new ArrayList<>();
    for (FundAccount fund : map.keySet()) {
      MarginPositionMng mng = getQuery(fund, map.get(fund));
      if (mng == null) {
        continue;
      }
      Set<XtPosition> setQuery = null;
      try {
        setQuery = mng.query();
      } catch (MException e) {
        logger.error("query fund account position failed: " + map.get(fund), e);
      }

      // A null set (after a failed query) or an empty set adds nothing.
      if (setQuery != null && setQuery.size() != 0) {
        listQuery.addAll(setQuery);
      }
    }

    // 查询持仓列表中证券对应的实时行情
    queryMarketItem(listQuery);

    // Reads the market data that queryMarketItem requested in one batch before this loop.
    for (XtPosition po : listQuery) {
      String key = String.join(",", po.getInvestorSecurityId(), po.getInstrument().getSecurityId(),
          po.getInstrument().getMarket(), po.getInstrument().getSecurityType());
      // When two positions share a key, the later one in listQuery overwrites the earlier one.
      mapList.put(key, po);

      ObPositionMargin o1 = new ObPositionMargin();
      o1.update(po);
      mapTransferList.put(key, o1.getSecTransfer());

      String type = o1.getInstrument().getSecType();
      String market = o1.getInstrument().getMarket().getRaw();
      String unit = QueryUtils.getUnit(type, market);
      o1.setUnit(unit);
      RefItem refItem = refMng.getItem(type, market, o1.getInstrument().getSecId());
      double nowPrice = 0;
      if (refItem == null) {
        logger.error(new StringBuilder().append(o1.getInstrument().getSecId())
            .append("\u8baf\u6295\u67e5\u8be2\u878d\u8d44\u878d\u5238\u6301\u4ed3\u6ca1\u6709\u83b7\u53d6\u5230\u9759\u6001\u884c\u60c5").toString());
        // 如果类型为STD_BOND，则确定默认价格为100
        if ("STD_BOND".equals(type)) {
          nowPrice = 100;
          double marketValue = QueryUtils.calAmountByMarketAndSecType(market, type,
              (long) o1.getSecBalance(), nowPrice);
          o1.setMarketValue(Math.round(marketValue * 100.0) / 100.0);
        }
      } else {
        // No per-item query here; this read relies on the batch request made in queryMarketItem.
        MarketItem marketItem = marketMng.getInfo(refItem);
        if (marketItem != null) {
          // 先获取收盘价
          nowPrice = marketItem.getClosePrice();
          // 再获取最新价（此项互斥）
          if (marketItem.getNowPrice() != 0) {
            nowPrice = marketItem.getNowPrice();
          }
        } else {
          logger.error(new StringBuilder().append(o1.getInstrument().getSecId())
              .append("\u8baf\u6295\u67e5\u8be2\u878d\u8d44\u878d\u5238\u6301\u4ed3\u6ca1\u6709\u83b7\u53d6\u5230\u52a8\u6001\u884c\u60c5").toString());
        }
      }
      // 如果获取到行情（静态、动态），则计算证券市值
      if (refItem != null && nowPrice != 0.0) {
        double marketValue = QueryUtils.calAmountByMarketAndSecType(market, type,
            (long) o1.getSecBalance(), nowPrice);
        o1.setMarketValue((Math.round(marketValue * 100.0) / 100.0));
      }
      // Positions with no usable price are still listed, with no market value set.
      listOb.add(o1);
    }

    // 更新持仓明细列表
    update(listOb);
  }

  /**
   * Looks up reference items from the raw XtPosition fields and skips positions that have none;
   * when no item is found, no market query is made.
   */
  private synchronized void queryMarketItem(List<XtPosition> posList) {

    List<RefItem> listItem = new LinkedList<RefItem>();
    for (XtPosition o : posList) {
      RefItem item = refMng.getItem(o.getInstrument().getSecurityType(),
          o.getInstrument().getMarket(), o.getInstrument().getSecurityId());
      if (item != null) {
        listItem.add(item);
      }
    }
    Gears gears = new Gears();

    if (!listItem.isEmpty()) {
      marketMng.query(listItem, gears);
    }
  }

  /**
   * Hands the whole converted result to the dirty list in one call, then signals one change for
   * the full refresh.
   */
  private synchronized void update(List<ObPositionMargin> listQuery) {
    list.update(listQuery);
    changed();
  }

  /**
   * This is the list the view binds to; pushes and full queries both write to it.
   */
  public ObservableList<ObPositionMargin> getList() {
    return list.getList();
  }

  /**
   * Returns the live concurrent map itself, so callers see later updates from both paths.
   */
  public Map<String, XtPosition> getMapList() {
    return mapList;
  }

  public Map<String, Double> getMapTransferList() {
    return mapTransferList;
  }

  public String getMarketGrp() {
    return marketGroup;
  }

  public void setMarketGrp(String marketGrp) {
    this.marketGroup = marketGrp;
  }

  /**
   * Delegates to the injected MarginAccountMap.
   */
  public Set<String> getInvestorSecIds() {
    return accountMap.getInvestorSecIds();
  }

}
