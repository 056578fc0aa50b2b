/*
 * Drives a JavaFX screen that queries, exports and imports end-of-day clear records over a date
 * range. Startup loads the party's products and non-external portfolios, binds the paging controls
 * to the shared page model pageCcs, and runs a first query. Each reload passes through ccsQuery,
 * where rebuildPagi fills in the dates and id lists before the service fills pageCcs's data list,
 * which is the list the table displays. query() raises changeExtAcc so the id lists are rebuilt
 * once, while paging and refresh reuse them. Import validates a spreadsheet in one of two layouts
 * into records and saves them, and export writes every match on a background executor.
 */
package cms.tmx.query.history.views;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.DatePickerUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.control.utils.ImportExcel;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxConf;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.Product;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.ClearRecordFactory;
import cms.tmx.entity.trade.BusinessRef;
import cms.tmx.entity.trade.ClearRecord;
import cms.tmx.entity.trade.HisQueryPage;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.PortfolioMngServiceImpl;
import cms.tmx.manage.models.ProductMngServiceImpl;
import cms.tmx.query.current.models.PortfolioAccountModel;
import cms.tmx.query.history.IBusinessRefService;
import cms.tmx.query.history.IClearRecordHisService;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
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
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.FileChooser;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;

public class ClearRecordHisQueryPart extends MxPart {

    /**
     * Display pattern for the two date pickers only. rebuildPagi builds the query dates from
     * LocalDate.toString(), which is ISO yyyy-MM-dd whatever this pattern is.
     */
    private static final String FORMAT = "yyyy-MM-dd";
    // 日终流水
    @FXML
    private Tab ccsTab;

    // 查询条件
    @FXML
    private TabPane tabPane;
    @FXML
    private DatePicker beginDateText;

    @FXML
    private DatePicker endDateText;

    /**
     * Query dimension. Its raw value decides which id list rebuildPagi sends: "3" means products
     * and any other value means portfolios. importFlow also reads it to check import rights.
     */
    @FXML
    private ComboBox<MxNode> btnDimension;

    /**
     * Page-size choices. A change calls setPageSize, which parses the selected node's raw text as
     * an int.
     */
    @FXML
    private ComboBox<MxNode> ccsPageSize;

    @FXML
    private Pagination ccsPagination;

    @FXML
    private Label ccsTotalCount;

    /**
     * One-based page number typed by the user; initPage converts it to the zero-based index the
     * page model uses.
     */
    @FXML
    private TextField ccsJumpPage;

    /**
     * Security-code filter. Its formatter limits it to letters and digits, at most 12 characters,
     * and pressing Enter here also runs a query.
     */
    @FXML
    private TextField secIdSearch;

    @FXML
    private Button btnSearch;

    /**
     * Template download list. Picking an entry saves the bundled template file, and the selection
     * is then cleared.
     */
    @FXML
    private ComboBox<String> listTemp;

    /**
     * Supplies, per portfolio, a map keyed by fund accounts. rebuildPagi reads those keys to add
     * sub-account external ids to the portfolio id list.
     */
    @Inject
    private PortfolioAccountModel subAccMng;
    @Inject
    private PortfolioMngServiceImpl portfolioMng;
    @Inject
    private IBaseApi iba;
    @Inject
    private MxAlert alert;

    // 日终流水
    private HisQueryPage<ClearRecord> pageCcs = new HisQueryPage<>();

    // 日终流水
    @FXML
    private TableView<ClearRecord> tableClearRecord;

    @FXML
    private TableColumn<ClearRecord, String> colRecordId;

    @FXML
    private TableColumn<ClearRecord, String> colRecordDate;

    // 对内账号
    @FXML
    private TableColumn<ClearRecord, String> colExtAccntId;

    // 户名
    @FXML
    private TableColumn<ClearRecord, String> colAccName;

    // 股东账号
    @FXML
    private TableColumn<ClearRecord, String> colExtSecAccntId;

    @FXML
    private TableColumn<ClearRecord, String> colTradeType;

    // 证券代码
    @FXML
    private TableColumn<ClearRecord, String> colSecId;

    @FXML
    private TableColumn<ClearRecord, String> colSecName;

    @FXML
    private TableColumn<ClearRecord, MxNode> colMarket;

    @FXML
    private TableColumn<ClearRecord, String> colPortfolio;

    @FXML
    private TableColumn<ClearRecord, String> colUserName;

    @FXML
    private TableColumn<ClearRecord, String> colOperateTime;

    @FXML
    private TableColumn<ClearRecord, Number> colBeginSecQty;

    @FXML
    private TableColumn<ClearRecord, Number> colSecOccurQty;

    @FXML
    private TableColumn<ClearRecord, Number> colSecBalance;

    @FXML
    private TableColumn<ClearRecord, Number> colBeginAmt;

    @FXML
    private TableColumn<ClearRecord, Number> colOccurAmt;

    @FXML
    private TableColumn<ClearRecord, Number> colBalance;

    @FXML
    private TableColumn<ClearRecord, Number> colOrderPrice;

    @FXML
    private TableColumn<ClearRecord, Number> colOrderVol;

    @FXML
    private TableColumn<ClearRecord, String> colOrderTime;

    @FXML
    private TableColumn<ClearRecord, Number> colPrice;

    @FXML
    private TableColumn<ClearRecord, Number> colQty;

    @FXML
    private TableColumn<ClearRecord, Number> colAmount;

    @FXML
    private TableColumn<ClearRecord, String> colTradeTime;

    @FXML
    private TableColumn<ClearRecord, Number> colCommision;

    @FXML
    private TableColumn<ClearRecord, Number> colChgFee;

    @FXML
    private TableColumn<ClearRecord, Number> colStampTax;

    @FXML
    private TableColumn<ClearRecord, Number> colHandleFee;

    @FXML
    private TableColumn<ClearRecord, Number> colSecAdminFee;

    @FXML
    private TableColumn<ClearRecord, Number> colOtherFee;

    @FXML
    private TableColumn<ClearRecord, Number> colRealFee;

    @FXML
    private TableColumn<ClearRecord, String> colIndex;

    @FXML
    private TableColumn<ClearRecord, String> colProductName;

    @FXML
    private TableColumn<ClearRecord, String> colWriteoff;

    @FXML
    private TableColumn<ClearRecord, String> colInfo;

    @FXML
    private TableColumn<ClearRecord, Number> colDerivationAmt;

    @FXML
    private TableColumn<ClearRecord, Number> colDerivationQty;

    @FXML
    private TableColumn<ClearRecord, Number> colDerivationBalance;

    @FXML
    private TableColumn<ClearRecord, Number> colDealCount;

    @FXML
    private TableColumn<ClearRecord, Number> colSettlementFee;

    @FXML
    private TableColumn<ClearRecord, Number> colTransactionFee;

    @FXML
    private TableColumn<ClearRecord, Number> colRiskFee;

    @FXML
    private TableColumn<ClearRecord, Number> colStampTaxSub;

    @FXML
    private TableColumn<ClearRecord, Number> colChgFeeSub;

    @FXML
    private TableColumn<ClearRecord, Number> colSettlementFeeSub;

    @FXML
    private TableColumn<ClearRecord, Number> colTransactionFeeSub;

    @FXML
    private TableColumn<ClearRecord, Number> colHandleFeeSub;

    @FXML
    private TableColumn<ClearRecord, Number> colSecAdminFeeSub;

    @FXML
    private TableColumn<ClearRecord, Number> colOtherFeeSub;

    @FXML
    private TableColumn<ClearRecord, Number> colRiskFeeSub;

    @FXML
    private TableColumn<ClearRecord, Number> colNetFee;

    @FXML
    private TableColumn<ClearRecord, Number> colOrderFee;

    /**
     * Object and dialog factories, used only by businessRef to build and show the business
     * configuration dialog. The local df in excelTime is a date format that shadows this field.
     */
    @Inject
    protected MObjFactory of;
    @Inject
    protected DialogFactory df;
    /**
     * Back-end for the paged queries, the full export fetch and the two import writes.
     */
    @Inject
    private IClearRecordHisService clearRecordService;

    private static final Logger logger = LogManager.getLogger(ClearRecordHisQueryPart.class);

    /**
     * Set by query() and cleared by the next rebuildPagi, so the product or portfolio id list is
     * rebuilt once per explicit query. Reloads that bypass query(), such as refresh or the
     * page-model listener, run with it false and reuse the lists already stored in pageCcs.
     */
    private boolean changeExtAcc = false;

    /**
     * Maps each table column's fx:id to the key the Excel export uses for that column. createTable
     * fills it and exportExcel passes it to ExcelUtils; columns mapped to an empty string get an
     * empty key.
     */
    private Map<String, String> reactMap = new HashMap<>();

    /**
     * Backing list for listTemp, holding the two template display names.
     */
    ObservableList<String> templist = FxUtils.newList();

    @Inject
    private ProductMngServiceImpl productMng;
    /**
     * Products of the current party, loaded once by initCheckBoxProduct. rebuildPagi turns them
     * into the product id list, and importFlow stamps the first product's id on every imported
     * record.
     */
    private List<Product> productList;
    /**
     * Portfolios of the party that are not external assets, loaded once by initCheckBoxPort. They
     * serve the portfolio dimension and supply the portfolio id stamped on imported records.
     */
    private List<Portfolio> portfList;
    /**
     * Accepted import file endings. The check is a case-sensitive endsWith, so only these four
     * spellings pass; a file ending in ".Xls", for example, is refused.
     */
    private final String XLSX = ".XLSX";
    private final String xlsx = ".xlsx";
    private final String XLS = ".XLS";
    private final String xls = ".xls";
    /**
     * Substrings searched for in the whole import file path to choose the layout. A path
     * containing neither one imports nothing.
     */
    private final String ZX = "中信";
    private final String JT = "建投";
    /**
     * Display names offered in listTemp. The listener compares the selection with JTTP and treats
     * any other entry as the ZX template.
     */
    private final String ZXTP = "中信模板";
    private final String JTTP = "建投模板";
    /**
     * Resource path and save name of the last template download, set only inside the listTemp
     * listener.
     */
    private String fileUrl = "";
    private String fileName = "";

    // 流水号
    private static final String RECORD_ID = "RecordId";

    // 发生日期
    private static final String RECORD_DATE = "RecordDate";

    // 对内账号
    private static final String INVESTOR_ID = "InvestorId";

    // 户名
    private static final String ACC_NAME = "AccName";

    // 股东账号
    private static final String INVERSTOR_SEC_ID = "InverstorSecId";

    // 交易类型
    private static final String APPL_ID = "AppId";

    // 证券代码
    private static final String SEC_ID = "SecId";

    // 证券名称
    private static final String SEC_NAME = "SecName";

    // 市场
    private static final String MARKET = "Market";

    // 总账户
    private static final String PORTFOLIO_NAME = "PortfolioName";
    // 产品名称
    private static final String COL_PRODUCT_NAME = "ProductName";

    // 操作员
    private static final String USER_NAME = "UserName";

    // 操作时间
    private static final String COL_OPERATE_TIME = "OperateTime";

    // 期初证券数量
    private static final String COL_BEGIN_SEC_QTY = "BeginSecQty";

    // 证券发生数
    private static final String COL_SEC_OCCUR_QTY = "SecOccurQty";

    // 证券本次余额
    private static final String COL_SEC_BALANCE = "SecBalance";

    // 期初现货资金余额
    private static final String COL_BEGIN_AMT = "BeginAmt";

    // 现货资金发生数
    private static final String COL_OCCUR_AMT = "OccurAmt";

    // 现货资金本次余额
    private static final String COL_BALANCE = "Balance";

    /**
     * Export keys for the order, trade and fee columns; createTable places them into reactMap next
     * to the matching column ids.
     */
    private static final String COL_ORDER_PRICE = "OrderPrice";

    private static final String COL_ORDER_VOL = "OrderVol";

    private static final String COL_ORDER_TIME = "OrderTime";

    private static final String COL_PRICE = "Price";

    private static final String COL_QTY = "Qty";

    private static final String COL_AMOUNT = "Amount";

    private static final String COL_TRADE_TIME = "TradeTime";

    private static final String COL_COMMISION = "Commision";

    private static final String COL_CHG_FEE = "ChgFee";

    private static final String COL_STAMP_TAX = "StampTax";

    private static final String COL_HANDLE_FEE = "HandleFee";

    private static final String COL_SEC_ADMIN_FEE = "SecAdminFee";

    private static final String COL_OTHER_FEE = "OtherFee";

    private static final String REAL_FEE = "RealFee";

    /**
     * Creates the empty ClearRecord instances that the import fills row by row.
     */
    @Inject
    private ClearRecordFactory factory;
    /**
     * Reference-data lookup by market and security code. The import rejects a row whose code is
     * not found and copies the found item's type onto the record.
     */
    @Inject
    private IRefDataMng refMng;
    /**
     * Business configuration source; checkAndImport reloads busiList from it on each import. If
     * the reload fails, busiList keeps its previous content, which starts empty, so business names
     * then map to empty codes.
     */
    @Inject
    private IBusinessRefService busiService;
    private List<BusinessRef> busiList = new LinkedList<>();

    /**
     * Runs the export off the FX thread.
     */
    @Inject
    private ExecutorService exe;
    /**
     * Export menu item. It is disabled while an export runs, so a second export cannot start until
     * the first finishes or fails.
     */
    @FXML
    private MenuItem ccsExcel;

    @FXML
    private void initialize() {
        // 查询日终流水
        pageCcs.setMarketGrp("CCS");
        // initValue must fill the date pickers, the dimension and the product and portfolio lists
        // before query(), because rebuildPagi reads all of them.
        initValue();
        // Any invalidation of pageCcs's changed property reloads through queryAll. That path skips
        // query()'s reset, so the current dimension, code filter and id lists are kept.
        pageCcs.changedProperty().addListener((InvalidationListener) ob -> this.queryAll());
        createTable();
        // First load, with the default dates and dimension.
        query();
        // Redraws the table each time it gains focus.
        focusRefresh(tableClearRecord);
        // 下拉列表展开
        listTemp.setOnMouseEntered(event -> {
            // Opens the template list on mouse hover, without a click.
            listTemp.show();
        });
    }

    /**
     * 初始化控件状态
     */
    private void initValue() {
        DatePickerUtils.setDateLimit(beginDateText, endDateText, true, true, true);
        // The default range ends yesterday and starts seven days before that, so it covers eight
        // calendar days inclusive.
        LocalDate ldEnd = LocalDate.now().minusDays(1);
        LocalDate ldBegin = ldEnd.minusDays(7);

        DatePickerUtils.setFormat(beginDateText, FORMAT);
        DatePickerUtils.setFormat(endDateText, FORMAT);
        beginDateText.setValue(ldBegin);
        endDateText.setValue(ldEnd);

        // 查询维度，默认按产品查询
        MxNode node = MxNodeFactory.create("query_dimension_clearrecord", "3");
        // The node created with "3" becomes the initial value and its child nodes become the
        // choices. As the comment above says, that default is the product dimension.
        btnDimension.setItems(node.getNodes());
        btnDimension.setValue(node);

        // 证券代码格式
        secIdSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]*", 12));
        // 监听输入框enter事件
        secIdSearch.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // Enter runs a query and then moves focus to the search button.
            if (KeyCode.ENTER == event.getCode()) {
                query();
                btnSearch.requestFocus();
            }
        });
        // 下拉列表初始化数据
        initCheckBoxProduct();
        // Both lists must be filled here, before the first query, because rebuildPagi and
        // importFlow read them.
        initCheckBoxPort();
        // Binds the paging widgets to pageCcs.
        initPage(ccsPagination, ccsTotalCount, ccsJumpPage, ccsPageSize, pageCcs);
        templist.add(ZXTP);
        templist.add(JTTP);
        listTemp.setItems(templist);
        // Each selection saves one bundled template. A null selection, which the deferred clear
        // below produces, is ignored.
        listTemp.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
            if (now != null) {
                if (JTTP.equals(now)) {
                    fileUrl = "/res/建投证券流水模板.xls";
                } else {
                    fileUrl = "/res/中信证券流水模板.XLS";
                }
                // Takes the eight characters after the five-character "/res/" prefix as the base
                // name. The file is then saved with a lowercase .xls ending, whatever case the
                // resource itself uses.
                fileName = fileUrl.substring(5, 13);
                // Loads the template from the classpath.
                InputStream fis = getClass().getResourceAsStream(fileUrl);
                try {
                    // 调用保存文件方法
                    ExcelUtils.saveFile(fis, fileName + xls);
                    // Success is announced once saveFile returns. Other errors are logged, and
                    // they are shown to the user only when they carry a message.
                    alert.alert(AlertType.INFORMATION, now + "下载成功");
                } catch (MException e) {
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    if (e.getMessage() != null) {
                        alert.alert(AlertType.ERROR, "下载失败：" + e.getMessage());
                    }
                }
                // The clear is deferred to a later pulse so it does not change the selection while
                // that change is still being delivered. Clearing also lets the same template be
                // chosen again.
                Platform.runLater(() -> {
                    listTemp.getSelectionModel().clearSelection();
                });
            }
        });
    }

    /**
     * Replaces productList with the products of the party from iba.getPartyId(). The empty list
     * created first keeps later isEmpty checks valid when the call fails.
     */
    private void initCheckBoxProduct() {
        productList = new ArrayList<Product>();
        try {
            // 根据机构id查询产品
            productList = productMng.getProducts(iba.getPartyId());
        } catch (MException e) {
            // This runs during initialize, so the alert is deferred to the FX thread; productList
            // stays empty if the call fails.
            Platform.runLater(() -> {
                logger.error("根据机构ID查询产品", e );
                alert.alert(AlertType.ERROR, e.getMessage());
            });
        }
    }

    /**
     * Rebuilds portfList from the party's portfolios, keeping only those not flagged as external
     * assets.
     */
    private void initCheckBoxPort() {
        portfList = new ArrayList<Portfolio>();
        try {
            // 根据机构ID查询组合
            List<Portfolio> listPortfolio = portfolioMng.getPortfoliosByParty(iba.getPartyId());
            for (Portfolio port : listPortfolio) {
                // 组合是否是外部组合
                if (!port.isExternalAsset()) {
                    portfList.add(port);
                }
            }
        } catch (MException e) {
            // Here the error is logged and shown directly, not through Platform.runLater as in
            // initCheckBoxProduct.
            logger.error("根据机构ID查询投组", e);
            alert.alert(AlertType.ERROR, e.getMessage());
        }
    }

    /**
     * 查询
     */
    @FXML
    private void query() {
        // Explicit search: calls pageCcs.clear(), copies the dimension and code filter from the
        // controls, and raises changeExtAcc so rebuildPagi recomputes the id lists for that
        // dimension.
        pageCcs.clear();

        // getValue() is dereferenced directly; initValue gives the combo box a value before any
        // query runs.
        String raw = btnDimension.getValue().getRaw();
        pageCcs.setDimension(raw);
        //改变外部账户
        changeExtAcc = true;
        pageCcs.setSecurityId(secIdSearch.getText());

        // Continues through queryAll, the same path the page-model listener uses.
        queryAll();
    }
  

    /**
     * 查询对账流水
     */
    private void queryAll() {
        // 查询现货资金证券流水
        ccsQuery();
    }

    /**
     * Wires one set of paging controls to a page model. It accepts any HisQueryPage, though here
     * only the clear-record controls call it.
     */
    private void initPage(Pagination pagination, Label total, TextField txtJump, ComboBox<MxNode> cmbSize,
            HisQueryPage<?> pageModel) {
        // Page-size choices come from configuration with "20" passed as the default, but the combo
        // box is then set to the "100" node.
        MxNode node = MxNodeFactory.createNew(MxConf.HIS_QUERY_PAGE_SIZE, "20");
        Platform.runLater(() -> {
            // Sorts numerically by raw value, so "100" comes after "20" instead of before it as
            // text order would place it. The sort runs later on the FX thread, and a raw value
            // that is not an integer makes parseInt throw inside that task.
            node.getNodes().sort((o1, o2) -> {
                return Integer.parseInt(o1.getRaw()) - Integer.parseInt(o2.getRaw());
            });
        });
        cmbSize.setItems(node.getNodes());
        cmbSize.setValue(node.getNode("100"));
        // Each new selection pushes its size into the page model.
        cmbSize.valueProperty().addListener((InvalidationListener) ob -> this.setPageSize(cmbSize, pageModel));

        // Accepts a positive number without leading zeros, or a single 0, up to five characters.
        txtJump.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))$", 5));
        // Selecting all the text after Enter lets the next number overwrite it.
        txtJump.setOnAction(event -> {
            txtJump.selectAll();
        });
        // 监听输入框enter事件
        txtJump.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // Enter with non-empty text moves the model to the typed page, converted from
            // one-based to zero-based: typing 3 sets index 2.
            if (KeyCode.ENTER == event.getCode() && !"".equals(txtJump.getText())) {
                pageModel.setCurrentPage(Integer.valueOf(txtJump.getText()) - 1);
            }
        });
        // 失去焦点
        txtJump.focusedProperty().addListener((ob, old, now) -> {
            // Leaving the field applies the typed page the same way, so clicking elsewhere also
            // navigates.
            if (!now && !"".equals(txtJump.getText())) {
                pageModel.setCurrentPage(Integer.valueOf(txtJump.getText()) - 1);
            }
        });

        // Starts with one page until the model reports a real count through the binding below.
        pagination.setPageCount(1);
        // Two-way bindings. Clicking a page in the Pagination updates the model, and a model
        // change to the page index or page count updates the control.
        pagination.currentPageIndexProperty().bindBidirectional(pageModel.currentPageProperty());
        pagination.pageCountProperty().bindBidirectional(pageModel.pageCountProperty());
        // Shows the model's total count as the label text.
        MxBindings.bindSI(total.textProperty(), pageModel.totalCountProperty());
    }

    /**
     * A null value is ignored; otherwise the selected raw text must be an integer.
     */
    private void setPageSize(ComboBox<MxNode> cmbSize, HisQueryPage<?> pageModel) {
        if (cmbSize.getValue() != null) {
            int pageSize = Integer.valueOf(cmbSize.getValue().getRaw());
            pageModel.setPageSize(pageSize);
        }
    }

    /**
     * Copies the date range into the page. After an explicit query it also rebuilds the product or
     * portfolio id list for the current dimension. It returns false when the list the service
     * would use is empty, and ccsQuery then resets the view instead of querying.
     */
    private boolean rebuildPagi(HisQueryPage<?> orderPage) {
        //设置起始时间和结束时间
        orderPage.setBeginDate(beginDateText.getValue().toString().replaceAll("-", ""));
        // LocalDate.toString() gives yyyy-MM-dd, so removing the hyphens gives yyyyMMdd for both
        // the begin and end dates.
        orderPage.setEndDate(endDateText.getValue().toString().replaceAll("-", ""));

        String dimension = orderPage.getDimension();
        // The flag is consumed here, so later reloads skip this block and only re-check the stored
        // list further down.
        if (changeExtAcc) {
            changeExtAcc = false;
            // Product dimension: collects the ids of the loaded products.
            if ("3".equals(dimension)) {
                List<String> productIdList = FxUtils.newList();
                for (Product product : productList) {
                    // Products with an empty id are left out of the filter.
                    if (product.getId().isEmpty() ) {
                        continue;
                    }
                    productIdList.add(product.getId());
                }
                orderPage.setProductIdList(productIdList);

                // With no usable product id there is nothing to query; the method returns early,
                // and the empty list is already stored in the page.
                boolean b = productIdList.isEmpty() ? false : true;
                if (!b) {
                    return b;
                }
            } else {
                // Portfolio dimension: builds a de-duplicated list that mixes portfolio ids and
                // external account ids.
                List<String> portfolioIdList = FxUtils.newList();
                for (Portfolio portfolio : portfList) {
                    if (portfolio.getId().isEmpty()) {
                        continue;
                    }

                    // When the model has an account map for the portfolio, the portfolio id and
                    // each sub-account's external id are added only for keys that are
                    // CcsSubFundAccount instances. A map with no such keys adds nothing for that
                    // portfolio.
                    if (subAccMng.getMap(portfolio) != null) {
                        // 根据投组获取子账户
                        for (CcsFundAccount fundAccnt : subAccMng.getMap(portfolio).keySet()) {
                            // 子账户是否是外部子账户
                            if (fundAccnt instanceof CcsSubFundAccount) {
                                // The contains() checks keep each id once, although several
                                // sub-accounts can belong to one portfolio.
                                if (!portfolioIdList.contains(portfolio.getId())) {
                                    portfolioIdList.add(portfolio.getId());
                                }
                                if (!portfolioIdList.contains(fundAccnt.getExtAccntId())) {
                                    portfolioIdList.add(fundAccnt.getExtAccntId());
                                }
                            }
                        }

                    } else {
                        // Without a map, the portfolio id alone is added.
                        if (!portfolioIdList.contains(portfolio.getId())) {
                            portfolioIdList.add(portfolio.getId());
                        }
                    }
                }
                orderPage.setPortfolioIdList(portfolioIdList);

                boolean b = portfolioIdList.isEmpty() ? false : true;
                if (!b) {
                    return b;
                }
            }
        }
        // The stored list is checked on every call. A reload after an explicit query that found no
        // ids therefore returns false without calling the service.
        if ("3".equals(dimension)) {
            boolean b = orderPage.getProductIdList().isEmpty() ? false : true;
            if (!b) {
                return b;
            }

        } else {
            boolean b = orderPage.getPortfolioIdList().isEmpty() ? false : true;
            if (!b) {
                return b;
            }
        }
        return true;
    }

    /**
     * Shows one page and a total of "0". ccsReset itself does not touch the table's data list.
     */
    private void ccsReset() {
        ccsPagination.setPageCount(1);
        ccsTotalCount.setText("0");
    }

    /**
     * 获得焦点刷新数据
     *
     * @param table
     */
    private void focusRefresh(TableView<? extends Object> table) {
        // Each call adds its own listener; importFlow calls this again after every successful
        // import, and every added listener refreshes on focus gain.
        table.focusedProperty().addListener((ob, old, newV) -> {
            if (newV) {
                // refresh() is queued on the FX thread so it runs after the focus change has been
                // handled. It redraws the cells from the current item properties and does not
                // query again.
                Platform.runLater(() -> {
                    // 刷新表
                    table.refresh();
                });
            }
        });
    }

    /**
     * 现货资金证券流水查询
     */
    private void ccsQuery() {
        // 查询参数
        if (!rebuildPagi(pageCcs)) {
            // 证券流水清除页面
            ccsReset();
            return;
        }
        // Service errors are logged and shown later on the FX thread. The method still goes on to
        // reset scrolling with whatever the page now holds.
        try {
            // 查询现货资金证券流水
            clearRecordService.query(pageCcs);
        } catch (MException | Exception e) {
            Platform.runLater(() -> {
                logger.error("查询日终对账流水", e);
                alert.alert(AlertType.ERROR, e.getMessage());
            });
        }
        // An empty result scrolls back to the first column so the empty table is not left scrolled
        // sideways. In every case the view then returns to the first row.
        if (pageCcs.getDataList().size() == 0) {
            tableClearRecord.scrollToColumnIndex(0);
        }
        tableClearRecord.scrollTo(0);
    }

    /**
     * 创建table
     */
    private void createTable() {
        // 流水号
        colRecordId.setCellValueFactory(data -> data.getValue().recordIdProperty());
        // Each column reads its cell value from a record property, and its fx:id is mapped in
        // reactMap to the export key. When columns are added or renamed, the two must be kept in
        // step.
        reactMap.put(colRecordId.getId(), RECORD_ID);

        // 产品名称
        colProductName.setCellValueFactory(data -> data.getValue().productNameProperty());

        // 发生日期
        colRecordDate.setCellValueFactory(data -> data.getValue().recordDateProperty());
        reactMap.put(colRecordDate.getId(), RECORD_DATE);

        // 对内账号
        colExtAccntId.setCellValueFactory(data -> data.getValue().investorIdProperty());
        reactMap.put(colExtAccntId.getId(), INVESTOR_ID);

        // 户名
        colAccName.setCellValueFactory(data -> data.getValue().accNameProperty());
        reactMap.put(colAccName.getId(), ACC_NAME);

        // 股东账号
        colExtSecAccntId.setCellValueFactory(data -> data.getValue().inverstorSecIdProperty());
        reactMap.put(colExtSecAccntId.getId(), INVERSTOR_SEC_ID);

        // 交易类型
        colTradeType.setCellValueFactory(data -> data.getValue().getInstrument().applIdProperty());
        // The trade-type column shows the instrument's applId, which the import fills with the raw
        // business name from the sheet.
        reactMap.put(colTradeType.getId(), APPL_ID);

        // 证券代码
        colSecId.setCellValueFactory(data -> data.getValue().getInstrument().secIdProperty());
        reactMap.put(colSecId.getId(), SEC_ID);

        // 证券名称
        colSecName.setCellValueFactory(data -> data.getValue().getInstrument().symbolProperty());
        reactMap.put(colSecName.getId(), SEC_NAME);

        // 市场
        colMarket.setCellValueFactory(data -> data.getValue().getInstrument().marketProperty());
        // The market column holds an MxNode, the same object the import updates through
        // getMarket().setRaw.
        reactMap.put(colMarket.getId(), MARKET);

        // 总账户
        colPortfolio.setCellValueFactory(data -> data.getValue().portfolioNameProperty());
        reactMap.put(colPortfolio.getId(), PORTFOLIO_NAME);

        // 操作员
        colUserName.setCellValueFactory(data -> data.getValue().userNameProperty());
        reactMap.put(colUserName.getId(), USER_NAME);

        // 操作时间
        colOperateTime.setCellValueFactory(data -> data.getValue().operateTimeProperty());
        reactMap.put(colOperateTime.getId(), COL_OPERATE_TIME);

        // 期初证券数量
        colBeginSecQty.setCellValueFactory(data -> data.getValue().beginSecQtyProperty());
        reactMap.put(colBeginSecQty.getId(), COL_BEGIN_SEC_QTY);
        // Numeric columns render through DoubleTableCell; the two price columns use PriceCell
        // instead.
        colBeginSecQty.setCellFactory((final TableColumn<ClearRecord, Number> column) -> new DoubleTableCell());

        // 证券发生数
        colSecOccurQty.setCellValueFactory(data -> data.getValue().secOccurQtyProperty());
        reactMap.put(colSecOccurQty.getId(), COL_SEC_OCCUR_QTY);
        colSecOccurQty.setCellFactory((final TableColumn<ClearRecord, Number> column) -> new DoubleTableCell());

        // 证券本次余额
        colSecBalance.setCellValueFactory(data -> data.getValue().secBalanceProperty());
        reactMap.put(colSecBalance.getId(), COL_SEC_BALANCE);
        colSecBalance.setCellFactory((final TableColumn<ClearRecord, Number> column) -> new DoubleTableCell());

        // 期初现货资金余额
        colBeginAmt.setCellValueFactory(data -> data.getValue().beginAmtProperty());
        reactMap.put(colBeginAmt.getId(), COL_BEGIN_AMT);
        colBeginAmt.setCellFactory((final TableColumn<ClearRecord, Number> column) -> new DoubleTableCell());

        // 现货资金发生数
        colOccurAmt.setCellValueFactory(data -> data.getValue().occurAmtProperty());
        reactMap.put(colOccurAmt.getId(), COL_OCCUR_AMT);
        colOccurAmt.setCellFactory((final TableColumn<ClearRecord, Number> column) -> new DoubleTableCell());

        // 现货资金本次余额
        colBalance.setCellValueFactory(data -> data.getValue().balanceProperty());
        reactMap.put(colBalance.getId(), COL_BALANCE);
        colBalance.setCellFactory((final TableColumn<ClearRecord, Number> column) -> new DoubleTableCell());

        //成交价格
        colPrice.setCellValueFactory(data -> data.getValue().priceProperty());
        reactMap.put(colPrice.getId(), COL_PRICE);
        // PriceCell shows the price with a fixed three decimals.
        colPrice.setCellFactory((final TableColumn<ClearRecord, Number> column) -> new PriceCell());

        //成交数量
        colQty.setCellValueFactory(data -> data.getValue().qtyProperty());
        reactMap.put(colQty.getId(), COL_QTY);
        colQty.setCellFactory((final TableColumn<ClearRecord, Number> column) -> new DoubleTableCell());

        //成交金额
        colAmount.setCellValueFactory(data -> data.getValue().amountProperty());
        reactMap.put(colAmount.getId(), COL_AMOUNT);
        colAmount.setCellFactory((final TableColumn<ClearRecord, Number> column) -> new DoubleTableCell());

        //成交时间
        colTradeTime.setCellValueFactory(data -> data.getValue().tradeTimeProperty());
        reactMap.put(colTradeTime.getId(), COL_TRADE_TIME);

        // 委托价格
        colOrderPrice.setCellValueFactory(data -> data.getValue().orderPriceProperty());
        reactMap.put(colOrderPrice.getId(), COL_ORDER_PRICE);
        colOrderPrice.setCellFactory((final TableColumn<ClearRecord, Number> column) -> new PriceCell());

        // 委托数量
        colOrderVol.setCellValueFactory(data -> data.getValue().orderVolProperty());
        reactMap.put(colOrderVol.getId(), COL_ORDER_VOL);
        colOrderVol.setCellFactory((final TableColumn<ClearRecord, Number> column) -> new DoubleTableCell());

        // 委托时间
        colOrderTime.setCellValueFactory(data -> data.getValue().orderTimeProperty());
        reactMap.put(colOrderTime.getId(), COL_ORDER_TIME);

        // 实际发生费用
        colRealFee.setCellValueFactory(data -> data.getValue().realFeeProperty());
        reactMap.put(colRealFee.getId(), REAL_FEE);
        colRealFee.setCellFactory((final TableColumn<ClearRecord, Number> column) -> new DoubleTableCell());

        //佣金(手续费)
        colCommision.setCellValueFactory(data -> data.getValue().commisionProperty());
        reactMap.put(colCommision.getId(), COL_COMMISION);
        colCommision.setCellFactory((final TableColumn<ClearRecord, Number> column) -> new DoubleTableCell());

        //过户费
        colChgFee.setCellValueFactory(data -> data.getValue().chgFeeProperty());
        reactMap.put(colChgFee.getId(), COL_CHG_FEE);
        colChgFee.setCellFactory((final TableColumn<ClearRecord, Number> column) -> new DoubleTableCell());

        //印花费
        colStampTax.setCellValueFactory(data -> data.getValue().stampTaxProperty());
        reactMap.put(colStampTax.getId(), COL_STAMP_TAX);
        colStampTax.setCellFactory((final TableColumn<ClearRecord, Number> column) -> new DoubleTableCell());

        //经手费
        colHandleFee.setCellValueFactory(data -> data.getValue().handleFeeProperty());
        reactMap.put(colHandleFee.getId(), COL_HANDLE_FEE);
        colHandleFee.setCellFactory((final TableColumn<ClearRecord, Number> column) -> new DoubleTableCell());

        //证管费
        colSecAdminFee.setCellValueFactory(data -> data.getValue().secAdminFeeProperty());
        reactMap.put(colSecAdminFee.getId(), COL_SEC_ADMIN_FEE);
        colSecAdminFee.setCellFactory((final TableColumn<ClearRecord, Number> column) -> new DoubleTableCell());

        //其他费用
        colOtherFee.setCellValueFactory(data -> data.getValue().otherFeeProperty());
        reactMap.put(colOtherFee.getId(), COL_OTHER_FEE);
        colOtherFee.setCellFactory((final TableColumn<ClearRecord, Number> column) -> new DoubleTableCell());

        // 编号
        TableUtils.isAuto(colIndex);
        // 不可进行排序
        colIndex.setSortable(false);

        // 设置要显示的数据
        tableClearRecord.setItems(pageCcs.getDataList());
        // 占位符
        tableClearRecord.setPlaceholder(new Label());
        // 单元格宽度自适应
        TableUtils.orgnizeClmWidth(tableClearRecord);

        // 以下未校对字段
        //产品名称
        reactMap.put(colProductName.getId(), COL_PRODUCT_NAME);
        //冲销
        reactMap.put(colWriteoff.getId(), "");
        //备注
        reactMap.put(colInfo.getId(), "");
        //T-1日衍生品头寸金额
        reactMap.put(colDerivationAmt.getId(), "");
        //T-1日衍生品头寸数量
        reactMap.put(colDerivationQty.getId(), "");
        //T-1日衍生品头寸余额
        reactMap.put(colDerivationBalance.getId(), "");
        //成交笔数
        reactMap.put(colDealCount.getId(), "");
        //结算费
        reactMap.put(colSettlementFee.getId(), "");
        //交易费
        reactMap.put(colTransactionFee.getId(), "");
        //风险金
        reactMap.put(colRiskFee.getId(), "");
        //印花费
        reactMap.put(colStampTaxSub.getId(), "");
        //过户费
        reactMap.put(colChgFeeSub.getId(), "");
        //结算费
        reactMap.put(colSettlementFeeSub.getId(), "");
        //交易费
        reactMap.put(colTransactionFeeSub.getId(), "");
        //经手费
        reactMap.put(colHandleFeeSub.getId(), "");
        //证管费
        reactMap.put(colSecAdminFeeSub.getId(), "");
        //其他费用
        reactMap.put(colOtherFeeSub.getId(), "");
        //风险金
        reactMap.put(colRiskFeeSub.getId(), "");
        //净手续费
        reactMap.put(colNetFee.getId(), "");
        //净委托费用
        reactMap.put(colOrderFee.getId(), "");

    }

    //======================================================按钮==================================================================

    /**
     * 复制
     */
    @FXML
    private void copy() {
        TableUtils.copyContentWithTwoHead(tableClearRecord, 0, 0);
    }

    /**
     * 刷新
     */
    @FXML
    private void refresh() {
        // Reloads with the stored filters and id lists. Unlike query(), it neither clears the page
        // model nor raises changeExtAcc.
        ccsQuery();
    }

    /**
     * Opens BusinessRefDialog under the business configuration title.
     */
    @FXML
    private void businessRef() {
        BusinessRefDialog obj = of.create(BusinessRefDialog.class);
        MxDialog dialog = df.create(obj, "业务配置");
        // Both standard dialog buttons are hidden before launch.
        dialog.getButton(ButtonType.CANCEL).setVisible(false);
        dialog.getButton(ButtonType.OK).setVisible(false);
        dialog.launch();
    }

    /**
     * 导出Excel
     */
    @FXML
    private void exportExcel() {
        // Export: asks for a target file, then fetches and writes on the executor so the FX thread
        // stays free.
        try {
            // A null file ends the export before anything is disabled.
            File file = ExcelUtils.saveFile("日终流水对账");
            if (file == null) {
                return;
            }
            // Disabled before the task is queued, and re-enabled on the FX thread in both the
            // success path and the failure path.
            ccsExcel.setDisable(true);
            exe.execute(() -> {
                try {
                    // Fetches through getAllCcsData using the current pageCcs conditions, then
                    // writes the rows with reactMap's column keys.
                    HisQueryPage<ClearRecord> page = clearRecordService.getAllCcsData(pageCcs);
                    ExcelUtils.writeHisTwoHeadExcel(tableClearRecord, page.getDataList(), reactMap, file);
                    // UI updates go through Platform.runLater because this code runs on an
                    // executor thread.
                    Platform.runLater(() -> {
                        ccsExcel.setDisable(false);
                    });
                } catch (Exception | MException e1) {
                    logger.error("导出EXCEL异常", e1);
                    Platform.runLater(() -> {
                        ccsExcel.setDisable(false);
                        alert.alert(AlertType.ERROR, e1.getMessage());
                    });
                }
            });
        } catch (Exception e) {
            // Errors raised before the task is queued are only logged, with no alert.
            logger.error("导出EXCEL异常", e);
        }
    }

    //导入
    @FXML
    public void importFlow() {
        //判断导入结果
        boolean importStatus;
        // Import flow: checks rights for the dimension, lets the user pick a file, validates and
        // saves it in checkAndImport, then reruns the query so the new records show.
        try {
            String productId = "";
            String portfolioId = "";
            String dimension = btnDimension.getValue().getRaw();
            // Rights come from the loaded lists. Dimension "3" needs at least one product and
            // dimension "2" at least one portfolio; other dimensions are not checked.
            if ("3".equals(dimension) && productList.isEmpty()) {
                throw new Exception("无导入产品流水权限");
            }
            if ("2".equals(dimension) && portfList.isEmpty()) {
                throw new Exception("无导入投组流水权限");
            }
            //获取第一个产品或投组id
            if (!productList.isEmpty()) {
                // Every imported record is stamped with the first product id and the first
                // portfolio id. Either id stays "" when its list is empty.
                productId = productList.get(0).getId();
            }
            if (!portfList.isEmpty()) {
                portfolioId = portfList.get(0).getId();

            }
            //选文件
            FileChooser chooser = new FileChooser();
            // The chooser has no owner window and no extension filter; checkAndImport checks the
            // extension later.
            File file = chooser.showOpenDialog(null);
            if (file == null) {
                return;
            }

            // A false result, for example from a path naming neither template, is reported as a
            // format error.
            importStatus = checkAndImport(file, productId, portfolioId);
            if (!importStatus) {
                throw new Exception("流水导入失败，格式错误");
            } else {
                alert.alert(AlertType.INFORMATION, "导入成功");
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Every failure above ends here with a single alert, including the row- and
            // column-specific messages raised in checkAndImport.
            alert.alert(AlertType.ERROR, e.getMessage().isEmpty() ? "导入失败" : e.getMessage());
            return;
        }

        // Runs only after a successful import. The query picks up the new records using the
        // current filters.
        try {
            //查询到导入的流水
            query();
            focusRefresh(tableClearRecord);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            alert.alert(AlertType.ERROR, e.getMessage().isEmpty() ? "查询失败" : e.getMessage());
        }
    }

    //对导入文件校验并插入表中
    private boolean checkAndImport(File file, String productId, String portfolioId) throws Exception {
        // Reloads the business configuration first; a failure here is reported later but does not
        // stop the import.
        try {
            //获取业务配置列表
            busiList = busiService.query();
        } catch (MException | Exception e) {
            // The alert is deferred, and the import continues with busiList as it was.
            Platform.runLater(() -> {
                logger.error("查询业务配置信息失败", e);
                alert.alert(AlertType.ERROR, e.getMessage());
            });
        }

        // Extension check on the full path, case-sensitive, against the four accepted spellings.
        if (!file.getPath().endsWith(XLSX) && !file.getPath().endsWith(XLS) && !file.getPath().endsWith(xlsx)
                && !file.getPath().endsWith(xls)) {
            throw new Exception("流水导入失败，文件格式不正确");
        }

        // Read as rows of cell strings. The layout checks below address cells by zero-based column
        // index, with column A at index 0.
        List<List<String>> recordItemList = ImportExcel.read(file.getPath());

        // A null result aborts the import. An empty list passes, nothing is imported, and the
        // method returns false.
        if (recordItemList == null) {
            throw new Exception("流水导入失败，文件内容错误");
        }

        // Records built from valid rows. Nothing is written until every row has passed, so one bad
        // row rejects the whole file.
        List<ClearRecord> recordList = new ArrayList<>();

        //业务编码和买卖方向
        String businessCode = "";
        String side = "";
        //导入结果
        boolean importStatus = false;
        //流水号
        String recordNum = "";
        //流水号集合,流水号判重
        Set<String> recordCodeSet = new HashSet<>();
        //中信证券
        if (file.getPath().contains(ZX)) {
            // ZX layout: two header rows, then one record per row. The last column checked is AX,
            // at index 49.
            if (!recordItemList.isEmpty()) {
                if (recordItemList.get(0).isEmpty()) {
                    throw new Exception("导入失败，第1行为空");
                }
                //表头校验第一行
                for (int i = 0; i < recordItemList.get(0).size(); i++) {
                    String columnName = recordItemList.get(0).get(i).trim();
                    // Only the listed indexes are checked, and other header cells may hold
                    // anything. Because the loop runs to the row's size, a shorter header row
                    // skips the checks beyond its end.
                    switch (i) {
                        case 0:
                            if (!"发生日期".equals(columnName)) {
                                throw new Exception("导入失败，第1行A列列名错误");
                            }
                            break;
                        case 1:
                            if (!"产品名称".equals(columnName)) {
                                throw new Exception("导入失败，第1行B列列名错误");
                            }
                            break;
                        case 2:
                            if (!"资产单元名称".equals(columnName)) {
                                throw new Exception("导入失败，第1行C列列名错误");
                            }
                            break;
                        case 3:
                            if (!"组合名称".equals(columnName)) {
                                throw new Exception("导入失败，第1行D列列名错误");
                            }
                            break;
                        case 4:
                            if (!"业务标识".equals(columnName)) {
                                throw new Exception("导入失败，第1行E列列名错误");
                            }
                            break;
                        case 5:
                            if (!"市场".equals(columnName)) {
                                throw new Exception("导入失败，第1行F列列名错误");
                            }
                            break;
                        case 6:
                            if (!"证券代码".equals(columnName)) {
                                throw new Exception("导入失败，第1行G列列名错误");
                            }
                            break;
                        case 7:
                            if (!"证券名称".equals(columnName)) {
                                throw new Exception("导入失败，第1行H列列名错误");
                            }
                            break;
                        case 9:
                            if (!"流水信息".equals(columnName)) {
                                throw new Exception("导入失败，第1行J列列名错误");
                            }
                            break;
                        case 18:
                            if (!"操作员".equals(columnName)) {
                                throw new Exception("导入失败，第1行S列列名错误");
                            }
                            break;
                        case 19:
                            if (!"操作时间".equals(columnName)) {
                                throw new Exception("导入失败，第1行T列列名错误");
                            }
                            break;
                        case 20:
                            if (!"备注".equals(columnName)) {
                                throw new Exception("导入失败，第1行U列列名错误");
                            }
                            break;
                        case 21:
                            if (!"委托信息".equals(columnName)) {
                                throw new Exception("导入失败，第1行V列列名错误");
                            }
                            break;

                        case 24:
                            if (!"成交信息".equals(columnName)) {
                                throw new Exception("导入失败，第1行Y列列名错误");
                            }
                            break;
                        // Index 29 is column AD: A to Z cover 0 to 25, then AA is 26, AB 27, AC 28
                        // and AD 29.
                        case 29:
                            if (!"费用信息".equals(columnName)) {
                                throw new Exception("导入失败，第1行AD列列名错误");
                            }
                            break;
                        case 48:
                            if (!"席位佣金".equals(columnName)) {
                                throw new Exception("导入失败，第1行AW列列名错误");
                            }
                            break;
                        case 49:
                            if (!"流水号".equals(columnName)) {
                                throw new Exception("导入失败，第1行AX列列名错误");
                            }
                            break;
                        default:
                            break;
                    }
                }
                //表头校验第二行
                for (int i = 0; i < recordItemList.get(1).size(); i++) {
                    // The second row holds the sub-headings that sit under the first row's group
                    // titles; index 9, for example, is checked in both rows.
                    String columnName = recordItemList.get(1).get(i).trim();
                    switch (i) {
                        case 9:
                            if (!"期初证券数量".equals(columnName)) {
                                throw new Exception("导入失败，第2行J列列名错误");
                            }
                            break;
                        case 10:
                            if (!"证券发生数".equals(columnName)) {
                                throw new Exception("导入失败，第2行K列列名错误");
                            }
                            break;
                        case 11:
                            if (!"证券本次余额".equals(columnName)) {
                                throw new Exception("导入失败，第2行L列列名错误");
                            }
                            break;
                        case 12:
                            if (!"期初现货资金余额".equals(columnName)) {
                                throw new Exception("导入失败，第2行M列列名错误");
                            }
                            break;
                        case 13:
                            if (!"现货资金发生数".equals(columnName)) {
                                throw new Exception("导入失败，第2行N列列名错误");
                            }
                            break;
                        case 14:
                            if (!"现货资金本次余额".equals(columnName)) {
                                throw new Exception("导入失败，第2行O列列名错误");
                            }
                            break;
                        case 21:
                            if (!"委托数量".equals(columnName)) {
                                throw new Exception("导入失败，第2行V列列名错误");
                            }
                            break;
                        case 22:
                            if (!"委托价格".equals(columnName)) {
                                throw new Exception("导入失败，第2行W列列名错误");
                            }
                            break;
                        case 23:
                            if (!"委托时间".equals(columnName)) {
                                throw new Exception("导入失败，第2行X列列名错误");
                            }
                            break;
                        case 24:
                            if (!"成交数量".equals(columnName)) {
                                throw new Exception("导入失败，第2行Y列列名错误");
                            }
                            break;
                        case 25:
                            if (!"成交价格".equals(columnName)) {
                                throw new Exception("导入失败，第2行Z列列名错误");
                            }
                            break;
                        case 26:
                            if (!"成交金额".equals(columnName)) {
                                throw new Exception("导入失败，第2行AA列列名错误");
                            }
                            break;
                        case 27:
                            if (!"成交笔数".equals(columnName)) {
                                throw new Exception("导入失败，第2行AB列列名错误");
                            }
                            break;
                        case 28:
                            if (!"成交时间".equals(columnName)) {
                                throw new Exception("导入失败，第2行AC列列名错误");
                            }
                            break;
                        case 29:
                            if (!"印花费".equals(columnName)) {
                                throw new Exception("导入失败，第2行AD列列名错误");
                            }
                            break;
                        case 30:
                            if (!"过户费".equals(columnName)) {
                                throw new Exception("导入失败，第2行AE列列名错误");
                            }
                            break;
                        case 31:
                            if (!"结算费".equals(columnName)) {
                                throw new Exception("导入失败，第2行AF列列名错误");
                            }
                            break;
                        case 33:
                            if (!"经手费".equals(columnName)) {
                                throw new Exception("导入失败，第2行AH列列名错误");
                            }
                            break;
                        case 34:
                            if (!"证管费".equals(columnName)) {
                                throw new Exception("导入失败，第2行AI列列名错误");
                            }
                            break;
                        case 35:
                            if (!"其他费用".equals(columnName)) {
                                throw new Exception("导入失败，第2行AJ列列名错误");
                            }
                            break;
                        case 45:
                            if (!"手续费".equals(columnName)) {
                                throw new Exception("导入失败，第2行AT列列名错误");
                            }
                            break;
                    }
                }
                //移除表头行
                recordItemList.remove(0);
                // Both header rows are dropped, so data index j corresponds to sheet row j + 3 in
                // the messages below; j = 0 is row 3.
                recordItemList.remove(0);
                // A file that holds only the headers is rejected.
                if (recordItemList.isEmpty()) {
                    throw new Exception("导入失败，流水记录为空");
                }
            }
            //空行跳过
            int nullRows = 0;
            // Blank rows are counted and skipped rather than rejected.
            for (int j = 0; j < recordItemList.size(); j++) {
                int nullRow = 0;
                for (String str : recordItemList.get(j)) {
                    // A row counts as blank when every cell is null or whitespace. An empty row
                    // also qualifies, because its count and its size are both 0.
                    if (str == null || "".equals(str.trim())) {
                        nullRow++;
                        continue;
                    }
                }
                //不是空行
                if (nullRow != recordItemList.get(j).size()) {
                    // A fresh record for each non-blank row, stamped with the caller's product and
                    // portfolio ids and with source flag 2 for this layout.
                    ClearRecord item = factory.create();
                    item.setProductId(productId);
                    item.setPortfolioId(portfolioId);
                    //中信模板
                    item.setSourceFlag(2);
                    for (int i = 0; i < recordItemList.get(j).size(); i++) {
                        // Cells are trimmed first, so a cell holding only spaces counts as empty
                        // in the checks below.
                        String value = recordItemList.get(j).get(i).trim();
                        switch (i) {
                            case 0:
                                // Date column: required, must not use the written year, month or
                                // day characters, and after textDateConversion must form a valid
                                // yyyyMMdd. The converted text is stored, not the original cell.
                                if ("".equals(value)) {
                                    throw new Exception("导入失败，第" + (j + 3) + "行发生日期为空");
                                }
                                if (value.contains("年") || value.contains("月") || value.contains("日")) {
                                    throw new Exception("导入失败，第" + (j + 3) + "行发生日期格式错误");
                                }
                                value = textDateConversion(value);
                                // cellValueToString parses the text as a number first. A converted
                                // value that is empty or not numeric throws NumberFormatException
                                // and aborts the import.
                                if (isIntDate(cellValueToString(value))) {
                                    item.setRecordDate((value));
                                } else {
                                    throw new Exception("导入失败，第" + (j + 3) + "行发生日期数据格式错误");
                                }
                                break;
                            case 1:
                                if ("".equals(value)) {
                                    throw new Exception("导入失败，第" + (j + 3) + "行产品名称为空");
                                }
                                item.setProductName(value);
                                break;
                            case 3:
                                item.setPortfolioName(value);
                                break;
                            case 4:
                                if ("".equals(value)) {
                                    throw new Exception("导入失败，第" + (j + 3) + "行业务标识为空");
                                } else {
                                    // Looks up the exact business name, and the first matching
                                    // entry supplies the code and side. Both are reset for each
                                    // row, so an unmatched name gets empty values instead of the
                                    // previous row's values.
                                    businessCode = "";
                                    side = "";
                                    for (BusinessRef ref : busiList) {
                                        if (value.equals(ref.getBusinessName())) {
                                            businessCode = ref.getBusinessCode();
                                            side = ref.getSide().getRaw();
                                            break;
                                        }
                                    }
                                    item.setBusinessCode(businessCode);
                                    item.setSide(side);
                                    // The raw business name is also kept as the instrument's
                                    // applId.
                                    item.getInstrument().setApplId(value);
                                }
                                break;
                            case 5:
                                if (null == value) {
                                    continue;
                                }
                                //交易所代码
                                if (value.contains("沪") || value.contains("上交")) {
                                    // Market text containing the listed characters is mapped to
                                    // XSHG or XSHE. Any other text is stored unchanged, and the
                                    // refMng lookup below must then accept it.
                                    value = "XSHG";
                                } else if (value.contains("深") || value.contains("深交")) {
                                    value = "XSHE";
                                }
                                item.getInstrument().getMarket().setRaw(value);
                                break;
                            case 6:
                                item.getInstrument().setSecId(value);
                                break;
                            case 7:
                                item.getInstrument().setSymbol(value);
                                break;

                            case 9:
                                // This column must hold a number, because Double.parseDouble
                                // throws on a blank cell and aborts the import. Columns read
                                // through cellValueToDouble leave blank handling to
                                // StringUtils.parseString.
                                item.setBeginSecQty((Double.parseDouble(value)));
                                break;
                            case 10:
                                if (!"".equals(value)) {
                                    item.setSecOccurQty((Double.parseDouble(value)));
                                }

                                break;
                            case 11:
                                item.setSecBalance(cellValueToDouble(value));
                                break;
                            case 12:
                                item.setBeginAmt(cellValueToDouble(value));
                                break;
                            case 13:
                                item.setOccurAmt(cellValueToDouble(value));
                                break;
                            case 14:
                                item.setBalance(cellValueToDouble(value));
                                break;

                            case 18:
                                item.setUserName(value);
                                break;
                            case 19:
                                if (!"".equals(value)) {
                                    // The operate time also serves as the record time. excelTime
                                    // normalises both to HH:mm:ss, so a cell of 93015 becomes
                                    // 09:30:15.
                                    item.setOperateTime(excelTime(value));
                                    item.setRecordTime(excelTime(value));
                                }
                                break;
                            case 21:
                                item.setOrderVol(cellValueToDouble(value));
                                break;
                            case 22:
                                if (!"".equals(value)) {
                                    // The order price may be empty here; a non-empty value must
                                    // parse as a double.
                                    item.setOrderPrice(Double.parseDouble(value));
                                }
                                break;
                            case 23:
                                item.setOrderTime(value);
                                break;
                            case 24:
                                //成交信息数量
                                item.setQty(cellValueToDouble(value));
                                break;
                            case 25:
                                //成交信息价格
                                item.setPrice(cellValueToDouble(value));
                                break;
                            case 26:
                                //成交信息金额
                                item.setAmount(cellValueToDouble(value));
                                break;
                            case 28:
                                if (!"".equals(value)) {
                                    item.setTradeTime(excelTime(value));
                                }
                                break;
                            case 29:
                                //印花费
                                item.setStampTax(cellValueToDouble(value));
                                break;
                            case 30:
                                //过户费
                                item.setChgFee(cellValueToDouble(value));
                                break;
                            case 33:
                                //经手费
                                item.setHandleFee(cellValueToDouble(value));
                                break;
                            case 34:
                                //证管费
                                item.setSecAdminFee(cellValueToDouble(value));
                                break;
                            case 35:
                                item.setOtherFee(cellValueToDouble(value));
                                break;
                            case 45:
                                item.setRealFee(cellValueToDouble(value));
                                break;
                            case 48:
                                //中信证券模板佣金
                                item.setCommision(cellValueToDouble(value));
                                break;
                            case 49:
                                //流水号
                                if ("".equals(value)) {
                                    throw new Exception("导入失败，第" + (j + 3) + "行流水号为空");
                                }
                                recordNum = cellValueToString(value);
                                // The record number is normalised through cellValueToString, and a
                                // result with a '.' after its first character is rejected as
                                // fractional.
                                if (recordNum.indexOf(".") > 0) {
                                    throw new Exception("导入失败，第" + (j + 3) + "行流水号有小数");
                                }
                                item.setRecordId((recordNum));
                                // The bare record number goes into the set now; the row's
                                // date-plus-number key is added once the row is complete.
                                recordCodeSet.add(recordNum);
                                break;
                            default:
                                break;
                        }
                    }
                    // A row with a security code must match a reference item for its market and
                    // code. Rows without a code skip the lookup.
                    if (!item.getInstrument().getSecId().isEmpty()) {
                        RefItem ref = refMng.getItem(item.getInstrument().getMarket().getRaw(),
                                item.getInstrument().getSecId());
                        if (ref == null) {
                            throw new Exception("流水号：" + item.getRecordId() + " 证券代码、市场或静态行情错误");
                        }
                        item.getInstrument().setSecType(ref.getType());
                    }
                    //流水号判重 收集发生日期和流水号
                    if (recordCodeSet.contains(item.getRecordDate() + item.getRecordId())) {
                        // A second row with the same date and record number aborts the import,
                        // naming both values. The key is the plain concatenation of the two
                        // strings.
                        throw new Exception("存在相同日期流水号重复，日期：" + item.getRecordDate() + "，流水号：" + item.getRecordId());
                    }
                    //记录发生日期加流水号
                    recordCodeSet.add(item.getRecordDate() + item.getRecordId());
                    //非空行记录
                    recordList.add(item);
                } else {
                    //空行数
                    nullRows++;
                }
            }

            //判断流水号重复，集合长度小于流水记录数减空行数
            if (recordCodeSet.size() < recordList.size() - nullRows) {
                // Final count check: the set, which holds both bare numbers and date-plus-number
                // keys, is compared with the record count minus the blank rows.
                throw new Exception("流水导入失败，相同日期流水号重复");
            }
        }

        // JT layout: one header row, a total row at the end, and the business date and serial
        // number in the first two columns. This block is tested separately from the ZX block, so a
        // path containing both substrings runs both.
        if (file.getPath().contains(JT)) {
            if (!recordItemList.isEmpty()) {
                if (recordItemList.get(0).isEmpty()) {
                    throw new Exception("导入失败，第1行为空");
                }
                //表头校验第一行
                for (int i = 0; i < recordItemList.get(0).size(); i++) {
                    String columnName = recordItemList.get(0).get(i).trim();
                    switch (i) {
                        case 0:
                            if (!"业务日期".equals(columnName)) {
                                throw new Exception("导入失败，第1行A列列名错误");
                            }
                            break;
                        case 1:
                            if (!"流水序号".equals(columnName)) {
                                throw new Exception("导入失败，第1行B列列名错误");
                            }
                            break;
                        case 2:
                            if (!"发生业务".equals(columnName)) {
                                throw new Exception("导入失败，第1行C列列名错误");
                            }
                            break;
                        case 3:
                            if (!"证券代码".equals(columnName)) {
                                throw new Exception("导入失败，第1行D列列名错误");
                            }
                            break;
                        case 4:
                            if (!"证券名称".equals(columnName)) {
                                throw new Exception("导入失败，第1行E列列名错误");
                            }
                            break;
                        case 5:
                            if (!"产品名称".equals(columnName)) {
                                throw new Exception("导入失败，第1行F列列名错误");
                            }
                            break;

                        case 7:
                            if (!"单元名称".equals(columnName)) {
                                throw new Exception("导入失败，第1行H列列名错误");
                            }
                            break;

                        case 8:
                            if (!"交易市场".equals(columnName)) {
                                throw new Exception("导入失败，第1行I列列名错误");
                            }
                            break;
                        case 9:
                            if (!"业务分类".equals(columnName)) {
                                throw new Exception("导入失败，第1行J列列名错误");
                            }
                            break;
                        case 10:
                            if (!"发生金额".equals(columnName)) {
                                throw new Exception("导入失败，第1行K列列名错误");
                            }
                            break;
                        case 11:
                            if (!"发生后余额".equals(columnName)) {
                                throw new Exception("导入失败，第1行L列列名错误");
                            }
                            break;

                        case 13:
                            if (!"委托价格".equals(columnName)) {
                                throw new Exception("导入失败，第1行N列列名错误");
                            }
                            break;
                        case 14:
                            if (!"委托数量".equals(columnName)) {
                                throw new Exception("导入失败，第1行O列列名错误");
                            }
                            break;
                        case 15:
                            if (!"发生数量".equals(columnName)) {
                                throw new Exception("导入失败，第1行P列列名错误");
                            }
                            break;

                        case 17:
                            if (!"印花税".equals(columnName)) {
                                throw new Exception("导入失败，第1行R列列名错误");
                            }
                            break;
                        case 18:
                            if (!"过户费".equals(columnName)) {
                                throw new Exception("导入失败，第1行S列列名错误");
                            }
                            break;
                        case 19:
                            if (!"佣金".equals(columnName)) {
                                throw new Exception("导入失败，第1行T列列名错误");
                            }
                            break;
                        case 20:
                            if (!"经手费".equals(columnName)) {
                                throw new Exception("导入失败，第1行U列列名错误");
                            }
                            break;
                        case 21:
                            if (!"证管费".equals(columnName)) {
                                throw new Exception("导入失败，第1行V列列名错误");
                            }
                            break;
                        case 22:
                            if (!"其他费".equals(columnName)) {
                                throw new Exception("导入失败，第1行W列列名错误");
                            }
                            break;
                        case 26:
                            if (!"总费用".equals(columnName)) {
                                throw new Exception("导入失败，第1行AA列列名错误");
                            }
                            break;

                        default:
                            break;
                    }
                }

                // 移除表头行
                recordItemList.remove(0);

                //建投证券 移除表头和合计行
                if (recordItemList.isEmpty()) {
                    // Only a header row was present; the message refers to the absent total row.
                    throw new Exception("导入失败，合计行为空");
                }
                //从最后一行倒序移除首列为空的行
                for (int k = recordItemList.size() - 1; k >= 0; k--) {
                    // Walks from the end so that removals do not shift rows still to be visited.
                    // Any row that is empty or has a blank first cell is dropped, wherever it
                    // sits.
                    if (recordItemList.get(k).size() == 0) {
                        recordItemList.remove(k);
                    } else if ("".equals(recordItemList.get(k).get(0).trim())) {
                        recordItemList.remove(k);
                    }
                }
                //移除合计行
                recordItemList.remove(recordItemList.size() - 1);
                // The last row left after that sweep is taken as the total row and removed. If no
                // row remains after that, the import is rejected.
                if (recordItemList.isEmpty()) {
                    throw new Exception("导入失败，流水记录为空");
                }
            }
            //空行跳过
            int nullRows = 0;
            // 遍历每一行Excel的数据
            for (int j = 0; j < recordItemList.size(); j++) {
                // 判断空行
                int nullRow = 0;
                for (String str : recordItemList.get(j)) {
                    if (str == null || "".equals(str.trim())) {
                        nullRow++;
                        continue;
                    }
                }

                // 不是空行
                if (nullRow != recordItemList.get(j).size()) {
                    // 设置发生流水Java实体对象
                    ClearRecord item = factory.create();
                    // Same record setup as the ZX branch, with source flag 3.
                    item.setProductId(productId);
                    item.setPortfolioId(portfolioId);
                    //建投模板
                    item.setSourceFlag(3);
                    // 某行导入Excel的各个字段
                    for (int i = 0; i < recordItemList.get(j).size(); i++) {
                        String value = recordItemList.get(j).get(i).trim();
                        switch (i) {
                            case 0:
                                if ("".equals(value)) {
                                    // One header row was removed, so index j is reported as row j
                                    // + 2, counted over the rows kept by the sweep above.
                                    throw new Exception("导入失败，第" + (j + 2) + "行业务日期为空");
                                }
                                if (value.contains("年") || value.contains("月") || value.contains("日")) {
                                    throw new Exception("导入失败，第" + (j + 2) + "行业务日期格式错误");
                                }
                                value = textDateConversion(value);
                                if (isIntDate(cellValueToString(value))) {
                                    item.setRecordDate((value));
                                } else {
                                    throw new Exception("导入失败，第" + (j + 2) + "行业务日期格式错误");
                                }
                                break;

                            case 1:
                                if ("".equals(value)) {
                                    throw new Exception("导入失败，第" + (j + 2) + "行流水序号为空");
                                }
                                // The serial number is required, normalised and checked for a
                                // fraction the same way as the ZX record number. Only the bare
                                // number goes into the set for this layout.
                                recordNum = cellValueToString(value);
                                if (recordNum.indexOf(".") > 0) {
                                    throw new Exception("导入失败，第" + (j + 2) + "行流水序号有小数");
                                }
                                item.setRecordId((recordNum));
                                recordCodeSet.add(recordNum);
                                break;
                            case 2:
                                if ("".equals(value)) {
                                    throw new Exception("导入失败，第" + (j + 2) + "行发生业务为空");
                                } else {
                                    businessCode = "";
                                    side = "";
                                    for (BusinessRef ref : busiList) {
                                        if (value.equals(ref.getBusinessName())) {
                                            businessCode = ref.getBusinessCode();
                                            side = ref.getSide().getRaw();
                                            break;
                                        }
                                    }
                                    item.setBusinessCode(businessCode);
                                    item.setSide(side);
                                    item.setBusinessCode(businessCode);
                                    item.getInstrument().setApplId(value);
                                }
                                break;
                            case 3:
                                //证券代码
                                item.getInstrument().setSecId(value);
                                break;
                            case 4:
                                item.getInstrument().setSymbol(value);
                                break;
                            case 5:
                                if ("".equals(value)) {
                                    throw new Exception("导入失败，第" + (j + 2) + "行产品名称为空");
                                }
                                item.setProductName(value);
                                break;
                            case 7:
                                item.setPortfolioName(value);
                                break;
                            case 8:
                                if (null == value) {
                                    continue;
                                }
                                //交易所代码
                                if (value.contains("沪") || value.contains("上交")) {
                                    value = "XSHG";
                                } else if (value.contains("深") || value.contains("深交")) {
                                    value = "XSHE";
                                }
                                item.getInstrument().getMarket().setRaw(value);
                                break;
                            // Amount and balance go through cellValueToDouble; this layout sets no
                            // beginning quantity or beginning amount.
                            case 10:
                                //发生金额
                                item.setOccurAmt(cellValueToDouble(value));
                                break;
                            case 11:
                                //发生后余额
                                item.setBalance(cellValueToDouble(value));
                                break;

                            case 13:
                                //委托价格
                                item.setOrderPrice(cellValueToDouble(value));
                                break;
                            case 14:
                                //委托数量
                                item.setOrderVol(cellValueToDouble(value));
                                break;
                            case 15:
                                //发生数量
                                item.setSecOccurQty(cellValueToDouble(value));
                                break;

                            case 17:
                                //印花费
                                item.setStampTax(cellValueToDouble(value));
                                break;
                            case 18:
                                //过户费
                                item.setChgFee(cellValueToDouble(value));
                                break;
                            case 19:
                                //建投证券佣金
                                item.setCommision(cellValueToDouble(value));
                                break;
                            case 20:
                                //经手费
                                item.setHandleFee(cellValueToDouble(value));
                                break;
                            case 21:
                                //证管费
                                item.setSecAdminFee(cellValueToDouble(value));
                                break;
                            case 22:
                                //建投证券其他费用
                                item.setOtherFee(cellValueToDouble(value));
                                break;
                            case 26:
                                //建投证券模板实际发生费用
                                item.setRealFee(cellValueToDouble(value));
                                break;

                            default:
                                break;
                        }
                    }
                    //根据代码和市场获取静态行情
                    if (!item.getInstrument().getSecId().isEmpty()) {
                        RefItem ref = refMng.getItem(item.getInstrument().getMarket().getRaw(),
                                item.getInstrument().getSecId());
                        // Same reference lookup as in the ZX branch.
                        if (ref == null) {
                            throw new Exception("流水号：" + item.getRecordId() + " 证券代码、市场或静态行情错误");
                        }
                        item.getInstrument().setSecType(ref.getType());
                    }
                    // 记录导入Java实体对象
                    recordList.add(item);
                } else {
                    nullRows++;
                }

            }
            //判断流水号重复，集合长度小于流水记录数减空行数
            if (recordCodeSet.size() < recordList.size() - nullRows) {
                // Duplicate serial numbers make the set smaller than the records minus the blank
                // rows. Unlike the ZX branch, there is no per-row date check.
                throw new Exception("流水导入失败，流水序号重复");
            }

        }
        //判断导入是否成功
        boolean updateStatus = true;
        // Logged even when the list is empty, for example when the path matched neither layout.
        logger.info("导入外部流水：" + recordList.size() + "条");
        // 插入流水
        if (recordList != null && !recordList.isEmpty()) {
            // 更新产品流水
            try {
                // Main write. Any MException aborts the import with the service's message, so the
                // second write is never attempted.
                clearRecordService.updateClearRecord(recordList);
            } catch (MException e) {
                updateStatus = false;
                logger.error("导入产品流水", e );
                // The code 999997 is replaced by a message asking the user to import again; other
                // codes pass the service message through.
                if (999997 == e.getCode()) {
                    throw new Exception("导入超时，请重新导入");
                }
                throw new Exception(e.getMessage());
            }
            // 更新投组流水
            try {
                if (updateStatus) {
                    // Second write, for the portfolio side. A failure here is only shown as an
                    // alert and does not change the result, so the import is still reported as
                    // successful.
                    clearRecordService.updateSubClearRecord(recordList);
                }
            } catch (Exception | MException e) {
                Platform.runLater(() -> {
                    logger.error("导入投组流水", e);
                    alert.alert(AlertType.ERROR, e.getMessage());
                });
            }
            //导入结果为成功
            if (updateStatus) {
                importStatus = true;
            }
        }
        // True only when updateClearRecord wrote at least one record; an empty recordList returns
        // false.
        return importStatus;
    }

    /**
     * 将excel的单元格数据转化为String类型
     *
     * @param value excel数据
     * @return String数据
     */
    private static String cellValueToString(String value) {
        // Parses with Double.parseDouble and re-formats through StringUtils.formatDouble.
        // Non-numeric input, including "", throws NumberFormatException to the caller.
        value = StringUtils.formatDouble(Double.parseDouble(value));
        return value;
    }

    /**
     * 将excel的单元格数据转化为Double类型
     *
     * @param value excel数据
     * @return Double数据
     */
    private static Double cellValueToDouble(String value) {
        // Blank and invalid handling is left to StringUtils.parseString.
        return StringUtils.parseString(value);
    }

    /*
     * 导入时候的时间转换方法
     */
    public String excelTime(String excelTime) {
        // Normalises a time cell to HH:mm:ss. Text that already parses as HH:mm:ss is returned
        // unchanged. Numeric text has any fraction dropped, is zero-padded to six digits and
        // reformatted: "93015.0" becomes "93015", then "093015", then "09:30:15".
        SimpleDateFormat df = new SimpleDateFormat("HHmmss");
        SimpleDateFormat mf = new SimpleDateFormat("HH:mm:ss");
        if (!checkTime(excelTime)) {
            if (excelTime.contains(".")) {
                // In this branch Integer.parseInt runs outside the try, so a non-numeric part
                // before the dot throws out of the method.
                int i = excelTime.indexOf(".");
                excelTime = excelTime.substring(0, i);
                String str = String.format("%06d", Integer.parseInt(excelTime));
                try {
                    Date date = df.parse(str);
                    excelTime = mf.format(date.getTime());
                } catch (Exception ex) {
                    logger.info(ex.getMessage(), ex);
                }
            } else {
                // Here a failure is only logged, and the original text is returned as it was.
                try {
                    String str = String.format("%06d", Integer.parseInt(excelTime));
                    Date date = df.parse(str);
                    excelTime = mf.format(date.getTime());
                } catch (Exception ex) {
                    logger.info(ex.getMessage(), ex);
                }
            }
        }
        return excelTime;
    }

    /**
     * 判断字符串是否为yyyyMMdd格式的合法日期
     *
     * @param sDate
     * @return
     */
    public static boolean isIntDate(String sDate) {
        // Accepts exactly eight characters that survive a yyyyMMdd parse and re-format unchanged.
        // SimpleDateFormat is lenient, so "12345678" parses with month 56 rolled into later years,
        // but re-formatting gives different text and the check fails.
        int legalLen = 8;
        if ((sDate != null)) {
            if (sDate.length() != legalLen) {
                return false;
            }
            DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            try {
                Date date = formatter.parse(sDate);
                return (sDate.equals(formatter.format(date)));
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * 判断字符串是否为yyyy-MM-dd格式的合法日期
     *
     * @param sDate
     * @return
     */
    private static boolean isLegalDate(String sDate) {
        // Same round-trip test for yyyy-MM-dd with ten characters; a month of 13 rolls over under
        // lenient parsing and then fails the comparison.
        int legalLen = 10;
        if ((sDate != null)) {
            if (sDate.length() != legalLen) {
                return false;
            }
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = formatter.parse(sDate);
                return (sDate.equals(formatter.format(date)));
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * 判断字符串能否转换为数值
     */
    public static boolean isInteger(String str) {
        // Returns true for any text cellValueToString accepts, fractions included: "1.5" gives
        // true, while "" or "abc" gives false.
        try {
            cellValueToString(str);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 判断是否为HH:mm:ss格式的时间
     */
    private static boolean checkTime(String time) {
        // Uses SimpleDateFormat.parse(String), which reads from the start, may ignore trailing
        // text, and is lenient by default. The test is therefore looser than an exact HH:mm:ss
        // match.
        SimpleDateFormat mf = new SimpleDateFormat("HH:mm:ss");
        try {
            mf.parse(time);
        } catch (Exception e) { // 如果不能转换,肯定是错误格式
            return false;
        }
        return true;
    }

    //excel日期格式转化
    //时间转换(Excel数值类型)
    private static String textDateConversion(String time) {
        // Turns a date cell into yyyyMMdd text, choosing a branch by what the text contains:
        // scientific notation, hyphens, slashes, or else a numeric Excel date.
        String timeValue = "";
        //科学计数法
        if (time.indexOf("E") > 0) {
            // Expands scientific notation, so "1.2345678E7" becomes "12345678", which isIntDate
            // then judges. Only an E after the first character selects this branch.
            BigDecimal db = new BigDecimal(time);
            timeValue = db.toPlainString();
        }
        //横线日期转
        else if (time.indexOf("-") > 0) {
            String[] sa = new String[] { "yyyy-MM-dd" };
            // Strict yyyy-MM-dd parse, re-formatted and stripped of hyphens; a parse failure gives
            // "" here.
            timeValue = getDate(time, sa).replaceAll("-", "");
        }
        //斜线日期转
        else if (time.indexOf("/") > 0) {
            String[] sa = new String[] { "yyyy/MM/dd" };
            // The same for yyyy/MM/dd, with the slashes removed.
            timeValue = getDate(time, sa).replaceAll("/", "");
        }
        //数值型交易日期转
        else {
            // Other text is read as an Excel day serial and formatted as yyyyMMdd.
            double t = cellValueToDouble(time);
            Date date = HSSFDateUtil.getJavaDate(t);
            DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            timeValue = formatter.format(date);
            //数值为科学计数法时取原值
            String k = String.valueOf(t);
            // Double.toString switches to scientific notation from 10^7 upward, so numbers of
            // eight digits or more are not treated as day serials. They are kept as written
            // through BigDecimal: "12345678" stays "12345678".
            if (k.indexOf("E") > 0) {
                BigDecimal db = new BigDecimal(time);
                timeValue = db.toPlainString();
            }
        }
        return timeValue;
    }

    //获取字符串中的日期
    private static String getDate(String sDate, String[] sa) {
        // Tries each format in order and formats the first success with sa[0]. Both callers pass a
        // single pattern, so the output pattern matches the input pattern.
        for (String s : sa) {
            Date d = getDate(s, sDate);
            if (d != null) {
                return new SimpleDateFormat(sa[0]).format(d);
            }
        }
        return "";
    }

    //目标文本解析为日期
    private static Date getDate(String sFormat, String sDate) {
        // Non-lenient parse, so impossible values such as month 13 fail. A failure prints the
        // stack trace and returns null.
        SimpleDateFormat sdf = new SimpleDateFormat(sFormat);
        Date d = null;
        try {
            sdf.setLenient(false);
            d = sdf.parse(sDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * Table cell that shows a number with three decimals, used for the trade price and order price
     * columns.
     */
    private class PriceCell extends DoubleTableCell<ClearRecord> {
        int scale = 3;

        @Override
        public void updateItem(final Number item, boolean empty) {
            // The base class renders first; this cell then overwrites the text for non-empty
            // cells.
            super.updateItem(item, empty);

            if (!empty) {
                // Cells not yet attached to a row item keep whatever text the base class set.
                if (getTableRow() == null || getTableRow().getItem() == null) {
                    return;
                }
                // StringUtils.toStr formats the value at a scale of 3.
                this.setText(StringUtils.toStr(item.doubleValue(), scale));
            }
        }
    }

}
