/*
 * Shows a futures monitoring tab with three parts: a five-level buy/sell quote book for the chosen
 * contract, its latest price, limit prices and change rate, and a table of monitored indicators
 * with colored alert circles. initialize wires the FXML controls to FutureMonitorModel. The code
 * field and the account combo are bound into the model, and picking a contract through
 * autocompletion sets it on the model's market item and queues a query. A scheduled task also asks
 * the model to query every five seconds on the injected executor. Model change and reset
 * notifications refill the indicator list and relayout the tables on the FX thread.
 * Middle-clicking the panel, or container destruction, runs close, which cancels the schedule and
 * detaches the listeners and bindings made at startup.
 */
package cms.tmx.futures.views;

import cms.tmx.control.dialog.MxTabContent;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.control.search.Search;
import cms.tmx.control.utils.TooltipUtil;
import cms.tmx.core.MEvent;
import cms.tmx.core.MObjFactory;
import cms.tmx.data.utils.FuturePriceCell;
import cms.tmx.data.utils.HandicapCountCell;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.datatype.proto.strategy.PStrategyMonitor;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.data.CtpRefItem;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.Indicator;
import cms.tmx.futures.FuturesUtils;
import cms.tmx.futures.models.FutureMonitorModel;
import cms.tmx.javafx.MxList;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.trade.message.NoticeTipsSettingsMng;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FutureMonitorPart extends MxTabContent {
	private static final Logger logger = LogManager.getLogger(FutureMonitorPart.class);

	/**
	 * Backing list for monitTable. The table is given mlist.getList() once in createTableView, so
	 * later model data reaches it only through mlist.update.
	 */
	private MxList<Indicator> mlist = new MxList<Indicator>();
	/** hbox容器 */
	@FXML
	private HBox hboxMonitor;
	@FXML
	private ScrollPane scrollPane;
	/** 主力合约提示圆形标记 */
	@FXML
	private Circle circleMain;
	/**
	 * Row-label column of the buy book; its text comes from the row's position in the table, not
	 * from a HandicapInfo property.
	 */
	@FXML
	private TableColumn<String, String> indexBuy;

	@FXML
	private TableColumn<String, String> indexSell;

	/**
	 * Shows the market item's sell levels sorted by descending index, so the highest index is on
	 * top and index 1 is at the bottom.
	 */
	@FXML
	private TableView<HandicapInfo> tableMarketSell2;

	@FXML
	private TableColumn<HandicapInfo, String> mktSellPrice;

	@FXML
	private TableColumn<HandicapInfo, Number> colSellCount;

	@FXML
	private TableColumn<HandicapInfo, Number> colSellOrder;

	@FXML
	private TableView<HandicapInfo> tableMarketBuy2;

	@FXML
	private TableColumn<HandicapInfo, String> mktBuyPrice;

	@FXML
	private TableColumn<HandicapInfo, Number> colBuyCount;

	@FXML
	private TableColumn<HandicapInfo, Number> colBuyOrder;

	/** 涨跌幅 */
	@FXML
	private Label lbRate;

	/** 最新价格 */
	@FXML
	private Label lbLatest;

	@FXML
	protected Label lbUpLimit;

	@FXML
	protected Label lbDownLimit;

	@FXML
	public TextField txtCode;
	@FXML
	private Label lbName;

	@FXML
	public ComboBox<String> cmbAcct;

	/**
	 * Same object as model.getMI(), taken at the start of initialize. Cell factories, listeners
	 * and label bindings all read it, so it must be set before createMarketTable runs.
	 */
	protected MarketItem mktItem;

	@Inject
	private FutureMonitorModel model;

	/** 合约选择联想 */
	protected SecSuggest spCode = new SecSuggest();

	private SecConverter secCvt;

	@Inject
	private MObjFactory of;

	@Inject
	protected IRefDataMng refMng;

	@FXML
	private TableView<Indicator> monitTable;

	@FXML
	private TableColumn<Indicator, MxNode> indicator;

	@FXML
	private TableColumn<Indicator, String> value;

	@Inject
	private ExecutorService exe;

	/**
	 * Handle to the five-second refresh schedule; close cancels it.
	 */
	private Future<?> future;
	@Inject
	private ScheduledExecutorService ses;

	/**
	 * Raw indicator code whose value text gets a percent sign appended.
	 */
	private static final String CONTINUE_BIDDING_PERCENT = "3";

	@FXML
	private TableColumn<Indicator, Object> color;

	/**
	 * Contract last chosen through txtCode, or null once the text no longer resolves to a
	 * CtpRefItem; onSecChange pushes it to the market item.
	 */
	private CtpRefItem refItem = null;

	/**
	 * Copies every model entry into mlist (the predicate accepts all), then schedules a relayout
	 * of the indicator table on the FX thread.
	 */
	private InvalidationListener lstnModel = ob -> {
		long start = System.currentTimeMillis();
		mlist.update(model.getList(), p -> true);
		Platform.runLater(() -> monitTable.layout());
	};

	/**
	 * Replaces all code suggestions with getRefList, which reuses its cached list unless that list
	 * is null or empty.
	 */
	private InvalidationListener listenerRefMng = ob -> {
		spCode.setAllSuggestions(getRefList());
	};

	/**
	 * Restyles the latest-price label from pre-settlement versus now price, and the rate label
	 * from the percent value. Registered in createMarketTable and removed in close.
	 */
	private InvalidationListener listenerMktItemPercent = ob -> {
		CssUtils.checkPrice(lbLatest, mktItem.getPreSettlementPrice(), mktItem.getNowPrice());
		CssUtils.checkPct(lbRate, mktItem.pctProperty().getValue());
	};

	@Inject
	private NoticeTipsSettingsMng ntsMng;

	@Inject
	@Named("base.path")
	private String pathBase;

    /**
     * On a model reset, relayouts both book tables on the FX thread.
     */
    private InvalidationListener resetedOccur = ob -> Platform.runLater(() -> {
		tableMarketBuy2.layout();
		tableMarketSell2.layout();
	});

	/**
	 * Local buy rows with indexes 1 to 5, created at the end of initialize; updateHandicapInfo
	 * writes into them by position.
	 */
	private List<HandicapInfo> listBuyHandicap = new ArrayList<HandicapInfo>();

	private List<HandicapInfo> listSellHandicap = new ArrayList<HandicapInfo>();

	@FXML
	public void initialize() {
		// Must come first: createMarketTable and initControls dereference mktItem.
		mktItem = model.getMI();
		createMarketTable();
		initControls();
		mktItem.changedProperty().addListener(marketItemChanged);
		// Starts the scroll position at the middle of the default 0 to 1 range.
		scrollPane.setVvalue(0.5);

		createTableView();
		model.changedProperty().addListener(lstnModel);
		model.resetProperty().addListener(resetedOccur);
		// First tick runs at once, then every 5 seconds. refresh only hands model.query to exe, so
		// the scheduler thread is not held by the query.
		future = ses.scheduleAtFixedRate(() -> refresh(), 0, 5, TimeUnit.SECONDS);
		// A filter sees clicks before child controls handle them. A middle click sends
		// shutdown.monitor with this tab's content, closes the model and then detaches this view.
		hboxMonitor.addEventFilter(MouseEvent.MOUSE_CLICKED, mouseEvent -> {
			if (mouseEvent.getButton().name().equals(MouseButton.MIDDLE.name())) {
				MEvent event = new MEvent();
				event.setObj(content);
				es.sendEvent("shutdown.monitor", event);
				model.close();
				close();
			}
		});

		// A double click on a filled sell row posts MONITOR_CANCEL_ORDER with that row's price.
		// Selection is then cleared on a later pulse so rows do not stay highlighted; a double
		// click with nothing selected returns before that clear.
		tableMarketSell2.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			if (event.getClickCount() == 2) {
				HandicapInfo info = tableMarketSell2.getSelectionModel().getSelectedItem();
				if (info == null) {
					return;
				}
				MEvent e = new MEvent();
				e.put("price", info.getPrice());
				es.postEvent(MxTopic.MONITOR_CANCEL_ORDER, e);
			}
			Platform.runLater(() -> tableMarketSell2.getSelectionModel().clearSelection());
		});

		// Same handling as the sell table, for buy rows.
		tableMarketBuy2.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			if (event.getClickCount() == 2) {
				HandicapInfo info = tableMarketBuy2.getSelectionModel().getSelectedItem();
				if (info == null) {
					return;
				}
				MEvent e = new MEvent();
				e.put("price", info.getPrice());
				es.postEvent(MxTopic.MONITOR_CANCEL_ORDER, e);
			}
			Platform.runLater(() -> tableMarketBuy2.getSelectionModel().clearSelection());
		});

		// One-way bindings: the model's account and code follow the UI, and while bound they
		// cannot be set directly. close unbinds them.
		model.accountProperty().bind(cmbAcct.valueProperty());
		model.codeProperty().bind(txtCode.textProperty());
		refMng.changedProperty().addListener(listenerRefMng);

		// Five placeholder rows per side, numbered 1 to 5. updateHandicapInfo indexes into these
		// lists, so model.getGear() must not exceed 5.
		for (int i = 0; i < 5; i++) {
			HandicapInfo infoBuy = new HandicapInfo();
			HandicapInfo infoSell = new HandicapInfo();
			infoBuy.setIndex(i + 1);
			infoSell.setIndex(i + 1);
			listBuyHandicap.add(infoBuy);
			listSellHandicap.add(infoSell);
		}

	}

	@PreDestroy
	private void close() {
		mktItem.changedProperty().removeListener(marketItemChanged);
		future.cancel(true);
		model.accountProperty().unbind();
		model.codeProperty().unbind();
		refMng.changedProperty().removeListener(listenerRefMng);
		mktItem.pctProperty().removeListener(listenerMktItemPercent);
		model.changedProperty().removeListener(lstnModel);
        model.resetProperty().removeListener(resetedOccur);
	}

	/**
	 * Returns at once; model.query runs on exe.
	 */
	private void refresh() {
		exe.execute(() -> {
			long start = System.currentTimeMillis();
			model.query();
		});
	}

	private void createTableView() {
		indicator.setCellValueFactory(cell -> cell.getValue().indicatorProperty());
		value.setCellValueFactory(cell -> {
			StringProperty str = new SimpleStringProperty();
			// One decimal, e.g. 12.345 becomes "12.3", or "12.3%" when the raw indicator code is
			// "3".
			String s = String.format("%.1f", cell.getValue().getRealtimeValue());
			if (cell.getValue().getIndicator().getRaw().equals(CONTINUE_BIDDING_PERCENT)) {
				s += "%";
			}
			str.set(s);
			return str;
		});
		color.setCellValueFactory(cell -> {
			return setColor(cell.getValue());
		});

		monitTable.setItems(mlist.getList());
		monitTable.setPlaceholder(new Label());

		// Indicator cells are FutureMonitorPartIndicatorCell instances that get this part.
		indicator.setCellFactory(column -> {
			return new FutureMonitorPartIndicatorCell(this);
		});
	}

	/**
	 * Maps the proto enum number to Chinese labels: 0 not set, 1 no color, 2 yellow, 3 red. Any
	 * other number gives an empty string.
	 */
	final String getColorString(PStrategyMonitor.Color color) {
		switch (color.getNumber()) {
		case 0:
			return "未设置";
		case 1:
			return "无颜色";
		case 2:
			return "黄色";
		case 3:
			return "红色";
		default:
			return "";
		}
	}

	/**
	 * Called from the color column's value factory, so it runs each time a cell asks for its
	 * value, and a system sound alert plays the voice prompt on each such call. Yellow or red
	 * gives a filled circle of radius 5. Undefined or none returns null, so the cell shows
	 * nothing. Any other color returns the circle with its default fill.
	 */
	public ReadOnlyObjectWrapper<Object> setColor(Indicator item) {
		Circle circle = new Circle();
		circle.setRadius(5);
		if (item.getRealtimeSound() == PStrategyMonitor.SoundAlert.SOUND_ALERT_SYS) {
			ntsMng.voicePrompt("风险监控 ");
		}

		if (item.getRealtimeColor() == PStrategyMonitor.Color.COLOR_YELLOW) {
			circle.setFill(Color.YELLOW);
		} else if (item.getRealtimeColor() == PStrategyMonitor.Color.COLOR_RED) {
			circle.setFill(Color.RED);
		} else if (item.getRealtimeColor() == PStrategyMonitor.Color.COLOR_UNDEFINED
				|| item.getRealtimeColor() == PStrategyMonitor.Color.COLOR_NONE) {
			return null;
		}

		return new ReadOnlyObjectWrapper<Object>(circle);
	}

	/**
	 * 更新买卖五档行情
	 */
	private void update() {
		// Copies the market item's buy and sell levels into the local five-row lists.
		updateHandicapInfo(listBuyHandicap, mktItem.getListBuyHandicap());
		updateHandicapInfo(listSellHandicap, mktItem.getListSellHandicap());
	}

	/**
	 * For each level below model.getGear(), copies the market level when it exists, otherwise
	 * clears the row. E.g. gear 5 with three market levels updates rows 0 to 2 and clears rows 3
	 * and 4.
	 */
	private void updateHandicapInfo(List<HandicapInfo> listHandicap, List<HandicapInfo> listInfo) {

		for (int i = 0; i < model.getGear(); i++) {
			if (listInfo.size() <= i) {
				listHandicap.get(i).clear();
				continue;
			}
			listHandicap.get(i).update(listInfo.get(i));
		}

	}

	/**
	 * Compares prices level by level up to getGear() and logs the first differing pair before
	 * returning false. Both lists need at least getGear() entries.
	 */
	private boolean isSame(List<HandicapInfo> listHandicap, List<HandicapInfo> listInfo) {
		for (int i = 0; i < model.getGear(); i++) {
			if (listHandicap.get(i).getPrice() != listInfo.get(i).getPrice()) {
				logger.error("old: " + listHandicap.get(i).getPrice() + "new: " + listInfo.get(i).getPrice());
				return false;
			}
		}
		return true;
	}

	/**
	 * Skips a cleared market item; otherwise model.refresh runs on exe, off the thread that fired
	 * the change.
	 */
	private InvalidationListener marketItemChanged = ob -> exe.execute(() -> {
		if (mktItem.isClear()) {
			return;
		}

		model.refresh();
	});

	/**
	 * Last texts written by updateLabelPrice. They start empty, so the first call with a contract
	 * always writes.
	 */
	private String nowPrice = "";
	private String upLimitPrice = "";

	/**
	 * Formats with the contract's scale, e.g. scale 3 and price 98.5 give "98.500". The rate uses
	 * grouping and two decimals, e.g. 1234.5 gives "1,234.50%". Labels are rewritten only when the
	 * now or up-limit text differs from the last one; the down limit and rate are then written
	 * with them.
	 */
	private void updateLabelPrice() {
		if (mktItem == null || mktItem.getRefItem() == null) {
			return;
		}
		int scale = mktItem.getRefItem().getScale();

		String nowPrice = String.format("%." + scale + "f", mktItem.getNowPrice());
		String upLimitPrice = String.format("%." + scale + "f", mktItem.getUpLimitPrice());
		String downLimitPrice = String.format("%." + scale + "f", mktItem.getDownLimitPrice());
		String rate = String.format("%1$,.2f", mktItem.getPct()) + "%";

		if (!this.nowPrice.equals(nowPrice) || !this.upLimitPrice.equals(upLimitPrice)) {
			this.nowPrice = nowPrice;
			this.upLimitPrice = upLimitPrice;
			Platform.runLater(() -> {
				lbLatest.setText(nowPrice);
				lbUpLimit.setText(upLimitPrice);
				lbDownLimit.setText(downLimitPrice);
				lbRate.setText(rate);
			});
		}
	}

	protected void onSecChange() {
		// Sets the instrument on the model's market item before binding the labels below. Those
		// bindings call getRefItem(), so they are only made when an instrument is set.
		model.getMI().setRefItem(refItem);
		// Queues a model query for the new contract.
		refresh();
		if (refItem != null) {
			lbName.setText(refItem.getName());
		} else {
			lbName.setText("");
		}

		// mktItem is model.getMI(), so this tests the refItem just set.
		if (mktItem.getRefItem() == null) {
			return;
		}
		// Binds the three price labels to the new contract's price unit.
		TradeBindings.priceBinding(lbLatest.textProperty(), mktItem.nowPriceProperty(),
				mktItem.getRefItem().priceUnitProperty());
		TradeBindings.priceBinding(lbUpLimit.textProperty(), mktItem.upLimitPriceProperty(),
				mktItem.getRefItem().priceUnitProperty());
		TradeBindings.priceBinding(lbDownLimit.textProperty(), mktItem.downLimitPriceProperty(),
				mktItem.getRefItem().priceUnitProperty());
	}

	private List<RefItem> nationalRefList = null;

	/**
	 * Lazily builds the list from the "FUT" reference items passed through
	 * FuturesUtils.getNationalDebtCode. An empty result is rebuilt on the next call.
	 */
	private List<RefItem> getRefList() {
		if (nationalRefList == null || nationalRefList.size() == 0) {
			nationalRefList = FuturesUtils.getNationalDebtCode(refMng.getItems(new String[] { "FUT" }));
		}
		return nationalRefList;
	}

	protected void initControls() {
		secCvt = of.create(SecConverter.class);
		spCode.clearSuggestions();
		spCode.addPossibleSuggestions(getRefList());
		auto = Search.bindAutoCompletion(txtCode, spCode, secCvt);
		// On each completion change, inspects txtCode's user data on the FX thread.
		auto.changedProperty().addListener((ob, oldV, newV) -> Platform.runLater(() -> {
			Object obj = txtCode.getUserData();
			// A CtpRefItem becomes refItem, and the main-contract circle shows only when
			// getMainContract() is 1. Anything else hides the circle and clears a set contract; if
			// none was set, the handler returns without notifying view or model.
			if (obj instanceof CtpRefItem) {
				refItem = CtpRefItem.class.cast(obj);
				if (refItem.getMainContract() == 1) {
					circleMain.setVisible(true);
				} else {
					circleMain.setVisible(false);
				}
			} else {
				circleMain.setVisible(false);
				if (refItem == null) {
					return;
				} else {
					refItem = null;
				}
			}
			onSecChange();
			model.onSecChange();

		}));
		// Only letters and digits are accepted in the code field.
		txtCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 6)));
		TooltipUtil.bind(lbName);

		mapFund.clear();
		// With no accounts loaded yet, the combo and fund suggestions are filled when the account
		// manager changes; the listener adds the full current list on every change.
		if (model.accMng.getFundAccList().size() == 0) {
			model.accMng.changedProperty().addListener((ChangeListener<Object>) (ob, old, now) -> {
				cmbAcct.getItems().addAll(model.accMng.getFundAccList());
				spFund.addPossibleSuggestions(model.accMng.getFundAccList());
			});
		} else {
			cmbAcct.getItems().addAll(model.accMng.getFundAccList());
			spFund.addPossibleSuggestions(model.accMng.getFundAccList());
		}

		Search.bindAutoCompletion(cmbAcct.getEditor(), spFund);


		// Only digits are accepted in the account editor.
		cmbAcct.getEditor().setTextFormatter(new MxFormatter("[0-9]+", 16));


		// Selects the first account when the combo has one; with an empty combo, index 0 selects
		// nothing.
		cmbAcct.getSelectionModel().select(0);
		// Typing in the editor selects the typed text and hides the popup, so the bound model
		// account follows the editor.
		cmbAcct.getEditor().textProperty().addListener((ChangeListener<Object>) (ob, old, now) -> {
			cmbAcct.getSelectionModel().select((String)now);
			cmbAcct.hide();
		});
	}

	public void createMarketTable() {
		// Label is 买 plus StringUtils.numToChinese of position plus one, so the first row passes
		// 1.
		indexBuy.setCellValueFactory(cell -> new ReadOnlyStringWrapper(
				"买" + StringUtils.numToChinese(tableMarketBuy2.getItems().indexOf(cell.getValue()) + 1)));
		mktBuyPrice.setCellFactory(cell -> new FuturePriceCell(mktItem));
		mktBuyPrice.setCellValueFactory(cell -> cell.getValue().priceStrProperty());
		colBuyCount.setCellFactory(cell -> new HandicapCountCell(mktItem));
		colBuyCount.setCellValueFactory(cell -> cell.getValue().countProperty());

		// The table shows the market item's own list, so level updates there appear directly.
		tableMarketBuy2.setItems(mktItem.getListBuyHandicap());
		tableMarketBuy2.setPlaceholder(new Label());

		// Counts down from the item count: with 5 rows, position 0 passes 5 and the bottom row
		// passes 1.
		indexSell.setCellValueFactory(cell -> new ReadOnlyStringWrapper("卖" + StringUtils.numToChinese(
				tableMarketSell2.getItems().size() - tableMarketSell2.getItems().indexOf(cell.getValue()))));
		mktSellPrice.setCellFactory(cell -> new FuturePriceCell(mktItem));
		mktSellPrice.setCellValueFactory(cell -> cell.getValue().priceStrProperty());
		colSellCount.setCellFactory(cell -> new HandicapCountCell(mktItem));
		colSellCount.setCellValueFactory(cell -> cell.getValue().countProperty());
		colSellOrder.setCellFactory(cell -> new OrderCell());
		colBuyOrder.setCellFactory(cell -> new OrderCell());
		colSellOrder.setCellValueFactory(cell -> cell.getValue().orderProperty());
		colBuyOrder.setCellValueFactory(cell -> cell.getValue().orderProperty());

		// Live sorted view with indexes 1 to 5 shown as 5, 4, 3, 2, 1. The comparator never
		// returns 0, so rows with equal indexes have no fixed order.
		tableMarketSell2.setItems(mktItem.getListSellHandicap().sorted((h1,h2) -> {
			return (h1.getIndex() > h2.getIndex()) ? -1 : 1;
		}));
		tableMarketSell2.setPlaceholder(new Label());

		// Visible only while the now price is nonzero and the item is not cleared, reevaluated on
		// each changed notification.
		lbLatest.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> mktItem.getNowPrice() != 0.0 && !mktItem.isClear(), mktItem.changedProperty()));
		lbRate.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> mktItem.getNowPrice() != 0.0 && !mktItem.isClear(), mktItem.changedProperty()));
		CssUtils.makeRise(lbUpLimit);
		CssUtils.makeFall(lbDownLimit);
		// Rate text follows pct with two decimals; the listener added next is removed in close.
		MxBindings.percentBinding(lbRate.textProperty(), mktItem.pctProperty(), 2);
		mktItem.pctProperty().addListener(listenerMktItemPercent);
	}

	/**
	 * Account-number suggestions for the combo editor, filled from the account manager in
	 * initControls.
	 */
	protected SecSuggest.StrSuggest spFund = SecSuggest.getStrSuggest();
	/**
	 * Completion on txtCode; initControls listens to its changedProperty to pick up the chosen
	 * contract.
	 */
	public AutoCompletion<RefItem> auto;
	private Map<String, FundAccount> mapFund = new HashMap<>(1000);

	/**
	 * Highlights the whole row and shows the row's order count in parentheses, e.g. order 3 gives
	 * "(3)". Empty cells and values of -1 or 0 reset the row style and text. Otherwise the row's
	 * HandicapInfo order decides, so a nonzero cell value with order 0 also resets the row.
	 */
	class OrderCell extends TableCell<HandicapInfo, Number> {
		private static final int INVALID_COUNT = -1;
		@Override
		public void updateItem(Number item, boolean empty) {
			if (empty || item.longValue() == INVALID_COUNT || item.longValue() == 0) {
				getTableRow().setStyle("");
				super.setText(null);
			} else {
				HandicapInfo handiInfo = getTableRow().getItem();
				if (handiInfo != null && handiInfo.getOrder() > 0) {
					getTableRow().setStyle("-fx-background-color: -fx-tab-bg-quote-color");
					super.setText("(" + handiInfo.getOrder() + ")");
				} else {
					getTableRow().setStyle("");
					super.setText(null);
				}
			}
		}
	}

}
