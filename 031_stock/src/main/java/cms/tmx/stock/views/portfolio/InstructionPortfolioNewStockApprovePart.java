/*
 * Approval variant of the passive new-stock part. It subscribes hSetCode to instruction-on-panel
 * events, creates the model with type "3", and accepts only type "3" new-stock instructions that
 * are not yet at the order step. Submitting calls submitApprove with that instruction and then
 * clears the form.
 */
package cms.tmx.stock.views.portfolio;

import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.Instruction;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;

import javax.annotation.PostConstruct;

public class InstructionPortfolioNewStockApprovePart extends InstructionPortfolioNewStockPassivePart {
	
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
		model.create("3");
		
		super.initialize();
		
		// The flag is set after super.initialize, and doSetCode is posted to the FX thread so that
		// an instruction held earlier fills the built form.
		initFinished = true;
		Platform.runLater(() ->doSetCode());
	}

	@Override
	protected void setBtnOrderText() {
		btnOrder.setText("审批通过");
		setBuySymbol("审批通过");
		setConfirmSymbol("审批");
		// The grid and the tree table are locked, so the filled order can only be viewed here.
		gridPanel.setDisable(true);
		portfolioTreeTable.setEditable(false);
	}
	
	@Override
	protected void afterOrder() {
		super.clear();
	}
	
	@Override
	protected boolean validOrderFill() {
		Instruction eventInstr = Instruction.class.cast(instructEvent.get("instruction"));
		if ("3".equals(eventInstr.getType().getRaw()) && eventInstr.getSide().equals("新股申购") && !eventInstr.getIsOrderStep()) {
			return true;
		}
		return false;
	}
	@Override
	protected ObservableList<Boolean> doAction() throws MException{
		return model.submitApprove(instruction);
	}	
}
