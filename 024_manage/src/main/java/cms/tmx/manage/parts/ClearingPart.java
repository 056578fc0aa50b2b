/*
 * Shows the progress of a clearing run in a step table, trading-day fields, a system status field
 * and a log area. While the heartbeat is connected at startup, refresh polls the model once a
 * second on the scheduler thread. The model's property events then redraw the table, status and
 * log, with each listener moving its work onto the JavaFX thread through Platform.runLater.
 * Clearing is started either as a whole through startClearing or for one step through a row's
 * right-click menu. destroy cancels the poll and detaches the listeners that initialize added.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MException;
import cms.tmx.entity.ClearingInfo;
import cms.tmx.entity.ClearingStep;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.IClearingModel;
import cms.tmx.manage.heartbeat.HeartBeatMng;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClearingPart extends MxPart {
	private static final Logger logger = LogManager.getLogger(ClearingPart.class);

	@FXML
	private TableView<ClearingStep> tableClearing;
	@FXML
	private TableColumn<ClearingStep, String> colStepName;
	@FXML
	private TableColumn<ClearingStep, String> colStepNo;
	@FXML
	private TableColumn<ClearingStep, String> colFrontStepNo;
	@FXML
	private TableColumn<ClearingStep, MxNode> colStepType;
	@FXML
	private TableColumn<ClearingStep, String> colBeginTime;
	@FXML
	private TableColumn<ClearingStep, String> colEndTime;
	@FXML
	private TableColumn<ClearingStep, MxNode> colCurrStatus;
	@FXML
	private TextArea txtAreaClearing;
	@FXML
	private TextField txtLastTrdDay;
	@FXML
	private TextField txtCurTrdDay;
	@FXML
	private TextField txtStartClrDay;
	@FXML
	private TextField txtEndClrDay;
	@FXML
	private TextField txtSysStatus;

	@Inject
	private MxAlert alert;
	@Inject
	private HeartBeatMng hb;
	@Inject
	private IClearingModel model;
	/**
	 * Backing list of the step table; it is bound once in createTable and refilled by lstnTable.
	 */
	private MxList<ClearingStep> mxList = new MxList<>();

	//右击单元格显示的菜单项
	private static String MENU_ITEM_START = "启动";

	@Inject
	private ScheduledExecutorService ses;
	/**
	 * Handle of the polling task; it stays null when the heartbeat was not connected at
	 * initialize, hence the null check in destroy.
	 */
	private ScheduledFuture<?> future;

	@PreDestroy
	public void destroy() {
		if (future != null) {
			// cancel(true) also interrupts a query that is running at that moment.
			future.cancel(true);
		}
		model.clearLogNum();

		// These three were added as strong listeners, so they must be removed here; the two day
		// listeners are wrapped in WeakChangeListener and need no removal.
		model.changedProperty().removeListener(lstnTable);
		model.logChangedProperty().removeListener(lstnLog);
		model.logOverridedProperty().removeListener(lstnLogOverride);
	}

	@FXML
	public void initialize() {
		// The first poll runs at once (delay 0), and each later poll starts 1000 ms after the
		// previous one finishes, so slow queries never overlap.
		if (hb.isConnected()) {
			future = ses.scheduleWithFixedDelay(() -> refresh(),
					0, 1000, TimeUnit.MILLISECONDS);
		}

		createTable();

		ClearingInfo info = model.getStatus();
		txtLastTrdDay.setText(info.lastTradingDayProperty().getValue());
		// The weak wrapper is only reachable while the lstnLastDayChange field holds the real
		// listener, which ties its lifetime to this part.
		info.lastTradingDayProperty().addListener(new WeakChangeListener<>(lstnLastDayChange));

		txtCurTrdDay.setText(info.curTradingDayProperty().getValue());
		// The start and end clearing days both begin as the current trading day and follow it
		// through lstnCurDayChange.
		txtStartClrDay.setText(info.curTradingDayProperty().getValue());
		txtEndClrDay.setText(info.curTradingDayProperty().getValue());
		info.curTradingDayProperty().addListener(new WeakChangeListener<>(lstnCurDayChange));
		txtSysStatus.textProperty().set(model.getStatus().getSysStatus().getValue());

		// Registered after createTable, so the first step-list event already finds the table bound
		// to mxList.
		model.changedProperty().addListener(lstnTable);
		model.logChangedProperty().addListener(lstnLog);
		model.logOverridedProperty().addListener(lstnLogOverride);
	}

	private void createTable() {
		// An empty label replaces the default placeholder text shown when there are no steps.
		tableClearing.setPlaceholder(new Label());

		colStepName.setCellValueFactory(data -> data.getValue().stepNameProperty());
		// Only the step-name column uses ClearingCell, which also attaches the start menu to the
		// whole row.
		colStepName.setCellFactory(m -> new ClearingCell());
		//流水号
		colStepNo.setCellValueFactory(data -> data.getValue().stepNoProperty());
		//前置流水号
		colFrontStepNo.setCellValueFactory(data -> data.getValue().frontStepNoProperty());
		//步骤类型
		colStepType.setCellValueFactory(data -> data.getValue().stepTypeProperty());
		//开始时间
		colBeginTime.setCellValueFactory(data -> data.getValue().beginTimeProperty());
		//结束时间
		colEndTime.setCellValueFactory(data -> data.getValue().endTimeProperty());
		//当前状态
		colCurrStatus.setCellValueFactory(data -> data.getValue().currStatusProperty());

		tableClearing.setItems(mxList.getList());
	}

	/**
	 * Runs on the scheduler thread. Catching MException keeps the repeated task alive, because a
	 * scheduled task that throws is not run again.
	 */
	public void refresh() {
		try {
			model.queryStatus();
			model.queryStepList();
			model.queryLog();
		} catch (MException e) {
			logger.error(e,e);
		}
	}

	private ChangeListener<String> lstnLastDayChange = (ob, old, now) -> txtLastTrdDay.setText(now);
	private ChangeListener<String> lstnCurDayChange = (ob, old, now) -> {
		txtCurTrdDay.setText(now);
		txtStartClrDay.setText(now);
		txtEndClrDay.setText(now);
	};

	/**
	 * Events may come from the polling thread, so controls are touched only inside runLater; the
	 * step list and status are read again there rather than taken from the event.
	 */
	private InvalidationListener lstnTable = ob -> Platform.runLater(() -> {
		mxList.update(model.getStepList());
		txtSysStatus.textProperty().set(model.getStatus().getSysStatus().getValue());
	});
	private InvalidationListener lstnLog = ob -> Platform.runLater(() -> {
		txtAreaClearing.appendText(model.getLog());
	});
	/**
	 * lstnLog appends the model's log text, whereas this listener replaces the whole area with it.
	 */
	private InvalidationListener lstnLogOverride = ob -> Platform.runLater(() -> {
		txtAreaClearing.setText(model.getLog());
	});

	//逐步执行/ 执行当前步骤
	@FXML
	public void startClearing() {
		try {
			model.runClearing();
		} catch (MException e) {
			// A failed start is reported to the user in an error alert rather than logged.
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}


	private class ClearingCell extends TableCell<ClearingStep, String> {
		public ClearingCell() {

		}
		@Override
		public void updateItem(String value, boolean empty) {
			super.updateItem(value, empty);
			if (!empty) {
				// A new menu and item are built on every non-empty update and set on the row,
				// replacing the earlier menu; the handler reads getIndex() at click time, so it
				// acts on the step the row shows at that moment.
				ContextMenu tabMenu = new ContextMenu();
				MenuItem start = new MenuItem(MENU_ITEM_START);
				tabMenu.getItems().setAll(start);
				if (getTableRow() != null) {
					getTableRow().setContextMenu(tabMenu);
					start.setOnAction(event -> {
						//获取右键菜单所在TableRow行的ClearingStep信息
						ClearingStep step = (getTableView().getItems() != null && getTableView().getItems().get(getIndex()) != null) ?
								getTableView().getItems().get(getIndex()) : null;
						try {
							model.startRun(step);
						} catch (MException e) {
							alert.alert(Alert.AlertType.ERROR, e.getMessage());
						}
					});
				}
				setText(value);
			} else {
				setText("");
			}
		}
	}
}
