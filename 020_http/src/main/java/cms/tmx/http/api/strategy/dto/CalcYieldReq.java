/*
 * Input for a bond yield calculation on an instrument at a settlement date, carrying both a yield
 * and a clean price. Both are primitives, so whichever is not supplied reads as 0.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;

public class CalcYieldReq {
	private Instrument instrument;
	private double yield;
	private double cleanPx;
	private String settlDate;
	public Instrument getInstrument() {
		return instrument;
	}
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}
	public double getYield() {
		return yield;
	}
	public void setYield(double yield) {
		this.yield = yield;
	}
	public double getCleanPx() {
		return cleanPx;
	}
	public void setCleanPx(double cleanPx) {
		this.cleanPx = cleanPx;
	}
	public String getSettlDate() {
		return settlDate;
	}
	public void setSettlDate(String settlDate) {
		this.settlDate = settlDate;
	}
	
}
