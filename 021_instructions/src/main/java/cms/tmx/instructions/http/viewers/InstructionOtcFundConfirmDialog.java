package cms.tmx.instructions.http.viewers;

import cms.tmx.control.dialog.DialogObj;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

/**
 * Read-only confirmation dialog. Its values are plain strings set through setters and copied into
 * the text fields once, when FXML calls initialize.
 */
public class InstructionOtcFundConfirmDialog extends DialogObj {
	@FXML
	private TextField txtUnitCost;
	@FXML
	private TextField txtConfirmQty;
	@FXML
	private TextField txtConfirmAmt;
	@FXML
	private TextField txtConfirmFee;
	@FXML
	private TextField txtConfirmDate;
	@FXML
	private TextField txtSide;
	
	/**
	 * All fields default to an empty string, so initialize never passes null to setText when a
	 * setter was not called.
	 */
	private String side = "";
	private String unitCost = "";
	private String confirmQty = "";
	private String confirmAmt = "";
	private String confirmFee = "";
	private String confirmDate = "";
	
	@FXML
	public void initialize() {
		// Runs once during FXML loading, so the setters must be called before the dialog is
		// loaded. Later setter calls do not update the fields.
		txtSide.setText(this.side);
		txtUnitCost.setText(this.unitCost);
		txtConfirmQty.setText(this.confirmQty);
		txtConfirmAmt.setText(this.confirmAmt);
		txtConfirmFee.setText(this.confirmFee);
		txtConfirmDate.setText(this.confirmDate);
	}

	/**
	 * @return the unitCost
	 */
	public String getUnitCost() {
		return unitCost;
	}

	/**
	 * @param unitCost the unitCost to set
	 */
	public void setUnitCost(String unitCost) {
		this.unitCost = unitCost;
	}

	/**
	 * @return the confirmQty
	 */
	public String getConfirmQty() {
		return confirmQty;
	}

	/**
	 * @param confirmQty the confirmQty to set
	 */
	public void setConfirmQty(String confirmQty) {
		this.confirmQty = confirmQty;
	}

	/**
	 * @return the confirmAmt
	 */
	public String getConfirmAmt() {
		return confirmAmt;
	}

	/**
	 * @param confirmAmt the confirmAmt to set
	 */
	public void setConfirmAmt(String confirmAmt) {
		this.confirmAmt = confirmAmt;
	}

	/**
	 * @return the confirmFee
	 */
	public String getConfirmFee() {
		return confirmFee;
	}

	/**
	 * @param confirmFee the confirmFee to set
	 */
	public void setConfirmFee(String confirmFee) {
		this.confirmFee = confirmFee;
	}

	/**
	 * @return the confirmDate
	 */
	public String getConfirmDate() {
		return confirmDate;
	}

	/**
	 * @param confirmDate the confirmDate to set
	 */
	public void setConfirmDate(String confirmDate) {
		this.confirmDate = confirmDate;
	}
	
	/**
	 * @param side the side to set
	 */
	public void setSide(String side) {
		this.side = side;
	}
}
