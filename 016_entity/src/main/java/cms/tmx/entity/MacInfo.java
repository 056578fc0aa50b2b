/*
 * Observable record of one member's party id, party name and MAC address plus two update flags,
 * filled from a Member by update().
 */
package cms.tmx.entity;

import cms.tmx.http.update.dto.Member;
import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Each getter and setter goes through its JavaFX property, so controls bound to these properties
 * see every change.
 */
public class MacInfo extends MxObject{

	private StringProperty partyId = new SimpleStringProperty("");
	private StringProperty partyName = new SimpleStringProperty("");
	private StringProperty mac = new SimpleStringProperty("");
	/**
	 * needUpdate and noUpdate are both derived from one flag value, so update() never sets both
	 * true.
	 */
	private BooleanProperty needUpdate = new SimpleBooleanProperty(false);
	private BooleanProperty noUpdate = new SimpleBooleanProperty(false);

	public void update(Member member) {
		this.setPartyId(member.getPartyId());
		this.setMac(member.getMac());
		this.setPartyName(member.getPartyName());
		// Flag 1 sets needUpdate, flag 2 sets noUpdate, and any other value leaves both false.
		this.setNeedUpdate(member.getUpdateFlag() == 1);
		this.setNoUpdate(member.getUpdateFlag() == 2);
	}
	
	public StringProperty partyIdProperty() { return partyId; }
	public String getPartyId() { return partyIdProperty().get(); }
	public void setPartyId(String partyId){ partyIdProperty().set(partyId); }
	
	public StringProperty partyNameProperty() { return partyName; }
	public String getPartyName() { return partyNameProperty().get(); }
	public void setPartyName(String partyName){ partyNameProperty().set(partyName); }
	
	public StringProperty macProperty() { return mac; }
	public String getMac() { return macProperty().get(); }
	public void setMac(String mac){ macProperty().set(mac); }
	
	public BooleanProperty needUpdateProperty() { return needUpdate; }
	public boolean isNeedUpdate() { return needUpdateProperty().get(); }
	public void setNeedUpdate(boolean needUpdate){ needUpdateProperty().set(needUpdate); }
	
	public BooleanProperty noUpdateProperty() { return noUpdate; }
	public boolean isNoUpdate() { return noUpdateProperty().get(); }
	public void setNoUpdate(boolean noUpdate){ noUpdateProperty().set(noUpdate); }
}
