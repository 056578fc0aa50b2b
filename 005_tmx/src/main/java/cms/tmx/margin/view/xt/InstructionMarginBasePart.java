/*
 * Drives a JavaFX panel for entering margin-account orders and transfers, and for filling that
 * panel from an existing instruction. FXML controls are bound in both directions to
 * InstructionMarginBaseModel, which holds the security, price, quantity, strategy and
 * business-type state; the market depth tables and quote labels follow the model's MarketItem. The
 * business-type combo drives reloadComponent, which picks the visible row set from panelMap,
 * rebinds the "can" labels and shows the matching account-tree columns. order() runs valid(), can
 * look up workflow templates and show a confirm dialog, then submitOrder() passes the account tree
 * root to marginModel.submit. The instruction path goes fillInstruction → initPanel (read-only
 * mode) → doChange → doOrderFill.
 */
package cms.tmx.margin.view.xt;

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
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.HandicapCountCell;
import cms.tmx.data.utils.HandicapOrderCell;
import cms.tmx.data.utils.PriceCell;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.define.MxCssConf;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Result;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.MarginAccountDistribution;
import cms.tmx.entity.trade.MarginSingleEntrust;
import cms.tmx.entity.trade.TransferAccountDTO;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.web.workflow.GetWorkflowTemplateReq;
import cms.tmx.entity.web.workflow.GetWorkflowTemplateResp;
import cms.tmx.entity.web.workflow.WorkflowBusinessType;
import cms.tmx.entity.web.workflow.WorkflowTemplate;
import cms.tmx.http.api.strategy.dto.MarketIndicator;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.instruction.dto.SimpleDetail;
import cms.tmx.http.workflow.dto.ExecJob;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.margin.model.xt.InstructionMarginBaseModel;
import cms.tmx.margin.model.xt.InstructionMarginUserPreCtrl;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.CcsPositionModel;
import cms.tmx.query.margin.models.xt.MarginPositionModel;
import cms.tmx.query.margin.models.xt.PledgeModel;
import cms.tmx.query.margin.models.xt.UnderlyingModel;
import cms.tmx.trade.utils.TradeAcctCountFilter;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;

import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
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
 * Controller base for the margin panel. Fields and handlers are protected so derived parts can
 * change them, and getFXMLLocation falls back to the FXML named after the runtime class's direct
 * superclass. The hook methods onCountStgChange, setPriceUnit, doAction and setAutoSlice are meant
 * to be overridden. State is kept in the injected models and shared by all the handlers below.
 */
public class InstructionMarginBasePart extends MxPart {

    @FXML
    protected TableView<HandicapInfo> tableMarketSell;
    @FXML
    protected TableColumn<HandicapInfo, String> indexBuy;
    @FXML
    protected TableColumn<HandicapInfo, String> indexSell;
    @FXML
    protected TableColumn<HandicapInfo, String> mktSellPrice;
    @FXML
    protected TableColumn<HandicapInfo, Number> colSellCount;
    @FXML
    protected TableColumn<HandicapInfo, Number> colSellOrder;
    @FXML
    protected TableColumn<HandicapInfo, Number> colBuyOrder;
    @FXML
    protected TableView<HandicapInfo> tableMarketBuy;
    @FXML
    protected TableColumn<HandicapInfo, String> mktBuyPrice;
    @FXML
    protected TableColumn<HandicapInfo, Number> colBuyCount;
    @FXML
    protected TextField txtCode;
    @FXML
    protected TextField txtPerCount;
    @FXML
    protected TextField textAccCount;
    @FXML
    protected TextField txtSearch;
    @FXML
    protected TextField txtCanTransfer;
    @FXML
    protected TextField txtTransfer;
    @FXML
    protected ComboBox<FundAccount> cmbFundAccount;
    @FXML
    protected ComboBox<SecAccount> cmbSecAccount;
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
    protected ComboBox<MxNode> cmbDist;
    @FXML
    protected ComboBox<MxNode> cmbType;

    @FXML
    protected ComboBox<MxNode> cmbAccFilter;

    @FXML
    protected Spinner<Double> priceSpn;

    @FXML
    protected Spinner<Double> protectedPriceSpn;

    @FXML
    protected Spinner<Integer> quantitySpn;
    @FXML
    protected Spinner<Double> moneySpn;

    @FXML
    protected TreeTableView<MarginAccountDistribution> acctTreeTable;

    @FXML
    protected TreeTableColumn<MarginAccountDistribution, Boolean> checkBoxCol;
    @FXML
    protected TreeTableColumn<MarginAccountDistribution, CcsFundAccount> accountCol;
    @FXML
    protected TreeTableColumn<MarginAccountDistribution, SecAccount> secAcctCol;
    @FXML
    protected TreeTableColumn<MarginAccountDistribution, Number> availableCol;
    @FXML
    protected TreeTableColumn<MarginAccountDistribution, Number> posBuyavailableCol;
    @FXML
    protected TreeTableColumn<MarginAccountDistribution, Number> availableColMargin;
    @FXML
    protected TreeTableColumn<MarginAccountDistribution, Number> assetCol;
    @FXML
    protected TreeTableColumn<MarginAccountDistribution, Number> weightCol;
    @FXML
    protected TreeTableColumn<MarginAccountDistribution, Number> amountCol;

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
    @FXML
    protected TreeTableColumn<MarginAccountDistribution, Number> debtContractsCol;

    @FXML
    protected Label lbName;
    @FXML
    protected Label lbPer;
    @FXML
    protected Label lbRate;
    @FXML
    protected Label lbLatest;
    @FXML
    protected Label lbUpLimit;
    @FXML
    protected Label lbDownLimit;
    @FXML
    protected Label lbCountOne;
    @FXML
    protected Label lbCountTwo;
    @FXML
    protected Label lbCountThree;
    @FXML
    protected Label lbCountFour;
    @FXML
    protected Label lbAmountOne;
    @FXML
    protected Label lbAmountTwo;
    @FXML
    protected Label lbAmountThree;
    @FXML
    protected Label lbAmountFour;
    @FXML
    protected Label lbTotalOne;
    @FXML
    protected Label lbTotalTwo;
    @FXML
    protected Label lbTotalThree;
    @FXML
    protected Label lbTotalFour;
    @FXML
    protected Label lbCanbuyOne;
    @FXML
    protected Label lbCanbuyTwo;
    @FXML
    protected Label lbCanbuyThree;
    @FXML
    protected Label lbCanbuyFour;
    @FXML
    protected Label lbCansellOne;
    @FXML
    protected Label lbCansellTwo;
    @FXML
    protected Label lbCansellThree;
    @FXML
    protected Label lbCansellFour;
    @FXML
    protected Label lbLiabilitiesOne;
    @FXML
    protected Label lbLiabilitiesTwo;
    @FXML
    protected Label lbLiabilitiesThree;
    @FXML
    protected Label lbLiabilitiesFour;
    @FXML
    protected Label lbAvlRateOne;
    @FXML
    protected Label lbAvlRateTwo;
    @FXML
    protected Label lbAvlRateThree;
    @FXML
    protected Label lbAvlRateFour;
    @FXML
    protected Label lbMeltableOne;
    @FXML
    protected Label lbMeltableTwo;
    @FXML
    protected Label lbMeltableThree;
    @FXML
    protected Label lbMeltableFour;

    @FXML
    protected Label lbMarginCansellOne;
    @FXML
    protected Label lbMarginCansellTwo;
    @FXML
    protected Label lbMarginCansellThree;
    @FXML
    protected Label lbMarginCansellFour;

    @FXML
    protected Label priceMag;
    @FXML
    protected Label protectedPriceMag;
    @FXML
    protected Label amtMag;
    @FXML
    protected Label qtyMag;

    @FXML
    protected Label lbUnit;
    @FXML
    protected Label lbCanOne;
    @FXML
    protected Label lbCanTwo;
    @FXML
    protected Label lbCanThree;
    @FXML
    protected Label lbCanCount;
    @FXML
    protected Label lbCanCountTwo;
    @FXML
    protected Label lbCanCountThree;
    @FXML
    protected Label lbSecAccCount;

    @FXML
    protected Label lbTransferQty;

    @FXML
    protected Label lbPriceMoney;

    @FXML
    protected Label lbProtectedPriceMoney;

    @FXML
    protected Label lbUpDownPrice;

    @FXML
    protected Button btnOrder;

    @FXML
    protected HBox hboxCounts;
    @FXML
    protected HBox hboxPer;

    @FXML
    protected HBox hboxMoney;

    @FXML
    protected HBox hboxCommAmount;
    @FXML
    protected HBox hboxTotalAsset;
    @FXML
    protected HBox hboxCanbuy;
    @FXML
    protected HBox hboxCansell;

    @FXML
    protected HBox hboxLiabilities;
    @FXML
    protected HBox hboxAvlRate;
    @FXML
    protected HBox hboxMeltable;
    @FXML
    protected HBox hboxMarginCansell;
    @FXML
    protected HBox hBoxPartlyAccCount;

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
    protected HBox hboxCanBSThree;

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

    @FXML
    protected VBox vboxCompent;

    @FXML
    protected Button btnRefresh;

    @FXML
    protected StackPane stkPaneCommon;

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
    protected InstructionMarginBaseModel marginModel;

    @Inject
    protected InstructionMarginUserPreCtrl preModel;

    @Inject
    protected DialogFactory df;

    @Inject
    protected UserPreOrderTips setTips;

    @Inject
    protected IUIService uiService;

    @Inject
    protected CcsAccountMap ccsAccountMap;

    @Inject
    protected CcsPositionModel ccsPositionModel;

    @Inject
    protected MarginPositionModel marginPositionModel;

    @Inject
    private IBaseApi baseApi;

    @Inject
    private WorkflowTemplateApi workflowTemplateApi;

    @Inject
    protected UnderlyingModel underlyModel;
    @Inject
    protected PledgeModel pledgeModel;

    /**
     * Maps a panel key ("margin_trade", "margin_cash", ...) to the ordered row nodes that
     * reloadComponent puts into vboxCompent. It is filled once in initLayoutMap, and several keys
     * share the same HBox instances, so a node is only ever in the VBox once.
     */
    protected Map<String, List<Node>> panelMap = new HashMap<>();
    /**
     * Maps each credit fund account to its securities accounts. It is loaded from ccsAccountMap in
     * initValue, then read by selectSecAccount to fill the securities-account combo for transfers.
     */
    protected Map<CcsFundAccount, List<SecAccount>> accountMap = new HashMap<>();

    /**
     * Market snapshot that the model exposes through getMI(). The handicap tables, price cells,
     * quote labels and several visibility bindings all hold this same instance, so it must not be
     * replaced after initialize.
     */
    protected MarketItem mktItem;
    /**
     * The switchable number columns of the account tree. showTreeTableCol hides any of them that
     * it was not asked to show. initLayoutMap replaces this list with a fixed-size Arrays.asList,
     * so it can be read but not resized afterwards.
     */
    protected List<TreeTableColumn<MarginAccountDistribution, Number>> visList = new LinkedList<>();
    protected AutoCompletion<RefItem> autoCompletionNormal;
    /**
     * Suggestion source for the code field. It is filled in initControls and refilled by
     * refChangelistener whenever the reference data changes.
     */
    protected SecSuggest spCode = new SecSuggest();

    /**
     * One price controller serves both priceSpn and protectedPriceSpn, so the setScale call in
     * doChange changes the decimal handling of both spinners together.
     */
    protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 15, 3);
    protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);
    protected DoubleSpinnerCtrl ctrlMoney = new DoubleSpinnerCtrl(true, 12, 2);

    /**
     * Key into panelMap for the current business type. It stays empty until reloadComponent sets
     * it. doChange checks it for "margin_transfer", and the default branch of reloadComponent
     * keeps the previous value.
     */
    protected String panelType = "";

    protected SecConverter secCvt;

    /**
     * Used as a prefix in submit result messages and as the confirm dialog title ("<symbol>确认").
     * When it is empty, the title falls back to "下单确认".
     */
    protected String confirmSymbol = "";

    /**
     * Prepended to the order button text. When it equals INS_APPROVE or INS_EXECUTE, the button
     * shows the prefix alone instead of prefix plus business name.
     */
    protected String btnNamePrefix = "";

    /**
     * Instruction currently loaded for review or execution. fillInstruction and doOrderFill read
     * it, and clearInfo resets it to null, so it must be set before fillInstruction runs.
     */
    protected ObSimpleInstruction instruction = null;

    protected AtomicBoolean initFinished = new AtomicBoolean(false);

    /**
     * Marks that the next fillInstruction call should also prefill order fields. initPanel sets
     * it, and fillInstruction clears it just before calling doOrderFill, so the prefill runs at
     * most once per initPanel.
     */
    protected boolean isInstructionEvent = false;

    /**
     * True once setPrePrice has taken a positive market price for the current security. doChange
     * resets it to false, so each new security gets one refill.
     */
    protected boolean priceSettle = false;

    /**
     * Button labels for the approve and execute steps. reloadComponent compares the prefix against
     * them, and doOrderFill writes them onto btnOrder directly.
     */
    protected static final String INS_APPROVE = "审批通过";
    protected static final String INS_EXECUTE = "指令执行";

    /**
     * Kept in a field so close() can remove this exact listener instance from refMng. On any
     * reference-data change it rebuilds the whole suggestion set from STOCK, BOND and FUND items.
     */
    protected InvalidationListener refChangelistener = ob -> {
        Collection<RefItem> list = getRefItems();
        spCode.clearSuggestions();
        spCode.addPossibleSuggestions(list);
    };

    /**
     * One shared listener attached to each rendered leaf's sibling list. On change it recomputes
     * the parent's selected flag from the list's first item, which reaches the same parent as any
     * other child would. Cells remove it before adding it so a list never carries two copies.
     */
    protected ListChangeListener<TreeItem<MarginAccountDistribution>> lst = ob -> {
        if (ob.getList().size() != 0) {
            doCheckChildrenSelected(ob.getList().get(0));
        }
    };

    /**
     * Refreshes the tree when a parent row expands or collapses. Leaf rows only show the selected
     * pseudo-class while their parent is expanded, so they must be redrawn when that changes.
     */
    private ChangeListener<Boolean> expandedLst = (ob, old, newV) -> acctTreeTable.refresh();

    /**
     * Checkbox cell factory for the account tree. Because cells are reused across rows, each
     * updateItem first undoes the bidirectional binding to the previously shown item. It then
     * builds a new checkbox bound to the current row's selected property. Leaves and parent rows
     * get different selection rules.
     */
    protected Callback<TreeTableColumn<MarginAccountDistribution, Boolean>, TreeTableCell<MarginAccountDistribution, Boolean>> checkBoxFactory = column -> new TreeTableCell<MarginAccountDistribution, Boolean>() {
        private CheckBox boundCheckBox;
        private MarginAccountDistribution boundItem;

        @Override
        public void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            // Without this unbind, a reused cell would keep the old checkbox tied to the old row.
            // Toggling either one would then flip another account's selection.
            if (boundCheckBox != null) {
                boundCheckBox.selectedProperty().unbindBidirectional(boundItem.selectedProperty());
                boundCheckBox = null;
                boundItem = null;
            }
            // Empty rows clear every pseudo-class this cell sets, so a recycled row does not keep
            // leaf, parent or selected styling.
            if (empty) {
                setText(null);
                setGraphic(null);
                setText(null);
                getTreeTableRow().pseudoClassStateChanged(MxCssConf.NOT_LEAF, false);
                getTreeTableRow().pseudoClassStateChanged(MxCssConf.LEAF, false);
                getTreeTableRow().pseudoClassStateChanged(MxCssConf.pcMxSelected, false);
            } else {
                setText(null);
                // The row item can be null while a row is being laid out. In that case no checkbox
                // is created and the graphic stays empty.
                if (getTreeTableRow().getItem() != null) {
                    CheckBox checkBox = new CheckBox();
                    checkBox.selectedProperty().bindBidirectional(getTreeTableRow().getItem().selectedProperty());
                    boundCheckBox = checkBox;
                    boundItem = getTreeTableRow().getItem();
                    TreeItem<MarginAccountDistribution> treeItem = getTreeTableRow().getTreeItem();
                    // Without a TreeItem there is no parent or children to wire. The method
                    // returns before setGraphic, so the row shows no checkbox.
                    if (treeItem == null) {
                        return;
                    }
                    // Remove-then-add keeps exactly one instance of lst on this children list,
                    // however many times this row is re-rendered.
                    treeItem.getChildren().removeListener(lst);
                    treeItem.getChildren().addListener(lst);
                    if (treeItem.isLeaf()) {
                        checkBox.selectedProperty().addListener((ChangeListener) (ob, old, newV) -> {
                            // A checked leaf also checks its parent. An unchecked leaf leaves the
                            // parent as is until the action handler recomputes it.
                            if (((Boolean) newV).booleanValue() && treeItem.getParent() != null && treeItem.getParent().getValue() != null) {
                                treeItem.getParent().getValue().setSelected(((Boolean) newV).booleanValue());
                                getTreeTableRow().pseudoClassStateChanged(MxCssConf.pcMxSelected, ((Boolean) newV).booleanValue() && treeItem.getParent().isExpanded());
                            } else {
                                getTreeTableRow().pseudoClassStateChanged(MxCssConf.pcMxSelected, false);
                            }
                        });
                        // The leaf's action recomputes the parent from all siblings: the parent is
                        // selected if any child is. For example, with children A checked and B
                        // unchecked, unchecking A leaves none checked, so the parent becomes
                        // unchecked.
                        checkBox.setOnAction(event -> {
                            doCheckChildrenSelected(treeItem);
                        });
                        // Syncs the parent with the current children on every render, because
                        // selections can change through the model without a click on this cell.
                        doCheckChildrenSelected(treeItem);
                        // A leaf row is highlighted only when it is selected and its parent is
                        // expanded, so collapsed groups do not show selected styling on hidden
                        // rows.
                        getTreeTableRow().pseudoClassStateChanged(MxCssConf.pcMxSelected, treeItem.getValue().isSelected() && treeItem.getParent().isExpanded());
                        getTreeTableRow().pseudoClassStateChanged(MxCssConf.LEAF, true);
                        getTreeTableRow().pseudoClassStateChanged(MxCssConf.NOT_LEAF, false);
                    } else {
                        // For a parent row, the highlight follows its own checkbox. Checking it
                        // refreshes the whole table so the child rows restyle after the action
                        // handler below propagates the value.
                        checkBox.selectedProperty().addListener((ChangeListener) (ob, old, newV) -> {
                            getTreeTableRow().pseudoClassStateChanged(MxCssConf.pcMxSelected, ((Boolean) newV).booleanValue());
                            if (((Boolean) newV).booleanValue())
                                acctTreeTable.refresh();
                        });
                        // Same remove-then-add pattern as for lst, so repeated renders do not
                        // stack expansion listeners on one parent.
                        treeItem.expandedProperty().removeListener(expandedLst);
                        treeItem.expandedProperty().addListener(expandedLst);
                        // Clicking a parent pushes its new selected value to all of its children.
                        // Example: checking a parent with three sub-accounts selects all three.
                        checkBox.setOnAction(event -> {
                            treeItem.getChildren().forEach(each -> each.getValue().setSelected(treeItem.getValue().isSelected()));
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

    /**
     * Removes the listener added in initListener, so reference-data changes stop calling back into
     * this part after it is destroyed.
     */
    @PreDestroy
    protected void close() {
        refMng.changedProperty().removeListener(refChangelistener);
    }

    /**
     * The call order matters. initValue assigns mktItem, which initListener, createMarketTable and
     * priceVisibleBind use. initLayoutMap builds panelMap and visList before initControls binds
     * cmbType, because that binding can call reloadComponent straight away, and reloadComponent
     * reads both.
     */
    @FXML
    public void initialize() {
        initValue();
        initListener();
        initUserPre();
        initLayoutMap();
        initControls();
        createMarketTable();
        createAcctTree();
        initUnderly();
    }

    @Inject
    protected LoadPartModel load;

    Gson gson = new Gson();

    /**
     * Starts the underlying and pledge queries on exe so the FX thread is not blocked. alert()
     * later reads these two models to warn about securities outside their ranges.
     */
    private void initUnderly() {
        exe.execute(() -> underlyModel.query());
        exe.execute(() -> pledgeModel.query());
    }

    /**
     * Fills the fund-account combo from ccsAccountMap and selects the first entry. The selection
     * listener that loads securities accounts is only attached later in initControls, so this
     * first select does not fill cmbSecAccount. Any failure is only logged and leaves the combo
     * empty.
     */
    private void initValue() {
        mktItem = marginModel.getMI();
        try {
            accountMap = ccsAccountMap.getAccountMap();
            Set<CcsFundAccount> keySet = accountMap.keySet();
            if (!keySet.isEmpty()) {
                ObservableList<FundAccount> ccsAccounts = FxUtils.newList();
                ccsAccounts.addAll(keySet);
                cmbFundAccount.setItems(ccsAccounts);
                cmbFundAccount.getSelectionModel().select(0);
            }
        } catch (MException | Exception e) {
            logger.error("融资融券加载担保品划转资金账号和股东代码失败", e);
        }
    }

    /**
     * Platform.runLater moves the MarketItem handlers onto the FX application thread, whichever
     * thread fires the change, because they update controls.
     */
    protected void initListener() {
        mktItem.refItemProperty().addListener((InvalidationListener) ob -> {
            Platform.runLater(() -> {
                onRefChange();
            });
        });
        mktItem.changedProperty().addListener((InvalidationListener) ob -> {
            Platform.runLater(() -> {
                onMktItemChange();
            });
        });
        refMng.changedProperty().addListener(refChangelistener);

        // Position data changes only matter for the collateral transfer-out type "11". For that
        // type, refresh recomputes the transferable quantity shown in txtCanTransfer.
        marginPositionModel.changedProperty().addListener((ChangeListener) (ob, old, n) -> {
            if ("11".equals(marginModel.getCurrentTradeType())) {
                refresh();
            }
        });

        // A GET_CCS_ID event carries a fund account id that is passed on to selectCcsAccount.
        es.subscribe(MxTopic.GET_CCS_ID, e -> {
            selectCcsAccount(e);
        });
    }

    /**
     * Selects the first combo entry whose invest id equals the event's "data" string. An empty
     * string, or an id with no match, leaves the current selection unchanged.
     */
    private void selectCcsAccount(MEvent e) {
        String ccsAccountId = e.getStr("data", "");
        if (ccsAccountId.isEmpty()) {
            return;
        }
        final ObservableList<FundAccount> items = cmbFundAccount.getItems();
        for (FundAccount fundAccount : items) {
            if (ccsAccountId.equals(fundAccount.getInvestId())) {
                cmbFundAccount.getSelectionModel().select(fundAccount);
                break;
            }
        }
    }

    /**
     * Defines the visible row set for each panel type. A shared node, such as hboxType, appears in
     * several lists and is moved, not copied, when reloadComponent calls setAll. The trade list is
     * shown first, before any business type is applied.
     */
    protected void initLayoutMap() {
        List<Node> trade = Arrays.asList(hboxCode, hboxType, hboxPriceType, hboxPriceSpn, hboxCountSpn, hboxProtectedPriceSpn, hboxCanBS, hboxMount, hboxPriceMount, hboxMoneyMount);
        List<Node> cashPayOff = Arrays.asList(hboxType, hboxPriceSpn, hboxCanBS, hboxCanBSTwo, hboxCanBSThree, hboxMount, hboxPriceMount, hboxMoneyMount);
        List<Node> voucherPayOff = Arrays.asList(hboxCode, hboxType, hboxCountSpn, hboxCanBS, hboxCanBSTwo, hboxMount, hboxPriceMount, hboxMoneyMount);
        List<Node> cashSellPayoff = Arrays.asList(hboxCode, hboxType, hboxPriceType, hboxPriceSpn, hboxCountSpn, hboxProtectedPriceSpn, hboxCanBS, hboxCanBSTwo, hboxCanBSThree, hboxMount, hboxPriceMount,
                hboxMoneyMount);
        List<Node> posBuyPayoff = Arrays.asList(hboxCode, hboxType, hboxPriceType, hboxPriceSpn, hboxCountSpn, hboxProtectedPriceSpn, hboxCanBS, hboxCanBSTwo, hboxMount, hboxPriceMount, hboxMoneyMount);

        List<Node> transfer = Arrays.asList(hboxCode, hboxType, hboxFundAccount, hboxSecFundAccount, hboxCanTransfer, hboxTransfer);

        // These eight columns are the ones showTreeTableCol toggles. debtContractsCol is not in
        // this list, so callers show or hide it themselves.
        visList = Arrays.asList(canReturnCol, notReturnCol, canReturnMoneyCol, notReturnMoneyCol, canBuyCol, canSellCol, canMetalCol, posBuyavailableCol);

        panelMap.put("margin_trade", trade);
        panelMap.put("margin_cash", cashPayOff);
        panelMap.put("margin_voucher", voucherPayOff);
        panelMap.put("margin_cash_sell_payoff", cashSellPayoff);
        panelMap.put("margin_pos_buy_payoff", posBuyPayoff);
        panelMap.put("margin_transfer", transfer);

        vboxCompent.getChildren().setAll(trade);
    }

    /**
     * Makes the non-null arguments visible and hides every other column in visList. Example:
     * showTreeTableCol(canBuyCol, null, null) shows canBuyCol and hides the other seven. A column
     * outside visList, such as debtContractsCol, is only ever made visible here and is never
     * hidden by this method.
     */
    protected void showTreeTableCol(TreeTableColumn<MarginAccountDistribution, Number> showOne, TreeTableColumn<MarginAccountDistribution, Number> showTwo, TreeTableColumn<MarginAccountDistribution, Number> showThree) {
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
     * Rebuilds the panel for the selected business type. Each case sets panelType, rebinds
     * lbCanCount (and sometimes lbCanCountTwo and lbCanCountThree) to a different model property,
     * retitles and picks account-tree columns, and sets the button text and colour. After the
     * switch the count is reset and the row set from panelMap is applied.
     */
    protected void reloadComponent() {
        // A null value or raw code means no business type is chosen yet, so the current panel is
        // left as it is.
        if (cmbType.getValue() == null || cmbType.getValue().getRaw() == null) {
            return;
        }
        // Raw codes not listed below reach the default branch and keep the previous panelType and
        // bindings.
        switch (cmbType.getValue().getRaw()) {

            case ("1"):// 担保品买入
                panelType = "margin_trade";
                MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canBuyProperty());
                lbCanOne.setText("可买");
                showTreeTableCol(canBuyCol, null, null);
                debtContractsCol.setVisible(false);

                // Case "14" removes hboxMoney from the stack pane, so every other trading case
                // puts it back and re-binds amtMag's visibility to it.
                if (!stkPaneCommon.getChildren().contains(hboxMoney)) {
                    stkPaneCommon.getChildren().add(hboxMoney);
                    amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
                }

                // With prefix "" the button reads "担保品买入". With prefix "审批通过" or "指令执行" the button
                // shows just that prefix, so approval and execution screens keep their action
                // label.
                btnOrder.setText(INS_APPROVE.equals(getBtnNamePrefix()) || INS_EXECUTE.equals(getBtnNamePrefix()) ? getBtnNamePrefix() : getBtnNamePrefix() + "担保品买入");
                lbPriceMoney.setText("价格");
                // lbCanCountTwo may still be bound by a previous type such as "5" or "13". This
                // type does not use it, so it is unbound and hidden.
                lbCanCountTwo.textProperty().unbind();
                lbCanTwo.setVisible(false);
                lbCanCountTwo.setVisible(false);
                CssUtils.addStyleClass(btnOrder, "btnRed");
                break;

            case ("2"):// 担保品卖出
                panelType = "margin_trade";
                MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canSellProperty());
                lbCanOne.setText("可卖");
                showTreeTableCol(canSellCol, null, null);
                debtContractsCol.setVisible(false);

                if (!stkPaneCommon.getChildren().contains(hboxMoney)) {
                    stkPaneCommon.getChildren().add(hboxMoney);
                    amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
                }

                btnOrder.setText(INS_APPROVE.equals(getBtnNamePrefix()) || INS_EXECUTE.equals(getBtnNamePrefix()) ? getBtnNamePrefix() : getBtnNamePrefix() + "担保品卖出");
                lbCanCountTwo.textProperty().unbind();
                lbCanTwo.setVisible(false);
                lbCanCountTwo.setVisible(false);
                CssUtils.removeStyleClass(btnOrder, "btnRed");
                break;

            case ("3"):// 融资买入
                panelType = "margin_trade";
                MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canMetalProperty());
                lbCanOne.setText("可融资买入数量");
                canMetalCol.setText("可融资买入数量");
                showTreeTableCol(canMetalCol, null, null);
                debtContractsCol.setVisible(false);

                if (!stkPaneCommon.getChildren().contains(hboxMoney)) {
                    stkPaneCommon.getChildren().add(hboxMoney);
                    amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
                }

                btnOrder.setText(INS_APPROVE.equals(getBtnNamePrefix()) || INS_EXECUTE.equals(getBtnNamePrefix()) ? getBtnNamePrefix() : getBtnNamePrefix() + "融资买入");
                lbPriceMoney.setText("价格");
                lbCanCountTwo.textProperty().unbind();
                lbCanTwo.setVisible(false);
                lbCanCountTwo.setVisible(false);
                CssUtils.addStyleClass(btnOrder, "btnRed");
                break;

            case ("5"): // 卖券还款
                panelType = "margin_cash_sell_payoff";
                MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canReturnQuantProperty());
                lbCanOne.setText("可用数量");
                // For cash-sell repayment the second label shows the outstanding financed
                // principal and the third shows the debt contract fees, both formatted to 2
                // decimals.
                MxBindings.bindSD(lbCanCountTwo.textProperty(), marginModel.getAccDisModel().notReturnMoneyProperty(), 2);
                lbCanTwo.setText("融资负债本金");
                MxBindings.bindSD(lbCanCountThree.textProperty(), marginModel.getAccDisModel().debtContractsProperty(), 2);
                lbCanThree.setText("负债合约息费(可还)");
                canReturnCol.setText("可用数量");
                // The third column argument is debtContractsCol. Since it is outside visList, this
                // case is one of the places where it is made visible.
                showTreeTableCol(canReturnCol, null, debtContractsCol);

                if (!stkPaneCommon.getChildren().contains(hboxMoney)) {
                    stkPaneCommon.getChildren().add(hboxMoney);
                    amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
                }

                btnOrder.setText(INS_APPROVE.equals(getBtnNamePrefix()) || INS_EXECUTE.equals(getBtnNamePrefix()) ? getBtnNamePrefix() : getBtnNamePrefix() + "卖券还款");
                lbPriceMoney.setText("价格");
                lbCanTwo.setVisible(true);
                lbCanCountTwo.setVisible(true);
                lbCanCountThree.setVisible(true);
                CssUtils.removeStyleClass(btnOrder, "btnRed");
                break;

            case ("13"):// 现券还券

                panelType = "margin_voucher";
                MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canReturnQuantProperty());
                lbCanOne.setText("可还数量");
                MxBindings.bindSi(lbCanCountTwo.textProperty(), marginModel.getAccDisModel().notReturnQuantProperty());
                lbCanTwo.setText("融券负债数量");

                canReturnCol.setText("可还数量");
                notReturnCol.setText("融券负债金额");

                showTreeTableCol(canReturnCol, notReturnCol, null);
                debtContractsCol.setVisible(false);

                if (!stkPaneCommon.getChildren().contains(hboxMoney)) {
                    stkPaneCommon.getChildren().add(hboxMoney);
                    amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
                }

                btnOrder.setText(INS_APPROVE.equals(getBtnNamePrefix()) || INS_EXECUTE.equals(getBtnNamePrefix()) ? getBtnNamePrefix() : getBtnNamePrefix() + "现券还券");
                lbPriceMoney.setText("价格");
                lbCanTwo.setVisible(true);
                lbCanCountTwo.setVisible(true);

                // Collateral repayment forces the price-type combo to the entry whose raw code is
                // "50", which hideShow pairs with the limited-price sub-combo.
                for (MxNode mxNode : cmbPriceType.getItems()) {
                    if ("50".equals(mxNode.getRaw())) {
                        cmbPriceType.getSelectionModel().select(mxNode);
                        break;
                    }
                }

                CssUtils.addStyleClass(btnOrder, "btnRed");
                break;

            case ("6"): // 融券卖出
                panelType = "margin_trade";
                MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canMetalProperty());
                lbCanOne.setText("可融券卖出数量");
                canMetalCol.setText("可融券卖出数量");
                showTreeTableCol(canMetalCol, null, null);
                debtContractsCol.setVisible(false);

                if (!stkPaneCommon.getChildren().contains(hboxMoney)) {
                    stkPaneCommon.getChildren().add(hboxMoney);
                    amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
                }

                btnOrder.setText(INS_APPROVE.equals(getBtnNamePrefix()) || INS_EXECUTE.equals(getBtnNamePrefix()) ? getBtnNamePrefix() : getBtnNamePrefix() + "融券卖出");
                lbPriceMoney.setText("价格");
                lbCanCountTwo.textProperty().unbind();
                lbCanTwo.setVisible(false);
                lbCanCountTwo.setVisible(false);
                CssUtils.removeStyleClass(btnOrder, "btnRed");
                break;

            case ("14"):// 现金还款
                panelType = "margin_cash";
                MxBindings.bindSD(lbCanCount.textProperty(), marginModel.getAccDisModel().notReturnMoneyProperty(), 2);
                lbCanOne.setText("融资负债本金");
                MxBindings.bindSD(lbCanCountTwo.textProperty(), marginModel.getAccDisModel().canReturnMoneyProperty(), 2);
                lbCanTwo.setText("可用金额");
                MxBindings.bindSD(lbCanCountThree.textProperty(), marginModel.getAccDisModel().debtContractsProperty(), 2);
                lbCanThree.setText("负债合约息费(可还)");

                canReturnMoneyCol.setText("可用金额");
                notReturnMoneyCol.setText("融资负债本金");

                showTreeTableCol(canReturnMoneyCol, null, debtContractsCol);

                // Cash repayment works without a security, so the current security is cleared
                // here. valid() skips the code and suspension checks for "14".
                doChange(null, "");
                btnOrder.setText(INS_APPROVE.equals(getBtnNamePrefix()) || INS_EXECUTE.equals(getBtnNamePrefix()) ? getBtnNamePrefix() : getBtnNamePrefix() + "直接还款");
                lbPriceMoney.setText("金额");
                txtCode.setText("");
                // amtMag's visibility is bound, and setting a bound property throws, so it is
                // unbound before being hidden.
                stkPaneCommon.getChildren().remove(hboxMoney);

                amtMag.visibleProperty().unbind();
                amtMag.setVisible(false);
                lbCanTwo.setVisible(true);
                lbCanCountTwo.setVisible(true);

                // As in case "13", cash repayment selects the price-type entry with raw code "50".
                for (MxNode mxNode : cmbPriceType.getItems()) {
                    if ("50".equals(mxNode.getRaw())) {
                        cmbPriceType.getSelectionModel().select(mxNode);
                        break;
                    }
                }
                CssUtils.addStyleClass(btnOrder, "btnRed");
                break;

            case ("8"):// 买券还券
                panelType = "margin_pos_buy_payoff";
                MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canBuyProperty());
                lbCanOne.setText("可买数量");
                MxBindings.bindSi(lbCanCountTwo.textProperty(), marginModel.getAccDisModel().notReturnQuantProperty());
                lbCanTwo.setText("融券负债数量");
                canBuyCol.setText("可买数量");
                notReturnCol.setText("融券负债数量");

                showTreeTableCol(canBuyCol, notReturnCol, posBuyavailableCol);
                debtContractsCol.setVisible(false);

                if (!stkPaneCommon.getChildren().contains(hboxMoney)) {
                    stkPaneCommon.getChildren().add(hboxMoney);
                    amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
                }

                btnOrder.setText(INS_APPROVE.equals(getBtnNamePrefix()) || INS_EXECUTE.equals(getBtnNamePrefix()) ? getBtnNamePrefix() : getBtnNamePrefix() + "买券还券");
                lbPriceMoney.setText("价格");

                lbCanTwo.setVisible(true);
                lbCanCountTwo.setVisible(true);

                CssUtils.addStyleClass(btnOrder, "btnRed");
                break;

            case ("10"): // 担保品划入
                panelType = "margin_transfer";
                // For collateral transfers, the transfer quantity field shows and edits the model
                // count directly, so valid() and order() see the typed amount through marginModel.
                MxBindings.bindSI(txtTransfer.textProperty(), marginModel.countProperty());
                showTreeTableCol(null, null, null);
                debtContractsCol.setVisible(false);

                btnOrder.setText(INS_APPROVE.equals(getBtnNamePrefix()) || INS_EXECUTE.equals(getBtnNamePrefix()) ? getBtnNamePrefix() : getBtnNamePrefix() + "担保品划入");
                lbTransferQty.setText("划入数量");
                break;

            case ("11"): // 担保品划出
                panelType = "margin_transfer";
                MxBindings.bindSI(txtTransfer.textProperty(), marginModel.countProperty());
                showTreeTableCol(null, null, null);
                debtContractsCol.setVisible(false);

                btnOrder.setText(INS_APPROVE.equals(getBtnNamePrefix()) || INS_EXECUTE.equals(getBtnNamePrefix()) ? getBtnNamePrefix() : getBtnNamePrefix() + "担保品划出");
                lbTransferQty.setText("划出数量");
                break;

            default:
                break;
        }
        // Resets the order count each time the business type changes, so a quantity entered for
        // one type is never submitted under another.
        marginModel.setCount(0L);
        vboxCompent.getChildren().setAll(panelMap.get(panelType));

        // Focus, the code-name check and column resizing are deferred until the new rows have been
        // laid out.
        Platform.runLater(() -> {
            vboxCompent.requestFocus();
            check();
            TableUtils.autoResizeColumns(acctTreeTable);
        });

    }

    /**
     * Only STOCK, BOND and FUND reference items feed the code suggestions.
     */
    protected Collection<RefItem> getRefItems() {
        return refMng.getItems("STOCK", "BOND", "FUND");
    }

    /**
     * Wires every order-entry control to the model. Later bindings depend on earlier ones: cmbType
     * must be bound before the button text is read, and the count-strategy visibility bindings
     * assume countStg's items are set.
     */
    protected void initControls() {
        secCvt = of.create(SecConverter.class);
        spCode.clearSuggestions();
        spCode.addPossibleSuggestions(getRefItems());
        // When autocompletion reports a new code, the security change, table refresh and layout
        // run on the FX thread.
        autoCompletionNormal = Search.bindAutoCompletion(txtCode, spCode, secCvt);
        autoCompletionNormal.changedProperty().addListener((ChangeListener) (ob, oldV, newV) -> {
            Platform.runLater(() -> {
                onSecurityChange(txtCode, (String) newV);
                refreshTable();
                layout();
            });
        });
        txtCode.setTextFormatter(new TextFormatter(new SecFilter("[A-Za-z0-9]*", 6)));
        txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            codeKeyPress(event);
        });
        // Losing focus with text in the field runs check(). Gaining focus selects all the text.
        txtCode.focusedProperty().addListener((ChangeListener) (ob, old, newV) -> {
            loseFocus(((Boolean) newV).booleanValue());
        });
        // The code field and the name label are the model's security and name, so doChange and
        // check() can update them through either side.
        txtCode.textProperty().bindBidirectional(marginModel.securityProperty());
        lbName.textProperty().bindBidirectional(marginModel.nameProperty());

        // 交易属性: 委托类型 方式
        cmbPriceType.setItems(marginModel.getPriceStg().getNodes());
        cmbPriceType.valueProperty().bindBidirectional(marginModel.priceStgProperty());
        // Any price-type change clears both price editors and updates which sub-type combo is
        // visible.
        cmbPriceType.valueProperty().addListener((InvalidationListener) ob -> onPriceTypeChange());

        // 限价类型
        cmbPriceTypeLimited.setItems(marginModel.getPriceTypeLimitedStg().getNodes());
        cmbPriceTypeLimited.valueProperty().bindBidirectional(marginModel.priceTypeLimitedStgProperty());
        cmbPriceTypeLimited.valueProperty().addListener((ChangeListener) (ob, old, newV) -> {
            onPriceTypeLimitedChange((MxNode) newV);
        });

        // 市价类型
        cmbPriceTypeMkt.setItems(marginModel.getPriceTypeMktStg().getNodes());
        cmbPriceTypeMkt.valueProperty().bindBidirectional(marginModel.priceTypeMktStgProperty());

        // 盘口价类型
        cmbPriceTypeBidAsk.setItems(marginModel.getPriceTypeBidAskStg().getNodes());
        cmbPriceTypeBidAsk.valueProperty().bindBidirectional(marginModel.priceTypeBidAskStgProperty());

        // 盘后限价
        cmbPriceTypeAfterHours.setItems(marginModel.getPriceTypeAfterHours().getNodes());
        cmbPriceTypeAfterHours.valueProperty().bindBidirectional(marginModel.priceTypeAfterHoursProperty());

        // 业务分类
        cmbType.setItems(marginModel.getBusinessType().getNodes());
        // The listener is added before the bidirectional bind. Binding copies the model's value
        // into the combo, so reloadComponent can already run here when the two values differ.
        cmbType.valueProperty().addListener((InvalidationListener) ob -> reloadComponent());
        cmbType.valueProperty().bindBidirectional(marginModel.businessTypeProperty());
        // Reads the selected business item directly, so this relies on the binding above having
        // put a value in cmbType.
        btnOrder.setText(
                new StringBuilder().append(getBtnNamePrefix()).append(cmbType.getSelectionModel().getSelectedItem().getValue()).toString());

        ctrlPrice.ctrl(priceSpn);
        // The editor text and the model price are bound, so typing a price updates the model and
        // setPrice updates the editor.
        MxBindings.bindSD(priceSpn.getEditor().textProperty(), marginModel.priceProperty());
        priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            priceKeyPress(event);
        });
        priceSpn.getEditor().setOnMouseClicked(event -> {
            preModel.selectTwoOrAllPriceDecimal();
        });
        // Starts with a blank price editor after the binding has run.
        priceSpn.getEditor().setText("");

        // 保护价格
        ctrlPrice.ctrl(protectedPriceSpn);
        MxBindings.bindSD(protectedPriceSpn.getEditor().textProperty(), marginModel.priceProtectedProperty());
        protectedPriceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            priceKeyPress(event);
        });
        protectedPriceSpn.getEditor().setOnMouseClicked(event -> {
            preModel.selectTwoOrAllPriceDecimal();
        });
        protectedPriceSpn.getEditor().setText("");

        // Disable and visibility bindings for the price spinners have to be set up before the
        // model's price strategy changes at runtime.
        priceDisableBind();
        priceVisibleBind();

        SpinnerUtils.arrowsStyle(priceSpn);
        SpinnerUtils.arrowsStyle(protectedPriceSpn);
        SpinnerUtils.arrowsStyle(quantitySpn);
        SpinnerUtils.arrowsStyle(moneySpn);

        TextFieldUtils.showMagnitude(amtMag, moneySpn.getEditor());
        TextFieldUtils.showMagnitude(qtyMag, quantitySpn.getEditor());
        TextFieldUtils.showMagnitude(priceMag, priceSpn.getEditor());
        TextFieldUtils.showMagnitude(protectedPriceMag, protectedPriceSpn.getEditor());

        setPriceUnit();

        // Default "can" label before any business type is applied. reloadComponent rebinds it per
        // type.
        MxBindings.bindSi(lbCanCount.textProperty(), marginModel.getAccDisModel().canBuyProperty());

        ctrlCount.ctrl(quantitySpn);
        quantityDisableBind();
        MxBindings.bindSI(quantitySpn.getEditor().textProperty(), marginModel.countProperty());
        // Quantity key handling is deferred to a later FX pulse instead of running inside the
        // event filter.
        quantitySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> Platform.runLater(() -> quantityKeyPress(event)));
        quantitySpn.getEditor().setOnMouseClicked(event -> quantitySpn.getEditor().selectAll());

        countStg.setItems(marginModel.getCountStg().getNodes());
        countStg.valueProperty().addListener((ChangeListener) (ob, old, now) -> {
            onCountStgChange();
        });
        countStg.valueProperty().bindBidirectional(marginModel.countStgProperty());
        countStg.addEventFilter(KeyEvent.KEY_RELEASED, event -> cmbStgKeyPress(event));

        // The count-strategy raw code picks the input shown: "1" shows the per-level counts box,
        // "5" the money box, and "2", "3", "4", "6", "7", "8" and "9" the percentage box. A null
        // strategy hides all of them.
        hboxCounts.visibleProperty().bind(Bindings.createBooleanBinding(() -> marginModel.getCountStg() == null ? false : marginModel.getCountStg().is("1"), marginModel.countStgProperty()));
        hboxPer.visibleProperty()
                .bind(Bindings.createBooleanBinding(() -> marginModel.getCountStg() == null ? false
                        : marginModel.getCountStg().is("3") || marginModel.getCountStg().is("2") || marginModel.getCountStg().is("4") || marginModel.getCountStg().is("6") || marginModel.getCountStg().is("7") || marginModel.getCountStg().is("8") || marginModel.getCountStg().is("9"),
                        marginModel.countStgProperty()));
        // The percentage field is restricted by TextFieldUtils.setLess100 and bound to the model's
        // count percentage with decimals.
        TextFieldUtils.setLess100(txtPerCount);
        MxBindings.bindSD(txtPerCount.textProperty(), marginModel.countPerProperty());

        // hboxMoney is visible only for strategy "5". amtMag follows it through the binding that
        // reloadComponent adds and removes.
        hboxMoney.visibleProperty().bind(
                Bindings.createBooleanBinding(() -> marginModel.getCountStg() == null ? false : marginModel.getCountStg().getRaw().equals("5"), marginModel.countStgProperty()));
        amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
        ctrlMoney.ctrl(moneySpn);
        moneySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            quantityKeyPress(event);
        });
        txtPerCount.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            quantityKeyPress(event);
        });
        MxBindings.bindSDTwoScale(moneySpn.getEditor().textProperty(), marginModel.moneyProperty());
        // Sets the initial money text, with thousands separators and 2 decimals, from the model
        // value.
        moneySpn.getEditor().setText(String.format("%1$,.2f", marginModel.getMoney()));

        // Each summary row appears only for its own strategy code: "5" commission amount, "2"
        // total asset, "3" can buy, "4" can sell, "6" liabilities, "7" available rate, "8"
        // meltable, "9" margin can-sell.
        hboxCommAmount.visibleProperty()
                .bind(Bindings.createBooleanBinding(() -> marginModel.getCountStg() == null ? false : marginModel.getCountStg().getRaw().equals("5"), marginModel.countStgProperty()));
        hboxTotalAsset.visibleProperty()
                .bind(Bindings.createBooleanBinding(() -> marginModel.getCountStg() == null ? false : marginModel.getCountStg().getRaw().equals("2"), marginModel.countStgProperty()));
        hboxCanbuy.visibleProperty()
                .bind(Bindings.createBooleanBinding(() -> marginModel.getCountStg() == null ? false : marginModel.getCountStg().getRaw().equals("3"), marginModel.countStgProperty()));
        hboxCansell.visibleProperty()
                .bind(Bindings.createBooleanBinding(() -> marginModel.getCountStg() == null ? false : marginModel.getCountStg().getRaw().equals("4"), marginModel.countStgProperty()));

        hboxLiabilities.visibleProperty()
                .bind(Bindings.createBooleanBinding(() -> marginModel.getCountStg() == null ? false : marginModel.getCountStg().getRaw().equals("6"), marginModel.countStgProperty()));
        hboxAvlRate.visibleProperty()
                .bind(Bindings.createBooleanBinding(() -> marginModel.getCountStg() == null ? false : marginModel.getCountStg().getRaw().equals("7"), marginModel.countStgProperty()));
        hboxMeltable.visibleProperty()
                .bind(Bindings.createBooleanBinding(() -> marginModel.getCountStg() == null ? false : marginModel.getCountStg().getRaw().equals("8"), marginModel.countStgProperty()));
        hboxMarginCansell.visibleProperty()
                .bind(Bindings.createBooleanBinding(() -> marginModel.getCountStg() == null ? false : marginModel.getCountStg().getRaw().equals("9"), marginModel.countStgProperty()));

        CssUtils.addStyleClass(btnOrder, "btnRed");
        // Double-clicking the "can" labels copies their value into the count or price, as handled
        // by setLabelOne and setLabelTwo.
        lbCanCount.setOnMouseClicked(event -> setLabelOne(event));
        lbCanCountTwo.setOnMouseClicked(event -> setLabelTwo(event));

        // The transfer fields accept a non-negative decimal with no leading zero before other
        // digits: "0.5" and "12." pass, "012" does not. The can-transfer field is display-only.
        txtCanTransfer.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,})?$", 16));
        txtTransfer.setTextFormatter(new MxFormatter("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,})?$", 16));
        txtCanTransfer.setEditable(false);
        // From now on each new fund-account selection reloads the securities-account combo. A null
        // selection is ignored.
        cmbFundAccount.getSelectionModel().selectedItemProperty().addListener((ob, oldValue, newValue) -> {
            if (newValue != null)
                selectSecAccount(newValue);
        });
    }

    /**
     * Fills the securities-account combo for the given fund account. If a security with a
     * non-empty code is loaded, only accounts on that security's market are listed. Otherwise only
     * XSHE and XSHG accounts are listed. The first one is then selected. An account with no
     * entries leaves the combo unchanged.
     */
    protected void selectSecAccount(FundAccount account) {
        List<SecAccount> list = accountMap.get(account);
        if (list == null || list.isEmpty())
            return;
        ObservableList<SecAccount> ccsSecAccounts = FxUtils.newList();
        if (marginModel.getMI().getRefItem() != null && !marginModel.getMI().getRefItem().getCode().isEmpty()) {
            ccsSecAccounts.addAll(list.stream().filter(item -> marginModel.getMI().getRefItem().getMarket().equals(item.getExchange().getRaw())).collect(Collectors.toList()));
        } else {
            ccsSecAccounts.addAll(list.stream().filter(item -> ("XSHE".equals(item.getExchange().getRaw()) || "XSHG".equals(item.getExchange().getRaw()))).collect(Collectors.toList()));
        }
        cmbSecAccount.getItems().clear();
        cmbSecAccount.setItems(ccsSecAccounts);
        cmbSecAccount.getSelectionModel().select(0);
    }

    /**
     * Redraws both depth tables and the account tree after a security change without rebuilding
     * their items.
     */
    protected void refreshTable() {
        tableMarketBuy.refresh();
        tableMarketSell.refresh();
        acctTreeTable.refresh();
    }

    /**
     * Updates the transferable quantity. It needs both a loaded security and a selected securities
     * account. Transfer-in ("10") uses the credit position model's can-sell for that account.
     * Transfer-out ("11") needs exactly one selected distribution row and looks up the transfer
     * map with a comma-joined key. With sec id A1, code 000001, market XSHE and type STOCK, that
     * key is "A1,000001,XSHE,STOCK".
     */
    @FXML
    protected void refresh() {
        if (marginModel.getMI().getRefItem() == null) {
            return;
        }
        if (cmbSecAccount.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        String type = marginModel.getCurrentTradeType();
        if ("10".equals(type)) {
            double canSell = ccsPositionModel.getCanSell(cmbSecAccount.getSelectionModel().getSelectedItem(), marginModel.getMI().getRefItem().getCode());
            txtCanTransfer.setText(Double.toString(canSell));
        } else if ("11".equals(type)) {
            if (marginModel.getAccDisModel().getSelectedNum() == 1) {
                MarginAccountDistribution selectSecAccount = marginModel.getAccDisModel().getSelectSecAccount();
                if (selectSecAccount == null) {
                    txtCanTransfer.setText("0");
                    return;
                }

                // The key order (securities account, code, market, type) must match the keys in
                // marginPositionModel's transfer map. A missing entry shows "0".
                String key = String.join(",", selectSecAccount.getSecAcc().getInverstorSecId(), marginModel.getMI().getRefItem().getCode(), marginModel.getMI().getRefItem().getMarket(),
                        marginModel.getMI().getRefItem().getType());
                Double qty = marginPositionModel.getMapTransferList().get(key);
                if (qty != null) {
                    txtCanTransfer.setText(StringUtils.formatDouble(qty));
                } else {
                    txtCanTransfer.setText("0");
                }
            } else {
                txtCanTransfer.setText("0");
            }

        }
    }

    /**
     * On a double-click, copies the first "can" label into the order. Commas are stripped first
     * ("1,200" becomes 1200). Business "14" shows money, so its value goes into the price. Every
     * other listed type sets the count. Types not listed, such as transfers, are ignored.
     */
    protected void setLabelOne(MouseEvent event) {
        if (event.getClickCount() == 2 && marginModel.getBusinessType() != null) {
            String type = marginModel.getBusinessType().getRaw();
            switch (type) {
                case "1":
                case "2":
                case "3":
                case "6":
                    String count = lbCanCount.getText().replaceAll(",", "");
                    if (!StringUtils.isEmpty(count)) {
                        setCount(Long.valueOf(count));
                    }
                    break;
                case "5":
                    String canReturnCount = lbCanCount.getText().replaceAll(",", "");
                    if (!StringUtils.isEmpty(canReturnCount)) {
                        setCount(Long.valueOf(canReturnCount));
                    }
                    break;
                case "8":
                    String canBuyCount = lbCanCount.getText().replaceAll(",", "");
                    if (!StringUtils.isEmpty(canBuyCount)) {
                        setCount(Long.valueOf(canBuyCount));
                    }
                    break;
                case "13":
                    String canReturnCountOne = lbCanCount.getText().replaceAll(",", "");
                    if (!StringUtils.isEmpty(canReturnCountOne)) {
                        setCount(Long.valueOf(canReturnCountOne));
                    }
                    break;
                case "14":
                    String canReturnMoney = lbCanCount.getText().replaceAll(",", "");
                    if (!StringUtils.isEmpty(canReturnMoney)) {
                        setPrice(Double.valueOf(canReturnMoney));
                    }
                    break;
            }
        }
    }

    /**
     * Handles a double-click on the second "can" label. For "8" and "13" it holds a short-position
     * quantity that becomes the count. For "14" it holds the available cash that becomes the
     * price.
     */
    protected void setLabelTwo(MouseEvent event) {
        if (event.getClickCount() == 2 && marginModel.getBusinessType() != null) {
            String type = marginModel.getBusinessType().getRaw();
            switch (type) {
                case "8":
                    String noReturnCount = lbCanCountTwo.getText().replaceAll(",", "");
                    if (!StringUtils.isEmpty(noReturnCount)) {
                        setCount(Long.valueOf(noReturnCount));
                    }
                    break;
                case "13":
                    String noReturnCountTwl = lbCanCountTwo.getText().replaceAll(",", "");
                    if (!StringUtils.isEmpty(noReturnCountTwl)) {
                        setCount(Long.valueOf(noReturnCountTwl));
                    }
                    break;
                case "14":
                    String canReturnMoney = lbCanCountTwo.getText().replaceAll(",", "");
                    if (!StringUtils.isEmpty(canReturnMoney)) {
                        setPrice(Double.valueOf(canReturnMoney));
                    }
            }
        }
    }

    /**
     * Builds the two depth tables from mktItem's handicap lists. Picking a row copies its price
     * through onItemSelected. The same method binds the latest, up-limit and down-limit labels so
     * that clicking them sets the price and they hide when there is no quote.
     */
    protected void createMarketTable() {
        // Buy rows are numbered from their list position plus one, so the first row reads "买" plus
        // numToChinese(1).
        indexBuy.setCellValueFactory(p -> {
            return new ReadOnlyStringWrapper(new StringBuilder().append("买").append(StringUtils.numToChinese(tableMarketBuy.getItems().indexOf(p.getValue()) + 1)).toString());
        });
        mktBuyPrice.setCellFactory(cell -> new PriceCell(mktItem));
        mktBuyPrice.setCellValueFactory(cell -> cell.getValue().priceStrProperty());

        colBuyCount.setCellFactory(cell -> new HandicapCountCell(mktItem));
        colBuyCount.setCellValueFactory(cell -> cell.getValue().countProperty());

        colSellOrder.setCellFactory(cell -> new HandicapOrderCell(mktItem));
        colBuyOrder.setCellFactory(cell -> new HandicapOrderCell(mktItem));

        colSellOrder.setCellValueFactory(cell -> cell.getValue().orderProperty());
        colBuyOrder.setCellValueFactory(cell -> cell.getValue().orderProperty());

        tableMarketBuy.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
            onItemSelected(now);
        });
        tableMarketBuy.setItems(mktItem.getListBuyHandicap());
        tableMarketBuy.setPlaceholder(new Label());

        // Sell rows count down from the list size. With 5 rows, index 0 reads numToChinese(5) and
        // index 4 reads numToChinese(1), so the level nearest the trade price sits at the bottom.
        indexSell.setCellValueFactory(p -> {
            return new ReadOnlyStringWrapper(new StringBuilder().append("卖").append(StringUtils.numToChinese(tableMarketSell.getItems().size() - tableMarketSell.getItems().indexOf(p.getValue()))).toString());
        });
        mktSellPrice.setCellFactory(cell -> new PriceCell(mktItem));
        mktSellPrice.setCellValueFactory(cell -> cell.getValue().priceStrProperty());

        colSellCount.setCellFactory(cell -> new HandicapCountCell(mktItem));
        colSellCount.setCellValueFactory(cell -> cell.getValue().countProperty());

        tableMarketSell.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
            onItemSelected(now);
        });
        // A sorted view that puts higher level indexes first, so the sell table lists the furthest
        // level at the top.
        tableMarketSell.setItems(mktItem.getListSellHandicap().sorted((h1, h2) -> {
            return h1.getIndex() > h2.getIndex() ? -1 : 1;
        }));
        tableMarketSell.setPlaceholder(new Label());

        lbLatest.setOnMouseClicked(event -> setPrice(mktItem.getNowPrice()));
        lbUpLimit.setOnMouseClicked(event -> setPrice(mktItem.getUpLimitPrice()));
        lbDownLimit.setOnMouseClicked(event -> setPrice(mktItem.getDownLimitPrice()));

        // The latest price and change rate hide when the price is 0.0 or the snapshot is cleared,
        // and are recomputed on each mktItem change.
        lbLatest.visibleProperty().bind(Bindings.createBooleanBinding(() -> mktItem.getNowPrice() != 0.0 && !mktItem.isClear(), mktItem.changedProperty()));
        lbRate.visibleProperty().bind(Bindings.createBooleanBinding(() -> mktItem.getNowPrice() != 0.0 && !mktItem.isClear(), mktItem.changedProperty()));
        CssUtils.makeRise(lbUpLimit);

        CssUtils.makeFall(lbDownLimit);

        // The limit prices also hide for bonds, for an invalid reference and for a zero limit.
        lbUpLimit.visibleProperty()
                .bind(Bindings.createBooleanBinding(() -> !mktItem.isClear() && !marginModel.isBond() && marginModel.isValidRef() && mktItem.getUpLimitPrice() != 0.0, mktItem.changedProperty()));
        lbDownLimit.visibleProperty()
                .bind(Bindings.createBooleanBinding(() -> !mktItem.isClear() && !marginModel.isBond() && marginModel.isValidRef() && mktItem.getDownLimitPrice() != 0.0, mktItem.changedProperty()));

        MxBindings.percentBinding(lbRate.textProperty(), mktItem.pctProperty(), 2);

        Tooltip tooltip = new Tooltip();
        tooltip.textProperty().bind(lbRate.textProperty());
        lbRate.setTooltip(tooltip);

        // Each change in the percent value recolours the latest price against the close and the
        // rate by its sign.
        mktItem.pctProperty().addListener(obs -> {
            CssUtils.checkPrice(lbLatest, mktItem.getClosePrice(), mktItem.getNowPrice());
            CssUtils.checkPct(lbRate, mktItem.pctProperty().getValue());
        });

    }

    /**
     * Configures the account distribution tree. Top-level rows are fund accounts and their
     * children are securities accounts. Most number columns read values from the fund account, and
     * a row without an account shows a fixed 0.0. The root comes from the distribution model and
     * is hidden, and only the checkbox, weight and amount columns stay editable.
     */
    protected void createAcctTree() {
        cmbDist.setItems(marginModel.getDistStg().getNodes());
        cmbDist.valueProperty().bindBidirectional(marginModel.distStgProperty());

        cmbAccFilter.setItems(marginModel.getAccFilterStg().getNodes());
        cmbAccFilter.valueProperty().bindBidirectional(marginModel.accFilterStgProperty());
        // The custom account-count box is hidden only when the account filter's raw code is "1".
        hBoxPartlyAccCount.visibleProperty()
                .bind(Bindings.createBooleanBinding(() -> !marginModel.getAccFilterStg().getRaw().equals("1"), marginModel.accFilterStgProperty()));

        MxBindings.bindSI(lbSecAccCount.textProperty(), marginModel.getAccDisModel().effectiveSecAccCountProperty());
        MxBindings.bindSI(textAccCount.textProperty(), marginModel.getAccDisModel().customSecAccCountProperty());

        // Limits the custom account count against the model's effective securities-account count.
        textAccCount.setTextFormatter(new TextFormatter(new TradeAcctCountFilter(true, 9, marginModel.getAccDisModel().effectiveSecAccCountProperty())));

        txtSearch.textProperty().bindBidirectional(marginModel.getAccDisModel().searchSecProperty());
        txtSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]+", 16));

        accountCol.setCellValueFactory(data -> data.getValue().getValue().accProperty());
        accountCol.setCellFactory(p -> {
            return new AccountCollapseCell<MarginAccountDistribution>();
        });

        secAcctCol.setCellValueFactory(data -> data.getValue().getValue().secAccProperty());
        // Rows with no fund account get a fresh constant 0.0 property instead of a live value.
        availableCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0.0) : data.getValue().getValue().getAcc().availableNewXtProperty());
        availableCol.setCellFactory(p -> new MoneyCell(2));

        posBuyavailableCol.setCellValueFactory(data -> {
            return data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0.0) : data.getValue().getValue().getAcc().posBuyAvlXtProperty();
        });
        posBuyavailableCol.setCellFactory(p -> new MoneyCell(2));

        canReturnMoneyCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0.0) : data.getValue().getValue().getAcc().availableNewXtProperty());
        canReturnMoneyCol.setCellFactory(p -> new MoneyCell(2));

        availableColMargin.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0.0) : data.getValue().getValue().getAcc().marginAvlNewXtProperty());
        availableColMargin.setCellFactory(p -> new MoneyCell(2));

        canBuyCol.setCellValueFactory(data -> data.getValue().getValue().canBuyProperty());
        canBuyCol.setCellFactory(p -> new NumberTreeTableCell());

        canSellCol.setCellValueFactory(data -> data.getValue().getValue().canSellProperty());
        canSellCol.setCellFactory(p -> new NumberTreeTableCell());

        canReturnCol.setCellValueFactory(data -> data.getValue().getValue().canReturnCountProperty());
        canReturnCol.setCellFactory(p -> new NumberTreeTableCell());

        notReturnCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0.0) : data.getValue().getValue().notReturnCountProperty());
        notReturnCol.setCellFactory(p -> new NumberTreeTableCell());

        notReturnMoneyCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0.0) : data.getValue().getValue().notReturnPriceProperty());
        notReturnMoneyCol.setCellFactory(p -> new MoneyCell(2));

        debtContractsCol.setCellValueFactory(
                data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0.0) : data.getValue().getValue().debtContractsProperty());
        debtContractsCol
                .setCellFactory(p -> new MoneyCell(2));

        canMetalCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0.0) : data.getValue().getValue().canMeltableCountProperty());
        canMetalCol.setCellFactory(p -> new NumberTreeTableCell());

        assetCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0.0) : data.getValue().getValue().getAcc().totalAssetNewXtProperty());
        assetCol.setCellFactory(p -> new MoneyCell(2));

        ftotalDebtsCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0.0) : data.getValue().getValue().getAcc().ftotalDebtsNewXtProperty());
        ftotalDebtsCol.setCellFactory(p -> new MoneyCell(2));

        dtotalDebtsCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0.0) : data.getValue().getValue().getAcc().dtotalDebtsNewXtProperty());
        dtotalDebtsCol.setCellFactory(p -> new MoneyCell(2));

        fcreditAvlCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0.0) : data.getValue().getValue().getAcc().fcreditAvlNewXtProperty());
        fcreditAvlCol.setCellFactory(p -> new MoneyCell(2));

        dcreditAvlCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0.0) : data.getValue().getValue().getAcc().dcreditAvlNewXtProperty());
        dcreditAvlCol.setCellFactory(p -> new MoneyCell(2));

        weightCol.setCellValueFactory(data -> data.getValue().getValue().weightProperty());
        weightCol.setCellFactory(p -> new WeightCell(0));

        amountCol.setCellValueFactory(data -> data.getValue().getValue().countProperty());
        amountCol.setCellFactory(p -> new NumberTreeTableCell());

        checkBoxCol.setCellFactory(checkBoxFactory);

        // Shows the model's root directly, so adding or removing accounts in the model shows up in
        // the tree without copying.
        acctTreeTable.setRoot(marginModel.getAccDisModel().getRoot());
        acctTreeTable.setShowRoot(false);
        acctTreeTable.sort();
        acctTreeTable.refresh();
        acctTreeTable.setPlaceholder(new Label());
        acctTreeTable.setEditable(true);

        // Turns off editing for the computed columns. Weight stays editable, gated per row by
        // WeightCell, and so do amount and the checkboxes.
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

        ContextMenu menu = new ContextMenu();
        MenuItem itemCopy = new MenuItem("复制");
        MenuItem itemRefresh = new MenuItem("刷新");
        menu.getItems().add(itemCopy);
        menu.getItems().add(itemRefresh);
        acctTreeTable.setContextMenu(menu);

        // Refresh reloads the distribution model. Copy writes the visible layout as tab-separated
        // text through copy().
        itemRefresh.setOnAction(event -> marginModel.getAccDisModel().refresh());
        itemCopy.setOnAction(event -> copy());

        acctTreeSupplement();
        TableUtils.autoResizeColumns(acctTreeTable);
    }

    /**
     * Enables the distribution combo only for count strategies "1" and "5". Every other strategy
     * disables it, and a null strategy leaves it as it is.
     */
    protected void acctTreeSupplement() {
        marginModel.countStgProperty().addListener((InvalidationListener) ob -> {
            if (marginModel.getCountStg() == null) {
                return;
            }
            String stg = marginModel.getCountStg().getRaw();
            if (stg.equals("1") || stg.equals("5")) {
                cmbDist.setDisable(false);
            } else {
                cmbDist.setDisable(true);
            }
        });

        TableUtils.orgnizeClmWidth(acctTreeTable);
    }

    /**
     * Rebinds the three price labels to the new reference item's price unit, then updates the
     * quantity unit. Runs on the FX thread after the refItem property changes.
     */
    protected void onRefChange() {

        TradeBindings.priceBinding(lbUpLimit.textProperty(), mktItem.upLimitPriceProperty(), mktItem.getRefItem().priceUnitProperty());
        TradeBindings.priceBinding(lbDownLimit.textProperty(), mktItem.downLimitPriceProperty(), mktItem.getRefItem().priceUnitProperty());
        TradeBindings.priceBinding(lbLatest.textProperty(), mktItem.nowPriceProperty(), mktItem.getRefItem().priceUnitProperty());

        changeUnit();
    }

    /**
     * Sets the count spinner's step to the security's buy unit and picks the unit word. A Shanghai
     * bond shows "手", other bonds "张", stocks "股", funds "份". Any other type leaves the label
     * blank.
     */
    protected void changeUnit() {

        lbUnit.setText("");
        ctrlCount.setUnit(mktItem.getRefItem().getBuyUnit());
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
    }

    /**
     * When the bid/ask price type is in use, the price is refreshed from the new quote before the
     * code is re-checked.
     */
    protected void onMktItemChange() {
        if (marginModel.isBidAskPrice()) {
            marginModel.setBidAskPrice();
        }
        check();
    }

    protected void onPriceTypeChange() {
        priceSpn.getEditor().clear();
        protectedPriceSpn.getEditor().clear();
        hideShow();
    }

    /**
     * Shows exactly one price sub-type combo. Raw "49" shows the market combo, "50" the limited
     * combo and "0" the bid/ask combo; any other code shows the after-hours combo. A null price
     * type changes nothing.
     */
    protected void hideShow() {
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

    protected void onCountStgChange() {

    }

    /**
     * Leaving the field with text re-checks the code. Focusing it selects the text later, because
     * selecting inside the focus change would be undone by the click that caused it.
     */
    protected void loseFocus(Boolean val) {
        if (val == false && txtCode.getText().length() > 0) {
            check();
        } else if (val == true) {
            Platform.runLater(() -> txtCode.selectAll());
        }

    }

    /**
     * Takes the RefItem that autocompletion left in the field's userData. Anything else becomes
     * null, which doChange treats as no security. The time doChange takes is logged.
     */
    protected void onSecurityChange(TextField txtCode, String newText) {
        this.txtCode.setText(txtCode.getText());
        RefItem refItem = null;
        Object obj = txtCode.getUserData();
        if (obj instanceof RefItem) {
            refItem = (RefItem) obj;
        }
        long beginChange = System.currentTimeMillis();
        doChange(refItem, newText);
        logger.info("dochange:" + (System.currentTimeMillis() - beginChange));
    }

    protected void setPrePrice() {
        // Market-price orders take the model's market price once per security. priceSettle becomes
        // true after a positive price arrives, which stops later refills until the security changes.
        if (marginModel.isMktPrice() && priceSettle == false) {
            marginModel.setMktPrice();
            if (marginModel.getPrice() > 0.0) {
                priceSettle = true;
            }
        } else if (marginModel.getPrice() > 0.0 || priceSpn.isDisabled() || priceSettle == true) {

        }

    }

    /**
     * Resets the panel for a new security. It sets the model's reference item, clears quantity and
     * price editors, applies the security's price scale, clears model state and resets
     * priceSettle. For transfers it re-filters securities accounts to the new market. Codes of six
     * or more characters are checked, and a valid reference also gets the repo rule and a preset
     * market price.
     */
    protected void doChange(RefItem refItem, String newText) {

        marginModel.getMI().setRefItem(refItem);
        quantitySpn.getEditor().clear();
        priceSpn.getEditor().clear();
        protectedPriceSpn.getEditor().clear();
        // The scale is taken from refItem only after the model accepts it as a valid reference, so
        // a null or unknown item keeps the previous scale.
        if (marginModel.isValidRef()) {
            ctrlPrice.setScale(refItem.getScale());
        }

        marginModel.clearAll();
        marginModel.onSecChange();
        priceSettle = false;
        if (refItem != null) {
            txtCode.textProperty().set(refItem.getCode());
        }

        // A transfer must use a securities account on the new security's market, so the account
        // list is rebuilt whenever the security changes on that panel.
        if ("margin_transfer".equals(panelType) && cmbFundAccount.getSelectionModel().getSelectedItem() != null) {
            selectSecAccount(cmbFundAccount.getSelectionModel().getSelectedItem());
        }
        txtCode.selectEnd();
        txtCode.deselect();
        // Shorter text is still being typed, so no name lookup is scheduled for it.
        if (newText.length() >= 6) {
            check();
        }

        if (marginModel.isValidRef()) {
            checkRepo();
            setPrePrice();
        }

        layout();
    }

    /**
     * For a REPO security the first count strategy is selected and the strategy combo is disabled.
     */
    protected void checkRepo() {
        if ("REPO".equals(marginModel.getValidRef().getType())) {
            countStg.getSelectionModel().selectFirst();
            countStg.setDisable(true);
        }
    }

    /**
     * Clears the price when the limited sub-type is raw "3". This only happens when getNode("3")
     * on the new node is non-null; a null node is ignored.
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

    /**
     * The quantity spinner accepts input only under count strategy "1". A null strategy leaves it
     * enabled.
     */
    protected void quantityDisableBind() {
        quantitySpn.disableProperty()
                .bind(Bindings.createBooleanBinding(() -> marginModel.getCountStg() == null ? false : !marginModel.getCountStg().is("1"), marginModel.countStgProperty()));
    }

    /**
     * The price spinner is disabled when the price type is neither limit nor after-hours, or is
     * unlimited, or when cash repayment "14" is used with any count strategy other than "5". It is
     * recomputed whenever the price strategy, limited sub-type, count strategy or business type
     * changes.
     */
    protected void priceDisableBind() {
        priceSpn.disableProperty().bind(Bindings.createBooleanBinding(
                () -> (!marginModel.isLimitPrice() && !marginModel.isAfterHoursPrice()) || marginModel.isUnlimited()
                        || (marginModel.getBusinessType() != null && marginModel.getCountStg() != null && !marginModel.getCountStg().is("5")
                                && "14".equals(marginModel.getBusinessType().getRaw())),
                marginModel.priceStgProperty(), marginModel.priceTypeLimitedStgProperty(), marginModel.countStgProperty(), marginModel.businessTypeProperty()));
    }

    /**
     * The price editor shows for no selection and for raw "0", "50" or "99". The protected-price
     * row shows only for market type "49" on a security the model reports as star, and it is also
     * recomputed on quote changes because star status depends on the loaded security.
     */
    protected void priceVisibleBind() {
        priceSpn.getEditor().visibleProperty().bind(Bindings.createBooleanBinding(() -> {
            if (cmbPriceType.getValue() == null) {
                return true;
            } else if (cmbPriceType.getValue().is("50") || cmbPriceType.getValue().is("0") || cmbPriceType.getValue().is("99")) {
                return true;
            } else {
                return false;
            }
        }, cmbPriceType.valueProperty()));
        hboxProtectedPriceSpn.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
            if (cmbPriceType.getValue() == null) {
                return false;
            } else if (cmbPriceType.getValue().is("49") && marginModel.isStar()) {
                return true;
            } else {
                return false;
            }
        }, cmbPriceType.valueProperty(), mktItem.changedProperty()));
    }

    /**
     * Updates the name label 500 ms after the call on a daemon timer that cancels itself after one
     * run, so each call uses its own one-shot thread. An invalid or unnamed reference shows
     * "无效代码", a suspended security shows its status, and otherwise the name is shown. The label
     * changes through Platform.runLater.
     */
    protected void check() {
        Timer timer = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();

                if (txtCode.getText().length() < 6) {
                    btnOrder.setDisable(false);
                    return;
                }
                RefItem ref = mktItem.getRefItem();
                Platform.runLater(() -> {
                    if (ref == null || ref.getName().equals("") || marginModel.getValidRef() == null) {
                        lbName.setText("无效代码");
                        btnOrder.setDisable(false);
                    } else {

                        if (mktItem.getStop().getValue()) {
                            lbName.setText(mktItem.getStatus());
                            btnOrder.setDisable(false);
                        } else {
                            lbName.setText(ref.getName());
                            btnOrder.setDisable(false);
                        }
                    }
                });
            }
        };
        timer.schedule(task, 500);
    }

    protected void setPriceUnit() {
        lbUnit.setText("股");
    }

    /**
     * Runs the order checks in a fixed order. The first failing alert.check stops validation with
     * false. Transfers need at most one selected account and a non-zero quantity. Cash repayment
     * "14" skips the code and suspension checks. Price is checked for non-transfer types, and at
     * least one account must be selected.
     */
    public boolean valid() {

        String type = marginModel.getBusinessType().getRaw();
        String tip0 = "只能选择一个资金账号或股东代码";
        if ("10".equals(type) || "11".equals(type)) {
            if (!alert.check(marginModel.getAccDisModel().getSelectedNum() <= 1, AlertType.WARNING, tip0)) {
                return false;
            }
            if (!alert.check(!txtTransfer.getText().isEmpty() && !txtTransfer.getText().equals("0"), AlertType.WARNING, "请输入划转数量")) {
                return false;
            }
        }

        String tip1 = "请输入有效代码";
        // A valid security is required except for cash repayment, which has no code.
        if (!alert.check(marginModel.isValidRef() || "14".equals(marginModel.getBusinessType().getRaw()), AlertType.WARNING, tip1)) {
            return false;
        }

        String tip2 = "证券停牌";
        if (!alert.check(!mktItem.getStop().getValue() || "14".equals(marginModel.getBusinessType().getRaw()), AlertType.WARNING, tip2)) {
            return false;
        }

        // Transfers carry no price, so priceValid is skipped for "10" and "11".
        if (!"10".equals(type) && !"11".equals(type)) {
            if (!priceValid()) {
                return false;
            }
        }

        String tip4 = "未选择证券账号";
        if (!alert.check(marginModel.getAccDisModel().getSelectedNum() >= 1, AlertType.WARNING, tip4)) {
            return false;
        }

        String tip5 = "交易数量不合法";

        // The count rule applies only to trading types. It needs a non-negative model count and a
        // distribution the model considers valid. Cash repayment and both transfer types pass.
        if (!alert.check((marginModel.getCount() >= 0 && marginModel.getAccDisModel().isCountValid()) || "14".equals(marginModel.getBusinessType().getRaw())
                || "10".equals(marginModel.getBusinessType().getRaw()) || "11".equals(marginModel.getBusinessType().getRaw()), AlertType.WARNING, tip5)) {
            return false;
        }

        String tip6 = "保护价格需要大于0，小于1万元，请重新输入";
        // For a star security with a market price type, the protected price must be strictly
        // between 0 and 10000. For example 0 fails, 9999.99 passes and 10000 fails. All other
        // orders pass.
        if (!alert.check(!marginModel.isStar() || !marginModel.isMktPrice() || (marginModel.isStar() && marginModel.getPriceProtected() > 0 && marginModel.getPriceProtected() < 10000),
                AlertType.WARNING, tip6)) {
            return false;
        }

        return true;
    }

    /**
     * Cash repayment "14" always needs a positive amount in the price field. Other types need a
     * positive price only for limit or after-hours pricing that is not unlimited, and collateral
     * repayment "13" is exempt.
     */
    protected boolean priceValid() {
        String tip3 = "未输入价格";
        if ("14".equals(marginModel.getCurrentTradeType())) {
            if (!alert.check(marginModel.getPrice() > 0.0, AlertType.WARNING, tip3)) {
                return false;
            }
        } else {
            if (!alert.check(
                    (!marginModel.isLimitPrice() && !marginModel.isAfterHoursPrice()) || marginModel.isUnlimited() || marginModel.getPrice() > 0.0 || "13".equals(marginModel.getBusinessType().getRaw()), AlertType.WARNING, tip3)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one line per valid securities account, formatted "\n账号 <id> 委托数量 <count>". An empty
     * distribution gives an empty string.
     */
    protected String getOrderInfo() {
        StringBuilder info = new StringBuilder();
        for (MarginAccountDistribution acc : marginModel.getAccDisModel().getValidSecAcc()) {
            info.append(new StringBuilder().append("\n账号 ").append(acc.getSecAcc().getInverstorSecId()).append(" 委托数量 ").append(acc.getCount()).toString());
        }
        return info.toString();
    }

    /**
     * Shows an informational notice, without blocking the order, when a financed trade ("3", "6")
     * uses a security outside the underlying list, or a collateral trade ("1", "2") one outside
     * the pledge list. The lookup key is the code followed by the market name. This runs only for
     * instruction panel types "0", "1" and "4".
     */
    public void alert() {
        RefItem refItem = mktItem.getRefItem();
        if (refItem == null) {
            return;
        }

        if ("1".equals(marginModel.getAccDisModel().getInstructPanelType()) || "0".equals(marginModel.getAccDisModel().getInstructPanelType())
                || "4".equals(marginModel.getAccDisModel().getInstructPanelType())) {
            String type = marginModel.getCurrentTradeType();
            if (Objects.equals("3", type) || Objects.equals("6", type)) {
                // 融资或融券
                if (!underlyModel.isUnderlying(new StringBuilder().append(refItem.getCode()).append(MarketUtils.getMarketNameById(refItem.getMarket())).toString())) {
                    alert.alert(AlertType.INFORMATION, "您输入的证券不在标的券范围内，是否要继续下单");
                }
            } else if (Objects.equals("1", type) || Objects.equals("2", type)) {
                if (!pledgeModel.isPledgeSecurity(new StringBuilder().append(refItem.getCode()).append(MarketUtils.getMarketNameById(refItem.getMarket())).toString())) {
                    alert.alert(AlertType.INFORMATION, "您输入的证券不在担保品范围内，是否要继续下单");
                }
            }
        }

    }

    /**
     * Main submit path. It records transfer account ids, validates, shows the range notice and the
     * protected-price confirmation, and then either submits directly or goes through workflow
     * selection and the confirm dialog. layout() runs at the end whether or not anything was sent.
     */
    @FXML
    public void order() {
        // Non-transfer orders must not carry transfer accounts, so both ids are blanked. Transfers
        // need a selected securities account, and the fund account is taken as selected.
        if (!"10".equals(marginModel.getCurrentTradeType()) && !"11".equals(marginModel.getCurrentTradeType())) {
            marginModel.setTransferFundAccountId("");
            marginModel.setTransferSecAccountId("");
        } else {
            if (cmbSecAccount.getSelectionModel().getSelectedItem() == null) {
                alert.alert(AlertType.ERROR, "请选择证券账号");
                return;
            }
            marginModel.setTransferFundAccountId(cmbFundAccount.getSelectionModel().getSelectedItem().getInvestId());
            marginModel.setTransferSecAccountId(cmbSecAccount.getSelectionModel().getSelectedItem().getInverstorSecId());
        }

        marginModel.getAccDisModel().getValidSecAcc();
        if (valid()) {

            alert();
            // On a star market order, a protected price above a positive up-limit needs explicit
            // confirmation. Declining stops the order.
            if (marginModel.isStar() && marginModel.isMktPrice() && mktItem.getUpLimitPrice() > 0 && marginModel.getPriceProtected() > mktItem.getUpLimitPrice()) {
                if (!alert.alert(AlertType.CONFIRMATION, "您输入的保护价格大于涨停价格，是否继续委托？")) {
                    return;
                }
            }
            // When the user setting asks for a pop-up before ordering, the order goes through the
            // dialogs below. Otherwise it is submitted at once.
            if (preModel.isPopBeforeOrder()) {
                // 指令流
                MarginSelectWorkflowDialog workflowObj = null;

                boolean hasWorkflow = false;
                // Panel types "0" and "1" need a workflow template for the selected fund accounts.
                // Any template query failure stops the whole order.
                if ("1".equals(marginModel.getAccDisModel().getInstructPanelType()) || "0".equals(marginModel.getAccDisModel().getInstructPanelType())) {
                    // Only top-level rows (fund accounts) that are selected are queried, each with
                    // its own product and parent ids.
                    Iterator<TreeItem<MarginAccountDistribution>> iterator = marginModel.getAccDisModel().getRoot().getChildren().filtered(ad -> ad.getValue().isSelected()).iterator();
                    while (iterator.hasNext()) {
                        TreeItem<MarginAccountDistribution> acc = iterator.next();
                        GetWorkflowTemplateReq getWorkflowReq = new GetWorkflowTemplateReq();
                        getWorkflowReq.setOrg(baseApi.getPartyId());
                        getWorkflowReq.setUserId(baseApi.getUserId());
                        getWorkflowReq.setPostId(baseApi.getPostId());
                        getWorkflowReq.setObjType("2");
                        getWorkflowReq.setObjId(acc.getValue().getAcc().getProductId());
                        getWorkflowReq.setAccntId(acc.getValue().getAcc().getParentId());
                        getWorkflowReq.setAssetClass("1");
                        getWorkflowReq.setMarket(mktItem.getRefItem().getMarket());
                        getWorkflowReq.setSecurityId(mktItem.getRefItem().getCode());
                        getWorkflowReq.setSecurityType(mktItem.getRefItem().getType());
                        getWorkflowReq.setBusinessType(getInstructionBusinessType());
                        try {
                            GetWorkflowTemplateResp getWorkflowResp = workflowTemplateApi.getWorkflowTemplate(getWorkflowReq);
                            if (getWorkflowResp.getList() == null || getWorkflowResp.getList().size() == 0) {
                                continue;
                            }

                            // A response counts as a match only if one of its templates has an
                            // order type equal to the panel type. Accounts with no match are
                            // skipped without error.
                            List<WorkflowTemplate> pick = getWorkflowResp.getList().stream()
                                    .filter(item -> marginModel.getAccDisModel().getInstructPanelType().equals(item.getNode().getOrderType())).collect(Collectors.toList());

                            if (pick.size() == 0) {
                                continue;
                            }
                            // The selection dialog is created for the first matching account and
                            // then collects every later match by invest id.
                            if (workflowObj == null) {
                                hasWorkflow = true;
                                workflowObj = of.create(MarginSelectWorkflowDialog.class);
                            }
                            workflowObj.getMap().put(acc.getValue().getAcc().getInvestId(), getWorkflowResp.getList());
                        } catch (MException e1) {
                            alert.alert(AlertType.ERROR, new StringBuilder().append("查询 指令流模板失败").append(e1.getMessage()).toString());
                            return;
                        }
                    }
                    // If no account matched, the order is refused with an error. If the user
                    // cancels the dialog, nothing is sent. Otherwise the chosen template for each
                    // account is stored in the model.
                    if (hasWorkflow) {
                        MxDialog workflowDialog = df.create(workflowObj, "已匹配指令流选择");
                        workflowObj.init(marginModel.getAccDisModel().getInstructPanelType());
                        if (workflowDialog.launch() != ButtonType.OK) {
                            return;
                        }
                        Map<String, WorkflowTemplate> orderMap = workflowObj.getOrderMap();
                        marginModel.setWorkFlowAccountMap(orderMap);
                    } else {
                        alert.alert(AlertType.ERROR, "请您重新设置指令流,无符合条件的指令流");
                        return;
                    }
                }

                List<MarginSingleEntrust> entrusts = marginModel.getEntrustList(false);
                InstructionMarginEntrustConfirmDialog obj = of.create(InstructionMarginEntrustConfirmDialog.class);
                // Panel types "3" and "4" are plain orders, and "3" also marks execution. Every
                // other type is an instruction.
                if ("4".equals(marginModel.getAccDisModel().getInstructPanelType()) || "3".equals(marginModel.getAccDisModel().getInstructPanelType())) {
                    if ("3".equals(marginModel.getAccDisModel().getInstructPanelType())) {
                        obj.setExecution(true);
                    }
                    obj.setInstruction(false);
                } else {
                    obj.setInstruction(true);
                    // For instruction panels other than "2", entrusts for investors without a
                    // chosen workflow are removed, so only accounts with a template are shown and
                    // sent.
                    if (!"2".equals(marginModel.getAccDisModel().getInstructPanelType())) {
                        for (Iterator<MarginSingleEntrust> iterator = entrusts.iterator(); iterator.hasNext();) {
                            MarginSingleEntrust me = iterator.next();
                            if (marginModel.getWorkFlowAccountMap().get(me.getInvestorId()) == null) {
                                iterator.remove();
                            }
                        }
                    }
                }

                // Only the first template in the map is read. The warning is hidden only when both
                // its frozen-capital and frozen-vouchers flags are "1".
                for (WorkflowTemplate workflowTemplate : marginModel.getWorkFlowAccountMap().values()) {
                    obj.setShowWarning(!("1".equals(workflowTemplate.getNode().getFrozenCapital()) && "1".equals(workflowTemplate.getNode().getFrozenVouchers())));
                    break;
                }

                obj.setInstructionPrifix(getBtnNamePrefix());
                obj.setInstructionPanelType(marginModel.getAccDisModel().getInstructPanelType());
                obj.setType(marginModel.getBusinessType().getRaw());
                obj.setShowCol(!"14".equals(marginModel.getBusinessType().getRaw()));
                obj.setMktItem(mktItem);
                obj.setRefItem(mktItem.getRefItem());
                obj.setPriceStg(marginModel.getPriceStg());
                obj.setPriceTypeMktStg(marginModel.getPriceTypeMktStg());
                obj.setPriceTypeLimitedStg(marginModel.getPriceTypeLimitedStg());
                obj.setPriceTypeBidAskStg(marginModel.getPriceTypeBidAskStg());
                obj.setUnit(lbUnit.getText());
                obj.setList(entrusts);
                MxDialog dialog = df.create(obj, StringUtils.isEmpty(confirmSymbol) ? "下单确认" : confirmSymbol + "确认");
                if (dialog.launch() == ButtonType.OK) {
                    submitOrder();
                }
            } else {
                submitOrder();
            }
        }
        layout();
    }

    /**
     * Submits through doAction and reports the counts. Any failures show an error with the reason,
     * MException shows its message, and other exceptions show their text. clearCountCheck runs
     * after success and after failure.
     */
    protected void submitOrder() {
        Result result = null;
        try {
            result = doAction();
            if (result.failed > 0) {
                alert.alert(AlertType.ERROR,
                        new StringBuilder().append(confirmSymbol).append("提交成功").append(result.successd).append("笔").append(" ")
                                .append("失败").append(result.failed).append("笔")
                                .append(" 原因:").append(result.getReason()).toString());
            } else {
                alert.alert(AlertType.INFORMATION,
                        new StringBuilder().append(confirmSymbol).append("提交成功").append(result.successd).append("笔").append(" ")
                                .append("失败").append(result.failed).append("笔").toString());
            }
        } catch (MException e) {
            alert.alert(AlertType.ERROR, e.getMessage());
            logger.error(new StringBuilder().append(confirmSymbol).append("失败").toString(), e);
        } catch (Exception e) {
            alert.alert(AlertType.ERROR, new StringBuilder().append(confirmSymbol).append("提交失败").append(e.toString()).toString());
            logger.error(new StringBuilder().append(confirmSymbol).append("失败").toString(), e);
        }
        clearCountCheck();
    }

    /**
     * Submits the whole distribution tree. This is the override point for derived parts that send
     * a different way.
     */
    protected Result doAction() throws MException {
        return marginModel.submit(marginModel.getAccDisModel().getRoot());
    }

    protected void clearCountCheck() {
        if (preModel.isClearAfterOrder()) {
            clearCountCheckForce();
        }
    }

    /**
     * Clears only the input the current count strategy uses: "1" clears the count, "5" the money
     * amount, and any other strategy the percentage.
     */
    protected void clearCountCheckForce() {
        switch (marginModel.getCountStg().getRaw()) {
            case "1":
                marginModel.setCount(0L);
                break;
            case "5":
                marginModel.setMoney(0.0);
                break;
            default:
                marginModel.setCountPer(0.0);
                break;
        }
    }

    /**
     * Tab or Enter in the code field moves to the next useful input: the price for limit orders,
     * the protected price for star market orders, and the quantity otherwise. Consuming the key
     * stops normal focus traversal from moving focus again.
     */
    public void codeKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            priceSpn.requestFocus();
            preModel.selectTwoOrAllPriceDecimal();
            if (marginModel.isLimitPrice()) {
                priceSpn.requestFocus();
                preModel.selectTwoOrAllPriceDecimal();
            } else if (marginModel.isMktPrice() && marginModel.isStar()) {
                protectedPriceSpn.requestFocus();
                preModel.selectTwoOrAllProtectedPriceDecimal();
            } else {
                quantitySpn.requestFocus();
                quantitySpn.getEditor().selectAll();
            }
            key.consume();
        }
    }

    /**
     * Tab or Enter in a price editor moves focus to the input for the current count strategy: "1"
     * goes to the quantity spinner, "5" to the money spinner, and the percentage strategies to
     * txtPerCount.
     */
    protected void priceKeyPress(KeyEvent key) {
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

    /**
     * Tab goes back to the code field for the next order. Enter places the order only while
     * btnOrder is enabled, then returns focus to the price.
     */
    protected void quantityKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode()) {
            txtCode.requestFocus();
            txtCode.selectAll();
            key.consume();
        } else if (KeyCode.ENTER == key.getCode()) {
            if (!btnOrder.isDisable()) {
                priceSpn.requestFocus();
                order();
                preModel.selectTwoOrAllPriceDecimal();
                key.consume();
            }
        }
    }

    protected void cmbStgKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode()) {
            txtCode.requestFocus();
            key.consume();
        }
    }

    /**
     * Copies a clicked depth level's price, then clears both selections later so clicking the same
     * level again fires a new selection change.
     */
    protected void onItemSelected(HandicapInfo now) {
        if (now != null) {
            setPrice(now.getPrice());
            Platform.runLater(() -> clearSelection());
        }
    }

    protected void clearSelection() {
        tableMarketBuy.getSelectionModel().clearSelection();
        tableMarketSell.getSelectionModel().clearSelection();
    }

    /**
     * Writes the price only for limit or after-hours pricing that is not unlimited, and only when
     * it is positive. Market and bid/ask pricing ignore the call. In other cases the editor is
     * blanked, so a limit price of 0 clears the field.
     */
    public void setPrice(double price) {
        if ((marginModel.isLimitPrice() || marginModel.isAfterHoursPrice()) && !marginModel.isUnlimited() && price > 0.0) {
            priceSpn.getValueFactory().setValue(price);
            marginModel.setPrice(price);
        } else {
            if (marginModel.isMktPrice() || marginModel.isBidAskPrice()) {
                return;
            }
            priceSpn.getEditor().setText("");
        }
    }

    /**
     * Sets a parent row's selected flag to true if any of its children is selected, and false
     * otherwise. Items whose parent has no value, such as top-level rows under the hidden root,
     * are left alone.
     */
    protected void doCheckChildrenSelected(TreeItem<MarginAccountDistribution> treeItem) {
        TreeItem<MarginAccountDistribution> prtItem = treeItem.getParent();
        Boolean isSelected = false;
        if (prtItem != null && prtItem.getValue() != null) {
            for (TreeItem<MarginAccountDistribution> eachItem : prtItem.getChildren()) {
                if (eachItem.getValue().isSelected()) {
                    isSelected = true;
                    break;
                }
            }
            prtItem.getValue().setSelected(isSelected);
        }
    }

    public TreeTableView<MarginAccountDistribution> getAccTreeTable() {
        return acctTreeTable;
    }

    /**
     * Loads user preference "5" for this part. A failure only shows an error dialog on the FX
     * thread, and initialization continues.
     */
    public void initUserPre() {
        preModel.setType("5", null);
        preModel.setPart(this);
        try {
            preModel.doSet();
        } catch (MException e) {
            Platform.runLater(() -> {
                alert.alert(AlertType.ERROR, "查询用户设置失败");
            });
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

    /**
     * Fund-account cell: clicking anywhere in it toggles the row open or closed. The handler is
     * installed again on each non-empty update because the cell may now show a different row.
     */
    protected class AccountCollapseCell<S> extends TreeTableCell<S, CcsFundAccount> {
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
     * Money cell that blanks its text on securities-account rows, so amounts appear only on
     * fund-account rows.
     */
    protected class MoneyCell extends EditTreeTableCell<MarginAccountDistribution> {

        MoneyCell(int i) {
            super(i);
        }

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            MarginAccountDistribution accItem = getTreeTableRow().getItem();
            if (!empty && accItem != null && accItem.isIsSecAcc()) {
                setText("");
            }
        }
    }

    /**
     * Weight cell whose editability follows the row's isSecAcc property, so only
     * securities-account rows accept a weight.
     */
    protected class WeightCell extends EditTreeTableCell<MarginAccountDistribution> {

        WeightCell(int i) {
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

    /**
     * Copies the tree in the column layout of the current business type. Transfer types and
     * unlisted codes copy nothing.
     */
    protected void copy() {
        if (marginModel.getBusinessType() == null) {
            return;
        }
        MxNode businessType = marginModel.getBusinessType();
        String type = businessType.getRaw();
        switch (type) {
            case "1":
                copyPledgeBuy();
                break;
            case "2":
                copyPledgeSell();
                break;
            case "3":
                copyCanMeTal();
                break;
            case "5":
                copyPledgeCashSellPayoff();
                break;
            case "6":
                copyCanMeTal();
                break;
            case "8":
                copyPledgePosBuyPayoff();
                break;
            case "13":
                copyVoucherPayoff();
                break;
            case "14":
                copyCashPayoff();
                break;
        }
    }

    /**
     * Writes a tab-separated header, then for each fund account one row of account figures,
     * followed by its securities accounts with only weight and count filled. Blank fields keep the
     * values under the right headers when pasted into a spreadsheet.
     */
    protected void copyCashPayoff() {
        StringBuilder clipboardString = getTreeTableTittle(canReturnMoneyCol, notReturnMoneyCol);
        for (TreeItem<MarginAccountDistribution> item : marginModel.getAccDisModel().getRoot().getChildren()) {
            MarginAccountDistribution accDis = item.getValue();
            clipboardString.append(new StringBuilder().append(accDis.getAcc()).append("\t").append("\t").append(accDis.getAcc().getTotalAssetNew()).append("\t")
                    .append(accDis.getAcc().getAvailableNew()).append("\t")
                    .append(accDis.getAcc().getMarginAvlNew()).append("\t").append(accDis.getWeight()).append("\t")
                    .append(accDis.getCount()).append("\t").append(accDis.getAcc().getFtotalDebtsNew()).append("\t")
                    .append(accDis.getAcc().getDtotalDebtsNew()).append("\t").append(accDis.getAcc().getFcreditAvlNew()).append("\t")
                    .append(accDis.getAcc().getDcreditAvlNew()).append("\t").append(accDis.getAcc().getAvailableNew()).append("\t")
                    .append(accDis.getNotReturnPrice()).append("\t").append('\n').toString());
            for (TreeItem<MarginAccountDistribution> subItem : item.getChildren()) {
                MarginAccountDistribution secAccDis = subItem.getValue();
                clipboardString.append(new StringBuilder().append("\t").append(secAccDis.getSecAcc()).append("\t").append("\t").append("\t").append("\t").append(secAccDis.getWeight()).append("\t")
                        .append(secAccDis.getCount()).append("\t").append("\t").append("\t").append("\t").append("\t")
                        .append("\t").append("\t").append("\t").append('\n').toString());
            }
        }
        copyToClipboard(clipboardString);
    }

    /**
     * Same layout as the other copy methods. The last two columns are the can-return and
     * outstanding counts, and securities-account rows also carry their can-return count.
     */
    protected void copyVoucherPayoff() {
        StringBuilder clipboardString = getTreeTableTittle(canReturnCol, notReturnCol);
        for (TreeItem<MarginAccountDistribution> item : marginModel.getAccDisModel().getRoot().getChildren()) {
            MarginAccountDistribution accDis = item.getValue();
            clipboardString.append(new StringBuilder().append(accDis.getAcc()).append("\t").append("\t").append(accDis.getAcc().getTotalAssetNew()).append("\t")
                    .append(accDis.getAcc().getAvailableNew()).append("\t")
                    .append(accDis.getAcc().getMarginAvlNew()).append("\t").append(accDis.getWeight()).append("\t")
                    .append(accDis.getCount()).append("\t").append(accDis.getAcc().getFtotalDebtsNew()).append("\t")
                    .append(accDis.getAcc().getDtotalDebtsNew()).append("\t").append(accDis.getAcc().getFcreditAvlNew()).append("\t")
                    .append(accDis.getAcc().getDcreditAvlNew()).append("\t").append(accDis.getCanReturnCount()).append("\t")
                    .append(accDis.getNotReturnCount()).append("\t").append('\n').toString());
            for (TreeItem<MarginAccountDistribution> subItem : item.getChildren()) {
                MarginAccountDistribution secAccDis = subItem.getValue();
                clipboardString.append(new StringBuilder().append("\t").append(secAccDis.getSecAcc()).append("\t").append("\t").append("\t").append("\t").append(secAccDis.getWeight()).append("\t")
                        .append(secAccDis.getCount()).append("\t").append("\t").append("\t").append("\t").append("\t")
                        .append(secAccDis.getCanReturnCount()).append("\t").append("\t").append("\t").append('\n').toString());
            }
        }
        copyToClipboard(clipboardString);
    }

    /**
     * Used for both financed types "3" and "6". The last column is the meltable count from
     * canMetalCol.
     */
    protected void copyCanMeTal() {
        StringBuilder clipboardString = getTreeTableTittle(canMetalCol, null);
        for (TreeItem<MarginAccountDistribution> item : marginModel.getAccDisModel().getRoot().getChildren()) {
            MarginAccountDistribution accDis = item.getValue();
            clipboardString.append(new StringBuilder().append(accDis.getAcc()).append("\t").append("\t").append(accDis.getAcc().getTotalAssetNew()).append("\t")
                    .append(accDis.getAcc().getAvailableNew()).append("\t")
                    .append(accDis.getAcc().getMarginAvlNew()).append("\t").append(accDis.getWeight()).append("\t")
                    .append(accDis.getCount()).append("\t").append(accDis.getAcc().getFtotalDebtsNew()).append("\t")
                    .append(accDis.getAcc().getDtotalDebtsNew()).append("\t").append(accDis.getAcc().getFcreditAvlNew()).append("\t")
                    .append(accDis.getAcc().getDcreditAvlNew()).append("\t").append(accDis.getCanMeltableCount()).append("\t")
                    .append('\n').toString());
            for (TreeItem<MarginAccountDistribution> subItem : item.getChildren()) {
                MarginAccountDistribution secAccDis = subItem.getValue();
                clipboardString.append(new StringBuilder().append("\t").append(secAccDis.getSecAcc()).append("\t").append("\t").append("\t").append("\t").append(secAccDis.getWeight()).append("\t")
                        .append(secAccDis.getCount()).append("\t").append("\t").append("\t").append("\t").append("\t")
                        .append("\t").append("\t").append('\n').toString());
            }
        }
        copyToClipboard(clipboardString);
    }

    /**
     * Cash-sell repayment layout: the can-return count, then the outstanding principal.
     */
    protected void copyPledgeCashSellPayoff() {
        StringBuilder clipboardString = getTreeTableTittle(canReturnCol, notReturnMoneyCol);
        for (TreeItem<MarginAccountDistribution> item : marginModel.getAccDisModel().getRoot().getChildren()) {
            MarginAccountDistribution accDis = item.getValue();
            clipboardString.append(new StringBuilder().append(accDis.getAcc()).append("\t").append("\t").append(accDis.getAcc().getTotalAssetNew()).append("\t")
                    .append(accDis.getAcc().getAvailableNew()).append("\t")
                    .append(accDis.getAcc().getMarginAvlNew()).append("\t").append(accDis.getWeight()).append("\t")
                    .append(accDis.getCount()).append("\t").append(accDis.getAcc().getFtotalDebtsNew()).append("\t")
                    .append(accDis.getAcc().getDtotalDebtsNew()).append("\t").append(accDis.getAcc().getFcreditAvlNew()).append("\t")
                    .append(accDis.getAcc().getDcreditAvlNew()).append("\t").append(accDis.getCanReturnCount()).append("\t")
                    .append(accDis.getNotReturnPrice()).append("\t").append('\n').toString());
            for (TreeItem<MarginAccountDistribution> subItem : item.getChildren()) {
                MarginAccountDistribution secAccDis = subItem.getValue();
                clipboardString.append(new StringBuilder().append("\t").append(secAccDis.getSecAcc()).append("\t").append("\t").append("\t").append("\t").append(secAccDis.getWeight()).append("\t")
                        .append(secAccDis.getCount()).append("\t").append("\t").append("\t").append("\t").append("\t")
                        .append(secAccDis.getCanReturnCount()).append("\t").append("\t").append("\t").append('\n').toString());
            }
        }
        copyToClipboard(clipboardString);
    }

    /**
     * Buy-to-return layout: the short-position count, then the can-buy count, matching the header
     * from notReturnCol and canBuyCol.
     */
    protected void copyPledgePosBuyPayoff() {
        StringBuilder clipboardString = getTreeTableTittle(notReturnCol, canBuyCol);
        for (TreeItem<MarginAccountDistribution> item : marginModel.getAccDisModel().getRoot().getChildren()) {
            MarginAccountDistribution accDis = item.getValue();
            clipboardString.append(new StringBuilder().append(accDis.getAcc()).append("\t").append("\t").append(accDis.getAcc().getTotalAssetNew()).append("\t")
                    .append(accDis.getAcc().getAvailableNew()).append("\t")
                    .append(accDis.getAcc().getMarginAvlNew()).append("\t").append(accDis.getWeight()).append("\t")
                    .append(accDis.getCount()).append("\t").append(accDis.getAcc().getFtotalDebtsNew()).append("\t")
                    .append(accDis.getAcc().getDtotalDebtsNew()).append("\t").append(accDis.getAcc().getFcreditAvlNew()).append("\t")
                    .append(accDis.getAcc().getDcreditAvlNew()).append("\t").append(accDis.getNotReturnCount()).append("\t")
                    .append(accDis.getCanBuy()).append("\t").append('\n').toString());
            for (TreeItem<MarginAccountDistribution> subItem : item.getChildren()) {
                MarginAccountDistribution secAccDis = subItem.getValue();
                clipboardString.append(new StringBuilder().append("\t").append(secAccDis.getSecAcc()).append("\t").append("\t").append("\t").append("\t").append(secAccDis.getWeight()).append("\t")
                        .append(secAccDis.getCount()).append("\t").append("\t").append("\t").append("\t").append("\t")
                        .append("\t").append("\t").append("\t").append('\n').toString());
            }
        }
        copyToClipboard(clipboardString);
    }

    /**
     * Collateral sell layout: the single extra column is can-sell, and it is also filled on
     * securities-account rows.
     */
    protected void copyPledgeSell() {
        StringBuilder clipboardString = getTreeTableTittle(canSellCol, null);
        for (TreeItem<MarginAccountDistribution> item : marginModel.getAccDisModel().getRoot().getChildren()) {
            MarginAccountDistribution accDis = item.getValue();
            clipboardString.append(new StringBuilder().append(accDis.getAcc()).append("\t").append("\t").append(accDis.getAcc().getTotalAssetNew()).append("\t")
                    .append(accDis.getAcc().getAvailableNew()).append("\t")
                    .append(accDis.getAcc().getMarginAvlNew()).append("\t").append(accDis.getWeight()).append("\t")
                    .append(accDis.getCount()).append("\t").append(accDis.getAcc().getFtotalDebtsNew()).append("\t")
                    .append(accDis.getAcc().getDtotalDebtsNew()).append("\t").append(accDis.getAcc().getFcreditAvlNew()).append("\t")
                    .append(accDis.getAcc().getDcreditAvlNew()).append("\t").append(accDis.getCanSell()).append("\t")
                    .append('\n').toString());
            for (TreeItem<MarginAccountDistribution> subItem : item.getChildren()) {
                MarginAccountDistribution secAccDis = subItem.getValue();
                clipboardString.append(new StringBuilder().append("\t").append(secAccDis.getSecAcc()).append("\t").append("\t").append("\t").append("\t").append(secAccDis.getWeight()).append("\t")
                        .append(secAccDis.getCount()).append("\t").append("\t").append("\t").append("\t").append("\t")
                        .append(secAccDis.getCanSell()).append("\t").append("\t").append('\n').toString());
            }
        }
        copyToClipboard(clipboardString);
    }

    /**
     * Collateral buy layout: the single extra column is can-buy, filled only on fund-account rows.
     */
    protected void copyPledgeBuy() {
        StringBuilder clipboardString = getTreeTableTittle(canBuyCol, null);
        for (TreeItem<MarginAccountDistribution> item : marginModel.getAccDisModel().getRoot().getChildren()) {
            MarginAccountDistribution accDis = item.getValue();
            clipboardString.append(new StringBuilder().append(accDis.getAcc()).append("\t").append("\t").append(accDis.getAcc().getTotalAssetNew()).append("\t")
                    .append(accDis.getAcc().getAvailableNew()).append("\t")
                    .append(accDis.getAcc().getMarginAvlNew()).append("\t").append(accDis.getWeight()).append("\t")
                    .append(accDis.getCount()).append("\t").append(accDis.getAcc().getFtotalDebtsNew()).append("\t")
                    .append(accDis.getAcc().getDtotalDebtsNew()).append("\t").append(accDis.getAcc().getFcreditAvlNew()).append("\t")
                    .append(accDis.getAcc().getDcreditAvlNew()).append("\t").append(accDis.getCanBuy()).append("\t")
                    .append('\n').toString());
            for (TreeItem<MarginAccountDistribution> subItem : item.getChildren()) {
                MarginAccountDistribution secAccDis = subItem.getValue();
                clipboardString.append(new StringBuilder().append("\t").append(secAccDis.getSecAcc()).append("\t").append("\t").append("\t").append("\t").append(secAccDis.getWeight()).append("\t")
                        .append(secAccDis.getCount()).append("\t").append("\t").append("\t").append("\t").append("\t")
                        .append("\t").append("\t").append('\n').toString());
            }
        }
        copyToClipboard(clipboardString);
    }

    /**
     * Header row from the current column titles, ending with t1 and, when t2 is not null, t2. Each
     * data row written by the copy methods must follow this same column order.
     */
    protected StringBuilder getTreeTableTittle(TreeTableColumn<MarginAccountDistribution, Number> t1, TreeTableColumn<MarginAccountDistribution, Number> t2) {
        StringBuilder clipboardString = new StringBuilder();
        if (t2 == null) {
            clipboardString.append(new StringBuilder().append(accountCol.getText()).append("\t").append(secAcctCol.getText()).append("\t").append(assetCol.getText()).append("\t")
                    .append(availableCol.getText()).append("\t").append(availableColMargin.getText()).append("\t").append(weightCol.getText()).append("\t").append(amountCol.getText()).append("\t")
                    .append(ftotalDebtsCol.getText()).append("\t")
                    .append(dtotalDebtsCol.getText()).append("\t").append(fcreditAvlCol.getText()).append("\t").append(dcreditAvlCol.getText()).append("\t").append(t1.getText()).append("\t")
                    .append('\n').toString());
        } else {
            clipboardString.append(new StringBuilder().append(accountCol.getText()).append("\t").append(secAcctCol.getText()).append("\t").append(assetCol.getText()).append("\t")
                    .append(availableCol.getText()).append("\t").append(availableColMargin.getText()).append("\t").append(weightCol.getText()).append("\t").append(amountCol.getText()).append("\t")
                    .append(ftotalDebtsCol.getText()).append("\t")
                    .append(dtotalDebtsCol.getText()).append("\t").append(fcreditAvlCol.getText()).append("\t").append(dcreditAvlCol.getText()).append("\t").append(t1.getText()).append("\t")
                    .append(t2.getText()).append("\t").append('\n').toString());
        }
        return clipboardString;
    }

    /**
     * Replaces the system clipboard contents with the built text as a plain string.
     */
    protected void copyToClipboard(StringBuilder clipboardString) {
        ClipboardContent content = new ClipboardContent();
        content.putString(clipboardString.toString());
        Clipboard.getSystemClipboard().setContent(content);
    }

    public Spinner<Double> getProtectedPriceSpn() {
        return protectedPriceSpn;
    }

    public void setProtectedPriceSpn(Spinner<Double> protectedPriceSpn) {
        this.protectedPriceSpn = protectedPriceSpn;
    }

    /**
     * Uses the normal FXML lookup first. If that fails, it loads "<superclass simple name>.fxml"
     * relative to load's class.
     */
    @Override
    protected URL getFXMLLocation() {
        URL url = super.getFXMLLocation();
        if (url == null) {
            url = load.getClass().getResource(new StringBuilder().append(this.getClass().getSuperclass().getSimpleName()).append(".fxml").toString());
        }
        return url;
    }

    public String getBtnNamePrefix() {
        return btnNamePrefix;
    }

    public void setBtnNamePrefix(String btnNamePrefix) {
        this.btnNamePrefix = btnNamePrefix;
    }

    /**
     * Puts the panel in read-only mode for an instruction. Entry controls, combos and the button
     * are disabled. isApprove also disables the account tree and the protected price, so execution
     * steps can still adjust them.
     */
    protected void onApprove(boolean isApprove) {
        txtCode.setDisable(true);
        cmbType.setDisable(true);
        cmbPriceType.setDisable(true);
        cmbPriceTypeLimited.setDisable(true);
        cmbPriceTypeMkt.setDisable(true);
        cmbPriceTypeBidAsk.setDisable(true);
        cmbPriceTypeAfterHours.setDisable(true);

        btnOrder.setDisable(true);
        acctTreeTable.setDisable(isApprove);
        countStg.setDisable(true);
        hboxMoney.setDisable(true);
        hboxCounts.setDisable(true);
        hboxPer.setDisable(true);
        cmbDist.setDisable(true);
        cmbAccFilter.setDisable(true);
        stkPaneCommon.setDisable(true);
        cmbFundAccount.setDisable(true);
        cmbSecAccount.setDisable(true);
        protectedPriceSpn.setDisable(isApprove);
        txtCanTransfer.setDisable(true);
    }

    /**
     * Returns the panel to an empty state: it drops the instruction, clears inputs, removes the
     * account tree and runs doChange with no security. The button stays disabled until something
     * enables it again.
     */
    protected void clearInfo() {
        instruction = null;
        btnOrder.setDisable(true);
        lbUpDownPrice.setVisible(false);
        txtCode.clear();

        quantitySpn.getEditor().clear();
        priceSpn.getEditor().clear();
        protectedPriceSpn.getEditor().clear();
        marginModel.getAccDisModel().removeTree();
        doChange(null, "");
        btnOrder.setDisable(true);
    }

    /**
     * Loads instruction into the panel. It resets to read-only, gives the model the instruction,
     * finds its security by type, market and code, and runs the normal security change. Without an
     * order detail it stops after initPanel. The order fields are prefilled only for a
     * "SimpleDetail" instruction with a valid security.
     */
    protected void fillInstruction() throws MException {
        initPanel();
        marginModel.setInstruction(instruction);

        if (instruction.getOrderDetail() == null) {
            return;
        }
        RefItem refItem = refMng.getItem(instruction.getSecType(), instruction.getSecMarket(), instruction.getSecurityCode());
        txtCode.setUserData(refItem);
        doChange(refItem, instruction.getSecurityCode());

        if (isInstructionEvent) {
            if (getValidRef() != null && "SimpleDetail".equals(instruction.getType())) {
                isInstructionEvent = false;
                doOrderFill();
            }
        }
    }

    /**
     * Copies the instruction's order detail into the controls. It selects the business type, sets
     * the transfer accounts, quantity, account distribution, price type and price, and applies the
     * protected price. The button label is set for the execute or approve step.
     */
    private void doOrderFill() {
        lbUpDownPrice.setVisible(false);
        if (getValidRef() == null) {
            return;
        }

        ExecJob job = null;
        SimpleDetail orderDetail = instruction.getOrderDetail();

        if (instruction.getJobs() != null && instruction.getJobs().size() > 0) {
            job = instruction.getJobs().get(0);
        }

        String type = orderDetail.getInstrument().getMarketIndicator();
        // Selects a new node carrying only the raw business code mapped from the market indicator,
        // which then triggers reloadComponent through the cmbType listener.
        MxNode node = new MxNode();
        node.setRaw(MarketIndicator.getCode(type));
        cmbType.getSelectionModel().select(node);

        if (Objects.equals(MarketIndicator.getCode(type), "10") || Objects.equals(MarketIndicator.getCode(type), "11")) {
            // Transfer instructions store their accounts as JSON in the attachment. Both ids must
            // be non-empty. The matching fund account is selected first, which reloads the
            // securities-account list searched next.
            TransferAccountDTO account = gson.fromJson(orderDetail.getAttachment(), TransferAccountDTO.class);
            String investorId = account.getInvestorId();
            String investorSecId = account.getInvestorSecId();
            if (!investorId.isEmpty() && !investorSecId.isEmpty()) {
                for (FundAccount fundAccount : cmbFundAccount.getItems()) {
                    if (Objects.equals(fundAccount.getInvestId(), investorId)) {
                        cmbFundAccount.getSelectionModel().select(fundAccount);
                        break;
                    }
                }

                for (SecAccount secAccount : cmbSecAccount.getItems()) {
                    if (Objects.equals(secAccount.getInverstorSecId(), investorSecId)) {
                        cmbSecAccount.getSelectionModel().select(secAccount);
                        break;
                    }
                }
            }
            refresh();
            btnRefresh.setVisible(false);
        }

        if (job != null) {
            // The first job's available quantity is truncated to a whole number, so 1500.7 becomes
            // 1500.
            long effectiveQuantity = (long) job.getAvailOrderQty();
            quantitySpn.getEditor().setText(Long.toString(effectiveQuantity));
        }

        // 处理部分账号
        cmbDist.getSelectionModel().select(1);
        marginModel.getAccDisModel().fillAccount(instruction);

        // 处理委托价格
        cmbPriceType.getSelectionModel().select(marginModel.getPriceStg().getNode(orderDetail.getOrdType().getValue()));
        setPrice(BigDecimal.valueOf(orderDetail.getPrice()).doubleValue());
        lbUpDownPrice.setText(BigDecimal.valueOf(orderDetail.getPrice()).toPlainString());

        if (marginModel.getPriceTypeLimitedStg() != null && OrdType.ORD_TYPE_LIMIT.getValue().equals(orderDetail.getOrdType().getValue())) {
            cmbPriceTypeLimited.getSelectionModel().select(marginModel.getPriceTypeLimitedStg().getNode(Integer.toString(orderDetail.getPriceRestriction())));
        }

        if (marginModel.getPriceTypeMktStg() != null && OrdType.ORD_TYPE_MARKET.getValue().equals(orderDetail.getOrdType().getValue())) {
            String marketType = MarketUtils.getNormalMarketPriceType(orderDetail.getTif().getValue(), orderDetail.getMaxPriceLevels(), orderDetail.getInstrument().getMarket());
            cmbPriceTypeMkt.getSelectionModel().select(marginModel.getPriceTypeMktStg().getNode(marketType));
            marginModel.setMktPrice();
        }

        if (marginModel.getPriceTypeBidAskStg() != null && OrdType.ORD_TYPE_UNDEFINED.getValue().equals(orderDetail.getOrdType().getValue())) {
            cmbPriceTypeBidAsk.getSelectionModel().select(marginModel.getPriceTypeBidAskStg().getNode(Integer.toString(orderDetail.getPlateLevels())));
            marginModel.setBidAskPrice();
        }

        // At the execution step a limit price is kept only when the model says it was specified.
        // Otherwise the editor is cleared for the executor to enter.
        if (instruction.getIsOrderStep() && marginModel.isLimitPrice()) {
            if (marginModel.isSpecify()) {
                marginModel.setPrice(orderDetail.getPrice());
            } else {
                priceSpn.getEditor().clear();
            }
        }

        if (!instruction.getIsOrderStep() && marginModel.isLimitPrice()) {
            marginModel.setPrice(BigDecimal.valueOf(orderDetail.getPrice()).doubleValue());
        }

        if ("99".equals(orderDetail.getOrdType().getValue())) {
            marginModel.setPrice(BigDecimal.valueOf(orderDetail.getPrice()).doubleValue());
        }

        // 保护价格
        marginModel.setPriceProtected(BigDecimal.valueOf(orderDetail.getStopPrice()).doubleValue());

        // Limited sub-type "3" carries no price, so any price set above is reset to 0.0.
        if (marginModel.getPriceTypeLimitedStg() != null && "3".equals(marginModel.getPriceTypeLimitedStg().getRaw())) {
            marginModel.setPrice(0.0);
        }

        if (marginModel.isUpLimit()) {
            lbUpDownPrice.setVisible(true);
        }

        if (marginModel.isDownLimit()) {
            lbUpDownPrice.setVisible(true);
        }

        // The execute step re-enables the transfer quantity and labels the button "指令执行". The
        // approve step locks it and labels the button "审批通过".
        if (instruction.getIsOrderStep()) {
            btnOrder.setText("指令执行");
            txtTransfer.setDisable(false);
        } else if (instruction.isIsApproveStep()) {
            txtTransfer.setDisable(true);
            btnOrder.setText("审批通过");
        }
        TableUtils.autoResizeColumns(acctTreeTable);
    }

    /**
     * Readies the panel for an instruction. It switches to read-only approve mode, arms
     * isInstructionEvent, clears code, quantity and prices, selects the first count strategy,
     * installs an empty instruction and deactivates the distribution model until the real data is
     * filled in.
     */
    private void initPanel() {
        // 控制界面只读模式
        onApprove(true);

        isInstructionEvent = true;
        txtCode.clear();
        txtCode.setUserData(null);
        quantitySpn.getEditor().clear();
        priceSpn.getEditor().clear();
        protectedPriceSpn.getEditor().clear();
        countStg.getSelectionModel().select(0);
        marginModel.setInstruction(new ObSimpleInstruction());
        marginModel.getAccDisModel().setActive(false);
    }

    /** 作为指令流模板查询入参 分解 */
    private String getInstructionBusinessType() {
        // Maps the current trade type to the workflow business-type code used in template queries.
        // Types not listed are passed through unchanged.
        String currentTradeType = marginModel.getCurrentTradeType();
        switch (currentTradeType) {
            case "13":
                return WorkflowBusinessType.TYPE_CREDIT_VOUCHER_PAYOFF.getCode();
            case "14":
                return WorkflowBusinessType.TYPE_CREDIT_CASH_PAYOFF.getCode();
            case "8":
                return WorkflowBusinessType.TYPE_CREDIT_POS_BUY_PAYOFF.getCode();
            case "5":
                return WorkflowBusinessType.TYPE_CREDIT_CASH_SELL_PAYOFF.getCode();
            case "1":
                return WorkflowBusinessType.TYPE_CREDIT_PLEDGE_BUY.getCode();
            case "2":
                return WorkflowBusinessType.TYPE_CREDIT_PLEDGE_SELL.getCode();
            case "3":
                return WorkflowBusinessType.TYPE_CREDIT_CASH_BUY.getCode();
            case "6":
                return WorkflowBusinessType.TYPE_CREDIT_POS_SELL.getCode();
            case "10":
                return WorkflowBusinessType.TYPE_CREDIT_PLEDGE_IN.getCode();
            case "11":
                return WorkflowBusinessType.TYPE_CREDIT_PLEDGE_OUT.getCode();
            default:
                break;
        }

        return currentTradeType;
    }

}
