/*
 * Dialog whose getPostil returns the text typed into textPostil; isOK accepts every button type
 * without checking that text.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.DialogObj;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;

public class InstructionPostilDialog extends DialogObj{

    @FXML private TextArea textPostil;

    @Override
    protected boolean isOK(ButtonType bt) {
        return true;
    }

    public String getPostil() {
        return textPostil.getText();
    }

}
