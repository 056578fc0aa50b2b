/*
 * Dialog model that shows one text message, loaded from MxAlertObj.fxml, with an OK button only.
 * setText must be called before the FXML loads, because initialize copies the text into the label
 * just once.
 */
package cms.tmx.control.dialog;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;

public class MxAlertObj extends DialogObj {
	private String text;
	
	@FXML
	private Label lbAlertContent;
	
	@FXML
	private void initialize() {
		lbAlertContent.setText(text);
		Tooltip tool=new Tooltip();
		tool.setMaxWidth(400);
		tool.setWrapText(true);
		// The tooltip is bound to the label text rather than copied from it, so it stays in step
		// if the label is changed later through getLbAlertContent.
		tool.textProperty().bind(lbAlertContent.textProperty());
		lbAlertContent.setTooltip(tool);
	}

	@Override
	public String getPath() {
		return "MxAlertObj.fxml";
	}

	@Override
	public ButtonType[] getTypes() {
		return new ButtonType[] { ButtonType.OK };
	}

	public void setText(String text) {
		this.text = text;
	}

	public Label getLbAlertContent() {
		return lbAlertContent;
	}

	public void setLbAlertContent(Label lbAlertContent) {
		this.lbAlertContent = lbAlertContent;
	}

}
