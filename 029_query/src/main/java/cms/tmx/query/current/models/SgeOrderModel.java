/*
 * Keeps a list of SGE orders, loaded in 200-row pages by query() and updated by pushed order
 * events. With setUnfinishedOrder(true) both paths keep only cancellable orders: query asks for
 * them, and pushes add cancellable orders and remove those that are no longer cancellable.
 * statusMap stores a rank per order id from getStatusNo, so a push ranked lower than the stored
 * rank is dropped. The same monitor guards list edits in both paths. changed() is routed through
 * sdPushChange, and a REQUERY_DATA event triggers query() again 30 seconds later on ses.
 * cancelOrder builds and sends an SGE cancel request from an ObSingleOrderNeeq item.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.ObSingleOrderNeeq;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.strategy.api.OrderServiceNewApi;
import cms.tmx.http.api.strategy.api.TradeServiceNewApi;
import cms.tmx.http.api.strategy.dto.GetOrdersReq;
import cms.tmx.http.api.strategy.dto.GetOrdersResp;
import cms.tmx.http.api.strategy.dto.OrdEvent;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.http.api.strategy.dto.OrderCancelRequest;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.data.dto.Fragment;
import cms.tmx.http.fundaccnt.dto.CashAccnt;
import cms.tmx.http.query.PositionEffect;
import cms.tmx.http.secaccnt.dto.SecAccnt;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IUserService;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.DateTimeUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class SgeOrderModel extends MxModel {
    
    @Inject
    protected MScheduler sdPushChange;
    @Inject
    protected HttpBaseApi baseApi;
    @Inject
    private TradeServiceNewApi api;
    @Inject
    protected MEventService es;
    @Inject
    protected SgeAccountMap sgeMap;
    @Inject
    protected IUserService userService;
    @Inject
    protected ScheduledExecutorService ses;
    
    protected MxList<Order> list = new MxList<Order>();
    protected static final int FULL_PUSH_CHANGE_INTERVAL = 1000;
    /**
     * Kept in a field so destory() unsubscribes the same handler instance that init() registered.
     */
    protected MEventHandler handler = event -> onPush(event);
    protected Gson gson = new Gson();
    /**
     * Selects the mode for both query() and onPush; set it before query() runs and before pushes
     * arrive.
     */
    protected boolean isUnfinishedOrder = false;
    /**
     * Filled by query() with each order keyed by order id; a later query overwrites entries with
     * the same id.
     */
    protected Map<String, Order> map = new HashMap<String, Order>();
    
    /**
     * key sysOrderId, value 订单状态优先级
     */
    protected ConcurrentHashMap<String, Integer> statusMap = new ConcurrentHashMap<String, Integer>();
    
    @Override
    public void changed() {
        // Notification is not sent immediately: super.changed() runs inside sdPushChange's
        // scheduled task, whose interval init() sets.
        sdPushChange.schedule(e -> super.changed());
    }
    
    @Inject
    private OrderServiceNewApi newApi;
    
    /**
     * 给各个订单状态设定优先级
     */
    protected Integer getStatusNo(SingleOrder order) {
        if (order.getCanCancelFlag() != 1) {
            return 99999;
        }
        if (order.getOrdStatus() == null) {
            return -1;
        }
        if (order.getOrdStatus().getValue().equals("87")) {
            return 0;
        }
        if (order.getOrdStatus().getValue().equals("65")) {
            return 1;
        }
        if (order.getOrdStatus().getValue().equals("48")) {
            return 2;
        }
        if (order.getOrdStatus().getValue().equals("49")) {
            // The int cast drops any fractional part of cumQty.
            return (int) (1000 + order.getCumQty());
        } else {
            return -1;
        }
    }
    
    protected void onPush(MEvent event) {
        JsonObject obj = (JsonObject) event.getObj();
        OrdEvent ordEvent = gson.fromJson(obj, OrdEvent.class);
        for (SingleOrder order : ordEvent.getOrder()) {
            // A non-"SGEX" order is skipped; the orders after it are still processed.
            if (!"SGEX".equals(order.getInstrument().getMarket())) {
                continue;
            }
            order.setExtraFields();
            order.setUnit(QueryUtils.getUnit(order.getInstrument().getSecurityType(),
                    order.getInstrument().getMarket()));
            // The user id is resolved to a display name before the order is converted into the
            // list.
            order.setUserName(userService.getUserName(order.getUserId()).get());
            afterUpdate(order);
            // Compare-and-store of the rank and the list update happen under one lock, so
            // query()'s clear and reload cannot interleave with them.
            synchronized (statusMap) {
                String sysOrderId = order.getOrderId();
                Integer statusOld = statusMap.get(sysOrderId);
                Integer statusNow = getStatusNo(order);
                
                // The first push for an id is stored as is; an equal rank is also accepted, so
                // repeated status pushes still update the row.
                if (statusOld == null) {
                    statusMap.put(sysOrderId, statusNow);
                } else {
                    if (statusNow < statusOld) {
                        logger.error((isUnfinishedOrder ? "未完成推送" : "委托推送") + ", 丢弃本次推送:"
                                + " hashCode:" + System.identityHashCode(this) + "_"
                                + order.getOrderId());
                        // Only this order is skipped; the remaining orders in the event and the
                        // final changed() call still run.
                        continue;
                    } else {
                        statusMap.put(sysOrderId, statusNow);
                    }
                }
                
                // In unfinished mode a non-cancellable order is removed only when the list's map
                // already holds it; otherwise it is ignored.
                if (isUnfinishedOrder) {
                    if (order.getCanCancelFlag() == 1) {
                        list.updatePart(order.convert());
                    } else {
                        if (list.getListMap().get(order.convert()) != null) {
                            list.remove(order.convert());
                        }
                    }
                } else {
                    list.updatePart(order.convert());
                }
            }
        }
        synchronized (statusMap) {
            // Re-converts the position effect of every order in the list, not only those in this
            // event.
            afterUpdate(list);
        }
        logger.error("贵金属委托查询推送刷新");
        changed();
    }
    
    /**
     * Matches the order's external cash account id against each account's getAccntId(); on a match
     * it sets the investor id and the investor security id, the last matching SecAccnt winning.
     * Exceptions are logged and stop the mapping for that order.
     */
    private void afterUpdate(SingleOrder o) {
        if ("SGEX".equals(o.getMarket())) o.setMarket("金交所");
        try {
            for (CashAccnt acc : sgeMap.getAccountMap().keySet()) {
                if (!"".equals(acc.getAccntId())) {
                    if (o.getExtCashAccntId() != null) {
                        if (o.getExtCashAccntId().equals(acc.getAccntId())) {
                            o.setInvestorId(acc.getInvestorId());
                            List<SecAccnt> listAcc = sgeMap.getAccountMap().get(acc);
                            for (SecAccnt sec : listAcc) {
                                if (o.getExtSecAccntId().equals(sec.getSecAccntId())) {
                                    o.setInvestorSecId(sec.getInvestorSecId());
                                }
                            }
                        } else {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("贵金属委托查询-资金账号转换异常" + e);
        }
    }
    
    @PostConstruct
    protected void init() {
        sdPushChange.setInterval(FULL_PUSH_CHANGE_INTERVAL);
        es.subscribe("uap.push.OrdEvent", handler);
        // The 30-second delay runs on ses, so the event thread is not held; query failures there
        // are only logged.
        es.subscribe(MxTopic.REQUERY_DATA, event -> {
            ses.schedule(() -> {
                try {
                    query();
                } catch (IOException | MException e) {
                    logger.error(e, e);
                }
            }, 30, TimeUnit.SECONDS);
        });
    }
    
    @PreDestroy
    private void destory() {
        es.unSubscribe("uap.push.OrdEvent", handler);
    }
    
    private String getNextDate() {
        SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat nowTime = new SimpleDateFormat("HHmmss");
        String t = nowTime.format(new Date());
        String predate = "";
        if (t.compareTo("193000") > 0) {
            Date d = new Date();
            predate = date.format(new Date(d.getTime() + 24 * 60 * 60 * 1000));
        } else {
            predate = date.format(new Date());
        }
        return predate;
    }
    
    public void query() throws IOException, MException {
        GetOrdersReq req = new GetOrdersReq();
        req.setOpUser(baseApi.getHttpOpUser());
        req.setMarketGroup("SGE");
        // Flag 1 requests cancellable orders only, and 0 requests orders in any state.
        req.setCanCancelFlag(isUnfinishedOrder ? 1 : 0);
        String date = getNextDate();
        req.setBeginDate(date);
        List<String> extAcc = new ArrayList<>();
        for (CashAccnt acc : sgeMap.getAccountMap().keySet()) {
            if ("".equals(acc.getCashAccntId())) continue;
            extAcc.add(acc.getCashAccntId());
        }
        req.setExtCashAccntId(extAcc);
        Fragment fragment = getFragment(req);
        // With no usable accounts no request is made; the current list is kept but is still
        // enriched and announced below.
        if(!extAcc.isEmpty()) {
            GetOrdersResp resp = newApi.getOrders(req);
            List<Order> rows = new ArrayList<Order>(resp.getData());
            
            // Page count is total over page size, rounded up. For a total of 450 and a size of
            // 200, ceil(2.25) = 3, and the pre-decrement loop runs twice, at offsets 201 and 401.
            // A total of 200 or less gives at most one page and no extra requests.
            int queryTimes = (int) Math.ceil(resp.getTotal() * 1.0 / fragment.getSize());
            while (--queryTimes > 0) {
                fragment.setOffset(fragment.getSize() + fragment.getOffset());
                req.setFragment(fragment);
                GetOrdersResp res = newApi.getOrders(req);
                rows.addAll(res.getData());
            } 
            synchronized (statusMap) {
                // Clear and reload happen under the push lock, so a push cannot edit a half-built
                // list.
                list.clear();
                list.addAll(rows);
            }
        }
        DateTimeUtils.getDate();
        synchronized (statusMap) {
            Iterator<Order> it = list.getList().iterator();
            while (it.hasNext()) {
                Order order = it.next();
                // Looks up the investor ids through the order's nested external account, comparing
                // against getCashAccntId() for accounts with a non-empty id.
                for (CashAccnt acc : sgeMap.getAccountMap().keySet()) {
                    if ("".equals(acc.getCashAccntId())
                            || !(order.getExtAccntId().getCashAccntId().equals(acc
                                    .getCashAccntId()))) continue;
                    order.setInvestorId(acc.getInvestorId());
                    List<SecAccnt> listAcc = sgeMap.getAccountMap().get(acc);
                    for (SecAccnt sec : listAcc) {
                        if (order.getExtAccntId().getSecAccntId()
                                .equals(sec.getSecAccntId())) {
                            order.setInvestorSecId(sec.getInvestorSecId());
                        }
                    }
                }
                order.setExtraFields();
                order.setUnit(QueryUtils.getUnit(order.getInstrument()
                        .getSecurityType(), order.getInstrument().getMarket()));
                order.setUserName(userService.getUserName(order.getUserId()).get());
                
                // For SGEX orders the market shown becomes the value of that code's node in the
                // "market_code" node set.
                MxNode mxMarket = MxNodeFactory.createNew("market_code");
                if (order.getInstrument() != null
                        && "SGEX".equals(order.getInstrument().getMarket())) {
                    order.setMarket(mxMarket.getNode(order.getInstrument().getMarket())
                            .getValue());
                }
                
                map.put(order.getOrderId(), order);
            }
            afterUpdate(list);
        }
        changed();
    }
    
    /**
     * Replaces each order's position effect string with the value of PositionEffect.deserialize,
     * written as a string. Null or empty values are left unchanged.
     */
    private void afterUpdate(MxList<Order> list) {
        for (Order ord : list.getList()) {
            // An order with a null or empty position effect is skipped, and the orders after it
            // are still converted.
            if (ord.getPositionEffect() == null || "".equals(ord.getPositionEffect())) {
                System.out.println();
                continue;
            }
            ord.setPositionEffect(PositionEffect.deserialize(ord.getPositionEffect())
                    .getValue() + "");
        }
    }
    
    /**
     * Starts paging at offset 1 with 200 rows per page and attaches the fragment to the request;
     * query() then moves the same object forward for each later page.
     */
    private Fragment getFragment(GetOrdersReq req) {
        Fragment fragment = new Fragment();
        fragment.setOffset(1);
        fragment.setSize(200);
        req.setFragment(fragment);
        return fragment;
    }
    
    public List<Order> getList() {
        return list.getList();
    }
    
    public void setUnfinishedOrder(boolean isUnfinishedOrder) {
        this.isUnfinishedOrder = isUnfinishedOrder;
    }
    
    /**
     * The instrument's security type is filled from the item's security sub-type and its market
     * group is fixed to SGE. Any MException from the cancel call propagates to the caller.
     */
    public void cancelOrder(ObSingleOrderNeeq item) throws MException {
        OrderCancelRequest order = new OrderCancelRequest();
        order.setOpUser(baseApi.getHttpOpUser());
        Instrument instrument = new Instrument();
        instrument.setSecurityId(item.getSecurityId());
        instrument.setSymbol(item.getSecurityName());
        instrument.setMarket(item.getMarket());
        instrument.setSecurityType(item.getSecuritySubType());
        instrument.setMarketGroup("SGE");
        order.setInstrument(instrument);
        order.setOrderId(item.getOrderId());
        order.setExtCashAccntId(item.getExtCashAccntId());
        order.setExtSecAccntId(item.getExtSecAccntId());
        order.setAccount(item.getAccntId());
        newApi.sgeOrderCancel(order);
    }
}
