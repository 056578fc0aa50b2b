/*
 * Edits an existing swap strategy. setStrategy must come before initialize, which resolves the
 * reference item by market and security id, locks code and type, and fills the form.
 */
package cms.tmx.bond.views;

import cms.tmx.core.MException;
import cms.tmx.entity.data.StdBondForward;
import cms.tmx.entity.trade.XSwapStrategy;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class UpdateXSwapStrategyDialog extends XSwapStrategyDialog{
	
	private String updateStrategyId;
	
	public String getUpdateId(){
		return updateStrategyId;
	}
	public void setStrategy(XSwapStrategy strategy){
		this.stg=strategy;
	}

	@Override
	@FXML
	public void initialize() {
		super.initialize();
		// The lookup result is cast to StdBondForward, so any other item type throws
		// ClassCastException.
		refItem=(StdBondForward) refMng.getItem(stg.getMarket(), stg.getSecurityId());
		txtCode.setDisable(true);
		cmbType.setDisable(true);

		fillDialog();
	}
		
	public boolean isOK(ButtonType bt) {
		if (vboxAll.isDisable()) {
			return true;
		}
		XSwapStrategy strategy=null;
		try {
			strategy=getStrategy();
			model.updateStrategy(strategy);
		} catch (MException | Exception e) {
			logger.error("修改标债远期策略错误："+e.getMessage(),e);
			this.alert.alert(Alert.AlertType.ERROR,e.getMessage());
			e.printStackTrace();
			return false;
		}
		// This is set only after a successful update, so getUpdateId stays null when saving fails.
		this.updateStrategyId=strategy.getContextId();	
		return true;
	}


}
