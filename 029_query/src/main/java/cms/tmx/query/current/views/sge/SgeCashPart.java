/*
 * Precious metal cash account query view. The injected SgeCashModel holds the account list. Each
 * change to the model copies that list and filters it into mxList, which backs the table. Typing
 * in the search box filters the model list again. initialize registers both listeners before the
 * first query, and close removes them when the part is destroyed. copy and exportExcel work on the
 * table as it is displayed.
 */
package cms.tmx.query.current.views.sge;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.http.query.sge.ObSgeCash;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.current.models.sge.SgeCashModel;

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

public class SgeCashPart extends MxPart {

	@FXML
	private TableView<ObSgeCash> tableCash;

	@FXML
	private TableColumn<ObSgeCash, Number> available;
	@FXML
	private TableColumn<ObSgeCash, Number> frozenAmount;
	@FXML
	private TextField searchText;

	@Inject
	private SgeCashModel model;

	private static final Logger logger = LogManager.getLogger(SgeCashPart.class);

	@Inject
	private MxAlert alert;

	private MxList<ObSgeCash> mxList = new MxList<>();

	/**
	 * A row is shown when premise accepts it and its investor id contains the trimmed search text,
	 * or when extend accepts it.
	 */
	private Predicate<ObSgeCash> pd = en -> {
		String text = searchText.getText().trim();
		if (!premise(en)) {
			return false;
		}
		// Because contains("") is true, an empty search box matches every row that premise
		// accepts.
		if (en.getInvestorId().contains(text)) {
			return true;
		}
		if (extend(en)) {
			return true;
		}
		return false;
	};

	/**
	 * Hook for subclasses; here it accepts every row.
	 */
	public boolean premise(ObSgeCash en) {
		return true;
	}

	/**
	 * Hook for subclasses; here it adds no extra matches.
	 */
	public boolean extend(ObSgeCash en) {
		return false;
	}

	private InvalidationListener lstnModel = ob -> refreshList();

	/**
	 * Holds the model list's lock while filtering, so the model cannot change the list mid-read.
	 */
	private InvalidationListener lstnSearch = ob -> {
		synchronized (model.getList()) {
			mxList.filter(model.getList(), pd);
		}
	};

	private void refreshList() {
		// Copies the model list under its lock, so update works on a snapshot, not on the live
		// model list.
		List<ObSgeCash> newList = Collections.synchronizedList(new ArrayList<>());
		synchronized (model.getList()) {
			newList.addAll(model.getList());
		}
		mxList.update(newList, pd);
		// 表格刷新排序
		Platform.runLater(() -> tableCash.sort());
	}

	@FXML
	public void initialize() {
		// Listeners are registered before refresh, so the first query's result also reaches the
		// table.
		listener();
		createTable();
		refresh();
	}

	private void listener() {
		model.changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);
	}

	@PreDestroy
	private void close() {
		// Removes the same listener instances that were added, so the model stops calling back
		// into this part.
		model.changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
	}

	@FXML
	public void refresh() {
		model.query();
	}

	@FXML
	public void copy() {
		TableUtils.copyContentWithHead(tableCash);
	}

	@FXML
	public void exportExcel() {
		try {
			ExcelUtils.writeExcel(tableCash, "贵金属账户查询");
		} catch (Exception e) {
			logger.error("导出EXCEL异常", e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	private void createTable() {
		TableUtils.initValueFactory(tableCash);

		available.setCellFactory(column -> {
			return new DoubleTableCell<>();
		});
		frozenAmount.setCellFactory(column -> {
			return new DoubleTableCell<>();
		});

		// The table shows the mxList list directly, so update and filter change its rows without a
		// new setItems call.
		tableCash.setItems(mxList.getList());
		tableCash.setPlaceholder(new Label());
		TableUtils.orgnizeClmWidth(tableCash);
	}

}
