/*
 * One pledge security row holding market, security id, name and pledge rate, extending MxObject;
 * unique() builds a key from id and market.
 */
package cms.tmx.http.query.marginxt;

import cms.tmx.javafx.obj.MxObject;

public class XtPledgeSecurity extends MxObject {
	private String market;
	private double pledgeRate;
	private String securityId;
	private String securityName;

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public double getPledgeRate() {
		return pledgeRate;
	}

	public void setPledgeRate(double pledgeRate) {
		this.pledgeRate = pledgeRate;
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

	/**
	 * Key of the security: its id followed by its market.
	 */
	public String unique() {
		// Joins id and market with no separator, so id 600000 with market XSHG gives 600000XSHG; a
		// null id or a null market becomes the text null inside the key.
		return new StringBuilder(String.valueOf(getSecurityId())).append(getMarket()).toString();
	}
}
