/*
 * Bundles one futures contract's shared security record, futures parameters, general status and
 * futures status; each part is held by reference, null until set, and replaced only through its
 * setter, with no cross-checks.
 */
package cms.tmx.http.security.dto;

public class FutureInfo {
	private Security security;
	private FutureParams params;
	private SecStatus secStat;
	private FutureStatus futureStat;
	public Security getSecurity() {
		return security;
	}
	public void setSecurity(Security security) {
		this.security = security;
	}
	public FutureParams getParams() {
		return params;
	}
	public void setParams(FutureParams params) {
		this.params = params;
	}
	public SecStatus getSecStat() {
		return secStat;
	}
	public void setSecStat(SecStatus secStat) {
		this.secStat = secStat;
	}
	public FutureStatus getFutureStat() {
		return futureStat;
	}
	public void setFutureStat(FutureStatus futureStat) {
		this.futureStat = futureStat;
	}
}
