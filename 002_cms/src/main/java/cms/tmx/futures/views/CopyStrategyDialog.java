/*
 * Adds a copy of an existing strategy. initialize fills the form through fillDialog. If no
 * reference item was found, the name label shows an invalid-code message. Confirming saves the
 * copy as a new strategy carrying inExe, and errors are alerted and return false.
 */
package cms.tmx.futures.views;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.FutureStrategy;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class CopyStrategyDialog extends FutureStrategyDialog {

	public boolean inExe = true;

	@Override
	@FXML
	public void initialize() {
		super.initialize();
		fillDialog();
		if (refItem == null) {
			lbName.setText("无效代码");
		}
	}

	public void setStrategy(FutureStrategy strategy) {
		// Stores the source in the inherited stg field.
		this.stg = strategy;
	}

	public boolean isOK(ButtonType bt) {
		FutureStrategy strategy = null;
		try {
			strategy = getStrategy(true);
			strategy.setInExe(inExe);
			model.addStrategy(strategy);
			return true;
		} catch (MException | Exception e) {
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
}
