/*
 * Holds one order as JavaFX observable properties, filled from a SingleOrder or by copying another
 * row of this type. The constructor puts nodes loaded under the keys "side", "ord_status" and
 * "price_type" into the side, status and type properties. Both update paths then write only raw
 * codes into those nodes and never swap them out. update(Object) dispatches on the runtime type to
 * the matching overload, and the remaining methods are property, getter and setter trios.
 */
package cms.tmx.entity.trade;

import cms.tmx.http.api.strategy.dto.SingleOrder;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObSingleOrderStdBond extends MxSelObj {

	/**
	 * Holds the exec mode's emId taken from a SingleOrder; it is 0 until an update runs.
	 */
	private IntegerProperty							contextId				= new SimpleIntegerProperty();
	private StringProperty							securityId				= new SimpleStringProperty("");
	/**
	 * These initial nodes are placeholders that the constructor replaces right away.
	 */
	private ObjectProperty<MxNode>					side					= new SimpleObjectProperty<MxNode>(new MxNode());
	private DoubleProperty							price					= new SimpleDoubleProperty();
	private DoubleProperty							leavesQty				= new SimpleDoubleProperty();
	private DoubleProperty							orderQty				= new SimpleDoubleProperty();
	private ObjectProperty<MxNode>					status					= new SimpleObjectProperty<MxNode>(new MxNode());
	private ObjectProperty<MxNode>					type					= new SimpleObjectProperty<MxNode>(new MxNode());
	private StringProperty							orderId					= new SimpleStringProperty("");
	private StringProperty							ordTime					= new SimpleStringProperty("");
	private StringProperty							info					= new SimpleStringProperty("");

	/**
	 * Builds the side, status and type nodes used by later updates. They must exist before update,
	 * since update calls setRaw on them and never creates them.
	 */
	public ObSingleOrderStdBond() {
		super();
		this.setSide(new MxNode().load("side", ""));
		this.setStatus(new MxNode().load("ord_status", ""));
		this.setType(new MxNode().load("price_type", ""));
	}

	/**
	 * Null or an object of any other type matches neither check and is ignored without error.
	 */
	public void update(Object obj) {
		if (obj instanceof SingleOrder) {
			SingleOrder order = (SingleOrder) obj;
			update(order);
		} else if (obj instanceof ObSingleOrderStdBond) {
			ObSingleOrderStdBond order = (ObSingleOrderStdBond) obj;
			update(order);
		}
	}

	/**
	 * Copies a SingleOrder field by field, reaching through execMode, instrument, side, ordStatus
	 * and ordType without null checks.
	 */
	public void update(SingleOrder order) {
		this.setContextId(order.getExecMode().getEmId());
		this.setSecurityId(order.getInstrument().getSecurityId());
		// Sets the raw code inside the existing node instead of setting a new node. The
		// sideProperty value keeps the same reference, so listeners on the property itself get no
		// change event; status and type below behave the same way.
		this.getSide().setRaw(order.getSide().getValue());
		this.setPrice(order.getPrice());
		this.setLeavesQty(order.getLeavesQty());
		this.setOrderQty(order.getOrderQty());
		this.getStatus().setRaw(order.getOrdStatus().getValue());
		this.getType().setRaw(order.getOrdType().getValue());
		this.setOrderId(order.getOrderId());
		this.setOrdTime(order.getOrdTime());
		// The order's error text is stored as info, the only free-text field of the row.
		this.setInfo(order.getErrInfo());
	}

	/**
	 * Like the SingleOrder path, this copies the raw codes of side, status and type into this
	 * row's own nodes, so the two rows keep separate MxNode instances.
	 */
	public void update(ObSingleOrderStdBond order) {
		this.setContextId(order.getContextId());
		this.setSecurityId(order.getSecurityId());
		this.getSide().setRaw(order.getSide().getRaw());
		this.setPrice(order.getPrice());
		this.setLeavesQty(order.getLeavesQty());
		this.setOrderQty(order.getOrderQty());
		this.getStatus().setRaw(order.getStatus().getRaw());
		this.getType().setRaw(order.getType().getRaw());
		this.setOrderId(order.getOrderId());
		this.setOrdTime(order.getOrdTime());
		this.setInfo(order.getInfo());
	}

	public final StringProperty securityIdProperty() {
		return this.securityId;
	}

	public final String getSecurityId() {
		return this.securityIdProperty().get();
	}

	public final void setSecurityId(final String securityId) {
		this.securityIdProperty().set(securityId);
	}

	public final ObjectProperty<MxNode> sideProperty() {
		return this.side;
	}

	/**
	 * Returns the live node held by this row, so a setRaw call on the result changes this row
	 * directly.
	 */
	public final MxNode getSide() {
		return this.sideProperty().get();
	}

	public final void setSide(final MxNode side) {
		this.sideProperty().set(side);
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

	public final DoubleProperty leavesQtyProperty() {
		return this.leavesQty;
	}

	public final double getLeavesQty() {
		return this.leavesQtyProperty().get();
	}

	public final void setLeavesQty(final double leavesQty) {
		this.leavesQtyProperty().set(leavesQty);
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

	public final ObjectProperty<MxNode> statusProperty() {
		return this.status;
	}

	public final MxNode getStatus() {
		return this.statusProperty().get();
	}

	/**
	 * Replacing the node fires property listeners, unlike the setRaw calls in update; the new node
	 * is then the one that later updates modify.
	 */
	public final void setStatus(final MxNode status) {
		this.statusProperty().set(status);
	}

	public final ObjectProperty<MxNode> typeProperty() {
		return this.type;
	}

	public final MxNode getType() {
		return this.typeProperty().get();
	}

	public final void setType(final MxNode type) {
		this.typeProperty().set(type);
	}

	public final StringProperty orderIdProperty() {
		return this.orderId;
	}

	public final String getOrderId() {
		return this.orderIdProperty().get();
	}

	public final void setOrderId(final String orderId) {
		this.orderIdProperty().set(orderId);
	}

	public final IntegerProperty contextIdProperty() {
		return this.contextId;
	}

	/**
	 * Returns 0 when no update has set the context yet, because SimpleIntegerProperty starts at 0.
	 */
	public final int getContextId() {
		return this.contextIdProperty().get();
	}

	public final void setContextId(final int contextId) {
		this.contextIdProperty().set(contextId);
	}

	public final StringProperty infoProperty() {
		return this.info;
	}

	public final String getInfo() {
		return this.infoProperty().get();
	}

	public final void setInfo(final String info) {
		this.infoProperty().set(info);
	}

	public final StringProperty ordTimeProperty() {
		return this.ordTime;
	}

	public final String getOrdTime() {
		return this.ordTimeProperty().get();
	}

	public final void setOrdTime(final String ordTime) {
		this.ordTimeProperty().set(ordTime);
	}

}
