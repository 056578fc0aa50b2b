/*
 * Sets up the shared margin instruction panel for giving advice. initialize() creates the model in
 * mode "1" and sets the confirm and button wording before the base setup runs. It then cuts the
 * business-type list and rebinds it, and re-derives the pre-price when the market item changes.
 * Submitting calls submitAdvice(), and the overrides add price checks and lock the count strategy
 * for certain price types.
 */
package cms.tmx.margin.view.xt;

import cms.tmx.core.MException;
import cms.tmx.entity.Result;
import cms.tmx.javafx.MxNode;

import javafx.scene.control.Alert;

/**
 * 两融指令--建议
 */
public class InstructionMarginAdvisePart extends InstructionMarginBasePart {
    /**
     * 两融指令--建议的方法和窗体初始化
     */
    @Override
    public void initialize() {
        // Runs before super.initialize(), so the model already exists in mode "1" when the base
        // setup runs.
        marginModel.create("1");
        // 确认的字眼
        setConfirmSymbol("建议");

        setBtnNamePrefix("建议");

        super.initialize();
        // The value is unbound before the list is edited. Each remove takes the current last item,
        // so the two calls drop the last two original entries, and a list with fewer than two
        // items throws. The bidirectional binding is then restored on the shortened list.
        cmbType.valueProperty().unbind();
        cmbType.getItems().remove(cmbType.getItems().size() - 2);
        cmbType.getItems().remove(cmbType.getItems().size() - 1);
        cmbType.valueProperty().bindBidirectional(marginModel.businessTypeProperty());

        mktItem.changedProperty().addListener(observable -> setPrePrice());
    }

    @Override
    protected Result doAction() throws MException {
        return marginModel.submitAdvice();
    }

    @Override
    protected boolean priceValid() {
        String tip3 = "未输入价格";
        if ("14".equals(marginModel.getCurrentTradeType())) {
            if (!alert.check(marginModel.getPrice() > 0.0D, Alert.AlertType.WARNING, tip3)) {
                return false;
            }
        } else if (!alert.check((!marginModel.isLimitPrice()) && (!marginModel.isAfterHoursPrice()) || marginModel.isUnlimited() || (marginModel.getPrice() > 0.0D) || ("13".equals(marginModel.getBusinessType().getRaw())), Alert.AlertType.WARNING, tip3)) {
            return false;
        }
        // A bid/ask price type must also have a positive price, even if the check above passed.
        if ((marginModel.isBidAskPrice()) && (!alert.check(marginModel.getPrice() > 0.0D, Alert.AlertType.WARNING, tip3))) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPriceTypeLimitedChange(MxNode newV) {
        // Re-enabled first so that a lock from an earlier "3" selection does not stay after
        // switching away.
        countStg.setDisable(false);
        super.onPriceTypeLimitedChange(newV);

        if (newV.is("3")) {
            countStg.getSelectionModel().select(0);
            countStg.setDisable(true);
        }
    }

    @Override
    protected void onPriceTypeChange() {
        super.onPriceTypeChange();

        // Locked only when price type "50" and limited type "3" are both selected. The strategy
        // then resets to its first entry.
        boolean isDisable = (cmbPriceType.getValue().is("50")) && (cmbPriceTypeLimited.getValue().is("3"));

        countStg.setDisable(isDisable);
        if (isDisable) {
            countStg.getSelectionModel().select(0);
        }
    }
}
