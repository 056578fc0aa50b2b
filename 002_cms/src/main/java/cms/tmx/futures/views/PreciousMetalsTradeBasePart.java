/*
 * A JavaFX trading panel for futures instruments. It ties a code field with autocompletion, price
 * and quantity spinners, price-type combo boxes, buy and sell order-book tables and an
 * account-distribution table to an injected order model and a user-preference model. An order
 * button or Enter key runs the same path: set the order type, validate the inputs, optionally show
 * a confirmation dialog, submit through the model, then report how many orders succeeded and
 * failed. Unfinished orders are grouped by instrument into a shared map, and each order-book row
 * shows the remaining quantity at its price. The panel also takes instrument codes from two
 * event-service topics and unsubscribes from both when it is destroyed.
 */
package cms.tmx.futures.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.table.DoubleTableCell;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.control.utils.TooltipUtil;
import cms.tmx.core.IUIService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.http.RefDataMng;
import cms.tmx.data.utils.HandicapCountCell;
import cms.tmx.data.utils.HandicapOrderCell;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SgeSuggest;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.futures.instructions.models.PreciousMetalsBaseModel;
import cms.tmx.futures.instructions.models.UserPreCtrlPreMetals;
import cms.tmx.futures.instructions.viewers.LoadPartModel;
import cms.tmx.futures.models.CtpAccountDistribution;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.query.current.models.CtpUnfinishedOrderModel;
import cms.tmx.trade.entrust.FutureSingleEntrust;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subclasses can change behaviour through the protected hooks doAction, valid, priceValid,
 * getSymbol, onSecurityChange and doChange, and through the symbol setters that change dialog
 * labels and result messages.
 */
public class PreciousMetalsTradeBasePart extends MxPart {
    @FXML private TableView<HandicapInfo> tableSell;
    @FXML private TableView<HandicapInfo> tableBuy;
    @FXML private TableColumn<String, String> colSellIndex;
    @FXML private TableColumn<String, String> colBuyIndex;
    @FXML private TableColumn<HandicapInfo, String> colSellPrice; // String to get update even when price null
    @FXML private TableColumn<HandicapInfo, String> colBuyPrice;
    @FXML private TableColumn<HandicapInfo, Number> colSellCount;
    @FXML private TableColumn<HandicapInfo, Number> colBuyCount;
    @FXML private TableColumn<HandicapInfo, Number> colSellOrder;
    @FXML private TableColumn<HandicapInfo, Number> colBuyOrder;
    @FXML protected TextField txtCode;
    @FXML private Label lbName;
    @FXML protected ComboBox<MxNode> cmbPriceType;
    @FXML protected ComboBox<MxNode> cmbPriceTypeLimited;
    @FXML protected ComboBox<MxNode> cmbPriceTypeBidAsk;
    @FXML protected Spinner<Double> priceSpn;
    @FXML protected Spinner<Integer> countSpn;
    @FXML protected ComboBox<MxNode> countStg;
    @FXML private HBox hboxCounts;
    @FXML private Label lbCountOne;
    @FXML private Label lbCountTwo;
    @FXML private Label lbCountThree;
    @FXML private Label lbCountFour;
    @FXML private GridPane pane2sty;
    @FXML private GridPane pane4sty;
    @FXML private GridPane pane1sty;
    /**
     * Read and written only through isApprove/setApprove in this class; no logic here depends on
     * it.
     */
    private boolean isApprove = false;
    /**
     * Like isApprove, only exposed through its accessor pair and never read by this class's own
     * logic.
     */
    private boolean isExecution = false;
    @FXML protected Button btnOrder;
    @FXML protected Button openBuy;
    @FXML protected Button closeBuy;
    @FXML protected Button openSell;
    @FXML protected Button closeSell;
    @FXML protected Button buyIn2Sty;
    @FXML protected Button sellIn2Sty;
    @FXML private Label lbNowPrice;
    @FXML private Label lbRate;
    @FXML private Label lbUpLimit;
    @FXML private Label lbDownLimit;

    @FXML protected ComboBox<MxNode> cmbDist;
    @FXML protected TableView<CtpAccountDistribution> tableAcct;
    @FXML protected TableColumn<CtpAccountDistribution, Boolean> checkBoxCol;
    @FXML private TableColumn<CtpAccountDistribution, CtpFundAccount> accountCol;
    @FXML private TableColumn<CtpAccountDistribution, Number> colDynBenefit;
    @FXML private TableColumn<CtpAccountDistribution, Number> availableCol;
    @FXML private TableColumn<CtpAccountDistribution, Number> weightCol;
    @FXML private TableColumn<CtpAccountDistribution, Number> amountCol;
    @FXML private TableColumn<CtpAccountDistribution, Number> shortCountCol;
    @FXML private TableColumn<CtpAccountDistribution, String> brokerNameCol;
    @FXML private TableColumn<CtpAccountDistribution, Number> longCountCol;
    @FXML private TableColumn<CtpAccountDistribution, Number> canCloseLong;
    @FXML private TableColumn<CtpAccountDistribution, Number> canCloseShort;
    @Inject protected RefDataMng refMng;
    @Inject private UserPreOrderTips setTips;
    @Inject protected PreciousMetalsBaseModel model;
    @Inject protected UserPreCtrlPreMetals preModel;
    @Inject protected MxAlert alert;
    @Inject protected DialogFactory df;
    @Inject protected MEventService es;
    protected MarketItem mktItem;
    /**
     * Suggestion source for the code field; it is seeded in initControls and replaced with the
     * "FUTSGEX" items every time the reference-data manager reports a change.
     */
    private SgeSuggest spCode = new SgeSuggest();
    private AutoCompletion<RefItem> autoCompletionNormal;
    /**
     * The scale given here is only a starting value, because onRefChange resets scale and unit
     * from each selected instrument.
     */
    private DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 3);
    private IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 1);
    private static final Logger logger = LogManager.getLogger(PreciousMetalsTradeBasePart.class);
    /**
     * Each order handler sets this before valid and orderConfirm, because orderConfirm passes it
     * to getPreOrderList; orderApprove does not set it and reuses whatever value the previous
     * handler left, initially "".
     */
    protected String orderType = "";
    /**
     * When true, doChange applies the count, focus, price type and account carried by pstEvent and
     * then clears the flag.
     */
    private boolean isPstEvent = false;
    /**
     * Set once a non-zero default price has been filled for the current instrument, so setPrePrice
     * does not overwrite it; doChange clears it whenever a valid instrument is selected.
     */
    protected boolean priceSettle = false;
    private MEvent pstEvent = new MEvent();
    private SecConverter secCvt;
    protected Instruction instruction;
    /**
     * buySymbol and sellSymbol are passed to the confirmation dialog as side labels; subclasses
     * can replace them through the setters.
     */
    private String buySymbol = "买入";
    private String sellSymbol = "卖出";
    /**
     * Prefix for the confirmation dialog title and the result message; when empty the dialog uses
     * the generic "下单确认" title.
     */
    private String confirmSymbol = "";
    @Inject private LoadPartModel load;
    @Inject protected IUIService uiService;
    @Inject private CtpUnfinishedOrderModel unfinishedModel;
    /**
     * Runs the first unfinished-order query off the FX thread so that initialize does not block.
     */
    @Inject private ExecutorService exe;
    // key: sec, value: unfinished order list
    public Map<String, List<CtpOrder>> map;

    /**
     * Falls back to the FXML named after the runtime class's direct superclass, resolved next to
     * the LoadPartModel class. A subclass X of this class with no FXML of its own gets
     * "PreciousMetalsTradeBasePart.fxml". The fallback runs only when the superclass lookup
     * returns null.
     */
    @Override
    protected URL getFXMLLocation() {
        URL url = super.getFXMLLocation();
        if (url == null) {
            url = load.getClass().getResource(getClass().getSuperclass().getSimpleName() + ".fxml");
        }
        return url;
    }
    /**
     * Held in a field so that the weak wrappers registered in initListenerUnfinish stay alive as
     * long as this part. The work is moved onto the FX thread because the unfinished-order query
     * runs on the executor. Each run rebuilds the whole map, grouping orders by their instrument's
     * security id, before recounting the order column.
     */
    private InvalidationListener listenerUnfinish = ob -> Platform.runLater(() -> {
            List<CtpOrder> list = unfinishedModel.getList();
    
            map = list.stream().collect(Collectors.groupingBy(t -> t.getInstrument().getSecId()));
            MonitOnRefChange();
    
        });
    /**
     * Needs mktItem to be set, so initialize calls it only after model.getMI(). Both market-data
     * changes and unfinished-order list changes trigger a recount. The query is started only when
     * the list is still empty.
     */
    public void initListenerUnfinish() {
        mktItem.changedProperty().addListener(new WeakInvalidationListener(listenerUnfinish));
        unfinishedModel.changedProperty().addListener(new WeakInvalidationListener(listenerUnfinish));
        if (unfinishedModel.getList().size() == 0)
            // initial fetch of unfinished orders
            exe.execute(() -> unfinishedModel.query());
    }
    /**
     * Recomputes each order-book row's order count from scratch. It resets the row to 0, then adds
     * orderQty minus cumQty for every unfinished order on the current code whose price equals the
     * row price exactly. Example: two orders at 400.5 with qty 10/cum 3 and qty 5/cum 0 make the
     * 400.5 row show 12.
     */
    private void MonitOnRefChange() {
        // Skips the recount when no instrument is resolved, when its code is empty, or when the
        // field text no longer matches it, for example while the user is still typing a new code.
        if (mktItem.getRefItem() == null || !txtCode.getText().equals(mktItem.getRefItem().getCode()) || mktItem.getRefItem().getCode().isEmpty()) {
            // no matching instrument selected
            return;
        }
        // A null result means no unfinished orders on this code, so every row simply stays at 0.
        List<CtpOrder> orders = map.get(mktItem.getRefItem().getCode());

        for (HandicapInfo info : mktItem.getListSellHandicap()) {
            info.setOrder(0);
            if (orders != null && !orders.isEmpty()) {
                for (CtpOrder order : orders) {
                    if (order.getPrice() == info.getPrice()) {
                        int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
                        info.setOrder(count);
                    }
                }
            }
        }
        for (HandicapInfo info : mktItem.getListBuyHandicap()) {
            info.setOrder(0);
            if (orders != null && !orders.isEmpty()) {
                for (CtpOrder order : orders) {
                    if (order.getPrice() == info.getPrice()) {
                        int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
                        info.setOrder(count);
                    }
                }
            }
        }
    }
    /**
     * The order of calls matters. model.create must run before getMI, mktItem is needed by
     * initListenerUnfinish and createMarketTable, and initUserPre must finish wiring preModel
     * before the controls that call it are built. Event subscriptions are made last, once every
     * control they touch exists.
     */
    @FXML
    public void initialize() {
        model.create("0");
        refMng.getFutures();
        mktItem = model.getMI();
        initListenerUnfinish();
        // Each change of the resolved instrument rebinds the price labels and the spinner scale
        // through onRefChange.
        mktItem.refItemProperty().addListener((InvalidationListener)ob -> onRefChange());
        refMng.changedProperty().addListener((InvalidationListener)ob -> {
            Collection<RefItem> list = refMng.getItems("FUTSGEX"); // 上金所
            spCode.setAllSuggestions(list);
        });
        // Runs before the controls are built so that the close-today setting and the preference
        // model are ready.
        initUserPre();
        initControls();
        createMarketTable();
        createAcctTab();
        // 客户端交易面板设置吗
        es.subscribe(MxDict.CTPTRADE_PANEL_SET_CODE, ctpSetCode);
        // On every market tick, bid/ask price types refresh the model price.
        mktItem.changedProperty().addListener((InvalidationListener)ob -> onMktItemChange());

        es.subscribe(MxTopic.INPUT_CTP_FUTURE_TRADE, handler);
    }

    /**
     * Removes the same two handler instances that initialize subscribed, so both handlers must
     * stay fields rather than be rebuilt.
     */
    @PreDestroy
    private void close() {
        es.unSubscribe(MxDict.CTPTRADE_PANEL_SET_CODE, ctpSetCode);
        es.unSubscribe(MxTopic.INPUT_CTP_FUTURE_TRADE, handler);
    }

    private void initControls() {
        secCvt = of.create(SecConverter.class);
        // Seeds the suggestions with whatever items are already loaded; later updates come from
        // the refMng listener set up in initialize.
        spCode.addPossibleSuggestions(refMng.getItems("FUTSGEX"));
        autoCompletionNormal = Search.bindAutoCompletion(txtCode, spCode, secCvt);
        // When a completion is chosen, the instrument is applied first, then all three tables are
        // refreshed so their cells redraw with the new scale and validity.
        autoCompletionNormal.changedProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> {
            onSecurityChange();
            tableBuy.refresh();
            tableSell.refresh();
            tableAcct.refresh();
        });
        // Keeps the code field to letters, digits, parentheses and plus signs.
        txtCode.setTextFormatter(new TextFormatter(new SecFilter("[A-Za-z0-9\\(\\)\\+]*", 8)));
        txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event -> codeKeyPress(event));
        txtCode.focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> loseFocus(newV));
        // Two-way binding, so code text set by the model or by event handlers shows up in the
        // field and the reverse.
        txtCode.textProperty().bindBidirectional(model.securityProperty());
        lbName.textProperty().bindBidirectional(model.nameProperty());
        TooltipUtil.bind(lbName);
        cmbPriceType.setItems(model.getPriceStg().getNodes());
        cmbPriceType.valueProperty().bindBidirectional(model.priceStgProperty());
        // Any price-type change clears the price editor and switches which secondary combo box is
        // shown.
        cmbPriceType.valueProperty().addListener((InvalidationListener) (ob) -> {
            checkPriceType();
        });
        cmbPriceTypeLimited.setItems(model.getPriceTypeLimitedStg().getNodes());
        cmbPriceTypeLimited.valueProperty().bindBidirectional(model.priceTypeLimitedStgProperty());
        cmbPriceTypeLimited.valueProperty().addListener((ChangeListener<MxNode>) (ob, old, now) -> {
            onPriceTypeLimitedChange(now);
        });

        cmbPriceTypeBidAsk.setItems(model.getPriceTypeBidAskStg().getNodes());
        cmbPriceTypeBidAsk.valueProperty().bindBidirectional(model.priceTypeBidAskStgProperty());
        ctrlPrice.ctrl(priceSpn);
        priceDisableBind();
        MxBindings.bindSD(priceSpn.getEditor().textProperty(), model.priceProperty());
        // The editor starts blank instead of showing the spinner's initial value.
        priceSpn.getEditor().setText("");
        priceVisibleBind();
        // Leaving the spinner, whether gaining or losing focus, makes the account distribution
        // recalculate with the current price.
        priceSpn.focusedProperty().addListener((ChangeListener) (o, old, newV) -> priceLoseFocus((boolean) newV));
        priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> priceKeyPress(event));
        // Clicking the price text delegates to the preference model to select part or all of the
        // decimals for quick overwriting.
        priceSpn.getEditor().setOnMouseClicked(event -> preModel.selectTwoOrAllPriceDecimal());
        // This listener sits on the editor, unlike the one above on the spinner; losing editor
        // focus resets the spinner from the model price.
        priceSpn.getEditor().focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> pricelLoseFocus(newV));
        // Pushes model price changes into the spinner only while the user is not typing in it.
        // With scale 0 the text is written as an integer, so 5320.0 shows as "5320" rather than
        // through the double value factory.
        model.priceProperty().addListener((ChangeListener<Object>) (observ, old, now) -> {

            if (model.isValidRef() && !priceSpn.getEditor().isFocused()) {
                double price = model.getPrice();
                int scale = getValidRef().getScale();
                if (scale == 0) {
                    priceSpn.getEditor().setText(String.valueOf((int) price));
                    model.setPrice(price);
                } else {
                    model.setPrice(price);
                    priceSpn.getValueFactory().setValue(price);
                }
            }
        });
        SpinnerUtils.arrowsStyle(priceSpn);
        SpinnerUtils.arrowsStyle(countSpn);
        ctrlCount.ctrl(countSpn);
        // countSpn is enabled only for count strategy "1", the same condition that shows
        // hboxCounts and that clearCountCheck checks.
        countDisableBind();
        MxBindings.bindSI(countSpn.getEditor().textProperty(), model.countProperty());
        countSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> quantityKeyPress(event));
        countSpn.getEditor().setOnMouseClicked(event -> countSpn.getEditor().selectAll());
        countStg.setItems(model.getCountStg().getNodes());
        countStg.valueProperty().bindBidirectional(model.countStgProperty());
        // bind counts according to count stg
        hboxCounts.visibleProperty().bind(Bindings.createBooleanBinding(() -> model.getCountStg().is("1"), model.countStgProperty()));
        // Key filters give each order button its own Tab cycle, Enter-to-submit and Escape-to-code
        // behaviour.
        openBuy.addEventFilter(KeyEvent.KEY_PRESSED, event -> openBuyKeyPress(event));
        closeBuy.addEventFilter(KeyEvent.KEY_PRESSED, event -> closeBuyKeyPress(event));
        openSell.addEventFilter(KeyEvent.KEY_PRESSED, event -> openSellKeyPress(event));
        closeSell.addEventFilter(KeyEvent.KEY_PRESSED, event -> closeSellKeyPress(event));
        buyIn2Sty.addEventFilter(KeyEvent.KEY_PRESSED, event -> buyKeyPress(event));
        sellIn2Sty.addEventFilter(KeyEvent.KEY_PRESSED, event -> sellKeyPress(event));
        // Buy-side buttons get the "btnRed" class and sell-side buttons the "btnBlue" class.
        CssUtils.addStyleClass(openBuy, "btnRed");
        CssUtils.addStyleClass(closeBuy, "btnRed");
        CssUtils.addStyleClass(buyIn2Sty, "btnRed");
        CssUtils.addStyleClass(openSell, "btnBlue");
        CssUtils.addStyleClass(closeSell, "btnBlue");
        CssUtils.addStyleClass(sellIn2Sty, "btnBlue");
    }

    /**
     * Gets the instrument from the code field's user data, which the autocompletion or ctpSetCode
     * sets; any non-RefItem value is treated as no instrument. After doChange, delayed-delivery
     * instruments show the four-button pane and all others show the two-button buy/sell pane,
     * which quantityKeyPress then uses to choose the next focus.
     */
    protected void onSecurityChange() {
        RefItem refItem = null;
        Object obj = txtCode.getUserData();
        if (obj instanceof RefItem) {
            refItem = RefItem.class.cast(obj);
        }
        doChange(refItem);
        System.err.println("()()()()()()()()()()"+obj);
        System.err.println("()()()()()()()()()()"+refItem);
        if(refItem != null && refItem.isDelayedDelivery()){
            //两栏式交易界面
            getPane4sty().setVisible(true);
            getPane2sty().setVisible(false);
        }else{
            //非两栏式交易界面
            getPane4sty().setVisible(false);
            getPane2sty().setVisible(true);
        }
    }

    /**
     * Stores the instrument first, then clears both editors and notifies both models, so neither
     * keeps a quantity or price from the previous code. A resolved instrument rewrites the field
     * to its canonical code with the caret at the end.
     */
    protected void doChange(RefItem refItem) {
         model.getMI().setRefItem(refItem);
         countSpn.getEditor().clear();
        priceSpn.getEditor().clear();
        model.onSecChange();
        preModel.onSecurityChange();
        if (refItem != null) {
            txtCode.setText(refItem.getCode());
            txtCode.selectEnd();
            txtCode.deselect();
        }
        // Text of six or more characters that did not resolve makes check mark the name invalid;
        // for example "ABC123" with no match shows "无效代码".
        if (txtCode.getText().length() >= 6 && refItem == null)
            check();
        // 客户端交易面板设置吗
        if (isPstEvent) {
            isPstEvent = false;
            // SIDE_SELL "1" focuses the close-sell button and "2" the close-buy button; any other
            // value leaves focus where it is.
            model.setCount(pstEvent.getLong(MxDict.COUNT));
            if (pstEvent.getStr(MxDict.SIDE_SELL).equals("1")) {
                closeSell.requestFocus();
            } else if (pstEvent.getStr(MxDict.SIDE_SELL).equals("2")) {
                closeBuy.requestFocus();
            }
            cmbPriceType.getSelectionModel().select(model.getPriceStg().getNode("50"));
            model.setPstAcct(pstEvent.getStr(MxDict.SEC_ACCOUNT), pstEvent.getStr(MxDict.T_MARKET));
        }
        // Clearing priceSettle here lets setPrePrice fill a new default for the new instrument.
        if (model.isValidRef()) {
            priceSettle = false;
            setPrePrice();
        }
    }

    /**
     * Does nothing when a price is already positive, when the spinner is disabled for non-limit
     * types, or when a default was already applied. A scale-0 instrument gets integer text.
     * priceSettle is set only when the resulting price is non-zero, so a zero default is tried
     * again on the next doChange.
     */
    protected void setPrePrice() {
        if (model.getPrice() > 0 || priceSpn.isDisabled() || priceSettle) {
            return;
        }

        double price = preModel.getDefPrice();
        if (model.isValidRef()) {
            int scale = getValidRef().getScale();
            if (scale == 0) {
                priceSpn.getEditor().setText(String.valueOf((int) price));
                model.setPrice(price);
            } else {
                model.setPrice(price);
                priceSpn.getValueFactory().setValue(price);
            }
        }
        if (model.getPrice() != 0)
            priceSettle = true;
    }

    /**
     * Every order handler follows the same pattern: set orderType first because orderConfirm reads
     * it, then valid, then the dialog, and submit only if both pass.
     */
    @FXML protected void orderOpenBuy() {
        // 开买
        setOrderType("order_open_buy");
        if (valid() && orderConfirm()) {
            order();
        }
    }

    @FXML protected void orderOpenSell() {
        // 开卖
        setOrderType("order_open_sell");
        if (valid() && orderConfirm()) {
            order();
        }
    }

    @FXML protected void orderCloseBuy() {
        // 平买
        setOrderType("order_close_buy");
        if (valid() && orderConfirm()) {
            order();
        }
    }

    @FXML protected void orderCloseSell() {
        // 平卖
        setOrderType("order_close_sell");
        if (valid() && orderConfirm()) {
            order();
        }
    }

    /**
     * orderBuy and orderSell are the two-column pane's counterparts of the open/close handlers.
     */
    @FXML protected void orderBuy() {
        // 买入
        setOrderType("order_buy");
        if (valid() && orderConfirm()) {
            order();
        }
    }

    @FXML protected void orderSell() {
        // 卖出
        setOrderType("order_sell");
        if (valid() && orderConfirm()) {
            order();
        }
    }

    @FXML private void orderApprove() {
        countSpn.getEditor();
        if (valid() && orderConfirm()) {
            order();
        }
    }

    /**
     * Counts the true and false results returned by doAction; any false entry gives an ERROR alert
     * and otherwise an INFORMATION alert. For example, results [true, true, false] give "提交成功2笔
     * 失败1笔" as an error. The first alert.check argument is the negated order-tips preference.
     * clearCountCheck runs even after an exception.
     */
    protected void order() {
        try {
            ObservableList<Boolean> listCont = doAction();
            if (listCont.filtered(each -> !each).size() > 0) {
                alert.check(!setTips.getOrderTips(), AlertType.ERROR, confirmSymbol + "提交成功" + listCont.filtered(each -> each).size() + "笔" + " " + "失败" + listCont.filtered(each -> !each).size() + "笔");
            } else {
                alert.check(!setTips.getOrderTips(), AlertType.INFORMATION, confirmSymbol + "提交成功" + listCont.filtered(each -> each).size() + "笔" + " " + "失败" + listCont.filtered(each -> !each).size() + "笔");
            }
        } catch (MException e) {
            logger.error(e.getMessage(), e);
            alert.alert(AlertType.ERROR, e.getMessage());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            alert.alert(AlertType.ERROR, e.getMessage());
        }
        clearCountCheck();

    }

    /**
     * Subclass hook that returns one success flag per submitted order; by default it delegates to
     * model.submit.
     */
    protected ObservableList<Boolean> doAction() throws Exception, MException {
        return model.submit();
    }

    /**
     * Clears the quantity only when the after-order clear preference is on and the count strategy
     * is "1"; other strategies keep their count.
     */
    private void clearCountCheck() {
        if (preModel.isClearAfterOrder()) {
            switch (model.getCountStg().getRaw()) {
                case "1":
                    model.setCount(0L);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Checks run in order (code present, price, positive count, at least one selected account),
     * and the first failing alert.check ends validation with false.
     */
    protected boolean valid() {
        final String tip1 = "请输入代码";
        if (!alert.check(!StringUtils.isEmpty(txtCode.getText()), AlertType.WARNING, tip1)) {
            return false;
        }
        if (!priceValid()) {
            return false;
        }
        final String tip2 = "未输入数量";
        if (!alert.check(model.getCount() > 0, AlertType.WARNING, tip2)) {
            return false;
        }
        final String tip3 = "未选择账户";
        if (!alert.check(model.getAccDis().getAccList().filtered(each -> each.isSelected()).size() > 0, AlertType.WARNING, tip3)) {
            return false;
        }
        return true;
    }

    /**
     * A price is required only for limit types that are not unlimited. A limit order with price 0
     * fails, while market-style types pass whatever the price.
     */
    protected boolean priceValid() {
        final String tip3 = "未输入价格";
        if (!alert.check(!model.isLimitPrice() || model.isUnlimited() || model.getPrice() > 0, AlertType.WARNING, tip3)) {
            return false;
        }
        return true;
    }

    /**
     * Empty hook that subclasses fill in; orderConfirm calls it only for instruction types "1",
     * "2" and "3".
     */
    protected void getSymbol(FuturesEntrustConfirmDialog obj, String type) {
    }

    /**
     * Sets the close-today flag and builds the preview list even when no popup is wanted, so an
     * exception there still cancels the order by returning false. Instruction types "0" and "4"
     * open the dialog in execution mode and others in instruction mode. Only an OK result returns
     * true.
     */
    private boolean orderConfirm() {
        try {
            model.setCloseToday("1".equals(preModel.getClose()) ? true : false);// 设置平仓方式
            List<FutureSingleEntrust> orderList = model.getPreOrderList(instruction, orderType);
            if (!preModel.isPopBeforeOrder())
                return true;
            FuturesEntrustConfirmDialog obj = of.create( FuturesEntrustConfirmDialog.class);
                obj.setPriceTypeLimitedStg(model.getPriceTypeLimitedStg());
            if ("0".equals(model.getAccDis().getInstructType()) || "4".equals(model.getAccDis().getInstructType())) {
                obj.setExecution(true);
            } else {
                obj.setInstruction(true);
            }
            if (model.getInstruction() != null) {// 执行指令确认弹窗显示
                // The warning shows only when the model's current instruction is not frozen.
                obj.setShowWarning(!model.getInstruction().isFrozen());
            }
            obj.setInstructionType(model.getAccDis().getInstructType());
            obj.setRefItem(mktItem.getRefItem());
            obj.setPriceStg(model.getPriceStg());
            obj.setPriceTypeBidAskStg(model.getPriceTypeBidAskStg());
            obj.setSge(true);
            obj.setList(orderList);
            if ("1".equals(model.getAccDis().getInstructType()) || "2".equals(model.getAccDis().getInstructType()) || "3".equals(model.getAccDis().getInstructType())) {
                getSymbol(obj, orderType);
            }
            obj.setBuySymbol(getBuySymbol());
            obj.setSellSymbol(getSellSymbol());
            MxDialog dialog = df.create(obj, StringUtils.isEmpty(confirmSymbol) ? "下单确认" : (confirmSymbol + "确认"));
            if (dialog.launch() != ButtonType.OK) {
                return false;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            alert.alert(AlertType.ERROR, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Puts the caret in the price editor and selects digits there through the preference model, so
     * the next keystrokes overwrite them.
     */
    private void priceFocus() {
        priceSpn.requestFocus();
        preModel.selectTwoOrAllPriceDecimal();
    }

    /**
     * Tab or Enter jumps to the price for limit types and otherwise straight to the quantity. The
     * event is consumed so that default focus traversal does not move focus a second time.
     */
    private void codeKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            if (model.isLimitPrice()) {
                priceFocus();
            } else {
                countSpn.requestFocus();
                countSpn.getEditor().selectAll();
            }
            key.consume();
        }
    }

    /**
     * Moves to the quantity only under count strategy "1", the only strategy with countSpn
     * enabled; otherwise the key is consumed and focus stays.
     */
    private void priceKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            if (countStg.getValue().getRaw().equals("1")) {
                countSpn.requestFocus();
                countSpn.getEditor().selectAll();
            }
            key.consume();
        }
    }

    /**
     * Sends focus to the first button of whichever pane onSecurityChange made visible.
     */
    protected void quantityKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            if (getPane4sty().isVisible()) {
                openBuy.requestFocus();
            } else {
                buyIn2Sty.requestFocus();
            }
            key.consume();
        }
    }

    /**
     * The four-button Tab cycle runs openBuy, closeSell, closeBuy, openSell and back to the code
     * field. Enter submits and returns to the price and Escape returns to the code. Every key is
     * consumed, including keys with no branch.
     */
    private void openBuyKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode()) {
            closeSell.requestFocus();
        } else if (KeyCode.ENTER == key.getCode()) {
            orderOpenBuy();
            priceFocus();
        } else if (KeyCode.ESCAPE == key.getCode()) {
            txtCode.requestFocus();
        }
        key.consume();
    }

    /**
     * closeSell's step in the Tab cycle; Enter submits a close-sell order and then returns focus
     * to the price.
     */
    private void closeSellKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode()) {
            closeBuy.requestFocus();
        } else if (KeyCode.ENTER == key.getCode()) {
            orderCloseSell();
            priceFocus();
        } else if (KeyCode.ESCAPE == key.getCode()) {
            txtCode.requestFocus();
        }
        key.consume();
    }

    /**
     * closeBuy's step in the Tab cycle; Enter submits a close-buy order and then returns focus to
     * the price.
     */
    private void closeBuyKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode()) {
            openSell.requestFocus();
        } else if (KeyCode.ENTER == key.getCode()) {
            orderCloseBuy();
            priceFocus();
        } else if (KeyCode.ESCAPE == key.getCode()) {
            txtCode.requestFocus();
        }
        key.consume();
    }

    /**
     * Last button in the Tab cycle, which wraps back to the code field.
     */
    private void openSellKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode()) {
            txtCode.requestFocus();
        } else if (KeyCode.ENTER == key.getCode()) {
            orderOpenSell();
            priceFocus();
        } else if (KeyCode.ESCAPE == key.getCode()) {
            txtCode.requestFocus();
        }
        key.consume();
    }

    /**
     * In the two-column pane, Tab alternates between the buy and sell buttons.
     */
    private void buyKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode()) {
            sellIn2Sty.requestFocus();
        } else if (KeyCode.ENTER == key.getCode()) {
            orderBuy();
            priceFocus();
        } else if (KeyCode.ESCAPE == key.getCode()) {
            txtCode.requestFocus();
        }
        key.consume();
    }

    /**
     * Tab from sell wraps back to buy; Enter submits a sell order and then returns to the price.
     */
    private void sellKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode()) {
            buyIn2Sty.requestFocus();
        } else if (KeyCode.ENTER == key.getCode()) {
            orderSell();
            priceFocus();
        } else if (KeyCode.ESCAPE == key.getCode()) {
            txtCode.requestFocus();
        }
        key.consume();
    }

    /**
     * Runs on both gaining and losing focus, because the value is ignored.
     */
    private void priceLoseFocus(Boolean newV) {
        model.getAccDis().onPriceChange();
    }

    /**
     * Accepts events on INPUT_CTP_FUTURE_TRADE whose "code" entry is a String. On the FX thread it
     * asks for focus and writes the code only if the field actually got focus.
     */
    protected MEventHandler handler = event -> {
        Object obj = event.get("code");
        if (obj instanceof String) {
            Platform.runLater(() -> {
                String code = (String)obj;
                txtCode.requestFocus();
                if (txtCode.isFocused()) {
                    txtCode.setText(code);
                }
            });
        }
    };

    /**
     * Handles only events whose upper-cased "parent_id" matches the position panel constant. It
     * resolves the instrument with type+market as the category, so type "A" and market "B" look up
     * getItem("AB", "B", code). It then runs the normal security change before applying the
     * position's count, side focus, price type and account.
     */
    private MEventHandler ctpSetCode = event -> {
        if ("CMS-TMX-FUTURE-PART-SGE-POSITION".equals(event.getStr("parent_id").toUpperCase())) {
            String market = event.getStr(MxDict.T_MARKET);
            String secType = event.getStr(MxDict.SEC_TYPE);
            String secCode = event.getStr(MxDict.SEC_CODE);
            txtCode.setText(secCode);
            RefItem item = refMng.getItem(secType + market, market, secCode);
            txtCode.setUserData(item);
            autoCompletionNormal.setChange(secCode);
            onSecurityChange();
            // The flag stays cleared because `onSecurityChange` has already run, so the settings
            // are applied directly below rather than by `doChange`.
            pstEvent = event;
            isPstEvent = false;

            // only apply the position settings when the code was taken over
            if(txtCode.getText().equals(secCode)){
                model.setCount(pstEvent.getLong(MxDict.COUNT));
                if (pstEvent.getStr(MxDict.SIDE_SELL).equals("1")) {
                    closeSell.requestFocus();
                } else if (pstEvent.getStr(MxDict.SIDE_SELL).equals("2")) {
                    closeBuy.requestFocus();
                }
                cmbPriceType.getSelectionModel().select(model.getPriceStg().getNode("50"));
                // The account is set with the market taken from this event rather than the stored
                // pstEvent, which holds the same event.
                model.setPstAcct(pstEvent.getStr(MxDict.SEC_ACCOUNT),market);
            }

        }
    };

    /**
     * Binds the last, rise and fall price labels to the new instrument's scale property, so they
     * reformat if the scale changes later. The price spinner's unit and scale are copied once
     * here. The price type is rechecked only for instruments with a non-empty name.
     */
    private void onRefChange() {
        if (mktItem.getRefItem() == null) {
            return;
        }
        TradeBindings.ctpPriceBinding(lbNowPrice.textProperty(), mktItem.nowPriceProperty(), mktItem.getRefItem().scaleProperty());
        TradeBindings.ctpPriceBinding(lbUpLimit.textProperty(), mktItem.risePriceProperty(), mktItem.getRefItem().scaleProperty());
        TradeBindings.ctpPriceBinding(lbDownLimit.textProperty(), mktItem.fallPriceProperty(), mktItem.getRefItem().scaleProperty());
        if (mktItem.getRefItem() != null && !mktItem.getRefItem().getName().equals("")) {
            checkPriceType();
        }
        ctrlPrice.getVF().setUnit(mktItem.getRefItem().getPriceUnit());
        ctrlPrice.setScale(mktItem.getRefItem().getScale());
    }

    @Inject private MObjFactory of;

    /**
     * Bid/ask price types follow the market, so each tick recomputes the model price.
     */
    protected void onMktItemChange() {
        if (model.isBidAskPrice()) {
            model.setBidAskPrice();
        }
    }

    /**
     * Clicking the last, rise or fall price label copies that price through setPrice. The labels
     * are hidden while the market item is cleared.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void createMarketTable() {
        lbNowPrice.setOnMouseClicked(event -> setPrice(mktItem.getNowPrice()));
        lbUpLimit.setOnMouseClicked(event -> setPrice(mktItem.getRisePrice()));
        lbDownLimit.setOnMouseClicked(event -> setPrice(mktItem.getFallPrice()));
        MxBindings.bindVisible(lbNowPrice, mktItem.clearProperty().not());
        MxBindings.bindVisible(lbRate, mktItem.clearProperty().not());
        MxBindings.bindVisible(lbUpLimit, mktItem.clearProperty().not());
        MxBindings.bindVisible(lbDownLimit, mktItem.clearProperty().not());
        CssUtils.makeRise(lbUpLimit);
        CssUtils.makeFall(lbDownLimit);
        MxBindings.percentBinding(lbRate.textProperty(), mktItem.pctProperty(), 2);
        mktItem.pctProperty().addListener(obs -> {
            CssUtils.checkPrice(lbNowPrice, mktItem.getPrevSettlementPrice(), mktItem.getNowPrice());
            CssUtils.checkPct(lbRate, mktItem.pctProperty().getValue());
        });
        // Buy rows are numbered top-down: row 0 shows "买" plus the Chinese numeral one.
        colBuyIndex.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(
                        String.valueOf("买" + StringUtils.numToChinese(tableBuy.getItems().indexOf(cellData.getValue()) + 1))));
        // Sell rows are numbered from the bottom as size minus position. In a five-row table the
        // top row shows five and the bottom row one, next to the buy table.
        colSellIndex.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(
                        String.valueOf("卖" + StringUtils.numToChinese(tableSell.getItems().size() - tableSell.getItems().indexOf(cellData.getValue())))));
        colSellPrice.setCellFactory(column -> new PriceCell<>(mktItem));
        colSellCount.setCellFactory(column -> new HandicapCountCell(mktItem));
        colSellCount.setCellValueFactory(cellData -> cellData.getValue().countProperty());
        colSellPrice.setCellValueFactory(cellData -> cellData.getValue().priceStrProperty());
        colBuyPrice.setCellFactory(column -> new PriceCell<>(mktItem));
        colBuyCount.setCellFactory(column -> new HandicapCountCell(mktItem));
        colBuyCount.setCellValueFactory(cellData -> cellData.getValue().countProperty());
        colBuyPrice.setCellValueFactory(cellData -> cellData.getValue().priceStrProperty());
        colSellOrder.setCellFactory(column -> new HandicapOrderCell(mktItem));
        colBuyOrder.setCellFactory(column -> new HandicapOrderCell(mktItem));
        colSellOrder.setCellValueFactory(cellData -> cellData.getValue().orderProperty());
        colBuyOrder.setCellValueFactory(cellData -> cellData.getValue().orderProperty());
        tableBuy.setItems(mktItem.getListBuyHandicap());
        // The sell table shows a sorted view with the highest getIndex first, and the index column
        // above counts positions in this sorted view.
        tableSell.setItems(mktItem.getListSellHandicap().sorted((h1, h2) -> h1.getIndex() > h2.getIndex() ? -1 : 1));
        tableBuy.setPlaceholder(new Label());
        tableSell.setPlaceholder(new Label());
        // Selecting a row in either table copies its price. The selection is cleared later on the
        // FX thread so the same row can be clicked again, and is not changed while the selection
        // listener is still being notified.
        tableBuy.getSelectionModel().selectedItemProperty().addListener((ChangeListener<HandicapInfo>) (ob, old, now) -> onItemSelected(now));
        tableSell.getSelectionModel().selectedItemProperty().addListener((ChangeListener<HandicapInfo>) (ob, old, now) -> onItemSelected(now));
    }

    protected void onItemSelected(HandicapInfo now) {
        if (now != null) {
            setPrice(now.getPrice());
            Platform.runLater(() -> clearSelection());
        }
    }

    private void clearSelection() {
        tableBuy.getSelectionModel().clearSelection();
        tableSell.getSelectionModel().clearSelection();
    }

    /**
     * When the editor loses focus, the spinner value is reset from the model price, replacing any
     * unparsed text left in the editor.
     */
    private void pricelLoseFocus(Boolean flag) {
        if (!flag) {
            priceSpn.getValueFactory().setValue(model.getPrice());
        }
    }

    /**
     * On blur with text, the code is validated; on focus, the text is selected after the default
     * caret placement so typing replaces it.
     */
    private void loseFocus(Boolean flag) {
        if (!flag && txtCode.getText().length() > 0) {
            check();
        } else if (flag) {
            Platform.runLater(() -> txtCode.selectAll());
        }
    }

    /**
     * Marks the name label as invalid when no instrument is resolved, its name is empty or the
     * market item reports a stop.
     */
    private void check() {
        RefItem ref = mktItem.getRefItem();
        if (ref == null || (ref != null && ref.getName().equals("")) || mktItem.getStop().getValue()) {
            lbName.setText("无效代码");
        }
    }

    /**
     * Limit, non-unlimited types accept only positive prices. Bid/ask types ignore the click
     * because their price follows the market. Any other case, including 0 under a limit type,
     * blanks the editor.
     */
    public void setPrice(double price) {
        if (model.isLimitPrice() && !model.isUnlimited() && price > 0) {
            priceSpn.getValueFactory().setValue(price);
            model.setPrice(price);
        } else if (model.isBidAskPrice()) {
            return;
        } else {
            priceSpn.getEditor().setText("");
        }
    }

    /**
     * Node "50" shows the limited sub-type combo box and any other node shows the bid/ask combo
     * box; the price is cleared either way.
     */
    private void checkPriceType() {
        priceSpn.getEditor().clear();
        if (cmbPriceType.getValue().is("50")) {
            cmbPriceTypeLimited.setVisible(true);
            cmbPriceTypeBidAsk.setVisible(false);
        } else {
            cmbPriceTypeBidAsk.setVisible(true);
            cmbPriceTypeLimited.setVisible(false);
        }
    }

    /**
     * Clears the price only when the new node has a child "3" and is itself "3"; null selections
     * are ignored.
     */
    protected void onPriceTypeLimitedChange(MxNode newV) {
        if (newV == null) {
            return;
        }
        if (newV.getNode("3") == null) {
        }
        else {
            if (newV.is("3"))
                priceSpn.getEditor().clear();
        }
    }

    /**
     * The editor is visible only for price type nodes "50" and "0".
     */
    protected void priceVisibleBind() {
        priceSpn.getEditor().visibleProperty()
            .bind(Bindings.createBooleanBinding(() -> (cmbPriceType.getValue().is("50") || cmbPriceType.getValue().is("0") ? true : false), cmbPriceType.valueProperty()));
    }

    /**
     * Re-evaluated whenever the main or limited price strategy changes, so the spinner stays
     * disabled for any non-limit or unlimited type.
     */
    protected void priceDisableBind() {
        priceSpn.disableProperty()
            .bind(Bindings.createBooleanBinding(() -> (!model.isLimitPrice() || model.isUnlimited()) ? true : false, model.priceStgProperty(), model.priceTypeLimitedStgProperty()));
    }

    protected void countDisableBind() {
        countSpn.disableProperty()
            .bind(Bindings.createBooleanBinding(() -> (model.getCountStg().is("1") ? false : true), model.countStgProperty()));
    }

    /**
     * Every column gets its value and cell factory before the position, close and broker columns
     * are removed from the table. Rows come straight from the model's account list, so selecting a
     * checkbox changes what valid counts as selected accounts.
     */
    private void createAcctTab() {
        cmbDist.setItems(model.getDistStg().getNodes());
        cmbDist.valueProperty().bindBidirectional(model.distStgProperty());
        TableUtils.isCheckBox(checkBoxCol);
        checkBoxCol.setCellValueFactory(cellData -> cellData.getValue().selectedProperty());
        accountCol.setCellValueFactory(cellData -> cellData.getValue().ctpAccProperty());
        brokerNameCol.setCellValueFactory(cellData -> cellData.getValue().getCtpAcc().brokerIdProperty());
        colDynBenefit.setCellValueFactory(cellData -> cellData.getValue().getCtpAcc().dynamicBenefitProperty());
        colDynBenefit.setCellFactory(column -> new DoubleTableCell());
        availableCol.setCellValueFactory(cellData -> cellData.getValue().getCtpAcc().availableProperty());
        availableCol.setCellFactory(column -> new MoneyCell(2));
        weightCol.setCellValueFactory(cellData -> cellData.getValue().weightProperty());
        weightCol.setCellFactory(column -> new WeightCell(0));
        amountCol.setCellValueFactory(cellData -> cellData.getValue().countProperty());
        longCountCol.setCellValueFactory(cellData -> cellData.getValue().longCountProperty());
        shortCountCol.setCellValueFactory(cellData -> cellData.getValue().shortCountProperty());
        canCloseLong.setCellValueFactory(cellData -> cellData.getValue().canCloseLongProperty());
        canCloseShort.setCellValueFactory(cellData -> cellData.getValue().canCloseShortProperty());

        longCountCol.setCellFactory(column -> new PstCell());
        shortCountCol.setCellFactory(column -> new PstCell());
        canCloseLong.setCellFactory(column -> new PstCell());
        canCloseLong.setCellFactory(column -> new PstCell());
        tableAcct.getColumns().remove(longCountCol);
        tableAcct.getColumns().remove(shortCountCol);
        tableAcct.getColumns().remove(canCloseLong);
        tableAcct.getColumns().remove(canCloseShort);
        tableAcct.getColumns().remove(colDynBenefit);
        tableAcct.getColumns().remove(brokerNameCol);
        tableAcct.setItems(model.getAccDis().getAccList());
        tableAcct.refresh();
        tableAcct.setPlaceholder(new Label());
        tableAcct.setEditable(true);
        availableCol.setEditable(false);
        TableUtils.orgnizeClmWidth(tableAcct);
    }

    /**
     * Passes 2 through to EditTableCell for the available-funds column.
     */
    private class MoneyCell extends EditTableCell<CtpAccountDistribution> {
        MoneyCell(int i) {
            super(i);
        }
    }

    /**
     * Blank when the cell is empty, the string is empty, the row or its handicap is cleared, or
     * the whole market item is cleared. Otherwise it colours the price against the previous
     * settlement and formats it to the instrument scale. Scale 2 and "400.5" give "400.50", and
     * zero or negative prices show blank.
     */
    public class PriceCell<E extends HandicapInfo> extends TableCell<HandicapInfo, String> {
        private MarketItem info;
        private Boolean bs;

        public PriceCell(MarketItem info) {
            CssUtils.priceTag(this);
            this.info = info;
        }

        public PriceCell(MarketItem info, Boolean bs) {
            this(info);
            this.bs = bs;
        }

        @Override
        public void updateItem(String item, boolean empty) {
            if (empty || item.isEmpty() || getTableRow().getItem() == null || getTableRow().getItem().isClear() || info.isClear()) {
                setText(null);
            } else {
                HandicapInfo handiInfo = getTableRow().getItem();
                if (handiInfo != null) {
                    double price = Double.parseDouble(item);
                    CssUtils.checkPrice(this, info.getPrevSettlementPrice(), price);
                    if (price > 0) {
                        // The format pattern is built at runtime, so scale 0 gives "%.0f" and
                        // drops the decimal point.
                        String txt = String.format("%." + (info.getRefItem().getScale()) + "f", price);
                        setText(txt);
                    } else {
                        setText(null);
                    }
                } else {
                    setText(null);
                }
            }
        }
    }

    /**
     * Passes 0 through to EditTableCell for the weight column and keeps the base cell's behaviour
     * unchanged.
     */
    private class WeightCell extends EditTableCell<CtpAccountDistribution> {
        WeightCell(int i) {
            super(i);
        }

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
        }
    }

    /**
     * Reuses one label per cell. Its visibility is bound again on every update so that position
     * numbers show only while the model holds a valid instrument, and it is re-evaluated whenever
     * the security text changes.
     */
    private class PstCell extends TableCell<CtpAccountDistribution, Number> {
        private Label label = new Label();

        @Override
        public void updateItem(Number item, boolean empty) {
            if (!empty) {
                label.setText(String.valueOf(item));
                setGraphic(label);
                getGraphic().visibleProperty().bind(Bindings.createBooleanBinding(() -> model.isValidRef(), model.securityProperty()));
            } else {
                setGraphic(null);
            }
        }
    }

    /**
     * Asks the account distribution to reload every account row.
     */
    @FXML private void refresh() {
        model.getAccDis().refreshAll();
    }

    /**
     * Copies the account table with its header through TableUtils.
     */
    @FXML private void copy() {
        TableUtils.copyContentWithHead(tableAcct, 1, 0);
    }

    /**
     * Export errors are logged and shown in an alert instead of reaching the FXML caller.
     */
    @FXML public void exportExcel() {
        try {
            ExcelUtils.writeExcel(tableAcct, "账号查询");
        } catch (Exception e) {
            logger.error("导出EXCEL异常", e);
            alert.alert(AlertType.ERROR, e.getMessage());
        }
    }
    protected void setOrderType(String type) {
        orderType = type;
    }

    /**
     * Maps an open/close flag character to a label. 'O' is always open. When model.isXSGE is true,
     * 'C' and 'T' map to the two distinct close labels; otherwise only 'C' maps to the plain close
     * label. Anything else returns "未定义".
     */
    private String getOcName(int oc) {
        if (oc == 'O') {// 'O'
            return "开仓";
        } else if (model.isXSGE()) {
            if (oc == 'C') {
                return "平昨";
            } else if (oc == 'T') {
                return "平今";
            }
        } else {
            if (oc == 'C') {
                return "平仓";
            }
        }
        return "未定义";
    }

    /**
     * Gear codes: -100 is the down limit, 0 the last price and 100 the up limit. Any other
     * positive n reads buy level n and negative n reads sell level n, at list index n-1. For
     * example -3 returns the third sell entry when at least three exist, and 0 when they do not.
     */
    public double getPrice(int gear) {
        double p = 0;
        switch (gear) {
            case -100:
                p = mktItem.getDownLimitPrice();
                break;
            case 0:
                p = mktItem.getNowPrice();
                break;
            case 100:
                p = mktItem.getUpLimitPrice();
                break;
            default:
                boolean buy = gear > 0;
                gear = Math.abs(gear);
                if (buy && mktItem.getListBuyHandicap().size() > gear - 1)
                    p = mktItem.getListBuyHandicap().get(gear - 1).getPrice();
                else if (!buy && mktItem.getListSellHandicap().size() > gear - 1)
                    p = mktItem.getListSellHandicap().get(gear - 1).getPrice();
                break;
        }
        return p;
    }

    public MarketItem getMarketItem() {
        return mktItem;
    }

    /**
     * Links the preference model to this part and to the order model before loading settings. A
     * load failure is reported later on the FX thread with a generic message, and the close-today
     * flag is then left unset.
     */
    public void initUserPre() {
        preModel.setPart(this);
        preModel.setType("5", "200005002");
        model.setPreModel(preModel);
        try {
            preModel.doSet();
           model.setCloseToday("1".equals(preModel.getClose()) ? true : false);
        } catch (Exception | MException e) {
            Platform.runLater(() -> alert.alert(AlertType.ERROR, "查询用户设置失败"));
        }
    }

    /**
     * Writes straight to the model; the spinner follows through its text binding.
     */
    public void setCount(Long buyQuantity) {
    model.setCount(buyQuantity);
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

    public Spinner<Double> getPriceSpn() {
        return priceSpn;
    }

    /**
     * Delegates to the model, which decides what counts as a valid instrument; callers check
     * model.isValidRef before reading the scale.
     */
    public RefItem getValidRef() {
        return model.getValidRef();
    }

    public GridPane getPane2sty() {
        return pane2sty;
    }

    public GridPane getPane4sty() {
        return pane4sty;
    }

    public GridPane getPane1sty() {
        return pane1sty;
    }

    public boolean isApprove() {
        return isApprove;
    }

    public void setApprove(boolean isApprove) {
        this.isApprove = isApprove;
    }

    public boolean isExecution() {
        return isExecution;
    }

    public void setExecution(boolean isExecution) {
        this.isExecution = isExecution;
    }

    public void setBuySymbol(String buySymbol) {
        this.buySymbol = buySymbol;
    }

    public void setSellSymbol(String sellSymbol) {
        this.sellSymbol = sellSymbol;
    }

    public String getBuySymbol() {
        return buySymbol;
    }

    public String getSellSymbol() {
        return sellSymbol;
    }

    public String getConfirmSymbol() {
        return confirmSymbol;
    }

    public void setConfirmSymbol(String confirmSymbol) {
        this.confirmSymbol = confirmSymbol;
    }
}
