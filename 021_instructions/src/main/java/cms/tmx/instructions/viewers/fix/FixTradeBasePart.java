/*
 * Builds the JavaFX order-entry panel for one security traded across many accounts. FXML-injected
 * controls are bound to an injected FixTradeBaseModel and its MarketItem, so the code field, price
 * and quantity spinners and price-type combos read and write model properties. initialize wires
 * things in a fixed order: market-item listeners, the reference-data listener, the controls, the
 * bid/ask handicap tables, the account distribution tree, and last the TRADE_PANEL_SET_CODE
 * subscription. A typed or selected code flows through onSecurityChange into doChange, and market
 * updates reach onMktItemChange on the FX thread. The order button validates, confirms in a dialog
 * built from the model's entrust list, and submits through the model; fillInstruction can prefill
 * and lock the panel from an instruction.
 */
package cms.tmx.instructions.viewers.fix;

import cms.tmx.algorithm.viewers.AlgoUtils;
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
import cms.tmx.entity.Result;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.NewCcsSingleEntrust;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.instruction.dto.SimpleDetail;
import cms.tmx.http.workflow.dto.ExecJob;
import cms.tmx.instructions.models.fix.FixTradeBaseModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.neeq.view.NeeqEntrustConfirmDialog;
import cms.tmx.trade.utils.TradeAcctCountFilter;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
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
 * Subclasses adjust behaviour through hooks: isAutotrophy, checkRepo, clearCountCheck,
 * clearCountCheckForce, initUserPre, setPriceUnit and doAction. Here these are empty, return
 * false, set a fixed unit, or submit the whole account tree.
 */
public class FixTradeBasePart extends MxPart {
    /**
     * Level-label columns of the bid and ask tables. Their text comes from the row's position in
     * the table, computed in createMarketTable, not from the HandicapInfo value.
     */
    @FXML
    private TableColumn<String, String> indexBuy, indexSell;
    @FXML
    protected TextField txtCode;
    @FXML
    protected GridPane gridPanel;
    @FXML
    private Label lbName;
    @FXML
    protected Label lbSide;
    @FXML
    protected RadioButton buyRadio, sellRadio;

    // 市价委托类型
    @FXML
    protected StackPane stkPaneCommon;
    /**
     * At most one of the four sub-type combos is made visible at a time. hideShow picks it from
     * the node selected in cmbPriceType, and codeKeyPress moves focus to whichever one matches the
     * model's active price type.
     */
    @FXML
    protected ComboBox<MxNode> cmbPriceType, cmbPriceTypeLimited, cmbPriceTypeMkt, cmbPriceTypeBidAsk,
            cmbPriceTypeAfterHours;
    /**
     * protectedPriceSpn sits inside hboxProtectedPrice, which priceVisibleBind shows only under
     * its protected-price condition. Both spinners' editor texts are bound to model price
     * properties.
     */
    @FXML
    protected Spinner<Double> priceSpn, protectedPriceSpn;
    @FXML
    protected Label lbUnit;
    /**
     * Disabled by quantityDisableBind unless the count strategy is node "1". Its editor text is
     * bound to the model count, and doChange clears it on every code change.
     */
    @FXML
    protected Spinner<Integer> quantitySpn;
    @FXML
    private Label lbPer, lbPerSymbol, lbRate, lbLatest;
    /**
     * Clicking either limit label copies its price into the order through setPrice. Their text is
     * rebound to the current security's price unit in onRefChange.
     */
    @FXML
    protected Label lbUpLimit, lbDownLimit;
    /**
     * acctTreeSupplement disables it whenever the count strategy raw value is neither "1" nor "5".
     * doOrderFill selects its second item when an instruction is loaded.
     */
    @FXML
    protected ComboBox<MxNode> cmbDist; // 下单策略
    /**
     * Shows the model's distribution tree with the root hidden. Top-level rows hold fund accounts
     * and their children hold security accounts, as copy() and the blanking cells below rely on.
     */
    @FXML
    protected TreeTableView<CcsAccountDistribution> acctTreeTable;
    @FXML
    private TreeTableColumn<CcsAccountDistribution, Boolean> checkBoxCol; // 复选框
    @FXML
    private TreeTableColumn<CcsAccountDistribution, CcsFundAccount> accountCol; // 资金账号
    @FXML
    private TreeTableColumn<CcsAccountDistribution, SecAccount> secAcctCol; // 证券账号
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> availableCol; // 可用资金
    @FXML
    private TreeTableColumn<CcsAccountDistribution, Number> assetCol; // 总资产
    @FXML
    private TreeTableColumn<CcsAccountDistribution, Number> weightCol; // 占比
    @FXML
    private TreeTableColumn<CcsAccountDistribution, Number> amountCol; // 委托数量
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> canBuyCol; // 可买数量
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> canSellCol; // 可卖数量
    @FXML // 产品名称
    protected TreeTableColumn<CcsAccountDistribution, String> productCol;

    @FXML
    private Label priceMag, amtMag, qtyMag;

    @FXML // 卖盘队列
    private TableView<HandicapInfo> tableMarketSell;
    @FXML
    private TableColumn<HandicapInfo, String> mktSellPrice; // 价格
    @FXML
    private TableColumn<HandicapInfo, Number> colSellCount; // 数量
    @FXML
    private TableColumn<HandicapInfo, Number> colSellOrder;
    @FXML
    private TableColumn<HandicapInfo, Number> colBuyOrder;

    @FXML // 买盘队列
    private TableView<HandicapInfo> tableMarketBuy;
    @FXML // 价格
    private TableColumn<HandicapInfo, String> mktBuyPrice;
    @FXML
    private TableColumn<HandicapInfo, Number> colBuyCount; // 数量

    @FXML
    private TreeTableColumn<CcsAccountDistribution, String> accntNameCol; // 户名
    @FXML
    private TreeTableColumn<CcsAccountDistribution, Number> posiCapitalCol; // 仓位资金
    // 持仓金额
    @FXML
    private TreeTableColumn<CcsAccountDistribution, Number> buyCostCol;
    @FXML
    private TreeTableColumn<CcsAccountDistribution, Number> floatPlCol; // 浮动盈亏
    @FXML
    private TreeTableColumn<CcsAccountDistribution, Number> realPlCol; // 实现盈亏
    @FXML
    private TreeTableColumn<CcsAccountDistribution, Number> totalPlCol; // 总盈亏
    /**
     * checkIsAutotrophy casts its parent to VBox when it removes it. The FXML must therefore place
     * this bar directly inside a VBox.
     */
    @FXML
    private HBox hbSum; // 底下汇总栏
    @FXML
    private Label lbNum, lbPosiAmt; // 持仓成本
    @FXML
    private Label lbPosiCapital; // 仓位资金
    @FXML
    private Label lbFloatPL, lbRealPl, lbTotalPl; // 浮动盈亏，实现盈亏
    /**
     * 可买、可卖.
     */
    @FXML
    protected Label lbCan, lbCanCount;
    /**
     * onBSChange sets its caption and red style from the side. onApprove and clearInfo disable it.
     */
    @FXML
    protected Button btnOrder;
    @FXML // 委托账号过滤方式
    private ComboBox<MxNode> cmbAccFilter;
    @FXML // 指定证券账号 Hbox模块
    private HBox hBoxPartlyAccCount;
    @FXML // 已选定证券账号数目
    private Label lbSecAccCount;
    /**
     * Its text is bound to the model's custom account count. Input passes through a
     * TradeAcctCountFilter that is given the effective account count property.
     */
    @FXML
    private TextField textAccCount;
    @FXML
    private TextField txtSearch;
    /**
     * Two-way bound to the model's can-modify flag. doOrderFill unchecks it and decides whether it
     * is visible.
     */
    @FXML
    protected CheckBox checkBoxModify;
    /**
     * Visibility is bound in priceVisibleBind, so setting it directly would throw while the
     * binding is in place.
     */
    @FXML
    protected HBox hboxProtectedPrice;

    /**
     * Makes the buy and sell radios exclusive. Because of this, onBSChange, which listens only to
     * buyRadio, also sees a sell selection as buyRadio turning false.
     */
    private ToggleGroup group = new ToggleGroup();

    @Inject
    @Named(MxDict.CORE_EVENT)
    protected MEvent eCore;

    @Inject
    protected IRefDataMng refMng; // 证券基础类

    @Inject
    protected MEventService es;

    @Inject
    protected MxAlert alert;

    @Inject
    protected MObjFactory of;

    /**
     * Holds the order state. Most controls are bound to its properties, so valid(), order() and
     * submitOrder read exactly what the user entered.
     */
    @Inject
    protected FixTradeBaseModel ccsModel;

    @Inject
    protected DialogFactory df;
    /**
     * Its order-tips setting, negated, is the condition passed to alert.check when submit results
     * are reported.
     */
    @Inject
    protected UserPreOrderTips setTips;
    @Inject
    protected IUIService uiService;
    // MyTyle pseudo-class.
    static final PseudoClass pcMxSelected =
            PseudoClass.getPseudoClass("mselected");
    static final PseudoClass LEAF = PseudoClass.getPseudoClass("treeLeaf");
    static final PseudoClass NOT_LEAF =
            PseudoClass.getPseudoClass("treeNotLeaf");
    /**
     * lbName shows this text from checkSecLabel when no usable reference item is found.
     */
    private static final String INVALID_CODE = "无效代码";
    /**
     * Fetched from the model at the start of initialize. Every listener, binding and cell factory
     * below dereferences it, so it must be set before any of them is created.
     */
    protected MarketItem mktItem;// 市场数据跟行情相关的数据模型
    private SecConverter secCvt;
    /**
     * Prefix for the confirmation dialog title and the submit result messages. Left empty, it
     * gives the default title 下单确认.
     */
    protected String confirmSymbol = "";
    /**
     * Becomes true once setPrePrice has obtained a positive market price for the current code, so
     * that price is not fetched again. doChange resets it for each valid code.
     */
    protected boolean priceSettle = false;

    /**
     * Read by fillInstruction and doOrderFill, so it must be assigned before fillInstruction is
     * called. clearInfo resets it to null.
     */
    protected ObSimpleInstruction instruction = null;
    /**
     * initPanel sets it and fillInstruction clears it just before doOrderFill. The fill therefore
     * runs at most once per initPanel call.
     */
    protected boolean isInstructionEvent = false;
    protected String partType = "";
    protected AtomicBoolean initFinished = new AtomicBoolean(false);
    protected Map<String, List<CcsOrder>> map;

    /**
     * Held in a field so that the weak wrapper registered in initListenerUnfinish stays reachable
     * for as long as this part lives.
     */
    private InvalidationListener listenerUnfinish = ob -> {
        Platform.runLater(() -> {
        });
    };

    // 初始化动态行情和委托单改变时.
    public void initListenerUnfinish() {
        // The weak wrapper means the market item's listener list alone does not keep this part
        // reachable.
        mktItem.changedProperty()
               .addListener(new WeakInvalidationListener(listenerUnfinish));
    }

    /**
     * Drives both priceSpn and protectedPriceSpn. doChange replaces its scale with the security's
     * scale whenever the model holds a valid reference.
     */
    protected DoubleSpinnerCtrl ctrlPrice =
            new DoubleSpinnerCtrl(true, 6, 3);
    /**
     * changeUnit replaces its unit with the security's buy unit on each reference change.
     */
    protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);
    protected DoubleSpinnerCtrl ctrlMoney =
            new DoubleSpinnerCtrl(true, 12, 2);
    /**
     * Supplies code suggestions to the completion. The reference-data listener refills it from
     * getRefItems on each reference-data change.
     */
    protected SecSuggest spCode = new SecSuggest(); // 证券搜索
    /**
     * Created in initControls. hSetPst ignores events until it exists.
     */
    protected AutoCompletion<RefItem> autoCompletionNormal; // 自动完成

    public void onShowEvent(MEvent ob) {
    }

    /**
     * Presets the panel from a TRADE_PANEL_SET_CODE event. It fills the code, side, custody
     * account and count from the event, and defers the price until that code's market data
     * arrives.
     */
    private MEventHandler hSetPst = event -> {
        // Panels whose distribution model reports instruct type "3" or "4" ignore the event
        // entirely.
        if ("3".equals(ccsModel.getAccDisModel().getInstructType())
                || "4".equals(
                ccsModel.getAccDisModel().getInstructType())) {
            return;
        }
        if (autoCompletionNormal == null)
            return;
        // 只支持深沪证券.
        String market = event.getStr(MxDict.T_MARKET);
        // Only the XSHE and XSHG market codes pass. Any other market, including a missing one,
        // returns before the code field is touched.
        if (!"XSHE".equals(market) && !"XSHG".equals(market))
            return;
        String secCode = event.getStr(MxDict.SEC_CODE);
        // 设置代码框值
        txtCode.setText(secCode);
        RefItem item = null;
        // Linear scan over all stock, bond, fund and repo items. With no break, the last match
        // wins. item stays null for an unknown code/market pair, so onSecurityChange then works
        // with no reference.
        for (RefItem it : getRefItems()) {
            if (it.getCode().equals(secCode)
                    && it.getMarket().equals(market)) {
                item = it;
            }
        }
        // 设置用户数据，供onSecurityChange读取证券
        txtCode.setUserData(item);
        // 设置托管账户.
        ccsModel.setPstAcct(event.getStr(MxDict.SEC_ACCOUNT),
                event.getStr(MxDict.T_MARKET));
        // 设置方向.
        sellRadio.setSelected(event.getBool(MxDict.SIDE_SELL));
        // 更新代码联动
        autoCompletionNormal.setChange(secCode);
        // doChange, reached through onSecurityChange, clears the quantity editor and drops any
        // pending bid preset for another code. That is why the count is set after this call and
        // presetBidCode last.
        onSecurityChange(txtCode, secCode);
        // 设置数量.
        ccsModel.setCount(event.getLong(MxDict.COUNT));
        // The price is preset from the first buy level of this code once its handicap has
        // arrived, in onMktItemChange.
        presetBidCode = secCode;
    };

    /**
     * Used here only as the class that anchors the fallback FXML lookup in getFXMLLocation.
     */
    @Inject
    protected LoadPartModel load;

    /**
     * Registered on the reference-data manager in initialize and removed in close, so suggestions
     * track reference-data reloads.
     */
    private InvalidationListener listener = ob -> {
        Collection<RefItem> list = getRefItems();
        spCode.setAllSuggestions(list);
    };

    /**
     * 用于设置买按钮名称.
     */
    private String buySymbol = "买入";
    /**
     * Both side captions are applied to btnOrder by onBSChange and passed to the confirmation
     * dialog. A change made after the side is chosen shows on the button only at the next side
     * change.
     */
    private String sellSymbol = "卖出";

    public void setBuySymbol(String buySymbol) {
        this.buySymbol = buySymbol;
    }

    public void setSellSymbol(String sellSymbol) {
        this.sellSymbol = sellSymbol;
    }

    public String getBuySymbol() {
        return this.buySymbol;
    }

    public String getSellSymbol() {
        return this.sellSymbol;
    }

    @Inject
    public FixTradeBasePart() {
    }

    /**
     * 树表 选择框事件.
     */
    ListChangeListener<TreeItem<CcsAccountDistribution>> lst = ob -> {
        // Only the first changed tree item is used to recompute its parent's check state. An empty
        // change list is ignored.
        if (ob.getList().size() == 0) {
            return;
        }
        doCheckChildrenSelected(ob.getList().get(0));
    };

    /**
     * Refreshes the whole tree table on any expansion change, so every visible cell re-renders.
     */
    ChangeListener<Boolean> expandLst = (ob, old, newV) -> acctTreeTable.refresh();

    /**
     * Each check-box cell created for checkBoxCol receives this part.
     */
    private Callback<TreeTableColumn<CcsAccountDistribution, Boolean>, TreeTableCell<CcsAccountDistribution, Boolean>> checkBoxFactory = column -> new FixTradeBasePartCheckBoxCell(this);

    public void initUserPre() {
    }

    /**
     * Runs before disposal and detaches the reference-data listener and the set-code handler
     * registered in initialize.
     */
    @PreDestroy
    private void close() {
        refMng.changedProperty().removeListener(listener);
        es.unSubscribe(MxDict.TRADE_PANEL_SET_CODE, hSetPst);
    }

    /**
     * mktItem must be fetched before initListenerUnfinish, initControls, createMarketTable and
     * createAcctTree, since all of them dereference it. The set-code subscription comes last, so a
     * preset event cannot reach controls that are not yet wired.
     */
    @FXML
    public void initialize() {
        mktItem = ccsModel.getMI();// 市场数据跟行情相关的数据模型
        this.initListenerUnfinish();
        // Both listeners defer their work through Platform.runLater. The UI updates therefore run
        // on the FX application thread whichever thread changed the market item.
        mktItem.refItemProperty()
               .addListener((InvalidationListener) ob -> Platform.runLater(
                       () -> onRefChange()));
        mktItem.changedProperty()
               .addListener((InvalidationListener) ob -> Platform.runLater(
                       () -> onMktItemChange()));
        refMng.changedProperty().addListener(listener);
        initUserPre();
        initControls();
        // 初始化实时报价
        createMarketTable();
        // 初始化账号分布
        createAcctTree();
        es.subscribe(MxDict.TRADE_PANEL_SET_CODE, hSetPst);

    }

    /**
     * Queried afresh on every call; hSetPst scans the full result on each set-code event.
     * Subclasses can override it to offer other security types.
     */
    protected Collection<RefItem> getRefItems() {
        Collection<RefItem> list =
                refMng.getItems("STOCK", "BOND", "FUND", "REPO");
        return list;
    }

    // 初始化控件 数量、金额、可买可卖等信息.
    protected void initControls() {
        secCvt = of.create(SecConverter.class); // 从容器中创建证券转换器
        spCode.setAllSuggestions(getRefItems());
        // Each completion change reruns onSecurityChange on the FX thread. It then refreshes both
        // handicap tables and the account tree so their cells pick up the new market item state,
        // and finally calls layout().
        autoCompletionNormal = Search.bindAutoCompletion(txtCode, spCode,
                secCvt);
        autoCompletionNormal.changedProperty()
                            .addListener((ChangeListener) (ob, oldV,
                                    newV) -> Platform.runLater(() -> {
                                // 证券代码输入，打开和选择提示会触发
                                onSecurityChange(txtCode, (String) newV);
                                tableMarketBuy.refresh();
                                tableMarketSell.refresh();
                                acctTreeTable.refresh();
                                layout();
                            }));

        // Code input passes a SecFilter built from a letters-and-digits pattern and the argument
        // 6. doChange and checkSecLabel act only once the text reaches six characters.
        txtCode.setTextFormatter(new TextFormatter(new SecFilter(
                "[A-Za-z0-9]*", 6))); // 正则表达式
        txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event -> codeKeyPress(
                event));
        // Losing focus with text present reruns check() to refresh the name label. Gaining focus
        // selects all text on the next pulse, so typing replaces the old code.
        txtCode.focusedProperty().addListener((ChangeListener) (ob, old,
                newV) -> loseFocus((Boolean) newV));

        // 绑定代码.
        txtCode.textProperty().bindBidirectional(ccsModel.securityProperty());
        // The code field and name label are two-way bound to the model. Writes from either side,
        // such as doChange setting the code or checkSecLabel setting the name, reach the other.
        lbName.textProperty().bindBidirectional(ccsModel.nameProperty());
        // 买卖方向radiobutton
        buyRadio.setToggleGroup(group);
        sellRadio.setToggleGroup(group);
        // The listener is added before buyRadio is selected. The initial selection (false to true)
        // therefore runs onBSChange and sets the button caption, style and model side.
        buyRadio.selectedProperty().addListener((ChangeListener) (ob, old,
                now) -> onBSChange((Boolean) old, (Boolean) now));
        buyRadio.setSelected(true); // 设置选择项

        // 价格类型combox
        cmbPriceType.setItems(ccsModel.getPriceStg().getNodes());
        cmbPriceType.valueProperty().bindBidirectional(ccsModel.priceStgProperty()); // 双向绑定（哪控件触发都会改变）
        // Any price-type change clears both price editors and switches which sub-type combo is
        // visible.
        cmbPriceType.valueProperty().addListener((InvalidationListener) ob ->
                onPriceTypeChange()); // 定义价格类型变化事件

        // 限价combox
        cmbPriceTypeLimited.setItems(ccsModel.getPriceTypeLimitedStg().getNodes());
        cmbPriceTypeLimited.valueProperty().bindBidirectional(ccsModel.priceTypeLimitedStgProperty());
        // The listener only clears the price, and only for node "3"; see onPriceTypeLimitedChange.
        cmbPriceTypeLimited.valueProperty().addListener((ChangeListener) (ob,
                oldV, newV) -> onPriceTypeLimitedChange((MxNode) newV));
        // Tab or Enter in the limit combo jumps straight to the price spinner and consumes the
        // key.
        cmbPriceTypeLimited.addEventFilter(KeyEvent.KEY_PRESSED, event -> limitKeyPress(
                event));

        // 市价combox
        cmbPriceTypeMkt.setItems(ccsModel.getPriceTypeMktStg().getNodes()); // 获取对应类型的市价
        cmbPriceTypeMkt.valueProperty().bindBidirectional(ccsModel.priceTypeMktStgProperty());
        cmbPriceTypeMkt.addEventFilter(KeyEvent.KEY_PRESSED, event -> mktKeyPress(
                event));

        cmbPriceTypeBidAsk.setItems(ccsModel.getPriceTypeBidAskStg().getNodes());
        cmbPriceTypeBidAsk.valueProperty().bindBidirectional(ccsModel.priceTypeBidAskStgProperty());
        cmbPriceTypeBidAsk.addEventFilter(KeyEvent.KEY_PRESSED, event -> bidaskKeyPress(
                event));

        cmbPriceTypeAfterHours.setItems(ccsModel.getPriceTypeAfterHours().getNodes());
        cmbPriceTypeAfterHours.valueProperty().bindBidirectional(ccsModel.priceTypeAfterHoursProperty());
        // The after-hours combo reuses bidaskKeyPress, so Tab or Enter moves to the quantity
        // spinner.
        cmbPriceTypeAfterHours.addEventFilter(KeyEvent.KEY_PRESSED, event -> bidaskKeyPress(
                event));



        // 价格微调框
        ctrlPrice.ctrl(priceSpn);
        // The editor is blanked only after the binding is in place, so the panel starts with an
        // empty price field.
        MxBindings.bindSD(priceSpn.getEditor().textProperty(),
                ccsModel.priceProperty());
        priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event ->
                priceKeyPress(event)); // 价格输入框事件
        priceSpn.getEditor().setText(""); //初始价格

        ctrlPrice.ctrl(protectedPriceSpn);
        MxBindings.bindSD(protectedPriceSpn.getEditor().textProperty(),
                ccsModel.priceProtectedProperty());

        protectedPriceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED,
                event ->
                priceKeyPress(event));
        protectedPriceSpn.getEditor().setText("");

        // 价格限制.
        priceDisableBind();
        // Needs cmbPriceType to be populated and mktItem to be set, because its bindings read
        // both.
        priceVisibleBind();

        SpinnerUtils.arrowsStyle(priceSpn); // 上下箭头
        SpinnerUtils.arrowsStyle(quantitySpn);
        SpinnerUtils.arrowsStyle(protectedPriceSpn);

        TextFieldUtils.showMagnitude(qtyMag, quantitySpn.getEditor());
        TextFieldUtils.showMagnitude(priceMag, priceSpn.getEditor());

        // 委托价格单位
        setPriceUnit();

        // |可买\可卖| 可买信息.
        lbCan.visibleProperty()
             .bind(ccsModel.getAccDisModel().showCanBuyProperty());
        lbCanCount.visibleProperty()
                  .bind(ccsModel.getAccDisModel().showCanBuyProperty());
        MxBindings.bindSI(lbCanCount.textProperty(),
                ccsModel.getAccDisModel().canBuyProperty());

        // 数量微调框
        ctrlCount.ctrl(quantitySpn);
        quantityDisableBind();
        MxBindings.bindSI(quantitySpn.getEditor().textProperty(),
                ccsModel.countProperty());
        // Handling is deferred with Platform.runLater, so quantityKeyPress runs after the current
        // key event has finished dispatching.
        quantitySpn.getEditor()
                   .addEventFilter(KeyEvent.KEY_PRESSED, event -> Platform
                           .runLater(
                                   () -> quantityKeyPress(event)));
        // Clicking the quantity editor selects its whole text, so the next digits replace it.
        quantitySpn.getEditor()
                   .setOnMouseClicked(
                           event -> quantitySpn.getEditor().selectAll());

        // 判断是否修改
        checkBoxModify.selectedProperty()
                      .bindBidirectional(ccsModel.canModifyProperty());

    }

    /**
     * The bid table is bound directly to the market item's buy handicap list, and the ask table to
     * a sorted view of its sell list. Rows follow list changes without copying.
     */
    protected void createMarketTable() {

        // Buy labels count down the table. Row 0 passes 1 to numToChinese and row 4 passes 5, each
        // prefixed with 买. The position comes from indexOf on every cell, so equal HandicapInfo
        // entries share the first one's label.
        indexBuy.setCellValueFactory(cell -> new ReadOnlyStringWrapper(String
                .valueOf(
                        "买" + StringUtils
                                .numToChinese(tableMarketBuy
                                        .getItems()
                                        .indexOf(
                                                cell.getValue()) + 1))));
        indexBuy.setCellFactory(column -> new IndexCell());
        // 买盘价格
        mktBuyPrice.setCellFactory(column -> new BoldPriceCell(mktItem));
        mktBuyPrice.setCellValueFactory(
                cell -> cell.getValue().priceStrProperty());
        // 买盘委托
        colBuyCount.setCellFactory(column -> new BoldCountCell(mktItem));
        colBuyCount.setCellValueFactory(cell -> cell.getValue()
                                                    .countProperty());
        // 委托量 设置查看盘口
        colSellOrder.setCellFactory(column -> new BoldOrderCell(mktItem));
        colBuyOrder.setCellFactory(column -> new BoldOrderCell(mktItem));
        colSellOrder.setCellValueFactory(
                cell -> cell.getValue().orderProperty());
        colBuyOrder.setCellValueFactory(
                cell -> cell.getValue().orderProperty());

        TableUtils.beforeClick(tableMarketBuy,
                item -> onMktItemClicked(item)); // 委托盘 点击买百家
        tableMarketBuy.setItems(mktItem.getListBuyHandicap()); // 买入盘设置值
        tableMarketBuy.setPlaceholder(new Label());

        // Sell labels count the other way. With five rows, row 0 passes 5 and the bottom row
        // passes 1, matching the descending sort set below.
        indexSell.setCellValueFactory(cell -> new ReadOnlyStringWrapper(String
                .valueOf(
                        "卖" + StringUtils.numToChinese(tableMarketSell
                                                               .getItems()
                                                               .size() - tableMarketSell
                                .getItems()
                                .indexOf(cell.getValue())))));
        indexSell.setCellFactory(column -> new IndexCell());
        mktSellPrice.setCellFactory(column -> new BoldPriceCell(mktItem));
        mktSellPrice.setCellValueFactory(
                cell -> cell.getValue().priceStrProperty());
        colSellCount.setCellFactory(column -> new BoldCountCell(mktItem));
        colSellCount.setCellValueFactory(
                cell -> cell.getValue().countProperty());

        TableUtils.beforeClick(tableMarketSell,
                item -> onMktItemClicked(item));
        // A higher getIndex() sorts first, so index 0 ends up in the last row. That last row is
        // the one the bold cells emphasise.
        tableMarketSell.setItems(
                mktItem.getListSellHandicap().sorted((h1, h2) -> h1
                        .getIndex() > h2.getIndex() ? -1
                        : 1));
        tableMarketSell.setPlaceholder(new Label());

        // Clicking the latest, limit-up or limit-down label routes that price through setPrice.
        // setPrice ignores it unless a limit or after-hours type is active without unlimited and
        // the price is positive.
        lbLatest.setOnMouseClicked(event -> setPrice(
                mktItem.getNowPrice()));
        lbUpLimit.setOnMouseClicked(
                event -> setPrice(mktItem.getUpLimitPrice()));
        lbDownLimit.setOnMouseClicked(
                event -> setPrice(mktItem.getDownLimitPrice()));

        // The latest price and change rate are hidden while the latest price is zero or the item
        // is cleared. The bindings recompute only when changedProperty fires.
        lbLatest.visibleProperty()
                .bind(Bindings.createBooleanBinding(
                        () -> mktItem.getNowPrice() != 0
                                && !mktItem.isClear(),
                        mktItem.changedProperty()));
        lbRate.visibleProperty()
              .bind(Bindings.createBooleanBinding(
                      () -> mktItem.getNowPrice() != 0
                              && !mktItem.isClear(),
                      mktItem.changedProperty()));

        CssUtils.makeRise(lbUpLimit);
        CssUtils.makeFall(lbDownLimit);

        Tooltip t = new Tooltip();
        t.textProperty().bind(lbUpLimit.textProperty());
        lbUpLimit.setTooltip(t);

        // Limit labels are additionally hidden for bonds, for an invalid reference, and when the
        // respective limit price is zero.
        lbUpLimit.visibleProperty()
                 .bind(Bindings.createBooleanBinding(
                         () -> !mktItem.isClear() && !ccsModel
                                 .isBond()
                                 && ccsModel.isValidRef()
                                 && mktItem
                                 .getUpLimitPrice() != 0,
                         mktItem.changedProperty()));
        lbDownLimit.visibleProperty()
                   .bind(Bindings.createBooleanBinding(
                           () -> !mktItem.isClear() && !ccsModel
                                   .isBond()
                                   && ccsModel.isValidRef()
                                   && mktItem
                                   .getDownLimitPrice() != 0,
                           mktItem.changedProperty()));

        MxBindings.percentBinding(lbRate.textProperty(), // 最新价右侧——涨跌幅
                mktItem.pctProperty(), 2);
        Tooltip tooltip = new Tooltip();
        tooltip.textProperty().bind(lbRate.textProperty());
        lbRate.setTooltip(tooltip);

        // 把最新价和涨跌幅设置或改变成相应样式
        mktItem.pctProperty().addListener(obs -> { // 设置最新价样式
            // Colour styles are recomputed on every percent change. The latest price is compared
            // with the close price, and the rate is styled by its own value.
            CssUtils.checkPrice(lbLatest, mktItem.getClosePrice(),
                    mktItem.getNowPrice());
            CssUtils.checkPct(lbRate, mktItem.pctProperty().getValue());
        });
    }

    /**
     * Forces the can-buy and can-sell columns visible whenever this hook runs, whatever the
     * restored state. The repo listener in createAcctTree hides them again only on its next
     * change.
     */
    @Override
    protected void afterTableRestore() {
        canBuyCol.setVisible(true);
        canSellCol.setVisible(true);
    }

    /**
     * 初始化账号分布.
     */
    protected void createAcctTree() {
        cmbDist.setItems(ccsModel.getDistStg().getNodes());
        cmbDist.valueProperty()
               .bindBidirectional(ccsModel.distStgProperty());
        cmbAccFilter.setItems(ccsModel.getAccFilterStg().getNodes());
        cmbAccFilter.valueProperty()
                    .bindBidirectional(ccsModel.accFilterStgProperty());
        // The account-count box is shown unless the account-filter raw value is "1". It is
        // recomputed only when accFilterStgProperty changes.
        hBoxPartlyAccCount.visibleProperty()
                          .bind(Bindings.createBooleanBinding(
                                  () -> !ccsModel.getAccFilterStg()
                                                 .getRaw()
                                                 .equals("1"),
                                  ccsModel.accFilterStgProperty()));
        // 选定证券账号数目.
        MxBindings.bindSI(lbSecAccCount.textProperty(),
                ccsModel.getAccDisModel()
                        .effectiveSecAccCountProperty());
        // 选定证券账号数目.
        MxBindings.bindSI(textAccCount.textProperty(),
                ccsModel.getAccDisModel()
                        .customSecAccCountProperty());
        textAccCount.setTextFormatter(new TextFormatter(
                new TradeAcctCountFilter(true, 9,
                        ccsModel.getAccDisModel()
                                .effectiveSecAccCountProperty())));

        // 搜索
        txtSearch.textProperty()
                 .bindBidirectional(ccsModel.getAccDisModel()
                                            .searchSecProperty());
        // Search text is limited by MxFormatter with a letters-and-digits pattern and the argument
        // 16. It is two-way bound to the distribution model's search property.
        txtSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]+",
                16));
        accountCol.setCellValueFactory(cell -> cell.getValue().getValue()
                                                   .accProperty());
        accountCol.setCellFactory(column -> new AccountCollapseCell<>());
        secAcctCol.setCellValueFactory(cell -> cell.getValue().getValue()
                                                   .secAccProperty());
        // Rows with no fund account get a fresh zero property instead of null, so MoneyCell always
        // receives a number. The same applies to assetCol below.
        availableCol.setCellValueFactory(
                cell -> cell.getValue().getValue().getAcc() == null
                        ? new SimpleDoubleProperty(
                        0)
                        : cell.getValue()
                              .getValue()
                              .getAcc()
                              .availableProperty());
        availableCol.setCellFactory(column -> new MoneyCell(2));
        canBuyCol.setCellValueFactory(
                cell -> cell.getValue().getValue().canBuyProperty());
        canSellCol.setCellValueFactory(
                cell -> cell.getValue().getValue().canSellProperty());
        canSellCol.setCellFactory(column -> new NumberTreeTableCell());
        // 可买可卖不允许编辑
        canBuyCol.setEditable(false);
        canSellCol.setEditable(false);

        assetCol.setCellValueFactory(
                cell -> cell.getValue().getValue().getAcc() == null
                        ? new SimpleDoubleProperty(
                        0)
                        : cell.getValue()
                              .getValue()
                              .getAcc()
                              .assetAmtProperty());
        assetCol.setCellFactory(column -> new MoneyCell(2));
        // In repo mode both can-buy and can-sell columns are hidden. The listener sees only later
        // changes, so the columns keep their current visibility until repoProperty first changes.
        ccsModel.getAccDisModel().repoProperty().addListener((ChangeListener) (ob, old,
                newV) -> {
            canBuyCol.setVisible(!(Boolean) newV);
            canSellCol.setVisible(!(Boolean) newV);
        });
        weightCol.setCellValueFactory(
                cell -> cell.getValue().getValue().weightProperty());
        // Whether a weight can be edited is decided per row inside WeightCell.
        weightCol.setCellFactory(column -> new WeightCell(0));
        amountCol.setCellValueFactory(
                cell -> cell.getValue().getValue().countProperty());
        amountCol.setCellFactory(column ->
                new NumberTreeTableCell()); // 委托数量
        // Rows with no fund account show an empty product name rather than null.
        productCol.setCellValueFactory(
                cell -> cell.getValue().getValue().getAcc() == null
                        ? new SimpleStringProperty(
                        "")
                        : cell.getValue()
                              .getValue()
                              .getAcc()
                              .productNameProperty());

        checkBoxCol.setCellFactory(checkBoxFactory);

        // The tree root is owned by the distribution model. With the root hidden, its children
        // appear as top-level rows.
        acctTreeTable.setRoot(ccsModel.getAccDisModel().getRoot());
        acctTreeTable.setShowRoot(false);
        acctTreeTable.sort();
        acctTreeTable.refresh();

        acctTreeTable.setPlaceholder(new Label());
        // 产品可编辑.
        acctTreeTable.setEditable(true);
        // The table is editable as a whole so that the weight cells can be edited. The money
        // columns here, and the can-buy and can-sell columns above, are locked one by one.
        availableCol.setEditable(false);
        assetCol.setEditable(false);

        ContextMenu menu = new ContextMenu();
        MenuItem itemCopy = new MenuItem("复制");
        MenuItem itemRefresh = new MenuItem("刷新");
        menu.getItems().add(itemCopy);
        menu.getItems().add(itemRefresh);
        acctTreeTable.setContextMenu(menu);

        // Refresh asks the distribution model to reload. Copy places the table on the system
        // clipboard as tab-separated text.
        itemRefresh.setOnAction(event -> ccsModel.getAccDisModel()
                                                 .refresh());
        itemCopy.setOnAction(event -> copy());

        // Runs after the base columns are configured, so it can replace cell factories such as
        // canBuyCol's.
        acctTreeSupplement();

        // Must come last, because when isAutotrophy is false it removes columns that were
        // configured above.
        checkIsAutotrophy();
    }

    /**
     * The base panel returns false, so checkIsAutotrophy strips the profit-and-loss columns and
     * the summary bar.
     */
    protected boolean isAutotrophy() {
        return false;
    }

    /**
     * isAutotrophy为真时显示持仓盈亏列及汇总栏，否则移除这些列和汇总栏.
     */
    private void checkIsAutotrophy() {
        // In this mode all six extra columns get values and number cells. The summary labels
        // follow the distribution totals: the count uses bindSD, and the money totals use
        // bindSDTwoScale.
        if (this.isAutotrophy()) {
            accntNameCol.setCellValueFactory(cell -> cell.getValue().getValue()
                                                         .accntNameProperty());
            // 仓位资金
            posiCapitalCol.setCellValueFactory(
                    cell -> cell.getValue()
                                .getValue()
                                .capitalizationProperty());
            posiCapitalCol.setCellFactory(
                    column -> new NumberCell());
            // 买入金额
            buyCostCol.setCellValueFactory(
                    cell -> cell.getValue().getValue().buyCostAmtProperty());
            buyCostCol.setCellFactory(column -> new NumberCell());
            // 浮动盈亏
            floatPlCol.setCellValueFactory(
                    cell -> cell.getValue().getValue().floatPlProperty());
            floatPlCol.setCellFactory(column -> new NumberCell());
            // 实现盈亏
            realPlCol.setCellValueFactory(
                    cell -> cell.getValue().getValue().realPlProperty());
            realPlCol.setCellFactory(column -> new NumberCell());
            // 总盈亏
            totalPlCol.setCellValueFactory(
                    cell -> cell.getValue().getValue().totalPlProperty());
            totalPlCol.setCellFactory(column -> new NumberCell());
            // 持仓数目
            MxBindings.bindSD(lbNum.textProperty(),
                    ccsModel.getAccDisModel().numProperty());
            // 持仓成本
            MxBindings.bindSDTwoScale(lbPosiAmt.textProperty(),
                    ccsModel.getAccDisModel()
                            .buyCostAmtProperty());
            // 仓位资金
            MxBindings.bindSDTwoScale(lbPosiCapital.textProperty(),
                    ccsModel.getAccDisModel()
                            .capitalProperty());
            // 浮动盈亏
            MxBindings.bindSDTwoScale(lbFloatPL.textProperty(),
                    ccsModel.getAccDisModel()
                            .floatPlProperty());
            // 实现盈亏
            MxBindings.bindSDTwoScale(lbRealPl.textProperty(),
                    ccsModel.getAccDisModel()
                            .realPlProperty());
            // 总盈亏
            MxBindings.bindSDTwoScale(lbTotalPl.textProperty(),
                    ccsModel.getAccDisModel()
                            .totalPlProperty());
            // 隐藏普通面板布局
            stkPaneCommon.setVisible(false);
        } else {
            // 隐藏这些列.
            acctTreeTable.getColumns().remove(accntNameCol);
            acctTreeTable.getColumns().remove(posiCapitalCol);
            acctTreeTable.getColumns().remove(buyCostCol);
            acctTreeTable.getColumns().remove(floatPlCol);
            acctTreeTable.getColumns().remove(realPlCol);
            acctTreeTable.getColumns().remove(totalPlCol);
            ((VBox) hbSum.getParent()).getChildren().remove(hbSum);

        }
    }

    /**
     * The listener only sees later changes, so cmbDist keeps its initial enabled state until the
     * count strategy first changes.
     */
    protected void acctTreeSupplement() {

        ccsModel.countStgProperty()
                .addListener((InvalidationListener) ob -> {
                    // 比例方式不为1或5时，禁用下单策略菜单
                    String stg = ccsModel.getCountStg().getRaw();
                    if (!stg.equals("1") && !stg.equals("5")) {
                        cmbDist.setDisable(true);
                    } else {
                        cmbDist.setDisable(false);
                    }
                });

        // canBuyCol gets a MoneyCell, so its value is blanked on security-account rows.
        canBuyCol.setCellFactory(column -> new MoneyCell(0));
        TableUtils.orgnizeClmWidth(acctTreeTable);
    }

    /**
     * Runs on the FX thread after a reference change. It rebinds the limit and latest labels to
     * the new price unit; with no reference item it leaves them as they are.
     */
    protected void onRefChange() {
        if (mktItem.getRefItem() != null) {
            TradeBindings.priceBinding(lbUpLimit.textProperty(),
                    mktItem.upLimitPriceProperty(),
                    mktItem.getRefItem().priceUnitProperty());
            TradeBindings.priceBinding(lbDownLimit.textProperty(),
                    mktItem.downLimitPriceProperty(),
                    mktItem.getRefItem().priceUnitProperty());
            TradeBindings.priceBinding(lbLatest.textProperty(),
                    mktItem.nowPriceProperty(),
                    mktItem.getRefItem().priceUnitProperty());
        }

        // changeUnit runs even without a reference item; in that case it leaves the unit label
        // blank.
        changeUnit();

    }

    /** 代码热键：待该代码行情到达后预设买一价 */
    private volatile String presetBidCode = null;

    // 行情变化时.
    protected void onMktItemChange() {
        //当行情数据变化时，更新报价
        if (ccsModel.isBidAskPrice()) {
            // While the bid/ask price type is active, the model re-derives its price on every
            // market update.
            ccsModel.setBidAskPrice();
        }
        // The preset fires once. The loaded reference must match the awaited code, the data must
        // not be cleared, and the first buy price must be positive. Example: a set-code event for
        // code A arrives; ticks for the old code are skipped; the first A tick with bid 10.5 sets
        // price 10.5 and clears the marker, so later ticks do not overwrite a typed price.
        if (presetBidCode != null && mktItem.getRefItem() != null
                && presetBidCode.equals(mktItem.getRefItem().getCode()) && !mktItem.isClear()
                && mktItem.getBuyPrice(0) > 0) {
            presetBidCode = null;
            ccsModel.setPrice(mktItem.getBuyPrice(0));
        }
        logger.info("证券代码:" + txtCode.getText() + "证券交易进入动态行情变化方法，停牌标志" + mktItem
                .getStop()
                .getValue());
        // Every market update reruns the immediate and delayed name labelling.
        check();
    }

    // 买卖方向改变时
    protected void onBSChange(Boolean old, Boolean now) {
        // 委托按钮的颜色改变
        if (now) {
            btnOrder.setText(buySymbol);
            lbCan.setText("可买");
            CssUtils.addStyleClass(btnOrder, "btnRed");
        } else {
            btnOrder.setText(sellSymbol);
            lbCan.setText("可卖");
            CssUtils.removeStyleClass(btnOrder, "btnRed");
        }
        // now is true for buy. The model side follows the radio state, and layout() runs after the
        // caption changes.
        ccsModel.setBuy(now);
        layout();
    }

    // 价格类型改变时.
    protected void onPriceTypeChange() {
        // 价格清空
        priceSpn.getEditor().clear();
        protectedPriceSpn.getEditor().clear();
        // hideShow then reveals the sub-type combo that matches the new price type.
        hideShow();
    }

    /**
     * "49" shows the market combo, "50" the limited combo, and "0" the bid/ask combo. Any other
     * non-null node shows the after-hours combo. With no selection nothing changes.
     */
    private void hideShow() {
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

    /**
     * Losing focus on an empty field does nothing.
     */
    private void loseFocus(Boolean val) {
        if (!val && txtCode.getText().length() > 0) {
            check();
        } else if (val) {
            Platform.runLater(() -> txtCode.selectAll());
        }
    }

    /**
     * The reference item is taken from the field's user data, which hSetPst, fillInstruction and
     * initPanel set. Anything that is not a RefItem, including null, becomes a null reference. The
     * time doChange takes is logged in milliseconds.
     */
    protected void onSecurityChange(TextField txtCode, String newText) {
        this.txtCode.setText(txtCode.getText());
        RefItem refItem = null;
        Object obj = txtCode.getUserData();
        if (obj instanceof RefItem) {
            refItem = RefItem.class.cast(obj);
        }
        long beginChange = System.currentTimeMillis();
        doChange(refItem, newText);
        logger.info("dochange:" + (System.currentTimeMillis() - beginChange));
    }

    /**
     * For a market price type, the model is asked for the market price once per code. priceSettle
     * turns true only when that price is positive, so a zero result leaves it unset.
     */
    protected void setPrePrice() {
        if (ccsModel.isMktPrice() && priceSettle == false) {
            ccsModel.setMktPrice();
            if (ccsModel.getPrice() > 0) {
                priceSettle = true;
            }
        } else if (!(ccsModel.getPrice() > 0)
                && priceSpn.isDisabled() == false && priceSettle == false) {
            return;
        }
    }

    /**
     * Single path for every code change. It updates the market item and model, clears the editors,
     * relabels the sides, announces the code, refreshes the name and presets the price, then calls
     * layout().
     */
    protected void doChange(RefItem refItem, String newText) {
        // A pending bid preset survives only if the new reference carries the awaited code.
        // hSetPst assigns presetBidCode after this runs, so its own change never cancels it.
        if (refItem == null || !refItem.getCode().equals(presetBidCode)) {
            presetBidCode = null;
        }
        // 改变证券代码
        ccsModel.getMI().setRefItem(refItem);
        // 清空数量和价格
        quantitySpn.getEditor().clear();
        priceSpn.getEditor().clear();
        protectedPriceSpn.getEditor().clear();
        // 设置价格精度.

        if (ccsModel.isValidRef()) {
            // Price precision follows the security's scale and applies through ctrlPrice, which
            // drives both price spinners.
            ctrlPrice.setScale(refItem.getScale());
        }
        ccsModel.onSecChange();
        if (refItem != null) {
            // Repo securities relabel the side radios with repo captions; all others use plain buy
            // and sell.
            boolean isRepo = AlgoUtils.isRepo(refItem);
            buyRadio.setText(isRepo ? "正回购" : "买");
            sellRadio.setText(isRepo ? "逆回购" : "卖");
            txtCode.setText(refItem.getCode());
            // 发送代码变化事件
            MEvent event = new MEvent();
            // 初始化参数
            event.put("code", mktItem.getRefItem().getCode());
            event.put("market", mktItem.getRefItem().getMarket());
            // 分发
            es.postEvent(MxTopic.CODE_CHANGE, event);
        }
        // 光标位于string尾部
        txtCode.selectEnd();
        txtCode.deselect();
        // 设置标题文本

        if (newText.length() >= 6) {
            check();
        }
        if (ccsModel.isValidRef()) {
            // 选择回购逆回购
            checkRepo();
            // priceSettle is reset so that setPrePrice can fetch a market price for the new code.
            priceSettle = false;
            setPrePrice();
        }

        // 调整布局
        layout();
    }

    /**
     * Hook called after a valid code is loaded; empty in this class.
     */
    protected void checkRepo() {

    }

    public void limitKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            priceSpn.requestFocus();
            key.consume();
        }
    }

    /**
     * The price editor is cleared only when getNode("3") is non-null and the new node is "3". A
     * null node, or one without that entry, returns without change.
     */
    protected void onPriceTypeLimitedChange(MxNode newV) {
        if (newV == null) {
            return;
        }
        if (newV.getNode("3") == null) {
            return;
        }
        if (newV.is("3")) {
            priceSpn.getEditor().clear();
        }
    }

    // 数量模式不为1时数量微调不可用.
    protected void quantityDisableBind() {
        // Recomputed only when countStgProperty changes.
        quantitySpn.disableProperty()
                   .bind(Bindings.createBooleanBinding(
                           () -> !ccsModel.getCountStg()
                                          .is("1"),
                           ccsModel.countStgProperty()));

    }

    /**
     * Example: a limit type with unlimited off enables the spinner, while a limit type with
     * unlimited on, or a market type, disables it. Only price-strategy and limited sub-type
     * changes trigger recomputation.
     */
    protected void priceDisableBind() {
        // 非限价且非盘后价格，或不限价时设置为不可用
        priceSpn.disableProperty()
                .bind(Bindings.createBooleanBinding(
                        () -> (ccsModel.isLimitPrice()
                                || ccsModel.isAfterHoursPrice()) == false
                                || ccsModel.isUnlimited(),
                        ccsModel.priceStgProperty(),
                        ccsModel.priceTypeLimitedStgProperty()));
    }

    /**
     * The price editor is shown for nodes "50", "0" and "99", and when nothing is selected. The
     * protected-price box is shown only for "49" when the model reports isStar, and is rechecked
     * on each market change.
     */
    protected void priceVisibleBind() {
        priceSpn.getEditor().visibleProperty().bind(Bindings.createBooleanBinding(() -> {
            if (cmbPriceType.getValue() == null) {
                return true;
            }
            if (cmbPriceType.getValue().is("50") || cmbPriceType.getValue().is(
                    "0") || cmbPriceType.getValue().is("99")) {
                return true;
            } else {
                return false;
            }
        }, cmbPriceType.valueProperty()));
        hboxProtectedPrice.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
            if (cmbPriceType.getValue() == null) {
                return false;
            }
            if (cmbPriceType.getValue().is("49") && ccsModel.isStar()) {
                return true;
            } else {
                return false;
            }
        }, cmbPriceType.valueProperty(), mktItem.changedProperty()));
    }

    /**
     * Picks the name label's text in fixed priority: invalid reference, stopped status, isGem
     * flags, fund limit rate, plain name. The reference is captured now but the label is written
     * later on the FX thread, which lets check() call this from its timer thread.
     */
    private void checkSecLabel() {
        if (txtCode.getText().length() < 6) {
            return;
        }
        RefItem ref = mktItem.getRefItem();

        // 为了正确显示证券名称
        Platform.runLater(() -> {
            if (ref == null || ref.getName().equals("") || ccsModel.getValidRef() == null) {
                lbName.setText(INVALID_CODE); // “无效代码”字样
                lbName.setTooltip(null);
                lbName.setStyle("-fx-font-size: 12;");
            } else if (mktItem.getStop().getValue()) { // 未上市等状态提示
                lbName.setText(mktItem.getStatus());
                lbName.setTooltip(null);
                lbName.setStyle("-fx-font-size: 12;");
            } else if (ref.isGem()) {
                // isGem items in an early-listing status get the suffix 初. They always receive a
                // four-line tooltip built from the no-profit, weighted-voting, registration and
                // VIE flags.
                if (ref.getStatus().contains("上市初期") || ref.getStatus().contains("上市首日")) {
                    lbName.setText(String.valueOf(ref.getName()) + " " + "初");
                } else {
                    lbName.setText(ref.getName());
                }
                Tooltip tooltip = new Tooltip();
                StringBuilder builder = new StringBuilder();
                // 是否盈利 0 表示当前已盈利 1 表示 当前未盈利
                builder.append(ref.getNoProfit() == 0 ? "已盈利" : "未盈利");
                builder.append("\r\n");
                // 1 表示存在投票权重差异 0 不存在
                builder.append(ref.getWeightedVotingRights() == 0 ? "投票权不存在差异" : "投票权存在差异");
                builder.append("\r\n");
                // 是否为注册制 0 非注册制 1 注册制
                builder.append(ref.getIsRegistration() == 0 ? "非注册制" : "注册制");
                builder.append("\r\n");
                // 是否具有协议控制框架 0 不具有 1具有
                builder.append(ref.getIsVIE() == 0 ? "不具有协议控制框架" : "具有协议控制框架");
                builder.append("\r\n");
                tooltip.setText(builder.toString());
                lbName.setTooltip(tooltip);
                lbName.setStyle("-fx-font-size: 12;");
            } else if ("FUND".equals(ref.getType())) {
                // Both rates are wrapped in BigDecimal and compared as doubles against 0.2. If
                // either matches, the label gets a smaller font and the 20% note, in both the text
                // and the tooltip.
                BigDecimal down = new BigDecimal(ref.getLimitDownRate());
                BigDecimal up = new BigDecimal(ref.getLimitUpRate());
                if ((down.doubleValue() == 0.2) || (up.doubleValue() == 0.2)) {
                    lbName.setText(ref.getName() + "(涨跌20%)");
                    lbName.setStyle("-fx-font-size: 10;");
                    Tooltip tooltip = new Tooltip();
                    tooltip.setText(ref.getName() + "(涨跌20%)");
                    lbName.setTooltip(tooltip);
                } else {
                    lbName.setText(ref.getName());
                    lbName.setTooltip(null);
                }
            } else {
                lbName.setText(ref.getName());
                lbName.setTooltip(null);
                lbName.setStyle("-fx-font-size: 12;");
            }
        });

    }

    /**
     * Labels immediately and again 500 ms later on a one-shot Timer, so market data that arrives
     * just after the change still updates the name. Each call starts its own timer thread, and the
     * task cancels it after running.
     */
    private void check() {
        checkSecLabel();
        Timer timer = new Timer();

        TimerTask task = new TimerTask() {
            public void run() {
                checkSecLabel();
                // 单次任务，执行后释放定时器线程
                timer.cancel();
            }
        };
        timer.schedule(task, 500);
    }

    /**
     * Sets only the initial unit; changeUnit replaces it on every reference change.
     */
    protected void setPriceUnit() {
        lbUnit.setText("股");
    }

    // 证券类型改变时设置委托单位
    private void changeUnit() {
        // Cleared first, so a security that is neither bond, stock nor fund shows no unit. Bonds
        // for which isSHbond holds show 手, and other bonds show 张.
        lbUnit.setText("");
        if (mktItem.getRefItem() != null) {
            ctrlCount.setUnit(mktItem.getRefItem().getBuyUnit());
        }
        if (ccsModel.isBond()) {
            if (ccsModel.isSHbond()) {
                lbUnit.setText("手");
            } else {
                lbUnit.setText("张");
            }
        }
        if (ccsModel.isStock()) {
            lbUnit.setText("股");
        }
        if (ccsModel.isFund()) {
            lbUnit.setText("份");
        }
    }

    /**
     * Checks run in order and stop at the first failure, each with a warning: valid code, price,
     * at least one selected security account, a non-negative count with a valid distribution, then
     * the protected price.
     */
    public boolean valid() {
        String tip1 = "请输入有效代码";
        if (!alert.check(ccsModel.isValidRef(),
                AlertType.WARNING, tip1)) {
            return false;
        }
        if (!priceValid()) {
            return false;
        }

        // 请选择证券账号
        String tip4 = "未选择证券账号";
        if (!alert.check(ccsModel.getAccDisModel().getSelectedNum() >= 1,
                AlertType.WARNING, tip4)) {
            return false;
        }

        String tip5 = "交易数量不合法";
        if (!alert.check(ccsModel.getCount() >= 0 && ccsModel.getAccDisModel()
                                                             .isCountValid(),
                AlertType.WARNING, tip5)) {
            return false;
        }

        String tip6 =
                "保护价格需要大于0，小于1万元，请重新输入";
        // Applies only to isStar securities with a market price type; the protected price must be
        // strictly between 0 and 10000. Example: 0 or 10000 fails, 9999.99 passes.
        if (!alert.check(
                !ccsModel.isStar() || !ccsModel.isMktPrice() || (ccsModel
                        .isStar() &&
                        ccsModel.getPriceProtected() > 0 && ccsModel.getPriceProtected() < 10000),
                AlertType.WARNING, tip6)) {
            return false;
        }

        return true;
    }

    /**
     * A price is required only for limit or after-hours types without unlimited. Market and
     * bid/ask orders pass whatever the price.
     */
    protected boolean priceValid() {
        String tip3 =
                "未输入价格";
        if (!alert.check((!ccsModel.isLimitPrice() && !ccsModel.isAfterHoursPrice()) || ccsModel.isUnlimited()
                        || ccsModel.getPrice() > 0,
                AlertType.WARNING, tip3)) {
            return false;
        }
        return true;
    }

    /**
     * One line per valid security account, with its investor id and count. Returns an empty string
     * when there is none.
     */
    protected String getOrderInfo() {
        StringBuilder info = new StringBuilder();
        List<CcsAccountDistribution> list = ccsModel.getAccDisModel()
                                                    .getValidSecAcc();
        for (CcsAccountDistribution acc : list) {
            info.append("\n账号   ")
                .append(acc.getSecAcc().getInverstorSecId())
                .append(" 委托数量   ")
                .append(acc.getCount());
        }
        return info.toString();
    }

    /**
     * Entry point for the order button and for Enter in the quantity field. Nothing is submitted
     * unless valid() passes and the dialog returns OK.
     */
    @FXML
    public void order() {
        ccsModel.getAccDisModel().getValidSecAcc();

        // After validation passes, a protected price above a positive limit-up price needs an
        // extra confirmation. Declining returns early and skips the trailing layout().
        if (valid()) {
            // 当保护限价里的价格超过了涨停价格时
            if (ccsModel.isStar() && ccsModel.isMktPrice() && mktItem
                    .getUpLimitPrice() > 0 && ccsModel.getPriceProtected() > mktItem.getUpLimitPrice() && alert
                    .alert(AlertType.CONFIRMATION, "您输入的保护价格大于涨停价格，是否继续委托？") == false) {
                return;
            }

            // getEntrustList(false) builds the entrusts shown in the dialog. The submission itself
            // goes through doAction using the tree root.
            List<NewCcsSingleEntrust> entrusts = ccsModel.getEntrustList(false);
            NeeqEntrustConfirmDialog obj =
                    of.create(NeeqEntrustConfirmDialog.class);
            // Instruct types "0" and "4" mark the dialog as an execution; every other type marks
            // it as an instruction.
            if ("0".equals(ccsModel.getAccDisModel().getInstructType()) || "4".equals(ccsModel.getAccDisModel().getInstructType())) {

                obj.setExecution(true);
            } else {

                obj.setInstruction(true);
            }
            obj.setInstructionPanelType(ccsModel.getAccDisModel().getInstructType());
            obj.setBuySymbol(this.getBuySymbol());
            obj.setSellSymbol(this.getSellSymbol());
            obj.setRefItem(mktItem.getRefItem());
            obj.setPriceStg(ccsModel.getPriceStg());
            obj.setPriceTypeMktStg(ccsModel.getPriceTypeMktStg());
            obj.setPriceTypeLimitedStg(ccsModel.getPriceTypeLimitedStg());
            obj.setPriceTypeBidAskStg(ccsModel.getPriceTypeBidAskStg());
            obj.setUnit(lbUnit.getText());
            obj.setList(entrusts);
            // The title is 下单确认 when confirmSymbol is empty, otherwise confirmSymbol followed by
            // 确认.
            MxDialog dialog = df.create(obj,
                    StringUtils.isEmpty(confirmSymbol) ?
                            "下单确认" : (confirmSymbol + "确认"));
            if (dialog.launch() == ButtonType.OK) {
                submitOrder();
            }

        }
        layout();
    }

    /**
     * Reports counts of successful and failed entrusts and appends the reason on failures.
     * Example: 3 successes and 1 failure give 提交成功3笔 失败1笔 plus the reason, as an error. The
     * negated order-tips setting is the condition handed to alert.check.
     */
    protected void submitOrder() {
        Result result = null;

        try {
            result = doAction();

            if (result.failed > 0) {
                this.alert.check(!setTips.getOrderTips(), AlertType.ERROR,
                        confirmSymbol + "提交成功" + result.successd + "笔 " + "失败" + result.failed + "笔"
                                + result.getReason().toString());
            } else {
                this.alert.check(!setTips.getOrderTips(), AlertType.INFORMATION,
                        confirmSymbol + "提交成功" + result.successd + "笔 " + "失败" + result.failed + "笔");
            }

        } catch (MException e) {
            // Model exceptions show their own message, and any other exception shows 下达指令失败 with
            // its text. Both are logged, and clearCountCheck runs afterwards in every outcome.
            this.alert.alert(AlertType.ERROR, e.getMessage());
            logger.error("下达指令失败", e);
        } catch (Exception e) {
            this.alert.alert(AlertType.ERROR, "下达指令失败" + e.toString());
            logger.error("下达指令失败", e);
        }
        clearCountCheck();
    }

    /**
     * Submits the whole distribution tree; subclasses can override it to submit another way.
     */
    protected Result doAction()
            throws MException {
        return ccsModel.submit(ccsModel.getAccDisModel().getRoot());
    }

    /**
     * Hook run after each submit attempt; empty in this class.
     */
    protected void clearCountCheck() {
    }

    protected void clearCountCheckForce() {
    }

    // 键盘按下事件.
    public void codeKeyPress(KeyEvent key) {
        // Tab or Enter moves focus to the sub-type combo of the active price type, checked in the
        // order limit, market, bid/ask, else after-hours. The key is consumed so default traversal
        // does not also move focus.
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key
                .getCode()) {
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

    /**
     * isStar securities with a market price go to the protected price next. All other cases go to
     * quantity, with its text selected.
     */
    public void mktKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key
                .getCode()) {
            if (ccsModel.isMktPrice() && ccsModel.isStar()) {
                protectedPriceSpn.requestFocus();
            } else {
                quantitySpn.requestFocus();
                quantitySpn.getEditor().selectAll();
            }
            key.consume();
        }
    }

    public void bidaskKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key
                .getCode()) {
            quantitySpn.requestFocus();
            quantitySpn.getEditor().selectAll();
            key.consume();
        }
    }


    private void priceKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key
                .getCode()) {
            quantitySpn.requestFocus();
            quantitySpn.getEditor().selectAll();
            key.consume();
        }
    }

    /**
     * Tab returns to the code field and selects it. Enter moves focus to the price spinner and
     * then places the order, which still passes through valid() and the confirmation dialog.
     */
    protected void quantityKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode()) {
            txtCode.requestFocus();
            txtCode.selectAll();
            key.consume();
        } else if (KeyCode.ENTER == key.getCode()) {
            priceSpn.requestFocus();
            order();
            key.consume();
        }
    }

    /**
     * Copies the clicked level's price through setPrice and returns false to
     * TableUtils.beforeClick.
     */
    protected boolean onMktItemClicked(HandicapInfo now) {
        setPrice(now.getPrice());
        return false;
    }

    // 设置交易价格
    public void setPrice(double price) {
        // Example: limit type, unlimited off, price 10.5 sets both the spinner and the model to
        // 10.5. The same type with price 0 falls to the last branch and blanks the editor. Market
        // and bid/ask types leave the price unchanged.
        if ((ccsModel.isLimitPrice() || ccsModel.isAfterHoursPrice()) && ccsModel.isUnlimited() == false && price > 0) {
            priceSpn.getValueFactory().setValue(price); // 设置价格
            ccsModel.setPrice(price);
        } else if (ccsModel.isMktPrice() || ccsModel.isBidAskPrice()) {
            // 市价或对手价时不改变价格
        } else {
            priceSpn.getEditor().setText("");
        }
    }

    /**
     * Prepares for loading an instruction. It locks the controls, clears the code, price and
     * quantity, installs an empty instruction, deactivates the distribution model and selects buy.
     * isInstructionEvent arms the one-time fill.
     */
    private void initPanel() {
        onApprove(true);
        isInstructionEvent = true;
        txtCode.clear();
        txtCode.setUserData(null);
        quantitySpn.getEditor().clear();
        priceSpn.getEditor().clear();
        protectedPriceSpn.getEditor().clear();
        ccsModel.setInstruction(new ObSimpleInstruction());
        ccsModel.getAccDisModel().setActive(false);
        buyRadio.setSelected(true);
    }

    /**
     * Requires the instruction field to be set. Without order detail it stops after installing the
     * instruction. Otherwise the reference is looked up by type, market and code and goes through
     * doChange like a typed code. The fill follows only for a SimpleDetail instruction with a
     * valid reference.
     */
    protected void fillInstruction()
            throws MException {
        initPanel();
        ccsModel.setInstruction(instruction);
        if (instruction.getOrderDetail() == null)
            return;
        RefItem refItem = refMng.getItem(instruction.getSecType(),
                instruction.getSecMarket(),
                instruction.getSecurityCode());
        txtCode.setUserData(refItem);
        doChange(refItem, instruction.getSecurityCode());

        if (isInstructionEvent && getValidRef() != null && "SimpleDetail".equals(
                instruction.getType())) {
            isInstructionEvent = false;
            doOrderFill();
        }
    }

    // 下达指令执行的内容
    private void doOrderFill() {
        // Needs the valid reference loaded by doChange, because the price is rounded to that
        // reference's scale.
        if (getValidRef() == null)
            return;
        ExecJob job = null;
        // 获取指令详细信息
        SimpleDetail orderDetail = instruction.getOrderDetail();
        // Only the first execution job is used. Its available quantity takes precedence over the
        // instruction's own.
        if (instruction.getJobs() != null && instruction.getJobs().size() > 0)
            job = instruction.getJobs().get(0);
        // with no execution job yet (the approval step), the instruction's own available quantity
        long effectiveQuantity = job != null ? (long) job.getAvailOrderQty() : instruction.getAvailOrderQty();
        // 填充数量
        quantitySpn.getEditor().setText(Long.toString(effectiveQuantity));
        // 将下单策略设置为基于权重比例
        cmbDist.getSelectionModel().select(1);
        // 根据指令填充账户
        ccsModel.getAccDisModel().fillAccount(instruction);
        // 按行情中支持精度设置价格
        setPrice(new BigDecimal(orderDetail.getPrice())
                .setScale(getValidRef().getScale(), RoundingMode.HALF_UP)
                .doubleValue());
        // 买卖方向转换
        if (Side.SIDE_SELL.getValue().equals(orderDetail.getSide().getValue())
                || Side.SIDE_LEND.getValue().equals(orderDetail.getSide().getValue()))
            sellRadio.setSelected(true);
        else
            buyRadio.setSelected(true);
        // 股票委托类型转化
        if (ccsModel.getPriceTypeLimitedStg() != null
                && OrdType.ORD_TYPE_LIMIT.getValue().equals(orderDetail.getOrdType().getValue()))
            cmbPriceTypeLimited.getSelectionModel().select(ccsModel.getPriceTypeLimitedStg()
                    .getNode(Integer.toString(orderDetail.getPriceRestriction())));
        // 市价委托类型
        if (ccsModel.getPriceTypeMktStg() != null && OrdType.ORD_TYPE_MARKET.getValue().equals(orderDetail.getOrdType().getValue())) {
            // The market sub-type is derived from the order's time-in-force value and max price
            // levels through MarketUtils. It is selected in the market combo before the model sets
            // its market price.
            String marketType = MarketUtils.getNeeqMarketPriceType(orderDetail.getTif().getValue(), orderDetail.getMaxPriceLevels());
            cmbPriceTypeMkt.getSelectionModel()
                    .select(ccsModel.getPriceTypeMktStg()
                            .getNode(marketType));
            ccsModel.setMktPrice();
        }
        // The undefined order type maps to the bid/ask combo. The node is chosen by the
        // plate-level count as a string.
        if (ccsModel.getPriceTypeBidAskStg() != null
                && OrdType.ORD_TYPE_UNDEFINED.getValue().equals(orderDetail.getOrdType().getValue())) {
            cmbPriceTypeBidAsk.getSelectionModel().select(ccsModel.getPriceTypeBidAskStg()
                    .getNode(Integer.toString(orderDetail.getPlateLevels())));
            ccsModel.setBidAskPrice();
        }
        // For limit types the detail's price is written to the model again, without the scale
        // rounding used by setPrice above. Both the order-step and non-order-step branches do
        // this.
        if (instruction.getIsOrderStep() && ccsModel.isLimitPrice()) {

            ccsModel.setPrice(orderDetail.getPrice());
        }
        if (!instruction.getIsOrderStep() && ccsModel.isLimitPrice()) {
            ccsModel.setPrice(orderDetail.getPrice());
        }
        // Order type "99" also takes the unrounded detail price.
        if ("99".equals(orderDetail.getOrdType().getValue())) {
            ccsModel.setPrice(orderDetail.getPrice());
        }
        // 设置保护限价的价格
        ccsModel.setPriceProtected(orderDetail.getStopPrice());
        // 判断是否修改
        checkBoxModify.setSelected(false);
        // The modify box starts unchecked. It is shown disabled when the model reports an
        // up-limit, down-limit or unlimited price, and hidden otherwise.
        if (ccsModel.isUpLimit() || ccsModel.isDownLimit() || ccsModel.isUnlimited()) {
            // 不选中 可见但不可更改
            checkBoxModify.setVisible(true);
            checkBoxModify.setDisable(true);
        } else {
            checkBoxModify.setVisible(false);
        }
    }

    /**
     * Disables every entry control and the order button whatever the flag is. isApprove only
     * decides whether the account tree is disabled too.
     */
    protected void onApprove(boolean isApprove) {
        txtCode.setDisable(true);
        buyRadio.setDisable(true);
        sellRadio.setDisable(true);
        cmbPriceType.setDisable(true);
        cmbPriceTypeLimited.setDisable(true);
        cmbPriceTypeMkt.setDisable(true);
        cmbPriceTypeBidAsk.setDisable(true);
        cmbPriceTypeAfterHours.setDisable(true);
        checkBoxModify.setDisable(true);
        btnOrder.setDisable(true);
        acctTreeTable.setDisable(isApprove);
        cmbDist.setDisable(true);
        cmbAccFilter.setDisable(true);
        txtSearch.setDisable(true);
    }

    /**
     * The header row uses the column captions. Each fund-account row is followed by its
     * security-account rows, which start with a tab and leave fund-only cells empty. Every row
     * ends with a tab before the newline.
     */
    private void copy() {
        StringBuilder clipboardString = new StringBuilder();
        clipboardString.append(accountCol.getText() + "\t" + secAcctCol.getText()
                + "\t" + availableCol.getText() + "\t" + assetCol.getText() + "\t" + weightCol.getText() + "\t" + amountCol
                .getText() + "\t" + canBuyCol.getText() + "\t" + canSellCol.getText() + "\t" + productCol.getText() + "\t" + '\n');
        for (TreeItem<CcsAccountDistribution> item : ccsModel.getAccDisModel().getRoot().getChildren()) {
            CcsAccountDistribution accDis = item.getValue();

            clipboardString
                    .append(accDis.getAcc() + "\t" + "\t" + accDis.getAcc().getAvailable() + "\t" + accDis.getAcc().getAssetAmt() + "\t" + accDis
                            .getWeight() + "\t" + accDis.getCount() + "\t" + accDis.getCanBuy() + "\t" + accDis.getCanSell() + "\t" + accDis
                            .getAcc().getProductName() + "\t" + '\n');
            for (TreeItem<CcsAccountDistribution> subItem : item.getChildren()) {
                CcsAccountDistribution secAccDis = subItem.getValue();
                clipboardString.append(
                        "\t" + secAccDis.getSecAcc() + "\t" + "\t" + "\t" + secAccDis.getWeight() + "\t" + secAccDis.getCount() + "\t" + "\t" + secAccDis
                                .getCanSell() + "\t" + "\t" + '\n');
            }
        }
        ClipboardContent content = new ClipboardContent();
        content.putString(clipboardString.toString());

        Clipboard.getSystemClipboard().setContent(content);
    }

    /**
     * Sets the parent's check state to the OR of its children: one selected child selects the
     * parent, and none clears it. An item whose parent is null or has no value is left alone.
     */
    final void doCheckChildrenSelected(TreeItem<CcsAccountDistribution> treeItem) {
        TreeItem<CcsAccountDistribution> prtItem = treeItem.getParent();
        Boolean isSelected = false;
        // 子节点有一个选中，则父节点选中
        if (prtItem == null || prtItem.getValue() == null) {
            return;
        }
        for (TreeItem<CcsAccountDistribution> eachItem : prtItem.getChildren()) {
            // 有一个选中即跳出循环.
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
     * 清空面板信息.
     */
    protected void clearInfo() {
        // Resets the instruction, code, name, price, quantity and market reference, and drops the
        // distribution tree. The order button is disabled here, and nothing in this method enables
        // it again.
        instruction = null;
        btnOrder.setDisable(true);
        txtCode.setText("");
        lbName.setText("");
        priceSpn.getEditor().setText("");
        quantitySpn.getEditor().setText("");
        mktItem.setRefItem(null);
        getFixTradeBaseModel().getAccDisModel().removeTree();
    }

    /**
     * Returns a new model from the object factory. The panel's injected ccsModel is not replaced
     * or affected.
     */
    public FixTradeBaseModel createModel() {
        return of.create(FixTradeBaseModel.class);
    }

    /**
     * Bolds the first buy row and the last sell row, choosing the side by whether the cell's id
     * contains buy or sell.
     */
    public class BoldCountCell extends HandicapCountCell<HandicapInfo> {
        public BoldCountCell(MarketItem info) {
            super(info);
            CssUtils.priceTag(this);

        }

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            // Because of the descending sort, the last sell row is the one with the lowest
            // handicap index.
            if ((getId().toLowerCase().contains("buy") &&
                    getIndex() == 0) || (getId().toLowerCase().contains("sell")
                    && getIndex() == (tableMarketSell.getItems().size() - 1))) {
                CssUtils.boldPrice(this);
            }
        }
    }

    /**
     * Same bolding rule as BoldCountCell, applied to the order-count columns of both tables.
     */
    public class BoldOrderCell extends HandicapOrderCell {
        public BoldOrderCell(MarketItem info) {
            super(info);
            CssUtils.priceTag(this);

        }

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if ((getId().toLowerCase().contains("buy") &&
                    getIndex() == 0) || (getId().toLowerCase().contains("sell")
                    && getIndex() == (tableMarketSell.getItems().size() - 1))) {
                CssUtils.boldPrice(this);
            }
        }
    }

    /**
     * 盘口价格.
     * 最外层和最里层价格加粗
     */
    public class BoldPriceCell extends PriceCell<HandicapInfo> {

        public BoldPriceCell(MarketItem info) {
            super(info);
        }

        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if ((getId().toLowerCase().contains("buy") &&
                    getIndex() == 0) || (getId().toLowerCase().contains("sell")
                    && getIndex() == (tableMarketSell.getItems().size() - 1))) {
                CssUtils.boldPrice(this);
            }
        }
    }

    /**
     * Text is set only for non-null, non-empty values. The same first-buy and last-sell bold rule
     * applies as in the price cells.
     */
    public class IndexCell extends TableCell<String, String> {
        public IndexCell() {
            CssUtils.priceTag(this);
        }
        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);

            if (!empty) {
                if (item != null && !item.isEmpty()) {
                    setText(item);
                }
            }
            if ((getId().toLowerCase().contains("buy") &&
                    getIndex() == 0) || (getId().toLowerCase().contains("sell")
                    && getIndex() == (tableMarketSell.getItems().size() - 1))) {
                CssUtils.boldPrice(this);
            }
        }
    }

    /**
     * Clicking any non-empty account cell toggles its row's expansion, giving one-click expand and
     * collapse on the account column.
     */
    private class AccountCollapseCell<S> extends TreeTableCell<S, CcsFundAccount> {
        AccountCollapseCell() {
        }

        @Override
        public void updateItem(CcsFundAccount item, boolean empty) {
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
     * Blanks the value on security-account rows, so amounts appear only on fund-account rows.
     */
    private class MoneyCell extends EditTreeTableCell<CcsAccountDistribution> {
        MoneyCell(int i) {
            super(i);
        }

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            CcsAccountDistribution accItem = getTreeTableRow().getItem();
            if (!empty && accItem != null && accItem.isIsSecAcc()) {
                setText("");
            }
        }

    }

    /**
     * 数字单元格.
     */
    private class NumberCell extends NumberTreeTableCell<CcsAccountDistribution> {
        /**
         * Passes 2 to NumberTreeTableCell and blanks security-account rows, like MoneyCell.
         */
        public NumberCell() {
            super(2);
        }

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            CcsAccountDistribution accItem = getTreeTableRow().getItem();
            if (!empty && accItem != null && accItem.isIsSecAcc()) {
                setText("");
            }
        }

    }

    /**
     * Editability is bound to the row's isSecAcc property on each non-empty update. Weights can
     * therefore be typed only on security-account rows.
     */
    private class WeightCell extends EditTreeTableCell<CcsAccountDistribution> {
        WeightCell(int i) {
            super(i);
        }

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                if (getTreeTableRow().getItem() != null) {
                    editableProperty().bind(getTreeTableRow().getItem().isSecAccProperty());
                }
            }
        }
    }

    /**
     * Falls back to an FXML file named after the superclass's simple name, resolved relative to
     * the injected load object's class. Example: a subclass of this part with no FXML of its own
     * resolves FixTradeBasePart.fxml there.
     */
    @Override
    protected URL getFXMLLocation() {
        URL url = super.getFXMLLocation();
        if (url == null) {
            url = load.getClass()
                      .getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
        }
        return url;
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

    /**
     * These setters write straight to the model without validation; the bound editors show the new
     * values.
     */
    public void setCount(Long buyQuantity) {
        ccsModel.setCount(buyQuantity);
    };

    public void setMoney(double value) {
        ccsModel.setMoney(value);
    };

    public void setCountPer(Double value) {
        ccsModel.setCountPer(value);
    };

    public MarketItem getMarketItem() {
        return mktItem;
    }

    /**
     * Sets slicing on or off and the per-slice quantity in the model. The size is stored even when
     * slicing is turned off.
     */
    public void setAutoSlice(boolean slice, long size) {
        ccsModel.setAutoSlice(slice);
        // 设置分笔下单的每笔下单的数量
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
     * Reports whether the distribution model is active; initPanel deactivates it before loading an
     * instruction.
     */
    public boolean getActiveFlag() {
        return ccsModel.getAccDisModel().isActive();
    }

    public FixTradeBaseModel getFixTradeBaseModel() {
        return ccsModel;
    }
}
