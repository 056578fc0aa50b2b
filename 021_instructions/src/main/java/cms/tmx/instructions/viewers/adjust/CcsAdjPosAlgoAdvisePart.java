/*
 * Submission variant of the adjustment part. order validates, asks for confirmation under panel
 * type 2, submits through the instruction model, resets the form and switches to the instruction
 * query part. Both the returned id on success and the exception on failure are passed to the
 * message manager and shown in an alert.
 */
package cms.tmx.instructions.viewers.adjust;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.instructions.models.adjust.AdjPosAlgoModel;
import cms.tmx.instructions.models.adjust.CcsAdjPosAlgoCapitalModel;
import cms.tmx.instructions.models.adjust.CcsAdjPosAlgoInstructModel;
import cms.tmx.trade.message.MessagePromptMng;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CcsAdjPosAlgoAdvisePart extends CcsAdjPosAlgoPart {

	private static final Logger logger = LogManager.getLogger(CcsAdjPosAlgoAdvisePart.class);
	@Inject private CcsAdjPosAlgoInstructModel model;
	@Inject private MessagePromptMng msg;

	@Override
	@FXML public void initialize() {
		super.initialize();
		// setParam is inherited and runs only after the base initialize has built the form.
		setParam();
	}
	
	@Override
	@FXML protected void order() {

		if (!valid())	{ return; }
		if (entrustConfirm("2", "建议")) {
			try {
				String id = model.submit();
				clearThenTrial();
				btnParam.setText("请设置算法参数");
				showPart();
				sendMsg(id);
				this.alert.alert(Alert.AlertType.INFORMATION, new StringBuilder("下达建议成功:").append(id).toString());
			} catch (MException e) {
				logger.error(e);			
				sendMsg(e);
				this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
			}
		}
	}
	
	private void sendMsg(Object obj) {
		// The investor id is copied from the selected fund first, because algoMise receives the
		// whole model.
		model.setInvestorId(model.getCapitalModel().getSelectedFund().getInvestId());
		msg.algoMise(model, "2", obj);
	}
	
	@Override
	protected boolean valid() {
		if (!super.valid()) { return false; }
		// After the base checks, submission is refused while the model reports a running
		// adjustment instruction for the account.
		if (model.isRunningStatusInst()) {
			this.alert.alert(Alert.AlertType.WARNING, "该账号存在调仓指令！");
			return false;
		}
		return true;
	}
		
	@Override protected AdjPosAlgoModel getModel() { return model; }
	@Override protected CcsAdjPosAlgoCapitalModel getCapitalModel() { return (CcsAdjPosAlgoCapitalModel) model.getCapitalModel();	}
	@Override protected String getInstructionPanelType() { return "2"; }
	@Override protected String getBtnOrderTxt() { return "建议调仓"; }
	@Override protected void showPart() { uiService.showPart(MxConf.ADJUST_INSTRUCTION_QUERY_PART); }
}
