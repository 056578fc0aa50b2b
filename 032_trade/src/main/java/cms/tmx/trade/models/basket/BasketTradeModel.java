/*
 * Turns the current basket into one trade row per basket entry and fund account, and works out
 * each row's price, share count and weight share. It then sums the selected rows for display and
 * for submission. Almost every input is a JavaFX property whose listener, wired in init, ends in
 * calSecs or onPriceChange. Both defer their work through an MScheduler and then run it on the FX
 * thread with Platform.runLater. calSecs always runs the same order: reset and price, then
 * calAbWeight, calCount and calTotal, because counts need prices and weights, and totals need
 * counts. Rows are held twice, flat in listItem and grouped by account in mapItem, and addAccSecs,
 * removeAccSecs and reloadSecs change both together.
 */
package cms.tmx.trade.models.basket;

import cms.tmx.core.MEvent;
import cms.tmx.core.MEventService;
import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.core.MScheduler;
import cms.tmx.define.MxTopic;
import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.factory.BasketTradeItemFactory;
import cms.tmx.entity.trade.CcsPosition;
import cms.tmx.entity.trade.Position;
import cms.tmx.entity.trade.basket.BasketItem;
import cms.tmx.entity.trade.basket.BasketSubmitResult;
import cms.tmx.entity.trade.basket.BasketTradeItem;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.manage.IFundAccountService;
import cms.tmx.manage.IPostService;
import cms.tmx.query.current.models.CcsAccountMap;
import cms.tmx.query.current.models.CcsPositionModel;
import cms.tmx.query.current.models.PositionModel;
import cms.tmx.trade.entrust.BatchEntrust;
import cms.tmx.utils.DecimalUtils;
import cms.tmx.utils.MathUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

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
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Created by the e4 injector; collaborators are field-injected, so they can be used from init
 * onward but not from field initialisers.
 */
@Creatable
public class BasketTradeModel extends MxModel {

	@Inject
	private CcsAccountMap accMng;
	private static final Logger logger = LogManager.getLogger(BasketTradeModel.class);

	/**
	 * Accounts whose rows are built. setAccList replaces it wholesale, and reloadSecs and the
	 * money, position and percentage allocations all iterate it.
	 */
	private ObservableList<CcsFundAccount> listAccount = FxUtils.newList();

	/**
	 * All rows of all accounts in one list; the list listener added in init recalculates whenever
	 * rows are added or removed.
	 */
	protected ObservableList<BasketTradeItem> listItem = FxUtils.newList();

	/**
	 * The same rows grouped by account. calAbWeight normalises weights within each group, so
	 * percentages never mix accounts, and addAccSecs skips an account whose list here is
	 * non-empty.
	 */
	private Map<CcsFundAccount, ObservableList<BasketTradeItem>> mapItem = new HashMap<CcsFundAccount, ObservableList<BasketTradeItem>>(500);

	/**
	 * buy, sell and buySell act as one direction mode: calPrice and the count code test buy first,
	 * then sell, and otherwise use each row's own direction code.
	 */
	private BooleanProperty buy = new SimpleBooleanProperty(true);
	private BooleanProperty sell = new SimpleBooleanProperty(false);
	private BooleanProperty buySell = new SimpleBooleanProperty(false);

	/**
	 * Price level node; init gives it children from -10 to 11 and the value -1, and calPrice
	 * passes it to the price model together with floating and pctUnit.
	 */
	protected ObjectProperty<MxNode> gear = new SimpleObjectProperty<MxNode>();
	private DoubleProperty floating = new SimpleDoubleProperty();
	/**
	 * Strategy node whose value, 1 to 6, picks the branch in calCount; buyStg, sellStg and
	 * buySellStg rebuild its child options when the direction changes.
	 */
	protected ObjectProperty<MxNode> stg = new SimpleObjectProperty<MxNode>();

	/** 按目数算时计量用 */
	private DoubleProperty countBsk = new SimpleDoubleProperty(1);
	/**
	 * Multiplier used only by strategy 6. A change rebuilds every row instead of only
	 * recalculating, and zero makes allocateByPosAdjust leave rows as calSecs cleared them.
	 */
	private DoubleProperty countBskForAdgust = new SimpleDoubleProperty(0); // 调仓目数

	/**
	 * Strategy 2 amount; allocateMoney hands the full value to each account in turn, so two
	 * accounts each spend this amount rather than sharing it.
	 */
	private DoubleProperty money = new SimpleDoubleProperty(); // 下单金额

	/**
	 * Entered as a percentage and divided by 100 before use, so 25 means a quarter of the
	 * account's total assets under strategy 3.
	 */
	private DoubleProperty assetPct = new SimpleDoubleProperty(); // 资产百分比
	private DoubleProperty canBuyPct = new SimpleDoubleProperty(); // 可用百分比

	/**
	 * Besides driving strategy 5, a value of exactly 100 under strategy 5 makes sell counts round
	 * with a unit of 1 instead of the row's unit.
	 */
	private DoubleProperty canSellPct = new SimpleDoubleProperty(); // 可售百分比

	private DoubleProperty amount = new SimpleDoubleProperty();

	/**
	 * Sum of the chosen side's count over selected rows, written by calTotal.
	 */
	private LongProperty totalQuantity = new SimpleLongProperty();

	private BooleanProperty pctUnit = new SimpleBooleanProperty(true); // 默认是百分比

	/**
	 * Number of distinct security ids among selected rows with a positive count, written by
	 * calTotal.
	 */
	private IntegerProperty num = new SimpleIntegerProperty();

	/**
	 * filterUp and filterDown decide, in checkItemDisable, whether rows at their price limit are
	 * forced off and disabled.
	 */
	private BooleanProperty filterUp = new SimpleBooleanProperty(false);

	private BooleanProperty filterDown = new SimpleBooleanProperty(false);

	/**
	 * smartSell caps sell counts at the row's sellable quantity; useInventory subtracts the
	 * current position from buy counts, except under strategy 6.
	 */
	private BooleanProperty smartSell = new SimpleBooleanProperty(false);
	private BooleanProperty useInventory = new SimpleBooleanProperty(false);

	@Inject
	private CcsPositionModel ccsPosModel;

	@Inject
	private BasketAccSetModel basketAccSetModel; // 账户选择模型

	@Inject
	private BasketInfo bi;

	@Inject
	private MObjFactory of;

	@Inject
	private BasketGearPriceModel priceModel;

	@Inject
	private BatchEntrust batchEntrust;

	/**
	 * sdUpdate defers full recalculations from calSecs; sdUpdateMkt defers price-only passes from
	 * onPriceChange and market changes.
	 */
	@Inject
	private MScheduler sdUpdate;

	@Inject
	private MScheduler sdUpdateMkt;

	/**
	 * Runs position queries off the FX thread; results come back through lstPosition.
	 */
	@Inject
	private ExecutorService exe;

	@Inject
	private MEventService es;

	// 基金账户管理
	@Inject
	protected IFundAccountService fundAccMng;

	@Inject
	protected IPostService postMng;

	@Inject
	protected BasketTradeItemFactory bskTradeItemFactory;

	/**
	 * Held in a field because init registers it only through a WeakInvalidationListener, which
	 * keeps no strong reference of its own. It repeats onPriceChange's pass, first re-applying the
	 * limit filters and finally refreshing the basket info.
	 */
	private InvalidationListener lstMkt = ob -> {

		getSdUpdateMkt().schedule((event) -> {
			Platform.runLater(() -> {
				onFilterChange();
				for (BasketTradeItem item : getItems()) {
					if (item.isSelected()) {
						calPrice(item);
					}
				}
				// Under strategy 1 counts come from basket multiples and not from price, so only
				// other strategies rebuild counts after a price change.
				if (!getStg().is("1")) {
					// 不是按目数算,要重新计算合计量
					calCount();
				}
				calTotal();

				getBi().calInfo();
			});
		});
	};

	/**
	 * Binds each row that has no position yet to a CcsPosition that has since appeared, so canSell
	 * and position follow that object from then on. The filter skips rows bound earlier, and
	 * calSecs then recalculates. Kept in a field for the same weak registration as lstMkt.
	 */
	private InvalidationListener lstPosition = ob -> {
		for (BasketTradeItem item : getItems().filtered((pd) -> !pd.isPositionExisted())) {

			CcsPosition pos = null;

			Position position = getPostModel().getPositionInMap(item.getSecAcc(), item.getItem().getSecurityId());

			if (position instanceof CcsPosition) {
				pos = CcsPosition.class.cast(position);
			}

			if (pos != null) {
				item.canSellProperty().bind(pos.canVolProperty());
				item.positionProperty().bind(pos.totalVolProperty());
				item.setPositionExisted(true);
			}
		}

		calSecs();
	};

	/**
	 * Defaults are set before any listener is attached, so setting stg and gear here starts no
	 * recalculation. The position query starts last, after its listener is in place.
	 */
	@PostConstruct
	public void init() {
		// 默认百分比
		MxNode node = MxNodeFactory.create("basket_strategy_type", "1");
		stgProperty().set(node);
		// The gear node starts at -1, and initPriceGear then replaces its child options.
		node = MxNodeFactory.create("bsk_handicap", "-1");
		initPriceGear(node);
		gearProperty().set(node);

		buyProperty().addListener((ChangeListener) (ob, old, newV) -> {
			onBsChange((boolean) newV);
		});
		sellProperty().addListener((ChangeListener) (ob, old, newV) -> {
			onBsChange((boolean) newV);
		});
		buySellProperty().addListener((ChangeListener) (ob, old, newV) -> {
			onBsChange((boolean) newV);
		});
		filterUpProperty().addListener((InvalidationListener) ob -> {
			onFilterChange();
		});
		filterDownProperty().addListener((InvalidationListener) ob -> {
			onFilterChange();
		});
		gearProperty().addListener((InvalidationListener) data -> {
			onPriceChange();
		});
		floatingProperty().addListener((data) -> {
			onPriceChange();
		});
		pctUnitProperty().addListener((InvalidationListener) ob -> {
			onPriceChange();
		});

		countBskProperty().addListener((data) -> {
			calSecs();
		});
		// Rebuilding the rows also resets direction codes that allocateByPosAdjust may have
		// flipped, since addAccSecs derives them again from isBuyItem.
		countBskForAdgustProperty().addListener((data) -> {
			reloadSecs();
		});

		moneyProperty().addListener((data) -> {
			calSecs();
		});
		assetPctProperty().addListener((data) -> {
			calSecs();
		});
		canBuyPctProperty().addListener((data) -> {
			calSecs();
		});
		canSellPctProperty().addListener((data) -> {
			calSecs();
		});

		stgProperty().addListener((InvalidationListener) data -> calSecs());
		smartSellProperty().addListener((ChangeListener) (ob, old, newV) -> {
			onSmartSellChange((boolean) newV);
		});
		useInventoryProperty().addListener((ChangeListener) (ob, old, newV) -> {
			onUseInventoryChange((boolean) newV);
		});

		// New basket content first re-filters the strategy options for the current direction, then
		// rebuilds every row.
		getBi().changedProperty().addListener((InvalidationListener) ob -> {
			filterStg();
			reloadSecs();
		});

		getBi().mktChangedProperty().addListener(new WeakInvalidationListener(getLstMkt()));

		// Both schedulers get the interval constants declared near the end of the class.
		getSdUpdate().setInterval(REFRESH_INTERVAL);
		getSdUpdateMkt().setInterval(REFRESH_MARKET_INTERVAL);

		// Only additions and removals count; permutations and in-place updates do not trigger a
		// recalculation.
		getItems().addListener((ListChangeListener) (change) -> {
			while (change.next()) {
				if (change.wasAdded() || change.wasRemoved()) {
					calSecs();
				}
			}
		});

		// 持仓
		getPostModel().changedProperty().addListener(new WeakInvalidationListener(getLstPosition()));
		getPostModel().initQuery();
	}

	/**
	 * Price-only pass: reprices selected rows, rebuilds counts where they depend on price and
	 * refreshes totals. Weights are left alone because they do not depend on price.
	 */
	private void onPriceChange() {
		getSdUpdateMkt().schedule((event) -> {
			Platform.runLater(() -> {
				// 计算价格
				for (BasketTradeItem item : getItems()) {
					if (item.isSelected()) {
						calPrice(item);
					}
				}

				if (!getStg().is("1")) {
					// 不是按目数算,要重新计算合计量
					calCount();
				}

				calTotal();
			});
		});
	}

	public void onSecAccChange() {

	}

	/**
	 * Re-applies suspension and limit rules to every row; a changed selection fires that row's own
	 * listener, which calls calSecs.
	 */
	public void onFilterChange() {
		for (BasketTradeItem item : getItems()) {
			checkItemDisable(item);
		}
	}

	/**
	 * 加载所有股票列表
	 */
	protected void reloadSecs() {
		// The map is cleared first, otherwise addAccSecs would skip every account that already has
		// rows.
		getMapItem().clear();
		getItems().clear();
		for (CcsFundAccount acc : getAccList()) {
			addAccSecs(acc);
		}
	}

	/**
	 * Returns early when there is no basket list or the account already has rows. Entries without
	 * a reference item are skipped, and so are entries whose market matches none of the candidate
	 * security accounts. New rows are collected first and added with one addAll, then stored in
	 * the map.
	 */
	public void addAccSecs(CcsFundAccount acc) {
		List<BasketTradeItem> listTmp = new LinkedList<>();
		if (getBi().getItemShowList() == null) {
			return;
		}

		if (getMapItem().get(acc) != null && !getMapItem().get(acc).isEmpty()) {
			return;
		}

		for (BasketItem info : getBi().getItemShowList()) {
			if (info.getRefItem() == null) {
				continue;
			}
			BasketTradeItem item = bskTradeItemFactory.create();

			item.setAcc(acc);

			try {
				ObservableList<SecAccount> secList = null;

				// Security accounts chosen for this account in the account-set model are
				// preferred; otherwise every security account known for it is used.
				@SuppressWarnings("unchecked")
				List<SecAccount> selectList = getBasketAccSetModel().getSelectedMap().get(acc);
				// 优先取选中的
				if (getBasketAccSetModel().getSelectedMap() != null && selectList != null) {
					secList = FXCollections.observableList(selectList);
				}

				// 找不到选中的话,取所有的
				if (secList == null) {
					secList = FXCollections.observableList(accMng.getAccountMap().get(acc));
				}

				// With no candidate accounts the row gets no security account but is still added.
				// The same happens when an MException is caught below.
				if (!secList.isEmpty()) {
					// 匹配市场
					List<SecAccount> validSecs = secList.filtered((fd) -> {
						return fd.getExchange().getRaw().equals(info.getMarket().getRaw());
					});
					if (validSecs.isEmpty()) {
						continue;
					}
					// The first account on the entry's exchange wins; with two such accounts, the
					// earlier one in the list is used.
					item.setSecAcc(validSecs.get(0));
				}
			} catch (MException e) {
				logger.error(e, e);
			}

			item.setItem(info);
			// 49 marks a buy row and 50 a sell row, the same codes that calAbWeight, calPrice and
			// calTotal test.
			item.getBsTrade().setRaw(isBuyItem(item) ? "49" : "50");

			listTmp.add(item);

			// Selection is settled before the selection listener is attached, so building a row
			// does not start a recalculation for each row.
			checkItemDisable(item);

			CcsPosition pos = null;

			// Binds to the position the same way as lstPosition; rows without one yet are bound
			// later by that listener.
			Position position = getPostModel().getPositionInMap(item.getSecAcc(), item.getItem().getSecurityId());

			if (position instanceof CcsPosition) {
				pos = CcsPosition.class.cast(position);
			}

			if (pos != null) {
				item.canSellProperty().bind(pos.canVolProperty());
				item.positionProperty().bind(pos.totalVolProperty());
				item.setPositionExisted(true);
			}

			// Every manual or rule-driven change of selection starts a full recalculation.
			item.selectedProperty().addListener((InvalidationListener) ob -> {
				calSecs();
			});
		}
		getItems().addAll(listTmp);
		// The stored list wraps listTmp, and removeAccSecs later uses it to find this account's
		// rows in the flat list.
		getMapItem().put(acc, FXCollections.observableList(listTmp));

		calSecs();

	}

	/**
	 * No explicit recalculation is needed: removing rows from the flat list fires its listener,
	 * which calls calSecs.
	 */
	public void removeAccSecs(CcsFundAccount acc) {
		List<BasketTradeItem> accItemList = getMapItem().get(acc);
		if (accItemList != null) {
			getItems().removeAll(accItemList);
			getMapItem().remove(acc);
		}
	}

	/**
	 * Runs on the injected executor; the refreshed positions arrive through lstPosition.
	 */
	private void queryPostition() {
		exe.execute(() -> {
			getPostModel().query();
		});
	}

	/**
	 * Ignored under strategy 6. Turning it on re-sends each buy-coded row's count through
	 * setEntrustCount and then calSpecialCount, which subtracts the position. Turning it off needs
	 * a full calSecs, because the subtraction cannot be undone from the reduced counts.
	 */
	private void onUseInventoryChange(boolean newV) {
		if (getStg().is("6")) {
			// 调仓模式不处理
			return;
		}
		if (newV) {
			for (BasketTradeItem item : getItems().filtered((pd) -> pd.getBsTrade().getRaw().equals("49"))) {
				setEntrustCount(item, item.getBuyCount());
			}
			calSpecialCount();
			calTotal();
		} else {
			calSecs();
		}
	}

	/**
	 * Turning it on re-caps the existing sell counts at the sellable quantity; turning it off
	 * recalculates from scratch to restore the uncapped counts.
	 */
	private void onSmartSellChange(boolean newV) {
		if (newV) {
			// 把持仓不够卖金额的改成持仓可卖
			for (BasketTradeItem item : getItems().filtered((pd) -> pd.getBsTrade().getRaw().equals("50"))) {
				setEntrustCount(item, item.getSellCount());
			}
			calSpecialCount();
			calTotal();
		} else {
			calSecs();
		}
	}

	/**
	 * Starts three separate refreshes (funds, positions, basket); their results arrive through
	 * listeners, not through return values.
	 */
	public void refresh() {
		// 刷新可用资金
		fundAccMng.queryFundAccountList();

		// 刷新持仓
		queryPostition();

		// 刷新篮子
		bi.refresh();
	}

	/**
	 * 调用这个方法表示股票池已经加载好了
	 */
	protected void calSecs() {
		// Each row is cleared first, so rows that are no longer selected or allocated drop their
		// old values. Prices must come before weights and counts, and counts before totals.
		getSdUpdate().schedule((event) -> {
			Platform.runLater(() -> {
				for (BasketTradeItem item : getItems()) {
					item.clear();

					if (item.isSelected()) {
						calPrice(item);
					}
				}
				calAbWeight();
				// 计算数量
				calCount();
				// 计算汇总值
				calTotal();
			});
		});

	}

	/**
	 * Within each account, selected weights are summed per direction, and each selected row gets
	 * its weight as a percentage of its direction's sum, rounded to two places. For example, buy
	 * weights 2 and 3 give 40.0 and 60.0. Unselected rows, and directions whose sum is zero, get
	 * 0.
	 */
	private void calAbWeight() {
		getMapItem().values().forEach(each -> {
			// 重新计算各自权重
			double undefineWeight = 0;
			double buyWeight = 0;
			double sellWeight = 0;
			for (BasketTradeItem item : each.filtered((pd) -> pd.isSelected())) {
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
				}
			}
			for (BasketTradeItem item : each) {
				double weight = item.getItem().getWeight();
				switch (item.getBsTrade().getRaw()) {
				case "49":
					if (buyWeight == 0) {
						item.setAbWeight(0);
					} else {
						item.setAbWeight(item.isSelected() ? DecimalUtils.getValueByScale(weight / buyWeight * 100, 2) : 0);
					}
					break;
				case "50":
					if (sellWeight == 0) {
						item.setAbWeight(0);
					} else {
						item.setAbWeight(item.isSelected() ? DecimalUtils.getValueByScale(weight / sellWeight * 100, 2) : 0);
					}
					break;
				default:
					if (undefineWeight == 0) {
						item.setAbWeight(0);
					} else {
						item.setAbWeight(item.isSelected() ? DecimalUtils.getValueByScale(weight / undefineWeight * 100, 2) : 0);
					}
				}
			}
		});
	}

	/**
	 * One price comes from the model and is written to the buy or sell side by mode; in the mixed
	 * mode a row coded 49 gets a buy price and any other row a sell price.
	 */
	private void calPrice(BasketTradeItem item) {
		double price = getPriceModel().getPrice(item, getGear(), getFloating(), isPctUnit());
		if (isBuy()) {
			// 按买来算
			item.setBuyPrice(price);
		} else if (isSell()) {
			// 按卖来算
			item.setSellPrice(price);
		} else {
			// 按方向来算
			if (item.getBsTrade().getRaw().equals("49")) {
				// 是买
				item.setBuyPrice(price);
			} else {
				// 是卖
				item.setSellPrice(price);
			}
		}
	}

	/**
	 * For each selected row the side is the row's own code in the mixed mode, otherwise the buy
	 * flag. Security ids go into a set, so one security traded in two accounts adds 1 to num.
	 */
	private void calTotal() {
		Set<String> setSecs = new HashSet<>();
		double total = 0;
		long totalQty = 0;
		for (BasketTradeItem item : getItems().filtered((i) -> i.isSelected())) {
			boolean isBuy = isBuySell() ? item.getBsTrade().getRaw().equals("49") : isBuy();
			total += item.getAmt(isBuy);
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
	 * 根据策略方式计算目标股数
	 */
	private void calCount() {

		// Strategies 1, 2, 5 and 6 have their own allocation; any other value, including 3 and 4,
		// goes to allocateByPer. calSpecialCount then applies inventory, smart-sell and unit
		// rounding to whatever the strategy produced.
		if (getStg().is("1")) {
			// 按目数
			allocateCount();
		} else if (getStg().is("2")) {
			// 按全局金额算
			allocateMoney();
		} else if (getStg().is("5")) {
			// 按持仓算
			allocateByPos();
		} else if (getStg().is("6")) {
			// 按目数计算调仓
			allocateByPosAdjust();
		} else {
			// 按百分比算
			allocateByPer();
		}

		calSpecialCount();

	}

	/**
	 * 更新值的时候要重新算
	 */
	private void allocateByPosAdjust() {
		for (BasketTradeItem item : getItems().filtered((item) -> item.isSelected())) {
			allocateByPosAdjust(item);
		}
	}

	/**
	 * Target is the multiplier times the basket count, and its gap to the current position sets
	 * both direction and size. For example, multiplier 2, count 300 and position 1000 give a
	 * target of 600 and a gap of -400, so the row becomes a sell of 400 rounded by its unit. Only
	 * runs in the mixed mode.
	 */
	private void allocateByPosAdjust(BasketTradeItem item) {
		double count = getCountBskForAdgust();
		long number = item.getItem().getCount();
		if (count == 0 || number == 0 || !isBuySell()) {
			return;
		}

		Double target = count * number;

		long pos = item.getPosition();

		double value = target - pos;

		// A gap of zero is coded as a buy.
		if (value < 0) {
			item.getBsTrade().setRaw("50");
		} else {
			item.getBsTrade().setRaw("49");
		}

		long actual = MathUtils.calCount(Math.abs(value), getUnit(item));
		setEntrustCount(item, actual);
	}

	/**
	 * Runs after every strategy. Buy counts lose the position when useInventory is on, are rounded
	 * by unit, and are clamped to zero. Sell counts may be capped at the sellable quantity.
	 */
	private void calSpecialCount() {
		// 计算智能卖出
		for (BasketTradeItem item : getItems().filtered((item) -> item.isSelected())) {
			double per = getCanSellPct() / 100;

			// The count is read from the side given by the buy flag, so in sell mode this is the
			// sell count.
			long count = item.getCount(isBuy());
			if (isBuy()) {
				// 买按减持仓算

				if (isUseInventory()) {
					count -= item.getPosition();
				}
				count = MathUtils.calCount(count, getUnit(item));

				item.setBuyCount(count < 0 ? 0 : count);
			} else if (isSell()) {
				// 卖需要考虑持仓
				boolean canSellSmaller = item.getCanSell() <= count;
				count = isSmartSell() ? Math.min(item.getCanSell(), count) : count;
				count = MathUtils.calCount(count, (getStg().getRaw().equals("5") && per == 1) || (canSellSmaller && isSmartSell()) ? 1 : getUnit(item));

				item.setSellCount(count);
			} else {
				// In the mixed mode each row uses its own side, and here unit 1 applies only to
				// strategy 5 at exactly 100.
				if (item.getBsTrade().getRaw().equals("49")) {
					// 买按减持仓算

					count = item.getCount(true);
					if (isUseInventory()) {
						count -= item.getPosition();
					}
					count = MathUtils.calCount(count, getUnit(item));
					item.setBuyCount(count < 0 ? 0 : count);
				} else {
					count = item.getCount(false);
					count = isSmartSell() ? Math.min(item.getCanSell(), count) : count;
					count = MathUtils.calCount(count, (getStg().getRaw().equals("5") && per == 1) ? 1 : getUnit(item));

					item.setSellCount(count);
				}
			}
		}
	}

	private void allocateCount() {
		for (BasketTradeItem item : getItems().filtered((item) -> item.isSelected())) {
			allocateItemCount(item);
		}
	}

	/**
	 * Multiplier times the entry's basket count, for example 1.5 times 200 is 300 before unit
	 * rounding. A zero multiplier or count leaves the row as calSecs cleared it.
	 */
	private void allocateItemCount(BasketTradeItem item) {
		double count = getCountBsk();
		long number = item.getItem().getCount();
		if (count == 0 || number == 0) {
			return;
		}

		Double target = count * number;

		long actual = MathUtils.calCount(target, getUnit(item));
		setEntrustCount(item, actual);
	}

	/**
	 * Shared writer of counts: it rounds by unit and stores the result on the side chosen by the
	 * mode. For buys the stored value is clamped to zero, while the returned value is the rounded
	 * count before clamping. The smart-sell cap applies here only in pure sell mode.
	 */
	private long setEntrustCount(BasketTradeItem item, long count) {
		double per = getCanSellPct() / 100;

		if (isBuy()) {
			count = MathUtils.calCount(count, getUnit(item));
			item.setBuyCount(count < 0 ? 0 : count);
			return count;
		} else if (isSell()) {
			count = isSmartSell() ? Math.min(item.getCanSell(), count) : count;
			count = MathUtils.calCount(count, getStg().getRaw().equals("5") && per == 1 ? 1 : getUnit(item));
			item.setSellCount(count);
			return count;
		} else {
			if (item.getBsTrade().getRaw().equals("49")) {
				count = MathUtils.calCount(count, getUnit(item));
				item.setBuyCount(count < 0 ? 0 : count);
				return count;
			} else {

				count = MathUtils.calCount(count, getStg().getRaw().equals("5") && per == 1 ? 1 : getUnit(item));
				item.setSellCount(count);
				return count;
			}
		}
	}

	/**
	 * 判断是简单买卖信号还是高级买卖信号
	 */
	protected boolean isBuyItem(BasketTradeItem item) {
		// A basket without direction makes every row a buy unless sell mode is on; a basket with
		// direction uses each entry's own code, where 49 means buy.
		if (!getBi().getBasket().hasDirection()) {
			return isSell() ? false : true;
		} else {
			if (item.getItem().getBs().is("49")) {
				return true;
			}
			return false;
		}

	}

	/**
	 * Each account receives the full money value, not a share of it.
	 */
	private void allocateMoney() {
		for (CcsFundAccount acc : getAccList()) {
			allcateAccountMoney(acc);
		}
	}

	/**
	 * A row's money is money times abWeight over 100, for example 100000 and 40 give 40000.
	 * MathUtils.calCount turns that into a count from price times unit weight and the row's unit.
	 * Rows without weight or price are skipped and keep their cleared counts.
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
		Iterator<BasketTradeItem> it = list.filtered((pd) -> pd.isSelected()).iterator();
		while (it.hasNext()) {
			BasketTradeItem item = it.next();
			double abWeight = item.getAbWeight();
			if (abWeight <= 0) {
				continue;
			}
			double price = item.getPrice(isBuySell() ? "49".equals(item.getBsTrade().getRaw()) : bBuy);
			if (price <= 0) {
				continue;
			}
			double moneyItem = money * abWeight / 100;
			long count = MathUtils.calCount(moneyItem, price * item.getUnitWeight(), getUnit(item));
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
	 * Each selected row with something to sell gets its sellable quantity times the percentage,
	 * truncated, for example 1000 at 30 gives 300, before setEntrustCount rounds it. Unselected
	 * rows and rows with nothing to sell are set to 0 explicitly.
	 */
	private void allocateByPos(CcsFundAccount acc) {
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
			if (!item.isSelected() || canSell <= 0) {
				item.setSellCount(0);
				continue;
			}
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
	 * The base is available cash, or total assets under strategy 3, multiplied by getPct over 100.
	 * For example, 200000 available at 10 gives 20000 to split by weight. A percentage of 0 makes
	 * allcateAccountMoney return without changes.
	 */
	private void allocateByPer(CcsFundAccount model) {
		double base = model.getAvailable();
		if (getStg().is("3")) {
			// 总资产百分比，股票+现金
			base = model.getAssetAmt();
		}

		double per = getPct() / 100;

		double money = base * per;

		allcateAccountMoney(model, money);
	}

	/**
	 * Picks the percentage field for strategies 3, 4 and 5; any other strategy gets 0.
	 */
	private double getPct() {
		if (getStg().is("3")) {
			// 总资产百分比，股票+现金
			return getAssetPct();
		}

		if (getStg().is("4")) {
			// 可用百分比，股票+现金
			return getCanBuyPct();
		}

		if (getStg().is("5")) {
			// 可售百分比
			return getCanSellPct();
		}

		return 0;
	}

	/**
	 * Checked case by case, the final selection equals the manual selection, except that suspended
	 * rows are always off and limit rows are off while their filter is on. Those forced-off rows
	 * are also disabled. Rows without market data are left untouched.
	 */
	protected void checkItemDisable(BasketTradeItem item) {
		BasketItem info = item.getItem();
		if (info == null || info.getMktItem() == null) {
			return;
		}
		if (info.getMktItem().getStop().getValue()) {
			item.setSelected(false);
			item.setDisabled(true);
			// 停牌
			if (!item.isManuallySelected()) {
				item.setSelected(false);// 未手动选中过则取消选中。
			}
		} else if (info.getMktItem().getLimitUp().getValue()) {
			// 涨停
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
		} else {
			item.setSelected(item.isManuallySelected());
			item.setDisable(false);
		}
	}

	public ObservableList<BasketTradeItem> getItems() {
		return listItem;
	}

	/**
	 * A flag turning false is ignored, because the flag turning true fires its own call. The
	 * strategy options are rebuilt for the new mode, then basket info is asked to filter its
	 * entries again.
	 */
	private void onBsChange(boolean newV) {
		if (!newV) {
			return;
		}

		if (isBuy()) {
			// 按买来算
			buyStg(getStg());
		} else if (isSell()) {
			// 按卖来算
			sellStg(getStg());
		} else {
			buySellStg(getStg());
		}
		getBi().filterBasketItem();
	}

	private void filterStg() {
		if (isBuy()) {
			// 按买来算
			buyStg(getStg());
		} else if (isSell()) {
			// 按卖来算
			sellStg(getStg());
		} else {
			buySellStg(getStg());

		}
	}

	/**
	 * 提交
	 * 
	 * @throws MException
	 *
	 */
	public void entrust() throws MException {
		// Submits the entrust list with the basket and posts one BASKET_SUBMIT event for each
		// successful id. It always ends by throwing an MException with code 0 and a success
		// message, so callers receive the success through their catch.
		BasketSubmitResult result = getBatchEntrust().submit(null, getEntrustList(), getBi().getBasket(), "");
		for (String successId : result.getSuccessedIds()) {
			MEvent event = new MEvent();
			event.put("listId", successId);
			event.put("isPortfolio", false);
			es.postEvent(MxTopic.BASKET_SUBMIT, event);
		}
		throw new MException(0, "篮子提交成功");
	}

	public ObservableList<BasketTradeItem> getEntrustList() {
		// A live filtered view of selected rows whose amount on their own coded side is non-zero,
		// whatever the direction mode.
		return (ObservableList<BasketTradeItem>) getItems().filtered(pd -> {
			return pd.isSelected() && pd.getAmt(pd.getBsTrade().getRaw().equals("49")) != 0.0;
		});
	}

	public ObservableList<BasketTradeItem> getSelectedList() {
		return (ObservableList<BasketTradeItem>) getItems().filtered(pd -> {
			return pd.isSelected();
		});
	}

	/**
	 * Only swaps the reference; rows are built by reloadSecs or addAccSecs, not here.
	 */
	public void setAccList(ObservableList<CcsFundAccount> list) {
		this.listAccount = list;
	}

	public ObservableList<CcsFundAccount> getAccList() {
		return this.listAccount;
	}

	/**
	 * Keeps at most the -10 child, then appends -9 through 11 in order.
	 */
	private void initPriceGear(MxNode node) {
		removeOthers(node, "-10");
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
		node.addNode("11");
	}

	/**
	 * Removes children through the iterator so the child list can be changed while it is walked.
	 */
	private void removeOthers(MxNode mxNode, String raw) {
		Iterator<MxNode> it = mxNode.getNodes().iterator();
		while (it.hasNext()) {
			MxNode node = it.next();
			if (!node.getRaw().equals(raw)) {
				it.remove();
			}
		}
	}

	/**
	 * Buy options are 1 to 4. A current value of 5 becomes 4 and 6 becomes 1, because neither is
	 * offered for buys.
	 */
	private void buyStg(MxNode node) {
		String oldNodeRaw = node.getRaw();
		removeOthers(node, "1");
		node.addNode("2");
		node.addNode("3");
		node.addNode("4");
		node.setRaw(oldNodeRaw.equals("5") ? "4" : oldNodeRaw);
		node.setRaw(oldNodeRaw.equals("6") ? "1" : node.getRaw());
		setStg(node);
	}

	/**
	 * Sell options are 1, 2, 3 and 5. A current value of 4 becomes 5 and 6 becomes 1.
	 */
	private void sellStg(MxNode node) {
		String oldNodeRaw = node.getRaw();
		removeOthers(node, "1");
		node.addNode("2");
		node.addNode("3");
		node.addNode("5");
		node.setRaw(oldNodeRaw.equals("4") ? "5" : oldNodeRaw);
		node.setRaw(oldNodeRaw.equals("6") ? "1" : node.getRaw());
		setStg(node);
	}

	/**
	 * Offers 1, plus 6 when the basket has no direction; unlike the other two, it neither remaps
	 * the value nor calls setStg.
	 */
	private void buySellStg(MxNode node) {
		removeOthers(node, "1");
		if (getBi().getBasket() != null && !getBi().getBasket().hasDirection()) {
			node.addNode("6");
		}
	}

	public final BooleanProperty buyProperty() {
		return this.getBuy();
	}

	public final boolean isBuy() {
		return this.buyProperty().get();
	}

	public final void setBuy(final boolean buy) {
		this.buyProperty().set(buy);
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

	public final void setFloating(final double floating) {
		this.floatingProperty().set(floating);
	}

	public final DoubleProperty amountProperty() {
		return this.amount;
	}

	public final double getAmount() {
		return this.amountProperty().get();
	}

	public void setAmount(final double amount) {
		this.amountProperty().set(amount);
	}

	public final ObjectProperty<MxNode> gearProperty() {
		return this.gear;
	}

	public final MxNode getGear() {
		return this.gearProperty().get();
	}

	public final void setGear(final MxNode gear) {
		this.gearProperty().set(gear);
	}

	public ObjectProperty<MxNode> stgProperty() {
		return stg;
	}

	public MxNode getStg() {
		return this.stgProperty().get();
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
		return num;
	}

	public int getNum() {
		return numProperty().get();
	}

	public void setNum(int num) {
		this.numProperty().set(num);
	}

	public BooleanProperty filterUpProperty() {
		return this.filterUp;
	}

	public boolean isFilterUp() {
		return this.filterUpProperty().get();
	}

	public void setFilterUp(boolean filterUp) {
		this.filterUpProperty().set(filterUp);
	}

	public BooleanProperty filterDownProperty() {
		return this.filterDown;
	}

	public boolean isFilterDown() {
		return this.filterDownProperty().get();
	}

	public void setFilterDown(boolean filterDown) {
		this.filterDownProperty().set(filterDown);
	}

	public final BooleanProperty sellProperty() {
		return this.getSell();
	}

	public final boolean isSell() {
		return this.sellProperty().get();
	}

	public final void setSell(final boolean sell) {
		this.sellProperty().set(sell);
	}

	public final BooleanProperty buySellProperty() {
		return this.getBuySell();
	}

	public final boolean isBuySell() {
		return this.buySellProperty().get();
	}

	public final void setBuySell(final boolean buySell) {
		this.buySellProperty().set(buySell);
	}

	public final BooleanProperty smartSellProperty() {
		return this.smartSell;
	}

	public final boolean isSmartSell() {
		return this.smartSellProperty().get();
	}

	public final void setSmartSell(final boolean smartSell) {
		this.smartSellProperty().set(smartSell);
	}

	public final BooleanProperty useInventoryProperty() {
		return this.useInventory;
	}

	public final boolean isUseInventory() {
		// The effective flag is false under strategy 6, whatever the property holds.
		if (useInventoryProperty().get() && !getStg().is("6")) {
			// 调仓模式下不使用扣除库存开关
			return true;
		} else {
			return false;
		}
	}

	public final void setUseInventory(final boolean useInventory) {
		this.useInventoryProperty().set(useInventory);
	}

	public final DoubleProperty assetPctProperty() {
		return this.assetPct;
	}

	public final double getAssetPct() {
		return this.assetPctProperty().get();
	}

	public final void setAssetPct(final double assetPct) {
		this.assetPctProperty().set(assetPct);
	}

	public final DoubleProperty canBuyPctProperty() {
		return this.canBuyPct;
	}

	public final double getCanBuyPct() {
		return this.canBuyPctProperty().get();
	}

	public final void setCanBuyPct(final double canBuyPct) {
		this.canBuyPctProperty().set(canBuyPct);
	}

	public final DoubleProperty canSellPctProperty() {
		return this.canSellPct;
	}

	public final double getCanSellPct() {
		return this.canSellPctProperty().get();
	}

	public final void setCanSellPct(final double canSellPct) {
		this.canSellPctProperty().set(canSellPct);
	}

	/**
	 * Rounding unit for both directions; 1 when the entry has no reference item.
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
		return this.totalQuantityProperty().get();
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
	 * Exposes the injected CCS position model under the general position type used by the lookups.
	 */
	public PositionModel<? extends Position> getPostModel() {
		return this.ccsPosModel;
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

	public void setBi(BasketInfo bi) {
		this.bi = bi;
	}

	public MScheduler getSdUpdate() {
		return sdUpdate;
	}

	public void setSdUpdate(MScheduler sdUpdate) {
		this.sdUpdate = sdUpdate;
	}

	public MScheduler getSdUpdateMkt() {
		return sdUpdateMkt;
	}

	public void setSdUpdateMkt(MScheduler sdUpdateMkt) {
		this.sdUpdateMkt = sdUpdateMkt;
	}

	/**
	 * Replacing this after init does not move the registration made by init, and the registered
	 * weak wrapper may then lose its only strong reference.
	 */
	public InvalidationListener getLstPosition() {
		return lstPosition;
	}

	public void setLstPosition(InvalidationListener lstPosition) {
		this.lstPosition = lstPosition;
	}

	/**
	 * buyProperty goes through this getter, so a property set by setBuy(BooleanProperty) after
	 * init does not have init's listeners.
	 */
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

	public BasketAccSetModel getBasketAccSetModel() {
		return basketAccSetModel;
	}

	public void setBasketAccSetModel(BasketAccSetModel basketAccSetModel) {
		this.basketAccSetModel = basketAccSetModel;
	}

	/**
	 * Intervals passed to the two schedulers in init.
	 */
	private static final int REFRESH_MARKET_INTERVAL = 500;

	private static final int REFRESH_INTERVAL = 500;

	public DoubleProperty countBskProperty() {
		return this.countBsk;
	}

	public double getCountBsk() {
		return this.countBskProperty().get();
	}

	public void setCountBsk(final double countBsk) {
		this.countBskProperty().set(countBsk);
	}

	/**
	 * Adjustment multiplier for strategy 6; its listener in init rebuilds all rows.
	 */
	public DoubleProperty countBskForAdgustProperty() {
		return this.countBskForAdgust;
	}

	public double getCountBskForAdgust() {
		return this.countBskForAdgustProperty().get();
	}

	public void setCountBskForAdgust(final double countBskForAdgust) {
		this.countBskForAdgustProperty().set(countBskForAdgust);
	}

}
