/*
 * Drives a JavaFX monitoring panel for one security and one fund account: a ten-level buy and sell
 * order book, headline prices, and a table of real-time strategy indicators. Typing a code or
 * choosing an account runs onSecurityChange, which points the shared market snapshot at the new
 * reference item, reloads indicators and rebuilds both book tables. Each rebuild first totals the
 * account's open child orders by price and side into orderMap. It then tags matching book levels
 * with that lot count and puts order prices missing from the book into empty or extra rows. A
 * scheduler re-queries indicators every two seconds on the FX thread, and listeners on the
 * snapshot, the reference data and the order model trigger relabels and rebuilds.
 */
package cms.tmx.fund.views;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.Search;
import cms.tmx.control.table.TableUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.HandicapCountCell;
import cms.tmx.data.utils.PriceCell;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.datatype.proto.strategy.PStrategyMonitor;
import cms.tmx.define.MxDict;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.MonitHandicapInfo;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.Indicator;
import cms.tmx.fund.models.EtfMonitMarketModel;
import cms.tmx.fund.models.StrategyMonitorMng;
import cms.tmx.fund.models.UserEtfMonitPreCtrl;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.query.current.models.CcsUnfinishedOrderModel;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.utils.DecimalUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EtfMonitMarketPart extends MxPart {
	// 代码
	@FXML
	private TextField txtCode;
	// 名称
	@FXML
	private Label lbName;
	// 涨幅
	@FXML
	private Label lbRate;
	// 最新
	@FXML
	private Label lbLatest;
	// 涨停
	@FXML
	private Label lbUpLimit;
	// 跌停
	@FXML
	private Label lbDownLimit;
	// 买盘档位
	@FXML
	private TableColumn<String, String> indexBuy;

	// 卖盘档位
	@FXML
	private TableColumn<String, String> indexSell;

	// 十档行情
	@FXML
	private TableView<MonitHandicapInfo> tableMarketSell2;
	// 卖价
	@FXML
	private TableColumn<MonitHandicapInfo, String> mktSellPrice;
	// 数量
	@FXML
	private TableColumn<MonitHandicapInfo, Number> colSellCount;

	// 卖委托数
	@FXML
	private TableColumn<MonitHandicapInfo, String> colSellOrder;

	// 买委托数
	@FXML
	private TableColumn<MonitHandicapInfo, String> colBuyOrder;

	// 十档行情
	@FXML
	private TableView<MonitHandicapInfo> tableMarketBuy2;
	// 买价
	@FXML
	private TableColumn<MonitHandicapInfo, String> mktBuyPrice;
	// 数量
	@FXML
	private TableColumn<MonitHandicapInfo, Number> colBuyCount;

	@FXML
	private Label lbCountOne;
	@FXML
	private Label lbCountTwo;
	@FXML
	private Label lbCountThree;
	@FXML
	private Label lbCountFour;
	// 资金账户
	@FXML
	private ComboBox<String> cmbAcct;
	@FXML
	private Button btnOrder;
	// 强制委托程序盒子
	@FXML
	private HBox forceBtnBox;
	// 强制委托程序开关
	@FXML
	private Label forceToggle;
	@Inject
	private ExecutorService exe;
	@Inject
	protected UserEtfMonitPreCtrl preModel;

	/**
	 * Swaps the toggle label's style class to match the box's next state, then flips the box's
	 * visibility. If the box is visible, "forceToggleUp" is removed, "forceToggleDown" is added
	 * and the box is hidden; the reverse happens when it is hidden.
	 */
	@FXML
	public void forceToggle() {
		String toggleStyleClassUp = forceBtnBox.isVisible() ? "forceToggleUp"
				: "forceToggleDown";
		String toggleStyleClassDown = forceBtnBox.isVisible() ? "forceToggleDown"
				: "forceToggleUp";
		forceToggle.getStyleClass().removeAll(toggleStyleClassUp);
		forceToggle.getStyleClass().add(toggleStyleClassDown);
		forceBtnBox.setVisible(!forceBtnBox.isVisible());
	}

	@Inject
	private EtfMonitMarketModel model;

	@Inject
	@Named(MxDict.CORE_EVENT)
	protected MEvent eCore;

	@Inject
	private IRefDataMng refMng;

	@Inject
	protected MEventService es;

	@Inject
	private CcsUnfinishedOrderModel ccsOrderModel;

	@Inject
	private IFundAccountService fundAccMng;

	@Inject
	private MObjFactory of;

	/**
	 * Plain holders exposed through the getters and setters below; nothing in this class reads or
	 * writes them otherwise.
	 */
	private double orderPriceBuy;
	private double orderPriceSell;
	// 资金账户下拉
	protected SecSuggest.StrSuggest spFund = SecSuggest
			.getStrSuggest();

	@Inject
	@Named("base.path")
	private String pathBase;
	@Inject
	protected DialogFactory df;

	private static final String INVALID_CODE = "无效代码";

	/** 市场快照 */
	private MarketItem mktItem;

	/** 代码转换及下拉 */
	private SecSuggest spCode = new SecSuggest();

	private static final double INITPRICE = 0.0;

	private SecConverter secCvt;

	/**
	 * Keyed by price text, "_" and the raw order side, for example "3.125_50", with the total open
	 * quantity in hundreds as the value; getUnfinishMap refills it, and each book builder removes
	 * the keys it places.
	 */
	private Map<String, Integer> orderMap = FxUtils.newMap();

	/**
	 * Reference item of the current code, taken from the code field's user data in
	 * onSecurityChange; refresh skips the indicator query while it is null.
	 */
	private RefItem refItem = null;

	/** 买侧：49 */
	private static int BUY_SIDE = 49;
	/** 卖侧：50 */
	private static int SELL_SIDE = 50;

	private Future<?> future;
	@FXML
	private TableView<Indicator> monitTable;
	@Inject
	private ScheduledExecutorService ses;
	@FXML
	private TableColumn<Indicator, Number> colorAlert;
	
	/**
	 * Keyed by invest ID and refilled by initControls; refresh and the account editor listener
	 * resolve the selected ID through it, so an ID missing here gets a null account.
	 */
	private Map<String, FundAccount> mapFund = new HashMap<>(1000);
	
	@FXML
	private TableColumn<Indicator, String> realtimeValue;
	@FXML
	private TableColumn<Indicator, String> gearOne;
	@FXML
	private TableColumn<Indicator, String> gearTwo;

	/**
	 * Backs monitTable's items; refresh and lstnModel both replace its contents.
	 */
	private MxList<Indicator> mlist = new MxList<>();
	
	@Inject
	private StrategyMonitorMng monitorMng;
	
	@Inject
	private MxAlert alert;
	
	private static final Logger logger = LogManager.getLogger(EtfMonitMarketPart.class);

	/**
	 * Added without a weak wrapper, so it stays registered on monitorMng for as long as that
	 * manager lives. Each change is moved to the FX thread before the table is touched.
	 */
	private InvalidationListener lstnModel = (ob) -> Platform.runLater(() -> {
		mlist.update(monitorMng.getList(), (p) -> true);
		monitTable.refresh();
	});
	private static final String QUOTE_TIME_IN_DAY = "1";
	private static final String CONSECUTIVE_BIDDING_TIME = "2";
	private static final String CONSECUTIVE_BIDDING_RADIO = "3";
	private static final String NO_OFFER_UNILATERAL_WIDTH = "4";
	private static final String PRICE_GAP_WIDTH = "5";

	@FXML
	public void initialize() {
		// Must run before initControls, because initControls reads the saved fund account from
		// preModel to choose the initial selection.
		initUserPre();
		// mktItem has to be set before createMarketTable, because the price and count cell
		// factories created there capture it.
		mktItem = model.getMI();
		// The listener fields are held strongly by this instance, so the weak wrappers stay active
		// for as long as the part itself is reachable.
		mktItem.refItemProperty().addListener(
				new WeakInvalidationListener(lstnMarketItem));
		refMng.changedProperty().addListener(
				new WeakInvalidationListener(lstnRefMng));
		mktItem.changedProperty().addListener(
				new WeakInvalidationListener(lstnMarketItem2));
		ccsOrderModel.changedProperty().addListener(
				new WeakInvalidationListener(lstnMarketItem2));
		initControls(); // 代码初始化
		createMarketTable(); // 十档
		initUnfinishedOrder(); // 委托
		createMonitView(); // 监视
		monitorMng.changedProperty().addListener(lstnModel);
		// Scheduled on the scheduler thread with no initial delay and then every 2 seconds; each run
		// hands refresh() to the FX thread. close() cancels it.
		future = ses.scheduleAtFixedRate(() -> {
			Platform.runLater(() -> refresh());
		}, 0, 2, TimeUnit.SECONDS);
	}

	private void createMonitView() {
		addViwer(monitTable);
		monitTable.setPlaceholder(new Label());
		TableUtils.initValueFactory(monitTable);
		
		// 当前值
		realtimeValue.setCellValueFactory((data) -> getCellValueFactory(data.getValue(), data.getValue().getRealtimeValue()));
		gearOne.setCellValueFactory((data) -> getCellValueFactory(data.getValue(), data.getValue().getValue1()));
		gearTwo.setCellValueFactory((data) -> getCellValueFactory(data.getValue(), data.getValue().getValue2()));
		gearOne.setCellFactory((var) -> new StyleTableCell());
		
		monitTable.setItems(mlist.getList());
	}
	
	/**
	 * Picks one decimal place for the indicator codes "1" to "5" and four for any other code, and
	 * adds a percent sign only for code "3". For example, code "3" with 12.34 gives "12.3%", and
	 * code "7" with 1.23456 gives "1.2346".
	 */
	private ObservableValue<String> getCellValueFactory(Indicator i, double value) {
		StringProperty prop = new SimpleStringProperty();
		
		int dec = 1;
		if(!StringUtils.belongto(i.getIndicator().getRaw(), new String[]{
				QUOTE_TIME_IN_DAY,
				CONSECUTIVE_BIDDING_TIME,
				CONSECUTIVE_BIDDING_RADIO,
				NO_OFFER_UNILATERAL_WIDTH,
				PRICE_GAP_WIDTH})) 
			dec = 4;
		
		String s = String.format("%." + dec + "f", value);
		if(i.getIndicator().getRaw().equals(CONSECUTIVE_BIDDING_RADIO))
			s = s + "%";
		prop.set(s);
		
		return prop;
	}
	
	/**
	 * Runs on the FX thread. The strategy manager is queried only when the code has exactly six
	 * characters, a reference item is set, and the selected account ID resolves to a fund account;
	 * otherwise the indicator list is emptied.
	 */
	private void refresh() {
		String accountId = cmbAcct.getSelectionModel().getSelectedItem();
		FundAccount fundAcc = mapFund.get(accountId);
		try {
			if(txtCode.getText().length() == 6 && this.refItem != null && !StringUtils.isEmpty(accountId)
					&& fundAcc != null) {
				
				monitorMng.GetRealTimeMonitior(refItem.getMarket(),
						fundAcc.getExtAccntId(),
						refItem.getCode());
				// The list is replaced with the manager's current indicators before update is
				// called on the same data.
				mlist.setAll(monitorMng.getList());
				mlist.update(monitorMng.getList());
			} else {
				mlist.clear();
			}
		} catch (MException e) {
			logger.error(e, e);
		} catch (Exception e) {
			logger.error(e, e);
		}
		
	}

	@PreDestroy
	private void close() {
		if (future != null) {
			// cancel(true) stops further scheduled runs; a refresh already queued with
			// Platform.runLater can still run once.
			future.cancel(true);
		}
	}

	private void initUnfinishedOrder() {
		// Loads the open orders that getUnfinishMap later filters; its change events reach
		// lstnMarketItem2 and rebuild the book.
		ccsOrderModel.query();
	}

	private void initControls() {
		/* 资金账户初始化 */
		mapFund.clear();
		ObservableList<String> fundStrList = FxUtils.newList();
		// Only accounts whose market group is "CCS" and whose external ID contains "CNY" are
		// offered; each one is keyed in mapFund by its invest ID.
		for (FundAccount each : fundAccMng
				.getFundAccountList()
				.filtered(
								(fa) -> fa.getMarketGrp().equals("CCS")
										&& fa.getExtAccntId().contains("CNY"))) {
			mapFund.put(each.getInvestId(), each);
			fundStrList.add(each.getInvestId());
		}
		cmbAcct.setItems(fundStrList);
		// Falls back to the first entry when no account is saved or the saved one is not in the
		// filtered list; with an empty list no item is selected.
		if (StringUtils.isEmpty(preModel.getFundAccnt())
				|| !fundStrList.contains(preModel.getFundAccnt())) {
			cmbAcct.getSelectionModel().select(0);
		} else {
			cmbAcct.getSelectionModel().select(preModel.getFundAccnt());
		}

		ObservableList<FundAccount> obList = (ObservableList<FundAccount>) fundAccMng
				.getFundAccountList().filtered(
						(fa) -> fa.getMarketGrp().equals("CCS")
								&& fa.getExtAccntId().contains("CNY"));
		List<String> spFundList = new ArrayList<>();
		obList.forEach((m) -> spFundList.add(m.getInvestId()));
		// Suggestions come from a second run of the same filter, so they hold the same IDs as the
		// combo items.
		spFund.addPossibleSuggestions(spFundList);
		Search.bindAutoCompletion(cmbAcct.getEditor(), spFund);
		// The editor accepts digits only, at most 16 of them.
		cmbAcct.getEditor().setTextFormatter(
				new MxFormatter("[0-9]+", 16));
		cmbAcct.getEditor().textProperty()
				.addListener((ob, old, now) -> {
					// Every edit selects the typed text as the account and pushes the matching
					// fund account to the model, which is null while the text is only a partial
					// ID; the book and indicators are then rebuilt for it.
					cmbAcct.getSelectionModel().select(now);
					cmbAcct.hide();
					FundAccount fundAcc = mapFund.get(now);
					model.setFundAcct(fundAcc);
					onSecurityChange();
				});

		/* 交易品种初始化 */
		secCvt = of.create(SecConverter.class);
		spCode.addPossibleSuggestions(refMng.getItems(model.getTradeType()));
		// A completed suggestion fires onSecurityChange, which reads the chosen reference item
		// from the field's user data.
		Search.bindAutoCompletion(txtCode, spCode, secCvt).changedProperty()
				.addListener((ob, oldV, newV) -> {
					onSecurityChange();
				});
		// 设置合约输入范围
		txtCode.setTextFormatter(new TextFormatter<>(new SecFilter(
				"[A-Za-z0-9]*", 6)));
		txtCode.focusedProperty().addListener(
				(ob, old, newV) -> {
					loseFocus(newV);
				});
		// 双向绑定
		txtCode.textProperty().bindBidirectional(model.securityProperty());
		lbName.textProperty().bindBidirectional(model.nameProperty());
	}

	private void createMarketTable() {
		/* 买盘 */
		// index
		indexBuy.setCellValueFactory(p -> {
			// Row labels are built from each item's position in the current items, so the first
			// buy row is "买" followed by numToChinese(1).
			return new ReadOnlyStringWrapper(String.valueOf("买"
					+ StringUtils.numToChinese(tableMarketBuy2.getItems()
							.indexOf(p.getValue()) + 1)));
		});
		// 价格
		mktBuyPrice.setCellFactory(cell -> new PriceCell(mktItem));
		mktBuyPrice
				.setCellValueFactory(cell -> cell.getValue().priceStrProperty());
		// 数量
		colBuyCount.setCellFactory(cell -> new HandicapCountCell(mktItem));
		colBuyCount.setCellValueFactory(cell -> cell.getValue()
				.countProperty());
		tableMarketBuy2.getSelectionModel().selectedItemProperty()
				.addListener((ob, old, now) -> {
					onItemSelected(now);
				});

		/* 卖盘 */
		// index
		indexSell.setCellValueFactory(p -> {
			return new ReadOnlyStringWrapper(String.valueOf("卖"
					+ StringUtils.numToChinese(tableMarketSell2.getItems()
							.indexOf(p.getValue()) + 1)));
		});
		// 价格
		mktSellPrice.setCellFactory(cell -> new PriceCell(mktItem));
		mktSellPrice
				.setCellValueFactory(cell -> cell.getValue().priceStrProperty());

		// 数量
		colSellCount.setCellFactory(cell -> new HandicapCountCell(mktItem));
		colSellCount.setCellValueFactory(cell -> cell.getValue()
				.countProperty());
		tableMarketSell2.getSelectionModel().selectedItemProperty()
				.addListener((ob, old, now) -> {
					onItemSelected(now);
				});

		// Both order-count columns read the row's item, not the cell value, so the count and the
		// row shading come from MonitHandicapInfo.colOrderCount.
		colSellOrder.setCellFactory(data -> new AutoTableCell<String, String>());
		colSellOrder.setCellValueFactory((col) -> (col.getValue()
				.colOrderCountProperty()));

		colBuyOrder.setCellFactory(data -> new AutoTableCell<String, String>());
		colBuyOrder.setCellValueFactory((col) -> (col.getValue()
				.colOrderCountProperty()));

		// 最新 涨停 跌停
		lbLatest.setOnMouseClicked(event -> {
			setPrice(mktItem.getNowPrice());
		});
		lbUpLimit.setOnMouseClicked(event -> {
			setPrice(mktItem.getUpLimitPrice());
		});
		lbDownLimit.setOnMouseClicked(event -> {
			setPrice(mktItem.getDownLimitPrice());
		});
		MxBindings.bindVisible(lbLatest, mktItem.clearProperty().not());
		MxBindings.bindVisible(lbUpLimit, mktItem.clearProperty().not());
		MxBindings.bindVisible(lbRate, mktItem.clearProperty().not());
		MxBindings.bindVisible(lbDownLimit, mktItem.clearProperty().not());
		MxBindings.percentBinding(lbRate.textProperty(), mktItem.pctProperty(),
				2);
		// 涨跌色
		CssUtils.makeRise(lbUpLimit);
		CssUtils.makeFall(lbDownLimit);
		// Recolors the latest-price and change labels on every snapshot change by comparing the
		// close price with the current price.
		mktItem.changedProperty().addListener((InvalidationListener) obs -> {
			CssUtils.checkPrice(lbLatest, mktItem.getClosePrice(),
					mktItem.getNowPrice());
			CssUtils.checkPrice(lbRate, mktItem.getClosePrice(),
					mktItem.getNowPrice());
		});
	}

	/* ****************监听************ */
	private InvalidationListener lstnMarketItem = (ob) -> {
		Platform.runLater(() -> {
			onRefChange();
		});
	};

	private InvalidationListener lstnMarketItem2 = (ob) -> {
		Platform.runLater(() -> {
			MonitOnRefChange();
		});
	};

	/**
	 * Runs on the thread that fires the change and refreshes the code suggestions from the
	 * reference data for the model's trade type.
	 */
	private InvalidationListener lstnRefMng = (ob) -> {
		Collection<RefItem> list = refMng.getItems(model.getTradeType());
		spCode.setAllSuggestions(list);
	};

	/**
	 * Rebinds the three price labels using the scale of the reference item's price unit, so their
	 * shown precision follows the new security.
	 */
	private void onRefChange() {
		TradeBindings.bindSD(lbLatest.textProperty(),
				mktItem.nowPriceProperty(),
				DecimalUtils.getScale(mktItem.getRefItem().getPriceUnit()));
		TradeBindings.bindSD(lbUpLimit.textProperty(),
				mktItem.upLimitPriceProperty(), DecimalUtils
						.getScale(mktItem.getRefItem().getPriceUnit()));
		TradeBindings.bindSD(lbDownLimit.textProperty(),
				mktItem.downLimitPriceProperty(), DecimalUtils
						.getScale(mktItem.getRefItem().getPriceUnit()));
	}

	/**
	 * Rebuilds only when the snapshot's reference code matches the typed code and is non-empty, so
	 * updates for a previous code cannot overwrite the book of the current one.
	 */
	private void MonitOnRefChange() {
		// 监听
		if (mktItem.getRefItem() != null
				&& this.txtCode.getText().equals(mktItem.getRefItem().getCode())
				&& !mktItem.getRefItem().getCode().isEmpty()) {
			getUnfinishMap();
			builderTableMktBuy();
			builderTableMktSell();
		}
	}

	/** 焦点丢失事件 */
	private void loseFocus(Boolean val) {
		// 失去焦点
		if (!val && txtCode.getText().length() > 0) {
			check();
		}
		// 获取焦点
		else if (val) {
			Platform.runLater(() -> {
				txtCode.selectAll();
			});
			return;
		}
	}

	/** 品种代码变化事件 */
	protected void onSecurityChange() {
		this.refItem = (RefItem) txtCode.getUserData();
		refresh();
		future.isDone();
		// The snapshot must get the new reference item before model.onSecChange runs, because the
		// book builders below read levels from that snapshot.
		model.getMI().setRefItem(this.refItem);
		model.onSecChange();
		// 置有效状态
		if (this.refItem != null) {
			// Writes the canonical code back into the field and moves the caret to the end with
			// nothing selected.
			txtCode.textProperty().set(refItem.getCode());
			txtCode.selectEnd();
			txtCode.deselect();
		}
		getUnfinishMap();
		builderTableMktBuy();
		builderTableMktSell();

		// 基金代码无效处理
		if (txtCode.getText().length() >= 6 && this.refItem == null) {
			check();
		}

	}

	private void getUnfinishMap() {

		// The map is cleared first, so an empty account selection leaves the book without any
		// order counts.
		orderMap.clear();
		String accnt = cmbAcct.getSelectionModel().getSelectedItem();
		if (StringUtils.isEmpty(accnt)) {
			return;
		}
		// Keeps orders of the selected investor for the typed security whose leg mode raw value is
		// not "2" and that have a non-empty parent ID.
		Stream<CcsOrder> orderStream = ccsOrderModel
				.getList()
				.stream()
				.filter((e) -> e.getInvestorId().equals(accnt)
						&& e.getInstrument().getSecId()
								.equals(txtCode.getText())
						&& !e.getLegMode().getRaw().equals("2")
						&& !e.getParentId().isEmpty());
		List<CcsOrder> orderList = orderStream.collect(Collectors.toList());
		if (orderList == null)
			return;
		for (CcsOrder order : orderList) {

			// Quantities are summed per price and side in hundreds with integer division: orders
			// of 500 and 250 at 3.125 on side "50" give "3.125_50" mapped to 5 + 2 = 7.
			String orderKey = String.valueOf(order.getPrice()) + "_"
					+ order.getSide().getRaw();

			if (orderMap.containsKey(orderKey)) {
				orderMap.put(orderKey,
						orderMap.get(orderKey) + order.getOrderQty() / 100);
			} else {
				orderMap.put(orderKey, order.getOrderQty() / 100);
			}

		}

	}

	private void builderTableMktSell() {

		ObservableList<MonitHandicapInfo> monitHandSellInfos = FxUtils
				.newList();
		ObservableList<MonitHandicapInfo> infoList = FxUtils.newList();
		// subList(0, 10) needs at least ten sell levels in the snapshot, and only those first ten
		// are read even if an earlier rebuild stored more.
		for (HandicapInfo item : mktItem.getListSellHandicap().subList(0, 10)) {
			MonitHandicapInfo sellInfo = new MonitHandicapInfo();
			sellInfo.setIndex(item.getIndex());

			// A level gets its order count only when it is not an empty level (count -1); its key
			// is then removed, so the keys left over are order prices that no shown level matched.
			if (orderMap.get(String.valueOf(item.getPrice()) + "_" + SELL_SIDE) != null && item.getCount() != -1) {
				sellInfo.setColOrderCount(String.valueOf(orderMap.get(String
						.valueOf(item.getPrice()) + "_" + SELL_SIDE)));
				orderMap.remove(String.valueOf(item.getPrice()) + "_"
						+ SELL_SIDE);
			}
			sellInfo.update(item);

			// Empty levels get price -1 and blank text, and the check below collects them in
			// infoList as free slots for the leftover order prices.
			if (item.getCount() == -1) {
				sellInfo.setPrice(-1);
				sellInfo.setPriceStr("");
			}

			monitHandSellInfos.add(sellInfo);
			if (StringUtils.isEmpty(sellInfo.getPriceStr())
					&& sellInfo.getCount() == -1) {
				infoList.add(sellInfo);
			}

		}

		int index = 0;
		int extIndex = 11;
		// Leftover prices are placed only for a six-character code. Sell keys are sorted by
		// ascending price, read from the key without its "_" and two-digit side suffix.
		if (txtCode.getText().length() == 6) {
			List<String> list = new LinkedList<String>(orderMap.keySet());
			// 升序排序
			Collections.sort(list, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					double arg0 = Double.valueOf(o1.substring(0,
							o1.length() - 3));
					double arg1 = Double.valueOf(o2.substring(0,
							o2.length() - 3));
					if (arg0 >= arg1)
						return 1;
					return -1;

				}
			});
			for (String keyItem : list) {
				// Only keys ending in the sell side's two digits are placed; leftover buy-side
				// keys are ignored here. Free slots fill first, then new rows get indexes 11, 12
				// and so on.
				if (infoList != null
						&& keyItem
								.substring(keyItem.length() - 2,
										keyItem.length()).equals(
										String.valueOf(SELL_SIDE))) {
					MonitHandicapInfo item;
					if (index >= infoList.size()) {
						item = new MonitHandicapInfo();
						item.setIndex(extIndex);
						item.setCount(-1);
						monitHandSellInfos.add(item);
						extIndex++;
					} else {
						item = infoList.get(index);
					}
					item.setPrice(Double.valueOf(keyItem.substring(0,
							keyItem.length() - 3)));
					item.setPriceStr(keyItem.substring(0,
							keyItem.length() - 3));
					item.setColOrderCount(String.valueOf(orderMap.get(keyItem)));
					// A placed row is marked clear only when its count is 0 and its price is zero
					// or below; otherwise the clear flag is reset.
					if (item.getCount() == 0 && item.getPrice() <= 0) {
						item.setClear(true);
					} else {
						item.setClear(false);
					}
					index++;
				}
			}
		}
		// Stores the rebuilt rows, including any added rows, back into the snapshot before the
		// table's items are replaced.
		mktItem.getListSellHandicap().setAll(monitHandSellInfos);
		if (tableMarketSell2.getItems() != null) {
			tableMarketSell2.getItems().clear();
			tableMarketSell2.getItems().addAll(monitHandSellInfos);
		} else {
			tableMarketSell2.setItems(monitHandSellInfos);
		}
		tableMarketSell2.setPlaceholder(new Label());
	}

	/**
	 * Mirrors builderTableMktSell for the buy side, except that leftover prices are sorted by
	 * descending price and only keys ending in the buy side's digits are placed.
	 */
	private void builderTableMktBuy() {

		ObservableList<MonitHandicapInfo> monitHandBuyInfos = FxUtils
				.newList();
		ObservableList<MonitHandicapInfo> infoList = FxUtils.newList();
		for (HandicapInfo item : mktItem.getListBuyHandicap().subList(0, 10)) {
			MonitHandicapInfo sellInfo = new MonitHandicapInfo();
			sellInfo.setIndex(item.getIndex());
			if (orderMap.get(String.valueOf(item.getPrice()) + "_" + BUY_SIDE) != null
					&& item.getCount() != -1) {
				sellInfo.setColOrderCount(String.valueOf(orderMap.get(String
						.valueOf(item.getPrice()) + "_" + BUY_SIDE)));
				// Removing the matched key keeps this level's count from being placed again as a
				// leftover price further down.
				orderMap.remove(String.valueOf(item.getPrice()) + "_"
						+ BUY_SIDE);
			}
			sellInfo.update(item);

			if (item.getCount() == -1) {
				sellInfo.setPrice(-1);
				sellInfo.setPriceStr("");
			}
			monitHandBuyInfos.add(sellInfo);

			if (StringUtils.isEmpty(sellInfo.getPriceStr())
					&& sellInfo.getCount() == -1) {
				infoList.add(sellInfo);
			}

		}
		int index = 0;
		int extIndex = 11;
		if (txtCode.getText().length() == 6) {
			List<String> list = new LinkedList<String>(orderMap.keySet());

			Collections.sort(list, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					double arg0 = Double.valueOf(o1.substring(0,
							o1.length() - 3));
					double arg1 = Double.valueOf(o2.substring(0,
							o2.length() - 3));
					if (arg0 <= arg1)
						return 1;
					return -1;
				}
			});

			for (String keyItem : list) {
				if (infoList != null
						&& keyItem
								.substring(keyItem.length() - 2,
										keyItem.length()).equals(
										String.valueOf(BUY_SIDE))) {
					MonitHandicapInfo item;
					if (index >= infoList.size()) {
						item = new MonitHandicapInfo();
						item.setIndex(extIndex);
						item.setCount(-1);
						monitHandBuyInfos.add(item);
						extIndex++;
					} else {
						item = infoList.get(index);
					}
					item.setPrice(Double.valueOf(keyItem.substring(0,
							keyItem.length() - 3)));
					item.setPriceStr(keyItem.substring(0,
							keyItem.length() - 3));
					item.setColOrderCount(String.valueOf(orderMap.get(keyItem)));
					if (item.getCount() == 0 && item.getPrice() <= 0) {
						item.setClear(true);
					} else {
						item.setClear(false);
					}
					index++;
				}
			}

		}

		if (tableMarketBuy2.getItems() != null) {
			tableMarketBuy2.getItems().clear();
			tableMarketBuy2.getItems().addAll(monitHandBuyInfos);
		} else {
			tableMarketBuy2.setItems(monitHandBuyInfos);
		}
		// The snapshot is updated here after the table, the reverse of the sell builder.
		mktItem.getListBuyHandicap().setAll(monitHandBuyInfos);
		tableMarketBuy2.setPlaceholder(new Label());
	}

	/**
	 * Shows the invalid-code text when there is no reference item, its name is empty, or its type
	 * differs from the model's trade type; otherwise a stopped security shows its status text, and
	 * any other case leaves the name label as it is.
	 */
	private void check() {
		RefItem ref = mktItem.getRefItem();
		if (ref == null || ref.getName().equals("")
				|| !ref.getType().equals(model.getTradeType())) {
			lbName.setText(INVALID_CODE);
		} else if (mktItem.getStop().getValue()) {
			lbName.setText(mktItem.getStatus());
		}
	}

	/** 点击十档行情赋值价格 */
	private void onItemSelected(HandicapInfo now) {
		// Empty levels carry price -1, which setPrice ignores. Clearing the selection is deferred
		// so this listener finishes first, and the null selection that clearing produces is
		// skipped by the null check.
		if (now != null) {
			setPrice(now.getPrice());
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

	/** 清除十档行情选择cell焦点 */
	private void clearSelection() {
		tableMarketBuy2.getSelectionModel().clearSelection();
		tableMarketSell2.getSelectionModel().clearSelection();
	}

	private void setPrice(double price) {
		if (price > 0) {
			model.setBasePrice(price);
		}
	}

	public void initUserPre() {
		// On failure an error alert is queued for the FX thread and initialization goes on with
		// whatever preModel holds; initControls then falls back to the first account.
		preModel.setType("2", "200006");
		try {
			preModel.doSet();
		} catch (MException e) {
			Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR,
					"查询用户设置失败"));
		}

	}
	
	/**
	 * Tints the whole row from the indicator's real-time color (yellow or red only) and shows
	 * value1. For other colors the row style is cleared; empty rows have their style and text cleared.
	 */
	class StyleTableCell extends TableCell<Indicator, String> {
		
		@Override
		protected void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			// The row and its item are both checked because cells are reused and can be laid out
			// before a row item is attached.
			if (getTableRow() != null && !empty && getTableRow().getItem() != null) {
				Indicator ap = getTableRow().getItem();
				if(ap.getRealtimeColor() == PStrategyMonitor.Color.COLOR_YELLOW) {
					getTableRow().setStyle("-fx-background-color: #3A3E3C");
				} else if(ap.getRealtimeColor() == PStrategyMonitor.Color.COLOR_RED) {
					getTableRow().setStyle("-fx-background-color: #D62C43");
				} else {
					getTableRow().setStyle("");
				}
				setText(String.valueOf(ap.getValue1()));
			} else {
				if (getTableRow() != null) {
					getTableRow().setStyle("");
				}
				setText(null);
			}

		}
	}

	/**
	 * Used for both order-count columns; it styles the whole row by reading the row's
	 * MonitHandicapInfo rather than the cell item.
	 */
	public class AutoTableCell<S, T> extends TableCell<MonitHandicapInfo, T> {

		private AutoTableCell() {
		}

		@Override
		protected void updateItem(T item, boolean empty) {
			super.updateItem(item, empty);
			// When the cell has no row yet, the cell's text and the row style are left as they
			// are.
			if (getTableRow() != null) {
				MonitHandicapInfo info = getTableRow()
						.getItem();
				if (info == null) {
					getTableRow().setStyle("");
					setText(null);
				} else {
					// A non-empty count shades the row and shows the count in parentheses, for
					// example "(7)"; otherwise the row style and the text are cleared.
					if (!StringUtils.isEmpty(info.getColOrderCount())) {
						getTableRow().setStyle("-fx-background-color: #3A3E3C");
						setText("(" + info.getColOrderCount() + ")");
					} else {
						getTableRow().setStyle("");
						setText(null);
					}
				}
			}
		}
	}
}
