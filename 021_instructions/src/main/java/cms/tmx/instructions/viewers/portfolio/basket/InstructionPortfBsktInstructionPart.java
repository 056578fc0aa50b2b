/*
 * Configures the basket instruction panel. It sets panel and instruction type "1", builds the
 * account tree, sets its labels, basket info and model, runs the base initialize, and then removes
 * gear nodes "100" and "-100". Submission goes straight to the model's submitInstruction without
 * using the base action. After a submit, the instruction query part opens only when the
 * unfinished-after-order setting is on.
 */
package cms.tmx.instructions.viewers.portfolio.basket;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.instructions.models.portfolio.basket.InstructionPortfBsktInfoInstruction;
import cms.tmx.instructions.models.portfolio.basket.InstructionPortfBsktInstructionModel;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

@SuppressWarnings("restriction")
public class InstructionPortfBsktInstructionPart extends InstructionPortfBsktBasePart {

	@Inject
	private InstructionPortfBsktInstructionModel model;
	@Inject
	private InstructionPortfBsktInfoInstruction bi;

	@FXML
	@Override
	public void initialize() {
		initPortfAccntModel();

		setBuySimbol("指令买入");
		setSellSimbol("指令卖出");
		setBsSimbol("指令买卖");
		setConfirmSimbol("指令确认");
		setBi(bi);
		setModel(model);

		super.initialize();

		model.getGear().removeNode("100");
		model.getGear().removeNode("-100");
	}

	private void initPortfAccntModel() {
		model.setInstructionPanelType("1");
		instDistModel.setInstructType("1");
		// If creating the tree fails, the error is logged and shown as an alert, and
		// initialization carries on.
		try {
			instDistModel.create();
		} catch (MException e) {
			logger.error("创建投组账号树失败", e);
			alert.alert(Alert.AlertType.ERROR, "创建投组账号树失败");
		}
	}

	@Override
	protected BasketSubmitResult doAction() throws MException {
		return model.submitInstruction();
	}

	@Override
	protected void showPart() {
		if (settings.isUnfinishedAfterOrder())
			uiService.showPart(MxConf.CCS_PORTF_BASKET_INSTRUCTION_QUERY_PART);
	}

}
