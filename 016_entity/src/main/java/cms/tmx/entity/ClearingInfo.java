/*
 * Carries the clearing calendar and the system status as observable properties for JavaFX binding,
 * and can be created by the Eclipse e4 injector. update fills the two trading days and the status
 * from a positional JSON array. The clearing start and stop days are set only through their
 * setters.
 */
package cms.tmx.entity;

import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;

import com.google.gson.JsonArray;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 清算信息
 */
@Creatable
public class ClearingInfo extends MxObject{
	private StringProperty lastTradingDay = new SimpleStringProperty("");
	private StringProperty curTradingDay = new SimpleStringProperty("");
	private StringProperty clearingStartDay = new SimpleStringProperty("");
	private StringProperty clearingStopDay = new SimpleStringProperty("");
	/**
	 * Starts null; setSysStatus must supply a node before update runs, since update writes into it
	 * with setRaw.
	 */
	private ObjectProperty<MxNode> sysStatus = new SimpleObjectProperty<>();

	/**
	 * Reads positions 0, 1 and 2 as last trading day, current trading day and raw status, so ["a",
	 * "b", "1"] sets the status raw to "1". A null array is ignored, while an array shorter than
	 * three throws IndexOutOfBoundsException from JsonArray.get after the earlier fields are
	 * already written.
	 */
	public void update(JsonArray array) {
		if (array == null) {
			return ;
		}
		
		this.setLastTradingDay(array.get(0).getAsString());
		this.setCurTradingDay(array.get(1).getAsString());
		this.getSysStatus().setRaw(array.get(2).getAsString());
	}

	public StringProperty lastTradingDayProperty() {
		return lastTradingDay;
	}

	public java.lang.String getLastTradingDay() {
		return lastTradingDayProperty().get();
	}

	public void setLastTradingDay(final java.lang.String lastTradingDay) {
		lastTradingDayProperty().set(lastTradingDay);
	}

	public StringProperty curTradingDayProperty() {
		return curTradingDay;
	}

	public java.lang.String getCurTradingDay() {
		return curTradingDayProperty().get();
	}

	public void setCurTradingDay(final java.lang.String curTradingDay) {
		curTradingDayProperty().set(curTradingDay);
	}

	public StringProperty clearingStartDayProperty() {
		return clearingStartDay;
	}

	public java.lang.String getClearingStartDay() {
		return clearingStartDayProperty().get();
	}

	public void setClearingStartDay(
			final java.lang.String clearingStartDay) {
		clearingStartDayProperty().set(clearingStartDay);
	}

	public StringProperty clearingStopDayProperty() {
		return clearingStopDay;
	}

	public java.lang.String getClearingStopDay() {
		return clearingStopDayProperty().get();
	}

	public void setClearingStopDay(final java.lang.String clearingStopDay) {
		clearingStopDayProperty().set(clearingStopDay);
	}

	public ObjectProperty<MxNode> sysStatusProperty() {
		return sysStatus;
	}

	public MxNode getSysStatus() {
		return sysStatusProperty().get();
	}

	public void setSysStatus(final MxNode sysStatus) {
		sysStatusProperty().set(sysStatus);
	}
}
