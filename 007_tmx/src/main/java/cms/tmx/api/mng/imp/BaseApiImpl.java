/*
 * Holds the session's identity (user, post and party ids and several tokens) as mutable singleton
 * state, and builds from it the OpUser that other API classes attach to each request. getOpUser
 * merges those ids with machine details from CommUtils, the client version from client.properties,
 * and the ip, port and uuid kept in the shared core MEvent. It then adds a JSON text blob. Until
 * the setters are called, the ids go out as empty strings. getDefPage and getFragment supply the
 * 150-row unit used elsewhere.
 */
package cms.tmx.api.mng.imp;

import cms.tmx.api.mng.IBaseApi;
import cms.tmx.core.MConfService;
import cms.tmx.core.MEvent;
import cms.tmx.datatype.proto.PBase;
import cms.tmx.define.MxDict;
import cms.tmx.utils.CommUtils;
import cms.tmx.utils.DateTimeUtils;
import cms.tmx.utils.StringUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class BaseApiImpl implements IBaseApi {

	/* 日志对象 */
	private static Logger logger = LogManager.getLogger(BaseApiImpl.class);

	/**
	 * Shared core event used as a key-value store; "ip", "port" and "uuid" are read from it anew
	 * on every OpUser build.
	 */
	@Inject
	@Named(MxDict.CORE_EVENT)
	private MEvent eCore;
	/* 配置服务 */
	@Inject
	private MConfService cs;

	/**
	 * Fields start as "" because protobuf builder setters reject null; setting any id to null
	 * would make getOpUser throw NullPointerException.
	 */
	private String userId = "";

	private String postId = "";

	private String partyId = "";

	private String token = "";

	private String accessToken = "";

	private String cmstmxToken = "";

	private String refreshToken = "";

	/**
	 * cpu, pcn, pi, vol and osv are only stored and returned here; getOpUser reads these values
	 * fresh from CommUtils instead.
	 */
	private String cpu = "";

	private String pcn = "";

	private String pi = "";

	private String vol = "";

	private String osv = "";

	private String pwd = "";

	@Override
	public PBase.OpUser getOpUser() {
		PBase.OpUser.Builder builder = PBase.OpUser.newBuilder();
		builder.setPostId(postId);
		builder.setUserId(userId);
		builder.setPartyId(partyId);
		// The reported ip is "NA" when the core event has no "ip" or its value equals this
		// machine's local IP; only a stored value that differs from the local IP is sent as is.
		String ip = eCore.get("ip") == null ? "NA" : (String) eCore.get("ip");
		if (CommUtils.getIP().equals(eCore.get("ip")) || eCore.get("ip") == null)
			ip = "NA";
		else
			ip = (String) eCore.get("ip");
		String mac = CommUtils.getMAC();
		builder.setIp(ip);
		builder.setMac(mac);
		// The local IP is always sent separately, whatever ip resolved to.
		builder.setLocalIp(CommUtils.getIP());
		builder.setCpu(CommUtils.getCPUSerial());

		builder.setPcn(CommUtils.getPCName());
		builder.setPi(CommUtils.getPI());
		builder.setVol(CommUtils.getVolNew());
		builder.setOsv(CommUtils.getOSV());

		/* 终端类型 */
		builder.setTerminalType("PC");
		/* 终端名称 */
		builder.setTerminalName("T-master");
		/* 终端版本 */
		builder.setTerminalVersion(
				new StringBuilder().append("V").append(cs.getProps("client.properties").getDesValue("client_version")).toString());
		// Port is -1 when ip is "NA", so "port" in the core event is read only when a distinct ip
		// was stored.
		builder.setPort(("NA".equals(ip) ? -1 : eCore.getInt("port")));// 获取访问端口位置
		// Empty ip or mac is only logged; the OpUser is still built and returned.
		if (StringUtils.isEmpty(ip) || StringUtils.isEmpty(mac))
			logger.error(new StringBuilder().append("ip或mac为空：ip = ").append(ip).append(" | mac = ").append(mac).toString());
		builder.setSn(CommUtils.getSerialNumber());
		builder.setUuid(eCore.getStr("uuid"));
		builder.setDatetime(DateTimeUtils.getTimeStamp());
		// The JSON repeats name and version and adds a fixed broker_id; port here is the string
		// "NA" rather than -1, and v_mac_flag is "1" when CommUtils.isVirtual() is true, else "0".
		JsonObject jsonObj = new JsonObject();
		jsonObj.add("terminal_name", new JsonPrimitive("T-master"));
		jsonObj.add("terminal_version",
				new JsonPrimitive(new StringBuilder().append("V").append(cs.getProps("client.properties").getDesValue("client_version")).toString()));
		jsonObj.add("broker_id", new JsonPrimitive("99999"));
		jsonObj.add("v_mac_flag", new JsonPrimitive(CommUtils.isVirtual() ? "1" : "0"));
		jsonObj.add("port", new JsonPrimitive(("NA".equals(ip) ? "NA" : String.valueOf(eCore.getInt("port")))));
		// Every comma in the serialized JSON becomes "$", including commas inside values; e.g.
		// {"a":"x","b":"y"} is sent as {"a":"x"$"b":"y"}.
		String json = jsonObj.toString().replace(",", "$");// 逗号替换为$后作为文本发送
		builder.setText(json);
		return builder.build();
	}

	@Override
	public PBase.OpUser getOpUserWithOutCpu() {
		PBase.OpUser.Builder builder = PBase.OpUser.newBuilder();
		builder.setPostId(postId);
		builder.setUserId(userId);
		builder.setPartyId(partyId);
		// Unlike getOpUser, ip falls back to the local IP instead of "NA" and is kept even when
		// equal to it; cpu, port and text are left unset.
		String ip = eCore.get("ip") == null ? CommUtils.getIP() : (String) eCore.get("ip");
		String mac = CommUtils.getMAC();
		builder.setIp(ip);
		builder.setMac(mac);
		builder.setLocalIp(CommUtils.getIP());

		builder.setPcn(CommUtils.getPCName());
		builder.setPi(CommUtils.getPI());
		builder.setVol(CommUtils.getVolNew());
		builder.setOsv(CommUtils.getOSV());

		/* 终端类型 */
		builder.setTerminalType("PC");
		/* 终端名称 */
		builder.setTerminalName("T-master");
		/* 终端版本 */
		builder.setTerminalVersion(
				new StringBuilder().append("V").append(cs.getProps("client.properties").getDesValue("client_version")).toString());

		if (StringUtils.isEmpty(ip) || StringUtils.isEmpty(mac))
			logger.error(new StringBuilder().append("ip或mac为空：ip = ").append(ip).append(" | mac = ").append(mac).toString());
		builder.setSn(CommUtils.getSerialNumber());
		builder.setUuid(eCore.getStr("uuid"));
		builder.setDatetime(DateTimeUtils.getTimeStamp());
		return builder.build();
	}

	@Override
	public PBase.Page getDefPage() {
		PBase.Page.Builder builder = PBase.Page.newBuilder();
		// The first page, 150 rows from row 1, the same size AssetGrpApiImpl pages by.
		builder.setPageSize(150);
		builder.setStartRow(1);
		return builder.build();
	}

	@Override
	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public void setPostId(String postId) {
		this.postId = postId;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public String getPostId() {
		return postId;
	}

	@Override
	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}

	@Override
	public String getPartyId() {
		return partyId;
	}
	
	@Override
	public String getToken() {
		return token;
	}

	@Override
	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public PBase.Fragment getFragment(int total) {
		PBase.Fragment.Builder builder = PBase.Fragment.newBuilder();
		// Fragment count is total integer-divided by 150 plus one, e.g. 320 rows gives 3 and 149
		// gives 1.
		builder.setTotalFragNum(total / 150 + 1);
		builder.setTotalDataNum(total);
		return builder.build();
	}

	@Override
	public String getCpu() {
		return cpu;
	}

	@Override
	public void setCpu(String cpu) {
		this.cpu = cpu;
	}

	@Override
	public String getPcn() {
		return pcn;
	}

	@Override
	public void setPcn(String pcn) {
		this.pcn = pcn;
	}

	@Override
	public String getPi() {
		return pi;
	}

	@Override
	public void setPi(String pi) {
		this.pi = pi;
	}

	@Override
	public String getVol() {
		return vol;
	}

	@Override
	public void setVol(String vol) {
		this.vol = vol;
	}

	@Override
	public String getOsv() {
		return osv;
	}

	@Override
	public void setOsv(String osv) {
		this.osv = osv;
	}

	@Override
	public String getPwd() {
		return pwd;
	}

	@Override
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	@Override
	public String getAccessToken() {
		return accessToken;
	}

	@Override
	public String getRefreshToken() {
		return refreshToken;
	}

	@Override
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	@Override
	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	@Override
	public String getCmstmxToken() {
		return cmstmxToken;
	}

	@Override
	public void setCmstmxToken(String cmstmxToken) {
		this.cmstmxToken = cmstmxToken;
	}
	
	@Override
	public String getVersion() {
		// Read from the properties on every call rather than cached.
		return cs.getProps("client.properties").getDesValue("client_version");
	}
}
