/*
 * Groups a repo's shared security record, repo parameters and status object; each is
 * package-private, null until set, and replaced independently.
 */
package cms.tmx.http.security.dto;

public class RepoInfo {
	Security security;
	RepoParams params;
	SecStatus secStat;

	public Security getSecurity() {
		return security;
	}

	public void setSecurity(Security security) {
		this.security = security;
	}

	public RepoParams getParams() {
		return params;
	}

	public void setParams(RepoParams params) {
		this.params = params;
	}

	public SecStatus getSecStat() {
		return secStat;
	}

	public void setSecStat(SecStatus secStat) {
		this.secStat = secStat;
	}
}
