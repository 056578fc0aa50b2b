/*
 * Basket rebalancing panel that sends an algorithmic adjustment for the selected fund account
 * straight out as an order, with panel type "0". It reuses the shared account, type and trial
 * handling of CcsAdjPosAlgoPart and plugs in its own injected model. After a successful submit it
 * clears the form and runs the trial again, resets the parameter button and opens the adjust query
 * part.
 */
package cms.tmx.instructions.viewers.adjust;

import cms.tmx.core.MException;
import cms.tmx.define.MxConf;
import cms.tmx.instructions.models.adjust.AdjPosAlgoModel;
import cms.tmx.instructions.models.adjust.CcsAdjPosAlgoCapitalModel;
import cms.tmx.instructions.models.adjust.CcsAdjPosAlgoModel;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CcsAdjPosAlgoEntrustPart extends CcsAdjPosAlgoPart {
	private static final Logger logger = LogManager.getLogger(CcsAdjPosAlgoEntrustPart.class);

	@Inject
	protected CcsAdjPosAlgoModel model;

	@Override
	@FXML
	public void initialize() {
		super.initialize();
		// Selects the first account in the capital combo once the base controls are set up.
		setParam();
	}

	@Override
	@FXML
	protected void order() {
		if (!valid())
			return;
		// The "0" code matches getInstructionPanelType. If the user declines the confirmation,
		// nothing is submitted.
		if (entrustConfirm("0", "")) {
			try {
				String id = model.submit();
				// The reset only runs after submit returns. On MException the form keeps its
				// state, so the user can retry.
				clearThenTrial();
				btnParam.setText("请设置算法参数");
				showPart();
				alert.alert(Alert.AlertType.INFORMATION, "下单成功：" + id);
			} catch (MException e) {
				logger.error(e, e);
				alert.alert(Alert.AlertType.ERROR, e.getMessage());
			}
		}
	}

	@Override
	protected AdjPosAlgoModel getModel() {
		return model;
	}

	@Override
	protected CcsAdjPosAlgoCapitalModel getCapitalModel() {
		return (CcsAdjPosAlgoCapitalModel) model.getCapitalModel();
	}

	@Override
	protected String getInstructionPanelType() {
		return "0";
	}

	@Override
	protected String getBtnOrderTxt() {
		return "调仓下单";
	}

	@Override
	protected void showPart() {
		uiService.showPart(MxConf.ADJUST_QUERY_PART);
	}
	
	
}
