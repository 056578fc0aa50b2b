/*
 * JavaFX controller that shows an SGE storage table from SgeStorageModel, narrowed by a search
 * box. initialize() attaches two listeners, sets up the columns and runs the first query. A model
 * change copies the model list and hands it to mxList with the predicate pd. A search edit
 * re-filters straight from the model list. Both paths synchronize on the model's list object, and
 * close() detaches both listeners again.
 */
package cms.tmx.query.current.views.sge;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.http.query.sge.ObSgeStorage;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.current.models.sge.SgeStorageModel;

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

public class SgeStoragePart extends MxPart {
	
	/**
	 * 库存汇总-表格
	 */
	@FXML
	private TableView<ObSgeStorage> tableStorage;
	
	@FXML
	private TableColumn<ObSgeStorage, String> investorId;
	
	@FXML
	private TableColumn<ObSgeStorage, String> secId;
	
	@FXML
	private TableColumn<ObSgeStorage, String> secName;
	
	@FXML
	private TableColumn<ObSgeStorage, Number> balance;
	
	@FXML
	private TableColumn<ObSgeStorage, Number> available;
	
	@FXML
	private TableColumn<ObSgeStorage, Number> frozenQty;
	
	@FXML
	private TableColumn<ObSgeStorage, Number> impawnIn;
	
	@FXML
	private TableColumn<ObSgeStorage, Number> takeOut;
	
	@FXML
	private TableColumn<ObSgeStorage, Number> lawFrozen;
	
	@FXML
	private TableColumn<ObSgeStorage, Number> pledge;
	
	@FXML
	private TableColumn<ObSgeStorage, Number> transOut;
	
	
	/**
	 * 搜索文本框
	 */
	@FXML
	private TextField searchText;
	
	
	/**
	 * Source of the rows; its list object is also the monitor both listeners lock on.
	 */
	@Inject
	private SgeStorageModel model;
	
	private static final Logger logger = LogManager.getLogger(SgeStoragePart.class);
	
	@Inject
	private MxAlert alert;

	/**
	 * 查询表格数据
	 */
	private MxList<ObSgeStorage> mxList = new MxList<>();
	
	/**
	 * 默认
	 */
	public boolean premise(ObSgeStorage cash) {
		// Checked before the text match; returning false hides a row whatever the search text. It
		// is public and non-final, so a subclass can narrow the rows; here every row passes.
		return true;
	}

	/**
	 * 默认
	 */
	public boolean extend(ObSgeStorage cash) {
		// Second chance after the code and name match fails; returning true keeps such a row
		// anyway. Here it never does.
		return false;
	}
	
	/**
	 * 模糊查找
	 */
	private Predicate<ObSgeStorage> pd = en -> {
		// Trimmed on every test, so " 60 " searches for "60". An empty box gives "", which
		// contains() finds in any string, so then every row passing premise is kept.
		String text = searchText.getText().trim();
		if (!premise(en))
			return false;
		
		// Case-sensitive substring match on the instrument's secId or symbol; a secId "600519"
		// matches the text "60".
		if (en.getInstrument().getSecId().contains(text) || en.getInstrument().getSymbol().contains(text))
			return true;
		if (extend(en))
			return true;
		return false;
	};
	
	/**
	 * 变化处理
	 */
	private InvalidationListener lstnModel = ob -> refreshList();
	
	
	/**
	 * Re-filters from the live model list rather than a copy, so it holds the list's monitor for
	 * the whole filter, the same monitor refreshList takes.
	 */
	private InvalidationListener lstnSearch = ob -> {
		synchronized (model.getList()) {
			mxList.filter(model.getList(), pd);
		}
	};
	
	private void refreshList() {
		// The copy is taken under the lock, which is released before mxList.update runs, so the
		// lock is held only while copying.
		List<ObSgeStorage> newList = Collections.synchronizedList(new ArrayList<ObSgeStorage>());
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}
		mxList.update(newList, pd);
		// Platform.runLater queues the sort on the JavaFX application thread, so it runs there
		// even when the model signals from another thread.
		Platform.runLater(() -> tableStorage.sort());
	}
	
	@FXML
	public void initialize() {
		// Listeners go on before the first query, so any change the model signals from then on
		// reaches refreshList.
		listener();
		createTable();
		refresh();
	}
	
	
	private void listener() {
		model.changedProperty().addListener(lstnModel);
		
		searchText.textProperty().addListener(lstnSearch);
	}
	
	@SuppressWarnings("unused")
	@PreDestroy
	private void close() {
		// Removing the listeners stops the model's property from keeping references to this part
		// after teardown.
		model.changedProperty().removeListener(lstnModel);
		
		searchText.textProperty().removeListener(lstnSearch);
	}
	
	/**
	 * 刷新
	 */
	@FXML
	public void refresh() {
		// Only starts the model query; the table changes later, through lstnModel.
		model.query();
	}
	
	
	/**
	 * 复制
	 */
	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableStorage);
	}
	
	/**
	 * 导出EXCEL
	 */
	@FXML
	public void exportExcel() {
		try {
			// Any failure is logged and then shown to the user as an error alert carrying the
			// exception message.
			ExcelUtils.writeExcel(tableStorage, "贵金属库存查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}
	
	/**
	 * 列表
	 */
	private void createTable() {
		investorId.setCellValueFactory(data -> data.getValue().investorIdProperty());
		// Code and name are read through getInstrument() rather than from the row itself.
		secId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
		secName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
		balance.setCellValueFactory(data -> data.getValue().balanceProperty());
		// Only balance and available get DoubleTableCell; the other number columns use the default
		// cell.
		balance.setCellFactory(data-> new DoubleTableCell());
		available.setCellValueFactory(data -> data.getValue().availableProperty());
		available.setCellFactory(data-> new DoubleTableCell());
		frozenQty.setCellValueFactory(data -> data.getValue().frozenQtyProperty());
		impawnIn.setCellValueFactory(data -> data.getValue().impawnInProperty());
		takeOut.setCellValueFactory(data -> data.getValue().takeOutProperty());
		lawFrozen.setCellValueFactory(data -> data.getValue().lawFrozenProperty());
		pledge.setCellValueFactory(data -> data.getValue().pledgeProperty());
		transOut.setCellValueFactory(data -> data.getValue().transOutProperty());
		// The table shows mxList's list, so it reflects whatever refreshList and the search
		// listener leave there.
		tableStorage.setItems(mxList.getList());
		// An empty Label replaces JavaFX's default empty-table text, so an empty result shows a
		// blank table.
		tableStorage.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableStorage);
	}
}
