/*
 * A JavaFX page part that shows NEEQ single orders in a paged table, filtered by free search text
 * and by a fund-account combo box. The injected NeeqOrderModel supplies the orders through getList
 * and getModel, and refresh reloads it. The MxPagePart base calls predicate for each order, and
 * changing the combo re-runs that filter through listenerSearch. createTableView binds the cell
 * factories and sorts mxList newest first. exportExcel and copy work from the full mxList rather
 * than only the visible page.
 */
package cms.tmx.neeq.view;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.ObSingleOrderNeeq;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPagePart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.neeq.model.NeeqOrderModel;
import cms.tmx.query.utils.SideCell;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;

import javax.inject.Inject;

public class NeeqOrderPart extends MxPagePart<SingleOrder, ObSingleOrderNeeq> {
    @FXML protected TableColumn<ObSingleOrderNeeq, MxNode> side;    //买卖方向
    @FXML private TableColumn<ObSingleOrderNeeq, String> neeqErrInfo; //委托错误信息
    @FXML protected TableColumn<ObSingleOrderNeeq, String> userName;    //账户
    @FXML protected TableColumn<ObSingleOrderNeeq, Number> orderQty;    //委托数量
    @FXML protected TableColumn<ObSingleOrderNeeq, Number> cumQty;    //成交数量
    @FXML protected TableColumn<ObSingleOrderNeeq, Number> wthQty;    //撤单数量
    @FXML protected TableColumn<ObSingleOrderNeeq, Number> price;    //委托价格
    @FXML protected TableColumn<ObSingleOrderNeeq, Number> orderAmount;    //委托金额
    @FXML protected TableColumn<ObSingleOrderNeeq, Number> avgPx;    //成交均价
    @FXML protected TableColumn<ObSingleOrderNeeq, Number> totalValue;    //成交金额
    @FXML protected TableColumn<ObSingleOrderNeeq, Number> donePercent;    //完成率
    @FXML protected ComboBox<String> cmbAccnt;   //账户下拉框
    @Inject protected IFundAccountService fundApi;
    @Inject private NeeqOrderModel model;
    @Inject protected LoadPartModel load;
    @Inject protected MxAlert alert;

    /**
     * Sentinel first item of the combo box, meaning no account filter; checkAcc compares against
     * it.
     */
    private static final String ALL = "全部";

    @Override
    @FXML
    protected void initialize() {
        super.initialize();
        initCmbAccnt();
    }

    private void initCmbAccnt() {

        ObservableList<String> listAccnt = FxUtils.newArrayList();
        listAccnt.add(ALL);
        if (!fundApi.getNeeqFundAccountList().isEmpty()) {
            fundApi.getNeeqFundAccountList().forEach(fund -> {
                // Each entry is "investId__accountName", for example investId 123 and name A give
                // "123__A"; checkAcc splits on "__" and uses only the id part.
                listAccnt.add(new StringBuilder(String.valueOf(fund.getInvestId())).append("__").append(fund.getAccountName()).toString());
            });
        }
        cmbAccnt.setItems(listAccnt);
        // ALL is selected before the listener is attached, so this initial selection does not
        // trigger a search.
        cmbAccnt.getSelectionModel().select(ALL);
        // Any change of account re-runs the base search, which calls predicate again with the new
        // selection.
        cmbAccnt.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> listenerSearch.invalidated(null));
    }

    @Override
    protected boolean predicate(SingleOrder data) {

        // Empty text matches every order, because contains("") is true. The order id is not
        // uppercased, so its match is case-sensitive against the uppercased text.
        String text = searchText.getText().trim().toUpperCase();
        String code = data.getInstrument().getSecurityId().toUpperCase();
        String name = data.getInstrument().getSymbol().toUpperCase();
        String orderId = data.getExtOrderId();

        // The account filter is applied first; a hidden account wins over any text match.
        if (checkAcc(data)) {
            return false;
        }
        // An order is kept if its security id, symbol or external order id contains the text.
        if (!code.contains(text) && !orderId.contains(text) && !name.contains(text)) {
            return false;
        }
        return true;
    }


    /**
     * 账户校验，返回 true 表示该委托不属于所选账户而需隐藏
     */
    private Boolean checkAcc(SingleOrder order) {
        String accntNow = cmbAccnt.getSelectionModel().getSelectedItem();
        // With nothing selected, no order is hidden.
        if (accntNow == null) {
            return false;
        }
        String[] split = accntNow.split("__");
        // This is a substring test, so a selection with id "123" also keeps an investor id such as
        // "01234".
        if (!ALL.equals(accntNow) && !order.getInvestorId().contains(split[0])) {
            return true;
        }
        return false;
    }


    @FXML
    protected void refresh() {
        try {
            model.query();
            tableView.refresh();
        } catch (Exception | MException e) {
            // The alert is posted to the FX thread and the error is also logged.
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
            logger.error(e.getMessage(), e);
        }
    }

    protected List<SingleOrder> getList() {
        return model.getList();
    }

    protected MxModel getModel() {
        return model;
    }

    protected void createTableView() {
        TableUtils.initValueFactory(tableView);

        side.setCellFactory(column -> new SideCell());

        userName.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUserName()));

        neeqErrInfo.setCellFactory(column -> new TooltipTableCell<ObSingleOrderNeeq, String>() {

            @Override
            public String tooltip() {
                // Empty table rows have no item, so they get no tooltip.
                if (getTableRow().getItem() != null) {
                    return getValue().getErrInfo();
                }
                return null;
            }
        });

        // Prices, amounts and the completion rate use DoubleTableCell; quantities use
        // NumberTableCell.
        donePercent.setCellFactory(column -> new DoubleTableCell());
        orderQty.setCellFactory(column -> new NumberTableCell());
        cumQty.setCellFactory(column -> new NumberTableCell());
        wthQty.setCellFactory(column -> new NumberTableCell());
        price.setCellFactory(column -> new DoubleTableCell());
        orderAmount.setCellFactory(column -> new DoubleTableCell());
        avgPx.setCellFactory(column -> new DoubleTableCell());
        totalValue.setCellFactory(column -> new DoubleTableCell());

        tableView.setPlaceholder(new Label());


        // Sorts the full list by order time, descending, before the paged view is bound;
        // defaultSort uses the same ordering.
        mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
        tableView.setItems(mxList.getPageList());
    }

    @FXML
    public void exportExcel() {
        List<SingleOrder> listOrder = new ArrayList<>();
        // Takes a snapshot under the list's lock, so the background export on exe works on a
        // stable copy while the live list may change.
        synchronized (mxList.getList()) {
            listOrder.addAll(mxList.getList());
        }

        exe.execute(() -> {
            try {
                ExcelUtils.writeExcel(tableView, listOrder, "委托查询");
            } catch (Exception e) {
                logger.error("导出EXCEL异常", e);
                Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, e.getMessage()));
            }
        });
    }

    @FXML
    protected void copy() {
        // Passes the whole list, not just the current page.
        TableUtils.copyContentWithHead(tableView, mxList.getList());
    }


    public void defaultSort() {
      mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
    }
}
