/*
 * Sets up the OTC fund base part as an instruction panel: it lays out the instruction and upload
 * boxes, listens for instructions posted to the panel, and fills the form from one. Filling needs
 * both a finished initialize and an accepted instruction, so an instruction that arrives before
 * the view is built is applied when initialize calls doFill.
 */
package cms.tmx.instructions.http.viewers;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.ObInstruction;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;

public class InstructionOtcFundInstructionPart extends InstructionOtcFundBasePart {

	@Override
	@PostConstruct
	public void init() {
		super.init();
		partType = "PART_TYPE_INSTRUCTION";
		instruction = null;
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp);
	}
	
	@Override
	public void initialize() {
		hBoxOtcTradePart.getChildren().clear();
		hBoxOtcTradePart.getChildren().add(vBoxInsPart);
		hBoxOtcTradePart.getChildren().add(vBoxUploadPart);
		super.initialize();
		initFinished.set(true);
		
		doFill();
	}

	/**
	 * Acts only on events flagged otcPartTypeInstruction whose instruction passes validOrderFill;
	 * any other event leaves the current instruction unchanged.
	 */
	protected MEventHandler hSetCodeApp = e -> {
		if (e.getStr("otcPartTypeInstruction") != null
				&& "otcPartTypeInstruction".equals(e.getStr("otcPartTypeInstruction"))
				&& e.get("instruction") != null && e.get("instruction") instanceof ObInstruction) {
			ObInstruction ins = ObInstruction.class.cast(e.get("instruction"));
			if(validOrderFill(ins)) {
				instruction = ins;
				doFill();
			}
			else {
				return;
			}
		}
	};
	
	private boolean validOrderFill(ObInstruction ins) {
		if("FundDetail".equals(ins.getType())) {
			if("55555-04-01".equals(ins.getCounterId()) || "99999-04-01".equals(ins.getCounterId())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The fill runs on the FX thread, and a fill error is shown as an error alert instead of being
	 * thrown to the caller.
	 */
	private void doFill() {
		Platform.runLater(() -> {
			if (initFinished.get() && instruction != null) {
				try {
					fillInstruction();
				} catch (MException ex) {
					alert.alert(Alert.AlertType.ERROR, ex.getMessage());
				}
			}
		});
	}

	@Override
	protected void clearInfo() {
		super.clearInfo();
		instruction = null;
		tradeDate.getEditor().setText("");
		tradeDate.setValue(null);
		bonusDate.getEditor().setText("");
		bonusDate.setValue(null);
	}
	
}
