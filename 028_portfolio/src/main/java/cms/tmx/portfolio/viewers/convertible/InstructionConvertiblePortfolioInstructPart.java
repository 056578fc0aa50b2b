/*
 * Submits a convertible-bond instruction rather than an order. initialize creates the model with
 * "1", labels both sides and the dialog, and resets the preset price whenever the market item
 * changes. doAction hands the submission to model.submitInstruction. priceValid accepts only a
 * positive price unless the price type is not a limit or is unlimited.
 */
package cms.tmx.portfolio.viewers.convertible;

import cms.tmx.core.MException;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

/**
 * 可转债持仓指令模块
 */
public class InstructionConvertiblePortfolioInstructPart extends PortfolioConvertibleBondTradePart {

    @Inject
    public InstructionConvertiblePortfolioInstructPart() {
        this.path = "PortfolioConvertibleBondTradePart.fxml";
    }

    @Override
    @FXML
    public void initialize() {
        super.initialize();
        model.create("1");

        setBuySymbol("指令申购");
        setSellSymbol("指令申购");
        setDialogSymbol("指令申购");

        mktItem.changedProperty().addListener((InvalidationListener) ob -> setPrePrice());
    }

    @Override
    protected String doAction() throws MException {
        return model.submitInstruction();
    }

    @Override
    protected boolean priceValid() {
        final String tip3 = "未输入价格";
        if (!alert.check(!model.isLimitPrice() || model.isUnlimited() || model.getPrice() > 0, Alert.AlertType.WARNING, tip3))
            return false;
        // 买一价，卖一价校验
        if (model.isBidAskPrice() && (!alert.check(model.getPrice() > 0, Alert.AlertType.WARNING, tip3))) {
            return false;
        }
        return true;
    }
}
