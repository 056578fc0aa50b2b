/*
 * Panel for approving a simple instruction: it takes instructions published on the
 * INSTRUCTION_SET_ON_PANEL event, keeps only SimpleDetail ones at the approve step, fills the
 * shared trade form, and on confirm completes the matching workflow task. Event and initialize may
 * come in either order, since doFill does nothing until initFinished is set and initialize calls
 * it again.
 */
package cms.tmx.instructions.viewers.fix;

import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.web.workflow.WorkflowTask;
import cms.tmx.query.current.models.NewInstructionModel;
import cms.tmx.utils.StringUtils;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

public class FixTradeApprovePart extends FixTradeBasePart {

	@Inject
	private NewInstructionModel insModel;

	@Override
	@PostConstruct
	public void init() {
		super.init();
		partType = "2";
		this.instruction = null;
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp);
	}

	@Override
	public void initialize() {
		ccsModel.create("2");
		super.setBuySymbol("审批通过");
		super.setSellSymbol("审批通过");
		super.setConfirmSymbol("审批");
		super.onApprove(true);
		super.initialize();

		// Unbinding comes first because JavaFX throws when a bound property is set directly.
		lbCan.visibleProperty().unbind();
		lbCanCount.visibleProperty().unbind();

		lbCan.setVisible(false);
		lbCanCount.setVisible(false);
		this.initFinished.set(true);
		doFill();
	}

	protected MEventHandler hSetCodeApp = event -> {
		if (event.get("instruction") == null || !(event.get("instruction") instanceof ObSimpleInstruction)) {
			return;
		}
		ObSimpleInstruction ins = ObSimpleInstruction.class.cast(event.get("instruction"));
		if (!validOrderFill(ins)) {
			return;
		}
		this.instruction = ins;
		doFill();
	};

	/**
	 * Approval keeps the instruction's price and quantity read-only, so both spinners are disabled
	 * outright instead of bound.
	 */
	protected void priceDisableBind() {
		priceSpn.setDisable(true);
	}

	protected void quantityDisableBind() {
		quantitySpn.setDisable(true);
	}

	private boolean validOrderFill(ObSimpleInstruction ins) {
		if (!StringUtils.belongto(ins.getType(), "SimpleDetail") || !ins.isIsApproveStep()) {
			return false;
		}
		return true;
	}

	@Override
	protected void submitOrder() {
		WorkflowTask task = null;
		List<WorkflowTask> workflowTasks = instruction.getWorkflowTasks();
		// 任何一个符合就可以审批
		String operation = "";
		// The last matching task wins, and within one task permission 6 overrides 2 because it is
		// checked second; e.g. tasks [2] then [6] choose the second task with operation 6.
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

		try {
			insModel.complateTask(instruction.getId(), instruction.getEntryId(), operation, task, null);
		} catch (MException | Exception e) {
			alert.alert(Alert.AlertType.ERROR, "指令审批失败:" + e.getMessage());
			return;
		}
		alert.alert(Alert.AlertType.INFORMATION, "指令审批成功");
		clearInfo();
	}

	private void doFill() {
		Platform.runLater(() -> {
			// Runs on the FX thread; it does nothing until initialize finishes and an instruction
			// is set, and the order button is enabled only after a successful fill.
			if (!initFinished.get() || this.instruction == null) {
				return;
			}
			try {
				fillInstruction();
				btnOrder.setDisable(false);
			} catch (MException e) {
				alert.alert(Alert.AlertType.ERROR, e.getMessage());
			}
		});
	}

}
