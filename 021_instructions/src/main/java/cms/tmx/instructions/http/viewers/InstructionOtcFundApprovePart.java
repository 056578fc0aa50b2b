/*
 * Approval variant of the OTC fund instruction panel: it receives an instruction through the
 * INSTRUCTION_SET_ON_PANEL event, shows it in a locked form and lets the user approve it. init
 * subscribes the handler, while initialize rearranges the layout, disables the inputs and sets
 * initFinished. doFill fills only when that flag is set and an instruction is present, so
 * whichever comes last of the event and initialize triggers filling. submitOrder audits the
 * instruction through a matching workflow task, and clearInfo resets the panel on success.
 * reloadComponent switches the layout by side code.
 */
package cms.tmx.instructions.http.viewers;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.ObInstruction;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.query.current.models.NewInstructionModel;
import cms.tmx.utils.StringUtils;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class InstructionOtcFundApprovePart extends InstructionOtcFundBasePart {
	@Inject
	private NewInstructionModel insModel;

	@Override
	@PostConstruct
	public void init() {
		super.init();
		partType = "PART_TYPE_APPROVE";
		instruction = null;
		// Subscribing here, before initialize, lets an event arrive first; doFill's checks cover
		// either order.
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp);
	}

	@Override
	public void initialize() {
		setConfirmSymbol("审批");
		hBoxOtcTradePart.getChildren().clear();
		hBoxOtcTradePart.getChildren().add(vBoxInsPart);
		hBoxOtcTradePart.getChildren().add(vBoxUploadPart);
		super.initialize();
		// controlComponent runs after super.initialize so its disables override the base setup;
		// the flag is set before doFill so a pending instruction is filled now.
		controlComponent();
		initFinished.set(true);
		doFill();
	}

	protected MEventHandler hSetCodeApp = event -> {
		// Events without an ObInstruction payload, or with one that fails validOrderFill, are
		// ignored and the current instruction stays.
		if (event.get("instruction") == null || !(event.get("instruction") instanceof ObInstruction)) {
			return;
		}
		ObInstruction ins = ObInstruction.class.cast(event.get("instruction"));
		if (!validOrderFill(ins)) {
			return;
		}
		instruction = ins;
		doFill();
	};

	@Override
	protected void submitOrder() {
		// Scans every workflow task: the last task whose permissible list contains 2 or 6 wins,
		// and within one task 6 overrides 2 because it is checked second. If none matches, an
		// error is shown and nothing is sent.
		WorkflowTask task = null;
		List<WorkflowTask> workflowTasks = instruction.getWorkflowTasks();
		String operation = "";
		for (WorkflowTask workflowTask : workflowTasks) {
			if (workflowTask.getPermissibleList().contains("2")) {
				task = workflowTask;
				operation = "2";
			}
			if (workflowTask.getPermissibleList().contains("6")) {
				task = workflowTask;
				operation = "6";
			}
		}
		if (task == null) {
			alert.alert(Alert.AlertType.ERROR, "指令审批失败，未取到审批任务");
			return;
		}

		// Audit failures show the message and leave the form filled; only success clears it.
		try {
			this.insModel.audit(instruction, operation, task, this.attachmentList);
		} catch (Exception | MException e) {
			alert.alert(Alert.AlertType.ERROR, "指令审批失败:" + e.getMessage());
			return;
		}

		alert.alert(Alert.AlertType.INFORMATION, "指令审批成功");
		clearInfo();
	}

	@Override
	protected void clearInfo() {
		// Beyond the base reset, drops the instruction and disables the approve button until
		// another instruction is filled; both date pickers lose their editor text and their value.
		super.clearInfo();
		instruction = null;
		btnOrder.setDisable(true);
		this.tradeDate.getEditor().setText("");
		this.tradeDate.setValue(null);
		this.bonusDate.getEditor().setText("");
		this.bonusDate.setValue(null);
	}

	private void doFill() {
		// Deferred to the FX thread, so the checks see the state at that later moment; the approve
		// button is enabled only if fillInstruction completes without an MException.
		Platform.runLater(() -> {
			if (this.initFinished.get() && this.instruction != null) {
				try {
					fillInstruction();
					btnOrder.setDisable(false);
				} catch (MException e) {
					alert.alert(Alert.AlertType.ERROR, e.getMessage());
				}
			}
		});
	}

	/**
	 * Every input is disabled; personCode is unbound first because JavaFX rejects setDisable on a
	 * bound property.
	 */
	private void controlComponent() {
		btnOrder.setText("审批通过");
		cmbPortfolio.setDisable(true);
		txtCode.setDisable(true);
		lbName.setDisable(true);
		confirmedBuyAmt.setDisable(true);
		appliedBuyAmt.setDisable(true);
		redeemQty.setDisable(true);
		bonusAmt.setDisable(true);
		bonusQty.setDisable(true);
		tradeDate.setDisable(true);
		redeemDate.setDisable(true);
		bonusDate.setDisable(true);
		cmbSide.setDisable(true);
		cmbBonusType.setDisable(true);
		cmbCounterParty.setDisable(true);
		lbBankAcc.setDisable(true);
		lbSetAcc.setDisable(true);
		cmbTradePlatform.setDisable(true);
		personCode.disableProperty().unbind();
		personCode.setDisable(true);
		txtTargetCode.setDisable(true);
	}

	private boolean validOrderFill(ObInstruction ins) {
		// Passes when belongto matches the instruction type against FundDetail and the instruction
		// is flagged as an approval step.
		if (StringUtils.belongto(ins.getType(), new String[] { "FundDetail" }) && ins.isIsApproveStep()) {
			return true;
		}
		return false;
	}

	@Override
	protected void reloadComponent() {
		if (cmbSide.getValue() == null) {
			return;
		}
		switch (this.cmbSide.getValue().getRaw()) {
		case "0":
			this.panelType = "CREATION_BUY";
			this.canBuyCol.setVisible(true);
			this.canSellCol.setVisible(false);
			if (this.vBoxInsPart.getChildren().contains(this.targetCodeHbox)) {
				this.vBoxInsPart.getChildren().remove(this.targetCodeHbox);
			}
			if (this.vBoxInsPart.getChildren().contains(this.targetNameHbox)) {
				this.vBoxInsPart.getChildren().remove(this.targetNameHbox);
			}
			break;
		case "1":
			this.panelType = "SUBSCRIBE_BUY";
			this.canBuyCol.setVisible(false);
			this.canSellCol.setVisible(false);
			if (this.vBoxInsPart.getChildren().contains(this.targetCodeHbox)) {
				this.vBoxInsPart.getChildren().remove(this.targetCodeHbox);
			}
			if (this.vBoxInsPart.getChildren().contains(this.targetNameHbox)) {
				this.vBoxInsPart.getChildren().remove(this.targetNameHbox);
			}
			break;
		case "2":
			this.panelType = "REDEEM";
			this.lbQty.setText("赎回份额");
			if (this.vBoxInsPart.getChildren().contains(this.targetCodeHbox)) {
				this.vBoxInsPart.getChildren().remove(this.targetCodeHbox);
			}
			if (this.vBoxInsPart.getChildren().contains(this.targetNameHbox)) {
				this.vBoxInsPart.getChildren().remove(this.targetNameHbox);
			}
			this.canBuyCol.setVisible(false);
			this.canSellCol.setVisible(true);
			break;
		case "3":
			// An empty bonus type defaults to the first entry; raw code 0 then selects BONUS_CASH
			// and any other code BONUS_INVEST.
			if (this.cmbBonusType.getValue() == null) {
				this.cmbBonusType.getSelectionModel().select(0);
			}
			if ("0".equals(this.cmbBonusType.getValue().getRaw())) {
				this.panelType = "BONUS_CASH";
			} else {
				this.panelType = "BONUS_INVEST";
			}
			this.canBuyCol.setVisible(false);
			this.canSellCol.setVisible(false);
			if (this.vBoxInsPart.getChildren().contains(this.targetCodeHbox)) {
				this.vBoxInsPart.getChildren().remove(this.targetCodeHbox);
			}
			if (this.vBoxInsPart.getChildren().contains(this.targetNameHbox)) {
				this.vBoxInsPart.getChildren().remove(this.targetNameHbox);
			}
			break;
		case "4":
			this.panelType = "TRANSFER";
			this.lbQty.setText("转换份额");
			this.canBuyCol.setVisible(false);
			this.canSellCol.setVisible(true);
			// Inserting at positions 4 and 5 requires vBoxInsPart to already hold at least four
			// children.
			if (!this.vBoxInsPart.getChildren().contains(this.targetCodeHbox)) {
				this.vBoxInsPart.getChildren().add(4, this.targetCodeHbox);
			}
			if (!this.vBoxInsPart.getChildren().contains(this.targetNameHbox)) {
				this.vBoxInsPart.getChildren().add(5, this.targetNameHbox);
			}
			break;
		case "5":
			this.panelType = "PROVISTON";
			this.btnOrder.setText("业绩计提");
			this.canBuyCol.setVisible(false);
			this.canSellCol.setVisible(false);
			if (this.vBoxInsPart.getChildren().contains(this.targetCodeHbox)) {
				this.vBoxInsPart.getChildren().remove(this.targetCodeHbox);
			}
			if (this.vBoxInsPart.getChildren().contains(this.targetNameHbox)) {
				this.vBoxInsPart.getChildren().remove(this.targetNameHbox);
			}
			if (this.componentBox.getChildren().contains(this.hBoxCounterParty)) {
				this.componentBox.getChildren().remove(this.hBoxCounterParty);
			}
			break;
		}
		this.componentBox.getChildren().setAll(this.panelMap.get(this.panelType));
		layout();
		changeTable();
		// Focus and the trade-platform reload run later on the FX thread, after the new children
		// and layout are in place.
		Platform.runLater(() -> {
			this.componentBox.requestFocus();
			if (this.cmbTradePlatform.getSelectionModel().getSelectedItem() != null) {
				reloadByTradeCouter(this.cmbTradePlatform.getSelectionModel().getSelectedItem());
			}
		});
	}

}
