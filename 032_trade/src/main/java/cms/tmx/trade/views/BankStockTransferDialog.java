/*
 * Builds the bank–securities transfer dialog: when FXML loading calls initialize, it creates the
 * transfer-in, transfer-out and query tab views through the injected factory and puts each view's
 * content node into its tab.
 */
package cms.tmx.trade.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MObjFactory;

import javafx.fxml.FXML;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BankStockTransferDialog extends DialogObj {
	private final static Logger logger = LogManager.getLogger(BankStockTransferDialog.class);

	@FXML
	private TabPane tabPane;

	@FXML
	private Tab tabIn;

	@FXML
	private Tab tabOut;

	@FXML
	private Tab tabQuery;

	@Inject
	private MObjFactory of;

	@FXML
	public void initialize() {
		
		BankStockTransferInBasic basicIn = of.create(BankStockTransferInBasic.class);
		tabIn.setContent(basicIn.content);
		
		BankStockTransferOutBasic basicOut = of.create(BankStockTransferOutBasic.class);
		tabOut.setContent(basicOut.content);
		
		BankStockTransferQueryBasic basicQuery = of.create(BankStockTransferQueryBasic.class);
		tabQuery.setContent(basicQuery.content);
	}
	
}
