/*
 * A JavaFX history view for basket orders, with a master table of basket tasks and a detail table
 * of the orders in the selected basket, both bound to lists of the inherited page object pageCcs.
 * Selecting a master row sets it as the query of pageCcs and runs the service's detail query on
 * that page, while clearing the selection empties the detail list. Master queries go through
 * ccsQuery, which rebuilds paging first and resets instead of querying when that fails. Excel
 * export of the master table runs on a worker thread and uses reactMap, which maps column ids to
 * field names.
 */
package cms.tmx.query.history.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.basket.BasketCcsOrder;
import cms.tmx.javafx.MxNode;
import cms.tmx.query.history.ICcsBasketHisService;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BasketHisQueryPart extends HisQueryPart<BasketCcsOrder, Object, Object> {

    private static final Logger logger = LogManager.getLogger(BasketHisQueryPart.class);

    // CCS
    @FXML
    protected TableView<BasketCcsOrder> ccsHisTableBasketTask;
    @FXML
    protected TableColumn<BasketCcsOrder, String> ccsColBatchSNo;
    @FXML
    protected TableColumn<BasketCcsOrder, String> ccsColBasketName;
    @FXML
    protected TableColumn<BasketCcsOrder, String> ccsColFundAccntId;
    @FXML
    protected TableColumn<BasketCcsOrder, Number> ccsColEntrustAmt;
    @FXML
    protected TableColumn<BasketCcsOrder, Number> ccsColWthAmt;
    @FXML
    protected TableColumn<BasketCcsOrder, Number> ccsColDonePct;
    @FXML
    protected TableColumn<BasketCcsOrder, String> ccsColEntrustTime;

    @FXML
    protected TableColumn<BasketCcsOrder, String> ccsColEntrustDate;

    @FXML
    protected TableColumn<BasketCcsOrder, MxNode> ccsColEntrustStatus;

    @FXML
    protected TableColumn<BasketCcsOrder, String> ccsColPortfolioName;

    // 篮子任务详情
    @FXML
    protected TableView<BasketCcsOrder> ccsBasketTaskDetail;

    @FXML
    protected TableColumn<BasketCcsOrder, String> ccsDtColSecCode;
    @FXML
    protected TableColumn<BasketCcsOrder, String> ccsDtColSecName;
    @FXML
    protected TableColumn<BasketCcsOrder, MxNode> ccsDtColBs;
    /**
     * 委托数量
     **/
    @FXML
    protected TableColumn<BasketCcsOrder, Number> ccsDtColQuantity;
    /**
     * 限价
     **/
    @FXML
    protected TableColumn<BasketCcsOrder, Number> ccsDtColPrice;
    @FXML
    protected TableColumn<BasketCcsOrder, Number> ccsDtColPriceAvg;
    /**
     * 委托金额
     **/
    @FXML
    protected TableColumn<BasketCcsOrder, Number> ccsDtColEntrustAmt;
    /**
     * 已完成百分比
     **/
    @FXML
    protected TableColumn<BasketCcsOrder, Number> ccsDtColDonePct;
    /**
     * 已成数量
     **/
    @FXML
    protected TableColumn<BasketCcsOrder, Number> ccsDtDoneQuantity;
    @FXML
    protected TableColumn<BasketCcsOrder, String> ccsDtColEntrustTime;

    /**
     * 市场
     **/
    @FXML
    protected TableColumn<BasketCcsOrder, MxNode> ccsDtColMarket;

    @FXML
    protected TableColumn<BasketCcsOrder, String> ccsDtColOrderId;
    @FXML
    protected TableColumn<BasketCcsOrder, String> ccsDtColSecAccntId;
    @FXML
    protected TableColumn<BasketCcsOrder, String> ccsDtColUserId;

    @FXML
    protected TableColumn<BasketCcsOrder, MxNode> ccsDtColEntrustStatus;

    @FXML
    protected TableColumn<BasketCcsOrder, String> ccsDtColRemark;

    @Inject
    private MxAlert alert;

    @Inject
    private ICcsBasketHisService ccsBasketHisService;

    @Inject
    protected IRefDataMng refMng;

    /**
     * Last row selected in the master table, written only by the selection listener.
     */
    private BasketCcsOrder selectedItem;

    @Inject
    private ExecutorService exe;


    @FXML
    private MenuItem ccsExcel;

    /**
     * Column fx:id to field name, read when the master table is written to Excel; a repeated id
     * replaces the earlier entry, and the detail table's amount column is registered here too.
     */
    private Map<String,String> reactMap=new HashMap<>();

    @Override
    @FXML
    protected void initialize() {
        // The inherited set-up runs before any table is built; query() is inherited and runs only
        // once the listener and both tables are in place.
        super.initialize();
        initListener();
        creatTableCcs();
        creatTableCcsDetail();
        creatTableCtp();
        query();
        focusRefresh(ccsHisTableBasketTask);
    }

    private void initListener() {
        // The cast picks the InvalidationListener overload of addListener, since the lambda alone
        // would match both listener types.
        ccsHisTableBasketTask.getSelectionModel().selectedItemProperty().addListener((InvalidationListener) event -> {
            selectedItem = ccsHisTableBasketTask.getSelectionModel().getSelectedItem();
            if (selectedItem != null){
                // The selected row becomes the query that ccsQueryDetail sends through pageCcs.
                pageCcs.setQuery(selectedItem);
                ccsQueryDetail();
            }
            else {
                // With nothing selected the detail list is emptied, so the detail table never
                // shows rows of an earlier selection.
                pageCcs.getDetailList().clear();
            }
        });
    }

    private void ccsQueryDetail() {
        // A failing detail query is shown as an error alert and not rethrown, so the selection
        // listener keeps working.
        try {
        	ccsBasketHisService.queryDetail(pageCcs);
        } catch (MException e) {
            alert.alert(Alert.AlertType.ERROR , e.getMessage());
        }
    }

    private void creatTableCcs() {
        // Each column reads a property of the row's order, and its id is recorded in reactMap with
        // the field name used for export; the amount and percent columns show their numbers
        // through DoubleTableCell.
        TableUtils.initValueFactory(ccsHisTableBasketTask);

        ccsColBatchSNo.setCellValueFactory(cellData -> cellData.getValue().batchIdProperty());
        reactMap.put(ccsColBatchSNo.getId(),"BatchId");
        ccsColEntrustDate.setCellValueFactory(cellData->cellData.getValue().ordDateProperty());
        reactMap.put(ccsColEntrustDate.getId(),"OrdDate");
        ccsColBasketName.setCellValueFactory(cellData -> cellData.getValue().basketNameProperty());
        reactMap.put(ccsColBasketName.getId(),"BasketName");
        ccsColFundAccntId.setCellValueFactory(cellData -> cellData.getValue().investorIdProperty());
        reactMap.put(ccsColFundAccntId.getId(),"InvestorId");

        ccsColWthAmt.setCellValueFactory(cellData -> cellData.getValue().cxlAmountProperty());
        reactMap.put(ccsColWthAmt.getId(),"CxlAmount");
        ccsColWthAmt.setCellFactory(column -> new DoubleTableCell());

        ccsColEntrustAmt.setCellValueFactory(cellData -> cellData.getValue().orderAmountProperty());
        reactMap.put(ccsColEntrustAmt.getId(),"OrderAmount");
        ccsColEntrustAmt.setCellFactory(column -> new DoubleTableCell());

        ccsColDonePct.setCellValueFactory(cellData -> cellData.getValue().donePercentProperty());
        reactMap.put(ccsColDonePct.getId(),"DonePercent");
        ccsColDonePct.setCellFactory(column -> new DoubleTableCell());

        ccsColEntrustTime.setCellValueFactory(cellData -> cellData.getValue().ordTimeProperty());
        reactMap.put(ccsColEntrustTime.getId(),"OrdTime");

        ccsColEntrustStatus.setCellValueFactory(cellData -> cellData.getValue().batchStatusProperty());
        reactMap.put(ccsColEntrustStatus.getId(),"BatchStatus");

        ccsColPortfolioName.setCellValueFactory(cellData -> cellData.getValue().portfolioNameProperty());
        reactMap.put(ccsColPortfolioName.getId(),"PortfolioName");

        // The table shows pageCcs's data list itself, so rows the service puts in that list appear
        // without further copying; the empty Label hides the default empty-table text.
        ccsHisTableBasketTask.setItems(pageCcs.getDataList());
        ccsHisTableBasketTask.setPlaceholder(new Label());
    }

    private void creatTableCcsDetail() {
        TableUtils.initValueFactory(ccsBasketTaskDetail);

        // Code, name and market are read through getInstrument(), so each detail row needs a
        // non-null instrument.
        ccsDtColSecCode.setCellValueFactory(cellData -> cellData.getValue().getInstrument().secIdProperty());
        ccsDtColSecName.setCellValueFactory(cellData -> cellData.getValue().getInstrument().symbolProperty());

        ccsDtColEntrustAmt.setCellValueFactory(cellData -> cellData.getValue().orderAmountProperty());
        reactMap.put(ccsDtColEntrustAmt.getId(),"OrderAmount");
        ccsDtColEntrustAmt.setCellFactory(column -> new DoubleTableCell());

        ccsDtColBs.setCellValueFactory(cellData -> cellData.getValue().sideProperty());
        ccsDtColBs.setCellFactory(column -> new SideCell<>());
        ccsDtColQuantity.setCellValueFactory(cellData -> cellData.getValue().orderQtyProperty());
        // The raw cast lets a NumberTableCell be returned from a factory typed for this Number
        // column.
        ccsDtColQuantity.setCellFactory(column -> (TableCell) new NumberTableCell());
        ccsDtColPrice.setCellValueFactory(cellData -> cellData.getValue().priceProperty());
        ccsDtColPrice.setCellFactory(column -> new PriceCell<>());

        ccsDtColPriceAvg.setCellValueFactory(cellData -> cellData.getValue().avgPxProperty());
        ccsDtColPriceAvg.setCellFactory(column -> new DoubleTableCell());

        ccsDtColDonePct.setCellValueFactory(cellData -> cellData.getValue().donePercentProperty());
        ccsDtColDonePct.setCellFactory(column -> new DoubleTableCell());
        ccsDtColEntrustTime.setCellValueFactory(cellData -> cellData.getValue().ordTimeProperty());
        ccsDtColEntrustStatus.setCellValueFactory(cellData -> cellData.getValue().ordStatusProperty());
        ccsDtDoneQuantity.setCellValueFactory(cellData -> cellData.getValue().cumQtyProperty());
        ccsDtDoneQuantity.setCellFactory(column -> (TableCell) new NumberTableCell());

        ccsDtColMarket.setCellValueFactory(cellData -> cellData.getValue().getInstrument().marketProperty());
        ccsDtColRemark.setCellValueFactory(cellData -> cellData.getValue().errorInfoProperty());
        // Remark cells show the row's error info and also put it in a tooltip, so long messages
        // can be read in full.
        ccsDtColRemark.setCellFactory(column -> new AutoTableCell<>());

        ccsDtColOrderId.setCellValueFactory(cellData -> cellData.getValue().extOrderIdProperty());
        ccsDtColSecAccntId.setCellValueFactory(cellData -> cellData.getValue().inverstorSecIdProperty());
        ccsDtColUserId.setCellValueFactory(cellData-> cellData.getValue().userIdProperty());


        // Bound to pageCcs's detail list, which the selection listener clears or ccsQueryDetail
        // refreshes.
        ccsBasketTaskDetail.setItems(pageCcs.getDetailList());
        ccsBasketTaskDetail.setPlaceholder(new Label());

    }


    private void creatTableCtp() {}

    @Override
    protected void ccsQuery() {
        // Paging is rebuilt with the pending account-change flag; when that fails the view is
        // reset and the service is not called.
        checkPortfolio(ccsHisTableBasketTask, ccsColPortfolioName);
        if (!rebuildPagi(pageCcs, ccsChangeExtAcc)) {
            ccsReset();
            return;
        }
        try {
            // The flag is cleared before the query, so it is used for one rebuild only, even if
            // the query then throws.
            ccsChangeExtAcc = false;
            ccsBasketHisService.query(pageCcs);
        } catch (MException e) {
            alert.alert(Alert.AlertType.ERROR , e.getMessage());
        }
        // After each query the table scrolls back to its first row, and with no rows to its first
        // column too.
        ccsHisTableBasketTask.scrollTo(0);
        if (pageCcs.getDataList().size() == 0) {
            ccsHisTableBasketTask.scrollToColumnIndex(0);
        }
        // The refresh is queued with runLater, so it runs after the current event has been
        // handled.
        Platform.runLater(() -> ccsHisTableBasketTask.refresh());
    }

    @Override
    protected void ctpQuery() {}

    @FXML
    public void ccsRefresh() {
        ccsQuery();
    }

    @FXML
    public void ccsDtRefresh() {
        // Re-runs the detail query with the query last set on pageCcs, that is, the last selected
        // master row.
        ccsQueryDetail();
    }

    @FXML
    public void ccsCopy() {
        TableUtils.copyContentWithHead(ccsHisTableBasketTask);
    }

    @FXML
    public void ccsDtCopy() {
        TableUtils.copyContentWithHead(ccsBasketTaskDetail);
    }

    @FXML
    public void ctpRefresh() {
        ctpQuery();
    }

    @FXML
    public void ctpCopy() {}

    @FXML
    private void ccsExportExcel(){
        try {
            // A null file means no file was chosen, and then nothing is exported.
            File file = ExcelUtils.saveFile("篮子任务查询");
            if (file==null) return;
            // The menu item stays disabled while the export runs, which blocks a second export
            // until this one ends.
            ccsExcel.setDisable(true);
            exe.execute(() -> {
                try {
                    // Rows come from getAllCcsData with the current page settings, not from the
                    // table's items; the table supplies the columns and reactMap the fields.
                    HisQueryPage<BasketCcsOrder> page = ccsBasketHisService.getAllCcsData(pageCcs);
                    ExcelUtils.writeExcel(ccsHisTableBasketTask, page.getDataList(), reactMap,file );
                    Platform.runLater(() -> ccsExcel.setDisable(false));
                } catch (Exception | MException e1) {
                    logger.error("导出EXCEL异常", e1);
                    Platform.runLater(() -> {
                        ccsExcel.setDisable(false);
                        alert.alert(Alert.AlertType.ERROR,e1.getMessage());
                    });
                }
            });
        } catch (Exception e) {
            // Only errors raised before the worker task starts reach here; they are logged and no
            // alert is shown.
            logger.error("导出EXCEL异常", e);
        }
    }

    @FXML
    private void ccsDtExportExcel(){
        try {
            // Writes the detail table's current rows on the FX thread, under a fixed title;
            // failures are logged and shown as an alert.
            ExcelUtils.writeExcel(ccsBasketTaskDetail,"篮子任务详情查询" );
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR,e.getMessage());
        }
    }

    /**
     * A cell that takes its text from the row's order instead of from the cell value, so the
     * column's value only decides when the cell updates.
     */
    private class AutoTableCell<S, T> extends TableCell<BasketCcsOrder, T> {
        BasketCcsOrder order;

        public AutoTableCell() {}

        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            // An empty cell clears text, graphic and tooltip, so a reused cell keeps nothing of
            // the row it showed before.
            if (empty) {
                setText(null);
                setGraphic(null);
                setTooltip(null);
            } else {
                // The cast lets a null row item through, and the next check treats it like an
                // order without error info.
                order = BasketCcsOrder.class.cast(getTableRow().getItem());
                // Rows without an order or with empty error info get no text and no tooltip; the
                // graphic is left as it was.
                if (order == null || StringUtils.isEmpty(order.getErrorInfo())) {
                    setText(null);
                    setTooltip(null);
                    return;
                }

                String errorInfo = order.getErrorInfo();
                
                if (!StringUtils.isEmpty(errorInfo)) {
                    Tooltip tooltip = new Tooltip();
                    tooltip.setText(errorInfo);
                    setTooltip(tooltip);
                } else {
                    setTooltip(null);
                }
                setText(errorInfo);
            }
        }
    }


}
