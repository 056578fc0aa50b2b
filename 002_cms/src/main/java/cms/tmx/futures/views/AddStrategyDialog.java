/*
 * Adds a new futures strategy on confirm. The FutureStrategy from getStrategy(true) is stamped
 * with inExe and handed to model.addStrategy. Any exception is printed, shown in an error alert
 * and makes isOK return false.
 */
package cms.tmx.futures.views;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.FutureStrategy;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class AddStrategyDialog extends FutureStrategyDialog {

	/**
	 * Defaults to true and is copied onto the strategy before it is added.
	 */
	public boolean inExe = true;

	public boolean isOK(ButtonType bt) {
		try {
			FutureStrategy strategy = getStrategy(true);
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
