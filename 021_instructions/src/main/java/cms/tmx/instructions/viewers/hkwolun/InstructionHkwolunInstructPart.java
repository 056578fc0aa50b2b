/*
 * Drives the instruction (advice) entry panel on the base part. The model is created with type
 * "1", and the instruction labels and the checked, visible modify checkbox are set. doAction
 * submits an advice through ccsModel instead of calling super.doAction(). Two handlers keep
 * countStg and the modify checkbox in step with the price-type and limited-type combos: one for
 * each combo.
 */
package cms.tmx.instructions.viewers.hkwolun;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.javafx.MxNode;
import cms.tmx.utils.StringUtils;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

public class InstructionHkwolunInstructPart extends InstructionHkwolunBasePart {

    @Inject
    public InstructionHkwolunInstructPart() {
    }

    @FXML
    @Override
    public void initialize() {
        ccsModel.create("1");
        algoNode.instructionType = "1";
        setBuySymbol("指令买入");
        setSellSymbol("指令卖出");
        setConfirmSymbol("指令");
        super.initialize();
        mktItem.changedProperty().addListener(ob -> setPrePrice());
        checkBoxModify.setSelected(true);
        checkBoxModify.setVisible(true);
    }

    @Override
    protected ObservableList<Boolean> doAction() throws MException {
        // The query part opens before the advice is submitted, whatever the submit result.
        if (preModel.isUnfinishedAfterOrder())
            uiService.showPart(MxConf.HKWOLUN_TRADE_INSTRUCTION_QUERY_PART);
        return ccsModel.submitAdvice();
    }

    @Override
    protected boolean priceValid() {
        String tip3 = "未输入价格";
        // A limit or after-hours price must be above 0 unless isUnlimited holds; other kinds pass
        // this check. Bid/ask then separately needs a price above 0, so bid/ask at 0 fails the
        // second check.
        if(!alert.check((!ccsModel.isLimitPrice() && !ccsModel.isAfterHoursPrice()) || ccsModel.isUnlimited() || ccsModel.getPrice() > 0, Alert.AlertType.WARNING, tip3))
            return false;
        if (ccsModel.isBidAskPrice()) {
            if (!alert.check(ccsModel.getPrice() > 0, Alert.AlertType.WARNING, tip3))
                return false;
        }
        return true;
    }

    @Override
    protected void onPriceTypeLimitedChange(MxNode newV) {
        // Both controls are reset before super runs. Then limited type "3" locks countStg on its
        // first entry, and the raws "3", "1" and "4" show the checkbox again.
        countStg.setDisable(false);
        checkBoxModify.setVisible(false);
        super.onPriceTypeLimitedChange(newV);
        if (newV.is("3")) {
            countStg.getSelectionModel().select(0);
            countStg.setDisable(true);
        }
        if(StringUtils.belongto(newV.getRaw(), new String[]{"3", "1", "4"}) ) {
            checkBoxModify.setVisible(true);
        }
    }

    @Override
    protected void onPriceTypeChange() {
        super.onPriceTypeChange();
        // The state is recomputed after super runs. Only price type "50" with limited "3" disables
        // and resets countStg, and "50" with limited "3", "1" or "4" shows the checkbox.
        boolean isDisable = cmbPriceType.getValue().is("50")
                && cmbPriceTypeLimited.getValue().is("3");
        countStg.setDisable(isDisable);
        if (isDisable)
            countStg.getSelectionModel().select(0);

        isDisable = cmbPriceType.getValue().is("50")   &&
                StringUtils.belongto(cmbPriceTypeLimited.getValue().getRaw(),
                        new String[]{"3", "1", "4"}) ;
        checkBoxModify.setVisible(isDisable);
    }
}
