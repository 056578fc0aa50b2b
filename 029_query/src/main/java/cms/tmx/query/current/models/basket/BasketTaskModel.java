/*
 * Keeps a JavaFX tree of basket orders, with each basket's leg orders as its children, built from
 * the injected BasketCcsOrderModel. Whenever the order model's changed property is invalidated,
 * updateRoot rebuilds the whole tree from the model's map. Execution and cancel-reject pushes
 * queue one leg with addToBeQuery, and a spec query then merges the result into that basket's
 * child list through updateDirty. List status pushes set the basket node's status directly. After
 * each update, batch totals and the canCancel flags are recomputed and changed() notifies
 * listeners. checkInstructionPrice separately clamps cancel-replace entrust prices to the limits
 * of the linked instruction.
 */
package cms.tmx.query.current.models.basket;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.factory.BasketCcsOrderFactory;
import cms.tmx.entity.notice.CancelRejectReport;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.notice.ListStatusReport;
import cms.tmx.entity.trade.basket.BasketCcsOrder;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxTreeList;
import cms.tmx.query.current.mng.InstructionMng;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.utils.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.TreeItem;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 功能描述: 计划任务model.
 *
 */
@Creatable
public class BasketTaskModel extends MxModel {
	
    /**
     * The Constant logger.
     */
    protected static final Logger logger = LogManager.getLogger(BasketTaskModel.class);
    
    /**
     * Builds BasketCcsOrder objects, including lookup keys carrying only listId, batchId and
     * ordDate; map lookups by such keys depend on how BasketCcsOrder defines equality.
     */
    @Inject
    protected BasketCcsOrderFactory bskOrderFactory;
    
    @Inject
    private BasketCcsOrderModel orderModel;
    
    /**
     * The event service.
     */
    @Inject
    protected MEventService es;
    
    /**
     * Runs fullQuery when query() is called.
     */
    @Inject
    protected MScheduler sdFullQuery;
    
    /**
     * Runs specQuery after a push queues legs; init sets its interval to 2000.
     */
    @Inject
    protected MScheduler sdSpecQuery;
    
    /**
     * 是否尚未完成首次树更新。
     */
    protected boolean firstUpdate = true;
    
    /**
     * 篮子订单树的根节点。
     */
    protected TreeItem<BasketCcsOrder> root = new TreeItem<BasketCcsOrder>(); 
    
    /**
     * 已添加过的批量单listId。
     */
    protected List<String> newList = new ArrayList<String>();    
    
    /**
     * 批量订单mxList.
     */
    protected MxTreeList<BasketCcsOrder> batchItemMxList;
    
    /**
     * Used only by checkInstructionPrice to load instructions by reference id.
     */
    @Inject
    private InstructionMng instructionMng;
    
    /**
     * Runs the delayed full query requested by REQUERY_DATA events.
     */
    @Inject
    protected ScheduledExecutorService ses;
    
    /**
     * 批量框架下单子订单Map。
     */
    protected Map<BasketCcsOrder, MxTreeList<BasketCcsOrder>> orderItemsMxListMap = new ConcurrentHashMap<BasketCcsOrder, MxTreeList<BasketCcsOrder>>();    
    
    /**
     * 这个handler是处理服务器推送过来的消息用的，这里订阅了“server.sub”
     * 这个频道。
     */
    private MEventHandler hPush = event -> onPush(event);

    /**
     * 这个handler是处理篮子提交用的，订阅了“basket.submit”这个频道。
     */
    private MEventHandler hSubmit = event -> submit(event);
    
    /**
     * Kept in a field so that close can remove the same listener instance that init added.
     */
    private InvalidationListener lstnOrderModel = ob -> updateTreeTable();

    @PostConstruct
    public void init() {
        // Set before any subscription, so the first push already schedules with this interval.
        sdSpecQuery.setInterval(2000);
        this.es.subscribe(MxTopic.TOPIC_SERVER_SUB, this.hPush);
        this.es.subscribe(MxTopic.BASKET_SUBMIT, this.hSubmit);
        // root has no children yet at this point, so this pass mainly fires changed().
        this.calculate();
        this.getOrderModel().changedProperty().addListener(this.lstnOrderModel);
        // Each REQUERY_DATA event schedules one full query 180 seconds later on ses, not on
        // sdFullQuery.
        this.es.subscribe(MxTopic.REQUERY_DATA, e -> this.ses.schedule(this::query, 180, TimeUnit.SECONDS));

    }
    
    
    @PreDestroy
    private void close() {
        // Uses the same handler instances passed to subscribe, so the unsubscribe calls match
        // them.
        this.es.unSubscribe(MxTopic.TOPIC_SERVER_SUB, this.hPush);
        this.es.unSubscribe(MxTopic.BASKET_SUBMIT, this.hSubmit);
        this.getOrderModel().changedProperty().removeListener(this.lstnOrderModel);
    }
    
    
    /**
     * Portfolio baskets are skipped; any other listId gets a batch node added, which
     * addNewBatchOrder dedupes.
     */
    protected void submit(MEvent event) {
        String listId = event.getStr("listId");
        if (event.getBool("isPortfolio")) {
            return;
        }
        this.addNewBatchOrder(listId);
        this.changed();
    }
    
    
    /**
     * Clearing firstUpdate lets onLegOrderPush add unseen baskets; before the first rebuild,
     * pushes only queue leg queries.
     */
    private synchronized void updateTreeTable() {
        this.updateRoot(this.getOrderModel().getMap());
        this.firstUpdate = false;
    }
    
    
    /**
     * Synchronized on this, as are updateRoot and addNewBatchOrder, so pushes never interleave
     * with a tree rebuild; report types other than the three below are ignored.
     */
    protected synchronized void onPush(MEvent event) {
        if (event.getObj() == null) {
            return;
        }
        if (event.getObj() instanceof ExecutionReport) {
            this.onLegOrderPush(event);
        }
        else if (event.getObj() instanceof ListStatusReport) {
            this.onListOrderPush(event);
        }
        else if (event.getObj() instanceof CancelRejectReport) {
            this.onOrderCancelPush(event);
        }
    }
    
    
    /**
     * Unlike onLegOrderPush, this does not wait for the tree to exist; it only queues the leg, and
     * updateDirty later ignores baskets that have no tree node.
     */
    private void onOrderCancelPush(MEvent event) {
        CancelRejectReport orderCancelReject = CancelRejectReport.class.cast(event.getObj());
        if (StringUtils.isEmpty(orderCancelReject.getReport().getClOrdLinkId())
                || StringUtils.isEmpty(orderCancelReject.getReport().getListId())) {
            return;
        }
        String orderListId = orderCancelReject.getReport().getListId();
        String orderLegId = orderCancelReject.getReport().getClOrdLinkId();
        String ordDate = orderCancelReject.getReport().getTradeDate();
        // The new object acts only as a key for addToBeQuery; batchId mirrors listId, as in the
        // other key builders.
        BasketCcsOrder basketCcsOrder = this.bskOrderFactory.create();
        basketCcsOrder.setListId(orderListId);
        basketCcsOrder.setBatchId(orderListId);
        basketCcsOrder.setOrdDate(ordDate);
        this.getOrderModel().addToBeQuery(basketCcsOrder, orderLegId);
        this.runSpecQuery();
    }
    
    
    private synchronized void onLegOrderPush(MEvent event) {
        ExecutionReport executionReport = ExecutionReport.class.cast(event.getObj());
        BasketTaskModel.logger.info("收到篮子推送: ListId=" + executionReport.getReport().getListId() + " | legId="
                + executionReport.getReport().getClOrdLinkId());
        // A push with no tree yet is dropped, because batchItemMxList is created only by
        // updateRoot.
        if (StringUtils.isEmpty(executionReport.getReport().getClOrdLinkId())
                || StringUtils.isEmpty(executionReport.getReport().getListId()) || this.batchItemMxList == null) {
            return;
        }
        String orderListId = executionReport.getReport().getListId();
        String orderLegId = executionReport.getReport().getClOrdLinkId();
        String ordDate = executionReport.getReport().getTradeDate();
        
        BasketCcsOrder basketCcsOrder = this.bskOrderFactory.create();
        basketCcsOrder.setListId(orderListId);
        basketCcsOrder.setBatchId(orderListId);
        basketCcsOrder.setOrdDate(ordDate);

        // A basket unknown to the tree is added only after the first full rebuild, so early pushes
        // cannot race the initial load.
        if (!this.orderItemsMxListMap.containsKey(basketCcsOrder) && !this.firstUpdate) {
            this.addNewBatchOrder(orderListId);
        } 
        this.getOrderModel().addToBeQuery(basketCcsOrder, orderLegId);
        this.runSpecQuery();
    }

    
    /**
     * Adds the new batch order.
     *
     * @param listId the list id
     */
    protected synchronized void addNewBatchOrder(String listId) {
        // newList holds every listId ever tried and is never cleared, so a basket is added at most
        // once for the lifetime of this model.
        if (this.newList.contains(listId)) {
            return;
        }
        // The listId is recorded before the query, so a null result or an MException is not
        // retried on later pushes.
        this.newList.add(listId);
        try {
            // queryOrder and queryLegOrders run on the calling thread; only the tree mutation
            // below is deferred to the FX thread.
            BasketCcsOrder queryOrder = this.getOrderModel().queryOrder(listId);
            if (queryOrder == null || this.batchItemMxList == null) {
                return;
            }
            //查询子订单
            List<BasketCcsOrder> queryLegOrders = this.getOrderModel().queryLegOrders(listId, null);
            // The loop then searches root's children for the node whose listId matches the queried
            // order.
            this.batchItemMxList.take(queryOrder);
            for (TreeItem<BasketCcsOrder> batchItem: this.root.getChildren()) { 
                if (!listId.equals(batchItem.getValue().getListId())) {
                    continue;
                }
                // Tree items and order properties are changed on the FX thread; the map entry is
                // put only when this runs, so the basket is missing from orderItemsMxListMap until
                // then.
                Platform.runLater(() -> {
                    // Basket totals start from the leg sums, e.g. legs of 100 and 300 shares give
                    // orderQty 400; reCalBatchInfo later uses this as the divisor.
                    double orderAmt = 0;
                    long orderQty = 0;
                    MxTreeList<BasketCcsOrder> orderMxList = new MxTreeList<BasketCcsOrder>(batchItem, 
                            batchItem.getChildren(), new LinkedList<BasketCcsOrder>(queryLegOrders));
                    for (BasketCcsOrder legOrderItem: queryLegOrders) {
                        orderAmt += legOrderItem.getOrderAmount();
                        orderQty += legOrderItem.getOrderQty();
                    }
                    batchItem.getValue().setOrderAmount(orderAmt);
                    batchItem.getValue().setOrderQty(orderQty);
                    this.onNodeStatusChange(batchItem.getValue(), batchItem.getValue().getBatchStatus().getRaw());
                    for (TreeItem<BasketCcsOrder> subItem: batchItem.getChildren()) {
                        this.onLeafNodeStatusChange(subItem.getValue(), subItem.getValue().getOrdStatus().getRaw());
                        // Keeps each leg's canCancel flag in step with later status changes.
                        subItem.getValue().ordStatusProperty().addListener((ChangeListener<? super MxNode>) (ob, oldV, newV) ->  
                            this.onLeafNodeStatusChange(subItem.getValue(), newV.getRaw()));
                    }
                    this.orderItemsMxListMap.put(queryOrder, orderMxList);
                });
            }
        }
        catch (MException e) {
            BasketTaskModel.logger.error("查询篮子批量单失败" + e.getMessage());
        }

    }

    
    /**
     * Only the status and cancel flag of a matching basket change; the leg list is left as it is.
     */
    private void onListOrderPush(MEvent event) {
        ListStatusReport listStatus = ListStatusReport.class.cast(event.getObj());
        String listId = listStatus.getReport().getListId();
        if (this.batchItemMxList == null) {
            return;
        }
        this.batchItemMxList.getObList().forEach(item -> {
            if (item.getValue().getListId().equals(listId)) {
                item.getValue().setBatchStatusRaw(Integer.toString(listStatus.getReport().getStatusValue()));
                this.onNodeStatusChange(item.getValue(), item.getValue().getBatchStatus().getRaw());
                // This return only ends the lambda for the current item, so forEach still visits
                // every basket.
                return;
            }
        });
        // Called even when no basket matched listId.
        this.changed();
    }

    
    /**
     * Gets the tree.
     *
     * @return the tree
     */
    public TreeItem<BasketCcsOrder> getTree() {
        // The full query is only scheduled here, so the returned root holds whatever the tree
        // contains now; the rebuild comes later through lstnOrderModel.
        this.query();
        Map<BasketCcsOrder, List<BasketCcsOrder>> orderMap = this.getOrderModel().getMap();
        return this.createTree(orderMap);
    }
    

    /**
     * Update root.
     *
     * @param orderMap the order map
     */
    public synchronized void updateRoot (Map<BasketCcsOrder, List<BasketCcsOrder>> orderMap) {
        // Clearing first drops MxTreeLists from the previous rebuild, so updateDirty cannot reach
        // stale child lists.
        this.orderItemsMxListMap.clear();
        this.batchItemMxList = new MxTreeList<BasketCcsOrder> (this.root, this.root.getChildren(), new LinkedList<BasketCcsOrder>(orderMap.keySet()));
        for (TreeItem<BasketCcsOrder> batchItem: this.batchItemMxList.getObList()) {
            // Baskets whose map value is null get a node but no child list, so updateDirty and
            // reCalBatchInfo skip them.
            if (orderMap.get(batchItem.getValue()) != null) {
                MxTreeList<BasketCcsOrder> orderMxList = new MxTreeList<BasketCcsOrder>(batchItem,
                        batchItem.getChildren(), new LinkedList<BasketCcsOrder>(orderMap.get(batchItem.getValue())));
                this.orderItemsMxListMap.put(batchItem.getValue(), orderMxList);
            }
            this.reCalBatchInfo(batchItem.getValue().getListId());
        }
        // calculate sets the cancel flags and attaches status listeners for every node created
        // above.
        this.calculate();
    }
    
    
    /**
     * Creates the tree.
     *
     * @param mapOrder the map order
     * @return the tree item< basket ccs order>
     */
    protected TreeItem<BasketCcsOrder> createTree(Map<BasketCcsOrder, List<BasketCcsOrder>> mapOrder) {
        // The root carries an empty-batchId placeholder value.
        BasketCcsOrder rootOrder = this.bskOrderFactory.create();
        rootOrder.setBatchId("");
        this.root.setValue(rootOrder);
        return this.root;
    }
    
    
    /**
     * Gets the root.
     *
     * @return the root
     */
    public TreeItem<BasketCcsOrder> getRoot() {
        return this.root;
    }
    
    
    /**
     * Query.
     */
    public void query() {
        // Errors are logged inside the scheduled task and do not reach the caller.
        this.sdFullQuery.schedule(event -> {
            try {
                this.fullQuery();
            }
            catch (MException e) {
                BasketTaskModel.logger.error("basket order query failed", e);
            }
        });
    }
    
    
    protected void runSpecQuery() {
        this.sdSpecQuery.schedule(event -> {
            try {
                this.specQuery();
            }
            catch (MException e) {
                BasketTaskModel.logger.error("basket order query failed", e);
            }
        });
    }
    
    
    /**
     * Query failures are logged and swallowed here, so the MException clause never fires from this
     * call.
     */
    protected void specQuery() throws MException {
        Map<BasketCcsOrder, List<BasketCcsOrder>> mapQuery = null;
        try {
            mapQuery = getOrderModel().queryToBeQuery();
        }
        catch (MException e) {
            logger.error("query fund account order failed: ", e);
        }
        if (mapQuery == null) {
            return;
        }
        //更新查询的数据
        this.updateDirty(mapQuery);
    }
    
    
    /**
     * Full query.
     * 
     * @throws MException the m exception
     */
    protected void fullQuery() throws MException {
        // Only tells the order model to query; this class rebuilds its tree when that model
        // signals a change.
        this.getOrderModel().query();
    }
    
    
    protected synchronized void updateDirty(Map<BasketCcsOrder, List<BasketCcsOrder>> mapQuery) {
        // Deferred to the FX thread because it mutates tree items; the synchronized lock does not
        // cover the body that runs later.
        Platform.runLater(() -> {        
            for (BasketCcsOrder listOrder: mapQuery.keySet()) {
                // Rebuilds a key from listId and ordDate, the same form used for push keys, to
                // look up both maps.
                BasketCcsOrder order = this.bskOrderFactory.create();
                order.setListId(listOrder.getListId());
                order.setBatchId(listOrder.getListId());
                order.setOrdDate(listOrder.getOrdDate());
                for (BasketCcsOrder legOrder: mapQuery.get(order)) {
                    // Every returned leg gets its canCancel flag and a status listener, even if
                    // its basket has no node in the tree.
                    this.onLeafNodeStatusChange(legOrder, legOrder.getOrdStatus().getRaw());
                    legOrder.ordStatusProperty().addListener((ChangeListener<? super MxNode>) (ob, oldV, newV) -> 
                             this.onLeafNodeStatusChange(legOrder, newV.getRaw()));
                }
                // Only baskets that already have a child list are merged and re-totalled; others
                // are dropped.
                if (this.orderItemsMxListMap.get(order) != null) {
                    this.orderItemsMxListMap.get(order).updateDirty(mapQuery.get(order));
                    this.reCalBatchInfo(order.getListId());
                }
            }
            this.changed();
        });
    }
    
    
    /**
     * Sums over legs whose raw status is not "999", counted in size; legs with that status are
     * left out of all totals.
     */
    protected void reCalBatchInfo(String listId) {
        for (BasketCcsOrder listOrder: this.orderItemsMxListMap.keySet()) {
            if (!listOrder.getListId().equals(listId)) {
                continue;
            }
            long cumQty = 0;
            double tradeAmt = 0;
            double cxlAmt = 0;
            double orderAmt = 0;
            int size = 0;
            for (TreeItem<BasketCcsOrder> legOrder: this.orderItemsMxListMap.get(listOrder).getObList()) {
                if (!legOrder.getValue().getOrdStatus().getRaw().equals("999")) {
                    tradeAmt += legOrder.getValue().getTradeAmount();
                    cxlAmt += legOrder.getValue().getCxlAmount();
                    orderAmt += legOrder.getValue().getOrderAmount();
                    cumQty += legOrder.getValue().getCumQty();
                    size++;
                }
            }
            double per = 0;
            // Percent is cumQty over the basket's stored orderQty, rounded half-up to 4 decimals,
            // times 100; for example 250 of 1000 gives 0.2500, so 25.0, and 1 of 3 gives 0.3333,
            // so 33.33. It stays 0 when no leg counts or orderQty is not positive.
            if (size != 0 && listOrder.getOrderQty() > 0) {
                per = new BigDecimal(cumQty).divide(new BigDecimal(listOrder.getOrderQty()), 4,  BigDecimal.ROUND_HALF_UP).doubleValue() * 100;
            }
            listOrder.setDonePercent(per);
            listOrder.setTradeAmount(tradeAmt);
            listOrder.setCxlAmount(cxlAmt);
            // orderAmount is replaced by the sum over counted legs, but orderQty is not touched.
            listOrder.setOrderAmount(orderAmt);
        }
    }

    
    /**
     * Sets the current flags, then adds listeners so later status changes update them; leg flags
     * are set before each basket's flag.
     */
    protected void calculate() {
        for (TreeItem<BasketCcsOrder> item: this.getRoot().getChildren()) {
            for (TreeItem<BasketCcsOrder> subItem: item.getChildren()) {
                this.onLeafNodeStatusChange(subItem.getValue(), subItem.getValue().getOrdStatus().getRaw());
                subItem.getValue().ordStatusProperty().addListener((ChangeListener<? super MxNode>) (ob, oldV, newV) -> 
                         this.onLeafNodeStatusChange(subItem.getValue(), newV.getRaw()));
           }
            this.onNodeStatusChange(item.getValue(), item.getValue().getBatchStatus().getRaw());
            item.getValue().batchStatusProperty().addListener((ChangeListener<? super MxNode>) (ob, oldV, newV) -> this.onNodeStatusChange(item.getValue(), newV.getRaw()));
        }
        this.changed();
    }
    
    
    /**
     * Only raw batch status "1" allows cancel; any other value also unselects the basket so it
     * cannot stay in a cancel selection.
     */
    protected void onNodeStatusChange(BasketCcsOrder curItem, String value) {
        // is ccsCancelable
        if ("1".equals(value)) {
            curItem.setCanCancel(true);
        }
        else {
            curItem.setSelected(false);
            curItem.setCanCancel(false);
        }
    }

    
    protected void onLeafNodeStatusChange(BasketCcsOrder curItem, String value) {
        // can cancel if the order status is one of the cancelable statuses
        final String canCancelStatus = "4849";
        // String.contains matches any substring of "4849", so "48" and "49" pass, and so do values
        // such as "4", "8", "9" or "84".
        if (canCancelStatus.contains(value)) {
            curItem.setCanCancel(true);
        }
        else {
            curItem.setSelected(false);
            curItem.setCanCancel(false);
        }
    }
    
    
    /**
     * Gets the 订单Model.
     *
     * @return the 订单Model
     */
    public BasketCcsOrderModel getOrderModel() {
        return this.orderModel;
    }

    public void setOrderModel(BasketCcsOrderModel orderModel) {
        this.orderModel = orderModel;
    }
    
    
    
    /**
     * Collectors.toMap throws IllegalStateException if two instructions share an id; entrusts
     * whose reference has no loaded instruction are left unchanged.
     */
    public void checkInstructionPrice(Map<CcsCancelEntrust, BasketCcsOrder> enOrMap, List<String> referenceIds) throws MException {
        List<Instruction> instructions = this.instructionMng.query(referenceIds);
        Map<String, Instruction> insMap = instructions.stream().collect(Collectors.toMap(Instruction::getId, t->t));
        for (CcsCancelEntrust entrust: enOrMap.keySet()) {
            Instruction instruction = insMap.get(entrust.getReference());
            if (instruction != null) {
                this.checkPriceByType(entrust, enOrMap.get(entrust), instruction);
            }
        }
    }

    
    private void checkPriceByType(CcsCancelEntrust entrust, BasketCcsOrder ccsOrder, Instruction ins) {
        // Only instruction types "4" and "5" get price checks; all others pass through.
        switch (ins.getType().getRaw()) {
        case "4":
        case "5":
            this.resetBasketInsPrice(entrust, ccsOrder, ins);
            break;
        default:
        }
    }

    
    private void resetBasketInsPrice(CcsCancelEntrust entrust, BasketCcsOrder ccsOrder, Instruction ins) {
        // Price type 11 zeroes the entrust and blocks cancel-replace, with a tip; price type 12
        // keeps the price; any other type goes on to the limit check below.
        switch (String.valueOf(ins.getBasketOrderAdvice().getPriceType())) {
        case "11":
            resetZero(entrust, ccsOrder);
            entrust.setTip("指令指定价委托，不会触发撤下。" + entrust.getTip());
            return;
        case "12":
            return;
        default:
        }
        // A nonzero floatPercent is used as a percent offset; otherwise floatPrice is used as an
        // offset in yuan (元).
        String floatUnit = "";
        String priceFloat = "";
        if (ins.getBasketOrderAdvice().getFloatPercent() != 0) {
            floatUnit = "%";
            priceFloat = String.valueOf(ins.getBasketOrderAdvice().getFloatPercent());
        }
        else {
            floatUnit = "元";
            priceFloat = String.valueOf(ins.getBasketOrderAdvice().getFloatPrice());
        }
        double limitPice = this.orderModel.getNewPrice(ccsOrder, ins.getBasketOrderAdvice().getPriceType(), floatUnit, priceFloat);
        // Side raw 49 is capped from above, but only for a nonzero limit; for example a new price
        // of 10.5 with a limit of 10.2 becomes 10.2. Side raw 50 is raised to the limit instead.
        // Other sides are not checked.
        if (Integer.valueOf(ccsOrder.getSide().getRaw()) == 49) {
            if (0 != limitPice && ccsOrder.getNewPrice() > limitPice) {
                this.resetOrderPriceByInsLimit(entrust, ccsOrder, limitPice);
                entrust.setTip("撤下价格大于指令盘口价限制，已经调整。" + entrust.getTip());
            }
        }
        else if (Integer.valueOf(ccsOrder.getSide().getRaw()) == 50) {
            if (ccsOrder.getNewPrice() < limitPice) {
                this.resetOrderPriceByInsLimit(entrust, ccsOrder, limitPice);
                entrust.setTip("撤下价格小于指令盘口价限制，已经调整。" + entrust.getTip());
            }
        }
    }

    
    /**
     * Zeroes price, quantity and amount so the entrust carries nothing, and marks it modified.
     */
    private void resetZero(CcsCancelEntrust entrust, BasketCcsOrder ccsOrder) {
        entrust.setPrice(0);
        entrust.setQuantity(0);
        entrust.setAmt(0);
        ccsOrder.setCanCancelReplace(false);
        entrust.setIsModified(true);
    }
    

    /**
     * Writes the limit to both the order and the entrust, then recomputes the amount; for example
     * a quantity of 100 at 99.5 gives 99500 for an XSHG bond and 9950 otherwise.
     */
    private void resetOrderPriceByInsLimit(CcsCancelEntrust entrust, BasketCcsOrder ccsOrder, double limitPice) {
        ccsOrder.setNewPrice(limitPice);
        entrust.setPrice(limitPice);
        // 上交所债券金额按 数量 * 价格 * 10 计算
        if ("XSHG".equals(ccsOrder.getInstrument().getMarket().getRaw()) 
                && "BOND".equals(ccsOrder.getInstrument().getSecType())) {
            entrust.setAmt(entrust.getQuantity() * entrust.getPrice() * 10);
        }
        else {
            entrust.setAmt(entrust.getQuantity() * entrust.getPrice());
            
        }
        // Marks the entrust modified, as resetZero does.
        entrust.setIsModified(true);
    }
}
