/*
 * Shows the orders held by the injected model in a JavaFX table and lets the user cancel them, or
 * cancel and resubmit them at a recomputed price, after a confirmation dialog. A background query
 * fills the model, and its changed property triggers refreshList. refreshList snapshots the model
 * list under its lock and, on the FX thread, rebuilds mxList through the predicate pd, which keeps
 * only cancellable orders that match the chosen account and the search text. Selected rows become
 * CcsCancelEntrust rows for the dialog, and the orders are then sent in an MEvent whose counts
 * feed the result alert.
 */
package cms.tmx.neeq.view;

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
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxGroup;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IUserService;
import cms.tmx.neeq.model.NeeqUnfinishedOrderModel;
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
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

public class NeeqUnfinishedOrderPart extends MxPart {

    @FXML
    private TableView<SingleOrder>   tableNeeqUnfinished;
    @FXML
    private TableColumn<SingleOrder, Boolean> selected;
    @FXML
    private TableColumn<SingleOrder, String>  securityId;
    @FXML
    private TableColumn<SingleOrder, String>  securitySubType;
    @FXML
    private TableColumn<SingleOrder, String>  securityGroup;
    @FXML
    private TableColumn<SingleOrder, String>  market;
    @FXML
    private TableColumn<SingleOrder, String>  securityName;
    /**
     * Holds an MxNode loaded from the "side" dictionary and is drawn by SideCell.
     */
    @FXML
    private TableColumn<SingleOrder, MxNode>  side;
    @FXML
    private TableColumn<SingleOrder, MxNode>  matchType;
    /**
     * Number columns like this one are drawn with DoubleTableCell, set at the end of
     * createTableView.
     */
    @FXML
    private TableColumn<SingleOrder, Number>  price;
    @FXML
    private TableColumn<SingleOrder, Number>  orderQty;
    @FXML
    private TableColumn<SingleOrder, String>  ordType;
    @FXML
    private TableColumn<SingleOrder, String>  unit;
    @FXML
    private TableColumn<SingleOrder, String>  reference;
    @FXML
    private TableColumn<SingleOrder, Number>  orderAmount;
    @FXML
    private TableColumn<SingleOrder, Number>  cumQty;
    /**
     * Filled share of the order in percent, computed per row rather than read from the order.
     */
    @FXML
    private TableColumn<SingleOrder, Number>  donePercent;
    @FXML
    private TableColumn<SingleOrder, Number>  wthQty;
    @FXML
    private TableColumn<SingleOrder, Number>  avgPx;
    @FXML
    private TableColumn<SingleOrder, Number>  cumAmount;
    @FXML
    private TableColumn<SingleOrder, String>  ordTime;
    /**
     * A null order status is shown as the "0" entry of the "ord_status" dictionary.
     */
    @FXML
    private TableColumn<SingleOrder, MxNode>  ordStatus;
    @FXML
    private TableColumn<SingleOrder, String>  orderId;
    @FXML
    private TableColumn<SingleOrder, String>  investorId;
    @FXML
    private TableColumn<SingleOrder, String>  investorName;
    @FXML
    private TableColumn<SingleOrder, String>  inverstorSecId;
    @FXML
    private TableColumn<SingleOrder, String>  ordDate;
    @FXML
    private TableColumn<SingleOrder, String>  userId;
    @FXML
    private TableColumn<SingleOrder, String>  userName;
    @FXML
    private TableColumn<SingleOrder, String>  extOrderId;
    @FXML
    private TableColumn<SingleOrder, String>  errInfo;
    // view
    @FXML
    private TextField            searchText;
    @FXML
    private Button               btnCancelAndOrder;
    @FXML
    private Button               btnOrderCancel;
    // 最新成交价与价格百分比
    @FXML
    private ComboBox<MxNode>     cmbPriceTp;
    /**
     * Percent-mode price float spinner, visible by default; its editor text starts as "0.00".
     */
    @FXML
    private Spinner<Double>      spnPriceFlP;
    /**
     * Yuan-mode price float spinner, hidden until the unit label is clicked; its editor text
     * starts as "0.000".
     */
    @FXML
    private Spinner<Double>      spnPriceFlU;
    /**
     * Clickable unit label toggled between "%" and "元"; its text is bound both ways to the model's
     * float unit, so the model always knows which spinner's value it receives.
     */
    @FXML
    private Label                labFloatU;
    // 账户
    @FXML
    protected ComboBox<String>   cmbAccnt;

    // service
    @Inject
    protected IFundAccountService    fundApi;
    @Inject
    private NeeqUnfinishedOrderModel model;
    @Inject
    private MxAlert                  alert;
    @Inject
    private MObjFactory              of;
    @Inject
    private DialogFactory            df;
    @Inject
    private IUserService             userService;
    @Inject
    private IUiRightService           rightsModel;
    @Inject
    private MEventService es;
    @Inject
    private CcsCancelFactory ccf;

    // 自定义表格的全选
    private CheckBox checkBox = new CheckBox();

    /**
     * Filtered list shown by the table; it is rebuilt from the model list through pd and never
     * holds orders the predicate rejects.
     */
    private MxList<SingleOrder> mxList = new MxList<>();
    // ui grouping
    private MxGroup group              = new MxGroup();

    /**
     * Shown when a cancel action is started with no row selected.
     */
    private static final String TIP                   = "请选择要进行操作的记录";
    private static final String ALL                   = "全部";
    /* 最新成交价百分比 */
    public static final String  PRICE_ADJUST_UNIT         = "price_adjust_unit";
    /**
     * Used with PRICE_ADJUST_UNIT in initValues to get the starting text of the unit label.
     */
    public static final String  PRICE_ADJUST_UNIT_PERCENT = "1";

    /**
     * Keeps an order only if it passes the account filter, has a cancellable status and matches
     * the search text. The text is trimmed and upper-cased, so " abc" matches security id
     * "ABC123". An empty search text matches everything, because contains("") is true.
     */
    private Predicate<SingleOrder> pd = t -> {
        String text = searchText.getText().trim().toUpperCase();
        String code = t.getInstrument().getSecurityId().toUpperCase();
        String name = t.getInstrument().getSymbol().toUpperCase();
        String orderId = t.getOrderId();
        //账户过滤
        if (checkAcc(t)) {
            return false;
        }
        //状态过滤全部委托
        if (t.getOrdStatus() == null) {
            return false;
        }
        // A status must be both present and in CAN_CANCEL_STATUS; for example, a fully filled
        // order drops out of the table on the next refresh.
        if (!SingleOrder.CAN_CANCEL_STATUS.contains(t.getOrdStatus().getValue())) {
            return false;
        }
        //搜索条件过滤
        if (!code.contains(text) && !orderId.contains(text) && !name.contains(text)) {
            return false;
        }
        return true;
    };

    /**
     * Fired whenever the model reports a change; it only schedules the rebuild through
     * refreshList.
     */
    private InvalidationListener lstnModel = ob -> {
        refreshList();
    };

    /**
     * Re-filters on the calling thread, which is the FX thread for text and combo box changes, and
     * unlike refreshList it does not re-sort by time.
     */
    private InvalidationListener lstnSearch = ob -> {
        synchronized (model.getList()) {
            mxList.filter(model.getList(), pd);
        }
        tableNeeqUnfinished.refresh();
    };

    /**
     * Returns true to exclude an order. For the selection "A123__Fund", split[0] is "A123", and an
     * order with investor id "A1234" is kept, because the test is a substring match. A null
     * selection, as before initCmbAccnt runs, excludes nothing.
     */
    private Boolean checkAcc(SingleOrder singleOrder) {
        String accntNow = cmbAccnt.getSelectionModel().getSelectedItem();
        if (accntNow == null) {
            return false;
        }
        String[] split = accntNow.split("__");
        //账户过滤
        if (!ALL.equals(accntNow) && !singleOrder.getInvestorId().contains(split[0])) {
            return true;
        }
        return false;
    }

    /**
     * The copy is taken under the model list's lock, so the FX-thread task works on a snapshot
     * that later background changes cannot touch. It then sorts newest first by plain string order
     * of ordTime, so "10:05:00" comes before "09:59:59".
     */
    protected void refreshList() {
        List<SingleOrder> newList = new ArrayList<>();
        synchronized (model.getList()) {
            newList.addAll(model.getList());
        }
        Platform.runLater(() -> {
            mxList.update(newList, pd);
            mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
            tableNeeqUnfinished.refresh();
        });
    }

    /**
     * initValues must run before bind, because bind ties the model to the label and spinner text
     * that initValues sets. The account combo is filled last, so filtering that happens earlier
     * sees a null selection and lets every account through.
     */
    @FXML
    private void initialize() {
        initValues();
        createTableView();
        bind();
        checkRights();
        refresh();
        initCmbAccnt();
    }

    private void initCmbAccnt() {
        ObservableList<String> listAccnt = FxUtils.newArrayList();
        listAccnt.add(ALL);
        if (!fundApi.getNeeqFundAccountList().isEmpty()) {
            fundApi.getNeeqFundAccountList().forEach(fund -> {
                listAccnt.add(fund.getInvestId() + "__" + fund.getAccountName());
            });
        }
        cmbAccnt.setItems(listAccnt);
        cmbAccnt.getSelectionModel().select(ALL);
        // The argument is ignored by lstnSearch, so null is passed. The listener is added after
        // select(ALL), so the first selection does not trigger a re-filter.
        cmbAccnt.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> lstnSearch.invalidated(null));
    }

    /**
     * Detaches the two listeners that bind attached to the search text and the model, so a
     * disposed part no longer reacts to model changes.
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
        // The model's price float starts out tied to the percent spinner's editor text;
        // changePriceUnit moves this binding when the unit changes.
        model.priceFloatProperty().bindBidirectional(spnPriceFlP.getEditor().textProperty());
        model.floatUnitProperty().bindBidirectional(labFloatU.textProperty());
        // 最新成交价
        cmbPriceTp.valueProperty().bindBidirectional(model.priceTypeProperty());
        //全部勾选
        checkBox.selectedProperty().addListener((ChangeListener<? super Boolean>) (obv, old, now) -> {
            synchronized (mxList.getList()) {
                mxList.getList().forEach(e -> e.setSelected(now));
            }
        });
    }

    private void checkRights() {
        // Each button is registered with one rights key, which controls whether the user may use
        // it.
        rightsModel.registerCheck(btnOrderCancel, new String[]{"cms.tmx.neeq.part.regular.unfinished.query_cancel"});
        rightsModel.registerCheck(btnCancelAndOrder, new String[]{"cms.tmx.neeq.part.regular.unfinished.query_cancelAndOrder"});
    }

    @FXML
    private void orderCancel() {
        // filtered returns a live FilteredList view over mxList. If a refresh removes the selected
        // orders while the dialog is open, they vanish from this list too, which is what the size
        // check after the dialog catches.
        ObservableList<SingleOrder> list = mxList.getList().filtered(p -> p.isSelected());
        if (!alert.check(!list.isEmpty(), AlertType.INFORMATION, TIP)) {
            return;
        }
        // createDialog returns true when the dialog was not confirmed, so nothing is sent.
        if(createDialog(list, "撤单确认")) {
            return;
        }
        if (list.size() < 1) {
            alert.alert(AlertType.WARNING, "订单状态已改变，无法撤单！");
            return;
        }

        MEvent event = new MEvent();
        event.setObj(list);
       
        es.sendEvent(MxTopic.NEEQ_CANCEL_ORDER, event);
        AlertType type = AlertType.INFORMATION;
        // One failure is enough to turn the summary into an error alert; the failure message is
        // always appended.
        if (event.getInt(MxDict.FAIL_COUNT) > 0) {
            type = AlertType.ERROR;
        }
        alert.check(false,
                    type,
                    "撤单提交成功：" + event.getInt(MxDict.SUC_COUNT)
                            + "笔\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔\n"
                            + event.get(MxDict.FAIL_MESSAGE));
    }

    /**
     * Builds one dialog row per selected order, with the remaining quantity and a new price from
     * the model. It marks each order as replaceable or not, and after the user confirms it sends
     * the selected orders in a NEEQ_CANCEL_AND_ORDER event.
     */
    @FXML
    private void cancelAndOrder() {

        ObservableList<SingleOrder> list = mxList.getList().filtered(p -> p.isSelected());
        if (!alert.check(!list.isEmpty(), AlertType.INFORMATION, TIP)) {
            return;
        }

        CcsReplaceConfirmDialog obj = of.create(CcsReplaceConfirmDialog.class);
        List<CcsCancelEntrust> enList = new LinkedList<>();
        Map<CcsCancelEntrust, SingleOrder> enOrMap = new HashMap<>();
        // Runs before the loop, which asks model.getNewPrice for each order's new price.
        model.queryMarketItem(list);
        for (SingleOrder or : list) {
            
            CcsCancelEntrust en = ccf.createCcsSingle("", "");
            en.setSec(or.getInstrument().getSecurityId());
            en.setSecName(or.getInstrument().getSymbol());
            en.setAcc(or.getInvestorId());
            en.setSecAcc(or.getInvestorSecId());
            en.setSecType(or.getInstrument().getSecurityType());
            en.setMarket(or.getInstrument().getMarket());
            en.setOrderType(Integer.valueOf(or.getOrdType().getValue()));
            en.setSide(new MxNode().load("side", or.getSide().getValue()));
            //报单数量
            en.setQuantity((long) (or.getOrderQty() - or.getCumQty()));
            en.setPrice(or.getPrice());
            en.setAmt(en.getQuantity() * en.getPrice());
            // Order type "99" gets its own type label in the dialog.
            if ("99".equals(or.getOrdType().getValue())) {
                en.setOrderTypeStr("盘后固定价");
            }
            
            en.setOrderId(or.getOrderId());
            en.setQuantity(new Double(or.getOrderQty() - or.getCumQty()).longValue());
            en.setSide(new MxNode().load("side", or.getSide().getValue()));
            // The new price comes from the chosen price type (its raw value parsed to an int), the
            // float unit and the float value. The amount is then recomputed from it, for example
            // 700 × 10.05 = 7035.
            en.setPrice(model.getNewPrice(or, StringUtils.parseInt(model.getPriceType().getRaw()), model.getFloatUnit(), model.getPriceFloat()));
            // Stored on the order so that the replace condition below can compare it with the
            // original price.
            or.setNewPrice(en.getPrice());
            en.setAmt(en.getQuantity() * en.getPrice());
            
            // An order is replaceable if it has a reference, is not a limit order, or has a new
            // price that differs from the old one. A limit order at 10.00 with no reference and a
            // new price of 10.00 is not replaceable, but a new price of 10.05 is. doubleToLongBits
            // gives exact bitwise equality.
            if (!StringUtils.isEmpty(or.getReference()) || !(OrdType.ORD_TYPE_LIMIT == or.getOrdType() && Double.doubleToLongBits(or.getNewPrice()) == Double.doubleToLongBits(or.getPrice()))) {
                or.setCanCancelReplace(true);
                // An empty external order id leaves the tip null, so no order number is shown.
                en.setTip("".equals(or.getExtOrderId()) ? null : "委托编号：" + or.getExtOrderId());
            } else {
                en.setTip("".equals(or.getExtOrderId()) ? null : "与原委托价格相同，无需撤单重下。委托编号：" + or.getExtOrderId());
                or.setCanCancelReplace(false);
                // Orders that need no replacement are flagged as modified, and sort moves these
                // rows to the top of the dialog.
                en.setIsModified(true);
            }
            enList.add(en);
            enOrMap.put(en, or);
            
        }
        sort(enList);
        obj.setList(enList);
        obj.setDialogType("撤单重下");
        MxDialog dialog = df.create(obj, "撤单重下确认");
        if (dialog.launch() != ButtonType.OK) {
            return;
        }
        // Same live-list check as in orderCancel: the selection may have been filtered out while
        // the dialog was open.
        if (list.size() < 1) {
            alert.alert(AlertType.WARNING, "订单状态已改变，无法撤单重下！");
            return;
        }
        // At least one order must pass the replace condition. The event below still carries the
        // whole selected list, with each order's canCancelReplace flag set.
        List<SingleOrder> filteredList = list.filtered(or -> or.isCanCancelReplace());
        if (filteredList.size() < 1) {
            alert.alert(AlertType.WARNING, "订单不符合撤单重下条件。");
            return;
        }
        
        MEvent event = new MEvent();
        event.setObj(list);
      
        es.sendEvent(MxTopic.NEEQ_CANCEL_AND_ORDER, event);
        AlertType type = AlertType.INFORMATION;
        // Unlike the cancel summary, the failure message is appended only when at least one order
        // failed.
        String des = "";
        if (event.getInt(MxDict.FAIL_COUNT) > 0) {
            type = AlertType.ERROR;
            des = event.getStr(MxDict.FAIL_MESSAGE);
        }
        alert.check(false,
                    type,
                    "撤单重下提交成功：" + event.getInt(MxDict.SUC_COUNT)
                            + "笔\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔\n" + des);
    }

    /**
     * Collections.sort is stable, so modified entries move to the front and the others keep their
     * order; for example, [A, B(modified), C] becomes [B, A, C].
     */
    private void sort(List<CcsCancelEntrust> enList) {
        Collections.sort(enList, new Comparator<CcsCancelEntrust>() {
        
            @Override
            public int compare(CcsCancelEntrust o1, CcsCancelEntrust o2) {
                if (o2.isIsModified() && !o1.isIsModified()) {
                    return 1;
                } else if (o1.isIsModified() && !o2.isIsModified()) {
                    return -1;
                }else {
                    return 0;
                }
            }
        });
    }

    /**
     * Builds the cancel confirmation rows and returns true when the user closes the dialog without
     * choosing OK, which tells the caller to stop.
     */
    private boolean createDialog(List<SingleOrder> list, String title) {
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
            en.setOrderType(Integer.valueOf(or.getOrdType().getValue()));
            en.setSide(new MxNode().load("side", or.getSide().getValue()));
            // The test looks at the order id, but the text shows the external order id.
            en.setTip("".equals(or.getOrderId()) ? null : "委托编号：" + or.getExtOrderId());
            en.setQuantity((long) (or.getOrderQty() - or.getCumQty()));
            en.setPrice(or.getPrice());
            en.setAmt(en.getQuantity() * en.getPrice());
            enList.add(en);
        }
        obj.setList(enList);
        obj.setDialogType("撤单");
        MxDialog dialog = df.create(obj, title);
        if (dialog.launch() != ButtonType.OK) {
            return true;
        }
        return false;
    }

    private void createTableView() {

        // The checkbox cells edit each order's own selectedProperty, so ticking a row writes
        // straight into the SingleOrder that the cancel actions filter on.
        TableUtils.isCheckBox(selected);
        selected.setCellValueFactory(cell -> cell.getValue().selectedProperty());
        selected.setGraphic(checkBox);
        selected.setSortable(false);

        securityId.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getInstrument().getSecurityId()));
        securityName.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getInstrument().getSymbol()));
        investorName.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getInvestorName()));
        securitySubType.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getInstrument().getSecuritySubType()));
        securityGroup.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getInstrument().getSecurityGroup()));

        side.setCellValueFactory(cell -> new SimpleObjectProperty<>(new MxNode().load("side", cell.getValue().getSide().getValue())));
        reference.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getReference()));
        matchType.setCellValueFactory(cell -> {
            if (cell.getValue().getMatchType() == null) {
                return new SimpleObjectProperty<>();
            }
            return new SimpleObjectProperty<>(new MxNode().load("neeq_match_type", cell.getValue().getMatchType().getValue()));
        });
        ordType.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getOrdTypeDesc()));
        // For example, 300 filled of 1000 ordered gives 30.0. A zero quantity on either side
        // leaves the value at 0, which avoids dividing by zero.
        donePercent.setCellValueFactory(cell -> {
            double per = 0d;
            if (cell.getValue().getCumQty() > 0.0 && cell.getValue().getOrderQty() > 0.0) {
                per = cell.getValue().getCumQty() * 100 / cell.getValue().getOrderQty();
            }
            return new SimpleDoubleProperty(Double.valueOf(per));
        });
        // Unit and market are constant texts, the same for every row.
        unit.setCellValueFactory(cell -> new SimpleStringProperty("股"));
        market.setCellValueFactory(cell -> new SimpleStringProperty("新三板"));
        price.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getPrice()));
        orderQty.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getOrderQty()));
        orderAmount.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getOrderAmount()));
        cumQty.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getCumQty()));
        wthQty.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getWthQty()));
        avgPx.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getAvgPx()));
        cumAmount.setCellValueFactory(cell -> new SimpleDoubleProperty(cell.getValue().getTotalValue()));
        ordStatus.setCellValueFactory(cell -> new SimpleObjectProperty<>(new MxNode().load("ord_status", cell.getValue().getOrdStatus() == null ? "0" : cell.getValue().getOrdStatus().getValue())));
        orderId.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getExtOrderId()));
        ordTime.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getOrdTime()));

        ordDate.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getOrdDate()));
        investorId.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getInvestorId()));
        inverstorSecId.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getInvestorSecId()));
        ordTime.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getOrdTime()));
        userId.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getUserId()));
        // The user name is looked up through userService each time the cell value is built.
        userName.setCellValueFactory(cell -> new SimpleStringProperty(userService.getUserName(cell.getValue().getUserId()).get()));
        extOrderId.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getExtOrderId()));
        errInfo.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getErrInfo()));

        price.setCellFactory(data -> new DoubleTableCell());
        donePercent.setCellFactory(data -> new DoubleTableCell());
        orderQty.setCellFactory(data -> new DoubleTableCell());
        orderAmount.setCellFactory(data -> new DoubleTableCell());
        cumQty.setCellFactory(data -> new DoubleTableCell());
        wthQty.setCellFactory(data -> new DoubleTableCell());
        avgPx.setCellFactory(data -> new DoubleTableCell());
        cumAmount.setCellFactory(data -> new DoubleTableCell());
        side.setCellFactory(cell -> new SideCell());

        // 无记录提示
        tableNeeqUnfinished.setPlaceholder(new Label());
        // Uses the same newest-first order as refreshList before the list is handed to the table.
        mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
        tableNeeqUnfinished.setItems(mxList.getList());
    }

    @FXML
    private void refresh() {
        // The query runs on the part's executor, off the FX thread, and is not waited on. Rows
        // appear once the model's changed property fires lstnModel.
        exe.execute(() -> {
            try {
                model.query();
            } catch (Exception | MException e) {
                Platform.runLater(() -> alert.alert(AlertType.ERROR, e.getMessage()));
                logger.error(e.getMessage(), e);
            }
        });
    }
    
    @FXML
    public void exportExcel() {
        try {
            // Writes the table's visible content under the sheet title "未完成委托", passing 1 and the
            // last column index as the column bounds.
            ExcelUtils.writeExcel(tableNeeqUnfinished, "未完成委托", 1, tableNeeqUnfinished.getColumns().size() - 1);
        }
        catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(AlertType.ERROR, e.getMessage());
        }
    }
    
    @FXML
    protected void copy() {
        // Copies the table content together with its header row.
        TableUtils.copyContentWithHead(tableNeeqUnfinished, 1,0);
    }


    private void initValues() {
        // 默认显示最新成交价按%
        MxNode node = MxNodeFactory.create(PRICE_ADJUST_UNIT, PRICE_ADJUST_UNIT_PERCENT);
        // The label's starting text is the value MxNodeFactory gives for the percent unit; after
        // that, changePriceUnit toggles it between "%" and "元".
        labFloatU.textProperty().setValue(node.getValue());
        labFloatU.setOnMouseClicked(event -> changePriceUnit());
        labFloatU.getStyleClass().add("lbPercentYuan");
        // 涨跌幅控件组
        group.add(spnPriceFlU, spnPriceFlP).setVisible(spnPriceFlP);
        spnPriceFlU.getEditor().setText("0.000");
        spnPriceFlP.getEditor().setText("0.00");

        // 涨跌幅控件调整按钮样式
        SpinnerUtils.arrowsStyle(spnPriceFlP);
        SpinnerUtils.arrowsStyle(spnPriceFlU);

        // 价格调整控件
        new DoubleSpinnerCtrl(false, 3, 3, 1000d).ctrl(spnPriceFlU);
        new DoubleSpinnerCtrl(false, 2, 2, 100d).ctrl(spnPriceFlP);
    }

    /**
     * 涨跌幅单位、控件切换
     */
    private void changePriceUnit() {

        if ("%".equals(labFloatU.getText())) {
            labFloatU.setText("元");
            this.group.setVisible(spnPriceFlU);
            // Passes the model property, then the editor being hidden, then the one being shown.
            MxBindings.bindBidirectional(model.priceFloatProperty(), spnPriceFlP.getEditor().textProperty(), spnPriceFlU.getEditor().textProperty());
        } else {
            labFloatU.setText("%");
            this.group.setVisible(spnPriceFlP);
            MxBindings.bindBidirectional(model.priceFloatProperty(), spnPriceFlU.getEditor().textProperty(), spnPriceFlP.getEditor().textProperty());
        }
    }

}
