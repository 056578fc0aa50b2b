/*
 * Approval form for an instruction picked on another panel. It subscribes to
 * INSTRUCTION_SET_ON_PANEL and accepts only subscription instructions not yet at their order step.
 * It locks the grid and the account table, and on order submits an approval of the held
 * instruction. Loading waits until initialize has set initFinished.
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
 * 指令审批
 *
 */
public class InstructionNewStockApprovePart extends InstructionNewStockPassivePart {

	@Override
	@PostConstruct
	public void init() {
		super.init();
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, this.hSetCode);
	}

	@Override
	@FXML
	public void initialize() {
		model.create("3");
		super.initialize();
		this.initFinished = true;
		// Deferred to a later FX pulse so an instruction received before the form was ready is
		// loaded once initFinished is true.
		Platform.runLater(() -> {
			this.doSetCode();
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
		super.clear(); // 设证券信息，基本信息，不受影响
	}

	@Override
	protected boolean validOrderFill() {
		// Accepts only instructions of type code "2" whose side is 新股申购 and whose order-step flag
		// is false; the execution form requires the opposite flag.
		Instruction eventInstr = Instruction.class.cast(this.instructEvent.get("instruction"));
		// 申购指令，非交易步骤
		if ("2".equals(eventInstr.getType().getRaw()) && eventInstr.getSide().equals("新股申购")
				&& !eventInstr.getIsOrderStep()) {
			return true;
		} else {
			return false;
		}
	}
	
	// 审批指令
	@Override
	protected ObservableList<Boolean> doAction() throws MException {
		return this.model.submitApprove(this.instruction);
	}
}
