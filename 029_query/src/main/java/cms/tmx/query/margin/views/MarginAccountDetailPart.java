/*
 * Shows credit account records in a table filtered by the search field. When the model's changed
 * property fires, refreshList copies the model list and rebuilds mxList through predicate pd, then
 * re-sorts the table on the FX thread. Editing the search text re-filters straight from the model
 * list instead. Both paths lock on the model list while reading it. initialize wires the
 * listeners, builds the columns and issues the first query, and close detaches the listeners.
 */
package cms.tmx.query.margin.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.http.query.ObSofp;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.margin.models.MarginAccountModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.ui.di.Focus;

public class MarginAccountDetailPart extends MxPart
{

	@FXML
	private TableView<ObSofp> tableMarginAccount;

	@FXML
	private TableColumn<ObSofp, String> colAccId;

	@FXML
	private TableColumn<ObSofp, Number> colAvailable;

	@FXML
	private TableColumn<ObSofp, Number> colMarginAvl;

	@FXML
	private TableColumn<ObSofp, Number> colFcreditAvl;

	@FXML
	private TableColumn<ObSofp, Number> colDcreditAvl;

	@FXML
	private TableColumn<ObSofp, Number> colFtotalDebts;

	@FXML
	private TableColumn<ObSofp, Number> colDtotalDebts;

	@FXML
	private TableColumn<ObSofp, Number> colNetAsset;

	@FXML
	private TableColumn<ObSofp, Number> colTotalAsset;

	@FXML
	private TextField searchText;

	@Inject
	private MarginAccountModel model;

	private static final Logger logger = LogManager.getLogger(MarginAccountDetailPart.class);

	@Inject
	private MxAlert alert;

	/**
	 * Holds the filtered rows; its list is the table's item list.
	 */
	private MxList<ObSofp> mxList = new MxList<>();

	/**
	 * A record passes when premise allows it and either its investor id contains the trimmed
	 * search text or extend accepts it. Empty text matches every id.
	 */
	private Predicate<ObSofp> pd = en -> {
		String text = searchText.getText().trim();
		if (!premise(en))
			return false;

		if (en.getInvestorId().contains(text))
			return true;
		if (extend(en))
			return true;
		return false;
	};

	/**
	 * Gate checked before the text test; here it admits every record.
	 */
	public boolean premise(ObSofp sofp)
	{
		return true;
	}

	/**
	 * Extra match rule beyond the investor id; here it never matches, so only the id test counts.
	 */
	public boolean extend(ObSofp sofp)
	{
		return false;
	}

	private InvalidationListener lstnModel = ob -> refreshList();
	/**
	 * 监听属性
	 */
	private InvalidationListener lstnSearch = ob -> {
		// Filters directly against the live model list under its lock, without the copy that
		// refreshList makes.
		synchronized (model.getList()) {
			mxList.filter(model.getList(), pd);
		}
	};

	/**
	 * Redraws the table cells whenever the part gains focus.
	 */
	@Focus
	public void onFocus()
	{
		tableMarginAccount.refresh();
	}

	private void refreshList()
	{
		// Copies the model list under its lock, so mxList.update works on a stable list even if
		// the model list changes afterwards.
		List<ObSofp> newList = Collections.synchronizedList(new ArrayList<>());
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}
		mxList.update(newList, pd);
		// The sort is queued on the FX thread, after the list update.
		Platform.runLater(() -> tableMarginAccount.sort());

	}

	/**
	 * The listeners are attached before the first refresh, so the change notice from that query
	 * reaches refreshList. The table is bound before any data arrives.
	 */
	@FXML
	public void initialize()
	{
		listener();
		createTable();
		refresh();
		onFocus();
	}

	private void listener()
	{
		model.changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);
	}

	/**
	 * Removes both listeners on disposal, so the model property and the search field no longer
	 * call into this part.
	 */
	@PreDestroy
	private void close()
	{
		model.changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
	}

	@FXML
	public void refresh()
	{
		model.query();
	}

	@FXML
	public void copy()
	{
		TableUtils.copyContentWithHead(tableMarginAccount);
	}

	/**
	 * Writes synchronously on the calling thread, unlike the paged parts. Failures are logged and
	 * shown in an error alert.
	 */
	@FXML
	public void exportExcel()
	{
		try {
			ExcelUtils.writeExcel(tableMarginAccount, "信用账户查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	private void createTable()
	{
		colAccId.setCellValueFactory(cellData -> cellData.getValue().investorIdProperty());

		colAvailable.setCellValueFactory(cellData -> cellData.getValue().availableProperty());
		colAvailable.setCellFactory(column -> new DoubleTableCell<>());

		colMarginAvl.setCellValueFactory(cellData -> cellData.getValue().marginAvlProperty());
		colMarginAvl.setCellFactory(column -> new DoubleTableCell<>());

		colFcreditAvl.setCellValueFactory(cellData -> cellData.getValue().fcreditAvlProperty());
		colFcreditAvl.setCellFactory(column -> new DoubleTableCell<>());

		colDcreditAvl.setCellValueFactory(cellData -> cellData.getValue().dcreditAvlProperty());
		colDcreditAvl.setCellFactory(column -> new DoubleTableCell<>());

		colFtotalDebts.setCellValueFactory(cellData -> cellData.getValue().ftotalDebtsProperty());
		colFtotalDebts.setCellFactory(column -> new DoubleTableCell<>());

		colDtotalDebts.setCellValueFactory(cellData -> cellData.getValue().dtotalDebtsProperty());
		colDtotalDebts.setCellFactory(column -> new DoubleTableCell<>());

		colNetAsset.setCellValueFactory(cellData -> cellData.getValue().netAssetProperty());
		colNetAsset.setCellFactory(column -> new DoubleTableCell<>());

		colTotalAsset.setCellValueFactory(cellData -> cellData.getValue().totalAssetProperty());
		colTotalAsset.setCellFactory(column -> new DoubleTableCell<>());

		tableMarginAccount.setItems(mxList.getList());
		tableMarginAccount.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableMarginAccount);
	}

}
