/*
 * Holds the JavaFX properties of a trade entry form and drives a CcsAccountDistributionModel from
 * them. Injected fields are filled first, then init binds security, side, price, count, money and
 * percentage into the distribution model and registers a listener for each. Price, count, strategy
 * and side changes flow through those listeners into calCountDistribution and filterAcc, and some
 * of them write count back. onSecChange must be called after the security changes: it resets the
 * form, resolves the market item and rebuilds the price options and trading unit. getEntrustList
 * turns the selected tree rows into entrust orders, and submit sends each one.
 */
package cms.tmx.trade.models;

import cms.tmx.core.MException;
import cms.tmx.core.MObjFactory;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;
import cms.tmx.entity.trade.CcsAccountDistribution;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.utils.FxUtils;
import cms.tmx.javafx.utils.MxNodeFactory;
import cms.tmx.trade.api.ITradeModel;
import cms.tmx.trade.entrust.CcsEntrustFactory;
import cms.tmx.trade.entrust.CcsSingleEntrust;

import cmx.tmx.data.IMarketDataMng;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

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

@Creatable
public class CcsTradeModel implements ITradeModel {

	// 数据定义区域
	/**
	 * 证券代码<br>
	 * 输入或选择
	 */
	private StringProperty security = new SimpleStringProperty("");

	/**
	 * 证券名称<br>
	 * 由证券代码获得
	 */
	private StringProperty name = new SimpleStringProperty("");

	private BooleanProperty buy = new SimpleBooleanProperty(true); // 是否为买入
	private DoubleProperty price = new SimpleDoubleProperty(); // 交易价格
	private LongProperty count = new SimpleLongProperty(); // 交易数量

	/**
	 * Its raw value "50" is the limit option tested by isLimitPrice; the other options depend on
	 * the market.
	 */
	private ObjectProperty<MxNode> priceStg = new SimpleObjectProperty<>(); // 委托价格策略

	/**
	 * The raw value picks how count is handled: "5" derives count from money, while "2", "3" and
	 * "4" let the allocated total overwrite count.
	 */
	private ObjectProperty<MxNode> countStg = new SimpleObjectProperty<>(); // 交易数量策略

	private ObjectProperty<MxNode> distStg = new SimpleObjectProperty<>(); // 账户分配策略

	private ObjectProperty<MxNode> accFilterStg = new SimpleObjectProperty<>(); // 账户过滤策略

	/**
	 * 自定义比例
	 */
	private DoubleProperty countPer = new SimpleDoubleProperty();

	/**
	 * 自定义金额
	 */
	protected DoubleProperty money = new SimpleDoubleProperty();

	/**
	 * 是否自动拆单
	 */
	private BooleanProperty autoSlice = new SimpleBooleanProperty(false);

	/**
	 * 拆单股数
	 */
	private LongProperty sliceSize = new SimpleLongProperty();

	/**
	 * "CCS" makes isValidRef accept an item of any non-empty type; any other value requires the
	 * item type to equal it.
	 */
	private StringProperty tradeType = new SimpleStringProperty("CCS");

	private final int INIT_UNIT = 100;

	protected static final Logger logger = LogManager.getLogger(CcsTradeModel.class);

	@Inject
	private MObjFactory of;

	/**
	 * This is null until init runs, and most methods below read it, so they must not be called
	 * before init.
	 */
	protected MarketItem mktItem;
	@Inject
	private IMarketDataMng mktMng;

	@Inject
	protected CcsAccountDistributionModel accTreeModel; // 账户与标的树模型

	@Inject
	protected CcsEntrustFactory ef;

	@Inject
	protected CcsEntrustSplitModel entrustSplit;

	/**
	 * 初始化
	 */
	protected void create() {

		// A failed create is only logged, and init goes on to bind against the distribution model
		// anyway.
		try {
			getAccDisModel().create();
		} catch (MException e) {
			logger.error(e.getMessage(), e);
		}

	}

	@PostConstruct
	public void init() {

		create(); // 初始化参数

		// Once bound, the distribution model's security follows this one and can't be set on its
		// own.
		getAccDisModel().securityProperty().bind(security);

		// mktItem is created here, before any listener can fire, because calCountDistribution
		// reads it when setCountStg fires during countStgBuy below.
		mktItem = mktMng.createItem(10); // 创建行情项
		getAccDisModel().buyProperty().bind(buy); // accTreeModel的buy跟本地绑定 确保正确更新
		buy.addListener(ob -> onBsChange()); // 监听买入卖出改变 确保正确更新

		MxNode node = MxNodeFactory.create("trade_count_stg", "1");

		// The listener is registered before countStgBuy, so the setCountStg call inside it runs
		// onCountStgChange once at startup.
		countStg.addListener(ob -> onCountStgChange());
		countStgBuy(node);

		// 账户分配策略
		node = MxNodeFactory.createNew("acc_dist_mode", "1");
		// With raw "1", distStgBuy removes option "3". The listener is added next, so setDistStg
		// on the following line pushes the strategy into the distribution model.
		distStgBuy(node);
		distStg.addListener(ob -> onDistStgChange());
		setDistStg(node);

		// 委托价格策略
		node = MxNodeFactory.create("price_type", "50");
		// initPriceType keeps only option "50". The listener is added after setPriceStg, so
		// onPriceStgChange does not run at startup and price stays 0.
		initPriceType(node);
		setPriceStg(node);
		priceStg.addListener(ob -> onPriceStgChange());

		// 账户过滤策略
		node = MxNodeFactory.create("acc_count_filter", "1");
		// Registered before the set, so the distribution model receives the initial filter and
		// custom account count.
		accFilterStg.addListener(ob -> onAccFilterStgChange());
		setAccFilterStg(node);

		/**
		 * 交易数量改变
		 */
		count.addListener(ob -> {
			onCountChange();
		});

		// 默认itemRoot的count直接对应
		getAccDisModel().getRoot().getValue().countProperty().bind(count);

		// 价格改变
		price.addListener(ob -> onPriceChange());
		getAccDisModel().priceProperty().bind(price);

		getAccDisModel().moneyProperty().bind(money);
		money.addListener(ob -> onMoneyChange());

		// 比例改变
		getAccDisModel().percentProperty().bind(Bindings.multiply(0.01, countPer));
		countPer.addListener(ob -> onCountPerChange());

		// 数量分配改变
		getAccDisModel().changedProperty().addListener(ob -> calCountDistribution());

	}

	/**
	 * 证券改变后调用
	 */
	public void onSecChange() {
		// Setting count and price to 0 fires their listeners if the values differ. These run while
		// mktItem still holds the previous item, clearing the counts.
		setCount(0L);
		setPrice(0.0);

		mktItem.setRefItem(getValidRef());
		mktMng.dye(mktItem);
		// A stopped item leaves the previous name in place.
		if (!mktItem.getStop().getValue()) setName(mktItem.getRefItem().getName());
		filterAcc(); // 过滤标的中对应的账户

		// Runs after filterAcc and before changeQuantityUnit. An unresolved or invalid item gets
		// only the limit price type.
		changeMarketPriceType(); // 市场改变则判断价格类型问题
		changeQuantityUnit(); // 改变交易单位
	}

	public final MarketItem getMI() {
		return mktItem;
	}

	// 分配策略改变，修改交易数量
	private void onDistStgChange() {
		// The strategy is passed to the distribution model before allocation so that allocateCount
		// uses the new one.
		getAccDisModel().setDistStg(getDistStg().getRaw());
		calCountDistribution();
	}

	// 交易数量策略改变
	private void onCountStgChange() {
		getAccDisModel().setCountStg(getCountStg().getRaw());
		// Under "5", count is the money amount divided by price, rounded down to whole units, then
		// divided by the unit conversion. For example, money 10000, price 12.3, unit 100 and
		// conversion 1 give 813, then 800. A price of 0 gives 0.
		if (getCountStg().getRaw().equals("5")) // 判断策略是否改变为按总资金量平分
			// 修改交易总数量
			setCount(getPrice() != 0 ? (long) (getMoney() / getPrice()) / getUnit() * getUnit() / getCvt() : 0);

		// For strategies "2", "3" and "4", the allocated total then replaces the count just set.
		calCountDistribution();
	}

	// 交易数量改变
	private void onCountChange() {

		// A zero count clears every row's count from the root down and skips allocation.
		if (getCount() == 0) {
			getAccDisModel().clearCount(getAccDisModel().getRoot());
			return;
		}
		calCountDistribution();

	}

	// 委托策略改变
	private void onPriceStgChange() {
		getAccDisModel().setCountStg(getCountStg().getRaw());
		// A non-limit price on a valid item uses the up limit price for a buy and the down limit
		// price for a sell. Setting price fires onPriceChange.
		if (!isLimitPrice() && isValidRef()) {
			setPrice(isBuy() ? mktItem.getUpLimitPrice() : mktItem.getDownLimitPrice());
		} else {
			setPrice(0.0);
		}

		calCountDistribution();
	}

	// 价格改变
	protected void onPriceChange() {
		// 无论如何 价格改变最少都需要过滤一次账户
		filterAcc();

		// Under "4" and "1", count is kept as it is, but can-buy depends on price, so it is
		// recalculated.
		if (isCountOrSell()) {// 按标的和按数量都不改变交易数量，但需要重新计算可买
			getAccDisModel().calCanBuy();
			return;
		}

		// 价格为零时清空数量与可买
		if (getPrice() == 0) {
			getAccDisModel().clearCount(getAccDisModel().getRoot());
			getAccDisModel().clearCanBuy(getAccDisModel().getRoot());
			return;
		}

		// Setting count here fires onCountChange, which runs the allocation, so this branch
		// returns without calling calCountDistribution itself.
		if (getCountStg().getRaw().equals("5")) { // 判断策略是否改变为按总资金量平分
			// 修改交易总数量
			setCount((long) (getMoney() / getPrice()) / getUnit() * getUnit() / getCvt());
			return;
		}

		calCountDistribution();
	}

	// 资金量改变
	private void onMoneyChange() {
		// With price 0 the count stays unchanged. Otherwise this uses the same formula as under
		// strategy "5", for example money 5000 at price 9.9 with unit 100 gives 505, then 500.
		if (getPrice() != 0) setCount((long) (getMoney() / getPrice()) / getUnit() * getUnit() / getCvt());
	}

	// 比例改变，重新计算数量分配
	private void onCountPerChange() {
		calCountDistribution();
	}

	/**
	 * 账户筛选条件改变
	 */
	private void onAccFilterStgChange() {
		getAccDisModel().setAccFilterStg(getAccFilterStg().getRaw());
		// After a filter change, the custom account count is reset to the count the new filter
		// leaves in effect.
		getAccDisModel().setCustomSecAccCount(getAccDisModel().getEffectiveSecAccCount());
	}

	protected void calCountDistribution() {

		// Without a valid item there is nothing to allocate against, so all row counts are
		// cleared.
		if (!isValidRef()) {
			getAccDisModel().clearCount(getAccDisModel().getRoot());
			return;
		}

		long total = getAccDisModel().allocateCount();
		// Only strategies "2", "3" and "4" take the allocated total as the new count. Under "1"
		// and "5", count stays the input that drives the allocation.
		if (setCaledCount()) setCount(total);
	}

	/**
	 * 过滤账户
	 */
	protected void filterAcc() {
		// 无效标的
		if (!isValidRef()) {
			// The tree still gets filtered with no item, after its can-buy and can-sell values are
			// cleared.
			getAccDisModel().setRefItem(null);
			getAccDisModel().clearCanBuySell(getAccDisModel().getRoot());
			getAccDisModel().filterAcc();
			return;
		}

		// The item is set first, and filtering comes last, after can-buy and can-sell are computed
		// for it.
		getAccDisModel().setRefItem(getValidRef());
		getAccDisModel().calAccountCanBuy();
		getAccDisModel().calAccountCanSell();
		getAccDisModel().filterAcc();
	}

	/**
	 * 改变交易单位
	 */
	protected void changeQuantityUnit() {

		if (isValidRef()) {
			// The buy unit comes from the item, and the conversion is 10 for Shanghai bonds and 1
			// otherwise. Both feed the money-to-count formula.
			getAccDisModel().setUnit(mktItem.getRefItem().getBuyUnit());
			setCvt();
			return;
		}

		// An invalid item falls back to a unit of 100, and the conversion keeps its previous
		// value.
		getAccDisModel().setUnit(100);
	}

	public BooleanProperty buyProperty() {
		return buy;
	}

	public boolean isBuy() {
		return buyProperty().get();
	}

	public void setBuy(boolean buy) {
		buyProperty().set(buy);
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
	 * 提交订单
	 */
	public synchronized ObservableList<Boolean> submit(TreeItem<CcsAccountDistribution> root) {
		// Results follow getEntrustList order, one per entrust after slicing. A failed submit logs
		// an error and the loop continues with the rest.
		ObservableList<Boolean> returnList = FxUtils.newList();

		for (CcsSingleEntrust en : getEntrustList()) {
			try {
				en.submit();
				returnList.add(true);
			} catch (MException e) {
				returnList.add(false);
				logger.error("submit failed", e);
			}
		}

		return returnList;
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

	public String getDirection() {
		return isBuy() ? "买入" : "卖出";
	}

	public boolean isLimitPrice() {
		return getPriceStg().is(Integer.toString(50));
	}

	public String getLimitOrMarket() {
		return isLimitPrice() ? "限价" : "市价";
	}

	public final StringProperty tradeTypeProperty() {
		return tradeType;
	}

	public final String getTradeType() {
		return tradeTypeProperty().get();
	}

	public final void setTradeType(final String tradeType) {
		tradeTypeProperty().set(tradeType);
	}

	// 根据市场初始化market_price_type
	protected void changeMarketPriceType() {

		// The current node's options are edited in place; priceStg is not set again, so
		// onPriceStgChange does not fire here.
		MxNode node = getPriceStg();

		// Bonds and invalid instruments get only the limit option "50", whatever their market.
		if (isBond() || !isValidRef()) {
			initPriceType(node);
			return;
		}

		// Reached only with a valid, non-bond instrument, so getRefItem is not null here.
		if (mktItem.getRefItem().getMarket().equals("XSHG")) {
			// XSHG gets options SH1 and SH2, XSHE gets SZ1 to SZ5, and any other market gets only
			// "50".
			shMarket(node);
		} else if (mktItem.getRefItem().getMarket().equals("XSHE")) {
			szMarket(node);
		} else {
			initPriceType(node);
		}

	}

	private void initPriceType(MxNode node) {
		removeOthers(node, "50");
	}

	private MxNode shMarket(MxNode node) {
		removeOthers(node, "50");
		node.addNode("SH1");
		node.addNode("SH2");
		return node;
	}

	private MxNode szMarket(MxNode node) {
		removeOthers(node, "50");
		node.addNode("SZ1");
		node.addNode("SZ2");
		node.addNode("SZ3");
		node.addNode("SZ4");
		node.addNode("SZ5");
		return node;
	}

	protected void countStgBuy(MxNode node) {
		// The raw value is read before the options are trimmed. "4" appears only in the sell list,
		// so it maps to "3"; other values are kept.
		String oldNodeRaw = node.getRaw();
		removeOthers(node, "1");
		node.addNode("3");
		node.addNode("5");
		node.addNode("2");

		node.setRaw(oldNodeRaw.equals("4") ? "3" : oldNodeRaw);
		// Setting the same node object again is no change and would not fire the listener, so the
		// handler is called directly.
		if (getCountStg() == node) {
			onCountStgChange();
		} else {
			setCountStg(node);
		}
	}

	protected void countStgSell(MxNode node) {
		String oldNodeRaw = node.getRaw();

		removeOthers(node, "1");
		node.addNode("4");
		node.addNode("5");
		node.addNode("2");

		// This mirrors countStgBuy: "3" appears only in the buy list, so it maps to "4".
		node.setRaw(oldNodeRaw.equals("3") ? "4" : oldNodeRaw);
		if (getCountStg() == node) {
			onCountStgChange();
		} else {
			setCountStg(node);
		}
	}

	protected void distStgBuy(MxNode node) {
		// Option "3" is added only on the sell side. If it is selected, buy options shrink to "1"
		// and "2", but the raw value itself is not changed here.
		if (node.getRaw().equals("3")) {
			removeOthers(node, "1");
			node.addNode("2");
		} else {
			node.removeNode("3");
		}
	}

	protected void distStgSell(MxNode node) {
		// Runs only from onBsChange, which fires when buy changes, so buy and sell alternate and
		// "3" is removed again before the next add.
		node.addNode("3");
	}

	public DoubleProperty countPerProperty() {
		return countPer;
	}

	public double getCountPer() {
		return countPerProperty().get();
	}

	public void setCountPer(double countPer) {
		countPerProperty().set(countPer);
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

	public boolean isValidRef() {
		// An item is invalid when it is missing or has an empty type. Under "CCS" any type passes;
		// otherwise the type must equal tradeType.
		if (mktItem.getRefItem() == null) return false;
		if (mktItem.getRefItem().getType().isEmpty()) return false;

		if (getTradeType().equals("CCS")) {
			return true;
		}

		if (!mktItem.getRefItem().getType().equals(getTradeType())) {
			return false;
		}

		return true;

	}

	public RefItem getValidRef() {
		RefItem item = mktItem.getRefItem();
		// Same checks as isValidRef, returning the item instead of true, or null instead of false.
		if (item == null || item.getType().isEmpty()) return null;

		if (getTradeType().equals("CCS")) {
			return item;
		}
		if (item.getType().equals(getTradeType())) {
			return item;
		}
		return null;
	}

	private int getUnit() {
		return getAccDisModel().getUnit();
	}

	protected int getCvt() {
		return getAccDisModel().getUnitConvert();
	}

	private void setCvt() {
		// Called only from changeQuantityUnit with a valid item.
		getAccDisModel().setUnitConvert(isSHbond() ? 10 : 1);
	}

	public boolean isSHbond() {
		if (!isValidRef()) return false;
		if (!getValidRef().getType().equals("BOND")) return false;
		if (!mktItem.getRefItem().getMarket().equals("XSHG")) return false;
		return true;
	}

	public boolean isBond() {
		if (!isValidRef()) return false;
		if (!getValidRef().getType().equals("BOND")) return false;
		return true;
	}

	public boolean isStock() {
		if (!isValidRef()) return false;
		if (!getValidRef().getType().equals("STOCK")) return false;
		return true;
	}

	public boolean isFund() {
		if (!isValidRef()) return false;
		if (!getValidRef().getType().equals("FUND")) return false;
		return true;
	}

	private boolean setCaledCount() {
		// True only for count strategies "4", "3" and "2", whose allocated total becomes the new
		// count.
		if (!getCountStg().getRaw().equals("4") && !getCountStg().getRaw().equals("3")
				&& !getCountStg().getRaw().equals("2")) return false;

		return true;
	}

	protected boolean isCountOrSell() {
		// True only for "4" and "1", the strategies where a price change keeps count as it is.
		if (!getCountStg().getRaw().equals("4") && !getCountStg().getRaw().equals("1")) return false;
		return true;
	}

	protected void onBsChange() {
		MxNode nodeCountStg = getCountStg();
		MxNode nodeDistStg = getDistStg();

		// The count and distribution options are swapped for the new side before the price is
		// refreshed, because onCountStgChange may run during the swap.
		if (isBuy()) {
			countStgBuy(nodeCountStg);
			distStgBuy(nodeDistStg);
		} else {
			countStgSell(nodeCountStg);
			distStgSell(nodeDistStg);
		}

		// Under a market price, the limit price for the new side replaces the old one. Under a
		// limit price, the entered price stays.
		if (!isLimitPrice() && isValidRef()) {
			setPrice(isBuy() ? mktItem.getUpLimitPrice() : mktItem.getDownLimitPrice());
		}

		// can-buy and can-sell both depend on the side, so the accounts are filtered again.
		filterAcc(); // 因为可买或者可卖改变
	}

	public void removeOthers(MxNode rowNode, String raw) {

		// Removing through the iterator lets the list be edited while walking it. Every child
		// whose raw value equals raw is kept, duplicates included.
		Iterator<MxNode> it = rowNode.getNodes().iterator();

		while (it.hasNext()) {
			MxNode node = it.next();
			if (!node.getRaw().equals(raw)) {
				it.remove();
			}
		}

	}

	@Override
	public CcsSingleEntrust createEntrust(String acc, String secAcc) {
		return ef.createCcsSingle(acc, secAcc);

	}

	public CcsAccountDistributionModel getAccDisModel() {
		return accTreeModel;
	}

	@Override
	final public StringProperty securityProperty() {
		return security;
	}

	@Override
	final public String getSecurity() {
		return securityProperty().get();
	}

	@Override
	final public void setSecurity(String security) {
		securityProperty().set(security);
	}

	@Override
	final public StringProperty nameProperty() {
		return name;
	}

	@Override
	final public String getName() {
		return nameProperty().get();
	}

	@Override
	final public void setName(String name) {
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

	final public ObjectProperty<MxNode> accFilterStgProperty() {
		return accFilterStg;
	}

	final public MxNode getAccFilterStg() {
		return accFilterStgProperty().get();
	}

	final public void setAccFilterStg(MxNode accFilterStg) {
		accFilterStgProperty().set(accFilterStg);
	}

	public void setPstAcct(String secAcc, String mkt) {
		// The selection is cleared first, so only the matching security account stays selected.
		getAccDisModel().clearSelect();
		getAccDisModel().selectSecAcc(secAcc, mkt);
	}

	protected void setAccDistModel(CcsAccountDistributionModel accDistModel) {
		this.accTreeModel = accDistModel;
	}

	public List<CcsSingleEntrust> getEntrustList() {
		List<CcsSingleEntrust> enList = new LinkedList<>();

		// Only selected fund accounts are walked, and under them only selected security accounts
		// with a nonzero count, so zero rows never become orders.
		for (TreeItem<CcsAccountDistribution> acc : getAccDisModel().getRoot().getChildren()
				.filtered(ad -> ad.getValue().isSelected()))
			for (TreeItem<CcsAccountDistribution> secAcc : acc.getChildren()
					.filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0)) {
				CcsSingleEntrust en = createEntrust(acc.getValue().getAcc().getExtAccntId(),
						secAcc.getValue().getSecAcc().getExtSecAccntId());

				en.setFundAccount(acc.getValue().getAcc());
				en.setSecAccount(secAcc.getValue().getSecAcc());
				en.setInvestorId(acc.getValue().getAcc().getInvestId());
				en.setInvestorSecId(secAcc.getValue().getSecAcc().getInverstorSecId());
				// The side is 49 when buy is true and 50 otherwise.
				en.setSide(buy.get() ? 49 : 50);
				en.setQuantity(secAcc.getValue().getCount());
				en.setCanSell(secAcc.getValue().getCanSell());
				en.setMarket(mktItem.getRefItem().getMarket());
				en.setSecType(mktItem.getRefItem().getType());
				en.setSubSecType(mktItem.getRefItem().getSubSecurityType());
				en.setPrice(getPrice());

				// Option "50" gives order type 50. Any other option gives 49 with a time-in-force
				// and level count per option, and an option not listed leaves both unset.
				if (getPriceStg().getRaw().equals("50")) {
					en.setOrderType(50);
				} else {
					en.setOrderType(49);
					switch (getPriceStg().getRaw()) {
						case "SH1":
							en.setMaxLevels(5);
							en.setTif(48);
							break;
						case "SH2":
							en.setTif(51);
							en.setMaxLevels(5);
							break;
						case "SZ1": // 深圳对手方最优
							en.setTif(48);
							en.setMaxLevels(1);
							break;
						case "SZ2": // 深圳本方最优
							en.setTif(48);
							en.setMaxLevels(0);
							break;
						case "SZ3": // 即成剩撤
							en.setTif(51);
							en.setMaxLevels(0);
							break;
						case "SZ4": // 五档即成剩撤
							en.setTif(51);
							en.setMaxLevels(5);
							break;
						case "SZ5": // 全额成交或撤销
							en.setTif(52);
							en.setMaxLevels(0);
							break;
					}

				}

				en.setSec(mktItem.getRefItem().getCode());
				en.setSecName(mktItem.getRefItem().getName());
				en.setAppID("010");

				// With auto slice on, each order is split by slice size into several orders, which
				// then replace it in the result.
				if (isAutoSlice()) {
					entrustSplit.setRefItem(getValidRef());

					List<CcsSingleEntrust> splitList = entrustSplit.split(en, getSliceSize());
					enList.addAll(splitList);
				} else {
					enList.add(en);
				}
			}
		return enList;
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
	 * 获取本账户树被选中的所有“包括自己的数量为零”的证券账户item
	 */
	public List<TreeItem<CcsAccountDistribution>> getSelectedItems(TreeItem<CcsAccountDistribution> tree) {

		// Returns a filtered view that stays live over the children. Selected rows are included
		// even when their count is 0.
		return tree.getChildren().filtered(ad -> ad.getValue().isSelected());
	}

	public List<TreeItem<CcsAccountDistribution>> getNoZeroItems(TreeItem<CcsAccountDistribution> tree) {
		// Same live view, but this one drops rows whose count is 0.
		return tree.getChildren().filtered(ad -> ad.getValue().isSelected() && ad.getValue().getCount() != 0L);
	}

}
