/*
 * Holds the common fields of a strategy row as JavaFX properties so views can bind to them. Each
 * getter and setter reads or writes through its property, so every change reaches listeners. The
 * accessors are final, so a subclass cannot route values around the properties.
 */
package cms.tmx.entity.strategy;

import cms.tmx.javafx.MxNode;
import cms.tmx.javafx.obj.MxSelObj;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Strategy extends MxSelObj {
	StringProperty name = new SimpleStringProperty("");
	StringProperty contextId = new SimpleStringProperty("");
	/**
	 * Null until setStatus is called; unlike the string properties it has no default.
	 */
	ObjectProperty<MxNode> status = new SimpleObjectProperty<MxNode>();
	StringProperty market = new SimpleStringProperty("");

	public final StringProperty nameProperty() {
		return this.name;
	}

	public final String getName() {
		return this.nameProperty().get();
	}

	public final void setName(final String name) {
		this.nameProperty().set(name);
	}

	public final StringProperty contextIdProperty() {
		return this.contextId;
	}

	public final String getContextId() {
		return this.contextIdProperty().get();
	}

	public final void setContextId(final String contextId) {
		this.contextIdProperty().set(contextId);
	}

	/**
	 * Exposes the property itself so callers can bind or listen, not just read the current value.
	 */
	public final ObjectProperty<MxNode> statusProperty() {
		return this.status;
	}

	public final MxNode getStatus() {
		return this.statusProperty().get();
	}

	public final void setStatus(final MxNode status) {
		this.statusProperty().set(status);
	}

	public final StringProperty marketProperty() {
		return this.market;
	}

	public final String getMarket() {
		return this.marketProperty().get();
	}

	public final void setMarket(final String market) {
		this.marketProperty().set(market);
	}
}
