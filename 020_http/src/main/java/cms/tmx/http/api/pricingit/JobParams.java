/*
 * Parameters for one pricing job. They cover the strategy id, the priced instrument, target bid
 * and offer yields, per-leg settings for the reference instruments, bid and offer spread
 * adjustments and a run-once flag. CreateJobReq embeds this object under job_params.
 */
package cms.tmx.http.api.pricingit;

import cms.tmx.http.api.Instrument;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class JobParams {
  private String strategyId;
  // 标的CUSIP Id
  private Instrument instrument;
  // target bid irr
  private double bidIrr;
  // target offer irr
  private double offerIrr;
  // active and inactive instruemnt
  @SerializedName("leg")
  private List<LegParams>legs;
  // adjust bid spread
  private double bidSpread;
  // adjust offer spread
  private double offerSpread;
  // 是否运行一次后停止
  private boolean runOnce;
  
  
  
  /**
   * Defaults to false when unset, meaning the job is not marked to stop after a single run.
   */
  public boolean isRunOnce() {
    return runOnce;
  }

  public void setRunOnce(boolean runOnce) {
    this.runOnce = runOnce;
  }

  /**
   * Gson maps this list to the singular JSON key leg, not legs. The field has no initializer, so
   * it stays null when it is never set and when a parsed reply lacks the key.
   */
  public List<LegParams> getLegs() {
    return legs;
  }

  public void setLegs(List<LegParams> legs) {
    this.legs = legs;
  }

  public String getStrategyId() {
    return strategyId;
  }

  public void setStrategyId(String strategyId) {
    this.strategyId = strategyId;
  }

  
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

  public double getBidSpread() {
    return bidSpread;
  }

  public void setBidSpread(double bidSpread) {
    this.bidSpread = bidSpread;
  }

  public double getOfferSpread() {
    return offerSpread;
  }

  public void setOfferSpread(double offerSpread) {
    this.offerSpread = offerSpread;
  }
  
}
