/*
 * Request body for resetting an external account's password, carrying the operating user, the
 * external account id and the new password; it has only plain getters and setters, with no checks.
 */
package cms.tmx.http.accnt;

import cms.tmx.http.api.OpUser;

public class ResetExtAccntPasswordReq {
	private OpUser opUser;
	private String extAccntId;
	private String password;
	public OpUser getOpUser() {
		return opUser;
	}
	public void setOpUser(OpUser opUser) {
		this.opUser = opUser;
	}
	public String getExtAccntId() {
		return extAccntId;
	}
	public void setExtAccntId(String extAccntId) {
		this.extAccntId = extAccntId;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	

}
