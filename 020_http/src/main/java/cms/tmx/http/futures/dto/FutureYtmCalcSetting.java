/*
 * One YTM calculation setting for a future: the instrument, the ctd instrument and a capital cost,
 * all sent and read by gson. gson skips transient fields, so the transfer factor, margin rate and
 * pay date exist only on the client side.
 */
package cms.tmx.http.futures.dto;

import cms.tmx.http.api.Instrument;

public class FutureYtmCalcSetting {
	  private Instrument instrument;
	  private Instrument ctd;
	  private double capitalCost;
	  private transient Double transferFactor;
	  private transient Double marginRate;
	  private transient String payDate;

	  public Instrument getInstrument() {
		  return instrument;
	  }
	  public void setInstrument(Instrument instrument) {
		  this.instrument = instrument;
	  }

	  public Instrument getCtd() {
		  return ctd;
	  }
	  public void setCtd(Instrument ctd) {
		  this.ctd = ctd;
	  }

	  public double getCapitalCost() {
		  return capitalCost;
	  }
	  public void setCapitalCost(double capitalCost) {
		  this.capitalCost = capitalCost;
	  }

	  /**
	   * Call setTransferFactor first. The field is a Double that stays null after construction or
	   * parsing, and unboxing null throws NullPointerException; getMarginRate behaves the same
	   * way.
	   */
	  public double getTransferFactor() {
		  return transferFactor;
	  }
	  public void setTransferFactor(double transferFactor) {
		  this.transferFactor = transferFactor;
	  }

	  public double getMarginRate() {
		  return marginRate;
	  }
	  public void setMarginRate(double marginRate) {
		  this.marginRate = marginRate;
	  }

	  public String getPayDate() {
		  return payDate;
	  }
	  public void setPayDate(String payDate) {
		  this.payDate = payDate;
	  }
}
