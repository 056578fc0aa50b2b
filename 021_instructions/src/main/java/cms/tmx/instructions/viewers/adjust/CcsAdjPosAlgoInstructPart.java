/*
 * Rebalancing panel that issues the adjustment as an instruction rather than an order, with panel
 * type "1" and confirmation text "指令". valid adds a check that the account has no running
 * adjustment instruction. On success or MException, sendMsg passes the new id or the exception to
 * MessagePromptMng. After success the panel opens the instruction query part.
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

public class CcsAdjPosAlgoInstructPart extends CcsAdjPosAlgoPart {
	private static final Logger logger = LogManager.getLogger(CcsAdjPosAlgoInstructPart.class);

	@Inject
	private CcsAdjPosAlgoInstructModel model;
	@Inject
	private MessagePromptMng msg;

	@Override
	@FXML
	public void initialize() {
		super.initialize();
		// Selects the first account in the capital combo once the base controls are set up.
		setParam();
	}

	@Override
	@FXML
	protected void order() {
		if (!valid())
			return;
		if (entrustConfirm("1", "指令")) {
			try {
				String id = model.submit();
				// As in the entrust panel, the form is reset only after submit succeeds.
				clearThenTrial();
				btnParam.setText("请设置算法参数");
				showPart();

				/* 发送给投顾算法通信消息 */
				sendMsg(id);
				alert.alert(Alert.AlertType.INFORMATION, "下达指令成功:" + id);
			} catch (MException e) {
				/* 发送给投顾算法通信消息 */
				sendMsg(e);
				logger.error(e);
				alert.alert(Alert.AlertType.ERROR, e.getMessage());
			}
		}
	}

	/**
	 * 发送给投顾算法通信消息
	 */
	private void sendMsg(Object obj) {
		// Copies the selected fund's investor id onto the model before the whole model is handed
		// to algoMise with code "2".
		model.setInvestorId(model.getCapitalModel().getSelectedFund().getInvestId());
		msg.algoMise(model, "2", obj);
	}

	@Override
	protected boolean valid() {
		if (!super.valid())
			return false;
		// Runs only after the base checks pass, and rejects the account if the model reports a
		// running adjustment instruction.
		if (model.isRunningStatusInst()) {
			alert.alert(Alert.AlertType.WARNING, "该账号存在调仓指令！");
			return false;
		}
		return true;
	}

	@Override
	protected AdjPosAlgoModel getModel() {
		return model;
	}

	@Override
	protected CcsAdjPosAlgoCapitalModel getCapitalModel() {
		return (CcsAdjPosAlgoCapitalModel) model.getCapitalModel();
	}

	@Override
	protected String getInstructionPanelType() {
		return "1";
	}

	@Override
	protected String getBtnOrderTxt() {
		return "指令调仓";
	}

	@Override
	protected void showPart() {
		uiService.showPart(MxConf.ADJUST_INSTRUCTION_QUERY_PART);
	}

}
