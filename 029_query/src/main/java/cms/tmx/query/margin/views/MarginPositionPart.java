/*
 * Shows margin positions in a table that the user can filter by search text. When the model
 * signals a change, refreshList copies the model's list while holding its lock, rebuilds mxList
 * through the predicate pd, and then asks the table to sort on the JavaFX thread. Each change to
 * the search field filters the model's list again. initialize registers the listeners before it
 * starts the first query, so the first result reaches the table. premise and extend are hooks that
 * let a subclass narrow or widen the match.
 */
package cms.tmx.query.margin.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.http.api.strategy.dto.ObPositionMargin;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.margin.models.MarginPositionModel;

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

public class MarginPositionPart extends MxPart {

	@FXML
	private TableView<ObPositionMargin> tablePosition;
	@FXML
	private TableColumn<ObPositionMargin, String> colAccId;
	@FXML
	private TableColumn<ObPositionMargin, String> colSecAcc;
	@FXML
	private TableColumn<ObPositionMargin, String> colSecId;
	@FXML
	private TableColumn<ObPositionMargin, String> colSecName;
	@FXML
	private TableColumn<ObPositionMargin, MxNode> colMarket;
	@FXML
	private TableColumn<ObPositionMargin, Number> colMarketValue;
	@FXML
	private TableColumn<ObPositionMargin, Number> colSecBalance;
	@FXML
	private TableColumn<ObPositionMargin, Number> colSecAvail;
	@FXML
	protected TableColumn<ObPositionMargin, String> colUnit;
	@FXML
	private TextField searchText;
	@Inject
	private MarginPositionModel model;
	private static final Logger logger = LogManager.getLogger(MarginPositionPart.class);
	@Inject
	private MxAlert alert;

	private MxList<ObPositionMargin> mxList = new MxList<>();

	/**
	 * The search text is read and trimmed on every test, so the filter always follows the current
	 * field. A row must pass premise, then match by security id, symbol or extend. An empty search
	 * contains("") is true for every row, so an empty field keeps all rows that premise accepts.
	 */
	private Predicate<ObPositionMargin> pd = en -> {
		String text = searchText.getText().trim();

		if (!premise(en)) {
			return false;
		}

		// 证券代码
		if (en.getInstrument().getSecId().contains(text))
			return true;

		// 证券名称
		if (en.getInstrument().getSymbol().contains(text)) {
			return true;
		}
		// 扩展
		if (extend(en))
			return true;

		return false;
	};

	private InvalidationListener lstnModel = ob -> {
		refreshList();
	};

	private InvalidationListener lstnSearch = ob -> {
		// Filtering iterates the model's list, so it holds that list's monitor, the same lock
		// refreshList takes while copying.
		synchronized (model.getList()) {
			mxList.filter(model.getList(), pd);
		}
	};

	/**
	 * By default every row passes, and extend adds no matches. Only the id or name test decides.
	 */
	public boolean premise(ObPositionMargin obj) {
		return true;
	}

	public boolean extend(ObPositionMargin obj) {
		return false;
	}

	@Focus
	public void onFocus() {
		tablePosition.refresh();
	}

	private void refreshList() {
		// The snapshot is taken under the lock. mxList.update then runs without the model's list
		// being held.
		List<ObPositionMargin> newList = Collections.synchronizedList(new ArrayList<ObPositionMargin>());
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}
		mxList.update(newList, pd);
		// Sorting is queued on the JavaFX application thread, after the item list has already been
		// replaced.
		Platform.runLater(() -> {
			tablePosition.sort();
		});
	}

	@FXML
	public void initialize() {
		// The listeners must exist before refresh() queries. Otherwise the first model change
		// would not rebuild the list.
		listener();
		createTable();
		refresh();
		onFocus();
	}

	private void listener() {
		model.changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);
	}

	@PreDestroy
	private void close() {
		model.changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
	}

	@FXML
	public void refresh() {
		model.query();
	}

	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tablePosition);
	}

	@FXML
	public void exportExcel() {
		try {
			ExcelUtils.writeExcel(tablePosition, "融资融券持仓查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	private void createTable() {
		// Cells bind to the DTOs' own properties, so later changes to a position's fields show
		// without rebuilding rows.
		colAccId.setCellValueFactory(data -> data.getValue().investorIdProperty());
		colSecAcc.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
		colSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		colSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		colMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
		colMarketValue.setCellValueFactory(data -> data.getValue().getPosStatistic().marketValueProperty());
		// The numeric columns use DoubleTableCell for display.
		colMarketValue.setCellFactory(column -> new DoubleTableCell());
		colSecBalance.setCellValueFactory(data -> data.getValue().secBalanceProperty());
		colSecBalance.setCellFactory(column -> new DoubleTableCell());
		colSecAvail.setCellValueFactory(data -> data.getValue().secAvailProperty());
		colSecAvail.setCellFactory(column -> new DoubleTableCell());
		colUnit.setCellValueFactory(data -> data.getValue().unitProperty());

		// The table shows mxList's list directly, so update and filter change the rows without
		// another setItems call.
		tablePosition.setItems(mxList.getList());
		// An empty Label replaces the default placeholder text when no rows match.
		tablePosition.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tablePosition);
	}
}
