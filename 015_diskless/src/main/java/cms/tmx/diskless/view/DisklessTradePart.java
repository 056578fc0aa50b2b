/*
 * Builds a keyboard-driven order-entry panel: a code field with auto-completion drives one shared
 * market data item (mktItem), which feeds the five-level bid/ask tables, limit prices, unit label
 * and default price. Listeners on price, quantity and quote type (0, 1 or 2) recompute the order
 * amount and the buyable or sellable quantity. init() loads the FXML, whose initialize() wires
 * components, accounts, controls, listeners, bindings and hotkeys in a fixed order, because later
 * steps read fields set by earlier ones. Pressing Enter in the quantity field runs check(), builds
 * entrusts (possibly split), shows a confirmation dialog and submits each entrust, then reports
 * success and failure counts.
 */
package cms.tmx.diskless.view;

import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.IntegerFilterIncludeZero;
import cms.tmx.control.formatters.IntegerStrConverter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.MEvent;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.data.utils.HandicapCountCell;
import cms.tmx.data.utils.HandicapOrderCell;
import cms.tmx.data.utils.PriceCell;
import cms.tmx.data.utils.SecConverter;
import cms.tmx.data.utils.SecSuggest;
import cms.tmx.define.MxDict;
import cms.tmx.define.MxTopic;
import cms.tmx.diskless.ContentInterface;
import cms.tmx.diskless.UserPreCtrlDiskless;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.SceneService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.CcsPositionModel;
import cms.tmx.trade.entrust.CcsEntrustFactory;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.models.CcsEntrustSplitModel;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.trade.views.CcsEntrustConfirmDialog;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 产生提交单
 */
public class DisklessTradePart extends MxPart implements ContentInterface {

	static private final Logger logger = LogManager.getLogger(DisklessTradePart.class);

	/**
	 * 报价方式 限价
	 */
	private static final String ORD_TYPE_LIMIT = "0";

	/**
	 * 报价方式 五档即时成交剩余撤销
	 */
	private static final String ORD_TYPE_MARKET_DONE_CANCEL = "1";

	/**
	 * 报价方式 五档即时成交剩余转限价
	 */
	private static final String ORD_TYPE_MARKET_ALL_DONE = "2";

	/**
	 * Stored by setReturnClass and handed back by getReturnClass; nothing else here reads it.
	 */
	private Class<? extends ContentInterface> clazz;

	@FXML
	private VBox functionTrade;

	@FXML
	private TextField ordType;

	@FXML
	private Spinner<Double> price;

	@FXML
	private TextField ordQty;

	@FXML
	private TextField secName;

	@FXML
	private TextField available;

	@FXML
	private TextField ordAmount;

	@FXML
	private TextField canBuy;

	@FXML
	private TextField canSell;

	@FXML
	private TextField sellBalance;

	@FXML
	private TextField buyBalance;

	@FXML
	private TextField cost;

	@FXML
	private TextField upLimitedPrice, downLimitedPrice;

	@FXML
	private TextField investorSecId;

	/**
	 * 价格的格式控制
	 */
	protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 3);

	@FXML
	private Label qtyMag, ordAmountMag, availableMag;

	@FXML
	private Label canBuyMag;

	@FXML
	private Label canSellMag;

	@FXML
	private Label lbUnit;

	@FXML
	private Label lbTip;
	@FXML
	protected Label lbTitle;

	/**
	 * 输入的代码
	 */
	@FXML
	protected TextField txtCode;

	/**
	 * reference data manager
	 */
	@Inject
	protected IRefDataMng refMng;

	/**
	 * 证券代码转换器
	 */
	private SecConverter secCvt;

	/**
	 * 证券下拉列表提示支持
	 */
	protected SecSuggest spCode = new SecSuggest();

	/**
	 * 市场行情数据项
	 */
	protected MarketItem mktItem;

	/**
	 * Shown in secName by checkLength when a full-length code resolves to no valid reference item.
	 */
	private static final String INVALID_CODE = "无效代码";

	@FXML
	protected VBox vboxComponent;

	@FXML
	private HBox hboxSecName, hboxAvailable, hboxOrdAmount, hboxCanBuy, hboxSellBalance, hboxUpLimitedPrice,
			hboxDownLimitedPrice, hboxInvestorSecId, hboxCanSell, hboxBuyBalance, hboxCost;

	/**
	 * Null until initTextCode binds it, which is why loseFocus checks it before use.
	 */
	private AutoCompletion<RefItem> autoComtion = null;

	/**
	 * Set by initAccount and left null when no fund account has at least two securities accounts;
	 * check() rejects every order in that case before getEntrustList dereferences it.
	 */
	private FundAccount fund;

	/**
	 * The two exchange accounts start as empty SecAccount objects until initAccount swaps in real
	 * ones; sec points at whichever one onRefChange picked for the current market.
	 */
	private SecAccount xsheSec = new SecAccount(), xshgSec = new SecAccount(), sec = new SecAccount();

	@Inject
	private MObjFactory of;

	/**
	 * dialog
	 */
	@Inject
	protected MxAlert alert;

	/**
	 * 辅助布局界面
	 */
	@Inject
	protected SceneService sceneUtil;

	/**
	 * user's pre control
	 */
	@Inject
	private UserPreCtrlDiskless userCtrl;

	/**
	 * 定时任务执行器
	 */
	@Inject
	private MScheduler scheduler;

	/**
	 * 行情数据
	 */
	@Inject
	private IMarketDataMng mktMng;

	/**
	 * account map model
	 */
	@Inject
	private CcsAccountMap accntMap;

	/**
	 * position model
	 */
	@Inject
	protected CcsPositionModel posModel;

	/**
	 * entrust factory
	 */
	@Inject
	protected CcsEntrustFactory ef;

	@Inject
	protected CcsEntrustSplitModel entrustSplit;

	/**
	 * dialog factory
	 */
	@Inject
	protected DialogFactory df;

	@Inject
	@Named(MxDict.CORE_EVENT)
	protected MEvent eCore;

	/**
	 * Direction flags: buy shows canBuy and fills the ask price, sell shows canSell/cost and fills
	 * the bid price, and with neither set calculateCanBuyOrSell clears every derived field. This
	 * class only reads them.
	 */
	protected boolean isBuy = false, isSell = false;

	/**
	 * Upper bound applied by fillMaxQty to the quantity it fills in.
	 */
	private int MAX_QTY = 999999999;

	/**
	 * 首选价格类型
	 */
	private MxNode priceStg;

	/**
	 * 首选价格类型
	 */
	private MxNode priceTypeMktStg;

	/**
	 * Alternative row sets for vboxComponent; both lists share some HBoxes, and setAll swaps the
	 * whole child list, so a shared node is never in two parents at once.
	 */
	protected List<Node> buyComponents, sellComponents;

	/**
	 * 显示正常状态的宽度
	 */
	private static final double DEFAULT_WIDTH = 1600;
	/**
	 * 显示正常状态的高度
	 */
	private static final double DEFAULT_HEIGHT = 1000;

	/**
	 * Rebuilds the code suggestions whenever reference data changes, repeating the setup in
	 * initTextCode; the frequently-used list comes from eCore's map under the key
	 * "common_use_ccstrade".
	 */
	private InvalidationListener listener = ob -> {
		Collection<RefItem> list = getRefItems();
		spCode.clearSuggestions();
		spCode.addPossibleSuggestions(list);
		Map<String, List<RefItem>> userCommonSuggesstionsMap = (Map<String, List<RefItem>>) eCore.get("common_use_refitem_map");
		spCode.setCommonUseSuggestions(userCommonSuggesstionsMap.get("common_use_ccstrade"));
	};

	/********************************************************************
	 * Ladda table and controls
	 *******************************************************************/

	@FXML
	private TableView<HandicapInfo> tableMarketSell;

	@FXML
	private TableColumn<HandicapInfo, String> indexSell;

	@FXML
	private TableColumn<HandicapInfo, String> mktSellPrice;

	@FXML
	private TableColumn<HandicapInfo, Number> colSellCount;

	@FXML
	private TableColumn<HandicapInfo, Number> colSellOrder;

	@FXML
	private TableView<HandicapInfo> tableMarketBuy;

	@FXML
	private TableColumn<HandicapInfo, String> indexBuy;

	@FXML
	private TableColumn<HandicapInfo, String> mktBuyPrice;

	@FXML
	private TableColumn<HandicapInfo, Number> colBuyCount;

	@FXML
	private TableColumn<HandicapInfo, Number> colBuyOrder;

	@FXML
	private Label lbRate, lbLatest, lbSecId, lbSecName;

	@FXML
	protected Label lbUpLimit, lbDownLimit;

	/********************************************************************
	 * Ladda table and controls END
	 *******************************************************************/

	@PostConstruct
	public void init() {
		// startRecord is what leads to initialize(), so every FXML field is populated before the
		// subscription below runs.
		try {
			// 加载fxml
			loadFXML();
			// resore table setting
			resoreTable();
			// trigger initialize()
			startRecord();
		} catch (IOException e) {
			// On a load failure the method returns early, so the close-menu subscription is never
			// registered.
			logger.error("load diskless trade fxml error", e);
			return;
		}

		// When closing the menu also closes the part, focus goes back to the code field on the FX
		// thread.
		es.subscribe(MxTopic.CLOSE_MENU, event -> {
			boolean closePart = event.getBool(MxDict.CLOSE_PART);
			if (closePart) {
				Platform.runLater(() -> txtCode.requestFocus());
			}
		});
	}

	@FXML
	public void initialize() {
		// mktItem must exist before createMarketTable and initBind, because their cell factories
		// and bindings capture this instance.
		mktItem = mktMng.createItem(10);
		scheduler.setInterval(400);

		createMarketTable();

		fxmlDone = true;
		posModel.initQuery();

		// Order matters: initAccount sets fund before initBind reads it, and initValue comes after
		// initListener so setting the quote type can reach the ordType listener.
		initComponent();
		initTextCode();
		initAccount();
		initControl();
		initListener();
		initBind();
		initValue();
		initHotKey();
		Platform.runLater(() -> txtCode.requestFocus());
	}

	protected void initValue() {
		// Both settings are passed to the confirmation dialog in doOrder; priceTypeMktStg is
		// rewritten by changeOrdType for market quote types.
		priceStg = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE, "50");
		priceTypeMktStg = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_MKT, "0");
		// If the text actually changes, the ordType listener fires: it enables price input, clears
		// quantity and shows the limit-order tip.
		ordType.setText("0");
	}

	/**
	 * 初始化布局组件
	 */
	private void initComponent() {
		// Starts in the buy layout; hboxSecName, hboxAvailable and hboxDownLimitedPrice appear in
		// both sets.
		buyComponents = Arrays.asList(hboxSecName, hboxAvailable, hboxOrdAmount, hboxCanBuy, hboxDownLimitedPrice);
		sellComponents = Arrays.asList(hboxSecName, hboxAvailable, hboxCanSell, hboxCost, hboxDownLimitedPrice);
		vboxComponent.getChildren().setAll(buyComponents);
	}

	private void initControl() {
		// not editable
		secName.setDisable(true);
		available.setDisable(true);
		ordAmount.setDisable(true);
		canBuy.setDisable(true);
		canSell.setDisable(true);
		sellBalance.setDisable(true);
		upLimitedPrice.setDisable(true);
		downLimitedPrice.setDisable(true);
		investorSecId.setDisable(true);
		cost.setDisable(true);
		buyBalance.setDisable(true);
		ordType.setDisable(true);

		SpinnerUtils.arrowsStyle(price);

		// 控制,格式
		ctrlPrice.ctrl(price);

		ordQty.setTextFormatter(new TextFormatter<Integer>(new IntegerStrConverter(), null, new IntegerFilterIncludeZero(true, 9)));

		// magnitude
		TextFieldUtils.showMagnitude(qtyMag, ordQty);
		TextFieldUtils.showMagnitude(ordAmountMag, ordAmount);
		TextFieldUtils.showMagnitude(availableMag, available);
		TextFieldUtils.showMagnitude(canBuyMag, canBuy);
		TextFieldUtils.showMagnitude(canSellMag, canSell);

	}

	/**
	 * 绑定控件的属性和其他控件一致
	 * 
	 * 右对齐，千分位，2位小数 (不包括换行)
	 */
	private void initBind() {
		// Without a fund account the available field stays unbound and empty, which later parses
		// as zero in calculateCanBuyOrSell.
		if (fund != null) {
			MxBindings.bindSD(available.textProperty(), fund.availableProperty(), 2);
		}

		// 涨停价，跌停价
		upLimitedPrice.visibleProperty()
				.bind(Bindings.createBooleanBinding(() -> !mktItem.isClear() && !mktItem.isBond() && mktItem.isValidRef(), mktItem.changedProperty()));
		// The limit price fields are visible only when an item is loaded, is not a bond and has a
		// valid reference; the binding is re-evaluated whenever mktItem's changed property fires.
		downLimitedPrice.visibleProperty()
				.bind(Bindings.createBooleanBinding(() -> !mktItem.isClear() && !mktItem.isBond() && mktItem.isValidRef(), mktItem.changedProperty()));
	}

	private void initListener() {
		// Also fires when the editor is cleared programmatically (changeOrdType, changeUnit,
		// fillBidPirce), so the derived fields empty out together with the price.
		price.getEditor().textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
			calculateCanBuyOrSell();
			calculateOrdAmount();
		});

		// The available text follows the fund's available balance, so balance updates recompute
		// the buyable quantity.
		available.textProperty().addListener((InvalidationListener) ob -> {
			calculateCanBuyOrSell();
		});

		ordQty.textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
			calculateOrdAmount();
		});

		// Order matters: changeOrdType clears quantity and price first, the amount and buyable
		// quantity are then recomputed for the new type, and fillBidPirce refills the price for
		// limit orders last.
		ordType.textProperty().addListener((ChangeListener<String>) (ob, old, now) -> {
			changeOrdType(now);
			calculateOrdAmount();
			calculateCanBuyOrSell();
			fillBidPirce();
		});

		ordQty.focusedProperty().addListener((ob, old, now) -> {
			if (now) {
				lbTip.setText("请输入买入/卖出数量，F1：以最大可买/可卖量进行买入/卖出，F2：输入默认数量，Esc：退出无盘模式");
			} else {
				lbTip.setText("");
			}
		});

		ordType.focusedProperty().addListener((ob, old, now) -> {
			changeOrdTypeTip();
		});
		// Each resize of the host pane queues a rescale through calSize.
		p.widthProperty().addListener(ob -> calSize());
		p.heightProperty().addListener(ob -> calSize());
	}

	/**
	 * 计算窗体大小,根据分辨率进行控制界面的大小
	 */
	private void calSize() {
		// 按窗口与默认尺寸的比例等比缩放交易面板
		scheduler.schedule(event -> {
			try {
				System.out.println(isBuy + " | " + isSell);
				double scale = 1.0;
				// The panel scales by the smaller ratio to keep its aspect: a 1280x800 window
				// gives min(0.8, 0.8) = 0.8, and a 1920x1000 window gives min(1.2, 1.0) = 1.0.
				double widthScale = p.getWidth() / DEFAULT_WIDTH;
				double heightScale = p.getHeight() / DEFAULT_HEIGHT;

				scale = Math.min(widthScale, heightScale);
				functionTrade.setScaleX(scale);
				functionTrade.setScaleY(scale);
				// Relayout is queued with Platform.runLater so it runs on the FX thread after the
				// new scale is set.
				Platform.runLater(() -> p.layout());
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Amount = price × quantity × multiplier, to two decimals with thousands separators: price
	 * 10.5 and quantity 200 give "2,100.00"; for a Shanghai bond the multiplier is 10, so price
	 * 100 and quantity 5 give "5,000.00". For market quote types, getPrice returns the latest
	 * price.
	 */
	private void calculateOrdAmount() {
		double priceDb = getPrice();
		long orderQty = getOrdQty();
		// A missing or non-positive price or quantity blanks the amount instead of showing zero.
		if (priceDb <= 0. || orderQty <= 0) {
			ordAmount.setText("");
		} else {
			int multiplier = 1;
			if (mktItem.isSHbond()) {
				multiplier = 10;
			}
			ordAmount.setText(StringUtils.toThousands(priceDb * orderQty * multiplier, 2));
		}
	}

	/**
	 * Buy mode floors available ÷ (price × unit): 10,000 available at 3.3 gives 3030.30…, shown as
	 * "3,030"; a Shanghai bond uses unit 10, so 10,000 at 100 gives "10". Sell mode binds the
	 * fields to the current position instead.
	 */
	private void calculateCanBuyOrSell() {
		if (isBuy) {
			double priceDb = getPrice();
			// A zero price (empty editor or no latest price) would divide by zero, so the buy
			// fields are blanked instead.
			if (priceDb == 0.) {
				canBuy.setText("");
				ordAmount.setText("");
				return;
			}
			double availableDb = StringUtils.parseDouble(available.getText());
			if (priceDb != 0.) {
				int unit = 1;
				if (mktItem.isSHbond()) {
					unit = 10;
				}
				String txt = StringUtils.toThousands(new BigDecimal(availableDb / (priceDb * unit)).setScale(0, BigDecimal.ROUND_FLOOR).toPlainString());
				canBuy.setText(txt);
			}
		} else if (isSell) {
			// The fields must be unbound before clear(), because setting the text of a bound
			// JavaFX property throws; this also drops any binding to a previous position.
			canSell.textProperty().unbind();
			cost.textProperty().unbind();
			canSell.clear();
			cost.clear();
			if (mktItem.isValidRef()) {
				// The position is looked up by the current market's securities account and the
				// code; with no position, canSell and cost stay empty.
				CcsPosition position = posModel.getPosition(sec.getExtSecAccntId(), mktItem.getRefItem().getCode());
				if (position != null) {
					MxBindings.bindSD(canSell.textProperty(), position.canVolProperty(), 0);
					TradeBindings.priceBinding(cost.textProperty(), position.buyCostProperty(), mktItem.getRefItem().priceUnitProperty());
				}
			}
		} else {
			canBuy.clear();
			ordAmount.clear();
			canSell.clear();
			cost.clear();
		}
	}

	private void initTextCode() {
		secCvt = of.create(SecConverter.class);

		// The listener stays registered on refMng for the lifetime of this part.
		refMng.changedProperty().addListener(listener);

		spCode.clearSuggestions();
		spCode.addPossibleSuggestions(getRefItems());
		Map<String, List<RefItem>> userCommonSuggesstionsMap = (Map<String, List<RefItem>>) eCore.get("common_use_refitem_map");
		spCode.setCommonUseSuggestions(userCommonSuggesstionsMap.get("common_use_ccstrade"));

		autoComtion = Search.bindAutoCompletion(txtCode, spCode, secCvt);

		// The new text is handled later on the FX thread; onSecurityChange takes the chosen
		// RefItem from txtCode's user data rather than from the text.
		autoComtion.changedProperty()
				.addListener((ChangeListener<String>) (ob, oldV, newV) -> Platform.runLater(() -> onSecurityChange(txtCode, newV)));

		// Codes are at most six letters or digits, and checkLength treats six characters as a
		// complete code; the quote type accepts one character from 0, 1 or 2.
		txtCode.setTextFormatter(new TextFormatter<String>(new SecFilter("[A-Za-z0-9]*", 6)));
		ordType.setTextFormatter(new TextFormatter<String>(new SecFilter("[012]", 1)));

		txtCode.focusedProperty().addListener((ob, old, newV) -> {
			loseFocus(newV);
		});
	}

	/**
	 * Every branch clears the quantity. Market types disable price entry and store an
	 * exchange-specific raw value in priceTypeMktStg based on isSHSec. Clearing the price editor
	 * at the end fires the price listener, which empties the derived fields.
	 */
	private void changeOrdType(String now) {
		if (ORD_TYPE_LIMIT.equals(now)) {
			price.setDisable(false);
			price.getEditor().setDisable(false);
			ordQty.setText("");
		} else if (ORD_TYPE_MARKET_DONE_CANCEL.equals(now)) {
			price.setDisable(true);
			price.getEditor().setDisable(true);
			ordQty.setText("");
			if (mktItem.isSHSec()) {
				priceTypeMktStg.setRaw("SH2");
			} else {
				priceTypeMktStg.setRaw("SZ4");
			}
		} else if (ORD_TYPE_MARKET_ALL_DONE.equals(now)) {
			price.setDisable(true);
			price.getEditor().setDisable(true);
			ordQty.setText("");
			if (mktItem.isSHSec()) {
				priceTypeMktStg.setRaw("SH1");
			} else {
				priceTypeMktStg.setRaw("SZ1");
			}
		} else {
			lbTip.setText("");
			ordQty.setText("");
		}
		changeOrdTypeTip();
		price.getEditor().clear();
	}

	/**
	 * Maps the current quote type text to its tip; any other text clears the tip.
	 */
	private void changeOrdTypeTip() {
		String orderType = ordType.getText();
		if (ORD_TYPE_LIMIT.equals(orderType)) {
			lbTip.setText("报价方式 0：标准委托");
		} else if (ORD_TYPE_MARKET_DONE_CANCEL.equals(orderType)) {
			lbTip.setText("报价方式 1：五档即时成交剩余撤销");
		} else if (ORD_TYPE_MARKET_ALL_DONE.equals(orderType)) {
			lbTip.setText("报价方式 2：五档即时成交剩余转限价");
		} else {
			lbTip.setText("");
		}
	}

	private void clearPriceAndQty() {
		ordQty.clear();
		price.getEditor().clear();
	}

	/**
	 * User data that is not a RefItem is treated as no selection, which resets mktItem to an empty
	 * reference.
	 */
	protected void onSecurityChange(TextField txtCode, String newText) {
		RefItem refItem = null;
		Object obj = txtCode.getUserData();
		if (obj instanceof RefItem) {
			refItem = RefItem.class.cast(obj);
		}
		doChange(refItem, newText);
	}

	protected void doChange(RefItem refItem, String newText) {
		// The reference is set before clear() so the reset applies to the newly chosen item; with
		// a null reference the quote fields are cleared and nothing is fetched.
		mktItem.setRefItem(refItem);
		mktItem.clear();

		if (refItem != null) {
			// 刷新行情
			exe.execute(() -> {
				mktMng.getItem(mktItem.getRefItem());
				mktMng.queryMarket(mktItem);
				Platform.runLater(() -> mktMng.refreshMarketWithoutQuery(mktItem));
			});
			// 其他
			onRefChange(refItem);
			spCode.addCommonUseSuggestion(refItem);
		}

		// Moves the caret to the end without a selection, then validates the name once the code is
		// long enough.
		txtCode.selectEnd();
		txtCode.deselect();
		checkLength(newText.length());
	}

	private void onRefChange(RefItem refItem) {
		// Chooses the securities account by exchange; a market other than these two leaves sec as
		// it was.
		if ("XSHG".equals(refItem.getMarket())) {
			sec = xshgSec;
		} else if ("XSHE".equals(refItem.getMarket())) {
			sec = xsheSec;
		}
		// check() blocks the order when this stays empty, because no securities account matches
		// the market.
		investorSecId.setText(sec.getInverstorSecId());
		calculateCanBuyOrSell();

		// 涨跌停板价格
		TradeBindings.priceBinding(upLimitedPrice.textProperty(), mktItem.upLimitPriceProperty(), mktItem.getRefItem().priceUnitProperty());
		TradeBindings.priceBinding(downLimitedPrice.textProperty(), mktItem.downLimitPriceProperty(), mktItem.getRefItem().priceUnitProperty());
		TradeBindings.priceBinding(lbUpLimit.textProperty(), mktItem.upLimitPriceProperty(), mktItem.getRefItem().priceUnitProperty());
		TradeBindings.priceBinding(lbDownLimit.textProperty(), mktItem.downLimitPriceProperty(), mktItem.getRefItem().priceUnitProperty());
		TradeBindings.priceBinding(lbLatest.textProperty(), mktItem.nowPriceProperty(), mktItem.getRefItem().priceUnitProperty());

		lbSecId.setText(mktItem.getRefItem().getCode());
		// 名称,涨跌幅, 提示信息
		// 有需要,加入几个常用的信息(有无盈利,有无表决权差异,是否注册制,是否具备协议控制框架)
		if (mktItem.getRefItem().isGem()) {
			// A listing-period status adds the "初" marker to the name, and the tooltip lists four
			// reference flags, where 0 selects the first wording of each pair.
			if (mktItem.getRefItem().getStatus().contains("上市初期") || mktItem.getRefItem().getStatus().contains("上市首日")) {
				lbSecName.setText(mktItem.getRefItem().getName() + " " + "初");
			} else {
				lbSecName.setText(mktItem.getRefItem().getName());
			}
			Tooltip tooltip = new Tooltip();
			StringBuilder builder = new StringBuilder();
			builder.append(mktItem.getRefItem().getNoProfit() == 0 ? "已盈利" : "未盈利");
			builder.append("\r\n");
			builder.append(mktItem.getRefItem().getWeightedVotingRights() == 0 ? "投票权不存在差异" : "投票权存在差异");
			builder.append("\r\n");
			builder.append(mktItem.getRefItem().getIsRegistration() == 0 ? "非注册制" : "注册制");
			builder.append("\r\n");
			builder.append(mktItem.getRefItem().getIsVIE() == 0 ? "不具有协议控制框架" : "具有协议控制框架");
			builder.append("\r\n");
			tooltip.setText(builder.toString());
			lbSecName.setTooltip(tooltip);
			lbSecName.setStyle("-fx-font-size: 15;");
		} else if ("FUND".equals(mktItem.getRefItem().getType())) {
			BigDecimal down = new BigDecimal(mktItem.getRefItem().getLimitDownRate());
			BigDecimal up = new BigDecimal(mktItem.getRefItem().getLimitUpRate());
			// Example: a fund with a limit rate of 0.2 gets "(涨跌20%)" appended, a smaller font
			// (12) and a tooltip holding the full text.
			if (down.doubleValue() == 0.2 || up.doubleValue() == 0.2) { // 不知道有没有更好的办法判断是否20%涨跌
				lbSecName.setText(mktItem.getRefItem().getName() + "(涨跌20%)");
				Tooltip tooltip = new Tooltip();
				tooltip.setText(lbSecName.getText());
				lbSecName.setTooltip(tooltip);
				lbSecName.setStyle("-fx-font-size: 12;");
			} else {
				lbSecName.setText(mktItem.getRefItem().getName());
				lbSecName.setStyle("-fx-font-size: 15;");
				lbSecName.setTooltip(null);
			}
		} else {
			lbSecName.setText(mktItem.getRefItem().getName());
			lbSecName.setTooltip(null);
			lbSecName.setStyle("-fx-font-size: 15;");
		}

		// changeUnit clears the price editor before fillBidPirce writes the new default price.
		changeUnit();
		fillBidPirce();
	}

	/**
	 * 填入卖一和买一的价格
	 */
	private void fillBidPirce() {
		// 当委托类型为限价时候,自动填入最佳的买卖一价格
		if (ORD_TYPE_LIMIT.equals(ordType.getText()) && mktItem.isValidRef()) {
			// Buying defaults to the best ask (sell level 0) and selling to the best bid (buy
			// level 0), written on the FX thread.
			Platform.runLater(() -> {
				if (isBuy) {
					price.getEditor().setText(String.valueOf(mktItem.getSellPrice(0)));
				} else if (isSell) {
					price.getEditor().setText(String.valueOf(mktItem.getBuyPrice(0)));
				}
			});
			// A negative level-0 price is read here as a quote that has not arrived yet: a
			// one-shot daemon Timer writes the price again after one second, and cancel() inside
			// run() ends the timer thread after that single run.
			if (mktItem.getSellPrice(0) < 0 || mktItem.getBuyPrice(0) < 0) {
				Timer timer = new Timer(true);
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						Platform.runLater(() -> {
							if (isBuy) {
								price.getEditor().setText(String.valueOf(mktItem.getSellPrice(0)));
							} else if (isSell) {
								price.getEditor().setText(String.valueOf(mktItem.getBuyPrice(0)));
							}
						});
					}
				};
				timer.schedule(task, 1000);
			}
		} else {
			// Market quote types or an invalid code leave the price empty.
			price.getEditor().clear();
		}
	}

	private void changeUnit() {
		lbUnit.setText("");
		price.getEditor().clear();
		// Bonds use "手" for Shanghai and "张" otherwise; the later stock and fund checks overwrite
		// the label, so when several match, the last one wins.
		if (mktItem.isBond()) {
			if (mktItem.isSHbond()) {
				lbUnit.setText("手");
			} else {
				lbUnit.setText("张");
			}
		}
		if (mktItem.isStock()) {
			lbUnit.setText("股");
		}
		if (mktItem.isFund()) {
			lbUnit.setText("份");
		}

		// Sets the spinner's decimal places to the security's own scale.
		ctrlPrice.setScale(mktItem.getRefItem().getScale());
	}

	private void checkLength(int length) {
		// Codes shorter than six characters are treated as incomplete, so no invalid-code message
		// is shown while typing.
		if (length < 6) {
			secName.setText("");
			return;
		}
		RefItem ref = mktItem.getRefItem();
		// An empty name or an invalid reference counts as an unknown code, and the stale price is
		// cleared.
		if (ref == null || ref.getName().equals("") || !mktItem.isValidRef()) {
			secName.setText(INVALID_CODE);
			price.getEditor().clear();
		} else {

			// When trading is stopped, the status text replaces the name.
			if (mktItem.getStop().getValue()) {
				secName.setText(mktItem.getStatus());
			} else {

				secName.setText(mktItem.getRefItem().getName());
				checkGemFirst(ref);
			}
		}
	}

	/**
	 * 新股提示
	 * 
	 * @param ref
	 */
	private void checkGemFirst(RefItem ref) {
		// Applies the same name marker, tooltip and font rules as onRefChange, but to secName.
		if (ref.isGem()) {
			if (ref.getStatus().contains("上市初期") || ref.getStatus().contains("上市首日")) {
				secName.setText(ref.getName() + " " + "初");
			} else {
				secName.setText(ref.getName());
			}
			Tooltip tooltip = new Tooltip();
			StringBuilder builder = new StringBuilder();
			builder.append(ref.getNoProfit() == 0 ? "已盈利" : "未盈利");
			builder.append("\r\n");
			builder.append(ref.getWeightedVotingRights() == 0 ? "投票权不存在差异" : "投票权存在差异");
			builder.append("\r\n");
			builder.append(ref.getIsRegistration() == 0 ? "非注册制" : "注册制");
			builder.append("\r\n");
			builder.append(ref.getIsVIE() == 0 ? "不具有协议控制框架" : "具有协议控制框架");
			builder.append("\r\n");
			tooltip.setText(builder.toString());
			secName.setTooltip(tooltip);
			secName.setStyle("-fx-font-size: 15;");
		} else if ("FUND".equals(mktItem.getRefItem().getType())) {
			BigDecimal down = new BigDecimal(mktItem.getRefItem().getLimitDownRate());
			BigDecimal up = new BigDecimal(mktItem.getRefItem().getLimitUpRate());
			if (down.doubleValue() == 0.2 || up.doubleValue() == 0.2) { // 不知道有没有更好的办法判断是否20%涨跌
				secName.setText(mktItem.getRefItem().getName() + "(涨跌20%)");
				secName.setTooltip(new Tooltip(secName.getText()));
				secName.setStyle("-fx-font-size: 12;");
			} else {
				secName.setStyle("-fx-font-size: 15;");
				secName.setText(mktItem.getRefItem().getName());
			}
		} else {
			secName.setTooltip(null);
			secName.setStyle("-fx-font-size: 15;");
		}
	}

	private void loseFocus(Boolean val) {
		// Leaving the field with text validates it. Entering it selects the existing text or
		// resets the auto-completion input, deferred so this runs after the focus change
		// completes.
		if (!val && txtCode.getText().length() > 0) {
			checkLength(txtCode.getText().length());
		} else if (val) {
			Platform.runLater(() -> {
				if (txtCode.getText().length() > 0) {
					txtCode.selectAll();
				} else {
					if (autoComtion != null) {
						autoComtion.setUserInput("");
					}
				}
			});
		}
	}

	private void initAccount() {
		Map<CcsFundAccount, List<SecAccount>> accountMap;
		try {
			accountMap = accntMap.getAccountMap();
		} catch (MException e) {
			alert.alert(Alert.AlertType.ERROR, "初始化账号失败");
			return;
		}
		for (Map.Entry<CcsFundAccount, List<SecAccount>> entry : accountMap.entrySet()) {
			// Takes a fund account with at least two securities accounts; if several qualify, the
			// one visited last in the map's iteration wins.
			if (entry.getValue().size() >= 2) {
				fund = (FundAccount) entry.getKey();
			}
		}
		// With no fund account, fund stays null; check() then blocks every order, and initBind
		// skips the available balance binding.
		if (fund == null) {
			alert.alert(Alert.AlertType.ERROR, "无可用资金账号");
		} else {
			try {
				List<SecAccount> secAccntsByFundAccnt = accntMap.getSecAccntsByFundAccnt(fund);
				// Keeps only the first securities account found for each exchange.
				boolean firstXshe = true, firstXshg = true;
				for (SecAccount secAccount : secAccntsByFundAccnt) {
					if (firstXshe && "XSHE".equals(secAccount.getExchange().getRaw())) {
						xsheSec = secAccount;
						firstXshe = false;
					}
					if (firstXshg && "XSHG".equals(secAccount.getExchange().getRaw())) {
						xshgSec = secAccount;
						firstXshg = false;
					}
				}
			} catch (MException e) {
				logger.error("初始化无盘账号失败：", e);
				return;
			}
		}
	}

	@Override
	public Parent getContent() {
		return content;
	}

	/**
	 * Deferred to the FX thread. Resets the form to an empty limit order and refreshes both tables
	 * so their index labels are recomputed.
	 */
	@Override
	public void resetFocus() {
		Platform.runLater(() -> {
			calSize();
			txtCode.requestFocus();
			txtCode.clear();
			mktItem.setRefItem(null);
			secName.clear();
			price.getEditor().clear();
			ordQty.clear();
			ordType.setText(ORD_TYPE_LIMIT);
			tableMarketSell.refresh();
			tableMarketBuy.refresh();
		});
	}

	/**
	 * Limit orders use the typed price. Both market types use the latest price as an estimate for
	 * the amount, buyable quantity and limit checks. Any other type gives 0.
	 */
	private double getPrice() {
		if (ORD_TYPE_LIMIT.equals(ordType.getText())) {
			return StringUtils.parseDouble(price.getEditor().getText());
		} else if (ORD_TYPE_MARKET_DONE_CANCEL.equals(ordType.getText())) {
			return mktItem.getNowPrice();
		} else if (ORD_TYPE_MARKET_ALL_DONE.equals(ordType.getText())) {
			return mktItem.getNowPrice();
		} else {
			return 0;
		}
	}

	private long getOrdQty() {
		return StringUtils.parseLong(ordQty.getText());
	}

	/**
	 * 获得所有的基础数据
	 * 
	 * @return 返回所有的基础数据
	 */
	private Collection<RefItem> getRefItems() {
		// Suggestions cover four reference types: stock, bond, fund and repo.
		return refMng.getItems(new String[] { "STOCK", "BOND", "FUND", "REPO" });
	}

	private void doOrder() {
		try {
			// A failed validation shows its message and stops before any dialog opens.
			check();
		} catch (MException e) {
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
			return;
		}
		// Only displayed in the dialog; submitOrder rebuilds the entrusts from the current field
		// values instead of reusing these objects.
		List<CcsSingleEntrust> entrustList = getEntrustList();

		// 展现Component
		CcsEntrustConfirmDialog entrustDialog = of.create(CcsEntrustConfirmDialog.class);
		entrustDialog.setExecution(true);
		entrustDialog.setBuySymbol("买入");
		entrustDialog.setSellSymbol("卖出");
		entrustDialog.setExecution(true);
		entrustDialog.setRefItem(mktItem.getRefItem());
		entrustDialog.setPriceStg(priceStg);
		entrustDialog.setPriceTypeMktStg(priceTypeMktStg);
		entrustDialog.setUnit(lbUnit.getText());

		entrustDialog.setList(entrustList);
		MxDialog dialog = df.create(entrustDialog, "下单确认");

		if (dialog.launch() == ButtonType.OK) {
			// 逐笔提交,弹出提示窗口
			ObservableList<Boolean> resultList = submitOrder();
			// Any failure gives an error alert with both counts, for example three slices with one
			// rejected gives "提交成功2笔 失败1笔"; otherwise an information alert is shown.
			if (resultList.filtered(each -> !each).size() > 0) {
				alert.alert(Alert.AlertType.ERROR, "提交成功" + resultList.filtered(each -> each).size() + "笔" + " " + "失败"
						+ resultList.filtered(each -> !each).size() + "笔");
			} else {
				alert.alert(Alert.AlertType.INFORMATION,
						"提交成功" + resultList.filtered(each -> each).size() + "笔" + " " + "失败" + resultList.filtered(each -> !each).size() + "笔");
			}
			// The quantity is cleared only after confirmation; cancelling keeps every input.
			ordQty.clear();
		}
	}

	/**
	 * Submits each entrust in order and records one Boolean per entrust; an MException marks that
	 * entry false, and the remaining entrusts are still submitted.
	 */
	private ObservableList<Boolean> submitOrder() {
		ObservableList<Boolean> returnList = FxUtils.newList();

		for (CcsSingleEntrust en : getEntrustList()) {
			try {
				en.submit();
				returnList.add(true);
			} catch (MException e) {
				returnList.add(false);
			}
		}
		return returnList;
	}

	private List<CcsSingleEntrust> getEntrustList() {
		List<CcsSingleEntrust> enList = new LinkedList<>();
		// Requires fund to be non-null, which check() has already ensured on the doOrder path.
		CcsSingleEntrust en = ef.createCcsSingle(fund.getExtAccntId(), sec.getExtSecAccntId());
		en.setFundAccount(fund);
		en.setSecAccount(sec);
		en.setInvestorId(fund.getInvestId());
		en.setInvestorSecId(sec.getInverstorSecId());
		// The side code depends on both direction and reverse-repo status; any non-buy state is
		// treated as the sell code.
		if (mktItem.isReverseRepo()) {
			en.setSide(isBuy ? 71 : 70);
		} else {
			en.setSide(isBuy ? 49 : 50);
		}
		en.setQuantity(StringUtils.parseLong(ordQty.getText()));
		if (isSell) {
			// canSell is passed on only for sells, parsed from the displayed position value.
			en.setCanSell(StringUtils.parseLong(canSell.getText()));
		}
		en.setMarket(mktItem.getRefItem().getMarket());
		en.setSecType(mktItem.getRefItem().getType());
		// Set for every quote type, so market orders carry the latest price as their price.
		en.setPrice(getPrice());
		if (ORD_TYPE_LIMIT.equals(ordType.getText())) {
			en.setOrderType(50);
			en.setPrice(getPrice());
		} else {
			en.setOrderType(49);

			// Type 1 uses the same settings on both exchanges; type 2 allows five levels on XSHG
			// but one level on XSHE.
			if ("XSHG".equals(mktItem.getRefItem().getMarket())) {
				if (ORD_TYPE_MARKET_DONE_CANCEL.equals(ordType.getText())) { // 即时成交剩余撤销/吃单剩余撤销
					en.setTif(51);
					en.setMaxLevels(5);
				} else if (ORD_TYPE_MARKET_ALL_DONE.equals(ordType.getText())) { // 最优五档剩余限价
					en.setMaxLevels(5);
					en.setTif(48);
				}
			} else if ("XSHE".equals(mktItem.getRefItem().getMarket())) {
				if (ORD_TYPE_MARKET_DONE_CANCEL.equals(ordType.getText())) { // 即时成交剩余撤销/吃单剩余撤销
					en.setTif(51);
					en.setMaxLevels(5);
				} else if (ORD_TYPE_MARKET_ALL_DONE.equals(ordType.getText())) { // 最优五档剩余限价
					en.setTif(48);
					en.setMaxLevels(1);
				}
			}
		}
		en.setSec(mktItem.getRefItem().getCode());
		en.setSecName(mktItem.getRefItem().getName());
		// The application ID depends only on whether the item is a reverse repo.
		en.setAppID(mktItem.isReverseRepo() ? "110" : "010");
		// Splitting happens only when auto-slice is on and the maximum slice is positive; the
		// split model is given the reference item first, and split() decides how the quantity is
		// divided.
		if (userCtrl.isAutoSlice() && userCtrl.getMaxSliceQty() > 0) {
			entrustSplit.setRefItem(mktItem.getRefItem());
			List<CcsSingleEntrust> splitList = entrustSplit.split(en, userCtrl.getMaxSliceQty());
			enList.addAll(splitList);
		} else {
			enList.add(en);
		}
		return enList;
	}

	/**
	 * Checks run in a fixed order, and the first failure's message is what the user sees.
	 */
	private void check() throws MException {
		if (fund == null) {
			throw new MException(1, "无有效资金账号");
		}
		if (!mktItem.isValidRef()) {
			throw new MException(1, "无效合约代码");
		}
		if (StringUtils.isEmpty(investorSecId.getText())) {
			throw new MException(1, "无对应市场证券账号");
		}
		if (StringUtils.isEmpty(ordType.getText())) {
			throw new MException(1, "请输入报价方式");
		}
		// The quantity is parsed as a double, so any value of zero or below, including an empty
		// field, is rejected.
		if (StringUtils.parseDouble(canBuy.getText()) < 0 || StringUtils.parseDouble(ordQty.getText()) <= 0) {
			throw new MException(1, "无效数量");
		}
		if (ORD_TYPE_LIMIT.equals(ordType.getText())) {
			if (getPrice() == 0) {
				throw new MException(1, "请输入价格");
			}
		}

		// Each limit is enforced only when its field parses as positive, so a blank or hidden
		// limit is skipped; for example, an upper limit of 11.00 rejects a price of 11.01. Market
		// types are checked against the latest price.
		if (StringUtils.parseDouble(upLimitedPrice.getText()) > 0) {
			if (getPrice() > StringUtils.parseDouble(upLimitedPrice.getText())) {
				throw new MException(1, "价格超过涨停价");
			}
		}

		if (StringUtils.parseDouble(downLimitedPrice.getText()) > 0) {
			if (getPrice() < StringUtils.parseDouble(downLimitedPrice.getText())) {
				throw new MException(1, "价格小于跌停价");
			}
		}
	}

	/**
	 * 画面名称
	 * 
	 * @return 名称
	 */
	@Override
	public String getName() {
		return "买卖委托";
	}

	private void initHotKey() {
		txtCode.setOnKeyPressed(event -> {
			// Enter moves on only for a valid code, while Down always moves focus to the price
			// editor.
			if ((KeyCode.ENTER == event.getCode() && mktItem.isValidRef()) || KeyCode.DOWN == event.getCode()) {
				Platform.runLater(() -> {
					price.getEditor().requestFocus();
					price.getEditor().selectEnd();
				});
			}
		});

		ordType.setOnKeyPressed(event -> {
			if (KeyCode.ENTER == event.getCode() || KeyCode.DOWN == event.getCode()) {
				// When price entry is disabled (market quote types), focus goes back to the code
				// field instead of the price editor.
				if (price.getEditor().isDisable()) {
					Platform.runLater(() -> {
						txtCode.requestFocus();
					});
				} else {
					Platform.runLater(() -> {
						price.getEditor().requestFocus();
						price.getEditor().selectEnd();
					});
				}
			} else if (KeyCode.UP == event.getCode()) {
				Platform.runLater(() -> txtCode.requestFocus());
			}
		});

		price.getEditor().setOnKeyPressed(event -> {
			if (KeyCode.ENTER == event.getCode() || KeyCode.DOWN == event.getCode()) {
				Platform.runLater(() -> {
					ordQty.requestFocus();
					ordQty.selectEnd();
				});
			} else if (KeyCode.UP == event.getCode()) {
				Platform.runLater(() -> txtCode.requestFocus());
			}
		});

		ordQty.setOnKeyPressed(event -> {
			// Enter in the quantity field is the only path to doOrder.
			if (KeyCode.ENTER == event.getCode()) {
				doOrder();
			} else if (!event.isShiftDown() && KeyCode.TAB == event.getCode()) {
				Platform.runLater(() -> txtCode.requestFocus());
			} else if (KeyCode.UP == event.getCode()) {
				if (price.getEditor().isDisable()) {
					Platform.runLater(() -> {
						txtCode.requestFocus();
					});
				} else {
					Platform.runLater(() -> {
						price.getEditor().requestFocus();
						price.getEditor().selectEnd();
					});
				}
			} else if (KeyCode.F1 == event.getCode()) {
				fillMaxQty();
			} else if (KeyCode.F2 == event.getCode()) {
				// F2 fills the user's default quantity only when it is positive, formatted with
				// thousands separators.
				if (userCtrl.getCommonQty() > 0) {
					ordQty.setText(StringUtils.toThousands(userCtrl.getCommonQty()));
				}
			}
		});
	}

	/**
	 * Buying rounds down to the lot size: canBuy "3,030" with the default lot of 100 gives
	 * "3,000", and a positive buy unit from the reference replaces 100. Selling fills the sellable
	 * quantity without rounding. Both are capped at MAX_QTY.
	 */
	private void fillMaxQty() {
		if (!mktItem.isValidRef()) {
			return;
		}
		String qtyStr = "";
		if (isBuy) {
			qtyStr = StringUtils.toThousands(canBuy.getText());
			if (StringUtils.parseDouble(canBuy.getText()) > MAX_QTY) {
				qtyStr = StringUtils.toThousands(String.valueOf(MAX_QTY));
			}
			int unit = 100;
			if (mktItem.isValidRef() && mktItem.getRefItem().getBuyUnit() > 0) {
				unit = mktItem.getRefItem().getBuyUnit();
			}
			int parseInt = StringUtils.parseInt(qtyStr);
			ordQty.setText(StringUtils.toThousands(parseInt / unit * unit));
		} else if (isSell) {
			qtyStr = StringUtils.toThousands(canSell.getText());
			if (StringUtils.parseDouble(canSell.getText()) > MAX_QTY) {
				qtyStr = StringUtils.toThousands(String.valueOf(MAX_QTY));
			}
			ordQty.setText(StringUtils.toThousands(qtyStr));
		}
	}

	@Override
	public String getHotKeyBook() {
		return "上下键或Tab键切换控件，回车选择。Esc：返回，F10：退出无盘模式";
	}

	protected void createMarketTable() {
		// Buy labels follow the row position: row 0 becomes 买一, row 1 becomes 买二, and so on.
		indexBuy.setCellValueFactory(cell -> new ReadOnlyStringWrapper("买" + StringUtils.numToChinese(tableMarketBuy.getItems().indexOf(cell.getValue()) + 1)));
		mktBuyPrice.setCellFactory(column -> new PriceCell(mktItem));

		mktBuyPrice.setCellValueFactory(cell -> cell.getValue().priceStrProperty());
		colBuyCount.setCellFactory(column -> new HandicapCountCell(mktItem));
		colBuyCount.setCellValueFactory(cell -> cell.getValue().countProperty());
		colSellOrder.setCellFactory(column -> new HandicapOrderCell(mktItem));
		colBuyOrder.setCellFactory(column -> new HandicapOrderCell(mktItem));
		colSellOrder.setCellValueFactory(cell -> cell.getValue().orderProperty());
		colBuyOrder.setCellValueFactory(cell -> cell.getValue().orderProperty());

		tableMarketBuy.setItems(mktItem.getListBuyHandicap());
		tableMarketBuy.setPlaceholder(new Label());

		// Sell labels count down from the list size, so with five rows the top row is 卖五 and the
		// bottom row is 卖一.
		indexSell.setCellValueFactory(cell -> new ReadOnlyStringWrapper("卖" + StringUtils.numToChinese(tableMarketSell.getItems().size() - tableMarketSell.getItems().indexOf(cell.getValue()))));
		mktSellPrice.setCellFactory(column -> new PriceCell(mktItem));

		mktSellPrice.setCellValueFactory(cell -> cell.getValue().priceStrProperty());
		colSellCount.setCellFactory(column -> new HandicapCountCell(mktItem));
		colSellCount.setCellValueFactory(cell -> cell.getValue().countProperty());

		// A sorted view in descending index order puts the furthest sell level at the top, so the
		// best ask sits next to the buy table.
		tableMarketSell.setItems((ObservableList<HandicapInfo>) mktItem.getListSellHandicap().sorted((h1, h2) -> h1.getIndex() > h2.getIndex() ? -1 : 1));
		tableMarketSell.setPlaceholder(new Label());

		lbSecId.visibleProperty().bind(Bindings.createBooleanBinding(() -> !mktItem.isClear(), mktItem.changedProperty()));
		lbSecName.visibleProperty().bind(Bindings.createBooleanBinding(() -> !mktItem.isClear(), mktItem.changedProperty()));
		// The latest price and change rate are hidden while the latest price is 0, which happens
		// before a quote arrives.
		lbLatest.visibleProperty().bind(Bindings.createBooleanBinding(() -> mktItem.getNowPrice() != 0 && !mktItem.isClear(), mktItem.changedProperty()));
		lbRate.visibleProperty().bind(Bindings.createBooleanBinding(() -> mktItem.getNowPrice() != 0 && !mktItem.isClear(), mktItem.changedProperty()));

		CssUtils.makeRise(lbUpLimit);
		CssUtils.makeFall(lbDownLimit);

		lbUpLimit.visibleProperty().bind(Bindings.createBooleanBinding(() -> !mktItem.isClear() && !mktItem.isBond() && mktItem.isValidRef(), mktItem.changedProperty()));
		lbDownLimit.visibleProperty()
				.bind(Bindings.createBooleanBinding(() -> !mktItem.isClear() && !mktItem.isBond() && mktItem.isValidRef(), mktItem.changedProperty()));

		MxBindings.percentBinding(lbRate.textProperty(), mktItem.pctProperty(), 2);

		// Each change of the percentage recolours the latest price against the close price, and
		// the rate by its sign.
		mktItem.pctProperty().addListener(obs -> {
			CssUtils.checkPrice(lbLatest, mktItem.getClosePrice(), mktItem.getNowPrice());
			CssUtils.checkPct(lbRate, mktItem.pctProperty().getValue());
		});
	}

	/**
	 * 
	 * @see cms.tmx.javafx.MxPart#getFXMLLocation()
	 */
	@Override
	protected URL getFXMLLocation() {
		// Falls back to an FXML file named after the superclass and resolved relative to the
		// runtime class, so a subclass of this part loads DisklessTradePart.fxml from its own
		// package.
		URL url = super.getFXMLLocation();
		if (url == null) {
			// 缺省的资源文件
			url = getClass().getResource(getClass().getSuperclass().getSimpleName() + ".fxml");
		}
		return url;
	}

	@Override
	public void sendMsgToPart(Object obj) {

	}

	@Override
	public void setP(BorderPane p) {
		// The pane whose width and height drive calSize.
		this.p = p;
	}

	@Override
	public void setReturnClass(Class<? extends ContentInterface> clazz) {
		this.clazz = clazz;

	}

	@Override
	public Class<? extends ContentInterface> getReturnClass() {
		return clazz;
	}
}
