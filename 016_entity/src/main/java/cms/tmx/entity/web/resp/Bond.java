/*
 * Wraps a single security id string, null until set.
 */
package cms.tmx.entity.web.resp;


public class Bond {
	private String securityId;

	public String getSecurityId() {
		return securityId;
	}

	public void setSecurityId(String securityId) {
		this.securityId = securityId;
	}
}
