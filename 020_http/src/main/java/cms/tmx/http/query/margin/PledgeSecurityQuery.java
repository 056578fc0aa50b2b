/*
 * Query row holding securityId, pledgeRate, market and securityName. These are the same fields as
 * PledgeSecurity, but this class extends MxObject, as Creation and XtExecution do. An unset
 * pledgeRate reads as 0.
 */
package cms.tmx.http.query.margin;

import cms.tmx.javafx.obj.MxObject;

public class PledgeSecurityQuery extends MxObject {
	private String securityId;
	private double pledgeRate;
	private String market;
	private String securityName;

	public String getSecurityId() {
		return securityId;
	}

	public void setSecurityId(String securityId) {
		this.securityId = securityId;
	}

	public double getPledgeRate() {
		return pledgeRate;
	}

	public void setPledgeRate(double pledgeRate) {
		this.pledgeRate = pledgeRate;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getSecurityName() {
		return securityName;
	}

	public void setSecurityName(String securityName) {
		this.securityName = securityName;
	}
}
