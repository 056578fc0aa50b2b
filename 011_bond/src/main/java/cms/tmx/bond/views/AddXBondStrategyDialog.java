/*
 * Adds the XBond strategy built by the parent dialog through the model, flagged as a template or
 * an ordinary strategy by the template field; an error is logged and shown in an alert, and isOK
 * returns false.
 */
package cms.tmx.bond.views;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.XBondStrategy;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * 新增策略
 */
@SuppressWarnings("restriction")
public class AddXBondStrategyDialog extends XBondStrategyDialog {
	/**
	 * true:新增模板，false新增普通策略
	 */
	public boolean template = false;

	public AddXBondStrategyDialog() {
		super();
	}

	@Override
	public boolean isOK(ButtonType bt) {
		try {
			XBondStrategy strategy = getStrategy();
			strategy.setTemplate(template);
			// 新增
			model.addStrategy(strategy);
		} catch (MException | Exception e) {
			logger.error("新增xbond策略错误：" + e.getMessage(), e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
			return false;
		}
		return true;
	}

}
