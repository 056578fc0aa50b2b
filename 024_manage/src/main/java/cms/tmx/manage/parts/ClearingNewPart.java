/*
 * Drives a clearing-process panel: trading-day fields, a system status field, a table of clearing
 * steps and a log area, all fed from IClearingNewModel. initialize copies the current model values
 * into the view, then registers listeners that push later model changes onto the FX thread through
 * Platform.runLater. close removes the strong listeners and resets the model's log state, so the
 * next opened panel starts with a full log. A whole clearing run starts from startClearing, and a
 * single step starts from the row context menu.
 */
package cms.tmx.manage.parts;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MException;
import cms.tmx.entity.ClearingNewInfo;
import cms.tmx.entity.ClearingNewStep;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.IClearingNewModel;
import cms.tmx.manage.heartbeat.HeartBeatMng;

import java.util.concurrent.ScheduledExecutorService;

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

public class ClearingNewPart extends MxPart {

    private static final Logger logger = LogManager.getLogger(ClearingNewPart.class);

    @FXML
    private TableView<ClearingNewStep> tableClearing;
    @FXML
    private TableColumn<ClearingNewStep, String> colStepName;
    @FXML
    private TableColumn<ClearingNewStep, String> colStepNo;
    @FXML
    private TableColumn<ClearingNewStep, String> colFrontStepNo;
    @FXML
    private TableColumn<ClearingNewStep, MxNode> colStepType;
    @FXML
    private TableColumn<ClearingNewStep, String> colBeginTime;
    @FXML
    private TableColumn<ClearingNewStep, String> colEndTime;
    @FXML
    private TableColumn<ClearingNewStep, String> colAttachment;
    @FXML
    private TableColumn<ClearingNewStep, MxNode> colCurrStatus;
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
    private IClearingNewModel model;

    /**
     * Backing list of the table, replaced with the model's step list on every model change.
     */
    private MxList<ClearingNewStep> mxList = new MxList<>();

    private static String MENU_ITEM_START = "启动";

    @Inject
    private ScheduledExecutorService ses;

    /**
     * The two day listeners are kept as fields because they are registered only through
     * WeakChangeListener; without this strong reference they could be garbage-collected and stop
     * firing.
     */
    private ChangeListener<String> lstnLastDayChange = (ob, old, now) -> txtLastTrdDay.setText(now);

    /**
     * The current trading day is also copied into the start and end clearing-day fields.
     */
    private ChangeListener<String> lstnCurDayChange = (ob, old, now) -> {
        txtCurTrdDay.setText(now);
        txtStartClrDay.setText(now);
        txtEndClrDay.setText(now);
    };

    /**
     * The invalidation can fire on any thread, so the table and status update is deferred to the
     * FX thread.
     */
    private InvalidationListener lstnTable = ob -> Platform.runLater(() -> {
        mxList.update(model.getStepList());
        txtSysStatus.textProperty().set(model.getStatus().getSysStatus().getValue());
    });

    private InvalidationListener lstnLog = ob -> Platform.runLater(() -> {
        // The first push after the panel opens replaces the area content with the model's log;
        // each later push appends the model's log text.
        if (model.isFirstPush()) {
            txtAreaClearing.setText("");
            txtAreaClearing.appendText(model.getLog());
            model.setFirstPush(false);
        } else {
            txtAreaClearing.appendText(model.getLog());
        }
    });

    /**
     * An override replaces the whole log text instead of appending to it.
     */
    private InvalidationListener lstnLogOverride = ob -> Platform.runLater(() -> txtAreaClearing.setText(model.getLog()));

    @PreDestroy
    public void close() {
        // Resetting the log counter and firstPush here makes the next panel start from a fresh,
        // full log. The weakly wrapped day listeners need no removal.
        model.clearLogNum();
        model.setFirstPush(true);
        model.changedProperty().removeListener(lstnTable);
        model.logChangedProperty().removeListener(lstnLog);
        model.logOverridedProperty().removeListener(lstnLogOverride);
    }

    @FXML
    public void initialize() {
        createTable();
        // Current values are written before the listeners are added, so the view shows the present
        // state first and then follows changes.
        ClearingNewInfo info = model.getStatus();
        txtLastTrdDay.setText(info.lastTradingDayProperty().getValue());
        info.lastTradingDayProperty().addListener(new WeakChangeListener<>(lstnLastDayChange));
        txtCurTrdDay.setText(info.curTradingDayProperty().getValue());
        txtStartClrDay.setText(info.curTradingDayProperty().getValue());
        txtEndClrDay.setText(info.curTradingDayProperty().getValue());
        info.curTradingDayProperty().addListener(new WeakChangeListener<>(lstnCurDayChange));

        txtSysStatus.textProperty().set(model.getStatus().getSysStatus().getValue());

        model.changedProperty().addListener(lstnTable);
        model.logChangedProperty().addListener(lstnLog);
        model.logOverridedProperty().addListener(lstnLogOverride);

        // The initial query is made only while the heartbeat is connected.
        if (hb.isConnected()) {
            refresh();
        }
    }

    private void createTable() {
        tableClearing.setPlaceholder(new Label());
        colStepName.setCellValueFactory(data -> data.getValue().stepNameProperty());
        colStepName.setCellFactory(column -> new ClearingCell());
        colStepNo.setCellValueFactory(data -> data.getValue().stepNoProperty());
        colFrontStepNo.setCellValueFactory(data -> data.getValue().frontStepNoProperty());
        colStepType.setCellValueFactory(data -> data.getValue().stepTypeProperty());
        colBeginTime.setCellValueFactory(data -> data.getValue().beginTimeProperty());
        colEndTime.setCellValueFactory(data -> data.getValue().endTimeProperty());
        colAttachment.setCellValueFactory(data -> data.getValue().attachmentProperty());
        colCurrStatus.setCellValueFactory(data -> data.getValue().currStatusProperty());
        tableClearing.setItems(mxList.getList());
    }

    /**
     * Each query has its own try, so a failed status query does not skip the step list; failures
     * are only logged.
     */
    public void refresh() {
        try {
            model.queryStatus();
        } catch (MException e) {
            logger.error(e.getMessage(), e);
        }
        try {
            model.queryStepList();
        } catch (MException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @FXML
    public void startClearing() {
        try {
            model.runClearing();
        } catch (MException e) {
            // The failure is logged with a message prefix and also shown to the user as an error
            // alert.
            logger.error(new StringBuilder("新框架一键清算失败").append(e.getMessage()).toString(), e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    private class ClearingCell extends TableCell<ClearingNewStep, String> {
        public ClearingCell() {
        }

        @Override
        public void updateItem(String value, boolean empty) {
            super.updateItem(value, empty);
            if (!empty) {
                // A one-item context menu is built on each update and attached to the row, so
                // right-clicking any non-empty row offers to start that row's step.
                ContextMenu tabMenu = new ContextMenu();
                MenuItem start = new MenuItem(MENU_ITEM_START);
                tabMenu.getItems().setAll(start);
                if (getTableRow() != null) {
                    getTableRow().setContextMenu(tabMenu);
                    start.setOnAction(event -> {
                        // The step is taken from the table items at this cell's index, and is null
                        // when the items or the entry are missing.
                        ClearingNewStep step = (getTableView().getItems() != null && getTableView().getItems().get(getIndex()) != null) ? getTableView().getItems().get(getIndex()) : null;
                        try {
                            model.startRun(step);
                        } catch (MException e) {
                            logger.error(new StringBuilder("新框架单步清算失败").append(step.getStepNo()).append(step.getStepName()).append(e.getMessage()).toString(), e);
                            alert.alert(Alert.AlertType.ERROR, e.getMessage());
                        }
                    });
                }
                setText(value);

            } else {
                // Empty cells show no text.
                setText("");
            }
        }
    }
}
