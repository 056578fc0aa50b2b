/*
 * Drives a JavaFX margin-trading panel: FXML controls are bound to a MarginTradeModel, a
 * five-level quote and an account tree are shown, and orders go out for the chosen business type.
 * initialize() must run first; it creates the model, takes its MarketItem and wires listeners, the
 * per-type panels, bindings, tables and the underlying query. Security changes end in doChange,
 * which resets model and inputs, and check(), which sets the name label after 500 ms.
 * reloadComponent swaps the rows per business type; order() runs valid(), an optional confirmation
 * and submitOrder(). The algo tab shares the model, code text and RefItem.
 */
package cms.tmx.margin.view;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.table.EditTreeTableCell;
import cms.tmx.control.table.NumberTreeTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.IUIService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.data.utils.HandicapCountCell;
import cms.tmx.data.utils.HandicapOrderCell;
import cms.tmx.data.utils.PriceCell;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.define.MxCssConf;
import cms.tmx.define.MxDict;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Result;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.MarginAccountDistribution;
import cms.tmx.entity.trade.MarginSingleEntrust;
import cms.tmx.http.api.strategy.dto.AlgoBaseOrder;
import cms.tmx.http.api.strategy.dto.Position;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.margin.model.MarginTradeModel;
import cms.tmx.margin.model.MarginUserPreCtrl;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.CcsPositionModel;
import cms.tmx.query.margin.models.MarginPositionModel;
import cms.tmx.query.margin.models.UnderlyingModel;
import cms.tmx.rights.IUiRightService;
import cms.tmx.trade.utils.TradeAcctCountFilter;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Controller for the margin panel. The FXML fields are filled by the loader before initialize()
 * runs, and the injected models are shared objects. Protected members such as doAction,
 * setPriceUnit and the bind helpers are the points a subclass can override.
 */
public class MarginTradePart extends MxPart {

    /**
     * Row label column of the buy quote table; createMarketTable fills it with "买" plus the row's
     * 1-based position, converted by StringUtils.numToChinese.
     */
    @FXML
    private TableColumn<HandicapInfo, String> indexBuy;
    /**
     * Row label column of the sell quote table; its number counts down from the list size, so the
     * sell row nearest the buy table gets the smallest number.
     */
    @FXML
    private TableColumn<HandicapInfo, String> indexSell;

    @FXML
    protected TextField txtCode;
    @FXML
    private Label lbName;
    @FXML
    protected ComboBox<MxNode> countStg;
    @FXML
    protected ComboBox<MxNode> cmbPriceType;
    @FXML
    protected ComboBox<MxNode> cmbPriceTypeLimited;
    @FXML
    protected ComboBox<MxNode> cmbPriceTypeMkt;
    @FXML
    protected ComboBox<MxNode> cmbPriceTypeBidAsk;
    @FXML
    protected ComboBox<MxNode> cmbPriceTypeAfterHours;
    @FXML
    protected Spinner<Double> priceSpn; //委托价格
    @FXML
    protected Spinner<Double> protectedPriceSpn; //防护价格
    /**
     * Disabled by quantityDisableBind unless the count strategy is "1", and its text is bound to
     * marginModel.countProperty, which the algo quantity spinner also binds to.
     */
    @FXML
    protected Spinner<Integer> quantitySpn;

    //占比单位
    @FXML
    private Label lbPer;
    /**
     * Percentage input bound to marginModel.countPerProperty; its row hboxPer is visible only for
     * count strategies 2, 3, 4, 6, 7, 8 and 9, and setLess100 limits it to 1–99.99.
     */
    @FXML
    private TextField txtPerCount;

    @FXML
    private Label lbRate;
    @FXML
    private Label lbLatest;
    @FXML
    protected Label lbUpLimit;
    @FXML
    protected Label lbDownLimit;
    /**
     * Distribution strategy chooser; acctTreeSupplement enables it only while the count strategy
     * is "1" or "5".
     */
    @FXML
    protected ComboBox<MxNode> cmbDist;
    /**
     * Business type chooser; every value change runs reloadComponent, which rebuilds the input
     * rows, labels and visible tree columns for the raw code.
     */
    @FXML
    protected ComboBox<MxNode> cmbType;

    /**
     * Account tree whose root comes from the account distribution model; the root is hidden, so
     * its children are fund-account rows and their children are securities-account rows, which is
     * the shape the copy methods walk.
     */
    @FXML
    protected TreeTableView<MarginAccountDistribution> acctTreeTable;

    //表格中的Column
    @FXML
    private TreeTableColumn<MarginAccountDistribution, Boolean> checkBoxCol;
    @FXML
    private TreeTableColumn<MarginAccountDistribution, CcsFundAccount> accountCol;
    @FXML
    private TreeTableColumn<MarginAccountDistribution, SecAccount> secAcctCol;
    @FXML
    protected TreeTableColumn<MarginAccountDistribution, Number> availableCol;
    @FXML
    protected TreeTableColumn<MarginAccountDistribution, Number> posBuyavailableCol;
    @FXML
    protected TreeTableColumn<MarginAccountDistribution, Number> availableColMargin;
    @FXML
    private TreeTableColumn<MarginAccountDistribution, Number> assetCol;
    @FXML
    private TreeTableColumn<MarginAccountDistribution, Number> weightCol;
    @FXML
    private TreeTableColumn<MarginAccountDistribution, Number> amountCol;

    @FXML
    protected TreeTableColumn<MarginAccountDistribution, Number> ftotalDebtsCol;
    @FXML
    protected TreeTableColumn<MarginAccountDistribution, Number> dtotalDebtsCol;
    @FXML
    protected TreeTableColumn<MarginAccountDistribution, Number> fcreditAvlCol;
    @FXML
    protected TreeTableColumn<MarginAccountDistribution, Number> dcreditAvlCol;
    @FXML
    protected TreeTableColumn<MarginAccountDistribution, Number> canReturnCol;
    @FXML
    protected TreeTableColumn<MarginAccountDistribution, Number> notReturnCol;
    @FXML
    protected TreeTableColumn<MarginAccountDistribution, Number> canReturnMoneyCol;
    @FXML
    protected TreeTableColumn<MarginAccountDistribution, Number> notReturnMoneyCol;
    @FXML
    protected TreeTableColumn<MarginAccountDistribution, Number> canBuyCol;
    @FXML
    protected TreeTableColumn<MarginAccountDistribution, Number> canSellCol;
    @FXML
    protected TreeTableColumn<MarginAccountDistribution, Number> canMetalCol;

    //页面label
    @FXML
    private Label lbCountOne;
    @FXML
    private Label lbCountTwo;
    @FXML
    private Label lbCountThree;
    @FXML
    private Label lbCountFour;
    @FXML
    private Label lbAmountOne;
    @FXML
    private Label lbAmountTwo;
    @FXML
    private Label lbAmountThree;
    @FXML
    private Label lbAmountFour;
    @FXML
    private Label lbTotalOne;
    @FXML
    private Label lbTotalTwo;
    @FXML
    private Label lbTotalThree;
    @FXML
    private Label lbTotalFour;
    @FXML
    private Label lbCanbuyOne;
    @FXML
    private Label lbCanbuyTwo;
    @FXML
    private Label lbCanbuyThree;
    @FXML
    private Label lbCanbuyFour;
    @FXML
    private Label lbCansellOne;
    @FXML
    private Label lbCansellTwo;
    @FXML
    private Label lbCansellThree;
    @FXML
    private Label lbCansellFour;
    @FXML
    private Label lbLiabilitiesOne;
    @FXML
    private Label lbLiabilitiesTwo;
    @FXML
    private Label lbLiabilitiesThree;
    @FXML
    private Label lbLiabilitiesFour;
    @FXML
    private Label lbAvlRateOne;
    @FXML
    private Label lbAvlRateTwo;
    @FXML
    private Label lbAvlRateThree;
    @FXML
    private Label lbAvlRateFour;
    @FXML
    private Label lbMeltableOne;
    @FXML
    private Label lbMeltableTwo;
    @FXML
    private Label lbMeltableThree;
    @FXML
    private Label lbMeltableFour;
    @FXML
    private Label lbMarginCansellOne;
    @FXML
    private Label lbMarginCansellTwo;
    @FXML
    private Label lbMarginCansellThree;
    @FXML
    private Label lbMarginCansellFour;

    /**
     * Row shown only while the count strategy is "1", the same case in which the quantity spinner
     * is enabled.
     */
    @FXML
    private HBox hboxCounts;
    @FXML
    private Label priceMag;
    @FXML
    private Label protectedPriceMag;
    @FXML
    private Label amtMag;
    @FXML
    private Label qtyMag;
    @FXML
    private HBox hboxPer;
    /**
     * Money row for count strategy "5"; reloadComponent takes it out of stkPaneCommon for business
     * type "14" and puts it back for the other order types.
     */
    @FXML
    private HBox hboxMoney;
    @FXML
    private HBox hboxCommAmount;
    @FXML
    private HBox hboxTotalAsset;
    @FXML
    private HBox hboxCanbuy;
    @FXML
    private HBox hboxCansell;
    @FXML
    private HBox hboxLiabilities;
    @FXML
    private HBox hboxAvlRate;
    @FXML
    private HBox hboxMeltable;
    @FXML
    private HBox hboxMarginCansell;

    //五档行情
    @FXML
    private TableView<HandicapInfo> tableMarketSell;
    @FXML
    private TableColumn<HandicapInfo, String> mktSellPrice;
    @FXML
    private TableColumn<HandicapInfo, Number> colSellCount;
    @FXML
    private TableColumn<HandicapInfo, Number> colSellOrder;
    @FXML
    private TableColumn<HandicapInfo, Number> colBuyOrder;
    @FXML
    private TableView<HandicapInfo> tableMarketBuy;
    @FXML
    private TableColumn<HandicapInfo, String> mktBuyPrice;
    @FXML
    private TableColumn<HandicapInfo, Number> colBuyCount;

    @FXML
    protected Label lbUnit;
    @FXML
    protected Label lbCanOne;
    @FXML
    protected Label lbCanTwo;
    @FXML
    protected Label lbCanCount;
    @FXML
    protected Label lbCanCountTwo;
    @FXML
    protected Button btnOrder;


    //账户筛选组件
    @FXML
    private ComboBox<MxNode> cmbAccFilter;
    @FXML
    private HBox hBoxPartlyAccCount;
    @FXML
    private Label lbSecAccCount;
    @FXML
    private TextField textAccCount;
    @FXML
    private TextField txtSearch;
    @FXML
    protected Spinner<Double> moneySpn;
    /**
     * Holds the input rows; reloadComponent replaces its children with the list stored in panelMap
     * for the current panelType.
     */
    @FXML
    protected VBox vboxCompent;
    @FXML
    protected HBox hboxCode;
    @FXML
    protected HBox hboxType;
    @FXML
    protected HBox hboxPriceType;
    @FXML
    protected HBox hboxPriceSpn;
    @FXML
    protected HBox hboxProtectedPriceSpn;
    @FXML
    protected HBox hboxCountSpn;
    @FXML
    protected HBox hboxCanBS;
    @FXML
    protected HBox hboxCanBSTwo;
    @FXML
    protected HBox hboxMount;
    @FXML
    protected HBox hboxPriceMount;
    @FXML
    protected HBox hboxMoneyMount;
    @FXML
    protected HBox hboxFundAccount;
    @FXML
    protected HBox hboxSecFundAccount;
    @FXML
    protected HBox hboxCanTransfer;
    @FXML
    protected HBox hboxTransfer;
    /**
     * Filled from the keys of accountMap in initControls; choosing an entry refills cmbSecAccount
     * through selectSecAccount.
     */
    @FXML
    protected ComboBox<FundAccount> cmbFundAccount;
    @FXML
    protected ComboBox<SecAccount> cmbSecAccount;
    @FXML
    protected TextField txtCanTransfer;
    @FXML
    protected TextField txtTransfer;
    @FXML
    protected Button btnRefresh;
    @FXML
    protected Label lbTransferQty;

    /**
     * Stack holding hboxMoney; reloadComponent adds or removes that row here depending on the
     * business type.
     */
    @FXML
    protected StackPane stkPaneCommon;
    @FXML
    private Label lbPriceMoney;
    @FXML
    private Label lbProtectedPriceMoney;

    @Inject
    @Named(MxDict.CORE_EVENT)
    protected MEvent eCore;
    @Inject
    protected IRefDataMng refMng;
    @Inject
    protected MEventService es;
    @Inject
    protected MxAlert alert;
    @Inject
    protected MObjFactory of;
    @Inject
    protected MarginTradeModel marginModel;
    @Inject
    protected MarginUserPreCtrl preModel;
    @Inject
    protected DialogFactory df;
    @Inject
    protected UserPreOrderTips setTips;
    @Inject
    protected IUIService uiService;
    @Inject
    protected UnderlyingModel underlyModel; //标的券

    @Inject
    private CcsAccountMap ccsAccountMap;
    @Inject
    private CcsPositionModel ccsPositionModel;
    @Inject
    private MarginPositionModel marginPositionModel;

    /**
     * Text put into both name labels by check() when no usable RefItem exists for the typed code.
     */
    private static final String INVALID_CODE = "无效代码";
    /**
     * Text check() shows when the code is not in the underlying list while business type 3, 6, 8
     * or 13 is chosen, or while the algo tab is selected.
     */
    private static final String ERROR_CODE = "非标的券";
    @FXML
    protected TabPane tabPane;
    @FXML
    protected Tab tabMargin;
    @FXML
    protected Tab tabAlgo;

    @FXML
    protected HBox hboxAlgo;
    /**
     * Algo order node placed in hboxAlgo; it is given marginModel as base model and shares the
     * code field contents, RefItem, unit text and quantity binding with this panel.
     */
    @Inject
    public MarginAlgoTrade algoNode;

    @Inject
    protected IUiRightService right;

    /**
     * Maps a panelType key to the rows shown in vboxCompent; filled once in initValue with the
     * keys margin_trade, margin_trade_two, margin_cash, margin_voucher and margin_transfer.
     */
    protected Map<String, List<Node>> panelMap = new HashMap<>();
    /**
     * Loaded once from ccsAccountMap in initControls; selectSecAccount looks up the securities
     * accounts of the fund account picked in cmbFundAccount here.
     */
    protected Map<CcsFundAccount, List<SecAccount>> accountMap = new HashMap<>();   //融资融券划转资金账号和股东代码
    /**
     * The MarketItem owned by marginModel, taken in initialize; quote cells, price labels and
     * visibility bindings all read this same instance.
     */
    protected MarketItem mktItem;
    /**
     * The tree columns that showTreeTableCol may hide; initValue replaces this list with a
     * fixed-size list of eight columns, so nothing is added to it later.
     */
    protected List<TreeTableColumn<MarginAccountDistribution, Number>> visList = new LinkedList<>();

    protected AutoCompletion<RefItem> autoCompletionNormal;
    /**
     * Suggestion source shared by both autocompletions; refChangelistener clears and refills it
     * whenever the reference data changes.
     */
    protected SecSuggest spCode = new SecSuggest();

    /**
     * Price spinner control used for both the order price and the protected price; doChange later
     * calls setScale with the chosen security's scale.
     */
    protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 15, 3);
    protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);    //第一个boolean，设置是否可以输入负数，此处为否。第二个是初始化的时候setValue("");给定长度值
    protected DoubleSpinnerCtrl ctrlMoney = new DoubleSpinnerCtrl(true, 12, 2); //第一个boolean，设置是否可以输入负数，此处为否。第二个是初始化的时候setValue("");给定长度，此处为12位，第三个是小数位数

    /**
     * Key into panelMap set by reloadComponent; it also decides whether doChange refreshes the
     * securities accounts and whether position changes rerun refresh().
     */
    protected String panelType = "";
    protected SecConverter secCvt;
    /**
     * Prefix for the confirmation dialog title and the result alerts; when empty the dialog title
     * is "下单确认".
     */
    protected String confirmSymbol = "";
    /**
     * Becomes true once setPrePrice has obtained a positive automatic price for the current
     * security, so later calls stop overwriting it; doChange resets it on every security change.
     */
    protected boolean priceSettle = false;
    protected AutoCompletion<RefItem> autoCompletionAlgo;
    /**
     * Handles a security-pick event: it acts only after both autocompletions exist and only for
     * market XSHE or XSHG. It searches the reference items for a code and market match, keeping
     * the last match because the loop has no break, and stores it as user data on both code fields
     * so onSecurityChange can read it. The change is then routed to whichever tab is selected.
     */
    private MEventHandler hSetPst = event -> {
        if (autoCompletionNormal != null && autoCompletionAlgo != null) {
            String market = event.getStr(MxDict.T_MARKET);
            if(!"XSHE".equals(market) && !"XSHG".equals(market)) {
                return;
            }
            String secCode ;
            secCode = event.getStr(MxDict.SEC_CODE);
            txtCode.setText(secCode);
            RefItem item = null;
            for (RefItem it : getRefItems()) {
                if (it.getCode().equals(secCode) && it.getMarket().equals(market)) {
                    item = it;
                }
            }
            txtCode.setUserData(item);
            algoNode.getTxtCode().setUserData(item);
            if(tabAlgo.isSelected()) {
                autoCompletionAlgo.setChange(secCode);
                onSecurityChange(algoNode.getTxtCode(), secCode);
            }else {
                autoCompletionNormal.setChange(secCode);
                onSecurityChange(txtCode, secCode);
            }
        }
    };

    /**
     * Rebuilds the suggestion list from the STOCK, BOND and FUND reference items each time refMng
     * reports a change; close() removes it again.
     */
    private InvalidationListener refChangelistener =ob -> {
        Collection<RefItem> list = getRefItems(); //查询所有数据
        spCode.clearSuggestions();
        spCode.addPossibleSuggestions(list);
    };

    /**
     * Opens the algo parameter dialog. If the "MarginDialog" payload is an AlgoBaseOrder its
     * values are copied into a fresh order, otherwise the dialog gets an empty one; the OK button
     * is relabelled "关闭". initialize subscribes it under "MarginDialog" and close() unsubscribes
     * it.
     */
    protected MEventHandler showDialog = event -> {
        AlgoBaseOrder order = new AlgoBaseOrder();
        if (event.get("MarginDialog") instanceof AlgoBaseOrder ) {
            order.update(AlgoBaseOrder.class.cast(event.get("MarginDialog")));
        }
        MarginAlgoNodeDialog adj = of.create(MarginAlgoNodeDialog.class);
        adj.setOrder(order);
        adj.initValue( );
        MxDialog dialog = df.create(adj, "参数");
        dialog.setBtnText(ButtonType.OK, "关闭");
        dialog.launch();
        ButtonType type1 = ButtonType.OK;

    };

    /**
     * Scheduler through which position changes trigger refresh(); addListener sets its interval to
     * SPEC_QUERY_INTERVAL (500).
     */
    @Inject
    protected MScheduler sdSpecQuery;
    protected static final int SPEC_QUERY_INTERVAL = 500;

    /**
     * Removes the listener and subscription this part registered on the shared refMng and event
     * service, so those shared objects stop calling into a destroyed panel.
     */
    @PreDestroy
    private void close() {
        refMng.changedProperty().removeListener(refChangelistener);
        es.unSubscribe("MarginDialog", showDialog);
    }

    /**
     * Order of steps matters: create("") must come before getMI(), mktItem must exist before the
     * listeners and bindings that read it, and initValue must fill panelMap and visList before
     * showTreeTableCol and reloadComponent use them.
     */
    @FXML
    public void initialize() {
        marginModel.create("");
        algoNode.setBaseModel(marginModel);
        mktItem = marginModel.getMI();
        addListener();
        initUserPre();
        initValue();
        initControls();
        tabControl();
        createMarketTable();
        createAcctTree();
        initUnderly();
        // Deferred to the next FX pulse so the default can-buy column is shown after the rest of
        // setup; every other visList column is hidden.
        Platform.runLater(() -> showTreeTableCol(canBuyCol, null, null));//默认显示可买列
        hboxAlgo.getChildren().add(algoNode.getContent());
        es.subscribe("MarginDialog", showDialog);
    }

    /**
     * Asks the rights service about the algo function id and removes the algo tab when that check
     * returns false.
     */
    private void tabControl() {
        String funcId = "cms.tmx.margin.trade.regular_mise.marstag";
        boolean authority = right.registerCheck(new String[] { funcId });
        if (!authority) {
            tabPane.getTabs().remove(tabAlgo);
        }
    }

    /**
     * Private method with the same steps as the showDialog handler field: copy the event's
     * AlgoBaseOrder if present, build the parameter dialog and launch it.
     */
    private void showDialog(MEvent event) {
        AlgoBaseOrder order = new AlgoBaseOrder();
        if (event.get("MarginDialog") instanceof AlgoBaseOrder ) {
            order.update(AlgoBaseOrder.class.cast(event.get("MarginDialog")));
        }
        MarginAlgoNodeDialog adj = of.create(MarginAlgoNodeDialog.class);
        adj.setOrder(order);
        adj.initValue( );
        MxDialog dialog = df.create(adj, "参数");
        dialog.setBtnText(ButtonType.OK, "关闭");
        dialog.launch();
        ButtonType type1 = ButtonType.OK;
    }

    /**
     * Model change listeners hand their work to Platform.runLater so onRefChange and
     * onMktItemChange touch the controls on the JavaFX thread whatever thread fires the change.
     */
    private void addListener() {
        mktItem.refItemProperty().addListener((InvalidationListener) ob -> Platform.runLater(() -> onRefChange()));
        mktItem.changedProperty().addListener((InvalidationListener) ob -> Platform.runLater(() -> onMktItemChange()));
        refMng.changedProperty().addListener(refChangelistener);
        sdSpecQuery.setInterval(SPEC_QUERY_INTERVAL);
        // Each position-model change schedules a task that reruns refresh() only while a transfer
        // panel (types 10 and 11) is shown, keeping the transferable amount current.
        marginPositionModel.changedProperty().addListener((ob, old, now) -> {
            sdSpecQuery.schedule(event -> {
                if ("margin_transfer".equals(panelType)) {
                    refresh();
                }
            });
        });
    }

    /**
     * Loads the underlying list on the executor; a failure is only logged. check() reruns when the
     * list changes or the algo tab toggles, because the ERROR_CODE decision depends on both.
     */
    private void initUnderly() {
        exe.execute(() -> {
            try {
                underlyModel.query();
            } catch (MException e) {
                logger.error("融资融券界面加载标的券失败", e);
            }
        });
        underlyModel.changedProperty().addListener((ChangeListener<Boolean>)(ob,old,newV)-> {
            check();
        });
        tabAlgo.selectedProperty().addListener((ChangeListener<Boolean>)(ob,old,newV)-> {
            check();
        });
    }


    private void initValue() {

        // Rows for single-value order types (1, 2, 3, 6); unlike the other order lists it has no
        // hboxCanBSTwo, so no second available figure is shown.
        List<Node> trade = Arrays.asList(hboxCode, hboxType, hboxPriceType, hboxPriceSpn, hboxCountSpn,
                hboxProtectedPriceSpn, hboxCanBS,hboxMount,hboxPriceMount,hboxMoneyMount);

        // Rows for direct repayment (type 14): no code, price-type or quantity row; the price
        // spinner row carries the amount.
        List<Node> cashPayOff = Arrays.asList(
                hboxType, hboxPriceSpn, hboxCanBS,hboxCanBSTwo,hboxMount,hboxPriceMount,hboxMoneyMount);

        // Rows for returning securities (type 13): code and quantity without price-type or price
        // rows.
        List<Node> voucherPayOff = Arrays.asList(
                hboxCode,hboxType,hboxCountSpn, hboxCanBS,hboxCanBSTwo,hboxMount,hboxPriceMount,hboxMoneyMount);

        List<Node> tradeTwo = Arrays.asList(hboxCode, hboxType, hboxPriceType, hboxPriceSpn, hboxCountSpn,
                hboxProtectedPriceSpn, hboxCanBS,hboxCanBSTwo, hboxMount,hboxPriceMount,hboxMoneyMount);

        // Rows for collateral transfer (types 10 and 11): fund account, securities account,
        // transferable amount and transfer amount instead of price and quantity.
        List<Node> transfer = Arrays.asList(hboxCode, hboxType, hboxFundAccount,hboxSecFundAccount,hboxCanTransfer, hboxTransfer);

        visList = Arrays.asList(canReturnCol, notReturnCol,canReturnMoneyCol,notReturnMoneyCol,canBuyCol,canSellCol,canMetalCol,posBuyavailableCol);

        panelMap.put("margin_trade", trade);
        panelMap.put("margin_trade_two", tradeTwo);
        panelMap.put("margin_cash", cashPayOff);
        panelMap.put("margin_voucher", voucherPayOff);
        panelMap.put("margin_transfer", transfer);
        // The trade rows are shown before any business type is handled.
        vboxCompent.getChildren().setAll(trade);
    }

    /**
     * Shows up to three columns and hides the rest of visList. For example (canReturnCol,
     * notReturnMoneyCol, null) leaves those two visible and hides notReturnCol, canReturnMoneyCol,
     * canBuyCol, canSellCol, canMetalCol and posBuyavailableCol; passing three nulls hides all
     * eight. Columns not in visList, such as assetCol, are left alone.
     */
    private void showTreeTableCol(TreeTableColumn<MarginAccountDistribution, Number> showOne, TreeTableColumn<MarginAccountDistribution, Number> showTwo, TreeTableColumn<MarginAccountDistribution, Number> showThree) {

        List<TreeTableColumn<MarginAccountDistribution, Number>> conts = new LinkedList<>();
        if (showOne != null) {
            conts.add(showOne);
        }
        if (showTwo != null) {
            conts.add(showTwo);
        }
        if (showThree != null) {
            conts.add(showThree);
        }
        conts.forEach(item -> item.setVisible(true));
        for (TreeTableColumn<MarginAccountDistribution, Number> col : visList) {
            if (!conts.contains(col)) {
                col.setVisible(false);
            }
        }
    }

    /**
     * Reconfigures the panel for the chosen business type: panelType, what lbCanCount and
     * lbCanCountTwo follow, button text and colour, column titles and visible columns. After the
     * switch it resets the count to 0, swaps in the rows of panelType and defers focus and check()
     * to the next pulse. An unknown code changes nothing in the switch but still resets the count
     * and reapplies the previous panel.
     */
    protected void reloadComponent() {

        if (cmbType.getValue() == null) {
            return;
        }

        switch (cmbType.getValue().getRaw()) {
            case "1"://担保品买入
                panelType = "margin_trade";
                MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canBuyProperty());
                CssUtils.addStyleClass(btnOrder, "btnRed");
                showTreeTableCol(canBuyCol, null, null);
                // The contains test is needed because type 14 removes hboxMoney; adding a node
                // that is already a child would make JavaFX throw for duplicate children.
                if(!stkPaneCommon.getChildren().contains(hboxMoney)) {
                    stkPaneCommon.getChildren().add(hboxMoney);
                    // amtMag is rebound here because the type 14 branch unbinds it and sets it
                    // invisible.
                    amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
                }
                btnOrder.setText("担保品买入");
                lbPriceMoney.setText("价格");
                lbCanOne.setText("可买");
                // Single-value types show only one available figure, so the second label is
                // unbound and hidden.
                lbCanCountTwo.textProperty().unbind();
                lbCanTwo.setVisible(false);
                lbCanCountTwo.setVisible(false);
                break;

            case "2"://担保品卖出
                panelType = "margin_trade";
                MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canSellProperty());
                CssUtils.removeStyleClass(btnOrder, "btnRed");
                showTreeTableCol(canSellCol, null, null);
                if(!stkPaneCommon.getChildren().contains(hboxMoney)) {
                    stkPaneCommon.getChildren().add(hboxMoney);
                    amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
                }
                btnOrder.setText("担保品卖出");
                lbPriceMoney.setText("价格");
                lbCanOne.setText("可卖");
                lbCanCountTwo.textProperty().unbind();
                lbCanTwo.setVisible(false);
                lbCanCountTwo.setVisible(false);
                break;
            case "3"://融资买入
                panelType = "margin_trade";
                MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canMetalProperty());
                CssUtils.addStyleClass(btnOrder, "btnRed");
                // canMetalCol is shared by types 3 and 6, so its title is set here for financing
                // buy and in case 6 for short sell.
                canMetalCol.setText("可融资买入数量");
                showTreeTableCol(canMetalCol, null, null);
                if(!stkPaneCommon.getChildren().contains(hboxMoney)) {
                    stkPaneCommon.getChildren().add(hboxMoney);
                    amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
                }
                btnOrder.setText("融资买入");
                lbPriceMoney.setText("价格");
                lbCanOne.setText(" 可融资买入数量");
                lbCanCountTwo.textProperty().unbind();
                lbCanTwo.setVisible(false);
                lbCanCountTwo.setVisible(false);
                break;
            case "6"://融券卖出
                panelType = "margin_trade";
                MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canMetalProperty());
                CssUtils.removeStyleClass(btnOrder, "btnRed");
                canMetalCol.setText("可融券卖出数量");
                showTreeTableCol(canMetalCol, null, null);
                if(!stkPaneCommon.getChildren().contains(hboxMoney)) {
                    stkPaneCommon.getChildren().add(hboxMoney);
                    amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
                }
                btnOrder.setText("融券卖出");
                lbPriceMoney.setText("价格");
                lbCanOne.setText("可融券卖出数量");
                lbCanCountTwo.textProperty().unbind();
                lbCanTwo.setVisible(false);
                lbCanCountTwo.setVisible(false);
                break;
            case "5"://卖券还款
                panelType = "margin_trade_two";
                MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canReturnQuantProperty());
                // The second figure is a money amount, so it uses the two-decimal binding rather
                // than the integer one.
                MxBindings.bindSD(lbCanCountTwo.textProperty(), marginModel.getAccDisModel().notReturnMoneyProperty(),2);
                CssUtils.removeStyleClass(btnOrder, "btnRed");
                canReturnCol.setText("可用持仓数量");
                notReturnMoneyCol.setText("融资负债金额（含费用）");
                showTreeTableCol(canReturnCol, notReturnMoneyCol, null);
                if(!stkPaneCommon.getChildren().contains(hboxMoney)) {
                    stkPaneCommon.getChildren().add(hboxMoney);
                    amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
                }
                btnOrder.setText("卖券还款");
                lbPriceMoney.setText("价格");
                lbCanOne.setText("可用持仓数量");
                lbCanTwo.setText("融资负债金额（含费用）");
                lbCanTwo.setVisible(true);
                lbCanCountTwo.setVisible(true);
                break;

            case "8"://买券还券
                panelType = "margin_trade_two";
                MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canBuyProperty());
                MxBindings.bindSi(lbCanCountTwo.textProperty(), marginModel.getAccDisModel().notReturnQuantProperty());
                CssUtils.addStyleClass(btnOrder, "btnRed");
                notReturnCol.setText("融券负债数量");
                canBuyCol.setText("可买数量");
                // Three columns here: can buy, securities debt and the account's position-buy
                // available amount.
                showTreeTableCol(canBuyCol, notReturnCol, posBuyavailableCol);
                if(!stkPaneCommon.getChildren().contains(hboxMoney)) {
                    stkPaneCommon.getChildren().add(hboxMoney);
                    amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
                }
                btnOrder.setText("买券还券");
                lbPriceMoney.setText("价格");
                lbCanOne.setText("可买数量");
                lbCanTwo.setText("融券负债数量");
                lbCanTwo.setVisible(true);
                lbCanCountTwo.setVisible(true);
                break;
            case "10":// 担保品转入
                panelType = "margin_transfer";
                // For transfers the transfer amount field is bound to the model count, so the
                // amount entered becomes marginModel's count.
                MxBindings.bindSI(txtTransfer.textProperty(), marginModel.countProperty());
                showTreeTableCol(null, null, null);
                btnOrder.setText("划转");
                lbTransferQty.setText("划入数量");
                break;
            case "11"://担保品转出
                panelType = "margin_transfer";
                MxBindings.bindSI(txtTransfer.textProperty(), marginModel.countProperty());
                showTreeTableCol(null, null, null);
                btnOrder.setText("划转");
                lbTransferQty.setText("划出数量");
                break;
            case "13"://现券还券
                panelType = "margin_voucher";
                MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canReturnQuantProperty());
                MxBindings.bindSi(lbCanCountTwo.textProperty(), marginModel.getAccDisModel().notReturnQuantProperty());
                CssUtils.addStyleClass(btnOrder, "btnRed");
                canReturnCol.setText("可用持仓数量");
                notReturnCol.setText("融券负债数量");
                showTreeTableCol(canReturnCol, notReturnCol, null);
                if(!stkPaneCommon.getChildren().contains(hboxMoney)) {
                    stkPaneCommon.getChildren().add(hboxMoney);
                    amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
                }
                btnOrder.setText("现券还券");
                lbPriceMoney.setText("价格");
                lbCanOne.setText("可用持仓数量");
                lbCanTwo.setText("融券负债数量");
                lbCanTwo.setVisible(true);
                lbCanCountTwo.setVisible(true);
                // Returning securities selects the price-type node with raw value "50", which
                // hideShow treats as limit price.
                for (MxNode node : cmbPriceType.getItems()) {
                    if ("50".equals(node.getRaw())) {
                        cmbPriceType.getSelectionModel().select(node);
                        break;
                    }
                }
                break;
            case "14"://直接还款
                panelType = "margin_cash";
                MxBindings.bindSD(lbCanCount.textProperty(), marginModel.getAccDisModel().notReturnMoneyProperty(),2);
                MxBindings.bindSD(lbCanCountTwo.textProperty(), marginModel.getAccDisModel().canReturnMoneyProperty(),2);
                CssUtils.addStyleClass(btnOrder, "btnRed");
                canReturnMoneyCol.setText("可用金额");
                notReturnMoneyCol.setText("融资负债金额（含费用）");
                showTreeTableCol(canReturnMoneyCol, notReturnMoneyCol, null);
                // Direct repayment has no security: doChange(null, "") clears the RefItem, inputs
                // and model, and with an empty text it does not call check().
                doChange(null,"");
                btnOrder.setText("直接还款");
                lbPriceMoney.setText("金额");
                lbCanOne.setText("融资负债金额（含费用）");
                lbCanTwo.setText("可用金额");
                txtCode.setText("");
                // hboxMoney leaves the stack and amtMag is unbound first, because setVisible on a
                // bound property would throw.
                stkPaneCommon.getChildren().remove(hboxMoney);
                amtMag.visibleProperty().unbind();
                amtMag.setVisible(false);
                lbCanTwo.setVisible(true);
                lbCanCountTwo.setVisible(true);
                for (MxNode node : cmbPriceType.getItems()) {
                    if ("50".equals(node.getRaw())) {
                        cmbPriceType.getSelectionModel().select(node);
                        break;
                    }
                }
                break;

            default:
                break;
        }

        // Every business type switch starts from a zero count.
        marginModel.setCount(0L);
        vboxCompent.getChildren().setAll(panelMap.get(panelType));
        Platform.runLater(() -> {
            vboxCompent.requestFocus();
            check();
        });
    }

    /**
     * Reference items of the STOCK, BOND and FUND categories; used for suggestions and by
     * hSetPst's lookup.
     */
    protected Collection<RefItem> getRefItems() {
        return refMng.getItems(new String[]{"STOCK", "BOND", "FUND"});
    }
    // 初始化按键监听代码
    protected void initControls() {
        // Switching tabs copies the code text and RefItem user data from the tab being left to the
        // one being entered, so both fields point at the same security.
        tabMargin.selectedProperty().addListener((ob,old,now) -> {
            if(!now) {
                algoNode.txtCode.setUserData(txtCode.getUserData());
                autoCompletionAlgo.setChange (txtCode.getText());
            }else {
                txtCode.setUserData(algoNode.txtCode.getUserData());
                autoCompletionNormal.setChange( algoNode.getTxtCode().getText());
            }
        });
        //1 code
        secCvt = of.create(SecConverter.class);
        // The suggestion list is filled once here; refChangelistener refills it later.
        spCode.clearSuggestions();
        spCode.addPossibleSuggestions(getRefItems()); //查询所有数据
        autoCompletionNormal = Search.bindAutoCompletion(txtCode, spCode, secCvt);
        // A picked code is applied on the FX thread, then the quote and account tables are
        // refreshed and the layout recomputed.
        autoCompletionNormal.changedProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> {
            Platform.runLater(() -> {
                onSecurityChange(txtCode, newV);
                tableMarketBuy.refresh();
                tableMarketSell.refresh();
                acctTreeTable.refresh();
                layout();
            });
        });

        // Same wiring for the algo code field; its listener returns early unless the algo tab is
        // selected, so only the visible tab drives doChange.
        autoCompletionAlgo = Search.bindAutoCompletion(algoNode.getTxtCode(), spCode, secCvt);
        autoCompletionAlgo.changedProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> {
            Platform.runLater(() -> {
                if(!tabAlgo.isSelected()) { //仅在算法tab选中时处理
                    return;
                }
                onSecurityChange(algoNode.getTxtCode(), newV);
                tableMarketBuy.refresh();
                tableMarketSell.refresh();
                acctTreeTable.refresh();
                layout();
            });
        });

        //绑定键盘输入事件及焦点事件
        txtCode.setTextFormatter(new TextFormatter(new SecFilter("[A-Za-z0-9]*", 6))); //限制输入位数和输入
        // Tab or Enter in the code field moves focus to the next input via codeKeyPress.
        txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event -> codeKeyPress(event));
        // Losing focus with text runs check(); gaining focus selects all text.
        txtCode.focusedProperty().addListener((ob, old, newV) -> loseFocus(newV));

        // Bidirectional, so doChange writing the code and the model changing the security both
        // show up in the field.
        txtCode.textProperty().bindBidirectional(marginModel.securityProperty());
        lbName.textProperty().bindBidirectional(marginModel.nameProperty());

        //2 price
        cmbPriceType.setItems(marginModel.getPriceStg().getNodes());
        // The price-type combo and the model's price strategy stay in sync in both directions.
        cmbPriceType.valueProperty().bindBidirectional(marginModel.priceStgProperty());

        // Any price-type change clears both price fields and switches which sub-type combo is
        // shown.
        cmbPriceType.valueProperty().addListener(ob -> onPriceTypeChange()); //价格策略
        cmbPriceTypeLimited.setItems(marginModel.getPriceTypeLimitedStg().getNodes());
        cmbPriceTypeLimited.valueProperty().bindBidirectional(marginModel.priceTypeLimitedStgProperty());
        // A new limited sub-type can clear the price; see onPriceTypeLimitedChange.
        cmbPriceTypeLimited.valueProperty().addListener((ob, old, newV) -> onPriceTypeLimitedChange(newV));

        cmbPriceTypeMkt.setItems(marginModel.getPriceTypeMktStg().getNodes());
        cmbPriceTypeMkt.valueProperty().bindBidirectional(marginModel.priceTypeMktStgProperty());


        cmbPriceTypeBidAsk.setItems(marginModel.getPriceTypeBidAskStg().getNodes());
        cmbPriceTypeBidAsk.valueProperty().bindBidirectional(marginModel.priceTypeBidAskStgProperty());

        cmbPriceTypeAfterHours.setItems(marginModel.getPriceTypeAfterHours().getNodes());
        cmbPriceTypeAfterHours.valueProperty().bindBidirectional(marginModel.priceTypeAfterHoursProperty());

        //类型
        cmbType.setItems(marginModel.getBusinessType().getNodes());
        // The business type is held by the model, and the listener below reacts to it.
        cmbType.valueProperty().bindBidirectional(marginModel.businessTypeProperty());
        // Every business type change reconfigures the panel through reloadComponent.
        cmbType.valueProperty().addListener(ob -> reloadComponent());

        // Applies the price spinner control to limit input precision and length.
        ctrlPrice.ctrl(priceSpn);//控制输入精度和长度
        // change 模型层的价格改变，界面显示的价格对应
        MxBindings.bindSDTwoScale(priceSpn.getEditor().textProperty(), marginModel.priceProperty());
        //输入框获取焦点时，按tab键显示的事件
        priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> priceKeyPress(event));
        // Clicking the price editor lets the user preference decide how much of the price text is
        // selected.
        priceSpn.getEditor().setOnMouseClicked(event -> preModel.selectTwoOrAllPriceDecimal());
        // The price field starts empty rather than showing a zero.
        priceSpn.getEditor().setText("");

        ctrlPrice.ctrl(protectedPriceSpn);//控制输入精度和长度
        MxBindings.bindSD(protectedPriceSpn.getEditor().textProperty(), marginModel.priceProtectedProperty());
        protectedPriceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> priceKeyPress(event));
        protectedPriceSpn.getEditor().setOnMouseClicked(event -> preModel.selectTwoOrAllPriceDecimal());
        protectedPriceSpn.getEditor().setText("");


        // Disabling and visibility of the price inputs are bindings recomputed from the model, not
        // set once.
        priceDisableBind();
        priceVisibleBind();
        //data
        SpinnerUtils.arrowsStyle(priceSpn);
        SpinnerUtils.arrowsStyle(protectedPriceSpn);
        SpinnerUtils.arrowsStyle(quantitySpn);
        SpinnerUtils.arrowsStyle(moneySpn);
        // Each input gets a magnitude label that follows its editor text.
        TextFieldUtils.showMagnitude(amtMag, moneySpn.getEditor());
        TextFieldUtils.showMagnitude(qtyMag, quantitySpn.getEditor());
        TextFieldUtils.showMagnitude(priceMag, priceSpn.getEditor());
        TextFieldUtils.showMagnitude(protectedPriceMag, protectedPriceSpn.getEditor());

        //3 side

        setPriceUnit();
        // Initial binding for the available figure, the same one reloadComponent uses for business
        // type "1".
        MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canBuyProperty());
        //数量
        ctrlCount.ctrl(quantitySpn);
        // Quantity inputs are disabled unless the count strategy is "1".
        quantityDisableBind(); //实时判断数量输入框是否禁用
        //模型层的数量改变，影响界面显示的数量
        MxBindings.bindSI(quantitySpn.getEditor().textProperty(), marginModel.countProperty());
        //输入框获取焦点时，按tab键显示的事件
        quantitySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> Platform.runLater(() -> quantityKeyPress(event)));
        quantitySpn.getEditor().setOnMouseClicked(event -> quantitySpn.getEditor().selectAll());
        //算法
        ctrlCount.ctrl(algoNode.spnQty);
        //模型层的数量改变，影响界面显示的数量
        MxBindings.bindSI(algoNode.spnQty.getEditor().textProperty(), marginModel.countProperty());
        //输入框获取焦点时，按tab键显示的事件
        algoNode.spnQty.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> Platform.runLater(() -> quantityKeyPress(event)));
        // Clicking the algo quantity editor selects its whole text, like the main quantity editor.
        algoNode.spnQty.getEditor().setOnMouseClicked(event -> algoNode.spnQty.getEditor().selectAll());
        //占比
        countStg.setItems(marginModel.getCountStg().getNodes());
        // The listener is added before the bidirectional bind, so the initial sync from the model
        // fires it.
        countStg.valueProperty().addListener((ob, old, now) -> onCountStgChange()); //委托数量策略
        // The count strategy lives in the model; the visibility bindings below read
        // marginModel.getCountStg().
        countStg.valueProperty().bindBidirectional(marginModel.countStgProperty());
        // On key release, Tab moves focus from the strategy combo back to the code field.
        countStg.addEventFilter(KeyEvent.KEY_RELEASED, event -> cmbStgKeyPress(event));


        // A null strategy hides the row; only strategy "1" shows the quantity row.
        hboxCounts.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                (marginModel.getCountStg() == null) ? false : marginModel.getCountStg().is("1"), marginModel.countStgProperty()));
        // Percentage-based strategies share this one percentage row.
        hboxPer.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                (marginModel.getCountStg() == null) ? false : marginModel.getCountStg().is("3") || marginModel.getCountStg().is("2") || marginModel.getCountStg().is("4")|| marginModel.getCountStg().is("6")
                        || marginModel.getCountStg().is("7") || marginModel.getCountStg().is("8") || marginModel.getCountStg().is("9"),
                marginModel.countStgProperty()));
        TextFieldUtils.setLess100(txtPerCount); //可输入1-99.99
        MxBindings.bindSD(txtPerCount.textProperty(), marginModel.countPerProperty());

        // Only strategy "5" shows the money input and its magnitude label.
        hboxMoney.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                (marginModel.getCountStg() == null) ? false : marginModel.getCountStg().getRaw().equals("5"),
                marginModel.countStgProperty()));
        amtMag.visibleProperty().bind(hboxMoney.visibleProperty());

        ctrlMoney.ctrl(moneySpn);//控制输入精度和长度
        moneySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> quantityKeyPress(event));
        txtPerCount.addEventFilter(KeyEvent.KEY_PRESSED, event -> quantityKeyPress(event)); //绑定按键输入
        MxBindings.bindSDTwoScale(moneySpn.getEditor().textProperty(), marginModel.moneyProperty());
        // Seeds the money editor with grouped, two-decimal text; for example 12345.6 becomes
        // "12,345.60".
        moneySpn.getEditor().setText(String.format("%1$,.2f",marginModel.getMoney()));

        //三类型
        hboxCommAmount.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                (marginModel.getCountStg() == null) ? false : marginModel.getCountStg().getRaw().equals("5"),
                marginModel.countStgProperty()));
        // Each information row belongs to one strategy code: 5 commission amount, 2 total assets,
        // 3 can buy, 4 can sell, 6 liabilities, 7 available rate, 8 meltable and 9 margin
        // can-sell; a null strategy hides them all.
        hboxTotalAsset.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                (marginModel.getCountStg() == null) ? false : marginModel.getCountStg().getRaw().equals("2"),
                marginModel.countStgProperty()));
        hboxCanbuy.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                (marginModel.getCountStg() == null) ? false : marginModel.getCountStg().getRaw().equals("3"),
                marginModel.countStgProperty()));
        hboxCansell.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                (marginModel.getCountStg() == null) ? false : marginModel.getCountStg().getRaw().equals("4"),
                marginModel.countStgProperty()));
        hboxLiabilities.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                (marginModel.getCountStg() == null) ? false : marginModel.getCountStg().getRaw().equals("6"),
                marginModel.countStgProperty()));
        hboxAvlRate.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                (marginModel.getCountStg() == null) ? false : marginModel.getCountStg().getRaw().equals("7"),
                marginModel.countStgProperty()));
        hboxMeltable.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                (marginModel.getCountStg() == null) ? false : marginModel.getCountStg().getRaw().equals("8"),
                marginModel.countStgProperty()));
        hboxMarginCansell.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                (marginModel.getCountStg() == null) ? false : marginModel.getCountStg().getRaw().equals("9"),
                marginModel.countStgProperty()));
        // The button starts red, matching the buy-side types for which reloadComponent also adds
        // btnRed.
        CssUtils.addStyleClass(btnOrder, "btnRed");

        // A double-click on an available figure copies it into the count or price field.
        lbCanCount.setOnMouseClicked(event -> setLabelOne(event));
        lbCanCountTwo.setOnMouseClicked(event -> setLabelTwo(event));
        // Accepts a non-negative decimal without leading zeros, such as "0", "12" or "3.5" but not
        // "01", with 16 passed to MxFormatter as the limit.
        txtCanTransfer.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,})?$",  16));
        txtTransfer.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,})?$",  16));
        // The transferable amount is computed by refresh(), not typed.
        txtCanTransfer.setEditable(false);
        cmbFundAccount.getSelectionModel().selectedItemProperty().addListener((ob, oldValue, newValue) -> {
            if (newValue!=null) {
                selectSecAccount(newValue);
            }
        });
        // Fund accounts come from ccsAccountMap; on failure the error is logged and both account
        // combos stay empty. When accounts exist the first one is selected, which fills
        // cmbSecAccount.
        try {
            accountMap = ccsAccountMap.getAccountMap();
            Set<CcsFundAccount> keySet = accountMap.keySet();
            ObservableList<FundAccount> ccsAccounts = FxUtils.newList();
            if (!keySet.isEmpty()) {
                ccsAccounts.addAll(keySet);
                cmbFundAccount.setItems(ccsAccounts);
                cmbFundAccount.getSelectionModel().select(0);
            }
        } catch (MException | Exception e) {
            logger.error("融资融券加载担保品划转资金账号和股东代码失败",e);
        }
    }

    /**
     * Fills cmbSecAccount with the fund account's securities accounts. When a security with a
     * non-empty code is chosen, only accounts on its market are kept; otherwise accounts on XSHE
     * or XSHG are kept. A fund account with no list returns and leaves the previous items in
     * place.
     */
    private void selectSecAccount(FundAccount account) {
        List<SecAccount> list = accountMap.get(account);
        if (list == null||list.isEmpty()) {
            return;
        }
        ObservableList<SecAccount> ccsSecAccounts = FxUtils.newList();
        // 如果已经选择证券代码则只需显示配置了此交易所股东账户
        if (marginModel.getMI().getRefItem() != null && !marginModel.getMI().getRefItem().getCode().isEmpty()) {
            ccsSecAccounts.addAll(list.stream()
                    .filter(item -> marginModel.getMI().getRefItem().getMarket().equals(item.getExchange().getRaw()))
                    .collect(Collectors.toList()));
        } else {
            ccsSecAccounts.addAll(list.stream()
                    .filter(item -> "XSHE".equals(item.getExchange().getRaw())
                            || "XSHG".equals(item.getExchange().getRaw()))
                    .collect(Collectors.toList()));
        }
        cmbSecAccount.getItems().clear();
        cmbSecAccount.setItems(ccsSecAccounts);
        cmbSecAccount.getSelectionModel().select(0);
    }

    /**
     * Computes the transferable amount shown in txtCanTransfer; it needs a chosen security and
     * securities account. Type 10 asks ccsPositionModel for the can-sell amount; type 11 needs
     * exactly one selected tree entry and reads its position's secAvail. The text comes from
     * Double.toString, so 1000 shows as "1000.0".
     */
    @FXML
    private void refresh() {
        if (marginModel.getMI().getRefItem() == null) {
            return;
        }
        if (cmbSecAccount.getSelectionModel().getSelectedItem() == null) {
            return;
        }

        String type = marginModel.getBusinessType().getRaw();
        if ("10".equals(type)) {
            //担保品转入
            double canSell = ccsPositionModel.getCanSell(cmbSecAccount.getSelectionModel().getSelectedItem(),
                    marginModel.getMI().getRefItem().getCode());
            txtCanTransfer.setText(Double.toString(canSell));

        } else if ("11".equals(type)) {
            // 担保品转出

            if (marginModel.getAccDisModel().getSelectedNum() == 1) {
                MarginAccountDistribution selectSecAccount = marginModel.getAccDisModel().getSelectSecAccount();
                if (selectSecAccount == null) {
                    txtCanTransfer.setText("0");
                    return;
                }
                // Positions are keyed by the external securities account id, a comma and the
                // security code.
                Position position = marginPositionModel.getMapList().get(selectSecAccount.getSecAcc().getExtSecAccntId() + "," + marginModel.getMI().getRefItem().getCode());
                if (position != null) {
                    double canSell = position.getSecAvail();
                    txtCanTransfer.setText(Double.toString(canSell));
                } else {
                    txtCanTransfer.setText("0");
                }

            } else {
                txtCanTransfer.setText("0");
            }
        }
    }

    /**
     * Only a double-click with a business type set acts. The label's grouping commas are stripped,
     * so "1,200" becomes 1200 and is set as the count; for type 14 the text is parsed as a double
     * and set as the price, which holds the repayment amount. Types 10 and 11 fall through to
     * default and do nothing.
     */
    private void setLabelOne(MouseEvent event) {//双击填充数量
        if (event.getClickCount() != 2 || marginModel.getBusinessType() == null) {
            return;
        }
        String count;
        switch (marginModel.getBusinessType().getRaw()) {
            case "1":
            case "2": // 担保品卖出
            case "3"://融资买入
            case "6": //融券卖出
                count = lbCanCount.getText().replaceAll(",","");
                if(!StringUtils.isEmpty(count)) {
                    setCount(Long.valueOf(count));
                }
                break;
            case "5":
                String canReturnCount = lbCanCount.getText().replaceAll(",","");
                if(!StringUtils.isEmpty(canReturnCount)) {
                    setCount(Long.valueOf(canReturnCount));
                }
                break;
            case "8"://买券还券
                String canBuyCount = lbCanCount.getText().replaceAll(",","");
                if(!StringUtils.isEmpty(canBuyCount)) {
                    setCount(Long.valueOf(canBuyCount));
                }

                break;
            case "13": //现券还券
                String canReturnCount1 = lbCanCount.getText().replaceAll(",","");
                if(!StringUtils.isEmpty(canReturnCount1)) {
                    setCount(Long.valueOf(canReturnCount1));
                }
                break;
            case "14"://直接还款
                String price = lbCanCount.getText().replaceAll(",","");
                if(!StringUtils.isEmpty(price)) {
                    setPrice(Double.valueOf(price));
                }

                break;
            default:
                break;
        }
    }
    /**
     * Handles the second figure the same way: count for types 8 and 13, price for type 14; other
     * types, including 5, do nothing.
     */
    private void setLabelTwo(MouseEvent event) {//双击填充数量
        if (event.getClickCount() != 2 || marginModel.getBusinessType() == null) {
            return;
        }
        String count;
        switch (marginModel.getBusinessType().getRaw()) {
        case "8":// 买券还券
                    count = lbCanCountTwo.getText().replaceAll(",","");


            if(!StringUtils.isEmpty(count)) {
                setCount(Long.valueOf(count));
            }

            break;
        case "13": //现券还券

            String noReturnCount = lbCanCountTwo.getText().replaceAll(",","");
            if(!StringUtils.isEmpty(noReturnCount)) {
                setCount(Long.valueOf(noReturnCount));
            }

            break;
        case "14":// 直接还款
            String price1 = lbCanCountTwo.getText().replaceAll(",","");
            if(!StringUtils.isEmpty(price1)) {
                setPrice(Double.valueOf(price1));
            }
            break;
        default:
            break;
        }
    }

    /**
     * Builds the five-level quote tables from mktItem's buy and sell lists; cells read mktItem to
     * style prices and counts.
     */
    protected void createMarketTable() {

        //报价列
        indexBuy.setCellValueFactory(data -> new ReadOnlyStringWrapper("买" + StringUtils.numToChinese(
                tableMarketBuy.getItems().indexOf(data.getValue()) + 1)));
        mktBuyPrice.setCellFactory(column -> new PriceCell(mktItem));
        mktBuyPrice.setCellValueFactory(data -> data.getValue().priceStrProperty());
        colBuyCount.setCellFactory(column -> new HandicapCountCell(mktItem));
        colBuyCount.setCellValueFactory(data -> data.getValue().countProperty());

        colSellOrder.setCellFactory(column -> new HandicapOrderCell(mktItem));
        colBuyOrder.setCellFactory(column -> new HandicapOrderCell(mktItem));
        colSellOrder.setCellValueFactory(data -> data.getValue().orderProperty());
        colBuyOrder.setCellValueFactory(data -> data.getValue().orderProperty());
        // Picking a quote row copies its price into the order price and then clears the selection.
        tableMarketBuy.getSelectionModel().selectedItemProperty()
                .addListener((ob, old, now) -> onItemSelected(now));
        tableMarketBuy.setItems( mktItem.getListBuyHandicap());
        tableMarketBuy.setPlaceholder(new Label());

        indexSell.setCellValueFactory(data -> new ReadOnlyStringWrapper("卖" + StringUtils.numToChinese(tableMarketSell.getItems().size()
                - tableMarketSell.getItems().indexOf(data.getValue()))));
        mktSellPrice.setCellFactory(column -> new PriceCell(mktItem));
        mktSellPrice.setCellValueFactory(data -> data.getValue().priceStrProperty());
        colSellCount.setCellFactory(column -> new HandicapCountCell(mktItem));
        colSellCount.setCellValueFactory(data -> data.getValue().countProperty());
        tableMarketSell.getSelectionModel().selectedItemProperty()
                .addListener((ob, old, now) -> onItemSelected(now));
        // The sell list is shown in descending index order; the comparator returns -1 when h1's
        // index is larger and 1 otherwise.
        SortedList<HandicapInfo> sell=mktItem.getListSellHandicap().sorted((h1,h2) -> {
            return h1.getIndex()>h2.getIndex() ? -1 : 1;
        });
        tableMarketSell.setItems(sell);
        tableMarketSell.setPlaceholder(new Label());

        // Clicking the latest, upper-limit or lower-limit price passes it to setPrice, which
        // applies it only for limit-style prices.
        lbLatest.setOnMouseClicked( event -> {setPrice(mktItem.getNowPrice());}); //点击填充面输入框
        lbUpLimit.setOnMouseClicked( event -> {setPrice(mktItem.getUpLimitPrice());}); //点击填充面输入框
        lbDownLimit.setOnMouseClicked( event -> {setPrice(mktItem.getDownLimitPrice());}); //点击填充面输入框
        //最新价的可显示状态
        lbLatest.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                mktItem.getNowPrice() != 0 && !mktItem.isClear(), mktItem.changedProperty()));
        lbRate.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                mktItem.getNowPrice() != 0 && !mktItem.isClear(), mktItem.changedProperty()));
        //上涨的可显示状态
        CssUtils.makeRise(lbUpLimit);
        CssUtils.makeFall(lbDownLimit);
        // Price limits are hidden for bonds, for an invalid security and when the limit is 0.
        lbUpLimit.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                (!mktItem.isClear() && !marginModel.isBond() && marginModel.isValidRef() && mktItem.getUpLimitPrice() != 0), mktItem.changedProperty()));
        lbDownLimit.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                (!mktItem.isClear() && !marginModel.isBond() && marginModel.isValidRef() && mktItem.getDownLimitPrice() != 0), mktItem.changedProperty()));

        MxBindings.percentBinding(lbRate.textProperty(), mktItem.pctProperty(), 2);
        Tooltip tooltip = new Tooltip();
        tooltip.textProperty().bind(lbRate.textProperty());
        lbRate.setTooltip(tooltip);

        // On every change-percent update the latest price and rate labels are recoloured against
        // the close price and sign.
        mktItem.pctProperty().addListener(obs -> {
            CssUtils.checkPrice(lbLatest, mktItem.getClosePrice(), mktItem.getNowPrice());
            CssUtils.checkPct(lbRate, mktItem.pctProperty().getValue());
        });
    }

    /**
     * Wires distribution and account-filter choosers, the account count and search fields, and one
     * cell value factory per tree column, then sets the tree root and the context menu.
     */
    protected void createAcctTree() {

        cmbDist.setItems(marginModel.getDistStg().getNodes());
        cmbDist.valueProperty().bindBidirectional(marginModel.distStgProperty());

        cmbAccFilter.setItems(marginModel.getAccFilterStg().getNodes());
        cmbAccFilter.valueProperty().bindBidirectional(marginModel.accFilterStgProperty());
        // The partial-count box is hidden while the account filter raw value is "1".
        hBoxPartlyAccCount.visibleProperty().bind(Bindings.createBooleanBinding(() -> !marginModel.getAccFilterStg().getRaw().equals("1"), marginModel.accFilterStgProperty()));
        MxBindings.bindSI(lbSecAccCount.textProperty(), marginModel.getAccDisModel().effectiveSecAccCountProperty());
        MxBindings.bindSI(textAccCount.textProperty(), marginModel.getAccDisModel().customSecAccCountProperty());
        // TradeAcctCountFilter is given the effective account count, against which the custom
        // count can be checked.
        textAccCount.setTextFormatter(new TextFormatter(new TradeAcctCountFilter(true, 9, marginModel.getAccDisModel().effectiveSecAccCountProperty())));
        txtSearch.textProperty().bindBidirectional(marginModel.getAccDisModel().searchSecProperty());
        // Search accepts only letters and digits, limited by the 16 passed to MxFormatter.
        txtSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]+",  16)); //搜索框只可输入字母和数字

        accountCol.setCellValueFactory(data -> data.getValue().getValue().accProperty());
        accountCol.setCellFactory(column -> new AccountCollapseCell<>());

        secAcctCol.setCellValueFactory(data -> data.getValue().getValue().secAccProperty());
        // Rows without a fund account get a constant 0 property so the cell has something to show;
        // MoneyCell blanks securities-account rows anyway.
        availableCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0) : data.getValue().getValue().getAcc().availableNewProperty());
        availableCol.setCellFactory(column ->  new MoneyCell(2));
        posBuyavailableCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0) : data.getValue().getValue().getAcc().posBuyAvlProperty());
        posBuyavailableCol.setCellFactory(column -> new MoneyCell(2));
        // The can-return-money column shows the same availableNew value as availableCol.
        canReturnMoneyCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0) : data.getValue().getValue().getAcc().availableNewProperty());
        canReturnMoneyCol.setCellFactory(column -> new MoneyCell(2));
        availableColMargin.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0) : data.getValue().getValue().getAcc().marginAvlNewProperty());//可用保证金
        availableColMargin.setCellFactory(column -> new MoneyCell(2));
        canBuyCol.setCellValueFactory(data -> data.getValue().getValue().canBuyProperty());
        canBuyCol.setCellFactory(column -> new NumberTreeTableCell());
        canSellCol.setCellValueFactory(data -> data.getValue().getValue().canSellProperty());
        canSellCol.setCellFactory(column -> new NumberTreeTableCell());
        canReturnCol.setCellValueFactory(data -> data.getValue().getValue().canReturnCountProperty());
        canReturnCol.setCellFactory(column ->  new NumberTreeTableCell());
        notReturnCol.setCellValueFactory(data -> data.getValue().getValue().getAcc()== null ? new SimpleDoubleProperty(0) : data.getValue().getValue().notReturnCountProperty());
        notReturnCol.setCellFactory(column -> new NumberTreeTableCell());
        notReturnMoneyCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0) : data.getValue().getValue().notReturnPriceProperty());
        notReturnMoneyCol.setCellFactory(column -> new MoneyCell(2));
        canMetalCol.setCellValueFactory(data -> data.getValue().getValue().getAcc()== null ? new SimpleDoubleProperty(0) : data.getValue().getValue().canMeltableCountProperty());
        canMetalCol.setCellFactory(column -> new NumberTreeTableCell());
        assetCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0) : data.getValue().getValue().getAcc().totalAssetNewProperty());
        assetCol.setCellFactory(column -> new MoneyCell(2));

        ftotalDebtsCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0) : data.getValue().getValue().getAcc().ftotalDebtsNewProperty());
        ftotalDebtsCol.setCellFactory(column -> new MoneyCell(2));
        dtotalDebtsCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0) : data.getValue().getValue().getAcc().dtotalDebtsNewProperty());
        dtotalDebtsCol.setCellFactory(column -> new MoneyCell(2));
        fcreditAvlCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0) : data.getValue().getValue().getAcc().fcreditAvlNewProperty());
        fcreditAvlCol.setCellFactory(column -> new MoneyCell(2));
        dcreditAvlCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0) : data.getValue().getValue().getAcc().dcreditAvlNewProperty());
        dcreditAvlCol.setCellFactory(column -> new MoneyCell(2));

        // Weight is editable only on securities-account rows, which WeightCell enforces.
        weightCol.setCellValueFactory(data -> data.getValue().getValue().weightProperty());
        weightCol.setCellFactory(column -> new WeightCell(0));
        amountCol.setCellValueFactory(data -> data.getValue().getValue().countProperty());
        amountCol.setCellFactory(column -> new NumberTreeTableCell());

        // Checkbox cells keep each row's selection in sync with its parent and children.
        checkBoxCol.setCellFactory(checkBoxFactory);
        acctTreeTable.setRoot(marginModel.getAccDisModel().getRoot());
        // The hidden root makes fund accounts the top-level rows.
        acctTreeTable.setShowRoot(false);
        acctTreeTable.sort();
        acctTreeTable.refresh();
        acctTreeTable.setPlaceholder(new Label());

        // The table is editable, but every figure column except weight and amount is made
        // read-only below.
        acctTreeTable.setEditable(true);
        availableCol.setEditable(false);
        assetCol.setEditable(false);
        availableColMargin.setEditable(false);
        ftotalDebtsCol.setEditable(false);
        dtotalDebtsCol.setEditable(false);
        fcreditAvlCol.setEditable(false);
        dcreditAvlCol.setEditable(false);
        canBuyCol.setEditable(false);
        canSellCol.setEditable(false);
        canReturnCol.setEditable(false);
        notReturnCol.setEditable(false);
        canReturnMoneyCol.setEditable(false);
        notReturnMoneyCol.setEditable(false);
        canMetalCol.setEditable(false);

        //右键菜单
        ContextMenu menu = new ContextMenu();
        // Context menu: copy writes the tree as tab-separated text for the current business type;
        // refresh reloads the distribution model.
        MenuItem itemCopy = new MenuItem("复制");
        MenuItem itemRefresh = new MenuItem("刷新");
        menu.getItems().add(itemCopy);
        menu.getItems().add(itemRefresh);
        acctTreeTable.setContextMenu(menu);
        itemRefresh.setOnAction(event -> marginModel.getAccDisModel().refresh());
        itemCopy.setOnAction(event -> copy());

        acctTreeSupplement();
    }

    /**
     * Enables the distribution chooser only for count strategies "1" and "5" and lays out the
     * column widths.
     */
    protected void acctTreeSupplement(){
        marginModel.countStgProperty().addListener((InvalidationListener) ob -> {
            if(marginModel.getCountStg() == null) {
                return;
            }
            String stg = marginModel.getCountStg().getRaw();
            if (stg.equals("1") || stg.equals("5")) {//根据账号权益
                cmbDist.setDisable(false);
            } else {
                cmbDist.setDisable(true);
            }
        });
        TableUtils.orgnizeClmWidth(acctTreeTable);
    }

    // 刷新UI
    protected void onRefChange() {

        // Runs after the RefItem changes and rebinds the limit and latest labels to the new item's
        // price unit; it expects mktItem to hold a RefItem at this point.
        TradeBindings.priceBinding(lbUpLimit.textProperty(), mktItem.upLimitPriceProperty(), mktItem.getRefItem().priceUnitProperty());
        TradeBindings.priceBinding(lbDownLimit.textProperty(), mktItem.downLimitPriceProperty(), mktItem.getRefItem().priceUnitProperty());
        TradeBindings.priceBinding(lbLatest.textProperty(), mktItem.nowPriceProperty(), mktItem.getRefItem().priceUnitProperty());
        changeUnit();

    }

    /**
     * Picks the unit text: "手" for Shanghai bonds, "张" for other bonds, "股" for stocks, "份" for
     * funds and empty otherwise. The buy unit goes into both count controls, and the text is
     * copied to the algo node.
     */
    private void changeUnit() {
        lbUnit.setText("");
        ctrlCount.setUnit(mktItem.getRefItem().getBuyUnit());
        algoNode.ctrlCount.setUnit(mktItem.getRefItem().getBuyUnit());
        if (marginModel.isBond()) {
            if (marginModel.isSHbond()) {
                lbUnit.setText("手");
            } else {
                lbUnit.setText("张");
            }
        } else if (marginModel.isStock()) {
            lbUnit.setText("股");
        } else if (marginModel.isFund()) {
            lbUnit.setText("份");

        }
        algoNode.lbUnit.setText(lbUnit.getText());
    }

    /**
     * On each market update a bid/ask price type recomputes its price from the new quote; then the
     * name label is checked again.
     */
    protected void onMktItemChange() {
        if (marginModel.isBidAskPrice()) {
            marginModel.setBidAskPrice();
        }
        check();
    }

    /**
     * Old prices are cleared because they may not fit the new price type.
     */
    protected void onPriceTypeChange() {
        priceSpn.getEditor().clear(); //清空价格
        protectedPriceSpn.getEditor().clear();
        hideShow();
    }

    //根据价格类型切换显示的下拉框
    private void hideShow() {
        // One sub-type combo is shown per price type: "49" shows the market combo, "50" the
        // limited one, "0" the bid/ask one, and any other value the after-hours one. A null type
        // leaves the visibility as it is.
        if(cmbPriceType.getValue() == null) {
            return;
        }

        if (cmbPriceType.getValue().is("49")) {
            cmbPriceTypeMkt.setVisible(true);
            cmbPriceTypeLimited.setVisible(false);
            cmbPriceTypeBidAsk.setVisible(false);
            cmbPriceTypeAfterHours.setVisible(false);
        } else if (cmbPriceType.getValue().is("50")) { //限价
            cmbPriceTypeLimited.setVisible(true);
            cmbPriceTypeMkt.setVisible(false);
            cmbPriceTypeBidAsk.setVisible(false);
            cmbPriceTypeAfterHours.setVisible(false);
        } else if (cmbPriceType.getValue().is("0")) { //对手方最优价格
            cmbPriceTypeBidAsk.setVisible(true);
            cmbPriceTypeLimited.setVisible(false);
            cmbPriceTypeMkt.setVisible(false);
            cmbPriceTypeAfterHours.setVisible(false);
        } else {
            cmbPriceTypeBidAsk.setVisible(false);
            cmbPriceTypeLimited.setVisible(false);
            cmbPriceTypeMkt.setVisible(false);
            cmbPriceTypeAfterHours.setVisible(true);
        }
    }

    private void onCountStgChange() {
    }
    //失去对焦触发的事件
    private void loseFocus(Boolean val) {
        // Leaving a non-empty code field triggers the delayed check(); gaining focus selects the
        // whole code.
        if (!val && txtCode.getText().length() > 0) {
            check();
        } else if (val) {
            Platform.runLater(() -> {txtCode.selectAll();}); //选中输入框中所有文本
        }
    }

    /**
     * Syncs both code fields to the field that changed, takes the RefItem left in that field's
     * user data (by autocompletion or hSetPst) and runs doChange, logging how many milliseconds it
     * took.
     */
    protected void onSecurityChange(TextField txtCode,String newText) {
        this.txtCode.setText(txtCode.getText());
        algoNode.txtCode.setText(txtCode.getText());
        RefItem refItem = null;
        Object obj = txtCode.getUserData();
        if (obj instanceof RefItem) {
            refItem = RefItem.class.cast(obj);
        }

        long beginChange = System.currentTimeMillis();
        doChange(refItem ,newText);
        logger.info("dochange:" + (System.currentTimeMillis() - beginChange));
    }

    /**
     * For a market price type the model computes its automatic price; once that price is positive,
     * priceSettle stops further recalculation until the next security change.
     */
    protected void setPrePrice() {
        //模式2：根据用户预设默认价格
            if (marginModel.isMktPrice() && !priceSettle) {//2.1 对手方最优或市价 在收到有效行情后自动结算为对手方最优限价/市价
                marginModel.setMktPrice();
                if (marginModel.getPrice() > 0) {
                    priceSettle = true;
                }
                return;
            } else if (!(marginModel.getPrice() > 0) && !priceSpn.isDisabled() && !priceSettle) {
                return;
            }
    }


    /**
     * Order is important: the RefItem goes into the market item first so isValidRef reflects the
     * new security, then inputs and model are cleared and priceSettle reset. A null item clears
     * the algo name. Transfer panels refresh the securities accounts because their filter depends
     * on the market. check() runs only for text of six or more characters, then valid securities
     * get the repo rule and a preset price.
     */
    protected void doChange(RefItem refItem,String newText) {
        marginModel.getMI().setRefItem(refItem);
        quantitySpn.getEditor().clear();//数量清空

        priceSpn.getEditor().clear(); //清空原价
        protectedPriceSpn.getEditor().clear();
        if (marginModel.isValidRef()) {
            // The price spinner takes the decimal places of the new security.
            ctrlPrice.setScale(refItem.getScale());
        }

        marginModel.clearAll(); //清空保存模型层的数据
        marginModel.onSecChange();//切换股票 ， 数量归空 ， 表格数据归空
        priceSettle = false;
        if (refItem != null) {
            txtCode.textProperty().set(refItem.getCode());//修改文本信息
            algoNode.txtCode.textProperty().set(refItem.getCode());//修改文本信息
        } else {
            algoNode.lbName.setText("");
        }
        algoNode.refItem = refItem;

        //切换证券的时候更新表格中的证券账户的数据
        if ("margin_transfer".equals(panelType) && cmbFundAccount.getSelectionModel().getSelectedItem() != null) {
            selectSecAccount(cmbFundAccount.getSelectionModel().getSelectedItem());
        }

        txtCode.selectEnd();
        txtCode.deselect();
        algoNode.txtCode.selectEnd();
        algoNode.txtCode.deselect();
        if (newText.length() >= 6) {//检查标的券界面及名称
            check();
        }
        if (marginModel.isValidRef()) {
            checkRepo();
            setPrePrice();
        }
        layout();
    }

    /**
     * For a REPO security the first count strategy is forced and the chooser locked; other types
     * unlock it.
     */
    protected void checkRepo() {
        if ("REPO".equals(marginModel.getValidRef().getType())) {
            countStg.getSelectionModel().selectFirst();
            countStg.setDisable(true);
        } else {
            countStg.setDisable(false);
        }
    }

    /**
     * Returns unless newV.getNode("3") is non-null; when the chosen node is "3" (本方最优) the typed
     * price is cleared.
     */
    protected void onPriceTypeLimitedChange(MxNode newV) {
        if (newV == null) {
            return;
        }
        if (newV.getNode("3") == null) {//本方最优
            return;
        }
        if (newV.is("3")) {
            priceSpn.getEditor().clear();
        }
    }

    /**
     * Both quantity spinners are disabled unless the count strategy is "1"; a null strategy leaves
     * them enabled.
     */
    protected void quantityDisableBind() {
        quantitySpn.disableProperty().bind(Bindings.createBooleanBinding(() ->
                (marginModel.getCountStg() == null) ? false : !marginModel.getCountStg().is("1"), marginModel.countStgProperty()));
        algoNode.spnQty.disableProperty().bind(Bindings.createBooleanBinding(() ->
                (marginModel.getCountStg() == null) ? false : !marginModel.getCountStg().is("1"), marginModel.countStgProperty()));
    }

    //价格输入框实时判断显示
    protected void priceDisableBind() {
        // Disabled when the price type is neither limit nor after-hours, when the limit type is
        // unlimited, or for type 14 with any count strategy other than "5". For example type 14
        // with strategy "1" disables it even under a limit price.
        priceSpn.disableProperty().bind(Bindings.createBooleanBinding(() -> ((!marginModel.isLimitPrice() && !marginModel.isAfterHoursPrice())) ||
                        marginModel.isUnlimited() || (marginModel.getBusinessType() != null && marginModel.getCountStg() != null && (!marginModel.getCountStg().is("5")) && ("14".equals(marginModel.getBusinessType().getRaw()))),
                marginModel.priceStgProperty(),
                marginModel.priceTypeLimitedStgProperty(),
                marginModel.countStgProperty(), marginModel.businessTypeProperty())
        );
    }

    protected void priceVisibleBind() {
        priceSpn.getEditor()
                .visibleProperty()
                .bind(Bindings.createBooleanBinding(
                        () -> {
                            // The editor is visible for no price type yet, or for raw types "50",
                            // "0" and "99".
                            if (cmbPriceType.getValue() == null) {
                                return true;
                            }

                            return cmbPriceType.getValue().is("50") || cmbPriceType.getValue().is("0") || cmbPriceType.getValue().is("99");
                        }, cmbPriceType.valueProperty()));


        // Protected-price row appears only for raw type "49" on a STAR security; it also listens
        // to market changes because the security can change while the type stays the same.
        hboxProtectedPriceSpn.visibleProperty()
                .bind(Bindings.createBooleanBinding(
                        () -> {
                            if (cmbPriceType.getValue() == null) {
                                return false;
                            }
                            if (cmbPriceType.getValue().is("49") && marginModel.isStar()) {
                                return true;
                            } else {
                                return false;
                            }
                        }, cmbPriceType.valueProperty(), mktItem.changedProperty()));


    }
    //查询界面及相应的代码
    private void check() {
        // Runs once 500 ms later on a daemon timer that cancels itself. A code shorter than six
        // characters just enables the order button. Otherwise, on the FX thread: no usable RefItem
        // gives INVALID_CODE; a stopped security shows its status; a code outside the underlying
        // list gives ERROR_CODE for types 3, 6, 8 and 13 or on the algo tab; else the name is
        // shown. The ERROR_CODE branches leave the buttons as they were.
        Timer timer = new Timer(true);
        TimerTask task= new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if(txtCode.getText().length() < 6) {
                    btnOrder.setDisable(false);
                    return;
                }
                RefItem ref = mktItem.getRefItem();
                Platform.runLater(() -> {
                    if (ref != null && !ref.getName( ).equals( "")&&marginModel.getValidRef() != null) {
                        if (mktItem.getStop().getValue()) {
                            lbName.setText(mktItem.getStatus());
                            btnOrder.setDisable(false);
                            algoNode.lbName.setText(mktItem.getStatus());
                            algoNode.btnOrder.setDisable(false);
                        } else if (!underlyModel.isUnderlying(ref.getCode() + MarketUtils.getMarketNameById(ref.getMarket()))
                                && marginModel.getBusinessType() !=null
                                && ("3".equals(marginModel.getBusinessType().getRaw())
                                || "6".equals(marginModel.getBusinessType().getRaw())
                                || "8".equals(marginModel.getBusinessType().getRaw())
                                || "13".equals(marginModel.getBusinessType().getRaw()))) {
                            lbName.setText(ERROR_CODE);
                        }else if (!underlyModel.isUnderlying(ref.getCode()+ MarketUtils.getMarketNameById(ref.getMarket()))
                                && tabAlgo.selectedProperty().get()) {
                            algoNode.lbName.setText(ERROR_CODE);
                        }else {
                            lbName.setText(ref.getName());
                            btnOrder.setDisable(false);
                            algoNode.lbName.setText(ref.getName());
                            algoNode.btnOrder.setDisable(false);

                        }
                    } else {
                        lbName.setText(INVALID_CODE);
                        btnOrder.setDisable(false);
                        algoNode.lbName.setText(INVALID_CODE);
                        algoNode.btnOrder.setDisable(false);
                    }
                });
            }
        };

        timer.schedule(task,500);
    }


    //设置委托价格的单位
    protected void setPriceUnit() {
        // Default unit text; changeUnit replaces it once a security is chosen.
        lbUnit.setText("股");
    }
    //下单确认弹窗验证方法
    public boolean valid() {

        // Checks stop at the first failure, which alert.check reports as a warning. Transfers need
        // at most one selected account and a non-zero amount; a valid security is needed except
        // for type 14; prices are checked except for transfers; at least one account must be
        // selected. The count must be valid except for 14, 10 and 11. STAR market orders need a
        // protected price strictly between 0 and 10000, so 10000 fails. A business type must be
        // set.
        String type = marginModel.getBusinessType().getRaw();
        String tip0 = "只能选择一个资金账号或股东代码";
        if ("10".equals(type) || "11".equals(type)) {

            if (!alert.check(marginModel.getAccDisModel().getSelectedNum() <= 1, AlertType.WARNING, tip0)) {
                return false;
            }

            if (!alert.check(!txtTransfer.getText().isEmpty()&&!txtTransfer.getText().equals("0"), AlertType.WARNING, "请输入划转数量")) {
                return false;
            }

        }

        String tip1 = "请输入有效代码";
        if (!alert.check(marginModel.isValidRef()||"14".equals(marginModel.getBusinessType().getRaw()), AlertType.WARNING, tip1)) {
            return false;
        }

        if (!("10".equals(type) ||"11".equals(type)) && !priceValid()) {
            return false;
        }
        String tip4 = "未选择证券账号";
        if (!alert.check(marginModel.getAccDisModel().getSelectedNum() >= 1, AlertType.WARNING, tip4)) {
            return false;
        }

        String tip5 = "交易数量不合法";
        if (!alert.check(marginModel.getCount() >= 0 && marginModel.getAccDisModel().isCountValid() ||
                ("14".equals(marginModel.getBusinessType().getRaw()))
                || ("10".equals(marginModel.getBusinessType().getRaw()))
                || ("11".equals(marginModel.getBusinessType().getRaw())), AlertType.WARNING, tip5)) {
            return false;
        }

        String tip6 = "保护价格需要大于0，小于1万元，请重新输入";
        if (!alert.check(!marginModel.isStar()||!marginModel.isMktPrice() || (marginModel.isStar() && marginModel.getPriceProtected()>0&&marginModel.getPriceProtected()<10000), AlertType.WARNING, tip6)) {
            return false;
        }

        return true;
    }
    //验证数据的合法性
    protected boolean priceValid() {
        // Type 14 needs a positive price, which is the repayment amount. Other types pass when the
        // price type is neither limit nor after-hours, when unlimited, when the price is positive,
        // or for type 13.
        String tip3 = "未输入价格";
        if ("14".equals(marginModel.getBusinessType().getRaw())) {
            if (!alert.check(marginModel.getPrice() > 0, AlertType.WARNING, tip3)) {
                return false;
            }
        } else if (!alert.check(!marginModel.isLimitPrice()&&!marginModel.isAfterHoursPrice() || marginModel.isUnlimited() || marginModel.getPrice() > 0 ||
                "13".equals(marginModel.getBusinessType().getRaw()), AlertType.WARNING, tip3)) {
            return false;
        }
        return true;
    }

    //下单弹窗上的证券账号汇总展示
    protected String getOrderInfo() {
        // Builds one line per valid securities account, each starting with a newline: "账号", the
        // investor id, "委托数量" and the count.
        StringBuilder info = new StringBuilder();
        for (MarginAccountDistribution acc : marginModel.getAccDisModel().getValidSecAcc()) {
            info.append("\n账号 " + acc.getSecAcc().getInverstorSecId() + " 委托数量 " + acc.getCount());
        }
        return info.toString();
    }

    //下单方法
    @FXML
    public void order() {
        // Transfers must have a securities account chosen, and its investor id goes to the model;
        // other types clear that id. After valid(), a STAR market order whose protected price
        // exceeds a positive upper limit needs an extra confirmation.
        String type = marginModel.getBusinessType().getRaw();
        if ("10".equals(type) ||"11".equals(type)) {
            if (!alert.check(cmbSecAccount.getSelectionModel().getSelectedItem() != null, AlertType.WARNING, "未选择股东代码")) {
                return;
            }
            marginModel.setTransferSecAccountId((cmbSecAccount.getSelectionModel().getSelectedItem()).getInverstorSecId());
        } else {
            marginModel.setTransferSecAccountId("");
        }

        marginModel.getAccDisModel().getValidSecAcc();
        if (valid()) {//验证

            if(marginModel.isStar()&&marginModel.isMktPrice()&&mktItem.getUpLimitPrice()>0&&marginModel.getPriceProtected()>mktItem.getUpLimitPrice()){
                if (!alert.alert(AlertType.CONFIRMATION, "您输入的保护价格大于涨停价格，是否继续委托？")) {
                    return;
                }
            }
            if (preModel.isPopBeforeOrder()) { //非一键下单，显示下单确认弹窗
                // The confirmation dialog lists the entrusts built by the model and gets the price
                // strategies and unit needed to display them; the account column is hidden for
                // type 14.
                List<MarginSingleEntrust> entrusts = marginModel.getEntrustList(false);
                MarginEntrustConfirmDialog obj = of.create(MarginEntrustConfirmDialog.class);
                obj.setType(marginModel.getBusinessType().getRaw());
                obj.setShowCol(!("14".equals(marginModel.getBusinessType().getRaw())));
                obj.setMktItem(mktItem);
                obj.setRefItem(mktItem.getRefItem());
                obj.setPriceStg(marginModel.getPriceStg());
                obj.setPriceTypeMktStg(marginModel.getPriceTypeMktStg());
                obj.setPriceTypeLimitedStg(marginModel.getPriceTypeLimitedStg());
                obj.setPriceTypeBidAskStg(marginModel.getPriceTypeBidAskStg());
                obj.setUnit(lbUnit.getText());
                obj.setList(entrusts);
                // The title is "下单确认" unless confirmSymbol is set, in which case it is that symbol
                // plus "确认".
                MxDialog dialog = df.create(obj,StringUtils.isEmpty(confirmSymbol) ? "下单确认" : confirmSymbol + "确认");
                if (dialog.launch() == ButtonType.OK) {
                    submitOrder();

                }
            } else {
                submitOrder();
            }
        }
        // Layout is recomputed whether or not the order went out.
        layout();
    }
    //提交委托方法
    protected void submitOrder() {
        // Reports success and failure counts from the Result, adding the reason when any failed;
        // exceptions are shown and logged. clearCountCheck then runs in every case.
        Result result = null;
        try {

            result = doAction();
            if ((result.failed > 0)) {
                alert.alert(AlertType.ERROR, confirmSymbol + "提交成功" + result.successd + "笔" + " " + "失败"
                        + result.failed + "笔 原因:" + result.getReason());
            } else {
                alert.alert(AlertType.INFORMATION, confirmSymbol + "提交成功" + result.successd + "笔" + " " + "失败"
                        + result.failed + "笔");
            }
        } catch (Exception e) {
            alert.alert(AlertType.ERROR, confirmSymbol + "提交失败" + e.toString());
            logger.error(confirmSymbol + "失败", e);
        } catch (MException e) {
            alert.alert(AlertType.ERROR, e.getMessage());
            logger.error(confirmSymbol + "失败", e);
        }

        clearCountCheck();
    }
    //调用模型层的委托方法，生成委托
    protected Result doAction() throws MException {
        // Submits the whole account distribution tree; the model picks the orders from it.
        return marginModel.submit(marginModel.getAccDisModel().getRoot());
    }



    //下单完成后，是否清空委托数量的数值
    protected void clearCountCheck() {
        // Clearing after an order happens only when the user preference asks for it.
        if (preModel.isClearAfterOrder()) {
            clearCountCheckForce();
        }
    }
    //模型层的方法：委托完成清空委托数量
    protected void clearCountCheckForce() {
        // Clears the value that drives the current strategy: count for "1", money for "5", and the
        // percentage for every other strategy.
        switch(marginModel.getCountStg().getRaw()) {
            case "1":
                marginModel.setCount(0L);
                break;
            case "5":
                marginModel.setMoney(0.00);
                break;
            default:
                marginModel.setCountPer(0.00); //其余按比例的策略清空比例
        }
    }

    //回车键左移监听
    public void codeKeyPress(KeyEvent key) {
        // Tab or Enter in the code field sends focus to the price for limit prices, to the
        // protected price for STAR market prices and otherwise to the quantity. The key is
        // consumed so normal traversal does not move focus again.
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            priceSpn.requestFocus();
            preModel.selectTwoOrAllPriceDecimal();
            if (marginModel.isLimitPrice() ) { //限价
                priceSpn.requestFocus();
                preModel.selectTwoOrAllPriceDecimal();
            } else if(marginModel.isMktPrice()&&marginModel.isStar()){  //市价
                protectedPriceSpn.requestFocus();
                preModel.selectTwoOrAllProtectedPriceDecimal();
            } else {
                quantitySpn.requestFocus();
                quantitySpn.getEditor().selectAll();
            }
            key.consume();
        }
    }

    private void priceKeyPress(KeyEvent key) {
        // Tab or Enter on a price moves to the input of the current count strategy: quantity for
        // "1", money for "5", and the percentage for "2", "3", "4", "6", "7", "8" and "9". Any
        // other code only consumes the key.
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            if (countStg.getValue().getRaw().equals("1")) {
                quantitySpn.requestFocus();
                quantitySpn.getEditor().selectAll();
            } else if (countStg.getValue().getRaw().equals("2")) {
                txtPerCount.requestFocus();
                txtPerCount.selectAll();
            } else if (countStg.getValue().getRaw().equals("3")) {
                txtPerCount.requestFocus();
                txtPerCount.selectAll();
            } else if (countStg.getValue().getRaw().equals("4")) {
                txtPerCount.requestFocus();
                txtPerCount.selectAll();
            } else if (countStg.getValue().getRaw().equals("5")) {
                moneySpn.requestFocus();
                moneySpn.getEditor().selectAll();
            } else if (countStg.getValue().getRaw().equals("6")) {
                txtPerCount.requestFocus();
                txtPerCount.selectAll();
            } else if (countStg.getValue().getRaw().equals("8")) {
                txtPerCount.requestFocus();
                txtPerCount.selectAll();
            } else if (countStg.getValue().getRaw().equals("9")) {
                txtPerCount.requestFocus();
                txtPerCount.selectAll();
            } else if (countStg.getValue().getRaw().equals("7")) {
                txtPerCount.requestFocus();
                txtPerCount.selectAll();
            }
            key.consume();
        }
    }

    //tab键右移动监听
    protected void quantityKeyPress(KeyEvent key) {
        // Tab returns to the code field. Enter places an order from the selected tab, main or
        // algo, only while this panel's order button is enabled, then focuses the price.
        if (KeyCode.TAB == key.getCode()) {
            txtCode.requestFocus();
            txtCode.selectAll();
            key.consume();
        } else if (KeyCode.ENTER == key.getCode() && !tabAlgo.isSelected()) {
            if(!btnOrder.isDisable()) {
                priceSpn.requestFocus();
                order();
                preModel.selectTwoOrAllPriceDecimal();
                key.consume();
            }
        }else if (KeyCode.ENTER == key.getCode() && tabAlgo.isSelected()) {
            if(!btnOrder.isDisable()) {
                priceSpn.requestFocus();
                algoNode.order();
                preModel.selectTwoOrAllPriceDecimal();
                key.consume();
            }
        }
    }

    /**
     * Releasing Tab on the strategy combo returns focus to the code field.
     */
    private void cmbStgKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode()) {
            txtCode.requestFocus();
            key.consume();
        }
    }

    //行情表格选中某一行的响应事件

    protected void onItemSelected(HandicapInfo now) {
        // Clearing is deferred so it happens after the current selection notification; the null
        // selection it causes is ignored here.
        if (now != null ) {
            setPrice(now.getPrice());
            Platform.runLater(() -> {clearSelection();});
        }
    }
     //取消行情表格中的选中状态
    protected void clearSelection() {
        tableMarketBuy.getSelectionModel().clearSelection();
        tableMarketSell.getSelectionModel().clearSelection();
    }
    //设置界面顶部表格的价格并给委托价格传值
    public void setPrice(double price) {
        // Only limit or after-hours types that are not unlimited and a positive price update the
        // spinner and the model. Otherwise the text is cleared unless the type is market or
        // bid/ask; for example clicking a latest price of 0 under a limit type empties the field.
        if ((marginModel.isLimitPrice() || marginModel.isAfterHoursPrice()) && !marginModel.isUnlimited() && price > 0) {
            priceSpn.getValueFactory().setValue(price);
            marginModel.setPrice(price);
        } else if (!marginModel.isMktPrice() && !marginModel.isBidAskPrice()) {
            priceSpn.getEditor().setText("");
        }
    }

    //主体账户复选框是否选中的事件
    private ListChangeListener<TreeItem<MarginAccountDistribution>> lst = ob -> {
        if (ob.getList().size() != 0){
            doCheckChildrenSelected((TreeItem<MarginAccountDistribution>) ob.getList().get(0));
        }
    };

    /**
     * Refreshes the tree when a fund row expands or collapses, because child rows colour
     * themselves from their parent's expanded state.
     */
    private ChangeListener<Boolean> expandLst = (ob, old, newV) -> acctTreeTable.refresh();

    /**
     * Cells are reused for different rows, so each update first unbinds the checkbox from the row
     * it served before, then binds a new checkbox to the current row's selected property. Leaf
     * rows push a selection up to the parent; parent rows push a click down to every child.
     */
    private Callback<TreeTableColumn<MarginAccountDistribution, Boolean>, TreeTableCell<MarginAccountDistribution, Boolean>> checkBoxFactory = p -> {

        return new TreeTableCell<MarginAccountDistribution, Boolean>() {
            private CheckBox boundCheckBox;
            private MarginAccountDistribution boundItem;

            @Override
                public void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                if (boundCheckBox != null) {
                    boundCheckBox.selectedProperty().unbindBidirectional(boundItem.selectedProperty());
                    boundCheckBox = null;
                    boundItem = null;
                }
                if (empty){
                    setText(null);
                    setGraphic(null);
                    setText(null);
                    // Empty cells clear all row pseudo-classes so a reused row does not keep the
                    // styling of its previous item.
                    getTreeTableRow().pseudoClassStateChanged(MxCssConf.NOT_LEAF, false);
                    getTreeTableRow().pseudoClassStateChanged(MxCssConf.LEAF, false);
                    getTreeTableRow().pseudoClassStateChanged(MxCssConf.pcMxSelected, false);
                } else {
                    setText(null);
                    if(getTreeTableRow().getItem() !=null){
                        CheckBox checkBox = new CheckBox();
                        checkBox.selectedProperty().bindBidirectional(getTreeTableRow().getItem().selectedProperty());
                        boundCheckBox = checkBox;
                        boundItem = getTreeTableRow().getItem();
                        TreeItem<MarginAccountDistribution> treeItem = getTreeTableRow().getTreeItem();
                        if(treeItem == null) {
                            return;
                        }
                        // Removed before adding so repeated updates of the same item do not
                        // register lst more than once.
                        treeItem.getChildren().removeListener(lst);
                        treeItem.getChildren().addListener(lst);
                        if (treeItem.isLeaf()) {
                            checkBox.selectedProperty().addListener((ChangeListener<Boolean>)(ob,old,newV)-> {
                                // Checking a child selects its parent; the row is highlighted only
                                // while the parent is expanded.
                                if (newV && treeItem.getParent() != null && treeItem.getParent().getValue() != null) {
                                    treeItem.getParent().getValue().setSelected(newV);
                                    getTreeTableRow().pseudoClassStateChanged(MxCssConf.pcMxSelected, newV && treeItem.getParent().isExpanded());
                                } else {
                                    getTreeTableRow().pseudoClassStateChanged(MxCssConf.pcMxSelected, false);
                                }
                            });
                            // A user click recomputes the parent from all siblings, so unchecking
                            // the last selected child unchecks the parent.
                            checkBox.setOnAction(event -> doCheckChildrenSelected(treeItem));
                            doCheckChildrenSelected(treeItem);
                            getTreeTableRow().pseudoClassStateChanged(MxCssConf.pcMxSelected, treeItem.getValue().isSelected() && treeItem.getParent().isExpanded());
                            getTreeTableRow().pseudoClassStateChanged(MxCssConf.LEAF, true);
                            getTreeTableRow().pseudoClassStateChanged(MxCssConf.NOT_LEAF, false);
                        } else {
                            checkBox.selectedProperty().addListener((ChangeListener<Boolean>)(ob,old,newV)-> {
                                getTreeTableRow().pseudoClassStateChanged(MxCssConf.pcMxSelected, newV);
                                if (newV) {
                                    acctTreeTable.refresh();
                                }
                            });
                            treeItem.expandedProperty().removeListener(expandLst);
                            treeItem.expandedProperty().addListener(expandLst);
                            // Only a user click on a fund row copies its state to all children;
                            // programmatic changes to the parent do not cascade.
                            checkBox.setOnAction(event -> {
                                treeItem.getChildren().forEach(each -> {each.getValue().setSelected(treeItem.getValue().isSelected());});
                            });
                            getTreeTableRow().pseudoClassStateChanged(MxCssConf.pcMxSelected, treeItem.getValue().isSelected());
                            getTreeTableRow().pseudoClassStateChanged(MxCssConf.NOT_LEAF, true);
                            getTreeTableRow().pseudoClassStateChanged(MxCssConf.LEAF, false);
                        }
                        setGraphic(checkBox);
                    }
                }
            }
        };
    };
    //判定是那个资金账号被选中的方法
    private void doCheckChildrenSelected(TreeItem<MarginAccountDistribution> treeItem) {
        // A parent is selected when any child is selected: with three children and one checked it
        // becomes true, with none it becomes false. Items with no parent or a parent without a
        // value are left alone.
        TreeItem<MarginAccountDistribution> prtItem = treeItem.getParent();
        Boolean isSelected = false;
        if (prtItem != null && prtItem.getValue() != null) {
            for (TreeItem<MarginAccountDistribution> eachItem: prtItem.getChildren()){
                if (eachItem.getValue().isSelected()){
                    isSelected = true;
                    break;
                }
            }
            prtItem.getValue().setSelected(isSelected);
        } else {
            return;
        }
    }

    public TreeTableView<MarginAccountDistribution> getAccTreeTable() {
        return acctTreeTable;
    }

    /**
     * Registers this part with the user preference model and loads the settings; a failure shows
     * an error alert on the FX thread.
     */
    public void initUserPre() {
        preModel.setType("5", null);
        preModel.setPart(this);
        try {
            preModel.doSet();
        } catch (MException e) {
            Platform.runLater(() -> alert.alert(AlertType.ERROR,"查询用户设置失败"));
        }
    }

    //set get方法

    public Spinner<Double> getPriceSpn() {
        return priceSpn;
    }

    public Spinner<Integer> getQuantitySpn() {
        return quantitySpn;
    }
    public Spinner<Double> getMoneySpn() {
        return moneySpn;
    }

    public Label getLbCountOne() {
        return lbCountOne;
    }

    public Label getLbCountTwo() {
        return lbCountTwo;
    }

    public Label getLbCountThree() {
        return lbCountThree;
    }

    public Label getLbCountFour() {
        return lbCountFour;
    }

    public Label getLbAmountOne() {
        return lbAmountOne;
    }

    public Label getLbAmountTwo() {
        return lbAmountTwo;
    }

    public Label getLbAmountThree() {
        return lbAmountThree;
    }

    public Label getLbAmountFour() {
        return lbAmountFour;
    }

    public Label getLbTotalOne() {
        return lbTotalOne;
    }

    public Label getLbTotalTwo() {
        return lbTotalTwo;
    }

    public Label getLbTotalThree() {
        return lbTotalThree;
    }

    public Label getLbTotalFour() {
        return lbTotalFour;
    }

    public Label getLbCanbuyOne() {
        return lbCanbuyOne;
    }

    public Label getLbCanbuyTwo() {
        return lbCanbuyTwo;
    }

    public Label getLbCanbuyThree() {
        return lbCanbuyThree;
    }

    public Label getLbCanbuyFour() {
        return lbCanbuyFour;
    }

    public Label getLbCansellOne() {
        return lbCansellOne;
    }

    public Label getLbCansellTwo() {
        return lbCansellTwo;
    }

    public Label getLbCansellThree() {
        return lbCansellThree;
    }

    public Label getLbCansellFour() {
        return lbCansellFour;
    }

    public MxNode getCountStg() {
        return countStg.getValue();
    }

    /**
     * Counts written here go to the model, and the bound quantity editors show them.
     */
    public void setCount(Long buyQuantity) {
        marginModel.setCount(buyQuantity);
    }

    public void setMoney(double value) {
        marginModel.setMoney(value);
    }

    public void setCountPer(Double value) {
        marginModel.setCountPer(value);
    }

    public MarketItem getMarketItem() {
        return mktItem;
    }

    public void setAutoSlice(boolean slice, long size) {
    }

    public RefItem getValidRef() {
        return marginModel.getValidRef();
    }

    public String getConfirmSymbol() {
        return confirmSymbol;
    }

    public void setConfirmSymbol(String confirmSymbol) {
        this.confirmSymbol = confirmSymbol;
    }

    public Label getLbLiabilitiesOne() {
        return lbLiabilitiesOne;
    }

    public Label getLbLiabilitiesTwo() {
        return lbLiabilitiesTwo;
    }

    public Label getLbLiabilitiesThree() {
        return lbLiabilitiesThree;
    }

    public Label getLbLiabilitiesFour() {
        return lbLiabilitiesFour;
    }

    public Label getLbAvlRateOne() {
        return lbAvlRateOne;
    }

    public Label getLbAvlRateTwo() {
        return lbAvlRateTwo;
    }

    public Label getLbAvlRateThree() {
        return lbAvlRateThree;
    }

    public Label getLbAvlRateFour() {
        return lbAvlRateFour;
    }

    public Label getLbMeltableOne() {
        return lbMeltableOne;
    }

    public Label getLbMeltableTwo() {
        return lbMeltableTwo;
    }

    public Label getLbMeltableThree() {
        return lbMeltableThree;
    }

    public Label getLbMeltableFour() {
        return lbMeltableFour;
    }

    public Label getLbMarginCansellOne() {
        return lbMarginCansellOne;
    }

    public Label getLbMarginCansellTwo() {
        return lbMarginCansellTwo;
    }

    public Label getLbMarginCansellThree() {
        return lbMarginCansellThree;
    }

    public Label getLbMarginCansellFour() {
        return lbMarginCansellFour;
    }

    //账号表格复制
    private void copy() {
        // Copies the account tree for the current business type; types 10 and 11 copy nothing.
        if (marginModel.getBusinessType() == null) {
            return;
        }
        MxNode businessType = marginModel.getBusinessType();
        String type = businessType.getRaw();
            switch (type) {
            case "1"://担保品买入
                    copyPledgeBuy();
                break;
            case "2": // 担保品卖出
                    copyPledgeSell();
                break;
            case "3"://融资买入
            case "6": //融券卖出
                   copyCanMeTal();
                break;
            case "5":
                copyPledgeCashSellPayoff();
                break;
            case "8"://买券还券
                copyPledgePosBuyPayoff();
                break;
            case "13": //现券还券
                copyVoucherPayoff();
                break;
            case "14"://直接还款
                copyCashPayoff();
                break;
            default:
                break;
        }
    }

    /**
     * Each fund row lists account, an empty securities column, the shared figures and then
     * available and debt amount; each securities row holds only its account, weight and count with
     * tab padding to keep the columns aligned.
     */
    private void copyCashPayoff() {
        StringBuilder clipboardString = getTreeTableTittle(canReturnMoneyCol,notReturnMoneyCol);
        for (TreeItem<MarginAccountDistribution> item : marginModel.getAccDisModel().getRoot().getChildren()) {
            MarginAccountDistribution accDis = item.getValue();
            clipboardString.append(accDis.getAcc() + "\t"+"\t"+accDis.getAcc().getTotalAssetNew()+"\t"+ accDis.getAcc().getAvailableNew() + "\t" +accDis.getAcc().getMarginAvlNew()+"\t"+
                    accDis.getWeight() + "\t"+ accDis.getCount() + "\t" + accDis.getAcc().getFtotalDebtsNew()+"\t" + accDis.getAcc().getDtotalDebtsNew() +"\t"+ accDis.getAcc().getFcreditAvlNew()+"\t"+
                    accDis.getAcc().getDcreditAvlNew()+"\t"+ accDis.getAcc().getAvailableNew()+"\t"+accDis.getNotReturnPrice() + "\t"+'\n');
            for (TreeItem<MarginAccountDistribution> subItem : item.getChildren()) {
                MarginAccountDistribution secAccDis = subItem.getValue();
                clipboardString.append("\t" +secAccDis.getSecAcc()+ "\t"+"\t"+"\t"+ "\t"+ secAccDis.getWeight() +
                        "\t" + secAccDis.getCount() + "\t"+"\t"+"\t"+ "\t"+ "\t"+ "\t"+"\t"+"\t" + '\n'
                );

            }
        }
        copyToClipboard(clipboardString);
    }


    /**
     * Same layout; the extra fund columns are can-return and not-return counts, and securities
     * rows also show their can-return count.
     */
    private void copyVoucherPayoff() {
        StringBuilder clipboardString = getTreeTableTittle(canReturnCol, notReturnCol);
        for (TreeItem<MarginAccountDistribution> item : marginModel.getAccDisModel().getRoot().getChildren()) {
            MarginAccountDistribution accDis = item.getValue();
            clipboardString.append(accDis.getAcc() + "\t"+"\t"+accDis.getAcc().getTotalAssetNew()+"\t"+ accDis.getAcc().getAvailableNew() + "\t" +accDis.getAcc().getMarginAvlNew()+"\t"+
                    accDis.getWeight() + "\t"+ accDis.getCount() + "\t" + accDis.getAcc().getFtotalDebtsNew()+"\t" + accDis.getAcc().getDtotalDebtsNew() +"\t"+ accDis.getAcc().getFcreditAvlNew()+"\t"+
                    accDis.getAcc().getDcreditAvlNew()+"\t"+ accDis.getCanReturnCount() +"\t"+ accDis.getNotReturnCount() +"\t"+ '\n'
            );
            for (TreeItem<MarginAccountDistribution> subItem : item.getChildren()) {
                MarginAccountDistribution secAccDis = subItem.getValue();
                clipboardString.append("\t" +secAccDis.getSecAcc()+ "\t"+"\t"+"\t"+ "\t"+ secAccDis.getWeight()
                        + "\t" + secAccDis.getCount() + "\t"+"\t"+"\t"+ "\t"+ "\t"+ secAccDis.getCanReturnCount() +
                        "\t"+"\t"+ "\t" + '\n'
                );
            }
        }
        copyToClipboard(clipboardString);
    }
    /**
     * The single extra column holds the meltable count, used for both types 3 and 6.
     */
    private void copyCanMeTal() {
        StringBuilder clipboardString = getTreeTableTittle(canMetalCol, null);

        for (TreeItem<MarginAccountDistribution> item : marginModel.getAccDisModel().getRoot().getChildren()) {
            MarginAccountDistribution accDis = item.getValue();

            clipboardString.append(accDis.getAcc() + "\t"+"\t"+accDis.getAcc().getTotalAssetNew()+"\t"+ accDis.getAcc().getAvailableNew() + "\t" +accDis.getAcc().getMarginAvlNew()+"\t"+
                    accDis.getWeight() + "\t"+ accDis.getCount() + "\t" + accDis.getAcc().getFtotalDebtsNew()+"\t" + accDis.getAcc().getDtotalDebtsNew() +"\t"+ accDis.getAcc().getFcreditAvlNew()+"\t"+
                    accDis.getAcc().getDcreditAvlNew()+"\t"+ accDis.getCanMeltableCount()+"\t"+'\n');


            for (TreeItem<MarginAccountDistribution> subItem : item.getChildren()) {
                MarginAccountDistribution secAccDis = subItem.getValue();

                clipboardString.append("\t" +secAccDis.getSecAcc()+ "\t"+"\t"+"\t"+ "\t"+ secAccDis.getWeight()
                        + "\t" + secAccDis.getCount() + "\t"+"\t"+"\t"+ "\t"+ "\t"+  "\t"+"\t"+'\n'
                );
            }

        }
        copyToClipboard(clipboardString);
    }

    /**
     * Extra columns are can-return count and debt amount; securities rows include their can-return
     * count.
     */
    private void copyPledgeCashSellPayoff() {
        StringBuilder clipboardString = getTreeTableTittle(canReturnCol, notReturnMoneyCol);
        for (TreeItem<MarginAccountDistribution> item : marginModel.getAccDisModel().getRoot().getChildren()) {
            MarginAccountDistribution accDis = item.getValue();

            clipboardString.append(accDis.getAcc() + "\t"+"\t"+accDis.getAcc().getTotalAssetNew()+"\t"+ accDis.getAcc().getAvailableNew() + "\t" +accDis.getAcc().getMarginAvlNew()+"\t"+
                    accDis.getWeight() + "\t"+ accDis.getCount() + "\t" + accDis.getAcc().getFtotalDebtsNew()+"\t" + accDis.getAcc().getDtotalDebtsNew() +"\t"+ accDis.getAcc().getFcreditAvlNew()+"\t"+
                    accDis.getAcc().getDcreditAvlNew()+"\t"+ accDis.getCanReturnCount()+"\t"+accDis.getNotReturnPrice() +"\t"+ '\n'
            );


            for (TreeItem<MarginAccountDistribution> subItem : item.getChildren()) {
                MarginAccountDistribution secAccDis = subItem.getValue();

                clipboardString.append("\t" +secAccDis.getSecAcc()+ "\t"+"\t"+"\t"+ "\t"+ secAccDis.getWeight()
                        + "\t" + secAccDis.getCount() + "\t"+"\t"+"\t"+ "\t"+ "\t"+  secAccDis.getCanReturnCount()+
                        "\t"+"\t"+"\t"+'\n'
                );
            }

        }
        copyToClipboard(clipboardString);
    }

    /**
     * Builds its own header because the position-buy available column sits after available, unlike
     * the shared header, and ends with securities debt and can-buy.
     */
    private void copyPledgePosBuyPayoff() {
        StringBuilder clipboardString =new StringBuilder();

            clipboardString.append(accountCol.getText()+ "\t"+secAcctCol.getText()+"\t"+assetCol.getText()+"\t"+ availableCol.getText() + "\t" + posBuyavailableCol.getText()+"\t"+
                    availableColMargin.getText()+"\t"+weightCol.getText()+ "\t" + amountCol.getText() + "\t" +ftotalDebtsCol.getText()+"\t"+ dtotalDebtsCol.getText()+"\t"+
                    fcreditAvlCol.getText() + "\t" + dcreditAvlCol.getText()+"\t"+notReturnCol.getText()+"\t"+canBuyCol.getText()+"\t" + '\n');

        for (TreeItem<MarginAccountDistribution> item : marginModel.getAccDisModel().getRoot().getChildren()) {
            MarginAccountDistribution accDis = item.getValue();

            clipboardString.append(accDis.getAcc() + "\t"+"\t"+accDis.getAcc().getTotalAssetNew()+"\t"+ accDis.getAcc().getAvailableNew()+"\t"+accDis.getAcc().getPosBuyAvl()+"\t"+
                            accDis.getAcc().getMarginAvlNew()+"\t"+accDis.getWeight()+ "\t" + accDis.getCount() + "\t" +accDis.getAcc().getFtotalDebtsNew()+"\t"+ accDis.getAcc().getDtotalDebtsNew()+"\t"+
                            accDis.getAcc().getFcreditAvlNew() + "\t" + accDis.getAcc().getDcreditAvlNew()+"\t"+  accDis.getNotReturnCount()+"\t"+accDis.getCanBuy() +"\t"+ '\n'
            );


            for (TreeItem<MarginAccountDistribution> subItem : item.getChildren()) {
                MarginAccountDistribution secAccDis = subItem.getValue();

                clipboardString.append("\t" +secAccDis.getSecAcc()+ "\t"+"\t"+"\t"+ "\t"+ "\t"+ secAccDis.getWeight()
                        + "\t" + secAccDis.getCount() + "\t"+"\t"+"\t"+ "\t"+ "\t"+  "\t" + "\t" + "\t" +'\n'
                );
            }

        }
        copyToClipboard(clipboardString);
    }

    /**
     * Extra column is the can-sell count, given for fund and securities rows.
     */
    private void copyPledgeSell() {

        StringBuilder clipboardString = getTreeTableTittle(canSellCol,null);
        for (TreeItem<MarginAccountDistribution> item : marginModel.getAccDisModel().getRoot().getChildren()) {
            MarginAccountDistribution accDis = item.getValue();

            clipboardString.append(accDis.getAcc() + "\t"+"\t"+accDis.getAcc().getTotalAssetNew()+"\t"+ accDis.getAcc().getAvailableNew() + "\t" +accDis.getAcc().getMarginAvlNew()+"\t"+
                    accDis.getWeight() + "\t"+ accDis.getCount() + "\t" + accDis.getAcc().getFtotalDebtsNew()+"\t" + accDis.getAcc().getDtotalDebtsNew() +"\t"+ accDis.getAcc().getFcreditAvlNew()+"\t"+
                    accDis.getAcc().getDcreditAvlNew()+"\t"+ accDis.getCanSell()+"\t"+'\n'
            );


            for (TreeItem<MarginAccountDistribution> subItem : item.getChildren()) {
                MarginAccountDistribution secAccDis = subItem.getValue();

                clipboardString.append("\t" +secAccDis.getSecAcc()+ "\t"+"\t"+"\t"+ "\t"+ secAccDis.getWeight()
                        + "\t" + secAccDis.getCount() + "\t"+"\t"+"\t"+ "\t"+ "\t"+ secAccDis.getCanSell() + "\t"+
                        "\t"+'\n'
                );
            }

        }
        copyToClipboard(clipboardString);
    }

    /**
     * Extra column is the can-buy count on fund rows; securities rows leave it empty.
     */
    private void copyPledgeBuy() {
        StringBuilder clipboardString =  getTreeTableTittle(canBuyCol,null);
        for (TreeItem<MarginAccountDistribution> item : marginModel.getAccDisModel().getRoot().getChildren()) {
            MarginAccountDistribution accDis = item.getValue();

            clipboardString.append(accDis.getAcc() + "\t"+"\t"+accDis.getAcc().getTotalAssetNew()+"\t"+ accDis.getAcc().getAvailableNew() + "\t" +accDis.getAcc().getMarginAvlNew()+"\t"+
                    accDis.getWeight() + "\t"+ accDis.getCount() + "\t" + accDis.getAcc().getFtotalDebtsNew()+"\t" + accDis.getAcc().getDtotalDebtsNew() +"\t"+ accDis.getAcc().getFcreditAvlNew()+"\t"+
                    accDis.getAcc().getDcreditAvlNew()+"\t"+ accDis.getCanBuy()+"\t"+'\n'
            );


            for (TreeItem<MarginAccountDistribution> subItem : item.getChildren()) {
                MarginAccountDistribution secAccDis = subItem.getValue();

                clipboardString.append("\t" +secAccDis.getSecAcc()+ "\t"+"\t"+"\t"+ "\t"+ secAccDis.getWeight()
                        + "\t" + secAccDis.getCount() + "\t"+"\t"+"\t"+ "\t"+ "\t"+
                        "\t"+"\t"+'\n'
                );
            }

        }
        copyToClipboard(clipboardString);
    }

    /**
     * Header of eleven shared column titles plus t1's title, and t2's when not null, tab-separated
     * and ending with a newline.
     */
    private StringBuilder getTreeTableTittle(TreeTableColumn<MarginAccountDistribution, Number> t1,TreeTableColumn<MarginAccountDistribution, Number> t2) {
        StringBuilder clipboardString =  new StringBuilder();
        if(t2==null){
            clipboardString.append(accountCol.getText()+ "\t"+secAcctCol.getText()+"\t"+assetCol.getText()+"\t"+ availableCol.getText() + "\t" +
                    availableColMargin.getText()+"\t"+weightCol.getText()+ "\t" + amountCol.getText() + "\t" +ftotalDebtsCol.getText()+"\t"+ dtotalDebtsCol.getText()+"\t"+
                    fcreditAvlCol.getText() + "\t" + dcreditAvlCol.getText()+"\t"+t1.getText()+"\t"+'\n');
        }else {
            clipboardString.append(accountCol.getText()+ "\t"+secAcctCol.getText()+"\t"+assetCol.getText()+"\t"+ availableCol.getText() + "\t" +
                    availableColMargin.getText()+"\t"+weightCol.getText()+ "\t" + amountCol.getText() + "\t" +ftotalDebtsCol.getText()+"\t"+ dtotalDebtsCol.getText()+"\t"+
                    fcreditAvlCol.getText() + "\t" + dcreditAvlCol.getText()+"\t"+t1.getText()+"\t"+t2.getText()+"\t"+'\n');
        }
        return clipboardString;
    }

    private void copyToClipboard(StringBuilder clipboardString) {
        // Replaces the system clipboard content with the text as a plain string.
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putString(clipboardString.toString());
        clipboard.setContent(content);
    }

    /**
     * Account cell that toggles the row's expansion on click; the handler is reinstalled on every
     * non-empty update.
     */
    private class AccountCollapseCell<S> extends TreeTableCell<S, CcsFundAccount> {

        AccountCollapseCell() {
            super();
        }

        @Override
        public void updateItem(CcsFundAccount item, boolean empty) { //展开收起箭头
            super.updateItem(item, empty);
            if (!empty) {
                setOnMouseClicked(event -> {
                    TreeItem<S> treeItem = getTreeTableView().getTreeItem(getIndex());
                    if (treeItem != null) {
                        if (treeItem.isExpanded()) {
                            treeItem.setExpanded(false);
                        } else {
                            treeItem.setExpanded(true);
                        }
                    }
                });

                setText(item == null ? null : String.valueOf(item));
            } else {
                setText(null);
            }
        }
    }

    /**
     * Money cell that blanks its text on securities-account rows, so fund-level amounts appear
     * only on fund rows.
     */
    private class MoneyCell extends EditTreeTableCell<MarginAccountDistribution> {
        MoneyCell(int scale) {
            super(scale);
        }

        @Override
        public void updateItem(Number item, boolean empty) { //证券账户子行不显示金额
            super.updateItem(item, empty);
            MarginAccountDistribution accItem = getTreeTableRow().getItem();
            if (!empty && accItem != null && accItem.isIsSecAcc()) {
                setText("");
            }
        }
    }
    /**
     * Weight cell whose editability follows the row's isSecAcc flag, so only securities-account
     * rows can change their weight.
     */
    private class WeightCell extends EditTreeTableCell<MarginAccountDistribution> {
        WeightCell(int scale) {
            super(scale);
        }

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty && getTreeTableRow().getItem() != null) {
                editableProperty().bind(getTreeTableRow().getItem().isSecAccProperty());
            }
        }
    }

    public Spinner<Double> getProtectedPriceSpn() {
        return protectedPriceSpn;
    }

    public void setProtectedPriceSpn(Spinner<Double> protectedPriceSpn) {
        this.protectedPriceSpn = protectedPriceSpn;
    }
}
