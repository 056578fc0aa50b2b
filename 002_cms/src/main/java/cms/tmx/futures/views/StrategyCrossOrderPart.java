/*
 * Shows StrategyCrossOrder rows from StrategyCrossOrderModel in a table filtered by security code.
 * Once the table is bound to mlist, initialize registers a change listener and starts a query.
 * Each model change refilters the model's list into mlist on the FX thread, and close removes the
 * listener. The view can also copy the table with its headers or export it to Excel.
 */
package cms.tmx.futures.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.StrategyCrossOrder;
import cms.tmx.futures.models.StrategyCrossOrderModel;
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

public class StrategyCrossOrderPart extends MxPart {
	private static final Logger logger = LogManager.getLogger(StrategyCrossOrderPart.class);

	private MxList<StrategyCrossOrder> mlist = new MxList<>();

	@Inject
	private StrategyCrossOrderModel model;

	@FXML
	private TableView<StrategyCrossOrder> tableCross;

	@FXML
	private TableColumn<StrategyCrossOrder, String> code;

	@FXML
	private TableColumn<StrategyCrossOrder, MxNode> market;

	@FXML
	private TextField searchText;

	@Inject
	private MxAlert alert;

	/**
	 * Matches rows whose instrument security ID contains the trimmed search text; text that is
	 * empty or only spaces matches every row, because any string contains "".
	 */
	private Predicate<StrategyCrossOrder> p = data -> {
		String text = searchText.getText().trim();
		if ((data.getInstrument().getSecId().contains(text))) {
			return true;
		} else {
			return false;
		}
	};

	/**
	 * The listener is kept in a field so that close can remove the same instance it added. The
	 * update runs through runLater because mlist backs the table's items.
	 */
	private InvalidationListener listener = ob -> Platform.runLater(() -> {
		mlist.update(model.getList(), p);
	});

	@FXML
	private void initialize() {
		createTable();

		model.changedProperty().addListener(listener);

		// The query is started after the listener is registered, so its change notice fills the
		// table.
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
	 * The code and market columns are given explicit factories that read through the nested
	 * instrument, and the table shows mlist's list, so mlist.update changes appear in it.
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
			// Any failure during export is logged and its message is shown in an error alert.
			ExcelUtils.writeExcel(tableCross, "指令查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}
}
