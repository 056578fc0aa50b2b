/*
 * Sets up the shared HK order-entry part to raise instructions of type "1". It mirrors the type
 * "2" part: same init order, same market-data hook, same countStg and checkBoxModify rules.
 * doAction opens the query part when preModel asks for it and returns the model's submission
 * result. The only difference is in priceValid, where the first check exempts every non-limit
 * type, after-hours included.
 */
package cms.tmx.instructions.viewers.portfolio.hkwolun;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.javafx.MxNode;
import cms.tmx.utils.StringUtils;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

public class InstructionPortfHkInstructPart extends InstructionPortfHkBasePart {

    @Inject
    public InstructionPortfHkInstructPart() {
    }

    @FXML
    @Override
    public void initialize() {
        // Type and labels are set before super.initialize so the base setup sees them.
        model.create("1");
        algoNode.instructionType = "1";
        setBuySymbol("指令买入");
        setSellSymbol("指令卖出");
        setDialogSymbol("下达指令确认");
        super.initialize();

        mktItem.changedProperty().addListener(ob -> setPrePrice());

        checkBoxModify.setSelected(true);
        checkBoxModify.setVisible(true);
    }

    @Override
    protected String doAction() throws MException {
        if (preModel.isUnfinishedAfterOrder()) {
            uiService.showPart(MxConf.HK_PORTF_TRADE_INSTRUCTION_QUERY_PART);
        }
        return model.submitInstruction();
    }

    @Override
    protected boolean priceValid() {
        String tip3 = "未输入价格";
        // Only a limit type needs a positive price in this first check; an after-hours order at
        // price 0 passes here.
        if (!alert.check(!model.isLimitPrice() || model.isUnlimited() || model.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
            return false;
        }
        // Bid/ask always needs a price above 0, even when isUnlimited is true.
        if (model.isBidAskPrice() && !alert.check(model.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPriceTypeLimitedChange(MxNode newV) {
        // Reset first so that only the rules below decide the final state.
        countStg.setDisable(false);
        checkBoxModify.setVisible(false);
        super.onPriceTypeLimitedChange(newV);
        // Code "3" selects the first count strategy and locks the selector.
        if (newV.is("3")) {
            countStg.getSelectionModel().select(0);
            countStg.setDisable(true);
        }

        if (StringUtils.belongto(newV.getRaw(), "3", "1", "4")) {
            checkBoxModify.setVisible(true);
        }
    }

    @Override
    protected void onPriceTypeChange() {
        super.onPriceTypeChange();
        // Applied only while the price type is "50"; any other type re-enables countStg and hides
        // checkBoxModify.
        boolean isDisable = cmbPriceType.getValue().is("50") && cmbPriceTypeLimited.getValue().is("3");
        countStg.setDisable(isDisable);
        if (isDisable) {
            countStg.getSelectionModel().select(0);
        }
        isDisable = cmbPriceType.getValue().is("50") && StringUtils.belongto(cmbPriceTypeLimited.getValue().getRaw(), "3", "1", "4");
        checkBoxModify.setVisible(isDisable);
    }

}
