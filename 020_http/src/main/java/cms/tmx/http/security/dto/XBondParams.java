/*
 * Holds one bond quote row: classification codes, descriptive strings, quoting party, quote time,
 * two ratings, a full price and a yield. All ten fields have package access and there is no update
 * method, so values change only through the setters or direct writes from this package.
 */
package cms.tmx.http.security.dto;

public class XBondParams {
    String centraQuoteBondIndic; // 做市商报价债券指示(代码)
    String securityDesc; // 债券类型简称
    String securityTypeId; // 债券分类(代码)
    String termToMaturity; // 期限
    String partyId; // 报价方机构代码
    /**
     * The quote time is kept as a plain string with no parsing, so this class gives no guarantee
     * about its format or time zone.
     */
    String updateTime; // 报价时间
    String ratLvl; // 债项评级
    String issrRat; // 主体评级
    /**
     * Both numbers default to 0.0, so an unset price or yield cannot be told apart from a real
     * zero.
     */
    double netVal; // 全价
    double yldRat; // 收益率

    public String getCentraQuoteBondIndic() {
        return centraQuoteBondIndic;
    }

    public void setCentraQuoteBondIndic(String centraQuoteBondIndic) {
        this.centraQuoteBondIndic = centraQuoteBondIndic;
    }

    public String getSecurityDesc() {
        return securityDesc;
    }

    public void setSecurityDesc(String securityDesc) {
        this.securityDesc = securityDesc;
    }

    public String getSecurityTypeId() {
        return securityTypeId;
    }

    public void setSecurityTypeId(String securityTypeId) {
        this.securityTypeId = securityTypeId;
    }

    public String getTermToMaturity() {
        return termToMaturity;
    }

    public void setTermToMaturity(String termToMaturity) {
        this.termToMaturity = termToMaturity;
    }

    public String getPartyId() {
        return partyId;
    }

    public void setPartyId(String partyId) {
        this.partyId = partyId;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getRatLvl() {
        return ratLvl;
    }

    public void setRatLvl(String ratLvl) {
        this.ratLvl = ratLvl;
    }

    public String getIssrRat() {
        return issrRat;
    }

    public void setIssrRat(String issrRat) {
        this.issrRat = issrRat;
    }

    public double getNetVal() {
        return netVal;
    }

    public void setNetVal(double netVal) {
        this.netVal = netVal;
    }

    public double getYldRat() {
        return yldRat;
    }

    public void setYldRat(double yldRat) {
        this.yldRat = yldRat;
    }
}
