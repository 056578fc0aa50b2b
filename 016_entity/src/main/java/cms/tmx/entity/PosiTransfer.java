/*
 * Observable record of one security's code, name and transferable quantity, each exposed as a
 * JavaFX property with plain getters and setters so views can bind to it.
 */
package cms.tmx.entity;

import cms.tmx.javafx.obj.MxChgObj;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.annotation.PostConstruct;

/**
 * 可转让数量
 */
public class PosiTransfer extends MxChgObj {
	/**
	 * The post-construct hook does nothing; the properties already start at "", "" and 0.
	 */
	@PostConstruct
	public void init() {
	}

	/**
	 * 证券代码
	 */
	private StringProperty secId = new SimpleStringProperty("");

	public final StringProperty secIdProperty() {
		return this.secId;
	}

	public final String getSecId() {
		return this.secIdProperty().get();
	}

	public final void setSecId(final String secId) {
		this.secIdProperty().set(secId);
	}

	/**
	 * 证券名称
	 */
	private StringProperty secName = new SimpleStringProperty("");

	public final StringProperty secNameProperty() {
		return this.secName;
	}

	public final String getSecName() {
		return this.secNameProperty().get();
	}

	public final void setSecName(final String secName) {
		this.secNameProperty().set(secName);
	}

	/**
	 * 可转让数量
	 */
	private IntegerProperty canVol = new SimpleIntegerProperty(0);

	/**
	 * The quantity is an int property, so it cannot hold values beyond the int range.
	 */
	public final IntegerProperty canVolProperty() {
		return this.canVol;
	}

	public final int getCanVol() {
		return this.canVolProperty().get();
	}

	public final void setCanVol(final int canVol) {
		this.canVolProperty().set(canVol);
	}

}
