/*
 * Builds and drives the historical order query view, which has a spot table filled from pageCcs
 * and an off-exchange fund table filled from pageOtc. Both tables show their page's data list
 * directly, so the query methods refresh the view by having ccsOrderHisService fill the page, then
 * scrolling, re-sorting and refreshing the table. Both table builders write column ids into the
 * shared reactMap, which the Excel exports pass to ExcelUtils together with the table. Exports ask
 * for a target file on the calling thread, fetch rows and write the file on the injected executor,
 * and hand UI updates back to the JavaFX thread through Platform.runLater.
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
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.http.api.core.SecSubType;
import cms.tmx.http.api.strategy.dto.ObOrder;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.history.ICtpOrderHisService;
import cms.tmx.query.history.models.CcsNewOrderHisServiceImpl;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OrderNewHisQueryPart extends HisNewQueryPart<ObOrder>{
    private static final Logger logger = LogManager.getLogger(OrderNewHisQueryPart.class);

    //现货
    @FXML
    private TableView<ObOrder> ccsTableOrder;      // 现货
    @FXML
    private TableColumn<ObOrder, String> index;
    @FXML
    private TableColumn<ObOrder, String> colCcsCode;
    @FXML
    private TableColumn<ObOrder, String> colCcsName;
    @FXML
    private TableColumn<ObOrder, String> colCcsMarket;
    @FXML
    private TableColumn<ObOrder, Number> colCcsPrice;
    @FXML
    private TableColumn<ObOrder, Number> colCcsAmt;
    @FXML
    private TableColumn<ObOrder, Number> colFrozenAmt;
    @FXML
    private TableColumn<ObOrder, Number> colCcsOrderQty;
    @FXML
    private TableColumn<ObOrder, Number> colCcsCumQty;
    @FXML
    private TableColumn<ObOrder, Number> colCcsPercent;
    @FXML
    private TableColumn<ObOrder, Number> colAvgPx;
    @FXML
    private TableColumn<ObOrder, String> colReference;
    @FXML
    private TableColumn<ObOrder, String> unit;
    @FXML
    private TableColumn<ObOrder, String> portfolioName;
    @FXML
    private TableColumn<ObOrder, Number> colCcsRealFee;
    @FXML
    private TableColumn<ObOrder, Number> colCcsCommission;
    @FXML
    private TableColumn<ObOrder, Side> side;
    @FXML
    private TableColumn<ObOrder, String> ordStatus;
    @FXML
    private TableColumn<ObOrder, Number> colCcsChgFee;
    @FXML
    private TableColumn<ObOrder, Number> colCcsStampTax;
    @FXML
    private TableColumn<ObOrder, Number> colCcsHandleFee;
    @FXML
    private TableColumn<ObOrder, Number> colCcsSecAdminFee;
    @FXML
    private TableColumn<ObOrder, Number> colCcsOtherFee;
    @FXML
    private TableColumn<ObOrder, String> colInfo;
    @FXML
    private TableColumn<ObOrder, String> ccsColUserName;
    @FXML
    private TableColumn<ObOrder, String> colCcsType;
    @FXML
    private TableColumn<ObOrder,String> orderId;
    @FXML
    private TableColumn<ObOrder,String> investorId;
    @FXML
    private TableColumn<ObOrder,String> inverstorSecId;
    @FXML
    private TableColumn<ObOrder,String> ordDate;
    @FXML
    private TableColumn<ObOrder,String> ordTime;

    //场外
    @FXML
    private TableView<ObOrder> tableOrderOtc;
    @FXML
    private TableColumn<ObOrder,String> indexOtc;
    @FXML
    private TableColumn<ObOrder, String> codeOtc;
    @FXML
    private TableColumn<ObOrder, String> nameOtc;
    @FXML
    private TableColumn<ObOrder, String> marketOtc;
    @FXML
    private TableColumn<ObOrder, SecSubType> secSubType;
    @FXML
    private TableColumn<ObOrder, Number> priceOtc;
    @FXML
    private TableColumn<ObOrder, Number> amtOtc;
    @FXML
    private TableColumn<ObOrder, Number> frozenAmtOtc;
    @FXML
    private TableColumn<ObOrder, Number> orderQtyOtc;
    @FXML
    private TableColumn<ObOrder, String> referenceOtc;
    @FXML
    private TableColumn<ObOrder, String> unitOtc;
    @FXML
    private TableColumn<ObOrder, String> ordStatusOtc;
    @FXML
    private TableColumn<ObOrder, String> portfolioNameOtc;
    @FXML
    private TableColumn<ObOrder, Side> sideOtc;
    @FXML
    private TableColumn<ObOrder, String> infoOtc;
    @FXML
    private TableColumn<ObOrder, String> userNameOtc;
    @FXML
    private TableColumn<ObOrder,String> orderIdOtc;
    @FXML
    private TableColumn<ObOrder,String> investorIdOtc;
    @FXML
    private TableColumn<ObOrder,String> investorSecIdOtc;
    @FXML
    private TableColumn<ObOrder,String> ordDateOtc;
    @FXML
    private TableColumn<ObOrder,String> ordTimeOtc;

    /**
     * Shows query and export errors. It is always called through Platform.runLater in this class.
     */
    @Inject
    private MxAlert alert;

    /**
     * Serves both markets. It runs the spot query, the fund query and both Excel exports, and the
     * market group set on the page before each call selects the data.
     */
    @Inject
    private CcsNewOrderHisServiceImpl ccsOrderHisService;
    @Inject
    private ICtpOrderHisService ctpOrderHisService;

    /**
     * Maps each column's id to the order property name that the Excel export writes under that
     * column. Both table builders fill it, so an id used in both tables keeps the value from
     * creatTableOtc, which runs second.
     */
    private Map<String,String> reactMap = new HashMap<>();

    /**
     * Runs the Excel fetch-and-write work so that it stays off the JavaFX thread.
     */
    @Inject
    private ExecutorService exe;

    /**
     * Disabled while a spot export is running and enabled again when that export finishes or
     * fails, so a second click cannot start an overlapping export.
     */
    @FXML
    private MenuItem ccsExcel;

    @FXML
    private MenuItem ccsExcelOtc;

    /**
     * assetGrp is set before super.initialize() runs. Both tables get their factories and items
     * before query() is called, so the first results land in fully configured tables.
     */
    @Override
    @FXML
    protected void initialize() {
        assetGrp = true;
        super.initialize();
        creatTableCcs();
        creatTableOtc();
        query();
        focusRefresh(ccsTableOrder);
    }

    /**
     * Only delegates to the base class and adds no behaviour.
     */
    @Override
    protected void initValue() {
        super.initValue();
    }

    /**
     * Collects one market group per account, taken from its exchange through MarketUtils, plus the
     * market group of every sub fund account key. The spot tab is removed when none of them equals
     * "CCS". For example, if every account maps to another group and no sub account is "CCS",
     * ccsTab is dropped. The fund tab is never touched here, and duplicate groups do no harm
     * because only contains() is checked.
     */
    @Override
    protected void tabHide(ObservableList<Account> listAcc) {
        List<String> marketGrpList = FxUtils.newList();
        for (Account acct : listAcc) {
            marketGrpList.add(MarketUtils.findMarketGrp(acct.getSecExc()));
        }
        for (CcsFundAccount acct : subAccMng.getSubFundSecMap().keySet()) {
            marketGrpList.add(acct.getMarketGrp());
        }
        if (!marketGrpList.contains("CCS"))
            tabPane.getTabs().remove(ccsTab);
    }

    /**
     * Binds every spot column to a getter on ObOrder, picks the cell renderer for numeric, side
     * and tooltip columns, connects the table to pageCcs and records each column's export property
     * name.
     */
    private void creatTableCcs(){
        TableUtils.initValueFactory(ccsTableOrder);
        // getInstrument() is dereferenced for the code and name columns, so every row needs a
        // non-null instrument or the value factory throws.
        colCcsCode.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getInstrument().getSecurityId()));
        colCcsName.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getInstrument().getSymbol()));
        colCcsMarket.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getMarket()));
        // Numeric getters are wrapped in SimpleDoubleProperty to match the Number column type. The
        // cell factory on the following line then decides how the value is formatted.
        colCcsPrice.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getPrice()));
        colCcsPrice.setCellFactory(column -> new PriceCell<>());
        colCcsOrderQty.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getOrderQty()));
        colCcsOrderQty.setCellFactory(cell -> new NumberTableCell());
        colCcsCumQty.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getCumQty()));
        colCcsCumQty.setCellFactory(cell -> new NumberTableCell());
        colCcsAmt.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getOrderAmount()));
        colCcsAmt.setCellFactory(column -> new PriceCell<>());
        colFrozenAmt.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getFrozenMargin()));
        colFrozenAmt.setCellFactory(column -> new PriceCell<>());
        colCcsPercent.setCellValueFactory(data ->new SimpleDoubleProperty(data.getValue().getDonePercent()));
        colCcsPercent.setCellFactory(column -> new DoubleTableCell());
        colAvgPx.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getAvgPx()));
        colAvgPx.setCellFactory(column -> new AvgPriceCell<>());
        colReference.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getReference()));
        portfolioName.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getPortfolioName()));
        // All fee columns, including the real fee total, use DoubleTableCell, while the quantity
        // columns above use NumberTableCell.
        colCcsCommission.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getCommission()));
        colCcsCommission.setCellFactory(cell -> new DoubleTableCell());
        colCcsChgFee.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getChgOwnerFee()));
        colCcsChgFee.setCellFactory(cell -> new DoubleTableCell());
        colCcsStampTax.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getStampTax()));
        colCcsStampTax.setCellFactory(cell -> new DoubleTableCell());
        colCcsHandleFee.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getHandleFee()));
        colCcsHandleFee.setCellFactory(cell -> new DoubleTableCell());
        colCcsSecAdminFee.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getSecAdminFee()));
        colCcsSecAdminFee.setCellFactory(cell -> new DoubleTableCell());
        colCcsOtherFee.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getOtherFee()));
        colCcsOtherFee.setCellFactory(cell -> new DoubleTableCell());
        colCcsRealFee.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getRealFee()));
        colCcsRealFee.setCellFactory(cell -> new DoubleTableCell());
        ccsColUserName.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getUserName()));
        colCcsType.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getOrdTypeDesc()));
        colInfo.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getErrInfo()));
        // The tooltip shows the row's error text only when the cell sits on a row that holds an
        // order. Empty filler rows return null and get no tooltip.
        colInfo.setCellFactory(column -> new TooltipTableCell<ObOrder, String>() {
            public String tooltip() {
                if (getTableRow().getItem() != null) {
                    return getValue().getErrInfo();
                }
                return null;
            }
        });
        // Side is an object, not a string, so it is wrapped in SimpleObjectProperty and drawn as a
        // styled label by SideCell.
        side.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getSide()));
        side.setCellFactory(column -> new SideCell<>());
        unit.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUnit()));
        ordStatus.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getStatus()));
        orderId.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getExtOrderId()));
        investorId.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getInvestorId()));
        inverstorSecId.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getInvestorSecId()));
        ordDate.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getOrdDate()));
        ordTime.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getOrdTime()));

        // This call replaces the ordTime factory set two lines above. The column is therefore
        // bound to the order's own ordTime property and follows later changes to it.
        ordTime.setCellValueFactory(data ->data.getValue().ordTimeProperty());

        // The table shares pageCcs's data list, so rows the service puts into that list appear
        // without items being set again.
        ccsTableOrder.setItems(pageCcs.getDataList());
        // An empty Label replaces JavaFX's default "No content in table" text, so an empty result
        // shows a blank table.
        ccsTableOrder.setPlaceholder(new Label());

        // Keys are the column ids and values are ObOrder property names for ExcelUtils.writeExcel.
        // A spot column without an entry here, such as index, has no mapped property for the
        // export.
        reactMap.put(colCcsCode.getId(),"SecurityId");
        reactMap.put(side.getId(),"SideString");
        reactMap.put(ordDate.getId(),"OrdDate");
        reactMap.put(ordTime.getId(),"OrdTime");
        reactMap.put(unit.getId(),"Unit");
        reactMap.put(orderId.getId(),"ExtOrderId");
        reactMap.put(investorId.getId(),"InvestorId");
        reactMap.put(inverstorSecId.getId(),"InvestorSecId");
        reactMap.put(ordStatus.getId(),"Status");

        reactMap.put(colCcsName.getId(),"Symbol");
        reactMap.put(colCcsMarket.getId(),"Market");
        reactMap.put(colCcsPrice.getId(),"Price");
        reactMap.put(colCcsOrderQty.getId(),"OrderQty");
        reactMap.put(colCcsCumQty.getId(),"CumQty");
        reactMap.put(colCcsAmt.getId(),"OrderAmount");
        reactMap.put(colFrozenAmt.getId(),"FrozenMargin");
        reactMap.put(colCcsPercent.getId(),"DonePercent");
        reactMap.put(colAvgPx.getId(),"AvgPx");
        reactMap.put(colReference.getId(),"Reference");
        reactMap.put(portfolioName.getId(),"PortfolioName");

        reactMap.put(colCcsCommission.getId(),"Commission");
        reactMap.put(colCcsChgFee.getId(),"ChgOwnerFee");
        reactMap.put(colCcsStampTax.getId(),"StampTax");
        reactMap.put(colCcsHandleFee.getId(),"HandleFee");
        reactMap.put(colCcsSecAdminFee.getId(),"SecAdminFee");
        reactMap.put(colCcsOtherFee.getId(),"OtherFee");
        reactMap.put(colCcsRealFee.getId(),"RealFee");
        reactMap.put(colInfo.getId(),"ErrInfo");
        reactMap.put(ccsColUserName.getId(),"UserName");
        reactMap.put(colCcsType.getId(),"OrdTypeDesc");
    }

    /**
     * Same setup as creatTableCcs for the fund table. It has no cumulative quantity, done percent,
     * average price or fee columns, and adds a security sub type column.
     */
    private void creatTableOtc(){
        TableUtils.isAuto(indexOtc);
        // As in the spot table, each row must carry a non-null instrument for the code and name
        // columns.
        codeOtc.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getInstrument().getSecurityId()));
        nameOtc.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getInstrument().getSymbol()));
        marketOtc.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getMarket()));
        secSubType.setCellValueFactory(data ->new SimpleObjectProperty(data.getValue().getSecSubType()));
        priceOtc.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getPrice()));
        priceOtc.setCellFactory(column -> new DoubleTableCell(4));
        orderQtyOtc.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getOrderQty()));
        // Unlike the spot table, order quantity here is rendered with DoubleTableCell rather than
        // NumberTableCell.
        orderQtyOtc.setCellFactory(cell -> new DoubleTableCell());
        amtOtc.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getOrderAmount()));
        amtOtc.setCellFactory(column -> new PriceCell<>());
        frozenAmtOtc.setCellValueFactory(data -> new SimpleDoubleProperty(data.getValue().getFrozenMargin()));
        frozenAmtOtc.setCellFactory(column -> new PriceCell<>());
        referenceOtc.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getReference()));
        portfolioNameOtc.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getPortfolioName()));
        userNameOtc.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getUserName()));
        infoOtc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getErrInfo()));
        // Same tooltip rule as the spot table: error text only on rows that hold an order.
        infoOtc.setCellFactory(column -> new TooltipTableCell<ObOrder, String>() {
            public String tooltip() {
                if (getTableRow().getItem() != null) {
                    return getValue().getErrInfo();
                }
                return null;
            }
        });
        sideOtc.setCellValueFactory(data -> new SimpleObjectProperty<>(data.getValue().getSide()));
        sideOtc.setCellFactory(column -> new SideCell<>());
        unitOtc.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getUnit()));
        ordStatusOtc.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getStatus()));
        orderIdOtc.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getExtOrderId()));
        investorIdOtc.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getInvestorId()));
        investorSecIdOtc.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getInvestorSecId()));
        ordDateOtc.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getOrdDate()));
        ordTimeOtc.setCellValueFactory(data ->new SimpleStringProperty(data.getValue().getOrdTime()));
        // Bound to pageOtc's data list, so otcQuery's results show up directly.
        tableOrderOtc.setItems(pageOtc.getDataList());
        tableOrderOtc.setPlaceholder(new Label());

        // Entries go into the same reactMap as the spot columns. The fund export passes this map
        // to ExcelUtils, and the lookup is by column id.
        reactMap.put(codeOtc.getId(),"SecurityId");
        reactMap.put(sideOtc.getId(),"SideString");
        reactMap.put(ordDateOtc.getId(),"OrdDate");
        reactMap.put(ordTimeOtc.getId(),"OrdTime");
        reactMap.put(ordStatusOtc.getId(),"Status");
        reactMap.put(unitOtc.getId(),"Unit");
        reactMap.put(orderIdOtc.getId(),"ExtOrderId");
        reactMap.put(investorIdOtc.getId(),"InvestorId");
        reactMap.put(investorSecIdOtc.getId(),"InvestorSecId");

        reactMap.put(nameOtc.getId(),"Symbol");
        reactMap.put(marketOtc.getId(),"Market");
        reactMap.put(secSubType.getId(),"SecSubType");
        reactMap.put(priceOtc.getId(),"Price");
        reactMap.put(orderQtyOtc.getId(),"OrderQty");
        reactMap.put(amtOtc.getId(),"OrderAmount");
        reactMap.put(frozenAmtOtc.getId(),"FrozenMargin");
        reactMap.put(referenceOtc.getId(),"Reference");

        reactMap.put(portfolioNameOtc.getId(),"PortfolioName");
        reactMap.put(infoOtc.getId(),"ErrInfo");
        reactMap.put(userNameOtc.getId(),"UserName");
    }



    /**
     * 现货 查询
     */
    @Override
    protected void ccsQuery() {
        // Runs checkPortfolio first. If rebuildPagi rejects pageCcs for the current
        // ccsChangeExtAcc state, the view is reset and the service is not called.
        checkPortfolio(ccsTableOrder, portfolioName);
        if (!rebuildPagi(pageCcs, ccsChangeExtAcc)) {
            ccsReset();
            return;
        }
        try {
            // The flag is cleared before the service call, so it stays false even when the query
            // throws.
            ccsChangeExtAcc = false;
            // The market group is set on the page before the query, so the service receives "CCS"
            // with the page criteria.
            pageCcs.setMarketGrp("CCS");
            ccsOrderHisService.query(pageCcs);
        } catch (MException | IOException e) {
            logger.error("现货查询" + e.getMessage(), e);
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, "现货查询" + e.getMessage()));
        }
        // The table steps below run whether the query succeeded or failed. An empty result also
        // scrolls back to the first column.
        if (pageCcs.getDataList().size() == 0) {
            ccsTableOrder.scrollToColumnIndex(0);
        }
        ccsTableOrder.scrollTo(0);
        // sort() re-applies the table's current sort order to the newly loaded rows, and refresh()
        // redraws cells that may hold values from earlier rows.
        ccsTableOrder.sort();
        ccsTableOrder.refresh();
    }

    /**
     * 场外基金 查询
     */
    @Override
    protected void otcQuery() {
        // Same flow as ccsQuery, using pageOtc, otcChangeExtAcc, the "OTC" market group and
        // queryOtc.
        checkPortfolio(tableOrderOtc, portfolioNameOtc);
        if (!rebuildPagi(pageOtc, otcChangeExtAcc)) {
            otcReset();
            return;
        }
        try {
            // Cleared before the service call, so the flag stays false after a failed query as
            // well.
            otcChangeExtAcc = false;
            pageOtc.setMarketGrp("OTC");
            ccsOrderHisService.queryOtc(pageOtc);
        } catch (MException | IOException e) {
            logger.error("场外基金" + e.getMessage(), e);
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, "场外基金" + e.getMessage()));
        }
        // As in the spot query, these steps run after success or failure, and an empty result also
        // scrolls back to the first column.
        if (pageOtc.getDataList().size() == 0) {
            tableOrderOtc.scrollToColumnIndex(0);
        }
        tableOrderOtc.scrollTo(0);
        tableOrderOtc.sort();
        tableOrderOtc.refresh();
    }

    @Override
    protected void queryAll() {
        // blockChangeExtAcc is cleared only after the base class has run all the queries.
        super.queryAll();
        blockChangeExtAcc = false;
    }

    /**
     * Refresh reruns the full spot query, including the pagination check and a possible reset.
     */
    @FXML
    public void ccsRefresh(){
        ccsQuery();
    }

    /**
     * Copies the spot table's content together with its header row.
     */
    @FXML
    public void ccsCopy(){
        TableUtils.copyContentWithHead(ccsTableOrder);
    }

    /**
     * Reruns the full fund query, including its pagination check.
     */
    @FXML
    public void ccsRefreshOtc(){
        otcQuery();
    }

    /**
     * Copies the fund table's content together with its header row.
     */
    @FXML
    public void ccsCopyOtc(){
        TableUtils.copyContentWithHead(tableOrderOtc);
    }

    /**
     * The file is chosen on the calling thread. A null file returns before anything is disabled or
     * started.
     */
    @FXML
    private void ccsExportExcel() {
        try {
            File file = ExcelUtils.saveFile("委托查询");
            if (file == null) {
                return;
            }
            // The menu item is disabled and the market group is set before the task is queued, so
            // the background fetch sees "CCS" on pageCcs.
            ccsExcel.setDisable(true);
            pageCcs.setMarketGrp("CCS");
            exe.execute(()->{
                try {
                    // The rows come from a fresh page fetched with pageCcs's criteria, not from
                    // the rows the table is showing. The table and reactMap supply the columns and
                    // their property names.
                    HisQueryPage<ObOrder> page = ccsOrderHisService.getAllCcsData(pageCcs);
                    ExcelUtils.writeExcel(ccsTableOrder,page.getDataList(),reactMap,file);
                    // Re-enabling goes through Platform.runLater because this code runs on the
                    // executor thread.
                    Platform.runLater(()->  ccsExcel.setDisable(false) );
                }catch (Exception | MException e1) {
                    logger.error("导出EXCEL异常",e1);
                    Platform.runLater(()->{
                        ccsExcel.setDisable(false);
                        alert.alert(Alert.AlertType.ERROR,e1.getMessage());
                    });
                }
            });
        } catch (Exception e) {
            logger.error("导出EXCEL异常",e);
        }
    }

    /**
     * Same flow as the spot export, using pageOtc with the "OTC" group, tableOrderOtc and
     * ccsExcelOtc.
     */
    @FXML
    private void ccsExportExcelOtc() {
        try {
            File file = ExcelUtils.saveFile("委托查询");
            if (file == null) {
                return;
            }
            ccsExcelOtc.setDisable(true);
            pageOtc.setMarketGrp("OTC");
            exe.execute(()->{
                try {
                    // The fund export uses the same getAllCcsData call, with pageOtc as the
                    // criteria, and the market group set just above.
                    HisQueryPage<ObOrder> page = ccsOrderHisService.getAllCcsData(pageOtc);
                    ExcelUtils.writeExcel(tableOrderOtc,page.getDataList(),reactMap,file);
                    Platform.runLater(()->  ccsExcelOtc.setDisable(false) );
                }catch (Exception | MException e1) {
                    logger.error("导出EXCEL异常",e1);
                    Platform.runLater(()->{
                        ccsExcelOtc.setDisable(false);
                        alert.alert(Alert.AlertType.ERROR,e1.getMessage());
                    });
                }
            });
        } catch (Exception e) {
            logger.error("导出EXCEL异常",e);
        }
    }

    /**
     * Draws an order side as a text label in the rise or fall style, chosen from the side's
     * numeric code.
     */
    public class SideCell<T> extends TableCell<T,Side > {
        /**
         * One label per cell is reused across updates. Its text and style are set again each time
         * a side is shown.
         */
        private Label label = new Label();
        Side side;
        /**
         * Starts with empty text and the priceTag style class. The rise or fall style is applied
         * later per value.
         */
        public SideCell() {
            label.setText("");
            label.getStyleClass().add("priceTag");
        }

        @Override
        public void updateItem(Side sid, boolean empty) {
            // Any exception, for example while parsing the side value, is logged at info level.
            // The graphic has already been cleared by then, so the cell stays blank.
            try {
                super.updateItem(sid, empty);
                // Clearing the graphic first stops a reused cell from keeping the previous row's
                // label when an early return follows.
                setGraphic(null);
                // Empty cells and null, empty-string and empty-value sides return early and leave
                // the cell blank.
                if(empty || sid == null){
                    return;
                }
                if("".equals(sid)){
                    return;
                }
                if("".equals(sid.getValue())){
                    return;
                }
                // Side codes are character codes in decimal (Side.SIDE_BUY is "49", '1'), so the
                // parsed number is matched against these character constants. Matching values take
                // the rise style, and everything else falls through to the fall style.
                int side = StringUtils.parseInt(sid.getValue());
                // The label text comes from Side.toString(), not from the raw numeric value.
                label.setText(sid.toString());
                switch (side) {
                    case '1':
                    case 'G':
                    case 'P':
                    case 'S':
                    case '\u00C9':
                        CssUtils.makeRise(label);
                        break;
                    default:
                        CssUtils.makeFall(label);
                        break;
                }
                // The label is attached only after its style is set. Early returns leave no
                // graphic.
                setGraphic(label);
            }catch (Exception e){
                logger.info(e.getMessage(),e);
            }
        }
    }
}
