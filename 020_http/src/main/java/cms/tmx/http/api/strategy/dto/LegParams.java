/*
 * Holds one leg of a quote: an instrument with its bid and offer yields and a source label for
 * each side.
 */
package cms.tmx.http.api.strategy.dto;

import cms.tmx.http.api.Instrument;

public class LegParams {
	Instrument instrument;
	/**
	 * Primitive yields read as 0.0 when never set, so a 0.0 yield looks the same as a missing one.
	 */
	double bidYtm;
	double offerYtm;
	String bidSource;
	String offerSource;
	public Instrument getInstrument() {
		return instrument;
	}
	public void setInstrument(Instrument instrument) {
		this.instrument = instrument;
	}
	public double getBidYtm() {
		return bidYtm;
	}
	public void setBidYtm(double bidYtm) {
		this.bidYtm = bidYtm;
	}
	public double getOfferYtm() {
		return offerYtm;
	}
	public void setOfferYtm(double offerYtm) {
		this.offerYtm = offerYtm;
	}
	public String getBidSource() {
		return bidSource;
	}
	public void setBidSource(String bidSource) {
		this.bidSource = bidSource;
	}
	public String getOfferSource() {
		return offerSource;
	}
	public void setOfferSource(String offerSource) {
		this.offerSource = offerSource;
	}
	
}
