/*
 * Drives the historical repo-position query screen: the user picks a query dimension, a date
 * range, accounts or portfolios and a page size, and gets one page of repo positions in a table.
 * All queries pass through repoQuery. It has rebuildPagi copy the dimension, zero-based page
 * index, page size, market group "CCS", position type "REPO", dates and account or sub-account ids
 * into the shared orderPage. It then runs the service, reads the data list and total count back
 * from orderPage into repoList and the labels, and resizes the pagination. A page click reruns the
 * same query without recounting pages. Excel export reruns the query over all rows on the executor
 * and names each column through reactMap.
 */
package cms.tmx.query.history.views;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.checkComboBox.CheckComboBoxModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxConf;
import cms.tmx.entity.Account;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.CcsRepoPortfPosition;
import cms.tmx.entity.trade.CcsRepoPosition;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.history.models.CcsRepoPositionHisServiceImpl;
import cms.tmx.utils.MarketUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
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
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.controlsfx.control.CheckComboBox;

/**
 * 历史查询-回购持仓查询
 */
public class CcsRepoPositionHisQueryPart extends MxPart {
    /**
     * Shows repoList, which createTable attaches; checkPortfolio adds or removes the portfolio
     * column before each query.
     */
    @FXML
    private TableView<CcsRepoPosition> repoTablePosition;    //回购持仓查询表
    @FXML
    private TableColumn<CcsRepoPosition, String> repoSecId;     //回购持仓查询表--证券代码
    @FXML
    private TableColumn<CcsRepoPosition, String> repoTradingDay;    //回购持仓查询表--交易日
    @FXML
    private TableColumn<CcsRepoPosition, MxNode> repoSide;      //回购持仓查询表--买卖方向
    @FXML
    private TableColumn<CcsRepoPosition, Number> repoQty;       //回购持仓查询表--数量
    @FXML
    private TableColumn<CcsRepoPosition, String> repoUnit;      //回购持仓查询表--交易单元
    @FXML
    private TableColumn<CcsRepoPosition, Number> repoAmount;    //回购持仓查询表--成交总金额
    @FXML
    private TableColumn<CcsRepoPosition, Number> repoRetAmount; //回购持仓查询表--到期应付总金额
    @FXML
    private TableColumn<CcsRepoPosition, String> repoExpireDeliveryDay; //回购持仓查询表--预计到期交收日
    @FXML
    private TableColumn<CcsRepoPosition, Number> RepoAvgInterestRate;   //回购持仓查询表--预计收益成本
    @FXML
    private TableColumn<CcsRepoPosition, Number> repoInterest;  //回购持仓查询表--预计收益金额
    @FXML
    private TableColumn<CcsRepoPosition, String> repoFirstDeliveryDay;  //回购持仓查询表--正常首期交收日期
    @FXML
    private TableColumn<CcsRepoPosition, String> repoLegalRepurchaseDay;    //回购持仓查询表--正常到期购回日期
    @FXML
    private TableColumn<CcsRepoPosition, String> repoActualRepurchaseDay;   //回购持仓查询表--到期购回日期
    /**
     * Row-number column; its value is worked out from the row's position in the table's items, not
     * read from the entity.
     */
    @FXML
    private TableColumn<CcsRepoPosition, String> index;     //回购持仓查询表--序号
    @FXML
    private TableColumn<CcsRepoPosition, String> repoColAcc;    //回购持仓查询表--股东代码
    @FXML
    private TableColumn<CcsRepoPosition, String> repoColSecAcc; //回购持仓查询表--股东席位号
    /**
     * Appended to the table only when the dimension raw value is not "1"; rows that are not
     * portfolio positions show an empty string here.
     */
    @FXML
    private TableColumn<CcsRepoPosition, String> repoColPort;   //回购持仓查询表--投资组合
                                
    /**
     * The first item is a "全选" entry with an empty investor id; the label listener skips it, so it
     * never reaches the query.
     */
    @FXML
    private CheckComboBox<Account> ccmbAccnt;   //回购持仓查询面板--账户号下拉框
    @FXML
    private TextField secIdSearch;       //回购持仓查询面板--搜索框
    @FXML
    private DatePicker beginDateText;   //回购持仓查询面板--开始日期
    @FXML
    private DatePicker endDateText;     //回购持仓查询面板--结束日期
    @FXML
    private ComboBox<MxNode> pageSize;    //回购持仓查询面板--分页大小
    @FXML
    private Pagination pagination;      //回购持仓查询面板--页数
    /**
     * Holds the checked investor ids joined by ", "; rebuildPagi splits this text to pick fund
     * accounts, so the label is the query input, not just a display.
     */
    @FXML
    private Label lbAccnt;       //回购持仓查询面板--账户信息
    @FXML
    private Label totalCount;       //回购持仓查询面板--总计
    /**
     * Its first item is a "全选" portfolio with an empty id, which both the label listener and
     * rebuildPagi skip.
     */
    @FXML
    protected CheckComboBox<Portfolio> ccmbPort;       //回购持仓查询面板--投资组合下拉框选
    /**
     * Supplies the portfolio list, each portfolio's fund-account map used in rebuildPagi, and the
     * sub-fund map read by tabHide.
     */
    @Inject
    private PortfolioAccountModel subAccMng;
    /**
     * Emptied in initValue and then holds either gridAcct or gridPort, according to the selected
     * dimension.
     */
    @FXML
    private GridPane gridDimen;         //回购持仓查询面板--维度栏位
    @FXML
    private GridPane gridAcct;          //回购持仓查询面板--账户栏位
    @FXML
    private GridPane gridPort;          //回购持仓查询面板--投资组合栏位
    @FXML
    private Label lbPort;        //回购持仓查询面板--投资组合信息
    /**
     * Takes a 1-based page number, which is applied only when the field loses focus.
     */
    @FXML
    private TextField jumpPage;         //回购持仓查询面板--跳页
    @FXML
    private Button btnSearch;         //回购持仓查询面板--查询按钮
    @FXML
    private Tab ccsRepoTab;         //回购持仓查询面板--标签页
    @FXML
    private TabPane tabPane;         //回购持仓查询面板--标签页
    @Inject
    private MxAlert alert;
    @Inject
    private IFundAccountService fundAccntService;
    @Inject
    private IAccountService accntService;
    @Inject
    private MObjFactory of;
    @Inject
    private IBaseApi iba;
    @Inject
    private CcsRepoPositionHisServiceImpl CcsRepoPositionHisService;
    /**
     * A raw value of "1" means query by account; any other raw value means query by portfolio, in
     * rebuildPagi, checkPortfolio and the grid switch.
     */
    @FXML
    protected ComboBox<MxNode> btnDimension;    //查询维度
    /**
     * Runs the Excel export away from the FX thread.
     */
    @Inject
    private ExecutorService exe;        //线程池
    /**
     * Shared query state: created in initValue, its security id bound in bind, overwritten by
     * rebuildPagi before each query, and reused by the export.
     */
    private HisQueryPage<CcsRepoPosition> orderPage; //查询页对象
    protected ObservableList<CcsRepoPosition> repoList = FxUtils.newList();
  //回购持仓表分页状态
    private Boolean reBuildCcsPagiCount = true;
    private static final Logger logger = LogManager.getLogger(CcsRepoPositionHisQueryPart.class);
    protected static final String FORMAT = "yyyy-MM-dd";
    protected ObservableList<CcsOrder> orderList = FxUtils.newList();
    /**
     * Filled in createTable; keys are column fx:ids and values are the field names passed to
     * ExcelUtils.writeExcel.
     */
    private Map<String,String> reactMap = new HashMap<>();//表头对应字段名
    @FXML
    private MenuItem ccsExcel;    //导出excel

    /**
     * Order matters: initValue creates orderPage and sets the dimension and page-size values that
     * bind and rebuildPagi read. The portfolio combo must be filled and checked before the first
     * query.
     */
    @FXML
    private void initialize() {
        initValue();    //初始化页面
        initPage();     //初始化分页组件
        initCheckBoxPort();//初始化投资组合下拉框(默认全选)
        bind();            //数据绑定
        createTable();    //表格初始化
        // First load uses the default seven-day range with every account and portfolio checked.
        query();        //查询
        focusRefresh(repoTablePosition);  //获得焦点时刷新
    }

    // 查询
    @FXML
    private void query() {
        repoQuery();    //回购持仓查询
    }

    /** 回购持仓, 当没有选择任何维度的时候 数据清空 */
    private void repoReset() {
        repoList.clear();
        pagination.setPageCount(1);
        totalCount.setText("0");
    }

    /**
     * Runs the refresh through runLater, so it happens after the focus change has been handled; it
     * takes any table type.
     */
    protected void focusRefresh(TableView<? extends Object> tableOrder) {
        tableOrder.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                Platform.runLater(() -> {
                    tableOrder.refresh();
                });
            }
        });
    }

    /** 回购持仓查询 */
    private void repoQuery() {
        // Fixes the column set for the current dimension before rows are loaded.
        checkPortfolio(repoTablePosition, repoColPort);//检查是否选择投资组合维度
        repoList.clear();

        // 按CCS市场组重建查询条件
        rebuildPagi(orderPage, pagination, pageSize, "CCS");

        // 没有账户无法查询
        if (orderPage.getExtAccntIdList().isEmpty() && orderPage.getSubAccntIdList().isEmpty()) {
            repoReset();
            return;
        }

        // On an MException an alert is shown and the method goes on, loading whatever data list
        // and total count orderPage holds.
        try {
            CcsRepoPositionHisService.query(orderPage);
        } catch (MException e) {
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
        repoList.addAll(orderPage.getDataList());

        // Page count is the total divided by the page size, rounded up, with at least 1. Example
        // with size 100: total 250 gives 250%100=50, so 2+1=3; total 200 gives 2; total 0 gives
        // 0/100=0, so 1.
        if(reBuildCcsPagiCount) {       // 点击页码时不重新计算分页数
            pagination.setPageCount((orderPage.getTotalCount().intValue() % orderPage.getPageSize().intValue() == 0)
                    ? (orderPage.getTotalCount().intValue() / orderPage.getPageSize().intValue() == 0 ?
                    1 : orderPage.getTotalCount().intValue() / orderPage.getPageSize().intValue())
                    : orderPage.getTotalCount().intValue() / orderPage.getPageSize().intValue() + 1);
        }
        reBuildCcsPagiCount = true;
        // The count label reads the total from orderPage's property, so it matches the pager
        // computed above.
        totalCount.setText(String.valueOf(orderPage.totalCountProperty().get()));
        // Jumps back to the first row; when the table is empty it also resets the horizontal
        // scroll to the first column.
        repoTablePosition.scrollTo(0);//移动滚动条至首行
        if (repoTablePosition.getItems() != null && repoTablePosition.getItems().size() == 0){
            repoTablePosition.scrollToColumnIndex(0);
        }
    }

    /**
     * Fills the portfolio combo with the placeholder and then the portfolios, keeps lbPort in step
     * with the checked names, and ends with everything checked.
     */
    private void initCheckBoxPort() {
        List<Portfolio> listPort = subAccMng.getPortfolios();//获取投资组合list
        Portfolio portfolio = new Portfolio();
        portfolio.setId("");
        portfolio.setName("全选");
        ccmbPort.getItems().add(portfolio);
        ccmbPort.getItems().addAll(listPort);
        //选中事件
        CheckComboBoxModel<Portfolio> checkComboBoxModel = new CheckComboBoxModel(ccmbPort);
        checkComboBoxModel.init();
        // Builds lbPort from the names of the checked real portfolios. Example: A and B checked
        // give "[A, B]", and the substring drops the brackets to leave "A, B"; none checked gives
        // "".
        ccmbPort.getCheckModel().getCheckedItems().addListener((ListChangeListener.Change<? extends Portfolio> ob) -> {
            ObservableList<? extends Portfolio> checkedItems = ccmbPort.getCheckModel().getCheckedItems();
            List<String> listPortId = FxUtils.newList();
            for (Portfolio port : checkedItems) {
                if (!port.getId().isEmpty()){
                    listPortId.add(port.getName());
                }
            }
            String portStr = listPortId.toString();
            lbPort.setText(portStr.substring(1, portStr.length() - 1));
            lbPort.setTooltip(new Tooltip(lbPort.getText()));
        });
        // Checking all fires the listener above, so lbPort is filled before the first query.
        ccmbPort.getCheckModel().checkAll();
    }

    /**
     * The orderPage parameter shadows the field but is always the field in the shown calls. Dates
     * come from LocalDate.toString in yyyy-MM-dd with the hyphens removed, giving yyyyMMdd.
     */
    private void rebuildPagi(HisQueryPage orderPage, Pagination pagination, ComboBox<MxNode> pageSize, String marketGrp) {
        String raw = btnDimension.getValue().getRaw();
        orderPage.setDimension(raw);
        // Pagination indices start at 0, so the first page is sent as 0.
        orderPage.setCurrentPage(pagination.getCurrentPageIndex());//当前页码
        // The page size is the selected node's raw string parsed as an integer.
        orderPage.setPageSize(Integer.valueOf(pageSize.getValue().getRaw()));
        orderPage.setMarketGrp(marketGrp);
        orderPage.setPositionType("REPO");
        orderPage.setBeginDate(beginDateText.getValue().toString().replaceAll("-", ""));
        orderPage.setEndDate(endDateText.getValue().toString().replaceAll("-", ""));
        List<String> listAcc = FxUtils.newList();
        List<String> list = new LinkedList<>();
        String dimension = orderPage.getDimension();
        // Portfolio dimension: collects the sub-account id of every CcsSubFundAccount key in each
        // checked portfolio's map. Other fund-account types are skipped, and ids shared by two
        // portfolios are added twice. The method returns before the account lookup.
        if(!dimension.equals("1")) {//按投资组合
            for (Portfolio portfolio : ccmbPort.getCheckModel().getCheckedItems()) {
                if (portfolio.getId().isEmpty()){
                    continue;
                }
                for (CcsFundAccount fundAccnt : subAccMng.getMap(portfolio).keySet()) {
                    if (fundAccnt instanceof CcsSubFundAccount) {
                        CcsSubFundAccount subFundAccnt = CcsSubFundAccount.class.cast(fundAccnt);
                        list.add(subFundAccnt.getSubAccntId());
                    }
                }
            }
            orderPage.setSubAccntIdList(list);
            return;
        }
        // Account dimension: the label is split on the same ", " separator that its listener joins
        // with, so each element is one investor id.
        List<String> checkedIds = Arrays.asList(lbAccnt.getText().split(", "));
        // Keeps only fund accounts whose investor id is among the checked ones and whose market
        // group equals marketGrp ("CCS" in repoQuery), and collects their external account ids.
        fundAccntService.getFundAccountList().forEach(item->{
            // Accounts are matched exactly against the ids in the label text built from the
            // checked investor ids.
            if (checkedIds.contains(item.getInvestId())&& marketGrp.equals(item.getMarketGrp())) {
                listAcc.add(item.getExtAccntId());
            }
        });
        orderPage.setExtAccntIdList(listAcc);
    }

    /** 初始化分页组件 */
    private void initPage() {
        // Starts with one page; the listener is added afterwards, so this call does not trigger a
        // query.
        pagination.setPageCount(1);
        // A page click clears the recount flag first, so repoQuery loads the new page but leaves
        // the page count as it is.
        pagination.currentPageIndexProperty().addListener((e)->{
            reBuildCcsPagiCount = false;
            repoQuery();
        });
    }

    /** 组件数据绑定 */
    private void bind() {
        // Restricts the security-id search to the pattern [A-Za-z0-9]*, with 12 passed as the
        // formatter's second argument.
        secIdSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]*", 12));
        // Enter runs the query and moves focus to the search button.
        secIdSearch.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {//监听输入框回车键
            if (KeyCode.ENTER == event.getCode()) {
                query();
                btnSearch.requestFocus();
            }
        });
        // Binding keeps orderPage's security id equal to the text at all times, so rebuildPagi
        // does not copy it.
        orderPage.securityIdProperty().bind(secIdSearch.textProperty());
        // A new page size reruns the query with the recount flag still true, so the page count is
        // worked out again for the new size.
        pageSize.valueProperty().addListener((InvalidationListener)(e)->this.repoQuery());
        // Enter only moves focus to the table; the focus-lost handler below then applies the page.
        jumpPage.addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {//监听输入框回车键
            if (KeyCode.ENTER == event.getCode()) {
                repoTablePosition.requestFocus();
            }
        });
        // Converts the 1-based entry to a 0-based index: typing 3 selects index 2, which fires the
        // page listener and loads that page.
        jumpPage.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue && !"".equals(jumpPage.getText())) {
                pagination.setCurrentPageIndex(Integer.valueOf(jumpPage.getText()) - 1);
            }
        });
        // Accepts either "0" or a number without a leading zero, with 5 passed as the formatter's
        // second argument.
        jumpPage.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 5));
    }

    /**
     * Removes the column for dimension "1" and appends it at the end otherwise; the contains
     * checks stop it being added twice or removed when already absent.
     */
    protected <E> void checkPortfolio(TableView<E> tableBase, TableColumn<E, ?> portfolio) {
        String dimension = btnDimension.getValue().getRaw();
        ObservableList<TableColumn<E, ?>> columns = tableBase.getColumns();
        if (dimension.equals("1")) {
            if (columns.contains(portfolio)) {
                columns.remove(portfolio);
            }
        } else {
            if (!columns.contains(portfolio)) {
                columns.add(portfolio);
            }
        }
    }

    /** 初始化界面下拉框，时间框，与业务类的OrderPage  */
    @SuppressWarnings("unchecked")
    private void initValue() {
        //是否按投资组合下拉框
        MxNode diNode = MxNodeFactory.create("query_dimension", "1");
        // Dimension options come from the children of the "query_dimension" node.
        btnDimension.setItems(diNode.getNodes());
        gridDimen.getChildren().clear();
        // Swaps the criteria grid when the dimension changes; it is attached before setValue
        // below, so the first selection already shows the matching grid.
        btnDimension.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.getRaw().equals("1")){
                gridDimen.getChildren().setAll(gridAcct);
            }else {
                gridDimen.getChildren().setAll(gridPort);
            }
        });
        btnDimension.setValue(diNode);

        //设置默认查询日期
        DatePickerUtils.setDateLimit(beginDateText, endDateText, true, true, true);
        // Both pickers display and parse dates as yyyy-MM-dd.
        DatePickerUtils.setFormat(beginDateText, FORMAT);
        DatePickerUtils.setFormat(endDateText, FORMAT);
        // Default range runs from seven days before today to today.
        LocalDate ldBegin = LocalDate.now().minusDays(7L); //查询初始日期
        beginDateText.setValue(ldBegin);
        LocalDate ldEnd = LocalDate.now(); //默认查询结束日期为当天
        endDateText.setValue(ldEnd);
        // orderPage must exist before bind runs, because bind binds its security-id property.
        orderPage = of.create(HisQueryPage.class);
        MxNode node = MxNodeFactory.create(MxConf.HIS_QUERY_PAGE_SIZE, "100");
        ObservableList<MxNode> nodes = node.getNodes();
        // Sorts the page sizes by their raw values as integers, so 50 comes before 100 even though
        // "100" sorts before "50" as text.
        Collections.sort(nodes, new Comparator<MxNode>() {
            @Override
            public int compare(MxNode c1, MxNode c2) {
                int i = Integer.valueOf(c1.getRaw()) - Integer.valueOf(c2.getRaw());
                return i;
            }
        });
        pageSize.setItems(nodes);
        // Selects 100 before bind attaches the page-size listener, so this does not start a query.
        pageSize.setValue(node.getNode("100"));
        try {
            // Loads the accounts for the current post.
            ObservableList<Account> accountList = accntService.getAccountListByPost(iba.getPostId());
            Account account = new Account();
            account.setInvestorId("");
            account.setName("全选");
            ccmbAccnt.getItems().add(account);
            // tabHide sees the full list, external-asset accounts included, before those accounts
            // are filtered out below.
            tabHide( accountList);
            for (Account acc : accountList) {
                // External-asset accounts are not offered in the combo.
                if(!acc.isExternalAsset()){
                    ccmbAccnt.getItems().add(acc);
                }
            }
            // Shows "investorId-name", or the name alone for the placeholder with an empty id;
            // fromString returns null.
            ccmbAccnt.setConverter(new StringConverter<Account>(){
                @Override
                public String toString(Account accnt) {
                    if (accnt.getInvestorId().isEmpty()){
                        return accnt.getName();
                    }
                    return new StringBuilder(accnt.getInvestorId())
                                .append("-")
                                .append(accnt.getName()).toString();
                }

                @Override
                public Account fromString(String string) {
                    return null;
                }
            });
        }  catch (MException e) {
            // On failure an alert is shown; the listener and checkAll below still run over
            // whatever items were added.
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
        //选中事件
        CheckComboBoxModel<Account> checkComboBoxModel = new CheckComboBoxModel(ccmbAccnt);
        checkComboBoxModel.init();
        // Joins the investor ids of the checked real accounts with ", " into lbAccnt; rebuildPagi
        // splits on that same separator, so the two must change together.
        ccmbAccnt.getCheckModel().getCheckedItems().addListener((ListChangeListener.Change<? extends Account> ob) -> {
            ObservableList<? extends Account> checkedItems = ccmbAccnt.getCheckModel().getCheckedItems();
            List<String> listAccStr = FxUtils.newList();
            for (Account account1 : checkedItems) {
                if (!account1.getInvestorId().isEmpty()){
                    listAccStr.add(account1.getInvestorId());
                }
            }
            lbAccnt.setText(listAccStr.toString().substring(1, listAccStr.toString().length() - 1));
        });
        // Any change to the label text, from the listener above or elsewhere, refreshes its
        // tooltip.
        lbAccnt.textProperty().addListener((InvalidationListener)(e1)->{
            lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));
        });
        // Checking all fires the listener, so lbAccnt holds every investor id before the first
        // query.
        ccmbAccnt.getCheckModel().checkAll();
    }

    /**
     * 如果账户中存在CCS,就显示,否则就隐藏
     *
     */
    private void tabHide(ObservableList<Account> accountList) {
        // Gathers market groups from each account's exchange and from the sub-fund map keys, and
        // removes the repo tab only when none of them is "CCS".
        List<String> marketGrpList = FxUtils.newList();
        for (Account acct : accountList) {
            marketGrpList.add(MarketUtils.findMarketGrp(acct.getSecExc()));
        }
        for (CcsFundAccount acct : subAccMng.getSubFundSecMap()
                .keySet())
        {
            marketGrpList.add(acct.getMarketGrp());
        }

        if (!marketGrpList.contains("CCS")) {
            tabPane.getTabs().remove(ccsRepoTab);
        }
    }

    // 自定义文本框显示格式
    private class DoubleTableCell<S> extends TableCell<S, Number> {
        /**
         * Formats with grouping and three decimals, e.g. 1234567.5 shows as "1,234,567.500"; empty
         * cells get their text cleared.
         */
        private DecimalFormat sDFPrice = new DecimalFormat(",##0.000");

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                if (item != null) {
                    setText(sDFPrice.format(item));
                }
            } else {
                setText(null);
            }
        }
    }

    /** 创建表格 */
    @SuppressWarnings("unchecked")
    private void createTable() {
        repoTablePosition.setPlaceholder(new Label());//空表不显示提示文字
        /** ============= 回购持仓查询 ======================= **/
        index.setCellValueFactory(data -> {
            // Row number is indexOf plus 1, so the first row shows "1"; it follows the current
            // item order.
            return new ReadOnlyStringWrapper(String.valueOf(data.getTableView().getItems().indexOf(data.getValue()) + 1));   //回购持仓：行号
        });
        index.setSortable(false);
        repoTradingDay.setCellValueFactory(data -> { //回购持仓：交易日
            return data.getValue().tradingDayProperty();
        });
        repoSecId.setCellValueFactory(data -> { //回购持仓：证券代码
            return data.getValue().secIdProperty();
        });
        repoSide.setCellValueFactory(data -> {  //回购持仓：买卖方向
            return data.getValue().sideProperty();
        });
        repoQty.setCellValueFactory(data -> {   //回购持仓：数量
            return data.getValue().qtyProperty();
        });
        repoUnit.setCellValueFactory(data -> {   //回购持仓：交易单元
            return data.getValue().repoUnitProperty();
        });
        repoAmount.setCellValueFactory(data -> {   //回购持仓：成交总金额
            return data.getValue().amountProperty();
        });
        // Amount, return amount, rate and interest columns use the three-decimal cell.
        repoAmount.setCellFactory(column -> new DoubleTableCell<CcsRepoPosition>());
        repoRetAmount.setCellValueFactory(data -> {   //到期应付总金额
            return data.getValue().retAmountProperty();
        });
        repoRetAmount.setCellFactory(column -> new DoubleTableCell<CcsRepoPosition>());
        RepoAvgInterestRate.setCellValueFactory(data -> {   //预计收益成本
            return data.getValue().avgInterestRateProperty();
        });
        RepoAvgInterestRate.setCellFactory(column -> new DoubleTableCell<CcsRepoPosition>());
        repoInterest.setCellValueFactory(data -> {   //预计收益金额
            return data.getValue().interestProperty();
        });
        repoInterest.setCellFactory(column -> new DoubleTableCell<CcsRepoPosition>());
        repoFirstDeliveryDay.setCellValueFactory(data -> {   //正常首期交收日期
            return data.getValue().firstDeliveryDayProperty();
        });
        repoLegalRepurchaseDay.setCellValueFactory(data -> {   //正常到期购回日期
            return data.getValue().legalRepurchaseDayProperty();
        });
        repoActualRepurchaseDay.setCellValueFactory(data -> {   //到期购回日期
            return data.getValue().actualRepurchaseDayProperty();
        });
        repoExpireDeliveryDay.setCellValueFactory(data -> {   //预计到期交收日
            return data.getValue().expireDeliveryDayProperty();
        });
        repoColAcc.setCellValueFactory(data ->{ //股东代码
            return data.getValue().investorIdProperty();
        });
        repoColSecAcc.setCellValueFactory(data -> {     //股东席位
            return data.getValue().inverstorSecIdProperty();
        });
        repoColPort.setCellValueFactory(data -> {   //回购持仓：投资组合
            // Only CcsRepoPortfPosition rows carry a portfolio name; any other row gets an empty
            // string.
            StringProperty portName = new SimpleStringProperty("");
            CcsRepoPosition posi = data.getValue();
            if (posi instanceof CcsRepoPortfPosition) {
                CcsRepoPortfPosition port = CcsRepoPortfPosition.class.cast(posi);
                portName.set(port.getPortfolioName());
            }
            return portName;
        });
        repoTablePosition.setPlaceholder(new Label());
        repoTablePosition.setItems(repoList);
        //导出excel 获取中文表头对应的字段名
        reactMap.put(this.repoTradingDay.getId(),"TradingDay");
        reactMap.put(this.repoSecId.getId(),"SecId");
        reactMap.put(this.repoSide.getId(),"Side");
        reactMap.put(this.repoQty.getId(),"Qty");
        reactMap.put(this.repoUnit.getId(),"RepoUnit");
        reactMap.put(this.repoAmount.getId(),"Amount");
        reactMap.put(this.RepoAvgInterestRate.getId(),"AvgInterestRate");
        reactMap.put(this.repoInterest.getId(),"Interest");
        reactMap.put(this.repoFirstDeliveryDay.getId(),"FirstDeliveryDay");
        reactMap.put(this.repoRetAmount.getId(),"RetAmount");
        reactMap.put(this.repoLegalRepurchaseDay.getId(),"LegalRepurchaseDay");
        reactMap.put(this.repoActualRepurchaseDay.getId(),"ActualRepurchaseDay");
        reactMap.put(this.repoExpireDeliveryDay.getId(),"ExpireDeliveryDay");
        reactMap.put(this.repoColAcc.getId(),"InvestorId");
        reactMap.put(this.repoColSecAcc.getId(),"InverstorSecId");
        reactMap.put(this.repoColPort.getId(),"PortfolioName");
    }

    @FXML
    public void ccsCopy() {
        // Copies the table contents with the header row.
        TableUtils.copyContentWithHead(repoTablePosition);
    }

    //重新查询
    @FXML
    public void ccsRefresh() {
        // Reruns the query with the current criteria and page.
        query();
    }

    // 回购持仓查询导出excel文件
    @FXML
    private void ccsExportExcel(){
        try {
            // A null file ends the export without any further action.
            File file = ExcelUtils.saveFile("回购持仓查询");
            if (file == null){
                return;
            }
            // The menu item stays disabled until the background task ends; both the success path
            // and the failure path turn it back on through runLater.
            ccsExcel.setDisable(true);
            exe.execute(() -> {
                try {
                    //重新查询,避免分页影响
                    HisQueryPage<CcsRepoPosition> page = CcsRepoPositionHisService.getAllCcsRepoData(orderPage);
                    // Writes the full result set using the table's columns, with reactMap giving
                    // each column's field name.
                    ExcelUtils.writeExcel(repoTablePosition,page.getDataList(),this.reactMap,file);
                    Platform.runLater(() -> ccsExcel.setDisable(false));
                } catch (Exception|MException ex) {
                    // Logs the error, then turns the menu item back on and shows the message on
                    // the FX thread.
                    logger.error("导出EXCEL异常",ex);
                    Platform.runLater(() -> {
                        ccsExcel.setDisable(false);
                        alert.alert(Alert.AlertType.ERROR,ex.getMessage());
                    });
                }
            });
        } catch (Exception e) {
            // Errors raised before the task is submitted are only logged; the menu item has not
            // been disabled at that point.
            logger.error("导出EXCEL异常",e);
        }
    }
}
