/*
 * Searchable table of allocation-number results held by NewStockSubResultModel. refresh asks the
 * model to query. The model's change notification runs invalid, which updates mlist from the
 * model's list through the code filter and resorts. Search edits refilter the same list, and the
 * table shows mlist's backing list.
 */
package cms.tmx.stock.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.trade.SubResult;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.stock.models.NewStockSubResultModel;

import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 配号查询
 *
 */
public class NewStockSubNumberPart extends MxPart {

	private final static Logger logger = LogManager.getLogger(NewStockSubNumberPart.class);
	private MxList<SubResult> mlist = new MxList<>();
	@FXML
	private TableView<SubResult> tableSubNumber;
	@FXML
	private TextField searchText;
	
	@Inject
	private NewStockSubResultModel model;
	@Inject
	private MxAlert alert;
	
	private Predicate<SubResult> pd = new Predicate<SubResult>() {
		@Override
		public boolean test(SubResult t) {
			// Filters by code only; an empty search keeps every row.
			if (t.getCode().contains(searchText.getText().trim())) {
				return true;
			}
			return false;
		}
	};
	
	private InvalidationListener invalid = ob -> {
		mlist.update(model.getList(), pd);
		tableSubNumber.sort();
	};
	
	/**
	 * Search changes call filter rather than update and do not resort the table.
	 */
	private InvalidationListener lstnSearch = ob -> mlist.filter(model.getList(),pd);

	@FXML
	public void initialize() {
		createTable();
		model.changedProperty().addListener(invalid);
		searchText.textProperty().addListener(lstnSearch);
		// Called after the change listener is attached, so a change raised by this query reaches
		// the table.
		refresh();
	}
	
	private void createTable() {
		tableSubNumber.setPlaceholder(new Label());
		TableUtils.initValueFactory(tableSubNumber);
		tableSubNumber.setItems(mlist.getList());
	}
	
	@FXML
	public void refresh() {
		model.queryNumber();
	}
	
	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableSubNumber);
	}

	@FXML
	public void exportExcel() {
		try {
			ExcelUtils.writeExcel(tableSubNumber, "配号查询");
		} catch (Exception e) {
			// Failures are logged and shown in an error alert instead of being thrown.
			logger.error("导出EXCEL异常");
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

}
