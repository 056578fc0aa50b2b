/*
 * Drives a JavaFX screen that queries historical instructions through one shared HisQueryPage
 * model, pageCcs. FXML calls initialize, which sets up the date, dimension, account and portfolio
 * filters, ties the paging controls to pageCcs, builds the table columns and runs a first query.
 * Each query passes through rebuildPagi, which copies the date range and the checked account or
 * portfolio ids into pageCcs and stops the query when no ids remain. InstructionMng.query then
 * fills pageCcs's data list, which the table shows directly. Whenever pageCcs's changed property
 * is invalidated, the query runs again. A row's detail button opens an InstructHisDialog, loading
 * basket items first when needed, and Excel export runs on the injected executor.
 */
package cms.tmx.query.history.views;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.checkComboBox.CheckComboBoxModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.NumberTableCell;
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
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IAccountService;
import cms.tmx.query.current.mng.InstructionMng;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.current.views.InstructHisDialog;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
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

/**
 * 历史指令查询
 */
public class InstructionHisQueryPart extends MxPart {
    /**
     * Display pattern for both date pickers; rebuildPagi does not use it and sends the dates in
     * compact form instead.
     */
    private static final String FORMAT = "yyyy-MM-dd";
    private static final String FORMAT_HOUR = "yyyyMMdd HH:mm:ss";
    @FXML private Tab ccsTab;
    @FXML private TabPane tabPane;
    @FXML private DatePicker beginDateText;
    @FXML private DatePicker endDateText;
    @FXML private ComboBox<MxNode> btnDimension;
    @FXML private CheckComboBox<Account> ccmbAccnt;//checkbox组件
    @FXML private CheckComboBox<Portfolio> ccmbPort;
    @FXML private Label lbAccnt;
    @FXML private Label lbPort;
    @FXML private GridPane gridDimen;
    @FXML private GridPane gridAcct;
    @FXML private GridPane gridPort;
    @FXML private ComboBox<MxNode> ccsPageSize;
    @FXML private Pagination ccsPagination;
    @FXML private Label ccsTotalCount;
    @FXML private TextField ccsJumpPage;
    @FXML private TextField referenceIdSearch;//交叉索引号
    @FXML private TextField secIdSearch;//证券代码
    @FXML
    private Button btnSearch;

    @Inject private MObjFactory of;
    @Inject private IAccountService accntService;
    @Inject private IBaseApi iba;
    @Inject private PortfolioAccountModel subAccMng;
    @Inject private MxAlert alert;
    @Inject private DialogFactory df;

    /**
     * Single model shared by filters, pagination and table: it carries the market group,
     * dimension, dates, id lists, reference and security ids, the paging state bound to the
     * Pagination control, and the data list the table displays.
     */
    private HisQueryPage<Instruction> pageCcs = new HisQueryPage<Instruction>();

    @FXML private TableView<Instruction> tableInstruction;
    @FXML private TableColumn<Instruction, String> colInsId;//以下table初始化
    @FXML private TableColumn<Instruction, String> colDescName;
    @FXML private TableColumn<Instruction, String> colBelongTo;
    @FXML private TableColumn<Instruction, String> colInsType;
    @FXML private TableColumn<Instruction, String> colInsStatus;
    @FXML private TableColumn<Instruction, Number> colInsProgress;
    @FXML private TableColumn<Instruction, Object> colInsDetail;
    @FXML private TableColumn<Instruction, String> colInsBeginTime;
    @FXML private TableColumn<Instruction, String> colInsEndTime;
    @FXML private TableColumn<Instruction, String> colIndex;
    @FXML private TableColumn<Instruction, String> colInsInfo;
    @FXML private TableColumn<Instruction, Number> colQty;
    @FXML private TableColumn<Instruction, Number> colCumAmount;
    @FXML private TableColumn<Instruction, Number> colAvgPx;
    @FXML private TableColumn<Instruction, String> colSide;
    @FXML private TableColumn<Instruction, String> colSecId;
    @FXML private TableColumn<Instruction, String> colInsObj;
    @FXML private TableColumn<Instruction, String> colInsPrice;
    @FXML private TableColumn<Instruction, Number> colOrderAmount;
    @FXML private TableColumn<Instruction, String> colExpiredDate;

    @Inject private InstructionMng instrMng;

    private static final Logger logger = LogManager.getLogger(InstructionHisQueryPart.class);
    /**
     * Parses the begin and end time strings of instructions in showDetail; a string in any other
     * layout makes LocalDate.parse throw.
     */
    private DateTimeFormatter formatHour = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss");
    /**
     * Set only by query() and cleared by rebuildPagi; while false, rebuildPagi keeps the id lists
     * from the last explicit search. Paging or refresh therefore ignores checkbox changes until
     * the user searches again.
     */
    private boolean changeExtAcc = false;
    /**
     * Renders an account as "investorId-name", or as just the name when the investor id is empty,
     * which is how the select-all placeholder appears.
     */
    private StringConverter<Account> converter = new StringConverter<Account>() {

        @Override
        public String toString(Account accnt) {
            if (accnt.getInvestorId().isEmpty())
                return accnt.getName();
            return new StringBuilder(String.valueOf(accnt.getInvestorId())).append("-")
                    .append(accnt.getName()).toString();
        }

        @Override
        public Account fromString(String string) {
            return null;
        }
    };

    @Inject private ExecutorService exe;
    @FXML private MenuItem ccsExcel;

    /**
     * Maps each column's fx:id to a property key; it is handed with the table to
     * ExcelUtils.writeExcel when exporting.
     */
    private Map<String, String> reactMap = new HashMap<String, String>();

    @FXML
    private void initialize() {
        // The market group must be set before the first query, because tabHide and the query both
        // work on the "CCS" group.
        pageCcs.setMarketGrp("CCS");
        initValue();

        // 所有UI控件绑定 变更反应
        pageCcs.changedProperty().addListener((InvalidationListener) ob -> {
            queryAll();
        });

        // The table must be bound to pageCcs's data list before query() fills it.
        createTable();

        query();

        focusRefresh(tableInstruction);
    }

    private void initValue() {
        // 日期
        DatePickerUtils.setDateLimit(beginDateText, endDateText, true, true, true);
        DatePickerUtils.setFormat(beginDateText, FORMAT);
        DatePickerUtils.setFormat(endDateText, FORMAT);

        // The default range covers the seven days up to today.
        LocalDate ldBegin = LocalDate.now().minusDays(7);
        beginDateText.setValue(ldBegin);
        LocalDate ldEnd = LocalDate.now();
        endDateText.setValue(ldEnd);

        //维度
        MxNode node = MxNodeFactory.create("query_dimension", "1");

        btnDimension.setItems(node.getNodes());
        gridDimen.getChildren().clear();
        // Swaps which filter grid is visible: raw value "1" shows the account grid, and any other
        // value shows the portfolio grid. rebuildPagi uses the same "1" test to choose the account
        // branch.
        btnDimension.getSelectionModel().selectedItemProperty()
                .addListener((ChangeListener<MxNode>) (ob, old, now) -> {
                    if (now.getRaw().equals("1"))
                        gridDimen.getChildren().setAll(gridAcct);
                    else
                        gridDimen.getChildren().setAll(gridPort);
                });
        // Setting the value fires the listener above, so one grid is already in place before the
        // first query.
        btnDimension.setValue(node);

        // 交叉索引号
        referenceIdSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]*", 12));
        // Enter starts a fresh search, the same as the search button, and then moves focus to that
        // button.
        referenceIdSearch.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (KeyCode.ENTER == event.getCode()) {
                query();
                btnSearch.requestFocus();
            }
        });
        // 证券代码
        secIdSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]*", 12));
        // Same Enter handling as the reference id field.
        secIdSearch.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (KeyCode.ENTER == event.getCode()) {
                query();
                btnSearch.requestFocus();
            }
        });

        initCheckBoxAcc();
        initCheckBoxPort();

        // Runs after both checkbox combos are filled, so the paging bindings attach to a model
        // whose filters are already known.
        initPage(ccsPagination, ccsTotalCount, ccsJumpPage, ccsPageSize, pageCcs);
    }

    //初始化状态，账户选择
    private void initCheckBoxAcc() {

        // 账户
        try {

            // Loads the accounts for the current post. If this throws, the catch below shows the
            // error and setup continues with whatever items were added before the failure.
            ObservableList<Account> listAcc = accntService.getAccountListByPost(iba.getPostId());
            // Select-all placeholder, inserted first. Its empty investor id is the marker that the
            // label listener and rebuildPagi use to skip it.
            Account account = new Account();
            account.setInvestorId("");
            account.setName("全选");
            ccmbAccnt.getItems().add(account);

            // tabHide sees the full list, including external-asset accounts, before the loop below
            // filters them out of the choices.
            tabHide(listAcc);
            for (Account acc : listAcc) {
                if (!acc.isExternalAsset())
                    ccmbAccnt.getItems().add(acc);
            }

            ccmbAccnt.setConverter(converter);

        } catch (MException e) {
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }

        // 账户选择
        CheckComboBoxModel<Account> checkComboBoxModel = new CheckComboBoxModel<Account>(ccmbAccnt);
        checkComboBoxModel.init();
        // Rebuilds the label from the checked real investor ids. List.toString gives "[a, b]", and
        // stripping the brackets leaves "a, b"; with nothing checked the label becomes empty.
        // rebuildPagi later splits this text on ", ".
        ccmbAccnt.getCheckModel().getCheckedItems().addListener((Observable ob) -> {
            ObservableList<Account> checkedItems = ccmbAccnt.getCheckModel().getCheckedItems();
            List<String> listAcc = FxUtils.newList();
            for (Account account : checkedItems) {
                if (account.getInvestorId().isEmpty())
                    continue;
                listAcc.add(account.getInvestorId());
            }

            String accStr = listAcc.toString();
            lbAccnt.setText(accStr.substring(1, accStr.length() - 1));
            lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));
        });

        // Everything starts checked, which also fires the listener above and fills the label
        // before the first query.
        ccmbAccnt.getCheckModel().checkAll();
    }

    private void initCheckBoxPort() {

        // 组合
        List<Portfolio> listPort = subAccMng.getPortfoliosAll();

        // Placeholder with an empty id; both the label listener and rebuildPagi skip it by that
        // empty id.
        Portfolio portfolio = new Portfolio();
        portfolio.setId("");
        portfolio.setName("全选");
        ccmbPort.getItems().add(portfolio);
        ccmbPort.getItems().addAll(listPort);

        // 组合选择
        CheckComboBoxModel<Portfolio> checkComboBoxModel = new CheckComboBoxModel<Portfolio>(ccmbPort);
        checkComboBoxModel.init();
        // Unlike the account label, this label lists portfolio names rather than ids; it is only
        // displayed, and rebuildPagi reads the checked items directly.
        ccmbPort.getCheckModel().getCheckedItems().addListener((Observable ob) -> {
            ObservableList<Portfolio> checkedItems = ccmbPort.getCheckModel().getCheckedItems();
            List<String> listAcc = FxUtils.newList();
            for (Portfolio account : checkedItems) {
                if (account.getId().isEmpty())
                    continue;
                listAcc.add(account.getName());
            }
            String accStr = listAcc.toString();
            lbPort.setText(accStr.substring(1, accStr.length() - 1));
            lbPort.setTooltip(new Tooltip(lbPort.getText()));
        });

        ccmbPort.getCheckModel().checkAll();
    }

    /**
     * 查询方法
     */
    @FXML
    private void query() {
        // Resets the model before the new filters are copied in.
        pageCcs.clear();
        String raw = btnDimension.getValue().getRaw();
        pageCcs.setDimension(raw);
        // Forces rebuildPagi to re-read the checked accounts or portfolios for this search.
        changeExtAcc = true;
        pageCcs.setReferenceId(referenceIdSearch.getText());
        pageCcs.setSecurityId(secIdSearch.getText());
        queryAll();
    }

    private void queryAll() {
        ccsQuery();
    }

    /**
     * Collects the market group of every loaded account (derived from its exchange) and of every
     * sub fund account. If none of them is "CCS", the instruction tab is removed.
     */
    private void tabHide(ObservableList<Account> listAcc) {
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

    private void initPage(Pagination pagination, Label total, TextField txtJump,
                          ComboBox<MxNode> cmbSize, HisQueryPage<?> pageModel) {
        // Builds the page-size options node from configuration.
        MxNode node = MxNodeFactory.create(MxConf.HIS_QUERY_PAGE_SIZE, "20");
        // Sorts the options numerically rather than as text, so "20" comes before "100" (100 - 20
        // is positive). The sort is deferred to a later FX pulse.
        Platform.runLater(() -> {
            node.getNodes().sort((o1, o2) -> {
                return Integer.valueOf(o1.getRaw()) - Integer.valueOf(o2.getRaw());
            });
        });
        cmbSize.setItems(node.getNodes());
        // 100 rows per page is the initial choice; the listener is attached afterwards, so this
        // initial value does not go through setPageSize.
        cmbSize.setValue(node.getNode("100"));
        cmbSize.valueProperty().addListener((InvalidationListener) ob -> setPageSize(cmbSize, pageModel));

        // The jump field accepts only a whole number without leading zeros, or a single "0".
        txtJump.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 5));
        txtJump.setOnAction(event -> {
            txtJump.selectAll();
        });
        // The typed page is one-based and the model is zero-based, so typing "3" selects page
        // index 2.
        txtJump.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
            if (KeyCode.ENTER == event.getCode() && !"".equals(txtJump.getText()))
                pageModel.setCurrentPage(Integer.valueOf(txtJump.getText()) - 1);
        });
        // Losing focus applies the typed page too, so the user does not have to press Enter.
        txtJump.focusedProperty().addListener((ob, old, now) -> {
            if (now)
                return;
            if (!"".equals(txtJump.getText()))
                pageModel.setCurrentPage(Integer.valueOf(txtJump.getText()) - 1);
        });

        pagination.setPageCount(1);
        // Both bindings are bidirectional: clicking a page updates the model, and the counts set
        // by a query update the control.
        pagination.currentPageIndexProperty().bindBidirectional(pageModel.currentPageProperty());
        pagination.pageCountProperty().bindBidirectional(pageModel.pageCountProperty());

        MxBindings.bindSI(total.textProperty(), pageModel.totalCountProperty());
    }

    /**
     * Ignores a cleared combo, then parses the option's raw text as the row count.
     */
    private void setPageSize(ComboBox<MxNode> cmbSize, HisQueryPage<?> pageModel) {
        if (cmbSize.getValue() != null) {
            int pageSize = Integer.valueOf(cmbSize.getValue().getRaw());
            pageModel.setPageSize(pageSize);
        }
    }

    private boolean rebuildPagi(HisQueryPage<?> orderPage) {
        // LocalDate.toString gives ISO form, and removing the dashes leaves an eight-digit
        // year-month-day string for the query.
        orderPage.setBeginDate(beginDateText.getValue().toString().replaceAll("-", ""));
        orderPage.setEndDate(endDateText.getValue().toString().replaceAll("-", ""));

        String dimension = orderPage.getDimension();

        // The id lists are rebuilt only on a fresh search; otherwise the previously stored lists
        // are reused below.
        if (changeExtAcc) {
            changeExtAcc = false;
            List<String> listAcc = FxUtils.newList();
            List<String> list = new LinkedList<String>();
            if (dimension.equals("1")) {
                // Splits the label text produced by the account listener on the same ", "
                // separator. An empty label yields one empty string, and no real investor id
                // matches it.
                List<String> checkedIds = Arrays.asList(lbAccnt.getText().split(", "));
                for (Account account : ccmbAccnt.getCheckModel().getCheckedItems()) {
                    if (account.getInvestorId().isEmpty())
                        continue;
                    String marketGrp = orderPage.getMarketGrp();
                    String marketGroup = MarketUtils.getMarketGroup(account.getNodeMarket().getRaw());
                    // Matching is an exact test against the ids in the label text of joined
                    // investor ids.
                    if (checkedIds.contains(account.getInvestorId())) {
                        listAcc.add(account.getId());
                    }
                }
                // The list is stored even when empty, so later paging is vetoed by the check below
                // until a search produces ids.
                orderPage.setAccountIdList(listAcc);
                if (listAcc.isEmpty())
                    return false;
            } else {
                // Portfolio dimension: collects the ids of the checked real portfolios, skipping
                // the placeholder's empty id.
                for (Portfolio portfolio : ccmbPort.getCheckModel().getCheckedItems()) {
                    if (portfolio.getId().isEmpty())
                        continue;
                    list.add(portfolio.getId());
                }
                orderPage.setPortfolioIdList(list);
                if (list.isEmpty())
                    return false;
            }
        }

        // Checked on every call, including paging and refresh, so the query never runs with an
        // empty id list for the chosen dimension.
        if ("1".equals(dimension)) {
            if (orderPage.getAccountIdList().isEmpty())
                return false;
        } else {
            if (orderPage.getPortfolioIdList().isEmpty())
                return false;
        }
        return true;
    }

    /**
     * Used when a query is vetoed: shows a single page and a zero total. The table rows are left
     * as they were.
     */
    private void ccsReset() {
        ccsPagination.setPageCount(1);
        ccsTotalCount.setText("0");
    }

    /**
     * Refreshing on focus, deferred to the next pulse, redraws cells whose values changed while
     * the table was not focused.
     */
    private void focusRefresh(TableView<? extends Object> tableOrder) {
        tableOrder.focusedProperty().addListener((ob, old, newV) -> {
            if (newV)
                Platform.runLater(() -> tableOrder.refresh());
        });
    }

    private void ccsQuery() {
        // With no usable ids the server is not called at all.
        if (!rebuildPagi(pageCcs)) {
            ccsReset();
            return;
        }
        try {
            // Fills pageCcs's data list and paging counts; the table sees the rows at once because
            // it shares that list.
            instrMng.query(pageCcs);
        } catch (MException | Exception e) {
            logger.error(new StringBuilder("指令查询失败").append(e.getMessage()).toString(), e);
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, "指令查询失败" + e.getMessage()));
        }
        // With no rows, scrolls back to the first column so the empty table is not left scrolled
        // to the side.
        if (pageCcs.getDataList().size() == 0) {
            tableInstruction.scrollToColumnIndex(0);
        }
        // Scrolls to the top and re-applies the table's current sort to the new rows.
        tableInstruction.scrollTo(0);
        tableInstruction.sort();
    }

    //*******************************************创建table**************************
    private void createTable() {
        // Each column reads a property of the instruction, and its reactMap entry names that
        // property for the Excel export.
        colInsId.setCellValueFactory(data -> data.getValue().idProperty());
        reactMap.put(colInsId.getId(), "Id");

        colDescName.setCellValueFactory(data -> data.getValue().descNameProperty());
        reactMap.put(colDescName.getId(), "DescName");

        colBelongTo.setCellValueFactory(data -> data.getValue().belongToProperty());
        reactMap.put(colBelongTo.getId(), "BelongTo");

        colInsType.setCellValueFactory(data -> data.getValue().exTypeProperty());
        reactMap.put(colInsType.getId(), "ExType");

        // Instructions with no resource show a progress of 0 instead of failing on a null
        // resource.
        colInsProgress.setCellValueFactory(data -> {
            if (data.getValue().getResource() == null)
                return new SimpleDoubleProperty(0);
            else
                return data.getValue().getResource().ratioProperty();
        });
        reactMap.put(colInsProgress.getId(), "ExRatio");
        colInsProgress.setCellFactory(column -> new DoubleTableCell());

        colInsStatus.setCellValueFactory(data -> data.getValue().oprAndStatusProperty());
        reactMap.put(colInsStatus.getId(), "OprAndStatus");

        // Each call builds a new detail button bound to that row's instruction.
        colInsDetail.setCellValueFactory(data -> setDetail(data.getValue()));
        reactMap.put(colInsDetail.getId(), "colInsDetail");

        colInsBeginTime.setCellValueFactory(data -> data.getValue().beginTimeProperty());
        reactMap.put(colInsBeginTime.getId(), "BeginTime");

        colInsEndTime.setCellValueFactory(data -> data.getValue().endTimeProperty());
        reactMap.put(colInsEndTime.getId(), "EndTime");

        colInsInfo.setCellValueFactory(data -> data.getValue().errInfoProperty());
        reactMap.put(colInsInfo.getId(), "ErrInfo");

        colCumAmount.setCellValueFactory(data -> data.getValue().cumAmountProperty());
        colCumAmount.setCellFactory(column -> new ZeroDoubleTableCell());
        reactMap.put(colCumAmount.getId(), "CumAmount");

        colOrderAmount.setCellValueFactory(data -> data.getValue().orderAmountProperty());
        colOrderAmount.setCellFactory(column -> new DoubleTableCell());
        reactMap.put(colOrderAmount.getId(), "OrderAmount");

        // 均价
        colAvgPx.setCellValueFactory(data -> data.getValue().avgPxProperty());
        colAvgPx.setCellFactory(column -> new AvgPriceCell());
        reactMap.put(colAvgPx.getId(), "AvgPx");

        // 错误信息
        colInsInfo.setCellFactory(column -> new InstructionHisQueryPartErrInfoCell(this));

        // 数量
        colQty.setCellValueFactory(data -> data.getValue().totalExpectationQtyProperty());
        // Quantities go through NumberTableCell; amounts and prices use the double cells.
        colQty.setCellFactory(column -> new NumberTableCell());
        reactMap.put(colQty.getId(), "TotalExpectationQty");

        colSide.setCellValueFactory(data -> data.getValue().sideProperty());
        colSide.setCellFactory(column -> new InstructionSideCell<>());
        reactMap.put(colSide.getId(), "Side");

        colInsObj.setCellValueFactory(data -> data.getValue().orderObjProperty());
        reactMap.put(colInsObj.getId(), "OrderObj");

        // Wraps a snapshot of the security code rather than a live property, so the cell does not
        // follow later changes to that value.
        colSecId.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().getSecurityCode()));
        reactMap.put(colExpiredDate.getId(), "ExpireDate");

        colExpiredDate.setCellValueFactory(data -> data.getValue().expireDateProperty());
        reactMap.put(colSecId.getId(), "SecurityCode");

        colInsPrice.setCellValueFactory(data -> data.getValue().insPriceProperty());
        reactMap.put(colInsPrice.getId(), "InsPrice");

        // The id column sorts descending when it is sorted.
        colInsId.setSortType(TableColumn.SortType.DESCENDING);

        TableUtils.isAuto(colIndex);

        // The table uses the model's list itself, so every query result appears without copying.
        tableInstruction.setItems(pageCcs.getDataList());

        // An empty label replaces the default empty-table message.
        tableInstruction.setPlaceholder(new Label());
        TableUtils.orgnizeClmWidth(tableInstruction);

    }

    private ReadOnlyObjectWrapper<Object> setDetail(Instruction instruction) {
        // Overrides toString to return "详情", so code that turns the cell value into text gets that
        // word instead of a node description.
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

        detail.setOnAction((event) -> {
            showDetail(instruction);
        });

        box.getChildren().addAll(detail);
        return new ReadOnlyObjectWrapper<>(box);
    }

    private void showDetail(Instruction instruction) {
        // Selects the row first, so the table highlights the instruction whose detail is open.
        tableInstruction.getSelectionModel().select(instruction);
        logger.info(new StringBuilder("instruction showDetail历史指令详情").append(instruction.getId())
                .append("|").append(instruction.getHisStatus()).append("|")
                .append(instruction.getResource() == null ? null : instruction.getResource().getId()).toString());
        // Throws if the begin time does not match formatHour.
        LocalDate begindate = LocalDate.parse(instruction.getBeginTime(), formatHour);
        // For basket types with advice data, items are loaded with mode 1 when the instruction
        // began today, has no resource, has a resource without an end time, or has a resource that
        // ended today. In every other case mode 2 is used.
        if(isBasket(instruction) && instruction.getBasketOrderAdvice() != null){
            if(begindate.isEqual(LocalDate.now()) || instruction.getResource() == null || StringUtils.isEmpty(instruction.getResource().getEndTime()) || LocalDate.now().isEqual(LocalDate.parse(instruction.getResource().getEndTime(), formatHour)))
                queryBasketItems(instruction,1);
            else
                queryBasketItems(instruction,2);
        }
        InstructHisDialog obj = of.create(InstructHisDialog.class);
        // The dialog mode follows the begin date alone: 1 if the instruction began today, 2
        // otherwise.
        if (begindate.isEqual(LocalDate.now())) {
            obj.setType(1);
        } else {
            obj.setType(2);
        }
        obj.setInstruction(instruction);
        MxDialog dialog = df.create(obj, new StringBuilder("指令详情").append(instruction.getId()).toString());
        dialog.launch();
    }

    /**
     * Treats exactly these four raw type codes as basket instructions.
     */
    private boolean isBasket(Instruction instruction){
        String type = instruction.getType().getRaw();
        switch (type){
            case "4" :
            case "5" :
            case "12" :
            case "13" :
                return true;
            default:
                return false;
        }
    }

    private void queryBasketItems(Instruction instruction, int type) {
        // Items are cached on the instruction and fetched only while its list is empty.
        if (instruction.getBasketOrderAdvice().getItemList().isEmpty()){
            try {
                instruction.getBasketOrderAdvice().setItemList(instrMng.getInsBasketItems(instruction.getId(), type));
            } catch (MException e) {
                // Storing an empty list on failure lets the dialog open, and because the list is
                // empty, the next detail view tries the fetch again.
                instruction.getBasketOrderAdvice().setItemList(new ArrayList<>());
                logger.error(new StringBuilder("指令").append(instruction.getId()).append("查询篮子成分股详情失败").toString(),e);
            }
        }
    }

    @FXML
    private void copy() {
        TableUtils.copyContentWithHead(tableInstruction);
    }

    @FXML
    private void refresh() {
        // Re-runs the query without setting changeExtAcc, so it keeps the id lists of the last
        // search.
        ccsQuery();
    }

    // *************************excel**************************

    @FXML
    private void ccsExportExcel() {
        try {
            // A null file means the save dialog was cancelled, and nothing is exported.
            File file = ExcelUtils.saveFile("指令查询");
            if (file == null) return;
            // The menu item stays disabled until the background export finishes or fails, which
            // prevents overlapping exports.
            ccsExcel.setDisable(true);
            exe.execute(() -> {
                try {
                    // Runs off the FX thread. It fetches the export rows for the current filters
                    // in pageCcs and writes them using the table's columns and reactMap.
                    ExcelUtils.writeExcel(tableInstruction, instrMng.exportIns(pageCcs), reactMap, file);
                    Platform.runLater(() -> ccsExcel.setDisable(false));
                } catch (Exception | MException e) {
                    logger.error("导出EXCEL异常", e);
                    // UI changes go back to the FX thread: the item is re-enabled and the error is
                    // shown.
                    Platform.runLater(() -> {
                        ccsExcel.setDisable(false);
                        alert.alert(Alert.AlertType.ERROR, e.getMessage());
                    });
                }
            });
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
        }
    }

    /**
     * Average-price cell that formats values to 4 decimal places and shows zero as blank.
     */
    private class AvgPriceCell extends DoubleTableCell<Instruction> {
        int scale = 4;

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                // Cells without a backing row item keep whatever the parent class set.
                if (this.getTableRow() == null || this.getTableRow().getItem() == null)
                    return;
                // A zero average, as for an instruction with nothing filled yet, shows as an empty
                // cell rather than 0.0000.
                if (item.doubleValue() == 0D) this.setText(null);
                else this.setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }
    }
}
