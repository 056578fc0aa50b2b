/*
 * Drives the execution order panel, built on the passive part. The model is created with type "4",
 * the buy and sell labels are set, and the price is re-seeded from market data each time mktItem
 * changes. init subscribes hSetCode to INSTRUCTION_SET_ON_PANEL and destroy unsubscribes it, so
 * the two must stay paired. Price checks, the price spinner's enabled state and fill eligibility
 * all follow the price kind held by ccsModel. doAction executes the held instruction before
 * delegating to the parent.
 */
package cms.tmx.instructions.viewers.hkwolun;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.Instruction;

import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class InstructionHkwolunExecutionPart extends InstructionHkwolunPassivePart {

    @Override
    protected void setPrePrice() {
        if (ccsModel.isBidAskPrice() && !priceSettle) {
            ccsModel.setBidAskPrice();
            if (ccsModel.getPrice() > 0)
                priceSettle = true;
            return;
        }
        if (ccsModel.isMktPrice() && !priceSettle) {
            ccsModel.setMktPrice();
            if (ccsModel.getPrice() > 0)
                priceSettle = true;
            return;
        }
    }

    @Inject
    public InstructionHkwolunExecutionPart() {
    }

    @Override
    @PostConstruct
    public void init() {
        super.init();
        es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
    }

    @FXML
    @Override
    public void initialize() {
        ccsModel.create("4");
        algoNode.instructionType = "4";
        setBuySymbol("买入");
        setSellSymbol("卖出");
        super.initialize();
        // The listener is added after super.initialize() has run.
        mktItem.changedProperty().addListener(ob -> setPrePrice());
    }

    @PreDestroy
    public void destroy() {
        es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
    }

    @Override
    protected boolean validOrderFill() {
        Instruction eventInstr = Instruction.class.cast(instructEvent.get("instruction"));
        // True only when all of these hold: the type raw is "2" or "8", the side is not 新股申购, the
        // instruction is an order step, and its market passes isHkwolumn. For example, type "8"
        // with side 新股申购 gives false.
        return !((!"2".equals(eventInstr.getType().getRaw())
                && !"8".equals(eventInstr.getType().getRaw()))
                || eventInstr.getSide().equals("新股申购") || !eventInstr.getIsOrderStep()
                || !isHkwolumn(eventInstr.getMarket()));
    }

    @Override
    protected boolean priceValid() {
        String tip3 = "未输入价格";
        // A market price passes with no value entered. Any other kind needs a price above 0, so a
        // limit price of 0 fails.
        if (!alert.check(ccsModel.isMktPrice() || ccsModel.getPrice() > 0, Alert.AlertType.WARNING, tip3))
            return false;
        return true;
    }

    @Override
    public void setPrice(double price) {
        // Only limit or after-hours prices that are not specified take the value. Zero or negative
        // prices are ignored, and the spinner text is then focused and selected for overtyping.
        if ((ccsModel.isLimitPrice() || ccsModel.isAfterHoursPrice()) && !ccsModel.isSpecify() && price > 0) {
            ccsModel.setPrice(price);
            priceSpn.getValueFactory().setValue(price);
            priceSpn.getEditor().requestFocus();
            priceSpn.getEditor().selectAll();
        }
    }

    @Override
    protected ObservableList<Boolean> doAction() throws MException {
        // If execute throws MException, the query part is not shown and super.doAction() does not
        // run.
        ccsModel.execute(instruction);
        if (preModel.isUnfinishedAfterOrder())
            uiService.showPart(MxConf.HKWOLUN_TRADE_UNFINISHED_QUERY_PART);
        return super.doAction();
    }

    @Override
    protected void disable(boolean disable) {
        algoNode.disable(instruction.getAlgoParam().getAlgorithm().getType(), disable, true);
    }

    @Override
    protected void priceDisableBind() {
        // The spinner is enabled only for a non-specified limit price while the account model is
        // inactive. The three listed properties trigger recomputation.
        priceSpn.disableProperty().bind(Bindings.createBooleanBinding(
                () -> !ccsModel.isLimitPrice() || ccsModel.isSpecify() || ccsModel.getAccDisModel().isActive(),
                ccsModel.priceStgProperty(), ccsModel.priceTypeLimitedStgProperty(),
                ccsModel.getAccDisModel().activeProperty()));
    }
    @Override
    protected void doSetCode() {
        super.doSetCode();
        // Exits early until initialisation is done and an instruction is present. A modifiable
        // instruction also returns here and skips layout().
        if (!initFinished || (instruction == null))
            return;
        if (instruction.isCanModify())
            return;
        // Type "2" allows only the normal tab and "8" only the algo tab. Any other type leaves
        // both tabs as they are but still calls layout().
        if (instruction.getType().getRaw().equals("2")) {
            tabNormal.setDisable(false);
            tabAlgo.setDisable(true);
        } else if (instruction.getType().getRaw().equals("8")) {
            tabNormal.setDisable(true);
            tabAlgo.setDisable(false);
        }
        layout();
    }
}
