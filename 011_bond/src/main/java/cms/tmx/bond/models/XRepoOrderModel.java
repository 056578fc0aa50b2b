/*
 * Keeps today's collateral-repo orders for the configured cash accounts and sends cancel and
 * cancel-replace requests for them. A full query pages through the order service and rebuilds the
 * list; pushed order events are then merged in, with statusMap holding a rank per order id so that
 * a push ranked below the last accepted one for that order is dropped. When isUnfinishedOrder is
 * true, the query sets the can-cancel flag and pushes remove orders that can no longer be
 * cancelled. Each change reaches listeners through changed, which schedules the base notification
 * on sdPush.
 */
package cms.tmx.bond.models;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CfetsFundAccount;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.marketdata.dto.YieldData;
import cms.tmx.http.api.strategy.api.OrderServiceNewApi;
import cms.tmx.http.api.strategy.api.TradeServiceApi;
import cms.tmx.http.api.strategy.dto.GetOrdersReq;
import cms.tmx.http.api.strategy.dto.GetOrdersResp;
import cms.tmx.http.api.strategy.dto.OrdEvent;
import cms.tmx.http.api.strategy.dto.OrdStatus;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.http.api.strategy.dto.OrderCancelReplaceRequest;
import cms.tmx.http.api.strategy.dto.OrderCancelRequest;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.data.dto.Fragment;
import cms.tmx.http.utils.GsonFactory;
import cms.tmx.http.utils.RespResult;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IUserService;
import cms.tmx.manage.models.TraderModel;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.utils.MarketUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Singleton
@Creatable
public class XRepoOrderModel extends MxModel {

  @Inject
  private OrderServiceNewApi newApi;
  @Inject
  private TradeServiceApi tradeApi;
  @Inject
  protected MScheduler sdQuery;
  @Inject
  protected MScheduler sdPush;
  @Inject
  private HttpBaseApi baseApi;
  @Inject
  private CcsAccountMap accntMng;
  @Inject
  private MEventService es;
  @Inject
  protected IUserService userService;
  @Inject
  private MxAlert alert;

  private static final int QUERY_INTERVAL = 1000;
  private static final int PUSH_INTERVAL = 1000;

  /**
   * Cleared and refilled by fullQuery, and merged into by onPush through updatePart and remove.
   */
  protected MxList<Order> list = new MxList<Order>();
  protected Map<String, Order> mapUnfinish = new HashMap<String, Order>();
  /**
   * Last accepted rank per order id from getStatusNo, or -1 once the order was pushed as inactive;
   * fullQuery does not clear it, so ranks persist across queries.
   */
  private ConcurrentHashMap<String, Integer> statusMap = new ConcurrentHashMap<String, Integer>();

  protected Gson gson = GsonFactory.getInstance();
  // 是否显示的时未完成 true:显示未完成 false:显示全部
  protected boolean isUnfinishedOrder = false;

  private MEventHandler handler = event -> onPush(event);

  @PostConstruct
  protected void init() {

    sdQuery.setInterval(QUERY_INTERVAL);
    sdPush.setInterval(PUSH_INTERVAL);
    es.subscribe("uap.push.OrdEvent", handler);
    es.subscribe(MxTopic.REQUERY_DATA, event -> query());
  }

  //固收查询接口都加一个流控
  public void query() {
    // Queries run as tasks on sdQuery; a failure is logged with the current mode and shown as an
    // error alert on the JavaFX thread.
    sdQuery.schedule(event -> {
      try {
        fullQuery();
      } catch (IOException | MException e) {
        String type = isUnfinishedOrder ? "未完成" : "委托";
        logger.error("xbond " + type + " query faild", e);
        Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
      }    		
    });
  }

  /**
   * Public, so it can also run outside sdQuery, in which case its exceptions reach the caller.
   */
  public void fullQuery() throws IOException, MException {
    GetOrdersReq req = new GetOrdersReq();
    req.setOpUser(baseApi.getHttpOpUser());
    req.setMarketGroup("IB");

    Instrument security = new Instrument();
    security.setMarketIndicator("COLLATERAL_REPO");
    req.setInstrument(security);

    List<String> extCashAccntIdList = new ArrayList<String>();
    Map<String, CfetsFundAccount> cfetsAccountMap = accntMng.getCfetsAccountMap();
    for (CfetsFundAccount account : cfetsAccountMap.values()) {
      extCashAccntIdList.add(account.getNewCashAccntId());
    }
    // With no fund accounts nothing is sent, and list and mapUnfinish are left untouched.
    if (extCashAccntIdList.isEmpty()) {
      return;
    }
    req.setExtCashAccntId(extCashAccntIdList);

    // In unfinished mode the request sets the can-cancel flag to 1; otherwise no such filter is
    // set.
    if (isUnfinishedOrder) {
      req.setCanCancelFlag(1);
    }

    DateFormat format = new SimpleDateFormat("yyyyMMdd");
    String today = format.format(new Date());

    req.setBeginDate(today);
    req.setEndDate(today);
    Fragment fragment = new Fragment();
    // Offsets start at 1 and pages hold 200: with a total of 450, ceil(2.25) = 3, the first page
    // is read below and the loop fetches offsets 201 and 401.
    fragment.setOffset(1);
    fragment.setSize(200);

    req.setFragment(fragment);

    // Both collections are emptied before the first request, so if a request throws the list stays
    // empty or partly filled until the next query.
    list.clear();
    mapUnfinish.clear();
    GetOrdersResp resp = newApi.getOrders(req);
    list.addAll(resp.getData());
    int queryTimes = (int) Math.ceil(resp.getTotal() * 1.0 / fragment.getSize());
    while (--queryTimes > 0) {
      fragment.setOffset(fragment.getSize() + fragment.getOffset());
      req.setFragment(fragment);
      GetOrdersResp res = newApi.getOrders(req);
      list.addAll(res.getData());
    }
    for (Order order : list.getList()) {
      order.setExtraFields();        
      order.setUserName(userService.getUserName(order.getUserId()).get());
      // Orders without an account are tagged with the first account in the list.
      if (order.getExtCashAccntId() == null) {
        order.setExtCashAccntId(extCashAccntIdList.get(0));
      }
      // Inactive orders still marked "48" or "49" are switched to the inactive status before
      // listeners are notified.
      afterUpdate(order);
    }
    changed();
  }

  /**
   * Applies pushed orders for XCFE collateral repo only; within the lock a lower status rank than
   * the stored one skips that order only.
   */
  protected void onPush(MEvent event) {
    JsonObject obj = (JsonObject) event.getObj();
    OrdEvent ordEvent = gson.fromJson(obj, OrdEvent.class);
    for (SingleOrder order : ordEvent.getOrder()) {
      // Only XCFE collateral-repo orders are processed; others are skipped before any logging.
      if (!order.getInstrument().getMarket().equals("XCFE")
          || !order.getInstrument().getMarketIndicator().equals("COLLATERAL_REPO")) {
        continue;
      }
      order.setExtraFields();
      order.setUserName(userService.getUserName(order.getUserId()).get());

      StringBuilder info = new StringBuilder(isUnfinishedOrder ? "未完成+++" : "委托+++");
      info.append(" (");
      info.append("sysOrderId:").append(order.getOrderId()).append(", ");
      info.append("orderId:").append(order.getOrderId()).append(", ");
      info.append("price:").append(order.getPrice()).append(", ");
      info.append("status:").append(order.getOrdStatus()).append(", ");
      info.append("qty:").append(order.getOrderQty()).append(", ");
      info.append("dealQty:").append(order.getCumQty()).append(") ");
      info.append("hashCode:").append(System.identityHashCode(this));
      info.append("_").append(order.getOrderId());
      logger.info(info.toString());

      //[委托/未完成]添加/更新key(sysOrderId, status)到statusMap
      synchronized (statusMap) {
        String sysOrderId = order.getOrderId();
        Integer statusOld = statusMap.get(sysOrderId);
        Integer statusNow = getStatusNo(order);

        info = new StringBuilder(isUnfinishedOrder ? "未完成---" : "委托---");
        info.append(", ");
        info.append("sysOrderId:").append(sysOrderId).append(", ");
        info.append("statusOld:").append(statusOld).append(", ");
        info.append("statusNow:").append(statusNow).append(", ");
        info.append("hashCode:").append(System.identityHashCode(this));
        info.append("_").append(order.getOrderId());
        logger.info(info.toString());

        // The first push seen for an order is always accepted and records its rank.
        if (statusOld == null) {
          statusMap.put(sysOrderId, statusNow);
        } else {
          // Inactive orders store -1; since getStatusNo never returns less than -1, every later
          // push for that order passes the check below.
          if (order.isInactive()) {
            statusMap.put(sysOrderId, -1);
          } else {

            // A push ranked below the stored one is skipped with no list update, e.g. stored 1003
            // and pushed 2; changed still runs after the loop.
            if (statusNow < statusOld) {
              info = new StringBuilder(isUnfinishedOrder ? "未完成推送" : "委托推送");
              info.append(", 丢弃本次推送:");
              info.append("hashCode:").append(System.identityHashCode(this));
              info.append("_").append(order.getOrderId());
              logger.info(info.toString());
              continue;
            }
            statusMap.put(sysOrderId, statusNow);
          }
        }
        // In unfinished mode a cancellable order is merged into the list, and one that can no
        // longer be cancelled is removed if the list holds it.
        if (isUnfinishedOrder) {
          Order ord = new Order();
          ord.update(order);
          if (order.isCanCancel()) {
            afterUpdate(order);
            list.updatePart(ord);
          } else if (list.getListMap().get(ord) != null) {
            list.remove(ord);
          }
        } else {
          Order ord = new Order();
          // The status is normalised before copying, so the stored Order carries the inactive
          // status where it applies.
          afterUpdate(order);
          ord.update(order);
          list.updatePart(ord);
        }
      }
    }

    changed();
  }

  private void afterUpdate(Order order) {
    //已失效但状态仍为"48"/"49"的委托统一改为失效状态
    if (order.isInactive() && ("48".equals(order.getOrdStatus().getValue()) || "49".equals(order.getOrdStatus().getValue()))) {
      order.setOrdStatus(OrdStatus.ORD_STATUS_INACTIVE);
    }
  }

  /**
   * Same rule as the Order overload, applied to pushed SingleOrder objects; protected so
   * subclasses can reuse or override it.
   */
  protected void afterUpdate(SingleOrder order) {
    if (order.isInactive() && ("48".equals(order.getOrdStatus().getValue()) || "49".equals(order.getOrdStatus().getValue()))) {
      order.setOrdStatus(OrdStatus.ORD_STATUS_INACTIVE);
    }
  }

  @Override
  public void changed() {
    sdPush.schedule(e -> super.changed());
  }

  /**
   * Ranks an order for the push ordering check: an order that cannot be cancelled gets 99999999,
   * status "87" gives 0, "65" gives 1, "48" gives 2, "49" gives 1000 plus the cumulative quantity,
   * and any other value -1. For an XcfeXBond bond the quantity is divided by 1000 first, so a
   * cumQty of 3000 ranks 1003; the int cast drops any fraction.
   */
  private Integer getStatusNo(SingleOrder order) {
    if (!order.isCanCancel()) {
      return 99999999;
    }
    if (order.getOrdStatus().getValue().equals("87")) {
      return 0;
    } else if (order.getOrdStatus().getValue().equals("65")) {
      return 1;
    } else if (order.getOrdStatus().getValue().equals("48")) {
      return 2;
    } else if (order.getOrdStatus().getValue().equals("49")) {
      int qty = (int) order.getCumQty();
      if (order.getInstrument().getSecurityType().equals("BOND") && "XcfeXBond".equals(order.getInstrument().getSecuritySubType())) {
        qty = qty / 1000;
      }
      return 1000 + qty;
    } else {
      return -1;
    }
  }

  /**
   * Sends a cancel-replace with the new price and yield, keeping the order's id, cash account and
   * order type, with the trader id taken from TraderModel. The market group is written onto the
   * Instrument returned by the order before it is sent; failures surface as MException.
   */
  public void orderCancelReplace(SingleOrder order, double price, double yield) throws MException {
    OrderCancelReplaceRequest req = new OrderCancelReplaceRequest();
    req.setOpUser(baseApi.getHttpOpUser());

    Instrument instrument = order.getInstrument();
    instrument.setMarketGroup(MarketUtils.getMarketGroup(instrument.getMarket()));
    req.setInstrument(instrument);
    req.setOrderId(order.getOrderId());
    req.setExtCashAccntId(order.getExtCashAccntId());
    req.setPrice(price);
    req.setOrdType(order.getOrdType());
    req.setTraderId(TraderModel.traderId);
    req.setYieldData(new YieldData(1, yield));

    tradeApi.orderCancelReplace(req);
  }

  /**
   * Cancels each order independently and never throws: a rejected cancel is counted as failed with
   * the order id, an MException as failed with its message, so one failure does not stop the rest.
   */
  public RespResult orderCancel(List<Order> list) {
    RespResult result = new RespResult();
    for (Order order : list) {
      try {
        if (orderCancel(order)) {
          result.incrementSuccessed();
        } else {
          result.incrementFailed("撤单失败: " + order.getOrderId());
        }
      } catch (MException e) {
        result.incrementFailed(e.getMessage());
      }
    }
    return result;
  }

  /**
   * Builds the cancel request from the order's security, accounts and id, and returns true only
   * when the returned status is 1.
   */
  public boolean orderCancel(Order order) throws MException {
    OrderCancelRequest req = new OrderCancelRequest();
    req.setOpUser(baseApi.getHttpOpUser());

    Instrument sec = new Instrument();
    sec.setSecurityId(order.getSecurityId());
    sec.setMarketGroup(order.getInstrument().getMarketGroup());
    sec.setMarket(order.getInstrument().getMarket());
    sec.setSecurityType(order.getInstrument().getSecurityType());
    sec.setSecuritySubType(order.getSecuritySubType());

    sec.setMarketIndicator("SBFWD");

    req.setInstrument(sec);
    req.setExtSecAccntId(order.getExtSecAccntId());
    req.setExtCashAccntId(order.getExtCashAccntId());
    req.setOrderId(order.getOrderId());

    OpStatus status = tradeApi.orderCancel(req);
    if (status.getStatus() == 1) {
      return true;
    }

    return false;
  }

  public ObservableList<Order> getList() {
    return list.getList();
  }

  public Map<String, Order> getMapUnfinish() {
    return mapUnfinish;
  }
}
