/*
 * Builds the JavaFX trading panel. Its inputs for code, side, price type, price, quantity,
 * percentage and money are bound to NeeqTradeBaseModel. It also holds a bid/ask level table fed
 * from the shared MarketItem and an account-distribution tree table. A code picked through
 * AutoCompletion goes through onSecurityChange to doChange, which swaps the model's RefItem,
 * resets the inputs and schedules a delayed name and status check; market and unfinished-order
 * changes come back through listeners that are posted to the FX thread. An order runs order(),
 * then valid(), then an optional workflow-template lookup and selection dialog, then the
 * confirmation dialog, then submitOrder() and doAction(). initialize() must run after injection
 * because it reads mktItem from the model and wires every listener; fillInstruction() locks the
 * panel and pre-fills it from an instruction.
 */
package cms.tmx.neeq.view;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.control.dialog.DialogFactory;
import cms.tmx.control.dialog.MxAlert;
import cms.tmx.control.dialog.MxDialog;
import cms.tmx.control.formatters.MxFormatter;
import cms.tmx.control.formatters.SecFilter;
import cms.tmx.control.search.AutoCompletion;
import cms.tmx.control.search.Search;
import cms.tmx.control.spinner.DoubleNoZeroSpinnerCtrl;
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
import cms.tmx.entity.Result;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.HandicapInfo;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.entity.trade.CcsOrder;
import cms.tmx.entity.trade.NewCcsSingleEntrust;
import cms.tmx.entity.trade.instruction.ObSimpleInstruction;
import cms.tmx.entity.web.workflow.GetWorkflowTemplateReq;
import cms.tmx.entity.web.workflow.GetWorkflowTemplateResp;
import cms.tmx.entity.web.workflow.WorkflowBusinessType;
import cms.tmx.entity.web.workflow.WorkflowTemplate;
import cms.tmx.http.api.strategy.dto.OrdType;
import cms.tmx.http.api.strategy.dto.Side;
import cms.tmx.http.instruction.dto.SimpleDetail;
import cms.tmx.http.workflow.dto.ExecJob;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.MxPart;
import cms.tmx.javafx.utils.CssUtils;
import cms.tmx.javafx.utils.MxBindings;
import cms.tmx.neeq.model.NeeqTradeBaseModel;
import cms.tmx.neeq.model.UserPreCtrl;
import cms.tmx.query.current.models.CcsUnfinishedOrderModel;
import cms.tmx.trade.utils.TradeAcctCountFilter;
import cms.tmx.trade.utils.TradeBindings;
import cms.tmx.utils.MarketUtils;
import cms.tmx.utils.StringUtils;
import cms.tmx.web.api.settings.UserPreOrderTips;
import cms.tmx.web.api.workflow.WorkflowTemplateApi;

import cmx.tmx.data.INewRefMng;

import java.math.BigDecimal;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.css.PseudoClass;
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
import javafx.util.Callback;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * 交易面板基础类
 */
public class NeeqTradeBasePart extends MxPart {

	/**
	 * Atomic, so it can be read and set from non-FX threads as well as the FX thread without extra
	 * locking.
	 */
	protected AtomicBoolean initFinished = new AtomicBoolean(false);// view初始化完成标记

	/**
	 * The level label for the buy book is computed from the row's position in createMarketTable,
	 * not from any HandicapInfo field.
	 */
	@FXML
	private TableColumn<String, String> indexBuy;// 买入档位档位
	/**
	 * The level label for the sell book counts down from the table size, so the top row gets the
	 * highest number.
	 */
	@FXML
	private TableColumn<String, String> indexSell;// 卖出档位档位
	// 交易面板
	@FXML
	protected TextField txtCode; // 证券代码
	@FXML
	protected GridPane gridPanel; // 面板布局 控制部分

	// 面板控制
	@FXML
	private Label lbName; // 名称
	@FXML
	protected Label lbSide;

	@FXML
	protected RadioButton buyRadio; // 买入
	@FXML
	protected RadioButton sellRadio; // 卖出

	/**
	 * Its raw value picks which input box is visible: 1 shows the quantity box, 2, 3 and 4 show
	 * the percentage box (with total asset, can-buy or can-sell panels), and 5 shows the money
	 * box.
	 */
	@FXML
	protected ComboBox<MxNode> countStg; // 交易方式
	/**
	 * hideShow() uses its raw value to make exactly one of the four sub-type combos below visible;
	 * changing it also clears both price editors.
	 */
	@FXML
	protected ComboBox<MxNode> cmbPriceType; // 报价方式
	@FXML
	protected ComboBox<MxNode> cmbPriceTypeLimited; // 报价方式--限价委托
	@FXML
	protected ComboBox<MxNode> cmbPriceTypeMkt; // 报价方式--市价委托
	@FXML
	protected ComboBox<MxNode> cmbPriceTypeBidAsk; // 报价方式--买卖盘
	@FXML
	protected ComboBox<MxNode> cmbPriceTypeAfterHours; // 盘后成交

	/**
	 * Disabled by priceDisableBind unless the model is in limit-price mode and not unlimited, so
	 * typed prices only matter for limit orders.
	 */
	@FXML
	protected Spinner<Double> priceSpn; // 价格
	/**
	 * Shown only for price type 49 (see priceVisibleBind), and valid() requires a value above zero
	 * whenever a market price is selected.
	 */
	@FXML
	protected Spinner<Double> protectedPriceSpn; // 保护价
	@FXML
	protected Label lbUnit; // 单位

	/**
	 * Editable only while the quantity mode's raw value is 1; in the other modes the quantity is
	 * derived by the model.
	 */
	@FXML
	protected Spinner<Integer> quantitySpn; // 数量
	@FXML
	private Label lbPer; // 可买或可卖
	@FXML
	private Label lbPerSymbol; // %
	@FXML
	private TextField txtPerCount; // 可买或可卖数量百分比
	@FXML
	protected Spinner<Double> moneySpn; // 金额
	@FXML
	private Label lbRate; // 证券涨跌幅

	@FXML
	private Label lbLatest; // 参考价（最新价）
	@FXML
	protected Label lbUpLimit; // 品种涨停价
	@FXML
	protected Label lbDownLimit; // 品种跌停价

	@FXML
	protected ComboBox<MxNode> cmbDist; // 分配方式

	/**
	 * The root comes from the account distribution model and is hidden; fund-account rows sit at
	 * the first level and their securities-account rows are their children, which is the shape
	 * copy() and order() walk.
	 */
	@FXML
	protected TreeTableView<CcsAccountDistribution> acctTreeTable; // 证券资金账号分配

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
	protected TreeTableColumn<CcsAccountDistribution, Number> canBuyCol; // 可买
	@FXML
	protected TreeTableColumn<CcsAccountDistribution, Number> canSellCol; // 可卖出
	@FXML
	protected TreeTableColumn<CcsAccountDistribution, String> productCol;// 产品名称或者主账户

	// 行情信息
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
	/**
	 * Filled by check() as the count in brackets followed by the unit character, and cleared when
	 * the code is invalid or doChange gets no RefItem.
	 */
	@FXML
	protected Label lbMarketMakerCount; // 做市商家数
	@FXML
	private HBox hboxCounts; // 数量
	@FXML
	private Label priceMag; // 价格放大镜
	@FXML
	private Label amtMag; // 金额放大镜
	@FXML
	private Label qtyMag; // 数量放大镜

	@FXML
	private HBox hboxPer; // 百分比
	@FXML
	private HBox hboxMoney; // 金额
	@FXML
	private HBox hboxCommAmount; // 公用金额
	@FXML
	private HBox hboxTotalAsset; // 总资产
	@FXML
	private HBox hboxCanbuy; // 可用
	@FXML
	private HBox hboxCansell; // 可卖
	@FXML
	private StackPane stkPaneCommon;

	@FXML
	private HBox hBoxDistStg; // 分配方式

	// 委托档位信息
	@FXML
	private TableView<HandicapInfo> tableMarketSell; // 卖出档位
	@FXML
	private TableColumn<HandicapInfo, String> mktSellPrice; // 卖出价格
	@FXML
	private TableColumn<HandicapInfo, Number> colSellCount; // 卖出数量
	@FXML
	private TableColumn<HandicapInfo, Number> colSellOrder; // 卖出委托单数

	@FXML
	private TableColumn<HandicapInfo, Number> colBuyOrder; // 买入委托单数

	@FXML
	private TableView<HandicapInfo> tableMarketBuy; // 买入档位
	@FXML
	private TableColumn<HandicapInfo, String> mktBuyPrice; // 买入价格
	@FXML
	private TableColumn<HandicapInfo, Number> colBuyCount; // 买入数量

	// 账户分配
	@FXML
	protected Label lbCan;
	@FXML
	protected Label lbCanCount;

	// 执行控制
	@FXML
	protected Button btnOrder; // 买入或者卖出

	// 证券信息
	@FXML
	private Label lbTransferMethod; // 转让方式
	@FXML
	private Label lbLevelInfo; // 证券层级

	@FXML
	private ComboBox<MxNode> cmbAccFilter; // 过滤账户
	@FXML
	private HBox hBoxPartlyAccCount; // 部分账户数量和过滤
	@FXML
	private Label lbSecAccCount; // 证券账户个数
	@FXML
	private TextField textAccCount; // 自定义账户个数
	@FXML
	private TextField txtSearch; // 搜索账户
	@FXML
	protected CheckBox checkBoxModify; // 配单修改
	@FXML
	protected HBox hboxProtectedPrice;
	/**
	 * Both radios share this group, so selecting sell clears buy; that is why the single listener
	 * on buyRadio also covers sell selections.
	 */
	private ToggleGroup group = new ToggleGroup(); // 买卖

	@Inject
	@Named(MxDict.CORE_EVENT)
	protected MEvent eCore;
	@Inject
	protected INewRefMng refMng;
	@Inject
	protected MEventService es;
	@Inject
	protected MxAlert alert;
	@Inject
	protected MObjFactory of;
	// Model
	@Inject
	protected NeeqTradeBaseModel neeqModel;
	@Inject
	protected UserPreCtrl preModel;
	@Inject
	protected DialogFactory df;

	@Inject
	protected UserPreOrderTips setTips;

	@Inject
	protected IUIService uiService;

	@Inject
	private WorkflowTemplateApi workflowTemplateApi;

	@Inject
	private IBaseApi baseApi;

	// 选中状态
	static final PseudoClass pcMxSelected = PseudoClass.getPseudoClass("mselected");
	// 叶子
	static final PseudoClass LEAF = PseudoClass.getPseudoClass("treeLeaf");
	// 节点
	static final PseudoClass NOT_LEAF = PseudoClass.getPseudoClass("treeNotLeaf");

	/**
	 * check() shows this in lbName when there is no RefItem, its name is empty, or the model has
	 * no valid ref.
	 */
	private static final String INVALID_CODE = "非挂牌股票"; // 返回股票无效的提示

	/**
	 * The model's MarketItem, assigned at the start of initialize(); the handlers and cell
	 * factories assume it is non-null from then on.
	 */
	protected MarketItem mktItem; // 行情信息
	private SecConverter secCvt; // 证券名称代码转换
	/**
	 * Prefix for the confirmation dialog title and the result messages; when empty, the dialog
	 * uses the default order-confirmation title.
	 */
	protected String confirmSymbol = ""; // 界面标识
	/**
	 * The last position-selection event, kept so that doChange can apply its count, account and
	 * side after the security switch has finished.
	 */
	private MEvent pstEvent = new MEvent(); // 持仓事件
	// 指令填充标记
	protected boolean isInstructionEvent = false;
	// 是否是持仓选中事件
	private boolean isPstEvent = false;
	// 是否执行价格设定
	protected boolean priceSettle = false;
	/**
	 * Text that onBSChange puts on the order button; it is also passed to the confirmation dialog,
	 * so change it before the next side switch.
	 */
	private String buySymbol = "买入";
	private String sellSymbol = "卖出";
	/**
	 * 面板类型，为2或3时禁用交易方式选择
	 */
	protected String partType = "";
	// 指令数据--配单
	protected ObSimpleInstruction instruction = null;
	/**
	 * Hidden by initPanel and shown by doOrderFill only when the model reports an up-limit or
	 * down-limit price.
	 */
	@FXML
	private Label lbUpDownPrice; // 委托后的包含涨跌幅的价格
	// 未完成委托，用于统计档位上的委托量
	@Inject
	private CcsUnfinishedOrderModel unfinishedModel;
	/**
	 * Used once, in initListenerUnfinish, to run the delayed first query off the FX thread.
	 */
	@Inject
	private ExecutorService exe;
	/**
	 * Security id mapped to that security's unfinished orders; it stays null until
	 * listenerUnfinish first runs and is rebuilt completely on every run.
	 */
	protected Map<String, List<CcsOrder>> map;
	/**
	 * Only weak wrappers of this listener are registered, so this field's strong reference is what
	 * keeps it alive for as long as the part exists.
	 */
	private InvalidationListener listenerUnfinish = ob -> Platform.runLater(
			() -> {
				List<CcsOrder> list = unfinishedModel.getList();
				// Groups by instrument secId, so unfinished orders for securities A, A and B give
				// two keys: A with two orders and B with one.
				map = list.stream().collect(Collectors.groupingBy(t -> t.getInstrument().getSecId()));
				MonitOnRefChange();
			});

	/**
	 * Its scale is replaced by the selected security's scale in doChange whenever the ref is
	 * valid.
	 */
	protected DoubleSpinnerCtrl ctrlPrice = new DoubleSpinnerCtrl(true, 6, 2);
	/**
	 * Its step unit is replaced by the security's buy unit in changeUnit on each security change.
	 */
	protected IntSpinnerCtrl ctrlCount = new IntSpinnerCtrl(true, 11, 100);
	protected DoubleSpinnerCtrl ctrlMoney = new DoubleSpinnerCtrl(true, 12, 2);

	protected DoubleNoZeroSpinnerCtrl ctrlProctedPrice = new DoubleNoZeroSpinnerCtrl(true, 6, 2);

	/**
	 * Suggestion source for code search; the listener below refills it whenever refMng reports a
	 * change.
	 */
	protected SecSuggest spCode = new SecSuggest();
	// 持仓选中时设置证券代码
	private MEventHandler hSetPst = event -> {
		// The focus request comes first because the text is written only if txtCode actually took
		// focus; doChange later applies pstEvent because isPstEvent is set.
		txtCode.requestFocus();
		if (txtCode.isFocused()) {
			txtCode.setText(event.getStr(MxDict.SEC_CODE));
		}
		pstEvent = event;
		isPstEvent = true;
		// If the field already showed this code, no security change will follow, so count, price
		// (taken from the first buy level), account and side are applied here directly.
		if (txtCode.getText().equals(event.getStr(MxDict.SEC_CODE))) {
			neeqModel.setCount(pstEvent.getInt(MxDict.COUNT));
			neeqModel.setPrice(mktItem.getListBuyHandicap().get(0).getPrice());
			neeqModel.setPstAcct(pstEvent.getStr(MxDict.SEC_ACCOUNT), pstEvent.getStr(MxDict.T_MARKET));
			sellRadio.setSelected(pstEvent.getBool(MxDict.SIDE_SELL));
		}
	};

	// 证券转换数据改变监听
	private InvalidationListener listener = ob -> {
		// Recomputes the filtered stock list, so suggestions follow the same level and
		// transfer-method rules as startup.
		Collection<RefItem> list = getRefItems();
		spCode.setAllSuggestions(list);
	};

	protected AutoCompletion<RefItem> autoCompletionNormal;
	protected AutoCompletion<RefItem> autoCompletionAlgo;

	// tab页切换标志
	protected boolean tabChange = false;
	/**
	 * When a change's list is non-empty, the parent's selection is derived again from its first
	 * element's siblings through doCheckChildrenSelected.
	 */
	ListChangeListener<TreeItem<CcsAccountDistribution>> lst = ob -> {
		if (ob.getList().size() != 0)
			doCheckChildrenSelected(ob.getList().get(0));
	};

	/**
	 * Refreshes the whole tree table so that cells redraw after a node is expanded or collapsed.
	 */
	ChangeListener<Boolean> expandLst = (ob, old, newV) -> acctTreeTable.refresh();

	/**
	 * Used only as the class anchor for resolving the fallback FXML resource in getFXMLLocation.
	 */
	@Inject
	protected LoadPartModel load;

	// 构造函数注入
	@Inject
	public NeeqTradeBasePart() {
		// Fields are filled by injection after construction, so no model access may happen here;
		// initialize() does that work.
		super();
	}

	/**
	 * 初始化执行委托查询更新交易面板监听线程
	 */
	public void initListenerUnfinish() {
		// Weak wrappers keep mktItem and unfinishedModel from holding this part alive; both change
		// sources rerun the same regroup-and-recount step.
		mktItem.changedProperty().addListener(new WeakInvalidationListener(listenerUnfinish));
		unfinishedModel.changedProperty().addListener(new WeakInvalidationListener(listenerUnfinish));
		// Waits 15000 ms on the executor thread before the first unfinished-order query, keeping
		// the FX thread free; if interrupted, it logs and still queries.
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
	 * 监听当前行情改变，从委托中提取买卖五档的委托量
	 */
	private void MonitOnRefChange() {
		// Runs only when mktItem has a ref with a non-empty code that matches the code field, so a
		// stale market item is never annotated.
		if (mktItem.getRefItem() == null || !txtCode.getText().equals(mktItem.getRefItem().getCode())
				|| mktItem.getRefItem().getCode().isEmpty())
			return;
		// A code with no unfinished orders gives null here, and every level's order count is then
		// just reset to 0.
		List<CcsOrder> orders = map.get(mktItem.getRefItem().getCode());
		for (HandicapInfo info : mktItem.getListSellHandicap()) {
			info.setOrder(0);
			if (orders == null || orders.isEmpty())
				continue;
			for (CcsOrder order : orders) {
				if (order.getPrice() == info.getPrice()) {
					// Adds each order's remaining quantity at this exact price. For example, with
					// orders of 500 (200 filled) and 300 (0 filled) at 10.00, the level becomes
					// 0+300, then 300+300 = 600.
					int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
					info.setOrder(count);
				}
			}
		}
		// The buy side uses the same reset-then-sum rule as the sell loop above.
		for (HandicapInfo info : mktItem.getListBuyHandicap()) {
			info.setOrder(0);
			if (orders == null || orders.isEmpty())
				continue;
			for (CcsOrder order : orders) {
				if (order.getPrice() == info.getPrice()) {
					int count = info.getOrder() + order.getOrderQty() - order.getCumQty();
					info.setOrder(count);
				}
			}
		}
	}

	/**
	 * Empty hook; the shown code does nothing on a show event.
	 */
	public void onShowEvent(MEvent event) {

	}

	@PreDestroy
	private void close() {
		// Removes the strong refMng listener and the position subscription that initialize()
		// registered, so the shared services stop calling into a destroyed part.
		refMng.changedProperty().removeListener(listener);
		es.unSubscribe(MxDict.TRADE_PANEL_SET_CODE, hSetPst);
	}

	/**
	 * 初始化事件监听
	 */
	@FXML
	public void initialize() {
		// Must come first, because initListenerUnfinish and every binding below read mktItem.
		mktItem = neeqModel.getMI();
		initListenerUnfinish();
		// 证券改变与行情改变监听
		mktItem.refItemProperty()
				.addListener((InvalidationListener) ob -> Platform.runLater(() -> onRefChange()));
		// Market data can change off the FX thread, so both the ref and the market handlers are
		// posted with runLater before they touch controls.
		mktItem.changedProperty()
				.addListener((InvalidationListener) ob -> Platform.runLater(() -> onMktItemChange()));
		// 证券类监听
		refMng.changedProperty().addListener(listener);
		// 用户下单提示配置
		initUserPre();
		// User preferences are loaded before the controls are built; controls come before the
		// market table and account tree, which rely on mktItem and the model already being wired.
		initControls();
		createMarketTable();
		createAcctTree();
		es.subscribe(MxDict.TRADE_PANEL_SET_CODE, hSetPst);
		// 当前证券信息更新时重新加载
		es.subscribe(MxTopic.STOCK_REF_NEW, event -> {
			// Reloads only when the published object is a RefItem with the current security's
			// code; doChange then reapplies it and resets the inputs.
			if (mktItem.getRefItem() == null) {
				return;
			} else if (!(event.getObj() instanceof RefItem)) {
				return;
			} else if (!RefItem.class.cast(event.getObj()).getCode()
					.equals(mktItem.getRefItem().getCode())) {
				return;
			}
			Platform.runLater(() -> {
				doChange(mktItem.getRefItem(), mktItem.getRefItem().getCode());
			});
		});
	}

	/**
	 * 下拉列表过滤数据提示与查询代码
	 */
	protected Collection<RefItem> getRefItems() {
		// 从内存中获取refmng
		Collection<RefItem> items = refMng.getItems(new String[] { "STOCK" });
		// 只展示基础层、精选层和创新层
		List<String> levelList = Arrays.asList("基础层", "精选层", "创新层");
		// 按转让方式过滤
		List<String> methodList = Arrays.asList("B", "C", "M");
		// Keeps only items whose level text is one of the three listed tiers and whose
		// transfer-method code is B, C or M; an item in a listed tier with any other code is
		// dropped.
		return items.stream().filter(
				item -> levelList.contains(item.getLevelInfo())
						&& methodList.contains(item.getTransferMethodCode()))
				.collect(Collectors.toList());
	}

	/**
	 * 初始化名称代码搜索 下单控制部分
	 */
	protected void initControls() {
		// 名称、代码查询
		secCvt = of.create(SecConverter.class);
		spCode.setAllSuggestions(getRefItems());
		// The returned AutoCompletion's changedProperty is what drives onSecurityChange whenever a
		// suggestion is accepted.
		autoCompletionNormal = Search.bindAutoCompletion(txtCode, spCode, secCvt);
		autoCompletionNormal.changedProperty()
				.addListener((ChangeListener<Object>) (ob, oldV, newV) -> Platform.runLater(() -> {
					// tabChange is a one-shot skip flag: the first change after it is set is
					// swallowed and the flag is cleared, so the next change is processed normally.
					if (tabChange) {
						tabChange = false;
						return;
					}
					// After the security switch, the three tables are refreshed and the layout is
					// recomputed so that cells pick up the new security's formatting.
					onSecurityChange(txtCode, (String) newV);
					// 刷新表格
					tableMarketBuy.refresh();
					tableMarketSell.refresh();
					acctTreeTable.refresh();
					layout();
				}));

		// Restricts the code field to letters and digits through SecFilter.
		txtCode.setTextFormatter(new TextFormatter<>(new SecFilter("[A-Za-z0-9]*", 6)));
		// A filter rather than a handler, so TAB and ENTER are caught before the text field's own
		// focus traversal.
		txtCode.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			codeKeyPress(event);
		});
		// On blur, a non-empty code triggers a name check; on focus, the text is selected.
		txtCode.focusedProperty()
				.addListener((ob, old, newV) -> {
					loseFocus(newV);
				});
		// Bidirectional, so a code written into the model (for example by a position event)
		// appears in the field and vice versa.
		txtCode.textProperty().bindBidirectional(neeqModel.securityProperty());
		lbName.textProperty().bindBidirectional(neeqModel.nameProperty());
		// 买卖方向,绑定事件
		buyRadio.setToggleGroup(group);
		sellRadio.setToggleGroup(group);
		// Listens only on buyRadio; since the toggle group flips it when sell is chosen, one
		// listener handles both sides.
		buyRadio.selectedProperty()
				.addListener((ChangeListener<Object>) (ob, old, now) -> onBSChange((Boolean) old, (Boolean) now));
		// Set after the listener is attached, so onBSChange runs once at startup to set the button
		// text and the model's side.
		buyRadio.setSelected(true);
		cmbPriceType.setItems(neeqModel.getPriceStg().getNodes());
		cmbPriceType.valueProperty().bindBidirectional(neeqModel.priceStgProperty());
		// Every change of the top price type clears both price editors and switches the visible
		// sub-combo.
		cmbPriceType.valueProperty()
				.addListener((InvalidationListener) ob -> onPriceTypeChange());
		cmbPriceTypeLimited.setItems(neeqModel.getPriceTypeLimitedStg().getNodes());
		cmbPriceTypeLimited.valueProperty().bindBidirectional(neeqModel.priceTypeLimitedStgProperty());
		// Reacts to the selected node itself; onPriceTypeLimitedChange clears the price when the
		// node is 3.
		cmbPriceTypeLimited.valueProperty()
				.addListener((ChangeListener<MxNode>) (ob, old, newV) -> onPriceTypeLimitedChange(newV));
		cmbPriceTypeMkt.setItems(neeqModel.getPriceTypeMktStg().getNodes());
		cmbPriceTypeMkt.valueProperty().bindBidirectional(neeqModel.priceTypeMktStgProperty());

		cmbPriceTypeBidAsk.setItems(neeqModel.getPriceTypeBidAskStg().getNodes());
		cmbPriceTypeBidAsk.valueProperty().bindBidirectional(neeqModel.priceTypeBidAskStgProperty());
		cmbPriceTypeAfterHours.setItems(neeqModel.getPriceTypeAfterHours().getNodes());
		cmbPriceTypeAfterHours.valueProperty().bindBidirectional(neeqModel.priceTypeAfterHoursProperty());

		ctrlPrice.ctrl(priceSpn);
		// String-to-double binding between the spinner editor text and the model price, so typing
		// updates the model without committing the spinner.
		MxBindings.bindSD(priceSpn.getEditor().textProperty(), neeqModel.priceProperty());
		priceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			priceKeyPress(event);
		});
		// Clears the editor so that no default spinner value shows before a security is chosen.
		priceSpn.getEditor().setText("");

		ctrlProctedPrice.ctrl(protectedPriceSpn);
		MxBindings.bindSD(protectedPriceSpn.getEditor().textProperty(), neeqModel.priceProtectedProperty());
		protectedPriceSpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			priceKeyPress(event);
		});
		protectedPriceSpn.getEditor().setText("");
		// Both bindings depend on the price-type properties, so they must be installed after the
		// combos above are bound to the model.
		priceDisableBind();
		priceVisibleBind();
		SpinnerUtils.arrowsStyle(priceSpn);
		SpinnerUtils.arrowsStyle(quantitySpn);
		SpinnerUtils.arrowsStyle(moneySpn);
		TextFieldUtils.showMagnitude(amtMag, moneySpn.getEditor());
		TextFieldUtils.showMagnitude(qtyMag, quantitySpn.getEditor());
		TextFieldUtils.showMagnitude(priceMag, priceSpn.getEditor());

		// Sets the default unit label; changeUnit later overwrites it per security type.
		setPriceUnit();
		// 可买可卖数量显示
		lbCan.visibleProperty().bind(neeqModel.getAccDisModel().showCanBuyProperty());
		lbCanCount.visibleProperty().bind(neeqModel.getAccDisModel().showCanBuyProperty());
		// Shows the can-buy or can-sell count from the distribution model; lbCan's text is
		// switched between the two words in onBSChange.
		MxBindings.bindSI(lbCanCount.textProperty(), neeqModel.getAccDisModel().canBuyProperty());
		ctrlCount.ctrl(quantitySpn); // 数量
		quantityDisableBind();
		MxBindings.bindSI(quantitySpn.getEditor().textProperty(), neeqModel.countProperty());
		// Unlike the money and percentage fields, the quantity editor defers quantityKeyPress to a
		// later pulse with runLater.
		quantitySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> Platform.runLater(() -> {
			quantityKeyPress(event);
		}));
		quantitySpn.getEditor().setOnMouseClicked(event -> {
			quantitySpn.getEditor().selectAll();
		});
		// 交易方式
		countStg.setItems(neeqModel.getCountStg().getNodes());
		// The listener is attached before the bidirectional bind, so copying the model's value
		// into the combo fires it when that value differs.
		countStg.valueProperty()
				.addListener((ChangeListener<Object>) (ob, old, now) -> onCountStgChange());
		countStg.valueProperty().bindBidirectional(neeqModel.countStgProperty());

		// 按数量计算方式，按键盘事件
		countStg.addEventFilter(KeyEvent.KEY_RELEASED, event -> {
			cmbStgKeyPress(event);
		});
		// 按数量显示
		hboxCounts.visibleProperty()
				.bind(
						Bindings.createBooleanBinding(
								() -> neeqModel.getCountStg().is("1"),
								neeqModel.countStgProperty()));
		// 按百分比可买，可卖
		hboxPer.visibleProperty()
				.bind(
						Bindings.createBooleanBinding(
								() -> neeqModel.getCountStg().is("3") || neeqModel.getCountStg().is("2")
										|| neeqModel.getCountStg().is("4"),
								neeqModel.countStgProperty()));

		TextFieldUtils.setLess100(txtPerCount);
		MxBindings.bindSD(txtPerCount.textProperty(), neeqModel.countPerProperty());
		// 按金额显示
		hboxMoney.visibleProperty()
				.bind(
						Bindings.createBooleanBinding(
								() -> neeqModel.getCountStg().getRaw().equals("5"),
								neeqModel.countStgProperty()));
		// The magnifier for the amount follows the money box, so it appears only in mode 5.
		amtMag.visibleProperty().bind(hboxMoney.visibleProperty());
		ctrlMoney.ctrl(moneySpn);
		// 按键盘事件
		moneySpn.getEditor().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			quantityKeyPress(event);
		});
		txtPerCount.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			quantityKeyPress(event);
		});
		// 绑定金额变换
		MxBindings.bindSDTwoScale(moneySpn.getEditor().textProperty(), neeqModel.moneyProperty());
		// Writes the model's money with a thousands separator and two decimals, for example
		// 12345.6 becomes 12,345.60.
		moneySpn.getEditor().setText(String.format("%1$,.2f", neeqModel.getMoney()));

		// 按金额计算时所用公用面板
		hboxCommAmount.visibleProperty()
				.bind(Bindings.createBooleanBinding(
						() -> neeqModel.getCountStg().getRaw().equals("5"),
						neeqModel.countStgProperty()));
		// 按总资产面板
		hboxTotalAsset.visibleProperty()
				.bind(Bindings.createBooleanBinding(
						() -> neeqModel.getCountStg().getRaw().equals("2"),
						neeqModel.countStgProperty()));

		// 可买
		hboxCanbuy.visibleProperty()
				.bind(Bindings.createBooleanBinding(
						() -> neeqModel.getCountStg().getRaw().equals("3"),
						neeqModel.countStgProperty()));
		// 可卖
		hboxCansell.visibleProperty()
				.bind(Bindings.createBooleanBinding(
						() -> neeqModel.getCountStg().getRaw().equals("4"),
						neeqModel.countStgProperty()));
	}

	protected void createMarketTable() {
		// Uses the row's position plus one, so the first row of the buy table is passed 1 to
		// numToChinese.
		indexBuy.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(
				new StringBuilder("买")
						.append(StringUtils.numToChinese(tableMarketBuy.getItems().indexOf(cellData.getValue()) + 1))
						.toString()));
		// Price, count and order cells all receive the same mktItem so they can style themselves
		// against the current market.
		mktBuyPrice.setCellFactory(column -> new PriceCell(mktItem));
		mktBuyPrice.setCellValueFactory(cellData -> cellData.getValue().priceStrProperty());
		colBuyCount.setCellFactory(column -> new HandicapCountCell(mktItem));
		colBuyCount.setCellValueFactory(cellData -> cellData.getValue().countProperty());

		colSellOrder.setCellFactory(column -> new HandicapOrderCell(mktItem));
		colBuyOrder.setCellFactory(column -> new HandicapOrderCell(mktItem));
		colSellOrder.setCellValueFactory(cellData -> cellData.getValue().orderProperty());
		colBuyOrder.setCellValueFactory(cellData -> cellData.getValue().orderProperty());

		// The table is backed by the MarketItem's live list, so level updates appear without
		// resetting items.
		tableMarketBuy.setItems(mktItem.getListBuyHandicap());
		tableMarketBuy.setPlaceholder(new Label()); // 表格空白不显示默认Table
													// View
													// is
													// empty

		indexSell.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(new StringBuilder("卖")
				.append(StringUtils.numToChinese(tableMarketSell.getItems().size() - tableMarketSell.getItems()
						.indexOf(cellData.getValue())))
				.toString()));
		// Sell rows are displayed in descending getIndex order, so the farthest level is on top;
		// indexSell labels them with size minus position, e.g. with five rows the top gets 5 and
		// the bottom 1.
		mktSellPrice.setCellFactory(column -> new PriceCell(mktItem));
		mktSellPrice.setCellValueFactory(cellData -> cellData.getValue().priceStrProperty());
		colSellCount.setCellFactory(column -> new HandicapCountCell(mktItem));
		colSellCount.setCellValueFactory(cellData -> cellData.getValue().countProperty());

		// 倒排
		tableMarketSell.setItems(mktItem.getListSellHandicap().sorted((h1, h2) -> h1.getIndex() > h2.getIndex() ? -1 : 1));
		tableMarketSell.setPlaceholder(new Label()); // 表格空白不显示默认Table
														// View
														// is
														// empty
		lbLatest.setOnMouseClicked(event -> setPrice(mktItem.getNowPrice()));
		// Clicking the latest, up-limit or down-limit label passes that price to setPrice, which
		// only applies it in limit-price mode.
		lbUpLimit.setOnMouseClicked(event -> setPrice(mktItem.getUpLimitPrice()));
		lbDownLimit.setOnMouseClicked(event -> setPrice(mktItem.getDownLimitPrice()));
		// The latest price and the change rate are hidden while the market item is cleared or the
		// current price is exactly 0.
		lbLatest.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> mktItem.getNowPrice() != 0D && !mktItem.isClear(),
				mktItem.changedProperty()));
		lbRate.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> mktItem.getNowPrice() != 0D && !mktItem.isClear(),
				mktItem.changedProperty()));
		CssUtils.makeRise(lbUpLimit);
		CssUtils.makeFall(lbDownLimit);
		// Limit prices are hidden for bonds, for an invalid ref, after a clear, or when the limit
		// itself is 0.
		lbUpLimit.visibleProperty()
				.bind(Bindings.createBooleanBinding(
						() -> (!mktItem.isClear() && !neeqModel.isBond() && neeqModel.isValidRef() && mktItem
								.getUpLimitPrice() != 0D),
						mktItem.changedProperty()));
		lbDownLimit.visibleProperty()
				.bind(Bindings.createBooleanBinding(
						() -> (!mktItem.isClear() && !neeqModel.isBond() && neeqModel.isValidRef() && mktItem
								.getDownLimitPrice() != 0D),
						mktItem.changedProperty()));
		// 档位点击设置价格
		TableUtils.beforeClick(tableMarketBuy, item -> onMktItemClicked(item));
		// Clicking a level on either side routes its price through onMktItemClicked, which
		// subclasses may override.
		TableUtils.beforeClick(tableMarketSell, item -> onMktItemClicked(item));
		// Formats the percentage change with two decimals; the tooltip mirrors that text for
		// narrow columns.
		MxBindings.percentBinding(lbRate.textProperty(), mktItem.pctProperty(), 2);
		Tooltip tooltip = new Tooltip();
		tooltip.textProperty().bind(lbRate.textProperty());
		lbRate.setTooltip(tooltip);
		// Each change of the percentage recolours the latest price against the close price and
		// recolours the rate by its sign.
		mktItem.pctProperty().addListener(obs -> {
			CssUtils.checkPrice(lbLatest, mktItem.getClosePrice(), mktItem.getNowPrice());
			CssUtils.checkPct(lbRate, mktItem.pctProperty().getValue());
		});
	}

	/**
	 * 档位点击触发
	 */
	protected boolean onMktItemClicked(HandicapInfo now) {
		// Sets the level's price, then returns false to TableUtils.beforeClick.
		setPrice(now.getPrice());
		return false;
	}

	/**
	 * 表格恢复后显示可买可卖列
	 */
	protected void afterTableRestore() {
		// Forces both quantity columns visible again, for example after the repo listener in
		// createAcctTree hid them.
		canBuyCol.setVisible(true);
		canSellCol.setVisible(true);
	}

	protected void createAcctTree() {
		// 分配方式
		cmbDist.setItems(neeqModel.getDistStg().getNodes());
		// Bidirectional, so the distribution mode chosen by fillInstruction through the model
		// shows up in the combo.
		cmbDist.valueProperty().bindBidirectional(neeqModel.distStgProperty());
		// 过滤账户
		cmbAccFilter.setItems(neeqModel.getAccFilterStg().getNodes());
		cmbAccFilter.valueProperty().bindBidirectional(neeqModel.accFilterStgProperty());
		// 显示自定义与过滤控件
		hBoxPartlyAccCount.visibleProperty()
				.bind(
						Bindings.createBooleanBinding(
								() -> !neeqModel.getAccFilterStg().getRaw().equals("1"),
								neeqModel.accFilterStgProperty()));
		// The effective count is also the limit passed to TradeAcctCountFilter below, so the
		// custom count field is constrained by it.
		MxBindings.bindSI(lbSecAccCount.textProperty(), neeqModel.getAccDisModel().effectiveSecAccCountProperty());
		MxBindings.bindSI(textAccCount.textProperty(), neeqModel.getAccDisModel().customSecAccCountProperty());
		textAccCount.setTextFormatter(new TextFormatter<>(
				new TradeAcctCountFilter(true, 9,
						neeqModel.getAccDisModel().effectiveSecAccCountProperty())));
		// 搜索证券账户
		txtSearch.textProperty().bindBidirectional(neeqModel.getAccDisModel().searchSecProperty());
		// The account search accepts letters and digits only, via MxFormatter.
		txtSearch.setTextFormatter(new MxFormatter("[A-Za-z0-9]+", 16));

		accountCol.setCellValueFactory(data -> data.getValue().getValue().accProperty());
		accountCol.setCellFactory(column -> new AccountCollapseCell<>());
		secAcctCol.setCellValueFactory(data -> data.getValue().getValue().secAccProperty());
		// A row without a fund account shows 0 instead of reading a property from null; the asset
		// and product columns use the same guard.
		availableCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(
				0)
				: data.getValue().getValue().getAcc().availableProperty());
		availableCol.setCellFactory(column -> new MoneyCell(2));

		// Both quantity columns are read-only whatever the table's editable flag says.
		canBuyCol.setCellValueFactory(data -> data.getValue().getValue().canBuyProperty());
		canSellCol.setCellValueFactory(data -> data.getValue().getValue().canSellProperty());
		canSellCol.setCellFactory(column -> new NumberTreeTableCell());

		canBuyCol.setEditable(false);
		canSellCol.setEditable(false);

		assetCol.setCellValueFactory(data -> data.getValue().getValue().getAcc() == null ? new SimpleDoubleProperty(0)
				: data.getValue().getValue().getAcc().newAssetAmtProperty());
		assetCol.setCellFactory(column -> new MoneyCell(2));
		// For repo instruments, both the can-buy and can-sell columns are hidden; they are shown
		// again when the flag turns false.
		neeqModel.getAccDisModel().repoProperty()
				.addListener(
						(ChangeListener<Object>) (ob, old, newV) -> {
							canBuyCol.setVisible(!((Boolean) newV).booleanValue());
							canSellCol.setVisible(!((Boolean) newV).booleanValue());
						});
		// WeightCell makes the weight editable only on securities-account rows.
		weightCol.setCellValueFactory(data -> data.getValue().getValue().weightProperty());
		weightCol.setCellFactory(column -> new WeightCell(0));
		amountCol.setCellValueFactory(data -> data.getValue().getValue().countProperty());
		amountCol.setCellFactory(column -> new NumberTreeTableCell());
		productCol.setCellValueFactory(
				data -> data.getValue().getValue().getAcc() == null ? new SimpleStringProperty(
						"") : data.getValue().getValue().getAcc().productNameProperty());
		checkBoxCol.setCellFactory(checkBoxFactory);
		// Setting the model's root shares the tree between the table and the model, so model edits
		// show without copying.
		acctTreeTable.setRoot(neeqModel.getAccDisModel().getRoot());
		acctTreeTable.setShowRoot(false);
		acctTreeTable.sort();
		acctTreeTable.refresh();
		acctTreeTable.setPlaceholder(new Label()); // 表格空白不显示默认Table View is
													// empty
		acctTreeTable.setEditable(true);
		// Available and asset columns stay read-only even though the table itself is editable.
		availableCol.setEditable(false);
		assetCol.setEditable(false);

		// Copy puts a tab-separated snapshot of the tree on the clipboard; refresh asks the
		// distribution model to reload accounts.
		ContextMenu menu = new ContextMenu();
		MenuItem itemCopy = new MenuItem("复制");
		MenuItem itemRefresh = new MenuItem("刷新");
		menu.getItems().add(itemCopy);
		menu.getItems().add(itemRefresh);
		acctTreeTable.setContextMenu(menu);
		itemRefresh.setOnAction(event -> neeqModel.getAccDisModel().refresh());
		itemCopy.setOnAction(event -> copy());
		// Called last, so an override in a subclass sees every default column and cell factory
		// already in place.
		acctTreeSupplement();
	}

	/**
	 * 账户表格补充设置，子类可重新设置
	 */
	protected void acctTreeSupplement() {
		// 仅按数量或按金额时可选分配方式
		neeqModel.countStgProperty()
				.addListener(
						(InvalidationListener) ob -> {
							// The distribution combo is enabled only in quantity mode 1 and money
							// mode 5; the percentage modes disable it.
							String stg = neeqModel.getCountStg().getRaw();
							if (!stg.equals("1") && !stg.equals("5"))
								cmbDist.setDisable(true);
							else
								cmbDist.setDisable(false);
						});
		// Can-buy values are shown through MoneyCell with scale 0, which also blanks them on
		// securities-account rows.
		canBuyCol.setCellFactory(column -> new MoneyCell(0));
		TableUtils.orgnizeClmWidth(acctTreeTable);
	}

	/**
	 * 证券改变-----更新证券信息与价格显示
	 */
	protected void onRefChange() {
		// With no ref, both info labels are cleared and the price bindings and unit are left
		// unchanged.
		if (mktItem.getRefItem() == null) {
			lbLevelInfo.setText("");
			lbTransferMethod.setText("");
			return;
		} else {
			lbLevelInfo.setText(mktItem.getRefItem().getLevelInfo());
			lbTransferMethod.setText(mktItem.getRefItem().getTransferMethod());
		}
		// 根据引用产品不同显示不同的价格小数点精度
		TradeBindings.priceBinding(lbLatest.textProperty(),
				mktItem.nowPriceProperty(),
				mktItem.getRefItem().priceUnitProperty());
		// Each price label is rebound to the new ref's price unit, so the number of decimals
		// follows the security.
		TradeBindings.priceBinding(lbUpLimit.textProperty(),
				mktItem.upLimitPriceProperty(),
				mktItem.getRefItem().priceUnitProperty());
		TradeBindings.priceBinding(lbDownLimit.textProperty(),
				mktItem.downLimitPriceProperty(),
				mktItem.getRefItem().priceUnitProperty());
		// Safe to read the ref here because the null case returned above.
		changeUnit();

	}

	/**
	 * 行情改变---刷新买卖盘价格并检查证券
	 */
	protected void onMktItemChange() {
		// Recomputes the bid/ask-based price on every market tick while that price type is
		// selected.
		if (neeqModel.isBidAskPrice()) {
			neeqModel.setBidAskPrice();
		}
		// One-shot preset armed by a position event in doChange: it waits until a non-cleared
		// market with a positive first buy price arrives.
		if (presetBidPrice && mktItem.getRefItem() != null && !mktItem.isClear()
				&& mktItem.getBuyPrice(0) > 0) {
			// Cleared before setting the price, so later ticks do not overwrite a price the user
			// has edited since.
			presetBidPrice = false;
			neeqModel.setPrice(mktItem.getBuyPrice(0));
		}
		// Each market update also schedules a fresh name and status check.
		check();
	}

	/** 代码热键：待新证券行情到达后预设买一价 */
	private volatile boolean presetBidPrice = false;

	/**
	 * 设置买入按钮文字
	 */
	public void setBuySymbol(String buySymbol) {
		// Only affects text written by later onBSChange calls and the confirmation dialog.
		this.buySymbol = buySymbol;
	}

	/**
	 * 设置卖出按钮文字
	 */
	public void setSellSymbol(String sellSymbol) {
		this.sellSymbol = sellSymbol;
	}

	/**
	 * 获取买入按钮标志
	 */
	public String getBuySymbol() {
		return buySymbol;
	}

	/**
	 * 获取卖出按钮标志
	 */
	public String getSellSymbol() {
		return sellSymbol;
	}

	protected void onBSChange(Boolean old, Boolean now) {
		// The argument is buyRadio's new state, so false means sell is now selected.
		if (now) {
			btnOrder.setText(buySymbol);
			lbCan.setText("可买");
			CssUtils.addStyleClass(btnOrder, "btnRed");
		} else {
			btnOrder.setText(sellSymbol);
			lbCan.setText("可卖");
			CssUtils.removeStyleClass(btnOrder, "btnRed");
		}
		// The model's side is updated after the button and label, then the layout is refreshed for
		// the changed text width.
		neeqModel.setBuy(now);
		layout();
	}

	protected void onPriceTypeChange() {
		// Both editors are cleared so that a price typed for the old price type does not carry
		// over.
		priceSpn.getEditor().clear();
		protectedPriceSpn.getEditor().clear();
		hideShow();
	}

	/**
	 * 按报价方式显示对应的下拉框：49-市价，50-限价，0-买卖盘，其他为盘后
	 */
	private void hideShow() {
		// Nothing is shown or hidden until a price type is selected.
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
	 * 交易方式改变---------暂无实现
	 */
	private void onCountStgChange() {
	}

	/**
	 * On blur with a non-empty code, check() runs; on focus, selectAll is posted with runLater so
	 * it runs after the focus change has been processed.
	 */
	private void loseFocus(Boolean val) {
		if (!val && txtCode.getText().length() > 0) {
			check();
		} else if (val) {
			Platform.runLater(() -> txtCode.selectAll());
		}
	}

	protected void onSecurityChange(TextField txtCode, String newText) {
		// The parameter shadows the field; its text is copied into the panel's own code field
		// first.
		this.txtCode.setText(txtCode.getText());
		RefItem refItem = null;
		// The autocompletion leaves the chosen RefItem in the field's user data; anything else
		// leaves refItem null and doChange treats the code as invalid.
		Object obj = txtCode.getUserData();
		if (obj instanceof RefItem) {
			refItem = RefItem.class.cast(obj);
		}
		// Logs how many milliseconds doChange took.
		long beginChange = System.currentTimeMillis();
		doChange(refItem, newText);
		logger.info("dochange:" + (System.currentTimeMillis() - beginChange));
	}

	/**
	 * 市价委托时设置市价价格
	 */
	protected void setPrePrice() {
		// Sets the market price only once per security: priceSettle becomes true only when the
		// result is above 0, so a 0 result lets a later call try again.
		if (neeqModel.isMktPrice() && !priceSettle) {
			neeqModel.setMktPrice();
			if (neeqModel.getPrice() > 0)
				priceSettle = true;
			return;
		} else if (!(neeqModel.getPrice() > 0)) {
			if (priceSpn.isDisabled() || priceSettle) {
				return;
			}
		}
	}

	/**
	 * 证券转换结束后后续动作
	 */
	protected void doChange(RefItem refItem, String newText) {
		// Disarms any bid-price preset from a previous security before switching.
		presetBidPrice = false;
		// Setting the ref fires refItemProperty, whose listener posts onRefChange for the new
		// security.
		neeqModel.getMI().setRefItem(refItem);
		quantitySpn.getEditor().clear();
		priceSpn.getEditor().clear();
		protectedPriceSpn.getEditor().clear();
		// Scale is taken from refItem only when the model reports a valid ref, since refItem may
		// be null here.
		if (neeqModel.isValidRef()) {
			ctrlPrice.setScale(refItem.getScale());
			ctrlProctedPrice.setScale(refItem.getScale());
		}
		neeqModel.onSecChange();
		if (refItem != null) {
			// Puts the ref's own code back in the field and posts a code-change event with the
			// code and market taken from mktItem.
			txtCode.textProperty().set(refItem.getCode());
			MEvent event = new MEvent();
			event.put("code", mktItem.getRefItem().getCode());
			event.put("market", mktItem.getRefItem().getMarket());
			es.postEvent(MxTopic.CODE_CHANGE, event);
		} else {
			// With no ref, the market-maker count from the previous security is cleared.
			lbMarketMakerCount.setText(""); // 做市商家数
		}
		// Moves the caret to the end and drops any selection left by the autocompletion.
		txtCode.selectEnd();
		txtCode.deselect();

		// The delayed name check is scheduled only once at least six characters have been entered.
		if (newText.length() >= 6) {
			check();
		}
		// Applies a pending position event once: count, account and side are set now, and the
		// price waits for market data through presetBidPrice.
		if (isPstEvent) {
			isPstEvent = false;
			neeqModel.setCount(pstEvent.getInt(MxDict.COUNT));
			// The price is preset from the first buy level once the new security's handicap has
			// arrived, in onMktItemChange.
			presetBidPrice = true;
			neeqModel.setPstAcct(pstEvent.getStr(MxDict.SEC_ACCOUNT), pstEvent.getStr(MxDict.T_MARKET));
			sellRadio.setSelected(pstEvent.getBool(MxDict.SIDE_SELL));
		}
		// For a valid ref, count-mode locking is reapplied and priceSettle is reset so that
		// setPrePrice can fill a market price for the new security.
		if (neeqModel.isValidRef()) {
			checkRepo();
			priceSettle = false; // 价格设定前重置标记
			setPrePrice();
		}
		layout();
	}

	protected void checkRepo() {
		// A repo ref, or partType 2 or 3, forces the first count mode and locks the combo;
		// otherwise the combo is unlocked.
		if ("REPO".equals(neeqModel.getValidRef().getType()) || "2".equals(partType) || "3".equals(partType)) {
			countStg.getSelectionModel().selectFirst(); // 回购类去掉百分比的选项
			countStg.setDisable(true);
		} else {
			countStg.setDisable(false);
		}
	}

	protected void onPriceTypeLimitedChange(MxNode newV) {
		// Returns for null or for a node without a child 3; clears the price only when the
		// selected node is 3 itself.
		if (newV == null) {
			return;
		} else if (newV.getNode("3") == null) {
			return;
		} else if (newV.is("3")) {
			priceSpn.getEditor().clear();
		}
	}

	protected void quantityDisableBind() {
		// Disabled in every count mode except 1, because only that mode takes a typed quantity.
		quantitySpn.disableProperty().bind(Bindings.createBooleanBinding(() -> {
			if (!(neeqModel.getCountStg().is("1"))) {
				return true;
			} else {
				return false;
			}
		}, neeqModel.countStgProperty()));
	}

	protected void priceDisableBind() {
		priceSpn.disableProperty()
				.bind(Bindings.createBooleanBinding(() -> {
					// Disabled when the type is not a limit price or the limit is unlimited,
					// matching the conditions under which setPrice writes a price.
					if (!neeqModel.isLimitPrice() || neeqModel.isUnlimited()) {
						return true;
					} else {
						return false;
					}
				}, neeqModel.priceStgProperty(), neeqModel.priceTypeLimitedStgProperty()));
	}

	protected void priceVisibleBind() {
		// The price editor is visible with no type selected or for types 50, 0 and 99, and hidden
		// otherwise.
		priceSpn.getEditor().visibleProperty().bind(Bindings.createBooleanBinding(() -> {
			if (cmbPriceType.getValue() == null) {
				return true;
			} else if ((cmbPriceType.getValue().is("50"))
					|| (cmbPriceType.getValue().is("0"))
					|| (cmbPriceType.getValue().is("99"))) {
				return true;
			} else {
				return false;
			}
		}, cmbPriceType.valueProperty()));
		// The protected-price box shows only for market type 49.
		hboxProtectedPrice.visibleProperty()
				.bind(Bindings.createBooleanBinding(() -> {
					if (cmbPriceType.getValue() == null) {
						return false;
					} else if (cmbPriceType.getValue().is("49")) {
						// Clearing the price is posted with runLater instead of being done inside
						// the binding's computation, which should not change other properties
						// directly.
						Platform.runLater(() -> priceSpn.getEditor().clear());
						return true;
					} else {
						return false;
					}
				}, cmbPriceType.valueProperty()));

	}

	private void check() {
		// Each call creates a daemon Timer and runs one task after 500 ms, so typing several
		// characters schedules several independent checks.
		Timer timer = new Timer(true);
		TimerTask task = new TimerTask() {
			public void run() {
				// Cancelling inside run lets the timer's thread end after this single run.
				timer.cancel();
				if (txtCode.getText().length() < 6)
					return;
				// Reads the ref on the timer thread; the stock-info query may block here, which is
				// why it stays off the FX thread.
				RefItem ref = mktItem.getRefItem();
				if (ref != null && ref.isNeeqQuery() && !StringUtils.isEmpty(ref.getCode()))
					refMng.queryStockInfo(ref);
				// Priority of results: an invalid ref shows the invalid-code text, then the
				// suspension flag shows the suspended label, otherwise the name is shown.
				Platform.runLater(() -> {
					if (ref == null || ref.getName().equals("") || neeqModel.getValidRef() == null) {
						lbName.setText(INVALID_CODE);
						lbMarketMakerCount.setText("");
					} else if (ref.isStopFlag()) {
						lbName.setText("停牌");
						lbMarketMakerCount.setText(
								new StringBuilder("(")
										.append(ref.getMarketMakerCount())
										.append(")家").toString());
					} else {
						// When other business is present the label joins it with a dash, e.g. name
						// X and business Y give X-Y; the maker count 3 shows as (3) followed by
						// the unit character.
						if (ref.getOtherBusiness() != null && !ref.getOtherBusiness().isEmpty()) {
							lbName.setText(new StringBuilder(
									String.valueOf(ref.getName()))
									.append("-").append(ref.getOtherBusiness()).toString());
						} else {
							lbName.setText(ref.getName());
						}
						lbMarketMakerCount.setText(new StringBuilder("(")
								.append(ref.getMarketMakerCount()).append(")家")
								.toString());
					}
				});
			}
		};
		timer.schedule(task, 500);
	}

	protected void setPriceUnit() {
		// Default unit label; subclasses may override it, and changeUnit replaces it once a
		// security is chosen.
		lbUnit.setText("股");
	}

	private void changeUnit() {
		// Later checks override earlier ones, and a type none of the checks matches leaves the
		// label empty.
		lbUnit.setText("");
		// The quantity spinner's step unit follows the security's buy unit.
		ctrlCount.setUnit(mktItem.getRefItem().getBuyUnit());
		if (neeqModel.isBond()) {
			if (neeqModel.isSHbond()) {
				lbUnit.setText("手");
			}
			else {
				lbUnit.setText("张");
			}
		}
		if (neeqModel.isStock()) {
			lbUnit.setText("股");
		}
		if (neeqModel.isFund()) {
			lbUnit.setText("份");
		}
	}

	/**
	 * 下单检查
	 * <li>有效的代码</li>
	 * <li>价格的选择</li>放到priceValid中
	 * <li>证券账号的选择</li>
	 * <li>数量合法</li>
	 * <li>市价委托的保护价格</li>
	 */
	public boolean valid() {
		// 1 . 代码有效
		final String tip1 = "请输入有效代码";
		// Checks run in order and return at the first failure, so only one warning is shown per
		// attempt.
		if (!alert.check(neeqModel.isValidRef(), AlertType.WARNING, tip1)) {
			return false;
		}
		// 3 .价格合法
		if (!priceValid()) {
			return false;
		}
		// 6 . 证券资金账号
		final String tip4 = "未选择证券账号";
		if (!alert.check(neeqModel.getAccDisModel().getSelectedNum() >= 1, AlertType.WARNING, tip4)) {
			return false;
		}
		// 7 . 委托数量合法
		final String tip5 = "交易数量不合法";
		// A zero total count passes here; per-account validity comes from isCountValid on the
		// distribution model.
		if (!alert.check(neeqModel.getCount() >= 0 && neeqModel.getAccDisModel().isCountValid(),
				AlertType.WARNING, tip5)) {
			return false;
		}
		// 8. 市价委托中输入保护价格
		final String tip6 = "保护价格需要大于0，请重新输入";
		// The protected price must be above zero only in market mode.
		if (!alert.check(!neeqModel.isMktPrice() || neeqModel.getPriceProtected() > 0D, AlertType.WARNING, tip6)) {
			return false;
		}
		return true;
	}

	protected boolean priceValid() {
		// 2 . 限价时价格输入合法
		final String tip3 = "未输入价格";
		// A price above zero is required only for a limited limit-price order; subclasses may
		// override this step.
		if (!alert.check(!neeqModel.isLimitPrice() || neeqModel.isUnlimited() || neeqModel.getPrice() > 0D,
				AlertType.WARNING, tip3)) {
			return false;
		}
		return true;
	}
	/**
	 * Builds one line per valid securities account, each starting with a newline and listing the
	 * investor securities id and that account's count.
	 */
	protected String getOrderInfo() {
		StringBuilder info = new StringBuilder();
		for (CcsAccountDistribution acc : neeqModel.getAccDisModel().getValidSecAcc()) {
			info.append(new StringBuilder("\n").append("账号   ").append(acc.getSecAcc().getInverstorSecId()).append(" ")
					.append("委托数量   ")
					.append(acc.getCount()).toString());
		}
		return info.toString();
	}

	/*
	 * 下单动作
	 */
	@FXML
	public void order() {
		neeqModel.getAccDisModel().getValidSecAcc();
		if (valid()) {
			// Asks for confirmation when the protected price exceeds a known up-limit price; an
			// up-limit of 0 skips the question.
			if (neeqModel.isMktPrice() && mktItem.getUpLimitPrice() > 0 && neeqModel.getPriceProtected() > mktItem
					.getUpLimitPrice()) {
				if (!alert.alert(AlertType.CONFIRMATION, "您输入的保护价格大于涨停价格，是否继续委托？")) {
					return;
				}
			}
			NeeqSelectWorkflowDialog workflowObj = null;
			boolean hasWorkflow = false;
			// Workflow templates are looked up only for instruct types 0 and 1.
			if ("1".equals(neeqModel.getAccDisModel().getInstructType())
					|| "0".equals(neeqModel.getAccDisModel().getInstructType())) {
				// Sends one template request per selected first-level account, carrying the user
				// context, the product, parent account, security and side.
				for (TreeItem<CcsAccountDistribution> acc : neeqModel.getAccDisModel().getRoot().getChildren()
						.filtered(ad -> ad.getValue().isSelected())) {
					final GetWorkflowTemplateReq getWorkflowReq = new GetWorkflowTemplateReq();
					getWorkflowReq.setOrg(baseApi.getPartyId());
					getWorkflowReq.setUserId(baseApi.getUserId());
					getWorkflowReq.setPostId(baseApi.getPostId());
					getWorkflowReq.setObjType("2");
					getWorkflowReq.setObjId(acc.getValue().getAcc().getProductId());
					getWorkflowReq.setAccntId(acc.getValue().getAcc().getParentId());
					getWorkflowReq.setAssetClass("1");
					getWorkflowReq.setMarket(mktItem.getRefItem().getMarket());
					getWorkflowReq.setSecurityId(mktItem.getRefItem().getCode());
					getWorkflowReq.setSecurityType(mktItem.getRefItem().getType());
					getWorkflowReq
							.setBusinessType(buyRadio.isSelected() ? WorkflowBusinessType.TYPE_BUY.getCode()
									: WorkflowBusinessType.TYPE_SELL.getCode());
					// 查询指令流模板
					try {
						GetWorkflowTemplateResp getWorkflowResp = workflowTemplateApi.getWorkflowTemplate(getWorkflowReq);
						// An account without templates is skipped rather than failing the order.
						if (getWorkflowResp.getList() == null || getWorkflowResp.getList().size() == 0) {
							continue;
						}
						// 根据指令进行过滤指令流
						List<WorkflowTemplate> pick = getWorkflowResp
								.getList()
								.stream()
								.filter(item -> neeqModel.getAccDisModel().getInstructType()
										.equals(item.getNode().getOrderType())).collect(Collectors.toList());
						// 如果筛选出来的结果没有对应指令流
						if (pick.size() == 0) {
							continue;
						}
						// 放入指令流选择对话框
						if (workflowObj == null) {
							// The selection dialog object is created lazily on the first
							// qualifying account and shared by the rest.
							hasWorkflow = true;
							workflowObj = of.create(NeeqSelectWorkflowDialog.class);
						}
						workflowObj.getMap().put(acc.getValue().getAcc().getInvestId(), getWorkflowResp.getList());
					} catch (MException e1) {
						// Any template query failure shows an error and abandons the whole order.
						alert.alert(AlertType.ERROR, "查询 指令流模板失败" + e1.getMessage());
						return;
					}
				}
				// If no selected account matched a template, the order stops with an error.
				if (!hasWorkflow) {
					alert.alert(AlertType.ERROR, "请您重新设置指令流,无符合条件的指令流");
					return;
				} else {
					// The chosen template per account is stored in the model only when the dialog
					// closes with OK; any other close stops the order.
					MxDialog workflowDialog = df.create(workflowObj, "已匹配指令流选择");
					workflowObj.init(neeqModel.getAccDisModel().getInstructType());
					if (workflowDialog.launch() == ButtonType.OK) {
						final Map<String, WorkflowTemplate> orderMap = workflowObj.getOrderMap();
						neeqModel.setWorkFlowAccountMap(orderMap);
					} else {
						return;
					}
				}
			}
			// The entrust list is built after the workflow map is set.
			List<NewCcsSingleEntrust> entrusts = neeqModel.getEntrustList(false);
			NeeqEntrustConfirmDialog obj = of.create(NeeqEntrustConfirmDialog.class);
			// Instruct types 3 and 4 open the dialog in execution mode; all others open it in
			// instruction mode.
			if ("4".equals(neeqModel.getAccDisModel().getInstructType())
					|| "3".equals(neeqModel.getAccDisModel().getInstructType())) {
				obj.setExecution(true);
			} else {
				obj.setInstruction(true);
				// 拆拼单过滤-下单无指令流信息的账户
				if (!"2".equals(neeqModel.getAccDisModel().getInstructType())) {
					for (Iterator<NewCcsSingleEntrust> iterator = entrusts.iterator(); iterator.hasNext(); ) {
						final NewCcsSingleEntrust newCcsSingleEntrust = iterator.next();
						if (neeqModel.getWorkFlowAccountMap().get(newCcsSingleEntrust.getInvestorId()) == null) {
							iterator.remove();
						}
					}
				}
			}
			// Only the first workflow entry's frozen-capital flag decides the warning: anything
			// but 1 shows it, and an empty map leaves it unset.
			final Iterator<WorkflowTemplate> iterator = neeqModel.getWorkFlowAccountMap().values().iterator();
			if (iterator.hasNext()) {
				final WorkflowTemplate workflowTemplate = iterator.next();
				obj.setShowWarning(!"1".equals(workflowTemplate.getNode().getFrozenCapital()));
			}
			obj.setInstructionPanelType(neeqModel.getAccDisModel().getInstructType());
			obj.setBuy(neeqModel.isBuy());
			obj.setBuySymbol(buySymbol);
			obj.setSellSymbol(sellSymbol);
			obj.setRefItem(mktItem.getRefItem());
			obj.setPriceStg(neeqModel.getPriceStg());
			obj.setPriceTypeMktStg(neeqModel.getPriceTypeMktStg());
			obj.setPriceTypeLimitedStg(neeqModel.getPriceTypeLimitedStg());
			obj.setPriceTypeBidAskStg(neeqModel.getPriceTypeBidAskStg());
			obj.setUnit(lbUnit.getText());
			obj.setList(entrusts);
			// Title is the default confirmation text when confirmSymbol is empty, otherwise
			// confirmSymbol plus the confirm suffix.
			MxDialog dialog = df.create(obj, StringUtils.isEmpty(confirmSymbol) ? "下单确认"
					: new StringBuilder(String.valueOf(confirmSymbol)).append("确认").toString());
			// Submission happens only on OK; cancelling leaves every input as it was.
			if (dialog.launch() == ButtonType.OK) {
				submitOrder();
			}
		}
		// The layout is refreshed whether or not the order went through.
		layout();
	}

	/**
	 * 提交委托
	 */
	protected void submitOrder() {
		// Result messages go through alert.check with the negated tips setting, so, as in valid(),
		// they appear only when setTips.getOrderTips() is true.
		Result result = null;
		try {
			result = doAction();
			// With any failed entrust, the message adds the result's reasons and uses the error
			// alert type.
			if (result.failed > 0) {
				alert.check(
						!setTips.getOrderTips(),
						AlertType.ERROR,
						confirmSymbol + "提交成功" + result.successd + "笔" + " " + "失败" + result.failed
								+ "笔"
								+ result.getReason().toString());
			} else {
				alert.check(
						!setTips.getOrderTips(),
						AlertType.INFORMATION,
						confirmSymbol + "提交成功" + result.successd + "笔" + " " + "失败" + result.failed
								+ "笔");
			}
		} catch (Exception e) {
			// Errors are shown and logged; the count is still cleared afterwards because
			// clearCountCheck follows both catch blocks.
			alert.alert(AlertType.ERROR, confirmSymbol + "提交失败" + e.toString());
			logger.error(confirmSymbol + "失败", e);
		} catch (MException e) {
			alert.alert(AlertType.ERROR, e.getMessage());
			logger.error(confirmSymbol + "失败", e);
		}
		// 提交后清理委托数量
		clearCountCheck();
	}

	/**
	 * 委托
	 * @throws MException
	 */
	protected Result doAction() throws MException {
		// Submits the whole distribution tree; subclasses may override this hook.
		return neeqModel.submit(neeqModel.getAccDisModel().getRoot());
	}

	/**
	 * 根据指令填充面板
	 * @throws MException
	 */
	protected void fillInstruction() throws MException {
		// initPanel locks the inputs and sets isInstructionEvent before doChange, so the fill
		// below runs only for this instruction.
		initPanel();
		neeqModel.setInstruction(instruction);// 传送给NeeqTradeBaseModel
		// 非简单指令明细
		if (instruction.getOrderDetail() == null) {
			// Without an order detail, the model keeps the instruction but the panel stays cleared
			// and locked.
			return;
		}
		// Resolves the ref from the instruction's security type, market and code.
		RefItem refItem = refMng.getItem(instruction.getSecType(),
				instruction.getSecMarket(), instruction.getSecurityCode());
		// Mimics the autocompletion by storing the ref in user data before doChange reads the
		// code.
		txtCode.setUserData(refItem);
		doChange(refItem, instruction.getSecurityCode());
		// The fill runs once, only for a SimpleDetail instruction with a valid ref, and the flag
		// is cleared first.
		if (isInstructionEvent && getValidRef() != null
				&& "SimpleDetail".equals(instruction.getType())) {
			isInstructionEvent = false;
			doOrderFill();
		}
	}

	/**
	 * 根据指令明细填充下单数据
	 */
	private void doOrderFill() {
		// Nothing is filled while the ref is invalid.
		if (getValidRef() == null) {
			return;
		}
		ExecJob job = null;
		SimpleDetail orderDetail = instruction.getOrderDetail();
		// Only the first job is used for the quantity.
		if (instruction.getJobs() != null && instruction.getJobs().size() > 0) {
			job = instruction.getJobs().get(0);
		}
		// The quantity is only filled when the instruction carries at least one job.
		if (job != null) {
			// The long cast truncates any fraction, e.g. an available quantity of 1500.7 is
			// written as 1500.
			long effectiveQuantity = (long) job.getAvailOrderQty();
			// 委托数量
			quantitySpn.getEditor().setText(Long.toString(effectiveQuantity));
		}
		// 设置Account分配 选中按指令分配
		cmbDist.getSelectionModel().select(1);
		// The distribution combo is switched to its second entry, then the accounts are filled
		// from the instruction.
		neeqModel.getAccDisModel().fillAccount(instruction);

		// Displays the instruction price using the ref's price unit; the spinner price below is
		// rounded HALF_UP to the ref's scale, e.g. 12.3456 at scale 2 becomes 12.35.
		String prc = StringUtils.toPriceStr(orderDetail.getPrice(), getValidRef().getPriceUnit());
		lbUpDownPrice.setText(prc);

		// 委托方式
		cmbPriceType.getSelectionModel().select(
				neeqModel.getPriceStg().getNode(orderDetail.getOrdType().getValue()));
		// 委托价格
		setPrice(new BigDecimal(orderDetail.getPrice()).setScale(getValidRef().getScale(),
				BigDecimal.ROUND_HALF_UP).doubleValue()); // 避免显示过多小数
		// 方向
		if (Side.SIDE_SELL.getValue().equals(orderDetail.getSide().getValue()) ||
				Side.SIDE_LEND.getValue().equals(orderDetail.getSide().getValue())) {
			// Sell and lend sides select the sell radio; any other side selects buy.
			sellRadio.setSelected(true);
		}
		else {
			buyRadio.setSelected(true);
		}
		// 限价方式
		if (neeqModel.getPriceTypeLimitedStg() != null
				&& OrdType.ORD_TYPE_LIMIT.getValue().equals(orderDetail.getOrdType().getValue())) {
			// The limited sub-type is picked from the price restriction number, only for limit
			// orders.
			cmbPriceTypeLimited.getSelectionModel().select(
					neeqModel.getPriceTypeLimitedStg().getNode(Integer.toString(orderDetail.getPriceRestriction())));
		}
		// 市价方式
		if (neeqModel.getPriceTypeMktStg() != null
				&& OrdType.ORD_TYPE_MARKET.getValue().equals(orderDetail.getOrdType().getValue())) {
			// The market sub-type is derived from time-in-force and max price levels, then the
			// model's market price is set.
			String marketType = MarketUtils
					.getNeeqMarketPriceType(orderDetail.getTif().getValue(), orderDetail.getMaxPriceLevels());
			cmbPriceTypeMkt.getSelectionModel().select(
					neeqModel.getPriceTypeMktStg().getNode(marketType));
			neeqModel.setMktPrice();
		}
		// 买卖盘档位
		if (neeqModel.getPriceTypeBidAskStg() != null
				&& OrdType.ORD_TYPE_UNDEFINED.getValue().equals(orderDetail.getOrdType().getValue())) {
			// The bid/ask sub-type is picked from the plate levels, then the model's bid/ask price
			// is computed.
			cmbPriceTypeBidAsk.getSelectionModel().select(
					neeqModel.getPriceTypeBidAskStg().getNode(Integer.toString(orderDetail.getPlateLevels())));
			neeqModel.setBidAskPrice();
		}
		// 配单部分端按照是否逐笔分配价格
		if (instruction.getIsOrderStep() && neeqModel.isLimitPrice()) {
			// For step-by-step instructions with a limit price, a specified price is copied and
			// any other price is cleared.
			if (neeqModel.isSpecify()) { // 是否指定价
				neeqModel.setPrice(orderDetail.getPrice());
			}
			else {
				priceSpn.getEditor().clear();
			}
		}
		// Without step-by-step allocation, a limit price is always copied; type 99 also copies the
		// price.
		if (!instruction.getIsOrderStep() && neeqModel.isLimitPrice()) {
			neeqModel.setPrice(orderDetail.getPrice());
		}
		if ("99".equals(orderDetail.getOrdType().getValue())) {
			neeqModel.setPrice(orderDetail.getPrice());
		}
		// 保护价
		neeqModel.setPriceProtected(orderDetail.getStopPrice());
		// The combined price label is shown when either the up-limit or the down-limit flag is
		// set.
		if (neeqModel.isUpLimit()) {
			lbUpDownPrice.setVisible(true);
		}
		if (neeqModel.isDownLimit()) {
			lbUpDownPrice.setVisible(true);
		}
		// Can-buy figures are hidden while the panel is filled from an instruction.
		neeqModel.getAccDisModel().setShowCanBuy(false);
		// When the limited sub-type raw value is 3, the price is forced to 0 at the end,
		// overriding the copies above.
		if (neeqModel.getPriceTypeLimitedStg() != null && "3".equals(neeqModel.getPriceTypeLimitedStg().getRaw())) {
			neeqModel.setPrice(0D);
		}
	}

	/**
	 * 初始化数据
	 */
	private void initPanel() {
		// onApprove(true) disables every input, including the account table and the protected
		// price.
		onApprove(true);
		isInstructionEvent = true;
		lbUpDownPrice.setVisible(false);
		txtCode.clear();
		txtCode.setUserData(null);
		quantitySpn.getEditor().clear();
		priceSpn.getEditor().clear();
		protectedPriceSpn.getEditor().clear();
		countStg.getSelectionModel().select(0);
		// Replaces the model's instruction with an empty one before fillInstruction sets the real
		// one.
		neeqModel.setInstruction(new ObSimpleInstruction());
		neeqModel.getAccDisModel().setActive(false);
		buyRadio.setSelected(true);
		neeqModel.getAccDisModel().setShowCanBuy(false);
	}

	protected void clearCountCheck() {
		// Subclasses can override this to decide whether clearing should happen; the base version
		// always clears.
		clearCountCheckForce();
	}

	/**
	 * 清除委托数量
	 */
	protected void clearCountCheckForce() {
		// 按数量
		switch (neeqModel.getCountStg().getRaw()) {
			// The mode decides which input is zeroed; the default branch covers the percentage
			// modes 2, 3 and 4.
			case "1":
				neeqModel.setCount(0L);
				break;
			case "5": // 按金额
				neeqModel.setMoney(0D);
				break;
			default: // 按百分比
				neeqModel.setCountPer(0D);
				break;
		}
	}

	/**
	 * 代码界面按键绑定
	 * @param key
	 */
	public void codeKeyPress(KeyEvent key) {
		// TAB or ENTER moves to the price for limit orders, to the protected price for market
		// orders, and otherwise to the quantity.
		if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
			priceSpn.requestFocus();
			if (neeqModel.isLimitPrice()) {
				priceSpn.requestFocus();
			} else if (neeqModel.isMktPrice()) {
				protectedPriceSpn.requestFocus();
			} else {
				quantitySpn.requestFocus();
				quantitySpn.getEditor().selectAll();
			}
			// Consuming the key stops the field's default focus traversal from overriding the
			// focus set here.
			key.consume();
		}
	}

	/**
	 * 当价格编辑界面按键绑定
	 * @param key
	 */
	private void priceKeyPress(KeyEvent key) {
		if (KeyCode.TAB == key.getCode() || KeyCode.ENTER == key.getCode()) {
			// The next focus target follows the count mode: quantity for 1, the percentage field
			// for 2 to 4, money for 5.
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

	/**
	 * 证券数量编辑按键绑定
	 * @param key
	 */
	protected void quantityKeyPress(KeyEvent key) {
		// TAB returns to the code field; ENTER moves focus to the price and places the order
		// directly.
		if (KeyCode.TAB == key.getCode()) {
			txtCode.requestFocus();
			txtCode.selectAll();
			key.consume();
		} else if (KeyCode.ENTER == key.getCode()) {
			priceSpn.requestFocus();
			order();
			key.consume();
		}
	}

	/**
	 * 下拉列表按键绑定
	 * @param key
	 */
	private void cmbStgKeyPress(KeyEvent key) {
		// Runs on key release, returning focus to the code field on TAB.
		if (KeyCode.TAB == key.getCode()) {
			txtCode.requestFocus();
			key.consume();
		}
	}

	/**
	 * 点击档位回传价格信息
	 * @param now
	 */
	protected void onItemSelected(HandicapInfo now) {
		// A null selection is ignored; otherwise the price is applied and the selection is cleared
		// on the next pulse.
		if (now != null) {
			setPrice(now.getPrice());
			Platform.runLater(this::clearSelection);
		}
	}

	/**
	 * 清除选中区域
	 */
	protected void clearSelection() {
		tableMarketBuy.getSelectionModel().clearSelection();
		tableMarketSell.getSelectionModel().clearSelection();
	}

	/**
	 * 价格设置
	 * @param price
	 */
	public void setPrice(double price) {
		// Writes the price only for a limited limit order with a positive price; market and
		// bid/ask modes ignore it, and all other cases clear the editor, e.g. a price of 0 in
		// limit mode clears it.
		if (neeqModel.isLimitPrice() && !neeqModel.isUnlimited() && price > 0D) {
			// Both the spinner and the model are set, so the value shows at once even without an
			// editor commit.
			priceSpn.getValueFactory().setValue(Double.valueOf(price));
			neeqModel.setPrice(price);
		} else if (neeqModel.isMktPrice() || (neeqModel.isBidAskPrice())) {
			// 市价暂时不处理
			return;
		} else // 不限价 清空价格
		{
			priceSpn.getEditor().setText("");
		}

	}

	/**
	 * Copies the header from the column titles, then each fund-account row, each followed by its
	 * securities-account rows; child rows start with a tab so they line up under the second
	 * column.
	 */
	private void copy() {
		StringBuilder clipboardString = new StringBuilder();
		clipboardString.append(new StringBuilder(String.valueOf(accountCol.getText())).append("\t")
				.append(secAcctCol.getText()).append("\t")
				.append(availableCol.getText()).append("\t")
				.append(assetCol.getText()).append("\t")
				.append(weightCol.getText()).append("\t")
				.append(amountCol.getText()).append("\t")
				.append(canBuyCol.getText()).append("\t")
				.append(canSellCol.getText()).append("\t")
				.append(productCol.getText()).append("\t")
				.append('\n').toString());
		for (TreeItem<CcsAccountDistribution> item : neeqModel.getAccDisModel().getRoot().getChildren()) {
			CcsAccountDistribution accDis = item.getValue();
			clipboardString.append(new StringBuilder()
					.append(accDis.getAcc()).append("\t")
					.append("\t")
					.append(accDis.getAcc().getAvailable()).append("\t")
					.append(accDis.getAcc().getNewAssetAmt()).append("\t")
					.append(accDis.getWeight()).append("\t")
					.append(accDis.getCount()).append("\t")
					.append(accDis.getCanBuy()).append("\t")
					.append(accDis.getCanSell()).append("\t")
					.append(accDis.getAcc().getProductName()).append("\t")
					.append('\n').toString());
			for (TreeItem<CcsAccountDistribution> subItem : item.getChildren()) {
				CcsAccountDistribution secAccDis = subItem.getValue();
				clipboardString.append(new StringBuilder("\t")
						.append(secAccDis.getSecAcc()).append("\t")
						.append("\t")
						.append("\t")
						.append(secAccDis.getWeight()).append("\t")
						.append(secAccDis.getCount()).append("\t")
						.append("\t")
						.append(secAccDis.getCanSell()).append("\t")
						.append("\t")
						.append('\n').toString());
			}
		}
		ClipboardContent content = new ClipboardContent();
		content.putString(clipboardString.toString());
		Clipboard.getSystemClipboard().setContent(content);
	}

	/**
	 * The parent becomes selected when any child is selected and unselected when none is; it
	 * returns early when there is no parent or the parent has no value, such as the hidden root.
	 */
	final void doCheckChildrenSelected(TreeItem<CcsAccountDistribution> treeItem) {
		// 如果在父节点
		TreeItem<CcsAccountDistribution> prtItem = treeItem.getParent();
		Boolean isSelected = false;
		if (prtItem == null || prtItem.getValue() == null)
			return;
		for (TreeItem<CcsAccountDistribution> eachItem : prtItem.getChildren()) {
			if (eachItem.getValue().isSelected()) {
				isSelected = true;
				break;
			}
		}
		prtItem.getValue().setSelected(isSelected);
	}

	/**
	 * 账户树形表格获取
	 */
	public TreeTableView<CcsAccountDistribution> getAccTreeTable() {
		return acctTreeTable;
	}

	/**
	 * Each checkbox cell gets a reference to this part.
	 */
	private Callback<TreeTableColumn<CcsAccountDistribution, Boolean>, TreeTableCell<CcsAccountDistribution, Boolean>> checkBoxFactory = column -> new NeeqTradeBasePartCheckBoxCell(this);

	/**
	 * First-column cell whose click toggles its row's expansion; its text is the fund account's
	 * String.valueOf.
	 */
	private class AccountCollapseCell<S> extends TreeTableCell<S, CcsFundAccount> {

		AccountCollapseCell() {
		}

		public void updateItem(CcsFundAccount item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty) {
				// The handler is reinstalled on every non-empty update, replacing the previous one
				// because setOnMouseClicked keeps a single handler.
				setOnMouseClicked(event -> {
					TreeItem<S> treeItem = this.getTreeTableView().getTreeItem(this.getIndex());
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
	 * Shows amounts on fund-account rows and blanks them on securities-account rows.
	 */
	private class MoneyCell extends EditTreeTableCell<CcsAccountDistribution> {
		MoneyCell(int scale) {
			super(scale);
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			CcsAccountDistribution accItem = getTreeTableRow().getItem();
			if (!empty && accItem != null && accItem.isIsSecAcc()) {
				setText("");
			}
		}
	}

	/**
	 * Binds editability to the row's isSecAcc flag, so only securities-account weights can be
	 * edited.
	 */
	private class WeightCell extends EditTreeTableCell<CcsAccountDistribution> {
		WeightCell(int scale) {
			super(scale);
		}

		@Override
		public void updateItem(Number item, boolean empty) {
			super.updateItem(item, empty);
			if (!empty && getTreeTableRow().getItem() != null) {
				this.editableProperty().bind(getTreeTableRow().getItem().isSecAccProperty());
			}
		}
	}

	/**
	 * 初始化交易面板时获取当前用户的初始配置---涉及到用户的下单提示
	 */
	public void initUserPre() {
		// The part is handed to the preference model before doSet; a failure shows an error later
		// and the panel continues with its defaults.
		preModel.setPart(this);
		try {
			preModel.doSet();
		} catch (MException e) {
			Platform.runLater(() -> alert.alert(AlertType.ERROR, "查询用户设置失败"));
		}
	}

	/**
	 * 交易流程--清理
	 */
	protected void clearInfo() {
		// Drops the instruction and disables the order button; subclasses decide when to call
		// this.
		instruction = null;
		btnOrder.setDisable(true);
	}

	/**
	 * 是否允许委托分配改变
	 * @param isApprove
	 */
	protected void onApprove(boolean isApprove) {
		// Every input is always disabled here; the argument only decides whether the account table
		// and the protected price are disabled too.
		txtCode.setDisable(true);
		buyRadio.setDisable(true);
		sellRadio.setDisable(true);
		cmbPriceType.setDisable(true);
		cmbPriceTypeLimited.setDisable(true);
		cmbPriceTypeMkt.setDisable(true);
		cmbPriceTypeBidAsk.setDisable(true);
		cmbPriceTypeAfterHours.setDisable(true);
		btnOrder.setDisable(true);
		acctTreeTable.setDisable(isApprove);
		countStg.setDisable(true);
		hboxMoney.setDisable(true);
		hboxCounts.setDisable(true);
		hboxPer.setDisable(true);
		cmbDist.setDisable(true);
		cmbAccFilter.setDisable(true);
		stkPaneCommon.setDisable(true);
		hBoxDistStg.setDisable(true);
		protectedPriceSpn.setDisable(isApprove);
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
	 * Returns the combo's current node, which may be null before a selection.
	 */
	public MxNode getCountStg() {
		return countStg.getValue();
	}

	public void setCount(Long buyQuantity) {
		neeqModel.setCount(buyQuantity);
	}

	public void setMoney(double value) {
		neeqModel.setMoney(value);
	}

	public void setCountPer(Double value) {
		neeqModel.setCountPer(value);
	}

	public MarketItem getMarketItem() {
		return mktItem;
	}

	/**
	 * Passes both the slice flag and the slice size to the model.
	 */
	public void setAutoSlice(boolean slice, long size) {
		neeqModel.setAutoSlice(slice);
		neeqModel.setSliceSize(size);
	}

	public RefItem getValidRef() {
		return neeqModel.getValidRef();
	}

	public String getConfirmSymbol() {
		return confirmSymbol;
	}

	public void setConfirmSymbol(String confirmSymbol) {
		this.confirmSymbol = confirmSymbol;
	}

	@Override
	protected URL getFXMLLocation() {
		// Falls back to an FXML named after the superclass, resolved next to load's class; for a
		// direct subclass of this panel that is NeeqTradeBasePart.fxml.
		URL url = super.getFXMLLocation();
		if (url == null) {
			url = load.getClass().getResource(this.getClass().getSuperclass().getSimpleName() + ".fxml");
		}
		return url;
	}

}
