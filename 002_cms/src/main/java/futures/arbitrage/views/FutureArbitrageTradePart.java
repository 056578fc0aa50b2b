/*
 * Drives a futures order-entry panel that trades either a single contract or a multi-leg arbitrage
 * contract. A five-level buy and sell depth view is fed from the shared MarketItem, with the
 * remaining quantity of the user's unfinished orders added at each matching price. Picking a code
 * (typed suggestion, bus event or account change) stores a RefItem or ArbitrageContract as
 * txtCode's user data; onSecurityChange then onLegChange turn it into the leg table and the isArb
 * flag. Ordering validates input, shows a confirm dialog and calls model.submit(buy) for arbitrage
 * contracts or model.submit() for single ones. Market updates are handled on the injected
 * executor, and UI writes go back through Platform.runLater.
 */
package futures.arbitrage.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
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
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.CtpSecAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.futures.arbitrage.Response;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.entity.trade.FutureMarket;
import cms.tmx.futures.views.FuturesEntrustConfirmDialog;
import cms.tmx.http.api.Instrument;
import cms.tmx.http.futures.dto.ArbitrageContract;
import cms.tmx.http.futures.dto.TbfContractSetting;
import cms.tmx.http.futures.dto.TbfLegSetting;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.query.current.models.CtpAccountMap;
import cms.tmx.query.current.models.CtpUnfinishedOrderModel;
import cms.tmx.trade.entrust.FutureArbitrageEntrust;
import cms.tmx.trade.entrust.FutureSingleEntrust;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import com.google.gson.Gson;

import futures.arbitrage.models.ArbitrageContractsModel;
import futures.arbitrage.models.FutureArbitrageOrderModel;
import futures.arbitrage.models.FutureArbitrageTradeModel;
import futures.arbitrage.models.UserPreCtrlFuturesArbitrageMarket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Injected and FXML fields exist only after construction, so all wiring happens in initialize();
 * close() removes the three event-bus subscriptions that initialize adds.
 */
public class FutureArbitrageTradePart extends MxPart {

	@FXML
	private TableView<FutureMarket> tableMarketList;

	/**
	 * Bound to a view of mktItem's sell list sorted by descending index, so the fifth level is
	 * drawn at the top and the first level sits next to the buy table.
	 */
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

	/**
	 * Mutually exclusive with checkArbitrage through the listeners in initControls; each leg's
	 * hedge-flag combo built in setComboboxShFlag also follows both boxes.
	 */
	@FXML
	private CheckBox checkHedge;

	@FXML
	private CheckBox checkArbitrage;

	/**
	 * Enables spnSplitCount; only read on the single-contract path of order().
	 */
	@FXML
	private CheckBox checkSplit;

	/**
	 * Text is bound both ways to model.securityProperty(); the user data holds the selected
	 * RefItem or ArbitrageContract, which onSecurityChange and onLegChange read.
	 */
	@FXML
	private TextField txtCode;

	@FXML
	private Label lbName;

	@FXML
	private ComboBox<MxNode> cmbOcFlag;

	/**
	 * Raw value "50" shows cmbPriceTypeLimited, any other value shows cmbPriceTypeBidAsk; "50" or
	 * "0" keeps the price editor visible.
	 */
	@FXML
	private ComboBox<MxNode> cmbPriceType;

	/**
	 * Reduced in initialize to the single option "2" after its model binding is removed.
	 */
	@FXML
	private ComboBox<MxNode> cmbPriceTypeLimited;

	@FXML
	private ComboBox<MxNode> cmbPriceTypeBidAsk;

	@FXML
	private Spinner<Double> priceSpn;

	@FXML
	private Spinner<Integer> countSpn;

	/**
	 * Only raw value "1" enables countSpn, shows hboxCounts and lets clearCountCheck zero the
	 * count.
	 */
	@FXML
	private ComboBox<MxNode> countStg;

	/**
	 * Starts with text "39", which is also the largest value valid() accepts.
	 */
	@FXML
	private Spinner<Integer> spnSplitCount;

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
	private Button btnBuy;
	@FXML
	private Button btnSell;

	@FXML
	private Label lbNowPrice;
	@FXML
	private Label lbRate;

	@FXML
	private Label lbUpLimit;
	@FXML
	private Label lbDownLimit;

	/**
	 * Changing the selection rebuilds mapSecId and flagMap from that fund account's securities
	 * accounts, which the leg table combos then read.
	 */
	@FXML
	private ComboBox<String> cmbAcct;

	@Inject
	private IRefDataMng refMng;

	@Inject
	private UserPreOrderTips setTips;

	@Inject
	private FutureArbitrageTradeModel model;

	@Inject
	private UserPreCtrlFuturesArbitrageMarket preModel;

	@Inject
	private MxAlert alert;

	@Inject
	private DialogFactory df;

	@Inject
	private MEventService es;

	@Inject
	private MObjFactory of;

	/**
	 * Taken from model.getMI() at the start of initialize; every listener and table set up
	 * afterwards relies on it being non-null.
	 */
	private MarketItem mktItem;

	private SecSuggest spCode = new SecSuggest(true);
	private DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(false, 6, 3);
	private IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 1);
	private IntSpinnerCtrl ctrlSplitCount = new IntSpinnerCtrl(true, 9, 1);

	private static final Logger logger = LogManager.getLogger(FutureArbitrageTradePart.class);

	/**
	 * Passed to model.getMarketPreOrderList as the order type; it stays empty unless setOrderType
	 * is called.
	 */
	private String orderType = "";

	/**
	 * Set once setPrePrice has produced a non-zero price, so the default is not applied again;
	 * doChange resets it when the contract is valid.
	 */
	private boolean priceSettle = false;

	private SecConverter secCvt;

	/**
	 * Side labels handed to both confirm dialogs.
	 */
	private String buySymbol = "买入";

	private String sellSymbol = "卖出";

	/**
	 * Prefix for the confirm dialog title and the partial-failure message; when empty the title
	 * falls back to the plain default.
	 */
	private String confirmSymbol = "";

	@Inject
	private CtpUnfinishedOrderModel unfinishedModel;

	@Inject
	private ExecutorService exe;

	public Map<String, List<CtpOrder>> map;

	/**
	 * Written by clicks in PriceNowCell or PriceSellCell together with selectFlag; doChange
	 * applies it once and clears the flag.
	 */
	private double selectPrice;

	private boolean selectFlag = false;

	/**
	 * Cache of the last getRefList result; inputEvent searches it, so it must be filled first
	 * (initControls does so).
	 */
	private List<RefItem> listRefItem = null;

	@Inject
	private FutureArbitrageOrderModel orderModel;

	/**
	 * Builds the code suggestion list: futures items are copied, sorted by code and de-duplicated
	 * with equals, then the arbitrage contract items are appended unsorted. De-duplication runs
	 * before the append, so a futures item and an arbitrage item that are equal both remain.
	 */
	private List<RefItem> getRefList() {
		List<RefItem> list = new ArrayList<>(refMng.getItems("FUT"));
		list.sort((o1, o2) -> o1.getCode().compareTo(o2.getCode()));
		list = list.stream().distinct().collect(Collectors.toList());
		list.addAll(contractsModel.getListRefItem());
		listRefItem = list;
		return listRefItem;
	}

	/**
	 * WeakInvalidationListener only holds the listener weakly, so the listeners live in the fields
	 * listenerMktItem and listenerUnfinishChange; without those strong references they could be
	 * collected and stop firing. The unfinished-order query runs on the executor only when the
	 * model is still empty.
	 */
	public void initListenerUnfinish() {

		mktItem.changedProperty().addListener(new WeakInvalidationListener(listenerMktItem));
		unfinishedModel.changedProperty().addListener(new WeakInvalidationListener(listenerUnfinishChange));
		if (unfinishedModel.getList().size() == 0) {
			exe.execute(() -> {
				unfinishedModel.query();
			});
		}
	}

	/**
	 * Kept in a field so the weak wrapper registered in initListenerUnfinish stays alive for the
	 * life of the part.
	 */
	private InvalidationListener listenerMktItem = ob -> {
		onMarketChange();
	};

	/**
	 * Runs on the executor thread. The order overlay is recomputed only when a price at some level
	 * differs from the last snapshot; in bid/ask mode the handicap price is read here and written
	 * to the model on the FX thread. update() runs either way, so the snapshot always ends equal
	 * to the latest depth.
	 */
	private void onMarketChange() {
		exe.execute(() -> {
			long start = System.currentTimeMillis();
			if (this.isSame(listSellHandicap, mktItem.getListSellHandicap())
					&& this.isSame(listBuyHandicap, mktItem.getListBuyHandicap())) {
				logger.error("下达委托，行情相同，不刷新！");
			} else {
				logger.error("下达委托，行情不相同，刷新！");
				resetMarketOrder();
				if (model.isBidAskPrice()) {
					double price = model.getHandicapPrice();
					Platform.runLater(() -> {
						model.setPrice(price);
					});

				}
			}
			update();
			logger.error("行情变化：" + (System.currentTimeMillis() - start) + "毫秒");
		});
	}

	/**
	 * Copies the current depth into the local snapshot lists that isSame compares against on the
	 * next market change.
	 */
	private void update() {
		updateHandicapInfo(listBuyHandicap, mktItem.getListBuyHandicap());
		updateHandicapInfo(listSellHandicap, mktItem.getListSellHandicap());
	}

	/**
	 * Snapshot lists filled with exactly five HandicapInfo entries (indexes 1 to 5) at the end of
	 * initialize; isSame and updateHandicapInfo index positions 0 to 4 directly.
	 */
	private List<HandicapInfo> listBuyHandicap = new ArrayList<>();
	private List<HandicapInfo> listSellHandicap = new ArrayList<>();

	private void updateHandicapInfo(List<HandicapInfo> listHandicap, List<HandicapInfo> listInfo) {
		// The snapshot always has five levels, so the index runs to 4 whatever the source size.
		for (int i = 0; i < 5; i++) {
			// A missing level is cleared and skipped, so the source list may hold fewer than five
			// entries.
			if (listInfo.size() <= i) {
				listHandicap.get(i).clear();
				continue;
			}
			listHandicap.get(i).update(listInfo.get(i));
		}
	}

	/**
	 * Compares only prices, using exact double equality, and ignores counts. A source with fewer
	 * than five levels always counts as changed. Example: snapshot level one at 101.2 and new
	 * level one at 101.4 returns false at i = 0 after logging both prices.
	 */
	private boolean isSame(List<HandicapInfo> listHandicap, List<HandicapInfo> listInfo) {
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
	 * Unfinished-order changes only redo the order overlay, not the depth snapshot.
	 */
	private InvalidationListener listenerUnfinishChange = ob -> {
		resetMarketOrder();
	};

	/**
	 * Synchronized because it is reached both from the executor (onMarketChange) and from the FX
	 * thread (doChange, the order-model listener, initialize). Each depth level's order count
	 * becomes the sum of orderQty minus cumQty over unfinished orders on the same contract at
	 * exactly the same price. Example: two orders at 101.5 with qty 5 cum 2 and qty 3 cum 0 give 3
	 * + 3 = 6.
	 */
	private synchronized void resetMarketOrder() {
		if (mktItem.getRefItem() == null) {
			return;
		}
		// Skips work while the market item still holds a different contract than the code field,
		// so orders are never counted against the wrong contract during a switch.
		if (!txtCode.getText().equals(mktItem.getRefItem().getCode())) {
			return;
		}
		if (mktItem.getRefItem().getCode().isEmpty()) {
			return;
		}
		long start = System.currentTimeMillis();
		// Copies under the model list's own lock so the snapshot is not taken while that list is
		// being changed.
		synchronized (unfinishedModel.getList()) {
			orders.clear();
			orders.addAll(unfinishedModel.getList());
		}

		// Writes into mktItem's lists rather than the local snapshot, because those are the lists
		// the depth tables display.
		for (HandicapInfo info : mktItem.getListSellHandicap()) {
			info.setOrder(0);
			if (orders == null || orders.isEmpty()) {
				continue;
			}
			for (CtpOrder order : orders) {
				// 判断同合约
				if (!order.getSecId().equals(txtCode.getText())) {
					continue;
				}
				// 判断同价格
				if (order.getPrice() == info.getPrice()) {
					int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
					info.setOrder(count);
				}
			}
		}

		for (HandicapInfo info : mktItem.getListBuyHandicap()) {
			info.setOrder(0);
			if (orders == null || orders.isEmpty()) {
				continue;
			}
			for (CtpOrder order : orders) {
				// 判断同合约
				if (!order.getSecId().equals(txtCode.getText())) {
					continue;
				}
				// 判断同价格
				if (order.getPrice() == info.getPrice()) {
					int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
					info.setOrder(count);
				}
			}
		}
		logger.error("resetMarketOrder耗时：" + (System.currentTimeMillis() - start));
	}

	/**
	 * Order matters: mktItem must be set before initListenerUnfinish and before any table or
	 * binding uses it. codeMap and arbMap are seeded from the arbitrage contracts, the reference
	 * and contract models get refresh listeners, then user presets, controls and both tables are
	 * built.
	 */
	@FXML
	public void initialize() {
		this.mktItem = model.getMI();
		this.initListenerUnfinish();
		mktItem.refItemProperty().addListener((InvalidationListener) ob -> {
			onRefChange();
		});
		this.contractsModel.getListRefItem().forEach(ob -> {
			this.codeMap.put(ob.getCode(), ob);
		});
		this.contractsModel.getList().forEach(ob -> {
			this.arbMap.put(ob.getContractId(), ob);
		});
		// Reference data changes only refresh the suggestion lists; the current code stays.
		refMng.changedProperty().addListener((InvalidationListener) ob -> {
			List<RefItem> codeList = getRefList();
			spCode.setAllSuggestions(codeList);
			obList.setAll(codeList);
		});
		// A new arbitrage contract set clears the code field and its user data, rebuilds arbMap
		// and the suggestions, then reruns the security and leg handlers so the panel shows no
		// stale legs. Done on the FX thread because it touches controls.
		this.contractsModel.changedProperty().addListener((InvalidationListener) ob -> {
			Platform.runLater(() -> {
				txtCode.setText("");
				txtCode.setUserData(null);
				arbMap.clear();
				List<RefItem> codeList = getRefList();
				spCode.setAllSuggestions(codeList);
				obList.setAll(codeList);
				this.contractsModel.getList().forEach(cob -> {
					this.arbMap.put(cob.getContractId(), cob);
				});
				this.onSecurityChange();
				this.onLegChange();
			});
		});
		initUserPre();
		initControls();
		createMarketTable();

		createTableView();

		// The matching unSubscribe calls are in close().
		es.subscribe(MxDict.INPUT_FUTURES_TRADE_MARKET, handler);
		es.subscribe(MxTopic.CALLBACK_INSERT_ALGO_ORDER, orderHandler);
		es.subscribe(MxDict.INPUT_FUTURES_ARB_TRADE, inputEvent);

		// 限价类型只保留选项 2
		cmbPriceTypeLimited.valueProperty().unbindBidirectional(model.priceTypeLimitedStgProperty());
		// The control's bidirectional binding made in initControls is removed first, so replacing
		// its items and value here is not pushed into model.priceTypeLimitedStgProperty(); the
		// value listener from initControls stays attached.
		MxNode node = MxNodeFactory.create(MxDict.CSTR_PRICE_TYPE_LIMITED, "2");
		node.removeOthers("2");
		cmbPriceTypeLimited.setItems(node.getNodes());
		cmbPriceTypeLimited.setValue(node.getNode("2"));

		// Calls the listener directly to compute the order overlay once at start-up; the argument
		// is not used.
		listenerUnfinishChange.invalidated(null);

		// Creates the five snapshot levels, indexed 1 to 5, that isSame and updateHandicapInfo
		// expect.
		for (int i = 0; i < 5; i++) {
			HandicapInfo infoBuy = new HandicapInfo();
			HandicapInfo infoSell = new HandicapInfo();
			infoBuy.setIndex(i + 1);
			infoSell.setIndex(i + 1);
			listBuyHandicap.add(infoBuy);
			listSellHandicap.add(infoSell);
		}
		// 刚进来的时候合约代码和名称都没有
		if (list.isEmpty()) {
			txtCode.setText("");
			lbName.setText("");
		}
	}

	@PreDestroy
	private void close() {
		es.unSubscribe(MxDict.INPUT_FUTURES_TRADE_MARKET, handler);
		es.unSubscribe(MxTopic.CALLBACK_INSERT_ALGO_ORDER, orderHandler);
		es.unSubscribe(MxDict.INPUT_FUTURES_ARB_TRADE, inputEvent);
	}

	/**
	 * Wires account, code, price, count and split inputs to the model and sets the keyboard flow
	 * between them.
	 */
	private void initControls() {

		// A new fund account invalidates the code, legs and both account maps. mapSecId gets
		// exchange raw code to investor securities ids; flagMap gets key investor id plus exchange
		// raw code to hedge flag. Example: id "A100" on exchange "EXCH" gives key "A100EXCH", and
		// the leg combos later strip the last four characters to recover "A100".
		cmbAcct.getSelectionModel().selectedItemProperty().addListener((ChangeListener<String>) (change, old, now) -> {
			txtCode.requestFocus();
			txtCode.setText("");
			txtCode.setUserData(null);
			lbName.setText("");
			list.clear();
			legList.clear();
			flagMap.clear();
			mapSecId.clear();
			CtpFundAccount fund = accMng.getFundAcc(now);
			try {
				this.listSec = accMng.getAccountMap().get(fund);
				// With no securities accounts for this fund the maps stay empty and the leg
				// account combos show no items.
				if (listSec == null) {
					return;
				}
				for (SecAccount sec : listSec) {
					CtpSecAccount acc = (CtpSecAccount) sec;
					List<String> listSecId = mapSecId.get(sec.getExchange().getRaw());
					if (listSecId == null) {
						listSecId = new LinkedList<>();
						mapSecId.put(sec.getExchange().getRaw(), listSecId);
					}
					listSecId.add(sec.getInverstorSecId());
					flagMap.put(acc.getInverstorSecId() + acc.getExchange().getRaw(), acc.getHedgeFlag());
				}
			} catch (MException e) {
				logger.error("组合套利获取账号失败", e);
			}
		});

		cmbAcct.valueProperty().bindBidirectional(model.fundAcctProperty());
		// When no fund accounts are loaded yet, items are filled and the first one selected only
		// after accMng reports a change; the listener is registered only in this branch.
		if (model.accMng.getFundAccList().size() == 0) {
			logger.debug("资金账号为空，触发监听...");
			model.accMng.changedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
				logger.debug("资金账号change已触发" + model.accMng.getFundAccList().size());
				cmbAcct.getItems().setAll(model.accMng.getFundAccList());
				strSuggest.addPossibleSuggestions(model.accMng.getFundAccList());
				Platform.runLater(() -> {
					cmbAcct.getSelectionModel().select(0);
				});
			});
		} else {
			logger.debug("FutureArbitrageTradePart 资金账号不为空，");
			cmbAcct.getItems().setAll(model.accMng.getFundAccList());
			strSuggest.addPossibleSuggestions(model.accMng.getFundAccList());
		}
		Search.bindAutoCompletion(cmbAcct.getEditor(), strSuggest);
		// MxFormatter restricts the editor to the digit pattern given.
		cmbAcct.getEditor().setTextFormatter(new MxFormatter("[0-9]+", 16));
		cmbAcct.getSelectionModel().select(0);
		// Typing in the editor selects the matching item and closes the popup, which fires the
		// account-change listener above.
		cmbAcct.getEditor().textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
			cmbAcct.getSelectionModel().select(now);
			cmbAcct.hide();
		});
		// Checking one box unchecks the other and sets shFlagValue to 2 or 4; unchecking leaves
		// shFlagValue at its last value.
		checkHedge.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (now) {
				if (checkArbitrage.isSelected()) {
					checkArbitrage.setSelected(false);
				}
				this.shFlagValue = 2;

			}
		});
		checkArbitrage.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (now) {
				if (checkHedge.isSelected()) {
					checkHedge.setSelected(false);
				}
				this.shFlagValue = 4;
			}
		});
		// Created before bindAutoCompletion below, which takes it as the converter.
		secCvt = of.create(SecConverter.class);

		List<RefItem> codeList = getRefList();
		spCode.setAllSuggestions(codeList);
		obList.setAll(codeList);
		// A picked suggestion rebuilds the security state and legs, then refreshes both depth
		// tables so the cells redraw for the new contract.
		Search.bindAutoCompletion(txtCode, spCode, secCvt).changedProperty()
				.addListener((ChangeListener<String>) (ob, oldV, newV) -> {
					this.onSecurityChange();
					this.onLegChange();
					tableBuy.refresh();
					tableSell.refresh();
				});
		// An event filter sees Tab and Enter before the text field handles them, so codeKeyPress
		// can redirect focus and consume the key.
		txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			codeKeyPress(event);
		});
		txtCode.focusedProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> {
			loseFocus(newV);
		});
		txtCode.textProperty().bindBidirectional(model.securityProperty());

		// Clearing the code also clears the displayed name.
		txtCode.textProperty().addListener((ChangeListener<String>) (change, old, now) -> {
			if (now.isEmpty()) {
				lbName.setText("");
			}
		});

		lbName.textProperty().bindBidirectional(model.nameProperty());
		TooltipUtil.bind(lbName);
		cmbOcFlag.getSelectionModel().selectedItemProperty().addListener((ChangeListener<MxNode>) (change, old, now) -> {
			ocFlagName = now.getValue();
		});
		cmbOcFlag.setItems(model.getOcFlag().getNodes());
		cmbOcFlag.valueProperty().bindBidirectional(model.ocFlagProperty());
		cmbPriceType.setItems(model.getPriceStg().getNodes());
		cmbPriceType.valueProperty().bindBidirectional(model.priceStgProperty());
		// Every price-type change clears the price editor and switches which sub-type box is
		// visible.
		cmbPriceType.valueProperty().addListener((InvalidationListener) ob -> {
			checkPriceType();
		});

		cmbPriceTypeLimited.setItems(model.getPriceTypeLimitedStg().getNodes());
		cmbPriceTypeLimited.valueProperty().bindBidirectional(model.priceTypeLimitedStgProperty());
		cmbPriceTypeLimited.valueProperty().addListener((ChangeListener<MxNode>) (ob, old, now) -> {
			onPriceTypeLimitedChange(now);
		});

		cmbPriceTypeBidAsk.setItems(model.getPriceTypeBidAskStg().getNodes());
		cmbPriceTypeBidAsk.valueProperty().bindBidirectional(model.priceTypeBidAskStgProperty());

		ctrlPrice.ctrl(priceSpn);
		this.priceDisableBind();// 禁用绑定

		// Keeps the price editor text and model price in sync in both directions.
		MxBindings.bindSDMinus(priceSpn.getEditor().textProperty(), model.priceProperty());

		// 可见性
		this.priceVisibleBind();

		priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> priceKeyPress(event));
		priceSpn.getEditor().setOnMouseClicked(event -> preModel.selectTwoOrAllPriceDecimal());
		priceSpn.getEditor().focusedProperty()
				.addListener((ChangeListener<Boolean>) (ob, old, newV) -> pricelLoseFocus(newV));

		// 价格变化时按合约精度刷新输入框
		model.priceProperty().addListener((ChangeListener<Number>) (observ, old, now) -> {
			// Skipped while the editor has focus so the model does not overwrite what the user is
			// typing. With scale 0 the price is written as integer text, e.g. 3.0 shows as "3";
			// otherwise it goes through the value factory.
			if (model.isValidRef() && !priceSpn.getEditor().isFocused()) {
				double price = model.getPrice();
				int scale = this.getValidRef().getScale();
				if (scale == 0) {
					priceSpn.getEditor().setText(String.valueOf((int) price));
					model.setPrice(price);
				} else {
					model.setPrice(price);
					priceSpn.getValueFactory().setValue(price);
				}
			}
		});

		ctrlCount.ctrl(countSpn);
		this.countDisableBind();
		MxBindings.bindSI(countSpn.getEditor().textProperty(), model.countProperty());

		countSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> quantityKeyPress(event));
		countSpn.getEditor().setOnMouseClicked(event -> countSpn.getEditor().selectAll());

		ctrlSplitCount.ctrl(spnSplitCount);
		// Defaults to the maximum allowed split count; the spinner is disabled while checkSplit is
		// unchecked.
		spnSplitCount.getEditor().setText("39");
		spnSplitCount.disableProperty().bind(checkSplit.selectedProperty().not());

		countStg.setItems(model.getCountStg().getNodes());
		countStg.valueProperty().bindBidirectional(model.countStgProperty());
		// The quick-count labels are shown only for count strategy "1", the same case in which
		// countSpn is enabled.
		hboxCounts.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			return model.getCountStg().is("1");
		}, model.countStgProperty()));

		// Tab cycles buy to sell to code; Enter on either button places the order.
		btnBuy.addEventHandler(KeyEvent.KEY_PRESSED, event -> orderBuyKeyPress(event));
		btnSell.addEventHandler(KeyEvent.KEY_PRESSED, event -> orderSellKeyPress(event));

		CssUtils.addStyleClass(btnBuy, "btnRed");
		CssUtils.addStyleClass(btnSell, "btnBlue");
	}

	/**
	 * Shows the split controls again, since refreshLeg hides them for arbitrage contracts, and
	 * clears both leg lists before onLegChange refills them. If the user data is an
	 * ArbitrageContract rather than a RefItem, doChange receives null.
	 */
	private void onSecurityChange() {
		this.spnSplitCount.setVisible(true);
		this.checkSplit.setVisible(true);
		this.legList.clear();
		this.list.clear();
		RefItem refItem = null;
		Object obj = this.txtCode.getUserData();
		if (obj instanceof RefItem) {
			refItem = RefItem.class.cast(obj);
		}
		this.lbName.setText("");
		doChange(refItem);

	}

	/**
	 * Must run after onSecurityChange, which empties list and legList. A RefItem with a market
	 * becomes one active leg; a RefItem with an empty market is looked up in arbMap by its code;
	 * an ArbitrageContract is used directly. model.setContract(null) first means single contracts
	 * always take the non-arbitrage order path.
	 */
	private void onLegChange() {
		this.model.setContract(null);
		Object obj = this.txtCode.getUserData();
		if (obj instanceof RefItem) {
			RefItem refItem = RefItem.class.cast(obj);
			if (!refItem.getMarket().isEmpty()) {
				// The same tbfLeg and inst objects are reused for every single contract rather
				// than created anew.
				tbfLeg.setIndex(1);
				tbfLeg.setInstrument(inst);
				tbfLeg.getInstrument().setSecurityId(refItem.getCode());
				tbfLeg.getInstrument().setMarket(refItem.getMarket());
				tbfLeg.setActive(true);
				legList.add(tbfLeg);
				this.isArb = false;
				list.addAll(legList);
			} else if (refItem.getMarket().isEmpty()) {
				this.isArb = true;
				ArbitrageContract contract = arbMap.get(refItem.getCode());
				refreshLeg(contract);
			}
		} else if (obj instanceof ArbitrageContract) {
			this.isArb = true;
			ArbitrageContract contract = ArbitrageContract.class.cast(obj);
			refreshLeg(contract);
		}
	}

	/**
	 * A null contract clears the legs and the model contract. Otherwise a new ArbitrageContract is
	 * filled from the given one and handed to the model, and new leg objects are built and set
	 * into its settings. The table shows those same new leg objects, so account and open/close
	 * edits in the table land on the contract the model submits.
	 */
	private void refreshLeg(ArbitrageContract contractOld) {
		if (contractOld == null) {
			list.clear();
			model.setContract(null);
			return;
		}

		ArbitrageContract contract = new ArbitrageContract();
		contract.update(contractOld);
		model.setContract(contract);
		TbfContractSetting settingArbitrage = contractOld.getTbfContractSettingObject();
		if (settingArbitrage != null) {
			this.isArb = true;
			List<TbfLegSetting> listLeg = new LinkedList<>();
			settingArbitrage.getLeg().forEach(leg -> {
				TbfLegSetting tls = new TbfLegSetting();
				tls.update(leg);
				listLeg.add(tls);
			});
			TbfContractSetting setting = new TbfContractSetting();
			setting.setMinOrderQty(settingArbitrage.getMinOrderQty());
			setting.setMaxOrderQty(settingArbitrage.getMaxOrderQty());
			setting.setLeg(listLeg);
			contract.setTbfContractSettingObject(setting);

			list.addAll(listLeg);
		}
		// Splitting applies only to single contracts, so its controls are hidden here.
		this.spnSplitCount.setVisible(false);
		this.checkSplit.setVisible(false);
	}

	/**
	 * Clears both editors, then pushes the RefItem into the market item, which fires onRefChange,
	 * then recomputes the order overlay for the new contract before the code text and checkboxes
	 * are updated.
	 */
	private void doChange(RefItem refItem) {
		countSpn.getEditor().clear();
		priceSpn.getEditor().clear();
		model.getMI().setRefItem(refItem);
		model.onSecChange();
		resetMarketOrder();
		preModel.onSecurityChange();
		p.layout();

		if (refItem != null) {
			txtCode.setText(refItem.getCode());
			txtCode.selectEnd();
			txtCode.deselect();
			// Hedge and arbitrage boxes show only for RefItems with a market, i.e. single
			// contracts.
			checkHedge.setVisible(!"".equals(refItem.getMarket()));
			checkArbitrage.setVisible(!"".equals(refItem.getMarket()));
		}

		// A RefItem with an empty market is an arbitrage item and supplies its own name; with no
		// RefItem, a code of six or more characters is checked and marked invalid if the market
		// item has no usable contract.
		if (refItem != null && "".equals(refItem.getMarket())) {
			lbName.setText(refItem.getName());
		} else {
			if (txtCode.getText().length() >= 6 && refItem == null) {
				check();
			}
		}

		// A price clicked in a cell before the contract change is applied once here.
		if (selectFlag) { // 选择价格标志
			selectFlag = false;
			model.setPrice(this.selectPrice);
		}

		// The default price is retried on every valid contract change because priceSettle is reset
		// first.
		if (model.isValidRef()) {
			priceSettle = false;
			setPrePrice(); // 设置默认价格
		}
	}

	/**
	 * 价格预设
	 */
	private void setPrePrice() {
		// Returns without change when a price is already set, the spinner is disabled (bid/ask
		// mode) or a default was already applied. If preModel's default is 0, priceSettle stays
		// false and the next call tries again.
		if (model.getPrice() > 0) {
			return;
		}

		if (priceSpn.isDisabled()) {
			return;
		}

		if (priceSettle) { // 价格已经预设过
			return;
		}

		// 设置默认价格
		double price = preModel.getDefPrice();

		if (model.isValidRef()) {
			int scale = this.getValidRef().getScale();
			if (scale == 0) {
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

	@FXML
	private void buy() {
		order(true);
	}

	@FXML
	private void sell() {
		order(false);
	}

	/**
	 * Checks account, code, price text and count text (a text that parses to 0 is rejected), then
	 * the single leg's securities account; legList is empty for arbitrage contracts. Arbitrage
	 * contracts confirm and call model.submit(buy), whose result arrives later through
	 * orderHandler. Single contracts set hedge type "2", "4" or "1" from the checkboxes and the
	 * split options, then run valid(), orderConfirm and submitOrder.
	 */
	private void order(boolean buy) {
		if (StringUtils.isEmpty(cmbAcct.getSelectionModel().getSelectedItem())) {
			alert.alert(AlertType.WARNING, "请选择账号");
			return;
		}
		if (txtCode.getText().isEmpty()) {
			alert.alert(AlertType.WARNING, "请输入合约代码");
			return;
		}
		if (StringUtils.parseDouble(priceSpn.getEditor().getText()) == 0) {
			alert.alert(AlertType.WARNING, "请输入价格");
			return;
		}

		if (StringUtils.parseDouble(countSpn.getEditor().getText()) == 0) {
			alert.alert(AlertType.WARNING, "请输入数量");
			return;
		}

		for (TbfLegSetting leg : legList) {
			if (StringUtils.isEmpty(leg.getExtSecAccntId())) {
				alert.alert(AlertType.WARNING, "请选择证券账号");
				return;
			}
		}
		if (this.model.getContract() != null) {
			checkLegInfo();
			if (submitConfirm(buy)) {
				model.submit(buy);
			}
		} else {
			if (this.checkHedge.isSelected()) {
				this.model.setHedgeType("2");
			} else if (this.checkArbitrage.isSelected()) {
				this.model.setHedgeType("4");
			} else {
				this.model.setHedgeType("1");
			}
			this.model.setEnableSplit(this.checkSplit.isSelected());
			if (this.model.isEnableSplit()) {
				if (spnSplitCount.getEditor().getText().isEmpty()) {
					alert.alert(AlertType.WARNING, "请输入拆单数量");
					return;
				}
				this.model.setSplitCount(Integer.valueOf(spnSplitCount.getEditor().getText()));
			}
			if (valid() && orderConfirm(buy)) {
				submitOrder();
			}
		}
	}

	/**
	 * Clears orderList so the dialog lists only this order; side 49 is used for buy and 50 for
	 * sell. Returns true only when the dialog closes with OK.
	 */
	private boolean submitConfirm(boolean buy) {
		this.orderList.clear();
		FutureArbitrageConfirmDialog obj = of.create(FutureArbitrageConfirmDialog.class);
		FutureArbitrageEntrust entrust = new FutureArbitrageEntrust();
		entrust.setSec(this.txtCode.getText());
		entrust.setSecName(this.lbName.getText());
		entrust.setSide(buy ? 49 : 50);
		entrust.setPrice(this.model.getPrice());
		entrust.setQuantity(model.getCount());
		obj.setBuySymbol(this.buySymbol);
		obj.setSellSymbol(this.sellSymbol);
		this.orderList.add(entrust);
		obj.setList(this.orderList);
		MxDialog dialog = df.create(obj, "下单确认");
		if (dialog.launch() == ButtonType.OK) {
			return true;
		}
		return false;
	}

	/**
	 * doAction returns one success flag per submitted order; an alert with the counts appears only
	 * if any flag is false. Example: [true, true, false] reports two succeeded and one failed.
	 * clearCountCheck runs after the try, whatever the outcome.
	 */
	private void submitOrder() {
		try {
			ObservableList<Boolean> listCont = doAction();
			if (listCont.filtered(each -> !each).size() > 0) {
				alert.check(!setTips.getOrderTips(), AlertType.ERROR, confirmSymbol + "提交成功"
						+ listCont.filtered(each -> each).size() + "笔" + " " + "失败"
						+ listCont.filtered(each -> !each).size() + "笔");
			}
		} catch (MException e) {
			logger.error(e.getMessage(), e);
			alert.alert(AlertType.ERROR, e.getMessage());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}
		clearCountCheck();
	}

	private ObservableList<Boolean> doAction() throws Exception, MException {
		return model.submit();
	}

	/**
	 * 下单后根据设置清空数量
	 */
	private void clearCountCheck() {
		if (!preModel.isClearAfterOrder()) {
			return;
		}
		switch (model.getCountStg().getRaw()) {
		case "1": {
			model.setCount(0L);
			break;
		}
		}

	}

	/**
	 * Single-contract checks only. Codes starting with "TS" allow up to 1000 lots, any other code
	 * up to 500: a count of 800 passes for a "TS" code and fails otherwise. Split count must be 1
	 * to 39, and the account must appear in accMng's list, which rejects an account typed into the
	 * editor that was never loaded.
	 */
	private boolean valid() {
		// 不可同时勾选保值和套利
		if (this.checkHedge.isSelected() && this.checkArbitrage.isSelected()) {
			alert.alert(AlertType.WARNING, "不可同时勾选保值和套利, 可以都不勾选或单选");
			return false;
		}
		if (StringUtils.isEmpty(txtCode.getText())) {
			alert.alert(AlertType.WARNING, "请输入代码");
			return false;
		}

		// 校验价格
		if (model.getPrice() <= 0) {
			alert.alert(AlertType.WARNING, "请输入正确的价格");
			return false;
		}

		// 校验数量
		if (model.getCount() <= 0) {
			alert.alert(AlertType.WARNING, "请输入数量");
			return false;
		}

		if (txtCode.getText().startsWith("TS")) {
			if (model.getCount() > 1000) {
				alert.alert(AlertType.WARNING, "TS上限数量为1000, 请重新输入");
				return false;
			}
		} else {
			if (model.getCount() > 500) {
				alert.alert(AlertType.WARNING, "T/TF上限数量为500, 请重新输入");
				return false;
			}
		}
		// 校验拆单数量
		if (checkSplit.isSelected()) {
			if (spnSplitCount.getEditor().getText().isEmpty()) {
				alert.alert(AlertType.WARNING, "请输入拆单数量");
				return false;
			}
			int count = Integer.valueOf(spnSplitCount.getEditor().getText());
			if (count > 39) {
				alert.alert(AlertType.WARNING, "拆单数量不能大于39");
				return false;
			}
			if (count < 1) {
				alert.alert(AlertType.WARNING, "拆单数量不能小于1");
				return false;
			}
		}
		// 校验账号
		if (StringUtils.isEmpty(cmbAcct.getSelectionModel().getSelectedItem())) {
			alert.alert(AlertType.WARNING, "请选择账号");
			return false;
		}
		if (!model.accMng.getFundAccList().contains(cmbAcct.getValue())) {
			alert.alert(AlertType.WARNING, "账号错误");
			return false;
		}

		return true;
	}

	/**
	 * 下单确认
	 */
	private boolean orderConfirm(boolean buy) {
		try {
			List<FutureSingleEntrust> orderList = model.getMarketPreOrderList(buy, orderType,
					cmbAcct.getValue());

			// 根据用户前置设置决定是否弹出下单确认框
			if (!preModel.isPopBeforeOrder()) {
				return true;
			}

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
			MxDialog dialog = df.create(obj,
					StringUtils.isEmpty(confirmSymbol) ? "下单确认" : confirmSymbol + "确认");
			if (dialog.launch() != ButtonType.OK) {
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			alert.alert(AlertType.ERROR, e.getMessage());
		} catch (MException e) {
			logger.error(e.getMessage(), e);
			alert.alert(AlertType.ERROR, e.getMessage());
		}
		return false;
	}

	/**
	 * Focuses the price spinner and lets the user preset decide how much of the price text is
	 * selected.
	 */
	private void priceFocus() {
		priceSpn.requestFocus();
		preModel.selectTwoOrAllPriceDecimal();
	}

	/**
	 * Tab or Enter on the code jumps to the price for limit orders and to the count otherwise;
	 * consuming the key stops normal focus traversal from moving focus again.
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
	 * Moves to the count only under count strategy "1", the only case in which the count spinner
	 * is enabled; the key is consumed either way.
	 */
	private void priceKeyPress(KeyEvent key) {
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
	 * Enter places the order and returns focus to the price for the next entry.
	 */
	private void orderBuyKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode()) {
			btnSell.requestFocus();
			key.consume();
		} else if (KeyCode.ENTER == key.getCode()) {
			order(true);
			priceFocus();
			key.consume();
		}
	}

	private void orderSellKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode()) {
			txtCode.requestFocus();
			key.consume();
		} else if (KeyCode.ENTER == key.getCode()) {
			order(false);
			priceFocus();
			key.consume();
		}
	}

	/**
	 * Ignored while the part is hidden. Arbitrage items (empty market) are matched by conId and
	 * others by code; forEach does not stop, so the last match wins. The price text from event key
	 * "0" is set after the security and leg handlers because doChange clears the price editor.
	 */
	private MEventHandler inputEvent = event -> {
		if (!this.isVisible()) {
			return;
		}
		Platform.runLater(() -> {
			RefItem item = event.getObj(RefItem.class);
			txtCode.setText(item.getCode());
			listRefItem.forEach(ob -> {
				if (item.getMarket().isEmpty() && ob.getConId().equals(item.getConId())) {
					txtCode.setUserData(ob);
				} else if (!item.getMarket().isEmpty() && ob.getCode().equals(item.getCode())) {
					txtCode.setUserData(ob);
				}
			});
			this.onSecurityChange();
			this.onLegChange();
			String newPrice = event.getStr("0");
			priceSpn.getEditor().setText(newPrice);
		});
	};

	/**
	 * 合约变化处理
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

		// 合约名称不为空时检查价格类型
		if (mktItem.getRefItem() != null && !mktItem.getRefItem().getName().equals("")) {
			checkPriceType();
		}

		ctrlPrice.getVF().setUnit(mktItem.getRefItem().getPriceUnit());
		ctrlPrice.setScale(mktItem.getRefItem().getScale());
	}

	/**
	 * Clicking the now, up-limit or down-limit label copies that price into the order through
	 * setPrice. The price labels hide while the market item reports its clear flag.
	 */
	private void createMarketTable() {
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
		mktItem.pctProperty().addListener(obs -> {
			CssUtils.checkPrice(lbNowPrice, mktItem.getPreSettlementPrice(), mktItem.getNowPrice());
			CssUtils.checkPct(lbRate, mktItem.pctProperty().getValue());
		});

		// Buy levels are numbered from the top; sell levels as size minus position, so with five
		// sell rows the top row (position 0) is level 5 and the bottom row level 1.
		colBuyIndex.setCellValueFactory(p -> new ReadOnlyStringWrapper(
				"买" + StringUtils.numToChinese(tableBuy.getItems().indexOf(p.getValue()) + 1)));
		colSellIndex.setCellValueFactory(p -> new ReadOnlyStringWrapper(
				"卖" + StringUtils.numToChinese(tableSell.getItems().size() - tableSell.getItems().indexOf(p.getValue()))));

		colSellPrice.setCellFactory(data -> new FuturePriceCell(mktItem));
		colSellCount.setCellFactory(data -> new HandicapCountCell(mktItem));
		colSellCount
				.setCellValueFactory((TableColumn.CellDataFeatures<HandicapInfo, Number> data) -> data.getValue().countProperty());
		colSellPrice.setCellValueFactory(data -> data.getValue().priceStrProperty());

		colBuyPrice.setCellFactory(data -> new FuturePriceCell(mktItem));
		colBuyCount.setCellFactory(data -> new HandicapCountCell(mktItem));
		colBuyCount
				.setCellValueFactory((TableColumn.CellDataFeatures<HandicapInfo, Number> data) -> data.getValue().countProperty());
		colBuyPrice.setCellValueFactory(data -> data.getValue().priceStrProperty());

		colSellOrder.setCellFactory(cell -> new HandicapOrderCell(mktItem));
		colBuyOrder.setCellFactory(cell -> new HandicapOrderCell(mktItem));
		colSellOrder.setCellValueFactory(cell -> cell.getValue().orderProperty());
		colBuyOrder.setCellValueFactory(cell -> cell.getValue().orderProperty());

		// Both tables show mktItem's lists, which resetMarketOrder writes order counts into.
		tableBuy.setItems(mktItem.getListBuyHandicap());
		tableSell.setItems(mktItem.getListSellHandicap()
				.sorted((Comparator<HandicapInfo>) (h1, h2) -> h1.getIndex() > h2.getIndex() ? -1 : 1));

		tableBuy.setPlaceholder(new Label());
		tableSell.setPlaceholder(new Label());

		tableBuy.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener<HandicapInfo>) (ob, old, now) -> onItemSelected(now));
		tableSell.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener<HandicapInfo>) (ob, old, now) -> onItemSelected(now));
	}

	/**
	 * Copies the row's price into the order, then clears the selection after the current event so
	 * clicking the same row again fires a new selection change.
	 */
	private void onItemSelected(HandicapInfo now) {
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

	/**
	 * On losing focus the typed text is parsed and written to both the spinner value and the model
	 * price.
	 */
	private void pricelLoseFocus(Boolean flag) {
		if (!flag) {
			double price = Double.parseDouble(priceSpn.getEditor().getText());
			priceSpn.getValueFactory().setValue(price);
			model.setPrice(price);
		}
	}

	/**
	 * On blur, arbitrage codes found in codeMap skip the validity check; on focus gain the
	 * select-all is deferred until after the focus change has finished.
	 */
	private void loseFocus(Boolean flag) {
		if (!flag && txtCode.getText().length() > 0) {
			if (codeMap.get(txtCode.getText()) != null) {
				return;
			}
			check();
		} else if (flag) {
			Platform.runLater(() -> {
				txtCode.selectAll();
			});
		}
	}

	/**
	 * Marks the name as invalid when the market item has no contract, an unnamed one, or its stop
	 * flag is set.
	 */
	private void check() {
		RefItem ref = mktItem.getRefItem();
		if (ref == null || ref.getName().equals("") || mktItem.getStop().getValue()) {
			lbName.setText("无效代码");
		}
	}

	/**
	 * Limit orders round to three decimals: 12.34567 times 1000 is 12345.67, rounded to 12346,
	 * giving 12.346. Bid/ask mode ignores the price, and any other mode clears the editor.
	 */
	public void setPrice(double price) {
		if (model.isLimitPrice()) {
			price = Math.round(price * 1000.0) / 1000.0; // 小数点后3位
			priceSpn.getValueFactory().setValue(price);
			model.setPrice(price);
		} else if (model.isBidAskPrice()) {
			// 竞买竞卖无法设置数值
			return;
		} else {
			priceSpn.getEditor().setText("");
		}
	}

	/**
	 * Called on every price-type change and on named contract changes; clearing the editor drops a
	 * price that may not fit the new type.
	 */
	private void checkPriceType() {
		priceSpn.getEditor().clear();
		if (cmbPriceType.getValue().is("50")) {
			cmbPriceTypeLimited.setVisible(true);
			cmbPriceTypeBidAsk.setVisible(false);
		} else {
			cmbPriceTypeBidAsk.setVisible(true);
			cmbPriceTypeLimited.setVisible(false);
		}
	}

	/**
	 * Clears the price only when the selected sub-type is "3" and that node can resolve a child
	 * "3".
	 */
	private void onPriceTypeLimitedChange(MxNode newV) {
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

	private void priceVisibleBind() {
		// The editor is visible for price types "50" and "0" and hidden for all others.
		priceSpn.getEditor().visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			// 限价
			if (cmbPriceType.getValue().is("50") || cmbPriceType.getValue().is("0")) {
				return true;
			}
			return false;
		}, cmbPriceType.valueProperty()));
	}

	private void priceDisableBind() {
		// Recomputed whenever either price strategy changes; the spinner is disabled in bid/ask
		// mode, which also makes setPrePrice skip the default.
		priceSpn.disableProperty().bind(Bindings.createBooleanBinding(() -> {
			return model.isBidAskPrice();
		}, model.priceStgProperty(), model.priceTypeLimitedStgProperty()));
	}

	private void countDisableBind() {
		countSpn.disableProperty().bind(Bindings.createBooleanBinding(() -> {
			return !model.getCountStg().is("1");
		}, model.countStgProperty()));
	}

	/**
	 * Registers this part with the preset model and reads the close-today flag into the trade
	 * model before doSet loads the remaining settings; a failure is reported on the FX thread.
	 */
	public void initUserPre() {
		preModel.setPart(this);
		preModel.setType("5", "200005002");
		// 读取平昨平今前置设置
		model.setCloseToday("1".equals(preModel.getClose()));
		try {
			preModel.doSet();
		} catch (MException e) {
			Platform.runLater(() -> {
				alert.alert(AlertType.ERROR, "查询用户设置失败");
			});
		}
	}

	/**
	 * Shows only prices that parse to a positive number; zero or negative prices render blank.
	 */
	public class PriceCell extends TableCell<FutureMarket, String> {
		@Override
		public void updateItem(String item, boolean empty) {
			if (!empty && !item.isEmpty()) {
				double price = Double.parseDouble(item);
				if (price > 0) {
					setText(item);
					return;
				}
			}
			setText(null);
		}
	}

	/**
	 * A count of -1 is treated as no data and shown blank.
	 */
	public class QtyCell extends TableCell<FutureMarket, Number> {
		private static final int INVALID_COUNT = -1;

		@Override
		public void updateItem(Number item, boolean empty) {
			if (!empty && (item.longValue() != INVALID_COUNT)) {
				setText(String.valueOf(item));
				return;
			}
			setText(null);
		}
	}

	/**
	 * Sell quantity drawn as a styled label in the fall colour; the label stays set as the graphic
	 * even for empty rows.
	 */
	public class QtySellCell extends TableCell<FutureMarket, Number> {
		private static final int INVALID_COUNT = -1;

		private Label label = new Label();

		private QtySellCell() {
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			if (!empty && item.longValue() != INVALID_COUNT) {
				label.setText(String.valueOf(item));
				CssUtils.makeFall(label); // 默认绿色
			}
			setGraphic(label);
		}
	}

	/**
	 * Clicking the label stores its price for doChange to apply after the next contract change.
	 */
	public class PriceNowCell extends TableCell<FutureMarket, Number> {
		private Label label = new Label();

		@Override
		public void updateItem(Number item, boolean empty) {
			if (!empty && item != null) {
				label.setText(Double.toString(item.doubleValue()));
				CssUtils.makeFall(label); // 默认绿色
				label.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
					selectPrice = item.doubleValue();
					selectFlag = true;
				});
			}
			setGraphic(label);
		}
	}

	/**
	 * Same click-to-remember behaviour as PriceNowCell, parsing the price from the cell text.
	 */
	public class PriceSellCell extends TableCell<FutureMarket, String> {
		private Label label = new Label();

		private PriceSellCell() {
			label.getStyleClass().add("priceTag");
		}

		@Override
		public void updateItem(String item, boolean empty) {
			if (!empty && !StringUtils.isEmpty(item)) {
				label.setText(item);
				CssUtils.makeFall(label); // 默认绿色
				label.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
					selectPrice = Double.parseDouble(item);
					selectFlag = true;
				});
			}
			setGraphic(label);
		}
	}

	/**
	 * Value 1 shows the yes text, any other number the no text.
	 */
	public class MainContractCell extends TableCell<FutureMarket, Number> {
		@Override
		public void updateItem(Number item, boolean empty) {
			if (!empty) {
				// 1 表示主力合约
				if (item.longValue() == 1L) {
					setText("是");
				} else {
					setText("否");
				}
				return;
			}
			setText(null);
		}
	}

	/**
	 * 组合套利
	 */
	private String ocFlagName = "";

	/**
	 * Receives the response to an arbitrage algo order placed by model.submit(buy).
	 */
	private MEventHandler orderHandler = event -> {
		this.callback(event.getStr("rspInfo"));
	};

	/**
	 * Securities accounts of the selected fund account, replaced on each account change.
	 */
	List<SecAccount> listSec = new ArrayList<>();

	private Map<String, List<String>> mapSecId = new HashMap<>(); // K：市场代码 V：证券账号集合

	/**
	 * 1 by default, 2 after checking hedge, 4 after checking arbitrage; exposed through the getter
	 * and setter.
	 */
	private int shFlagValue = 1;

	public int getShFlagValue() {
		return shFlagValue;
	}

	public void setShFlagValue(int shFlagValue) {
		this.shFlagValue = shFlagValue;
	}

	/**
	 * Source of fund and securities accounts for the combos and for settingsInitAccntInfo.
	 */
	@Inject
	public CtpAccountMap accMng;

	/**
	 * Shows list, holding either the single leg or the copied arbitrage legs.
	 */
	@FXML
	private TableView<TbfLegSetting> tableLegs;

	@FXML
	private TableColumn<TbfLegSetting, String> index; // 序号

	@FXML
	private TableColumn<TbfLegSetting, String> securityId; // 合约

	@FXML
	private TableColumn<TbfLegSetting, String> active; // 主被动

	/**
	 * The cell value is a whole ComboBox built by setComboboxSecAccnt each time the table asks for
	 * it.
	 */
	@FXML
	private TableColumn<TbfLegSetting, ComboBox<String>> secAccntId; // 证券账号

	@FXML
	private TableColumn<TbfLegSetting, ComboBox<MxNode>> ocFlag; // 开平

	@FXML
	private TableColumn<TbfLegSetting, ComboBox<MxNode>> shFlag; // 投机 套保 套利

	/**
	 * Keys are arbitrage item codes; loseFocus uses it to skip the validity check for them.
	 */
	private Map<String, Object> codeMap = new HashMap<String, Object>();
	/**
	 * Keyed by contract id, but onLegChange looks entries up by RefItem code, so an arbitrage
	 * item's code must equal its contract id to be found.
	 */
	private Map<String, ArbitrageContract> arbMap = new HashMap<String, ArbitrageContract>();

	/**
	 * The single leg shared by every non-arbitrage contract.
	 */
	private TbfLegSetting tbfLeg = new TbfLegSetting();

	private ObservableList<TbfLegSetting> list = FxUtils.newArrayList();

	/**
	 * Filled only on the single-contract path; order() checks each entry for a securities account.
	 */
	private List<TbfLegSetting> legList = new ArrayList<>();

	private Instrument inst = new Instrument();

	/**
	 * Key is investor securities id plus exchange raw code, value is that account's hedge flag.
	 */
	private Map<String, Integer> flagMap = new HashMap<String, Integer>();

	/**
	 * Requests focus on the code field and acts only if it actually received it, then sets the
	 * code and moves focus to buy for sides "49" or "2" and to sell for "50" or "1".
	 */
	private MEventHandler handler = event -> {
		String secCode = event.getStr(MxDict.SEC_CODE);
		String side = event.getStr(MxDict.SIDE_SELL);
		Platform.runLater(() -> {
			txtCode.requestFocus();
			if (txtCode.isFocused()) {
				txtCode.setText(secCode);
				if (side.equals("49") || side.equals("2")) {
					btnBuy.requestFocus();
				} else if (side.equals("50") || side.equals("1")) {
					btnSell.requestFocus();
				}
			}
		});
	};

	public MarketItem getMarketItem() {
		return mktItem;
	}

	private void setOrderType(String type) {
		orderType = type;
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
	 * Index, contract and active columns are plain strings; the three combo columns are built per
	 * row by the methods below.
	 */
	private void createTableView() {

		index.setCellValueFactory((CellDataFeatures<TbfLegSetting, String> cell) -> {
			return new SimpleStringProperty(cell.getValue().getIndex() + "");
		});
		securityId.setCellValueFactory((CellDataFeatures<TbfLegSetting, String> cell) -> {
			return new SimpleStringProperty(cell.getValue().getInstrument().getSecurityId());
		});
		active.setCellValueFactory((CellDataFeatures<TbfLegSetting, String> cell) -> {
			return new SimpleStringProperty(cell.getValue().isActive() ? "主动" : "被动");
		});
		secAccntId.setCellValueFactory(this::setComboboxSecAccnt);
		ocFlag.setCellValueFactory(this::setComboboxOcFlag);
		shFlag.setCellValueFactory(this::setComboboxShFlag);
		tableLegs.setItems(list);
	}

	@SuppressWarnings("unchecked")
	private ReadOnlyObjectWrapper<ComboBox<String>> setComboboxSecAccnt(
			TableColumn.CellDataFeatures<TbfLegSetting, ComboBox<String>> data) {
		// Each call builds a new combo and listeners for this leg. Items come from mapSecId for
		// the leg's market. The first flagMap entry whose flag equals the leg's purpose and whose
		// key contains the market is preselected after stripping its last four characters; HashMap
		// order is unspecified, so with several matches any one may be chosen.
		TbfLegSetting setting = data.getValue();
		String market = setting.getInstrument().getMarket();
		if (mapSecId.get(market) != null) {
			setting.getListSecAccnt().setAll(mapSecId.get(market));
		}

		ComboBox<String> cmbSecAccnt = new ComboBox<>();

		cmbSecAccnt.setItems(setting.getListSecAccnt());

		// 设置 ComboBox 的初始选择项
		for (Map.Entry<String, Integer> entry : flagMap.entrySet()) {
			if (entry.getValue() == setting.getPurpose() && entry.getKey().contains(market)) {
				String secChange = entry.getKey().substring(0, entry.getKey().length() - 4);
				cmbSecAccnt.getSelectionModel().select(secChange);
				settingsInitAccntInfo(setting, secChange);
				break;
			}
		}

		// Hovering marks this combo as SPONSOR so the linked listener below leaves the box the
		// user is working with alone.
		cmbSecAccnt.hoverProperty()
				.addListener((InvalidationListener) ob -> FutureArbitrageTradePart.this.SPONSOR = cmbSecAccnt);
		// A chosen account fills the leg's cash and securities ids, then publishes that account's
		// exact hedge flag through purpChanged so the hedge combo follows.
		cmbSecAccnt.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener<String>) (change, old, now) -> {
					if (now != null) {
						settingsInitAccntInfo(setting, now);

						for (Entry<String, Integer> m : flagMap.entrySet()) {
							if (m.getKey().equals(now + market)) {
								setting.setPurpChanged(m.getValue());
							}
						}
					}
				});
		// Follows the account chosen through the hedge combo; an empty value clears both the leg's
		// securities id and the selection.
		setting.secChangedProperty().addListener((ChangeListener<String>) (change, old, now) -> {
			if (cmbSecAccnt.equals(SPONSOR)) {// 用户手动选择的下拉框不跟随联动变化
				return;
			}
			if (StringUtils.isEmpty(now)) {
				setting.setExtSecAccntId(now);
				cmbSecAccnt.getSelectionModel().clearSelection();
			} else {
				cmbSecAccnt.getSelectionModel().select(now);
				settingsInitAccntInfo(setting, now);
			}
		});
		// For single contracts the first account is selected by default, which fires the selection
		// listener above.
		if (!isArb) {
			cmbSecAccnt.getSelectionModel().select(0);
		}
		return new ReadOnlyObjectWrapper<ComboBox<String>>(cmbSecAccnt);
	}

	/**
	 * The fund account comes from the editor text, and the securities account is looked up by
	 * securities id plus the fund's investor id. A missing account leaves an empty securities id,
	 * which order() rejects on the single-contract path.
	 */
	private void settingsInitAccntInfo(TbfLegSetting setting, String secChange) {
		String investorId = cmbAcct.getEditor().getText();
		CtpFundAccount fund = accMng.getFundAcc(investorId);
		if (fund != null) {
			setting.setExtCashAccntId(fund.getExtAccntId());
		}
		SecAccount secAcc = fund == null ? null : accMng.getSecAcc(secChange + fund.getInvestId());
		if (secAcc != null) {
			setting.setExtSecAccntId(secAcc.getExtSecAccntId());
		} else {
			setting.setExtSecAccntId("");
		}
	}

	/**
	 * Static, so one value is shared by every instance of this part; it holds the combo last
	 * hovered in any leg table.
	 */
	protected static ComboBox<?> SPONSOR = null;

	// 投机【1】 套保【2】 套利【4】
	private ReadOnlyObjectWrapper<ComboBox<MxNode>> setComboboxShFlag(
			TableColumn.CellDataFeatures<TbfLegSetting, ComboBox<MxNode>> data) {

		// Builds the hedge-flag combo for one leg, preset from its purpose: 1, 2 and 4 select rows
		// 0, 1 and 2. Picking a flag finds an account with that flag in the leg's market and
		// pushes it through setSecChanged, or an empty string when none matches. Each call also
		// adds its own listeners to both checkboxes, so unchecking either box resets this combo to
		// row 0.
		TbfLegSetting setting = data.getValue();
		String market = setting.getInstrument().getMarket();
		ComboBox<MxNode> cmbShFlag = new ComboBox<>();
		MxNode node = of.create(MxNode.class).load("algo_sh_flag", String.valueOf(setting.getPurpose()));
		cmbShFlag.setItems(node.getNodes());
		cmbShFlag.setValue(node);
		cmbShFlag.hoverProperty()
				.addListener((InvalidationListener) ob -> FutureArbitrageTradePart.this.SPONSOR = cmbShFlag);
		cmbShFlag.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener<MxNode>) (change, old, now) -> {
					if (now != null) {
						String secChange = "";
						for (Entry<String, Integer> m : flagMap.entrySet()) {
							if (m.getValue().intValue() == Integer.valueOf(now.getRaw()) && m.getKey().contains(market)) {
								secChange = m.getKey().substring(0, m.getKey().length() - 4);
								break;
							}
						}
						setting.setSecChanged(secChange);
					}
				});
		// 用途变化时同步选中项
		setting.purpChangedProperty().addListener((ChangeListener<Number>) (ob, old, now) -> {
			if (cmbShFlag.equals(SPONSOR)) {
				return;
			}
			int purpose = now.intValue();
			setting.setPurpose(purpose);
			if (purpose == 1) {
				cmbShFlag.getSelectionModel().select(0);
			} else if (purpose == 2) {
				cmbShFlag.getSelectionModel().select(1);
			} else if (purpose == 4) {
				cmbShFlag.getSelectionModel().select(2);
			}
		});
		if (setting.getPurpose() == 1) {
			cmbShFlag.getSelectionModel().select(0);
		} else if (setting.getPurpose() == 2) {
			cmbShFlag.getSelectionModel().select(1);
		} else if (setting.getPurpose() == 4) {
			cmbShFlag.getSelectionModel().select(2);
		}
		checkHedge.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (now) { // 套保
				cmbShFlag.getSelectionModel().select(1);
			} else {
				cmbShFlag.getSelectionModel().select(0);
			}
		});
		checkArbitrage.selectedProperty().addListener((ChangeListener<Boolean>) (ob, old, now) -> {
			if (now) { // 套利
				cmbShFlag.getSelectionModel().select(2);
			} else {
				cmbShFlag.getSelectionModel().select(0);
			}
		});
		// Single contracts always start on row 0.
		if (!isArb) {
			cmbShFlag.getSelectionModel().select(0);
		}
		return new ReadOnlyObjectWrapper<ComboBox<MxNode>>(cmbShFlag);
	}

	/**
	 * 开平仓
	 */
	private ReadOnlyObjectWrapper<ComboBox<MxNode>> setComboboxOcFlag(
			TableColumn.CellDataFeatures<TbfLegSetting, ComboBox<MxNode>> data) {
		// Open/close combo for one leg, disabled when the table holds a single leg. The default
		// "F" node is written into the leg at once so a position effect is set even if the user
		// never changes it.
		ComboBox<MxNode> cmbocFlag = new ComboBox<>();
		TbfLegSetting setting = data.getValue();
		if (!list.isEmpty() && list.size() == 1) {
			cmbocFlag.setDisable(true);
		} else {
			cmbocFlag.setDisable(false);
		}

		MxNode node = of.create(MxNode.class).load("future_position_effect", "F");
		cmbocFlag.setItems(node.getNodes());
		cmbocFlag.setValue(node);
		setting.setPositionEffect(node.getRaw());
		cmbocFlag.getSelectionModel().selectedItemProperty()
				.addListener((ChangeListener<MxNode>) (change, old, now) -> {
					setting.setPositionEffect(now.getRaw());
				});
		return new ReadOnlyObjectWrapper<ComboBox<MxNode>>(cmbocFlag);
	}

	/**
	 * Snapshot of unfinished orders, replaced only inside the synchronized resetMarketOrder.
	 */
	private List<CtpOrder> orders = new ArrayList<>();
	private ObservableList<RefItem> obList = FxUtils.newArrayList();

	/**
	 * Parses the JSON reply on the calling thread and shows an error alert for a non-zero return
	 * code, otherwise the algo order id. The algo order query is triggered on every reply, failed
	 * or not.
	 */
	public void callback(final String rspInfo) {
		logger.info("组合套利下单回报信息：" + rspInfo);
		Gson gson = new Gson();
		Response response = gson.fromJson(rspInfo, Response.class);

		Platform.runLater(() -> {
			// error
			if (response.getRetCode() != 0) {
				alert.alert(AlertType.ERROR, response.getRetMsg() + "");
				logger.error("下单失败：" + response.getRetMsg());
				return;
			}
			// success
			logger.info(response.getAlgoOrderId() + "下单成功。");
			alert.alert(AlertType.INFORMATION, "下达委托成功，母单号：" + response.getAlgoOrderId());
		});

		// 触发一次查询
		orderModel.algoQuery();
	}

	/**
	 * Only logs legs that lack a securities account; submission still goes ahead.
	 */
	private void checkLegInfo() {
		TbfContractSetting setting = model.getContract().getTbfContractSettingObject();
		for (TbfLegSetting leg : setting.getLeg()) {
			if (StringUtils.isEmpty(leg.getExtSecAccntId())) {
				logger.info(model.getContract().getConId() + "推送更新后腿信息不全.");
			}
		}
	}

	/**
	 * Field injection makes it available before initialize, which seeds codeMap and arbMap from
	 * it.
	 */
	@Inject
	private ArbitrageContractsModel contractsModel;

	/**
	 * Reused by submitConfirm, which clears it before adding the current order.
	 */
	private List<FutureArbitrageEntrust> orderList = new ArrayList<>();

	/**
	 * True for arbitrage contracts; when false the leg combos select their first entries by
	 * default.
	 */
	boolean isArb = false;

	/**
	 * Fund account suggestions for the account editor, filled in initControls.
	 */
	private SecSuggest.StrSuggest strSuggest = SecSuggest.getStrSuggest();

}
