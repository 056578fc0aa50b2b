/*
 * Holds one dialog row as an observable column name for the view to bind, plus the selection state
 * inherited from MxSelObj.
 */
package cms.tmx.control.dialog;

import cms.tmx.javafx.obj.MxSelObj;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One row of the column menu dialogs: a column's name and whether it is shown.
 */
public class TableColumnMenu extends MxSelObj {
	/**
	 * Starts as "" so getName gives "" rather than null until a name is set.
	 */
	private StringProperty name = new SimpleStringProperty("");

	public StringProperty nameProperty() {
		return name;
	}

	public String getName() {
		return nameProperty().get();
	}

	public void setName(String name) {
		nameProperty().set(name);
	}
}
