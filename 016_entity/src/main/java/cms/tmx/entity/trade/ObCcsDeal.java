/*
 * Holds a CCS deal as JavaFX observable properties on top of the ObDeal base, so table cells and
 * bindings can follow each value. Callers pass a source object to update(Object), which accepts
 * only a CcsDeal. For a CcsDeal the base class copies its share first, then the private overload
 * fills the seven values declared here. Each value has the usual property, getter and setter, and
 * the getter and setter both go through the property, so a bound view sees every change.
 */
package cms.tmx.entity.trade;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObCcsDeal extends ObDeal {

	private StringProperty portfolioId = new SimpleStringProperty(""); // 组合ID
	private StringProperty portfolioName = new SimpleStringProperty(""); // 组合名称
	private StringProperty ordTime = new SimpleStringProperty("");// 委托、撤单时间
	private StringProperty counterName = new SimpleStringProperty(""); // 对手方证券名称
	/**
	 * Numeric order values start at 0 until the first update copies real ones in.
	 */
	private DoubleProperty orderQty = new SimpleDoubleProperty(0); // 委托数量
	private DoubleProperty orderPrice = new SimpleDoubleProperty(0); // 委托价格
	private DoubleProperty orderAmount = new SimpleDoubleProperty(0); // 委托总金额

	private static final Logger logger = LogManager.getLogger(ObCcsDeal.class);

	/**
	 * Any argument that is not a CcsDeal is ignored and leaves every field as it was. This
	 * includes null, since instanceof is false for null.
	 */
	public void update(Object obj) {
		if (obj instanceof CcsDeal) {
			super.update(obj);
			// The cast gives the argument the static type CcsDeal, so Java picks the private
			// update(CcsDeal) overload here rather than calling update(Object) again, and there is
			// no recursion.
			this.update(CcsDeal.class.cast(obj));
		}
	}

	private void update(CcsDeal en) {
		this.setPortfolioId(en.getPortfolioId());
		this.setPortfolioName(en.getPortfolioName());
		this.setOrdTime(en.getOrdTime());
		this.setOrderQty(en.getOrderQty());
		this.setOrderPrice(en.getOrderPrice());
		this.setOrderAmount(en.getOrderAmount());
		this.setCounterName(en.getCounterName());
	}

	public final StringProperty portfolioIdProperty() {
		return this.portfolioId;
	}

	public final java.lang.String getPortfolioId() {
		return this.portfolioIdProperty().get();
	}

	public final void setPortfolioId(final java.lang.String portfolioId) {
		this.portfolioIdProperty().set(portfolioId);
	}

	public final StringProperty portfolioNameProperty() {
		return this.portfolioName;
	}

	public final java.lang.String getPortfolioName() {
		return this.portfolioNameProperty().get();
	}

	public final void setPortfolioName(final java.lang.String portfolioName) {
		this.portfolioNameProperty().set(portfolioName);
	}

	public final StringProperty ordTimeProperty() {
		return this.ordTime;
	}

	public final java.lang.String getOrdTime() {
		return this.ordTimeProperty().get();
	}

	public final void setOrdTime(final java.lang.String ordTime) {
		this.ordTimeProperty().set(ordTime);

	}

	public final DoubleProperty orderQtyProperty() {
		return this.orderQty;
	}

	public final double getOrderQty() {
		return this.orderQtyProperty().get();
	}

	public final void setOrderQty(final double orderQty) {
		this.orderQtyProperty().set(orderQty);
	}

	public final DoubleProperty orderPriceProperty() {
		return this.orderPrice;
	}

	public final double getOrderPrice() {
		return this.orderPriceProperty().get();
	}

	public final void setOrderPrice(final double orderPrice) {
		this.orderPriceProperty().set(orderPrice);
	}

	public final DoubleProperty orderAmountProperty() {
		return this.orderAmount;
	}

	public final double getOrderAmount() {
		return this.orderAmountProperty().get();
	}

	public final void setOrderAmount(final double orderAmount) {
		this.orderAmountProperty().set(orderAmount);
	}

	/**
	 * Unlike the other accessors in this class these three are not final, so a subclass may
	 * override them.
	 */
	public StringProperty counterNameProperty() {
		return this.counterName;
	}

	public java.lang.String getCounterName() {
		return this.counterNameProperty().get();
	}

	public void setCounterName(final java.lang.String counterName) {
		this.counterNameProperty().set(counterName);
	}

}
