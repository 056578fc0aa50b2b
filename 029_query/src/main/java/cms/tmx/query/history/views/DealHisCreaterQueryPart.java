/*
 * Drives a history deal query screen with three tabs: spot deals (CcsDeal), futures deals
 * (CtpDeal) and block deals (BlockDeal), each a TableView bound directly to the data list of a
 * page object it inherits. initialize() builds the three tables and then runs query(). Each
 * per-tab query loads its page through an injected service or model, and the spot and futures
 * paths then filter rows in place by the SH/SZ and buy/sell checkboxes and post buy and sell
 * amount totals to two shared labels. All three table builders fill one shared reactMap from
 * column id to field name, which the Excel export tasks hand to ExcelUtils.writeExcel on a
 * background executor. Failures are logged and shown through MxAlert on the JavaFX thread.
 */
package cms.tmx.query.history.views;

import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.entity.Account;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.trade.BlockDeal;
import cms.tmx.entity.trade.CcsDeal;
import cms.tmx.entity.trade.CtpDeal;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.query.current.models.block.BlockDealModel;
import cms.tmx.query.history.ICcsDealHisService;
import cms.tmx.query.history.ICtpDealHisService;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import java.io.File;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 成交查询界面控制
 */
public class DealHisCreaterQueryPart extends HisQueryPart<CcsDeal, CtpDeal, BlockDeal> {
    private static final Logger logger = LogManager.getLogger(DealHisCreaterQueryPart.class);

    /*-----------现货------------------*/
    @FXML
    private TableView<CcsDeal> ccsTableDeal;

    @FXML
    private TableColumn<CcsDeal, String> ccsColSecId;

    @FXML
    private TableColumn<CcsDeal, String> ccsColSecName;

    @FXML
    private TableColumn<CcsDeal, MxNode> ccsColDir;

    @FXML
    private TableColumn<CcsDeal, Number> ccsColVol;

    @FXML
    private TableColumn<CcsDeal, String> ccsColUnit;

    @FXML
    private TableColumn<CcsDeal, Number> ccsColPrice;

    @FXML
    private TableColumn<CcsDeal, String> ccsColTime;

    @FXML
    private TableColumn<CcsDeal, String> ccsColDate;

    @FXML
    private TableColumn<CcsDeal, MxNode> ccsColMkt;

    @FXML
    private TableColumn<CcsDeal, String> ccsColENo;

    @FXML
    private TableColumn<CcsDeal, String> ccsColDealNo;

    @FXML
    private TableColumn<CcsDeal, String> ccsColAcc;

    @FXML
    private TableColumn<CcsDeal, String> ccsColAccName;

    @FXML
    private TableColumn<CcsDeal, String> ccsColSecAcc;

    @FXML
    private TableColumn<CcsDeal, Number> ccsColAmt;

    @FXML
    private TableColumn<CcsDeal, String> ccsColReference;

    @FXML
    private TableColumn<CcsDeal, String> ccsColPort;

    /**
     * Row index column for the spot table; like ctpIndex and blockIndex, it is made auto and
     * unsortable when its table is built, and it gets no reactMap entry.
     */
    @FXML
    private TableColumn<CcsDeal, String> ccsIndex;

    @FXML
    private TableColumn<CtpDeal, String> ctpIndex;

    /*-----------期货------------------*/
    @FXML
    private TableView<CtpDeal> ctpTableDeal;

    @FXML
    private TableColumn<CtpDeal, String> ctpColSecId;

    @FXML
    private TableColumn<CtpDeal, String> ctpColSecName;

    @FXML
    private TableColumn<CtpDeal, MxNode> colCtpMarket;

    @FXML
    private TableColumn<CtpDeal, MxNode> ctpColDir;

    @FXML
    private TableColumn<CtpDeal, MxNode> ctpColOC;

    @FXML
    private TableColumn<CtpDeal, MxNode> ctpColSH;

    @FXML
    private TableColumn<CtpDeal, Number> ctpColVol;

    @FXML
    private TableColumn<CtpDeal, Number> ctpColPrice;

    @FXML
    private TableColumn<CtpDeal, Number> ctpColExecFee;

    @FXML
    private TableColumn<CtpDeal, String> ctpColTime;

    @FXML
    private TableColumn<CtpDeal, String> ctpColOrdTime;

    @FXML
    private TableColumn<CtpDeal, MxNode> ctpColDealType;

    @FXML
    private TableColumn<CtpDeal, String> ctpColDate;

    @FXML
    private TableColumn<CtpDeal, String> ctpColENo;

    @FXML
    private TableColumn<CtpDeal, String> ctpColAcc;

    @FXML
    private TableColumn<CtpDeal, String> ctpColAccName;

    @FXML
    private TableColumn<CtpDeal, String> ctpColSecAcc;

    @FXML
    private TableColumn<CtpDeal, String> ctpColReference;

    @FXML
    private TableColumn<CtpDeal, String> ctpColDealNo;

    /*-------------------大宗交易------------------*/
    @FXML
    private TableView<BlockDeal> blockTableDeal;

    @FXML
    private TableColumn<BlockDeal, String> colSecId;

    @FXML
    private TableColumn<BlockDeal, String> colSecName;

    @FXML
    private TableColumn<BlockDeal, MxNode> colDir;

    @FXML
    private TableColumn<BlockDeal, Number> colVol;

    @FXML
    private TableColumn<BlockDeal, String> colUnit;

    @FXML
    private TableColumn<BlockDeal, Number> colPrice;

    @FXML
    private TableColumn<BlockDeal, String> colTime;

    @FXML
    private TableColumn<BlockDeal, MxNode> colMkt;

    @FXML
    private TableColumn<BlockDeal, String> colENo;

    @FXML
    private TableColumn<BlockDeal, String> colDealNo;

    @FXML
    private TableColumn<BlockDeal, String> colAcc;

    @FXML
    private TableColumn<BlockDeal, String> colAccName;

    @FXML
    private TableColumn<BlockDeal, String> colSecAcc;

    @FXML
    private TableColumn<BlockDeal, Number> colAmt;

    @FXML
    private TableColumn<BlockDeal, String> colReference;

    @FXML
    private TableColumn<BlockDeal, String> colExecDate;

    @FXML
    private TableColumn<BlockDeal, String> blockIndex;

    /**
     * Shows query and export errors; every call in this class is wrapped in Platform.runLater so
     * the dialog opens on the JavaFX application thread.
     */
    @Inject
    private MxAlert alert;
    @Inject
    private ICcsDealHisService ccsDealHisService;
    @Inject
    private ICtpDealHisService ctpDealHisService;
    @Inject
    protected BlockDealModel blockModel;
    /**
     * Maps each column's fx:id to the field name ExcelUtils.writeExcel uses for that column. All
     * three table builders write into this one map, so column ids must differ across the tables: a
     * repeated id keeps only the last put.
     */
    private Map<String, String> reactMap = new HashMap<>();
    /**
     * Removed from the tab pane together with ccsTab when no account carries the "CCS" market
     * group.
     */
    @FXML
    private Tab blockTab;

    /**
     * Paging controls for the block tab, wired to pageBlock by initValue() through initPage.
     */
    @FXML
    private ComboBox<MxNode> blockPageSize;
    @FXML
    private Pagination blockPagination;
    @FXML
    private Label blockTotalCount;
    @FXML
    private TextField blockJumpPage;
    /**
     * Read by both cbFiltrate and cbCtpFiltrate at filter time; a row is dropped when its market
     * or side is paired with an unchecked box.
     */
    @FXML
    protected CheckBox cbSH, cbSZ, cbBuy, cbSell;
    /**
     * Written by both sumNum and sumCtpNum, so the labels show the totals of whichever of the two
     * ran last on the JavaFX thread.
     */
    @FXML
    protected Label lbBuyCumAmt, lbSellCumAmt;
    /**
     * Runs the three Excel export tasks, so fetching and writing the file stay off the JavaFX
     * thread.
     */
    @Inject
    private ExecutorService exe;
    @FXML
    private MenuItem ccsExcel;

    @FXML
    private MenuItem blockExcel;

    @FXML
    private MenuItem ctpExcel;

    @FXML
    @Override
    protected void initialize() {
        // Assigned before super.initialize() runs, so the flag already holds during the base
        // setup.
        assetGrp = true; // 展示资金组合唯一
        super.initialize();
        // Tables are built and bound to their page lists before query() fills those lists, so the
        // first results land straight in the views.
        creatTableCcs();
        creatTableCtp();
        createTableBlock();
        query();
        focusRefresh(ccsTableDeal);
        focusRefresh(ctpTableDeal);
        focusRefresh(blockTableDeal);
    }

    @Override
    protected void initValue() {
        super.initValue();
        // On top of super.initValue(), binds the block pagination, total-count label, jump field
        // and page-size box to pageBlock.
        initPage(blockPagination, blockTotalCount, blockJumpPage, blockPageSize, pageBlock);
    }

    @Override
    protected void tabHide(ObservableList<Account> listAcc) {
        //查询登录账户的 市场 赋给list
        List<String> marketGrpList = FxUtils.newList();
        for (Account acct : listAcc) {
            marketGrpList.add(MarketUtils.findMarketGrp(acct.getSecExc()));
        }
        //查询登录账户的子资金账户 的 市场赋给list
        for (CcsFundAccount acct : subAccMng.getSubFundSecMap().keySet()) {
            marketGrpList.add(acct.getMarketGrp());
        }
        //判断市场组,移除无权限的tab
        if (!marketGrpList.contains("CCS")) {
            tabPane.getTabs().remove(ccsTab);
            tabPane.getTabs().remove(blockTab);
        }
        if (!marketGrpList.contains("FUTURES")) {
            tabPane.getTabs().remove(ctpTab);
        }
    }

    /**
     * Empties the block table through its bound list and shows one page with a count of "0";
     * blockQuery uses it when rebuildPagi turns the query down.
     */
    protected void blockReset() {
        pageBlock.getDataList().clear();
        blockPagination.setPageCount(1);
        blockTotalCount.setText("0");
    }

    @Override
    protected void ctpQuery() {
        // Futures rows are cleared instead of queried when the view is in port or asset-group
        // dimension, when rebuildPagi(pageCtp, ctpChangeExtAcc) returns false, or when the page
        // has no external account ids.
        if (isPortDimension() || isAssetGrpDimension() ///不是组合维度
                || !rebuildPagi(pageCtp, ctpChangeExtAcc) || pageCtp.getExtAccntIdList().isEmpty()) {
            ctpReset();
            return;
        }
        try {
            // The change flag is cleared before the service call, so it stays cleared even if the
            // call throws.
            ctpChangeExtAcc = false;
            // Fills pageCtp's data list, which is the very list ctpTableDeal displays.
            ctpDealHisService.query(pageCtp);
            /** 成交过滤 */
            cbCtpFiltrate(pageCtp);
            /** 总数 */
            sumCtpNum(pageCtp.getDataList());
        } catch (MException e) {
            logger.error("期货查询" + e.getMessage(), e);
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, "期货查询" + e.getMessage()));
        }
        // Scrolling to the top and re-sorting run whether or not the query succeeded, so the view
        // always returns to row 0 in the table's current sort order.
        ctpTableDeal.scrollTo(0);
        ctpTableDeal.sort();
    }

    @Override
    protected void ccsQuery() {
        //组合号有变化问题
        checkPortfolio(ccsTableDeal, ccsColPort);
        // Unlike ctpQuery, the spot path has no dimension or empty-account check; only rebuildPagi
        // can make it reset.
        if (!rebuildPagi(pageCcs, ccsChangeExtAcc)) {
            ccsReset();
            return;
        }
        try {
            // Cleared before the call, as in ctpQuery, so a failed load still leaves the flag
            // false.
            ccsChangeExtAcc = false;
            ccsDealHisService.query(pageCcs);
            /** 成交过滤 */
            cbFiltrate(pageCcs);
            /** 总数 */
            sumNum(pageCcs.getDataList());
        } catch (MException e) {
            logger.error("现货查询" + e.getMessage(), e);
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, "现货查询" + e.getMessage()));
        }
        ccsTableDeal.scrollTo(0);
        ccsTableDeal.sort();
    }


    /**
     * Rebuilds pageCtp's list in place, keeping only the deals the checkboxes allow, then posts
     * new totals. The caller passes pageCtp itself, so the rows are first copied into a separate
     * MxList; clearing the shared list before iterating over it would otherwise leave nothing to
     * filter.
     */
    private void cbCtpFiltrate(HisQueryPage<CtpDeal> pageCtpDeal) {

        MxList<CtpDeal> dataList = new MxList<>();
        dataList.addAll(pageCtpDeal.getDataList());

        pageCtp.getDataList().clear();

        for (CtpDeal deal : dataList.getList()) {

            // Market test: "XSHG" is dropped when cbSH is unchecked, "XSHE" when cbSZ is
            // unchecked, and any other market passes. Side test: raw "49" is dropped when cbBuy is
            // unchecked, "50" when cbSell is unchecked, and any other side passes. Example: an
            // XSHE deal with side "50", with cbSZ checked and cbSell unchecked, is skipped.
            if (("XSHG".equals(deal.getMarket().getRaw()) ? !cbSH.isSelected()
                    : "XSHE".equals(deal.getMarket().getRaw()) ? !cbSZ.isSelected() : false) ||
                    ("49".equals(deal.getSide().getRaw()) ? !cbBuy.isSelected()
                            : "50".equals(deal.getSide().getRaw()) ? !cbSell.isSelected() : false)) {
                continue;
            }
            // Adding to the bound list puts the deal straight into the table.
            pageCtp.getDataList().add(deal);
        }

        sumCtpNum(pageCtp.getDataList());
    }


    /**
     * Applies the same in-place checkbox filter as cbCtpFiltrate to pageCcs, taking the copy first
     * for the same reason. A deal whose side is "71" passes the side test whatever the boxes say,
     * since only "49" and "50" are tested.
     */
    private void cbFiltrate(HisQueryPage<CcsDeal> pageCcsDeal) {

        MxList<CcsDeal> dataList = new MxList<>();
        dataList.addAll(pageCcsDeal.getDataList());

        pageCcs.getDataList().clear();

        for (CcsDeal deal : dataList.getList()) {

            if (("XSHG".equals(deal.getMarket().getRaw()) ? !cbSH.isSelected()
                    : "XSHE".equals(deal.getMarket().getRaw()) ? !cbSZ.isSelected() : false) ||
                    ("49".equals(deal.getSide().getRaw()) ? !cbBuy.isSelected()
                            : "50".equals(deal.getSide().getRaw()) ? !cbSell.isSelected() : false)) {
                continue;
            }
            pageCcs.getDataList().add(deal);
        }

        sumNum(pageCcs.getDataList());
    }

    @FXML
    @Override
    protected void queryAll() {
        // After the base query, the block tab is queried and both totals are posted again. Because
        // runLater runs tasks in order, the spot totals from sumNum are the ones left on the
        // labels.
        super.queryAll();
        blockQuery();
        // Clearing the flag here also covers the reset path, where blockQuery returns before it
        // clears the flag itself.
        blockChangeExtAcc = false;
        sumCtpNum(pageCtp.getDataList());
        sumNum(pageCcs.getDataList());
    }

    /**
     * Loads block deals through blockModel; unlike the other two tabs, this path applies no
     * checkbox filter and updates no totals.
     */
    protected void blockQuery() {
        if (!rebuildPagi(pageBlock, blockChangeExtAcc)) {
            blockReset();
            return;
        }
        try {
            // Cleared before the call, so a failed load still leaves the flag false.
            blockChangeExtAcc = false;
            blockModel.query(pageBlock);
        } catch (MException | Exception e) {
            logger.error("查询大宗成交失败" + e.getMessage(), e);
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, "查询大宗成交失败" + e.getMessage()));
        }
        blockTableDeal.scrollTo(0);
        blockTableDeal.sort();
    }

    /**
     * 期货成交查询
     */
    private void creatTableCtp() {
        // An empty Label replaces the table's default placeholder, so an empty table shows
        // nothing.
        ctpTableDeal.setPlaceholder(new Label());
        ctpIndex.setSortable(false);
        TableUtils.isAuto(ctpIndex);
        // Security id, name and market bind to the instrument's own properties, so those cells
        // follow later changes. The other columns wrap a value read once into a new
        // Simple*Property, so they show the value as it was when the cell asked for it.
        ctpColSecId.setCellValueFactory(p -> p.getValue().getInstrument().secIdProperty());
        ctpColSecName.setCellValueFactory(p -> p.getValue().getInstrument().symbolProperty());
        colCtpMarket.setCellValueFactory(p -> p.getValue().getInstrument().marketProperty());
        ctpColDir.setCellValueFactory(p -> new SimpleObjectProperty<>(p.getValue().getSide()));
        ctpColVol
                .setCellFactory(column -> (TableCell<CtpDeal, Number>) new NumberTableCell());
        ctpColVol.setCellValueFactory(p -> new SimpleDoubleProperty(p.getValue().getLastQty()));
        ctpColOC.setCellValueFactory(p -> new SimpleObjectProperty<>(p.getValue().getOcFlag()));
        ctpColSH.setCellValueFactory(p -> new SimpleObjectProperty<>(p.getValue().getShFlag()));
        ctpColPrice.setCellValueFactory(p -> new SimpleDoubleProperty(p.getValue().getLastPx()));
        // Prices use PriceCell and fees use FeeCell, which formats them to three decimals.
        ctpColPrice.setCellFactory(column -> new PriceCell<>());
        ctpColExecFee.setCellValueFactory(p -> new SimpleDoubleProperty(p.getValue().getExecFee()));
        ctpColExecFee.setCellFactory(column -> new FeeCell());
        ctpColTime.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getExecTime()));
        ctpColOrdTime.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getOrdTime()));
        ctpColDealType.setCellValueFactory(p -> new SimpleObjectProperty<>(p.getValue().getDealType()));
        ctpColDate.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getExecDate()));
        ctpColENo.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getOrderId()));
        ctpColDealNo.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getExecId()));
        ctpColAcc.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getInvestorId()));
        ctpColAccName.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getInvestorName()));
        ctpColSecAcc.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getInverstorSecId()));
        ctpColReference.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getReference()));
        // The table shows pageCtp's own data list, so ctpQuery and cbCtpFiltrate change what is
        // displayed just by editing that list.
        ctpTableDeal.setItems(pageCtp.getDataList());

        // Each futures column id maps to the field name the export writes for it.
        reactMap.put(ctpColSecId.getId(), "SecId");//证券id
        reactMap.put(ctpColSecName.getId(), "SecName");//证券名称
        reactMap.put(colCtpMarket.getId(), "ExMarket");//证券市场
        reactMap.put(ctpColDir.getId(), "ExSide");// 方向
        reactMap.put(ctpColVol.getId(), "LastQty");// 数量
        reactMap.put(ctpColOC.getId(), "ExOcFlag");//开平
        reactMap.put(ctpColSH.getId(), "ExShFlag");//投机套保
        reactMap.put(ctpColPrice.getId(), "LastPx");// 价格
        reactMap.put(ctpColExecFee.getId(), "ExecFee");//手续
        reactMap.put(ctpColTime.getId(), "ExecTime");//成交时间
        reactMap.put(ctpColOrdTime.getId(), "OrdTime");//委托时间
        reactMap.put(ctpColDealType.getId(), "DealType");//成交类型 普通 组合
        reactMap.put(ctpColDate.getId(), "ExecDate");//成交日期
        reactMap.put(ctpColENo.getId(), "OrderId");//委托编号
        reactMap.put(ctpColDealNo.getId(), "ExecId");//成交编号
        reactMap.put(ctpColAcc.getId(), "InvestorId");//资金账户
        reactMap.put(ctpColAccName.getId(), "InvestorName");//资金名称
        reactMap.put(ctpColSecAcc.getId(), "InverstorSecId");//证券账户
        reactMap.put(ctpColReference.getId(), "Reference");//外部虚拟账户


    }

    /**
     * 现货成交查询 表格
     */
    private void creatTableCcs() {
        ccsTableDeal.setPlaceholder(new Label());
        TableUtils.isAuto(ccsIndex);
        ccsIndex.setSortable(false);
        ccsColSecId.setCellValueFactory(p -> p.getValue().getInstrument().secIdProperty());
        ccsColSecName.setCellValueFactory(p -> p.getValue().getInstrument().symbolProperty());
        // Direction uses SideCell here; the futures direction column keeps the default cell.
        ccsColDir.setCellValueFactory(p -> new SimpleObjectProperty<>(p.getValue().getSide()));
        ccsColDir.setCellFactory(column -> new SideCell<>());
        ccsColVol.setCellFactory(column -> (TableCell<CcsDeal, Number>) new NumberTableCell());
        ccsColVol.setCellValueFactory(p -> new SimpleDoubleProperty(p.getValue().getLastQty()));
        ccsColUnit.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getUnit()));
        ccsColPrice.setCellValueFactory(p -> new SimpleDoubleProperty(p.getValue().getLastPx()));
        ccsColPrice.setCellFactory(column -> new PriceCell<>());
        ccsColAmt.setCellValueFactory(p -> new SimpleDoubleProperty(p.getValue().getLastAmount()));
        ccsColAmt.setCellFactory(column -> new PriceCell<>());
        // Market comes from the deal's getMarket() wrapped in a new property, not from the
        // instrument as in the futures and block tables.
        ccsColMkt.setCellValueFactory(p -> new SimpleObjectProperty<>(p.getValue().getMarket()));
        ccsColPort.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getPortfolioName()));
        ccsColTime.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getExecTime()));
        ccsColDate.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getExecDate()));
        ccsColENo.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getOrderId()));
        ccsColDealNo.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getExecId()));
        ccsColAcc.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getInvestorId()));
        ccsColAccName.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getInvestorName()));
        ccsColSecAcc.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getInverstorSecId()));
        ccsColReference.setCellValueFactory(p -> new SimpleStringProperty(p.getValue().getReference()));
        // Bound to pageCcs's list, the same list that ccsQuery loads and cbFiltrate rebuilds.
        ccsTableDeal.setItems(pageCcs.getDataList());

        reactMap.put(ccsColSecId.getId(), "SecId");//证券id
        reactMap.put(ccsColSecName.getId(), "SecName");//证券名称
        reactMap.put(ccsColDir.getId(), "ExSide");// 方向
        reactMap.put(ccsColVol.getId(), "LastQty");//数量
        reactMap.put(ccsColUnit.getId(), "Unit");//单位
        reactMap.put(ccsColPrice.getId(), "LastPx");//价格
        reactMap.put(ccsColAmt.getId(), "LastAmount");//金额
        reactMap.put(ccsColTime.getId(), "ExecTime");//成交时间
        reactMap.put(ccsColDate.getId(), "ExecDate");//成交日期
        reactMap.put(ccsColMkt.getId(), "ExMarket");//证券市场
        reactMap.put(ccsColENo.getId(), "OrderId");//委托编号
        reactMap.put(ccsColDealNo.getId(), "ExecId");//成交编号
        reactMap.put(ccsColAcc.getId(), "InvestorId");//资金账户
        reactMap.put(ccsColAccName.getId(), "InvestorName");//资金名称
        reactMap.put(ccsColSecAcc.getId(), "InverstorSecId");//证券账户
        reactMap.put(ccsColReference.getId(), "Reference");//外部虚拟账户
        // Only the spot table maps a portfolio column, "PortfolioName".
        reactMap.put(ccsColPort.getId(), "PortfolioName");//组合
    }

    private void createTableBlock() {
        blockTableDeal.setPlaceholder(new Label());
        TableUtils.isAuto(blockIndex);
        blockIndex.setSortable(false);
        colSecId.setCellValueFactory(p -> p.getValue().getInstrument().secIdProperty());
        colSecName.setCellValueFactory(p -> p.getValue().getInstrument().symbolProperty());
        // Every block column binds to a property of the deal or its instrument, so cells track
        // changes to those properties without a rebuild.
        colDir.setCellValueFactory(p -> p.getValue().sideProperty());
        colDir.setCellFactory(column -> new SideCell<>());
        colVol.setCellFactory(column -> (TableCell<BlockDeal, Number>) new NumberTableCell());
        colVol.setCellValueFactory(p -> p.getValue().dealQtyProperty());
        colUnit.setCellValueFactory(p -> p.getValue().unitProperty());
        colPrice.setCellValueFactory(p -> p.getValue().priceProperty());
        colPrice.setCellFactory(column -> new PriceCell<>());
        colTime.setCellValueFactory(p -> p.getValue().execTimeProperty());
        colMkt.setCellValueFactory(p -> p.getValue().getInstrument().marketProperty());
        colENo.setCellValueFactory(p -> p.getValue().orderIdProperty());
        colDealNo.setCellValueFactory(p -> p.getValue().dealIdProperty());
        colAcc.setCellValueFactory(p -> p.getValue().investorIdProperty());
        colAccName.setCellValueFactory(p -> p.getValue().investorNameProperty());
        colSecAcc.setCellValueFactory(p -> p.getValue().inverstorSecIdProperty());
        colAmt.setCellValueFactory(p -> p.getValue().dealAmountProperty());
        colAmt.setCellFactory(column -> new PriceCell<>());
        colReference.setCellValueFactory(p -> p.getValue().referenceProperty());
        colExecDate.setCellValueFactory(date -> date.getValue().execDateProperty());
        // Bound to pageBlock's list, which blockModel.query fills and blockReset clears.
        blockTableDeal.setItems(pageBlock.getDataList());

        reactMap.put(colSecId.getId(), "SecId");//证券代码
        reactMap.put(colSecName.getId(), "SecName");//证券名称
        reactMap.put(colDir.getId(), "ExSide");//方向
        reactMap.put(colMkt.getId(), "ExMarket");//市场
        // Block field names differ from the spot ones for the same kind of column, for example
        // "DealQty" and "Price" instead of "LastQty" and "LastPx".
        reactMap.put(colVol.getId(), "DealQty");//数量
        reactMap.put(colUnit.getId(), "Unit");//数量单位
        reactMap.put(colPrice.getId(), "Price");//价格
        reactMap.put(colTime.getId(), "ExecTime");//成交时间
        reactMap.put(colENo.getId(), "OrderId");//委托编号
        reactMap.put(colDealNo.getId(), "DealId");//成交编号
        reactMap.put(colAcc.getId(), "InvestorId");//资金账户
        reactMap.put(colAccName.getId(), "InvestorName");//资金名称
        reactMap.put(colSecAcc.getId(), "InverstorSecId");//证券账户
        reactMap.put(colAmt.getId(), "DealAmount");//成交金额
        reactMap.put(colReference.getId(), "Reference");//外部虚拟账户
        reactMap.put(colExecDate.getId(), "ExecDate");//成交日期

    }

    @FXML
    private void ccsCopy() {
        // Copies the spot table's content, including the header row, through TableUtils.
        TableUtils.copyContentWithHead(ccsTableDeal);
    }

    @FXML
    private void ccsRefresh() {
        // Reruns only the spot query, without the block query and the extra total updates that
        // queryAll adds.
        ccsQuery();
    }

    @FXML
    private void blockCopy() {
        TableUtils.copyContentWithHead(blockTableDeal);
    }

    @FXML
    private void blockRefresh() {
        // Reruns only the block query; the buy and sell labels are left as they are.
        blockQuery();
    }

    @FXML
    private void ctpCopy() {
        TableUtils.copyContentWithHead(ctpTableDeal);
    }

    @FXML
    private void ctpRefresh() {
        // Reruns only the futures query, whose totals then replace whatever the labels showed.
        ctpQuery();
    }

    @FXML
    private void ccsExportExcel() {
        try {
            // A null file from the save dialog ends the export before the menu item is disabled,
            // so nothing needs to be re-enabled.
            File file = ExcelUtils.saveFile("成交查询");
            if (file == null) {
                return;
            }
            // Stays disabled until the background task ends either way, so a second spot export
            // cannot start while one is running.
            ccsExcel.setDisable(true);
            exe.execute(() -> {
                try {
                    // The rows written come from getAllCcsData for pageCcs, not from the table's
                    // items, so they never pass through cbFiltrate.
                    HisQueryPage<CcsDeal> page = ccsDealHisService.getAllCcsData(pageCcs);
                    // writeExcel receives the live table for its columns, the fetched rows, and
                    // the shared reactMap to name the fields.
                    ExcelUtils.writeExcel(ccsTableDeal, page.getDataList(), reactMap, file);
                    Platform.runLater(() -> ccsExcel.setDisable(false));
                } catch (Exception | MException e) {
                    logger.error("导出EXCEL异常", e);
                    Platform.runLater(() -> {
                        ccsExcel.setDisable(false);
                        alert.alert(Alert.AlertType.ERROR, e.getMessage());
                    });
                }
            });
        } catch (Exception e) {
            // Reached only by failures raised on this thread before the task is handed to the
            // executor; these are logged without an alert.
            logger.error("导出EXCEL异常", e);
        }
    }

    @FXML
    private void blockExportExcel() {
        try {
            File file = ExcelUtils.saveFile("大宗成交查询");
            if (file == null) {
                return;
            }
            blockExcel.setDisable(true);
            exe.execute(() -> {
                try {
                    HisQueryPage<BlockDeal> page = blockModel.getAllBlockData(pageBlock);
                    ExcelUtils.writeExcel(blockTableDeal, page.getDataList(), reactMap, file);
                    Platform.runLater(() -> blockExcel.setDisable(false));
                } catch (Exception | MException e) {
                    logger.error("导出EXCEL异常", e);
                    Platform.runLater(() -> {
                        blockExcel.setDisable(false);
                        alert.alert(Alert.AlertType.ERROR, e.getMessage());
                    });
                }
            });
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
        }
    }

    @FXML
    private void ctpExportExcel() {
        try {
            File file = ExcelUtils.saveFile("成交查询2");
            if (file == null) {
                return;
            }
            ctpExcel.setDisable(true);
            exe.execute(() -> {
                try {
                    HisQueryPage<CtpDeal> page = ctpDealHisService.getAllCtpData(pageCtp);
                    ExcelUtils.writeExcel(ctpTableDeal, page.getDataList(), reactMap, file);
                    Platform.runLater(() -> ctpExcel.setDisable(false));
                } catch (Exception | MException e) {
                    logger.error("导出EXCEL异常", e);
                    Platform.runLater(() -> {
                        ctpExcel.setDisable(false);
                        alert.alert(Alert.AlertType.ERROR, e.getMessage());
                    });
                }
            });
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
        }
    }

    /**
     * Posts spot buy and sell totals to the labels on the JavaFX thread, summing getLastAmount()
     * over the list as it stands when the task runs. Raw side "49" or "71" counts as buy, "50"
     * counts as sell, and any other side is left out. Example: amounts 100 ("49"), 50 ("71") and
     * 30 ("50") give buy 150 and sell 30, formatted with thousands separators and two decimals.
     */
    private void sumNum(ObservableList<CcsDeal> dataList) {
        Platform.runLater(() -> {
            double cumSellAmt = 0.0;
            double cumBuyAmt = 0.0;
            for (CcsDeal order : dataList) {
                if ("49".equals(order.getSide().getRaw()) ||
                        "71".equals(order.getSide().getRaw())) {
                    cumBuyAmt += order.getLastAmount();
                }
                if ("50".equals(order.getSide().getRaw())) {
                    cumSellAmt += order.getLastAmount();
                }
            }
            lbBuyCumAmt.setText(StringUtils.toThousands(cumBuyAmt, 2));
            lbSellCumAmt.setText(StringUtils.toThousands(cumSellAmt, 2));
        });
    }

    /**
     * Futures counterpart of sumNum with the same side rules; it writes the same two labels, so a
     * later sumNum call replaces its figures.
     */
    private void sumCtpNum(ObservableList<CtpDeal> dataList) {
        Platform.runLater(() -> {
            double cumSellAmt = 0.0;
            double cumBuyAmt = 0.0;
            for (CtpDeal order : dataList) {
                if ("49".equals(order.getSide().getRaw()) ||
                        "71".equals(order.getSide().getRaw())) {
                    cumBuyAmt += order.getLastAmount();
                }
                if ("50".equals(order.getSide().getRaw())) {
                    cumSellAmt += order.getLastAmount();
                }
            }
            lbBuyCumAmt.setText(StringUtils.toThousands(cumBuyAmt, 2));
            lbSellCumAmt.setText(StringUtils.toThousands(cumSellAmt, 2));
        });
    }

    /**
     * 期货手续费精确度三位
     */
    private class FeeCell extends DoubleTableCell<CtpDeal> {
        /**
         * Number of decimal places passed to StringUtils.toStr for fee text.
         */
        int scale = 3;

        @Override
        public void updateItem(Number item, boolean empty) {
            // super runs first so that DoubleTableCell sets or clears the cell; after that, a
            // non-empty cell with a row item has its text replaced by the value formatted by
            // StringUtils.toStr at scale 3.
            super.updateItem(item, empty);
            if (!empty) {
                // Cells that are not attached to a row item keep whatever text the super call
                // left.
                if (getTableRow() == null || getTableRow().getItem() == null) {
                    return;
                }
                setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }
    }
}
