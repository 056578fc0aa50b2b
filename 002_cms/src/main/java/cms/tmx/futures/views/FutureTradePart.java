/*
 * Runs a futures order-entry panel. It has a contract code box with suggestions, price and
 * quantity spinners, buy and sell level tables, and an account table that spreads each order
 * across the selected accounts. initialize wires everything once: it reads the MarketItem from the
 * model, attaches listeners for contract, price-type and market changes, then builds the market
 * and account tables. Every order button, and Enter on it, takes the same path: setOrderType
 * stores the direction on the model, valid checks the inputs, orderConfirm may show a preview
 * dialog, and order submits and reports counts. Unfinished orders are grouped into map and their
 * remaining quantities are written onto the level rows whose price matches. A set-code event can
 * fill code, count and focus, deferring part of that work to onSecurityChange through the
 * isPstEvent flag.
 */
package cms.tmx.futures.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.table.EditTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.ExcelUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.control.utils.TooltipUtil;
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
import cms.tmx.entity.CtpFundAccount;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CtpOrder;
import cms.tmx.futures.models.CtpAccountDistribution;
import cms.tmx.futures.models.FutureTradeModel;
import cms.tmx.futures.models.UserPreCtrlFuture;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.query.current.models.CtpUnfinishedOrderModel;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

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
import javafx.util.Callback;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CTP/期货交易/Trade
 *
 */
public class FutureTradePart extends MxPart {
	/**
	 * Shows the sell levels through a view sorted in createMarketTable, not the market item's list
	 * itself, so row positions follow that sorted order.
	 */
	@FXML
	private TableView<HandicapInfo> tableSell; // 卖盘表
	@FXML
	private TableView<HandicapInfo> tableBuy; // 买盘表
	@FXML
	private TableColumn<String, String> colSellIndex;// 盘口卖序号
	@FXML
	private TableColumn<String, String> colBuyIndex;// 盘口买序号
	@FXML
	private TableColumn<HandicapInfo, String> colSellPrice;// 盘口卖价格
	@FXML
	private TableColumn<HandicapInfo, String> colBuyPrice;// 盘口买价格
	@FXML
	private TableColumn<HandicapInfo, Number> colSellCount;// 盘口卖数量
	@FXML
	private TableColumn<HandicapInfo, Number> colBuyCount;// 盘口买数量
	@FXML
	private TableColumn<HandicapInfo, Number> colSellOrder;// 盘口卖单
	@FXML
	private TableColumn<HandicapInfo, Number> colBuyOrder;// 盘口买单

	@FXML
	private TextField txtCode;
	@FXML
	private Label lbName;

	@FXML
	private ComboBox<MxNode> cmbHedgeType;
	@FXML
	private ComboBox<MxNode> cmbPriceType;
	@FXML
	private Spinner<Double> priceSpn;
	@FXML
	private Spinner<Integer> countSpn;
	@FXML
	private ComboBox<MxNode> countStg;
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

	// 开平2的gird
	@FXML
	private GridPane pane2sty;

	// 开平4的grid
	@FXML
	private GridPane pane4sty;

	@FXML
	private Button openBuy;
	@FXML
	private Button closeBuy;
	@FXML
	private Button openSell;
	@FXML
	private Button closeSell;

	// 多空
	@FXML
	private Button buyIn2Sty;
	@FXML
	private Button sellIn2Sty;

	@FXML
	private Label lbNowPrice;
	@FXML
	private Label lbRate;
	@FXML
	private Label lbUpLimit;
	@FXML
	private Label lbDownLimit;

	@FXML
	private ComboBox<MxNode> cmbDist;
	@FXML
	private TableView<CtpAccountDistribution> tableAcct;
	@FXML
	private TableColumn<CtpAccountDistribution, Boolean> checkBoxCol;
	@FXML
	private TableColumn<CtpAccountDistribution, CtpFundAccount> accountCol;
	@FXML
	private TableColumn<CtpAccountDistribution, Number> availableCol;
	@FXML
	private TableColumn<CtpAccountDistribution, Number> weightCol;
	@FXML
	private TableColumn<CtpAccountDistribution, Number> amountCol;
	@FXML
	private TableColumn<CtpAccountDistribution, Number> shortCountCol;
	@FXML
	private TableColumn<CtpAccountDistribution, String> brokerNameCol;
	@FXML
	private TableColumn<CtpAccountDistribution, Number> longCountCol;
	@FXML
	private TableColumn<CtpAccountDistribution, Number> canCloseLong;
	@FXML
	private TableColumn<CtpAccountDistribution, Number> canCloseShort;
	@Inject
	private IRefDataMng refMng;
	@Inject
	private UserPreOrderTips setTips;

	@Inject
	private FutureTradeModel model;
	@Inject
	protected UserPreCtrlFuture preModel;
	@Inject
	private MxAlert alert;
	@Inject
	protected DialogFactory df;
	@Inject
	protected MEventService es;

	/**
	 * Assigned from model.getMI() at the start of initialize; initListenerUnfinish and
	 * createMarketTable dereference it, so it must be set before either runs.
	 */
	private MarketItem mktItem;
	private SecSuggest spCode = new SecSuggest();// 智能提示控件
	/**
	 * Its value-factory unit and its scale are replaced in onRefChange with the price unit and
	 * scale of each newly selected contract.
	 */
	private DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 3);
	private IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 1);
	private static final Logger logger = LogManager.getLogger(FutureTradePart.class);
	/**
	 * Holds the key last passed to setOrderType; orderConfirm reads it again to build the preview
	 * list, so it must be set before confirmation. It is empty until the first order action.
	 */
	private String orderType = "";
	/**
	 * Pending flag set by ctpSetCode when it writes a code the box did not already show; the next
	 * onSecurityChange applies the stored event and resets the flag.
	 */
	private boolean isPstEvent = false;
	/**
	 * Last event accepted by ctpSetCode; starts as an empty MEvent and is only read while
	 * isPstEvent is true or inside the handler itself.
	 */
	private MEvent pstEvent = new MEvent();// 事件类
	private SecConverter secCvt;

	@Inject
	private CtpUnfinishedOrderModel unfinishedModel;// 查询未完成的委托

	@Inject
	private ExecutorService exe;
	/**
	 * Unfinished orders keyed by instrument security id, rebuilt whole on each listener run; it
	 * stays null until that listener first runs, and MonitOnRefChange looks it up by contract
	 * code.
	 */
	public Map<String, List<CtpOrder>> map;// 用于排堆委托的

	/**
	 * 查询未完成的委托变化监听
	 */
	private InvalidationListener listenerUnfinish = ob -> {
		// query runs on the injected executor in initListenerUnfinish, so the change notification
		// may arrive off the FX thread; rebuilding map and the order counts is moved onto the FX
		// thread because those values feed table cells.
		Platform.runLater(() -> {
			final List<CtpOrder> list = unfinishedModel.getList();
			// Two orders on the same instrument end up in one list under one key; orders on other
			// instruments get their own keys.
			map = list.stream().collect(Collectors.groupingBy(t -> t.getInstrument().getSecId()));
			MonitOnRefChange();
		});
	};

	/**
	 * Both listeners are wrapped weakly, so they stay registered only while the listenerUnfinish
	 * field keeps the lambda reachable. A market change and an order-list change both recount the
	 * queue column. The query starts in the background only when the list is empty; a list that
	 * already has entries is not queried again.
	 */
	public void initListenerUnfinish() {
		mktItem.changedProperty().addListener(new WeakInvalidationListener(listenerUnfinish));
		unfinishedModel.changedProperty().addListener(new WeakInvalidationListener(listenerUnfinish));
		if (unfinishedModel.getList().size() == 0) {
			exe.execute(() -> unfinishedModel.query());
		}

	}

	/**
	 * 如果当前合约有委托，将委托价格的显示出来(必须是未完成的)
	 */
	private void MonitOnRefChange() {
		// Counts are painted only when the box text equals the contract code and that code is
		// non-empty, so levels are left untouched while the user is typing a different code.
		if (mktItem.getRefItem() != null && txtCode.getText().equals(mktItem.getRefItem().getCode())
				&& !mktItem.getRefItem().getCode().isEmpty()) {
			// Null when the contract has no unfinished orders; the loops below still zero every
			// level, which clears counts left over from earlier orders.
			final List<CtpOrder> orders = map.get(mktItem.getRefItem().getCode());

			// 卖盘
			for (HandicapInfo info : mktItem.getListSellHandicap()) {
				// Reset before summing so a level whose orders were filled or cancelled drops back
				// to 0 instead of keeping the old count.
				info.setOrder(0);
				if (orders != null && !orders.isEmpty()) {
					for (CtpOrder order : orders) {
						if (order.getPrice() == info.getPrice()) {
							// Adds the unfilled remainder at an exactly equal price: at 3500 an
							// order of 5 with 2 filled gives 0+3=3, and a second order of 3 with
							// none filled raises it to 6.
							int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
							info.setOrder(count);
						}
					}
				}
			}

			// 买盘
			for (HandicapInfo info : mktItem.getListBuyHandicap()) {
				// Same summing as the sell side, but over the buy levels, using the same orders
				// list.
				info.setOrder(0);
				if (orders != null && !orders.isEmpty()) {
					for (CtpOrder order : orders) {
						if (order.getPrice() == info.getPrice()) {
							int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
							info.setOrder(count);
						}
					}
				}
			}
		}
	}

	@SuppressWarnings("rawtypes")
	@FXML
	public void initialize() {
		// Must come first: the listener setup and table builders that follow all read mktItem.
		mktItem = model.getMI();
		this.mktItem.refItemProperty().addListener((InvalidationListener) ob -> onRefChange());
		initListenerUnfinish();// 查询未完成的委托
		// Each refresh of the reference data replaces the whole suggestion set with the current
		// "FUT" items; initControls adds only the set present at start-up.
		refMng.changedProperty().addListener((InvalidationListener) ob -> {
			final Collection<RefItem> list = refMng.getItems("FUT");
			spCode.setAllSuggestions(list);
		});
		// Preferences are loaded and handed to the model before the controls and tables are built,
		// because the control handlers call preModel.
		initUserPre();
		initControls();

		createMarketTable();
		this.createAcctTab();
		// ctpSetCode is a field initialised at construction, so it is already assigned when it is
		// registered under this key.
		this.es.subscribe(MxDict.CTPTRADE_PANEL_SET_CODE, this.ctpSetCode);// 设置合约
		// The default price from preModel is used only while the model price is 0 or less; any
		// positive price, whether typed or set by a price type, is kept.
		this.mktItem.changedProperty().addListener((ChangeListener) (ob, old, now) -> {
			if (model.getPrice() > 0) {
				return;
			}
			model.setPrice(preModel.getDefPrice());
			priceSpn.getValueFactory().setValue(model.getPrice());
		});// 无价格时使用默认价格
	}

	private void initControls() {
		// secCvt must exist before bindAutoCompletion, which receives it as the converter for the
		// suggestion list.
		secCvt = of.create(SecConverter.class);
		spCode.addPossibleSuggestions(refMng.getItems("FUT"));
		// A change on the completion binding calls onSecurityChange, which reads the chosen item
		// back from txtCode's user data.
		Search.bindAutoCompletion(txtCode,
				(Callback) spCode, (StringConverter) secCvt)
				.changedProperty()
				.addListener((ChangeListener) (ob, old, newV) -> onSecurityChange());
		/** 键盘触发事件 */
		txtCode.setTextFormatter(new TextFormatter(new SecFilter("[A-Za-z0-9]*", 6)));
		// An event filter sees Tab and Enter before the text field handles them; consuming them in
		// codeKeyPress stops default focus traversal so priceFocus decides where focus goes.
		txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event -> codeKeyPress(event));
		// Losing focus with text present runs check; gaining focus selects the whole code.
		txtCode.focusedProperty().addListener((ChangeListener) (ob, old, newV) -> loseFocus((Boolean) newV));
		// Bidirectional, so text typed here and a security set on the model each update the other.
		txtCode.textProperty().bindBidirectional(model.securityProperty());
		lbName.textProperty().bindBidirectional(model.nameProperty());
		TooltipUtil.bind(lbName);
		cmbHedgeType.setItems(model.getHedgeType().getNodes());
		cmbHedgeType.valueProperty().bindBidirectional(model.hedgeTypeProperty());

		/** 价格类型Binding */
		cmbPriceType.setItems(model.getPriceStg().getNodes());
		cmbPriceType.valueProperty().bindBidirectional(model.priceStgProperty());
		// Choosing a price type recalculates the price at once through checkPriceType, using the
		// selected node's raw key.
		cmbPriceType.valueProperty().addListener((ChangeListener) (ob, old, now) -> checkPriceType(((MxNode) now).getRaw()));

		ctrlPrice.ctrl(this.priceSpn);
		// After binding, the editor is cleared so the spinner starts blank rather than showing the
		// model's initial price.
		MxBindings.bindSD(priceSpn.getEditor().textProperty(), model.priceProperty());
		this.priceSpn.getEditor().setText("");
		// This listener is on the spinner; the one on its editor below calls the similarly named
		// pricelLoseFocus, which does something different.
		this.priceSpn.focusedProperty().addListener((ChangeListener) (ob, old, newV) -> priceLoseFocus((Boolean) newV));
		priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> priceKeyPress(event));

		priceSpn.getEditor().setOnMouseClicked(event -> preModel.selectTwoOrAllPriceDecimal());
		// On editor blur the model price is pushed back into the value factory, so the spinner
		// value matches text typed into the editor.
		priceSpn.getEditor().focusedProperty().addListener((ChangeListener) (ob, old, newV) -> pricelLoseFocus((Boolean) newV));
		// 价格类型如果是对手价就立即给改成限价
		priceSpn.getEditor().textProperty().addListener((ChangeListener) (observ, old, now) -> {
			// Only text changes made while the editor has focus switch the type to the "50" node;
			// changes made while it is unfocused leave the chosen type alone.
			if (priceSpn.getEditor().isFocused()) {
				cmbPriceType.getSelectionModel().select(model.getPriceStg().getNode("50"));
			}
		});
		SpinnerUtils.arrowsStyle(this.priceSpn);
		SpinnerUtils.arrowsStyle(this.countSpn);
		/* 数量 */
		this.ctrlCount.ctrl(this.countSpn);
		MxBindings.bindSI(countSpn.getEditor().textProperty(), model.countProperty());
		// The count spinner is enabled only under count strategy "1", and hboxCounts is visible
		// only under that same strategy, so one of them is always in use.
		this.countSpn.disableProperty().bind(Bindings.createBooleanBinding(() -> !model.getCountStg().is("1"), model.countStgProperty()));
		this.countSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> quantityKeyPress(event));
		this.countSpn.getEditor().setOnMouseClicked(event -> this.countSpn.getEditor().selectAll());
		this.countStg.setItems(model.getCountStg().getNodes());
		this.countStg.valueProperty().bindBidirectional(model.countStgProperty());
		this.hboxCounts.visibleProperty().bind(Bindings.createBooleanBinding(() -> model.getCountStg().is("1"), model.countStgProperty()));
		/* 事件绑定 */
		this.openBuy.addEventFilter(KeyEvent.KEY_PRESSED, event -> openBuyKeyPress(event));
		this.closeBuy.addEventFilter(KeyEvent.KEY_PRESSED, event -> closeBuyKeyPress(event));
		this.openSell.addEventFilter(KeyEvent.KEY_PRESSED, event -> openSellKeyPress(event));
		this.closeSell.addEventFilter(KeyEvent.KEY_PRESSED, event -> closeSellKeyPress(event));
		/* 多空 */
		this.buyIn2Sty.addEventFilter(KeyEvent.KEY_PRESSED, event -> buyKeyPress(event));
		this.sellIn2Sty.addEventFilter(KeyEvent.KEY_PRESSED, event -> sellKeyPress(event));
	}

	/**
	 * Puts the selected RefItem, or null when the user data is not a RefItem, into the market
	 * item, then lets model and preModel react before the box text is set to the item's code with
	 * the caret at the end.
	 */
	protected void onSecurityChange() {
		RefItem refItem = null;
		final Object obj = txtCode.getUserData();
		if (obj instanceof RefItem) {
			refItem = RefItem.class.cast(obj);
		}
		model.getMI().setRefItem(refItem);
		model.onSecChange();
		preModel.onSecurityChange();
		if (refItem != null) {
			txtCode.setText(refItem.getCode());
			txtCode.selectEnd();
			txtCode.deselect();
		}
		// Six or more characters that matched no item mark the name as invalid through check.
		if (txtCode.getText().length() >= 6 && refItem == null) {
			// 如果refItem是空的，鼠标点出去也得查查
			check();
		}
		// The flag is cleared before anything is applied. Side "1" focuses closeSell, "2" focuses
		// closeBuy, and any other value leaves focus where it is.
		if (isPstEvent) {
			isPstEvent = false;
			this.model.setCount(this.pstEvent.getInt(MxDict.COUNT));
			if (this.pstEvent.getStr(MxDict.SIDE_SELL).equals("1")) {
				this.closeSell.requestFocus();
			} else if (this.pstEvent.getStr(MxDict.SIDE_SELL).equals("2")) {
				this.closeBuy.requestFocus();
			}
			this.cmbPriceType.getSelectionModel().select(this.model.getPriceStg().getNode("50"));
			this.cmbHedgeType.setValue(model.getHedgeType().getNode(this.pstEvent.getStr("hedgeFlag")));
		}
	}

	/**
	 * Every order action follows this order: direction first, so that valid and the preview see
	 * it, then validation, then confirmation, then submission.
	 */
	@FXML
	private void orderOpenBuy() {
		setOrderType("order_open_buy");
		if (!valid()) {
			return;
		}

		if (orderConfirm()) {
			order(orderType);
		}
	}

	@FXML
	private void orderOpenSell() {
		setOrderType("order_open_sell");
		if (!valid()) {
			return;
		}

		if (orderConfirm()) {
			order(orderType);
		}
	}

	@FXML
	private void orderCloseBuy() {
		setOrderType("order_close_buy");
		if (!valid()) {
			return;
		}

		if (orderConfirm()) {
			order(orderType);
		}
	}

	@FXML
	private void orderCloseSell() {
		setOrderType("order_close_sell");
		if (!valid()) {
			return;
		}

		if (orderConfirm()) {
			order(orderType);
		}
	}

	/**
	 * orderBuy and orderSell set only buy or sell; the model keeps the open/close value from the
	 * previous action.
	 */
	@FXML
	private void orderBuy() {
		setOrderType("order_buy");
		if (!valid()) {
			return;
		}
		if (orderConfirm()) {
			order(orderType);
		}
	}

	@FXML
	private void orderSell() {
		setOrderType("order_sell");
		if (!valid()) {
			return;
		}

		if (orderConfirm()) {
			order(orderType);
		}
	}

	/**
	 * submit returns one Boolean per order. The message counts true values as successes and false
	 * values as failures, so [true, true, false] reports 2 and 1. On an exception its message is
	 * shown and the count is not cleared.
	 */
	private void order(String type) {
		try {
			ObservableList<Boolean> listCont = model.submit(type);
			alert.check(!setTips.getOrderTips(), Alert.AlertType.INFORMATION, "下单提交成功" + listCont.filtered(each -> each).size() + "笔" + " " + "失败" + listCont.filtered(each -> !each).size() + "笔");
			clearCountCheck();
		} catch (Exception e) {
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * The count is reset only when preModel asks for clearing after an order and the count
	 * strategy is "1", the case where the count is typed by hand. Other strategies keep their
	 * count.
	 */
	private void clearCountCheck() {
		if (preModel.isClearAfterOrder()) {
			switch (model.getCountStg().getRaw()) {
			case "1":
				model.setCount(0L);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * The && chain stops at the first check that returns false. In order it checks the code, then
	 * a price above 0 (only when the model reports a fixed price), then a count above 0, then at
	 * least one selected account.
	 */
	private boolean valid() {
		return alert.check(txtCode.getText() != null && !txtCode.getText().isEmpty(), Alert.AlertType.WARNING, "请输入代码")
				&& alert.check(!model.isFixedPrice() || model.getPrice() > 0, Alert.AlertType.WARNING, "未输入价格")
				&& alert.check(model.getCount() > 0, Alert.AlertType.WARNING, "未输入数量")
				&& alert.check(model.getAccDis().getAccList().filtered(each -> each.isSelected()).size() > 0, Alert.AlertType.WARNING, "未选择账户");
	}

	/**
	 * Returns true with no dialog when the preference is off. The preview list is built from
	 * orderType, so setOrderType must run first. Any exception shows its message and returns
	 * false, so order is never reached.
	 */
	private boolean orderConfirm() {
		try {
			// 未开启下单前确认时直接下单
			if (!preModel.isPopBeforeOrder()) {
				return true;
			}
			FuturesEntrustConfirmDialog obj = of.create(FuturesEntrustConfirmDialog.class);
			obj.setRefItem(mktItem.getRefItem());
			obj.setList(model.getPreOrderList(orderType));
			MxDialog dialog = df.create(obj, "下单确认");
			if (dialog.launch() != ButtonType.OK) {
				return false;
			}
			return true;
		} catch (Exception e) {
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
			return false;
		}
	}

	/**
	 * 功能描述：找到交易面板的价格输入框并聚焦此输入框
	 */
	private void priceFocus() {
		priceSpn.requestFocus();
		TextFieldUtils.selectTwoPriceDecimal(priceSpn.getEditor());
	}

	private void codeKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
			priceFocus();
			key.consume();
		}
	}

	/**
	 * Focus moves to the count only under count strategy "1", when that spinner is enabled;
	 * otherwise the key is still consumed and focus stays on the price.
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
			openBuy.requestFocus();
			key.consume();
		}
	}

	/* 开平二图标的 事件绑定 */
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

	/* 多空 */
	private void buyKeyPress(KeyEvent key) {
		// Tab here requests focus on buyIn2Sty itself, the button this filter is attached to, so
		// focus stays on it; sellKeyPress does the same for sellIn2Sty.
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
	 * The flag is ignored, so the distribution is recalculated when the spinner gains focus and
	 * when it loses it.
	 */
	private void priceLoseFocus(Boolean newV) {
		model.getAccDis().onPriceChange();
	}

	/**
	 * Returns early without a contract. Otherwise each call rebinds the three price labels to the
	 * new contract's scale and applies its price unit and scale to the spinner. The selected price
	 * type is re-applied only when the contract name is non-empty.
	 */
	private void onRefChange() {
		if (this.mktItem.getRefItem() == null) {
			return;
		}
		// 最新价、涨跌停价格绑定
		TradeBindings.ctpPriceBinding(lbNowPrice.textProperty(), this.mktItem.nowPriceProperty(), this.mktItem.getRefItem().scaleProperty());
		TradeBindings.ctpPriceBinding(lbUpLimit.textProperty(), this.mktItem.upLimitPriceProperty(), this.mktItem.getRefItem().scaleProperty());
		TradeBindings.ctpPriceBinding(lbDownLimit.textProperty(), this.mktItem.downLimitPriceProperty(), this.mktItem.getRefItem().scaleProperty());

		if (this.mktItem.getRefItem() != null && !this.mktItem.getRefItem().getName().equals("")) {
			String stg = this.cmbPriceType.getValue().getRaw();
			this.checkPriceType(stg);

		}
		this.ctrlPrice.getVF().setUnit(this.mktItem.getRefItem().getPriceUnit());
		this.ctrlPrice.setScale(this.mktItem.getRefItem().getScale());

	}

	/**
	 * The now price and the top buy and sell level each re-run the selected price type, so "newp",
	 * "buy1" and "sell1" follow the market. Element 0 of each level list must exist when this
	 * runs.
	 */
	private void createMarketTable() {
		this.mktItem.nowPriceProperty().addListener((ChangeListener) (observ, old, now) -> this.onPriceTypeChange(this.cmbPriceType.getValue()));
		this.mktItem.getListBuyHandicap().get(0).priceProperty()
				.addListener((ChangeListener) (observ, old, now) -> this.onPriceTypeChange(this.cmbPriceType.getValue()));
		this.mktItem.getListSellHandicap().get(0).priceProperty()
				.addListener((ChangeListener) (observ, old, now) -> this.onPriceTypeChange(this.cmbPriceType.getValue()));
		lbNowPrice.setOnMouseClicked(event -> this.changePrice(this.mktItem.getNowPrice()));
		lbUpLimit.setOnMouseClicked(event -> this.changePrice(this.mktItem.getUpLimitPrice()));
		lbDownLimit.setOnMouseClicked(event -> this.changePrice(this.mktItem.getDownLimitPrice()));
		MxBindings.bindVisible(lbNowPrice, this.mktItem.clearProperty().not());
		MxBindings.bindVisible(this.lbRate, this.mktItem.clearProperty().not());
		MxBindings.bindVisible(this.lbUpLimit, this.mktItem.clearProperty().not());
		MxBindings.bindVisible(this.lbDownLimit, this.mktItem.clearProperty().not());
		CssUtils.makeRise(lbUpLimit);
		CssUtils.makeFall(this.lbDownLimit);
		MxBindings.percentBinding(this.lbRate.textProperty(), this.mktItem.pctProperty(), 2);
		// Each percentage change recolours the now price against the pre-settlement price and
		// recolours the rate label by the percentage value.
		this.mktItem.pctProperty().addListener(obs -> {
			CssUtils.checkPrice(lbNowPrice, this.mktItem.getPreSettlementPrice(), this.mktItem.getNowPrice());
			CssUtils.checkPct(lbRate, this.mktItem.pctProperty().getValue());
		});

		// 序号
		colBuyIndex.setCellValueFactory(
				data -> new ReadOnlyStringWrapper(String.valueOf("买" + StringUtils.numToChinese(tableBuy.getItems().indexOf(data.getValue()) + 1))));
		// Sell labels count down: the view puts higher indexes first, so with five rows the top
		// row gets 5 - 0 = 5 and the bottom row gets 1. Buy labels count up from 1 by position.
		colSellIndex.setCellValueFactory(data -> new ReadOnlyStringWrapper(String
				.valueOf("卖" + StringUtils.numToChinese(tableSell.getItems().size() - this.tableSell.getItems().indexOf(data.getValue())))));

		// 价格
		colSellPrice.setCellFactory(column -> new FuturePriceCell(mktItem));
		colSellCount.setCellFactory(column -> new HandicapCountCell(mktItem));
		// 数量
		colSellCount.setCellValueFactory(data -> data.getValue().countProperty());
		colSellPrice.setCellValueFactory(data -> data.getValue().priceStrProperty());
		colBuyPrice.setCellFactory(column -> new FuturePriceCell(mktItem));
		colBuyCount.setCellFactory(column -> new HandicapCountCell(mktItem));
		colBuyCount.setCellValueFactory(data -> data.getValue().countProperty());
		colBuyPrice.setCellValueFactory(data -> data.getValue().priceStrProperty());
		// 排队
		colSellOrder.setCellFactory(cell -> new HandicapOrderCell(mktItem));
		colBuyOrder.setCellFactory(cell -> new HandicapOrderCell(mktItem));
		colSellOrder.setCellValueFactory(cell -> cell.getValue().orderProperty());
		colBuyOrder.setCellValueFactory(cell -> cell.getValue().orderProperty());

		// table绑定
		tableBuy.setItems(this.mktItem.getListBuyHandicap());
		// The comparator puts the higher getIndex first and never returns 0, so two rows with
		// equal indexes keep no fixed order.
		tableSell.setItems((ObservableList) this.mktItem.getListSellHandicap().sorted((h1, h2) -> h1.getIndex() > h2.getIndex() ? -1 : 1));
		tableBuy.setPlaceholder(new Label());
		tableSell.setPlaceholder(new Label());

		// A selected row fills the price and forces the "50" type through changePrice; clearing is
		// deferred rather than done inside the listener reporting the selection, and it lets the
		// same row be picked again.
		tableBuy.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (ob, old, now) -> this.onItemSelected((HandicapInfo) now));
		tableSell.getSelectionModel().selectedItemProperty().addListener((ChangeListener) (ob, old, now) -> this.onItemSelected((HandicapInfo) now));
		this.tableAcct.setPlaceholder(new Label());
	}

	private void onItemSelected(HandicapInfo now) {
		if (now != null) {
			this.changePrice(now.getPrice());
			Platform.runLater(() -> clearSelection());
		}
	}

	private void clearSelection() {
		this.tableBuy.getSelectionModel().clearSelection();
		this.tableSell.getSelectionModel().clearSelection();
	}

	private void pricelLoseFocus(Boolean flag) {
		if (!flag) {
			priceSpn.getValueFactory().setValue(model.getPrice());
		}
	}

	/**
	 * On focus gain the select-all is deferred until the current focus event has been processed.
	 */
	private void loseFocus(Boolean flag) {

		if (!flag && txtCode.getText().length() > 0) {// 失去焦点才check
			check();
		} else if (flag) {// 选中文本框时选中文本框中的字符
			Platform.runLater(() -> txtCode.selectAll());
		}
	}

	/**
	 * Marks the code as invalid when there is no item, its name is empty, or the market item
	 * reports it as stopped. In any other case the name label keeps what the model set.
	 */
	private void check() {
		RefItem ref = mktItem.getRefItem();
		if (ref == null || ref.getName().equals("") || mktItem.getStop().getValue()) {
			lbName.setText("无效代码");
		}
	}

	/**
	 * A price of 0 or less leaves the price unchanged but still switches the type to "50"; every
	 * path returns false.
	 */
	public boolean changePrice(double price) {
		if (price > 0) {
			this.model.setPrice(price);
			this.priceSpn.getValueFactory().setValue(price);
		}
		this.cmbPriceType.getSelectionModel().select(this.model.getPriceStg().getNode("50"));
		return false;
	}

	private void onPriceTypeChange(MxNode now) {
		String stg = now.getRaw();
		this.checkPriceType(stg);

	}

	/**
	 * "newp", "buy1" and "sell1" apply only when a contract is set. "opp" needs no contract: it
	 * zeroes the spinner and blanks its editor. Other keys, such as "50", keep the current price.
	 */
	private void checkPriceType(String stg) {
		if (this.mktItem.getRefItem() != null && stg.equals("newp")) {
			this.model.setPrice(this.mktItem.getNowPrice());
			this.priceSpn.getValueFactory().setValue(this.model.getPrice());
		} else if (this.mktItem.getRefItem() != null && stg.equals("buy1")) {
			this.model.setPrice(this.mktItem.getListBuyHandicap().get(0).getPrice());
			this.priceSpn.getValueFactory().setValue(this.model.getPrice());
		} else if (this.mktItem.getRefItem() != null && stg.equals("sell1")) {
			this.model.setPrice(this.mktItem.getListSellHandicap().get(0).getPrice());
			this.priceSpn.getValueFactory().setValue(this.model.getPrice());
		} else if (stg.equals("opp")) {
			this.priceSpn.getValueFactory().setValue(0d);
			this.priceSpn.getEditor().setText("");
		}

	}

	/**
	 * If the distribution fails to build, its error is shown and the table is still bound to the
	 * account list.
	 */
	private void createAcctTab() {
		this.cmbDist.setItems(this.model.getDistStg().getNodes());
		this.cmbDist.valueProperty().bindBidirectional(this.model.distStgProperty());
		try {
			this.model.getAccDis().create();
		} catch (MException e) {
			this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
		TableUtils.isCheckBox(checkBoxCol);
		this.checkBoxCol.setCellValueFactory(data -> data.getValue().selectedProperty());
		this.accountCol.setCellValueFactory(data -> data.getValue().ctpAccProperty());
		this.brokerNameCol.setCellValueFactory(data -> data.getValue().getCtpAcc().brokerIdProperty());
		this.availableCol.setCellValueFactory(data -> data.getValue().getCtpAcc().availableProperty());
		this.availableCol.setCellFactory(column -> new MoneyCell(2));
		this.weightCol.setCellValueFactory(data -> data.getValue().weightProperty());
		this.weightCol.setCellFactory(column -> new WeightCell(0));
		this.amountCol.setCellValueFactory(data -> data.getValue().countProperty());
		this.longCountCol.setCellValueFactory(data -> data.getValue().longCountProperty());
		this.shortCountCol.setCellValueFactory(data -> data.getValue().shortCountProperty());
		this.canCloseLong.setCellValueFactory(data -> data.getValue().canCloseLongProperty());
		this.canCloseShort.setCellValueFactory(data -> data.getValue().canCloseShortProperty());
		this.longCountCol.setCellFactory(column -> new PstCell());
		this.shortCountCol.setCellFactory(column -> new PstCell());
		this.canCloseLong.setCellFactory(column -> new PstCell());
		this.canCloseShort.setCellFactory(column -> new PstCell());
		this.tableAcct.setItems(this.model.getAccDis().getAccList());
		this.tableAcct.refresh();
		this.tableAcct.setPlaceholder(new Label());
		// The table is editable, but the available column is switched back to read-only; the
		// weight column uses an editable cell.
		this.tableAcct.setEditable(true);
		this.availableCol.setEditable(false);
		TableUtils.orgnizeClmWidth(tableAcct);
	}

	@FXML
	private void refresh() {
		this.model.getAccDis().refreshAll();
	}

	@FXML
	private void copy() {
		TableUtils.copyContentWithHead(this.tableAcct, 1, 0);
	}

	@FXML
	public void exportExcel() {
		try {
			ExcelUtils.writeExcel(tableAcct, "账号查询");
		} catch (Exception e) {
			FutureTradePart.logger.error("导出EXCEL异常", e);
			this.alert.alert(Alert.AlertType.ERROR, e.getMessage());
		}
	}

	/**
	 * An unknown key is still stored in orderType but leaves the model's buy/sell and open/close
	 * values unchanged.
	 */
	private void setOrderType(String type) {
		orderType = type;
		switch (orderType) {
		case "order_open_buy":
			model.setBs("买入");
			model.setOc("开仓");
			break;
		case "order_close_buy":
			model.setBs("买入");
			model.setOc("平仓");
			break;
		case "order_buy":
			model.setBs("买入");
			break;
		case "order_open_sell":
			model.setBs("卖出");
			model.setOc("开仓");
			break;
		case "order_close_sell":
			model.setBs("卖出");
			model.setOc("平仓");
			break;
		case "order_sell":
			model.setBs("卖出");
			break;
		}
	}

	/**
	 * Compares the int with character codes. 'O' always gives the open label. When model.isXSGE()
	 * is true, 'C' and 'T' get separate close labels; otherwise only 'C' is mapped. So 'T' on a
	 * non-XSGE contract falls through to the undefined label.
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

	/**
	 * 功能描述：获取 盘口档位的委托价格 0表示最新价 -100表示跌停点时 +100表示涨停点 否则是相应的买单或者卖单 类似于-2 2
	 *
	 * @param gear
	 * @return 委托价格
	 */
	public double getPrice(int gear) {
		switch (gear) {
		case 0:
			return this.mktItem.getNowPrice();
		case 100:
			return this.mktItem.getUpLimitPrice();
		case -100:
			return this.mktItem.getDownLimitPrice();
		default:
			boolean buy = gear > 0;
			gear = Math.abs(gear);
			// 买
			if (buy && mktItem.getListBuyHandicap().size() > gear - 1) {
				return mktItem.getListBuyHandicap().get(gear - 1).getPrice();
			}
			// 卖
			if (!buy && mktItem.getListSellHandicap().size() > gear - 1) {
				return mktItem.getListSellHandicap().get(gear - 1).getPrice();
			}
		}
		return 0;
	}

	/**
	 * The part and the model must both be linked to preModel before doSet loads the settings. A
	 * failure is only reported later on the FX thread, and initialize goes on building the panel.
	 */
	public void initUserPre() {
		preModel.setPart(this);
		preModel.setType("4", "200005");
		model.setPreModel(preModel);
		try {
			preModel.doSet();
		} catch (MException e) {
			Platform.runLater(() -> {
				alert.alert(Alert.AlertType.ERROR, "查询用户设置失败");
			});
		}
	}

	public MarketItem getMarketItem() {
		return mktItem;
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

	public RefItem getValidRef() {
		return model.getValidRef();
	}

	public GridPane getPane2sty() {
		return pane2sty;
	}

	public GridPane getPane4sty() {
		return pane4sty;
	}

	/**
	 * Used with scale 2 for the available-funds column; all behaviour comes from EditTableCell.
	 */
	private class MoneyCell extends EditTableCell<CtpAccountDistribution> {

		MoneyCell(int scale) {
			super(scale);
		}
	}

	/**
	 * The number is shown only while model.isValidRef() is true, re-evaluated when the security
	 * changes. Empty rows drop their graphic so reused cells show nothing.
	 */
	private class PstCell extends TableCell<CtpAccountDistribution, Number> {

		private Label label = new Label();

		@Override
		public void updateItem(Number item, boolean empty) {
			if (!empty) {
				label.setText(String.valueOf(item));
				this.setGraphic(label);
				this.getGraphic().visibleProperty()
						.bind(Bindings.createBooleanBinding(() -> model.isValidRef(), model.securityProperty()));
			} else {
				this.setGraphic(null);
			}
		}
	}

	/**
	 * Used with scale 0 for the weight column; updateItem only passes through to EditTableCell.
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

	private MEventHandler ctpSetCode = event -> {
		// Events whose parent_id, upper-cased, differs from this constant are ignored.
		if ("CMS-TMX-FUTURE-PART-POSITION".equals(event.getStr("parent_id").toUpperCase())) {
			// A code the box already shows fires no security change, so nothing is left pending.
			boolean shown = txtCode.getText().equals(event.getStr(MxDict.SEC_CODE));
			// The code is written only if the box actually took focus; if it did not, the text may
			// still differ and the block below is skipped.
			txtCode.requestFocus();
			if (txtCode.isFocused()) {
				txtCode.setText(event.getStr(MxDict.SEC_CODE));
			}
			this.pstEvent = event;
			// Stored before the text comparison, so a security change fired by setText earlier in
			// this handler sees the previous flag, not this one.
			this.isPstEvent = !shown;
			// When the code matches, the fill is applied here directly; a security change fired by
			// newly set text resets the count and applies it again through the pending flag.
			if (txtCode.getText().equals(event.getStr(MxDict.SEC_CODE))) {
				model.setCount(this.pstEvent.getInt(MxDict.COUNT));
				if (this.pstEvent.getStr(MxDict.SIDE_SELL).equals("1")) {
					this.closeSell.requestFocus();
				} else if (this.pstEvent.getStr(MxDict.SIDE_SELL).equals("2")) {
					this.closeBuy.requestFocus();
				}
				this.cmbPriceType.getSelectionModel().select(this.model.getPriceStg().getNode("50"));
				this.cmbHedgeType.setValue(model.getHedgeType().getNode(this.pstEvent.getStr("hedgeFlag")));
			}
		}

	};
	@Inject
	private MObjFactory of;
}
