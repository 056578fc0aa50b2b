/*
 * Sets up the basket placing panel with panel type "0". Unlike the other basket parts, it sets no
 * confirm label and hides the parent of cbCanModify. Submission uses the base doAction unchanged.
 * After a submit, the basket task query part opens when isUnfinishedAfterOrder is set.
 */
package cms.tmx.instructions.viewers.basket;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.instructions.models.basket.InstructionBasketInfoPlace;
import cms.tmx.instructions.models.basket.InstructionBasketPlaceModel;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

/**
 * @ClassName: InstructionBasketPlacePart
 * @Description: 篮子下单(0)
 *  
 */
public class InstructionBasketPlacePart extends InstructionBasketBasePart {
	@Inject
	private InstructionBasketPlaceModel model;
	@Inject
	private InstructionBasketInfoPlace bi;
	
	@Override
	@FXML
	public void initialize() {
		this.initPortfAccntModel();
		this.setBuySimbol("买入");
		this.setSellSimbol("卖出");
		this.setBsSimbol("一键买卖");
		this.setBi(bi);
		this.setModel(model);
		// Hidden before super.initialize runs, so the modify checkbox's container never shows on
		// this panel.
		cbCanModify.getParent().setVisible(false);
		super.initialize();
		// Only gear node "12" is removed here, unlike the "100" and "-100" pair in the other
		// basket parts.
		this.model.getGear().removeNode("12");
	}
	
	private void initPortfAccntModel() {
		this.model.create("0");
		this.instDistModel.setInstructPanelType("0");

		try {
			this.instDistModel.create();
		} catch (MException e) {
			// A failure is logged and shown to the user, and initialization still goes on.
			this.logger.error("创建投组账号树失败", e);
			this.alert.alert(Alert.AlertType.ERROR, "创建投组账号树失败");
		}
	}

	@Override
	protected BasketSubmitResult doAction() throws MException {
		return super.doAction();
	}
	@Override
	protected void showPart() {
		if (settings.isUnfinishedAfterOrder()) {
			uiService.showPart(MxConf.CCS_BASKET_TASK_QUERY_PART);
		}
	}
}
