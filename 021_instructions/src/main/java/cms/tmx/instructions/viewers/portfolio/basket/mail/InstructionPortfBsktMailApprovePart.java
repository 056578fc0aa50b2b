/*
 * Drives the mail instruction approval panel. It subscribes to instructions set on the panel and
 * accepts only type "5" or "13" mail instructions that are not order steps. The basket is filled
 * on the JavaFX thread once initialize has finished, so an instruction received earlier is applied
 * at the end of initialize. Submitting approves the current instruction through the model instead
 * of placing orders. showPart then clears the basket and always opens the mail instruction query
 * part.
 */
package cms.tmx.instructions.viewers.portfolio.basket.mail;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.utils.StringUtils;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

@SuppressWarnings("restriction")
public class InstructionPortfBsktMailApprovePart extends InstructionPortfBsktMailBasePart {

	@Inject
	private InstructionPortfBsktMailApproveModel  model;
	@Inject
	private InstructionPortfBsktInfoMailApprove   bi;

	protected MEvent instructEvent = new MEvent();
	protected boolean   isInstructionEvent = false;
	protected boolean   initFinished = false;

	@PostConstruct
	@Override
	public void init() {
		super.init();
		// Cleared so only an instruction accepted by hSetCodeApp is filled or approved.
		instruction = null;
		es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp);
	}

	@PreDestroy
	private void dispose() {
		es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp);
	}

	@FXML
	@Override
	public void initialize() {

		// The shared singleton basket info is flagged as mail before it is passed to setBi.
		bi.setMail(true);

		initPortfAccntModel();

		setBuySimbol("邮件指令审批通过");
		setSellSimbol("邮件指令审批通过");
		setBsSimbol("邮件指令审批通过");
		setConfirmSimbol("邮件指令审批确认");
		setBi(bi);
		setModel(model);
		onApprove(true);

		super.initialize();
		initFinished = true;
		// Applies any instruction that was accepted before initialization finished.
		doFill();
	}

	@Override
	protected BasketSubmitResult doAction() throws MException {
		return model.submitApprove(instruction);
	}

	@Override
	protected void showPart() {
		clearFill();
		// Unlike the non-mail parts, the query part opens regardless of the unfinished-after-order
		// setting.
		uiService.showPart(MxConf.CCS_PORTF_TRADE_INSTRUCTION_QUERY_MAIL_PART);
	}

	protected MEventHandler hSetCodeApp = event -> {
		instructEvent = event;
		if (instructEvent.get("instruction") == null
				|| !(instructEvent.get("instruction") instanceof Instruction)) return;
		Instruction ins = Instruction.class.cast(instructEvent.get("instruction"));
		// The order-step and mail conditions are the reverse of the execution part's check, so
		// each panel takes different instructions from the same event.
		if (!validOrderFill(ins)) return;
		instruction = ins;
		doFill();
	};

	private void doFill() {
		Platform.runLater(() -> {
			if (!initFinished || instruction == null) return;

			// Any exception while filling is logged inside the runnable and does not leave it.
			try {
				if (StringUtils.belongto(instruction.getType().getRaw(), new String[]{"5", "13"}))
					fillInstruction(true);
			} catch (Exception e) {
				logger.error("篮子填单出错", e);
			}
		});
	}

	private void initPortfAccntModel() {
		model.setInstructionPanelType("3");
		instDistModel.setInstructType("3");
		try {
			instDistModel.create();
		} catch (MException e) {
			logger.error("创建投组账号树失败", e);
			alert.alert(Alert.AlertType.ERROR, "创建投组账号树失败");
		}
	}

	private boolean validOrderFill(Instruction ins) {
		if (StringUtils.belongto(ins.getType().getRaw(), new String[]{"5", "13"}) &&
				!ins.getIsOrderStep() && ins.isMail())
			return true;
		return false;
	}

}
