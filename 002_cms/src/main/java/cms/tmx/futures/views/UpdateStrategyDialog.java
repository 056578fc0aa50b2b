/*
 * Edit dialog for an existing FutureStrategy. The account, code, flag and type controls are
 * locked, and isOK either closes in view mode or validates the input and sends the result to
 * model.updateStrategy.
 */
package cms.tmx.futures.views;

import cms.tmx.core.MException;
import cms.tmx.entity.trade.FutureStrategy;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class UpdateStrategyDialog extends FutureStrategyDialog {

	/**
	 * 当前修改的策略ID
	 */
	private String updateStrategyId;

	/**
	 * @return the updateId
	 */
	public String getUpdateId() {
		return this.updateStrategyId;
	}

	public void setStrategy(FutureStrategy strategy) {
		stg = strategy;
	}

	@Override
	@FXML
	public void initialize() {
		super.initialize();

		// setStrategy must run before this method, since stg's market and security are read here.
		refItem = refMng.getItem(stg.getMarket(), stg.getSecurity());

		cmbAcct.setDisable(true);

		txtCode.setDisable(true);

		cmbShFlag.setDisable(true);

		cmbOcFlag.setDisable(true);

		cmbType.setDisable(true);

		fillDialog();

	}

	public boolean isOK(ButtonType bt) {
		// 查看模式下直接关闭
		if (vboxAll.isDisable()) {
			return true;
		}

		FutureStrategy strategy = null;

		try {
			// 校验输入的信息
			strategy = getStrategy(false);
			// 更新当前策略信息
			model.updateStrategy(strategy);
		} catch (MException | Exception e) {
			this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
			e.printStackTrace();
			return false;
		}

		// Set only on success, so getUpdateId stays null after a failed or view-only close.
		this.updateStrategyId = strategy.getContextId();
		return true;
	}

}
