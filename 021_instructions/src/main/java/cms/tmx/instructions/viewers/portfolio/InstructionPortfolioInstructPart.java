/*
 * Sets up the shared portfolio order panel for issuing a new instruction of type "1", with the
 * modify checkbox shown and ticked at start. Market item changes refresh the pre-price, and
 * price-type changes decide whether countStg is locked and whether the checkbox shows. Submission
 * goes to model.submitInstruction.
 */
package cms.tmx.instructions.viewers.portfolio;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.javafx.MxNode;
import cms.tmx.utils.StringUtils;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

public class InstructionPortfolioInstructPart extends InstructionPortfolioBasePart {
    @Inject
    public InstructionPortfolioInstructPart() {
    }

    @FXML
    public void initialize() {
        model.create("1");
        algoNode.instructionType = "1";
        setBuySymbol("指令买入");
        setSellSymbol("指令卖出");
        setDialogSymbol("下达指令确认");
        super.initialize();

        mktItem.changedProperty().addListener(ob -> {
            setPrePrice();
        });

        checkBoxModify.setSelected(true);
        checkBoxModify.setVisible(true);
    }

    protected String doAction() throws MException {
        if (preModel.isUnfinishedAfterOrder()) {
            uiService.showPart(MxConf.CCS_PORTF_TRADE_INSTRUCTION_QUERY_PART);
        }
        return model.submitInstruction();
    }

    protected boolean priceValid() {
        String tip3 = "未输入价格";
        // A limit price must be positive unless unlimited, and a bid/ask price must always be
        // positive. Example: limit, not unlimited, price 0 fails the first check; market price 0
        // passes both.
        if (!alert.check(!model.isLimitPrice() || model.isUnlimited() || model.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
            return false;
        }

        if (model.isBidAskPrice() && !alert.check(model.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
            return false;
        }

        return true;
    }

    protected void onPriceTypeLimitedChange(MxNode newV) {
        // Controls are reset before super runs, so each change starts from an enabled countStg and
        // a hidden checkbox; "3" then forces the first count choice and locks it.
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

    protected void onPriceTypeChange() {
        super.onPriceTypeChange();

        // The same rules apply, but only while the price type is "50"; for any other type countStg
        // is enabled and the checkbox hidden.
        boolean isDisable = cmbPriceType.getValue().is("50") && cmbPriceTypeLimited.getValue().is("3");
        countStg.setDisable(isDisable);
        if (isDisable) {
            countStg.getSelectionModel().select(0);
        }

        isDisable = cmbPriceType.getValue().is("50") && StringUtils.belongto(cmbPriceTypeLimited.getValue().getRaw(), new String[]{"3", "1", "4"});
        checkBoxModify.setVisible(isDisable);
    }
}
