/*
 * Drives a futures trading panel: a market-list table, a five-level buy/sell order book, and an
 * order-entry form whose inputs are bound to FuturesTradeMarketModel, which performs submission.
 * initialize takes the MarketItem from the model and wires listeners. A book change is handled on
 * the executor: it compares book prices with a local five-level snapshot and, when they differ,
 * recomputes how many of the user's unfinished lots sit at each level. Choosing a code goes
 * through onSecurityChange and doChange, which reset the inputs and order counts. The buy and sell
 * buttons or keys run order, then valid, orderConfirm and submitOrder in that order.
 */
package cms.tmx.futures.instructions.viewers;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.utils.TooltipUtil;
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
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.FutureMarket;
import cms.tmx.futures.FuturesUtils;
import cms.tmx.futures.instructions.models.FuturesTradeMarketModel;
import cms.tmx.futures.instructions.models.UserPreCtrlFuturesMarket;
import cms.tmx.futures.models.FutureMarketListModel;
import cms.tmx.futures.views.FuturesEntrustConfirmDialog;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.CtpUnfinishedOrderModel;
import cms.tmx.trade.entrust.FutureSingleEntrust;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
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
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FuturesTradeMarketPart extends MxPart {
	@FXML
	private TableView<FutureMarket> tableMarketList;
	@FXML
	private TableView<HandicapInfo> tableSell, tableBuy;
	@FXML
	private TableColumn<String, String> colSellIndex, colBuyIndex;
	@FXML
	private TableColumn<HandicapInfo, String> colSellPrice, colBuyPrice;
	@FXML
	private TableColumn<HandicapInfo, Number> colSellCount, colBuyCount, colSellOrder, colBuyOrder;
	@FXML
	private CheckBox checkHedge, checkArbitrage, checkSplit;
	@FXML
	private TextField txtCode;
	@FXML
	private Label lbName;
	@FXML
	private ComboBox<MxNode> cmbOcFlag, cmbPriceType, cmbPriceTypeLimited, cmbPriceTypeBidAsk;
	@FXML
	private Spinner<Double> priceSpn;
	@FXML
	private Spinner<Integer> countSpn;
	@FXML
	private ComboBox<MxNode> countStg;
	@FXML
	private Spinner<Integer> spnSplitCount;
	@FXML
	private HBox hboxCounts;
	@FXML // 手数数量标签
	private Label lbCountOne, lbCountTwo, lbCountThree, lbCountFour;
	@FXML
	private Button btnBuy, btnSell;
	@FXML
	private Label lbNowPrice, lbRate, lbUpLimit, lbDownLimit;
	@FXML
	private ComboBox<String> cmbAcct;

	/**
	 * Rows for tableMarketList, refreshed from marketListModel by createMarketTab and, on each
	 * model change, by lstnModel.
	 */
	private MxList<FutureMarket> mlist = new MxList<>();
	@FXML
	private TableColumn<FutureMarket, String> code;
	@FXML
	private TableColumn<FutureMarket, Number> isMain;
	@FXML
	private TableColumn<FutureMarket, String> lastDay;
	@FXML
	private TableColumn<FutureMarket, Number> lastPrice;
	@FXML
	private TableColumn<FutureMarket, Number> qtyBuy;
	@FXML
	private TableColumn<FutureMarket, String> priceBuy, priceSell;
	@FXML
	private TableColumn<FutureMarket, Number> qtySell;
	@FXML
	private TableColumn<FutureMarket, Number> openPrice;
	@FXML
	private TableColumn<FutureMarket, Number> highestPrice;
	@FXML
	private TableColumn<FutureMarket, Number> lowestPrice;
	@FXML
	private TableColumn<FutureMarket, Number> totalDealQty;
	@FXML
	private TableColumn<FutureMarket, Number> totalPositionQty;
	@FXML
	private TableColumn<FutureMarket, Number> lastDealQty;
	@FXML
	private TableColumn<FutureMarket, Number> lastPositionQty;

	@Inject
	private FutureMarketListModel marketListModel;
	@Inject
	private IRefDataMng refMng;
	@Inject
	private UserPreOrderTips setTips;
	@Inject
	private FuturesTradeMarketModel model;
	@Inject
	private UserPreCtrlFuturesMarket preModel;
	@Inject
	private MxAlert alert;
	@Inject
	private DialogFactory df;
	@Inject
	private MEventService es;
	@Inject
	private MObjFactory of;
	/**
	 * Set from the model in initialize before any listener is added. Its ref item, book lists and
	 * price properties feed the labels, the book tables and the order counts.
	 */
	private MarketItem mktItem;
	private SecSuggest spCode = new SecSuggest();
	private SecSuggest.StrSuggest strSuggest = SecSuggest.getStrSuggest();
	private DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 3);
	private IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 1);
	private IntSpinnerCtrl ctrlSplitCount =new IntSpinnerCtrl(true,9,1);
	
	private static final Logger logger = LogManager.getLogger(FuturesTradeMarketPart.class);
	/**
	 * Passed to getMarketPreOrderList when building the confirmation preview. It starts empty and
	 * only setOrderType changes it.
	 */
	private String orderType = "";	 
	//价格自动设置flag，防止重设
	private boolean priceSettle = false;
	//转换器
	private SecConverter secCvt;
	/**
	 * Labels handed to the confirmation dialog for the two sides.
	 */
	private String buySymbol="买入";
	private String sellSymbol="卖出";
	/**
	 * Prefix for the confirmation dialog title and the failure summary. When empty, the dialog
	 * title falls back to "下单确认".
	 */
	private String confirmSymbol="";
	@Inject
	private CtpUnfinishedOrderModel unfinishedModel;
	@Inject
	private ExecutorService exe;
	public Map<String, List<CtpOrder>> map;
	/**
	 * selectPrice and selectFlag are set together by a PriceSellCell click. doChange applies the
	 * price once and then clears the flag.
	 */
	private double selectPrice;
	private FutureMarket market;
	private boolean selectFlag=false;

	/**
	 * Cache for getRefList. It stays null until first use and is rebuilt while it is empty.
	 */
	private List<RefItem> nationalRefList=null;
	
	/**
	 * Fetches the "FUT" items and filters them through FuturesUtils.getNationalDebtCode only while
	 * the cache is null or empty. It sorts the cached list by code in place on every call, so
	 * callers share and receive the same sorted instance.
	 */
	private List<RefItem> getRefList(){
		if(nationalRefList==null||nationalRefList.size()==0){
			nationalRefList=FuturesUtils.getNationalDebtCode(refMng.getItems("FUT"));
		}
		nationalRefList.sort((o1,o2)->o1.getCode().compareTo(o2.getCode()));
		return nationalRefList;
	}

	/**
	 * Kept in a field because it is registered through a WeakInvalidationListener. A listener with
	 * no strong reference could be garbage-collected and stop receiving book changes.
	 */
	private InvalidationListener listenerMktItem = ob -> onMarketChange();
	/**
	 * Snapshots of the last five buy and sell levels. isSame compares against them and update
	 * overwrites them. initialize fills each with five entries, and both methods index 0 to 4
	 * without checking size.
	 */
	private List<HandicapInfo> listBuyHandicap = new ArrayList<>();
	private List<HandicapInfo> listSellHandicap = new ArrayList<>();

	/**
	 * Registers weak listeners on the market item and the unfinished-order model. When no
	 * unfinished orders are loaded yet, it queries them on the executor so the order counts can
	 * appear without blocking the FX thread.
	 */
	public void initListenerUnfinish() {
		mktItem.changedProperty().addListener(new WeakInvalidationListener(listenerMktItem));
		unfinishedModel.changedProperty().addListener(new WeakInvalidationListener(listenerUnfinishChange));
		if (unfinishedModel.getList().size() == 0) {
			exe.execute(() -> unfinishedModel.query());
		}
	}

	/**
	 * Held in a field for the same weak-listener reason as listenerMktItem. Any change to the
	 * unfinished orders recomputes the per-level order counts.
	 */
	private InvalidationListener listenerUnfinishChange = ob -> resetMarketOrder();

	/**
	 * Handles INPUT_FUTURES_TRADE_MARKET events on the FX thread. It writes the code only if
	 * txtCode actually gained focus. Side "49" or "2" then focuses the buy button, and "50" or "1"
	 * focuses the sell button.
	 */
	private MEventHandler handler = (event) -> {
		final String secCode = event.getStr(MxDict.SEC_CODE);
		final String side = event.getStr(MxDict.SIDE_SELL);
		
		Platform.runLater(() -> {
			txtCode.requestFocus();
			if (txtCode.isFocused()) {
				txtCode.setText(secCode);
				if (side.equals("49") || side.equals("2")) {// 买入
					btnBuy.requestFocus();
				} else if (side.equals("50") || side.equals("1")) {// 卖出
					btnSell.requestFocus();
				}
			}
		});
	};

	/**
	 * Runs on the executor. It recomputes order counts only when a price in either side's top five
	 * has changed. In bid/ask price mode it also reads the model's handicap price and pushes it
	 * back on the FX thread. The snapshot is updated in every case.
	 */
	private void onMarketChange() {
		exe.execute(() -> {
			long start = System.currentTimeMillis();
			if (isSame(listSellHandicap, mktItem.getListSellHandicap())
					&& isSame(listBuyHandicap, mktItem.getListBuyHandicap())) {
				logger.error("下达委托，行情相同，不刷新！");
			} else {
				logger.error("下达委托，行情不相同，刷新！");
				resetMarketOrder();
				if(model.isBidAskPrice()) {
					double price=model.getHandicapPrice();
					Platform.runLater(()->model.setPrice(price));
				}
			}
			// The snapshot is refreshed after the comparison, so the next book change is compared
			// against this one.
			update();
			logger.error("行情变化：" + (System.currentTimeMillis() - start) + "毫秒");
		});
	}

	private void update() {
		updateHandicapInfo(listBuyHandicap, mktItem.getListBuyHandicap());
		updateHandicapInfo(listSellHandicap, mktItem.getListSellHandicap());
	}
	
	/**
	 * Copies up to five levels into the snapshot entries and clears the entries the new book
	 * lacks. For example, a three-level book updates entries 0 to 2 and clears 3 and 4.
	 */
	private void updateHandicapInfo(List<HandicapInfo> listHandicap, List<HandicapInfo> listInfo) {
		for(int i=0;i<5;i++) {
			if(listInfo.size()<=i) listHandicap.get(i).clear();
			else listHandicap.get(i).update(listInfo.get(i));
		}
	}

	/**
	 * Compares prices only, and with exact double equality. Count changes alone count as "same".
	 * A new book with fewer than five levels counts as changed.
	 */
	private boolean isSame(List<HandicapInfo> listHandicap, List<HandicapInfo> listInfo) {
		// For example, old prices 10.5, 10.4, … and new prices 10.5, 10.45, … return false at
		// level 1. A matching book whose counts alone changed returns true, so no recount happens.
		for (int i = 0; i < 5; i++) {
			if (listInfo.size() <= i) {
				return false;
			}
			if (listHandicap.get(i).getPrice() != listInfo.get(i).getPrice()) {
				logger.error("old: " + listHandicap.get(i).getPrice() + "new: " + listInfo.get(i).getPrice());
				return false;
			}
		}
		return true;
	}

	/**
	 * Scratch copy of the unfinished orders, reused across calls and guarded by the synchronized
	 * resetMarketOrder.
	 */
	private List<CtpOrder> orders = new ArrayList<>();

	/**
	 * Synchronized because it runs on the executor (book and order changes) and on the FX thread
	 * (doChange). It returns early when there is no ref item, the ref code is empty, or the code
	 * field does not match the ref code, so orders are never counted against a contract other than
	 * the one shown.
	 */
	private synchronized void resetMarketOrder() {
		if (mktItem.getRefItem() == null || !txtCode.getText().equals(mktItem.getRefItem().getCode()) || mktItem.getRefItem().getCode().isEmpty()) {
			return;
		}
		long start = System.currentTimeMillis();
		// Copies the list while holding its monitor, then iterates the copy so the loops below do
		// not hold that lock.
		synchronized (unfinishedModel.getList()) {
			orders.clear();
			orders.addAll(unfinishedModel.getList());
		}
		// Each sell level is reset to zero, then adds the remaining quantity (orderQty minus
		// cumQty) of every unfinished order on this code at exactly this price. Side is not
		// checked. Example: orders of 10 with 3 filled and 5 with none filled, both at 101.5, give
		// 7 + 5 = 12 on the 101.5 level.
		for (HandicapInfo info : mktItem.getListSellHandicap()) {
			info.setOrder(0);
			if (orders == null || orders.isEmpty()) {
				continue;
			}
			for (CtpOrder order : orders) {
				if (order.getSecId().equals(txtCode.getText()) && order.getPrice() == info.getPrice()) {
					int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
					info.setOrder(count);
				}
			}
		}
		// The same sum for the buy levels.
		for (HandicapInfo info : mktItem.getListBuyHandicap()) {
			info.setOrder(0);
			if (orders == null || orders.isEmpty()) {
				continue;
			}
			for (CtpOrder order : orders) {
				if (order.getSecId().equals(txtCode.getText()) && order.getPrice() == info.getPrice()) {
					int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
					info.setOrder(count);
				}
			}
		}
		logger.error("resetMarketOrder耗时：" + (System.currentTimeMillis() - start));
	}

	/**
	 * List of reference items, refilled with getRefList whenever the reference data changes.
	 */
	private ObservableList<RefItem> obList = FxUtils.newArrayList();

	/**
	 * The order of steps matters. mktItem must be set before listeners are attached. initControls
	 * binds cmbPriceTypeLimited, and the code below then unbinds it before narrowing its items.
	 */
	@FXML
	public void initialize() {
		mktItem = model.getMI();
		initListenerUnfinish();
		
		// Each new ref item rebinds the price labels and price-spinner scale in onRefChange.
		mktItem.refItemProperty().addListener((InvalidationListener) ob -> onRefChange());
		
		// When reference data reloads, the code suggestions and obList are refreshed from the
		// rebuilt cache.
		refMng.changedProperty().addListener((InvalidationListener)ob -> {
			spCode.setAllSuggestions(getRefList());
			obList.setAll(getRefList());
		});
		initUserPre();
		initControls();
		createMarketTable();
		createMarketTab();
		es.subscribe(MxDict.INPUT_FUTURES_TRADE_MARKET, handler);
		// 只保留价格类型 2
		cmbPriceTypeLimited.valueProperty().unbindBidirectional(model.priceTypeLimitedStgProperty());
		// The combo is unbound from the model first. Otherwise, setting the value to a freshly
		// created node would also write that node into the model's property.
		MxNode node = MxNodeFactory.create(MxDict.CSTR_PRICE_TYPE_LIMITED, "2");
		node.removeOthers("2");
		cmbPriceTypeLimited.setItems(node.getNodes());
		cmbPriceTypeLimited.setValue(node.getNode("2"));
		
		marketListModel.changedProperty().addListener(lstnModel);
		// Invokes the listener directly so the order counts are computed once at start-up, without
		// waiting for a change.
		listenerUnfinishChange.invalidated(null);
		
		// Builds the five snapshot entries, numbered 1 to 5, that update and isSame rely on.
		for(int i=0;i<5;i++) {
			HandicapInfo infoBuy=new HandicapInfo();
			HandicapInfo infoSell=new HandicapInfo();
			infoBuy.setIndex(i+1);
			infoSell.setIndex(i+1);
			listBuyHandicap.add(infoBuy);
			listSellHandicap.add(infoSell);
		}
	}

	/**
	 * Removes the strongly held event subscription and model listener. The two weak listeners do
	 * not need removal.
	 */
	@PreDestroy
	private void close(){
		es.unSubscribe(MxDict.INPUT_FUTURES_TRADE_MARKET, handler);
		marketListModel.changedProperty().removeListener(lstnModel);
	}

	/**
	 * May be triggered off the FX thread, so the copy and refresh run through Platform.runLater.
	 * The copy holds the model list's monitor.
	 */
	private InvalidationListener lstnModel = ob-> Platform.runLater(()->{
		synchronized(marketListModel.getList()){
			mlist.update(marketListModel.getList());
		}
		tableMarketList.refresh();
	});

	// 初始化控件
	private void initControls() {
		// 账号
		cmbAcct.valueProperty().bindBidirectional(model.fundAcctProperty());
		// When no fund accounts are loaded yet, a change listener fills the combo and suggestions
		// later and selects the first account on the FX thread.
		if (model.accMng.getFundAccList().size() == 0) {
			logger.debug("资金账号为空，触发监听...");
			model.accMng.changedProperty().addListener((observable,oldValue,newValue)->{
				logger.debug("资金账号change已触发" + model.accMng.getFundAccList().size());
				cmbAcct.getItems().setAll(model.accMng.getFundAccList());
				strSuggest.addPossibleSuggestions(model.accMng.getFundAccList());
				Platform.runLater(()->cmbAcct.getSelectionModel().select(0));
			});
		} else {
			logger.debug("FutureManualPart 资金账号不为空，");
			cmbAcct.getItems().setAll(model.accMng.getFundAccList());
			strSuggest.addPossibleSuggestions(model.accMng.getFundAccList());
		}
		// Adds account auto-completion, restricts the editor through MxFormatter with a digits
		// pattern, and preselects the first account.
		Search.bindAutoCompletion(cmbAcct.getEditor(), strSuggest);
		cmbAcct.getEditor().setTextFormatter(new MxFormatter("[0-9]+", 16));
		cmbAcct.getSelectionModel().select(0);
		// Typing selects the matching item and closes the popup, so the combo value follows the
		// editor text.
		cmbAcct.getEditor().textProperty().addListener((observable,oldValue,newValue)->{
			cmbAcct.getSelectionModel().select(newValue);
			cmbAcct.hide();
		});
		// 交易
		checkHedge.selectedProperty().addListener((observable,oldValue,newValue)->{
			// Hedge and arbitrage are mutually exclusive: ticking one unticks the other. valid
			// also rejects the case where both are ticked.
			if (newValue && checkArbitrage.isSelected()) {
				checkArbitrage.setSelected(false);
			}
		});
		checkArbitrage.selectedProperty().addListener((observable,oldValue,newValue)->{
			if (newValue && checkHedge.isSelected()) {
				checkHedge.setSelected(false);
			}
		});
		// 代码
		secCvt=of.create(SecConverter.class);
		spCode.addPossibleSuggestions(getRefList());
		obList.setAll(getRefList());
		// The completion's changed property fires when a code is chosen. The book tables are
		// refreshed afterwards so their cells redraw for the new contract.
		Search.bindAutoCompletion(txtCode, spCode, secCvt)
		.changedProperty()
		.addListener((observable,oldValue,newValue)->{
			onSecurityChange();
			tableBuy.refresh();tableSell.refresh();
		});
		// Limits input to letters and digits through SecFilter. Tab and Enter are caught by an
		// event filter, which sees the key before the field handles it.
		txtCode.setTextFormatter(new TextFormatter(new SecFilter("[A-Za-z0-9]*", 6)));
		txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event->codeKeyPress(event));
		txtCode.focusedProperty().
			addListener((observable,oldValue,newValue)->loseFocus(newValue));;
		// The code text and name are shared with the model, so model-side changes appear in the
		// field directly.
		txtCode.textProperty().bindBidirectional(model.securityProperty());
		lbName.textProperty().bindBidirectional(model.nameProperty());
		TooltipUtil.bind(lbName);
		// 开平
		cmbOcFlag.setItems(model.getOcFlag().getNodes());
		cmbOcFlag.valueProperty().bindBidirectional(model.ocFlagProperty());
		// 价格策略
		cmbPriceType.setItems(model.getPriceStg().getNodes());
		cmbPriceType.valueProperty().bindBidirectional(model.priceStgProperty());
		// Any change of price strategy clears the price and switches which sub-combo is visible.
		cmbPriceType.valueProperty().addListener((InvalidationListener)ob -> checkPriceType());
		// 限价、市价
		cmbPriceTypeLimited.setItems(model.getPriceTypeLimitedStg().getNodes());
		cmbPriceTypeLimited.valueProperty().bindBidirectional(model.priceTypeLimitedStgProperty());
		cmbPriceTypeLimited.valueProperty().addListener((observable,oldValue,newValue)->{
			onPriceTypeLimitedChange(newValue);
		});
		cmbPriceTypeBidAsk.setItems(model.getPriceTypeBidAskStg().getNodes());
		cmbPriceTypeBidAsk.valueProperty().bindBidirectional(model.priceTypeBidAskStgProperty());
		// 限价
		ctrlPrice.ctrl(priceSpn);
		priceDisableBind();
		// model绑定到priceSpn
		MxBindings.bindSD(priceSpn.getEditor().textProperty(), model.priceProperty());
		priceSpn.getEditor().setText("");
		priceVisibleBind();
		priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED,event->priceKeyPress(event));
		priceSpn.getEditor().setOnMouseClicked(event->preModel.selectTwoOrAllPriceDecimal());
		priceSpn.getEditor().focusedProperty().addListener((observable,oldValue,newValue)->pricelLoseFocus(newValue));
		// Re-renders the price only when the editor is not focused, so typing is never
		// overwritten. For a scale of 0, a price of 3500.0 is shown as "3500". Otherwise the value
		// factory formats it.
		model.priceProperty().addListener((observable,oldValue,newValue)->{
			if(model.isValidRef()&&priceSpn.getEditor().isFocused()==false){
				double price= model.getPrice();
				int scale = getValidRef().getScale();
				if(scale==0){
					priceSpn.getEditor().setText(String.valueOf((int) price));
					model.setPrice(price);
				}else{
					model.setPrice(price);
					priceSpn.getValueFactory().setValue(price);
				}
			}
		});
		// 数量
		ctrlCount.ctrl(countSpn);
		countDisableBind();
		// Binds the count editor text to the model count, and Tab or Enter in it moves focus to
		// the buy button.
		MxBindings.bindSI(countSpn.getEditor().textProperty(),  model.countProperty());
		countSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED,event->quantityKeyPress(event));
		countSpn.getEditor().setOnMouseClicked(event->countSpn.getEditor().selectAll());
		// 数量-拆单
		ctrlSplitCount.ctrl(spnSplitCount);
		// Defaults the split count to "39", the largest value valid accepts. The spinner is
		// enabled only while split is ticked.
		spnSplitCount.getEditor().setText("39");
		spnSplitCount.disableProperty().bind(checkSplit.selectedProperty().not());
		countStg.setItems(model.getCountStg().getNodes());
		countStg.valueProperty().bindBidirectional(model.countStgProperty());
		// The count labels show only for count strategy "1", matching countDisableBind, which
		// enables the count spinner only for that strategy.
		hboxCounts.visibleProperty().bind(Bindings.createBooleanBinding(()->
						model.getCountStg().is("1")	
					, model.countStgProperty()
					));
		// Key handlers on the buttons make Tab cycle focus and make Enter place the order.
		btnBuy.addEventHandler(KeyEvent.KEY_PRESSED, event->orderBuyKeyPress(event));
		btnSell.addEventHandler(KeyEvent.KEY_PRESSED, event->orderSellKeyPress(event));
		CssUtils.addStyleClass(btnBuy, "btnRed");
		CssUtils.addStyleClass(btnSell, "btnBlue");
	}

	/**
	 * Uses the RefItem stored as txtCode's user data when there is one, and otherwise passes null
	 * to doChange.
	 */
	private void onSecurityChange() {
		RefItem refItem=null;
		Object obj=txtCode.getUserData();
		if (obj instanceof RefItem) {
			refItem = RefItem.class.cast(obj);
		}
		doChange(refItem);
	}

	/**
	 * Sets the new ref item, clears count and price, lets both models react, and recomputes order
	 * counts. It then rewrites the code text with the caret at the end. Finally it applies a
	 * pending clicked price and, for a valid ref, the default price.
	 */
	private void doChange(RefItem refItem) {
		model.getMI().setRefItem(refItem);
		countSpn.getEditor().clear();
		priceSpn.getEditor().clear();
		model.onSecChange();
		resetMarketOrder();
		preModel.onSecurityChange();
		p.layout();
		if(refItem!=null) {
			txtCode.setText(refItem.getCode());
			txtCode.selectEnd();txtCode.deselect();
		}
		// A code of six or more characters with no matching ref is flagged by check.
		if(txtCode.getText().length()>=6&&refItem==null) check();	
		
		if(selectFlag)
		{
			selectFlag=false;
			model.setPrice(selectPrice);
		}
		// priceSettle is cleared so setPrePrice can fill the default price once for the newly
		// chosen contract.
		if(model.isValidRef()){
			priceSettle=false;
			setPrePrice();
		}
	}

	/**
	 * 买入
	 */
	@FXML
	private void buy() {
		order(true);
	}

	/**
	 * 卖出
	 */
	@FXML
	private void sell() {
		order(false);
	}

	/**
	 * Maps the checkboxes to a hedge type: hedge gives "2", arbitrage (only when hedge is
	 * unticked) gives "4", and neither gives "1". An empty split count aborts before validation.
	 * The && ensures the confirmation dialog appears only after validation passes.
	 */
	private void order(boolean buy) {
		if (checkHedge.isSelected()) {
			model.setHedgeType("2");
		} else if (checkArbitrage.isSelected()) {
			model.setHedgeType("4");
		} else {
			model.setHedgeType("1");
		}
		
		model.setEnableSplit(checkSplit.isSelected());
		if(model.isEnableSplit()) {
			if(spnSplitCount.getEditor().getText().isEmpty()) {
				alert.alert(Alert.AlertType.WARNING, "请输入拆单数量");
				return;
			}
			model.setSplitCount(Integer.valueOf(spnSplitCount.getEditor().getText()));
		}
		if (valid() && orderConfirm(buy)) {
			submitOrder();
		}
	}
	

	/**
	 * doAction returns one Boolean per submitted order. When any is false, a summary is shown
	 * through alert.check. For example, true, true, false reports 2 submitted and 1 failed. The
	 * count is cleared afterwards even if submission threw.
	 */
	private void submitOrder() {
		try {
			ObservableList<Boolean> listCont = doAction();
			if (listCont.filtered(each -> !each).size() > 0) {
				alert.check(!setTips.getOrderTips(),Alert.AlertType.ERROR, confirmSymbol+"提交成功"
						+ listCont.filtered(each->each).size() + "笔" + " " + "失败"
						+ listCont.filtered(each -> !each).size() + "笔");
			}
		} catch (MException e) {
			logger.error(e.getMessage(), e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}

		clearCountCheck();
	}

	private ObservableList<Boolean> doAction() throws Exception, MException {
		return model.submit();
	}
	
	/**
	 * Only when the user preference is on and the count strategy is "1" is the count reset to 0.
	 * Other strategies keep their value.
	 */
	private void clearCountCheck(){
		if(preModel.isClearAfterOrder())
			switch(model.getCountStg().getRaw()){
			case "1":model.setCount(0L);break;
			default:break;
			}
	}

	/**
	 * Each check shows its own warning and stops at the first failure, so only one problem is
	 * reported per attempt.
	 */
	private boolean valid() {
		if (checkHedge.isSelected() && checkArbitrage.isSelected()) {
			alert.alert(Alert.AlertType.WARNING, "不可同时勾选保值和套利, 可以都不勾选或单选");
			return false;
		}
		if (StringUtils.isEmpty(txtCode.getText())) {
			alert.alert(Alert.AlertType.WARNING, "请输入代码");
			return false;
		}
		if (model.getPrice() <= 0) {
			alert.alert(Alert.AlertType.WARNING, "请输入价格");
			return false;
		}

		if (model.getCount() <= 0) {
			alert.alert(Alert.AlertType.WARNING, "请输入数量");
			return false;
		}
		
		// Codes starting with "TS" allow up to 1000 lots, and all others allow 500. For example,
		// 800 lots passes for a TS code but fails for any other.
		if (txtCode.getText().startsWith("TS")) {
			if (model.getCount() > 1000) {
				alert.alert(Alert.AlertType.WARNING, "TS上限数量为1000, 请重新输入");
				return false;
			}
		} else {
			if (model.getCount() > 500) {
				alert.alert(Alert.AlertType.WARNING, "T/TF上限数量为500, 请重新输入");
				return false;
			}

		}
		// The split count must lie between 1 and 39 inclusive.
		if(checkSplit.isSelected())
		{
			if(spnSplitCount.getEditor().getText().isEmpty())
			{
				alert.alert(Alert.AlertType.WARNING, "请输入拆单数量");
				return false;
			}
			int count=Integer.valueOf(spnSplitCount.getEditor().getText());
			if (count>39) {
				alert.alert(Alert.AlertType.WARNING, "拆单数量不能大于39");
				return false;
			}
			if (count<1) {
				alert.alert(Alert.AlertType.WARNING, "拆单数量不能小于1");
				return false;
			}
		}
		if(StringUtils.isEmpty(cmbAcct.getSelectionModel().getSelectedItem())){
			alert.alert(Alert.AlertType.WARNING, "请选择账号");
			return false;
		}
		// Rejects an account that was typed into the editor but is not in the fund account list.
		if(!model.accMng.getFundAccList().contains(cmbAcct.getValue())){
			alert.alert(Alert.AlertType.WARNING, "账号错误");
			return false;
		}
		return true;
	}
	
	/**
	 * 下单前弹出确认窗口，返回是否继续下单
	 */
	private boolean orderConfirm(boolean buy){
		try {
			// The preview list is built even when no dialog will be shown, so an error while
			// building it still aborts the order through the catch blocks below.
			List<FutureSingleEntrust> orderList = model.getMarketPreOrderList(buy,orderType, cmbAcct.getValue());
			
			// With the pop-up preference off, the order proceeds without confirmation.
			if(preModel.isPopBeforeOrder()){
				FuturesEntrustConfirmDialog obj = of.create(FuturesEntrustConfirmDialog.class);
				obj.setPriceTypeLimitedStg(model.getPriceTypeLimitedStg());
				obj.setExecution(true);
				obj.setInstructionType("0");
				obj.setRefItem(mktItem.getRefItem());
				
				obj.setPriceStg(model.getPriceStg());
				obj.setPriceTypeBidAskStg(model.getPriceTypeBidAskStg());
				obj.setList(orderList);
				obj.setBuySymbol(buySymbol);
				obj.setSellSymbol(sellSymbol);
				MxDialog dialog=df.create(obj,StringUtils.isEmpty(confirmSymbol)?"下单确认":confirmSymbol+"确认");
				if (dialog.launch() != ButtonType.OK) {
                    return false;
                }else{
					return true;
				}
			}
			return true;
		}catch(Exception e){
			logger.error(e.getMessage(),e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}catch (MException e) {
			logger.error(e.getMessage(),e);
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
		return false;
	}

	/**
	 * Focuses the price spinner and applies the preference-driven decimal selection, ready for the
	 * next order.
	 */
	private void priceFocus() {
		priceSpn.requestFocus();
		preModel.selectTwoOrAllPriceDecimal();
	}

	/**
	 * Tab or Enter moves focus to the price when in limit-price mode, and otherwise to the count
	 * with its text selected. The key is consumed so default focus traversal does not also move.
	 */
	private void codeKeyPress(KeyEvent key){
		if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
			if(model.isLimitPrice()){
				priceFocus();
			}else{
				countSpn.requestFocus();
				countSpn.getEditor().selectAll();
			}
			key.consume();
		}
	}
	
	/**
	 * Moves to the count only for count strategy "1". For other strategies focus stays on the
	 * price, but the key is still consumed.
	 */
	private void priceKeyPress(KeyEvent key){
		if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
			if (countStg.getValue().getRaw().equals("1")) {
				countSpn.requestFocus();
				countSpn.getEditor().selectAll();
			} 
			key.consume();
		}
	}
	
	private void quantityKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
			btnBuy.requestFocus();
			key.consume();
		}
	}
	/**
	 * Tab moves focus to the sell button. Enter places a buy order and returns focus to the price
	 * for the next entry.
	 */
	private void orderBuyKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode()) {
			btnSell.requestFocus();
			key.consume();
		} else
			if (KeyCode.ENTER == key.getCode()) {
			order(true);
			priceFocus();
			key.consume();
		}
	}

	/**
	 * Tab wraps back to the code field, completing the cycle code, price, count, buy, sell. Enter
	 * places a sell order.
	 */
	private void orderSellKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode()) {
			txtCode.requestFocus();
			key.consume();
		} else
			if (KeyCode.ENTER == key.getCode()) {
			order(false);
			priceFocus();
			key.consume();
		}
	}

	/**
	 * Rebinds the current, upper-limit and lower-limit labels to the new ref's scale each time the
	 * ref item changes. It runs checkPriceType only for a ref with a non-empty name, then copies
	 * the price unit and scale into the price spinner.
	 */
	private void onRefChange() {
		TradeBindings.ctpPriceBinding(lbNowPrice.textProperty(),
				mktItem.nowPriceProperty(),
				mktItem.getRefItem().scaleProperty()
		);
		TradeBindings.ctpPriceBinding(lbUpLimit.textProperty(),
				mktItem.upLimitPriceProperty(),
				mktItem.getRefItem().scaleProperty()
		);
		TradeBindings.ctpPriceBinding(lbDownLimit.textProperty(),
				mktItem.downLimitPriceProperty(),
				mktItem.getRefItem().scaleProperty()
		);
		
		if ((mktItem.getRefItem() != null && !mktItem.getRefItem().getName().equals("")))
			checkPriceType();
		
		ctrlPrice.getVF().setUnit(mktItem.getRefItem().getPriceUnit());
		ctrlPrice.setScale(mktItem.getRefItem().getScale());
	}

	private void createMarketTable() {
		// Clicking a price label copies that price into the form through setPrice. The labels are
		// hidden while the market item is cleared.
		lbNowPrice.setOnMouseClicked(event -> setPrice(mktItem.getNowPrice()));
		lbUpLimit.setOnMouseClicked(event -> setPrice(mktItem.getUpLimitPrice()));
		lbDownLimit.setOnMouseClicked(event -> setPrice(mktItem.getDownLimitPrice()));
		MxBindings.bindVisible(lbNowPrice, mktItem.clearProperty().not());
		MxBindings.bindVisible(lbRate, mktItem.clearProperty().not());
		MxBindings.bindVisible(lbUpLimit, mktItem.clearProperty().not());
		MxBindings.bindVisible(lbDownLimit, mktItem.clearProperty().not());
		CssUtils.makeRise(lbUpLimit);
		CssUtils.makeFall(lbDownLimit);
		MxBindings.percentBinding(lbRate.textProperty(), mktItem.pctProperty(),2);
		// Each change of percent recolours the current price against the previous settlement price
		// and recolours the rate label.
		mktItem.pctProperty().addListener(obs -> {
			CssUtils.checkPrice(lbNowPrice, mktItem.getPreSettlementPrice(), mktItem.getNowPrice());
			CssUtils.checkPct(lbRate, mktItem.pctProperty().getValue());
		});
		// Buy rows are numbered top-down from 1. Sell rows are sorted by descending index, so the
		// label is size minus row position. With 5 rows, the first row gets numToChinese(5) and
		// the last gets numToChinese(1).
		colBuyIndex.setCellValueFactory(cell -> new  ReadOnlyStringWrapper("买"+StringUtils.numToChinese(tableBuy.getItems().indexOf(cell.getValue())+1)));
		colSellIndex.setCellValueFactory(cell -> new  ReadOnlyStringWrapper("卖"+StringUtils.numToChinese(tableSell.getItems().size() -tableSell.getItems().indexOf(cell.getValue()))));
		colSellPrice.setCellFactory(data->new FuturePriceCell(mktItem));
		colSellCount.setCellFactory(data->new HandicapCountCell(mktItem));
		colSellCount.setCellValueFactory(data->data.getValue().countProperty());
		colSellPrice.setCellValueFactory(data->data.getValue().priceStrProperty());
		colBuyPrice.setCellFactory(data->new FuturePriceCell(mktItem));
		colBuyCount.setCellFactory(data->new HandicapCountCell(mktItem));
		colBuyCount.setCellValueFactory(data->data.getValue().countProperty());
		colBuyPrice.setCellValueFactory(data->data.getValue().priceStrProperty());
		
		colSellOrder.setCellFactory(cell->new HandicapOrderCell(mktItem));
		colBuyOrder.setCellFactory(cell->new HandicapOrderCell(mktItem));
		colSellOrder.setCellValueFactory(cell->cell.getValue().orderProperty());
		colBuyOrder.setCellValueFactory(cell->cell.getValue().orderProperty());
		
		tableBuy.setItems(mktItem.getListBuyHandicap());
		// Sorts the sell side by descending index so the highest level sits at the top.
		tableSell.setItems(mktItem.getListSellHandicap().sorted((h1,h2)->h1.getIndex()>h2.getIndex()?-1:1));
		tableBuy.setPlaceholder(new Label());
		tableSell.setPlaceholder(new Label());
		tableBuy.getSelectionModel().selectedItemProperty().addListener((observable,oldValue,newValue)->onItemSelected(newValue));
		tableSell.getSelectionModel().selectedItemProperty().addListener((observable,oldValue,newValue)->onItemSelected(newValue));
	}
	
	/**
	 * Copies the clicked level's price, then clears the selection later, outside this listener.
	 * Clearing fires the listener again with null, which is ignored, and lets the same row be
	 * clicked again.
	 */
	private void onItemSelected(HandicapInfo now){
		if(now!=null){
			setPrice(now.getPrice());
			Platform.runLater(()->clearSelection());
		}
	}
	
	private void clearSelection(){
		tableBuy.getSelectionModel().clearSelection();
		tableSell.getSelectionModel().clearSelection();
	}
	
	
	/**
	 * On losing focus, writes the model price back into the spinner so the editor shows the bound
	 * value.
	 */
	private void pricelLoseFocus(Boolean flag){
		if(!flag)priceSpn.getValueFactory().setValue(model.getPrice());
	}

	/**
	 * On blur with text present, validates the code. On gaining focus, selecting all is deferred
	 * until after the focus change completes.
	 */
	private void loseFocus(Boolean flag) {
		if(!flag && txtCode.getText().length()>0) check();
		else
			if(flag)
				Platform.runLater(()->txtCode.selectAll());
	}

	/**
	 * Shows "无效代码" when there is no ref, the ref has no name, or the item is stopped. It never
	 * restores the name itself. The name comes back through its binding to the model.
	 */
	private void check() {
		RefItem ref = mktItem.getRefItem();
		if (ref == null || ref.getName().equals("") || mktItem.getStop().getValue()) {
			lbName.setText("无效代码");
		}
	}


	/**
	 * In limit mode with a positive price, both the spinner and the model are set. In bid/ask mode
	 * the call is ignored. Any other case, such as a zero price in limit mode, blanks the editor.
	 */
	public void setPrice(double price) {
		if(model.isLimitPrice()&&price>0){
		 priceSpn.getValueFactory().setValue(price);
		 model.setPrice(price);
	    }else if(model.isBidAskPrice()){
	     return;
		}else
		 priceSpn.getEditor().setText("");
	}



	/**
	 * Always clears the price. Strategy "50" shows the limited-price combo, and any other strategy
	 * shows the bid/ask combo.
	 */
	private void checkPriceType() {
		priceSpn.getEditor().clear();
		if(cmbPriceType.getValue().is("50")){
			cmbPriceTypeLimited.setVisible(true);
			cmbPriceTypeBidAsk.setVisible(false);
		}else{
			cmbPriceTypeBidAsk.setVisible(true);
			cmbPriceTypeLimited.setVisible(false);
		}
	}

	/**
	 * Clears the price when the selected node is "3". It returns early for a null value or when
	 * the node has no child "3".
	 */
	private void onPriceTypeLimitedChange(MxNode newV) {
		if (newV == null)
			return;
		if (newV.getNode("3") == null)
			return;
		if (newV.is("3"))
			priceSpn.getEditor().clear();
	}

	/**
	 * The price editor is visible only for strategies "50" and "0".
	 */
	private void priceVisibleBind() {
		priceSpn.getEditor().visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			if (cmbPriceType.getValue().is("50") || cmbPriceType.getValue().is("0"))
				return true;
			else
				return false;
		}, cmbPriceType.valueProperty()));
	}

	/**
	 * Recomputed whenever either strategy property changes, so the price is locked exactly while
	 * the model reports bid/ask pricing.
	 */
	private void priceDisableBind() {
		priceSpn.disableProperty()
				.bind(Bindings.createBooleanBinding(() -> model.isBidAskPrice()
						, model.priceStgProperty()
						, model.priceTypeLimitedStgProperty()
						));
	}
	
	private void countDisableBind(){
		countSpn.disableProperty().bind(Bindings.createBooleanBinding(()-> !model.getCountStg().is("1")
						, model.countStgProperty()
			));
	}

	// 行情列表
	private void createMarketTab() {
		// The bid, ask and quantity columns read level 0 of each row's book, so every market
		// item's book lists need at least one entry.
		code.setCellValueFactory(data->data.getValue().getRefItem().codeProperty());
		// 最新成交价
		lastPrice.setCellValueFactory(data->data.getValue().getMarketItem().nowPriceProperty());
		lastPrice.setCellFactory(cell->new NowPriceCell());
		// 最新买价
		priceBuy.setCellValueFactory(data->data.getValue().getMarketItem().getListBuyHandicap().get(0).priceStrProperty());
		priceBuy.setCellFactory(cell->new PriceCell());
		// 最新卖价
		priceSell.setCellValueFactory(data->data.getValue().getMarketItem().getListSellHandicap().get(0).priceStrProperty());
		priceSell.setCellFactory(cell->new PriceCell());
		// 当前买入手
		qtyBuy.setCellValueFactory(data->data.getValue().getMarketItem().getListBuyHandicap().get(0).countProperty());
		qtyBuy.setCellFactory(cell->new QtyCell());
		// 当前卖出手
		qtySell.setCellValueFactory(data->data.getValue().getMarketItem().getListSellHandicap().get(0).countProperty());
		qtySell.setCellFactory(cell->new QtyCell());
		// 总成交量
		totalDealQty.setCellValueFactory(data->data.getValue().getMarketItem().totalDealQtyProperty());
		// 持仓量
		totalPositionQty.setCellValueFactory(data->data.getValue().getMarketItem().totalPositionQtyProperty());
		
		// Initial fill. Later updates arrive through lstnModel.
		mlist.update(marketListModel.getList());
		
		tableMarketList.setPlaceholder(new Label());
		tableMarketList.setItems(mlist.getList());
		// Reads the row selected at click time and, on the FX thread, puts its code into txtCode
		// when that field takes focus. This mirrors the event handler path.
		tableMarketList.addEventFilter(MouseEvent.MOUSE_CLICKED,event->{
			market=tableMarketList.getSelectionModel().getSelectedItem();
			Platform.runLater(()->{
				if (market!= null) {
					txtCode.requestFocus();
					if (txtCode.isFocused()) {
						txtCode.setText(market.getRefItem().getCode());
					}
				}
			});
		});
	}
	
	
	/**
	 * Registers this part with the preference model and sets its type codes. The close-today flag
	 * is true only when the stored value is "1". If loading settings fails, an error is shown on
	 * the FX thread.
	 */
	public void initUserPre(){
		preModel.setPart(this);
		//5:期货市场
		preModel.setType("5","200005002");
		model.setCloseToday("1".equals(preModel.getClose()));
		try {
			preModel.doSet();
		} catch (MException e) {
			Platform.runLater(()->alert.alert(Alert.AlertType.ERROR, "查询用户设置失败"));
		}
	}
	
	private void setOrderType(String type){
		this.orderType=type;
	}
	
	public MarketItem getMarketItem(){
		return this.mktItem;
	}
	
	public RefItem getValidRef(){
		return model.getValidRef();
	}
	
	/**
	 * Fills the default price only when no price is set, the spinner is enabled, and no default
	 * has been applied yet. With a scale of 0, a default of 3500.0 is shown as "3500". The flag is
	 * set only for a nonzero result, so a zero default lets a later call try again.
	 */
	private void setPrePrice(){
		if(model.getPrice()>0)
			return;
		if(priceSpn.isDisabled()==true)
			return;
		//避免 多次价格复刻
		if(priceSettle)
			return;
		
		double price= preModel.getDefPrice();
		if(model.isValidRef()){
			int scale = getValidRef().getScale();
			if(scale==0){
				priceSpn.getEditor().setText(String.valueOf((int) price));
				model.setPrice(price);
			}else{
				model.setPrice(price);
				priceSpn.getValueFactory().setValue(price);
			}
		}
		
		if(model.getPrice()!=0){
			priceSettle=true;
		}
		
	}
	
	public String getConfirmSymbol() {
		return confirmSymbol;
	}

	public void setConfirmSymbol(String confirmSymbol) {
		this.confirmSymbol = confirmSymbol;
	}
	
	/**
	 * Sets the model count directly, for callers outside this panel.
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
	 * Shows "是" for 1 and "否" for any other value.
	 */
	public class MainContractCell extends TableCell<FutureMarket,Number>{
		@Override
		public void updateItem(Number item,boolean empty){
			if(!empty){
				if(item.longValue()==1L){
					setText("是");
				}else{
					setText("否");
				}
				return;
			}
			setText(null);
		}
	}
	
	/**
	 * Shows the text only when it parses to a positive number. Empty or "0" values render blank.
	 */
	public class PriceCell extends TableCell<FutureMarket,String>{
		@Override
		public void updateItem(String item,boolean empty){
			if(empty==false&&item.isEmpty()==false){
				double price=Double.parseDouble(item);
				if(price>0){
					setText(item);
					return;
				}
			}
			
			setText(null);
		}
	}
	
	/**
	 * Hides zero prices and formats others with the row's ref scale, falling back to 2 decimals
	 * when the row has no ref item.
	 */
	public class NowPriceCell extends TableCell<FutureMarket,Number>{
		private int scale=0;
		@Override
		public void updateItem(Number value, boolean empty) {
			if (empty || value.doubleValue()==0.0) {
				setText(null);
				return;
			}
			FutureMarket item = FutureMarket.class.cast(getTableRow().getItem());
			if (item == null) {
				setText(null);
				return;
			}
			scale=item.getMarketItem().getRefItem()!=null?item.getMarketItem().getRefItem().getScale():2;
			String text=StringUtils.toPriceStr(value.doubleValue(), scale);
			setText(text);
		}
	}
	
	/**
	 * Shows the price in a falling-styled label. A click stores the price and sets selectFlag,
	 * which doChange then applies.
	 */
	public class PriceSellCell extends TableCell<FutureMarket,String>{
		private Label label = new Label();
		
		private PriceSellCell(){
			label.getStyleClass().add("priceTag");
		}
		
		@Override
		public void updateItem(String item,boolean empty){
			if(!empty&&!StringUtils.isEmpty(item)){
				label.setText(item);
				CssUtils.makeFall(label);
				label.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
					selectPrice=Double.parseDouble(item);
					selectFlag=true;
				});
			}
			setGraphic(label);
		}
	}
	
	/**
	 * -1 marks a missing quantity and renders blank. Any other value is shown as text.
	 */
	public class QtyCell extends TableCell<FutureMarket,Number>{
		private static final int INVALID_COUNT=-1;
		
		@Override
		public void updateItem(Number item,boolean empty){
			super.updateItem(item,empty);
			if(!empty&&item.longValue()!=INVALID_COUNT){
				setText(String.valueOf(item));
				return;
			}
			setText(null);
		}
	}
	
	/**
	 * Renders the quantity in a falling-styled label, skipping the text update for empty cells or
	 * the -1 marker.
	 */
	public class QtySellCell extends TableCell<FutureMarket,Number>{
		private static final int INVALID_COUNT=-1;
		private Label label = new Label();
		
		private QtySellCell(){
			label.getStyleClass().add("priceTag");
		}
		
		@Override
		public void updateItem(Number item,boolean empty){
			if(!empty&&item.longValue()!=INVALID_COUNT){
				label.setText(String.valueOf(item));
				CssUtils.makeFall(label);
			}
			setGraphic(label);
		}
	}
	
	
}
