/*
 * Approval panel for instructions pushed by event: init subscribes the inherited hSetCode to the
 * instruction-on-panel event, and initialize creates the model with code "3", marks initialization
 * finished and defers doSetCode. Only type "2" instructions with side 配股申购 that are not yet at the
 * order step pass validOrderFill. Approval is submitted with model.submitApprove, and the form is
 * cleared afterwards.
 */
package cms.tmx.stock.views.rationed;

import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.Instruction;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;

import javax.annotation.PostConstruct;

/**
 * 指令审批
 * 
 *
 */
public class InstructionRationedStockApprovePart extends InstructionRationedStockPassivePart {

	@Override
	@PostConstruct
	public void init() {
		super.init();
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
	}

	@Override
	@FXML
	public void initialize() {
		model.create("3");
		super.initialize();
		// Set before the deferred doSetCode, which returns early while initFinished is false.
		initFinished = true;
		Platform.runLater(() -> {
			doSetCode();
		});
	}

	@Override
	protected void setBtnOrderText() {
		btnOrder.setText("审批通过");
		setBuySymbol("审批通过");
		setConfirmSymbol("审批");
		gridPanel.setDisable(true);
		acctTreeTable.setEditable(false);
	}

	@Override
	protected void afterOrder() {
		super.clear();
	}

	@Override
	protected boolean validOrderFill() {
		Instruction eventInstr = Instruction.class.cast(instructEvent.get("instruction"));
		if ("2".equals(eventInstr.getType().getRaw()) && eventInstr.getSide().equals("配股申购")
				&& !eventInstr.getIsOrderStep()) {
			return true;
		}
		return false;
	}

	@Override
	protected ObservableList<Boolean> doAction() throws MException {
		return model.submitApprove(instruction);
	}
}
