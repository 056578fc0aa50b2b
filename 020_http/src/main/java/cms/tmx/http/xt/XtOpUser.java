/*
 * Holds the operating user's identity and the request's terminal details: user, party and post
 * ids, the request time, network addresses, and several machine and client fields. Every string
 * field starts as an empty string and regionId starts at 0, so no field is null unless a setter is
 * passed null. Each accessor stores or returns the value as given, with no checks or formatting.
 */
package cms.tmx.http.xt;

public class XtOpUser {
	/**
	 * Primitive int, so a region that was never set reads as 0.
	 */
	private int regionId;
	private String userId = ""; //用户标识
	private String partyId = "";
	private String postId = "";
	/**
	 * Formatting the time into this pattern is the caller's job; the setter stores any string
	 * unchecked.
	 */
	private String datetime = ""; //请求时间 yyyy-MM-dd HH:mm:ss.fff
	private String ip = "";
	/**
	 * Kept as a string rather than a number, so the port is stored exactly as given.
	 */
	private String port = "";
	private String mac = "";
	private String sn = "";
	private String uuid = "";
	private String localIp = "";
	private String cpu = "";
	private String sno = "";
	private String pcn = "";
	private String pi = "";
	private String vol = "";
	private String osv = "";
	/**
	 * Any string is accepted; the listed codes are not checked here.
	 */
	private String terminalType = ""; //终端类型 pc:PC应用；mb:移动应用；wap:WEB应用
	private String terminalName = "";
	private String terminalVersion = "";
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getPartyId() {
		return partyId;
	}
	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}
	public String getPostId() {
		return postId;
	}
	public void setPostId(String postId) {
		this.postId = postId;
	}
	public String getDatetime() {
		return datetime;
	}
	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}
	public int getRegionId() {
		return regionId;
	}
	public void setRegionId(int regionId) {
		this.regionId = regionId;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public String getSn() {
		return sn;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getLocalIp() {
		return localIp;
	}
	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}
	public String getCpu() {
		return cpu;
	}
	public void setCpu(String cpu) {
		this.cpu = cpu;
	}
	public String getSno() {
		return sno;
	}
	public void setSno(String sno) {
		this.sno = sno;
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
	public String getVol() {
		return vol;
	}
	public void setVol(String vol) {
		this.vol = vol;
	}
	public String getOsv() {
		return osv;
	}
	public void setOsv(String osv) {
		this.osv = osv;
	}
	public String getTerminalType() {
		return terminalType;
	}
	public void setTerminalType(String terminalType) {
		this.terminalType = terminalType;
	}
	public String getPort() {
		return port;
	}
	public String getTerminalName() {
		return terminalName;
	}
	public String getTerminalVersion() {
		return terminalVersion;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public void setTerminalName(String terminalName) {
		this.terminalName = terminalName;
	}
	public void setTerminalVersion(String terminalVersion) {
		this.terminalVersion = terminalVersion;
	}
}
