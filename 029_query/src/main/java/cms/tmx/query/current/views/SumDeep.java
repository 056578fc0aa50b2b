/*
 * Holds one row of per-code integer figures: buy, sell, sub, active, passive and diff. Each is a
 * JavaFX property exposed through a property, getter and setter triple, so table columns can bind
 * to it and changes show up in the table. The code defaults to an empty string and every count to
 * zero.
 */
package cms.tmx.query.current.views;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

class SumDeep {
	private StringProperty code = new SimpleStringProperty("");
	private IntegerProperty buy = new SimpleIntegerProperty();
	private IntegerProperty sell = new SimpleIntegerProperty();
	private IntegerProperty sub = new SimpleIntegerProperty();
	private IntegerProperty active = new SimpleIntegerProperty();
	private IntegerProperty passive = new SimpleIntegerProperty();
	private IntegerProperty diff = new SimpleIntegerProperty();

	/**
	 * Leaves every count at its zero default.
	 */
	SumDeep(String code) {
		setCode(code);
	}

	/**
	 * Stores each value exactly as given; diff and sub are not derived from buy and sell.
	 */
	SumDeep(String code, int buy, int sell, int sub, int active, int passive, int diff) {
		setCode(code);
		setBuy(buy);
		setSell(sell);
		setSub(sub);
		setActive(active);
		setPassive(passive);
		setDiff(diff);
	}

	/**
	 * The getters and setters below go through these property objects, so a bound cell and the
	 * plain accessors always see the same value.
	 */
	public final StringProperty codeProperty() {
		return code;
	}

	public final String getCode() {
		return codeProperty().get();
	}

	public final void setCode(String code) {
		codeProperty().set(code);
	}

	public final IntegerProperty buyProperty() {
		return buy;
	}

	public final int getBuy() {
		return buyProperty().get();
	}

	public final void setBuy(int buy) {
		buyProperty().set(buy);
	}

	public final IntegerProperty sellProperty() {
		return sell;
	}

	public final int getSell() {
		return sellProperty().get();
	}

	public final void setSell(int sell) {
		sellProperty().set(sell);
	}

	public final IntegerProperty subProperty() {
		return sub;
	}

	public final int getSub() {
		return subProperty().get();
	}

	public final void setSub(int sub) {
		subProperty().set(sub);
	}

	public final IntegerProperty activeProperty() {
		return active;
	}

	public final int getActive() {
		return activeProperty().get();
	}

	public final void setActive(int active) {
		activeProperty().set(active);
	}

	public final IntegerProperty passiveProperty() {
		return passive;
	}

	public final int getPassive() {
		return passiveProperty().get();
	}

	public final void setPassive(int passive) {
		passiveProperty().set(passive);
	}

	public final IntegerProperty diffProperty() {
		return diff;
	}

	public final int getDiff() {
		return diffProperty().get();
	}

	public final void setDiff(int diff) {
		diffProperty().set(diff);
	}
}
