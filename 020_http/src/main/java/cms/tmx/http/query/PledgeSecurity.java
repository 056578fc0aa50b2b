/*
 * A pledge security record with market, securityId, securityName and pledgeRate.
 * PledgeSecurityQuery holds the same four fields but extends MxObject, which this class does not.
 * An unset pledgeRate reads as 0.
 */
package cms.tmx.http.query;

public class PledgeSecurity {
	private String market;
	private String securityId;
	private String securityName;
	private double pledgeRate;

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

	public double getPledgeRate() {
		return pledgeRate;
	}

	public void setPledgeRate(double pledgeRate) {
		this.pledgeRate = pledgeRate;
	}
}
