/*
 * Mutable bean of strings describing the calling operator and machine, attached to requests such
 * as GetPositionsReq through setOpUser. Each field is independent: setters only assign, no value
 * is validated or formatted, and unset fields stay null. The one collection, props, starts as an
 * empty HashMap.
 */
package cms.tmx.http.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Identity of the operator sent with every REST request: who (user, party, post), from which
 * terminal (ip, mac, machine ids) and when. props repeats port, terminal name and version as
 * key/value pairs.
 */
public class OpUser {
	private String userId;
	private String partyId;
	private String postId;
	/**
	 * Kept as plain text with no date format enforced here, so whoever fills it decides the
	 * format.
	 */
	private String datetime;
	/**
	 * ip and localIp are separate values with no link kept between them, and filling one leaves
	 * the other null.
	 */
	private String ip;
	private String port;
	private String mac;
	private String sn;
	private String uuid;
	private String localIp;
	private String cpu;
	private String pcn;
	private String pi;
	private String vol;
	private String osv;
	private String terminalType;
	private String terminalName;
	private String terminalVersion;
	/**
	 * Created empty so entries can be added straight through getProps. The setters of port,
	 * terminalName and terminalVersion never write here, so whoever fills this object must put
	 * matching entries in by hand.
	 */
	private Map<String, String> props = new HashMap<>();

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

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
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

	public String getTerminalName() {
		return terminalName;
	}

	public void setTerminalName(String terminalName) {
		this.terminalName = terminalName;
	}

	public String getTerminalVersion() {
		return terminalVersion;
	}

	public void setTerminalVersion(String terminalVersion) {
		this.terminalVersion = terminalVersion;
	}

	public Map<String, String> getProps() {
		return props;
	}

	/**
	 * Replaces the map reference itself, so passing null makes later getProps callers receive null
	 * instead of a map.
	 */
	public void setProps(Map<String, String> props) {
		this.props = props;
	}
}
