/*
 * Edits an existing bond forward strategy in a dialog. The caller must set strategy before the
 * FXML initialize runs, because initialize fills every field from it and locks the three security
 * fields. isOK builds a fresh BondStrategy from the form and keeps only the context id from the
 * original. It sends this to priceModel.update, posts a last.id event, shows a notice and restarts
 * pricing for that context.
 */
package cms.tmx.bond.views;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.entity.strategy.BondStrategy;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class UpdateBondForwardDialog extends BondForwardDialog{
	
	UpdateBondForwardDialog() {
		this.fxml = "BondForwardDialog.fxml";
	}
	
	/**
	 * Must be assigned before initialize; fillDialog and isOK read it with no null check.
	 */
	public BondStrategy strategy = null;
	
	@Override
	@FXML
	public void initialize() {
		super.initialize();
		// Runs after the parent's initialize, so the strategy's values overwrite whatever the
		// parent put in these controls.
		fillDialog();
	}
		
	public void fillDialog() {
		this.txtSecurity.setText(this.strategy.getInstSecId());
		this.txtSecurity.setDisable(true);
		this.txtActiveSecurity.setText(this.strategy.getActiveSecId());
		this.txtActiveSecurity.setDisable(true);
		this.txtInactiveSecurity.setText(this.strategy.getInactiveSecId());
		this.txtInactiveSecurity.setDisable(true);
		this.spnIrr.getEditor().setText(String.valueOf(this.strategy.getIrr()));
		// A positive yield is shown as a number, while zero or a negative value shows the source
		// text instead; e.g. an active bid yield of 0 puts getActiveBidSource() in the editor.
		if(this.strategy.getActiveBidYield()>0)
			this.cmbActiveBidYtm.getEditor().setText(String.valueOf(this.strategy.getActiveBidYield()));
		else
			this.cmbActiveBidYtm.getEditor().setText(this.strategy.getActiveBidSource());
		if(this.strategy.getActiveOfferYield()>0)
			this.cmbActiveOfferYtm.getEditor().setText(String.valueOf(this.strategy.getActiveOfferYield()));
		else
			this.cmbActiveOfferYtm.getEditor().setText(this.strategy.getActiveOfferSource());
		if(this.strategy.getInactiveBidYield()>0)
			this.cmbInactiveBidYtm.getEditor().setText(String.valueOf(this.strategy.getInactiveBidYield()));
		else
			this.cmbInactiveBidYtm.getEditor().setText(this.strategy.getInactiveBidSource());
		if(this.strategy.getInactiveOfferYield()>0){
			this.cmbInactiveOfferYtm.getEditor().setText(String.valueOf(this.strategy.getInactiveOfferYield()));
		}
		else
			this.cmbInactiveOfferYtm.getEditor().setText(this.strategy.getInactiveOfferSource());
		this.spnDiff.getEditor().setText(String.valueOf(this.strategy.getSpread()));
		
	}
	
	protected boolean isOK(ButtonType bt) {
		BondStrategy params=new BondStrategy();
		try {
			params.setContextId(this.strategy.getContextId());
			params.setInstSecId(this.txtSecurity.getText());
			params.setActiveSecId(this.txtActiveSecurity.getText());
			params.setInactiveSecId(this.txtInactiveSecurity.getText());
			
			// parseDouble throws on empty or non-numeric text. The catch below turns that into a
			// failure notice and a false result, and nothing is sent to priceModel.
			params.setIrr(Double.parseDouble(this.spnIrr.getEditor().getText()));
			// yields are only parsed where the percent label shows a numeric entry
			if(this.lbPercentActiveBid.isVisible())
				params.setActiveBidYield(Double.parseDouble(this.cmbActiveBidYtm.getEditor().getText()));
			if(this.lbPercentActiveOffer.isVisible())
				params.setActiveOfferYield(Double.parseDouble(this.cmbActiveOfferYtm.getEditor().getText()));
			if(this.lbPercentInactiveBid.isVisible())
				params.setInactiveBidYield(Double.parseDouble(this.cmbInactiveBidYtm.getEditor().getText()));
			if(this.lbPercentInactiveOffer.isVisible())
				params.setInactiveOfferYield(Double.parseDouble(this.cmbInactiveOfferYtm.getEditor().getText()));
			// Each source is set to the raw editor text whether it holds a number or a source
			// name, so a numeric entry is stored both as the yield and as the source.
			params.setActiveBidSource(this.cmbActiveBidYtm.getEditor().getText());
			params.setActiveOfferSource(this.cmbActiveOfferYtm.getEditor().getText());
			params.setInactiveBidSource(this.cmbInactiveBidYtm.getEditor().getText());
			params.setInactiveOfferSource(this.cmbInactiveOfferYtm.getEditor().getText());
			params.setSpread(Double.parseDouble(this.spnDiff.getEditor().getText()));
			// update, the last.id event and the restart run in this order. If update throws, no
			// event is posted and pricing is not restarted.
			this.priceModel.update(params);
			MEvent event=new MEvent();
			event.put("id", this.strategy.getContextId());
			this.es.postEvent("last.id", event);
			this.alert.alert(Alert.AlertType.INFORMATION,"修改成功");
			this.priceModel.start(this.strategy.getContextId());
			return true;
		} catch (Exception | MException e) {
			this.alert.alert(Alert.AlertType.INFORMATION,"修改失败："+e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

}
