/*
 * Holds one account's asset breakdown as plain mutable fields: account and portfolio ids, amounts
 * for cash, stock, fund, bond and repo holdings, a capitalization figure and a total. Values
 * arrive through the setters, or all at once from another instance through update. Nothing here
 * computes totalAsset from the parts or checks it against them, so it keeps whatever the sender
 * supplied.
 */
package cms.tmx.http.api.position.dto;

public class Assets {
  private String  accntId;
  private String  portfolioId;
  private double  cashAsset;    //现金资产
  private double  capitalization;
  private double  stockAsset; //股票资产
  private double  fundAsset;  //基金资产
  private double  bondAsset;  //债券资产
  private double  repoAsset;  //债券回购资产
  private double totalAsset;
  
  /**
   * Overwrites all nine fields with the values of item through the setters. item must not be null,
   * because its getters are called on it directly. The two String ids end up referring to the same
   * objects as item's.
   */
  public void update(Assets item) {
    setAccntId(item.getAccntId());
    setPortfolioId(item.getPortfolioId());
    setCashAsset(item.getCashAsset());
    setCapitalization(item.getCapitalization());
    setStockAsset(item.getStockAsset());
    setFundAsset(item.getFundAsset());
    setBondAsset(item.getBondAsset());
    setRepoAsset(item.getRepoAsset());
    setTotalAsset(item.getTotalAsset());
  }
  
  public String getAccntId() {
    return accntId;
  }
  public void setAccntId(String accntId) {
    this.accntId = accntId;
  }
  public String getPortfolioId() {
    return portfolioId;
  }
  public void setPortfolioId(String portfolioId) {
    this.portfolioId = portfolioId;
  }
  public double getCashAsset() {
    return cashAsset;
  }
  public void setCashAsset(double cashAsset) {
    this.cashAsset = cashAsset;
  }
  public double getCapitalization() {
    return capitalization;
  }
  public void setCapitalization(double capitalization) {
    this.capitalization = capitalization;
  }
  public double getStockAsset() {
    return stockAsset;
  }
  public void setStockAsset(double stockAsset) {
    this.stockAsset = stockAsset;
  }
  public double getFundAsset() {
    return fundAsset;
  }
  public void setFundAsset(double fundAsset) {
    this.fundAsset = fundAsset;
  }
  public double getBondAsset() {
    return bondAsset;
  }
  public void setBondAsset(double bondAsset) {
    this.bondAsset = bondAsset;
  }
  public double getRepoAsset() {
    return repoAsset;
  }
  public void setRepoAsset(double repoAsset) {
    this.repoAsset = repoAsset;
  }
  public double getTotalAsset() {
    return totalAsset;
  }
  public void setTotalAsset(double totalAsset) {
    this.totalAsset = totalAsset;
  }
}
