/*
 * Shows algorithmic parent orders and their child orders in a tree table, with a checkbox column
 * for choosing which to cancel. initialize builds the columns with the tree root from the model,
 * runs one query, binds the search box to the model, and starts a query that repeats every 2
 * seconds on the injected executor. Each repeat refreshes the table on the FX thread and briefly
 * shows any query error. Checkbox cells record checked tree items in treeListAlgo. orderCancel
 * reads that list and sends one cancel per distinct selected algo id, and about 2 seconds later
 * cancleResult clears the list, queries again and unchecks the top-level rows.
 */
package futures.arbitrage.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.EditTreeTableCell;
import cms.tmx.entity.trade.AlgoCtpOrder;
import cms.tmx.javafx.MxPart;
import cms.tmx.utils.StringUtils;

import futures.arbitrage.models.FutureArbitrageOrderModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.paint.Color;
import javafx.util.Callback;
import javafx.util.Duration;

import javax.inject.Inject;

public class FutureArbitrageOrderPart extends MxPart {
    /**
     * Row pseudo-classes set by the checkbox cells: mselected follows the checkbox, and treeLeaf
     * or treeNotLeaf depends on whether the row's tree item is a leaf. Empty rows clear all three.
     */
    protected static final PseudoClass pcMxSelected = PseudoClass.getPseudoClass("mselected");
    protected static final PseudoClass LEAF = PseudoClass.getPseudoClass("treeLeaf");
    protected static final PseudoClass NOT_LEAF = PseudoClass.getPseudoClass("treeNotLeaf");

    /* view control */
    @FXML private TextField txtSearch;

    @FXML private TreeTableView<AlgoCtpOrder> treeTableViewAlgo;

    @FXML protected TreeTableColumn<AlgoCtpOrder, Boolean> colCheckBox;
    @FXML private TreeTableColumn<AlgoCtpOrder, String> algoId;
    @FXML private TreeTableColumn<AlgoCtpOrder, String> orderId;
    @FXML private TreeTableColumn<AlgoCtpOrder, String> code;
    @FXML private TreeTableColumn<AlgoCtpOrder, String> name;
    @FXML private TreeTableColumn<AlgoCtpOrder, String> side;
    @FXML private TreeTableColumn<AlgoCtpOrder, String> time;
    @FXML private TreeTableColumn<AlgoCtpOrder, String> status;
    @FXML private TreeTableColumn<AlgoCtpOrder, String> errInfo;
    @FXML private TreeTableColumn<AlgoCtpOrder, String> trader;
    @FXML private TreeTableColumn<AlgoCtpOrder, Number> price;
    @FXML private TreeTableColumn<AlgoCtpOrder, Number> count;
    @FXML private TreeTableColumn<AlgoCtpOrder, Number> percent;
    @FXML private Label lbQueryErr;
    @FXML private Button btnOrderCancel;

    @Inject private MxAlert alert;
    @Inject private FutureArbitrageOrderModel model;

    @Inject private ScheduledExecutorService ses;
    private ScheduledFuture<?> scheduledFuture;

    /**
     * Static, so it is shared by every instance: once any instance starts the periodic query, no
     * other instance starts a second one. This class never sets it back to false.
     */
    public static boolean isStart = false;

    /**
     * Period in seconds of the repeating query scheduled in startQuery.
     */
    private static final int DEFAULT_SECONDS  = 2;

    /* bean */
    private List<TreeItem<AlgoCtpOrder>> treeListAlgo= new ArrayList<>();
    /**
     * Refreshes the whole table when a parent row expands or collapses. Using one shared instance
     * lets a cell remove it before adding it, so each parent's expanded property holds at most one
     * copy.
     */
    private final ChangeListener<Boolean> expandLst = (observable, oldValue, newValue) -> treeTableViewAlgo.refresh();
    /**
     * Scratch lists that orderCancel clears and rebuilds on every call.
     */
    private List<AlgoCtpOrder> listAlgo = new ArrayList<>();
    private List<String> listAlgoId = new ArrayList<>();

    /* util */
    private String errRsInfo;

    /**
     * Each updateItem builds a new CheckBox, binds it both ways to the row item's selected
     * property, and disables it while the item's canCancel is false. Leaf and parent rows then get
     * different selection handling.
     */
    protected Callback<TreeTableColumn<AlgoCtpOrder, Boolean>, TreeTableCell<AlgoCtpOrder, Boolean>> checkBoxFactory =
            column -> new TreeTableCell<AlgoCtpOrder, Boolean>() {
                @Override
                public synchronized void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);
                    final TreeTableRow<AlgoCtpOrder> row = getTreeTableRow();

                    // The row item can be null on a non-empty cell. In that case the leaf
                    // pseudo-classes are cleared and no checkbox is shown.
                    final AlgoCtpOrder rowItem = row.getItem();
                    final TreeItem<AlgoCtpOrder> treeItem = row.getTreeItem();

                    if (empty) {
                        setGraphic(null);
                        setText(null);
                        row.pseudoClassStateChanged(NOT_LEAF, false);
                        row.pseudoClassStateChanged(LEAF, false);
                        row.pseudoClassStateChanged(pcMxSelected, false);
                    } else {
                        if (rowItem != null) {
                            final CheckBox checkBox = new CheckBox();

                            checkBox.selectedProperty().bindBidirectional(rowItem.selectedProperty());
                            checkBox.disableProperty().bind(rowItem.canCancelProperty().not());

                            // Returning here skips setGraphic, so a row without a tree item shows
                            // no checkbox.
                            if (treeItem == null) {
                                return;
                            }

                            // Checking a leaf selects its row and adds its tree item to
                            // treeListAlgo. Unchecking clears the whole table selection, not only
                            // this row, and removes the item from the list.
                            if (treeItem.isLeaf()) {
                                checkBox.selectedProperty()
                                        .addListener((observable, oldValue, newValue) -> {
                                            row.pseudoClassStateChanged(pcMxSelected, newValue);
                                            if (newValue) {
                                                treeTableViewAlgo.getSelectionModel().select(treeItem);
                                                treeListAlgo.add(treeItem);
                                            } else {
                                                treeTableViewAlgo.getSelectionModel().clearSelection();
                                                treeListAlgo.remove(treeItem);
                                            }
                                        });

                                row.pseudoClassStateChanged(LEAF, true);
                                row.pseudoClassStateChanged(NOT_LEAF, false);
                            } else {
                                // Parent rows behave like leaves and also refresh the table when
                                // checked. On uncheck, every cancellable child copies the parent's
                                // selected value, which is now false, so those children become
                                // unchecked too.
                                checkBox.selectedProperty()
                                        .addListener((observable, oldValue, newValue) -> {
                                            getTreeTableRow().pseudoClassStateChanged(pcMxSelected, newValue);
                                            if (newValue) {
                                                treeTableViewAlgo.getSelectionModel().select(treeItem);
                                                treeListAlgo.add(treeItem);
                                                treeTableViewAlgo.refresh();
                                            } else {
                                                treeTableViewAlgo.getSelectionModel().clearSelection();
                                                treeListAlgo.remove(treeItem);
                                                treeItem.getChildren().forEach(each -> {
                                                    if(each.getValue().isCanCancel()) {
                                                        each.getValue().setSelected(treeItem.getValue().isSelected());
                                                    }
                                                });
                                            }
                                        });

                                // Removing before adding keeps a single listener even though
                                // updateItem runs many times for the same tree item.
                                treeItem.expandedProperty().removeListener(expandLst);
                                treeItem.expandedProperty().addListener(expandLst);
                                // The action fires after the bound selected state has already
                                // toggled, so each cancellable child copies the parent's new
                                // state. Children that cannot be cancelled are left as they are.
                                checkBox.setOnAction(event -> {
                                    treeItem.getChildren().forEach(each -> {
                                        if(each.getValue().isCanCancel()) {
                                            each.getValue()
                                                    .setSelected(treeItem.getValue().isSelected());
                                        }
                                    });
                                });

                                // The inverse of the new disabled value is written into each
                                // child's canCancel. When the parent becomes disabled, its children
                                // are marked non-cancellable, and the reverse when it is enabled.
                                checkBox.disableProperty().addListener((observable, oldValue, newValue) -> {
                                    treeItem.getChildren().forEach(each -> {
                                        each.getValue().setCanCancel(!newValue);
                                    });
                                });

                                treeItem.getChildren().forEach(each -> {
                                    each.getValue().setCanCancel(each.getValue().isCanCancel());
                                });

                                row.pseudoClassStateChanged(NOT_LEAF, true);
                                row.pseudoClassStateChanged(LEAF, false);
                            }

                            setGraphic(checkBox);
                        } else {
                            row.pseudoClassStateChanged(NOT_LEAF, false);
                            row.pseudoClassStateChanged(LEAF, false);
                        }
                    }
                }

            };


    @FXML
    private void initialize() {
        // createTable runs first so the table has its root and columns before the first query
        // fills the model.
        createTable();
        refresh();
        addListener();
        startQuery();
    }

    private void addListener() {
        txtSearch.textProperty().bindBidirectional(model.searchAlgoProperty());
    }

    /**
     * Starts the repeating query only once, guarded by the static isStart. The initial delay is 0,
     * so a second query runs right after the one in initialize. model.algoQuery runs on the
     * executor thread, and all control updates go through Platform.runLater.
     */
    public void startQuery() {
        if(!isStart) {
            isStart = true;

            ses.scheduleAtFixedRate(() -> {
                model.algoQuery();

                Platform.runLater(() -> {
                    treeTableViewAlgo.refresh();
                    treeTableViewAlgo.layout();

                    // When the model reports an error, the label shows it in red, and a one-shot
                    // Timeline clears and hides it after 5000 ms.
                    if(!StringUtils.isEmpty(model.getQueryErr())) {
                        lbQueryErr.setVisible(true);
                        lbQueryErr.setTextFill(Color.RED);
                        lbQueryErr.setText(model.getQueryErr());


                        Timeline animation = new Timeline(new KeyFrame(Duration.millis(5 * 1000), event -> {
                            lbQueryErr.setText("");
                            lbQueryErr.setVisible(false);
                        }));
                        animation.setCycleCount(1);
                        animation.setAutoReverse(false);
                        animation.play();
                    }
                });
            }, 0, DEFAULT_SECONDS, TimeUnit.SECONDS);
        }
    }

    @FXML
    private void createTable() {
        colCheckBox.setCellFactory(checkBoxFactory);
        // The cell value is the item's own selectedProperty, so the checkbox cells follow changes
        // made through the model.
        colCheckBox.setCellValueFactory(
                (TreeTableColumn.CellDataFeatures<AlgoCtpOrder, Boolean> data) -> data.getValue().getValue().selectedProperty());

        // algoId uses the collapsible cell, which shows text only on top-level rows.
        algoId.setCellFactory(column -> new MClpsTreeTableCell<>());
        algoId.setCellValueFactory(data -> data.getValue().getValue().algoIdProperty());
        // These columns wrap values copied when the cell is built, so they change only on a table
        // refresh. status and errInfo below bind to the item's own properties and update as those
        // properties change.
        orderId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getValue().getOrderId()));
        code.setCellValueFactory(data -> new SimpleStringProperty(getCode(data.getValue().getValue().getSecId())));
        name.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getValue().getSecName()));
        side.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getValue().getSide().getValue()));

        price.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getValue().getPrice()));
        // Prices are shown through EditTreeTableCell with precision 3.
        price.setCellFactory(column -> new PriceCell(3));
        count.setCellValueFactory(data -> new SimpleIntegerProperty(data.getValue().getValue().getOrderQty()));
        percent.setCellValueFactory(data -> getPercent(data.getValue().getValue().getDonePercent()));
        time.setCellValueFactory(data -> getTime(data.getValue().getValue().getOrdTime()));

        status.setCellValueFactory(data -> data.getValue().getValue().statusValueProperty());
        errInfo.setCellValueFactory(data -> data.getValue().getValue().errInfoProperty());
        trader.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getValue().getUserId()));

        // The root is hidden, so its children appear as the top-level rows.
        treeTableViewAlgo.setRoot(model.getRootNode());
        treeTableViewAlgo.setShowRoot(false);
    }

    private DoubleProperty getPercent(double percent) {
        final int scale = 2;
        // The percent is formatted by StringUtils.toThousands with scale 2, and the resulting
        // string is parsed back into a double.
        return new SimpleDoubleProperty(Double.parseDouble(StringUtils.toThousands(String.valueOf(percent), scale)));
    }

    // 截取下单时间，不要后边毫秒唯
    private StringProperty getTime(String ordTime) {
        // An empty time gives an empty string. Otherwise the first 8 characters are kept, for
        // example "09:30:15.123" becomes "09:30:15". A non-empty string shorter than 8 characters
        // makes substring throw.
        if(ordTime.isEmpty())
            return new SimpleStringProperty("");
        return new SimpleStringProperty(ordTime.substring(0, 8));
    }

    // 将secId截取成真正得合约代码
    private String getCode(String secId) {
        // Returns everything after the first underscore, for example "X_rb2105" gives "rb2105" and
        // "a_b_c" gives "b_c". Ids without an underscore are returned unchanged.
        if(secId.contains("_")) {
            final String beforeId = secId.substring(0, secId.indexOf("_"));
            final String realContractId = secId.substring(beforeId.length() + 1, secId.length());

            return realContractId;
        }

        return secId;
    }

    private StringProperty getStatus(AlgoCtpOrder algoCtpOrder) {
        // Uses the order status when it is non-empty, and otherwise falls back to the algo status.
        if(algoCtpOrder.getOrdStatus().getValue().isEmpty()) {
            return new SimpleStringProperty(algoCtpOrder.getAlgoStatus().getValue());
        }
        return new SimpleStringProperty(algoCtpOrder.getOrdStatus().getValue());
    }

    @FXML
    private void refresh() {
        // Also used by cancleResult to reload the tree after a cancel.
        model.algoQuery();
    }

    @FXML
    private void orderCancel() {
        // 清除缓存
        model.setCancelNum(0);
        // Resets the model's cancel counter and the scratch lists, so each call starts from only
        // the currently recorded tree items.
        listAlgo.clear();
        listAlgoId.clear();

        String cancleAlgo = "";

        // 转换成单剂数组
        for(TreeItem<AlgoCtpOrder> treeAlgo: treeListAlgo) {
            listAlgo.add(treeAlgo.getValue());
        }

        if(!listAlgo.isEmpty()) {
            for(AlgoCtpOrder ctpOrder : listAlgo) {
                // Only items that are both cancellable and still selected contribute their algo
                // id.
                if(ctpOrder.isCanCancel() && ctpOrder.isSelected()) {
                    final String algoOrderId = ctpOrder.getAlgoId();
                    listAlgoId.add(algoOrderId);
                }
            }
        }

        // 去重、并进行排序
        listAlgoId = listAlgoId.stream().distinct().collect(Collectors.toList());
        // Ids are de-duplicated so each is cancelled once, then sorted by descending string order.
        // For example "12", "3" and "20" become "3", "20", "12".
        Collections.sort(listAlgoId, (o1, o2) -> {
             return o2.compareTo(o1);
        });

        for(String algoOrderId: listAlgoId) {
            cancleAlgo += algoOrderId + "  ";
        }

        // 判断是否有可以撤销的
        if(StringUtils.isEmpty(cancleAlgo.trim())) {
            alert.alert(Alert.AlertType.WARNING, "未选中有效母单");
            return;
        }

        // Sends one cancel request per id, in the sorted order.
        for(String algoOrderId: listAlgoId) {
            model.orderCancel(algoOrderId);
        }

        // The result handler is handed from a java.util.Timer thread to the FX thread, about 2
        // seconds after the cancel requests. The daemon timer is cancelled once its task runs.
        final Timer timer = new Timer(true);
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                Platform.runLater(() -> cancleResult());
            }
        };
        timer.schedule(task, 2000);
    }

    /**
     * Runs on the FX thread about 2 seconds after orderCancel. It clears the recorded tree items
     * and queries again. It unchecks only the root's direct children, and their cells' parent
     * listeners pass the unchecked state down to cancellable children.
     */
    private void cancleResult() {
        // 清除缓存
        treeListAlgo.clear();

        // 重新刷新
        refresh();

        // 刷新界面
        treeTableViewAlgo.getRoot().getChildren().forEach(item -> {
            item.getValue().setSelected(false);
        });

        treeTableViewAlgo.refresh();
    }

    /**
     * 使自己的表格支持收缩展开功能
     */
    protected class MClpsTreeTableCell<S> extends TreeTableCell<S, String> {

        /**
         * A cell under construction is not yet attached to a row, so getTreeTableRow() is null
         * here and the click handler is installed. A click toggles the expanded state of the tree
         * item at the cell's index.
         */
        public MClpsTreeTableCell() {
            if (getTreeTableRow()==null || (getTreeTableRow().getTreeItem() != null && getTreeTableRow().getTreeItem().getParent().getParent() != null))
                setOnMouseClicked(event -> {
                    TreeItem<S> item = getTreeTableView().getTreeItem(getIndex());
                    if (item != null) {
                        if (item.isExpanded()) {
                            item.setExpanded(false);
                        } else {
                            item.setExpanded(true);
                        }
                    }
                });

        }

        @Override
        public synchronized void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                if (item != null) {
                    // Text is set only when the row's tree item sits directly under the root, that
                    // is on top-level parent rows, or when the row has no tree item. Deeper child
                    // rows show no algo id.
                    if ( getTreeTableRow()!=null && (getTreeTableRow().getTreeItem() == null || getTreeTableRow().getTreeItem().getParent().getParent() == null)) {
                        setText(String.valueOf(item));
                    } else {
                        setText(null);
                    }
                }
            } else {
                setText(null);
            }
        }
    }

    /**
     * Passes the precision on to EditTreeTableCell and adds nothing else.
     */
    private class PriceCell extends EditTreeTableCell<AlgoCtpOrder> {

        PriceCell(int precision) {
            super(precision);
        }
    }
}
