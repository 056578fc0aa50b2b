/*
 * Dialog that fills the swap strategy form from an existing strategy and saves the edited result
 * as a new strategy, marked as a template unless the template field is cleared.
 */
package cms.tmx.bond.views;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.XSwapStrategy;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class CopyXSwapStrategyDialog extends XSwapStrategyDialog {

	public boolean template = true;

	public void setStrategy(XSwapStrategy strategy) {
		stg = strategy;
	}

	@Override
	@FXML
	public void initialize() {
		super.initialize();
		fillDialog();
	}

	public boolean isOK(ButtonType bt) {
		XSwapStrategy strategy = null;
		try {
			strategy = getStrategy();
			strategy.setTemplate(template);
			model.addStrategy(strategy);
			return true;
		}
		catch (Exception | MException e) {
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error("复制标债远期策略错误：" + e.getMessage(), e);
			return false;
		}
	}

}
