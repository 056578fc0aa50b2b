/*
 * Drives a JavaFX panel for placing portfolio orders or instructions on one security. The panel
 * holds a code field with autocompletion, buy/sell radios, price-type combos, price, quantity and
 * money spinners, an order-book table and a tree table of portfolio, account and security-account
 * distributions. Most inputs are bound both ways to InstructionPortfolioBaseModel, with
 * UserPrePortfolioCtrl supplying defaults, and initialize wires everything in a fixed order. Code
 * changes, whether typed, sent by external events or carried across tab switches, funnel through
 * onSecurityChange and doChange; market updates come back through onMktItemChange and
 * MonitOnRefChange on the FX thread. The order button runs valid, an optional confirmation dialog,
 * then submitOrder, while the algo tab's AlgoNodeInstructionPortf is kept in step on code, side
 * and price.
 */
package cms.tmx.instructions.viewers.portfolio;

import cms.tmx.algorithm.viewers.AlgoUtils;
import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleSpinnerCtrl;
import cms.tmx.control.spinner.IntSpinnerCtrl;
import cms.tmx.control.spinner.SpinnerUtils;
import cms.tmx.control.table.EditTreeTableCell;
import cms.tmx.control.table.NumberTreeTableCell;
import cms.tmx.control.table.TableUtils;
import cms.tmx.control.utils.TextFieldUtils;
import cms.tmx.core.IUIService;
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
import cms.tmx.entity.Portfolio;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.User;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.PortfolioAccountDistribution;
import cms.tmx.entity.trade.WorkflowTemplete;
import cms.tmx.entity.trade.instruction.AppointedTraderSetting;
import cms.tmx.instructions.models.portfolio.InstructionPortfolioBaseModel;
import cms.tmx.instructions.models.portfolio.UserPrePortfolioCtrl;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.manage.models.PostMngServiceImpl;
import cms.tmx.portfolio.uitls.AccCollapseCell;
import cms.tmx.portfolio.uitls.PortfoCollapseCell;
import cms.tmx.portfolio.viewers.PortfolioCheckBoxCell;
import cms.tmx.query.current.models.portfolio.CcsPortfUnfinOrderModel;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.trade.views.CcsEntrustConfirmDialog;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Subclasses adjust behaviour through the protected hooks, such as doAction, priceValid,
 * setPriceUnit and acctTreeSupplement, and can reuse this class's FXML through getFXMLLocation.
 */
public class InstructionPortfolioBasePart extends MxPart {

	/**
	 * Receives algoNode's content as the last step of initialize.
	 */
	@FXML
	protected HBox hboxAlgo;

	/**
	 * Shares this part's model through setBaseModel; code, side, RefItem and price are mirrored
	 * into it by the tab and radio listeners.
	 */
	@Inject
	public AlgoNodeInstructionPortf algoNode;

	@FXML
	protected Tab tabNormal;

	@FXML
	protected Tab tabAlgo;

	public static final int SECURITY_TYPE = 1;

	/**
	 * Holds the security, price, quantity and strategy state that the controls below are bound to,
	 * plus the account distribution model behind the tree table.
	 */
	@Inject
	protected InstructionPortfolioBaseModel model;

	// --------------------------- 字段 -----------------------
	@FXML
	protected VBox instructionPortfolioTradePart;

	@FXML
	private TableColumn<String, String> indexBuy;

	@FXML
	private TableColumn<String, String> indexSell;
	/**
	 * Its text is bound to model.securityProperty, and its userData carries the RefItem chosen for
	 * the code, which onSecurityChange reads.
	 */
	@FXML
	protected TextField txtCode;

	@FXML
	private GridPane gridPanel;

	@FXML
	private Label lbName;

	@FXML
	protected Label lbSide;


	@FXML
	protected RadioButton buyRadio;

	@FXML
	protected RadioButton sellRadio;

	/**
	 * Quantity mode. Its raw value "1" enables quantitySpn and shows hboxCounts; "2", "3" and "4"
	 * show the per-value field; "5" shows the money row.
	 */
	@FXML
	protected ComboBox<MxNode> countStg;
	
	//基础方案
	@FXML
	protected ComboBox<MxNode> cmbPriceType;
	//限价方案
	@FXML
	protected ComboBox<MxNode> cmbPriceTypeLimited;
	//最优方案
	@FXML
	protected ComboBox<MxNode> cmbPriceTypeMkt;
	//对手价方案
	@FXML
	protected ComboBox<MxNode> cmbPriceTypeBidAsk;
	//盘后价格方案
	@FXML
	protected ComboBox<MxNode> cmbPriceTypeAfterHours;
	
	/** 保护价Spin */
	@FXML
	protected Spinner<Double> protectedPriceSpn;

	@FXML
	protected HBox hboxProtectedPrice;
	/**
	 * 价格输入
	 */
	@FXML
	protected Spinner<Double> priceSpn;

	@FXML
	protected Label lbUnit;

	@FXML
	protected Spinner<Integer> quantitySpn;

	@FXML
	private Label lbPer;

	@FXML
	private Label lbPerSymbol;

	@FXML
	private TextField txtPerCount;
	
	@FXML
	protected Spinner<Double> moneySpn;

	/** 涨幅 */
	@FXML
	private Label lbRate;

	@FXML
	private Label lbLatest;

	/** 涨停板 */
	@FXML
	protected Label lbUpLimit;

	/** 跌停板 */
	@FXML
	protected Label lbDownLimit;

	@FXML
	protected ComboBox<MxNode> cmbDist;


	@FXML
	protected TreeTableView<PortfolioAccountDistribution> portfolioTreeTable;

	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Boolean> checkBoxCol;

	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Portfolio> portfolioCol;

	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, CcsFundAccount> accountCol;

	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, SecAccount> secAcctCol;

	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Number> availableCol;

	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Number> assetCol;

	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Number> weightCol;

	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Number> amountCol;

	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Number> canBuyCol;

	@FXML
	protected TreeTableColumn<PortfolioAccountDistribution, Number> canSellCol;

	@FXML
	private Label lbCountOne;

	@FXML
	private Label lbCountTwo;

	@FXML
	private Label lbCountThree;

	@FXML
	private Label lbCountFour;

	@FXML
	private Label lbAmountOne;

	@FXML
	private Label lbAmountTwo;

	@FXML
	private Label lbAmountThree;

	@FXML
	private Label lbAmountFour;

	@FXML
	private Label lbTotalOne;

	@FXML
	private Label lbTotalTwo;

	@FXML
	private Label lbTotalThree;

	@FXML
	private Label lbTotalFour;

	@FXML
	private Label lbCanbuyOne;

	@FXML
	private Label lbCanbuyTwo;

	@FXML
	private Label lbCanbuyThree;

	@FXML
	private Label lbCanbuyFour;

	@FXML
	private Label lbCansellOne;

	@FXML
	private Label lbCansellTwo;

	@FXML
	private Label lbCansellThree;

	@FXML
	private Label lbCansellFour;

	@FXML
	private HBox hboxCounts;

	@FXML
	private HBox hboxPer;

	@FXML
	private HBox hboxMoney;

	@FXML
	private HBox hboxCommAmount;

	@FXML
	private HBox hboxTotalAsset;

	@FXML
	private HBox hboxCanbuy;

	@FXML
	private HBox hboxCansell;
	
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
	protected Label lbCan;

	/**
	 * 可买/可卖数量
	 */
	@FXML
	protected Label lbCanCount;

	@FXML
	private Label priceMag;

	@FXML
	private Label amtMag;

	@FXML
	private Label qtyMag;

	@FXML
	protected Button btnOrder;

	@FXML
	protected CheckBox checkBoxModify;

	@FXML
	private TextField txtSearch;

	// --------------------------- 内部变量------------------------
	private ToggleGroup group = new ToggleGroup();
	@Inject
	@Named(MxDict.CORE_EVENT)
	protected MEvent eCore;

	@Inject
	public IRefDataMng refMng;

	@Inject
	protected MEventService es;

	@Inject
	protected  MxAlert alert;

	@Inject
	protected MObjFactory of;

	@Inject
	protected DialogFactory df;

	@Inject
	protected UserPreOrderTips setTips;


	/**
	 * Shown in lbName by checkSecLabel when a six-character code has no usable reference data and
	 * the code field is unfocused.
	 */
	private static final String INVALID_CODE = "无效代码";

	/**
	 * Set from model.getMI() in initialize; every listener and binding that reads it is created
	 * after that assignment.
	 */
	protected MarketItem mktItem;

	private SecConverter secCvt;

	@Inject
	protected UserPrePortfolioCtrl preModel;

	@Inject
	protected IUIService uiService;

	@Inject
	private PostMngServiceImpl postMng;

	@Inject
	private IBaseApi baseApi;

	protected AutoCompletion<RefItem> autoCompletionNormal;
	
	protected AutoCompletion<RefItem> autoCompletionAlgo;
	
	/**
	 * Set to true by the tab-selection listener on every switch between the normal and algo tabs.
	 */
	protected boolean tabChange=false;
	
	/**
	 * Once true, setPrePrice leaves the price alone; doChange resets it to false for each newly
	 * selected valid security.
	 */
	protected boolean priceSettle = false;

	// 买入卖出价格控制
	protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 2);

	// 买入卖出数量控制
	protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);

	// 委托金额控制
	protected DoubleSpinnerCtrl ctrlMoney = new DoubleSpinnerCtrl(true, 12, 2);

	/**
	 * Suggestion source shared by both autocompletions; the refMng listener replaces its whole
	 * suggestion set when reference data changes.
	 */
	private SecSuggest spCode = new SecSuggest();
	
	/**
	 * Title for the confirmation dialog; when empty, order falls back to a fixed title.
	 */
	private String confirmSymbol="";

	@Inject
	private CcsPortfUnfinOrderModel unfinishedModel;

	@Inject
	private ExecutorService exe;

	/**
	 * Unfinished orders grouped by instrument sec id, rebuilt on the FX thread each time
	 * listenerUnfinish fires.
	 */
	public Map<String, List<CcsOrder>> map;

	/**
	 * Copies the unfinished-order list while holding its monitor so the snapshot is consistent,
	 * then regroups and recounts on the FX thread. This field is the strong reference behind the
	 * WeakInvalidationListener wrappers, so the listener lives as long as the part.
	 */
	private InvalidationListener listenerUnfinish = ob -> {
		List<CcsOrder> newList = new ArrayList<>();
		synchronized (unfinishedModel.getList()) {
			newList.addAll(unfinishedModel.getList());
		}

		Platform.runLater(() -> {
			map = newList.stream().collect(Collectors.groupingBy(t -> t.getInstrument().getSecId()));
			MonitOnRefChange();
		});
	};

	/**
	 * Refreshes the code suggestions from the current reference data whenever refMng reports a
	 * change.
	 */
	private InvalidationListener listener = ob -> {
		Collection<RefItem> list = getRefItems();
		spCode.setAllSuggestions(list);
	};

	/** 持仓窗口发来持仓修改事件 */
	private MEventHandler positionEvent = event -> {
		// Position-window event that presets code, account, side and quantity; instruct types "3"
		// and "4" ignore it.
		if (("3".equals(model.getAccDisModel().getInstructType())
				|| "4".equals(model.getAccDisModel().getInstructType()))) {
			return;
		}
		String market = event.getStr(MxDict.T_MARKET);

		// Only codes on XSHE or XSHG are accepted; events for other markets leave the panel
		// untouched.
		if (!"XSHE".equals(market) && !"XSHG".equals(market)) {// 仅支持沪深市场
			return;
		}

		String secCode = event.getStr(MxDict.SEC_CODE);
		txtCode.setText(secCode);
		RefItem item = null;
		// Scans every reference item for the same code and market; if several match, the last one
		// wins, and with none the userData becomes null.
		for (RefItem it : getRefItems()) {
			if (it.getCode().equals(secCode) && it.getMarket().equals(market)) {
				item = it;
			}
		}
		// Both code fields get the same RefItem so a later tab switch carries it over.
		txtCode.setUserData(item);
		algoNode.getTxtCode().setUserData(item);
		// Preselects the portfolio, fund account and security account named in the event.
		model.setPstAcct(event.getStr(MxDict.PORTFOLIO_ID), event.getStr(MxDict.ACCNT_ID), event.getStr(MxDict.SEC_ACCOUNT),
				event.getStr(MxDict.T_MARKET));
		sellRadio.setSelected(event.getBool(MxDict.SIDE_SELL));
		// Only the selected tab's autocompletion and field drive the change, so the security is
		// loaded once.
		if (tabAlgo.isSelected()) {
			autoCompletionAlgo.setChange(secCode);
			onSecurityChange(algoNode.getTxtCode(), secCode);
		}else{
			autoCompletionNormal.setChange(secCode);
			onSecurityChange(txtCode, secCode);
		}
		// Set after onSecurityChange because doChange clears the quantity editor; setting it
		// earlier would be wiped.
		model.setCount(event.getLong(MxDict.COUNT));
		// The price is preset from the first buy level of this code once its handicap has
		// arrived, in onMktItemChange.
		presetBidCode = secCode;
	};

	/** 外部输入证券代码事件 */
	private MEventHandler inputEvent = event -> {
		// External code input, handled only for instruct types other than "3" and "4" and only
		// while the part is visible.
		if (("3".equals(model.getAccDisModel().getInstructType())
				|| "4".equals(model.getAccDisModel().getInstructType()))) {
			return;
		}
		if (!isVisible()) {
			return;
		}

		// Both autocompletions are created in initControls; events arriving before that are
		// dropped.
		if (autoCompletionAlgo == null || autoCompletionNormal == null) {
			return;
		}
		// All control updates run later on the FX thread.
		Platform.runLater(() -> {
			String secCode = event.getStr(MxDict.SEC_CODE);
			String market = event.getStr(MxDict.T_MARKET);

			if (!"XSHE".equals(market) && !"XSHG".equals(market)) {// 仅支持沪深市场
				return;
			}
			txtCode.setText(secCode);
			RefItem item = null;
			for (RefItem it : getRefItems()) {
				if (it.getCode().equals(secCode) && it.getMarket().equals(market)) {
					item = it;
				}
			}
			txtCode.setUserData(item);
			algoNode.getTxtCode().setUserData(item);
			// Unlike the position event, this clears any account selection instead of presetting
			// one.
			model.getAccDisModel().clearSelect();
			if (tabAlgo.isSelected()) {
				autoCompletionAlgo.setChange(secCode);
				onSecurityChange(algoNode.getTxtCode(), secCode);
			}else{
				autoCompletionNormal.setChange(secCode);
				onSecurityChange(txtCode, secCode);
			}
		});
	};

	/**
	 * Default side labels; setBuySymbol and setSellSymbol replace them here and in algoNode
	 * together.
	 */
	private String buySymbol = "买入";
	private String sellSymbol = "卖出";
	@Inject
	protected LoadPartModel load;

	/**
	 * Injectable no-argument constructor; all wiring happens in initialize.
	 */
	@Inject
	public InstructionPortfolioBasePart() {

	}

	/**
	 * Empty hook for show events.
	 */
	public void onShowEvent(final MEvent event) {
	}

	/**
	 * Recounts own unfinished orders on both market changes and order-list changes, and runs the
	 * first unfinished-order query on the executor so the FX thread is not blocked.
	 */
	public void initListenerUnfinish() {
		mktItem.changedProperty().addListener(new WeakInvalidationListener(listenerUnfinish));
		unfinishedModel.changedProperty().addListener(new WeakInvalidationListener(listenerUnfinish));
		exe.execute(() -> unfinishedModel.initQuery());
	}

	/**
	 * Puts on each order-book level the remaining quantity of own unfinished orders at exactly
	 * that price. For example, two orders at 10.50 with qty 1000 and cum 200, and qty 500 and cum
	 * 0, give 800 + 500 = 1300 on the 10.50 level. It returns early when there is no ref item,
	 * when the code field no longer shows that item's code, or when the code is empty.
	 */
	private void MonitOnRefChange() {
		if (mktItem.getRefItem() == null) {
			return;
		}
		if (!txtCode.getText().equals(mktItem.getRefItem().getCode())) {
			return;
		}
		if (mktItem.getRefItem().getCode().isEmpty()) {
			return;
		}
		List<CcsOrder> orders = map.get(mktItem.getRefItem().getCode());
		for (HandicapInfo info : mktItem.getListSellHandicap()) {
			// Reset first so levels with no matching orders do not keep counts from an earlier
			// pass.
			info.setOrder(0);
			if (orders == null || orders.isEmpty()) {
				continue;
			}
			for (CcsOrder order : orders) {
				// Prices are compared with exact double equality.
				if (order.getPrice() == info.getPrice()) {
					int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
					info.setOrder(count);
				}
			}
		}
		// The buy side uses the same summing as the sell side.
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
	 * Undoes the registrations made in initialize for the reference-data listener and the two
	 * event subscriptions.
	 */
	@PreDestroy
	private void close() {
		refMng.changedProperty().removeListener(listener);
		es.unSubscribe(MxDict.TRADE_PANEL_SET_CODE_PORTFOLIO, positionEvent);
		es.unSubscribe(MxDict.INPUT_PORTFOILIO_TRADE, inputEvent);
	}

	/**
	 * The order matters: mktItem must be assigned before initListenerUnfinish and the bindings
	 * read it, and initUserPre configures preModel before control listeners that call it are
	 * attached.
	 */
	@FXML
	public void initialize(){
		algoNode.setBaseModel(model);
		mktItem = model.getMI();
		initListenerUnfinish();
		// Ref and market changes are re-posted with runLater so their handlers touch controls on
		// the FX thread.
		mktItem.refItemProperty().addListener(
				(InvalidationListener) ob -> Platform.runLater(() -> onRefChange()));
		mktItem.changedProperty().addListener(
				(InvalidationListener) ob -> Platform.runLater(() -> onMktItemChange()));
		refMng.changedProperty().addListener(listener);
		initUserPre();
		initControls();
		createMarketTable();
		createAcctTree();
		es.subscribe(MxDict.TRADE_PANEL_SET_CODE_PORTFOLIO, positionEvent);
		es.subscribe(MxDict.INPUT_PORTFOILIO_TRADE, inputEvent);
		// The algo node's content is inserted only after all of this part's controls are wired.
		hboxAlgo.getChildren().add(algoNode.getContent());

	}

	/**
	 * Trade type "CCS" draws suggestions from the STOCK, BOND, FUND and REPO reference items; any
	 * other trade type uses its own name as the single type.
	 */
	protected Collection<RefItem> getRefItems() {
		if (model.getTradeType().equals("CCS")) {
			return refMng.getItems(new String[] { "STOCK", "BOND", "FUND", "REPO" });
		}
		return refMng.getItems(new String[] { model.getTradeType() });
	}

	/**
	 * Account and security-account columns are hidden in single mode; this also reruns whenever
	 * the single flag changes.
	 */
	@Override
	public void afterTableRestore() {
		accountCol.setVisible(!model.getAccDisModel().isSingle());
		secAcctCol.setVisible(!model.getAccDisModel().isSingle());
		canBuyCol.setVisible(true);
		canSellCol.setVisible(true);
	}

	/**
	 * Binds the controls to the model and attaches their listeners. Listeners that call the model
	 * or preModel rely on initUserPre having run first.
	 */
	protected void initControls() {
		model.normalProperty()
				.bind(tabNormal.selectedProperty());
		
		// Leaving the normal tab pushes side, RefItem and code text into algoNode; returning
		// copies them back from algoNode.
		tabNormal.selectedProperty().addListener((ob, old,
				now) ->{
					tabChange=true;
					if (!now) {
						algoNode.onBSChange(algoNode.buyRadio.isSelected());
						algoNode.txtCode.setUserData(txtCode.getUserData());
						autoCompletionAlgo.setChange(txtCode.getText());
					}else{
						buyRadio.setSelected(algoNode.buyRadio.isSelected());
						sellRadio.setSelected(!algoNode.buyRadio.isSelected());
						txtCode.setUserData(algoNode.txtCode.getUserData());
						autoCompletionNormal.setChange(algoNode.getTxtCode().getText());
					}
				});
		
		
		secCvt = of.create(SecConverter.class);
		spCode.clearSuggestions();
		spCode.addPossibleSuggestions(getRefItems());
		// Each autocompletion reacts only while its own tab is selected, so the code is reloaded
		// once per change and the order-book and tree tables are refreshed afterwards.
		autoCompletionNormal = Search.bindAutoCompletion(txtCode, spCode, secCvt);
		autoCompletionNormal.changedProperty().addListener((ob, oldV,
				newV) -> Platform.runLater(() -> {	
					if (!tabNormal.isSelected()) {
						return;
					}
					onSecurityChange(txtCode, newV);
					tableMarketBuy.refresh();// 如果code改变,handicap列表对应刷新
					tableMarketSell.refresh();

					portfolioTreeTable.refresh();
					layout();
				}));
		
		autoCompletionAlgo = Search.bindAutoCompletion(algoNode.getTxtCode(), spCode, secCvt);
		autoCompletionAlgo.changedProperty().addListener((ob, oldV,
				newV) -> Platform.runLater(() -> {	
					if (!tabAlgo.isSelected()) {
						return;
					}
					onSecurityChange(algoNode.getTxtCode(), newV);
					tableMarketBuy.refresh();// 如果code改变,handicap列表对应刷新
					tableMarketSell.refresh();

					portfolioTreeTable.refresh();
					layout();
				}));
		
		

		// Restricts codes to letters and digits with a limit of 6, the same length that doChange
		// and checkSecLabel treat as a complete code.
		txtCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 6)));
		this.txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event -> codeKeyPress(event));// 键盘输入回车/TAB

		txtCode.requestFocus();
		// Losing focus with text present revalidates the name label; gaining focus selects all of
		// the text on the next pulse.
		txtCode.focusedProperty().addListener((ob, old, newV) -> loseFocus(newV));
		txtCode.textProperty().bindBidirectional(model.securityProperty());
		lbName.textProperty().bindBidirectional(model.nameProperty());
		// -----------------------------------------买卖方向----------------------------------------
		buyRadio.setToggleGroup(group);
		sellRadio.setToggleGroup(group);

		// The side listener is attached before buyRadio is selected, so the initial selection goes
		// through onBSChange.
		buyRadio.selectedProperty().addListener((ob, old,
				now) -> onBSChange(now));
		
		buyRadio.setSelected(true);
		// Side changes made on the algo tab are copied back to this tab's radios.
		algoNode.buyRadio.selectedProperty().addListener((ob, old,
				now) -> {
			buyRadio.setSelected(now);
			sellRadio.setSelected(!now);
			});

		// --------------------------------------申报委托方式----------------------------------
		cmbPriceType.setItems(model.getPriceStg().getNodes());
		cmbPriceType.valueProperty().bindBidirectional(model.priceStgProperty());
		// Any base price-type change clears both price editors and switches which sub-type combo
		// is shown.
		cmbPriceType.valueProperty().addListener((InvalidationListener) ob -> onPriceTypeChange());
		
		// -----------------------------------------限价类型方案-------------------------------------------
		cmbPriceTypeLimited.setItems(model.getPriceTypeLimitedStg().getNodes());
		cmbPriceTypeLimited.valueProperty().bindBidirectional(model.priceTypeLimitedStgProperty());
		cmbPriceTypeLimited.valueProperty().addListener((ob, old,
				newV) -> this.onPriceTypeLimitedChange(newV));
		// -----------------------------------------最优类型方案-------------------------------------------
		cmbPriceTypeMkt.setItems(model.getPriceTypeMktStg().getNodes());
		cmbPriceTypeMkt.valueProperty().bindBidirectional(model.priceTypeMktStgProperty());
		// -----------------------------------------对手价类型方案-------------------------------------------
		cmbPriceTypeBidAsk.setItems(model.getPriceTypeBidAskStg().getNodes());
		cmbPriceTypeBidAsk.valueProperty().bindBidirectional(model.priceTypeBidAskStgProperty());
		// -----------------------------------------盘后类型方案-------------------------------------------
		cmbPriceTypeAfterHours.setItems(model.getPriceTypeAfterHours().getNodes());
		cmbPriceTypeAfterHours.valueProperty().bindBidirectional(model.priceTypeAfterHoursProperty());

		// -----------------------------------------委托价格----------------------------------------
		ctrlPrice.ctrl(priceSpn);
		priceDisableBind();
		MxBindings.bindSD(priceSpn.getEditor().textProperty(), model.priceProperty());
		this.priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> priceKeyPress(event));// 键盘输入回车/TAB
		// Clicking the price editor applies the user's decimal-selection preference.
		priceSpn.getEditor().setOnMouseClicked(event -> preModel.selectTwoOrAllPriceDecimal());
		priceSpn.getEditor().clear();

		priceVisibleBind();

		// -----------------------------------------保护价格输入----------------------------------------
		ctrlPrice.ctrl(protectedPriceSpn);
		MxBindings.bindSD(protectedPriceSpn.getEditor().textProperty(), model.priceProtectedProperty());
		this.protectedPriceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> priceKeyPress(event));
		protectedPriceSpn.getEditor().setOnMouseClicked(event -> preModel.selectTwoOrAllPriceDecimal());
		protectedPriceSpn.getEditor().setText("");

		priceDisableBind();

		// -----------------------------------------style----------------------------------------
		SpinnerUtils.arrowsStyle(priceSpn);
		SpinnerUtils.arrowsStyle(quantitySpn);
		SpinnerUtils.arrowsStyle(moneySpn);
		TextFieldUtils.showMagnitude(amtMag, moneySpn.getEditor());
		TextFieldUtils.showMagnitude(qtyMag, quantitySpn.getEditor());
		TextFieldUtils.showMagnitude(priceMag, priceSpn.getEditor());
		this.setPriceUnit();

		// -----------------------------------------可买可卖数量----------------------------------------
		lbCan.visibleProperty().bind(model.getAccDisModel().showCanBuyProperty());
		lbCanCount.visibleProperty().bind(model.getAccDisModel().showCanBuyProperty());
		// The buy or sell capacity from the distribution model is shown as text; clicking it
		// copies that number into the quantity editor.
		MxBindings.bindSI(lbCanCount.textProperty(), model.getAccDisModel().canBuyProperty());
		lbCanCount.setOnMouseClicked(event -> {
			Platform.runLater(() -> {
				quantitySpn.getEditor().setText(lbCanCount.getText());
			});
		});

		// -----------------------------------------委托模式----------------------------------------
		ctrlCount.ctrl(quantitySpn);
		quantityDisableBind();

		MxBindings.bindSI(quantitySpn.getEditor().textProperty(), model.countProperty());
		this.quantitySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> quantityKeyPress(event));// 键盘输入回车/TAB
		quantitySpn.getEditor().setOnMouseClicked(event -> quantitySpn.getEditor().selectAll());
		
		quantitySpn.getEditor().clear();
		
		countStg.setItems(model.getCountStg().getNodes());
		// The mode listener is attached before the bidirectional binding, so the value coming from
		// the model also reaches preModel.onCountStgChange.
		countStg.valueProperty().addListener((ob, old,
				now) -> onCountStgChange(now));
		countStg.valueProperty().bindBidirectional(model.countStgProperty());

		countStg.addEventFilter(KeyEvent.KEY_RELEASED, event -> cmbStgKeyPress(event));

		// Each input row's visibility follows the quantity mode, so only the row for the selected
		// mode is shown.
		hboxCounts.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			return model.getCountStg().is("1");
		} , model.countStgProperty()));
		hboxPer.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			return model.getCountStg().is("3") || model.getCountStg().is("2") || model.getCountStg().is("4");
		} , model.countStgProperty()));

		TextFieldUtils.setLess100(txtPerCount);
		MxBindings.bindSD(txtPerCount.textProperty(), model.countPerProperty());
		hboxMoney.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			return model.getCountStg().getRaw().equals("5");
		} , model.countStgProperty()));
		amtMag.visibleProperty().bind(hboxMoney.visibleProperty());

		// -----------------------------------------委托金额-------------------------------
		ctrlMoney.ctrl(moneySpn);
		this.moneySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> quantityKeyPress(event));
		this.txtPerCount.addEventFilter(KeyEvent.KEY_PRESSED, event -> quantityKeyPress(event));
		MxBindings.bindSDTwoScale(moneySpn.getEditor().textProperty(), model.moneyProperty());
		// Starts the money editor from the model's value formatted to two decimals.
		moneySpn.getEditor().setText(String.format("%.2f", model.getMoney()));
		hboxCommAmount.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			return model.getCountStg().getRaw().equals("5");
		} , model.countStgProperty()));

		// -----------------------------------------模糊委托--按金额-------------------------------
		hboxTotalAsset.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			return model.getCountStg().getRaw().equals("2");
		} , model.countStgProperty()));

		// -----------------------------------------模糊委托--按可买可卖-------------------------------
		hboxCanbuy.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			return model.getCountStg().getRaw().equals("3");
		} , model.countStgProperty()));
		hboxCansell.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			return model.getCountStg().getRaw().equals("4");
		} , model.countStgProperty()));

		// -----------------------------------------委托按钮----------------------------------------
		btnOrder.setText(buySymbol);
		checkBoxModify.selectedProperty().bindBidirectional(model.canModifyProperty());
	}

	/**
	 * Clears both price editors when the limited sub-type "3" is chosen; it does nothing if the
	 * node has no child "3" or the value is null.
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
			protectedPriceSpn.getEditor().clear();
		}
	}

	/**
	 * The price editor stays visible with no base type or with types "50", "0" or "99". The
	 * protected-price row shows only for type "49" on a security where model.isStar() holds, and
	 * it is re-evaluated on market changes because that flag depends on the current security.
	 */
	protected void priceVisibleBind() {
		priceSpn.getEditor().visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			if (cmbPriceType.getValue() == null) {
				return true;
			}
			return cmbPriceType.getValue().is("50") || cmbPriceType.getValue().is("0")
					|| cmbPriceType.getValue().is("99") ? true : false;
		} , cmbPriceType.valueProperty()));

		hboxProtectedPrice.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			if (cmbPriceType.getValue() == null) {
				return false;
			}
			return (cmbPriceType.getValue().is("49") && model.isStar()) ? true : false;
		} , cmbPriceType.valueProperty(), mktItem.changedProperty()));
	}

	/**
	 * Quantity can be typed only in mode "1"; the other modes derive it.
	 */
	protected void quantityDisableBind() {
		// -----------------------------------------委托模式----------------------------------------
		quantitySpn.disableProperty().bind(Bindings.createBooleanBinding(() -> {
			return !model.getCountStg().is("1");
		} , model.countStgProperty()));
	}

	/**
	 * Disabled when the price type is neither limit nor after-hours, or when it is unlimited. For
	 * example, a limit type that is not unlimited enables the spinner.
	 */
	protected void priceDisableBind() {
		// -----------------------------------------委托价格----------------------------------------
		priceSpn.disableProperty().bind(Bindings.createBooleanBinding(() -> (!model.isLimitPrice()
				&& !model.isAfterHoursPrice()) || model.isUnlimited(),
				model.priceStgProperty(), model.priceTypeLimitedStgProperty()));
	}

	/**
	 * Buy levels are numbered top-down, so row 0 is level 1. Sell levels are numbered from the
	 * bottom: with 5 rows, row 0 is level 5 and the last row is level 1.
	 */
	protected void createMarketTable() {
		indexBuy.setCellValueFactory(p -> new ReadOnlyStringWrapper(
				"买" + StringUtils.numToChinese(tableMarketBuy.getItems().indexOf(p.getValue()) + 1)));
		mktBuyPrice.setCellFactory(cell -> new PriceCell(mktItem));
		mktBuyPrice.setCellValueFactory(cell -> cell.getValue().priceStrProperty());
		colBuyCount.setCellFactory(cell -> new HandicapCountCell(mktItem));
		colBuyCount.setCellValueFactory(cell -> cell.getValue().countProperty());

		// Clicking any level copies its price into the active tab through onMktItemClicked.
		TableUtils.beforeClick(tableMarketBuy, item -> onMktItemClicked(item));

		tableMarketBuy.setItems(mktItem.getListBuyHandicap());
		tableMarketBuy.setPlaceholder(new Label());

		colSellOrder.setCellFactory(cell -> new HandicapOrderCell(mktItem));
		colBuyOrder.setCellFactory(cell -> new HandicapOrderCell(mktItem));

		colSellOrder.setCellValueFactory(cell -> cell.getValue().orderProperty());
		colBuyOrder.setCellValueFactory(cell -> cell.getValue().orderProperty());
		indexSell.setCellValueFactory(p -> new ReadOnlyStringWrapper(
				"卖" + StringUtils.numToChinese(tableMarketSell.getItems().size() - tableMarketSell.getItems().indexOf(p.getValue()))));
		mktSellPrice.setCellFactory(cell -> new PriceCell(mktItem));
		mktSellPrice.setCellValueFactory(cell -> cell.getValue().priceStrProperty());
		colSellCount.setCellFactory(cell -> new HandicapCountCell(mktItem));
		colSellCount.setCellValueFactory(cell -> cell.getValue().countProperty());

		TableUtils.beforeClick(tableMarketSell, item -> onMktItemClicked(item));

		// The sell table shows a sorted view of the market item's sell list, highest index first,
		// so the level nearest the spread sits at the bottom.
		tableMarketSell.setItems(mktItem.getListSellHandicap()
				.sorted((h1, h2) -> h1.getIndex() > h2.getIndex() ? -1 : 1));

		tableMarketSell.setPlaceholder(new Label());

		// -----------------------------------------涨停板 跌停板----------------------------------------
		lbLatest.setOnMouseClicked(event -> {
			model.getPriceTypeBidAskStg().setRaw("0");
			setPrice(mktItem.getNowPrice());
		});
		lbUpLimit.setOnMouseClicked(event -> {
			setPrice(mktItem.getUpLimitPrice());
		});
		lbDownLimit.setOnMouseClicked(event -> {
			setPrice(mktItem.getDownLimitPrice());
		});

		// The latest price and the change rate are hidden while no trade price exists or the item
		// is cleared.
		lbLatest.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			return mktItem.getNowPrice() != 0 && !mktItem.isClear();
		} , mktItem.changedProperty()));
		lbRate.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			return mktItem.getNowPrice() != 0 && !mktItem.isClear();
		} , mktItem.changedProperty()));

		lbRate.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			return mktItem.getNowPrice() != 0 && !mktItem.isClear();
		} , mktItem.changedProperty()));

		CssUtils.makeRise(lbUpLimit);
		CssUtils.makeFall(lbDownLimit);
		// Limit labels are hidden for bonds, for invalid references and when the limit price is 0.
		lbUpLimit.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			return !mktItem.isClear() && !model.isBond() && model.isValidRef()
					&& mktItem.getUpLimitPrice() != 0d;
		} , mktItem.changedProperty()));
		lbDownLimit.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			return !mktItem.isClear() && !model.isBond() && model.isValidRef()
					&& mktItem.getDownLimitPrice() != 0d;
		} , mktItem.changedProperty()));

		MxBindings.percentBinding(lbRate.textProperty(), mktItem.pctProperty(), 2);

		Tooltip tooltip = new Tooltip();
		tooltip.textProperty().bind(lbRate.textProperty());
		lbRate.setTooltip(tooltip);

		// -----------------------------------------now price & rate
		mktItem.pctProperty().addListener(obs -> {
			CssUtils.checkPrice(lbLatest, mktItem.getClosePrice(), mktItem.getNowPrice());
			CssUtils.checkPct(lbRate, mktItem.pctProperty().getValue());
		});
		// Column visibility follows the single-account flag.
		model.getAccDisModel().singleProperty().addListener((InvalidationListener) ob -> {
			afterTableRestore();
		});
	}

	/**
	 * Builds the distribution tree. Portfolio rows take available and asset amounts from their
	 * portfolio, account rows from their account, and rows without an account show 0.
	 */
	protected void createAcctTree() {
		// -----------------------------------------分配方式
		cmbDist.setItems(model.getDistStg().getNodes());
		cmbDist.valueProperty().bindBidirectional(model.distStgProperty());

		this.txtSearch.textProperty().bindBidirectional(model.getAccDisModel().searchSecProperty());
		this.txtSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]+", 16));
		portfolioCol.setCellValueFactory(
				data -> data.getValue().getValue().portfolioProperty());
		// The collapse cells receive the single flag as it is when each cell is created.
		portfolioCol.setCellFactory(column -> new PortfoCollapseCell(model.getAccDisModel().isSingle()));

		accountCol.setCellValueFactory(data -> data.getValue().getValue().accProperty());
		accountCol.setCellFactory(column -> new AccCollapseCell(model.getAccDisModel().isSingle()));

		secAcctCol.setCellValueFactory(data -> data.getValue().getValue().secAccProperty());

		availableCol.setCellValueFactory(data -> {
			return data.getValue().getValue().isPortDist()
					? data.getValue().getValue().getPortfolio().availableProperty()
					: data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0d)
							: data.getValue().getValue().getAcc().availableProperty();
		});
		availableCol.setCellFactory(column -> new MoneyCell(2));

		canBuyCol.setCellValueFactory(
				data -> data.getValue().getValue().canBuyProperty());
		canBuyCol.setCellFactory(column -> new NumberTreeTableCell());

		canSellCol.setCellValueFactory(
				data -> data.getValue().getValue().canSellProperty());
		canSellCol.setCellFactory(column -> new NumberTreeTableCell());
		canBuyCol.setEditable(false);
		canSellCol.setEditable(false);
		// Repo securities hide the can-buy and can-sell columns.
		model.getAccDisModel().repoProperty().addListener((ob, old, newV) -> {
			canBuyCol.setVisible(!newV);
			canSellCol.setVisible(!newV);
		});

		assetCol.setCellValueFactory(data -> {
			return data.getValue().getValue().isPortDist()
					? data.getValue().getValue().getPortfolio().assetAmtProperty()
					: data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0d)
							: data.getValue().getValue().getAcc().assetAmtProperty();
		});
		assetCol.setCellFactory(column -> new MoneyCell(2));

		weightCol.setCellValueFactory(
				data -> data.getValue().getValue().weightProperty());
		weightCol.setCellFactory(column -> new WeightCell(0));

		amountCol.setCellValueFactory(data -> data.getValue().getValue().countProperty());
		amountCol.setCellFactory(column -> new NumberTreeTableCell());

		// The checkbox cell receives the single flag and the inverse of the active flag.
		checkBoxCol.setCellFactory(
				column -> new PortfolioCheckBoxCell(model.getAccDisModel().isSingle(), !model.getAccDisModel().isActive()));

		portfolioTreeTable.setRoot(model.getAccDisModel().getRoot());
		portfolioTreeTable.setShowRoot(false);

		portfolioTreeTable.sort();
		portfolioTreeTable.refresh();

		portfolioTreeTable.setPlaceholder(new Label());

		// Cells can be edited only while the distribution model is active.
		portfolioTreeTable.editableProperty().bind(model.getAccDisModel().activeProperty());
		availableCol.setEditable(false);
		assetCol.setEditable(false);
		ContextMenu menu = new ContextMenu();
		MenuItem itemCopy = new MenuItem("复制");
		MenuItem itemRefresh = new MenuItem("刷新");
		menu.getItems().add(itemCopy);
		menu.getItems().add(itemRefresh);

		portfolioTreeTable.setContextMenu(menu);
		// Refresh asks the distribution model to reload; copy places the tree on the clipboard as
		// text.
		itemRefresh.setOnAction(event -> {
			refresh();
		});

		itemCopy.setOnAction(event -> {
			copy();
		});

		
		
		// Runs last so subclasses can override or extend the column setup above.
		acctTreeSupplement();
	}

	protected void refresh() {
		model.getAccDisModel().refresh();
	}
	
	protected void acctTreeSupplement(){
		// -----------------------------------------分配方式
		model.countStgProperty().addListener((InvalidationListener) ob -> {
			String stg = model.getCountStg().getRaw();
			if (stg.equals("1") || stg.equals("5")) {
				cmbDist.setDisable(false);
			} else {
				cmbDist.setDisable(true);
			}
		});
		// Replaces the NumberTreeTableCell set in createAcctTree, so can-buy values render as
		// whole numbers and stay blank on security-account rows.
		canBuyCol.setCellFactory(column -> new MoneyCell(0));
		TableUtils.orgnizeClmWidth(portfolioTreeTable);
	}

	/**
	 * Rebinds the price labels to the new item's price unit; with no reference item it leaves
	 * them as they are.
	 */
	protected void onRefChange() {
		if (mktItem.getRefItem() != null) {
			TradeBindings.priceBinding(lbUpLimit.textProperty(), mktItem.upLimitPriceProperty(),
					mktItem.getRefItem().priceUnitProperty());
			TradeBindings.priceBinding(lbDownLimit.textProperty(), mktItem.downLimitPriceProperty(),
					mktItem.getRefItem().priceUnitProperty());
			TradeBindings.priceBinding(lbLatest.textProperty(), mktItem.nowPriceProperty(),
					mktItem.getRefItem().priceUnitProperty());
		}
		// The unit label and lot size are updated even when the ref item is null.
		changeUnit();
	}
	
	/** 代码热键：待该代码行情到达后预设买一价 */
	private volatile String presetBidCode = null;

	/**
	 * In bid/ask price mode the model reprices on every market update. A preset price from the
	 * position event is applied once, when that code's data has arrived, is not cleared and has a
	 * positive first buy price. For example, a preset of a code whose first buy price is 12.30
	 * sets the price to 12.30 and clears the preset.
	 */
	protected void onMktItemChange() {
		if(model.isBidAskPrice()){
			model.setBidAskPrice();
		}
		if (presetBidCode != null && mktItem.getRefItem() != null
				&& presetBidCode.equals(mktItem.getRefItem().getCode()) && !mktItem.isClear()
				&& mktItem.getBuyPrice(0) > 0) {
			presetBidCode = null;
			model.setPrice(mktItem.getBuyPrice(0));
		}
		logger.info("证券代码:"+txtCode.getText()+
				"投组交易进入动态行情变化方法，停牌标志"+mktItem.getStop().getValue());
		// Refreshes the name label now and again shortly after.
		check();
	}

	/**
	 * Updates the button text and style, the capacity label and the model side. The algo radios
	 * are mirrored unless the selected algo's type is 10 or 11.
	 */
	protected void onBSChange(Boolean now) {
		if (now) {
			btnOrder.setText(this.getBuySymbol());
			lbCan.setText("可买");
			CssUtils.addStyleClass(btnOrder, "btnRed");
		} else {
			btnOrder.setText(this.getSellSymbol());
			lbCan.setText("可卖");
			CssUtils.removeStyleClass(btnOrder, "btnRed");
		}
		this.resetLbCan();
		model.setBuy(now);
		if(algoNode.cmbAlgo.getSelectionModel().getSelectedItem().getType()!=10 
					&&algoNode.cmbAlgo.getSelectionModel().getSelectedItem().getType()!=11){
			algoNode.buyRadio.setSelected(now);
			algoNode.sellRadio.setSelected(!now);
		}
		layout();
	}
	
	public void setBuySymbol(String buySymbol){
		this.buySymbol=buySymbol;
		algoNode.setBuySymbol(buySymbol);
	}
	
	public void setSellSymbol(String sellSymbol){
		this.sellSymbol=sellSymbol;
		algoNode.setSellSymbol(sellSymbol);
	}
	
	public String getBuySymbol(){
		return buySymbol;
	}
	
	public String getSellSymbol(){
		return sellSymbol;
	}

	/**
	 * The lot size comes from the ref item's buy unit. The label is cleared first and then set by
	 * type, so a security matching none of the type checks shows no unit.
	 */
	private void changeUnit() {
		lbUnit.setText("");
		if (mktItem.getRefItem() != null) {
			ctrlCount.setUnit(mktItem.getRefItem().getBuyUnit());
		}
		if (model.isBond()) {
			if (model.isSHbond()) {
				lbUnit.setText("手");
			} else {
				lbUnit.setText("张");
			}
		}
		if (model.isStock()) {
			lbUnit.setText("股");
		}
		if (model.isFund()) {
			lbUnit.setText("份");
		}
	}

	/**
	 * Clearing prices before hideShow means a price from the old type never carries into the new
	 * one.
	 */
	protected void onPriceTypeChange() {
			priceSpn.getEditor().clear();
			protectedPriceSpn.getEditor().clear();
			hideShow();
	}

	/**
	 * Shows exactly one sub-type combo: market for "49", limited for "50", bid/ask for "0" and
	 * after-hours for anything else.
	 */
	private void hideShow() {
		if (cmbPriceType.getValue() == null) {
			return;
		}
		if (cmbPriceType.getValue().is("49")) {
			cmbPriceTypeMkt.setVisible(true);
			cmbPriceTypeLimited.setVisible(false);
			cmbPriceTypeBidAsk.setVisible(false);
			cmbPriceTypeAfterHours.setVisible(false);
		} else if (cmbPriceType.getValue().is("50")) {
			cmbPriceTypeLimited.setVisible(true);
			cmbPriceTypeMkt.setVisible(false);
			cmbPriceTypeBidAsk.setVisible(false);
			cmbPriceTypeAfterHours.setVisible(false);
		} else if (cmbPriceType.getValue().is("0")) {
			cmbPriceTypeBidAsk.setVisible(true);
			cmbPriceTypeLimited.setVisible(false);
			cmbPriceTypeMkt.setVisible(false);
			cmbPriceTypeAfterHours.setVisible(false);
		} else {
			cmbPriceTypeBidAsk.setVisible(false);
			cmbPriceTypeLimited.setVisible(false);
			cmbPriceTypeMkt.setVisible(false);
			cmbPriceTypeAfterHours.setVisible(true);
		}
	}

	/**
	 * The new node is ignored; preModel recomputes from the current side.
	 */
	private void onCountStgChange(MxNode now) {
		preModel.onCountStgChange(buyRadio.isSelected());
	}

	/**
	 * On focus loss with text present the name label is revalidated; on focus gain the text is
	 * selected.
	 */
	private void loseFocus(Boolean val) {
		System.err.println("loseFocus " + val);
		System.err.println("length " + txtCode.getText().length());
	
		if (!val && txtCode.getText().length() > 0) {
			check();
		} else if (val) {
			Platform.runLater(() -> txtCode.selectAll());
		}
	}

	/**
	 * 证券代码改变
	 */
	protected void onSecurityChange(TextField txtCode,String newText) {
		this.txtCode.setText(txtCode.getText());
		algoNode.txtCode.setText(txtCode.getText());
		RefItem refItem = null;
		Object obj = txtCode.getUserData();
		if (obj instanceof RefItem)
			refItem = RefItem.class.cast(obj);
		doChange(refItem,newText);
	}
	
	/**
	 * In market mode the model takes the market price until a positive one is obtained. Otherwise
	 * the price is left alone if it is already positive, if the spinner is disabled or if it was
	 * already settled. Failing all of those, the side's default from preModel is used. For
	 * example, a default of 0 leaves priceSettle false, so the next call tries again.
	 */
	protected void setPrePrice(){
		if(model.isMktPrice()&&!priceSettle){
			model.setMktPrice();	
			if(model.getPrice()>0){
				priceSettle = true;
			}
		}else if(model.getPrice()>0){
		}else if(priceSpn.isDisabled()){
		}else if(priceSettle){
		}else{
			model.setPrice(preModel.getDefPrice(buyRadio.isSelected()));
			if(preModel.getDefPrice(buyRadio.isSelected())!=0){
				priceSettle = true;
			}
		}
	}

	/**
	 * Switches the panel to a new security. It keeps a preset only for the same code, sets the
	 * market item's ref, clears price and quantity, adopts the price scale, notifies the model and
	 * preModel, relabels the sides for repo and syncs algoNode. For a valid reference it then
	 * applies the repo rules and a fresh default price.
	 */
	protected void doChange(RefItem refItem,String newText) {
		// A preset survives only when the new ref item has the preset code, so the position
		// event's own onSecurityChange call keeps it.
		if (refItem == null || !refItem.getCode().equals(presetBidCode)) {
			presetBidCode = null;
		}
		model.getMI().setRefItem(refItem);
		quantitySpn.getEditor().clear();
		priceSpn.getEditor().clear();
		if (model.isValidRef()) {
			this.ctrlPrice.setScale(mktItem.getRefItem().getScale());
		}
		this.model.onSecChange();
		this.preModel.onCountStgChange(buyRadio.isSelected());
		if (refItem != null) {
			boolean isRepo = AlgoUtils.isRepo(refItem);
   			// Repo securities relabel the two sides on both tabs.
   			buyRadio.setText(isRepo ? "正回购" : "买");
			sellRadio.setText(isRepo ? "逆回购" : "卖");
			txtCode.setText(refItem.getCode());
			algoNode.buyRadio.setText(isRepo ? "正回购" : "买");
			algoNode.sellRadio.setText(isRepo ? "逆回购" : "卖");
			algoNode.txtCode.setText(refItem.getCode());
		}
		
		// Moves the caret to the end with nothing selected.
		this.txtCode.selectEnd();
		this.txtCode.deselect();
		// The name label is checked only once the typed text reaches the full six characters.
		if (newText.length() >= 6) {
			this.check();
		}

		algoNode.doChange(refItem);
		if (model.isValidRef()) {
			checkRepo();
			priceSettle = false;
			setPrePrice();
		}
	}

	/**
	 * Repo forces the first quantity mode and locks the combo; other types unlock it.
	 */
	protected void checkRepo() {
		if ("REPO".equals(model.getValidRef().getType())) {
			countStg.getSelectionModel().selectFirst();
			countStg.setDisable(true);
		} else {
			countStg.setDisable(false);
		}
		resetLbCan();
	}

	/**
	 * The capacity label text depends on both the side and whether the valid reference is repo.
	 */
	private void resetLbCan() {
		if (model.getValidRef() != null && "REPO".equals(model.getValidRef().getType())) {
			lbCan.setText(buyRadio.isSelected() ? "可正回购" : "可逆回购");
		} else {
			lbCan.setText(buyRadio.isSelected() ? "可买" : "可卖");
		}
	}

	/**
	 * Checks immediately and once more 500 ms later on a one-shot Timer, which cancels itself so
	 * its thread ends; this catches names that arrive after the first check.
	 */
	private void check() {
		checkSecLabel();
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				checkSecLabel();
				timer.cancel();
			}
		};
		timer.schedule(task, 500);// 刷新名字
	}

	private void checkSecLabel() {
		
		// Codes shorter than six characters leave the label unchanged.
		if (this.txtCode.getText().length() < 6){
			return;
		}
		// The ref item is captured before posting, so the FX-thread block judges the item present
		// at call time.
		RefItem ref = mktItem.getRefItem();
		Platform.runLater(() -> {
			// "无效代码" is shown only while the field is unfocused. With focus, a null ref clears
			// the name.
			if (!txtCode.isFocused() && (ref == null || ref.getName().equals("") || model.getValidRef() == null)) {
				lbName.setText(INVALID_CODE);
				lbName.setStyle("-fx-font-size: 12;");
				lbName.setTooltip(null);
			} else if (ref == null) {
				lbName.setText("");
				lbName.setTooltip(null);
				lbName.setStyle("-fx-font-size: 12;");
			} else if (mktItem.getStop().getValue()) {
				lbName.setText(mktItem.getStatus());
				lbName.setTooltip(null);
				lbName.setStyle("-fx-font-size: 12;");
			} else if (ref.isGem()) {
				if (ref.getStatus().contains("上市初期") || ref.getStatus().contains("上市首日")) {
					lbName.setText(ref.getName() + " " + "初");
				} else {
					lbName.setText(ref.getName());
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
				lbName.setTooltip(tooltip);

				lbName.setStyle("-fx-font-size: 12;");
			} else if ("FUND".equals(ref.getType())) {
				BigDecimal down = new BigDecimal(ref.getLimitDownRate());
				BigDecimal up = new BigDecimal(ref.getLimitUpRate());
				if (down.doubleValue() == 0.2 || up.doubleValue() == 0.2) {
					lbName.setText(ref.getName() + "(涨跌20%)");
					lbName.setStyle("-fx-font-size: 10;");
					Tooltip tooltip = new Tooltip();
					tooltip.setText(ref.getName() + "(涨跌20%)");
					lbName.setTooltip(tooltip);
				}
				else {
					lbName.setText(ref.getName());
					lbName.setTooltip(null);
					lbName.setStyle("-fx-font-size: 12;");
				}
			} else {
				lbName.setText(ref.getName());
				lbName.setTooltip(null);
				lbName.setStyle("-fx-font-size: 12;");
			}

			tableMarketBuy.layout();
			tableMarketSell.layout();
	
		});
	}

	/**
	 * Default unit label; changeUnit replaces it once a security is chosen.
	 */
	protected void setPriceUnit() {
		lbUnit.setText("股");
	}

	/**
	 * 验证委托
	 */
	public boolean valid() {
		String tip1 = "请输入有效代码";
		if (!alert.check(model.isValidRef(), AlertType.WARNING, tip1)) {
			return false;
		}

		if (!priceValid()) {
			return false;
		}
		
		

		String tip4 = "未选择证券账号";
		if (!alert.check(model.SelectedNumValid(), AlertType.WARNING, tip4)) {
			return false;
		}

		String tip5 = "交易数量不合法";
		if (!alert.check(model.getCount() >= 0 && model.isCountValid(), AlertType.WARNING,
				tip5)) {
			return false;
		}

		String tip6 = "保护价格需要大于0，小于1万元，请重新输入";
		if (!alert.check(!(model.isStar() && model.isMktPrice())
				|| (model.isStar() && model.getPriceProtected() > 0 && model.getPriceProtected() < 10000),
				AlertType.WARNING, tip6)) {
			return false;
		}
		
		if(model.getValidRef().getType().equals("REPO")) {
			String tip7 = "投组不支持正回购业务";
			if (!alert.check(!(model.isBuy()),AlertType.WARNING, tip7)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * A positive price is required only for limit or after-hours types that are not unlimited.
	 */
	protected boolean priceValid() {
		String tip3 = "未输入价格";
		if (!alert.check(!model.isLimitPrice()
				&& !model.isAfterHoursPrice()
				|| model.isUnlimited() || (model.getPrice() > 0), AlertType.WARNING, tip3)) {
			return false;
		}
		return true;
	}

	/**
	 * One line per valid security account with its investor id and count.
	 */
	protected String getOrderInfo() {
		StringBuilder info = new StringBuilder();
		for (PortfolioAccountDistribution acc : model.validSecAcc()) {
			info.append("\n账号 " + acc.getSecAcc().getInverstorSecId() + "委托数量 " + acc.getCount());
		}
		return info.toString();
	}

	/**
	 * Money cell that leaves security-account rows blank.
	 */
	private class MoneyCell extends EditTreeTableCell<PortfolioAccountDistribution> {

		MoneyCell(int scale) {
			super(scale);
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			PortfolioAccountDistribution accItem = getTreeTableRow().getItem();
			if (!empty && accItem != null && accItem.isIsSecAcc()) {
				this.setText("");
			}
		}
	}

	/**
	 * 权重单元格，仅组合行可编辑并显示
	 */
	private class WeightCell extends EditTreeTableCell<PortfolioAccountDistribution> {
		/**
		 * Scale is passed to EditTreeTableCell.
		 */
		WeightCell(int scale) {
			super(scale);
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty && getTreeTableRow().getItem() != null) {
				// Rebinds on every update because cells are reused across rows; only
				// portfolio-distribution rows stay editable and show a value.
				editableProperty().bind(getTreeTableRow().getItem().portDistProperty());
				if (!getTreeTableRow().getItem().isPortDist()) {
					this.setText("");
				}
			}
		}
	}

	/**
	 * 买 下单 可买明细  数量 价格 
	 */
	@FXML
	public void order() {
		// The model's valid account set is computed before validation runs.
		model.validSecAcc();

		if (!valid()) {
			layout();
			return;
		} 
		
		// For star-board market orders, a protected price above a known up limit needs explicit
		// confirmation; when the up limit is 0 this prompt is skipped.
		if (model.isStar()&&model.isMktPrice()&&mktItem.getUpLimitPrice()>0.0
				&&model.getPriceProtected()>mktItem.getUpLimitPrice()) {
			if (!this.alert.alert(AlertType.CONFIRMATION, "您输入的保护价格大于涨停价格，是否继续委托？")) {
				return;
			}
		}
		if(preModel.isPopBeforeOrder()){
			// The maps are cleared so they describe only this order. For instruct types "1" and
			// "2", each entrust whose portfolio uses the two-step instruction or three-step risk
			// workflow gets appointed-trader settings keyed by fund account.
			model.getFundTraderMap().clear();
			model.getInsExpiredMap().clear();
			try {
				List<CcsSingleEntrust> entrusts = model.getEntrustList(false);
				if ("2".equals(model.getAccDisModel().getInstructType()) || "1".equals(model.getAccDisModel().getInstructType())) {
					for (CcsSingleEntrust en : entrusts) {
						WorkFlowDescriptor workFlow = model.getWorkFlowByPortfolioId(en.getPortfolioId());
						if (workFlow != null
								&& (WorkflowTemplete.TWO_STEP_INST.getId() == workFlow.getId()
										|| (WorkflowTemplete.THREE_STEP_RISK.getId() == workFlow.getId()))) {
							AppointedTraderSetting traderSetting = buildTraderSetting(workFlow);
							traderSetting.setWt(WorkflowTemplete.getWorkflowTemplete(workFlow.getId()));
							model.getFundTraderMap().put(en.getFundAccount(), traderSetting);
						}
					}
				}

				// The dialog runs in execution mode for types "0" and "4" and in instruction mode
				// otherwise. Its warning follows the instruction's frozen flag but is always off
				// for mail. On OK the entered postil goes to the instruction and the model before
				// submitting.
				CcsEntrustConfirmDialog obj = of.create(CcsEntrustConfirmDialog.class);
				if(("0".equals(model.getAccDisModel().getInstructType())||"4".equals(model.getAccDisModel().getInstructType()))){
					obj.setExecution(true);
				}else{
					obj.setIsInstruction(true);
				}
				if(model.getInstruction()!=null){
					obj.setShowWarning(!model.getInstruction().isFrozen());
				}
				if(model.getAccDisModel().isMail()){
					obj.setShowWarning(false);
				}
				obj.setMail(model.getAccDisModel().isMail());
				obj.setBuySymbol(this.getBuySymbol());
				obj.setFundTraderMap(model.getFundTraderMap());
				obj.setInsExpiredMap(model.getInsExpiredMap());
				obj.setInstructionPanelType(model.getAccDisModel().getInstructType());
				obj.setSellSymbol(this.getSellSymbol());
				obj.setRefItem(mktItem.getRefItem());
				obj.setPriceStg(model.getPriceStg());
				obj.setPriceTypeMktStg(model.getPriceTypeMktStg());
				obj.setPriceTypeLimitedStg(model.getPriceTypeLimitedStg());
				obj.setPriceTypeBidAskStg(model.getPriceTypeBidAskStg());
				obj.setUnit(lbUnit.getText());
				obj.setList(entrusts);
				MxDialog dialog = df.create(obj, StringUtils.isEmpty(confirmSymbol)?"下单确认":confirmSymbol);
				if (dialog.launch() == ButtonType.OK) {
					if(model.getInstruction()!=null){
						model.getInstruction().setPostil(obj.getPostil());
					}
					model.setPostil(obj.getPostil());
					
					submitOrder();
				}
			} catch (Exception | MException e) {
				this.alert.alert(AlertType.ERROR, e.getMessage());
				logger.error("下达指令出错", e);
			}
		}else{
			// Without the confirmation preference the order is submitted directly.
			submitOrder();
		}
		layout();
	}
	
	/**
	 * Success and failure messages both go through alert.check gated on the user's order-tips
	 * setting; the quantity reset runs after either outcome.
	 */
	protected void submitOrder(){
		try {
			String result = this.doAction();
			alert.check(!setTips.getOrderTips(), AlertType.INFORMATION, result);
		} catch (MException e) {
			alert.check(!setTips.getOrderTips(), AlertType.ERROR, e.getMessage());
			logger.error("投组下达指令失败", e);
		} catch (Exception e) {
			alert.check(!setTips.getOrderTips(), AlertType.ERROR, "投组下达指令失败" + e.toString());
			logger.error("投组下达指令失败", e);
		}

		clearCountCheck();
	}

	/**
	 * Hook for subclasses to submit differently; returns the message shown to the user.
	 */
	protected String doAction() throws MException {
		return model.submitOrder();
	}

	protected void clearCountCheck() {
		if (preModel.isClearAfterOrder()) {
			clearCountCheckForce();
		}
	}

	/**
	 * Clears only the input of the current mode: count for "1", money for "5" and the per value
	 * for every other mode. It still honours the clear-after-order setting.
	 */
	protected void clearCountCheckForce() {
		if (preModel.isClearAfterOrder()) {
			switch (model.getCountStg().getRaw()) {
			case "1":
				model.setCount(0L);
				break;
			case "5":
				model.setMoney(0d);
				break;
			default:
				model.setCountPer(0d);
				break;
			}
		}
	}

	/**
	 * TAB or ENTER moves focus by price type: limit goes to price, star-board market goes to
	 * protected price and anything else goes to quantity. The event is consumed so default
	 * traversal does not also run.
	 */
	protected void codeKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
			priceSpn.requestFocus();
			preModel.selectTwoOrAllPriceDecimal();
			if (model.isLimitPrice()) {
				priceSpn.requestFocus();
				preModel.selectTwoOrAllPriceDecimal();
			} else if (model.isMktPrice() && model.isStar()) {
				protectedPriceSpn.requestFocus();
			} else {
				quantitySpn.requestFocus();
				quantitySpn.getEditor().selectAll();
			}
			key.consume();
		}
	}

	/**
	 * Focus moves to the input row of the current quantity mode: quantity for "1", the per field
	 * for "2" to "4" and money for "5".
	 */
	private void priceKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
			if (countStg.getValue().getRaw().equals("1")) {
				quantitySpn.requestFocus();
				quantitySpn.getEditor().selectAll();
			} else if (countStg.getValue().getRaw().equals("2")) {
				txtPerCount.requestFocus();
				txtPerCount.selectAll();
			}
			else if (countStg.getValue().getRaw().equals("3")) {
				txtPerCount.requestFocus();
				txtPerCount.selectAll();
			}
			else if (countStg.getValue().getRaw().equals("4")) {
				txtPerCount.requestFocus();
				txtPerCount.selectAll();
			}
			else if (countStg.getValue().getRaw().equals("5")) {
				moneySpn.requestFocus();
				moneySpn.getEditor().selectAll();
			}

			key.consume();
		}
	}

	/**
	 * TAB returns to the code field. ENTER places the order and leaves focus on the price editor,
	 * ready for the next entry.
	 */
	protected void quantityKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode()) {
			txtCode.requestFocus();
			txtCode.selectAll();
			key.consume();
		} else if (KeyCode.ENTER == key.getCode()) {
			priceSpn.requestFocus();
			order();
			preModel.selectTwoOrAllPriceDecimal();
			key.consume();
		}
	}
	
	/**
	 * Listens on key release, so TAB from the combo returns focus to the code field.
	 */
	private void cmbStgKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode()) {
			txtCode.requestFocus();
			key.consume();
		}
	}

	/**
	 * Routes the clicked level's price to whichever tab is selected and always returns false to
	 * TableUtils.beforeClick.
	 */
	protected boolean onMktItemClicked(HandicapInfo now) {
		if (this.tabNormal.isSelected()) {
			setPrice(now.getPrice());
		} else{
			algoNode.setPrice(now.getPrice());
		} 
		return false;
	}

	 protected void clearSelection() {
		tableMarketBuy.getSelectionModel().clearSelection();
		tableMarketSell.getSelectionModel().clearSelection();
	}

	/**
	 * On the algo tab the price goes to algoNode. Otherwise a positive price is applied only for
	 * limit or after-hours types that are not unlimited, market and bid/ask types ignore it, and
	 * any other case clears the editor; for example, a price of 0 in limit mode clears it.
	 */
	public void setPrice(double price) {
		if (tabAlgo.isSelected()) {
			algoNode.setPrice(price);
			return;
		}
		if ((model.isLimitPrice()||model.isAfterHoursPrice()) && !model.isUnlimited() && price > 0) {
			priceSpn.getValueFactory().setValue(price);
			model.setPrice(price);
		} else if (model.isMktPrice() || model.isBidAskPrice()){
			return;
		}
		else{
			priceSpn.getEditor().setText("");
		}
	}

	/**
	 * Builds tab-separated text with a header row from the column titles, then one row per
	 * portfolio, per account beneath it and per security account beneath that, and places it on
	 * the system clipboard.
	 */
	protected void copy() {
		StringBuilder clipboardString = new StringBuilder();
		clipboardString.append(portfolioCol.getText() + "\t"
				+ accountCol.getText() + "\t"
				+ secAcctCol.getText() + "\t"
				+ availableCol.getText() + "\t"
				+ assetCol.getText() + "\t"
				+ weightCol.getText() + "\t"
				+ amountCol.getText() + "\t"
				+ canBuyCol.getText() + "\t" 
				+ canSellCol.getText() + "\t"
				+ '\n');
		for (TreeItem<PortfolioAccountDistribution> item : model.getAccDisModel().getRoot().getChildren()) {
			PortfolioAccountDistribution portfDis = item.getValue();
			clipboardString.append(portfDis.getPortfolio() + "\t"
					+ "\t" + "\t"
					+ portfDis.getPortfolio().getAvailable() + "\t"
					+ portfDis.getPortfolio().getAssetAmt() + "\t"
					+ portfDis.getWeight() + "\t"
					+ portfDis.getCount() + "\t"
					+ portfDis.getCanBuy() + "\t"
					+ portfDis.getCanSell() + "\t" + '\n');
			for (TreeItem<PortfolioAccountDistribution> subItem : item.getChildren()) {
				PortfolioAccountDistribution accDis = subItem.getValue();
				clipboardString.append('\t' + "" + accDis.getAcc() + "\t"
						+ "" + "\t"
						+ accDis.getAcc().getAvailable() + "\t"
						+ accDis.getAcc().getAssetAmt() + "\t"
						+ (!(accDis.getWeight() != 0) ? "" : 0) + "\t"
						+ accDis.getCount() + "\t"
						+ accDis.getCanBuy() + "\t"
						+ accDis.getCanSell() + "\t" + '\n'
				);
				for (TreeItem<PortfolioAccountDistribution> secItem : subItem.getChildren()) {
					PortfolioAccountDistribution secAccDis = secItem.getValue();
					clipboardString.append('\t' + "\t" + secAccDis.getSecAcc() + "\t"
							+ "" + "\t"
							+ (!(secAccDis.getWeight() != 0) ? "" : 0) + "\t"
							+ secAccDis.getCount() + "\t" + '\n'
							);
				}
			}
		}
		ClipboardContent content = new ClipboardContent();
		content.putString(clipboardString.toString());
		Clipboard.getSystemClipboard().setContent(content);
	}

	public TreeTableView<PortfolioAccountDistribution> getAccTreeTable() {
		return portfolioTreeTable;
	}
	
	
	/**
	 * When no FXML is found for the concrete class, it looks next to LoadPartModel for a file
	 * named after the direct superclass. For example, a subclass of this part finds
	 * InstructionPortfolioBasePart.fxml.
	 */
	@Override
	protected URL getFXMLLocation(){
		
		URL url = super.getFXMLLocation();
		//获取不到时，按父类名到LoadPartModel所在包下查找
		if (url == null) {
			url = load.getClass().getResource(this.getClass().getSuperclass().getSimpleName()+".fxml");
		}
		return url;
	}

	/**
	 * Links preModel, this part and the model, then loads the user settings; a failure is reported
	 * on the FX thread and setup continues with whatever preModel already holds.
	 */
	public void initUserPre() {
		preModel.setType("6", "200052");
		preModel.setPart(this);
		model.setPreModel(preModel);
		try {
			  preModel.doSet();
		} catch (MException e) {
			Platform.runLater(
					() -> this.alert.alert(AlertType.ERROR, "查询用户设置失败"));
			
		}
	}
	
	public Spinner<Double> getPriceSpn() {
		return priceSpn;
	}
	
	public Spinner<Integer> getQuantitySpn() {
		return quantitySpn;
	}
	
	public Spinner<Double> getMoneySpn() {
		return moneySpn;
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

	public Label getLbAmountOne() {
		return lbAmountOne;
	}

	public Label getLbAmountTwo() {
		return lbAmountTwo;
	}

	public Label getLbAmountThree() {
		return lbAmountThree;
	}

	public Label getLbAmountFour() {
		return lbAmountFour;
	}

	public Label getLbTotalOne() {
		return lbTotalOne;
	}

	public Label getLbTotalTwo() {
		return lbTotalTwo;
	}

	public Label getLbTotalThree() {
		return lbTotalThree;
	}

	public Label getLbTotalFour() {
		return lbTotalFour;
	}

	public Label getLbCanbuyOne() {
		return lbCanbuyOne;
	}

	public Label getLbCanbuyTwo() {
		return lbCanbuyTwo;
	}

	public Label getLbCanbuyThree() {
		return lbCanbuyThree;
	}

	public Label getLbCanbuyFour() {
		return lbCanbuyFour;
	}

	public Label getLbCansellOne() {
		return lbCansellOne;
	}

	public Label getLbCansellTwo() {
		return lbCansellTwo;
	}

	public Label getLbCansellThree() {
		return lbCansellThree;
	}

	public Label getLbCansellFour() {
		return lbCansellFour;
	}

	/**
	 * Returns the combo's current node, which may be null.
	 */
	public MxNode getCountStg() {
		return countStg.getValue();
	}
	
	public void setCount(Long buyQuantity) {
		model.setCount(buyQuantity);
	}
	
	public void setMoney(Double value){
		model.setMoney(value);
	}
	
	public void setCountPer(Double value){
		model.setCountPer(value);
	}
	
	public MarketItem getMarketItem(){
		return mktItem;
	}
	
	/**
	 * Forwards the slicing flag and size to the model.
	 */
	public void  setAutoSlice(boolean slice,long size){
		model.setAutoSlice(slice);
		model.setSliceSize(size);
	}

	public RefItem getValidRef()
	{
		return model.getValidRef();
	}

	/**
	 * Sets the confirmation dialog title used by order.
	 */
	protected void setDialogSymbol(String symbol) {
		this.confirmSymbol = symbol;
	}
	
	public boolean getActiveFlag(){
		return model.getAccDisModel().isActive();
	}
	
	public InstructionPortfolioBaseModel getInstructionPortfolioBaseModel(){
		return model;
	}

	public Spinner<Double> getProtectedPriceSpn() {
		return protectedPriceSpn;
	}
	
	/**
	 * Looks up the users of the posts in the workflow's last step for the current party and
	 * records them with their ids. If the post list is empty or the query fails, which is logged,
	 * the setting is returned without users.
	 */
	private AppointedTraderSetting buildTraderSetting(WorkFlowDescriptor workFlow) {
		AppointedTraderSetting traderSettings = new AppointedTraderSetting();
		List<String> postIds = workFlow.getSteps().get(workFlow.getSteps().size() - 1).getObjIds();// 最后一步的岗位id
		if (postIds != null && !postIds.isEmpty()) {
			List<User> users = null;
			try {
				users = postMng.getUserList(postIds, baseApi.getPartyId(), true);
			} catch (MException e) {
				logger.error("根据职位id，查询其所有用户出错：", e);
			}
			if (users != null && !users.isEmpty()) {
				traderSettings.setUsers(users);
				for (User user : users) {
					traderSettings.getAppointedTraderIds().add(user.getId());
				}
			}
		}
		return traderSettings;

	}
}
