/*
 * Shows investor cash and stock interest rates in a table that follows RateModel. A change on the
 * model's changed property copies the model list and rebuilds mxList through the filter pd, and
 * each edit of the search box refilters it. initialize registers both listeners before building
 * the table and querying, and close removes them so a disposed part stops reacting. Unlike the
 * paged parts, refresh and export run on the calling thread.
 */
package cms.tmx.query.margin.views.xt;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.http.query.ObSofp;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.margin.models.xt.RateModel;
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
	// logger
	private static final Logger logger = LogManager.getLogger(RatePart.class);

	@Inject
	private MxAlert alert;

	private MxList<ObSofp> mxList = new MxList<>();

	/**
	 * Evaluated lazily, so searchText is only read once FXML injection is done. premise acts as a
	 * hard gate; after it, an investor ID containing the trimmed text or a true extend lets the
	 * row through.
	 */
	private Predicate<ObSofp> pd = en -> {
		String text = searchText.getText().trim();
		// 获取权限
		if (!this.premise(en))
			return false;
		if (en.getInvestorId().contains(text)) return true;
		// 用户自定义权限筛选
		if (this.extend(en))
			return true;
		return false;
	};

	// 初始权限筛选
	public boolean premise(ObSofp clientOrder) {
		return true;
	}

	// 用户自定义权限筛选
	public boolean extend(ObSofp clientOrder) {
		return false;
	}

	private InvalidationListener lstnModel = ob -> refreshList();
	private InvalidationListener lstnSearch = ob -> {
		// Filters under the model list's lock so the list cannot be changed mid-scan by code that
		// also locks it.
		synchronized (model.getList()) {
			mxList.filter(model.getList(), pd);
		}
	};

	@Focus
	public void onFocus() {
		tableRate.refresh();
	}

	private void refreshList() {
		// Snapshot of the model list taken under its lock, so update works on a private copy the
		// model never holds.
		List<ObSofp> newList = Collections.synchronizedList(new ArrayList<ObSofp>());
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}
		this.mxList.update(newList, this.pd);
		// 改变显示的表格数据
		Platform.runLater(() -> {
			// Re-sorts on the FX thread so the table's current sort order is applied to the
			// rebuilt rows.
			tableRate.sort();
		});
	}

	@FXML
	public void initialize() {
		// Listeners go first so a model change caused by the query below is not missed.
		this.listener();
		this.createTable();
		this.refresh();
		this.onFocus();
	}

	private void listener() {
		model.changedProperty().addListener(this.lstnModel);
		searchText.textProperty().addListener(this.lstnSearch);
	}

	@PreDestroy
	private void close() {
		model.changedProperty().removeListener(this.lstnModel);
		searchText.textProperty().removeListener(this.lstnSearch);
	}

	@FXML
	public void refresh() {
		// Runs synchronously on the caller, which for an FXML action is the FX thread.
		model.query();
	}

	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableRate);
	}

	// 导出为EXCEL
	@FXML
	public void exportExcel() {
		try {
			// Writes what the table currently shows on the FX thread; a failure is logged and
			// shown in an alert.
			ExcelUtils.writeExcel(tableRate, "年利率查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	private void createTable() {
		colAccId.setCellValueFactory(data -> {
			ObSofp user = data.getValue();
			return user.investorIdProperty();
		});
		colCashIntrrate.setCellValueFactory(data -> {
			ObSofp user = data.getValue();
			return user.cashIntrrateProperty();
		});
		colCashIntrrate.setCellFactory(column -> {
			return new PriceCell();
		});
		colStkIntrrate.setCellValueFactory(data -> {
			ObSofp user = data.getValue();
			return user.stkIntrrateProperty();
		});
		colStkIntrrate.setCellFactory(column -> {
			return new PriceCell();
		});

		// Binds to the full filtered list; there is no paging here.
		tableRate.setItems(mxList.getList());
		tableRate.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableRate);
	}

	private class PriceCell extends DoubleTableCell<ObSofp> {
		/**
		 * Number of decimals passed to StringUtils.toStr for both rate columns.
		 */
		int scale = 4;

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// Skips formatting for cells not attached to a row with data, leaving the text the
				// superclass set.
				if (this.getTableRow() == null || this.getTableRow().getItem() == null) {
					return;
				}
				setText(StringUtils.toStr(item.doubleValue(), this.scale));
			}
		}
	}
}
