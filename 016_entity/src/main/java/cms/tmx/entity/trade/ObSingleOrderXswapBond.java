/*
 * Holds one order as observable JavaFX properties, so table cells bound to them refresh when the
 * order changes. Data enters through update(Object), which picks one of two overloads by runtime
 * type, and both copy the same fields from an Order or a SingleOrder. Side and order status are
 * MxNode objects created once per instance and afterwards only given new raw codes, so each
 * property keeps holding the same node across updates. The selection flag is copied too, through
 * the inherited setSelected.
 */
package cms.tmx.entity.trade;

import cms.tmx.http.api.strategy.dto.Order;
import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxChgSelObj;
import cms.tmx.javafx.utils.MxNodeFactory;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * X-Swap债券远期委托: one order of the bond forward market.
 */
@Creatable
public class ObSingleOrderXswapBond extends MxChgSelObj {
	/**
	 * Every double property here starts at 0.0, so a row shown before its first update reads as
	 * zero quantity and price.
	 */
	private DoubleProperty cumQty = new SimpleDoubleProperty();
	private StringProperty errInfo = new SimpleStringProperty("");
	private StringProperty ordTime = new SimpleStringProperty("");
	private StringProperty orderId = new SimpleStringProperty("");
	private DoubleProperty orderQty = new SimpleDoubleProperty();
	private DoubleProperty price = new SimpleDoubleProperty();
	private StringProperty securityId = new SimpleStringProperty("");
	/**
	 * Left null by its initializer; the instance block below fills it before any update can run.
	 */
	private ObjectProperty<MxNode> side = new SimpleObjectProperty<>();
	private StringProperty traderId = new SimpleStringProperty("");
	private DoubleProperty leavesQty = new SimpleDoubleProperty();
	/**
	 * Neither update overload writes this field, so it keeps the empty string or whatever
	 * setUserName last stored.
	 */
	private StringProperty userName = new SimpleStringProperty("");
	/**
	 * Unlike side, this node is created in the field initializer and has no setter, so one node
	 * serves the object for its whole life.
	 */
	private ObjectProperty<MxNode> ordStatus = new SimpleObjectProperty<>(MxNodeFactory.createNew("ord_status", ""));

	{
		// Must run before update, because both overloads call getSide().setRaw and would throw on
		// a null side.
		setSide(MxNodeFactory.createNew("side", ""));
	}

	/**
	 * Any other type, including null, matches neither instanceof test and leaves every property
	 * unchanged.
	 */
	@Override
	public void update(Object obj) {
		if (obj instanceof Order) {
			update((Order) obj);
		} else if (obj instanceof SingleOrder) {
			update((SingleOrder) obj);
		}
	}

	/**
	 * A null instrument gives an empty security id, and a null side or status gives an empty raw
	 * code; all other getters are copied exactly as returned, so a null string from the order is
	 * stored as null.
	 */
	public void update(Order order) {
		setOrderId(order.getOrderId());
		setSecurityId(order.getInstrument() == null ? "" : order.getInstrument().getSecurityId());
		setPrice(order.getPrice());
		setOrderQty(order.getOrderQty());
		setCumQty(order.getCumQty());
		setLeavesQty(order.getLeavesQty());
		setOrdTime(order.getOrdTime());
		setTraderId(order.getTraderId());
		setErrInfo(order.getErrInfo());
		// The side node is rewritten in place with the code from getValue rather than replaced, so
		// sideProperty still holds the same object and its change listeners do not fire; only
		// listeners on the node itself can see the new code.
		getSide().setRaw(order.getSide() == null ? "" : order.getSide().getValue());
		getOrdStatus().setRaw(order.getOrdStatus() == null ? "" : order.getOrdStatus().getValue());
		setSelected(order.isSelected());
	}

	/**
	 * Mirrors update(Order) field for field, with the same null handling for instrument, side and
	 * status, so a field added to one overload has to be added to the other to keep the two
	 * sources in step.
	 */
	public void update(SingleOrder order) {
		setOrderId(order.getOrderId());
		setSecurityId(order.getInstrument() == null ? "" : order.getInstrument().getSecurityId());
		setPrice(order.getPrice());
		setOrderQty(order.getOrderQty());
		setCumQty(order.getCumQty());
		setLeavesQty(order.getLeavesQty());
		setOrdTime(order.getOrdTime());
		setTraderId(order.getTraderId());
		setErrInfo(order.getErrInfo());
		getSide().setRaw(order.getSide() == null ? "" : order.getSide().getValue());
		getOrdStatus().setRaw(order.getOrdStatus() == null ? "" : order.getOrdStatus().getValue());
		setSelected(order.isSelected());
	}

	public DoubleProperty cumQtyProperty() {
		return cumQty;
	}

	public double getCumQty() {
		return cumQtyProperty().get();
	}

	public void setCumQty(double cumQty) {
		cumQtyProperty().set(cumQty);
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

	public StringProperty ordTimeProperty() {
		return ordTime;
	}

	public String getOrdTime() {
		return ordTimeProperty().get();
	}

	public void setOrdTime(String ordTime) {
		ordTimeProperty().set(ordTime);
	}

	public StringProperty orderIdProperty() {
		return orderId;
	}

	public String getOrderId() {
		return orderIdProperty().get();
	}

	public void setOrderId(String orderId) {
		orderIdProperty().set(orderId);
	}

	public DoubleProperty orderQtyProperty() {
		return orderQty;
	}

	public double getOrderQty() {
		return orderQtyProperty().get();
	}

	public void setOrderQty(double orderQty) {
		orderQtyProperty().set(orderQty);
	}

	public DoubleProperty priceProperty() {
		return price;
	}

	public double getPrice() {
		return priceProperty().get();
	}

	public void setPrice(double price) {
		priceProperty().set(price);
	}

	public StringProperty securityIdProperty() {
		return securityId;
	}

	public String getSecurityId() {
		return securityIdProperty().get();
	}

	public void setSecurityId(String securityId) {
		securityIdProperty().set(securityId);
	}

	/**
	 * setSide(null) would leave update to throw at getSide().setRaw.
	 */
	public ObjectProperty<MxNode> sideProperty() {
		return side;
	}

	public MxNode getSide() {
		return sideProperty().get();
	}

	public void setSide(MxNode side) {
		sideProperty().set(side);
	}

	public StringProperty traderIdProperty() {
		return traderId;
	}

	public String getTraderId() {
		return traderIdProperty().get();
	}

	public void setTraderId(String traderId) {
		traderIdProperty().set(traderId);
	}

	public DoubleProperty leavesQtyProperty() {
		return leavesQty;
	}

	public double getLeavesQty() {
		return leavesQtyProperty().get();
	}

	public void setLeavesQty(double leavesQty) {
		leavesQtyProperty().set(leavesQty);
	}

	public StringProperty userNameProperty() {
		return userName;
	}

	public String getUserName() {
		return userNameProperty().get();
	}

	public void setUserName(String userName) {
		userNameProperty().set(userName);
	}

	public ObjectProperty<MxNode> ordStatusProperty() {
		return ordStatus;
	}

	/**
	 * Has no matching setter; the status changes only through setRaw on the node this returns.
	 */
	public MxNode getOrdStatus() {
		return ordStatusProperty().get();
	}
}
