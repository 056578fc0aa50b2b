/*
 * Execution variant of the passive new-stock part. It listens for instructions set on the panel,
 * creates the model with type "4", and accepts type "3" new-stock instructions that are at the
 * order step. Placing an order first runs model.execute on the instruction, then the base action,
 * and afterwards the form is cleared.
 */
package cms.tmx.stock.views.portfolio;

import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.Instruction;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;

import javax.annotation.PostConstruct;

public class InstructionPortfolioNewStockExecutionPart extends InstructionPortfolioNewStockPassivePart {
	
	@Override
	@PostConstruct
	public void init(){
		super.init();
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);	
	}
	
	@Override
	@FXML
	public void initialize() {
		/** 交易模型 */
		model.create("4");
		
		super.initialize();
		
		// On every focus change of the quantity editor, a count above the advice's available
		// quantity is capped to it; for example, 1500 against 1000 available becomes 1000.
		quantitySpn.getEditor().focusedProperty().addListener((ob,old,now) ->{
			if(advice != null && model.getCount() > advice.getOrderAvailableQuantity()){
				model.setCount(advice.getOrderAvailableQuantity());
			}
		});
		
		initFinished = true;
		Platform.runLater(() ->doSetCode());
		
	}

	@Override
	protected void setBtnOrderText() {
		btnOrder.setText("申购");
		setBuySymbol("申购");
		txtCode.setDisable(true);
		cmbPriceType.setDisable(true);
		portfolioTreeTable.setEditable(false);
	}
	
	@Override
	protected boolean validOrderFill() {
		Instruction instruction = Instruction.class.cast(instructEvent.get("instruction"));
		if ("3".equals(instruction.getType().getRaw()) && instruction.getSide().equals("新股申购") && instruction.getIsOrderStep()) {
			return true;
		}
		return false;
	}
	
	@Override
	protected ObservableList<Boolean> doAction() throws MException{
		model.execute(instruction);
		return super.doAction();
	}	
	
	@Override
	protected void afterOrder() {
		super.clear();	
	}	
}
