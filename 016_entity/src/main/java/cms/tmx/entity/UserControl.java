/*
 * One user control entry: an int type, a string value and a boolean flag, each kept as a JavaFX
 * property, with the getter and setter going through it so bound views see changes. Fresh
 * instances hold 0, "" and false, and the class itself does not interpret type or value.
 */
package cms.tmx.entity;

import cms.tmx.javafx.obj.MxObject;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * 用户控制: a control setting of a user.
 */
@Creatable
public class UserControl extends MxObject {
	/**
	 * type is a raw int with no constants or checks here, so any value is accepted.
	 */
	private IntegerProperty type = new SimpleIntegerProperty();
	private StringProperty value = new SimpleStringProperty("");
	private BooleanProperty flag = new SimpleBooleanProperty();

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
