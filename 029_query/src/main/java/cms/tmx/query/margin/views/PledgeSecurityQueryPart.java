/*
 * Shows pledge securities and their conversion rates, kept sorted by security id. refreshList
 * snapshots the model's list under its lock. It then does all list work on the JavaFX thread:
 * update through pd, sort, table sort, and a rerun of the search filter. Typing in the search
 * field filters the model's list again and sorts the result in the same way. The fields and hooks
 * are protected so that subclasses can reuse the filter and list.
 */
package cms.tmx.query.margin.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.http.query.margin.PledgeSecurityQuery;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.margin.models.PledgeModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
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

public class PledgeSecurityQueryPart extends MxPart {

	@FXML
	private TableView<PledgeSecurityQuery> tablePledgeSecurity;
	@FXML
	private TableColumn<PledgeSecurityQuery, String> colMarket;
	@FXML
	private TableColumn<PledgeSecurityQuery, String> colSecuritiesCode;
	@FXML
	private TableColumn<PledgeSecurityQuery, String> colSecuritiesName;
	@FXML
	private TableColumn<PledgeSecurityQuery, Number> colConversionRate;

	@FXML
	protected TextField searchText;

	@Inject
	protected PledgeModel model;
	@Inject
	private MxAlert alert;
	/**
	 * Holds the rows that the table shows, and is shared with subclasses.
	 */
	protected MxList<PledgeSecurityQuery> mxList = new MxList<>();
	private static final Logger logger = LogManager.getLogger(PledgeSecurityQueryPart.class);

	protected InvalidationListener lstnModel = ob -> {
		refreshList();
	};

	protected Predicate<PledgeSecurityQuery> pd = en -> {
		String text = searchText.getText().trim();
		if (!premise(en)) {
			return true;
		}
		// 代码匹配
		if (en.getSecurityId().contains(text))
			return true;
		// 扩展
		if (extend(en))
			return false;
		return false;
	};
	
	protected InvalidationListener lstnSearch = ob -> {
		// Filtering locks the model's list, as refreshList does while copying, so the two never
		// iterate it at the same time.
		synchronized (model.getList()) {
			mxList.filter(model.getList(), pd);
		}
		// sort puts the rows into security id order. tablePledgeSecurity.sort() then reapplies any
		// column ordering the user picked on top of that.
		Platform.runLater(() -> {
			sort(this.mxList);
			this.tablePledgeSecurity.sort();
		});
	};

	public boolean premise(PledgeSecurityQuery sofp) {
		return true;
	}

	public boolean extend(PledgeSecurityQuery sofp) {
		return false;
	}

	private void refreshList() {
		// The copy is made under the model's lock, so the later update on the JavaFX thread works
		// on a fixed snapshot.
		final List<PledgeSecurityQuery> newList = Collections.synchronizedList(new ArrayList<PledgeSecurityQuery>());
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}
		Platform.runLater(() -> {
			mxList.update(newList, pd);
			sort(this.mxList);
			this.tablePledgeSecurity.sort();
			// Passing null is enough because the listener ignores its argument. It rebuilds the
			// list from the model with the current search text and sorts again.
			lstnSearch.invalidated(null);
		});
	}

	@FXML
	private void initialize() {
		listener();
		createTable();
		refresh();
	}

	private void listener() {
		model.changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);
	}

	@PreDestroy
	private void beforeClose() {
		searchText.textProperty().removeListener(lstnSearch);
		model.changedProperty().removeListener(lstnModel);
	}

	@FXML
	public void refresh() {
		model.query();
	}

	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tablePledgeSecurity);
	}

	@FXML
	public void exportExcel() {
		try {
			ExcelUtils.writeExcel(tablePledgeSecurity, "折算率查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	private void createTable() {
		colConversionRate
				.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getPledgeRate()));
		colConversionRate.setCellFactory(column -> new DoubleTableCell());
		colMarket.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getMarket()));
		colSecuritiesCode.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getSecurityId()));
		colSecuritiesName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getSecurityName()));

		tablePledgeSecurity.setItems(mxList.getList());
		tablePledgeSecurity.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tablePledgeSecurity);
	}
	/**
	 * Uses String order, so "600000" comes before "600519" and "10" comes before "9". A null
	 * security id throws.
	 */
	public void sort(MxList<PledgeSecurityQuery> mxList) {
		mxList.getList().sort((o1, o2)->o1.getSecurityId().compareTo(o2.getSecurityId()));
	}
}
