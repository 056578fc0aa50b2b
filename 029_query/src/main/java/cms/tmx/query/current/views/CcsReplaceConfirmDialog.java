/*
 * Extends the cancel-confirmation dialog's table with a column showing each entry's order type
 * text, bound before the parent builds the rest of the table.
 */
package cms.tmx.query.current.views;

import cms.tmx.query.current.models.CcsCancelEntrust;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;

public class CcsReplaceConfirmDialog extends CcsCancelConfirmDialog {

	@FXML
	private TableColumn<CcsCancelEntrust, String> colOrdTypeStr;

	@Override
	protected void createTable() {
		colOrdTypeStr.setCellValueFactory(
				m -> m.getValue().orderTypeStrProperty());

		super.createTable();
	}

}
