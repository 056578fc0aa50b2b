/*
 * Instruction variant of the new-stock portfolio part: it creates the model with type "1" before
 * the base initialize, sets the button and symbol labels, and submits through submitAdvice.
 */
package cms.tmx.stock.views.portfolio;

import cms.tmx.core.MException;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;

public class InstructionPortfolioNewStockInstructPart extends InstructionPortfolioNewStockBasePart {
	
	@Override
	@FXML
	public void initialize() {
		/** 交易模型 */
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
