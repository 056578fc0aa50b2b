/*
 * Shows the sub-strategies of one parent futures strategy in a table. The caller sets the parent
 * strategy, and refresh asks the model to query sub-strategies by its context id. The model
 * signals results through changedSubProperty, and the listener copies them into the table's list
 * on the JavaFX thread. Selecting a row publishes its security on the market-making input topic,
 * and close detaches the model listener.
 */
package cms.tmx.futures.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.trade.FutureStrategy;
import cms.tmx.futures.models.FutureMarketMakingModel;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;

import com.google.protobuf.InvalidProtocolBufferException;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * MM sub类型的策略。
 *
 */
public class FutureSubStrategyDialog extends DialogObj {

    private static final Logger logger = LogManager.getLogger(FutureMarketMakingPart.class);

    @Inject
    protected FutureMarketMakingModel model;

    /**
     * Backing list bound to the table, refilled from the model's sub-strategy list on each change
     * signal.
     */
    private MxList<FutureStrategy> mlist = new MxList<>();

    /**
     * Parent strategy whose context id drives the query; null until setStrategy is called.
     */
    private FutureStrategy strategy = null;
    @FXML
    private TableView<FutureStrategy> tableStrategy;
    @FXML
    private TableColumn<FutureStrategy, String> parentContextId;
    @FXML
    private TableColumn<FutureStrategy, String> contextId;
    @FXML
    private TableColumn<FutureStrategy, String> security;
    @FXML
    private TableColumn<FutureStrategy,MxNode> tacticsType;
    @FXML
    private TableColumn<FutureStrategy, String> name;
    @FXML
    private TableColumn<FutureStrategy, String> errorMsg;
    @FXML
    private TableColumn<FutureStrategy, MxNode> status;
    @FXML
    private TableColumn<FutureStrategy, Number> qty;
    @FXML
    private TableColumn<FutureStrategy, Number> filledQty;

    @Inject
    private MxAlert alert;

    /**
     * Deferred with Platform.runLater so that UI updates run on the JavaFX thread; refresh makes
     * cells re-read properties that changed inside existing items.
     */
    private InvalidationListener lstnModel = Ob -> Platform.runLater(() -> {
        mlist.update(model.getMlistSubStrategy().getList());
        tableStrategy.refresh();
    });

    @Inject
    protected MEventService es;

    @FXML
    public void initialize() {
        createTable();
        model.changedSubProperty().addListener(lstnModel);

        // The listener is raw, so the new value is cast; a null selection sends nothing.
        tableStrategy.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (ob, old, now) -> {
            FutureStrategy current = (FutureStrategy) now;
            if (current == null) {
                return;
            }

            MEvent event = new MEvent();
            event.put("input_ctp_market_making",current.getSecurity());

            es.sendEvent(MxTopic.INPUT_CTP_MARKET_MAKING,event);
        });
        refresh();
    }

    @PreDestroy
    public void close() {
        // Removes the same listener instance added in initialize, so the model stops updating this
        // dialog.
        model.changedSubProperty().removeListener(lstnModel);
    }

    private void createTable() {
        // An empty label replaces the default text shown when there are no rows.
        tableStrategy.setPlaceholder(new Label());

        contextId.setCellValueFactory(cell -> cell.getValue().contextIdProperty());
        security.setCellValueFactory(cell -> cell.getValue().securityProperty());
        tacticsType.setCellValueFactory(cell -> cell.getValue().tacticsTypeProperty());
        name.setCellValueFactory(cell -> cell.getValue().nameProperty());
        contextId.setCellValueFactory(cell -> cell.getValue().contextIdProperty());
        parentContextId.setCellValueFactory(cell -> cell.getValue().parentContextIdProperty());
        errorMsg.setCellValueFactory(cell -> cell.getValue().errorMsgProperty());
        status.setCellValueFactory(data -> data.getValue().statusProperty());
        // The qty column shows the bid quantity.
        qty.setCellValueFactory(data -> data.getValue().bidQtyProperty());
        filledQty.setCellValueFactory(data -> data.getValue().filledQtyProperty());
        tableStrategy.setItems(mlist.getList());
    }

    @FXML
    public void refresh() {
        try {
            // Strategy must be set first; results arrive through the model's change signal, not a
            // return value.
            model.querySubStrategy(strategy.getContextId());
        } catch (InvalidProtocolBufferException | MException e) {
            logger.error(e, e);
            // On failure the error is logged and shown in an alert, and the table keeps its
            // previous rows.
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
            e.printStackTrace();
        }
    }



    public FutureStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(FutureStrategy strategy) {
        this.strategy = strategy;
    }


}
