/*
 * Configures the basket place-order panel with panel and instruction type "0" and hides the
 * can-modify option. After the base initialize, it removes gear node "12". No confirm label is set
 * and no event subscription is made. doAction only delegates to the base class, and showPart opens
 * the task query part when the unfinished-after-order setting is on.
 */
package cms.tmx.instructions.viewers.portfolio.basket;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.instructions.models.portfolio.basket.InstructionPortfBsktInfoPlace;
import cms.tmx.instructions.models.portfolio.basket.InstructionPortfBsktPlaceModel;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

public class InstructionPortfBsktPlacePart extends InstructionPortfBsktBasePart {

	@Inject
	private InstructionPortfBsktPlaceModel model;
	@Inject
	private InstructionPortfBsktInfoPlace bi;

	@FXML
	@Override
	public void initialize() {
		initPortfAccntModel();

		setBuySimbol("买入");
		setSellSimbol("卖出");
		setBsSimbol("一键买卖");
		setBi(bi);
		setModel(model);
		// Hides the whole parent container of cbCanModify, not just the checkbox.
		cbCanModify.getParent().setVisible(false);

		super.initialize();

		model.getGear().removeNode("12");
	}

	private void initPortfAccntModel() {
		model.setInstructionPanelType("0");
		instDistModel.setInstructType("0");
		try {
			instDistModel.create();
		} catch (MException e) {
			logger.error("创建投组账号树失败", e);
			alert.alert(Alert.AlertType.ERROR, "创建投组账号树失败");
		}
	}

	@Override
	protected BasketSubmitResult doAction() throws MException {
		return super.doAction();
	}

	@Override
	protected void showPart() {
		if (settings.isUnfinishedAfterOrder())
			uiService.showPart(MxConf.CCS_PORTF_BASKET_TASK_QUERY_PART);
	}

}
