/*
 * Plain mutable bean of nineteen fields describing a user's session and terminal, read and written
 * through getters and setters. There is no validation and no default beyond Java's own: every
 * string starts null and logLevel starts at 0.
 */
package cms.tmx.entity.web.algo;


public class WebOpUser {
	private String cpu;
	/**
	 * ip and localIp are two independent strings; nothing here keeps them consistent with each
	 * other.
	 */
	private String ip;
	private String localIp;
	/**
	 * The only primitive field: an unset level reads as 0, so a missing level and a level of 0
	 * cannot be told apart.
	 */
	private int logLevel;
	private String mac;
	private String osv;
	private String pcn;
	private String pi;
	/**
	 * The port is kept as a string, so no parsing or range check happens here.
	 */
	private String port;
	private String postId;
	/**
	 * The setter stores the caller's array reference and the getter hands that same array back; no
	 * copy is made, so later changes to the array by the caller are visible here.
	 */
	private byte[] sessionId;
	private String sn;
	private String sno;
	private String terminalName;
	private String terminalType;
	private String terminalVersion;
	private String userId;
	private String uuid;
	private String vol;

	public String getCpu() {
		return cpu;
	}

	public void setCpu(String cpu) {
		this.cpu = cpu;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getLocalIp() {
		return localIp;
	}

	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	public int getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getOsv() {
		return osv;
	}

	public void setOsv(String osv) {
		this.osv = osv;
	}

	public String getPcn() {
		return pcn;
	}

	public void setPcn(String pcn) {
		this.pcn = pcn;
	}

	public String getPi() {
		return pi;
	}

	public void setPi(String pi) {
		this.pi = pi;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public byte[] getSessionId() {
		return sessionId;
	}

	public void setSessionId(byte[] sessionId) {
		this.sessionId = sessionId;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getSno() {
		return sno;
	}

	public void setSno(String sno) {
		this.sno = sno;
	}

	public String getTerminalName() {
		return terminalName;
	}

	public void setTerminalName(String terminalName) {
		this.terminalName = terminalName;
	}

	public String getTerminalType() {
		return terminalType;
	}

	public void setTerminalType(String terminalType) {
		this.terminalType = terminalType;
	}

	public String getTerminalVersion() {
		return terminalVersion;
	}

	public void setTerminalVersion(String terminalVersion) {
		this.terminalVersion = terminalVersion;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getVol() {
		return vol;
	}

	public void setVol(String vol) {
		this.vol = vol;
	}
}
