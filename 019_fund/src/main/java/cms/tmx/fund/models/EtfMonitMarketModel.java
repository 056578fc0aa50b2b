/*
 * Keeps the observable state of an ETF monitoring view: accounts, the security and its ETF, buy
 * and sell prices, counts and diffs, plus one market data item. init creates the item after
 * injection. onSecChange keeps the item attached to a reference item only when its type equals the
 * trade type, passes it to the market data manager, and copies its market and, unless the item is
 * stopped, its name. It has the same state and market data handling as the manual trade model, but
 * holds no order APIs and implements no interface.
 */
package cms.tmx.fund.models;

import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.data.MarketItem;
import cms.tmx.entity.data.RefItem;

import cmx.tmx.data.IMarketDataMng;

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

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Creatable lets the DI container build the model on request, injecting mktMng before init runs.
 */
@Creatable
public class EtfMonitMarketModel {
	private ObjectProperty<FundAccount> fundAcct = new SimpleObjectProperty<>();
	private ObjectProperty<SecAccount> secAcct = new SimpleObjectProperty<>();
	private StringProperty security = new SimpleStringProperty("");
	private StringProperty name = new SimpleStringProperty("");

	/**
	 * ETF证券代码
	 */
	private StringProperty base = new SimpleStringProperty("");
	/**
	 * 昨收(ETF)
	 */
	private DoubleProperty basePrice = new SimpleDoubleProperty();

	/**
	 * Starts on the buy side and is read through isBuy.
	 */
	private BooleanProperty buy = new SimpleBooleanProperty(true);
	private DoubleProperty diffBuy = new SimpleDoubleProperty();
	private DoubleProperty diffSell = new SimpleDoubleProperty();
	private DoubleProperty priceBuy = new SimpleDoubleProperty();
	private DoubleProperty priceSell = new SimpleDoubleProperty();
	private LongProperty countBuy = new SimpleLongProperty();
	private LongProperty countSell = new SimpleLongProperty();
	/**
	 * Defaults to "FUND" and acts as the filter in getValidRef: only a reference item whose type
	 * equals this string is kept.
	 */
	private StringProperty tradeType = new SimpleStringProperty("FUND");
	/**
	 * A plain string, not a property, so views bound to the model are not told when onSecChange
	 * changes it.
	 */
	private String market;

	/**
	 * Created in init and reused for every security change; exposed as the same object through
	 * getMI.
	 */
	private MarketItem mktItem;

	/**
	 * Injected into the field, so it is null during construction and first usable in init.
	 */
	@Inject
	private IMarketDataMng mktMng;

	/**
	 * Must run before onSecChange, which dereferences mktItem without checking it.
	 */
	@PostConstruct
	public void init() {
		mktItem = mktMng.createItem(10);
	}

	/**
	 * Validation reads the item already on mktItem and reattaches the result, so an item of the
	 * wrong type is swapped for null before dye is called.
	 */
	public void onSecChange() {
		mktItem.setRefItem(getValidRef());
		mktMng.dye(mktItem);
		setMarket(mktItem.getRefItem().getMarket());
		// The name is refreshed only while the stop flag is false; otherwise the previous name
		// stays in the model.
		if (!mktItem.getStop().getValue()) { 
			// 根据合约名ETF
			setName(mktItem.getRefItem().getName());
		}
	}

	/**
	 * For example, with trade type "FUND" an attached item of type "FUND" is returned unchanged,
	 * while any other type, or no item at all, gives null.
	 */
	public RefItem getValidRef() {
		RefItem item = mktItem.getRefItem();
		if (item != null && item.getType().equals(getTradeType())) {
			return item;
		}
		return null;
	}

	public final MarketItem getMI() {
		return mktItem;
	}

	/**
	 * Each property follows the same pattern: a final property getter plus a value getter and
	 * setter that go through the property, so listeners fire on every set.
	 */
	public final ObjectProperty<FundAccount> fundAcctProperty() {
		return fundAcct;
	}

	public final FundAccount getFundAcct() {
		return fundAcctProperty().get();
	}

	public final void setFundAcct(FundAccount fundAcct) {
		fundAcctProperty().set(fundAcct);
	}

	public final ObjectProperty<SecAccount> secAcctProperty() {
		return secAcct;
	}

	public final SecAccount getSecAcct() {
		return secAcctProperty().get();
	}

	public final void setSecAcct(SecAccount secAcct) {
		secAcctProperty().set(secAcct);
	}

	public final StringProperty securityProperty() {
		return security;
	}

	public final String getSecurity() {
		return securityProperty().get();
	}

	public final void setSecurity(String security) {
		securityProperty().set(security);
	}

	public final StringProperty nameProperty() {
		return name;
	}

	public final String getName() {
		return nameProperty().get();
	}

	public final void setName(String name) {
		nameProperty().set(name);
	}

	public final StringProperty baseProperty() {
		return base;
	}

	public final String getBase() {
		return baseProperty().get();
	}

	public final void setBase(String base) {
		baseProperty().set(base);
	}

	public final DoubleProperty basePriceProperty() {
		return basePrice;
	}

	public final double getBasePrice() {
		return basePriceProperty().get();
	}

	public final void setBasePrice(double basePrice) {
		basePriceProperty().set(basePrice);
	}

	public final BooleanProperty buyProperty() {
		return buy;
	}

	public final boolean isBuy() {
		return buyProperty().get();
	}

	public final void setBuy(boolean buy) {
		buyProperty().set(buy);
	}

	public final DoubleProperty diffBuyProperty() {
		return diffBuy;
	}

	public final double getDiffBuy() {
		return diffBuyProperty().get();
	}

	public final void setDiffBuy(double diffBuy) {
		diffBuyProperty().set(diffBuy);
	}

	public final DoubleProperty diffSellProperty() {
		return diffSell;
	}

	public final double getDiffSell() {
		return diffSellProperty().get();
	}

	public final void setDiffSell(double diffSell) {
		diffSellProperty().set(diffSell);
	}

	public final DoubleProperty priceBuyProperty() {
		return priceBuy;
	}

	public final double getPriceBuy() {
		return priceBuyProperty().get();
	}

	public final void setPriceBuy(double priceBuy) {
		priceBuyProperty().set(priceBuy);
	}

	public final DoubleProperty priceSellProperty() {
		return priceSell;
	}

	public final double getPriceSell() {
		return priceSellProperty().get();
	}

	public final void setPriceSell(double priceSell) {
		priceSellProperty().set(priceSell);
	}

	public final LongProperty countBuyProperty() {
		return countBuy;
	}

	public final long getCountBuy() {
		return countBuyProperty().get();
	}

	public final void setCountBuy(long countBuy) {
		countBuyProperty().set(countBuy);
	}

	public final LongProperty countSellProperty() {
		return countSell;
	}

	public final long getCountSell() {
		return countSellProperty().get();
	}

	public final void setCountSell(long countSell) {
		countSellProperty().set(countSell);
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	/**
	 * Changing the trade type changes which reference items getValidRef accepts on the next
	 * onSecChange.
	 */
	public final StringProperty tradeTypeProperty() {
		return tradeType;
	}

	public final String getTradeType() {
		return tradeTypeProperty().get();
	}

	public final void setTradeType(String tradeType) {
		tradeTypeProperty().set(tradeType);
	}
}
