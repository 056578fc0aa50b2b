/*
 * Reply to a security-list query: an OpStatus for the call and the list of Security records, both
 * null until set. The status is kept apart from the list, so the list alone does not show whether
 * the call succeeded.
 */
package cms.tmx.http.api.pricingit;

import cms.tmx.http.api.OpStatus;
import cms.tmx.http.security.dto.Security;
import java.util.List;

public class GetSecurityListResp {
	private OpStatus status;
	private List<Security> security;

	public OpStatus getStatus() {
		return status;
	}

	public void setStatus(OpStatus status) {
		this.status = status;
	}

	public List<Security> getSecurity() {
		return security;
	}

	public void setSecurity(List<Security> security) {
		this.security = security;
	}
}
