/*
 * Observable control setting of an organisation: an integer type, a text value, a boolean flag and
 * a list of post ids held as one string. It is filled from a protobuf PHierarchy.PartyControl or
 * copied from another PartyControl, with update(Object) choosing by runtime type and ignoring
 * anything else. The two paths differ in one field: only the copy carries postIdList.
 */
package cms.tmx.entity;

import cms.tmx.datatype.proto.hierarchy.PHierarchy;
import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 机构控制: a control setting of an organisation, e.g. a permitted MAC address.
 */
@Creatable
public class PartyControl extends MxObject {
	private StringProperty controlId = new SimpleStringProperty("");
	/**
	 * Set only by the copy path and by callers; the message path leaves it holding whatever it had
	 * before.
	 */
	private StringProperty postIdList = new SimpleStringProperty("");
	/**
	 * Starts at 0 and holds the option's number from the message, not a dictionary node as in
	 * Party.
	 */
	private IntegerProperty type = new SimpleIntegerProperty();
	private StringProperty value = new SimpleStringProperty("");
	private BooleanProperty flag = new SimpleBooleanProperty();

	@Override
	public void update(Object obj) {
		if (obj instanceof PartyControl) {
			update((PartyControl) obj);
		} else if (obj instanceof PHierarchy.PartyControl) {
			update((PHierarchy.PartyControl) obj);
		}
	}

	/**
	 * Takes the message's option value as the integer type; postIdList is left untouched, so
	 * refreshing from the server keeps a post list set earlier on this object.
	 */
	public void update(PHierarchy.PartyControl control) {
		setControlId(control.getControlId());
		setType(control.getOptionValue());
		setValue(control.getValue());
		setFlag(control.getFlag());
	}

	/**
	 * Copies all five fields, postIdList included, so the target matches the source entirely.
	 */
	public void update(PartyControl control) {
		setControlId(control.getControlId());
		setType(control.getType());
		setValue(control.getValue());
		setFlag(control.isFlag());
		setPostIdList(control.getPostIdList());
	}

	public StringProperty controlIdProperty() {
		return controlId;
	}

	public String getControlId() {
		return controlIdProperty().get();
	}

	public void setControlId(String controlId) {
		controlIdProperty().set(controlId);
	}

	public StringProperty postIdListProperty() {
		return postIdList;
	}

	public String getPostIdList() {
		return postIdListProperty().get();
	}

	public void setPostIdList(String postIdList) {
		postIdListProperty().set(postIdList);
	}

	public IntegerProperty typeProperty() {
		return type;
	}

	public int getType() {
		return typeProperty().get();
	}

	public void setType(int type) {
		typeProperty().set(type);
	}

	public StringProperty valueProperty() {
		return value;
	}

	public String getValue() {
		return valueProperty().get();
	}

	public void setValue(String value) {
		valueProperty().set(value);
	}

	/**
	 * Starts false; the message path copies the message flag straight in.
	 */
	public BooleanProperty flagProperty() {
		return flag;
	}

	public boolean isFlag() {
		return flagProperty().get();
	}

	public void setFlag(boolean flag) {
		flagProperty().set(flag);
	}
}
