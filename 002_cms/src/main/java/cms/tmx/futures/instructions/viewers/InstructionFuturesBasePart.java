/*
 * A JavaFX controller for a futures order-entry panel: a contract-code field with suggestions,
 * price and count spinners, open/close and buy/sell buttons, buy and sell order-book tables, and
 * an account-allocation table, all bound to an injected model and a user-preference model. A code
 * change flows from the auto-completion binding through onSecurityChange and doChange, which set
 * the market item's contract, clear price and count, apply any pending position event and fill a
 * default price. Every order button runs valid(), then orderConfirm() (price-cage check and
 * optional confirmation dialog), then order(), which submits through the model and reports success
 * and failure counts. A listener on unfinished orders writes the remaining quantity of the user's
 * own orders into each order-book level. initialize() must run after injection, because it reads
 * the model's market item before registering any listener.
 */
package cms.tmx.futures.instructions.viewers;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.SecFilter;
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
import cms.tmx.data.utils.FuturePriceCell;
import cms.tmx.data.utils.HandicapCountCell;
import cms.tmx.data.utils.HandicapOrderCell;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.futures.instructions.models.InstructionFuturesBaseModel;
import cms.tmx.futures.instructions.models.UserPreCtrlFutures;
import cms.tmx.futures.models.CtpAccountDistribution;
import cms.tmx.futures.views.FuturesEntrustConfirmDialog;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.query.current.models.CtpUnfinishedOrderModel;
import cms.tmx.trade.entrust.FutureSingleEntrust;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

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
 * Holds no trading logic of its own: it wires controls to InstructionFuturesBaseModel and
 * UserPreCtrlFutures, and exposes protected hooks (doAction, getSymbol, setPrePrice, the bind
 * methods and the key handlers) that a subclass can override.
 */
public class InstructionFuturesBasePart extends MxPart {

	// *********** HandicapInfo盘口报价表 ***********//
	@FXML
	private TableView<HandicapInfo> tableSell;

	@FXML
	private TableView<HandicapInfo> tableBuy;

	@FXML
	private TableColumn<String, String> colSellIndex;

	@FXML
	private TableColumn<String, String> colBuyIndex;

	@FXML
	private TableColumn<HandicapInfo, String> colSellPrice;

	@FXML
	private TableColumn<HandicapInfo, String> colBuyPrice;

	@FXML
	private TableColumn<HandicapInfo, Number> colSellCount;

	@FXML
	private TableColumn<HandicapInfo, Number> colBuyCount;

	@FXML
	private TableColumn<HandicapInfo, Number> colSellOrder;

	@FXML
	private TableColumn<HandicapInfo, Number> colBuyOrder;

	// *********** section 1 代码/名称/价格/下单 ************//

	@FXML
	protected TextField txtCode;
	@FXML
	private Label lbName;

	@FXML
	protected ComboBox<MxNode> cmbHedgeType;

	@FXML
	protected ComboBox<MxNode> cmbPriceType;

	@FXML
	protected ComboBox<MxNode> cmbPriceTypeLimited;

	@FXML
	protected ComboBox<MxNode> cmbPriceTypeBidAsk;

	@FXML
	protected Spinner<Double> priceSpn;

	@FXML
	protected Spinner<Integer> countSpn;

	@FXML
	protected ComboBox<MxNode> countStg;

	@FXML
	private HBox hboxCounts;
	@FXML
	private Label lbCountOne;
	@FXML
	private Label lbCountTwo;
	@FXML
	private Label lbCountThree;
	@FXML
	private Label lbCountFour;

	@FXML
	private GridPane pane2sty;

	@FXML
	private GridPane pane4sty;

	@FXML
	private GridPane pane1sty;

	/**
	 * Stored and exposed only through isApprove/setApprove; nothing else in this class reads it.
	 */
	private boolean isApprove = false;

	/**
	 * Stored and exposed only through isExecution/setExecution; nothing else in this class reads
	 * it.
	 */
	private boolean isExecution = false;

	@FXML
	protected Button btnOrder;

	@FXML
	protected Button openBuy;
	@FXML
	protected Button closeBuy;
	@FXML
	protected Button openSell;
	@FXML
	protected Button closeSell;

	@FXML
	protected Button buyIn2Sty;

	@FXML
	protected Button sellIn2Sty;

	// *********** section 2 现价/涨停价/跌停/买卖方式 ************//
	@FXML
	private Label lbNowPrice;
	@FXML
	private Label lbRate;
	@FXML
	private Label lbUpLimit;
	@FXML
	private Label lbDownLimit;

	// *********** section 3 资金分配 ************//
	@FXML
	protected ComboBox<MxNode> cmbDist;

	@FXML
	protected TableView<CtpAccountDistribution> tableAcct;

	@FXML
	protected TableColumn<CtpAccountDistribution, Boolean> checkBoxCol;

	@FXML
	private TableColumn<CtpAccountDistribution, CtpFundAccount> accountCol;

	@FXML
	private TableColumn<CtpAccountDistribution, Number> colDynBenefit;
	
	@FXML
	private TableColumn<CtpAccountDistribution, Number> availableCol;

	@FXML
	private TableColumn<CtpAccountDistribution, Number> weightCol;

	/** 数量 **/
	@FXML
	private TableColumn<CtpAccountDistribution, Number> amountCol;

	/** 放空 **/
	@FXML
	private TableColumn<CtpAccountDistribution, Number> shortCountCol;

	@FXML
	private TableColumn<CtpAccountDistribution, String> brokerNameCol;

	/** 放多 **/
	@FXML
	private TableColumn<CtpAccountDistribution, Number> longCountCol;

	/** 可多 **/
	@FXML
	private TableColumn<CtpAccountDistribution, Number> canCloseLong;

	/** 可空 **/
	@FXML
	private TableColumn<CtpAccountDistribution, Number> canCloseShort;

	@Inject
	protected IRefDataMng refMng;

	@Inject
	private UserPreOrderTips setTips;

	@Inject
	protected InstructionFuturesBaseModel model;

	@Inject
	protected UserPreCtrlFutures preModel;

	@Inject
	protected MxAlert alert;

	@Inject
	protected DialogFactory df;

	@Inject
	protected MEventService es;

	/**
	 * The model's market item, assigned in initialize(). The order-book tables, the price labels,
	 * the custom cells and the unfinished-order count all read this same instance.
	 */
	protected MarketItem mktItem;

	/**
	 * Suggestion source for txtCode. It is seeded with "FUT" items in initControls and fully
	 * replaced whenever the reference data changes.
	 */
	private SecSuggest spCode = new SecSuggest(); // 代码联想

	/**
	 * Controls priceSpn. onRefChange resets its unit and scale from each new contract.
	 */
	private DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 3);

	/**
	 * Controls countSpn.
	 */
	private IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 1);

	private static final Logger logger = LogManager.getLogger(InstructionFuturesBasePart.class);

	/**
	 * Set by the four open/close handlers before validation and passed to getPreOrderList and
	 * getSymbol. orderBuy and orderSell leave it as it is, so they reuse the last value, or "" if
	 * none has been set yet.
	 */
	protected String orderType = "";

	/**
	 * True while a position event from ctpSetCode still waits for the code change to finish.
	 * doChange consumes it once and clears it.
	 */
	private boolean isPstEvent = false;

	/**
	 * Becomes true once setPrePrice has put in a non-zero default price, which stops later calls
	 * from overwriting the user's price. doChange resets it whenever the new contract is valid.
	 */
	protected boolean priceSettle = false;

	/**
	 * The last position event received by ctpSetCode, read by doChange when isPstEvent is set.
	 */
	private MEvent pstEvent = new MEvent();

	private SecConverter secCvt;

	/**
	 * Passed to model.getPreOrderList when the order list is built for confirmation.
	 */
	protected Instruction instruction;

	/**
	 * Buy label handed to the confirmation dialog; setBuySymbol can replace it.
	 */
	private String buySymbol = "买入";

	/**
	 * Sell label handed to the confirmation dialog; setSellSymbol can replace it.
	 */
	private String sellSymbol = "卖出";

	/**
	 * Prefix for the result message in order() and for the dialog title. When empty, the title
	 * becomes "下单确认"; otherwise it is the prefix followed by "确认".
	 */
	private String confirmSymbol = "";

	/**
	 * Used only as the class whose resource path getFXMLLocation falls back to.
	 */
	@Inject
	private LoadPartModel load;

	@Inject
	protected IUIService uiService;

	/** 未成交模型 **/
	@Inject
	private CtpUnfinishedOrderModel unfinishedModel;

	/** 线程池 **/
	@Inject
	private ExecutorService exe;

	/**
	 * When the parent lookup returns null, this looks up "<direct superclass simple name>.fxml"
	 * relative to LoadPartModel's class. For a subclass Foo of this part, it resolves
	 * "InstructionFuturesBasePart.fxml", so subclasses reuse this layout.
	 */
	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		if (url == null) {
			url = (load.getClass().getResource(new StringBuilder(getClass().getSuperclass().getSimpleName())
					.append(".fxml").toString()));
		}
		return url;
	}

	/** 未成交委托，按合约代码分组 **/
	public Map<String, List<CtpOrder>> map;

	/**
	 * The public map field above is null until this listener first runs. It runs on the FX thread,
	 * regroups all unfinished orders by instrument secId, then recounts the order-book levels. It
	 * fires on both market-item and unfinished-model changes. Because the field holds a strong
	 * reference, the weak wrappers registered below keep working for as long as this part is
	 * alive.
	 */
	private InvalidationListener listenerUnfinish = ob -> {
		Platform.runLater(() -> {
			List<CtpOrder> list = unfinishedModel.getList();
			map = list.stream().collect(Collectors.groupingBy(t -> t.getInstrument().getSecId()));
			MonitOnRefChange();
		});
	};

	/** 初始化监听 **/
	public void initListenerUnfinish() {
		// The listener is registered weakly, so the long-lived models do not keep this part
		// reachable.
		mktItem.changedProperty().addListener(new WeakInvalidationListener(listenerUnfinish));
		unfinishedModel.changedProperty().addListener(new WeakInvalidationListener(listenerUnfinish));
		// 未成交记录为空时查询一遍
		if (unfinishedModel.getList().size() == 0) {
			exe.execute(() -> {
				unfinishedModel.query();
			});
		}
	}

	/** 按未成交委托统计盘口各档的挂单量 **/
	private void MonitOnRefChange() {
		// Skips the work when there is no contract, when the typed code differs from the
		// contract's code, or when the code is empty. The null check must come first, because the
		// later checks dereference the ref item.
		if (mktItem.getRefItem() == null || !(txtCode.getText().equals(mktItem.getRefItem().getCode()))
				|| mktItem.getRefItem().getCode().isEmpty()) {
			return;
		}
		// The map is keyed by instrument secId but read with the contract code, so a level is
		// counted only when those two strings are equal.
		List<CtpOrder> orders = map.get(mktItem.getRefItem().getCode());
		// Each sell level is reset to 0 first, so stale counts disappear. It then accumulates the
		// remaining quantity (orderQty minus cumQty) of every order at exactly the same price.
		// Example: at 3500, orders (5 total, 2 filled) and (3 total, 0 filled) give 3 + 3 = 6.
		for (HandicapInfo info : mktItem.getListSellHandicap()) {
			info.setOrder(0);
			if (orders == null || orders.isEmpty()) {
				continue;
			}
			for (CtpOrder order : orders) {
				if (order.getPrice() == info.getPrice()) {
					int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
					info.setOrder(count);
				}
			}
		}
		// The same reset-and-sum is applied to the buy levels with the same order list.
		for (HandicapInfo info : mktItem.getListBuyHandicap()) {
			info.setOrder(0);
			if (orders == null || orders.isEmpty()) {
				continue;
			}
			for (CtpOrder order : orders) {
				if (order.getPrice() == info.getPrice()) {
					int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
					info.setOrder(count);
				}
			}
		}
	}

	/**
	 * Order matters here: mktItem must be set before initListenerUnfinish and the listeners that
	 * dereference it. The user preferences are loaded before the controls, tables and account
	 * table are built. The two event subscriptions made here are removed in close().
	 */
	@FXML
	public void initialize() {
		mktItem = model.getMI();
		// 初始化监听
		initListenerUnfinish();

		// 刷新行情显示
		mktItem.refItemProperty().addListener((InvalidationListener) ob -> {
			onRefChange();
		});
		// 查询合约代码
		refMng.changedProperty().addListener((InvalidationListener) ob -> {
			// Replaces all suggestions with the current "FUT" items every time the reference data
			// changes.
			Collection<RefItem> list = refMng.getItems(new String[] { "FUT" });
			spCode.setAllSuggestions(list);
		});

		// 用户设置初始化
		initUserPre();
		// 界面初始化
		initControls();
		// 行情表初始化
		createMarketTable();
		// 资金列表初始化
		createAcctTab();

		// 监听来自 MEvent 点击持仓的操作
		es.subscribe(MxDict.CTPTRADE_PANEL_SET_CODE, ctpSetCode);

		mktItem.changedProperty().addListener((InvalidationListener) ob -> {
			onMktItemChange();
		});

		es.subscribe(MxTopic.INPUT_CTP_FUTURE_TRADE, handler);
	}

	/**
	 * Unsubscribes both handlers registered in initialize, so the event service no longer calls
	 * into this disposed part.
	 */
	@PreDestroy
	private void close() {
		// 取消接收 MEvent
		es.unSubscribe(MxDict.CTPTRADE_PANEL_SET_CODE, ctpSetCode);
		es.unSubscribe(MxTopic.INPUT_CTP_FUTURE_TRADE, handler);
	}

	/**
	 * Builds the entry controls. For the code field, price spinner, count spinner and combo boxes,
	 * the model properties are the source of truth, bound bidirectionally or through MxBindings
	 * bridges.
	 */
	private void initControls() {

		// 'of' is an injected field declared further down; injection completes before initialize
		// calls this.
		secCvt = of.create(SecConverter.class);
		spCode.addPossibleSuggestions(refMng.getItems(new String[] { "FUT" }));
		// On each completed code change, onSecurityChange runs first. All three tables are then
		// refreshed, so cells that read mktItem redraw against the new contract.
		Search.bindAutoCompletion(txtCode, spCode, secCvt).changedProperty().addListener(
				(ChangeListener<String>) (ob, oldV, newV) -> {
					onSecurityChange();
					tableBuy.refresh();
					tableSell.refresh();
					tableAcct.refresh();
				});

		// 过滤非法字符
		txtCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 6)));
		// 合约代码按键事件
		txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			codeKeyPress(event);
		});

		txtCode.focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> {
			loseFocus(newV);
		});

		// The model's security property drives txtCode both ways, so setText calls elsewhere in
		// this class also update the model.
		txtCode.textProperty().bindBidirectional(model.securityProperty());
		// 合约名称
		lbName.textProperty().bindBidirectional(model.nameProperty());
		TooltipUtil.bind(lbName);

		// 投保类型
		cmbHedgeType.setItems(model.getHedgeType().getNodes());
		cmbHedgeType.valueProperty().bindBidirectional(model.hedgeTypeProperty());

		// 价格类型
		cmbPriceType.setItems(model.getPriceStg().getNodes());
		cmbPriceType.valueProperty().bindBidirectional(model.priceStgProperty());
		// Every price-type change calls checkPriceType, which also clears the price editor.
		cmbPriceType.valueProperty().addListener((InvalidationListener) ob -> {
			checkPriceType(); // 切换叫价和双边报价下拉框
		});

		// 叫价方式
		cmbPriceTypeLimited.setItems(model.getPriceTypeLimitedStg().getNodes());
		cmbPriceTypeLimited.valueProperty().bindBidirectional(model.priceTypeLimitedStgProperty());
		cmbPriceTypeLimited.valueProperty().addListener((ChangeListener<MxNode>) (ob, old, now) -> {
			onPriceTypeLimitedChange(now);
		});

		// 双边报价
		cmbPriceTypeBidAsk.setItems(model.getPriceTypeBidAskStg().getNodes());
		cmbPriceTypeBidAsk.valueProperty().bindBidirectional(model.priceTypeBidAskStgProperty());

		// 价格
		ctrlPrice.ctrl(priceSpn);
		// The disable binding is installed before the text binding. The editor text is then
		// blanked, so no price shows until the user or setPrePrice supplies one.
		priceDisableBind();
		MxBindings.bindSD(priceSpn.getEditor().textProperty(), model.priceProperty());
		priceSpn.getEditor().setText("");

		priceVisibleBind();
		// This listener ignores the new focus value, so the account distribution recomputes on
		// both focus gain and focus loss.
		priceSpn.focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> {
			priceLoseFocus(newV);
		});
		// 价格输入框按键事件
		priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			priceKeyPress(event);
		});

		priceSpn.getEditor().setOnMouseClicked(event -> {
			preModel.selectTwoOrAllPriceDecimal();
		});

		// A separate listener on the editor itself pushes the model price back into the spinner on
		// focus loss; see pricelLoseFocus.
		priceSpn.getEditor().focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> {
			pricelLoseFocus(newV);
		});

		// Reformats the editor when the model price changes, but only for a valid contract and
		// only while the editor is not focused, so the user's typing is not overwritten. For a
		// scale-0 contract, 3500.0 is written as the text "3500"; otherwise the value factory
		// formats it.
		model.priceProperty().addListener((ChangeListener<Number>) (observ, old, now) -> {

			if (model.isValidRef()) {
				if (!priceSpn.getEditor().isFocused()) {
					double price = model.getPrice();
					int scale = getValidRef().getScale();
					if (0 == scale) {
						priceSpn.getEditor().setText(String.valueOf((int) price));
						model.setPrice(price);
					} else {
						model.setPrice(price);
						priceSpn.getValueFactory().setValue(price);
					}
				}
			}
		});

		SpinnerUtils.arrowsStyle(priceSpn);
		SpinnerUtils.arrowsStyle(countSpn);

		// 数量
		ctrlCount.ctrl(countSpn);
		// 需要绑定
		countDisableBind();

		// Bridges the editor's text to the model's integer count property.
		MxBindings.bindSI(countSpn.getEditor().textProperty(), model.countProperty());
		countSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			quantityKeyPress(event);
		});
		countSpn.getEditor().setOnMouseClicked(event -> {
			countSpn.getEditor().selectAll();
		});

		countStg.setItems(model.getCountStg().getNodes());
		countStg.valueProperty().bindBidirectional(model.countStgProperty());
		hboxCounts.visibleProperty().bind(Bindings.createBooleanBinding(() -> model.getCountStg().is("1"),
				model.countStgProperty()));

		// TAB moves through the buttons in a fixed order: openBuy, closeSell, closeBuy, openSell,
		// then back to txtCode. ENTER on any of these buttons places its order.
		openBuy.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			openBuyKeyPress(event);
		});
		closeBuy.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			closeBuyKeyPress(event);
		});
		openSell.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			openSellKeyPress(event);
		});
		closeSell.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			closeSellKeyPress(event);
		});
		buyIn2Sty.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			buyKeyPress(event);
		});
		sellIn2Sty.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			sellKeyPress(event);
		});
		// Buy-side buttons are styled red and sell-side buttons blue.
		CssUtils.addStyleClass(openBuy, "btnRed");
		CssUtils.addStyleClass(closeBuy, "btnRed");
		CssUtils.addStyleClass(buyIn2Sty, "btnRed");
		CssUtils.addStyleClass(openSell, "btnBlue");
		CssUtils.addStyleClass(closeSell, "btnBlue");
		CssUtils.addStyleClass(sellIn2Sty, "btnBlue");

	}

	/**
	 * The auto-completion binding leaves the chosen RefItem in the field's user data. Any other
	 * value, including null, is passed on as no contract.
	 */
	protected void onSecurityChange() {
		RefItem refItem = null;
		Object obj = txtCode.getUserData();
		if (obj instanceof RefItem) {
			refItem = RefItem.class.cast(obj);
		}

		doChange(refItem);
	}

	/**
	 * Sets the contract on the market item first, so the model and the preference model react to
	 * the new contract. It clears count and price, and normalises the field text to the contract
	 * code with the caret placed at the end.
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
		// Marks the code as invalid only after at least six characters have been typed with no
		// matching contract. Example: "AB1234" with no match shows "无效代码".
		if (txtCode.getText().length() >= 6 && refItem == null) {
			check();
		}
		// Applies a position event that ctpSetCode deferred. It sets the count, focuses closeSell
		// for side "1" or closeBuy for side "2", selects price type "50", picks the event's hedge
		// flag and preselects the account.
		if (isPstEvent) {
			isPstEvent = false;
			model.setCount(pstEvent.getInt(MxDict.COUNT));
			if (pstEvent.getStr(MxDict.SIDE_SELL).equals("1")) {
				closeSell.requestFocus();
			} else if (pstEvent.getStr(MxDict.SIDE_SELL).equals("2")) {
				closeBuy.requestFocus();
			}
			cmbPriceType.getSelectionModel().select(model.getPriceStg().getNode("50"));
			cmbHedgeType.getSelectionModel().select(model.getHedgeType().getNode(pstEvent.getStr("hedgeFlag")));
			model.setPstAcct(pstEvent.getStr(MxDict.SEC_ACCOUNT), pstEvent.getStr(MxDict.T_MARKET));
		}
		// Resetting priceSettle lets setPrePrice fill in a default for the new contract.
		if (model.isValidRef()) {
			priceSettle = false;
			setPrePrice();
		}
	}

	/** 设置价格默认值 **/
	protected void setPrePrice() {
		// Leaves the price alone if one is already set, if the spinner is disabled or if a default
		// was already applied. With a valid contract of scale 0, a default of 3500.0 is written as
		// "3500". A default of 0 leaves priceSettle false, so a later call can try again.
		if (model.getPrice() > 0 || priceSpn.isDisabled() || priceSettle) {
			return;
		}
		double price = preModel.getDefPrice();
		if (model.isValidRef()) {
			int scale = getValidRef().getScale();
			if (0 == scale) {
				priceSpn.getEditor().setText(String.valueOf((int) price));
				model.setPrice(price);
			} else {
				model.setPrice(price);
				priceSpn.getValueFactory().setValue(price);
			}
		}
		if (model.getPrice() != 0) {
			priceSettle = true;
		}
	}

	/**
	 * orderType must be set before valid() and orderConfirm(), because getPreOrderList reads it.
	 */
	@FXML
	protected void orderOpenBuy() {
		setOrderType("order_open_buy");
		if (valid() && orderConfirm()) {
			order();
		}
	}

	@FXML
	protected void orderOpenSell() {
		setOrderType("order_open_sell");
		if (valid() && orderConfirm()) {
			order();
		}
	}

	@FXML
	protected void orderCloseBuy() {
		setOrderType("order_close_buy");
		if (valid() && orderConfirm()) {
			order();
		}
	}

	@FXML
	protected void orderCloseSell() {
		setOrderType("order_close_sell");
		if (valid() && orderConfirm()) {
			order();
		}
	}

	/**
	 * Does not set orderType, so the previous order type carries over.
	 */
	@FXML
	protected void orderBuy() {
		if (valid() && orderConfirm()) {
			order();
		}
	}

	@FXML
	protected void orderSell() {
		if (valid() && orderConfirm()) {
			order();
		}
	}

	/**
	 * Goes through the same validate–confirm–submit path as the other buttons.
	 */
	@FXML
	private void orderApprove() {
		countSpn.getEditor();
		if (valid() && orderConfirm()) {
			order();
		}
	}

	/**
	 * doAction returns one Boolean per submitted order. Example: [true, true, false] produces an
	 * ERROR message "提交成功2笔 失败1笔"; all true produces an INFORMATION message. Whether the message
	 * appears depends on alert.check with the negated order-tips setting. After a success, a
	 * failure or any exception, the count may be cleared and the part is laid out again.
	 */
	protected void order() {
		try {
			ObservableList<Boolean> listCont = doAction();

			// 有失败的笔数时按错误提示
			if (listCont.filtered(each -> (!each)).size() > 0) {
				alert.check(!setTips.getOrderTips(), AlertType.ERROR,
						confirmSymbol + "提交成功" + listCont.filtered(each -> (each)).size() + "笔" + " " + "失败"
								+ listCont.filtered(each -> (!each)).size() + "笔");
			} else {
				alert.check(!setTips.getOrderTips(), AlertType.INFORMATION,
						confirmSymbol + "提交成功" + listCont.filtered(each -> (each)).size() + "笔"+ " " + "失败"
								+ listCont.filtered(each -> (!each)).size() + "笔");
			}

		} catch (MException e) {
			logger.error(e.getMessage(), e);
			alert.alert(AlertType.ERROR, e.getMessage());

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}
		// 处理清空选项
		clearCountCheck();
		layout();
	}

	/**
	 * Hook that submits the orders; the default implementation submits through the model.
	 */
	protected ObservableList<Boolean> doAction() throws Exception, MException {
		return model.submit();
	}

	/**
	 * Clears the count only when the clear-after-order preference is on and the count strategy is
	 * "1". Other strategies keep their count.
	 */
	private void clearCountCheck() {
		if (preModel.isClearAfterOrder()) {
			switch (model.getCountStg().getRaw()) {
			case "1":
				// 清空
				model.setCount(0L);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Checks run in order and stop at the first failure, which shows a warning: code entered,
	 * price valid, count > 0, then at least one selected account row.
	 */
	protected boolean valid() {

		// 证券代码验证
		String tip1 = "请输入代码";
		if (!alert.check(!StringUtils.isEmpty(txtCode.getText()), AlertType.WARNING, tip1)) {
			return false;
		}

		// 价格校验
		if (!priceValid()) {
			return false;
		}

		// 委托数量
		String tip2 = "未输入数量";
		if (!alert.check(model.getCount() > 0, AlertType.WARNING, tip2)) {
			return false;
		}

		// 账户选择
		String tip3 = "未选择账户";
		if (!alert.check(model.getAccDis().getAccList().filtered(each -> (each.isSelected())).size() > 0,
				AlertType.WARNING, tip3)) {
			return false;
		}

		return true;
	}

	/**
	 * A price is required only for limit pricing that is not unlimited. In that case it must be >
	 * 0.
	 */
	protected boolean priceValid() {
		String tip3 = "未输入价格";
		if (!alert.check(!model.isLimitPrice() || model.isUnlimited() || model.getPrice() > 0, AlertType.WARNING,
				tip3)) {
			return false;
		}
		return true;
	}

	// 由子类重写
	protected void getSymbol(FuturesEntrustConfirmDialog obj, String type) {

	}

	/**
	 * Refreshes the close-today flag from the preferences before building the order list, so a
	 * preference change takes effect on the next order. Any exception is logged and shown, and the
	 * result is false.
	 */
	private boolean orderConfirm() {

		try {
			model.setCloseToday("1".equals(preModel.getClose()));
			List<FutureSingleEntrust> orderList = model.getPreOrderList(instruction, orderType);

			// 价格笼子：委托价与现价偏差超过设置值时禁止下单
			if (preModel.isEnablePriceCage() != null && preModel.isEnablePriceCage() && ("0"
					.equals(model.getAccDis().getInstructType())
					|| "4".equals(model.getAccDis().getInstructType()))) {
				for (FutureSingleEntrust fse : orderList) {
					// 现价为0的情况下无法计算，跳过偏差检查
					if (model.getMI().getNowPrice() == 0) {
						alert.alert(AlertType.WARNING, "该合约当前价为0,无法计算偏差值");
						// With a zero current price, a warning is shown and checking stops. The
						// order is not rejected: the code continues to the dialog step.
						break;
					}
					double qualifiedValue = Math
							.abs((fse.getPrice() - model.getMI().getNowPrice()) / model.getMI().getNowPrice()) * 100;
					// 偏差为0时不检查
					if (qualifiedValue != 0) {
						if (qualifiedValue > preModel.getQualifiedValue()) {
							alert.alert(AlertType.ERROR, "委托价与当前价偏差超过设置值");
							return false;
						}
					}
				}
			}

			// Without the confirm-before-order preference, the order proceeds with no dialog.
			if (!preModel.isPopBeforeOrder()) {
				return true;
			}

			FuturesEntrustConfirmDialog obj = of.create(FuturesEntrustConfirmDialog.class);
			obj.setPriceTypeLimitedStg(model.getPriceTypeLimitedStg());
			// 按指令类型设置确认框模式
			if ("0".equals(model.getAccDis().getInstructType())
					|| "4".equals(model.getAccDis().getInstructType())) {
				obj.setExecution(true);
			} else {
				obj.setInstruction(true);
			}
			// The warning flag is set only when the model holds an instruction, and then only if
			// that instruction is not frozen.
			if (model.getInstruction() != null) {
				obj.setShowWarning(!model.getInstruction().isFrozen());
			}
			obj.setInstructionType(model.getAccDis().getInstructType());
			obj.setRefItem(mktItem.getRefItem());
			obj.setPriceStg(model.getPriceStg());
			obj.setPriceTypeBidAskStg(model.getPriceTypeBidAskStg());
			obj.setList(orderList);

			// The getSymbol hook runs only for instruct types "1", "2" and "3".
			if ("1".equals(model.getAccDis().getInstructType())
					|| "2".equals(model.getAccDis().getInstructType())
					|| "3".equals(model.getAccDis().getInstructType())) {
				getSymbol(obj, orderType);
			}
			
			obj.setBuySymbol(getBuySymbol());

			obj.setSellSymbol(getSellSymbol());

			MxDialog dialog = df.create(obj,
					StringUtils.isEmpty(confirmSymbol) ? "下单确认" : confirmSymbol + "确认");
			// Only an OK result confirms the order; closing or cancelling the dialog returns
			// false.
			return dialog.launch() == ButtonType.OK;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}

		return false;
	}

	/**
	 * Called after every ENTER-triggered order, so the next order starts from the price field.
	 */
	private void priceFocus() {
		priceSpn.requestFocus();
		preModel.selectTwoOrAllPriceDecimal();
	}

	/**
	 * TAB and ENTER move to the price field under limit pricing, otherwise to the count with its
	 * text selected. Consuming the event stops default focus traversal.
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
	 * Moves to the count only when the count strategy is "1". Otherwise focus stays in the price
	 * field, but the key is still consumed.
	 */
	private void priceKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
			if (countStg.getValue().getRaw().equals(String.valueOf("1"))) {
				countSpn.requestFocus();
				countSpn.getEditor().selectAll();
			}
			key.consume();
		}
	}

	/**
	 * Protected, so a subclass can change where focus goes after the count.
	 */
	protected void quantityKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
			openBuy.requestFocus();
			key.consume();
		}
	}

	/**
	 * ENTER submits the order, then returns focus to the price field, whatever the outcome.
	 */
	private void openBuyKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode()) {
			closeSell.requestFocus();
			key.consume();
		} else if (KeyCode.ENTER == key.getCode()) {
			orderOpenBuy();
			priceFocus();
			key.consume();
		}
	}

	private void closeSellKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode()) {
			closeBuy.requestFocus();
			key.consume();
		} else if (KeyCode.ENTER == key.getCode()) {
			orderCloseSell();
			priceFocus();
			key.consume();
		}
	}

	private void closeBuyKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode()) {
			openSell.requestFocus();
			key.consume();
		} else if (KeyCode.ENTER == key.getCode()) {
			orderCloseBuy();
			priceFocus();
			key.consume();
		}
	}

	private void openSellKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode()) {
			txtCode.requestFocus();
			key.consume();
		} else if (KeyCode.ENTER == key.getCode()) {
			orderOpenSell();
			priceFocus();
			key.consume();
		}
	}

	private void buyKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode()) {
			buyIn2Sty.requestFocus();
			key.consume();
		} else if (KeyCode.ENTER == key.getCode()) {
			orderBuy();
			priceFocus();
			key.consume();
		}
	}

	private void sellKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode()) {
			sellIn2Sty.requestFocus();
			key.consume();
		} else if (KeyCode.ENTER == key.getCode()) {
			orderSell();
			priceFocus();
			key.consume();
		}
	}

	/**
	 * The focus value is ignored; the account distribution always recomputes from the current
	 * price.
	 */
	private void priceLoseFocus(Boolean newV) {
		model.getAccDis().onPriceChange();
	}

	/**
	 * Rebinds the price labels to the new contract's scale and updates the price spinner's unit
	 * and scale. The price-type check, which clears the price editor, runs only for a contract
	 * with a non-empty name.
	 */
	private void onRefChange() {
		if (mktItem.getRefItem() == null) {
			return;
		}

		TradeBindings.ctpPriceBinding(lbNowPrice.textProperty(), mktItem.nowPriceProperty(),
				mktItem.getRefItem().scaleProperty());
		TradeBindings.ctpPriceBinding(lbUpLimit.textProperty(), mktItem.upLimitPriceProperty(),
				mktItem.getRefItem().scaleProperty());
		TradeBindings.ctpPriceBinding(lbDownLimit.textProperty(), mktItem.downLimitPriceProperty(),
				mktItem.getRefItem().scaleProperty());

		if (mktItem.getRefItem() != null && !mktItem.getRefItem().getName().equals("")) {
			checkPriceType();
		}

		ctrlPrice.getVF().setUnit(mktItem.getRefItem().getPriceUnit());
		ctrlPrice.setScale(mktItem.getRefItem().getScale());
	}

	/**
	 * On each market change in bid/ask price mode, the model recomputes the price from the new
	 * quotes. The table layout is deferred to the FX queue.
	 */
	protected void onMktItemChange() {
		if (model.isBidAskPrice()) {
			model.setBidAskPrice();
		}
		Platform.runLater(() -> {
			tableBuy.layout();
			tableSell.layout();
		});
	}

	// 创建盘口表格
	private void createMarketTable() {
		// Clicking a price label copies that price into the order through setPrice.
		lbNowPrice.setOnMouseClicked(event -> setPrice(mktItem.getNowPrice()));

		lbUpLimit.setOnMouseClicked(event -> setPrice(mktItem.getUpLimitPrice()));

		lbDownLimit.setOnMouseClicked(event -> setPrice(mktItem.getDownLimitPrice()));

		MxBindings.bindVisible(lbNowPrice, mktItem.clearProperty().not());
		MxBindings.bindVisible(lbRate, mktItem.clearProperty().not());
		MxBindings.bindVisible(lbUpLimit, mktItem.clearProperty().not());
		MxBindings.bindVisible(lbDownLimit, mktItem.clearProperty().not());

		CssUtils.makeRise(lbUpLimit);
		CssUtils.makeFall(lbDownLimit);

		MxBindings.percentBinding(lbRate.textProperty(), mktItem.pctProperty(), 2);

		// On each change of the percentage, the colours are recomputed: the current price against
		// the previous settlement price, and the percentage by its own sign.
		mktItem.pctProperty().addListener(obs -> {
			CssUtils.checkPrice(lbNowPrice, mktItem.getPreSettlementPrice(), mktItem.getNowPrice());
			CssUtils.checkPct(lbRate, mktItem.pctProperty().getValue());
		});

		// A buy row is labelled "买" plus the Chinese numeral of its position + 1, so the first row
		// is level one.
		colBuyIndex.setCellValueFactory(cellData -> {
			return new ReadOnlyStringWrapper(String.valueOf(new StringBuilder("买")
					.append(StringUtils.numToChinese(tableBuy.getItems().indexOf(cellData.getValue()) + 1))));
		});

		// Sell rows count down. The label is size − index, so with 5 rows the top row (index 0) is
		// labelled 卖五 and the bottom row 卖一, next to the buy table.
		colSellIndex.setCellValueFactory(cellData -> {
			return new ReadOnlyStringWrapper(String.valueOf(new StringBuilder("卖").append(StringUtils
					.numToChinese(tableSell.getItems().size() - tableSell.getItems().indexOf(cellData.getValue())))));
		});

		colSellPrice.setCellFactory(column -> new FuturePriceCell(mktItem));
		colSellCount.setCellFactory(column -> new HandicapCountCell(mktItem));

		colSellCount.setCellValueFactory(cellData -> {
			return cellData.getValue().countProperty();
		});
		colSellPrice.setCellValueFactory(cellData -> {
			return cellData.getValue().priceStrProperty();
		});
		colBuyPrice.setCellFactory(column -> new FuturePriceCell(mktItem));
		colBuyCount.setCellFactory(column -> new HandicapCountCell(mktItem));

		colBuyCount.setCellValueFactory(cellData -> {
			return cellData.getValue().countProperty();
		});
		colBuyPrice.setCellValueFactory(cellData -> {
			return cellData.getValue().priceStrProperty();
		});

		colSellOrder.setCellFactory(column -> new HandicapOrderCell(mktItem));

		colBuyOrder.setCellFactory(column -> new HandicapOrderCell(mktItem));

		colSellOrder.setCellValueFactory(cellData -> {
			return cellData.getValue().orderProperty();
		});

		colBuyOrder.setCellValueFactory(cellData -> {
			return cellData.getValue().orderProperty();
		});
		

		tableBuy.setItems(mktItem.getListBuyHandicap());
		// The sell table shows a sorted view in descending level index, so the highest sell level
		// is at the top.
		tableSell.setItems(
				mktItem.getListSellHandicap().sorted((h1, h2) -> h1.getIndex() > h2.getIndex() ? -1 : 1));

		tableBuy.setPlaceholder(new Label());
		tableSell.setPlaceholder(new Label());

		// Selecting a row in either book copies its price; see onItemSelected.
		tableBuy.getSelectionModel().selectedItemProperty().addListener(
				(ChangeListener<HandicapInfo>) (ob, old, now) -> onItemSelected(now));

		tableSell.getSelectionModel().selectedItemProperty().addListener(
				(ChangeListener<HandicapInfo>) (ob, old, now) -> onItemSelected(now));
	}

	/**
	 * The selection is cleared on a later FX pulse rather than inside the selection listener. This
	 * lets the same row be clicked again to reapply its price.
	 */
	protected void onItemSelected(HandicapInfo now) {
		if (now != null) {
			setPrice(now.getPrice());
			Platform.runLater(() -> {
				clearSelection();
			});
		}
	}

	private void clearSelection() {
		tableBuy.getSelectionModel().clearSelection();
		tableSell.getSelectionModel().clearSelection();
	}

	// 价格编辑框失去焦点时回写价格
	private void pricelLoseFocus(Boolean flag) {
		// On focus loss, the model price is written back into the value factory, replacing
		// whatever partial text was typed with the formatted value.
		if (!flag) {
			priceSpn.getValueFactory().setValue(model.getPrice());
		}
	}

	// txtCode 焦点事件
	private void loseFocus(Boolean flag) {

		// On focus loss with text present, the code is validated. On focus gain, the select-all is
		// deferred so it runs after the focus change completes.
		if (!flag && txtCode.getText().length() > 0) {
			check();
		} else if (flag) {
			Platform.runLater(() -> {
				txtCode.selectAll();
			});
		}
	}

	// 代码验证
	private void check() {
		// Marks the code invalid when there is no contract, its name is empty or the stop flag is
		// true. It never restores the name itself; the name binding to the model does that.
		RefItem ref = mktItem.getRefItem();
		if (ref == null || ref.getName().equals("") || mktItem.getStop().getValue()) {
			lbName.setText("无效代码");
		}
	}

	// 设置价格
	public void setPrice(double price) {
		// The spinner and the model price are set only under limit pricing that is not unlimited
		// and with price > 0. Otherwise the editor is cleared, except in bid/ask mode, where the
		// computed price is left untouched. Example: clicking a level whose price is 0 clears the
		// field.
		if (!model.isLimitPrice() || model.isUnlimited() || price <= 0) {
			if (model.isBidAskPrice()) {
				return;
			}
			priceSpn.getEditor().setText("");
		} else {
			priceSpn.getValueFactory().setValue(price);
			model.setPrice(price);
		}
	}

	private void checkPriceType() {
		// 价格类型改变的时候清空
		priceSpn.getEditor().clear();
		// Price type "50" shows the limited-price combo; every other value shows the bid/ask
		// combo.
		if (cmbPriceType.getValue().is("50")) {
			cmbPriceTypeLimited.setVisible(true);
			cmbPriceTypeBidAsk.setVisible(false);
		} else {
			cmbPriceTypeBidAsk.setVisible(true);
			cmbPriceTypeLimited.setVisible(false);
		}
	}

	/**
	 * Clears the price when node "3" is chosen. The null checks let a cleared value or a node
	 * without a "3" entry pass without change.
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
	 * The editor is visible only for price types "50" and "0".
	 */
	protected void priceVisibleBind() {
		priceSpn.getEditor().visibleProperty()
				.bind(Bindings.createBooleanBinding(
						() -> cmbPriceType.getValue().is("50") || cmbPriceType.getValue().is("0") ? true : false,
						cmbPriceType.valueProperty()));
	}

	/**
	 * Recomputed only when the price strategy or the limited-price strategy changes.
	 */
	protected void priceDisableBind() {
		priceSpn.disableProperty().bind(Bindings.createBooleanBinding(
				() -> !model.isLimitPrice() || model.isUnlimited(),
				model.priceStgProperty(), model.priceTypeLimitedStgProperty()));
	}

	/**
	 * Kept in step with the hboxCounts visibility binding, which uses the same strategy "1" test.
	 */
	protected void countDisableBind() {
		countSpn.disableProperty().bind(
				Bindings.createBooleanBinding(() -> !model.getCountStg().is("1"), model.countStgProperty()));
	}

	// 资金分配表单元格
	private class MoneyCell extends EditTableCell<CtpAccountDistribution> {
		/**
		 * Editable numeric cell with a fixed scale, used for the available-funds column with scale
		 * 2.
		 */
		MoneyCell(int scale) {
			super(scale);
		}
	}

	/**
	 * Delegates all rendering to EditTableCell; used for the weight column with scale 0.
	 */
	private class WeightCell extends EditTableCell<CtpAccountDistribution> {
		WeightCell(int scale) {
			super(scale);
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
		}
	}

	/**
	 * Read-only cell for the position columns. Its value is visible only while the model has a
	 * valid contract, re-evaluated when the security property changes. Each updateItem rebinds the
	 * same label, replacing the previous binding.
	 */
	private class PstCell extends TableCell<CtpAccountDistribution, Number> {
		private Label label = new Label();

		@Override
		public void updateItem(Number item, boolean empty) {
			if (!empty) {
				label.setText(String.valueOf(item));
				setGraphic(label);
				// 合约有效时才显示
				this.getGraphic().visibleProperty().bind(
						Bindings.createBooleanBinding(() -> model.isValidRef(), model.securityProperty()));

			} else {
				setGraphic(null);
			}
		}
	}

	// *********** 资金分配事件 *******************************//

	private void createAcctTab() {

		// The allocation strategy combo and the account rows both come from the model, so the
		// distribution logic and the table share the same list.
		cmbDist.setItems(model.getDistStg().getNodes());
		cmbDist.valueProperty().bindBidirectional(model.distStgProperty());

		TableUtils.isCheckBox(checkBoxCol);

		checkBoxCol.setCellValueFactory(cellData -> {
			return cellData.getValue().selectedProperty();
		});

		accountCol.setCellValueFactory(cellData -> {
			return cellData.getValue().ctpAccProperty();
		});

		brokerNameCol.setCellValueFactory(cellData -> {
			return cellData.getValue().getCtpAcc().brokerIdProperty();
		});
		
		// Dynamic benefit and available funds are read from the row's CTP account, not from the
		// distribution row itself.
		colDynBenefit.setCellValueFactory(cellData -> {
			return cellData.getValue().getCtpAcc().dynamicBenefitProperty();
		});
		colDynBenefit.setCellFactory(column->new DoubleTableCell());
		
		availableCol.setCellValueFactory(cellData -> {
			return cellData.getValue().getCtpAcc().availableProperty();
		});
		availableCol.setCellFactory(column -> new MoneyCell(2));
		
		weightCol.setCellValueFactory(cellData -> {
			return cellData.getValue().weightProperty();
		});
		weightCol.setCellFactory(column -> new WeightCell(0));

		amountCol.setCellValueFactory(cellData -> {
			return cellData.getValue().countProperty();
		});

		longCountCol.setCellValueFactory(cellData -> {
			return cellData.getValue().longCountProperty();
		});

		shortCountCol.setCellValueFactory(cellData -> {
			return cellData.getValue().shortCountProperty();
		});

		canCloseLong.setCellValueFactory(cellData -> {
			return cellData.getValue().canCloseLongProperty();
		});

		canCloseShort.setCellValueFactory(cellData -> {
			return cellData.getValue().canCloseShortProperty();
		});

		// The long, short, can-close-long and can-close-short columns all use PstCell, so all four
		// hide together when the contract is invalid.
		longCountCol.setCellFactory(column -> new PstCell());

		shortCountCol.setCellFactory(column -> new PstCell());

		canCloseLong.setCellFactory(column -> new PstCell());

		canCloseShort.setCellFactory(column -> new PstCell());

		tableAcct.setItems(model.getAccDis().getAccList());
		tableAcct.refresh();
		tableAcct.setPlaceholder(new Label());
		// The table is editable, but the available column is switched off. The rest of the editing
		// behaviour is left to the cell classes.
		tableAcct.setEditable(true);

		availableCol.setEditable(false);
		TableUtils.orgnizeClmWidth(tableAcct);
	}

	@FXML
	private void refresh() {
		model.getAccDis().refreshAll();
	}

	@FXML
	private void copy() {
		// Copies the account table's content together with its header row to the clipboard.
		TableUtils.copyContentWithHead(tableAcct, 1, 0);

	}

	@FXML
	public void exportExcel() {
		try {
			// Writes the account table to an Excel file under the title "账号查询". Failures are
			// logged and shown as an error alert.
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
	 * Maps an open/close flag to a label. 'O' is open in every case. XSGE contracts split 'C' (平昨)
	 * and 'T' (平今); other contracts only know 'C' (平仓). Example: 'T' on a non-XSGE contract gives
	 * "未定义".
	 */
	private String getOcName(int oc) {
		if (oc == 'O') {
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

	// 按档位取价格：±100 为涨跌停价，0 为现价，正数取买盘，负数取卖盘
	public double getPrice(int gear) {
		switch (gear) {
		case -100:
			return mktItem.getDownLimitPrice();
		case 0:
			return mktItem.getNowPrice();
		case 100:
			return mktItem.getUpLimitPrice();
		default:
			// A positive gear reads the buy list and a negative one the sell list, at position
			// |gear| − 1. Example: 2 gives the second buy level, −3 the third sell level. A gear
			// past the end of the list returns 0.
			boolean buy = gear > 0;
			int iGear = Math.abs(gear);
			if (buy && mktItem.getListBuyHandicap().size() > iGear - 1) {
				return mktItem.getListBuyHandicap().get(iGear - 1).getPrice();
			} else if (!buy && mktItem.getListSellHandicap().size() > iGear - 1) {
				return mktItem.getListSellHandicap().get(iGear - 1).getPrice();
			} else {
				return 0d;
			}
		}
	}

	/************************** 用户设置区 ********************************/

	// 接收外部传入的合约代码
	protected MEventHandler handler = evt -> {
		// Applies an external code on the FX thread. The text is set only if the focus request
		// succeeded, and the resulting code change then runs through the auto-completion binding.
		Object obj = evt.get("code");
		if (obj instanceof String) {
			Platform.runLater(() -> {
				String code = (String) obj;
				txtCode.requestFocus();
				if (txtCode.isFocused()) {
					txtCode.setText(code);
				}
			});
		}
	};

	/**
	 * 接收持仓界面发来的合约信息，填入代码并预设平仓数量、方向、投保类型和账户
	 **/
	private MEventHandler ctpSetCode = evt -> {
		// Accepts only events whose parent_id upper-cases to the position panel's id. If the field
		// already shows that code, no change event fires, so the count, focus, price type, hedge
		// flag and account are applied here directly. Otherwise isPstEvent defers them to
		// doChange.
		if (("CMS-TMX-FUTURE-PART-POSITION").equals(evt.getStr("parent_id").toUpperCase())) {
			txtCode.requestFocus();
			if (txtCode.isFocused()) {
				txtCode.setText(evt.getStr(MxDict.SEC_CODE));
			}
			pstEvent = evt;
			isPstEvent = true;
			if (txtCode.getText().equals(evt.getStr(MxDict.SEC_CODE))) {
				isPstEvent = false;
				model.setCount(pstEvent.getInt(MxDict.COUNT));
				if (pstEvent.getStr(MxDict.SIDE_SELL).equals("1")) {
					closeSell.requestFocus();
				} else if (pstEvent.getStr(MxDict.SIDE_SELL).equals("2")) {
					closeBuy.requestFocus();
				}
				cmbPriceType.getSelectionModel().select(model.getPriceStg().getNode("50"));
				cmbHedgeType.getSelectionModel().select(model.getHedgeType().getNode(pstEvent.getStr("hedgeFlag")));
				model.setPstAcct(pstEvent.getStr(MxDict.SEC_ACCOUNT), pstEvent.getStr(MxDict.T_MARKET));
			}
		}
	};

	/**
	 * Object factory used to create the SecConverter and the confirmation dialog view.
	 */
	@Inject
	private MObjFactory of;

	/**
	 * Links the preference model to this part and to the model before loading the settings. If
	 * loading fails, the error alert is posted to the FX thread and the close-today flag stays
	 * unchanged.
	 */
	public void initUserPre() {

		preModel.setPart(this);
		preModel.setType("5", "200005002");
		model.setPreModel(preModel);
		try {
			preModel.doSet();
			// 下单时平仓，是否平今
			model.setCloseToday("1".equals(preModel.getClose()));
		} catch (MException e) {
			Platform.runLater(() -> {
				alert.alert(AlertType.ERROR, "查询用户设置失败");
			});
		}
	}

	public MarketItem getMarketItem() {
		return mktItem;
	}

	/**
	 * Sets the order count directly on the model; the count spinner follows through its binding.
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
	 * Delegates to the model, so callers see the same contract that isValidRef checks.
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
