/*
 * Input for an accrued interest calculation: the instrument, a quantity, a settlement date string,
 * a rate and a number of repo days. The numbers are primitives, so an unset value reads as 0 and
 * cannot be told apart from an explicit zero.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;

public class CalcAccruedInterestReq {
	private Instrument instrument;
	private double qty;
	private String settlDate;
	private double rate;
	private int repoDays;
	public Instrument getInstrument() {
		return instrument;
	}
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}
	public double getQty() {
		return qty;
	}
	public void setQty(double qty) {
		this.qty = qty;
	}
	public String getSettlDate() {
		return settlDate;
	}
	public void setSettlDate(String settlDate) {
		this.settlDate = settlDate;
	}
	public double getRate() {
		return rate;
	}
	public void setRate(double rate) {
		this.rate = rate;
	}
	public int getRepoDays() {
		return repoDays;
	}
	public void setRepoDays(int repoDays) {
		this.repoDays = repoDays;
	}
	
	
}
