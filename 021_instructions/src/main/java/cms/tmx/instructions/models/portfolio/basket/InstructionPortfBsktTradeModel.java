/*
 * Holds the state for trading one basket across the sub fund accounts of the selected portfolios,
 * and turns it into orders. Side flags, strategy, price gear, limit type and filters are JavaFX
 * properties whose listeners, wired in init, funnel into calSecs or into the scheduled price
 * refresh. onPortfolioChange, addAccSecs and removeAccSecs build one BasketTradeItem per basket
 * entry and account, kept both in the flat listItem and per account in mapItem. calSecs schedules
 * work on calChange and then, on the FX thread, reprices, weights (calAbWeight), allocates
 * (calCount) and totals (calTotal) in that order, because each step reads what the one before
 * wrote. entrust submits orders directly, submitInstruction sends one BasketOrderAdvice per
 * portfolio, and fillBasketTradeItems rebuilds the items from an existing instruction.
 */
package cms.tmx.instructions.models.portfolio.basket;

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
import cms.tmx.entity.CcsSubFundAccount;
import cms.tmx.entity.CcsSubSecAccount;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Portfolio;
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
import cms.tmx.instructions.models.basket.BasketAlgoModel;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IPostService;
import cms.tmx.query.current.mng.InstructionExecMng;
import cms.tmx.query.current.models.CcsPortfPositionModel;
import cms.tmx.query.current.models.InstructionAccountModel;
import cms.tmx.query.current.models.InstructionModel;
import cms.tmx.query.current.models.PortfolioAccountModel;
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
import java.util.Iterator;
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

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InstructionPortfBsktTradeModel extends MxModel {

	/**
	 * 基金账户
	 */
	private ObservableList<CcsFundAccount> listAccount = FxUtils.newList();
	/**
	 * 篮子成分
	 */
	protected ObservableList<BasketTradeItem> listItem = FxUtils.newList();
	/**
	 * Per-account view over the same BasketTradeItem objects held in listItem. reloadSecs,
	 * addAccSecs, removeAccSecs and fillBasketTradeItems keep the two in step. calAbWeight and the
	 * per-account allocators (allocateMoney, allocateByPos, allocateByPer) walk this map rather
	 * than listItem, so an item missing here gets no weight or quantity from them.
	 */
	private Map<CcsFundAccount, ObservableList<BasketTradeItem>> mapItem = new HashMap<>(500);

	/**
	 * 是否买
	 */
	private BooleanProperty buy = new SimpleBooleanProperty(true);
	/**
	 * 是否卖
	 */
	private BooleanProperty sell = new SimpleBooleanProperty(false);
	/**
	 * 是否买卖
	 */
	private BooleanProperty buySell = new SimpleBooleanProperty(false);
	/**
	 * 是否能修改
	 */
	private BooleanProperty canModify = new SimpleBooleanProperty(true);

	/**
	 * Price gear choice. init loads it from bsk_handicap with "-1" selected, and initPriceGear
	 * then fixes the offered options. buildBasketOrderAdvice parses its raw value with
	 * Integer.valueOf, so every option has to be numeric.
	 */
	protected ObjectProperty<MxNode> gear = new SimpleObjectProperty<>();
	
	/**
	 * Price limit type. isLmitType treats raw "1", "4" and "5" as limit types. The priceLimitType*
	 * methods rebuild the option set whenever the side changes.
	 */
	protected ObjectProperty<MxNode> priceLimitType = new SimpleObjectProperty<>();
	

	/**
	 * Passed to the gear price model in calPrice. In buildBasketOrderAdvice, pctUnit decides
	 * whether it is sent as the float percent or as the float price.
	 */
	private DoubleProperty floating = new SimpleDoubleProperty();
	

	/**
	 * Quantity strategy. calCount dispatches on its raw value: "1" fixed basket count, "2" money,
	 * "5" sellable %, "6" adjust, and anything else a percentage of account funds. Which options
	 * are offered depends on the side; see buyStg, sellStg and buySellStg.
	 */
	protected ObjectProperty<MxNode> stg = new SimpleObjectProperty<>();

	/**
	 * Number of basket copies used by strategy "1". allocateItemCount multiplies it by each
	 * entry's sample count, and it defaults to 1.
	 */
	private DoubleProperty countBsk = new SimpleDoubleProperty(1);

	// 调仓
	private DoubleProperty countBskForAdgust = new SimpleDoubleProperty(0);
	
	

	/**
	 * 按金额下单时金额
	 */
	private DoubleProperty money = new SimpleDoubleProperty();

	/**
	 * 按账户资产的%汇总金额
	 */
	private DoubleProperty assetPct = new SimpleDoubleProperty();

	/**
	 * 按可买%汇总金额
	 */
	private DoubleProperty canBuyPct = new SimpleDoubleProperty();

	/**
	 * 按持仓%汇总金额
	 */
	private DoubleProperty canSellPct = new SimpleDoubleProperty();

	// 交易金额
	private DoubleProperty amount = new SimpleDoubleProperty();
	// 交易数量
	private LongProperty totalQuantity = new SimpleLongProperty();

	/**
	 * 百分比做为单位（ 默认）
	 */
	private BooleanProperty pctUnit = new SimpleBooleanProperty(true);
	/**
	 * 选中的标的数量
	 */
	private IntegerProperty num = new SimpleIntegerProperty();

	/**
	 * 限制涨停
	 */
	private BooleanProperty filterUp = new SimpleBooleanProperty(false);
	/**
	 * 限制跌停
	 */
	private BooleanProperty filterDown = new SimpleBooleanProperty(false);
	/**
	 * 全选
	 */
	private BooleanProperty filterAll = new SimpleBooleanProperty(false);

	/**
	 * 优先卖出，不足用持仓补齐
	 */
	private BooleanProperty smartSell = new SimpleBooleanProperty(false);
	// 使用持仓余额
	private BooleanProperty useInventory = new SimpleBooleanProperty(false);

	/**
	 * 刷新行情时间
	 */
	private static final int REFRESH_MARKET_INTERVAL = 800;
	/**
	 * Interval given to calChange, the scheduler behind calSecs. REFRESH_MARKET_INTERVAL and
	 * REFRESH_INTERVAL go to sdUpdateMkt and posUpdate in init.
	 */
	private static final int CALCULATE_INTERVAL = 500;
	/**
	 * 刷新篮子成分时间
	 */
	private static final int REFRESH_INTERVAL = 1000;

	// 篮子第一步
	public static final int FIRST_SETP_ID = 1;
	

	/**
	 * False switches to algorithm mode. In that mode calPrice follows isLmitType directly, the
	 * advice gets instruction type 13 with algo parameters, and items with a "688" prefix are
	 * dropped unless algoModel allows that side.
	 */
	private BooleanProperty normal = new SimpleBooleanProperty(true);
	
	 
	/**
	 * Collects one message per basket entry that is skipped for lack of reference data. addAccSecs
	 * and fillBasketTradeItems reset it to empty before adding to it.
	 */
	private StringProperty errInfo = new SimpleStringProperty("");
	// 资产数据
	@Inject
	private CcsPortfPositionModel ccsPosModel;

	/**
	 * Supplies the portfolio → sub fund account → securities account mapping, and portfolio names,
	 * used when building items and advices.
	 */
	@Inject
	private PortfolioAccountModel portfAccntModel;

	@Inject
	private BasketInfo bi;
	/**
	 * Only read for the party id passed to the user lookup in buildTraderSetting.
	 */
	@Inject
	private IBaseApi baseApi;

	/**
	 * Holds the accounts chosen in the account settings dialog. In addAccSecs its selected map
	 * takes precedence over the portfolio's default securities accounts.
	 */
	@Inject
	private InstructionPortfBasketAccSetModel portfolioBsktAccModel;

	@Inject
	private MObjFactory of;
	/**
	 * Computes each item's price from the gear, float and unit in calPrice.
	 */
	@Inject
	private BasketGearPriceModel priceModel;

	/**
	 * Submits the direct orders built in entrust.
	 */
	@Inject
	private BatchEntrust batchEntrust;
	/**
	 * 刷新持仓信息
	 */
	@Inject
	private MScheduler posUpdate;

	/**
	 * 刷新行情信息
	 */
	@Inject
	private MScheduler sdUpdateMkt;

	/**
	 * 延时
	 */
	@Inject
	protected MScheduler calChange;

	/**
	 * Runs the position query off the FX thread in queryPostition.
	 */
	@Inject
	private ExecutorService exe;
	@Inject
	private MEventService es;

	@Inject
	protected IFundAccountService fundAccMng;
	@Inject
	protected IPostService postMng;

	/**
	 * Supplies the approval workflow per portfolio. buildBasketOrderAdvice takes the flow and step
	 * ids of step 1 from it.
	 */
	@Inject
	public InstructionAccountModel instrAccModel;

	@Inject
	protected InstructionModel insModel;

	@Inject
	private IRefDataMng refMng;

	@Inject
	private MessagePromptMng mpMng;

	/**
	 * Panel type raw value, set by the caller. "3" and "4" change how items are cleared, priced
	 * and totalled, and "0" restricts the price limit types to "2". It starts empty, which falls
	 * to the default branch of the switch in calPrice.
	 */
	private String instructionPanelType = "";
	/**
	 * Set by fillBasketTradeItems and passed to the batch submit in entrust.
	 */
	private Instruction instruction;
	@Inject
	protected BasketTradeItemFactory bskTradeItemFactory;

	// 篮子成分完成比例
	private DoubleProperty exeRatio = new SimpleDoubleProperty();
	@Inject
	public BasketAlgoModel algoModel;

	/**
	 * Queried for execution legs in fillBasketTradeItems when the advice carries none.
	 */
	@Inject
	protected InstructionExecMng resourceDetailMng;

	@Inject
	private IMarketDataMng marketMng;

	/**
	 * Expiry value per sub fund account, filled by the caller. Each portfolio's advice takes it
	 * from its included items' accounts for as long as its own expiry is still empty.
	 */
	protected Map<FundAccount, String> insExpiredMap = new HashMap<FundAccount, String>();
	
	/**
	 * Appointed traders per sub fund account. The advice takes the trader ids of every included
	 * item whose account has an entry, so the last matching account wins.
	 */
	protected Map<FundAccount, AppointedTraderSetting> fundTraderMap = new HashMap<FundAccount, AppointedTraderSetting>();

	/**
	 * Held in a field because init registers it through a WeakListChangeListener, which keeps no
	 * strong reference of its own.
	 */
	private ListChangeListener<? super BasketTradeItem> lstnItems = change -> {

		while (change.next()) {

			// Only additions and removals count. Permutation and update changes do not trigger a
			// recalculation, and each add or remove step in one change schedules calSecs again.
			if (change.wasAdded() || change.wasRemoved()) {
				calSecs();
			}
		}
	};

	/**
	 * Basket change listener, held strongly here for the weak registration in init. For panel
	 * types "3" and "4" the existing items are kept and only recalculated. Any other panel type
	 * refreshes the strategy options for the current side and rebuilds every item through
	 * reloadSecs.
	 */
	private InvalidationListener lstnBi = ob -> {

		if ("3".equals(instructionPanelType) || "4".equals(instructionPanelType)) {
			calSecs();
		} else {
			filterStg();
			// 计算篮子成份数量
			reloadSecs();
		}

	}; 

	/**
	 * Market data listener, held in a field because init registers it weakly. The work is
	 * scheduled on sdUpdateMkt and then moved to the FX thread with Platform.runLater, since it
	 * writes item properties that the UI observes.
	 */
	private InvalidationListener lstMkt = ob -> {

		// 取得最新行情价格后，重新计算金额
		getSdUpdateMkt().schedule(event -> {

			// 如果篮子为空，无需刷新
			if (getItems().isEmpty()) {
				// With no items the whole pass is skipped, including the getBi().calInfo() call.
				return;
			}

			// 切换到jfx线程
			Platform.runLater(() -> {

				long begin = System.currentTimeMillis();
				// 根据行情，禁用或反选成份
				onFilterMktChange();
				// Panel type "4" with price limit type "2" keeps the existing prices. Every other
				// combination reprices the selected items first, because calCount and calTotal
				// read those prices.
				if (!("4".equals(getInstructionPanelType()) && "2".equals(getPriceLimitType().getRaw()))) {
					for (BasketTradeItem item : getItems()) {
						if (item.isSelected()) {
							calPrice(item);
						}
					}
				}
				// 刷新成分数量
				if (!getStg().is("1")) {
					// Strategy "1" quantities come only from the basket count, so a market tick
					// reallocates only for strategies that derive quantity from prices or
					// positions.
					calCount();
				}
				// 刷新金额汇总
				calTotal();

				getBi().calInfo();
				logger.info("行情变动触发刷新耗时：" + (System.currentTimeMillis() - begin));

			});
		});
	};

	/**
	 * Reentrancy guard shared by lstn and onFilterAllChange. When lstn sets filterAll,
	 * onFilterAllChange sees flag false and returns, so the select-all pass does not overwrite
	 * single selections. While onFilterAllChange is changing selections, lstn skips in the same
	 * way.
	 */
	private boolean flag = true;

	/**
	 * Keeps filterAll in line with item selection when attached to items' selected properties.
	 * Unchecking any item clears filterAll. Checking one sets it once every item is either
	 * selected or excluded by a stop or an active limit filter.
	 */
	public ChangeListener<Boolean> lstn = (obv, old, now) -> {

		if (flag) {

			flag = false;
			if (!now && isFilterAll()) {
				setFilterAll(false);
			}

			// These counts are taken over all items, visible or not, and the filtered views are
			// rebuilt on each call.
			int select = getSelectedList().size();
			int up = getUpList().size();
			int down = getDownList().size();
			int stop = getStopList().size();

			if (now) {

				// Example: 10 items, 7 selected after this check, 2 stopped and 1 at limit up.
				// With filterUp on, 10 == 7 + 1 + 2, so filterAll turns true.
				if (isFilterUp() && listItem.size() == select + up + stop) {
					setFilterAll(true);
				} else if (isFilterDown() && listItem.size() == select + down + stop) {
					setFilterAll(true);
				} else if (isFilterUp() && isFilterDown() && listItem.size() == select + up + down + stop) {
					setFilterAll(true);
				} else if (listItem.size() == select + stop) {
					setFilterAll(true);
				}
			}
			flag = true;
		}
	};

	/**
	 * Position map listener, held strongly for the weak registration in init. It rebinds every
	 * item to its current position object at once, then schedules calSecs on posUpdate so
	 * quantities follow the new holdings.
	 */
	private InvalidationListener lstPosition = ob -> {

		// 监听持仓资产变动
		for (BasketTradeItem item : getItems()) {
			subscribePosition(item);
		}

		getPosUpdate().schedule(event -> calSecs());

	};

	/**
	 * Defaults (strategy "1", gear "-1", price limit type "2") are assigned before any listener is
	 * added, so these first assignments trigger no recalculation.
	 */
	@PostConstruct
	public void init() {

		// 初始化策略类型
		MxNode node = MxNodeFactory.createNew("basket_strategy_type", "1");
		stgProperty().set(node);

		// 价格档位
		node = of.create(MxNode.class).load("bsk_handicap", "-1");
		// initPriceGear replaces the options loaded from bsk_handicap before the node is put on
		// the property.
		initPriceGear(node);
		gearProperty().set(node);
		
		// 限价类型
		node = MxNodeFactory.createNew("basket_price_type", "2");
		priceLimitTypeProperty().set(node);

		// onBsChange ignores a flag turning false, so a side switch reloads options only for the
		// flag that became true.
		buyProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> {
			onBsChange(newV);

		});

		sellProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> {
			onBsChange(newV);

		});
		buySellProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> {
			onBsChange(newV);
		});

		// 禁用或反选成份
		filterUpProperty().addListener((InvalidationListener) ob -> {

			// Re-applies only the up-limit rule; see checkItemDisable with the "basket_filter_up"
			// flag.
			onFilterChange("basket_filter_up");
		});

		filterDownProperty().addListener((InvalidationListener) ob -> {

			onFilterChange("basket_filter_down");
		});

		filterAllProperty().addListener((InvalidationListener) ob -> {

			onFilterAllChange();
		});

		// Gear, float and unit changes go through onPriceChange, which also discards manual price
		// edits.
		gearProperty().addListener((InvalidationListener) data -> {
			onPriceChange();
		});

		floatingProperty().addListener((InvalidationListener) data -> {
			onPriceChange();
		});

		pctUnitProperty().addListener((InvalidationListener) ob -> {
			onPriceChange();
		});
		
		// 监听篮子份数数量 计算成分数量
		countBskProperty().addListener((InvalidationListener) data -> {
			// Every input of quantity allocation (count, money, the three percentages, strategy,
			// limit type) ends in calSecs.
			calSecs();
		});
		
		// Changing the adjust count rebuilds all items rather than only recalculating. This resets
		// each item's side through isBuyItem before allocateByPosAdjust sets it again.
		countBskForAdgustProperty().addListener((InvalidationListener) data -> {
			reloadSecs();
		});

		moneyProperty().addListener((InvalidationListener) data -> {
			calSecs();
		});

		assetPctProperty().addListener((InvalidationListener) data -> {
			calSecs();
		});

		canBuyPctProperty().addListener((InvalidationListener) data -> {
			calSecs();
		});

		canSellPctProperty().addListener((InvalidationListener) data -> {
			calSecs();
		});

		stgProperty().addListener((InvalidationListener) data -> {
			calSecs();
		});

		// 订阅所有价格变动
		
		priceLimitTypeProperty().addListener((InvalidationListener) data -> {
			
			calSecs();
		});	
		
		 
		// Smart sell and inventory use adjust existing counts first; see onSmartSellChange and
		// onUseInventoryChange.
		smartSellProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> {
			onSmartSellChange(newV);

		});
		
		useInventoryProperty().addListener((ChangeListener<Boolean>) (ob, old, newV) -> {

			onUseInventoryChange(newV);
		});

		// 监听篮子变动
		getBi().changedProperty().addListener(new WeakInvalidationListener(lstnBi));

		// 监听行情变动
		getBi().mktChangedProperty().addListener(new WeakInvalidationListener(getLstMkt()));

		// 持仓资产变动
		getPosUpdate().setInterval(REFRESH_INTERVAL);
		// 持仓行情变动
		getSdUpdateMkt().setInterval(REFRESH_MARKET_INTERVAL);
		// Only here do the three schedulers get their intervals: calChange drives calSecs,
		// sdUpdateMkt the price refresh, and posUpdate the position refresh.
		calChange.setInterval(CALCULATE_INTERVAL);

		// 侦听成分集合变动
		getItems().addListener(new WeakListChangeListener<>(lstnItems));

		// 订阅头寸变动
		getPostModel().mapChangeProProperty().addListener(new WeakInvalidationListener(getLstPosition()));
 
		// fillBasketTradeItems sets exeRatio to 100. Only the first refill changes it from 0 and
		// so triggers calSecs here, because a ChangeListener fires only on a different value.
		exeRatioProperty().addListener((ChangeListener<Number>)(ob,old,newV)->{
			
			calSecs();
		});
		
		// Called after every listener has been registered.
		getPostModel().initQuery();

	}
	/**
	 * Refreshes only the strategy options for the current side and leaves the price limit type as
	 * it is, unlike reloadBuyStgAndPriceType. When neither buy nor sell is set, the buy-and-sell
	 * options are used.
	 */
	private void filterStg() {
		
		
		if (isBuy()) {
			
			buyStg(getStg());

		} else if (isSell()) {
			sellStg(getStg());

		} else {
			
			buySellStg(getStg());
			
		}
	}

	/**
	 * Clears every item's manual-modify flag first, so that calPrice overwrites hand-edited
	 * prices. It then runs the same reprice, reallocate and total sequence as lstMkt, but without
	 * the market filter pass and without calInfo.
	 */
	private void onPriceChange() {

		clearManualModifyFlag();

		// 计算价格
		getSdUpdateMkt().schedule(event -> {

			Platform.runLater(() -> {

				long begin = System.currentTimeMillis();

				if (!("4".equals(getInstructionPanelType()) && "2".equals(getPriceLimitType().getRaw()))) {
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
				logger.info("价格变动触发刷新耗时：" + (System.currentTimeMillis() - begin));
			});
		});
	}

	public void onSecAccChange() {

	}

	/**
	 * Re-applies the up or down limit filter to every item. With one of these flags, only items
	 * currently at the matching limit change; see checkItemDisable.
	 */
	public void onFilterChange(String filterFlag) {

		for (BasketTradeItem item : getItems()) {

			checkItemDisable(item, filterFlag);
		}
	}

	/**
	 * Runs on every market refresh before repricing, so stops and limits reported by the latest
	 * market data decide selection.
	 */
	public void onFilterMktChange() {

		for (BasketTradeItem item : getItems()) {

			checkMktItemDisable(item);
		}
	}

	/**
	 * Applies filterAll to every visible item. The flag guard makes this return when lstn set
	 * filterAll itself, and it keeps lstn from reacting while selections change here.
	 */
	public void onFilterAllChange() {

		if (flag) {
			flag = false;
		} else {
			return;
		}
		for (BasketTradeItem item : getItems()) {

			if (!item.isVisible()) {
				continue;
			}
			checkAllItemDisable(item);
		}
		flag = true;
	}

	/**
	 * 行情变动时的篮子成份过滤
	 * 
	 * @param item
	 */
	protected void checkMktItemDisable(BasketTradeItem item) {

		// Market-refresh rule for one item. A stopped item is unselected and disabled. An item at
		// either limit keeps its current state. Any other item returns to its manual selection and
		// is enabled again. Items without market data are left untouched.
		BasketItem info = item.getItem();

		if (info == null || info.getMktItem() == null) {
			return;
		}

		// 停牌
		if (info.getMktItem().getStop().getValue()) {

			item.setSelected(false);
			item.setDisabled(true);

			if (!item.isManuallySelected()) {

				item.setSelected(false);
			}
			return;
		}

		// 涨停跌停不用改
		if (info.getMktItem().getLimitUp().getValue() || info.getMktItem().getLimitDown().getValue()) {

			return;
		}

		// 恢复默认勾选
		item.setSelected(item.isManuallySelected());
		item.setDisable(false);

	}

	/**
	 * Select-all rule for one item. Stopped items stay off and disabled. A limit-up or limit-down
	 * item follows filterAll only while that limit's filter is off. Other items follow filterAll
	 * and also store it as their manual selection, so later market refreshes restore it.
	 */
	protected void checkAllItemDisable(BasketTradeItem item) {

		boolean all = isFilterAll();
		BasketItem info = item.getItem();

		if (info == null || info.getMktItem() == null) {
			return;
		}

		// 停牌
		if (info.getMktItem().getStop().getValue()) {

			item.setSelected(false);
			item.setDisabled(true);

			if (!item.isManuallySelected()) {

				item.setSelected(false);
			}
			return;
		}
		if (info.getMktItem().getLimitUp().getValue()) {
			if (isFilterUp()) {
				return;
			}
			item.setDisabled(false);
			item.setSelected(all);
			return;
			

		}

		if (info.getMktItem().getLimitDown().getValue()) {
			if (isFilterDown()) {
				return;
			}
			item.setDisabled(false);
			item.setSelected(all);
			return;
		}

		item.setSelected(all);
		item.setManuallySelected(all);

	}

	/**
	 * Returns a live FilteredList view of the items. lstn only reads its size, which reflects the
	 * current items and market flags at that moment.
	 */
	public ObservableList<BasketTradeItem> getStopList() {

		return getItems().filtered(pd -> {

			return pd.getItem() != null && pd.getItem().getMktItem() != null
					&& pd.getItem().getMktItem().getStop().getValue();
		});

	}

	public ObservableList<BasketTradeItem> getUpList() {

		return getItems().filtered(pd -> {

			return pd.getItem() != null && pd.getItem().getMktItem() != null
					&& pd.getItem().getMktItem().getLimitUp().getValue();
		});

	}

	public ObservableList<BasketTradeItem> getDownList() {

		return getItems().filtered(pd -> {

			return pd.getItem() != null && pd.getItem().getMktItem() != null
					&& pd.getItem().getMktItem().getLimitDown().getValue();
		});

	}

	/**
	 * Drops every item and rebuilds them for each account in getAccList. Clearing mapItem first is
	 * required, because addAccSecs skips any account that still has a non-empty entry.
	 */
	protected void reloadSecs() {

		getMapItem().clear();
		getItems().clear();

		for (CcsFundAccount acc : getAccList()) {

			addAccSecs(acc);
		}
	}

	/**
	 * Builds this account's items from getBi().getItemShowList() and schedules a recalculation.
	 * Only CcsSubFundAccount accounts are handled. An account that already holds items is skipped,
	 * so a second call for the same account adds nothing.
	 */
	public void addAccSecs(CcsFundAccount acc) {
		// errInfo is reset on each call, so after a loop over several accounts it describes the
		// last account processed.
		setErrInfo("");
		if (!(acc instanceof CcsSubFundAccount)) {
			return;
		}

		CcsSubFundAccount subAcc = CcsSubFundAccount.class.cast(acc);

		// 使用临时变量缓存，避免性能低
		List<BasketTradeItem> listTmp = new LinkedList<>();

		if (getBi().getItemShowList() == null) {
			return;
		}

		// 防止重复
		if (getMapItem().get(acc) != null && !getMapItem().get(acc).isEmpty()) {
			return;
		}

		for (BasketItem info : getBi().getItemShowList()) {
			// An entry without reference data gets no item; its id and name are appended to
			// errInfo instead.
			if (info.getRefItem() == null) {
				setErrInfo(getErrInfo() + info.getSecurityId() + info.getSecurityName() + "未获取到静态行情 ");
				continue;
			}

			BasketTradeItem item = bskTradeItemFactory.create();
			item.setBasketName(getBi().getBasket().getName());
			item.setAcc(acc);

			// 股票账户
			ObservableList<SecAccount> secList = null;

			// Securities accounts chosen in the settings dialog take precedence. Otherwise the
			// portfolio's default mapping is used, unless this account's portfolio is itself one
			// of the dialog-selected portfolios; in that case secList stays null.
			List<SecAccount> selectList = getPortfolioBsktAccModel().getSelectedMap().get(acc);
			if (getPortfolioBsktAccModel().getSelectedMap() != null && selectList != null) {
				secList = FXCollections.observableList(selectList);
			}

			// 无股票账户时静默弹出
			if (secList == null) {
				// 非弹出配置账户 去除选中的投资组合
				if (!getPortfolioBsktAccModel().getSelectedPortfolioList().isEmpty()) {

					boolean newPortfolio = true;
					for (Portfolio portfolio : getPortfolioBsktAccModel().getSelectedPortfolioList()) {
						if (portfolio.getId().equals(subAcc.getPortfolioId())) {
							newPortfolio = false;
							break;
						}
					}

					if (newPortfolio) {
						CcsSubFundAccount subFundAcc = CcsSubFundAccount.class.cast(acc);
						Map<CcsFundAccount, List<SecAccount>> map = portfAccntModel
								.getMap(subFundAcc.getPortfolioId());
						secList = map.get(subFundAcc) == null ? null : FXCollections.observableList(map.get(subFundAcc));
					}

				} else {
					CcsSubFundAccount subFundAcc = CcsSubFundAccount.class.cast(acc);

					Map<CcsFundAccount, List<SecAccount>> map = portfAccntModel.getMap(subFundAcc.getPortfolioId());
					secList = map.get(subFundAcc) == null ? null : FXCollections.observableList(map.get(subFundAcc));
				}
			}

			// 如果存在对应交易所的股票账户
			if (secList != null && !secList.isEmpty()) {
				// Picks the first securities account whose exchange raw value matches the entry's
				// market. An entry with no match on that exchange is skipped entirely.
				List<SecAccount> validSecs = secList
						.filtered(fd -> fd.getExchange().getRaw().equals(info.getMarket().getRaw()));

				if (validSecs.isEmpty()) {
					continue;
				}
				item.setSecAcc(validSecs.get(0));
			}
			item.setItem(info);

			// 篮子里的权重
			item.setRlWeight(info.getWeight());
			// The side is fixed here through isBuyItem. In buy-and-sell mode, allocateByPosAdjust
			// may flip it later.
			item.getBsTrade().setRaw(isBuyItem(item) ? "49" : "50");

			// Only items that have a securities account are put into the lists.
			if (item.getSecAcc() != null) {
				listTmp.add(item);
			}

			checkItemDisable(item, "");

			// 订阅持仓变动
			subscribePosition(item);

			// 监听勾选变动
			item.selectedProperty().addListener((InvalidationListener) ob -> {
				// Each item's selection change schedules calSecs. The listener stays attached for
				// the item's lifetime.
				calSecs();
			});

		}

		getItems().addAll(listTmp);
		// The mapItem entry wraps listTmp, so it holds the same objects that were just added to
		// listItem.
		getMapItem().put(acc, FXCollections.observableList(listTmp));

		// 主动调用
		calSecs();
	}

	/**
	 * Removes this account's items from listItem and drops its mapItem entry. An account without
	 * items is ignored. The account itself stays in getAccList; callers remove it separately.
	 */
	public void removeAccSecs(CcsFundAccount acc) {

		List<BasketTradeItem> accItemList = getMapItem().get(acc);
		if (accItemList != null) {
			getItems().removeAll(accItemList);

			getMapItem().remove(acc);
		}

	}

	private void queryPostition() {

		// The query runs on the injected executor; its results reach the items through
		// lstPosition.
		exe.execute(() -> getPostModel().query());

	}

	/**
	 * Does nothing under strategy "6". Turning it on re-runs setEntrustCount on buy items with
	 * their current buy counts, then calCount and calTotal; calSpecialCount inside calCount is
	 * where the held position is subtracted. Turning it off recomputes everything through calSecs.
	 */
	private void onUseInventoryChange(boolean newV) {

		if (getStg().is("6")) {
			return;
		}

		if (newV) {

			for (BasketTradeItem item : getItems().filtered(pd -> pd.getBsTrade().getRaw().equals("49"))) {
				setEntrustCount(item, item.getBuyCount());
			}

			calCount();
			calTotal();
		} else {
			calSecs();
		}

	}

	/**
	 * Turning it on re-applies setEntrustCount to sell items with their current sell counts.
	 * calSpecialCount then caps each one at canSell. Turning it off recomputes everything through
	 * calSecs.
	 */
	private void onSmartSellChange(boolean newV) {

		if (newV) {

			for (BasketTradeItem item : getItems().filtered(pd -> pd.getBsTrade().getRaw().equals("50"))) {
				setEntrustCount(item, item.getSellCount());
			}

			calCount();
			calTotal();
		} else {

			calSecs();
		}

	}

	/**
	 * Refreshes accounts, positions and the basket. Each refresh reaches this model through the
	 * listeners registered in init.
	 */
	public void refresh() {

		// 刷新账户信息
		fundAccMng.queryFundAccountList();

		// 刷新持仓
		queryPostition();

		// 刷新篮子
		bi.refresh();
	}
 
	/**
	 * Central recalculation, scheduled on calChange and run on the FX thread. The order matters:
	 * clear items, reprice the selected visible ones, calAbWeight (needs the selection), calCount
	 * (allocateMoney reads abWeight and price), calTotal (reads counts), then changed().
	 */
	public void calSecs() {

		calChange.schedule(event -> {

			// 切换到jfx线程
			Platform.runLater(() -> {

				long b = System.currentTimeMillis();
				if (!("4".equals(getInstructionPanelType()) && "2".equals(getPriceLimitType().getRaw()))) {
					for (BasketTradeItem item : getItems()) {
						// Panel types "3" and "4" clear items with false, others with true. Panel
						// "4" with price limit type "2" skips both clearing and repricing.
						item.clear("4".equals(getInstructionPanelType()) || "3".equals(getInstructionPanelType()) ? false : true);
						if (item.isSelected() && item.isVisible()) {
							calPrice(item);
						}
					}
				}

				calAbWeight();
				// 刷新成分数量
				calCount();
				// 刷新金额汇总
				calTotal();
				changed();
				logger.info("篮子权重及数量计算耗时：" + (System.currentTimeMillis() - b));

			});
		});

	}

	/**
	 * Added portfolios that are already chosen in the settings dialog get the dialog's accounts
	 * through resetDialogSetAccnt; others get one default account from pickDefaultFundAccnt. A
	 * removed portfolio loses every mapped account together with its items.
	 */
	public void onPortfolioChange(ListChangeListener.Change<? extends Portfolio> change) {

		while (change.next()) {
			if (change.wasAdded()) {
				change.getAddedSubList().forEach(each -> {

					if (!getPortfolioBsktAccModel().getSelectedPortfolioList().isEmpty()) {
						boolean newPortfolio = true;

						for (Portfolio portfolio : getPortfolioBsktAccModel().getSelectedPortfolioList()) {
							if (portfolio.getId().equals(each.getId())) {
								newPortfolio = false;
								break;
							}
						}

						// 投资组合新增
						if (newPortfolio) {
							pickDefaultFundAccnt(each);
						} else {
							resetDialogSetAccnt(each);
						}
					} else {
						pickDefaultFundAccnt(each);
					}
				});
			}

			if (change.wasRemoved()) {
				change.getRemoved().forEach(each -> {
					// 删除账户
					Map<CcsFundAccount, List<SecAccount>> accntMap = portfAccntModel.getMap(each);

					accntMap.keySet().forEach(subFundAccnt -> {
						getAccList().remove(subFundAccnt);
						removeAccSecs(subFundAccnt);
					});
				});
			}
		}
	}

	/**
	 * Adds every dialog-selected sub account that belongs to this portfolio, together with its
	 * items.
	 */
	private void resetDialogSetAccnt(Portfolio each) {

		getPortfolioBsktAccModel().getSelectedMap().keySet().forEach(subAccnt -> {
			if (subAccnt instanceof CcsSubFundAccount) {
				CcsSubFundAccount subAcc = CcsSubFundAccount.class.cast(subAccnt);

				// 如果该投资组合的账户中 有选中账户，默认后台选中
				if (subAcc.getPortfolioId().equals(each.getId())) {
					addAcc(subAccnt);

					addAccSecs(subAccnt);
				}
			}
		});

	}

	/**
	 * Adds only the first account, in the iteration order of the returned map, that has at least
	 * one securities account. After that the first flag turns the rest of the loop into a no-op.
	 */
	private void pickDefaultFundAccnt(Portfolio each) {
		Map<CcsFundAccount, List<SecAccount>> accntMap = portfAccntModel.getMap(each);

		boolean first = true;

		for (CcsFundAccount accnt : accntMap.keySet()) {
			if (first) {
				// 优先判断股票账户
				CcsSubFundAccount subFundAcc = CcsSubFundAccount.class.cast(accnt);

				Map<CcsFundAccount, List<SecAccount>> map = portfAccntModel.getMap(subFundAcc.getPortfolioId());
				List<SecAccount> list = FXCollections.observableList(map.get(subFundAcc));

				// 该基金子账户无股票账户则过滤
				if (list != null && !list.isEmpty()) {
					addAcc(accnt);

					addAccSecs(accnt);
					first = false;
				}

			}
		}
	}

	/**
	 * Keeps getAccList free of duplicates, since reloadSecs and the allocators visit each entry
	 * once per pass.
	 */
	private void addAcc(CcsFundAccount subAccnt) {

		if (!getAccList().contains(subAccnt)) {
			getAccList().add(subAccnt);
		}
	}

	/**
	 * 根据篮子权重计算
	 */
	private void calAbWeight() {

		// Per account, converts each selected visible item's basket weight into a percentage of
		// the summed weight of selected visible items on the same side, rounded to 4 places.
		// Example: buy weights 2 and 6 give 25.0 and 75.0. Unselected items get 0, and a side
		// whose total weight is 0 gives all its items 0.
		getMapItem().values().forEach(each -> {

			double undefineWeight = 0;
			double buyWeight = 0;
			double sellWeight = 0;

			for (BasketTradeItem item : each.filtered(pd -> pd.isSelected() && pd.isVisible())) {

				double weight = item.getItem().getWeight();

				// Items whose side raw value is neither "49" nor "50" are weighted only among
				// themselves.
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

					if (buyWeight == 0) {
						item.setAbWeight(0);
						continue;
					}
					item.setAbWeight(
							item.isSelected() ? DecimalUtils.getValueByScale(weight / buyWeight * 100, 4) : 0);

					continue;

				case "50":
					if (sellWeight == 0) {
						item.setAbWeight(0);
						continue;
					}
					item.setAbWeight(
							item.isSelected() ? DecimalUtils.getValueByScale(weight / sellWeight * 100, 4) : 0);

					continue;

				default:
					break;
				}

				if (undefineWeight == 0) {

					item.setAbWeight(0);
					continue;
				}
				item.setAbWeight(item.isSelected() ? DecimalUtils.getValueByScale(weight / undefineWeight * 100, 4) : 0);

			}
		});
	}

	private void clearManualModifyFlag() {

		for (BasketTradeItem basketTradeItem : getItems()) {

			basketTradeItem.setManualModify(false);
		}
	}

	/**
	 * Manually edited prices are left alone. In normal mode, panel "0" and unknown panel types
	 * never treat the price as a limit. Panels "1"–"3" follow isLmitType. Panel "4" writes the
	 * order price, capped at the limit prices when isLmitType holds. In algorithm mode isLmitType
	 * alone decides.
	 */
	private void calPrice(BasketTradeItem item) {

		if (item.isManualModify()) {
			return;
		}

		double price = getPriceModel().getPrice(item, getGear(), getFloating(), isPctUnit());

		boolean isLmt = false;
		boolean checkLmt = false;
		 
		if (isNormal()) {

			switch (getInstructionPanelType()) {

			case "0":
				isLmt = false;
				break;
			case "1":
			case "2":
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


	/**
	 * For a limit type, the computed price becomes the item's upper limit (buy) or lower limit
	 * (sell), except on panels "3" and "4". Otherwise it becomes the order price, clamped when
	 * checkLmt is set. Example: a buy at 10.5 with upper limit 10.2 under checkLmt stores 10.2. In
	 * buy-and-sell mode the item's own side picks the branch.
	 */
	private void setPriceBuyLmtType(BasketTradeItem item, double price, boolean isLmt, boolean checkLmt) {
		
		item.setIsLmt(isLmt);

		// 涨跌停价格不为按百分比计算的价格
		boolean updateLimitPrice = !"4".equals(getInstructionPanelType()) && !"3".equals(getInstructionPanelType());
		if (isBuy()) {
			if(isLmt) {
				if(updateLimitPrice) { // 类型3、4不修改涨跌停价格
					item.setUpperLimitPrice(price);
				}
			}else {
				if(checkLmt) { // 限市价，不能超过涨跌停
					item.setBuyPrice(price > item.getUpperLimitPrice() ? item.getUpperLimitPrice() : price);
				}else {
					item.setBuyPrice(price);
				}
			}
		} else if (isSell()) {

			if(isLmt) {
				if(updateLimitPrice) {
					item.setLowerLimitPrice(price);
				}
			}else {
				if(checkLmt) {
					item.setSellPrice(price > item.getLowerLimitPrice() ? price : item.getLowerLimitPrice());
				}else {
					item.setSellPrice(price);
				}
			}
		} else {
			if (item.getBsTrade().getRaw().equals("49")) {
				if(isLmt) {
					if(updateLimitPrice) {
						item.setUpperLimitPrice(price);
					}
				}else {
					if(checkLmt) {
						item.setBuyPrice(price > item.getUpperLimitPrice() ? item.getUpperLimitPrice() : price);
					}else {
						item.setBuyPrice(price);
					}
				}
			} else {
				if(isLmt) {
					if(updateLimitPrice) {
						item.setLowerLimitPrice(price);
					}
				}else {
					if(checkLmt) {
						item.setSellPrice(price > item.getLowerLimitPrice() ? price : item.getLowerLimitPrice());
					}else {
						item.setSellPrice(price);
					}
				}
			}
		}
		
	}

	
	/**
	 * Raw "1", "4" and "5" are limit types. "2", "3" and any other value, including empty, are
	 * not.
	 */
	private boolean isLmitType() {
		if (!"1".equals(getPriceLimitType().getRaw()) 
				&& !"4".equals(getPriceLimitType().getRaw())
				&& !"5".equals(getPriceLimitType().getRaw())) {

			return false;
		} 
		
		return true;
	}

	/**
	 * Sums amount and quantity over selected visible items, and counts distinct securities with a
	 * positive quantity. Panel "4" in algorithm mode values each item at the last price, falling
	 * back to the close price and then the limit price. Example: last 0, close 8.0, count 1000,
	 * unit weight 1 gives 8000.
	 */
	private void calTotal() {

		// 股票数量
		Set<String> setSecs = new HashSet<>();
		double total = 0;
		long totalQty = 0;

		for (BasketTradeItem item : getItems().filtered(i -> i.isSelected() && i.isVisible())) {
			// In buy-and-sell mode each item's own side decides which count and price are read.
			boolean isBuy = isBuySell() ? item.getBsTrade().getRaw().equals("49") : isBuy();

			if ("4".equals(getInstructionPanelType())) {

				if (isNormal()) {
					total += item.getAmt(isBuy);
				} else {
					double prc = item.getLmtPrice(isBuy);

					if (item.getItem().getMktItem() != null) {
						if (item.getItem().getMktItem().getNowPrice() > 0) {

							prc = item.getItem().getMktItem().getNowPrice();

						} else if (item.getItem().getMktItem().getClosePrice() > 0) {

							prc = item.getItem().getMktItem().getClosePrice();
						}
					}

					total += prc * item.getCount(isBuy) * item.getUnitWeight();
				}
			} else {
				
				// On other panels, limit types total the limit-price amount and all other types
				// total the order-price amount.
				if(isLmitType()) {

					total += item.getLmtAmt(isBuy);
					
				}else {
					
					total += item.getAmt(isBuy);
				}
			}
			totalQty += item.getCount(isBuy);

			// 交易数量大于0
			if (item.getCount(isBuy) > 0) {
				// Distinct by security id, so a security traded by two accounts counts once in
				// num.
				setSecs.add(item.getItem().getSecurityId());
			}
		}
		setAmount(total);
		setNum(setSecs.size());
		setTotalQuantity(totalQty);
	
	}

	/**
	 * Allocates raw quantities for the current strategy, then lets calSpecialCount apply
	 * positions, smart sell and lot rounding. The allocator has to run first, because
	 * calSpecialCount reads the counts it wrote.
	 */
	protected void calCount() {

		// 份数档死
		if (getStg().is("1")) {
			allocateCount();
		}
		// 按金额下单
		else if (getStg().is("2")) {
			allocateMoney();
		}
		// 可卖 %
		else if (getStg().is("5")) {
			allocateByPos();
		}
		// 调仓
		else if (getStg().is("6")) {
			allocateByPosAdjust();
		}
		else {
			allocateByPer();
		}

		// 设置篮子成分份数
		calSpecialCount();
	}

	/**
	 * Post-processing for each selected visible item. Buying subtracts the held position when
	 * useInventory applies, rounds to the lot and clamps at 0. Selling caps at canSell under
	 * smartSell and rounds to the lot unless the count equals canSell. Example: canSell 350, count
	 * 500, smartSell → 350, which is not rounded. availableQty and targetCount get the final
	 * value.
	 */
	private void calSpecialCount() {

		for (BasketTradeItem item : getItems().filtered(item -> item.isSelected() && item.isVisible())) {

			// 可卖%
			double per = getCanSellPct() / 100.0;

			// This count is read for the overall side; in buy-and-sell mode it is read again per
			// item below.
			long count = item.getCount(isBuy());

			// 按照买卖方向
			if (isBuy()) {

				if (isUseInventory()) {
					// Example: count 1000, position 300, lot 100 gives 700.
					count = count - (long) item.getPosition();
				}

				// 成分买入份数向下取整
				count = MathUtils.calCount(count, getUnit(item));
				count = count < 0 ? 0 : count;
				item.setBuyCount(count);

			} else if (isSell()) {

				boolean canSellSmaller = item.getCanSell() <= count;
				count = isSmartSell() ? Math.min(item.getCanSell(), count) : count;

				if (count != item.getCanSell()) {
					// Rounds with unit 1 when strategy "5" sells exactly 100%, so a whole position
					// can go out in an odd lot.
					count = MathUtils.calCount(count,
							getStg().getRaw().equals("5") && per == 1 || canSellSmaller && isSmartSell() ? 1
									: getUnit(item));
				}

				item.setSellCount(count);
			} else {

				// 根据成分 BsTrade 设置买卖数量
				if (item.getBsTrade().getRaw().equals("49")) {
					// 买入份数向下取整,可买最大
					count = item.getCount(true);

					// Same position subtraction as in buy mode, applied per buy item.
					if (isUseInventory()) {
						count = count - (long) item.getPosition();
					}

					count = MathUtils.calCount(count, getUnit(item));
					count = count < 0 ? 0 : count;

					item.setBuyCount(count);

				} else {

					count = item.getCount(false);
					// 卖出份数向下取整，可卖最大
					count = isSmartSell() ? Math.min(item.getCanSell(), count) : count;

					if (count != item.getCanSell()) {
						count = MathUtils.calCount(count,
								getStg().getRaw().equals("5") && per == 1 ? 1 : getUnit(item));
						
						item.setSellCount(count);
					}
					item.setSellCount(count);
				}

			}
			// Both record the count after rounding and capping; they are written even when the
			// count is 0.
			item.setAvailableQty(count);

			// 记录成分的目标数量
			item.setTargetCount(count);

		}
	}

	protected void allocateCount() {

		for (BasketTradeItem item : getItems().filtered(item -> item.isSelected() && item.isVisible())) {
			allocateItemCount(item);
		}
	}

	/**
	 * Quantity is basket copies × entry sample count, rounded to the lot by MathUtils.calCount. A
	 * sell whose unit-1 result equals canSell uses unit 1 instead, so a full position can be sold.
	 * Example: 2 copies × 300 = 600. Returns without writing when either factor is 0.
	 */
	private void allocateItemCount(BasketTradeItem item) {

		double count = getCountBsk();
		long number = item.getItem().getCount();

		if (count == 0 || number == 0) {
			return;
		}
		long actual = 0;
		if ("50".equals(item.getBsTrade().getRaw())) {

			if (MathUtils.calCount(count * number, 1) == item.getCanSell()) {
				actual = MathUtils.calCount(count * number, 1);
			} else {
				actual = MathUtils.calCount(count * number, getUnit(item));
			}
		} else {
			actual = MathUtils.calCount(count * number, getUnit(item));
		}
		setEntrustCount(item, actual);
	}
	
	
	/**
	 * Runs calSecs afterwards only when an item's side changed; calSecs goes through calCount
	 * again, which calls this method, so a pass with no side change ends the recalculation.
	 */
	private void allocateByPosAdjust() {
		
		boolean sideChanged = false;
		for (BasketTradeItem item : getItems().filtered(item -> item.isSelected() && item.isVisible())) {
			String side = item.getBsTrade().getRaw();
			allocateByPosAdjust(item);
			sideChanged |= !Objects.equals(side, item.getBsTrade().getRaw());
		}
		
		if (sideChanged)
			calSecs(); // 调仓后需重新计算数量，恢复切换买卖时的数量及交易方向
	}

	
	/**
	 * Acts only in buy-and-sell mode with a non-zero adjust count. The target is adjust count ×
	 * sample count, and its difference to the held position sets both side and quantity. Example:
	 * 2 × 500 = 1000 against 1300 held gives a sell of 300; against 600 held, a buy of 400.
	 */
	private void allocateByPosAdjust(BasketTradeItem item) {
		
		double count = getCountBskForAdgust();
		long number = item.getItem().getCount();

		if (count == 0 || number == 0 || !isBuySell()) {
			return;
		}
		
		Double target = count * number; // 目标数量
		long pos = item.getPosition(); // 真实持仓数量
		double value = target - pos; // 真实委托数量=目标数量-真实持仓数量
		long actual = 0;
		if (value < 0) { // 卖出

			item.getBsTrade().setRaw("50");
			// A sell equal to all of canSell is rounded with unit 1 so the whole position goes
			// out.
			if (Double.valueOf(Math.abs(value)).intValue() == item.getCanSell()) {
				actual = MathUtils.calCount(Math.abs(value), 1);// 一次性卖出，需要向上取整
			} else {
				actual = MathUtils.calCount(Math.abs(value), getUnit(item));// 向下取整
			}

		} else { // 买入

			item.getBsTrade().setRaw("49");
			actual = MathUtils.calCount(Math.abs(value), getUnit(item));// 买入，直接向下取整
			
		}
		
		setEntrustCount(item, actual);
		
		
	}
 

	/**
	 * Applies side-specific lot rounding, stores the result as the buy or sell count, mirrors it
	 * into targetCount and availableQty, and returns it. Sells equal to canSell skip rounding. Buy
	 * mode uses isBuy(); buy-and-sell mode uses the item's own side.
	 */
	private long setEntrustCount(BasketTradeItem item, long count) {

		// 可卖%
		double per = getCanSellPct() / 100.0;

		// 按照买卖方向
		if (isBuy()) {
			// 成分买入份数向下取整
			count = MathUtils.calCount(count, getUnit(item));
			count = count < 0 ? 0 : count;
			item.setBuyCount(count);

		} else if (isSell()) {

			if (count != item.getCanSell()) {
				count = MathUtils.calCount(count, getStg().getRaw().equals("5") && per == 1 ? 1 : getUnit(item));
			}

			item.setSellCount(count);

		} else {

			if (item.getBsTrade().getRaw().equals("49")) {
				count = MathUtils.calCount(count, getUnit(item));
				count = count < 0 ? 0 : count;
				item.setBuyCount(count);

			} else {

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

	/**
	 * Without per-entry directions every item follows the panel side, and anything other than sell
	 * counts as buy. With directions, the entry's own bs value "49" decides.
	 */
	protected boolean isBuyItem(BasketTradeItem item) {

		if (!getBi().getBasket().hasDirection()) {

			return !isSell();
		}
		// 买入成分
		if (item.getItem().getBs().is("49")) {

			return true;
		} else {
			return false;
		}
	}

	private void allocateMoney() {

		for (CcsFundAccount acc : getAccList()) {
			allcateAccountMoney(acc);
		}
	}

	/**
	 * Splits money over the account's selected visible items by abWeight, then converts each share
	 * to a quantity at the limit or order price times the unit weight. Items with zero weight or
	 * price get nothing here. Example: money 100000 at abWeight 25 → 25000; at price 10 and unit
	 * weight 1 that is 2500 before rounding.
	 */
	private void allcateAccountMoney(CcsFundAccount acc, double money) {

		if (getMapItem().get(acc) == null) {
			return;
		}

		ObservableList<BasketTradeItem> list = FXCollections.observableList(getMapItem().get(acc));

		if (list == null) {
			return;
		}
		// Zero or negative money allocates nothing, which also covers strategies for which getPct
		// returns 0.
		if (money <= 0) {
			return;
		}

		boolean bBuy = isBuy();
		for (Iterator<BasketTradeItem> it = list.filtered(pd -> pd.isSelected() && pd.isVisible()).iterator(); it
				.hasNext();) {
			BasketTradeItem item = it.next();

			// 比重加总
			double abWeight = item.getAbWeight();

			if (abWeight <= 0) {
				continue;
			}

			boolean itemBuy = isBuySell() ? "49".equals(item.getBsTrade().getRaw()) : bBuy;
			double price = item.isIsLmt() ? item.getLmtPrice(itemBuy) : item.getPrice(itemBuy);

			if (price <= 0) {
				continue;
			}

			double moneyItem = money * abWeight / 100.0;
			long count = 0;
			// 如果卖出份数刚好等于可卖数量
			if (price > 0 && "50".equals(item.getBsTrade().getRaw())) {
				// A sell whose share divides out to exactly canSell is rounded with unit 1, so the
				// whole position can be sold.
				if (Double
						.valueOf(moneyItem / (price * item.getUnitWeight()))
						.intValue() == item.getCanSell()) {
					count = MathUtils.calCount(moneyItem, price * item.getUnitWeight(), 1);
				} else {
					count = MathUtils.calCount(moneyItem, price * item.getUnitWeight(), getUnit(item));
				}
			} else {
				count = MathUtils.calCount(moneyItem, price * item.getUnitWeight(), getUnit(item));
			}
			
			count = setEntrustCount(item, count);
			
		}
	}

	private void allcateAccountMoney(CcsFundAccount acc) {

		double money = getMoney();

		allcateAccountMoney(acc, money);
	}

	private void allocateByPos() {
		for (CcsFundAccount acc : getAccList()) {
			allocateByPos(acc);
		}

	}

	/**
	 * Sells the given percentage of each item's canSell. Example: canSell 1000 at 30% → 300.
	 * Unselected, hidden or zero-position items get sell count 0. Returns without writing anything
	 * when the percentage is not positive.
	 */
	private void allocateByPos(CcsFundAccount acc) {

		double per = getCanSellPct() / 100.0;
		if (per <= 0) {
			return;
		}
		List<BasketTradeItem> listBasketTradeItem = getMapItem().get(acc);
		if (listBasketTradeItem == null || listBasketTradeItem.isEmpty()) {
			return;
		}
		for (BasketTradeItem item : listBasketTradeItem) {

			int canSell = item.getCanSell();

			if (!item.isSelected() || !item.isVisible() || (canSell <= 0)) {
				item.setSellCount(0);
				continue;
			}
			// longValue truncates: 333 × 0.3 ≈ 99.9 becomes 99 before lot rounding.
			long count = new Double(canSell * per).longValue();

			count = setEntrustCount(item, count);

		}
	}

	private void allocateByPer() {
		for (CcsFundAccount model : getAccList()) {
			allocateByPer(model);
		}

	}

	/**
	 * Strategy "3" takes account assets as the base, and any other strategy takes available funds.
	 * Base times the strategy's percentage is the money handed to allcateAccountMoney. Example:
	 * available 200000 at 50% gives 100000.
	 */
	private void allocateByPer(CcsFundAccount model) {
		double base = model.getAvailable();

		// 账户资产%
		if (getStg().is("3")) {
			
			base = model.getAssetAmt();
		}

		double per = getPct() / 100.0;
		double money = base * per;
		allcateAccountMoney(model, money);
	}

	/**
	 * Returns 0 for any strategy other than "3", "4" and "5", and allcateAccountMoney then
	 * allocates nothing.
	 */
	private double getPct() {
		// 账户资产%
		if (getStg().is("3")) {
			return getAssetPct();
		}
		// 可用资金 %
		else if (getStg().is("4")) {
			return getCanBuyPct();
		}
		// 可卖 %
		else if (getStg().is("5")) {

			return getCanSellPct();

		}
		return 0;

	}

	/**
	 * With a filter flag, only the matching limit is re-applied: an item at that limit is
	 * deselected and disabled while the filter is on, and enabled and selected when it is off.
	 * With an empty flag (new items), stopped items are turned off, limit items follow their
	 * filter but stay unselected unless manually selected, and the rest return to their manual
	 * selection.
	 */
	protected void checkItemDisable(BasketTradeItem item, String filterFlag) {
		BasketItem info = item.getItem();

		if (info == null || info.getMktItem() == null) {
			return;
		}

		// 涨停跌停
		if ("basket_filter_up".equals(filterFlag)) {

			// 设置是否可用
			if (info.getMktItem().getLimitUp().getValue()) {

				item.setSelected(!isFilterUp());
				item.setDisabled(isFilterUp());
			}

			return;
		} // 涨停跌停
		else if ("basket_filter_down".equals(filterFlag)) {

			if (info.getMktItem().getLimitDown().getValue()) {
				item.setSelected(!isFilterDown());
				item.setDisabled(isFilterDown());
			}

			return;
		}

		// 停牌
		if (info.getMktItem().getStop().getValue()) {
			item.setSelected(false);
			item.setDisabled(true);

			if (!item.isManuallySelected()) {
				item.setSelected(false);
			}
			return;
		}

		// 涨停跌停
		if (info.getMktItem().getLimitUp().getValue()) {

			item.setSelected(!isFilterUp());
			item.setDisabled(isFilterUp());
			if (!item.isManuallySelected()) {
				item.setSelected(false);
			}
			return;
		}
		if (info.getMktItem().getLimitDown().getValue()) {
			item.setSelected(!isFilterDown());
			item.setDisabled(isFilterDown());
			if (!item.isManuallySelected()) {
				item.setSelected(false);
			}
			return;
		}
	 

		// 恢复默认勾选
		item.setSelected(item.isManuallySelected());
		item.setDisable(false);
	}

	public ObservableList<BasketTradeItem> getItems() {
		return listItem;
	}

	/**
	 * 篮子方向变化 允许/禁用价格，策略档位
	 * 
	 * @param newV
	 */
	public void onBsChange(boolean newV) {

		// Acts only for the flag that became true. It reloads strategy and price-limit options for
		// the new side, then asks getBi() to filter the entries.
		if (!newV) {
			return;
		}
		
		reloadBuyStgAndPriceType();

		// 成分过滤
		getBi().filterBasketItem();

	}

	/**
	 * Both option sets are refreshed together, so the chosen strategy and limit type always belong
	 * to the same side.
	 */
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

	
	/**
	 * Normal mode, panel "0": offers and selects only "2". Other panels offer "2", "3" and "5",
	 * mapping an old "1" or "4" to "5". Algorithm mode offers "3" and "5", mapping "1"/"4" to "5"
	 * and "2" to "3". The node is the object already held, so setPriceLimitType fires no
	 * invalidation by itself.
	 */
	private void priceLimitTypeBuySell(MxNode node) {
		
		String oldNodeRaw = node.getRaw();
		if(isNormal()) {
			if("0".equals(getInstructionPanelType())) {

				removeOthers(node, "2");
				node.setRaw("2");

			}else {
				removeOthers(node, "2");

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
		}else {
			removeOthers(node, "3");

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
	/**
	 * Same scheme as the buy-and-sell version, with "4" as the sell-side limit type: old "1" or
	 * "5" maps to "4", and in algorithm mode "2" maps to "3".
	 */
	private void priceLimitTypeSell(MxNode node) {

		String oldNodeRaw = node.getRaw();
		if(isNormal()) {
			if("0".equals(getInstructionPanelType())) {

				removeOthers(node, "2");
				node.setRaw("2");

			}else {
				removeOthers(node, "2");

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
		}else {
			removeOthers(node, "3");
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
			default:

				break;
			}
			
		}
		setPriceLimitType(node);
	}
	
	
	/**
	 * Same scheme with "1" as the buy-side limit type: old "4" or "5" maps to "1", and in
	 * algorithm mode "2" maps to "3".
	 */
	public void priceLimitTypeBuy(MxNode node) {

		String oldNodeRaw = node.getRaw();
		if(isNormal()) {
			if("0".equals(getInstructionPanelType())) {

				removeOthers(node, "2");
				node.setRaw("2");

			}else {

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
		}else {
			removeOthers(node, "3");

			node.addNode("1");
			
			switch (oldNodeRaw) {

			case "2":
				node.setRaw("3");
				break;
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
		setPriceLimitType(node);
	}

	/**
	 * Selected visible items with a non-zero amount. In algorithm mode, items with a "688" prefix
	 * are dropped unless the matching side flag allows them, while items whose reference data
	 * reports isGem pass regardless.
	 */
	public ObservableList<BasketTradeItem> getEntrustList(boolean canStarBuy, boolean canStarSell) {

		// 过滤掉金额 数量 都为0的成分
		ObservableList<BasketTradeItem> list = getItems()
				.filtered(pd -> pd.isSelected() && pd.isVisible()
						&& pd.getAmt(pd.getBsTrade().getRaw().equals("49")) != 0);

		if (!isNormal()) {

			return list.filtered(item -> {

				if (item.getItem().getRefItem().isGem()) {

					return true;
				}

				if ("49".equals(item.getBsTrade().getRaw()) && canStarBuy) {
					return true;
				}
				if ("50".equals(item.getBsTrade().getRaw()) && canStarSell) {
					return true;
				}

				// 不能委托688打头的股票
				return !item.getItem().getSecurityId().startsWith("688");
			});

		} else {

			return list;
		}

	}

	
	/**
	 * Builds one summary row per sub fund account for display: basket name, first trigger tip,
	 * total amount, quantity and strategy text. Accounts with zero quantity are left out. A buy
	 * amount above available funds replaces the tip with the funds warning.
	 */
	public ObservableList<BasketTradeItem> getEntrustBasket() {

		// 组装结果
		ObservableList<BasketTradeItem> items = FxUtils.newList();

		Map<CcsFundAccount, List<BasketTradeItem>> accntItemMap = getItems().stream()
				.collect(Collectors.groupingBy(BasketTradeItem::getAcc));

		for (CcsFundAccount ccsFundAccount : accntItemMap.keySet()) {

			if (ccsFundAccount instanceof CcsSubFundAccount) {
				CcsSubFundAccount subAccnt = CcsSubFundAccount.class.cast(ccsFundAccount);

				BasketTradeItem item = bskTradeItemFactory.create();
				item.setAcc(subAccnt);

				item.setPortfolioId(subAccnt.getPortfolioId());
				item.setPortfolioName(portfAccntModel.getPortfolioNameById(subAccnt.getPortfolioId()));

				double totalAmount = 0;
				long orderQty = 0;
				double buyAmount = 0;

				String tip = "";
				boolean trigged = false;

				for (BasketTradeItem basketTradeItem : accntItemMap.get(subAccnt)) {

					if (!basketTradeItem.isSelected()) {
						continue;
					}
					// Uses the same eligibility as getBasketOrderAdvice, so the summary matches
					// what submitInstruction sends.
					if (!basketTradeItem.isVisible() || !isStarAndCan(basketTradeItem)) {
						continue;
					}

					item.setBasketName(basketTradeItem.getBasketName());

					// 取第一个触发的提示语
					if (!trigged && basketTradeItem.isTrigged()) {

						tip = basketTradeItem.getTip();
						trigged = true;
						item.setBasketTrigged(trigged);
						item.setBasketTip(tip);
					}

					// 计算总资金
					if ("49".equals(basketTradeItem.getBsTrade().getRaw())) {
						buyAmount += basketTradeItem.getAmt("49".equals(basketTradeItem.getBsTrade().getRaw()));
					}

					totalAmount += basketTradeItem.getAmt("49".equals(basketTradeItem.getBsTrade().getRaw()));
					orderQty += basketTradeItem.getCount("49".equals(basketTradeItem.getBsTrade().getRaw()));
				}

				if (orderQty == 0) {
					continue;
				}

				// 资金不足
				if (buyAmount > subAccnt.getAvailable()) {

					item.setBasketTip("可用资金不足");
					item.setBasketTrigged(true);
				}

				item.setBasketTotalAmt(totalAmount);
				item.setBasketSide(getBasketSide());
				item.setBuyCount(orderQty);
				// For strategy "1" the row's buy count shows basket copies, truncated to an int,
				// instead of the summed quantity.
				if ("1".equals(stg.getValue().getRaw())) {
					item.setBuyCount(Double.valueOf(countBsk.get()).intValue());
					item.setBasketStrategy(getCountBsk() + "份");

				} else {
					item.setBasketStrategy(stg.getValue().getValue());

				}

				// Summary rows carry an empty BasketItem.
				item.setItem(new BasketItem());
				items.add(item);
			}
		}

		return items;

	}

	/**
	 * Uses the same raw codes as items, "49" buy and "50" sell, with "0" for buy-and-sell.
	 */
	private String getBasketSide() {

		if (isBuy()) {
			return "49";
		} else if (isSell()) {
			return "50";
		} else {
			return "0";
		}
	}

	public ObservableList<BasketTradeItem> getSelectedList() {

		return getItems().filtered(pd -> pd.isSelected());
	}

	/**
	 * Replaces the reference only; items already built for accounts in the old list stay until
	 * reloadSecs runs.
	 */
	public void setAccList(ObservableList<CcsFundAccount> list) {
		listAccount = list;
	}

	public ObservableList<CcsFundAccount> getAccList() {
		return listAccount;
	}

	/**
	 * Leaves exactly the options "100", "-10"…"10", "-100", "11" and "12", in that order. Each one
	 * must parse as an integer for buildBasketOrderAdvice.
	 */
	private void initPriceGear(MxNode node) {

		removeOthers(node, "100");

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

	private void removeOthers(MxNode mxNode, String raw) {
		mxNode.removeOthersAndAddThis(raw);
	}

	/**
	 * 买入策略
	 * 
	 * @param node
	 */
	public void buyStg(MxNode node) {

		// Buy offers strategies "1"–"4". A previous "5" maps to "4" and "6" maps to "1". As with
		// the limit type, setStg with the same node fires no invalidation.
		String oldNodeRaw = node.getRaw();
		
		removeOthers(node, "1");
		node.addNode("2");
		node.addNode("3");
		node.addNode("4");

		// 根据原策略调整选中项
		switch (oldNodeRaw) {

		case "5":
			node.setRaw("4");
			break;

		case "6":
			node.setRaw("1");
			break;
		default:

			break;
		}

		setStg(node);
	}

	/**
	 * 卖出策略
	 * 
	 * @param node
	 */
	private void sellStg(MxNode node) {
		
		// Sell offers "1", "2", "3" and "5". A previous "4" maps to "5" and "6" maps to "1".
		String oldNodeRaw = node.getRaw();
		
		removeOthers(node, "1");
		node.addNode("2");
		node.addNode("3");
		node.addNode("5");

		switch (oldNodeRaw) {

		case "4":
			node.setRaw("5");
			break;
		case "6":
			node.setRaw("1");
			break;
		default:

			break;
		}

		setStg(node);
	}
	
	/**
	 * Buy-and-sell selects "1", and offers "6" only when a basket is loaded and has no per-entry
	 * directions. A previous "6" is selected again.
	 */
	private void buySellStg(MxNode node) {
		
		String oldNodeRaw = node.getRaw();
		removeOthers(node, "1");
		node.setRaw("1");

		if(getBi().getBasket() !=null) {
			if(!(getBi().getBasket().hasDirection())) {
				
				node.addNode("6");
			}
		}
		if("6".equals(oldNodeRaw)) {
			
			node.setRaw("6");
		}
		
		setStg(node);
	}
    

	/**
	 * Creates the strategy node when it is missing and adds all six options. Unlike the per-side
	 * methods it removes nothing first.
	 */
	public void reloadStg() {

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

	public final BooleanProperty buyProperty() {
		return getBuy();
	}

	public final boolean isBuy() {
		return buyProperty().get();
	}

	public final void setBuy(boolean buy) {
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

	public final void setFloating(double floating) {
		floatingProperty().set(floating);
	}

	public final DoubleProperty amountProperty() {
		return amount;
	}

	public final double getAmount() {
		return amountProperty().get();
	}

	public void setAmount(double amount) {
		amountProperty().set(amount);
	}

	public final ObjectProperty<MxNode> gearProperty() {
		return gear;
	}

	public final MxNode getGear() {
		return gearProperty().get();
	}

	public final void setGear(MxNode gear) {
		gearProperty().set(gear);
	}

	public ObjectProperty<MxNode> stgProperty() {
		return stg;
	}

	public MxNode getStg() {
		return stgProperty().get();
	}

	public void setStg(MxNode stg) {
		stgProperty().set(stg);
	}

	public DoubleProperty moneyProperty() {
		return money;
	}

	public double getMoney() {
		return moneyProperty().get();
	}

	public void setMoney(double money) {
		moneyProperty().set(money);
	}

	public BooleanProperty pctUnitProperty() {
		return pctUnit;
	}

	public boolean isPctUnit() {
		return pctUnitProperty().get();
	}

	public void setPctUnit(boolean pctUnit) {
		pctUnitProperty().set(pctUnit);
	}

	public IntegerProperty numProperty() {
		return num;
	}

	public int getNum() {
		return numProperty().get();
	}

	public void setNum(int num) {
		numProperty().set(num);
	}

	public BooleanProperty filterUpProperty() {
		return filterUp;
	}

	public boolean isFilterUp() {
		return filterUpProperty().get();
	}

	public void setFilterUp(boolean filterUp) {
		filterUpProperty().set(filterUp);
	}

	public BooleanProperty filterDownProperty() {
		return filterDown;
	}

	public boolean isFilterDown() {
		return filterDownProperty().get();
	}

	public void setFilterDown(boolean filterDown) {
		filterDownProperty().set(filterDown);
	}

	public final BooleanProperty sellProperty() {
		return getSell();
	}

	public final boolean isSell() {
		return sellProperty().get();
	}

	public final void setSell(boolean sell) {
		sellProperty().set(sell);
	}

	public final BooleanProperty buySellProperty() {
		return getBuySell();
	}

	public final boolean isBuySell() {
		return buySellProperty().get();
	}

	public final void setBuySell(boolean buySell) {
		buySellProperty().set(buySell);
	}

	public final BooleanProperty smartSellProperty() {
		return smartSell;
	}

	public final boolean isSmartSell() {
		return smartSellProperty().get();
	}

	public final void setSmartSell(boolean smartSell) {
		smartSellProperty().set(smartSell);
	}

	public final BooleanProperty useInventoryProperty() {
		return useInventory;
	}

	public final boolean isUseInventory() {

		// Reads false under strategy "6" even when the property is true, because
		// allocateByPosAdjust already subtracts the held position.
		if (useInventoryProperty().get() && !getStg().is("6")) {
			return true;
		}
		return false;
	}

	public final void setUseInventory(boolean useInventory) {
		useInventoryProperty().set(useInventory);
	}

	public final DoubleProperty assetPctProperty() {
		return assetPct;
	}

	public final double getAssetPct() {
		return assetPctProperty().get();
	}

	public final void setAssetPct(double assetPct) {
		assetPctProperty().set(assetPct);
	}

	public final DoubleProperty canBuyPctProperty() {
		return canBuyPct;
	}

	public final double getCanBuyPct() {
		return canBuyPctProperty().get();
	}

	public final void setCanBuyPct(double canBuyPct) {
		canBuyPctProperty().set(canBuyPct);
	}

	public final DoubleProperty canSellPctProperty() {
		return canSellPct;
	}

	public final double getCanSellPct() {
		return canSellPctProperty().get();
	}

	public final void setCanSellPct(double canSellPct) {
		canSellPctProperty().set(canSellPct);
	}

	/**
	 * Lot size from the reference item, or 1 when there is no reference item.
	 */
	private int getUnit(BasketTradeItem item) {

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

	public void setTotalQuantity(long totalQuantity) {
		this.totalQuantityProperty().set(totalQuantity);
	}

	public BasketGearPriceModel getPriceModel() {
		return priceModel;
	}

	public BatchEntrust getBatchEntrust() {
		return batchEntrust;
	}

	/**
	 * Returns the injected CcsPortfPositionModel; subscribePosition looks up positions in it.
	 */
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

	public MScheduler getPosUpdate() {
		return posUpdate;
	}

	public void setPosUpdate(MScheduler sdUpdate) {
		posUpdate = sdUpdate;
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
		// Submits every eligible item directly, using the current instruction and basket.
		BasketSubmitResult result = getBatchEntrust().submit(instruction, getEntrustList(true, true), getBi().getBasket(), "");

		// 提交成功后，刷新持仓，资产
		for (String id : result.getSuccessedIds()) {
			// One BASKET_SUBMIT event per successful id, marked as a portfolio submission.
			MEvent event = new MEvent();
			event.put("listId", id);
			event.put("isPortfolio", true);
			es.postEvent(MxTopic.BASKET_SUBMIT, event);
		}
		return result;
	}

	/**
	 * Builds one advice per portfolio and submits each on its own. A failure is counted and its
	 * message appended to the description while the rest continue. Throws when no advice could be
	 * built.
	 */
	public BasketSubmitResult submitInstruction() throws MException {

		BasketSubmitResult result = new BasketSubmitResult();

		// 组装委托建议，提交
		List<BasketOrderAdvice> basketOrderAdvices = getBasketOrderAdvice();

		if (basketOrderAdvices.size() == 0) {

			throw new MException(0, "篮子成份股为空");
		}

		for (BasketOrderAdvice basketOrderAdvice : basketOrderAdvices) {

			try {
				InstructionSubmitResult submitResult = basketOrderAdvice.submit();
				result.getSuccessedTimes().getAndIncrement();

				// 发送指令成功提示
				mpMng.basketInst(basketOrderAdvice, instructionPanelType, submitResult.getInstructionId(),
						submitResult.getReason());
			} catch (MException e) {

				// 发送指令失败提示
				mpMng.basketInst(basketOrderAdvice, instructionPanelType, e, "");

				result.getFailedTimes().getAndIncrement();
				result.setDesc("\n" + result.getDesc() + e.getMessage());
			}

		}

		return result;

	}

	/**
	 * Groups items by account and accounts by portfolio, then builds one BasketOrderAdvice per
	 * portfolio from the selected, visible, eligible items. Only items with both a sub fund and a
	 * sub securities account enter the advice's item list, yet each eligible item adds to orderQty
	 * and the amount. A portfolio whose quantity sums to 0 gets no advice.
	 */
	private List<BasketOrderAdvice> getBasketOrderAdvice() {

		List<BasketOrderAdvice> adviceList = new LinkedList<>();

		Map<CcsFundAccount, List<BasketTradeItem>> accntItemMap = getItems().stream()
				.collect(Collectors.groupingBy(BasketTradeItem::getAcc));

		// 投资组合
		Map<String, List<CcsSubFundAccount>> subFundMap = new HashMap<>();

		for (CcsFundAccount ccsFundAccount : accntItemMap.keySet()) {

			if(ccsFundAccount instanceof CcsSubFundAccount) {
				
				CcsSubFundAccount subAccnt = CcsSubFundAccount.class.cast(ccsFundAccount);

				if (subFundMap.get(subAccnt.getPortfolioId()) == null) {
					subFundMap.put(subAccnt.getPortfolioId(), new ArrayList<>());
				}

				subFundMap.get(subAccnt.getPortfolioId()).add(subAccnt);

			}
		}

		for (String portfolioId : subFundMap.keySet()) {

			BasketOrderAdvice boa = of.create(BasketOrderAdvice.class);
			buildBasketOrderAdvice(portfolioId, boa);

			// 篮子总份数
			long orderQty = 0;
			double totalAmount = 0;

			List<CcsSubFundAccount> list = subFundMap.get(portfolioId);
			for (CcsSubFundAccount ccsSubFundAccount : list) {
				
				for (BasketTradeItem item : accntItemMap.get(ccsSubFundAccount)) {

					if (!isStarAndCan(item)) {

						continue;
					}

					if (!item.isSelected()) {
						continue;
					}
					if (!item.isVisible()) {
						continue;
					}

					// 同一组合只需要设置一次
					if (StringUtils.isEmpty(boa.getInsExpiredDate())) {
						boa.setInsExpiredDate(insExpiredMap.get(ccsSubFundAccount));
					}
					
					AppointedTraderSetting traderSetting = fundTraderMap.get(ccsSubFundAccount);
					if(traderSetting!=null) {
						boa.setTraderUserIds(traderSetting.getAppointedTraderIds());
					}
					
					BasketSecurityInst bs = new BasketSecurityInst();

					bs.setSelected(item.isSelected() && item.isVisible());

					bs.setSecurityId(item.getItem().getSecurityId());
					bs.setSymbol(item.getItem().getSecurityName());
					
					// 买卖方向
					String m = item.getItem().getMarket().getRaw();
					bs.setMarket(m);	
					// The side is parsed from the item's raw value with Integer.valueOf, so it
					// must be numeric.
					bs.setSide(Integer.valueOf(item.getBsTrade().getRaw()));

					bs.setSecurityType(item.getItem().getSecurityType());
					bs.setOrderPrice(item.getPrice(item.getBsTrade().getRaw().equals("49")));
					bs.setOrderQty(item.getCount(item.getBsTrade().getRaw().equals("49")));
					bs.setSampleQty(item.getItem().getCount());
					bs.setRelativeWeight(item.getItem().getWeight());
					bs.setFixedPrice(item.getItem().getPrice());

					orderQty += bs.getOrderQty();

					bs.setWeight(item.getAbWeight()); // 篮子里的权重
					bs.setLimitPriceUp(item.getUpperLimitPrice());
					bs.setLimitPriceLow(item.getLowerLimitPrice());
					bs.setOrderAmount(item.getAmt("49".equals(item.getBsTrade().getRaw())));
					totalAmount += bs.getOrderAmount();
					if (item.getAcc() instanceof CcsSubFundAccount && item.getSecAcc() instanceof CcsSubSecAccount) {

						CcsSubFundAccount subAcc = CcsSubFundAccount.class.cast(item.getAcc());
						CcsSubSecAccount subSec = CcsSubSecAccount.class.cast(item.getSecAcc());

						bs.setParentId(subAcc.getParentId());
						bs.setSubParentId(subAcc.getParentSubAccntId());
						bs.setExtAccntId(subAcc.getExtAccntId());
						bs.setExtSecAccntId(subSec.getExtSecAccntId());
						bs.setInvestorId(subAcc.getInvestId());
						bs.setSubAccntId(subAcc.getSubAccntId());
						bs.setSubSecAccntId(subSec.getSubSecAccntId());
						
						boa.getItemList().add(bs);
					}

				}
			}
			if (orderQty != 0) {

				// 一个投资组合一个委托建议
				boa.setOrderQty(orderQty);
				boa.setAmount(totalAmount);
				adviceList.add(boa);
			}
		}

		return adviceList;

	}

	/**
	 * Normal mode uses instruction type 5 and sets canModify only for limit types and "3".
	 * Algorithm mode uses 13, adds the buy and sell algo parameters, and converts non-empty type
	 * raws to integers. The strategy value is the adjust count for "6" and the basket copies
	 * otherwise. Flow and step attribute ids come from the step whose id is 1.
	 */
	private void buildBasketOrderAdvice(String portfolioId, BasketOrderAdvice boa) {

		if (isNormal()) {

			boa.setInstructionType(5);
			if (isLmitType() || "3".equals(getPriceLimitType().getRaw())) {
				boa.setCanModify(isCanModify());
			}
			
		} else {

			boa.setInstructionType(13);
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
		// 标准篮子或算法篮子类型
		boa.setInstructionPanelType(instructionPanelType);

		boa.setAutoSell(isSmartSell());
		boa.setFixedPriceLimit(getPriceLimitType().getRaw());
		boa.setUsePosition(isUseInventory());

		boa.setPortfolioId(portfolioId);
		boa.setPortfolioName(portfAccntModel.getPortfolioNameById(portfolioId));

		if (!pctUnit.get()) {
			boa.setFloatPrice(floating.get());
		} else {
			boa.setFloatPercent(floating.get());
		}

		boa.setSide(getSide());
		boa.setBasketId(getBi().getBasket().getId());
		boa.setBasketName(getBi().getBasket().getName());
		boa.setPriceType(Integer.valueOf(gear.getValue().getRaw()));
		boa.setStrategyType(Integer.valueOf(stg.getValue().getRaw()));
		if ("6".equals(stg.getValue().getRaw())) {
			boa.setStrategyValue(countBskForAdgust.get());
		} else {
			boa.setStrategyValue(countBsk.get());
		}

		// 根据当前组合获取子账户的审批流，设置flowAttrId
		List<AccntStepAttribute> stepList = instrAccModel.getWorkflow(portfolioId).getSteps();
		if (stepList != null && !stepList.isEmpty()) {
			for (AccntStepAttribute step : stepList) {

				if (1 == step.getStepId()) {
					boa.setFlowAttriId(step.getFlowAttriId());
					boa.setStepAttrId(step.getStepAttriId());
					break;
				}

			}
		}
	}

	public InstructionPortfBasketAccSetModel getPortfolioBsktAccModel() {
		return portfolioBsktAccModel;
	}

	public void setPortfolioBsktAccModel(InstructionPortfBasketAccSetModel portfolioBsktAccModel) {
		this.portfolioBsktAccModel = portfolioBsktAccModel;
	}

	public void setBi(BasketInfo bi) {
		this.bi = bi;
	}

	/**
	 * Advice side codes: 1 buy, 2 sell, 3 buy-and-sell, 0 none. Checked in that order, so buy wins
	 * if several flags are set.
	 */
	private int getSide() {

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

	/**
	 * Rebuilds all items from an existing instruction's advice instead of the basket, grouped by
	 * sub account id. Prices, limits, weights and selection come from the advice, and quantity
	 * comes from the matching execution leg, or 0 without one. isApprove or an unselected entry
	 * disables the item. Finally market data is queried and the basket is replaced with the
	 * rebuilt entries.
	 */
	public void fillBasketTradeItems(Instruction instruction, boolean isApprove) throws MException {
		setErrInfo("");

		getItems().clear();

		getMapItem().clear();

		getBi().setItemList(FXCollections.observableList(new LinkedList<>()));

		setInstruction(instruction);

		BasketOrderAdvice basketOrderAdvice = instruction.getBasketOrderAdvice();

		List<InstructionExec> exeList = basketOrderAdvice.getExeList();

		if (exeList.isEmpty()) {
			// Falls back to querying the execution legs when the advice holds none.
			exeList = resourceDetailMng.query(instruction, 2, "");
		}

		// Keyed by the leg itself so that getExeLeg can look a leg up with a probe object. Two
		// equal legs would make toMap throw IllegalStateException.
		Map<InstructionExec, InstructionExec> exeMap = exeList.stream().collect(Collectors.toMap(t -> t, t -> t));
		List<BasketSecurityInst> itemList = basketOrderAdvice.getItemList();

		Map<String, List<BasketSecurityInst>> accBasketMap = itemList.stream()
				.collect(Collectors.groupingBy(BasketSecurityInst::getSubAccntId));

		// 组合篮子结果
		ObservableList<BasketItem> bsList = FxUtils.newList();

		List<RefItem> refItems = new ArrayList<>();

		for (String accId : accBasketMap.keySet()) {

			ObservableList<BasketTradeItem> bsTradeList = FxUtils.newList();

			List<BasketSecurityInst> list = accBasketMap.get(accId);
			
			CcsFundAccount subFundAcc = portfAccntModel.getSubFundAccountById(accId);
			
			for (BasketSecurityInst basketInst : list) {

				InstructionExec instructionExec = getExeLeg(instruction, basketOrderAdvice, exeMap, basketInst);

				BasketTradeItem btItem = bskTradeItemFactory.create();

				// 篮子账号
				btItem.setAcc(subFundAcc);
				btItem.setBasketName(basketOrderAdvice.getBasketName());

				// 目标数
				btItem.setTargetCount(Double.valueOf(basketInst.getOrderQty()).longValue());
				// 股票账号
				btItem.setSecAcc(portfAccntModel.getSubSecAccountByIdAndMarket(basketInst.getSubSecAccntId(),
						basketInst.getMarket()));

				// 篮子里的权重
				btItem.setRlWeight(basketInst.getRelativeWeight());

				btItem.setSelected(basketInst.isSelected());
				btItem.setUnPickInAdvice(!(basketInst.isSelected()));

				btItem.setPrice("49".equals(String.valueOf(basketInst.getSide())), basketInst.getOrderPrice());

				btItem.setUpperLimitPrice(basketInst.getLimitPriceUp());
				btItem.setLowerLimitPrice(basketInst.getLimitPriceLow());

				if (isApprove || !basketInst.isSelected()) {

					btItem.setDisabled(true);
				}

				BasketItem bti = new BasketItem();
				// 设置证券ID
				bti.setSecurityId(basketInst.getSecurityId());
				bti.setSecurityType(basketInst.getSecurityType());
				bti.getBs().setRaw(String.valueOf(basketInst.getSide()));
				// 设置权重
				bti.setWeight(basketInst.getRelativeWeight());
				// 设置现价
				bti.setPrice(basketInst.getFixedPrice());

				bti.setUnit(TradeUtils.getUnitBySecTypeAndMarket(basketInst.getSecurityType(), basketInst.getMarket()));
				// 设置样本数量
				bti.setCount(Double.valueOf(basketInst.getSampleQty()).longValue());

				RefItem refItem = refMng.getItem(basketInst.getSecurityType(), basketInst.getMarket(),
						basketInst.getSecurityId());

				if (refItem == null) {

					logger.error(basketInst.getSecurityType() + basketInst.getMarket() + basketInst.getSecurityId()
							+ "没有获取到静态行情");
					setErrInfo(getErrInfo() + basketInst.getSecurityId() + "未获取到静态行情  ");
					// The entry is skipped after its item was created, so it joins neither list
					// and gets no position subscription.
					continue;
				}
				refItems.add(refItem);

				bti.setRefItem(refItem);

				btItem.setItem(bti);
				bsList.add(bti);

				btItem.getBsTrade().setRaw(String.valueOf(basketInst.getSide()));
				// 设置单独设置权重
				btItem.setAbWeight(basketInst.getWeight());
				if (instructionExec == null) {

					btItem.setCount("49".equals(String.valueOf(basketInst.getSide())), 0);
					btItem.setAvailableQty(0L);
				} else {
					btItem.setCount("49".equals(String.valueOf(basketInst.getSide())),
							Double.valueOf(instructionExec.getAvailableQty()).intValue());
					btItem.setAvailableQty(instructionExec.getAvailableQty());
				}

				// Set for every entry; see the exeRatio listener in init for when this triggers
				// calSecs.
				exeRatio.set(100);
				btItem.setTargetCount(Double.valueOf(basketInst.getOrderQty()).longValue());

				// 监听勾选变动
				btItem.selectedProperty().addListener((InvalidationListener) ob -> {
					calSecs();
				});

				// 订阅持仓变动
				subscribePosition(btItem);

				getItems().add(btItem);

				bsTradeList.add(btItem);
			}

			// Keyed by the account found for the sub account id, which is how the per-account
			// allocators and calAbWeight find these items.
			getMapItem().put(subFundAcc, bsTradeList);

		}

		try {

			Gears gears = new Gears();
			gears.setBuys();
			gears.setSells();
			marketMng.query(refItems, gears);

		} catch (Exception e) {

			// A failed market query is only logged; the items stay, and prices and filters wait
			// for later market updates.
			logger.error("篮子成分股回填时，查询行情失败");
		}

		// 篮子方向要值后加载 不能自动加载基础数据
		getBi().getBasket().setDirection(false);

		getBi().getBasket().setList(bsList);
		getBi().onBasketChange();

	}

	/**
	 * Binds canSell and position to the matching CcsPosition's properties so they follow it live.
	 * Without a position, both are unbound and set to 0. A bound property cannot be set directly,
	 * so the unbind has to come first.
	 */
	private synchronized void subscribePosition(BasketTradeItem btItem) {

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

	/**
	 * Sets the count to newV percent of availableQty, rounded down to whole lots. Example: 1000
	 * available at 35% with lot 100 → 3.5 lots → 300. A lot of 0 is treated as 1.
	 */
	protected void setDownCount(BasketTradeItem item, Number newV) {

		int unit = item.getItem().getRefItem().getBuyUnit();
		unit = unit == 0 ? 1 : unit;

		item.setCount("49".equals(item.getBsTrade().getRaw()),
				Double.valueOf(item.getAvailableQty() * newV.doubleValue() / (100 * unit)).intValue() * unit);
	}

	/**
	 * Builds a probe carrying the advice entry's security, market and account ids, with peFlag
	 * fixed to 0, and returns the leg equal to it, or null. It only finds a leg if InstructionExec
	 * equality matches on these fields.
	 */
	private InstructionExec getExeLeg(Instruction instruction, BasketOrderAdvice basketOrderAdvice,
			Map<InstructionExec, InstructionExec> exeMap, BasketSecurityInst basketInst) {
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

	public String getInstructionPanelType() {
		return this.instructionPanelType;
	}

	public void setInstructionPanelType(String instructionPanelType) {
		this.instructionPanelType = instructionPanelType;
	}

	public Instruction getInstruction() {
		return instruction;
	}

	public void setInstruction(Instruction instruction) {
		this.instruction = instruction;
	}

	public DoubleProperty countBskProperty() {
		return countBsk;
	}

	public double getCountBsk() {
		return countBskProperty().get();
	}

	public void setCountBsk(double countBsk) {
		this.countBskProperty().set(countBsk);
	}

	public DoubleProperty countBskForAdgustProperty() {
		return countBskForAdgust;
	}

	public double getCountBskForAdgust() {
		return countBskForAdgustProperty().get();
	}

	public void setCountBskForAdgust(double countBskForAdgust) {
		this.countBskForAdgustProperty().set(countBskForAdgust);
	}
	
	
	public DoubleProperty exeRatioProperty() {

		return exeRatio;
	}

	public double getExeRatio() {

		return exeRatioProperty().get();
	}

	public void setExeRatio(double exeRatio) {
		exeRatioProperty().set(exeRatio);
	}

	public final BooleanProperty normalProperty() {
		return normal;
	}
	

	public final boolean isNormal() {
		return normalProperty().get();
	}
	

	public final void setNormal(final boolean normal) {
		normalProperty().set(normal);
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
		return priceLimitTypeProperty().get();
	}

	public void setPriceLimitType(MxNode priceType) {
		priceLimitTypeProperty().set(priceType);
	
	}
	
	
	public BooleanProperty canModifyProperty() {
		return canModify;
	}

	public boolean isCanModify() {
		return canModifyProperty().get();
	}

	public void setCanModify(boolean canModify) {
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

	/**
	 * In normal mode every item passes. In algorithm mode an item with a "688" prefix fails unless
	 * algoModel allows its side; every other item passes.
	 */
	private boolean isStarAndCan(BasketTradeItem item) {
		
		if(!isNormal()) {
			
			boolean canStar = false;
			if ("49".equals(item.getBsTrade().getRaw()) && algoModel.canStarBuy()) {
				canStar = true;
			}
			if ("50".equals(item.getBsTrade().getRaw()) && algoModel.canStarSell()) {
				canStar = true;
			}
			
			
			if (!canStar) {
				
				if (item.getItem().getSecurityId().startsWith("688")) {

					return false;
				}
			}
			if (item.getItem().getRefItem().isGem()) {

				return true;

			}
			
		}
		return true;
	}

	public WorkFlowDescriptor getWorkFlowByFundAccount(FundAccount fundAcc) {

		return instrAccModel.getWorkflow(fundAcc.getParentId());
	}

	public Map<FundAccount, AppointedTraderSetting> getFundTraderMap() {
		return fundTraderMap;
	}

	public void setFundTraderMap(Map<FundAccount, AppointedTraderSetting> fundTraderMap) {
		this.fundTraderMap = fundTraderMap;
	}

	/**
	 * Takes the post ids from the workflow's last step, looks up their users, and records their
	 * ids. With no post ids, or when the lookup fails, the setting comes back empty. Expects the
	 * workflow to have at least one step.
	 */
	public AppointedTraderSetting buildTraderSetting(WorkFlowDescriptor workFlow) {

		AppointedTraderSetting traderSettings = new AppointedTraderSetting();
		List<String> postIds = workFlow.getSteps().get(workFlow.getSteps().size() - 1).getObjIds();

		if (postIds == null || postIds.isEmpty()) {
			return traderSettings;
		}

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
		return traderSettings;

	}

	public final BooleanProperty filterAllProperty() {
		return filterAll;
	}
	

	public final boolean isFilterAll() {
		return filterAllProperty().get();
	}
	

	public final void setFilterAll(final boolean filterAll) {
		filterAllProperty().set(filterAll);
	}
	

	/**
	 * Same workflow source that buildBasketOrderAdvice uses for its flow and step ids.
	 */
	public WorkFlowDescriptor getWorkFlowByPortfolioId(String portfolioId) {
		return instrAccModel.getWorkflow(portfolioId);
	}
}
