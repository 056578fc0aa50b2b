/*
 * A progress dialog with a bar that starts at zero and a label, both public for callers to update;
 * its only button is Close.
 */
package cms.tmx.trade.views;

import cms.tmx.control.dialog.DialogObj;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

public  class PositionTransferProgress extends DialogObj {
    @FXML public ProgressBar progressBar;
    @FXML public Label label;
  
   
    @FXML private void initialize() {
    	progressBar.setProgress(0);
    }

	
	public ButtonType[] getTypes() {
		return new ButtonType[]{ButtonType.CLOSE};
	}


}
