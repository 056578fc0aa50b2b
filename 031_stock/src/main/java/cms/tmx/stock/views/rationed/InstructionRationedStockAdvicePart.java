/*
 * Panel for a rationed-stock purchase advice: it creates the model with code "2" before the base
 * initialization runs, labels the button and symbols 建议申购, and submits through model.submitAdvice.
 */
package cms.tmx.stock.views.rationed;

import cms.tmx.core.MException;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;

/**
 * 建议申购指令
 * 
 *
 */
public class InstructionRationedStockAdvicePart extends InstructionRationedStockBasePart {
	@Override
	@FXML
	public void initialize() {
		model.create("2");
		super.initialize();
	}

	@Override
	protected void setBtnOrderText() {
		btnOrder.setText("建议申购");
		setBuySymbol("建议申购");
		setConfirmSymbol("建议申购");
	}

	@Override
	protected ObservableList<Boolean> doAction() throws MException {
		return model.submitAdvice();
	}
}
