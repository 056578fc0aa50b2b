/*
 * Shows a portfolio's unfinished orders in a table, filters them by investor account, securities
 * account, market or portfolio, and cancels or cancels-and-reorders the selected rows through the
 * model. When the model signals a change, lstnModel copies the model's list under its lock and
 * hands the copy to the FX thread, which refreshes mxList and sorts it newest first. Search text
 * and filter changes fire lstnSearch, which re-filters the model list into mxList with pd. Each
 * filter combo keeps item 0 as a "全部" entry in step with the other items, and a per-combo flag
 * stops the listeners from reacting to check changes they make themselves. Cancel actions can
 * first show a confirmation dialog built from the chosen orders, then call the model and report
 * the success and failure counts it returns.
 */
package cms.tmx.query.current.views.portfolio;

import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.define.MxDict;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.javafx.MxGroup;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.current.models.portfolio.CcsPortfUnfinOrderModel;
import cms.tmx.query.current.views.CcsCancelConfirmDialog;
import cms.tmx.query.current.views.CcsReplaceConfirmDialog;
import cms.tmx.query.current.views.CcsUnfinishedOrderPart;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

public class CcsPortfUnfinishedOrderPart extends CcsUnfinishedOrderPart
{
    @FXML
    private TableColumn<CcsOrder, String> colPortfolioId;
    @FXML
    private TableColumn<CcsOrder, String> colPortfolioName;
    @FXML
    private ComboBox<MxNode>  cmbPriceTp;
    @FXML
    private Spinner<Double>   spnPriceFlP;
    @FXML
    private Spinner<Double>   spnPriceFlU;

    @FXML
    private Label     labFloatU;

    @FXML
    private Button btnAllOrderCancel;

    @FXML
    protected CheckComboBox<String>  ccmbPort;
    @FXML
    private Label lbPort;
    //投资组合Flag
    protected boolean portFalg = false;
    //投资组合
    protected Set<String> portIds = new HashSet<>();

    /**
     * Holds the order list, the price settings and the cancel and reorder operations; its list
     * object also serves as the lock when that list is copied or filtered.
     */
    @Inject
    protected CcsPortfUnfinOrderModel model;
    @Inject
    protected PortfolioAccountModel   subAccMng;
    @Inject
    private UserPreOrderTips          setTips;

    /**
     * Groups the two float spinners so that only one is visible at a time; changePriceUnit
     * switches which one.
     */
    private MxGroup   group = new MxGroup();
    /**
     * Backing list for the table: createTableView passes its list to tableUnOrder, so any update
     * or filter applied here shows in the table directly.
     */
    private MxList<CcsOrder> mxList = new MxList<>();
    private static final Logger logger = LogManager.getLogger(CcsPortfUnfinishedOrderPart.class);

    /**
     * Does nothing while the part is hidden; onVisit calls it again so the table catches up. The
     * copy is taken under the model list's lock on the calling thread, and only that copy reaches
     * the FX thread, so later model changes cannot alter the data in the middle of the update.
     */
    protected InvalidationListener  lstnModel = ob -> {
        if(!this.isVisible())
            return ;
        List<CcsOrder> newList = Collections.synchronizedList(new ArrayList<>());
        synchronized (model.getList()) {
            newList.addAll(model.getList());
        }
        Platform.runLater(()-> {
            mxList.update(newList, this.pd);
            //查询委托的时候根据 委托时间 降序
            Collections.sort(mxList.getList(), (o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
            // Applies the table's own column sort order, if the user has set one, on top of the
            // time order.
            tableUnOrder.sort();
            tableUnOrder.refresh();
        });
    };
    /**
     * Re-filters the model list into mxList with pd while holding the model list's lock. It is
     * fired by the search box and by every filter combo change.
     */
    protected InvalidationListener lstnSearch = ob -> {
        synchronized (model.getList()) {
            mxList.filter(model.getList(), this.pd);
        }
    };
    /**
     * Select-all checkbox: it sets the selected flag on every row in the table list, and
     * orderCancel and cancelAndOrder later read that flag.
     */
    protected ChangeListener<Boolean> lstnCheckBox = (obv, old, now) -> {
        synchronized (mxList.getList()) {
            mxList.getList().forEach(e -> e.setSelected(now));
        }
    };

    @Override
    @FXML
    public void initialize()
    {
        // The base initialization runs first; listener then attaches the model, search, select-all
        // and querying listeners.
        super.initialize();
        this.listener();
    }

    @Override
    protected void listener()
    {
        // 委托查询Combination组件查询后的数据监听
        model.changedProperty().addListener(lstnModel);
        // 搜索框
        this.searchText.textProperty().addListener(lstnSearch);
        //全选
        this.checkBox.selectedProperty().addListener(lstnCheckBox);
        // 加载中
        model.queryingProperty().addListener((ob, oldV, newV) -> {
            // The label is changed through Platform.runLater because the querying flag may change
            // on a thread other than the FX thread.
            Platform.runLater(() -> {
                if (newV) {
                    this.lbQuerying.setVisible(true);
                } else {
                    this.lbQuerying.setVisible(false);
                }
            });
        });
    }



    /**
     * Runs on destruction and removes the three stored listeners so the model and controls stop
     * calling into this part. The querying listener is a lambda that is not stored, so it is not
     * removed here.
     */
    @Override
    @PreDestroy
    protected void close()
    {
        // 委托查询Combination组件查询后的数据监听
        model.changedProperty().removeListener(lstnModel);
        // 搜索框
        this.searchText.textProperty().removeListener(lstnSearch);
        //全选
        this.checkBox.selectedProperty().removeListener(lstnCheckBox);
    }
    
    @Override
    protected void createTableView(){
        super.createTableView();
        // Each cell gets a new string property from the order, so the portfolio columns show the
        // value read when the cell was built.
        this.colPortfolioId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioId()));
        this.colPortfolioName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getPortfolioName()));

        // 数据
        this.tableUnOrder.setItems(mxList.getList());

        // 单击选中委托后发送证券代码和市场
        this.tableUnOrder.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            // Only single clicks publish. A double click reports a count of 2 and is ignored here.
            if (event.getClickCount() == 1) { // 鼠标单击的次数,如果是双击则次数为2
                @SuppressWarnings("unchecked")
                CcsOrder order = this.tableUnOrder.getSelectionModel().getSelectedItem();
                // A click that leaves no row selected sends nothing. Otherwise the security id and
                // raw market code go out on INPUT_PORTFOILIO_TRADE.
                if (null != order) {
                    MEvent e = new MEvent();
                    e.put(MxDict.SEC_CODE, order.getSecId());
                    e.put(MxDict.T_MARKET, order.getInstrument().getMarket().getRaw());
                    this.es.sendEvent(MxDict.INPUT_PORTFOILIO_TRADE, e);
                }
            }
        });
    }

    @Override
    public void onVisit()
    {
        // Forces a copy from the model when the part is visited, because lstnModel skipped changes
        // while the part was hidden.
        lstnModel.invalidated(null);
    }

    @Override
    protected void bind()
    {
        // priceFloat starts out bound to the percentage spinner's text, and changePriceUnit later
        // rebinds it. floatUnit is bound to the unit label's text, so toggling the label also
        // updates the model's unit.
        cmbPriceTp.setItems(model.getPriceType().getNodes());
        // 浮动价格的绑定
        model.priceFloatProperty().bindBidirectional(this.spnPriceFlP.getEditor().textProperty());
        model.floatUnitProperty().bindBidirectional(this.labFloatU.textProperty());
        cmbPriceTp.valueProperty().bindBidirectional(model.priceTypeProperty());
    }


    @Override
    protected void initValues()
    {
        // 浮动价格
        MxNode node = MxNodeFactory.create("price_adjust_unit","1");
        // The unit label starts with the value of the price_adjust_unit node created with "1".
        // Clicking the label toggles the unit.
        this.labFloatU.textProperty().setValue(node.getValue());
        this.labFloatU.setOnMouseClicked(event -> changePriceUnit());
        this.labFloatU.getStyleClass().add("lbPercentYuan");
        // Only spnPriceFlP, the percentage spinner, is visible at first, which matches the binding
        // set up in bind.
        group.add(new Control[] { this.spnPriceFlU, this.spnPriceFlP }).setVisible(this.spnPriceFlP);
        // The starting texts match each unit: three decimals for the 元 spinner (spnPriceFlU) and
        // two for the % spinner (spnPriceFlP).
        this.spnPriceFlU.getEditor().setText("0.000");
        this.spnPriceFlP.getEditor().setText("0.00");
        
        SpinnerUtils.arrowsStyle(this.spnPriceFlP);
        SpinnerUtils.arrowsStyle(this.spnPriceFlU);
        
        new DoubleSpinnerCtrl(false, 3, 3, 1000.0).ctrl(this.spnPriceFlU);
        new DoubleSpinnerCtrl(false, 2, 2, 100.0).ctrl(this.spnPriceFlP);
    }

    @Override
    protected void changePriceUnit(){
        // The label text stands for the current unit. Toggling swaps the label, the visible
        // spinner, and which spinner's text feeds priceFloatProperty. For example, with "%"
        // showing, a click sets "元", shows spnPriceFlU, and passes the old spnPriceFlP text and
        // the new spnPriceFlU text to MxBindings.bindBidirectional.
        if("%".equals(labFloatU.getText())) {
            this.labFloatU.setText("元");
            group.setVisible(this.spnPriceFlU);
            MxBindings.bindBidirectional(model.priceFloatProperty()
                                               ,this.spnPriceFlP.getEditor().textProperty()
                                               ,this.spnPriceFlU.getEditor().textProperty());

        }else {
            this.labFloatU.setText("%");
            group.setVisible(this.spnPriceFlP);
            MxBindings.bindBidirectional(model.priceFloatProperty()
                                               ,this.spnPriceFlU.getEditor().textProperty()
                                               ,this.spnPriceFlP.getEditor().textProperty());
        }
    }
    
    @Override
    @FXML
    public void refresh()
    {

        // Only starts the query. Results come back through changedProperty and lstnModel, and
        // queryingProperty drives the loading label meanwhile.
        model.query();
    }

    @Override
    protected void orderCancelOne(CcsOrder order) {
        // Puts the single order in a list so that it goes through the same dialog and model.cancel
        // path as batch cancels.
        ObservableList<CcsOrder> list = FxUtils.newList();
        list.add(order);
        if(list.size() < 1) return ;
        // When confirm-before-cancel is on, createDialog returns true for any answer other than
        // OK, and then nothing is cancelled.
        if(model.isPopBeforeCancel()){
            if(createDialog(list)) return ;
        }
        MEvent event = model.cancel(list);

        // The summary uses the SUC_COUNT and FAIL_COUNT values in the event returned by
        // model.cancel, and whether it shows depends on the user's cancel-tip setting.
        this.alert.check(!setTips.getCancelOrderTips(), AlertType.INFORMATION
                , "撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔"
                        + "\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
    }

    /**
     * Builds one confirmation row per order and shows the cancel dialog. It returns true when the
     * user did not press OK, so callers treat true as "stop".
     */
    private boolean createDialog(List<CcsOrder> list) {
        CcsCancelConfirmDialog obj = this.of.create(CcsCancelConfirmDialog.class);
        List<CcsCancelEntrust> enList = new LinkedList<>();
        for(CcsOrder or : list) {
            CcsCancelEntrust en = ccf.createCcsSingle(or.getExtAccntId(), or.getExtSecAccntId());
            en.setSec(or.getInstrument().getSecId());
            en.setOrderId(or.getOrderId());
            // The reference is copied only when it is non-empty, so rows for orders without one
            // keep whatever default the row factory gave them.
            if(!StringUtils.isEmpty(or.getReference())) {
                en.setReference(or.getReference());
            }
            en.setSecName(or.getInstrument().getSymbol());
            en.setAcc(or.getInvestorId());
            en.setSecAcc(or.getInverstorSecId());
            en.setSecType(or.getInstrument().getSecType());
            en.setMarket(or.getInstrument().getMarket().getRaw());
            en.setOrderType(or.getOrdType());
            en.setSide(or.getSide());
            // Only the unfilled remainder is offered for cancel: an order for 1000 with 300 filled
            // gives 700.
            en.setQuantity(or.getOrderQty() - or.getCumQty());
            en.setPrice(or.getPrice());
            // XSHG bonds get an extra factor of 10 in the amount. For example, 700 at 100.5 gives
            // 703500.0, while any other instrument gives 70350.0.
            if ("XSHG".equals(or.getInstrument().getMarket().getRaw()) && "BOND".equals(or.getInstrument().getSecType())) {
            	en.setAmt(en.getQuantity() * en.getPrice() * 10);
            } else {
            	en.setAmt(en.getQuantity() * en.getPrice());
            }
            // An order with an empty order id gets no tip. Any other order shows its order id in
            // the tip.
            en.setTip(("".equals(or.getOrderId()))?null:("委托编号：" + or.getOrderId()));
            en.setPortfolioName(or.getPortfolioName());
            enList.add(en);
        }
        obj.setList(enList);
        obj.setDialogType("撤单");
        MxDialog dialog = this.df.create(obj, "撤单确认");
        if(dialog.launch() != ButtonType.OK)
            return  true;
        else
            return  false;
    }

    @Override
    @FXML
    protected void orderCancel(){
        // Keeps only rows whose selected flag is set, using a filtered view of the table list. An
        // empty selection shows a prompt and stops.
        ObservableList<CcsOrder> list = (ObservableList<CcsOrder>) mxList.getList()
                .filtered(p -> p.isSelected());
        if(!this.alert.check(!list.isEmpty(), AlertType.INFORMATION, "请选择要进行操作的记录"))
            return;
        // When confirm-before-cancel is on, a dialog result other than OK stops here.
        if(model.isPopBeforeCancel()){
            if(createDialog(list)) return ;
        }
        // The filtered view stays live, so rows can drop out of it if the table list changes while
        // the dialog is open. In that case this check stops the cancel.
        if(list.size() < 1){
            this.alert.alert(AlertType.WARNING,"订单状态已改变，无法撤单！");
            return ;
        }
        MEvent event = model.cancel(list);
        this.alert.check(!setTips.getCancelOrderTips(), AlertType.INFORMATION
                , "撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔"
                            + "\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
    }

    @Override
    @FXML
    protected void allOrderCancel() {
        // Takes every row currently in the table list, whether or not its selected flag is set.
        ObservableList<CcsOrder> list = mxList.getList();
        if(!this.alert.check(!list.isEmpty(), AlertType.INFORMATION, "请选择要进行操作的记录"))
            return;
        if(model.isPopBeforeCancel()){
            if(createDialog(list)) return ;
        }
        if(list.size() < 1){
            this.alert.alert(AlertType.WARNING,"订单状态已改变，无法撤单！");
            return ;
        }
        // model.cancel receives the table's own list, not a copy.
        MEvent event = model.cancel(list);

        this.alert.check(!setTips.getCancelOrderTips(), AlertType.INFORMATION
                , "撤单提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔"
                        + "\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
    }
    /**
     * 撤单重下
     */
    @FXML
    private  void cancelAndOrder(){
        // Reprices the selected orders with the panel's price type and float settings, shows the
        // result for confirmation, then cancels and re-enters only the rows still marked as
        // replaceable.
        ObservableList<CcsOrder> list = (ObservableList<CcsOrder>) mxList.getList()
                .filtered(p -> p.isSelected());
        if(!this.alert.check(!list.isEmpty(), AlertType.INFORMATION, "请选择要进行操作的记录"))
            return;

        // containsSAT is set when a selected order has a non-empty security id starting with
        // "688", no reference, and order type 49. It triggers the extra confirmation further down.
        boolean containsSAT = false;
        for (CcsOrder ccsOrder : list) {
            if (!StringUtils.isEmpty(ccsOrder.getInstrument().getSecId()) &&
                    StringUtils.isEmpty(ccsOrder.getReference()) &&
                    ccsOrder.getInstrument().getSecId().startsWith("688") && ccsOrder.getOrdType() == 49) {
                containsSAT = true;
                break;
            }
        }

        CcsReplaceConfirmDialog obj = this.of.create(CcsReplaceConfirmDialog.class);
        List<CcsCancelEntrust> enList = new LinkedList<>();
        Map<CcsCancelEntrust, CcsOrder> satEnOrMap = new HashMap<>();
        Map<CcsCancelEntrust, CcsOrder> enOrMap = new HashMap<>();
        List<String> referenceIds = new ArrayList<>();
        // Market data for the selected orders is queried before any new price is computed in the
        // loop.
        this.model.queryMarketItem(list);
        for(CcsOrder or : list){
            CcsCancelEntrust en = ccf.createCcsSingle(or.getExtAccntId(), or.getExtSecAccntId());
            en.setSec(or.getInstrument().getSecId());
            en.setSecName(or.getInstrument().getSymbol());
            en.setAcc(or.getInvestorId());
            en.setSecAcc(or.getInverstorSecId());
            en.setSecType(or.getInstrument().getSecType());
            en.setMarket(or.getInstrument().getMarket().getRaw());
            en.setOrderType(or.getOrdType());
            // Type 99 rows get an explicit display string. All other types keep only the numeric
            // order type.
            if(or.getOrdType()==99){
                en.setOrderTypeStr("盘后固定价");
            }
            en.setOrderId(or.getOrderId());
            en.setQuantity(or.getOrderQty() - or.getCumQty());
            en.setSide(or.getSide());
            // The price type's raw value is parsed to an int and passed to getNewPrice together
            // with the float unit and the float value.
            en.setPrice(this.model.getNewPrice(or
                                                  ,StringUtils.parseInt(this.model.getPriceType().getRaw())
                                                  ,this.model.getFloatUnit()
                                                  , this.model.getPriceFloat()));
            // Orders with a reference also add it to referenceIds, which decides whether the
            // instruction price check runs.
            if (!StringUtils.isEmpty(or.getReference())) {
                en.setReference(or.getReference());
                referenceIds.add(or.getReference());
            }
            // The computed price is stored on the order, so the same-price test below and the
            // later model calls can read it back.
            or.setNewPrice(en.getPrice());
            // Uses the same XSHG bond factor of 10 as createDialog, here applied to the new price.
            if ("XSHG".equals(or.getInstrument().getMarket().getRaw()) && "BOND".equals(or.getInstrument().getSecType())) {
                en.setAmt(en.getQuantity() * en.getPrice() * 10);
            } else {
                en.setAmt(en.getQuantity() * en.getPrice());
            }
            // An order with no reference, type 50 and a new price bit-identical to the old one is
            // marked not replaceable and flagged as modified. For example, 10.00 against 10.00 is
            // skipped, while 10.00 against 10.001 goes ahead. doubleToLongBits compares exact
            // bits, not a tolerance.
            if (StringUtils.isEmpty(or.getReference()) && (50 == or.getOrdType())
                    && Double.doubleToLongBits(or.getNewPrice()) == Double.doubleToLongBits(or.getPrice())) {
                en.setTip(("".equals(or.getOrderId()))?null:("与原委托价格相同，无需撤单重下。委托编号：" + or.getOrderId()));
                or.setCanCancelReplace(false);
                en.setIsModified(true);
            } else {
                or.setCanCancelReplace(true);
                en.setTip(("".equals(or.getOrderId()))?null:("委托编号：" + or.getOrderId()));
            }
            en.setPortfolioName(or.getPortfolioName());
            enList.add(en);

            // enOrMap ties each displayed row back to its order for checkInstructionPrice.
            enOrMap.put(en, or);

            // Uses the "688" prefix and type 49 test like containsSAT, but it does not look at the
            // reference, and it guards against a null security id rather than an empty one.
            if (or.getInstrument().getSecId() != null && or.getInstrument().getSecId().startsWith("688") && or.getOrdType() == 49) {
                satEnOrMap.put(en, or);
            }
        }

        // Declining the confirmation stops before any price check or dialog. Nothing has been
        // cancelled at that point.
        if (containsSAT && !this.alert.alert(AlertType.CONFIRMATION,
                "您选中的项目包含非指令科创板市价单，撤单重下后变成限价单",
                "撤单重下提醒")) {
            return;
        }

        if (containsSAT) {
            this.model.checkSATPrice(satEnOrMap);
        }

        // The instruction check runs only when at least one order has a reference. If it fails, an
        // error is shown and logged, and the whole batch stops.
        if (referenceIds.size() > 0) {
            try {
                this.model.checkInstructionPrice(enOrMap, referenceIds);
            } catch (MException e) {
                this.alert.alert(AlertType.ERROR, "获取指令信息失败");
                logger.error("get instruction failed : " + e.getMessage());
                return;
            }
        }

        // 排序，可撤销的置后
        sort(enList);

        obj.setList(enList);
        obj.setDialogType("撤单重下");
        MxDialog dialog = this.df.create(obj, "撤单重下确认");
        // Any result other than OK leaves the orders untouched. Only their new prices and replace
        // flags were set in the loop.
        if(dialog.launch() != ButtonType.OK)
            return  ;
        // Re-checks the live filtered view, which can lose rows if the table list changes while
        // the dialog is open.
        if(list.size() < 1){
            this.alert.alert(AlertType.WARNING,"订单状态已改变，无法撤单重下！");
            return ;
        }
        // 只撤单重下canCancelReplace为true的
        List<CcsOrder> filteredList = list.filtered(or -> or.isCanCancelReplace());
        // Only orders still marked canCancelReplace reach the model. If every row was a same-price
        // skip, a warning is shown instead.
        if (filteredList.size() < 1) {
            this.alert.alert(AlertType.WARNING, "订单不符合撤单重下条件。");
            return ;
        }
        MEvent event = model.cancelAndOrder(filteredList);
        this.alert.check(!setTips.getCancelOrderTips(), AlertType.INFORMATION
                , "撤单重下提交成功：" + event.getInt(MxDict.SUC_COUNT) + "笔"
                        + "\n失败：" + event.getInt(MxDict.FAIL_COUNT) + "笔");
    }

    /**
     * Collections.sort is stable: rows with isModified set move to the front and the rest keep
     * their order. For example, [A, B(modified), C] becomes [B, A, C], so the not-replaceable rows
     * come before the ones that will be resubmitted.
     */
    private void sort(List<CcsCancelEntrust> enList) {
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

    @Override
    protected void initCheckComboBox(){
        // All four filter combos are built before the guard flags are set true at the end.
        // portFalg starts false, so the portfolio item listeners ignore the initial check changes.
        initFilterAcc();
        initFilterSecAcc();
        initFilterMarket();
        initFilterPort();
        MxNode filterTypeNode = MxNodeFactory.createNew("port_pos_filter_type");

        cmbFilter.getItems().addAll(filterTypeNode.getNodes());

        // The filter type decides which combo and label pair is visible. Its raw code goes into
        // filterType, which premise switches on, and the table is then re-filtered. A null
        // selection sets filterType to "", which lets every order through.
        cmbFilter.valueProperty().addListener((ob, oldV, newV) -> {
            if(newV == null) {
                this.filterType = "";
                return;
            }
            this.filterType = newV.getRaw();
            switch (newV.getRaw()) {
                case "1":
                    ccmbAccnt.setVisible(true);
                    lbAccnt.setVisible(true);
                    ccmbSecAcc.setVisible(false);
                    lbSecAcc.setVisible(false);
                    ccmbMarket.setVisible(false);
                    lbMarket.setVisible(false);
                    ccmbPort.setVisible(false);
                    lbPort.setVisible(false);
                    break;
                case "2":
                    ccmbAccnt.setVisible(false);
                    lbAccnt.setVisible(false);
                    ccmbSecAcc.setVisible(true);
                    lbSecAcc.setVisible(true);
                    ccmbMarket.setVisible(false);
                    lbMarket.setVisible(false);
                    ccmbPort.setVisible(false);
                    lbPort.setVisible(false);
                    break;
                case "3":
                    ccmbAccnt.setVisible(false);
                    lbAccnt.setVisible(false);
                    ccmbSecAcc.setVisible(false);
                    lbSecAcc.setVisible(false);
                    ccmbMarket.setVisible(true);
                    lbMarket.setVisible(true);
                    ccmbPort.setVisible(false);
                    lbPort.setVisible(false);
                    break;
                case "4":
                    ccmbAccnt.setVisible(false);
                    lbAccnt.setVisible(false);
                    ccmbSecAcc.setVisible(false);
                    lbSecAcc.setVisible(false);
                    ccmbMarket.setVisible(false);
                    lbMarket.setVisible(false);
                    ccmbPort.setVisible(true);
                    lbPort.setVisible(true);
                    break;
            }
            lstnSearch.invalidated(null);
        });

        // Selecting the first filter type fires the listener above and sets the starting
        // filterType.
        cmbFilter.getSelectionModel().select(0);
        // 按当前条件重新过滤
        this.lstnSearch.invalidated(null);

        accFalg = true;
        marketFalg = true;
        secAccFalg = true;
        portFalg = true;
    }

    @Override
    protected boolean premise(CcsOrder order) {
        boolean preFlag = false;
        if("".equals(this.filterType))
            return true;

        switch (this.filterType) {
            case "1":
                if(accIds.contains("全部") || accIds.contains(order.getInvestorId()))
                    preFlag = true;
                else
                    preFlag = false;
                break;
            case "2":
                if(secIds.contains("全部") || secIds.contains(order.getInverstorSecId()))
                    preFlag = true;
                else
                    preFlag = false;
                break;
            case "3":
                // The market case reads the currently checked nodes directly instead of a cached
                // set. A checked node with raw "XALL" passes every order; otherwise the order's
                // raw market must equal the raw value of some checked node.
                List<MxNode> listMarket = this.ccmbMarket.getCheckModel().getCheckedItems();
                for(MxNode mxNode : listMarket) {
                    if ("XALL".equals(mxNode.getRaw())) {
                        return true;
                    }
                }
                for(MxNode mktNode : listMarket) {
                    if(mktNode.getRaw().equals(order.getInstrument().getMarket().getRaw())) {
                        preFlag = true;
                        break;
                    }
                }
                break;
            case "4":
                if(portIds.contains("全部") || portIds.contains(order.getPortfolioId()))
                    preFlag = true;
                else
                    preFlag = false;
                break;
            default:
                preFlag = true;
                break;
        }
        return preFlag;
    }

    @Override
    protected  void  initFilterMarket(){
        // Item 0 of the ccs_pos_market_code nodes serves as the all entry (nodeAll), and the rest
        // are single markets.
        MxNode marketNode = MxNodeFactory.createNew("ccs_pos_market_code");
        this.ccmbMarket.getItems().addAll(marketNode.getNodes());
        this.ccmbMarket.getCheckModel().checkAll();
        MxNode nodeAll = marketNode.getNodes().get(0);

        for (int i = 1; i < marketNode.getNodes().size(); i++) {
            // Unchecking any single item also unchecks the all entry. Checking one so that exactly
            // one item is left unchecked, which can only be the all entry, checks it too. For
            // example, with 4 items (all plus 3 markets) and two markets checked, checking the
            // third gives 4 - 3 = 1, so the all entry is checked. The cleared flag stops the
            // all-entry listener from then calling checkAll.
            this.ccmbMarket.getItemBooleanProperty(i).addListener((ob, old, now) -> {
                if (marketFalg) {
                    marketFalg = false;
                    if (!now && this.ccmbMarket.getItemBooleanProperty(0).get()) {
                        this.ccmbMarket.getItemBooleanProperty(0).set(false);
                    }
                    if (now
                            && (this.ccmbMarket.getItems().size() - this.ccmbMarket.getCheckModel().getCheckedItems().size()) == 1) {
                        this.ccmbMarket.getItemBooleanProperty(0).set(true);
                    }
                    lstnSearch.invalidated(null);
                    marketFalg = true;
                }
            });
        }
        // A null value is ignored. Checking the all entry checks every item, and unchecking it
        // clears them all. The flag stops each item listener from reacting to these bulk changes.
        this.ccmbMarket.getItemBooleanProperty(0).addListener((ob, old, now) -> {
            if (now == null) {
                return;
            }
            if (marketFalg) {
                marketFalg = false;
                if (now)
                    this.ccmbMarket.getCheckModel().checkAll();
                else
                    this.ccmbMarket.getCheckModel().clearChecks();

                lstnSearch.invalidated(null);
                marketFalg = true;
            }
        });
        // The label shows the checked items' list text without its brackets, or 全部 when nodeAll is
        // checked. For example, a list printing as [A, B] becomes "A, B".
        this.ccmbMarket.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
            List<MxNode> listItem = this.ccmbMarket.getCheckModel().getCheckedItems();
            String accStr = "全部";
            if (!listItem.contains(nodeAll)) {
                accStr = listItem
                        .toString().substring(1, listItem.toString().length() - 1);
            }
            //设置Label值
            this.lbMarket.setText(accStr);
            this.lbMarket.setTooltip(new Tooltip(this.lbMarket.getText()));
        });
        // Runs again now that the label listener is attached.
        this.ccmbMarket.getCheckModel().checkAll();
    }

    @Override
    protected void initFilterAcc() {
        Set<String> listAccount = new HashSet<>();
        // Investor ids go through a HashSet, so an id shared by several fund accounts is listed
        // once, and the item order is not fixed.
        subAccMng.getFundAccounts().forEach(fund-> listAccount.add(fund.getInvestId()));

        List<String> listAll = new LinkedList<>();
        listAll.add("全部");
        listAll.addAll(listAccount);

        this.ccmbAccnt.getItems().addAll(listAll);
        this.ccmbAccnt.getCheckModel().checkAll();
        for (int i = 1; i < listAll.size(); i++) {
            // Uses the same all-entry rules as the market combo, guarded by accFalg.
            this.ccmbAccnt.getItemBooleanProperty(i).addListener((ob, old, now) -> {
                if (accFalg) {
                    accFalg = false;
                    if (!now && this.ccmbAccnt.getItemBooleanProperty(0).get()) {
                        this.ccmbAccnt.getItemBooleanProperty(0).set(false);
                    }
                    if (now
                            && (this.ccmbAccnt.getItems().size() - this.ccmbAccnt.getCheckModel().getCheckedItems().size()) == 1) {
                        this.ccmbAccnt.getItemBooleanProperty(0).set(true);
                    }
                    lstnSearch.invalidated(null);
                    accFalg = true;
                }
            });
        }
        this.ccmbAccnt.getItemBooleanProperty(0).addListener((ob, old, now) -> {
            if (now == null) {
                return;
            }
            if (accFalg) {
                accFalg = false;
                if (now)
                    this.ccmbAccnt.getCheckModel().checkAll();
                else
                    this.ccmbAccnt.getCheckModel().clearChecks();

                lstnSearch.invalidated(null);
                accFalg = true;
            }
        });
        // Unlike the market combo, this listener also rebuilds accIds from the checked strings,
        // including 全部 when it is checked, and premise treats that entry as match-all.
        this.ccmbAccnt.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
            List<String> listItem = this.ccmbAccnt.getCheckModel().getCheckedItems();
            String accStr = "全部";
            if (!listItem.contains("全部")) {
                accStr = listItem
                        .toString().substring(1, listItem.toString().length() - 1);
            }
            //设置Label值
            this.lbAccnt.setText(accStr);
            this.lbAccnt.setTooltip(new Tooltip(this.lbAccnt.getText()));
            accIds.clear();
            for (String id : this.ccmbAccnt.getCheckModel()
                    .getCheckedItems()) {
                accIds.add(id);
            }
        });
        this.ccmbAccnt.getCheckModel().checkAll();
    }
    /**
     * 初始化投资组合并设置监听事件
     */
    protected void initFilterPort() {
        List<String> listPort = new LinkedList<>();
        listPort.add("全部");

        // A portfolio is listed only if its account map exists and holds at least one
        // CcsSubFundAccount. The item is the id, "__" and the name, for example "P01__Alpha". The
        // return inside the lambda skips only the current portfolio.
        subAccMng.getPortfolios().forEach(port ->{
            if (subAccMng.getMap(port) == null) {
                //由于在组合下未缓存到二级资金账号, 异常提醒 并返回
                this.logger.error("投组下未缓存到二级资金账号" + port.getId());
                return;
            }
            Set<CcsFundAccount> fundList = subAccMng.getMap(port).keySet();
            for (CcsFundAccount fund:fundList) {
                if(fund instanceof CcsSubFundAccount) {
                    listPort.add(port.getId()+"__"+port.getName());
                    break;
                }
            }
        });

        this.ccmbPort.getItems().addAll(listPort);
        this.ccmbPort.getCheckModel().checkAll();
        for (int i = 1; i < listPort.size(); i++) {
            // Uses the same all-entry rules as the market combo, guarded by portFalg.
            this.ccmbPort.getItemBooleanProperty(i).addListener((ob, old, now) -> {
                if (portFalg) {
                    portFalg = false;
                    if (!now && this.ccmbPort.getItemBooleanProperty(0).get()) {
                        this.ccmbPort.getItemBooleanProperty(0).set(false);
                    }
                    if (now
                            && (this.ccmbPort.getItems().size() - this.ccmbPort.getCheckModel().getCheckedItems().size()) == 1) {
                        this.ccmbPort.getItemBooleanProperty(0).set(true);
                    }
                    lstnSearch.invalidated(null);
                    portFalg = true;
                }
            });
        }
        this.ccmbPort.getItemBooleanProperty(0).addListener((ob, old, now) -> {
            if (now == null) {
                return;
            }
            if (portFalg) {
                portFalg = false;
                if(now)
                    this.ccmbPort.getCheckModel().checkAll();
                else
                    this.ccmbPort.getCheckModel().clearChecks();

                lstnSearch.invalidated(null);
                portFalg = true;
            }
        });
        this.ccmbPort.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
            List<String> listItem = this.ccmbPort.getCheckModel().getCheckedItems();
            String portStr = "全部";
            if(!listItem.contains("全部")) {
                portStr = listItem.toString().substring(1, listItem.toString().length()-1);
            }
            this.lbPort.setText(portStr);
            this.lbPort.setTooltip(new Tooltip(this.lbPort.getText()));
            portIds.clear();
            for (String id : this.ccmbPort.getCheckModel().getCheckedItems()) {
                // Keeps only the part before "__", so "P01__Alpha" gives P01, which premise
                // compares with getPortfolioId. The all entry has no "__" and stays 全部.
                portIds.add(id.split("__")[0]);
            }
        });
        this.ccmbPort.getCheckModel().checkAll();
    }
    @Override
    protected void initFilterSecAcc(){
        List<String> listSecAccnt = new LinkedList<>();
        listSecAccnt.add("全部");
        // Securities account ids come from the model. The label and secIds are filled directly
        // here instead of through a trailing checkAll.
        listSecAccnt.addAll(model.getInvestorSecIds());
        this.ccmbSecAcc.getItems().addAll(listSecAccnt);
        this.ccmbSecAcc.getCheckModel().checkAll();

        this.lbSecAcc.setText("全部");
        this.lbSecAcc.setTooltip(new Tooltip(this.lbSecAcc.getText()));
        secIds.clear();

        for (String secAccount : listSecAccnt) {
            secIds.add(secAccount);
        }
        for (int i = 1; i < listSecAccnt.size(); i++) {
            // Uses the same all-entry rules as the market combo, guarded by secAccFalg.
            this.ccmbSecAcc.getItemBooleanProperty(i).addListener((ob, old, now) -> {
                if (secAccFalg) {
                    secAccFalg = false;
                    if (!now && this.ccmbSecAcc.getItemBooleanProperty(0).get()) {
                        this.ccmbSecAcc.getItemBooleanProperty(0).set(false);
                    }
                    if (now
                            && (this.ccmbSecAcc.getItems().size() - this.ccmbSecAcc.getCheckModel().getCheckedItems().size()) == 1) {
                        this.ccmbSecAcc.getItemBooleanProperty(0).set(true);
                    }
                    lstnSearch.invalidated(null);
                    secAccFalg = true;
                }
            });
        }
        this.ccmbSecAcc.getItemBooleanProperty(0).addListener((ob, old, now) -> {
            if (now == null) {
                return;
            }
            if (secAccFalg) {
                secAccFalg = false;
                if (now)
                    this.ccmbSecAcc.getCheckModel().checkAll();
                else
                    this.ccmbSecAcc.getCheckModel().clearChecks();
                lstnSearch.invalidated(null);
                secAccFalg = true;
            }
        });
        this.ccmbSecAcc.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
            List<String> listItem = this.ccmbSecAcc.getCheckModel().getCheckedItems();
            String accStr = "全部";
            if(!listItem.contains("全部")) {
                accStr = listItem.toString().substring(1, listItem.toString().length()-1);
            }
            this.lbSecAcc.setText(accStr);
            this.lbSecAcc.setTooltip(new Tooltip(this.lbSecAcc.getText()));
            secIds.clear();
            // secIds takes the checked strings unchanged, including 全部 when it is checked.
            secIds.addAll(this.ccmbSecAcc.getCheckModel().getCheckedItems());
        });
    }

    @Override
    protected void isPop() {
        try {
            // Requests the user setting identified by type "6" and "200052" and applies it through
            // doSet. A failure is only logged, and the part goes on with whatever setting it
            // already had.
            model.setType("6", "200052");
            model.doSet();
        } catch (MException e) {
            logger.error("加载用户设置数据失败");
        }
    }

}
