/*
 * A confirmation dialog that loads its superclass's FXML file; its initialize only builds the
 * table and then the controls.
 */
package cms.tmx.trade.views;

import javafx.fxml.FXML;

public class StdBondEntrustConfirmDialog extends CcsEntrustConfirmDialog {
    public StdBondEntrustConfirmDialog() {
        fxml = this.getClass().getSuperclass().getSimpleName() + ".fxml";
    }

    @Override
    @FXML
    public void initialize() {
        createTable();
        initControl();
    }

}
