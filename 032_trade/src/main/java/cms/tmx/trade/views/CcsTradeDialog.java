/*
 * Runs a two-sided quick-trade dialog in which one buy panel and one sell panel share a single
 * market item, account selectors and order book tables, and only the active side is enabled.
 * initialize reads user settings, loads the account map, wires the controls and tables, and
 * subscribes to settings, position, reference-data, fund and unfinished-order changes. A change of
 * code on either side flows through onSecurityChangeBuy or onSecurityChangeSell into the shared
 * market item. The market-item listener in initControls then fills a default price from the
 * configured gear. orderBuy and orderSell validate the inputs, build one entrust and submit it
 * whole or in slices. onFinished must run on cancel to detach the shared listeners.
 */
package cms.tmx.trade.views;

import cms.tmx.control.dialog.DialogObj;
import cms.tmx.control.dialog.DlgCtrl;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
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
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.web.settings.FastTradeSettings;
import cms.tmx.entity.web.settings.OrderTipsSettings;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.CcsPositionModel;
import cms.tmx.query.current.models.CcsUnfinishedOrderModel;
import cms.tmx.trade.entrust.CcsEntrustFactory;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.models.CcsTradeDialogMng;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;
import cms.tmx.web.service.IUserSettingsService;

import cmx.tmx.data.IRefDataMng;

import com.sun.javafx.scene.input.KeyCodeMap;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 双向快捷交易对话框：使用快捷键可在买入区与卖出区之间切换焦点。
 *
 */
public class CcsTradeDialog extends DialogObj {

    private static final Logger logger = LogManager.getLogger(CcsTradeDialog.class);

    /**
     * Used only to learn when fund data changes, through the weak lstFund listener registered at
     * the end of initialize.
     */
    @Inject
    protected IFundAccountService fundAccMng;
    @FXML
    private ComboBox<String> cmbAcct;
    @FXML
    private ComboBox<String> cmbSecAcct;
    /**
     * Dialog controller supplied through setCtrl; the security-change handlers use it to set the
     * title, so it must be set before the first code is entered.
     */
    private DlgCtrl ctrl;
    @FXML
    private Label lbNameBuy;
    @FXML
    private Label lbNameSell;
    @FXML
    private Label lbCanCapital;
    @FXML
    private TextField txtCodeBuy;
    @FXML
    private TextField txtCodeSell;
    @FXML
    private Spinner<Double> priceSpnBuy;
    @FXML
    private Spinner<Double> priceSpnSell;
    @FXML
    private Spinner<Integer> quantitySpnBuy;
    @FXML
    private Spinner<Integer> quantitySpnSell;

    @FXML
    private Label lbRate;
    @FXML
    private Label lbLatest;
    @FXML
    private Label lbUpLimit;
    @FXML
    private Label lbF1;
    @FXML
    private Label lbF2;
    @FXML
    private Label lbDownLimit;
    @FXML
    private Label lbCanBuy;
    @FXML
    private Label lbCanSell;
    @FXML
    private Label lbUnitBuy;
    @FXML
    private Label lbUnitSell;
    @FXML
    private CheckBox checkSame;

    // 买盘与卖盘
    @FXML
    private TableColumn<String, String> indexBuy;
    @FXML
    private TableColumn<String, String> indexSell;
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
    @FXML
    private TableColumn<HandicapInfo, Number> colSellOrder;
    @FXML
    private TableColumn<HandicapInfo, Number> colBuyOrder;
    @FXML
    private HBox hboxPane;

    @FXML
    private Button btnOrderBuy;
    @FXML
    private Button btnOrderSell;
    @FXML
    private VBox ccsTradePart;
    @FXML
    private VBox tradePanelSell;
    @FXML
    private VBox tradePanelBuyFather;
    @FXML
    private VBox tradePanelSellFather;
    @FXML
    private VBox tradePanelBuy;
    @Inject
    private IRefDataMng refMng;
    @Inject
    private MxAlert alert;
    @Inject
    private MObjFactory of;
    @Inject
    private CcsAccountMap accMng;
    @Inject
    private UserPreOrderTips setTips;
    @Inject
    private ExecutorService exe;
    /**
     * Fund account to its securities accounts, loaded once in initialize; onFundChange and
     * updateSecAcctList filter its lists by the current code's market.
     */
    private Map<CcsFundAccount, List<SecAccount>> accountMap = FxUtils.newMap();
    @Inject
    private CcsPositionModel posModel;
    @Inject
    private CcsTradeDialogMng ccsModel;
    @Inject
    private MEventService es;
    private ObservableList<String> secList = FxUtils.newList();
    /**
     * oldSec is the last securities account chosen, and oldSZ and oldSH are the last ones chosen
     * on the XSHE and XSHG exchanges. They let updateSecAcctList reselect the account the user
     * picked earlier when the code changes.
     */
    private String oldSec;
    private String oldSH;
    private String oldSZ;
    private SecSuggest spCode = new SecSuggest();
    /**
     * Also the marker validSell looks for in the sell name label, so the text written for a bad
     * code and the text checked must stay the same.
     */
    private static final String INVALID_CODE = "无效代码";
    /**
     * Shared market item from ccsModel, set in initialize before any listener or table uses it;
     * both sides read quotes and the order book from it.
     */
    private MarketItem mktItem;
    /**
     * Reference item of the code most recently resolved on either side; the price rounding, unit
     * labels, slicing base and position lookup all read it.
     */
    private RefItem refItem = null;
    // 设置信息
    private FastTradeSettings set = new FastTradeSettings();
    private OrderTipsSettings tipSet = new OrderTipsSettings();
    private SecSuggest.StrSuggest suggestFund = SecSuggest.getStrSuggest();
    private SecSuggest.StrSuggest suggestSec = SecSuggest.getStrSuggest();
    @Inject
    private IUserSettingsService usService;
    /**
     * Available funds of the selected fund account, kept as a number so the can-buy estimate does
     * not have to parse the formatted label.
     */
    private double canCapital = 0;

    public void setCtrl(DlgCtrl ctrl) {
        this.ctrl = ctrl;
    }

    /**
     * Listeners are removed only for a cancel-type button; any other button leaves the position,
     * reference-data and settings subscriptions in place.
     */
    @SuppressWarnings("deprecation")
    public void onFinished(ButtonType bt) {
        if (bt.getButtonData().isCancelButton()) {
            posModel.changedProperty().removeListener(listener);
            refMng.changedProperty().removeListener(invalidListener);
            es.unSubscribe(MxDict.SETTINGS_REFRESH, handlerSet);
        }
    }

    // 持仓变化时更新可卖数量
    private ChangeListener<? super Boolean> listener = (ob, old, now) -> {
        Platform.runLater(() -> setCanSell());
    };

    /**
     * Rebuilds the code suggestions from scratch whenever reference data changes, so codes added
     * or removed later appear in autocompletion.
     */
    private InvalidationListener invalidListener = ob -> {
        spCode.clearSuggestions();
        Collection<RefItem> items = refMng.getItems("STOCK", "BOND", "FUND");
        spCode.addPossibleSuggestions(items);
    };

    /**
     * Held in a field so onFinished can pass the same instance to unSubscribe.
     */
    private MEventHandler handlerSet = event -> reset(event);

    // 未成交查询
    @Inject
    private CcsUnfinishedOrderModel unfinishedModel;
    /**
     * Unfinished orders grouped by instrument sec id, rebuilt on every unfinished-order change;
     * MonitOnRefChange looks it up by the current code.
     */
    private Map<String, List<CcsOrder>> map;

    /**
     * Runs on the FX thread and does nothing unless the market item's code equals the code typed
     * on the active side, so order counts are never shown against the book of another code. It
     * regroups the whole unfinished list each time before updating the per-level counts.
     */
    private InvalidationListener listenerUnfinish = ob -> {
        Platform.runLater(() -> {
            if (mktItem.getRefItem() == null) {
                return;
            }
            if (ccsModel.isBuy() == true) {
                if (mktItem.getRefItem().getCode().equals(txtCodeBuy.getText()) == false) {
                    return;
                }
            } else {
                if (mktItem.getRefItem().getCode().equals(txtCodeSell.getText()) == false) {
                    return;
                }
            }
            List<CcsOrder> list = unfinishedModel.getList();
            map = list.stream().collect(Collectors.groupingBy(t -> t.getInstrument().getSecId()));
            MonitOnRefChange();
        });
    };

    // 查询未成交监听
    public void initListenerUnfinish() {
        this.mktItem.changedProperty().addListener(new WeakInvalidationListener(listenerUnfinish));
        this.unfinishedModel.changedProperty().addListener(new WeakInvalidationListener(listenerUnfinish));
        exe.execute(() -> {
            this.unfinishedModel.query();
        });
    };

    // 监听合约变化，显示未成交数目
    private void MonitOnRefChange() {
        if (mktItem.getRefItem() == null) {
            return;
        }
        // Keyed by the code string, which must equal the instrument sec id used when the map was
        // grouped; a code with no orders yields null and every level stays at zero.
        List<CcsOrder> orders = map.get(mktItem.getRefItem().getCode());
        // 卖盘监听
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
        // 买盘监听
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
     * The order is needed: settings are read before the controls use the key, price and quantity
     * steps, and mktItem is taken from ccsModel before any step that attaches listeners or feeds
     * the tables.
     */
    @FXML
    public void initialize() {
        // 设置信息变化通知
        es.subscribe(MxDict.SETTINGS_REFRESH, handlerSet);
        // 持仓查询
        if (posModel.getList().size() == 0) {
            // Queried only when no positions are loaded yet, so reopening the dialog reuses the
            // positions already held in the model.
            posModel.query();
        }
        posModel.changedProperty().addListener(listener);
        // 获取设置信息
        reset(null);
        // 将资金账号信息放本地
        try {
            // On failure the map stays empty, and any fund chosen later finds no securities
            // accounts in it.
            accountMap = accMng.getAccountMap();
        } catch (MException e) {
            e.printStackTrace();
        }

        // Deferred so the focus request runs after the dialog's nodes are shown.
        Platform.runLater(() -> {
            txtCodeBuy.requestFocus();
        });

        mktItem = ccsModel.getMI();

        // 添加未成交监听
        initListenerUnfinish();

        mktItem.refItemProperty().addListener((InvalidationListener) ob -> {
            onRefChange();
        });
        refMng.changedProperty().addListener(invalidListener);

        initControls();

        createMarketTable();

        fundAccMng.changedProperty().addListener(new WeakInvalidationListener(lstFund));
    }

    /**
     * Kept in a field because it is registered through WeakInvalidationListener; the refresh is
     * moved to the FX thread and any error is only logged.
     */
    private InvalidationListener lstFund = ob -> {
        Platform.runLater(() -> {
            try {
                onFundChange();
            } catch (Exception e) {
                logger.error("双向快捷交易刷新资金账号失败", e);
            }
        });
    };

    /**
     * Resolves the fund from the editor text rather than the selection, so typed account numbers
     * work too. An unknown fund zeroes the capital and empties the securities combo. Otherwise the
     * capital label is shown with two decimals and grouping, for example 12345.6 as "12,345.60".
     * The securities list holds only accounts on the current code's exchange, or all accounts when
     * no code is set.
     */
    public void onFundChange() {
        CcsFundAccount fund = accMng.getFundAcc(cmbAcct.getEditor().getText());
        if (fund == null) {
            lbCanCapital.setText("0");
            canCapital = 0;
            cmbSecAcct.getItems().clear();
            cmbSecAcct.getEditor().clear();
            return;
        }
        canCapital = fund.getAvailable();
        lbCanCapital.setText(String.format("%1$,.2f", fund.getAvailable()));
        secList.clear();
        if (refItem != null) {
            for (SecAccount sec : accountMap.get(fund)) {
                if (sec.getExchange().getRaw().equals(refItem.getMarket())) { // 该证券代码对应的交易所
                    secList.add(sec.getInverstorSecId());
                }
            }
        } else {
            accountMap.get(fund).forEach(each -> secList.add(each.getInverstorSecId()));
        }
        // Replacing the items with secList makes the combo share the same list that
        // updateSecAcctList later clears and refills.
        cmbSecAcct.setItems(secList);
        // Nothing is selected when the fund has no securities account for the exchange of the
        // current code, because secList is then empty.
        if (!secList.isEmpty()) {
            cmbSecAcct.getSelectionModel().select(secList.get(0));
        }
        // Keeps the securities autocompletion in step with the list just built.
        suggestSec.setAllSuggestions(secList);
    }

    /**
     * 重新读取设置：价格浮动、数量浮动及热键
     */
    private void reset(MEvent event) {
        // Reloads both settings groups from the user settings service, then applies them. A failed
        // read is only logged, and the values from the previous read or the field defaults stay in
        // force.
        try {
            set = (FastTradeSettings) usService.getSettingsDetail("5", "200050");
            tipSet = (OrderTipsSettings) usService.getSettingsDetail("0", "000001");
            getSetupValue();

            resetPriceSpn(true, true);
        } catch (MException e) {
            logger.error("获取设置信息失败", e);
        }
    }

    /**
     * Defaults used until the settings provide a value; getSetupValue only overwrites a field when
     * its setting is non-null.
     */
    private boolean popBeforeOrder = true;
    private boolean clearAfterOrder = true;
    private int buyPriceGear = 0;
    private double buyPriceFloat = 0;
    private String buyPriceUnit = "1";
    private int sellPriceGear = 0;
    private double sellPriceFloat = 0;
    private String sellPriceUnit = "1";
    private double upDownPriceFloat = 0;
    private double leftRightPriceFloat = 0;
    private long buyQuantity = 100;
    private long sellQuantity = 100;
    private long upDownQuantityFloat = 0;
    private long leftRightQuantityFloat = 0;
    /**
     * Numeric key codes from the settings; getSetupValue maps each one through KeyCodeMap into the
     * KeyCode fields below, which keyPress actually compares.
     */
    private int toBuyAreaKey = 112;
    private int toSellAreaKey = 113;
    private int buyOrderKey = 66; // B
    private int sellOrderKey = 83; // S
    private boolean autoSlice = false;
    private long sliceCountMax = 83;

    /**
     * Only updated when KeyCodeMap resolves the configured number, so an unmapped code keeps the
     * earlier key.
     */
    private KeyCode keyBuyArea = KeyCode.F1;
    private KeyCode keySellArea = KeyCode.F2;
    private KeyCode keyBuyBtn = KeyCode.B;
    private KeyCode keySellBtn = KeyCode.S;

    /**
     * Each controller is attached to its spinner in initControls; the price controllers get their
     * step and scale from the current contract, and the quantity controllers get their step from
     * getSetupValue.
     */
    protected DoubleSpinnerCtrl ctrlPriceBuy = new DoubleSpinnerCtrl(true, 6, 3);
    protected DoubleSpinnerCtrl ctrlPriceSell = new DoubleSpinnerCtrl(true, 6, 3);
    protected IntSpinnerCtrl ctrlCountBuy = new IntSpinnerCtrl(true, 9, 100);
    protected IntSpinnerCtrl ctrlCountSell = new IntSpinnerCtrl(true, 9, 100);
    /**
     * Passed to TextFieldUtils.selectTwoOrNoPriceDecimal to decide what part of a price editor is
     * selected when it gains focus or is clicked.
     */
    private int priceChoose = 1;

    /**
     * 当前价格
     */
    private double priceBuy = 0;
    private double priceSell = 0;

    // 发送订单
    @Inject
    protected CcsEntrustFactory ef;

    /**
     * Copies each non-null setting into its field; flag settings count as on only when equal to
     * "1". The key labels and order buttons are relabelled with the resolved key names, so the
     * shortcut shown always matches the one in use. priceChoose is read without a null check.
     */
    private void getSetupValue() {
        if (set == null) {
            return;
        }
        if (set.getPopBeforeOrder() != null) {
            popBeforeOrder = set.getPopBeforeOrder().equals("1") ? true : false;
        }
        if (set.getClearAfterOrder() != null) {
            clearAfterOrder = set.getClearAfterOrder().equals("1") ? true : false;
        }
        if (set.getBuyPriceGear() != null) {
            // The gear arrives as a string and is parsed here; a non-numeric value would throw
            // NumberFormatException out of reset, which catches only MException.
            buyPriceGear = Integer.valueOf(set.getBuyPriceGear());
        }
        if (set.getBuyPriceFloat() != null) {
            buyPriceFloat = set.getBuyPriceFloat();
        }
        if (set.getBuyPriceUnit() != null) {
            buyPriceUnit = set.getBuyPriceUnit();
        }
        if (set.getSellPriceGear() != null) {
            sellPriceGear = Integer.valueOf(set.getSellPriceGear());
        }
        if (set.getSellPriceFloat() != null) {
            sellPriceFloat = set.getSellPriceFloat();
        }
        if (set.getSellPriceUnit() != null) {
            sellPriceUnit = set.getSellPriceUnit();
        }
        if (set.getUpDownPriceFloat() != null) {
            upDownPriceFloat = set.getUpDownPriceFloat();
        }
        if (set.getLeftRightPriceFloat() != null) {
            leftRightPriceFloat = set.getLeftRightPriceFloat();
        }
        if (set.getBuyQuantity() != null) {
            buyQuantity = set.getBuyQuantity();
        }
        if (set.getSellQuantity() != null) {
            sellQuantity = set.getSellQuantity();
        }
        if (set.getUpDownQuantityFloat() != null) {
            upDownQuantityFloat = set.getUpDownQuantityFloat();
        }
        if (set.getLeftRightQuantityFloat() != null) {
            leftRightQuantityFloat = set.getLeftRightQuantityFloat();
        }
        if (set.getToBuyAreaKey() != null) {
            toBuyAreaKey = set.getToBuyAreaKey();
        }
        if (KeyCodeMap.valueOf(toBuyAreaKey) != null) {
            keyBuyArea = KeyCodeMap.valueOf(toBuyAreaKey);
            lbF1.setText(KeyCodeMap.valueOf(toBuyAreaKey).getName());
        }
        if (set.getToSellAreaKey() != null) {
            toSellAreaKey = set.getToSellAreaKey();
        }
        if (KeyCodeMap.valueOf(toSellAreaKey) != null) {
            keySellArea = KeyCodeMap.valueOf(toSellAreaKey);
            lbF2.setText(KeyCodeMap.valueOf(toSellAreaKey).getName());
        }
        if (set.getBuyOrderKey() != null) {
            buyOrderKey = set.getBuyOrderKey();
        }
        if (KeyCodeMap.valueOf(buyOrderKey) != null) {
            keyBuyBtn = KeyCodeMap.valueOf(buyOrderKey);
            btnOrderBuy.setText("买入 " + KeyCodeMap.valueOf(buyOrderKey).getName());
        }
        if (set.getSellOrderKey() != null) {
            sellOrderKey = set.getSellOrderKey();
        }
        if (KeyCodeMap.valueOf(sellOrderKey) != null) {
            keySellBtn = KeyCodeMap.valueOf(sellOrderKey);
            btnOrderSell.setText("卖出 " + KeyCodeMap.valueOf(sellOrderKey).getName());
        }
        if (set.getAutoSlice() != null) {
            autoSlice = set.getAutoSlice().equals("1") ? true : false;
        }
        if (set.getSliceCountMax() != null) {
            sliceCountMax = set.getSliceCountMax();
        }
        priceChoose = set.getPriceChoose();
        // The quantity step for the spinners' own arrows is the up/down quantity float, cast to
        // int.
        ctrlCountBuy.setUnit((int) upDownQuantityFloat);// 设置spinner控件的基础单位
        ctrlCountSell.setUnit((int) upDownQuantityFloat);// 设置spinner控件的基础单位
        SpinnerUtils.addIntArrowKeyHandler(quantitySpnBuy, (int) upDownQuantityFloat, (int) leftRightQuantityFloat);
        SpinnerUtils.addIntArrowKeyHandler(quantitySpnSell, (int) upDownQuantityFloat, (int) leftRightQuantityFloat);
    }

    /**
     * Rebinds the latest, upper-limit and lower-limit labels to the new contract's price unit,
     * then copies the contract's scale to the active side's price spinner, or to both when the
     * sides are kept the same.
     */
    private void onRefChange() {
        if (mktItem.getRefItem() == null) {
            return;
        }
        TradeBindings.priceBinding(lbUpLimit.textProperty(), mktItem.upLimitPriceProperty(),
                mktItem.getRefItem().priceUnitProperty());
        TradeBindings.priceBinding(lbDownLimit.textProperty(), mktItem.downLimitPriceProperty(),
                mktItem.getRefItem().priceUnitProperty());
        TradeBindings.priceBinding(lbLatest.textProperty(), mktItem.nowPriceProperty(),
                mktItem.getRefItem().priceUnitProperty());
        // 买卖盘的小数位数应与合约保持一致
        if (ccsModel.isBuy() == true || checkSame.isSelected() == true) {
            ctrlPriceBuy.setScale(mktItem.getRefItem().getScale());
        }
        if (ccsModel.isBuy() == false || checkSame.isSelected() == true) {
            ctrlPriceSell.setScale(mktItem.getRefItem().getScale());
        }
    }

    /**
     * Both tables show rows of the shared market item, and each depth-level row carries its price,
     * volume and unfinished-order count.
     */
    private void createMarketTable() {
        // The buy label is built from the row's position, so the top row becomes number one;
        // indexOf on every cell update costs a linear search over the book.
        indexBuy.setCellValueFactory(
                p -> new ReadOnlyStringWrapper("买" + StringUtils.numToChinese(tableMarketBuy.getItems().indexOf(p.getValue()) + 1)));
        mktBuyPrice.setCellFactory(cell -> new PriceCell(mktItem));
        mktBuyPrice.setCellValueFactory(cell -> cell.getValue().priceStrProperty());
        colBuyCount.setCellFactory(cell -> new HandicapCountCell(mktItem));
        colBuyCount.setCellValueFactory(cell -> cell.getValue().countProperty());
        // Selecting a level copies its price to the active side; see onItemSelected.
        tableMarketBuy.getSelectionModel().selectedItemProperty()
                .addListener((ChangeListener<HandicapInfo>) (ob, old, now) -> onItemSelected(now));
        tableMarketBuy.setItems(mktItem.getListBuyHandicap());
        tableMarketBuy.setPlaceholder(new Label());

        // 未成交列监听
        colSellOrder.setCellFactory(cell -> new HandicapOrderCell(mktItem));
        colBuyOrder.setCellFactory(cell -> new HandicapOrderCell(mktItem));
        colSellOrder.setCellValueFactory(cell -> cell.getValue().orderProperty());
        colBuyOrder.setCellValueFactory(cell -> cell.getValue().orderProperty());

        // A double-click orders on the active side with the price set by the first click's
        // selection.
        tableMarketBuy.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (event.getClickCount() == 2) {
                if (ccsModel.isBuy()) {
                    orderBuy();
                } else {
                    orderSell();
                }
            }
        });

        // Sell rows are sorted by descending index, and the label counts down from the list size,
        // so with five levels the top row is number five and the bottom row is number one.
        indexSell.setCellValueFactory(p -> new ReadOnlyStringWrapper(
                "卖" + StringUtils.numToChinese(tableMarketSell.getItems().size() - tableMarketSell.getItems().indexOf(p.getValue()))));
        mktSellPrice.setCellFactory(cell -> new PriceCell(mktItem));
        mktSellPrice.setCellValueFactory(cell -> cell.getValue().priceStrProperty());
        colSellCount.setCellFactory(cell -> new HandicapCountCell(mktItem));
        colSellCount.setCellValueFactory(cell -> cell.getValue().countProperty());
        tableMarketSell.getSelectionModel().selectedItemProperty()
                .addListener((ChangeListener<HandicapInfo>) (ob, old, now) -> onItemSelected(now));
        // sorted() returns a view that follows the source list, so live updates to the sell book
        // still reach the table.
        tableMarketSell
                .setItems(mktItem.getListSellHandicap().sorted((h1, h2) -> h1.getIndex() > h2.getIndex() ? -1 : 1));
        tableMarketSell.setPlaceholder(new Label());

        // 现价 涨停/跌停
        lbLatest.setOnMouseClicked(event -> setPrice(mktItem.getNowPrice()));
        lbUpLimit.setOnMouseClicked(event -> setPrice(mktItem.getUpLimitPrice()));
        lbDownLimit.setOnMouseClicked(event -> setPrice(mktItem.getDownLimitPrice()));

        Tooltip t = new Tooltip();
        t.textProperty().bind(lbUpLimit.textProperty());
        lbUpLimit.setTooltip(t);
        Tooltip t1 = new Tooltip();
        t1.textProperty().bind(lbDownLimit.textProperty());
        lbDownLimit.setTooltip(t1);

        tableMarketSell.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            if (event.getClickCount() == 2) {
                if (ccsModel.isBuy()) {
                    orderBuy();
                } else {
                    orderSell();
                }
            }
        });

        // The latest price and change rate stay hidden while there is no price (zero) or the
        // market item has been cleared, and are recomputed on every market-item change.
        lbLatest.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> mktItem.getNowPrice() != 0 && !mktItem.isClear(), mktItem.changedProperty()));
        lbRate.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> mktItem.getNowPrice() != 0 && !mktItem.isClear(), mktItem.changedProperty()));
        // 涨跌幅
        lbRate.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> mktItem.getNowPrice() != 0 && !mktItem.isClear(), mktItem.changedProperty()));
        Tooltip tooltip = new Tooltip();
        tooltip.textProperty().bind(lbRate.textProperty());
        lbRate.setTooltip(tooltip);

        CssUtils.makeRise(lbUpLimit);
        CssUtils.makeFall(lbDownLimit);
        // Limit prices are hidden for bonds and for codes that ccsModel does not treat as valid.
        lbUpLimit.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> !mktItem.isClear() && !ccsModel.isBond() && ccsModel.isValidRef(), mktItem.changedProperty()));
        lbDownLimit.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> !mktItem.isClear() && !ccsModel.isBond() && ccsModel.isValidRef(), mktItem.changedProperty()));

        MxBindings.percentBinding(lbRate.textProperty(), mktItem.pctProperty(), 2);

        // The latest-price and rate labels are recoloured whenever the percentage changes, by
        // comparing the current price with the close price.
        mktItem.pctProperty().addListener(obs -> {
            CssUtils.checkPrice(lbLatest, mktItem.getClosePrice(), mktItem.getNowPrice());
            CssUtils.checkPct(lbRate, mktItem.pctProperty().getValue());
        });
    }

    /**
     * Wires every control of both sides and the market-item listener that fills default prices. It
     * must run after mktItem and the account map are set.
     */
    private void initControls() {
        // The first fund account is selected and pushed to the model, so the dialog opens with a
        // usable account when one exists.
        cmbAcct.getItems().addAll(accMng.getFundAccList());
        cmbAcct.getSelectionModel().select(0);

        // 资金账号
        ccsModel.setFundAcct(accMng.getFundAcc(cmbAcct.getSelectionModel().getSelectedItem()));
        suggestFund.addPossibleSuggestions(accMng.getFundAccList());
        Search.bindAutoCompletion(cmbAcct.getEditor(), suggestFund);
        Search.bindAutoCompletion(cmbSecAcct.getEditor(), suggestSec);

        // The fund editor accepts only digits and the securities editor only letters and digits,
        // both up to 16 characters.
        cmbAcct.getEditor().setTextFormatter(new MxFormatter("[0-9]+", 16));
        // Every keystroke selects the matching entry, closes the popup and reloads capital and
        // securities accounts, so typing a full account number behaves like choosing it.
        cmbAcct.getEditor().textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
            cmbAcct.getSelectionModel().select(now);
            cmbAcct.hide();
            onFundChange();
        });

        // 证券账号
        cmbSecAcct.getEditor().setTextFormatter(new MxFormatter("[A-Za-z0-9]+", 16));
        // Remembers the chosen account per exchange so updateSecAcctList can reselect it after a
        // code change. In sell mode the can-sell amount is refreshed, because positions are looked
        // up per securities account.
        cmbSecAcct.getEditor().textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
            cmbSecAcct.getSelectionModel().select(now);
            cmbSecAcct.hide();
            if (secList.contains(cmbSecAcct.getSelectionModel().getSelectedItem())) {
                SecAccount sec = accMng.getSecAcc(cmbSecAcct.getSelectionModel().getSelectedItem(), "");
                if (sec.getExchange().getRaw().equals("XSHE")) {
                    oldSec = oldSZ = sec.getInverstorSecId();
                } else if (sec.getExchange().getRaw().equals("XSHG")) {
                    oldSec = oldSH = sec.getInverstorSecId();// 重置
                }
            }
            if (ccsModel.isBuy() == false) {
                setCanSell();
            }
        });

        // Turning on "same" copies the active side's code, name, price scale and unit to the other
        // side. The name label of the other side is then rebuilt from refItem with the same rules
        // the security-change handlers use. Turning it off changes nothing.
        checkSame.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
            if (now == true && ccsModel.isBuy() == true) {
                txtCodeSell.setText(txtCodeBuy.getText());
                lbNameSell.setText(lbNameBuy.getText());
                ctrlPriceSell.setScale(ctrlPriceBuy.getScale());
                lbUnitSell.setText(lbUnitBuy.getText());

                if (refItem == null) {
                    return;
                }
                if (refItem.isGem() == true) {
                    // A GEM code whose status marks it as newly listed gets the suffix 初 after its
                    // name.
                    if (refItem.getStatus().contains("上市初期") || refItem.getStatus().contains("上市首日")) {
                        lbNameSell.setText(refItem.getName() + " " + "初");
                    } else {
                        lbNameSell.setText(refItem.getName());
                    }
                    Tooltip tooltip = new Tooltip();
                    StringBuilder builder = new StringBuilder();
                    // Each line of the tooltip reads one flag, where 0 picks the first text and
                    // any other value picks the second.
                    builder.append(refItem.getNoProfit() == 0 ? "已盈利" : "未盈利").append("\r\n");
                    builder.append(refItem.getWeightedVotingRights() == 0 ? "投票权不存在差异" : "投票权存在差异").append("\r\n");
                    builder.append(refItem.getIsRegistration() == 0 ? "非注册制" : "注册制").append("\r\n");
                    builder.append(refItem.getIsVIE() == 0 ? "不具有协议控制框架" : "具有协议控制框架").append("\r\n");
                    tooltip.setText(builder.toString());
                    lbNameSell.setTooltip(tooltip);
                    lbNameSell.setStyle("-fx-font-size: 12;");
                } else if ("FUND".equals(refItem.getType())) {
                    // The limit rates are compared as doubles with ==, so only a value that
                    // converts exactly to the double 0.2 adds the 20% suffix.
                    BigDecimal down = new BigDecimal(refItem.getLimitDownRate());
                    BigDecimal up = new BigDecimal(refItem.getLimitUpRate());
                    if (down.doubleValue() == 0.2 || up.doubleValue() == 0.2) {
                        // 若该证券为fund且涨跌幅为20%，名称后加”（涨跌20%）
                        lbNameSell.setText(refItem.getName() + "(涨跌20%)");
                        // 设置较小字体
                        lbNameSell.setStyle("-fx-font-size: 10;");
                        Tooltip tooltip = new Tooltip();
                        tooltip.setText(refItem.getName() + "(涨跌20%)");
                        lbNameSell.setTooltip(tooltip);
                    } else {
                        lbNameSell.setText(refItem.getName());
                        lbNameSell.setTooltip(null);
                        lbNameSell.setStyle("-fx-font-size: 12;");
                    }
                } else {
                    lbNameSell.setText(refItem.getName());
                    lbNameSell.setTooltip(null);
                    lbNameSell.setStyle("-fx-font-size: 12;");
                }
            } else if (now == true && ccsModel.isBuy() == false) {
                txtCodeBuy.setText(txtCodeSell.getText());
                lbNameBuy.setText(lbNameSell.getText());
                ctrlPriceBuy.setScale(ctrlPriceSell.getScale());
                lbUnitBuy.setText(lbUnitSell.getText());
                if (refItem == null) {
                    return;
                }
                if (refItem.isGem() == true) {
                    if (refItem.getStatus().contains("上市初期") || refItem.getStatus().contains("上市首日")) {
                        lbNameBuy.setText(refItem.getName() + " " + "初");
                    } else {
                        lbNameBuy.setText(refItem.getName());
                    }
                    Tooltip tooltip = new Tooltip();
                    StringBuilder builder = new StringBuilder();
                    builder.append(refItem.getNoProfit() == 0 ? "已盈利" : "未盈利").append("\r\n");
                    builder.append(refItem.getWeightedVotingRights() == 0 ? "投票权不存在差异" : "投票权存在差异").append("\r\n");
                    builder.append(refItem.getIsRegistration() == 0 ? "非注册制" : "注册制").append("\r\n");
                    builder.append(refItem.getIsVIE() == 0 ? "不具有协议控制框架" : "具有协议控制框架").append("\r\n");
                    tooltip.setText(builder.toString());
                    lbNameBuy.setTooltip(tooltip);
                    lbNameBuy.setStyle("-fx-font-size: 12;");
                } else if ("FUND".equals(refItem.getType())) {
                    BigDecimal down = new BigDecimal(refItem.getLimitDownRate());
                    BigDecimal up = new BigDecimal(refItem.getLimitUpRate());
                    if (down.doubleValue() == 0.2 || up.doubleValue() == 0.2) {
                        lbNameBuy.setText(refItem.getName() + "(涨跌20%)");
                        // 设置较小字体
                        lbNameBuy.setStyle("-fx-font-size: 10;");
                        Tooltip tooltip = new Tooltip();
                        tooltip.setText(refItem.getName() + "(涨跌20%)");
                        lbNameBuy.setTooltip(tooltip);
                    } else {
                        lbNameBuy.setText(refItem.getName());
                        lbNameBuy.setTooltip(null);
                        lbNameBuy.setStyle("-fx-font-size: 12;");
                    }
                } else {
                    lbNameBuy.setText(refItem.getName());
                    lbNameBuy.setTooltip(null);
                    lbNameBuy.setStyle("-fx-font-size: 12;");
                }
            }
        });

        // The name labels are bidirectionally bound, so every setText on them also updates the
        // names held in ccsModel.
        lbNameBuy.textProperty().bindBidirectional(ccsModel.nameBuyProperty());
        lbNameSell.textProperty().bindBidirectional(ccsModel.nameSellProperty());

        // The filter sees Tab and Enter before the text field does, which lets codeKeyPress move
        // focus to the price and consume the key.
        txtCodeBuy.addEventFilter(KeyEvent.KEY_PRESSED, (KeyEvent event) -> {
            codeKeyPress(txtCodeBuy, event);
        });
        txtCodeBuy.focusedProperty().addListener((ob, old, newV) -> {
            loseFocus(newV);
        });

        // Codes are limited to six letters or digits, which is also the length loseFocus and the
        // security-change handlers treat as a complete code.
        txtCodeBuy.textProperty().bindBidirectional(ccsModel.securityBuyProperty());
        txtCodeBuy.setTextFormatter(new TextFormatter(new SecFilter("[A-Za-z0-9]*", 6)));
        Collection<RefItem> items = refMng.getItems("STOCK", "BOND", "FUND");
        spCode.addPossibleSuggestions(items);

        // The completion's change event is what switches the contract: the converter stores the
        // resolved RefItem as the field's user data, refItem is read from it, and on a valid code
        // the default quantity from the settings is applied.
        Search.bindAutoCompletion(txtCodeBuy, spCode, of.create(SecConverter.class)).changedProperty()
                .addListener((ChangeListener<String>) (ob, oldV, newV) -> {
                    refItem = (RefItem) txtCodeBuy.getUserData();
                    onSecurityChangeBuy();
                    if (refItem != null) {
                        ccsModel.setCountBuy(buyQuantity);
                    }
                });

        txtCodeBuy.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtCodeBuy.selectAll());

        txtCodeSell.addEventFilter(KeyEvent.KEY_PRESSED, (KeyEvent event) -> {
            codeKeyPress(txtCodeSell, event);
        });
        txtCodeSell.focusedProperty().addListener((ob, old, newV) -> {
            loseFocus(newV);
        });

        txtCodeSell.textProperty().bindBidirectional(ccsModel.securitySellProperty());
        txtCodeSell.setTextFormatter(new TextFormatter(new SecFilter("[A-Za-z0-9]*", 6)));
        Search.bindAutoCompletion(txtCodeSell, spCode, of.create(SecConverter.class)).changedProperty()
                .addListener((ChangeListener<String>) (ob, oldV, newV) -> {
                    // The sell-side change reads its refItem from the buy field's user data, while
                    // onSecurityChangeSell then reads it again from the sell field.
                    refItem = (RefItem) txtCodeBuy.getUserData();
                    onSecurityChangeSell();
                    if (refItem != null) {
                        ccsModel.setCountSell(sellQuantity);
                    }
                });

        txtCodeSell.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> txtCodeSell.selectAll());

        // Only the active side's panel is enabled, and the state follows ccsModel's buy flag.
        tradePanelBuy.disableProperty()
                .bind(Bindings.createBooleanBinding(() -> !ccsModel.isBuy(), ccsModel.buyProperty()));
        tradePanelSell.disableProperty()
                .bind(Bindings.createBooleanBinding(() -> ccsModel.isBuy(), ccsModel.buyProperty()));

        // The filters sit on the parent panes, not on the disabled panels, so a click anywhere in
        // the inactive side still activates it.
        tradePanelBuyFather.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            buyActived();
        });
        tradePanelSellFather.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            sellActived();
        });

        // 设置价格
        // 买入
        ctrlPriceBuy.ctrl(priceSpnBuy);
        // The price editor text is tied to the model's price, so clearing the editor clears the
        // model price that the auto-price listener checks.
        MxBindings.bindSD(priceSpnBuy.getEditor().textProperty(), ccsModel.priceBuyProperty());
        priceSpnBuy.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            priceKeyPress(event);
        });
        priceSpnBuy.getEditor().setOnMouseClicked(
                event -> TextFieldUtils.selectTwoOrNoPriceDecimal(priceChoose, priceSpnBuy.getEditor()));
        // The editors start empty, so no price or quantity is set before a code is chosen.
        priceSpnBuy.getEditor().setText("");
        SpinnerUtils.addDoubleArrowKeyHandler(priceSpnBuy, upDownPriceFloat, leftRightPriceFloat);
        SpinnerUtils.addIntArrowKeyHandler(quantitySpnBuy, (int) upDownQuantityFloat, (int) leftRightQuantityFloat);
        // 卖出
        ctrlPriceSell.ctrl(priceSpnSell);
        MxBindings.bindSD(priceSpnSell.getEditor().textProperty(), ccsModel.priceSellProperty());
        priceSpnSell.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            priceKeyPress(event);
        });
        priceSpnSell.getEditor().setOnMouseClicked(
                event -> TextFieldUtils.selectTwoOrNoPriceDecimal(priceChoose, priceSpnSell.getEditor()));
        priceSpnSell.getEditor().setText("");
        SpinnerUtils.addDoubleArrowKeyHandler(priceSpnSell, upDownPriceFloat, leftRightPriceFloat);
        SpinnerUtils.addIntArrowKeyHandler(quantitySpnSell, (int) upDownQuantityFloat, (int) leftRightQuantityFloat);

        // Fills the active side's default price on each market-item change, but only when a code
        // is resolved and the model price is not positive. A price the user typed is therefore
        // never overwritten, and clearing the editor lets the next quote refill it.
        mktItem.changedProperty().addListener((InvalidationListener) obs -> {
            if (ccsModel.isBuy() == true) {
                if (txtCodeBuy.getUserData() == null) {
                    return;
                }
                if (ccsModel.getPriceBuy() > 0) {
                    return;
                }

                // A gear outside the listed values leaves priceBuy at the value from the last run.
                // A level lookup returning -1 ends the update with no price set.
                if (buyPriceGear == 0) { // 现价
                    priceBuy = ccsModel.getMI().getNowPrice();
                } else if (buyPriceGear == 100) { // 涨停价
                    priceBuy = ccsModel.getMI().getUpLimitPrice();
                } else if (buyPriceGear == -100) { // 跌停价
                    priceBuy = ccsModel.getMI().getDownLimitPrice();
                } else if (buyPriceGear >= 1 && buyPriceGear <= 10) { // 买盘 一到十
                    priceBuy = mktItem.getBuyPrice(buyPriceGear - 1);
                } else if (buyPriceGear >= -10 && buyPriceGear <= -1) { // 卖盘 一到十
                    priceBuy = mktItem.getSellPrice(Math.abs(buyPriceGear) - 1);
                }
                if (priceBuy == -1) {
                    return;
                }

                // Unit "1" adds the float as a price offset and unit "2" applies it as a
                // percentage. For example, 10.00 with a float of 1 becomes 11.00 or 10.10.
                if (buyPriceUnit.equals("1")) {
                    priceBuy = priceBuy + buyPriceFloat;
                } else if (buyPriceUnit.equals("2")) {
                    priceBuy = priceBuy * (1 + buyPriceFloat / 100.0);
                }

                // Rounds down to the tick, for example 10.237 with a tick of 0.01 gives
                // floor(1023.7) = 1023, which is 10.23.
                priceBuy = priceBuy / refItem.getPriceUnit();
                priceBuy = Math.floor(priceBuy);
                priceBuy = priceBuy * refItem.getPriceUnit(); // 按照最小变动价位，取负方向最近的位置

                // Bonds skip the clamp. For other types a positive price is held within the limit
                // prices, and a negative one clears the editor instead.
                if (refItem.getType().equals("BOND")) { // 债券无涨跌停
                } else {
                    double minStep = refItem.getPriceUnit();
                    if (priceBuy > ccsModel.getMI().getUpLimitPrice() && priceBuy > 0) {
                        priceBuy = ccsModel.getMI().getUpLimitPrice();
                    }
                    if (priceBuy < ccsModel.getMI().getDownLimitPrice() && priceBuy > 0) {
                        priceBuy = ccsModel.getMI().getDownLimitPrice();
                    }
                    if (priceBuy < 0) {
                        priceSpnBuy.getEditor().clear();
                    }
                }

                if (mktItem.getRefItem() != null) {
                    // The price is formatted to the contract's scale, grouping commas are stripped
                    // and the text is parsed, so binary remainders such as 10.229999 are stored as
                    // 10.23.
                    ccsModel.setPriceBuy(
                            Double.valueOf(StringUtils.toStr(priceBuy, mktItem.getRefItem().getScale()).replaceAll(",", "")));
                    // The step is set on the FX thread, and one increment followed by one
                    // decrement leaves the value where it was while running the spinner's own
                    // value handling.
                    Platform.runLater(() -> {
                        ctrlPriceBuy.setUnit(mktItem.getRefItem().getPriceUnit());
                        if (priceBuy >= 0) {
                            priceSpnBuy.increment();
                            priceSpnBuy.decrement();
                        }
                    });
                }
            } else { // 卖出
                if (txtCodeSell.getUserData() == null) {
                    return;
                }
                if (ccsModel.getPriceSell() > 0) {
                    return;
                }

                // Same gear rules as the buy side: 0, 100 and -100 pick the latest, upper-limit
                // and lower-limit prices, and 1 to 10 and -1 to -10 pick the buy and sell book
                // levels.
                if (sellPriceGear == 0) { // 现价
                    priceSell = ccsModel.getMI().getNowPrice();
                } else if (sellPriceGear == 100) { // 涨停价
                    priceSell = ccsModel.getMI().getUpLimitPrice();
                } else if (sellPriceGear == -100) { // 跌停价
                    priceSell = ccsModel.getMI().getDownLimitPrice();
                } else if (sellPriceGear >= 1 && sellPriceGear <= 10) {
                    priceSell = mktItem.getBuyPrice(sellPriceGear - 1);
                } else if (sellPriceGear >= -10 && sellPriceGear <= -1) {
                    priceSell = mktItem.getSellPrice(Math.abs(sellPriceGear) - 1);
                }
                if (priceSell == -1) {
                    return;
                }

                if (sellPriceUnit.equals("1")) {
                    priceSell = priceSell + sellPriceFloat;
                } else if (sellPriceUnit.equals("2")) {
                    priceSell = priceSell * (1 + sellPriceFloat / 100.0);
                }

                // Rounds up to the tick, for example 10.231 with a tick of 0.01 gives ceil(1023.1)
                // = 1024, which is 10.24.
                priceSell = priceSell / refItem.getPriceUnit();
                priceSell = Math.ceil(priceSell);
                priceSell = priceSell * refItem.getPriceUnit(); // 按照最小变动价位，取正方向最近的位置

                if (refItem.getType().equals("BOND")) { // 债券无涨跌停
                } else {
                    if (priceSell > ccsModel.getMI().getUpLimitPrice() && priceSell > 0) {
                        priceSell = ccsModel.getMI().getUpLimitPrice();
                    }
                    if (priceSell < ccsModel.getMI().getDownLimitPrice() && priceSell > 0) {
                        priceSell = ccsModel.getMI().getDownLimitPrice();
                    }
                    if (priceSell < 0) {
                        priceSpnSell.getEditor().clear();
                    }
                }

                if (mktItem.getRefItem() != null) {
                    ccsModel.setPriceSell(
                            Double.valueOf(StringUtils.toStr(priceSell, mktItem.getRefItem().getScale()).replaceAll(",", "")));
                    // The sell side sets the spinner step and nudges the spinner directly in the
                    // listener, without the runLater the buy side uses.
                    ctrlPriceSell.setUnit(mktItem.getRefItem().getPriceUnit());
                    if (priceSell >= 0) {
                        priceSpnSell.increment();
                        priceSpnSell.decrement();
                    }
                }
            }
        });

        // The can-buy label shows the model's can-buy value as a string.
        MxBindings.bindSD(lbCanBuy.textProperty(), ccsModel.canBuyProperty());

        // 资金变化 最大可买数量
        lbCanCapital.textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
            if ("".equals(priceSpnBuy.getEditor().getText().replaceAll(",", ""))) {
                ccsModel.setCanBuy(0);
                return;
            } else {
                if (ccsModel.getPriceBuy() != 0) {
                    ccsModel.setCanBuy((long) (canCapital / ccsModel.getPriceBuy() / 100) * 100);
                }
            }
        });

        ctrlCountBuy.ctrl(quantitySpnBuy);
        MxBindings.bindSI(quantitySpnBuy.getEditor().textProperty(), ccsModel.countBuyProperty());
        quantitySpnBuy.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            quantityKeyPress(event);
        });
        quantitySpnBuy.getEditor().setOnMouseClicked(event -> quantitySpnBuy.getEditor().selectAll());
        quantitySpnBuy.getEditor().setText("");
        // Each edit pushes the model count back into the spinner's value factory, so the spinner's
        // arrow steps start from the typed quantity.
        quantitySpnBuy.getEditor().textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
            quantitySpnBuy.getValueFactory().setValue((int) ccsModel.getCountBuy());
        });

        ctrlCountSell.ctrl(quantitySpnSell);
        MxBindings.bindSI(quantitySpnSell.getEditor().textProperty(), ccsModel.countSellProperty());
        quantitySpnSell.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            quantityKeyPress(event);
        });
        quantitySpnSell.getEditor().setOnMouseClicked(event -> quantitySpnSell.getEditor().selectAll());
        quantitySpnSell.getEditor().setText("");
        quantitySpnSell.getEditor().textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
            quantitySpnSell.getValueFactory().setValue((int) ccsModel.getCountSell());
        });

        // The handler is on key release and on the whole trade area, so the shortcuts work from
        // any control in it.
        ccsTradePart.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
            keyPress(event);
        });

        SpinnerUtils.arrowsStyle(priceSpnBuy);
        SpinnerUtils.arrowsStyle(priceSpnSell);
        SpinnerUtils.arrowsStyle(quantitySpnBuy);
        SpinnerUtils.arrowsStyle(quantitySpnSell);
    }


    // keyRelease
    private void keyPress(KeyEvent key) {
        if ((txtCodeBuy.isFocused() || txtCodeSell.isFocused()) && !(key.getCode() == keyBuyArea || key.getCode() == keySellArea)) {

        } else {
            if (key.getCode() == keyBuyArea) {
                buyActived();
            } else if (key.getCode() == keySellArea) {
                sellActived();
            }
            if (key.getCode() == keyBuyBtn) {
                if (ccsModel.isBuy() == true) {
                    orderBuy();
                }
            }
            if (key.getCode() == keySellBtn) {
                if (ccsModel.isBuy() == false) {
                    orderSell();
                }
            }
            key.consume();
        }
    }

    /**
     * Does nothing when buy is already active. When the two codes differ, the buy code is reloaded
     * so that the shared market item, tables and limits follow the buy side again.
     */
    private void buyActived() {
        if (ccsModel.isBuy() == true) {
            return;
        }
        ccsModel.setBuy(true);
        txtCodeBuy.requestFocus();
        if (ccsModel.getSecurityBuy().equals(ccsModel.getSecuritySell()) == false) {
            onSecurityChangeBuy();
        }
    }

    /**
     * Mirrors buyActived for the sell side. When both codes match, only the can-sell amount is
     * refreshed, because the market item already shows that code.
     */
    private void sellActived() {
        if (ccsModel.isBuy() == false) {
            return;
        }
        ccsModel.setBuy(false);
        txtCodeSell.requestFocus();
        if (ccsModel.getSecurityBuy().equals(ccsModel.getSecuritySell()) == false) {
            onSecurityChangeSell();
        } else {
            setCanSell();
        }
    }

    // 当光标移动到数量输入框，enter 发单
    private void quantityKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode()) {
            if (ccsModel.isBuy() == true) {
                txtCodeBuy.requestFocus();
                txtCodeBuy.selectAll();
            } else {
                txtCodeSell.requestFocus();
                txtCodeSell.selectAll();
            }
            key.consume();
        } else if (KeyCode.ENTER == key.getCode()) {
            if (ccsModel.isBuy() == true) {
                orderBuy();
                priceSpnBuy.requestFocus();
                TextFieldUtils.selectTwoOrNoPriceDecimal(priceChoose, priceSpnBuy.getEditor());
            } else {
                orderSell();
                priceSpnSell.requestFocus();
                TextFieldUtils.selectTwoOrNoPriceDecimal(priceChoose, priceSpnSell.getEditor());
            }
            key.consume();
        }
    }

    /**
     * Tab and Enter both move from a price editor to the active side's quantity with its text
     * selected; other keys pass through.
     */
    private void priceKeyPress(KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            if (ccsModel.isBuy() == true) {
                quantitySpnBuy.requestFocus();
                quantitySpnBuy.getEditor().selectAll();
            } else {
                quantitySpnSell.requestFocus();
                quantitySpnSell.getEditor().selectAll();
            }
            key.consume();
        }
    }

    // 当列表被选中后转到trade
    private void onItemSelected(HandicapInfo now) {
        if (now != null) {
            setPrice(now.getPrice());
            Platform.runLater(() -> clearSelection());
        }
    }

    private void clearSelection() {
        tableMarketBuy.getSelectionModel().clearSelection();
        tableMarketSell.getSelectionModel().clearSelection();
    }

    /**
     * 设置价格（专门）括号内表示double price
     */
    private void setPrice(double price) {
        if (price > 0) {
            if (ccsModel.isBuy() == true) {
                priceSpnBuy.getValueFactory().setValue(price);
                ccsModel.setPriceBuy(price);
            } else {
                priceSpnSell.getValueFactory().setValue(price);
                ccsModel.setPriceSell(price);
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void codeKeyPress(TextField ctrl, KeyEvent key) {
        if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
            if (ctrl == txtCodeBuy) {
                priceSpnBuy.requestFocus();
                TextFieldUtils.selectTwoOrNoPriceDecimal(priceChoose, priceSpnBuy.getEditor());
            }
            if (ctrl == txtCodeSell) {
                priceSpnSell.requestFocus();
                TextFieldUtils.selectTwoOrNoPriceDecimal(priceChoose, priceSpnSell.getEditor());
            }
            key.consume();

        }
    }

    /**
     * 代码框失去焦点时，提示无效代码或停牌状态
     */
    private void loseFocus(Boolean val) {
        if (!val && txtCodeBuy.getText().length() == 6 && ccsModel.isBuy() == true) {
            RefItem ref = mktItem.getRefItem();
            if (ref == null || "".equals(ref.getName()) || ccsModel.getValidRef() == null) {
                lbNameBuy.setText("无效代码");
            }

            if (mktItem.getStop().getValue()) {
                lbNameBuy.setText(mktItem.getStatus());
            }
        }

        if (!val && txtCodeSell.getText().length() == 6 && ccsModel.isBuy() == false) {
            RefItem ref = mktItem.getRefItem();
            if (ref == null || ref.getName().equals("") || ccsModel.getValidRef() == null) {
                lbNameSell.setText("无效代码");
            }
            if (mktItem.getStop().getValue()) {
                lbNameSell.setText(mktItem.getStatus());
            }
        }
    }

    // 根据合约监听生成证券账号表
    private void updateSecAcctList() {
        CcsFundAccount fund = accMng.getFundAcc(cmbAcct.getEditor().getText());
        if (fund == null) {
            return;
        }
        if (refItem != null && !"".equals(refItem.getName())) {
            List<String> listTemp = new ArrayList<String>();
            for (SecAccount sec : accountMap.get(fund)) {
                if (sec.getExchange().getRaw().equals(refItem.getMarket())) { // 该证券代码对应的交易所
                    listTemp.add(sec.getInverstorSecId());
                }
            }
            secList.clear();
            secList.addAll(listTemp);
            if (secList.contains(oldSH)) {
                cmbSecAcct.getSelectionModel().select(oldSH);
                oldSec = oldSH;
            } else if (secList.contains(oldSZ)) {
                cmbSecAcct.getSelectionModel().select(oldSZ);
                oldSec = oldSZ;
            } else {
                cmbSecAcct.getSelectionModel().select(0);
            }
        } else {
            secList.clear();
            accountMap.get(fund).forEach(each -> secList.add(each.getInverstorSecId()));

            if (secList.contains(oldSec)) {
                cmbSecAcct.getSelectionModel().select(oldSec);
            }
        }
        suggestSec.setAllSuggestions(secList);
    }

    /**
     * 重置按键价格间隔，间隔不小于合约的最小变动价位
     */
    private void resetPriceSpn(boolean buy, boolean sell) {
        // 价格(上下键)
        if (set.getUpDownPriceFloat() != null) {
            upDownPriceFloat = set.getUpDownPriceFloat();
            if (refItem != null && upDownPriceFloat < refItem.getPriceUnit()) {
                upDownPriceFloat = refItem.getPriceUnit();
            }
        }
        // 价格(左右键)
        if (set.getLeftRightPriceFloat() != null) {
            leftRightPriceFloat = set.getLeftRightPriceFloat();
            if (refItem != null && leftRightPriceFloat < refItem.getPriceUnit()) {
                leftRightPriceFloat = refItem.getPriceUnit();
            }
        }
        if (refItem != null) {
            ctrlPriceBuy.setUnit(refItem.getPriceUnit());
            ctrlPriceSell.setUnit(refItem.getPriceUnit());
        }
        SpinnerUtils.addDoubleArrowKeyHandler(priceSpnBuy, upDownPriceFloat, leftRightPriceFloat);
        SpinnerUtils.addDoubleArrowKeyHandler(priceSpnSell, upDownPriceFloat, leftRightPriceFloat);
    }

    /**
     * 买入合约变化
     */
    private void onSecurityChangeBuy() {
        // Clearing the price first sets the model price to zero, so the market-item listener fills
        // a fresh default price for the new code.
        priceSpnBuy.getEditor().setText("");
        refItem = (RefItem) txtCodeBuy.getUserData();
        // Setting the market item's reference before onSecChange means the model and the tables
        // switch to the new code together.
        ccsModel.getMI().setRefItem(refItem);
        // 通知模型合约变化
        ccsModel.onSecChange();

        if (refItem != null && !refItem.getName().equals("")) {
            if (checkSame.isSelected()) { // 同时重设买卖价格间隔
                resetPriceSpn(true, true);
            } else {
                resetPriceSpn(true, false);
            }
            lbNameBuy.setText(refItem.getName());
            ctrl.setTitle(refItem.getCode() + " - " + refItem.getName());
            // The quantity unit depends on type. Bonds on XSHG use 手 and other bonds 张, funds use
            // 份 and everything else 股.
            if (refItem.getType().equals("BOND")) {
                if (mktItem.getRefItem().getMarket().equals("XSHG")) { // 债券(可转债 国债)
                    lbUnitBuy.setText("手");
                } else {
                    lbUnitBuy.setText("张");
                }
            } else if (refItem.getType().equals("FUND")) {
                lbUnitBuy.setText("份");
            } else {
                lbUnitBuy.setText("股");
            }
        } else {
            ctrl.setTitle("双向快捷交易");
            lbCanBuy.setText("0");
            if (txtCodeBuy.getText().length() == 6) {
                lbNameBuy.setText(INVALID_CODE);
            } else {
                lbNameBuy.setText("");
            }
        }

        if (txtCodeBuy.getText().isEmpty()) {
            lbNameBuy.setText("");
        }
        // With the sides kept the same, the sell side takes the buy code, name, price scale and
        // unit. Its text change goes through the sell field's own bindings.
        if (checkSame.isSelected()) {
            txtCodeSell.setText(txtCodeBuy.getText());
            lbNameSell.setText(lbNameBuy.getText());
            // 保持相同,小数点位数也一致
            ctrlPriceSell.setScale(ctrlPriceBuy.getScale());
            lbUnitSell.setText(lbUnitBuy.getText());
        }
        // 重设证券表
        updateSecAcctList();
        // The name decoration below needs a reference item; its rules match the ones in the
        // checkSame listener.
        if (refItem == null) {
            return;
        }
        if (refItem.isGem() == true) {
            if (refItem.getStatus().contains("上市初期") || refItem.getStatus().contains("上市首日")) {
                lbNameBuy.setText(refItem.getName() + " " + "初");
            } else {
                lbNameBuy.setText(refItem.getName());
            }
            Tooltip tooltip = new Tooltip();
            StringBuilder builder = new StringBuilder();
            builder.append(refItem.getNoProfit() == 0 ? "已盈利" : "未盈利").append("\r\n");
            builder.append(refItem.getWeightedVotingRights() == 0 ? "投票权不存在差异" : "投票权存在差异").append("\r\n");
            builder.append(refItem.getIsRegistration() == 0 ? "非注册制" : "注册制").append("\r\n");
            builder.append(refItem.getIsVIE() == 0 ? "不具有协议控制框架" : "具有协议控制框架").append("\r\n");
            tooltip.setText(builder.toString());
            lbNameBuy.setTooltip(tooltip);
            lbNameBuy.setStyle("-fx-font-size: 12;");
        } else if ("FUND".equals(refItem.getType())) {
            BigDecimal down = new BigDecimal(refItem.getLimitDownRate());
            BigDecimal up = new BigDecimal(refItem.getLimitUpRate());
            if (down.doubleValue() == 0.2 || up.doubleValue() == 0.2) {
                // 若该证券为fund且涨跌幅为20%，名称后加”（涨跌20%）
                lbNameBuy.setText(refItem.getName() + "(涨跌20%)");
                // 设置较小字体
                lbNameBuy.setStyle("-fx-font-size: 10;");
                Tooltip tooltip = new Tooltip();
                tooltip.setText(refItem.getName() + "(涨跌20%)");
                lbNameBuy.setTooltip(tooltip);
            } else {
                lbNameBuy.setText(refItem.getName());
                lbNameBuy.setTooltip(null);
                lbNameBuy.setStyle("-fx-font-size: 12;");
            }
        } else {
            lbNameBuy.setText(refItem.getName());
            lbNameBuy.setTooltip(null);
            lbNameBuy.setStyle("-fx-font-size: 12;");
        }
    }

    /**
     * 卖出合约变化
     */
    private void onSecurityChangeSell() {
        // Mirrors onSecurityChangeBuy for the sell side. It also refreshes the can-sell amount
        // once the securities account list has been rebuilt, because that amount depends on the
        // account selected there.
        priceSpnSell.getEditor().setText("");
        refItem = (RefItem) txtCodeSell.getUserData();
        ccsModel.getMI().setRefItem(refItem);
        ccsModel.onSecChange();
        if (refItem != null && !refItem.getName().equals("")) { // 有效合约
            if (checkSame.isSelected()) { // 同时重设买卖价格间隔
                resetPriceSpn(true, true);
            } else {
                resetPriceSpn(false, true); // 合约变化重设价格间隔
            }
            lbNameSell.setText(refItem.getName());
            ctrl.setTitle(refItem.getCode() + " - " + refItem.getName());

            if (refItem.getType().equals("BOND")) {
                if (mktItem.getRefItem().getMarket().equals("XSHG")) { // 债券(可转债 国债)
                    lbUnitSell.setText("手");
                } else {
                    lbUnitSell.setText("张");
                }
            } else if (refItem.getType().equals("FUND")) {
                lbUnitSell.setText("份");
            } else {
                lbUnitSell.setText("股");
            }
        } else {
            ctrl.setTitle("双向快捷交易");
            // The invalid branch resets the can-buy label here too.
            lbCanBuy.setText("0");
            if (txtCodeSell.getText().length() == 6) {
                lbNameSell.setText(INVALID_CODE);
            } else {
                lbNameSell.setText("");
            }
        }

        if (txtCodeSell.getText().isEmpty()) {
            lbNameSell.setText("");
        }
        if (checkSame.isSelected()) {
            txtCodeBuy.setText(txtCodeSell.getText());
            lbNameBuy.setText(lbNameSell.getText());
            // 保持相同,小数点位数也一致
            ctrlPriceBuy.setScale(ctrlPriceSell.getScale());
            lbUnitBuy.setText(lbUnitSell.getText());
        }
        updateSecAcctList();
        setCanSell();

        if (refItem == null) {
            return;
        }
        if (refItem.isGem() == true) {
            if (refItem.getStatus().contains("上市初期") || refItem.getStatus().contains("上市首日")) {
                lbNameSell.setText(refItem.getName() + " " + "初");
            } else {
                lbNameSell.setText(refItem.getName());
            }
            Tooltip tooltip = new Tooltip();
            StringBuilder builder = new StringBuilder();
            builder.append(refItem.getNoProfit() == 0 ? "已盈利" : "未盈利").append("\r\n");
            builder.append(refItem.getWeightedVotingRights() == 0 ? "投票权不存在差异" : "投票权存在差异").append("\r\n");
            builder.append(refItem.getIsRegistration() == 0 ? "非注册制" : "注册制").append("\r\n");
            builder.append(refItem.getIsVIE() == 0 ? "不具有协议控制框架" : "具有协议控制框架").append("\r\n");
            tooltip.setText(builder.toString());
            lbNameSell.setTooltip(tooltip);
            lbNameSell.setStyle("-fx-font-size: 12;");
        } else if ("FUND".equals(refItem.getType())) {
            BigDecimal down = new BigDecimal(refItem.getLimitDownRate());
            BigDecimal up = new BigDecimal(refItem.getLimitUpRate());
            if (down.doubleValue() == 0.2 || up.doubleValue() == 0.2) {
                // 若该证券为fund且涨跌幅为20%，名称后加”（涨跌20%）
                lbNameSell.setText(refItem.getName() + "(涨跌20%)");
                // 设置较小字体
                lbNameSell.setStyle("-fx-font-size: 10;");
                Tooltip tooltip = new Tooltip();
                tooltip.setText(refItem.getName() + "(涨跌20%)");
                lbNameSell.setTooltip(tooltip);
            } else {
                lbNameSell.setText(refItem.getName());
                lbNameSell.setTooltip(null);
                lbNameSell.setStyle("-fx-font-size: 12;");
            }
        } else {
            lbNameSell.setText(refItem.getName());
            lbNameSell.setTooltip(null);
            lbNameSell.setStyle("-fx-font-size: 12;");
        }
    }

    // 更新可卖数量
    private void setCanSell() {
        if (refItem == null) {
            lbCanSell.setText("0");
            return;
        }
        SecAccount secAcct = accMng.getSecAcc(cmbSecAcct.getEditor().getText(), "");
        if (secAcct == null) {
            lbCanSell.setText("0");
            return;
        }
        CcsPosition posi = posModel.getPosition(secAcct, refItem.getCode());
        if (posi == null) {
            lbCanSell.setText("0");
            return;
        }
        lbCanSell.setText(String.valueOf(posi.getCanVol()));
    }

    /**
     * Returns an empty array, so this dialog contributes no ButtonType entries.
     */
    public ButtonType[] getTypes() {
        return new ButtonType[0];
    }

    // 判断
    /**
     * 验证买入卖出
     */
    public boolean validBuy() {
        String tip1 = "请输入有效代码";
        if (!alert.check(refItem != null, Alert.AlertType.WARNING, tip1)) {
            return false;
        }
        String tip3 = "未输入价格";
        if (!alert.check(ccsModel.getPriceBuy() > 0, Alert.AlertType.WARNING, tip3)) {
            return false;
        }
        String tip4 = "未选择证券账号";
        if (!alert.check(!cmbSecAcct.getEditor().getText().equals(""), Alert.AlertType.WARNING, tip4)) {
            return false;
        }
        String tip5 = "交易数量不合法";
        if (!alert.check(ccsModel.getCountBuy() > 0, Alert.AlertType.WARNING, tip5)) {
            return false;
        }
        if (autoSlice) {
            // The lot base is 100, or 1 for bonds on XSHG and 10 for other bonds. It is used to
            // check whether slicing leaves any order outside whole lots.
            int base = 100;
            if (refItem.getType().equals("BOND")) {
                if (mktItem.getRefItem().getMarket().equals("XSHG")) { // 债券(可转债 国债)
                    base = 1;
                } else {
                    base = 10;
                }
            }
            // When the quantity exceeds the slice size, both the slice size and the remainder must
            // be whole lots. Otherwise only the remainder is checked. For example, 250 with slices
            // of 100 and a base of 100 leaves 50, which is not a whole lot, so the confirmation is
            // shown.
            if (!alert.check(ccsModel.getCountBuy() / sliceCountMax > 0
                    ? sliceCountMax % base == 0 && ccsModel.getCountBuy() % sliceCountMax % base == 0
                    : ccsModel.getCountBuy() % sliceCountMax % base == 0, Alert.AlertType.CONFIRMATION,
                    "本次自动拆单会导致非整手委托, 是否继续？")) {
                return false;
            }
        }
        // The condition is true when the pre-order popup is off, and otherwise the full order
        // summary is offered for confirmation.
        if (!alert.check(!popBeforeOrder, Alert.AlertType.CONFIRMATION,
                "请确认委托信息：\t证券代码  " + txtCodeBuy.getText() + "  " + lbNameBuy.getText() + "\n" + "买卖标志  "
                        + ccsModel.getDirection() + "\t\t" + "价格类型  " + "限价委托" + "\n" + "委托数量  " + ccsModel.getCountBuy()
                        + "\t\t" + "委托价格  " + ccsModel.getPriceBuy() + "\n" + "证券账号  " + cmbSecAcct.getEditor().getText())) {
            return false;
        }

        return true;
    }

    /**
     * Unlike validBuy, the code is judged by the sell name label: an empty name or one containing
     * the invalid-code marker is rejected.
     */
    public boolean validSell() {
        String tip1 = "请输入有效代码";
        if (!alert.check(!lbNameSell.getText().equals(""), Alert.AlertType.WARNING, tip1)) {
            return false;
        }
        if (!alert.check(!lbNameSell.getText().contains(INVALID_CODE), Alert.AlertType.WARNING, tip1)) {
            return false;
        }
        String tip3 = "未输入价格";
        if (!alert.check(ccsModel.getPriceSell() > 0, Alert.AlertType.WARNING, tip3)) {
            return false;
        }
        String tip4 = "未选择证券账号";
        if (!alert.check(!cmbSecAcct.getEditor().getText().equals(""), Alert.AlertType.WARNING, tip4)) {
            return false;
        }
        String tip5 = "交易数量不合法";
        if (!alert.check(ccsModel.getCountSell() > 0, Alert.AlertType.WARNING, tip5)) {
            return false;
        }
        if (autoSlice) {
            int base = 100;
            if (refItem.getType().equals("BOND")) {
                if (mktItem.getRefItem().getMarket().equals("XSHG")) {// 债券(可转债 国债)
                    base = 1;
                } else {
                    base = 10;
                }
            }
            // On the sell side only the slice size is checked when the quantity exceeds it, and
            // only the remainder is checked otherwise.
            if (!alert.check(ccsModel.getCountSell() / (sliceCountMax) > 0 ? sliceCountMax % base == 0
                    : ccsModel.getCountSell() % sliceCountMax % base == 0, Alert.AlertType.CONFIRMATION,
                    "本次自动拆单会导致非整手委托, 是否继续？")) {
                return false;
            }
        }
        if (!alert.check(!popBeforeOrder, Alert.AlertType.CONFIRMATION,
                "请确认委托信息：\t证券代码  " + txtCodeSell.getText() + "  " + lbNameSell.getText() + "\n" + "买卖标志  "
                        + ccsModel.getDirection() + "\t\t" + "价格类型  " + "限价委托" + "\n" + "委托数量  " + ccsModel.getCountSell()
                        + "\t\t" + "委托价格  " + ccsModel.getPriceSell() + "\n" + "证券账号  " + cmbSecAcct.getEditor().getText())) {
            return false;
        }
        return true;
    }

    @FXML
    public void orderBuy() {
        // The total is captured before validation, so the slicing task works from the quantity
        // shown when the order was started.
        final long total = ccsModel.getCountBuy();
        if (!validBuy()) {
            return;
        }
        // A fund or securities account that cannot be resolved is reported here; validBuy
        // only checks that the securities account text is not empty.
        CcsFundAccount fundAcc = accMng.getFundAcc(cmbAcct.getEditor().getText());
        SecAccount secAcc = accMng.getSecAcc(cmbSecAcct.getEditor().getText(), "");
        if (!alert.check(fundAcc != null && secAcc != null, Alert.AlertType.WARNING, "资金账号或证券账号无效")) {
            return;
        }
        // One entrust is filled from the model and the market item's current code, then submitted
        // either once or once per slice with its quantity changed between submissions.
        CcsSingleEntrust en = ef.createCcsSingle(fundAcc.getExtAccntId(), secAcc.getExtSecAccntId());
        en.setSide('1');
        en.setQuantity(ccsModel.getCountBuy());
        en.setMarket(mktItem.getRefItem().getMarket());
        en.setSecType(mktItem.getRefItem().getType());
        en.setOrderType('2');
        en.setPrice(ccsModel.getPriceBuy());
        en.setSec(mktItem.getRefItem().getCode());
        en.setAppID("010");

        // Slices are submitted off the FX thread. The quantity is cleared and focus moves back to
        // the code right after the task is queued, before the slices finish.
        if (autoSlice) {
            exe.execute(() -> {
                // The remaining quantity and counters are local to this task, so another orderBuy
                // started before this loop ends does not change them.
                long left = total;
                int successed = 0;
                int failed = 0;
                while (left > 0) {
                    try {
                        // Each pass sends a full slice or the remainder, for example 250 with
                        // slices of 100 sends 100, 100 and 50. The remaining quantity is reduced
                        // before submit, so a failed slice is counted and skipped, not sent again.
                        if (left > sliceCountMax) {
                            en.setQuantity(sliceCountMax);
                            left = left - sliceCountMax;
                            en.submit();
                        } else {
                            en.setQuantity(left);
                            left = 0;
                            en.submit();
                        }
                    } catch (MException e1) {
                        e1.printStackTrace();
                        failed++;
                        continue;
                    }
                    successed++;
                }
                final int okCount = successed;
                final int failCount = failed;
                // The summary is shown on the FX thread once every slice has been tried; it is
                // shown only while order tips are not disabled.
                Platform.runLater(() -> {
                    alert.check(setTips.getOrderTips() == false, Alert.AlertType.INFORMATION,
                            "下单提交成功 " + okCount + "笔，失败 " + failCount + "笔");
                });
            });
        } else {
            // Without slicing, one submission is made; on failure the error message is shown, and
            // the quantity is kept and focus stays where it was.
            try {
                en.submit();
            } catch (MException e) {
                e.printStackTrace();
                alert.check(setTips.getOrderTips() == false, Alert.AlertType.ERROR, "下单提交失败: " + e.getMessage());
                return;
            }

            alert.check(setTips.getOrderTips() == false, Alert.AlertType.INFORMATION, "下单提交成功");
        }
        if (clearAfterOrder) {
            quantitySpnBuy.getEditor().setText("");
        }
        Platform.runLater(() -> {
            txtCodeBuy.requestFocus();
            txtCodeBuy.selectAll();
        });
    }

    @FXML
    public void orderSell() {
        if (!validSell()) {
            return;
        }
        CcsFundAccount fundAcc = accMng.getFundAcc(cmbAcct.getEditor().getText());
        SecAccount secAcc = accMng.getSecAcc(cmbSecAcct.getEditor().getText(), "");
        if (!alert.check(fundAcc != null && secAcc != null, Alert.AlertType.WARNING, "资金账号或证券账号无效")) {
            return;
        }
        CcsSingleEntrust en = ef.createCcsSingle(fundAcc.getExtAccntId(), secAcc.getExtSecAccntId());
        en.setSide('2');
        en.setQuantity(ccsModel.getCountSell());
        en.setMarket(mktItem.getRefItem().getMarket());
        en.setSecType(mktItem.getRefItem().getType());
        en.setOrderType('2');
        en.setPrice(ccsModel.getPriceSell());
        en.setSec(mktItem.getRefItem().getCode());
        en.setAppID("010");

        // The sell loop runs on the calling thread (the FX
        // thread), so the dialog blocks until every slice is submitted.
        long left = ccsModel.getCountSell();
        int successed = 0;
        int failed = 0;
        if (autoSlice) {
            // Uses the same slicing as the buy side, for example 250 with slices of 100 sends 100,
            // 100 and 50, and a failed slice is counted but not sent again.
            while (left > 0) {
                try {
                    if (left > sliceCountMax) {
                        en.setQuantity(sliceCountMax);
                        left = left - sliceCountMax;
                        en.submit();
                    } else {
                        en.setQuantity(left);
                        left = 0;
                        en.submit();
                    }
                } catch (MException e) {
                    e.printStackTrace();
                    failed++;
                    continue;
                }
                successed++;
            }
            alert.check(setTips.getOrderTips() == false, Alert.AlertType.INFORMATION,
                    "下单提交成功 " + successed + "笔，失败 " + failed + "笔");
        } else {
            try {
                en.submit();
            } catch (MException e) {
                e.printStackTrace();
                alert.check(setTips.getOrderTips() == false, Alert.AlertType.ERROR, "下单提交失败: " + e.getMessage());
                return;
            }
            alert.check(setTips.getOrderTips() == false, Alert.AlertType.INFORMATION, "下单提交成功");
        }
        // Unlike orderBuy, the sell side leaves focus where it is after ordering.
        if (clearAfterOrder) {
            quantitySpnSell.getEditor().setText("");
        }
    }
}
