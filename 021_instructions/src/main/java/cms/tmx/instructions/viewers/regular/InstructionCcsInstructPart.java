/*
 * Sets up the shared CCS trading panel for instruction entry. initialize creates the model with
 * type "1", gives the algo node the same type and sets the button labels before running the base
 * setup. It then adds a market-data listener that refreshes the prefilled price. Submission goes
 * through ccsModel.submitAdvice instead of the base doAction. Price validation and the two
 * price-type handlers decide whether the count strategy combo is locked to its first entry and
 * whether the modify checkbox is shown.
 */
package cms.tmx.instructions.viewers.regular;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.javafx.MxNode;
import cms.tmx.utils.StringUtils;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

/**
 * 指令单面板
 */
public class InstructionCcsInstructPart extends InstructionCcsBasePart {

    @Inject
    public InstructionCcsInstructPart() {
        super();
    }

    @Override
    @FXML
    public void initialize() {
        // These calls run before super.initialize, so the base setup finds the model type, the
        // algo type and the labels already set.
        ccsModel.create("1");
        algoNode.instructionType = "1";
        setBuySymbol("指令买入");
        setSellSymbol("指令卖出");
        setConfirmSymbol("指令");
        super.initialize();

        mktItem.changedProperty().addListener(ob -> setPrePrice());
        // This runs after super.initialize, so the checkbox starts selected and visible whatever
        // the base setup left.
        checkBoxModify.setSelected(true);
        checkBoxModify.setVisible(true);
    }

    @Override
    protected ObservableList<Boolean> doAction() throws MException {
        // The query part is opened before submitAdvice runs, so it appears even if the submission
        // then throws.
        if (preModel.isUnfinishedAfterOrder()) {
            uiService.showPart(MxConf.CCS_TRADE_INSTRUCTION_QUERY_PART);
        }
        return ccsModel.submitAdvice();
    }

    @Override
    protected boolean priceValid() {
        String tip3 = "未输入价格";

        // Because && binds tighter than ||, this passes when the price type is neither limit nor
        // after-hours, or is unlimited, or the price is positive; a limit price of 0 that is not
        // unlimited fails.
        if (!alert.check(
                !ccsModel.isLimitPrice() && !ccsModel.isAfterHoursPrice() || ccsModel.isUnlimited() || ccsModel.getPrice() > 0,
                Alert.AlertType.WARNING, tip3)) {
            return false;
        }
        // Bid/ask prices need a positive price even when the check above passed only because the
        // type is neither limit nor after-hours.
        if (ccsModel.isBidAskPrice() && !alert.check(ccsModel.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPriceTypeLimitedChange(MxNode newV) {
        // Each call first re-enables the count strategy and hides the checkbox, so the result
        // depends only on newV; for "3" the combo is reset to index 0 and disabled, and the
        // checkbox is shown.
        countStg.setDisable(false);
        checkBoxModify.setVisible(false);

        super.onPriceTypeLimitedChange(newV);
        if (newV.is("3")) {
            countStg.getSelectionModel().select(0);
            countStg.setDisable(true);
        }
        if (StringUtils.belongto(newV.getRaw(), new String[]{"3", "1", "4"})) {
            checkBoxModify.setVisible(true);
        }
    }

    @Override
    protected void onPriceTypeChange() {
        super.onPriceTypeChange();
        // Both directions are applied here, so switching away from "50" or "3" re-enables the
        // combo.
        boolean isDisable = cmbPriceType.getValue().is("50")
                && cmbPriceTypeLimited.getValue().is("3");
        countStg.setDisable(isDisable);
        if (isDisable) {
            countStg.getSelectionModel().select(0);
        }

        // Unlike onPriceTypeLimitedChange, the checkbox is shown here only when the price type is
        // also "50".
        isDisable = cmbPriceType.getValue().is("50")
                && StringUtils.belongto(cmbPriceTypeLimited.getValue().getRaw(), new String[]{"3", "1", "4"});
        checkBoxModify.setVisible(isDisable);
    }
}
