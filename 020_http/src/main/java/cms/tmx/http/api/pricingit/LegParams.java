/*
 * Settings for one leg of a pricing job: the leg's instrument, an integer selection, bid and offer
 * yields, and a named source for each side. JobParams holds a list of these.
 */
package cms.tmx.http.api.pricingit;

import cms.tmx.http.api.Instrument;

public class LegParams {
  private Instrument instrument;
  /**
   * The selection is sent as a bare int with no meaning given to its values in this class, and it
   * is 0 when unset.
   */
  private int selection;
  private double bidYield;
  private double offerYield;
  private String bidSource;
  private String offerSource;
  public Instrument getInstrument() {
    return instrument;
  }
  public void setInstrument(Instrument instrument) {
    this.instrument = instrument;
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
  public int getSelection() {
    return selection;
  }
  public void setSelection(int selection) {
    this.selection = selection;
  }
  public double getBidYield() {
    return bidYield;
  }
  public void setBidYield(double bidYield) {
    this.bidYield = bidYield;
  }
  public double getOfferYield() {
    return offerYield;
  }
  public void setOfferYield(double offerYield) {
    this.offerYield = offerYield;
  }
  
}
