/*
 * Holds one fund's security, parameters, status and latest valuation, and update copies all four
 * from another FundInfo so an existing instance can be refreshed in place.
 */
package cms.tmx.http.data;

import cms.tmx.http.security.dto.FundParams;
import cms.tmx.http.security.dto.SecStatus;
import cms.tmx.http.security.dto.Security;

public class FundInfo {
	private Security security;
	private FundParams params;
	private SecStatus secStat;
	private Valuation latestVal;

	/**
	 * Copies references, not contents, so both objects then share the same Security, FundParams,
	 * SecStatus and Valuation; a null item throws NullPointerException.
	 */
	public void update(FundInfo item) {
		setSecurity(item.getSecurity());
		setParams(item.getParams());
		setSecStat(item.getSecStat());
		setLatestVal(item.getLatestVal());
	}

	public Security getSecurity() {
		return security;
	}
	public void setSecurity(Security security) {
		this.security = security;
	}
	public FundParams getParams() {
		return params;
	}
	public void setParams(FundParams params) {
		this.params = params;
	}
	public SecStatus getSecStat() {
		return secStat;
	}
	public void setSecStat(SecStatus secStat) {
		this.secStat = secStat;
	}
	public Valuation getLatestVal() {
		return latestVal;
	}
	public void setLatestVal(Valuation latestVal) {
		this.latestVal = latestVal;
	}
}
