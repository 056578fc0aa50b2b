/*
 * Shows the CCS fund accounts in a table whose context menu offers copy, refresh and Excel export.
 * initialize loads the list from the service, registers a listener that reloads the list and lays
 * out again on each service change, and then builds the columns. close removes that listener
 * again. Refresh only asks the service to query, and the table picks up the result through the
 * listener once the service signals a change.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.IFundAccountService;

import java.net.URL;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CcsAcctDetailPart extends MxPart {
	
	private static final Logger logger = LogManager.getLogger(CcsAcctDetailPart.class);
	
	@FXML protected TableView<FundAccount> tableAcc;
	@FXML protected TableColumn<CcsFundAccount, String> colAcc;
	@FXML protected TableColumn<CcsFundAccount, String> colAccName;
	@FXML protected TableColumn<CcsFundAccount, Number> colAvailable;
	@FXML protected TableColumn<CcsFundAccount, Number> colDesCapital;
	@FXML protected TableColumn<CcsFundAccount, Number> colAsset;
	
	/**
	 * The table is bound to this list once in createTableView, and every later reload goes through
	 * update.
	 */
	protected MxList<FundAccount> mxList = new MxList<>();
	@Inject protected IFundAccountService serviceFundAccount;
	@Inject protected MxAlert alert;
	
	/**
	 * Runs on each invalidation of the service's changed property. It re-fetches the CCS accounts
	 * and calls layout, so the service must be injected before initialize adds this listener.
	 */
	protected InvalidationListener lstnTable = ob -> {
		this.mxList.update(this.serviceFundAccount.getFundAccountList("CCS"));
		this.layout();
	};
	@Inject private LoadPartModel load;
	
	@FXML
	public void initialize() {
		this.mxList.update(this.serviceFundAccount.getFundAccountList("CCS"));
		this.serviceFundAccount.changedProperty().addListener(this.lstnTable);
		this.createTableView();
	}
	
	@PreDestroy
	private void close() {
		this.serviceFundAccount.changedProperty().removeListener(this.lstnTable);
	}
	
	/**
	 * Does not touch the table directly; new data arrives only through lstnTable.
	 */
	protected void query() {
		this.serviceFundAccount.queryFundAccountList();
	}
	
	public void exportExcel() {
		try {
			ExcelUtils.writeExcel(this.tableAcc, "账号查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
		
	}
	
	/**
	 * The empty Label placeholder keeps the table blank when there are no accounts. The three
	 * numeric columns use DoubleTableCell for display.
	 */
	protected void createTableView() {
		// prepare columns.
		tableAcc.setPlaceholder(new Label());
		tableAcc.setItems(this.mxList.getList());
		colAcc.setCellValueFactory(data -> data.getValue().investIdProperty());
		colAccName.setCellValueFactory(data -> data.getValue().accountNameProperty());
		colAvailable.setCellValueFactory(data -> data.getValue().availableProperty());
		colAvailable.setCellFactory(column -> new DoubleTableCell<CcsFundAccount>());
		colDesCapital.setCellValueFactory(data -> data.getValue().withdrawQuotaProperty());
		colDesCapital.setCellFactory(column -> new DoubleTableCell<CcsFundAccount>());
		colAsset.setCellValueFactory(data -> data.getValue().assetAmtProperty());
		colAsset.setCellFactory(column -> new DoubleTableCell<CcsFundAccount>());
		
		// add a context menu to the tableView.
		ContextMenu menu = new ContextMenu();
		MenuItem itemCopy = new MenuItem("复制");
		MenuItem itemRefresh = new MenuItem("刷新");
		MenuItem itemExcel = new MenuItem("导出EXCEL");
		menu.getItems().add(itemCopy);
		menu.getItems().add(itemRefresh);
		menu.getItems().add(itemExcel);
		itemCopy.setOnAction(e -> {
			this.copy();
		});
		itemRefresh.setOnAction(e -> {
			this.query();
		});
		itemExcel.setOnAction(e -> {
			this.exportExcel();
		});
		tableAcc.setContextMenu(menu);
		
	}
	
	protected void copy() {
		StringBuilder clipboardString = new StringBuilder();
		// The header order (account, name, asset, withdraw quota, available) matches the per-row
		// order below. Cells are tab-separated and each line ends with a newline, so the text
		// pastes as a grid.
		clipboardString.append(
				new StringBuilder().append(colAcc.getText())
				.append("\t").append(colAccName.getText())
				.append("\t").append(colAsset.getText())
				.append("\t").append(colDesCapital.getText())
				.append("\t").append(colAvailable.getText())
				.append('\n').toString());
		for (FundAccount item : this.mxList.getList()) {
			// Assumes every row is a CcsFundAccount; any other FundAccount would make this cast
			// throw ClassCastException.
			CcsFundAccount cur = CcsFundAccount.class.cast(item);
			clipboardString.append(new StringBuilder()
					.append(cur.getInvestId())
					.append("\t").append(cur.getAccountName())
					.append("\t").append(cur.getAssetAmt())
					.append("\t").append(cur.getWithdrawQuota())
					.append("\t").append(cur.getAvailable())
					.append('\n').toString());
		}
		final ClipboardContent content = new ClipboardContent();
		content.putString(clipboardString.toString());
		Clipboard.getSystemClipboard().setContent(content);
	}

	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		// Falls back to the superclass's simple name plus .fxml, resolved against the class of the
		// injected load model. For a subclass of this part that gives CcsAcctDetailPart.fxml.
		if(url == null){
			url = load.getClass().getResource(new StringBuilder()
			.append(getClass().getSuperclass().getSimpleName()).append(".fxml").toString());
		}
		return url;
	}
	
}
