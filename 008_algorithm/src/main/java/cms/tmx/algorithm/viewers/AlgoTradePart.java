/*
 * Lists the algorithms the algorithm service offers and the algorithm base orders already
 * submitted. Each algorithm row carries an order button that launches a new order through the
 * factory, while the base-order table is rebuilt from queryModel whenever that model signals a
 * change. Selecting a base order publishes its combined id on ALGO_BASE_ID and first sets the
 * static baseId and isNormal fields of CcsOrderModel and CcsDealModel. View and copy fetch the
 * order's details before opening a factory dialog, and cancel asks for confirmation, reports the
 * result and refreshes.
 */
package cms.tmx.algorithm.viewers;

import cms.tmx.algorithm.models.AlgoFactory;
import cms.tmx.algorithm.models.AlgoTradeModel;
import cms.tmx.api.trade.IAlgorithmTradeApi;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.datatype.proto.quant.PAlgorithmTrade;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.AlgoBaseOrder;
import cms.tmx.entity.trade.Algorithm;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.CcsDealModel;
import cms.tmx.query.current.models.CcsOrderModel;
import cms.tmx.query.current.models.portfolio.AlgoFuncControl;
import cms.tmx.query.current.models.portfolio.AlgoQueryModel;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlgoTradePart extends MxPart {

    @FXML
    private TableView<Algorithm> tableAlgo;
    @FXML
    private TableColumn<Algorithm, Object> colOrder;
    @FXML
    private TableView<AlgoBaseOrder> tableBase;
    @FXML
    private TableColumn<AlgoBaseOrder, String> type;
    @FXML
    private Button btnRefresh;
    @FXML
    private Button btnCancel;
    @FXML
    private Button btnLookNow;
    @FXML
    private Button btnCopyNow;

    @Inject
    private AlgoTradeModel tradeModel;
    @Inject
    private AlgoQueryModel queryModel;
    @Inject
    private MxAlert alert;
    @Inject
    private AlgoFactory factory;
    @Inject
    private AlgoFuncControl algofunc;
    @Inject
    private IAlgorithmTradeApi algoApi;

    private static final Logger logger = LogManager.getLogger(AlgoTradePart.class);

    private MxList<AlgoBaseOrder> mxList = new MxList<AlgoBaseOrder>();

    /**
     * Held in a field because it is registered through a WeakInvalidationListener, which keeps
     * only a weak reference. The rebuild is posted with runLater so table changes happen on the FX
     * thread, then sorted by baseId in descending order.
     */
    protected InvalidationListener lstnModel = ob -> Platform.runLater(() -> {
        mxList.update(queryModel.getOrderList());
        mxList.getList().sort((a, b) -> b.getBaseId().compareTo(a.getBaseId()));
        tableBase.sort();
        tableBase.refresh();
    });

    @FXML
    public void initialize() {
        initValue();
        createTable();

        queryModel.changedProperty().addListener(new WeakInvalidationListener(lstnModel));

        // The published id is baseId + "_" + id, or empty when the selection is cleared. An empty
        // portfolio name, or no selection, marks a normal algorithm rather than a portfolio one.
        tableBase.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
            MEvent event = new MEvent();
            String id = "";
            if (now != null) id = now.getBaseId() + "_" + now.getId();
            event.put("baseid", id);
            CcsOrderModel.baseId = id;
            CcsDealModel.baseId = id;

            //判断是常规标准算法还是投资组合算法
            if (now == null || now.getPortfolioName().equals("")) { //判断常规标准算法
                CcsOrderModel.isNormal = true;
                CcsDealModel.isNormal = true;
            } else { //投资组合算法
                CcsOrderModel.isNormal = false;
                CcsDealModel.isNormal = false;
            }
            es.sendEvent(MxTopic.ALGO_BASE_ID, event);
        });

        refresh();
    }

    private void initValue() {

        FxUtils.makePC(btnRefresh, "strong", true);

        // Cancel stays disabled with no selection or when the status raw value is 2, 3 or 5.
        btnCancel.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            if (tableBase.getSelectionModel().getSelectedItem() == null) return true;
            switch (tableBase.getSelectionModel().getSelectedItem().getStatus().getRaw()) {
                case "2":
                case "3":
                case "5":
                    return true;
                default:
                    return false;
            }
        }, tableBase.getSelectionModel().selectedItemProperty()));
        btnLookNow.disableProperty().bind(tableBase.getSelectionModel().selectedItemProperty().isNull());
        btnCopyNow.disableProperty().bind(tableBase.getSelectionModel().selectedItemProperty().isNull());
    }

    /**
     * Failures are only logged; the table itself is updated through lstnModel when queryModel
     * signals a change.
     */
    @FXML
    public void refresh() {
        try {
            queryModel.queryBaseOrder();
        } catch (MException e) {
            logger.error(e, e);
        }
    }

    @FXML
    public void lookOver() {
        AlgoBaseOrder abo = tableBase.getSelectionModel().getSelectedItem();
        details(abo);
        // Refreshes only when the dialog returns true; copyParam passes true as the second
        // argument and never refreshes.
        boolean isOk = factory.dialog(abo, false);
        if (isOk) refresh();
    }

    @FXML
    public void copyParam() {
        AlgoBaseOrder abo = tableBase.getSelectionModel().getSelectedItem();
        details(abo);
        factory.dialog(abo, true);
    }

    /** The order's parameters (its window, slices ...), which the order list does not carry. */
    private void details(AlgoBaseOrder abo) {
        try {
            queryModel.getOrderDetails(abo);
        } catch (MException e) {
            logger.error(e, e);
        }
    }

    @FXML
    public void cancel() {
        // One known server message is replaced with a longer hint; the list is refreshed after
        // both success and failure.
        if (alert.alert(Alert.AlertType.CONFIRMATION, "终止算法，并撤销该算法的未完成委托？")) {
            AlgoBaseOrder order = tableBase.getSelectionModel().getSelectedItem();
            try {
                tradeModel.cancelOrder(order);
                alert.alert(Alert.AlertType.INFORMATION, "算法订单[" + order.getId() + "]，撤销提交成功！");
            } catch (MException e) {
                String msg = e.getMessage();
                if ("传入的订单编号无效".equals(msg)) msg = "传入的订单编号无效！（如已提交，请等待结果）";
                alert.alert(Alert.AlertType.ERROR, msg);
                logger.error(e, e);
            }
            refresh();
        }
    }

    private void createTable() {

        TableUtils.initValueFactory(tableAlgo);
        // The cell value is a Button, built freshly by setOperate on each call.
        colOrder.setCellValueFactory(data -> setOperate(data.getValue()));

        TableUtils.initValueFactory(tableBase);
        type.setCellValueFactory(data -> data.getValue().getAlgorithm().nameProperty());

        tableBase.setItems(mxList.getList());
        tableBase.setPlaceholder(new Label());

        // the algorithms the algorithm service offers, each with its order button
        try {
            // If the service call fails the algorithm table is left with whatever rows were added
            // and the error is only logged.
            for (PAlgorithmTrade.AlgorithmInfo info : algoApi.getAlgoList()) {
                Algorithm algo = new Algorithm();
                algo.update(info);
                tableAlgo.getItems().add(algo);
            }
        } catch (MException e) {
            logger.error(e, e);
        }
    }

    private ReadOnlyObjectWrapper<Object> setOperate(Algorithm algo) {
        Button order = new Button("下单");
        order.getStyleClass().add("btnOperation");
        // Selecting the row first keeps the table in step with the algorithm being launched.
        order.setOnAction(event -> {
            tableAlgo.getSelectionModel().select(algo);
            factory.launch(algo, false);
        });
        return new ReadOnlyObjectWrapper<>(order);
    }
}
