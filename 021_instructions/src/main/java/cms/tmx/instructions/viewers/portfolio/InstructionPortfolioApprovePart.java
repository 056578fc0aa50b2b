/*
 * Sets up the shared portfolio order panel for approving an instruction: the model and algo node
 * get type "3", buy and sell share one approval label, and price and quantity are read-only.
 * Instructions arrive through INSTRUCTION_SET_ON_PANEL events handled by hSetCode, validOrderFill
 * filters them, and submit passes the loaded instruction to model.submitApprove.
 */
package cms.tmx.instructions.viewers.portfolio;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.Instruction;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class InstructionPortfolioApprovePart extends InstructionPortfolioPassivePart {

    @Inject
    public InstructionPortfolioApprovePart() {
    }

    @PostConstruct
    public void init() {
        super.init();
        es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
    }

    @PreDestroy
    private void close() {
        es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
    }

    @FXML
    public void initialize() {
        // Type and labels are set before super.initialize(), so the base setup runs with them
        // already in place.
        model.create("3");
        algoNode.instructionType = "3";
        setBuySymbol("审批通过");
        setSellSymbol("审批通过");
        setDialogSymbol("审批确认");
        super.initialize();
    }

    @PreDestroy
    public void destroy() {
        es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
    }

    protected String doAction() throws MException {
        if (preModel.isUnfinishedAfterOrder()) {
            uiService.showPart(MxConf.CCS_PORTF_TRADE_INSTRUCTION_QUERY_PART);
        }
        return model.submitApprove(instruction);
    }

    protected boolean validOrderFill() {
        Instruction eventInstr = Instruction.class.cast(instructEvent.get("instruction"));
        // Accepts type "3" or "9" only when not at the order step and not mail; the execution part
        // takes the order-step ones, so an event matches at most one of the two.
        if (("3".equals(eventInstr.getType().getRaw()) || "9".equals(eventInstr.getType().getRaw())) && !eventInstr.getIsOrderStep() && !isMail(eventInstr)) {
            return true;
        }
        return false;
    }

    protected void disable(boolean disable) {
        algoNode.disable(instruction.getAlgoParam().getAlgorithm().getType(), disable, false);
    }

    protected boolean priceValid() {
        return true;
    }

    // 委托定价 普通交易 限价 指定价、盘后定价，显示组合价格
    protected void priceVisibleBind() {
        priceSpn.getEditor().visibleProperty()
                .bind(Bindings.createBooleanBinding(() -> {
                            // The editor shows only for specify or after-hours pricing and is
                            // recomputed when either pricing property changes.
                            if (model.isSpecify() || model.isAfterHours()) {
                                return true;
                            }
                            return false;
                        },
                        model.priceTypeLimitedStgProperty(), model.priceStgProperty()));

        hboxProtectedPrice.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
                    // Shown only for price type "49" when model.isStar() holds; recomputed on a
                    // price type or market item change.
                    if (cmbPriceType.getValue().is("49") && model.isStar()) {
                        return true;
                    }
                    return false;
                },
                cmbPriceType.valueProperty(),
                mktItem.changedProperty()));
    }

    protected void priceDisableBind() {
        priceSpn.setDisable(true);
    }

    protected void quantityDisableBind() {
        quantitySpn.setDisable(true);
    }

    protected void doSetCode() {
        super.doSetCode();
        if (!initFinished || instruction == null) {
            return;
        }

        // 审批确认上不做跳转；只改变algotab/普通tab状态及显示内容
        if (instruction.getType().getRaw().equals("3")) { //普通委托
            tabNormal.setDisable(false);
            tabAlgo.setDisable(true);
        } else if (instruction.getType().getRaw().equals("9")) {
            tabNormal.setDisable(true);
            tabAlgo.setDisable(false);
        }
        layout();
    }
}
