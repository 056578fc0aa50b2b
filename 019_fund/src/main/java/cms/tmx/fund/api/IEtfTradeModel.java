/*
 * Declares the contract for a two-sided ETF trade model: calls that place, cancel and
 * cancel-replace an order with separate buy and sell price and quantity, plus JavaFX observable
 * properties for the fund and security accounts, base, per-side diffs, prices and counts that a
 * view can bind to.
 */
package cms.tmx.fund.api;

import cms.tmx.core.MException;
import cms.tmx.entity.FundAccount;
import cms.tmx.entity.SecAccount;
import cms.tmx.entity.trade.CrossOrder;
import cms.tmx.entity.trade.Instrument;
import cms.tmx.trade.api.ITradeModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

/**
 * ETF two-sided trade model: both legs (buy and sell) of a market-making order.
 */
public interface IEtfTradeModel extends ITradeModel {

	/**
	 * Both legs go in one call, buyprice/buynum for one side and sellprice/sellnum for the other,
	 * against the given fund and security account ids and instrument; failures surface as
	 * MException.
	 */
	void submit(String accntId, String secAccntId, double buyprice, int buynum, double sellprice, int sellnum, Instrument instrument) throws MException;
	/**
	 * Unlike submit and cancelReplace it takes only a buy quantity, alongside the existing
	 * CrossOrder.
	 */
	int cancel(String accntId, String secAccntId, int buynum, CrossOrder order, Instrument instrument) throws MException;
	/**
	 * Takes the same arguments as submit plus the CrossOrder being replaced.
	 */
	int cancelReplace(String accntId, String secAccntId, double buyprice, int buynum, double sellprice, int sellnum, Instrument instrument, CrossOrder order) throws MException;
	ObjectProperty<FundAccount> fundAcctProperty();
	FundAccount getFundAcct();
	void setFundAcct(FundAccount fundAcct);
	ObjectProperty<SecAccount> secAcctProperty();
	SecAccount getSecAcct();
	void setSecAcct(SecAccount secAcct);
	StringProperty baseProperty();
	String getBase();
	void setBase(String base);
	DoubleProperty basePriceProperty();
	double getBasePrice();
	void setBasePrice(double basePrice);
	BooleanProperty buyProperty();
	boolean isBuy();
	void setBuy(boolean buy);
	DoubleProperty diffBuyProperty();
	double getDiffBuy();
	void setDiffBuy(double diffBuy);
	DoubleProperty diffSellProperty();
	double getDiffSell();
	void setDiffSell(double diffSell);
	DoubleProperty priceBuyProperty();
	double getPriceBuy();
	void setPriceBuy(double priceBuy);
	DoubleProperty priceSellProperty();
	double getPriceSell();
	void setPriceSell(double priceSell);
	LongProperty countBuyProperty();
	long getCountBuy();
	void setCountBuy(long countBuy);
	LongProperty countSellProperty();
	long getCountSell();
	void setCountSell(long countSell);
	/**
	 * Market is a plain getter and setter with no observable property, so bindings cannot track
	 * it.
	 */
	String getMarket();
	void setMarket(String market);
}
