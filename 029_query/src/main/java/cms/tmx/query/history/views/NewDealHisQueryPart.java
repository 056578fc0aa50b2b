/*
 * JavaFX controller for a history view of trade executions, shown in two tables: one for market
 * group "CCS" and one for "OTC". On initialize it configures both tables and binds each one's
 * items to the data list of its page object, pageCcs or pageOtc. It then runs a query. Each query
 * sets the page's market group, rebuilds pagination and has the injected service fill that list.
 * The tables refresh because they observe it. Excel export reads every row on the injected
 * executor and writes columns through reactMap, which maps column ids to ObExecution field names
 * and is shared by both tables.
 */
package cms.tmx.query.history.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.TooltipTableCell;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.Account;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.trade.CtpDeal;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.http.api.core.SecSubType;
import cms.tmx.http.api.strategy.dto.ObExecution;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.history.ICcsNewDealHisService;
import cms.tmx.query.utils.ObSideCell;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rows in both tables are ObExecution objects. Paging state (pageCcs, pageOtc), tabPane and the
 * change flags come from HisNewQueryPart.
 */
public class NewDealHisQueryPart extends HisNewQueryPart<ObExecution>{

    private static final Logger logger = LogManager.getLogger(NewDealHisQueryPart.class);

    @FXML
    private TableView<ObExecution> ccsTableDeal;
    @FXML
    private TableColumn<ObExecution, String> ccsColSecId;
    @FXML
    private TableColumn<ObExecution, String> ccsColSecName;
    @FXML
    private TableColumn<ObExecution, Side> ccsColDir;
    @FXML
    private TableColumn<ObExecution, Number> ccsColVol;
    @FXML
    private TableColumn<ObExecution, String> ccsColUnit;
    @FXML
    private TableColumn<ObExecution, Number> ccsColPrice;
    @FXML
    private TableColumn<ObExecution, String> ccsColTime;
    @FXML
    private TableColumn<ObExecution, String> ccsColDate;
    @FXML
    private TableColumn<ObExecution, String> ccsColMkt;
    @FXML
    private TableColumn<ObExecution, String> ccsColENo;
    @FXML
    private TableColumn<ObExecution, String> ccsColDealNo;
    @FXML
    private TableColumn<ObExecution, String> ccsColAcc;
    @FXML
    private TableColumn<ObExecution, String> ccsColSecAcc;
    @FXML
    private TableColumn<ObExecution, Number> ccsColAmt;
    @FXML
    private TableColumn<ObExecution, String> ccsColReference;
    @FXML
    private TableColumn<ObExecution, String> ccsColPort;
    @FXML
    private TableColumn<ObExecution, String> ccsIndex;

    @FXML
    private TableView<ObExecution> tableDealOtc;
    @FXML
    private TableColumn<ObExecution, String> secIdOtc;
    @FXML
    private TableColumn<ObExecution, String> secNameOtc;
    @FXML
    private TableColumn<ObExecution, Side> dirOtc;
    @FXML
    private TableColumn<ObExecution, Number> volOtc;
    @FXML
    private TableColumn<ObExecution, String> unitOtc;
    @FXML
    private TableColumn<ObExecution, Number> priceOtc;
    @FXML
    private TableColumn<ObExecution, String> timeOtc;
    @FXML
    private TableColumn<ObExecution, String> dateOtc;
    @FXML
    private TableColumn<ObExecution, String> mktOtc;
    @FXML
    private TableColumn<ObExecution, String> eNoOtc;
    @FXML
    private TableColumn<ObExecution, String> dealNoOtc;
    @FXML
    private TableColumn<ObExecution, String> accOtc;
    @FXML
    private TableColumn<ObExecution, String> secAccOtc;
    @FXML
    private TableColumn<ObExecution, Number> amtOtc;
    @FXML
    private TableColumn<ObExecution, String> referenceOtc;
    @FXML
    private TableColumn<ObExecution, String> portOtc;
    @FXML
    private TableColumn<ObExecution, String> indexOtc;
    @FXML
    private TableColumn<ObExecution, SecSubType> secSubType;
    @FXML
    private TableColumn<ObExecution, Number> fee;

    @Inject
    private MxAlert alert;
    @Inject
    private ICcsNewDealHisService ccsDealHisService;
    /**
     * Filled by both creatTable methods and passed whole to every export. Each table's columns add
     * their own id keys, so one map serves both tables as long as column ids differ.
     */
    private Map<String, String> reactMap = new HashMap<>();

    @FXML
    private Tab blockTab;
    @FXML
    private ComboBox<MxNode> blockPageSize;
    @FXML
    private Pagination blockPagination;
    @FXML
    private Label blockTotalCount;
    @FXML
    private TextField blockJumpPage;

    /**
     * Export work runs here, off the FX application thread. Every UI change it makes goes back
     * through Platform.runLater.
     */
    @Inject
    private ExecutorService exe;

    @FXML
    private MenuItem ccsExcel;

    @FXML
    private MenuItem ccsExcelOtc;



    @FXML
    @Override
    protected void initialize() {
        // Assigned before super.initialize() runs, so any read of assetGrp during base
        // initialization sees true.
        assetGrp=true;
        super.initialize();

        // Tables are configured, and their items bound to the page data lists, before query() so
        // that the first results appear without a later setItems call.
        creatTableCcs();
        creatTableOtc();

        query();
        focusRefresh(ccsTableDeal);
    }

    @Override
    protected void initValue() {
        super.initValue();
    }

    @Override
    protected void tabHide(ObservableList<Account> listAcc) {
        List<String> marketGrpList = FxUtils.newList();
        for (Account acct : listAcc) {
            marketGrpList.add(MarketUtils.findMarketGrp(acct.getSecExc()));
        }
        for (CcsFundAccount acct : subAccMng.getSubFundSecMap().keySet()) {
            marketGrpList.add(acct.getMarketGrp());
        }



        if (!marketGrpList.contains("CCS")) {
            tabPane.getTabs().remove(ccsTab);
            tabPane.getTabs().remove(blockTab);
        }
    }


    /**
     * Resets block paging to a single page with a shown total of "0".
     */
    protected void blockReset() {
        blockPagination.setPageCount(1);
        blockTotalCount.setText("0");
    }

    protected void ctpQuery() {

    }

    @Override
    protected void ccsQuery() {
        checkPortfolio(ccsTableDeal,ccsColPort);

        // The group is set on every call, before rebuildPagi, so the page always carries "CCS"
        // into pagination and the service call.
        pageCcs.setMarketGrp("CCS");
        // When rebuildPagi reports false, the CCS view is reset and no service call is made. The
        // change flag is passed in so pagination can react to an account change.
        if (!rebuildPagi(pageCcs, ccsChangeExtAcc)) {
            ccsReset();
            return;
        }
        try {
            // Cleared just before querying, so later refreshes pass false unless something sets
            // the flag again.
            ccsChangeExtAcc = false;
            // The service fills pageCcs's data list. That list is the table's items list, so the
            // rows update in place.
            ccsDealHisService.query(pageCcs);
        } catch (MException | IOException e) {
            logger.error("现货查询" + e.getMessage(), e);
            Platform.runLater(() -> this.alert.alert(Alert.AlertType.ERROR, "现货查询" + e.getMessage()));
        }
        // With no rows, the table scrolls back to the first column, so a previous horizontal
        // scroll position does not linger.
        if (pageCcs.getDataList().size() == 0) {
            ccsTableDeal.scrollToColumnIndex(0);
        }
        // Scrolls to the top row, re-applies the user's current sort order to the new rows, and
        // defers refresh() to a later FX pulse.
        ccsTableDeal.scrollTo(0);
        ccsTableDeal.sort();
        Platform.runLater(() -> ccsTableDeal.refresh());

    }

    @Override
    protected void otcQuery() {
        checkPortfolio(tableDealOtc,portOtc);
        // Same flow as ccsQuery, with the "OTC" group, pageOtc, otcChangeExtAcc and the OTC table.
        pageOtc.setMarketGrp("OTC");
        if (!rebuildPagi(pageOtc, otcChangeExtAcc)) {
            otcReset();
            return;
        }
        try {
            otcChangeExtAcc = false;
            ccsDealHisService.query(pageOtc);
        } catch (MException | IOException e) {
            logger.error("场外基金" + e.getMessage(), e);
            Platform.runLater(() -> this.alert.alert(Alert.AlertType.ERROR, "场外基金" + e.getMessage()));
        }
        if (pageOtc.getDataList().size() == 0) {
            tableDealOtc.scrollToColumnIndex(0);
        }
        tableDealOtc.scrollTo(0);
        tableDealOtc.sort();
        Platform.runLater(() -> tableDealOtc.refresh());
    }

    @Override
    protected void queryAll() {
        super.queryAll();

        // After the base query of all groups, the block change flag is cleared so it does not stay
        // set.
        blockChangeExtAcc = false;
    }

    protected void blockQuery() {

    }

    /**
     * 创建现货成交表
     */
    private void creatTableCcs() {
        // An empty Label replaces the default empty-table text, so an empty result shows a blank
        // table.
        ccsTableDeal.setPlaceholder(new Label());
        TableUtils.isAuto(ccsIndex);
        // The index column is excluded from sorting, so sort() in ccsQuery never orders rows by
        // it.
        ccsIndex.setSortable(false);
        // Builds a new property from the instrument's security id for each cell. The shown value
        // therefore does not follow later changes to the instrument, and getInstrument() must not
        // return null.
        ccsColSecId.setCellValueFactory(cellData -> {
            return new SimpleObjectProperty(cellData.getValue().getInstrument().getSecurityId());
        });
        ccsColSecName.setCellValueFactory(cellData -> cellData.getValue().securityNameProperty());
        ccsColDir.setCellValueFactory(cellData -> cellData.getValue().sideProperty());
        ccsColDir.setCellFactory(column -> {
            return new ObSideCell<ObExecution>();
        });
        ccsColVol.setCellFactory(column ->{
            return new NumberTableCell();
        });
        ccsColVol.setCellValueFactory(cellData -> cellData.getValue().lastQtyProperty());
        ccsColUnit.setCellValueFactory(cellData -> cellData.getValue().unitProperty());
        ccsColPrice.setCellValueFactory(cellData -> cellData.getValue().lastPxProperty());
        ccsColPrice.setCellFactory(column -> {
            return new PriceCell<>();
        });

        ccsColAmt.setCellValueFactory(cellData -> cellData.getValue().lastAmountProperty());
        ccsColAmt.setCellFactory(column -> {
            return new PriceCell<>();
        });
        ccsColMkt.setCellValueFactory(cellData -> cellData.getValue().marketProperty());

        ccsColPort.setCellValueFactory(cellData -> cellData.getValue().portfolioNameProperty());
        // Each portfolio cell carries a tooltip with the row's portfolio name. When the cell has
        // no value, the tooltip text is empty.
        ccsColPort.setCellFactory(column -> new TooltipTableCell<ObExecution, String>() {
            @Override
            public String tooltip() {
                return getValue() == null ? "" : getValue().getPortfolioName();
            }
        });
        ccsColTime.setCellValueFactory(cellData -> cellData.getValue().execTimeProperty());
        ccsColDate.setCellValueFactory(cellData -> cellData.getValue().execDateProperty());
        ccsColENo.setCellValueFactory(cellData -> cellData.getValue().extOrderIdProperty());
        ccsColDealNo.setCellValueFactory(cellData -> cellData.getValue().execIdProperty());
        ccsColAcc.setCellValueFactory(cellData -> cellData.getValue().investorIdProperty());
        ccsColSecAcc.setCellValueFactory(cellData -> cellData.getValue().investorSecIdProperty());
        ccsColReference.setCellValueFactory(cellData -> cellData.getValue().instructionIdProperty());
        // Binds the table to pageCcs's list. ccsQuery never calls setItems, so this binding is
        // what makes new results visible.
        ccsTableDeal.setItems(pageCcs.getDataList());

        // 下载
        reactMap.put(ccsColSecId.getId(), "SecurityId");
        // Each entry maps a column's fx:id to an ObExecution field name for ExcelUtils.writeExcel.
        // The index column gets no entry.
        reactMap.put(ccsColSecName.getId(), "SecurityName");
        reactMap.put(ccsColDir.getId(), "Side");
        reactMap.put(ccsColVol.getId(), "LastQty");
        reactMap.put(ccsColUnit.getId(), "Unit");
        reactMap.put(ccsColPrice.getId(), "LastPx");
        reactMap.put(ccsColAmt.getId(), "LastAmount");
        reactMap.put(ccsColTime.getId(), "ExecTime");
        reactMap.put(ccsColDate.getId(), "ExecDate");
        reactMap.put(ccsColMkt.getId(), "Market");
        reactMap.put(ccsColENo.getId(), "ExtOrderId");
        reactMap.put(ccsColDealNo.getId(), "ExecId");
        reactMap.put(ccsColAcc.getId(), "InvestorId");
        reactMap.put(ccsColSecAcc.getId(), "InvestorSecId");
        reactMap.put(ccsColReference.getId(), "InstructionId");
        reactMap.put(ccsColPort.getId(), "PortfolioName");
    }

    /**
     * 创建OTC表
     */
    private void creatTableOtc() {
        tableDealOtc.setPlaceholder(new Label());
        TableUtils.isAuto(indexOtc);
        indexOtc.setSortable(false);
        secIdOtc.setCellValueFactory(cellData -> {
            return new SimpleObjectProperty(cellData.getValue().getInstrument().getSecurityId());
        });
        secNameOtc.setCellValueFactory(cellData -> cellData.getValue().securityNameProperty());
        // The security sub type column exists only in the OTC table. Its mapping is added at the
        // end of this method.
        secSubType.setCellValueFactory(cellData -> cellData.getValue().secSubTypeProperty());

        dirOtc.setCellValueFactory(cellData -> cellData.getValue().sideProperty());
        dirOtc.setCellFactory(column -> {
            return new ObSideCell<ObExecution>();
        });
        volOtc.setCellFactory(column ->{
            return new DoubleTableCell();
        });
        volOtc.setCellValueFactory(cellData -> cellData.getValue().lastQtyProperty());
        unitOtc.setCellValueFactory(cellData -> cellData.getValue().unitProperty());
        priceOtc.setCellValueFactory(cellData -> cellData.getValue().lastPxProperty());
        priceOtc.setCellFactory(column -> {
            return new DoubleTableCell(4);
        });
        fee.setCellValueFactory(cellData -> cellData.getValue().execFeeProperty());
        fee.setCellFactory(column -> {
            return new PriceCell<>();
        });

        amtOtc.setCellValueFactory(cellData -> cellData.getValue().lastAmountProperty());
        amtOtc.setCellFactory(column -> {
            return new PriceCell<>();
        });
        mktOtc.setCellValueFactory(cellData -> cellData.getValue().marketProperty());

        portOtc.setCellValueFactory(cellData -> cellData.getValue().portfolioNameProperty());
        portOtc.setCellFactory(column -> new TooltipTableCell<ObExecution, String>() {
            @Override
            public String tooltip() {
                return getValue() == null ? "" : getValue().getPortfolioName();
            }
        });
        timeOtc.setCellValueFactory(cellData -> cellData.getValue().execTimeProperty());
        dateOtc.setCellValueFactory(cellData -> cellData.getValue().execDateProperty());
        eNoOtc.setCellValueFactory(cellData -> cellData.getValue().extOrderIdProperty());
        dealNoOtc.setCellValueFactory(cellData -> cellData.getValue().execIdProperty());
        accOtc.setCellValueFactory(cellData -> cellData.getValue().investorIdProperty());
        secAccOtc.setCellValueFactory(cellData -> cellData.getValue().investorSecIdProperty());
        referenceOtc.setCellValueFactory(cellData -> cellData.getValue().instructionIdProperty());
        // Binds the OTC table to pageOtc's list, the same way the CCS table is bound to pageCcs.
        tableDealOtc.setItems(pageOtc.getDataList());

        // 下载
        reactMap.put(secIdOtc.getId(), "SecurityId");
        reactMap.put(secNameOtc.getId(), "SecurityName");
        reactMap.put(dirOtc.getId(), "Side");
        reactMap.put(volOtc.getId(), "LastQty");
        reactMap.put(unitOtc.getId(), "Unit");
        reactMap.put(priceOtc.getId(), "LastPx");
        reactMap.put(amtOtc.getId(), "LastAmount");
        reactMap.put(timeOtc.getId(), "ExecTime");
        reactMap.put(dateOtc.getId(), "ExecDate");
        reactMap.put(mktOtc.getId(), "Market");
        reactMap.put(eNoOtc.getId(), "ExtOrderId");
        reactMap.put(dealNoOtc.getId(), "ExecId");
        reactMap.put(accOtc.getId(), "InvestorId");
        reactMap.put(secAccOtc.getId(), "InvestorSecId");
        reactMap.put(referenceOtc.getId(), "InstructionId");
        reactMap.put(portOtc.getId(), "PortfolioName");
        // The OTC table adds two keys, SecSubType and ExecFee, that the CCS table does not have.
        // The remaining fields match the CCS mapping.
        reactMap.put(secSubType.getId(), "SecSubType");
        reactMap.put(fee.getId(), "ExecFee");
    }

    @FXML
    private void ccsCopy() {
        // Copies the CCS table's content together with its column headers.
        TableUtils.copyContentWithHead(ccsTableDeal);
    }
    @FXML
    private void ccsRefresh() {
        // Re-runs only the CCS query. The OTC table is left untouched.
        ccsQuery();
    }

    @FXML
    private void ccsCopyOtc() {
        TableUtils.copyContentWithHead(tableDealOtc);
    }
    @FXML
    private void ccsRefreshOtc() {
        // Re-runs only the OTC query. The CCS table is left untouched.
        otcQuery();
    }

    @FXML
    private void ccsExportExcel() {
        try {
            // Asks for a target file on the FX thread. A null result ends the export before the
            // menu item is disabled.
            File file = ExcelUtils.saveFile("成交查询");
            if (file == null) {
                return;
            }
            // The menu item stays disabled while the background export runs. Both the success path
            // and the failure path re-enable it through runLater.
            ccsExcel.setDisable(true);
            // Forces "CCS" on the shared page, so getAllCcsData reads this market group's
            // executions.
            pageCcs.setMarketGrp("CCS");
            exe.execute(()->{
                try {
                    // Runs on the executor thread, using pageCcs's current criteria.
                    HisQueryPage<ObExecution> page = ccsDealHisService.getAllCcsData(pageCcs);
                    // Writes the fetched rows using the CCS table's columns, with reactMap
                    // supplying each column's field name.
                    ExcelUtils.writeExcel(ccsTableDeal,page.getDataList(),reactMap,file);
                    Platform.runLater(()->ccsExcel.setDisable(false));
                } catch (Exception | MException e) {
                    logger.error("导出EXCEL异常", e);
                    Platform.runLater(() -> {
                        ccsExcel.setDisable(false);
                        this.alert.alert(Alert.AlertType.ERROR,e.getMessage());
                    });
                }
            });
        } catch (Exception e) {
            // Covers only file selection and task submission. Errors inside the task are handled
            // by its own catch.
            logger.error("导出EXCEL异常", e);
        }
    }

    @FXML
    private void ccsExportExcelOtc() {
        try {
            File file = ExcelUtils.saveFile("成交查询");
            if (file == null) {
                return;
            }
            ccsExcelOtc.setDisable(true);
            // Same flow as the CCS export, with "OTC" set on pageOtc and the OTC table's columns
            // passed to writeExcel. It uses the same service method.
            pageOtc.setMarketGrp("OTC");
            exe.execute(()->{
                try {
                    HisQueryPage<ObExecution> page = ccsDealHisService.getAllCcsData(pageOtc);
                    ExcelUtils.writeExcel(tableDealOtc,page.getDataList(),reactMap,file);
                    Platform.runLater(()->ccsExcelOtc.setDisable(false));
                } catch (Exception | MException e) {
                    logger.error("导出EXCEL异常", e);
                    Platform.runLater(() -> {
                        ccsExcelOtc.setDisable(false);
                        this.alert.alert(Alert.AlertType.ERROR,e.getMessage());
                    });
                }
            });
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
        }
    }

    /**
     * Cell that renders a number with scale decimal places through StringUtils.toStr. Empty cells,
     * and cells whose row is missing or has no item, keep whatever text DoubleTableCell set.
     */
    private class FeeCell extends  DoubleTableCell<CtpDeal>{
        /**
         * Decimal places used in the text. For example, with scale 3 a value of 1.5 is passed as
         * toStr(1.5, 3).
         */
        int scale=3;
        @Override
        public void updateItem(Number item, boolean empty){
            super.updateItem(item, empty);
            // For a non-empty cell the item must be non-null, because doubleValue() is called on
            // it.
            if (!empty) {
                if (this.getTableRow() == null || this.getTableRow().getItem() == null) {
                    return;
                }
                setText(StringUtils.toStr(item.doubleValue(),scale));
            }
        }
    }
}
