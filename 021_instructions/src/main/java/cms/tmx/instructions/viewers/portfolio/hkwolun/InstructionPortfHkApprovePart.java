/*
 * Shows an existing HK instruction for approval with its order fields locked. Offer way, price and
 * quantity are disabled outright, priceValid accepts anything, and doAction submits approval of
 * the loaded instruction through the model. The part listens for INSTRUCTION_SET_ON_PANEL with
 * hSetCode and accepts only events that pass validOrderFill. doSetCode then enables the normal or
 * the algorithm tab to match the instruction's type.
 */
package cms.tmx.instructions.viewers.portfolio.hkwolun;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.Instruction;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class InstructionPortfHkApprovePart extends InstructionPortfHkPassivePart {

    @Inject
    public InstructionPortfHkApprovePart() {
    }

    @Override
    @PostConstruct
    public void init() {
        super.init();
        // Subscribed only after super.init has finished, so events reach a fully set-up part.
        es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
    }

    @PreDestroy
    private void close() {
        es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
    }

    @Override
    @FXML
    public void initialize() {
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

    @Override
    protected boolean validOrderFill() {
        Instruction eventInstr = (Instruction) instructEvent
                .get("instruction");
        // Accepts type "3" or "9" only when it is not an order step, isHkwolumn accepts its
        // market, and it is not a mail instruction; for example, a type "3" order step is rejected
        // here, while the execution part requires exactly that.
        if ((!"3".equals(eventInstr.getType().getRaw()) && !"9".equals(eventInstr.getType().getRaw())) || eventInstr.getIsOrderStep()  || !isHkwolumn(eventInstr.getMarket()) || isMail(eventInstr)) {
            return false;
        }
        return true;
    }

    @Override
    protected String doAction() throws MException {
       if (preModel.isUnfinishedAfterOrder()) {
            uiService.showPart(MxConf.HK_PORTF_TRADE_INSTRUCTION_QUERY_PART);
        }
        return model.submitApprove(instruction);
    }

    @Override
    protected void disable(boolean disable) {
        // The third argument is false here; the execution part passes true.
        algoNode.disable(instruction.getAlgoParam().getAlgorithm().getType(), disable,false);
    }

    @Override
    protected void offerWayDisableBind() {
        cmbOfferWay.setDisable(true);
    }

    @Override
    protected void priceDisableBind() {
        priceSpn.setDisable(true);
    }

    @Override
    protected void quantityDisableBind() {
        quantitySpn.setDisable(true);
    }

    @Override
    protected void priceVisibleBind() {
        // The price editor is shown only for a specified or after-hours price, and is re-evaluated
        // when either price property changes.
        priceSpn.getEditor().visibleProperty().bind(Bindings.createBooleanBinding(() -> {
            if (model.isSpecify() || model.isAfterHours()) {
                return true;
            }
            return false;
        }, model.priceTypeLimitedStgProperty(), model.priceStgProperty()));

        hboxProtectedPrice.visibleProperty().bind(Bindings.createBooleanBinding
                (() -> {
                    // The protected-price box shows only for price type "49" when model.isStar()
                    // holds; it is recomputed on combo and market-item changes.
                    if (cmbPriceType.getValue().is("49") && model.isStar()){
                        return true;
                    }
                    return false;
                },
                        cmbPriceType.valueProperty(), mktItem.changedProperty()));
    }

    @Override
    protected boolean priceValid() {
        // Price entry is disabled in this part, so there is nothing to check.
        return true;
    }

    @Override
    protected void doSetCode() {
        super.doSetCode();
        // Runs only after initFinished and with an instruction loaded; a type other than "3" or
        // "9" leaves both tabs unchanged but still lays out again.
        if (initFinished) {
            if (instruction != null) {
                if (instruction.getType().getRaw().equals("3")) {
                    tabNormal.setDisable(false);
                    tabAlgo.setDisable(true);
                } else if (instruction.getType().getRaw().equals("9")) {
                    tabNormal.setDisable(true);
                    tabAlgo.setDisable(false);
                }
                layout();
            }
        }
    }
}
