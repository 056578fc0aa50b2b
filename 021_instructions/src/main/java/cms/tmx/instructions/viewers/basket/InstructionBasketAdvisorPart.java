/*
 * Advisor variant of the basket panel. `initialize` builds the models for panel type "2" and gives
 * the buttons advice wording. It hands its model and info object to the base class, then removes
 * gear nodes "100" and "-100" after the base setup. Submitting calls `model.submitInstruction`,
 * and the query part is shown afterwards only when the setting asks for it.
 */
package cms.tmx.instructions.viewers.basket;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.instructions.models.basket.InstructionBasketAdviceModel;
import cms.tmx.instructions.models.basket.InstructionBasketInfoAdvice;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

public class InstructionBasketAdvisorPart extends InstructionBasketBasePart {
	@Inject
	private InstructionBasketAdviceModel model;

	@Inject
	private InstructionBasketInfoAdvice bi;

	@Override
	@FXML
	public void initialize() {
		initAccntModel();
		setBuySimbol("建议买入");
		setSellSimbol("建议卖出");
		setBsSimbol("建议买卖");
		setConfirmSimbol("建议确认");
		setBi(bi);
		setModel(model);
		super.initialize();
		model.getGear().removeNode("100");
		model.getGear().removeNode("-100");
	}

	private void initAccntModel() {
		model.create("2");
		instDistModel.setInstructPanelType("2");
		// If the account tree cannot be built, the error is logged and alerted, but initialization
		// goes on.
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
		if (settings.isUnfinishedAfterOrder()) {
			uiService.showPart(MxConf.CCS_BASKET_INSTRUCTION_QUERY_PART);
		}
	}

}
