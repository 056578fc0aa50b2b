/*
 * Keeps one party sub-identifier and its type as observable strings, filled from a
 * PComponent.PartySub message by update.
 */
package cms.tmx.entity.trade;

import cms.tmx.datatype.message.PComponent;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class PartySub extends MxObject {
	/**
	 * Both start as empty strings, so bound cells show nothing before the first update.
	 */
	private StringProperty partySubID = new SimpleStringProperty("");
	private StringProperty partySubIDType = new SimpleStringProperty("");

	/**
	 * Overwrites both values on every call; the message object itself is not kept, so later
	 * changes to it are not seen.
	 */
	public void update(PComponent.PartySub sub) {
		setPartySubID(sub.getPartySubId());
		setPartySubIDType(sub.getPartySubIdType());
	}

	public StringProperty partySubIDProperty() {
		return partySubID;
	}

	public String getPartySubID() {
		return partySubIDProperty().get();
	}

	public void setPartySubID(String partySubID) {
		partySubIDProperty().set(partySubID);
	}

	public StringProperty partySubIDTypeProperty() {
		return partySubIDType;
	}

	public String getPartySubIDType() {
		return partySubIDTypeProperty().get();
	}

	public void setPartySubIDType(String partySubIDType) {
		partySubIDTypeProperty().set(partySubIDType);
	}
}
