/*
 * Groups one bond's shared security record, bond parameters, two status objects and latest
 * valuation; each part is held by reference, stays null until its setter runs, and is replaced
 * independently.
 */
package cms.tmx.http.security.dto;

public class BondInfo {
	private Security security;
	private BondParams params;
	private SecStatus secStat;
	private BondStatus bondStat;
	/**
	 * Has no private modifier, so code in the same package can read or write it without the
	 * accessors.
	 */
	Valuation latestVal;

	public Security getSecurity() {
		return security;
	}

	public void setSecurity(Security security) {
		this.security = security;
	}

	public BondParams getParams() {
		return params;
	}

	public void setParams(BondParams params) {
		this.params = params;
	}

	public SecStatus getSecStat() {
		return secStat;
	}

	public void setSecStat(SecStatus secStat) {
		this.secStat = secStat;
	}

	public BondStatus getBondStat() {
		return bondStat;
	}

	public void setBondStat(BondStatus bondStat) {
		this.bondStat = bondStat;
	}

	public Valuation getLatestVal() {
		return latestVal;
	}

	public void setLatestVal(Valuation latestVal) {
		this.latestVal = latestVal;
	}

}
