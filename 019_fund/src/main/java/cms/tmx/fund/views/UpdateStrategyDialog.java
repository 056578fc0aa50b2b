/*
 * Dialog that edits an existing ETF strategy: account, security account, code, type and name are
 * locked, and only the other fields can change. On confirm the strategy built from the form is
 * saved through the model. A failure shows an error alert and keeps the dialog open, while success
 * records the strategy's context id for getUpdateId, which is null until then.
 */
package cms.tmx.fund.views;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.EtfStrategy;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class UpdateStrategyDialog extends StrategyDialog {

	private String updateStrategyId;

	public String getUpdateId() {
		return updateStrategyId;
	}

	public UpdateStrategyDialog() {

	}

	public void setStrategy(EtfStrategy strategy) {
		this.stg = strategy;
	}

	@Override
	@FXML
	public void initialize() {
		super.initialize();
		bind();
		cmbAcct.setDisable(true);
		cmbSecAcct.setDisable(true);
		txtCode.setDisable(true);
		cmbType.setDisable(true);
		txtName.setDisable(true);

		
	}
	
	public boolean isOK(ButtonType bt) {
		EtfStrategy strategy = getUpdateStrategy();

		try {
			model.updateStrategy(strategy);

		} catch (MException e) {
			e.printStackTrace();
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
			return false;
		}
		this.updateStrategyId = strategy.getContextId();
		return true;
	}

}
