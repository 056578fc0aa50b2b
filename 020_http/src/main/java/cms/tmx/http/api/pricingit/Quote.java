/*
 * One priced quote for an instrument: its id and type, a single yield with clean and dirty prices,
 * accrued interest, and separate bid and offer yields, each with its own clean and dirty price.
 * CalcPricesResp uses it for the main instrument and for each leg.
 */
package cms.tmx.http.api.pricingit;

import cms.tmx.http.api.Instrument;

import com.google.gson.annotations.SerializedName;

public class Quote {
  // quote id
  private String quoteId;
  // 报价类型：EXECUTABLE, INDICATIVE
  private String quoteType;
  // 对应的券的CUSIP
  @SerializedName("instrument")
  private Instrument instrument;
  // 对应券种的收益率
  @SerializedName("yield")
  private double ytm;
  // 对应券种的Clean Price
  private double cleanPx;
  // 对应券种的Dirty Price
  private double dirtyPx;
  // 计提利息
  private double accruedAmt;
  // 买入收益率
  private double bidYield;
  // 买入CleanPx
  private double bidCleanPx;
  // 买入DirtyPx
  private double bidDirtyPx;
  // 卖出收益率
  private double offerYield;
  // 卖出CleanPx
  private double offerCleanPx;
  // 卖出DirtyPx
  private double offerDirtyPx;
  
  /**
   * quoteType is a free String, so no type is rejected here, including ones other than EXECUTABLE
   * and INDICATIVE.
   */
  public String getQuoteId() {
    return quoteId;
  }
  public void setQuoteId(String quoteId) {
    this.quoteId = quoteId;
  }
  public String getQuoteType() {
    return quoteType;
  }
  public void setQuoteType(String quoteType) {
    this.quoteType = quoteType;
  }
  public Instrument getInstrument() {
    return instrument;
  }
  public void setInstrument(Instrument instrument) {
    this.instrument = instrument;
  }
  /**
   * The yield is named ytm in Java but travels as yield in JSON, so getYtm and a JSON reader refer
   * to the same value under different names.
   */
  public double getYtm() {
    return ytm;
  }
  public void setYtm(double ytm) {
    this.ytm = ytm;
  }
  /**
   * Dirty and clean prices are stored independently, and nothing here adds accruedAmt to cleanPx.
   * For example, cleanPx 99.5 with accruedAmt 1.2 gives dirtyPx 100.7 only if the sender set it to
   * that value.
   */
  public double getDirtyPx() {
    return dirtyPx;
  }
  public void setDirtyPx(double dirtyPx) {
    this.dirtyPx = dirtyPx;
  }
  public double getCleanPx() {
    return cleanPx;
  }
  public void setCleanPx(double cleanPx) {
    this.cleanPx = cleanPx;
  }
  public double getBidYield() {
    return bidYield;
  }
  public void setBidYield(double bidYield) {
    this.bidYield = bidYield;
  }
  public double getBidDirtyPx() {
    return bidDirtyPx;
  }
  public void setBidDirtyPx(double bidDirtyPx) {
    this.bidDirtyPx = bidDirtyPx;
  }
  public double getBidCleanPx() {
    return bidCleanPx;
  }
  public void setBidCleanPx(double bidCleanPx) {
    this.bidCleanPx = bidCleanPx;
  }
  public double getOfferYield() {
    return offerYield;
  }
  public void setOfferYield(double offerYield) {
    this.offerYield = offerYield;
  }
  public double getOfferDirtyPx() {
    return offerDirtyPx;
  }
  public void setOfferDirtyPx(double offerDirtyPx) {
    this.offerDirtyPx = offerDirtyPx;
  }
  public double getOfferCleanPx() {
    return offerCleanPx;
  }
  public void setOfferCleanPx(double offerCleanPx) {
    this.offerCleanPx = offerCleanPx;
  }
  public double getAccruedAmt() {
    return accruedAmt;
  }
  public void setAccruedAmt(double accruedAmt) {
    this.accruedAmt = accruedAmt;
  }

  
}
