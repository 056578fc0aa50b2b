/*
 * Drives the margin basket place panel, with both models created under panel type "4". It hides
 * the container of the can-modify checkbox and removes gear node "12". Submission is left to the
 * base class.
 */
package cms.tmx.viewers.basket;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.margin.models.basket.MarginBasketInfoPlace;
import cms.tmx.margin.models.basket.MarginBasketPlaceModel;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

public class MarginBasketPlacePart extends MarginBasketBasePart {

	@Inject
	private MarginBasketPlaceModel model;
	@Inject
	private MarginBasketInfoPlace bi;

	@Override
	@FXML
	public void initialize() {
		initPortfAccntModel();
		setBuySimbol("买入");
		setSellSimbol("卖出");
		setBsSimbol("一键买卖");
		setBi(bi);
		setModel(model);
		// Hidden before super.initialize runs, so the container is already invisible when base
		// setup happens.
		cbCanModify.getParent().setVisible(false);

		super.initialize();

		// Removed after super.initialize, on the model's gear.
		model.getGear().removeNode("12");
	}

	private void initPortfAccntModel() {
		model.create("4");
		instDistModel.setInstructPanelType("4");
		try {
			instDistModel.create();
		} catch (MException e) {
			logger.error("创建投组账号树失败", e);
			alert.alert(Alert.AlertType.ERROR, "创建投组账号树失败");
		}
	}

	@Override
	protected BasketSubmitResult doAction() throws MException {
		// Delegates unchanged to the base submission.
		return super.doAction();
	}

	@Override
	protected void showPart() {
		if (settings.isUnfinishedAfterOrder())
			uiService.showPart(MxConf.CCS_BASKET_TASK_QUERY_PART);
	}

}
