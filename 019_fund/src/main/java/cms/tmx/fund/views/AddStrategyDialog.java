/*
 * A strategy dialog whose confirm adds getAddStrategy's result to the model, and on MException
 * shows an error alert and returns false.
 */
package cms.tmx.fund.views;

import cms.tmx.core.MException;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class AddStrategyDialog extends StrategyDialog {

	@Override
	public boolean isOK(ButtonType bt) {
		try {
			model.addStrategy(getAddStrategy());
			return true;
		} catch (MException e) {
			e.printStackTrace();
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
		return false;
	}
}
