/*
 * Pairs an instrument with one double value; the value is primitive, so an unset one reads 0.0 and
 * cannot be told apart from a real zero.
 */
package cms.tmx.http.instruction.dto;

import cms.tmx.http.api.Instrument;

public class InstrumentValue {
	private  Instrument		instrument;		// 证券代码
	
	private  double 				value;				// 证券代码价格

	public Instrument getInstrument() {
		return instrument;
	}

	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}
	
    
}
