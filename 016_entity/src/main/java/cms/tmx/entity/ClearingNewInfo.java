/*
 * Keeps the settlement service's last and current business days and its system status as
 * observable properties, refreshed in place from a SettleSystemStatus by update.
 */
package cms.tmx.entity;

import cms.tmx.http.settlement.dto.SettleSystemStatus;
import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 清算信息: the settlement service's business days and system status.
 */
@Creatable
public class ClearingNewInfo extends MxObject {
	private StringProperty curTradingDay = new SimpleStringProperty("");
	/**
	 * sysStatus starts null; a node must be supplied before update can record any status.
	 */
	private ObjectProperty<MxNode> sysStatus = new SimpleObjectProperty<>();
	private StringProperty lastTradingDay = new SimpleStringProperty("");

	/**
	 * The clearing start and end days shown beside it are the current business day.
	 */
	public void update(SettleSystemStatus status) {
		// A null status leaves every field as it was.
		if (status == null) {
			return;
		}
		setLastTradingDay(status.getLastBusinessDate());
		setCurTradingDay(status.getCurBusinessDate());
		// The status is written only into a node that was set beforehand; with no node, the status
		// is dropped. The node's raw value is changed in place rather than replaced, so listeners
		// on sysStatusProperty itself do not fire.
		if (getSysStatus() != null) getSysStatus().setRaw(status.getSystemStatus());
	}

	public StringProperty curTradingDayProperty() {
		return curTradingDay;
	}

	public String getCurTradingDay() {
		return curTradingDayProperty().get();
	}

	public void setCurTradingDay(String curTradingDay) {
		curTradingDayProperty().set(curTradingDay);
	}

	public ObjectProperty<MxNode> sysStatusProperty() {
		return sysStatus;
	}

	public MxNode getSysStatus() {
		return sysStatusProperty().get();
	}

	public void setSysStatus(MxNode sysStatus) {
		sysStatusProperty().set(sysStatus);
	}

	public StringProperty lastTradingDayProperty() {
		return lastTradingDay;
	}

	public String getLastTradingDay() {
		return lastTradingDayProperty().get();
	}

	public void setLastTradingDay(String lastTradingDay) {
		lastTradingDayProperty().set(lastTradingDay);
	}
}
