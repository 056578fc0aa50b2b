/*
 * Sets up the shortcut basket execution panel and fills it from instructions published on the
 * INSTRUCTION_SET_ON_PANEL event. The event handler keeps an instruction only if it passes
 * validOrderFill. Both the handler and initialize call doFill, and doFill's check on initFinished
 * and instruction means the panel is filled by whichever of the two runs last. Submission first
 * runs model.execute, then branches on model.isNormal: non-normal orders go to basketAlgoOrder,
 * and normal ones to the base submit.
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

/**
 * @ClassName: InstructionBasketExecutionShortPart
 * @Description: 快捷指令篮子成交(4)
 *  
 */
public class InstructionBasketExecutionShortPart extends InstructionBasketBasePart {
	@Inject
	private InstructionBasketExecutionModel model;
	@Inject
	private InstructionBasketInfoExecution bi;

	protected MEvent instructEvent = new MEvent();
	protected boolean initFinished = false;

	@Override
	@PostConstruct
	public void init() {
		super.init();
		// Cleared so that doFill does nothing until the handler has accepted an instruction.
		this.instruction = null;
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeExe);
		this.model.getGear().removeNode("100");
		this.model.getGear().removeNode("-100");
	}

	@PreDestroy
	private void dispose() {
		// Mirrors the subscription made in init, so the service no longer holds this handler once
		// the part is destroyed.
		es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeExe);
	}

	@Override
	@FXML
	public void initialize() {
		this.initPortfAccntModel();
		this.setBuySimbol("买入");
		this.setSellSimbol("卖出");
		this.setBsSimbol("一键买卖");
		this.setConfirmSimbol("执行确认");
		this.setBi(bi);
		this.setModel(model);
		this.onExecution(true);
		super.initialize();
		// Set only after super.initialize has finished, so an instruction that arrived earlier is
		// not filled into controls that are not ready.
		this.initFinished = true;
		// Fills any instruction the handler stored before initialization ended.
		this.doFill();
	}
	

	protected MEventHandler hSetCodeExe = event -> {
		// The event is stored even when its instruction is rejected below.
		this.instructEvent = event;

		if (this.instructEvent.get("instruction") == null
				|| !(this.instructEvent.get("instruction") instanceof Instruction)) {
			return;
		}

		Instruction ins = Instruction.class.cast(this.instructEvent.get("instruction"));

		// A rejected instruction leaves the previously accepted one in place.
		if (!validOrderFill(ins)) {
            return;
        }

		this.instruction = ins;
		this.doFill();
	};

	private void doFill() {
		// The guard is checked when the FX thread runs the task, not when doFill is called.
		Platform.runLater(() -> {
			if (!this.initFinished || this.instruction == null) {
				return;
			}

			if (StringUtils.belongto(this.instruction.getType().getRaw(), new String[]{"4", "12"})) {
				this.fillInstruction(false);
			}
		});
	}


	@Override
	protected BasketSubmitResult doAction() throws MException {
		// isNormal is read only after execute has run on the current instruction.
		this.model.execute(this.instruction);

		// 非正常类型
		if (!this.model.isNormal()) {
			// 执行篮子算法指令
			this.basketAlgoOrder(this.instruction);
			// The algo path returns null instead of a BasketSubmitResult.
			return null;
		}

		// 正常类型
		return super.doAction();
	}

	@Override
	protected void showPart() {
		// Non-normal orders skip clearFill here: basketAlgoOrder clears the panel once they are sent.
		if (!this.model.isNormal()) {
			if (settings.isUnfinishedAfterOrder()) {
				uiService.showPart(MxConf.INSTRUCTION_SHORTCUT_QUERY_PART);
			}
			return;
		}

		this.clearFill();

		if (settings.isUnfinishedAfterOrder()) {
			uiService.showPart(MxConf.INSTRUCTION_SHORTCUT_QUERY_PART);
		}
	}

	private void initPortfAccntModel() {
		// The panel type "4" given here is also set on instDistModel below, so both models use the
		// same code.
		this.model.create("4");
		this.instDistModel.setInstructPanelType("4");

		try {
			this.instDistModel.create();
		}
		catch (MException e) {
			// A failure is logged and shown to the user, but initialize carries on and builds the
			// rest of the panel.
			this.logger.error("创建投组账号树失败", e);
			this.alert.alert(Alert.AlertType.ERROR, "创建投组账号树失败");
		}
	}
	
	private boolean validOrderFill(Instruction ins) {
		// 只处理类型为“4”或“12”且处于下单步骤的指令,否则不处理
		if (!StringUtils.belongto(ins.getType().getRaw(),
				new String[]{"4", "12"}) || !ins.getIsOrderStep()) {
            return false;
        }
		return true;

	}


}
