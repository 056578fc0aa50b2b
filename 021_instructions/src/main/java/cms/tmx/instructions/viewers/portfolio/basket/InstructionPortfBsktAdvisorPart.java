/*
 * Sets up the basket instruction panel in advice mode. initialize first tags the model and the
 * account distribution model with panel type "2" and builds the account tree, then sets the button
 * labels and hands the advice model and info object to the base class before calling
 * super.initialize. Submission goes through the model, and after a submit the query part opens
 * only when the setting asks for it.
 */
package cms.tmx.instructions.viewers.portfolio.basket;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.instructions.models.portfolio.basket.InstructionPortfBsktAdviceModel;
import cms.tmx.instructions.models.portfolio.basket.InstructionPortfBsktInfoAdvice;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

public class InstructionPortfBsktAdvisorPart extends InstructionPortfBsktBasePart {

	@Inject
	private InstructionPortfBsktAdviceModel model;
	@Inject
	private InstructionPortfBsktInfoAdvice bi;

	@Override
	@FXML
	public void initialize() {
		initPortfAccntModel();

		setBuySimbol("\u5efa\u8bae\u4e70\u5165");
		setSellSimbol("\u5efa\u8bae\u5356\u51fa");
		setBsSimbol("\u5efa\u8bae\u4e70\u5356");
		setConfirmSimbol("\u5efa\u8bae\u786e\u8ba4");
		setBi(bi);
		setModel(model);
		 super.initialize();
		
		// 移除档位 100 与 -100
		model.getGear().removeNode("100");
		model.getGear().removeNode("-100");
	}

	private void initPortfAccntModel() {
		model.setInstructionPanelType("2");
		instDistModel.setInstructType("2");
		try {
			// A failure is logged and shown to the user, and initialization carries on.
			instDistModel.create();
		} catch (MException e) {
			logger.error("\u521b\u5efa\u6295\u7ec4\u8d26\u53f7\u6811\u5931\u8d25", e);
			alert.alert(Alert.AlertType.ERROR, "\u521b\u5efa\u6295\u7ec4\u8d26\u53f7\u6811\u5931\u8d25");
		}
	}

	@Override
	protected BasketSubmitResult doAction() throws MException {
		return model.submitInstruction();
	}

	@Override
	protected void showPart() {
		// 根据元配置判断是否下单后跳转查询页面
		if (settings.isUnfinishedAfterOrder()) {
			uiService.showPart(MxConf.CCS_PORTF_BASKET_INSTRUCTION_QUERY_PART);
		}
	}
}
