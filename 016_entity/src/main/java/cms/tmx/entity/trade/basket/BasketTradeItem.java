/*
 * Holds one security row of a portfolio basket order as JavaFX properties, so bound views see
 * derived values update as quantities and prices change. Buy and sell amounts are live bindings of
 * price times count times unitWeight, and unitWeight is recomputed from the basket item's
 * reference data whenever item changes. A second pair of amounts uses the upper and lower limit
 * prices instead, and isLmt decides which pair getAmt, getBuyAmt and getSellAmt return. The
 * warning text and highlight flag exist only after setAcc, which builds them against the given
 * fund account's available cash, canSell and the item's market limit prices. clear and
 * clear(boolean) reset counts and prices, and manualModify keeps user-entered prices through
 * clear(boolean).
 */
package cms.tmx.entity.trade.basket;

import cms.tmx.entity.CcsFundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.RefItem;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgSelDisObj;
import cms.tmx.javafx.utils.MxNodeFactory;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.StringBinding;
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

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
// 组合篮筐交易项，关联组合、篮筐及账户。
public class BasketTradeItem extends MxChgSelDisObj {
	private ObjectProperty<BasketItem> item; // 组合篮筐数据项对象
	private ObjectProperty<CcsFundAccount> acc; // 资金账户
	private ObjectProperty<SecAccount> secAcc; // 证券账户
	private StringProperty portfolioName;
	private StringProperty portfolioId;
	private StringProperty basketName;
	private IntegerProperty basketCount;
	private IntegerProperty unitWeight; // 数量折算倍数，上交所债券为10
	private IntegerProperty position; // 持仓数量
	private IntegerProperty canSell; // 可卖数量
	private LongProperty buyCount; // 买数量
	private LongProperty sellCount; // 卖数量
	private DoubleProperty buyPrice; // 买单价
	private DoubleProperty sellPrice; // 卖单价
	private DoubleBinding buyAmt; // 买金额
	private DoubleBinding sellAmt; // 卖金额
	private DoubleProperty basketTotalAmt; // 全篮筐目标资金
	private BooleanProperty disabled; // 是否禁用
	private DoubleProperty abWeight;
	private DoubleProperty rlWeight;
	/**
	 * Null until setAcc runs, so tipProperty returns null and getTip throws a NullPointerException
	 * before that; an empty string means no check matched.
	 */
	private StringBinding tip; // 面板提示，如“可用资金不足”
	/**
	 * Also null until setAcc; it is true in exactly the cases where tip is non-empty, because both
	 * bindings test the same conditions in the same order.
	 */
	private BooleanBinding trigged; // 是否触发警示：可用资金不足、可卖数量不足或价格超出涨跌停
	private BooleanProperty manuallySelected; // 用户手动选中
	/**
	 * Plain boolean, not a property, so changing it notifies no listener.
	 */
	private boolean visible;
	private BooleanProperty unPickInAdvice;
	private LongProperty targetCount; // 目标数量
	private LongProperty availableQty; // 可用数量
	private BooleanProperty basketTrigged;
	private StringProperty basketSide; // 组合篮筐点单方向，买卖
	private StringProperty basketStrategy; // 组合策略
	private StringProperty basketTip;
	private StringProperty market; // 市场
	private ObjectProperty<MxNode> bsTrade; // 交易方向
	private BooleanProperty positionExisted; // 持仓中是否已存在
	private StringProperty clOrderId; // 指令id
	private DoubleProperty upperLimitPrice; // 涨停限价
	private DoubleProperty lowerLimitPrice; // 跌停限价
	private DoubleBinding lmtBuyAmt; // 买限价金额
	private DoubleBinding lmtSellAmt; // 卖限价金额
	private BooleanProperty isLmt; // 是否限价申报
	private boolean manualModify = false; // 手动修改模式，清除时保留买卖价格

	/**
	 * Every property is created before the amount bindings are built over them, because the
	 * bindings need those property objects to exist. unitWeight starts at 1, so amounts are plain
	 * price times count until an item with reference data arrives.
	 */
	public BasketTradeItem() {
		acc = new SimpleObjectProperty<CcsFundAccount>();
		secAcc = new SimpleObjectProperty<SecAccount>();
		portfolioName = new SimpleStringProperty("");
		portfolioId = new SimpleStringProperty("");
		basketName = new SimpleStringProperty("");
		basketCount = new SimpleIntegerProperty();
		unitWeight = new SimpleIntegerProperty(1);
		position = new SimpleIntegerProperty();
		canSell = new SimpleIntegerProperty();
		buyCount = new SimpleLongProperty();
		sellCount = new SimpleLongProperty();
		buyPrice = new SimpleDoubleProperty();
		sellPrice = new SimpleDoubleProperty();
		// Live binding, e.g. buyPrice 10.5, buyCount 300, unitWeight 1 gives 3150.0, and
		// unitWeight 10 gives 31500.0; any later set on these three properties updates it.
		buyAmt = buyPrice.multiply(buyCount).multiply(unitWeight);
		sellAmt = sellPrice.multiply(sellCount).multiply(unitWeight);
		basketTotalAmt = new SimpleDoubleProperty();
		disabled = new SimpleBooleanProperty(false);
		abWeight = new SimpleDoubleProperty(0);
		rlWeight = new SimpleDoubleProperty(0);
		manuallySelected = new SimpleBooleanProperty(false);
		item = new SimpleObjectProperty<BasketItem>();
		visible = true;
		unPickInAdvice = new SimpleBooleanProperty(false);
		targetCount = new SimpleLongProperty();
		availableQty = new SimpleLongProperty();
		basketTrigged = new SimpleBooleanProperty(false);
		basketSide = new SimpleStringProperty("");
		basketStrategy = new SimpleStringProperty("");
		basketTip = new SimpleStringProperty("");
		market = new SimpleStringProperty("");
		bsTrade = new SimpleObjectProperty<MxNode>();
		positionExisted = new SimpleBooleanProperty(false);
		clOrderId = new SimpleStringProperty("");
		upperLimitPrice = new SimpleDoubleProperty();
		lowerLimitPrice = new SimpleDoubleProperty();
		// Same shape as buyAmt but priced at the upper limit for buys and the lower limit for
		// sells, e.g. upper limit 11.0, buyCount 300, unitWeight 1 gives 3300.0.
		lmtBuyAmt = upperLimitPrice.multiply(buyCount).multiply(unitWeight);
		lmtSellAmt = lowerLimitPrice.multiply(sellCount).multiply(unitWeight);
		isLmt = new SimpleBooleanProperty(false);

		// Default direction node; the tip and trigged bindings compare its raw value with "49" to
		// choose whether the buy or the sell price is tested against the market limits.
		MxNode bsTradeNode = MxNodeFactory.create("basket_bs", "49");
		setBsTrade(bsTradeNode);
		setSelected(true);
		setManuallySelected(true);

		// Recomputes unitWeight when item is set to a different value, so buyAmt, sellAmt and both
		// limit amounts pick up the new multiplier; the initial null item never fires it, leaving
		// unitWeight at 1.
		item.addListener(ob -> {
			calUnitWeight();
		});
	}

	/**
	 * Returns null before setAcc has been called, and each setAcc replaces it with a new binding
	 * object.
	 */
	public StringBinding tipProperty() {
		return tip;
	}

	public String getTip() {
		return tip.get();
	}

	/**
	 * Zeros both counts, both prices and both limit prices regardless of manualModify, then calls
	 * changed() once after all six values are set.
	 */
	public void clear() {
		setBuyCount(0);
		setSellCount(0);
		setBuyPrice(0);
		setSellPrice(0);
		setUpperLimitPrice(0);
		setLowerLimitPrice(0);
		changed();
	}

	// @param clearLmtPrice 是否同时清除涨跌停限价
	public void clear(boolean clearLmtPrice) {
		// Counts are always zeroed; prices only when manualModify is false, and limit prices only
		// when clearLmtPrice is true. E.g. manualModify true with clearLmtPrice false keeps buy,
		// sell and limit prices and zeros only the two counts.
		setBuyCount(0);
		setSellCount(0);
		if (!isManualModify()) {
			setBuyPrice(0);
			setSellPrice(0);
		}
		if (clearLmtPrice) {
			setUpperLimitPrice(0);
			setLowerLimitPrice(0);
		}
		changed();
	}

	public final ObjectProperty<BasketItem> itemProperty() {
		return this.item;
	}

	public final BasketItem getItem() {
		return this.itemProperty().get();
	}

	// 计算申报金额，限价申报时取限价金额
	public double getAmt(boolean bBuy) {
		// 买卖金额计算结果=（buyPrice本身或upperLimitPrice）*buyCount（或sellCount）*unitWeight
		if (isLmt.get()) {
			// In limit mode both sides use the limit amounts, e.g. upper limit 11.0 × buyCount 300
			// × unitWeight 1 = 3300.0 for a buy, whatever buyPrice holds.
			return getLmtAmt(bBuy);
		}
		// getBuyAmt and getSellAmt test isLmt again, so here they return the market-price
		// bindings.
		return bBuy ? getBuyAmt().get() : getSellAmt().get();
	}

	// 计算限价申报金额
	public double getLmtAmt(boolean bBuy) {
		return bBuy ? getLmtBuyAmt().get() : getLmtSellAmt().get();
	}

	/**
	 * 获取买单总金额(如果限价输出限价的总金额，不限价输出市价的总金额)。
	 */
	public DoubleBinding getBuyAmt() {
		// The binding returned depends on isLmt at call time; a caller that keeps it does not
		// switch over when isLmt changes later.
		if (isLmt.get()) {
			return getLmtBuyAmt();
		}
		return buyAmt;
	}

	// 获取卖单金额
	public DoubleBinding getSellAmt() {
		if (isLmt.get()) {
			return getLmtSellAmt();
		}
		return sellAmt;
	}

	/**
	 * 获取买单限价总金额
	 */
	public DoubleBinding getLmtBuyAmt() {
		return lmtBuyAmt;
	}

	/**
	 * 获取卖单限价总金额
	 */
	public DoubleBinding getLmtSellAmt() {
		return lmtSellAmt;
	}

	public final void setItem(BasketItem item) {
		this.itemProperty().set(item);
	}

	public final ObjectProperty<CcsFundAccount> accProperty() {
		return this.acc;
	}

	public final CcsFundAccount getAcc() {
		return this.accProperty().get();
	}

	/**
	 * Stores the account and builds new tip and trigged bindings that read available cash from the
	 * account passed here, not from the acc property, so a later accProperty().set without setAcc
	 * leaves them on the earlier account. acc must not be null, since the dependency list calls
	 * acc.availableProperty() at once. Checks run in order and the first match wins: buy amount
	 * above available cash, then sellCount above canSell, then the price tests, which run only
	 * when an item with a market item exists, isLmt is false and the market item is not stopped.
	 */
	public final void setAcc(CcsFundAccount acc) {
		this.accProperty().set(acc);

		// 监控面板提示
		tip = Bindings.createStringBinding(() -> {
			// 如果买入金额大于可用资金
			if (getBuyAmt().get() > acc.getAvailable())
				return "可用资金不足";
			// 如果卖出数量大于可卖数量
			if (sellCount.get() > canSell.get())
				return "可卖数不足";
			// 如果存在item并且是市价申报
			if (getItem() != null && !isLmt.get() && getItem().getMktItem() != null
					&& !getItem().getMktItem().getStop().get()) {
				// 如果涨停价>0.00且申报价格>涨停价
				if (getItem().getMktItem().getUpLimitPrice() > 0.0f
						&& getPrice(("49").equals(getBsTrade().getRaw())) > getItem().getMktItem().getUpLimitPrice()) {
					// Reached only when the up limit is positive and the chosen side's price
					// exceeds it, e.g. up limit 11.0 with direction "49" and buyPrice 11.5.
					return "大于涨停价";
				}
				// 如果不是报限价并且跌停价>0.00且申报价格<跌停价
				if (!isLmt.get() && getItem().getMktItem().getDownLimitPrice() > 0.0f && getPrice(
						("49").equals(getBsTrade().getRaw())) < getItem().getMktItem().getDownLimitPrice()) {
					// E.g. down limit 9.0 and chosen price 8.5 returns here; a price of 0 after
					// clear also lands here while the down limit is positive and the earlier
					// checks pass.
					return "小于跌停价";
				}
			}
			// Empty string signals that no check matched.
			return "";
		}, new Observable[] { buyCount, sellCount, acc.availableProperty(), canSell, item, buyPrice, sellPrice,
				isLmt, upperLimitPrice });

		// 监控面板变色
		trigged = Bindings.createBooleanBinding(() -> {
			// 如果买入金额大于可用资金
			if (getBuyAmt().get() > acc.getAvailable())
				return true;
			// 如果卖出数量大于可卖数量
			if (sellCount.get() > canSell.get())
				return true;
			// 如果存在item并且是市价申报
			if (getItem() != null && !isLmt.get() && getItem().getMktItem() != null
					&& !getItem().getMktItem().getStop().get()) {
				// 如果涨停价>0.00且申报价格>涨停价
				if (getItem().getMktItem().getUpLimitPrice() > 0.0f
						&& getPrice(("49").equals(getBsTrade().getRaw())) > getItem().getMktItem().getUpLimitPrice()) {
					// Same condition as the up-limit branch of tip.
					return true;
				}
				// 如果不是报限价并且跌停价>0.00且申报价格<跌停价
				if (!isLmt.get() && getItem().getMktItem().getDownLimitPrice() > 0.0f && getPrice(
						("49").equals(getBsTrade().getRaw())) < getItem().getMktItem().getDownLimitPrice()) {
					return true;
				}
			}
			// Mirrors tip: false here exactly when tip yields an empty string for the same state.
			return false;
		}, new Observable[] { buyCount, sellCount, acc.availableProperty(), canSell, item, buyPrice, sellPrice,
				isLmt, upperLimitPrice });
	}

	public final IntegerProperty positionProperty() {
		return this.position;
	}

	public final int getPosition() {
		return this.positionProperty().get();
	}

	public final void setPosition(final int position) {
		this.positionProperty().set(position);
	}

	public final IntegerProperty canSellProperty() {
		return this.canSell;
	}

	public final int getCanSell() {
		return this.canSellProperty().get();
	}

	public final void setCanSell(final int canSell) {
		this.canSellProperty().set(canSell);
	}

	public final LongProperty buyCountProperty() {
		return this.buyCount;
	}

	public final long getBuyCount() {
		return this.buyCountProperty().get();
	}

	public final void setBuyCount(final long buyCount) {
		this.buyCountProperty().set(buyCount);
	}

	public final LongProperty sellCountProperty() {
		return this.sellCount;
	}

	public final long getSellCount() {
		return this.sellCountProperty().get();
	}

	public final void setSellCount(final long sellCount) {
		this.sellCountProperty().set(sellCount);
	}

	public final DoubleProperty buyPriceProperty() {
		return this.buyPrice;
	}

	public final double getBuyPrice() {
		return this.buyPriceProperty().get();
	}

	public final void setBuyPrice(double buyPrice) {
		// Negative prices are stored as 0.0, e.g. -1.5 becomes 0.0; the limit price setters do not
		// clamp.
		this.buyPriceProperty().set(buyPrice < 0 ? 0.0 : buyPrice);
	}

	public final DoubleProperty sellPriceProperty() {
		return this.sellPrice;
	}

	public final double getSellPrice() {
		return this.sellPriceProperty().get();
	}

	public final void setSellPrice(double sellPrice) {
		this.sellPriceProperty().set(sellPrice < 0 ? 0.0 : sellPrice);
	}

	/**
	 * bBuy true reads buyPrice and false reads sellPrice; the warning bindings pass the
	 * direction-node test as bBuy.
	 */
	public double getPrice(boolean bBuy) {
		return bBuy ? getBuyPrice() : getSellPrice();
	}

	/**
	 * 获取限价
	 * 
	 * @param bBuy 是否买入
	 */
	public double getLmtPrice(boolean bBuy) {
		// Buys pair with the upper limit and sells with the lower limit, matching lmtBuyAmt and
		// lmtSellAmt.
		return bBuy ? getUpperLimitPrice() : getLowerLimitPrice();
	}

	public void setPrice(boolean bBuy, double price) {
		if (bBuy) {
			setBuyPrice(price);
		} else {
			setSellPrice(price);
		}
	}

	/**
	 * The int count is widened to long for the count properties.
	 */
	public void setCount(boolean bBuy, int count) {
		if (bBuy) {
			setBuyCount(count);
		} else {
			setSellCount(count);
		}
	}

	public long getCount(boolean bBuy) {
		return bBuy ? getBuyCount() : getSellCount();
	}

	public void update(Object obj) {

	}

	public BooleanProperty disabledProperty() {
		return disabled;
	}

	public boolean isDisabled() {
		return disabledProperty().get();
	}

	public void setDisabled(boolean disabled) {
		this.disabledProperty().set(disabled);
	}

	public final ObjectProperty<SecAccount> secAccProperty() {
		return this.secAcc;
	}

	public final SecAccount getSecAcc() {
		return this.secAccProperty().get();
	}

	public final void setSecAcc(final SecAccount secAcc) {
		this.secAccProperty().set(secAcc);
	}

	public final DoubleProperty abWeightProperty() {
		return this.abWeight;
	}

	public final double getAbWeight() {
		return this.abWeightProperty().get();
	}

	public final void setAbWeight(final double abWeight) {
		this.abWeightProperty().set(abWeight);
	}

	private boolean isSHbond(RefItem refItem) {
		// A null type or market from refItem throws a NullPointerException here, since equals is
		// called on the returned values.
		if (refItem.getType().equals("BOND") && refItem.getMarket().equals("XSHG")) {
			return true;
		} else {
			return false;
		}
	}

	public IntegerProperty unitWeightProperty() {
		return unitWeight;
	}

	// 上交所债券数量按10折算，其余为1
	public void calUnitWeight() {
		// No item or no reference data falls back to 1, so amounts become plain price times count.
		if (getItem() == null) {
			setUnitWeight(1);
			return;
		}

		RefItem refItem = getItem().getRefItem();
		if (refItem == null) {
			setUnitWeight(1);
			return;
		}
		// E.g. a Shanghai bond with buyPrice 100.2 and buyCount 5 gives buyAmt 100.2 × 5 × 10 =
		// 5010.0, while any other item keeps the multiplier 1.
		int unitConvert = isSHbond(refItem) ? 10 : 1;
		setUnitWeight(unitConvert);
	}

	public int getUnitWeight() {
		return unitWeight.get();
	}

	public void setUnitWeight(int unitWeight) {
		this.unitWeightProperty().set(unitWeight);
	}

	/**
	 * Null until setAcc has been called; after that it returns the binding built by the latest
	 * setAcc.
	 */
	public BooleanBinding triggedProperty() {
		return trigged;
	}

	public boolean isTrigged() {
		return triggedProperty().get();
	}

	public BooleanProperty manuallySelectedProperty() {
		return manuallySelected;
	}

	public boolean isManuallySelected() {
		return manuallySelectedProperty().get();
	}

	public void setManuallySelected(boolean manuallySelected) {
		this.manuallySelectedProperty().set(manuallySelected);
	}

	public StringProperty portfolioNameProperty() {
		return portfolioName;
	}

	public String getPortfolioName() {
		return portfolioNameProperty().get();
	}

	public void setPortfolioName(String portfolioName) {
		this.portfolioNameProperty().set(portfolioName);
	}

	public StringProperty basketNameProperty() {
		return basketName;
	}

	public String getBasketName() {
		return basketNameProperty().get();
	}

	public void setBasketName(String basketName) {
		this.basketNameProperty().set(basketName);
	}

	public DoubleProperty basketTotalAmtProperty() {
		return basketTotalAmt;
	}

	public double getBasketTotalAmt() {
		return basketTotalAmtProperty().get();
	}

	public void setBasketTotalAmt(double basketTotalAmt) {
		this.basketTotalAmtProperty().set(basketTotalAmt);
	}

	public IntegerProperty basketCountProperty() {
		return basketCount;
	}

	public int getBasketCount() {
		return basketCountProperty().get();
	}

	public void setBasketCount(int count) {
		this.basketCountProperty().set(count);
	}

	public StringProperty basketSideProperty() {
		return basketSide;
	}

	public String getBasketSide() {
		return basketSideProperty().get();
	}

	public void setBasketSide(String basketSide) {
		this.basketSideProperty().set(basketSide);
	}

	public StringProperty basketStrategyProperty() {
		return basketStrategy;
	}

	public String getBasketStrategy() {
		return basketStrategyProperty().get();
	}

	public void setBasketStrategy(String basketStrategy) {
		this.basketStrategyProperty().set(basketStrategy);
	}

	public BooleanProperty basketTriggedProperty() {
		return basketTrigged;
	}

	public boolean isBasketTrigged() {
		return basketTriggedProperty().get();
	}

	public void setBasketTrigged(boolean basketTrigged) {
		this.basketTriggedProperty().set(basketTrigged);
	}

	public StringProperty basketTipProperty() {
		return basketTip;
	}

	public String getBasketTip() {
		return basketTipProperty().get();
	}

	public void setBasketTip(String basketTip) {
		this.basketTipProperty().set(basketTip);
	}

	public LongProperty targetCountProperty() {
		return targetCount;
	}

	public long getTargetCount() {
		return targetCountProperty().get();
	}

	public void setTargetCount(long targetCount) {
		this.targetCountProperty().set(targetCount);
	}

	public BooleanProperty unPickInAdviceProperty() {
		return unPickInAdvice;
	}

	public boolean isUnPickInAdvice() {
		return unPickInAdviceProperty().get();
	}

	public void setUnPickInAdvice(boolean unPickInAdvice) {
		this.unPickInAdviceProperty().set(unPickInAdvice);
	}

	public ObjectProperty<MxNode> bsTradeProperty() {
		return bsTrade;
	}

	public MxNode getBsTrade() {
		return bsTradeProperty().get();
	}

	public void setBsTrade(MxNode bsTrade) {
		this.bsTradeProperty().set(bsTrade);
	}

	public final BooleanProperty positionExistedProperty() {
		return this.positionExisted;
	}

	public final boolean isPositionExisted() {
		return this.positionExistedProperty().get();
	}

	public final void setPositionExisted(final boolean positionExisted) {
		this.positionExistedProperty().set(positionExisted);
	}

	public LongProperty availableQtyProperty() {
		return availableQty;
	}

	public long getAvailableQty() {
		return availableQtyProperty().get();
	}

	public void setAvailableQty(long availableQty) {
		this.availableQtyProperty().set(availableQty);
	}

	public final StringProperty clOrderIdProperty() {
		return this.clOrderId;
	}

	public final String getClOrderId() {
		return this.clOrderIdProperty().get();
	}

	public final void setClOrderId(final String clOrderId) {
		this.clOrderIdProperty().set(clOrderId);
	}

	public final StringProperty marketProperty() {
		return this.market;
	}

	public final String getMarket() {
		return this.marketProperty().get();
	}

	public final void setMarket(final String market) {
		this.marketProperty().set(market);
	}

	public DoubleProperty upperLimitPriceProperty() {
		return upperLimitPrice;
	}

	public double getUpperLimitPrice() {
		return upperLimitPriceProperty().get();
	}

	public void setUpperLimitPrice(double upperLimitPrice) {
		this.upperLimitPriceProperty().set(upperLimitPrice);
	}

	public DoubleProperty lowerLimitPriceProperty() {
		return lowerLimitPrice;
	}

	public double getLowerLimitPrice() {
		return lowerLimitPriceProperty().get();
	}

	public void setLowerLimitPrice(double lowerLimitPrice) {
		this.lowerLimitPriceProperty().set(lowerLimitPrice);
	}

	public BooleanProperty isLmtProperty() {
		return isLmt;
	}

	public boolean isIsLmt() {
		return isLmtProperty().get();
	}

	public void setIsLmt(boolean isLmt) {
		this.isLmtProperty().set(isLmt);
	}

	/**
	 * Read only by clear(boolean); clear() ignores it. It is a plain field, so no listener is
	 * notified when it changes.
	 */
	public boolean isManualModify() {
		return manualModify;
	}

	public void setManualModify(boolean manualModify) {
		this.manualModify = manualModify;
	}

	public DoubleProperty rlWeightProperty() {
		return rlWeight;
	}

	public double getRlWeight() {
		return rlWeightProperty().get();
	}

	public void setRlWeight(double rlWeight) {
		this.rlWeightProperty().set(rlWeight);
	}

	public StringProperty portfolioIdProperty() {
		return portfolioId;
	}

	public String getPortfolioId() {
		return portfolioIdProperty().get();
	}

	public void setPortfolioId(String portfolioId) {
		this.portfolioIdProperty().set(portfolioId);
	}

	/**
	 * Plain field, unlike the property-backed flags, so no binding can observe it.
	 */
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
