/*
 * Shows agreement text in a dialog: setText writes the given string into the FXML-injected text
 * area, and getTypes offers only an OK button.
 */
package cms.tmx.instructions.http.viewers;

import cms.tmx.control.dialog.DialogObj;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class AgreementDialog extends DialogObj {
	@FXML
	private TextArea areaAgreement;

	public void setText(String text) {
		areaAgreement.setText(text);
	}

	public ButtonType[] getTypes() {
		return new ButtonType[] { ButtonType.OK };
	}

}
