/*
 * Sets up the shared margin instruction panel as a read-only approval form. initialize() creates
 * the model in mode "2", applies the approval wording, runs base setup and then marks
 * initialisation finished. Instructions arrive through an event-bus subscription made in init()
 * and removed in destroy(). The handler keeps only approval-step "SimpleDetail" instructions and
 * fills the panel on the JavaFX thread. Price and quantity inputs are disabled, and submitOrder()
 * completes a workflow task through NewInstructionModel instead of placing an order.
 * reloadComponent() swaps the sub-panel, labels and columns per business type but hides the
 * availability labels again at the end.
 */
package cms.tmx.margin.view.xt;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.query.current.models.NewInstructionModel;
import cms.tmx.utils.StringUtils;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

/**
 * 两融指令--审批通过
 */
public class InstructionMarginApprovePart extends InstructionMarginBasePart {
    /**
     * Used only in submitOrder() to complete the approval workflow task.
     */
    @Inject
    private NewInstructionModel insModel;

    @Inject
    public InstructionMarginApprovePart() {
    }

    @Override
    public void initialize() {
        marginModel.create("2");
        setConfirmSymbol("审批通过");

        setBtnNamePrefix("审批通过");

        onApprove(true);

        super.initialize();
        // Set only after super.initialize(), so doFill()'s guard blocks any fill requested before
        // the base controls exist.
        this.initFinished.set(true);
        // Queued to the FX thread, where it does nothing until an instruction has been received.
        doFill();
        hide();
        btnOrder.setText("审批通过");
    }

    @Override
    protected void reloadComponent() {

        // A business type with no matching case leaves panelType unchanged from the previous call,
        // so the sub-panel shown after the switch is the previous one.
        switch (cmbType.getValue().getRaw()) {
            case "1":// 标准买入
                panelType = "margin_trade";
                MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canBuyProperty());
                lbCanOne.setText("可买");
                showTreeTableCol(canBuyCol, null, null);
                // The contains() guard keeps hboxMoney from being added twice when the user
                // switches types repeatedly. amtMag's visibility then follows the box.
                if (!stkPaneCommon.getChildren().contains(hboxMoney)) {
                    stkPaneCommon.getChildren().add(hboxMoney);
                    amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
                }
                lbPriceMoney.setText("价格");
                lbCanCountTwo.textProperty().unbind();
                lbCanTwo.setVisible(false);
                lbCanCountTwo.setVisible(false);
                CssUtils.addStyleClass(btnOrder, "btnRed");
                break;
            case "2":// 标准卖出
                panelType = "margin_trade";
                MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canSellProperty());
                lbCanOne.setText("可卖");
                showTreeTableCol(canSellCol, null, null);
                if (!stkPaneCommon.getChildren().contains(hboxMoney)) {
                    stkPaneCommon.getChildren().add(hboxMoney);
                    amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
                }
                lbCanCountTwo.textProperty().unbind();
                lbCanTwo.setVisible(false);
                lbCanCountTwo.setVisible(false);
                CssUtils.removeStyleClass(btnOrder, "btnRed");
                break;
            case "3":// 融资买入
                panelType = "margin_trade";
                MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canMetalProperty());
                lbCanOne.setText("可融资买入数量");
                canMetalCol.setText("可融资买入数量");
                showTreeTableCol(canMetalCol, null, null);
                if (!stkPaneCommon.getChildren().contains(hboxMoney)) {
                    stkPaneCommon.getChildren().add(hboxMoney);
                    amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
                }
                lbPriceMoney.setText("价格");
                lbCanCountTwo.textProperty().unbind();
                lbCanTwo.setVisible(false);
                lbCanCountTwo.setVisible(false);
                CssUtils.addStyleClass(btnOrder, "btnRed");
                break;
            case "6":// 融券卖出
                panelType = "margin_trade";
                MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canMetalProperty());
                lbCanOne.setText("可融券卖出数量");
                canMetalCol.setText("可融券卖出数量");
                showTreeTableCol(canMetalCol, null, null);
                if (!stkPaneCommon.getChildren().contains(hboxMoney)) {
                    stkPaneCommon.getChildren().add(hboxMoney);
                    amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
                }
                lbPriceMoney.setText("价格");
                lbCanCountTwo.textProperty().unbind();
                lbCanTwo.setVisible(false);
                lbCanCountTwo.setVisible(false);
                CssUtils.removeStyleClass(btnOrder, "btnRed");
                break;
            case "14":// 现金还款
                panelType = "margin_cash";
                MxBindings.bindSD(lbCanCount.textProperty(), marginModel.getAccDisModel().notReturnMoneyProperty(), 2);
                lbCanOne.setText("融资负债金额");
                MxBindings.bindSD(lbCanCountTwo.textProperty(), marginModel.getAccDisModel().canReturnMoneyProperty(), 2);
                lbCanTwo.setText("可用金额");
                MxBindings.bindSD(lbCanCountThree.textProperty(), marginModel.getAccDisModel().debtContractsProperty(), 2);
                lbCanThree.setText("负债合约息费(可还)");

                canReturnMoneyCol.setText("可用金额");
                notReturnMoneyCol.setText("融资负债金额");
                showTreeTableCol(canReturnMoneyCol, notReturnMoneyCol, null);
                doChange(null, "");

                lbPriceMoney.setText("金额");
                txtCode.setText("");
                // amtMag is unbound before setVisible(false), because JavaFX throws when a bound
                // property is set directly.
                stkPaneCommon.getChildren().remove(hboxMoney);
                amtMag.visibleProperty().unbind();
                amtMag.setVisible(false);
                lbCanTwo.setVisible(true);
                lbCanCountTwo.setVisible(true);
                // Forces the price type whose raw value is "50". If no such item exists, the
                // selection stays as it was.
                for (MxNode item : cmbPriceType.getItems()) {
                    if ("50".equals(item.getRaw())) {
                        cmbPriceType.getSelectionModel().select(item);
                        break;
                    }
                }
                CssUtils.addStyleClass(btnOrder, "btnRed");
                break;
            case "8":// 证券还款
                panelType = "margin_pos_buy_payoff";
                MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canBuyProperty());
                lbCanOne.setText("可买数量");
                MxBindings.bindSi(lbCanCountTwo.textProperty(), marginModel.getAccDisModel().notReturnQuantProperty());
                lbCanTwo.setText("融券负债数量");

                canBuyCol.setText("可买数量");
                notReturnCol.setText("融券负债金额");
                showTreeTableCol(canBuyCol, notReturnCol, posBuyavailableCol);
                debtContractsCol.setVisible(false);
                if (!stkPaneCommon.getChildren().contains(hboxMoney)) {
                    stkPaneCommon.getChildren().add(hboxMoney);
                    amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
                }
                lbPriceMoney.setText("价格");
                lbCanTwo.setVisible(true);
                lbCanCountTwo.setVisible(true);

                CssUtils.addStyleClass(btnOrder, "btnRed");
                break;
            case "5":// 卖券还款
                panelType = "margin_cash_sell_payoff";
                MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canReturnQuantProperty());
                lbCanOne.setText("可用数量");
                MxBindings.bindSD(lbCanCountTwo.textProperty(), marginModel.getAccDisModel().notReturnMoneyProperty(), 2);
                lbCanTwo.setText("融资负债金额");
                MxBindings.bindSD(lbCanCountThree.textProperty(), marginModel.getAccDisModel().debtContractsProperty(), 2);
                lbCanThree.setText("负债合约息费(可还)");

                canReturnCol.setText("可用数量");
                showTreeTableCol(canReturnCol, null, debtContractsCol);

                if (!stkPaneCommon.getChildren().contains(hboxMoney)) {
                    stkPaneCommon.getChildren().add(hboxMoney);
                    amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
                }
                lbPriceMoney.setText("价格");
                lbCanTwo.setVisible(true);
                lbCanCountTwo.setVisible(true);
                lbCanCountThree.setVisible(true);
                CssUtils.removeStyleClass(btnOrder, "btnRed");
                break;
            case "10":// 划入
                panelType = "margin_transfer";
                // Transfer types show no availability columns and bind the transfer text field
                // directly to the model count.
                MxBindings.bindSI(txtTransfer.textProperty(), marginModel.countProperty());
                showTreeTableCol(null, null, null);
                lbTransferQty.setText("划入数量");
                break;
            case "11":// 划出
                panelType = "margin_transfer";
                MxBindings.bindSI(txtTransfer.textProperty(), marginModel.countProperty());
                showTreeTableCol(null, null, null);
                lbTransferQty.setText("划出数量");
                break;
            case "13":// 融券还款
                panelType = "margin_voucher";

                MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canReturnQuantProperty());
                lbCanOne.setText("可还数量");
                MxBindings.bindSi(lbCanCountTwo.textProperty(), marginModel.getAccDisModel().notReturnQuantProperty());
                lbCanTwo.setText("融券负债数量");
                canReturnCol.setText("可还数量");
                notReturnCol.setText("融券负债金额");
                showTreeTableCol(canReturnCol, notReturnCol, null);
                if (!stkPaneCommon.getChildren().contains(hboxMoney)) {
                    stkPaneCommon.getChildren().add(hboxMoney);
                    amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
                }
                lbPriceMoney.setText("价格");
                lbCanTwo.setVisible(true);
                lbCanCountTwo.setVisible(true);
                for (MxNode item : cmbPriceType.getItems()) {
                    if ("50".equals(item.getRaw())) {
                        cmbPriceType.getSelectionModel().select(item);
                        break;
                    }
                }

                CssUtils.addStyleClass(btnOrder, "btnRed");
                break;
        }

        // The count resets on every type change, so a quantity from the previous type never
        // carries over.
        marginModel.setCount(0L);

        // Replaces the whole sub-panel area with the panel registered for panelType.
        vboxCompent.getChildren().setAll(panelMap.get(panelType));
        // Deferred so the focus request and check() run after the new sub-panel has been placed in
        // the scene.
        Platform.runLater(() -> {
            vboxCompent.requestFocus();
            check();
        });

        btnOrder.setText("审批通过");
        // Hides all availability labels again, undoing the setVisible(true) calls in the cases
        // above, so approvers never see them.
        hide();
    }

    @Override
    @PostConstruct
    public void init() {
        super.init();
        // Registered after super.init(). destroy() passes the same field reference, so
        // unsubscribing removes exactly this handler.
        es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL_MARGIN, hSetCodeApp);
    }

    @PreDestroy
    public void destroy() {
        es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL_MARGIN, hSetCodeApp);
    }

    private void hide() {
        lbCanOne.setVisible(false);
        lbCanTwo.setVisible(false);
        lbCanThree.setVisible(false);
        lbCanCount.setVisible(false);
        lbCanCountTwo.setVisible(false);
        lbCanCountThree.setVisible(false);
    }

    @Override
    protected void priceDisableBind() {
        // 价格输入不可编辑
        priceSpn.setDisable(true);
    }

    @Override
    protected void quantityDisableBind() {
        // 数量输入不可编辑
        quantitySpn.setDisable(true);
    }

    /**
     * Runs for each event on the margin panel topic. Events whose "instruction" entry is missing,
     * of another class or not awaiting approval are ignored and leave the current instruction in
     * place.
     */
    protected MEventHandler hSetCodeApp = event -> {
        // 非指令，返回
        if ((event.get("instruction") == null) || !(event.get("instruction") instanceof ObSimpleInstruction)) {
            return;
        }
        ObSimpleInstruction ins = ObSimpleInstruction.class.cast(event.get("instruction"));

        // 校验审批指令
        if (!validOrderFill(ins)) {
            return;
        }

        // 需要填充的指令
        instruction = ins;
        doFill();// 给下单面板填充指令信息
    };

    private boolean validOrderFill(ObSimpleInstruction ins) {
        // Both conditions must hold: the type must belong to {"SimpleDetail"} and the instruction
        // must be at an approval step.
        if ((!StringUtils.belongto(ins.getType(), new String[]{"SimpleDetail"})) || (!ins.isIsApproveStep())) {
            return false;
        }
        return true;
    }

    @Override
    protected void submitOrder() {
        // The loop keeps the last task whose permissible list contains "2" or "6". If one task
        // contains both, "6" wins because it is checked second. Example: with tasks [A{2}, B{6}],
        // task B is used with operation "6".
        WorkflowTask task = null;
        List<WorkflowTask> workflowTasks = instruction.getWorkflowTasks();
        String operation = "";

        // 寻找审批任务
        for (WorkflowTask workflowTask : workflowTasks) {
            // 审批通过
            if (workflowTask.getPermissibleList().contains("2")) {
                task = workflowTask;
                operation = "2";
            }
            if (workflowTask.getPermissibleList().contains("6")) {
                task = workflowTask;
                operation = "6";
            }
        }

        // An instruction with no matching task, including an empty task list, stops here with an
        // error and sends nothing.
        if (task == null) {
            alert.alert(Alert.AlertType.ERROR, "指令审批失败，未取到审批任务");
            return;
        }

        try {
            insModel.complateTaskNew(instruction.getId(), instruction.getEntryId(), operation, task, null);
        } catch (Exception | MException e) {
            // On failure it returns before clearInfo(), so the filled instruction stays on screen
            // for another try.
            alert.alert(Alert.AlertType.ERROR, "指令审批失败:" + e.getMessage());
            return;
        }
        alert.alert(Alert.AlertType.INFORMATION, "指令审批成功");
        // The panel is cleared only after a successful completion.
        clearInfo();
    }

    //根据instruction的详情填充面板
    private void doFill() {
        // Runs on the FX thread because it updates controls, and because the event handler may
        // fire off that thread. The approve button is enabled only when fillInstruction()
        // succeeds. On an MException its state is unchanged and only the error is shown.
        Platform.runLater(() -> {
            if ((!initFinished.get()) || (instruction == null)) {
                return;
            }
            try {
                fillInstruction();
                btnOrder.setDisable(false);
            } catch (MException e) {
                alert.alert(Alert.AlertType.ERROR, e.getMessage());
            }
        });
    }

    @Override
    protected void onItemSelected(HandicapInfo now) {
        // In approval mode, row selection is undone on the next FX pulse, so picking a handicap
        // row cannot change the filled instruction.
        if (now != null) {
            Platform.runLater(() -> clearSelection());
        }
    }
}
