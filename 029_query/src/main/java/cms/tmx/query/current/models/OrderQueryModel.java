/*
 * Keeps an observable list of orders for one market group, filled by two paths: a scheduled full
 * query that asks a per-fund OrderMng for its orders, and server-pushed execution reports that are
 * turned into orders and merged one at a time. Pushes are filtered by market group and ranked by
 * getStatusNo, so a late report carrying an older status does not overwrite a newer one.
 * setMarketGrp must be called before either path can match anything, because getQuery and
 * onExecutionReport both compare against marketGroup. Listener notifications are routed through
 * the sdPushChange scheduler instead of firing directly.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.datatype.message.PMessage;
import cms.tmx.datatype.message.POrderService;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.OrderFactory;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.Order;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxModel;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IUserService;
import cms.tmx.query.current.mng.OrderMng;
import cms.tmx.query.utils.QueryModel;
import cms.tmx.query.utils.QueryUtils;
import cms.tmx.utils.MarketUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 委托查询(ccs，ctp）
 */
@Creatable
@Singleton
public class OrderQueryModel<T extends Order> extends MxModel {

    protected static final Logger logger = LogManager.getLogger(OrderQueryModel.class);

    protected String marketGroup;
    /**
     * One OrderMng per fund account, created on first use by getQuery and reused afterwards.
     */
    protected Map<FundAccount, OrderMng> mapQuery = new ConcurrentHashMap<>();
    @Inject
    protected IFundAccountService faccService;

    @Inject
    protected CcsAccountMap ccsAccSecMap;
    @Inject
    protected CtpAccountMap ctpAccSecMap;
    @Inject
    protected MObjFactory of;

    protected MxList<T> list = new MxList<>();

    @Inject
    protected MEventService es;
    @Inject
    protected IRefDataMng refMng;

    @Inject
    protected MScheduler sdFullQuery;
    @Inject
    protected MScheduler sdPushChange;

    @Inject
    protected OrderFactory orderFactory;

    protected CopyOnWriteArraySet<Order> dirtySet = new CopyOnWriteArraySet<Order>();
    protected ReentrantLock dirtyLock = new ReentrantLock();

    @Inject
    protected QueryModel queryModel;
    @Inject
    protected IUserService userService;

    @Inject
    protected ScheduledExecutorService ses;

    private static final int FULL_QUERY_INTERVAL = 3000;
    private static final int FULL_PUSH_CHANGE_INTERVAL = 1000;

    protected BooleanProperty querying = new SimpleBooleanProperty(false);

    /**
     * When true, only orders that can still be canceled are queried and kept; a push for an order
     * that can no longer be canceled removes it from the list.
     */
    protected boolean isUnfinishedOrder = false;

    @PostConstruct
    public void init() {
        sdFullQuery.setInterval(FULL_QUERY_INTERVAL);
        sdPushChange.setInterval(FULL_PUSH_CHANGE_INTERVAL);

        // Every server push goes through onPush, which acts only on execution reports.
        es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> {
            onPush(event);
        });
        // A requery request runs a full query after a fixed 120-second delay, not immediately.
        es.subscribe(MxTopic.REQUERY_DATA, event -> {
            ses.schedule(() -> {
                query();
            }, 2 * 60, TimeUnit.SECONDS);
        });
    }

    /**
     * Synchronized so two threads asking for the same fund cannot each create and store their own
     * OrderMng. Returns null for a null fund or for a fund of another market group.
     */
    public synchronized OrderMng getQuery(FundAccount fund) {
        if (fund == null) {
            return null;
        }
        if (!fund.getMarketGrp().equals(getMarketGrp())) {
            return null;
        }
        if (mapQuery.containsKey(fund)) {
            return mapQuery.get(fund);
        }
        OrderMng query = of.create(OrderMng.class);
        query.setFund(fund);
        mapQuery.put(fund, query);
        return query;
    }

    public void query() {
        // Exceptions are logged here so a failed run does not propagate into the scheduler.
        sdFullQuery.schedule(event -> {
            try {
                fullQuery();
            } catch (MException | Exception e) {
                logger.error("order query failed", e);
            }
        });
    }

    protected void fullQuery() throws MException {
        // querying stays true for the whole run so bound views can show progress; the finally
        // block resets it even if loading the fund list throws.
        querying.set(true);
        // The visible list is cleared while holding the observable list's lock.
        synchronized (getList()) {
            list.clear();
        }
        List<Order> listQuery = new ArrayList<Order>();
        try {
            List<FundAccount> fundList = faccService.getFundAccountList(marketGroup);
            for (FundAccount fund : fundList) {
                OrderMng orderMng = getQuery(fund);
                Set<Order> setQuery = null;
                try {
                    setQuery = orderMng.query(isUnfinishedOrder);
                } catch (MException e) {
                    logger.error("query fund account order failed: ", e);
                }
                if (setQuery == null) {
                    continue;
                }
                listQuery.addAll(setQuery);
            }
            afterUpdate(listQuery);
            update(listQuery);
        } finally {
            querying.set(false);
        }
        update(listQuery);
    }

    /**
     * Rounds amounts in place. The order amount uses the instrument's scale from reference data,
     * or 3 if there is no item; the total value uses 2 decimals. Example with scale 2: 12.3456 ×
     * 100 = 1234.56, rounded to 1235, divided by 100 gives 12.35.
     */
    private void afterUpdate(List<Order> listQuery) {
        for (Order order : listQuery) {
            int scale = 3;
            RefItem refItem = refMng.getItem(order.getInstrument().getSecType(),
                    order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
            if (null != refItem) {
                scale = refItem.getScale();
            }
            double d = Math.pow(10, scale);
            order.setOrderAmt(Math.round(order.getOrderAmt() * d) / d);
            order.setTotalValue(Math.round(order.getTotalValue() * 100) / 100.0);
        }
    }

    protected void onPush(MEvent event) {
        if (event.getObj() instanceof ExecutionReport) {
            onExecutionReport(event);
        }
    }

    /**
     * Highest status rank seen per order, keyed by sysOrderId + "_" + ordDate.
     */
    protected ConcurrentHashMap<String, Integer> statusMap = new ConcurrentHashMap<>();

    protected void onExecutionReport(MEvent event) {
        try {
            ExecutionReport report = ExecutionReport.class.cast(event.getObj());
            String market = report.getReport().getInstrument().getMarket();
            String marketGroup = MarketUtils.getMarketGroup(market);
            if (!careReport(report.getReport())) {
                return;
            }

            POrderService.SingleOrder singleOrder = report.getReport().getSingleOrder();
            // Reports for another market group, or without a single order, are dropped before any
            // order is built.
            if (!marketGroup.equals(this.marketGroup) || (singleOrder == null)) {
                return;
            }
            @SuppressWarnings("unchecked")
            T order = (T) orderFactory.create(singleOrder);
            updateOrder(order);

            // For these two raw status values, the withdrawing user's name and the translated
            // error text are filled in.
            if ("52".equals(order.getOrdStatus().getRaw()) || "70".equals(order.getOrdStatus().getRaw())) {
                order.setWthUserName(getWthUserName(singleOrder));
                order.setErrInfo(order.transferErrInfo());
            }
            // 按状态序号丢弃晚到的旧状态推送
            synchronized (statusMap) {
                // Including the order date keeps the same system order id on different days apart.
                String sysOrderId = new StringBuilder().append(order.getSysOrderId()).append("_")
                        .append(order.getOrdDate()).toString();
                Integer statusOld = statusMap.get(sysOrderId);
                Integer statusNow = getStatusNo(order);

                if (statusOld == null) {
                    statusMap.put(sysOrderId, statusNow);
                } else {
                    // Only a strictly lower rank is discarded; an equal rank is accepted. Example:
                    // the stored rank is 1300 (raw status "49", cumQty 300). A push with cumQty
                    // 100 ranks 1100 and is dropped; a push with cumQty 300 again is applied.
                    if (statusNow < statusOld) {
                        logger.info(new StringBuilder().append(isUnfinishedOrder ? "未完成推送" : "委托推送").append(", 丢弃本次推送:")
                                .append(" hashCode:").append(System.identityHashCode(this)).append("_")
                                .append(order.getSysOrderId()).append(" now:").append(statusNow).append(" old:")
                                .append(statusOld).toString());
                        return;
                    } else {
                        statusMap.put(sysOrderId, statusNow);
                    }
                }
                // In unfinished mode, an order that can no longer be canceled is removed only if
                // the list's map already holds it.
                if (isUnfinishedOrder) {
                    if (order.isCanCancel()) {
                        list.updatePart(order);
                    } else {
                        if (list.getListMap().get(order) != null) {
                            list.remove(order);
                        }
                    }
                } else {
                    list.updatePart(order);
                }
            }
            // Reached only for accepted pushes; a discarded push returns before notifying.
            changed();
        } catch (Exception e) {
            logger.error(new StringBuilder().append("处理推送时发生异常").append(e.getMessage()).toString(), e);
        }
    }

    /**
     * Only reports carrying a single order are processed further.
     */
    protected boolean careReport(PMessage.ExecutionReport report) {
        if (!report.hasSingleOrder()) {
            return false;
        }
        return true;
    }

    /**
     * Ranks an order's progress for the stale-push check. Raw "56" gives -2, and this is checked
     * before cancelability. Any other order that cannot be canceled gives 99999999. Otherwise "90"
     * gives 0, "48" gives 1, "49" gives 1000 + cumQty (cumQty 250 gives 1250), and anything else
     * gives -1.
     */
    protected Integer getStatusNo(Order order) {

        if (order.getOrdStatus().getRaw().equals("56")) {
            return -2;
        } else {
            if (!order.isCanCancel()) {
                return 99999999;
            }
            if (order.getOrdStatus().getRaw().equals("90")) {
                return 0;
            }
            if (order.getOrdStatus().getRaw().equals("48")) {
                return 1;
            }
            if (order.getOrdStatus().getRaw().equals("49")) {
                return 1000 + order.getCumQty();
            }
        }

        return -1;
    }

    @Override
    public void changed() {
        sdPushChange.schedule((e) -> {
            super.changed();
        });
    }

    /**
     * Both order types are post-processed by queryModel; CCS orders also get their price filled
     * in.
     */
    protected void updateOrder(Order order) {
        if (order instanceof CtpOrder) {
            CtpOrder ctp = CtpOrder.class.cast(order);
            queryModel.afterUpdate(ctp);
        } else if (order instanceof CcsOrder) {
            CcsOrder ccs = CcsOrder.class.cast(order);
            queryModel.afterUpdate(ccs);
            queryModel.getOrderPrice(ccs);
        }
    }

    /**
     * Uses the cached user's name, or the raw user id when the name is empty. Any exception is
     * logged and yields an empty string.
     */
    protected String getWthUserName(POrderService.SingleOrder pOrder) {
        try {

            String wthName = userService.getCachedUser(pOrder.getWthUserId()).getName().equals("") ? pOrder
                    .getWthUserId() : userService.getCachedUser(pOrder.getWthUserId()).getName();
            return wthName;

        } catch (Exception | MException e) {
            logger.error("获取用户名失败", e);
            return "";
        }
    }

    /**
     * Always asks for unfinished orders, whatever isUnfinishedOrder is set to. Returns null when
     * the query threw.
     */
    public Set<Order> queryUnfinishedOrder(FundAccount fund) {
        OrderMng orderMng = getQuery(fund);
        Set<Order> setQuery = null;
        try {
            setQuery = orderMng.query(true);
        } catch (MException e) {
            logger.error("query fund account order failed: ", e);
        }
        if (setQuery == null) {
            return setQuery;
        }
        return setQuery;
    }

    // 推送变化
    protected synchronized void update(List<Order> listOrder) {

        changed();
    }

    protected synchronized void updateDirty(List<Order> listOrder) {
        changed();
    }

    /**
     * The live list that views bind to; fullQuery locks on this object when clearing it.
     */
    public ObservableList<T> getList() {
        return list.getList();
    }

    public String getMarketGrp() {
        return marketGroup;
    }

    public void setMarketGrp(String marketGrp) {
        this.marketGroup = marketGrp;
    }

    protected String getUnit(String secType, String market) {
        return QueryUtils.getUnit(secType, market);
    }

    public boolean isQuerying() {
        return querying.get();
    }

    public BooleanProperty queryingProperty() {
        return querying;
    }
}
