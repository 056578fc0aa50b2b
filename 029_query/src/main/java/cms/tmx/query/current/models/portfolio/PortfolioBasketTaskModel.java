/*
 * Tracks portfolio basket batches on top of the inherited basket task logic. A submit event marked
 * as portfolio registers a new batch, and pushed reports are routed by payload type. Execution and
 * cancel-reject reports become a key order that queues their leg id for a targeted query, and list
 * status reports update the status of the matching batch. Every query goes through the injected
 * portfolio order model, which getOrderModel exposes to the base class. onPush and onLegOrderPush
 * both lock on the instance.
 */
package cms.tmx.query.current.models.portfolio;

import cms.tmx.core.MEvent;
import cms.tmx.entity.notice.CancelRejectReport;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.notice.ListStatusReport;
import cms.tmx.entity.trade.basket.BasketCcsOrder;
import cms.tmx.query.current.models.basket.BasketCcsOrderModel;
import cms.tmx.query.current.models.basket.BasketTaskModel;
import cms.tmx.query.current.models.basket.PortfBasketCcsOrderModel;
import cms.tmx.utils.StringUtils;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class PortfolioBasketTaskModel extends BasketTaskModel {
    protected final static Logger logger = LogManager.getLogger(PortfolioBasketTaskModel.class);
    /**
     * Returned by getOrderModel, so inherited code that asks for the order model gets this
     * instance rather than the base one.
     */
    @Inject protected PortfBasketCcsOrderModel portfOrderModel;

    @PostConstruct
    @Override
    public void init() {
        super.init();
    }

    @Override
    protected void submit(final MEvent event) {
        final String listId = event.getStr("listId");
        if (!event.getBool("isPortfolio")) {
            return;
        }
        addNewBatchOrder(listId);
        changed();
    }

    @Override
    protected synchronized void onPush(final MEvent event) {
        // A null payload is dropped. Payloads of any other type fall through all three branches
        // and do nothing.
        if (event.getObj() == null) {
            return;
        }
        if (event.getObj() instanceof ExecutionReport) {
            onLegOrderPush(event);
        } else if (event.getObj() instanceof ListStatusReport) {
            onListOrderPush(event);
        } else if (event.getObj() instanceof CancelRejectReport) {
            onOrderCancelPush(event);
        }
    }

    private void onOrderCancelPush(final MEvent event) {
        final CancelRejectReport orderCancelReject = CancelRejectReport.class.cast(event.getObj());

        // A report missing any of these four ids is dropped, so nothing is queued for it.
        if (StringUtils.isEmpty(orderCancelReject.getReport().getClOrdLinkId()) ||
                StringUtils.isEmpty(orderCancelReject.getReport().getListId()) ||
                StringUtils.isEmpty(orderCancelReject.getReport().getSubAccntId()) ||
                StringUtils.isEmpty(orderCancelReject.getReport().getSubSecAccntId())) {
            return;
        }

        final String orderListId = orderCancelReject.getReport().getListId();
        final String orderLegId = orderCancelReject.getReport().getClOrdLinkId();
        final String ordDate = orderCancelReject.getReport().getTradeDate();

        // The key order uses the list id as both list id and batch id, plus the trade date. The
        // leg id is queued under this key.
        final BasketCcsOrder basketCcsOrder = bskOrderFactory.create();

        basketCcsOrder.setListId(orderListId);
        basketCcsOrder.setBatchId(orderListId);
        basketCcsOrder.setOrdDate(ordDate);
        getOrderModel().addToBeQuery(basketCcsOrder, orderLegId);
        // Queuing must come before runSpecQuery, the same order as the execution path.
        runSpecQuery();
    }

    private void onListOrderPush(final MEvent event) {
        final ListStatusReport listStatus = ListStatusReport.class.cast(event.getObj());
        final String listId = listStatus.getReport().getListId();
        // Every batch item whose list id equals the report's is updated. The numeric status
        // becomes its string form (for example 5 becomes "5") and is read back through
        // getBatchStatus before the node change is signalled.
        batchItemMxList.getObList().forEach(item -> {
            if (item.getValue().getListId().equals(listId)) {
                item.getValue().setBatchStatusRaw(Integer.toString(listStatus.getReport().getStatusValue()));
                onNodeStatusChange(item.getValue(), item.getValue().getBatchStatus().getRaw());
                changed();
                return;
            }
        });
    }

    private synchronized void onLegOrderPush(final MEvent event) {
        final ExecutionReport executionReport = ExecutionReport.class.cast(event.getObj());

        if (StringUtils.isEmpty(executionReport.getReport().getClOrdLinkId()) ||
                StringUtils.isEmpty(executionReport.getReport().getListId()) ||
                StringUtils.isEmpty(executionReport.getReport().getSubAccntId()) ||
                StringUtils.isEmpty(executionReport.getReport().getSubSecAccntId())) {
            return;
        }
        final String orderListId = executionReport.getReport().getListId();
        final String orderLegId = executionReport.getReport().getClOrdLinkId();
        final String ordDate = executionReport.getReport().getTradeDate();

        final BasketCcsOrder basketCcsOrder = bskOrderFactory.create();
        basketCcsOrder.setListId(orderListId);
        basketCcsOrder.setBatchId(orderListId);
        basketCcsOrder.setOrdDate(ordDate);
        // Unlike the cancel path, an execution for a batch not yet known as a key in
        // orderItemsMxListMap creates that batch first, provided batchItemMxList exists. The
        // lookup uses the freshly built order, so the match depends on BasketCcsOrder equality.
        if (!orderItemsMxListMap.containsKey(basketCcsOrder) && (batchItemMxList != null)) {
            addNewBatchOrder(orderListId);
        }
        getOrderModel().addToBeQuery(basketCcsOrder, orderLegId);
        runSpecQuery();
    }

    @Override
    public BasketCcsOrderModel getOrderModel() {
        return portfOrderModel;
    }
}
