/*
 * Adds a copy of an existing algo. setStrategy must supply the source before initialize runs,
 * because initialize looks up refItem by the source's market and security and fills the form from
 * it. Confirming saves the edited copy as a new algo with the inExe flag.
 */
package cms.tmx.futures.views;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.FutureAlgo;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class CopyAlgoDialog extends FutureAlgoDialog {

	public boolean inExe = true;

	@Override
	@FXML
	public void initialize() {
		super.initialize();
		refItem = refMng.getItem(algo.getMarket(), algo.getSecurity());
		fillDialog();
	}

	public void setStrategy(FutureAlgo strategy) {
		// Stores the source in the inherited algo field, which initialize reads.
		this.algo = strategy;
	}

	public boolean isOK(ButtonType bt) {
		FutureAlgo strategy = null;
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
