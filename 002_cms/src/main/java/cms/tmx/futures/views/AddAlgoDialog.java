/*
 * Adds a new algo on confirm. The FutureAlgo from getStrategy(true) gets the inExe flag and goes
 * to model.addStrategy. Any exception is printed, shown in an alert and yields false.
 */
package cms.tmx.futures.views;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.FutureAlgo;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class AddAlgoDialog extends FutureAlgoDialog {

	/**
	 * Copied onto the new algo before it is added. Callers may set it to false before the dialog
	 * is confirmed.
	 */
	public boolean inExe = true;

	public boolean isOK(ButtonType bt) {
		try {
			FutureAlgo strategy = getStrategy(true);
			strategy.setInExe(inExe);
			model.addStrategy(strategy);
			return true;
		} catch (MException | Exception e) {
			e.printStackTrace();
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
			return false;
		}
	}
}
