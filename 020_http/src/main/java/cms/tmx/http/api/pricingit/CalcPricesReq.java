/*
 * Request for a price calculation on one instrument. It carries the target bid and offer yields,
 * an active and an inactive reference instrument with their own yields, and a manual spread
 * adjustment. The class only holds these values through getters and setters.
 */
package cms.tmx.http.api.pricingit;

import cms.tmx.http.api.Instrument;

// REST API Request
public class CalcPricesReq {
  // 标的CUSIP Id
  private Instrument instrument;
  // 设定买价收益率
  private double bidIrr;
  // 设定卖价收益率
  private double offerIrr;
  // ACT CUSIP
  private Instrument active;
  // IACT CUSIP
  private Instrument inactive;
  // ACT券种收益率
  private double activeYtm;
  // IACT券种收益率
  private double inactiveYtm;
  // 手工调整Spread
  private double spread;
  public Instrument getInstrument() {
    return instrument;
  }
  public void setInstrument(Instrument instrument) {
    this.instrument = instrument;  
  }
  public double getBidIrr() {
    return bidIrr;
  }
  public void setBidIrr(double bidIrr) {
    this.bidIrr = bidIrr;
  }
  public double getOfferIrr() {
    return offerIrr;
  }
  public void setOfferIrr(double offerIrr) {
    this.offerIrr = offerIrr;
  }
  public Instrument getActive() {
    return active;
  }
  public void setActive(Instrument active) {
    this.active = active;
  }
  public Instrument getInactive() {
    return inactive;
  }
  public void setInactive(Instrument inactive) {
    this.inactive = inactive;
  }
  public double getActiveYtm() {
    return activeYtm;
  }
  public void setActiveYtm(double activeYtm) {
    this.activeYtm = activeYtm;
  }
  public double getInactiveYtm() {
    return inactiveYtm;
  }
  public void setInactiveYtm(double inactiveYtm) {
    this.inactiveYtm = inactiveYtm;
  }
  public double getSpread() {
    return spread;
  }
  /**
   * There is a single spread here, where JobParams keeps separate bid and offer spreads. Like
   * every double in this class it starts at 0.0, so an unset spread is sent exactly as a real
   * spread of zero.
   */
  public void setSpread(double spread) {
    this.spread = spread;
  }
  
}
