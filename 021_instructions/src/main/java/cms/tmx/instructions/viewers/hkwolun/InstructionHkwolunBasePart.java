/*
 * Runs a JavaFX panel for entering trade instructions on SHSC and SZSC codes. The user picks a
 * market, a code, a side, a price type and a count strategy, and the panel feeds the
 * account-distribution tree of InstructionHkwolunBaseModel and submits through it. A code change
 * from either the normal tab's field or the algorithm tab's field goes through onSecurityChange
 * and doChange, which load the MarketItem's reference item and clear the price and quantity
 * inputs. MarketItem changes are handled on the FX thread by onMktItemChange, and unfinished
 * orders, grouped by security id, are summed into the handicap tables' order column. initialize
 * must run before anything else because it wires every listener and subscription that close later
 * removes.
 */
package cms.tmx.instructions.viewers.hkwolun;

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
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.User;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.instruction.AppointedTraderSetting;
import cms.tmx.instructions.models.regular.InstructionCcsBaseModel;
import cms.tmx.instructions.models.regular.InstructionHkwolunBaseModel;
import cms.tmx.instructions.models.regular.UserPreCtrlHkwolun;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.models.PostMngServiceImpl;
import cms.tmx.query.current.models.HkwolunUnfinishedOrderModel;
import cms.tmx.rights.IUiRightService;
import cms.tmx.trade.api.ITradeModel;
import cms.tmx.trade.api.ITradePart;
import cms.tmx.trade.entrust.CcsSingleEntrust;
import cms.tmx.trade.utils.TradeAcctCountFilter;
import cms.tmx.trade.views.CcsEntrustConfirmDialog;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;

import cmx.tmx.data.IRefDataMng;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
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
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Subclasses customise the panel through hooks such as isAutotrophy, offerWayDisableBind,
 * setPriceUnit, priceDisableBind, acctTreeSupplement and doAction. getFXMLLocation falls back to
 * an FXML file named after the runtime class's superclass, so a direct subclass with no FXML of
 * its own reuses this class's layout.
 */
public class InstructionHkwolunBasePart extends MxPart implements ITradePart {
	@FXML
	protected HBox hboxAlgo;

	/**
	 * Injected algorithm-tab node. initialize gives it the same ccsModel and appends its content
	 * to hboxAlgo, and several handlers read or drive its code field, side radios and price
	 * controls.
	 */
	@Inject
	public AlgoNodeHkwolunInstruction algoNode;

	@FXML
	protected TabPane tabPane;
	@FXML
	protected Tab tabNormal, tabAlgo;

	/**
	 * Row-label columns for the handicap tables. Their text is computed from each row's position
	 * in the table, not from a HandicapInfo property.
	 */
	@FXML
	private TableColumn<String, String> indexBuy, indexSell;
	/**
	 * The two market boxes share one item list, and their values are bound bidirectionally in
	 * initControls, so a market picked on either tab shows on both.
	 */
	@FXML
	protected ComboBox<MxNode> cmbMarket, cmbAlgoMkt;
	@FXML
	protected ComboBox<MxNode> cmbOfferWay;
	
	@FXML
	protected TextField txtCode;
	@FXML
	protected GridPane gridPanel;
	@FXML
	private Label lbName;
	@FXML
	protected Label lbSide;
	@FXML
	protected RadioButton buyRadio;
	@FXML
	protected RadioButton sellRadio;
	@FXML
	protected StackPane stkPaneCommon;
	@FXML
	protected ComboBox<MxNode> countStg; // 委托数量策略
	@FXML
	protected ComboBox<MxNode> cmbPriceType; // 价格类型
	@FXML
	protected ComboBox<MxNode> cmbPriceTypeLimited; // 限价类
	@FXML
	protected ComboBox<MxNode> cmbPriceTypeMkt; // 市价类
	@FXML
	protected ComboBox<MxNode> cmbPriceTypeBidAsk; // 买一、卖一类
	@FXML
	protected ComboBox<MxNode> cmbPriceTypeAfterHours; // 盘后定价
	@FXML
	protected Spinner<Double> priceSpn; // 委托价格
	@FXML
	protected Spinner<Double> protectedPriceSpn; // 保护价格
	@FXML
	protected Label lbUnit; // 委托变量单位
	@FXML
	protected Spinner<Integer> quantitySpn; // 委托数量
	@FXML
	private Label lbPer;
	@FXML
	private Label lbPerSymbol;
	@FXML
	private TextField txtPerCount; // 委托百分比
	@FXML
	protected Spinner<Double> moneySpn; // 委托金额

	@FXML
	private Label lbRate;
	@FXML
	protected Label lbOfferPrice;
	@FXML
	private Label lbOfferCount;
	@FXML
	private Label lbInitAmt, lbPosAmt, lbRateWay, lbExchangeRate;
	@FXML
	protected Label lbLatest;
	@FXML
	protected ComboBox<MxNode> cmbDist;
	@FXML
	protected TreeTableView<CcsAccountDistribution> acctTreeTable;
	@FXML
	private TreeTableColumn<CcsAccountDistribution, Boolean> checkBoxCol;
	@FXML
	private TreeTableColumn<CcsAccountDistribution, CcsFundAccount> accountCol;
	@FXML
	private TreeTableColumn<CcsAccountDistribution, SecAccount> secAcctCol;
	@FXML
	protected TreeTableColumn<CcsAccountDistribution, Number> availableCol;
	@FXML
	private TreeTableColumn<CcsAccountDistribution, Number> assetCol;
	@FXML
	private TreeTableColumn<CcsAccountDistribution, Number> weightCol;
	@FXML
	private TreeTableColumn<CcsAccountDistribution, Number> amountCol;
	@FXML
	protected TreeTableColumn<CcsAccountDistribution, Number> canBuyCol;
	@FXML
	protected TreeTableColumn<CcsAccountDistribution, Number> canSellCol;
	@FXML
	protected TreeTableColumn<CcsAccountDistribution, String> productCol;

	@FXML
	private Label lbCountOne, lbCountTwo, lbCountThree, lbCountFour;
	@FXML
	private Label lbAmountOne, lbAmountTwo, lbAmountThree, lbAmountFour;
	@FXML
	private Label lbTotalOne, lbTotalTwo, lbTotalThree, lbTotalFour;
	@FXML
	private Label lbCanbuyOne, lbCanbuyTwo, lbCanbuyThree, lbCanbuyFour;
	@FXML
	private Label lbCansellOne, lbCansellTwo, lbCansellThree, lbCansellFour;

	@FXML
	private HBox hboxCounts; // 按手
	@FXML
	private Label priceMag, amtMag, qtyMag; // 价格、金额、委托数量量级显示文字
	@FXML
	private HBox hboxPer; // 按比
	@FXML
	private HBox hboxMoney; // 按额
	@FXML
	private HBox hboxCommAmount; // 委托金额
	@FXML
	private HBox hboxTotalAsset; // 总资产
	@FXML
	private HBox hboxCanbuy;
	@FXML
	private HBox hboxCansell;

	@FXML
	private TableView<HandicapInfo> tableMarketSell;
	@FXML
	private javafx.scene.control.TableColumn<HandicapInfo, String> mktSellPrice;
	@FXML
	private javafx.scene.control.TableColumn<HandicapInfo, Number> colSellCount;
	@FXML
	private javafx.scene.control.TableColumn<HandicapInfo, Number> colSellOrder;
	@FXML
	private javafx.scene.control.TableColumn<HandicapInfo, Number> colBuyOrder;
	@SuppressWarnings("rawtypes")
	@FXML
	private TableView<HandicapInfo> tableMarketBuy;
	@FXML
	private javafx.scene.control.TableColumn<HandicapInfo, String> mktBuyPrice;
	@FXML
	private javafx.scene.control.TableColumn<HandicapInfo, Number> colBuyCount;

	//自营
	@FXML
	private TreeTableColumn<CcsAccountDistribution, String> accntNameCol;
	@FXML
	private TreeTableColumn<CcsAccountDistribution, Number> posiCapitalCol;
	@FXML
	private TreeTableColumn<CcsAccountDistribution, Number> buyCostCol;
	@FXML
	private TreeTableColumn<CcsAccountDistribution, Number> floatPlCol;
	@FXML
	private TreeTableColumn<CcsAccountDistribution, Number> realPlCol;
	@FXML
	private TreeTableColumn<CcsAccountDistribution, Number> totalPlCol;
	
	@FXML
	private HBox hbSum;
	@FXML
	private Label lbNum;
	@FXML
	private Label lbPosiAmt;
	@FXML
	private Label lbPosiCapital;
	@FXML
	private Label lbFloatPL;
	@FXML
	private Label lbRealPl;
	@FXML
	private Label lbTotalPl;
	
	
	@FXML
	protected Label lbCan;
	@FXML
	protected Label lbCanCount;
	@FXML
	protected Button btnOrder;
	@FXML
	private ComboBox<MxNode> cmbAccFilter;
	@FXML
	private HBox hBoxPartlyAccCount;
	@FXML
	private Label lbSecAccCount;
	@FXML
	private TextField textAccCount;
	@FXML
	private TextField txtSearch;
	@FXML
	protected CheckBox checkBoxModify;
	@FXML
	protected HBox hboxProtectedPrice;
	
	/** 买卖单选组 */
	private ToggleGroup group = new ToggleGroup();

	@Inject
	@Named(MxDict.CORE_EVENT)
	protected MEvent eCore;
	@Inject
	protected IRefDataMng refMng;
	@Inject
	protected MEventService es;
	@Inject
	protected MxAlert alert;
	@Inject
	protected MObjFactory of;

	@Inject
	protected InstructionHkwolunBaseModel ccsModel; // 指令委托界面模型类
	@Inject
	protected UserPreCtrlHkwolun preModel; // 用户偏好模型类
	@Inject
	protected DialogFactory df;
	@Inject
	protected UserPreOrderTips setTips; // 弹窗设置
	@Inject
	protected IUIService uiService;
	@Inject
	private PostMngServiceImpl postMng; // 查询所有职位对应的用户对象（处理工作审批节点）
	@Inject
	private IBaseApi baseApi;
	@Inject
	private IFundAccountService fundService;
	@Inject
	private IUiRightService right;

	/**
	 * Package-visible CSS pseudo-classes; a stylesheet must use these exact names as selectors.
	 */
	static final PseudoClass pcMxSelected = PseudoClass.getPseudoClass("mselected");
	static final PseudoClass LEAF = PseudoClass.getPseudoClass("treeLeaf");
	static final PseudoClass NOT_LEAF = PseudoClass.getPseudoClass("treeNotLeaf");
	private static final String INVALID_CODE = "无效代码";
	/**
	 * The model's MarketItem, taken from ccsModel.getMI() in initialize. It is null before that,
	 * so every listener and table factory that reads it is set up only after the assignment.
	 */
	protected MarketItem mktItem;

	private SecConverter secCvt;
	/**
	 * Prefix for the confirmation dialog title and the submit result messages. When it is empty
	 * the dialog title falls back to the fixed 下单确认 text.
	 */
	protected String confirmSymbol = "";
	/**
	 * doChange resets this to false for each valid code so that setPrePrice can fill a price once.
	 * It becomes true only when the price that was filled is nonzero.
	 */
	protected boolean priceSettle = false; // 价格是否已经被手动或默认赋值
	@SuppressWarnings("rawtypes")
	@Inject
	private HkwolunUnfinishedOrderModel unfinishedModel;
	@Inject
	private ExecutorService exe;
	/**
	 * Unfinished orders keyed by their instrument's sec id. The map is rebuilt by listenerUnfinish
	 * and read by MonitOnRefChange, using the displayed code as the key.
	 */
	protected Map<String, List<CcsOrder>> map;

	/** 处理未结委托监听 */
	@SuppressWarnings("unchecked")
	private InvalidationListener listenerUnfinish = ob -> Platform.runLater(() -> {
		// The work runs inside runLater, so the grouping and the handicap order counts change on
		// the same FX thread that renders the tables.
		@SuppressWarnings("rawtypes")
		List<CcsOrder> list = (List<CcsOrder>) unfinishedModel.getList();
		// Groups the whole unfinished list by security. For example, three orders on codes A, A
		// and B give A -> [o1, o2] and B -> [o3].
		map = list.stream().collect(Collectors.groupingBy(t -> t.getInstrument().getSecId()));
		MonitOnRefChange();
	});

	/**
	 * A fund-account change only re-lays out the account tree; the cell values come from bound
	 * properties.
	 */
	private InvalidationListener lstnFundService = ob -> Platform
			.runLater(() -> acctTreeTable.layout());

	/**
	 * Price spinner control. doChange and onMktItemChange replace its scale, and onMktItemChange
	 * also replaces its unit, from the loaded security's RefItem.
	 */
	@SuppressWarnings("meye.tooManyArgs")
	protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 3);
	/**
	 * Count spinner control. changeUnit resets its step unit from the security's buy unit on each
	 * reference change.
	 */
	protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 9, 100);
	protected DoubleSpinnerCtrl ctrlMoney = new DoubleSpinnerCtrl(true, 12, 2);
	/**
	 * Suggestion source shared by both code fields. It is refilled with the selected market's
	 * items whenever the market or the reference data changes.
	 */
	protected SecSuggest spCode = new SecSuggest();
	/**
	 * Both completions are created in initControls. hSetPst ignores events until both exist.
	 */
	protected AutoCompletion<RefItem> autoCompletionNormal;
	protected AutoCompletion<RefItem> autoCompletionAlgo;
	/** 代码发送热键 */
	private MEventHandler hSetPst = event -> {
		// Instruction types "3" and "4" ignore the code hotkey entirely.
		if ("3".equals(ccsModel.getAccDisModel().getInstructType())
				|| "4".equals(ccsModel.getAccDisModel().getInstructType())) {
			return;
		}
		// Hotkey events that arrive before initControls has created both completions are dropped.
		if (autoCompletionAlgo == null || autoCompletionNormal == null) {
			return;
		}
		String market = event.getStr(MxDict.T_MARKET);
		// Only SHSC and SZSC codes are accepted; any other market leaves the panel untouched.
		if (!"SHSC".equals(market) && !"SZSC".equals(market)) {
			return;
		}
		// A fresh node from the same dictionary is given the event's raw market and set as the
		// value. If this changes the selection, the market listener clears the code field, which
		// is why the code text is written only after this step.
		MxNode node = MxNodeFactory.create("hkwolun_market_code", "SHSC");
		node.setRaw(event.getStr(MxDict.T_MARKET));
		cmbMarket.setValue(node);
		String secCode = event.getStr(MxDict.SEC_CODE);
		txtCode.setText(secCode);
		// The RefItem is stored as the field's user data because onSecurityChange takes the
		// security from the user data, not from the text.
		RefItem item = refMng.getItem("STOCK" + market, market, secCode);
		txtCode.setUserData(item);
		ccsModel.setPstAcct(event.getStr(MxDict.SEC_ACCOUNT), event.getStr(MxDict.T_MARKET));
		sellRadio.setSelected(event.getBool(MxDict.SIDE_SELL));
		// The code is routed through whichever tab is showing, so that tab's field and completion
		// drive the change. onSecurityChange then copies the text into the other tab's field.
		if (tabAlgo.isSelected()) {
			autoCompletionAlgo.setChange(secCode);
			onSecurityChange(algoNode.getTxtCode(), secCode);
		} else {
			autoCompletionNormal.setChange(secCode);
			onSecurityChange(txtCode, secCode);
		}
		// The count is set after the security change because doChange clears the quantity editor;
		// setting it earlier would be wiped.
		ccsModel.setCount(event.getLong(MxDict.COUNT));

		// The price is preset from the first buy level of this code once its handicap has
		// arrived, in onMktItemChange.
		presetBidCode = secCode;
	};

	/** 代码热键：待该代码行情到达后预设买一价 */
	private volatile String presetBidCode = null;

	/**
	 * Replaces spCode's suggestions with the items of the selected market, using SHSC when nothing
	 * is selected. It runs on every reference-data change, and initControls also calls it once to
	 * seed the suggestions.
	 */
	private InvalidationListener listener = ob -> {
		MxNode node = cmbMarket.getSelectionModel().getSelectedItem();
		String market = node == null ? "SHSC" : node.getRaw();
		Collection<RefItem> list = refMng.getItems("STOCK" + market);
		spCode.setAllSuggestions(list);
	};

	/**
	 * Shows the ask rate when buying and the bid rate when selling, matching onBSChange. It does
	 * nothing while the model has no valid reference.
	 */
	private InvalidationListener lstnHkRate = ob -> Platform.runLater(() -> {
		if (ccsModel.isValidRef()) {
			String rate = buyRadio.isSelected() ? RefItem.getAskRate() : RefItem.getBidRate();
			lbExchangeRate.setText(rate);
		}
	});

	/** 这是 tab 导致的变化 */
	protected boolean tabChange = false;
	/**
	 * Texts for the order button and the confirmation dialog's side labels. Subclasses replace
	 * them through the setters below.
	 */
	private String buySymbol = "买入";
	private String sellSymbol = "卖出";

	/**
	 * For a non-empty changed list, the first item's siblings decide whether the parent stays
	 * selected; see doCheckChildrenSelected.
	 */
	ListChangeListener<TreeItem<CcsAccountDistribution>> lst = ob -> {
		if (ob.getList().size() != 0) {
			doCheckChildrenSelected(ob.getList().get(0));
		}
	};

	/**
	 * Refreshes the tree table when a node expands or collapses, so reused cells such as MoneyCell
	 * re-evaluate which row they show.
	 */
	ChangeListener<Boolean> expandLst = (ob, old, newV) -> acctTreeTable.refresh();

	/** 账户选择框 */
	private Callback<TreeTableColumn<CcsAccountDistribution, Boolean>, TreeTableCell<CcsAccountDistribution, Boolean>> checkBoxFactory = col -> new InstructionHkwolunBasePartCheckBoxCell(this);
	
	/**
	 * Only its class is used, as the anchor for resolving the fallback FXML resource in
	 * getFXMLLocation.
	 */
	@Inject
	protected LoadPartModel load;
	
	/**
	 * Empty injectable constructor. All control setup happens in initialize, after FXML injection.
	 */
	@Inject
	public InstructionHkwolunBasePart() {
		
	}

	/**
	 * Attaches listenerUnfinish to both the market item and the unfinished-order model, then
	 * queues the first unfinished-order query on the executor behind a 15-second sleep. If the
	 * sleep is interrupted, the error is logged and the query still runs. mktItem must already be
	 * set, so initialize calls this right after getMI.
	 */
	public void initListenerUnfinish() {
		mktItem.changedProperty().addListener(listenerUnfinish);
		unfinishedModel.changedProperty().addListener(listenerUnfinish);
		// 延迟查询未结委托
		exe.execute(() -> {
			try {
				Thread.sleep(15000);
			} catch (InterruptedException e) {
				logger.error("初始化交易面板查询委托失败", e);
			}
			unfinishedModel.query();
		});
	}

	/**
	 * Recomputes the order column of every buy and sell level for the displayed code. Each level
	 * is reset to zero, and the remaining quantity (order qty minus cum qty) of every unfinished
	 * order at exactly that level's price is added. For example, an order of 500 with 200 filled
	 * and an order of 300 with none filled, both at 10.05, give that level 300 + 300 = 600.
	 * Nothing happens when the field text differs from the market item's code or that code is
	 * empty.
	 */
	private void MonitOnRefChange() {
		if (mktItem.getRefItem() != null && txtCode.getText().equals(mktItem.getRefItem().getCode())
				&& !mktItem.getRefItem().getCode().isEmpty()) {
			List<CcsOrder> orders = map.get(mktItem.getRefItem().getCode());
			for (HandicapInfo info : mktItem.getListSellHandicap()) {
				info.setOrder(0);
				// The reset comes before the empty check, so a code that no longer has unfinished
				// orders loses the counts left over from earlier.
				if (orders == null || orders.isEmpty()) {
					continue;
				}
				for (CcsOrder item : orders) {
					if (item.getPrice() == info.getPrice()) {
						int count = info.getOrder() + item.getOrderQty() - item.getCumQty();
						info.setOrder(count);
					}
				}
			}
			for (HandicapInfo info : mktItem.getListBuyHandicap()) {
				info.setOrder(0);
				if (orders == null || orders.isEmpty()) {
					continue;
				}
				for (CcsOrder item : orders) {
					if (item.getPrice() == info.getPrice()) {
						int count = info.getOrder() + item.getOrderQty() - item.getCumQty();
						info.setOrder(count);
					}
				}
			}
			return;
		}
	}

	/**
	 * No-op; a subclass may override it.
	 */
	public void onShowEvent(MEvent event) {
	}

	/**
	 * Removes the listeners added in initialize and initListenerUnfinish, and the hotkey
	 * subscription, so the reference, fund, unfinished-order and event services stop calling into
	 * this panel after it is disposed.
	 */
	@PreDestroy
	private void close() {
		refMng.changedProperty().removeListener(listener);
		refMng.changedHkRateProperty().removeListener(lstnHkRate);
		mktItem.changedProperty().removeListener(listenerUnfinish);
		unfinishedModel.changedProperty().removeListener(listenerUnfinish);
		fundService.changedProperty().removeListener(lstnFundService);
		es.unSubscribe(MxDict.TRADE_PANEL_SET_CODE, hSetPst);
	}

	/**
	 * The order of these steps matters. The algorithm node gets the model first. mktItem must be
	 * taken from the model before initListenerUnfinish and the table builders read it. User
	 * preferences load before the controls are bound. The hotkey subscription comes near the end,
	 * after the controls exist. MarketItem changes are passed to the FX thread with runLater
	 * before they touch any control.
	 */
	@FXML
	public void initialize() { // 交易面板初始化
		this.algoNode.setBaseModel(ccsModel);
		mktItem = ccsModel.getMI();
		initListenerUnfinish();
		mktItem.refItemProperty().addListener((InvalidationListener) ob -> Platform.runLater(() -> onRefChange()));
		mktItem.changedProperty().addListener((InvalidationListener) ob -> Platform.runLater(() -> onMktItemChange()));
		refMng.changedProperty().addListener(listener);
		refMng.changedHkRateProperty().addListener(lstnHkRate);
		initUserPre();
		initControls();
		createMarketTable();
		createAcctTree();
		fundService.changedProperty().addListener(lstnFundService);
		
		es.subscribe(MxDict.TRADE_PANEL_SET_CODE, hSetPst);
		hboxAlgo.getChildren().add(algoNode.getContent());
	}

	/** 控件事件初始化 */
	protected void initControls() {
		// Without the algorithm right, the algorithm tab is disabled and its title is blanked
		// rather than removed.
		boolean authority = right
				.registerCheck(new String[] { "cms.tmx.instructions.part.hkwolun.regular.algo" });
		if (!authority) {
			tabAlgo.setDisable(true);
			tabAlgo.setText("");
		}
		// The model's normal flag follows the normal tab's selection in one direction only.
		ccsModel.normalProperty().bind(tabNormal.selectedProperty());
		/** 普通、算法页签切换 */
		tabNormal.selectedProperty().addListener((ob, old, now) -> {
			// Marks the next completion change as caused by the tab switch. Copying the code
			// between fields fires a completion change, and the completion listeners below swallow
			// exactly one such change so onSecurityChange is not run again.
			tabChange = true;
			// Leaving the normal tab focuses the algorithm code field with the caret at the end,
			// syncs the algorithm side, and pushes the normal tab's code into the algorithm
			// completion.
			if (!now) {
				algoNode.txtCode.requestFocus();
				algoNode.txtCode.selectEnd();
				algoNode.txtCode.deselect();
				algoNode.onBSChange(algoNode.buyRadio.isSelected());
				autoCompletionAlgo.setChange(txtCode.getText());
			} else {
				buyRadio.setSelected(algoNode.buyRadio.isSelected());
				sellRadio.setSelected(!algoNode.buyRadio.isSelected());
				autoCompletionNormal.setChange(algoNode.getTxtCode().getText());
			}
		});

		// One converter from the factory is shared by both code completions.
		secCvt = of.create(SecConverter.class);
		autoCompletionNormal = Search.bindAutoCompletion(txtCode, spCode, secCvt);
		// Runs on the FX thread. A change caused by a tab switch only clears the flag. Otherwise
		// this field's RefItem user data is copied to the algorithm field before onSecurityChange
		// reads it, and the tables are refreshed so their cells pick up the new market item.
		autoCompletionNormal.changedProperty().addListener((ob, oldV, newV) -> Platform.runLater(() -> {
			if (tabChange) {
				tabChange = false;
				return;
			}
			algoNode.getTxtCode().setUserData(txtCode.getUserData());
			onSecurityChange(txtCode, newV);
			tableMarketBuy.refresh();
			tableMarketSell.refresh();
			acctTreeTable.refresh();
			layout();
		}));

		// Mirror of the normal-tab listener: the algorithm field's user data is copied to txtCode
		// before the change is processed.
		autoCompletionAlgo = Search.bindAutoCompletion(algoNode.getTxtCode(), spCode, secCvt);
		autoCompletionAlgo.changedProperty().addListener((ob, oldV, newV) -> Platform.runLater(() -> {
			if (tabChange) {
				tabChange = false;
				return;
			}
			txtCode.setUserData(algoNode.getTxtCode().getUserData());
			onSecurityChange(algoNode.getTxtCode(), newV);
			tableMarketBuy.refresh();
			tableMarketSell.refresh();
			acctTreeTable.refresh();
			layout();
		}));
		// 获得市场数据源
		MxNode node = MxNodeFactory.create("hkwolun_market_code", "SHSC");
		// Both boxes share the item list from the hkwolun_market_code dictionary, and SHSC is
		// selected first.
		cmbMarket.setItems(node.getNodes());
		cmbMarket.setValue(node);
		cmbAlgoMkt.setItems(node.getNodes());
		cmbAlgoMkt.valueProperty().bindBidirectional(cmbMarket.valueProperty());

		// Seeds the suggestions for the initial market, because the reference-data listener fires
		// only on later changes.
		listener.invalidated(null);

		// Switching market replaces the suggestions and clears the code text and its RefItem. It
		// then runs onSecurityChange with empty text, so the market item, labels and inputs reset.
		cmbMarket.getSelectionModel().selectedItemProperty().addListener((ob, old, now) -> {
			if (now != null) {
				spCode.setAllSuggestions(refMng.getItems("STOCK" + now.getRaw()));
				txtCode.clear();
				txtCode.setUserData(null);
				onSecurityChange(txtCode, "");
			}
		});

		// 委托方式
		cmbOfferWay.setItems(ccsModel.getOfferWay().getNodes());
		// The offer-way box and the model property stay in step both ways, and the model's current
		// node is then set as the box's value.
		cmbOfferWay.valueProperty().bindBidirectional(ccsModel.offerWayProperty());
		cmbOfferWay.setValue(ccsModel.getOfferWay());
		// The base class binds nothing here; a subclass may override it to disable the offer-way
		// box.
		offerWayDisableBind();
		
		// 证券代码格式限制
		txtCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 5)));
		// Filtering at KEY_PRESSED lets codeKeyPress handle TAB and ENTER and consume them before
		// the field's default traversal.
		txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event -> codeKeyPress(event));
		// Delayed name check on blur, select-all on focus; see loseFocus.
		txtCode.focusedProperty().addListener((ob, old, newV) -> loseFocus(newV));
		// The field text and the model's security property stay in sync in both directions, so any
		// text written by onSecurityChange or doChange reaches the model.
		txtCode.textProperty().bindBidirectional(ccsModel.securityProperty());
		// The tooltip mirrors the name label, so a name too long for the label can still be read.
		Tooltip tooltip = new Tooltip();
		lbName.setTooltip(tooltip);
		tooltip.textProperty().bind(lbName.textProperty());
		lbName.textProperty().bindBidirectional(ccsModel.nameProperty());

		/** 买卖换向 */
		buyRadio.setToggleGroup(group);
		// Only buyRadio's listener drives onBSChange. Through the toggle group, selecting sell
		// deselects buy and fires that listener with now = false.
		sellRadio.setToggleGroup(group);
		buyRadio.selectedProperty().addListener((ob, old, now) -> onBSChange(old, now));
		// buyRadio starts unselected, so selecting it here fires onBSChange once and sets the
		// button text, style and rate labels.
		buyRadio.setSelected(true);
		// The algorithm tab's side radio drives this tab's side, which in turn calls onBSChange.
		algoNode.buyRadio.selectedProperty().addListener((ob, old, now) -> {
			buyRadio.setSelected(now);
			sellRadio.setSelected(!now);
		});

		/** 价格类型监听 */
		cmbPriceType.setItems(ccsModel.getPriceStg().getNodes());
		// A price-type change clears both price editors and switches which sub-type box is
		// visible. The main price-type box itself is disabled for direct editing.
		cmbPriceType.valueProperty().bindBidirectional(ccsModel.priceStgProperty());
		cmbPriceType.valueProperty().addListener(ob -> onPriceTypeChange());
		cmbPriceType.setDisable(true);
		/** 限价类 */
		cmbPriceTypeLimited.setItems(ccsModel.getPriceTypeLimitedStg().getNodes());
		// Limited sub-type changes go to onPriceTypeLimitedChange, which may clear the price.
		cmbPriceTypeLimited.valueProperty().bindBidirectional(ccsModel.priceTypeLimitedStgProperty());
		cmbPriceTypeLimited.valueProperty()
		.addListener((ChangeListener<MxNode>) (ob, old, newV) -> onPriceTypeLimitedChange(newV));
		/** 市价类 */
		cmbPriceTypeMkt.setItems(ccsModel.getPriceTypeMktStg().getNodes());
		cmbPriceTypeMkt.valueProperty().bindBidirectional(ccsModel.priceTypeMktStgProperty());
		/** 买一卖一类 */
		cmbPriceTypeBidAsk.setItems(ccsModel.getPriceTypeBidAskStg().getNodes());
		cmbPriceTypeBidAsk.valueProperty().bindBidirectional(ccsModel.priceTypeBidAskStgProperty());
		cmbPriceTypeAfterHours.setItems(ccsModel.getPriceTypeAfterHours().getNodes());
		cmbPriceTypeAfterHours.valueProperty().bindBidirectional(ccsModel.priceTypeAfterHoursProperty());

		/** 价格输入框设置 */
		ctrlPrice.ctrl(priceSpn);
		// The editor text is tied to the model price with bindSD. Elsewhere a price is reset by
		// clearing this editor.
		MxBindings.bindSD(priceSpn.getEditor().textProperty(), ccsModel.priceProperty());
		priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> priceKeyPress(event));
		priceSpn.getEditor().setOnMouseClicked(event -> preModel.selectTwoOrAllPriceDecimal());
		// Starts blank rather than showing a zero price.
		priceSpn.getEditor().setText("");

		ctrlPrice.ctrl(protectedPriceSpn);
		MxBindings.bindSD(protectedPriceSpn.getEditor().textProperty(), ccsModel.priceProtectedProperty());
		protectedPriceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> priceKeyPress(event));
		protectedPriceSpn.getEditor().setOnMouseClicked(event -> preModel.selectTwoOrAllPriceDecimal());
		protectedPriceSpn.getEditor().setText("");
		// Disable and visibility bindings for the price and protected price boxes; subclasses may
		// override either.
		priceDisableBind();
		priceVisibleBind();

		/** 数量输入框设置 */
		SpinnerUtils.arrowsStyle(priceSpn);
		SpinnerUtils.arrowsStyle(quantitySpn);
		SpinnerUtils.arrowsStyle(moneySpn);
		// Each magnitude label follows the text of its editor: amount, quantity and price.
		TextFieldUtils.showMagnitude(amtMag, moneySpn.getEditor());
		TextFieldUtils.showMagnitude(qtyMag, quantitySpn.getEditor());
		TextFieldUtils.showMagnitude(priceMag, priceSpn.getEditor());

		// Sets the base unit label; changeUnit later overwrites it whenever the reference item
		// changes.
		setPriceUnit();

		/** 可买 */
		lbCan.visibleProperty().bind(ccsModel.getAccDisModel().showCanBuyProperty());
		// The can-buy caption and count are visible only while the distribution model's showCanBuy
		// flag is true.
		lbCanCount.visibleProperty().bind(ccsModel.getAccDisModel().showCanBuyProperty());
		MxBindings.bindSI(lbCanCount.textProperty(), ccsModel.getAccDisModel().canBuyProperty());

		/** 委托数量设置 */
		ctrlCount.ctrl(quantitySpn);
		// The quantity spinner is enabled only for count strategy "1".
		quantityDisableBind();
		MxBindings.bindSI(quantitySpn.getEditor().textProperty(), ccsModel.countProperty());
		// Quantity key handling is deferred with runLater and runs after this event's dispatch,
		// unlike the money and percent fields below, which handle it immediately.
		quantitySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED,
				event -> Platform.runLater(() -> quantityKeyPress(event)));
		quantitySpn.getEditor().setOnMouseClicked(event -> quantitySpn.getEditor().selectAll());

		/** 委托数量策略 */
		countStg.setItems(ccsModel.getCountStg().getNodes());
		// The listener is added before the bidirectional bind, so if binding pulls in a different
		// model value, onCountStgChange runs for it.
		countStg.valueProperty().addListener((ob, old, now) -> onCountStgChange());
		countStg.valueProperty().bindBidirectional(ccsModel.countStgProperty());
		// TAB on release in the strategy box returns focus to the code field.
		countStg.addEventFilter(KeyEvent.KEY_RELEASED, event -> cmbStgKeyPress(event));
		// Count strategy raw values pick the input row: "1" shows the lot row, "2", "3" and "4"
		// the percentage row, and "5" the money row. The total-asset, can-buy and can-sell summary
		// boxes follow "2", "3" and "4" respectively, and the commission amount box follows "5".
		hboxCounts.visibleProperty()
		.bind(Bindings.createBooleanBinding(() -> ccsModel.getCountStg().is("1"), ccsModel.countStgProperty()));
		hboxPer.visibleProperty().bind(Bindings
				.createBooleanBinding(() -> ccsModel.getCountStg().is("3") || ccsModel.getCountStg().is("2") || ccsModel.getCountStg().is("4"),
						ccsModel.countStgProperty()));
		TextFieldUtils.setLess100(txtPerCount);
		MxBindings.bindSD(txtPerCount.textProperty(), ccsModel.countPerProperty());
		hboxMoney.visibleProperty()
		.bind(Bindings.createBooleanBinding(() -> ccsModel.getCountStg().getRaw().equals("5"), ccsModel.countStgProperty()));
		// The amount magnitude label shows only with the money row.
		amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
		ctrlMoney.ctrl(moneySpn);
		// In the money and percent fields, as in quantity, ENTER places the order and TAB returns
		// to the code field.
		moneySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> quantityKeyPress(event));
		txtPerCount.addEventFilter(KeyEvent.KEY_PRESSED, event -> quantityKeyPress(event));
		MxBindings.bindSDTwoScale(moneySpn.getEditor().textProperty(), ccsModel.moneyProperty());
		// Initial money text uses thousands separators and two decimals; for example, 12345.6
		// becomes "12,345.60".
		moneySpn.getEditor().setText(String.format("%1$,.2f", ccsModel.getMoney()));
		hboxCommAmount.visibleProperty()
		.bind(Bindings.createBooleanBinding(() -> ccsModel.getCountStg().getRaw().equals("5"), ccsModel.countStgProperty()));
		hboxTotalAsset.visibleProperty()
		.bind(Bindings.createBooleanBinding(() -> ccsModel.getCountStg().getRaw().equals("2"), ccsModel.countStgProperty()));
		hboxCanbuy.visibleProperty()
		.bind(Bindings.createBooleanBinding(() -> ccsModel.getCountStg().getRaw().equals("3"), ccsModel.countStgProperty()));
		hboxCansell.visibleProperty()
		.bind(Bindings.createBooleanBinding(() -> ccsModel.getCountStg().getRaw().equals("4"), ccsModel.countStgProperty()));

		// The modify check box and the model's canModify flag stay in sync both ways.
		checkBoxModify.selectedProperty().bindBidirectional(ccsModel.canModifyProperty());
	}

	/** 五档行情表 */
	@SuppressWarnings("unchecked")
	protected void createMarketTable() {
		/** 买档 */
		indexBuy.setCellValueFactory(p -> new ReadOnlyStringWrapper(
				"买" + StringUtils.numToChinese(tableMarketBuy.getItems().indexOf(p.getValue()) + 1)));
		// Buy rows are labelled 买 plus the Chinese numeral of their one-based position, so the top
		// row is level one. The price and count cells are given mktItem.
		mktBuyPrice.setCellFactory(cell -> new PriceCell(mktItem));
		mktBuyPrice.setCellValueFactory(cell -> cell.getValue().priceStrProperty());
		colBuyCount.setCellFactory(cell -> new HandicapCountCell(mktItem));
		colBuyCount.setCellValueFactory(cell -> cell.getValue().countProperty());
		// 档位 -->委托的数量
		colSellOrder.setCellFactory(cell -> new HandicapOrderCell(mktItem));
		colBuyOrder.setCellFactory(cell -> new HandicapOrderCell(mktItem));
		colSellOrder.setCellValueFactory(cell -> cell.getValue().orderProperty());
		colBuyOrder.setCellValueFactory(cell -> cell.getValue().orderProperty());

		// Clicking a level copies its price into the active tab through onMktItemClicked.
		TableUtils.beforeClick(tableMarketBuy, item -> onMktItemClicked(item));
		// The table shows the market item's live buy list directly, so level updates appear
		// without copying.
		tableMarketBuy.setItems((ObservableList) mktItem.getListBuyHandicap());
		tableMarketBuy.setPlaceholder(new Label());

		/** 卖档 */
		indexSell.setCellValueFactory(
				p -> new ReadOnlyStringWrapper("卖" + StringUtils
						.numToChinese(tableMarketSell.getItems().size() - tableMarketSell.getItems().indexOf(p.getValue()))));
		// Sell rows count downward: with five rows, the top row is labelled size minus index = 5 -
		// 0 = 5 (卖五) and the bottom row 卖一.
		mktSellPrice.setCellFactory(cell -> new PriceCell(mktItem));
		mktSellPrice.setCellValueFactory(cell -> cell.getValue().priceStrProperty());
		colSellCount.setCellFactory(cell -> new HandicapCountCell(mktItem));
		colSellCount.setCellValueFactory(cell -> cell.getValue().countProperty());

		TableUtils.beforeClick(tableMarketSell, item -> onMktItemClicked(item));
		// Sell levels are shown through a sorted view in descending getIndex order, so the highest
		// index sits at the top.
		tableMarketSell.setItems((ObservableList) mktItem.getListSellHandicap()
				.sorted((h1, h2) -> h1.getIndex() > h2.getIndex() ? -1 : 1));
		tableMarketSell.setPlaceholder(new Label());

		// 最新价
		lbLatest.setOnMouseClicked(event -> setPrice(mktItem.getNowPrice()));
		// The latest price and the change rate are visible only with a nonzero latest price and a
		// market item that is not cleared. Both re-evaluate on every market-item change.
		lbLatest.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> mktItem.getNowPrice() != 0 && !mktItem.isClear(), mktItem.changedProperty()));
		lbRate.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> mktItem.getNowPrice() != 0 && !mktItem.isClear(), mktItem.changedProperty()));
		// The change rate is shown as a percentage with two decimals, and the tooltip repeats it.
		MxBindings.percentBinding(lbRate.textProperty(), mktItem.pctProperty(), 2);
		Tooltip tooltip = new Tooltip();
		tooltip.textProperty().bind(lbRate.textProperty());
		lbRate.setTooltip(tooltip);

		// On each change-percent update, checkPrice styles the latest price against the close
		// price and checkPct styles the rate from the percentage.
		mktItem.pctProperty().addListener(obs -> {
			CssUtils.checkPrice(lbLatest, mktItem.getClosePrice(), mktItem.getNowPrice());
			CssUtils.checkPct(lbRate, mktItem.pctProperty().getValue());
		});
	}

	/**
	 * Runs after the base class restores table state and forces the can-buy and can-sell columns
	 * visible again. The repo listener in createAcctTree can hide them later.
	 */
	@Override
	protected void afterTableRestore() {
		canBuyCol.setVisible(true);
		canSellCol.setVisible(true);
	}

	/** 委托账户表格建立 */
	protected void createAcctTree() {
		// The distribution and account-filter boxes are bound both ways to the model's strategies.
		cmbDist.setItems(ccsModel.getDistStg().getNodes());
		cmbDist.valueProperty().bindBidirectional(ccsModel.distStgProperty());

		cmbAccFilter.setItems(ccsModel.getAccFilterStg().getNodes());
		cmbAccFilter.valueProperty().bindBidirectional(ccsModel.accFilterStgProperty());

		// The custom account-count row is hidden only when the filter's raw value is "1".
		hBoxPartlyAccCount.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> !ccsModel.getAccFilterStg().getRaw().equals("1"), ccsModel.accFilterStgProperty()));
		MxBindings.bindSI(lbSecAccCount.textProperty(), ccsModel.getAccDisModel().effectiveSecAccCountProperty());
		MxBindings.bindSI(textAccCount.textProperty(), ccsModel.getAccDisModel().customSecAccCountProperty());
		// The custom count field's formatter is given the effective-count property along with its
		// other arguments.
		textAccCount.setTextFormatter(new TextFormatter<>(
				new TradeAcctCountFilter(true, 9, ccsModel.getAccDisModel().effectiveSecAccCountProperty())));

		// The search text feeds the distribution model's security search; input is limited to
		// letters and digits.
		txtSearch.textProperty().bindBidirectional(ccsModel.getAccDisModel().searchSecProperty());
		txtSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]+", 16));
		accountCol.setCellValueFactory(
				(data) -> data.getValue().getValue().accProperty());
		// Account cells toggle expansion when clicked; see AccountCollapseCell.
		accountCol.setCellFactory(data -> new AccountCollapseCell<>());
		secAcctCol.setCellValueFactory(data -> data.getValue().getValue().secAccProperty());
		// Rows without a fund account show 0 instead of reading from a null account; the asset and
		// product columns below do the same.
		availableCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0)
				: data.getValue().getValue().getAcc().hkAvailableProperty());
		availableCol.setCellFactory(data -> new MoneyCell(2));
		canBuyCol.setCellValueFactory(data -> data.getValue().getValue().canBuyProperty());
		canSellCol.setCellValueFactory(data -> data.getValue().getValue().canSellProperty());
		canSellCol.setCellFactory(data -> new NumberTreeTableCell());
		canBuyCol.setEditable(false);
		canSellCol.setEditable(false);
		assetCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0)
				: data.getValue().getValue().getAcc().assetAmtProperty());
		assetCol.setCellFactory(data -> new MoneyCell(2));
		// Repo securities hide the can-buy and can-sell columns, and they reappear when the repo
		// flag clears.
		ccsModel.getAccDisModel().repoProperty().addListener((ob, old, newV) -> {
			canBuyCol.setVisible(!newV);
			canSellCol.setVisible(!newV);
		});
		// Weight cells are editable only on securities-account rows; see WeightCell.
		weightCol.setCellValueFactory(data -> data.getValue().getValue().weightProperty());
		weightCol.setCellFactory(data -> new WeightCell(0));
		amountCol.setCellValueFactory(data -> data.getValue().getValue().countProperty());
		amountCol.setCellFactory(data -> new NumberTreeTableCell());
		productCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null
				? new SimpleStringProperty("")
						: data.getValue().getValue().getAcc().productNameProperty());

		checkBoxCol.setCellFactory(checkBoxFactory);
		// The root comes from the distribution model and is hidden, so its children (fund-account
		// rows with securities-account children, as copy walks them) are the top rows.
		acctTreeTable.setRoot(ccsModel.getAccDisModel().getRoot());
		acctTreeTable.setShowRoot(false);
		acctTreeTable.sort();
		acctTreeTable.refresh();
		acctTreeTable.setPlaceholder(new Label());

		// The table is editable so that check box and weight cells can edit; the available and
		// asset columns are switched off explicitly.
		acctTreeTable.setEditable(true);

		availableCol.setEditable(false);
		assetCol.setEditable(false);

		// 复制、刷新
		final ContextMenu menu = new ContextMenu();
		// Context menu: copy puts the tree on the clipboard, and refresh asks the distribution
		// model to reload.
		final MenuItem itemCopy = new MenuItem("复制");
		final MenuItem itemRefresh = new MenuItem("刷新");
		menu.getItems().add(itemCopy);
		menu.getItems().add(itemRefresh);
		acctTreeTable.setContextMenu(menu);
		itemRefresh.setOnAction(event -> ccsModel.getAccDisModel().refresh());
		itemCopy.setOnAction(event -> copy());
		// The subclass hook runs before checkIsAutotrophy, which may remove columns.
		acctTreeSupplement();
		checkIsAutotrophy();
	}

	/** 是否自营 */
	protected boolean isAutotrophy() {
		// The base panel is never self-operated. A subclass returns true to keep the six profit
		// columns and the summary row.
		return false;
	}

	/**
	 * When self-operated, binds the six extra columns and the summary labels and hides the count
	 * strategy box and the common stack pane. Otherwise it removes those six columns and detaches
	 * hbSum. The removal casts hbSum's parent to VBox, so the FXML must place hbSum directly in a
	 * VBox.
	 */
	private void checkIsAutotrophy() {
		if (isAutotrophy()) {
			accntNameCol.setCellValueFactory(data -> data.getValue().getValue().accntNameProperty());
			posiCapitalCol.setCellValueFactory(data -> data.getValue().getValue().capitalizationProperty());
			posiCapitalCol.setCellFactory(data -> new NumberCell());
			buyCostCol.setCellValueFactory(data -> data.getValue().getValue().buyCostAmtProperty());
			buyCostCol.setCellFactory(data -> new NumberCell());
			floatPlCol.setCellValueFactory(data -> data.getValue().getValue().floatPlProperty());
			floatPlCol.setCellFactory(data -> new NumberCell());
			realPlCol.setCellValueFactory(data -> data.getValue().getValue().realPlProperty());
			realPlCol.setCellFactory(data -> new NumberCell());
			totalPlCol.setCellValueFactory(data -> data.getValue().getValue().totalPlProperty());
			totalPlCol.setCellFactory(data -> new NumberCell());
			MxBindings.bindSD(lbNum.textProperty(), ccsModel.getAccDisModel().numProperty());
			MxBindings.bindSDTwoScale(lbPosiAmt.textProperty(), ccsModel.getAccDisModel().buyCostAmtProperty());
			MxBindings.bindSDTwoScale(lbPosiCapital.textProperty(), ccsModel.getAccDisModel().capitalProperty());
			MxBindings.bindSDTwoScale(lbFloatPL.textProperty(),ccsModel.getAccDisModel().floatPlProperty());
			MxBindings.bindSDTwoScale(lbRealPl.textProperty(), ccsModel.getAccDisModel().realPlProperty());
			MxBindings.bindSDTwoScale(lbTotalPl.textProperty(), ccsModel.getAccDisModel().totalPlProperty());
			countStg.setVisible(false);
			stkPaneCommon.setVisible(false);
		} else {
			acctTreeTable.getColumns().remove(accntNameCol);
			acctTreeTable.getColumns().remove(posiCapitalCol);
			acctTreeTable.getColumns().remove(buyCostCol);
			acctTreeTable.getColumns().remove(floatPlCol);
			acctTreeTable.getColumns().remove(realPlCol);
			acctTreeTable.getColumns().remove(totalPlCol);
			((VBox)hbSum.getParent()).getChildren().remove(hbSum);
		}
	}

	/** 账户表细节处理 */
	protected void acctTreeSupplement() {
		// 仅按手、按额时可选分配方式
		ccsModel.countStgProperty().addListener((InvalidationListener) ob -> {
			// The distribution box is enabled only for count strategies "1" and "5"; any other raw
			// value disables it.
			String stg = ccsModel.getCountStg().getRaw();
			if (!stg.equals("1") && !stg.equals("5")) {
				cmbDist.setDisable(true);
			} else {
				cmbDist.setDisable(false);
			}
		});
		// Can-buy values use MoneyCell, which blanks the value on securities-account rows.
		canBuyCol.setCellFactory(data -> new MoneyCell(0));
		/** 调整列宽 */
		TableUtils.orgnizeClmWidth(acctTreeTable);
	}

	/** 证券变化时更新数量单位 */
	protected void onRefChange() {
		// Runs on the FX thread after the market item's ref changes. changeUnit reads the new ref
		// item's buy unit.
		changeUnit();
	}

	/** 行情变化 */
	protected void onMktItemChange() {
		// 价格设置
		if (ccsModel.isBidAskPrice())
			ccsModel.setBidAskPrice();
		// Hotkey price preset. It applies once, only when the pending code matches the loaded ref
		// item, the item is not cleared and the first buy level is positive. For example, a first
		// tick with buy price 0 is skipped, and a later tick with 12.30 sets the price to 12.30.
		// presetBidCode is then null, so further ticks do not overwrite it.
		if (presetBidCode != null && mktItem.getRefItem() != null
				&& presetBidCode.equals(mktItem.getRefItem().getCode()) && !mktItem.isClear()
				&& mktItem.getBuyPrice(0) > 0) {
			presetBidCode = null;
			ccsModel.setPrice(mktItem.getBuyPrice(0));
		}
		// 证券名字
		check();
		// Price unit and scale come from the code field's RefItem user data. They go into the
		// price control and into the algorithm node's upper and lower price controls.
		RefItem ref = (RefItem) txtCode.getUserData();
		if (ref != null) {
			lbOfferPrice.setText(String.valueOf(ref.getPriceUnit()));
			ctrlPrice.setUnit(ref.getPriceUnit());
			ctrlPrice.setScale(ref.getScale());
			algoNode.ctrlPriceUp.setScale(ref.getScale());
			algoNode.ctrlPriceLow.setScale(ref.getScale());
		} else {
			lbOfferPrice.setText("");
		}
		// The latest price is formatted to the current ref item's scale.
		lbLatest.setText(StringUtils.toStr(mktItem.getNowPrice(), mktItem.getRefItem().getScale()));

		tableMarketBuy.layout();
		tableMarketSell.layout();
	}

	/**
	 * Used for the button text in onBSChange and passed to the confirmation dialog. A new value
	 * shows on the button only after the side next changes.
	 */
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

	/** 买卖切换 */
	protected void onBSChange(Boolean old, Boolean now) {
		// A cleared market item blanks the exchange rate for either side.
		boolean isClear  = ccsModel.getMI().isClear();
		// now is the new buy selection. Buying shows the ask rate under the 卖出汇率 caption and adds
		// the red button style; selling shows the bid rate and removes that style.
		if (now) {
			btnOrder.setText(buySymbol);
			lbCan.setText("可买");
			CssUtils.addStyleClass(btnOrder, "btnRed");
			lbRateWay.setText("卖出汇率");
			lbExchangeRate.setText(isClear ? "" : RefItem.getAskRate());
		} else {
			btnOrder.setText(sellSymbol);
			lbCan.setText("可卖");
			CssUtils.removeStyleClass(btnOrder, "btnRed");
			lbRateWay.setText("买入汇率");
			lbExchangeRate.setText(isClear ? "" : RefItem.getBidRate());
		}
		ccsModel.setBuy(now);
		// Algorithm算法
		if (algoNode.cmbAlgo.getSelectionModel().getSelectedItem() != null
				&& algoNode.cmbAlgo.getSelectionModel().getSelectedItem().getType() != 10
				&& algoNode.cmbAlgo.getSelectionModel().getSelectedItem().getType() != 11) {
			// Applies only when an algorithm is selected and its type is neither 10 nor 11: the
			// algorithm node's side then follows this panel's side. Other cases leave the
			// algorithm side alone.
			algoNode.buyRadio.setSelected(now);
			algoNode.sellRadio.setSelected(!now);
		}
		layout();
	}

	/** 价格类型变化，清空价格；根据具体类型，显示不同的策略选择 */
	protected void onPriceTypeChange() {
		// Any price-type change discards both typed prices.
		priceSpn.getEditor().clear();
		protectedPriceSpn.getEditor().clear();
		hideShow();
	}

	/**
	 * Exactly one sub-type box is shown: "49" shows the market box, "50" the limited box, "0" the
	 * bid/ask box, and any other value the after-hours box. A null type leaves visibility
	 * unchanged.
	 */
	private void hideShow() {
		if (cmbPriceType.getValue() == null) {
			return;
		} else if (cmbPriceType.getValue().is("49")) {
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
	 * Tells the preference model which side is active so it can apply that side's count settings.
	 */
	private void onCountStgChange() {
		preModel.onCountStgChange(buyRadio.isSelected());
	}

	/**
	 * Losing focus with non-empty text starts the delayed name check. Gaining focus selects all
	 * text later on the FX thread, after the focus change has been processed.
	 */
	private void loseFocus(Boolean val) {
		if (!val && txtCode.getText().length() > 0) {
			check();
		} else if (val) {
			Platform.runLater(() -> txtCode.selectAll());
		}
	}

	/** 证券变化 */
	protected void onSecurityChange(TextField txtCode, String newText) {
		this.txtCode.setText(txtCode.getText());
		algoNode.txtCode.setText(txtCode.getText());

		RefItem refItem = null;
		Object obj = txtCode.getUserData();
		if (obj instanceof RefItem) {
			refItem = RefItem.class.cast(obj);
		}
		long beginChange = System.currentTimeMillis();
		doChange(refItem, newText);
		logger.info("dochange:" + (System.currentTimeMillis() - beginChange));
	}

	/**
	 * 价格未设置时：市价类取市价；
	 * 否则价格框可用且价格未大于0时，取用户偏好的默认价格
	 */
	protected void setPrePrice() {
		// A market-type price is fetched from the model. It counts as settled only when the
		// fetched price is positive, so a zero lets a later call try again.
		if (ccsModel.isMktPrice() && !priceSettle) { // 对手价
			ccsModel.setMktPrice();
			if (ccsModel.getPrice() > 0)
				priceSettle = true;
			return;
		}

		// Otherwise, with no positive price, an enabled price box and nothing settled, the user's
		// default price for the current side is applied. A default of 0 leaves priceSettle false.
		if (!(ccsModel.getPrice() > 0) && !priceSpn.isDisabled() && !priceSettle) {
			ccsModel.setPrice(preModel.getDefPrice(buyRadio.isSelected()));
			if (preModel.getDefPrice(buyRadio.isSelected()) != 0)
				priceSettle = true;
			return;
		}
	}

	/**
	 * Loads a new security, or none, into the panel: it resets inputs and labels, notifies
	 * listeners and the algorithm node, and presets the price for a valid reference.
	 */
	protected void doChange(RefItem refItem, String newText) {
		// A pending hotkey preset survives only if the new ref item has the same code; a null ref
		// or any other code cancels it.
		if (refItem == null || !refItem.getCode().equals(presetBidCode)) {
			presetBidCode = null;
		}
		// Setting the ref item fires the market item's listeners, which later run onRefChange and
		// onMktItemChange on the FX thread.
		ccsModel.getMI().setRefItem(refItem);
		// Clearing the editors resets quantity and both prices for the new security through their
		// model bindings.
		quantitySpn.getEditor().clear();
		priceSpn.getEditor().clear();
		protectedPriceSpn.getEditor().clear();
		if (ccsModel.isValidRef()) {
			ctrlPrice.setScale(refItem.getScale());
		}
		ccsModel.onSecChange();
		preModel.onCountStgChange(buyRadio.isSelected());
		if (refItem != null) { // 有效代码
			boolean isRepo = refItem.getType().equals("REPO");
			buyRadio.setText(isRepo ? "正回购" : "买");
			sellRadio.setText(isRepo ? "逆回购" : "卖");
			txtCode.setText(refItem.getCode());
			algoNode.buyRadio.setText(isRepo ? "正回购" : "买");
			algoNode.sellRadio.setText(isRepo ? "逆回购" : "卖");
			algoNode.txtCode.setText(refItem.getCode());
			// Broadcasts CODE_CHANGE with the code and market of the market item's ref, which was
			// just set to refItem.
			MEvent event = new MEvent();

			event.put("code", mktItem.getRefItem().getCode());
			event.put("market", mktItem.getRefItem().getMarket());
			es.postEvent(MxTopic.CODE_CHANGE, event);

			lbOfferCount.setText(String.valueOf(refItem.getBuyUnit()));
			String rate = buyRadio.isSelected() ? RefItem.getAskRate() : RefItem.getBidRate();
			lbExchangeRate.setText(rate);
		} else {
			lbOfferCount.setText("");
			lbExchangeRate.setText("");
		}
		// Quota labels are filled only for a non-null item; see checkQuota.
		checkQuota(refItem);
		txtCode.selectEnd();
		txtCode.deselect();
		// The name check runs only for text of five or more characters, and check itself also
		// gives up below five.
		if (newText.length() >= 5) {
			check();
		}

		// The algorithm node receives the same RefItem, or null.
		algoNode.doChange(refItem);

		// For a valid reference, repo handling runs and priceSettle is reset, so setPrePrice may
		// fill a fresh price for the new code.
		if (ccsModel.isValidRef()) {
			checkRepo();
			priceSettle = false;
			setPrePrice();
		}
		layout();
	}

	/**
	 * Repo securities force the first count strategy and lock the box; other types unlock it.
	 */
	protected void checkRepo() {
		if ("REPO".equals(ccsModel.getValidRef().getType())) {
			countStg.getSelectionModel().selectFirst();
			countStg.setDisable(true);
		} else {
			countStg.setDisable(false);
		}
	}

	/** 限价类策略改变，重置价格 */
	protected void onPriceTypeLimitedChange(MxNode newV) {
		if (newV == null) {
			return;
		}
		if (newV.getNode("3") == null) {
			return;
		}
		if(newV.is("3")) {
			priceSpn.getEditor().clear();
		}
	}

	/** 委托方式禁用 */
	@SuppressWarnings("meye.emptyBraces")
	protected void offerWayDisableBind() {
	}

	/** 数量禁用 */
	protected void quantityDisableBind() {
		// Re-evaluated on every count strategy change; any raw value other than "1" disables the
		// spinner.
		quantitySpn.disableProperty()
		.bind(Bindings.createBooleanBinding(() -> !ccsModel.getCountStg().is("1"), ccsModel.countStgProperty()));
	}

	/** 限价价格框禁用 */
	protected void priceDisableBind() {
		// Disabled when the type is neither limit nor after-hours, or when isUnlimited is true; &&
		// binds tighter than ||. It re-evaluates only on the price-type and limited-type
		// properties.
		priceSpn.disableProperty().bind(Bindings.createBooleanBinding(
				() -> !ccsModel.isLimitPrice() && !ccsModel.isAfterHoursPrice() || ccsModel.isUnlimited(),
				ccsModel.priceStgProperty(), ccsModel.priceTypeLimitedStgProperty()));

	}

	/** 价格框、保护价格框显示/隐藏 */
	protected void priceVisibleBind() {
		// The price editor is visible for types "50", "0" and "99", or when no type is chosen, and
		// hidden otherwise.
		priceSpn.getEditor().visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			if (cmbPriceType.getValue() == null) {
				return true;
			} else if (cmbPriceType.getValue().is("50") || cmbPriceType.getValue().is("0") || cmbPriceType.getValue().is("99")) {
				return true;
			} else {
				return false;
			}
		}, cmbPriceType.valueProperty()));

		// The protected price row shows only for type "49" on a star security. It also
		// re-evaluates on market-item changes because isStar depends on the loaded security.
		hboxProtectedPrice.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			if (cmbPriceType.getValue() == null) {
				return false;
			} else if (cmbPriceType.getValue().is("49") && ccsModel.isStar()) {
				return true;
			} else {
				return false;
			}
		}, cmbPriceType.valueProperty(), mktItem.changedProperty()));
	}

	/**
	 * Each call schedules a one-shot task 500 ms later on a new daemon Timer, which cancels itself
	 * when it runs. The ref is read at run time, so the label reflects whatever code is loaded by
	 * then.
	 */
	private void check() {
		Timer timer = new Timer(true);
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				timer.cancel();
				if (txtCode.getText().length() < 5) {
					return;
				}
				RefItem ref = mktItem.getRefItem();
				Platform.runLater(() -> {
					if (ref == null || ref.getName().equals("") || ccsModel.getValidRef() == null) {
						lbName.setText("无效代码");
					} else {
						if (mktItem.getStop().getValue()) {
							lbName.setText(mktItem.getStatus());
						} else {
							lbName.setText(ref.getName());
						}

					}
				});
			}
		};
		// On the FX thread the label shows the invalid-code text when there is no ref, the ref has
		// an empty name or the model has no valid ref. It shows the market status when the item is
		// stopped, and the security name otherwise.
		timer.schedule(task, 500);
	}

	/** 委托数量单位：国债、股票、基金、可转债 */
	protected void setPriceUnit() {
		lbUnit.setText("股");
	}

	/**
	 * Requires a non-null ref item on the market item. The count control's unit starts at the
	 * ref's buy unit and is adjusted for bonds according to the unit preference; the label then
	 * depends on the security's type.
	 */
	private void changeUnit() {
		lbUnit.setText("");

		// Bond preference "2" divides the unit by 10 for non-SH bonds, and "3" multiplies it by 10
		// for SH bonds. For example, buy unit 10 on an SH bond with preference "3" gives a step of
		// 100, while preference "1" changes only the label.
		ctrlCount.setUnit(mktItem.getRefItem().getBuyUnit());
		if (ccsModel.isBond()) {
			if ("1".equals(preModel.getUnit())) {
				if (ccsModel.isSHbond()) {
					lbUnit.setText("手");
				} else {
					lbUnit.setText("张");
				}
			} else if ("2".equals(preModel.getUnit())) {
				lbUnit.setText("手");
				if (!ccsModel.isSHbond()) {
					ctrlCount.setUnit(mktItem.getRefItem().getBuyUnit() / 10);
				}
			} else if ("3".equals(preModel.getUnit())) {
				lbUnit.setText("张");
				if (ccsModel.isSHbond()) {
					ctrlCount.setUnit(mktItem.getRefItem().getBuyUnit() * 10);
				}
			}
		}
		// For bonds the label finally shown comes from this check: 手 for SH bonds and 张 otherwise.
		// The stock and fund checks below set 股 and 份.
		if (ccsModel.isBond()) {
			if (ccsModel.isSHbond())
				lbUnit.setText("手");
			else
				lbUnit.setText("张");
		}
		if (ccsModel.isStock()) {
			lbUnit.setText("股");
		}
		if (ccsModel.isFund()) {
			lbUnit.setText("份");
		}
	}

	/** 校验，true 有效 */
	public boolean valid() {
		// The checks run in order and stop at the first failure, which shows a warning: valid
		// code, price, at least one selected securities account, count, then protected price.
		String tip1 = "请输入有效代码";
		if (!alert.check(ccsModel.isValidRef(), Alert.AlertType.WARNING, tip1)) return false;
		if (!priceValid()) return false;
		String tip4 = "未选择证券账号";
		if (!alert.check(ccsModel.getAccDisModel().getSelectedNum() >= 1, Alert.AlertType.WARNING, tip4)) {
			return false;
		}
		String tip5 = "交易数量不合法";
		// The count must be non-negative and the distribution model must report its counts as
		// valid.
		if (!alert.check(ccsModel.getCount() >= 0 && ccsModel.getAccDisModel().isCountValid(),
				Alert.AlertType.WARNING, tip5)) return false;

		String tip6 = "保护价格需要大于0，小于1万元，请重新输入";
		// The protected price must lie strictly between 0 and 10000 only for star securities with
		// a market-type price. For example, 10000 fails and 9999.99 passes.
		if (!alert.check(!ccsModel.isStar() || !ccsModel.isMktPrice()
				|| ccsModel.isStar() && ccsModel.getPriceProtected() > 0 && ccsModel.getPriceProtected() < 10000,
				Alert.AlertType.WARNING, tip6))
			return false;

		return true;
	}

	/** 价格校验，true 有效 */
	protected boolean priceValid() {
		// A positive price is required only for limit or after-hours types that are not unlimited.
		String tip3 = "未输入价格";
		if (!alert.check(!(ccsModel.isLimitPrice() || ccsModel.isAfterHoursPrice()) || ccsModel.isUnlimited() || ccsModel.getPrice() > 0,
				Alert.AlertType.WARNING, tip3)) {
			return false;
		}
		return true;
	}

	/** 订单信息 */
	protected String getOrderInfo() {
		// One line per valid securities account, with its investor sec id and its count.
		StringBuilder info = new StringBuilder();
		for (CcsAccountDistribution acc : ccsModel.getAccDisModel().getValidSecAcc()) {
			info.append("\n账号   ").append(acc.getSecAcc().getInverstorSecId()).append(" 委托数量   ")
			.append(acc.getCount());
		}
		return info.toString();
	}

	/** 下单，获取确认信息；弹窗；执行 */
	@FXML
	public void order() {

		ccsModel.getAccDisModel().getValidSecAcc();

		// 格式校验
		if (valid()) {
			// For a star security with a market-type price, a protected price above a positive
			// up-limit asks for confirmation. Declining returns before layout.
			if (ccsModel.isStar() && ccsModel.isMktPrice()
					&& mktItem.getUpLimitPrice() > 0
					&& ccsModel.getPriceProtected() > mktItem.getUpLimitPrice()
					&& !alert.alert(Alert.AlertType.CONFIRMATION, "您输入的保护价格大于涨停价格，是否继续委托？")) {
				return;
			}
			// With the confirm-before-order preference on, a dialog built from the current
			// entrusts must be accepted first. Otherwise the order is submitted directly.
			if (preModel.isPopBeforeOrder()) {
				// Both maps are cleared before the entrusts are built and again in finally, so
				// they hold entries only for this one dialog.
				ccsModel.getFundTraderMap().clear();
				ccsModel.getInsExpiredMap().clear();
				List<CcsSingleEntrust> entrusts = ccsModel.getEntrustList(false);
				// For instruction types "1" and "2", each entrust's fund account is looked up for
				// a workflow. A workflow with id 3 adds an appointed-trader setting keyed by that
				// fund account.
				if ("2".equals(ccsModel.getAccDisModel().getInstructType())
						|| "1".equals(ccsModel.getAccDisModel().getInstructType())) {
					for (CcsSingleEntrust en : entrusts) {
						//取基金账户信息，查看是否配置了指定交易员
						WorkFlowDescriptor workFlow = ccsModel.getWorkFlowByFundAccount(en.getFundAccount());
						if(workFlow == null){
							continue;
						}
						if(workFlow.getId() == 3){
							AppointedTraderSetting traderSetting = buildTraderSetting(workFlow);
							ccsModel.getFundTraderMap().put(en.getFundAccount(), traderSetting);
						}
					}
				}
				try{
					final CcsEntrustConfirmDialog obj = of.create(CcsEntrustConfirmDialog.class);
					// Types "0" and "4" open the dialog in execution mode, and any other type in
					// instruction mode.
					if ("0".equals(ccsModel.getAccDisModel().getInstructType())
							|| "4".equals(ccsModel.getAccDisModel().getInstructType())) {
						obj.setExecution(true);
					} else {
						obj.setIsInstruction(true);
					}
					// The warning flag is set, as the inverse of the instruction's frozen state,
					// only when an instruction exists.
					if(ccsModel.getInstruction()!=null){
						obj.setShowWarning(!ccsModel.getInstruction().isFrozen());
					}
					obj.setInstructionPanelType(ccsModel.getAccDisModel().getInstructType());
					obj.setFundTraderMap(ccsModel.getFundTraderMap());
					obj.setInsExpiredMap(ccsModel.getInsExpiredMap());
					obj.setBuySymbol(getBuySymbol());
					obj.setSellSymbol(getSellSymbol());
					obj.setRefItem(mktItem.getRefItem());
					obj.setPriceStg(ccsModel.getPriceStg());
					obj.setPriceTypeMktStg(ccsModel.getPriceTypeMktStg());
					obj.setPriceTypeLimitedStg(ccsModel.getPriceTypeLimitedStg());
					obj.setPriceTypeBidAskStg(ccsModel.getPriceTypeBidAskStg());
					obj.setUnit(lbUnit.getText());
					obj.setHkwolun(true);
					obj.setBuy(buyRadio.isSelected());
					obj.setList(entrusts);
					MxDialog dialog = df.create(
							obj,
							StringUtils.isEmpty(confirmSymbol) ? "下单确认" : confirmSymbol + "确认");
					// Only OK submits. The postil entered in the dialog is first copied to the
					// instruction, when there is one, and to the model.
					if (dialog.launch() == ButtonType.OK) {
						if(ccsModel.getInstruction() != null){
							ccsModel.getInstruction().setPostil(obj.getPostil());
						}
						ccsModel.setPostil(obj.getPostil());
						submitOrder();
					}
				}finally{
					ccsModel.getFundTraderMap().clear();
					ccsModel.getInsExpiredMap().clear();
				}
			} else {
				// 无需弹出窗口确认
				submitOrder();
			}

		}
		layout();
	}

	/**
	 * doAction returns one boolean per submitted entry. The summary counts true values as
	 * successes and false values as failures. For example, [true, true, false] reports 2 succeeded
	 * and 1 failed with ERROR; with no failures the alert type is INFORMATION. Both calls pass
	 * !setTips.getOrderTips() as the condition to alert.check.
	 */
	protected void submitOrder() {
		try {
			ObservableList<Boolean> listCont = doAction();
			if (listCont.filtered(each -> !each).size() > 0) {
				alert.check(!setTips.getOrderTips(), Alert.AlertType.ERROR,
						confirmSymbol + "提交成功" + listCont.filtered(each -> each).size() + "笔"
								+ " 失败" + listCont.filtered(each -> !each).size() + "笔");
			} else {
				alert.check(!setTips.getOrderTips(), Alert.AlertType.INFORMATION,
						confirmSymbol + "提交成功" + listCont.filtered(each -> each).size() + "笔"
								+ " 失败" + listCont.filtered(each -> !each).size() + "笔");
			}
		} catch (MException e) {
			// An MException shows its own message; any other exception is prefixed with the fixed
			// failure text. Both are logged.
			alert.alert(Alert.AlertType.ERROR, e.getMessage());
			logger.error("下达指令失败", e);
		} catch (Exception e) {
			alert.alert(Alert.AlertType.ERROR, "下达指令失败" + e.toString());
			logger.error("下达指令失败", e);
		}
		// Runs after success or failure alike.
		clearCountCheck();
	}

	/** 提交 */
	protected ObservableList<Boolean> doAction() throws MException {
		// Submits the whole distribution tree; a subclass may override it.
		return ccsModel.submit(ccsModel.getAccDisModel().getRoot());
	}

	/** 下单后清空比例金额数量，如果设置了下单后清空 */
	protected void clearCountCheck() {
		// Clearing happens only when the user preference asks for it.
		if (preModel.isClearAfterOrder()) {
			clearCountCheckForce();
		}
	}

	/** 清空比例金额数量 */
	protected void clearCountCheckForce() {
		// Only the active strategy's input is zeroed: the count for "1", the money for "5", and
		// the percentage for any other value.
		switch (ccsModel.getCountStg().getRaw()) {
		case "1":
			// 按手
			ccsModel.setCount(0L);
			break;
		case "5":
			ccsModel.setMoney(0.0);
			break;
		default:
			ccsModel.setCountPer(0.0);
			break;
		}
	}

	/** TAB 切换到价格 */
	public void codeKeyPress(KeyEvent key) {
		// TAB or ENTER moves focus according to the price type. Limit types go to the price box,
		// star securities with a market-type price go to the protected price, and all others go to
		// quantity. The key is consumed so default traversal does not also move focus.
		if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
			priceSpn.requestFocus();
			preModel.selectTwoOrAllPriceDecimal();
			// 按价格类型跳转
			if(ccsModel.isLimitPrice()){
				priceSpn.requestFocus();
				preModel.selectTwoOrAllPriceDecimal();
			}else if(ccsModel.isMktPrice() && ccsModel.isStar()){
				protectedPriceSpn.requestFocus();
				preModel.selectTwoOrAllProtectedPriceDecimal();
			}else{
				quantitySpn.requestFocus();
				quantitySpn.getEditor().selectAll();
			}
			key.consume();
		}
	}

	/** TAB 按数量策略切换到对应输入框 */
	private void priceKeyPress(KeyEvent key) {
		// Assumes countStg has a value. Strategy "1" goes to quantity, "2", "3" and "4" to the
		// percentage field, and "5" to the money field.
		if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
			if (countStg.getValue().getRaw().equals("1")) {
				quantitySpn.requestFocus();
				quantitySpn.getEditor().selectAll();
			} else if (countStg.getValue().getRaw().equals("2")) {
				txtPerCount.requestFocus();
				txtPerCount.selectAll();
			} else if (countStg.getValue().getRaw().equals("3")) {
				txtPerCount.requestFocus();
				txtPerCount.selectAll();
			} else if (countStg.getValue().getRaw().equals("4")) {
				txtPerCount.requestFocus();
				txtPerCount.selectAll();
			} else if (countStg.getValue().getRaw().equals("5")) {
				moneySpn.requestFocus();
				moneySpn.getEditor().selectAll();
			}
			key.consume();
		}
	}

	/** TAB 切换到代码，ENTER下达 */
	protected void quantityKeyPress(KeyEvent key) {
		// Shared by the quantity, money and percent editors.
		if (KeyCode.TAB == key.getCode()) {
			txtCode.requestFocus();
			txtCode.selectAll();
			key.consume();
		} else if (KeyCode.ENTER == key.getCode()) {
			// ENTER places the order, then selects the price decimals so the next entry starts at
			// the price.
			priceSpn.requestFocus();
			order();
			preModel.selectTwoOrAllPriceDecimal();
			key.consume();
		}
	}

	/**
	 * TAB from the strategy box returns to the code field.
	 */
	private void cmbStgKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode()) {
			txtCode.requestFocus();
			key.consume();
		}
	}

	/** 点击盘口档位，设置价格 */
	protected boolean onMktItemClicked(HandicapInfo now) {
		// Sends the clicked level's price to the active tab.
		if (tabNormal.isSelected()) {
			setPrice(now.getPrice());
		} else {
			algoNode.setPrice(now.getPrice());
		}
		// Always returns false.
		return false;
	}

	/**
	 * On the algorithm tab the price goes to the algorithm node. On the normal tab, a positive
	 * price is written to both the spinner and the model only for limit or after-hours types that
	 * are not unlimited.
	 */
	public void setPrice(double price) {
		if (tabAlgo.isSelected()) {
			algoNode.setPrice(price);
		} else {
			// In any other case the editor is blanked, except for market and bid/ask types, where
			// it is left as is. For example, a limit type with price 0 blanks the editor.
			if ((!ccsModel.isLimitPrice() && !ccsModel.isAfterHoursPrice()) || ccsModel.isUnlimited() || !(price > 0)) {
				if (ccsModel.isMktPrice() || ccsModel.isBidAskPrice()) {
					return;
				}
				priceSpn.getEditor().setText("");
			} else {
				priceSpn.getValueFactory().setValue(price);
				ccsModel.setPrice(price);
			}
		}
	}

	/**
	 * Takes the post ids of the workflow's last step, so the workflow must have at least one step.
	 * Their users are looked up for this party, and the setting gets those users and their ids.
	 * Null or empty post ids, a failed lookup (logged) or no users give an empty setting.
	 */
	private AppointedTraderSetting buildTraderSetting(WorkFlowDescriptor workFlow) { // 指定交易员
		AppointedTraderSetting traderSettings = new AppointedTraderSetting();
		List<String> postIds = workFlow.getSteps().get(workFlow.getSteps().size()-1).getObjIds();
		if (postIds == null || postIds.isEmpty()) {
			return traderSettings;
		}
		List<User> users = null;
		try {
			//查询所有职位对应的用户对象
			users = postMng.getUserList(postIds, this.baseApi.getPartyId(), true);
		} catch (MException e) {
			logger.error("根据职位id，查询其所有用户出错：",e);
		}
		if (users == null || users.isEmpty()){
			return traderSettings;
		}
		traderSettings.setUsers(users);
		for (User user : users) {
			traderSettings.getAppointedTraderIds().add(user.getId());
		}
		return traderSettings;
	}

	/** 复制表单 */
	private void copy() {
		// Builds tab-separated text: a header row of column titles, one row per fund account, and
		// one row per securities-account child. Each row ends with a tab and a newline.
		StringBuilder clipboardString = new StringBuilder();
		clipboardString.append(accountCol.getText() + "\t" + secAcctCol.getText() + "\t" +
				availableCol.getText() + "\t" + assetCol.getText() + "\t" + weightCol.getText() + "\t"
				+ amountCol.getText() + "\t" + canBuyCol.getText() + "\t" + canSellCol.getText() + "\t"
				+ productCol.getText() + "\t" + '\n');
		// Fund rows fill every column except the securities account. They read available, asset
		// and product from the fund account, so each top-level row must have one.
		for (TreeItem<CcsAccountDistribution> item : ccsModel.getAccDisModel().getRoot().getChildren()) {
			CcsAccountDistribution accDis = item.getValue();
			clipboardString.append(accDis.getAcc() + "\t" + "\t" + accDis.getAcc().getHkAvailable() + "\t"
					+ accDis.getAcc().getAssetAmt() + "\t" + accDis.getWeight() + "\t" + accDis.getCount() + "\t"
					+ accDis.getCanBuy() + "\t" + accDis.getCanSell() + "\t" + accDis.getAcc().getProductName()
					+ "\t" + '\n');
			// Child rows lead with an empty field and leave available, asset, can-buy and product
			// blank, keeping values under the same headers as the fund rows.
			for (TreeItem<CcsAccountDistribution> subItem : item.getChildren()) {
				CcsAccountDistribution secAccDis = subItem.getValue();
				// 可买可用的金额不显示
				clipboardString
				.append("\t" + secAccDis.getSecAcc() + "\t" + "\t" + "\t" + secAccDis.getWeight() + "\t"
						+ secAccDis.getCount() + "\t" + "\t" + secAccDis.getCanSell() + "\t" + "\t"
						+ '\n');
			}
		}
		final ClipboardContent content = new ClipboardContent();
		content.putString(clipboardString.toString());
		Clipboard.getSystemClipboard().setContent(content);
	}

	/**
	 * Sets the parent's selected flag to whether any of its children, treeItem included, is
	 * selected. Nothing happens when the parent is missing or has a null value.
	 */
	final void doCheckChildrenSelected(TreeItem<CcsAccountDistribution> treeItem) {
		// 如果父节点所有子节点不被选中时,父节点应该取消选中
		TreeItem<CcsAccountDistribution> prtItem = treeItem.getParent();
		Boolean isSelected = false;
		if (prtItem == null || prtItem.getValue() == null) {
			return;
		}
		for (TreeItem<CcsAccountDistribution> eachItem : prtItem.getChildren()) {
			if (eachItem.getValue().isSelected()) {
				isSelected = true;
				break;
			}
		}
		prtItem.getValue().setSelected(isSelected);
	}

	public TreeTableView<CcsAccountDistribution> getAccTreeTable() {
		return acctTreeTable;
	}

	public ITradeModel getModel() {
		return ccsModel;
	}

	/**
	 * Returns a new model from the factory, separate from the injected ccsModel that getModel
	 * returns.
	 */
	@Override
	public InstructionCcsBaseModel createModel() {
		return of.create(InstructionCcsBaseModel.class);
	}

	/**
	 * Uses the base class's location when it finds one.
	 */
	@Override
	protected URL getFXMLLocation() {
		URL url = super.getFXMLLocation();
		// Otherwise resolves a resource next to LoadPartModel's class, named after the runtime
		// class's superclass plus ".fxml".
		if (url == null) {
			url = load.getClass().getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
		}
		return url;
	}

	/**
	 * Clicking a non-empty account cell toggles its tree item between expanded and collapsed. The
	 * text is the account's string form, or nothing for a null account.
	 */
	private class AccountCollapseCell<S> extends TreeTableCell<S, CcsFundAccount> {

		AccountCollapseCell() {
		}

		@Override
		public void updateItem(CcsFundAccount item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// The handler is reinstalled on each update and looks up the row by the cell's
				// index at click time, so reused cells act on their current row.
				setOnMouseClicked(event -> {
					TreeItem<S> treeItem = getTreeTableView().getTreeItem(getIndex());
					// 树节点点击收缩或展开
					if (treeItem != null) {
						if (treeItem.isExpanded()) {
							treeItem.setExpanded(false);
						} else {
							treeItem.setExpanded(true);
						}
					}
				});
				setText(item == null ? null : String.valueOf(item));
			} else {
				setText(null);
			}
		}
	}
	/**
	 * Registers this panel with the preference model under the fixed type arguments and applies
	 * the stored settings. A failure shows an error alert later on the FX thread instead of
	 * propagating.
	 */
	public void initUserPre() {
		//加载用户偏好设置
		preModel.setType("5", "200058");
		preModel.setPart(this);
		try{
			preModel.doSet();
		}catch(MException e) {
			Platform.runLater(() -> alert.alert(Alert.AlertType.ERROR,"查询用户设置失败"));
		}
	}
	
	/**
	 * lbPosAmt is unbound first so it can be set or rebound. For a null item both labels stay
	 * blank.
	 */
	public void checkQuota(RefItem item) {
		lbPosAmt.textProperty().unbind(); 
		lbInitAmt.setText("");
		lbPosAmt.setText("");
		if (item == null) {
			return;
		}
		// Requires a selected market. SHSC takes the Sh initial amount and binds the Sh position
		// amount; any other market takes the Sz ones.
		MxNode node = cmbMarket.getSelectionModel().getSelectedItem();
		if ("SHSC".equals(node.getRaw())) {
			lbInitAmt.setText(MarketItem.getInitAmtSh());
			lbPosAmt.textProperty().bind(MarketItem.posAmtShProperty());
		} else {
			lbInitAmt.setText(MarketItem.getInitAmtSz());
			lbPosAmt.textProperty().bind(MarketItem.posAmtSzProperty());
		}
	}

	public Spinner<Double> getPriceSpn() {
		return priceSpn;
	}
	
	public Spinner<Double> getProtectedPriceSpn() {
		return protectedPriceSpn;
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
	 * Returns the strategy box's current value, which may be null.
	 */
	public MxNode getCountStg() {
		return countStg.getValue();
	}

	/**
	 * These setters write to the model, and the bound editors show the new value.
	 */
	public void setCount(Long buyQuantity) {
		ccsModel.setCount(buyQuantity);
	}

	public void setMoney(double value) {
		ccsModel.setMoney(value);
	}

	public void setCountPer(Double value) {
		ccsModel.setCountPer(value);
	}

	public MarketItem getMarketItem() {
		return mktItem;
	}
	
	/** 添加自动拆单相关设置 */
	public void setAutoSlice(boolean slice, long size) {
		ccsModel.setAutoSlice(slice);
		ccsModel.setSliceSize(size);
	}
	
	public RefItem getValidRef() {
		return ccsModel.getValidRef();
	}
	
	public String getConfirmSymbol() {
		return confirmSymbol;
	}

	public void setConfirmSymbol(String confirmSymbol) {
		this.confirmSymbol = confirmSymbol;
	}

	/**
	 * Reports the distribution model's active flag.
	 */
	public boolean getActiveFlag(){
		return ccsModel.getAccDisModel().isActive();
	}
	
	public InstructionHkwolunBaseModel getInstructionCcsBaseModel() {
		return this.ccsModel;
	}

	/**
	 * Returns true only for SHSC and SZSC, the same test hSetPst applies to hotkey events.
	 */
	public boolean isHkwolumn(String market) {
		if (!"SHSC".equals(market) && !"SZSC".equals(market))
			return false;
		else
			return true;
	}
	
	/**
	 * Blanks the value on securities-account rows, so amounts show only on fund-account rows. The
	 * row item is read after super.updateItem has set the text.
	 */
	private class MoneyCell extends EditTreeTableCell<CcsAccountDistribution> {

		MoneyCell(int i) {
			super(i);
		}
		
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			CcsAccountDistribution accItem = getTreeTableRow().getItem();
			if(!empty && accItem != null) {
				if(accItem.isIsSecAcc()) {
					setText("");
				}
			}
		}
	}
	
	/**
	 * Same blanking as MoneyCell for the self-operated profit columns, with the superclass always
	 * constructed with 2.
	 */
	private class NumberCell extends NumberTreeTableCell<CcsAccountDistribution> {

		public NumberCell() {
			super(2);
		}
		
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			CcsAccountDistribution accItem = getTreeTableRow().getItem();
			if(!empty && accItem != null) {
				if(accItem.isIsSecAcc()) {
					setText("");
				}
			}
			
		}
	}
	
	/**
	 * Editability is bound to the row item's isSecAcc property, so weights can be edited only
	 * while it is true. The binding is redone on each non-empty update because cells are reused
	 * across rows.
	 */
	private class WeightCell extends EditTreeTableCell<CcsAccountDistribution> {

		WeightCell(int i) {
			super(i);
		}
		
		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty && getTreeTableRow().getItem() != null) {
				this.editableProperty().bind(
						(getTreeTableRow().getItem())
								.isSecAccProperty());
			}
		}
	}
}
