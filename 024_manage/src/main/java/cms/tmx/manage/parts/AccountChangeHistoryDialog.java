/*
 * Dialog that lists an account's trade-counter change history in a table. Initialization hands the
 * history query to the injected executor and binds the columns on the calling thread. The fetched
 * records are then swapped into an MxList on the FX thread, and that list backs the table. The
 * query reads the account set through setAccount, so the account must be set before the executor
 * task runs.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.core.MException;
import cms.tmx.entity.Account;
import cms.tmx.entity.AccountChangeRecord;
import cms.tmx.entity.TradeCounter;
import cms.tmx.javafx.MxList;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.models.TradeCounterServiceImpl;

import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccountChangeHistoryDialog extends DialogObj {

	private static final Logger logger = LogManager.getLogger(AccountChangeHistoryDialog.class);

	@FXML
	private TableView<AccountChangeRecord> table; // table
	@FXML
	private TableColumn<AccountChangeRecord, String> id; // id
	@FXML
	private TableColumn<AccountChangeRecord, String> oldName; // 原交易室
	@FXML
	private TableColumn<AccountChangeRecord, String> newName; // 新交易室
	@FXML
	private TableColumn<AccountChangeRecord, String> time; // 调整时间
	@FXML
	private TableColumn<AccountChangeRecord, String> user; // 操作人

	@Inject
	private ExecutorService exe;
	@Inject
	private IAccountService api;

	@Inject
	private TradeCounterServiceImpl counterMng;
	private MxList<AccountChangeRecord> mlist;
	private Account account;

	public AccountChangeHistoryDialog() {
		mlist = new MxList<>();
	}

	@FXML
	private void initialize() {
		// The query starts before the columns are bound, but its results reach the list only
		// through Platform.runLater.
		exe.execute(() -> query());
		createTableView();
	}

	@FXML
	private void query() {
		try {
			// change history of the current account
			ObservableList<AccountChangeRecord> list = api.getAccountChangeHistory(account.getId());
			// The list backs the table, so clearing and refilling it updates the view; that is
			// done on the FX thread, as the first query runs on the executor.
			Platform.runLater(() -> {
				mlist.clear();
				mlist.addAll(list);
			});
		} catch (MException e) {
			// On failure, the table keeps whatever rows it already showed.
			logger.error(e, e);
		}
	}

	private void createTableView() {
		id.setCellValueFactory(data -> data.getValue().idProperty());

		time.setCellValueFactory(data -> data.getValue().timeProperty());

		user.setCellValueFactory(data -> data.getValue().userProperty());

		// resolve trade counter ids to names; empty when not found or lookup fails
		oldName.setCellValueFactory(data -> {
			StringProperty name = new SimpleStringProperty("");
			AccountChangeRecord account = data.getValue();
			try {
				// Every cell fetches the whole counter list again and scans it, and the first
				// counter with a matching id supplies the name.
				for (TradeCounter item : counterMng.getTradeCounterList()) {
					if (item.getId().equals(account.getOldId())) {
						name.setValue(item.getName());
						break;
					}
				}
			} catch (MException e) {

			}
			return name;
		});
		newName.setCellValueFactory(data -> {
			StringProperty name = new SimpleStringProperty("");
			AccountChangeRecord account = data.getValue();
			try {
				for (TradeCounter item : counterMng.getTradeCounterList()) {
					if (item.getId().equals(account.getNewId())) {
						name.setValue(item.getName());
						break;
					}
				}
			} catch (MException e) {

			}
			return name;
		});
		
		// An empty Label replaces the default placeholder text, so an empty history shows a blank
		// table.
		table.setPlaceholder(new Label());
		// Binding to mlist's list lets the clear and addAll calls in query refresh the rows.
		table.setItems(mlist.getList());
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}
}
