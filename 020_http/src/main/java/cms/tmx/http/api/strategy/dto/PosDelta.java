/*
 * Describes one position change: the instrument, a quantity, the position type and the owning
 * account. qty is a double that stays 0.0 when never set. The class does not check its sign or
 * range.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;

public class PosDelta {

	Instrument instrument;
	double qty;
	
	PosType posType;
	PosAccnt posAccnt;
	
	public Instrument getInstrument() {
		return instrument;
	}
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}
	public PosType getPosType() {
		return posType;
	}
	public void setPosType(PosType posType) {
		this.posType = posType;
	}
	public PosAccnt getPosAccnt() {
		return posAccnt;
	}
	public void setPosAccnt(PosAccnt posAccnt) {
		this.posAccnt = posAccnt;
	}
	public double getQty() {
		return qty;
	}
	public void setQty(double qty) {
		this.qty = qty;
	}
}
