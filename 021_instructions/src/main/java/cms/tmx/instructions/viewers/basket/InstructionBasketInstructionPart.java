/*
 * Sets up the basket instruction panel with panel type "1", its own labels, and the base layout.
 * Submission skips the base doAction and goes straight to model.submitInstruction. After a submit,
 * the basket instruction query part opens only when isUnfinishedAfterOrder is set.
 */
package cms.tmx.instructions.viewers.basket;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.instructions.models.basket.InstructionBasketInfoInstruction;
import cms.tmx.instructions.models.basket.InstructionBasketInstructionModel;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

/**
 * @ClassName: InstructionBasketInstructionPart
 * @Description: 篮子指令(1)
 *  
 */
public class InstructionBasketInstructionPart extends InstructionBasketBasePart {
	@Inject
	private InstructionBasketInstructionModel model;
	@Inject
	private InstructionBasketInfoInstruction bi;

	@Override
	@FXML
	public void initialize() {
		this.initPortfAccntModel();
		this.setBuySimbol("指令买入");
		this.setSellSimbol("指令卖出");
		this.setBsSimbol("指令买卖");
		this.setConfirmSimbol("指令确认");
		this.setBi(bi);
		this.setModel(model);
		super.initialize();
		// The gear nodes are removed after super.initialize here, whereas the execution part
		// removes them in init.
		this.model.getGear().removeNode("100");
		this.model.getGear().removeNode("-100");
	}

	private void initPortfAccntModel() {
		this.model.create("1");
		this.instDistModel.setInstructPanelType("1");

		try {
			this.instDistModel.create();
		} catch (MException e) {
			// Initialization continues after this failure, with only a log entry and an alert.
			this.logger.error("创建投组账号树失败", e);
			this.alert.alert(Alert.AlertType.ERROR, "创建投组账号树失败");
		}
	}

	@Override
	protected BasketSubmitResult doAction() throws MException {
		// The result comes straight from the model, without the base class's submit path.
		return this.model.submitInstruction();
	}

	@Override
	protected void showPart() {
		if (settings.isUnfinishedAfterOrder()) {
			uiService.showPart(MxConf.CCS_BASKET_INSTRUCTION_QUERY_PART);
		}
	}
}
