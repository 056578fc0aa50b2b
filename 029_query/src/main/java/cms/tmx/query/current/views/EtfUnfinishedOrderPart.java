/*
 * Shows the unfinished ETF orders in a table and lets the user cancel the ticked orders, every
 * order in the table, or one order. Each cancel path copies the chosen orders into
 * CcsCancelEntrust rows, shows them in a confirmation dialog, sends the orders to model.cancel on
 * OK, and may then report the success and failure counts from the returned event. A parent id
 * published by the injected refresh model selects every row with that parent id. close must remove
 * the same listener instances that initialize added.
 */
package cms.tmx.query.current.views;

import cms.tmx.control.dialog.MxDialog;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.define.MxDict;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.CcsCancelEntrust;
import cms.tmx.query.current.models.EtfRefreshModel;
import cms.tmx.web.api.settings.UserPreOrderTips;

import java.util.LinkedList;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.GridPane;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

/**
 * ETF当日未完成委托视图
 */
public class EtfUnfinishedOrderPart extends CcsUnfinishedOrderPart {
    /**
     * Publishes the change and parent-id notifications this view listens to; it is subscribed in
     * initialize and unsubscribed in close.
     */
    @Inject
    private EtfRefreshModel etfMng;
    @FXML
    private Button btnCancelRep;
    @FXML
    private Button btnOrderCancel;
    @FXML
    private Label labPric;
    @FXML
    private Label labRise;
    @FXML
    private GridPane gridPric;
    @FXML
    protected TableColumn<CcsOrder, MxNode> colLegMode;
    @FXML
    protected TableColumn<CcsOrder, String> colParentId;
    @FXML
    protected Button btnAllOrderCancel;
    @Inject
    protected MEventService es;
    @Inject
    private UserPreOrderTips setTips;

    /**
     * Kept in a field so close can remove this exact instance; removing a newly written lambda
     * would not match and would leave the listener attached.
     */
    private ChangeListener<String> lstnParentID = (ob, old, now) -> changeSelect(now); //改变选中项

    /**
     * 初始化方法
     */
    @Override
    public void initialize() {
        // Runs the base set-up first, so the visibility changes below apply to controls it has
        // already prepared.
        super.initialize();
        btnCancelRep.setVisible(false);
        labPric.setVisible(false);
        labRise.setVisible(false);
        gridPric.setVisible(false);
        cmbPriceTp.setVisible(false);
        // Registers the inherited model listener on this view's own model instead of a shared one.
        etfMng.changedProperty().addListener(lstnModel);
        etfMng.parentIdProperty().addListener(lstnParentID);
        colLegMode.setCellValueFactory(data -> new SimpleObjectProperty<MxNode>(data.getValue().getLegMode()));
        // The parent-id column uses AutoTableCell, which takes its text from the row's order
        // rather than from the cell value.
        colParentId.setCellFactory(data -> new AutoTableCell<>());
        // Multiple selection is required so that changeSelect can keep several rows with the same
        // parent id selected at once.
        tableUnOrder.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE); //设置多选模式
        colParentId.setCellValueFactory(data ->
                new SimpleStringProperty(data.getValue().getParentId()));
    }

    /**
     * 资源销毁
     */
    @Override
    @PreDestroy
    protected void close() {
        super.close();
        etfMng.changedProperty().removeListener(lstnModel);
        etfMng.parentIdProperty().removeListener(lstnParentID);
    }

    /**
     * Left empty so the base-class behaviour does not run for this view.
     */
    @Override
    protected void initCheckComboBox() {
    }

    /**
     * Left empty for the same reason as initCheckComboBox.
     */
    @Override
    protected void lbqueryListener() {
    }

    /**
     * 选中母单号相同的所有记录
     * @param newValue 母单号
     */
    private void changeSelect(String newValue) {
        // Clearing first drops the rows picked for the previous parent id. A null newValue
        // therefore leaves nothing selected, because equals(null) is false.
        tableUnOrder.getSelectionModel().clearSelection();
        for (CcsOrder item : tableUnOrder.getItems()) {
            // Each row needs a non-null parent id here, because it is the receiver of equals.
            if (item.getParentId().equals(newValue)) {
                tableUnOrder.getSelectionModel().select(item);
            }
        }
    }

    /**
     * 撤销勾选的委托
     */
    @Override
    protected void orderCancel() {
        // Filters on each order's own selected flag, not on the table's selection model. The
        // result is a live filtered view of mxList.
        ObservableList<CcsOrder> list = mxList.getList().filtered(p -> p.isSelected());
        // check returns false and shows the information message when its condition is false. So an
        // empty selection ends the method here.
        if (!alert.check(!list.isEmpty(), Alert.AlertType.INFORMATION,
                "\u8bf7\u9009\u62e9\u8981\u8fdb\u884c\u64cd\u4f5c\u7684\u8bb0\u5f55")) {
            return;
        }
        CcsCancelConfirmDialog obj = of.create(CcsCancelConfirmDialog.class);
        List<CcsCancelEntrust> enList = new LinkedList<>();
        CcsCancelEntrust en;
        for (CcsOrder or : list) {
            // Builds one entrust per order from its external account ids, then copies the
            // instrument, account, type and side fields onto it.
            en = ccf.createCcsSingle(or.getExtAccntId(), or.getExtSecAccntId());
            en.setSec(or.getInstrument().getSecId());
            en.setSecName(or.getInstrument().getSymbol());
            en.setAcc(or.getInvestorId());
            en.setSecAcc(or.getInverstorSecId());
            en.setSecType(or.getInstrument().getSecType());
            en.setMarket(or.getInstrument().getMarket().getRaw());
            en.setOrderType(or.getOrdType());
            en.setSide(or.getSide());
            // An empty order id leaves the tip null. Otherwise the tip is a prefix joined to the
            // id.
            en.setTip("".equals(or.getOrderId()) ? null : "\u59d4\u6258\u7f16\u53f7\uff1a" + or.getOrderId());
            enList.add(en);
        }
        obj.setList(enList);
        obj.setDialogType("\u64a4\u5355");
        MxDialog dialog = df.create(obj, "\u64a4\u5355\u786e\u8ba4");
        // Any result other than OK, including closing the dialog, cancels nothing.
        if (dialog.launch() != ButtonType.OK) { //用户取消
            return;
        }
        //没有可以撤单的记录
        if (list.size() < 1) {
            alert.alert(Alert.AlertType.WARNING,
                    "\u8ba2\u5355\u72b6\u6001\u5df2\u6539\u53d8\uff0c\u65e0\u6cd5\u64a4\u5355\uff01");
            return;
        }
        // The returned event carries the success and failure counts under the MxDict keys.
        MEvent event = model.cancel(list);
        // Following the same check pattern as the guard above, the count summary appears only when
        // getCancelOrderTips() returns true. For example, 3 successes and 1 failure show those two
        // numbers.
        alert.check(!setTips.getCancelOrderTips(), Alert.AlertType.INFORMATION,
                "\u64a4\u5355\u63d0\u4ea4\u6210\u529f\uff1a" + event.getInt(MxDict.SUC_COUNT)
                + "\u7b14\n\u5931\u8d25\uff1a" + event.getInt(MxDict.FAIL_COUNT) + "\u7b14");
    }

    /**
     * @brief 一键撤单
     */
    @Override
    @FXML
    protected void allOrderCancel() {
        //取出表中所有记录，不论是否勾选
        ObservableList<CcsOrder> list = mxList.getList();
        // Unlike orderCancel, this works on every order in the table whether or not it is ticked.
        // Only an empty table stops it here.
        if (!alert.check(!list.isEmpty(), Alert.AlertType.INFORMATION,
                "\u8bf7\u9009\u62e9\u8981\u8fdb\u884c\u64cd\u4f5c\u7684\u8bb0\u5f55")) {
            return;
        }
        CcsCancelConfirmDialog obj = of.create(CcsCancelConfirmDialog.class);
        List<CcsCancelEntrust> enList = new LinkedList<>();
        CcsCancelEntrust en;
        for (CcsOrder or : list) {
            en = ccf.createCcsSingle(or.getExtAccntId(), or.getExtSecAccntId());
            en.setSec(or.getInstrument().getSecId());
            en.setSecName(or.getInstrument().getSymbol());
            en.setAcc(or.getInvestorId());
            en.setSecAcc(or.getInverstorSecId());
            en.setSecType(or.getInstrument().getSecType());
            en.setMarket(or.getInstrument().getMarket().getRaw());
            en.setOrderType(or.getOrdType());
            en.setSide(or.getSide());
            en.setTip("".equals(or.getOrderId()) ? null : "\u59d4\u6258\u7f16\u53f7\uff1a" + or.getOrderId());
            enList.add(en);
        }
        obj.setList(enList);
        obj.setDialogType("\u64a4\u5355");
        MxDialog dialog = df.create(obj, "\u64a4\u5355\u786e\u8ba4");
        if (dialog.launch() != ButtonType.OK) { //用户取消
            return;
        }
        //没有可以撤单的记录
        if (list.size() < 1) {
            alert.alert(Alert.AlertType.WARNING,
                    "\u8ba2\u5355\u72b6\u6001\u5df2\u6539\u53d8\uff0c\u65e0\u6cd5\u64a4\u5355\uff01");
            return;
        }
        MEvent event = model.cancel(list);
        alert.check(!setTips.getCancelOrderTips(), Alert.AlertType.INFORMATION,
                "\u64a4\u5355\u63d0\u4ea4\u6210\u529f\uff1a" + event.getInt(MxDict.SUC_COUNT)
                + "\u7b14\n\u5931\u8d25\uff1a" + event.getInt(MxDict.FAIL_COUNT) + "\u7b14");
    }

    /**
     * @param order 要撤销的委托
     */
    @Override
    protected void orderCancelOne(CcsOrder order) {
        // Wraps the single order in a new observable list so it can go through the same entrust
        // building and model.cancel call as the bulk paths.
        ObservableList<CcsOrder> list = FxUtils.newList();
        list.add(order);
        if (list.size() < 1) {
            return;
        }
        CcsCancelConfirmDialog obj = of.create(CcsCancelConfirmDialog.class);
        List<CcsCancelEntrust> enList = new LinkedList<>();
        CcsCancelEntrust en;
        for (CcsOrder or : list) {
            en = ccf.createCcsSingle(or.getExtAccntId(), or.getExtSecAccntId());
            en.setSec(or.getInstrument().getSecId());
            en.setSecName(or.getInstrument().getSymbol());
            en.setAcc(or.getInvestorId());
            en.setSecAcc(or.getInverstorSecId());
            en.setSecType(or.getInstrument().getSecType());
            en.setMarket(or.getInstrument().getMarket().getRaw());
            en.setOrderType(or.getOrdType());
            en.setSide(or.getSide());
            en.setTip("".equals(or.getOrderId()) ? null : "\u59d4\u6258\u7f16\u53f7\uff1a" + or.getOrderId());
            enList.add(en);
        }
        obj.setList(enList);
        obj.setDialogType("\u64a4\u5355");
        MxDialog dialog = df.create(obj, "\u64a4\u5355\u786e\u8ba4");
        if (dialog.launch() != ButtonType.OK) { //用户取消
            return;
        }
        MEvent event = model.cancel(list);
        alert.check(!setTips.getCancelOrderTips(), Alert.AlertType.INFORMATION,
                "\u64a4\u5355\u63d0\u4ea4\u6210\u529f\uff1a" + event.getInt(MxDict.SUC_COUNT)
                + "\u7b14\n\u5931\u8d25\uff1a" + event.getInt(MxDict.FAIL_COUNT) + "\u7b14");
    }

    /**
     * 按搜索文本过滤：资金账号、母单号或证券账号包含该文本时保留
     * @param c 委托
     */
    @Override
    public boolean extend(CcsOrder c) {
        // After trimming, empty text matches every order, since contains("") is always true. For
        // example, text "123" keeps an order whose parent id is "A1234".
        String text = searchText.getText().trim();
        // The order's external account id, parent id and external securities account id must all
        // be non-null, or contains throws.
        if (c.getExtAccntId().contains(text) || c.getParentId().contains(text) || c.getExtSecAccntId().contains(text)) {
            return true;
        }
        return false;
    }

    /**
     * 显示母单号并按错误状态标记整行的单元格
     */
    public class AutoTableCell<S, T> extends TableCell<CcsOrder, T> {
        /**
         * Overwritten on every update, because JavaFX reuses cells for different rows.
         */
        CcsOrder orderExtra;

        /**
         * Only the enclosing view creates these cells. It does so in the parent-id column's cell
         * factory.
         */
        private AutoTableCell() {
        }

        @Override
        protected void updateItem(T item, boolean empty) {
            // The TableCell contract requires calling super.updateItem before setting the cell's
            // own content.
            super.updateItem(item, empty);
            //TableRow 可能为 null
            if (getTableRow() != null) {
                // Reads the row's order and ignores the item argument, so the text depends only on
                // the row.
                orderExtra = CcsOrder.class.cast(getTableRow().getItem());
                if (orderExtra == null) {
                    setText(null);
                    return;
                }
                // makePC receives false only when both error codes equal 1 and true otherwise. For
                // example, error code 1 with withdrawal error code 0 passes true. The style is set
                // on every update, so a reused row never keeps a stale flag.
                if (orderExtra.getErrCode() == 1 && orderExtra.getWthErrCode() == 1) {
                    FxUtils.makePC(getTableRow(), "etfErrorStatus", false);
                } else {
                    FxUtils.makePC(getTableRow(), "etfErrorStatus", true);
                }
                // A leg mode whose raw value is "2" shows a blank; any other leg mode shows the
                // parent id.
                if (!orderExtra.getLegMode().getRaw().equals("2")) {
                    setText(orderExtra.getParentId());
                } else {
                    setText(null);
                }
            } else {
                // Before the cell is attached to a row there is no order to read, so the cell
                // stays blank.
                setText(null);
            }
        }
    }
}
