/*
 * Lists the orders from FixUnfinishedOrderModel that can still be cancelled, filtered by a search
 * box, and lets the user select rows to cancel them or to cancel and re-place them at a
 * recalculated price. initialize sets the price controls, builds the table, binds listeners and
 * rights, then calls refresh, which runs model.query on the executor exe. Each model change
 * triggers refreshList, which copies the model list under its lock and rebuilds mxList on the FX
 * thread. Both actions show a confirm dialog of CcsCancelEntrust rows, send the selected orders in
 * an MEvent to an MEventService topic, and then read the success and failure counts back from that
 * same event.
 */
package cms.tmx.instructions.viewers.fix;

import cms.tmx.core.MException;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.instructions.models.fix.FixUnfinishedOrderModel;
import cms.tmx.javafx.MxGroup;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IUserService;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.query.current.models.CcsCancelFactory;
import cms.tmx.query.current.views.CcsCancelConfirmDialog;
import cms.tmx.query.current.views.CcsReplaceConfirmDialog;
import cms.tmx.query.utils.SideCell;
import cms.tmx.rights.IUiRightService;
import cms.tmx.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

/**
 * JavaFX controller whose table items are mxList's list, so updating mxList changes the table
 * directly; the header checkbox and the price-adjust controls share the model's properties through
 * the bindings set up in bind.
 */
public class FixUnfinishedOrderQueryPart extends MxPart {
    @FXML
    private TableView<Order> tableFixUnfinished;

    // 表格所有列
    @FXML
    private TableColumn<Order, Boolean> selected;

    @FXML
    private TableColumn<Order, String> securityId;  // 证券代码

    @FXML
    private TableColumn<Order, String> market; // 市场

    @FXML
    private TableColumn<Order, String> securityName;     // 证券名称

    @FXML
    private TableColumn<Order, MxNode> side;     // 交易方向

    @FXML
    private TableColumn<Order, Number> price;         // 委托价格

    @FXML
    private TableColumn<Order, Number> orderQty; // 委托量

    @FXML
    private TableColumn<Order, String> ordType; // 委托类型

    @FXML
    private TableColumn<Order, String> unit; //单位

    @FXML
    private TableColumn<Order, String> reference;  //引用

    @FXML
    private TableColumn<Order, Number> orderAmount;  // 委托金额

    @FXML
    private TableColumn<Order, Number> cumQty;         // 已成交数量

    @FXML
    private TableColumn<Order, Number> donePercent;  // 已成交百分比

    @FXML
    private TableColumn<Order, Number> wthQty;          // 未成交数量

    @FXML
    private TableColumn<Order, Number> avgPx;    // 成交均价

    @FXML
    private TableColumn<Order, Number> cumAmount;   // 成交金额

    @FXML
    private TableColumn<Order, Number> frozenMargin;  // 冻结保证金

    @FXML
    private TableColumn<Order, String> ordTime;   // 委托时间

    @FXML
    private TableColumn<Order, MxNode> ordStatus;  // 委托状态

    @FXML
    private TableColumn<Order, String> orderId;      // 外部委托编号

    @FXML
    private TableColumn<Order, String> investorId; // 股东账号

    @FXML
    private TableColumn<Order, String> inverstorSecId; // 证券账号

    @FXML
    private TableColumn<Order, String> ordDate;    // 委托日期

    @FXML
    private TableColumn<Order, String> userId;  // 用户ID

    @FXML
    private TableColumn<Order, String> userName; // 用户名称

    @FXML
    private TableColumn<Order, String> extOrderId; //外部委托编号

    @FXML
    private TableColumn<Order, String> errInfo; // 错误信息

    @FXML
    private TextField searchText;  // 搜索输入框

    @FXML
    private Button btnCancelAndOrder; // 按钮--撤单重下

    @FXML
    private Button btnOrderCancel;  // 按钮--单一撤单

    // 报价方式
    @FXML
    private ComboBox<MxNode> cmbPriceTp;

    // 可变价差百分比
    @FXML
    private Spinner<Double> spnPriceFlP;

    // 可变价差绝对值
    @FXML
    private Spinner<Double> spnPriceFlU;

    // 百分比/绝对值单位
    @FXML
    private Label labFloatU;

    @Inject
    private FixUnfinishedOrderModel model;

    @Inject
    private MxAlert alert;

    @Inject
    private MObjFactory of;

    @Inject
    private DialogFactory df;

    @Inject
    private IUserService userService;

    // 操作权限
    @Inject
    private IUiRightService rightsModel;

    @Inject
    private MEventService es;

    @Inject
    private CcsCancelFactory ccf;

    /**
     * Shown by both actions when no row is selected.
     */
    private static final String TIP = "请选择要进行操作的记录";

    /**
     * Placed as the header graphic of the selected column; toggling it sets selected on every row
     * currently in mxList, so rows hidden by the filter are left as they were.
     */
    private CheckBox checkBox = new CheckBox();

    /**
     * Holds the filtered, sorted rows shown in the table; its getList() is the table's items, set
     * in createTableView.
     */
    private MxList<Order> mxList = new MxList<>();

    /**
     * Groups the two price spinners so that only one is visible at a time; changePriceUnit
     * switches which one.
     */
    private MxGroup group = new MxGroup();

    /**
     * Dictionary key and code passed to MxNodeFactory in initValues; the node's value becomes the
     * unit label's first text.
     */
    public static final String PRICE_ADJUST_UNIT = "price_adjust_unit";

    public static final String PRICE_ADJUST_UNIT_PERCENT = "1";

    /**
     * A row passes only if its status is non-null, its status value is in Order.CAN_CANCEL_STATUS,
     * and its code or symbol contains the trimmed, upper-cased search text. An empty search
     * matches every cancellable row, because contains("") is true. Example: typing " ab " tests
     * "AB" against the upper-cased code and symbol.
     */
    private Predicate<Order> pd = t -> {
        String text = searchText.getText().trim().toUpperCase();
        String code = t.getInstrument().getSecurityId().toUpperCase();
        String name = t.getInstrument().getSymbol().toUpperCase();

        // 此订单的状态为空
        if (t.getOrdStatus() == null) {
            return false;
        }

        // 此订单不可撤单
        if (!Order.CAN_CANCEL_STATUS.contains(t.getOrdStatus().getValue())) {
            return false;
        }

        // 此订单不符合查询条件
        if (!code.contains(text) && !name.contains(text)) {
            return false;
        }

        return true;
    };

    /**
     * Fires on each change of the model, which can come from the executor thread; refreshList
     * moves the table update onto the FX thread.
     */
    private InvalidationListener lstnModel = ob -> refreshList();

    /**
     * Re-applies pd straight to the model list while holding its lock. Unlike refreshList, it does
     * not re-sort, so row order stays as the filter leaves it.
     */
    private InvalidationListener lstnSearch = ob -> {
        synchronized (model.getList()) {
            mxList.filter(model.getList(), pd);
        }
        tableFixUnfinished.refresh();
    };

    /**
     * 刷新查询表格
     */
    protected void refreshList() {
        // Copies the model list under its lock, so the later FX-thread update neither holds the
        // lock nor sees the list change while it works.
        List<Order> newList = new ArrayList<>();
        synchronized (model.getList()) {
            newList.addAll(model.getList());
        }
        // Runs on the FX thread because mxList's list backs the table. Rows are sorted by
        // descending ordTime string, so "10:05:00" comes before "09:30:00"; this works only for
        // fixed-width time text.
        Platform.runLater(() -> {
            mxList.update(newList, pd);
            mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
            tableFixUnfinished.refresh();
        });
    }

    @FXML
    private void initialize() {
        // Must run before bind: a JavaFX bidirectional bind copies the second property's value
        // into the first, so the model's price float and unit take the "0.00" and unit text set
        // here.
        initValues();

        // 创建表格
        createTableView();

        // 绑定事件
        bind();

        // 检查操作权限
        checkRights();

        // Runs last, so the query's change notification finds lstnModel already registered.
        refresh();
    }

    /**
     * Removes the two listeners added in bind, so model and search changes no longer call into
     * this part after it is destroyed.
     */
    @PreDestroy
    private void destroy() {
        searchText.textProperty().removeListener(lstnSearch);
        model.changedProperty().removeListener(lstnModel);
    }

    protected void bind() {
        searchText.textProperty().addListener(lstnSearch);
        model.changedProperty().addListener(lstnModel);
        cmbPriceTp.setItems(model.getPriceType().getNodes());

        // The model takes the editor's current text. changePriceUnit later moves this binding
        // between the two spinners.
        model.priceFloatProperty().bindBidirectional(spnPriceFlP.getEditor().textProperty());
        model.floatUnitProperty().bindBidirectional(labFloatU.textProperty());

        // Here the combo box takes the model's current price type.
        cmbPriceTp.valueProperty().bindBidirectional(model.priceTypeProperty());
        // 全选checkbox
        checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            synchronized (mxList.getList()) {
                mxList.getList().forEach(e -> e.setSelected(newValue));
            }
        });
    }

    /**
     * Registers each action button with rightsModel under its own rights key.
     */
    private void checkRights() {
        rightsModel.registerCheck(btnOrderCancel,
                new String[]{"cms.tmx.instructions.part.fix.unfinished.order.query_cancel"});
        rightsModel.registerCheck(btnCancelAndOrder,
                new String[]{"cms.tmx.instructions.part.fix.unfinished.order.query_cancelAndOrder"});
    }

    @FXML
    private void orderCancel() {
        // filtered() returns a live FilteredList. If a refresh removes rows or a row is unchecked
        // while the dialog is open, its size shrinks, which the size check below relies on.
        ObservableList<Order> list = mxList.getList().filtered(p -> p.isSelected());
        // alert.check shows TIP and yields false when nothing is selected.
        if (!alert.check(!list.isEmpty(), Alert.AlertType.INFORMATION, TIP)) {
            return;
        }
        //弹出确认窗口
        if (createDialog(list, "撤单确认")) {
            return;
        }
        if (list.size() < 1) {
            alert.alert(Alert.AlertType.WARNING, "订单状态已改变，无法撤单！");
            return;
        }
        // 发送事件
        MEvent event = new MEvent();
        event.setObj(list);
        // After sendEvent returns, the counts and message are read from this same event object.
        es.sendEvent(MxTopic.FIX_CANCEL_ORDER, event);

        // 创建提示信息
        Alert.AlertType type = Alert.AlertType.INFORMATION;
        // Any failure turns the summary into an error alert. Example: 2 succeeded and 1 failed
        // shows 2 and 1 along with the failure message.
        if (event.getInt(MxDict.FAIL_COUNT) > 0) {
            type = Alert.AlertType.ERROR;
        }
        // Passing false makes check always display the summary text.
        alert.check(false, type, "撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n"
                + "失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔\n"
                + event.get(MxDict.FAIL_MESSAGE));
    }

    @FXML
    private void cancelAndOrder() {
        // A live selection view, as in orderCancel.
        ObservableList<Order> list = mxList.getList().filtered(p -> p.isSelected());
        if (!alert.check(!list.isEmpty(), Alert.AlertType.INFORMATION, TIP)) {
            return;
        }
        // Unlike orderCancel, the dialog rows here carry the new price that will be used for the
        // replacement order.
        CcsReplaceConfirmDialog obj = of.create(CcsReplaceConfirmDialog.class);
        List<CcsCancelEntrust> enList = new LinkedList<>();
        Map<CcsCancelEntrust, Order> enOrMap = new HashMap<>();
        // Called for every selected order before any getNewPrice call in the loop.
        model.queryMarketItem(list);
        for (Order order : list) {
            CcsCancelEntrust en = ccf.createCcsSingle("", "");
            en.setSec(order.getInstrument().getSecurityId());
            en.setSecName(order.getInstrument().getSymbol());
            en.setAcc(order.getInvestorId());
            en.setSecAcc(order.getInvestorSecId());
            en.setSecType(order.getInstrument().getSecurityType());
            en.setMarket(order.getInstrument().getMarket());
            en.setOrderType(Integer.valueOf(order.getOrdType().getValue()));
            en.setSide(new MxNode().load("side", order.getSide().getValue()));//方向
            // An empty external order id gives no tip; otherwise the tip shows that id.
            en.setTip("".equals(order.getExtOrderId()) ? null : "委托编号：" + order.getExtOrderId());
            // Remaining quantity, truncated to long: 1000 ordered minus 300 filled gives 700.
            en.setQuantity((long) (order.getOrderQty() - order.getCumQty()));
            en.setPrice(order.getPrice());
            en.setAmt(en.getQuantity() * en.getPrice());
            // Order type "99" gets its own display text in the dialog.
            if ("99".equals(order.getOrdType().getValue())) {
                en.setOrderTypeStr("盘后固定价");
            }
            en.setOrderId(order.getOrderId());
            en.setQuantity(new Double(order.getOrderQty() - order.getCumQty()).longValue());
            en.setSide(new MxNode().load("side", order.getSide().getValue()));
            // Replaces the original price with the model's result, computed from the order, the
            // price-type code parsed to int, the float unit text and the float value.
            en.setPrice(model.getNewPrice(order, StringUtils.parseInt(model.getPriceType().getRaw()),
                    model.getFloatUnit(), model.getPriceFloat()));
            // Stores the new price on the Order itself, so it goes with the list sent in the
            // event.
            order.setNewPrice(en.getPrice());
            // Amount recomputed at the new price: 700 × 10.5 gives 7350.
            en.setAmt(en.getQuantity() * en.getPrice());
            enList.add(en);
            enOrMap.put(en, order);
        }
        // Moves modified rows to the top before they are shown.
        sort(enList);
        obj.setList(enList);
        obj.setDialogType("撤单重下");
        MxDialog dialog = df.create(obj, "撤单重下确认");
        // Any result other than OK, including closing the dialog, sends nothing.
        if (dialog.launch() != ButtonType.OK) {
            return;
        }
        if (list.size() < 1) {
            alert.alert(Alert.AlertType.WARNING, "订单状态已改变，无法撤单重下！");
            return;
        }
        // 发送事件
        MEvent event = new MEvent();
        event.setObj(list);
        es.sendEvent(MxTopic.FIX_CANCEL_AND_ORDER, event);

        // 创建提示信息
        Alert.AlertType type = Alert.AlertType.INFORMATION;
        // Unlike orderCancel, the failure message is added only when at least one order failed.
        String des = "";
        if (event.getInt(MxDict.FAIL_COUNT) > 0) {
            type = Alert.AlertType.ERROR;
            des = event.getStr(MxDict.FAIL_MESSAGE);
        }
        alert.check(false, type, "撤单重下提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔\n"
                + "失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔\n"
                + des);
    }

    /**
     * 待操作的撤单重下数据，把已修改的排序至列表前面
     */
    private void sort(List<CcsCancelEntrust> enList) {
        // Collections.sort is stable and the comparator returns 0 whenever both rows have the same
        // modified flag. Modified rows therefore move ahead and each group keeps its earlier
        // order.
        Collections.sort(enList, new Comparator<CcsCancelEntrust>() {
            @Override
            public int compare(CcsCancelEntrust o1, CcsCancelEntrust o2) {
                if (o2.isIsModified() && !o1.isIsModified()) {
                    return 1;
                } else if (o1.isIsModified() && !o2.isIsModified()) {
                    return -1;
                }
                return 0;
            }
        });
    }

    /**
     * 根据List<Order>创建撤单弹出框
     *
     * @param list
     * @return 未确认时返回true
     */
    private boolean createDialog(List<Order> list, String dialogName) {
        // Maps each order the same way as cancelAndOrder but keeps the original price. Amount is
        // remaining quantity × original price.
        CcsCancelConfirmDialog obj = of.create(CcsCancelConfirmDialog.class);
        List<CcsCancelEntrust> enList = new LinkedList<>();
        for (Order order : list) {
            CcsCancelEntrust en = ccf.createCcsSingle("", "");
            en.setSec(order.getInstrument().getSecurityId());//证券代码
            en.setSecName(order.getInstrument().getSymbol());//证券名称
            en.setAcc(order.getInvestorId());//股东账号
            en.setSecAcc(order.getInvestorSecId());//证券账号
            en.setSecType(order.getInstrument().getSecurityType());//业务板
            en.setMarket(order.getInstrument().getMarket());//市场
            en.setOrderType(Integer.valueOf(order.getOrdType().getValue()));//委托类型--报价方式
            en.setSide(new MxNode().load("side", order.getSide().getValue()));//方向
            en.setTip("".equals(order.getExtOrderId()) ? null : "委托编号：" + order.getExtOrderId());
            en.setQuantity((long) (order.getOrderQty() - order.getCumQty()));
            en.setPrice(order.getPrice());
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

    /**
     * Sets a value factory for every column, uses DoubleTableCell for the numeric columns and
     * SideCell for side, then attaches mxList's list as the items.
     */
    private void createTableView() {
        // 全选列
        TableUtils.isCheckBox(selected);
        // Uses the Order's own selectedProperty, so ticking a row writes to the Order that the
        // action methods filter on.
        selected.setCellValueFactory(cell -> cell.getValue().selectedProperty());
        selected.setGraphic(checkBox);
        selected.setSortable(false);
        securityId.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getInstrument().getSecurityId()));
        securityName.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getInstrument().getSymbol()));
        side.setCellValueFactory(cell -> new SimpleObjectProperty<>(new MxNode().load("side", cell.getValue().getSide().getValue())));
        reference.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getReference()));
        ordType.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getOrdTypeDesc()));
        donePercent.setCellValueFactory(cell -> {
            double per = 0;
            // The percent stays 0 unless both quantities are positive, which avoids dividing by
            // zero. Example: 300 filled of 1000 gives 30.0.
            if (cell.getValue().getCumQty() > 0 && cell.getValue().getOrderQty() > 0) {
                per = cell.getValue().getCumQty() * 100 / cell.getValue().getOrderQty();
            }
            return new SimpleDoubleProperty(Double.valueOf(per));
        });
        unit.setCellValueFactory(cell -> new SimpleStringProperty("股"));
        market.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getMarket()));
        price.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getPrice()));
        orderQty.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getOrderQty()));
        orderAmount.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getOrderAmount()));
        cumQty.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getCumQty()));
        wthQty.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getWthQty()));
        avgPx.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getAvgPx()));
        cumAmount.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getTotalValue()));
        frozenMargin.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getFrozenMargin()));
        // A null status is shown as the "0" entry of ord_status.
        ordStatus.setCellValueFactory(cell -> new SimpleObjectProperty<>(new MxNode().load("ord_status",
                cell.getValue().getOrdStatus() == null ? "0" : cell.getValue().getOrdStatus().getValue())));
        // This column also shows the external order id, the same value as extOrderId.
        orderId.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getExtOrderId()));
        ordTime.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getOrdTime()));
        ordDate.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getOrdDate()));
        investorId.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getInvestorId()));
        inverstorSecId.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getInvestorSecId()));
        ordTime.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getOrdTime()));
        userId.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getUserId()));
        // The user name is looked up through userService for each cell.
        userName.setCellValueFactory(cell -> new SimpleStringProperty(userService.getUserName(cell.getValue().getUserId()).get()));
        extOrderId.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getExtOrderId()));
        errInfo.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getErrInfo()));

        price.setCellFactory(column -> new DoubleTableCell());
        donePercent.setCellFactory(column -> new DoubleTableCell());
        orderQty.setCellFactory(column -> new DoubleTableCell());
        orderAmount.setCellFactory(column -> new DoubleTableCell());
        cumQty.setCellFactory(column -> new DoubleTableCell());
        wthQty.setCellFactory(column -> new DoubleTableCell());
        avgPx.setCellFactory(column -> new DoubleTableCell());
        cumAmount.setCellFactory(column -> new DoubleTableCell());
        frozenMargin.setCellFactory(column -> new DoubleTableCell());

        side.setCellFactory(column -> new SideCell());
        // An empty Label as placeholder, so an empty table shows no default text.
        tableFixUnfinished.setPlaceholder(new Label());
        mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
        tableFixUnfinished.setItems(mxList.getList());
    }

    @FXML
    private void refresh() {
        // Runs the query off the FX thread. New rows arrive through the model's change listener;
        // errors are shown on the FX thread and logged.
        exe.execute(() -> {
            try {
                model.query();
            } catch (Exception | MException e) {
                Platform.runLater(() -> {
                    alert.alert(Alert.AlertType.ERROR, e.getMessage());
                });
                logger.error(e.getMessage(), e);
            }
        });
    }

    @FXML
    public void exportExcel() {
        try {
            // Failures are logged and also shown in an error alert.
            ExcelUtils.writeExcel(tableFixUnfinished, "未完成委托", 1, tableFixUnfinished.getColumns().size()
                    - 1);
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    @FXML
    protected void copy() {
        // Copies the table's content, with its header, through TableUtils.
        TableUtils.copyContentWithHead(tableFixUnfinished, 1, 0);
    }

    private void initValues() {
        // The label's first text comes from this dictionary node; changePriceUnit later compares
        // that text with "%".
        MxNode node = MxNodeFactory.create(PRICE_ADJUST_UNIT, PRICE_ADJUST_UNIT_PERCENT);
        labFloatU.textProperty().setValue(node.getValue());
        labFloatU.setOnMouseClicked(event -> changePriceUnit());
        labFloatU.getStyleClass().add("lbPercentYuan");
        // Both spinners join the group; only the percent spinner is visible at first.
        group.add(new Control[]{spnPriceFlU, spnPriceFlP}).setVisible(new Control[]{spnPriceFlP});
        // Initial editor texts. bind later copies the percent one into the model.
        spnPriceFlU.getEditor().setText("0.000");
        spnPriceFlP.getEditor().setText("0.00");

        // 设置Spinner的控制按钮
        SpinnerUtils.arrowsStyle(spnPriceFlP);
        SpinnerUtils.arrowsStyle(spnPriceFlU);

        // 设置Spinner的输入控制
        new DoubleSpinnerCtrl(false, 3, 3, 1000).ctrl(spnPriceFlU);
        new DoubleSpinnerCtrl(false, 2, 2, 100).ctrl(spnPriceFlP);
    }

    /**
     * Each click switches the label between "%" and "元". Through the binding in bind, this also
     * updates the model's float unit.
     */
    private void changePriceUnit() {
        if ("%".equals(labFloatU.getText())) {
            labFloatU.setText("元");
            // Shows the absolute-value spinner, then moves the model's price float binding from
            // the percent editor to it, so the model follows whichever spinner is shown.
            group.setVisible(new Control[]{spnPriceFlU});
            // 将价差重新绑定到当前显示的Spinner
            MxBindings.bindBidirectional(model.priceFloatProperty(),
                    spnPriceFlP.getEditor().textProperty(), spnPriceFlU.getEditor().textProperty());
        } else {
            labFloatU.setText("%");
            // The reverse switch: it shows the percent spinner and moves the binding back to it
            // from the absolute-value editor.
            group.setVisible(new Control[]{spnPriceFlP});
            MxBindings.bindBidirectional(model.priceFloatProperty(),
                    spnPriceFlU.getEditor().textProperty(), spnPriceFlP.getEditor().textProperty());
        }
    }

}
