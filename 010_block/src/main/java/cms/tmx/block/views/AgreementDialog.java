/*
 * Dialog that shows agreement text in an FXML-injected text area with only an OK button. setText
 * works only after the FXML has injected areaAgreement.
 */
package cms.tmx.block.views;

import cms.tmx.control.dialog.DialogObj;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class AgreementDialog extends DialogObj{
	 @FXML
	    private TextArea areaAgreement;
	 
	 public void setText(String t) {
		 areaAgreement.setText(t);
	 }
	
	public ButtonType[] getTypes() {
		return new ButtonType[]{ButtonType.OK};
	}

}
