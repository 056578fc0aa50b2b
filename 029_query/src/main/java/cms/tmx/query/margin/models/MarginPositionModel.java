/*
 * Keeps a live table of margin-account securities positions for the "CCS" market group, fed by two
 * paths: a scheduled full query across the margin fund accounts, and pushed position events from
 * the event service. Both paths turn a Position into an ObPositionMargin, attach a unit, use
 * reference and market data to recompute market value rounded to two decimals, and store the
 * Position in mapList under the key "secAccntId,securityId". The full query replaces the
 * observable list through update, while each push adds or merges a single row, and both then call
 * changed(). init subscribes to pushes, but the full query runs only after query() is called.
 */
package cms.tmx.query.margin.models;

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
import cms.tmx.http.api.strategy.dto.AccntType;
import cms.tmx.http.api.strategy.dto.ObPositionMargin;
import cms.tmx.http.api.strategy.dto.PosEvent;
import cms.tmx.http.api.strategy.dto.PosStatistic;
import cms.tmx.http.api.strategy.dto.Position;
import cms.tmx.http.api.strategy.dto.Positions;
import cms.tmx.javafx.MxListDirty;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.manage.models.FundAccountMngServiceImpl;
import cms.tmx.query.current.models.MarginAccountMap;
import cms.tmx.query.margin.mng.MarginPositionMng;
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

@Creatable
@Singleton
public class MarginPositionModel extends MxModel {
  private static final Logger logger = LogManager.getLogger(MarginPositionModel.class);

  private String marketGroup;

  /**
   * Query managers per fund account, created by getQuery on first request and reused afterwards.
   */
  private Map<FundAccount, MarginPositionMng> mapQuery = new ConcurrentHashMap<FundAccount, MarginPositionMng>();
  /**
   * Latest Position for each "secAccntId,securityId" key, written by both the push and full-query
   * paths, so whichever runs last wins.
   */
  private Map<String, Position> mapList = new ConcurrentHashMap<String, Position>();

  @Inject
  private ISecAccountService secService;

  @Inject
  private MObjFactory of;
  /**
   * Rows shown to the UI; its list map finds an existing row that matches a new one, so the push
   * path can merge instead of duplicating.
   */
  private MxListDirty<ObPositionMargin> list = new MxListDirty<>();

  @Inject
  private MEventService es;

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

  @PostConstruct
  public void init() {
    // getQuery compares fund accounts against this group; onPush checks the same literal directly
    // rather than this field.
    this.marketGroup = "CCS";

    sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
    sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
    // Push payloads arrive as a JsonObject in event.getObj() and are parsed into a PosEvent with
    // Gson.
    es.subscribe("uap.push.PosEvent", e -> this.onPush(e));
  }

  private void onPush(MEvent event) {
    JsonObject obj = (JsonObject) event.getObj();
    PosEvent posEvent = gson.fromJson(obj, PosEvent.class);
    for (Positions posi : posEvent.getPosition()) {
      // Only securities-account positions with applId "750" in market group "CCS" are handled; all
      // others in the event are skipped.
      if (AccntType.ACCNT_TYPE_SEC == posi.getAccntType() && "750".equals(posi.getInstrument().getApplId())
          && "CCS".equals(posi.getInstrument().getMarketGroup())) {
        List<PosStatistic> posStatistic = posi.getPosStatistic();

        Position po = new Position();
        if (posStatistic != null) {
          // Only the first statistic entry is kept; with a null list the position keeps whatever
          // update(posi) supplies.
          po.setPosStatistic(posStatistic.get(0));
        }
        po.update(posi);
        po.setInvestorId(fundMng.getCcsAccntIdToInvestorId(po.getPosAccnt().getAccntId()));
        po.setInverstorSecId(accountMap.getMarginInvestorSec(po.getPosAccnt().getSecAccntId()));
        po.transformQty();

        // Same key format as fullQuery, e.g. sec account "A1" and security "600000" give
        // "A1,600000", so a push overwrites the queried entry for that pair.
        String key = String.join(",", po.getPosAccnt().getSecAccntId(), po.getInstrument().getSecurityId());

        ObPositionMargin o = new ObPositionMargin();
        o.update(po);
        String type = o.getInstrument().getSecType();
        String market = o.getInstrument().getMarket().getRaw();
        String unit = QueryUtils.getUnit(type, market);
        //添加单位：张/手/千元
        o.setUnit(unit);
        RefItem refItem = refMng.getItem(type, market, o.getInstrument().getSecId());
        //动态更新市值
        double nowPrice = 0; //最新价
        if (refItem == null) {
          logger.error(o.getInstrument().getSecId() + "推送融资融券持仓没有获取到静态行情");
          if ("STD_BOND".equals(type)) {
            //国债 原始价格为100
            nowPrice = 100;
          }
        } else {
          //动态更新市值，最新价
          List<RefItem> listItem = new LinkedList<>();
          listItem.add(refItem);
          Gears gears = new Gears();
          if (!listItem.isEmpty()) {
            // Requests market data for this single item so that getInfo below has a value to
            // return.
            marketMng.query(listItem, gears);
          }
          MarketItem marketItem = marketMng.getInfo(refItem);
          if (marketItem != null) {
            // The close price is the default and is replaced by the latest price when that is
            // nonzero, e.g. close 10.5 with latest 0 gives 10.5, and with latest 10.8 gives 10.8.
            nowPrice = marketItem.getClosePrice(); //昨天收盘价
            if (marketItem.getNowPrice() != 0) { //最新价
              nowPrice = marketItem.getNowPrice();
            }
          } else {
            logger.error(o.getInstrument().getSecId() + "推送融资融券持仓没有获取到动态行情");
          }
        }

        //更新市值
        if (refItem != null && nowPrice != 0) {
          double marketValue = QueryUtils.calAmountByMarketAndSecType(market, type, (long) o.getSecBalance(), nowPrice);
          // Rounds to cents: 1234.5678 becomes 123456.78, rounds to 123457, then divides back to
          // 1234.57.
          o.getPosStatistic().setMarketValue(Math.round(marketValue * 100D) / 100D);
        }

        //合并相同证券账户下相同证券
        if (list.getListMap().get(o) == null) {
          list.add(o);
        } else {
          list.getListMap().get(o).update(o);
        }

        // 更新mapList
        mapList.put(key, po);
        changed();
      }
    }
  }

  private Gson gson = new Gson();

  /**
   * Returns null for a null fund or one from another market group. Once a manager exists it is
   * returned as is, so the sec account list passed on later calls is ignored.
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

    // 塞入融资融券证券账号。
    List<String> sec = new ArrayList<>();
    // The manager is given the external sec account ids, not the internal ones.
    list.forEach(each -> sec.add(each.getExtSecAccntId()));
    query.setSecList(sec);

    mapQuery.put(fund, query);
    return query;
  }

  public void query() {
    // Runs fullQuery on the sdFullQuery scheduler, whose interval init set. Exceptions are only
    // logged, so one failed run does not end the schedule.
    sdFullQuery.schedule(event -> {
      try {
        this.fullQuery();
      } catch (Exception | MException e) {
        logger.error("rate query failed", e);
      }
    });
  }

  // 按照证券账号-证券代码合并，推送实现也采用这种方法合并合约。
  private void fullQuery() throws MException {
    // Positions from every accepted fund account are gathered first. A failing account is logged
    // and skipped, so the rest still appear.
    Map<FundAccount, List<SecAccount>> map = secService.getMarginSecAccountMap();
    List<Position> listQuery = new ArrayList<>();
    List<ObPositionMargin> listOb = new ArrayList<>();
    for (FundAccount fund : map.keySet()) {
      MarginPositionMng mng = this.getQuery(fund, map.get(fund));
      if (mng == null) {
        continue;
      }
      Set<Position> setQuery = null;
      try {
        setQuery = mng.query();
      } catch (MException e) {
        logger.error("query fund account position failed: ", e);
      }
      if (setQuery != null && setQuery.size() != 0) {
        listQuery.addAll(setQuery);
      }

    }
    // Fetches market data for all gathered positions in one batch before the per-position getInfo
    // calls below.
    this.queryMarketItem(listQuery);
    for (Position po : listQuery) {
      po.setInvestorId(fundMng.getCcsAccntIdToInvestorId(po.getPosAccnt().getAccntId()));
      po.setInverstorSecId(accountMap.getMarginInvestorSec(po.getPosAccnt().getSecAccntId()));
      //转换数量
      po.transformQty();
      String key = String.join(",", po.getPosAccnt().getSecAccntId(), po.getInstrument().getSecurityId());
      //更新mapList
      mapList.put(key, po);
      ObPositionMargin o = new ObPositionMargin();
      o.update(po);
      String type = o.getInstrument().getSecType();
      String market = o.getInstrument().getMarket().getRaw();
      String unit = QueryUtils.getUnit(type, market);
      //添加单位：张/手/千元
      o.setUnit(unit);
      RefItem refItem = refMng.getItem(type, market, o.getInstrument().getSecId());
      double nowPrice = 0; //最新价
      if (refItem == null) {
        logger.error(o.getInstrument().getSecId() + "查询融资融券持仓没有获取到静态行情");
        // Unlike the condition further down, this branch values a STD_BOND at price 100 even
        // though no reference item exists.
        if ("STD_BOND".equals(type)) {
          //国债 原始价格为100
          nowPrice = 100;
          double marketValue = QueryUtils.calAmountByMarketAndSecType(market, type, (long) o.getSecBalance(), nowPrice);
          o.getPosStatistic().setMarketValue(Math.round(marketValue * 100D) / 100D);
        }
      } else {
        MarketItem marketItem = marketMng.getInfo(refItem);
        if (marketItem != null) {
          nowPrice = marketItem.getClosePrice(); //昨天收盘价
          if (marketItem.getNowPrice() != 0) {
            nowPrice = marketItem.getNowPrice();
          }
        } else {
          logger.error(o.getInstrument().getSecId() + "查询融资融券持仓没有获取到动态行情");
        }
      }
      //更新市值
      if (refItem != null && nowPrice != 0) {
        double marketValue = QueryUtils.calAmountByMarketAndSecType(market, type, (long) o.getSecBalance(), nowPrice);
        o.getPosStatistic().setMarketValue(Math.round(marketValue * 100D) / 100D);
      }
      listOb.add(o);
    }
    // The whole list is replaced with this run's rows, so positions missing from the query drop
    // out until a push adds them again.
    this.update(listOb);
  }

  private synchronized void queryMarketItem(List<Position> posList) {
    List<RefItem> listItem = new LinkedList<>();
    for (Position o : posList) {
      // The lookup uses the Position's securityType, market and securityId, while the row code
      // uses the ObPositionMargin instrument fields.
      RefItem item = refMng.getItem(o.getInstrument().getSecurityType(), o.getInstrument().getMarket(),
          o.getInstrument().getSecurityId());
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
   * Synchronized so that list replacement and the change notification happen as one step.
   */
  private synchronized void update(List<ObPositionMargin> listQuery) {
    list.update(listQuery);
    this.changed();
  }

  public ObservableList<ObPositionMargin> getList() {
    return list.getList();
  }

  /**
   * Returns the live concurrent map, so callers see later updates from either path.
   */
  public Map<String, Position> getMapList() {
    return mapList;
  }

  public String getMarketGrp() {
    return marketGroup;
  }

  /**
   * Affects only later getQuery calls; managers already cached stay in mapQuery.
   */
  public void setMarketGrp(String marketGrp) {
    this.marketGroup = marketGrp;
  }

}
