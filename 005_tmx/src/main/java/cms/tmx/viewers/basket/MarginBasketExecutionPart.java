/*
 * Drives the margin-trading basket execution panel, backed by an execution model created with
 * panel type "3". It subscribes to instruction-on-panel events and keeps only instructions whose
 * raw type is "4" or "12" and whose order-step flag is set. The kept instruction is filled into
 * the form on the FX thread, but only once FXML initialization has finished. On submit it runs the
 * model's execute on the current instruction before the base submission. Afterwards it picks the
 * query part to show from the model's normal flag.
 */
package cms.tmx.viewers.basket;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.margin.models.basket.MarginBasketExecutionModel;
import cms.tmx.margin.models.basket.MarginBasketInfoExecution;
import cms.tmx.utils.StringUtils;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

/**
 *
 * 融资融券的一篮子执行
 *
 */
public class MarginBasketExecutionPart extends MarginBasketBasePart {
	@Inject
	private MarginBasketExecutionModel model;
	@Inject
	private MarginBasketInfoExecution bi;

	protected MEvent instructEvent = new MEvent();
	protected boolean initFinished = false;

	@Override
	@PostConstruct
	public void init() {
		super.init();
		// Cleared so that doFill has nothing to apply until a valid instruction event arrives.
		instruction = null;

		// Paired with the unsubscribe in dispose so the handler stops receiving events once the
		// part is destroyed.
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeExe);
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
		// Set only after super.initialize, so doFill calls made earlier by the event handler skip
		// the fill. The doFill call below then applies any instruction received in the meantime.
		this.initFinished = true;
		doFill();
	}

	protected MEventHandler hSetCodeExe = event -> {
		// The event is stored even when its instruction is rejected below.
		instructEvent = event;
		if ((instructEvent.get("instruction") != null)
				&& (instructEvent.get("instruction") instanceof Instruction)) {
			Instruction ins = Instruction.class.cast(instructEvent.get("instruction"));
			// A rejected instruction leaves the previously accepted one in place.
			if (!validOrderFill(ins))
				return;
			instruction = ins;
			doFill();
		}
	};

	private void doFill() {
		Platform.runLater(() -> {
			if ((initFinished) && (instruction != null)) {

				if (StringUtils.belongto(this.instruction.getType().getRaw(), new String[] { "4", "12" })) {
					fillInstruction(false);
				}
			}
		});
	}

	@Override
	protected BasketSubmitResult doAction() throws MException {
		// If execute throws MException, the base submission is never reached.
		model.execute(instruction);
		return super.doAction();
	}

	@Override
	protected void showPart() {
		// A model that is not normal leads to the algo query part and keeps the form filled. A
		// normal model clears the fill and leads to the task query part. Both switches happen only
		// when isUnfinishedAfterOrder is set.
		if (!model.isNormal()) {
			if (settings.isUnfinishedAfterOrder())
				uiService.showPart(MxConf.CCS_BASKET_ALGO_QUERY_PART);
		} else {
			clearFill();
			if (settings.isUnfinishedAfterOrder())
				uiService.showPart(MxConf.CCS_BASKET_TASK_QUERY_PART);
		}

	}

	private void initPortfAccntModel() {
		model.create("3");
		instDistModel.setInstructPanelType("3");
		// A failure to build the portfolio account tree is logged and alerted but not rethrown, so
		// initialize continues.
		try {
			instDistModel.create();
		} catch (MException e) {
			logger.error("创建投组账号树失败", e);
			alert.alert(Alert.AlertType.ERROR, "创建投组账号树失败");
		}
	}

	/**
	 * For example, type "4" with the order-step flag false returns false.
	 */
	private boolean validOrderFill(Instruction ins) {
		if (StringUtils.belongto(ins.getType().getRaw(), new String[] { "4", "12" })) {
			if (ins.getIsOrderStep())
				return true;
		}
		return false;
	}

}
