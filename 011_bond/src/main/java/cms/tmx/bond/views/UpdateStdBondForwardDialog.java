/*
 * Edits an existing standard bond forward strategy in a dialog. The caller sets strategy before
 * initialize, which disables the security fields and fills mode, slip, quantities, IRR, yields or
 * sources, spread and clean prices from it. isOK takes the form values from getParams and copies
 * over only the context id and pricing job id. It then updates through the model and posts the
 * returned id as a last.id event.
 */
package cms.tmx.bond.views;

import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.entity.strategy.StdBondForward;
import cms.tmx.http.api.OpStatus;
import cms.tmx.javafx.MxNode;

import java.text.DecimalFormat;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class UpdateStdBondForwardDialog extends StdBondForwardDialog{
	
	public UpdateStdBondForwardDialog() {
		this.fxml = "StdBondForwardDialog.fxml";
	}
	
	/**
	 * Must be set before initialize; fillDialog dereferences it without a null check.
	 */
	public StdBondForward strategy = null;
	
	@Override
	@FXML
	public void initialize() {
		super.initialize();
		fillDialog();
	}
		
	public void fillDialog() {
		this.txtSecurity.setText(this.strategy.getInstSecId());
		this.txtSecurity.setDisable(true);
		this.txtActiveSecurity.setDisable(true);
		this.txtInactiveSecurity.setDisable(true);
		this.txtSecurity.setEditable(false);
		this.txtActiveSecurity.setEditable(false);
		this.txtInactiveSecurity.setEditable(false);
		// Selects the mode item whose raw value equals the enum constant's name. If nothing
		// matches, the selection is left as it was.
		for(MxNode node:cmbMode.getItems()) {
			if(this.strategy.getExecMode().name().equals(node.getRaw()))
				cmbMode.getSelectionModel().select(node);
		}		
		
		// Shows at most four decimals and drops trailing zeros; e.g. 0.12500 displays as 0.125.
		DecimalFormat df= new DecimalFormat("#.####");
		this.spnMove.getEditor().setText(df.format(strategy.getSlip()));
		
		// Quantities are divided by 10000000 for display. A maximum is appended after a slash only
		// when it is positive, e.g. bid 20000000 with max 50000000 shows 2 and 5 separated by a
		// slash.
		String qtyBid=String.valueOf(this.strategy.getQtyBid()/10000000);
		if(this.strategy.getQtyBidMax()>0)
			qtyBid+="/"+String.valueOf(this.strategy.getQtyBidMax()/10000000);
		this.spnQtyBid.getEditor().setText(qtyBid);
		
		// The qtyBid variable is reused here for the offer side.
		qtyBid=String.valueOf(this.strategy.getQtyOfr()/10000000);
		if(this.strategy.getQtyOfrMax()>0)
			qtyBid+="/"+String.valueOf(this.strategy.getQtyOfrMax()/10000000);
		this.spnQtyOfr.getEditor().setText(qtyBid);
		
		this.spnIrr.getEditor().setText(df.format(this.strategy.getIrr()));
		
		// A positive yield is shown as a number; zero or a negative value falls back to the source
		// text.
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
		this.spnCleanBid.getEditor().setText(df.format(strategy.getCleanBid()));
		this.spnCleanOfr.getEditor().setText(df.format(strategy.getCleanOfr()));
		
	}
	
	public boolean isOK(ButtonType bt) {
		StdBondForward params=getParams();
		try {
			params.setContextId(strategy.getContextId());
			params.setPricingJobId(this.strategy.getPricingJobId());
			
			OpStatus op = this.model.update(params);
			MEvent event=new MEvent();
			// The event id is whatever the update returned in OpStatus data, not the local context
			// id.
			event.put("id", op.getData());
			this.es.postEvent("last.id", event);
			this.alert.alert(Alert.AlertType.INFORMATION,"修改成功");
			return true;
		} catch (Exception | MException e) {
			this.alert.alert(Alert.AlertType.ERROR,"修改失败："+e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

}
