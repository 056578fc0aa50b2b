/*
 * Shows a simple-detail HK instruction that is at its approval step so the user can approve it,
 * rather than enter a new order. An INSTRUCTION_SET_ON_PANEL event stores the instruction, and
 * doFill waits until initialize has finished before it copies the instruction onto the controls on
 * the FX thread. fillInstruction fills the security first, and only then does doOrderFill set
 * quantity, side, price type and price. submitOrder completes the instruction's workflow task
 * through the instruction model, and clearPanel then returns the panel to its empty, editable
 * state.
 */
package cms.tmx.instructions.viewers.hk;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.instruction.dto.SimpleDetail;
import cms.tmx.http.workflow.dto.ExecJob;
import cms.tmx.query.current.models.NewInstructionModel;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert.AlertType;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

/**
 * 被动委托
 */
public class InstructionHkPassivePart extends InstructionHkBasePart {

    /**
     * Used only by submitOrder, to complete the workflow task.
     */
    @Inject
    private NewInstructionModel insModel;

    @Override
    protected URL getFXMLLocation() {
        // If the parent finds no FXML, the lookup falls back to the FXML named after the runtime
        // class's grandparent. It resolves relative to the injected load object's class.
        URL url = super.getFXMLLocation();
        if (url == null) {
            url = load.getClass().getResource(this.getClass().getSuperclass().getSuperclass().getSimpleName() + ".fxml");
        }
        return url;
    }

    @Inject
    public InstructionHkPassivePart() {

    }

    /**
     * Set by initPanel and consumed by fillInstruction, so that each fill runs doOrderFill at most
     * once.
     */
    protected boolean isInstructionEvent = false;

    @PostConstruct
    @Override
    public void init() {
        super.init();
        // Drops any earlier instruction, so that doFill has nothing to show until an event stores
        // a new one.
        instruction = null;
        es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp);
    }

    @Override
    public void initialize() {
        // Creates the model in mode "2" and labels both sides and the confirm button for approval,
        // not for placing orders. Its market is XHKG, as the other HK parts', so the account tree keeps
        // the instruction's HK security accounts.
        model.setMarketStr("XHKG");
        model.create("2");
        setBuySymbol("审批通过");
        setSellSymbol("审批通过");
        setConfirmSymbol("审批");
        // Locks the code, TIF and limited price type while an instruction is being approved.
        // clearPanel unlocks them.
        onApprove(true);

        super.initialize();

        initFinished.set(true);
        // Either this call or the event handler's call performs the fill, whichever runs after
        // initialize has finished.
        doFill();

    }

    protected void onApprove(boolean disable) {
        // With disable true, the security code, TIF and limited price type become read-only. With
        // false, they can be edited again.
        txtCode.setEditable(!disable);
        cmbTif.setEditable(!disable);
        cmbPriceTypeLimited.setEditable(!disable);
    }

    /**
     * 预填充订单指令
     */
    protected MEventHandler hSetCodeApp = (MEvent event) -> {
        // Events whose payload is missing or is not an ObSimpleInstruction are ignored. The
        // panel's current instruction is replaced only when validOrderFill accepts the new one.
        if (event.get("instruction") != null && event.get("instruction") instanceof ObSimpleInstruction) {
            ObSimpleInstruction ins = ObSimpleInstruction.class.cast(event.get("instruction"));
            if (!validOrderFill(ins)) {
                return;
            }
            instruction = ins;
            doFill();
        }
    };

    @Override
    protected void priceDisableBind() {
        // Price and quantity are always shown read-only here, because their values come from the
        // instruction.
        priceSpn.setDisable(true);

    }

    @Override
    protected void quantityDisableBind() {
        quantitySpn.setDisable(true);

    }

    private boolean validOrderFill(ObSimpleInstruction ins) {
        // 当前指令类型和模板指令类型相同
        if (StringUtils.belongto(ins.getType(), new String[]{"SimpleDetail"})
                && ins.isIsApproveStep()) {
            return true;
        }
        return false;
    }

    @Override
    protected void submitOrder() {
        WorkflowTask task = null;
        List<WorkflowTask> workflowTasks = instruction.getWorkflowTasks();
        String operation = "";
        // The last task in the list that permits "2" or "6" wins. Within one task, "6" overrides
        // "2", so a task allowing both is completed with operation "6".
        for (WorkflowTask workflowTask : workflowTasks) {
            if (workflowTask.getPermissibleList().contains("2")) {
                task = workflowTask;
                operation = "2";
            }
            if (workflowTask.getPermissibleList().contains("6")) {
                task = workflowTask;
                operation = "6";
            }
        }
        // No permitted task means nothing can be approved, so the panel keeps the instruction and
        // only shows an error.
        if (task == null) {
            alert.alert(AlertType.ERROR, "指令审批失败，未取到审批任务");
            return;
        }
        try {
            // On failure the error message is shown and the panel is not cleared, so the same
            // instruction can be approved again.
            insModel.complateTask(instruction.getId(), instruction.getEntryId(), operation, task, null);
        } catch (MException | Exception e) {
            alert.alert(AlertType.ERROR, "指令审批失败:" + e.getMessage());
            return;
        }
        alert.alert(AlertType.INFORMATION, "指令审批成功");
        clearPanel();
    }

    /**
     * Removes the instruction from both this part and the algo node. It clears the inputs, resets
     * the selections to their first entries, and shows an empty account tree that is active again.
     */
    public void clearPanel() {
        onApprove(false);
        instruction = null;
        algoNode.instruction = null;
        // 清除数据
        txtCode.requestFocus();
        txtCode.clear();

        // 代码变更
        onSecurityChange(txtCode, "");

        buyRadio.setSelected(true);
        cmbPriceType.getSelectionModel().select(0);
        cmbPriceTypeLimited.getSelectionModel().select(0);
        quantitySpn.getEditor().clear();
        priceSpn.getEditor().clear();

        model.getAccDisModel().removeTree();
        model.getAccDisModel().setActive(true);
        countStg.getSelectionModel().select(0);
        model.setInstruction(new ObSimpleInstruction());
        onApprove(false);
        model.getAccDisModel().setActive(true);
        tabNormal.setDisable(false);
        tabAlgo.setDisable(false);

        stkPaneCommon.setDisable(true);
    }

    private void doFill() {
        // The fill is queued on the FX thread. The guard skips it until initialize has finished
        // and an instruction has been stored.
        Platform.runLater(() -> {
            if (initFinished.get() && instruction != null) {
                try {
                    fillInstruction();
                    btnOrder.setDisable(false);
                } catch (MException e) {
                    alert.alert(AlertType.ERROR, e.getMessage());
                }
            }
        });
    }

    protected void fillInstruction() throws MException {
        // Resets the panel before filling and sets isInstructionEvent, so the order-data step
        // below runs on this fill.
        initPanel();
        model.setInstruction(instruction);

        // An instruction without order detail leaves the security and order fields empty.
        if (instruction.getOrderDetail() == null) {
            return;
        }

        // The reference key joins security type and market, for example "STOCK" + "XHKG" gives
        // "STOCKXHKG".
        RefItem refItem = refMng.getItem(instruction.getSecType() + instruction.getSecMarket(), instruction.getSecMarket(), instruction.getSecurityCode());
        txtCode.setUserData(refItem);
        doChange(refItem, instruction.getSecurityCode());

        // 证券填充完成后填充订单数据
        if (isInstructionEvent && getValidRef() != null && "SimpleDetail".equals(instruction.getType())) {
            // The flag is cleared before the fill, so the order data is copied once per fill.
            isInstructionEvent = false;
            doOrderFill();
        }
    }

    private void doOrderFill() {
        // Without a resolved security there is no price unit or scale to format with, so nothing
        // is filled.
        if (getValidRef() == null) {
            return;
        }
        ExecJob job = null;
        SimpleDetail orderDetail = instruction.getOrderDetail();
        if (instruction.getJobs() != null && instruction.getJobs().size() > 0) {
            job = instruction.getJobs().get(0);
        }

        //取可下订单数量
        if (job != null) {
            // The first execution job's available quantity is truncated to a whole number, for
            // example 1500.7 becomes 1500.
            long effectiveQuantity = (long) job.getAvailOrderQty();
            quantitySpn.getEditor().setText(Long.toString(effectiveQuantity));
        } else {
            // no execution job yet (the approval step): the quantity the query took from its legs
            quantitySpn.getEditor().setText(Long.toString(instruction.getAvailOrderQty()));
        }

        model.getAccDisModel().fillAccount(instruction);
        StringUtils.toPriceStr(orderDetail.getPrice(), getValidRef().getPriceUnit());

        // 价格类型
        cmbPriceType.getSelectionModel().select(model.getPriceStg().getNode(
                orderDetail.getOrdType().getValue()));

        // The price is rounded half-up to the security's scale, for example 12.345 with scale 2
        // becomes 12.35.
        setPrice(new BigDecimal(orderDetail.getPrice()).setScale(getValidRef().getScale(), BigDecimal.ROUND_HALF_UP)
                .doubleValue());

        // 方向
        if (Side.SIDE_SELL.getValue().equals(orderDetail.getSide().getValue()) || Side.SIDE_LEND.getValue().equals(orderDetail.getSide().getValue())) {
            // Both sell and lend select the sell side. Every other side selects buy.
            sellRadio.setSelected(true);
        } else {
            buyRadio.setSelected(true);
        }

        // 类型
        if (model.getPriceTypeLimitedStg() != null
                && OrdType.ORD_TYPE_LIMIT.getValue().equals(orderDetail.getOrdType().getValue())) {
            // A limit order picks its price restriction by its numeric code. Market orders and
            // undefined order types use their own combos, and each fills only when its strategy is
            // present.
            cmbPriceTypeLimited.getSelectionModel()
                    .select(model.getPriceTypeLimitedStg().getNode(Integer.toString(orderDetail.getPriceRestriction())));
        }

        if (model.getPriceTypeMktStg() != null
                && OrdType.ORD_TYPE_MARKET.getValue().equals(orderDetail.getOrdType().getValue())) {
            //市价和有效范围
            String marketType = MarketUtils.getNeeqMarketPriceType(orderDetail.getTif().getValue(),
                    orderDetail.getMaxPriceLevels());
            cmbPriceTypeMkt.getSelectionModel()
                    .select(model.getPriceTypeMktStg().getNode(marketType));
            model.setMktPrice();
        }

        if (model.getPriceTypeBidAskStg() != null && OrdType.ORD_TYPE_UNDEFINED.getValue().equals(orderDetail.getOrdType().getValue())) {
            // An undefined order type is treated as a bid/ask order and selects its plate level.
            cmbPriceTypeBidAsk.getSelectionModel().select(model.getPriceTypeBidAskStg().getNode(Integer.toString(orderDetail.getPlateLevels())));
            model.setBidAskPrice();
        }

        // 在指令步骤下、限价委托时：指定价格则填入指令价格，否则清空价格
        if (instruction.getIsOrderStep() && model.isLimitPrice()) {
            // At the order step a limit price is filled only when the model says the price is
            // specified. Otherwise the price field is left empty.
            if (model.isSpecify()) {
                model.setPrice(orderDetail.getPrice());
            } else {
                priceSpn.getEditor().clear();
            }
        }

        // 不处在指令步骤、限价委托
        if (!instruction.getIsOrderStep() && model.isLimitPrice()) {
            model.setPrice(orderDetail.getPrice());
        }

        // 订单类型为 99 时填入指令价格
        if ("99".equals(orderDetail.getOrdType().getValue())) {
            model.setPrice(orderDetail.getPrice());
        }

        // 填入保护价
        model.setPriceProtected(orderDetail.getStopPrice());
        // This runs after the price steps above, so the instruction's stop price is set last and
        // the buyable quantity is hidden.
        model.getAccDisModel().setShowCanBuy(false);
        // When the limited price type is "3", the price is forced to zero and overrides any price
        // set above.
        if (model.getPriceTypeLimitedStg() != null && "3".equals(model.getPriceTypeLimitedStg().getRaw())) {
            model.setPrice(0.00);
        }

    }

    private void initPanel() {
        // Called at the start of every fill. It locks the approval fields and shows an empty
        // instruction with an inactive account tree until the new data is filled in.
        onApprove(true);
        isInstructionEvent = true;

        txtCode.clear();
        quantitySpn.getEditor().clear();
        priceSpn.getEditor().clear();
        countStg.getSelectionModel().select(0);
        model.setInstruction(new ObSimpleInstruction());
        model.getAccDisModel().setActive(false);
        buyRadio.setSelected(true);
        tabNormal.setDisable(false);
        tabAlgo.setDisable(false);

        stkPaneCommon.setDisable(true);
    }

}
