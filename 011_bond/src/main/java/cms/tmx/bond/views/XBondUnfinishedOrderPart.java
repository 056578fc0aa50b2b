/*
 * Shows the bond orders that can still be cancelled in a table, lets the user filter them by three
 * search fields, cancel selected or all shown orders after a confirmation dialog, edit one by
 * double-click, and export or copy the table. Data flows from the injected model's list into
 * mxList through the predicate pd, and mxList's list is the table's items. Calling refresh asks
 * the model to query, and the model's changed property then drives refreshList. initialize
 * registers the text and model listeners that preDestroy removes. Cancellation builds confirmation
 * entries in createDialog, then sends the rows in an event and reads the success and failure
 * counts back from that same event.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.XBondUnfinishedOrderModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.manage.IUserService;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.query.current.models.CcsCancelFactory;
import cms.tmx.query.current.views.CcsCancelConfirmDialog;
import cms.tmx.query.utils.SideCell;
import cms.tmx.web.api.settings.UserPreOrderTips;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 未完成订单
 **/
public class XBondUnfinishedOrderPart extends MxPart {

    private final Logger logger = LogManager.getLogger(XBondUnfinishedOrderPart.class);

    @FXML
    private TableView<SingleOrder> tableXBondUnfinished;
    @FXML
    private TableColumn<SingleOrder, Boolean> selected;
    @FXML
    private TableColumn<SingleOrder, String> source;
    @FXML
    private TableColumn<SingleOrder, String> sourceId;
    @FXML
    private TableColumn<SingleOrder, String> securityId;
    @FXML
    private TableColumn<SingleOrder, String> securityName;
    @FXML
    private TableColumn<SingleOrder, String> termToMaturity;
    @FXML
    private TableColumn<SingleOrder, MxNode> side;
    @FXML
    private TableColumn<SingleOrder, MxNode> matchType; // 成交方式
    @FXML
    private TableColumn<SingleOrder, MxNode> status;
    @FXML
    private TableColumn<SingleOrder, MxNode> settlType;
    @FXML
    private TableColumn<SingleOrder, String> ordCategory;
    @FXML
    private TableColumn<SingleOrder, Number> leavesQty;
    @FXML
    private TableColumn<SingleOrder, Number> price;
    @FXML
    private TableColumn<SingleOrder, Number> yield;
    @FXML
    private TableColumn<SingleOrder, Number> avgPx;
    @FXML
    private TableColumn<SingleOrder, Number> avgYield;
    @FXML
    private TableColumn<SingleOrder, Number> orderQty;
    @FXML
    private TableColumn<SingleOrder, MxNode> type;
    @FXML
    private TableColumn<SingleOrder, String> ordTime;
    @FXML
    private TableColumn<SingleOrder, String> userName;
    @FXML
    private TableColumn<SingleOrder, String> traderId;
    @FXML
    private TableColumn<SingleOrder, String> orderId;
    @FXML
    private TextField searchText;
    @FXML
    protected TextField searchTextStrategy;
    @FXML
    protected TextField searchTextTrader;
    @FXML
    private Button btnAllOrderCancel;

    @Inject
    private XBondUnfinishedOrderModel model;
    @Inject
    private MxAlert alert;
    @Inject
    private MObjFactory of;
    @Inject
    private DialogFactory df;
    @Inject
    private IUserService userService;
    @Inject
    protected CcsCancelFactory ccf;

    /**
     * Filtered, displayed subset of the model's orders; its list is bound as the table items in
     * createTableView, and both cancel actions read their rows from it.
     */
    protected MxList<SingleOrder> mxList = new MxList<>();

    /**
     * Keeps an order only if its status is in CAN_CANCEL_STATUS and all three search texts match
     * as case-insensitive substrings. An empty search field matches every row, since contains("")
     * is true; for example, text "ab" matches security id "xab1" because both sides are
     * upper-cased.
     */
    private Predicate<SingleOrder> pd = t -> {
        String text = searchText.getText().trim().toUpperCase();
        String code = t.getInstrument().getSecurityId().toUpperCase();
        String name = t.getInstrument().getSymbol().toUpperCase();
        String orderId = t.getOrderId();
        // The status test runs first, so non-cancellable orders are dropped whatever the search
        // texts say.
        if (!SingleOrder.CAN_CANCEL_STATUS.contains(t.getOrdStatus().getValue())) {
            return false;
        }
        boolean bTxt = code.contains(text) || orderId.contains(text) || name.contains(text);

        String txtStrategy = searchTextStrategy.getText().trim().toUpperCase();
        String sourceId = t.getSourceId().toUpperCase();
        String source = t.getSource().trim().toUpperCase();
        boolean bStrategy = sourceId.contains(txtStrategy) || source.contains(txtStrategy);

        String txtTrader = searchTextTrader.getText().trim().toUpperCase();
        String traderId = t.getTraderId().toUpperCase();
        boolean bTrader = traderId.contains(txtTrader);

        if (bTxt && bStrategy && bTrader) {
            return true;
        }
        return false;
    };

    /**
     * Any model change rebuilds the displayed list from a fresh snapshot.
     */
    private InvalidationListener lstnModel = ob -> refreshList();

    /**
     * Re-filters directly from the model list while holding its monitor, so the model cannot
     * change it mid-filter, then redraws the table.
     */
    private InvalidationListener lstnSearch = ob -> {
        synchronized (model.getList()) {
            mxList.filter(model.getList(), pd);
        }
        tableXBondUnfinished.refresh();
    };

    /**
     * Header checkbox for the selected column; toggling it sets the selected flag on every row
     * currently displayed.
     */
    protected CheckBox checkBox = new CheckBox();

    @Inject
    private UserPreOrderTips setTips;
    @Inject
    private MEventService es;

    /**
     * Copies the model list under its monitor so the lock is held only briefly, then does the
     * filtering, sorting and redraw on the JavaFX thread through runLater, working from that
     * stable snapshot.
     */
    protected void refreshList() {
        List<SingleOrder> newList = new ArrayList<>();
        synchronized (model.getList()) {
            newList.addAll(model.getList());
        }
        Platform.runLater(() -> {
            mxList.update(newList, pd);
            // Sorts descending by comparing the ordTime strings as o2 against o1, so the greatest
            // time string comes first.
            mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
            tableXBondUnfinished.refresh();
        });
    }

    /**
     * Initialize Order Modules
     */
    @FXML
    private void initialize() {
        long start = System.currentTimeMillis();
        searchText.textProperty().addListener(lstnSearch);
        searchTextStrategy.textProperty().addListener(lstnSearch);
        searchTextTrader.textProperty().addListener(lstnSearch);
        // Registered before refresh below, so the model's answer to the first query reaches
        // refreshList.
        model.changedProperty().addListener(lstnModel);
        // Columns must be wired before the first query fills the list.
        createTableView();
        refresh();
        checkBox.selectedProperty().addListener((obv, old, now) -> {
            synchronized (mxList.getList()) {
                mxList.getList().forEach(e -> e.setSelected(now));
            }
        });
        System.err.println(new StringBuilder("order part init").append(System.currentTimeMillis() - start).toString());
        // A double-click opens the change-order dialog for the focused row; on OK the model is
        // queried again so the edited order shows its new state.
        tableXBondUnfinished.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (event.getClickCount() == 2) {
                // 修改订单窗口
                SingleOrder order = tableXBondUnfinished.getSelectionModel().getSelectedItem();
                if (order != null) {

                    XBondOrderReplaceDialog obj = of.create(XBondOrderReplaceDialog.class);
                    obj.setOrder(order);
                    MxDialog dialog = df.create(obj, "改单");
                    if (dialog.launch() == ButtonType.OK) {
                        refresh();
                    }
                }
            }
        });
    }

    /**
     * Detaches the text and model listeners so model changes no longer call into this part after
     * it is destroyed.
     */
    @PreDestroy
    protected void preDestroy() {
        searchText.textProperty().removeListener(lstnSearch);
        searchTextStrategy.textProperty().removeListener(lstnSearch);
        searchTextTrader.textProperty().removeListener(lstnSearch);
        model.changedProperty().removeListener(lstnModel);
    }

    @FXML
    private void orderCancel() {
        // FilteredList is a live view of mxList's list, so rows that leave mxList while the
        // confirmation dialog is open also leave this list; the size check after the dialog
        // catches the case where none remain.
        ObservableList<SingleOrder> list = mxList.getList().filtered(p -> p.isSelected());
        if (!alert.check(!list.isEmpty(), Alert.AlertType.WARNING, "请选择要进行操作的记录")) {
            return;
        }

        // createDialog returns true when the user did not confirm, which aborts the cancel.
        if (createDialog(list, "撤单确认")) {
            return;
        }
        if (list.size() < 1) {
            alert.alert(Alert.AlertType.WARNING, "订单状态已改变，无法撤单！");
            return;
        }
        MEvent event = new MEvent();
        event.setObj(list);
        // The counts and failure message are read back from the same event object after sendEvent
        // returns.
        es.sendEvent(MxTopic.XBOND_CANCEL_ORDER, event);
        Alert.AlertType type = Alert.AlertType.INFORMATION;
        // The summary is shown as an error when even one cancel failed.
        if (event.getInt(MxDict.FAIL_COUNT) > 0) {
            type = Alert.AlertType.ERROR;
        }
        // The summary text combines the success count, failure count and failure message; the
        // user's cancel-order tip setting is passed to check as its condition.
        alert.check(!setTips.getCancelOrderTips(), type, "撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔\n"
                + event.get(MxDict.FAIL_MESSAGE));
    }

    // 全部撤单
    @FXML
    private void allOrderCancel() {
        // Unlike orderCancel, this ignores the checkboxes and cancels every row that passes the
        // current filter, using the same confirm, send and summary steps.
        ObservableList<SingleOrder> list = mxList.getList();
        if (!alert.check(!list.isEmpty(), Alert.AlertType.WARNING, "无可进行操作的记录！")) {
            return;
        }

        if (createDialog(list, "撤单确认")) {
            return;
        }
        if (list.size() < 1) {
            alert.alert(Alert.AlertType.WARNING, "订单状态已改变，无法撤单！");
            return;
        }
        MEvent event = new MEvent();
        event.setObj(list);
        es.sendEvent(MxTopic.XBOND_CANCEL_ORDER, event);
        Alert.AlertType type = Alert.AlertType.INFORMATION;
        if (event.getInt(MxDict.FAIL_COUNT) > 0) {
            type = Alert.AlertType.ERROR;
        }
        alert.check(!setTips.getCancelOrderTips(), type, "撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔\n"
                + event.get(MxDict.FAIL_MESSAGE));
    }

    /**
     * Builds one confirmation entry per order and shows the dialog; returns true when the user
     * closes it with anything but OK, meaning the caller should stop. Quantity is the unfilled
     * amount truncated to long, e.g. orderQty 5000 and cumQty 2000 give 3000, and amount is
     * quantity times price, e.g. 3000 × 100.5 = 301500. The tip carries the order id and is null
     * when the id is empty.
     */
    private boolean createDialog(List<SingleOrder> list, String dialogName) {
        CcsCancelConfirmDialog obj = of.create(CcsCancelConfirmDialog.class);
        List<CcsCancelEntrust> enList = new LinkedList<>();
        for (SingleOrder or : list) {
            CcsCancelEntrust en = ccf.createCcsSingle("", "");
            en.setSec(or.getInstrument().getSecurityId());
            en.setSecName(or.getInstrument().getSymbol());
            en.setAcc(or.getInvestorId());
            en.setSecAcc(or.getInvestorSecId());
            en.setSecType(or.getInstrument().getSecurityType());
            en.setMarket(or.getInstrument().getMarket());
            // Integer.valueOf throws NumberFormatException if the order type value is not numeric
            // text, which would abort the whole dialog.
            en.setOrderType(Integer.valueOf(or.getOrdType().getValue()));
            en.setSide(new MxNode().load("xbond_side", or.getSide().getValue()));
            en.setTip("".equals(or.getOrderId()) ? null : new StringBuilder("委托编号：").append(or.getOrderId()).toString());
            en.setQuantity((long) (or.getOrderQty() - or.getCumQty()));
            en.setPrice(or.getPrice());
            en.setAmt(en.getQuantity() * en.getPrice());
            enList.add(en);
        }
        obj.setList(enList);
        obj.setDialogType("撤单");
        MxDialog dialog = df.create(obj, dialogName);
        if (dialog.launch() != ButtonType.OK) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void createTableView() {
        TableUtils.isCheckBox(selected);
        selected.setCellValueFactory(cell -> cell.getValue().selectedProperty());
        // Putting the checkbox in the header makes it the select-all control; sorting is disabled
        // on this column.
        selected.setGraphic(checkBox);
        selected.setSortable(false);
        source.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getSource()));
        sourceId.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getSourceId()));
        ordCategory.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getOrdCategory()));
        ordCategory.setCellFactory(column -> new XBondTypeCell<>());
        securityId.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getInstrument().getSecurityId()));
        securityName.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getInstrument().getSymbol()));
        // Side, status and match type codes are turned into display nodes through MxNode
        // dictionaries keyed by the code value.
        side.setCellValueFactory(cell -> new SimpleObjectProperty(new MxNode().load("xbond_side", cell.getValue().getSide().getValue())));
        side.setCellFactory(column -> new SideCell());
        status.setCellValueFactory(cell -> new SimpleObjectProperty(new MxNode().load("ord_status", cell.getValue().getOrdStatus().getValue())));
        matchType.setCellValueFactory(cell -> new SimpleObjectProperty(new MxNode().load("match_type", cell.getValue().getMatchType().getValue())));
        // Settlement type is looked up by the enum's ordinal as a string, so the dictionary keys
        // follow the enum's declaration order.
        settlType.setCellValueFactory(cell -> new SimpleObjectProperty(new MxNode().load("settl_type", String.valueOf(cell.getValue().getSettlType().ordinal()))));
        // Local formatter that shadows the DialogFactory field inside this method; "#.####" keeps
        // at most four decimals with the default HALF_EVEN rounding, e.g. 101.23456 becomes
        // "101.2346" and is parsed back to the double 101.2346.
        DecimalFormat df = new DecimalFormat("#.####");
        price.setCellValueFactory(cell -> {
            String price = df.format(cell.getValue().getPrice());

            return new SimpleDoubleProperty(Double.valueOf(price));
        });
        yield.setCellValueFactory(cell -> {
            String yield = df.format(cell.getValue().getYield());
            return new SimpleDoubleProperty(Double.valueOf(yield));
        });
        avgPx.setCellValueFactory(cell -> {
            String price = df.format(cell.getValue().getAvgPx());
            return new SimpleDoubleProperty(Double.valueOf(price));
        });
        avgYield.setCellValueFactory(cell -> {
            String yield = df.format(cell.getValue().getAvgYield());
            return new SimpleDoubleProperty(Double.valueOf(yield));
        });

        // Quantities are shown unrounded.
        leavesQty.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getLeavesQty()));
        orderQty.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getOrderQty()));
        orderId.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getOrderId()));
        ordTime.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getOrdTime()));
        termToMaturity.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getTermToMaturity()));
        traderId.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getTraderId()));
        // Each user-name cell calls the user service with the order's user id.
        userName.setCellValueFactory(cell -> new SimpleStringProperty(userService.getUserName(cell.getValue().getUserId()).getValue()));
        // An empty label replaces the default placeholder text shown when no rows pass.
        tableXBondUnfinished.setPlaceholder(new Label());
        mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
        tableXBondUnfinished.setItems(mxList.getList());
    }

    @SuppressWarnings("WeakerAccess")
    @FXML
    private void refresh() {
        // The query results arrive later through the model's changed property and lstnModel, not
        // through a return value.
        model.query();
    }

    @FXML
    public void exportExcel() {
        try {
            // Any export failure is logged and its message shown in an error alert instead of
            // propagating to the caller.
            ExcelUtils.writeExcel(tableXBondUnfinished, "未完成订单管理", 1, tableXBondUnfinished.getColumns().size() - 1);
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    @FXML
    protected void copy() {
        // Copies the table content together with its column headers, using 1 and 0 as range
        // arguments.
        TableUtils.copyContentWithHead(tableXBondUnfinished, 1, 0);
    }
}
