/*
 * Dialog that fills the bond strategy form from an existing strategy and, on confirmation, saves
 * the edited form as a new strategy, flagged as a template unless the template field is cleared.
 */
package cms.tmx.bond.views;

import cms.tmx.core.MException;
import cms.tmx.entity.data.XBond;
import cms.tmx.entity.trade.XBondStrategy;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class CopyStrategyDialog extends XBondStrategyDialog {

	public boolean template = true;

	public void setStrategy(XBondStrategy strategy) {
		stg = strategy;
	}

	@Override
	@FXML
	public void initialize() {
		super.initialize();
		// setStrategy must be called before initialize, since the bond is looked up from the
		// strategy's market and security id.
		refItem = (XBond) refMng.getItem(stg.getMarket(), stg.getSecurityId());
		fillDialog();
	}

	public boolean isOK(ButtonType bt) {
		XBondStrategy strategy = null;
		try {
			strategy = getStrategy();
			strategy.setTemplate(template);
			model.addStrategy(strategy);
			return true;
		}
		catch (Exception | MException e) {
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
}
