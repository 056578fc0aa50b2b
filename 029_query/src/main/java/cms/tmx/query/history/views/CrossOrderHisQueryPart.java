/*
 * Shows a paged history of cross orders on a JavaFX tab, filtered by checked accounts, a date
 * range, a security id and a page size, and lists the CCS order legs of the selected cross order
 * in a second table. rebuildPagi copies the control settings into the shared orderPage. The cross
 * order service then fills the page's data list and total count, and etfQuery copies them into
 * etfList and the pagination control. Checked accounts reach the query only through the text of
 * lbAccnt. Selecting a row calls queryDetail, which fills orderList for the lower table, and both
 * tables can be exported to Excel.
 */
package cms.tmx.query.history.views;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.checkComboBox.CheckComboBoxModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.NumberTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxConf;
import cms.tmx.entity.Account;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.CrossOrder;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.EtfRefreshModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.history.ICcsOrderHisService;
import cms.tmx.query.history.models.CrossOrderHisServiceImpl;
import cms.tmx.query.utils.SideCell;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.io.File;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

/**
 * JavaFX part with controls injected from FXML and services injected by the container. UI handlers
 * run on the FX thread; only the task handed to exe in etfExportExcel runs elsewhere.
 */
public class CrossOrderHisQueryPart extends MxPart  {

    /** ETF定义 **/
    @FXML
    private TableView<CrossOrder> tableView;
    @FXML
    private TableColumn<CrossOrder, String> id;
    @FXML
    private TableColumn<CrossOrder, String> source;
    @FXML
    private TableColumn<CrossOrder, String> ordTime;
    @FXML
    private TableColumn<CrossOrder, String> ordDate;
    @FXML
    private TableColumn<CrossOrder, String> code;
    @FXML
    private TableColumn<CrossOrder, String> instName;
    @FXML
    private TableColumn<CrossOrder, String> user;
    @FXML
    private TableColumn<CrossOrder, String> ordStatus;
    @FXML
    private TableColumn<CrossOrder, String> secAccntId;
    @FXML
    private TableColumn<CrossOrder, String> legStatus;
    @FXML
    private TableColumn<CrossOrder, String> accntId;
    @FXML
    private TableColumn<CrossOrder, String> index;
    @FXML
    private CheckComboBox<Account> ccmbAccnt;
    @FXML
    private TextField secIdSearch;
    @FXML
    private DatePicker beginDateText;
    @FXML
    private DatePicker endDateText;
    @FXML
    private ComboBox<MxNode> pageSize;
    @FXML
    private ComboBox<MxNode> comType;
    @FXML
    private Pagination pagination;
    /**
     * tabHide reads its sub fund account map to find the market groups held through sub accounts.
     */
    @Inject
    private PortfolioAccountModel subAccMng;
    @FXML
    private Label lbAccnt;
    @FXML
    private Label totalCount;
    @FXML
    private TextField jumpPage;
    @FXML
    private Button btnSearch;
    /**
     * tabHide removes this tab from tabPane when no CCS market group is found.
     */
    @FXML
    private Tab etfTab;

    @FXML
    private TabPane tabPane;

    @Inject
    private MxAlert alert;

    @Inject
    private IFundAccountService  fundAccntService;

    @Inject
    private IAccountService accntService;

    /**
     * Creates orderPage and the ord_status node used for status texts.
     */
    @Inject
    private MObjFactory of;

    @Inject
    private IBaseApi iba;

    /**
     * Runs the cross order Excel export off the FX thread.
     */
    @Inject
    private ExecutorService exe;

    private MxNode nodeStatus;
    /**
     * Default value handed to MxNodeFactory when building the crossOrder_type node for comType.
     */
    private String TYPE_ETF="etf";
    /**
     * Holds the status text last rendered by an AutoTableCell; only getOrdStatusGroup reads it.
     */
    private String ordStatusGroup;
    /**业务服务对象 */
    @Inject
    private CrossOrderHisServiceImpl crossOrderHisService;
    /**
     * Query state shared by every cross order search and the export. initValue creates it,
     * rebuildPagi refills it before each query, and bind ties its security id to secIdSearch.
     */
    private HisQueryPage<CrossOrder> orderPage;

    /** ETF列表 **/
    protected ObservableList<CrossOrder> etfList = FxUtils.newList();
    /** 是否重建分页数 **/
    private Boolean reBuildCcsPagiCount=true;
    /** ETF刷新Model */
    @Inject
    private EtfRefreshModel refreshMng;

    @FXML
    protected TableView<CcsOrder> tableDetailView;
    @FXML
    private TableColumn<CcsOrder, String> colSecId;
    @FXML
    private TableColumn<CcsOrder, String> colSecName;
    @FXML
    private TableColumn<CcsOrder, MxNode> colSecSide;
    @FXML
    private TableColumn<CcsOrder, String> colOrdTime;
    @FXML
    private TableColumn<CcsOrder, String> colOrdStatus;
    @FXML
    private TableColumn<CcsOrder, String> colUnit;
    @FXML
    private TableColumn<CcsOrder, MxNode> colMarket;
    @FXML
    private TableColumn<CcsOrder, String> colOrderId;
    @FXML
    private TableColumn<CcsOrder, String> colAccId;
    @FXML
    private TableColumn<CcsOrder, String> colSecAcc;
    @FXML
    private TableColumn<CcsOrder, Number> colPrice;
    @FXML
    private TableColumn<CcsOrder,Number> colOrderQty;
    @FXML
    private TableColumn<CcsOrder, Number> colOrderAmt;
    @FXML
    private TableColumn<CcsOrder, Number> colDoneVol;
    @FXML
    private TableColumn<CcsOrder, Number> colPercent;
    @FXML
    private TableColumn<CcsOrder, Number> colAvgPrice;
    @FXML
    private TableColumn<CcsOrder, String> colInfo;
    @FXML
    private TableColumn<CcsOrder, String> colUser;

    @Inject
    private IRefDataMng refMng;
    /** 导出Excel和TableView列绑定关系 */
    private Map<String, String> reactMap = new HashMap<>();
    /**
     * Used only by queryDetail to load the legs of one cross order.
     */
    @Inject
    private ICcsOrderHisService ccsOrderHisService;
    private static final Logger logger = LogManager.getLogger(CrossOrderHisQueryPart.class);
    /**
     * Display pattern of both date pickers; query dates are sent as yyyyMMdd instead, built in
     * rebuildPagi.
     */
    protected static final String FORMAT = "yyyy-MM-dd";
    /**订单列表 **/
    protected ObservableList<CcsOrder> orderList = FxUtils.newList();

    /**
     * Status dictionary node loaded from ord_status. getOrderText overwrites its raw value on each
     * call and reads the matching text back, so every status cell shares this node.
     */
    private MxNode node; 

    @FXML
    private MenuItem ccsExcel;

    /**
     * Called by the FXML loader after injection. initValue must run before bind because it creates
     * orderPage, which bind attaches to. pageSize gets its default before its listener exists, so
     * the first search is the explicit query call.
     */
    @FXML
    private void initialize() {
        nodeStatus = MxNodeFactory.create("etf_order_status", "");
        initValue();
        initPage();
        bind();
        createTable();
        createDetailTable();
        query(); 
        node =  of.create(MxNode.class).load("ord_status", "");

    }

    @FXML
    private void query() {
        // Stops the search when the date range is incomplete or reversed; checkDate has already
        // shown the reason.
        if(this.checkDate() == false){
            return;
        }
        etfQuery();

    }
    /**
     * 查询订单详情
     */
    private  void queryDetail(CrossOrder crossOrder) {

        // Loads the legs of one cross order. The page is limited to the CCS group, to the order's
        // own account and to the single day of its order date, and queryOneCcsOrder fills its
        // detail list for the given order id.
        try {
            // Cleared first so a failed lookup leaves the detail table empty instead of showing
            // the previous order's legs.
            orderList.clear();
            HisQueryPage<CcsOrder> orderDetailPage = new HisQueryPage<>();
            List<String> list = new ArrayList<>();
            list.add((crossOrder.getAccntId()));
            orderDetailPage.setMarketGrp("CCS");
            orderDetailPage.setBeginDate(crossOrder.getOrdDate());
            orderDetailPage.setEndDate(crossOrder.getOrdDate());
            orderDetailPage.setExtAccntIdList(list);

            ccsOrderHisService.queryOneCcsOrder(orderDetailPage,crossOrder.getId());
            orderList.addAll(orderDetailPage.getDetailList());
        } catch (MException e) {
            // The message is shown to the user and logged, and the detail table stays empty.
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error(e,e);
        }

    }

    /**
     * Binds the detail columns to CcsOrder fields. Price, order amount and average price share
     * PriceCell, so all three are formatted with the instrument's price unit.
     */
    private void createDetailTable(){
        colSecId.setCellValueFactory(data->data.getValue().getInstrument().secIdProperty());
        colSecName.setCellValueFactory(data->data.getValue().getInstrument().symbolProperty());
        colSecSide.setCellValueFactory(data->new SimpleObjectProperty<MxNode>(data.getValue().getSide()));
        colSecSide.setCellFactory(column -> new SideCell<CcsOrder>());
        colPrice.setCellValueFactory(data->new SimpleDoubleProperty(data.getValue().getPrice()));
        colPrice.setCellFactory(column -> new PriceCell());
        colOrderQty.setCellValueFactory(data->new SimpleIntegerProperty(data.getValue().getOrderQty()));
        colOrderQty.setCellFactory(column -> new NumberTableCell());
        colUnit.setCellValueFactory(data->new SimpleStringProperty(data.getValue().getUnit()));
        colOrderAmt.setCellValueFactory(data->new SimpleDoubleProperty(data.getValue().getOrderAmt()));
        colOrderAmt.setCellFactory(column ->  new PriceCell());
        colDoneVol.setCellValueFactory(data->new SimpleIntegerProperty(data.getValue().getCumQty()));
        colDoneVol.setCellFactory(column -> new NumberTableCell());
        colPercent.setCellValueFactory(data->new SimpleDoubleProperty(data.getValue().getDonePercent()));
        colPercent.setCellFactory(column -> new DoubleTableCell());
        colAvgPrice.setCellValueFactory(data->new SimpleDoubleProperty(data.getValue().getAvgPx()));
        colAvgPrice.setCellFactory(column -> new PriceCell());
        colOrdTime.setCellValueFactory(data->new SimpleStringProperty(data.getValue().getOrdTime()));
        // The raw order status is parsed as an integer and split into buy and sell parts by
        // getOrderText; Integer.valueOf throws NumberFormatException on a non-numeric raw value.
        colOrdStatus.setCellValueFactory(data->{
            String ordStatus = data.getValue().getOrdStatus().getRaw();
            return new SimpleStringProperty(this.getOrderText(Integer.valueOf(ordStatus)));
        });
        colMarket.setCellValueFactory(data->new SimpleObjectProperty<MxNode>(data.getValue().getInstrument().getMarket()));
        colOrderId.setCellValueFactory(data->new SimpleStringProperty(data.getValue().getOrderId()));
        colAccId.setCellValueFactory(data->new SimpleStringProperty(data.getValue().getInvestorId()));
        colSecAcc.setCellValueFactory(data->new SimpleStringProperty(data.getValue().getInverstorSecId()));
        colInfo.setCellValueFactory(data->new SimpleStringProperty(data.getValue().getErrInfo()));
        colUser.setCellValueFactory(data->new SimpleStringProperty(data.getValue().getUserId()));
        tableDetailView.setItems(orderList);
        tableDetailView.setPlaceholder(new Label());
        // Setting the sort type alone has no effect; adding the column to the sort order makes the
        // table sort by order time, newest first.
        colOrdTime.setSortType(TableColumn.SortType.DESCENDING);
        tableDetailView.getSortOrder().add(colOrdTime);
        TableUtils.orgnizeClmWidth(tableDetailView);
    }
    /**重置查询结果 */
    private void etfReset(){
        // Used when no account matches: the list, the page count and the total label return to
        // their empty state without calling the service.
        etfList.clear();
        pagination.setPageCount(1);
        totalCount.setText("0");
    }
    /**
     * 分页查询
     */
    private void etfQuery() {
        // Checked again because the pagination, page size and refresh handlers call etfQuery
        // directly, not through query.
        if(this.checkDate() == false){
            return;
        }
        //查询条件初始化
        etfList.clear();

        // Copies the page index, page size, dates and the matching CCS external account ids into
        // orderPage.
        this.rebuildPagi(orderPage, pagination, pageSize,"CCS");

        // With no matching account the service is not called at all.
        if (orderPage.getExtAccntIdList().isEmpty()) {
            etfReset();    
            return;
        }

        try {
            // Fills orderPage's data list and total count in place.
            crossOrderHisService.query(orderPage);
        } catch (MException e) {
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }

        etfList.addAll(orderPage.getDataList());

        // Skipped when the call came from a page change, so moving between pages keeps the page
        // count. Example with page size 100: total 250 gives 2 with remainder 50, so 3 pages;
        // total 200 gives exactly 2; total 0 gives 0, which is raised to 1 so one empty page
        // shows.
        if(reBuildCcsPagiCount) {
            pagination.setPageCount(orderPage.getTotalCount().intValue() % orderPage.getPageSize().intValue() == 0
                    ? (orderPage.getTotalCount().intValue() / orderPage.getPageSize().intValue() == 0 ? 1
                            : orderPage.getTotalCount().intValue() / orderPage.getPageSize().intValue())
                    : orderPage.getTotalCount().intValue() / orderPage.getPageSize().intValue() + 1);
        }
        // Reset after every search, so only the next page-change search keeps the old count.
        reBuildCcsPagiCount = true;
        totalCount.setText(String.valueOf(orderPage.totalCountProperty().get()));

        // Returns the table to the first row of the new result.
        tableView.scrollTo(0);
        // The refresh model receives the same range with the dashes removed, so yyyy-MM-dd becomes
        // yyyyMMdd.
        if (beginDateText.getValue() != null) {
            refreshMng.setStartDate(beginDateText.getValue().toString().replaceAll("-", ""));

        }

        if (endDateText.getValue() != null) {
            refreshMng.setEndDate(endDateText.getValue().toString().replaceAll("-", ""));
        }
        // An empty result also resets horizontal scrolling to the first column.
        if(orderPage.getDataList().size() == 0) {
            tableView.scrollToColumnIndex(0);
        }

    }
    /**
     * 校验日期控件
     */
    private Boolean checkDate() {
        // Both dates must be set and begin may not be after end. Equal dates pass, so a single day
        // can be searched. Each failure shows its own message and returns false.
        if (beginDateText.getValue() == null) {
            alert.alert(Alert.AlertType.INFORMATION, "请选择开始日期");
            return false;
        }
        if (endDateText.getValue() == null) {
            alert.alert(Alert.AlertType.INFORMATION, "请选择结束日期");
            return false;
        }
        if (beginDateText.getValue().isAfter(endDateText.getValue())) {
            alert.alert(Alert.AlertType.INFORMATION, "开始日期不能大于结束日期");
            return false;
        }
        return true;
    }

    /**
     * Fills a query page from the controls. The page comes from the caller, but the dates and
     * checked accounts are always read from this part's own pickers and lbAccnt. Nothing is sent
     * to a service here.
     */
    private void rebuildPagi(HisQueryPage orderPage, Pagination pagination, ComboBox<MxNode> pageSize, String marketGrp) {
        // Pagination indices are zero-based and passed on unchanged.
        orderPage.setCurrentPage(pagination.getCurrentPageIndex());
        // The page size combo holds nodes whose raw value is the size as text, such as 100.
        orderPage.setPageSize(Integer.valueOf(pageSize.getValue().getRaw()));
        orderPage.setMarketGrp(marketGrp);
        // Dates become yyyyMMdd with zero-padded month and day: month 3 and day 5 append 03 and 05
        // after the year.
        if (beginDateText.getValue() != null) {
            LocalDate beginDate = beginDateText.getValue();
            StringBuilder bDateSb = new StringBuilder();
            bDateSb.append(beginDate.getYear());
            bDateSb.append(beginDate.getMonthValue() < 10 ? "0" + beginDate.getMonthValue() : beginDate.getMonthValue());
            bDateSb.append(beginDate.getDayOfMonth() < 10 ? "0" + beginDate.getDayOfMonth() : beginDate.getDayOfMonth());
            orderPage.setBeginDate(bDateSb.toString());
        }
        if (endDateText.getValue() != null) {
            LocalDate endDate = endDateText.getValue();
            StringBuilder eDateSb = new StringBuilder();
            eDateSb.append(endDate.getYear());
            eDateSb.append(endDate.getMonthValue() < 10 ? "0" + endDate.getMonthValue() : endDate.getMonthValue());
            eDateSb.append(endDate.getDayOfMonth() < 10 ? "0" + endDate.getDayOfMonth() : endDate.getDayOfMonth());
            orderPage.setEndDate(eDateSb.toString());
        }
        List<String> extAccntIdListStr = FxUtils.newList();
        // Investor ids are read back from the label text that the checked-items listener in
        // initValue builds, joined by comma and space.
        List<String> checkedIds = Arrays.asList(lbAccnt.getText().split(", "));
        // A fund account contributes its external account id only when its investor id was checked
        // and its market group equals marketGrp. A checked account with no such fund account adds
        // nothing.
        fundAccntService.getFundAccountList().forEach(item->{
            // Accounts are matched exactly against the ids in the label text.
            if(checkedIds.contains(item.getInvestId()) && marketGrp.equals(item.getMarketGrp())){
                extAccntIdListStr.add(item.getExtAccntId());
            } 
        });
        orderPage.setExtAccntIdList(extAccntIdListStr);
    }
    /**
     * 初始化分页
     */
    private void initPage() {
        pagination.setPageCount(1);
        // Any change of the page index, from the control's buttons or from jumpPage, reruns the
        // search for that page with reBuildCcsPagiCount cleared, so the page count stays as it
        // was.
        pagination.currentPageIndexProperty().addListener(e->{
            reBuildCcsPagiCount=false;
            etfQuery();
        });
    }

    /**
     * 绑定到model属性
     */
    private void bind() {
        // The security id field accepts letters and digits, with 12 passed to the formatter as its
        // limit. Enter runs the full query and then moves focus to the search button.
        secIdSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]*", 12));
        secIdSearch.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (KeyCode.ENTER == event.getCode()) {
                query();
                btnSearch.requestFocus();
            }
        });
        // The binding keeps orderPage's security id equal to the field text at all times, so every
        // query and the export use the current text without reading the field.
        orderPage.securityIdProperty().bind(secIdSearch.textProperty());
        //分页控件和重置事件绑定
        pageSize.valueProperty().addListener((InvalidationListener) e -> {
            // A page size change reruns the search. The page count is rebuilt, since only page
            // changes clear the flag.
            etfQuery();
        });


        // Enter only moves focus to the table. The jump happens in the focus listener below when
        // the field loses focus, so clicking away also jumps.
        jumpPage.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (KeyCode.ENTER == event.getCode()) {
                tableView.requestFocus();
            }
        });
        jumpPage.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                if (!"".equals(jumpPage.getText())) {
                    // Typed pages are one-based and converted to the zero-based index. The index
                    // listener from initPage then runs the search.
                    pagination.setCurrentPageIndex(Integer.valueOf(jumpPage.getText()) - 1);
                }
            }
        });
        // Accepts a number without leading zeros, or a single 0, with 5 passed as the limit.
        jumpPage.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 5));
    }

    /**
     * 初始化模型的值
     */
    private void initValue() {
        // comType lists the children of the crossOrder_type node and starts on the first one.
        MxNode nodeType = MxNodeFactory.create("crossOrder_type", TYPE_ETF);
        comType.setItems(nodeType.getNodes());
        comType.getSelectionModel().select(0);
        //设置查询的时间限制
        DatePickerUtils.setDateLimit(beginDateText, endDateText, true, true, true);
        DatePickerUtils.setFormat(beginDateText, FORMAT);
        DatePickerUtils.setFormat(endDateText, FORMAT);

        // The default range covers the last seven days up to today.
        LocalDate ldBegin = LocalDate.now().minusDays(7);
        beginDateText.setValue(ldBegin);

        LocalDate ldEnd = LocalDate.now();
        endDateText.setValue(ldEnd);

        // Created here so bind can attach to it; every later query reuses this one object.
        orderPage = of.create(HisQueryPage.class);

        // Page sizes come from the configured node, with 100 as the default raw value.
        MxNode node = MxNodeFactory.create(MxConf.HIS_QUERY_PAGE_SIZE, "100");        
        ObservableList<MxNode> nodes = node.getNodes();
        // Sorted ascending by numeric value rather than as text, so 50 comes before 100; every raw
        // value must parse as an integer.
        Collections.sort(nodes, new Comparator<MxNode>() {
            @Override
            public int compare(MxNode c1, MxNode c2) {
                int i = Integer.valueOf(c1.getRaw()) - Integer.valueOf(c2.getRaw());
                return i;
            }
        });
        pageSize.setItems(nodes);
        pageSize.setValue(node.getNode("100"));
        try {
            // Loads the accounts for the current post. On failure the alert is shown and the combo
            // keeps only what was added before the error.
            ObservableList<Account> accountList = accntService.getAccountListByPost(iba.getPostId());
            // A placeholder account with an empty investor id is put first as the select-all item.
            // The converter and the label listener both recognise it by that empty id.
            Account account = new Account();
            account.setInvestorId("");
            account.setName("全选");
            ccmbAccnt.getItems().add(account);

			// Called before the accounts are added to the combo; the tab may be removed from the
			// pane here.
			tabHide(accountList);

            ccmbAccnt.getItems().addAll(accountList);
            // Shows the placeholder by name only and every real account as investor id, dash,
            // name. fromString returns null, so text is never turned back into an account.
            ccmbAccnt.setConverter(new StringConverter<Account>() {
                @Override
                public String toString(Account accnt) {
                    if (accnt.getInvestorId().isEmpty()) {
                        return accnt.getName();
                    }
                    return new StringBuilder(accnt.getInvestorId()).append("-").append(accnt.getName()).toString();
                }

                @Override
                public Account fromString(String string) {
                    return null;
                }
            });
        } catch (MException e) {
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }

        CheckComboBoxModel<Account> checkComboBoxModel = new CheckComboBoxModel<Account>(ccmbAccnt);
        checkComboBoxModel.init();    
        // Whenever the checked set changes, the investor ids of the checked real accounts are
        // written to lbAccnt, which rebuildPagi later splits. Ids A1 and B2 become [A1, B2]
        // through List.toString and are trimmed to A1, B2. With nothing checked the label is
        // empty.
        ccmbAccnt.getCheckModel().getCheckedItems().addListener((Observable ob) -> {
            ObservableList<? extends Account> checkedItems = ccmbAccnt.getCheckModel().getCheckedItems();
            List<String> listAccStr = FxUtils.newList();
            for (Account account1 : checkedItems) {
                if(!(account1.getInvestorId().isEmpty())){
                    listAccStr.add(account1.getInvestorId());
                }
            }
            lbAccnt.setText(  listAccStr.toString().substring(1, listAccStr.toString().length()-1));
        });
        // The tooltip repeats the full label text, which may be too long to show in the label.
        lbAccnt.textProperty().addListener((InvalidationListener) e -> {
            lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));
        });
        // Checking all items fires the listener above, so the first query covers every account.
        ccmbAccnt.getCheckModel().checkAll();

    }



	/**
	 * Hides the cross order tab when none of the post's accounts (by their exchange) and none of
	 * the sub fund accounts held by subAccMng belong to the CCS market group.
	 */
	private void tabHide(ObservableList<Account> accountList) {

        //收集账户所属市场组
		List<String> marketGrpList = FxUtils.newList();
		for(Account acct : accountList){
			marketGrpList.add(MarketUtils.findMarketGrp(acct.getSecExc()));
		}
		
		//收集持仓子账户的市场组
		for(CcsFundAccount acct:subAccMng.getSubFundSecMap().keySet()){
			marketGrpList.add(acct.getMarketGrp());
		}
		//不含CCS市场组时隐藏TAB
		if(!marketGrpList.contains("CCS")){
			tabPane.getTabs().remove(etfTab);
		}
	}

    /**
     * Sets up the cross order table: row numbers, property bindings, readable leg and order status
     * texts, a selection listener that loads the legs, and the column-to-field map used by the
     * export.
     */
    private void createTable() { 
        tableView.setPlaceholder(new Label());
        // The index column has no value factory. IdTableCell computes the number from the row
        // position, so sorting this column is disabled.
        index.setCellFactory(column -> new IdTableCell<>());
        index.setSortable(false);
        id.setCellValueFactory(data->data.getValue().idProperty());
        source.setCellValueFactory(data->data.getValue().sourceProperty());
        ordDate.setCellValueFactory(data->data.getValue().ordDateProperty());
        ordTime.setCellValueFactory(data->data.getValue().ordTimeProperty());
        code.setCellValueFactory(data->data.getValue().codeProperty());
        instName.setCellValueFactory(data->data.getValue().instNameProperty());
        user.setCellValueFactory(data->data.getValue().userProperty());
        // leg_pending and leg_over are shown as the valid and finished status texts; any other
        // value is shown unchanged.
        legStatus.setCellValueFactory(data->{
            String legStr = data.getValue().getLegStatus();
            if (legStr.equals("leg_pending"))  legStr = "有效状态";
            else if (legStr.equals("leg_over")) legStr = "完结状态";
            return new SimpleStringProperty(legStr);
        });
        secAccntId.setCellValueFactory(data->data.getValue().inverstorSecIdProperty());
        // The displayed text comes from AutoTableCell, which reads the row's order itself; the
        // value factory below supplies the same text as the cell value.
        ordStatus.setCellFactory(column -> new AutoTableCell<>());
        ordStatus.setCellValueFactory(data->{
            int ordStatus = data.getValue().getOrdStatus();
            return new SimpleStringProperty(this.getOrderText(ordStatus));
        });
        accntId.setCellValueFactory(data->data.getValue().investorIdProperty());
        tableView.setPlaceholder(new Label());
        tableView.setItems(etfList);
        // Each new selection loads that order's legs. A cleared selection passes null and leaves
        // the detail table unchanged.
        tableView.getSelectionModel().selectedItemProperty().addListener((ChangeListener<CrossOrder>) (observable, oldValue, newValue) -> {
            if (newValue != null) {
                queryDetail(newValue);
            }
        });
        // Keys are the columns' ids from FXML, and values are the names ExcelUtils.writeExcel
        // receives for each column; leg and order status map to Ex-prefixed names.
        reactMap.put(id.getId(), "Id");
        reactMap.put(source.getId(), "Source");
        reactMap.put(ordDate.getId(), "OrdDate");
        reactMap.put(ordTime.getId(), "OrdTime");
        reactMap.put(code.getId(), "Code");
        reactMap.put(instName.getId(), "InstName");
        reactMap.put(user.getId(), "User");
        reactMap.put(legStatus.getId(), "ExLegStatus");
        reactMap.put(secAccntId.getId(), "InverstorSecId");
        reactMap.put(ordStatus.getId(), "ExOrdStatus");
        reactMap.put(accntId.getId(), "InvestorId");
    }
    /** 组合状态: 百位为买单状态, 个位和十位为卖单状态 */
    private String getOrderText(int ordStatus)  {
        // Example: 305 splits into buy part 3 and sell part 5. setRaw followed by getValue on the
        // shared node turns each part into its dictionary text, joined as the buy text, then the
        // sell text.
        node.setRaw(Integer.toString(ordStatus/100));
        String groupStatus = new StringBuilder("买单").append(node.getValue()).toString(); 
        node.setRaw(Integer.toString(ordStatus%100));
        
        groupStatus = new StringBuilder(groupStatus).append(",卖单").append(node.getValue()).toString(); 
        
        return groupStatus;
        
    }

    /**
     * Returns the text last stored by an AutoTableCell, or null before any cell has rendered.
     */
    private String getOrdStatusGroup() {
        return ordStatusGroup;
    }
    /**
     * AutoTableCell calls this on every render, so the value follows whichever row was drawn last.
     */
    private void setOrdStatusGroup(String ordStatusGroup) {
        this.ordStatusGroup = ordStatusGroup;
    }

    /**
     * 刷新
     */
    @FXML
    public void refresh() {
        // Reruns the search with the current controls and rebuilds the page count.
        etfQuery();          
    }

    @FXML
    public void copy() {
        TableUtils.copyContentWithHead(tableView, 1, 0);
    }

    @FXML
    private void etfExportExcel() {
        // The file is chosen on the FX thread; a null file ends the export before anything is
        // disabled.
        try {
            File file = ExcelUtils.saveFile("做市单查询");
            if(file==null) return;
            // The menu item stays disabled until the worker finishes or fails, so a second export
            // cannot start meanwhile.
            ccsExcel.setDisable(true);
            exe.execute(()->{
                try {
                    // Fetches data for orderPage's current filter through getAllCrossOrderData,
                    // then writes it using the table's columns and reactMap.
                    HisQueryPage<CrossOrder> page =  crossOrderHisService.getAllCrossOrderData(orderPage);
                    ExcelUtils.writeExcel(tableView, page.getDataList(), reactMap, file);
                    // UI changes go through Platform.runLater because this code runs on an
                    // executor thread.
                    Platform.runLater(()->ccsExcel.setDisable(false));
                } catch (Exception | MException e) {
                    logger.error("导出EXCEL异常", e);
                    Platform.runLater(()-> {
                        ccsExcel.setDisable(false);
                        alert.alert(Alert.AlertType.ERROR, e.getMessage());
                    });
                }
                
            });
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
        }
    }

    @FXML
    private void detailExportExcel() {
        // Writes the detail table as it is, on the FX thread; errors are logged and shown to the
        // user.
        try{
            ExcelUtils.writeExcel(tableDetailView, "做市单详情查询");     
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());

        }
    }
    /**
     * Shows the one-based row position instead of the item, so the numbers stay in order after
     * sorting by other columns.
     */
    private class IdTableCell<T> extends TableCell<T, String> {

        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Text is cleared on every update so reused empty cells show nothing.
            setText(null);
            setGraphic(null);
            if (!empty) {
                int rowIndex = this.getIndex() + 1;
                setText(String.valueOf(rowIndex));
            }
        }
    }
    /**
     * Ignores its item and renders the status of the row's CrossOrder through getOrderText, also
     * storing that text in ordStatusGroup.
     */
    public class AutoTableCell<S, T> extends TableCell<CrossOrder, T> {
        private AutoTableCell() {}

        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            // Cleared first so a reused cell without a row item shows no stale status.
            setText(null);
            // The row may be absent while the cell is being attached, and its item is null for
            // empty rows; both leave the cell blank.
            if (getTableRow() != null) {
                CrossOrder orderExtra = getTableRow().getItem();
                if(orderExtra == null) return;
                int ordStatus =  orderExtra.getOrdStatus();
                setText(getOrderText(ordStatus));
                setOrdStatusGroup(getOrderText(ordStatus));

            }
        }
    }
    /**
     * Formats a number with the instrument's price unit, looked up in reference data by the
     * market's raw value and the security id.
     */
    private class PriceCell extends EditTableCell<CcsOrder> {
        
        /**
         * Fallback unit; when no reference item is found, the unit last assigned to this cell is
         * kept.
         */
        double unit = 0.001;
        
        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
                CcsOrder order = CcsOrder.class.cast(getTableRow().getItem());
                RefItem refItem = refMng.getItem(order.getInstrument().getMarket().getRaw(), order.getInstrument().getSecId());
                if(refItem != null) {
                    unit = refItem.getPriceUnit();
                }
                setText(StringUtils.toPriceStr(item.doubleValue(), unit));
            }
        }
    }
    



}
