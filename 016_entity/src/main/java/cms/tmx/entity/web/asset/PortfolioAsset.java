/*
 * Carries one portfolio's record: identity and party fields, a status, a trade date, amounts per
 * asset category, profit and loss figures, a growth rate and a creation time. Every field is a
 * String except moneyTotal, which is a boxed Double. Nothing here parses, checks or computes a
 * value. Each setter stores exactly what it is given, null included, and each getter returns that
 * value unchanged. All fields start null until they are set. PortfolioAssets collects these
 * records in a list, and GetPortfolioAssetResp carries that list as its payload.
 */
package cms.tmx.entity.web.asset;

public class PortfolioAsset {

   private String portfolioId;

   private String portfolioName;

   /**
    * isExternal is a String rather than a boolean, so the encoding of the flag is left to whoever
    * writes and reads it; no value is enforced.
    */
   private String isExternal;

   private String partyId;

   private String partyName;

   private String status;

   /**
    * tradDate is plain text with no format check, so comparing or sorting by date means parsing it
    * outside this class.
    */
   private String tradDate;

   /**
    * netAsset and the other category amounts are text, so adding them up requires converting each
    * one to a number first; no conversion happens here.
    */
   private String netAsset;

   private String otherAsset;

   /**
    * moneyTotal is the only numeric field and is a boxed Double, so it can be null, and unboxing a
    * null into a double throws NullPointerException.
    */
   private Double moneyTotal;

   private String stockAsset;

   private String bondAsset;

   private String fundAsset;

   private String repoAsset;

   private String futuresAsset;

   private String otcFundAsset;

   private String payAsset;

   private String receivableAsset;

   /**
    * assetTotal is stored on its own; nothing here derives it from the category amounts or keeps
    * it consistent with them.
    */
   private String assetTotal;

   private String realizeProfitLoss;

   private String floatProfitLoss;

   /**
    * totalProfitLoss is likewise stored as given and is not computed from realizeProfitLoss and
    * floatProfitLoss.
    */
   private String totalProfitLoss;

   private String curRealizeProfitLoss;

   /**
    * netGrowthRate is text too, and this class does not fix whether it holds a fraction or a
    * percentage.
    */
   private String netGrowthRate;

   /**
    * createTime, like tradDate, is unparsed text.
    */
   private String createTime;

    public void setPortfolioId(String portfolioId) {
        this.portfolioId = portfolioId;
    }

    public String getPortfolioId() {
        return portfolioId;
    }

    public void setPortfolioName(String portfolioName) {
        this.portfolioName = portfolioName;
    }

    public String getPortfolioName() {
        return portfolioName;
    }

    public void setIsExternal(String isExternal) {
        this.isExternal = isExternal;
    }

    public String getIsExternal() {
        return isExternal;
    }

    public void setPartyId(String partyId) {
        this.partyId = partyId;
    }

    public String getPartyId() {
        return partyId;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public String getPartyName() {
        return partyName;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setTradDate(String tradDate) {
        this.tradDate = tradDate;
    }

    public String getTradDate() {
        return tradDate;
    }

    public void setNetAsset(String netAsset) {
        this.netAsset = netAsset;
    }

    public String getNetAsset() {
        return netAsset;
    }

    public void setOtherAsset(String otherAsset) {
        this.otherAsset = otherAsset;
    }

    public String getOtherAsset() {
        return otherAsset;
    }

    /**
     * Passing null here clears the amount, because no check stops it.
     */
    public void setMoneyTotal(Double moneyTotal) {
        this.moneyTotal = moneyTotal;
    }

    public Double getMoneyTotal() {
        return moneyTotal;
    }

    public void setStockAsset(String stockAsset) {
        this.stockAsset = stockAsset;
    }

    public String getStockAsset() {
        return stockAsset;
    }

    public void setBondAsset(String bondAsset) {
        this.bondAsset = bondAsset;
    }

    public String getBondAsset() {
        return bondAsset;
    }

    public void setFundAsset(String fundAsset) {
        this.fundAsset = fundAsset;
    }

    public String getFundAsset() {
        return fundAsset;
    }

    public void setRepoAsset(String repoAsset) {
        this.repoAsset = repoAsset;
    }

    public String getRepoAsset() {
        return repoAsset;
    }

    public void setFuturesAsset(String futuresAsset) {
        this.futuresAsset = futuresAsset;
    }

    public String getFuturesAsset() {
        return futuresAsset;
    }

    public void setOtcFundAsset(String otcFundAsset) {
        this.otcFundAsset = otcFundAsset;
    }

    public String getOtcFundAsset() {
        return otcFundAsset;
    }

    public void setPayAsset(String payAsset) {
        this.payAsset = payAsset;
    }

    public String getPayAsset() {
        return payAsset;
    }

    public void setReceivableAsset(String receivableAsset) {
        this.receivableAsset = receivableAsset;
    }

    public String getReceivableAsset() {
        return receivableAsset;
    }

    public void setAssetTotal(String assetTotal) {
        this.assetTotal = assetTotal;
    }

    public String getAssetTotal() {
        return assetTotal;
    }

    public void setRealizeProfitLoss(String realizeProfitLoss) {
        this.realizeProfitLoss = realizeProfitLoss;
    }

    public String getRealizeProfitLoss() {
        return realizeProfitLoss;
    }

    public void setFloatProfitLoss(String floatProfitLoss) {
        this.floatProfitLoss = floatProfitLoss;
    }

    public String getFloatProfitLoss() {
        return floatProfitLoss;
    }

    public void setTotalProfitLoss(String totalProfitLoss) {
        this.totalProfitLoss = totalProfitLoss;
    }

    public String getTotalProfitLoss() {
        return totalProfitLoss;
    }

    public void setCurRealizeProfitLoss(String curRealizeProfitLoss) {
        this.curRealizeProfitLoss = curRealizeProfitLoss;
    }

    public String getCurRealizeProfitLoss() {
        return curRealizeProfitLoss;
    }

    public void setNetGrowthRate(String netGrowthRate) {
        this.netGrowthRate = netGrowthRate;
    }

    public String getNetGrowthRate() {
        return netGrowthRate;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCreateTime() {
        return createTime;
    }
}
