/*
 * Shows hedge tasks in a JavaFX table whose rows are a filtered copy of the model's task list.
 * Model change notifications and edits to the search box or the checkbox each take a snapshot of
 * the model list while locked on it. They then pass that snapshot and the predicate to mlist on
 * the JavaFX thread. initialize wires the columns, registers the listeners and starts a query, and
 * close detaches the same listener instances. Export and copy read straight from the table.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.XswapHedgeTaskModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.trade.XswapHedgeTask;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class XswapHedgeTaskPart extends MxPart {

	@SuppressWarnings("unchecked")
	@FXML private TableView<XswapHedgeTask> tableHedge;
	@FXML private TableColumn<XswapHedgeTask, String> taskId;
	@FXML private TableColumn<XswapHedgeTask, String> strategyName;
	@FXML private TableColumn<XswapHedgeTask, MxNode> hedgeStatus;
	@FXML private TableColumn<XswapHedgeTask, String> code;
	@FXML private TableColumn<XswapHedgeTask, Number> execQty;
	@FXML private TableColumn<XswapHedgeTask, Number> execPrice;
	@FXML private TableColumn<XswapHedgeTask, String> hedgeCode1;
	@FXML private TableColumn<XswapHedgeTask, MxNode> hedgeOrdSide1;
	@FXML private TableColumn<XswapHedgeTask, Number> hedgePrice1;
	@FXML private TableColumn<XswapHedgeTask, String> hedgeCode2;
	@FXML private TableColumn<XswapHedgeTask, MxNode> hedgeOrdSide2;
	@FXML private TableColumn<XswapHedgeTask, Number> hedgePrice2;
	
	@Inject private XswapHedgeTaskModel model;
	
	@FXML private CheckBox onlyUnfinished;
	@FXML private TextField searchText;
	@Inject private MxAlert alert;
	/**
	 * Holds the rows the table displays; it is changed only inside Platform.runLater blocks.
	 */
	MxList<XswapHedgeTask> mlist = new MxList<XswapHedgeTask>();
	
	// Hides finished tasks (status 2 or 3) when requested and matches the strategy name against the search text
	private Predicate<XswapHedgeTask> pd = (t -> {
		
		// The raw status code is tested, not the node shown in the status column.
		String status = t.getHedgeStatus().getRaw();
		if(onlyUnfinished.isSelected() && StringUtils.belongto(status, "2", "3"))
			return false;
		
		// Both sides are upper-cased so the match ignores case, and an empty search text matches
		// every name because contains("") is true.
		String name = t.getStrategyName().toUpperCase();
		String txt = searchText.getText().toUpperCase();
		if(!name.contains(txt))
			return false;

		return true;
	});
	@Inject private MScheduler scheduler;
	/**
	 * Search and checkbox changes hand their work to the scheduler instead of running it in the
	 * listener itself.
	 */
	private InvalidationListener lstnSearch = ob -> scheduler.schedule(e -> {
		List<XswapHedgeTask> newList = new ArrayList<>();
		// The copy is made while holding the list's monitor, so it is not read mid-change by code
		// that also synchronizes on that list.
		synchronized(model.getList()) {
			newList.addAll(model.getList());
		}
		// Table items may only be changed on the JavaFX Application Thread, so the filtering is
		// posted there.
		Platform.runLater( () -> {
			mlist.filter(newList, pd);
			tableHedge.refresh();
		});
	});
	/**
	 * Model changes copy the list directly in the notifying thread and then call update rather
	 * than filter.
	 */
	private InvalidationListener lstnModel = ob -> {
		List<XswapHedgeTask> newList = new ArrayList<>();
		synchronized(model.getList()) {
			newList.addAll(model.getList());
		}
		Platform.runLater( () -> {
			mlist.update(newList, pd);
			tableHedge.refresh();
		});
	};
	
	@FXML public void initialize() {
		createTable();
		// Listeners are attached before the first query so its change notification reaches the
		// table.
		model.changedProperty().addListener(lstnModel);
		searchText.textProperty().addListener(lstnSearch);
		onlyUnfinished.selectedProperty().addListener(lstnSearch);
		refresh();
	}
	
	@PreDestroy
	public void close() {
		// The exact listener instances added in initialize must be removed, or the model keeps a
		// reference to this part.
		model.changedProperty().removeListener(lstnModel);
		searchText.textProperty().removeListener(lstnSearch);
		onlyUnfinished.selectedProperty().removeListener(lstnSearch);
	}
	
	@SuppressWarnings("unchecked")
	protected void createTable() {

		taskId.setCellValueFactory(data -> data.getValue().taskIdProperty());
		strategyName.setCellValueFactory(data -> data.getValue().strategyNameProperty());
		hedgeStatus.setCellValueFactory(data -> data.getValue().hedgeStatusProperty());
		code.setCellValueFactory(data -> data.getValue().codeProperty());
		execQty.setCellValueFactory(data -> data.getValue().execQtyProperty());
		execPrice.setCellValueFactory(data -> data.getValue().execPriceProperty());
		execPrice.setCellFactory( column -> new DoubleTableCell(3));
		hedgeCode1.setCellValueFactory(data -> data.getValue().hedgeCode1Property());
		hedgeOrdSide1.setCellValueFactory(data -> data.getValue().hedgeOrdSide1Property());
		hedgeOrdSide1.setCellFactory( cell -> new SideCell());
		hedgePrice1.setCellValueFactory(data -> data.getValue().hedgePrice1Property());
		hedgePrice1.setCellFactory( column -> new DoubleTableCell(4));
		hedgeCode2.setCellValueFactory(data -> data.getValue().hedgeCode2Property());
		hedgeOrdSide2.setCellValueFactory(data -> data.getValue().hedgeOrdSide2Property());
		hedgeOrdSide2.setCellFactory( cell -> new SideCell());
		hedgePrice2.setCellValueFactory(data -> data.getValue().hedgePrice2Property());
		hedgePrice2.setCellFactory( column -> new DoubleTableCell(4));
		// An empty Label replaces the default placeholder text shown when no rows match.
		tableHedge.setPlaceholder(new Label());
		// The table is bound to mlist's list, so the listeners only need to change mlist.
		tableHedge.setItems(mlist.getList());
	}
	
	@FXML public void refresh() {
		// The table is not touched here; results arrive through the model's changedProperty
		// listener.
		model.query();
	}
	
	@FXML public void exportExcel() {
		try {
			ExcelUtils.writeOneOrTwoHeadExcel(tableHedge,  "对冲任务查询");
		}catch(Exception e) {
			logger.error("导出EXCEL异常", e);
			// A failed export is logged and its message is shown to the user instead of being
			// thrown.
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}
	
	@FXML protected void copy() {
		TableUtils.copyContentWithTwoHead(tableHedge, 0, 0);
	}

}
