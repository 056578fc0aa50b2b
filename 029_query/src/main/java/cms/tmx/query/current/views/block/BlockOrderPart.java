/*
 * Shows block orders held by BlockOrderModel in a searchable, sortable table. When the model's
 * changed property fires, refreshList copies the model list under its lock and, on the FX thread,
 * passes it through the predicate pd into mlist, whose list is the table's item list. Edits to the
 * search field re-run the same predicate over the model list without a new query. Subclasses can
 * narrow or widen matches by overriding premise and extend. Copy and Excel export both read the
 * table as it is currently shown.
 */
package cms.tmx.query.current.views.block;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.entity.trade.BlockOrder;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.query.current.models.block.BlockOrderModel;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BlockOrderPart extends MxPart {

    private static final Logger logger = LogManager.getLogger(BlockOrderPart.class);

    @FXML
    protected TableView<BlockOrder> tableOrder;
    @FXML
    protected TableColumn<BlockOrder, String> colSecId;
    @FXML
    protected TableColumn<BlockOrder, String> colSecName;
    @FXML
    protected TableColumn<BlockOrder, MxNode> colSide;
    @FXML
    protected TableColumn<BlockOrder, MxNode> colType;
    @FXML
    protected TableColumn<BlockOrder, Number> colPrice;
    @FXML
    protected TableColumn<BlockOrder, Number> colOrderQty;
    @FXML
    protected TableColumn<BlockOrder, String> colUnit;
    @FXML
    protected TableColumn<BlockOrder, Number> colDoneVol;
    @FXML
    protected TableColumn<BlockOrder, MxNode> colOrdStatus;
    @FXML
    protected TableColumn<BlockOrder, String> colOrderId;
    @FXML
    protected TableColumn<BlockOrder, String> colOrdTime;
    @FXML
    protected TableColumn<BlockOrder, MxNode> colMarket;
    @FXML
    protected TableColumn<BlockOrder, String> colAccId;
    @FXML
    protected TableColumn<BlockOrder, String> colSecAcc;
    @FXML
    protected TableColumn<BlockOrder, String> colSysTrader;
    @FXML
    protected TableColumn<BlockOrder, String> colOurTrader;
    @FXML
    protected TableColumn<BlockOrder, String> colContractNo;
    @FXML
    protected TableColumn<BlockOrder, String> colOppositeTradingUnit;
    @FXML
    protected TableColumn<BlockOrder, String> colOppositeTrader;
    @FXML
    protected TableColumn<BlockOrder, String> colContact;
    @FXML
    protected TableColumn<BlockOrder, String> colRemark;
    @FXML
    protected TextField searchText;

    @Inject
    private BlockOrderModel model;

    @Inject
    protected IRefDataMng refMng;

    @Inject
    private MxAlert alert;

    /**
     * Holds the filtered rows; its list is handed to the table in createTable, so every update or
     * filter on it changes what the table shows.
     */
    private MxList<BlockOrder> mlist = new MxList<>();


    /**
     * Accepts an order when premise passes and the trimmed search text occurs in the security id,
     * the symbol or the order id, or when extend says so; it is read on each search edit and on
     * each model refresh.
     */
    protected Predicate<BlockOrder> pd = en -> {
        String text = searchText.getText().trim();
        // premise is checked first, so an order it rejects stays hidden whatever the search text
        // is.
        if (!premise(en)) {
            return false;
        }
        if (en.getInstrument().getSecId().contains(text)) {
            return true;
        }
        if (en.getInstrument().getSymbol().contains(text)) {
            return true;
        }
        if (en.getOrderId().contains(text)) {
            return true;
        }
        if (extend(en)) {
            return true;
        }
        return false;
    };

    /**
     * Subclass hook that returns false to exclude an order from every search; here it excludes
     * nothing.
     */
    public boolean premise(BlockOrder order) {
        return true;
    }

    /**
     * Subclass hook that returns true to let an order match on fields other than the three checked
     * in pd; here it adds no matches.
     */
    public boolean extend(BlockOrder order) {
        return false;
    }

    protected InvalidationListener lstnModel = ob -> {refreshList();};

    /**
     * Refilters straight from the model list, holding the model list's lock so it is not read
     * while being changed.
     */
    protected InvalidationListener lstnSearch = ob -> {
        synchronized (model.getList()) {
            mlist.filter(model.getList(), pd);
        }
    };

    @FXML
    public void initialize() {
        // Listeners are attached before refresh() so that a change the model signals during the
        // first query is not missed.
        listener();
        createTable();
        refresh();
    }

    protected void listener() {
        model.changedProperty().addListener(lstnModel);
        // The weak wrapper lets the text field drop this listener once it is no longer reachable;
        // the lstnSearch field keeps it reachable for as long as this part is.
        searchText.textProperty().addListener(new WeakInvalidationListener(lstnSearch));
    }

    private void refreshList() {
        // Takes a snapshot under the model's lock so the later FX-thread work reads a copy rather
        // than the live model list.
        List<BlockOrder> newList = Collections.synchronizedList(new ArrayList<>());
        synchronized (model.getList()) {
            newList.addAll(model.getList());
        }
        // Table items are changed only on the FX application thread, so the update is posted
        // there.
        Platform.runLater(() -> {
            mlist.update(newList, pd);
            // Orders newest first by comparing o2 with o1; with times t1 < t2, t2's row comes
            // before t1's.
            Collections.sort(mlist.getList(), (o1, o2) -> o2.getTime().compareTo(o1.getTime()));
            // Reapplies any column sort the user has chosen, so it takes priority over the default
            // newest-first order.
            tableOrder.sort();
        });
    }

    public void createTable() {
        colSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());

        colSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());

        colSide.setCellValueFactory(data -> data.getValue().sideProperty());
        colSide.setCellFactory(data -> new SideCell());

        colType.setCellValueFactory(data -> data.getValue().typeProperty());

        colPrice.setCellValueFactory(data -> data.getValue().priceProperty());
        colPrice.setCellFactory(data -> new PriceCell());

        colOrderQty.setCellValueFactory(data -> data.getValue().orderQtyProperty());
        colOrderQty.setCellFactory(data -> new NumberTableCell());

        colUnit.setCellValueFactory(data -> data.getValue().unitProperty());

        colDoneVol.setCellValueFactory(data -> data.getValue().dealQtyProperty());
        colDoneVol.setCellFactory(data -> new NumberTableCell());

        colOrdStatus.setCellValueFactory(data -> data.getValue().statusProperty());

        colOrderId.setCellValueFactory(data -> data.getValue().orderIdProperty());

        colOrdTime.setCellValueFactory(data -> data.getValue().timeProperty());

        colMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());

        colAccId.setCellValueFactory(data -> data.getValue().investorIdProperty());

        colSecAcc.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());

        colSysTrader.setCellValueFactory(data -> data.getValue().sysTraderProperty());

        colContractNo.setCellValueFactory(data -> data.getValue().contractNoProperty());

        colOppositeTradingUnit.setCellValueFactory(data -> data.getValue().oppositeTradingUnitProperty());

        colOppositeTrader.setCellValueFactory(data -> data.getValue().oppositeTraderProperty());

        colContact.setCellValueFactory(data -> data.getValue().contactProperty());

        colRemark.setCellValueFactory(data -> data.getValue().remarkProperty());
        // Remark cells show the full remark as a tooltip, and no tooltip when the row has no
        // order.
        colRemark.setCellFactory(data -> new TooltipTableCell<BlockOrder, String>() {
            @Override
            public String tooltip() {
                return getValue() == null ? null : getValue().getRemark();
            }
        });

        // Binding the table to mlist's list means the table follows later updates and filters with
        // no further setItems call.
        tableOrder.setItems(mlist.getList());
        tableOrder.refresh();
    }

    @FXML
    public void refresh() {
        // Only asks the model to query; the table is refilled through lstnModel when the model
        // reports a change.
        model.query();
    }

    @FXML
    public void copy() {
        // Copies the table's content to the clipboard with the column headers included.
        TableUtils.copyContentWithHead(tableOrder);
    }

    @FXML
    public void exportExcel() {
        // A failed export is logged and shown to the user as an error alert rather than passed to
        // the caller.
        try {
            ExcelUtils.writeExcel(tableOrder, "委托查询");
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    private class PriceCell extends DoubleTableCell<BlockOrder> {
        /**
         * Number of decimal places passed to StringUtils.toStr for each price.
         */
        int scale = 3;
        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                // Leaves the text set by the parent cell when the cell has no row or the row has
                // no order.
                if (getTableRow() == null || getTableRow().getItem() == null)
                    return;
                setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }
    }

    private class SideCell extends TableCell<BlockOrder, MxNode> {
        /**
         * One label per cell, reused on each update; only its text and rise or fall style change.
         */
        private Label label = new Label();
        private SideCell() {
            label.getStyleClass().add("priceTag");
        }
        @Override
        public void updateItem(MxNode value, boolean empty) {
            if (empty) {
                setGraphic(null);
                return;
            }
            // The raw side code is parsed as an int to pick a style, while the label shows the
            // display value.
            int side = StringUtils.parseInt(value.getRaw());
            label.setText(value.getValue());
            // these side codes get the rise style, all others the fall style
            switch (side) {
                case 49:
                case 71:
                case 83:
                case 201:
                    CssUtils.makeRise(label);
                    break;
                default:
                    CssUtils.makeFall(label);

            }
            setGraphic(label);
        }
    }

}
