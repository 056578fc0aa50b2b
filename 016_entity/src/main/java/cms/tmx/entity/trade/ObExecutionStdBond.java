/*
 * Holds one bond execution as JavaFX properties, filled either from an Execution DTO or by copying
 * another ObExecutionStdBond. update(Object) chooses between the two by runtime type and ignores
 * anything else. The side is an MxNode loaded from the "side" key in the constructor, and it later
 * receives raw codes through setRaw. All other fields are observable strings and doubles.
 */
package cms.tmx.entity.trade;

import cms.tmx.http.api.strategy.dto.Execution;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObExecutionStdBond extends MxSelObj {
	/**
	 * Replaces the placeholder side node created by the field initializer with one loaded under
	 * the "side" key.
	 */
	public ObExecutionStdBond() {
		this.setSide(new MxNode().load("side", ""));
	}
	
	public void update(Object obj)
	{
		if (obj instanceof Execution)
		{
			Execution exe = (Execution)obj;
			this.update(exe);
		}
		else if (obj instanceof ObExecutionStdBond)
		{
			ObExecutionStdBond exe = (ObExecutionStdBond)obj;
			this.update(exe);
			
		}
	}
	

	
	/**
	 * Maps a DTO onto this entity. d, its instrument, its side and its exec mode are dereferenced
	 * without null checks, so all of them must be present.
	 */
	public void update(Execution d)
	{
		this.setSecurityId(d.getInstrument().getSecurityId());
		this.setSecurityName(d.getInstrument().getSymbol());


		this.getSide().setRaw(d.getSide().getValue());

		this.setLastPx(d.getLastPx());
		// Quantity is scaled down by 10000 on this path only, so 5,000,000 becomes 500.0. Price is
		// stored as received, without rounding.
		this.setLastQty(d.getLastQty()/10000.0);
		this.setExecId(d.getExecId());

		this.setOrderId(d.getOrderId());


		this.setExecTime(d.getExecTime());
		// The context id is written only for a positive exec-mode id, so 42 becomes "42". For zero
		// or negative ids the previous context id stays, which means a reused entity keeps its old
		// value.
		if (d.getExecMode().getEmId()>0)
		{
			this.setContextId(String.valueOf(d.getExecMode().getEmId()));
		}
	}
	
	/**
	 * Copies every field of o, including the quantity that was already scaled, so no second
	 * division happens. The side node is shared by reference, so a later setRaw through either
	 * entity changes both.
	 */
	public void update(ObExecutionStdBond o)
	{
		this.setSecurityId(o.getSecurityId());
		this.setSecurityName(o.getSecurityName());

		this.setSide(o.getSide());
		this.setLastPx(o.getLastPx());
		this.setLastQty(o.getLastQty());

		this.setExecId(o.getExecId());		
		this.setOrderId(o.getOrderId());		
		this.setExecTime(o.getExecTime());	
		this.setContextId(o.getContextId());
		
		
	}	
	
	// 交易/算法ID
	private StringProperty contextId = new SimpleStringProperty("");
	/**
	 * The context id starts empty. It stays empty until an Execution with a positive exec-mode id,
	 * or a copied entity, supplies one.
	 */
	public final StringProperty contextIdProperty() {
		return this.contextId;
	}
	public final String getContextId() {
		return this.contextIdProperty().get();
	}
	public final void setContextId(final String id) {
		this.contextIdProperty().set(id);
	}	
	
	// 证券代码
	private StringProperty securityId = new SimpleStringProperty("");
	public final StringProperty securityIdProperty() {
		return this.securityId;
	}
	public final String getSecurityId() {
		return this.securityIdProperty().get();
	}
	public final void setSecurityId(final String securityId) {
		this.securityIdProperty().set(securityId);
	}

	// 证券名称
	private StringProperty securityName = new SimpleStringProperty("");
	public final StringProperty securityNameProperty() {
		return this.securityName;
	}
	public final String getSecurityName() {
		return this.securityNameProperty().get();
	}
	public final void setSecurityName(final String securityName) {
		this.securityNameProperty().set(securityName);
	}
	
	

	// 买卖方向
	private ObjectProperty<MxNode> side = new SimpleObjectProperty(new MxNode());
	public final ObjectProperty<MxNode> sideProperty() {
		return this.side;
	}
	public final MxNode getSide() {
		return this.sideProperty().get();
	}
	public final void setSide(final MxNode side) {
		this.sideProperty().set(side);
	}	
	
	// 成交量
	private DoubleProperty lastQty = new SimpleDoubleProperty();
	public final DoubleProperty lastQtyProperty() {
		return this.lastQty;
	}
	public final double getLastQty() {
		return this.lastQtyProperty().get();
	}
	public final void setLastQty(final double lastQty) {
		this.lastQtyProperty().set(lastQty);
	}	
	
	// 成交价格
	private DoubleProperty lastPx = new SimpleDoubleProperty();
	public final DoubleProperty lastPxProperty() {
		return this.lastPx;
	}
	public final double getLastPx() {
		return this.lastPxProperty().get();
	}
	public final void setLastPx(final double lastPx) {
		this.lastPxProperty().set(lastPx);
	}		

	
	// 成交时间
	private StringProperty execTime = new SimpleStringProperty("");
	public final StringProperty execTimeProperty() {
		return this.execTime;
	}
	public final String getExecTime() {
		return this.execTimeProperty().get();
	}
	public final void setExecTime(final String execTime) {
		this.execTimeProperty().set(execTime);
	}

	
	// 成交编号
	private StringProperty execId = new SimpleStringProperty("");
	public final StringProperty execIdProperty() {
		return this.execId;
	}
	public final String getExecId() {
		return this.execIdProperty().get();
	}
	public final void setExecId(final String execId) {
		this.execIdProperty().set(execId);
	}	
	
	// 委托编号
	private StringProperty orderId = new SimpleStringProperty("");
	public final StringProperty orderIdProperty() {
		return this.orderId;
	}
	public final String getOrderId() {
		return this.orderIdProperty().get();
	}
	public final void setOrderId(final String orderId) {
		this.orderIdProperty().set(orderId);
	}
}
