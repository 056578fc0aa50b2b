/*
 * Drives the JavaFX panel for moving pledged bonds out of or into storage (出库/入库). The panel binds
 * its controls to a PledgeOutInTradeModel and shows a two-level account tree whose checkbox cells
 * keep parent and child selection in step. Typing or auto-completing a security code runs
 * onSecurityChange, which updates the model's product, name and quantity units. A set-code event
 * can also start it: hSetCode stores the event in pstEvent/isPstEvent, and onSecurityChange then
 * uses those values once. order() validates the input, shows a confirmation dialog and submits
 * through the model; close() undoes the listener and subscription that initialize() registered.
 */
package cms.tmx.bond.views;

import cms.tmx.bond.models.PledgeOutInTradeModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.table.EditTreeTableCell;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventHandler;
import cms.tmx.core.MEventService;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.define.MxDict;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.PledgeAcctDist;
import cms.tmx.entity.trade.PledgeInfo;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.trade.utils.TradeAcctCountFilter;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.trade.views.CcsEntrustConfirmDialog;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.util.Collection;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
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
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

/**
 *
 *质押出入库
 */
public class PledgeOutInTradePart extends MxPart {
    /**
     * Security code input. Its text is bound both ways to the model's security property, and
     * onSecurityChange treats its user data as the chosen product only when that data is a
     * RefItem.
     */
    @FXML
    private TextField txtCode;
    @FXML
    private GridPane gridPanel;
    @FXML
    private Label lbName;
    /**
     * When this is selected the panel is in the out (出库) direction. It is bound both ways to the
     * model's out property, and onBSChange relabels the panel when it toggles.
     */
    @FXML
    private RadioButton buyRadio;
    @FXML
    private RadioButton sellRadio;
    /**
     * Entrust mode. Raw value "1" means by quantity; "2" and "3" are the percentage modes that
     * show the percent box and the common-ratio labels.
     */
    @FXML
    private ComboBox<MxNode> countStg;
    @FXML
    protected Label lbUnit;
    @FXML
    protected Label lbUnit1;
    /**
     * Total quantity. It is enabled only in mode "1", and its text listener switches
     * auto-splitting on at 1,000,000 or more.
     */
    @FXML
    private Spinner<Integer> spnQty;
    /**
     * Auto-split flag. It is bound to the model, is set or cleared by the quantity listener, and
     * enables spnSingleQty only while ticked.
     */
    @FXML
    private CheckBox checkAuto;
    @FXML
    private Spinner<Integer> spnSingleQty;
    @FXML
    private Label lbPer;
    @FXML
    private ComboBox<MxNode> cmbDist;
    /**
     * Tree of fund-account parent rows with security-account children. The root comes from the
     * distribution model and is hidden, so fund accounts appear as the top rows.
     */
    @FXML
    private TreeTableView<PledgeAcctDist> acctTreeTable;
    @FXML
    private TreeTableColumn<PledgeAcctDist, Boolean> checkBoxCol;
    @FXML
    private TreeTableColumn<PledgeAcctDist, CcsFundAccount> accountCol;
    @FXML
    private TreeTableColumn<PledgeAcctDist, SecAccount> secAcctCol;
    @FXML
    private TreeTableColumn<PledgeAcctDist, Number> weightCol, amountCol,
            totalCol, canInCol, canOutCol;
    @FXML
    private Label lbCountOne;
    @FXML
    private Label lbCountTwo;
    @FXML
    private Label lbCountThree;
    @FXML
    private Label lbCountFour;
    @FXML
    private Label lbOftenOne;
    @FXML
    private Label lbOftenTwo;
    @FXML
    private Label lbOftenThree;
    @FXML
    private Label lbOftenFour;
    @FXML
    private HBox hboxCounts;
    @FXML
    private HBox hboxOften;
    @FXML
    private Label lbCan;
    @FXML
    private Label lbCanCount;
    @FXML
    private Button btnOrder;
    @FXML
    private ComboBox<MxNode> cmbAccFilter;
    @FXML
    private HBox hBoxPartlyAccCount;
    @FXML
    private HBox hboxPer;
    @FXML
    private TextField txtPerCount;
    @FXML
    private Label lbSecAccCount;
    @FXML
    private TextField textAccCount;
    @FXML
    private TextField txtSearch;

    /**
     * Puts the two radios in one group so they exclude each other. Selecting sell therefore
     * deselects buy, which reaches onBSChange with false.
     */
    private ToggleGroup group = new ToggleGroup();

    @Inject
    @Named(MxDict.CORE_EVENT)
    protected MEvent eCore;
    @Inject
    private IRefDataMng refMng;
    @Inject
    protected MEventService es;
    @Inject
    protected MxAlert alert;
    @Inject
    protected MObjFactory of;
    @Inject
    protected PledgeOutInTradeModel ccsModel;
    @Inject
    protected DialogFactory df;

    /**
     * Row pseudo-classes set by checkBoxFactory: mselected highlights selected rows, while
     * treeLeaf and treeNotLeaf tell security-account rows from fund-account rows.
     */
    private static final PseudoClass pcMxSelected = PseudoClass
            .getPseudoClass("mselected");
    private final static PseudoClass LEAF = PseudoClass
            .getPseudoClass("treeLeaf");
    private final static PseudoClass NOT_LEAF = PseudoClass
            .getPseudoClass("treeNotLeaf");

    /**
     * Name text shown when the code cannot be resolved. onSecurityChange writes it to the model,
     * and check writes it straight to the name label.
     */
    private final static String INVALID_CODE = "无效代码";

    private SecConverter secCvt;
    /**
     * Last set-code event and a one-shot flag. hSetCode sets both, and onSecurityChange clears the
     * flag before copying quantity, side and account from the event.
     */
    private MEvent pstEvent = new MEvent();
    private boolean isPstEvent = false;

    @Inject
    private UserPreOrderTips setTips;

    /**
     * Spinner controllers for the total and single quantities. onSecurityChange sets their unit to
     * 1 or 10 depending on the product's market.
     */
    protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 10);
    protected IntSpinnerCtrl ctrlSingleCount = new IntSpinnerCtrl(true, 9, 10);

    /**
     * Suggestion source for code auto-completion. It is filled in initControls and replaced
     * wholesale whenever the reference data changes.
     */
    private SecSuggest spCode = new SecSuggest();

    /**
     * 指定事件
     */
    private MEventHandler hSetCode = event -> {
        // 焦点转到代码输入框
        txtCode.requestFocus();
        // The event is stored before the code field changes, so the security-change handling that
        // follows can read it.
        pstEvent = event;
        isPstEvent = true;
        // Setting a text equal to the current one fires no change in JavaFX. For a repeated code,
        // onSecurityChange is therefore called directly so the event's values are still applied.
        if (txtCode.getText().equals(event.getStr(MxDict.SEC_CODE))) {
            onSecurityChange();
        } else {
            txtCode.setText(event.getStr(MxDict.SEC_CODE));
        }
    };

    private InvalidationListener listener = ob -> {
        // Reloads every suggestion for the model's trade type, so codes added to the reference
        // data become available without reopening the panel.
        Collection<RefItem> list = refMng
                .getItems(new String[]{ccsModel.getTradeType()});
        spCode.setAllSuggestions(list);
    };

    /**
     * A leaf row's highlight depends on its parent being expanded. Refreshing on expand or
     * collapse makes the cells recompute that state.
     */
    private ChangeListener<Boolean> expandLst = (ob, old, newV) -> acctTreeTable.refresh();

    /**
     * Fires when a tree item's children change. The first child's parent is that same item, so
     * doCheckChildrenSelected recomputes its selection; an empty list is skipped because it has no
     * child to start from.
     */
    private ListChangeListener<TreeItem<PledgeAcctDist>> lst = ob -> {
        if (ob.getList().size() != 0) {
            doCheckChildrenSelected(ob.getList().get(0));
        }
    };

    /**
     * Each non-empty row gets a fresh CheckBox bound both ways to the row item's selected
     * property. Leaves and parents then get different listeners and actions to keep the two levels
     * consistent.
     */
    private Callback<TreeTableColumn<PledgeAcctDist, Boolean>, TreeTableCell<PledgeAcctDist, Boolean>> checkBoxFactory = col -> new TreeTableCell<PledgeAcctDist, Boolean>() {
        @Override
        public void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
                setText(null);
                getTreeTableRow().pseudoClassStateChanged(NOT_LEAF, false);
                getTreeTableRow().pseudoClassStateChanged(LEAF, false);
                getTreeTableRow().pseudoClassStateChanged(pcMxSelected, false);
            } else {
                setText(null);
                if (getTreeTableRow().getItem() != null) {
                    CheckBox checkBox = new CheckBox();
                    checkBox.selectedProperty().bindBidirectional(
                            getTreeTableRow().getItem().selectedProperty());
                    TreeItem<PledgeAcctDist> treeItem = getTreeTableRow().getTreeItem();
                    // Without a tree item there is no leaf or parent role to decide, so the cell
                    // stops here without a checkbox.
                    if (treeItem == null) {
                        return;
                    }
                    // Any later change to this item's children recomputes its selection from them
                    // through lst.
                    treeItem.getChildren().addListener(lst);
                    if (treeItem.isLeaf()) {// 子节点
                        checkBox.selectedProperty().addListener((ob, old, newV) -> {
                            // Only a true value is passed up to the parent. Unticking a child
                            // never clears the parent here; that recomputation comes from the
                            // action handler below through doCheckChildrenSelected.
                            if (newV && treeItem.getParent() != null && treeItem.getParent().getValue() != null) {
                                treeItem.getParent().getValue().setSelected(newV);
                                getTreeTableRow().pseudoClassStateChanged(pcMxSelected,
                                        newV && treeItem.getParent().isExpanded());
                            } else {
                                getTreeTableRow().pseudoClassStateChanged(pcMxSelected, false);
                            }
                        });
                        // The action handler runs after the selected state has changed. It
                        // recomputes the parent as "any child selected", which covers the case
                        // where the last ticked child is unticked.
                        checkBox.setOnAction(event -> doCheckChildrenSelected(treeItem));

                        // Syncs the parent with its children as soon as the leaf cell is built,
                        // before the user clicks anything.
                        doCheckChildrenSelected(treeItem);
                        // A leaf is highlighted only when it is selected and its parent is
                        // expanded. For example, a ticked child under a collapsed fund account
                        // stays unhighlighted until the parent opens.
                        getTreeTableRow().pseudoClassStateChanged(pcMxSelected,
                                treeItem.getValue().isSelected() && treeItem.getParent().isExpanded());
                        getTreeTableRow().pseudoClassStateChanged(LEAF, true);
                        getTreeTableRow().pseudoClassStateChanged(NOT_LEAF, false);
                    } else {// 父节点
                        checkBox.selectedProperty().addListener((ob, old, newV) -> {
                            getTreeTableRow().pseudoClassStateChanged(pcMxSelected, newV);
                            if (newV) {
                                acctTreeTable.refresh();
                            }
                        });
                        // Removing before adding keeps a single expandLst registration on this
                        // item when the cell is updated again for the same row.
                        treeItem.expandedProperty().removeListener(expandLst);
                        treeItem.expandedProperty().addListener(expandLst);
                        // The action copies the parent's new state onto all children, so ticking a
                        // fund account selects or clears all of its security accounts at once.
                        checkBox.setOnAction(event -> treeItem.getChildren().forEach(each -> {
                            each.getValue().setSelected(treeItem.getValue().isSelected());
                        }));
                        getTreeTableRow().pseudoClassStateChanged(pcMxSelected, treeItem.getValue().isSelected());
                        getTreeTableRow().pseudoClassStateChanged(NOT_LEAF, true);
                        getTreeTableRow().pseudoClassStateChanged(LEAF, false);
                    }
                    setGraphic(checkBox);
                }
            }
        }
    };

    /**
     * Empty constructor for injection. All setup happens in initialize once the FXML fields are
     * injected.
     */
    @Inject
    public PledgeOutInTradePart() {
    }

    public void onShowEvent(MEvent event) {
    }

    /**
     * Removes the reference-data listener and the set-code subscription that initialize
     * registered, so a disposed panel receives no more callbacks.
     */
    @PreDestroy
    private void close() {
        refMng.changedProperty().removeListener(listener);
        es.unSubscribe(MxDict.TRADE_PANEL_SET_CODE_PLEDGE, hSetCode);
    }

    /**
     * Runs after FXML injection. The subscription comes last, so an incoming set-code event finds
     * the code field already bound to the model.
     */
    @FXML
    public void initialize() {
        refMng.changedProperty().addListener(listener);
        initControls();
        createAcctTree();

        es.subscribe(MxDict.TRADE_PANEL_SET_CODE_PLEDGE, hSetCode);
    }

    private void initControls() {
        secCvt = of.create(SecConverter.class);
        spCode.addPossibleSuggestions(refMng
                .getItems(new String[]{ccsModel.getTradeType()}));
        // Whenever auto-completion reports a change, the product is re-resolved and the tree is
        // redrawn so its quantities match the new code.
        Search.bindAutoCompletion(txtCode, spCode, secCvt).changedProperty()
                .addListener((ChangeListener<Object>) (ob, oldV, newV) -> {
                    onSecurityChange();
                    acctTreeTable.refresh();
                });
        txtCode.setTextFormatter(new TextFormatter<Object>(
                new SecFilter("[A-Za-z0-9]*", 6)));
        txtCode.addEventFilter(KeyEvent.KEY_PRESSED,
                (KeyEvent event) -> codeKeyPress(event));
        txtCode.focusedProperty().addListener(
                (ob, old, newV) -> loseFocus(newV));

        txtCode.textProperty().bindBidirectional(ccsModel.securityProperty());
        lbName.textProperty().bindBidirectional(ccsModel.nameProperty());

        buyRadio.setToggleGroup(group);
        sellRadio.setToggleGroup(group);
        buyRadio.selectedProperty().addListener(
                (ob, old, now) -> onBSChange(old, now));
        // The listener is attached before the binding, so the model's initial value, if it
        // differs, already relabels the button through onBSChange.
        buyRadio.selectedProperty().bindBidirectional(ccsModel.outProperty());
        checkAuto.selectedProperty().bindBidirectional(
                ccsModel.autoProperty());

        lbCan.visibleProperty().bind(
                ccsModel.getAccDisModel().showCanBuyProperty());
        lbCanCount.visibleProperty().bind(
                ccsModel.getAccDisModel().showCanBuyProperty());
        MxBindings.bindSI(lbCanCount.textProperty(), ccsModel.getAccDisModel()
                .canBuyProperty());
        // 委托数量
        ctrlCount.ctrl(spnQty);
        // The spinner is enabled only in mode "1", and the binding is re-evaluated each time the
        // model's entrust mode changes.
        spnQty.disableProperty().bind(
                Bindings.createBooleanBinding(() -> !ccsModel.getCountStg().is("1"),
                        ccsModel.countStgProperty()));
        MxBindings.bindSI(spnQty.getEditor().textProperty(),
                ccsModel.countProperty());
        spnQty.getEditor().addEventFilter(KeyEvent.KEY_PRESSED,
                (KeyEvent event) -> quantityKeyPress(event));
        spnQty.getEditor().setOnMouseClicked(
                event -> spnQty.getEditor().selectAll());
        // The editor starts empty rather than showing a default number.
        spnQty.getEditor().setText("");
        txtPerCount.addEventFilter(KeyEvent.KEY_PRESSED,
                (KeyEvent event) -> percentKeyPress(event));
        // 自动分批
        spnQty.getEditor().textProperty().addListener((ob, old, now) -> {
            // Commas are stripped before parsing. For example "1,200,000" gives 1200000 ≥ 1000000,
            // which ticks auto-split and sets the single quantity to 1000000. "999,999" unticks it
            // and clears the single quantity, including a value typed there by hand.
            if (!now.equals("") && Integer.valueOf(now.replaceAll(",", "")) >= 1000000) {
                checkAuto.setSelected(true);
                spnSingleQty.getEditor().setText("1000000");
            } else {
                checkAuto.setSelected(false);
                spnSingleQty.getEditor().clear();
            }
        });
        // The single-quantity spinner is editable only while auto-split is ticked.
        checkAuto.selectedProperty().addListener(
                (ob, old, now) -> spnSingleQty.setDisable(!now));
        // 单笔委托数
        ctrlSingleCount.ctrl(spnSingleQty);
        MxBindings.bindSI(spnSingleQty.getEditor().textProperty(),
                ccsModel.singleCountProperty());
        spnSingleQty.getEditor().addEventFilter(KeyEvent.KEY_PRESSED,
                (KeyEvent event) -> singleQtyKeyPress(event));
        spnSingleQty.getEditor().setOnMouseClicked(
                event -> spnSingleQty.getEditor().selectAll());
        spnSingleQty.getEditor().setText("");
        // 委托方式
        countStg.setItems(ccsModel.getCountStg().getNodes());
        // The listener is attached before the bidirectional binding, so the model's initial mode
        // also runs onCountStgChange.
        countStg.valueProperty().addListener(
                (ob, old, now) -> onCountStgChange(now));
        countStg.valueProperty().bindBidirectional(ccsModel.countStgProperty());
        countStg.addEventFilter(KeyEvent.KEY_RELEASED,
                (KeyEvent event) -> cmbStgKeyPress(event));
        // 按数量
        hboxCounts.visibleProperty().bind(
                Bindings.createBooleanBinding(() -> ccsModel.getCountStg().is("1"),
                        ccsModel.countStgProperty()));
        // Fixed quick-quantity labels. Their values match what onCountOne to onCountFour write to
        // the model.
        TradeBindings.bindBigNumToInt(lbCountOne.textProperty(), new SimpleIntegerProperty(100000));
        TradeBindings.bindBigNumToInt(lbCountTwo.textProperty(), new SimpleIntegerProperty(50000));
        TradeBindings.bindBigNumToInt(lbCountThree.textProperty(), new SimpleIntegerProperty(20000));
        TradeBindings.bindBigNumToInt(lbCountFour.textProperty(), new SimpleIntegerProperty(10000));
        // 按百分比
        hboxPer.visibleProperty().bind(
                Bindings.createBooleanBinding(
                        () -> ccsModel.getCountStg().is("3") || ccsModel.getCountStg().is("2"),
                        ccsModel.countStgProperty()));
        TextFieldUtils.setLess100(txtPerCount);
        MxBindings.bindSD(txtPerCount.textProperty(),
                ccsModel.countPerProperty());
        // 常用委托比例
        hboxOften.visibleProperty().bind(
                Bindings.createBooleanBinding(
                        () -> !ccsModel.getCountStg().getRaw().equals("1")
                        , ccsModel.countStgProperty()));
        SpinnerUtils.arrowsStyle(spnQty);
        SpinnerUtils.arrowsStyle(spnSingleQty);
    }

    /**
     * Wires the distribution and account-filter combos, the security-account count inputs and the
     * search box to the distribution model, then configures the account tree's columns, checkbox
     * cells and context menu.
     */
    private void createAcctTree() {
        cmbDist.setItems(ccsModel.getDistStg().getNodes());
        cmbDist.valueProperty().bindBidirectional(ccsModel.distStgProperty());
        // 证券账号填写
        cmbAccFilter.setItems(ccsModel.getAccFilterStg().getNodes());
        cmbAccFilter.valueProperty().bindBidirectional(
                ccsModel.accFilterStgProperty());
        // The custom security-account count row is hidden when the account filter is "1" and shown
        // for any other filter.
        hBoxPartlyAccCount.visibleProperty().bind(
                Bindings.createBooleanBinding(() -> !ccsModel.getAccFilterStg().getRaw()
                        .equals("1"), ccsModel.accFilterStgProperty()));
        MxBindings.bindSI(lbSecAccCount.textProperty(), ccsModel
                .getAccDisModel().effectiveSecAccCountProperty());
        MxBindings.bindSI(textAccCount.textProperty(), ccsModel
                .getAccDisModel().customSecAccCountProperty());
        // The typed account count is filtered against the model's effective count property, which
        // is also shown in lbSecAccCount.
        textAccCount.setTextFormatter(new TextFormatter<Object>(
                new TradeAcctCountFilter(true, 9, ccsModel.getAccDisModel()
                        .effectiveSecAccCountProperty())));

        txtSearch.textProperty().bindBidirectional(
                ccsModel.getAccDisModel().searchSecProperty());
        txtSearch.setTextFormatter(new MxFormatter(
                "[A-Za-z0-9]+", 16));
        // acctTreeTable
        accountCol.setCellValueFactory(data -> data.getValue().getValue()
                .accProperty());
        accountCol.setCellFactory(col -> new AccountCollapseCell<>());
        secAcctCol.setCellValueFactory(data -> data.getValue().getValue()
                .secAccProperty());
        totalCol.setCellValueFactory(data -> data.getValue().getValue()
                .totalProperty());
        canInCol.setCellValueFactory(data -> data.getValue().getValue()
                .canInProperty());
        canOutCol.setCellValueFactory(data -> data.getValue().getValue()
                .canOutProperty());
        weightCol.setCellValueFactory(data -> data.getValue().getValue()
                .weightProperty());
        // Weight cells are editable only on security-account rows; see WeightCell.
        weightCol.setCellFactory(col -> new WeightCell(0));
        amountCol.setCellValueFactory(data -> data.getValue().getValue()
                .countProperty());
        // checkBox
        checkBoxCol.setCellFactory(checkBoxFactory);

        acctTreeTable.setRoot(ccsModel.getAccDisModel().getRoot());
        acctTreeTable.setShowRoot(false);
        acctTreeTable.sort();
        acctTreeTable.refresh();
        acctTreeTable.setPlaceholder(new Label());
        acctTreeTable.setEditable(true);
        ContextMenu menu = new ContextMenu();
        MenuItem itemCopy = new MenuItem("复制");
        MenuItem itemRefresh = new MenuItem("刷新");
        menu.getItems().add(itemCopy);
        menu.getItems().add(itemRefresh);
        acctTreeTable.setContextMenu(menu);
        // Refresh asks the distribution model to reload; Copy puts the whole tree on the clipboard
        // as tab-separated text.
        itemRefresh.setOnAction(event -> ccsModel.getAccDisModel().refresh());
        itemCopy.setOnAction(event -> copy());
    }

    /**
     * 买卖切换
     */
    private void onBSChange(Boolean old, Boolean now) {
        // true means out: the button reads 出库 and gets the red style. false means in: 入库, and the
        // red style is removed.
        if (now) {
            btnOrder.setText("出库");
            lbCan.setText("可出库");
            CssUtils.addStyleClass(btnOrder, "btnRed");
        } else {
            btnOrder.setText("入库");
            lbCan.setText("可入库");
            CssUtils.removeStyleClass(btnOrder, "btnRed");
        }
    }

    /**
     * 委托方式切换
     */
    private void onCountStgChange(MxNode now) {
        // Mode "1" removes distribution option "4", selects the first option and re-enables the
        // combo. Every other mode adds option "4", selects it as the last entry and locks the
        // combo.
        String stg = now.getRaw();
        if (stg.equals("1")) {  //按数量出入库
            ccsModel.getDistStg().removeNode("4");
            cmbDist.getSelectionModel().selectFirst();
            cmbDist.setDisable(false);
            return;
        }
        // Modes "3" and "2" bind the same labels, 100, 50, 33.33 and 25, which match the values
        // onOften writes for each button.
        if (stg.equals("3")) {
            TradeBindings.bindToMoney(lbOftenOne.textProperty(),
                    new SimpleDoubleProperty(100.0));
            TradeBindings.bindToMoney(lbOftenTwo.textProperty(),
                    new SimpleDoubleProperty(50.0));
            TradeBindings.bindToMoney(lbOftenThree.textProperty(), new SimpleDoubleProperty(
                    33.33));
            TradeBindings.bindToMoney(lbOftenFour.textProperty(),
                    new SimpleDoubleProperty(25.0));
        } else if (stg.equals("2")) {
            TradeBindings.bindToMoney(lbOftenOne.textProperty(),
                    new SimpleDoubleProperty(100.0));
            TradeBindings.bindToMoney(lbOftenTwo.textProperty(),
                    new SimpleDoubleProperty(50.0));
            TradeBindings.bindToMoney(lbOftenThree.textProperty(), new SimpleDoubleProperty(
                    33.33));
            TradeBindings.bindToMoney(lbOftenFour.textProperty(),
                    new SimpleDoubleProperty(25.0));
        }
        ccsModel.getDistStg().addNode("4");
        cmbDist.getSelectionModel().selectLast();
        cmbDist.setDisable(true);
    }

    /**
     * 失去焦点， 验证输入
     */
    private void loseFocus(Boolean val) {
        // On blur with text present the code is checked. On focus gain the select-all is deferred
        // with runLater so it is applied after the focus change completes.
        if (!val && txtCode.getText().length() > 0) {
            check();
        } else if (val) {
            Platform.runLater(() -> txtCode.selectAll());
        }
    }

    /**
     * 证券代码变化处理
     */
    protected void onSecurityChange() {
        // 设置产品、缺省估算参照值
        RefItem refItem = null;
        Object obj = txtCode.getUserData();
        if (obj instanceof RefItem) {
            refItem = RefItem.class.cast(obj);
        }
        // With no resolved product, a code of six or more characters is marked invalid, while a
        // shorter one is treated as still being typed and the name is blanked.
        if (refItem == null) {
            if (txtCode.getText().length() >= 6) {
                ccsModel.setName(INVALID_CODE);
            } else {
                ccsModel.setName("");
            }
        }
        // Passes the product to the model, which may be null, before the model recomputes for the
        // new security.
        ccsModel.setPledge(refItem);
        ccsModel.onSecChange();
        // The quantity is cleared on every code change. An event-driven change refills it just
        // below.
        spnQty.getEditor().setText("");
        txtCode.selectEnd();
        txtCode.deselect();
        // 来自事件势必将数量 合作方帐号 市场 赋值,清空数量会被事件的数量赋值覆盖
        if (isPstEvent) {
            // The flag is reset first, so a later manual code change does not reuse the stored
            // event.
            isPstEvent = false;
            spnQty.getEditor().setText(
                    String.valueOf(pstEvent.getInt(MxDict.COUNT)));
            (pstEvent.getBool(MxDict.SIDE_SELL) ? sellRadio : buyRadio).setSelected(true);
            ccsModel.setPstAcct(pstEvent.getStr(MxDict.SEC_ACCOUNT),
                    pstEvent.getStr(MxDict.T_MARKET));
        }
        // 根据市场设置数量单位
        if (ccsModel.isValidRef() == true) {
            if (ccsModel.getPledge().getMarket().equals("XSHG")) {
                lbUnit.setText("手");
                lbUnit1.setText("手");
                ctrlCount.setUnit(1);
                ctrlSingleCount.setUnit(1);
            } else {
                lbUnit.setText("张");
                lbUnit1.setText("张");
                ctrlCount.setUnit(10);
                ctrlSingleCount.setUnit(10);
            }
        }
    }

    private void check() {
        // Marks the name label invalid when there is no product or its name is empty. Called only
        // on blur with a non-empty code.
        PledgeInfo pledge = ccsModel.getPledge();
        if (pledge == null || pledge.getName().equals("")) {
            lbName.setText(INVALID_CODE);
        }
    }

    /**
     * 设置单位为股
     */
    protected void setPriceUnit() {
        lbUnit.setText("股");
    }

    /**
     * 数据检验，true： 合法 false：不合法
     */
    public boolean valid() {
        // The checks run in order and the first failure shows its warning and returns false. A
        // quantity of 0 passes the count check, while the single quantity must be greater than 0,
        // and only when auto-split is on.
        String tip1 = "请输入有效代码";
        if (!alert.check(ccsModel.isValidRef(), Alert.AlertType.WARNING, tip1)) {
            return false;
        }
        String tip4 = "未选择证券账号";
        if (!alert.check(ccsModel.getAccDisModel().getSelectedNum() >= 1,
                Alert.AlertType.WARNING, tip4)) {
            return false;
        }
        String tip5 = "交易数量不合法";
        if (!alert.check(ccsModel.getCount() >= 0 && ccsModel
                        .getAccDisModel().isCountValid(), Alert.AlertType.WARNING,
                tip5)) {
            return false;
        }
        String tip6 = "单笔数量不合法";
        if (checkAuto.isSelected() == true) {
            if (!alert.check(ccsModel.getSingleCount() > 0, Alert.AlertType.WARNING,
                    tip6)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 发送委托
     */
    @FXML
    public void order() {
        ccsModel.getAccDisModel().getValidSecAcc();
        if (valid()) {
            // The confirmation dialog gets the product, no price strategy, the current unit label,
            // the model's entrust list and the type PLEDGE.
            CcsEntrustConfirmDialog obj = of
                    .create(CcsEntrustConfirmDialog.class);
            obj.setRefItem(ccsModel.getValidRef());
            obj.setPriceStg(null);
            obj.setUnit(lbUnit.getText());
            obj.setList(ccsModel.getEntrustList());
            obj.setType("PLEDGE");
            MxDialog dialog = df.create(obj, "下单确认");
            // The order is submitted only on OK. Its result message then goes through alert.check
            // with the inverted order-tips setting as its condition.
            if (dialog.launch() == ButtonType.OK) {
                String result = ccsModel.submit();
                alert.check(!setTips.getOrderTips(), Alert.AlertType.INFORMATION,
                        result);
            }
        }
    }

    /**
     * 代码框按键， enter/tab键跳到数量、单笔数量或比例输入框
     */
    public void codeKeyPress(KeyEvent key) {
        // TAB or ENTER moves on to the next input for the mode: the quantity in mode "1",
        // otherwise the single quantity when auto-split is on, else the percent box. Consuming the
        // key stops default traversal from moving focus again.
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            if (countStg.getValue().getRaw().equals("1")) {
                spnQty.requestFocus();
                spnQty.getEditor().selectAll();
                ;
            } else {
                if (checkAuto.isSelected()) {
                    spnSingleQty.requestFocus();
                    spnSingleQty.getEditor().selectAll();
                    ;
                } else {
                    txtPerCount.requestFocus();
                    txtPerCount.selectAll();
                    ;
                }

            }
            key.consume();
        }
    }

    /**
     * 数量框按键， enter键下单 tab键回到代码输入框
     */
    private void quantityKeyPress(KeyEvent key) {
        // TAB returns to the code field. ENTER moves focus to the code field first and then places
        // the order.
        if (KeyCode.TAB == key.getCode()) {
            txtCode.requestFocus();
            txtCode.selectAll();
            key.consume();
        } else if (KeyCode.ENTER == key.getCode()) {
            txtCode.requestFocus();
            order();
            key.consume();
        }
    }

    /**
     * Same key handling as quantityKeyPress, for the percent input.
     */
    private void percentKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode()) {
            txtCode.requestFocus();
            txtCode.selectAll();
            key.consume();
        } else if (KeyCode.ENTER == key.getCode()) {
            txtCode.requestFocus();
            order();
            key.consume();
        }
    }

    /**
     * 自动分批数量框按键， enter键下单
     */
    private void singleQtyKeyPress(KeyEvent key) {
        // In mode "1" TAB returns to the code field and ENTER places the order. In the other modes
        // both keys move to the percent input, which is then the last field before ordering.
        if (KeyCode.TAB == key.getCode()) {
            if (countStg.getValue().getRaw().equals("1")) {
                txtCode.requestFocus();
                txtCode.selectAll();
                key.consume();
            } else {
                txtPerCount.requestFocus();
                txtPerCount.selectAll();
                key.consume();
            }
        } else if (KeyCode.ENTER == key.getCode()) {
            if (countStg.getValue().getRaw().equals("1")) {
                order();
                txtCode.requestFocus();
                key.consume();
            } else {
                txtPerCount.requestFocus();
                txtPerCount.selectAll();
                key.consume();
            }

        }
    }

    /**
     * 委托方式框按键， tab键回到代码输入框
     */
    private void cmbStgKeyPress(KeyEvent key) {
        // Registered on key release, so TAB returns to the code field after the combo has handled
        // the press.
        if (KeyCode.TAB == key.getCode()) {
            txtCode.requestFocus();
            key.consume();
        }

    }

    /**
     * Builds a header from the column titles, then writes each fund-account row followed by its
     * security-account rows. Each row holds account, security account, asset amount, available,
     * weight and count, separated by tabs with a trailing tab. Children are written whether or not
     * their parent is expanded.
     */
    private void copy() {
        StringBuilder clipboardString = new StringBuilder();
        clipboardString.append(accountCol.getText() + "\t"
                + secAcctCol.getText() + "\t" + "\t" + weightCol.getText()
                + "\t" + amountCol.getText() + "\t" + '\n');
        for (TreeItem<PledgeAcctDist> item : ccsModel.getAccDisModel()
                .getRoot().getChildren()) {
            PledgeAcctDist accDis = item.getValue();
            clipboardString.append(accDis.getAcc() + "\t" + accDis.getSecAcc()
                    + "\t" + accDis.getAcc().getAssetAmt() + "\t"
                    + accDis.getAcc().getAvailable() + "\t" + accDis.getWeight()
                    + "\t" + accDis.getCount() + "\t" + '\n');
            for (TreeItem<PledgeAcctDist> subItem : item.getChildren()) {
                PledgeAcctDist secAccDis = subItem.getValue();
                clipboardString.append(secAccDis.getAcc() + "\t"
                        + secAccDis.getSecAcc() + "\t"
                        + secAccDis.getAcc().getAssetAmt() + "\t"
                        + secAccDis.getAcc().getAvailable() + "\t"
                        + secAccDis.getWeight() + "\t" + secAccDis.getCount()
                        + "\t" + '\n');
            }
        }
        ClipboardContent content = new ClipboardContent();
        content.putString(clipboardString.toString());
        Clipboard.getSystemClipboard().setContent(content);
    }

    /**
     * Sets the parent's selection to whether any of its children is selected. For example, three
     * children with one ticked give true, and none ticked give false. Nothing changes when the
     * parent is missing or has no value.
     */
    private void doCheckChildrenSelected(TreeItem<PledgeAcctDist> treeItem) {
        TreeItem<PledgeAcctDist> prtItem = treeItem.getParent();// 父节点
        Boolean isSelected = false;
        if (prtItem != null && prtItem.getValue() != null) {
            for (TreeItem<PledgeAcctDist> eachItem : prtItem.getChildren()) {
                if (eachItem.getValue().isSelected()) {
                    isSelected = true;
                    break;
                }
            }
            prtItem.getValue().setSelected(isSelected);
            return;
        }
    }

    private void onOften(int i) {
        // The index picks 100, 50, 33.33 or 25 percent, and any index of 3 or more gives 25. Modes
        // "2" and "3" behave the same, and mode "1" leaves the ratio untouched.
        String stg = ccsModel.getCountStg().getRaw();
        if (stg.equals("3")) {
            switch (i) {
                case 0:
                    ccsModel.countPerProperty().set(100.00);
                    break;
                case 1:
                    ccsModel.countPerProperty().set(50.00);
                    break;
                case 2:
                    ccsModel.countPerProperty().set(33.33);
                    break;
                default:
                    ccsModel.countPerProperty().set(25.00);
            }
        } else if (stg.equals("2")) {
            switch (i) {
                case 0:
                    ccsModel.countPerProperty().set(100.00);
                    break;
                case 1:
                    ccsModel.countPerProperty().set(50.00);
                    break;
                case 2:
                    ccsModel.countPerProperty().set(33.33);
                    break;
                default:
                    ccsModel.countPerProperty().set(25.00);
            }
        }
    }

    @FXML
    private void onOftenOne() {
        onOften(0);
    }

    @FXML
    private void onOftenTwo() {
        onOften(1);
    }

    @FXML
    private void onOftenThree() {
        onOften(2);
    }

    @FXML
    private void onOftenFour() {
        onOften(3);
    }

    /**
     * Quick-quantity buttons that write fixed counts to the model, matching the labels bound in
     * initControls.
     */
    @FXML
    public void onCountOne() {
        ccsModel.setCount(100000);
    }

    @FXML
    public void onCountTwo() {
        ccsModel.setCount(50000);
    }

    @FXML
    public void onCountThree() {
        ccsModel.setCount(20000);
    }

    @FXML
    public void onCountFour() {
        ccsModel.setCount(10000);
    }

    /**
     * 分配比例列单元格，仅证券账号行可编辑
     */
    private class WeightCell extends EditTreeTableCell<PledgeAcctDist> {
        WeightCell(int i) {
            super(i);
        }

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            // Editability is bound to the row's security-account flag, so only security-account
            // rows can have their weight edited.
            if (!empty && getTreeTableRow().getItem() != null) {
                this.editableProperty().bind(
                        getTreeTableRow().getItem().isSecAccProperty());
            }
        }
    }

    /**
     * 点击切换节点展开状态
     *
     * @param <S>
     */
    private class AccountCollapseCell<S> extends TreeTableCell<S, CcsFundAccount> {

        /**
         * Clicking a non-empty account cell toggles its row's expansion. The cell text is the
         * account's String.valueOf form.
         */
        AccountCollapseCell() {
        }

        @Override
        public void updateItem(CcsFundAccount item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                setOnMouseClicked(event -> {
                    TreeItem<S> treeItem = getTreeTableView().getTreeItem(
                            getIndex());
                    if (treeItem != null) {
                        if (treeItem.isExpanded() == true) {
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
     * Exposes the account tree, for example to code outside this panel that works with the table
     * directly.
     */
    public TreeTableView<PledgeAcctDist> getAccTreeTable() {
        return acctTreeTable;
    }
}
