/*
 * Shows each account's cash and stock interest rates, filtered by search text matched against the
 * account id. A model change makes refreshList snapshot the model's list under its lock and update
 * mxList through pd, then sort the table on the JavaFX thread. Search changes filter the model's
 * list again. PriceCell shows both rate columns with four decimal places.
 */
package cms.tmx.query.margin.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.http.query.ObSofp;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.margin.models.RateModel;
import cms.tmx.utils.StringUtils;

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

public class RatePart extends MxPart {

	@FXML
	private TableView<ObSofp> tableRate;
	@FXML
	private TableColumn<ObSofp, String> colAccId;
	@FXML
	private TableColumn<ObSofp, Number> colCashIntrrate;
	@FXML
	private TableColumn<ObSofp, Number> colStkIntrrate;

	@FXML
	private TextField searchText;
	@Inject
	private RateModel model;
	private static final Logger logger = LogManager.getLogger(RatePart.class);
	@Inject
	private MxAlert alert;
	private MxList<ObSofp> mxList = new MxList<>();

	/**
	 * Reads the trimmed search text on each test. An empty field matches every account that
	 * premise accepts.
	 */
	private Predicate<ObSofp> pd = en -> {
		String text = searchText.getText().trim();

		if (!premise(en)) {
			return false;
		}

		// 账号
		if (en.getInvestorId().contains(text))
			return true;
		// 扩展
		if (extend(en))
			return true;

		return false;
	};

	private InvalidationListener lstnModel = ob -> {
		refreshList();
	};

	private InvalidationListener lstnSearch = ob -> {
		// Holds the model's list monitor while filtering, matching the lock that refreshList takes
		// while copying.
		synchronized (model.getList()) {
			mxList.filter(model.getList(), pd);
		}
	};

	public boolean premise(ObSofp sofp) {
		return true;
	}

	public boolean extend(ObSofp sofp) {
		return false;
	}

	@Focus
	public void onFocus() {
		tableRate.refresh();
	}

	private void refreshList() {
		// The model's list is copied under its lock, so mxList.update works on a snapshot.
		final List<ObSofp> newList = Collections.synchronizedList(new ArrayList<ObSofp>());
		synchronized(model.getList()) {
		newList.addAll(model.getList());
		}
		mxList.update(newList, pd);
		// Only the sort is queued on the JavaFX thread; the update has already run on the calling
		// thread.
		Platform.runLater(() -> {
			tableRate.sort();
		});
	}

	@FXML
	public void initialize() {
		// The listeners are added first, so the query started by refresh() updates the table.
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
		TableUtils.copyContentWithHead(tableRate);
	}

	@FXML
	public void exportExcel() {
		try {
			ExcelUtils.writeExcel(tableRate, "年利率查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	private void createTable() {
		colAccId.setCellValueFactory(data -> data.getValue().investorIdProperty());
		colCashIntrrate.setCellValueFactory(data -> data.getValue().cashIntrrateProperty());
		// Both rate columns show four decimal places instead of DoubleTableCell's own text.
		colCashIntrrate.setCellFactory(column -> new PriceCell());
		colStkIntrrate.setCellValueFactory(data -> data.getValue().stkIntrrateProperty());
		colStkIntrrate.setCellFactory(column -> new PriceCell());


		tableRate.setItems(mxList.getList());
		tableRate.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableRate);
	}

	/**
	 * DoubleTableCell sets the default text first. A filled cell then gets StringUtils.toStr of
	 * the value at the chosen scale.
	 */
	private class PriceCell extends DoubleTableCell<ObSofp> {

		/**
		 * The number of decimal places passed to StringUtils.toStr.
		 */
		int scale = 4;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// A row that is not yet attached, or that has no item, keeps the text the parent
				// cell set.
				if (getTableRow() == null || getTableRow().getItem() == null) {
					return;
				}
				this.setText(StringUtils.toStr(item.doubleValue(), scale));
			}

		}
	}

}
