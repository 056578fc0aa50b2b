/*
 * Approval variant of the basket panel for panel type "3". It subscribes to
 * `INSTRUCTION_SET_ON_PANEL` after construction and unsubscribes before disposal. Its handler
 * keeps an instruction of type "4" or "12" that is not an order step and fills the panel with it
 * on the FX thread, once initialization has finished. Submitting sends the stored instruction to
 * `submitApprove`. Afterwards, the fill is cleared and the query part is optionally shown.
 */
package cms.tmx.instructions.viewers.basket;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.instructions.models.basket.InstructionBasketApproveModel;
import cms.tmx.instructions.models.basket.InstructionBasketInfoApprove;
import cms.tmx.utils.StringUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class InstructionBasketApprovePart extends InstructionBasketBasePart {
	@Inject
	private InstructionBasketApproveModel model;
	@Inject
	private InstructionBasketInfoApprove bi;

	/** 事件 */
	protected MEvent instructEvent = new MEvent();
	/** 初始化是否完成 */
	protected AtomicBoolean initFinished = new AtomicBoolean(false);

	@Override
	@PostConstruct
	public void init() {
		super.init();
		// Any instruction is cleared so nothing is filled until an event supplies one.
		instruction = null;
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp);

	}

	@PreDestroy
	private void dispose() {
		es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp);
	}

	@Override
	@FXML
	public void initialize() {
		initPortfAccntModel();
		setBuySimbol("审批通过");
		setSellSimbol("审批通过");
		setBsSimbol("审批通过");
		setConfirmSimbol("审批确认");
		setBi(bi);
		setModel(model);
		onApprove(true);
		super.initialize();
		// Events can arrive before the FXML setup is done, and `doFill` ignores them until this
		// flag is set. The `doFill` call right after then fills an instruction that was stored
		// early.
		initFinished.set(true);
		doFill();
		model.getGear().removeNode("100");
		model.getGear().removeNode("-100");
	}

	@Override
	protected BasketSubmitResult doAction() throws MException {
		return model.submitApprove(this.instruction);
	}

	@Override
	protected void showPart() {
		clearFill();
		if (settings.isUnfinishedAfterOrder()) {
			uiService.showPart(MxConf.CCS_BASKET_INSTRUCTION_QUERY_PART);
		}

	}

	protected MEventHandler hSetCodeApp = event -> {
		instructEvent = event;
		// Events without an `Instruction` payload are ignored and leave the stored instruction
		// unchanged.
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
		// Filling runs on the FX thread. The flag and the instruction are read when the runnable
		// executes, not when it is queued.
		Platform.runLater(() -> {
			if (!initFinished.get() || this.instruction == null) {
				return;
			}
			if (StringUtils.belongto(this.instruction.getType().getRaw(), new String[] { "4", "12" })) {
				fillInstruction(true);
			}
		});
	}

	private void initPortfAccntModel() {
		model.create("3");
		instDistModel.setInstructPanelType("3");
		try {
			instDistModel.create();
		} catch (MException e) {
			logger.error("创建投组账号树失败", e);
			alert.alert(Alert.AlertType.ERROR, "创建投组账号树失败");
		}
	}

	private boolean validOrderFill(Instruction ins) {
		// This accepts only instructions that are not order steps; the execution panel accepts the
		// opposite, so one event fills one of the two.
		if (StringUtils.belongto(ins.getType().getRaw(), new String[] { "4", "12" }) && !ins.getIsOrderStep()) {
			return true;
		}
		return false;
	}
}
