/*
 * Sets up the basket part for advice instructions: panel type "1" for both models, advice-style
 * button captions, and submission through submitInstruction. After a submit it opens the
 * instruction query part when the unfinished-after-order setting is on.
 */
package cms.tmx.viewers.basket;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.margin.models.basket.MarginBasketAdviceModel;
import cms.tmx.margin.models.basket.MarginBasketInfoAdvice;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

public class MarginBasketAdvisorPart extends MarginBasketBasePart {
	
	@Inject
	private MarginBasketAdviceModel model;
	@Inject
	private MarginBasketInfoAdvice bi;
	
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
		// model and bi are set before the base initialize, which works with them; gear nodes "100"
		// and "-100" are removed only after it runs.
		super.initialize();
		model.getGear().removeNode("100");
		model.getGear().removeNode("-100");
	}

	private void initAccntModel() {
		model.create("1");
		instDistModel.setInstructPanelType("1");
		try {
			instDistModel.create();
		} catch (MException e) {
			// A failure to build the account tree is logged and alerted, and initialization
			// carries on.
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
