/*
 * Shows the hedge tasks held by HedgeTaskModel in a table and lets the user filter, check and act
 * on them. Start, stop, edit and finish requests go back to the model. The model list is copied
 * under its own lock and handed to mlist, whose list is the table's item list, so the table shows
 * a snapshot passed through the predicate pd. Start and stop run on the inherited executor and
 * post failure alerts back to the FX thread, while finish calls and the edit dialog run on the
 * caller's thread. Row checkboxes, not the table's selection model, decide which tasks the bulk
 * actions touch.
 */
package cms.tmx.futures.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.entity.trade.HedgeTask;
import cms.tmx.futures.models.HedgeTaskModel;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.query.utils.HedgeStatusCell;
import cms.tmx.query.utils.SideCell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class HedgeTaskPart extends MxPart {

    /////////////////////////////////////////
    // 查询条件
    @FXML
    private CheckBox onlyUnfinished;
    @FXML
    private TextField searchText;
    /////////////////////////////////////////
    // 表格控件
    @FXML
    private TableView<HedgeTask> tableHedge;
    @FXML
    private TableColumn<HedgeTask, MxNode> hedgeStatus;
    @FXML
    private TableColumn<HedgeTask, MxNode> hedgeOrdSide;
    @FXML
    private TableColumn<HedgeTask, Object> operate;
    @FXML
    private TableColumn<HedgeTask, Boolean> selected;

    @FXML
    private TableColumn<HedgeTask, MxNode> strategyType;

    /////////////////////////////////////////
    // 业务工具类
    @Inject
    private MxAlert alert;
    @Inject
    private MObjFactory of;
    @Inject
    private DialogFactory df;
    /////////////////////////////////////////
    // 数据
    @Inject
    private HedgeTaskModel model;
    private MxList<HedgeTask> mlist = new MxList<>();
    /**
     * A task is kept only if it passes both tests: with onlyUnfinished ticked, a raw status of "3"
     * is dropped, and the strategy name must contain the search text, ignoring case. An empty
     * search box matches every name, so with the box empty and the checkbox cleared every task is
     * kept.
     */
    private Predicate<HedgeTask> pd = (t) -> {
        if (onlyUnfinished.isSelected() && t.getHedgeStatus().getRaw().equals("3"))
            return false;
        String name = t.getStrategyName().toUpperCase();
        String txt = searchText.getText().toUpperCase();
        if (!name.contains(txt))
            return false;

        return true;
    };

    @Inject
    private MScheduler scheduler;
    /**
     * Fired by both the search text and the checkbox. The snapshot is taken in a job on the
     * scheduler, and only the filter and redraw, which touch table items, are posted to the FX
     * thread.
     */
    private InvalidationListener lstnSearch = (ob) -> {
        this.scheduler.schedule(em -> {
            List<HedgeTask> newList = new ArrayList<>();
            // The copy is made while holding the list's monitor, the same lock lstnModel takes, so
            // the two snapshots are taken one at a time.
            synchronized (model.getList()) {
                newList.addAll(model.getList());
            }
            Platform.runLater(() -> {
                this.mlist.filter(newList, pd);
                // refresh rebuilds the visible cells, so the operate column's buttons are
                // regenerated for tasks whose status changed in place.
                tableHedge.refresh();
            });
        });
    };

    /**
     * Copies on whatever thread invalidates changedProperty; only the mlist update and the redraw
     * are posted to the FX thread.
     */
    private InvalidationListener lstnModel = (ob) -> {
        List<HedgeTask> newList = new ArrayList<>();
        synchronized (model.getList()) {
            newList.addAll(model.getList());
        }
        Platform.runLater(() -> {
            mlist.update(newList, pd);
            tableHedge.refresh();
        });
    };

    private boolean ctrlPressed = false;
    private boolean shiftPressed = false;
    /**
     * Holds the row index that was selected when Shift was last pressed. It is -1 until then and
     * keeps its value after Shift is released.
     */
    private int lastIndex = -1;

    @FXML
    public void initialize() {
        setKey();
        createTableView();

        // Listeners are added after createTableView has bound the table to mlist. onlyUnfinished
        // is ticked before its listener is attached, so setting this default does not schedule a
        // search.
        model.changedProperty().addListener(lstnModel);
        searchText.textProperty().addListener(lstnSearch);
        onlyUnfinished.setSelected(true);
        onlyUnfinished.selectedProperty().addListener(lstnSearch);
        // Requests the first load; a query failure is only logged and leaves the table as it is.
        refresh();
    }

    @PreDestroy
    public void close() {
        // Removes the same listeners initialize added; lstnSearch was registered on two controls,
        // so it is removed from both.
        model.changedProperty().removeListener(lstnModel);
        searchText.textProperty().removeListener(lstnSearch);
        onlyUnfinished.selectedProperty().removeListener(lstnSearch);
    }

    protected void createTableView() {

        // The strategy type column comes from the FXML but is taken out of the table here, so it
        // is not shown.
        this.tableHedge.getColumns().remove(strategyType);

        CheckBox checkBox = new CheckBox();
        // The header checkbox checks or unchecks every row currently in the table, which is the
        // filtered list, so tasks hidden by the filter keep their checked state.
        selected.setGraphic(checkBox);
        // 设置全选/全不选
        checkBox.selectedProperty().addListener((ob, old, now) -> {
            // 全部设为选择或不选择
            tableHedge.getItems().forEach(item -> item.setSelected(now));
        });
        // 选择列不能进行排序
        selected.setSortable(false);

        TableUtils.initValueFactory(this.tableHedge);

        // Each cell value is a freshly built button box from setOperate, matching the task's
        // status when the cell is filled.
        operate.setCellValueFactory((data) -> {
            return setOperate(data.getValue());
        });

        this.hedgeStatus.setCellFactory((data) -> new HedgeStatusCell());

        this.hedgeOrdSide.setCellFactory((data) -> new SideCell());

        // An empty label replaces the default placeholder text shown when no task passes the
        // filter.
        tableHedge.setPlaceholder(new Label());
        // Binds the table to mlist's list; later changes reach it only through mlist in the two
        // listeners.
        tableHedge.setItems(mlist.getList());
    }

    @FXML
    public void refresh() {
        try {
            model.query();
        } catch (MException e) {
            this.logger.error("期货对冲任务查询失败", e);
        }
    }

    /**
     * 表格最后一列设置成按钮面板
     */
    public ReadOnlyObjectWrapper<Object> setOperate(HedgeTask strategy) {

        // Status "2" gets start, edit and mark-finished buttons, status "1" gets only stop, and
        // any other status yields an empty box. Each button acts on this row's task.
        Button btnStart = new Button("启动");
        btnStart.setMinWidth(86);
        btnStart.getStyleClass().add("btnOperation");
        btnStart.setOnAction(event -> start(strategy));

        Button btnStop = new Button("停止");
        btnStop.setMinWidth(86);
        btnStop.getStyleClass().add("btnOperation");
        btnStop.setOnAction(event -> stop(strategy));

        Button btnUpdate = new Button("修改");
        btnUpdate.setMinWidth(86);
        btnUpdate.getStyleClass().add("btnOperation");
        btnUpdate.setOnAction(event -> update(strategy));

        Button btnFinish = new Button("置为已完成");
        btnFinish.setMinWidth(130);
        btnFinish.getStyleClass().add("btnOperation");
        btnFinish.setOnAction(event -> finish(strategy));

        HBox hBox = new HBox();
        hBox.setSpacing(10);
        hBox.setAlignment(Pos.CENTER);

        // 只有”待对冲“状态可以手动启动
        if (strategy.getHedgeStatus().getRaw().equals("2")) {
            hBox.getChildren().add(btnStart);
            hBox.getChildren().add(btnUpdate);
            hBox.getChildren().add(btnFinish);

        }

        // 只有 ”对冲中“ 状态可以手动停止
        if (strategy.getHedgeStatus().getRaw().equals("1")) {
            hBox.getChildren().add(btnStop);
        }

        // Wrapped in a read-only property because the column's cell value factory must return an
        // observable value.
        return new ReadOnlyObjectWrapper<>(hBox);
    }

    /**
     * 启动对冲任务
     */
    public void start(HedgeTask strategy) {
        // The model call runs off the FX thread and returns a map of task id to failure reason.
        // When the map is empty no dialog appears. For one failed task the message is a count line
        // followed by "id:reason".
        exe.execute(() -> {
            try {
                List<String> list = new ArrayList<>();
                list.add(strategy.getTaskId());
                Map<String, String> failed = model.start(list);
                // 操作结束后弹出提示框
                if (failed.keySet().size() > 0) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("启动失败" + failed.keySet().size() + "笔\n");
                    for (String s : failed.keySet())
                        msg.append(s + ":" + failed.get(s) + "\n");
                    Platform.runLater(() -> alert.alert(AlertType.ERROR, msg.toString()));
                }

            } catch (MException e) {
                // A thrown MException is shown instead of a failure list; alerts go through
                // runLater because this code runs on the executor.
                Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
            }
        });

    }

    /**
     * 停止对冲任务
     */
    public void stop(HedgeTask task) {

        // Same flow as start, but through model.stop and with the stop failure heading.
        exe.execute(() -> {
            try {
                List<String> list = new ArrayList<>();
                list.add(task.getTaskId());
                Map<String, String> failed = model.stop(list);
                // 操作结束后弹出提示框
                if (failed.keySet().size() > 0) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("停止失败" + failed.keySet().size() + "笔\n");
                    for (String s : failed.keySet())
                        msg.append(s + ":" + failed.get(s) + "\n");
                    Platform.runLater(() -> alert.alert(AlertType.ERROR, msg.toString()));
                }

            } catch (MException e) {
                Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
            }
        });

    }

    public void update(HedgeTask strategy) {
        // The task is handed to the dialog before it is launched; saving happens in the dialog's
        // isOK, not here.
        HedgeTaskUpdateDialog updateDialog = this.of.create(HedgeTaskUpdateDialog.class);
        updateDialog.setOrder(strategy);
        MxDialog dialog = this.df.create(updateDialog, "修改对冲单");
        dialog.launch();
        ButtonType type = ButtonType.OK;
    }

    public void finish(HedgeTask strategy) {
        // Declining the confirmation returns without contacting the model. Unlike start and stop,
        // the finish call runs on the calling thread.
        boolean bFinish = this.alert.check(false, AlertType.CONFIRMATION,
                "确认将 " + strategy.getTaskId() + " 置为完成？");
        if (!bFinish)
            return;
        try {
            this.model.finish(strategy);
        } catch (MException e) {
            this.alert.alert(AlertType.ERROR, e.getMessage());
            this.logger.error(e.getMessage(), e);
        }
    }

    @FXML
    public void startAll() {
        // Only rows that are checked and in status "2" are collected. If none qualify, an empty id
        // list is still passed to model.start.
        List<String> listId = new ArrayList<>();
        // Iterates the table's items, which is the filtered list, so checked tasks hidden by the
        // filter are skipped.
        for (HedgeTask strategy : tableHedge.getItems()) {
            // 只有在页面选中，并且”待对冲“状态才允许手动触发
            if (strategy.isSelected() && strategy.getHedgeStatus().getRaw().equals("2")) {
                // 添加到触发列表
                listId.add(strategy.getTaskId());

            }
        }
        // Reports failures the same way start does, with the count covering every failed id in the
        // batch.
        exe.execute(() -> {
            try {
                Map<String, String> failed = model.start(listId);

                // 操作结束后弹出提示框
                if (failed.keySet().size() > 0) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("启动失败" + failed.keySet().size() + "笔\n");
                    for (String s : failed.keySet())
                        msg.append(s + ":" + failed.get(s) + "\n");
                    Platform.runLater(() -> alert.alert(AlertType.ERROR, msg.toString()));
                }
            } catch (MException e) {
                Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
            }
        });

    }

    public void stopAll() {
        // As in startAll, the table items are read on the FX thread before the executor task.
        List<String> listId = new ArrayList<>();
        // Mirror of startAll for status "1"; the collected ids go to model.stop.
        for (HedgeTask strategy : tableHedge.getItems()) {
            // 只有在页面选中，并且”对冲中“状态才允许手动触发
            if (strategy.isSelected() && strategy.getHedgeStatus().getRaw().equals("1")) {
                // 添加到触发列表
                listId.add(strategy.getTaskId());

            }
        }
        exe.execute(() -> {
            try {
                Map<String, String> failed = model.stop(listId);
                // 操作结束后弹出提示框
                if (failed.keySet().size() > 0) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("停止失败" + failed.keySet().size() + "笔\n");
                    for (String s : failed.keySet())
                        msg.append(s + ":" + failed.get(s) + "\n");
                    Platform.runLater(() -> alert.alert(AlertType.ERROR, msg.toString()));
                }

            } catch (MException e) {
                Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
            }

        });
    }

    public void finishAll() {
        boolean bFinish = this.alert.check(false, AlertType.CONFIRMATION, "确认将勾选部分置为完成？");
        if (!bFinish)
            return;
        StringBuilder builder = new StringBuilder();
        for (HedgeTask strategy : tableHedge.getItems()) {
            // Each checked task not already in status "3" is finished one at a time. A failure is
            // logged and recorded but does not stop the loop.
            if (strategy.isSelected() && !strategy.getHedgeStatus().getRaw().equals("3")) {
                try {
                    this.model.finish(strategy);
                } catch (MException e) {
                    this.logger.error(e.getMessage(), e);
                    builder.append(strategy.getTaskId() + " : " + e.getMessage() + "\n");
                }
            }
        }
        // Failures are shown together in one alert, one "id : message" line per task; nothing is
        // shown when every finish succeeded.
        if (!builder.toString().isEmpty())
            this.alert.alert(AlertType.ERROR, builder.toString());
    }

    @FXML
    public void exportExcel() {
        try {
            // Any exception from the export, not only MException, is logged and shown to the user.
            ExcelUtils.writeExcel(tableHedge, "对冲任务查询", 1, this.tableHedge.getColumns().size() - 1);
        } catch (Exception e) {
            this.logger.error("导出EXCEL异常", e);
            this.alert.alert(AlertType.ERROR, e.getMessage());
        }
    }

    @FXML
    protected void copy() {
        TableUtils.copyContentWithHead(this.tableHedge, 1, 0);
    }

    /**
     * 设置Table的热键
     */
    private void setKey() {
        // The modifier flags come from key events the table receives, so they change only while
        // the table has focus.
        this.tableHedge.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.CONTROL) {
                this.ctrlPressed = true;
            }
            if (event.getCode() == KeyCode.SHIFT) {
                this.shiftPressed = true;
                // Pressing Shift records the selected row as the anchor for a range; with no
                // selected row the previous anchor is kept.
                HedgeTask strategy = this.tableHedge.getSelectionModel().getSelectedItem();
                if (strategy != null)
                    this.lastIndex = this.tableHedge.getItems().indexOf(strategy);
            }
        });
        this.tableHedge.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
            if (event.getCode() == KeyCode.CONTROL) {
                this.ctrlPressed = false;
            }
            if (event.getCode() == KeyCode.SHIFT) {
                this.shiftPressed = false;
            }
        });
        // Clicks change the row checkboxes and act on the selection model's current item after the
        // click.
        this.tableHedge.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            HedgeTask strategy = this.tableHedge.getSelectionModel().getSelectedItem();
            if (strategy != null) {
                boolean isSelect = strategy.isSelected();
                // With Ctrl held the row's check is toggled and other rows keep theirs; otherwise
                // this row becomes the only checked row.
                if (this.ctrlPressed) {
                    strategy.setSelected(!isSelect);
                }
                // 单选：只保留当前行
                else {
                    // 当前行选中，其余行置为不选中
                    this.tableHedge.getItems().forEach(item -> {
                        if (item.equals(strategy))
                            item.setSelected(true);
                        else
                            item.setSelected(false);
                    });
                }

                // 多选 shift+鼠标左键
                if (this.shiftPressed) {
                    // A Shift click before any anchor has been recorded keeps the single-row
                    // result.
                    if (this.lastIndex == -1)
                        return;
                    int index = this.tableHedge.getItems().indexOf(strategy);
                    // Checks every row between the anchor and the clicked row, inclusive, in
                    // either direction. With anchor 2, a click on row 5 checks rows 2 to 5, and
                    // with anchor 5 a click on row 2 checks the same rows. Without Ctrl the
                    // earlier loop has already unchecked all other rows.
                    if (index > this.lastIndex) {
                        for (int i = this.lastIndex; i <= index; i++)
                            this.tableHedge.getItems().get(i).setSelected(true);
                    } else {
                        for (int i = index; i <= this.lastIndex; i++)
                            this.tableHedge.getItems().get(i).setSelected(true);
                    }
                }
            }
        });
    }

}
