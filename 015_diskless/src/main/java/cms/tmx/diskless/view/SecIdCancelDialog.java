/*
 * Dialog for a security code that accepts the entry only at six characters, firing the ok and
 * cancel buttons, which the caller must supply through the setters before Enter or Escape is
 * pressed.
 */
package cms.tmx.diskless.view;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.formatters.SecFilter;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;

public class SecIdCancelDialog extends DialogObj {

    @FXML
    private TextField secId;
    @FXML
    private Label tip;

    private Button ok;
    private Button cancel;

    @FXML
    private void initialize() {

        secId.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 6)));
        secId.setOnKeyPressed(event -> {
            if(KeyCode.ENTER == event.getCode()) {
                // For example, "AB12" has length 4, so Enter only shows the tip.
                if(6 > secId.getText().length()) {
                    tip.setVisible(true);
                } else {
                    ok.fire();
                }
            } else if(KeyCode.ESCAPE == event.getCode()) {
                cancel.fire();
            } else if(KeyCode.TAB == event.getCode()) {
                // Consuming Tab keeps focus in the field.
                event.consume();
            }
        });
        Platform.runLater(() -> { secId.requestFocus(); });
    }

    public void setOk(Button ok) {
        this.ok = ok;
    }

    public void setCancel(Button cancel) {
        this.cancel = cancel;
    }

    public String getSecId() {
        return secId.getText();
    }
}
