/*
 * Edits an existing XBond strategy. setStrategy must be called before initialize, which looks up
 * the bond by the strategy's market and security id, locks code and type, and fills the form.
 */
package cms.tmx.bond.views;

import cms.tmx.core.MException;
import cms.tmx.entity.data.XBond;
import cms.tmx.entity.trade.XBondStrategy;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class UpdateXBondStrategyDialog extends XBondStrategyDialog{
	
	private String updateStrategyId;
	
	public String getUpdateId(){
		return updateStrategyId;
	}
	public void setStrategy(XBondStrategy strategy){
		this.stg=strategy;
	}

	@Override
	@FXML
	public void initialize() {
		super.initialize();
		refItem=(XBond) refMng.getItem(stg.getMarket(), stg.getSecurityId());
		
		txtCode.setDisable(true);
		cmbType.setDisable(true);

		fillDialog();
	}
		
	public boolean isOK(ButtonType bt) {
		// A disabled form is accepted without saving. updateStrategyId then stays as before, null
		// if no save has succeeded.
		if (vboxAll.isDisable()) {
			return true;
		}
		XBondStrategy strategy=null;
		try {
			strategy=getStrategy();
			model.updateStrategy(strategy);
		} catch (MException | Exception e) {
			logger.error("修改xbond策略错误："+e.getMessage(),e);
			this.alert.alert(Alert.AlertType.ERROR,e.getMessage());
			e.printStackTrace();
			return false;
		}
		this.updateStrategyId=strategy.getContextId();	
		return true;
	}


}
