/*
 * Keeps the list of forward orders in market group IB, filled in full by query() and kept current
 * by order events pushed on the uap.push.OrdEvent topic, to which init subscribes. A map keyed by
 * order id ties both paths to one object per order. A pushed order with a new id is appended,
 * while one with a known id is merged into the existing object with update(). Listeners are told
 * via changed() after each query and each push.
 */
package cms.tmx.bond.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.Page;
import cms.tmx.http.api.strategy.api.OrderServiceApi;
import cms.tmx.http.api.strategy.dto.GetSingleOrdersReq;
import cms.tmx.http.api.strategy.dto.GetSingleOrdersResp;
import cms.tmx.http.api.strategy.dto.OrdEvent;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxModel;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class StdBondForwardOrderModel extends MxModel {
  
  @Inject private OrderServiceApi api;

  @Inject private HttpBaseApi baseApi;

  /**
   * A copy-on-write list lets readers iterate while pushed orders are appended.
   */
  private List<SingleOrder> list = new CopyOnWriteArrayList<>();
  
  public List<SingleOrder> getList() {
    return list;
  }

  @Inject private MEventService es;
  
  private MEventHandler handler = event -> onPush(event);
  
  private Gson gson = new Gson();
  
  private Map<String, SingleOrder> map = new HashMap<String, SingleOrder>();
  
  private void onPush(MEvent event) {
    // The event payload must be a JsonObject; anything else throws ClassCastException.
    JsonObject obj = (JsonObject)event.getObj();
    OrdEvent ordEvent = gson.fromJson(obj, OrdEvent.class);
    for(SingleOrder order : ordEvent.getOrder()) {
      // The id lookup decides between appending a new order and merging into the object already
      // held.
      if(null == map.get(order.getOrderId())) {
        map.put(order.getOrderId(), order);
        list.add(order);
      } else {
        SingleOrder old = map.get(order.getOrderId());
        old.update(order);
      }
    }
    changed();
  }
  
  @PostConstruct
  private void init(){
    es.subscribe("uap.push.OrdEvent", handler);
  }
  
  public static void main(String[] args) {
    String json = "{\"aaa\":\"bbb\"}";
    Gson gson = new Gson();
    JsonElement element = gson.fromJson(json, JsonElement.class);
    
    JsonElement abc = new JsonParser().parse(json).getAsJsonObject().get("aaa");

    String text = ":" + abc.getAsString();
  }

  public void query() throws IOException, MException {
    
    GetSingleOrdersReq req = new GetSingleOrdersReq();

    req.setOpUser(baseApi.getHttpOpUser());
    req.setMarketGrp("IB");
    
    Instrument instrument = new Instrument();
    instrument.setSecurityType("FORWARD");
    req.setInstrument(instrument);
    
    Page pageReq = baseApi.getHttpDefPage();
    req.setPage(pageReq);
    GetSingleOrdersResp resp = api.getOrders(req);

    list.clear();
    
    Page pageResp = resp.getPage();
    list.addAll(resp.getOrder());
    
    // Number of pages for totalRow rows, with the first already fetched: 45 rows at 20 per page
    // gives 3, so the loop requests two more at startRow advanced by 20 each time. Zero rows gives
    // 0 and no extra request.
    int queryTimes = (int) Math.ceil(pageResp.getTotalRow() * 1.0 / pageReq.getPageSize());
    
    while(--queryTimes > 0) {
      pageReq.setStartRow(pageReq.getPageSize() + pageReq.getStartRow());
      
      req.setPage(pageReq);
      GetSingleOrdersResp res = api.getOrders(req);
      list.addAll(res.getOrder());
    }

    
    // Each loaded order gets its extra fields set and is registered by id, so later pushes merge
    // into these objects.
    for (SingleOrder order : list) {
      order.setExtraFields();
      map.put(order.getOrderId(), order);
    }
    
    changed();
  }
}
