/*
 * Holds six position values as JavaFX observable properties, so bound UI controls see each change,
 * and refreshes them from either a plain PositionExtra or another ObPositionExtra. update(Object)
 * picks the source by its runtime type and hands it to one of two private overloads that copy
 * every field through the public setters. Copying from PositionExtra rounds fund size and
 * concentration to three decimals. Copying from an ObPositionExtra takes them unchanged. Any other
 * argument, null included, leaves all values as they were.
 */
package cms.tmx.http.api.extra;

import cms.tmx.javafx.obj.MxObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ObPositionExtra extends MxObject {
	/**
	 * Strings start empty and numbers start at zero, so getters return usable defaults before the
	 * first update.
	 */
	private StringProperty netValueDate = new SimpleStringProperty("");
	private StringProperty nextOpenDate = new SimpleStringProperty("");
	private IntegerProperty daysToRedemptionDate = new SimpleIntegerProperty(0);
	private IntegerProperty daysToOpenDate = new SimpleIntegerProperty(0);
	private DoubleProperty fundSize = new SimpleDoubleProperty(0.0);
	private DoubleProperty concentration = new SimpleDoubleProperty(0.0);

	/**
	 * instanceof is false for null, so a null argument falls through both branches and changes
	 * nothing.
	 */
	public void update(Object obj) {
        if (obj instanceof PositionExtra) {
            // Casting to the concrete type makes the call bind to the private overload; passing
            // obj uncast would call update(Object) again and recurse forever.
            PositionExtra pos = PositionExtra.class.cast(obj);
            update(pos);
        } else if(obj instanceof ObPositionExtra) {
            ObPositionExtra pos = ObPositionExtra.class.cast(obj);
        	update(pos);
        }
	}
	
	private void update(PositionExtra pos) {
		// A null date from the source replaces the empty default with null, since the property
		// stores whatever it is given.
		setNetValueDate(pos.getNetValueDate());
		setNextOpenDate(pos.getNextOpenDate());
		setDaysToOpenDate(pos.getDaysToOpenDate());
		setDaysToRedemptionDate(pos.getDaysToRedemptionDate());
		// Math.round(x*1000)/1000.0 keeps three decimals: 12.34567 becomes 12345.67, rounds to
		// 12346, then 12.346; halves round up, so 0.0005 becomes 0.001.
		setFundSize(Math.round(pos.getFundSize()*1000)/1000.0);
		setConcentration(Math.round(pos.getConcentration()*1000)/1000.0);
	}
	
	/**
	 * Values are copied as stored, with no rounding, so an already-rounded source stays exact.
	 */
	private void update(ObPositionExtra pos) {
		setNetValueDate(pos.getNetValueDate());
		setNextOpenDate(pos.getNextOpenDate());
		setDaysToOpenDate(pos.getDaysToOpenDate());
		setDaysToRedemptionDate(pos.getDaysToRedemptionDate());
		setFundSize(pos.getFundSize());
		setConcentration(pos.getConcentration());
	}
	
	public final StringProperty netValueDateProperty() {
		return this.netValueDate;
	}

	public final java.lang.String getNetValueDate() {
		return this.netValueDateProperty().get();
	}

	public final void setNetValueDate(final java.lang.String netValueDate) {
		this.netValueDateProperty().set(netValueDate);
	}

	public final StringProperty nextOpenDateProperty() {
		return this.nextOpenDate;
	}
	

	public final java.lang.String getNextOpenDate() {
		return this.nextOpenDateProperty().get();
	}
	

	public final void setNextOpenDate(final java.lang.String nextOpenDate) {
		this.nextOpenDateProperty().set(nextOpenDate);
	}
	

	public final IntegerProperty daysToRedemptionDateProperty() {
		return this.daysToRedemptionDate;
	}
	

	public final int getDaysToRedemptionDate() {
		return this.daysToRedemptionDateProperty().get();
	}
	

	public final void setDaysToRedemptionDate(final int daysToRedemptionDate) {
		this.daysToRedemptionDateProperty().set(daysToRedemptionDate);
	}
	

	public final IntegerProperty daysToOpenDateProperty() {
		return this.daysToOpenDate;
	}
	

	public final int getDaysToOpenDate() {
		return this.daysToOpenDateProperty().get();
	}
	

	public final void setDaysToOpenDate(final int daysToOpenDate) {
		this.daysToOpenDateProperty().set(daysToOpenDate);
	}
	

	public final DoubleProperty fundSizeProperty() {
		return this.fundSize;
	}
	

	public final double getFundSize() {
		return this.fundSizeProperty().get();
	}
	

	public final void setFundSize(final double fundSize) {
		this.fundSizeProperty().set(fundSize);
	}
	

	public final DoubleProperty concentrationProperty() {
		return this.concentration;
	}
	

	public final double getConcentration() {
		return this.concentrationProperty().get();
	}
	

	public final void setConcentration(final double concentration) {
		this.concentrationProperty().set(concentration);
	}
	
}
