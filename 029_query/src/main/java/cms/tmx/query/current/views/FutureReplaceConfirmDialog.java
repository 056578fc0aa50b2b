/*
 * Reuses the cancel confirmation dialog and also fills an order type text column before the parent
 * wires the remaining columns.
 */
package cms.tmx.query.current.views;

import cms.tmx.query.current.models.FutureCancelEntrust;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;

public class FutureReplaceConfirmDialog extends FutureCancelConfirmDialog{
    @FXML
    private TableColumn<FutureCancelEntrust, String> colOrdTypeStr;
    @Override
    protected void createTable(){
        colOrdTypeStr.setCellValueFactory(cellData -> cellData.getValue().orderTypeStrProperty());
        super.createTable();
    }

  

}
