/*
 * Wraps one external user id as an observable JavaFX string. update(Object) fills it from an
 * inner-to-external user mapping and ignores any other object type.
 */
package cms.tmx.entity.data;

import cms.tmx.datatype.message.PPartiesService;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PartySubID extends MxObject {
	private final static Logger logger = LogManager.getLogger(PartySubID.class);

	private StringProperty partySubID = new SimpleStringProperty("");

	public void update(Object obj) {
		if (obj instanceof PPartiesService.InnerUserToExtUserData) {
			update(PPartiesService.InnerUserToExtUserData.class.cast(obj));
		}
	}

	private void update(PPartiesService.InnerUserToExtUserData item) {
		// Takes the external id from the mapping; setting an unchanged value does not notify
		// listeners.
		setPartySubID(item.getExtUserId());
	}

	public final StringProperty partySubIDProperty() {
		return this.partySubID;
	}

	public final String getPartySubID() {
		return this.partySubIDProperty().get();
	}

	public final void setPartySubID(final String partySubID) {
		this.partySubIDProperty().set(partySubID);
	}

}
