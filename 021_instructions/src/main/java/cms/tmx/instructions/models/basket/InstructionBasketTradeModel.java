/*
 * Turns a basket of securities into per-account trade lines and keeps their prices, weights,
 * quantities and totals current as the user edits inputs or market and position data change.
 * addAccSecs creates one BasketTradeItem per basket item and fund account, held both in listItem
 * and in mapItem by account. Property listeners wired in init route changes through three
 * MScheduler instances into calSecs, which runs on the JavaFX thread and reprices, then reweights,
 * then recounts, then totals. entrust sends selected lines as orders; submitInstruction groups
 * them per account into BasketOrderAdvice instructions. fillBasketTradeItems rebuilds the lines
 * from an existing instruction.
 */
package cms.tmx.instructions.models.basket;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.data.utils.Gears;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.AccntStepAttribute;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.User;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.factory.BasketTradeItemFactory;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.Position;
import cms.tmx.entity.trade.basket.BasketItem;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.entity.trade.instruction.AppointedTraderSetting;
import cms.tmx.entity.trade.instruction.BasketOrderAdvice;
import cms.tmx.entity.trade.instruction.BasketSecurityInst;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.InstructionExec;
import cms.tmx.entity.trade.instruction.InstructionSubmitResult;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IAccountService;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IPostService;
import cms.tmx.manage.ISecAccountService;
import cms.tmx.query.current.mng.InstructionExecMng;
import cms.tmx.query.current.models.CcsPositionModel;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.models.PositionModel;
import cms.tmx.trade.entrust.BatchEntrust;
import cms.tmx.trade.message.MessagePromptMng;
import cms.tmx.trade.models.basket.BasketGearPriceModel;
import cms.tmx.trade.models.basket.BasketInfo;
import cms.tmx.trade.utils.TradeUtils;
import cms.tmx.utils.DecimalUtils;
import cms.tmx.utils.MathUtils;
import cms.tmx.utils.StringUtils;

import cmx.tmx.data.IMarketDataMng;
import cmx.tmx.data.IRefDataMng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakListChangeListener;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * listItem and mapItem must hold the same BasketTradeItem objects: calAbWeight and the money
 * strategies walk mapItem per account, while pricing, filtering and totals walk listItem. Every
 * method that adds or drops lines updates both collections.
 */
@Creatable
public class InstructionBasketTradeModel extends MxModel {
	private final static Logger logger = LogManager.getLogger(InstructionBasketTradeModel.class);
	/**
	 * For non-normal baskets, supplies the algorithm parameters and types copied into each advice,
	 * and the canStarBuy/canStarSell flags read by isStarAndCan.
	 */
	@Inject
	public BasketAlgoModel algoModel;
	@Inject
	private IBaseApi baseApi;
	// 股东列表
	private ObservableList<CcsFundAccount> listAccount = FxUtils.newList();
	// 篮子展开订单明细列表
	protected ObservableList<BasketTradeItem> listItem = FxUtils.newList();
	// 篮子订单
	private Map<CcsFundAccount, ObservableList<BasketTradeItem>> mapItem = new HashMap<>(500);
	// 买
	private BooleanProperty buy = new SimpleBooleanProperty(true);
	// 卖
	private BooleanProperty sell = new SimpleBooleanProperty(false);
	// 买卖
	private BooleanProperty buySell = new SimpleBooleanProperty(false);
	// 提示信息，初始化篮子验证是否有错
	private StringProperty errInfo = new SimpleStringProperty("");
	// 是否可以修改
	private BooleanProperty canModify = new SimpleBooleanProperty(true);

	// 档位
	protected ObjectProperty<MxNode> gear = new SimpleObjectProperty<>();
    // 价格类型
    protected ObjectProperty<MxNode> priceLimitType = new SimpleObjectProperty<>();
	// 浮动
	private DoubleProperty floating = new SimpleDoubleProperty();
	// 委托策略
	protected ObjectProperty<MxNode> stg = new SimpleObjectProperty<>();
	// 篮子倍数
	private DoubleProperty countBsk = new SimpleDoubleProperty(1.0);
	// 篮子调仓倍数
	private DoubleProperty countBskForAdgust = new SimpleDoubleProperty(0);
	// 委托总额
	private DoubleProperty money = new SimpleDoubleProperty();
	// 总资产百分比
	private DoubleProperty assetPct = new SimpleDoubleProperty();
	// 可买百分比
	private DoubleProperty canBuyPct = new SimpleDoubleProperty();
	// 可卖百分比
	private DoubleProperty canSellPct = new SimpleDoubleProperty();
	// 委托金额
	private DoubleProperty amount = new SimpleDoubleProperty();
	// 委托合约数量
	private LongProperty totalQuantity = new SimpleLongProperty();
	// 浮动单位为百分比
	private BooleanProperty pctUnit = new SimpleBooleanProperty(true);
	// 委托合约只数
	private IntegerProperty num = new SimpleIntegerProperty();
	// 过滤涨停
	private BooleanProperty filterUp = new SimpleBooleanProperty(false);
	// 过滤跌停
	private BooleanProperty filterDown = new SimpleBooleanProperty(false);

	/**
	 * buildBasketOrderAdvice copies flow and step attribute ids only from the workflow step whose
	 * id equals this value.
	 */
	public static final int FIRST_SETP_ID = 1;

	/**
	 * Set by lstn when every line is either selected or excluded by a filter. Changing it runs
	 * onFilterAllChange, which selects or clears every eligible visible line.
	 */
	private BooleanProperty filterAll = new SimpleBooleanProperty(false);

	// 智能卖出
	private BooleanProperty smartSell = new SimpleBooleanProperty(false);
	// 使用盘外仓
	private BooleanProperty useInventory = new SimpleBooleanProperty(false);
	// 刷新行情时长
	private static final int REFRESH_MARKET_INTERVAL = 800;
	// 价格计算时长
	private static final int CALCULATE_INTERVAL = 400;
	// 刷新持仓时长
	private static final int REFRESH_INTERVAL = 1 * 1000;

	/**
	 * fillBasketTradeItems sets this to 100. Any change to it triggers calSecs.
	 */
	private DoubleProperty exeRatio = new SimpleDoubleProperty();

	/**
	 * True for a normal basket, sent as instruction type 4; false for an algorithm basket, sent as
	 * type 12. It changes which price types are offered, how calPrice sets limit flags, how
	 * calTotal values panel "4", and whether security ids starting with "688" are filtered.
	 */
	private BooleanProperty normal = new SimpleBooleanProperty(true);

	/**
	 * Cache from external account id to product id, filled lazily in getBasketOrderAdvice so the
	 * account cache is consulted only once per account.
	 */
	private Map<String, String> extAccProductMap = new HashMap<>();
	/**
	 * Only read and written through getSelectedMap/setSelectedMap. addAccSecs takes its selections
	 * from basketAccModel instead.
	 */
	private Map<CcsFundAccount, List<SecAccount>> selectedMap = new HashMap<>();
	/**
	 * Position source returned by getPostModel. A change to its position map fires lstPosition,
	 * which rebinds every line's canSell and position.
	 */
	@Inject
	private CcsPositionModel ccsPosModel;
	@Inject
	private MessagePromptMng mpMng;
	/**
	 * Gives the default security accounts per fund account. addAccSecs uses it when the
	 * account-set dialog made no selection for that account.
	 */
	@Inject
	private InstructionBasketDistributionModel instAccDistModel;
	@Inject
	private BasketInfo bi;

	/**
	 * Holds the account-set dialog selections, which addAccSecs prefers over the distribution
	 * model.
	 */
	@Inject
	private InstructionBasketAccSetModel basketAccModel;
	@Inject
	private MObjFactory of;
	@Inject
	private BasketGearPriceModel priceModel;
	@Inject
	private BatchEntrust batchEntrust;
	/**
	 * Schedules the market-driven refresh in lstMkt and the price-input refresh in onPriceChange.
	 * Its interval is REFRESH_MARKET_INTERVAL, set in init.
	 */
	@Inject
	private MScheduler sdUpdateMkt;
	/**
	 * Schedules the recalculation after a position change, at REFRESH_INTERVAL.
	 */
	@Inject
	private MScheduler posChange;
	/**
	 * Schedules every calSecs run, at CALCULATE_INTERVAL. Because many listeners call calSecs,
	 * every recalculation passes through this one scheduler.
	 */
	@Inject
	protected MScheduler calChange;
	/**
	 * Runs queryPostition's position query off the calling thread. Results come back through the
	 * position map listener, not through a return value.
	 */
	@Inject
	private ExecutorService exe;
	@Inject
	private MEventService es;
	@Inject
	protected IFundAccountService fundAccService;
	@Inject
	private ISecAccountService secAccService;
	@Inject
	protected IPostService postMng;

	@Inject
	public InstructionAccountModel instrAccModel;
	@Inject
	protected InstructionModel insModel;

	@Inject
	private IRefDataMng refMng;

	/**
	 * Set by create(). The values "0" to "4" steer calPrice's limit handling and calTotal's
	 * valuation. "3" and "4" also make lstnBi recalculate the existing lines instead of rebuilding
	 * them.
	 */
	private String instructionPanelType = "";
	/**
	 * Set by fillBasketTradeItems. When it is non-null, panel type is "4" and price type is "2",
	 * the repricing loops in onPriceChange, lstMkt and calSecs are skipped.
	 */
	private Instruction instruction;

	@Inject
	protected IAccountService accountService;
	@Inject
	protected BasketTradeItemFactory bskTradeItemFactory;

	@Inject
	protected InstructionExecMng resourceDetailMng;

	private String lastGear = new String("");
	private double lastFloating = 0d;
	/**
	 * Per fund account, an expiry string copied into that account's advice when it is not empty.
	 */
	protected Map<FundAccount, String> insExpiredMap = new HashMap<>();
	/**
	 * Per fund account, the appointed traders whose ids are copied into the advice.
	 * buildTraderSetting builds the values.
	 */
	protected Map<FundAccount, AppointedTraderSetting> fundTraderMap = new HashMap<>();
	@Inject
	private IMarketDataMng marketMng;

	/**
	 * Defaults for strategy, gear and price type are set before any listener is attached, so these
	 * initial sets do not trigger onPriceChange or calSecs. The BasketInfo and position listeners
	 * are wrapped weakly. The fields lstnBi, lstMkt, lstnItems and lstPosition keep the listeners
	 * reachable for as long as this model lives.
	 */
	@PostConstruct
	public void init() {

		// Initial state: strategy "1", gear "-1" with its choices filled by initPriceGear, and
		// price type "2".
		MxNode node = MxNodeFactory.createNew("basket_strategy_type", "1");
		stgProperty().set(node);
		node = of.create(MxNode.class).load("bsk_handicap", "-1");
		initPriceGear(node);
		gearProperty().set(node);

		node = MxNodeFactory.createNew("basket_price_type", "2");
		priceLimitTypeProperty().set(node);

		// All three side properties call onBsChange. It acts only when the new value is true, so
		// switching sides is handled once, by the side that turned on.
		buyProperty().addListener((ChangeListener<Boolean>) (obv, old, newV) -> onBsChange(newV));
		sellProperty().addListener((ChangeListener<Boolean>) (obv, old, newV) -> onBsChange(newV));
		buySellProperty().addListener((ChangeListener<Boolean>) (obv, old, newV) -> onBsChange(newV));

		// Each one-sided filter passes its flag, so onFilterChange touches only lines at that
		// limit.
		filterUpProperty().addListener((InvalidationListener) ob -> onFilterChange("basket_filter_up"));
		filterDownProperty().addListener((InvalidationListener) ob -> onFilterChange("basket_filter_down"));
		filterAllProperty().addListener((InvalidationListener) ob -> onFilterAllChange());

		// Gear, floating amount and its unit change prices, so they go through onPriceChange. The
		// sizing inputs below change quantities, so they go through calSecs.
		gearProperty().addListener((InvalidationListener) data -> onPriceChange());
		floatingProperty().addListener((InvalidationListener) data -> onPriceChange());
		pctUnitProperty().addListener((InvalidationListener) ob -> onPriceChange());

		countBskProperty().addListener((InvalidationListener) data -> calSecs());
		// The rebalance factor rebuilds every line through reloadSecs instead of only recounting.
		countBskForAdgustProperty().addListener((InvalidationListener) data -> reloadSecs());
		moneyProperty().addListener((InvalidationListener) data -> calSecs());
		assetPctProperty().addListener((InvalidationListener) data -> calSecs());
		canBuyPctProperty().addListener((InvalidationListener) data -> calSecs());
		canSellPctProperty().addListener((InvalidationListener) data -> calSecs());
		stgProperty().addListener((InvalidationListener) data -> calSecs());
		priceLimitTypeProperty().addListener((InvalidationListener) data -> calSecs());

		smartSellProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> onSmartSellChange(newV));
		useInventoryProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> onUseInventoryChange(newV));

		getBi().changedProperty().addListener(new WeakInvalidationListener(lstnBi));
		getBi().mktChangedProperty().addListener(new WeakInvalidationListener(getLstMkt()));

		// Position refresh waits 1000 ms, recalculation 400 ms and market refresh 800 ms.
		getPosChange().setInterval(REFRESH_INTERVAL);
		calChange.setInterval(CALCULATE_INTERVAL);
		getSdUpdateMkt().setInterval(REFRESH_MARKET_INTERVAL);

		// Adding or removing lines triggers calSecs through lstnItems.
		getItems().addListener(new WeakListChangeListener<>(lstnItems));
		getPostModel().mapChangeProProperty().addListener(new WeakInvalidationListener(getLstPosition()));

		exeRatioProperty().addListener((ChangeListener<Number>) (ob, old, newV) -> calSecs());

		// 查询持仓
		getPostModel().initQuery();
	}

	// 价格变化
	private void onPriceChange() {
		// Manual price edits are cleared first. Otherwise calPrice would skip those lines and keep
		// the old hand-entered price after a gear or floating change.
		clearManualModifyFlag();
		getSdUpdateMkt().schedule(event -> {
			System.err.println("price change");
			// Line properties are changed on the JavaFX application thread because the scheduler
			// callback is not assumed to run on it.
			Platform.runLater(() -> {

				long s = System.currentTimeMillis();
				// Skipped when panel type is "4" with price type "2" on an instruction, so the prices it
				// fixed on the items are kept; only selected items are repriced.
				if (!("4".equals(getInstructionPanelType()) && "2".equals(getPriceLimitType().getRaw()) && getInstruction() != null)) {
					for (BasketTradeItem item : getItems()) {
						if (item.isSelected()) {
							calPrice(item);
						}
					}
				}

				// Strategy "1" sizes lines as multiplier times sample count, independent of price,
				// so only price-based strategies are recounted here.
				if (!getStg().is("1")) {
					calCount();
				}

				calTotal();
				logger.info("价格变动触发刷新耗时：" + (System.currentTimeMillis() - s));
			});
		});
	}

	public void onSecAccChange() {
	}

	// 过滤条件变化
	public void onFilterChange(String filterFlag) {

		// With "basket_filter_up" or "basket_filter_down" only lines at that limit are changed.
		// Selection becomes the opposite of the filter and the disabled state follows it.
		for (BasketTradeItem item : getItems()) {
			checkItemDisable(item, filterFlag);
		}
	}

	/**
	 * Re-evaluated on each market refresh. A halted line is forced off and disabled, a line at a
	 * limit keeps its current state, and any other line is re-enabled with its manual selection
	 * restored.
	 */
	public void onFilterMktChange() {
		for (BasketTradeItem item : getItems()) {

			checkMktItemDisable(item);
		}
	}

	/**
	 * flag is shared with lstn. While it is false, lstn ignores events, so selection changes made
	 * here do not reset or re-derive filterAll. Invisible lines are left untouched.
	 */
	public void onFilterAllChange() {
		if (flag) {
			flag = false;
			for (BasketTradeItem item : getItems()) {
				if (!item.isVisible()) {
					continue;
				}
				checkAllItemDisable(item);
			}
			flag = true;
		}
	}

	// 篮子信息变动
	private InvalidationListener lstnBi = ob -> {
		// Panel types "3" and "4" work on lines taken from an instruction, so a basket change only
		// recalculates them. Other panel types refilter the strategy choices and rebuild the lines
		// from the basket.
		if ("3".equals(instructionPanelType) || "4".equals(instructionPanelType)) {
			calSecs();
		} else {
			filterStg();
			reloadSecs();
		}
	};

	protected void checkMktItemDisable(BasketTradeItem item) {

		BasketItem info = item.getItem();
		if (info == null || info.getMktItem() == null) {
			return;
		}

		// A halted line is always deselected and disabled.
		if (info.getMktItem().getStop().getValue()) {
			item.setSelected(false);
			item.setDisabled(true);
			if (!item.isManuallySelected()) {
				item.setSelected(false);
			}
		} else if (info.getMktItem().getLimitUp().getValue() || info.getMktItem().getLimitDown().getValue()) {
			// 涨停或跌停时保持当前状态
		} else {
			item.setSelected(item.isManuallySelected());
			item.setDisable(false);
		}
	}

	/**
	 * Reentrancy guard shared by lstn and onFilterAllChange. Each sets it false on entry and true
	 * on exit, and does nothing if it finds it false.
	 */
	private boolean flag = true;
	/**
	 * Any deselection clears filterAll. A selection sets filterAll when the selected lines plus
	 * those excluded by active filters plus halted lines cover the whole list. Example: 10 lines
	 * with 7 selected, 2 at the upper limit while filterUp is on, and 1 halted gives 7+2+1=10, so
	 * filterAll becomes true.
	 */
	public ChangeListener<Boolean> lstn = (obv, old, now) -> {
		if (flag) {
			flag = false;
			if (!now) {
				if (isFilterAll()) {
					setFilterAll(false);
				}
			}
			int select = getSelectedList().size();
			int up = getUpList().size();
			int down = getDownList().size();
			// 停牌数
			int stop = getStopList().size();
			if (now) {
				// Conditions are tried in order. When both filters are on, the up-only and
				// down-only tests are checked before the combined one.
				if (isFilterUp() && listItem.size() == select + up + stop) {
					setFilterAll(true);
				} else if (isFilterDown() && listItem.size() == select + down + stop) {
					setFilterAll(true);
				} else if (isFilterUp() && isFilterDown() && listItem.size() == select + up + down + stop) {
					setFilterAll(true);
				} else {
					// 选中的与停牌合约相加＝全部列表大小
					if (listItem.size() == select + stop) {
						setFilterAll(true);
					}
				}
			}
			flag = true;
		}
	};

	/**
	 * Applies filterAll to one line. Halted lines stay off. Lines at a limit whose filter is
	 * active are left alone; lines at a limit without an active filter are enabled and follow
	 * filterAll. Only lines at neither limit also record the value as their manual selection,
	 * which checkItemDisable later restores.
	 */
	protected void checkAllItemDisable(BasketTradeItem item) {

		boolean all = isFilterAll();
		BasketItem info = item.getItem();
		if (info == null || info.getMktItem() == null) {
			return;
		}

		if (info.getMktItem().getStop().getValue()) {
			item.setSelected(false);
			item.setDisabled(true);
			if (!item.isManuallySelected()) {
				item.setSelected(false);
			}
			return;
		}

		if (info.getMktItem().getLimitUp().getValue()) {
			// 涨停
			if (isFilterUp()) {
				return;
			} else {
				item.setDisabled(false);
				item.setSelected(all);
			}

		} else if (info.getMktItem().getLimitDown().getValue()) {
			// 跌停
			if (isFilterDown()) {
				return;
			} else {
				item.setDisabled(false);
				item.setSelected(all);
			}

		} else {

			item.setSelected(all);
			item.setManuallySelected(all);
		}
	}

	/**
	 * Each call builds a new filtered view. Items without a market item are left out.
	 */
	public ObservableList<BasketTradeItem> getStopList() {
		return getItems().filtered((pd -> pd.getItem() != null && pd.getItem().getMktItem() != null
				&& pd.getItem().getMktItem().getStop().getValue()));
	}

	/**
	 * Same pattern as getStopList but for the upper-limit flag; getDownList below uses the
	 * lower-limit flag. lstn uses these counts.
	 */
	public ObservableList<BasketTradeItem> getUpList() {
		return getItems().filtered((pd -> pd.getItem() != null && pd.getItem().getMktItem() != null
				&& pd.getItem().getMktItem().getLimitUp().getValue()));
	}

	public ObservableList<BasketTradeItem> getDownList() {
		return getItems().filtered((pd -> pd.getItem() != null && pd.getItem().getMktItem() != null
				&& pd.getItem().getMktItem().getLimitDown().getValue()));
	}

	// 刷新合约明细
	protected void reloadSecs() {
		// 清空当前交易明细
		getMapItem().clear();
		// Clearing the list fires lstnItems. Clearing the map first makes addAccSecs treat every
		// account as having no lines.
		getItems().clear();

		for (CcsFundAccount acc : getAccList()) {
			addAccSecs(acc);
		}
	}

	// 增加股东合约明细
	public void addAccSecs(CcsFundAccount acc) {
		// errInfo is rebuilt on each call, so it lists the basket items lacking static data for
		// the latest account added.
		setErrInfo("");
		List<BasketTradeItem> listTmp = new LinkedList<>();
		if (getBi().getItemShowList() == null) {
			return;
		}
		// 判空
		if (getMapItem().get(acc) != null && !getMapItem().get(acc).isEmpty()) {
			return;
		}

		// Items without static reference data cannot be priced or sized, so they are reported in
		// errInfo and get no line.
		for (BasketItem info : getBi().getItemShowList()) {
			// 判断是否已经获取到静态行情
			if (info.getRefItem() == null) {
				setErrInfo(getErrInfo() + info.getSecurityId() + "未获取到静态行情 ");
				continue;
			}
			BasketTradeItem item = bskTradeItemFactory.create();
			item.setBasketName(getBi().getBasket().getName());
			item.setAcc(acc);

			try {
				ObservableList<SecAccount> secList = null;
				// Security accounts come from the account-set dialog when it has a selection for
				// this account, otherwise from the distribution. The line takes the first one
				// whose exchange raw equals the item's market. If the list is non-empty but none
				// matches, the item is skipped. If the list is empty, the line is kept without a
				// security account.
				List<SecAccount> selectList = getAccSetSelectedMap().get(acc);
				if (getAccSetSelectedMap() != null && selectList != null) {
					secList = FXCollections.observableList(selectList);
				}
				if (secList == null) {
					secList = FXCollections.observableList(getDistAccountMap().get(acc));
				}
				if (!secList.isEmpty()) {

					List<SecAccount> validSecs = secList
							.filtered(fd -> fd.getExchange().getRaw().equals(info.getMarket().getRaw()));
					// 无有效股东账号，跳过
					if (validSecs.isEmpty()) {
						continue;
					}
					item.setSecAcc(validSecs.get(0));
				}
			} catch (MException e) {
				logger.error(e.getMessage());
			}

			item.setItem(info);

			item.setRlWeight(info.getWeight());
			// 默认方向
			item.getBsTrade().setRaw(isBuyItem(item) ? "49" : "50");
			listTmp.add(item);

			// 设置过滤
			checkItemDisable(item, "");
			subscribePosition(item);
			// Each line's own selection change recalculates weights, counts and totals.
			item.selectedProperty().addListener((InvalidationListener) ob -> calSecs());
		}

		// 更新数据模型
		getItems().addAll(listTmp);
		getMapItem().put(acc, FXCollections.observableList(listTmp));
		calSecs();
	}

	/**
	 * Removing the lines fires lstnItems, which recalculates the remaining accounts. An unknown
	 * account is ignored.
	 */
	public void removeAccSecs(CcsFundAccount acc) {

		List<BasketTradeItem> accItemList = getMapItem().get(acc);
		if (accItemList != null) {

			getItems().removeAll(accItemList);
			getMapItem().remove(acc);
		}
	}

	/**
	 * Only additions and removals matter here. Permutations and in-place updates do not trigger
	 * calSecs.
	 */
	private ListChangeListener<BasketTradeItem> lstnItems = new ListChangeListener<BasketTradeItem>() {
		@Override
		public void onChanged(Change<? extends BasketTradeItem> change) {
			while (change.next()) {
				if (change.wasAdded() || change.wasRemoved()) {
					calSecs();
				}
			}
		}
	};

	/**
	 * The position map changed, so each line is rebound to whatever position object now matches
	 * its security account and id. The recalculation then runs through posChange.
	 */
	private InvalidationListener lstPosition = nv -> {

		for (BasketTradeItem item : getItems()) {
			subscribePosition(item);
		}
		getPosChange().schedule((event) -> {
			calSecs();
		});
	};

	private InvalidationListener lstMkt = nv -> {

		System.err.println("行情变动111111111111111");
		getSdUpdateMkt().schedule((event) -> {
			System.err.println("行情变动");
			// Checked inside the scheduled task, so an empty list at run time skips the whole
			// refresh.
			if (this.getItems().isEmpty()) {
				return;
			}
			Platform.runLater(() -> {

				long bTime = System.currentTimeMillis();
				// Halt and limit states are refreshed before repricing, so newly halted lines are
				// already deselected and skipped by calPrice.
				onFilterMktChange();

				if (!("4".equals(getInstructionPanelType()) && "2".equals(getPriceLimitType().getRaw()) && getInstruction() != null)) {

					// 行情变动
					for (BasketTradeItem item : getItems()) {
						if (item.isSelected()) {
							calPrice(item);
						}
					}
				}

				if (!getStg().is("1")) {
					calCount();
				}
				calTotal();
				// BasketInfo's own summary is recalculated after line prices and totals are
				// updated.
				getBi().calInfo();
				System.err.println("行情变动触发刷新耗时：" + (System.currentTimeMillis() - bTime));
			});
		});
	};

	/**
	 * Fire-and-forget: the query result reaches this model through lstPosition when the position
	 * map changes.
	 */
	private void queryPostition() {
		exe.execute(() -> {
			getPostModel().query();
		});

	}

	/**
	 * Strategy "6" ignores this switch, and isUseInventory is also false under it. Turning it on
	 * re-applies each buy line's count, and calCount then subtracts the held position through
	 * calSpecialCount. Turning it off recalculates everything, which restores the unreduced
	 * counts.
	 */
	private void onUseInventoryChange(boolean newV) {
		if (getStg().is("6")) {
			return;
		}
		if (newV) {
			for (BasketTradeItem item : getItems().filtered((pd -> pd.getBsTrade().getRaw().equals("49")))) {
				setEntrustCount(item, item.getBuyCount());
			}
			calCount();
			calTotal();

		} else {
			calSecs();
		}
	}

	/**
	 * Turning smart sell on re-applies sell counts, and calSpecialCount then caps them at the
	 * sellable quantity. Turning it off recalculates from scratch.
	 */
	private void onSmartSellChange(boolean newV) {
		if (newV) {
			for (BasketTradeItem item : getItems().filtered((pd -> pd.getBsTrade().getRaw().equals("50")))) {
				setEntrustCount(item, item.getSellCount());
			}
			calCount();
			calTotal();
		} else {
			calSecs();
		}
	}

	/**
	 * Refreshes fund balances, then positions off-thread, then the basket's own data.
	 */
	public void refresh() {
		// 刷新关联股东可用资金信息
		fundAccService.queryFundAccountList();
		queryPostition();
		bi.refresh();
	}

	/**
	 * The order matters. Prices come first because money-based strategies divide by price.
	 * Absolute weights come before counts because calCount splits money by abWeight. Totals come
	 * last because they read the final counts. changed() then notifies observers of MxModel.
	 */
	public void calSecs() {
		// 价格重新计算
		calChange.schedule(event -> Platform.runLater(() -> {
			long b = System.currentTimeMillis();

			// 重新计算价格
			// 价格类型为盘中委托时不更新报价
			if (!("4".equals(getInstructionPanelType()) && "2".equals(getPriceLimitType().getRaw()) && getInstruction() != null)) {
				for (BasketTradeItem item : getItems()) {

					// 切换档位时，非初始化、归档调档，清除档位点增量委托价格
					item.clear(!"4".equals(getInstructionPanelType()) && !"3".equals(getInstructionPanelType()));
					if (item.isSelected() && item.isVisible()) {
						calPrice(item);
					}
				}
			}

			calAbWeight();
			calCount();
			calTotal();
			changed();
			logger.info("篮子权重及数量计算耗时：" + (System.currentTimeMillis() - b));
		}));
	}

	/**
	 * Works per account and per side. Each side's absolute weight is the line's weight divided by
	 * the summed weight of selected, visible lines on that side, as a percentage rounded to 4
	 * decimals. Unselected lines get 0, and a side whose sum is 0 gets 0. Example: selected buy
	 * weights 2, 3 and 5 give 20, 30 and 50.
	 */
	private void calAbWeight() {

		getMapItem().values().forEach(each -> {
			double undefineWeight = 0;
			double buyWeight = 0;
			double sellWeight = 0;
			for (BasketTradeItem item : each.filtered(pd -> pd.isSelected() && pd.isVisible())) {
				double weight = item.getItem().getWeight();
				switch (item.getBsTrade().getRaw()) {
				case "49":
					buyWeight += weight;
					break;
				case "50":
					sellWeight += weight;
					break;
				default:
					undefineWeight += weight;
					break;
				}
			}
			for (BasketTradeItem item : each) {
				double weight = item.getItem().getWeight();
				switch (item.getBsTrade().getRaw()) {
				case "49":
					// 总比重为0，所以该结果都为0
					if (buyWeight == 0) {
						item.setAbWeight(0d);
						break;
					}
					item.setAbWeight(
							item.isSelected() ? DecimalUtils.getValueByScale((weight / buyWeight) * 100, 4) : 0);
					break;
				case "50":
					// 总比重为0，所以该结果都为0
					if (sellWeight == 0) {
						item.setAbWeight(0d);
						break;
					}
					item.setAbWeight(
							item.isSelected() ? DecimalUtils.getValueByScale((weight / sellWeight) * 100, 4) : 0);
					break;
				default:
					// 总比重为0，所以该结果都为0
					if (undefineWeight == 0) {
						item.setAbWeight(0d);
						break;
					}
					item.setAbWeight(
							item.isSelected() ? DecimalUtils.getValueByScale((weight / undefineWeight) * 100, 4) : 0);
					break;
				}
			}
		});
	}

	// 清理手动修改标志
	private void clearManualModifyFlag() {
		for (BasketTradeItem basketTradeItem : getItems()) {
			basketTradeItem.setManualModify(false);
		}
	}

	// 委托价格计算
	private void calPrice(BasketTradeItem item) {
		// A manually edited price is kept until clearManualModifyFlag runs.
		if (item.isManualModify()) {
			return;
		}

		// The price model turns the gear, the floating offset and its unit into one price for the
		// line.
		double price = getPriceModel().getPrice(item, getGear(), getFloating(), isPctUnit());

		boolean isLmt = false;
		boolean checkLmt = false;
		if (isNormal()) {

			// For a normal basket, panel "0" never uses limit prices, panels "1" to "3" do when
			// the price type is a limit type, and panel "4" instead clamps the order price to the
			// stored limit. A non-normal basket follows the price type alone.
			switch (getInstructionPanelType()) {
			case "0":
				isLmt = false;
				break;
			case "1":
				isLmt = isLmitType();
				break;
			case "2":
				isLmt = isLmitType();
				break;
			case "3":
				isLmt = isLmitType();
				break;
			case "4":
				isLmt = false;
				checkLmt = isLmitType();
				break;
			default:
				break;
			}
		} else {
			isLmt = isLmitType();
		}
		setPriceBuyLmtType(item, price, isLmt, checkLmt);
	}

	private boolean isLmitType() {
		// Price types "1", "4" and "5" are the ones treated as limit types.
		if ("1".equals(getPriceLimitType().getRaw()) || "4".equals(getPriceLimitType().getRaw()) || "5".equals(getPriceLimitType().getRaw())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * In limit mode the computed price becomes the line's upper limit for buys or lower limit for
	 * sells, except in panels "3" and "4", which keep the instruction's limits. In clamp mode a
	 * buy price is capped at the upper limit and a sell price floored at the lower limit. Example:
	 * a computed buy price of 10.5 with an upper limit of 10.2 is stored as 10.2. Otherwise the
	 * price is stored as the order price.
	 */
	private void setPriceBuyLmtType(BasketTradeItem item, double price, boolean isLmt, boolean checkLmt) {
		item.setIsLmt(isLmt);
		// 盘中非档位最优调价、盘中归档调档、调档 则更新item价格
		boolean updateLimitPrice = !("4".equals(getInstructionPanelType()) || "3".equals(getInstructionPanelType()));

		if (isBuy()) {
			if (isLmt) {
				if (updateLimitPrice) {
					item.setUpperLimitPrice(price);
				}
			} else if (checkLmt) {
				item.setBuyPrice(price > item.getUpperLimitPrice() ? item.getUpperLimitPrice() : price);
			} else {
				item.setBuyPrice(price);
			}
		} else if (isSell()) {
			if (isLmt) {
				if (updateLimitPrice) {
					item.setLowerLimitPrice(price);
				}
			} else if (checkLmt) {
				item.setSellPrice(price > item.getLowerLimitPrice() ? price : item.getLowerLimitPrice());
			} else {
				item.setSellPrice(price);
			}
		} else {
			// In buy-sell mode each line's own side decides which price it receives.
			if (item.getBsTrade().getRaw().equals("49")) {
				if (isLmt) {
					if (updateLimitPrice) {
						item.setUpperLimitPrice(price);
					}
				} else if (checkLmt) {
					item.setBuyPrice(price > item.getUpperLimitPrice() ? item.getUpperLimitPrice() : price);
				} else {
					item.setBuyPrice(price);
				}
			} else {
				if (isLmt) {
					if (updateLimitPrice) {
						item.setLowerLimitPrice(price);
					}
				} else if (checkLmt) {
					item.setSellPrice(price > item.getLowerLimitPrice() ? price : item.getLowerLimitPrice());
				} else {
					item.setSellPrice(price);
				}
			}
		}
	}

	// 计算委托金额，委托股数且更新整体委托信息
	private void calTotal() {
		// Uses the security-id set so the same security held by several accounts counts once in
		// num.
		Set<String> setSecs = new HashSet<>();
		double total = 0;
		long totalQty = 0;
		ObservableList<BasketTradeItem> list = getItems().filtered(i -> i.isSelected() && i.isVisible());

		for (BasketTradeItem item : list) {
			// In buy-sell mode each line is valued on its own side; otherwise the panel side is
			// used for all lines.
			boolean isBuy = isBuySell() ? item.getBsTrade().getRaw().equals("49") : isBuy();
			if ("4".equals(getInstructionPanelType())) {
				if (isNormal()) {
					total += item.getAmt(isBuy);
				}
				else {
					// Non-normal panel "4" values a line at the latest price, else the close, else
					// its limit price. Example: latest 0, close 12, count 300 and unit weight 1
					// give 3600.
					double prc = item.getLmtPrice(isBuy);
					if (item.getItem().getMktItem() != null) {
						if (item.getItem().getMktItem().getNowPrice() > 0) {
							prc = item.getItem().getMktItem().getNowPrice();
						}
						else if (item.getItem().getMktItem().getClosePrice() > 0) {
							prc = item.getItem().getMktItem().getClosePrice();
						}
					}
					total += prc * item.getCount(isBuy) * item.getUnitWeight();
				}
			} else {
				// Outside panel "4", limit price types total the limit amounts rather than the
				// order amounts.
				if (isLmitType()) {
					total += item.getLmtAmt(isBuy);
				} else {
					total += item.getAmt(isBuy);
				}
			}
			totalQty += item.getCount(isBuy);
			if (item.getCount(isBuy) > 0) {
				setSecs.add(item.getItem().getSecurityId());
			}
		}

		setAmount(total);
		setNum(setSecs.size());
		setTotalQuantity(totalQty);
	}

	// 不同策略下，计算委托股数
	protected void calCount() {
		// "1" multiplies sample counts, "2" splits the money total, "5" takes a share of sellable
		// stock, and "6" rebalances to a target. Any other strategy, including "3" and "4", splits
		// a percentage of asset or available funds. All of them then pass through calSpecialCount.
		if (getStg().is("1")) {
			allocateCount();
		} else if (getStg().is("2")) {
			allocateMoney();
		} else if (getStg().is("5")) {
			allocateByPos();
		} else if (getStg().is("6")) {
			allocateByPosAdjust();
		} else {
			allocateByPer();
		}

		calSpecialCount();
	}

	// 可卖股数小于篮子计算股数，自动委托为可用合约数，否则为篮子计算股数
	private void calSpecialCount() {
		// Post-processing of every selected, visible line after allocation. Buys subtract the held
		// position when use-inventory is on, are rounded to the buy unit and floored at 0. Sells
		// are capped at the sellable quantity under smart sell. A sell count equal to the sellable
		// quantity is left unrounded, so an odd lot can be sold in full.
		for (BasketTradeItem item : getItems().filtered(item -> item.isSelected() && item.isVisible())) {
			double per = getCanSellPct() / 100;
			long count = item.getCount(isBuy());
			if (isBuy()) {

				// 买-使用盘外仓
				if (isUseInventory()) {
					// Example: an allocated 1000 with 350 already held leaves 650 before rounding
					// to the unit.
					count -= item.getPosition();
				}
				count = MathUtils.calCount(count, getUnit(item));
				count = count < 0 ? 0 : count;
				item.setBuyCount(count);
			} else if (isSell()) {
				// 卖
				boolean canSellSmaller = item.getCanSell() <= count;
				// 卖-买全部
				count = isSmartSell() ? Math.min(item.getCanSell(), count) : count;
				if (count != item.getCanSell()) {
					// The rounding step is 1 when strategy "5" takes 100% of sellable stock, or
					// when smart sell has capped the count. Otherwise it is the security's buy
					// unit.
					count = MathUtils.calCount(count,
							getStg().getRaw().equals("5") && per == 1 || (canSellSmaller && isSmartSell()) ? 1
									: getUnit(item));
				}
				item.setSellCount(count);

			} else {

				// 买入篮子
				if (item.getBsTrade().getRaw().equals("49")) {
					// 买-使用盘外仓
					count = item.getCount(true);
					if (isUseInventory()) {
						count -= item.getPosition();
					}

					count = MathUtils.calCount(count, getUnit(item));
					count = count < 0 ? 0 : count;
					item.setBuyCount(count);
				} else {
					count = item.getCount(false);
					// 卖-买全部
					count = isSmartSell() ? Math.min(item.getCanSell(), count) : count;
					if (count != item.getCanSell()) {
						count = MathUtils.calCount(count, getStg().getRaw().equals("5") && per == 1 ? 1 : getUnit(item));
					}
					item.setSellCount(count);
				}
			}
			// The final count is also stored as the line's available and target quantity.
			item.setAvailableQty(count);
			item.setTargetCount(count);
		}
	}

	/**
	 * Rebalances each selected, visible line and notes whether any line's side flipped, because a
	 * flipped side changes the per-side weights that calAbWeight derives.
	 */
	private void allocateByPosAdjust() {
		boolean sideChanged = false;
		for (BasketTradeItem item : getItems().filtered(item -> item.isSelected() && item.isVisible())) {
			String side = item.getBsTrade().getRaw();
			allocateByPosAdjust(item);
			sideChanged |= !Objects.equals(side, item.getBsTrade().getRaw());
		}

		// Calls calSecs, which is throttled and reruns calCount, only when a side changed, so the
		// rebalance does not re-enter itself forever while strategy "6" stays selected.
		if (sideChanged)
			calSecs();
	}

	/**
	 * Only in buy-sell mode. The target is the rebalance factor times the sample count, and the
	 * difference from the held position decides the side. Example: factor 2 and sample 500 give a
	 * target of 1000. A position of 1300 sells 300; a position of 600 buys 400. A sell equal to
	 * the sellable quantity is rounded with step 1. A factor or sample of 0 leaves the line
	 * unchanged.
	 */
	private void allocateByPosAdjust(BasketTradeItem item) {
		// 算法=模拟总份数*股数-实际持仓=正数买入，负数为卖出
		// 系数
		double count = getCountBskForAdgust();
		// 模拟股数
		long number = item.getItem().getCount();
		// 系数为0、股数为0
		if (count == 0 || number == 0) {
			return;
		}

		if (isBuySell()) {
			Double target = count * number;
			long pos = item.getPosition();
			double value = target - pos;

			long actual = 0;

			// 卖
			if (value < 0) {
				item.getBsTrade().setRaw("50");

				// 卖-卖出数量等于可卖数量时，不按一手取整
				if (Double.valueOf(Math.abs(value)).intValue() == item.getCanSell()) {
					actual = MathUtils.calCount(Double.valueOf(Math.abs(value)), 1);
				} else {
					// 卖
					actual = MathUtils.calCount(Double.valueOf(Math.abs(value)), getUnit(item));
				}

			} else {
				item.getBsTrade().setRaw("49");

				// 买
				actual = MathUtils.calCount(Double.valueOf(Math.abs(value)), getUnit(item));
			}
			// 重新计算委托股数
			setEntrustCount(item, actual);
		}
	}

	/**
	 * Applies the multiplier strategy to every selected, visible line.
	 */
	protected void allocateCount() {
		for (BasketTradeItem item : getItems().filtered(item -> item.isSelected() && item.isVisible())) {
			allocateItemCount(item);
		}
	}

	// 算法: 股数*篮子倍数=篮子中合约算法股数
	private void allocateItemCount(BasketTradeItem item) {

		// 系数
		double count = getCountBsk();
		// 模拟股数
		long number = item.getItem().getCount();
		// 系数为0、股数为0
		if (count == 0 || number == 0) {
			return;
		}

		// The multiplier times the sample count gives the line's quantity. Example: multiplier 1.5
		// and sample 300 give 450 before rounding. A sell whose unit-1 rounding equals the
		// sellable quantity keeps that exact figure.
		long actual = 0;

		if ("50".equals(item.getBsTrade().getRaw())) {
			if (MathUtils.calCount(Double.valueOf(count * number), 1) == item.getCanSell()) {
				actual = MathUtils.calCount(Double.valueOf(count * number), 1);
			} else {
				actual = MathUtils.calCount(Double.valueOf(count * number), getUnit(item));
			}
		} else {
			actual = MathUtils.calCount(Double.valueOf(count * number), getUnit(item));
		}

		setEntrustCount(item, actual);
	}

	/**
	 * Single place where an allocated count is rounded and stored on the side the panel or the
	 * line implies. Buys are rounded to the unit and floored at 0. A sell equal to the sellable
	 * quantity is kept exact; otherwise it is rounded with step 1 for strategy "5" at 100%, or
	 * with the unit. Returns the stored count after also setting the target and available
	 * quantities.
	 */
	private long setEntrustCount(BasketTradeItem item, long count) {
		double per = getCanSellPct() / 100;
		if (isBuy()) {
			// 买
			count = MathUtils.calCount(count, getUnit(item));
			count = count < 0 ? 0 : count;
			item.setBuyCount(count);
		} else if (isSell()) {
			// 卖
			if (count != item.getCanSell()) {
				count = MathUtils.calCount(count, getStg().getRaw().equals("5") && per == 1 ? 1 : getUnit(item));
			}
			item.setSellCount(count);
		} else {
			// 买入篮子
			if (item.getBsTrade().getRaw().equals("49")) {
				count = MathUtils.calCount(count, getUnit(item));
				count = count < 0 ? 0 : count;
				item.setBuyCount(count);
			} else {
				// 卖出篮子
				if (count != item.getCanSell()) {
					count = MathUtils.calCount(count, getStg().getRaw().equals("5") && per == 1 ? 1 : getUnit(item));
				}
				item.setSellCount(count);
			}
		}

		item.setTargetCount(count);
		item.setAvailableQty(count);
		return count;
	}

	// 是否买方向
	protected boolean isBuyItem(BasketTradeItem item) {
		// 篮子无方向
		if (!getBi().getBasket().hasDirection()) {
			// A basket without direction takes the panel side, so buy-sell mode starts every line
			// as a buy. A basket with direction uses each item's own side.
			return !isSell();
		}
		if (item.getItem().getBs().is("49")) {
			return true;
		}
		return false;
	}

	// 全委托总额策略，计算委托股数
	private void allocateMoney() {
		// Each account spends the full money amount, so with several accounts the total order
		// value grows with the number of accounts.
		for (CcsFundAccount acc : getAccList()) {
			allcateAccountMoney(acc);
		}
	}

	/**
	 * Each selected, visible line receives money times abWeight/100, and the count is that money
	 * divided by price times unit weight. Example: 100000 at 25% is 25000; at price 10 and unit
	 * weight 1 that is 2500 before rounding. Lines with no weight or no price are skipped and keep
	 * their previous count. A non-positive money amount changes nothing.
	 */
	private void allcateAccountMoney(CcsFundAccount acc, double money) {
		if (getMapItem().get(acc) == null) {
			return;
		}
		ObservableList<BasketTradeItem> list = FXCollections.observableList(getMapItem().get(acc));

		if (list == null) {
			return;
		}
		if (money <= 0) {
			return;
		}
		boolean bBuy = isBuy();
		for (BasketTradeItem item : list.filtered(pd -> pd.isSelected() && pd.isVisible())) {
			double abWeight = item.getAbWeight();
			if (abWeight <= 0) {
				continue;
			}
			boolean itemBuy = isBuySell() ? "49".equals(item.getBsTrade().getRaw()) : bBuy;
			// Lines in limit mode are sized at their limit price; other lines at the order price
			// of their side.
			double price = item.isIsLmt() ? item.getLmtPrice(itemBuy) : item.getPrice(itemBuy);

			if (price <= 0) {
				continue;
			}
			double moneyItem = money * abWeight / 100;

			// 卖出时，剩余股数小于一手且持仓股数能一次卖出时，进行卖出
			long count = 0;
			// When the whole-share quantity equals the sellable quantity, the count uses step 1 so
			// the entire holding can be sold.
			if (price > 0 && "50".equals(item.getBsTrade().getRaw())
					&& Double.valueOf(moneyItem / (price * item.getUnitWeight())).intValue() == item.getCanSell()) {
				count = MathUtils.calCount(moneyItem, price * item.getUnitWeight(), 1);
			} else {
				count = MathUtils.calCount(moneyItem, price * item.getUnitWeight(), getUnit(item));
			}

			count = setEntrustCount(item, count);
		}
	}

	private void allcateAccountMoney(CcsFundAccount acc) {
		// 默认委托总额
		double money = getMoney();
		allcateAccountMoney(acc, money);
	}

	// 全仓策略，计算委托股数
	private void allocateByPos() {
		for (CcsFundAccount acc : getAccList()) {
			allocateByPos(acc);
		}
	}

	// 全仓委托策略，计算委托股数
	private void allocateByPos(CcsFundAccount acc) {
		// The sellable percentage applies to each line's sellable quantity. A non-positive
		// percentage leaves counts unchanged, and unselected, invisible or unsellable lines get a
		// sell count of 0.
		double per = getCanSellPct() / 100;
		if (per <= 0) {
			return;
		}
		List<BasketTradeItem> listBasketTradeItem = getMapItem().get(acc);
		if (listBasketTradeItem == null || listBasketTradeItem.isEmpty()) {
			return;
		}

		for (BasketTradeItem item : listBasketTradeItem) {
			int canSell = item.getCanSell();
			if (item.isSelected() && item.isVisible() && canSell > 0) {
				// Example: 1234 sellable at 50% gives 617. At 100% the count equals the sellable
				// quantity and setEntrustCount keeps it unrounded.
				long count = new Double(canSell * per).longValue();
				count = setEntrustCount(item, count);
			} else {
				item.setSellCount(0l);
			}
		}
	}

	// 按可买／总资产百分比，计算委托股数
	private void allocateByPer() {
		for (CcsFundAccount model : getAccList()) {
			allocateByPer(model);
		}
	}

	/**
	 * Strategy "3" takes a percentage of total assets; other strategies here take a percentage of
	 * available funds. Example: available 2000000 with 10% gives 200000, split across the
	 * account's lines by abWeight.
	 */
	private void allocateByPer(CcsFundAccount model) {
		// 默认
		double base = model.getAvailable();
		if (getStg().is("3")) {
			base = model.getAssetAmt();
		}
		double per = getPct() / 100;
		double money = base * per;

		allcateAccountMoney(model, money);
	}

	private double getPct() {
		// A strategy without a percentage yields 0, so allocateByPer then passes zero money and
		// leaves counts untouched.
		if (getStg().is("3")) {
			return getAssetPct();
		} else if (getStg().is("4")) {
			return getCanBuyPct();
		} else if (getStg().is("5")) {
			return getCanSellPct();
		} else {
			return 0;
		}
	}

	// 根据合约状态及过滤条件，设置选中及禁用状态
	protected void checkItemDisable(BasketTradeItem item, String filterFlag) {
		BasketItem info = item.getItem();

		if (info == null || info.getMktItem() == null) {
			return;
		}

		// Filter-change calls touch only lines at the matching limit. The full evaluation (empty
		// flag) deselects and disables halted lines, applies the filters to limit lines and keeps
		// them selected only if manually selected, and gives other lines back their manual
		// selection.
		if ("basket_filter_up".equals(filterFlag)) {
			if (info.getMktItem().getLimitUp().getValue()) {
				// 勾选，取反勾选，解除禁用，取反解除
				item.setSelected(!isFilterUp());
				// 设置禁用
				item.setDisabled(isFilterUp());
			}
			return;
		} else if ("basket_filter_down".equals(filterFlag)) {
			if (info.getMktItem().getLimitDown().getValue()) {
				item.setSelected(!isFilterDown());
				item.setDisabled(isFilterDown());

			}

			return;
		} else {

			if (info.getMktItem().getStop().getValue()) {
				item.setSelected(false);
				item.setDisabled(true);
				if (!item.isManuallySelected()) {
					item.setSelected(false);
				}
				return;
			}
			if (info.getMktItem().getLimitUp().getValue()) {
				item.setSelected(!isFilterUp());
				item.setDisabled(isFilterUp());
				if (!item.isManuallySelected()) {
					item.setSelected(false);
				}

			} else if (info.getMktItem().getLimitDown().getValue()) {
				item.setSelected(!isFilterDown());
				item.setDisabled(isFilterDown());
				if (!item.isManuallySelected()) {
					item.setSelected(false);
				}
				return;
			} else {
				item.setSelected(item.isManuallySelected());
				item.setDisable(false);
			}
			return;
		}
	}

	public ObservableList<BasketTradeItem> getItems() {
		return listItem;
	}

	public void onBsChange(boolean newV) {
		if (!newV) {
			return;
		}

		// The strategy and price-type choices are rebuilt for the new side before BasketInfo
		// refilters its items.
		reloadBuyStgAndPriceType();

		getBi().filterBasketItem();
	}

	public void reloadBuyStgAndPriceType() {
		if (isBuy()) {
			buyStg(getStg());
			priceLimitTypeBuy(getPriceLimitType());

		} else if (isSell()) {
			sellStg(getStg());
			priceLimitTypeSell(getPriceLimitType());

		} else {
			buySellStg(getStg());
			priceLimitTypeBuySell(getPriceLimitType());
		}
	}

    private void priceLimitTypeBuySell(MxNode node) {
        // Rebuilds the buy-sell price-type choices. A normal basket in panel "0" is forced to "2".
        // A normal basket elsewhere offers "2", "3" and "5", mapping a previous "1" or "4" to "5".
        // A non-normal basket offers "3" and "5", mapping "1" and "4" to "5" and "2" to "3".
        String oldNodeRaw = node.getRaw();//原来选择的值
        //清空并重添列表，再设置委托价格
        if (isNormal()) {//普通篮子
            if ("0".equals(getInstructionPanelType())) {
                removeOthers(node,"2");
                node.setRaw("2");
            } else {
                removeOthers(node,"2");
                node.addNode("3");
                node.addNode("5");
                switch (oldNodeRaw) {
                    case "1":
                        node.setRaw("5");
                        break;
                    case "4":
                        node.setRaw("5");
                        break;
                    default:
                        break;
                }
            }
        } else {//非普通篮子
            removeOthers(node,"3");
            node.addNode("5");
            switch (oldNodeRaw) {
                case "1":
                    node.setRaw("5");
                    break;
                case "2":
                    node.setRaw("3");
                    break;
                case "4":
                    node.setRaw("5");
                    break;
                default:
                    break;
            }
        }
        setPriceLimitType(node);
    }

    private void priceLimitTypeSell(MxNode node) {
        // Sell counterpart of the buy-sell rebuild, with "4" as the side-specific choice. A
        // previous "1" or "5" maps to "4", and for non-normal baskets "2" maps to "3".
        String oldNodeRaw = node.getRaw();//原来选择的值
        //清空并重添列表，再设置委托价格
        if (isNormal()) {//普通篮子
            if ("0".equals(getInstructionPanelType())) {
                removeOthers(node,"2");
                node.setRaw("2");
            } else {
                removeOthers(node,"2");
                node.addNode("3");
                node.addNode("4");
                switch (oldNodeRaw) {
                    case "1":
                        node.setRaw("4");
                        break;
                    case "5":
                        node.setRaw("4");
                        break;
                    default:
                        break;
                }
            }
        } else {//非普通篮子
            removeOthers(node,"3");
            node.addNode("4");
            switch (oldNodeRaw) {
                case "1":
                    node.setRaw("4");
                    break;
                case "2":
                    node.setRaw("3");
                    break;
                case "5":
                    node.setRaw("4");
                    break;
            }
        }
        setPriceLimitType(node);
    }

    public void priceLimitTypeBuy(MxNode node) {
        // Buy counterpart, with "1" as the side-specific choice. A previous "4" or "5" maps to
        // "1", and for non-normal baskets "2" maps to "3".
        String oldNodeRaw = node.getRaw();//原来选择的值
        //清空并重添列表，再设置委托价格
        if (isNormal()) {//普通篮子
            if ("0".equals(getInstructionPanelType())) {
                removeOthers(node, "2");
                node.setRaw("2");
            } else {
                removeOthers(node, "2");
                node.addNode("3");
                node.addNode("1");
                switch (oldNodeRaw) {
                    case "4":
                        node.setRaw("1");
                        break;
                    case "5":
                        node.setRaw("1");
                        break;
                    default:
                        break;
                }
            }
        } else {//非普通篮子
            removeOthers(node, "3");
            node.addNode("1");
            switch (oldNodeRaw) {//原来选择的值
                case "2":
                    node.setRaw("3");
                    break;
                case "4":
                    node.setRaw("1");
                    break;
                case "5":
                    node.setRaw("1");
                    break;
            }
        }
        setPriceLimitType(node);
    }

	public ObservableList<BasketTradeItem> getEntrustList(boolean canStarBuy, boolean canStarSell) {

		// Selected, visible lines with a nonzero amount on their own side. For non-normal baskets,
		// a line whose security id starts with "688" passes only if it is flagged isGem or the
		// flag for its side is true; other ids always pass.
		ObservableList<BasketTradeItem> list = getItems()
				.filtered((pd -> pd.isSelected() && pd.isVisible() && pd.getAmt(pd.getBsTrade().getRaw().equals("49")) != 0));
		// 没有开通科创板时，过滤科创板合约
		if (!isNormal()) {
			return list.filtered(item -> {
				// 创业板特殊处理，直接委托
				if (item.getItem().getRefItem().isGem()) {
					return true;
				}
				if ("49".equals(item.getBsTrade().getRaw())) {
					// 可以创建买单
					if (canStarBuy) {
						return true;
					}
				}
				if ("50".equals(item.getBsTrade().getRaw())) {
					// 可以创建卖单
					if (canStarSell) {
						return true;
					}
				}
				return !item.getItem().getSecurityId().startsWith("688");
			});
		}
		else {
			return list;
		}
	}

	// 获取篮子列表 按单账户汇总状态的判断器
	public ObservableList<BasketTradeItem> getEntrustBasket() {
		// Builds one summary line per account whose selected lines add up to a nonzero quantity.
		// It carries the tip of the first triggered line, the total amount, the basket side and
		// the strategy text. It is flagged when the buy amount exceeds the account's available
		// funds.
		ObservableList<BasketTradeItem> items = FxUtils.newList();
		// 按账户号进行分组 得到股东账号->篮子合约明细
		Map<CcsFundAccount, List<BasketTradeItem>> accntItemMap = getItems().stream()
				.collect(Collectors.groupingBy(BasketTradeItem::getAcc));

		for (CcsFundAccount ccsFundAccount : accntItemMap.keySet()) {
			BasketTradeItem item = bskTradeItemFactory.create();
			// 获取股东账号
			item.setAcc(ccsFundAccount);
			double totalAmount = 0d;
			long orderQty = 0l;
			double buyAmount = 0d;
			String tip = "";
			boolean trigged = false;

			// 计算篮子可以委托的订单数量和委托的总金额
			for (BasketTradeItem basketTradeItem : accntItemMap.get(ccsFundAccount)) {
				// 当前合约选择的，并且是可以委托的，合约数量为0的不允许委托
				if (basketTradeItem.isSelected() && basketTradeItem.isVisible() && isStarAndCan(basketTradeItem)) {
					item.setBasketName(basketTradeItem.getBasketName());
					if (!trigged && basketTradeItem.isTrigged()) {
						tip = basketTradeItem.getTip();
						trigged = true;
						item.setBasketTrigged(trigged);
						item.setBasketTip(tip);
					}
					boolean isBuy = "49".equals(basketTradeItem.getBsTrade().getRaw());
					if (isBuy) {
						buyAmount += basketTradeItem.getAmt(isBuy);
					}
					totalAmount += basketTradeItem.getAmt(isBuy);
					orderQty += basketTradeItem.getCount(isBuy);
				}
			}

			// 当前股东账号下的订单委托数量不为0
			if (orderQty != 0) {
				if (buyAmount > ccsFundAccount.getAvailable()) {
					item.setBasketTip("可用资金不足");
					item.setBasketTrigged(true);
				}

				// 设置委托总金额
				item.setBasketTotalAmt(totalAmount);
				// 设置买卖方向
				item.setBasketSide(getBasketSide());
				// 设置交易数量
				item.setBuyCount(orderQty);
				// 若截面数据，设置策略为倍数
				if ("1".equals(stg.getValue().getRaw())) {
					// For strategy "1" the count shown is the multiplier truncated to an int.
					// Example: 2.5 shows 2, while the strategy text reads "2.5份".
					item.setBuyCount(Double.valueOf(countBskProperty().get()).intValue());
					item.setBasketStrategy(getCountBsk() + "份");
				} else { //截面数据外的其他策略，则取当前的策略名称
					item.setBasketStrategy(stg.getValue().getValue());
				}
				item.setItem(new BasketItem());
				items.add(item);
			}
		}

		return items;
	}

	/* 获取篮子买卖方向 */
	private String getBasketSide() {
		// 买入
		if (isBuy()) {
			// Buy-sell mode returns "0".
			return "49";
		}

		// 卖出
		if (isSell()) {
			return "50";
		}

		return "0";
	}

	public ObservableList<BasketTradeItem> getSelectedList() {
		// Includes invisible lines, unlike the filtered lists used for sizing.
		return getItems().filtered(pd -> pd.isSelected());
	}

	public void setAccList(ObservableList<CcsFundAccount> list) {
		// Replaces the list reference only; lines are not rebuilt here.
		this.listAccount = list;
	}

	public ObservableList<CcsFundAccount> getAccList() {

		return listAccount;
	}

	// 初始化价格档位
	private void initPriceGear(MxNode node) {
		// The choice list is reset to "100" and then filled in the order shown.
		removeOthers(node,"100");
		node.addNode("-10");
		node.addNode("-9");
		node.addNode("-8");
		node.addNode("-7");
		node.addNode("-6");
		node.addNode("-5");
		node.addNode("-4");
		node.addNode("-3");
		node.addNode("-2");
		node.addNode("-1");

		node.addNode("0");

		node.addNode("1");
		node.addNode("2");
		node.addNode("3");
		node.addNode("4");
		node.addNode("5");
		node.addNode("6");
		node.addNode("7");
		node.addNode("8");
		node.addNode("9");
		node.addNode("10");

		node.addNode("-100");
		node.addNode("11");
		node.addNode("12");
	}

	// 替换
	private void removeOthers(MxNode mxNode, String raw) {
		// All the choice lists are rebuilt through MxNode.removeOthersAndAddThis, which keeps only
		// the given raw value before the others are added back.
		mxNode.removeOthersAndAddThis(raw);
	}

	// 篮子买入策略
	public void buyStg(MxNode node) {
		// Buy strategies are "1" to "4". A previous "5" maps to "4" and a previous "6" maps to
		// "1".
		String oldNodeRaw = node.getRaw();//原来选择的值
        removeOthers(node,"1");
        node.addNode("2");
        node.addNode("3");
        node.addNode("4");
        switch (oldNodeRaw) {//原来选择的值
            case "5":
                node.setRaw("4");
                break;
            case "6":
                node.setRaw("1");
                break;
        }
        setStg(node);
	}

	// 篮子卖出策略
	private void sellStg(MxNode node) {
		// Sell strategies are "1", "2", "3" and "5". A previous "4" maps to "5" and a previous "6"
		// maps to "1".
		String oldNodeRaw = node.getRaw();//原来选择的值
        removeOthers(node,"1");
        node.addNode("2");
        node.addNode("3");
        node.addNode("5");
        switch (oldNodeRaw) {//原来选择的值
            case "4":
                node.setRaw("5");
                break;
            case "6":
                node.setRaw("1");
                break;
        }
        setStg(node);
	}

	// 重加载策略
	public void reloadStg() {
		// Ensures a strategy node exists, creating the "1" default if there is none, and appends
		// all six codes.
		MxNode node = getStg();
		if (node == null) {
			node = MxNodeFactory.createNew("basket_strategy_type", "1");
			setStg(node);
		}
		node.addNode("1");
		node.addNode("2");
		node.addNode("3");
		node.addNode("5");
		node.addNode("4");

		node.addNode("6");
	}

	// 篮子买卖策略
	private void buySellStg(MxNode node) {
		// Buy-sell allows only "1", plus "6" when the basket has no direction. A previous choice
		// of "6" is reselected; anything else falls back to "1".
		String oldNodeRaw = node.getRaw();//原来选择的值
		removeOthers(node, "1");
		node.setRaw("1");
		// 篮子无方向
		if (getBi().getBasket() != null && !getBi().getBasket().hasDirection()) {
			node.addNode("6");
		}
		if ("6".equals(oldNodeRaw)) {
			node.setRaw("6");
		}
		setStg(node);
	}

	public void create(String instructPanelType) {
		// The panel type is stored before the distribution is built, because that model is told
		// the same type. A failure is only logged.
		setInstructionPanelType(instructPanelType);
		try {
			createDistribution(instructPanelType);
		} catch (MException e) {
			logger.error(e.getMessage());
		}

	}

	public final BooleanProperty buyProperty() {
		return buy;
	}

	public final boolean isBuy() {
		return buyProperty().get();
	}

	public final void setBuy(final boolean buy) {
		buyProperty().set(buy);
	}

	public BasketInfo getBasketInfo() {
		return getBi();
	}

	public final DoubleProperty floatingProperty() {
		return floating;
	}

	public final double getFloating() {
		return floatingProperty().get();
	}

	public final void setFloating(final double floating) {
		floatingProperty().set(floating);
	}

	public final DoubleProperty amountProperty() {
		return amount;
	}

	public final double getAmount() {
		return amountProperty().get();
	}

	public void setAmount(final double amount) {
		amountProperty().set(amount);
	}

	public final ObjectProperty<MxNode> gearProperty() {
		return gear;
	}

	public final MxNode getGear() {
		return gearProperty().get();
	}

	public final void setGear(final MxNode gear) {
		gearProperty().set(gear);
	}

	/**
	 * Price type "2" during panel type "4" on an instruction skips repricing: the price refresh, market
	 * refresh and recalculation paths all leave the prices it fixed as they are in that combination
	 * (a basket placed without an instruction, 两融篮子下单's "4", is priced from its quotes).
	 */
	public ObjectProperty<MxNode> stgProperty() {
		return stg;
	}

	public MxNode getStg() {
		return stgProperty().get();
	}

	public void setStg(final MxNode stg) {
		stgProperty().set(stg);
	}

	public DoubleProperty moneyProperty() {
		return money;
	}

	public double getMoney() {
		return moneyProperty().get();
	}

	public void setMoney(final double money) {
		moneyProperty().set(money);
	}

	public BooleanProperty pctUnitProperty() {
		return pctUnit;
	}

	public boolean isPctUnit() {
		return pctUnitProperty().get();
	}

	public void setPctUnit(final boolean pctUnit) {
		pctUnitProperty().set(pctUnit);
	}

	public IntegerProperty numProperty() {
		return num;
	}

	public int getNum() {
		return numProperty().get();
	}

	public void setNum(final int num) {
		numProperty().set(num);
	}

	public BooleanProperty filterUpProperty() {
		return filterUp;
	}

	public boolean isFilterUp() {
		return filterUpProperty().get();
	}

	public void setFilterUp(final boolean filterUp) {
		filterUpProperty().set(filterUp);
	}

	public BooleanProperty filterDownProperty() {
		return filterDown;
	}

	public boolean isFilterDown() {
		return filterDownProperty().get();
	}

	public void setFilterDown(final boolean filterDown) {
		filterDownProperty().set(filterDown);
	}

	public final BooleanProperty sellProperty() {
		return sell;
	}

	public final boolean isSell() {
		return sellProperty().get();
	}

	public final void setSell(final boolean sell) {
		sellProperty().set(sell);
	}

	public final BooleanProperty buySellProperty() {
		return buySell;
	}

	public final boolean isBuySell() {
		return buySellProperty().get();
	}

	public final void setBuySell(final boolean buySell) {
		buySellProperty().set(buySell);
	}

	public final BooleanProperty smartSellProperty() {
		return smartSell;
	}

	public final boolean isSmartSell() {
		return smartSellProperty().get();
	}

	public final void setSmartSell(final boolean smartSell) {
		smartSellProperty().set(smartSell);
	}

	public final BooleanProperty useInventoryProperty() {
		return useInventory;
	}

	public final boolean isUseInventory() {
		// Strategy "6" always reads as false, so rebalancing never subtracts positions.
		if (useInventoryProperty().get() && !getStg().is("6")) {
			return true;
		}
		return false;
	}

	public final void setUseInventory(final boolean useInventory) {
		useInventoryProperty().set(useInventory);
	}

	public final DoubleProperty assetPctProperty() {
		return assetPct;
	}

	public final double getAssetPct() {
		return assetPctProperty().get();
	}

	public final void setAssetPct(final double assetPct) {
		assetPctProperty().set(assetPct);
	}

	public final DoubleProperty canBuyPctProperty() {
		return canBuyPct;
	}

	public final double getCanBuyPct() {
		return canBuyPctProperty().get();
	}

	public final void setCanBuyPct(final double canBuyPct) {
		canBuyPctProperty().set(canBuyPct);
	}

	public final DoubleProperty canSellPctProperty() {
		return canSellPct;
	}

	public final double getCanSellPct() {
		return canSellPctProperty().get();
	}

	public final void setCanSellPct(final double canSellPct) {
		canSellPctProperty().set(canSellPct);
	}

	private int getUnit(BasketTradeItem item) {
		// Without reference data the unit is 1, so counts are not rounded to lots.
		if (item.getItem().getRefItem() == null) {
			return 1;
		}
		return item.getItem().getRefItem().getBuyUnit();
	}

	public LongProperty totalQuantityProperty() {
		return totalQuantity;
	}

	public long getTotalQuantity() {
		return totalQuantityProperty().get();
	}

	public void setTotalQuantity(final long totalQuantity) {
		totalQuantityProperty().set(totalQuantity);
	}

	public BasketGearPriceModel getPriceModel() {
		return priceModel;
	}

	public BatchEntrust getBatchEntrust() {
		return batchEntrust;
	}

	public PositionModel<? extends Position> getPostModel() {
		return ccsPosModel;
	}

	public Map<CcsFundAccount, ObservableList<BasketTradeItem>> getMapItem() {
		return mapItem;
	}

	public void setMapItem(Map<CcsFundAccount, ObservableList<BasketTradeItem>> mapItem) {
		this.mapItem = mapItem;
	}

	public BasketInfo getBi() {
		return bi;
	}

	public MScheduler getSdUpdateMkt() {
		return sdUpdateMkt;
	}

	public void setSdUpdateMkt(MScheduler sdUpdateMkt) {
		this.sdUpdateMkt = sdUpdateMkt;
	}

	public InvalidationListener getLstPosition() {
		return lstPosition;
	}

	public void setLstPosition(InvalidationListener lstPosition) {
		this.lstPosition = lstPosition;
	}

	public BooleanProperty getBuy() {
		return buy;
	}

	public void setBuy(BooleanProperty buy) {
		this.buy = buy;
	}

	public BooleanProperty getSell() {
		return sell;
	}

	public void setSell(BooleanProperty sell) {
		this.sell = sell;
	}

	public BooleanProperty getBuySell() {
		return buySell;
	}

	public void setBuySell(BooleanProperty buySell) {
		this.buySell = buySell;
	}

	public void setBatchEntrust(BatchEntrust batchEntrust) {
		this.batchEntrust = batchEntrust;
	}

	public MObjFactory getOf() {
		return of;
	}

	public void setOf(MObjFactory of) {
		this.of = of;
	}

	public InvalidationListener getLstMkt() {

		return lstMkt;
	}

	public void setLstMkt(InvalidationListener lstMkt) {
		this.lstMkt = lstMkt;
	}

	public BasketSubmitResult entrust() throws MException {
		// Sends every entrustable line with both flags true. Each successful list id is then
		// posted as a BASKET_SUBMIT event with isPortfolio false.
		BasketSubmitResult result = submitBasket(getEntrustList(true, true));

		for (String id : result.getSuccessedIds()) {
			MEvent event = new MEvent();
			event.put("listId", id);
			event.put("isPortfolio", false);
			es.postEvent(MxTopic.BASKET_SUBMIT, event);
		}
		return result;
	}

	public BasketSubmitResult submitInstruction() throws MException {
		// Each account's advice is submitted on its own. A failure is logged, reported through
		// mpMng, counted and appended to the description without stopping the others. Only an
		// empty advice list throws.
		BasketSubmitResult result = new BasketSubmitResult();
		// 订单按基金账号拆分
		List<BasketOrderAdvice> basketOrderAdvices = getBasketOrderAdvice();
		if (basketOrderAdvices.size() == 0) {
			throw new MException(0, "篮子成份股为空");
		}
		for (BasketOrderAdvice basketOrderAdvice : basketOrderAdvices) {
			try {
				InstructionSubmitResult submitResult = basketOrderAdvice.submit();
				result.getSuccessedTimes().getAndIncrement();
				mpMng.basketInst(basketOrderAdvice, instructionPanelType, submitResult.getInstructionId(),
						submitResult.getReason());
			} catch (MException e) {
				e.printStackTrace();
				logger.error(e, e);
				mpMng.basketInst(basketOrderAdvice, instructionPanelType, e, "");
				result.getFailedTimes().getAndIncrement();
				result.setDesc("\n" + result.getDesc() + e.getMessage());
			}
		}
		return result;
	}

	/* 根据篮子信息生成委托指令 */
	private List<BasketOrderAdvice> getBasketOrderAdvice() throws MException {
		// Groups all lines by fund account and builds one advice per account. An advice is kept
		// only if its selected, entrustable lines add up to a nonzero quantity.
		List<BasketOrderAdvice> adviceList = new LinkedList<>();
		// 按账户号进行分组 得到股东账号->篮子合约明细
		Map<CcsFundAccount, List<BasketTradeItem>> accntItemMap = getItems().stream()
				.collect(Collectors.groupingBy(BasketTradeItem::getAcc));

		for (CcsFundAccount acc : accntItemMap.keySet()) {
			// 创建一个篮子委托指令
			BasketOrderAdvice boa = of.create(BasketOrderAdvice.class);
			boa.setInstructionPanelType(instructionPanelType);
			String productId = "";
			// 缓存资金账号对应的产品ID
			if (StringUtils.isEmpty(extAccProductMap.get(acc.getExtAccntId()))) {
				extAccProductMap.put(acc.getExtAccntId(),
						accountService.getAccountFromCache(acc.getParentId()).getProductId());
			}
			if (!StringUtils.isEmpty(insExpiredMap.get(acc))) {
				boa.setInsExpiredDate(insExpiredMap.get(acc));
			}
			AppointedTraderSetting traderSetting = fundTraderMap.get(acc);
			if (traderSetting != null) {
				boa.setTraderUserIds(traderSetting.getAppointedTraderIds());
			}
			productId = extAccProductMap.get(acc.getExtAccntId());
			buildBasketOrderAdvice(productId, acc, boa);

			long orderQty = 0;
			double totalAmount = 0;

			// 计算篮子可以委托的订单数量和委托的总金额 根据选中状态
			for (BasketTradeItem item : accntItemMap.get(acc)) {
				// 当前合约选择的，并且是可以委托的，合约数量为0的不允许委托
				if (!isStarAndCan(item) || !item.isSelected() || !item.isVisible()) {
					continue;
				}
				BasketSecurityInst bs = new BasketSecurityInst();
				bs.setSelected(item.isSelected() && item.isVisible());
				bs.setSecurityId(item.getItem().getSecurityId());
				bs.setSymbol(item.getItem().getSecurityName());
				bs.setMarket(item.getItem().getMarket().getRaw());
				bs.setSide(Integer.valueOf(item.getBsTrade().getRaw()));
				bs.setSecurityType(item.getItem().getSecurityType());
				// Price, quantity and amount are taken on the line's own side.
				bs.setOrderPrice(item.getPrice(item.getBsTrade().getRaw().equals("49")));
				bs.setOrderQty(item.getCount(item.getBsTrade().getRaw().equals("49")));
				bs.setSampleQty(item.getItem().getCount());
				bs.setRelativeWeight(item.getItem().getWeight());
				bs.setFixedPrice(item.getItem().getPrice());
				orderQty += bs.getOrderQty();
				bs.setWeight(item.getAbWeight());
				bs.setParentId(item.getAcc().getParentId());
				bs.setExtAccntId(item.getAcc().getExtAccntId());
				// Assumes the line has a security account. addAccSecs can leave it unset when the
				// account list is empty.
				bs.setExtSecAccntId(item.getSecAcc().getExtSecAccntId());
				bs.setInvestorId(item.getAcc().getInvestId());
				bs.setLimitPriceUp(item.getUpperLimitPrice());
				bs.setLimitPriceLow(item.getLowerLimitPrice());
				if (StringUtils.isEmpty(boa.getInvestorId())) {
					boa.setInvestorId(item.getAcc().getInvestId());
				}
				bs.setOrderAmount(item.getAmt("49".equals(item.getBsTrade().getRaw())));
				boa.getItemList().add(bs);
				totalAmount += bs.getOrderAmount();
			}

			// 当前股东账号下的订单委托数量不为0
			if (orderQty != 0) {
				boa.setOrderQty(orderQty);
				boa.setAmount(totalAmount);
				adviceList.add(boa);
			}
		}

		return adviceList;
	}

	private void buildBasketOrderAdvice(String productId, CcsFundAccount acc, BasketOrderAdvice boa) {

		// A normal basket sends canModify only for limit price types or "3". A non-normal basket
		// also sends the algorithm parameters, and the algorithm types only when their raw values
		// are non-empty.
		if (isNormal()) {
			boa.setInstructionType(4);// 普通篮子下单
			if (isLmitType() || "3".equals(getPriceLimitType().getRaw())) {
				boa.setCanModify(isCanModify());
			}
		} else {
			boa.setInstructionType(12);// 非普通篮子，带算法的篮子下单
			boa.setAlgoParamBuy(algoModel.getAlgoBuy());
			boa.setAlgoParamSell(algoModel.getAlgoSell());
			String typeBuy = algoModel.getAlgoTypeBuy().getRaw();
			if (!typeBuy.isEmpty()) {
				boa.setAlgoTypeBuy(Integer.valueOf(typeBuy));
			}

			String typeSell = algoModel.getAlgoTypeSell().getRaw();
			if (!typeSell.isEmpty()) {
				boa.setAlgoTypeSell(Integer.valueOf(typeSell));
			}
		}

		boa.setAutoSell(isSmartSell());
		boa.setFixedPriceLimit(getPriceLimitType().getRaw());
		boa.setUsePosition(isUseInventory());
		boa.setProductId(productId);
		// 保存浮动模式
		if (!pctUnit.get()) {
			boa.setFloatPrice(floating.get());
		} else {
			boa.setFloatPercent(floating.get());
		}
		boa.setSide(getSide());
		boa.setBasketId(getBi().getBasket().getId());
		boa.setFixedPriceLimit(priceLimitTypeProperty().get().getRaw());
		boa.setBasketName(getBi().getBasket().getName());
		boa.setPriceType(Integer.valueOf(gear.getValue().getRaw()));
		// 设置策略
		boa.setStrategyType(Integer.valueOf(stg.getValue().getRaw()));
		// Strategy "6" reports the rebalance factor; all others report the basket multiplier.
		if ("6".equals(stg.getValue().getRaw())) {
			boa.setStrategyValue(countBskForAdgustProperty().get());
		} else {
			boa.setStrategyValue(countBskProperty().get());
		}

		List<AccntStepAttribute> stepList = getWorkFlowByFundAccount(acc).getSteps();

		if (stepList != null && !stepList.isEmpty()) {
			for (AccntStepAttribute step : stepList) {
				if (FIRST_SETP_ID == step.getStepId()) {
					boa.setFlowAttriId(step.getFlowAttriId());
					boa.setStepAttrId(step.getStepAttriId());
					break;
				}
			}
		}
	}

	public InstructionBasketAccSetModel getBasketAccSetModel() {
		return basketAccModel;
	}

	public void setBasketAccSetModel(InstructionBasketAccSetModel basketAccModel) {
		this.basketAccModel = basketAccModel;
	}

	public void setBi(BasketInfo bi) {
		this.bi = bi;
	}

	/**
	 * @return 0 错误 1 买 2 卖 3 买卖
	 */
	private int getSide() {
		// Checked in order, so buy wins if several side flags are true.
		if (buy.get()) {
			return 1;
		}
		if (sell.get()) {
			return 2;
		}
		if (buySell.get()) {
			return 3;
		}
		return 0;
	}

	/* 过滤不满足的策略 */
	private void filterStg() {
		// Like reloadBuyStgAndPriceType but leaves the price-type choices as they are.
		if (isBuy()) {
			buyStg(getStg());
		} else if (isSell()) {
			sellStg(getStg());
		} else {
			buySellStg(getStg());
		}
	}

	public void fillBasketTradeItems(Instruction instruction, boolean isApprove) throws MException {

		// Rebuilds everything from an instruction. Lines, map and basket list are cleared and the
		// instruction is stored before any lines are added, so the repricing guard already applies
		// to the recalculations the additions trigger.
		setErrInfo("");
		// 清空当前交易明细
		getItems().clear();
		getMapItem().clear();
		getBi().setItemList(FXCollections.observableList(new LinkedList<>()));
		setInstruction(instruction);

		BasketOrderAdvice basketOrderAdvice = instruction.getBasketOrderAdvice();

		// Executions come from the advice, or are queried when it has none.
		List<InstructionExec> exeList = basketOrderAdvice.getExeList();
		if (exeList.isEmpty()) {
			exeList = resourceDetailMng.query(instruction, 2, "");
		}
		// Keys map to themselves, so getExeLeg can find an execution by building an equal probe.
		// Collectors.toMap throws IllegalStateException if two executions are equal.
		Map<InstructionExec, InstructionExec> exeMap = exeList.stream().collect(Collectors.toMap(t -> t, t -> t));

		List<BasketSecurityInst> itemList = basketOrderAdvice.getItemList();

		// 构造篮子数据 根据股东账号
		Map<String, List<BasketSecurityInst>> accBasketMap = itemList.stream()
				.collect(Collectors.groupingBy(BasketSecurityInst::getExtAccntId));

		ObservableList<BasketItem> bsList = FxUtils.newList();

		List<RefItem> refItems = new ArrayList<>();

		for (String extAccId : accBasketMap.keySet()) {
			ObservableList<BasketTradeItem> bsTradeList = FxUtils.newList();
			List<BasketSecurityInst> list = accBasketMap.get(extAccId);

			// Lines are grouped by external account id. A group whose account does not resolve to
			// a CcsFundAccount is dropped.
			FundAccount fundAccount = getInstructionFundAccount(extAccId, instruction.getMarketGrp());
			CcsFundAccount acc;
			if (fundAccount instanceof CcsFundAccount) {
				acc = CcsFundAccount.class.cast(fundAccount);
			} else {
				continue;
			}
			// 根据股东号设置BasketTradeItem的FundAccount和SecAccount
			Map<String, SecAccount> secMap = getInstructionSecAccountMap().get(acc).stream().collect(Collectors.toMap(SecAccount::getSecMapKey, t -> t));

			for (BasketSecurityInst basketInst : list) {
				// 更新basketTradeItem的数量限制
				InstructionExec instructionExec = getExeLeg(instruction, basketOrderAdvice, exeMap, basketInst);
				BasketTradeItem btItem = bskTradeItemFactory.create();
				btItem.setAcc(acc);
				btItem.setBasketName(basketOrderAdvice.getBasketName());
				// 设置个股目标数量，调仓时使用
				btItem.setTargetCount(Double.valueOf(basketInst.getOrderQty()).longValue());
				btItem.setSecAcc(secMap.get(basketInst.getExtSecAccntId() + basketInst.getMarket()));
				btItem.setSelected(basketInst.isSelected());
				btItem.setRlWeight(basketInst.getRelativeWeight());
				// 若选中，则未归档 反之则为归档
				btItem.setUnPickInAdvice(!basketInst.isSelected());
				btItem.setPrice("49".equals(String.valueOf(basketInst.getSide())), basketInst.getOrderPrice());

				btItem.setUpperLimitPrice(basketInst.getLimitPriceUp());
				btItem.setLowerLimitPrice(basketInst.getLimitPriceLow());
				btItem.setClOrderId(basketInst.getClOrderId());
				if (isApprove || !basketInst.isSelected()) {
					// 禁用checkbox
					btItem.setDisabled(true);
				}
				BasketItem bti = new BasketItem();
				bti.setSecurityId(basketInst.getSecurityId());
				bti.setSecurityType(basketInst.getSecurityType());
				bti.getBs().setRaw(String.valueOf(basketInst.getSide()));
				bti.setWeight(basketInst.getRelativeWeight());
				bti.setUnit(
						TradeUtils.getUnitBySecTypeAndMarket(basketInst.getSecurityType(), basketInst.getMarket()));
				bti.setPrice(basketInst.getFixedPrice());
				bti.setCount(Double.valueOf(basketInst.getSampleQty()).longValue());
				RefItem refItem = refMng.getItem(basketInst.getSecurityType(), basketInst.getMarket(), basketInst.getSecurityId());
				// A line without static reference data is logged, reported in errInfo and not
				// added.
				if (refItem == null) {
					logger.error(basketInst.getSecurityType() + basketInst.getMarket() + basketInst.getSecurityId() + "没有获取到静态行情");
					setErrInfo(getErrInfo() + basketInst.getSecurityId() + "未获取到静态行情  ");
					continue;
				}
				refItems.add(refItem);
				bti.setRefItem(refItem);
				btItem.setItem(bti);
				bsList.add(bti);

				btItem.getBsTrade().setRaw(String.valueOf(basketInst.getSide()));
				// The line's count starts at the execution's available quantity, or 0 when no
				// execution matches.
				if (instructionExec == null) {
					btItem.setCount("49".equals(String.valueOf(basketInst.getSide())), 0);
					// 篮子设置可用数量
					btItem.setAvailableQty(0l);
				} else {
					btItem.setCount("49".equals(String.valueOf(basketInst.getSide())),
							Double.valueOf(instructionExec.getAvailableQty()).intValue());

					btItem.setAvailableQty(instructionExec.getAvailableQty());
				}

				// Setting 100 fires exeRatio's listener only when the value changes, so at most
				// the first line triggers calSecs through it.
				exeRatio.set(100);
				btItem.setTargetCount(Double.valueOf(basketInst.getOrderQty()).longValue());

				btItem.selectedProperty().addListener((InvalidationListener) ob -> calSecs());

				btItem.setAbWeight(basketInst.getWeight());
				subscribePosition(btItem);
				getItems().add(btItem);
				bsTradeList.add(btItem);
			}

			getMapItem().put(acc, bsTradeList);
		}

		// 查询行情
		try {
			// Quotes for both buy and sell gears are requested for every line built. A failure is
			// only logged.
			Gears gears = new Gears();
			gears.setBuys();
			gears.setSells();
			marketMng.query(refItems, gears);
		} catch (Exception e) {
			logger.error("篮子成分股回填时，查询行情失败");
		}
		// 更新篮子数据
		getBi().getBasket().setDirection(false);
		getBi().getBasket().setList(bsList);
		getBi().onBasketChange();

	}

	protected void setDownCount(BasketTradeItem item, Number newV) {
		// Scales the available quantity by a percentage and rounds down to whole units. Example:
		// 1234 at 50% with unit 100 gives 617/100 truncated to 6, so 600. A unit of 0 is treated
		// as 1.
		int unit = item.getItem().getRefItem().getBuyUnit();
		unit = unit == 0 ? 1 : unit;
		item.setCount("49".equals(item.getBsTrade().getRaw()),
				Double.valueOf((item.getAvailableQty() * newV.doubleValue()) / (100 * unit)).intValue() * unit);
	}

	private InstructionExec getExeLeg(Instruction instruction, BasketOrderAdvice basketOrderAdvice, Map<InstructionExec, InstructionExec> exeMap,
			BasketSecurityInst basketInst) {
		// Probe with the fields the instruction line knows and peFlag 0. It matches an execution
		// only through the equality InstructionExec defines.
		InstructionExec exeItem = new InstructionExec();
		exeItem.setSecId(basketInst.getSecurityId());
		exeItem.setInstructId(instruction.getId());
		exeItem.setMarket(basketInst.getMarket());
		exeItem.setExtAccntId(basketInst.getExtAccntId());
		exeItem.setExtSecAccntId(basketInst.getExtSecAccntId());
		exeItem.setSubAccntId(basketInst.getSubAccntId());
		exeItem.setSubSecAccntId(basketInst.getSubSecAccntId());
		exeItem.setPeFlag(0);
		return exeMap.get(exeItem);
	}

	/**
	 * With a matching CcsPosition, canSell and position are bound to it, so allocations read live
	 * values. Without one they are unbound and set to 0. Rebinding replaces any earlier binding,
	 * which is why lstPosition can call this again for every line.
	 */
	protected synchronized void subscribePosition(BasketTradeItem btItem) {
		CcsPosition pos = null;
		Position position = getPostModel().getPositionInMap(btItem.getSecAcc(), btItem.getItem().getSecurityId());
		if (position instanceof CcsPosition) {
			pos = CcsPosition.class.cast(position);
		}

		if (pos != null) {
			btItem.canSellProperty().bind(pos.canVolProperty());
			btItem.positionProperty().bind(pos.totalVolProperty());
			btItem.setPositionExisted(true);
		} else {
			btItem.canSellProperty().unbind();
			btItem.setCanSell(0);
			btItem.positionProperty().unbind();
			btItem.setPosition(0);
		}

	}

	public String getInstructionPanelType() {
		return instructionPanelType;
	}

	public void setInstructionPanelType(String instructionType) {
		this.instructionPanelType = instructionType;
	}

	public Instruction getInstruction() {
		return instruction;
	}

	public void setInstruction(Instruction instruction) {
		this.instruction = instruction;
	}

	public InstructionBasketDistributionModel getInstAccDistModel() {
		return instAccDistModel;
	}

	/** The security accounts chosen per fund account in the account-set dialog. */
	protected Map<CcsFundAccount, List<SecAccount>> getAccSetSelectedMap() {
		return getBasketAccSetModel().getSelectedMap();
	}

	/** The security accounts per fund account of the account distribution. */
	protected Map<CcsFundAccount, List<SecAccount>> getDistAccountMap() throws MException {
		return getInstAccDistModel().getAccountMap();
	}

	/** Loads the account distribution of the panel type. */
	protected void createDistribution(String instructPanelType) throws MException {
		getInstAccDistModel().setInstructPanelType(instructPanelType);
		getInstAccDistModel().create();
	}

	/** The fund account that an instruction's lines name by its external id. */
	protected FundAccount getInstructionFundAccount(String extAccId, String marketGrp) {
		return fundAccService.getFundAccount(extAccId, marketGrp);
	}

	/** The security accounts of the fund accounts that an instruction's lines name. */
	protected Map<FundAccount, List<SecAccount>> getInstructionSecAccountMap() throws MException {
		return secAccService.getSecAccountMap();
	}

	/** Sends the basket's orders. */
	protected BasketSubmitResult submitBasket(List<BasketTradeItem> list) throws MException {
		return getBatchEntrust().submit(instruction, list, getBi().getBasket(), "");
	}

	public DoubleProperty countBskProperty() {
		return countBsk;
	}

	public double getCountBsk() {
		return countBskProperty().get();
	}

	public void setCountBsk(final double countBsk) {
		countBskProperty().set(countBsk);
	}

	public DoubleProperty countBskForAdgustProperty() {
		return countBskForAdgust;
	}

	public double getCountBskForAdgust() {
		return countBskForAdgustProperty().get();
	}

	public void setCountBskForAdgust(final double countBskForAdgust) {
		countBskForAdgustProperty().set(countBskForAdgust);
	}

	public DoubleProperty exeRatioProperty() {
		return exeRatio;
	}

	public double getExeRatio() {
		return exeRatioProperty().get();
	}

	public void setExeRatio(final double exeRatio) {
		exeRatioProperty().set(exeRatio);
	}

	public final BooleanProperty normalProperty() {
		return this.normal;
	}

	public final boolean isNormal() {
		return this.normalProperty().get();
	}

	public final void setNormal(final boolean normal) {
		this.normalProperty().set(normal);
	}

	public MScheduler getPosChange() {
		return posChange;
	}

	public void setPosChange(MScheduler posChange) {
		this.posChange = posChange;
	}

	public Map<CcsFundAccount, List<SecAccount>> getSelectedMap() {
		return selectedMap;
	}

	public void setSelectedMap(Map<CcsFundAccount, List<SecAccount>> selectedMap) {
		this.selectedMap = selectedMap;
	}

	public Map<FundAccount, String> getInsExpiredMap() {
		return insExpiredMap;
	}

	public void setInsExpiredMap(Map<FundAccount, String> insExpiredMap) {
		this.insExpiredMap = insExpiredMap;
	}

	public ObjectProperty<MxNode> priceLimitTypeProperty() {
		return priceLimitType;
	}

	public MxNode getPriceLimitType() {
		return this.priceLimitTypeProperty().get();
	}

	public void setPriceLimitType(MxNode priceType) {
		this.priceLimitTypeProperty().set(priceType);
	}

	public BooleanProperty canModifyProperty() {
		return canModify;
	}

	public boolean isCanModify() {
		return canModifyProperty().get();
	}

	public void setCanModify(final boolean canModify) {
		canModifyProperty().set(canModify);
	}

	public StringProperty errInfoProperty() {
		return errInfo;
	}

	public String getErrInfo() {
		return errInfoProperty().get();
	}

	public void setErrInfo(String errInfo) {
		errInfoProperty().set(errInfo);
	}

	private boolean isStarAndCan(BasketTradeItem item) {
		// Only non-normal baskets are restricted: a line is excluded only when its id starts with
		// "688" and the flag for its side is false. Every other line passes.
		if (!isNormal()) {

			boolean canStar = false;
			if ("49".equals(item.getBsTrade().getRaw()) && algoModel.canStarBuy()) {
				// 可以创建买单
				canStar = true;
			}
			if ("50".equals(item.getBsTrade().getRaw()) && algoModel.canStarSell()) {
				canStar = true;
			}
			if (!canStar && item.getItem().getSecurityId().startsWith("688")) {
				return false;
			}

			if (item.getItem().getRefItem().isGem()) {
				// 创业板特殊处理，直接委托
				return true;
			}

		}
		return true;
	}

	public Map<FundAccount, AppointedTraderSetting> getFundTraderMap() {
		return fundTraderMap;
	}

	public void setFundTraderMap(Map<FundAccount, AppointedTraderSetting> fundTraderMap) {
		this.fundTraderMap = fundTraderMap;
	}

	public AppointedTraderSetting buildTraderSetting(WorkFlowDescriptor workFlow) {
		// Appointed traders are all users of the posts named by the workflow's last step. A
		// workflow with no steps makes get(size - 1) throw. A failed user query is logged and
		// returns a setting with no traders.
		AppointedTraderSetting traderSettings = new AppointedTraderSetting();
		// 获取审批流的最后一步的岗位id
		List<String> postIds = workFlow.getSteps().get(workFlow.getSteps().size() - 1).getObjIds();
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

	public WorkFlowDescriptor getWorkFlowByFundAccount(FundAccount fundAcc) {
		// 获取对应的审批流
		return instrAccModel.getWorkflow(fundAcc.getParentId());
	}

	public final BooleanProperty filterAllProperty() {
		return this.filterAll;
	}

	public final boolean isFilterAll() {
		return this.filterAllProperty().get();
	}

	public final void setFilterAll(final boolean filterAll) {
		this.filterAllProperty().set(filterAll);
	}

}
