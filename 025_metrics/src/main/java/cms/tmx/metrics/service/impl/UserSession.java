/*
 * Gathers the signed-in user's session in one object: identity (user, post, party), the machine's
 * mac and ip, the old, access, refresh and cmstmx tokens, the version, the theme and a logout
 * time. Every field is written through its own setter, one by one, and no field is read inside the
 * class.
 */
package cms.tmx.metrics.service.impl;

/**
 * The signed-in user's session as the web pages and the user service's client login/logout take it.
 */
class UserSession {

	private String userId;
	private String userName;
	private String postId;
	private String partyId;
	private String mac;
	private String ip;
	private String oldToken;
	private String accessToken;
	private String refreshToken;
	private String cmstmxToken;
	private String version;
	private String theme;
	/**
	 * A primitive long, so it is 0 until setLogoutTime is called; the string fields stay null
	 * until set.
	 */
	private long logoutTime;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setOldToken(String oldToken) {
		this.oldToken = oldToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public void setCmstmxToken(String cmstmxToken) {
		this.cmstmxToken = cmstmxToken;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public void setLogoutTime(long logoutTime) {
		this.logoutTime = logoutTime;
	}
}
