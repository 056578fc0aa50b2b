/*
 * Carries a stock's reference data: industry, per-share profit for two years, issue details,
 * listing dates, market-maker count, pinyin name and four yes/no listing traits. update refreshes
 * an instance from a newer one through the setters, but only for the ten descriptive fields. The
 * pinyin name and the four flags keep whatever was set before.
 */
package cms.tmx.http.security.dto;

public class StockParams {

    private String industryClassification; // 行业归属
    private double previousYearProfitPerShare; // 上年度每股收益
    private double currentYearProfitPerShare; // 本年度每股收益
    private double issuePrice; // 发行价格
    private String issuer; // 主承销商
    private String listFlag; // 上市标志
    /**
     * Listing and delisting dates are plain strings with no parsing or format check here, so they
     * keep whatever format the sender supplies.
     */
    private String listDate; // 上市日期
    private String delistDate; // 终止上市日期
    /**
     * Defaults to 0 when never set, so an unset count looks the same as a stock with no market
     * makers.
     */
    private int marketMakerCount; // 做市商数量
    private String otherBusiness; // 其它业务
    private String spellShortName; // 证券简称拼音
    /**
     * These four flags have package access and default to false. update does not copy them, so
     * they change only through their setters or direct writes from this package.
     */
    boolean isNoProfit; // PN - 未盈利
    boolean isRegistration; // SS - 注册制
    boolean isWeightedVotingRights; // Vote - 差异化表决权
    boolean isVie; // VIE - 协议控制架构

    /**
     * Copies the ten fields from industryClassification to otherBusiness unconditionally, so nulls
     * and zeros in item overwrite the current values. A null item throws a NullPointerException.
     */
    public void update(StockParams item) {
        this.setIndustryClassification(item.getIndustryClassification());
        this.setPreviousYearProfitPerShare(item.getPreviousYearProfitPerShare());
        this.setCurrentYearProfitPerShare(item.getCurrentYearProfitPerShare());
        this.setIssuePrice(item.getIssuePrice());
        this.setIssuer(item.getIssuer());
        this.setListFlag(item.getListFlag());
        this.setListDate(item.getListDate());
        this.setDelistDate(item.getDelistDate());
        this.setMarketMakerCount(item.getMarketMakerCount());
        this.setOtherBusiness(item.getOtherBusiness());
    }

    public String getIndustryClassification() {
        return industryClassification;
    }

    public void setIndustryClassification(String industryClassification) {
        this.industryClassification = industryClassification;
    }

    public double getPreviousYearProfitPerShare() {
        return previousYearProfitPerShare;
    }

    public void setPreviousYearProfitPerShare(double previousYearProfitPerShare) {
        this.previousYearProfitPerShare = previousYearProfitPerShare;
    }

    public double getCurrentYearProfitPerShare() {
        return currentYearProfitPerShare;
    }

    public void setCurrentYearProfitPerShare(double currentYearProfitPerShare) {
        this.currentYearProfitPerShare = currentYearProfitPerShare;
    }

    public double getIssuePrice() {
        return issuePrice;
    }

    public void setIssuePrice(double issuePrice) {
        this.issuePrice = issuePrice;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getListFlag() {
        return listFlag;
    }

    public void setListFlag(String listFlag) {
        this.listFlag = listFlag;
    }

    public String getListDate() {
        return listDate;
    }

    public void setListDate(String listDate) {
        this.listDate = listDate;
    }

    public String getDelistDate() {
        return delistDate;
    }

    public void setDelistDate(String delistDate) {
        this.delistDate = delistDate;
    }

    public int getMarketMakerCount() {
        return marketMakerCount;
    }

    public void setMarketMakerCount(int marketMakerCount) {
        this.marketMakerCount = marketMakerCount;
    }

    public String getOtherBusiness() {
        return otherBusiness;
    }

    public void setOtherBusiness(String otherBusiness) {
        this.otherBusiness = otherBusiness;
    }
    /**
     * The field names already start with "is", so the setter names drop it, giving pairs such as
     * isNoProfit and setNoProfit. JavaBeans introspection reads such a pair as a boolean property
     * named noProfit.
     */
    public boolean isNoProfit() {
        return isNoProfit;
    }
    public void setNoProfit(boolean isNoProfit) {
        this.isNoProfit = isNoProfit;
    }
    public boolean isRegistration() {
        return isRegistration;
    }
    public void setRegistration(boolean isRegistration) {
        this.isRegistration = isRegistration;
    }
    public boolean isWeightedVotingRights() {
        return isWeightedVotingRights;
    }
    public void setWeightedVotingRights(boolean isWeightedVotingRights) {
        this.isWeightedVotingRights = isWeightedVotingRights;
    }
    public boolean isVie() {
        return isVie;
    }
    public void setVie(boolean isVie) {
        this.isVie = isVie;
    }

    /**
     * Like the pinyin name in Security, this one is left unchanged by update.
     */
    public String getSpellShortName() {
        return spellShortName;
    }

    public void setSpellShortName(String spellShortName) {
        this.spellShortName = spellShortName;
    }
}
