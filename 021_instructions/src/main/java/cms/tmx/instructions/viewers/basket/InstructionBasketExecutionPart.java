/*
 * Execution variant of the basket panel for panel type "4". It listens for
 * `INSTRUCTION_SET_ON_PANEL` in the same way as the approval panel, but it keeps only type "4" or
 * "12" instructions that are order steps. Submitting first runs `model.execute` on the stored
 * instruction. If the model reports a non-normal result, a basket algo order is sent instead of
 * the base submission. `showPart` follows the same branch, opening the algo query part or the task
 * query part.
 */
package cms.tmx.instructions.viewers.basket;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.instructions.models.basket.InstructionBasketExecutionModel;
import cms.tmx.instructions.models.basket.InstructionBasketInfoExecution;
import cms.tmx.utils.StringUtils;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class InstructionBasketExecutionPart extends InstructionBasketBasePart {
	@Inject
	private InstructionBasketExecutionModel model;
	@Inject
	private InstructionBasketInfoExecution bi;

	/** 事件 */
	protected MEvent instructEvent = new MEvent();
	/** 初始化是否完成 */
	protected boolean initFinished = false;

	@Override
	@PostConstruct
	public void init() {
		super.init();
		instruction = null;
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeExe);
		// Unlike the other panels, the gear nodes are removed here, before the FXML setup.
		model.getGear().removeNode("100");
		model.getGear().removeNode("-100");
	}

	@PreDestroy
	private void dispose() {
		es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeExe);
	}

	@Override
	@FXML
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
		// Set before `doFill`, so an instruction that arrived before setup is filled now.
		initFinished = true;
		doFill();
	}

	protected MEventHandler hSetCodeExe = event -> {
		instructEvent = event;
		if ((instructEvent.get("instruction") == null) || !(instructEvent.get("instruction") instanceof Instruction)) {
			return;
		}

		Instruction ins = Instruction.class.cast(instructEvent.get("instruction"));
		if (!validOrderFill(ins)) {
			return;
		}

		this.instruction = ins;

		doFill();

	};

	private void doFill() {
		Platform.runLater(() -> {
			if (!initFinished || this.instruction == null) {
				return;
			}
			if (StringUtils.belongto(this.instruction.getType().getRaw(), new String[] { "4", "12" })) {
				fillInstruction(false);
			}
		});
	}

	@Override
	protected BasketSubmitResult doAction() throws MException {
		// When `isNormal` is false, the instruction goes to `basketAlgoOrder`, the fill is cleared
		// and null is returned. Otherwise, the base class submission result is returned.
		model.execute(this.instruction);
		if (!model.isNormal()) {
			basketAlgoOrder(this.instruction);
			clearFill();
			return null;
		}
		return super.doAction();
	}

	@Override
	protected void showPart() {
		// This checks the same `isNormal` state as `doAction`. In the algo branch the fill was
		// already cleared there, so only the normal branch clears it here.
		if (!model.isNormal()) {
			if (settings.isUnfinishedAfterOrder()) {
				uiService.showPart(MxConf.CCS_BASKET_ALGO_QUERY_PART);
			}
		} else {
			clearFill();
			if (settings.isUnfinishedAfterOrder()) {
				uiService.showPart(MxConf.CCS_BASKET_TASK_QUERY_PART);
			}
		}

	}

	private void initPortfAccntModel() {
		model.create("4");
		instDistModel.setInstructPanelType("4");
		try {
			instDistModel.create();
		} catch (MException e) {
			logger.error("创建投组账号树失败", e);
			alert.alert(Alert.AlertType.ERROR, "创建投组账号树失败");
		}
	}

	private boolean validOrderFill(Instruction ins) {
		if (StringUtils.belongto(ins.getType().getRaw(), new String[] { "4", "12" }) && ins.getIsOrderStep()) {
			return true;
		}
		return false;
	}

}
