/*
 * Runs a JavaFX order-entry panel that places one order across many fund and securities accounts.
 * A code field with auto-completion picks the security. Side radios, price and quantity spinners
 * and strategy combos are bound two-way to a CcsTradeModel, while five-level buy and sell tables
 * show the market item and a tree table shows the per-account distribution. A code typed in the
 * field or sent by a TRADE_PANEL_SET_CODE event goes through onSecurityChange into the model, and
 * later market updates may preset the price. order validates, can confirm in a dialog, submits
 * through the model, then applies the clear-after-order and jump-to-unfinished preferences.
 */
package cms.tmx.trade.views;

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
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.TextFieldUtils;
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
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.query.current.models.CcsUnfinishedOrderModel;
import cms.tmx.trade.api.ITradeModel;
import cms.tmx.trade.api.ITradePart;
import cms.tmx.trade.api.IUserPrePart;
import cms.tmx.trade.models.CcsTradeModel;
import cms.tmx.trade.models.UserPreCtrl;
import cms.tmx.trade.utils.TradeAcctCountFilter;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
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
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * Serves as both the trade part and the user-preference part: initUserPre hands this instance to
 * preModel, and getModel exposes the same CcsTradeModel that every binding below uses.
 */
public class CcsTradePart extends MxPart implements ITradePart, IUserPrePart {

    /**
     * Laid out again at the end of each buy/sell switch so the changed button and label texts are
     * measured at once.
     */
    @FXML
    protected VBox ctTradePanel;

    /**
     * Labels are built from each row's position in tableMarketBuy, so the first row reads "买一",
     * the second "买二", and so on.
     */
    @FXML
    private TableColumn<String, String> indexBuy;

    @FXML
    private TableColumn<String, String> indexSell;

    @FXML
    protected TextField txtCode;

    @FXML
    protected GridPane gridPanel;

    @FXML
    private Label lbName;

    @FXML
    protected Label lbSide;

    @FXML
    protected RadioButton buyRadio;

    @FXML
    protected RadioButton sellRadio;

    /**
     * Its raw value decides which quantity input is usable: "1" enables quantitySpn, "2" to "4"
     * show the per-count box, and "5" shows the money box.
     */
    @FXML
    protected ComboBox<MxNode> countStg;

    @FXML
    protected ComboBox<MxNode> cmbPriceType;

    @FXML
    protected Spinner<Double> priceSpn;

    @FXML
    protected Label lbUnit;

    @FXML
    protected Spinner<Integer> quantitySpn;

    @FXML
    private Label lbPer;

    @FXML
    private Label lbPerSymbol;

    @FXML
    private TextField txtPerCount;

    @FXML
    protected Spinner<Double> moneySpn;

    @FXML
    private Label lbRate;

    @FXML
    private Label lbLatest;

    @FXML
    protected Label lbUpLimit;

    @FXML
    protected Label lbDownLimit;

    /**
     * Enabled only while the count strategy raw value is "1" or "5"; acctTreeSupplement keeps that
     * in step.
     */
    @FXML
    protected ComboBox<MxNode> cmbDist;

    /**
     * The root comes from the account distribution model and stays hidden. Top-level rows carry
     * fund accounts and their children carry securities accounts, which is also the two-level
     * shape copy walks.
     */
    @FXML
    protected TreeTableView<CcsAccountDistribution> acctTreeTable;

    @FXML
    private TreeTableColumn<CcsAccountDistribution, Boolean> checkBoxCol;

    @FXML
    protected TreeTableColumn<CcsAccountDistribution, CcsFundAccount> accountCol;

    @FXML
    protected TreeTableColumn<CcsAccountDistribution, String> accNameCol;

    @FXML
    protected TreeTableColumn<CcsAccountDistribution, SecAccount> secAcctCol;

    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> availableCol;

    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> assetCol;

    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> weightCol;

    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> amountCol;

    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> canBuyCol;

    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> canSellCol;

    @FXML
    protected TreeTableColumn<CcsAccountDistribution, String> productCol;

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
    private HBox hboxCounts;

    @FXML
    private HBox hboxPer;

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

    /**
     * Shows the sorted view of the market item's sell list, so row positions here are not the
     * positions in the source list.
     */
    @FXML
    private TableView<HandicapInfo> tableMarketSell;

    @FXML
    private TableColumn<HandicapInfo, String> mktSellPrice;

    @FXML
    private TableColumn<HandicapInfo, Number> colSellCount;

    @FXML
    private TableColumn<HandicapInfo, Number> colSellOrder;

    @FXML
    private TableView<HandicapInfo> tableMarketBuy;

    @FXML
    private TableColumn<HandicapInfo, String> mktBuyPrice;

    @FXML
    private TableColumn<HandicapInfo, Number> colBuyCount;

    @FXML
    private TableColumn<HandicapInfo, Number> colBuyOrder;

    @FXML
    protected Label lbCan;

    @FXML
    protected Label lbCanCount;

    @FXML
    protected Button btnOrder;

    /**
     * Any raw value other than "1" shows the box where a custom number of securities accounts can
     * be entered.
     */
    @FXML
    protected ComboBox<MxNode> cmbAccFilter;

    @FXML
    private HBox hBoxPartlyAccCount;

    @FXML
    private Label lbSecAccCount;

    @FXML
    private TextField textAccCount;

    @FXML
    protected TextField txtSearch;

    // 买入卖出选择组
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

    /** 对象工厂 */
    @Inject
    protected MObjFactory of;

    /** 总模型 */
    protected CcsTradeModel ccsModel;

    /** 用户设置挂单 */
    @Inject
    protected UserPreCtrl preModel;

    @Inject
    protected DialogFactory df;

    @Inject
    protected UserPreOrderTips setTips;

    static final PseudoClass pcMxSelected = PseudoClass.getPseudoClass("mselected");

    static final PseudoClass LEAF = PseudoClass.getPseudoClass("treeLeaf");

    static final PseudoClass NOT_LEAF = PseudoClass.getPseudoClass("treeNotLeaf");

    /**
     * Shown in lbName by check when the code field loses focus with a full-length code that does
     * not resolve to a usable ref item.
     */
    private static final String INVALID_CODE = "无效代码";

    /**
     * Taken from the model in initialize before anything else is wired. Every market table, price
     * label and listener reads it, so it must never be replaced after initialize.
     */
    protected MarketItem mktItem;

    /**
     * Created in initControls and passed to the auto-completion binding, which uses it for
     * txtCode.
     */
    private SecConverter secCvt;

    /** 字符串过滤 */
    protected AutoCompletion<RefItem> autoCompletionNormal;

    /** 由别的面板设置代码时传入的事件 */
    private MEvent pstEvent = new MEvent();

    /** 是否PST事件发生 */
    private boolean isPstEvent = false;

    /** 代码热键：待新证券行情到达后预设买一价 */
    private volatile boolean presetBidPrice = false;

    /**
     * Set once a nonzero default price from preModel has been applied, so later market ticks do
     * not overwrite a price the user then edits. Each change to a valid security clears it and
     * applies the default again.
     */
    protected boolean priceSettle = false;

    public static final Logger logger = LogManager.getLogger(CcsTradePart.class);

    /**
     * Its order list is grouped into map and drives the pending-order column of both handicap
     * tables.
     */
    @Inject
    private CcsUnfinishedOrderModel unfinishedModel;

    @Inject
    protected ExecutorService exe;

    @Inject
    private EPartService ps;

    /**
     * Maps instrument security ids to the unfinished orders on that security. It stays null until
     * listenerUnfinish first runs on the FX thread.
     */
    private Map<String, List<CcsOrder>> map;

    /**
     * Kept in a field because both registrations wrap it in WeakInvalidationListener, which holds
     * it only weakly; as a local it could be collected and updates would stop. It fires on every
     * market-item change and every unfinished-order change. Work is deferred to the FX thread
     * because the order query runs on exe. Each run rebuilds map, recounts pending orders per
     * price level and re-lays out both handicap tables.
     */
    private InvalidationListener listenerUnfinish = ob -> Platform.runLater(() -> {
        List<CcsOrder> list = unfinishedModel.getList();
        map = list.stream().collect(Collectors.groupingBy(t -> t.getInstrument().getSecId()));
        MonitOnRefChange();
        tableMarketBuy.layout();
        tableMarketSell.layout();
    });

    /**
     * Attached to priceSpn in initControls; onSecurityChange resets its scale to the scale of the
     * new valid ref item.
     */
    protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 3);

    protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);

    protected DoubleSpinnerCtrl ctrlMoney = new DoubleSpinnerCtrl(true, 12, 2);

    /**
     * Holds the code suggestions: initControls clears and fills it, and lstnRefMng replaces them
     * all whenever refMng reports a change.
     */
    protected SecSuggest spCode = new SecSuggest();

    /**
     * Acts only on events meant for this panel type: the uppercased parent_id must contain the
     * trade type and the security type must equal it exactly. For example, trade type "STOCK",
     * parent_id "cms.stock.x" and type "STOCK" pass, while type "BOND" is ignored. The RefItem is
     * stored as user data before onSecurityChange because that method reads the ref from there.
     */
    private MEventHandler hSetCode = event -> {
        if (event.getStr("parent_id").toUpperCase().contains(ccsModel.getTradeType()) && event.getStr(MxDict.SEC_TYPE).equals(ccsModel.getTradeType())) {
            String market = event.getStr(MxDict.T_MARKET);
            String secCode = event.getStr(MxDict.SEC_CODE);
            String secType = event.getStr(MxDict.SEC_TYPE);
            txtCode.setText(secCode);
            RefItem item = refMng.getItem(secType, market, secCode);
            txtCode.setUserData(item);
            autoCompletionNormal.setChange(secCode);
            onSecurityChange(secCode);
            pstEvent = event;
            isPstEvent = true;
            // onSecurityChange may rewrite txtCode with the ref item's code. The count, account
            // and side from the event apply only if the text still matches. isPstEvent makes the
            // next onSecurityChange apply them once more and then clear the flag.
            if (txtCode.getText().equals(secCode)) {
                ccsModel.setCount(pstEvent.getLong(MxDict.COUNT));
                // The price is preset from the first buy level of the new security, at once if its
                // handicap is there, else once it arrives (onSecurityChange cleared the book).
                presetBidPrice = true;
                presetBidPrice();
                // Preselects the account named by the event for its market; the radio chosen on
                // the next line follows the event's sell flag.
                ccsModel.setPstAcct(pstEvent.getStr(MxDict.SEC_ACCOUNT), pstEvent.getStr(MxDict.T_MARKET));
                (pstEvent.getBool(MxDict.SIDE_SELL) ? sellRadio : buyRadio).setSelected(true);
            }
        }

    };

    /**
     * The price labels are rebound on the FX thread whenever the market item's ref item changes.
     */
    private InvalidationListener lstnRefItem = ob -> Platform.runLater(() -> onRefChange());

    /**
     * Refreshes the whole suggestion set so codes added to or removed from the reference data show
     * up in auto-completion.
     */
    private InvalidationListener lstnRefMng = ob -> {
        Collection<RefItem> list = getRefItems();
        spCode.setAllSuggestions(list);
    };

    /**
     * On every market update, first applies any pending default price, then a pending bid preset.
     * When both are due, the preset runs last and so wins.
     */
    private InvalidationListener lstnMarketItem = ob -> {
        setPrePrice();
        presetBidPrice();
    };

    /**
     * Takes the first item in the changed list and recomputes whether that item's parent is
     * checked from the states of its siblings.
     */
    ListChangeListener<TreeItem<CcsAccountDistribution>> lst = ob -> {
        if (ob.getList().size() != 0) {
            doCheckChildrenSelected(ob.getList().get(0));
        }
    };

    /**
     * Redraws the whole tree table when an expanded state flips, so cells that depend on row kind
     * repaint.
     */
    ChangeListener<Boolean> expandLst = (ob, old, newV) -> acctTreeTable.refresh();

    /**
     * Each checkbox cell gets this part so it can call back into it.
     */
    private Callback<TreeTableColumn<CcsAccountDistribution, Boolean>, TreeTableCell<CcsAccountDistribution, Boolean>> checkBoxFactory = column -> new CcsTradePartCheckBoxCell(this);

    /**
     * Its class serves only as the anchor for looking up the fallback FXML resource in
     * getFXMLLocation.
     */
    @Inject
    private LoadPartModel load;

    /**
     * 默认构造
     */
    @Inject
    public CcsTradePart() {
    }

    /**
     * Needs mktItem to be set already, which is why initialize calls it right after reading the
     * market item. The query runs on exe, and its result comes back through unfinishedModel's
     * changed property to listenerUnfinish.
     */
    public void initListenerUnfinish() {
        mktItem.changedProperty().addListener(new WeakInvalidationListener(listenerUnfinish));
        unfinishedModel.changedProperty().addListener(new WeakInvalidationListener(listenerUnfinish));
        exe.execute(() -> unfinishedModel.query());
    }

    /**
     * Does nothing unless there is a ref item whose code is non-empty and equals the code field.
     * Each handicap level is reset to 0 even when no orders match, which clears counts left from
     * the previous security. It then adds the unfilled remainder (orderQty minus cumQty) of each
     * order whose price equals the level's price exactly. Example: orders of 1000 with 200 filled
     * and 500 with 0 filled, both at 10.50, give that level 800 + 500 = 1300.
     */
    private void MonitOnRefChange() {
        if (mktItem.getRefItem() == null || !txtCode.getText().equals(mktItem.getRefItem().getCode()) || mktItem.getRefItem().getCode().isEmpty()) {
            return;
        }
        List<CcsOrder> orders = map.get(mktItem.getRefItem().getCode());
        for (HandicapInfo info : mktItem.getListSellHandicap()) {
            info.setOrder(0);
            if (orders == null || orders.isEmpty()) {
                continue;
            }
            for (CcsOrder order : orders) {
                if (order.getPrice() == info.getPrice()) {
                    int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
                    info.setOrder(count);
                }
            }
        }
        for (HandicapInfo info : mktItem.getListBuyHandicap()) {
            info.setOrder(0);
            if (orders == null || orders.isEmpty()) {
                continue;
            }
            for (CcsOrder order : orders) {
                if (order.getPrice() == info.getPrice()) {
                    int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
                    info.setOrder(count);
                }
            }
        }
    }

    /**
     * Empty hook with no behavior here.
     */
    public void onShowEvent(MEvent event) {
    }

    /**
     * Code hotkey: presets the first buy level once the handicap of the new security has arrived.
     */
    private void presetBidPrice() {
        // Fires only while a preset is pending, a ref item is set, the market item is not cleared
        // and the first buy level has a positive price. The flag is cleared before the price is
        // set, so the preset happens once per security change even though each market update calls
        // this.
        if (presetBidPrice && mktItem.getRefItem() != null && !mktItem.isClear()
                && mktItem.getBuyPrice(0) > 0) {
            presetBidPrice = false;
            ccsModel.setPrice(mktItem.getBuyPrice(0));
        }
    }

    /**
     * Leaves any positive price and any price already settled untouched. The default price depends
     * on the current side. If the default is 0.00, priceSettle stays false and the next market
     * update tries again.
     */
    private void setPrePrice() {
        if ((ccsModel.getPrice() > 0) || priceSettle) {
            return;
        }

        ccsModel.setPrice(preModel.getDefPrice(buyRadio.isSelected()));
        if (preModel.getDefPrice(buyRadio.isSelected()) != 0.00) {
            priceSettle = true;
        }
    }

    /**
     * The order matters: the model and mktItem come first because every later step reads them.
     * User preferences load before controls are bound. The market-item listener is added last,
     * after all bindings exist.
     */
    @FXML
    public void initialize() {
        // createModel is overridable, so subclasses can supply their own model type here.
        ccsModel = createModel();

        mktItem = ccsModel.getMI();
        initListenerUnfinish();
        // Wrapped weakly like the other listeners; the field lstnRefItem keeps the listener alive
        // for as long as this part.
        mktItem.refItemProperty().addListener(new WeakInvalidationListener(lstnRefItem));

        refMng.changedProperty().addListener(new WeakInvalidationListener(lstnRefMng));

        // Runs before initControls, so preModel already has this part and its loaded settings when
        // the controls are bound.
        initUserPre();
        // 创建节点
        initControls();

        // 创建行情
        createMarketTable();
        createAcctTree();

        // The same handler instance is unsubscribed in close, so hSetCode must keep its identity
        // for the part's life.
        es.subscribe(MxDict.TRADE_PANEL_SET_CODE, hSetCode);

        mktItem.changedProperty().addListener(new WeakInvalidationListener(lstnMarketItem));
    }

    /**
     * Runs on disposal and removes the event subscription so a disposed panel no longer reacts to
     * set-code events.
     */
    @PreDestroy
    protected void close() {
        es.unSubscribe(MxDict.TRADE_PANEL_SET_CODE, hSetCode);
    }

    /**
     * 获取合约集合
     *
     * @return
     */
    protected Collection<RefItem> getRefItems() {
        // A trade type of "CCS" offers stocks, bonds, funds and repos together; any other trade
        // type offers only items of that type.
        if (ccsModel.getTradeType().equals("CCS")) {
            return refMng.getItems("STOCK", "BOND", "FUND", "REPO");
        }
        return refMng.getItems(ccsModel.getTradeType());
    }

    /**
     * 初始化节点
     */
    protected void initControls() {
        // ==========证券代码类控件=========== //
        secCvt = of.create(SecConverter.class);
        // 设置字符串匹配功能
        spCode.clearSuggestions();
        spCode.addPossibleSuggestions(getRefItems());
        // Completion results come back through changedProperty rather than through the text field.
        autoCompletionNormal = Search.bindAutoCompletion(txtCode, spCode, secCvt);
        // Deferred to the FX thread, then a re-run of onSecurityChange with the chosen code and a
        // redraw of the three tables whose cells read market or account data.
        autoCompletionNormal.changedProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> Platform.runLater(() -> {
            onSecurityChange(newV);
            acctTreeTable.refresh();
            tableMarketBuy.refresh();
            tableMarketSell.refresh();
        }));
        // The code may only hold letters and digits and is capped at 6 characters, which is the
        // same length at which onSecurityChange and check treat a code as complete.
        txtCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 6)));
        // TextField输入监听
        txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            codeKeyPress(event);
        });
        // Focus changes go to loseFocus, which validates on blur and selects all text on focus.
        txtCode.focusedProperty().addListener((ob, oldV, newV) -> {
            loseFocus(newV);
        });

        // 绑定证券代码
        txtCode.textProperty().bindBidirectional(ccsModel.securityProperty());

        // 绑定证券名称
        lbName.textProperty().bindBidirectional(ccsModel.nameProperty());

        // 买卖选择绑定组
        // side
        buyRadio.setToggleGroup(group);
        // Both radios share group, so exactly one side stays selected.
        sellRadio.setToggleGroup(group);
        // The listener is added before the bidirectional bind. If the first sync from
        // ccsModel.buyProperty changes the radio, onBSChange already fires and the button shows
        // the model's side from the start.
        buyRadio.selectedProperty().addListener((ChangeListener<Boolean>) (ob, oldV, newV) -> onBSChange(oldV, newV));
        buyRadio.selectedProperty().bindBidirectional(ccsModel.buyProperty());

        // 绑定委托类型；
        cmbPriceType.setItems(ccsModel.getPriceStg().getNodes());
        // Two-way binding, so a price strategy set in the model also updates the combo.
        cmbPriceType.valueProperty().bindBidirectional(ccsModel.priceStgProperty());
        // Any price-type switch clears the typed price, so a price meant for one type is not kept
        // for another.
        cmbPriceType.valueProperty().addListener((InvalidationListener) ob -> onPriceTypeChange());

        // 绑定委托价格========================================
        ctrlPrice.ctrl(priceSpn);
        // 市价下价格不可编辑
        priceSpn.disableProperty().bind(Bindings.createBooleanBinding(() -> !ccsModel.isLimitPrice(), ccsModel.priceStgProperty()));
        // The editor text and the model price are linked through MxBindings, so clearing the
        // editor text is how other methods in this class clear the price.
        MxBindings.bindSD(priceSpn.getEditor().textProperty(), ccsModel.priceProperty());
        priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            priceKeyPress(event);
        });
        // A click hands decimal selection to preModel instead of the default caret placement.
        priceSpn.getEditor().setOnMouseClicked(event -> {
            preModel.selectTwoOrAllPriceDecimal();
        });
        // The price field starts empty rather than showing the spinner's initial value.
        priceSpn.getEditor().setText("");
        // The editor is visible only while the price strategy's raw value is "50"; disabling is
        // governed separately by isLimitPrice.
        priceSpn.getEditor().visibleProperty().bind(Bindings.createBooleanBinding(() -> cmbPriceType.getValue().getRaw().equals("50"), cmbPriceType.valueProperty()));
        SpinnerUtils.arrowsStyle(priceSpn);
        SpinnerUtils.arrowsStyle(quantitySpn);
        SpinnerUtils.arrowsStyle(moneySpn);
        // 更新价格单位信息
        setPriceUnit();

        /** 绑定委托股数； */
        lbCan.visibleProperty().bind(ccsModel.getAccDisModel().showCanBuyProperty());
        // Shown together with lbCan, following the model's show-can-buy flag.
        lbCanCount.visibleProperty().bind(ccsModel.getAccDisModel().showCanBuyProperty());
        // lbCanCount shows the model's can-buy figure as an integer string.
        MxBindings.bindSI(lbCanCount.textProperty(), ccsModel.getAccDisModel().canBuyProperty());

        // The quantity spinner is enabled only for count strategy "1" by the binding that follows.
        ctrlCount.ctrl(quantitySpn);
        // 非按数量委托时不可编辑
        quantitySpn.disableProperty().bind(Bindings.createBooleanBinding(() -> !(ccsModel.getCountStg().is("1")), ccsModel.countStgProperty()));
        // Links the quantity editor text to the model count through MxBindings, as with price.
        MxBindings.bindSI(quantitySpn.getEditor().textProperty(), ccsModel.countProperty());
        quantitySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            quantityKeyPress(event);
        });

        // A click selects the whole quantity so typing replaces it.
        quantitySpn.getEditor().setOnMouseClicked(event -> {
            quantitySpn.getEditor().selectAll();
        });

        countStg.setItems(ccsModel.getCountStg().getNodes());
        // As with the side radios, the listener is added before the bind so the first sync also
        // notifies preModel.
        countStg.valueProperty().addListener((ChangeListener<MxNode>) (ob, oldV, newV) -> onCountStgChange());
        countStg.valueProperty().bindBidirectional(ccsModel.countStgProperty());
        // Listens on key release so the combo has finished handling the key before focus moves.
        countStg.addEventFilter(KeyEvent.KEY_RELEASED, event -> {
            cmbStgKeyPress(event);
        });
        // Exactly one of the quantity boxes below is visible for each count strategy: "1" counts,
        // "2" to "4" per-count, "5" money.
        hboxCounts.visibleProperty().bind(Bindings.createBooleanBinding(() -> ccsModel.getCountStg().is("1"), ccsModel.countStgProperty()));
        hboxPer.visibleProperty().bind(Bindings.createBooleanBinding(() -> ccsModel.getCountStg().is("3") || ccsModel.getCountStg().is("2") || ccsModel.getCountStg().is("4"),
                ccsModel.countStgProperty()));
        // Applies TextFieldUtils.setLess100 to the per-count field.
        TextFieldUtils.setLess100(txtPerCount);
        MxBindings.bindSD(txtPerCount.textProperty(), ccsModel.countPerProperty());
        // The money box and the commission-amount box (bound further down) both show only for
        // count strategy "5".
        hboxMoney.visibleProperty().bind(Bindings.createBooleanBinding(() -> ccsModel.getCountStg().getRaw().equals("5"), ccsModel.countStgProperty()));
        ctrlMoney.ctrl(moneySpn);

        moneySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            quantityKeyPress(event);
        });
        txtPerCount.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            quantityKeyPress(event);
        });
        MxBindings.bindSDTwoScale(moneySpn.getEditor().textProperty(), ccsModel.moneyProperty());
        // Fills the money editor once with grouping and two decimals, for example 12345.6 becomes
        // "12,345.60".
        moneySpn.getEditor().setText(String.format("%1$,.2f", ccsModel.getMoney()));
        hboxCommAmount.visibleProperty().bind(Bindings.createBooleanBinding(() -> ccsModel.getCountStg().getRaw().equals("5"), ccsModel.countStgProperty()));
        // The total-asset, can-buy and can-sell hint boxes each show for strategy "2", "3" or "4"
        // respectively.
        hboxTotalAsset.visibleProperty().bind(Bindings.createBooleanBinding(() -> ccsModel.getCountStg().getRaw().equals("2"), ccsModel.countStgProperty()));
        hboxCanbuy.visibleProperty().bind(Bindings.createBooleanBinding(() -> ccsModel.getCountStg().getRaw().equals("3"), ccsModel.countStgProperty()));
        hboxCansell.visibleProperty().bind(Bindings.createBooleanBinding(() -> ccsModel.getCountStg().getRaw().equals("4"), ccsModel.countStgProperty()));

    }

    /**
     * 创建买五卖五盘口
     */
    protected void createMarketTable() {
        // 买盘第一列，买一~买五
        indexBuy.setCellValueFactory(cell -> new ReadOnlyStringWrapper( //
                new StringBuilder("买").append(StringUtils.numToChinese(tableMarketBuy.getItems().indexOf(cell.getValue())+1)).toString()));

        // Price and count cells get mktItem so they can style a level against the market item.
        mktBuyPrice.setCellFactory(cell -> new PriceCell(mktItem));
        mktBuyPrice.setCellValueFactory(cell -> cell.getValue().priceStrProperty());
        colBuyCount.setCellFactory(cell -> new HandicapCountCell(mktItem));
        colBuyCount.setCellValueFactory(cell -> cell.getValue().countProperty());
        // Clicking a buy level copies its price into the order through onItemSelected.
        tableMarketBuy.getSelectionModel().selectedItemProperty()
                .addListener((ChangeListener<HandicapInfo>) (ob, oldV, newV) -> onItemSelected(newV));
        tableMarketBuy.setItems(mktItem.getListBuyHandicap());
        // An empty label replaces the default placeholder text when no handicap data is present.
        tableMarketBuy.setPlaceholder(new Label());

        // Sell labels count down from the table size: with five rows, the top row reads "卖五" and
        // the bottom "卖一". The row positions come from the sorted list set below.
        indexSell.setCellValueFactory(cell -> new ReadOnlyStringWrapper( //
                new StringBuilder("卖").append(StringUtils.numToChinese(tableMarketSell.getItems().size() - tableMarketSell.getItems().indexOf(cell.getValue()))).toString()));

        mktSellPrice.setCellFactory(cell -> new PriceCell(mktItem));
        mktSellPrice.setCellValueFactory(cell -> cell.getValue().priceStrProperty());
        colSellCount.setCellFactory(cell -> new HandicapCountCell(mktItem));
        colSellCount.setCellValueFactory(cell -> cell.getValue().countProperty());

        // The order columns show the pending unfinished quantities that MonitOnRefChange writes
        // into each HandicapInfo.
        colSellOrder.setCellFactory(cell -> new HandicapOrderCell(mktItem));
        colBuyOrder.setCellFactory(cell -> new HandicapOrderCell(mktItem));
        colSellOrder.setCellValueFactory(cell -> cell.getValue().orderProperty());
        colBuyOrder.setCellValueFactory(cell -> cell.getValue().orderProperty());

        tableMarketSell.getSelectionModel().selectedItemProperty()
                .addListener((ChangeListener<HandicapInfo>) (ob, oldV, newV) -> onItemSelected(newV));
        // The comparator sorts by getIndex descending and never returns 0. Levels with indexes 0
        // to 4 therefore show as 4, 3, 2, 1, 0 from top to bottom.
        tableMarketSell
                .setItems(mktItem.getListSellHandicap().sorted((HandicapInfo h1, HandicapInfo h2) -> h1.getIndex() > h2.getIndex() ? -1 : 1));
        tableMarketSell.setPlaceholder(new Label());

        // Clicking the latest, up-limit or down-limit price label sets the price through setPrice.
        // That clears the price instead when the order is not limit-priced or the price is not
        // positive.
        lbLatest.setOnMouseClicked(event -> {
            setPrice(mktItem.getNowPrice());
        });
        lbUpLimit.setOnMouseClicked(event -> {
            setPrice(mktItem.getUpLimitPrice());
        });
        lbDownLimit.setOnMouseClicked(event -> {
            setPrice(mktItem.getDownLimitPrice());
        });
        // Recomputed on each market change: the latest price and the change rate hide when the
        // latest price is 0 or the market item is cleared.
        lbLatest.visibleProperty().bind(Bindings.createBooleanBinding(() -> (mktItem.getNowPrice() != 0.0) && !mktItem.isClear(), mktItem.changedProperty()));
        lbRate.visibleProperty().bind(Bindings.createBooleanBinding(() -> (mktItem.getNowPrice() != 0.0) && !mktItem.isClear(), mktItem.changedProperty()));

        CssUtils.makeRise(lbUpLimit);
        CssUtils.makeFall(lbDownLimit);
        // Shows the change percentage with two decimal places.
        MxBindings.percentBinding(lbRate.textProperty(), mktItem.pctProperty(), 2);

        // Each change in percentage recolors the latest price against the close and the rate
        // against its sign.
        mktItem.pctProperty().addListener(obs -> {
            CssUtils.checkPrice(lbLatest, mktItem.getClosePrice(), mktItem.getNowPrice());
            CssUtils.checkPct(lbRate, mktItem.pctProperty().getValue());

        });

    }

    /**
     * 初始化账号树
     */
    @SuppressWarnings("unchecked")
    protected void createAcctTree() {
        // 绑定比例分配
        cmbDist.setItems(ccsModel.getDistStg().getNodes());
        // Two-way binding to the model's distribution strategy; acctTreeSupplement decides when
        // this combo can be used.
        cmbDist.valueProperty().bindBidirectional(ccsModel.distStgProperty());
        // 绑定账号按条件过滤
        cmbAccFilter.setItems(ccsModel.getAccFilterStg().getNodes());
        cmbAccFilter.valueProperty().bindBidirectional(ccsModel.accFilterStgProperty());
        // 绑定账号数量填写
        hBoxPartlyAccCount.visibleProperty()
                .bind(Bindings.createBooleanBinding(() -> !ccsModel.getAccFilterStg().getRaw().equals("1"), ccsModel.accFilterStgProperty()));
        // The label shows the effective number of securities accounts, and the text field edits
        // the custom count.
        MxBindings.bindSI(lbSecAccCount.textProperty(), ccsModel.getAccDisModel().effectiveSecAccCountProperty());
        MxBindings.bindSI(textAccCount.textProperty(), ccsModel.getAccDisModel().customSecAccCountProperty());
        // The filter is given the effective count property along with the digit limit 9.
        textAccCount.setTextFormatter(new TextFormatter<>(new TradeAcctCountFilter(true, 9, ccsModel.getAccDisModel().effectiveSecAccCountProperty())));

        // 账号搜索
        txtSearch.textProperty().bindBidirectional(ccsModel.getAccDisModel().searchSecProperty());
        // The account search accepts letters and digits only, up to 16 characters.
        txtSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]+", 16));

        accountCol.setCellValueFactory(data -> data.getValue().getValue().accProperty());
        // Clicking an account cell toggles that row's expansion.
        accountCol.setCellFactory(column -> {
            return new AccountCollapseCell<>();

        });
        accNameCol.setCellValueFactory(data -> data.getValue().getValue().accntNameProperty());
        secAcctCol.setCellValueFactory(data -> data.getValue().getValue().secAccProperty());
        // Rows without a fund account show a fixed 0, so securities-account rows never dereference
        // a null account.
        availableCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0) : data.getValue().getValue().getAcc().availableProperty());
        availableCol.setCellFactory(column -> {
            return new MoneyCell(2);
        });
        canBuyCol.setCellValueFactory(data -> data.getValue().getValue().canBuyProperty());
        canSellCol.setCellValueFactory(data -> data.getValue().getValue().canSellProperty());
        assetCol.setCellValueFactory(
                data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0) : data.getValue().getValue().getAcc().assetAmtProperty());
        assetCol.setCellFactory(column -> {
            return new MoneyCell(2);
        });

        // WeightCell makes the weight editable only on securities-account rows.
        weightCol.setCellValueFactory(data -> data.getValue().getValue().weightProperty());
        weightCol.setCellFactory(column -> {
            return new WeightCell(0);
        });
        amountCol.setCellValueFactory(data -> data.getValue().getValue().countProperty());

        checkBoxCol.setCellFactory(checkBoxFactory);
        // Rows without an account show an empty product name.
        productCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleStringProperty("") : data.getValue().getValue().getAcc().productNameProperty());
        acctTreeTable.setRoot(ccsModel.getAccDisModel().getRoot());
        // The root is hidden so fund accounts show as top-level rows.
        acctTreeTable.setShowRoot(false);
        acctTreeTable.sort();
        acctTreeTable.refresh();
        acctTreeTable.setPlaceholder(new Label());
        // 选中账号
        acctTreeTable.setEditable(true);
        // Available funds and assets are display-only, even though the table is editable.
        availableCol.setEditable(false);
        assetCol.setEditable(false);

        // 增加右键菜单
        ContextMenu menu = new ContextMenu();
        // Copy puts the tree on the clipboard as tab-separated text; refresh asks the model to
        // reload the accounts.
        MenuItem itemCopy = new MenuItem("复制");
        MenuItem itemRefresh = new MenuItem("刷新");
        menu.getItems().add(itemCopy);
        menu.getItems().add(itemRefresh);
        acctTreeTable.setContextMenu(menu);

        itemRefresh.setOnAction(event -> ccsModel.getAccDisModel().refresh());

        itemCopy.setOnAction(event -> {
            copy();
        });

        // Called last, so its cell factory for canBuyCol is the one in effect.
        acctTreeSupplement();
    }

    // 补充精细化
    protected void acctTreeSupplement() {
        // Fires only on a change, so the combo's enabled state before the first strategy change
        // comes from the FXML. Strategies "1" and "5" enable proportional distribution; every
        // other strategy disables it.
        ccsModel.countStgProperty().addListener((InvalidationListener) ob -> {
            String stg = ccsModel.getCountStg().getRaw();
            if (stg.equals("1") || stg.equals("5")) {
                cmbDist.setDisable(false);
            } else {
                cmbDist.setDisable(true);
            }
        });
        /** 可购买列设置 */
        canBuyCol.setCellFactory(column -> {
            // Uses MoneyCell, so can-buy values stay blank on securities-account rows.
            return new MoneyCell(0);
        });
        // Adjusts column widths only after every column is configured.
        TableUtils.orgnizeClmWidth(acctTreeTable);
    }

    /**
     * 切换代码时触发
     */
    protected void onRefChange() {
        // Price labels are rebound to the new ref item's price unit on every security change. A
        // null ref item leaves the current bindings in place.
        if (mktItem.getRefItem() == null) {
            return;
        }
        // Each price label is rebuilt from the market value and the price unit of the current ref
        // item.
        TradeBindings.priceBinding(lbLatest.textProperty(), mktItem.nowPriceProperty(), mktItem.getRefItem().priceUnitProperty());
        TradeBindings.priceBinding(lbUpLimit.textProperty(), mktItem.upLimitPriceProperty(), mktItem.getRefItem().priceUnitProperty());
        TradeBindings.priceBinding(lbDownLimit.textProperty(), mktItem.downLimitPriceProperty(), mktItem.getRefItem().priceUnitProperty());
    }

    /**
     * Deferred to the FX thread. true switches the button to "买入", the hint to "可买" and adds the
     * red style; false switches to "卖出" and "可卖" and removes it. preModel gets the new side before
     * the panel is re-laid out.
     */
    protected void onBSChange(final Boolean old, final Boolean now) {
        Platform.runLater(() -> {
            Date time = new Date();
            // Timestamp with milliseconds for the log line that marks when the switch began.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            logger.info(String.valueOf(df.format(time)) + "开始买卖切换");
            if (now) {
                btnOrder.setText("买入");
                lbCan.setText("可买");
                CssUtils.addStyleClass(btnOrder, "btnRed");
                logger.info("执行买");
            } else {
                btnOrder.setText("卖出");
                lbCan.setText("可卖");
                CssUtils.removeStyleClass(btnOrder, "btnRed");
                logger.info("执行卖");
            }

            logger.info("最终结果显示" + btnOrder.getText());
            preModel.onBsChange(now);
            ctTradePanel.layout();
            layout();
        });
    }

    private void onPriceTypeChange() {
        // 清空委托价格
        priceSpn.getEditor().setText("");
    }

    /**
     * 改变委托量
     */
    private void onCountStgChange() {
        // preModel gets the current side along with the strategy change.
        preModel.onCountStgChange(buyRadio.isSelected());

    }

    /**
     * 证券代码失去焦点时触发
     * 
     * @param val
     */
    private void loseFocus(Boolean val) {
        // Losing focus with text present validates the code. Gaining focus selects all, deferred
        // so the selection is applied after the focus change is processed.
        if (!val && txtCode.getText().length() > 0) {
            check();
        } else if (val) {
            Platform.runLater(() -> txtCode.selectAll());
        }
    }

    /**
     * 根据size是否合法来调整界面
     */
    protected void onSecurityChange(final String newText) {
        // Any pending preset is dropped first so a bid price cannot carry over from the previous
        // security.
        presetBidPrice = false;
        RefItem refItem = null;
        // Only a RefItem stored as user data by completion or hSetCode counts; any other value, or
        // none, sets a null ref item.
        Object obj = txtCode.getUserData();
        if (obj instanceof RefItem) {
            refItem = RefItem.class.cast(obj);
        }

        // ccsModel.getMI() returns the object read into mktItem in initialize, so this updates the
        // market tables and fires lstnRefItem.
        ccsModel.getMI().setRefItem(refItem);

        // 更新精度
        if (ccsModel.isValidRef()) {
            // Price precision follows the ref item only when the model says it is valid; otherwise
            // the previous scale stays.
            ctrlPrice.setScale(mktItem.getRefItem().getScale());
        }

        ccsModel.onSecChange();

        preModel.onCountStgChange(buyRadio.isSelected());

        // Full-length codes are checked right away rather than waiting for blur.
        if (newText.length() >= 6) {
            check();
        }

        if (refItem != null) {
            // The field is normalized to the ref item's code with the caret at the end and nothing
            // selected.
            txtCode.textProperty().set(refItem.getCode());
            txtCode.selectEnd();
            txtCode.deselect();

        }

        // Applies the count, account and side of the last set-code event once, then clears the
        // flag, and arms the bid-price preset for the new security.
        if (isPstEvent) {
            isPstEvent = false;
            ccsModel.setCount(pstEvent.getLong(MxDict.COUNT));
            presetBidPrice = true;
            presetBidPrice();

            ccsModel.setPstAcct(pstEvent.getStr(MxDict.SEC_ACCOUNT), pstEvent.getStr(MxDict.T_MARKET));
            (pstEvent.getBool(MxDict.SIDE_SELL) ? sellRadio : buyRadio).setSelected(true);
        }
        // A valid new security drops the settled flag so the user's default price is applied
        // again.
        if (ccsModel.isValidRef()) {
            priceSettle = false;
            setPrePrice();
        }
    }

    /**
     * Codes shorter than 6 characters are left alone. An unfocused field whose ref is missing, has
     * an empty name or is not valid in the model shows the invalid-code text. Otherwise a stopped
     * security shows its status instead of its name. A focused field is never marked invalid, so
     * partial edits are not flagged.
     */
    protected void check() {
        if (txtCode.getText().length() < 6) {
            return;
        }
        RefItem ref = mktItem.getRefItem();
        if (!txtCode.isFocused() && (ref == null || ref.getName().equals("") || ccsModel.getValidRef() == null)) {
            lbName.setText(INVALID_CODE);
        } else if (mktItem.getStop().getValue()) {
            lbName.setText(mktItem.getStatus());
        }
    }

    /**
     * 设置价格单位
     */
    protected void setPriceUnit() {
        // Shares are the unit here; the value is also passed to the confirm dialog, and subclasses
        // can override it.
        lbUnit.setText("股");
    }

    /**
     * Four checks in fixed order; the first failure shows its warning and stops. A valid security
     * is needed first. A limit price must be positive, while other price types pass with any
     * price. At least one securities account must be selected. The count must not be negative and
     * the distribution must report valid counts.
     */
    public boolean valid() {
        String tip1 = "请输入有效代码";
        if (!alert.check(ccsModel.isValidRef(), Alert.AlertType.WARNING, tip1)) {
            return false;
        }
        String tip3 = "未输入价格";
        if (!alert.check(!ccsModel.isLimitPrice() || ccsModel.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
            return false;
        }
        String tip4 = "未选择证券账号";
        if (!alert.check(ccsModel.getAccDisModel().getSelectedNum() >= 1, Alert.AlertType.WARNING, tip4)) {
            return false;
        }
        String tip5 = "交易数量不合法";
        if (!alert.check(ccsModel.getCount() >= 0 && ccsModel.getAccDisModel().isCountValid(), Alert.AlertType.WARNING, tip5)) {
            return false;
        }
        return true;
    }

    /**
     * One line per valid securities account with its investor id and count, each starting with a
     * newline; no accounts gives an empty string.
     */
    protected String getOrderInfo() {
        StringBuilder info = new StringBuilder();
        List<CcsAccountDistribution> list = ccsModel.getAccDisModel().getValidSecAcc();
        for (CcsAccountDistribution acc : list) {
            info.append(new StringBuilder("\n账号   ").append(acc.getSecAcc().getInverstorSecId()).append(" 委托数量   ").append(acc.getCount()).toString());

        }
        return info.toString();
    }

    /**
     * The confirm dialog appears only when the user preference asks for it; otherwise valid orders
     * go straight to submitOrder.
     */
    @FXML
    public void order() {
        ccsModel.getAccDisModel().getValidSecAcc();
        if (!valid()) {
            return;
        }

        boolean isPop = preModel.isPopBeforeOrder();
        if (isPop) {
            // 弹出确认框
            CcsEntrustConfirmDialog obj = of.create(CcsEntrustConfirmDialog.class);

            // The dialog gets the security, price strategy, unit text and the model's entrust
            // list, so it shows what will be sent.
            obj.setRefItem(mktItem.getRefItem());
            obj.setPriceStg(ccsModel.getPriceStg());
            obj.setUnit(lbUnit.getText());
            obj.setList(ccsModel.getEntrustList());
            MxDialog dialog = df.create(obj, "下单确认");

            // 确认执行
            if ((dialog.launch() == ButtonType.OK)) {
                submitOrder();
            }

        } else {
            submitOrder();
        }
    }

    protected void submitOrder() {
        // Submits against the distribution tree root and gets one Boolean per order. For [true,
        // true, false] the message reads "下单提交成功2笔 失败1笔". The order-tips setting is passed
        // inverted as the check condition, the way valid passes its conditions.
        ObservableList<Boolean> listCont = ccsModel.submit(this.ccsModel.getAccDisModel().getRoot());
        alert.check(!setTips.getOrderTips(), Alert.AlertType.INFORMATION,
                new StringBuilder("下单提交成功").append(listCont.filtered(each -> each).size()).append("笔").append(" ").append("失败").append(listCont.filtered(each -> !each).size())
                        .append("笔").toString());

        // Clearing runs before the jump to unfinished orders.
        clearCountCheck();
        // 下单后跳转
        unfinishedAfterOrder();
    }

    protected void unfinishedAfterOrder() {
        // Only BOND, STOCK and FUND have an unfinished-orders part; any other trade type,
        // including "CCS", leaves the empty id and returns.
        if (!preModel.isUnfinishedAfterOrder()) {
            return;
        }
        String partId = "";
        switch (ccsModel.getTradeType()) {
            case "BOND":
                partId = "cms.tmx.bond.part.unfinishedorder";
                break;
            case "STOCK":
                partId = "cms.tmx.stock.part.unfinishedorder";
                break;
            case "FUND":
                partId = "cms.tmx.fund.part.unfinishedorder";
                break;
            default:
                break;
        }
        if (partId.isEmpty()) {
            return;
        }

        // A part id that is not found does nothing; a found part is made visible, marked for
        // rendering and activated.
        MPart part = ps.findPart(partId);
        if (part != null) {
            part.setVisible(true);
            part.setToBeRendered(true);
            ps.showPart(part, EPartService.PartState.ACTIVATE);
        }
    }

    /**
     * 清空委托量
     */
    protected void clearCountCheck() {
        // Only the input of the active strategy is reset: the count for "1", the money for "5",
        // and the per-count for every other value.
        if (!preModel.isClearAfterOrder()) {
            return;
        }
        switch (ccsModel.getCountStg().getRaw()) {
            case "1":
                ccsModel.setCount(0L);
                break;
            case "5":
                ccsModel.setMoney(0d);
                break;
            default:
                ccsModel.setCountPer(0d);
                break;
        }
    }

    // 当光标在 证券代码 中时的按键动作, 回车 进入价格框
    public void codeKeyPress(KeyEvent key) {
        // 判断是否为回车（换行）键
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            // TAB and ENTER both move focus forward: to the price for limit orders, otherwise
            // straight to quantity. Consuming the key stops JavaFX's own traversal from moving
            // focus a second time.
            priceSpn.requestFocus();
            preModel.selectTwoOrAllPriceDecimal();
            if (ccsModel.isLimitPrice()) {
                priceSpn.requestFocus();
                preModel.selectTwoOrAllPriceDecimal();
            } else {
                quantitySpn.requestFocus();
                quantitySpn.getEditor().selectAll();
            }
            key.consume();
        }
    }

    private void priceKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            // Sends focus to the input of the active count strategy. Any other strategy value
            // leaves focus in place, but the key is still consumed.
            if (countStg.getValue().getRaw().equals("1")) {
                // 转到委托数量
                quantitySpn.requestFocus();
                quantitySpn.getEditor().selectAll();
            } else if (countStg.getValue().getRaw().equals("2")) {
                txtPerCount.requestFocus();
                txtPerCount.selectAll();
            } else if (countStg.getValue().getRaw().equals("3")) {
                // 可买供给比例
                txtPerCount.requestFocus();
                txtPerCount.selectAll();
            } else if (countStg.getValue().getRaw().equals("4")) {
                // 可卖供给比例
                txtPerCount.requestFocus();
                txtPerCount.selectAll();
            } else if (countStg.getValue().getRaw().equals("5")) {
                moneySpn.requestFocus();
                moneySpn.getEditor().selectAll();
            }
            key.consume();
        }
    }

    /**
     * Shared by the quantity, money and per-count fields. TAB returns to the code field. ENTER
     * runs order and then puts focus on the price whether or not validation passed.
     */
    private void quantityKeyPress(KeyEvent key) {

        // 判断是否为Tab键
        if (KeyCode.TAB == key.getCode()) {
            // 回到代码
            txtCode.requestFocus();
            txtCode.selectAll();
            key.consume();
        } else if (KeyCode.ENTER == key.getCode()) {
            // 判断是否为回车（换行）键
            // 执行下单
            order();
            priceSpn.requestFocus();
            preModel.selectTwoOrAllPriceDecimal();
            key.consume();
        }
    }

    /**
     * TAB on the strategy combo jumps back to the code field.
     */
    private void cmbStgKeyPress(KeyEvent key) {
        // 判断是否为Tab键
        if (KeyCode.TAB == key.getCode()) {
            // 回到代码
            txtCode.requestFocus();

            key.consume();
        }
    }

    private void onItemSelected(HandicapInfo now) {
        // Clearing the selection fires this with null, which returns here, so clearSelection does
        // not loop back into setPrice.
        if (now == null) {
            return;
        }

        setPrice(now.getPrice());
        // Deferred so the selection change that triggered this finishes before both tables are
        // cleared.
        Platform.runLater(() -> clearSelection());
    }

    private void clearSelection() {
        tableMarketBuy.getSelectionModel().clearSelection();
        tableMarketSell.getSelectionModel().clearSelection();

    }

    public void setPrice(double price) {
        // Applies only to limit orders with a positive price and sets both the spinner and the
        // model. Anything else, such as clicking a level while a non-limit type is chosen, clears
        // the price text instead.
        if (ccsModel.isLimitPrice() && price > 0) {
            priceSpn.getValueFactory().setValue(price);
            ccsModel.setPrice(price);
        } else {
            // 清空委托价格
            priceSpn.getEditor().setText("");
        }

    }

    /**
     * 复制到粘贴板
     */
    protected void copy() {
        // Writes a header of column titles, then one tab-separated line per fund account. Under
        // each follows one line per securities account, left blank in the columns that hold
        // fund-level data.
        StringBuilder clipboardString = new StringBuilder();
        clipboardString.append(accountCol.getText()).append("\t");
        clipboardString.append(accNameCol.getText()).append("\t");
        clipboardString.append(secAcctCol.getText()).append("\t");
        clipboardString.append(availableCol.getText()).append("\t");
        clipboardString.append(assetCol.getText()).append("\t");
        clipboardString.append(weightCol.getText()).append("\t");
        clipboardString.append(amountCol.getText()).append("\t");
        clipboardString.append(canBuyCol.getText()).append("\t");
        clipboardString.append(canSellCol.getText()).append("\t");
        clipboardString.append(productCol.getText()).append("\n");

        for (final TreeItem<CcsAccountDistribution> item : ccsModel.getAccDisModel().getRoot().getChildren()) {
            CcsAccountDistribution accDis = item.getValue();
            clipboardString.append(accDis.getAcc()).append("\t");
            clipboardString.append(accDis.getAccntName()).append("\t");
            clipboardString.append("\t");
            clipboardString.append(accDis.getAcc().getAvailable()).append("\t");
            clipboardString.append(accDis.getAcc().getAssetAmt()).append("\t");
            clipboardString.append(accDis.getWeight()).append("\t");
            clipboardString.append(accDis.getCount()).append("\t");
            clipboardString.append(accDis.getCanBuy()).append("\t");
            clipboardString.append(accDis.getCanSell()).append("\t");
            clipboardString.append(accDis.getAcc().getProductName()).append("\n");

            for (final TreeItem<CcsAccountDistribution> subItem : item.getChildren()) {
                CcsAccountDistribution secAccDis = subItem.getValue();
                clipboardString.append("\t");
                clipboardString.append("\t");
                clipboardString.append(secAccDis.getSecAcc()).append("\t");
                clipboardString.append("\t");
                clipboardString.append("\t");
                clipboardString.append(secAccDis.getWeight()).append("\t");
                clipboardString.append(secAccDis.getCount()).append("\t");
                clipboardString.append("\t");
                clipboardString.append(secAccDis.getCanSell()).append("\t");
                clipboardString.append("\n");
            }
        }
        final ClipboardContent content = new ClipboardContent();
        content.putString(clipboardString.toString());
        Clipboard.getSystemClipboard().setContent(content);
    }

    final void doCheckChildrenSelected(final TreeItem<CcsAccountDistribution> treeItem) {

        // Sets the parent's checked state to true if any child is checked and false otherwise.
        // Items with no parent, or whose parent has a null value, are skipped. Example: three
        // children with one checked leave the parent checked.
        TreeItem<CcsAccountDistribution> prtItem = treeItem.getParent();
        Boolean isSelected = false;
        if (prtItem == null) {
            return;
        }
        if (prtItem.getValue() == null) {
            return;
        }

        for (final TreeItem<CcsAccountDistribution> eachItem : prtItem.getChildren()) {
            if (eachItem.getValue().isSelected()) {
                isSelected = true;
                break;
            }
        }
        prtItem.getValue().setSelected(isSelected);
    }

    /**
     * Returns false here; subclasses can override it.
     */
    protected boolean getCheckBoxDisable() {
        return false;
    }

    public TreeTableView<CcsAccountDistribution> getAccTreeTable() {
        return acctTreeTable;
    }

    @Override
    public ITradeModel getModel() {
        return ccsModel;
    }

    /**
     * Called once from initialize; subclasses can return a different model here.
     */
    @Override
    public CcsTradeModel createModel() {
        return of.create(CcsTradeModel.class);
    }

    @Override
    protected URL getFXMLLocation() {
        // Falls back to a resource next to load's class named after the superclass. A subclass
        // FooPart extending this class looks for "CcsTradePart.fxml"; this class itself would look
        // for "MxPart.fxml".
        URL url = super.getFXMLLocation();
        if (url == null) {
            url = load.getClass().getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
        }

        return url;
    }

    /**
     * A failure to load settings is logged and shown as an error alert on the FX thread, and setup
     * carries on.
     */
    public void initUserPre() {
        preModel.setPart(this);
        try {
            // 获取用户配置
            preModel.doSet();
        } catch (MException e) {
            logger.error(e, e);
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, "查询用户设置失败"));
        }
    }

    /**
     * 获取 priceSpn
     *
     * @return priceSpn
     */
    public Spinner<Double> getPriceSpn() {
        return priceSpn;
    }

    /**
     * 获取 quantitySpn
     *
     * @return quantitySpn
     */
    public Spinner<Integer> getQuantitySpn() {
        return quantitySpn;
    }

    /**
     * 获取 moneySpn
     *
     * @return moneySpn
     */
    public Spinner<Double> getMoneySpn() {
        return moneySpn;
    }

    /**
     * 获取 lbCountOne
     *
     * @return lbCountOne
     */
    public Label getLbCountOne() {
        return lbCountOne;
    }

    /**
     * 获取 lbCountTwo
     *
     * @return lbCountTwo
     */
    public Label getLbCountTwo() {
        return lbCountTwo;
    }

    /**
     * 获取 lbCountThree
     *
     * @return lbCountThree
     */
    public Label getLbCountThree() {
        return lbCountThree;
    }

    /**
     * 获取 lbCountFour
     *
     * @return lbCountFour
     */
    public Label getLbCountFour() {
        return lbCountFour;
    }

    /**
     * 获取 lbAmountOne
     *
     * @return lbAmountOne
     */
    public Label getLbAmountOne() {
        return lbAmountOne;
    }

    /**
     * 获取 lbAmountTwo
     *
     * @return lbAmountTwo
     */
    public Label getLbAmountTwo() {
        return lbAmountTwo;
    }

    /**
     * 获取 lbAmountThree
     *
     * @return lbAmountThree
     */
    public Label getLbAmountThree() {
        return lbAmountThree;
    }

    /**
     * 获取 lbAmountFour
     *
     * @return lbAmountFour
     */
    public Label getLbAmountFour() {
        return lbAmountFour;
    }

    /**
     * 获取 lbTotalOne
     *
     * @return lbTotalOne
     */
    public Label getLbTotalOne() {
        return lbTotalOne;
    }

    /**
     * 获取 lbTotalTwo
     *
     * @return lbTotalTwo
     */
    public Label getLbTotalTwo() {
        return lbTotalTwo;
    }

    /**
     * 获取 lbTotalThree
     *
     * @return lbTotalThree
     */
    public Label getLbTotalThree() {
        return lbTotalThree;
    }

    /**
     * 获取 lbTotalFour
     *
     * @return lbTotalFour
     */
    public Label getLbTotalFour() {
        return lbTotalFour;
    }

    /**
     * 获取 lbCanbuyOne
     *
     * @return lbCanbuyOne
     */
    public Label getLbCanbuyOne() {
        return lbCanbuyOne;
    }

    /**
     * 获取 lbCanbuyTwo
     *
     * @return lbCanbuyTwo
     */
    public Label getLbCanbuyTwo() {
        return lbCanbuyTwo;
    }

    /**
     * 获取 lbCanbuyThree
     *
     * @return lbCanbuyThree
     */
    public Label getLbCanbuyThree() {
        return lbCanbuyThree;
    }

    /**
     * 获取 lbCanbuyFour
     *
     * @return lbCanbuyFour
     */
    public Label getLbCanbuyFour() {
        return lbCanbuyFour;
    }

    /**
     * 获取 lbCansellOne
     *
     * @return lbCansellOne
     */
    public Label getLbCansellOne() {
        return lbCansellOne;
    }

    /**
     * 获取 lbCansellTwo
     *
     * @return lbCansellTwo
     */
    public Label getLbCansellTwo() {
        return lbCansellTwo;
    }

    /**
     * 获取 lbCansellThree
     *
     * @return lbCansellThree
     */
    public Label getLbCansellThree() {
        return lbCansellThree;
    }

    /**
     * 获取 lbCansellFour
     *
     * @return lbCansellFour
     */
    public Label getLbCansellFour() {
        return lbCansellFour;
    }

    /**
     * Returns the combo's current strategy node, which follows the model through the two-way
     * binding.
     */
    public MxNode getCountStg() {
        return countStg.getValue();
    }

    /**
     * 按股数填写后，设置股数 设定委托股数
     *
     * @param buyQuantity
     *            委托股数
     */
    public void setCount(Long buyQuantity) {
        // The quantity, money and per-count setters write straight into the model, which the bound
        // editors then show.
        this.ccsModel.setCount(buyQuantity);
    }

    /**
     * 按金额填写后，设置金额
     */
    public void setMoney(double value) {
        this.ccsModel.setMoney(value);
    }

    /**
     * 可买/可卖/可用 后，设置比例
     */
    public void setCountPer(Double value) {
        this.ccsModel.setCountPer(value);
    }

    /**
     * 获取mktItem
     */
    public MarketItem getMarketItem() {
        return mktItem;
    }

    /**
     * 设置拆单交易
     * 
     * @param slice
     * @param size
     */
    public void setAutoSlice(boolean slice, long size) {
        // Sets the slicing flag and slice size on the model together.
        this.ccsModel.setAutoSlice(slice);
        this.ccsModel.setSliceSize(size);
    }

    /**
     * Returns the model's valid ref item, which check and valid also rely on.
     */
    public RefItem getValidRef() {
        return this.ccsModel.getValidRef();
    }

    /**
     * Shows the fund account's string form. Clicking a non-empty cell toggles the expansion of its
     * row, found by the cell's index.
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
                setText((item == null) ? null : String.valueOf(item));
            } else {
                setText(null);
            }
        }

    }

    /**
     * Blanks values on securities-account rows, so the money columns show figures only on
     * fund-account rows.
     */
    private class MoneyCell extends EditTreeTableCell<CcsAccountDistribution> {

        MoneyCell(final int i) {
            super(i);
        }

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);

            // 证券账号行不显示金额
            CcsAccountDistribution accItem = getTreeTableRow().getItem();
            if (!empty && accItem != null && accItem.isIsSecAcc()) {
                setText("");
            }
        }

    }

    /**
     * Binds editability to the row's securities-account flag, so weights can be edited only on
     * securities-account rows.
     */
    private class WeightCell extends EditTreeTableCell<CcsAccountDistribution> {

        WeightCell(final int i) {
            super(i);
        }

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);

            if (!empty && getTreeTableRow().getItem() != null) {
                editableProperty().bind(getTreeTableRow().getItem().isSecAccProperty());

            }
        }
    }

}
