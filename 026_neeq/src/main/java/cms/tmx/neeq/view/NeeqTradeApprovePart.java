/*
 * Sets up the trade panel in mode "2" for approving an instruction rather than placing one. It
 * listens for instructions sent to the panel and keeps only "SimpleDetail" ones that are at an
 * approval step. It fills the form from them once initialization has finished. Price and quantity
 * are locked, and submitting completes the instruction's workflow task with operation "2" or "6"
 * instead of sending an order.
 */
package cms.tmx.neeq.view;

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

/**
 * <h1> 指令（审批）使用 </h1>
 */
public class NeeqTradeApprovePart extends NeeqTradeBasePart {

	// ======== ======== ======== ======== Inject Field ======== ======== ======== ========
	@Inject
	private NewInstructionModel insModel;

	/**
	 * <h1> 构造方法 </h1>
	 */
	@Inject
	public NeeqTradeApprovePart() {
	}

	@Override
	@PostConstruct
	public void init() {
		// The subscription starts during construction, so an instruction event can arrive before
		// initialize. The initFinished check in doFill covers that case.
		super.init();
		this.partType = "2";
		// Starts with no instruction, so doFill does nothing until an event supplies one.
		instruction = null;
		this.es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, this.hSetCodeApp);
	}

	/**
	 * <h1> 初始化 </h1>
	 */
	@Override
	public void initialize() {
		this.neeqModel.create("2");
		this.setBuySymbol("审批通过");
		this.setSellSymbol("审批通过");
		this.setConfirmSymbol("审批");
		this.onApprove(true);
		super.initialize();
		// initFinished is set before doFill, so an instruction that arrived earlier gets filled
		// now.
		this.initFinished.set(true);
		this.doFill();
		// The bindings are removed first because calling setVisible on a bound property throws.
		this.lbCan.visibleProperty().unbind();
		this.lbCanCount.visibleProperty().unbind();
		this.lbCan.setVisible(false);
		this.lbCanCount.setVisible(false);
	}

	/**
	 * <h1> 显示指令详情 </h1>
	 */
	protected MEventHandler hSetCodeApp = e -> {
		// Ignores events with no instruction or with a payload of another type.
		if (null == e.get("instruction") || e.get("instruction") instanceof ObSimpleInstruction == false) {
			return;
		}

		ObSimpleInstruction ins = ObSimpleInstruction.class.cast(e.get("instruction"));

		// Only "SimpleDetail" instructions at an approval step replace the current one.
		if (!this.validOrderFill(ins)) {
			return;
		}

		this.instruction = ins;
		this.doFill();
	};

	/**
	 * <h1> 价格不可编辑 </h1>
	 * @see cms.tmx.neeq.view.NeeqTradeBasePart#priceDisableBind()
	 */
	@Override
	protected void priceDisableBind() {
		this.priceSpn.setDisable(true);
	}
	
	/**
	 * <h1> 数量不可编辑 </h1>
	 * @see cms.tmx.neeq.view.NeeqTradeBasePart#quantityDisableBind()
	 */
	@Override
	protected void quantityDisableBind() {
		this.quantitySpn.setDisable(true);
	}
	
	/**
	 * <h1> 验证是否可审批 </h1>
	 * @param ins
	 */
	private boolean validOrderFill(ObSimpleInstruction ins) {
		if (StringUtils.belongto(ins.getType(), new String[] { "SimpleDetail" }) && ins.isIsApproveStep()) {
			return true;
		}
		return false;
	}

	/**
	 * <h1> 下单处理 </h1>
	 * @see cms.tmx.neeq.view.NeeqTradeBasePart#submitOrder()
	 */
	@Override
	protected void submitOrder() {
		WorkflowTask task = null;
		List<WorkflowTask> workflowTasks = instruction.getWorkflowTasks();
		String operation = "";
		// 查找允许操作 "2" 或 "6" 的任务，后者优先
		for (WorkflowTask workflowTask : workflowTasks) {
			// Later tasks overwrite earlier ones. With task A allowing "6" and task B allowing
			// "2", B and "2" are used; "6" only beats "2" within the same task.
			if (workflowTask.getPermissibleList().contains("2")) {
				task = workflowTask;
				operation = "2";
			}
			if (workflowTask.getPermissibleList().contains("6")) {
				task = workflowTask;
				operation = "6";
			}
		}
		// An empty task list, or one with no task allowing either code, ends here with an error
		// alert.
		if (task == null) {
			this.alert.alert(Alert.AlertType.ERROR, "指令审批失败，未取到审批任务");
			return;
		}

		try {
			// On failure the message is shown and the form stays filled. On success the form is
			// cleared.
			this.insModel.complateTask(this.instruction.getId(), this.instruction.getEntryId(), operation, task, null);
		} catch (Exception | MException e) {
			this.alert.alert(Alert.AlertType.ERROR, "指令审批失败:" + e.getMessage());
			return;
		}
		
		this.alert.alert(Alert.AlertType.INFORMATION, "指令审批成功");
		this.clearInfo();
	}

	// ======== ======== ======== ======== Private Method ======== ======== ======== ========
	private void doFill() {
		// Runs later on the JavaFX application thread and checks both conditions there. Whichever
		// comes second, initialize or the event, performs the fill. The order button is enabled
		// only after a fill succeeds.
		Platform.runLater(() -> {
			if (!this.initFinished.get() || this.instruction == null) {
				return;
			}
			try {
				this.fillInstruction();
				this.btnOrder.setDisable(false);
			} catch (MException e) {
				this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
			}
		});
	}

}
