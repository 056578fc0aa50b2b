/*
 * Holds the ordered and filled quantities, prices and amounts of one resource as JavaFX
 * properties. It refreshes them from either a PResource.Resource protobuf message or another
 * Resource. The generic update(Object) picks between the two by runtime type. The two paths copy
 * different sets. The protobuf path never touches orderAmt or ordAmt but pushes the status into
 * the ordStatus node. The copy path carries both amounts but leaves ordStatus alone. ordStatus is
 * never created here, so it is only refreshed once something has set it.
 */
package cms.tmx.entity.trade.instruction;

import cms.tmx.datatype.proto.PResource;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 资源: the quantities and amounts an instruction has ordered and filled.
 */
@Creatable
public class Resource extends MxObject {
	private StringProperty id = new SimpleStringProperty("");
	private StringProperty reference = new SimpleStringProperty("");
	private StringProperty status = new SimpleStringProperty("");
	/**
	 * Unlike the other properties it has no initial value, so it holds null until setOrdStatus is
	 * called; update(PResource.Resource) checks for that before using it.
	 */
	private ObjectProperty<MxNode> ordStatus = new SimpleObjectProperty<>();
	private LongProperty availOrderQty = new SimpleLongProperty();
	private LongProperty orderQty = new SimpleLongProperty();
	private LongProperty cumQty = new SimpleLongProperty();
	private LongProperty leavesQty = new SimpleLongProperty();
	private LongProperty totalExpectationQty = new SimpleLongProperty();
	private DoubleProperty avgPx = new SimpleDoubleProperty();
	private DoubleProperty orderAvg = new SimpleDoubleProperty();
	private DoubleProperty orderAmt = new SimpleDoubleProperty();
	private DoubleProperty ordAmt = new SimpleDoubleProperty();
	private DoubleProperty tradeAmount = new SimpleDoubleProperty();
	/**
	 * Unlike the other amounts this one is text, not a double, so both update paths pass it
	 * through without any arithmetic or parsing.
	 */
	private StringProperty leavesAmt = new SimpleStringProperty("");
	private DoubleProperty ratio = new SimpleDoubleProperty();
	private StringProperty endTime = new SimpleStringProperty("");

	/**
	 * Any other type, including null, fails both instanceof tests and is ignored without error;
	 * the casts select the typed overloads below.
	 */
	@Override
	public void update(Object obj) {
		if (obj instanceof Resource) {
			update((Resource) obj);
		} else if (obj instanceof PResource.Resource) {
			update((PResource.Resource) obj);
		}
	}

	public void update(PResource.Resource res) {
		setId(res.getResourceId());
		setReference(res.getReference());
		setAvailOrderQty(res.getAvailOrderQty());
		// The explicit cast to long means that, if the message field is a floating type, the
		// fraction is dropped, e.g. 12.7 becomes 12.
		setLeavesQty((long) res.getLeavesQty());
		setOrderQty(res.getOrderQty());
		setCumQty(res.getCumQty());
		setTotalExpectationQty(res.getTotalExpectationQty());
		setAvgPx(res.getAvgPx());
		setOrderAvg(res.getOrderAvg());
		setTradeAmount(res.getTradeAmount());
		setLeavesAmt(res.getLeavesAmt());
		setRatio(res.getRatio());
		setEndTime(res.getEndTime());
		// The status is kept as the decimal text of the message's numeric status value, so a value
		// of 2 becomes "2", and that same text is what the ordStatus node receives.
		setStatus(String.valueOf(res.getStatusValue()));
		// Must run after setStatus because it reads the status just written; when no node has been
		// set the step is skipped.
		if (getOrdStatus() != null) getOrdStatus().setRaw(getStatus());
	}

	/**
	 * Copies every property from another Resource, including orderAmt and ordAmt, which the
	 * protobuf path skips. It does not pass the new status on to this object's ordStatus node.
	 */
	public void update(Resource res) {
		setId(res.getId());
		setReference(res.getReference());
		setStatus(res.getStatus());
		setAvailOrderQty(res.getAvailOrderQty());
		setOrderQty(res.getOrderQty());
		setCumQty(res.getCumQty());
		setLeavesQty(res.getLeavesQty());
		setTotalExpectationQty(res.getTotalExpectationQty());
		setAvgPx(res.getAvgPx());
		setOrderAvg(res.getOrderAvg());
		setOrderAmt(res.getOrderAmt());
		setOrdAmt(res.getOrdAmt());
		setTradeAmount(res.getTradeAmount());
		setLeavesAmt(res.getLeavesAmt());
		setRatio(res.getRatio());
		setEndTime(res.getEndTime());
	}

	public StringProperty idProperty() {
		return id;
	}

	public String getId() {
		return idProperty().get();
	}

	public void setId(String id) {
		idProperty().set(id);
	}

	public StringProperty referenceProperty() {
		return reference;
	}

	public String getReference() {
		return referenceProperty().get();
	}

	public void setReference(String reference) {
		referenceProperty().set(reference);
	}

	public StringProperty statusProperty() {
		return status;
	}

	public String getStatus() {
		return statusProperty().get();
	}

	public void setStatus(String status) {
		statusProperty().set(status);
	}

	public ObjectProperty<MxNode> ordStatusProperty() {
		return ordStatus;
	}

	public MxNode getOrdStatus() {
		return ordStatusProperty().get();
	}

	public void setOrdStatus(MxNode ordStatus) {
		ordStatusProperty().set(ordStatus);
	}

	public LongProperty availOrderQtyProperty() {
		return availOrderQty;
	}

	public long getAvailOrderQty() {
		return availOrderQtyProperty().get();
	}

	public void setAvailOrderQty(long availOrderQty) {
		availOrderQtyProperty().set(availOrderQty);
	}

	public LongProperty orderQtyProperty() {
		return orderQty;
	}

	public long getOrderQty() {
		return orderQtyProperty().get();
	}

	public void setOrderQty(long orderQty) {
		orderQtyProperty().set(orderQty);
	}

	public LongProperty cumQtyProperty() {
		return cumQty;
	}

	public long getCumQty() {
		return cumQtyProperty().get();
	}

	public void setCumQty(long cumQty) {
		cumQtyProperty().set(cumQty);
	}

	public LongProperty leavesQtyProperty() {
		return leavesQty;
	}

	public long getLeavesQty() {
		return leavesQtyProperty().get();
	}

	public void setLeavesQty(long leavesQty) {
		leavesQtyProperty().set(leavesQty);
	}

	public LongProperty totalExpectationQtyProperty() {
		return totalExpectationQty;
	}

	public long getTotalExpectationQty() {
		return totalExpectationQtyProperty().get();
	}

	public void setTotalExpectationQty(long totalExpectationQty) {
		totalExpectationQtyProperty().set(totalExpectationQty);
	}

	public DoubleProperty avgPxProperty() {
		return avgPx;
	}

	public double getAvgPx() {
		return avgPxProperty().get();
	}

	public void setAvgPx(double avgPx) {
		avgPxProperty().set(avgPx);
	}

	public DoubleProperty orderAvgProperty() {
		return orderAvg;
	}

	public double getOrderAvg() {
		return orderAvgProperty().get();
	}

	public void setOrderAvg(double orderAvg) {
		orderAvgProperty().set(orderAvg);
	}

	public DoubleProperty orderAmtProperty() {
		return orderAmt;
	}

	public double getOrderAmt() {
		return orderAmtProperty().get();
	}

	public void setOrderAmt(double orderAmt) {
		orderAmtProperty().set(orderAmt);
	}

	public DoubleProperty ordAmtProperty() {
		return ordAmt;
	}

	public double getOrdAmt() {
		return ordAmtProperty().get();
	}

	public void setOrdAmt(double ordAmt) {
		ordAmtProperty().set(ordAmt);
	}

	public DoubleProperty tradeAmountProperty() {
		return tradeAmount;
	}

	public double getTradeAmount() {
		return tradeAmountProperty().get();
	}

	public void setTradeAmount(double tradeAmount) {
		tradeAmountProperty().set(tradeAmount);
	}

	public StringProperty leavesAmtProperty() {
		return leavesAmt;
	}

	public String getLeavesAmt() {
		return leavesAmtProperty().get();
	}

	public void setLeavesAmt(String leavesAmt) {
		leavesAmtProperty().set(leavesAmt);
	}

	public DoubleProperty ratioProperty() {
		return ratio;
	}

	public double getRatio() {
		return ratioProperty().get();
	}

	public void setRatio(double ratio) {
		ratioProperty().set(ratio);
	}

	public StringProperty endTimeProperty() {
		return endTime;
	}

	public String getEndTime() {
		return endTimeProperty().get();
	}

	public void setEndTime(String endTime) {
		endTimeProperty().set(endTime);
	}
}
