/*
 * Drives a JavaFX screen that places a buy order and a sell order together for one security. The
 * user picks a fund account, a security account and a code, and chooses a base price from the
 * order book, the latest price or a typed value; the buy price is the base minus a buy difference
 * and the sell price is the base plus a sell difference. initialize wires the market tables, loads
 * user preferences, then binds the controls, and many listeners keep the spinners,
 * EtfManualTradeModel and UserEtfManualPreCtrl in step. order and forceOrder validate and then
 * send through the model. Before submitting, submitOrder compares the current orders from
 * EtfManualMng with the list it stored for the same security account and code at the last submit,
 * and then refuses, cancels and replaces, or submits.
 */
package cms.tmx.fund.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.HandicapCountCell;
import cms.tmx.data.utils.PriceCell;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.define.BsDict;
import cms.tmx.define.MxDict;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CrossOrder;
import cms.tmx.entity.trade.Instrument;
import cms.tmx.fund.api.IEtfTradeModel;
import cms.tmx.fund.api.IEtfTradePart;
import cms.tmx.fund.models.EtfAutoMktMakerMng;
import cms.tmx.fund.models.EtfEntrustConfirmParam;
import cms.tmx.fund.models.EtfManualTradeModel;
import cms.tmx.fund.models.UserEtfManualPreCtrl;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.query.current.mng.EtfManualMng;
import cms.tmx.query.current.models.CcsPositionModel;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.utils.DecimalUtils;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FXML controller for the two-sided order screen; getModel hands out the injected
 * EtfManualTradeModel, and createModel builds a fresh one through MObjFactory.
 */
public class EtfTradePart extends MxPart implements IEtfTradePart {

    /*----FXML 控件---*/
    @FXML
    private TextField txtCode;// 证券代码
    @FXML
    private Spinner<Double> spnBasePrice;// 基准价
    @FXML
    private Spinner<Double> spnDiffBuy;// 买价差
    @FXML
    private Spinner<Double> spnDiffSell;// 卖价差
    @FXML
    private Label lbName;// 证券名称
    @FXML
    private ComboBox<BasePrice> cmbBase;// 基准价类型，包含固定值，"买一","卖二"等
    @FXML
    private Spinner<Double> spnPriceBuy;// 买入价
    @FXML
    private Spinner<Double> spnPriceSell;// 卖出价
    @FXML
    private Spinner<Integer> spnQtyBuy;// 买入量
    @FXML
    private Spinner<Integer> spnQtySell;// 卖出量
    /**
     * Shows the percentage change from mktItem with two decimals and is hidden while the market
     * item is cleared.
     */
    @FXML
    private Label lbRate;
    /**
     * Clicking it makes the latest price the base price and selects the "0" entry of the
     * base-price combo.
     */
    @FXML
    private Label lbLatest;
    /**
     * Clicking it copies the up-limit price into the base-price spinner through setPrice.
     */
    @FXML
    private Label lbUpLimit;
    @FXML
    private Label lbDownLimit;
    /**
     * Cell text is "买" plus the Chinese numeral of the row position plus one, so row 0 reads as
     * buy level one.
     */
    @FXML
    private TableColumn<String, String> indexBuy;
    /**
     * Cell text uses the table size minus the row position, so with ten rows row 0 reads as sell
     * ten and row 9 as sell one.
     */
    @FXML
    private TableColumn<String, String> indexSell;
    /**
     * Holds a view of the sell levels sorted by descending index, so the deepest level is at the
     * top; buildBasePrice depends on that order when it reads rows by position.
     */
    @FXML
    private TableView<HandicapInfo> tableMarketSell;
    @FXML
    private TableColumn<HandicapInfo, String> mktSellPrice;
    @FXML
    private TableColumn<HandicapInfo, Number> colSellCount;
    @FXML
    private TableView<HandicapInfo> tableMarketBuy;
    @FXML
    private TableColumn<HandicapInfo, String> mktBuyPrice;
    @FXML
    private TableColumn<HandicapInfo, Number> colBuyCount;
    /**
     * Its getOrderTips flag is passed, negated, to alert.check after a submit to decide on the
     * submit summary message.
     */
    @Inject
    private UserPreOrderTips setTips;
    @FXML
    private TableColumn<CrossOrder, Boolean> checkBoxCol;
    // 买卖量
    /*----显示 ---*/
    @FXML
    private Label lbCountOne;
    @FXML
    private Label lbCountTwo;
    @FXML
    private Label lbCountThree;
    @FXML
    private Label lbCountFour;

    /**
     * Items are the investor ids of the matching fund accounts whose flags equal 1; the editor
     * text is the key used to look up the fund account.
     */
    @FXML
    private ComboBox<String> cmbAcct;// 资金账号
    /**
     * Items come from secList, which is narrowed to the current security's market by
     * getFilterSecAccntList.
     */
    @FXML
    private ComboBox<SecAccount> cmbSecAcct;// 证券账号
    @Inject
    private EtfAutoMktMakerMng autoMng;

    // 买卖按钮
    @FXML
    private Button btnOrder;
    /**
     * Its visibility is flipped by forceToggle; it holds the controls for the forced order.
     */
    @FXML
    private HBox forceBtnBox;
    @FXML
    private Label forceToggle;

    /**
     * Holds the security, name, base price, buy and sell prices, fund account and security
     * account; submit and cancelReplace also go through it.
     */
    @Inject
    private EtfManualTradeModel model;

    @Inject
    @Named(MxDict.CORE_EVENT)
    protected MEvent eCore;
    // 查询证券名称
    @Inject
    private IRefDataMng refMng;

    @Inject
    protected MEventService es;
    @Inject
    private MxAlert alert;// 弹出框

    @Inject
    private IFundAccountService fundAccMng;
    @Inject
    private MObjFactory of;
    /**
     * queryOrder(false) returns the current orders that submitOrder compares with the list
     * remembered in map.
     */
    @Inject
    private EtfManualMng etfMng;
    @Inject
    private ISecAccountService secAcctMng;
    /**
     * initQuery is called once from initPosition.
     */
    @Inject
    private CcsPositionModel postionModel;
    // 委托价格
    private double orderPriceBuy;
    private double orderPriceSell;

    /**
     * Suggestion sets for the fund-account and security-account editors; spSec is cleared and
     * refilled each time the fund account changes.
     */
    protected SecSuggest.StrSuggest spFund = SecSuggest.getStrSuggest();

    protected SecSuggest.StrSuggest spSec = SecSuggest.getStrSuggest();

    @Inject
    protected DialogFactory df;
    /**
     * Text put into lbName by check when the code does not resolve to a usable security.
     */
    private static final String INVALID_CODE = "无效代码";

    /**
     * Market data for the current security taken from the model; the tables, limit labels,
     * base-price logic and validation all read it.
     */
    private MarketItem mktItem; // 证券行情
    private static final Logger logger = LogManager.getLogger(EtfTradePart.class);

    /**
     * Spinner controls for prices and differences; onRefChange resets their scale to the scale of
     * the selected security, and initControls sets the sell difference and buy price to 2 decimals
     * when the trade type is "STOCK".
     */
    private DoubleSpinnerCtrl ctrlBasePrice = new DoubleSpinnerCtrl(true, 6, 3);// 基准价(默认保留3位小数)
    private DoubleSpinnerCtrl ctrlDiffBuy = new DoubleSpinnerCtrl(true, 6, 3);// 买价差
    private DoubleSpinnerCtrl ctrlDiffSell = new DoubleSpinnerCtrl(true, 6, 3);// 卖价差
    private DoubleSpinnerCtrl ctrlPriceBuy = new DoubleSpinnerCtrl(true, 6, 3);// 买入委托价
    private DoubleSpinnerCtrl ctrlPriceSell = new DoubleSpinnerCtrl(true, 6, 3);// 卖出委托价
    private IntSpinnerCtrl ctrlCountBuy = new IntSpinnerCtrl(true, 9, 100);// 买入委托量
    private IntSpinnerCtrl ctrlCountSell = new IntSpinnerCtrl(true, 9, 100);// 卖出委托量
    /**
     * Code suggestions filled from refMng items of the model's trade type; lstnRefMng replaces
     * them whenever the reference data changes.
     */
    private SecSuggest spCode = new SecSuggest();

    private static final double INITPRICE = 0.000d;
    /**
     * Last security accounts chosen on the "XSHG" and "XSHE" exchange codes; getFilterSecAccntList
     * reselects them when the security changes so the user's choice survives filtering.
     */
    private SecAccount oldSH;
    private SecAccount oldSZ;
    /**
     * Converter handed to the code autocompletion; created through MObjFactory in initControls.
     */
    private SecConverter secCvt;
    /**
     * Ref item that the autocompletion stored in txtCode's user data; null when the typed text
     * matched no suggestion.
     */
    private RefItem refItem = null;

    /**
     * Maps each combo key from initCmbBase to its BasePrice entry so code can select combo entries
     * by key.
     */
    private Map<String, BasePrice> baseMap = new HashMap<>();
    // 证券账号map
    private Map<String, SecAccount> mapSec = new HashMap<String, SecAccount>();

    /**
     * Combo keys handled specially: BASE_AVG is the average of sell one and buy one, and
     * BASE_ASSIGN is the typed price, which buildBasePrice leaves untouched.
     */
    private static final String BASE_AVG = "20";
    private static final String BASE_ASSIGN = "19";
    /**
     * Single node created in initialize and reused by getInstrument, which overwrites its raw
     * market on each call.
     */
    private MxNode node;
    @Inject
    protected UserEtfManualPreCtrl preModel;

    // 证券变化时重设行情绑定和小数位
    private InvalidationListener lstnMarketItem = ob -> onRefChange();

    @SuppressWarnings("unchecked")
    private InvalidationListener lstnRefMng = ob -> {
        Collection<RefItem> list = refMng.getItems(model.getTradeType());
        spCode.setAllSuggestions(list);
    };
    /**
     * secList is what the security-account combo shows, possibly filtered by market, while
     * secListCopy keeps the full list for the current fund account so filtering can be undone.
     */
    private ObservableList<SecAccount> secList = FxUtils.newList();
    private List<SecAccount> secListCopy = new ArrayList<SecAccount>();
    @Inject
    private IRefDataMng ref;

    /**
     * map keys are the external security account id concatenated with the security code, and the
     * values are the order lists seen when that pair was last submitted; oldList is a working copy
     * of one entry.
     */
    private List<CrossOrder> oldList = new LinkedList<>();
    private ObservableMap<String, List<CrossOrder>> map = FxUtils.newMap();
    /**
     * Filled by checkOrders: manual orders for the current code and account with sortNum 2 go to
     * legOverOrders, and all the others go to legPendingOrders.
     */
    private ObservableList<CrossOrder> legOverOrders = FxUtils.newList();
    private ObservableList<CrossOrder> legPendingOrders = FxUtils.newList();
    /**
     * A field rather than a local so the forEach lambda in submitOrder can clear it.
     */
    private boolean isOldOrder = true;

    /**
     * Splits the combined status into two two-digit parts, for example 5412 gives 54 and 12, and
     * reports true when either part equals the code 54 tested by legPendingCancel.
     */
    private boolean checkOrderStatus(int crossOrderStatus) {
        int firstLegStatus = crossOrderStatus / 100;
        int secondLegStatus = crossOrderStatus % 100;
        return (legPendingCancel(firstLegStatus) || (legPendingCancel(secondLegStatus)));
    }

    /**
     * True only for the exact status value 54.
     */
    private boolean legPendingCancel(int legOrderStatus) {
        if (legOrderStatus == Integer.valueOf("54").intValue()) {
            return true;
        }
        return false;
    }

    /**
     * Swaps the up/down style class on the toggle label and flips the box's visibility; when the
     * box is visible, "forceToggleUp" is removed, "forceToggleDown" is added and the box is
     * hidden.
     */
    @FXML
    public void forceToggle() {
        String toggleStyleClassUp = forceBtnBox.isVisible() ? "forceToggleUp" : "forceToggleDown";
        String toggleStyleClassDown = forceBtnBox.isVisible() ? "forceToggleDown" : "forceToggleUp";

        forceToggle.getStyleClass().removeAll(toggleStyleClassUp);
        forceToggle.getStyleClass().add(toggleStyleClassDown);

        forceBtnBox.setVisible(!forceBtnBox.isVisible());
    }

    /**
     * Order matters: mktItem must be set before createMarketTable binds to its lists, and
     * initUserPre must run before initControls because the controls read preference defaults such
     * as fund account, benchmark, differences and quantities.
     */
    @FXML
    public void initialize() {

        mktItem = model.getMI();
        // Weak registrations, so these listeners do not keep this part reachable from the
        // long-lived model and reference manager.
        mktItem.refItemProperty().addListener(new WeakInvalidationListener(lstnMarketItem));
        refMng.changedProperty().addListener(new WeakInvalidationListener(lstnRefMng));

        createMarketTable();
        initUserPre();
        initControls();
        initPosition();
        node = MxNodeFactory.create("market_code", "");

    }

    @PreDestroy
    private void close() {
    }

    /**
     * Sets the inherited fxmlDone flag before starting the position query.
     */
    private void initPosition() {
        fxmlDone = true;
        postionModel.initQuery();
    }

    /**
     * Builds the account combos, code input, base-price combo, price and difference spinners and
     * quantity spinners, and links each to the model or the preferences in both directions where
     * needed.
     */
    private void initControls() {
        // 获取CCS人民币资金账号
        Map<String, FundAccount> mapFund = new HashMap<String, FundAccount>(1000);
        ObservableList<String> fundStrList = FxUtils.newList();
        for (Iterator<FundAccount> iterator =
                fundAccMng.getFundAccountList().filtered(each -> each.getMarketGrp().equals("CCS") && each.getExtAccntId().contains("CNY")).iterator(); iterator.hasNext();) {
            FundAccount fund = iterator.next();
            mapFund.put(fund.getInvestId(), fund);
            // Compares the flags as text, which is the same as flags == 1.
            if ("1".equals(Integer.toString(fund.getFlags()))) {
                fundStrList.add(fund.getInvestId());
            }
        }

        // 为combox绑定补全的资金账号的store
        cmbAcct.setItems(fundStrList);
        // Selects the preferred fund account when one is saved, otherwise the first listed
        // account.
        if (!StringUtils.isEmpty(preModel.getFundAccnt())) {
            cmbAcct.getSelectionModel().select(preModel.getFundAccnt());
        } else {
            cmbAcct.getSelectionModel().select(0);
        }

        // The suggestions cover all CCS CNY accounts, whatever their flags.
        ObservableList<FundAccount> obList =
                (ObservableList<FundAccount>) fundAccMng.getFundAccountList().filtered(each -> each.getMarketGrp().equals("CCS") && each.getExtAccntId().contains("CNY"));
        List<String> spFundList = new ArrayList<String>();
        obList.forEach(m -> spFundList.add(m.getInvestId()));
        spFund.addPossibleSuggestions(spFundList);

        Search.bindAutoCompletion(cmbAcct.getEditor(), spFund);

        Search.bindAutoCompletion(cmbSecAcct.getEditor(), spSec);

        // 资金账号：输入限制，绑定
        cmbAcct.getEditor().setTextFormatter(new MxFormatter("[0-9]+", 16));
        // Runs on every keystroke: it selects the matching entry, resolves the fund account and
        // stores it in the model, or clears the security-account text and stops when the id is
        // unknown.
        cmbAcct.getEditor().textProperty().addListener((ob, old, now) -> {
            cmbAcct.getSelectionModel().select(now);
            cmbAcct.hide();
            FundAccount fundAcc = mapFund.get(now);
            model.setFundAcct(fundAcc);
            if (fundAcc == null) {
                cmbSecAcct.getEditor().setText("");
                return;
            }
            try {
                // All three holders are cleared before the reload so no account from the previous
                // fund account is left; if the query throws, the error is logged and the lists
                // stay empty.
                secList.clear();
                mapSec.clear();
                secListCopy.clear();
                secList.addAll(secAcctMng.querySecAccountList(fundAcc));
                secListCopy.addAll(secList);
                for (SecAccount sec : secList) {
                    mapSec.put(sec.getInverstorSecId(), sec);
                }
                // 为combox绑定补全的证券账号的store
                cmbSecAcct.setItems(secList);
                // Applies the market filter for the current security and picks a security account.
                getFilterSecAccntList();
                List<String> spList = new ArrayList<>();
                spSec.clearSuggestions();
                secList.forEach(m -> {
                    spList.add(m.getInverstorSecId());
                });
                spSec.addPossibleSuggestions(spList);
            } catch (MException e) {
                logger.error(e, e);
            }
        });

        // 证券账号：输入限制，绑定
        cmbSecAcct.getEditor().setTextFormatter(new MxFormatter("[A-Za-z0-9]+", 16));
        // Records the selected account as the last Shenzhen or Shanghai choice by its raw exchange
        // code, then hands the selection, which may be null, to the model.
        cmbSecAcct.getEditor().textProperty().addListener((ob, old, now) -> {
            cmbSecAcct.hide();
            if (secList.contains(cmbSecAcct.getSelectionModel().getSelectedItem())) {
                SecAccount sec = cmbSecAcct.getSelectionModel().getSelectedItem();
                if (sec.getExchange().getRaw().equals("XSHE")) {
                    oldSZ = sec;
                } else if (sec.getExchange().getRaw().equals("XSHG")) {
                    oldSH = sec;
                }
            }
            model.setSecAcct(cmbSecAcct.getSelectionModel().getSelectedItem());
        });

        // 证券代码：绑定，限制输入
        secCvt = of.create(SecConverter.class);
        // 证券代码补全，定义候选集合
        spCode.addPossibleSuggestions(refMng.getItems(model.getTradeType()));
        // 进行证券名称补全的输入框 ,进行查询证券名称,进行代码转换
        Search.bindAutoCompletion(txtCode, spCode, secCvt).changedProperty().addListener((ob, oldV, newV) -> onSecurityChange());

        // Codes are limited by the letters-and-digits pattern.
        txtCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 6)));
        txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event -> codeKeyPress(event));
        txtCode.focusedProperty().addListener((ob, old, now) -> loseFocus(now));

        // The code text and the model's security value stay equal in both directions, so the
        // model's security is whatever is in the field.
        txtCode.textProperty().bindBidirectional(model.securityProperty());

        // 基准价
        ObservableList<BasePrice> priceBases = FxUtils.newList();
        // 初始化下拉框
        Map<String, String> initMap = initCmbBase();
        initMap.keySet().forEach(b -> {
            BasePrice basePrice = new BasePrice();
            basePrice.setKey(b);
            basePrice.setValue(initMap.get(b));
            priceBases.add(basePrice);
        });
        baseMap.clear();
        priceBases.forEach(base -> baseMap.put(base.getKey(), base));
        cmbBase.setItems(priceBases);

        // Preselects the benchmark saved in the preferences, if any.
        if (!StringUtils.isEmpty(preModel.getDefBenchmark())) {
            cmbBase.getSelectionModel().select(baseMap.get(preModel.getDefBenchmark()));
        }
        // Choosing a base type recomputes the base price at once through buildBasePrice.
        cmbBase.valueProperty().addListener((ChangeListener<BasePrice>) (ob, old, now) -> {
            if (now != null) {
                buildBasePrice(now.getKey());
            }
        });

        // 绑定基准价
        ctrlBasePrice.ctrl(spnBasePrice);
        MxBindings.bindSDFormat(spnBasePrice.getEditor().textProperty(), model.basePriceProperty());
        // Tab or Enter moves focus on to the buy difference.
        spnBasePrice.addEventFilter(KeyEvent.KEY_PRESSED, event -> basePricePress(event));// 回车

        // Derives both order prices from the base and the default differences, rounded to the
        // security scale. Example: base 1.234, buy difference 0.002, sell difference 0.003, scale
        // 3 gives buy 1.232 and sell 1.237. If either result is zero or less, nothing is changed.
        // Typing in the focused base field also switches the combo to the assigned-price entry.
        spnBasePrice.getEditor().textProperty().addListener((ob, old, now) -> {
            if (!now.isEmpty()) {
                double sell = Double.valueOf(now) + preModel.getDefSellDiff();
                double buy = Double.valueOf(now) - preModel.getDefBuyDiff();
                if (mktItem.getRefItem() != null) {
                    // 如果卖价或买价小于等于0则返回
                    if ((sell <= 0 || buy <= 0)) {
                        return;
                    }
                    model.setPriceBuy(
                            Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", buy)));
                    model.setPriceSell(
                            Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", sell)));
                    // 如果基准价是焦点，基准价类型选显示指定价
                    if (spnBasePrice.isFocused()) {
                        cmbBase.getSelectionModel().select(baseMap.get(BASE_ASSIGN));
                    }
                }
            }
        });

        spnBasePrice.getEditor().setOnMouseClicked(event -> {
            preModel.selectTwoOrAllPriceDecimal();
        });

        // 绑定买价差
        ctrlDiffBuy.ctrl(spnDiffBuy);
        MxBindings.bindSD(spnDiffBuy.getEditor().textProperty(), preModel.defBuyDiffProperty());
        spnDiffBuy.addEventFilter(KeyEvent.KEY_PRESSED, event -> diffBuyPress(event));// 回车

        // Acts only while the difference field has focus and the buy price does not: buy price =
        // base minus difference, floored at 0. Example: base 1.000 and difference 1.200 give -0.2,
        // which is shown as 0.000.
        spnDiffBuy.getEditor().textProperty().addListener((ob, old, now) -> {
            Double d = model.getBasePrice() - getDouble(now);
            if (!spnDiffBuy.isFocused())
                return;
            double priceBuy = getDouble(spnPriceBuy.getEditor().getText().replaceAll(",", ""));
            if (d != priceBuy && !spnPriceBuy.isFocused()) {
                spnPriceBuy.getEditor().setText(StringUtils.toStr(correctDouble(d), 3));

            }
        });
        spnDiffBuy.getEditor().setOnMouseClicked(event -> {
            preModel.selectTwoOrAllPriceDecimal();
        });

        // On leaving the field, the difference is rewritten with three decimals after the commas
        // are removed.
        spnDiffBuy.focusedProperty().addListener((ob, old, now) -> {
            if (!now) {
                double diff = getDouble(spnDiffBuy.getEditor().getText().replaceAll(",", ""));
                spnDiffBuy.getEditor().setText(StringUtils.toStr(diff, 3));
            }
        });


        // 绑定卖价差
        ctrlDiffSell.ctrl(spnDiffSell);
        if(model.getTradeType().equals("STOCK")) {
            ctrlDiffSell.setScale(2);
        }

        MxBindings.bindSD(spnDiffSell.getEditor().textProperty(), preModel.defSellDiffProperty());
        spnDiffSell.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> diffSellPress(event));// 回车
        // Mirror of the buy side without the floor: sell price = base plus difference, for example
        // 1.000 + 0.005 = 1.005.
        spnDiffSell.getEditor().textProperty().addListener((ob, old, now) -> {
            double d = model.getBasePrice() + getDouble(now);
            if (!spnDiffSell.isFocused())
                return;
            double priceSell = getDouble(spnPriceSell.getEditor().getText().replaceAll(",", ""));
            if (d != priceSell && !spnPriceSell.isFocused()) {
                spnPriceSell.getEditor().setText(StringUtils.toStr(d, 3));
            }
        });

        spnDiffSell.focusedProperty().addListener((ob, old, now) -> {
            if (!now) {
                double diff = getDouble(spnDiffSell.getEditor().getText().replaceAll(",", ""));
                spnDiffSell.getEditor().setText(StringUtils.toStr(diff, 3));
            }
        });

        spnDiffSell.getEditor().setOnMouseClicked(event -> {
            preModel.selectTwoOrAllPriceDecimal();
        });

        // Name label and model name are bound both ways, so check's INVALID_CODE or halt status
        // also reaches the model.
        lbName.textProperty().bindBidirectional(model.nameProperty());

        // 买入价
        ctrlPriceBuy.ctrl(spnPriceBuy);
        if(model.getTradeType().equals("STOCK")) {
            ctrlPriceBuy.setScale(2);
        }

        TradeBindings.bindSDFormat(spnPriceBuy.getEditor().textProperty(), model.priceBuyProperty());
        spnPriceBuy.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> priceBuyPress(event));

        spnPriceBuy.getEditor().setOnMouseClicked(event -> {
            preModel.selectTwoOrAllPriceDecimal();
        });

        // Reverse direction: while the buy price is typed and the difference is not focused, the
        // difference becomes base minus price, floored at 0; for example base 2.000 and buy 1.950
        // give 0.050.
        spnPriceBuy.getEditor().textProperty().addListener((ob, old, now) -> {
            Double d = model.getBasePrice() - getDouble(now);
            double diffSell = getDouble(spnDiffBuy.getEditor().getText().replaceAll(",", ""));
            if (d != diffSell && !spnDiffBuy.isFocused() && spnPriceBuy.isFocused()) {
                spnDiffBuy.getEditor().setText(StringUtils.toStr(correctDouble(d), 3));
            }
        });


        // On leaving, a buy price above a positive base is capped to the base, and focus returns
        // with the text selected; for example base 1.000 and buy 1.010 become 1.000. Otherwise the
        // value is just reformatted to three decimals.
        spnPriceBuy.focusedProperty().addListener((ob, old, now) -> {
            if (!now) {
                double priceBuy = model.getPriceBuy();
                if (priceBuy > model.getBasePrice() && model.getBasePrice() > 0) {
                    priceBuy = model.getBasePrice();
                    spnPriceBuy.getEditor().setText(StringUtils.toStr(priceBuy, 3));
                    spnPriceBuy.requestFocus();
                    spnPriceBuy.getEditor().selectAll();
                } else {
                    spnPriceBuy.getEditor().setText(StringUtils.toStr(priceBuy, 3));
                }
            }
        });

        // 绑定卖出价
        ctrlPriceSell.ctrl(spnPriceSell);
        TradeBindings.bindSDFormat(spnPriceSell.getEditor().textProperty(), model.priceSellProperty());
        spnPriceSell.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> priceSellPress(event));

        spnPriceSell.getEditor().setOnMouseClicked(event -> {
            preModel.selectTwoOrAllPriceDecimal();
        });

        // Sell difference = price minus base, floored at 0, written only while the sell price
        // field is focused and the difference field is not.
        spnPriceSell.getEditor().textProperty().addListener((ob, old, now) -> {
            Double d = getDouble(now) - model.getBasePrice();
            double diffSell = getDouble(spnDiffSell.getEditor().getText().replaceAll(",", ""));
            if (d != diffSell && !spnDiffSell.isFocused() && spnPriceSell.isFocused()) {
                spnDiffSell.getEditor().setText(StringUtils.toStr(correctDouble(d), 3));
            }
        });

        // On leaving, a sell price below the base is raised to the base; unlike the buy side there
        // is no positive-base condition and focus is not pulled back.
        spnPriceSell.focusedProperty().addListener((ob, old, now) -> {
            if (!now) {
                double priceBuy = model.getPriceSell();
                if (priceBuy < model.getBasePrice()) {
                    priceBuy = model.getBasePrice();
                    spnPriceSell.getEditor().setText(StringUtils.toStr(priceBuy, 3));
                } else {
                    spnPriceSell.getEditor().setText(StringUtils.toStr(priceBuy, 3));
                }
            }
        });

        // 买入和卖出委托量绑定初始值
        ctrlCountBuy.ctrl(spnQtyBuy);// 买入
        spnQtyBuy.addEventFilter(KeyEvent.KEY_PRESSED, event -> qtyBuyKeyPress(event));
        MxBindings.bindSI(spnQtyBuy.getEditor().textProperty(), preModel.buyQuantityProperty());

        spnQtyBuy.getEditor().setOnMouseClicked(event -> {
            spnQtyBuy.getEditor().selectAll();
        });

        ctrlCountSell.ctrl(spnQtySell);
        MxBindings.bindSI(spnQtySell.getEditor().textProperty(), preModel.sellQuantityProperty());
        spnQtySell.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> qtySellKeyPress(event));

        spnQtySell.getEditor().setOnMouseClicked(event -> {
            spnQtySell.getEditor().selectAll();
        });

        // The sell quantity is also pushed to the model's sell count whenever the text is not
        // empty.
        spnQtySell.getEditor().textProperty().addListener((ob, old, now) -> {
            if (!StringUtils.isEmpty(now)) {// 判断是否为空
                model.setCountSell(StringUtils.parseInt(now));
            }
        });

        lbCountOne.setOnMouseClicked(event -> {
            spnQtyBuy.getEditor().setText(lbCountOne.getText());
            spnQtySell.getEditor().setText(lbCountOne.getText());
        });

        lbCountTwo.setOnMouseClicked(event -> {
            spnQtyBuy.getEditor().setText(lbCountTwo.getText());
            spnQtySell.getEditor().setText(lbCountTwo.getText());
        });

        lbCountThree.setOnMouseClicked(event -> {
            spnQtyBuy.getEditor().setText(lbCountThree.getText());
            spnQtySell.getEditor().setText(lbCountThree.getText());
        });

        lbCountFour.setOnMouseClicked(event -> {
            spnQtyBuy.getEditor().setText(lbCountFour.getText());
            spnQtySell.getEditor().setText(lbCountFour.getText());
        });
    }

    /**
     * Keys: negative numbers are sell levels, positive numbers are buy levels, "0" is the latest
     * price, then BASE_AVG and BASE_ASSIGN. The LinkedHashMap keeps insertion order, so the combo
     * lists sell ten down to sell one, buy one to buy ten, then latest, average and assigned.
     * buildBasePrice and the row handlers use the same keys.
     */
    private Map<String, String> initCmbBase() {
        Map<String, String> basePriceMap = new LinkedHashMap<>();//必须传入LinkHashMap  该map为有序集合  按照顺序输出
        basePriceMap.put("-10", "卖十");
        basePriceMap.put("-9", "卖九");
        basePriceMap.put("-8", "卖八");
        basePriceMap.put("-7", "卖七");
        basePriceMap.put("-6", "卖六");
        basePriceMap.put("-5", "卖五");
        basePriceMap.put("-4", "卖四");
        basePriceMap.put("-3", "卖三");
        basePriceMap.put("-2", "卖二");
        basePriceMap.put("-1", "卖一");
        basePriceMap.put("1", "买一");
        basePriceMap.put("2", "买二");
        basePriceMap.put("3", "买三");
        basePriceMap.put("4", "买四");
        basePriceMap.put("5", "买五");
        basePriceMap.put("6", "买六");
        basePriceMap.put("7", "买七");
        basePriceMap.put("8", "买八");
        basePriceMap.put("9", "买九");
        basePriceMap.put("10", "买十");
        basePriceMap.put("0", "最新");
        basePriceMap.put(BASE_AVG, "挂单均价");
        basePriceMap.put(BASE_ASSIGN, "指定价");
        return basePriceMap;
    }

    /**
     * Sets up the buy and sell level tables, the clickable price labels and a market-change
     * listener that keeps the base price following the chosen level.
     */
    private void createMarketTable() {
        //买盘
        indexBuy.setCellValueFactory(p -> new ReadOnlyStringWrapper(
                "买" + StringUtils.numToChinese(tableMarketBuy.getItems().indexOf(p.getValue()) + 1)));
        //买价
        mktBuyPrice.setCellFactory(cell -> new PriceCell(mktItem));
        mktBuyPrice.setCellValueFactory(cell -> cell.getValue().priceStrProperty());
        //买量
        colBuyCount.setCellFactory(cell -> new HandicapCountCell(mktItem));
        colBuyCount.setCellValueFactory(cell -> cell.getValue().countProperty());
        // Selecting a row sets the base price from it; the handler clears the selection
        // afterwards.
        tableMarketBuy.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> onItemBuySelected(now));
        tableMarketBuy.setItems(mktItem.getListBuyHandicap());
        tableMarketBuy.setPlaceholder(new Label());

        indexSell.setCellValueFactory(p -> new ReadOnlyStringWrapper(
                "卖" + StringUtils.numToChinese(tableMarketSell.getItems().size() - tableMarketSell.getItems().indexOf(p.getValue()))));
        mktSellPrice.setCellFactory(cell -> new PriceCell(mktItem));
        mktSellPrice.setCellValueFactory(cell -> cell.getValue().priceStrProperty());
        colSellCount.setCellFactory(cell -> new HandicapCountCell(mktItem));
        colSellCount.setCellValueFactory(cell -> cell.getValue().countProperty());
        tableMarketSell.getSelectionModel().selectedItemProperty()
                .addListener((ob, old, now) -> onItemSellSelected(now));
        tableMarketSell
                .setItems(mktItem.getListSellHandicap().sorted((h1, h2) -> h1.getIndex() > h2.getIndex() ? -1 : 1));
        tableMarketSell.setPlaceholder(new Label());

        // The latest-price label and the limit labels work as shortcuts into the base price.
        lbLatest.setOnMouseClicked(event -> {
            setNowPrice(mktItem.getNowPrice());
        });

        lbUpLimit.setOnMouseClicked(event -> {
            setPrice(mktItem.getUpLimitPrice());
        });

        lbDownLimit.setOnMouseClicked(event -> {
            setPrice(mktItem.getDownLimitPrice());
        });

        // All four labels are hidden while the market item reports it is cleared.
        MxBindings.bindVisible(lbLatest, mktItem.clearProperty().not());
        MxBindings.bindVisible(lbUpLimit, mktItem.clearProperty().not());
        MxBindings.bindVisible(lbRate, mktItem.clearProperty().not());
        MxBindings.bindVisible(lbDownLimit, mktItem.clearProperty().not());
        MxBindings.percentBinding(lbRate.textProperty(), mktItem.pctProperty(), 2);
        CssUtils.makeRise(lbUpLimit);
        CssUtils.makeFall(lbDownLimit);

        // On every market update for a loaded security, the base is recomputed from the selected
        // combo entry, or from the average entry, which is then selected, when none is selected.
        // The assigned-price entry falls to the default branch of buildBasePrice, so a typed base
        // is not overwritten. Latest-price and change colours are compared with the close price.
        mktItem.changedProperty().addListener((InvalidationListener) obs -> {
            if (mktItem.getRefItem() != null) {
                if (cmbBase.getSelectionModel().getSelectedItem() != null) {
                    buildBasePrice(cmbBase.getSelectionModel().getSelectedItem().getKey());
                } else {
                    cmbBase.getSelectionModel().select(baseMap.get(BASE_AVG));
                    buildBasePrice(BASE_AVG);
                }
            }
            CssUtils.checkPrice(lbLatest, mktItem.getClosePrice(), mktItem.getNowPrice());
            CssUtils.checkPrice(lbRate, mktItem.getClosePrice(), mktItem.getNowPrice());

        });
    }

    /**
     * Turns a combo key into a base price rounded to the security scale. Buy key n reads buy row
     * n−1; sell key −n reads sell row 10−n because that table is sorted deepest first. Level keys
     * go through setPrice, which also updates the spinner or blanks the prices when the level
     * price is zero or less. Key "0" and BASE_AVG set only the model base.
     */
    private void buildBasePrice(String now) {
        switch (now) {
            case "0":
                double nowPrice = mktItem.getNowPrice();
                model.setBasePrice(Double
                        .valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", nowPrice)));
                break;
            case "10":
                double buyTen = tableMarketBuy.getItems().get(9).getPrice();
                setPrice(Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", buyTen)));
                break;
            case "1":
                double buyOne = tableMarketBuy.getItems().get(0).getPrice();
                setPrice(Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", buyOne)));
                break;
            case "2":
                double buyTwo = tableMarketBuy.getItems().get(1).getPrice();
                setPrice(Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", buyTwo)));
                break;
            case "3":
                double buyThree = tableMarketBuy.getItems().get(2).getPrice();
                setPrice(Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", buyThree)));
                break;
            case "4":
                double buyFour = tableMarketBuy.getItems().get(3).getPrice();
                setPrice(Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", buyFour)));
                break;
            case "5":
                double buyFive = tableMarketBuy.getItems().get(4).getPrice();
                setPrice(Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", buyFive)));
                break;
            case "6":
                double buySix = tableMarketBuy.getItems().get(5).getPrice();
                setPrice(Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", buySix)));
                break;
            case "7":
                double buySeven = tableMarketBuy.getItems().get(6).getPrice();
                setPrice(Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", buySeven)));
                break;
            case "8":
                double buyEight = tableMarketBuy.getItems().get(7).getPrice();
                setPrice(Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", buyEight)));
                break;
            case "9":
                double buyNine = tableMarketBuy.getItems().get(8).getPrice();
                setPrice(Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", buyNine)));
                break;
            case "-10":
                double sellTen = tableMarketSell.getItems().get(0).getPrice();
                setPrice(Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", sellTen)));
                break;
            case "-9":
                double sellNine = tableMarketSell.getItems().get(1).getPrice();
                setPrice(Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", sellNine)));
                break;
            case "-8":
                double sellEight = tableMarketSell.getItems().get(2).getPrice();
                setPrice(Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", sellEight)));
                break;
            case "-7":
                double sellSeven = tableMarketSell.getItems().get(3).getPrice();
                setPrice(Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", sellSeven)));
                break;
            case "-6":
                double sellSix = tableMarketSell.getItems().get(4).getPrice();
                setPrice(Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", sellSix)));
                break;
            case "-5":
                double sellFive = tableMarketSell.getItems().get(5).getPrice();
                setPrice(Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", sellFive)));
                break;
            case "-4":
                double sellfour = tableMarketSell.getItems().get(6).getPrice();
                setPrice(Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", sellfour)));
                break;
            case "-3":
                double sellThree = tableMarketSell.getItems().get(7).getPrice();
                setPrice(Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", sellThree)));
                break;
            case "-2":
                double sellTwo = tableMarketSell.getItems().get(8).getPrice();
                setPrice(Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", sellTwo)));
                break;
            case "-1":
                double sellOne = tableMarketSell.getItems().get(9).getPrice();
                setPrice(Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", sellOne)));
                break;
            // Mid price: for example sell one 1.235 and buy one 1.231 at scale 3 give 1.233; a
            // result of zero or less leaves the base unchanged.
            case "20":
                double priceSell = tableMarketSell.getItems().get(9).getPrice();
                double priceBuy = tableMarketBuy.getItems().get(0).getPrice();
                double d = (priceSell + priceBuy) / 2d;
                if (d > 0)
                    model.setBasePrice(Double.valueOf(String.format("%." + mktItem.getRefItem().getScale() + "f", d)));
                break;

            // BASE_ASSIGN and any unknown key land here and leave the base as it is.
            default:
                break;
        }
    }

    /**
     * Runs when the market item's ref item changes: it rebinds the limit and latest labels using
     * the decimals of the price unit, resets the price editors to 0.000 and sets every price
     * spinner's scale to the security scale, replacing the 2-decimal scale set for "STOCK".
     */
    private void onRefChange() {
        TradeBindings.bindSD(lbLatest.textProperty(), mktItem.nowPriceProperty(),
                DecimalUtils.getScale(mktItem.getRefItem().getPriceUnit()));
        TradeBindings.bindSD(lbUpLimit.textProperty(), mktItem.upLimitPriceProperty(),
                DecimalUtils.getScale(mktItem.getRefItem().getPriceUnit()));
        TradeBindings.bindSD(lbDownLimit.textProperty(), mktItem.downLimitPriceProperty(),
                DecimalUtils.getScale(mktItem.getRefItem().getPriceUnit()));
        // 清空
        spnBasePrice.getEditor().setText("0.000");
        spnPriceBuy.getEditor().setText("0.000");
        spnPriceSell.getEditor().setText("0.000");
        // 重设小数
        ctrlBasePrice.setScale(mktItem.getRefItem().getScale());
        ctrlDiffBuy.setScale(mktItem.getRefItem().getScale());
        ctrlDiffSell.setScale(mktItem.getRefItem().getScale());
        ctrlPriceBuy.setScale(mktItem.getRefItem().getScale());
        ctrlPriceSell.setScale(mktItem.getRefItem().getScale());
    }

    // 如果输入框最后失去焦点
    private void loseFocus(Boolean val) {
        if (!val && txtCode.getText().length() > 0) {
            // 如果根据代码查出来的名字为空或者市场参考为空
            check();
        } else if (val) {// 获得焦点时全选文本
            Platform.runLater(() -> txtCode.selectAll());
        }
    }

    /**
     * Loads the chosen security: it returns early only when no item was chosen and none is loaded,
     * otherwise it sets the ref item (which triggers onRefChange), tells the model, and rewrites
     * the field to the canonical code with the caret at the end. A typed code of six or more
     * characters that matched nothing is then marked invalid.
     */
    protected void onSecurityChange() {
        // 取得补全选中的RefItem对象
        refItem = (RefItem) txtCode.getUserData();
        if (refItem == null && model.getMI().getRefItem() == null)
            return;
        model.getMI().setRefItem(refItem);
        model.onSecChange();
        if (refItem != null) {
            txtCode.textProperty().set(refItem.getCode());
            txtCode.selectEnd();
            txtCode.deselect();
        }
        getFilterSecAccntList();
        if (txtCode.getText().length() >= 6 && refItem == null) {
            check();
        }

    }

    /**
     * Keeps only accounts whose raw exchange code equals the security's market, or all accounts
     * when no security is chosen. The selection order is the last Shanghai account, the last
     * Shenzhen account, the saved preference (only when none of the three inputs has focus), and
     * otherwise the first entry.
     */
    private void getFilterSecAccntList() {
        List<SecAccount> listTemp = new ArrayList<>();
        if (refItem != null) {
            for (SecAccount sec : secListCopy) {
                if (sec.getExchange().getRaw().equals(refItem.getMarket())) {
                    listTemp.add(sec);
                }
            }
            secList.clear();
            secList.addAll(listTemp);
        } else {
            secList.clear();
            secList.addAll(secListCopy);
        }
        // 判断有无存储的oldSH和oldSZ，如果有，那么选择相应的secAccount
        if (secList.contains(oldSH)) {
            cmbSecAcct.getSelectionModel().select(oldSH);
        } else if (secList.contains(oldSZ)) {
            cmbSecAcct.getSelectionModel().select(oldSZ);
        } else if (!StringUtils.isEmpty(preModel.getSecAccnt()) && !txtCode.isFocused() && !cmbAcct.isFocused()
                && !cmbSecAcct.isFocused()) {
            cmbSecAcct.getSelectionModel().select(mapSec.get(preModel.getSecAccnt()));
        } else {
            cmbSecAcct.getSelectionModel().select(0);
        }
    }

    /**
     * Marks the name invalid when there is no ref item, the name is empty or the type differs from
     * the trade type; otherwise, if trading is halted, it shows the market status text.
     */
    private void check() {
        RefItem ref = mktItem.getRefItem();
        if (ref == null || ref.getName().equals("") || !ref.getType().equals(model.getTradeType())) {
            // 证券号无效
            lbName.setText(INVALID_CODE);
        } else if (mktItem.getStop().getValue()) {
            // 停牌
            lbName.setText(mktItem.getStatus());
        }
    }

    public boolean valid() {
        if (checkVaild()) {
            return true;
        } else
            return false;

    }

    /**
     * Snapshots the prices first, then runs the checks joined by &&, so Java stops at the first
     * failing check and only that check's warning appears. Example: buy 1.000 and sell 1.000 stop
     * at the self-trade check, and buy 1.001 with sell 1.000 passes it but stops at the last
     * check, since sell must exceed buy. Both quantities must be at least 100.
     */
    private boolean checkVaild() {
        setOrderPriceBuy(model.getPriceBuy());
        setOrderPriceSell(model.getPriceSell());
        return alert.check(
                (refMng.getItem(model.getMarket(), txtCode.getText()) != null)
                        && (mktItem.getRefItem().getType().equals(model.getTradeType())),
                Alert.AlertType.WARNING, "请输入有效代码") && alert.check(!mktItem.getStop().getValue(), Alert.AlertType.WARNING, "证券停牌")
                && alert.check(model.getPriceSell() != model.getPriceBuy(), Alert.AlertType.WARNING, "有自成交风险，禁止下单")
                && alert.check(model.getPriceBuy() >= mktItem.getDownLimitPrice(), Alert.AlertType.WARNING, "买入价格低于跌停价")
                && alert.check(model.getPriceBuy() >= mktItem.getDownLimitPrice(), Alert.AlertType.WARNING, "买入价格低于跌停价")
                && alert.check(model.getPriceBuy() <= mktItem.getUpLimitPrice(), Alert.AlertType.WARNING, "买入价格高于涨停价")
                && alert.check(model.getPriceSell() >= mktItem.getDownLimitPrice(), Alert.AlertType.WARNING, "卖出价格低于跌停价")
                && alert.check(model.getPriceSell() <= mktItem.getUpLimitPrice(), Alert.AlertType.WARNING, "卖出价格高于涨停价")
                && alert.check(model.getFundAcct() != null, Alert.AlertType.WARNING, "未选择资金账号")
                && alert.check(model.getSecAcct() != null, Alert.AlertType.WARNING, "未选择证券账号")
                && alert.check(preModel.getBuyQuantity() >= 100l, Alert.AlertType.WARNING, "买入数量不合法")
                && alert.check(preModel.getSellQuantity() >= 100l, Alert.AlertType.WARNING, "卖出数量不合法")
                && alert.check(model.getPriceSell() > model.getPriceBuy(), Alert.AlertType.WARNING, "卖出价格应大于买入价格");
    }

    /**
     * Builds the instrument from the model's security and the reference lookup by market and code;
     * the market is carried by the shared node field.
     */
    private Instrument getInstrument() {
        Instrument instrument = new Instrument();
        instrument.setSecId(model.getSecurity());
        RefItem item = ref.getItem(model.getMarket(), model.getSecurity());
        node.setRaw(item.getMarket());
        instrument.setMarket(node);
        instrument.setSecType((item.getType()));
        return instrument;
    }

    /**
     * Builds the two rows for the confirm dialog, buy first and then sell, sharing the account,
     * market, code and name; the security account falls back to the item's string form when it is
     * not a SecAccount, and the prices are the validated snapshots.
     */
    private List<EtfEntrustConfirmParam> getComfirmParam() {// 获取下单确认窗口需要显示的数据
        ObservableList<EtfEntrustConfirmParam> list = FxUtils.newList();
        String accnt = cmbAcct.getSelectionModel().getSelectedItem();
        String secAccnt = "";
        if (cmbSecAcct.getSelectionModel().getSelectedItem() != null) {
            if (cmbSecAcct.getSelectionModel().getSelectedItem() instanceof SecAccount)
                secAccnt = cmbSecAcct.getSelectionModel().getSelectedItem().getExtSecAccntId();
            else {
                secAccnt = cmbSecAcct.getSelectionModel().getSelectedItem() + "";
            }
        }
        EtfEntrustConfirmParam buyParam = new EtfEntrustConfirmParam();
        buyParam.setAccnt(accnt);
        buyParam.setSecAccnt(secAccnt);
        buyParam.setSide(BsDict.BUY);
        buyParam.setMarket(model.getMarket());
        buyParam.setTxtcode(txtCode.getText());
        buyParam.setLbName(lbName.getText());
        buyParam.setBuyPrice(getOrderPriceBuy());
        buyParam.setBuyCount((double) preModel.getBuyQuantity());
        EtfEntrustConfirmParam sellParam = new EtfEntrustConfirmParam();
        sellParam.setAccnt(accnt);
        sellParam.setSecAccnt(secAccnt);
        sellParam.setSide(BsDict.SELL);
        sellParam.setMarket(model.getMarket());
        sellParam.setTxtcode(txtCode.getText());
        sellParam.setLbName(lbName.getText());
        sellParam.setSellPrice(getOrderPriceSell());
        sellParam.setSellCount((double) preModel.getSellQuantity());
        list.add(buyParam);
        list.add(sellParam);
        return list;
    }

    // 买卖按钮，提交订单
    @FXML
    public void order() {
        if (valid()) {
            if (preModel.isPopBeforeOrder()) {
                EtfEntrustConfirmDialog obj = of.create(EtfEntrustConfirmDialog.class);
                obj.setParamList(getComfirmParam());
                MxDialog dialog = df.create(obj, "下单确认");
                if (dialog.launch() == ButtonType.OK) {
                    submitOrder();
                }
            } else {
                submitOrder();
            }
        }
    }

    /**
     * Decides between refusing, cancel-and-replace and plain submit from the current order list
     * compared with the list stored for this account and code at the last submit.
     */
    private void submitOrder() {

        // 获取下单需要的数据
        List<CrossOrder> newList = new LinkedList<>();
        ObservableList<Boolean> returnList = FxUtils.newList();
        try {
            newList.addAll(etfMng.queryOrder(false));
            // The key concatenates the external security account id with the security code, the
            // same key that submit and cancelReplace write.
            List<CrossOrder> mapList = map.get(model.getSecAcct().getExtSecAccntId() + model.getSecurity());
            if (mapList != null) {
                oldList.clear();
                oldList.addAll(mapList);
                if (!oldList.isEmpty()) {
                    isOldOrder = true;
                    // If no current order is missing from the stored list, nothing new has
                    // appeared since the last submit and the order is refused. Example: stored
                    // [A,B] and current [A,B] is refused; current [A,B,C] proceeds; current []
                    // with stored [A] is also refused because the empty loop leaves the flag true.
                    newList.forEach(newItem -> {
                        if (!oldList.contains(newItem)) {
                            isOldOrder = false;
                        }
                    });

                    if (isOldOrder) {
                        alert.alert(Alert.AlertType.WARNING,
                                "操作频繁,请稍后重下\n若等待时间过长,则可能出现丢包情况,请使用强制下单按钮");
                        return;
                    } else {
                        if (newList.isEmpty()) {
                            submit(getInstrument(), newList);
                        } else {
                            // Classifies the current orders: more than one pending order is
                            // refused. All orders being finished manual orders for this code
                            // submits; exactly one pending order is cancelled and replaced unless
                            // its status shows the code checked by checkOrderStatus. Anything else
                            // is submitted.
                            checkOrders(newList);
                            if (legPendingOrders.size() > 1) {
                                alert.alert(Alert.AlertType.WARNING, "存在多笔未完成做市单,请先手动撤单");
                                return;
                            } else if (legOverOrders.size() == newList.size()) {
                                submit(getInstrument(), newList);// 委托单的legNums=2，可以下单
                            } else if (legPendingOrders.size() > 0) {
                                CrossOrder crossOrder = legPendingOrders.get(0);
                                if (checkOrderStatus(crossOrder.getOrdStatus())) {
                                    alert.alert(Alert.AlertType.WARNING,
                                            "已存在未完成的撤单请求，若长时间没有响应，请手工对委托单进行撤单");
                                    return;
                                } else {
                                    cancelReplace(legPendingOrders, getInstrument(), newList);// 委托单的legNums=1，并且是手动委托单，先撤单，再下单
                                }
                            } else {
                                submit(getInstrument(), newList);
                            }
                        }
                    }

                } else {
                    // A stored list that exists but is empty is handled the same way as having no
                    // stored list.
                    if (newList.isEmpty()) {
                        submit(getInstrument(), newList);
                    } else {
                        checkOrders(newList);
                        if (legPendingOrders.size() > 1) {
                            alert.alert(Alert.AlertType.WARNING, "存在多笔未完成做市单,请先手动撤单");
                            return;
                        } else if (legOverOrders.size() == newList.size()) {
                            submit(getInstrument(), newList);// 委托单的legNums=2，可以下单
                        } else if (legPendingOrders.size() > 0) {
                            CrossOrder crossOrder = legPendingOrders.get(0);
                            if (checkOrderStatus(crossOrder.getOrdStatus())) {
                                alert.alert(Alert.AlertType.WARNING,
                                        "已存在未完成的撤单请求，若长时间没有响应，请手工对委托单进行撤单");
                                return;
                            }
                            cancelReplace(legPendingOrders, getInstrument(), newList);// 委托单的legNums=1，并且是手动委托单，先撤单，再下单
                        } else {
                            submit(getInstrument(), newList);
                        }

                    }
                }
            } else {
                if (newList.isEmpty()) {
                    submit(getInstrument(), newList);
                } else {
                    checkOrders(newList);
                    if (legPendingOrders.size() > 1) {
                        alert.alert(Alert.AlertType.WARNING, "存在多笔未完成做市单,请先手动撤单");
                        return;
                    } else if (legOverOrders.size() == newList.size()) {
                        submit(getInstrument(), newList);// 委托单的legNums=2，可以下单
                    } else if (legPendingOrders.size() > 0) {
                        CrossOrder crossOrder = legPendingOrders.get(0);
                        if (checkOrderStatus(crossOrder.getOrdStatus())) {
                            alert.alert(Alert.AlertType.WARNING,
                                    "已存在未完成的撤单请求，若长时间没有响应，请手工对委托单进行撤单");
                            return;
                        }
                        cancelReplace(legPendingOrders, getInstrument(), newList);// 委托单的legNums=1，并且是手动委托单，先撤单，再下单
                    } else {
                        submit(getInstrument(), newList);
                    }

                }
            }


            // Reached only after one successful path, so the summary always counts one success;
            // warnings return earlier and skip the summary, and an MException shows its message
            // and returns before it.
            returnList.add(true);
        } catch (MException e) {
            alert.alert(Alert.AlertType.ERROR, e.getMessage());
            returnList.add(false);
            return;
        }
        // 判断是否不再提醒
        alert.check(!setTips.getOrderTips(), Alert.AlertType.INFORMATION,
                ("下单提交成功") + returnList.filtered(each -> each).size() + "笔" + " " + ("失败") + returnList.filtered(each -> !each).size() + "笔");


    }

    /**
     * Both lists are cleared first so results from an earlier call never leak in; only orders
     * whose code equals the field text, whose security account matches and whose mode type is
     * "EXEC_MODE_TYPE_MANUAL" are kept.
     */
    private void checkOrders(List<CrossOrder> newList) {
        legOverOrders.clear();
        legPendingOrders.clear();
        for (CrossOrder order : newList) {//进行过滤
            String subId = model.getSecAcct().getExtSecAccntId();
            if (order.getCode().equals(txtCode.getText()) && subId.equals(order.getSecAccntId())) {
                if (order.getModeType().equals("EXEC_MODE_TYPE_MANUAL")) {
                    if (order.getSortNum() == 2) {
                        legOverOrders.add(order);
                    } else {
                        legPendingOrders.add(order);
                    }
                }
            }
        }
    }

    /**
     * Sends both sides at the snapshot prices and preference quantities together with the first
     * pending order, then stores the current list under the account-plus-code key for the next
     * duplicate check.
     */
    private void cancelReplace(List<CrossOrder> oldTuple, Instrument instrument, List<CrossOrder> newList)
            throws MException {
        model.cancelReplace(model.getFundAcct().getExtAccntId(), model.getSecAcct().getExtSecAccntId(),
                getOrderPriceBuy(), (int) preModel.getBuyQuantity(), getOrderPriceSell(), (int) preModel.getSellQuantity(),
                instrument, oldTuple.get(0));// 之前手动委托单
        map.put(model.getSecAcct().getExtSecAccntId() + model.getSecurity(), newList);
    }

    /**
     * The list is stored only when it is non-null; forceOrder passes null, so a forced order
     * leaves the duplicate-check record unchanged.
     */
    private void submit(Instrument instrument, List<CrossOrder> newList) throws MException {
        model.submit(model.getFundAcct().getExtAccntId(), model.getSecAcct().getExtSecAccntId(), getOrderPriceBuy(),
                (int) preModel.getBuyQuantity(), getOrderPriceSell(), (int) preModel.getSellQuantity(), instrument);
        if (newList != null) {
            map.put(model.getSecAcct().getExtSecAccntId() + model.getSecurity(), newList);
        }

    }

    /*
     * 强制下单，下单前确认是否下单
     */
    @FXML
    public void forceOrder() {
        if (valid()) {
            try {
                boolean flag = alert.alert(Alert.AlertType.CONFIRMATION, "确定要强制下单?");
                if (flag) {
                    submit(getInstrument(), null);
                }
            } catch (MException e) {
                alert.alert(Alert.AlertType.ERROR, e.getMessage());
            }
        }
    }

    // 回车事件
    public void codeKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            // 基准价
            spnBasePrice.requestFocus();
            preModel.selectTwoOrAllPriceDecimal();
            key.consume();
        }
    }

    public void basePricePress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            spnDiffBuy.requestFocus();
            preModel.selectTwoOrAllPriceDecimal();
            key.consume();
        }
    }

    public void diffBuyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            spnDiffSell.requestFocus();
            preModel.selectTwoOrAllPriceDecimal();
            key.consume();
        }
    }

    public void diffSellPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            spnPriceBuy.requestFocus();
            preModel.selectTwoOrAllPriceDecimal();
            key.consume();
        }
    }

    private void priceBuyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            spnPriceSell.requestFocus();
            preModel.selectTwoOrAllPriceDecimal();
            key.consume();
        }
    }

    private void priceSellPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            spnQtyBuy.requestFocus();
            TextFieldUtils.selectTwoOrAllPriceDecimal(true, spnQtyBuy.getEditor());
            key.consume();
        }
    }

    /*
     * 买入量回车事件
     */
    private void qtyBuyKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            spnQtySell.requestFocus();
            TextFieldUtils.selectTwoOrAllPriceDecimal(true, spnQtySell.getEditor());
            key.consume();
        }
    }

    /*
     * 卖出量回车事件
     */
    private void qtySellKeyPress(KeyEvent key) {
        // Tab returns to the code field with its text selected, while Enter places the order and
        // then returns focus to the code field.
        if (KeyCode.TAB == key.getCode()) {
            txtCode.requestFocus();
            txtCode.selectAll();
            key.consume();
        } else if (KeyCode.ENTER == key.getCode()) {
            order();
            txtCode.requestFocus();
            key.consume();
        }
    }

    /**
     * Empty text counts as 0, so half-cleared editors do not break the price and difference
     * calculations.
     */
    private double getDouble(String txt) {
        return txt.isEmpty() ? 0D : StringUtils.parseDouble(txt);
    }

    /**
     * Negative results become 0, so a derived price or difference never shows below zero.
     */
    private double correctDouble(double d) {
        return d < 0 ? 0D : d;
    }

    /**
     * Sets the base from the clicked row and selects the matching combo key, for example index 3
     * gives "3"; the selection is cleared later with runLater so that clicking the same row again
     * still fires the selection listener.
     */
    private void onItemBuySelected(HandicapInfo now) {
        if (now != null) {
            setPrice(now.getPrice());
            cmbBase.getSelectionModel().select(baseMap.get(String.valueOf(now.getIndex())));
            Platform.runLater(() -> {
                clearSelection();
            });
        }
    }

    private void onItemSellSelected(HandicapInfo now) {
        if (now != null) {
            setPrice(now.getPrice());
            // Sell keys are negative, for example index 2 gives "-2".
            cmbBase.getSelectionModel().select(baseMap.get(String.valueOf("-" + now.getIndex())));
            Platform.runLater(() -> {
                clearSelection();
            });
        }
    }

    public double getOrderPriceBuy() {
        return orderPriceBuy;
    }

    public void setOrderPriceBuy(double orderPriceBuy) {
        this.orderPriceBuy = orderPriceBuy;
    }

    public double getOrderPriceSell() {
        return orderPriceSell;
    }

    public void setOrderPriceSell(double orderPriceSell) {
        this.orderPriceSell = orderPriceSell;
    }

    private void clearSelection() {
        tableMarketBuy.getSelectionModel().clearSelection();
        tableMarketSell.getSelectionModel().clearSelection();
    }

    /**
     * A positive price goes to both the spinner and the model base; zero or less, for example from
     * an empty level, blanks the base and both price editors.
     */
    private void setPrice(double price) {
        if (price > 0D) {
            spnBasePrice.getValueFactory().setValue(price);
            model.setBasePrice(price);
        }else {
            spnBasePrice.getEditor().setText("");
            spnPriceBuy.getEditor().setText("");
            spnPriceSell.getEditor().setText("");
        }
    }

    /**
     * Selecting key "0" also runs buildBasePrice, which writes the latest price again rounded to
     * the security scale.
     */
    private void setNowPrice(double price) {
        if (price > 0D) {
            model.setBasePrice(price);
            cmbBase.getSelectionModel().select(baseMap.get("0"));
        }
    }

    @Override
    public IEtfTradeModel getModel() {
        return model;
    }

    @Override
    public EtfManualTradeModel createModel() {
        return of.create(EtfManualTradeModel.class);
    }

    /**
     * Registers this part with the preference model before loading the preferences; a load failure
     * is reported later with runLater and the screen keeps running.
     */
    public void initUserPre() {
        preModel.setType("2", "200006");

        preModel.setEtfTrade(this);
        try {
            preModel.doSet();
        } catch (MException e) {
            Platform.runLater(() -> {
                alert.alert(Alert.AlertType.ERROR, "查询用户设置失败");
            });

        }
    }

    /**
     * The setters only replace the field; listeners and bindings added in initControls stay on the
     * spinners that were there before.
     */
    public Spinner<Double> getSpnBasePrice() {
        return spnBasePrice;
    }

    public void setSpnBasePrice(Spinner<Double> spnBasePrice) {
        this.spnBasePrice = spnBasePrice;
    }

    public Spinner<Double> getSpnDiffBuy() {
        return spnDiffBuy;
    }

    public void setSpnDiffBuy(Spinner<Double> spnDiffBuy) {
        this.spnDiffBuy = spnDiffBuy;
    }

    public Spinner<Double> getSpnDiffSell() {
        return spnDiffSell;
    }

    public void setSpnDiffSell(Spinner<Double> spnDiffSell) {
        this.spnDiffSell = spnDiffSell;
    }

    public Spinner<Double> getSpnPriceBuy() {
        return spnPriceBuy;
    }

    public void setSpnPriceBuy(Spinner<Double> spnPriceBuy) {
        this.spnPriceBuy = spnPriceBuy;
    }

    public Spinner<Double> getSpnPriceSell() {
        return spnPriceSell;
    }

    public void setSpnPriceSell(Spinner<Double> spnPriceSell) {
        this.spnPriceSell = spnPriceSell;
    }

    public Spinner<Integer> getSpnQtyBuy() {
        return spnQtyBuy;
    }

    public void setSpnQtyBuy(Spinner<Integer> spnQtyBuy) {
        this.spnQtyBuy = spnQtyBuy;
    }

    public Spinner<Integer> getSpnQtySell() {
        return spnQtySell;
    }

    public void setSpnQtySell(Spinner<Integer> spnQtySell) {
        this.spnQtySell = spnQtySell;
    }

}
