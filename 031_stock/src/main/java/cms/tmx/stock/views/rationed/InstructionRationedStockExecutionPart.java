/*
 * Execution panel for instructions already at the order step: it subscribes hSetCode and fills the
 * form after initialization like the approval panel, but creates the model with code "4" and
 * disables code and price-type editing. It calls model.execute on the instruction before the
 * inherited submission, then clears the form.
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
 * 申购执行指令
 * 
 *
 */
public class InstructionRationedStockExecutionPart extends InstructionRationedStockPassivePart {

	@Override
	@PostConstruct
	public void init() {
		super.init();
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCode);
	}

	@Override
	@FXML
	public void initialize() {
		model.create("4");
		super.initialize();
		// On every focus change of the quantity editor, a count above the advice's available
		// quantity is clamped to it, e.g. available 1000 and typed 1500 gives 1000; nothing
		// happens before an advice is loaded.
		quantitySpn.getEditor().focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (advice != null && model.getCount() > advice.getOrderAvailableQuantity()) {
				model.setCount(advice.getOrderAvailableQuantity());
			}
		});
		initFinished = true;
		Platform.runLater(() -> {
			doSetCode();
		});
	}

	@Override
	protected void setBtnOrderText() {
		btnOrder.setText("申购");
		setBuySymbol("申购");
		txtCode.setDisable(true);
		cmbPriceType.setDisable(true);
		acctTreeTable.setEditable(false);
	}

	@Override
	protected boolean validOrderFill() {
		Instruction instruction = Instruction.class.cast(instructEvent.get("instruction"));
		// Accepts type "2" instructions at the order step whose side is either 配股配债申购 or 申购.
		if ("2".equals(instruction.getType().getRaw()) && ((instruction.getSide().equals("配股配债申购") && instruction.getIsOrderStep())
				|| (instruction.getSide().equals("申购") && instruction.getIsOrderStep()))) {
			return true;
		}
		return false;
	}

	@Override
	protected ObservableList<Boolean> doAction() throws MException {
		model.execute(instruction);
		return super.doAction();
	}

	@Override
	protected void afterOrder() {
		super.clear();
	}
}
