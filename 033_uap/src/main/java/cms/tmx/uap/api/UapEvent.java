/*
 * A mutable carrier that is filled differently by each side. A caller sets the routing fields and
 * the stream before a call. The client returns a new instance carrying the code, message, uuid and
 * reply stream. Connection callbacks use the code together with ip and port.
 */
package cms.tmx.uap.api;

/**
 * What the client hands back for a call, a push or a connection change: the result code and
 * message, the request id, the body stream, and the routing (server type, function, name, user)
 * of a request. Code 0 is success; a connection event carries 1 (up) or 0 (down) with the ip and
 * port the gateway saw.
 */
public class UapEvent {
	/**
	 * Public and set by the client on replies; the client tests expect it to be non-null after a
	 * successful call.
	 */
	public String uuid;
	private int code;
	private String message;
	private byte[] stream;
	private int serverType;
	private String function;
	private String name;
	private String userID;
	private String ip;
	private int port;

	public UapEvent() {
	}

	/**
	 * Used on its own to report a failure, as UapAddon does when the client returns nothing.
	 */
	public UapEvent(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public UapEvent(int code, String message, byte[] stream) {
		this(code, message);
		this.stream = stream;
	}

	public UapEvent(String uuid, int code, String message) {
		this(code, message);
		this.uuid = uuid;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public byte[] getStream() {
		return stream;
	}

	public void setStream(byte[] stream) {
		this.stream = stream;
	}

	public int getServerType() {
		return serverType;
	}

	public void setServerType(int serverType) {
		this.serverType = serverType;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getName() {
		return name;
	}

	/**
	 * Capitalised as it stands; callers must use SetName, not setName.
	 */
	public void SetName(String name) {
		this.name = name;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public String toString() {
		// Prints the stream's length rather than its bytes, and leaves out user, ip and port.
		return "UapEvent [uuid=" + uuid + ", code=" + code + ", message=" + message + ", serverType=" + serverType
				+ ", function=" + function + ", name=" + name + ", stream="
				+ (stream != null ? stream.length : 0) + " bytes]";
	}
}
