/*
 * A JavaFX panel for entering NEEQ purchase orders. The user types an issue code, and an
 * auto-completion over the manager's "NEEQ"/"F" issues turns it into an IssueInfo. doChange then
 * fills the price and quantity labels, takes quantity limits from successful RFQ results, and can
 * auto-select the investor's security account in the account tree. The tree table shows fund
 * accounts with their security accounts as children, and each row has a checkbox bound to the
 * item's selected flag. order() runs valid(), shows a confirmation dialog and submits the model's
 * account tree through doAction. initialize() must run before any events arrive, and close()
 * undoes the listener and subscription it registers.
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
import cms.tmx.http.neeq.RfqResult;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.neeq.model.NeeqCreationModel;
import cms.tmx.neeq.model.NeeqRfqResultModel;
import cms.tmx.neeq.model.distribution.business.NeeqApplicationOrderModel;
import cms.tmx.neeq.model.distribution.business.NeeqApplicationPurchaseTradeBaseModel;
import cms.tmx.neeq.model.distribution.business.UserPreCtrlPurchase;
import cms.tmx.neeq.view.LoadPartModel;
import cms.tmx.neeq.view.NeeqEntrustConfirmDialog;
import cms.tmx.trade.utils.TradeAcctCountFilter;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IIssueMng;

import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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
 * Base panel whose protected members (afterTableRestore, acctTreeSupplement, priceValid, doAction,
 * getRefItems, onPriceTypeChange and others) are hooks that a subclass can override; the FXML
 * lookup in getFXMLLocation is built so that subclasses find this class's layout.
 */
public class NeeqApplicationPurchaseBasePart extends MxPart {
    @FXML
    protected TextField txtCode;  //标的代码
    @FXML
    protected TextField txtCodeInstrument;  //发行代码
    @FXML
    protected TextField textAccCount; //配置部分
    @FXML
    protected TextField txtSearch; //搜索框
    @FXML
    protected Spinner<Double> priceSpn; //委托价格
    @FXML
    protected Spinner<Integer> quantitySpn; //委托数量
    @FXML
    protected Label lbSecAccCount; //有效股东账户数
    @FXML
    protected Label lbQty; //流通股本
    @FXML
    protected Label lbDate; //起始交易日
    @FXML
    protected Label lbEffectivePrice; //有效价格区间
    @FXML
    protected Label minQty;  //有效数量范围  最小值
    @FXML
    protected Label maxQty;  //有效数量范围  最大值
    @FXML
    protected Label canQty;  //有效数量范围  定价值
    @FXML
    protected TreeTableView<CcsAccountDistribution> acctTreeTable; //账号权重表
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Boolean> checkBoxCol;  //第一列 选择框
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, CcsFundAccount> accountCol; //资金账户
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, SecAccount> secAcctCol; //股东代码
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> availableCol; //可用余额
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> assetCol; //资产
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> weightCol; //比例
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> amountCol; //金额
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> canBuyCol; //可买证券数量，账户级
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, Number> canSellCol; //可卖证券数量，账户级
    @FXML
    protected TreeTableColumn<CcsAccountDistribution, String> productCol; //所属产品	
    @FXML
    protected Button btnOrder; //申购按钮
    @FXML
    protected ComboBox<MxNode> cmbAccFilter; //资金账号过滤条件
    @FXML
    protected ComboBox<MxNode> cmbDist; //比例模式
    @FXML
    protected HBox hBoxPartlyAccCount;
    @FXML
    protected GridPane gridPanel;
    @Inject
    @Named(MxDict.CORE_EVENT)
    protected MEvent eCore;
    @Inject
    protected IIssueMng issueMng;
    @Inject
    protected MEventService es;
    @Inject
    protected MxAlert alert;
    @Inject
    protected MObjFactory of;
    @Inject
    protected NeeqApplicationPurchaseTradeBaseModel neeqModel;
    @Inject
    protected UserPreCtrlPurchase preModel; //用户预设
    @Inject
    protected DialogFactory df;
    @Inject
    protected UserPreOrderTips setTips;
    @Inject
    protected IUIService uiService;
    @Inject
    protected NeeqRfqResultModel rfqModel;
    @Inject
    protected NeeqApplicationOrderModel orderModel;
    @Inject
    protected NeeqCreationModel creationModel;

    /**
     * Row pseudo-classes set by checkBoxFactory: mselected marks a highlighted row, and
     * treeLeaf/treeNotLeaf tell security-account rows from fund-account rows so the stylesheet can
     * style them apart.
     */
    private static final PseudoClass pcMxSelected = PseudoClass.getPseudoClass("mselected");
    private static final PseudoClass LEAF = PseudoClass.getPseudoClass("treeLeaf");
    private static final PseudoClass NOT_LEAF = PseudoClass.getPseudoClass("treeNotLeaf");

    private final static String INVALID_CODE = "无效代码";
    /**
     * Issue resolved from the code field by onSecurityChange, or null when the text matched
     * nothing; qtyLoseFocus, the secChange listener and the delayed check() all read it.
     */
    protected IssueInfo issueInfo;

    private IssueConverter secCvt;


    /**
     * Prefix for the confirmation dialog title and result messages; when empty, the dialog title
     * falls back to "申购确认".
     */
    private String confirmSymbol = "";


    protected boolean isPstEvent = false;
    protected boolean priceSettle = false;
    protected String partType = "";

    /**
     * ctrlPrice and ctrlCount are attached to priceSpn and quantitySpn in initControls, where the
     * price control is also given a step of 0.01.
     */
    protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 2);
    protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);
    protected DoubleNoZeroSpinnerCtrl ctrlProctedPrice = new DoubleNoZeroSpinnerCtrl(true, 6, 2);

    /**
     * Created in initControls; hSetPst returns early while this is still null, so fast-order
     * events that arrive before the controls exist are ignored.
     */
    protected AutoCompletion<IssueInfo> autoCompletionNormal;
    /**
     * Suggestion source for the code field; the issueMng listener reloads it each time the issue
     * list is invalidated.
     */
    protected IssueSuggest spCode = new IssueSuggest();

    @Inject
    public NeeqApplicationPurchaseBasePart() {
    }

    public void onShowEvent(MEvent event) {
    }

    /**
     * Removes exactly the listener and handler instances added in initListener; both are fields,
     * so the same references are passed to remove and add.
     */
    @PreDestroy
    private void close() {
        issueMng.changedProperty().removeListener(listener);
        es.unSubscribe(MxTopic.NEEQ_FAST_ORDER, hSetPst);
    }

    /**
     * Order matters: the model is set up and presets applied first, then the controls and table
     * are bound to model properties, and only last are the listeners added that can reach
     * onSecurityChange, which needs both the auto-completion and the table.
     */
    @FXML
    public void initialize() {
        neeqModel.create("4");
        initUserPre();
        initControls();
        createAcctTree();
        initListener();
    }


    private void initListener() {
        issueMng.changedProperty().addListener(listener);
        es.subscribe(MxTopic.NEEQ_FAST_ORDER, hSetPst);
    }



    /**
     * Handles a fast-order event: it writes "issue_code" into the code field and stores the
     * matching IssueInfo (by security id, or null if none matches) as that field's user data. If
     * the auto-completion already holds this code, its change listener would not fire again, so
     * onSecurityChange is called directly; otherwise setChange makes the listener run it on the FX
     * thread.
     */
    private MEventHandler hSetPst = event -> {
        if (autoCompletionNormal == null) {
            return;
        }
        String code = event.getStr("issue_code");
        txtCodeInstrument.setText(code);
        IssueInfo info = null;
        for (IssueInfo item : getRefItems()) {
            if (code.equals(item.getSecurity().getInstrument().getSecurityId())) {
                info = item;
                break;
            }
        }
        txtCodeInstrument.setUserData(info);
        if (code.equals(autoCompletionNormal.changedProperty().get())) {
            onSecurityChange(txtCodeInstrument, code);
        } else {
            autoCompletionNormal.setChange(code);
        }

    };

    /**
     * Any invalidation of the issue manager reloads the full suggestion list, so newly loaded
     * issues can be completed.
     */
    private InvalidationListener listener = ob -> {
        List<IssueInfo> list = getRefItems();
        spCode.setAllSuggestions(list);
    };




    /**
     * The issue universe for both suggestions and fast-order lookup; a subclass can override it to
     * offer other issue types.
     */
    protected List<IssueInfo> getRefItems() {
        return issueMng.getIssuesByType("NEEQ", "F");
    }

    protected void initControls() {
        secCvt = of.create(IssueConverter.class);

        spCode.setAllSuggestions(getRefItems());
        // The auto-completion sets the field's user data to the chosen IssueInfo, which
        // onSecurityChange reads back.
        autoCompletionNormal = Search.bindAutoCompletion(txtCodeInstrument, spCode, secCvt);
        // Each code change is posted with runLater, so the panel update, table refresh and layout
        // run on the FX thread after the current event finishes.
        autoCompletionNormal.changedProperty().addListener((ChangeListener<String>) (ob, oldV, newV) -> Platform.runLater(() -> {
            onSecurityChange(txtCodeInstrument, newV);
            acctTreeTable.refresh();
            layout();
        }));

        // Accepts only ASCII letters and digits. The 6 matches the length at which doChange and
        // check() treat a code as complete.
        txtCodeInstrument.setTextFormatter(new TextFormatter(new SecFilter("[A-Za-z0-9]*", 6)));
        // An event filter, not a handler, so TAB and ENTER are caught and consumed before the text
        // field's own traversal handling sees them.
        txtCodeInstrument.addEventFilter(KeyEvent.KEY_PRESSED, key -> codeInstrumentKeyPress(key));
        // Two-way binding keeps the model's instrument id and the field text in step whichever
        // side changes.
        txtCodeInstrument.textProperty().bindBidirectional(neeqModel.insrumentIdProperty());
        // Losing focus with text in the field starts the delayed validity check; gaining focus
        // selects all text so a new code replaces the old one.
        txtCodeInstrument.focusedProperty().addListener((ob, old, newV) -> {
            loseFocus(newV);
        });


        txtCode.setDisable(true);
        // Read-only display of the underlying id; doChange writes "underlyingId:symbol" into it,
        // and check() may overwrite it with "无效代码".
        txtCode.textProperty().bindBidirectional(neeqModel.underlyingIdProperty());

        ctrlPrice.ctrl(priceSpn);//绑定价格输入控制
        ctrlPrice.setUnit(0.01);
        // Links the price editor's text to the model price, which priceValid, setPrePrice and the
        // order list read.
        MxBindings.bindSD(priceSpn.getEditor().textProperty(), neeqModel.priceProperty());
        priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, key -> {
            priceKeyPress(key);
        });
        // Starts with an empty editor so no price shows until one is typed or fixed by doChange.
        priceSpn.getEditor().setText("");
        // canQty shows the model's issue quantity; qtyLoseFocus parses this label back into a
        // number to pick its upper bound.
        MxBindings.bindSI(canQty.textProperty(), neeqModel.issueQtyProperty());
        SpinnerUtils.arrowsStyle(priceSpn);
        SpinnerUtils.arrowsStyle(quantitySpn);


        ctrlCount.ctrl(quantitySpn);
        // The count typed here becomes neeqModel's count, which qtyLoseFocus and valid() check.
        MxBindings.bindSI(quantitySpn.getEditor().textProperty(), neeqModel.countProperty());
        quantitySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            // The key handling is deferred with runLater, so it runs after this key event has
            // finished dispatching.
            Platform.runLater(() -> quantityKeyPress(event));
        });
        quantitySpn.getEditor().setOnMouseClicked(event -> {
            quantitySpn.getEditor().selectAll();
        });
        // Recomputes the quantity range each time the account selection changes. An investor id is
        // used only when exactly one account is selected; with none or several, the issue's own
        // limits are shown. A successful RFQ result matching both investor id and security id
        // supplies min/max instead. This listener can enable the table but never disables it; only
        // doChange does that.
        neeqModel.getAccDisModel().secChangeProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
            if (issueInfo == null) {
                minQty.setText(" - -");
                maxQty.setText(" - -");
                return;
            }
            String investorId = "";
            String investorSecId = "";
            int selectNum = neeqModel.getAccDisModel().getSelectedNum();
            if (selectNum == 1) {
                investorId = neeqModel.getAccDisModel().getSelectInvestorId();
                investorSecId = neeqModel.getAccDisModel().getSelectInvestorSecId();
            }
            List<RfqResult> rfqResults = rfqModel.getSuccessList(issueInfo.getSecurity().getInstrument().getSecurityId());
            if (rfqResults.isEmpty() || investorId.isEmpty()) {
                minQty.setText(StringUtils.formatDouble(issueInfo.getParams().getQtyLowerLimit()));
                maxQty.setText(StringUtils.formatDouble(issueInfo.getParams().getQtyUpperLimit()));
                acctTreeTable.setDisable(false);
            } else {
                boolean set = false;
                for (RfqResult rfqResult : rfqResults) {
                    if (investorId.equals(rfqResult.getInvestorId()) && investorSecId.equals(rfqResult.getInvestorSecId())) {
                        minQty.setText(StringUtils.formatDouble(rfqResult.getMinQty())); //修改数量范围
                        maxQty.setText(StringUtils.formatDouble(rfqResult.getMaxQty()));
                        set = true;
                        break;
                    }
                }
                if (!set) {
                    minQty.setText(StringUtils.formatDouble(issueInfo.getParams().getQtyLowerLimit()));
                    maxQty.setText(StringUtils.formatDouble(issueInfo.getParams().getQtyUpperLimit()));
                    acctTreeTable.setDisable(false);
                }
            }
        });
    }

    /**
     * Hides the can-buy and can-sell columns; subclasses may override it to keep them.
     */
    protected void afterTableRestore() {
        canBuyCol.setVisible(false);
        canSellCol.setVisible(false);
    }

    /**
     * Binds the distribution-mode and account-filter combos to the model, then sets up the account
     * tree columns, the table and its context menu.
     */
    protected void createAcctTree() {
        cmbDist.setItems(neeqModel.getDistStg().getNodes());
        cmbDist.valueProperty().bindBidirectional(neeqModel.distStgProperty());
        cmbAccFilter.setItems(neeqModel.getAccFilterStg().getNodes());
        cmbAccFilter.valueProperty().bindBidirectional(neeqModel.accFilterStgProperty());
        // The partial-account-count box is shown for every filter whose raw value is not "1", and
        // the binding is recomputed when the filter changes.
        hBoxPartlyAccCount.visibleProperty().bind(Bindings.createBooleanBinding(() -> !neeqModel.getAccFilterStg().getRaw().equals("1"), neeqModel.accFilterStgProperty()));
        MxBindings.bindSI(lbSecAccCount.textProperty(), neeqModel.getAccDisModel().effectiveSecAccCountProperty());

        MxBindings.bindSI(textAccCount.textProperty(), neeqModel.getAccDisModel().customSecAccCountProperty());
        // Count input is formatted against the effective security-account count property, the same
        // value shown in lbSecAccCount.
        textAccCount.setTextFormatter(new TextFormatter(new TradeAcctCountFilter(true, 9, neeqModel.getAccDisModel().effectiveSecAccCountProperty())));
        txtSearch.textProperty().bindBidirectional(neeqModel.getAccDisModel().searchSecProperty());
        // The account search accepts letters and digits only, and its text flows into the
        // distribution model's search property.
        txtSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]+", 16));

        accountCol.setCellValueFactory(data -> data.getValue().getValue().accProperty());
        // Clicking a fund-account cell toggles that row's expansion (see AccountCollapseCell).
        accountCol.setCellFactory(p -> new AccountCollapseCell());
        secAcctCol.setCellValueFactory(data -> data.getValue().getValue().secAccProperty());
        // Rows without a fund account get a constant 0 (and productCol an empty string) instead of
        // reading a property of a null account.
        availableCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0) : data.getValue().getValue().getAcc().availableProperty());
        availableCol.setCellFactory(p -> new MoneyCell(2));
        canBuyCol.setCellValueFactory(data -> data.getValue().getValue().canBuyProperty());
        canSellCol.setCellValueFactory(data -> data.getValue().getValue().canSellProperty());
        canSellCol.setCellFactory(p -> new NumberTreeTableCell());
        canBuyCol.setEditable(false); //不可编辑
        canSellCol.setEditable(false);

        assetCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0) : data.getValue().getValue().getAcc().newAssetAmtProperty());
        assetCol.setCellFactory(p -> new MoneyCell(2));
        weightCol.setCellValueFactory(data -> data.getValue().getValue().weightProperty());
        weightCol.setCellFactory(p -> new WeightCell(0));
        amountCol.setCellValueFactory(data -> data.getValue().getValue().countProperty());
        amountCol.setCellFactory(p -> new NumberTreeTableCell());
        productCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleStringProperty("") : data.getValue().getValue().getAcc().productNameProperty());
        checkBoxCol.setCellFactory(checkBoxFactory);
        // The model owns the tree; the root is hidden, so the visible top level holds fund
        // accounts, each with its security accounts as children, the shape that copy() and the
        // cells assume.
        acctTreeTable.setRoot(neeqModel.getAccDisModel().getRoot());
        acctTreeTable.setShowRoot(false);
        acctTreeTable.sort();
        acctTreeTable.refresh();
        acctTreeTable.setPlaceholder(new Label());
        acctTreeTable.setEditable(true); //可编辑

        availableCol.setEditable(false);
        assetCol.setEditable(false);


        // Context menu: copy puts the whole tree on the clipboard as tab-separated text, and
        // refresh asks the distribution model to reload.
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
        // Runs last, so an override can replace any column factory or width set above.
        acctTreeSupplement(); //补充方法

    }


    /**
     * canBuyCol gets its cell factory here instead of in createAcctTree, so a subclass overriding
     * this hook decides how that column renders; column widths are organised after all factories
     * are set.
     */
    protected void acctTreeSupplement() {
        canBuyCol.setCellFactory(p -> new MoneyCell(0));
        TableUtils.orgnizeClmWidth(acctTreeTable);
    }

    /**
     * Clearing the editor also clears the model price through the binding from initControls.
     */
    protected void onPriceTypeChange() {
        priceSpn.getEditor().clear();
    }

    /**
     * val is the new focus state: false with a non-empty code starts check(); true selects the
     * whole code, deferred so the selection happens after focus handling is done.
     */
    private void loseFocus(Boolean val) {
        if (!val && txtCodeInstrument.getText().length() > 0) {
            check();
        } else if (val) {
            Platform.runLater(() -> txtCodeInstrument.selectAll());
        }
    }


    //校验申购数量是否为100的整数倍且在有效数量范围内
    private boolean qtyLoseFocus() {
        // A count of zero or less skips every range check here (valid() still applies its own
        // count rules). Unparseable labels such as " - -" leave min, max or can at 0. The upper
        // bound depends on can: if can lies strictly between min and max it is can; if it equals
        // min or max, or exceeds max, it is max. Example: min 1000, max 5000, can 3000 rejects
        // 4000 but accepts 3000. If can is below min, no branch matches and only the
        // multiple-of-100 rule applies. Without an issue, only that rule applies too.
        long count = neeqModel.getCount();
        if (count > 0) {
            if (!countIsVaild(count)) {
                alert.alert(Alert.AlertType.WARNING, "申购数量必须是100的整数倍");
                return false;
            }
            double min = 0;
            double max = 0;
            double can = 0;
            if (StringUtils.isDouble(minQty.getText())) {
                min = Double.parseDouble(minQty.getText());
            }
            if (StringUtils.isDouble(maxQty.getText())) {
                max = Double.parseDouble(maxQty.getText());
            }
            if (StringUtils.isDouble(canQty.getText())) {
                can = Double.parseDouble(canQty.getText());
            }
            if (issueInfo != null) {
                if (can == min) {
                    if (count < min || count > max) {
                        alert.alert(Alert.AlertType.WARNING, "申购数量必须在有效数量范围内");
                        return false;
                    }
                } else if (can > min && can < max) {
                    if (count < min || count > can) {
                        alert.alert(Alert.AlertType.WARNING, "申购数量必须在有效数量范围内");
                        return false;
                    }
                } else if (can == max) { //申购数量为  最大值的时候。
                    if (count < min || count > max) {
                        alert.alert(Alert.AlertType.WARNING, "申购数量必须在有效数量范围内");
                        return false;
                    }
                } else if (can > max) {
                    if (count < min || count > max) {
                        alert.alert(Alert.AlertType.WARNING, "申购数量必须在有效数量范围内");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * True for any multiple of 100, including 0 and negatives such as -200; 150 fails.
     */
    private boolean countIsVaild(long count) {
        if (count % 100 != 0) {
            return false;
        }
        return true;
    }

    /**
     * The parameter txtCode shadows the field of the same name. Both call sites pass
     * txtCodeInstrument, so its text and user data are read here. Any user data that is not an
     * IssueInfo clears issueInfo, and doChange then empties the panel. The elapsed milliseconds of
     * doChange are logged.
     */
    protected void onSecurityChange(TextField txtCode, String newText) {
        txtCodeInstrument.setText(txtCode.getText());
        Object obj = txtCode.getUserData();
        if (obj instanceof IssueInfo) {
            issueInfo = IssueInfo.class.cast(obj);
        } else {
            issueInfo = null;
        }
        long beginChange = System.currentTimeMillis();
        doChange(issueInfo, newText);
        logger.info("dochange:" + (System.currentTimeMillis() - beginChange));

    }

    protected void setPrePrice() {
        if (!(neeqModel.getPrice() > 0) && !priceSpn.isDisabled() && !priceSettle) {
            return;
        }
    }

    protected void doChange(IssueInfo info, String newText) {
        // The model is given the issue first, even when it is null, so its state matches before
        // the labels and onSecChange use it.
        neeqModel.setInfo(info);
        if (info != null) {
            txtCode.setText(info.getParams().getUnderlying().getSecurityId() + ":" + info.getSecurity().getInstrument().getSymbol());
            lbDate.setText(info.getParams().getStartDate());
            lbQty.setText(StringUtils.toStr(info.getParams().getOutstandingShare(), 1));
            // Each limit is formatted with grouping and two decimals, for example 1234.5 and 2000
            // give "1,234.50--2,000.00".
            lbEffectivePrice.setText(String.format("%1$,.2f", info.getParams().getPriceLowerLimit()) + "--" + String.format("%1$,.2f", info.getParams().getPriceUpperLimit()));
            // Equal lower and upper limits mean a single allowed price: it is written to both the
            // spinner and the model, and the spinner is locked. Otherwise the price editor is
            // cleared for fresh input.
            if (info.getParams().getPriceLowerLimit() == info.getParams().getPriceUpperLimit()) {
                priceSpn.getValueFactory().setValue(info.getParams().getPriceLowerLimit());
                neeqModel.setPrice(info.getParams().getPriceLowerLimit());
                priceSpn.setDisable(true);
            } else {
                priceSpn.getEditor().clear();
                priceSpn.setDisable(false);
            }
            String investorId = "";
            String investorSecId = "";
            int selectNum = neeqModel.getAccDisModel().getSelectedNum();
            if (selectNum == 1) {
                investorId = neeqModel.getAccDisModel().getSelectInvestorId();
                investorSecId = neeqModel.getAccDisModel().getSelectInvestorSecId();
            }
            List<RfqResult> rfqResults = rfqModel.getSuccessList(info.getSecurity().getInstrument().getSecurityId());
            // The same range rule as the secChange listener: the issue's limits unless exactly one
            // account is selected and a successful RFQ result matches its investor and security
            // ids.
            if (rfqResults.isEmpty() || investorId.isEmpty()) { //唯一选中行
                minQty.setText(StringUtils.formatDouble(info.getParams().getQtyLowerLimit()));
                maxQty.setText(StringUtils.formatDouble(info.getParams().getQtyUpperLimit()));
                acctTreeTable.setDisable(false);
            } else {
                boolean set = false;
                for (RfqResult rfqResult : rfqResults) {
                    if (investorId.equals(rfqResult.getInvestorId()) && investorSecId.equals(rfqResult.getInvestorSecId())) {
                        minQty.setText(StringUtils.formatDouble(rfqResult.getMinQty()));
                        maxQty.setText(StringUtils.formatDouble(rfqResult.getMaxQty()));
                        set = true;
                        break;
                    }
                }
                if (!set) {
                    minQty.setText(StringUtils.formatDouble(info.getParams().getQtyLowerLimit()));
                    maxQty.setText(StringUtils.formatDouble(info.getParams().getQtyUpperLimit()));
                    acctTreeTable.setDisable(false);
                }

            }

            // Looks for RFQ results, in list order, whose investor has no effective order yet for
            // this issue. The first one found replaces the current selection with its security
            // account on "NEEQ", locks the table, shows that result's range and tells the user;
            // break stops after one. If every result already has an order, the selection is left
            // as it was. Any exception from these calls is reported with the typed code and
            // logged.
            try {
                if (!rfqResults.isEmpty()) {
                    for (RfqResult rfqResult : rfqResults) {
                        boolean hasEffectivePurchase = orderModel.hasEffectiveOrder(info.getSecurity().getInstrument().getSecurityId(), rfqResult.getInvestorId(), rfqResult.getInvestorSecId());
                        if (hasEffectivePurchase) {
                            continue;
                        }
                        neeqModel.getAccDisModel().clearSelect();
                        neeqModel.getAccDisModel().selectInvestorSec(rfqResult.getInvestorSecId(), "NEEQ");
                        acctTreeTable.setDisable(true);
                        minQty.setText(StringUtils.formatDouble(rfqResult.getMinQty())); //修改数量范围
                        maxQty.setText(StringUtils.formatDouble(rfqResult.getMaxQty()));
                        alert.alert(Alert.AlertType.INFORMATION, "您存在有效询价委托，已经自动勾选资金账号和股东代码，请使用该资金账号和股东代码履行申购义务");
                        break;
                    }
                }
            } catch (Exception e) {
                alert.alert(Alert.AlertType.ERROR, "查询发行代码" + newText + "是否有有效申购出错" + e.getMessage());
                logger.error(e, e);
            }
        } else {
            // An unresolved code resets every issue-dependent control.
            clearPanel(); //没有选中情况

        }
        // Runs after the panel is filled in. The caret is then moved to the end with no selection,
        // and a six-character code gets the delayed invalid-code check.
        neeqModel.onSecChange();
        txtCodeInstrument.selectEnd();
        txtCodeInstrument.deselect();
        if (newText.length() >= 6) {
            check();
        }
        if (neeqModel.isValidRef()) {
            setPrePrice();
        }
        layout();
    }

    /**
     * Resets the issue labels to " - -", sets both model price and spinner to 0, unlocks the price
     * and the table, and clears the quantity editor.
     */
    private void clearPanel() {  //没有选中的时候 所做的操作
        txtCode.setText("");
        minQty.setText(" - -");
        maxQty.setText(" - -");
        lbDate.setText(" - -");
        lbQty.setText(" - -");
        lbEffectivePrice.setText(" - -");
        neeqModel.setPrice(0);
        priceSpn.getValueFactory().setValue(0D);
        priceSpn.setDisable(false);
        acctTreeTable.setDisable(false);
        quantitySpn.getEditor().clear();
    }

    /**
     * Each call starts a new one-shot Timer. After 500 ms the task cancels its own timer so the
     * timer thread ends, and it skips codes shorter than 6. It then posts to the FX thread, and
     * only if issueInfo is still null by then does it mark the code invalid; a code that resolves
     * within those 500 ms is not flagged.
     */
    private void check() { //延迟校验代码是否有效
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if (txtCodeInstrument.getText().length() < 6) {
                    return;
                }
                Platform.runLater(() -> {
                    if (issueInfo == null) {
                        txtCode.setText("无效代码");
                    }
                });
            }
        };
        timer.schedule(task, 500);
    }

    /**
     * Checks run in order and stop at the first failure, each showing its own warning: quantity
     * range, resolved issue, price, then the count rules. Taken together, the two selection checks
     * require getSelectedNum() to be exactly 1.
     */
    public boolean valid() {
        if (!qtyLoseFocus()) {
            return false;
        }
        String tip1 = "请输入有效代码";
        if (!alert.check(neeqModel.isValidRef(), Alert.AlertType.WARNING, tip1)) {
            return false;
        }
        if (!priceValid()) {
            return false;
        }

        String tip4 = "请选择一个资金账户，以及一个股东代码进行申购";
        if (!alert.check(neeqModel.getAccDisModel().getSelectedNum() >= 1, Alert.AlertType.WARNING, tip4)) {
            return false;
        }
        String tip5 = "交易数量不合法";
        // A count of 0 passes this check, since 0 is non-negative and a multiple of 100; the
        // distribution model must also report its per-account counts as valid.
        if (!alert.check(neeqModel.getCount() >= 0 && neeqModel.getAccDisModel().isCountValid() && countIsVaild(neeqModel.getCount()), Alert.AlertType.WARNING, tip5)) {
            return false;
        }
        String tip6 = "请选择一个资金账户，以及一个股东代码进行申购";
        if (!alert.check(neeqModel.getAccDisModel().getSelectedNum() < 2, Alert.AlertType.WARNING, tip6)) {
            return false;
        }
        return true;
    }

    /**
     * Overridable so a subclass can apply another price rule; here any price above 0 passes.
     */
    protected boolean priceValid() {
        String tip3 = "未输入价格";
        if (!alert.check(neeqModel.getPrice() > 0, Alert.AlertType.WARNING, tip3)) {
            return false;
        }
        return true;
    }

    /**
     * Builds one line per valid security account, each starting with a newline, giving that
     * account's investor security id and count.
     */
    protected String getOrderInfo() {
        StringBuilder info = new StringBuilder();
        for (CcsAccountDistribution acc : neeqModel.getAccDisModel().getValidSecAcc()) {
            info.append("\n账号   ").append(acc.getSecAcc().getInverstorSecId()).append(" 委托数量   ").append(acc.getCount());
        }
        return info.toString();
    }

    @FXML
    public void order() {
        neeqModel.getAccDisModel().getValidSecAcc();
        if (valid()) {
            List<NewCcsSingleEntrust> entrusts = neeqModel.getEntrustList(false);
            NeeqEntrustConfirmDialog obj = of.create(NeeqEntrustConfirmDialog.class);
            // Instruct type "4" or "3" opens the dialog in execution mode and any other type in
            // instruction mode; both are marked as issue orders and are given the type itself.
            if ("4".equals(neeqModel.getAccDisModel().getInstructType()) || "3".equals(neeqModel.getAccDisModel().getInstructType())) {
                obj.setExecution(true);
                obj.setIssue(true);
            } else {
                obj.setInstruction(true);
                obj.setIssue(true);
            }
            obj.setInstructionPanelType(neeqModel.getAccDisModel().getInstructType());
            obj.setUnit("股");
            obj.setList(entrusts);
            MxDialog dialog = df.create(obj, (StringUtils.isEmpty(confirmSymbol) ? "申购确认" : confirmSymbol + "确认"));
            // Orders are submitted only on OK; the layout is refreshed whether the dialog was
            // confirmed or not.
            if (dialog.launch() == ButtonType.OK) {
                submitOrder();
            }
            layout();
        }
    }


    /**
     * The result is reported only when order tips are enabled: alert.check alerts when its
     * condition is false, and here that condition is the negated tips flag. Failed counts add the
     * reasons to an error message, and thrown errors are shown and logged.
     */
    protected void submitOrder() {
        Result result = null;
        try {
            result = doAction();
            if (result.failed > 0) {
                alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR, confirmSymbol + "提交成功" + result.successd + "笔" + " " + "失败" + result.failed + "笔" + result.getReason().toString());
            } else {
                alert.check(!setTips.getOrderTips(), Alert.AlertType.INFORMATION, confirmSymbol + "提交成功" + result.successd + "笔" + " " + "失败" + result.failed + "笔");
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
     * Submits the whole account tree held by the model; a subclass may override it to submit
     * differently.
     */
    protected Result doAction() throws MException {
        return neeqModel.submit(neeqModel.getAccDisModel().getRoot());
    }

    protected void fillInstruction() throws MException {
    }

    /**
     * Focus cycle for fast entry: code, then price, then quantity; consuming the key stops the
     * default traversal and keeps ENTER from reaching the field.
     */
    public void codeInstrumentKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            priceSpn.requestFocus();
            key.consume();
        }

    }

    private void priceKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            quantitySpn.requestFocus();
            key.consume();
        }

    }

    /**
     * From the quantity field, TAB goes back to the code field with its text selected, and ENTER
     * moves focus to price and places the order.
     */
    protected void quantityKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode()) {
            txtCodeInstrument.requestFocus();
            txtCodeInstrument.selectAll();
            key.consume();
        } else if (KeyCode.ENTER == key.getCode()) {
            priceSpn.requestFocus();
            order();
            key.consume();
        }

    }


    /**
     * A picked order-book entry passes its price to setPrice, and the selection is cleared on a
     * later pulse, after the current selection event completes.
     */
    protected void onItemSelected(HandicapInfo now) {
        if (now != null) { //价格上联动
            setPrice(now.getPrice());
            Platform.runLater(() -> clearSelection());
        }
    }

    protected void clearSelection() {

    }

    public void setPrice(double price) {

    }

    /**
     * Builds tab-separated text from the column titles, one row per fund account (second column
     * left blank), then one row per security account with only the security account, weight and
     * count filled. Each row ends with a tab before the newline.
     */
    private void copy() { //复制账户信息
        StringBuilder clipboardString = new StringBuilder();
        clipboardString.append(accountCol.getText() + "\t" + secAcctCol.getText() + "\t" + availableCol.getText() + "\t" + assetCol.getText() + "\t" + weightCol.getText() + "\t" + amountCol.getText() + "\t" + productCol.getText() + "\t" + '\n');
        for (TreeItem<CcsAccountDistribution> item : neeqModel.getAccDisModel().getRoot().getChildren()) {
            CcsAccountDistribution accDis = item.getValue();
            clipboardString.append(accDis.getAcc() + "\t" + "\t" + accDis.getAcc().getAvailable() + "\t" + accDis.getAcc().getNewAssetAmt() + "\t" + accDis.getWeight() + "\t" + accDis.getCount() + "\t" + accDis.getAcc().getProductName() + "\t" + '\n');

            for (TreeItem<CcsAccountDistribution> subItem : item.getChildren()) {
                CcsAccountDistribution secAccDis = subItem.getValue();
                clipboardString.append("\t" + secAccDis.getSecAcc() + "\t" + "\t" + "\t" + secAccDis.getWeight() + "\t" + secAccDis.getCount() + "\t" + "\t" + "\t" + '\n');
            }
        }

        final ClipboardContent content = new ClipboardContent();
        content.putString(clipboardString.toString());
        Clipboard.getSystemClipboard().setContent(content);
    }

    /**
     * When a tree item's children change, the parent's selection is recomputed. Passing the first
     * child is enough because doCheckChildrenSelected works on that child's parent; an empty list
     * is skipped.
     */
    private ListChangeListener<TreeItem<CcsAccountDistribution>> lst = ob -> {
        if (ob.getList().size() != 0) {
            doCheckChildrenSelected(ob.getList().get(0));
        }
    };

    /**
     * Expanding or collapsing a fund account refreshes the table, so its children's highlight,
     * which depends on the parent being expanded, is redrawn.
     */
    private ChangeListener<Boolean> expandLst = (ob, old, newV) -> acctTreeTable.refresh();

    /**
     * Cells are reused for other rows, so each update first unbinds the previous checkbox from the
     * previous item; otherwise an old checkbox would keep writing the selection of a row it no
     * longer shows. A new CheckBox is then bound to the current row's item.
     */
    private Callback<TreeTableColumn<CcsAccountDistribution, Boolean>, TreeTableCell<CcsAccountDistribution, Boolean>> checkBoxFactory //复选框
            = p -> new TreeTableCell<CcsAccountDistribution, Boolean>() {
        private CheckBox boundCheckBox;
        private CcsAccountDistribution boundItem;

        @Override
        public void updateItem(Boolean item, boolean empty) {
            super.updateItem(item, empty);
            if (boundCheckBox != null) {
                boundCheckBox.selectedProperty().unbindBidirectional(boundItem.selectedProperty());
                boundCheckBox = null;
                boundItem = null;
            }
            // Empty cells clear all three row pseudo-classes, so a reused row does not keep the
            // styling of a row shown before.
            if (empty) {
                setText(null);
                setGraphic(null);
                setText(null);
                getTreeTableRow().pseudoClassStateChanged(NOT_LEAF, false);
                getTreeTableRow().pseudoClassStateChanged(LEAF, false);
                getTreeTableRow().pseudoClassStateChanged(pcMxSelected, false);
            } else {
                this.setText(null);
                // Without a row item, or further down without a tree item, the update stops before
                // setGraphic, so the cell shows no checkbox.
                if (getTreeTableRow().getItem() == null) {
                    return;
                }
                CheckBox checkBox = new CheckBox();
                checkBox.selectedProperty().bindBidirectional(getTreeTableRow().getItem().selectedProperty());
                boundCheckBox = checkBox;
                boundItem = getTreeTableRow().getItem();

                TreeItem<CcsAccountDistribution> treeItem = getTreeTableRow().getTreeItem();
                if (treeItem == null) {
                    return;
                }
                // lst is removed before it is added, so the list holds one copy however often
                // the cell updates.
                treeItem.getChildren().removeListener(lst);
                treeItem.getChildren().addListener(lst);
                // Security-account rows: ticking one also ticks its fund account, and the row is
                // highlighted only while the parent is expanded. Unticking leaves the parent to
                // the click action, which re-derives the parent from all siblings.
                if (treeItem.isLeaf()) { //股东账户
                    checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> {
                        if (newV && treeItem.getParent() != null && treeItem.getParent().getValue() != null) {
                            treeItem.getParent().getValue().setSelected(newV);
                            getTreeTableRow().pseudoClassStateChanged(pcMxSelected, newV && treeItem.getParent().isExpanded());
                        } else {
                            getTreeTableRow().pseudoClassStateChanged(pcMxSelected, false);
                        }

                    });

                    checkBox.setOnAction(event -> doCheckChildrenSelected(treeItem));

                    // Syncs the parent on every redraw, so the fund account's tick matches its
                    // children even when they were changed elsewhere.
                    doCheckChildrenSelected(treeItem); //置父节点勾选
                    getTreeTableRow().pseudoClassStateChanged(pcMxSelected, treeItem.getValue().isSelected() && treeItem.getParent().isExpanded());
                    getTreeTableRow().pseudoClassStateChanged(LEAF, true);
                    getTreeTableRow().pseudoClassStateChanged(NOT_LEAF, false);
                } else { //资金账号
                    // Fund-account rows: the highlight follows the row's own tick, and ticking
                    // refreshes the table so the child rows redraw.
                    checkBox.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> {
                        getTreeTableRow().pseudoClassStateChanged(pcMxSelected, newV);
                        if (newV) {
                            acctTreeTable.refresh();
                        }
                    });
                    treeItem.expandedProperty().removeListener(expandLst);
                    treeItem.expandedProperty().addListener(expandLst);
                    // Copies the parent's state to every child when clicked. The bidirectional
                    // binding has already updated that state by the time the action event runs.
                    checkBox.setOnAction(event -> treeItem.getChildren().forEach(each -> each.getValue().setSelected(treeItem.getValue().isSelected())));
                    getTreeTableRow().pseudoClassStateChanged(pcMxSelected, treeItem.getValue().isSelected());
                    getTreeTableRow().pseudoClassStateChanged(NOT_LEAF, true);
                    getTreeTableRow().pseudoClassStateChanged(LEAF, false);
                }

                setGraphic(checkBox);

            }

        }

    };

    /**
     * Sets the parent's selection to true if any child is selected and false otherwise. Example:
     * children [false, true] select the parent, and [false, false] clear it. Nothing happens when
     * there is no parent, or its value is null as with the hidden root.
     */
    private void doCheckChildrenSelected(TreeItem<CcsAccountDistribution> treeItem) { //置父节点勾选
        TreeItem<CcsAccountDistribution> prtItem = treeItem.getParent();
        Boolean isSelected = false;
        if (prtItem == null || prtItem.getValue() == null) {
            return;
        }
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
     * Gives the preset model this panel before doSet so it can apply stored presets to it; a
     * failure is reported on a later FX pulse and does not stop initialization.
     */
    public void initUserPre() {
        preModel.setPart(this);
        try {
            preModel.doSet();
        } catch (MException e) {
            Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR, "查询用户设置失败"));
        }
    }

    /**
     * Disabling the order button is the only thing this does.
     */
    protected void clearInfo() {
        btnOrder.setDisable(true);
    }

    /**
     * Locks the order inputs and button; the account table alone follows isApprove, disabled for
     * approval and enabled otherwise.
     */
    protected void onApprove(boolean isApprove) { //设置控件可用性
        txtCode.setDisable(true);
        btnOrder.setDisable(true);
        acctTreeTable.setDisable(isApprove); //审批时禁用账户表
        priceSpn.setDisable(true);
        quantitySpn.setDisable(true);
        cmbDist.setDisable(true);
        cmbAccFilter.setDisable(true);

    }

    public Spinner<Double> getPriceSpn() {
        return priceSpn;
    }

    public Spinner<Integer> getQuantitySpn() {
        return quantitySpn;
    }

    /**
     * setCount, setMoney, setCountPer and setAutoSlice pass values straight to the model;
     * setAutoSlice sets both the slice flag and the slice size.
     */
    public void setCount(Long buyQuantity) {
        neeqModel.setCount(buyQuantity);
    }

    public void setMoney(double value) {
        neeqModel.setMoney(value);
    }

    public void setCountPer(Double value) {
        neeqModel.setCountPer(value);
    }

    public void setAutoSlice(boolean slice, long size) {
        neeqModel.setAutoSlice(slice);
        neeqModel.setSliceSize(size);
    }

    /**
     * Returns the model's issue, which can differ from issueInfo when setIssueInfo was used.
     */
    public IssueInfo getValidRef() {
        return neeqModel.getValidRef();
    }


    /**
     * Clicking anywhere in a non-empty account cell toggles its row's expansion. The handler is
     * installed again on each update and looks up the tree item by the cell's current index, so
     * reused cells act on the row they now show.
     */
    private class AccountCollapseCell<S> extends TreeTableCell<S, CcsFundAccount> {
        @Override
        public void updateItem(CcsFundAccount item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                setOnMouseClicked(event -> {
                    TreeItem<S> treeItem = getTreeTableView().getTreeItem(this.getIndex());
                    if (treeItem != null) { //点击切换账户展开状态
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
     * Money columns show values only on fund-account rows; for security-account rows the text set
     * by the parent cell is blanked.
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
     * Only rows whose item is a security account can edit their weight: editable is bound to that
     * item's flag, and each update binds it to the row being shown.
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
                    this.editableProperty().bind(getTreeTableRow().getItem().isSecAccProperty());
                }
            }
        }
    }

    public String getConfirmSymbol() {
        return confirmSymbol;
    }

    public void setConfirmSymbol(String confirmSymbol) {
        this.confirmSymbol = confirmSymbol;
    }

    /**
     * Used only as the class against which getFXMLLocation resolves the fallback FXML resource.
     */
    @Inject
    protected LoadPartModel load;

    /**
     * When the framework finds no FXML, the name is taken from the direct superclass: for a
     * subclass of this panel that gives "NeeqApplicationPurchaseBasePart.fxml", resolved next to
     * LoadPartModel's class, so subclasses share this layout.
     */
    @Override
    protected URL getFXMLLocation() {
        URL url = super.getFXMLLocation();
        if (url == null) {
            url = load.getClass().getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
        }
        return url;
    }

    public IssueInfo getIssueInfo() {
        return issueInfo;
    }

    /**
     * Sets the field without going through doChange, so the labels, model and table are not
     * updated.
     */
    public void setIssueInfo(IssueInfo issueInfo) {
        this.issueInfo = issueInfo;
    }
}
