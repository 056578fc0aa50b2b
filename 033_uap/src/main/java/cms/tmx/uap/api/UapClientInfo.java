/*
 * Holds one client's connection settings as string key-value pairs in a concurrent map, keyed by
 * the public constants, plus a raw session id kept as a separate byte array. Typed accessors
 * convert to and from strings on top of the generic getValue and setValue. The constructor seeds
 * address, port, a random UUID, timeout, heartbeat interval, client type and session care. Absent
 * keys read differently by accessor: getInt gives 0, getValueInt gives -1, and getValue gives
 * null. ClientChannelInitializer reads the proxy and RSA key entries back by key when it builds
 * each channel.
 */
package cms.tmx.uap.api;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UapClientInfo { 
	public static final String IP = "ip";
	public static final String PORT = "port";
	public static final String ID = "uuid";
	public static final String TIMEOUT = "time_out";
	public static final String CLIENT_TYPE = "client_type";
	public static final String SERVER_TYPE = "server_type";
	public static final String HEART_BEAT_INTERVAL = "hb_interval";
	public static final String SESSION_ID = "session_id";
	public static final String SESSION_CARE = "session_care";
	public static final String RSA_KEY = "rsa_key";
	public static final String MD5 = "md5";
	public static final String DEFAULT_CLIENT_TYPE = "client";
	public static final String USER_ID = "user_id";
	public static final String FUNCTION = "function";
	public static final String PROXY_TYPE = "proxy_type";
	public static final String PROXY_IP_ADDRESS = "proxy_ipaddress";
	public static final String PROXY_PORT = "proxy_port";
	public static final String PROXY_USER_NAME = "proxy_username";
	public static final String PROXY_PASSWD = "proxy_password";
	public static final String NAME = "name";
	public static final int DEFAULT_TIME_OUT = 10;
	/**
	 * Kept outside the map because the map stores only strings; toString prints it with
	 * Arrays.toString.
	 */
	public byte[] byteSessionID = null;

	/**
	 * The map is declared at the bottom, but field initializers run before this body, so setValue
	 * already has a map. A null strIP or strPort is dropped by setValue and leaves that key
	 * absent, so getPort then returns 0.
	 */
	public UapClientInfo(String strIP, String strPort) {
		setValue(IP, strIP);
		setValue(PORT, strPort);
		setValue(ID, UUID.randomUUID().toString());
		setValue(TIMEOUT, DEFAULT_TIME_OUT);
		setValue(HEART_BEAT_INTERVAL, 10);
		setClientType(DEFAULT_CLIENT_TYPE);
		setValue(SESSION_CARE, 1);
	}
	
	@Override
	public String toString() {
		return "UapClientInfo [byteSessionID=" + Arrays.toString(byteSessionID) + ", map=" + map + "]";
	}

	public void setRsaKey(String key){
		setValue(RSA_KEY, key);
	}
	
	public String getRsaKey(){
		return getValue(RSA_KEY);
	}
	
	public void setName(String name){
		setValue(NAME, name);
	}
	
	public String getName(){
		return getValue(NAME);
	}
	
	public void setMD5(String md5){
		setValue(MD5, md5);
	}
	
	public String getMD5(){
		return getValue(MD5);
	}

	public String getIP() {
		return getValue(IP);
	}

	public String getID() {
		return getValue(ID);
	}

	/**
	 * True only when the stored value is exactly 1; an absent key reads as -1 and so gives false.
	 */
	public boolean getSessionCare() {
		return getValueInt(SESSION_CARE) == 1;
	}
	
	public void setSessionCare(boolean bFlag) {
		setValue(SESSION_CARE, bFlag ? 1 : 0);
	}
	
	public String getUserID() {
		return getValue(USER_ID);
	}
	
	public String getFunction() {
		return getValue(FUNCTION);
	}
	
	public void setFunction(String function) {
		setValue(FUNCTION, function);
	}
	
	public void setUserID(String id) {
		setValue(USER_ID, id);
	}

	public byte[] getSessionID() {
		return byteSessionID;
	}
	
	public void setSessionID(byte[] byteSessionID) {
		this.byteSessionID = byteSessionID;
	}
	
	/**
	 * Returns -1 when the key is absent; unlike getInt, an empty or non-numeric string is passed
	 * to Integer.valueOf and throws NumberFormatException.
	 */
	public int getValueInt(String strKey) {
		int iRet = -1;
		
		String strValue = getValue(strKey);
		if (strValue != null) {
			iRet = Integer.valueOf(strValue);
		}
		
		return iRet ;
	}

	public void setClientType(String value) {
		setValue(CLIENT_TYPE, value);
	}
	
	public void setServerType(String value) {
		setValue(SERVER_TYPE, value);
	}

	public int getServerType() {
		return getInt(SERVER_TYPE);
	}
	
	public int getPort() {
		return getInt(PORT);
	}
	
	/**
	 * Returns 0 for a null key, an absent key or an empty value; for example, a port stored as
	 * "8080" yields 8080. A non-numeric value still throws NumberFormatException.
	 */
	public int getInt(String strKey) {
		int i = 0;
		
		if (strKey != null) {
			String strValue = getValue(strKey);
			if (strValue != null && !strValue.isEmpty()) {
				i = Integer.valueOf(strValue);
			}
		}
		return i;
	}
	
	public int getTimeOut() {
		return getInt(TIMEOUT);
	}
	
	/**
	 * Zero or negative values are ignored and the previous timeout stays; for example,
	 * setTimeOut(0) after construction leaves 10.
	 */
	public void setTimeOut(int timeSec) {
		if (timeSec > 0) {
			setValue(TIMEOUT, timeSec);
		}
	}
	
	public String getValue(String strKey) {
		return map.get(strKey);
	}
	
	public void setValue(String strKey, int iValue) {
		setValue(strKey, String.valueOf(iValue));
	}
	
	/**
	 * Silently skips a null or empty key and a null value, so passing null never removes or
	 * overwrites an existing entry; this also keeps nulls away from ConcurrentHashMap, which
	 * rejects them.
	 */
	public void setValue(String strKey, String strValue) {
		if (strKey != null && !strKey.isEmpty() && strValue != null) {
			map.put(strKey, strValue);
		}
	}
	
	/**
	 * Any null argument is skipped by setValue, so that proxy key stays unset rather than being
	 * cleared.
	 */
	public void setProxyData(String proxyType,
							 String proxyIPAddress,
							 String proxyPort,
							 String proxyUserName,
							 String proxyPassword){
		setValue(PROXY_TYPE, proxyType);
		setValue(PROXY_IP_ADDRESS, proxyIPAddress);
		setValue(PROXY_PORT, proxyPort);
		setValue(PROXY_USER_NAME, proxyUserName);
		setValue(PROXY_PASSWD, proxyPassword);
	}

	/**
	 * A ConcurrentHashMap lets settings be read and written from different threads without
	 * external locking.
	 */
	private Map<String, String> map = new ConcurrentHashMap<String, String>();
}
