/*
 * Sets up the shared portfolio order panel for executing an instruction of type "4", with buy and
 * sell labels and a price that can be edited when pricing allows it. validOrderFill admits only
 * order-step instructions from INSTRUCTION_SET_ON_PANEL events. Market item changes drive
 * setPrePrice, which fills in a bid/ask or market price until a positive one sticks. setPrice lets
 * a caller push a limit price into the spinner, and doAction runs model.execute before the
 * inherited action.
 */
package cms.tmx.instructions.viewers.portfolio;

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

public class InstructionPortfolioExecutionPart extends InstructionPortfolioPassivePart {

    @Override
    protected void setPrePrice() {
        // Bid/ask is tried before market price. priceSettle latches once a positive price is
        // taken, so later market ticks stop overwriting it. Example: a tick giving 0 leaves the
        // flag false and the next tick retries; a tick giving 10.5 sets it.
        if (model.isBidAskPrice() && !priceSettle) {
            model.setBidAskPrice();

            if (model.getPrice() > 0) {
                priceSettle = true;
            }
            return;
        }
        if (model.isMktPrice() && !priceSettle) {
            model.setMktPrice();

            if (model.getPrice() > 0) {
                priceSettle = true;
            }
            return;
        }
    }

    @Inject
    public InstructionPortfolioExecutionPart() {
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
        model.create("4");
        algoNode.instructionType = "4";
        setBuySymbol("买入");
        setSellSymbol("卖出");
        super.initialize();

        mktItem.changedProperty().addListener(ob -> {
            setPrePrice();
        });
    }

    @PreDestroy
    public void destroy() {
        es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
    }

    protected String doAction() throws MException {
        // If execute throws, neither the unfinished-orders part nor super.doAction() runs; the
        // returned string comes from the parent.
        model.execute(instruction);
        if (preModel.isUnfinishedAfterOrder()) {
            uiService.showPart(MxConf.CCS_PORTF_TRADE_UNFINISHED_QUERY_PART);
        }

        return super.doAction();
    }

    protected boolean validOrderFill() {
        Instruction eventInstr = Instruction.class.cast(instructEvent.get("instruction"));
        if (("3".equals(eventInstr.getType().getRaw()) || "9".equals(eventInstr.getType().getRaw())) && eventInstr.getIsOrderStep() && !isMail(eventInstr)) {
            return true;
        }
        return false;
    }

    protected void disable(boolean disable) {
        algoNode.disable(instruction.getAlgoParam().getAlgorithm().getType(), disable, true);
    }

    protected boolean priceValid() {
        String tip3 = "未输入价格";
        // Passes for a market price or any positive price; otherwise it warns 未输入价格 and returns
        // false. Example: a limit price of 0 fails, a market price of 0 passes.
        if (!alert.check(model.isMktPrice() || model.getPrice() > 0, Alert.AlertType.WARNING, tip3))
            return false;

        return true;
    }

    public void setPrice(double price) {
        // Ignores non-positive prices and specify pricing; otherwise it writes the price to both
        // the model and the spinner, then focuses and selects the editor text so the next
        // keystrokes replace it.
        if ((model.isLimitPrice() || model.isAfterHoursPrice()) && !model.isSpecify() && price > 0.0) {
            model.setPrice(price);
            priceSpn.getValueFactory().setValue(price);
            priceSpn.getEditor().requestFocus();
            priceSpn.getEditor().selectAll();
        }
    }

    protected void priceDisableBind() {
        priceSpn.disableProperty().bind(Bindings.createBooleanBinding(() -> {
                    // The spinner is editable only for a limit price that is not specify while
                    // account distribution is inactive; any of the three listed properties
                    // triggers recomputation.
                    if (model.isLimitPrice() && !model.isSpecify() && !model.getAccDisModel().isActive()) {
                        return false;
                    }
                    return true;
                },
                model.priceStgProperty(),
                model.priceTypeLimitedStgProperty(),
                model.getAccDisModel().activeProperty()
        ));
    }

    protected void doSetCode() {
        super.doSetCode();
        if (!initFinished || instruction == null) {
            return;
        }
        // A modifiable instruction keeps the tab state set by super.doSetCode(); only fixed
        // instructions lock the tab that does not match their type.
        if (instruction.isCanModify()) {
            return;
        }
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
