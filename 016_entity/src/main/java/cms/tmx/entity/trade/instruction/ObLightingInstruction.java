/*
 * Keeps one lighting instruction as observable properties and rebuilds them from a
 * LightingInstruction DTO in update. Identity rests on the id property alone: equals and hashCode
 * both read getId. A row whose id is changed by update while it sits in a hash-based collection is
 * therefore stranded under its old hash. The status becomes both its numeric value as text and a
 * display name, and the action becomes a type name. The first trade leg of the batch becomes an
 * OrderAdvice and the security code.
 */
package cms.tmx.entity.trade.instruction;

import cms.tmx.http.api.trade.dto.Trade;
import cms.tmx.http.instruction.dto.LightingInsAction;
import cms.tmx.http.instruction.dto.LightingInsStatus;
import cms.tmx.http.instruction.dto.LightingInstruction;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 闪电指令: a lighting instruction as the instruction service pushes it.
 */
@Creatable
public class ObLightingInstruction extends MxObject {
	private StringProperty beginTime = new SimpleStringProperty("");
	private StringProperty belongTo = new SimpleStringProperty("");
	private StringProperty endTime = new SimpleStringProperty("");
	private StringProperty exeStatusName = new SimpleStringProperty("");
	private StringProperty clInstructionId = new SimpleStringProperty("");
	private StringProperty exeStatus = new SimpleStringProperty("");
	private StringProperty id = new SimpleStringProperty("");
	private ObjectProperty<OrderAdvice> orderAdvice = new SimpleObjectProperty<>();
	private StringProperty resourceId = new SimpleStringProperty("");
	private StringProperty secCode = new SimpleStringProperty("");
	private StringProperty typeName = new SimpleStringProperty("");

	/**
	 * Two rows stand for the same instruction when their ids match; the list finds pushed updates
	 * by that.
	 */
	@Override
	public boolean equals(Object obj) {
		// Two rows with id "A1" are equal even when every other field differs. A null argument
		// fails the instanceof test and gives false.
		return obj instanceof ObLightingInstruction o && getId().equals(o.getId());
	}

	@Override
	public int hashCode() {
		// Hashes the same id string that equals compares, so equal rows always share a hash.
		return getId().hashCode();
	}

	/**
	 * The order advice is rebuilt from the first leg of the batch: its security, side, price and
	 * quantity, on the instruction's account.
	 */
	public void update(LightingInstruction ins) {
		setId(ins.getId());
		setClInstructionId(ins.getClInsId());
		setBelongTo(ins.getCreator());
		setResourceId(ins.getReference());
		// Status, action and batch are each optional. When one is null, its properties keep
		// whatever an earlier update left there, so a partial message does not blank them.
		if (ins.getStatus() != null) {
			// exeStatus holds the status's value as text, so a value of 3 becomes "3", while
			// exeStatusName holds the name LightingInsStatus gives it.
			setExeStatus(String.valueOf(ins.getStatus().getValue()));
			setExeStatusName(LightingInsStatus.getName(ins.getStatus()));
		}
		if (ins.getAction() != null) {
			setTypeName(LightingInsAction.getName(ins.getAction()));
		}
		if (ins.getBatch() != null) {
			setBeginTime(ins.getBatch().getFirstReportTime());
			setEndTime(ins.getBatch().getLastReportTime());
			// A missing or empty leg list leaves orderAdvice and secCode as they were. Only leg 0
			// is read, and any further legs are ignored.
			if (ins.getBatch().getLeg() != null && !ins.getBatch().getLeg().isEmpty()) {
				Trade leg = ins.getBatch().getLeg().get(0);
				// A fresh OrderAdvice is built on every update instead of being edited in place.
				// The property's reference therefore changes, and listeners on orderAdvice fire.
				OrderAdvice advice = new OrderAdvice();
				advice.setSec(leg.getSecurityId());
				advice.setMarket(leg.getMarket());
				advice.setSecType(leg.getSecurityType());
				advice.setPrice(leg.getPrice());
				advice.setOrderQty(leg.getOrderQty());
				// The side value is parsed as an int. A non-numeric value throws
				// NumberFormatException and ends update before orderAdvice and secCode are set. A
				// null side skips setSide entirely.
				if (leg.getSide() != null) advice.setSide(Integer.parseInt(leg.getSide().getValue()));
				// The account comes from the instruction and the securities account from the leg.
				// This single entry is appended to the new advice's list.
				AccntSecInfo info = new AccntSecInfo();
				info.setAccntId(ins.getAccountId());
				info.setSecAccntId(leg.getSecAccntId());
				advice.getAccSecInfoList().add(info);
				setOrderAdvice(advice);
				setSecCode(leg.getSecurityId());
			}
		}
	}

	public StringProperty beginTimeProperty() {
		return beginTime;
	}

	public String getBeginTime() {
		return beginTimeProperty().get();
	}

	public void setBeginTime(String beginTime) {
		beginTimeProperty().set(beginTime);
	}

	public StringProperty belongToProperty() {
		return belongTo;
	}

	public String getBelongTo() {
		return belongToProperty().get();
	}

	public void setBelongTo(String belongTo) {
		belongToProperty().set(belongTo);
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

	public StringProperty exeStatusNameProperty() {
		return exeStatusName;
	}

	public String getExeStatusName() {
		return exeStatusNameProperty().get();
	}

	public void setExeStatusName(String exeStatusName) {
		exeStatusNameProperty().set(exeStatusName);
	}

	public StringProperty clInstructionIdProperty() {
		return clInstructionId;
	}

	public String getClInstructionId() {
		return clInstructionIdProperty().get();
	}

	public void setClInstructionId(String clInstructionId) {
		clInstructionIdProperty().set(clInstructionId);
	}

	public StringProperty exeStatusProperty() {
		return exeStatus;
	}

	public String getExeStatus() {
		return exeStatusProperty().get();
	}

	public void setExeStatus(String exeStatus) {
		exeStatusProperty().set(exeStatus);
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

	public ObjectProperty<OrderAdvice> orderAdviceProperty() {
		return orderAdvice;
	}

	public OrderAdvice getOrderAdvice() {
		return orderAdviceProperty().get();
	}

	public void setOrderAdvice(OrderAdvice orderAdvice) {
		orderAdviceProperty().set(orderAdvice);
	}

	public StringProperty resourceIdProperty() {
		return resourceId;
	}

	public String getResourceId() {
		return resourceIdProperty().get();
	}

	public void setResourceId(String resourceId) {
		resourceIdProperty().set(resourceId);
	}

	public StringProperty secCodeProperty() {
		return secCode;
	}

	public String getSecCode() {
		return secCodeProperty().get();
	}

	public void setSecCode(String secCode) {
		secCodeProperty().set(secCode);
	}

	public StringProperty typeNameProperty() {
		return typeName;
	}

	public String getTypeName() {
		return typeNameProperty().get();
	}

	public void setTypeName(String typeName) {
		typeNameProperty().set(typeName);
	}
}
