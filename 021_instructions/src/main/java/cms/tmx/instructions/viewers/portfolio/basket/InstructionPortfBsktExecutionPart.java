/*
 * Drives the basket execution panel by configuring the shared base part with its injected model
 * and basket info, then filling the basket from instructions that arrive on the event bus. Filling
 * is deferred to the JavaFX thread. It runs only when initialize has finished and an instruction
 * has been accepted, so an instruction received before the FXML loads is applied by the doFill
 * call at the end of initialize. On submit the model executes the instruction first. Its isNormal
 * flag then chooses between the algorithmic path and the base submission, and showPart uses the
 * same flag to pick which query part to open.
 */
package cms.tmx.instructions.viewers.portfolio.basket;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.instructions.models.portfolio.basket.InstructionPortfBsktExecutionModel;
import cms.tmx.instructions.models.portfolio.basket.InstructionPortfBsktInfoExecution;
import cms.tmx.utils.StringUtils;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class InstructionPortfBsktExecutionPart extends InstructionPortfBsktBasePart {

	@Inject
	private InstructionPortfBsktExecutionModel model;
	@Inject
	private InstructionPortfBsktInfoExecution  bi;

	/**
	 * Holds the latest event received, even when its instruction is rejected.
	 */
	protected MEvent instructEvent = new MEvent();
	/**
	 * Set only at the end of initialize; doFill checks it so no filling happens before the base
	 * part is set up.
	 */
	protected boolean initFinished = false;

	@PostConstruct
	@Override
	public void init() {
		super.init();
		// Cleared so the basket is filled only from an instruction accepted by hSetCodeExe.
		instruction = null;
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeExe);
	}

	@PreDestroy
	private void dispose() {
		es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeExe);
	}

	@FXML
	@Override
	public void initialize() {
		initPortfAccntModel();

		setBuySimbol("买入");
		setSellSimbol("卖出");
		setBsSimbol("一键买卖");
		setConfirmSimbol("执行确认");
		setBi(bi);
		setModel(model);
		onExecution(true);

		super.initialize();
		initFinished = true;
		doFill();
		// Gear nodes "100" and "-100" are removed only after super.initialize has run.
		model.getGear().removeNode("100");
		model.getGear().removeNode("-100");
	}

	protected MEventHandler hSetCodeExe = event -> {
		instructEvent = event;
		if (instructEvent.get("instruction") == null
				|| !(instructEvent.get("instruction") instanceof Instruction)) return;
		Instruction ins = Instruction.class.cast(instructEvent.get("instruction"));
		// Only type "5" or "13" instructions that are order steps and not mail replace the current
		// instruction; any other instruction leaves the previous one in place.
		if (!validOrderFill(ins)) return;
		instruction = ins;
		doFill();
	};

	private void doFill() {
		Platform.runLater(() -> {
			// The checks run when the runnable executes, so they see the state at that moment, not
			// the state when it was queued.
			if (!initFinished || instruction == null) return;
			if (StringUtils.belongto(instruction.getType().getRaw(), new String[]{"5", "13"}))
				fillInstruction(false);
		});
	}

	@Override
	protected BasketSubmitResult doAction() throws MException {

		model.execute(instruction);
		// When execution is not normal, the algorithmic order and the clearing are queued on the
		// JavaFX thread, and null is returned instead of a submit result.
		if (!model.isNormal()) {
			Platform.runLater(() -> {
				basketAlgoOrder(instruction);
				clearFill();
			});
			return null;
		}
		return super.doAction();
	}

	@Override
	protected void showPart() {
		// On the algorithmic path the basket is not cleared here, because doAction has already
		// queued clearFill.
		if (!model.isNormal()) {
			if (settings.isUnfinishedAfterOrder())
				uiService.showPart(MxConf.CCS_PORTF_BASKET_ALGO_QUERY_PART);
		} else {
			clearFill();
			if (settings.isUnfinishedAfterOrder())
				uiService.showPart(MxConf.CCS_PORTF_BASKET_TASK_QUERY_PART);
		}
	}

	private void initPortfAccntModel() {
		model.setInstructionPanelType("4");
		instDistModel.setInstructType("4");
		try {
			instDistModel.create();
		} catch (MException e) {
			logger.error("创建投组账号树失败", e);
			alert.alert(Alert.AlertType.ERROR, "创建投组账号树失败");
		}
	}

	private boolean validOrderFill(Instruction ins) {
		if (StringUtils.belongto(ins.getType().getRaw(), new String[]{"5", "13"}) &&
				ins.getIsOrderStep() && !ins.isMail())
			return true;
		return false;
	}
}
