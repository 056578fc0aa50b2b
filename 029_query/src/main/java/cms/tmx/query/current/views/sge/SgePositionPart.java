/*
 * Shows precious-metal positions from SgePositionModel in a filterable table and lets the user
 * close one position or clear all closable ones. A change signalled by the model copies the model
 * list and passes it through the search predicate into mxList, whose list backs the table. Typing
 * in the search box re-filters the same source. Close and clear both build a confirmation dialog
 * with a priced entry per position and only go on to the model when the user confirms with OK.
 */
package cms.tmx.query.current.views.sge;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.http.query.sge.ObSgePosition;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.FutureCancelEntrust;
import cms.tmx.query.current.models.FutureCancelFactory;
import cms.tmx.query.current.models.sge.SgePositionModel;
import cms.tmx.query.current.views.FutureReplaceConfirmDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.ui.di.Focus;

public class SgePositionPart extends MxPart {
    @FXML
    private TableView<ObSgePosition> tablePosition;
    @FXML
    private TableColumn<ObSgePosition, String> investorId;
    @FXML
    private TableColumn<ObSgePosition, String> secId;
    @FXML
    private TableColumn<ObSgePosition, String> secName;
    @FXML
    private TableColumn<ObSgePosition, Number> holdCostAmount;
    @FXML
    private TableColumn<ObSgePosition, Number> balance;
    @FXML
    private TableColumn<ObSgePosition, Number> available;
    @FXML
    private TableColumn<ObSgePosition, String> dire;
    @FXML
    private TableColumn<ObSgePosition, Number> lastPx;
    @FXML
    private TableColumn<ObSgePosition, Number> realizedPnl;
    @FXML
    private TableColumn<ObSgePosition, Number> cost;
    @FXML
    private TableColumn<ObSgePosition, Number> profit;
    @FXML
    private TableColumn<ObSgePosition, Number> margin;
    @FXML
    private TableColumn<ObSgePosition, Number> tdBalance;
    @FXML
    private TableColumn<ObSgePosition, Number> ydBalance;

    @FXML
    private TextField searchText;

    @Inject
    private SgePositionModel model;

    private static final Logger logger = LogManager.getLogger(SgePositionPart.class);

    @Inject
    private MxAlert alert;

    @Inject
    private MObjFactory of;

    @Inject
    private FutureCancelFactory cf;

    @Inject
    private DialogFactory df;

    /**
     * Holds the filtered rows; its list is set as the table's items in createTable, so filtering
     * here changes what the table shows.
     */
    private MxList<ObSgePosition> mxList = new MxList<>();

    /**
     * A row passes only if premise accepts it and then its security id or symbol contains the
     * trimmed search text, or extend accepts it. Empty text passes every row that premise allows,
     * since any string contains "".
     */
    private Predicate<ObSgePosition> pd = en -> {
        String text = searchText.getText().trim();
        if (!premise(en)) {
            return false;
        }
        if (en.getInstrument().getSecId().contains(text)) {
            return true;
        }
        if (en.getInstrument().getSymbol().contains(text)) {
            return true;
        }
        if (extend(en)) {
            return true;
        }
        return false;
    };

    /**
     * Hook checked before the text match; returning false hides a row whatever the search text is.
     */
    public boolean premise(ObSgePosition ob) {
        return true;
    }

    /**
     * Hook checked after both text matches fail, letting a subclass match rows on other fields.
     */
    public boolean extend(ObSgePosition obj) {
        return false;
    }

    private InvalidationListener lstnModel = ob -> {
        refreshList();
    };

    /**
     * Locks the model list while filtering so the model cannot change it during the pass.
     */
    private InvalidationListener listenerSearch = ob -> {
        synchronized (model.getList()) {
            mxList.filter(model.getList(), pd);
        }
    };

    @Focus
    public void onFocus() {
        tablePosition.refresh();
    }

    /**
     * The model list is copied under its lock and mxList is updated from the copy outside the
     * lock, so the lock is held only for the copy. Sorting is posted with Platform.runLater so the
     * table re-sorts on the JavaFX application thread.
     */
    private void refreshList() {
        List<ObSgePosition> newList = Collections.synchronizedList(new ArrayList<>());
        synchronized (model.getList()) {
            newList.addAll(model.getList());
        }
        mxList.update(newList, pd);
        Platform.runLater(() -> {
            tablePosition.sort();
        });
    }

    @FXML
    public void initialize() {
        // Listeners are attached before refresh() starts the first query, so a change the model
        // signals during that query already reaches refreshList.
        listener();
        this.click();
        createTable();
        refresh();
        onFocus();
    }

    private void click() {
        // Double-click passes the selected position to the trade panel
        tablePosition.addEventHandler(MouseEvent.MOUSE_CLICKED, (event) -> {
            if (event.getClickCount() == 2) {
                ObSgePosition pos = tablePosition.getSelectionModel().getSelectedItem();
                if (pos != null) {
                    MEvent eCall = new MEvent();
                    eCall.put(MxDict.SEC_CODE, pos.getInstrument().getSecId());
                    eCall.putStr(MxDict.SEC_TYPE, pos.getInstrument().getSecType());
                    // Math.round turns the fractional available amount into a whole count, for
                    // example 2.5 becomes 3 and 2.4 becomes 2.
                    eCall.put(MxDict.COUNT, Math.round(pos.getAvailable()));
                    eCall.put("parent_id", p.getParent().getParent().getId());
                    eCall.put(MxDict.SIDE_SELL, pos.getDirection());
                    eCall.put(MxDict.SEC_ACCOUNT, pos.getSecAccntId());
                    eCall.put(MxDict.T_MARKET, pos.getInstrument().getMarket().getRaw());
                    es.sendEvent(MxDict.CTPTRADE_PANEL_SET_CODE, eCall);
                }
            }
        });
    }

    private void listener() {
        model.changedProperty().addListener(lstnModel);
        searchText.textProperty().addListener(listenerSearch);
    }

    /**
     * Removes the same listener instances added in listener(); this works because both are held in
     * fields rather than created anew.
     */
    @PreDestroy
    private void close() {
        model.changedProperty().removeListener(lstnModel);
        searchText.textProperty().removeListener(listenerSearch);
    }

    @FXML
    public void refresh() {
        model.query();
    }

    @FXML
    public void copy() {
        TableUtils.copyContentWithHead(tablePosition);
    }

    @FXML
    public void exportExcel() {
        try {
            // The text is the sheet or file title handed to ExcelUtils; any exception is logged
            // and shown as an error alert instead of propagating.
            ExcelUtils.writeExcel(tablePosition, "贵金属持仓查询");
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    private void createTable() {
        investorId.setCellValueFactory(data -> data.getValue().investorIdProperty());
        secId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
        secName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
        holdCostAmount.setCellValueFactory(data -> data.getValue().holdCostAmountProperty());
        // Numeric columns use DoubleTableCell, while lastPx and cost pass 3 to the cell factory.
        holdCostAmount.setCellFactory(col -> new DoubleTableCell());
        balance.setCellValueFactory(data -> data.getValue().balanceProperty());
        balance.setCellFactory(col -> new DoubleTableCell());
        available.setCellValueFactory(data -> data.getValue().availableProperty());
        available.setCellFactory(col -> new DoubleTableCell());
        dire.setCellValueFactory(data -> data.getValue().direProperty());
        dire.setCellFactory(cell -> new SideCell());
        lastPx.setCellValueFactory(data -> data.getValue().lastPxProperty());
        lastPx.setCellFactory(col -> new DoubleTableCell(3));
        realizedPnl.setCellValueFactory(data -> data.getValue().realizedPnlProperty());
        realizedPnl.setCellFactory(col -> new DoubleTableCell());
        cost.setCellValueFactory(data -> data.getValue().costProperty());
        cost.setCellFactory(col -> new DoubleTableCell(3));
        profit.setCellValueFactory(data -> data.getValue().profitProperty());
        profit.setCellFactory(col -> new DoubleTableCell());
        margin.setCellValueFactory(data -> data.getValue().marginProperty());
        margin.setCellFactory(col -> new DoubleTableCell());
        tdBalance.setCellValueFactory(data -> data.getValue().tdBalanceProperty());
        tdBalance.setCellFactory(col -> new DoubleTableCell());
        ydBalance.setCellValueFactory(data -> data.getValue().ydBalanceProperty());
        ydBalance.setCellFactory(col -> new DoubleTableCell());
        tablePosition.setItems(mxList.getList());
        // An empty Label replaces the default placeholder, so an empty table shows no text.
        tablePosition.setPlaceholder(new Label());
        TableUtils.orgnizeClmWidth(tablePosition);
    }

    @FXML
    public void closePosi() {
        ObSgePosition position = tablePosition.getSelectionModel().getSelectedItem();
        if (position == null) {
            alert.alert(Alert.AlertType.ERROR, "请选中一行进行平仓");
            return;
        }
        // Only an available amount of exactly 0 is rejected here.
        if (position.getAvailable() == 0) {
            alert.alert(Alert.AlertType.ERROR, "可平数量为0，无法平仓");
            return;
        }
        List<ObSgePosition> posList = new LinkedList<>();
        posList.add(position);
        // createDialog returns true when the user did not confirm, so nothing is sent.
        if (createDialog(posList)) {
            return;
        }
        // Runs on the calling thread and waits for the model; success means exactly one order
        // counted as successful, otherwise the event's description is shown.
        MEvent event = model.close(position);
        int countSuc = event.getInt(MxDict.SUC_COUNT);
        if (countSuc == 1) {
            alert.alert(Alert.AlertType.INFORMATION, "平仓提交成功");
        } else {
            alert.alert(Alert.AlertType.ERROR, event.getDesc());
        }
    }

    @FXML
    public void clearPosi() {
        // Works on the table's current items, which are the filtered rows, so only positions
        // visible under the search text are cleared.
        if (tablePosition.getItems().size() < 1) {
            alert.alert(Alert.AlertType.WARNING, "清仓失败：\n表格中没有数据！");
            return;
        }
        // Only rows with a positive available amount are cleared. The filtered rows are copied into
        // a snapshot, so changes to the table before the background task runs do not alter what
        // gets cleared.
        List<ObSgePosition> posList = new ArrayList<>(tablePosition.getItems().filtered(pos -> {
            return pos.getAvailable() > 0;
        }));
        if (posList.size() == 0) {
            alert.alert(Alert.AlertType.WARNING, "无可清仓数据");
            return;
        }
        if (createDialog(posList)) {
            return;
        }
        // Clearing is handed to exe; clear() reports its result back through Platform.runLater.
        exe.execute(() -> {
            clear(posList);
        });
    }

    private boolean createDialog(List<ObSgePosition> posList) {
        // Builds one entry per position for the confirmation dialog and returns true when the
        // dialog ends with anything other than OK. Market data is queried for the whole list
        // first, then each position gets its price from getNewPrice.
        FutureReplaceConfirmDialog obj = of.create(FutureReplaceConfirmDialog.class);
        List<FutureCancelEntrust> enList = new LinkedList<>();
        model.queryMarketItem(posList);
        for (ObSgePosition po : posList) {
            FutureCancelEntrust en = cf.createSingle(po.getInvestorId(), po.getInvestorSecId());
            en.setSec(po.getInstrument().getSecId());
            en.setSecName(po.getInstrument().getSymbol());
            en.setAcc(po.getInvestorId());
            en.setSecAcc(po.getInvestorSecId());
            en.setSecType(po.getInstrument().getSecType());
            en.setMarket(po.getInstrument().getMarket().getRaw());
            en.setOrderType(50);
            // The quantity is the whole available amount, rounded as in the double-click handler.
            en.setQuantity(Math.round(po.getAvailable()));
            // Direction 1 sets side "50" and direction 2 sets side "49"; any other direction
            // leaves the side unset.
            if ("1".equals(Integer.toString(po.getDirection()))) {
                en.setSide(MxNodeFactory.create("side", Integer.toString(50)));
            } else if ("2".equals(Integer.toString(po.getDirection()))) {
                en.setSide(MxNodeFactory.create("side", Integer.toString(49)));
            }
            // On success the price is also stored on the position with setNewPrice. If getting the
            // price throws MException, the entry is still listed, with a tip saying no order will
            // be placed and no price set.
            try {
                en.setPrice(model.getNewPrice(po));
                po.setNewPrice(en.getPrice());
            } catch (MException e) {
                en.setTip("行情获取失败，不下单");
                logger.error("平仓获取行情失败", e);
            }
            enList.add(en);
        }
        obj.setSge(true);
        obj.setList(enList);
        obj.setDialogType("平仓");
        MxDialog dialog = df.create(obj, "操作确认");
        // Closing the dialog without OK counts as a cancel, so both closePosi and clearPosi stop.
        if (dialog.launch() != ButtonType.OK) {
            return true;
        }
        return false;
    }

    /**
     * Sends the whole list to the model in one call, then shows success and failure counts from
     * the returned event on the JavaFX application thread.
     */
    private void clear(List<ObSgePosition> list) {
        MEvent event = model.clear(list);
        Platform.runLater(() -> {
            alert.alert(Alert.AlertType.INFORMATION, new StringBuilder("清仓提交成功：").append(event.getInt(MxDict.SUC_COUNT)).append("笔\n失败：").append(event.getInt(MxDict.FAIL_COUNT)).append("笔").toString());
        });
    }

    /**
     * Shows the direction text in one reused Label per cell, styled by value.
     */
    private class SideCell extends TableCell<ObSgePosition, String> {
        private Label label = new Label();

        private SideCell() {
            label.getStyleClass().add("priceTag");
        }

        @Override
        public void updateItem(String value, boolean empty) {
            // An empty cell drops its graphic so a reused cell no longer shows an old row's label.
            if (empty) {
                setGraphic(null);
                return;
            }
            label.setText(value);
            // "买" gets rise styling; "卖" is padded with four leading spaces and gets fall styling;
            // any other value also gets fall styling with the text unchanged.
            switch (value) {
                case "买":
                    CssUtils.makeRise(label);
                    break;
                case "卖":
                    label.setText(new StringBuilder("    " + value).toString());
                    CssUtils.makeFall(label);
                    break;
                default:
                    CssUtils.makeFall(label);
            }
            setGraphic(label);
        }
    }
}
