/*
 * Execution form for a subscription instruction at its order step. It uses the same event flow as
 * approval, but disables the code field and price type. It caps the entered quantity at the
 * advice's available quantity. The model executes the instruction before the base submission runs.
 */
package cms.tmx.stock.views;

import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.Instruction;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;

import javax.annotation.PostConstruct;

/**
 * 执行指令
 *
 */
public class InstructionNewStockExecutionPart extends InstructionNewStockPassivePart {
	
	@Override
	@PostConstruct
	public void init() {
		super.init();
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, this.hSetCode);
	}

	@Override
	@FXML
	public void initialize() {
		
		model.create("4");
		super.initialize();
		
		/* 执行指令更新订单数 */
		quantitySpn.getEditor().focusedProperty().addListener((ob, old, now) -> {

			// Runs on every focus change of the quantity editor; with 1000 available and 1500
			// typed, the count is reset to 1000. Nothing is capped until an advice has been
			// loaded.
			if (advice != null && model.getCount() > advice.getOrderAvailableQuantity()) {
				model.setCount(advice.getOrderAvailableQuantity());
			}
		});
		
		this.initFinished = true;
		Platform.runLater(() -> {
			this.doSetCode();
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
		Instruction instruction = Instruction.class.cast(this.instructEvent.get("instruction"));
		if ("2".equals(instruction.getType().getRaw()) && instruction.getSide().equals("新股申购")
				&& instruction.getIsOrderStep()) {
			return true;
		} else {
			return false;
		}
	}

	// 执行指令，并发申购
	@Override
	protected ObservableList<Boolean> doAction() throws MException {
		// The model's execute call comes first, then the base doAction performs the submission.
		model.execute(this.instruction);
		return super.doAction();
	}

	@Override
	protected void afterOrder() {
		super.clear(); // 设证券信息，基本信息，不受影响
	}
}
