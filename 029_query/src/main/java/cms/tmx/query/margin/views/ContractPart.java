/*
 * Shows contract records in a paged table, filtered by the search field against each record's
 * security id or name. refresh asks the injected model to query. createTableView binds the table
 * to the current page of mxList and sets how each numeric column is drawn. Copy and Excel export
 * work on the full record list, not just the visible page. Query and export failures are logged
 * and shown as an error alert on the FX thread.
 */
package cms.tmx.query.margin.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.http.query.ObOrderRecord;
import cms.tmx.http.query.OrderRecord;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.query.margin.models.ContractModel;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ContractPart extends MxPagePart<OrderRecord, ObOrderRecord>
{

	@FXML
	private TableView<ObOrderRecord> tableView;

	@FXML
	private TableColumn<ObOrderRecord, Number> orderQty;

	@FXML
	private TableColumn<ObOrderRecord, Number> lastQty;

	@FXML
	private TableColumn<ObOrderRecord, Number> orderAmount;

	@FXML
	private TableColumn<ObOrderRecord, Number> tradeAmount;
	@FXML
	private TableColumn<ObOrderRecord, Number> exFee;

	@FXML
	private TableColumn<ObOrderRecord, Number> annualInterestRate;

	@FXML
	private TableColumn<ObOrderRecord, Number> marginRate;

	@FXML
	private TableColumn<ObOrderRecord, Number> repayAmount;

	@FXML
	private TableColumn<ObOrderRecord, Number> fundRemain;

	@FXML
	private TableColumn<ObOrderRecord, Number> repayQty;

	@FXML
	private TableColumn<ObOrderRecord, Number> stkRemain;

	@FXML
	private TableColumn<ObOrderRecord, Number> feeRepay;

	@FXML
	private TableColumn<ObOrderRecord, Number> overdueFee;

	@FXML
	private TableColumn<ObOrderRecord, Number> puniFeeRepay;

	@Inject
	private ContractModel model;

	private static final Logger logger = LogManager.getLogger(ContractPart.class);

	@Inject
	private MxAlert alert;

	/**
	 * Keeps a record when the trimmed search text is a substring of its security id or its name.
	 * Empty text matches every record, because contains("") is true. Example: input " 600 " is
	 * trimmed to "600" and matches id "600519".
	 */
	@Override
	protected boolean predicate(OrderRecord t)
	{
		String text = searchText.getText().trim();

		if (!t.getSecId().contains(text) && !t.getSecName().contains(text))
			return false;

		return true;
	}

	/**
	 * A failed query does not propagate. It is logged, and the alert is posted with runLater so it
	 * is raised on the FX thread.
	 */
	@Override
	@FXML
	protected void refresh()
	{
		try {
			model.query();
		} catch (Exception e) {
			Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Passes the full record list with the table, so the copy covers all rows rather than only the
	 * current page.
	 */
	@FXML
	protected void copy()
	{
		TableUtils.copyContentWithHead(tableView, mxList.getList());
	}

	/**
	 * Takes a snapshot of the list on the calling thread, then writes the workbook on the executor
	 * so the UI is not held up. Errors are logged and alerted back on the FX thread.
	 */
	public void exportExcel()
	{

		List<OrderRecord> listExec = new ArrayList<>();
		// The copy is made while holding the list's monitor, so the background writer works on a
		// stable list even if the live list changes afterwards.
		synchronized (mxList.getList()) {
			listExec.addAll(mxList.getList());
		}
		exe.execute(() -> {
			try {
				ExcelUtils.writeExcel(tableView, listExec, "合约查询");
			} catch (Exception e) {
				logger.error("导出EXCEL异常", e);
				Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
			}
		});
	}

	@Override
	protected void createTableView()
	{
		TableUtils.initValueFactory(tableView);

		// Quantity columns use NumberTableCell, while amount, fee and rate columns use
		// DoubleTableCell.
		orderQty.setCellFactory(column -> new NumberTableCell<>());

		lastQty.setCellFactory(column -> new NumberTableCell<>());

		orderAmount.setCellFactory(column -> new DoubleTableCell<>());

		tradeAmount.setCellFactory(column -> new DoubleTableCell<ObOrderRecord>());
		exFee.setCellFactory(column -> new DoubleTableCell<ObOrderRecord>());

		// The annual interest rate uses PriceCell, which shows four decimal places.
		annualInterestRate.setCellFactory(column -> new PriceCell());

		marginRate.setCellFactory(column -> new DoubleTableCell<ObOrderRecord>());

		repayAmount.setCellFactory(column -> new DoubleTableCell<ObOrderRecord>());

		fundRemain.setCellFactory(column -> new DoubleTableCell<ObOrderRecord>());

		repayQty.setCellFactory(column -> new NumberTableCell<>());

		stkRemain.setCellFactory(column -> new NumberTableCell<>());

		feeRepay.setCellFactory(column -> new DoubleTableCell<ObOrderRecord>());

		puniFeeRepay.setCellFactory(column -> new DoubleTableCell<ObOrderRecord>());

		overdueFee.setCellFactory(column -> new DoubleTableCell<ObOrderRecord>());

		// The table shows only the current page list, not the whole record list.
		tableView.setItems(mxList.getPageList());
		// An empty Label as placeholder leaves an empty table blank.
		tableView.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableView);
	}

	@Override
	protected List<OrderRecord> getList()
	{
		return model.getList();
	}

	@Override
	protected MxModel getModel()
	{
		return model;
	}

	/**
	 * Draws the number with scale decimals via StringUtils.toStr. It first lets the parent cell
	 * render the value, then overrides the text only for non-empty cells whose row exists and
	 * holds an item.
	 */
	private class PriceCell extends DoubleTableCell<ObOrderRecord>
	{
		int scale = 4;

		@Override
		public void updateItem(Number item, boolean empty)
		{
			super.updateItem(item, empty);
			if (!empty) {
				if (getTableRow() == null || getTableRow().getItem() == null)
					return;
				setText(StringUtils.toStr(item.doubleValue(), scale));
			}
		}
	}

	/**
	 * Left empty, so no default sort order is applied to this table.
	 */
	@Override
	public void defaultSort() {
	}
}
