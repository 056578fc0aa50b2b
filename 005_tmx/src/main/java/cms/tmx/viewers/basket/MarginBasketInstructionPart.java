/*
 * Drives the margin basket instruction panel, with the model and distribution model created under
 * panel type "0". Submission goes only through the model's submitInstruction, and after submitting
 * it may open the instruction query part.
 */
package cms.tmx.viewers.basket;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.margin.models.basket.MarginBasketInfoInstruction;
import cms.tmx.margin.models.basket.MarginBasketInstructionModel;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

public class MarginBasketInstructionPart extends MarginBasketBasePart {
	@Inject
	private MarginBasketInstructionModel model;
	@Inject
	private MarginBasketInfoInstruction bi;

	@Override
	@FXML
	public void initialize() {
		// 初始化投组账号模型
		initPortfAccntModel();

		setBuySimbol("指令买入");
		setSellSimbol("指令卖出");
		setBsSimbol("指令买卖");
		setConfirmSimbol("指令确认");
		setBi(bi);
		setModel(model);
		super.initialize();

		// Gear nodes are removed here after super.initialize, not in a PostConstruct method.
		model.getGear().removeNode("100");
		model.getGear().removeNode("-100");
	}

	private void initPortfAccntModel() {
		model.create("0");
		instDistModel.setInstructPanelType("0");
		// A creation failure is only logged and alerted, so initialization still continues.
		try {
			instDistModel.create();
		} catch (MException e) {
			logger.error("创建投组账号树失败", e);
			alert.alert(Alert.AlertType.ERROR, "创建投组账号树失败");
		}
	}

	@Override
	protected BasketSubmitResult doAction() throws MException {
		// The base doAction is bypassed entirely.
		return model.submitInstruction();
	}

	@Override
	protected void showPart() {
		if (settings.isUnfinishedAfterOrder())
			uiService.showPart(MxConf.CCS_BASKET_INSTRUCTION_QUERY_PART);
	}

}
