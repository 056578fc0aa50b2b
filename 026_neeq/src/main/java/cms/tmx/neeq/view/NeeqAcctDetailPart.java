/*
 * Reuses the inherited account detail table for Neeq, showing new asset amount and hiding the
 * withdraw quota column. It replaces the parent's change listener with its own. After each change,
 * query or startup, it passes the current list and the pd predicate to mxList.update, then lays
 * out the table on the FX thread.
 */
package cms.tmx.neeq.view;

import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.query.current.views.CcsAcctDetailPart;

import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public class NeeqAcctDetailPart extends CcsAcctDetailPart {
	public NeeqAcctDetailPart() {
	}

	/**
	 * Accepts only fund accounts whose isNeeqEnable returns true.
	 */
	protected Predicate<FundAccount> pd = item -> item.isNeeqEnable();

	/**
	 * Reloads the CCS fund accounts into mxList whenever the service reports a change, then
	 * re-applies pd to the reloaded list.
	 */
	protected InvalidationListener lstnNeeqTable = ob -> {
		mxList.update(serviceFundAccount.getFundAccountList("CCS"));
		updateWithMarket();
	};

	@Override
	public void initialize() {
		super.initialize();
		colDesCapital.setVisible(false);
		colAsset.setVisible(true);
		// Swapping the listeners stops both from running on one change; only this class's
		// listener, which also applies pd, stays attached.
		serviceFundAccount.changedProperty().removeListener(lstnTable);
		serviceFundAccount.changedProperty().addListener(lstnNeeqTable);
		updateWithMarket();
	};

	@Override
	protected void createTableView() {
		tableAcc.setPlaceholder(new Label());
		tableAcc.setItems(mxList.getList());

		colAcc.setCellValueFactory(data -> data.getValue().investIdProperty());
		colAccName.setCellValueFactory(data -> data.getValue().accountNameProperty());
		colAvailable.setCellValueFactory(data -> data.getValue().availableProperty());
		colAvailable.setCellFactory(column -> new DoubleTableCell());
		colDesCapital.setCellValueFactory(data -> data.getValue().withdrawQuotaProperty());
		colDesCapital.setCellFactory(column -> new DoubleTableCell());
		colAsset.setCellValueFactory(data -> data.getValue().newAssetAmtProperty());
		colAsset.setCellFactory(column -> new DoubleTableCell());

		ContextMenu menu = new ContextMenu();
		MenuItem itemCopy = new MenuItem("复制");
		MenuItem itemRefresh = new MenuItem("刷新");
		MenuItem itemExcel = new MenuItem("导出EXCEL");
		menu.getItems()
				.add(itemCopy);
		menu.getItems()
				.add(itemRefresh);
		menu.getItems()
				.add(itemExcel);
		itemCopy.setOnAction(event -> copy());
		itemRefresh.setOnAction(event -> query());
		itemExcel.setOnAction(event -> exportExcel());
		tableAcc.setContextMenu(menu);

	}

	@Override
	protected void copy() {
		StringBuilder clipboardString = new StringBuilder();
		// The header and each row hold investor id, available and asset amount separated by tabs,
		// one line per account; the cast assumes every list item is a CcsFundAccount.
		clipboardString
				.append(colAcc.getText() + "\t" + colAvailable.getText() + "\t" + colAsset.getText() + '\n');
		for (FundAccount item : mxList.getList()) {
			CcsFundAccount cur = CcsFundAccount.class.cast(item);
			clipboardString.append(cur.getInvestId() + "\t" + cur.getAvailable() + "\t" + cur.getNewAssetAmt() + '\n');
		}
		final ClipboardContent content = new ClipboardContent();
		content.putString(clipboardString.toString());
		Clipboard.getSystemClipboard()
				.setContent(content);
	}

	@Override
	protected void query() {
		super.query();
		updateWithMarket();
	}
	private void updateWithMarket() {
		// Locks the list object during the update, so other code synchronizing on it does not see
		// it half-changed; layout is queued to the FX thread afterwards.
		synchronized (mxList.getList()) {
			mxList.update(mxList.getList(),pd);
		}
		Platform.runLater(() -> tableAcc.layout());
	}
}
