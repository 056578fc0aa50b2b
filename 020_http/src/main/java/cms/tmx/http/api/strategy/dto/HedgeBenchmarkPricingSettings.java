/*
 * Mutable bean for benchmark pricing settings used in hedging: an id, the instrument, a capital
 * cost, two bond instruments, a spread and a formula string. Getters and setters do no validation.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;

public class HedgeBenchmarkPricingSettings
{
	String id; 		// 标的证券ID
	Instrument instrument;
	/**
	 * capitalCost and spread are Double, so null means unset; unboxing either one to double while
	 * it is null throws NullPointerException.
	 */
	Double capitalCost;		
	Instrument bond1;
	Instrument bond2;
	Double spread;
	/**
	 * Held as a raw string; nothing in this class parses or checks it.
	 */
	String  formula;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public Instrument getInstrument()
	{
		return instrument;
	}

	public void setInstrument(Instrument instrument)
	{
		this.instrument = instrument;
	}
		
	public Double getCapitalCost()
	{
		return capitalCost;
	}

	public void setCapitalCost(Double capitalCost)
	{
		this.capitalCost = capitalCost;
	}

	public Instrument getBond1()
	{
		return bond1;
	}

	public void setBond1(Instrument bond1)
	{
		this.bond1 = bond1;
	}

	public Instrument getBond2()
	{
		return bond2;
	}

	public void setBond2(Instrument bond2)
	{
		this.bond2 = bond2;
	}

	public Double getSpread()
	{
		return spread;
	}

	public void setSpread(Double spread)
	{
		this.spread = spread;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}
	
	
	
}
