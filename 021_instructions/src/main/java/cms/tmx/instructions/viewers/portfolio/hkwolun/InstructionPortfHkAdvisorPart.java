/*
 * Sets up the shared HK order-entry part to raise instructions of type "2". initialize gives the
 * model and algoNode that type and sets the buy, sell and confirmation labels before the base
 * initialize runs, then hooks market-data changes to setPrePrice. The two price-type handlers keep
 * countStg and checkBoxModify in step with the selected price codes. doAction opens the HK
 * instruction query part when preModel asks for it, then returns whatever model.submitInstruction
 * produces.
 */
package cms.tmx.instructions.viewers.portfolio.hkwolun;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.javafx.MxNode;
import cms.tmx.utils.StringUtils;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

public class InstructionPortfHkAdvisorPart extends InstructionPortfHkBasePart {

    @Inject
    public InstructionPortfHkAdvisorPart() {
    }

    @FXML
    @Override
    public void initialize() {
        // Type and labels are set before super.initialize, so the base setup already runs with
        // them in place.
        model.create("2");
        algoNode.instructionType = "2";
        setBuySymbol("建议买入");
        setSellSymbol("建议卖出");
        setDialogSymbol("下达建议确认");
        super.initialize();

        // Each market-item change recomputes the preset price.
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
        // Passes when the price type is neither limit nor after-hours, when the model is
        // unlimited, or when the price is above 0; a limit order at price 0 that is not unlimited
        // shows the warning and stops validation.
        if (!alert.check(!(model.isLimitPrice() || model.isAfterHoursPrice()) || model.isUnlimited() || model.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
            return false;
        }
        if (model.isBidAskPrice() && !alert.check(model.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPriceTypeLimitedChange(MxNode newV) {
        // Reset first so that only the rules below decide the final state for the new code.
        countStg.setDisable(false);
        checkBoxModify.setVisible(false);
        super.onPriceTypeLimitedChange(newV);
        // Code "3" forces the first count strategy and locks the selector.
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
        // Same rules as onPriceTypeLimitedChange, but they apply only while the price type is
        // "50"; any other type re-enables countStg and hides checkBoxModify.
        boolean isDisable = cmbPriceType.getValue().is("50") && cmbPriceTypeLimited.getValue().is("3");
        countStg.setDisable(isDisable);
        if (isDisable) {
            countStg.getSelectionModel().select(0);
        }
        isDisable = cmbPriceType.getValue().is("50") && StringUtils.belongto(cmbPriceTypeLimited.getValue().getRaw(), "3", "1", "4");
        checkBoxModify.setVisible(isDisable);
    }
}
