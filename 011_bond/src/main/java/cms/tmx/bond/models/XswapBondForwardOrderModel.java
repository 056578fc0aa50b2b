/*
 * Keeps today's orders for instruments on market "XCFE" with indicator "SBFWD" in two parallel
 * observable lists: ordList holds Order rows and oblist holds ObSingleOrderXswapBond display rows.
 * fullQuery rebuilds both lists from paged GetOrders calls for the first fund account. onPush then
 * applies "uap.push.OrdEvent" updates, using statusMap to drop pushes that rank below the last
 * accepted one. The isUnfinishedOrder flag switches to a cancellable-only view: the query sends
 * canCancelFlag and pushes remove rows that can no longer be cancelled. orderCancel works only for
 * ids already in ordMap, which is filled by both paths.
 */
package cms.tmx.bond.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.CfetsFundAccount;
import cms.tmx.entity.trade.ObSingleOrderXswapBond;
import cms.tmx.http.api.HttpBaseApi;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.api.OpStatus;
import cms.tmx.http.api.strategy.api.OrderServiceNewApi;
import cms.tmx.http.api.strategy.api.TradeServiceApi;
import cms.tmx.http.api.strategy.dto.GetOrdersReq;
import cms.tmx.http.api.strategy.dto.GetOrdersResp;
import cms.tmx.http.api.strategy.dto.OrdEvent;
import cms.tmx.http.api.strategy.dto.OrdStatus;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.http.api.strategy.dto.OrderCancelRequest;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.http.data.dto.Fragment;
import cms.tmx.http.utils.GsonFactory;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IUserService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.trade.message.MessagePromptMng;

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

import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class XswapBondForwardOrderModel extends MxModel {

    @Inject
    private OrderServiceNewApi newApi;

    @Inject
    private HttpBaseApi baseApi;

    @Inject
    private CcsAccountMap accntMng;

    @Inject
    private MessagePromptMng mp;

    /**
     * Rows whose leavesQty and orderQty have already been divided by 1E07; both fullQuery and
     * onPush write through this field, so setOrdList redirects them.
     */
    protected MxList<Order> ordList = new MxList<>();
    protected MxList<ObSingleOrderXswapBond> oblist = new MxList<>();

    @Inject
    protected IUserService userService;

    @Inject
    private MEventService es;

    @Inject
    protected MScheduler sdFullQuery;

    @Inject
    protected MScheduler sdPushChange;

    @Inject
    private TradeServiceApi tradeApi;

    /**
     * Kept in a field so that destory passes the same instance to unSubscribe that init
     * subscribed.
     */
    private MEventHandler handler = event -> {
        onPush(event);
    };

    protected Gson gson = GsonFactory.getInstance();

    // key = ordId, value = order
    private Map<String, Order> ordMap = new HashMap<String, Order>();

    /**
     * Maps sysOrderId to the last accepted rank from getStatusNo; fullQuery never clears or seeds
     * it, so ranks carry over across queries.
     */
    private ConcurrentHashMap<String, Integer> statusMap = new ConcurrentHashMap<>();

    // 是否仅查询未完成委托
    protected boolean isUnfinishedOrder = false;

    /**
     * Decodes the event into an OrdEvent and handles its orders one at a time; a discarded or
     * filtered order never stops the rest of the batch.
     */
    protected void onPush(MEvent event) {

        JsonObject obj = (JsonObject) event.getObj();

        OrdEvent ordEvent = gson.fromJson(obj, OrdEvent.class);
        for (SingleOrder order : ordEvent.getOrder()) {
            //只取国债远期
            if (!order.getInstrument().getMarket().equals("XCFE")
                    || !order.getInstrument().getMarketIndicator().equals("SBFWD")) {
                continue;
            }
            order.setExtraFields();
            order.setUserName(userService.getUserName(order.getUserId()).get());
            logger.error((isUnfinishedOrder ? "未完成+++" : "委托+++") + " (sysOrderId:" + order.getOrderId() + ", orderId:" + order.getOrderId() + ", price:" + order.getPrice()
                    + ", status:" + order.getOrdStatus() + ", qty:" + order.getOrderQty() + ", dealQty:" + order.getCumQty() + ", isactive:" + order.isInactive() + ")"
                    + " hashCode:" + System.identityHashCode(this) + "_" + order.getOrderId());

            // 检验报文顺序
            synchronized (statusMap) {
                String sysOrderId = order.getOrderId();
                Integer statusOld = statusMap.get(sysOrderId);
                Integer statusNow = getStatusNo(order);
                logger.error((isUnfinishedOrder ? "未完成---" : "委托---") + ", sysOrderId:" + sysOrderId + ", statusOld:" + statusOld + ", statusNow:" + statusNow + " hashCode:"
                        + System.identityHashCode(this) + "_" + order.getOrderId() + ", isactive:" +
                        order.isInactive());
                // fullQuery does not record ranks, so the first push after a query is always
                // accepted.
                if (statusOld == null) {// 该报单未推送过
                    statusMap.put(sysOrderId, statusNow);
                } else {
                    // An equal rank is accepted and overwrites the row, because fills within state
                    // 49 raise the rank through cumQty. A lower rank is discarded. Only this
                    // order is skipped; later orders in the same batch are still processed.
                    if (statusNow < statusOld) {
                        logger.error((isUnfinishedOrder ? "未完成推送" : "委托推送") + ", 丢弃本次推送:" + " hashCode:" + System.identityHashCode(this) + "_" + order.getOrderId());
                        continue;
                    }
                    statusMap.put(sysOrderId, statusNow);
                }
                // 限于未完成订单推送，将成交或者撤销的委托单移除委托界面
                if (isUnfinishedOrder) {
                    // A cancellable order is upserted into both lists; obBond copies the order
                    // before afterUpdate runs, so only the Order row gets the ORD_STATUS_INACTIVE
                    // substitution.
                    if (order.isCanCancel()) {//可以可撤单
                        ObSingleOrderXswapBond obBond = new ObSingleOrderXswapBond();
                        obBond.update(order);
                        obBond.setLeavesQty(order.getLeavesQty() / 1E07);
                        obBond.setOrderQty(order.getOrderQty() / 1E07);
                        oblist.updatePart(obBond);

                        Order ord = new Order();
                        this.afterUpdate(order);
                        ord.update(order);
                        ord.setLeavesQty(order.getLeavesQty() / 1E07);
                        ord.setOrderQty(order.getOrderQty() / 1E07);
                        ordMap.put(ord.getOrderId(), ord);
                        ordList.updatePart(ord);

                    } else {
                        // A row is removed only if getListMap already holds one for this order;
                        // for an order that was never listed, nothing happens.
                        Order ord = new Order();
                        ord.update(order);
                        if (ordList.getListMap().get(ord) != null) {
                            ObSingleOrderXswapBond obBond = new ObSingleOrderXswapBond();
                            obBond.update(order);
                            oblist.remove(obBond);
                            ordMap.remove(ord.getOrderId());
                            ordList.remove(ord);
                        }
                    }
                } else {
                    // In the full view every accepted push is upserted, whether it can be
                    // cancelled or not.
                    Order ord = new Order();
                    this.afterUpdate(order);
                    ord.update(order);
                    ord.setLeavesQty(order.getLeavesQty() / 1E07);
                    ord.setOrderQty(order.getOrderQty() / 1E07);
                    ordMap.put(ord.getOrderId(), ord);
                    ordList.updatePart(ord);
                }
            }
        }
        // Runs once per event after the loop.
        this.changed();
    }

    /**
     * For status "48" or "49", an inactive order is relabelled ORD_STATUS_INACTIVE; active orders
     * and all other statuses keep their status, since the else-if writes back the same value.
     */
    private void afterUpdate(Order order) {
        if (order.isInactive() && ("48".equals(order.getOrdStatus().getValue()) || "49".equals(order.getOrdStatus().getValue()))) {
            order.setOrdStatus(OrdStatus.ORD_STATUS_INACTIVE);
        } else if (!order.isInactive() && ("48".equals(order.getOrdStatus().getValue()) || "49".equals(order.getOrdStatus().getValue()))) {
            order.setOrdStatus(order.getOrdStatus());
        }
    }

    /**
     * Same relabelling for pushed SingleOrder objects, applied before they are copied into an
     * Order.
     */
    private void afterUpdate(SingleOrder order) {
        if (order.isInactive() && ("48".equals(order.getOrdStatus().getValue()) || "49".equals(order.getOrdStatus().getValue()))) {
            order.setOrdStatus(OrdStatus.ORD_STATUS_INACTIVE);
        } else if (!order.isInactive() && ("48".equals(order.getOrdStatus().getValue()) || "49".equals(order.getOrdStatus().getValue()))) {
            order.setOrdStatus(order.getOrdStatus());
        }
    }


    /**
     * Both schedulers are given a 3000 ms interval; query runs on sdFullQuery and changed runs on
     * sdPushChange.
     */
    @PostConstruct
    protected void init() {
        es.subscribe("uap.push.OrdEvent", handler);
        sdFullQuery.setInterval(3000);
        sdPushChange.setInterval(3000);
    }

    /**
     * onPush and fullQuery both end here, so listeners hear about changes through sdPushChange
     * rather than from a direct super.changed() call.
     */
    @Override
    public void changed() {
        sdPushChange.schedule(e -> super.changed());

    }

    @PreDestroy
    private void destory() {
        es.unSubscribe("uap.push.OrdEvent", handler);
    }

    /**
     * Rebuilt by each fullQuery with one entry, the first fund account's new cash account id,
     * which is also stamped on every queried order.
     */
    List<String> extCashAccntIdList = new ArrayList<>();

    private ObservableList<CfetsFundAccount> accList = FxUtils.newList();

    /**
     * Failures are logged and not rethrown, so callers of query get no error signal.
     */
    public void query() {
        sdFullQuery.schedule(event -> {
            try {
                fullQuery();
            } catch (MException | Exception e) {
                logger.error("order query failed", e);
            }
        });
    }

    public void fullQuery() throws IOException, MException {

        GetOrdersReq req = new GetOrdersReq();
        req.setOpUser(this.baseApi.getHttpOpUser());
        req.setMarketGroup("IB");

        extCashAccntIdList.clear();
        Instrument security = new Instrument();
        security.setMarketIndicator("SBFWD");
        req.setInstrument(security);

        accList.clear();
        this.accList.setAll(accntMng.getCfetsAccountMap().values());
        // The return comes before the lists are cleared at the later step, so an empty account map
        // leaves the previous rows on screen.
        if (accList.isEmpty()) {
            mp.logger("系统异常 ", "资金账号查询失败");
            return;
        }
        // Only the first fund account is queried; which account comes first depends on the
        // iteration order of getCfetsAccountMap().values().
        extCashAccntIdList.add(accList.get(0).getNewCashAccntId());
        req.setExtCashAccntId(extCashAccntIdList);

        if (isUnfinishedOrder) {
            req.setCanCancelFlag(1);

        }

        //查询当前日期当天委托
        DateFormat format = new SimpleDateFormat("yyyyMMdd");
        String today = format.format(new Date());
        req.setBeginDate(today);
        req.setEndDate(today);

        // Paging starts at offset 1 and requests 200 rows per page.
        Fragment fragment = new Fragment();
        fragment.setOffset(1);
        fragment.setSize(200);
        req.setFragment(fragment);

        // The lists are cleared before the request, so if getOrders throws they stay empty until
        // the next successful query.
        this.ordList.clear();
        this.oblist.clear();
        GetOrdersResp resp = this.newApi.getOrders(req);

        this.ordList.addAll(resp.getData());

        // Example: total 450 gives ceil(2.25) = 3 pages, so the loop makes two more calls at
        // offsets 201 and 401; a total of 0 gives 0, and --0 is not above 0, so no extra call is
        // made.
        int queryTimes = (int) Math.ceil(resp.getTotal() * 1.0 / fragment.getSize());

        while (--queryTimes > 0) {
            fragment.setOffset(fragment.getSize() + fragment.getOffset());
            req.setFragment(fragment);
            GetOrdersResp res = this.newApi.getOrders(req);
            this.ordList.addAll(res.getData());
        }

        // Each fetched order is normalised in place: extra fields, user name, cash account, status
        // relabelling and division of the quantities by 1E07, after which it is indexed in ordMap.
        for (Order order : ordList.getList()) {
            order.setExtraFields();
            order.setUserName(userService.getUserName(order.getUserId()).get());
            order.setExtCashAccntId(extCashAccntIdList.get(0));
            this.afterUpdate(order);
            order.setLeavesQty(order.getLeavesQty() / 1E07);
            order.setOrderQty(order.getOrderQty() / 1E07);
            ordMap.put(order.getOrderId(), order);
            ordList.updatePart(order);

            // The display row is built after the division, so its quantities match the Order row.
            ObSingleOrderXswapBond obBond = new ObSingleOrderXswapBond();
            obBond.update(order);
            obBond.setUserName(userService.getUserName(order.getUserId()).get());
            oblist.add(obBond);

        }
        changed();


    }

    public void afterUpdate() {

    }

    public MxList<ObSingleOrderXswapBond> getObList() {
        return oblist;
    }

    public boolean isUnfinishedOrder() {
        return isUnfinishedOrder;
    }

    public void setUnfinishedOrder(boolean isUnfinishedOrder) {
        this.isUnfinishedOrder = isUnfinishedOrder;
    }

    // 委托状态的先后序号，用于丢弃顺序靠前的过期推送
    private Integer getStatusNo(SingleOrder order) {
        if (!order.isCanCancel()) {
            return Integer.MAX_VALUE;
        }
        if (order.getOrdStatus().getValue().equals("87")) {
            return 0;
        } else if (order.getOrdStatus().getValue().equals("65")) {
            return 1;
        } else if (order.getOrdStatus().getValue().equals("48")) {
            return 2;
        } else if (order.getOrdStatus().getValue().equals("49")) {
            long qty = (long) order.getCumQty();
            if (order.getInstrument().getSecurityType().equals("BOND") && "XcfeXBond".equals(order.getInstrument().getSecuritySubType())) {
                qty = qty / 1000;
            }
            return (int) Math.min(1000L + qty, Integer.MAX_VALUE - 1L);
        }
        return -1;
    }

    /**
     * Returns false without any request when the id is not in ordMap; exceptions from tradeApi
     * propagate to the caller.
     */
    public boolean orderCancel(ObSingleOrderXswapBond ord) throws MException {
        OrderCancelRequest req = new OrderCancelRequest();
        req.setOpUser(this.baseApi.getHttpOpUser());

        Order order = new Order();
        if (ordMap.containsKey(ord.getOrderId())) {
            order = ordMap.get(ord.getOrderId());

            // The cancel instrument is rebuilt from the stored order, with the security type fixed
            // to "FORWARD" and the indicator fixed to "SBFWD".
            Instrument sec = new Instrument();
            sec.setSecurityId(order.getSecurityId());
            sec.setMarketGroup(order.getInstrument().getMarketGroup());
            sec.setMarket(order.getInstrument().getMarket());
            sec.setSecurityType("FORWARD");
            sec.setSecuritySubType(order.getSecuritySubType());
            sec.setMarketIndicator("SBFWD");
            req.setInstrument(sec);

            req.setExtSecAccntId(order.getExtAccntId().getSecAccntId());
            req.setExtSecAccntId(order.getExtSecAccntId());
            req.setExtCashAccntId(order.getExtCashAccntId());
            req.setOrderId(order.getOrderId());

            // Only status 1 counts as success; every other status returns false.
            OpStatus status = this.tradeApi.orderCancel(req);
            if (status.getStatus() == 1) {
                return true;
            }
            return false;
        } else {
            return false;
        }


    }

    public MxList<Order> getOrdList() {
        return ordList;
    }

    /**
     * Later pushes and queries write into the new list, while the old list keeps whatever rows it
     * already had.
     */
    public void setOrdList(MxList<Order> ordList) {
        this.ordList = ordList;
    }


}
