/*
 * Sets up the basket part for approving instructions with panel type "2", approval captions and
 * submitApprove. It subscribes to instruction events and keeps an instruction only if its type raw
 * is "4" or "12" and it is not an order step. Filling the panel happens on the FX thread and only
 * once both initialize has finished and an instruction is held. Because doFill is called from both
 * initialize and the event handler, whichever comes last does the fill.
 */
package cms.tmx.viewers.basket;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.margin.models.basket.MarginBasketApproveModel;
import cms.tmx.margin.models.basket.MarginBasketInfoApprove;
import cms.tmx.utils.StringUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class MarginBasketApprovePart extends MarginBasketBasePart {

	@Inject
	private MarginBasketApproveModel model;

	@Inject
	private MarginBasketInfoApprove bi;
	
	/**
	 * 最近收到的指令事件
	 */
	protected MEvent instructEvent = new MEvent();
	
	
	/**
	 * Set only at the end of initialize, so an instruction that arrives earlier is stored but
	 * filled later by the doFill call in initialize.
	 */
	protected AtomicBoolean initFinished = new AtomicBoolean(false);
	
	@Override
	@PostConstruct
	public void init() {
		super.init();
		instruction=null;
		// The subscription made here is removed in dispose, so the handler stops receiving events
		// once the part is destroyed.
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
		initFinished.set(true);
		doFill();
		model.getGear().removeNode("100");
		model.getGear().removeNode("-100");
	}
	
	@Override
	protected BasketSubmitResult doAction() throws MException {
		return model.submitApprove(instruction);
	}

	@Override
	protected void showPart() {
		// The filled instruction is cleared after each approve action, before the query part is
		// shown.
		clearFill();
		if (settings.isUnfinishedAfterOrder()) {
			uiService.showPart(MxConf.CCS_BASKET_INSTRUCTION_QUERY_PART);
		}
	}

	
	protected MEventHandler hSetCodeApp = event -> {
		instructEvent = event;
		if (instructEvent.get("instruction") != null
				&& instructEvent.get("instruction") instanceof Instruction) {
			Instruction ins = Instruction.class.cast(instructEvent.get("instruction"));
			// isOrderStep
			if (!validOrderFill(ins))
				return;
			instruction = ins;
			doFill();
		}
	};
	
	private void doFill() {
		Platform.runLater(()->{
			if(initFinished.get() && instruction!=null) {
				// The type is checked again when the fill runs, so only types "4" and "12" are
				// ever filled.
				if (StringUtils.belongto(instruction.getType().getRaw(), new String[]{"4", "12"})) {
					fillInstruction(true);
				}
			}
		});
		
	}

	private void initPortfAccntModel() {
		model.create("2");
		instDistModel.setInstructPanelType("2");
		try {
			instDistModel.create();
		} catch (MException e) {
			logger.error("创建投组账号树失败", e);
			alert.alert(Alert.AlertType.ERROR, "创建投组账号树失败");
		}
	}

	private boolean validOrderFill(Instruction ins) {
		if (StringUtils.belongto(ins.getType().getRaw(), new String[]{"4", "12"}) && !ins.getIsOrderStep())
			return true;
		return false;
	}

}
