/*
 * Plain data holder for one security's credit controls and margin rates, with a getter and setter
 * per field and no validation. It defines no equals or hashCode, so two instances compare by
 * identity only. It does not extend MxObject, so it has none of the update-in-place behaviour of
 * the other query types.
 */
package cms.tmx.http.query;

public class UnderlyingSecurity {
    private String market;
    private String securityId;
    private String securityName;
    /**
     * The two control strings start empty rather than null, so callers reading them before any set
     * get an empty string. The other string fields start null, and the doubles start at 0.0.
     */
    private String creditSecCtrl = "";
    private String creditFundCtrl = "";
    private double marginRateSec;
    private double marginRateFund;
    private String updateTime;
    private String systemDate;
	public String getMarket() {
		return market;
	}
	public void setMarket(String market) {
		this.market = market;
	}
	public String getSecurityId() {
		return securityId;
	}
	public void setSecurityId(String securityId) {
		this.securityId = securityId;
	}
	public String getSecurityName() {
		return securityName;
	}
	public void setSecurityName(String securityName) {
		this.securityName = securityName;
	}
	public String getCreditSecCtrl() {
		return creditSecCtrl;
	}
	public void setCreditSecCtrl(String creditSecCtrl) {
		this.creditSecCtrl = creditSecCtrl;
	}
	public String getCreditFundCtrl() {
		return creditFundCtrl;
	}
	public void setCreditFundCtrl(String creditFundCtrl) {
		this.creditFundCtrl = creditFundCtrl;
	}
	public double getMarginRateSec() {
		return marginRateSec;
	}
	public void setMarginRateSec(double marginRateSec) {
		this.marginRateSec = marginRateSec;
	}
	public double getMarginRateFund() {
		return marginRateFund;
	}
	public void setMarginRateFund(double marginRateFund) {
		this.marginRateFund = marginRateFund;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	public String getSystemDate() {
		return systemDate;
	}
	public void setSystemDate(String systemDate) {
		this.systemDate = systemDate;
	}
   
}
