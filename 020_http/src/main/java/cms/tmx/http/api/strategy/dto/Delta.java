/*
 * Per-instrument change record holding quantity, cost and amount as doubles beside the Instrument.
 * Nothing ties amt to qty and cost; each is stored independently and all three default to 0.0.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;

public class Delta {
	private Instrument instrument;
	private double qty;
	private double cost;
	private double amt;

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

	public double getCost() {
		return cost;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public double getAmt() {
		return amt;
	}

	public void setAmt(double amt) {
		this.amt = amt;
	}
}
