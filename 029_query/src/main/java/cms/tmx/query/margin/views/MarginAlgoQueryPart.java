/*
 * Shows margin-trading algorithm orders in a paged, searchable table where each row has a
 * selection check box and an operation column, and lets the user cancel selected orders, copy the
 * table, or open detail and parameter views. On FXML initialize it adds listeners, asks the
 * injected model for a full query, then sets up the columns and binds the table to mxList's page
 * list. Selection is state shared on each AlgoBaseOrder: the header check box, the row cell and
 * cancel() all read or write it. Only orders whose status string is in CAN_CANCEL are ticked by
 * the header box or enabled in their cell. destroy removes the same three listeners that listener
 * adds.
 */
package cms.tmx.query.margin.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.http.api.strategy.dto.AlgoBaseOrder;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.query.margin.models.MarginAlgoQueryModel;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 融资融券-算法委托查询
 *
 */
@Creatable
public class MarginAlgoQueryPart extends MxPagePart<AlgoBaseOrder, AlgoBaseOrder> {
    private static final Logger logger = LogManager.getLogger(MarginAlgoQueryPart.class);
    /**
     * Status strings that decide which rows the header check box may tick and which row check
     * boxes stay enabled.
     */
    public static List<String> CAN_CANCEL = Arrays.asList("0", "6", "7", "8", "1");// 可撤单的状态
    @FXML
    protected TableView<AlgoBaseOrder> tableView;
    @FXML
    protected TableColumn<AlgoBaseOrder, Boolean> selected;
    @FXML
    protected TableColumn<AlgoBaseOrder, String> algoOrderId;
    @FXML
    protected TableColumn<AlgoBaseOrder, MxNode> type;
    @FXML
    protected TableColumn<AlgoBaseOrder, String> algoStatus;
    @FXML
    protected TableColumn<AlgoBaseOrder, String> security;
    @FXML
    protected TableColumn<AlgoBaseOrder, String> name;
    @FXML
    protected TableColumn<AlgoBaseOrder, String> side;
    @FXML
    protected TableColumn<AlgoBaseOrder, Number> targetVol;
    @FXML
    protected TableColumn<AlgoBaseOrder, Number> executedQty;
    @FXML
    protected TableColumn<AlgoBaseOrder, Number> tradeAmt;
    @FXML
    protected TableColumn<AlgoBaseOrder, Number> tradeAvgPx;
    @FXML
    protected TableColumn<AlgoBaseOrder, Object> operation;
    @FXML
    protected TableColumn<AlgoBaseOrder, Number> executedPercent;
    @FXML
    protected TableColumn<AlgoBaseOrder, String> entrustDate;
    @FXML
    protected TableColumn<AlgoBaseOrder, String> startTime;
    @FXML
    protected TableColumn<AlgoBaseOrder, String> remark;
    @Inject
    protected DialogFactory df;
    @Inject
    protected MObjFactory of;
    @Inject
    private MxAlert alert;
    @Inject
    private MEventService es;

    @Inject
    protected MarginAlgoQueryModel tradeModel;
    @Inject
    protected IRefDataMng refMng;
    @Inject
    private UserPreOrderTips setTips;// 下单提示


    /**
     * Shown as the header of the selected column; toggling it triggers lstnCheckBox.
     */
    protected CheckBox checkBox = new CheckBox();
    /**
     * CheckBox监听器
     */
    protected ChangeListener<Boolean> lstnCheckBox = (obv, old, now) -> {
        synchronized (mxList.getPageList()) {
            mxList.getPageList().forEach(e -> {
                if (CAN_CANCEL.contains(e.getAlgoStatusStr())) e.setSelected(now);
            });
        }
    };
    public static final String TIP = "请选择要进行操作的记录";

    public MarginAlgoQueryPart() {
        // The FXML resource name comes from the runtime class, so a subclass loads its own file,
        // such as "MarginAlgoQueryPart.fxml" here.
        path = getClass().getSimpleName() + ".fxml";
    }

    @Override
    protected boolean predicate(final AlgoBaseOrder order) {
        // An order is kept when the trimmed text occurs in its security code, algorithm order id
        // or security name; an empty search keeps every order because contains("") is true.
        String text = searchText.getText().trim();
        if (order.getSecurity().contains(text) || order.getAlgoOrderId().contains(text) || order.getSecName().contains(text)) {
            return true;
        }
        return false;
    }

    @Override
    @FXML
    public void initialize() {
        super.initialize();
        // Listeners are added before refresh, so any change the query signals through the model's
        // changed property is already observed.
        listener();// 监听
        refresh();
        createTableView();// 表格视图设置
    }

    /**
     * 监听
     */
    private void listener() {
        // Each listener added here must be removed in destroy, which mirrors these three calls one
        // for one.
        checkBox.selectedProperty().addListener(lstnCheckBox);
        tradeModel.changedProperty().addListener(lstnModel);
        searchText.textProperty().addListener(listenerSearch);// 输入框搜索监听器（订单查询）
    }

    @PreDestroy
    private void destroy() {
        // Runs when the container disposes the part, detaching it from the check box, the model
        // and the search field.
        checkBox.selectedProperty().removeListener(lstnCheckBox);
        tradeModel.changedProperty().removeListener(lstnModel);
        searchText.textProperty().removeListener(listenerSearch);// 输入框搜索监听器（订单查询）
    }

    protected List getList() {
        return tradeModel.getList();
    }

    /**
     * 表格视图设置
     */
    @SuppressWarnings({"unused", "serial", "unused"})
    protected void createTableView() {
        selected.setGraphic(checkBox);
        selected.setSortable(false);// 取消排序规则
        // The table must be editable or the check box cells will not let the user toggle the bound
        // property.
        selected.getTableView().setEditable(true);
        // The cell is bound to the order's own selectedProperty, so ticking a row writes straight
        // to the order, which cancel() then filters on.
        selected.setCellValueFactory(data -> data.getValue().selectedProperty());
        selected.setCellFactory(p -> new MxCheckBoxTableCellOrd());
        algoOrderId.setCellValueFactory(data -> data.getValue().algoOrderIdProperty());
        type.setCellValueFactory(data -> data.getValue().tradeTypeProperty());
        algoStatus.setCellValueFactory(data -> data.getValue().algoStatusProperty());
        security.setCellValueFactory(data -> data.getValue().securityProperty());
        name.setCellValueFactory(data -> data.getValue().secNameProperty());
        side.setCellValueFactory(data -> data.getValue().sideProperty());
        targetVol.setCellValueFactory(data -> data.getValue().targetVolProperty());
        executedQty.setCellValueFactory(data -> data.getValue().executedQtyProperty());
        tradeAmt.setCellValueFactory(data -> data.getValue().tradeAmtProperty());
        // tradeAmt and tradeAvgPx use PriceCell, which prints two decimal places.
        tradeAmt.setCellFactory(p -> new PriceCell());
        tradeAvgPx.setCellValueFactory(data -> data.getValue().tradeAvgPxProperty());
        tradeAvgPx.setCellFactory(p -> new PriceCell());
        executedPercent.setCellValueFactory(data -> data.getValue().executedPercentProperty());
        executedPercent.setCellFactory(p -> new DoubleTableCell());
        entrustDate.setCellValueFactory(data -> data.getValue().entrustDateProperty());
        startTime.setCellValueFactory(data -> data.getValue().entrustTimeProperty());
        remark.setCellValueFactory(data -> data.getValue().remarkProperty());
        // setOperate builds a new button box each time a cell value is requested.
        operation.setCellValueFactory(data -> setOperate(data.getValue()));
        // The table shows only the current page, so the header toggle, pairing and cancel all act
        // on visible orders only.
        tableView.setItems(mxList.getPageList());// 数据绑定
        // algoOrderId is a String column, so the order is lexicographic: descending puts "9" above
        // "10".
        algoOrderId.setSortType(TableColumn.SortType.DESCENDING);// 设置默认排序
        tableView.getSortOrder().add(algoOrderId);
    }

    /**
     * 刷新
     */
    @FXML
    protected void refresh() {
        try {
            // A failed query is logged and reported in an error dialog posted with runLater, so
            // the alert opens on the FX thread whichever thread called refresh.
            tradeModel.fullQuery();
        } catch (Exception e) {
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * 导出
     */
    @FXML
    public void exportExcel() {
        // Copies every row of mxList's full list, not just the current page, together with the
        // column headers.
        TableUtils.copyContentWithHead(tableView, mxList.getList());
    }

    /**
     * 撤单
     */
    @FXML
    public void cancel() {
        // filtered gives a live view of the page list that holds only the ticked orders.
        ObservableList<AlgoBaseOrder> list = mxList.getPageList().filtered(p -> p.isSelected());
        ordersCancel(list, "撤单确认", false, "请选择要进行操作的记录");
    }

    /**
     * 撤单
     */
    protected void ordersCancel(List<AlgoBaseOrder> list, String dialogName, boolean isDiskless, String tip) {
        // Stops at once, showing the given tip as an error, when no order is ticked.
        if (!alert.check(!list.isEmpty(), Alert.AlertType.ERROR, tip)) return;
        if (list.size() < 1) {
            alert.alert(Alert.AlertType.WARNING, "订单状态已改变，无法撤单！");
            return;
        }
        // Nothing is sent to the model unless the user picks the confirm button.
        if (!alert.alert(Alert.AlertType.CONFIRMATION, "是否确定撤单?", "确定", "取消")) return;
        // The text the model returns is added to the success notice.
        String msg = getModel().cancel(list);
        alert.check(false, Alert.AlertType.INFORMATION, "撤单提交成功：" + msg);
    }

    /**
     * 默认排序规则
     */
    @SuppressWarnings("unchecked")
    public void defaultSort() {// 按算法单号倒序
        // Sorts the full list in place by algorithm order id, descending, with the same string
        // order the table uses by default.
        mxList.getList().sort((o1, o2) -> o2.getAlgoOrderId().compareTo(o1.getAlgoOrderId()));
    }

    @Override
    protected MarginAlgoQueryModel getModel() {
        return tradeModel;
    }

    /**
     * 算法详情
     */
    protected void algoDetail(AlgoBaseOrder order) {
        // The row is selected first so the table highlights the order whose details open.
        tableView.getSelectionModel().select(order);
        // The order reaches the dialog through a static setter, so setBase must run before
        // of.create builds the dialog.
        MarginAlgoDetailDialog.setBase(order);
        MarginAlgoDetailDialog query = of.create(MarginAlgoDetailDialog.class);
        MxDialog dialog = df.create(query, "算法详情");
        dialog.launch();
    }

    /**
     * 算法参数
     */
    private void lookOver(AlgoBaseOrder order) {
        MEvent event = new MEvent();
        event.put("MarginDialog", order);
        // Parameters are not shown here; the order is published under topic and key "MarginDialog"
        // for whatever subscribes to that topic.
        es.sendEvent("MarginDialog", event);
    }


    /**
     * 设置操作列内容
     */
    private ReadOnlyObjectWrapper<Object> setOperate(AlgoBaseOrder order) {
        // Both buttons capture this row's order, so each click acts on the order the box was built
        // for.
        HBox box = new HBox();
        box.setSpacing(10);
        box.setAlignment(Pos.CENTER);
        Button param = new Button("算法参数");
        Button detail = new Button("算法详情");
        param.getStyleClass().add("btnOperation");
        detail.getStyleClass().add("btnOperation");
        param.setOnAction(event -> lookOver(order));
        detail.setOnAction(event -> algoDetail(order));
        box.getChildren().addAll(param, detail);
        return new ReadOnlyObjectWrapper<Object>(box);
    }

    /**
     * 自定义的CellFactory
     */
    public class MxCheckBoxTableCellOrd extends CheckBoxTableCell<AlgoBaseOrder, Boolean> {
        private final PseudoClass MXSELECTED = PseudoClass.getPseudoClass("mselected");
        private CheckBox checkbox;

        @Override
        public void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                try {
                    // Reads the superclass's private field named "checkBox" by reflection; if that
                    // fails, the exception is caught below and the cell keeps its default
                    // behaviour.
                    Field field = this.getClass().getSuperclass().getDeclaredField("checkBox");
                    field.setAccessible(true);
                    checkbox = (CheckBox) field.get(this);
                    // The listener and the click handler are added once per check box, not on every update
                    // of a reused cell.
                    if (checkbox.getProperties().putIfAbsent("mselected", Boolean.TRUE) == null) {
                        // getTableRow is read when the change fires, so the tint lands on whatever
                        // row holds the cell at that moment.
                        checkbox.selectedProperty().addListener((javafx.beans.value.ChangeListener<Boolean>) (ob, old, now) -> {
                            getTableRow().pseudoClassStateChanged(MXSELECTED, now);
                        });
                    }
                    // 添加选中模式集合组合
                    if (getTableRow() == null || getTableRow().getItem() == null) return;
                    // Reached only when the row and its item exist, so empty or detached cells
                    // skip the pairing and status logic.
                    AlgoBaseOrder ord = AlgoBaseOrder.class.cast(getTableRow().getItem());
                    if (checkbox.getProperties().putIfAbsent("mselectedClick", Boolean.TRUE) == null) {
                        checkbox.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
                            if (getTableRow() == null || getTableRow().getItem() == null) return;
                            // 点击时取当前行的订单，同步勾选同一算法单号的另一方向
                            AlgoBaseOrder ords = AlgoBaseOrder.class.cast(getTableRow().getItem());
                            if (ords != null) {
                                // The order's lock is held while its pair is updated. For example,
                                // ticking the buy row of "A1" ticks the "A1" row with the other
                                // side, and unticking it unticks that row, but only among orders
                                // on the current page.
                                ords.getLock().lock();
                                try {
                                    if (ords.isSelected()) {
                                        mxList.getPageList().forEach(data -> {
                                            if (data.getAlgoOrderId().equals(ords.getAlgoOrderId()) && !data.getSideStr().equals(ords.getSideStr()) && !data.isSelected()) {
                                                data.setSelected(true);
                                            }
                                        });
                                    } else if (!ords.isSelected()) {
                                        mxList.getPageList().forEach(data -> {
                                            if (data.getAlgoOrderId().equals(ords.getAlgoOrderId()) && !data.getSideStr().equals(ords.getSideStr()) && data.isSelected()) {
                                                data.setSelected(false);
                                            }
                                        });
                                    }
                                } finally {
                                    ords.getLock().unlock();
                                }
                            }
                        });
                    }
                    // The tint is set from the box on every update, because a reused row may still
                    // carry the state of its previous order.
                    getTableRow().pseudoClassStateChanged(MXSELECTED, checkbox.isSelected());
                    // A status in CAN_CANCEL, such as "1", keeps the box enabled; any other status
                    // string disables it.
                    if (!CAN_CANCEL.contains(ord.getAlgoStatusStr())) {
                        setDisable(true);
                    } else {
                        setDisable(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Prints prices with two decimal places through StringUtils.toStr; the scale is set to 2
     * before each render, and empty or row-less cells are left as the base cell drew them.
     */
    private class PriceCell extends DoubleTableCell<AlgoBaseOrder> {
        int scale = 3;

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                if (getTableRow() == null || getTableRow().getItem() == null) return;
                scale = 2;
                setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }
    }
}
