/*
 * Builds monitoring rows for the basket items of an adjustment instruction and publishes them in
 * an observable list for the GUI. query(Instruction) sets the current instruction and runs an
 * execution query. The first call also starts a fixed-rate task that repeats the query every
 * INTERVAL seconds. Each change signalled by the execution model triggers monitorRefresh. That
 * method merges each item's current position, the matching executions and the newest order with an
 * error into one InstructionExecMonitor per security code. Changing the instruction clears those
 * rows, and server pushes are subscribed to and dispatched by payload type.
 */
package cms.tmx.query.current.models;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.notice.CancelRejectReport;
import cms.tmx.entity.notice.ExecutionReport;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.basket.BasketAlgoItem;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionExec;
import cms.tmx.entity.trade.instruction.InstructionExecMonitor;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.utils.MarketUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class AdjExecMonitorModel extends MxModel {

    @Inject
    protected InstructionModel instModel;

    @Inject
    protected InstructExecModel execModel;

    @Inject
    protected CcsPositionModel posModel;

    @Inject
    private CcsOrderModel ordModel;

    @Inject
    protected MEventService es;

    @Inject
    private ScheduledExecutorService ses;

    /**
     * Rows shown to the GUI; their contents are replaced from map on every refresh.
     */
    ObservableList<InstructionExecMonitor> list = FxUtils.newList();
    private ObjectProperty<Instruction> inst = new SimpleObjectProperty<>();

    /**
     * Rows keyed by security code. Clearing it on an instruction change means rows of the previous
     * instruction disappear at the next refresh.
     */
    private Map<String, InstructionExecMonitor> map = new HashMap<>();
    private final static int INTERVAL = 5; // 每5s刷新一次
    /**
     * Ensures the periodic task is scheduled at most once; it is never reset.
     */
    public boolean isStart = false;

    @PostConstruct
    private void init() {
        // Positions and orders are loaded once if empty, because monitorRefresh reads both lists.
        if (posModel.getList().isEmpty()) {
            posModel.query();
        }
        if (ordModel.getList().isEmpty()) {
            ordModel.query();
        }

        // Every change reported by the execution model rebuilds the rows, so results of fullQuery
        // reach the GUI through this listener.
        execModel.changedProperty().addListener((InvalidationListener) ob -> monitorRefresh());
        inst.addListener((InvalidationListener) ob -> map.clear());
        es.subscribe(MxTopic.TOPIC_SERVER_SUB, event -> onPush(event));
    }

    public void startLoopQuery() {
        if (!isStart) {
            isStart = true;
            // The first run comes after a 5 s delay and later runs every 5 s; query itself calls
            // this method, but the flag turns repeat calls into no-ops.
            ses.scheduleAtFixedRate(() -> query(), INTERVAL, INTERVAL, TimeUnit.SECONDS);
        }
    }

    public void query(Instruction inst) {
        setInst(inst);
        query();
    }

    private void query() {
        startLoopQuery();
        execModel.setInstruction(getInst(), 1);
        try {
            execModel.fullQuery();
        } catch (MException e) {
            logger.error("instruction execution query failed", e);
        }
    }

    private void monitorRefresh() {
        // Items are fetched from instModel only when the advice has none, and stored back on the
        // advice so later refreshes reuse them.
        List<BasketAlgoItem> listItem = getInst().getAdjustPosAdvice().getItems();
        if (listItem.isEmpty()) {
            listItem = instModel.getInsAdjItems(getInst().getId());
            getInst().getAdjustPosAdvice().setItems(listItem);
        }

        for (BasketAlgoItem item : listItem) {
            InstructionExecMonitor monitor = new InstructionExecMonitor();
            // If no position exists for the item's external security account and code, the item
            // keeps its previous holding and capitalization.
            CcsPosition pos = posModel.getPosition(item.getExtSecAccntId(), item.getCode());
            if (pos != null) {
                item.setNowPos(pos.getTotalVol());
                item.setCapitalization(pos.getCapitalization());
            }
            monitor.update(item);
            // Difference amount is target market value minus capitalization, rounded to 2 places;
            // for example, 1500.0 - 1234.567 gives 265.43. Difference count is the current holding
            // minus the destination holding; for example, 300 - 500 gives -200.
            monitor.setDiffAmount(formatScale((item.getTargetMktValue() - item.getCapitalization()), 2));
            monitor.setDiffCount(item.getNowPos() - item.getDestPos());

            // A fresh monitor replaces the old one each refresh, so an order attached earlier must
            // match again below to stay shown.
            map.put(item.getCode(), monitor);
        }

        // Executions are matched to rows by security id; executions for codes that have no basket
        // item are ignored.
        for (InstructionExec exec : execModel.getList()) {
            InstructionExecMonitor monitor = map.get(exec.getSecId());
            if (monitor != null) {
                monitor.update(exec);
            }
        }

        ordModel.getList().forEach(ord -> {
            InstructionExecMonitor monitor = map.get(ord.getSecId());
            if (monitor != null) {
                String accntId = monitor.getAdjItem().getExtAccntId();
                String secAccntId = monitor.getAdjItem().getExtSecAccntId();
                // Only orders of the item's account with a non-empty error are taken, and only if
                // the row has no order yet or the order is newer than the row's current order.
                if (ord.getExtAccntId().equals(accntId) && ord.getExtSecAccntId().endsWith(secAccntId) && !ord.getErrInfo().isEmpty()) { // 错误信息
                    CcsOrder oldOrd = monitor.getOrder();
                    if (oldOrd == null || ord.getOrdTime().compareTo(oldOrd.getOrdTime()) > 0) {
                        monitor.setOrder(ord);
                    }
                }
            }
        });
        // Row order follows the HashMap's iteration, not the order of the basket items.
        list.setAll(map.values());
        // 汇报gui刷新
        changed();
    }

    private double formatScale(double d, int scale) {
        // The BigDecimal is built from the exact binary value of the double, so a value such as
        // 2.675, stored slightly below that, rounds to 2.67.
        return new BigDecimal(d).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    @SuppressWarnings("unused")
    protected void onPush(MEvent event) {
        if (event.getObj() instanceof ExecutionReport) {
            onExecutionReport(event);
        } else if (event.getObj() instanceof CancelRejectReport) {
            onOrderCancelPush(event);
        }
    }

    /**
     * Returns true only when the market group is "CCS" and the type is one of the listed codes;
     * any other combination gives false.
     */
    protected boolean careReport(String marketGroup, String type) {
        if (marketGroup.equals("CCS")) {
            // 关注的回报类型
            if ("48".equals(type)
                    || "52".equals(type)
                    || "56".equals(type)
                    || "70".equals(type)
                    || "65".equals(type)
                    || "73".equals(type)) {
                return true;
            }
        }

        return false;
    }

    private void onExecutionReport(MEvent event) {
        // The report's market is mapped to its market group, and the numeric report type is turned
        // into a string so that careReport can compare it.
        ExecutionReport report = ExecutionReport.class.cast(event.getObj());
        String market = report.getReport().getInstrument().getMarket();
        String marketGroup = MarketUtils.getMarketGroup(market);
        String type = Integer.toString(report.getType());
        if (!careReport(marketGroup, type)) {
            return;
        }
    }


    private void onOrderCancelPush(MEvent event) {
        CancelRejectReport orderCancelReject = CancelRejectReport.class.cast(event.getObj());
        String market = orderCancelReject.getReport().getInstrument().getMarket();
        String marketGroup = MarketUtils.getMarketGroup(market);
    }

    public ObservableList<InstructionExecMonitor> getItems() {
        return list;
    }

    @SuppressWarnings("unchecked")
    final public ObjectProperty<Instruction> instProperty() {
        return inst;
    }

    final public Instruction getInst() {
        return instProperty().get();
    }

    final public void setInst(Instruction inst) {
        instProperty().set(inst);
    }
}
