/*
 * Backs a portfolio basket order screen with JavaFX properties. It turns the constituents of the
 * current basket into one trade row per constituent and sub fund account, prices and sizes those
 * rows by the chosen strategy, and totals them. It then builds per-portfolio basket order advices
 * to submit, or reloads rows from an existing instruction. Rows live both in the flat listItem and
 * in mapItem per account, so every add or remove has to touch both. Listeners registered in init
 * funnel almost every setting change into calSecs, which runs on the calChange scheduler and then
 * on the FX thread in a fixed order: prices, abstract weights, counts, totals.
 */
package cms.tmx.instructions.viewers.portfolio.basket.mail;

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
import cms.tmx.utils.MarketUtils;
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

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class InstructionPortfBsktMailTradeModel extends MxModel {
	/**
	 * Accounts whose constituents are loaded as rows; calCount's money, position and percent
	 * strategies iterate this list. setAccList swaps the reference without moving any listener,
	 * because none is attached to it here.
	 */
	private ObservableList<CcsFundAccount> listAccount = FxUtils.newList();
	/**
	 * Flat list of every row across all accounts. calTotal, the filters and submission read this
	 * list. lstnItems watches it, so structural changes schedule a recalculation.
	 */
	protected ObservableList<BasketTradeItem> listItem = FxUtils.newList();
	/**
	 * Per-account view of the same rows held in listItem. addAccSecs and fillBasketTradeItems
	 * store a list of the rows they add, and removeAccSecs uses it to remove exactly those rows
	 * from listItem. addAccSecs treats a non-empty entry as "already loaded" and skips the
	 * account.
	 */
	private Map<CcsFundAccount, ObservableList<BasketTradeItem>> mapItem = new HashMap<>(500);
	/** 买入模式选中 */
	private BooleanProperty buy = new SimpleBooleanProperty(true);
	/** 卖出模式选中 */
	private BooleanProperty sell = new SimpleBooleanProperty(false);
	/** 买卖模式选中 */
	private BooleanProperty buySell = new SimpleBooleanProperty(false);
	/** 是否允许改单 */
	private BooleanProperty canModify = new SimpleBooleanProperty(true);
	/** 价格档位 */
	protected ObjectProperty<MxNode> gear = new SimpleObjectProperty<>();
	/** 价格类型 */
	protected ObjectProperty<MxNode> priceLimitType = new SimpleObjectProperty<>();
	/** 浮动值 */
	private DoubleProperty floating = new SimpleDoubleProperty();
	/** 篮子策略类型 */
	protected ObjectProperty<MxNode> stg = new SimpleObjectProperty<>();
	/** 篮子份数 */
	private DoubleProperty countBsk = new SimpleDoubleProperty(1);
	/** 组合调仓份数 */
	private DoubleProperty countBskForAdgust = new SimpleDoubleProperty(0);
	/** 金额 */
	private DoubleProperty money = new SimpleDoubleProperty();
	/** %总资产 */
	private DoubleProperty assetPct = new SimpleDoubleProperty();
	/** %可用资金 */
	private DoubleProperty canBuyPct = new SimpleDoubleProperty();
	/** %持仓 */
	private DoubleProperty canSellPct = new SimpleDoubleProperty();
	/**
	 * Total order amount of the selected, visible rows, written by calTotal after the
	 * connect-market rate conversion in getRateAmt.
	 */
	private DoubleProperty amount = new SimpleDoubleProperty();
	/** 委托总股数 */
	private LongProperty totalQuantity = new SimpleLongProperty();
	/**
	 * Decides how floating is sent: true puts it in the advice as a float percent, false as a
	 * float price. priceModel also receives it when computing each row's price.
	 */
	private BooleanProperty pctUnit = new SimpleBooleanProperty(true);
	/** 委托证券只数 */
	private IntegerProperty num = new SimpleIntegerProperty();
	/** 过滤涨停 */
	private BooleanProperty filterUp = new SimpleBooleanProperty(false);
	/** 过滤跌停 */
	private BooleanProperty filterDown = new SimpleBooleanProperty(false);
	/** 全选状态 */
	private BooleanProperty filterAll = new SimpleBooleanProperty(false);
	/** 智能减仓 */
	private BooleanProperty smartSell = new SimpleBooleanProperty(false);
	/** 买入时，计算数量时是否扣减持仓 */
	private BooleanProperty useInventory = new SimpleBooleanProperty(false);
	/** 行情刷新间隔 */
	private static final int REFRESH_MARKET_INTERVAL = 800;
	/** 计算（数据刷新间隔） */
	private static final int CALCULATE_INTERVAL = 500;
	/** 持仓刷新间隔 */
	private static final int REFRESH_INTERVAL = 1000;
	/** 审批流首个步骤id */
	public static final int FIRST_SETP_ID = 1;
	/** 是否正常下单页面，或者算法单 */
	private BooleanProperty normal = new SimpleBooleanProperty(true);
	/** 读取成分股错误信息 */
	private StringProperty errInfo = new SimpleStringProperty("");

	@Inject
	private CcsPortfPositionModel ccsPosModel;
	@Inject
	private PortfolioAccountModel portfAccntModel;
	@Inject
	private BasketInfo bi;
	@Inject
	private IBaseApi baseApi;
	@Inject
	private MObjFactory of;

	@Inject
	private BasketGearPriceModel priceModel;
	@Inject
	private BatchEntrust batchEntrust;
	/** 持仓数据更新调度器 */
	@Inject
	private MScheduler posUpdate;
	/** 行情更新调度器 */
	@Inject
	private MScheduler sdUpdateMkt;
	/** 成份股计算调度器 */
	@Inject
	protected MScheduler calChange;
	@Inject
	private ExecutorService exe;
	@Inject
	private MEventService es;
	@Inject
	protected IFundAccountService fundAccMng;
	@Inject
	protected IPostService postMng;
	/** 用于审批流程对应的账户 */
	@Inject
	public InstructionAccountModel instrAccModel;
	/** 指令模型 */
	@Inject
	protected InstructionModel insModel;
	@Inject
	private IRefDataMng refMng;
	@Inject
	private MessagePromptMng mpMng;
	/** 面板类型 */
	private String instructionPanelType = "";
	/**
	 * Instruction being reloaded; set by fillBasketTradeItems and passed as the first argument to
	 * the batch submit in entrust.
	 */
	private Instruction instruction;
	@Inject
	protected BasketTradeItemFactory bskTradeItemFactory;
	/** 正常篮子 执行比例 */
	private DoubleProperty exeRatio = new SimpleDoubleProperty();
	@Inject
	public BasketAlgoModel algoModel;
	/**
	 * Remark copied unchanged into every advice built by getBasketOrderAdvice; set only through
	 * setPostil.
	 */
	private String postil = "";
	@Inject
	protected InstructionExecMng resourceDetailMng;
	@Inject
	private IMarketDataMng marketMng;
	/**
	 * Expiry text per fund account, filled from outside through the setter. getBasketOrderAdvice
	 * copies the first non-empty value it meets for each portfolio's advice.
	 */
	protected Map<FundAccount, String> insExpiredMap = new HashMap<>();
	/**
	 * Appointed traders per fund account, filled from outside. When several accounts of one
	 * portfolio have a setting, the last one visited overwrites the advice's trader ids.
	 */
	protected Map<FundAccount, AppointedTraderSetting> fundTraderMap = new HashMap<>();

	/**
	 * Reacts only to added or removed rows, not to permutations or in-place updates. The listener
	 * is kept in a field because init registers it through a WeakListChangeListener, which would
	 * let an unreferenced lambda be collected and silently stop recalculation.
	 */
	private ListChangeListener<? super BasketTradeItem> lstnItems = change -> {
		while (change.next()) {
			if (!change.wasAdded() && !change.wasRemoved())
				continue;
			calSecs();
		}
	};

	/**
	 * 篮子变动监听
	 */
	private InvalidationListener lstnBi = ob -> {
		// For panel types other than "3" and "4" the rows are rebuilt from the basket, since
		// constituents may have changed. For those two panel types the existing rows are kept and
		// only recalculated.
		if (!"3".equals(instructionPanelType) && !"4".equals(instructionPanelType)) {
			filterStg();
			reloadSecs();
		} else { // 恒生算法或 AD
			calSecs();
		}
	};

	private void filterStg() {
	}

	/**
	 * 行情刷新
	 */
	private InvalidationListener lstMkt = ob -> getSdUpdateMkt().schedule(event -> {
		// With no rows there is nothing to reprice, so the work is skipped before touching the FX
		// thread.
		if (getItems().isEmpty())
			return;
		// The scheduler callback is not on the FX thread, and the steps below set JavaFX
		// properties bound to the view, so they run through Platform.runLater.
		Platform.runLater(() -> {
			long begin = System.currentTimeMillis();
			onFilterMktChange();
			// Prices are recalculated except in the one case of panel type "4" with price limit
			// type "2", where the rows keep the prices they already have.
			if (!"4".equals(getInstructionPanelType()) || !"2".equals(getPriceLimitType().getRaw())) {
				for (BasketTradeItem item : getItems()) {
					if (item.isSelected()) {
						calPrice(item);
					}
				}
			}
			// Strategy "1" sizes rows from basket copies and does not depend on price, so a market
			// tick does not need to recount it.
			if (!getStg().is("1")) {
				calCount();
			}
			calTotal();
			getBi().calInfo();
			logger.info("行情变动触发刷新耗时：" + (System.currentTimeMillis() - begin));
		});
	});

	/**
	 * Reentrancy guard shared by lstn and onFilterAllChange. When lstn sets filterAll, the
	 * filterAll listener runs onFilterAllChange, which sees flag false and does not rewrite every
	 * row's selection; the reverse holds too.
	 */
	private boolean flag = true;
	/**
	 * 全选监听
	 */
	public ChangeListener<Boolean> lstn = (obv, old, now) -> {
		if (flag) {
			flag = false;
			if (!now) {
				if (isFilterAll())
					setFilterAll(false);
			}
			int select = getSelectedList().size();
			int up = getUpList().size();
			int down = getDownList().size();
			int stop = getStopList().size();
			if (now) {
				// Only the first matching condition is checked. With both filters on and a row at
				// limit down, this first test can fail and the combined test below is the one that
				// matches.
				if (isFilterUp() && listItem.size() == select + up + stop) {
					setFilterAll(true);
				} else if (isFilterDown() && listItem.size() == select + down + stop) {
					setFilterAll(true);
				} else if ((isFilterUp() && isFilterDown()) && listItem.size() == (select + up + down + stop)) {
					setFilterAll(true);
				} else if (listItem.size() == (select + stop)) {
					setFilterAll(true);
				}
			}
			flag = true;
		}
	};

	/** 持仓监听 */
	private InvalidationListener lstPosition = ob -> {
		for (BasketTradeItem item : getItems()) {
			subscribePosition(item);
		}
		getPosUpdate().schedule(event ->calSecs());

	};

	/**
	 * Defaults are set before any listener is added, so initial values do not trigger
	 * recalculation. The weak listeners rely on the lstnBi, lstMkt, lstnItems and lstPosition
	 * fields to stay reachable. initQuery runs last, so position results arrive after the position
	 * listener is in place.
	 */
	@PostConstruct
	public void init() {
		// Strategy starts at "1" with the node trimmed to that single option; reloadStg adds the
		// other strategies later.
		MxNode node = MxNodeFactory.createNew("basket_strategy_type", "1");
		initStrategyType(node);
		stgProperty().set(node);

		// The gear node is loaded through the object factory instead of MxNodeFactory, and
		// initPriceGear keeps only option "11".
		node = of.create(MxNode.class).load("bsk_handicap", "11");
		initPriceGear(node);
		gearProperty().set(node);
		node = MxNodeFactory.createNew("basket_price_type", "3");
		priceLimitTypeProperty().set(node);

		// All three mode flags go through onBsChange, which acts only on the flag that became
		// true, so one mode switch reloads prices and filters once rather than twice.
		buyProperty().addListener((obv, old, newV) -> onBsChange(newV));
		sellProperty().addListener((obv, old, newV) -> onBsChange(newV));
		buySellProperty().addListener((obv, old, newV) -> onBsChange(newV));
		filterUpProperty().addListener(ob -> onFilterChange("basket_filter_up"));
		filterDownProperty().addListener(ob -> onFilterChange("basket_filter_down"));
		filterAllProperty().addListener(ob -> onFilterAllChange());
		// Gear, floating and unit changes reset manually edited prices, unlike the settings below,
		// which only resize rows.
		gearProperty().addListener(data -> onPriceChange());
		floatingProperty().addListener(data -> onPriceChange());
		pctUnitProperty().addListener(ob -> onPriceChange());
		countBskProperty().addListener(data -> calSecs());
		// A change to the adjustment copy count rebuilds all rows instead of just resizing them,
		// because allocateByPosAdjust may have flipped row sides that need to start again from the
		// basket.
		countBskForAdgustProperty().addListener(data -> reloadSecs());
		moneyProperty().addListener(data -> calSecs());
		assetPctProperty().addListener(data -> calSecs());
		canBuyPctProperty().addListener(data -> calSecs());
		canSellPctProperty().addListener(data -> calSecs());
		stgProperty().addListener(data -> calSecs());
		priceLimitTypeProperty().addListener(data -> calSecs());
		smartSellProperty().addListener((obv, old, newV) -> onSmartSellChange(newV));
		useInventoryProperty().addListener((obv, old, newV) -> onUseInventoryChange(newV));

		getBi().changedProperty().addListener(new WeakInvalidationListener(lstnBi));// 篮子变动引起行情变动，行情变动计算篮子
		getBi().mktChangedProperty().addListener(new WeakInvalidationListener(getLstMkt()));
		getPosUpdate().setInterval(REFRESH_INTERVAL);
		getSdUpdateMkt().setInterval(REFRESH_MARKET_INTERVAL);
		calChange.setInterval((CALCULATE_INTERVAL));
		// 篮子成份股变动
		getItems().addListener(new WeakListChangeListener<>(lstnItems));
		getPostModel().mapChangeProProperty().addListener(new WeakInvalidationListener(getLstPosition()));
		exeRatioProperty().addListener((obv, old, newV) -> calSecs());
		getPostModel().initQuery();
	}

	/**
	 * Manual price flags are cleared first. Otherwise calPrice would skip the edited rows and keep
	 * their old prices after a gear or floating change. The rest mirrors the market refresh but
	 * leaves out the limit filters and calInfo.
	 */
	private void onPriceChange() {
		clearManualModifyFlag();
		getSdUpdateMkt().schedule(event -> Platform.runLater(() -> {
			long begin = System.currentTimeMillis();
			if (!"4".equals(getInstructionPanelType()) || !"2".equals(getPriceLimitType().getRaw())) {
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

		}));
	}

	public void onSecAccChange() {
	}

	/**
	 * The filterFlag decides which rows are touched: "basket_filter_up" only changes limit-up
	 * rows, "basket_filter_down" only limit-down rows, and anything else reapplies all stop and
	 * limit rules.
	 */
	public void onFilterChange(String filterFlag) {
		for (BasketTradeItem item : getItems()) {
			checkItemDisable(item, filterFlag);// 设置disable属性
		}
	}

	/**
	 * 行情变化时调用一次，刷新涨停、跌停、停盘数据变化
	 */
	public void onFilterMktChange() {
		for (BasketTradeItem item : getItems()) {
			checkMktItemDisable(item);
		}
	}

	/**
	 * 全选框改变,过滤非全选涨停、跌停、停盘全选框的成份股
	 */
	public void onFilterAllChange() {
		if (flag) {
			flag = false;
			for (BasketTradeItem item : getItems()) {
				if (!item.isVisible())
					continue;
				checkAllItemDisable(item);
			}
			flag = true;
		}
	}

	/**
	 * Stopped rows are always deselected and disabled. Rows at limit up or down are left as the
	 * filters set them. All other rows are enabled again and their selection restored from the
	 * manual flag, so a row that stops trading regains the user's choice when it resumes.
	 */
	protected void checkMktItemDisable(BasketTradeItem item) {
		BasketItem info = item.getItem();
		if (info == null || info.getMktItem() == null) {
			return;
		}
		if (info.getMktItem().getStop().getValue()) { // 停盘
			item.setSelected(false);
			item.setDisabled(true);
			if (!item.isManuallySelected()) {
				item.setSelected(false);
			}
		} else if (info.getMktItem().getLimitUp().getValue() || info.getMktItem().getLimitDown().getValue()) {
			// 涨停 或 跌停 不修改状态
		} else { // 非停非涨停，不跌停
			item.setSelected(item.isManuallySelected());
			item.setDisable(false);
		}
	}

	/**
	 * For ordinary rows, filterAll drives both the selection and the manual flag, so later market
	 * refreshes keep the choice. Limit rows follow filterAll only when their filter is off, and
	 * then their manual flag is not changed; when the filter is on, they are left untouched.
	 */
	protected void checkAllItemDisable(BasketTradeItem item) {
		boolean all = isFilterAll();
		BasketItem info = item.getItem();
		if (info == null || info.getMktItem() == null) {
			return;
		}
		if (info.getMktItem().getStop().getValue()) {
			// 停盘
			item.setSelected(false);
			item.setDisabled(true);
			if (!item.isManuallySelected()) { // 非手动选中状态和数据筛选无关
				item.setSelected(false);
			}
		} else if (info.getMktItem().getLimitUp().getValue()) {
			if (isFilterUp()) {// 不改变
				return;
			} else {
				item.setDisabled(false);
				item.setSelected(all);
			}
		} else if (info.getMktItem().getLimitDown().getValue()) {
			if (isFilterDown()) {// 不改变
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
	 * 停盘
	 *
	 * @return
	 */
	public ObservableList<BasketTradeItem> getStopList() {
		// Items whose market data has not arrived yet are left out of these filters, as the
		// disable checks also skip them.
		return getItems().filtered(pd -> pd.getItem() != null && pd.getItem().getMktItem() != null
				&& pd.getItem().getMktItem().getStop().getValue());
	}

	/**
	 * 涨停
	 *
	 * @return
	 */
	public ObservableList<BasketTradeItem> getUpList() {
		return getItems().filtered(pd -> pd.getItem() != null && pd.getItem().getMktItem() != null
				&& pd.getItem().getMktItem().getLimitUp().getValue());
	}

	/**
	 * 跌停
	 *
	 * @return
	 */
	public ObservableList<BasketTradeItem> getDownList() {
		return getItems().filtered(pd -> pd.getItem() != null && pd.getItem().getMktItem() != null
				&& pd.getItem().getMktItem().getLimitDown().getValue());
	}

	/**
	 * 清空后按账户列表重新加载全部成分股
	 */
	protected void reloadSecs() {
		getMapItem().clear();
		getItems().clear();
		for (CcsFundAccount acc : getAccList()) {
			addAccSecs(acc);
		}
	}

	/**
	 * 通过用户账户粒度添加篮子对应的证券账户
	 *
	 * @param acc
	 */
	public void addAccSecs(CcsFundAccount acc) {
		// The error text is reset on every call, and each constituent without static reference
		// data is appended to it.
		setErrInfo("");
		// Only sub fund accounts can be bound to portfolio security accounts; any other account
		// type adds no rows.
		if (!(acc instanceof CcsSubFundAccount))
			return;
		List<BasketTradeItem> listTmp = new LinkedList<>();
		if (getBi().getItemShowList() == null)
			return;
		// A second call for an account that already has rows is a no-op, which keeps rows from
		// being duplicated when onPortfolioChange and reloadSecs overlap.
		if (getMapItem().get(acc) != null && !getMapItem().get(acc).isEmpty()) {
			return;
		}
		for (BasketItem info : getBi().getItemShowList()) {
			if (info.getRefItem() == null) {
				setErrInfo(getErrInfo() + info.getSecurityId() + info.getSecurityName() + "未获取到静态行情 ");
				continue;
			}
			BasketTradeItem item = bskTradeItemFactory.create();
			item.setBasketName(getBi().getBasket().getName());
			item.setAcc(acc);

			ObservableList<SecAccount> secList = null;
			CcsSubFundAccount subFundAcc = CcsSubFundAccount.class.cast(acc);
			Map<CcsFundAccount, List<SecAccount>> map = portfAccntModel.getMap(subFundAcc.getPortfolioId());
			secList = map.get(subFundAcc) == null ? null : FXCollections.observableList(map.get(subFundAcc));

			// The row takes the first security account whose exchange matches the constituent's
			// market. A constituent with no matching account is skipped. When the account has no
			// security accounts at all, the row is built but not kept, because rows without a
			// security account are never added.
			if (secList != null && !secList.isEmpty()) {
				List<SecAccount> validSecs = secList
						.filtered(fd -> fd.getExchange().getRaw().equals(info.getMarket().getRaw()));
				if (validSecs.isEmpty())
					continue;
				item.setSecAcc(validSecs.get(0));
			}
			item.setItem(info);
			item.setMarket(MarketUtils.getMarketNameById(info.getMarket().getRaw()));
			item.setRlWeight(info.getWeight());
			// A row's side comes from isBuyItem: the basket item's own side when the basket has
			// direction, otherwise the screen mode. "49" marks a buy row and "50" a sell row
			// throughout this class.
			item.getBsTrade().setRaw(isBuyItem(item) ? "49" : "50");
			if (item.getSecAcc() != null) {
				listTmp.add(item);
			}
			checkItemDisable(item, "");
			subscribePosition(item);
			// Each selection toggle schedules a full recalculation, since abstract weights depend
			// on which rows are selected.
			item.selectedProperty().addListener(ob -> calSecs());
		}
		// The rows reach the flat list and the map together. The map holds an observable wrapper
		// of listTmp, so both refer to the same row objects.
		getItems().addAll(listTmp);
		getMapItem().put(acc, FXCollections.observableList(listTmp));
		calSecs();// 用户账户，计算数量
	}

	/**
	 * Removes exactly the rows recorded for this account; an account never loaded is ignored.
	 */
	public void removeAccSecs(CcsFundAccount acc) {
		List<BasketTradeItem> accItemList = getMapItem().get(acc);
		if (accItemList != null) {
			getItems().removeAll(accItemList);
			getMapItem().remove(acc);
		}
	}

	/**
	 * The position query runs on the injected executor so the FX thread is not blocked; results
	 * come back through the position map listener.
	 */
	private void queryPostition() {
		exe.execute(() -> getPostModel().query());
	}

	/**
	 * Strategy "6" ignores this switch because isUseInventory is false under it. Turning it on
	 * re-applies each buy row's current count and recounts at once, where calSpecialCount
	 * subtracts the position. Turning it off goes through the full scheduled calSecs.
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
			return;
		}
		calSecs();
	}

	/**
	 * Turning smart sell on re-applies each sell row's count and then recounts at once, so
	 * calSpecialCount can cap sell counts at canSell. Turning it off runs the full scheduled
	 * recalculation, which rebuilds counts without the cap.
	 */
	private void onSmartSellChange(boolean newV) {
		if (newV) {
			for (BasketTradeItem item : getItems().filtered(pd -> pd.getBsTrade().getRaw().equals("50"))) {
				setEntrustCount(item, item.getSellCount());
			}
			calCount();
			calTotal();
			return;
		}
		calSecs();
	}

	/**
	 * 刷新数据资源（资金、持仓、篮子/成分股）
	 *
	 */
	public void refresh() {
		fundAccMng.queryFundAccountList();
		queryPostition();
		bi.refresh();
	}

	/**
	 * 计算可下单成分股数据（数量和价格）
	 *
	 */
	public void calSecs() {
		// The order of steps matters. Prices are set first because money-based sizing divides by
		// them. calAbWeight must run before calCount because allocation by money reads each row's
		// abstract weight. calTotal sums the final counts, and changed() then notifies observers.
		calChange.schedule(event -> Platform.runLater(() -> {
			long b = System.currentTimeMillis();
			if (!"4".equals(getInstructionPanelType()) || !"2".equals(getPriceLimitType().getRaw())) {
				for (BasketTradeItem item : getItems()) {
					// Rows are cleared with true, except for panel types "3" and "4", which get
					// false.
					item.clear(!"4".equals(getInstructionPanelType()) && !"3".equals(getInstructionPanelType()));
					if (item.isSelected() && item.isVisible()) {
						calPrice(item);
					}
				}
			}
			calAbWeight();// 根据股票属性选中状态及可见属性，计算正确的权重
			calCount();
			calTotal();
			changed();// 通知模型已变化
			logger.info("篮子权重及数量计算耗时：" + (System.currentTimeMillis() - b));
		}));
	}

	/**
	 * 投资组合发生变化
	 *
	 * @param change
	 */
	public void onPortfolioChange(ListChangeListener.Change<? extends Portfolio> change) {
		while (change.next()) {
			if (change.wasAdded()) {// 加入了组合,添加该组合绑定的账户
				change.getAddedSubList().forEach(each -> {
					pickDefaultFundAccnt(each);
				});
			}

			if (change.wasRemoved()) {// 移除了组合
				change.getRemoved().forEach(each -> {
					Map<CcsFundAccount, List<SecAccount>> accntMap = portfAccntModel.getMap(each);
					accntMap.keySet().forEach(subFundAccnt -> {
						getAccList().remove(subFundAccnt);
						removeAccSecs(subFundAccnt);
					});
				});
			}
		}
	}

	/** 默认添加选中的资金账号 */
	private void pickDefaultFundAccnt(Portfolio each) {
		Map<CcsFundAccount, List<SecAccount>> accntMap = portfAccntModel.getMap(each);
		for (CcsFundAccount accnt : accntMap.keySet()) {
			CcsSubFundAccount subFundAcc = CcsSubFundAccount.class.cast(accnt);
			Map<CcsFundAccount, List<SecAccount>> map = portfAccntModel.getMap(subFundAcc.getPortfolioId());
			List<SecAccount> list = FXCollections.observableList(map.get(subFundAcc));
			if (list != null && !list.isEmpty()) {
				addAcc(accnt);
				addAccSecs(accnt);
			}
		}
	}

	/**
	 * 添加子账户到账户列表中
	 *
	 * @param subAccnt
	 */
	private void addAcc(CcsFundAccount subAccnt) {
		if (!getAccList().contains(subAccnt)) {
			getAccList().add(subAccnt);
		}
	}

	/**
	 * 按用户账户粒度计算抽象权重，已选中，买入、卖出抽象权重
	 */
	private void calAbWeight() {
		// 按用户账户粒度计算权重
		getMapItem().values().forEach(each -> {
			double undefineWeight = 0.0;
			double buyWeight = 0.0;
			double sellWeight = 0.0;
			for (BasketTradeItem item : each.filtered(pd -> pd.isSelected() && pd.isVisible())) {
				double weight = item.getItem().getWeight();
				switch (item.getBsTrade().getRaw()) {
				case "49":
					buyWeight += weight;
					break;
				case "50":
					sellWeight += weight;
					break;
				// Rows whose side is neither "49" nor "50" form their own group, normalised
				// against each other.
				default:
					undefineWeight += weight;
					break;
				}
			}
			/*
			 * 重新设置权重
			 */
			for (BasketTradeItem item : each) {
				double weight = item.getItem().getWeight();
				switch (item.getBsTrade().getRaw()) {
				case "49":
					if (buyWeight == 0) {
						item.setAbWeight(0);
					} else {
						item.setAbWeight(
								item.isSelected() ? (DecimalUtils.getValueByScale(weight / buyWeight * 100, 4)) : 0.0);
					}
					break;
				case "50":
					if (sellWeight == 0) {
						item.setAbWeight(0);
					} else {
						item.setAbWeight(item.isSelected() //
								? (DecimalUtils.getValueByScale(weight / sellWeight * 100, 4))
								: 0.0);
					}
					break;
				default:
					if (undefineWeight == 0) {
						item.setAbWeight(0);
					} else {
						item.setAbWeight(item.isSelected()
								? (DecimalUtils.getValueByScale(weight / undefineWeight * 100, 4))
								: 0.0);
					}
					break;
				}
			}
		});
	}

	/** 在价格变动时，清除手动修改标志值 */
	private void clearManualModifyFlag() {
		for (BasketTradeItem basketTradeItem : getItems()) {
			basketTradeItem.setManualModify(false);
		}
	}

	/**
	 * 计算成分股价格
	 *
	 * @param item
	 */
	private void calPrice(BasketTradeItem item) {
		if (item.isManualModify()) {// 手动修改价格之后，不重新计算价格
			return;
		}
		double price = priceModel.getPrice(item, getGear(), getFloating(), isPctUnit());
		boolean isLmt = false;// 是否限价
		boolean checkLmt = false;// 价格是否需要校验
		if (isNormal()) {
			// 正常篮子
			switch (getInstructionPanelType()) {
			case "0": // 普通
				isLmt = false;
				break;
			case "1": // TWAP
			case "2": // VWAP
			case "3": // 恒生
				isLmt = isLmitType();
				break;
			case "4":// AD
				isLmt = false;
				checkLmt = isLmitType();
				break;
			}
		} else {
			isLmt = isLmitType();
		}
		setPriceBuyLmtType(item, price, isLmt, checkLmt);
	}

	/**
	 * 根据买卖方向设置成分股价格
	 *
	 * @param item
	 * @param price 设置的价格
	 * @param isLmt 是否限价
	 * @param checkLmt 是否需要校验价格
	 */
	private void setPriceBuyLmtType(BasketTradeItem item, double price, boolean isLmt, boolean checkLmt) {
		item.setIsLmt(isLmt);
		boolean updateLimitPrice = (!"4".equals(getInstructionPanelType()) && !"3".equals(getInstructionPanelType())); // 非恒生算法和AD，更新限价
		if (isBuy()) {
			if (isLmt) {
				if (updateLimitPrice)
					item.setUpperLimitPrice(price);
			} else {
				if (checkLmt) {// 校验价格
					item.setBuyPrice(price > item.getUpperLimitPrice() ? item.getUpperLimitPrice() : price);
				} else {
					item.setBuyPrice(price);
				}
			}
			return;
		}
		if (isSell()) {
			if (isLmt) {
				if (updateLimitPrice)
					item.setLowerLimitPrice(price);
			} else {
				if (checkLmt) {
					item.setSellPrice(price > item.getLowerLimitPrice() ? price : item.getLowerLimitPrice());
				} else {
					item.setSellPrice(price);
				}
			}
			return;
		}
		// 买卖模式
		if (item.getBsTrade().getRaw().equals("49")) {
			if (isLmt) {
				if (updateLimitPrice)
					item.setUpperLimitPrice(price);
			} else {
				if (checkLmt) {// 校验价格
					item.setBuyPrice(price > item.getUpperLimitPrice() ? item.getUpperLimitPrice() : price);
				} else {
					item.setBuyPrice(price);
				}
			}
		} else {
			if (isLmt) {
				if (updateLimitPrice)
					item.setLowerLimitPrice(price);
			} else {
				if (checkLmt) {
					item.setSellPrice(price > item.getLowerLimitPrice() ? price : item.getLowerLimitPrice());
				} else {
					item.setSellPrice(price);
				}
			}
		}
	}

	/**
	 * Price types "1", "4" and "5" count as limit types; calPrice, calTotal and
	 * buildBasketOrderAdvice all branch on this.
	 */
	private boolean isLmitType() {
		return "1".equals(getPriceLimitType().getRaw()) || "4".equals(getPriceLimitType().getRaw())
				|| "5".equals(getPriceLimitType().getRaw());
	}

	/**
	 * 调整entrust页面的参数信息
	 */
	private void calTotal() {
		Set<String> setSecs = new HashSet<String>();
		double total = 0d;
		long totalQty = 0;
		for (BasketTradeItem item : getItems().filtered(i -> i.isSelected() && i.isVisible())) {
			boolean isBuy = isBuySell() ? item.getBsTrade().getRaw().equals("49") : isBuy();
			if ("4".equals(getInstructionPanelType())) { // AD
				if (isNormal()) {
					total += getRateAmt(item.getAmt(isBuy), item.getItem().getRefItem(), isBuy);
				}
			} else if (isLmitType()) { // 限价
				total += getRateAmt(item.getLmtAmt(isBuy), item.getItem().getRefItem(), isBuy);
			} else {
				total += getRateAmt(item.getAmt(isBuy), item.getItem().getRefItem(), isBuy);
			}
			// 总数量
			totalQty += item.getCount(isBuy);
			if (item.getCount(isBuy) > 0) {
				setSecs.add(item.getItem().getSecurityId());
			}
		}
		setAmount(total);
		setNum(setSecs.size());
		setTotalQuantity(totalQty);
	}

	/**
	 * 获取真实交易金额(只处理沪股通、深股通)
	 *
	 * @param amt
	 * @param item
	 * @param isBuy
	 * @return
	 */
	private double getRateAmt(double amt, RefItem item, boolean isBuy) {
		if ("SHSC".equals(item.getMarket()) || "SZSC".equals(item.getMarket())) {// 沪股通、深股通
			if (isBuy) {
				return amt * (Double.valueOf(RefItem.getAskRate()) == 0 ? 1 : Double.valueOf(RefItem.getAskRate()));
			} else {
				return amt * (Double.valueOf(RefItem.getBidRate()) == 0 ? 1 : Double.valueOf(RefItem.getBidRate()));
			}
		}
		return amt;
	}

	/**
	 * 计算所有成分股数量
	 *
	 */
	protected void calCount() {
		if (getStg().is("1")) {
			allocateCount();
		} else if (getStg().is("2")) {
			allocateMoney();
		} else if (getStg().is("5")) {
			allocateByPos();
		} else if (getStg().is("6")) {// 组合调仓
			allocateByPosAdjust();
		} else {
			allocateByPer();
		}
		calSpecialCount();
	}

	/**
	 * 根据买卖方向、持仓及智能减仓设置，调整成分股委托数量
	 */
	private void calSpecialCount() {
		for (BasketTradeItem item : getItems()
				.filtered(item1 -> item1.isSelected() && item1.isVisible())) {
			double per = getCanSellPct() / 100.0;
			long count = item.getCount(isBuy());
			if (isBuy()) {
				if (isUseInventory()) {
					count = count - (long) item.getPosition(); // 买入，使用持仓，计算数量时，数量-持仓数
				}

				count = MathUtils.calCount(count, getUnit(item));
				count = (count < 0 ? 0 : count);
				item.setBuyCount(count);
			} else if (isSell()) {
				boolean canSellSmaller =  (item.getCanSell() <= count);
				count = isSmartSell() ? Math.min(item.getCanSell(), count) : count;// 智能减仓时，取数量与可卖数的较小值
				// Rounding uses a unit of 1 for strategy "5" at 100%, or when smart sell capped
				// the count at canSell; otherwise it uses the trading unit.
				if (count != item.getCanSell()) {
					// 按持仓100%或智能减仓取可卖数时按1股取整，其他情况按交易单位取整
					count = MathUtils.calCount(count,
							(getStg().getRaw().equals("5") && per == 1) || (canSellSmaller && isSmartSell()) ? 1 : getUnit(item));
				}
				item.setSellCount(count);
			} else {
				if (item.getBsTrade().getRaw().equals("49")) {
					count = item.getCount(true);
					if (isUseInventory()) {
						count = count - (long) item.getPosition(); // 买入，使用持仓，计算数量时，数量-持仓数
					}
					count = MathUtils.calCount(count, getUnit(item));
					count = (count < 0 ? 0 : count);
					item.setBuyCount(count);
				} else {
					count = item.getCount(false);
					count = isSmartSell() ? Math.min(item.getCanSell(), count) : count;// 智能减仓时，取数量与可卖数的较小值
					if (count != item.getCanSell()) {
						// 按持仓100%时按1股取整，其他情况按交易单位取整
						count = MathUtils.calCount(count,
								(getStg().getRaw().equals("5") && per == 1) ? 1 : getUnit(item));
					}
					item.setSellCount(count);
				}
			}
			// Both the available and the target quantity take the final count, so later display
			// and the percentage-based setDownCount start from it.
			item.setAvailableQty(count);
			item.setTargetCount(count);
		}
	}

	/**
	 * 按篮子份数计算
	 *
	 */
	protected void allocateCount() {
		for (BasketTradeItem item : getItems()
				.filtered(item1 -> item1.isSelected() && item1.isVisible())) {
			allocateItemCount(item);
		}
	}

	/**
	 * 按篮子份数计算数量
	 *
	 * @param item
	 */
	private void allocateItemCount(BasketTradeItem item) {
		double count = getCountBsk();
		long number = item.getItem().getCount();
		if (count == 0 || number == 0) {
			return;
		}
		long actual = 0;
		if ("50".equals(item.getBsTrade().getRaw())
				&& MathUtils.calCount(Double.valueOf(count * number), 1) == item.getCanSell()) {
			actual = MathUtils.calCount(Double.valueOf(count * number), 1);
		} else {
			actual = MathUtils.calCount(Double.valueOf(count * number), getUnit(item));
		}
		setEntrustCount(item, actual);
	}

	/** 组合调仓，按持仓计算 */
	private void allocateByPosAdjust() {
		boolean sideChanged = false;
		for (BasketTradeItem item : getItems().filtered(item1 -> item1.isSelected() && item1.isVisible())) {
			String side = item.getBsTrade().getRaw();
			allocateByPosAdjust(item);
			sideChanged |= !Objects.equals(side, item.getBsTrade().getRaw());
		}
		/*
		 * 重新触发计算
		 */
		if (sideChanged)
			calSecs();
	}

	/**
	 * Acts only in buy-and-sell mode with nonzero copies. The target is copies times the standard
	 * count, minus the current position. Example: 2 copies of 500 with a position of 1,300 gives
	 * -300, so the row becomes a sell of 300. With a position of 800 it is a buy of 200; an equal
	 * position is a buy of 0.
	 */
	private void allocateByPosAdjust(BasketTradeItem item) {
		double count = getCountBskForAdgust();
		long number = item.getItem().getCount();
		if (count == 0 || number == 0) {
			return;
		}
		if (!isBuySell()) // 仅买卖模式下调仓
			return;
		Double target = count * number;
		long pos = item.getPosition();
		double value = target - pos;
		long actual = 0;
		if (value < 0) {
			item.getBsTrade().setRaw("50");// 根据具体成份股来修改买卖状态
			// A sell difference equal to canSell is rounded with a unit of 1, so the whole
			// position can be closed.
			if (Double.valueOf(Math.abs(value)).intValue() == item.getCanSell()) {
				// 卖出数量等于可卖数量时按1股取整
				actual = MathUtils.calCount(Double.valueOf(Math.abs(value)), 1);
			} else {
				actual = MathUtils.calCount(Double.valueOf(Math.abs(value)), getUnit(item));
			}
		} else {
			item.getBsTrade().setRaw("49");
			actual = MathUtils.calCount(Double.valueOf(Math.abs(value)), getUnit(item));
		}
		setEntrustCount(item, actual);
	}

	/**
	 * 设置委托数量
	 *
	 * @param item
	 * @param count
	 * @return 调整后的委托数量
	 */
	private long setEntrustCount(BasketTradeItem item, long count) {
		double per = getCanSellPct() / 100.0;
		if (isBuy()) {
			count = MathUtils.calCount(count, getUnit(item));
			count = (count < 0 ? 0 : count);
			item.setBuyCount(count);
		} else if (isSell()) {
			if (count != item.getCanSell()) {
				count = MathUtils.calCount(count, (getStg().getRaw().equals("5") && per == 1) ? 1 : getUnit(item));
			}
			item.setSellCount(count);
		} else {
			if (item.getBsTrade().getRaw().equals("49")) {
				count = MathUtils.calCount(count, getUnit(item));
				count = (count < 0 ? 0 : count);
				item.setBuyCount(count);
			} else {
				if (count != item.getCanSell()) {
					count = MathUtils.calCount(count, (getStg().getRaw().equals("5") && per == 1) ? 1 : getUnit(item));
				}
				item.setSellCount(count);
			}
		}
		item.setTargetCount(count);
		item.setAvailableQty(count);
		return count;
	}

	/**
	 * 判断成分股对应的买卖状态
	 *
	 * @param item
	 * @return
	 */
	protected boolean isBuyItem(BasketTradeItem item) {
		if (!getBi().getBasket().hasDirection()) {
			// 普通篮子
			return !isSell();
		}
		if (item.getItem().getBs().is("49")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 按固定金额计算
	 *
	 */
	private void allocateMoney() {
		for (CcsFundAccount acc : getAccList()) {
			allcateAccountMoney(acc);
		}
	}

	/**
	 * 用固定金额进行配置
	 *
	 * @param acc
	 * @param money
	 */
	private void allcateAccountMoney(CcsFundAccount acc, double money) {
		if (getMapItem().get(acc) == null)
			return;
		ObservableList<BasketTradeItem> list = FXCollections.observableList(getMapItem().get(acc));
		if (list == null)
			return;
		if (money <= 0) {
			return;
		}
		// Prices are read for the buy side when buy mode is on. In buy-and-sell mode each item's
		// own side decides, and in sell mode the sell price is used.
		boolean bBuy = isBuy();
		for (BasketTradeItem item : list.filtered(pd -> pd.isSelected() && pd.isVisible())) {
			double abWeight = item.getAbWeight();
			if (abWeight <= 0) {
				continue;
			}
			boolean itemBuy = isBuySell() ? "49".equals(item.getBsTrade().getRaw()) : bBuy;
			// Limit rows are sized at their limit price, so the count matches the amount that
			// calTotal reports for limit types.
			double price = item.isIsLmt() ? item.getLmtPrice(itemBuy) : item.getPrice(itemBuy);
			if (price <= 0) {
				continue;
			}
			double moneyItem = money * abWeight / 100;

			long count = 0;
			// A sell whose whole-share count equals canSell is rounded with a unit of 1, so the
			// full position can be sold.
			if (price > 0 && "50".equals(item.getBsTrade().getRaw())
					&& Double.valueOf(moneyItem / (price * item.getUnitWeight())).intValue() == item.getCanSell()) {
				count = MathUtils.calCount(moneyItem, price * item.getUnitWeight(), 1);
			} else {
				count = MathUtils.calCount(moneyItem, price * item.getUnitWeight(), getUnit(item));
			}
			count = setEntrustCount(item, count);
		}
	}

	/**
	 * 通过金额计算数量
	 *
	 * @param acc
	 */
	private void allcateAccountMoney(CcsFundAccount acc) {
		double money = getMoney();
		allcateAccountMoney(acc, money);
	}

	/**
	 * 按持仓进行比例设置
	 */
	private void allocateByPos() {
		for (CcsFundAccount acc : getAccList()) {
			allocateByPos(acc);
		}
	}

	/**
	 * 按持仓进行比例设置
	 *
	 * @param acc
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
			if (item.isSelected() && item.isVisible() && canSell > 0) {
				long count = new Double(canSell * per).longValue();
				count = setEntrustCount(item, count);
			} else {
				item.setSellCount(0);
			}
		}
	}

	/**
	 * 按总资产/可用资金比例配置
	 *
	 */
	private void allocateByPer() {
		for (CcsFundAccount model : getAccList()) {
			allocateByPer(model);
		}
	}

	/**
	 * 按比例计算该账户的配置金额
	 *
	 * @param model
	 */
	private void allocateByPer(CcsFundAccount model) {
		double base = model.getAvailable();
		if (getStg().is("3")) {
			base = model.getAssetAmt();
		}
		double per = getPct() / 100;
		double money = base * per;
		allcateAccountMoney(model, money);
	}

	/**
	 * 获取当前策略对应的百分比
	 *
	 * @return
	 */
	private double getPct() {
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

	/**
	 * 根据过滤标志设置股票是否禁用
	 * @param item
	 * @param filterFlag 为空时，只过滤涨停、跌停、停盘状态
	 */
	protected void checkItemDisable(BasketTradeItem item, String filterFlag) {
		BasketItem info = item.getItem();
		if (info == null || info.getMktItem() == null) {
			return;
		}

		if ("basket_filter_up".equals(filterFlag)) {
			if (info.getMktItem().getLimitUp().getValue()) {
				item.setSelected(!isFilterUp());
				item.setDisabled(isFilterUp());
			}
		} else if ("basket_filter_down".equals(filterFlag)) {
			if (info.getMktItem().getLimitDown().getValue()) {
				item.setSelected(!isFilterDown());
				item.setDisabled(isFilterDown());
			}
		} else {
			if (info.getMktItem().getStop().getValue()) { // 停盘
				item.setSelected(false);
				item.setDisabled(true);
				if (!item.isManuallySelected()) {
					item.setSelected(false);
				}
			} else if (info.getMktItem().getLimitUp().getValue()) { // 涨停
				item.setSelected(!isFilterUp());
				item.setDisabled(isFilterUp());
				if (!item.isManuallySelected()) {
					item.setSelected(false);
				}
			} else if (info.getMktItem().getLimitDown().getValue()) { // 跌停
				item.setSelected(!isFilterDown());
				item.setDisabled(isFilterDown());
				if (!item.isManuallySelected()) {
					item.setSelected(false);
				}
			} else {// 非停非涨停，不跌停
				item.setSelected(item.isManuallySelected());
				item.setDisable(false);
			}
		}
	}

	public ObservableList<BasketTradeItem> getItems() {
		return listItem;
	}

	/**
	 * 买卖方向发生变化
	 *
	 * @param newV 买状态
	 */
	public void onBsChange(boolean newV) {
		if (!newV) { // 买卖状态只有一个为true，只判断true即可
			return;
		}
		reloadBuyStgAndPriceType();
		getBi().filterBasketItem();// 买卖方向变化时，重新过滤篮子成分股
	}

	/**
	 * 买卖模式变化,价格类型等相应调整
	 */
	public void reloadBuyStgAndPriceType() {
		if (isBuy()) {
			priceLimitTypeBuy(getPriceLimitType());
		} else if (isSell()) {
			priceLimitTypeSell(getPriceLimitType());
		} else {
			priceLimitTypeBuySell(getPriceLimitType());
		}
	}

	/**
	 * 买卖模式时
	 *
	 * @param node 重新调整节点
	 */
	private void priceLimitTypeBuySell(MxNode node) {
		removeOthers(node, "3");
		node.addNode("5");
		setPriceLimitType(node);
	}

	/**
	 * 卖出模式下修改
	 *
	 * @param node
	 */
	private void priceLimitTypeSell(MxNode node) {
		String oldNodeRaw = node.getRaw();
		// 正常篮子
		if (isNormal()) {
			// 正常篮子，普通下单只有限价
			if ("0".equals(getInstructionPanelType())) {
				removeOthers(node, "2");
				node.setRaw("2");
			} else { // TWAP VWAP AD
				removeOthers(node, "2");
				node.addNode("3");
				node.addNode("4");
				// 原来节点变动时
				switch (oldNodeRaw) {
				case "1":
				case "5":
					node.setRaw("4");
					break;
				}
			}
		} else { // 算法单
			removeOthers(node, "3");
			node.addNode("4");
			switch (oldNodeRaw) {
			case "1":
			case "5":
				node.setRaw("4");
				break;
			case "2":
				node.setRaw("3");
				break;
			}
		}

		setPriceLimitType(node);
	}

	/**
	 * 设置篮子价格类型
	 *
	 * @param node
	 */
	public void priceLimitTypeBuy(MxNode node) {
		String oldNodeRaw = node.getRaw();
		// 正常篮子
		if (isNormal()) {
			if ("0".equals(getInstructionPanelType())) {// 普通下单只有一个价格类型
				removeOthers(node, "2");
				node.setRaw("2");
			} else { // TWAP VWAP AD 恒生算法
				removeOthers(node, "2");
				node.addNode("3");
				node.addNode("1");
				// 处理已经选中的节点
				switch (oldNodeRaw) {
				case "5":
				case "4":
					node.setRaw("1");
					break;
				}
			}
		} else { // 算法单
			removeOthers(node, "3");
			node.addNode("1");
			switch (oldNodeRaw) {
			case "2":
				node.setRaw("3");
				break;
			case "4":
			case "5":
				node.setRaw("1");
				break;
			}
		}

		setPriceLimitType(node);
	}

	/**
	 * 获取委托成分股
	 *
	 * @param canStarBuy 是否可以买科创板
	 * @param canStarSell 是否可以卖科创板
	 *
	 * @return
	 */
	public ObservableList<BasketTradeItem> getEntrustList(boolean canStarBuy, boolean canStarSell) {
		// 算法单按科创板交易权限过滤成分股
		ObservableList<BasketTradeItem> list = getItems()
				.filtered(pd -> pd.isSelected() && pd.isVisible() && pd.getAmt(pd.getBsTrade().getRaw().equals("49")) != 0);
		// For algorithmic orders, growth-board rows are always kept. Buy and sell rows are kept
		// when the matching permission flag is true. Any other row is dropped if its security id
		// starts with "688". Rows with a zero amount for their side were already excluded above.
		if (!isNormal()) {
			return list.filtered(item -> {
				if (item.getItem().getRefItem().isGem()) { // 创业板，保留
					return true;
				}
				if ("49".equals(item.getBsTrade().getRaw()) && canStarBuy) { // 科创板，买入
					return true;
				} else if ("50".equals(item.getBsTrade().getRaw()) && canStarSell) {
					return true;
				}
				return !item.getItem().getSecurityId().startsWith("688");
			});
		}
		return list;
	}

	/**
	 * 按资金账户汇总篮子委托数据，一个资金账户一条
	 *
	 * @return
	 */

	public ObservableList<BasketTradeItem> getEntrustBasket() {
		ObservableList<BasketTradeItem> items = FxUtils.newList();
		Map<CcsFundAccount, List<BasketTradeItem>> accntItemMap//
				= getItems().stream().collect(Collectors.groupingBy(BasketTradeItem::getAcc));
		for (CcsFundAccount ccsFundAccount : accntItemMap.keySet()) {
			if (ccsFundAccount instanceof CcsSubFundAccount) {
				CcsSubFundAccount subAccnt = CcsSubFundAccount.class.cast(ccsFundAccount);
				BasketTradeItem item = bskTradeItemFactory.create();
				item.setAcc(subAccnt);
				item.setPortfolioId(subAccnt.getPortfolioId());
				item.setPortfolioName(portfAccntModel.getPortfolioNameById(subAccnt.getPortfolioId()));
				double totalAmount = 0.d;
				long orderQty = 0L;
				double buyAmount = 0d;
				String tip = ""; // 判断账户维度篮子是否超额，以及对应超额提示信息
				boolean trigged = false;
				for (BasketTradeItem basketTradeItem : accntItemMap.get(subAccnt)) {
					// 根据已选，可见属性，程序交易申报属性，过滤科创板
					if (basketTradeItem.isSelected() && basketTradeItem.isVisible() && isStarAndCan(basketTradeItem)) {
						item.setBasketName(basketTradeItem.getBasketName());
						// tip要求取账户首个可显示的tip
						if (!trigged && basketTradeItem.isTrigged()) {
							tip = basketTradeItem.getTip();
							trigged = true;
							item.setBasketTrigged(trigged);
							item.setBasketTip(tip);
						}

						boolean isBuy = "49".equals(basketTradeItem.getBsTrade().getRaw());
						if ("49".equals(basketTradeItem.getBsTrade().getRaw())) {
							buyAmount += getRateAmt(basketTradeItem.getAmt(isBuy),
									basketTradeItem.getItem().getRefItem(), isBuy);
						}
						// 篮子总金额
						totalAmount += getRateAmt(basketTradeItem.getAmt(isBuy), basketTradeItem.getItem().getRefItem(),
								isBuy);
						orderQty += basketTradeItem
								.getCount("49".equals(basketTradeItem.getBsTrade().getRaw()));
					}
				}
				if (orderQty != 0) {
					if (buyAmount > subAccnt.getAvailable()) { // 篮子买入金额大于可用资金
						item.setBasketTip("可用资金不足");
						item.setBasketTrigged(true);
					}
					// 账户维度，篮子总金额
					item.setBasketTotalAmt(totalAmount);
					item.setBasketSide(getBasketSide());
					item.setBuyCount(orderQty);
					// Under strategy "1" the summary's count shows whole basket copies instead of
					// shares. Example: 2.5 copies shows 2, while the strategy text keeps "2.5"
					// followed by the copies suffix.
					if ("1".equals(stg.getValue().getRaw())) {
						item.setBuyCount(Double.valueOf(countBskProperty().get()).intValue());
						item.setBasketStrategy(getCountBsk() + "份");
					} else {
						item.setBasketStrategy(stg.getValue().getValue()); // 其他策略方式所需值
					}
					item.setItem(new BasketItem()); // 占位
					items.add(item);
				}

			}
		}

		return items;
	}

	private String getBasketSide() {
		if (isBuy()) {
			return "49";
		}
		if (isSell()) {
			return "50";
		}
		return "0"; // 买卖
	}

	/**
	 * 获取选中列表
	 *
	 * @return
	 */
	public ObservableList<BasketTradeItem> getSelectedList() {
		return getItems().filtered(pd -> pd.isSelected());
	}

	/**
	 * 设置账户列表
	 *
	 * @param list
	 */
	public void setAccList(ObservableList<CcsFundAccount> list) {
		listAccount = list;
	}

	/**
	 * 获取账户列表
	 *
	 * @return
	 */
	public ObservableList<CcsFundAccount> getAccList() {
		return listAccount;
	}

	/**
	 * 初始化盘口价格档位
	 *
	 * @param node
	 */
	private void initPriceGear(MxNode node) {
		removeOthers(node, "11");
	}

	/**
	 * 初始化篮子策略类型，默认初始化份数
	 *
	 * @param node
	 */
	private void initStrategyType(MxNode node) {
		removeOthers(node, "1");
	}

	/**
	 * 移除其他节点，仅保留指定节点
	 *
	 * @param mxNode mxNode with other mxNode
	 * @param raw the node raw
	 */
	private void removeOthers(MxNode mxNode, String raw) {
		mxNode.removeOthersAndAddThis(raw);
	}

	/**
	 * 篮子类型，重新加载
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
		node.addNode("6"); // 组合调仓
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
		return this.floating;
	}

	public final double getFloating() {
		return this.floatingProperty().get();
	}

	public final void setFloating(double floating) {
		this.floatingProperty().set(floating);
	}

	public final DoubleProperty amountProperty() {
		return this.amount;
	}

	public final double getAmount() {
		return this.amountProperty().get();
	}

	public void setAmount(double amount) {
		this.amountProperty().set(amount);
	}

	public final ObjectProperty<MxNode> gearProperty() {
		return this.gear;
	}

	public final MxNode getGear() {
		return this.gearProperty().get();
	}

	public final void setGear(MxNode gear) {
		this.gearProperty().set(gear);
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
		return this.money;
	}

	public double getMoney() {
		return this.moneyProperty().get();
	}

	public void setMoney(double money) {
		this.moneyProperty().set(money);
	}

	public BooleanProperty pctUnitProperty() {
		return this.pctUnit;
	}

	public boolean isPctUnit() {
		return this.pctUnitProperty().get();
	}

	public void setPctUnit(boolean pctUnit) {
		this.pctUnitProperty().set(pctUnit);
	}

	public IntegerProperty numProperty() {
		return this.num;
	}

	public int getNum() {
		return this.numProperty().get();
	}

	public void setNum(int num) {
		this.numProperty().set(num);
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
		return this.smartSell;
	}

	public final boolean isSmartSell() {
		return this.smartSellProperty().get();
	}

	public final void setSmartSell(boolean smartSell) {
		this.smartSellProperty().set(smartSell);
	}

	public final BooleanProperty useInventoryProperty() {
		return this.useInventory;
	}

	/**
	 * Strategy "6" always reports false, so inventory use never reduces portfolio adjustment
	 * counts, whatever the property holds.
	 */
	public final boolean isUseInventory() {
		return useInventoryProperty().get() && !getStg().is("6");// 非组合调仓，才判断是否使用持仓
	}

	public final void setUseInventory(boolean useInventory) {
		this.useInventoryProperty().set(useInventory);
	}

	public final DoubleProperty assetPctProperty() {
		return this.assetPct;
	}

	public final double getAssetPct() {
		return this.assetPctProperty().get();
	}

	public final void setAssetPct(double assetPct) {
		this.assetPctProperty().set(assetPct);
	}

	public final DoubleProperty canBuyPctProperty() {
		return this.canBuyPct;
	}

	public final double getCanBuyPct() {
		return this.canBuyPctProperty().get();
	}

	public final void setCanBuyPct(double canBuyPct) {
		this.canBuyPctProperty().set(canBuyPct);
	}

	public final DoubleProperty canSellPctProperty() {
		return this.canSellPct;
	}

	public final double getCanSellPct() {
		return this.canSellPctProperty().get();
	}

	public final void setCanSellPct(double canSellPct) {
		this.canSellPctProperty().set(canSellPct);
	}

	/**
	 * A row without reference data is rounded with a unit of 1, so MathUtils.calCount never
	 * receives an empty unit from here.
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

	public MScheduler getPosUpdate() {
		return posUpdate;
	}

	public void setPosUpdate(MScheduler sdUpdate) {
		this.posUpdate = sdUpdate;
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

	/**
	 * Both permission flags are true, so getEntrustList filters no rows by the "688" prefix here.
	 * One submit event with the portfolio marker is posted for each successful list id.
	 */
	public BasketSubmitResult entrust() throws MException {
		BasketSubmitResult result = getBatchEntrust().submit(instruction, getEntrustList(true, true), getBi().getBasket(), "");

		for (String id : result.getSuccessedIds()) {
			MEvent event = new MEvent();// 通知下单成功
			event.put("listId", id);
			event.put("isPortfolio", true);// 组合下单
			es.postEvent(MxTopic.BASKET_SUBMIT, event);
		}
		return result;
	}

	/**
	 * 提交组合篮子指令
	 *
	 * @throws MException 无成分股可提交时抛出，调用方需捕获
	 * @return
	 */
	public BasketSubmitResult submitInstruction() throws MException {
		BasketSubmitResult result = new BasketSubmitResult();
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
				mpMng.basketInst(basketOrderAdvice, instructionPanelType, e, "");
				result.getFailedTimes().getAndIncrement();
				result.setDesc("\n" + result.getDesc() + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Rows are grouped by account and accounts by portfolio id, giving one advice per portfolio;
	 * HashMap iteration gives no fixed portfolio order. Rows that are unselected, hidden or
	 * blocked for the "688" prefix are skipped. A portfolio whose total quantity is 0 produces no
	 * advice.
	 */
	public List<BasketOrderAdvice> getBasketOrderAdvice() {
		List<BasketOrderAdvice> adviceList = new LinkedList<>();
		Map<CcsFundAccount, List<BasketTradeItem>> accntItemMap = //
				getItems().stream().collect(Collectors.groupingBy(BasketTradeItem::getAcc));
		/* 按组合id */
		Map<String, List<CcsSubFundAccount>> subFundMap = new HashMap<>();
		for (CcsFundAccount ccsFundAccount : accntItemMap.keySet()) {
			if (ccsFundAccount instanceof CcsSubFundAccount) {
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
			// 篮子委托数量
			long orderQty = 0L;
			double totalAmount = 0d;
			List<CcsSubFundAccount> list = subFundMap.get(portfolioId);
			for (CcsSubFundAccount ccsSubFundAccount : list) {// 账户维度
				for (BasketTradeItem item : accntItemMap.get(ccsSubFundAccount)) {
					// 算法单，过滤科创板
					if (!isStarAndCan(item) || !item.isSelected() || !item.isVisible())
						continue;
					if (StringUtils.isEmpty(boa.getInsExpiredDate())) { // 有效日期
						boa.setInsExpiredDate(insExpiredMap.get(ccsSubFundAccount));
					}

					// 指定交易员
					AppointedTraderSetting traderSetting = fundTraderMap.get(ccsSubFundAccount);
					if (traderSetting != null) {
						boa.setTraderUserIds(traderSetting.getAppointedTraderIds());
					}

					BasketSecurityInst bs = new BasketSecurityInst();
					bs.setSelected(item.isSelected() && item.isVisible()); // 以可见、选中属性判断
					bs.setSecurityId(item.getItem().getSecurityId());
					bs.setSymbol(item.getItem().getSecurityName());
					bs.setMarket(item.getItem().getMarket().getRaw());
					bs.setSide(Integer.valueOf(item.getBsTrade().getRaw()));
					bs.setSecurityType(item.getItem().getSecurityType());
					bs.setOrderPrice(item.getPrice(item.getBsTrade().getRaw().equals("49")));
					bs.setOrderQty(item.getCount((item.getBsTrade().getRaw().equals("49"))));// 委托数量
					bs.setSampleQty(item.getItem().getCount());// 成份股标准数量
					bs.setRelativeWeight(item.getItem().getWeight());// 取篮子的权重
					bs.setFixedPrice(item.getItem().getPrice());// 篮子标准价格
					orderQty = (long) (orderQty + bs.getOrderQty());// 委托数量
					bs.setWeight(item.getAbWeight()); // 已选中成份股中的抽象权重
					bs.setLimitPriceUp(item.getUpperLimitPrice());
					bs.setLimitPriceLow(item.getLowerLimitPrice());

					boolean isBuy = "49".equals(item.getBsTrade().getRaw());
					bs.setOrderAmount(getRateAmt(item.getAmt(isBuy), item.getItem().getRefItem(), isBuy));
					totalAmount += bs.getOrderAmount();

					// Only rows with a sub fund account and a sub security account get the account
					// identifiers and are added to the advice's item list.
					if ((item.getAcc() instanceof CcsSubFundAccount) && (item.getSecAcc() instanceof CcsSubSecAccount)) {
						CcsSubFundAccount subAcc = CcsSubFundAccount.class.cast(item.getAcc());
						CcsSubSecAccount subSec = CcsSubSecAccount.class.cast(item.getSecAcc());
						bs.setParentId(subAcc.getParentId());// 基金信息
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
				boa.setOrderQty(orderQty);
				boa.setPostil(postil);
				boa.setAmount(totalAmount);
				adviceList.add(boa);
			}
		}
		return adviceList;
	}

	/**
	 * 构造组合篮子指令数据
	 *
	 * @param portfolioId
	 * @param boa
	 */
	private void buildBasketOrderAdvice(String portfolioId, BasketOrderAdvice boa) {
		if (isNormal()) {
			boa.setInstructionType(5); // 普通篮子 5
			if (isLmitType() || "3".equals(getPriceLimitType().getRaw())) {
				boa.setCanModify(isCanModify());
			}
		} else {
			boa.setInstructionType(13); // 算法篮子 13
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

		boa.setInstructionPanelType(instructionPanelType);// 篮子面板类型 算法 普通
		boa.setAutoSell(isSmartSell());
		boa.setFixedPriceLimit(getPriceLimitType().getRaw()); // 价格类型
		boa.setUsePosition(isUseInventory()); // 使用持仓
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
		boa.setPriceType(Integer.valueOf(gear.getValue().getRaw())); // 档位
		boa.setStrategyType(Integer.valueOf(stg.getValue().getRaw())); // 对应strategy_type
		// Strategy "6" sends the adjustment copy count as its strategy value, every other strategy
		// the basket copy count.
		if ("6".equals(stg.getValue().getRaw())) { // 组合调仓
			boa.setStrategyValue(countBskForAdgustProperty().get());
		} else {
			boa.setStrategyValue(countBskProperty().get());
		}

		List<AccntStepAttribute> stepList = instrAccModel.getWorkflow(portfolioId).getSteps();
		if (stepList == null || stepList.isEmpty())
			return;
		for (AccntStepAttribute step : stepList) {
			if (FIRST_SETP_ID == step.getStepId()) {
				// 关联审批流首个步骤
				boa.setFlowAttriId(step.getFlowAttriId());
				boa.setStepAttrId(step.getStepAttriId());
				return;
			}
		}
	}

	public void setBi(BasketInfo bi) {
		this.bi = bi;
	}

	/**
	 * 获取买卖方向
	 *
	 * @return 0-未选择，1-买，2-卖，3-买卖
	 */
	private int getSide() {
		if (buy.get())
			return 1;
		if (sell.get())
			return 2;
		if (buySell.get())
			return 3;
		return 0;
	}

	/**
	 * 加载/回显数据
	 *
	 * @param instruction
	 * @param isApprove
	 * @throws MException
	 */
	public void fillBasketTradeItems(Instruction instruction, boolean isApprove) throws MException {
		setErrInfo("");
		getItems().clear();
		getMapItem().clear();
		getBi().setItemList(FXCollections.observableList(new LinkedList<BasketItem>()));// 回显，仅加载回显的值
		setInstruction(instruction);
		BasketOrderAdvice basketOrderAdvice = instruction.getBasketOrderAdvice();
		List<InstructionExec> exeList = basketOrderAdvice.getExeList();
		if (exeList.isEmpty()) {
			exeList = resourceDetailMng.query(instruction, 2, ""); // 查询全部执行腿数据
		}

		Map<InstructionExec, InstructionExec> exeMap = exeList.stream()
				.collect(Collectors.toMap(t -> t, t -> t));
		List<BasketSecurityInst> itemList = basketOrderAdvice.getItemList();
		Map<String, List<BasketSecurityInst>> accBasketMap = itemList.stream()
				.collect(Collectors.groupingBy(BasketSecurityInst::getSubAccntId));
		ObservableList<BasketItem> bsList = FxUtils.newList();
		List<RefItem> refItems = new ArrayList<>();
		for (String accId : accBasketMap.keySet()) {
			ObservableList<BasketTradeItem> bsTradeList = FxUtils.newList();
			List<BasketSecurityInst> list = accBasketMap.get(accId);
			// 获取到对应的资金账号
			CcsFundAccount subFundAcc = portfAccntModel.getSubFundAccountById(accId);
			for (BasketSecurityInst basketInst : list) {
				InstructionExec instructionExec = getExeLeg(instruction, basketOrderAdvice, exeMap, basketInst);
				BasketTradeItem btItem = bskTradeItemFactory.create();
				btItem.setAcc(subFundAcc);
				btItem.setMarket(MarketUtils.getMarketNameById(basketInst.getMarket()));
				btItem.setBasketName(basketOrderAdvice.getBasketName());
				btItem.setTargetCount(Double.valueOf(basketInst.getOrderQty()).longValue());
				btItem.setSecAcc(portfAccntModel.getSubSecAccountByIdAndMarket(basketInst.getSubSecAccntId(), basketInst.getMarket()));
				btItem.setRlWeight(basketInst.getRelativeWeight()); // 回显时，添加标准权重
				btItem.setSelected(basketInst.isSelected()); // 是否选中
				btItem.setUnPickInAdvice(!basketInst.isSelected()); // 是否是审批单上的未选中成份股
				btItem.setPrice("49".equals(String.valueOf(basketInst.getSide())), basketInst.getOrderPrice());
				btItem.setUpperLimitPrice(basketInst.getLimitPriceUp());
				btItem.setLowerLimitPrice(basketInst.getLimitPriceLow());

				// 非选中状态/复核不可点击
				if (isApprove || !basketInst.isSelected())
					btItem.setDisabled(true);

				BasketItem bti = new BasketItem();
				bti.setSecurityId(basketInst.getSecurityId());
				bti.setSecurityType(basketInst.getSecurityType());
				bti.getBs().setRaw(String.valueOf(basketInst.getSide()));
				bti.setWeight(basketInst.getRelativeWeight());
				bti.setPrice(basketInst.getFixedPrice()); // 篮子标准价格
				bti.setUnit(TradeUtils.getUnitBySecTypeAndMarket(basketInst.getSecurityType(), basketInst.getMarket()));
				bti.setCount(Double.valueOf(basketInst.getSampleQty()).longValue());
				RefItem refItem = null;
				// Connect-market constituents are looked up under a security type built from
				// "STOCK" plus the market; all others use their saved security type.
				if ("SHSC".equals(basketInst.getMarket()) || "SZSC".equals(basketInst.getMarket())) {// 沪股通、深股通
					refItem = refMng.getItem("STOCK" + basketInst.getMarket(), basketInst.getMarket(),
							basketInst.getSecurityId());
				} else {
					refItem = refMng.getItem(basketInst.getSecurityType(), basketInst.getMarket(),
							basketInst.getSecurityId());
				}
				if (refItem != null) {
					refItems.add(refItem);
					bti.setRefItem(refItem);
				} else { // 未获取到静态行情的成分股不回显
					logger.error(basketInst.getSecurityType() + basketInst.getMarket() + basketInst.getSecurityId()
							+ "没有获取到静态行情");
					setErrInfo(getErrInfo() + basketInst.getSecurityId() + "未获取到静态行情  ");
					continue;
				}
				btItem.setItem(bti);
				bsList.add(bti);
				btItem.getBsTrade().setRaw(String.valueOf(basketInst.getSide())); // 设置买卖方向
				btItem.setAbWeight(basketInst.getWeight());// 审批单中的抽象权重
				// Without a matching leg the row's count and available quantity are 0. Otherwise
				// both come from the leg's available quantity, truncated to a whole number for the
				// count.
				if (instructionExec == null) { // 无对应执行腿
					btItem.setCount("49".equals(String.valueOf(basketInst.getSide())), 0);
					btItem.setAvailableQty(0);
				} else {
					btItem.setCount("49".equals(String.valueOf(basketInst.getSide())),
							Double.valueOf(instructionExec.getAvailableQty()).intValue());
					// 可用数量
					btItem.setAvailableQty(instructionExec.getAvailableQty());
				}
				exeRatio.set(100);
				btItem.setTargetCount(Double.valueOf(basketInst.getOrderQty()).longValue());// 设置委托数量
				// The listener is added after setSelected, so restoring the saved selection does
				// not schedule a recalculation.
				btItem.selectedProperty().addListener(ob -> calSecs()); // 需要放在最后,不监听预先计算/回填时的触发事件
				// 订阅最新持仓
				subscribePosition(btItem);
				getItems().add(btItem);
				bsTradeList.add(btItem);
			}
			getMapItem().put(subFundAcc, bsTradeList);
		}

		// A failed market data query is only logged. The rows stay loaded, and market updates fill
		// them in later.
		try {
			Gears gears = new Gears();
			gears.setBuys();
			gears.setSells();
			this.marketMng.query(refItems, gears);
		} catch (Exception e) {
			logger.error("篮子成分股回填时，查询行情失败");
		}
		// Direction is switched off so the reloaded basket follows the screen mode, not
		// constituent sides, in isBuyItem.
		getBi().getBasket().setDirection(false);// 回显篮子不带自身买卖方向
		getBi().getBasket().setList(bsList);
		getBi().onBasketChange();
	}

	/**
	 * 订阅持仓
	 *
	 * @param btItem
	 */
	private synchronized void subscribePosition(BasketTradeItem btItem) {
		CcsPosition pos = null;
		Position position = getPostModel().getPositionInMap(btItem.getSecAcc(), btItem.getItem().getSecurityId());
		if (position instanceof CcsPosition) {
			pos = CcsPosition.class.cast(position);
		}
		if (pos != null) {
			btItem.canSellProperty().bind(pos.canVolProperty());// 绑定可卖数量
			btItem.positionProperty().bind(pos.totalVolProperty());
			btItem.setPositionExisted(true);
		} else {
			btItem.canSellProperty().unbind(); // 无持仓，可卖数量置0
			btItem.setCanSell(0);
			btItem.positionProperty().unbind();
			btItem.setPosition(0);
		}
	}

	/**
	 * Sets the count to a percentage of the available quantity, truncated to whole units. Example:
	 * available 1,000 at 35 with unit 100 gives 1,000 × 35 / 10,000 = 3.5, truncated to 3, so the
	 * count is 300. A unit of 0 is treated as 1.
	 */
	protected void setDownCount(BasketTradeItem item, Number newV) {
		int unit = item.getItem().getRefItem().getBuyUnit();
		unit = unit == 0 ? 1 : unit;// 获取不到unit时默认为1
		item.setCount("49".equals(item.getBsTrade().getRaw()),
				(Double.valueOf(item.getAvailableQty() * newV.doubleValue() / (100 * unit)).intValue()) * unit);
	}

	/**
	 * 根据成分股信息构造执行腿键，从映射中取出对应的执行腿
	 *
	 * @param instruction
	 * @param basketOrderAdvice
	 * @param exeMap
	 * @param basketInst
	 * @return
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
		return instructionPanelType;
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
		return this.countBsk;
	}

	public double getCountBsk() {
		return this.countBskProperty().get();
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
		countBskForAdgustProperty().set(countBskForAdgust);
	}

	public DoubleProperty exeRatioProperty() {
		return exeRatio;
	}

	public double getExeRatio() {
		return exeRatioProperty().get();
	}

	public void setExeRatio(double exeRatio) {
		this.exeRatioProperty().set(exeRatio);
	}

	public final BooleanProperty normalProperty() {
		return this.normal;
	}

	public final boolean isNormal() {
		return this.normalProperty().get();
	}

	public final void setNormal(boolean normal) {
		this.normalProperty().set(normal);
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
		return this.canModifyProperty().get();
	}

	public void setCanModify(boolean canModify) {
		this.canModifyProperty().set(canModify);
	}

	public StringProperty errInfoProperty() {
		return errInfo;
	}

	public String getErrInfo() {
		return this.errInfoProperty().get();
	}

	public void setErrInfo(String errInfo) {
		this.errInfoProperty().set(errInfo);
	}

	/**
	 * 正常下单不过滤，算法单则根据科创板交易权限决定是否过滤
	 * @param item
	 * @return
	 */
	private boolean isStarAndCan(BasketTradeItem item) {
		if (!isNormal()) {
			boolean canStar = false;
			if ("49".equals(item.getBsTrade().getRaw()) && algoModel.canStarBuy()) {
				canStar = true;
			}
			if ("50".equals(item.getBsTrade().getRaw()) && algoModel.canStarSell()) {
				canStar = true;
			}
			if (!canStar && item.getItem().getSecurityId().startsWith("688")) { // 科创板且不可交易
				return false;
			}
			if (item.getItem().getRefItem().isGem()) { // 是否是创业板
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

	/**
	 * 通过fundAcc，来获取对应的审批流
	 *
	 * @param fundAcc
	 * @return
	 */
	public WorkFlowDescriptor getWorkFlowByFundAccount(FundAccount fundAcc) {
		return instrAccModel.getWorkflow(fundAcc.getParentId());
	}

	/**
	 * 构造交易员相应的数据
	 *
	 * @param workFlow
	 */
	public AppointedTraderSetting buildTraderSetting(WorkFlowDescriptor workFlow) {
		AppointedTraderSetting traderSettings = new AppointedTraderSetting();
		// 取审批流最后一步的岗位
		List<String> postIds = workFlow.getSteps().get(workFlow.getSteps().size() - 1).getObjIds();
		if (postIds == null || postIds.isEmpty())
			return traderSettings;

		List<User> users = null;
		try {
			users = postMng.getUserList(postIds, baseApi.getPartyId(), true);
		} catch (MException e) {
			logger.error("根据职位id，查询其所有用户出错：", e);
		}
		if (users == null || users.isEmpty()) {
			return traderSettings;
		}
		traderSettings.setUsers(users);
		for (User user : users) {
			traderSettings.getAppointedTraderIds().add(user.getId());
		}
		return traderSettings;
	}

	public final BooleanProperty filterAllProperty() {
		return this.filterAll;
	}

	public final boolean isFilterAll() {
		return this.filterAllProperty().get();
	}

	public final void setFilterAll(boolean filterAll) {
		this.filterAllProperty().set(filterAll);
	}

	public void setPostil(String postil) {
		this.postil = postil;
	}

	public WorkFlowDescriptor getWorkFlowByPortfolioId(String portfolioId) {
		return instrAccModel.getWorkflow(portfolioId);
	}

	public InstructionModel getInsModel() {
		return insModel;
	}

	public void setInsModel(InstructionModel insModel) {
		this.insModel = insModel;
	}
}
