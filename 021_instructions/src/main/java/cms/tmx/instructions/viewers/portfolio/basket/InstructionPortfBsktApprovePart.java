/*
 * Sets up the basket instruction panel in approve mode and fills it from instructions published on
 * INSTRUCTION_SET_ON_PANEL. init subscribes the handler and dispose unsubscribes it. The handler
 * keeps an instruction only if it passes validOrderFill, and doFill then fills the panel on the FX
 * thread. Submitting sends the held instruction for approval, and showPart clears the fill before
 * it optionally opens the query part.
 */
package cms.tmx.instructions.viewers.portfolio.basket;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.instructions.models.portfolio.basket.InstructionPortfBsktApproveModel;
import cms.tmx.instructions.models.portfolio.basket.InstructionPortfBsktInfoApprove;
import cms.tmx.utils.StringUtils;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class InstructionPortfBsktApprovePart extends InstructionPortfBsktBasePart {

	@Inject
	private InstructionPortfBsktApproveModel model;
	@Inject
	private InstructionPortfBsktInfoApprove bi;
	// 指令向面板填充事件
	protected MEvent instructEvent = new MEvent();
	protected boolean isInstructionEvent = false;
	/**
	 * Set at the end of initialize; until then doFill does nothing, so an instruction that arrives
	 * early is only stored and is filled later by the doFill call in initialize.
	 */
	protected boolean initFinished = false;

	@Override
	@PostConstruct
	public void init() {
		super.init();
		// Starts with no instruction, so doFill has nothing to fill until an event supplies one.
		instruction = null;
		// 指令填充事件订阅
		this.es.subscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp);
	}

	@PreDestroy
	private void dispose() {
		this.es.unSubscribe(MxDict.INSTRUCTION_SET_ON_PANEL, hSetCodeApp);
	}

	@Override
	@FXML
	public void initialize() {
		initPortfAccntModel();

		setBuySimbol("\u5ba1\u6279\u901a\u8fc7");
		setSellSimbol("\u5ba1\u6279\u901a\u8fc7");
		setBsSimbol("\u5ba1\u6279\u901a\u8fc7");
		setConfirmSimbol("\u5ba1\u6279\u786e\u8ba4");
		setBi(bi);

		setModel(model);
		onApprove(true);
		super.initialize();

		initFinished = true;
		doFill();

		// 移除档位 100 与 -100
		model.getGear().removeNode("100");
		model.getGear().removeNode("-100");
	}

	@Override
	protected BasketSubmitResult doAction() throws MException {
		return model.submitApprove(instruction);
	}

	@Override
	protected void showPart()
	{
		clearFill();

		// 根据元配置判断是否下单后跳转查询页面
		if (settings.isUnfinishedAfterOrder()) {
			uiService.showPart(MxConf.CCS_PORTF_BASKET_INSTRUCTION_QUERY_PART);
		}
	}

	// 处理指令相关事件
	protected MEventHandler hSetCodeApp = event -> {
		// The event is kept even when its payload is rejected below.
		instructEvent = event;
		if (instructEvent.get("instruction") == null
				|| !(instructEvent.get("instruction") instanceof Instruction)) {
			// 发送的指令非法时返回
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
		Platform.runLater(()->{
			// The check runs inside runLater, so the fill uses whichever instruction is held when
			// the task runs, not when it was queued.
			if (!initFinished || instruction == null) {
				return;
			}

			try {
				// 仅篮子类指令填充到面板
				if (StringUtils.belongto(instruction.getType().getRaw(), 
								new String[] {"5","13"})) {
					fillInstruction(true);
				}
			}  catch (Exception e) {
				logger.error("\u7bee\u5b50\u586b\u5355\u51fa\u9519", e);
			}
		});
	}

	private void initPortfAccntModel() {
		model.setInstructionPanelType("3");
		instDistModel.setInstructType("3");
		try {
			instDistModel.create();
		} catch (MException e) {
			logger.error("\u521b\u5efa\u6295\u7ec4\u8d26\u53f7\u6811\u5931\u8d25", e);
			alert.alert(Alert.AlertType.ERROR, "\u521b\u5efa\u6295\u7ec4\u8d26\u53f7\u6811\u5931\u8d25");
		}

	}

	/**
	 * 指令填充校验：仅篮子类指令，且非下单步骤、非邮件指令时允许填充到面板
	 * 
	 * @param ins
	 * @return
	 */
	private boolean validOrderFill(Instruction ins) {
		// Only types "5" or "13" pass, and only when the instruction is neither an order step nor
		// a mail; doFill checks the type again before filling.
		if (StringUtils.belongto(ins.getType().getRaw(), new String[] {"5","13"})) {
			if (!ins.getIsOrderStep()&&!ins.isMail()) {
				return true;
			}
		}
		return false;
	}
}
