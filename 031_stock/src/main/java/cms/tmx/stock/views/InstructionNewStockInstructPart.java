/*
 * Works like the advice form but creates the model with code "1" and its own labels; it also
 * submits through submitAdvice.
 */
package cms.tmx.stock.views;

import cms.tmx.core.MException;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;

/**
 * 指令申购
 *
 */
public class InstructionNewStockInstructPart extends InstructionNewStockBasePart {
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
