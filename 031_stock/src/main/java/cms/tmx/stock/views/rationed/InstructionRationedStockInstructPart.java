/*
 * Instruction-entry panel for rationed stock: it creates the model with code "1" before the base
 * initialization runs, labels the button and confirm text 指令申购, and submits through
 * model.submitAdvice.
 */
package cms.tmx.stock.views.rationed;

import cms.tmx.core.MException;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;

/**
 * 填制配股指令
 * 
 *
 */
public class InstructionRationedStockInstructPart extends InstructionRationedStockBasePart {

	@Override
	@FXML
	public void initialize() {
		model.create("1");
		super.initialize();
	}

	@Override
	protected void setBtnOrderText() {
		btnOrder.setText("指令申购");
		setBuySymbol("指令申购");
		setConfirmSymbol("指令申购");
	}

	@Override
	protected ObservableList<Boolean> doAction() throws MException {
		return model.submitAdvice();
	}
}
