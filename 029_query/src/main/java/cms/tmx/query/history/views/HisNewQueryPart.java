/*
 * Controller base for a two-tab history query screen: one tab is backed by the CCS page model and
 * one by the OTC page model. initialize tags each model with its market group and builds the date
 * pickers, dimension selector, account, portfolio and asset-group check lists, and pagers. It then
 * re-runs queryAll whenever either model signals a change. query copies the chosen dimension and
 * security id into both models and runs queryAll, which calls the otcQuery and ccsQuery hooks in
 * that order. rebuildPagi turns the current widget state into a model's date range and account and
 * portfolio id filters, and reports whether there is anything to query.
 */
package cms.tmx.query.history.views;

import cms.tmx.api.mng.IAssetGrpApi;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.checkComboBox.CheckComboBoxModel;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxConf;
import cms.tmx.entity.Account;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.AssetGrp;
import cms.tmx.entity.trade.BlockDeal;
import cms.tmx.entity.trade.BlockOrder;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.models.AssetGrpMngServiceImpl;
import cms.tmx.query.current.models.OtcPortfolioAccountModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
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
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.controlsfx.control.CheckComboBox;

public class HisNewQueryPart<S> extends MxPart {

    protected static final String FORMAT = "yyyy-MM-dd";
    /**
     * Number of decimals used by the price cells when no reference item is found for a row.
     */
    private int scale = 3;

    /** 成交总面板 */
    @FXML
    protected Tab ccsTab;

    @FXML protected TabPane tabPane;

    @FXML protected DatePicker beginDateText;
    @FXML protected DatePicker endDateText;
    @FXML protected ComboBox<MxNode> btnDimension;

    /** 成交总账号多选框 */
    @FXML protected CheckComboBox<Account> ccmbAccnt;
    /** 成交总资产单元多选框 */
    @FXML protected CheckComboBox<Portfolio> ccmbPort;
    @FXML protected CheckComboBox<AssetGrp> ccmbPorts;

    @FXML protected Label lbAccnt;
    @FXML protected Label lbPort;
    @FXML protected Label lbAccnts;

    @FXML private GridPane gridDimen;
    @FXML private GridPane gridAcct;
    @FXML private GridPane gridPort;
    @FXML private GridPane gridPorts;

    @FXML private ComboBox<MxNode> ccsPageSize;
    @FXML private ComboBox<MxNode> ccsPageSizeOtc;

    @FXML private Pagination ccsPagination;
    @FXML private Pagination ccsPaginationOtc;
    @FXML private Label ccsTotalCount;
    @FXML private Label ccsTotalCountOtc;
    @FXML private TextField ccsJumpPage;
    @FXML private TextField ccsJumpPageOtc;

    /** 证券搜索域。 */
    @FXML protected TextField secIdSearch;
    @FXML private Button btnSearch;

    @Inject protected MObjFactory of;

    @Inject
    protected IFundAccountService fundAccntService;

    @Inject private IRefDataMng refMng;

    /** 账户服务接口 */
    @Inject private IAccountService accntService;

    @Inject private IBaseApi iba;

    /** 内外部账号 */
    @Inject protected PortfolioAccountModel subAccMng;
    @Inject protected OtcPortfolioAccountModel otcAccMng;

    @Inject private AssetGrpMngServiceImpl assetGrpMng;
    @Inject private IAssetGrpApi assetGrpApi;
    private List<AssetGrp> listAsset;
    private List<AssetGrp> listAssets;


    /** 信息提示框。 */
    @Inject protected MxAlert alert;
    @Inject protected IFundAccountService fundApi;

    /**
     * Query state for the CCS tab; its changedProperty fires queryAll, and initPage binds its
     * paging properties to the CCS pager.
     */
    protected HisQueryPage<S> pageCcs = new HisQueryPage<>();
    /**
     * Query state for the OTC tab, wired the same way to the OTC pager.
     */
    protected HisQueryPage<S> pageOtc = new HisQueryPage<>();

    /**
     * Raised in query before queryAll runs; queryAll lowers this flag and the next two once both
     * hooks return, so during a page or page-size change they read false.
     */
    protected boolean ccsChangeExtAcc = false;
    protected boolean otcChangeExtAcc = false;
    protected boolean ctpChangeExtAcc = false;
    protected boolean blockChangeExtAcc = false;
    /**
     * Chooses the asset-group dimension tree in initValue and enables the dimension "7" grid
     * switch.
     */
    protected boolean assetGrp = false;

    /**
     * Renders accounts in the account check list; fromString returns null because items are only
     * picked, never typed.
     */
    protected StringConverter<Account> converter = new StringConverter<Account>() {

        /** 账户转换显示方式。 */
        @Override
        public String toString(Account accnt) {
            // The "全选" placeholder has an empty investor id and shows its name alone; a real
            // account with id 1001 and name A shows as "1001-A".
            if (accnt.getInvestorId().isEmpty()) {
                return accnt.getName();
            } else {
                return new StringBuilder(String.valueOf(accnt.getInvestorId()))
                        .append("-").append(accnt.getName()).toString();
            }
        }

        /** 账户不需转回。 */
        @Override
        public Account fromString(String string) {
            return null;
        }
    };

    @FXML
    protected void initialize() {
        // Market groups must be set before any query, because rebuildPagi picks its account source
        // by comparing against "CCS" and "OTC".
        pageCcs.setMarketGrp("CCS");
        pageOtc.setMarketGrp("OTC");
        initValue();
        // Page number, page size and similar changes on either model rerun both hooks, not only
        // the one for the changed tab.
        pageCcs.changedProperty().addListener((InvalidationListener) ob -> queryAll());
        pageOtc.changedProperty().addListener((InvalidationListener) ob -> queryAll());
    }

    protected void initValue() {
        this.setDate();

        MxNode node;
        // With asset groups enabled, entry "6" is removed from the dimension list, so only
        // account, portfolio and asset-group ("7") selection remain reachable from this tree.
        if (assetGrp) {
            node = MxNodeFactory.createNew("query_dimension_assetgrp", "1");
            node.removeNode("6");
        } else {
            node = MxNodeFactory.create("query_dimension", "1");
        }
        btnDimension.setItems(node.getNodes());

        gridDimen.getChildren().clear();
        // Swaps the criteria grid shown under the selector to match the dimension; any other value
        // leaves the previous grid in place.
        btnDimension.getSelectionModel().selectedItemProperty()
                .addListener((ChangeListener<MxNode>) (ob, old, now) -> {
                    if ("1".equals(now.getRaw())) { // 按账号
                        gridDimen.getChildren().setAll(gridAcct);
                    } else if ("2".equals(now.getRaw())) { // 按组合
                        gridDimen.getChildren().setAll(gridPort);
                    } else if (assetGrp && "7".equals(now.getRaw())) { // 按资产组
                        gridDimen.getChildren().setAll(gridPorts);
                    }
                });
        // Set after the listener is registered, so the initial value also passes through it and
        // fills gridDimen.
        btnDimension.setValue(node);

        // Security ids are limited by the formatter to ASCII letters and digits.
        secIdSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]*", 12));
        secIdSearch.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (KeyCode.ENTER == event.getCode()) {
                this.query();

                // 回车查询后，焦点移到查询按钮
                btnSearch.requestFocus();
            }
        });

        this.initCheckBoxAcc();
        this.initCheckBoxPort();
        this.initCheckBoxPorts();

        // Both pagers share the same setup; only the widgets and the page model differ.
        this.initPage(ccsPagination, ccsTotalCount, ccsJumpPage, ccsPageSize, pageCcs);
        this.initPage(ccsPaginationOtc, ccsTotalCountOtc, ccsJumpPageOtc, ccsPageSizeOtc, pageOtc);
    }

    protected void setDate() {
        // Applies DatePickerUtils limits to the begin and end pickers, then sets both pickers to
        // today, so the default range is a single day.
        DatePickerUtils.setDateLimit(beginDateText, endDateText, true, true, true);
        // CHECKSTYLE:OFF
        DatePickerUtils.setFormat(beginDateText, FORMAT);
        DatePickerUtils.setFormat(endDateText, FORMAT);

        LocalDate ldBegin = LocalDate.now();
        beginDateText.setValue(ldBegin);

        LocalDate ldEnd = LocalDate.now();
        endDateText.setValue(ldEnd);
        // CHECKSTYLE:ON
    }

    /** 成交总内部账号查询列表初始化、加载及JUI展示 */
    private void initCheckBoxAcc() {
        try {
            // Fills the account check list: the "全选" placeholder comes first, then the accounts
            // visible to the current post.
            LinkedList<String> ids = new LinkedList<>();
            List<FundAccount> fundAccountList =
                    fundApi.getFundAccountList("CCS");
            fundApi.getNeeqFundAccountList();
            fundAccountList.forEach(fundAccount -> {
                ids.add(fundAccount.getNewCashAccntId());
            });
            ObservableList<Account> listAcc = accntService.getAccountListByPost(iba.getPostId());
            Account account = new Account();
            account.setInvestorId("");
            account.setName("全选");
            ccmbAccnt.getItems().add(account);
            // 若无CCS市场组账号，隐藏'成交总'页签
            this.tabHide(listAcc);
            ccmbAccnt.getItems().addAll(listAcc);
            ccmbAccnt.setConverter(converter);
        } catch (MException e) {
            this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }

        // CheckComboBoxModel is created after the items are in place, so its init sees the full
        // list including the placeholder.
        CheckComboBoxModel<Account> checkComboBoxModel =
                new CheckComboBoxModel<>(ccmbAccnt);
        checkComboBoxModel.init();

        // Mirrors the checked investor ids into lbAccnt, skipping the placeholder's empty id.
        // rebuildPagi later reads the selection back from this label text.
        ccmbAccnt.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
            ObservableList<Account> checkedItems = ccmbAccnt.getCheckModel().getCheckedItems();
            List<String> checkedAccIds = FxUtils.newList();
            for (Account checkedAccount : checkedItems) {
                if (!checkedAccount.getInvestorId().isEmpty()) {
                    checkedAccIds.add(checkedAccount.getInvestorId());
                }
            }

            // List.toString gives "[1001, 1002]"; stripping the brackets leaves "1001, 1002",
            // which rebuildPagi splits on ", ". With nothing checked, "[]" leaves an empty label.
            String accStr = checkedAccIds.toString();
            lbAccnt.setText(accStr.substring(1, accStr.length() - 1));
            lbAccnt.setTooltip(new Tooltip(lbAccnt.getText()));
        });
        // Checking everything fires the listener once, so the label starts out listing every
        // account.
        ccmbAccnt.getCheckModel().checkAll();
    }

    /** 交易组合查询列表初始化、加载及JUI展示 */
    private void initCheckBoxPort() {
        // Same pattern as the account list: placeholder with empty id first, then every portfolio
        // from subAccMng. The label shows names rather than ids, because rebuildPagi reads
        // portfolios from the check model instead of the label.
        List<Portfolio> listPort = subAccMng.getPortfoliosAll();
        Portfolio portfolio = new Portfolio();
        portfolio.setId("");
        portfolio.setName("全选");
        ccmbPort.getItems().add(portfolio);
        ccmbPort.getItems().addAll(listPort);

        CheckComboBoxModel<Portfolio> checkComboBoxModel
            = new CheckComboBoxModel<>(ccmbPort);
        checkComboBoxModel.init();

        // 全选、取消全选，与组合名称显示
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
        ccmbPort.getCheckModel().checkAll();
    }

    /** 资产组查询接口 */
    private void initCheckBoxAsset() {
        // Builds listAsset from the party's asset groups that the current post may see and whose
        // type raw value is not "3". Failures are logged, and the alert is queued to the FX thread
        // with runLater.
        try {
            AssetGrp asset = new AssetGrp();
            asset.setId("");
            asset.setName("全选");
            List<AssetGrp> listAssetQuery = assetGrpMng.getAssetGrpsByPartyId(iba.getPartyId(), true);
            List<String> listAssetId = assetGrpApi.getAssetGrpIdsByPost(iba.getPostId());
            listAsset = new ArrayList<>();
            listAssetQuery.forEach(item -> {
                if (listAssetId.contains(item.getId()) && !"3".equals(item.getType().getRaw())) {
                    listAsset.add(item);
                }
            });
        } catch (MException | Exception e) {
            logger.error(e);
            Platform.runLater(() -> this.alert.alert(Alert.AlertType.ERROR, e.getMessage()));
        }
    }

    /** 成交总资产单元查询列表初始化、加载及JUI展示 */
    private void initCheckBoxPorts() {
        // Loads the asset groups the post may see whose type raw value is "3" into ccmbPorts,
        // after the "全选" placeholder. Errors are logged and queued as an alert; the check-model
        // wiring below still runs, even if the list then holds only the placeholder.
        try {
            AssetGrp asset = new AssetGrp();
            asset.setId("");
            asset.setName("全选");
            ccmbPorts.getItems().add(asset);
            List<AssetGrp> listAssetQuery = assetGrpMng.getAssetGrpsByPartyId(iba.getPartyId(), true);
            List<String> listAssetId = assetGrpApi.getAssetGrpIdsByPost(iba.getPostId());
            listAssets = new ArrayList<>();
            listAssetQuery.forEach(item -> {
                if (listAssetId.contains(item.getId()) && "3".equals(item.getType().getRaw())) {
                    listAssets.add(item);
                }
            });
            ccmbPorts.getItems().addAll(listAssets);
        } catch (MException | Exception e) {
            logger.error(e);
            Platform.runLater(() -> this.alert.alert(Alert.AlertType.ERROR, e.getMessage()));
        }

        // 全选、取消全选 与 资产组名称显示
        CheckComboBoxModel<AssetGrp> checkComboBoxModel = new CheckComboBoxModel<>(ccmbPorts);
        checkComboBoxModel.init();

        // Mirrors the checked group names into lbAccnts for display only; rebuildPagi reads the
        // checked items directly.
        ccmbPorts.getCheckModel().getCheckedItems().addListener((InvalidationListener) ob -> {
            ObservableList<AssetGrp> checkedItems = ccmbPorts.getCheckModel().getCheckedItems();
            List<String> checkedAssetNames = FxUtils.newList();
            for (AssetGrp item : checkedItems) {
                if (!item.getId().isEmpty()) {
                    checkedAssetNames.add(item.getName());
                }
            }

            String assetStr = checkedAssetNames.toString();
            lbAccnts.setText(assetStr.substring(1, assetStr.length() - 1));
            lbAccnts.setTooltip(new Tooltip(lbAccnts.getText()));
        });
        ccmbPorts.getCheckModel().checkAll();
    }

    /** 查询：点击查询后，会依据各个区分页查询条件进行查询。 */
    @FXML
    protected void query() {
        // Clearing both models first drops the previous run's filters before the new dimension and
        // security id are set.
        pageCcs.clear();
        pageOtc.clear();

        // Both tabs always query on the same dimension and security id.
        String raw = btnDimension.getValue().getRaw();
        pageCcs.setDimension(raw);
        pageOtc.setDimension(raw);

        ccsChangeExtAcc = true;
        otcChangeExtAcc = true;
        ctpChangeExtAcc = true;
        blockChangeExtAcc = true;

        pageCcs.setSecurityId(secIdSearch.getText());
        pageOtc.setSecurityId(secIdSearch.getText());
        this.queryAll();

        this.layout();
    }

    @FXML
    protected void queryAll() {
        // OTC runs before CCS. ccsQuery and otcQuery have empty bodies in this class, so queryAll
        // fetches nothing unless they are overridden.
        this.otcQuery();
        this.ccsQuery();

        // CHECKSTYLE:OFF
        ccsChangeExtAcc = false;
        otcChangeExtAcc = false;
        ctpChangeExtAcc = false;
        // CHECKSTYLE:ON
    }

    @FXML protected void ccsQuery() {}
    @FXML protected void otcQuery() {}

    /** 若无CCS市场组账号，隐藏'成交总'页签 */
    protected void tabHide(ObservableList<Account> listAcc) {
        // Collects a market group per account (derived from its exchange) and per key of
        // subAccMng's sub-fund map. The CCS tab is removed only if "CCS" appears in neither
        // source.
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
     * <b>查询条件中，查询维度为按账号或按资产组合、查询总成交或OTC时，隐藏资产组合名列</b>
     * <b>@param</b> tableBase
     * <b>@param</b> portfolio
     */
    protected <E> void checkPortfolio(TableView<E> tableBase,
            TableColumn<E, ?> portfolio) {
        // Reads the dimension from the CCS model only; query sets the same value on both models.
        String dimension = pageCcs.getDimension();
        ObservableList<TableColumn<E, ?>> columns = tableBase.getColumns();

        // The portfolio column is shown for every dimension except "1" and "6". The contains
        // checks keep the column from being added twice or removed when absent.
        if (!"1".equals(dimension) && !"6".equals(dimension)) {
            //CHECKSTYLE:OFF
            if (!columns.contains(portfolio)) {
                columns.add(portfolio);
            }
            //CHECKSTYLE:ON
        } else {
            if (columns.contains(portfolio)) {
                columns.remove(portfolio);
            }
        }
    }

    /** 初始化查询结果分页组件 */
    protected void initPage(Pagination pagination, Label total,
            TextField txtJump, ComboBox<MxNode> cmbSize,
            HisQueryPage<?> pageModel) {
        // The size list is built with "20" as its default, but the selection is then set to the
        // "100" node. Numeric sorting of the entries is deferred with runLater, so it happens
        // after this setup returns.
        MxNode node = MxNodeFactory.create(MxConf.HIS_QUERY_PAGE_SIZE, "20"); //默认20
        Platform.runLater(() -> node.getNodes().sort((o1, o2) -> Integer.valueOf(o1.getRaw()) - Integer.valueOf(o2.getRaw())));
        cmbSize.setItems(node.getNodes());
        cmbSize.setValue(node.getNode("100"));

        // Each later size choice is pushed into the page model, whose change listener then reruns
        // queryAll.
        cmbSize.valueProperty().addListener((InvalidationListener) ob -> this.setPageSize(cmbSize, pageModel));

        // The jump field accepts "0" or a positive number without a leading zero, with a limit of
        // 5 passed to the formatter.
        txtJump.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 5));
        txtJump.setOnAction(event -> txtJump.selectAll());
        txtJump.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (KeyCode.ENTER == event.getCode()) {
                // Pages are entered 1-based but stored 0-based: typing 3 sets current page 2.
                // Typing 0 gives -1.
                pageModel.setCurrentPage(Integer.valueOf(txtJump.getText()) - 1);
            }
        });
        // Leaving the field also jumps, but only when the text is non-empty.
        txtJump.focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
            if (!now && !"".equals(txtJump.getText())) {
                pageModel.setCurrentPage(Integer.valueOf(txtJump.getText()) - 1);
            }
        });

        pagination.setPageCount(1);

        //当前页码、总页数绑定
        pagination.currentPageIndexProperty().bindBidirectional(pageModel.currentPageProperty());
        pagination.pageCountProperty().bindBidirectional(pageModel.pageCountProperty());
        //当前页 所有的查询数量值更新
        //CHECKSTYLE:OFF
        MxBindings.bindSI(total.textProperty(), pageModel.totalCountProperty());
    }

    /** 设置页面大小 */
    protected void setPageSize(ComboBox<MxNode> cmbSize, HisQueryPage<?> pageModel) {
        // A null selection leaves the model's page size unchanged; otherwise the raw value, such
        // as "50", becomes 50.
        if (cmbSize.getValue() != null) {
            int pageSize = Integer.valueOf(cmbSize.getValue().getRaw());
            pageModel.setPageSize(pageSize);
        }
    }

    /** 设置page
     * @param queryAll 是否查询所有过滤条件
     * @return 查询条件是否有效
     */
    protected boolean rebuildPagi(HisQueryPage<?> orderPage, boolean queryAll) {
        // LocalDate.toString yields the ISO yyyy-MM-dd form; removing the hyphens leaves eight
        // digits yyyyMMdd.
        orderPage.setBeginDate(beginDateText.getValue().toString().replaceAll("-", ""));
        orderPage.setEndDate(endDateText.getValue().toString().replaceAll("-", ""));

        String dimension = orderPage.getDimension();// 查询维度

        // With queryAll false, the filters from the last rebuild are kept, and only the dates are
        // refreshed before the final emptiness check.
        if (queryAll) {
            List<String> listNewAcc = FxUtils.newList();  // 账号
            List<String> list = new LinkedList<>();
            List<String> listPortfolio = new LinkedList<>();
            Set<String> setExtAcc = new HashSet<>();
            Set<String> portfolioIdSet = new HashSet<>();

            if (dimension.equals("1")) {
                // 按账号
                if ("CCS".equals(orderPage.getMarketGrp())) {
                    // The checked investor ids are recovered by splitting lbAccnt's text, so they
                    // depend on the ", " separator used by the account list listener.
                    List<String> checkedIds = Arrays.asList(lbAccnt.getText().split(", "));
                    fundAccntService.getExtAssetFundAccs().forEach(item -> {
                        String marketGrp = orderPage.getMarketGrp();
                        // The label text is split into its ids and each investor id must match
                        // one of them exactly.
                        if (checkedIds.contains(item.getInvestId())
                                && marketGrp.equals(item.getMarketGrp())) {
                            listNewAcc.add(item.getNewCashAccntId());
                        }
                    });
                } else if ("OTC".equals(orderPage.getMarketGrp())) {
                    // For OTC, only sub-fund accounts from otcAccMng whose investor id was checked
                    // contribute their new cash account ids.
                    List<String> checkedIds = Arrays.asList(lbAccnt.getText().split(", "));
                    for (CcsFundAccount fundAccnt : otcAccMng.getFundAccounts()) {
                        if (fundAccnt instanceof CcsSubFundAccount
                                && checkedIds.contains(fundAccnt.getInvestId())) {
                            CcsSubFundAccount subFundAccnt = CcsSubFundAccount.class.cast(fundAccnt);
                            listNewAcc.add(subFundAccnt.getNewCashAccntId());
                        }
                    }
                }
                orderPage.setNewAccntIdList(listNewAcc);
                // No matching account means nothing to query, and the caller is told so with
                // false.
                if (listNewAcc.isEmpty()) {
                    return false;
                }
            } else if ("2".equals(dimension)) {
                // 按组合
                if ("CCS".equals(orderPage.getMarketGrp())) {
                    // The "全选" placeholder and portfolios without an account map are skipped. A
                    // portfolio with a map is recorded even if it has no sub-fund accounts.
                    for (Portfolio portfolio : ccmbPort.getCheckModel().getCheckedItems()) {
                        if (!portfolio.getId().isEmpty()
                                && subAccMng.getMap(portfolio) != null) {
                            listPortfolio.add(portfolio.getId());
                            for (CcsFundAccount fundAccnt : subAccMng.getMap(portfolio).keySet()) {
                                if (fundAccnt instanceof CcsSubFundAccount) {
                                    CcsSubFundAccount subFundAccnt = CcsSubFundAccount.class.cast(fundAccnt);
                                    list.add(subFundAccnt.getNewCashAccntId());
                                }
                            }
                        }
                    }
                } else if ("OTC".equals(orderPage
                        .getMarketGrp())) {
                    for (Portfolio portfolio : ccmbPort.getCheckModel().getCheckedItems()) {
                        if (!portfolio.getId().isEmpty()
                                && otcAccMng.getMap(portfolio) != null) {
                            listPortfolio.add(portfolio.getId());
                            for (CcsFundAccount fundAccnt : otcAccMng.getMap(portfolio).keySet()) {
                                if (fundAccnt instanceof CcsSubFundAccount) {
                                    CcsSubFundAccount subFundAccnt = CcsSubFundAccount.class.cast(fundAccnt);
                                    list.add(subFundAccnt.getNewCashAccntId());
                                }
                            }
                        }
                    }
                }
                orderPage.setPortfolioIdList(listPortfolio);
                orderPage.setNewAccntIdList(list);
                // The result depends on accounts, not portfolios: checked portfolios with no
                // sub-fund accounts still return false.
                if (list.isEmpty()) {
                    return false;
                }
            } else if ("7".equals(dimension)) { // 按资产组查询
                // Each checked group adds its id to list and its comma-separated asset unit ids to
                // a set. For example, "P1,P2" and "P2,P3" give {P1, P2, P3}.
                for (AssetGrp asset : ccmbPorts.getCheckModel().getCheckedItems()) {
                    if (asset.getId().isEmpty()) {
                        continue;
                    }
                    list.add(asset.getId());
                    String[] ids = asset.getAssetUnitId().split(",");
                    portfolioIdSet.addAll(Arrays.asList(ids));
                }
                // Only portfolio ids with an account map are kept. Their non-empty new cash
                // account ids are gathered into a set, so an account shared by two portfolios is
                // sent once.
                if ("CCS".equals(orderPage.getMarketGrp())) {
                    for (String portId : portfolioIdSet) {
                        if (subAccMng.getMap(portId) != null) {
                            for (CcsFundAccount fundAccnt : subAccMng.getMap(portId).keySet()) {
                                if (fundAccnt instanceof CcsSubFundAccount
                                        && !StringUtils.isEmpty(fundAccnt.getNewCashAccntId())) {
                                    CcsSubFundAccount subFundAccnt = CcsSubFundAccount.class.cast(fundAccnt);
                                    setExtAcc.add(subFundAccnt.getNewCashAccntId());
                                }
                            }
                            listPortfolio.add(portId);
                        }
                    }
                } else if ("OTC".equals(orderPage.getMarketGrp())) {
                    for (String portId : portfolioIdSet) {
                        if (otcAccMng.getMap(portId) != null) {
                            for (CcsFundAccount fundAccnt : otcAccMng.getMap(portId).keySet()) {
                                if (fundAccnt instanceof CcsSubFundAccount
                                        && !StringUtils.isEmpty(fundAccnt.getNewCashAccntId())) {
                                    CcsSubFundAccount subFundAccnt = CcsSubFundAccount.class.cast(fundAccnt);
                                    setExtAcc.add(subFundAccnt.getNewCashAccntId());
                                }
                            }
                            listPortfolio.add(portId);
                        }
                    }
                }
                // The ids come from a HashSet, so their order in the model is not defined.
                orderPage.setNewAccntIdList(new LinkedList<>(setExtAcc));
                orderPage.setPortfolioIdList(listPortfolio);
                // This check tests the checked group ids, not the accounts; the account list is
                // tested in the common check below.
                if (list.isEmpty()) {
                    return false;
                }
            }
        }

        // This block applies whether or not queryAll rebuilt the filters. Dimensions other than
        // "1", "2" and "7" have no account filter and always return true.
        if ("1".equals(dimension)) {
            if (orderPage.getNewAccntIdList().isEmpty()) {
                return false;
            }
        } else if ("2".equals(dimension)) {
            if (orderPage.getNewAccntIdList().isEmpty()) {
                return false;
            }
        } else if ("7".equals(dimension)) { // 按资产组查询
            if (orderPage.getNewAccntIdList().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the CCS pager back to one page and zero total, for example before an empty result.
     */
    protected void ccsReset() {
        ccsPagination.setPageCount(1);
        ccsTotalCount.setText("0");
    }

    protected void otcReset() {
        ccsPaginationOtc.setPageCount(1);
        ccsTotalCountOtc.setText("0");
    }

    protected boolean isPortDimension() {
        // Only "2" (by portfolio) counts here.
        return btnDimension.getValue().getRaw().equals("2");
    }

    protected boolean isAssetGrpDimension() {
        // Both "6" and "7" count as asset-group dimensions.
        if (btnDimension.getValue().getRaw().equals("6")
                || btnDimension.getValue().getRaw().equals("7")) {
            return true;
        }
        return false;
    }

    /**
     * Looks up the reference item for a row's instrument, for the price cells. CtpOrder is looked
     * up without a security type; rows of any other type give null, and the cells fall back to
     * scale.
     */
    private RefItem getScale(Object obj) {
        RefItem item = null;
        if (obj instanceof CcsOrder) {
            CcsOrder order = CcsOrder.class.cast(obj);
            item = refMng.getItem(
                    order.getInstrument().getSecType(),
                    order.getInstrument().getMarket().getRaw(),
                    order.getInstrument().getSecId());
        } else if (obj instanceof CtpOrder) {
            CtpOrder order = CtpOrder.class.cast(obj);
            item = refMng.getItem(
                    order.getInstrument().getMarket().getRaw(),
                    order.getInstrument().getSecId());
        } else if (obj instanceof BlockDeal) {
            BlockDeal deal = BlockDeal.class.cast(obj);
            item = refMng.getItem(
                    deal.getInstrument().getSecType(),
                    deal.getInstrument().getMarket().getRaw(),
                    deal.getInstrument().getSecId());
        } else if (obj instanceof BlockOrder) {
            BlockOrder order = BlockOrder.class.cast(obj);
            item = refMng.getItem(
                    order.getInstrument().getSecType(),
                    order.getInstrument().getMarket().getRaw(),
                    order.getInstrument().getSecId());
        }

        return item;
    }

    protected void focusRefresh(TableView<? extends Object> tableOrder) {
        // Each time the table gains focus, a refresh is queued with runLater, so visible cells run
        // updateItem again and recompute their text.
        tableOrder.focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> {
            if (newV) {
                Platform.runLater(tableOrder::refresh);
            }
        });
    }

    /**
     * 均价格式化.
     * @param <E>
     */
    protected class AvgPriceCell<E> extends DoubleTableCell<E> {

        /**
         * Formats an average price with one more decimal than the instrument's reference scale; a
         * scale of 2 gives 3 digits. Without a reference item it uses the default of 3.
         */
        @Override
        public void updateItem(final Number item, final boolean empty) {
            super.updateItem(item, empty);

            if (!empty) {
                // The row item can be null while a row is being reused; the text then stays as the
                // superclass set it.
                Object obj = getTableRow().getItem();
                if (obj == null) {
                    return;
                }

                RefItem ref = HisNewQueryPart.this.getScale(obj);
                int sca = ref == null ? HisNewQueryPart.this.scale : ref.getScale() + 1;
                setText(StringUtils.toStr(item.doubleValue(), sca));
            }
        }
    }

    /**
     * 价格格式化.
     * @param <E>
     */
    protected class PriceCell<E> extends DoubleTableCell<E> {
        /**
         * Uses the same rule as AvgPriceCell: reference scale plus one, or the default of 3 when
         * the row's instrument has no reference item.
         */
        @Override
        public void updateItem(final Number item, final boolean empty) {
            super.updateItem(item, empty);

            if (!empty) {
                Object obj = getTableRow().getItem();
                if (obj == null) {
                    return;
                }

                RefItem ref = HisNewQueryPart.this.getScale(obj);
                int sca = ref == null ? HisNewQueryPart.this.scale : ref.getScale() + 1;
                setText(StringUtils.toStr(item.doubleValue(), sca));
            }
        }
    }
}
