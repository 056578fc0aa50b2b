/*
 * Holds position statistics as JavaFX properties so views can bind to each figure and redraw on
 * change. Values arrive through update, either from a PosStatistic or from another ObPosStatistic.
 * From a PosStatistic, chosen figures are rounded to three or four decimals and only that subset
 * is set. From another ObPosStatistic, every property value is copied unrounded. The plain
 * package-private double fields and timestamp are not properties: neither update path reads or
 * writes them, and no accessor exposes them.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;

public class ObPosStatistic extends MxObject {

	/**
	 * Quantities use LongProperty, so fractional input is dropped before storage (see the casts in
	 * update).
	 */
	private LongProperty buyInQty = new SimpleLongProperty(0);

	/**
	 * This and the other plain double fields are not observable and are not touched by either
	 * update overload. Any value they hold must be set directly within the package.
	 */
	double buyInNodeal;

	private LongProperty sellOutQty = new SimpleLongProperty(0);

	double sellOutFrozen;

	double sellOutNodeal;

	private DoubleProperty buyInAmt = new SimpleDoubleProperty(0);

	double sellOutAmt;

	double preBuyCostAmt;

	double buyCostAmt;

	double preHoldCostAmt;

	private DoubleProperty holdCostAmt = new SimpleDoubleProperty(0);

	double preCost;

	private DoubleProperty cost = new SimpleDoubleProperty(0);

	double preBuyCost;

	private DoubleProperty buyCost = new SimpleDoubleProperty(0);

	double preFloatPnl;

	private DoubleProperty floatPnl = new SimpleDoubleProperty(0);

	double preRealPnl;

	private DoubleProperty realPnl = new SimpleDoubleProperty(0);

	double preTotalTransInAmt;

	double preTotalTransOutAmt;

	private DoubleProperty marketValue = new SimpleDoubleProperty(0);

	private DoubleProperty price = new SimpleDoubleProperty(0);

	private DoubleProperty avgPrice = new SimpleDoubleProperty(0);

	private DoubleProperty posQty = new SimpleDoubleProperty(0);

	private DoubleProperty fee = new SimpleDoubleProperty(0);

	private DoubleProperty posDividend = new SimpleDoubleProperty(0);

	private DoubleProperty cashDividend = new SimpleDoubleProperty(0);

	private DoubleProperty yield = new SimpleDoubleProperty(0);

	private DoubleProperty available = new SimpleDoubleProperty(0);
	
	private DoubleProperty balance = new SimpleDoubleProperty(0);

	int timestamp;
	
	/**
	 * Null or any type other than the two handled ones matches no branch and leaves every property
	 * unchanged.
	 */
	public void update(Object obj) {
		if(obj instanceof PosStatistic) {
			PosStatistic pos = PosStatistic.class.cast(obj);
			update(pos);
		}else if(obj instanceof ObPosStatistic) {
			ObPosStatistic pos = ObPosStatistic.class.cast(obj);
			update(pos);
		}
		
	}
	
	/**
	 * Each amount is scaled, rounded to a whole number with Math.round, then divided back by a
	 * double so the result keeps its decimals. Example: a buy-in amount of 12.34567 becomes
	 * 123456.7, rounds to 123457, and ends as 12.3457. Cost-type figures use 1000 and keep three
	 * decimals: 5.6789 becomes 5.679. This path does not set floatPnl, price, posQty, fee or
	 * yield, so those keep their earlier values.
	 */
	private void update(PosStatistic pos) {
		
		// Math.round returns 0 for NaN. It clamps to Long.MAX_VALUE for scaled values beyond about
		// 9.2e18, so amounts above roughly 9.2e14 at four decimals would not round-trip.
		setBuyInAmt(Math.round(pos.getBuyInAmt()*10000)/10000.0);
		setHoldCostAmt(Math.round(pos.getHoldCostAmt()*1000)/1000.0);
		setCost(Math.round(pos.getCost()*1000)/1000.0);
		setBuyCost(Math.round(pos.getBuyCost()*10000)/10000.0);
		setRealPnl(Math.round(pos.getRealPnl()*10000)/10000.0);
		setMarketValue(Math.round(pos.getMarketValue()*10000)/10000.0);
		setCashDividend(Math.round(pos.getCashDividend()*10000)/10000.0);
		setPosDividend(Math.round(pos.getPosDividend()*1000)/1000.0);
		setAvailable(Math.round(pos.getAvailable()*1000)/1000.0);
		setBalance(Math.round(pos.getBalance()*1000)/1000.0);
		// The cast to long drops any fraction toward zero, so 99.9 becomes 99 and -2.7 becomes -2,
		// with no rounding.
		setBuyInQty((long)pos.getBuyInQty());
		setSellOutQty((long)pos.getSellOutQty());
		setAvgPrice(Math.round(pos.getAvgPrice()*1000)/1000.0);
	}
	
	/**
	 * Copies every property value exactly as stored, with no rounding, including the five figures
	 * the PosStatistic path skips. The source is assumed already rounded if it came through that
	 * path.
	 */
	private void update(ObPosStatistic pos) {
		setBuyInAmt(pos.getBuyInAmt());
		setHoldCostAmt(pos.getHoldCostAmt());
		setCost(pos.getCost());
		setBuyCost(pos.getBuyCost());
		setFloatPnl(pos.getFloatPnl());
		setRealPnl(pos.getRealPnl());
		setMarketValue(pos.getMarketValue());
		setPrice(pos.getPrice());
		setPosQty(pos.getPosQty());
		setFee(pos.getFee());
		setCashDividend(pos.getCashDividend());
		setPosDividend(pos.getPosDividend());
		setYield(pos.getYield());
		setAvailable(pos.getAvailable());
		setBalance(pos.getBalance());
		setBuyInQty(pos.getBuyInQty());
		setSellOutQty(pos.getSellOutQty());
		setAvgPrice(pos.getAvgPrice());
	}

	/**
	 * Each figure follows the same accessor pattern. The property object is created once with the
	 * field and never replaced, so bindings made through the property method stay valid. The
	 * getter and setter go through that same object, so a set notifies bound listeners.
	 */
	public final DoubleProperty buyInAmtProperty() {
		return this.buyInAmt;
	}

	public final double getBuyInAmt() {
		return this.buyInAmtProperty().get();
	}

	public final void setBuyInAmt(final double buyInAmt) {
		this.buyInAmtProperty().set(buyInAmt);
	}

	public final DoubleProperty holdCostAmtProperty() {
		return this.holdCostAmt;
	}

	public final double getHoldCostAmt() {
		return this.holdCostAmtProperty().get();
	}

	public final void setHoldCostAmt(final double holdCostAmt) {
		this.holdCostAmtProperty().set(holdCostAmt);
	}

	public final DoubleProperty costProperty() {
		return this.cost;
	}

	public final double getCost() {
		return this.costProperty().get();
	}

	public final void setCost(final double cost) {
		this.costProperty().set(cost);
	}

	public final DoubleProperty buyCostProperty() {
		return this.buyCost;
	}

	public final double getBuyCost() {
		return this.buyCostProperty().get();
	}

	public final void setBuyCost(final double buyCost) {
		this.buyCostProperty().set(buyCost);
	}

	public final DoubleProperty floatPnlProperty() {
		return this.floatPnl;
	}

	public final double getFloatPnl() {
		return this.floatPnlProperty().get();
	}

	public final void setFloatPnl(final double floatPnl) {
		this.floatPnlProperty().set(floatPnl);
	}

	public final DoubleProperty realPnlProperty() {
		return this.realPnl;
	}

	public final double getRealPnl() {
		return this.realPnlProperty().get();
	}

	public final void setRealPnl(final double realPnl) {
		this.realPnlProperty().set(realPnl);
	}

	public final DoubleProperty marketValueProperty() {
		return this.marketValue;
	}

	public final double getMarketValue() {
		return this.marketValueProperty().get();
	}

	public final void setMarketValue(final double marketValue) {
		this.marketValueProperty().set(marketValue);
	}

	public final DoubleProperty priceProperty() {
		return this.price;
	}

	public final double getPrice() {
		return this.priceProperty().get();
	}

	public final void setPrice(final double price) {
		this.priceProperty().set(price);
	}

	public final DoubleProperty posQtyProperty() {
		return this.posQty;
	}

	public final double getPosQty() {
		return this.posQtyProperty().get();
	}

	public final void setPosQty(final double posQty) {
		this.posQtyProperty().set(posQty);
	}

	public final DoubleProperty feeProperty() {
		return this.fee;
	}

	public final double getFee() {
		return this.feeProperty().get();
	}

	public final void setFee(final double fee) {
		this.feeProperty().set(fee);
	}

	public final DoubleProperty posDividendProperty() {
		return this.posDividend;
	}

	public final double getPosDividend() {
		return this.posDividendProperty().get();
	}

	public final void setPosDividend(final double posDividend) {
		this.posDividendProperty().set(posDividend);
	}

	public final DoubleProperty cashDividendProperty() {
		return this.cashDividend;
	}

	public final double getCashDividend() {
		return this.cashDividendProperty().get();
	}

	public final void setCashDividend(final double cashDividend) {
		this.cashDividendProperty().set(cashDividend);
	}

	public final DoubleProperty yieldProperty() {
		return this.yield;
	}

	public final double getYield() {
		return this.yieldProperty().get();
	}

	public final void setYield(final double yield) {
		this.yieldProperty().set(yield);
	}

	public final DoubleProperty availableProperty() {
		return this.available;
	}

	public final double getAvailable() {
		return this.availableProperty().get();
	}

	public final void setAvailable(final double available) {
		this.availableProperty().set(available);
	}

	/**
	 * The buy-in and sell-out quantities are the only long-valued properties. Their setters take
	 * long, which is why the PosStatistic path casts.
	 */
	public final LongProperty buyInQtyProperty() {
		return this.buyInQty;
	}
	

	public final long getBuyInQty() {
		return this.buyInQtyProperty().get();
	}
	

	public final void setBuyInQty(final long buyInQty) {
		this.buyInQtyProperty().set(buyInQty);
	}
	

	public final LongProperty sellOutQtyProperty() {
		return this.sellOutQty;
	}
	

	public final long getSellOutQty() {
		return this.sellOutQtyProperty().get();
	}
	

	public final void setSellOutQty(final long sellOutQty) {
		this.sellOutQtyProperty().set(sellOutQty);
	}

	public final DoubleProperty avgPriceProperty() {
		return this.avgPrice;
	}
	

	public final double getAvgPrice() {
		return this.avgPriceProperty().get();
	}
	

	public final void setAvgPrice(final double avgPrice) {
		this.avgPriceProperty().set(avgPrice);
	}

	/**
	 * Balance is rounded to three decimals when it comes from a PosStatistic and copied as-is from
	 * another ObPosStatistic.
	 */
	public final DoubleProperty balanceProperty() {
		return this.balance;
	}
	

	public final double getBalance() {
		return this.balanceProperty().get();
	}
	

	public final void setBalance(final double balance) {
		this.balanceProperty().set(balance);
	}
	
	
	

}
