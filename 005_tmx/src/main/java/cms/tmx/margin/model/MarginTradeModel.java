/*
 * Holds a margin-trading order ticket as JavaFX properties and keeps the injected
 * account-distribution tree model in step with it. init attaches listeners so that changes to the
 * security, business type, price strategy, price, protected price, money, percentage or count
 * strategy reach MarginAccountDistributionModel. That model filters accounts and allocates
 * quantities, and the allocated total is written back as the ticket's count or price. The option
 * lists of the strategy MxNodes are narrowed by security type, market and business type.
 * getEntrustList turns the selected fund and securities accounts into MarginSingleEntrust objects,
 * and submit sends each one, collecting the outcomes in one Result.
 */
package cms.tmx.margin.model;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.define.MxDict;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.Result;
import cms.tmx.entity.WorkFlowDescriptor;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.MarginAccountDistribution;
import cms.tmx.entity.trade.MarginSingleEntrust;
import cms.tmx.entity.trade.instruction.Instruction;
import cms.tmx.entity.trade.instruction.OrderAdvice;
import cms.tmx.http.api.strategy.dto.MarketIndicator;
import cms.tmx.javafx.MxModel;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.manage.IAccountService;
import cms.tmx.margin.api.ITradeModel;
import cms.tmx.margin.factory.MarginSingleEntrustFactory;
import cms.tmx.query.margin.models.UnderlyingModel;
import cms.tmx.trade.models.CcsEntrustSplitModel;
import cms.tmx.utils.MarketUtils;

import cmx.tmx.data.IMarketDataMng;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Creatable lets the e4 injector build this model on demand. Every field marked Inject, including
 * of and mktMng declared at the end of the class, is filled before the PostConstruct init runs, so
 * init can use them.
 */
@Creatable
public class MarginTradeModel extends MxModel implements ITradeModel {

	/**
	 * Security code on the ticket. init binds the distribution model's security to this property,
	 * so the bound side cannot be set directly and must follow this one.
	 */
	private StringProperty security = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");
	/**
	 * Order price. For STAR market orders the protected price is used in its place by
	 * onPriceChange, onMoneyChange and getEntrustList.
	 */
	private DoubleProperty price = new SimpleDoubleProperty();
	/**
	 * Order quantity. It is either typed by the user or written back from the distribution total
	 * by calCountDistribution and the money-based formulas.
	 */
	private LongProperty count = new SimpleLongProperty();

	// 保护价
	private DoubleProperty priceProtected = new SimpleDoubleProperty();

	/**
	 * Price strategy selection. Raw 50 is tested as limit by isLimitPrice, 49 as market by
	 * isMktPrice, 0 as bid/ask level by isBidAskPrice, and 99 as after-hours by isAfterHoursPrice.
	 */
	private ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<>();
	/**
	 * Count strategy. Its options are rebuilt by countStgBuy and onBusinessChange. Raw 5 means the
	 * count is derived from money divided by price.
	 */
	private ObjectProperty<MxNode> countStg = new SimpleObjectProperty<>();
	/**
	 * Distribution mode node. Its raw value is pushed into the distribution model by
	 * onDistStgChange.
	 */
	private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<>();
	/**
	 * Account filter strategy. Its raw value is forwarded by onAccFilterStgChange.
	 */
	private ObjectProperty<MxNode> accFilterStg = new SimpleObjectProperty<>();
	/**
	 * Percentage entered as a whole number. init binds the distribution model's percent to this
	 * value times 0.01, so 30 becomes 0.3.
	 */
	private DoubleProperty countPer = new SimpleDoubleProperty();
	/**
	 * Amount of money to allocate. init binds the distribution model's money to it, and
	 * onMoneyChange converts it into a count.
	 */
	private DoubleProperty money = new SimpleDoubleProperty();
	private BooleanProperty autoSlice = new SimpleBooleanProperty(false);
	private LongProperty sliceSize = new SimpleLongProperty();

	// 限价策略
	private ObjectProperty<MxNode> priceTypeLimitedStg = new SimpleObjectProperty<>();
	// 市价策略
	private ObjectProperty<MxNode> priceTypeMktStg = new SimpleObjectProperty<>();
	// 条件委托
	private ObjectProperty<MxNode> priceTypeBidAskStg = new SimpleObjectProperty<>();
	// 盘后固定价格
	private ObjectProperty<MxNode> priceTypeAfterHours = new SimpleObjectProperty<>();

	// 产品类型
	private ObjectProperty<MxNode> businessType = new SimpleObjectProperty<>();

	// 资金分配校正委托数量产生
	private BooleanProperty selectChange = new SimpleBooleanProperty(false);

	/**
	 * Tree of fund accounts with their securities accounts as children. Every calculation in this
	 * class goes through getAccDisModel(), which returns this field.
	 */
	@Inject
	protected MarginAccountDistributionModel accTreeModel;
	/**
	 * Factory used by createEntrust to build one entrust per selected securities account.
	 */
	@Inject
	protected MarginSingleEntrustFactory ef;
	@Inject
	protected CcsEntrustSplitModel entrustSplit;
	@Inject
	protected IAccountService accountService;

	/**
	 * Consulted by filterAcc, keyed by code plus market name, to decide whether per-account
	 * amounts are computed for business types 3, 6, 8 and 13.
	 */
	@Inject
	private UnderlyingModel underlyModel;

	/**
	 * Market data for the current security. It is created in init before any listener is attached,
	 * because handlers fired during init call isValidRef and isStar, which read it.
	 */
	protected MarketItem mktItem;

	/**
	 * Copied onto every entrust built by getEntrustList.
	 */
	protected String transferSecAccountId = "";

	/**
	 * Lot size used by changeQuantityUnit when no valid security is loaded.
	 */
	private final int INIT_UNIT = 100;

	/**
	 * Order matters here. For countStg, distStg and accFilterStg the listener exists before the
	 * first value is set, so their handlers run once at start-up. priceStg, priceTypeBidAskStg and
	 * businessType receive their first value before their listener is added, so their handlers
	 * first run on a later change.
	 */
	@PostConstruct
	public void init() {
		// Bound first, so the distribution model sees the security property before any handler
		// below reaches it.
		getAccDisModel().securityProperty().bind(security);

		mktItem = mktMng.createItem(10);

		// 初始化委托策略
		MxNode node = of.create(MxNode.class).load("margin_trade_count_stg", "1");
		// countStgBuy below sets the node, which fires onCountStgChange while businessType is
		// still null. The null checks in calCountDistribution and setCaledCount let that pass.
		countStg.addListener(ob -> onCountStgChange());
		countStgBuy(node);

		// 资金分配模式（平均分配、比例分配）
		node = of.create(MxNode.class).load("acc_dist_mode", "1");
		// The options are stripped before setDistStg fires onDistStgChange, so the handler sees
		// the reduced list.
		distStgBuy(node);
		distStg.addListener(ob -> onDistStgChange());
		setDistStg(node);

		// 报价方式
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE, "50");
		// Starts as limit pricing (raw 50), set before the listener so onPriceStgChange does not
		// run now.
		setPriceStg(node);
		priceStg.addListener(ob -> onPriceStgChange());

		// 限价类型
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_LIMITED, "1");
		setPriceTypeLimitedStg(node);
		// The default business type is financing buy, so the buy-side limit options are prepared.
		limitStgBuy(node);

		// 初始条件价（买卖档位）
		node = of.create(MxNode.class).load("instr_handicap", "-1");
		// Offers levels -10 through 10 with -1 selected; setBidAskPrice reads negative values from
		// the sell side.
		initPriceGear(node);
		setPriceTypeBidAskStg(node);
		priceTypeBidAskStg.addListener(ob -> onPriceStgChange());

		// 初始化市价类型
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_MKT, "0");
		// Leaves only option 0 until onSecChange picks a market-specific list.
		initMarketType(node);
		setPriceTypeMktStg(node);

		// 初始盘后类型
		node = of.create(MxNode.class).load(MxDict.CSTR_PRICE_TYPE_AFTER_HOURS, "1");
		initAfterHoursType(node);

		// 初始化账户过滤策略
		node = of.create(MxNode.class).load("acc_count_filter", "1");
		// 监听账户过滤策略
		accFilterStg.addListener(ob -> onAccFilterStgChange());
		// The listener is already attached, so this set pushes the filter and the effective
		// securities-account count into the distribution model.
		setAccFilterStg(node);

		// 初始化产品类型
		node = of.create(MxNode.class).load("margin_trade_strategy", "1");
		// The margin type is set by hand because the businessType listener is added only after
		// this default, so onBusinessChange does not run for it.
		getAccDisModel().setMarginType("1");
		setBusinessType(node);
		businessType.addListener(ob -> onBusinessChange());

		// 委托数量
		count.addListener(ob -> onCountChange());

		// 委托价格
		price.addListener(ob -> onPriceChange());

		// The protected price shares the price handler because STAR market orders allocate on it
		// instead of price.
		priceProtected.addListener(ob -> onPriceChange());

		// 分配金额
		getAccDisModel().moneyProperty().bind(money);
		// Any money change recomputes the count and the distribution.
		money.addListener(ob -> onMoneyChange());

		// 委托比例
		getAccDisModel().percentProperty().bind(Bindings.multiply(0.01, countPer));
		// The percentage is already multiplied into the model by the binding, so the listener only
		// needs to reallocate.
		countPer.addListener(ob -> onCountPerChange());

		// 勾选账户变化
		getAccDisModel().changedProperty().addListener(ob -> calCountDistribution());
	}

	private void initAfterHoursType(MxNode node) {
		setPriceTypeAfterHours(node);
	}

	/**
	 * Delegates to the distribution tree.
	 */
	public void clearAll() {
		accTreeModel.clearAll();
	}

	/**
	 * Called after the security changes. mktMng.dyeSyc is applied to mktItem first, and every
	 * later step reads mktItem. Account filtering and the price and market option lists are
	 * updated before the lot unit, and the price setters come last so their deferred onPriceChange
	 * runs with the new options.
	 */
	public void onSecChange() {
		mktMng.dyeSyc(mktItem);
		// The name is copied only when the item's stop flag is false; otherwise the previous name
		// stays.
		if (!mktItem.getStop().getValue()) {
			setName(mktItem.getRefItem().getName());
		}

		filterAcc();
		changePriceStg();
		changeMarketPriceType();

		changeQuantityUnit();
		setMktPrice();
		setBidAskPrice();
		setAfterHoursPrice();
	}

	public final MarketItem getMI() {
		return mktItem;
	}

	/**
	 * Forwards the raw mode and reallocates, since the same totals split differently under another
	 * mode.
	 */
	private void onDistStgChange() {
		getAccDisModel().setDistStg(getDistStg().getRaw());
		calCountDistribution();
	}

	/**
	 * With money strategy (raw 5) the count is money over price, truncated to a long, floored to
	 * the lot unit, then divided by the convert factor. For example, money 10000, price 9.5, unit
	 * 100, cvt 1: 1052 becomes 10 after the division, 1000 after the multiplication, and the count
	 * is 1000. With cvt 10 the count is 100. A zero price gives 0 rather than dividing by zero.
	 */
	private void onCountStgChange() {
		if (getCountStg() == null) {
			return;
		}
		getAccDisModel().setCountStg(getCountStg().getRaw());
		if (getCountStg().getRaw().equals("5")) {
			if (isStar() && isMktPrice()) {
				// STAR market orders divide by the protected price instead of the order price.
				setCount(getPriceProtected() == 0 ? 0 : (long) (getMoney() / getPriceProtected()) / getUnit() * getUnit() / getCvt());
			} else {
				setCount(getPrice() == 0 ? 0 : (long) (getMoney() / getPrice()) / getUnit() * getUnit() / getCvt());
			}
		} else {
			calCountDistribution();
		}
	}

	/**
	 * The total is stored on the root before allocation. A zero count clears every child count
	 * instead of allocating zero.
	 */
	private void onCountChange() {
		getAccDisModel().getRoot().getValue().setCount(getCount());
		if (getCount() == 0) {
			getAccDisModel().clearCount(getAccDisModel().getRoot());
		} else {
			calCountDistribution();
		}

	}

	/**
	 * Only acts under the after-hours strategy. It uses the last price, or the close price when
	 * the last price is 0.
	 */
	private void setAfterHoursPrice() {
		if (!isAfterHoursPrice()) {
			return;
		}
		double price = mktItem.getNowPrice() == 0 ? mktItem.getClosePrice() : mktItem.getNowPrice();
		setPrice(price);
	}

	/**
	 * A positive level searches bid prices downward from that level. For example, level 3 tries
	 * bid index 2, then 1, then 0, stopping at the first positive price. A negative level does the
	 * same over ask prices using its absolute value. Levels outside 1 to 10 in magnitude, level 0,
	 * or an empty book fall back to the last price or the close price.
	 */
	public void setBidAskPrice() {
		if (!isBidAskPrice()) {
			return;
		}
		int raw = Integer.parseInt(getPriceTypeBidAskStg().getRaw());
		double price = 0;
		if (raw > 0) {
			while (price <= 0 && raw > 0 && raw <= 10) {
				price = mktItem.getBuyPrice(raw - 1);
				raw--;
			}
		}
		// After the bid loop raw is never negative, so this branch runs only for a negative level.
		if (raw < 0) {
			raw = Math.abs(raw);
			while (price <= 0 && raw > 0 && raw <= 10) {
				price = mktItem.getSellPrice(raw - 1);
				raw--;
			}
		}
		if (price <= 0) {
			price = mktItem.getNowPrice() == 0 ? mktItem.getClosePrice() : mktItem.getNowPrice();
		}
		setPrice(price);
	}

	public void setMktPrice() {
		// 市价
		if (isMktPrice() && isValidRef()) {
			// Later steps override earlier ones. The limit price chosen by business type is
			// replaced by the protected price for STAR, and finally by 0 when the listing status
			// matches isGemFirst. Business types not listed in the switch keep the current price.
			MxNode type = getBusinessType();
			if (type == null) {
				return;
			}
			switch (type.getRaw()) {
				case "1":
				case "3":
				case "8":
					setPrice(mktItem.getUpLimitPrice());// 涨停价
					break;
				case "2":
				case "5":
					setPrice(mktItem.getDownLimitPrice());// 跌停价
					break;
			}
			// 科创板市价报单，代入保护价
			if (isStar() && isMktPrice()) {
				setPrice(getPriceProtected());
			}
			// 上市首日或上市初期，价格置0
			if (isGemFirst()) {
				setPrice(0);
			}

		}
	}

	/**
	 * True when the security's status text contains either the first-day or the early-listing
	 * marker. A null status returns false.
	 */
	public boolean isGemFirst() {
		if (mktItem.getRefItem().getStatus() == null) {
			return false;
		}
		if (mktItem.getRefItem().getStatus().contains("上市初期") || mktItem.getRefItem().getStatus().contains("上市首日")) {
			return true;
		}
		return false;
	}

	/**
	 * Re-derives the price for the newly chosen strategy. The limit strategy (and any other
	 * unmatched one) resets the price to 0 for the user to enter.
	 */
	private void onPriceStgChange() {
		getAccDisModel().setCountStg(getCountStg().getRaw());
		if (isMktPrice() && isValidRef()) {
			setMktPrice();
		} else if (isBidAskPrice()) {
			setBidAskPrice();
		} else if (isAfterHoursPrice()) {
			setAfterHoursPrice();
		} else {
			setPrice(0);
		}
	}

	/**
	 * The work is posted with Platform.runLater, so it runs later on the FX thread and reads the
	 * property values current at that time, not at the moment of the change.
	 */
	public void onPriceChange() {
		Platform.runLater(() -> {
			if (isStar() && isMktPrice()) {
				getAccDisModel().setPrice(getPriceProtected());
			} else {
				getAccDisModel().setPrice(getPrice());
			}

			filterAcc();

			// A zero price clears counts and buy limits, except when the limit type is unlimited,
			// where 0 is allowed. isGemFirst also blocks clearing, since setMktPrice sets those
			// prices to 0 on purpose.
			boolean clear = false;
			if (isStar() && isMktPrice()) {
				clear = getPriceProtected() == 0;
			} else {
				clear = getPrice() == 0 && !isUnlimited(); // 限价时
			}
			if (clear && !isGemFirst()) {
				getAccDisModel().clearCount(getAccDisModel().getRoot());
				getAccDisModel().clearCanBuy(getAccDisModel().getRoot());
			} else {
				// Under money strategy the count is recomputed from the price just pushed to the
				// model. The method returns quietly when that price is 0.
				if (getCountStg().getRaw().equals("5")) {
					// 金额分配时，用金额除以价格
					if (getAccDisModel().getPrice() != 0) {
						setCount((long) (getMoney() / getAccDisModel().getPrice()) / getUnit() * getUnit() / getCvt());
					}
				} else if (!"14".equals(getBusinessType().getRaw())) {
					// 现券还券不调用计算
					calCountDistribution();
				}
			}
		});
	}

	/**
	 * Uses the same truncate-and-floor formula as onCountStgChange, with the protected price for
	 * STAR market orders.
	 */
	private void onMoneyChange() {
		if (isStar() && isMktPrice()) {
			// 金额分配
			if (getPriceProtected() != 0) {
				setCount((long) (getMoney() / getPriceProtected()) / getUnit() * getUnit() / getCvt());
			}
		} else {
			if (getPrice() != 0) {
				setCount((long) (getMoney() / getPrice()) / getUnit() * getUnit() / getCvt());
			} else if ("13".equals(getBusinessType().getRaw()) && mktItem != null && mktItem.getNowPrice() != 0) {// 股票质押登记融券，根据标的物当前价格折算可委托数量
				// Pledge-registration lending with no order price uses the last price and does no
				// lot rounding. For example, 5000 divided by 12.5 gives a count of 400.
				setCount((long) (getMoney() / mktItem.getNowPrice()));
			}
		}
		// For cash return the money value is handed to the distribution model as its price, and
		// allocation proceeds on that.
		if ("14".equals(getBusinessType().getRaw())) { // 现券还券时，金额作为分配价格
			getAccDisModel().setPrice(getMoney());
		}

		calCountDistribution();
	}

	private void onCountPerChange() {
		calCountDistribution();
	}

	/**
	 * After the filter changes, the custom securities-account count is reset to the model's
	 * effective count.
	 */
	private void onAccFilterStgChange() {
		getAccDisModel().setAccFilterStg(getAccFilterStg().getRaw());
		getAccDisModel().setCustomSecAccCount(getAccDisModel().getEffectiveSecAccCount());
	}

	/**
	 * Counts are cleared when the security is invalid, except for business type 14, which may
	 * proceed without one. Otherwise the tree allocates, and setCaledCount and setCaledPrice
	 * decide whether the total becomes the count or the price. setCount in turn notifies
	 * onCountChange.
	 */
	protected void calCountDistribution() {
		// 非现券还券，证券不可用时清空委托数量和分配
		if (!isValidRef() && getBusinessType() != null && !"14".equals(getBusinessType().getRaw())) {
			getAccDisModel().clearCount(getAccDisModel().getRoot());
		} else {
			Number total = getAccDisModel().allocateCount();
			if (setCaledCount()) {
				setCount(total.longValue());
			} else if (setCaledPrice()) {
				setPrice(total.doubleValue());
			}
		}

	}

	// 筛选出可交易的股东账户
	public void filterAcc() {
		// Without a valid security the model's ref item is cleared along with its can-buy/sell
		// values, and only cash return still computes its outstanding amounts.
		MxNode type = getBusinessType();
		if (!isValidRef()) {
			getAccDisModel().setRefItem(null);
			getAccDisModel().clearCanBuySell(getAccDisModel().getRoot());
			getAccDisModel().filterAcc();
			if (type != null && "14".equals(type.getRaw())) {
				getAccDisModel().calAccountnotRetrunCashMoney();
			}
			return;
		} else {
			getAccDisModel().setRefItem(getValidRef());
			// 标的证券，或非担保品买卖、买券还券、质押登记融券时，计算账户可交易数量
			if (type != null && (underlyModel.isUnderlying(getAccDisModel().getRefItem().getCode() + MarketUtils.getMarketNameById(getAccDisModel().getRefItem().getMarket())) || getBusinessType() == null || !"3".equals(getBusinessType().getRaw()) && !"6".equals(getBusinessType().getRaw()) && !"8".equals(getBusinessType().getRaw()) && !"13".equals(getBusinessType().getRaw()))) {
				switch (type.getRaw()) {
					case "1": // 融资买入
						getAccDisModel().calAccountCanBuy();
						break;
					case "2": // 融资卖出
						getAccDisModel().calAccountCanSell();
						break;
					case "3": // 担保品买入
					case "6": // 担保品卖出
						getAccDisModel().calAccountCanMetal();
						break;
					// 卖券还款（融券卖出）
					case "5":
						getAccDisModel().calAccountCanRetrunQuant();// 可还数量
						getAccDisModel().calAccountnotRetrunMoney();
						break;
					// 买券还券（融券买入）
					case "8":
						getAccDisModel().calAccountCanBuy(); // 根据剩余资金来判断
						getAccDisModel().calAccountnotRetrunQuant();// 未还数量
						break;
					// 质押登记融券
					case "13":
						getAccDisModel().calAccountCanRetrunQuant();// 可还数量
						getAccDisModel().calAccountnotRetrunQuant();// 未还数量
						break;
					// 现券归还
					case "14":
						getAccDisModel().calAccountnotRetrunCashMoney();
						break;
				}

				getAccDisModel().filterAcc();
			}
		}
	}

	/**
	 * A valid security supplies its own buy unit and sets the convert factor. Otherwise the unit
	 * falls back to 100 and the convert factor is left unchanged.
	 */
	protected void changeQuantityUnit() {
		if (isValidRef()) {
			getAccDisModel().setUnit(mktItem.getRefItem().getBuyUnit());
			setCvt();
		} else {
			getAccDisModel().setUnit(INIT_UNIT);
		}
	}

	public ObjectProperty<MxNode> countStgProperty() {
		return countStg;
	}

	public MxNode getCountStg() {
		return countStgProperty().get();
	}

	public void setCountStg(MxNode countStg) {
		countStgProperty().set(countStg);
	}

	/**
	 * synchronized allows one submission at a time per model. Each entrust is sent independently.
	 * An MException marks that step as failed and appends its code and description to the reason,
	 * while other exceptions propagate and stop the loop.
	 */
	public synchronized Result submit(TreeItem<MarginAccountDistribution> root) {
		Result result = new Result();
		// 构造委托对象
		for (MarginSingleEntrust en : getEntrustList(true)) {
			try {
				// Voucher and cash payoff indicators go through the position-transfer request.
				// Every other entrust is tagged with the fixed application id and market group
				// before a normal order request.
				if ("VOUCHER_PAYOFF".equals(en.getMarketIndicate()) || "CASH_PAYOFF".equals(en.getMarketIndicate())) {
					en.newTransPos(); // 转持仓申报
				} else {
					en.setApplId("750");
					en.setMarketGroup("CCS");
					en.newOrderSingle(); // 普通委托申报
				}
				result.operate(true);
			} catch (MException e) {
				// 定义返回错误结果
				result.operate(false);
				result.getReason().append("\n提交错误：").append(e.getCode()).append("：").append(e.getDesc());
				logger.error("二融委托提交出错" + e.getCode() + e.getDesc(), e);
			}
		}
		return result;
	}

	public synchronized ObservableList<Boolean> submitAdvice() throws MException {
		return null;
	}

	public final ObjectProperty<MxNode> distStgProperty() {
		return distStg;
	}

	public final MxNode getDistStg() {
		return distStgProperty().get();
	}

	public final void setDistStg(MxNode distStg) {
		distStgProperty().set(distStg);
	}

	/**
	 * True only when the price strategy raw value is 50; false while no strategy is set.
	 */
	public boolean isLimitPrice() {
		if (getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is(Integer.toString(50));
	}

	/**
	 * Shanghai and Shenzhen securities get their own market-order option lists. Any other market
	 * is reduced to the single option 0.
	 */
	protected void changeMarketPriceType() {
		MxNode node = getPriceTypeMktStg();
		if (node == null) {
			return;
		}
		if (mktItem.getRefItem().getMarket().equals("XSHG")) {
			shMarket(node);
		} else if (mktItem.getRefItem().getMarket().equals("XSHE")) {
			szMarket(node);
		} else {
			initMarketType(node);
		}
	}

	// 根据证券类型和业务类型调整可选报价方式
	private void changePriceStg() {
		// Rebuilds the allowed price strategies in place on the same node. Whenever the current
		// selection is removed, it is reset to limit (50).
		MxNode node = getPriceStg();
		if (node == null) {
			return;
		}

		String old = node.getRaw();
		// A bond under market pricing is narrowed to limit and bid/ask, with limit selected.
		if (isBond() && isMktPrice()) {
			node.removeOthers("50");
			node.addNode("0");
			node.setRaw("50");
		} else if (isBond()) {
			node.removeNode("49"); // 移除市价
			node.removeNode("99");
			if (old.equals("49") || old.equals("99")) {
				node.setRaw("50");
			}
		} else {
			// Non-bonds regain market. After-hours stays only for GEM securities under financing
			// buy or sell.
			getPriceStg().addNode("49");
			if (!isGem()) {
				node.removeNode("99");
				if (old.equals("99")) {
					node.setRaw("50");
				}
			} else {
				if (getBusinessType() != null) {
					if ("1".equals(getBusinessType().getRaw()) || "2".equals(getBusinessType().getRaw())) { // 融资买入和卖出可以报盘后
						node.addNode("99");
					} else {
						node.removeNode("99");
						if (old.equals("99")) {
							node.setRaw("50");
						}
					}
				}
			}
		}

		// 担保品卖出不能报市价
		if (getBusinessType() != null) {
			// Collateral sale (6) drops market afterwards. Every other business type re-adds
			// market for non-bonds, undoing nothing done for bonds.
			switch (getBusinessType().getRaw()) {
				case "6":
					if (node.constains("49")) {
						node.removeNode("49");
						if (old.equals("49")) {
							node.setRaw("50");
						}
					}
					break;
				default:
					if (!isBond()) {
						node.addNode("49");
					}
					break;
			}
		}
		setPriceStg(node);
	}

	/**
	 * True only for a valid security whose code starts with 688.
	 */
	public boolean isStar() {
		return mktItem.isValidRef() && mktItem.getRefItem().getCode().startsWith("688");
	}

	/**
	 * Delegates to the ref item's own GEM flag, guarded by validity.
	 */
	public boolean isGem() {
		if (mktItem.isValidRef() && mktItem.getRefItem().isGem()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 金额、比例、数量、手动分配
	 */
	protected void countStgBuy(MxNode node) {
		// Reduces the options to 1, 5, 3 and 2 on the same node. A previous selection of 4, which
		// is no longer offered, becomes 3; otherwise the previous selection is kept.
		if (node == null) {
			return;
		}
		String oldNodeRaw = node.getRaw();

		node.removeOthers("1");
		node.addNode("5");
		node.addNode("3");
		node.addNode("2");

		node.setRaw(oldNodeRaw.equals("4") ? "3" : oldNodeRaw);
		setCountStg(node);
	}

	// 移除比例分配和平均分配
	protected void distStgBuy(MxNode node) {
		// Used at start-up, before the first distribution mode is applied.
		node.removeNode("3"); // 比例分配
		node.removeNode("4"); // 平均分配
	}

	// 卖券还款（融券卖出）
	protected void distStgSell(MxNode node) {
		// Offers the proportional mode again for sell-type business.
		node.addNode("3"); // 比例分配
	}

	/*
	 * ------------- countPer ----------------
	 */
	public DoubleProperty countPerProperty() {
		return countPer;
	}

	public double getCountPer() {
		return countPerProperty().get();
	}

	public void setCountPer(double countPer) {
		countPerProperty().set(countPer);
	}

	/*
	 * ------------- money ----------------
	 */
	public DoubleProperty moneyProperty() {
		return money;
	}

	public double getMoney() {
		return moneyProperty().get();
	}

	public void setMoney(double money) {
		moneyProperty().set(money);
	}

	/**
	 * A security counts as valid when the market item has a ref item with a non-empty type.
	 */
	public boolean isValidRef() {
		if (mktItem.getRefItem() == null) {
			return false;
		}

		if (mktItem.getRefItem().getType().isEmpty()) {
			return false;
		}

		return true;
	}

	/**
	 * Same test as isValidRef, but returns the item or null.
	 */
	public RefItem getValidRef() {
		RefItem item = mktItem.getRefItem();
		if (item == null || item.getType().isEmpty()) {
			return null;
		}
		return item;
	}

	/**
	 * Lot unit held by the distribution model, set in changeQuantityUnit.
	 */
	private int getUnit() {
		return getAccDisModel().getUnit();
	}

	protected int getCvt() {
		return getAccDisModel().getUnitConvert();
	}

	/**
	 * Shanghai bonds (including repos) use a convert factor of 10 and everything else uses 1. The
	 * money formulas divide by it after flooring to the unit.
	 */
	private void setCvt() {
		getAccDisModel().setUnitConvert(isSHbond() ? 10 : 1);
	}

	/**
	 * Requires a valid bond or repo listed on XSHG.
	 */
	public boolean isSHbond() {
		if (!isValidRef()) {
			return false;
		}
		if (isBond() && mktItem.getRefItem().getMarket().equals("XSHG"))
			return true;
		else
			return false;
	}

	public boolean isReverseRepo() {
		if (!isValidRef()) {
			return false;
		}
		if (getValidRef().getType().equals("REPO"))
			return true;
		else
			return false;
	}

	/**
	 * Repos count as bonds here, so they share the bond price-strategy rules and the Shanghai
	 * convert factor.
	 */
	public boolean isBond() {
		if (!isValidRef()) {
			return false;
		}
		// 债券或国债逆回购
		if (getValidRef().getType().equals("BOND") || getValidRef().getType().equals("REPO")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isStock() {
		if (!isValidRef()) {
			return false;
		}
		if (getValidRef().getType().equals("STOCK")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isFund() {
		if (!isValidRef()) {
			return false;
		}
		if (getValidRef().getType().equals("FUND")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 是否需要把分配结果作为委托数量 true 计算数量
	 */
	private boolean setCaledCount() {
		// Decides whether the allocated total becomes the order count. It is true for strategies
		// 4, 3, 9 and 8, and for 2 unless the business is cash return (14). It is also true for 6
		// under business types 5, 8 or 13. For example, strategy 6 with business 5 yields a count,
		// while strategy 6 with business 1 falls through to setCaledPrice.
		if (getCountStg().getRaw().equals("4") || getCountStg().getRaw().equals("3") || getCountStg().getRaw().equals("9")
				|| getCountStg().getRaw().equals("8")
				|| getCountStg().getRaw().equals("2") && getBusinessType() != null && !"14".equals(getBusinessType().getRaw())) {
			return true;
		}
		// 卖券还款、买券还券、质押登记融券
		else return getCountStg().getRaw().equals("6") && getBusinessType() != null && ("5".equals(getBusinessType().getRaw())
					|| "8".equals(getBusinessType().getRaw())
					|| "13".equals(getBusinessType().getRaw()));
	}

	/**
	 * 是否需要把分配结果作为委托价格 true 计算价格
	 */
	private boolean setCaledPrice() {
		// Consulted only when setCaledCount is false. Strategies 6, 7 and 2 yield a price, and so
		// does 5 under cash return. For strategy 2 this is reached only for business 14.
		return getCountStg().getRaw().equals("6")
				|| getCountStg().getRaw().equals("7")
				|| getCountStg().getRaw().equals("2")
				|| getCountStg().getRaw().equals("5") && getBusinessType() != null && "14".equals(getBusinessType().getRaw()); // 现券还券
	}

	/**
	 * True for count strategies 4 and 1.
	 */
	protected boolean isCountOrSell() {
		return getCountStg().getRaw().equals("4") || getCountStg().getRaw().equals("1");
	}

	/*
	 * ---------------- businessType ----------------
	 */
	protected void onBusinessChange() {
		// Rebuilds the count strategy options for the new business type on the existing node. The
		// selection is reset to 1 before the type's extra options are added (to 5 for cash
		// return), and the buy or sell limit options are chosen. It then refilters accounts,
		// adjusts the price strategies and reallocates. The price is reset to 0 unless bid/ask
		// pricing is active, and re-derived for market orders.
		MxNode type = getBusinessType();
		MxNode node = getCountStg();
		if (type == null || node == null) {
			return;
		}
		String newType = type.getRaw();
		getAccDisModel().setMarginType(newType);
		switch (newType) {
			case "1": // 融资买入
				node.addNode("1");
				node.removeOthers("1");
				node.setRaw("1");
				setCountStg(node);
				node.addNode("5");
				node.addNode("3");
				node.addNode("2");
				setCountStg(node);
				limitStgBuy(getPriceTypeLimitedStg());
				break;
			case "2": // 融资卖出
				node.addNode("1");
				node.removeOthers("1");
				node.setRaw("1");
				setCountStg(node);
				node.addNode("5");
				node.addNode("4");
				node.addNode("2");
				setCountStg(node);
				limitStgSell(getPriceTypeLimitedStg());
				break;
			case "3": // 担保品买入
				node.addNode("1");
				node.removeOthers("1");
				node.setRaw("1");
				setCountStg(node);
				node.addNode("5");
				node.addNode("8");
				node.addNode("2");
				setCountStg(node);
				limitStgBuy(getPriceTypeLimitedStg());
				break;
			case "6": // 担保品卖出
				node.addNode("1");
				node.removeOthers("1");
				node.setRaw("1");
				setCountStg(node);
				node.addNode("5");
				node.addNode("9");
				node.addNode("2");
				setCountStg(node);
				limitStgSell(getPriceTypeLimitedStg());
				break;
			// 卖券还款、买券还券、质押登记融券、现券还券
			case "5": // 卖券还款
				node.addNode("1");
				node.removeOthers("1");
				node.setRaw("1");
				setCountStg(node);
				node.addNode("5");
				node.addNode("4");
				node.addNode("2");
				node.addNode("6");
				setCountStg(node);
				limitStgSell(getPriceTypeLimitedStg());
				break;
			case "8": // 买券还券
				node.addNode("1");
				node.removeOthers("1");
				node.setRaw("1");
				setCountStg(node);
				node.addNode("5");
				node.addNode("3");
				node.addNode("2");
				node.addNode("6");
				setCountStg(node);
				limitStgBuy(getPriceTypeLimitedStg());
				break;
			case "13": // 质押登记融券
				node.addNode("1");
				node.removeOthers("1");
				node.setRaw("1");
				setCountStg(node);
				node.addNode("5");
				node.addNode("2");
				node.addNode("4");
				node.addNode("6");
				setCountStg(node);
				setPrice(0.0);
				limitStgBuy(getPriceTypeLimitedStg());
				break;
			case "14": // 现券还券
				// Cash return uses money strategy 5 as its base and selection instead of 1.
				node.addNode("5");
				node.removeOthers("5");
				node.setRaw("5");
				setCountStg(node);
				node.addNode("2");
				node.addNode("7");
				node.addNode("6");
				setCountStg(node);
				setPrice(0.0);
				limitStgBuy(getPriceTypeLimitedStg());
				break;
		}
		// Runs after the switch for every type, including unlisted ones, which keep their current
		// options.
		changed();
		filterAcc();
		changePriceStg();
		calCountDistribution();

		if (!isBidAskPrice()) {
			setPrice(0);
		}

		if (isMktPrice() && isValidRef()) {
			setMktPrice();
		}
	}

	@Override
	public MarginSingleEntrust createEntrust(String acc, String secAcc) {
		return ef.createCcsSingle(acc, secAcc);
	}

	@Override
	public final StringProperty securityProperty() {
		return security;
	}

	@Override
	public final String getSecurity() {
		return securityProperty().get();
	}

	@Override
	public final void setSecurity(String security) {
		securityProperty().set(security);
	}

	@Override
	public final StringProperty nameProperty() {
		return name;
	}

	@Override
	public final String getName() {
		return nameProperty().get();
	}

	@Override
	public final void setName(String name) {
		nameProperty().set(name);
	}

	@Override
	public DoubleProperty priceProperty() {
		return price;
	}

	@Override
	public double getPrice() {
		return priceProperty().get();
	}

	@Override
	public void setPrice(double price) {
		priceProperty().set(price);
	}

	@Override
	public ObjectProperty<MxNode> priceStgProperty() {
		return priceStg;
	}

	@Override
	public MxNode getPriceStg() {
		return priceStgProperty().get();
	}

	@Override
	public void setPriceStg(MxNode priceStg) {
		priceStgProperty().set(priceStg);
	}

	@Override
	public LongProperty countProperty() {
		return count;
	}

	@Override
	public long getCount() {
		return countProperty().get();
	}

	@Override
	public void setCount(long count) {
		countProperty().set(count);
	}

	public final ObjectProperty<MxNode> accFilterStgProperty() {
		return accFilterStg;
	}

	public final MxNode getAccFilterStg() {
		return accFilterStgProperty().get();
	}

	public final void setAccFilterStg(MxNode accFilterStg) {
		accFilterStgProperty().set(accFilterStg);
	}

	public void setPstAcct(String secAcc, String mkt) {}

	public void setPresetPstAcct(String secAcc, String mkt) {

	}

	/**
	 * Returns an empty list when no business type is set. Only selected fund accounts and their
	 * selected securities accounts are visited.
	 */
	public List<MarginSingleEntrust> getEntrustList(boolean isOrder) {
		List<MarginSingleEntrust> enList;
		enList = new LinkedList<>();
		MxNode type = getBusinessType();
		if (type == null) {
			return enList;
		}
		String typeValue = type.getRaw();
		for (TreeItem<MarginAccountDistribution> acc : getAccDisModel().getRoot().getChildren().filtered(ad -> ad.getValue().isSelected())) {
			Iterator iterator = acc.getChildren().filtered(ad -> ad.getValue().isSelected()).iterator();
			// For business type 14 the loop condition ends after one pass, so each fund account
			// yields an entrust only for its first selected securities account. For other types
			// every selected securities account is visited.
			do {
				if (!iterator.hasNext()) {
					break;
				}
				TreeItem<MarginAccountDistribution> secAcc = (TreeItem) iterator.next();
				// 现券还券数量为0也需要提单申报
				if (acc.getValue().getCount() == 0 && !"14".equals(typeValue)) {
					break;
				}
				MarginSingleEntrust en = this.createEntrust(acc.getValue().getAcc().getNewCashAccntId(), secAcc.getValue().getSecAcc().getExtSecAccntId());
				en.setFundAccount(acc.getValue().getAcc());
				en.setSecAccount(secAcc.getValue().getSecAcc());
				en.setInvestorId(acc.getValue().getAcc().getInvestId());
				en.setInvestorSecId(secAcc.getValue().getSecAcc().getInverstorSecId());
				// The indicator is derived from the business type raw value. submit relies on it
				// to route payoff entrusts to the position-transfer request.
				en.setMarketIndicate(MarketIndicator.getValue(getBusinessType().getRaw()));
				en.setMarketIndicateShow(getBusinessType().getValue());
				en.setTransferSecAccountId(getTransferSecAccountId());
				en.setQuantity(secAcc.getValue().getCount());
				en.setCanSell(secAcc.getValue().getCanSell());
				en.setCanReturnCount(secAcc.getValue().getCanReturnCount()); // 归还负债可还数量
				en.setMarket(mktItem.getRefItem() == null ? "" : mktItem.getRefItem().getMarket());
				en.setSecType(mktItem.getRefItem() == null ? "" : mktItem.getRefItem().getType());
				en.setPrice(getPrice());
				// Limit maps to order type 50, bid/ask to 0 and after-hours to 80, all at the
				// ticket price. Any other strategy is sent as market type 49.
				if ("50".equals(getPriceStg().getRaw())) {
					en.setOrderType(50);
					en.setPrice(getPrice());
				} else if ("0".equals(getPriceStg().getRaw())) {
					en.setOrderType(0);
					en.setPrice(getPrice());
				} else if ("99".equals(getPriceStg().getRaw())) {
					en.setOrderType(80);
					en.setPrice(getPrice());
				} else {
					en.setOrderType(49);
					// Each market subtype selected in shMarket or szMarket maps to a fixed
					// time-in-force and maximum-levels pair. Codes not listed leave them unset.
					switch (getPriceTypeMktStg().getRaw()) {
						case "SH1":
							en.setMaxLevels(5);
							en.setTif(48);
							break;
						case "SH2":
							en.setTif(51);
							en.setMaxLevels(5);
							break;
						case "SH3":
							en.setMaxLevels(1);
							en.setTif(48);
							break;
						case "SH4":
							en.setMaxLevels(0);
							en.setTif(48);
							break;
						case "SZ1":
							en.setTif(48);
							en.setMaxLevels(1);
							break;
						case "SZ2":
							en.setTif(48);
							en.setMaxLevels(0);
							break;
						case "SZ3":
							en.setTif(51);
							en.setMaxLevels(0);
							break;
						case "SZ4":
							en.setTif(51);
							en.setMaxLevels(5);
							break;
						case "SZ5":
							en.setTif(52);
							en.setMaxLevels(0);
							break;
					}
					// STAR market orders carry the protected price.
					if (isStar()) {// 市价报单，保护价=价格
						en.setPrice(getPriceProtected());
					}
				}
				en.setSec(mktItem.getRefItem() == null ? "" : mktItem.getRefItem().getCode());
				en.setSecName(mktItem.getRefItem() == null ? "" : mktItem.getRefItem().getName());
				// Applied last, so pledge-registration lending always uses the last price whatever
				// the strategy set.
				if ("13".equals(typeValue)) { // 质押登记融券，价格使用标的物的价格
					en.setPrice(mktItem.getNowPrice());
				}
				enList.add(en);
			} while (!"14".equals(typeValue));
		}
		return enList;
	}

	public List<OrderAdvice> getOrderAdvices() throws MException {
		return null;
	}

	public WorkFlowDescriptor getWorkFlowByFundAccount(FundAccount fundAcc) {
		return null;
	}

	public BooleanProperty autoSliceProperty() {
		return autoSlice;
	}

	public boolean isAutoSlice() {
		return autoSliceProperty().get();
	}

	public void setAutoSlice(boolean autoSlice) {
		autoSliceProperty().set(autoSlice);
	}

	public LongProperty sliceSizeProperty() {
		return sliceSize;
	}

	public long getSliceSize() {
		return sliceSizeProperty().get();
	}

	public void setSliceSize(long sliceSize) {
		sliceSizeProperty().set(sliceSize);
	}

	/**
	 * filtered returns a live FilteredList view, so later selection changes are reflected without
	 * calling this again.
	 */
	public List<TreeItem<MarginAccountDistribution>> getSelectedItems(TreeItem<MarginAccountDistribution> tree) {
		return tree.getChildren().filtered(ad -> ad.getValue().isSelected());
	}

	/**
	 * Live view of the selected children that have a non-zero count.
	 */
	public List<TreeItem<MarginAccountDistribution>> getNoZeroItems(TreeItem<MarginAccountDistribution> tree) {
		return tree.getChildren().filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0);
	}

	/**
	 * A failure from the distribution model is logged and swallowed, so the caller gets no signal.
	 */
	public void create(String instructType) {
		try {
			getAccDisModel().create();
		} catch (MException e) {
			logger.error(e.getMessage());
		}
	}

	public ObjectProperty<MxNode> priceTypeLimitedStgProperty() {
		return priceTypeLimitedStg;
	}

	public MxNode getPriceTypeLimitedStg() {
		return priceTypeLimitedStgProperty().get();
	}

	public void setPriceTypeLimitedStg(MxNode priceTypeLimitedStg) {
		priceTypeLimitedStgProperty().set(priceTypeLimitedStg);
	}

	public ObjectProperty<MxNode> priceTypeMktStgProperty() {
		return priceTypeMktStg;
	}

	public MxNode getPriceTypeMktStg() {
		return priceTypeMktStgProperty().get();
	}

	public void setPriceTypeMktStg(MxNode priceTypeMktStg) {
		priceTypeMktStgProperty().set(priceTypeMktStg);
	}

	public ObjectProperty<MxNode> priceTypeBidAskStgProperty() {
		return priceTypeBidAskStg;
	}

	public MxNode getPriceTypeBidAskStg() {
		return priceTypeBidAskStgProperty().get();
	}

	public void setPriceTypeBidAskStg(MxNode priceTypeBidAskStg) {
		priceTypeBidAskStgProperty().set(priceTypeBidAskStg);
	}

	/**
	 * These checks read the limit type only under limit pricing: 3 is unlimited, 2 is specified, 1
	 * is up-limit and 4 is down-limit.
	 */
	public boolean isUnlimited() {
		if (getPriceTypeLimitedStg() == null) {
			return false;
		}
		if (isLimitPrice()) {
			return getPriceTypeLimitedStg().is("3");
		}
		return false;
	}

	public boolean isSpecify() {
		if (getPriceTypeLimitedStg() == null) {
			return false;
		}
		if (isLimitPrice()) {
			return getPriceTypeLimitedStg().is("2");
		}
		return false;
	}

	public boolean isAfterHours() {
		if (getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is("99");
	}

	public boolean isUpLimit() {
		if (getPriceTypeLimitedStg() == null) {
			return false;
		}
		if (isLimitPrice()) {
			return getPriceTypeLimitedStg().is("1");
		}
		return false;
	}

	public boolean isDownLimit() {
		if (getPriceTypeLimitedStg() == null) {
			return false;
		}
		if (isLimitPrice()) {
			return getPriceTypeLimitedStg().is("4");
		}
		return false;
	}

	// 买入类业务的限价类型
	private void limitStgBuy(MxNode node) {
		// Keeps only the specified option. A previous down-limit selection becomes up-limit and
		// anything else becomes specified.
		if (node == null) {
			return;
		}
		String oldNodeRaw = node.getRaw();

		node.removeOthers("2");
		node.setRaw(oldNodeRaw.equals("4") ? "1" : "2");

		setPriceTypeLimitedStg(node);
	}

	// 卖出类业务的限价类型
	private void limitStgSell(MxNode node) {
		// Offers specified and down-limit. A previous up-limit selection becomes down-limit;
		// otherwise the old value is kept.
		if (node == null) {
			return;
		}
		String oldNodeRaw = node.getRaw();

		node.removeOthers("2");
		node.addNode("4");
		node.setRaw(oldNodeRaw.equals("1") ? "4" : oldNodeRaw);

		setPriceTypeLimitedStg(node);
	}

	/**
	 * Fills the level options from -10 to 10 in order, with 0 in the middle.
	 */
	private void initPriceGear(MxNode node) {
		node.removeOthers("-10");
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
	}

	/**
	 * Adding 0 before removeOthers ensures the list ends holding exactly that option, selected.
	 */
	private MxNode initMarketType(MxNode node) {
		node.addNode("0");
		node.removeOthers("0");
		node.setRaw("0");
		setPriceTypeMktStg(node);
		return node;
	}

	/**
	 * Lists SH1 and SH2, plus SH3 and SH4 for STAR codes. The temporary 0 only clears the earlier
	 * list and is removed before SH1 is selected.
	 */
	private MxNode shMarket(MxNode node) {
		node.addNode("0");
		node.removeOthers("0");
		node.addNode("SH1");
		node.addNode("SH2");

		if (isStar()) {
			node.addNode("SH3");
			node.addNode("SH4");
		}

		node.removeNode("0");
		node.setRaw("SH1");
		setPriceTypeMktStg(node);
		return node;
	}

	/**
	 * Same clearing sequence as shMarket, leaving SZ1 through SZ5 with SZ1 selected.
	 */
	private MxNode szMarket(MxNode node) {
		node.addNode("0");
		node.removeOthers("0");

		node.addNode("SZ1");
		node.addNode("SZ2");
		node.addNode("SZ3");
		node.addNode("SZ4");
		node.addNode("SZ5");

		node.removeNode("0");
		node.setRaw("SZ1");
		setPriceTypeMktStg(node);
		return node;
	}

	/**
	 * True when the price strategy raw value is 49; false while no strategy is set.
	 */
	public boolean isMktPrice() {
		if (getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is("49");
	}

	public boolean isBidAskPrice() {
		if (getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is("0");
	}

	public boolean isAfterHoursPrice() {
		if (getPriceStg() == null) {
			return false;
		}
		return getPriceStg().is("99");
	}

	/**
	 * Returns a new empty list without acting on the instruction.
	 */
	public ObservableList<Boolean> submitApprove(Instruction instruction) throws MException {
		return FxUtils.newList();
	}

	public void execute(Instruction instruction) throws MException {

	}

	public ObjectProperty<MxNode> priceTypeAfterHoursProperty() {
		return priceTypeAfterHours;
	}

	public MxNode getPriceTypeAfterHours() {
		return priceTypeAfterHoursProperty().get();
	}

	public void setPriceTypeAfterHours(MxNode priceTypeAfterHours) {
		priceTypeAfterHoursProperty().set(priceTypeAfterHours);
	}

	public final ObjectProperty<MxNode> businessTypeProperty() {
		return businessType;
	}

	public final MxNode getBusinessType() {
		return businessTypeProperty().get();
	}

	public final void setBusinessType(MxNode businessType) {
		businessTypeProperty().set(businessType);
	}

	/**
	 * Single access point for the distribution tree, used by every calculation in this class.
	 */
	public MarginAccountDistributionModel getAccDisModel() {
		return accTreeModel;
	}

	/**
	 * Protection price used as the order and allocation price for STAR market orders.
	 */
	public final DoubleProperty priceProtectedProperty() {
		return priceProtected;
	}

	public final double getPriceProtected() {
		return priceProtectedProperty().get();
	}

	public final void setPriceProtected(double priceProtected) {
		priceProtectedProperty().set(priceProtected);
	}

	public String getTransferSecAccountId() {
		return transferSecAccountId;
	}

	public void setTransferSecAccountId(String transferSecAccountId) {
		this.transferSecAccountId = transferSecAccountId;
	}

	public final BooleanProperty selectChangeProperty() {
		return selectChange;
	}

	public final boolean isSelectChange() {
		return selectChangeProperty().get();
	}

	public final void setSelectChange(boolean selectChange) {
		selectChangeProperty().set(selectChange);
	}

	/**
	 * Shared by submit and create for error logging.
	 */
	private static final Logger logger = LogManager.getLogger(MarginTradeModel.class);

	/**
	 * Creates the MxNode option lists loaded in init.
	 */
	@Inject
	private MObjFactory of;

	/**
	 * Creates and refreshes mktItem.
	 */
	@Inject
	private IMarketDataMng mktMng;

}
