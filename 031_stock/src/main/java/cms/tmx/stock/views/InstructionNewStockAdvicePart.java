/*
 * Sets up the subscription form for 建议申购: it creates the model with code "2" before the base setup
 * and submits through the model's advice submission.
 */
package cms.tmx.stock.views;

import cms.tmx.core.MException;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;

/**
 * 建议申购
 *
 */
public class InstructionNewStockAdvicePart extends InstructionNewStockBasePart {
	@Override
	@FXML
	public void initialize() {
		// Runs before super.initialize(), so the base setup finds the model already created with
		// this code.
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
