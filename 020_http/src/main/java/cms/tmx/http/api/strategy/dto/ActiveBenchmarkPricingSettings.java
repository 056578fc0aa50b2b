/*
 * Groups pricing settings under an id: a main Instrument, a capital cost and two bond Instruments,
 * each bond paired with its own formula string. The class only stores and returns these values; no
 * formula is parsed or evaluated here.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;

public class ActiveBenchmarkPricingSettings {

	String id;
	Instrument instrument;
	/**
	 * Boxed Double, so an unset capital cost reads as null rather than zero, and unboxing it into
	 * a double would throw.
	 */
	Double capitalCost;
	Instrument bond1;
	String bond1YtmFormula;
	Instrument bond2;
	String bond2YtmFormula;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Instrument getInstrument() {
		return instrument;
	}
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}
	public Double getCapitalCost() {
		return capitalCost;
	}
	public void setCapitalCost(Double capitalCost) {
		this.capitalCost = capitalCost;
	}
	public Instrument getBond1() {
		return bond1;
	}
	public void setBond1(Instrument bond1) {
		this.bond1 = bond1;
	}
	public String getBond1YtmFormula() {
		return bond1YtmFormula;
	}
	public void setBond1YtmFormula(String bond1YtmFormula) {
		this.bond1YtmFormula = bond1YtmFormula;
	}
	public Instrument getBond2() {
		return bond2;
	}
	public void setBond2(Instrument bond2) {
		this.bond2 = bond2;
	}
	public String getBond2YtmFormula() {
		return bond2YtmFormula;
	}
	public void setBond2YtmFormula(String bond2YtmFormula) {
		this.bond2YtmFormula = bond2YtmFormula;
	}
	
	

}
