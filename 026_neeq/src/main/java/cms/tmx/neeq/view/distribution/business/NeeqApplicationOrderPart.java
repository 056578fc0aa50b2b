/*
 * Lists subscription orders from the injected NeeqApplicationOrderModel, which refresh simply
 * re-queries with no date range before redrawing the table. Rows shown are those whose security
 * id, symbol, issue id or external order id contains the search text. The error column shows each
 * order's error text as a tooltip. The table is ordered newest order time first, and copy and
 * Excel export work from the full held list, the export running on a background executor.
 */
package cms.tmx.neeq.view.distribution.business;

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
import cms.tmx.javafx.MxPagePart;
import cms.tmx.neeq.model.distribution.business.NeeqApplicationOrderModel;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

import javax.inject.Inject;

/**
 * 申购委托查询
 *
 */
public class NeeqApplicationOrderPart extends MxPagePart<SingleOrder , ObSingleOrderNeeq> {

    @FXML
    private TableColumn<ObSingleOrderNeeq, String> errInfo;
    
    @FXML
    private TableColumn<ObSingleOrderNeeq, Number> orderQty;

    @FXML
    private TableColumn<ObSingleOrderNeeq, Number> cumQty;
    
    @FXML
    private TableColumn<ObSingleOrderNeeq, Number> price;

    @FXML
    private TableColumn<ObSingleOrderNeeq, Number> avgPx;

    @Inject
    private NeeqApplicationOrderModel model;
    
    @Inject
    private MxAlert alert;
    
    /**
     * Search text is trimmed and upper-cased. The security id and symbol are upper-cased before
     * matching, while issue id and external order id are compared as they stand. An empty box
     * matches every order.
     */
    @Override
    protected boolean predicate(SingleOrder data) {
        // 该判断中用来确认 申购单 是否需要在界面展示
        String text = searchText.getText().trim().toUpperCase();

        String code = data.getInstrument().getSecurityId().toUpperCase();
        String name = data.getInstrument().getSymbol().toUpperCase();
        String issueId = data.getIssueId();
        String orderId = data.getExtOrderId();
        if (code.contains(text) || orderId.contains(text) || name.contains(text) || issueId.contains(text)) {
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
            // Any failure from the query is logged and reported in an error dialog posted to the
            // JavaFX application thread.
            Platform.runLater(() -> {
                alert.alert(Alert.AlertType.ERROR, e.getMessage());
            });
            logger.error(e.getMessage(), e);
        }

    }
    
    @Override
    protected List<SingleOrder> getList() {
        return model.getList();
    }


    @Override
    protected MxModel getModel() {
        return model;
    }

    @Override
    protected void createTableView() {
        TableUtils.initValueFactory(tableView);
        // The tooltip reads the row's entry only when the row holds one; empty rows give null.
        errInfo.setCellFactory(column -> new TooltipTableCell<ObSingleOrderNeeq,String>() {
            @Override
            public String tooltip() {
                if (getTableRow().getItem()!= null) {
                    return getValue().getErrInfo();
                }
                return null;
            }
        });

        orderQty.setCellFactory(column -> (TableCell) new NumberTableCell());
        cumQty.setCellFactory(column -> (TableCell) new NumberTableCell());

        price.setCellFactory(column -> new DoubleTableCell());

        avgPx.setCellFactory(column -> new DoubleTableCell());
        tableView.setPlaceholder(new Label());
        // Each pair is compared second against first, so the latest order time comes first;
        // defaultSort restores the same order.
        mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
        tableView.setItems(mxList.getPageList());
    }

    /**
     * 
     * 功能描述: 导出excel
     *
     */
    @FXML
    public void exportExcel() {
        List<SingleOrder> listOrder = new ArrayList<>();
        // Copying under the list's lock gives the export task a fixed snapshot taken on the
        // calling thread.
        synchronized (mxList.getList()) { // 新建数组填充，防止本地数据变动产生异步影响
            listOrder.addAll(mxList.getList());
        }
        // Writing runs on the executor; an error there is logged and its message shown through
        // Platform.runLater.
        exe.execute(() -> {
            try {
                ExcelUtils.writeExcel(tableView, listOrder, "申购委托查询");
            } catch (Exception e) {
                logger.error("导出EXCEL异常", e);
                Platform.runLater(() -> {
                    alert.alert(Alert.AlertType.ERROR, e.getMessage());
                });
            }

        });
    }
    
    @FXML
    protected void copy() {
        // Passes the whole held list, not the page list bound to the table.
        TableUtils.copyContentWithHead(tableView, mxList.getList());
    }
    
    public void defaultSort() {
        mxList.getList().sort((o1, o2) -> o2.getOrdTime().compareTo(o1.getOrdTime()));
    }

    
}
