/*
 * Lists orders that can still be cancelled, shown through the paged MxList of the MxPagePart base
 * and filtered by a general search box, a strategy box and a trader box. initialize runs the base
 * setup, hooks the two extra boxes to the search listener, builds cell factories, puts the model
 * into unfinished-order mode and only then queries. A header check box marks or clears every row
 * on the current page, and orderCancel sends a cancel for each marked row after the user confirms.
 * The table can also be copied or exported to Excel.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.XswapBondForwardOrderModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.ObSingleOrderXswapBond;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.StringUtils;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XswapBondForwardUnfinishedOrderPart extends MxPagePart<Order, ObSingleOrderXswapBond> {
    private final Logger logger = LogManager.getLogger(StdBondForwardDealPart.class);

    @FXML
    protected TableView<ObSingleOrderXswapBond> tableView;
    @FXML
    private TableColumn<ObSingleOrderXswapBond, Boolean> selected;
    @FXML
    private TableColumn<ObSingleOrderXswapBond, String> source, sourceId;
    @FXML
    private TableColumn<ObSingleOrderXswapBond, MxNode> ordType;
    @FXML
    private TableColumn<ObSingleOrderXswapBond, String> securityId;
    @FXML
    private TableColumn<ObSingleOrderXswapBond, MxNode> side;
    @FXML
    private TableColumn<ObSingleOrderXswapBond, Number> leavesQty;
    @FXML
    private TableColumn<ObSingleOrderXswapBond, Number> orderQty;
    @FXML
    private TableColumn<ObSingleOrderXswapBond, Number> price;
    @FXML
    private TableColumn<ObSingleOrderXswapBond, String> ocFlag, ordTime, effTime, orderId, traderId, userName, errInfo;
    @FXML
    private TableColumn<ObSingleOrderXswapBond, MxNode> ordStatus;

    @FXML
    protected TextField searchTextStrategy;
    @FXML
    protected TextField searchTextTrader;
    @FXML
    protected CheckBox checkBox;

    @Inject
    private XswapBondForwardOrderModel model;
    @Inject
    private MxAlert alert;

    /**
     * Hands the model's order list to the paging base as this part's source rows.
     */
    protected List<Order> getList() {
        return model.getOrdList().getList();
    }

    @FXML
    @Override
    protected void initialize() {
        super.initialize();
        searchTextStrategy.textProperty().addListener(listenerSearch);
        searchTextTrader.textProperty().addListener(listenerSearch);
        createTableView();
        // Unfinished mode is set before refresh() so the first query already runs in that mode.
        model.setUnfinishedOrder(true);
        initValue();
        refresh();
    }

    @PreDestroy
    protected void close() {
        model.changedProperty().removeListener(lstnModel);
        searchTextStrategy.textProperty().removeListener(listenerSearch);
        searchTextTrader.textProperty().removeListener(listenerSearch);
    }

    private void initValue() {
        // Marks or clears every row on the current page only, holding the page list's monitor
        // while iterating.
        checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (obv, old, now) -> {
            synchronized (mxList.getPageList()) {
                mxList.getPageList().forEach(e -> e.setSelected(now));
            }
        });
    }

    @FXML
    protected void refresh() {
        model.query();
    }

    @Override
    protected MxModel getModel() {
        return model;
    }

    protected void createTableView() {
        TableUtils.initValueFactory(tableView);

        side.setCellFactory((column) -> new SideCell());
        leavesQty.setCellFactory((column) -> new CountCell<>());
        orderQty.setCellFactory((column) -> new CountCell<>());
        price.setCellFactory((column) -> new ObPriceCell());

        tableView.setPlaceholder(new Label());
        // Sorts newest order time first before the page list is bound to the table.
        mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
        tableView.setItems(mxList.getPageList());
    }

    /**
     * Shows a quantity as its long value cast to int, formatted by StringUtils.toStr with 0.
     */
    public class CountCell<T> extends TableCell<T, Number> {
        private Label label = new Label();

        @Override
        public void updateItem(Number value, boolean empty) {
            try {
                if (value == null || empty) {
                    setGraphic(null);
                    return;
                }

                int i = (int) value.longValue();
                label.setText(StringUtils.toStr(i, 0));

                setGraphic(label);
            } catch (Exception e) {
                logger.info(e.getMessage(), e);
            }
        }

    }

    public class IdCell<T> extends TableCell<T, Number> {
        private Label label = new Label();

        @Override
        public void updateItem(Number value, boolean empty) {
            try {
                if (value == null || empty) {
                    setGraphic(null);
                    return;
                }

                if (value.longValue() == 0) {
                    label.setText("");
                } else {
                    label.setText(StringUtils.toStr((double)value, 0));
                }

                setGraphic(label);
            } catch (Exception e) {
                logger.info(e.getMessage(), e);
            }
        }
    }

    /**
     * After the base cell draws, rows with no backing item are left as drawn; other values are
     * formatted by StringUtils.toStr with 3.
     */
    protected class ObPriceCell extends DoubleTableCell<ObSingleOrderXswapBond> {

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                if (getTableRow() == null || getTableRow().getItem() == null) {
                    return;
                }

                setText(StringUtils.toStr(item.doubleValue(), 3));
            }
        }

    }


    @FXML
    private void orderCancel() {
        // The filtered view holds only rows whose selected flag is set on the current page.
        ObservableList<ObSingleOrderXswapBond> order = mxList.getPageList().filtered(data -> data.isSelected());
        if ((order == null) || (order.isEmpty())) {
            alert.alert(Alert.AlertType.WARNING, "请选择订单！");
            return;
        }

        boolean orderCancel = true;
        try {
            // The confirmation dialog shows the number of selected orders; cancelling it aborts
            // without sending anything.
            if (!alert.alert(Alert.AlertType.CONFIRMATION, new StringBuilder("共撤").append(order.size()).append("笔委托").toString()))
                return;

            for (ObSingleOrderXswapBond obBond : order) {
                if (!obBond.isSelected()) continue;

                // The model call comes before && so it runs for every selected order even after an
                // earlier one returns false; the flag stays true only if all calls succeed.
                orderCancel = model.orderCancel(obBond) && orderCancel;
            }
        } catch (MException e) {
            logger.error(e);
            alert.alert(Alert.AlertType.WARNING, new StringBuilder("撤单失败：").append(e).toString());
            return;
        }

        if (orderCancel) {//全部撤单成功
            alert.alert(Alert.AlertType.INFORMATION, "撤单成功");
        } else {
            alert.alert(Alert.AlertType.WARNING, "撤单失败");
        }
    }

    @FXML
    private void allOrderCancel() {}

    @FXML
    public void copy() {
        TableUtils.copyContentWithHead(tableView);
    }

    @FXML
    public void exportExcel() {
        try {
            // Passes mxList's full list, not only the page list, along with the table.
            ExcelUtils.writeExcel(tableView, mxList.getList(), "未完成订单查询");
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    /**
     * A row must first have a status in SingleOrder.CAN_CANCEL_STATUS; then all three box tests
     * must pass, each a case-insensitive substring match where an empty box matches.
     */
    @Override
    protected boolean predicate(Order data) {
        String text = searchText.getText().trim().toUpperCase();
        String code = data.getInstrument().getSecurityId().toUpperCase();
        String name = data.getInstrument().getSymbol().toUpperCase();
        String orderId = data.getOrderId();

        if (!SingleOrder.CAN_CANCEL_STATUS.contains(data.getOrdStatus().getValue())) {
            return false;
        }

        // The general box matches security id, order id or symbol; the order id is not
        // upper-cased, so "ab" cannot match an id containing "AB".
        boolean bTxt = code.contains(text) || orderId.contains(text) || name.contains(text);


        String txtStrategy = searchTextStrategy.getText().trim().toUpperCase();

        // With no exec mode the id stays empty, so only the source can match a non-empty strategy
        // text; for example text "5" matches emId 15 or a source containing "5".
        String sourceId = "";

        if (data.getExecMode() != null) {
            sourceId = String.valueOf(data.getExecMode().getEmId()).toUpperCase();
        }
        String source = data.getSource().trim().toUpperCase();
        boolean bStrategy = sourceId.contains(txtStrategy) || source.contains(txtStrategy);


        String txtTrader = searchTextTrader.getText().trim().toUpperCase();
        String traderId = data.getTraderId().toUpperCase();
        boolean bTrader = traderId.contains(txtTrader);

        if (bTxt && bStrategy && bTrader) {
            return true;
        }
        return false;
    }

    /**
     * Orders the current page newest order time first.
     */
    public void defaultSort() {
        mxList.getPageList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
    }



}
