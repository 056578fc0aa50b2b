/*
 * Lists hedge tasks from HedgeTaskModel in a filtered table and lets the user start, stop, modify
 * or mark tasks finished, one at a time or for ticked rows. Model changes and search changes both
 * copy the model list while holding its lock, then hand the copy to mlist on the FX thread through
 * Platform.runLater; mlist's observable list is the table's item list, and the predicate pd
 * decides which tasks become rows. Row ticking is a per-task selected flag, set by the header
 * check box and by mouse clicks combined with Ctrl/Shift state tracked by key handlers, and read
 * by the bulk actions. initialize attaches the listeners before calling refresh, and close
 * detaches the same listener instances.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.HedgeTaskModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.trade.HedgeTask;
import cms.tmx.http.utils.RespResult;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

/**
 * 对冲单查询窗口Part
 */
public class HedgeTaskPart extends MxPart {

    /**
     * Holds the displayed rows; createTableView binds its getList() as the table items, and
     * lstnModel/lstnSearch replace its contents from a model snapshot passed through pd.
     */
    MxList<HedgeTask> mlist = new MxList<>();

    @Inject private HedgeTaskModel model;

    @FXML private CheckBox onlyUnfinished;
    @FXML private TableView<HedgeTask> tableHedge;
    @FXML private TextField searchText;
    @Inject private MxAlert alert;
    @FXML private TableColumn<HedgeTask, Object> operate;
    @FXML private TableColumn<HedgeTask, Boolean> selected;
    @FXML private TableColumn<HedgeTask, MxNode> strategyType;
    @FXML private TableColumn<HedgeTask, MxNode> hedgeStatus;
    @FXML private TableColumn<HedgeTask, String> extFundAccntId;
    @FXML private TableColumn<HedgeTask, String> extSecAccntId;

    @Inject private MObjFactory of;
    @Inject private DialogFactory df;

    /**
     * Filter shared by both listeners: when onlyUnfinished is ticked, tasks with raw status "3"
     * are dropped, then only tasks whose strategy name contains the search text ignoring case are
     * kept. Example: search "ab" keeps strategy name "XAbY", because both sides are upper-cased to
     * "AB" and "XABY" before contains is checked.
     */
    private Predicate<HedgeTask> pd = t -> {
        if (onlyUnfinished.isSelected() && t.getHedgeStatus().getRaw().equals("3")) { // 只显示未完成，但任务状态==已完成
            return false;
        }

        String name = t.getStrategyName().toUpperCase();
        String txt = searchText.getText().toUpperCase();
        if (!name.contains(txt)) {
            return false;
        }
        return true;
    };

    @Inject private MScheduler scheduler;

    /**
     * Registered on both the search text and the onlyUnfinished check box, so either change
     * re-filters the same snapshot logic; the copying work is scheduled on MScheduler rather than
     * done in the listener call itself.
     */
    private InvalidationListener lstnSearch = ob -> {
    // 搜索条件监听函数
        scheduler.schedule(event -> {
            List<HedgeTask> newList = new ArrayList<>();
            // Locks the model's list object while copying, so the snapshot stays consistent with
            // any writer that locks the same object; the copy is then used outside the lock.
            synchronized (model.getList()) {
                newList.addAll(model.getList());  // 在独立线程中，取到改变后的数据
            }

            javafx.application.Platform.runLater(() -> {
                // 在FX线程中，对mx数据进行操作
                mlist.filter(newList, pd);  // 用新的过滤条件过滤已有数据
                // refresh makes the table rebuild its cells, so status text, row highlighting and
                // the operate buttons follow the current task state even when rows themselves are
                // unchanged.
                tableHedge.refresh();
            });
        });
    };

    /**
     * 模型更新监听器
     */
    private InvalidationListener lstnModel = ob -> {
        // Runs on whichever thread fires the model's changedProperty and copies the list right
        // there, without going through the scheduler; only the mlist update is moved to the FX
        // thread.
        List<HedgeTask> newList = new ArrayList<>();

        synchronized (model.getList()) {
            newList.addAll(model.getList());
        }

        javafx.application.Platform.runLater(() -> {
            mlist.update(newList, pd);  // 在FX线程中更新数据
            tableHedge.refresh();
        });

    };

    @FXML
    public void initialize() {
        // Key handlers and table setup come before the listeners, and refresh comes last, so the
        // first query result finds the table bound and the model listener attached.
        setKey();
        createTableView();
        model.changedProperty().addListener(lstnModel);  // 为模型更新添加监听函数
        searchText.textProperty().addListener(lstnSearch);  // 为搜索关键字添加监听函数
        onlyUnfinished.selectedProperty().addListener(lstnSearch);

        refresh();
    }

    @PreDestroy
    public void close() {
        // The listeners are stored in fields so these removals pass the same instances that
        // initialize added; newly created lambdas would not match and would remain attached.
        model.changedProperty().removeListener(lstnModel);  // 移除模型更新监听函数
        searchText.textProperty().removeListener(lstnSearch);  // 移除搜索关键字监听函数
        onlyUnfinished.selectedProperty().removeListener(lstnSearch);
    }

    protected void createTableView() {
        // The three columns are dropped from the table's column list, so they are not shown even
        // though their FXML fields stay injected.
        tableHedge.getColumns().remove(strategyType);
        tableHedge.getColumns().remove(extFundAccntId);
        tableHedge.getColumns().remove(extSecAccntId);
        
        CheckBox checkBox = new CheckBox();
        selected.setGraphic(checkBox);
        // Ticking the header box sets the flag on every item currently in the table, which is the
        // filtered mlist list, so tasks hidden by pd keep their own flag.
        checkBox.selectedProperty().addListener((ob, old, now) -> {
            tableHedge.getItems().forEach(item -> {
                item.setSelected(now);
            });
        });

        selected.setSortable(false);

        // The two factories set after this call replace whatever initValueFactory put on
        // hedgeStatus cells and operate values, since each setter overwrites the previous factory.
        TableUtils.initValueFactory(tableHedge);

        hedgeStatus.setCellFactory(data -> new MxCheckBoxTableCell());
        operate.setCellValueFactory(data -> setOperate(data.getValue()));

        // An empty Label replaces JavaFX's default empty-table text, so a table with no rows shows
        // nothing.
        tableHedge.setPlaceholder(new Label());

        tableHedge.setItems(mlist.getList());  // 将mlist和table绑定
    }

    /**
     * 获取模型数据
     */
    @FXML
    public void refresh() {
        // Only triggers the model's query; results reach the table later through changedProperty
        // and lstnModel, not through a return value.
        model.query();
    }

    /**
     * Builds a fresh button box for one row; which buttons appear depends on the hedge type and
     * raw status. Example: type other than "103" with status "2" gets Start, Modify and Finish;
     * with status "1" it gets Stop and Finish; type "103" gets only Finish; any task with status
     * "3" gets no buttons.
     */
    public ReadOnlyObjectWrapper<Object> setOperate(HedgeTask task) {
        Button btnStart = new Button("启动");
        btnStart.setMinWidth(86.0);
        btnStart.getStyleClass().add("btnOperation");
        btnStart.setOnAction(event -> start(task));

        Button btnStop = new Button("停止");
        btnStop.setMinWidth(86.0);
        btnStop.getStyleClass().add("btnOperation");
        btnStop.setOnAction(event -> stop(task));

        Button btnUpdate = new Button("修改");
        btnUpdate.setMinWidth(86.0);
        btnUpdate.getStyleClass().add("btnOperation");
        btnUpdate.setOnAction(event -> update(task));

        Button btnFinish = new Button("置为已完成");
        btnFinish.setMinWidth(130.0);
        btnFinish.getStyleClass().add("btnOperation");
        btnFinish.setOnAction(event -> finish(task));

        HBox hBox = new HBox();
        hBox.setSpacing(10.0);
        hBox.setAlignment(Pos.CENTER);

        boolean isManual = task.getHedgeType().is("103");
        
        // @formatter:off
        if (!isManual && task.getHedgeStatus().getRaw().equals("2")) { hBox.getChildren().add(btnStart);}
        if (!isManual && task.getHedgeStatus().getRaw().equals("2")) { hBox.getChildren().add(btnUpdate);}
        if (!isManual && task.getHedgeStatus().getRaw().equals("1")) { hBox.getChildren().add(btnStop);}
        if (!task.getHedgeStatus().getRaw().equals("3"))             { hBox.getChildren().add(btnFinish); }
        // @formatter:on
        
        return new ReadOnlyObjectWrapper<Object>(hBox);
    }

    /**
     * Sends a one-element id list to model.start on the inherited exe executor so the request does
     * not block the FX thread; failure results and MException messages are shown through
     * Platform.runLater, while success shows nothing.
     */
    public void start(HedgeTask strategy) {
        exe.execute(() -> {
            try {
                List<String> list = new ArrayList<>();
                list.add(strategy.getTaskId());
                RespResult result = model.start(list);

                if (result.hasFailed()) {
                    Platform.runLater(() -> alert.alert(AlertType.ERROR, result.getDesc("启动")));
                }
            } catch (MException e) {
                Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
                logger.error("对冲任务启动失败：" + e.getMessage());
            }
        });
    }

    /**
     * Same flow as start, using model.stop and the "停止" failure description.
     */
    public void stop(HedgeTask task) {
        exe.execute(() -> {
            try {
                List<String> list = new ArrayList<>();
                list.add(task.getTaskId());
                RespResult result = model.stop(list);

                if (result.hasFailed()) {
                    Platform.runLater(() -> alert.alert(AlertType.ERROR, result.getDesc("停止")));
                }
            } catch (MException e) {
                Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
                logger.error("对冲任务停止失败：" + e.getMessage());
            }
        });
    }

    /**
     * setOrder runs before df.create and launch because HedgeTaskUpdateDialog's initControls reads
     * the order when its FXML is initialized; the dialog object comes from MObjFactory so its
     * injected fields are filled.
     */
    public void update(HedgeTask strategy) {
        HedgeTaskUpdateDialog obj = of.create(HedgeTaskUpdateDialog.class);
        obj.setOrder(strategy);
        MxDialog dialog = df.create(obj, "修改对冲单");
        dialog.launch();
        ButtonType type = ButtonType.OK;
    }

    /**
     * Runs model.finish on the calling thread after the confirmation, unlike start/stop which use
     * the executor; an MException is shown in an alert and logged with its stack trace.
     */
    public void finish(HedgeTask strategy) {
        boolean bFinish = alert.check(false, AlertType.CONFIRMATION, "确认将 " + strategy.getTaskId() + " 置为完成？");
        if (!bFinish) {
            return;
        }

        try {
            model.finish(strategy);
        } catch (MException e) {
            alert.alert(AlertType.ERROR, e.getMessage());
            logger.error("对冲任务置为已完成失败：", e);
        }
    }

    @FXML
    public void startAll() {
        // Only ticked rows among the currently shown items with raw status "2" are collected.
        // Example: ticked rows with statuses "2", "1", "2" send two ids in one model.start call.
        List<String> listId = new ArrayList<>();
        for (HedgeTask strategy : tableHedge.getItems()) {
            if (strategy.isSelected() && strategy.getHedgeStatus().getRaw().equals("2")) {
                listId.add(strategy.getTaskId());
            }
        }

        // When no id was collected, the error alert is shown and the method returns before
        // anything is sent.
        if (!alert.check(!listId.isEmpty(), AlertType.ERROR, "无效操作，请勾选有效（停止）的对冲任务！")) {
            return;
        }

        exe.execute(() -> {
            try {
                RespResult result = model.start(listId);

                if (result.hasFailed()) {
                    Platform.runLater(() -> alert.alert(AlertType.ERROR, result.getDesc("启动")));
                }
            } catch (MException e) {
                Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
                logger.error("对冲任务启动失败：" + e.getMessage());
            }
        });
    }

    public void stopAll() {
        // Mirrors startAll but collects ticked rows with raw status "1" and sends them to
        // model.stop.
        List<String> listId = new ArrayList<>();
        for (HedgeTask strategy : tableHedge.getItems()) {
            if (strategy.isSelected() && strategy.getHedgeStatus().getRaw().equals("1")) {
                listId.add(strategy.getTaskId());
            }
        }

        if (!alert.check(!listId.isEmpty(), AlertType.ERROR, "无效操作，请勾选有效（执行中）的对冲任务！")) {
            return;
        }

        exe.execute(() -> {
            try {
                RespResult result = model.stop(listId);

                if (result.hasFailed()) {
                    Platform.runLater(() -> alert.alert(AlertType.ERROR, result.getDesc("停止")));
                }
            } catch (MException e) {
                Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
                logger.error("对冲任务停止失败：" + e.getMessage());
            }
        });
    }

    public void finishAll() {
        // This list is used only to choose the prompt: an error message when no ticked shown row
        // has status "2", a confirmation otherwise.
        List<HedgeTask> list = new LinkedList<>();
        for (HedgeTask task : tableHedge.getItems()) {
            if (task.isSelected() && task.getHedgeStatus().getRaw().equals("2")) {
                list.add(task);
            }
        }

        AlertType type = list.isEmpty() ? AlertType.ERROR : AlertType.CONFIRMATION;
        String info = list.isEmpty() ? "无效操作，请勾选有效（停止）的对冲任务！" : "确认将勾选部分置为完成？";
        // The boolean from alert.alert decides whether finishing proceeds, for either prompt type.
        boolean bFinish = alert.alert(type, info);
        if (!bFinish) {
            return;
        }

        // Finishes each ticked shown row whose status is not "3", one model.finish call per task;
        // an MException is logged and counted in the RespResult with the task id, so later tasks
        // are still tried.
        RespResult result = new RespResult();
        for (HedgeTask strategy : tableHedge.getItems()) {
            if (strategy.isSelected() && !strategy.getHedgeStatus().getRaw().equals("3")) {
                try {
                    model.finish(strategy);
                    result.incrementSuccessed();

                } catch (MException e) {
                    logger.error(e.getMessage(), e);
                    result.incrementFailed(strategy.getTaskId() + " : " + e.getMessage());
                }
            }
        }

        // One error alert after the loop summarises every failure collected in result.
        if (result.hasFailed()) {
            alert.alert(AlertType.ERROR, result.getDesc("置为已完成"));
        }
    }

    @FXML
    public void exportExcel() {
        try {
            // Any exception from the export is caught, logged and shown in an alert instead of
            // propagating to the FXML action caller.
            ExcelUtils.writeExcel(tableHedge, "对冲任务查询", 1, tableHedge.getColumns().size() - 1);

        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(AlertType.ERROR, e.getMessage());
        }
    }

    @FXML
    protected void copy() {
        TableUtils.copyContentWithHead(tableHedge, 1, 0);
    }

    /**
     * State shared by the key and mouse handlers in setKey; lastIndex is the Shift range anchor,
     * and -1 means no anchor has been recorded.
     */
    private boolean ctrlPressed = false;
    private boolean shiftPressed = false;
    private int lastIndex = -1;

    private void setKey() {
        tableHedge.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.CONTROL) {
                ctrlPressed = true;
            }
            if (event.getCode() == KeyCode.SHIFT) {
                shiftPressed = true;
                // Pressing Shift records the index of the table's current selection as the anchor
                // for the next Shift-click; with no selection the previous anchor is kept.
                HedgeTask strategy = tableHedge.getSelectionModel().getSelectedItem();
                if (strategy != null) {
                    lastIndex = tableHedge.getItems().indexOf(strategy);
                }
            }
        });

        tableHedge.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
            if (event.getCode() == KeyCode.CONTROL) {
                ctrlPressed = false;
            }
            if (event.getCode() == KeyCode.SHIFT) {
                shiftPressed = false;
            }
        });

        // Clicks act on the row the selection model holds after the click: with Ctrl held that
        // row's tick is toggled, otherwise only that row stays ticked.
        tableHedge.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            HedgeTask strategy = tableHedge.getSelectionModel().getSelectedItem();
            if (strategy == null) {
                return;
            }

            /**
             * 1，Ctrl + 鼠标左键 可以选中多个记录。
             */
            boolean isSelect = strategy.isSelected();
            if (ctrlPressed) {
                strategy.setSelected(!isSelect);
            } else {
                // @formatter:off
                tableHedge.getItems()
                         .forEach(item -> {
                                if (item.equals(strategy)) {
                                    item.setSelected(true);
                                } else {
                                    item.setSelected(false);
                                }
                            }
                         );
                // @formatter:on
            }

            /**
             * 2，按住shift键进行鼠标选择是从上一次选的点进行选择
             */
            if (shiftPressed) {
                // With Shift held but no anchor yet, only the single-row tick above applies.
                if (lastIndex == -1) {
                    return;
                }

                int index = tableHedge.getItems().indexOf(strategy);
                
                // Ticks every row between anchor and clicked index inclusive, in either direction.
                // Example: anchor 2 and click on row 5 ticks rows 2 to 5; anchor 2 and click on
                // row 0 ticks rows 0 to 2. Rows outside the range keep the flags set above.
                if (index > lastIndex) {
                    for (int i = lastIndex; i <= index; i++) {
                        tableHedge.getItems().get(i).setSelected(true);
                    }

                } else {
                    for (int i = index; i <= lastIndex; i++) {
                        tableHedge.getItems().get(i).setSelected(true);
                    }
                }
            }
        });
    }

    /**
     * Renders the status column as plain text and adds the "highlight" pseudo-class to the whole
     * row for tasks whose raw status is not "3", so CSS can style those rows.
     */
    private class MxCheckBoxTableCell extends TableCell<HedgeTask, MxNode> {
        private final PseudoClass HIGHLIGHT = PseudoClass.getPseudoClass("highlight");

        @Override
        public void updateItem(MxNode item, boolean empty) {
            super.updateItem(item, empty);

            String text = null;
            if (!empty) {
                // The task is taken from the row because the cell's own item is only the MxNode
                // status value.
                HedgeTask task = HedgeTask.class.cast(getTableRow().getItem());
                boolean finish = task.getHedgeStatus().getRaw().equals("3");
                getTableRow().pseudoClassStateChanged(HIGHLIGHT, !finish);

                text = task.getHedgeStatus().getValue();
            }

            // Empty cells get null text, so a reused cell does not keep a previous task's status.
            setText(text);
        }
    }
}
