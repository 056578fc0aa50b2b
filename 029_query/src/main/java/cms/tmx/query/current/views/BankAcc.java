/*
 * Holds a single observable id string for a selectable row. It starts empty, and idProperty
 * returns the live property so a column can bind to it.
 */
package cms.tmx.query.current.views;

import cms.tmx.javafx.obj.MxSelObj;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One bank account number of a counterparty, a row of the bank account select dialog.
 */
public class BankAcc extends MxSelObj {
	private StringProperty id = new SimpleStringProperty("");

	public final StringProperty idProperty() {
		return id;
	}

	public final String getId() {
		return id.get();
	}

	public final void setId(String id) {
		this.id.set(id);
	}
}
