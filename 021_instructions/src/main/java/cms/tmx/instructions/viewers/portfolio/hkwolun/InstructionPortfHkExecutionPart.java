/*
 * Executes HK instructions that are order steps of type "3" or "9", received through
 * INSTRUCTION_SET_ON_PANEL and filtered by validOrderFill. On each market-item change, setPrePrice
 * fills a bid/ask or market price once and then latches it. The price spinner is editable only for
 * an unspecified limit price while account distribution is inactive, and setPrice accepts outside
 * prices under a similar rule. doAction calls model.execute, may open the query part, and then
 * returns the base result. doSetCode switches tabs by type unless the instruction can be modified.
 */
package cms.tmx.instructions.viewers.portfolio.hkwolun;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.Instruction;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class InstructionPortfHkExecutionPart extends InstructionPortfHkPassivePart {

    @Override
    protected void setPrePrice() {
        if (model.isBidAskPrice()) {
            if (priceSettle) {
                return;
            }
            model.setBidAskPrice();
            if (model.getPrice() > 0) {
                priceSettle = true;
            }
            return;
        }
        if (model.isMktPrice()) {
            if (priceSettle) {
                return;
            }
            model.setMktPrice();
            if (model.getPrice() > 0) {
                priceSettle = true;
            }
        }
    }

    @Inject
    public InstructionPortfHkExecutionPart() {
    }

    @Override
    @PostConstruct
    public void init() {
        super.init();
        es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
    }

    @PreDestroy
    private void close() {
        es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
    }

    @Override
    @FXML
    public void initialize() {
        model.create("4");
        algoNode.instructionType = "4";
        setBuySymbol("买入");
        setSellSymbol("卖出");
        super.initialize();
        // Registered after super.initialize, so the first ticks arrive with the model already
        // created as type "4".
        mktItem.changedProperty().addListener(ob -> setPrePrice());
    }

    @PreDestroy
    public void destroy() {
        es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
    }

    @Override
    protected boolean validOrderFill() {
        Instruction eventInstr = (Instruction) instructEvent
                .get("instruction");
        // The opposite of the approval parts on order steps: getIsOrderStep must be true.
        if ((!"3".equals(eventInstr.getType().getRaw()) && !"9".equals(eventInstr.getType().getRaw())) || !eventInstr.getIsOrderStep() || !isHkwolumn(eventInstr.getMarket()) || isMail(eventInstr)) {
            return false;
        }
        return true;
    }

    @Override
    protected String doAction() throws MException {
        // model.execute runs first, so the query part opens and super.doAction runs only if
        // execute does not throw.
        model.execute(instruction);
        if (preModel.isUnfinishedAfterOrder()) {
            uiService.showPart(MxConf.HK_PORTF_TRADE_INSTRUCTION_QUERY_PART);
        }
        return super.doAction();
    }

    @Override
    protected void disable(boolean disable) {
        algoNode.disable(instruction.getAlgoParam().getAlgorithm().getType(), disable, true);
    }

    @Override
    protected boolean priceValid() {
        String tip3 = "未输入价格";
        // A market price needs no entry; any other type needs a price above 0.
        if (!alert.check(model.isMktPrice() || model.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
            return false;
        }
        return true;
    }

    @Override
    public void setPrice(double price) {
        // An outside price is taken only for a limit or after-hours type that is not specified,
        // and only when it is above 0. The editor is then focused with its text selected, so
        // typing replaces it.
        if ((model.isLimitPrice() || model.isAfterHoursPrice()) && !model.isSpecify() && price > 0.00d) {
            model.setPrice(price);
            priceSpn.getValueFactory().setValue(price);
            priceSpn.getEditor().requestFocus();
            priceSpn.getEditor().selectAll();
        }
    }

    @Override
    protected void priceDisableBind() {
        // Disabled unless the type is limit, and also whenever the price is specified or account
        // distribution is active; the binding tracks all three properties.
        priceSpn.disableProperty().bind(Bindings.createBooleanBinding(() -> !model.isLimitPrice() || model.isSpecify() || model.getAccDisModel().isActive(), model.priceStgProperty(), model.priceTypeLimitedStgProperty(), model.getAccDisModel().activeProperty()));
    }

    @Override
    protected void doSetCode() {
        super.doSetCode();
        if (initFinished) {
            if (instruction != null) {
                // A modifiable instruction keeps whatever tab state super.doSetCode left and skips
                // the relayout.
                if (instruction.isCanModify()) {
                    return;
                }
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
