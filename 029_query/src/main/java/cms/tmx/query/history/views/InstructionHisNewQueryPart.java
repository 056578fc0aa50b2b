/*
 * Drives a paged history screen that queries instructions by date range and by either checked
 * accounts or checked portfolios, with optional reference-id and security-id filters. The shared
 * page model pageCcs holds the filters, paging state and the data list that the table shows.
 * query() clears the model, copies the filters into it and sets changeExtAcc, so rebuildPagi
 * rebuilds the account or portfolio id list from the current checks. When pageCcs reports a
 * change, queryAll reruns the query and reuses the cached lists. Rows open a detail dialog, and an
 * Excel export runs on the injected executor.
 */
package cms.tmx.query.history.views;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.checkComboBox.CheckComboBoxModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.table.ZeroDoubleTableCell;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxConf;
import cms.tmx.entity.Account;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.entity.trade.instruction.ObInstruction;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.current.views.InstructionHisNewDialog;
import cms.tmx.query.history.models.InstructionHisNewServiceImpl;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

public class InstructionHisNewQueryPart extends MxPart {

    /**
     * Used only to display the date pickers; rebuildPagi sends the query dates in a different
     * form.
     */
    private static final String FORMAT = "yyyy-MM-dd";

    private static final String FORMAT_HOUR = "yyyyMMdd HH:mm:ss";

    @FXML
    private Tab ccsTab;

    @FXML
    private TabPane tabPane;

    // 查询区
    @FXML
    private DatePicker beginDateText;
    @FXML
    private DatePicker endDateText;

    @FXML
    private ComboBox<MxNode> btnDimension;

    @FXML
    private CheckComboBox<Account> ccmbAccnt;
    @FXML
    private CheckComboBox<Portfolio> ccmbPort;
    @FXML
    private Label lbAccnt;
    @FXML
    private Label lbPort;

    @FXML
    private GridPane gridDimen;
    @FXML
    private GridPane gridAcct;
    @FXML
    private GridPane gridPort;

    @FXML
    private ComboBox<MxNode> ccsPageSize;

    @FXML
    private Pagination ccsPagination;

    @FXML
    private Label ccsTotalCount;

    @FXML
    private TextField ccsJumpPage;

    @FXML
    private TextField referenceIdSearch;

    @FXML
    private TextField secIdSearch;

    @FXML
    private Button btnSearch;

    @Inject
    private MObjFactory of;
    @Inject
    private IAccountService accntService;

    @Inject
    protected IFundAccountService fundAccntService;

    @Inject
    private IBaseApi iba;
    @Inject
    private PortfolioAccountModel subAccMng;

    @Inject
    private MxAlert alert;

    @Inject
    private DialogFactory df;

    /**
     * The single page model shared by the paging controls, the query methods, the table items and
     * the export; a change it reports reruns the query through the listener set in initialize.
     */
    private HisQueryPage<ObInstruction> pageCcs = new HisQueryPage<>();

    @FXML
    private TableView<ObInstruction> tableInstruction;
    @FXML
    private TableColumn<ObInstruction, String> colInsId;
    @FXML
    private TableColumn<ObInstruction, String> colBelongTo;
    @FXML
    private TableColumn<ObInstruction, String> colInsType;
    @FXML
    private TableColumn<ObInstruction, String> colInsStatus;
    @FXML
    private TableColumn<ObInstruction, Number> colInsProgress;
    @FXML
    private TableColumn<ObInstruction, Number> colInsOrderProgress;
    @FXML
    private TableColumn<ObInstruction, Object> colInsDetail;
    @FXML
    private TableColumn<ObInstruction, String> colInsBeginTime;
    @FXML
    private TableColumn<ObInstruction, String> colInsEndTime;
    @FXML
    private TableColumn<ObInstruction, String> colIndex;

    @FXML
    private TableColumn<ObInstruction, Number> colQty;

    @FXML
    private TableColumn<ObInstruction, Number> colCumAmount;

    @FXML
    private TableColumn<ObInstruction, Number> colAvgPx;

    @FXML
    private TableColumn<ObInstruction, String> colSide;

    @FXML
    private TableColumn<ObInstruction, String> colSecId;

    @FXML
    private TableColumn<ObInstruction, String> colSecName;

    @FXML
    private TableColumn<ObInstruction, String> colInsPrice;

    @FXML
    private TableColumn<ObInstruction, Number> colOrderAmount;

    @FXML
    private TableColumn<ObInstruction, String> colExpiredDate;



    // 数据区
    @Inject
    private InstructionHisNewServiceImpl instrMng;

    private static final Logger logger = LogManager.getLogger(InstructionHisNewQueryPart.class);

    private DateTimeFormatter formatHour = DateTimeFormatter.ofPattern(FORMAT_HOUR);

    // 切换内外部交易账户
    private boolean changeExtAcc = false;

    /**
     * Shows an account as "investorId-name", or as just the name when the investor id is empty.
     * Text is never parsed back into an account, because fromString yields null.
     */
    private StringConverter<Account> converter = new StringConverter<Account>() {

        @Override
        public String toString(Account accnt) {
            // The select-all entry built in initCheckBoxAcc has an empty investor id, so it shows
            // only its name.
            if (accnt.getInvestorId().isEmpty()) {
                return accnt.getName();
            }
            return new StringBuilder(accnt.getInvestorId()).append("-").append(accnt.getName()).toString();
        }

        @Override
        public Account fromString(String string) {
            return null;
        }
    };

    @Inject
    private ExecutorService exe;

    @FXML
    private MenuItem ccsExcel;

    /**
     * Filled by createTable with each column's fx:id mapped to a property-name fragment, and
     * handed to ExcelUtils.writeExcel together with the table during export.
     */
    private Map<String, String> reactMap = new HashMap<>();

    /**
     * Order matters: initValue must set the dimension and date pickers before query() reads them,
     * and createTable must bind the table to pageCcs's data list before the first query fills it.
     */
    @FXML
    private void initialize() {
        initValue();
        // Added after initValue, so changes made to pageCcs during setup happen before this
        // listener exists. Unlike query(), queryAll neither clears the page nor sets changeExtAcc,
        // so paging keeps the id lists built by the last full query.
        pageCcs.changedProperty().addListener((InvalidationListener) ob -> queryAll());

        createTable();
        query();
        // The table refreshes whenever it regains focus.
        focusRefresh(tableInstruction);
    }

    private void initValue() {
        DatePickerUtils.setDateLimit(beginDateText, endDateText, true, true, true);
        DatePickerUtils.setFormat(beginDateText, FORMAT);
        DatePickerUtils.setFormat(endDateText, FORMAT);

        // Both pickers start at today, so the query run by initialize covers only the current day.
        LocalDate ldEnd = LocalDate.now();
        beginDateText.setValue(ldEnd);
        endDateText.setValue(ldEnd);

        // The children of this node become the dimension choices. A raw code of "1" selects the
        // account grid; any other code selects the portfolio grid.
        MxNode node = MxNodeFactory.create("query_dimension", "1");
        btnDimension.setItems(node.getNodes());
        // Cleared here so the selection listener alone decides which filter grid is shown.
        gridDimen.getChildren().clear();
        btnDimension.getSelectionModel().selectedItemProperty().addListener((ChangeListener<MxNode>) (ob, old, now) -> {
            if (now.getRaw().equals("1")) {
                gridDimen.getChildren().setAll(gridAcct);
            }
            else {
                gridDimen.getChildren().setAll(gridPort);
            }
        });
        // Setting the value fires the listener above, so one grid is in gridDimen before the first
        // query. query() later reads this value's raw code as the dimension.
        btnDimension.setValue(node);

        // Only ASCII letters and digits match the formatter's pattern.
        referenceIdSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]*", 18));
        // Enter runs a full query, which resets paging and rebuilds the id lists, then moves focus
        // to the search button.
        referenceIdSearch.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (KeyCode.ENTER == event.getCode()) {
                query();
                btnSearch.requestFocus();
            }
        });
        // Uses the same letters-and-digits pattern as the reference id field, with its own second
        // argument.
        secIdSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]*", 12));
        secIdSearch.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (KeyCode.ENTER == event.getCode()) {
                query();
                btnSearch.requestFocus();
            }
        });

        // The account set-up also runs tabHide, so the CCS tab may be removed before the portfolio
        // set-up runs.
        initCheckBoxAcc();
        initCheckBoxPort();
        // 分页
        initPage(ccsPagination, ccsTotalCount, ccsJumpPage, ccsPageSize, pageCcs);

    }

    /**
     * Puts a select-all entry first, then adds only accounts that are not external assets. If
     * loading fails, an error alert is shown and the check model and label listener are still set
     * up over whatever items exist.
     */
    private void initCheckBoxAcc() {
        try {
            ObservableList<Account> listAcc = accntService.getAccountListByPost(iba.getPostId());
            // 为下拉选项添加全选选项
            Account account = new Account();
            // An empty investor id marks the select-all entry; the label listener and rebuildPagi
            // skip entries with an empty investor id.
            account.setInvestorId("");
            account.setName("全选");
            ccmbAccnt.getItems().add(account);

            // Receives the full account list, external-asset accounts included, before that list
            // is filtered.
            tabHide(listAcc);

            for (Account acc : listAcc) {
                // External-asset accounts are not offered as choices. rebuildPagi instead maps
                // checked investor ids onto external-asset fund accounts.
                if (!acc.isExternalAsset()) {
                    ccmbAccnt.getItems().add(acc);
                }
            }
            ccmbAccnt.setConverter(converter);
        } catch (MException e) {
            alert.alert(AlertType.ERROR, e.getMessage());
        }

        CheckComboBoxModel<Account> checkComboBoxModel = new CheckComboBoxModel<>(ccmbAccnt);
        checkComboBoxModel.init();
        // 监听账户选项选中时
        ccmbAccnt.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
            // Lists the investor ids of the checked accounts, without the select-all entry, in the
            // label and its tooltip.
            ObservableList<Account> checkedItems = ccmbAccnt.getCheckModel().getCheckedItems();
            List<String> listAcc = FxUtils.newList();
            for (Account account : checkedItems) {
                if (!account.getInvestorId().isEmpty()) {
                    listAcc.add(account.getInvestorId());
                }
            }
            // List.toString gives "[a, b]", and the substring strips the brackets: ids A1 and B2
            // show as "A1, B2", and an empty list "[]" shows as "".
            String accStr = listAcc.toString();
            lbAccnt.setText(accStr.substring(1, accStr.length() - 1));
            lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));
        });
        // Every item starts checked, the select-all entry included, so the first query covers all
        // listed accounts.
        ccmbAccnt.getCheckModel().checkAll();
    }

    /**
     * Mirrors the account set-up. The select-all entry here has an empty id, the label shows
     * portfolio names rather than ids, and no items are filtered out.
     */
    private void initCheckBoxPort() {
        List<Portfolio> listPort = subAccMng.getPortfolios();
        // 为下拉选项添加全选选项
        Portfolio portfolio = new Portfolio();
        portfolio.setId("");
        portfolio.setName("全选");
        ccmbPort.getItems().add(portfolio);
        ccmbPort.getItems().addAll(listPort);

        CheckComboBoxModel<Portfolio> checkComboBoxModel = new CheckComboBoxModel<>(ccmbPort);
        checkComboBoxModel.init();
        // 监听组合选项选中时
        ccmbPort.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
            ObservableList<Portfolio> checkedItems = ccmbPort.getCheckModel().getCheckedItems();
            List<String> listAcc = FxUtils.newList();
            for (Portfolio account : checkedItems) {
                if (!account.getId().isEmpty()) {
                    listAcc.add(account.getName());
                }
            }
            String accStr = listAcc.toString();
            lbPort.setText(accStr.substring(1, accStr.length() - 1));
            lbPort.setTooltip(new Tooltip(lbPort.getText()));
        });
        // Checked by default so the first query in portfolio mode covers every portfolio.
        ccmbPort.getCheckModel().checkAll();
    }

    @FXML // 查询全部
    private void query() {
        pageCcs.clear();
        String dimension = btnDimension.getValue().getRaw();
        pageCcs.setDimension(dimension);
        changeExtAcc = true;
        pageCcs.setReferenceId(referenceIdSearch.getText());
        pageCcs.setSecurityId(secIdSearch.getText());
        queryAll();
    }

    private void queryAll() {
        ccsQuery();
    }

    /**
     * Collects the market group of every account's exchange and of every fund-account key, and
     * removes the CCS tab when none of them is "CCS". The tab is never added back here.
     */
    private void tabHide(ObservableList<Account> listAcc) {

        // 根据当前登录用户是否含有CCS市场组 自动隐藏tab页
        List<String> marketGrpList = FxUtils.newList();
        for (Account acct : listAcc) {
            marketGrpList.add(MarketUtils.findMarketGrp(acct.getSecExc()));
        }
        for (CcsFundAccount acct : subAccMng.getSubFundSecMap().keySet()) {
            marketGrpList.add(acct.getMarketGrp());
        }
        if (!marketGrpList.contains("CCS")) {
            tabPane.getTabs().remove(ccsTab);
        }

    }

    /**
     * Connects one page model to its size combo, jump-to-page field, pagination control and
     * total-count label.
     */
    private void initPage(Pagination pagination, Label total, TextField txtJump, ComboBox<MxNode> cmbSize,
            HisQueryPage<?> pageModel) {
        MxNode node = MxNodeFactory.create(MxConf.HIS_QUERY_PAGE_SIZE, "20");
        // The sort runs later on the FX thread and compares raw codes as integers, so "100" comes
        // after "20"; a plain string sort would put it first. Every raw code must parse as an int.
        Platform.runLater(() -> node.getNodes().sort((o1, o2) -> Integer.valueOf(o1.getRaw()) - Integer.valueOf(o2.getRaw())));
        cmbSize.setItems(node.getNodes());
        // Set before the listener below is added, so this first choice is not passed to
        // setPageSize.
        cmbSize.setValue(node.getNode("100"));
        cmbSize.valueProperty().addListener((InvalidationListener) ob -> setPageSize(cmbSize, pageModel));

        // The pattern accepts "0" or a positive integer without leading zeros.
        txtJump.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 5));
        txtJump.setOnAction(event -> txtJump.selectAll());
        txtJump.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // Typed page numbers are 1-based and the model is 0-based: entering 3 sets current
            // page 2.
            if (KeyCode.ENTER == event.getCode() && !"".equals(txtJump.getText())) {
                pageModel.setCurrentPage(Integer.valueOf(txtJump.getText()) - 1);
            }
        });
        // Losing focus applies the typed page too, so it takes effect without pressing Enter.
        txtJump.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue && !"".equals(txtJump.getText())) {
                pageModel.setCurrentPage(Integer.valueOf(txtJump.getText()) - 1);
            }
        });

        pagination.setPageCount(1);
        // Bidirectional bindings keep the pagination control and the model's page index and page
        // count in step both ways.
        pagination.currentPageIndexProperty().bindBidirectional(pageModel.currentPageProperty());
        pagination.pageCountProperty().bindBidirectional(pageModel.pageCountProperty());
        MxBindings.bindSI(total.textProperty(), pageModel.totalCountProperty());

    }

    /**
     * A null selection is ignored. The raw code is parsed as the int page size, so "50" sets 50.
     */
    private void setPageSize(ComboBox<MxNode> cmbSize, HisQueryPage<?> pageModel) {
        if (cmbSize.getValue() != null) {
            int pageSize = Integer.valueOf(cmbSize.getValue().getRaw());
            pageModel.setPageSize(pageSize);
        }

    }

    /**
     * Fills the page model's dates and, after a full query(), its id list. Returns false when
     * there is nothing to query. Because the flag is cleared at once, later paging calls reuse the
     * stored lists even if the checks change, while the dates are read fresh on every call.
     */
    private boolean rebuildPagi(HisQueryPage<?> orderPage) {

        // LocalDate.toString gives ISO yyyy-MM-dd, and removing the dashes yields the yyyyMMdd
        // form sent to the query.
        orderPage.setBeginDate(beginDateText.getValue().toString().replaceAll("-", ""));
        orderPage.setEndDate(endDateText.getValue().toString().replaceAll("-", ""));

        String dimension = orderPage.getDimension();

        if (changeExtAcc) {
            changeExtAcc = false;
            List<String> list = new LinkedList<>();
            Set<String> setExtAcc = new HashSet<>();
            // Any dimension other than "1" queries by portfolio id. The select-all entry, which
            // has an empty id, is skipped.
            if (!dimension.equals("1")) {
                for(Portfolio portfolio : ccmbPort.getCheckModel().getCheckedItems()) {
                    if(portfolio.getId().isEmpty()) {
                        continue;
                    }
                    list.add(portfolio.getId());
                }
                // The list is stored before the empty check, so the page model keeps an empty list
                // after a query with nothing checked.
                orderPage.setPortfolioIdList(list);
                if (list.isEmpty()) {
                    return false;
                }
            } else {

                // 收集已选账户对应的外部资产资金账号
                Set<String> checkedInvestorIds = new HashSet<>();
                // Gathers the real investor ids of the checked accounts, leaving out the
                // select-all entry.
                for (Account account : ccmbAccnt.getCheckModel().getCheckedItems()) {
                    if (!account.getInvestorId().isEmpty()) {
                        checkedInvestorIds.add(account.getInvestorId());
                    }
                }
                // Collected in a HashSet, so fund accounts that share a new cash account id give
                // one entry. For example, two matches with id C1 send the list [C1]. The order of
                // the list sent is not defined.
                fundAccntService.getExtAssetFundAccs().forEach(item -> {
                    // Matching requires the investor id to equal one of the checked investor ids.
                    // The fund account is added only when it has a non-empty new cash account id.
                    if (checkedInvestorIds.contains(item.getInvestId()) && !StringUtils.isEmpty(item.getNewCashAccntId())) {
                        setExtAcc.add(item.getNewCashAccntId());

                    }

                });
                orderPage.setAccountIdList(new LinkedList<>(setExtAcc));
                if (setExtAcc.isEmpty()) {
                    return false;
                }

            }
        }

        // Checks the list stored on the page model, which covers paging calls where changeExtAcc
        // is false and the lists were not rebuilt.
        if ("1".equals(dimension)) {
            if (orderPage.getAccountIdList().isEmpty()) {
                return false;
            }
        } else {
            if (orderPage.getPortfolioIdList().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private void ccsReset() {
        // Used when there is nothing to query: the pager shows one page and the total shows 0.
        ccsPagination.setPageCount(1);
        ccsTotalCount.setText("0");
    }

    /**
     * Defers refresh with runLater so the table redraws after the focus change has been processed.
     */
    private void focusRefresh(TableView<? extends Object> tableOrder) {
        tableOrder.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                Platform.runLater(tableOrder::refresh);
            }
        });
    }

    /**
     * Runs on the calling thread. On failure it logs the error and posts an alert to the FX
     * thread, then still scrolls and sorts. An empty result also scrolls back to the first column;
     * in every case the view returns to the first row and the current sort order is applied again.
     */
    private void ccsQuery() {
        if (!rebuildPagi(pageCcs)) {
            ccsReset();
            return;
        }
        try {
            instrMng.query(pageCcs);
        } catch (MException | Exception e) {
            logger.error(new StringBuilder("指令查询失败").append(e.getMessage()).toString(), e);
            Platform.runLater(() -> alert.alert(AlertType.ERROR, new StringBuilder("指令查询失败").append(e.getMessage()).toString()));

        }
        if (pageCcs.getDataList().size() == 0) {
            tableInstruction.scrollToColumnIndex(0);
        }
        tableInstruction.scrollTo(0);
        tableInstruction.sort();
    }

    private void createTable() {
        // Each column reads a property of ObInstruction, and its fx:id is registered in reactMap
        // for the Excel export.
        colInsId.setCellValueFactory(data -> data.getValue().idProperty());
        reactMap.put(colInsId.getId(), "Id");

        colBelongTo.setCellValueFactory(data -> data.getValue().belongToProperty());
        reactMap.put(colBelongTo.getId(), "BelongTo");

        colInsType.setCellValueFactory(data -> data.getValue().typeNameProperty());
        reactMap.put(colInsType.getId(), "TypeName");

        colInsProgress.setCellValueFactory(data -> data.getValue().ratioProperty());
        reactMap.put(colInsProgress.getId(), "Ratio");
        // 数值格式化显示
        colInsProgress.setCellFactory(column -> new DoubleTableCell<>());

        colInsOrderProgress.setCellValueFactory(data -> data.getValue().orderRatioProperty());
        reactMap.put(colInsOrderProgress.getId(), "OrderRatio");
        // 数值格式化显示
        colInsOrderProgress.setCellFactory(column -> new DoubleTableCell<>());

        colInsStatus.setCellValueFactory(data -> data.getValue().statusNameProperty());
        reactMap.put(colInsStatus.getId(), "StatusName");

        // Each call builds a new HBox holding a detail button for that row's instruction, instead
        // of reading a bound property.
        colInsDetail.setCellValueFactory(data -> setDetail(data.getValue()));
        reactMap.put(colInsDetail.getId(), "colInsDetail");

        colInsBeginTime.setCellValueFactory(data -> data.getValue().beginTimeProperty());
        reactMap.put(colInsBeginTime.getId(), "BeginTime");

        colInsEndTime.setCellValueFactory(data -> data.getValue().endTimeProperty());
        reactMap.put(colInsEndTime.getId(), "EndTime");

        colCumAmount.setCellValueFactory(data -> data.getValue().cumAmountProperty());
        colCumAmount.setCellFactory(cell -> new ZeroDoubleTableCell<>(4));
        reactMap.put(colCumAmount.getId(), "CumAmount");

        colOrderAmount.setCellValueFactory(data -> data.getValue().orderAmountProperty());
        colOrderAmount.setCellFactory(cell -> new DoubleTableCell<ObInstruction>(4));
        reactMap.put(colOrderAmount.getId(), "OrderAmount");

        colAvgPx.setCellValueFactory(data -> data.getValue().avgPxProperty());
        // Average price uses AvgPriceCell, which leaves zero averages blank.
        colAvgPx.setCellFactory(cell -> new AvgPriceCell());
        reactMap.put(colAvgPx.getId(), "AvgPx");

        colQty.setCellValueFactory(data -> data.getValue().totalExpectationQtyProperty());
        colQty.setCellFactory(cell -> new DoubleTableCell<>());
        reactMap.put(colQty.getId(), "TotalExpectationQty");

        colSide.setCellValueFactory(data -> data.getValue().sideNameProperty());
        colSide.setCellFactory(cell -> new InstructionSideCell<>());
        reactMap.put(colSide.getId(), "SideName");

        colSecId.setCellValueFactory(data -> data.getValue().securityCodeProperty());
        reactMap.put(colSecId.getId(), "SecurityCode");

        colSecName.setCellValueFactory(data -> data.getValue().securityNameProperty());
        reactMap.put(colSecName.getId(), "SecurityName");

        colExpiredDate.setCellValueFactory(data -> data.getValue().expireDateProperty());
        reactMap.put(colExpiredDate.getId(), "ExpireDate");

        colInsPrice.setCellValueFactory(data -> data.getValue().insPriceStrProperty());
        reactMap.put(colInsPrice.getId(), "InsPriceStr");

        // setSortType sets only the direction; it takes effect when this column is in the table's
        // sort order.
        colInsId.setSortType(TableColumn.SortType.DESCENDING);
        TableUtils.isAuto(colIndex);

        // The table shows pageCcs's data list as its items, and ccsQuery sorts the table again
        // after each query.
        tableInstruction.setItems(pageCcs.getDataList());
        // An empty Label replaces JavaFX's default empty-table text.
        tableInstruction.setPlaceholder(new Label());

        TableUtils.orgnizeClmWidth(tableInstruction);
    }

    private ReadOnlyObjectWrapper<Object> setDetail(ObInstruction instruction) {
        // toString is overridden so code that turns the cell value into text gets the caption "详情"
        // instead of the default Node description.
        HBox box = new HBox() {

            @Override
            public String toString() {
                return "详情";
            }

        };
        box.setSpacing(10);
        box.setAlignment(Pos.CENTER);
        Button detail = new Button("详情");
        detail.getStyleClass().add("btnOperation");
        // The handler captures this row's instruction, so the button opens that row's detail even
        // after sorting.
        detail.setOnAction(event -> showDetail(instruction));

        box.getChildren().addAll(detail);
        return new ReadOnlyObjectWrapper<Object>(box);
    }

    /**
     * Selects the row, logs the id, status and entry id, copies the fields the dialog needs into
     * an ObSimpleInstruction, and launches the dialog titled with the instruction id.
     */
    private void showDetail(ObInstruction instruction) {
        tableInstruction.getSelectionModel().select(instruction);
        logger.info(new StringBuilder("instruction showDetail历史指令详情").append(instruction.getId()).append("|").append(instruction.getStatusName())
                .append("|").append(instruction.getEntryId()).toString());

        InstructionHisNewDialog obj = of.create(InstructionHisNewDialog.class);
        ObSimpleInstruction ins = new ObSimpleInstruction();
        ins.setId(instruction.getId());
        ins.setStatus(instruction.getStatus());
        ins.setMarket(instruction.getMarket());
        ins.setMarketGrp(instruction.getMarketGrp());
        ins.setEntryId(instruction.getEntryId());
        // Takes the begin date only when the begin time has at least 8 characters. For a value
        // shaped like FORMAT_HOUR, those first 8 characters are the yyyyMMdd date.
        if (instruction.getBeginTime().length() > 7) {
            ins.setBeginDate(instruction.getBeginTime().substring(0, 8));
        }
        ins.setExpireDate(instruction.getExpireDate());
        obj.setInstruction(ins);
        MxDialog dialog = df.create(obj, new StringBuilder("指令详情").append(instruction.getId()).toString());
        dialog.launch();
    }

    @FXML
    private void copy() {
        TableUtils.copyContentWithHead(tableInstruction);
    }

    /**
     * Reruns the query with the current dates but keeps the page position and the id lists from
     * the last full query.
     */
    @FXML
    private void refresh() {
        ccsQuery();
    }

    // 导出EXCEL
    @FXML
    private void ccsExportExcel() {
        // If no file is chosen, nothing is exported. Otherwise the menu item stays disabled until
        // the background write ends, and it is re-enabled on the FX thread whether the write
        // succeeds or fails.
        try {
            File file = ExcelUtils.saveFile("指令查询");
            if (file == null) {
                return;
            }
            ccsExcel.setDisable(true);
            exe.execute(() -> {
                try {
                    // exportIns takes the same page model, so the export follows the current
                    // filters.
                    ExcelUtils.writeExcel(tableInstruction, instrMng.exportIns(pageCcs), reactMap, file);
                    Platform.runLater(() -> ccsExcel.setDisable(false));
                } catch (Exception | MException e1) {
                    logger.error("导出EXCEL异常", e1);
                    Platform.runLater(() -> {
                        ccsExcel.setDisable(false);
                        alert.alert(AlertType.ERROR, e1.getMessage());
                    });
                }
            });
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
        }

    }

    /**
     * Shows zero averages as blank and formats every other value with StringUtils.toStr at 4
     * decimal places, overwriting the text set by the parent cell. Cells without a row item keep
     * the parent's text.
     */
    private class AvgPriceCell extends DoubleTableCell<ObInstruction> {

        int scale = 4;

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                if (getTableRow() == null || getTableRow().getItem() == null) {
                    return;
                }
                if (item.doubleValue() == 0) {
                    setText(null);
                } else {
                    setText(StringUtils.toStr(item.doubleValue(), scale));
                }
            }
        }
    }

}
