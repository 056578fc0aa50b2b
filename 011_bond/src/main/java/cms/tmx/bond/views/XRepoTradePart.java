/*
 * Drives a repo trading screen: a tree table shows market depth for every security of the
 * "REPOXCFE" reference category, and a form places either a normal order or a timed strategy.
 * initialize builds the table, wires the form, subscribes one MarketItem per security and listens
 * to the unfinished-order model. Each market or order change goes through resetMkt, which merges
 * market levels with the user's own unfinished orders, and then resetTreeItem, which rewrites that
 * security's parent and child rows. Double-clicking a number cell fills the form, and order()
 * validates and submits it. State shared across these paths: mapParent and mapMkt keyed by
 * security code, and model.refItem, the selected security read by validation, submission and the
 * name label.
 */
package cms.tmx.bond.views;

import cms.tmx.algorithm.models.AlgoConfControls;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.bond.SecFormatter;
import cms.tmx.bond.models.XRepoStrategyModel;
import cms.tmx.bond.models.XRepoTradeModel;
import cms.tmx.bond.models.XRepoUnfinishedOrderModel;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.Formatter;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.TooltipUtil;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.http.RefDataMng;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.data.websocket.MarketDataModel;
import cms.tmx.entity.CfetsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.HandicapInfoXRepo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.XRepConfirmEntrust;
import cms.tmx.entity.trade.XRepoStrategy;
import cms.tmx.http.api.strategy.dto.CalcAccruedInterestResp;
import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.utils.RespResult;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.utils.DecimalUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

import javax.inject.Inject;

public class XRepoTradePart extends MxPart implements ICallBack {
    @FXML
    private TreeTableView<HandicapInfoXRepo> treeTableMkt;
    @FXML
    private TreeTableColumn<HandicapInfoXRepo, Number> rows;
    @FXML
    private TreeTableColumn<HandicapInfoXRepo, String> code;
    @FXML
    private TreeTableColumn<HandicapInfoXRepo, Number> bidQty;
    @FXML
    private TreeTableColumn<HandicapInfoXRepo, Number> bidPrice;
    @FXML
    private TreeTableColumn<HandicapInfoXRepo, Number> offerQty;
    @FXML
    private TreeTableColumn<HandicapInfoXRepo, Number> offerPrice;

    @FXML
    private TabPane tabParam;
    @FXML
    private Tab tabNormal;
    @FXML
    private Tab tabStrategy;

    @FXML
    private VBox vbxParam;
    @FXML
    private GridPane paneHidden;
    @FXML
    private ComboBox<CfetsFundAccount> cmbAccnt;
    @FXML
    private TextField txtCode;
    @FXML
    private Label lbName;
    @FXML
    private RadioButton rdoOffer;
    @FXML
    private RadioButton rdoBid;

    @FXML
    private ComboBox<MxNode> cmbOrdType;
    @FXML
    private Label lbPrice;
    @FXML
    private Spinner<Double> spnPrice;
    @FXML
    private Spinner<Integer> spnQty;
    @FXML
    private Label lbUnit;

    @FXML
    private ComboBox<MxNode> cmbSettlType;
    @FXML
    private ComboBox<String> cmbRepoWay;

    @FXML
    private Label lbArrow;

    @FXML
    private TextField txtStartHour;
    @FXML
    private TextField txtStartMinute;
    @FXML
    private TextField txtStartSecond;

    @FXML
    private TextField txtEndHour;
    @FXML
    private TextField txtEndMinute;
    @FXML
    private TextField txtEndSecond;
    @Inject
    private MxAlert alert;
    @FXML
    private Label lbFirstDate;
    @FXML
    private Label lbDuedate;
    @FXML
    private Label lbDays;
    @FXML
    private Label lbRepoInterest;
    @FXML
    private Label lbDueAmount;
    @Inject
    private CcsAccountMap accntMng;
    @Inject
    private IRefDataMng refMng;
    @Inject
    private XRepoTradeModel model;
    @Inject
    private MObjFactory of;
    @Inject
    private DialogFactory df;
    @Inject
    private ISecAccountService secAccService;
    @Inject
    private MarketDataModel mktModel;
    @Inject
    private AlgoConfControls algoConf;
    @Inject
    private XRepoStrategyModel strategyModel;
    @Inject
    private XRepoUnfinishedOrderModel unfinishedModel;
    @Inject
    private IBaseApi base;
    @Inject
    private RefDataMng refDataMng;
    /**
     * Suggestion source for the code field; it is refilled in full whenever refMng reports a
     * change.
     */
    private SecSuggest suggest = new SecSuggest(true);
    /**
     * Makes the offer and bid radio buttons mutually exclusive; offer is selected in initControls
     * before the listener is added.
     */
    private ToggleGroup group = new ToggleGroup();
    private DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 2);
    private IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 1);
    /**
     * Backing list of the account combo box; initFunds refills it from the CFETS account map.
     */
    private ObservableList<CfetsFundAccount> obList = FxUtils.newList();
    /**
     * Text for the name label when the typed code does not resolve to a security with a type
     * ("invalid code").
     */
    private final static String INVALID_CODE = "无效代码";
    /**
     * Security code to top-level tree row; createItem fills it and resetAll walks it to rebuild
     * every security.
     */
    private Map<String, TreeItem<HandicapInfoXRepo>> mapParent = new HashMap<>();
    /**
     * Security code to subscribed MarketItem; entries are added only in subMktItem, and resetMkt
     * reads its levels from here.
     */
    private Map<String, MarketItem> mapMkt = new HashMap<>();
    @SuppressWarnings("unused")
    private InvalidationListener lstnUnfinish = ob -> resetAll();
    /**
     * Trading windows as seconds since midnight: 9*3600 = 32400 (09:00), 12*3600 = 43200 (12:00),
     * 13*3600+1800 = 48600 (13:30), 16*3600+2100 = 59700 (16:35); timeIsValid treats both ends as
     * inclusive.
     */
    private static int amB = 9 * 60 * 60;
    private static int amE = 12 * 60 * 60;
    private static int pmB = 13 * 60 * 60 + 30 * 60;
    private static int pmE = 16 * 60 * 60 + 35 * 60;
    /**
     * Row pseudo classes: LEAF for rows whose value has an empty code, NOT_LEAF for rows whose
     * value carries a code, such as the parents built by createItem.
     */
    private static final PseudoClass LEAF = PseudoClass.getPseudoClass("treeLeaf");
    private static final PseudoClass NOT_LEAF = PseudoClass.getPseudoClass("treeNotLeaf");

    /**
     * Cell factory for the rows column. It sets the row's LEAF/NOT_LEAF pseudo class and shows the
     * level count only on collapsed rows with more than one level.
     */
    @SuppressWarnings("rawtypes")
    private Callback<TreeTableColumn<HandicapInfoXRepo, Number>, TreeTableCell<HandicapInfoXRepo, Number>> checkBoxFactory = column -> new TreeTableCell<HandicapInfoXRepo, Number>() {

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so an empty cell clears its text and both pseudo classes to keep a
            // stale style off the row.
            if (empty) {
                setText(null);
                setGraphic(null);
                setText(null);
                getTreeTableRow().pseudoClassStateChanged(NOT_LEAF, false);
                getTreeTableRow().pseudoClassStateChanged(LEAF, false);
            } else {
                if (getTreeTableRow().getItem() != null) {
                    TreeItem<HandicapInfoXRepo> treeItem = getTreeTableRow().getTreeItem();
                    if (treeItem == null)
                        return;
                    // Child rows built in resetMkt get no code, while parent values keep the
                    // security code, so an empty code marks a child level.
                    if (treeItem.getValue().getCode().isEmpty()) {
                        getTreeTableRow().pseudoClassStateChanged(LEAF, true);
                        getTreeTableRow().pseudoClassStateChanged(NOT_LEAF, false);
                    } else {
                        getTreeTableRow().pseudoClassStateChanged(NOT_LEAF, true);
                        getTreeTableRow().pseudoClassStateChanged(LEAF, false);
                    }
                    // Example: a parent with 4 children has rows = 5 through the createItem
                    // binding; collapsed it shows "5" after leading spaces, and expanded it shows
                    // nothing.
                    if (!treeItem.isExpanded() && item != null && item.doubleValue() > 1) {
                        setText("         " + item.toString());
                        return;
                    }
                }
                setText(null);
            }
        }
    };

    /**
     * Order matters. The table and its root must exist before subMktItem adds parents. The
     * listener is registered before query so the query result rebuilds the rows. If orders are
     * already loaded, no change may fire, so the listener is called directly.
     */
    @FXML
    public void initialize() {
        createTable();
        initControls();
        subMktItem();
        unfinishedModel.changedProperty().addListener(lstnUnfinish);
        if (unfinishedModel.getList().isEmpty()) {
            unfinishedModel.query();
        } else {
            lstnUnfinish.invalidated(null);
        }
    }

    /**
     * Hides the root so each security appears as a top-level row. The four depth columns share
     * NumberTreeCell, whose flags pick the side (offer or bid) and quantity versus price.
     */
    private void createTable() {
        TreeItem<HandicapInfoXRepo> root = new TreeItem<>();
        treeTableMkt.setRoot(root);
        treeTableMkt.setShowRoot(false);
        rows.setCellValueFactory(cell -> cell.getValue().getValue().rowsProperty());
        rows.setCellFactory(checkBoxFactory);
        code.setCellValueFactory(cell -> cell.getValue().getValue().codeProperty());

        bidQty.setCellValueFactory(cell -> cell.getValue().getValue().bidQtyProperty());
        bidPrice.setCellValueFactory(cell -> cell.getValue().getValue().bidPriceProperty());
        offerQty.setCellValueFactory(cell -> cell.getValue().getValue().offerQtyProperty());
        offerPrice.setCellValueFactory(cell -> cell.getValue().getValue().offerPriceProperty());

        bidQty.setCellFactory(column -> new NumberTreeCell(false, true));
        bidPrice.setCellFactory(column -> new NumberTreeCell(false, false));
        offerQty.setCellFactory(column -> new NumberTreeCell(true, true));
        offerPrice.setCellFactory(column -> new NumberTreeCell(true, false));

        // Gives TableUtils.initScroll a row-to-code conversion; only toString is implemented, and
        // fromString returns null.
        TableUtils.initScroll(treeTableMkt, new StringConverter<HandicapInfoXRepo>() {
            @Override
            public String toString(HandicapInfoXRepo object) {
                return object.getCode();
            }

            @Override
            public HandicapInfoXRepo fromString(String string) {
                return null;
            }
        });
    }

    /**
     * Renders one side's price or quantity for a depth level. It colors the cell by who owns
     * orders there: yellow when the current user's id is in that side's user set, pink when
     * others' ids are, even otherwise. Quantity cells add the dealt quantity in parentheses.
     */
    public class NumberTreeCell extends TreeTableCell<HandicapInfoXRepo, Number> {
        private boolean offer;
        private boolean qty;

        public NumberTreeCell(boolean offer, boolean qty) {
            CssUtils.priceTag(this);
            this.offer = offer;
            this.qty = qty;
        }

        @Override
        public void updateItem(Number item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                // The double-click handler is reinstalled on every non-empty update. It fills the
                // form from this row and column, then expands the clicked row's tree item.
                this.setOnMouseClicked(event -> {
                    if (event.getClickCount() == 2) {
                        doOrderFill(this.getTreeTableRow(), this.getTableColumn());
                        getTreeTableRow().getTreeItem().setExpanded(true);
                    }
                });
                HandicapInfoXRepo info = this.getTreeTableRow().getItem();
                // Null or negative values, and rows without an item, fall through to the "0" text
                // below.
                if (item != null && item.doubleValue() >= 0 && info != null) {
                    Set<String> userIdSet = offer ? info.getOfferUserId() : info.getBidUserId();
                    if (userIdSet.contains(base.getUserId())) {
                        CssUtils.makeYellow(this);
                    } else if (!userIdSet.isEmpty()) {
                        CssUtils.makePink(this);
                    } else {
                        CssUtils.makeEven(this);
                    }
                    // The scale is taken from the value itself so the formatted text keeps its own
                    // decimals, whether it is a price or a quantity.
                    int scale = DecimalUtils.getScale(item.doubleValue());
                    String txt = StringUtils.toThousands(String.valueOf(item), scale);

                    double dealQty = offer ? info.getOfferDealQty() : info.getBidDealQty();
                    // Example: an offer quantity cell whose level has offerDealQty 3 shows the
                    // formatted quantity followed by "(3)"; price cells never append this.
                    if (qty && dealQty > 0) {
                        int scaleDeal = DecimalUtils.getScale(dealQty);
                        String dealQtyStr = StringUtils.toThousands(String.valueOf(dealQty), scaleDeal);
                        txt += "(" + dealQtyStr + ")";
                    }

                    // The highlight pseudo class depends only on a positive dealt quantity, so
                    // price cells on a dealt level are highlighted too.
                    FxUtils.makePC(this, "highlight", dealQty > 0);
                    setText(txt);
                    return;
                }
            }
            // Empty cells and values that fail the check above show "0".
            setText("0");
        }
    }

    /**
     * The time rows start removed because the normal tab is shown first. A single vbxParam is
     * moved between the two tabs on each switch, and rows are swapped: the normal tab gets the
     * order-type row back at index 3, and the strategy tab gets the start and end time rows at
     * indices 5 and 6. These indices rely on the child order of the FXML layout.
     */
    private void initControls() {
        vbxParam.getChildren().remove(txtStartHour.getParent().getParent());
        vbxParam.getChildren().remove(txtEndHour.getParent().getParent());
        tabParam.getSelectionModel().selectedItemProperty().addListener((ChangeListener<Tab>) (ob, old, now) -> {
            old.setContent(null);
            now.setContent(vbxParam);
            if (now.equals(tabNormal)) {
                // The order-type row is re-added before the time rows are removed, keeping index 3
                // relative to the remaining children.
                vbxParam.getChildren().add(3, cmbOrdType.getParent());
                vbxParam.getChildren().remove(txtStartHour.getParent().getParent());
                vbxParam.getChildren().remove(txtEndHour.getParent().getParent());
                // The normal tab labels the price as trading price ("交易价格"), and the strategy tab
                // labels it as an upper price limit ("价格上限").
                lbPrice.setText("交易价格");
            } else {
                vbxParam.getChildren().remove(cmbOrdType.getParent());
                vbxParam.getChildren().add(5, txtStartHour.getParent().getParent());
                vbxParam.getChildren().add(6, txtEndHour.getParent().getParent());
                lbPrice.setText("价格上限");
            }
        });
        initFunds();
        // Restricts the code field to letters, digits and underscores.
        txtCode.setTextFormatter(new SecFormatter("[A-Za-z0-9_]*", 12));
        refMng.changedProperty()
                .addListener((ChangeListener<Boolean>) (ob, old, now) -> suggest.setAllSuggestions(getRefItems()));
        suggest.addPossibleSuggestions(getRefItems());
        AutoCompletion<RefItem> auto = Search.bindAutoCompletion(txtCode, suggest,
                of.create(SecConverter.class));
        // Each text change reported by autocompletion goes to onSecurityChange, which reads the
        // selected security from txtCode's user data.
        auto.changedProperty()
                .addListener((ChangeListener<String>) (ob, old, now) -> onSecurityChange(txtCode, now));
        TooltipUtil.bind(lbName);

        rdoOffer.setToggleGroup(group);
        rdoBid.setToggleGroup(group);
        group.selectToggle(rdoOffer);
        // The label shows upper limit ("价格上限") for offer and lower limit ("价格下限") for bid;
        // model.setOffer keeps the side that order() and submission read in step.
        group.selectedToggleProperty().addListener((ChangeListener<Toggle>) (ob, old, now) -> {
            lbPrice.setText(rdoOffer.equals(now) ? "价格上限" : "价格下限");
            model.setOffer(rdoOffer.equals(now));
        });

        // The bidirectional binding means the "1" value that doOrderFill sets also reaches the
        // model, and the initial "0" node becomes the model's order type.
        MxNode node = MxNodeFactory.create("xrepo_ord_type", "0");
        cmbOrdType.valueProperty().bindBidirectional(model.ordTypeProperty());
        cmbOrdType.setItems(node.getNodes());
        cmbOrdType.setValue(node);

        // The formatter accepts a non-negative decimal with no leading zero and at most 4
        // decimals: "0.1234" and "12." pass, "01" and "1.23456" are rejected.
        MxBindings.bindSD(spnPrice.getEditor().textProperty(), model.priceProperty());
        spnPrice.getEditor().setTextFormatter(new Formatter("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,4})?$", 10));
        ctrlPrice.ctrl(spnPrice);
        // Compares parsed values so that only a numeric change recalculates accrued interest; each
        // recalculation passes this part as the callback.
        spnPrice.getEditor().textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
            if (StringUtils.parseDouble(old) != StringUtils.parseDouble(now)) {
                model.calcAccruedInterest(this);
            }
        });

        // Same pattern as the price, but the quantity allows up to 2 decimals.
        MxBindings.bindSD(spnQty.getEditor().textProperty(), model.countProperty());
        spnQty.getEditor().setTextFormatter(new Formatter("^(([1-9]{1}\\d*)|([0]{1}))(\\.(\\d){0,2})?$", 10));
        ctrlCount.ctrl(spnQty);
        spnQty.getEditor().textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
            if (StringUtils.parseDouble(old) != StringUtils.parseDouble(now)) {
                model.calcAccruedInterest(this);
            }
        });

        // Settlement type is fixed at node "1" of "settl_type" and locked; its value still flows
        // to the model through the binding.
        node = new MxNode().load("settl_type", "1");
        cmbSettlType.valueProperty().bindBidirectional(model.settlTypeProperty());
        cmbSettlType.setItems(node.getNodes());
        cmbSettlType.setValue(node);
        cmbSettlType.setDisable(true);

        // The repo method is fixed to bilateral repo ("双边回购") and cannot be changed.
        cmbRepoWay.setValue("双边回购");
        cmbRepoWay.setDisable(true);

        FxUtils.makePC(lbArrow, "left", true);

        // Hour fields accept empty, one digit, 00-19 or 20-23. Minute and second fields accept
        // empty, one digit, or 00-59.
        txtStartHour.setTextFormatter(new MxFormatter("^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3]))$", 2));
        txtEndHour.setTextFormatter(new MxFormatter("^((|[0-9]{0,1})|([0-1][0-9])|(2[0-3]))$", 2));
        txtStartMinute.setTextFormatter(new MxFormatter("^(([0-9]{0,1})|([0-5][0-9]))$", 2));
        txtEndMinute.setTextFormatter(new MxFormatter("^(([0-9]{0,1})|([0-5][0-9]))$", 2));
        txtStartSecond.setTextFormatter(new MxFormatter("^(([0-9]{0,1})|([0-5][0-9]))$", 2));
        txtEndSecond.setTextFormatter(new MxFormatter("^(([0-9]{0,1})|([0-5][0-9]))$", 2));

        // Selecting all text on click means a typed digit replaces the two-digit value instead of
        // being rejected by the formatter.
        txtStartHour.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtStartHour.selectAll());
        txtEndHour.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtEndHour.selectAll());
        txtStartMinute.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtStartMinute.selectAll());
        txtEndMinute.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtEndMinute.selectAll());
        txtStartSecond.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtStartSecond.selectAll());
        txtEndSecond.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtEndSecond.selectAll());
    }

    /**
     * Child rows have an empty code, so the parent row supplies the security. The clicked column
     * picks the side, and selecting the radio button also updates model.setOffer through the group
     * listener. model.refItem and the field's user data are set directly, without going through
     * autocompletion.
     */
    private void doOrderFill(TreeTableRow<HandicapInfoXRepo> row, TreeTableColumn<HandicapInfoXRepo, Number> column) {
        TreeItem<HandicapInfoXRepo> treeItem = row.getTreeItem();
        HandicapInfoXRepo info = treeItem.getValue();
        String code = info.getCode();
        if (code.isEmpty()) {
            code = treeItem.getParent().getValue().getCode();
        }
        boolean isBid = this.bidQty.equals(column) || this.bidPrice.equals(column);
        RadioButton rdo = isBid ? rdoBid : rdoOffer;
        rdo.setSelected(true);
        RefItem refItem = refMng.getItem("REPOXCFE", "XCFE", code);
        model.refItem = refItem;
        txtCode.setUserData(refItem);
        txtCode.setText(refItem.getCode());
        lbName.setText(refItem.getName());
        // "mini" codes are quoted in units of ten million ("千万"), and others in units of a hundred
        // million ("亿").
        lbUnit.setText(refItem.getCode().contains("mini") ? "(千万)" : "(亿)");

        // Setting the order type to "1" before the editors means the interest recalculations
        // triggered below see the new type.
        cmbOrdType.setValue(MxNodeFactory.create("xrepo_ord_type", "1"));
        double price = isBid ? info.getBidPrice() : info.getOfferPrice();
        double qty = isBid ? info.getBidQty() : info.getOfferQty();
        // One hundred million equals ten units of ten million, so a mini level quantity of 3 puts
        // 30 in the quantity editor; the int cast drops any fraction.
        if (refItem.getCode().contains("mini")) {
            qty *= 10;
        }
        // Writing the editor text goes through the bindings and listeners, so the model price and
        // count update and accrued interest is recalculated.
        spnPrice.getEditor().setText(String.valueOf(price));
        spnQty.getEditor().setText(String.valueOf((int) qty));
    }

    /**
     * Creates one MarketItem with argument 10 and one parent row per security. Each MarketItem
     * change rebuilds only that security from its own unfinished orders. All items are subscribed
     * in one call once every listener is in place.
     */
    private void subMktItem() {
        Collection<RefItem> items = getRefItems();
        for (RefItem item : items) {
            MarketItem mktItem = mktModel.createItem(10);
            mktItem.setRefItem(item);
            this.mapMkt.put(item.getCode(), mktItem);
            TreeItem<HandicapInfoXRepo> treeParent = createItem(mktItem);
            treeTableMkt.getRoot().getChildren().add(treeParent);
            mktItem.changedProperty().addListener((InvalidationListener) ob -> {
                List<HandicapInfoXRepo> list = resetOwn(item);
                resetTreeItem(item, treeParent, list);
            });
        }
        mktModel.subMarketItems(new LinkedList<>(items));
    }

    /**
     * The first merged level is written into the parent's value, and later levels become children.
     * Code and name are applied again after update so the parent keeps its security identity. An
     * empty list clears the children and leaves the parent value as it was. Layout is posted to
     * the FX thread.
     */
    private void resetTreeItem(RefItem item, TreeItem<HandicapInfoXRepo> treeParent,
                               List<HandicapInfoXRepo> list) {
        treeParent.getChildren().clear();
        for (int i = 0; i < list.size(); i++) {
            if (i == 0) {
                treeParent.getValue().update(list.get(i));
                treeParent.getValue().setCode(item.getCode());
                treeParent.getValue().setName(item.getName());
            } else {
                TreeItem<HandicapInfoXRepo> treeItem = new TreeItem<>();
                treeItem.setValue(list.get(i));
                treeParent.getChildren().add(treeItem);
            }
        }
        Platform.runLater(() -> treeTableMkt.layout());
    }

    /**
     * Groups unfinished orders by security id, then rebuilds every parent. Securities without
     * orders get null, which resetMkt treats as no orders. The whole pass holds the order list's
     * lock so the list cannot change mid-rebuild.
     */
    private void resetAll() {
        Map<String, List<Order>> mapOrder = new HashMap<>();
        synchronized (unfinishedModel.getList()) {
            for (Order ord : unfinishedModel.getList()) {
                List<Order> list = mapOrder.get(ord.getSecurityId());
                if (list == null) {
                    list = new LinkedList<>();
                    mapOrder.put(ord.getSecurityId(), list);
                }
                list.add(ord);
            }
            for (Map.Entry<String, TreeItem<HandicapInfoXRepo>> entry : mapParent.entrySet()) {
                List<HandicapInfoXRepo> list = resetMkt(entry.getKey(), mapOrder.get(entry.getKey()));
                RefItem item = refMng.getItem("REPOXCFE", "XCFE", entry.getKey());
                resetTreeItem(item, entry.getValue(), list);
            }
        }
    }

    /**
     * With no orders, it returns the market levels that have a positive bid or offer price.
     * Otherwise it splits the market into separate bid and offer entries and sums own leaves
     * quantity per side and price. User ids are moved onto a market entry only when its price
     * equals that side's first market level. The remaining order prices are added as extra
     * entries, up to 10 per side, and the sides are then paired row by row into new entries.
     */
    private List<HandicapInfoXRepo> resetMkt(String code, List<Order> listOrder) {
        List<HandicapInfoXRepo> listMkt = new LinkedList<>();
        MarketItem mktItem = mapMkt.get(code);
        if (listOrder == null || listOrder.isEmpty()) {
            return mktItem.getListRepoHandicap()
                    .filtered(p -> p.getBidPrice() > 0 || p.getOfferPrice() > 0);
        } else {
            List<HandicapInfoXRepo> listMktBid = new ArrayList<>();
            List<HandicapInfoXRepo> listMktOffer = new ArrayList<>();
            for (HandicapInfoXRepo repo : mktItem.getListRepoHandicap()) {
                double bidPrice = repo.getBidPrice();
                if (bidPrice > 0) {
                    HandicapInfoXRepo info = new HandicapInfoXRepo();
                    info.setClear(false);
                    info.setBidPrice(bidPrice);
                    info.setBidQty(repo.getBidQty());
                    info.setBidDealQty(repo.getBidDealQty());
                    listMktBid.add(info);
                }
                double offerPrice = repo.getOfferPrice();
                if (offerPrice > 0) {
                    HandicapInfoXRepo info = new HandicapInfoXRepo();
                    info.setClear(false);
                    info.setOfferPrice(offerPrice);
                    info.setOfferQty(repo.getOfferQty());
                    info.setOfferDealQty(repo.getOfferDealQty());
                    listMktOffer.add(info);
                }
            }
            Map<Double, HandicapInfoXRepo> mapBid = new HashMap<>();
            Map<Double, HandicapInfoXRepo> mapOffer = new HashMap<>();
            for (Order order : listOrder) {
                // Example: two bid orders at 2.10 with leaves 5 and 3 become one bid entry at 2.10
                // with quantity 8 and both user ids.
                Map<Double, HandicapInfoXRepo> map = order.getSide() == Side.SIDE_BID ? mapBid : mapOffer;
                HandicapInfoXRepo info = map.get(order.getPrice());
                if (info == null) {
                    info = new HandicapInfoXRepo();
                    info.setClear(false);
                    map.put(order.getPrice(), info);
                }
                if (order.getSide() == Side.SIDE_BID) {
                    info.addBidUserId(order.getUserId());
                    info.setBidPrice(order.getPrice());
                    info.setBidQty((int) (info.getBidQty() + order.getLeavesQty()));
                } else {
                    info.addOfferUserId(order.getUserId());
                    info.setOfferPrice(order.getPrice());
                    info.setOfferQty((int) (info.getOfferQty() + order.getLeavesQty()));
                }
            }
            // Only index 0 of the market list is matched. An order price equal to a deeper market
            // level stays a separate entry with only the order's own quantity.
            if (!listMktBid.isEmpty()) {
                double optimalPx = listMktBid.get(0).getBidPrice();
                HandicapInfoXRepo optimalInfo = mapBid.get(optimalPx);
                if (optimalInfo != null) {
                    listMktBid.get(0).setBidUserId(optimalInfo.getBidUserId());
                    mapBid.remove(optimalPx);
                }
            }
            if (!listMktOffer.isEmpty()) {
                double optimalPx = listMktOffer.get(0).getOfferPrice();
                HandicapInfoXRepo optimalInfo = mapOffer.get(optimalPx);
                if (optimalInfo != null) {
                    listMktOffer.get(0).setOfferUserId(optimalInfo.getOfferUserId());
                    mapOffer.remove(optimalPx);
                }
            }
            List<HandicapInfoXRepo> orderOffer = new ArrayList<>(mapOffer.values());
            List<HandicapInfoXRepo> orderBid = new ArrayList<>(mapBid.values());
            // Offers are sorted by descending price and bids by ascending price. The difference is
            // scaled by 10000 and cast to int, so prices less than 0.0001 apart compare equal.
            orderOffer.sort((o1, o2) -> (int) ((o2.getOfferPrice() - o1.getOfferPrice()) * 10000));
            orderBid.sort((o1, o2) -> (int) ((o1.getBidPrice() - o2.getBidPrice()) * 10000));
            // Example: 7 market bid levels and 5 order-only bid prices leave room for 3, so the
            // first 3 of the sorted order entries are kept.
            int subIndexBuy = orderBid.size() > 10 - listMktBid.size() ? 10 - listMktBid.size() : orderBid.size();
            listMktBid.addAll(orderBid.subList(0, subIndexBuy));
            int subIndexSell = orderOffer.size() > 10 - listMktOffer.size() ? 10 - listMktOffer.size()
                    : orderOffer.size();
            listMktOffer.addAll(orderOffer.subList(0, subIndexSell));
            listMktOffer.sort((o1, o2) -> (int) ((o2.getOfferPrice() - o1.getOfferPrice()) * 10000));
            listMktBid.sort((o1, o2) -> (int) ((o1.getBidPrice() - o2.getBidPrice()) * 10000));
            // The longer side sets the row count; a row past the end of the shorter side carries
            // values for one side only.
            int maxSize = listMktBid.size() > listMktOffer.size() ? listMktBid.size() : listMktOffer.size();
            for (int i = 0; i < maxSize; i++) {
                HandicapInfoXRepo info = new HandicapInfoXRepo();
                if (listMktBid.size() > i) {
                    info.setBidPrice(listMktBid.get(i).getBidPrice());
                    info.setBidQty(listMktBid.get(i).getBidQty());
                    info.setBidDealQty(listMktBid.get(i).getBidDealQty());
                    if (!listMktBid.get(i).getBidUserId().isEmpty()) {
                        info.setBidUserId(listMktBid.get(i).getBidUserId());
                    }
                }
                if (listMktOffer.size() > i) {
                    info.setOfferPrice(listMktOffer.get(i).getOfferPrice());
                    info.setOfferQty(listMktOffer.get(i).getOfferQty());
                    info.setOfferDealQty(listMktOffer.get(i).getOfferDealQty());
                    if (!listMktOffer.get(i).getOfferUserId().isEmpty()) {
                        info.setOfferUserId(listMktOffer.get(i).getOfferUserId());
                    }
                }
                listMkt.add(info);
            }
        }
        return listMkt;
    }

    /**
     * Collects this security's unfinished orders under the list's lock, then merges them through
     * resetMkt.
     */
    private List<HandicapInfoXRepo> resetOwn(RefItem item) {
        List<Order> listOrder = new LinkedList<>();
        synchronized (unfinishedModel.getList()) {
            for (Order ord : unfinishedModel.getList()) {
                if (item.getCode().equals(ord.getSecurityId())) {
                    listOrder.add(ord);
                }
            }
        }
        return resetMkt(item.getCode(), listOrder);
    }

    /**
     * The parent starts expanded. Its rows value is bound to the child count plus one, so a parent
     * with no children shows 1, and one with 4 shows 5. The parent is registered in mapParent
     * under its code.
     */
    private TreeItem<HandicapInfoXRepo> createItem(MarketItem mktItem) {
        TreeItem<HandicapInfoXRepo> treeParent = new TreeItem<>();
        treeParent.setExpanded(true);
        HandicapInfoXRepo info = new HandicapInfoXRepo();
        treeParent.setValue(info);
        info.setCode(mktItem.getRefItem().getCode());
        info.rowsProperty().bind(Bindings.createIntegerBinding(() -> treeParent.getChildren().size() + 1,
                treeParent.getChildren()));
        mapParent.put(mktItem.getRefItem().getCode(), treeParent);
        return treeParent;
    }

    /**
     * Every reference item of the "REPOXCFE" category; this feeds both the suggestions and the
     * market subscriptions.
     */
    private Collection<RefItem> getRefItems() {
        return refMng.getItems("REPOXCFE");
    }

    /**
     * Fills the account combo and selects the first account. When the map is empty at start, a
     * listener refills the combo on the next account-manager change; that listener is added only
     * in this case. The four bindings below recompute the model's account fields from the selected
     * account whenever the selection changes.
     */
    private void initFunds() {
        Map<String, CfetsFundAccount> cfetsAccountMap = accntMng.getCfetsAccountMap();
        obList.setAll(cfetsAccountMap.values());
        cmbAccnt.setItems(obList);
        if (obList.size() > 0) {
            cmbAccnt.setValue(obList.get(0));
        } else {
            accntMng.changedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
                obList.clear();
                obList.setAll(accntMng.getCfetsAccountMap().values());
                cmbAccnt.setItems(obList);
                if (obList.size() > 0) {
                    cmbAccnt.setValue(obList.get(0));
                }
            });
        }
        // The model's fund account id follows the selected account's new cash account id.
        StringBinding extFundAccntIdBinding = Bindings.createStringBinding(
                () -> {
                    CfetsFundAccount account = cmbAccnt.getSelectionModel().getSelectedItem();
                    String extFundAccntId = account.getNewCashAccntId();
                    return extFundAccntId;
                },
                cmbAccnt.getSelectionModel().selectedItemProperty());
        model.extFundAccntIdProperty().bind(extFundAccntIdBinding);
        StringBinding investorIdBinding = Bindings.createStringBinding(
                () -> {
                    CfetsFundAccount account = cmbAccnt.getSelectionModel().getSelectedItem();
                    return account.getInvestId();
                },
                cmbAccnt.getSelectionModel().selectedItemProperty());
        model.investorIdProperty().bind(investorIdBinding);// 获取投资者ID

        // 获取证券账户
        StringBinding extSecAccntIdBinding = Bindings.createStringBinding(
                () -> {
                    CfetsFundAccount account = cmbAccnt.getSelectionModel().getSelectedItem();
                    String extSecAccntId = null;
                    try {
                        Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getAllSecAccountMap();
                        List<SecAccount> list = mapAccount.get(account);
                        logger.error("证券账户数量：" + list.size());
                        if (list.size() > 0) {
                            extSecAccntId = list.get(0).getExtSecAccntId();
                            logger.error("证券账户第一个：" + extSecAccntId);
                        }
                    } catch (MException e) {
                        e.printStackTrace();
                    }
                    return extSecAccntId;
                },
                cmbAccnt.getSelectionModel().selectedItemProperty());
        model.extSecAccntIdProperty().bind(extSecAccntIdBinding);

        // Same lookup as above, but it yields the investor securities id of the first mapped
        // SecAccount.
        StringBinding investorsecIdBinding = Bindings.createStringBinding(
                () -> {
                    CfetsFundAccount account = cmbAccnt.getSelectionModel().getSelectedItem();
                    String investorsecId = null;
                    try {
                        Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getAllSecAccountMap();
                        List<SecAccount> list = mapAccount.get(account);
                        logger.error("证券账户数量：" + list.size());
                        if (list.size() > 0) {
                            investorsecId = list.get(0).getInverstorSecId();
                            logger.error("证券账户第一个：" + investorsecId);
                        }
                    } catch (MException e) {
                        logger.error("证券账号获取失败", e);
                    }
                    return investorsecId;
                },
                cmbAccnt.getSelectionModel().selectedItemProperty());
        model.investorsecIdProperty().bind(investorsecIdBinding);

    }

    /**
     * A new code invalidates the old price and quantity, so both editors are cleared. The security
     * is whatever RefItem txtCode's user data holds; anything else sets model.refItem to null and
     * blanks the name label. The label check runs only once at least 4 characters are typed.
     */
    private void onSecurityChange(TextField txtCode, String newText) {
        txtCode.setText(newText);
        RefItem refItem = null;
        Object obj = txtCode.getUserData();
        if (obj instanceof RefItem) {
            refItem = RefItem.class.cast(obj);
        }
        model.refItem = refItem;
        spnQty.getEditor().clear();
        spnPrice.getEditor().clear();
        if (refItem != null) {
            txtCode.setText(refItem.getCode());
            lbUnit.setText(refItem.getCode().contains("mini") ? "(千万)" : "(亿)");
        } else {
            lbName.setText("");
            lbName.setTooltip(null);
        }
        // Places the caret at the end with no selection left after the text was rewritten.
        txtCode.selectEnd();
        txtCode.deselect();
        if (newText.length() >= 4) {
            check();
        }
        model.calcAccruedInterest(this);
        layout();
    }

    /**
     * Checks the name label now and once more 500 ms later. The daemon Timer's task cancels its
     * own timer, so the thread ends after that one run.
     */
    private void check() {
        checkSecLabel();
        Timer timer = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                checkSecLabel();
            }
        };
        timer.schedule(task, 500);
    }

    /**
     * May run on the timer thread, so the label change is posted to the FX thread. The null and
     * type test reads model.refItem when the posted code runs, while the name comes from ref,
     * captured at call time.
     */
    private void checkSecLabel() {
        if (txtCode.getText().length() < 4) {
            return;
        }
        RefItem ref = model.refItem;
        Platform.runLater(() -> {
            if (model.refItem == null || model.refItem.getType().isEmpty()) {
                lbName.setText(INVALID_CODE);
                lbName.setStyle("-fx-font-size: 12;");

            } else {
                lbName.setText(ref.getName());
                lbName.setStyle("-fx-font-size: 12;");
            }
        });
    }

    /**
     * Checks run in this order and stop at the first failure, each with its own error alert:
     * account selected, security resolved, nonzero price, nonzero count. The time window is
     * checked last, only on the strategy tab; the time tip is empty there when the window is
     * valid.
     */
    private boolean valid() {
        if (cmbAccnt.getSelectionModel().getSelectedItem() == null) {
            alert.alert(Alert.AlertType.ERROR, "请选择资金账号");
            return false;
        }
        if (this.model.refItem == null) {
            alert.alert(Alert.AlertType.ERROR, "输入的代码无效");
            return false;
        }
        if (model.getPrice() == 0.0) {
            alert.alert(Alert.AlertType.ERROR, "请输入买入价格");
            return false;
        }
        if (model.getCount() == 0.0) {
            alert.alert(Alert.AlertType.ERROR, "请输入交易金额");
            return false;
        }
        String tip = tabNormal.isSelected() ? "" : checkTime();
        if (!alert.check(tip.isEmpty(), Alert.AlertType.ERROR, tip)) {
            return false;
        }
        return true;
    }

    /**
     * Normalizes the field in place: empty becomes "00" and a single digit gets a leading zero, so
     * "7" becomes "07" and returns 7. Because validation runs checkTime first, order() later reads
     * padded text.
     */
    protected int getTime(TextField txt) {
        if (txt.getText().isEmpty()) {
            txt.setText("00");
        } else if (StringUtils.patternCheck("[0-9]?", txt.getText())) {
            txt.insertText(0, "0");
        }
        return StringUtils.parseInt(txt.getText());
    }

    /**
     * Converts both times to seconds since midnight, e.g. 09:30:00 gives 34200. The window message
     * replaces the order message, and it applies only when the time limit is configured and both
     * ends fall outside the windows. So 08:00-10:00 passes the window check because 10:00 lies
     * inside one.
     */
    private String checkTime() {
        String check = "";
        int start = getTime(txtStartHour) * 60 * 60 + getTime(txtStartMinute) * 60 + getTime(txtStartSecond);
        int end = getTime(txtEndHour) * 60 * 60 + getTime(txtEndMinute) * 60 + getTime(txtEndSecond);
        if (start >= end) {
            check = "开始时间不能大于结束时间！";
        }

        boolean startV = timeIsValid(start);
        boolean endV = timeIsValid(end);

        if (algoConf.limitTime()) {
            if (!startV && !endV) {
                check = "触发时间范围  09:00-12:00 13:30-16:35";
            }
        }
        return check;
    }

    /**
     * Example: 12:00:00 = 43200 is valid and 13:00:00 = 46800 is not; values between amE and pmB
     * fall outside both windows.
     */
    public static boolean timeIsValid(int time) {
        if (time >= amB && time <= amE) {
            return true;
        } else if (time >= pmB && time <= pmE) {
            return true;
        }
        return false;
    }

    /**
     * Validates first. The normal tab copies the model and the interest labels into a confirmation
     * dialog and submits only on OK. The strategy tab builds a strategy from the selected
     * account's ids and the HH:mm:ss window, asks for confirmation, then adds it. Errors from
     * either path are shown as alerts and logged.
     */
    @FXML
    public void order() {
        if (!valid()) {
            return;
        }
        if (tabNormal.isSelected()) {
            XRepoConfirmDialog obj = of.create(XRepoConfirmDialog.class);
            XRepConfirmEntrust entrust = new XRepConfirmEntrust();

            entrust.setInvestorId(model.getInvestorId());
            entrust.setCount(model.getCount());
            entrust.setMarket(model.refItem.getMarket());
            entrust.setCode(model.refItem.getCode());
            entrust.setName(model.refItem.getName());
            entrust.setSide(model.isOffer() ? 81 : 80);
            entrust.setPrice(model.getPrice());
            entrust.setOrdType(model.getOrdType());
            entrust.setSettlType(model.getSettlType());

            // These labels hold whatever resetExtraInfo last wrote; they are empty when no
            // interest response is available.
            entrust.setFirstDate(lbFirstDate.getText());
            entrust.setDuedate(lbDuedate.getText());
            entrust.setDays(lbDays.getText());
            entrust.setRepoInterest(lbRepoInterest.getText());
            entrust.setDueAmount(lbDueAmount.getText());

            obj.setRefItem(model.refItem);

            obj.setEntrust(entrust);
            MxDialog dialog = df.create(obj, "下单确认");
            if (dialog.launch() != ButtonType.OK)
                return;

            try {
                model.submit();
            } catch (MException e) {
                alert.alert(Alert.AlertType.ERROR, e.getMessage());
                logger.error(e.getMessage(), e);
            }
        } else {
            // The securities account id is the first one mapped to the selected account, and it
            // stays null when there is none or the lookup throws.
            XRepoStrategy strategy = new XRepoStrategy();
            CfetsFundAccount account = cmbAccnt.getSelectionModel().getSelectedItem();
            String extFundAccntId = account.getNewCashAccntId();
            String parentExtAccntId = account.getParentId();
            String extSecAccntId = null;
            try {
                Map<FundAccount, List<SecAccount>> mapAccount = secAccService.getAllSecAccountMap();
                List<SecAccount> list = mapAccount.get(account);
                if (list != null && list.size() > 0) {
                    extSecAccntId = list.get(0).getExtSecAccntId();
                }
            } catch (MException e1) {
                logger.error(e1);
            }
            strategy.setParentExtAccntId(parentExtAccntId);
            strategy.setExtFundAccntId(extFundAccntId);
            strategy.setExtSecAccntId(extSecAccntId);// 证券账户
            // The time text was already padded by getTime(TextField) during valid(), so it is in
            // HH:mm:ss form.
            strategy.setStartTime(getTime(txtStartHour, txtStartMinute, txtStartSecond)); // 开始时间
            strategy.setEndTime(getTime(txtEndHour, txtEndMinute, txtEndSecond));
            try {
                if (alert.alert(Alert.AlertType.CONFIRMATION, "是否下单？")) {
                    model.addStrategy(strategy);
                    alert.alert(Alert.AlertType.INFORMATION, "下单成功！");
                }
            } catch (MException e) {
                alert.alert(Alert.AlertType.ERROR, e.getMessage());
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Joins the three fields as HH:mm:ss: "09", "05" and "00" give "09:05:00". The fields are not
     * padded here; it relies on the earlier normalization.
     */
    private String getTime(TextField txtHour, TextField txtMinute, TextField txtSecond) {
        StringBuffer buffer = new StringBuffer(txtHour.getText());
        buffer.append(":").append(txtMinute.getText());
        buffer.append(":").append(txtSecond.getText());
        return buffer.toString();
    }

    /**
     * The arrow's "left" state is set from the pane's visibility before toggling, so hiding a
     * visible pane leaves the arrow pointing left.
     */
    @FXML
    public void sw() {
        FxUtils.makePC(lbArrow, "left", paneHidden.isVisible());
        paneHidden.setVisible(!paneHidden.isVisible());
    }

    /**
     * Gathers the context id of every listed strategy and takes the market from the last one. A
     * stop request is sent only when both are non-empty, and failed stops are alerted.
     * model.stopAll is then attempted regardless of the strategy stop result.
     */
    @FXML
    public void stopAll() {
        List<String> listId = new ArrayList<>();
        String market = "";
        for (XRepoStrategy strategy : strategyModel.getList()) {
            market = strategy.getMarket();
            listId.add(strategy.getContextId());
        }
        if (!market.isEmpty() && listId.size() > 0) {
            try {
                RespResult result = strategyModel.stopStrategy(market, listId);
                if (result.hasFailed()) {
                    alert.alert(Alert.AlertType.ERROR, result.getFailedDesc("停止"));
                }
            } catch (MException e) {
                alert.alert(Alert.AlertType.ERROR, e.getMessage());
            }
        }
        try {
            model.stopAll();
        } catch (MException e) {
            logger.error(e.getMessage(), e);
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
        }
    }

    /**
     * Expanding hides the level counts in the rows column, which shows them only on collapsed
     * parents.
     */
    @FXML
    public void openTree() {
        treeTableMkt.getRoot().getChildren().forEach(item -> item.setExpanded(true));
    }

    /**
     * Collapsing shows each parent's level count in the rows column.
     */
    @FXML
    public void closeTree() {
        treeTableMkt.getRoot().getChildren().forEach(item -> item.setExpanded(false));
    }

    /**
     * Callback used after an accrued-interest calculation. A null response clears all five labels.
     * Otherwise the due amount is the accrued interest plus the request quantity: interest 1234.5
     * with quantity 100000000 gives 100001234.5, formatted to 4 decimals.
     */
    @Override
    public void resetExtraInfo() {
        CalcAccruedInterestResp resp = model.getResp();
        if (resp == null) {
            lbFirstDate.setText("");
            lbDuedate.setText("");
            lbDays.setText("");
            lbRepoInterest.setText("");
            lbDueAmount.setText("");
            return;
        }
        lbFirstDate.setText(model.getReq().getSettlDate());
        lbDuedate.setText(resp.getMaturityDate());
        lbDays.setText(String.valueOf(resp.getActualDays()));
        lbRepoInterest.setText(StringUtils.toThousands(resp.getAccruedInterest(), 4));
        double dueAmount = resp.getAccruedInterest() + model.getReq().getQty();
        lbDueAmount.setText(StringUtils.toThousands(dueAmount, 4));
    }

    /**
     * Supplies no settlement date to the callback caller; it always returns null.
     */
    @Override
    public String getSettlDate() {
        return null;
    }
}
