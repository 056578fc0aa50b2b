/*
 * Drives a JavaFX order-entry panel that sends one security to many accounts at once. A code typed
 * or chosen in either tab goes through onSecurityChange and doChange, which put the chosen RefItem
 * into the MarketItem shared with InstructionCcsBaseModel and reset the price and quantity inputs.
 * MarketItem changes come back on the FX thread to refresh the bid/ask tables, the limit labels
 * and the name label. The unfinished-order pool is grouped by security so each level can show this
 * user's resting quantity. order() validates the input, may show a confirmation dialog with
 * per-fund trader settings, and then submitOrder() hands the account tree to the model and reports
 * how many orders succeeded and failed. initialize() wires every binding and handler, so it must
 * run before any of them can fire; close() detaches several of them again.
 */
package cms.tmx.instructions.viewers.regular;

import cms.tmx.algorithm.viewers.AlgoUtils;
import cms.tmx.api.mng.IBaseApi;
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
import cms.tmx.data.utils.HandicapCountCell;
import cms.tmx.data.utils.HandicapOrderCell;
import cms.tmx.data.utils.PriceCell;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.User;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.WorkflowTemplete;
import cms.tmx.entity.trade.instruction.AppointedTraderSetting;
import cms.tmx.instructions.models.regular.InstructionCcsBaseModel;
import cms.tmx.instructions.models.regular.UserPreCtrl;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.models.PostMngServiceImpl;
import cms.tmx.query.current.models.CcsUnfinishedOrderModel;
import cms.tmx.trade.api.ITradeModel;
import cms.tmx.trade.api.ITradePart;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.utils.TradeAcctCountFilter;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.trade.views.CcsEntrustConfirmDialog;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Subclasses change its behaviour through protected hooks: isAutotrophy, controlFix,
 * acctTreeSupplement, setPriceUnit, getRefItems, priceValid and doAction are all called from the
 * setup and order paths below.
 */
public class InstructionCcsBasePart extends MxPart implements ITradePart {
    @FXML
    protected HBox hboxAlgo;
    /**
     * Algorithm-tab panel. initialize() gives it this part's model, and the listeners below keep
     * its code field, side radios and price in step with the normal tab.
     */
    @Inject
    public AlgoNodeInstructionCcs algoNode;
    @FXML
    protected TabPane tabPane;
    @FXML
    protected Tab tabNormal;
    @FXML
    protected Tab tabAlgo;

    /**
     * Buy-level labels, built in createMarketTable from each row's position in tableMarketBuy.
     */
    @FXML
    private TableColumn<String, String> indexBuy;

    /**
     * Sell-level labels; numbering counts down from the top row, so the bottom row is level one.
     */
    @FXML
    private TableColumn<String, String> indexSell;

    // ====Security===========================

    @FXML
    protected TextField txtCode;

    @FXML
    protected GridPane gridPanel;

    // ====Security===========================
    // 证券名
    @FXML
    protected Label lbName;
    // 证券方向 买卖红绿
    @FXML
    protected Label lbSide;
    @FXML
    protected RadioButton buyRadio;
    @FXML
    protected RadioButton sellRadio;
    /**********常规指令和集合竞价指令stackPane****************/
    // stackPane
    @FXML
    protected StackPane stkPaneCommon;
    // 数量比例
    @FXML
    protected ComboBox<MxNode> countStg;
    // 价格类型
    @FXML
    protected ComboBox<MxNode> cmbPriceType;
    // 限价类型
    @FXML
    protected ComboBox<MxNode> cmbPriceTypeLimited;
    // 市价类型
    @FXML
    protected ComboBox<MxNode> cmbPriceTypeMkt;
    // 买卖价格类型
    @FXML
    protected ComboBox<MxNode> cmbPriceTypeBidAsk;
    // 盘后类型
    @FXML
    protected ComboBox<MxNode> cmbPriceTypeAfterHours;
    // 价格
    @FXML
    protected Spinner<Double> priceSpn;
    // 保护价格
    @FXML
    protected Spinner<Double> protectedPriceSpn;
    /**
     * Unit text for quantities: setPriceUnit sets it once at start, changeUnit sets it again on
     * each security change, and order() passes it to the confirmation dialog.
     */
    @FXML
    protected Label lbUnit;
    // 数量
    @FXML
    protected Spinner<Integer> quantitySpn;
    // 比例
    @FXML
    private Label lbPer;
    @FXML
    private Label lbPerSymbol;
    /**
     * Percentage input used by count strategies "2", "3" and "4". TextFieldUtils.setLess100
     * constrains it, and it is bound to the model's countPer.
     */
    @FXML
    private TextField txtPerCount;
    // 金额
    @FXML
    protected Spinner<Double> moneySpn;

    // 涨幅比例
    @FXML
    private Label lbRate;
    // 现价
    @FXML
    private Label lbLatest;
    // 涨停
    @FXML
    protected Label lbUpLimit;
    // 跌停
    @FXML
    protected Label lbDownLimit;
    // 分配策略
    @FXML
    protected ComboBox<MxNode> cmbDist;
    // 账户信息
    @FXML
    protected TreeTableView<CcsAccountDistribution> acctTreeTable;
    /**
     * Selection column; every cell comes from checkBoxFactory and is an
     * InstructionCcsBasePartCheckBoxCell tied to this part.
     */
    @FXML
    private TreeTableColumn<CcsAccountDistribution, Boolean> checkBoxCol;
    /**
     * Fund-account column. Clicking a non-empty cell folds or unfolds that account's
     * security-account rows (see AccountCollapseCell).
     */
    @FXML
    private TreeTableColumn<CcsAccountDistribution, CcsFundAccount> accountCol;
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, SecAccount> secAcctCol;
    /**
     * Counterparty-name column; it gets its cell factories only when isAutotrophy() is false.
     */
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, CcsFundAccount> counterCol;
    /**
     * Available funds of the row's fund account, shown as 0 when the row has no account; MoneyCell
     * blanks it on security-account rows.
     */
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> availableCol;
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> assetCol;
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> weightCol;
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> amountCol;
    /**
     * Hidden while the account model reports repo and shown again by afterTableRestore.
     * acctTreeSupplement gives it a zero-scale MoneyCell.
     */
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> canBuyCol;
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> canSellCol;
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, String> productCol;
    // stackpane全部买卖信息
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
    /**
     * Visible only while count strategy "1" is selected.
     */
    @FXML
    private HBox hboxCounts;
    @FXML
    private Label priceMag;
    @FXML
    private Label amtMag;
    @FXML
    private Label qtyMag;
    /**
     * Holds the percentage input; visible for count strategies "2", "3" and "4".
     */
    @FXML
    private HBox hboxPer;
    /**
     * Holds the money spinner; visible only for count strategy "5".
     */
    @FXML
    private HBox hboxMoney;
    @FXML
    private HBox hboxCommAmount;
    /**
     * Visible only for count strategy "2".
     */
    @FXML
    private HBox hboxTotalAsset;
    /**
     * Visible only for count strategy "3".
     */
    @FXML
    private HBox hboxCanbuy;
    /**
     * Visible only for count strategy "4".
     */
    @FXML
    private HBox hboxCansell;
    // 买卖盘
    @FXML
    private TableView<HandicapInfo> tableMarketSell;
    @FXML
    private TableColumn<HandicapInfo, String> mktSellPrice;
    @FXML
    private TableColumn<HandicapInfo, Number> colSellCount;
    // 挂单数量
    @FXML
    private TableColumn<HandicapInfo, Number> colSellOrder;
    /**
     * Shows this user's resting quantity at each level, which MonitOnRefChange writes into
     * HandicapInfo.order.
     */
    @FXML
    private TableColumn<HandicapInfo, Number> colBuyOrder;
    // 买卖盘
    @FXML
    private TableView<HandicapInfo> tableMarketBuy;
    @FXML
    private TableColumn<HandicapInfo, String> mktBuyPrice;
    @FXML
    private TableColumn<HandicapInfo, Number> colBuyCount;
    // 账户信息
    @FXML
    private TreeTableColumn<CcsAccountDistribution, String> accntNameCol;
    /**
     * This column, accntNameCol and the three P/L columns that follow are filled in only when
     * isAutotrophy() is true. Otherwise checkIsAutotrophy removes them from the tree table.
     */
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> posiCapitalCol;
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> buyCostCol;
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> floatPlCol;
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> realPlCol;
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> totalPlCol;
    /**
     * Summary row that checkIsAutotrophy removes from its parent when isAutotrophy() is false. The
     * cast there requires that parent to be a VBox.
     */
    @FXML
    private HBox hbSum;
    @FXML
    private Label lbNum;
    @FXML
    private Label lbPosiAmt;
    @FXML
    private Label lbPosiCapital;
    @FXML
    private Label lbFloatPL;
    @FXML
    private Label lbRealPl;
    @FXML
    private Label lbTotalPl;

    /**
     * resetLbCan switches its text between the buy/sell and repo wordings. It is visible only
     * while the account model's showCanBuy is true.
     */
    @FXML
    protected Label lbCan;
    /**
     * Shows the model's canBuy value; clicking it copies that number into the quantity editor.
     */
    @FXML
    protected Label lbCanCount;

    /**
     * Its text follows buySymbol or sellSymbol, and onBSChange adds the "btnRed" style class only
     * on the buy side.
     */
    @FXML
    protected Button btnOrder;

    /**
     * Account filter. Any raw value other than "1" shows hBoxPartlyAccCount.
     */
    @FXML
    private ComboBox<MxNode> cmbAccFilter;

    @FXML
    private HBox hBoxPartlyAccCount;

    @FXML
    private Label lbSecAccCount;

    /**
     * Custom security-account count. TradeAcctCountFilter constrains what can be typed, using the
     * effective count property.
     */
    @FXML
    private TextField textAccCount;

    /**
     * Account search box, bound to the model only when isAutotrophy() is false.
     */
    @FXML
    private TextField txtSearch;

    @FXML
    protected CheckBox checkBoxModify;

    /**
     * Protected-price row; visible only for price type "49" when the model's isStar() is true.
     */
    @FXML
    protected HBox hboxProtectedPrice;

    /**
     * Makes buyRadio and sellRadio mutually exclusive, so selecting one fires the other's
     * selected-property change.
     */
    private ToggleGroup group = new ToggleGroup();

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

    /**
     * Order state that the controls bind to. It also owns the MarketItem (getMI) watched here and
     * the account distribution tree that order() submits.
     */
    @Inject
    protected InstructionCcsBaseModel ccsModel;

    /**
     * User-preference controller. initUserPre sets it up and links it both ways with this part and
     * ccsModel; many key and click handlers call it.
     */
    @Inject
    protected UserPreCtrl preModel;

    @Inject
    protected DialogFactory df;

    /**
     * The negation of its getOrderTips() is the condition passed to alert.check together with the
     * submit summary in submitOrder.
     */
    @Inject
    protected UserPreOrderTips setTips;

    @Inject
    protected IUIService uiService;

    /**
     * buildTraderSetting uses it to look up the users holding a workflow step's post ids.
     */
    @Inject
    private PostMngServiceImpl postMng;

    /**
     * Supplies the party id for the user lookup in buildTraderSetting.
     */
    @Inject
    private IBaseApi baseApi;

    /**
     * Each change of this service only relays out acctTreeSupplement's tree (see lstnFundService);
     * close() removes that listener.
     */
    @Inject
    private IFundAccountService fundService;

    static final PseudoClass pcMxSelected = PseudoClass.getPseudoClass("mselected");

    static final PseudoClass LEAF = PseudoClass.getPseudoClass("treeLeaf");

    static final PseudoClass NOT_LEAF = PseudoClass.getPseudoClass("treeNotLeaf");

    /**
     * checkSecLabel shows this in lbName when the code cannot be resolved and the code field has
     * lost focus.
     */
    private static final String INVALID_CODE = "无效代码";

    /**
     * The same object as ccsModel.getMI(), assigned in initialize(). Every listener and binding
     * that uses it depends on that assignment happening first.
     */
    protected MarketItem mktItem;

    /**
     * Created in initControls and shared by both autocompletions.
     */
    private SecConverter secCvt;

    /**
     * Prefix for the confirmation dialog title and the submit summary. Empty gives the default
     * dialog title.
     */
    protected String confirmSymbol = "";

    /**
     * Set once setPrePrice has entered a usable default price. doChange resets it to false for
     * each valid new security, so the default is applied at most once per security unless it came
     * out as zero.
     */
    protected boolean priceSettle = false;

    /**
     * Pool of unfinished orders. Its changes and the first query in initListenerUnfinish feed the
     * resting-quantity column.
     */
    @Inject
    private CcsUnfinishedOrderModel unfinishedModel;

    /**
     * Runs the first unfinished-order query off the FX thread.
     */
    @Inject
    private ExecutorService exe;

    /**
     * Unfinished orders keyed by instrument security id. listenerUnfinish rebuilds it on the FX
     * thread, so it is null until that listener first runs.
     */
    protected Map<String, List<CcsOrder>> map;

    /**
     * Takes a snapshot of the pool while holding the list's monitor. The grouping and the level
     * updates then run on the FX thread using only that copy.
     */
    private InvalidationListener listenerUnfinish = ob -> {
        List<CcsOrder> newList = new ArrayList<>();
        synchronized (unfinishedModel.getList()) {
            newList.addAll(unfinishedModel.getList());
        }
        Platform.runLater(() -> {
            // Example: three orders for code A and one for code B give a map with two keys, A→3
            // orders and B→1 order.
            map = newList.stream().collect(Collectors.groupingBy(t -> t.getInstrument().getSecId()));
            MonitOnRefChange();
        });
    };

    // 更新基金使用人信息
    private InvalidationListener lstnFundService = ob -> Platform.runLater(() -> {
        // Only lays the tree out again; it does not rebuild the items.
        acctTreeTable.layout();
    });

    /**
     * Shared by priceSpn and protectedPriceSpn; doChange sets its scale to the new security's
     * scale.
     */
    protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 3);

    /**
     * changeUnit sets its unit to the security's buy unit.
     */
    protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);

    /**
     * Controls the money spinner used by count strategy "5".
     */
    protected DoubleSpinnerCtrl ctrlMoney = new DoubleSpinnerCtrl(true, 12, 2);

    // 自动补全
    protected SecSuggest spCode = new SecSuggest();

    /**
     * Completion for the normal-tab code field; created in initControls. hSetPst checks it for
     * null because events may arrive before that.
     */
    protected AutoCompletion<RefItem> autoCompletionNormal;

    protected AutoCompletion<RefItem> autoCompletionAlgo;

    /**
     * Handles TRADE_PANEL_SET_CODE events, which fill in code, account, side and count from
     * outside. The event is ignored for instruct types "3" and "4".
     */
    private MEventHandler hSetPst = (event) -> {
        if ("3".equals(ccsModel.getAccDisModel().getInstructType())
                || "4".equals(ccsModel.getAccDisModel().getInstructType())) {
            return;
        }
        // Both completions are created in initControls, and an event that arrives earlier is
        // dropped here.
        if (autoCompletionNormal == null || autoCompletionAlgo == null) {
            return;
        }
        String market = event.getStr(MxDict.T_MARKET);
        // Only the "XSHE" and "XSHG" markets are taken; any other market value, or none, ends the
        // handler.
        if (!"XSHE".equals(market) && !"XSHG".equals(market)) {
            return;
        }

        String secCode = event.getStr(MxDict.SEC_CODE);
        String secType = event.getStr(MxDict.SEC_TYPE);
        // The text and the resolved RefItem go into both code fields, so onSecurityChange finds
        // the item in userData whichever tab is active.
        txtCode.setText(secCode);
        RefItem item = refMng.getItem(secType, market, secCode);
        txtCode.setUserData(item);
        algoNode.getTxtCode().setUserData(item);
        // Both arguments come straight from the event: the security account and the market.
        ccsModel.setPstAcct(event.getStr(MxDict.SEC_ACCOUNT), event.getStr(MxDict.T_MARKET));

        // Selecting sell clears buy through the toggle group, which runs onBSChange and updates
        // the button and the model side.
        sellRadio.setSelected(event.getBool(MxDict.SIDE_SELL));
        // Only the active tab's completion is told, because each completion listener returns early
        // when its tab is not selected.
        if (tabAlgo.isSelected()) {
            autoCompletionAlgo.setChange(secCode);
            onSecurityChange(algoNode.getTxtCode(), secCode);
        } else {
            autoCompletionNormal.setChange(secCode);
            onSecurityChange(txtCode, secCode);
        }
        // Set after onSecurityChange, because doChange clears the quantity editor and would
        // otherwise wipe this count.
        ccsModel.setCount(event.getLong(MxDict.COUNT));
        // The price is preset from the first buy level of this code once its handicap has
        // arrived, in onMktItemChange.
        presetBidCode = secCode;
    };

    /**
     * Reloads the suggestion list whenever the reference data manager signals a change; close()
     * removes it.
     */
    private InvalidationListener listener = ob -> {
        Collection<RefItem> list = getRefItems();
        spCode.setAllSuggestions(list);
    };

    private String buySymbol = "买入";

    private String sellSymbol = "卖出";

    /**
     * For a non-empty changed list, recomputes the parent's selection from the first element's
     * siblings via doCheckChildrenSelected.
     */
    ListChangeListener<TreeItem<CcsAccountDistribution>> lst = ob -> {
        if (ob.getList().size() != 0) {
            doCheckChildrenSelected(ob.getList().get(0));
        }
    };

    /**
     * Refreshes the tree table when an expanded flag changes, so the cells redraw for the new row
     * set.
     */
    ChangeListener<Boolean> expandLst = (ob, old, newV) -> acctTreeTable.refresh();

    /**
     * Each cell receives this part so it can reach the tree and the selection logic.
     */
    private Callback<TreeTableColumn<CcsAccountDistribution, Boolean>, TreeTableCell<CcsAccountDistribution,
            Boolean>> checkBoxFactory = column -> new InstructionCcsBasePartCheckBoxCell(this);

    /**
     * Only its class is used, as the anchor for resolving the fallback FXML resource in
     * getFXMLLocation.
     */
    @Inject
    protected LoadPartModel load;

    /**
     * Empty injectable constructor; all setup happens in initialize().
     */
    @Inject
    public InstructionCcsBasePart() {
    }

    /**
     * mktItem must already be assigned. Registering on both the market item and the pool means
     * resting quantities are recomputed when either the quotes or the orders change; the first
     * query then runs on exe.
     */
    public void initListenerUnfinish() {
        mktItem.changedProperty().addListener(listenerUnfinish);
        unfinishedModel.changedProperty().addListener(listenerUnfinish);
        exe.execute(() -> {
            unfinishedModel.query();
        });
    }

    /**
     * 代码变化，从未完成成交单池中找出对应委托单
     */
    private void MonitOnRefChange() {
        // Works only when the code field matches the market item's non-empty code, so a pool
        // update cannot mark the levels of another security.
        if (mktItem.getRefItem() != null && txtCode.getText().equals(mktItem.getRefItem().getCode())
                && 0 != mktItem.getRefItem().getCode().length()) {
            List<CcsOrder> orders;
            // The map is keyed by security id but looked up by code here. A missing key gives
            // null, which leaves every level at zero.
            orders = map.get(mktItem.getRefItem().getCode());
            for (HandicapInfo info : mktItem.getListSellHandicap()) {
                // Each level is reset first so quantities do not build up across repeated runs.
                info.setOrder(0);
                if (null != orders && !orders.isEmpty()) {
                    for (CcsOrder order : orders) {
                        if (order.getPrice() == info.getPrice()) {
                            // Adds the unfilled part. Example: orders at this exact price of 1000
                            // with 300 filled and 500 with 0 filled give 700 + 500 = 1200.
                            int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
                            info.setOrder(count);
                        }
                    }
                }
            }
            // Same reset-and-sum pass for the buy levels, using the same order list.
            for (HandicapInfo info : mktItem.getListBuyHandicap()) {
                info.setOrder(0);
                if (null != orders && !orders.isEmpty()) {
                    for (CcsOrder order : orders) {
                        if (order.getPrice() == info.getPrice()) {
                            int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
                            info.setOrder(count);
                        }
                    }
                }
            }
        }
    }

    /**
     * Empty in this class.
     */
    public void onShowEvent(MEvent event) {
    }

    @PreDestroy
    public void close() {
        // Detaches the listeners registered in initListenerUnfinish and initialize, and the event
        // subscription.
        mktItem.changedProperty().removeListener(listenerUnfinish);
        unfinishedModel.changedProperty().removeListener(listenerUnfinish);
        fundService.changedProperty().removeListener(lstnFundService);
        refMng.changedProperty().removeListener(listener);
        es.unSubscribe(MxDict.TRADE_PANEL_SET_CODE, hSetPst);
    }

    @FXML
    public void initialize() {
        // The algorithm panel gets the model first, so it works on the same MarketItem as this
        // part.
        algoNode.setBaseModel(ccsModel);
        // Must come before initListenerUnfinish and the listeners below, all of which dereference
        // mktItem.
        this.mktItem = ccsModel.getMI();
        initListenerUnfinish();
        // Both handlers go through Platform.runLater, so the UI updates happen on the FX thread
        // whichever thread fires the change.
        mktItem.refItemProperty().addListener(ob -> Platform.runLater(() -> {
            onRefChange();
        }));
        mktItem.changedProperty().addListener(ob -> Platform.runLater(() -> {
            onMktItemChange();
        }));
        refMng.changedProperty().addListener(listener);
        // initUserPre links preModel to this part before initControls, whose handlers call
        // preModel.
        initUserPre();
        initControls();
        // 设置买卖挂单数据表
        createMarketTable();
        // 设置账户信息表
        createAcctTree();

        fundService.changedProperty().addListener(lstnFundService);

        // Subscribed after the completions exist, although hSetPst also guards against them being
        // null.
        es.subscribe(MxDict.TRADE_PANEL_SET_CODE, hSetPst);
        // Puts the algorithm panel's content into the algorithm tab's box.
        hboxAlgo.getChildren().add(algoNode.getContent());
    }

    /**
     * Suggestion pool for both code fields: items of the types "STOCK", "BOND", "FUND" and "REPO".
     */
    protected Collection<RefItem> getRefItems() {
        return refMng.getItems("STOCK", "BOND", "FUND", "REPO");
    }

    protected void initControls() {
        // tab
        ccsModel.normalProperty().bind(tabNormal.selectedProperty());
        // On a tab switch, side, code and the RefItem userData are copied to the other tab. Then
        // that tab's completion is told, so its listener, which checks its own tab, runs
        // onSecurityChange for the shared code.
        tabNormal.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
            if (!now) {
                algoNode.onBSChange(algoNode.buyRadio.isSelected());
                algoNode.txtCode.setUserData(txtCode.getUserData());
                autoCompletionAlgo.setChange(txtCode.getText());
            } else {
                buyRadio.setSelected(algoNode.buyRadio.isSelected());
                sellRadio.setSelected(!algoNode.buyRadio.isSelected());
                txtCode.setUserData(algoNode.txtCode.getUserData());
                autoCompletionNormal.setChange(algoNode.getTxtCode().getText());
            }
        });
        // 加载证券表
        secCvt = of.create(SecConverter.class);
        // The first load of suggestions; later refreshes come from the refMng listener.
        spCode.setAllSuggestions(getRefItems());
        // Each completion watches its own field. The two listeners below ignore changes unless
        // their tab is selected, so a code change is handled once.
        autoCompletionNormal = Search.bindAutoCompletion(txtCode, spCode, secCvt);
        autoCompletionNormal.changedProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> {
            Platform.runLater(() -> {
                if (!tabNormal.isSelected()) {
                    return;
                }
                // After the security changes, both market tables and the tree redraw so cells pick
                // up the new MarketItem data.
                onSecurityChange(txtCode, newV);
                tableMarketBuy.refresh();
                tableMarketSell.refresh();
                acctTreeTable.refresh();
                layout();
            });
        });
        autoCompletionAlgo = Search.bindAutoCompletion(algoNode.getTxtCode(), spCode, secCvt);
        autoCompletionAlgo.changedProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> {
            Platform.runLater(() -> {
                if (!tabAlgo.isSelected()) {
                    return;
                }
                onSecurityChange(algoNode.getTxtCode(), newV);
                tableMarketBuy.refresh();
                tableMarketSell.refresh();
                acctTreeTable.refresh();
                layout();
            });
        });

        // SecFilter constrains the code field with the pattern [A-Za-z0-9]* and the value 6.
        txtCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 6)));
        // An event filter, so TAB and ENTER are seen before the field handles them; codeKeyPress
        // consumes them.
        txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            codeKeyPress(event);
        });
        // Leaving the field re-checks the name label; entering it selects all.
        txtCode.focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> {
            loseFocus(newV);
        });

        // The code text and the model's security value mirror each other in both directions.
        txtCode.textProperty().bindBidirectional(ccsModel.securityProperty());
        lbName.textProperty().bindBidirectional(ccsModel.nameProperty());

        buyRadio.setToggleGroup(group);
        sellRadio.setToggleGroup(group);
        buyRadio.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
            onBSChange(old, now);
        });
        // Set after the listener is attached, so onBSChange runs once at start and sets the button
        // text and the model side.
        buyRadio.setSelected(true);
        // The algorithm radios drive the normal radios; onBSChange in turn syncs back unless the
        // algorithm type is 10 or 11.
        algoNode.buyRadio.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
            buyRadio.setSelected(now);
            sellRadio.setSelected(!now);
        });

        cmbPriceType.setItems(ccsModel.getPriceStg().getNodes());
        cmbPriceType.valueProperty().bindBidirectional(ccsModel.priceStgProperty());
        // Any price-type change clears both price editors and swaps which sub-type combo is
        // visible.
        cmbPriceType.valueProperty().addListener(ob -> onPriceTypeChange());

        cmbPriceTypeLimited.setItems(ccsModel.getPriceTypeLimitedStg().getNodes());
        cmbPriceTypeLimited.valueProperty().bindBidirectional(ccsModel.priceTypeLimitedStgProperty());
        // Passes the new value; a null value is ignored in onPriceTypeLimitedChange.
        cmbPriceTypeLimited.valueProperty().addListener((ChangeListener<MxNode>) (ob, old, newV) ->
                onPriceTypeLimitedChange(newV));
        cmbPriceTypeLimited.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            limitKeyPress(event);
        });
        cmbPriceTypeMkt.setItems(ccsModel.getPriceTypeMktStg().getNodes());
        cmbPriceTypeMkt.valueProperty().bindBidirectional(ccsModel.priceTypeMktStgProperty());
        cmbPriceTypeMkt.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            mktKeyPress(event);
        });
        cmbPriceTypeBidAsk.setItems(ccsModel.getPriceTypeBidAskStg().getNodes());
        cmbPriceTypeBidAsk.valueProperty().bindBidirectional(ccsModel.priceTypeBidAskStgProperty());
        cmbPriceTypeBidAsk.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            bidaskKeyPress(event);
        });
        cmbPriceTypeAfterHours.setItems(ccsModel.getPriceTypeAfterHours().getNodes());
        cmbPriceTypeAfterHours.valueProperty().bindBidirectional(ccsModel.priceTypeAfterHoursProperty());
        // The after-hours combo reuses bidaskKeyPress, so TAB or ENTER also jumps to quantity.
        cmbPriceTypeAfterHours.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            bidaskKeyPress(event);
        });

        ctrlPrice.ctrl(priceSpn);
        // Editor text and model price mirror each other through MxBindings.bindSD.
        MxBindings.bindSD(priceSpn.getEditor().textProperty(), ccsModel.priceProperty());
        priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            priceKeyPress(event);
        });
        priceSpn.getEditor().setOnMouseClicked(event -> {
            preModel.selectTwoOrAllPriceDecimal();
        });
        // Starts with an empty editor instead of a spinner default.
        priceSpn.getEditor().setText("");

        ctrlPrice.ctrl(protectedPriceSpn);
        MxBindings.bindSD(protectedPriceSpn.getEditor().textProperty(), ccsModel.priceProtectedProperty());
        protectedPriceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            priceKeyPress(event);
        });
        protectedPriceSpn.getEditor().setOnMouseClicked(event -> {
            preModel.selectTwoOrAllPriceDecimal();
        });
        protectedPriceSpn.getEditor().setText("");

        // disable bind
        priceDisableBind();

        // Sets which price controls are visible for each price type.
        priceVisibleBind();

        SpinnerUtils.arrowsStyle(priceSpn);
        SpinnerUtils.arrowsStyle(quantitySpn);
        SpinnerUtils.arrowsStyle(moneySpn);
        SpinnerUtils.arrowsStyle(protectedPriceSpn);
        // Each label shows the magnitude of its editor's number.
        TextFieldUtils.showMagnitude(amtMag, moneySpn.getEditor());
        TextFieldUtils.showMagnitude(qtyMag, quantitySpn.getEditor());
        TextFieldUtils.showMagnitude(priceMag, priceSpn.getEditor());
        // Sets the initial unit text; changeUnit replaces it once a security is chosen.
        setPriceUnit();

        // 委托数量栏
        lbCan.visibleProperty().bind(ccsModel.getAccDisModel().showCanBuyProperty());
        lbCanCount.visibleProperty().bind(ccsModel.getAccDisModel().showCanBuyProperty());
        MxBindings.bindSI(lbCanCount.textProperty(), ccsModel.getAccDisModel().canBuyProperty());
        // Deferred with runLater, so the copied count reaches the editor after the click has been
        // handled.
        lbCanCount.setOnMouseClicked((event) -> {
            Platform.runLater(() ->
                    quantitySpn.getEditor().setText(lbCanCount.getText()));

        });
        ctrlCount.ctrl(quantitySpn);
        // 委托数量的disable
        quantityDisableBind();
        // Editor text and the model's count mirror each other.
        MxBindings.bindSI(quantitySpn.getEditor().textProperty(), ccsModel.countProperty());
        // The key handling runs later through runLater, after the current key dispatch has
        // completed.
        quantitySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            Platform.runLater(() -> {
                quantityKeyPress(event);
            });
        });
        // A click selects the whole quantity, so typing replaces it.
        quantitySpn.getEditor().setOnMouseClicked(event -> quantitySpn.getEditor().selectAll());

        countStg.setItems(ccsModel.getCountStg().getNodes());
        countStg.valueProperty().addListener((ChangeListener<MxNode>) (ob, old, now) -> {
            // The listener is added before the bidirectional bind, so if the model's value
            // differs, adopting it also calls onCountStgChange.
            onCountStgChange();
        });
        countStg.valueProperty().bindBidirectional(ccsModel.countStgProperty());
        // Reacts on key release; cmbStgKeyPress moves focus to the code field on TAB.
        countStg.addEventFilter(KeyEvent.KEY_RELEASED, event -> cmbStgKeyPress(event));

        hboxCounts.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                        ccsModel.getCountStg().is("1"),
                ccsModel.countStgProperty()));
        hboxPer.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                        ccsModel.getCountStg().is("3") || ccsModel.getCountStg().is("2") ||
                                ccsModel.getCountStg().is("4"),
                ccsModel.countStgProperty()));
        // Limits the percentage text through TextFieldUtils.setLess100.
        TextFieldUtils.setLess100(txtPerCount);
        MxBindings.bindSD(txtPerCount.textProperty(), ccsModel.countPerProperty());

        hboxMoney.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                        ccsModel.getCountStg().getRaw().equals("5"),
                ccsModel.countStgProperty()));
        // The money magnitude label is visible only when the money row is.
        amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
        ctrlMoney.ctrl(moneySpn);
        moneySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            quantityKeyPress(event);
        });
        txtPerCount.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            quantityKeyPress(event);
        });
        MxBindings.bindSDTwoScale(moneySpn.getEditor().textProperty(), ccsModel.moneyProperty());
        // Seeds the editor from the model with two decimals and grouping; in a locale with comma
        // grouping, 1234567.5 shows as 1,234,567.50.
        moneySpn.getEditor().setText(String.format("%1$,.2f", ccsModel.getMoney()));

        hboxCommAmount.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                        ccsModel.getCountStg().getRaw().equals("5"),
                ccsModel.countStgProperty()));
        hboxTotalAsset.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                        ccsModel.getCountStg().getRaw().equals("2"),
                ccsModel.countStgProperty()));
        hboxCanbuy.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                        ccsModel.getCountStg().getRaw().equals("3"),
                ccsModel.countStgProperty()));
        hboxCansell.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                        ccsModel.getCountStg().getRaw().equals("4"),
                ccsModel.countStgProperty()));

        // The modify check box and the model's canModify mirror each other.
        checkBoxModify.selectedProperty().bindBidirectional(ccsModel.canModifyProperty());
        // Hook run last in initControls, after every control is wired.
        controlFix();
    }

    /**
     * 各种控件修补
     */
    public void controlFix() {
    }

    /**
     * 设置买卖盘
     */
    protected void createMarketTable() {
        // Label is the buy prefix plus StringUtils.numToChinese of the row position plus one, so
        // the top buy row is level one. indexOf is linear, so each cell scans the list.
        indexBuy.setCellValueFactory(cellData ->
                new ReadOnlyStringWrapper("买" +
                        StringUtils.numToChinese(tableMarketBuy.getItems().indexOf
                                (cellData.getValue()) + 1)));
        indexBuy.setCellFactory(column -> new IndexCell());
        // Price and count cells get mktItem, from which their base classes read the market data.
        mktBuyPrice.setCellFactory(column -> new BoldPriceCell(mktItem));
        mktBuyPrice.setCellValueFactory(cellData ->
                cellData.getValue().priceStrProperty());
        colBuyCount.setCellFactory(column -> new BoldCountCell(mktItem));
        colBuyCount.setCellValueFactory(cellData ->
                cellData.getValue().countProperty());
        colSellOrder.setCellFactory(column -> new BoldOrderCell(mktItem));
        colBuyOrder.setCellFactory(column -> new BoldOrderCell(mktItem));
        colSellOrder.setCellValueFactory(cellData ->
                cellData.getValue().orderProperty());
        colBuyOrder.setCellValueFactory(cellData ->
                cellData.getValue().orderProperty());

        // beforeClick sends a row's HandicapInfo to onMktItemClicked, which writes its price into
        // the active tab.
        TableUtils.beforeClick(tableMarketBuy, item -> onMktItemClicked(item));
        // The table shows the market item's live buy list directly, so updates to the list appear
        // without reloading.
        tableMarketBuy.setItems(mktItem.getListBuyHandicap());
        tableMarketBuy.setPlaceholder(new Label());

        // Numbering is size minus position: with 5 rows the top row is level 5 and the bottom row
        // level 1, matching the reversed sort below.
        indexSell.setCellValueFactory(cellData ->
                new ReadOnlyStringWrapper("卖" +
                        StringUtils.numToChinese(tableMarketSell.getItems().size() - tableMarketSell.getItems().
                                indexOf(cellData.getValue()))));
        indexSell.setCellFactory(column -> new IndexCell());

        mktSellPrice.setCellFactory(column -> new BoldPriceCell(mktItem));
        mktSellPrice.setCellValueFactory(cellData ->
                cellData.getValue().priceStrProperty());
        colSellCount.setCellFactory(column -> new BoldCountCell(mktItem));
        colSellCount.setCellValueFactory(cellData ->
                cellData.getValue().countProperty());

        TableUtils.beforeClick(tableMarketSell, item -> onMktItemClicked(item));
        // A sorted view with the higher getIndex first, so the farthest sell level is on top and
        // level one at the bottom.
        tableMarketSell.setItems(mktItem.getListSellHandicap().sorted((h1, h2) -> h1.getIndex() > h2.getIndex() ? -1 : 1));
        tableMarketSell.setPlaceholder(new Label());

        // Clicking the latest, up-limit or down-limit label passes that price to setPrice, which
        // applies the price-type rules.
        lbLatest.setOnMouseClicked(event -> setPrice(mktItem.getNowPrice()));
        lbUpLimit.setOnMouseClicked(event -> setPrice(mktItem.getUpLimitPrice()));
        lbDownLimit.setOnMouseClicked(event -> setPrice(mktItem.getDownLimitPrice()));

        // Shown only when there is a non-zero latest price and the market item is not cleared;
        // rechecked on every market change.
        lbLatest.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                mktItem.getNowPrice() != 0 && !mktItem.isClear(), mktItem.changedProperty()));
        lbRate.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                mktItem.getNowPrice() != 0 && !mktItem.isClear(), mktItem.changedProperty()));

        CssUtils.makeRise(lbUpLimit);
        CssUtils.makeFall(lbDownLimit);

        Tooltip t = new Tooltip();
        // The tooltip repeats the label's text.
        t.textProperty().bind(lbUpLimit.textProperty());
        lbUpLimit.setTooltip(t);

        // Hidden for bonds, invalid codes, cleared data, or a zero limit price.
        lbUpLimit.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> {
                    return !mktItem.isClear() && !ccsModel.isBond() &&
                            ccsModel.isValidRef() && mktItem.getUpLimitPrice() != 0;

                },
                mktItem.changedProperty()));
        lbDownLimit.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> !mktItem.isClear() && !ccsModel.isBond() &&
                        ccsModel.isValidRef() && mktItem.getDownLimitPrice() != 0
                , mktItem.changedProperty()));

        // Shows pct as a percentage with 2 decimals.
        MxBindings.percentBinding(lbRate.textProperty(), mktItem.pctProperty(), 2);
        Tooltip tooltip = new Tooltip();
        tooltip.textProperty().bind(lbRate.textProperty());
        lbRate.setTooltip(tooltip);
        // On every pct change, both labels are recolored by comparing the latest price with the
        // close price and by the sign of pct.
        mktItem.pctProperty().addListener(obs -> {
            CssUtils.checkPrice(lbLatest, mktItem.getClosePrice(), mktItem.getNowPrice());
            CssUtils.checkPct(lbRate, mktItem.pctProperty().getValue());
        });
    }

    @Override
    protected void afterTableRestore() {
        // Override of the parent's table-restore hook; makes both columns visible again.
        canBuyCol.setVisible(true);
        canSellCol.setVisible(true);
    }

    protected void createAcctTree() {
        // Distribution choices come from the model and stay in sync with it both ways.
        cmbDist.setItems(ccsModel.getDistStg().getNodes());
        cmbDist.valueProperty().bindBidirectional(ccsModel.distStgProperty());

        cmbAccFilter.setItems(ccsModel.getAccFilterStg().getNodes());
        cmbAccFilter.valueProperty().bindBidirectional(ccsModel.accFilterStgProperty());
        // The custom account-count row is shown for every filter except "1".
        hBoxPartlyAccCount.visibleProperty().bind(Bindings.createBooleanBinding(() ->
                        !ccsModel.getAccFilterStg().getRaw().equals("1"),
                ccsModel.accFilterStgProperty()));

        // Read-only display of the effective security-account count.
        MxBindings.bindSI(lbSecAccCount.textProperty(), ccsModel.getAccDisModel().effectiveSecAccCountProperty());

        MxBindings.bindSI(textAccCount.textProperty(), ccsModel.getAccDisModel().customSecAccCountProperty());
        // TradeAcctCountFilter gets the effective-count property, so it can check typed values
        // against it live.
        textAccCount.setTextFormatter(new TextFormatter<>(
                new TradeAcctCountFilter(true, 9,
                        ccsModel.getAccDisModel().effectiveSecAccCountProperty())));

        // 自营和银行自营不弹出搜索输入框
        if (!isAutotrophy()) {
            // Bound only when isAutotrophy() is false, so self-operated panels keep the search box
            // unbound.
            txtSearch.textProperty().bindBidirectional(ccsModel.getAccDisModel().searchSecProperty());
            txtSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]+", 16));
        }

        accountCol.setCellValueFactory(data ->
                data.getValue().getValue().accProperty());
        accountCol.setCellFactory(column -> new AccountCollapseCell<>());
        secAcctCol.setCellValueFactory(data ->
                data.getValue().getValue().secAccProperty());
        // Rows without a fund account show 0 instead of failing on a null account.
        availableCol.setCellValueFactory(data ->
                data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0.0) :
                        data.getValue().getValue().getAcc().availableProperty());
        availableCol.setCellFactory(column -> new MoneyCell(2));
        canBuyCol.setCellValueFactory(data ->
                data.getValue().getValue().canBuyProperty());
        canSellCol.setCellValueFactory(data ->
                data.getValue().getValue().canSellProperty());
        canSellCol.setCellFactory(column -> new NumberTreeTableCell<>());
        canBuyCol.setEditable(false);
        canSellCol.setEditable(false);
        assetCol.setCellValueFactory(data ->
                data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0.0) :
                        data.getValue().getValue().getAcc().assetAmtProperty());
        assetCol.setCellFactory(column -> new MoneyCell(2));
        // A repo security hides can-buy and can-sell; any other security shows them again.
        ccsModel.getAccDisModel().repoProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> {
            canBuyCol.setVisible(!newV);
            canSellCol.setVisible(!newV);
        });
        weightCol.setCellValueFactory(data ->
                data.getValue().getValue().weightProperty());
        // A zero-scale WeightCell whose editability follows the row's security-account flag.
        weightCol.setCellFactory(column -> new WeightCell(0));
        amountCol.setCellValueFactory(data ->
                data.getValue().getValue().countProperty());
        amountCol.setCellFactory(column -> new NumberTreeTableCell<>());
        // Rows without a fund account show an empty product name.
        productCol.setCellValueFactory(data ->
                data.getValue().getValue().getAcc() == null ? new SimpleStringProperty("") :
                        data.getValue().getValue().getAcc().productNameProperty());
        // Each check-box cell is an InstructionCcsBasePartCheckBoxCell bound to this part.
        checkBoxCol.setCellFactory(checkBoxFactory);

        // The model owns the root. With the root hidden, fund accounts are the top-level rows and
        // security accounts their children.
        acctTreeTable.setRoot(ccsModel.getAccDisModel().getRoot());
        acctTreeTable.setShowRoot(false);
        acctTreeTable.sort();
        acctTreeTable.refresh();
        acctTreeTable.setPlaceholder(new Label());
        // The table is editable, but the available and asset columns are locked.
        acctTreeTable.setEditable(true);
        availableCol.setEditable(false);
        assetCol.setEditable(false);

        //右键菜单添加复制功能：
        ContextMenu menu = new ContextMenu();
        // The context menu offers copy (tab-separated export) and refresh (asks the account model
        // to reload).
        MenuItem itemCopy = new MenuItem("复制");
        MenuItem itemRefresh = new MenuItem("刷新");
        menu.getItems().add(itemCopy);
        menu.getItems().add(itemRefresh);
        acctTreeTable.setContextMenu(menu);
        itemRefresh.setOnAction(event -> ccsModel.getAccDisModel().refresh());
        itemCopy.setOnAction(event -> copy());

        // 补充acctTree相关属性
        acctTreeSupplement();

        // 判断自经营自营队列
        checkIsAutotrophy();
    }

    /**
     * 查询是否是自营或银行自营
     */
    protected boolean isAutotrophy() {
        // Returns false here. A subclass returning true keeps the self-operated columns and hides
        // the count strategy and the common stack pane.
        return false;
    }

    private void checkIsAutotrophy() {
        // Runs at the end of createAcctTree and picks one of two column layouts.
        if (isAutotrophy()) {
            // 自营专属列
            accntNameCol.setCellValueFactory(data ->
                    data.getValue().getValue().accntNameProperty());
            posiCapitalCol.setCellValueFactory(data ->
                    data.getValue().getValue().capitalizationProperty());
            posiCapitalCol.setCellFactory(column -> new NumberCell());
            buyCostCol.setCellValueFactory(data ->
                    data.getValue().getValue().buyCostAmtProperty());
            buyCostCol.setCellFactory(column -> new NumberCell());
            floatPlCol.setCellValueFactory(data ->
                    data.getValue().getValue().floatPlProperty());
            floatPlCol.setCellFactory(column -> new NumberCell());
            realPlCol.setCellValueFactory(data ->
                    data.getValue().getValue().realPlProperty());
            realPlCol.setCellFactory(column -> new NumberCell());
            totalPlCol.setCellValueFactory(data ->
                    data.getValue().getValue().totalPlProperty());
            totalPlCol.setCellFactory(column -> new NumberCell());

            // Self-operated panels hide the quantity-strategy choice and the common price and
            // quantity area.
            countStg.setVisible(false);
            stkPaneCommon.setVisible(false);

            return;
        }
        // The non-self-operated layout drops the six self-operated columns and the summary row.
        acctTreeTable.getColumns().remove(accntNameCol);
        acctTreeTable.getColumns().remove(posiCapitalCol);
        acctTreeTable.getColumns().remove(buyCostCol);
        acctTreeTable.getColumns().remove(floatPlCol);
        acctTreeTable.getColumns().remove(realPlCol);
        acctTreeTable.getColumns().remove(totalPlCol);
        ((VBox) hbSum.getParent()).getChildren().remove(hbSum);

        // 自营不存在对手方列
        counterCol.setCellValueFactory(data ->
                data.getValue().getValue().accProperty());
        // Shows the account's counterparty name instead of the account itself.
        counterCol.setCellFactory(column -> new CounterCell<>());
    }

    /**
     * 补充acctTree相关属性
     */
    protected void acctTreeSupplement() {
        // Distribution applies only to strategies "1" and "5"; any other strategy disables
        // cmbDist. As a listener, this first acts on the first strategy change after setup.
        ccsModel.countStgProperty().addListener(ob -> {
            String stg = ccsModel.getCountStg().getRaw();
            if ((!stg.equals("1")) && (!stg.equals("5"))) {
                cmbDist.setDisable(true);
            } else {
                cmbDist.setDisable(false);
            }
        });
        // Can-buy shown as a whole number and blank on security-account rows.
        canBuyCol.setCellFactory(column -> new MoneyCell(0));
        // Fits the column widths after all columns are configured.
        TableUtils.orgnizeClmWidth(acctTreeTable);
    }

    protected void onRefChange() {
        // Rebinds the up-limit, down-limit and latest-price labels to the new item's price unit.
        // When the ref item becomes null, the previous bindings stay.
        if (mktItem.getRefItem() != null) {
            TradeBindings.priceBinding(lbUpLimit.textProperty(), mktItem.upLimitPriceProperty(),
                    mktItem.getRefItem().priceUnitProperty());
            TradeBindings.priceBinding(lbDownLimit.textProperty(), mktItem.downLimitPriceProperty(),
                    mktItem.getRefItem().priceUnitProperty());
            TradeBindings.priceBinding(lbLatest.textProperty(), mktItem.nowPriceProperty(),
                    mktItem.getRefItem().priceUnitProperty());
        }
        // Runs even for a null ref item, clearing the unit text.
        changeUnit();
    }

    /** 代码热键：待该代码行情到达后预设买一价 */
    private volatile String presetBidCode = null;

    protected void onMktItemChange() {
        // A bid/ask price type follows the quotes, so the model recomputes the price on every
        // market change.
        if (ccsModel.isBidAskPrice()) {
            ccsModel.setBidAskPrice();
        }
        // Applies the price preset by hSetPst just once: the codes must match, the data must not
        // be cleared and the first bid must be positive. Example: preset "A", then a quote for "A"
        // with bid 10.2 sets price 10.2 and clears the preset, so later quotes leave user edits
        // alone.
        if (presetBidCode != null && mktItem.getRefItem() != null
                && presetBidCode.equals(mktItem.getRefItem().getCode()) && !mktItem.isClear()
                && mktItem.getBuyPrice(0) > 0) {
            presetBidCode = null;
            ccsModel.setPrice(mktItem.getBuyPrice(0));
        }
        logger.info("证券代码:" + txtCode.getText() + "证券交易进入动态行情变化方法，停牌标志" + mktItem.getStop().getValue());
        // Refreshes the name label now and again 500 ms later.
        check();
    }

    /**
     * Forwards to the algorithm panel too. The order button only takes the new text at the next
     * side change.
     */
    public void setBuySymbol(String buySymbol) {
        this.buySymbol = buySymbol;
        algoNode.setBuySymbol(buySymbol);
    }

    public void setSellSymbol(String sellSymbol) {
        this.sellSymbol = sellSymbol;
        algoNode.setSellSymbol(sellSymbol);
    }

    public String getBuySymbol() {
        return buySymbol;
    }

    public String getSellSymbol() {
        return sellSymbol;
    }

    /**
     * Called for every change of buyRadio, including the first setSelected(true) in initControls.
     */
    protected void onBSChange(Boolean old, Boolean now) {
        if (now) {
            btnOrder.setText(buySymbol);
            // Only the buy side gets the "btnRed" style class; the sell side removes it.
            CssUtils.addStyleClass(btnOrder,"btnRed");
        } else {
            btnOrder.setText(sellSymbol);
            CssUtils.removeStyleClass(btnOrder,"btnRed");
        }
        // Switches the can-buy/can-sell label wording to the new side.
        resetLbCan();
        ccsModel.setBuy(now);

        // 类型10、11的算法不跟随买卖方向同步
        if (algoNode.cmbAlgo.getSelectionModel().getSelectedItem() != null &&
                algoNode.cmbAlgo.getSelectionModel().getSelectedItem().getType() != 10 &&
                algoNode.cmbAlgo.getSelectionModel().getSelectedItem().getType() != 11) {
            // With no algorithm selected, or one of type 10 or 11, the algorithm radios keep their
            // own side.
            algoNode.buyRadio.setSelected(now);
            algoNode.sellRadio.setSelected(!now);
        }
        layout();
    }

    protected void onPriceTypeChange() {
        // Both price editors are cleared so a price entered under the old type does not carry
        // over.
        priceSpn.getEditor().clear();
        protectedPriceSpn.getEditor().clear();
        hideShow();
    }

    /**
     * Exactly one sub-type combo is visible: "49" shows the market one, "50" the limited one, "0"
     * the bid/ask one, and any other value the after-hours one. A null value leaves visibility
     * unchanged.
     */
    private void hideShow(){
        if (cmbPriceType.getValue() == null) {
            return;
        }
        if (cmbPriceType.getValue().is("49")) {
            cmbPriceTypeMkt.setVisible(true);
            cmbPriceTypeLimited.setVisible(false);
            cmbPriceTypeBidAsk.setVisible(false);
            cmbPriceTypeAfterHours.setVisible(false);
        } else if (cmbPriceType.getValue().is("50")) {
            cmbPriceTypeLimited.setVisible(true);
            cmbPriceTypeMkt.setVisible(false);
            cmbPriceTypeBidAsk.setVisible(false);
            cmbPriceTypeAfterHours.setVisible(false);
        } else if (cmbPriceType.getValue().is("0")) {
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
        // preModel receives the current side, which it needs for the count strategy change.
        preModel.onCountStgChange(buyRadio.isSelected());
    }

    private void loseFocus(Boolean val) {
        // On blur with a non-empty code, the name label is rechecked. On focus, select-all is
        // deferred until after the focus change has been processed.
        if (!val) {
            if (txtCode.getText().length() > 0) {
                check();
            }
        } else {
            Platform.runLater(() -> txtCode.selectAll());
        }
    }

    protected void onSecurityChange(TextField txtCode, String newText) {
        // The field that fired is the source: its text is copied into both code fields so the tabs
        // agree.
        this.txtCode.setText(txtCode.getText());
        algoNode.txtCode.setText(txtCode.getText());
        RefItem refItem = null;
        Object obj = txtCode.getUserData();
        // A userData value that is not a RefItem is treated as no security, so doChange receives
        // null.
        if (obj instanceof RefItem) {
            refItem = RefItem.class.cast(obj);
        }
        long beginChange = System.currentTimeMillis();
        // Times doChange and logs the elapsed milliseconds.
        doChange(refItem, newText);
        logger.info("dochange:" + (System.currentTimeMillis() - beginChange));
    }

    protected void setPrePrice() {
        // Runs at most once per security while priceSettle is false. For a market price type the
        // model sets the price, and it counts as settled only if the result is positive.
        if (ccsModel.isMktPrice() && !priceSettle) {
            ccsModel.setMktPrice();
            if (ccsModel.getPrice() > 0)
                priceSettle = true;
            return;
        } else if (!(ccsModel.getPrice() > 0) && !priceSpn.isDisabled() && !priceSettle) {
            ccsModel.setPrice(preModel.getDefPrice(buyRadio.isSelected()));
            if (preModel.getDefPrice(buyRadio.isSelected()) != 0) {
                priceSettle = true;
            }
            return;
        }

    }

    /**
     * 变更代码时
     *
     * @param refItem 改变后的refItem
     * @param newText 输入框显示的改变后的代码
     */
    protected void doChange(RefItem refItem, String newText) {
        // A pending hotkey price survives only if the new security has the same code.
        if (refItem == null || !refItem.getCode().equals(presetBidCode)) {
            presetBidCode = null;
        }
        // Changing the market item's ref item also triggers the refItemProperty listener, so
        // onRefChange runs later on the FX thread.
        ccsModel.getMI().setRefItem(refItem);
        // All three editors are cleared so values from the previous security do not carry over.
        quantitySpn.getEditor().clear();
        priceSpn.getEditor().clear();
        protectedPriceSpn.getEditor().clear();

        if (ccsModel.isValidRef()) {
            // Price precision follows the security, e.g. a scale of 3 lets the spinner take
            // 10.125.
            ctrlPrice.setScale(refItem.getScale());
        }
        // The model resets its own security-dependent state before this method sets the radios and
        // the price.
        ccsModel.onSecChange();

        preModel.onCountStgChange(buyRadio.isSelected());
        if (refItem != null) {
            // Repo securities relabel both sides in both tabs; other securities use the buy/sell
            // labels.
            boolean isRepo = AlgoUtils.isRepo(refItem);
            buyRadio.setText(isRepo ? "正回购" : "买");
            sellRadio.setText(isRepo ? "逆回购" : "卖");
            txtCode.setText(refItem.getCode());
            algoNode.buyRadio.setText(isRepo ? "正回购" : "买");
            algoNode.sellRadio.setText(isRepo ? "逆回购" : "卖");
            algoNode.txtCode.setText(refItem.getCode());

            // Announces the change with the code and the market read from mktItem, whose ref item
            // was just set to refItem.
            MEvent event = new MEvent();
            event.put("code", mktItem.getRefItem().getCode());
            event.put("market", mktItem.getRefItem().getMarket());
            es.postEvent(MxTopic.CODE_CHANGE, event);
        } else {
            lbName.setTooltip(null);
        }
        // Moves the caret to the end and clears the selection after the field's text was set
        // programmatically.
        txtCode.selectEnd();
        txtCode.deselect();
        // Only a complete code of 6 or more characters triggers the name check.
        if (newText.length() >= 6) {
            check();
        }
        algoNode.doChange(refItem);
        // For a valid security, the repo rules apply first, then priceSettle is reset so
        // setPrePrice can fill in a price.
        if (ccsModel.isValidRef()) {
            checkRepo();
            // 初始化为false
            priceSettle = false;
            setPrePrice();
        }
        // Relayout after the labels and the visibility changes above.
        layout();
    }

    protected void checkRepo() {
        // Repo securities are forced to the first count strategy and the choice is locked; other
        // types unlock it.
        if ("REPO".equals(ccsModel.getValidRef().getType())) {
            countStg.getSelectionModel().selectFirst();
            countStg.setDisable(true);
        } else {
            countStg.setDisable(false);
        }
        resetLbCan();
    }

    private void resetLbCan() {
        // Four wordings: buy or sell, each with a repo variant chosen by the valid ref's type
        // "REPO".
        if (ccsModel.getValidRef() != null && "REPO".equals(ccsModel.getValidRef().getType())) {
            lbCan.setText(buyRadio.isSelected() ? "可正回购" : "可逆回购");
        } else {
            lbCan.setText(buyRadio.isSelected() ? "可买" : "可卖");
        }
    }


    protected void onPriceTypeLimitedChange(MxNode newV) {
        // Clears the price only when the node has a non-null "3" entry and the new value is "3";
        // null and other values change nothing.
        if(newV == null) {
            return;
        }
        if (newV.getNode("3") == null) {
            return;
        }
        if (newV.is("3")) {
            priceSpn.getEditor().clear();
        }
    }

    /**
     * disable bind
     */
    protected void quantityDisableBind() {
        // Quantity can be typed only under count strategy "1"; the other strategies derive it.
        quantitySpn.disableProperty().bind(Bindings.createBooleanBinding(() ->
                        !ccsModel.getCountStg().is("1")
                , ccsModel.countStgProperty()));
    }

    /**
     * price spinner控件disable状态的控制
     */
    protected void priceDisableBind() {
        // Disabled unless the price is a limit or after-hours type, and always disabled when
        // isUnlimited() is true. Recomputed when the price strategy or the limited sub-type
        // changes.
        priceSpn.disableProperty().bind(Bindings.createBooleanBinding(() ->
                        (!ccsModel.isLimitPrice() && !ccsModel.isAfterHoursPrice() )||
                                ccsModel.isUnlimited()
                , ccsModel.priceStgProperty(), ccsModel.priceTypeLimitedStgProperty()));
    }

    protected void priceVisibleBind() {
        // The editor is visible for no selection and for types "50", "0" and "99", and hidden for
        // every other type.
        priceSpn.getEditor().visibleProperty().bind(Bindings.createBooleanBinding(() -> {
            if (cmbPriceType.getValue() == null) {
                return true;
            }
            if(cmbPriceType.getValue().is("50") || cmbPriceType.getValue().is("0")
                    || cmbPriceType.getValue().is("99")){
                return true;
            }
            return false;
        },cmbPriceType.valueProperty()));

        // Also depends on mktItem changes, since isStar() can change when a new security loads.
        hboxProtectedPrice.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
            if (cmbPriceType.getValue() == null) {
                return false;
            }
            if(cmbPriceType.getValue().is("49") && ccsModel.isStar()){
                return true;
            }
            return false;
        },cmbPriceType.valueProperty(), mktItem.changedProperty()));

    }

    private void checkSecLabel() {
        // Codes shorter than 6 characters are not checked.
        if (txtCode.getText().length() < 6) {
            return;
        }
        // The ref item is captured now, and the label updates later on the FX thread.
        RefItem ref = mktItem.getRefItem();
        Platform.runLater(() -> {
            // Marked invalid only once focus has left the code field, and only if the ref is
            // missing, has an empty name, or the model has no valid ref.
            if (!txtCode.isFocused() && (ref == null ||
                    ref.getName().equals("") || ccsModel.getValidRef() == null)) {
                lbName.setText(INVALID_CODE);
                lbName.setTooltip(null);
                lbName.setStyle("-fx-font-size: 12;");
            } else if (ref != null) {
                // A halted security shows its status text instead of its name.
                if (mktItem.getStop().getValue()) {
                    lbName.setText(mktItem.getStatus());
                    lbName.setTooltip(null);
                    lbName.setStyle("-fx-font-size: 12;");
                } else {
                    // region 创业板名称
                    if (ref.isGem()) {
                        // 上市初期或上市首日在名称后标注"初"
                        if (ref.getStatus().contains("上市初期") || ref.getStatus().contains("上市首日")) {
                            // A status containing either listing-stage phrase gets the "初" marker
                            // after the name.
                            lbName.setText(ref.getName() + " " + "初");
                        } else {
                            lbName.setText(ref.getName());
                        }
                        Tooltip tooltip = new Tooltip();
                        StringBuilder builder = new StringBuilder();
                        // Each line of the tooltip shows one flag, where 0 selects the first
                        // wording: profit, voting rights, registration, control framework.
                        builder.append(ref.getNoProfit() == 0 ? "已盈利" : "未盈利");
                        builder.append("\r\n");
                        builder.append(ref.getWeightedVotingRights() == 0 ? "投票权不存在差异" : "投票权存在差异");
                        builder.append("\r\n");
                        builder.append(ref.getIsRegistration() == 0 ? "非注册制" : "注册制");
                        builder.append("\r\n");
                        builder.append(ref.getIsVIE() == 0 ? "不具有协议控制框架" : "具有协议控制框架");
                        builder.append("\r\n");
                        tooltip.setText(builder.toString());
                        lbName.setTooltip(tooltip);
                        lbName.setStyle("-fx-font-size: 12;");
                        // endregion 创业板名称
                    } else if ("FUND".equals(ref.getType())) {
                        // Builds BigDecimal values of both fund limit rates; only their double
                        // values are compared below.
                        BigDecimal down = new BigDecimal(ref.getLimitDownRate());
                        BigDecimal up = new BigDecimal(ref.getLimitUpRate());
                        // A rate of exactly 0.2 on either side adds the suffix and a smaller font,
                        // e.g. limit rates 0.1 and 0.2 match and 0.1 and 0.1 do not.
                        if (down.doubleValue() == 0.2 || up.doubleValue() == 0.2) {
                            lbName.setText(ref.getName() + "(涨跌20%)");
                            lbName.setStyle("-fx-font-size: 10;");
                            Tooltip tooltip = new Tooltip();
                            tooltip.setText(ref.getName() + "(涨跌20%)");
                            lbName.setTooltip(tooltip);

                        } else {
                            lbName.setText(ref.getName());
                            lbName.setTooltip(null);
                            lbName.setStyle("-fx-font-size: 12;");
                        }
                    } else {
                        lbName.setText(ref.getName());
                        lbName.setTooltip(null);
                        lbName.setStyle("-fx-font-size: 12;");
                    }
                }
            }
            // Both market tables lay out again after the name label may have changed size.
            tableMarketBuy.layout();
            tableMarketSell.layout();
        });
    }

    private void check() {
        checkSecLabel();
        // 500毫秒后再次刷新证券名称
        Timer timer = new Timer(true);
        // A second check after 500 ms on a daemon Timer. It cancels its own timer so each call's
        // thread ends after one run.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                checkSecLabel();
            }
        };
        // checkSecLabel still reaches the UI through Platform.runLater, so running on the timer
        // thread is fine.
        timer.schedule(task, 500);
    }


    /****
     * 初始化价格单位
     */
    protected void setPriceUnit() {
        // Default unit before any security is chosen.
        lbUnit.setText("股");
    }

    private void changeUnit() {
        // Cleared first, then bond, stock and fund are tested in that order; the last match wins
        // and no match leaves it empty.
        lbUnit.setText("");
        if (mktItem.getRefItem() != null) {
            // The quantity step follows the security's buy unit.
            ctrlCount.setUnit(mktItem.getRefItem().getBuyUnit());
        }
        if(ccsModel.isBond()) {
            // Bonds use one of two units depending on isSHbond().
            if(ccsModel.isSHbond()){
                lbUnit.setText("手");
            } else {
                lbUnit.setText("张");
            }
        }
        if(ccsModel.isStock()) {
            lbUnit.setText("股");
        }
        if(ccsModel.isFund()){
            lbUnit.setText("份");
        }
    }
    /**
     * 下单校验
     */
    public boolean valid() {
        // Checks run in order and stop at the first failure: code, price, at least one selected
        // account, count, and then the protected-price range.
        String tip1 = "请输入有效代码";
        if (!alert.check(ccsModel.isValidRef(), Alert.AlertType.WARNING, tip1)) {
            return false;
        }

        if (!priceValid()) {
            return false;
        }

        String tip4 = "未选择证券账号";
        if (!alert.check(ccsModel.getAccDisModel().getSelectedNum() >= 1,
                Alert.AlertType.WARNING, tip4)) {
            return false;
        }
        String tip5 = "交易数量不合法";
        // Needs a non-negative count and the distribution model's own count check.
        if (!alert.check(ccsModel.getCount() >= 0 && ccsModel.getAccDisModel().isCountValid(),
                Alert.AlertType.WARNING, tip5)) {
            return false;
        }
        String tip6 = "保护价格需要大于0，小于1万元，请重新输入";
        // Applies only to isStar market orders, which need 0 < protected price < 10000. Example:
        // 9999.99 passes, while 10000 and 0 fail.
        if (!alert.check(!ccsModel.isStar() || !ccsModel.isMktPrice() ||
                ccsModel.isStar() && ccsModel.getPriceProtected() > 0 && ccsModel.getPriceProtected() < 10000,
                Alert.AlertType.WARNING, tip6)) {
            return false;
        }
        return true;
    }

    protected boolean priceValid() {
        String tip3 = "未输入价格";
        // A price above 0 is required only for limit or after-hours types that are not unlimited.
        if (!alert.check(!ccsModel.isLimitPrice() && !ccsModel.isAfterHoursPrice() || ccsModel.isUnlimited() ||
                ccsModel.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
            return false;
        }
        return true;
    }

    protected String getOrderInfo() {
        StringBuilder info = new StringBuilder();
        // One line per valid security account: its investor security id and its count.
        for (CcsAccountDistribution acc : ccsModel.getAccDisModel().getValidSecAcc()) {
            info.append("\n账号   " + acc.getSecAcc().getInverstorSecId() + " 委托数量   "
                    + acc.getCount());
        }
        return info.toString();
    }

    /**
     * 多账户下单
     *
     */
    @FXML
    public void order() {
        // 股东账号信息
        ccsModel.getAccDisModel().getValidSecAcc();
        // A failed validation only relays out and stops.
        if (!valid()) {
            layout();
            return;
        }
        // With a positive up-limit, an isStar market order whose protected price is above it asks
        // for confirmation; declining cancels without submitting.
        if (ccsModel.isStar() && ccsModel.isMktPrice() &&
                mktItem.getUpLimitPrice() > 0 && ccsModel.getPriceProtected() > mktItem.getUpLimitPrice()) {
            if (!alert.alert(Alert.AlertType.CONFIRMATION,
                    "您输入的保护价格大于涨停价格，是否继续委托？")) {
                return;
            }
        }

        if (preModel.isPopBeforeOrder()) {
            // Both maps are emptied now and again in finally, so their entries exist only while
            // this dialog is built and shown.
            ccsModel.getFundTraderMap().clear();
            ccsModel.getInsExpiredMap().clear();
            // The entrust list that the dialog shows is built from the model.
            List<CcsSingleEntrust> entrusts = ccsModel.getEntrustList(false);
            // Only for instruct types "1" and "2": each fund whose workflow is TWO_STEP_INST or
            // THREE_STEP_RISK gets trader settings from that workflow's last step.
            if ("2".equals(ccsModel.getAccDisModel().getInstructType()) || "1".equals(ccsModel.getAccDisModel().
                    getInstructType())) {
                for (CcsSingleEntrust en : entrusts) {
                    WorkFlowDescriptor workFlow = ccsModel.getWorkFlowByFundAccount(en.getFundAccount());
                    if (workFlow != null && (WorkflowTemplete.TWO_STEP_INST.getId() == workFlow.getId()
                            || WorkflowTemplete.THREE_STEP_RISK.getId() == workFlow.getId())) {
                        AppointedTraderSetting traderSetting = buildTraderSetting(workFlow);
                        // Records which workflow template the setting belongs to.
                        traderSetting.setWt(WorkflowTemplete.getWorkflowTemplete(workFlow.getId()));
                        ccsModel.getFundTraderMap().put(en.getFundAccount(), traderSetting);
                    }
                }
            }

            try {
                CcsEntrustConfirmDialog obj =
                        of.create(CcsEntrustConfirmDialog.class);
                // Types other than "0", "4" and "10" open the dialog as an instruction; those
                // three open it as an execution.
                if (!("0".equals(ccsModel.getAccDisModel().getInstructType())) && !"4".equals(ccsModel.getAccDisModel().getInstructType())
                        && !"10".equals(ccsModel.getAccDisModel().getInstructType())) {
                    obj.setIsInstruction(true);
                } else {
                    obj.setExecution(true);
                }

                if (ccsModel.getInstruction() != null) {
                    // The warning is shown only when the instruction is not frozen.
                    obj.setShowWarning(!ccsModel.getInstruction().isFrozen());
                }
                obj.setInstructionPanelType(ccsModel.getAccDisModel().getInstructType());
                obj.setFundTraderMap(ccsModel.getFundTraderMap());
                obj.setInsExpiredMap(ccsModel.getInsExpiredMap());
                obj.setBuySymbol(getBuySymbol());
                obj.setSellSymbol(getSellSymbol());
                obj.setRefItem(mktItem.getRefItem());
                obj.setPriceStg(ccsModel.getPriceStg());
                obj.setPriceTypeMktStg(ccsModel.getPriceTypeMktStg());
                obj.setPriceTypeLimitedStg(ccsModel.getPriceTypeLimitedStg());
                obj.setPriceTypeBidAskStg(ccsModel.getPriceTypeBidAskStg());
                obj.setUnit(lbUnit.getText());
                obj.setList(entrusts);
                MxDialog dialog =
                        df.create(obj, StringUtils.isEmpty(confirmSymbol) ? "下单确认" : confirmSymbol + "确认");
                // Only OK submits; before that, the dialog's postil goes to the instruction, if
                // there is one, and to the model.
                if (dialog.launch() == ButtonType.OK) {
                    if (ccsModel.getInstruction() != null) {
                        ccsModel.getInstruction().setPostil(obj.getPostil());
                    }
                    ccsModel.setPostil(obj.getPostil());
                    submitOrder();
                }
            } finally {
                ccsModel.getFundTraderMap().clear();
                ccsModel.getInsExpiredMap().clear();
            }
        } else {
            // Without the confirmation preference, the order is submitted directly.
            submitOrder();
        }
        layout();
    }

    protected void submitOrder() {
        try {
            ObservableList<Boolean> listCont = doAction();
            // Any false result gives an ERROR alert, otherwise INFORMATION. Example: [true, true,
            // false] reports 2 succeeded and 1 failed as an error.
            if(listCont.filtered(each->!each).size()>0) {
                alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR,
                        confirmSymbol + "提交成功" + listCont.filtered(each -> each).size() + "笔" +
                        " " + "失败" + listCont.filtered(each -> !each).size() + "笔");
            }else {
                alert.check(!setTips.getOrderTips(), Alert.AlertType.INFORMATION,
                        confirmSymbol + "提交成功" + listCont.filtered(each -> each).size() + "笔" +
                                " " + "失败" + listCont.filtered(each -> !each).size() + "笔");
            }
        } catch (MException e) {
            // An MException shows its own message; any other exception shows its toString after a
            // prefix. Both are logged.
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error("下达指令失败", e);
        } catch (Exception e) {
            alert.alert(Alert.AlertType.ERROR, "下达指令失败" + e.toString());
            logger.error("下达指令失败", e);
        }
        // Runs after success and after failure alike.
        clearCountCheck();
    }

    protected ObservableList<Boolean> doAction() throws MException {
        // Submits the whole account tree root; subclasses can override the action.
        return ccsModel.submit(ccsModel.getAccDisModel().getRoot());
    }


    /**
     * 清空
     */
    protected void clearCountCheck() {
        // Clears only when the user preference asks for it.
        if (preModel.isClearAfterOrder()) {
            clearCountCheckForce();
        }
    }

    /**
     * 清空输入框数量
     */
    protected void clearCountCheckForce() {
        // Only the input the current strategy uses is reset: "1" the count, "5" the money, and any
        // other strategy the percentage.
        switch (ccsModel.getCountStg().getRaw()) {
            case "1":
                ccsModel.setCount(0L);
                break;
            case "5":
                ccsModel.setMoney(0.0);
                break;
            default:
                ccsModel.setCountPer(0.0);
                break;
        }
    }

    public void codeKeyPress(KeyEvent key) {
        // TAB or ENTER moves to the sub-type combo of the current price type, with after-hours as
        // the fallback, and the key is consumed.
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            if (ccsModel.isLimitPrice()) {
                cmbPriceTypeLimited.requestFocus();
            } else if (ccsModel.isMktPrice()) {
                cmbPriceTypeMkt.requestFocus();
            } else if (ccsModel.isBidAskPrice()) {
                cmbPriceTypeBidAsk.requestFocus();
            } else {
                cmbPriceTypeAfterHours.requestFocus();
            }
            key.consume();
        }
    }

    public void limitKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            priceSpn.requestFocus();
            // After focusing the price, preModel decides how much of the decimal text to select.
            preModel.selectTwoOrAllPriceDecimal();
            key.consume();
        }
    }

    public void mktKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            // isStar market orders go to the protected price first; every other type goes straight
            // to quantity.
            if (ccsModel.isMktPrice() && ccsModel.isStar()) {
                protectedPriceSpn.requestFocus();
                preModel.selectTwoOrAllProtectedPriceDecimal();
            } else {
                quantitySpn.requestFocus();
                quantitySpn.getEditor().selectAll();
            }
            key.consume();
        }
    }

    public void bidaskKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            quantitySpn.requestFocus();
            quantitySpn.getEditor().selectAll();
            key.consume();
        }
    }

    private void priceKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            // Strategy "1" goes to quantity, "2" to "4" to the percentage field, and "5" to money.
            // Any other value only consumes the key.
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
            }
            key.consume();
        }
    }

    protected void quantityKeyPress(KeyEvent key) {
        // Shared by the quantity, money and percentage fields: TAB goes back to the code field,
        // and ENTER places the order and then returns focus to the price.
        if (KeyCode.TAB == key.getCode()) {
            txtCode.requestFocus();
            txtCode.selectAll();
            key.consume();
        } else if (KeyCode.ENTER == key.getCode()) {
            priceSpn.requestFocus();
            order();
            preModel.selectTwoOrAllPriceDecimal();
            key.consume();
        }
    }

    private void cmbStgKeyPress(KeyEvent key) {
        // Listens on key release; TAB moves focus to the code field.
        if (KeyCode.TAB == key.getCode()) {
            txtCode.requestFocus();
            key.consume();
        }
    }

    protected boolean onMktItemClicked(HandicapInfo now) {
        // 根据所在tab去设置价格
        if (tabNormal.isSelected()) {
            setPrice(now.getPrice());
        } else {
            algoNode.setPrice(now.getPrice());
        }
        return false;
    }


    public void setPrice(double price) {
        // On the algorithm tab the price goes to algoNode without any type checks.
        if (tabAlgo.isSelected()) {
            algoNode.setPrice(price);
            return;
        }

        // Writes only for limit or after-hours types that are not unlimited and have a positive
        // price. Otherwise market and bid/ask types keep their editor, and other types clear it.
        // Example: price 0 under a limit type clears the editor.
        if (!ccsModel.isLimitPrice() && !ccsModel.isAfterHoursPrice() || ccsModel.isUnlimited() || !(price > 0)) {
            if (ccsModel.isMktPrice() || ccsModel.isBidAskPrice()) {
                return;
            }
            priceSpn.getEditor().setText("");
        } else {
            priceSpn.getValueFactory().setValue(price);
            ccsModel.setPrice(price);
        }
    }

    private AppointedTraderSetting buildTraderSetting(WorkFlowDescriptor workFlow) {
        AppointedTraderSetting traderSettings = new AppointedTraderSetting();
        // Post ids come from the workflow's last step, so the workflow needs at least one step.
        // Null or empty ids give an empty setting.
        List<String> postIds = workFlow.getSteps().get(workFlow.getSteps().size() - 1).getObjIds();
        if (postIds == null || postIds.isEmpty()) {
            return traderSettings;
        }
        List<User> users = null;
        try {
            // A failed lookup is logged and treated like having no users.
            users = postMng.getUserList(postIds, baseApi.getPartyId(), true);
        } catch (MException e) {
            logger.error("根据职位id，查询其所有用户出错：", e);
        }
        if (users == null || users.isEmpty()) {
            return traderSettings;
        }
        traderSettings.setUsers(users);
        // The user list and each user's id are stored in the setting.
        for (User user : users) {
            traderSettings.getAppointedTraderIds().add(user.getId());
        }

        return traderSettings;

    }

    private void copy() {
        StringBuilder clipboardString = new StringBuilder();
        // The header row holds the ten column titles, tab-separated and ending with a tab before
        // the newline.
        clipboardString.append(this.accountCol.getText() + "\t"
                + this.secAcctCol.getText() + "\t"
                + this.counterCol.getText() + "\t"
                + this.availableCol.getText() + "\t"
                + this.assetCol.getText() + "\t"
                + this.weightCol.getText() + "\t"
                + this.amountCol.getText() + "\t"
                + this.canBuyCol.getText() + "\t"
                + this.canSellCol.getText() + "\t"
                + this.productCol.getText() + "\t" + '\n');
        for (TreeItem<CcsAccountDistribution> item : ccsModel.getAccDisModel().getRoot()
                .getChildren()) {
            // A fund row leaves the security-account column empty, which makes the double tab
            // after the account.
            clipboardString.append(new StringBuilder()
                    .append(item.getValue().getAcc() + "\t" + "\t"
                            + item.getValue().getAcc().getCounterName() + "\t"
                            + item.getValue().getAcc().getAvailable() + "\t"
                            + item.getValue().getAcc().getAssetAmt() + "\t"
                            + item.getValue().getWeight() + "\t" + item.getValue().getCount() + "\t"
                            + item.getValue().getCanBuy() + "\t" + item.getValue().getCanSell() + "\t"
                            + item.getValue().getAcc().getProductName() + "\t" + '\n')
                    .toString());
            for (TreeItem<CcsAccountDistribution> mItem : item.getChildren()) {
                // A security-account child row fills only the security account, weight, count and
                // can-sell columns; the extra tabs keep them under the header.
                clipboardString.append(new StringBuilder()
                        .append("\t" + mItem.getValue().getSecAcc() + "\t"
                                + "\t" + "\t" + "\t" + mItem.getValue().getWeight() + "\t" +
                                mItem.getValue().getCount() + "\t" + "\t"
                                + mItem.getValue().getCanSell() + "\t" + "\t" + '\n').toString());
            }
        }
        ClipboardContent content = new ClipboardContent();
        content.putString(clipboardString.toString());
        // The text replaces the system clipboard's content.
        Clipboard.getSystemClipboard().setContent(content);
    }

    final void doCheckChildrenSelected(TreeItem<CcsAccountDistribution> treeItem) {
        TreeItem<CcsAccountDistribution> prtItem = treeItem.getParent();
        Boolean isSelected = false;
        // Top-level rows, whose parent is the hidden root with no value, are left unchanged.
        if (null == prtItem || null == prtItem.getValue()) {
            return;
        }
        // The parent counts as selected if any child is selected. Example: children [false, true,
        // false] select the parent, and all false deselect it.
        for (TreeItem<CcsAccountDistribution> eachItem : prtItem.getChildren()) {
            if (eachItem.getValue().isSelected()) {
                isSelected = true;
                break;
            }
        }

        prtItem.getValue().setSelected(isSelected);
    }

    public TreeTableView<CcsAccountDistribution> getAccTreeTable() {
        return acctTreeTable;
    }

    /**
     * Returns the injected model that every control here is bound to.
     */
    public ITradeModel getModel() {
        return ccsModel;
    }
    @Override
    public InstructionCcsBaseModel createModel() {
        // Builds a new model from the factory, separate from the injected ccsModel.
        return of.create(InstructionCcsBaseModel.class);
    }

    @Override
    protected URL getFXMLLocation() {
        // Falls back to a resource named after the superclass, resolved next to LoadPartModel's
        // class. Example: a subclass of this class loads "InstructionCcsBasePart.fxml".
        URL url = super.getFXMLLocation();
        if (url == null) {
            url = load.getClass().getResource(this.getClass().getSuperclass()
                    .getSimpleName() + ".fxml");
        }
        return url;
    }

    public void initUserPre() {
        // The two arguments are passed as they stand.
        preModel.setType("5","200058");
        preModel.setPart(this);
        ccsModel.setPreModel(preModel);
        try {
            // If loading the settings fails, the error is shown later on the FX thread and
            // initialization continues.
            preModel.doSet();
        } catch (MException e) {
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, "查询用户设置失败"));
        }
    }

    public Spinner<Double> getPriceSpn() {
        return priceSpn;
    }

    public Spinner<Double> getProtectedPriceSpn() {
        return protectedPriceSpn;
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

    /**
     * Returns the combo's current value, which may be null.
     */
    public MxNode getCountStg() {
        return countStg.getValue();
    }

    /**
     * Writes through the model, and the quantity editor follows through its binding.
     */
    public void setCount(Long buyQuantity) {
        ccsModel.setCount(buyQuantity);
    }

    public void setMoney(double value) {
        ccsModel.setMoney(value);
    }


    public void setCountPer(Double value) {
        ccsModel.setCountPer(value);
    }

    public MarketItem getMarketItem() {
        return mktItem;
    }

    /**
     * Sets the slicing flag and the slice size on the model together.
     */
    public void setAutoSlice(boolean slice, long size) {
        ccsModel.setAutoSlice(slice);
        ccsModel.setSliceSize(size);
    }

    public RefItem getValidRef() {
        return ccsModel.getValidRef();
    }

    public String getConfirmSymbol() {
        return confirmSymbol;
    }

    public void setConfirmSymbol(String confirmSymbol) {
        this.confirmSymbol = confirmSymbol;
    }

    /**
     * Reports whether the account distribution model is active.
     */
    public boolean getActiveFlag() {
        return ccsModel.getAccDisModel().isActive();
    }

    public InstructionCcsBaseModel getInstructionCcsBaseModel() {
        return ccsModel;
    }

    /**
     * Bolds the rows labelled level one, the first buy row and the last sell row; it picks the
     * table by whether the cell id contains "buy" or "sell".
     */
    public class IndexCell extends TableCell<String, String> {

        public IndexCell() {
            CssUtils.priceTag(this);
        }

        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty && !item.isEmpty() && item != null) {
                // Text is set only for non-empty items; an empty update keeps the base class's
                // handling.
                setText(item);
            }
            if (getId().toLowerCase().contains("buy") && getIndex() == 0
                    || getId().toLowerCase().contains("sell") && getIndex() == tableMarketSell.getItems().size() - 1) {
                CssUtils.boldPrice(this);
            }
        }
    }

    /**
     * Count cell with the same level-one bolding rule as IndexCell.
     */
    public class BoldCountCell extends HandicapCountCell<HandicapInfo> {

        public BoldCountCell(MarketItem info) {
            super(info);
            CssUtils.priceTag(this);
        }

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (getId().toLowerCase().contains("buy") && getIndex() == 0
                    || getId().toLowerCase().contains("sell") && getIndex() == tableMarketSell.getItems().size() - 1) {
                CssUtils.boldPrice(this);
            }
        }
    }

    /**
     * Price cell with the same level-one bolding rule; no price tag style is added here.
     */
    public class BoldPriceCell extends PriceCell<HandicapInfo> {

        public BoldPriceCell(MarketItem info) {
            super(info);
        }

        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (getId().toLowerCase().contains("buy") && getIndex() == 0
                    || getId().toLowerCase().contains("sell") && getIndex() == tableMarketSell.getItems().size() - 1) {
                CssUtils.boldPrice(this);
            }
        }
    }

    /**
     * Resting-order cell with the same level-one bolding rule.
     */
    public class BoldOrderCell extends HandicapOrderCell {

        public BoldOrderCell(MarketItem info) {
            super(info);
            CssUtils.priceTag(this);
        }

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (getId().toLowerCase().contains("buy") && getIndex() == 0
                    || getId().toLowerCase().contains("sell") && getIndex() == tableMarketSell.getItems().size() - 1) {
                CssUtils.boldPrice(this);
            }
        }
    }

    /**
     * Account cell whose click folds or unfolds its own tree row.
     */
    private class AccountCollapseCell<S> extends TreeTableCell<S, CcsFundAccount> {

        AccountCollapseCell() {

        }

        // 账户收缩
        @Override
        public void updateItem(CcsFundAccount item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                // The handler is set again on each update, replacing the one for the row this cell
                // showed before.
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
                // Shows String.valueOf of the account.
                setText(item == null ? null : String.valueOf(item));
            } else {
                setText(null);
            }
        }
    }

    /**
     * Displays the counterparty name from the row's fund account.
     */
    private class CounterCell<S> extends TreeTableCell<S, CcsFundAccount> {

        CounterCell() {
        }

        // 显示对手方账户名称
        @Override
        public void updateItem(CcsFundAccount item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                setText(item == null ? null : item.getCounterName());
            } else {
                setText(null);
            }
        }
    }

    /**
     * Editable money cell that blanks its text on security-account rows.
     */
    private class MoneyCell extends EditTreeTableCell<CcsAccountDistribution> {
        MoneyCell(int scale) {
            super(scale);
        }

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            // The row item can be null while the cell is not yet attached to a row; the check
            // below handles that.
            CcsAccountDistribution accItem = getTreeTableRow().getItem();
            if (!empty && accItem != null) {
                // 证券账户行不显示金额
                if (accItem.isIsSecAcc()) {
                    setText("");
                }
            }
        }


    }

    /**
     * Two-decimal number cell that blanks its text on security-account rows.
     */
    private class NumberCell extends NumberTreeTableCell<CcsAccountDistribution> {
        public NumberCell() {
            super(2);
        }

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            CcsAccountDistribution accItem = getTreeTableRow().getItem();
            if (!empty && accItem != null) {
                // 证券账户行不显示数值
                if (accItem.isIsSecAcc()) {
                    setText("");
                }
            }
        }
    }

    /**
     * Weight cell that only security-account rows can edit.
     */
    private class WeightCell extends EditTreeTableCell<CcsAccountDistribution> {
        WeightCell(int scale) {
            super(scale);
        }

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                if (getTreeTableRow().getItem() != null) {
                    // Bound to the current row's flag, so it follows that row's isSecAcc property
                    // until the next update rebinds it.
                    editableProperty().bind(getTreeTableRow().getItem().isSecAccProperty());
                }
            }
        }
    }
}
