/*
 * Table-row model for a rights issue that keeps each shown value in a JavaFX property so cells can
 * bind to it and refresh. update(Object) copies a RightsIssues record into the properties, taking
 * the security id and symbol from its instrument. unit is set only through its own setter. Getters
 * and setters go through the properties, except getSecurityId, which reads the instrument.
 */
package cms.tmx.http.data;

import cms.tmx.http.api.Instrument;
import cms.tmx.javafx.obj.MxSelObj;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

public class ObRightsIssues extends MxSelObj {
	private ObjectProperty<Instrument> instrument = new SimpleObjectProperty<Instrument>();
	private ObjectProperty<Underlying> underlying = new SimpleObjectProperty<Underlying>();
	/**
	 * String properties start empty and double properties start at 0, so bound cells show blank or
	 * zero before the first update.
	 */
	private SimpleStringProperty accntId = new SimpleStringProperty("");
	private SimpleStringProperty unit = new SimpleStringProperty("");
	private SimpleStringProperty securityId = new SimpleStringProperty("");
	private SimpleStringProperty symbol = new SimpleStringProperty("");
	private DoubleProperty SubscriptionPrice = new SimpleDoubleProperty(0);
	private DoubleProperty qtyUpperLimit = new SimpleDoubleProperty(0);
	private DoubleProperty priceUpperLimit = new SimpleDoubleProperty(0);
	
	/**
	 * Only RightsIssues instances are copied; any other object, and null, is ignored without
	 * error.
	 */
	public void update(Object obj) {
		if(obj instanceof RightsIssues)
			update(RightsIssues.class.cast(obj));
	}
	
	/**
	 * The six setters run before the instrument is read, so a record without an instrument throws
	 * NullPointerException after part of the row has already changed.
	 */
	private void update(RightsIssues ri) {
		setInstrument(ri.getInstrument());
		setUnderlying(ri.getUnderlying());
		setAccntId(ri.getAccntId());
		setSubscriptionPrice(ri.getSubscriptionPrice());
		setQtyUpperLimit(ri.getQtyUpperLimit());
		setPriceUpperLimit(ri.getPriceUpperLimit());
		setSecurityId(ri.getInstrument().getSecurityId());
		setSymbol(ri.getInstrument().getSymbol());
	}
	
	public final ObjectProperty<Instrument> instrumentProperty() {
		return this.instrument;
	}
	
	public final cms.tmx.http.api.Instrument getInstrument() {
		return this.instrumentProperty().get();
	}
	
	public final void setInstrument(final cms.tmx.http.api.Instrument instrument) {
		this.instrumentProperty().set(instrument);
	}
	
	public final ObjectProperty<Underlying> underlyingProperty() {
		return this.underlying;
	}
	
	public final cms.tmx.http.data.Underlying getUnderlying() {
		return this.underlyingProperty().get();
	}
	
	public final void setUnderlying(final cms.tmx.http.data.Underlying underlying) {
		this.underlyingProperty().set(underlying);
	}
	
	public final SimpleStringProperty accntIdProperty() {
		return this.accntId;
	}
	
	public final String getAccntId() {
		return this.accntIdProperty().get();
	}
	
	public final void setAccntId(final String accntId) {
		this.accntIdProperty().set(accntId);
	}
	
	public final DoubleProperty SubscriptionPriceProperty() {
		return this.SubscriptionPrice;
	}
	
	/**
	 * The primitive property value is boxed on return, so the result is never null.
	 */
	public final Double getSubscriptionPrice() {
		return this.SubscriptionPriceProperty().get();
	}
	
	public final void setSubscriptionPrice(final double SubscriptionPrice) {
		this.SubscriptionPriceProperty().set(SubscriptionPrice);
	}

	public final DoubleProperty qtyUpperLimitProperty() {
		return this.qtyUpperLimit;
	}
	
	public final Double getQtyUpperLimit() {
		return this.qtyUpperLimitProperty().get();
	}
	
	public final void setQtyUpperLimit(final double qtyUpperLimit) {
		this.qtyUpperLimitProperty().set(qtyUpperLimit);
	}

	public final DoubleProperty priceUpperLimitProperty() {
		return this.priceUpperLimit;
	}
	
	public final Double getPriceUpperLimit() {
		return this.priceUpperLimitProperty().get();
	}
	
	public final void setPriceUpperLimit(final double priceUpperLimit) {
		this.priceUpperLimitProperty().set(priceUpperLimit);
	}
	
	public final SimpleStringProperty unitProperty() {
		return this.unit;
	}
	
	public final String getUnit() {
		return this.unitProperty().get();
	}
	
	public final void setUnit(final String unit) {
		this.unitProperty().set(unit);
	}
	
	public final SimpleStringProperty securityIdProperty() {
		return this.securityId;
	}
	
	/**
	 * This returns the instrument's id, not the securityIdProperty value, so the two can differ
	 * after a direct setSecurityId, and it throws when no instrument is set.
	 */
	public final String getSecurityId() {
		return getInstrument().getSecurityId();
	}
	
	public final void setSecurityId(final String securityId) {
		this.securityIdProperty().set(securityId);
	}
	
	public final SimpleStringProperty symbolProperty() {
		return this.symbol;
	}
	
	public final String getSymbol() {
		return this.symbolProperty().get();
	}
	
	public final void setSymbol(final String symbol) {
		this.symbolProperty().set(symbol);
	}
}
