/*
 * Provides a JavaFX panel for entering an inquiry purchase order on NEEQ issues. A code typed into
 * the instrument field, or received through the NEEQ_INQUIRY_ORDER event, is resolved against
 * issues whose underlying sub-type is "I". The resolved issue becomes issueInfo, fills the range
 * labels and is pushed into the shared model that the price, quantity, filter and account-tree
 * controls are bound to. The order button runs valid() and shows a confirmation dialog, and on OK
 * submits the entrust list built by the model. initialize must run before any event arrives,
 * because it wires the model and subscribes the listeners that close removes again.
 */
package cms.tmx.neeq.view.distribution.business;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleNoZeroSpinnerCtrl;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.table.EditTreeTableCell;
import cms.tmx.control.table.NumberTreeTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.IUIService;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.IssueConverter;
import cms.tmx.data.utils.IssueSuggest;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.Result;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.NewCcsSingleEntrust;
import cms.tmx.http.data.IssueInfo;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.neeq.model.distribution.business.NeeqInquiryPurchaseTradeBaseModel;
import cms.tmx.neeq.view.LoadPartModel;
import cms.tmx.neeq.view.NeeqEntrustInquiryConfirmDialog;
import cms.tmx.trade.utils.TradeAcctCountFilter;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IIssueMng;

import java.net.URL;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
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
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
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
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * <p>
 * MxPart类，为购买股份面板的Part类。
 * </p>
 */
public class NeeqInquiryPurchaseBasePart extends MxPart {

    /** 初始化是否完成. */
    protected AtomicBoolean initFinished = new AtomicBoolean(false);

    /** txtCode. */
    @FXML
    protected TextField txtCode;

    /** 证券代码. */
    @FXML
    protected TextField txtCodeInstrument;

    /** 操作面板. */
    @FXML
    protected GridPane gridPanel;

    /** 发行在外股份数量. */
    @FXML
    private Label lbQty;

    /** 开始结束时间. */
    @FXML
    private Label lbStartEndDate;

    /** 价格范围. */
    @FXML
    private Label lbPriceRange;

    /** 价格编辑框. */
    @FXML
    protected Spinner<Double> priceSpn;

    /** 数量编辑框. */
    @FXML
    protected Spinner<Integer> quantitySpn;

    /** 数量范围. */
    @FXML
    private Label lbQtyRange;

    /** cmbDist. */
    @FXML
    protected ComboBox<MxNode> cmbDist;

    /** acctTreeTable. */
    @FXML
    protected TreeTableView<CcsAccountDistribution> acctTreeTable;

    /** checkBoxCol. */
    @FXML
    private TreeTableColumn<CcsAccountDistribution, Boolean> checkBoxCol;

    /** accountCol. */
    @FXML
    private TreeTableColumn<CcsAccountDistribution, CcsFundAccount> accountCol;

    /** secAcctCol. */
    @FXML
    private TreeTableColumn<CcsAccountDistribution, SecAccount> secAcctCol;

    /** availableCol. */
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> availableCol;

    /** assetCol. */
    @FXML
    private TreeTableColumn<CcsAccountDistribution, Number> assetCol;

    /** weightCol. */
    @FXML
    private TreeTableColumn<CcsAccountDistribution, Number> weightCol;

    /** amountCol. */
    @FXML
    private TreeTableColumn<CcsAccountDistribution, Number> amountCol;

    /** canBuyCol. */
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> canBuyCol;

    /** productCol. */
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, String> productCol;

    /** btnOrder. */
    @FXML
    protected Button btnOrder;

    /** 成员筛选. */
    @FXML
    private ComboBox<MxNode> cmbAccFilter;

    /** hBoxPartlyAccCount. */
    @FXML
    private HBox hBoxPartlyAccCount;

    /** lbSecAccCount. */
    @FXML
    private Label lbSecAccCount;

    /** textAccCount. */
    @FXML
    private TextField textAccCount;

    /** 成员搜索框. */
    @FXML
    private TextField txtSearch;

    /** eCore. */
    @Inject
    @Named(MxDict.CORE_EVENT)
    protected MEvent eCore;

    /** issueMng. */
    @Inject
    protected IIssueMng issueMng;

    /** es. */
    @Inject
    protected MEventService es;

    /** alert. */
    @Inject
    protected MxAlert alert;

    /** of. */
    @Inject
    protected MObjFactory of;

    /** neeqModel. */
    @Inject
    protected NeeqInquiryPurchaseTradeBaseModel neeqModel;

    /** df. */
    @Inject
    protected DialogFactory df;

    /** setTips. */
    @Inject
    protected UserPreOrderTips setTips;

    /** uiService. */
    @Inject
    protected IUIService uiService;

    /** tree节点选中状态. */
    private static final PseudoClass pcMxSelected = PseudoClass.getPseudoClass("mselected");

    /** Tree没有子节点. */
    private static final PseudoClass LEAF = PseudoClass.getPseudoClass("treeLeaf");

    /** Tree有子节点. */
    private static final PseudoClass NOT_LEAF = PseudoClass.getPseudoClass("treeNotLeaf");

    /** 无效代码. */
    private static final String INVALID_CODE = "无效代码";

    /** autoCompletionNormal. */
    protected AutoCompletion<IssueInfo> autoCompletionNormal;

    /** issueInfo. */
    protected IssueInfo issueInfo;

    /** 证券代码转换器. */
    private IssueConverter secCvt;

    /** 确认框标题个性化处理. */
    private String confirmSymbol = "";

    /** priceSettle. */
    protected boolean priceSettle = false;

    /** partType. */
    protected String partType = "";

    /** ctrlPrice. */
    protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 2);

    /** ctrlCount. */
    protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);

    /** ctrlProctedPrice. */
    protected DoubleNoZeroSpinnerCtrl ctrlProctedPrice = new DoubleNoZeroSpinnerCtrl(true, 6, 2);

    /**
     * <p>
     * Description:spCode.
     * </p>
     * 
     */
    protected IssueSuggest spCode = new IssueSuggest();

    /** listener. */
    private InvalidationListener listener = ob -> {
        // Runs on every invalidation of the issue manager's changed property, so the suggestion
        // set is rebuilt from a freshly filtered list each time issues are reloaded.
        final Collection<IssueInfo> list = getRefItems();
        spCode.setAllSuggestions(list);
    };
    /**
     * <p>
     * Description:Set code event handler.
     * </p>
     */
    private MEventHandler hSetPst = event -> {
        // Events that arrive before initControls has built the autocompletion are dropped, because
        // the code below depends on it.
        if (autoCompletionNormal == null) {
            return;
        }

        // The code is matched by exact security id against the filtered issues; with no match the
        // user data is set to null, and onSecurityChange turns that into a null issueInfo.
        final String code = event.getStr("issue_code");
        txtCodeInstrument.setText(code);
        IssueInfo info = null;
        for (IssueInfo item : getRefItems()) {
            if (code.equals(item.getSecurity().getInstrument().getSecurityId())) {
                info = item;
                break;
            }
        }
        txtCodeInstrument.setUserData(info);
        // A JavaFX ChangeListener fires only when the value differs, so when the autocompletion
        // already holds this code the refresh is run directly here; otherwise setChange moves the
        // value and the listener from initControls performs it.
        if (code.equals(autoCompletionNormal.changedProperty().get())) {
            onSecurityChange(txtCodeInstrument, code);
        } else {
            autoCompletionNormal.setChange(code);
        }

    };

    /** lst. */
    private ListChangeListener<TreeItem<CcsAccountDistribution>> lst = ob -> {
        // Any change to a tree item's children re-derives the parent's selected flag, using the
        // first child to reach the parent; an emptied list is skipped because it has no child to
        // start from.
        if (ob.getList().size() != 0) {
            doCheckChildrenSelected(ob.getList().get(0));
        }
    };

    /**
     * Leaf rows are highlighted only while their parent is expanded, so each expand or collapse
     * repaints the table to recompute that pseudo class.
     */
    private ChangeListener<Boolean> expandLst = (ob, old, newV) -> acctTreeTable.refresh();

    /** checkBoxFactory. */
    private Callback<TreeTableColumn<CcsAccountDistribution, Boolean>, TreeTableCell<CcsAccountDistribution, Boolean>> checkBoxFactory = column -> new TreeTableCell<CcsAccountDistribution, Boolean>() {
        // Remember which checkbox is bound to which row item, so the binding can be undone when
        // the cell is reused for another row.
        private CheckBox boundCheckBox;
        private CcsAccountDistribution boundItem;

        @Override
        public void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are recycled while scrolling, so the old bidirectional binding is removed
            // first; without this one model item would stay tied to a checkbox now showing a
            // different row.
            if (boundCheckBox != null) {
                boundCheckBox.selectedProperty().unbindBidirectional(boundItem.selectedProperty());
                boundCheckBox = null;
                boundItem = null;
            }
            // Empty cells clear their graphic and all three row pseudo classes, so a recycled row
            // does not keep the leaf or selected styling of its previous item.
            if (empty) {
                setText(null);
                setGraphic(null);
                setText(null);
                getTreeTableRow().pseudoClassStateChanged(NOT_LEAF, false);
                getTreeTableRow().pseudoClassStateChanged(LEAF, false);
                getTreeTableRow().pseudoClassStateChanged(pcMxSelected, false);
            } else {
                setText(null);
                // A row without an item gets no checkbox, leaving the cell blank.
                if (getTreeTableRow().getItem() != null) {
                    CheckBox checkBox = new CheckBox();
                    // Two-way binding: ticking writes the row's selected property, and a model
                    // change such as a parent ticking its children moves this checkbox.
                    checkBox.selectedProperty().bindBidirectional(getTreeTableRow().getItem().selectedProperty());
                    boundCheckBox = checkBox;
                    boundItem = getTreeTableRow().getItem();
                    TreeItem<CcsAccountDistribution> treeItem = getTreeTableRow().getTreeItem();
                    // Without a tree item the method returns before setGraphic, so the checkbox is
                    // bound but not shown.
                    if (treeItem == null) {
                        return;
                    }
                    // lst is removed before it is added, so the list holds one copy and the parent
                    // check runs once for one change.
                    treeItem.getChildren().removeListener(lst);
                    treeItem.getChildren().addListener(lst);
                    // Leaf rows are secondary-account rows under a fund account; non-leaf rows are
                    // the fund accounts themselves.
                    if (treeItem.isLeaf()) {
                        // 单个股东号的树项，当前树项改变选中状态时
                        checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> {
                            // Selecting a child selects its parent too. The highlight needs the
                            // parent expanded, so ticking a child under a collapsed parent sets
                            // the parent's flag without styling the hidden row.
                            if (newV && treeItem.getParent() != null && treeItem.getParent().getValue() != null) {
                                treeItem.getParent().getValue().setSelected(newV);
                                getTreeTableRow().pseudoClassStateChanged(pcMxSelected,
                                        newV && treeItem.getParent().isExpanded());
                            } else {
                                getTreeTableRow().pseudoClassStateChanged(pcMxSelected, false);
                            }
                        });
                        // Unticking goes through the action handler, which clears the parent only
                        // when no sibling is still selected.
                        checkBox.setOnAction(event -> {
                            doCheckChildrenSelected(treeItem);
                        });
                        // Run once per render so the parent's flag matches its children even when
                        // selection changed without a click.
                        doCheckChildrenSelected(treeItem);
                        // Initial highlight follows the same rule as the listener: the item is
                        // selected and its parent is expanded.
                        getTreeTableRow().pseudoClassStateChanged(pcMxSelected,
                                treeItem.getValue().isSelected() && treeItem.getParent().isExpanded());
                        getTreeTableRow().pseudoClassStateChanged(LEAF, true);
                        getTreeTableRow().pseudoClassStateChanged(NOT_LEAF, false);
                    } else {
                        // For a fund-account row a new tick repaints the whole table, so its child
                        // rows recompute their highlight.
                        checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> {
                            getTreeTableRow().pseudoClassStateChanged(pcMxSelected, newV);
                            if (newV) {
                                acctTreeTable.refresh();
                            }
                        });
                        // Same remove-then-add as with lst, keeping one copy of expandLst on each
                        // expanded property however often the cell is rebuilt.
                        treeItem.expandedProperty().removeListener(expandLst);
                        treeItem.expandedProperty().addListener(expandLst);
                        // A click on a fund-account checkbox copies its new state to every child;
                        // ticking an account with two secondary accounts selects both, unticking
                        // clears both.
                        checkBox.setOnAction(event -> {
                            treeItem.getChildren()
                                    .forEach(each -> each.getValue()
                                            .setSelected(treeItem.getValue().isSelected()));
                        });
                        getTreeTableRow().pseudoClassStateChanged(pcMxSelected,
                                treeItem.getValue().isSelected());
                        getTreeTableRow().pseudoClassStateChanged(NOT_LEAF, true);
                        getTreeTableRow().pseudoClassStateChanged(LEAF, false);
                    }
                    // The checkbox is shown only after all listeners are attached.
                    setGraphic(checkBox);
                }
            }
        }
    };

    /** load. */
    @Inject
    protected LoadPartModel load;

    /**
     * Creates a new neeq inquiry purchase base part object.
     */
    @Inject
    public NeeqInquiryPurchaseBasePart() {
    }

    /**
     * <p>
     * Description:When the Part is displayed, do something.
     * </p>
     * 
     * @param event the event
     */
    public void onShowEvent(MEvent event) {
    }

    /**
     * <p>
     * Description:Close the Part view and remove the listener.
     * </p>
     *
     */
    @PreDestroy
    private void close() {
        // Undoes the two registrations made in initialize, so a closed part stops reacting to
        // issue reloads and order events.
        issueMng.changedProperty().removeListener(listener);
        es.unSubscribe(MxTopic.NEEQ_INQUIRY_ORDER, hSetPst);
    }

    /**
     * <p>
     * Description:Initialize the view.
     * </p>
     */
    @FXML
    public void initialize() {
        // The model is created before any control binds to its properties in the steps below.
        neeqModel.create("4");
        // Issue reloads from now on refresh the code suggestions.
        issueMng.changedProperty().addListener(listener);
        initControls();
        createMarketTable();
        createAcctTree();
        // Subscribed last, after the autocompletion that hSetPst needs already exists.
        es.subscribe(MxTopic.NEEQ_INQUIRY_ORDER, hSetPst);

    }

    /**
     * <p>
     * Description:Get all the reference product codes.
     * </p>
     * 
     * @return 所有的证券code
     */
    protected Collection<IssueInfo> getRefItems() {
        // Keeps only NEEQ issues that have params and an underlying sub-type of "I"; a null answer
        // from the manager becomes an empty list, so callers never receive null.
        Collection<IssueInfo> items = issueMng.getIssues("NEEQ");
        if (items != null) {
            items = items.stream()
                    .filter(item -> item.getParams() != null
                            && "I".equals(item.getParams().getUnderlying().getSecuritySubType()))
                    .collect(Collectors.toList());
        } else {
            items = new LinkedList<>();
        }

        return items;
    }

    /**
     * <p>
     * Description:Initialize the view Controls.
     * </p>
     */
    protected void initControls() {
        // The converter goes with the suggestion source into the autocompletion binding on the
        // code field.
        this.secCvt = of.create(IssueConverter.class);
        // Suggestions are reset and refilled here; later reloads go through listener.
        spCode.clearSuggestions();
        spCode.addPossibleSuggestions(getRefItems());
        this.autoCompletionNormal = Search.bindAutoCompletion(txtCodeInstrument, spCode, secCvt);

        // Handling is deferred to the FX thread. After the security changes, the tree is repainted
        // and the layout is redone, because row values and labels depend on the new issue.
        this.autoCompletionNormal.changedProperty()
                .addListener((ChangeListener<String>) (ob, oldV, newV) -> Platform.runLater(() -> {
                    onSecurityChange(txtCodeInstrument, newV);
                    acctTreeTable.refresh();
                    layout();
                }));
        // Only letters and digits are accepted. The 6 passed here matches the six-character
        // threshold used in doChange and check.
        this.txtCodeInstrument.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 6)));
        // An event filter sees TAB and ENTER before the field does, so codeInstrumentKeyPress can
        // redirect focus and consume them.
        this.txtCodeInstrument.addEventFilter(KeyEvent.KEY_PRESSED, event -> codeInstrumentKeyPress(event));
        // The typed code and the model's instrument id stay in step both ways.
        txtCodeInstrument.textProperty().bindBidirectional(neeqModel.insrumentIdProperty());
        txtCodeInstrument.focusedProperty().addListener((ob, old, newV) -> {
            loseFocus(newV);
        });
        // txtCode only displays the underlying id and symbol, or the invalid-code text, so the
        // user cannot edit it.
        txtCode.setDisable(true);
        txtCode.textProperty().bindBidirectional(neeqModel.underlyingIdProperty());
        this.ctrlPrice.ctrl(this.priceSpn);
        ctrlPrice.setUnit(0.01);
        // The editor text, not the spinner value, is bound to the model price, so typing updates
        // the model before the spinner commits.
        MxBindings.bindSD(this.priceSpn.getEditor().textProperty(), neeqModel.priceProperty());

        this.priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> priceKeyPress(event));
        this.priceSpn.focusedProperty().addListener((ob, old, val) -> priceLoseFocus(val));
        // The price starts blank rather than showing a default number.
        this.priceSpn.getEditor().setText("");
        priceDisableBind();
        priceVisibleBind();
        SpinnerUtils.arrowsStyle(priceSpn);
        SpinnerUtils.arrowsStyle(quantitySpn);
        this.ctrlCount.ctrl(this.quantitySpn);
        quantityDisableBind();
        MxBindings.bindSI(this.quantitySpn.getEditor().textProperty(), neeqModel.countProperty());
        // The handler is posted with runLater, so it runs after the key has reached the editor and
        // reads the count that binding has already updated.
        this.quantitySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            Platform.runLater(() -> quantityKeyPress(event));

        });
        // A click selects the whole quantity so a new value replaces the old one.
        this.quantitySpn.getEditor().setOnMouseClicked(event -> quantitySpn.getEditor().selectAll());
        this.quantitySpn.focusedProperty().addListener((ob, old, val) -> qtyLoseFocus(val));

    }

    /**
     * <p>
     * Description:Create the Market Table.
     * </p>
     */

    protected void createMarketTable() {

    }

    /**
     * <p>
     * Description:设置表格格式.
     * </p>
     *
     */
    protected void afterTableRestore() {
        // Hook for subclasses; the base part hides the can-buy column.
        canBuyCol.setVisible(false);

    }

    /**
     * <p>
     * Description:Initialize the Account info Tree Controls.
     * </p>
     */
    protected void createAcctTree() {
        // Both combo boxes take their choices from the model and write their selection back to it.
        cmbDist.setItems(neeqModel.getDistStg().getNodes());
        cmbDist.valueProperty().bindBidirectional(neeqModel.distStgProperty());
        cmbAccFilter.setItems(neeqModel.getAccFilterStg().getNodes());
        cmbAccFilter.valueProperty().bindBidirectional(neeqModel.accFilterStgProperty());
        // The partial-count box is shown for every account filter whose raw value is not "1".
        hBoxPartlyAccCount.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> !neeqModel.getAccFilterStg().getRaw().equals("1"),
                neeqModel.accFilterStgProperty()));
        MxBindings.bindSI(lbSecAccCount.textProperty(),
                neeqModel.getAccDisModel().effectiveSecAccCountProperty());
        // The custom count is limited by a filter tied to the effective count, so the user cannot
        // exceed the number of accounts actually available.
        MxBindings.bindSI(textAccCount.textProperty(), neeqModel.getAccDisModel().customSecAccCountProperty());
        textAccCount.setTextFormatter(new TextFormatter<>(new TradeAcctCountFilter(true, 9,
                neeqModel.getAccDisModel().effectiveSecAccCountProperty())));
        txtSearch.textProperty().bindBidirectional(neeqModel.getAccDisModel().searchSecProperty());
        // Member search accepts letters and digits, with 16 passed as the filter's second
        // argument.
        txtSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]+", 16));
        accountCol.setCellValueFactory(data -> data.getValue().getValue().accProperty());
        accountCol.setCellFactory(column -> new AccountCollapseCell<>());

        secAcctCol.setCellValueFactory(data -> data.getValue().getValue().secAccProperty());

        // Rows without a fund account show 0 instead of failing on a null account.
        availableCol
                .setCellValueFactory(data -> data.getValue().getValue().getAcc() == null
                        ? new SimpleDoubleProperty(0)
                        : data.getValue().getValue().getAcc().availableProperty());
        availableCol.setCellFactory(column -> new MoneyCell(2));

        // Can-buy values are computed by the model, so users cannot edit them.
        canBuyCol
                .setCellValueFactory(data -> data.getValue().getValue().canBuyProperty());
        canBuyCol.setEditable(false);

        assetCol
                .setCellValueFactory(data -> data.getValue().getValue().getAcc() == null
                        ? new SimpleDoubleProperty(0)
                        : data.getValue().getValue().getAcc().newAssetAmtProperty());
        assetCol.setCellFactory(column -> new MoneyCell(2));
        weightCol.setCellValueFactory(data -> data.getValue().getValue().weightProperty());
        weightCol.setCellFactory(column -> new WeightCell(0));

        amountCol.setCellValueFactory(data -> data.getValue().getValue().countProperty());
        amountCol.setCellFactory(column -> new NumberTreeTableCell());

        // Rows without a fund account show an empty product name.
        productCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null
                ? new SimpleStringProperty("")
                : data.getValue().getValue().getAcc().productNameProperty());

        checkBoxCol.setCellFactory(checkBoxFactory);
        // The root is hidden, so the visible top level is the root's children, which copy() walks
        // as fund-account rows.
        acctTreeTable.setRoot(neeqModel.getAccDisModel().getRoot());
        acctTreeTable.setShowRoot(false);
        acctTreeTable.sort();
        acctTreeTable.refresh();
        acctTreeTable.setPlaceholder(new Label());
        acctTreeTable.setEditable(true);
        availableCol.setEditable(false);
        assetCol.setEditable(false);
        // The context menu offers copy of the account tree as tab-separated text and a reload of
        // account data from the model.
        ContextMenu menu = new ContextMenu();
        MenuItem itemCopy = new MenuItem("复制");
        MenuItem itemRefresh = new MenuItem("刷新");
        menu.getItems().add(itemCopy);
        menu.getItems().add(itemRefresh);
        acctTreeTable.setContextMenu(menu);
        itemRefresh.setOnAction(event -> {
            neeqModel.getAccDisModel().refresh();
        });
        itemCopy.setOnAction(event -> {
            copy();
        });
        // Called last so subclasses can override cell factories and column visibility set above.
        acctTreeSupplement();
    }

    /**
     * <p>
     * Description:部分栏目显示与否问题在子类实现.
     * </p>
     *
     */
    protected void acctTreeSupplement() {
        // Can-buy is shown with zero decimals; column widths are arranged after all cell factories
        // are in place.
        canBuyCol.setCellFactory(column -> new MoneyCell(0));
        TableUtils.orgnizeClmWidth(acctTreeTable);

    }

    /**
     * <p>
     * Description:Set the market Table Columns format.
     * </p>
     */
    protected void onMktItemChange() {
    }

    /**
     * <p>
     * Description:When buy/sell type changed, update the view.
     * </p>
     *
     * @param old Buy/Sell enum old
     * @param now Buy/Sell enum now
     */
    protected void onBSChange(Boolean old, Boolean now) {
        // Base behaviour only redoes the layout; subclasses may react further.
        layout();
    }

    /**
     * <p>
     * Description:When price type changed, update the view.
     * </p>
     *
     * @affects priceSpn. Clear the price.
     */
    protected void onPriceTypeChange() {
        // Clearing the editor also clears the bound model price through the text binding.
        priceSpn.getEditor().clear();
        hideShow();
    }

    /**
     * <p>
     * Description:Choose different control's visible according to the price type.
     * </p>
     *
     */
    private void hideShow() {

    }

    /**
     * <p>
     * Description:Code focus changed. On losing focus the code is checked, on
     * gaining focus the text is selected.
     * </p>
     * 
     * @param val focused input
     */
    private void loseFocus(Boolean val) {
        // Leaving a non-empty field starts the delayed validity check. Gaining focus selects the
        // text after the focus change has been processed.
        if (!val && txtCodeInstrument.getText().length() > 0) {
            check();
        } else if (val) {
            Platform.runLater(() -> txtCodeInstrument.selectAll());
        }

    }

    /**
     * <p>
     * Description:Price lose focus. If the price is out of the inquiry range,
     * pop-up notification.
     * </p>
     * 
     * @param val focused input
     */
    private void priceLoseFocus(Boolean val) {
        // Warns only when a positive price is out of the issue's range; a price of 12.50 against
        // 10.00–12.00 warns, but the value is kept and focus moves on.
        double price = neeqModel.getPrice();
        if (!val && price > 0 && issueInfo != null
                && (price < issueInfo.getParams().getPriceLowerLimit()
                        || price > issueInfo.getParams().getPriceUpperLimit())) {
            alert.alert(Alert.AlertType.WARNING, "询价申报的价格需要在询价价格区间内");
            return;
        }
    }

    /**
     * <p>
     * Description:Quantity lose focus. If the quantity is not legal, pop-up
     * notification
     * </p>
     * 
     * @param val focused input
     */
    private void qtyLoseFocus(Boolean val) {
        // A count of 150 fails the multiple-of-100 rule first. A count of 300 against a range of
        // 500–1000 passes that rule but fails the range check. Zero or an empty field produces no
        // warning.
        long count = this.neeqModel.getCount();
        if (!val && count > 0) {
            if (!countIsVaild(count)) {
                alert.alert(Alert.AlertType.WARNING, "询价数量必须是100及100的整数倍");
                return;
            } else if (issueInfo != null && (count < issueInfo.getParams().getQtyLowerLimit()
                    || count > issueInfo.getParams().getQtyUpperLimit())) {
                alert.alert(Alert.AlertType.WARNING, "询价申报的数量需要在询价数量区间内");
                return;
            }
        }

    }

    /**
     * <p>
     * Description:Check that the order quantity is a multiple of 100.
     * </p>
     * 
     * @param count quality
     * @return the boolean
     */
    private boolean countIsVaild(long count) {
        // Only the remainder is tested: 250 gives 50 and is rejected, while 0 and 300 give 0 and
        // pass, so range and sign checks are left to callers.
        if (count % 100L != 0) {
            return false;
        }
        return true;
    }

    /**
     * <p>
     * Description:Code edit. Change the value of the instrument info code.
     * </p>
     * 
     * @param txtCode The {@linkplain TextField} of reference bond id
     * @param newText The new reference bond id
     */
    protected void onSecurityChange(TextField txtCode, final String newText) {

        // When called from the autocompletion listener, txtCode is the instrument field itself, so
        // this line leaves the text unchanged.
        txtCodeInstrument.setText(txtCode.getText());
        // The issue comes only from the field's user data; a missing or foreign object sets
        // issueInfo to null, and later checks treat that as an invalid code.
        Object obj = txtCode.getUserData();
        if (obj instanceof IssueInfo) {
            issueInfo = IssueInfo.class.cast(obj);
        } else {
            issueInfo = null;
        }
        // The time spent in doChange is measured and logged in milliseconds.
        long beginChange = System.currentTimeMillis();
        doChange(issueInfo, newText);
        logger.info("dochange:" + (System.currentTimeMillis() - beginChange));
    }

    /**
     * <p>
     * Description:Set the preset price.
     * </p>
     */
    protected void setPrePrice() {
        if (!(neeqModel.getPrice() > 0) && !priceSpn.isDisabled() && !priceSettle) {
            return;
        }
    }

    /**
     * <p>
     * Description:Update the view according to the reference product.
     * </p>
     * 
     * @param info The product.
     * @param newText The new value of text.
     * @affects txtCode, lbPriceRange, lbQtyRange, lbStartEndDate, lbQty,
     *          priceSpn, quantitySpn, txtCodeInstrument
     */
    protected void doChange(final IssueInfo info, String newText) {
        // The model is updated first, so its derived state is current before the labels and
        // spinners change.
        neeqModel.setInfo(info);
        if (info != null) {
            // Shows the underlying id and symbol joined by a colon, replacing any earlier
            // invalid-code text.
            txtCode.setText(info.getParams().getUnderlying().getSecurityId() + ":"
                    + info.getSecurity().getInstrument().getSymbol());
            String lowerPrice = StringUtils.toStr(info.getParams().getPriceLowerLimit(), 2);
            String upperPrice = StringUtils.toStr(info.getParams().getPriceUpperLimit(), 2);
            lbPriceRange.setText(lowerPrice + "——" + upperPrice);
            String lowerLimit = StringUtils.toStr(info.getParams().getQtyLowerLimit(), 1);
            String upperLimit = StringUtils.toStr(info.getParams().getQtyUpperLimit(), 1);
            lbQtyRange.setText(lowerLimit + "——" + upperLimit);
            lbStartEndDate.setText(info.getParams().getStartDate() + "——" + info.getParams().getEndDate());
            lbQty.setText(StringUtils.toStr(info.getParams().getOutstandingShare(), 1));
            // Equal limits allow only one price, so it is preset; with a range of 8.50–8.50 both
            // spinner and model become 8.50.
            if (info.getParams().getPriceLowerLimit() == info.getParams().getPriceUpperLimit()) {
                priceSpn.getValueFactory().setValue(info.getParams().getPriceLowerLimit());
                neeqModel.setPrice(info.getParams().getPriceLowerLimit());
            }

        } else {
            // Without an issue, every range label shows a placeholder and the price is reset to
            // zero in both model and spinner.
            txtCode.setText("");
            lbQtyRange.setText(" - -");
            lbStartEndDate.setText(" - -");
            lbPriceRange.setText(" - -");
            lbQty.setText(" - -");
            neeqModel.setPrice(0.0);
            priceSpn.getValueFactory().setValue(0.00);
        }
        // The quantity is cleared on every security change, so a count entered for one issue is
        // never carried to another.
        quantitySpn.getEditor().clear();
        this.neeqModel.onSecChange();
        txtCodeInstrument.selectEnd();
        txtCodeInstrument.deselect();
        // Only codes of six or more characters start the delayed check, so a partly typed code is
        // not marked invalid.
        if (newText.length() >= 6) {
            check();
        }
        // The preset price is applied only for a reference the model reports as valid.
        if (neeqModel.isValidRef()) {
            setPrePrice();
        }
        layout();
    }

    /**
     * <p>
     * checkRepo.
     * </p>
     *
     */
    protected void checkRepo() {
    }

    /**
     * <p>
     * ui: empty.
     * </p>
     * 
     * @param newV new value
     */
    protected void onPriceTypeLimitedChange(MxNode newV) {
        // Do Nothing
    }

    /**
     * <p>
     * Description:quantityDisableBind bind the quantitySpn's disable properties.
     * </p>
     * 
     * @format quantitySpn =quantity
     */
    protected void quantityDisableBind() {
    }

    /**
     * <p>
     * Description:priceDisableBind bind the priceSpn's disable properties.
     * </p>
     * 
     * @format priceSpn
     */

    protected void priceDisableBind() {

    }

    /**
     * <p>
     * Description:bind the priceSpn's visible properties.
     * </p>
     * 
     * @format priceSpn
     */
    protected void priceVisibleBind() {

    }

    /**
     * <p>
     * Description:Check the validation of product code. if is invalid, set the
     * text of <b>txtCode<b/> to 无效代码 after five hundred ms.
     * </p>
     * 
     * @affects txtCode
     */
    private void check() {
        // The timer runs on a daemon thread and fires once after 500 ms; cancelling inside run
        // ends that thread. The text length is read again at fire time, and the label is written
        // on the FX thread only if issueInfo is still null then, so a code resolved in the
        // meantime is not marked invalid.
        Timer timer = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if (txtCodeInstrument.getText().length() < 6) {
                    return;
                }
                Platform.runLater(() -> {
                    if (issueInfo == null) {
                        NeeqInquiryPurchaseBasePart.this.txtCode
                                .setText(INVALID_CODE);
                    }
                });
            }
        };
        timer.schedule(task, 500);
    }

    /**
     * <p>
     * ui: empty.
     * </p>
     */
    protected void setPriceUnit() {
        // Do Nothing
    }

    /**
     * <p>
     * Description:Check for validation.
     * </p>
     * 
     * @return true, if is valid
     * @invoke Alert. The notification of warn.
     */
    public boolean valid() {
        // Checks run in order and stop at the first failure, each showing its own warning: code,
        // then price, then account selection, then count rules, then count range.
        final String tip1 = "请输入有效代码";
        if (!alert.check(neeqModel.isValidRef(), Alert.AlertType.WARNING, tip1)) {
            return false;
        }

        if (!priceValid()) {
            return false;
        }

        final String tip4 = "请选择一个资金账户，以及一个股东代码进行询价";
        // Exactly one selected entry is required, since the count must be at least 1 and below 2.
        if (!alert.check(neeqModel.getAccDisModel().getSelectedNum() >= 1
                && neeqModel.getAccDisModel().getSelectedNum() < 2, Alert.AlertType.WARNING, tip4)) {
            return false;
        }

        final String tip5 = "交易数量不合法";
        // A count of 0 passes this step because 0 is a multiple of 100; the range check below
        // decides it.
        if (!alert.check(neeqModel.getCount() >= 0 && neeqModel.getAccDisModel().isCountValid()
                && countIsVaild(neeqModel.getCount()), Alert.AlertType.WARNING, tip5)) {
            return false;
        }
        final String tip2 = "询价申报的数量需要在询价数量区间内";
        // Both bounds are inclusive: with a range of 500–1000, counts of 500 and 1000 pass and
        // 1100 fails.
        if (!alert.check(neeqModel.getCount() >= issueInfo.getParams().getQtyLowerLimit()
                && neeqModel.getCount() <= issueInfo.getParams().getQtyUpperLimit(), Alert.AlertType.WARNING,
                tip2)) {
            return false;
        }

        return true;
    }

    /**
     * <p>
     * Description:valid price.
     * </p>
     *
     * @return true, if successful
     * @invoke Alert. The notification of warn.
     */
    protected boolean priceValid() {
        final String tip3 = "未输入价格";
        // A blank price reads as zero here and gives the "no price" warning instead of the range
        // warning.
        if (!alert.check(neeqModel.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
            return false;
        }

        final String tip4 = "询价申报的价格需要在询价价格区间内";
        // Inclusive range check against the current issue, the same bounds priceLoseFocus warns
        // about.
        if (!alert.check(
                neeqModel.getPrice() >= issueInfo.getParams().getPriceLowerLimit()
                        && neeqModel.getPrice() <= issueInfo.getParams().getPriceUpperLimit(),
                Alert.AlertType.WARNING, tip4)) {
            return false;
        }
        return true;
    }

    /**
     * <p>
     * Description:Get the order information.
     * </p>
     * 
     * @return order info string
     */
    protected String getOrderInfo() {
        // Builds one line per valid secondary account with its investor id and count, each
        // starting with a newline.
        StringBuilder info = new StringBuilder();
        for (CcsAccountDistribution acc : neeqModel.getAccDisModel().getValidSecAcc()) {
            info.append("\n账号   " + acc.getSecAcc().getInverstorSecId() + " 委托数量   " + acc.getCount());
        }
        return info.toString();
    }

    /**
     * <p>
     * Description:Submit the order.
     * </p>
     * 
     * @invoke if order is valid,show order info and click the button ok do submit
     *         order
     */
    @FXML
    public void order() {
        neeqModel.getAccDisModel().getValidSecAcc();
        if (valid()) {
            issueInfo.getIssueId();
            // The list is built once, so the dialog shows exactly the entrusts that are later
            // submitted.
            List<NewCcsSingleEntrust> entrusts = this.neeqModel.getEntrustList();
            NeeqEntrustInquiryConfirmDialog obj = of.create(NeeqEntrustInquiryConfirmDialog.class);
            // Instruct types "3" and "4" open the dialog in execution mode and every other type in
            // instruction mode; both are inquiry dialogs.
            if ("4".equals(neeqModel.getAccDisModel().getInstructType())
                    || "3".equals(neeqModel.getAccDisModel().getInstructType())) {
                obj.setExecution(true);
                obj.setInquiry(true);
            } else {
                obj.setInstruction(true);
                obj.setInquiry(true);
            }
            obj.setInstructionPanelType(this.neeqModel.getAccDisModel().getInstructType());
            obj.setUnit("股");
            obj.setList(entrusts);
            // The title uses confirmSymbol when a caller set one, else the default inquiry
            // confirmation text.
            MxDialog dialog = df.create(obj,
                    StringUtils.isEmpty(confirmSymbol) ? "询价确认"
                            : (confirmSymbol + "确认"));
            // Only OK submits; the layout is redone either way.
            if (dialog.launch() == ButtonType.OK) {
                submitOrder(entrusts);
            }

            layout();

        }

    }

    /**
     * <p>
     * Description:submitOrder.
     * </p>
     * 
     * @param entrusts entrust list
     */
    protected void submitOrder(List<NewCcsSingleEntrust> entrusts) {
        Result result = null;
        try {
            // The result alert goes through the same check call as valid, so whether it appears
            // depends on the user's order-tips setting. Failures use an error alert that adds the
            // reasons.
            result = doAction(entrusts);
            if (result.failed > 0) {
                alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR, confirmSymbol + "提交成功" + result.successd
                        + "笔" + " " + "失败" + result.failed + "笔" + result.getReason().toString());
            } else {
                alert.check(!setTips.getOrderTips(), Alert.AlertType.INFORMATION,
                        confirmSymbol + "提交成功" + result.successd + "笔" + " " + "失败" + result.failed + "笔");
            }

        } catch (MException e) {
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
            logger.error("下达指令失败", e);
        } catch (Exception e) {
            alert.alert(Alert.AlertType.ERROR, "下达指令失败" + e.toString());
            logger.error("下达指令失败", e);
        }
    }

    /**
     * <p>
     * Description:doAction.
     * </p>
     * 
     * @param entrusts entrust list
     * @return Result result
     * @throws MException m exception
     */
    protected Result doAction(List<NewCcsSingleEntrust> entrusts) throws MException {
        // Overridable hook; the base part submits through the model.
        return neeqModel.submit(entrusts);
    }

    /**
     * <p>
     * Description:fillInstruction.
     * </p>
     * 
     * @throws MException m exception
     */
    protected void fillInstruction() throws MException {

    }

    /**
     * <p>
     * Description:codeInstrumentKeyPress.
     * </p>
     * 
     * @param key Keyboard input event
     */
    public void codeInstrumentKeyPress(KeyEvent key) {
        // Consuming the key stops default traversal, so TAB or ENTER always moves from code to
        // price.
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            priceSpn.requestFocus();
            key.consume();
        }
    }

    /**
     * <p>
     * Description:Price Key Press.
     * </p>
     * 
     * @param key Keyboard input event
     */
    private void priceKeyPress(KeyEvent key) {
        // Same rule from price to quantity.
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            quantitySpn.requestFocus();
            key.consume();
        }

    }

    /**
     * <p>
     * Description:Quantity Key Press.
     * </p>
     * 
     * @param key Keyboard input event
     */
    protected void quantityKeyPress(KeyEvent key) {
        // TAB cycles back to the code field and selects it for retyping.
        if (KeyCode.TAB == key.getCode()) {
            txtCodeInstrument.requestFocus();
            txtCodeInstrument.selectAll();

            key.consume();
        } else if (KeyCode.ENTER == key.getCode()) {
            priceSpn.requestFocus();
            long count = neeqModel.getCount();
            if (count > 0) {
                if (!countIsVaild(count)) {
                    return;
                } else if (issueInfo != null && (count < issueInfo.getParams().getQtyLowerLimit()
                        || count > issueInfo.getParams().getQtyUpperLimit())) {
                    return;
                }
            }
            order();

            key.consume();
        }
    }

    /**
     * <p>
     * Description:When a cell in the market depth table is selected, update the
     * view.
     * </p>
     * 
     * @param now The new selected cell's
     */
    protected void onItemSelected(HandicapInfo now) {
        // A null selection is ignored. Otherwise the price is taken over and the selection is
        // cleared on a later pulse, so the same row can be picked again.
        if (now != null) {
            setPrice(now.getPrice());
            Platform.runLater(() -> clearSelection());

        }
    }

    /**
     * <p>
     * clearSelection.
     * </p>
     *
     */
    protected void clearSelection() {

    }

    /**
     * <p>
     * Description:Set price.
     * </p>
     * 
     * @param price product's new price
     */
    public void setPrice(double price) {
    }

    /**
     * <p>
     * 按钮复制.
     * </p>
     */
    private void copy() {
        // The header comes from the column titles and is tab-separated. Each fund-account line
        // leaves the secondary-account column empty. Each child line leaves the fund-account,
        // money and product columns empty, so columns stay aligned. Rows follow the model's tree
        // order, not the table's sort.
        StringBuilder clipboardString = new StringBuilder();
        // 创建标题
        clipboardString.append(accountCol.getText() + "\t" + secAcctCol.getText() + "\t" +
                availableCol.getText() +
                "\t" + assetCol.getText() + "\t" + weightCol.getText() + "\t" + amountCol.getText() + "\t"
                + productCol.getText() + "\t" + '\n');
        // 获取树节点
        for (TreeItem<CcsAccountDistribution> item : neeqModel.getAccDisModel().getRoot().getChildren()) {
            CcsAccountDistribution accDis = item.getValue();
            clipboardString.append("" + accDis.getAcc() + "\t" + "" + "\t"
                    + accDis.getAcc().getAvailable() +
                    "\t" + accDis.getAcc().getNewAssetAmt() + "\t" + accDis.getWeight() + "\t" + accDis.getCount()
                    + "\t" + accDis.getAcc().getProductName() + "\t" + '\n');
            for (TreeItem<CcsAccountDistribution> subItem : item.getChildren()) {
                CcsAccountDistribution secAccDis = subItem.getValue();
                clipboardString.append("\t" + secAccDis.getSecAcc() + "\t" + "\t" + "\t"
                        + secAccDis.getWeight() + "\t" + secAccDis.getCount() + "\t" +
                        "\t" + "\t" + '\n');
            }
        }
        // 复制至剪贴板
        ClipboardContent content = new ClipboardContent();
        content.putString(clipboardString.toString());
        Clipboard.getSystemClipboard().setContent(content);
    }

    /**
     * Do check children selected.
     *
     * @param treeItem tree item
     */
    private void doCheckChildrenSelected(TreeItem<CcsAccountDistribution> treeItem) {
        // A parent is selected exactly when at least one child is. With two ticked children,
        // unticking one keeps the parent selected, and unticking the second clears it. Items whose
        // parent has a null value are left alone.
        TreeItem<CcsAccountDistribution> prtItem = treeItem.getParent();
        Boolean isSelected = false;
        if (prtItem != null && prtItem.getValue() != null) {
            for (TreeItem<CcsAccountDistribution> eachItem : prtItem.getChildren()) {
                if (eachItem.getValue().isSelected()) {
                    isSelected = true;
                    break;
                }
            }
            prtItem.getValue().setSelected(isSelected);

        }
    }

    /**
     * Gets the acc tree table.
     *
     * @return the acc tree table
     */
    public TreeTableView<CcsAccountDistribution> getAccTreeTable() {
        return acctTreeTable;
    }

    /**
     * <p>
     * Description:Custom method that clear all the data.
     * </p>
     */
    protected void clearInfo() {
        // Only the order button is disabled here.
        btnOrder.setDisable(true);
    }

    /**
     * <p>
     * Description:审批状态处理.
     * </p>
     *
     * @param isApprove if approved
     */
    protected void onApprove(boolean isApprove) {
        // Disables every input except the account table, which follows isApprove.
        txtCode.setDisable(true);
        btnOrder.setDisable(true);
        acctTreeTable.setDisable(isApprove);
        priceSpn.setDisable(true);
        quantitySpn.setDisable(true);
        cmbDist.setDisable(true);
        cmbAccFilter.setDisable(true);
    }

    /**
     * <p>
     * Description:Get the price Spinner.
     * </p>
     * 
     * @return the price spn
     */
    public Spinner<Double> getPriceSpn() {
        return priceSpn;
    }

    /**
     * <p>
     * Description:Get the quantity Spinner.
     * </p>
     * 
     * @return the quantity Spinner
     */
    public Spinner<Integer> getQuantitySpn() {
        return quantitySpn;
    }

    /**
     * <p>
     * Description:set the count.
     * </p>
     * 
     * @param buyQuantity Buy quantity
     */
    public void setCount(Long buyQuantity) {
        // Setters below write straight into the model, whose bindings update the controls.
        neeqModel.setCount(buyQuantity);
    }

    /**
     * Sets the money.
     *
     * @param value the new money
     */
    public void setMoney(double value) {
        neeqModel.setMoney(value);
    }

    /**
     * Sets the count per.
     *
     * @param value the new count per
     */
    public void setCountPer(Double value) {
        neeqModel.setCountPer(value);
    }

    /**
     * Sets the auto slice.
     *
     * @param slice the slice
     * @param size the size
     */
    public void setAutoSlice(boolean slice, long size) {
        // Slice flag and slice size are always set together.
        neeqModel.setAutoSlice(slice);
        neeqModel.setSliceSize(size);
    }

    /**
     * 如果是有效代码，就获取对应的代码的IssueInfo.
     *
     * @return 有效代码对应的IssueInfo
     */
    public IssueInfo getValidRef() {
        return neeqModel.getValidRef();
    }

    /**
     * <p>
     * Getter for confirmSymbol.
     * </p>
     *
     * @return the confirmSymbol
     */
    public String getConfirmSymbol() {
        return confirmSymbol;
    }

    /**
     * <p>
     * 设置confirmSymbol.
     * </p>
     *
     * @param confirmSymbol the confirmSymbol to set
     */
    public void setConfirmSymbol(String confirmSymbol) {
        this.confirmSymbol = confirmSymbol;
    }

    /**
     * <p>
     * Getter for issueInfo.
     * </p>
     *
     * @return the issueInfo
     */
    public IssueInfo getIssueInfo() {
        return issueInfo;
    }

    /**
     * <p>
     * 设置issueInfo.
     * </p>
     *
     * @param issueInfo the issueInfo to set
     */
    public void setIssueInfo(IssueInfo issueInfo) {
        this.issueInfo = issueInfo;
    }

    /* (non-Javadoc)
     * @see MxPart#getFXMLLocation()
     */
    @Override
    protected URL getFXMLLocation() {
        // Without its own fxml, a subclass loads the one named after its direct superclass,
        // resolved next to the load model's class; a subclass of this part loads
        // NeeqInquiryPurchaseBasePart.fxml.
        URL url = super.getFXMLLocation();
        if (url == null) {
            // 子类没有自己的fxml时使用父类同名的fxml
            url = load.getClass().getResource(getClass().getSuperclass().getSimpleName() + ".fxml");
        }
        return url;
    }

    /**
     * The Class AccountCollapseCell.
     *
     * @param <S> the generic type
     */
    private class AccountCollapseCell<S> extends TreeTableCell<S, CcsFundAccount> {

        AccountCollapseCell() {
        }

        @Override
        public void updateItem(CcsFundAccount item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                // A click anywhere in the account cell toggles expansion of that row's tree item.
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
                // The account is shown through its string form; a null account leaves the cell
                // blank.
                setText(item == null ? null : String.valueOf(item));
            } else {
                setText(null);
            }
        }
    }

    /**
     * The Class MoneyCell.
     */
    private class MoneyCell extends EditTreeTableCell<CcsAccountDistribution> {

        /**
         * Instantiates a new money cell.
         *
         * @param decimals the decimals
         */
        MoneyCell(int decimals) {
            super(decimals);
        }

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            // Money values appear only on fund-account rows; secondary-account rows show blank
            // text.
            CcsAccountDistribution accItem = getTreeTableRow().getItem();
            if (!empty && accItem != null) {
                if (accItem.isIsSecAcc()) {
                    setText("");
                }
            }
        }

    }

    /**
     * The Class WeightCell.
     */
    private class WeightCell extends EditTreeTableCell<CcsAccountDistribution> {

        /**
         * Instantiates a new weight cell.
         *
         * @param decimals the decimals
         */
        WeightCell(int decimals) {
            super(decimals);
        }

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                if (getTreeTableRow().getItem()!=null) {
                    // Weight is editable only on secondary-account rows, following that row's
                    // isSecAcc property.
                    editableProperty().bind(getTreeTableRow().getItem().isSecAccProperty());
                }
            }
        }

    }

}
