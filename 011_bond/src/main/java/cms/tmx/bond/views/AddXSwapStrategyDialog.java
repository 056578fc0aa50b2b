/*
 * Adds the XSwap strategy built by the parent dialog through the model, flagged as a template or
 * an ordinary strategy by the template field; an error is logged and shown in an alert, and isOK
 * returns false.
 */
package cms.tmx.bond.views;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.XSwapStrategy;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * 新增策略
 */
@SuppressWarnings("restriction")
public class AddXSwapStrategyDialog extends XSwapStrategyDialog {
	/**
	 * true:新增模板，false新增普通策略
	 */
	public boolean template = false;

	public AddXSwapStrategyDialog() {
		super();
	}

	@Override
	public boolean isOK(ButtonType bt) {
		try {
			XSwapStrategy strategy = getStrategy();
			strategy.setTemplate(template);
			// 新增
			model.addStrategy(strategy);
		} catch (MException | Exception e) {
			logger.error("新增标债远期策略错误：" + e.getMessage(), e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
			return false;
		}
		return true;
	}

}
