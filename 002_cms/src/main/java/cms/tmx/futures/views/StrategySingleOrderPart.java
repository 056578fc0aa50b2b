/*
 * Lists StrategySingleOrder rows from StrategySingleOrderModel in a table filtered by security
 * code. initialize binds the table to mlist, subscribes to the model's change property and
 * queries. On every model change, mlist is rebuilt on the FX thread from the model list through
 * the search predicate, and close unsubscribes. The copy and export actions work on the table as
 * it is shown.
 */
package cms.tmx.futures.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.StrategySingleOrder;
import cms.tmx.futures.models.StrategySingleOrderModel;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;

import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StrategySingleOrderPart extends MxPart {
	private static final Logger logger = LogManager.getLogger(StrategySingleOrderPart.class);

	private MxList<StrategySingleOrder> mlist = new MxList<>();

	@Inject
	private StrategySingleOrderModel model;

	@FXML
	private TableView<StrategySingleOrder> tableCross;

	@FXML
	private TableColumn<StrategySingleOrder, String> code;

	@FXML
	private TableColumn<StrategySingleOrder, MxNode> market;

	@FXML
	private TextField searchText;

	@Inject
	private MxAlert alert;

	/**
	 * The text is read each time a row is tested; for example " 600 " becomes "600" and matches a
	 * security ID "600519", and a blank box keeps every row.
	 */
	private Predicate<StrategySingleOrder> p = data -> {
		String text = searchText.getText().trim();
		if ((data.getInstrument().getSecId().contains(text))) {
			return true;
		} else {
			return false;
		}
	};

	/**
	 * The same listener object is passed to addListener and removeListener, which is what lets
	 * close detach it; runLater keeps the mlist change on the FX thread.
	 */
	private InvalidationListener listener = ob -> Platform.runLater(() -> {
		mlist.update(model.getList(), p);
	});

	@FXML
	private void initialize() {
		createTable();

		model.changedProperty().addListener(listener);

		// The query comes after the listener is attached, so the model's change reaches the table.
		refresh();
	}

	@PreDestroy
	private void close() {
		model.changedProperty().removeListener(listener);
	}

	@FXML
	public void refresh() {
		try {
			model.query();
		} catch (MException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The instrument-based factories for code and market are set explicitly, and the items are
	 * mlist's list, so the filtered rows are what appear.
	 */
	private void createTable() {
		TableUtils.initValueFactory(this.tableCross);

		code.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		market.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());

		tableCross.setItems(mlist.getList());
	}

	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableCross);
	}

	@FXML
	public void exportExcel() {
		try {
			// Errors from the export are logged and their message is shown in an error alert.
			ExcelUtils.writeExcel(tableCross, "指令查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}
}
