/*
 * Drives a JavaFX order-entry panel. The user picks a security code, sees its buy and sell depth
 * tables, and sets the side, price type, price and a quantity strategy. The order is spread over
 * fund and securities accounts shown in a tree and then submitted. initialize wires the controls
 * to an injected InstAbroadFutBaseModel and takes that model's MarketItem as the shared mktItem. A
 * code change can come from either tab's autocompletion or from the TRADE_PANEL_SET_CODE event; it
 * goes through onSecurityChange and doChange, which set the ref item, reset price and quantity,
 * and post CODE_CHANGE. Market updates come back through onMktItemChange on the FX thread, and
 * order runs validation, an optional confirmation dialog, submitOrder and doAction in that
 * sequence.
 */
package cms.tmx.instructions.viewers.abroad;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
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
import cms.tmx.control.utils.TooltipUtil;
import cms.tmx.core.IUIService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.HandicapOrderCell;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.define.BsDict;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.Result;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.User;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.NewCcsSingleEntrust;
import cms.tmx.entity.trade.instruction.AppointedTraderSetting;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.web.workflow.WorkflowTemplate;
import cms.tmx.instructions.models.regular.InstAbroadFutBaseModel;
import cms.tmx.instructions.models.regular.InstructionCcsBaseModel;
import cms.tmx.instructions.models.regular.UserPreCtrlAbroad;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.models.PostMngServiceImpl;
import cms.tmx.neeq.view.NeeqEntrustConfirmDialog;
import cms.tmx.query.current.models.HkwolunUnfinishedOrderModel;
import cms.tmx.trade.api.ITradeModel;
import cms.tmx.trade.api.ITradePart;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;

import cmx.tmx.data.INewRefMng;

import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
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
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import static javafx.beans.binding.Bindings.createBooleanBinding;

/**
 * Subclasses reshape the panel by overriding the protected hooks (cmbTifDisable, txtCodeDisable,
 * offerWayDisableBind, isAutotrophy, acctTreeSupplement, doAction, setPriceUnit). For a direct
 * subclass, getFXMLLocation falls back to the FXML file named after this class, so a subclass
 * without its own layout reuses this one.
 */
public class InstAbroadFutBasePart extends MxPart implements ITradePart {
    @FXML
    protected HBox hboxAlgo;
    /**
     * Second input area shown in the algo tab. Code, user data and side are copied between it and
     * the normal tab's controls whenever tabNormal's selection changes.
     */
    @Inject public AlgoNodeInstAbroadFut algoNode;
    @FXML
    protected TabPane tabPane;
    @FXML
    protected Tab tabNormal;
    @FXML
    protected Tab tabAlgo;

    /**
     * Level-label columns. Their text is computed from the row's position in its table, not read
     * from the HandicapInfo.
     */
    @FXML private TableColumn<String, String> indexBuy;
    @FXML private TableColumn<String, String> indexSell;

    @FXML
    protected ComboBox<MxNode> cmbTif;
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
    @FXML
    protected RadioButton sellShortRadio;
    @FXML
    protected StackPane stkPaneCommon;
    /**
     * Quantity strategy selector. Its raw value "1" to "5" decides which input row is visible,
     * which field Tab/Enter from the price moves to, and which model field clearCountCheckForce
     * resets.
     */
    @FXML protected ComboBox<MxNode> countStg;

    /**
     * Main price-type combo. hideShow makes exactly one of the four sub-combos below visible,
     * depending on this value.
     */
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
    /**
     * Price input. Its editor text is bound to the model price, and priceDisableBind enables it
     * only for limit or after-hours pricing.
     */
    @FXML
    protected Spinner<Double> priceSpn;
    @FXML
    protected Label lbUnit;
    @FXML
    protected Spinner<Integer> quantitySpn;
    @FXML
    private Label lbPer;
    @FXML private Label lbPerSymbol;
    @FXML
    private TextField txtPerCount;
    @FXML protected Spinner<Double> moneySpn;
    @FXML private Label lbRate;
    @FXML
    protected Label lbOfferPrice;
    @FXML
    private Label lbOfferCount;
    @FXML
    protected Label lbLatest;

    /**
     * Account distribution tree. The root comes from the account distribution model and is hidden,
     * so top-level rows are fund accounts and their children are securities accounts.
     */
    @FXML
    protected TreeTableView<CcsAccountDistribution> acctTreeTable;
    @FXML private javafx.scene.control.TreeTableColumn<CcsAccountDistribution, Boolean> checkBoxCol;
    @FXML
    private TreeTableColumn<CcsAccountDistribution, CcsFundAccount> accountCol;
    @FXML
    private TreeTableColumn<CcsAccountDistribution, SecAccount> secAcctCol;
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, CcsFundAccount> counterCol;
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> availableCol;
    @FXML
    private TreeTableColumn<CcsAccountDistribution, Number> assetCol;
    @FXML
    private TreeTableColumn<CcsAccountDistribution, Number> weightCol;
    @FXML
    private TreeTableColumn<CcsAccountDistribution, Number> amountCol;
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> canBuyCol;
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> canSellCol;
    @FXML protected TreeTableColumn<CcsAccountDistribution, String> productCol;

    @FXML private Label lbCountOne;
    @FXML private Label lbCountTwo;
    @FXML private Label lbCountThree;
    @FXML private Label lbCountFour;
    @FXML protected Label lbCountFive;
    @FXML protected Label lbCountSix;
    @FXML protected Label lbCountSeven;
    @FXML protected Label lbCountEight;
    @FXML private Label lbAmountOne;
    @FXML private Label lbAmountTwo;
    @FXML private Label lbAmountThree;
    @FXML private Label lbAmountFour;
    @FXML private Label lbTotalOne;
    @FXML private Label lbTotalTwo;
    @FXML private Label lbTotalThree;
    @FXML private Label lbTotalFour;
    @FXML private Label lbCanbuyOne;
    @FXML private Label lbCanbuyTwo;
    @FXML private Label lbCanbuyThree;
    @FXML private Label lbCanbuyFour;
    @FXML private Label lbCansellOne;
    @FXML private Label lbCansellTwo;
    @FXML private Label lbCansellThree;
    @FXML private Label lbCansellFour;
    @FXML private HBox hboxCounts;
    @FXML private Label priceMag;
    @FXML private Label amtMag;
    @FXML private Label qtyMag;
    @FXML private HBox hboxPer;
    @FXML private HBox hboxMoney;
    @FXML private HBox hboxCommAmount;
    @FXML private HBox hboxTotalAsset;
    @FXML private HBox hboxCanbuy;
    @FXML private HBox hboxCansell;


    /**
     * Sell depth table. It shows a sorted view of the sell handicap list with the highest index at
     * the top.
     */
    @FXML private TableView<HandicapInfo> tableMarketSell;
    @FXML private TableColumn<HandicapInfo, String> mktSellPrice;
    @FXML private TableColumn<HandicapInfo, Number> colSellCount;
    @FXML private TableColumn<HandicapInfo, Number> colSellOrder;

    @FXML private TableColumn<HandicapInfo, Number> colBuyOrder;

    @FXML private TableView<HandicapInfo> tableMarketBuy;
    @FXML private TableColumn<HandicapInfo, String> mktBuyPrice;
    @FXML private TableColumn<HandicapInfo, Number> colBuyCount; 

    // 自动交易
    @FXML private TreeTableColumn<CcsAccountDistribution, String> accntNameCol;
    @FXML private TreeTableColumn<CcsAccountDistribution, Number> posiCapitalCol;
    @FXML private TreeTableColumn<CcsAccountDistribution, Number> buyCostCol;
    @FXML private TreeTableColumn<CcsAccountDistribution, Number> floatPlCol;
    @FXML private TreeTableColumn<CcsAccountDistribution, Number> realPlCol;
    @FXML private TreeTableColumn<CcsAccountDistribution, Number> totalPlCol;
    /**
     * Summary row for the autotrophy P&L figures. It is removed from its parent VBox when
     * isAutotrophy returns false.
     */
    @FXML private HBox hbSum; 
    @FXML private Label lbNum;
    @FXML private Label lbPosiAmt;
    @FXML private Label lbPosiCapital;
    @FXML private Label lbFloatPL;
    @FXML private Label lbRealPl;
    @FXML private Label lbTotalPl;
    
    
    
    @FXML protected Button btnOrder;
    @FXML protected CheckBox checkBoxModify;

    /**
     * Makes the buy, sell and sell-short radios mutually exclusive. The tab listener reads the
     * selected toggle's id to pass the side to algoNode.
     */
    private ToggleGroup group = new ToggleGroup();
    @Inject @Named(MxDict.CORE_EVENT) protected MEvent eCore;
    @Inject protected INewRefMng refMng;
    @Inject protected MEventService es;
    @Inject protected MxAlert alert;
    @Inject protected MObjFactory of;
    @Inject protected InstAbroadFutBaseModel model;
    @Inject protected UserPreCtrlAbroad preModel;
    @Inject private WorkflowTemplateApi workflowTemplateApi;
    @Inject protected DialogFactory df;
    @Inject protected UserPreOrderTips setTips;
    @Inject protected IUIService uiService;
    @Inject
    private PostMngServiceImpl postMng;
    @Inject
    private IBaseApi baseApi;

    static final PseudoClass pcMxSelected = PseudoClass.getPseudoClass("mselected");
    static final PseudoClass LEAF = PseudoClass.getPseudoClass("treeLeaf");
    static final PseudoClass NOT_LEAF = PseudoClass.getPseudoClass("treeNotLeaf");
    private static final String INVALID_CODE = "无效代码";

    /**
     * Shared market item taken from model.getMI() in initialize. It holds the current ref item and
     * both handicap lists, and it must be assigned before initListenerUnfinish and
     * createMarketTable run.
     */
    protected MarketItem mktItem;
    private SecConverter secCvt;

    /**
     * Prefix for the confirmation dialog title and the submit result messages. When empty, the
     * dialog uses its default title.
     */
    protected String confirmSymbol = "";
    /**
     * True once a preset price has been applied, which stops setPrePrice from overwriting it.
     * doChange resets it for each valid new code.
     */
    protected boolean priceSettle = false;
    /**
     * Decides whether order shows the confirmation dialog or submits directly. It is read from
     * preModel in initialize.
     */
    boolean orderMessage = true;
    
    private boolean isUSA = true; //true表示美股,false表示港股
    
    protected ObSimpleInstruction instruction = null;
    @Inject private HkwolunUnfinishedOrderModel unfinishedModel;
    @Inject private  ExecutorService exe;

    /**
     * Unfinished orders grouped by their instrument's sec id. It is rebuilt on every
     * listenerUnfinish firing and read in MonitOnRefChange using the current ref item's code.
     */
    protected Map<String,List<CcsOrder>> map;
    private String market;
    private String partId;
    protected boolean childPage = false;


    /**
     * When true, clearCountCheck leaves the entered quantity, money or per-count value in place
     * after a submit.
     */
    protected boolean saveNum = false;

    public AtomicBoolean initFinished = new AtomicBoolean(false);

    /**
     * Fires on both market item changes and unfinished-order model changes. On the FX thread it
     * regroups the current unfinished list into map and then recomputes the depth rows' order
     * counts, so map is always assigned just before MonitOnRefChange reads it.
     */
    private InvalidationListener listenerUnfinish = ob -> {Platform.runLater(()->{
        List<CcsOrder> list = unfinishedModel.getList();
            map = list.stream().collect(Collectors.groupingBy(t -> t.getInstrument().getSecId()));
            MonitOnRefChange();

    });};

    protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 3);
    protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);
    protected DoubleSpinnerCtrl ctrlMoney = new DoubleSpinnerCtrl(true, 12, 2);
    /**
     * Suggestion source shared by both autocompletions. listener refreshes it whenever the
     * reference data changes.
     */
    protected SecSuggest spCode = new SecSuggest();
    protected AutoCompletion<RefItem> autoCompletionNormal;
    protected AutoCompletion<RefItem> autoCompletionAlgo;
    /**
     * 设置代码事件响应
     */
    private MEventHandler hSetPst = event -> {
        // Instruct types "2" and "3" ignore the set-code event entirely.
        if ("2".equals(model.getAccDisModel().getInstructType()) || "3".equals(model.getAccDisModel().getInstructType())) {
            return;
        }
        // The event can arrive before initControls has created the autocompletions; in that case
        // it is dropped.
        if (autoCompletionAlgo == null || autoCompletionNormal == null) {
            return;
        }
        MxNode node = MxNodeFactory.create("hk_market_code", "XHKG");
        node.setRaw(event.getStr(MxDict.T_MARKET));
        String secCode = event.getStr(MxDict.SEC_CODE);
        txtCode.setText(secCode);
        // Looks up the ref item under the same "STOCK" plus market key used for the suggestions.
        // Storing it as the field's user data lets onSecurityChange pick it up.
        RefItem item = refMng.getItem("STOCK" + getMarket(), market, secCode);
        txtCode.setUserData(item);
        model.setPstAcct(event.getStr(MxDict.SEC_ACCOUNT), event.getStr(MxDict.T_MARKET));
        sellRadio.setSelected(event.getBool(MxDict.SIDE_SELL));
        // Routes the code to whichever tab is active, so the visible field drives the security
        // change.
        if(tabAlgo.isSelected()){
            autoCompletionAlgo.setChange(secCode);
            onSecurityChange(algoNode.getTxtCode(), secCode);
        }else{
            autoCompletionNormal.setChange(secCode);
            onSecurityChange(txtCode, secCode);
        }
        // Runs after onSecurityChange because doChange clears the quantity editor, which is bound
        // to the model count.
        model.setCount(event.getLong(MxDict.COUNT));
        // The price is preset from the first buy level of this code once its handicap has
        // arrived, in onMktItemChange.
        presetBidCode = secCode;
    };

    /* 代码库变化时重新加载联想列表 */
    private InvalidationListener listener = ob -> {
        // Uses the same key as initControls, so both autocompletions see the reloaded list.
        Collection<RefItem> list  = refMng.getItems("STOCK" + getMarket());
        spCode.setAllSuggestions(list);
    };

    protected boolean tabChange = false;
    private String buySymbol = "买入";
    private String sellSymbol = "卖出";
    public String sellShortSymbol = "卖空";

    /**
     * Reacts only to the first item of the changed list and ignores an empty list, then re-derives
     * that item's parent selection from its siblings.
     */
    ListChangeListener<TreeItem<CcsAccountDistribution>> lst = ob -> {
            if(ob.getList().size()!=0){
                TreeItem<CcsAccountDistribution> treeItem = ob.getList().get(0);

            doCheckChildrenSelected(treeItem);
        }
    };
    /**
     * 资金账号Cell，点击展开/收起
     *
     */
    private class AccountCollapseCell<S> extends TreeTableCell<S, CcsFundAccount> {
        AccountCollapseCell() {
        }

        @Override
        public void updateItem(final CcsFundAccount item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                // The click handler is set again on every non-empty update and toggles the
                // expansion of the row's tree item. A click on a row with no tree item does
                // nothing.
                setOnMouseClicked(event1 -> {
                    TreeItem<S> treeItem = getTreeTableView().getTreeItem(getIndex());
                    if (treeItem != null) {
                        if (treeItem.isExpanded()) {
                            treeItem.setExpanded(false);
                        } else {
                            treeItem.setExpanded(true);
                        }
                    }
                });
                // Shows the fund account's String.valueOf text; a null account shows no text.
                setText(item == null ? null : String.valueOf(item));
            } else {
                setText(null);
            }
        }
    }


    /**
     * Shows the fund account's counter name, or no text for a null account or an empty cell.
     */
    private class CounterCell<S> extends TreeTableCell<S, CcsFundAccount> {
        CounterCell() {
        }
        @Override
        public void updateItem(final CcsFundAccount item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                setText(item == null ? null : item.getCounterName());
            } else {
                setText(null);
            }
        }
    }

    /**
     * Weight cell that is editable only on securities-account rows. Weights are therefore entered
     * at the child level of the tree.
     */
    private class WeightCell extends EditTreeTableCell<CcsAccountDistribution> {
        WeightCell(int i) {
            super(i);
        }

        @Override
        public void updateItem(final Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                if (getTreeTableRow().getItem() != null) {
                    // Binding editable to the row item's isSecAcc property keeps editability in
                    // step if that flag changes.
                    editableProperty().bind(getTreeTableRow().getItem().isSecAccProperty());
                }
            }
        }
    }

    /**
     * Editable money cell that blanks its text on securities-account rows, so amounts appear only
     * on fund-account rows.
     */
    private class MoneyCell extends EditTreeTableCell<CcsAccountDistribution> {
        MoneyCell(int i){
            super(i);
        }
        @Override
        public void updateItem(final Number item, boolean empty) {
            super.updateItem(item, empty);
            CcsAccountDistribution accItem = getTreeTableRow().getItem();
            if (!empty && accItem != null) {
                if (accItem.isIsSecAcc()) {
                    this.setText("");
                }
            }
        }
    }

    /**
     * Number cell for the autotrophy P&L columns. Like MoneyCell, it blanks the text on
     * securities-account rows.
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
                if (accItem.isIsSecAcc()) {
                    setText("");
                }
            }
        }
    }

    @Inject protected LoadPartModel load;

    @Inject
    public InstAbroadFutBasePart() {
    }

    /**
     * Lazy start for the unfinished-order tracking. The listeners are attached right away, but the
     * first query runs on the executor only after a 15 second sleep. If the sleep is interrupted,
     * the error is logged and the query still runs.
     */
    public void initListenerUnfinish(){
        // 监听unfinishModel以及mktItem 初期懒加载模式
        mktItem.changedProperty().addListener(listenerUnfinish);
        unfinishedModel.changedProperty().addListener(listenerUnfinish);
        exe.execute(() -> {
            try {
                Thread.sleep(15*1000);
            } catch (InterruptedException e) {
                logger.error("初始化交易面板查询委托失败",e);
            }
            unfinishedModel.query();
        });
    }

    /**
     * Recomputes each depth level's resting order quantity. It returns early when there is no ref
     * item, when the code field differs from the ref code, or when the code is empty. For example,
     * two unfinished orders at 10.5 (1000 ordered, 200 filled; 500 ordered, 0 filled) give that
     * level 800 + 500 = 1300.
     */
    private  void MonitOnRefChange(){
        if(mktItem.getRefItem()==null||!txtCode.getText().equals(mktItem.getRefItem().getCode())||mktItem.getRefItem().getCode().isEmpty()) return ;
        List<CcsOrder> orders = map.get(mktItem.getRefItem().getCode());
        for(HandicapInfo info : mktItem.getListSellHandicap()){
            // Each level is reset to 0 first, so levels with no matching orders, or an absent map
            // entry, show no stale count from a previous run.
            info.setOrder(0);
            if(orders != null && !orders.isEmpty()){
                for(CcsOrder order :orders){
                    if(order.getPrice()==info.getPrice()){
                        int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
                        info.setOrder(count);
                    }
                }
            }

        }

        for(HandicapInfo info : mktItem.getListBuyHandicap()){
            info.setOrder(0);
            if(orders != null && !orders.isEmpty()){
                for(CcsOrder order :orders){
                    if(order.getPrice()==info.getPrice()){
                        int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
                        info.setOrder(count);
                    }
                }
            }

        }

    }

    public void onShowEvent(MEvent event){

    }

    @PreDestroy
    private void close() {
        refMng.changedProperty().removeListener(listener);
        es.unSubscribe(MxDict.TRADE_PANEL_SET_CODE, hSetPst);
        mktItem.changedProperty().removeListener(listenerUnfinish);
        unfinishedModel.changedProperty().removeListener(listenerUnfinish);
    }

    @FXML
    public void initialize() {
        orderMessage = preModel.isPopBeforeOrder();
        setMarket("XHKG");
        algoNode.setBaseModel(model);
        mktItem = model.getMI();
        initListenerUnfinish();
        // Platform.runLater puts onRefChange and onMktItemChange on the FX application thread,
        // whichever thread fires the market item change.
        mktItem.refItemProperty().addListener((InvalidationListener) ob -> Platform.runLater(this::onRefChange));
        mktItem.changedProperty().addListener((InvalidationListener) ob -> Platform.runLater(this::onMktItemChange));
        refMng.changedProperty().addListener(listener);
        initUserPre();
        initControls();
        createMarketTable();
        createAcctTree();
        es.subscribe(MxDict.TRADE_PANEL_SET_CODE, hSetPst);
        hboxAlgo.getChildren().add(algoNode.getContent());



    }

    protected void initControls() {
        // The modify checkbox stays hidden and disabled, although its selection is still bound to
        // the model's canModify at the end of this method.
        checkBoxModify.setVisible(false);
        checkBoxModify.setDisable(true);

        model.normalProperty().bind(tabNormal.selectedProperty());
        // Setting tabChange makes the next autocompletion change, triggered by setChange below,
        // return once without redoing the security change. The listeners at the two
        // autocompletions reset the flag.
        tabNormal.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
            tabChange = true;
            if (!now) {
                // On leaving the normal tab, the side, ref item and code go to algoNode. On
                // returning, they are copied back into the normal tab's radios and field.
                algoNode.onBSChangeNormal(((RadioButton) group.getSelectedToggle()).getId());
                algoNode.txtCode.setUserData(txtCode.getUserData());
                autoCompletionAlgo.setChange(txtCode.getText());
            } else {
                buyRadio.setSelected(algoNode.buyRadio.isSelected());
                sellRadio.setSelected(algoNode.sellRadio.isSelected());
                sellShortRadio.setSelected(algoNode.sellShortRadio.isSelected());
                txtCode.setUserData(algoNode.txtCode.getUserData());
                autoCompletionNormal.setChange(algoNode.getTxtCode().getText());
            }
        });
        secCvt = of.create(SecConverter.class);
        spCode.setAllSuggestions(refMng.getItems("STOCK" + getMarket()));

        // A code chosen in the normal field runs onSecurityChange and then refreshes both depth
        // tables and the account tree, unless the change came from a tab switch.
        autoCompletionNormal = Search.bindAutoCompletion(txtCode, spCode, secCvt);
        autoCompletionNormal.changedProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> Platform.runLater(() -> {
            if (tabChange) {
                tabChange = false;
                return;
            }
            onSecurityChange(txtCode, newV);
            tableMarketBuy.refresh();
            tableMarketSell.refresh();
            acctTreeTable.refresh();
            layout();
        }));

        // Same wiring for the algo tab's code field, sharing spCode and secCvt with the normal
        // field.
        autoCompletionAlgo = Search.bindAutoCompletion(algoNode.getTxtCode(), spCode, secCvt);

        autoCompletionAlgo.changedProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> Platform.runLater(() -> {
            if (tabChange) {
                tabChange = false;
                return;
            }
            onSecurityChange(algoNode.getTxtCode(), newV);
            tableMarketBuy.refresh();
            tableMarketSell.refresh();
            acctTreeTable.refresh();
            layout();
        }));
        // The TIF combo is bound to the model and then disabled, so the model's TIF value stays
        // fixed from this panel.
        cmbTif.setItems(model.getTif().getNodes());
        cmbTif.valueProperty().bindBidirectional(model.tifProperty());
        cmbTif.setValue(model.getTif());
        cmbTif.setDisable(true);
        offerWayDisableBind();

        // The pattern limits the code to ASCII letters, digits, parentheses and hyphens.
        txtCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9\\(\\)\\-]*", 20)));

        txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event -> codeKeyPress(event));

        // Losing focus with text present refreshes the name label through check; gaining focus
        // selects the whole code.
        txtCode.focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> loseFocus(newV));
        // The code text is two-way bound to the model's security property, so setText calls in
        // doChange also update the model.
        txtCode.textProperty().bindBidirectional(model.securityProperty());
        lbName.textProperty().bindBidirectional(model.nameProperty());
        TooltipUtil.bind(lbName);

        buyRadio.setToggleGroup(group);
        sellRadio.setToggleGroup(group);
        sellShortRadio.setToggleGroup(group);

        // The listeners are attached before buyRadio is selected. That initial selection therefore
        // runs onBChange and sets the button text and the model side.
        buyRadio.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> onBChange(old, now));
        sellRadio.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> onSChange(old, now));
        sellShortRadio.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> onSSChange(old, now));
        buyRadio.setSelected(true);

        cmbPriceType.setItems(model.getPriceStg().getNodes());
        cmbPriceType.valueProperty().bindBidirectional(model.priceStgProperty());
        // Any price-type change clears the price editor and switches the visible sub-combo.
        cmbPriceType.valueProperty().addListener((InvalidationListener) ob -> this.onPriceTypeChange());

        cmbPriceTypeLimited.setItems(model.getPriceTypeLimitedStg().getNodes());
        cmbPriceTypeLimited.valueProperty().bindBidirectional(model.priceTypeLimitedStgProperty());
        cmbPriceTypeLimited.valueProperty().addListener((ChangeListener<MxNode>) (ob, old, newV) -> onPriceTypeLimitedChange(newV));

        cmbPriceTypeMkt.setItems(model.getPriceTypeMktStg().getNodes());
        cmbPriceTypeMkt.valueProperty().bindBidirectional(model.priceTypeMktStgProperty());
        cmbPriceTypeBidAsk.setItems(model.getPriceTypeBidAskStg().getNodes());
        cmbPriceTypeBidAsk.valueProperty().bindBidirectional(model.priceTypeBidAskStgProperty());
        cmbPriceTypeAfterHours.setItems(model.getPriceTypeAfterHours().getNodes());
        cmbPriceTypeAfterHours.valueProperty().bindBidirectional(model.priceTypeAfterHoursProperty());

        ctrlPrice.ctrl(priceSpn);
        MxBindings.bindSD(priceSpn.getEditor().textProperty(), model.priceProperty());
        priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> priceKeyPress(event));

        // 点击时选中全部或者选中两位小数
        priceSpn.getEditor().setOnMouseClicked(event -> preModel.selectTwoOrAllPriceDecimal());
        // Starts the price editor empty; setPrePrice fills it once a valid code is chosen.
        priceSpn.getEditor().setText("");
        priceSpn.valueProperty().addListener((ChangeListener<Double>) (ob, old, newV) -> scaleAndUnit("" + newV));
        priceSpn.getEditor().textProperty().addListener((ChangeListener<String>) (ob, old, newV) -> scaleAndUnit(newV));

        // Three of these binding calls are empty here and exist for subclasses to override.
        priceDisableBind();
        txtCodeDisable();
        cmbTifDisable();
        priceVisibleBind();


        SpinnerUtils.arrowsStyle(priceSpn);
        SpinnerUtils.arrowsStyle(quantitySpn);
        SpinnerUtils.arrowsStyle(moneySpn);

        TextFieldUtils.showMagnitude(amtMag, moneySpn.getEditor());
        TextFieldUtils.showMagnitude(qtyMag, quantitySpn.getEditor());
        TextFieldUtils.showMagnitude(priceMag, priceSpn.getEditor());

        // Sets the default share unit label; changeUnit replaces it once a ref item arrives.
        setPriceUnit();

        ctrlCount.ctrl(quantitySpn);

        quantityDisableBind();

        MxBindings.bindSI(quantitySpn.getEditor().textProperty(), model.countProperty());
        // The quantity key handler is deferred with runLater, so it runs after the current event
        // dispatch.
        quantitySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> Platform.runLater(()->quantityKeyPress(event)));
        quantitySpn.getEditor().setOnMouseClicked(event -> quantitySpn.getEditor().selectAll());

        countStg.setItems(model.getCountStg().getNodes());
        // The listener is added before the two-way binding. If the model's strategy differs from
        // the combo's, the binding's initial sync already runs onCountStgChange.
        countStg.valueProperty().addListener((ChangeListener<MxNode>) (ob, old, now) -> onCountStgChange());
        countStg.valueProperty().bindBidirectional(model.countStgProperty());
        countStg.addEventFilter(KeyEvent.KEY_RELEASED, event -> cmbStgKeyPress(event));
        // Visibility by strategy: "1" shows the per-level counts, while "2", "3" or "4" show the
        // per-count field. "5" shows the money field and the commission amount, "2" the total
        // asset row, "3" the can-buy row and "4" the can-sell row. For example, choosing "3" shows
        // both the per-count field and the can-buy row.
        hboxCounts.visibleProperty().bind(createBooleanBinding(() -> model.getCountStg().is("1"), model.countStgProperty()));
        hboxPer.visibleProperty().bind(createBooleanBinding(() -> model.getCountStg().is("3") || model.getCountStg().is("2") || model.getCountStg().is("4"), model.countStgProperty()));
        TextFieldUtils.setLess100(txtPerCount);
        MxBindings.bindSD(txtPerCount.textProperty(), model.countPerProperty());
        hboxMoney.visibleProperty().bind(createBooleanBinding(() -> model.getCountStg().getRaw().equals("5"), model.countStgProperty()));
        amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
        ctrlMoney.ctrl(moneySpn);
        moneySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> quantityKeyPress(event));
        txtPerCount.addEventFilter(KeyEvent.KEY_PRESSED, event -> quantityKeyPress(event));
        MxBindings.bindSDTwoScale(moneySpn.getEditor().textProperty(), model.moneyProperty());
        // Seeds the money editor with two decimals and grouping, so 12345.6 shows as "12,345.60".
        moneySpn.getEditor().setText(String.format("%1$,.2f", model.getMoney()));
        hboxCommAmount.visibleProperty().bind(createBooleanBinding(() -> model.getCountStg().getRaw().equals("5"), model.countStgProperty()));
        hboxTotalAsset.visibleProperty().bind(createBooleanBinding(() -> model.getCountStg().getRaw().equals("2"), model.countStgProperty()));
        hboxCanbuy.visibleProperty().bind(createBooleanBinding(() -> model.getCountStg().getRaw().equals("3"), model.countStgProperty()));
        hboxCansell.visibleProperty().bind(createBooleanBinding(() -> model.getCountStg().getRaw().equals("4"), model.countStgProperty()));
        checkBoxModify.selectedProperty().bindBidirectional(model.canModifyProperty());
    }

    protected void cmbTifDisable(){
    }

    protected void txtCodeDisable(){
    }

    private void scaleAndUnit(String newV) {
    }

    protected void createMarketTable() {
        // Buy labels use the 1-based row position converted by numToChinese after the buy prefix,
        // so the first row gets level one.
        indexBuy.setCellValueFactory(cellData -> new ReadOnlyStringWrapper("买" + StringUtils.numToChinese(tableMarketBuy.getItems().indexOf(cellData.getValue())+1)));
        // Price and count cells keep a reference to mktItem, so they can blank themselves while
        // the item is cleared and compare prices with the close.
        mktBuyPrice.setCellFactory(column -> new PriceCell<>(mktItem));
        mktBuyPrice.setCellValueFactory(cellData -> cellData.getValue().priceStrProperty());
        colBuyCount.setCellFactory(column -> new HandicapCountCell<>(mktItem));
        colBuyCount.setCellValueFactory(cellData -> cellData.getValue().countProperty());
        colSellOrder.setCellFactory(column -> new HandicapOrderCell(mktItem));
        colBuyOrder.setCellFactory(column -> new HandicapOrderCell(mktItem));
        colSellOrder.setCellValueFactory(cellData -> cellData.getValue().orderProperty());
        colBuyOrder.setCellValueFactory(cellData -> cellData.getValue().orderProperty());

        // A click on a depth row copies its price into the active tab's price field through
        // onMktItemClicked.
        TableUtils.beforeClick(tableMarketBuy, item -> onMktItemClicked(item));

        tableMarketBuy.setItems(mktItem.getListBuyHandicap());
        tableMarketBuy.setPlaceholder(new Label());

        // Sell labels count down from the table size. With 5 rows, the top row (position 0) is
        // labelled 5 and the bottom row 1, matching the descending sort below.
        indexSell.setCellValueFactory(cellData -> new ReadOnlyStringWrapper("卖" + StringUtils.numToChinese(tableMarketSell.getItems().size() - tableMarketSell.getItems().indexOf(cellData.getValue()))));
        mktSellPrice.setCellFactory(column -> new PriceCell<>(mktItem));
        mktSellPrice.setCellValueFactory(cellData -> cellData.getValue().priceStrProperty());
        colSellCount.setCellFactory(column -> new HandicapCountCell<>(mktItem));
        colSellCount.setCellValueFactory(cellData -> cellData.getValue().countProperty());


        TableUtils.beforeClick(tableMarketSell, item -> onMktItemClicked(item));

        // The sorted view orders sell levels by descending index, so the deepest sell level is at
        // the top and the nearest one sits just above the buy table.
        tableMarketSell.setItems(mktItem.getListSellHandicap().sorted((h1, h2) -> h1.getIndex() > h2.getIndex() ? -1 : 1));
        tableMarketSell.setPlaceholder(new Label());

        // Clicking the latest price label applies the current price through setPrice, with the
        // same price-type rules as a depth click.
        lbLatest.setOnMouseClicked(event -> setPrice(mktItem.getNowPrice()));
        // The latest price and the change rate are shown only while the item has a non-zero
        // current price and is not cleared; the check is re-evaluated on each market item change.
        lbLatest.visibleProperty().bind(createBooleanBinding(() -> mktItem.getNowPrice() != 0.0 && !mktItem.isClear(), mktItem.changedProperty()));
        lbRate.visibleProperty().bind(createBooleanBinding(() -> mktItem.getNowPrice() != 0.0 && !mktItem.isClear(), mktItem.changedProperty()));
        MxBindings.percentBinding(lbRate.textProperty(), mktItem.pctProperty(), 2);

        Tooltip tooltip = new Tooltip();
        tooltip.textProperty().bind(lbRate.textProperty());
        lbRate.setTooltip(tooltip);
        // On each percentage change, the latest price and the rate are restyled by comparing the
        // current price with the close.
        mktItem.pctProperty().addListener(obs -> {
            CssUtils.checkPrice(lbLatest, mktItem.getClosePrice(), mktItem.getNowPrice());
            CssUtils.checkPct(lbRate, mktItem.pctProperty().getValue());
        });
    }

    @Override
    protected void afterTableRestore() {
        canBuyCol.setVisible(true);
        canSellCol.setVisible(true);
    }

    protected void createAcctTree() {
        accountCol.setCellValueFactory(data -> data.getValue().getValue().accProperty());
        accountCol.setCellFactory(data -> new AccountCollapseCell<>());

        secAcctCol.setCellValueFactory(data -> data.getValue().getValue().secAccProperty());

        counterCol.setCellValueFactory(data -> data.getValue().getValue().accProperty());

        counterCol.setCellFactory(data -> new CounterCell<>());

        // When a row has no fund account, the cell shows a fixed 0.0 property instead of reading
        // from a null account; the asset and product columns do the same with 0.0 and "".
        availableCol.setCellValueFactory(data -> {
            if (data.getValue().getValue().getAcc() == null) {
                return new SimpleDoubleProperty(0.0);
            }
            return data.getValue().getValue().getAcc().hkAvailableProperty();
        });
        availableCol.setCellFactory(data -> new MoneyCell(2));

        canBuyCol.setCellValueFactory(data -> data.getValue().getValue().canBuyProperty());
        canSellCol.setCellValueFactory(data -> data.getValue().getValue().canSellProperty());

        canSellCol.setCellFactory(data -> new NumberTreeTableCell<>());
        canBuyCol.setEditable(false);
        canSellCol.setEditable(false);

        assetCol.setCellValueFactory(data -> {
            if (data.getValue().getValue().getAcc() == null) {
                return new SimpleDoubleProperty(0.0);
            }
            return data.getValue().getValue().getAcc().assetAmtProperty();
        });
        assetCol.setCellFactory(data -> new MoneyCell(2));

        // Repo mode hides the can-buy and can-sell columns, and leaving it shows them again.
        model.getAccDisModel().repoProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> {
            canBuyCol.setVisible(!newV);
            canSellCol.setVisible(!newV);
        });

        weightCol.setCellValueFactory(data -> data.getValue().getValue().weightProperty());
        weightCol.setCellFactory(data -> new WeightCell(0));
        amountCol.setCellValueFactory(data -> data.getValue().getValue().countProperty());
        amountCol.setCellFactory(data -> new NumberTreeTableCell<>());

        productCol.setCellValueFactory(data -> {
            if (data.getValue().getValue().getAcc() == null) {
                return new SimpleStringProperty("");
            }
            return data.getValue().getValue().getAcc().productNameProperty();
        });

        checkBoxCol.setCellFactory(checkBoxFactory);
        // Hiding the root lets the fund accounts appear as top-level rows. sort and refresh apply
        // the column order to the freshly set root.
        acctTreeTable.setRoot(model.getAccDisModel().getRoot());
        acctTreeTable.setShowRoot(false);
        acctTreeTable.sort();
        acctTreeTable.refresh();
        acctTreeTable.setPlaceholder(new Label());
        acctTreeTable.setEditable(true);

        // These four columns keep their cell factories but are taken out of the table, so they
        // don't show in this layout.
        acctTreeTable.getColumns().remove(canBuyCol);
        acctTreeTable.getColumns().remove(canSellCol);
        acctTreeTable.getColumns().remove(availableCol);
        acctTreeTable.getColumns().remove(assetCol);

        // 关于设置acctTree可编辑
        // 首先需要将编辑权限赋予acctTree，再将编辑权限赋予各个列：
        availableCol.setEditable(false);
        assetCol.setEditable(false);

        // The context menu offers a tab-separated copy of the tree, and a refresh that asks the
        // account distribution model to reload.
        ContextMenu menu = new ContextMenu();
        MenuItem itemCopy = new MenuItem("复制");
        MenuItem itemRefresh = new MenuItem("刷新");
        menu.getItems().add(itemCopy);
        menu.getItems().add(itemRefresh);
        acctTreeTable.setContextMenu(menu);
        itemRefresh.setOnAction(event -> model.getAccDisModel().refresh());
        itemCopy.setOnAction(event -> copy());

        acctTreeSupplement();

        checkIsAutotrophy();
    }

    /**
     * Returns false here. Subclasses return true to show the P&L columns and summary row and to
     * hide the quantity strategy controls.
     */
    protected boolean isAutotrophy() { return false; }

    private void checkIsAutotrophy() {
    	// In P&L mode, the columns and summary labels are bound to the distribution model, and the
    	// strategy combo and common pane are hidden. Otherwise the six P&L columns are removed and
    	// hbSum is detached from its parent, which is cast to VBox.
    	if (isAutotrophy()) {
            accntNameCol.setCellValueFactory(data -> data.getValue().getValue().accntNameProperty());
            
            posiCapitalCol.setCellValueFactory(data -> data.getValue().getValue().capitalizationProperty());
            posiCapitalCol.setCellFactory(data -> new NumberCell());

            buyCostCol.setCellValueFactory(data -> data.getValue().getValue().buyCostAmtProperty());
            buyCostCol.setCellFactory(data -> new NumberCell());
            
            floatPlCol.setCellValueFactory(data -> data.getValue().getValue().floatPlProperty());
            floatPlCol.setCellFactory(data -> new NumberCell());

            realPlCol.setCellValueFactory(data -> data.getValue().getValue().realPlProperty());
            realPlCol.setCellFactory(data -> new NumberCell());
            
            totalPlCol.setCellValueFactory(data -> data.getValue().getValue().totalPlProperty());
            totalPlCol.setCellFactory(data -> new NumberCell());
            
            MxBindings.bindSD(lbNum.textProperty(), model.getAccDisModel().numProperty());
            
            MxBindings.bindSDTwoScale(lbPosiAmt.textProperty(), model.getAccDisModel().buyCostAmtProperty());
            
            MxBindings.bindSDTwoScale(lbPosiCapital.textProperty(), model.getAccDisModel().capitalProperty());
            
            MxBindings.bindSDTwoScale(lbFloatPL.textProperty(),model.getAccDisModel().floatPlProperty());
            
            MxBindings.bindSDTwoScale(lbRealPl.textProperty(), model.getAccDisModel().realPlProperty());
            
            MxBindings.bindSDTwoScale(lbTotalPl.textProperty(), model.getAccDisModel().totalPlProperty());
            
            countStg.setVisible(false);
            stkPaneCommon.setVisible(false);
    	} else {
    		acctTreeTable.getColumns().remove(accntNameCol);
    		acctTreeTable.getColumns().remove(posiCapitalCol);
    		acctTreeTable.getColumns().remove(buyCostCol);
    		acctTreeTable.getColumns().remove(floatPlCol);
    		acctTreeTable.getColumns().remove(realPlCol);
    		acctTreeTable.getColumns().remove(totalPlCol);
    		
            ((javafx.scene.layout.VBox) hbSum.getParent()).getChildren().remove(hbSum);
    	}
    }

    /**
     * Gives the can-buy column a money cell with 0 passed as its argument, then lets TableUtils
     * lay out the tree's column widths.
     */
    protected void acctTreeSupplement() {
        model.countStgProperty().addListener((InvalidationListener) ob -> {
            model.getCountStg().getRaw();
        });
        canBuyCol.setCellFactory(data -> new MoneyCell(0));
        TableUtils.orgnizeClmWidth(acctTreeTable);
    }

    protected void onRefChange() {
        // A new ref item only needs the quantity unit and label recomputed here.
        changeUnit();
    }

    /** 代码热键：待该代码行情到达后预设买一价 */
    private volatile String presetBidCode = null;

    protected void onMktItemChange() {
        // Bid/ask price mode recomputes the model price on every market update.
        if (model.isBidAskPrice()) {
            model.setBidAskPrice();
        }
        // Applies a pending hotkey preset once. The preset fires only when the arriving item is
        // the same code, is not cleared and has a positive first buy price. For example, with a
        // preset for code "ABC" and a buy level 0 price of 12.34, the model price becomes 12.34
        // and the preset is cleared, so later ticks don't override the user's edits.
        if (presetBidCode != null && mktItem.getRefItem() != null
                && presetBidCode.equals(mktItem.getRefItem().getCode()) && !mktItem.isClear()
                && mktItem.getBuyPrice(0) > 0) {
            presetBidCode = null;
            model.setPrice(mktItem.getBuyPrice(0));
        }
        check();
        RefItem userData = (RefItem) txtCode.getUserData();
        // Formats the latest price with the ref item's scale.
        lbLatest.setText(StringUtils.toStr(mktItem.getNowPrice(), mktItem.getRefItem().getScale()));

        // The depth tables are laid out on a later pulse so they pick up the updated rows.
        Platform.runLater(() -> {
            tableMarketBuy.layout();
            tableMarketSell.layout();
        });
    }

    /**
     * Changing a side symbol does not relabel the button until that side's radio is selected
     * again. The confirmation dialog reads the current buy and sell symbols.
     */
    public void setBuySymbol(String buySymbol){
        this.buySymbol = buySymbol;
    }

    public void setSellSymbol(String sellSymbol){
        this.sellSymbol = sellSymbol;
    }

    public String getBuySymbol() {
        return buySymbol;
    }

    public String getSellSymbol() {
        return sellSymbol;
    }

    public String getSellShortSymbol() {
        return sellShortSymbol;
    }

    public void setSellShortSymbol(String sellShortSymbol) {
        this.sellShortSymbol = sellShortSymbol;
    }

    /**
     * Called on both selection and deselection; setBuy gets 50 either way. The button text and
     * style change only when the radio becomes selected.
     */
    protected void onSChange(Boolean old, Boolean now) {
        model.getMI().isClear();
        if (now) {
            btnOrder.setText(sellSymbol);
            CssUtils.removeStyleClass(btnOrder, "btnRed");
        }
        model.setBuy(50);
        layout();
    }

    /**
     * Buy selection sets the buy label and the red button style, and passes 49 to setBuy on both
     * selection and deselection.
     */
    protected void onBChange(Boolean old, Boolean now) {
        model.getMI().isClear();
        if (now) {
            btnOrder.setText(buySymbol);
            CssUtils.addStyleClass(btnOrder, "btnRed");
        }
        model.setBuy(49);
        layout();
    }

    /**
     * Sell-short selection mirrors the sell case with its own label, and passes 53 to setBuy.
     */
    protected void onSSChange(Boolean old, Boolean now) {
        model.getMI().isClear();
        if (now) {
            btnOrder.setText(sellShortSymbol);
            CssUtils.removeStyleClass(btnOrder, "btnRed");
        }
        model.setBuy(53);
        layout();
    }

    protected void onPriceTypeChange() {
        priceSpn.getEditor().clear();

        hideShow();
    }

    /**
     * Without a value nothing changes. Otherwise "49" shows the market sub-combo, "50" the limited
     * one and "0" the bid/ask one, and any other value shows the after-hours one; each branch
     * hides the other three.
     */
    private void hideShow() {
        if(cmbPriceType.getValue() == null) return ;

        if (cmbPriceType.getValue().is("49")) {
            cmbPriceTypeMkt.setVisible(true);
            cmbPriceTypeLimited.setVisible(false);
            cmbPriceTypeBidAsk.setVisible(false);
            cmbPriceTypeAfterHours.setVisible(false);
        }
        else if (cmbPriceType.getValue().is("50")) {
            cmbPriceTypeLimited.setVisible(true);
            cmbPriceTypeMkt.setVisible(false);
            cmbPriceTypeBidAsk.setVisible(false);
            cmbPriceTypeAfterHours.setVisible(false);
        } else if (cmbPriceType.getValue().is("0")) {
            cmbPriceTypeBidAsk.setVisible(true);
            cmbPriceTypeLimited.setVisible(false);
            cmbPriceTypeMkt.setVisible(false);
            cmbPriceTypeAfterHours.setVisible(false);
        }else{
            cmbPriceTypeBidAsk.setVisible(false);
            cmbPriceTypeLimited.setVisible(false);
            cmbPriceTypeMkt.setVisible(false);
            cmbPriceTypeAfterHours.setVisible(true);
        }
    }

    private void onCountStgChange() {

        // Lets the preference model recompute the strategy inputs for the current side.
        preModel.onCountStgChange(buyRadio.isSelected());



    }

    private void loseFocus(Boolean val) {
        // An empty code on blur is left without a name check.
        if (!val && txtCode.getText().length() > 0)
            check();
        else if (val){
            // Select-all is deferred with runLater so it applies after the focus change has been
            // handled.
            Platform.runLater(() -> txtCode.selectAll());
        }
    }

    /**
     * Mirrors the source field's text into both tabs' code fields, then takes the ref item from
     * that field's user data. That data is set by the autocompletion or by hSetPst, and anything
     * that is not a RefItem is treated as null. It then times doChange and logs the elapsed
     * milliseconds.
     */
    protected void onSecurityChange(TextField txtCode, String newText) {
        this.txtCode.setText(txtCode.getText());
        algoNode.txtCode.setText(txtCode.getText());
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
     * For market pricing, the model computes the price and it counts as settled only when it is
     * positive, so a zero is retried on the next call. Otherwise an empty price in an enabled
     * spinner gets the side's default from preModel; a default of 0.0 also leaves priceSettle
     * false for a retry.
     */
    protected void setPrePrice() {
        if (model.isMktPrice() && !priceSettle) {  //市价可以报0值
            model.setMktPrice();
            if(model.getPrice() > 0.0){
                priceSettle = true;
            }
        } else if (!(model.getPrice() > 0) && !priceSpn.isDisabled() && !priceSettle) {
            //计算价格预设值
            model.setPrice(preModel.getDefPrice(buyRadio.isSelected()));
            if(preModel.getDefPrice(buyRadio.isSelected()) != 0.0){
                priceSettle = true; //价格初始化后不再重新初始化
            }
        }
    }

    protected void doChange(RefItem refItem, String newText) {
        // Any preset for a different or missing code is dropped, so a stale hotkey can't set the
        // price of another security.
        if (refItem == null || !refItem.getCode().equals(presetBidCode)) {
            presetBidCode = null;
        }
        // Setting the ref item on the shared market item triggers onRefChange and market updates
        // through the listeners added in initialize.
        model.getMI().setRefItem(refItem);
        quantitySpn.getEditor().clear();
        priceSpn.getEditor().clear();

        if (model.isValidRef()) {
            // Price decimals follow the new security's scale once the model accepts the ref item.
            ctrlPrice.setScale(refItem.getScale());
        }
        model.onSecChange();
        preModel.onCountStgChange(buyRadio.isSelected());


        if (refItem != null) {
            txtCode.setText(refItem.getCode());
            algoNode.txtCode.setText(refItem.getCode());
            MEvent e_new = new MEvent();
            // The CODE_CHANGE event carries the code and market of the ref item just set on
            // mktItem.
            e_new.put("code", mktItem.getRefItem().getCode());
            e_new.put("market", mktItem.getRefItem().getMarket());
            es.postEvent(MxTopic.CODE_CHANGE, e_new);
            // The minimum buy unit shown here is what order later uses for the multiple check; a
            // null ref item leaves the label empty.
            lbOfferCount.setText(String.valueOf(refItem.getBuyUnit()));
        } else {
            lbOfferCount.setText("");
        }

        checkQuota(refItem);

        txtCode.selectEnd();
        txtCode.deselect();
        // Only codes of five or more characters trigger the name check here. For example, "700" is
        // skipped, and the label updates later through onMktItemChange.
        if (newText.length() >= 5) {
            check();
        }

        algoNode.doChange(refItem);

        // 清价，初始化价格
        if (model.isValidRef()) {
            // Clearing priceSettle first lets setPrePrice seed a fresh default for the new
            // security instead of keeping the previous one's state.
            priceSettle = false;
            setPrePrice();
        }

        layout();
    }

    /**
     * Returns when the node is null or has no child "3". Selecting "3" clears the price editor.
     */
    protected void onPriceTypeLimitedChange(MxNode newV) {
        if (newV == null) return;

        if (newV.getNode("3") == null) return;

        if (newV.is("3")) {
            priceSpn.getEditor().clear();
        }
    }

    // 报价方式禁用绑定
    protected void offerWayDisableBind(){

    }
    // 数量禁用绑定
    protected void quantityDisableBind(){
        // The quantity spinner is enabled only for strategy "1"; the other strategies take their
        // input elsewhere.
        quantitySpn.disableProperty().bind(createBooleanBinding(() -> !model.getCountStg().is("1"), model.countStgProperty()));
    }

    // 价格禁用绑定
    protected void priceDisableBind(){
        // Disabled unless the price type is limit or after-hours, and also disabled when
        // unlimited. For example, limit with unlimited false leaves the spinner enabled.
        priceSpn.disableProperty().bind(
                createBooleanBinding(() -> (!model.isLimitPrice() && !model.isAfterHoursPrice()) || model.isUnlimited(), model.priceStgProperty(), model.priceTypeLimitedStgProperty()));
    }

    // 价格显示绑定
    protected void priceVisibleBind() {
        // The editor is visible for main types "50", "0" and "99", and also while no type is
        // chosen.
        priceSpn.getEditor().visibleProperty().bind(createBooleanBinding(() -> {
            if(cmbPriceType.getValue() == null) return true;

             if (cmbPriceType.valueProperty().getValue().is("50") || cmbPriceType.valueProperty().getValue().is("0") || cmbPriceType.valueProperty().getValue().is("99"))
                 return true;

        return false;
        }, cmbPriceType.valueProperty()));
    }

    /**
     * The ref item is captured now and the label set later on the FX thread. It shows the
     * invalid-code text when there is no ref, the name is empty or the model has no valid ref; a
     * stopped security shows its status instead of its name.
     */
    private void check() {
        RefItem ref = mktItem.getRefItem();
        Platform.runLater(() -> {
            if (ref == null || ref.getName().equals("") || model.getValidRef() == null){
                lbName.setText(INVALID_CODE);
            }
            else {
                if(mktItem.getStop().getValue()){

                    lbName.setText(mktItem.getStatus());

                    
                }else
                    lbName.setText(ref.getName());
            }
        });
    }

    /**
     * Base unit label; subclasses override it for other instruments.
     */
    protected void setPriceUnit() {

        lbUnit.setText("股");
    }

    private void changeUnit() {
        // The count step starts as the security's buy unit and is then adjusted for bonds by the
        // unit preference. For example, with a buy unit of 10, preference "2" on a non-SH bond
        // gives a step of 1, and preference "3" gives 100.
        ctrlCount.setUnit(mktItem.getRefItem().getBuyUnit());
        if (model.isBond()) {
            if ("1".equals(preModel.getUnit())) {
                if (model.isSHbond()) {
                    lbUnit.setText("手");
                } else {
                    lbUnit.setText("张");
                }
            } else if ("2".equals(preModel.getUnit())) {
                lbUnit.setText("手");
                if (!model.isSHbond()) {
                    ctrlCount.setUnit(mktItem.getRefItem().getBuyUnit() / 10);
                }
            } else if ("3".equals(preModel.getUnit())) {
                lbUnit.setText("张");
                model.isSHbond();
                ctrlCount.setUnit(mktItem.getRefItem().getBuyUnit() * 10);
            }
        }

        // This block sets the bond label again from isSHbond alone, so the final bond label
        // doesn't depend on the preference branch above.
        if (model.isBond()) {
            if (model.isSHbond()) {
                lbUnit.setText("手");
            } else {
                lbUnit.setText("张");
            }
        }

        if (model.isStock()) {
            lbUnit.setText("股");
        }

        if (model.isFund()) {
            lbUnit.setText("份");
        }
    }



    /**
     * Checks run in a fixed order and stop at the first failure, which alert.check reports as a
     * warning: a valid code, a price, at least one selected account, then a non-negative count
     * with a valid distribution.
     */
    public boolean valid() {
        String tip1 = "请输入有效代码";
        if (!alert.check(model.isValidRef(), Alert.AlertType.WARNING, tip1)) {
            return false;
        }
        if (!priceValid()){
            return false;
        }
        String tip4 = "未选择证券账号";
        if (!alert.check(model.getAccDisModel().getSelectedNum() >= 1, Alert.AlertType.WARNING, tip4)) {
            return false;
        }

        String tip5 = "交易数量不合法";
        if (!alert.check((model.getCount() >= 0L && model.getAccDisModel().isCountValid()), Alert.AlertType.WARNING, tip5)) {
            return false;
        }


        return true;
    }

    protected boolean priceValid(){
        String tip3 = "未输入价格";
        // 限价 && 竞价单 &&无价格
        if (!alert.check(!(model.isLimitPrice() || model.isAfterHoursPrice()) || model.isUnlimited() || (model.getPrice() > 0), Alert.AlertType.WARNING, tip3)) {
            return false;
        }
        return true;
    }

    protected String getOrderInfo(){
        StringBuilder info = new StringBuilder();
        // One line per valid securities account, giving its investor sec id and its allocated
        // count.
        for(CcsAccountDistribution acc : model.getAccDisModel().getValidSecAcc()){
            info.append("\n账号   " + acc.getSecAcc().getInverstorSecId() + " 委托数量   " + acc.getCount());
        }
        return info.toString();
    }

    @FXML
    public void order() {
        List<CcsAccountDistribution> list = model.getAccDisModel().getValidSecAcc();

        if (valid()) {
            // The model's workflow setup can abort the order before any entrust is built.
            if (!model.setWorkFlow()) {
                return;
            }
            List<NewCcsSingleEntrust> entrusts = model.getEntrustList(false);


            //判断数量与最小单位的倍数
            double num = model.getCount()%Integer.valueOf(lbOfferCount.getText());
            if(buyRadio.isSelected() && num != 0){
                this.alert.alert(Alert.AlertType.WARNING, "您输入的数量必须是最小单位的倍数.");
                return;
            }

            if(orderMessage) {
                try {
                    NeeqEntrustConfirmDialog obj = of.create(NeeqEntrustConfirmDialog.class);
                    // Types "4" and "3" open the dialog in execution mode. Other types use
                    // instruction mode, and unless the type is "2" they drop entrusts whose
                    // investor has no workflow template.
                    if("4".equals(model.getAccDisModel().getInstructType()) || "3".equals(model.getAccDisModel().getInstructType())) {
                        obj.setExecution(true);
                    } else {
                        obj.setInstruction(true);
                        if(!"2".equals(model.getAccDisModel().getInstructType()) && !"3".equals(model.getAccDisModel().getInstructType())) {
                            for (Iterator<NewCcsSingleEntrust> iterator = entrusts.iterator(); iterator.hasNext(); ) {
                                if (iterator.hasNext() && model.getWorkFlowAccountMap().get(iterator.next().getInvestorId()) == null) {
                                    iterator.remove();
                                }
                            }
                        }
                    }
					// Reads only the first workflow template: the warning is shown unless its
					// frozen-capital flag is "1". With an empty map the flag is left as the
					// dialog's default.
					for (Iterator<WorkflowTemplate> iterator = model.getWorkFlowAccountMap().values().iterator(); iterator.hasNext();) {
						WorkflowTemplate workflowTemplate = iterator.next();
						obj.setShowWarning(!"1".equals(workflowTemplate.getNode().getFrozenCapital()));
						break;
					}
                    obj.setInstructionPanelType(model.getAccDisModel().getInstructType());
                    obj.setBuySymbol(buySymbol);
                    obj.setSellSymbol(sellSymbol);
                    obj.setRefItem(this.mktItem.getRefItem());
                    obj.setPriceStg(model.getPriceStg());
                    obj.setPriceTypeMktStg(model.getPriceTypeMktStg());
                    obj.setPriceTypeLimitedStg(model.getPriceTypeLimitedStg());
                    obj.setPriceTypeBidAskStg(model.getPriceTypeBidAskStg());
                    obj.setUnit(lbUnit.getText());
                    obj.setBuy(buyRadio.isSelected());
                    obj.setHk(true);
                    obj.setList(entrusts);


                    MxDialog dialog = this.df.create(obj, StringUtils.isEmpty(confirmSymbol) ? "下单确认" : (confirmSymbol + "确认"));
                    obj.setDialog(dialog);
                    // Submission happens only when the dialog returns OK; cancelling leaves the
                    // inputs as they are.
                    if(dialog.launch() == ButtonType.OK){
                        submitOrder();
                    }
                }finally {
                        model.getFundTraderMap().clear();
                        model.getInsExpiredMap().clear();
                }
            }else{
                submitOrder();
            }
        }
        // Re-lays out the panel after every order attempt, including ones that fail validation.
        layout();
    }
    /**
     * Shows the success and failure counts and adds the reasons when any entrust failed. For
     * example, 3 successes and 1 failure give an error alert with the reason text. The message is
     * passed to alert.check with the negated order-tips preference, and the count is cleared after
     * both success and exceptions.
     */
    protected void submitOrder() {
        Result result = null;
        try {
            result = doAction();
            if (result.failed > 0) {
                this.alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR, (confirmSymbol) + "提交成功" + result.successd + "笔"
                        + " " + "失败" + result.failed + "笔" + result.getReason().toString());
            } else {
                this.alert.check(!setTips.getOrderTips(), Alert.AlertType.INFORMATION, (confirmSymbol) + "提交成功" + result.successd + "笔"
                        + " " + "失败" + result.failed + "笔");
            }
        } catch (MException e) {
            this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error(confirmSymbol + "失败", e);
        } catch (Exception e) {
            this.alert.alert(Alert.AlertType.ERROR, (confirmSymbol) + "提交失败" + e.toString());
            logger.error((confirmSymbol) + "失败", e);
        }
        this.clearCountCheck();
    }

    /**
     * Submits the whole account distribution tree through the model; subclasses override this to
     * submit differently.
     */
    protected Result doAction() throws MException {
        return model.submit(model.getAccDisModel().getRoot());
    }

    protected void clearCountCheck(){
        if(saveNum == false){
            this.clearCountCheckForce();
        }
    }

    /**
     * Resets only the input of the active strategy: "1" resets the count, "5" the money, and every
     * other strategy the per-count value.
     */
    protected void clearCountCheckForce() {
        switch (model.getCountStg().getRaw()) {
        case "1":
            model.setCount(0L);
            break;
        case "5":
            model.setMoney(0.0);
            break;
        default:
            model.setCountPer(0.0);
        }
    }

    /**
     * Tab or Enter in the code field moves focus to the price and selects its decimals. Market
     * pricing on a star security selects the protected price decimals instead, and other non-limit
     * types move focus on to the quantity. Consuming the key stops the default focus traversal.
     */
    public void codeKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {

            priceSpn.requestFocus();
            preModel.selectTwoOrAllPriceDecimal();

            if (model.isLimitPrice()) {//限价
                priceSpn.requestFocus();
                preModel.selectTwoOrAllPriceDecimal();
            } else if (model.isMktPrice() && model.isStar()) {
                preModel.selectTwoOrAllProtectedPriceDecimal();
            } else {

                quantitySpn.requestFocus();
                quantitySpn.getEditor().selectAll();
            }
            key.consume();
        }
    }

    /**
     * Moves focus to the input of the active strategy: the quantity for "1", the per-count field
     * for "2" to "4" and the money field for "5".
     */
    private void priceKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            if(countStg.getValue().getRaw().equals("1")){
                quantitySpn.requestFocus();
                quantitySpn.getEditor().selectAll();
            }else if (countStg.getValue().getRaw().equals("2")) {
                txtPerCount.requestFocus();
                txtPerCount.selectAll();
            }else if(countStg.getValue().getRaw().equals("3")){
                txtPerCount.requestFocus();
                txtPerCount.selectAll();
            }else if (countStg.getValue().getRaw().equals("4")) {
                txtPerCount.requestFocus();
                txtPerCount.selectAll();
            }else if (countStg.getValue().getRaw().equals("5")){
                moneySpn.requestFocus();
                moneySpn.getEditor().selectAll();
            }
            key.consume();
        }
    }

    /**
     * Shared by the quantity, money and per-count fields. Tab returns to the code field, while
     * Enter places the order and puts focus back on the price for the next entry.
     */
    protected void quantityKeyPress(KeyEvent key) {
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
    /**
     * Runs on key release, so Tab from the strategy combo returns to the code field.
     */
    private void cmbStgKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode()) {
            txtCode.requestFocus();
            key.consume();
        }
    }

    /**
     * Routes the clicked level's price to the active tab's price field and always returns false; a
     * null row does nothing.
     */
    protected boolean onMktItemClicked(HandicapInfo now) {
        if(now == null ) return false;
        if (tabNormal.isSelected()) {
            setPrice(now.getPrice());
        } else {
            algoNode.setPrice(now.getPrice());
        }
        return false;
    }

    /**
     * A price is applied only under limit or after-hours pricing, when not unlimited, and when it
     * is positive. Otherwise the editor is cleared unless the type is market or bid/ask, so
     * clicking a 0 price under limit pricing empties the field.
     */
    public void setPrice(double price) {
        if ((model.isLimitPrice() || model.isAfterHoursPrice()) && !model.isUnlimited() && price > 0) {
            priceSpn.getValueFactory().setValue(price);
            model.setPrice(price);

        } else if (!model.isMktPrice() && !model.isBidAskPrice()) {
            priceSpn.getEditor().setText("");
        }
    }

    /**
     * 构建AppointedTraderSettings
     */
    private AppointedTraderSetting buildTraderSetting(WorkFlowDescriptor workFlow) {
        AppointedTraderSetting traderSettings = new AppointedTraderSetting();
        List<String> postIds = null;
        for (AccntStepAttribute step:workFlow.getSteps()) {
            if (2 == step.getStepId()) {
                //第二步的处理人，这里放的是postId
                postIds = step.getObjIds();
                break;
            }
        }

        if (postIds == null || postIds.isEmpty()) {
            return traderSettings;
        }

        List<User> users = null;
        try {
            users = postMng.getUserList(postIds,baseApi.getPartyId(),true);
        } catch (MException e) {
            logger.error("根据职位id，查询其所有用户出错：", e);
        }
        if (users == null || users.isEmpty()) {
            return traderSettings;
        }
        traderSettings.setUsers(users);
        for(User user : users){
            traderSettings.getAppointedTraderIds().add(user.getId());
        }

        return traderSettings;
    }

    /**
     * Builds tab-separated text: a header from the column titles, then one line per fund account
     * and one indented line per child securities account. The blank fields keep each child's
     * account, weight and count under the matching headers.
     */
    private void copy() {
        StringBuilder clipboardString = new StringBuilder();
        clipboardString.append(accountCol.getText()).append("\t");
        clipboardString.append(secAcctCol.getText()).append("\t");
        clipboardString.append(counterCol.getText()).append("\t");
        clipboardString.append(weightCol.getText()).append("\t");
        clipboardString.append(amountCol.getText()).append("\t");
        clipboardString.append(productCol.getText())
                .append("\n");
        for (TreeItem<CcsAccountDistribution> item : model.getAccDisModel().getRoot()
                .getChildren()) {
            CcsAccountDistribution accDis = item.getValue();
            clipboardString.append(accDis.getAcc()).append("\t");
            clipboardString.append("\t");
            clipboardString.append(accDis.getAcc().getCounterName())
                    .append("\t");
            clipboardString.append(accDis.getWeight()).append("\t");
            clipboardString.append(accDis.getCount()).append("\t");
            clipboardString.append(accDis.getAcc().getProductName())
                    .append("\n");
            for (TreeItem<CcsAccountDistribution> subItem : item.getChildren()) {
                CcsAccountDistribution secAccDis = subItem.getValue();
                clipboardString.append("\t");
                clipboardString.append(secAccDis.getSecAcc()).append("\t");
                clipboardString.append("\t");
                clipboardString.append(secAccDis.getWeight()).append("\t");
                clipboardString.append(secAccDis.getCount()).append("\n");
            }
        }
        ClipboardContent content = new ClipboardContent();
        content.putString(clipboardString.toString());
        Clipboard.getSystemClipboard().setContent(content);
    }

    /**
     * Each checkbox cell gets this part, so it can reach the model and tree for selection
     * handling.
     */
    private Callback<TreeTableColumn<CcsAccountDistribution, Boolean>, TreeTableCell<CcsAccountDistribution, Boolean>> checkBoxFactory = column -> new InstAbroadFutBasePartCheckBoxCell(this);


    /**
     * 检查treeItem的同级项，如果有被选中的，则选中其父项，否则取消选中父项
     */
    final void doCheckChildrenSelected(TreeItem<CcsAccountDistribution> treeItem) {
        // A top-level row's parent is the hidden root, which has a null value, so nothing changes
        // for it. For example, with two children of which one is selected, the parent becomes
        // selected; with none selected, it is deselected.
        TreeItem<CcsAccountDistribution> prtItem = treeItem.getParent();
        Boolean isSelected = false;
        if (prtItem == null || prtItem.getValue() == null) {
            return;
        }
        for (TreeItem<CcsAccountDistribution> eachItem : prtItem.getChildren()) {
            if (eachItem.getValue().isSelected()) {
                isSelected = true;
            }
        }
        prtItem.getValue().setSelected(isSelected);
    }



    public TreeTableView<CcsAccountDistribution> getAccTreeTable(){
        return acctTreeTable;
    }

    public ITradeModel getModel() {
        return model;
    }

    @Override
    public InstructionCcsBaseModel createModel() {
        return of.create(InstructionCcsBaseModel.class);
    }

    @Override
    protected URL getFXMLLocation() {
        // When the base lookup finds nothing, the FXML is resolved next to LoadPartModel's class
        // using the superclass's simple name.
        URL url =  super.getFXMLLocation();
        if (url == null) {
            url = load.getClass().getResource(getClass().getSuperclass().getSimpleName() + ".fxml");
        }
        return url;
    }

    public void initUserPre() {
        // Configures the preference model with this panel's type values and gives it a
        // back-reference, so its initControls can drive this panel's inputs.
        preModel.setType("1","141300");
        preModel.setPart(this);
        preModel.initControls();

    }

    public void checkQuota(RefItem item) {

        if (item == null) {
            return;
        }


    }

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
     * These setters write straight to the model; the bound editors pick up the new values through
     * their bindings.
     */
    public void setCount(Long buyQuantity) {
        model.setCount(buyQuantity);
    }

    public void setMoney(double value){
        model.setMoney(value);
    }

    public void setCountPer(Double value) {
        model.setCountPer(value);
    }

    public MarketItem getMarketItem() {
        return mktItem;
    }

    /**
     * Sets auto-slicing and the slice size on the model together.
     */
    public void setAutoSlice(boolean slice, long size) {
        model.setAutoSlice(slice);
        model.setSliceSize(size);
    }

    public RefItem getValidRef() {
        return model.getValidRef();
    }

    public String getConfirmSymbol() {
        return confirmSymbol;
    }

    public void setConfirmSymbol(String confirmSymbol) {
        this.confirmSymbol = confirmSymbol;
    }

    public boolean getActiveFlag() {
        return model.getAccDisModel().isActive();
    }

    public InstAbroadFutBaseModel getInstructionCcsBaseModel() {
        return model;
    }

    public String getMarket() { return market; }
    public void setMarket(String market) { this.market = market;}
    public void setPartId(String id) { partId = id; }

    public boolean isUSA() { return isUSA; }
    public void setUSA(boolean isUSA) { this.isUSA = isUSA; }

    //判断是否是港股
    public boolean isHk( String market) {
        if("XHKG".equals(market)){
            return true; //港股
        }else{
            return false;
        }
    }

    /**
     * Depth count cell. A count of -1 shows nothing and CTP items show the raw count. HK/US market
     * items show a thousands-grouped count with the same text as a tooltip, and other markets show
     * the count in buy units. For example, 12000 with a unit of 100 shows "120".
     */
    public class HandicapCountCell<E extends HandicapInfo>  extends TableCell<HandicapInfo, Number> {
        private MarketItem info;
        private static final int INVALID_COUNT = -1;

        public HandicapCountCell(MarketItem info) {
            this.info = info;
        }

        @Override
        public void updateItem(Number item, boolean empty) {
            if (empty || item.longValue() == INVALID_COUNT) {
                setText(null);
            } else {
                HandicapInfo handiInfo = this.getTableRow().getItem();
                if (handiInfo != null && !handiInfo.isClear() && !info.isClear()) {
                    if (this.info.getRefItem() instanceof CtpRefItem) {
                        this.setText(String.valueOf(item));
                    } else {
                        int unit = this.info.getRefItem().getBuyUnit();
                        if (BsDict.HKUSA_MARKET.contains(info.getRefItem().getMarket())) {
                            String price = StringUtils.toThousands(String.valueOf(item.longValue()));
                            Tooltip tooltip = null;
                            if (!empty && price != null && !price.isEmpty()) {
                                tooltip = new Tooltip();
                                tooltip.setText(price);
                                tooltip.setMaxWidth(400);
                                tooltip.setWrapText(true);
                            }

                            setTooltip(tooltip);
                            this.setText(price);
                        } else if (unit != 0) {
                            this.setText(String.valueOf(item.longValue() / (long)unit));
                        }
                    }
                } else {
                    setText(null);
                }
            }
        }
    }

    /**
     * Depth price cell. It parses the price text, styles it against the close price and formats it
     * with the ref item's scale; "XHKG" always uses three decimals. For example, 12.5 shows
     * "12.50" at scale 2 but "12.500" on "XHKG", and a non-positive price shows nothing.
     */
    public class PriceCell<E extends HandicapInfo> extends TableCell<HandicapInfo, String> {
        private MarketItem info;

        public PriceCell(MarketItem info) {
            CssUtils.priceTag(this);
            this.info = info;
        }

        @Override
        public void updateItem(String item, boolean empty) {
            if (empty||item.isEmpty()) {
                setText(null);
            } else {
                HandicapInfo handiInfo = this.getTableRow().getItem();
                if (handiInfo != null && !handiInfo.isClear() && !info.isClear()) {
                    double price = Double.parseDouble(item);
                    CssUtils.checkPrice(this, info.getClosePrice(), price);
                    if (price > 0.0D) {
                        StringBuilder format = (new StringBuilder("%.")).append(this.info.getRefItem().getScale()).append("f");
                        String txt = String.format(format.toString(), price);
                        if(this.info.getRefItem().getMarket().equals("XHKG")){
                            txt = String.format("%.3f",price);
                        }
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
     * Accessors for the extra count labels, presumably filled by the preference model through its
     * back-reference.
     */
    public Label getLbCountFive() {
        return lbCountFive;
    }

    public Label getLbCountSix() {
        return lbCountSix;
    }

    public Label getLbCountSeven() {
        return lbCountSeven;
    }

    public Label getLbCountEight() {
        return lbCountEight;
    }
}
