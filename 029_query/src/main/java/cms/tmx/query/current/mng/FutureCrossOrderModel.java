/*
 * Singleton model listing futures cross orders for every CTP fund and securities account pair.
 * init sets the scheduler interval to 3000 and subscribes to server pushes and requery events.
 * onPush upserts a single cross order from an execution report and schedules a change
 * notification, while query rebuilds the whole list and index from the order query API.
 * queryOnePage fetches with the other flag value and returns new objects without touching the
 * model. onPush and query are both synchronized on the instance, so orderList and map change
 * together.
 */
package cms.tmx.query.current.mng;

import cms.tmx.api.trade.ICancelOrderApi;
import cms.tmx.api.trade.IQueryOrderApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.datatype.message.PComponent;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.trade.FutureCrossOrder;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.CtpAccountMap;
import cms.tmx.utils.MarketUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 期货对敲委托列表
 *
 */
@Creatable
@Singleton
public class FutureCrossOrderModel extends MxModel {

  @Inject
  protected MScheduler scheduler;

  @Inject
  private ICancelOrderApi cancel;

  @Inject
  private IQueryOrderApi query;

  @Inject
  private MObjFactory of;

  /**
   * orderList holds the orders in order of arrival, and map indexes the same objects by cross id
   * so pushes can find and update them; both must refer to the same instances.
   */
  private List<FutureCrossOrder> orderList = Collections.synchronizedList(new ArrayList<FutureCrossOrder>());
  private Map<String, FutureCrossOrder> map = new HashMap<>();

  @Inject
  protected IFundAccountService fundMng;

  @Inject
  protected MEventService es;

  private static final Logger logger = LogManager.getLogger(FutureCrossOrderModel.class);

  @PostConstruct
  public void init() {
    scheduler.setInterval(3000);
    es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> onPush(event));
    es.subscribe(MxTopic.REQUERY_DATA, event -> query());
  }

  Map<String, List<String>> mapPush = new HashMap<>();

  @Inject
  private CtpAccountMap accMng;

  protected synchronized void onPush(MEvent event) {
    if (event.getObj() == null)
      return;
    if (event.getObj() instanceof ExecutionReport) {
      ExecutionReport report = ExecutionReport.class.cast(event.getObj());
      // Execution reports without a cross order are ignored.
      if (!report.getReport().hasCrossOrder()) {
        return;
      }
      POrderService.CrossOrder crossOrder = report.getReport().getCrossOrder();
      FutureCrossOrder futureCrossOrder = map.get(crossOrder.getCrossId());
      // On first sighting a new order gets investor ids, then goes into both list and index; later
      // reports update that same object in place.
      if (futureCrossOrder == null) {
        FutureCrossOrder order = new FutureCrossOrder();
        order.update(crossOrder);
        afterUpdate(order);
        orderList.add(order);
        map.put(crossOrder.getCrossId(), order);
      } else {
        futureCrossOrder.update(crossOrder);
      }
      // The change notification is handed to the scheduler instead of being sent directly from the
      // push handler.
      scheduler.schedule(e -> this.changed());
    }
  }

  /**
   * Fills the CTP investor ids by looking up the order's account and securities account ids in
   * CtpAccountMap.
   */
  private void afterUpdate(FutureCrossOrder futureCrossOrder) {
    // 通过accId取得ctpInvestId
    futureCrossOrder.setInvestorId(accMng.getCtpInvestId(futureCrossOrder.getAccntId()));
    // 通过secAccId取得ctpInvestSecId
    futureCrossOrder.setInvestorSecId(accMng.getCtpInverstorSecId(futureCrossOrder.getSecAccntId()));

  }

  public synchronized void query() {

    List<POrderService.CrossOrder> list = new ArrayList<POrderService.CrossOrder>();
    List<FundAccount> fundList = new ArrayList<FundAccount>();


    // A failing account pair is printed and skipped. If getAccountMap itself fails, list stays
    // empty and the steps below still run, so the model ends up empty.
    try {
        Map<CtpFundAccount, List<SecAccount>> accMap = accMng.getAccountMap();
        fundList.addAll(accMap.keySet());
        for (FundAccount fund : fundList) {
          for (SecAccount sec : accMap.get(fund)) {
          try {
            list.addAll(query.queryFutureCrossOrder(fund.getExtAccntId(), sec.getExtSecAccntId(), true));
          } catch (MException e) {
            e.printStackTrace();
          }
        }
      }
    } catch (MException e1) {
      e1.printStackTrace();
      logger.error(e1.getMessage());
    }

    // The index is rebuilt from the fresh objects so that later pushes update the instances that
    // are actually in orderList.
    map.clear();

    List<FutureCrossOrder> crossOrderList = new ArrayList<FutureCrossOrder>();

    list.forEach(item -> {
      FutureCrossOrder order = new FutureCrossOrder();
      order.update(item);
      order.setInvestorId(accMng.getCtpInvestId(order.getAccntId()));
      order.setInvestorSecId(accMng.getCtpInverstorSecId(order.getSecAccntId()));
      crossOrderList.add(order);
      map.put(order.getId(), order);
    });
    // The new list is fully built before the swap, so orderList is replaced in two quick steps
    // instead of being filled one item at a time.
    orderList.clear();
    orderList.addAll(crossOrderList);
    changed();

  }

  /**
   * Same account walk as query, but with flag false; it returns new objects made through
   * MObjFactory and leaves orderList, map and listeners untouched.
   */
  public synchronized List<FutureCrossOrder> queryOnePage() {
    List<POrderService.CrossOrder> list = new ArrayList<POrderService.CrossOrder>();
    List<FundAccount> fundList = new ArrayList<FundAccount>();


    try {
        Map<CtpFundAccount, List<SecAccount>> accMap = accMng.getAccountMap();
        fundList.addAll(accMap.keySet());
        for (FundAccount fund : fundList) {
          for (SecAccount sec : accMap.get(fund)) {
          try {
            list.addAll(query.queryFutureCrossOrder(fund.getExtAccntId(), sec.getExtSecAccntId(), false));
          } catch (MException e) {
            e.printStackTrace();
          }
        }
      }
    } catch (MException e1) {
      e1.printStackTrace();
      logger.error(e1.getMessage());
    }

    List<FutureCrossOrder> crossOrderList = new ArrayList<FutureCrossOrder>();

    list.forEach(item -> {
      FutureCrossOrder futureOrder = this.of.create(FutureCrossOrder.class);
      futureOrder.update(item);
      futureOrder.setInvestorId(accMng.getCtpInvestId(futureOrder.getAccntId()));
      futureOrder.setInvestorSecId(accMng.getCtpInverstorSecId(futureOrder.getSecAccntId()));
      crossOrderList.add(futureOrder);
    });
    return crossOrderList;
  }

  public int cancelOrder(String accntId, String secAccntId, int buynum, String secId, String market, String secType,
      FutureCrossOrder order) throws MException {
    // Built like the ETF cancel, except that the instrument's market group comes from MarketUtils
    // for the given market; the request still goes through etfCancelOrder.
    POrderService.CrossOrder.Builder ccsBuilder = POrderService.CrossOrder.newBuilder();
    ccsBuilder.setCrossId(order.getId());
    ccsBuilder.setCrossType(order.getCrossType());

    PComponent.Instrument.Builder instBuilder = PComponent.Instrument.newBuilder();
    instBuilder.setSecurityId(secId);
    instBuilder.setMarket(market);
    instBuilder.setSecurityType(secType);
    instBuilder.setMarketGroup(MarketUtils.getMarketGroup(market));

    int status = cancel.etfCancelOrder(accntId, secAccntId, buynum, ccsBuilder.build(), instBuilder.build());
    return status;
  }

  public List<FutureCrossOrder> getOrderList() {
    return orderList;
  }

  /**
   * Replaces only the list; map keeps indexing the old objects until the next query.
   */
  public void setOrderList(ObservableList<FutureCrossOrder> orderList) {
    this.orderList = orderList;
  }

}
